/*
 * Shows a non-cancelable alert while the device has no network and waits for connectivity to
 * return. The caller passes a NetworkStateRunnable as a binder inside a bundle extra, both stored
 * under RELAUNCH_LANRAVO. A NetworkStateListener registered for connectivity broadcasts runs a
 * callback that unregisters the listener, finishes this activity and then runs the caller's
 * runnable. registeredListener records whether the receiver is still registered, so teardown
 * unregisters it at most once.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.lanravo.R;
import com.lanravo.util.NetworkStateListener;

public class NoNetworkActivity extends Activity {
    /**
     * Key for both the bundle extra and the binder inside it that carry the relaunch runnable.
     */
    public static final String RELAUNCH_LANRAVO = "RelaunchLanravo";

    AlertDialog alertDialog;
    private NetworkStateListener registeredListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);

        String relaunchKey = RELAUNCH_LANRAVO;
        Bundle bundle = getIntent().getBundleExtra(relaunchKey);
        // The launch intent must carry this bundle, and its binder must be a NetworkStateRunnable,
        // or this cast fails.
        final NetworkStateListener.NetworkStateRunnable runnable = (NetworkStateListener.NetworkStateRunnable) bundle.getBinder(relaunchKey);

        final NetworkStateListener networkStateListener = new NetworkStateListener();
        networkStateListener.setHasConnectionRunnable(new NetworkStateListener.NetworkStateRunnable() {
            @Override
            public void run() {
                // Clearing the field first keeps onDestroy from unregistering this same receiver a
                // second time.
                registeredListener = null;
                getApplicationContext().unregisterReceiver(networkStateListener);
                finish();
                runnable.run();
            }
        });

        // Registered on the application context so it outlives this activity until connectivity
        // returns; a copy recreated for a configuration change registers its own instead.
        getApplicationContext().registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registeredListener = networkStateListener;

        alertDialog = new AlertDialog.Builder(this).setTitle("No Internet Connection").setMessage("Your device is not connected to the Internet").create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        alertDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registeredListener != null && isChangingConfigurations()) {
            getApplicationContext().unregisterReceiver(registeredListener);
            registeredListener = null;
        }
    }
}
