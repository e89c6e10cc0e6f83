package com.lanravo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.lanravo.R;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.KeySequence;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

/**
 * Base Lanravo activity.
 */
public abstract class LanravoInternalActivity extends AppCompatActivity {
    public LanravoUserPreferences mPrefs;
    /**
     * Remembers the last 8 key presses, matching the length of the sequence checked in onKeyUp.
     */
    private KeySequence lastKeySequence = new KeySequence(8);

    private ApplicationBackgroundMonitor backgroundMonitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanravo_activity);

        mPrefs = LanravoUserPreferences.instance(this);
        // Applies the stored orientation before any fragment is shown.
        LanravoPreferences.instance(this).applyOrientation(this);

        this.backgroundMonitor = new ApplicationBackgroundMonitor();
        // One monitor per activity; it is unregistered in onDestroy so callbacks do not outlive
        // the activity.
        getApplication().registerActivityLifecycleCallbacks(backgroundMonitor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(backgroundMonitor);
    }

    /**
     * Get User's preferences.
     *
     * @return User's preferences.
     */
    public LanravoUserPreferences prefs() {
        return mPrefs;
    }

    /**
     * Cast View by identifier.
     *
     * @param id View identifier.
     * @param <T> Type of View.
     * @return View found by identifier.
     */
    public <T extends View> T byId(int id) {
        return ViewUtils.byId(this, id);
    }

    /**
     * Cast View by identifier.
     *
     * @param parent View to search in.
     * @param id View identifier.
     * @param <T> Type of View.
     * @return View found by identifier.
     */
    public <T extends View> T byId(View parent, int id) {
        return ViewUtils.byId(parent, id);
    }

    /**
     * Used to reduce Toast code for views that have not yet been developed.
     * @param text Text to show
     */
    public void placeholderToast(String text) {
        ViewUtils.placeholderToast(this, text);
    }

    /**
     * Launch a progress modal.
     */
    public void showProgressModal() {
        ProgressModalDialog.show(getSupportFragmentManager());
    }

    /**
     * Dismiss a progress modal.
     */
    public void hideProgressModal() {
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Every key release is recorded, even when it does not finish the sequence.
        lastKeySequence.addKeyPress(keyCode);

        Integer[] konami_code = new Integer[] {
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN
        };

        // The eight-press volume sequence opens the debug menu, added to the back stack so Back
        // returns to the previous screen.
        if (lastKeySequence.equals(konami_code)) {
            DebugMenuFragment fragment = new DebugMenuFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.contents_container, fragment, "item").addToBackStack("item").commit();
        }

        // The event is still passed on, so volume keys keep their normal effect.
        return super.onKeyUp(keyCode, event);
    }

    protected boolean didApplicationComeToForeground() {
        return this.backgroundMonitor.didApplicationReturnToForeground();
    }

    /**
     * Navigation is something we must define in our implementation.
     *
     * @param fragment Next to navigate to.
     */
    public abstract void navigateTo(Fragment fragment);
}
