package com.lanravo.android.shellgame.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the example game under Robolectric against the game server's stand-in, taps its
 * Play button (Lanravo.launch), follows each activity the SDK starts, prints the screen it reached
 * with its texts, and draws it to target/example/screen.png. Run with `mvn -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    /**
     * Nothing is asserted. The run fails only when a step throws, e.g. when there is no "Play" on
     * screen.
     */
    @Test
    public void launch() throws Exception {
        GameHost host = GameHost.start();
        try {
            ExampleGameActivity game = host.openGame();
            System.out.println("Game: " + GameHost.texts(game));
            GameHost.click(game, "Play");
            // When Play started nothing, follow returns the game itself, and the game's class name
            // is printed.
            Activity screen = host.follow(game);
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.println("Texts: " + GameHost.texts(screen));
            File png = new File("target/example/screen.png");
            GameHost.draw(screen, png);
            System.out.println("Drawn to " + png.getPath());
        } finally {
            // The server is stopped even when a step above throws.
            host.stop();
        }
    }
}
