/*
 * Unity player activity that routes its setup, content view and lifecycle calls through a
 * GameActivityDelegate. setContentView and findViewById go to the delegate, which can call back
 * into the Internal methods to reach the Unity base implementations. Each lifecycle override calls
 * the base first and then the delegate. The delegate is created and its onCreate runs before the
 * base onCreate, and it is dropped in onDestroy. Window focus reaches Unity only once.
 */
package com.lanravo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanravo.LanravoActivityInterface;
import com.lanravo.util.GameActivityDelegate;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Base Game Activity that implements the SDK for Unity.
 */
public class UnityGameActivity extends UnityPlayerActivity implements LanravoActivityInterface{

    GameActivityDelegate mGameActivityDelegate;

    boolean mSetHasFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Initialize and set the activity delegate methods
        mGameActivityDelegate = GameActivityDelegate.getInstance(this);
        // Must come before super.onCreate: the base may call setContentView or findViewById, which
        // are forwarded to this delegate and would fail if it were still null.
        mGameActivityDelegate.onCreate();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View findViewById(int id) {
        return mGameActivityDelegate.findViewById(id);
    }

    @Override
    public void setContentView(View view) {
        mGameActivityDelegate.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        mGameActivityDelegate.setContentView(layoutResID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameActivityDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGameActivityDelegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGameActivityDelegate.onStop();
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
        // After this, any view call forwarded through the overrides above finds no delegate.
        mGameActivityDelegate = null;
    }

    @Override
    public void setContentViewInternal(int layoutResID) {
        // Reaches the Unity base directly, bypassing the override that would forward back to the
        // delegate.
        super.setContentView(layoutResID);
    }

	@Override
    public View findViewByIdInternal(int layoutResID) {
        return super.findViewById(layoutResID);
    }

    @Override
    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // Only the first gained focus is passed on to Unity
        if (hasFocus && !mSetHasFocus) {
            // Set before calling the base, so every later focus change, gained or lost, is
            // dropped.
            mSetHasFocus = true;
            super.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent (MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }
}
