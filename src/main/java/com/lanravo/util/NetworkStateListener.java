/*
 * Reacts to connectivity broadcasts by running one of two optional callbacks, chosen by whether
 * the device currently has an active network. The static check can also be called on its own.
 * Callbacks are set beforehand, and each is skipped while null.
 */
package com.lanravo.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;

public class NetworkStateListener extends BroadcastReceiver {
    private static AlertDialog alertDialog;
    private NetworkStateRunnable mNoConnectionRunnable;
    private NetworkStateRunnable mHasConnectionRunnable;

    public void setNoConnectionRunnable(NetworkStateRunnable task) {
        this.mNoConnectionRunnable = task;
    }

    public void setHasConnectionRunnable(NetworkStateRunnable task) {
        this.mHasConnectionRunnable = task;
    }

    /**
     * checks if the device has network
     *
     * @return true if the Internet connection is available
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // A network that is still connecting counts as connected. A null context or no active
            // network gives false.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The intent is not read; the current state is queried again, so the same callback runs on
        // every broadcast while that state holds.
        if(!isNetworkConnected(context)){
            ContraUtils.log(this.getClass().getSimpleName(), "d", "NO Network Connection");
            // if the runnable is set, run it
            if(this.mNoConnectionRunnable != null){
                this.mNoConnectionRunnable.run();
            }
        } else {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "HAS Network Connection");
            // if the runnable is set, run it
            if(this.mHasConnectionRunnable != null){
                this.mHasConnectionRunnable.run();
            }
        }
    }

    /**
     * run does nothing by default, so callers subclass this and override run.
     */
    public static class NetworkStateRunnable extends Binder implements Runnable {

        @Override
        public void run() {

        }
    }
}
