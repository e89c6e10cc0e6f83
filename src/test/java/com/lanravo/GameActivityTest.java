package com.lanravo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.activity.UnityGameActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game activity integration: a game extending LanravoActivity (the example game) or
 * UnityGameActivity has its view taken by util/GameActivityDelegate, which shows the renderer's
 * GL view with an input-forwarding view on top and keeps the game's view for the virtual display.
 * The GL drawing and the virtual display are a renderer that can't run here.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The window's content: the renderer's GL view and, above it, the input-forwarding view. */
    private static ViewGroup content(Activity activity) {
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GLSurfaceView);
        assertTrue(content.getChildAt(1).getClass().getName().endsWith("GameActivityDelegate$EventForwardingView"));
        return content;
    }

    @Test
    public void theGameViewIsWrappedAndTouchesOnTheWindowReachIt() {
        ExampleGameActivity game = host.openGame();
        ViewGroup content = content(game);
        // The game's view is kept off the window, in the delegate's holder.
        ViewGroup layout = (ViewGroup) GameHost.screen(game);
        View holder = (View) layout.getParent();
        assertTrue(holder.getParent() == null && holder.getWindowToken() == null);
        View play = layout.getChildAt(1);
        play.setId(7);
        assertSame(play, game.findViewById(7));

        // Laid out as the virtual display would, a touch on the window presses the game's Play button.
        holder.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
        holder.layout(0, 0, content.getWidth(), content.getHeight());
        int[] at = new int[2];
        content.getChildAt(1).getLocationInWindow(at);
        float x = at[0] + play.getLeft() + play.getWidth() / 2f;
        float y = at[1] + play.getTop() + play.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        assertFalse(play.isPressed());
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(play.isPressed());
    }

    /** A Unity game's activity, setting its view as the engine does. */
    public static class UnityGame extends UnityGameActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView view = new TextView(this);
            view.setId(7);
            view.setText("Unity game");
            setContentView(view);
        }
    }

    @Test
    public void aUnityGameViewIsWrappedLikewise() {
        Activity game = Robolectric.buildActivity(UnityGame.class).setup().get();
        content(game);
        TextView view = (TextView) game.findViewById(7);
        assertNotNull(view);
        assertTrue(view.getWindowToken() == null);
    }

    @Test
    public void aGameActivityDestroyedAfterItsReplacementStartedLeavesTheReplacementsView() {
        ActivityController<UnityGame> first = Robolectric.buildActivity(UnityGame.class).setup();
        first.pause();
        Activity second = Robolectric.buildActivity(UnityGame.class).setup().get();
        first.stop().destroy();
        content(second);
        assertNotNull(second.findViewById(7));
    }
}
