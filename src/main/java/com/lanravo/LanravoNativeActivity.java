/*
 * Same content-view sharing as LanravoActivity, on top of NativeActivity. Every setContentView
 * overload funnels into the View version, which stores the view, shows it and queues
 * postSetContentView to hand it to the GameActivityDelegate. Lifecycle callbacks are forwarded to
 * the delegate after the superclass runs. findViewById searches the kept view when the window
 * lookup misses.
 */
package com.lanravo;

import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

/**
 * NativeActivity version of LanravoActivity. The content view is handed to the delegate from a
 * posted runnable instead of onPostCreate.
 */
public class LanravoNativeActivity extends NativeActivity implements LanravoActivityInterface {
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";

    private View mContentView;
    GameActivityDelegate mGameActivityDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanravoPreferences.instance(getApplicationContext());
        LanravoUserPreferences.instance(getApplicationContext());

        mGameActivityDelegate = GameActivityDelegate.getInstance(this);
        mGameActivityDelegate.onCreate();

        // As in LanravoActivity, the delegate exists before super.onCreate.
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs from the queued runnable. It detaches mContentView from the window's container, since a
     * view may have only one parent, then gives it to the delegate.
     */
    private void postSetContentView(){
        //remove view from old parent
        ViewGroup parent  = (ViewGroup) mContentView.getParent();
        parent.removeView(mContentView);

        mGameActivityDelegate.setContentView(mContentView);
    }

    @Override
    public View findViewById(int id) {
        View view =  super.findViewById(id);
        if (view == null) {
            view = mContentView.findViewById(id);
        }
        return view;
    }

    @Override
    public void setContentView(View view) {
        mContentView = view;

        super.setContentView(view);
        mContentView.invalidate();

        // A zero delay still defers the hand-off to a later message on the calling thread's
        // looper, so super.setContentView has attached the view and the current message has
        // finished first.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                postSetContentView();
            }
        }, 0);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // The layout params are dropped; the view goes through the one-argument path so it is
        // still recorded and handed over.
        setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGameActivityDelegate.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameActivityDelegate.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mGameActivityDelegate.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGameActivityDelegate.onDestroy();
        mGameActivityDelegate = null;
    }

    /**
     * The methods below give direct access to the superclass implementations.
     */
    @Override
    public void setContentViewInternal(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    @Override
    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }
}
