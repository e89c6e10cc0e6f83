/*
 * Game activity base that shares its content view with a GameActivityDelegate. The layout set
 * through any setContentView overload is kept in mContentView. Once creation finishes,
 * onPostCreate detaches that view from the window and gives it to the delegate, which also
 * receives the onCreate, pause, resume, restart and destroy calls. findViewById looks in the
 * window first, then inside the kept view. The LanravoActivityInterface methods reach the plain
 * superclass versions without these hooks.
 */
package com.lanravo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

public class LanravoActivity extends AppCompatActivity implements LanravoActivityInterface {
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";

    private View mContentView;
    GameActivityDelegate mGameActivityDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both preference singletons are set up with the application context first, and the
        // delegate is created and started before super.onCreate.
        LanravoPreferences.instance(getApplicationContext());
        LanravoUserPreferences.instance(getApplicationContext());

        mGameActivityDelegate = GameActivityDelegate.getInstance(this);
        mGameActivityDelegate.onCreate();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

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
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null root and passing the result to the View overload keeps
        // mContentView set for layout IDs too.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentView = view;
        super.setContentView(view, params);
        mContentView.invalidate();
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
