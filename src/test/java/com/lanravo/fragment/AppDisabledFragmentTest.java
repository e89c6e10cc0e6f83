/*
 * Adds the app-disabled dialog fragment to a bare activity and checks that it shows a non-empty
 * description. It also checks that tapping the description starts a view intent for a page named
 * by the stored game id.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.LanravoPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDisabledFragmentTest {

    @Test
    public void opensAsABlockingDialogWhoseTextLeadsToTheGamePage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppDisabledFragment fragment = new AppDisabledFragment();
        // As the API callback adds it on the server's PERMISSION_DENIED answer.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "appDisabledFragment").commit();
        // Runs the pending commit, and with it the showing of the dialog, on the main looper.
        // Without this step, getDialog would not yet be showing.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragment.getDialog().isShowing());
        TextView description = (TextView) fragment.getDialog().findViewById(R.id.dialog_blocked_app_description);
        assertTrue(description.isShown());
        assertTrue(description.getText().length() > 0);

        description.performClick();
        // The shadow records the intent that the click started instead of launching it.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The address ends with the game id from preferences, so the expected value follows
        // whatever id is stored.
        assertEquals("http://games.vendor.example/game/" + LanravoPreferences.instance(activity).getGameId(),
                browser.getDataString());
    }
}
