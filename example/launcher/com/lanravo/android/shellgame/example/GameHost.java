package com.lanravo.android.shellgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LoginUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host for the example game under Robolectric: starts the game server's stand-in and
 * points the SDK at it as a test shell would, opens the game, starts each activity that the SDK
 * starts, and reads what is on the screen.
 */
public class GameHost {

    /**
     * Public so callers can reach the server's URL.
     */
    public final GameServer server;

    private GameHost(GameServer server) {
        this.server = server;
    }

    /**
     * The server's host name: a name under the SDK's own domain, as its real servers have (the API
     * interceptor treats other hosts as outside ones), that example/hosts points at this machine
     * (the JVM reads it through -Djdk.net.hosts.file), as it does payment.game.lanravo.com.
     */
    public static final String SERVER_HOST = "game.lanravo.com";

    /** Starts the stand-in server without its payment host. */
    public static GameHost start() throws IOException {
        return start(0);
    }

    /**
     * Starts the stand-in server and stores its URL as the SDK's server (test-shell packages only).
     * The payment host is reached without a port, so paymentPort is 80 where a job needs it.
     * Robolectric's package manager answers a default icon for the app; it is given the manifest's
     * icon, as Android would load it. Robolectric also turns on every app-compat change whatever
     * the app's target SDK; the one that tells preference listeners of a clear() (a null key) is
     * on only for apps targeting Android 11 (R) or later, as Android has it. Robolectric's device
     * has no ANDROID_ID; it is given one, as a device has.
     */
    public static GameHost start(int paymentPort) throws IOException {
        // Must come before any SDK call. Otherwise LanravoPreferences.instance could hand back the
        // instance made with an earlier application of the same JVM.
        freshProcess();
        GameServer server = GameServer.start(paymentPort);
        final Application app = RuntimeEnvironment.getApplication();
        LanravoPreferences.instance(app).setServerUrl(server.url().replace("localhost", SERVER_HOST));
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        // A fixed id, so every run reports the same device.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "9774d56d682e549c");
        // Replaces Robolectric's all-on answer. Every other change id still answers true, so only
        // the clear() callback depends on the target SDK.
        android.compat.Compatibility.setBehaviorChangeDelegate(new android.compat.Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // A target of 29 gives false; 30 (R) or later gives true.
                return changeId != CALLBACK_ON_CLEAR_CHANGE
                        || app.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.R;
            }
        });
        return new GameHost(server);
    }

    /** Android's app-compat change id for preference listeners told of a clear(). */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    /**
     * The SDK's process-wide state: its singletons (which keep the context and preferences they
     * were made with) and the current match. Robolectric gives each test a new application in the
     * same JVM; these are cleared as a new process would have them.
     */
    private static final String[] PROCESS_STATE = {
            "com.lanravo.Lanravo#mMatchInfo", "com.lanravo.Lanravo#calledStartMatch",
            "com.lanravo.Lanravo#heartbeatPreferences",
            "com.lanravo.context.LanravoContext#currentTournament", "com.lanravo.context.LanravoContext#currentMatch",
            "com.lanravo.util.LanravoPreferences#sInstance", "com.lanravo.util.LanravoUserPreferences#sInstance",
            "com.lanravo.api.ApiClient#sInstance", "com.lanravo.api.ApiTransactions#sInstance",
            "com.lanravo.api.LanravoInterceptor#apiCommon", "com.lanravo.api.LanravoInterceptor$Creator#sLanravoInterceptor",
            "com.lanravo.db.LanravoDBHelper#sInstance", "com.lanravo.sso.AccountAuthController#mInstance",
            "com.lanravo.sso.LanravoAccount.LanravoAccountManager#instance", "com.lanravo.util.LoginUtil#mInstance",
            "com.lanravo.tracking.CognitoTrackManager#sInstance", "com.lanravo.tracking.TrackManager#sContext",
            "com.lanravo.react.LanravoModule#sInstance", "com.lanravo.util.GameActivityDelegate#sInstance",
            "com.lanravo.util.LanravoRandomUtils#sInstance",
            "com.lanravo.activity.HomeActivity#sReactInstanceManager", "com.lanravo.activity.HomeActivity#sReactRootView",
            "com.lanravo.activity.HomeActivity#sHomeActivity", "com.lanravo.activity.HomeActivity#sActivityWrapper",
            "com.lanravo.activity.HomeActivity#sHasCheckedWelcomeBack", "com.lanravo.activity.HomeActivity#hasMatchResult",
            "com.lanravo.activity.HomeActivity#sReactContextInitialized", "com.lanravo.activity.HomeActivity#isActive",
            "com.lanravo.activity.HomeActivity#sPayPalPackage", "com.lanravo.activity.HomeActivity#sExtraDimensionsPackage",
            "com.lanravo.activity.HomeActivity#sBillingPackage",
            "com.lanravo.fragment.LeaderboardFragment#mCurrentLeaderboardFragment",
            "com.lanravo.mopub.mobileads.AdProviderMoPub#mInterstitial",
            "com.lanravo.mopub.mobileads.AdProviderMoPub#readyToDisplayAds",
    };

    /** Clears the SDK's process-wide state (see PROCESS_STATE). */
    public static void freshProcess() {
        for (String name : PROCESS_STATE) {
            try {
                // Text before '#' is the class name, text after it the field. An entry without '#'
                // makes indexOf -1, and substring then throws outside the catch.
                java.lang.reflect.Field field = Class.forName(name.substring(0, name.indexOf('#')))
                        .getDeclaredField(name.substring(name.indexOf('#') + 1));
                field.setAccessible(true);
                // The fields are static, hence the null target. A boolean cannot take null and
                // gets false. Any other primitive type throws IllegalArgumentException, which is
                // not caught.
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            } catch (ReflectiveOperationException e) {
                // A renamed or missing field stops the start with its name, rather than leaving
                // old state behind.
                throw new IllegalStateException(name, e);
            }
        }
    }

    public void stop() {
        server.stop();
    }

    /**
     * A returning player: the account is made on the server as another device would make it
     * (POST /v1/users with the game's Basic credentials), then the game signs in with it through
     * the SDK's own sign-in (util/LoginUtil), which stores the grant and the user and marks the
     * onboarding seen. Returns the username; the password is PASSWORD.
     */
    public String newPlayer(Activity game, String username) throws IOException {
        // Goes straight to the server's own URL, not through the SDK.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/v1/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String gameId = LanravoPreferences.instance(game).getGameId();
        // The game id as user with nothing after the colon: id "abc" encodes "abc:".
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((gameId + ":").getBytes()));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(("{\"username\":\"" + username + "\",\"password\":\"" + PASSWORD + "\"}").getBytes());
        // Any status but 200, 201 included, counts as refused.
        if (connection.getResponseCode() != 200) {
            throw new IOException("sign-up refused: " + connection.getResponseCode());
        }
        // An array, so the callback can set it. It is set on the main looper, which waitFor runs.
        final boolean[] signedIn = {false};
        LoginUtil.getInstance(game).login(username, PASSWORD, new Runnable() {
            @Override
            public void run() {
                signedIn[0] = true;
            }
        }, new Runnable() {
            @Override
            public void run() {
                // AssertionError is not an Exception, so it passes through waitFor's catch
                // unwrapped.
                throw new AssertionError("sign-in failed");
            }
        }, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signedIn[0];
            }
        });
        return username;
    }

    public static final String PASSWORD = "secret123";

    public ExampleGameActivity openGame() {
        // setup runs create, start and resume; settle then lets the first server answers arrive.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        settle();
        return game;
    }

    /**
     * Starts, one after the other, each activity that the given one started, as Android would, and
     * returns the last one (the given one when it started none).
     */
    public Activity follow(Activity activity) {
        Intent next;
        // getNextStartedActivity removes the intent it returns. So each pass sees the next one,
        // and the loop ends when the latest activity started none.
        while ((next = nextStarted(activity)) != null) {
            if (next.getComponent() == null) {
                // An intent for another app (e.g. a system settings screen): there is none here.
                System.out.println("Outside intent not followed: " + next);
                // Stays on the same activity and takes its next started intent.
                continue;
            }
            activity = open(next);
        }
        return activity;
    }

    /** Opens the activity named by an intent, with that intent. */
    public Activity open(Intent intent) {
        try {
            // A class that is not an Activity throws ClassCastException from asSubclass, which is
            // not wrapped.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Intent nextStarted(Activity activity) {
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the server's answers have arrived and nothing more is queued. */
    public static void settle() {
        // Stops after 30 passes in a row with nothing queued (about 300 ms quiet at 10 ms each),
        // or after 1000 passes whatever happens.
        for (int quiet = 0, i = 0; quiet < 30 && i < 1000; i++) {
            // Checked before idle() so a pass that ran tasks resets the quiet count. The sleep
            // gives background threads time to post their answers.
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = ran ? 0 : quiet + 1;
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (at most ten seconds). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 1000 passes of 10 ms: about ten seconds plus the time the looper spends running.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * The view on top: the latest dialog that shows, else the activity's window (for the game, its
     * own view, which the SDK draws off the window).
     */
    public static View screen(Activity activity) {
        // Only isShowing is checked; which activity made the dialog is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return window(activity);
    }

    private static View window(Activity activity) {
        // The game's layout is drawn off the window, so its decor view would not hold it.
        if (activity instanceof ExampleGameActivity) {
            return ((ExampleGameActivity) activity).layout;
        }
        return activity.getWindow().getDecorView();
    }

    /** The texts that show on the activity's screen and on its dialog, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(window(activity), texts);
        View top = screen(activity);
        // A reference comparison. With no dialog showing, screen returns the same view, so nothing
        // is collected twice.
        if (top != window(activity)) {
            collectTexts(top, texts);
        }
        return texts;
    }

    /** The texts that show in the view and its children, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons are TextViews, so their labels count. Blank texts are skipped, and the rest
            // are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Finds the shown view whose text is the given one, and clicks it. */
    public static void click(Activity activity, String text) {
        // The dialog is searched first, so its view wins over one with the same text below. Within
        // a tree, the first match depth-first wins.
        View view = find(screen(activity), text);
        if (view == null) {
            view = find(window(activity), text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
        }
        // performClick runs the listener at once; settle then runs what it queued.
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // An exact, case-sensitive match on the untrimmed text, unlike texts(), which trims.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the screen (or its dialog) to a PNG file. */
    public static void draw(Activity activity, File file) throws IOException {
        View view = screen(activity);
        // A view not laid out measures 0, and createBitmap refuses 0. It gets a 1×1 bitmap
        // instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored. If it fails, the stream below throws
        // FileNotFoundException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
