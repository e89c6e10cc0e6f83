/*
 * Hosts the React Native home screen inside a drawer layout and routes navigation, push messages,
 * match results and ads between native fragments and the JavaScript side. A single
 * ReactInstanceManager and ReactRootView are kept in static fields and survive activity
 * recreation. onCreate builds or reuses them through a MutableContextWrapper whose base is swapped
 * to the newest activity, and onReactContextInitialized finishes setup once JS is running. Native
 * code reaches JS only through the static emitRCTDeviceEvent overloads, which do nothing until a
 * React context exists. Several flows poll flags that JS sets through setHomeScreenMounted and
 * setChatClientConnected: deferred deep-link and push navigation, the initial system UI event, and
 * a startup watcher thread that reloads the activity on caught React exceptions. onResume
 * registers on the match and push buses and rebuilds the in-app notification queue, and onPause
 * unregisters both buses.
 */
package com.lanravo.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.vizir.rn.paypal.PayPalPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.facebook.common.logging.FLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.model.Contact;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.Player;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ExtraDimensionsPackage;
import com.lanravo.util.GameUtils;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.UserUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.rnds.DirectedScrollViewPackage;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Home Lanravo activity hosting the React Native home screen
 *
 */
public class HomeActivity extends LanravoInternalActivity implements MenuDrawerFragment.NavigationDrawerCallbacks, ForgotLoginDialog.ResetPasswordListener, InAppNotification.NotificationCallback, DrawerLayout.DrawerListener
        , DefaultHardwareBackBtnHandler, SharedPreferences.OnSharedPreferenceChangeListener
        , ReactInstanceManager.ReactInstanceEventListener {

    // Intent Tags
    public static final String SWITCH_TO_TAB = "switchToTab";
    /**
     * Payload sent with the SWITCH_TO_TAB event when a local sync notification brings this
     * activity back, so JS opens the play tab.
     */
    public static final String PLAY = "PLAY";
    /**
     * Event emitted by the match stream gesture listener: true for a downward fling, false for an
     * upward one.
     */
    public static final String MATCH_STREAM_FLING_LISTENER = "MatchStreamFlingListener";
    /**
     * Preference key watched in onSharedPreferenceChanged; a change refreshes the drawer badge on
     * the UI thread.
     */
    static final String UNCLAIMED_TROPHIES_COUNT = "trophiesAwardedAmountSKZ";
    /**
     * Event emitted at most once per process by checkForWelcomeBack, carrying a map with the
     * current userId.
     */
    public static final String DISPLAY_WELCOME_BACK = "DisplayWelcomeBack";
    /**
     * Log tag shared by the reload, exception and deep-link polling messages.
     */
    public static final String HOME_ACTIVITY = "HOME_ACTIVITY";

    /**
     * Preference key watched in onSharedPreferenceChanged; like the trophy key, a change refreshes
     * the drawer badge.
     */
    static final String UNREAD_SUPPORT_MESSAGES_COUNT = "unreadSupportMessagesCountSKZ";
    /**
     * Boolean intent extra read by getLaunchOptions; when set, JS receives shouldLaunchFTUE and
     * the FTUE_TOURNAMENT string, and both extras are removed.
     */
    public static final String BEGIN_FTUE_MATCH = "BEGIN_FTUE_MATCH";
    public static final String FTUE_TOURNAMENT = "FTUE_TOURNAMENT";
    /**
     * Boolean intent extra read first by getLaunchOptions; it wins over the FTUE extras and is
     * removed once read.
     */
    public static final String LAUNCH_SSO = "LAUNCH_SSO";
    /**
     * Event emitted by navigatePushMessage with the code query parameter of a promo push's deep
     * link.
     */
    public static final String REDEEM_PROMO_CODE = "redeemPromoCode";
    /**
     * Int intent extra that marks a return from plow; its presence also suppresses the
     * welcome-back event, and checkForPlowIntent removes it once the match is handled.
     */
    public static final String PLOW_TYPE = "plow_type";
    /**
     * Intent extra holding the parcelable Match that checkForPlowIntent submits or aborts.
     */
    public static final String PLOW_MATCH = "plow_match";
    public static final String PLOW_PLAYERS = "plow_players";
    /**
     * String intent extra parsed into a BigDecimal score when a plow match is submitted.
     */
    public static final String SCORE = "score";
    /**
     * Key for the room name in the map sent with SHOW_CHAT_MENU.
     */
    public static final String CHAT_ROOM_NAME = "chatRoomName";
    /**
     * Logged and shown as a long toast when developer support is on and overlay permission is
     * still missing.
     */
    private static final String REDBOX_PERMISSION_MESSAGE = "Overlay permissions needs to be granted in order for react native apps to run in dev mode";
    /**
     * Request code handed to the Google Play services error dialog in onResume.
     */
    private static final int GMS_REQUEST = 12345;
    /**
     * Request code given to the PayPal package at construction and matched in onActivityResult to
     * forward the result back to it.
     */
    private static final int PAY_PAL_REQUEST_ID = 9;
    /**
     * Request code for the media projection consent screen; its result releases
     * mScreenRecordingSemaphore.
     */
    private static final int SCREEN_RECORDING_PERMISSION_CODE = 17;
    public static final String HOME_SCREEN_DID_APPEAR = "HomeScreenDidAppear";
    public static final String SHOW_CHAT_MENU = "ShowChatMenu";
    public static final String DISPLAY_MATCH_RESULTS = "DisplayMatchResults";
    public static final String UPDATE_USER_SUMMARY = "UpdateUserSummary";
    /**
     * Minimum vertical travel, in MotionEvent pixels, between the first and last touch for a fling
     * to count. Example: touches at y=800 and y=600 travel 200, which passes.
     */
    public static final int SWIPE_MIN_DISTANCE = 160;
    /**
     * Minimum absolute vertical fling velocity, in pixels per second as reported by
     * GestureDetector, that a fling needs alongside the distance check.
     */
    public static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * Back stack entry name popped to by popBackStackHome with flags 0, so entries above it are
     * removed while the entry itself stays.
     */
    public static final String HOME = "home";
    public static final String ERROR = "Error";
    public static final String USER_DID_LOGIN = "USER_DID_LOGIN";
    /**
     * Model prefix matched with contains against Build.MODEL; only matching devices in portrait
     * get the system UI visibility handling.
     */
    public static final String SMSG_S8_DEVICE_NAME = "SM-G95";
    /**
     * Plow result codes; checkForPlowIntent tests only CANCEL_MATCH, and any other type, including
     * a missing extra read as 0, submits the score.
     */
    public static final int SUBMIT_SCORE = 123;
    public static final int CANCEL_TURN = 111;
    public static final int CANCEL_MATCH = 321;
    public static final int REPORT_TURN = 333;
    public static final int SHOW_CUSTOM_REPLAY = 322;
    public static final int SHOW_REPLAY = 323;
    /**
     * Store page indexes; gotoDestination passes STORE_HOME_PAGE when JS asks for the store.
     */
    public static final int STORE_Z_PAGE = 0;
    public static final int STORE_HOME_PAGE = 1;
    public static final int STORE_CASH_PAGE = 2;
    /**
     * Intent extras carried by handleReload: a flag that shows the reload dialog and a count of
     * reloads done so far.
     */
    public static final String SHOW_RELOAD_DIALOG = "showReloadDialog";
    public static final String RELOAD_COUNT = "reloadCount";
    /**
     * Cap on automatic reloads; once the carried count reaches 16, caught exceptions no longer
     * trigger a reload.
     */
    public static final int MAX_RELOAD_ATTEMPTS = 16;
    /**
     * Event emitted with true when no system UI flags are set, meaning the system bars are
     * showing.
     */
    public static final String SYS_UI_VISIBILITY_CHANGE = "onSystemUiVisibilityChange";
    /**
     * Message shown by showReloadDialog after an automatic reload.
     */
    public static final String RELOAD_DIALOG_MESSAGE = "Uh oh! Doesn't look like that worked. Please try again.";
    /**
     * Flag put in the chat map so JS can tell a notification opened the chat menu.
     */
    public static final String IS_NOTIFICATION = "isNotification";
    /**
     * Boolean intent extra that makes onResume switch to the store tab.
     */
    public static final String IS_LAUNCH_STORE = "isLaunchStore";
    /**
     * Intent extra holding a deep link URI; getDeepLinkHost returns its host and removes the
     * extra.
     */
    public static final String EXTRA_DEEP_LINK = ".lanravo_deep_link";
    /**
     * Boolean extra set by sendLocalNotification; handleLaunchIntent answers it with a
     * SWITCH_TO_TAB event.
     */
    public static final String SYNC_LOCAL_NOTIFICATION = "SYNC_LOCAL_NOTIFICATION";
    public static final String DEEP_LINK_STORE = "showStore";
    /**
     * Query parameter prefix matched by getRoomName in a push deep link.
     */
    public static final String ROOM_NAME = "roomName";
    // FTUE Tutorial State Storage
    public static final String SKZ_FTUE_TAB_TUTORIAL_VIEWED = "SKZFTUETabTutorialViewed";
    /**
     * Keys in the "lanravo" shared preferences; the main tutorials restart only when both keys are
     * false.
     */
    public static final String SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED = "SKZFTUEMatchStreamTutorialViewed";
    /**
     * Shared by every HomeActivity instance so the JS runtime survives recreation;
     * emitWithRCTDeviceEventEmitter reads it statically.
     */
    private static ReactInstanceManager sReactInstanceManager;
    /**
     * Reused across recreations unless a login or unfinished tutorials force a fresh root view in
     * onCreate.
     */
    private static ReactRootView sReactRootView;
    /**
     * Set by the first checkForWelcomeBack call of the process, whether or not the event was sent.
     */
    private static boolean sHasCheckedWelcomeBack;
    /**
     * Latest created instance; onDestroy clears it only if it still points at the instance being
     * destroyed.
     */
    private static HomeActivity sHomeActivity;
    /**
     * Context the root view is built with; onCreate swaps its base to the new activity so React
     * dialogs show on the current instance.
     */
    private static MutableContextWrapper sActivityWrapper;
    /**
     * Created once per process with the first activity as context; onResume updates the PayPal
     * package's context to the current instance.
     */
    private static WeakReference<PayPalPackage> sPayPalPackage;
    private static WeakReference<ExtraDimensionsPackage> sExtraDimensionsPackage;
    /**
     * True between onStart and onStop.
     */
    static boolean isActive;
    /**
     * Reset to false on every resume.
     */
    private static boolean hasMatchResult;
    /**
     * Set when the React context first reports initialized.
     */
    private static boolean sReactContextInitialized;
    /**
     * Set only for virtual-currency games, when the billing package is added to the builder.
     */
    private static WeakReference<InAppBillingBridgePackage> sBillingPackage;
    /**
     * Set in onStart the first time it runs and not cleared in this class.
     */
    private boolean isRegistered = false;
    /**
     * Guards setupBackground so the background is built once per activity instance.
     */
    private boolean hasSetupBackground = false;
    private boolean isNavDrawerClosed = true;
    private CognitoTrackManager mCognitoTrackManager;
    /**
     * Initial lifecycle state passed to the ReactInstanceManager builder.
     */
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_RESUME;
    private String deepLinkUrl = null;
    /**
     * Set in onCreate after the Unity check and cleared in onDestroy.
     */
    private LanravoApi mLanravoApi;
    /**
     * Set in onCreate before the React instance manager is built, which reads it for the billing
     * decision.
     */
    private LanravoPreferences prefs;
    // Manager to submit, abort, etc.
    private MatchManager mManager;
    private Player mPlayer;
    private MenuDrawerFragment mMenuDrawerFragment;
    /**
     * True from onCreate until the end of the first onResume.
     */
    private boolean isActivityFirstCreated;
    /**
     * Guards fetchDeviceContacts against a second fetch while one is running.
     */
    private boolean mIsFetchingContacts;
    /**
     * Latest callback handed to fetchDeviceContacts; it is stored even when a fetch is already
     * running.
     */
    private com.facebook.react.bridge.Callback mContactsCallback;
    /**
     * Main-thread handler that schedules mDisplayNotificationRunnable.
     */
    private Handler mNotificationsHandler;

    /**
     * Set once the deep-link callback has run, so the 15-second timeout leaves the progress dialog
     * alone.
     */
    private boolean mDidNavigateCallback;
    /**
     * Push counterpart of mDidNavigateCallback, read by that method's timeout runnable.
     */
    private boolean mDidNavigatePush;
    /**
     * Volatile because the startup watcher thread and the polling runnables read it while JS sets
     * it.
     */
    private volatile boolean mIsHomeScreenMounted;
    /**
     * Set from the JS side; deep-link and chat push navigation wait for it.
     */
    private boolean mIsChatClientConnected;
    // pending notifications from API for current user
    private Queue<PushMessage> mPushMessages;
    /**
     * Fragments added through navigateTo, gotoLeagues or addPushedFragment; clearFragments removes
     * them.
     */
    private Set<Fragment> mPushedFragments;
    /**
     * True while a display is scheduled for a non-empty queue; onPushAvailable checks it before
     * scheduling.
     */
    private boolean mIsDisplayingNotification;
    /**
     * The notification currently on screen; showing the next one dismisses it early.
     */
    private InAppNotification mShowingNotification;
    /**
     * Room the user has open; pushes for that room are not shown in-app.
     */
    private String mCurrentChatRoomName;
    /**
     * Shows the head of the queue, then schedules the next one after
     * InAppNotification.DISPLAY_INTERVAL; the chain stops when createNotifications finds the queue
     * empty.
     */
    private Runnable mDisplayNotificationRunnable = new Runnable() {

        @Override
        public void run() {
            // The queue may have been emptied by clearPushNotifications after this was posted.
            if (mPushMessages.isEmpty()) {
                return;
            }

            displayNotification(mPushMessages.remove());
            createNotifications(InAppNotification.DISPLAY_INTERVAL);
        }
    };
    /**
     * When true, checkScreenRecordPermission returns without asking.
     */
    private boolean mScreenRecordPermissionsAcquired;
    /**
     * Zero-permit semaphore that blocks the caller of checkScreenRecordPermission until
     * onActivityResult releases it.
     */
    private Semaphore mScreenRecordingSemaphore;
    /**
     * React-managed view that receives the match stream touch listener.
     */
    private View mMatchStreamListView;
    /**
     * Copy of the first touch after the listener is attached; onFling uses it when GestureDetector
     * supplies a null event and then clears it.
     */
    private MotionEvent mMatchStreamFirstTouchEvent;
    private MotionEvent mMatchStreamLastTouchEvent;
    /**
     * Detects vertical flings on the match stream and reports their direction to JS.
     */
    private GestureDetector.OnGestureListener mMatchStreamGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // When GestureDetector passes a null event, the recorded first and last touches are
            // used and then cleared so the next fling starts fresh.
            if (e1 == null || e2 == null) {
                // fall back to the touch events recorded by the touch listener
                e1 = mMatchStreamFirstTouchEvent;
                e2 = mMatchStreamLastTouchEvent;
                mMatchStreamFirstTouchEvent = null;
                mMatchStreamLastTouchEvent = null;
            }
            // Upward fling: start y minus end y above 160 with speed above 300. Example: y 800 to
            // 600 at -1200 px/s emits false; y 600 to 800 at 1200 px/s emits true.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                emitRCTDeviceEvent(MATCH_STREAM_FLING_LISTENER, false);
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                emitRCTDeviceEvent(MATCH_STREAM_FLING_LISTENER, true);
            }
            // Returning false leaves the event unconsumed.
            return false;
        }
    };

    /**
     * Returns the bundled JS asset name, or null when a local JS server is used on an emulator
     */
    @Nullable
    protected String getBundleAssetName() {
        // On an emulator with the local JS server enabled, no asset name is returned.
        LanravoPreferences localPrefs = LanravoPreferences.instance(this);
        if (AppUtils.isEmulator() && localPrefs.getUseLocalJSServer()) {
            return null;
        }
        return "index_android_bundle";
    }

    /**
     * Returns the JS bundle file path, or null when dev support and a local JS server are used
     * on an emulator.
     */
    @Nullable
    protected String getJSBundleFile() {
        LanravoPreferences localPrefs = LanravoPreferences.instance(this);
        // Unlike getBundleAssetName, this also requires developer support before it returns null.
        if (this.getUseDeveloperSupport() && AppUtils.isEmulator() && localPrefs.getUseLocalJSServer()) {
            return null;
        }
        return "assets://index_android_bundle";
    }


    @Nullable
    public Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean(LAUNCH_SSO)) {
            this.getIntent().removeExtra(LAUNCH_SSO);
            bundle.putBoolean("shouldWelcomeSSOUser", true);
            return bundle;
        }

        if ((this.getIntent().getExtras() != null) &&
                this.getIntent().getExtras().getBoolean(BEGIN_FTUE_MATCH, false)) {
            // Missing tournament becomes an empty string.
            String ftueTournament = this.getIntent().getExtras().getString(FTUE_TOURNAMENT, "");
            bundle.putBoolean("shouldLaunchFTUE", true);
            bundle.putString("ftueTournament", ftueTournament);
            this.getIntent().removeExtra(BEGIN_FTUE_MATCH);
            this.getIntent().removeExtra(FTUE_TOURNAMENT);
            return bundle;
        }

        return null;
    }

    /**
     * Returns whether dev mode should be enabled. This enables e.g. the dev menu.
     */
    protected boolean getUseDeveloperSupport() {
        // Logs a fixed false for the debug flag.
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("BuildConfig.DEBUG %b", false));
        String packageName = this.getPackageName();
        // Developer support is chosen by a substring of the package name, not by the build type.
        return packageName.contains("lanravo.android.shellgame");
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React Native calls this when JS does not handle back.
        final FragmentManager fm = this.getSupportFragmentManager();

        // With an empty back stack there is nothing to pop, so Lanravo exits after a 300 ms delay
        // and closes the chat socket first.
        if (fm.getBackStackEntryCount() == 0) {
            // Runs before leaving with an empty stack; with entries, only a single pop happens.
            markMatchesAsSeen();

            // leaving Lanravo, so close the chat client socket.
            LanravoModule.disconnectChat();
            GameUtils.exitLanravoWithDelay(this, 300);
        } else {
            fm.popBackStack();
        }
    }

    /**
     * Returns the shared {@link ReactInstanceManager}, creating it on first use.
     */
    public ReactInstanceManager getReactInstanceManager() {
        // Created lazily; the event listener is added only when a new manager is made and is
        // removed again in onReactContextInitialized.
        if (sReactInstanceManager == null) {
            sReactInstanceManager = createReactInstanceManager();
            sReactInstanceManager.addReactInstanceEventListener(this);
        }
        return sReactInstanceManager;
    }

    /**
     * Returns a list of {@link ReactPackage} used by the app.
     */
    protected List<ReactPackage> getPackages() {
        // A fixed-size list of new package instances on each call; createReactInstanceManager adds
        // them after the PayPal and ExtraDimensions packages.
        return Arrays.<ReactPackage>asList(
                new LanravoMainReactPackage(),
                new LanravoReactPackage(),
                new DirectedScrollViewPackage(),
                new LinearGradientPackage(),
                new RandomBytesPackage());
    }

    /**
     * Returns the existing manager if it already has a React context; otherwise builds a new one
     * and stores it in the static field.
     */
    protected ReactInstanceManager createReactInstanceManager() {
        if (sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null) {
            return sReactInstanceManager;
        }

        LanravoPreferences localPrefs = LanravoPreferences.instance(this);
        //if using local dev server, set it explicitly
        if (localPrefs.getUseLocalJSServer()) {
            // debug_http_host in the default shared preferences is where React Native's dev
            // support reads the packager host.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
            preferences.edit().putString("debug_http_host", localPrefs.getLocalJSServerIP()).apply();
        }
        // Packages are created only once per process and held weakly here.
        if (sPayPalPackage == null) {
            sPayPalPackage = new WeakReference<>(new PayPalPackage(this, PAY_PAL_REQUEST_ID));
        }
        if (sExtraDimensionsPackage == null) {
            sExtraDimensionsPackage = new WeakReference<>(new ExtraDimensionsPackage(this));
        }
        ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setJSMainModuleName(getJSMainModuleName())
                .setUseDeveloperSupport(getUseDeveloperSupport())
                .addPackage(sPayPalPackage.get())
                .addPackage(sExtraDimensionsPackage.get())
                .setInitialLifecycleState(mLifecycleState);

        for (ReactPackage reactPackage : getPackages()) {
            builder.addPackage(reactPackage);
        }

        //Only add the billing package for virtual currency games
        if (prefs.isVirtualCurrencyOnly()) {
            sBillingPackage = new WeakReference<>(new InAppBillingBridgePackage());
            builder.addPackage(sBillingPackage.get());
        }

        // Prefer the JS bundle file; fall back to the bundled asset
        String jsBundleFile = this.getJSBundleFile();
        // When dev support, an emulator and the local server all hold, both getters return null
        // and the builder gets a null asset name.
        if (jsBundleFile != null) {
            builder.setJSBundleFile(jsBundleFile);
        } else {
            builder.setBundleAssetName(this.getBundleAssetName());
        }
        sReactInstanceManager = builder.build();
        return sReactInstanceManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the Unity check so getHomeActivity works even when the rest of onCreate
        // is skipped.
        sHomeActivity = this;
        mNotificationsHandler = new Handler();
        // Registered before the early return; onDestroy unregisters it before its own Unity check.
        LanravoUserPreferences.instance(this).registerOnSharedPreferenceChangeListener(this);

        // Important to have actual wrapper created here as context would get overridden and
        // require a new react instance manager
        if (sActivityWrapper == null) {
            // One wrapper lives for the process; later instances only replace its base context.
            sActivityWrapper = new MutableContextWrapper(this);
        } else {
            sActivityWrapper.setBaseContext(this);
        }

        mNotificationsHandler = new Handler();

        // Shows an integration error dialog when the game activity is missing or does not extend a
        // com.lanravo class.
        this.verifyIntegration();

        ContraUtils.log(this.getClass().getSimpleName(), "d", "onCreate");
        // When the Unity activity is gone, onCreate stops here with no API, prefs or layout;
        // onResume then reboots Unity.
        if (isUnityDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onCreate skip for Unity");
            return;
        }

        // Both must be set before getReactInstanceManager, which reads prefs for the billing
        // package.
        mLanravoApi = ApiClient.getInstance(this).api();
        prefs = LanravoPreferences.instance(this);

        //set our own createReactInstanceManager() here so that the contextWrapper overrides the
        //ReactInstanceManager context. SO we can make sure the dialogs go to the right activity in the case of unity
        getReactInstanceManager();

        if (this.getUseDeveloperSupport()) {
            // In developer mode the com.amazonaws logger logs every level.
            Logger amazonLogger = Logger.getLogger("com.amazonaws");
            amazonLogger.setLevel(Level.ALL);
        }

        setContentView(R.layout.activity_home);

        // Initialize the match manager
        if (mManager == null) {
            // The match manager is what checkForPlowIntent uses to submit or abort a returned
            // match.
            mManager = new MatchManager(this);
        }

        // Tracks fragments that clearFragments can later remove.
        mPushedFragments = new HashSet<>();
        mMenuDrawerFragment = (MenuDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        final DrawerLayout drawerLayout = (DrawerLayout) byId(R.id.drawer_layout);
        // Receives drawer callbacks, all of which are empty here.
        drawerLayout.addDrawerListener(this);

        // A missing or invalid gradient is only logged; the drawer keeps its default background.
        try {
            int[] backgroundGradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getApplicationContext());
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundGradients);
            drawerLayout.setBackground(gradient);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replay settings are stored in preferences when the request succeeds.
        mLanravoApi.getReplaySettings(replaySettingsCallback());

        PushRegistrationService.register(this.getApplicationContext());

        // The check-in result is only logged, and the false flag given to LanravoCallback is passed
        // through unchanged.
        User user = mPrefs.getUser();
        // Check-in runs only for a signed-in user.
        if (user != null) {
            ApiClient.getInstance(this).user().userCheckin(
                    user.getId(),
                    new UserApi.DummyRequest(),
                    new LanravoCallback<Response>(this, false) {

                        @Override
                        public void success(Response ignored) {
                            ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                        }

                        @Override
                        public void failure(SkillzError error) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                        }
                    });
        }

        // Set up the drawer.
        mMenuDrawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout);
        // Cleared again at the end of onResume.
        isActivityFirstCreated = true;

        // On API 23 and later, dev mode needs overlay permission for React Native's error screens,
        // so the settings page is opened when it is missing.
        if (this.getUseDeveloperSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                this.startActivity(serviceIntent);

                FLog.w("React", REDBOX_PERMISSION_MESSAGE);
                Toast.makeText(this, REDBOX_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
            }
        }

        // A view can have only one parent, so the reused root view is detached from the previous
        // activity's container before being added here.
        if (sReactRootView != null) {
            if (sReactRootView.getParent() != null) {
                ((ViewGroup) sReactRootView.getParent()).removeView(sReactRootView);
            }

            // After a login the old JS app is unmounted and dropped so a new root view starts.
            if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean(USER_DID_LOGIN, false)) {
                sReactRootView.unmountReactApplication();
                sReactRootView = null;
            }
        }
        // Tutorials are reset for the new login and the extra is consumed so recreation does not
        // repeat it.
        if ((this.getIntent().getExtras() != null) && this.getIntent().getExtras().getBoolean(USER_DID_LOGIN, false)) {
            LanravoModule.resetTutorialsForLogin(this.getApplicationContext());
            this.getIntent().removeExtra(USER_DID_LOGIN);
        }
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Starts the watcher thread first, then shows the reload dialog if this launch came from
        // an automatic reload.
        setupReactStartupExceptionHandlers();

        // Read on every create, so the one-shot extras are consumed even when the existing root
        // view is reused.
        Bundle launchOptions = this.getLaunchOptions();

        // Check if tutorials are finished
        SharedPreferences sharedPreferences = this.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        Boolean isTabTutorialFinished = sharedPreferences.getBoolean(SKZ_FTUE_TAB_TUTORIAL_VIEWED, false);
        Boolean isMatchStreamTutorialFinished = sharedPreferences.getBoolean(SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED, false);
        // Example: neither tutorial viewed gives true, and the root view is rebuilt even if one
        // exists.
        boolean shouldStartMainTutorials = !isTabTutorialFinished && !isMatchStreamTutorialFinished;
        if (sReactRootView == null || shouldStartMainTutorials) {
            if (sReactRootView != null) {
                sReactRootView.unmountReactApplication();
                sReactRootView = null;
            }
            // Built on the wrapper, not the activity, so it follows whichever instance is current.
            sReactRootView = new ReactRootView(sActivityWrapper);
            sReactRootView.startReactApplication(
                    getReactInstanceManager(),
                    getMainComponentName(),
                    launchOptions);
        }

        // Fade the React view in
        sReactRootView.setAlpha(0f);

        ((ViewGroup) byId(R.id.react_container)).addView(sReactRootView, layoutParams);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(sReactRootView, "alpha", 1f);
        fadeIn.setDuration(1000);
        fadeIn.start();

        setupPermanentNavMenu();
        // On a cold start the React context is usually not active yet, so this returns early;
        // onReactContextInitialized calls it again.
        setupBackground();

        final String bundleAssetName = this.getBundleAssetName();
        // Signature check runs only outside dev mode and when a bundle asset is used.
        if (!this.getUseDeveloperSupport() && bundleAssetName != null) {
            // Verification runs on a separate looper thread so it does not block the main thread.
            final HandlerThread thread = new HandlerThread("");
            thread.start();
            new Handler(thread.getLooper()).post(new java.lang.Runnable(){
                @Override
                public void run() {
                    HashMap<String, java.lang.Double> results = new HashMap<>();
                    // The result is tracked as 0 or 1; a failed check also shows a dialog that
                    // finishes the activity.
                    if(!SecurityUtil.verifySignature(HomeActivity.this, bundleAssetName)){
                        results.put("result", 0d);
                        CognitoTrackManager.instance(HomeActivity.this).trackEvent("JS_VALIDATION_RESULT", null, results);
                        handleVerificationFailure();
                    } else {
                        results.put("result", 1d);
                        CognitoTrackManager.instance(HomeActivity.this).trackEvent("JS_VALIDATION_RESULT", null, results);
                    }
                }

            });
        }

        // Last step, since it may post a runnable that waits for the home screen.
        setupSystemUiVisibility();
    }

    /**
     * Sets system ui visibility so navigation bar appears and disappears in accordance with Lanravo react native view
     */
    private void setupSystemUiVisibility() {
        // Only S8-prefixed models in portrait get the listener and the initial hidden navigation
        // bar.
        if (Build.MODEL.contains(SMSG_S8_DEVICE_NAME) && !isLandscape()) {
            setupSystemUiVisibilityListener();
            setupInitialUiVisibility();
        }
    }

    /**
     * @return whether the device or the configured Lanravo orientation is landscape
     */
    private boolean isLandscape() {
        // True if the current configuration is landscape or the stored orientation is "landscape".
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || LanravoPreferences.instance(this).getOrientation().equals("landscape");
    }

    /**
     * Uses an OnSystemUiVisibilityChangeListener to record when Lanravo is taking over the UI,
     * so navbar visibility data can be passed to the JS view in order to display the x button properly
     */
    private void setupSystemUiVisibilityListener() {
        // Replaces any earlier listener on the decor view.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // if lanravo is active
                if (getHomeActivity() != null && getHomeActivity().hasWindowFocus()) {
                    // no flags set means the system bars are showing
                    emitRCTDeviceEvent(SYS_UI_VISIBILITY_CHANGE, visibility == 0);
                }
            }
        });
    }

    /**
     * Posts a runnable that makes sure the home screen has been mounted and sends an initial system
     * ui visibility change event
     */
    private void setupInitialUiVisibility() {

        // Retries every 500 ms until the home screen mounts, then reports hidden bars to JS and
        // hides navigation; there is no retry limit.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsHomeScreenMounted) {
                    emitRCTDeviceEvent(SYS_UI_VISIBILITY_CHANGE, false);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Sets an initial sticky immersive system ui visibility state
     */
    private void setupPermanentNavMenu() {
        // Sticky immersive mode lets the system bars show briefly after a swipe and hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupReactStartupExceptionHandlers(){
        setupReactStartupExceptionListener();
        // A reload relaunch carries SHOW_RELOAD_DIALOG, so the user sees why the screen restarted.
        if(getIntent().getBooleanExtra(SHOW_RELOAD_DIALOG, false)) {
            showReloadDialog();
        }
    }

    /**
     * Installs a default uncaught exception handler that reloads the activity while the home
     * screen is not yet mounted
     */
    private void setupUncaughtExceptionHandler() {
        // The previous default handler is kept so exceptions can still reach it.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ContraUtils.log(HOME_ACTIVITY, "d", "UncaughtExceptionHandler: Caught Exception");
                ContraUtils.log(HOME_ACTIVITY, "e", "Reload SDK for exception: " + (e == null ? "null" : e.toString()));
                int reloadCount = getIntent().getIntExtra(RELOAD_COUNT, 0);
                // After the home screen mounts or after 16 reloads, the exception goes to the
                // previous handler and is rethrown wrapped.
                if (mIsHomeScreenMounted || reloadCount >= MAX_RELOAD_ATTEMPTS) {
                    defaultExceptionHandler.uncaughtException(t, e);
                    throw new IllegalArgumentException(e);
                }
                // Otherwise the crash is turned into a relaunch with the count incremented.
                handleReload(reloadCount);

                //reset so no more exceptions on same caught error
                UIManagerModule.setCaughtException(null);
            }
        });
    }

    private void setupReactStartupExceptionListener() {
        // Runs until the home screen mounts, checking once a second for an exception stored by
        // UIManagerModule.
        Thread reactStartupExceptionListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the thread its own looper.
                Looper.prepare();
                // The loop polls once a second until the home screen mounts or this activity is
                // finishing or destroyed. The thread ends by itself after that.
                while (!mIsHomeScreenMounted && !isFinishing() && !isDestroyed()) {
                    try {
                        handleCaughtException();
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        reactStartupExceptionListenerThread.start();
    }

    private void handleCaughtException() {
        // The count comes from the current intent, so each relaunch raises it by one. Example: a
        // launch without the extra reads 0, the first reload carries 1, and a launch carrying 16
        // no longer reloads.
        int reloadCount = getIntent().getIntExtra(RELOAD_COUNT, 0);
        // Returns quietly when nothing has been caught.
        Exception e = UIManagerModule.getCaughtException();
        if (e == null || reloadCount >= MAX_RELOAD_ATTEMPTS) {
            return;
        }

        ContraUtils.log(HOME_ACTIVITY, "d", "UIManagerModuleListener: Caught Exception");
        ContraUtils.log(HOME_ACTIVITY, "e", "Reload SDK for exception: " + e.toString());
        handleReload(reloadCount);

        //reset so no more exceptions on same caught error
        UIManagerModule.setCaughtException(null);
    }

    private void handleReload(final int reloadCount) {
        // Posted to the UI thread because the watcher thread calls this; CLEAR_TOP plus finish
        // replaces this instance with a fresh one.
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                finish();
                startActivity(new Intent(HomeActivity.this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(SHOW_RELOAD_DIALOG, true)
                        .putExtra(RELOAD_COUNT, reloadCount +1));
            }
        });
    }

    /**
     * Informational dialog whose only button dismisses it.
     */
    private void showReloadDialog(){

        new AlertDialog.Builder(this).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle("Error").setMessage(RELOAD_DIALOG_MESSAGE).create().show();
    }

    /**
     * Posted to the UI thread because the signature check runs on a background looper.
     */
    private void handleVerificationFailure() {
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                GeneralAlertDialog generalAlertDialog =
                        GeneralAlertDialog.newInstance(R.string.skz_block_unverified_code_title,
                                R.string.skz_block_unverified_code_message,
                                R.string.skz_ok);
                // No cancel button, and both listener callbacks finish the activity, so the user
                // cannot continue past a failed check.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        finish();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        finish();
                    }
                });
                generalAlertDialog.show(getSupportFragmentManager());
            }
        });

    }

    /**
     * Waits for an active React context, then marks itself done and layers the background:
     * gradient first, then a drawable resource, falling back to a remote image.
     */
    private void setupBackground() {
        if (sReactInstanceManager == null ||
                sReactInstanceManager.getCurrentReactContext() == null ||
                !sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() ||
                hasSetupBackground) {
            return;
        }
        ImageView backgroundView = (ImageView) byId(R.id.background_container);
        hasSetupBackground = true;
        setupBackgroundByGradient(backgroundView);

        if(setupBackgroundByImage(backgroundView)){
            return;
        }

        setupBackgroundByUrl(backgroundView);
    }

    /**
     * Builds the image URL from the CUSTOM_THEME_URL constant and starts an asynchronous download;
     * returns true once the download starts, not when the image arrives.
     */
    private boolean setupBackgroundByUrl(final ImageView view) {
        String backgroundImageURL;
        try {
            backgroundImageURL = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", this);
            if(backgroundImageURL == null) { return false; }
        } catch (Exception e){
            return false;
        }
        // The theme URL lives in the module's constants, so a missing module or constant map
        // aborts quietly.
        LanravoModule module = LanravoModule.getInstance();
        if (module == null) {
            return false;
        }
        Map<String, Object> constants = module.getConstants();
        if (constants == null) {
            return false;
        }
        String themeUrlString = (String)constants.get("CUSTOM_THEME_URL");
        final URL mURL;
        try {
            URL themeUrl = new URL(themeUrlString);
            if (themeUrl == null) return false;
            URI themeUri = themeUrl.toURI();
            if (themeUri == null) return false;
            // Appends the asset folder to the theme path and resolves it. Example: theme path /t
            // and image bg.png give /t/assets/theme_images/bg.png on the same host.
            URI imageURI = themeUri.resolve(themeUri.getPath() + "/assets/theme_images/" + backgroundImageURL);
            if (imageURI == null) return false;
            mURL = imageURI.toURL();
            if (mURL == null) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The download runs on a background thread and the bitmap is set on the main thread in
        // onPostExecute.
        AsyncTask<Void, Void, Bitmap> bitmapLoader = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    return BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed download or undecodable stream leaves the gradient in place.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        bitmapLoader.execute();

        return true;
    }

    /**
     * Treats the style's backgroundImage value as a drawable resource name; returns true only when
     * that resource exists.
     */
    private boolean setupBackgroundByImage(View backgroundView) {
        Resources resources = getResources();
        try {
            String backgroundImageUrl = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", this);
            if (backgroundImageUrl != null && !backgroundImageUrl.equals("")) {
                System.out.println("LOGGING: " + backgroundImageUrl);
                int resourceId = resources.getIdentifier(
                        backgroundImageUrl,
                        "drawable",
                        getPackageName());
                // getIdentifier returns 0 when no drawable has that name.
                if (resourceId != 0) {
                    backgroundView.setBackground(resources.getDrawable(resourceId));
                    return true;
                }
                else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Applies the style gradient top to bottom; a lookup failure returns false and leaves the view
     * unchanged.
     */
    private boolean setupBackgroundByGradient(View backgroundView) {
        try {
            int[] backgroundGradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", this);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundGradients);
            backgroundView.setBackgroundDrawable(gradient);
            System.out.println("Succesfully setup layout by gradient");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Converts a JS frame given in DIPs to pixel layout params positioned by left and top margins.
     * Example: x=10, y=20 at density 2 gives margins 20 and 40, with right and bottom 0.
     */
    private FrameLayout.LayoutParams getContentViewLayoutParams(ReadableMap params) {
        float top = PixelUtil.toPixelFromDIP(params.getDouble("y"));
        float left = PixelUtil.toPixelFromDIP(params.getDouble("x"));
        float width = PixelUtil.toPixelFromDIP(params.getDouble("width"));
        float height = PixelUtil.toPixelFromDIP(params.getDouble("height"));

        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
        marginLayoutParams.setMargins((int) left, (int) top, 0, 0);
        return new FrameLayout.LayoutParams(marginLayoutParams);
    }

    /**
     * Shows the claimed dialog and refreshes the user so new balances appear.
     */
    public void showPromoCodeCongrats(ReadableMap eventParams) {
        PromoCode promoCode = PromoCode.createFromReadableMap(eventParams);
        PromoClaimedDialog promoClaimedDialog = PromoClaimedDialog.newInstance(promoCode);
        promoClaimedDialog.show(getSupportFragmentManager(), "claimed");
        UserUtils.updateUser(this);
    }

    /**
     * Dispatches a named destination: known names map to tabs, fragments or dialogs, and names
     * starting with com.lanravo. are instantiated by reflection.
     */
    public void gotoDestination(String destination, ReadableMap contentViewMetadata, ReadableMap argsForDestination) {
        switch (destination) {
            case "Stream":
                this.clearFragments();
                break;
            case "Store":
                this.clearFragments();
                ReactHomeFragment.gotoStore(STORE_HOME_PAGE);
                break;
            case "Leagues":
                // The leagues view is laid over the frame JS reports; the layout params are
                // computed on the calling thread and applied on the UI thread.
                emitRCTDeviceEvent("PopMainNavigatorToRoot");
                final FrameLayout.LayoutParams layoutParams = this.getContentViewLayoutParams(contentViewMetadata);
                this.clearFragments();
                final HomeActivity saveContext = this;
                this.runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup)(byId(R.id.inner_fragment_content))).setLayoutParams(layoutParams);
                        saveContext.gotoLeagues();
                    }
                });

                break;
            case "Profile":
                Fragment newProfile = null;
                // No arguments opens the current user's profile; a user_id that is neither string
                // nor number returns without navigating.
                if (argsForDestination == null) {
                    newProfile = ProfileFragment.newInstance(null);
                } else {
                    ReadableType userIdType = argsForDestination.getType("user_id");
                    String userId = null;
                    if (userIdType == ReadableType.String) {
                        userId = String.valueOf(argsForDestination.getString("user_id"));
                        newProfile = ProfileFragment.newInstance(userId);
                    } else if (userIdType == ReadableType.Number) {
                        // A numeric id is read as an int and turned into a string.
                        userId = String.valueOf(argsForDestination.getInt("user_id"));
                        newProfile = ProfileFragment.newInstance(userId);
                    } else {
                        // Unexpected Type
                        return;
                    }
                }
                this.navigateTo(newProfile);
                break;
            case "Ticketz":
                // Ticketz is pushed only when the JS module instance exists.
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.pushTicketzOTA();
                }
                break;

            case "SideMenu":
                final HomeActivity saveContextMenu = this;
                this.runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        LanravoPreferences.instance(saveContextMenu).isPortraitOrientation();
                        // Opens the menu drawer from the end edge on the UI thread.
                        DrawerLayout drawerLayout = (DrawerLayout) HomeActivity.this.findViewById(R.id.drawer_layout);
                        drawerLayout.openDrawer(Gravity.END);
                    }
                });

                break;

            case "SignIn":
                this.runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        SignInFragment.show(getSupportFragmentManager());
                    }
                });

                break;

            case "ContactUs":
                // The ticket mapping is null when no arguments are given.
                Fragment contactUsFragment = ContactUsFragment.newSupportTicketInstance(this.getSupportTicketMappingFromReadableMap(argsForDestination));
                this.navigateTo(contactUsFragment);
                break;

            case "EmailVerification":
                VerifyEmailDialog dialog = new VerifyEmailDialog();
                this.navigateTo(dialog);
                break;

            case "Friends":
                Fragment friendsFragment = new FriendsFragment();
                this.navigateTo(friendsFragment);
                break;

            default:
                try {
                    // Only classes under com.lanravo are instantiated by reflection, and they need
                    // a public no-arg constructor. A failure is only logged.
                    if (destination.startsWith("com.lanravo.")) {
                        Class<?> cl = Class.forName(destination);
                        Constructor<?> constr = cl.getConstructor();
                        Fragment f = (Fragment) constr.newInstance();
                        if (argsForDestination != null) {
                            // Only a non-null map is copied; otherwise the fragment keeps no
                            // arguments.
                            this.setArguments(f, argsForDestination);
                        }
                        this.navigateTo(f);
                    }
                } catch (Exception e) {
                    ContraUtils.log(this.getClass().getSimpleName(), "d", "exception thrown instatiating fragment");
                }
        }
    }

    private HashMap<String, String> getSupportTicketMappingFromReadableMap(ReadableMap ticketMap) {
        // Only keys that are present are copied; initialFunction is read as an int and stored as a
        // string, e.g. 3 becomes "3".
        if (ticketMap == null) return null;

        HashMap<String, String> ticketParams = new HashMap<>();
        if (ticketMap.hasKey("initialFunction")) ticketParams.put("initialFunction", String.valueOf(ticketMap.getInt("initialFunction")));
        if (ticketMap.hasKey("initialText")) ticketParams.put("initialText", ticketMap.getString("initialText"));
        if (ticketMap.hasKey("reportedPlayerId")) ticketParams.put("reportedPlayerId", ticketMap.getString("reportedPlayerId"));
        if (ticketMap.hasKey("matchId")) ticketParams.put("matchId", ticketMap.getString("matchId"));
        if (ticketMap.hasKey("reportedMessageId")) ticketParams.put("reportedMessageId", ticketMap.getString("reportedMessageId"));
        return ticketParams;
    }

    public void gotoLeagues() {
        // Does nothing if a LEAGUES fragment is already attached.
        Fragment leaderboardFragment = this.getSupportFragmentManager().findFragmentByTag("LEAGUES");
        if (leaderboardFragment != null && leaderboardFragment.isAdded()) {
            return;
        }

        leaderboardFragment = LeaderboardFragment.newInstance();

        // Added, not replaced, and kept off the back stack; clearFragments removes it through
        // mPushedFragments.
        this.getSupportFragmentManager().beginTransaction().add(R.id.inner_fragment_content, leaderboardFragment, "LEAGUES").commit();
        this.mPushedFragments.add(leaderboardFragment);

    }

    /**
     * Copies JS arguments into a fresh Bundle: booleans and strings as-is, numbers as floats, and
     * null, map or array values dropped. Example: 42 becomes 42.0f.
     */
    void setArguments(Fragment fragment, ReadableMap argsForDestination) {
        fragment.setArguments(new Bundle());

        ReadableMapKeySetIterator iterator = argsForDestination.keySetIterator();
        String key;
        ReadableType valueType;
        while (iterator.hasNextKey()) {
            key = iterator.nextKey();
            valueType = argsForDestination.getType(key);
            switch (valueType) {
                case Boolean:
                    fragment.getArguments().putBoolean(key, argsForDestination.getBoolean(key));
                    break;
                case Number:
                    fragment.getArguments().putFloat(key, (float)argsForDestination.getDouble(key));
                    break;
                case String:
                    fragment.getArguments().putString(key, argsForDestination.getString(key));
                    break;
                case Null:
                    break;
                default:
                    break;
            }
        }
    }

    public void gotoHome() {
        this.clearFragments();
    }

    /**
     * Returns true only when a remove transaction was committed; a null fragment or a failing
     * commit returns false.
     */
    private boolean hideFragment(Fragment fragment) {
        try {
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                return true;
            }
        } catch (Exception e) {
            ContraUtils.log(this.getClass().getSimpleName(), "w", "Clear fragment failed: " + e.getMessage());
        }

        return false;
    }

    public void clearFragments() {
        // Iterates a copy because the posted runnables remove entries from mPushedFragments.
        for (final Fragment fragment: new HashSet<Fragment>(this.mPushedFragments)) {
            runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    // A fragment leaves the set only if its removal was committed, so a failed one
                    // is retried on the next clear.
                    if(hideFragment(fragment) && mPushedFragments.contains(fragment)) {
                        mPushedFragments.remove(fragment);
                    }
                }
            });
        }
    }

    public void addPushedFragment(Fragment frag) {
        this.mPushedFragments.add(frag);
    }

    @Override
    public void navigateTo(Fragment fragment) {
        this.mPushedFragments.add(fragment);
        this.getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left,
                        R.anim.slide_out_right)
                .replace(R.id.contents_container, fragment)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContraUtils.log(this.getClass().getSimpleName(), "d", "OnStart");
        // Skipped when the Unity activity is gone, leaving isActive unchanged.
        if (isUnityDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onStart skip for Unity");
            return;
        }
        isActive = true;

        if (!isRegistered) {
            isRegistered = true;
        }

        // The launcher badge shows unread support messages plus unclaimed trophies.
        updateAppBadgeCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ContraUtils.log(this.getClass().getSimpleName(), "d", "OnStop");
        if (isUnityDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onStop skip for dead Unity");
            return;
        }

        markMatchesAsSeen();

        isActive = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ContraUtils.log(this.getClass().getSimpleName(), "d", "onSaveInstanceState");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the Unity check so the listener never outlives the activity.
        LanravoUserPreferences.instance(this).unregisterOnSharedPreferenceChangeListener(this);
        ContraUtils.log(this.getClass().getSimpleName(), "d", "onDestroy");
        if (isUnityDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onDestroy skip for dead Unity");
            return;
        }

        mLanravoApi = null;
        mManager = null;
        clearPushNotifications();
        // A newer instance may already have replaced sHomeActivity, so only a matching reference
        // is cleared.
        if (this == sHomeActivity) {
            sHomeActivity = null;
        }
    }

    /**
     * Ensure that the user's game inherits from either {@link LanravoActivity} or
     * {@link LanravoNativeActivity}
     */
    private void verifyIntegration() {
        Class<?> gameActivity;

        try {
            // A failure to load the game activity class shows a dialog and stops the check.
            gameActivity = Class.forName(GameUtils.getGameActivityClassName(this));
        } catch (Throwable t) {

            GeneralAlertDialog errorMessageDialog = GeneralAlertDialog.newInstance(
                    String.format("Integration Error:\nLanravo game activity cannot be found in " + "application's manifest file"),
                    false,
                    true);
            errorMessageDialog.show(this.getSupportFragmentManager());
            return;
        }

        if (gameActivity != null) {
            Class<?> activityClass = null;
            boolean isLanravoActivity = false;

            // Check to see if the inherited super class is an Lanravo activity
            if (gameActivity != null) {
                // Starts from the game activity's superclass chain, treating any ancestor under
                // com.lanravo as a valid integration.
                activityClass = gameActivity.getSuperclass();

                // The loop walks up the superclass chain until it reaches android.app.Activity.
                // Any ancestor under com.lanravo counts as an integration.
                while (activityClass != null && !gameActivity.getName().equals("android.app.Activity")) {
                    if (gameActivity.getName().startsWith("com.lanravo.")) {
                        isLanravoActivity = true;
                        break;
                    }

                    gameActivity = activityClass;
                    activityClass = activityClass.getSuperclass();
                }
            }

            // Without such an ancestor, a dialog names the class and both buttons finish the
            // activity.
            if (!isLanravoActivity) {
                GeneralAlertDialog gameActivityErrorDialog = GeneralAlertDialog.newInstance(String.format("Integration Error:\nThe %s class " +
                        "must inherit from LanravoActivity or LanravoNativeActivity instead of Activity", gameActivity.getSimpleName()),
                        false, true);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        finish();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        finish();
                    }
                });
                gameActivityErrorDialog.show(this.getSupportFragmentManager());
            }
        } else {
            GeneralAlertDialog errorMessageDialog = GeneralAlertDialog.newInstance(
                    String.format("Integration Error:\nLanravo game activity cannot be found in " + "application's manifest file"),
                    false,
                    true);
        }

    }

    /**
     * For Unity games, returns true when the Unity activity is null, finishing or destroyed;
     * non-Unity games get false.
     */
    private boolean isUnityDestroyed() {
        if (LanravoPreferences.instance(this).isUnity()) {
            Activity act = UnityUtils.getUnityActivity();
            ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Unity Activity %s", act));
            if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                ContraUtils.log(this.getClass().getSimpleName(), "d", "Unity Activity was fetched, continue");
                return false;
            }

            if (act != null) {
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Activity %s", act.toString()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("act.isFinishing() %b", act.isFinishing()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("act.isDestroyed() %b", act.isDestroyed()));
            } else {
                ContraUtils.log(this.getClass().getSimpleName(), "d", "Activity was null, reboot Unity");
            }
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Unity activity broken, return true");
            return true;
        }

        ContraUtils.log(this.getClass().getSimpleName(), "d", "Not A Unity Game");
        return false;
    }

    /**
     * After 300 ms, starts the Unity activity, finishes this one and fades between them.
     */
    private void exitLanravoAndRebootUnity() {
        ContraUtils.log(this.getClass().getSimpleName(), "d", "Exit lanravo, start Unity");
        final HomeActivity weakSelf = this;
        new android.os.Handler().postDelayed(new java.lang.Runnable() {
            public void run() {
                ContraUtils.log(this.getClass().getSimpleName(), "d", "Exit lanravo runnable, start Unity");
                GameUtils.startUnityActivity(weakSelf);
                weakSelf.finish();
                weakSelf.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 300);
    }

    /**
     * Fetches the game settings and MoPub ad units from the server and stores them in the
     * preferences.
     */
    private void updateGameSettings() {
        // Sends two independent requests; each stores its result in the global preferences.
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                prefGlobal.updateSettings(settingCells);

                /**
                 * We don't have access to game settings until we talk to the server so keep
                 * trying to init cognito tracking until this succeeds.
                 */
                if (mCognitoTrackManager == null) {
                    // Tracking is created only after settings arrive, and only once per activity.
                    mCognitoTrackManager = CognitoTrackManager.instance(HomeActivity.this);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", "Error getting Game Settings");
            }
        });

        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this) {
            @Override
            public void success(MoPubAdUnits[] moPubAdUnits) {
                prefGlobal.updateMopubAdUnits(moPubAdUnits);
            }

            @Override
            public void failure(SkillzError lanravoError) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", "Error getting MoPub Settings");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("onNewIntent %s", intent.toString()));
        }

        // A new intent may carry a push message or a local sync notification flag.
        this.handleLaunchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.warnIfSandbox(this);
        // Runs before the Unity check; it needs mManager, so it does nothing after a skipped
        // onCreate.
        this.checkForPlowIntent(this.getIntent());

        ContraUtils.log(this.getClass().getSimpleName(), "d", "onResume");
        if (isUnityDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onResume skip for Unity");
            // When Unity is gone, this activity gives way to a restarted Unity activity and skips
            // the rest.
            exitLanravoAndRebootUnity();
            return;
        }

        if (sReactInstanceManager != null) {
            // Passes this activity as the back handler so unhandled back presses reach
            // invokeDefaultOnBackPressed.
            sReactInstanceManager.onHostResume(this, this);
        }

        if (mCognitoTrackManager != null) {
            mCognitoTrackManager.resumeSession();
        }

        if (sPayPalPackage.get() != null) {
            sPayPalPackage.get().updateContext(this);
        }

        // Refresh game settings from the server
        this.updateGameSettings();

        ContraUtils.log(this.getClass().getSimpleName(), "d", "RESUME HOME SCREEN");
        //register Home Screen to receive match notifications
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);

        //Reset the match result so we know to update the UI
        hasMatchResult = false;

        // Make sure we have GMS to support in app purchases
        int gmsResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Play services are checked because in-app purchases depend on them.
        if (gmsResultCode == ConnectionResult.SUCCESS) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", getResources().getString(R.string.skz_sign_in_google_services_available));
        } else {
            // Get the error dialog from Google Play services
            GooglePlayServicesUtil.getErrorDialog(gmsResultCode, this,
                    GMS_REQUEST);
        }

        //Load push messages and being to display them
        mPushMessages = new LinkedList<>();
        PushMessage[] messages = LanravoPreferences.instance(this).getPushMessages();
        Collections.addAll(mPushMessages, messages);
        this.createNotifications(0);

        //Initialize bus for package router messages
        PushRoutingService.PUSH_MESSAGE_BUS.register(this);

        // The stored intent is handled again on each resume; pushes are removed from it once read.
        this.handleLaunchIntent(this.getIntent());

        isActivityFirstCreated = false;

        if ((this.getIntent().getExtras() != null)) {
            // IS_LAUNCH_STORE and a tag_balance of cash or z all open the store tab; ticketz
            // pushes the ticket screen instead.
            if (this.getIntent().getExtras().getBoolean(IS_LAUNCH_STORE, false)) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (this.getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (this.getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (this.getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.pushTicketzOTA();
                }
            }
        }
        // A leagues view already added is refreshed on each resume.
        Fragment leaderboardFragment = this.getSupportFragmentManager().findFragmentByTag("LEAGUES");
        if (leaderboardFragment != null) {
            ((LeaderboardFragment) leaderboardFragment).reloadHomeLeaderboard();
        }

        handleSaveAccountFlow();
    }

    public void handleSaveAccountFlow() {
        LanravoPreferences localPrefs = LanravoPreferences.instance(this);
        // The save account dialog cannot be cancelled and is skipped when it is already on screen.
        if (localPrefs.shouldForceSaveAccount() && !localPrefs.onSaveAccountScreen()) {
            CaptureEmailFragment captureEmailFragment = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.DEPOSITOR);
            captureEmailFragment.setCancelable(false);
            captureEmailFragment.show(this.getSupportFragmentManager(), "SaveAccount");
        }
    }

    public void checkForWelcomeBack() {
        // The event needs an active React context and is not sent when returning from plow.
        if (!sHasCheckedWelcomeBack &&
                sReactInstanceManager != null &&
                sReactInstanceManager.getCurrentReactContext() != null &&
                sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() &&
                !this.getIntent().hasExtra(HomeActivity.PLOW_TYPE)) {
            WritableMap map = new WritableNativeMap();
            LanravoPreferences prefs = LanravoPreferences.instance(this);
            String userId = prefs.getCurrentUserId();
            map.putString("userId", userId);
            emitRCTDeviceEvent(DISPLAY_WELCOME_BACK, map);
        }
        // Set even when the event was not sent, so only the first call of the process can send it.
        sHasCheckedWelcomeBack = true;
    }

    public String getDeepLinkHost() {
        if (this.getIntent().hasExtra(EXTRA_DEEP_LINK)) {
            // The host of the deep link URI is returned and the extra removed, so a second call
            // returns null.
            String host = Uri.parse(this.getIntent().getExtras().getString(EXTRA_DEEP_LINK)).getHost();
            //removeExtra as soon as we parse deep link host
            this.getIntent().removeExtra(EXTRA_DEEP_LINK);
            return host;
        }

        return null;
    }

    private void handleLaunchIntent(Intent launchIntent) {
        if (launchIntent == null) return;
        // Push navigation is deferred until the home screen is ready, and the extra is removed so
        // a later resume does not repeat it.
        if (launchIntent.hasExtra("pushMessage")) {
            PushMessage push = launchIntent.getParcelableExtra("pushMessage");
            launchIntent.removeExtra("pushMessage");
            this.awaitHomeScreenForNavigation(push);
        }
        else if (launchIntent.hasExtra(SYNC_LOCAL_NOTIFICATION) && launchIntent.getBooleanExtra(SYNC_LOCAL_NOTIFICATION, false)) {
            emitRCTDeviceEvent(SWITCH_TO_TAB, PLAY);
        }
    }

    /**
     * The JS side may not be ready to handle navigation yet, so this polls until the home screen
     * is mounted and the chat client is connected before invoking the callback, giving up after
     * 15 seconds.
     *
     * @param callback     invoked with the deep link host once ready
     * @param deepLinkHost the deep link host to pass to the callback
     */
    public void awaitHomeScreenForNavigation(final com.facebook.react.bridge.Callback callback, final String deepLinkHost) {
        ProgressModalDialog.show(this.getHomeFragmentManager());
        mDidNavigateCallback = false;
        // Handler on the calling thread's looper; the polling and timeout runnables share it.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(HOME_ACTIVITY, "d", "awaitHomeScreenForCallbackNavigation: attempting deepLink: HomeReady: " + mIsHomeScreenMounted + " | ChatReady: " + mIsChatClientConnected);
                // Deep-link navigation needs both the home screen and chat ready. The progress
                // dialog is dismissed on success.
                if (mIsHomeScreenMounted && mIsChatClientConnected) {

                    callback.invoke(deepLinkHost);
                    mDidNavigateCallback = true;
                    handler.removeCallbacks(this);
                    ProgressModalDialog.dismiss(HomeActivity.this.getHomeFragmentManager());
                } else {
                    // Polls once a second. Example: ready after 3.5 s means navigation at the
                    // fourth poll; never ready means the 15 s timeout cancels polling.
                    handler.postDelayed(this, 1000);
                }

            }
        };
        handler.post(runnable);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timeout stops polling and dismisses the progress dialog only if navigation
                // never happened.
                handler.removeCallbacks(runnable);
                handler.removeCallbacks(this);
                if (!mDidNavigateCallback) {
                    ProgressModalDialog.dismiss(HomeActivity.this.getHomeFragmentManager());
                }
            }
        }, 15000);
    }

    /**
     * Push version of the wait: non-chat pushes need only the home screen, while chat pushes also
     * need the chat client connected.
     */
    private void awaitHomeScreenForNavigation(final PushMessage push) {
        ProgressModalDialog.show(getHomeFragmentManager());
        mDidNavigatePush = false;
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(HOME_ACTIVITY, "d", "awaitHomeScreenForPushNavigation: attempting deepLink: HomeReady: " + mIsHomeScreenMounted + " | ChatReady: " + mIsChatClientConnected);
                if (mIsHomeScreenMounted && !"chat".equalsIgnoreCase(push.navigation)) {
                    navigatePushMessage(push);
                    mDidNavigatePush = true;
                    handler.removeCallbacks(this);
                    ProgressModalDialog.dismiss(getHomeFragmentManager());
                } else if (mIsHomeScreenMounted && mIsChatClientConnected) {
                    navigatePushMessage(push);
                    mDidNavigatePush = true;
                    handler.removeCallbacks(this);
                    ProgressModalDialog.dismiss(getHomeFragmentManager());
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.post(runnable);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(runnable);
                handler.removeCallbacks(this);
                if (!mDidNavigatePush) {
                    ProgressModalDialog.dismiss(getHomeFragmentManager());
                }
            }
        }, 15000);
    }

    public void setHomeScreenMounted(boolean isMounted) {
        // Set from JS; the polling runnables, the startup watcher and the system UI setup wait on
        // it.
        this.mIsHomeScreenMounted = isMounted;
    }

    public void setChatClientConnected(boolean isConnected) {
        this.mIsChatClientConnected = isConnected;
    }

    /**
     * An empty queue clears the displaying flag; otherwise any pending display is cancelled and
     * rescheduled, so at most one display is pending.
     */
    private void createNotifications(int delay) {
        if (mPushMessages.isEmpty()) {
            mIsDisplayingNotification = false;
            return;
        }

        mIsDisplayingNotification = true;
        mNotificationsHandler.removeCallbacks(mDisplayNotificationRunnable);
        mNotificationsHandler.postDelayed(mDisplayNotificationRunnable, delay);
    }

    public void setCurrentChatRoomName(String roomName) {
        mCurrentChatRoomName = roomName;
    }

    private void displayNotification(PushMessage push) {
        // A push for the room already open is dropped without being shown.
        if (mCurrentChatRoomName != null && mCurrentChatRoomName.equals(getRoomName(push))) {
            //don't display for the chat room that is currently open
            return;
        }

        // deliver next notification
        if (mShowingNotification != null) {
            // The previous notification is dismissed early before the next one is shown.
            mShowingNotification.dismissEarly();
        }
        InAppNotification notif = new InAppNotification();
        notif.setArguments(new Bundle());
        notif.getArguments().putParcelable("push_message", push);
        mShowingNotification = notif;

        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Push: %s", push));

        // Shown inside frame_parent_layout, above the current content.
        InAppNotification.show(notif, getSupportFragmentManager(), R.id.frame_parent_layout);
    }

    @Override
    public void notifDismissedEarly() {
        // Called when a notification is dismissed early; the next one shows right away instead of
        // after the display interval.
        this.createNotifications(0);
    }

    @Override
    public void navigatePushMessage(PushMessage pushMessage) {
        Fragment homeFrag = null;

        // Always pops back to the home entry first, even when the message turns out to be
        // unusable.
        this.popBackStackHome();

        if (pushMessage == null || pushMessage.navigation == null || pushMessage.deepLinkUrl.equals("")) {
            return;
        }

        // Unknown navigation values only leave the home screen showing.
        switch (pushMessage.navigation) {
            case "tournament":
                navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                break;
            case "invite": // refer a friend page
                homeFrag = new FriendsFragment();
                this.navigateTo(homeFrag);
                break;
            case "promo": // Redeem A promo code
                // The promo code comes from the deep link's code query parameter.
                String code = Uri.parse(pushMessage.deepLinkUrl).getQueryParameter("code");
                emitRCTDeviceEvent(REDEEM_PROMO_CODE, code);
                break;
            case "leaderboard": // The leagues tab
                navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            case "trophies": // Trophy case page
                homeFrag = new TrophyHomeFragment();
                this.navigateTo(homeFrag);
                break;

            case "store":
                navigateHomeToTab(ReactHomeFragment.Tab.STORE);
                break;

            case "chat":
                WritableNativeMap map = new WritableNativeMap();
                // The room name and IS_NOTIFICATION flag let JS open the chat menu on that room.
                String roomName = getRoomName(pushMessage);
                map.putString(CHAT_ROOM_NAME, roomName);
                map.putBoolean(IS_NOTIFICATION, true);
                emitRCTDeviceEvent(SHOW_CHAT_MENU, map);
                break;

            default:

                break;
        }
    }

    /**
     * Takes the text after the last '?', splits it on '&' and returns the value of the first
     * parameter starting with roomName. Example: a?x=1&roomName=lobby gives lobby; no match gives
     * null.
     */
    private String getRoomName(PushMessage pushMessage) {
        final String[] splitUrl = pushMessage.deepLinkUrl.split("\\?");
        final String queryParams = splitUrl[splitUrl.length - 1];
        final String[] query = queryParams.split("&");
        for (String s : query) {
            if (s.startsWith(ROOM_NAME)) {
                return s.split("=")[1];
            }
        }
        return null;
    }

    private void popBackStackHome() {
        try {
            // popBackStackImmediate throws IllegalStateException after state is saved, which is
            // only logged.
            this.getSupportFragmentManager().popBackStackImmediate(HOME, 0);
        } catch (IllegalStateException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", "Error on checking state");
        }
    }

    /**
     * The overloads differ only in payload type and all go through emitWithRCTDeviceEventEmitter.
     */
    public static void emitRCTDeviceEvent(String eventName) {
        emitWithRCTDeviceEventEmitter(eventName, null);
    }

    public static void emitRCTDeviceEvent(String eventName, boolean data) {
        emitWithRCTDeviceEventEmitter(eventName, data);
    }

    public static void emitRCTDeviceEvent(String eventName, String data) {
        emitWithRCTDeviceEventEmitter(eventName, data);
    }

    public static void emitRCTDeviceEvent(String eventName, WritableMap data) {
        emitWithRCTDeviceEventEmitter(eventName, data);
    }

    /**
     * Events emitted before a manager or React context exists are dropped, not queued.
     */
    private static void emitWithRCTDeviceEventEmitter(String eventName, Object data) {
        if (sReactInstanceManager == null) {
            return;
        }
        ReactContext reactContext = sReactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

    /**
     * Receives a {@link PushMessage} object from the {@link PushRoutingService} and queues it
     * for in-app display.
     * <p/>
     * Subscription to the {@link PushRoutingService#PUSH_MESSAGE_BUS} occurs onResume.
     */
    @Subscribe
    public void onPushAvailable(PushMessage push) {
        // mPushMessages exists here because this subscription begins in onResume after the queue
        // is created.
        this.mPushMessages.add(push);

        if (this.mPushMessages.size() == 1 && !this.mIsDisplayingNotification) {
            /**
             * This is the first one queued, so schedule its display. Additional push
             * messages will be queued.
             */
            createNotifications(InAppNotification.DISPLAY_INTERVAL);
        }
    }

    public static HomeActivity getHomeActivity() {
        // May be null after the current instance is destroyed.
        return sHomeActivity;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ContraUtils.log(this.getClass().getSimpleName(), "d", "onPause");
        if (isUnityDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onPause skip for dead Unity");
            return;
        }

        // Pausing the React host is skipped while sync matchmaking runs, and an AssertionError
        // from onHostPause is only printed.
        if (sReactInstanceManager != null && !mPrefs.isCurrentlySyncMatchmaking()) {
            try {
                sReactInstanceManager.onHostPause(this);
            } catch (AssertionError e) {
                e.printStackTrace();
            }
        }

        if (mCognitoTrackManager != null) {
            mCognitoTrackManager.pauseSession();
        }

        //HomeScreenActivity is paused, mark as paused
        SingletonBus.INSTANCE.unregister(this);
        SingletonBus.INSTANCE.setPaused(true);

        //No longer listen to the Push routing service
        PushRoutingService.PUSH_MESSAGE_BUS.unregister(this);
        // The launcher badge is refreshed when leaving, as it is on start.
        updateAppBadgeCount();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In dev mode the menu key opens the React dev options dialog.
        if (sReactInstanceManager != null && sReactInstanceManager.getDevSupportManager().getDevSupportEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                sReactInstanceManager.showDevOptionsDialog();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens the drawer from the end edge on click; a null drawer is ignored.
     */
    private static class MenuListener implements View.OnClickListener {
        DrawerLayout mDrawer;
        public static final int GRAV = Gravity.END;

        public MenuListener(DrawerLayout drawer) {
            mDrawer = drawer;
        }

        @Override
        public void onClick(View v) {
            if (mDrawer != null) mDrawer.openDrawer(GRAV);
        }
    }

    /**
     * Toggles the header between logo and title as the back stack changes; the back button stays
     * hidden in both states.
     */
    private class StackListener implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {
        FragmentManager mManager;
        View mBack;
        View mLogo;
        View mTitle;

        public StackListener(FragmentManager manager, View back, View logo, View title) {
            mManager = manager;
            mBack = back;
            mLogo = logo;
            mTitle = title;

            mBack.setOnClickListener(this);
            // Applies the state for the current back stack at construction.
            onBackStackChanged();
        }

        @Override
        public void onClick(View v) {
            HomeActivity.this.onBackPressed();
        }

        @Override
        public void onBackStackChanged() {
            // With zero or one entry the logo shows; deeper stacks show the title.
            if (mManager.getBackStackEntryCount() <= 1) {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
            } else {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes the drawer, then shows the fragment for the chosen menu item; an existing tagged
     * fragment is reused unless already visible.
     */
    @Override
    public void onNavItemSelected(int menuItemId, HashMap<String, Integer> optionsMap) {
        Fragment newFragment = null;

        DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.END);

        String tag = Integer.toString(menuItemId);
        Fragment fragmentWithTag = this.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragmentWithTag != null) {
            if (fragmentWithTag.isVisible()) {
                return;
            }
            newFragment = fragmentWithTag;
        } else if (menuItemId == R.id.menu_exit) {
            //if the user clicks 'close' then close the chat client socket.
            LanravoModule.disconnectChat();
            LanravoModule.sendUserLogOutCancelSyncMatchmaking();
            GameUtils.exitLanravoWithDelay(this, 300);
            return;
        } else {
            if (menuItemId == R.id.menu_profile) {
                newFragment = new ProfileFragment();
            } else if (menuItemId == R.id.menu_account) {
                newFragment = new MyAccountFragment();
            } else if (menuItemId == R.id.menu_help) {
                newFragment = new HelpFragment();
            } else if (menuItemId == R.id.menu_achievements) {
                newFragment = AchievementsFragment.newInstance(optionsMap);
            } else if (menuItemId == R.id.menu_friends) {
                //Don't show invite a friends for virtual currency customers
                if (!prefs.isVirtualCurrencyOnly()) {
                    newFragment = new FriendsFragment();
                }
            }
        }

        if (newFragment != null) {
            // Pops the whole stack from its first entry inclusive, so menu screens never stack on
            // each other.
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry originalEntry = this.getSupportFragmentManager().getBackStackEntryAt(0);
                this.getSupportFragmentManager().popBackStackImmediate(originalEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            // The menu item id is both the fragment tag and the back stack name, which is how a
            // later selection finds it.
            transaction.replace(R.id.contents_container, newFragment, Integer.toString(menuItemId))
                    .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_qtr_left,
                            R.anim.slide_in_qtr_left,
                            R.anim.slide_out_right);
            transaction.addToBackStack(Integer.toString(menuItemId));
            transaction.commit();
        }
    }

    /**
     * Goes to the home tab and then pushes the fragment if one is given.
     */
    private void navigateToHomeThenFragment(Fragment fragment) {
        navigateHome();
        if (fragment != null) {
            navigateTo(fragment);
        }
    }

    public void navigateHomeToTab(ReactHomeFragment.Tab tab) {
        // Pops to the home entry before JS switches tabs.
        popBackStackHome();
        ReactHomeFragment.switchToTab(tab, false);
    }

    public void navigateToStore(int depth) {
        navigateHomeToTab(ReactHomeFragment.Tab.STORE);
    }


    /**
     * Shortcut for the HOME tab.
     */
    public void navigateHome() {
        navigateHomeToTab(ReactHomeFragment.Tab.HOME);
    }

    public void showMainTutorial() {
        // Clears pushed fragments so the tutorial is not hidden behind them.
        LanravoModule.startTabTutorial();
        clearFragments();
    }

    public void gotoReplay(final Match  match, final ReadableMap playerOne, final ReadableMap playerTwo) {
        // Goes home and shows progress, then builds the replay fragment 300 ms later on the UI
        // thread.
        navigateHome();
        ProgressModalDialog.show(getSupportFragmentManager());
        // gotoReplay wait for 300ms and then run
        new Handler().postDelayed(new java.lang.Runnable() {

            @Override
            public void run() {
                HomeActivity.this.runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getSupportFragmentManager());

                        // Create a new list of players
                        if (playerOne != null && playerTwo != null) {
                            ArrayList<Player> players = new ArrayList<>();
                            players.add(Player.createFromReadableMap(playerOne));
                            players.add(Player.createFromReadableMap(playerTwo));
                            Fragment replayFrag = WatchReplayFragment.newInstance(players, match);
                            navigateTo(replayFrag);
                        } else {
                            Fragment replayFrag = WatchReplayFragment.newInstance(match);
                            navigateTo(replayFrag);
                        }

                    }
                });
            }
        }, 300);
    }

    /**
     * Launch the share view to send a screenshot to a friend
     *
     * @param emailSubject    If the image is being sent via email, use this subject line
     * @param optionalMessage Optional message the compose along with the image
     * @param url                unused; a fixed chooser title is shown
     * @param shouldHideCopyLink unused
     */
    public void presentShareView(String emailSubject, String optionalMessage, String url, boolean shouldHideCopyLink) {
        // A null screenshot means nothing is shared.
        File imageFile = this.takeScreenshot();
        if (imageFile != null) {
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The FileProvider authority is the package name plus a fixed suffix and must
                // match the manifest provider entry.
                Uri screenshotUri = FileProvider.getUriForFile(this, this.getPackageName() + ".com.lanravo.fileprovider", imageFile);
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, optionalMessage);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                // Grants the chosen app read access to the content URI.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(sharingIntent, "Share image using"));

                //Cleanup image
                imageFile.deleteOnExit();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A visible BackStackMonitor fragment can consume back before the stack is touched.
        if (checkBackMonitors()) {
            return;
        }

        int backStackCount = this.getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            // Popping the last entry returns to home, so JS is told before the pop.
            if (backStackCount == 1) {
                //Only one fragment means we will be at home
                this.homeActivityIsAppearing();
            }
            this.getSupportFragmentManager().popBackStack();
        } else {
            // With nothing on the stack, React Native handles back, and invokeDefaultOnBackPressed
            // may then exit Lanravo.
            if (sReactInstanceManager != null) {
                // With an empty stack React Native handles back first.
                sReactInstanceManager.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Tells JS the home screen appeared, then refreshes the drawer badges after fetching the
     * signed-in user's profile; failures are ignored.
     */
    public void homeActivityIsAppearing() {
        LanravoModule.sendHomeScreenDidAppear();
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(this);
        User user = prefs.getUser();
        if (user == null) {
            return;
        }

        ApiClient.getInstance(this).user().getUserProfile(user.getId(), new retrofit.Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                mMenuDrawerFragment.updateBadgeCount();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Walks fragments newest first and returns true at the first visible monitor that consumes
     * back.
     */
    private boolean checkBackMonitors() {
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();

        //go backwards through fragments as most recent fragments are added to the end of the list
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment == null || !fragment.isVisible()) {
                continue;
            }

            if (!(fragment instanceof BackStackMonitor)) {
                continue;
            }

            if (((BackStackMonitor) fragment).onBackPressed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The progress dialog stays up until the delegate's loaded or failed callback dismisses it.
     */
    public void showInsterstitialForAdUnit(String adUnitId, com.facebook.react.bridge.Callback callback) {
        ProgressModalDialog.show(this.getSupportFragmentManager());
        MopubEventsDelegate delegate = new MopubEventsDelegate(this);
        delegate.callback = callback;
        // The ad is shown against sHomeActivity, the current instance.
        AdProviderMoPub.displayAdForUnit(sHomeActivity, adUnitId, delegate);
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // The listener is removed after this call, so it runs once per registration.
        this.sReactContextInitialized = true;
        //If the user came from plow, we don't want to display a custom welcome back.
        Intent intent = this.getIntent();
        this.checkForWelcomeBack();
        // Plow results are handled before the background setup now that JS is running.
        this.checkForPlowIntent(intent);

        sReactInstanceManager.removeReactInstanceEventListener(this);
        // Retried here because onCreate's attempt may have run before the context was active.
        this.setupBackground();
    }

    @Subscribe
    public static void matchSubmitted(HashMap optResponse) {
        if (optResponse != null) {
            // Nulls are serialized so JS receives every key of the response.
            Gson gson = new GsonBuilder().serializeNulls().create();
            String gsonResponse = gson.toJson(optResponse);
            emitRCTDeviceEvent(DISPLAY_MATCH_RESULTS, gsonResponse);
        }
    }

    /**
     * Submits or aborts the match passed back in the intent when returning from plow.
     */
    private void checkForPlowIntent(Intent checkIntent) {
        //Are we coming back from plow with a match result?
        if (checkIntent.hasExtra(PLOW_TYPE)) {

            // A plow intent without a match is ignored and keeps its extras.
            Match match = checkIntent.getParcelableExtra(PLOW_MATCH);
            if (match != null) {
                LanravoUserPreferences prefs = LanravoUserPreferences.instance(this);
                User user = prefs.getUser();
                if (user != null && mManager != null) {
                    // A missing type reads as 0, which submits; only CANCEL_MATCH aborts.
                    int type = checkIntent.getIntExtra(PLOW_TYPE, 0);
                    if (type != CANCEL_MATCH) {
                        // The score string is parsed as a BigDecimal, keeping its decimal places
                        // exactly.
                        BigDecimal matchScore = new BigDecimal(checkIntent.getStringExtra(SCORE));
                        if (mManager != null) {
                            mManager.submit(user, match, matchScore);
                        }
                    } else {
                        if (mManager != null) {
                            mManager.abort(user, match);
                        }
                    }

                    // Remove the plow callback data so we don't continue submitting the last match
                    checkIntent.removeExtra(PLOW_TYPE);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the trophy and support message keys trigger badge refreshes.
        if (key.equals(UNCLAIMED_TROPHIES_COUNT))
            updateTrophyBadgeCount();

        if (key.equals(UNREAD_SUPPORT_MESSAGES_COUNT))
            updateSupportMessageBadgeCount();
    }

    @Override
    public void resetPasswordRequestSent() {
        // Confirms that a password reset was requested.
        GeneralAlertDialog resetAlert = GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false);
        resetAlert.show(getSupportFragmentManager());
    }

    /**
     * Captures the window into a JPEG in the cache's lanravo_images folder; returns null if
     * writing fails, and null also when capturing fails.
     */
    private File takeScreenshot() {

        File imageFile = null;
        FileOutputStream fos = null;
        try {
            View view = this.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            // The drawing cache is copied into a new bitmap before caching is turned off.
            Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            try {

                File directory = new File(getApplicationContext().getCacheDir(), "lanravo_images");
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // createTempFile gives each screenshot a unique name in the folder.
                imageFile = File.createTempFile("Lanravo", ".jpg", directory);
                fos = new FileOutputStream(imageFile);
                // JPEG quality 90.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }


        } catch (Throwable e) {
            //Just ignore the error on return null
            e.printStackTrace();
        }

        return imageFile;
    }

    public FragmentManager getHomeFragmentManager() {
        return this.getSupportFragmentManager();
    }

    /**
     * Stores replay settings in global preferences on success; a failure is only logged.
     */
    private retrofit.Callback<ReplaySettings> replaySettingsCallback() {
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        return new retrofit.Callback<ReplaySettings>() {
            @Override
            public void success(ReplaySettings replaySettings, Response response) {
                ContraUtils.log(this.getClass().getSimpleName(), "d", "Got reply settings");
                ContraUtils.log(this.getClass().getSimpleName(), "d", replaySettings.toString());
                prefGlobal.updateReplaySettings(replaySettings);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(this.getClass().getSimpleName(), "d", "No response for replay settings");
            }
        };
    }

    /**
     * Gets permission to record the screen on platforms that need it
     */
    public void checkScreenRecordPermission() {
        // MediaProjection is only available from API 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || mScreenRecordPermissionsAcquired || LanravoContext.getReplayResultData() != null) {
            return;
        }

        // Callers must be off the main thread: acquireUninterruptibly waits for onActivityResult,
        // which runs on the main thread.
        mScreenRecordingSemaphore = new Semaphore(0);
        this.runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                Intent permIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    permIntent = mpm.createScreenCaptureIntent();
                }
                // The consent screen is launched on the UI thread.
                HomeActivity.this.startActivityForResult(permIntent, SCREEN_RECORDING_PERMISSION_CODE);
            }
        });
        mScreenRecordingSemaphore.acquireUninterruptibly();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code: PayPal, the billing package for 32459, screen recording,
        // or the superclass.
        if (requestCode == PAY_PAL_REQUEST_ID) {
            sPayPalPackage.get().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 32459) {
            sBillingPackage.get().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SCREEN_RECORDING_PERMISSION_CODE) {
            if (resultCode == RESULT_OK) {
                // Permission data is stored only when the user accepted, but the waiting caller is
                // released either way.
                LanravoContext.setReplayPermissions(resultCode, data);
            }
            mScreenRecordingSemaphore.release();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when the game settings contain a tutorial image URL.
     */
    public boolean isTutorialExists()  {
        return LanravoPreferences.instance(this).getSettings().containsKey("tutorial_image_url");
    }

    public void updateTrophyBadgeCount() {
        // Posted to the UI thread because preference changes may arrive on another thread.
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                mMenuDrawerFragment.updateBadgeCount();
            }
        });
    }

    public void updateSupportMessageBadgeCount() {
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                mMenuDrawerFragment.updateBadgeCount();
            }
        });
    }

    public void updateUnreadMessagesCountElements() {
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                mMenuDrawerFragment.updateChatBadgeCount();
            }
        });
    }

    /**
     * Example: 2 unread support messages and 3 unclaimed trophies give a badge of 5; no user
     * counts as 0 messages.
     */
    private void updateAppBadgeCount( ) {
        int unreadSupportMessageCount = mPrefs.getUser() != null ? mPrefs.getUser().getUnreadSupportMessageCount() : 0;
        int unclaimedTrophiesCount = mPrefs.getUnclaimedTrophies();
        ApplicationBadgeManager.setAppBadgeCount(this.getApplicationContext(), unreadSupportMessageCount + unclaimedTrophiesCount);
    }

    /**
     * Reads all device contacts with their phones and emails and passes them to the latest stored
     * callback as a WritableArray.
     */
    public void fetchDeviceContacts(com.facebook.react.bridge.Callback callback, ReactApplicationContext context) {
        mContactsCallback = callback;

        if (mIsFetchingContacts) {
            return;
        }
        mIsFetchingContacts = true;

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        ArrayList<Contact> contacts = new ArrayList<>();
        // The cursor query runs on the calling thread; a null cursor yields an empty list.
        while ((cur != null ? cur.getCount() : 0) > 0 && cur.moveToNext()) {
            ArrayList<String> phones = new ArrayList<>();
            ArrayList<String> emails = new ArrayList<>();

            String id = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur.getString(cur.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME));
            String[] stringSplit;
            if (name != null) {
                // The first word is the first name and the last word the last name. Example: Ann
                // Marie Lee gives Ann and Lee; a one-word name leaves the last name empty.
                stringSplit = name.split(" ");
            } else {
                stringSplit = new String[] { "" };
            }
            String firstName = stringSplit[0];
            String lastName;
            if (stringSplit.length > 1) {
                lastName = stringSplit[stringSplit.length-1];
            }
            else {
                lastName = "";
            }

            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
            while ((pCur != null ? pCur.getCount() : 0) > 0 && pCur.moveToNext()) {
                String phone = pCur.getString(pCur.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Name parts equal to a phone number or email are cleared, since such contacts are
                // often saved with the number as their name.
                if (firstName.equals(phone)) {
                    firstName = "";
                }
                if (name != null && name.equals(phone)) {
                    name = "";
                }
                if (lastName.equals(phone)) {
                    lastName = "";
                }
                phones.add(phone);

            }
            if (pCur != null) {
                pCur.close();
            }

            Cursor ecur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
            while ((ecur != null ? ecur.getCount() : 0) > 0 && ecur.moveToNext()) {
                String email = ecur.getString(ecur.getColumnIndex(
                        ContactsContract.CommonDataKinds.Email.DATA));
                if (firstName.equals(email)) {
                    firstName = "";
                }
                if (name != null && name.equals(email)) {
                    name = "";
                }
                if (lastName.equals(email)) {
                    lastName = "";
                }
                emails.add(email);
            }
            if (ecur != null) ecur.close();

            contacts.add(Contact.createContact(name, firstName, lastName, phones.toArray(new String[phones.size()]), emails.toArray(new String[emails.size()]), id));
        }
        if (cur != null) cur.close();

        WritableArray array = Contact.asWritableArray(contacts);
        mIsFetchingContacts = false;
        // Error-first callback: null error, then the contact array.
        if (mContactsCallback != null) mContactsCallback.invoke(null, array);
    }

    public void sendLocalNotification(String title, String body) {
        // Tapping the notification reopens this activity with SYNC_LOCAL_NOTIFICATION, which sends
        // JS to the play tab.
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.putExtra(SYNC_LOCAL_NOTIFICATION, true);

        // The low 28 bits of the time give a non-negative request code that differs between calls,
        // so each PendingIntent stays distinct.
        int rand = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent intent = PendingIntent.getActivity(this, rand, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap appIcon = ViewUtils.toBitmap(getPackageManager().getApplicationIcon(getApplicationInfo()));

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.search_icon)
                .setLargeIcon(appIcon)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so a new notification replaces the previous one.
        notificationManager.notify(0, notification);
    }

    /**
     * Attaches a touch listener to the React view with the given tag once the UI manager runs the
     * block on its next batch.
     */
    public void addMatchStreamFlingListener(final int viewRef) {
        UIManagerModule nativeModule = sReactInstanceManager.getCurrentReactContext().getNativeModule(UIManagerModule.class);
        final GestureDetector gestureDetector = new GestureDetector(this, mMatchStreamGestureListener);
        nativeModule.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                mMatchStreamListView = nativeViewHierarchyManager.resolveView(viewRef);
                mMatchStreamListView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // The first touch is copied with obtain because the system recycles the
                        // original; the last touch is stored as given.
                        if (mMatchStreamFirstTouchEvent == null) {
                            mMatchStreamFirstTouchEvent = MotionEvent.obtain(event);
                        }
                        mMatchStreamLastTouchEvent = event;
                        gestureDetector.onTouchEvent(event);
                        return false; // Allow other controls to handle the event, like touchable elements
                    }
                });
            }
        });
    }

    public void removeMatchStreamFlingListener() {
        // Only the touch listener is removed; the recorded touch events stay until the next fling
        // uses them.
        if (mMatchStreamListView != null) {
            mMatchStreamListView.setOnTouchListener(null);
        }
    }

    /**
     * Synchronized so a clear does not overlap other synchronized access to the queue.
     */
    public synchronized void clearPushNotifications() {
        if (mPushMessages != null) {
            mPushMessages.clear();
        }
    }

    private void markMatchesAsSeen( ) {
    }

    /**
     * Module name the dev server serves the bundle under.
     */
    protected String getJSMainModuleName() {
        return "index.android";
    }

    /**
     * Must match the component name the JS bundle registers, since startReactApplication looks it
     * up by this name.
     */
    public String getMainComponentName() {
        return "LanravoSDK";
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Does not call super, so default view state is not restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Both setTitle overloads ignore the title.
     */
    @Override
    public void setTitle(int titleId) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Bridges MoPub interstitial events to the JS callback: false on a load failure, true on
     * dismissal.
     */
    class MopubEventsDelegate implements MoPubInterstitial.InterstitialAdListener {
        public HomeActivity delegate;
        public com.facebook.react.bridge.Callback callback;
        public MopubEventsDelegate(HomeActivity activity) {
            delegate = activity;
        }

        /**
         * Marks ads ready, drops the progress dialog and shows the interstitial once it reports
         * ready.
         */
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            AdProviderMoPub.readyToDisplayAds = true;

            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (interstitial.isReady()) {
                AdProviderMoPub.mInterstitial.show();
            }
        }

        /**
         * Clears the delegate, reports false to JS and tears down the ad provider.
         */
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            delegate = null;
            ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Mopub failed to load %s", errorCode.toString()));

            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (callback != null) {
                callback.invoke(false);
            }
            AdProviderMoPub.onDestroy();
        }

        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // Cleared while the ad is on screen.
            AdProviderMoPub.readyToDisplayAds = false;
        }

        public void onInterstitialClicked(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            AdProviderMoPub.onDestroy();
            new Handler().postDelayed(new java.lang.Runnable() {
                public void run() {
                    if (sHomeActivity != delegate && delegate != null) {
                        delegate.finish();
                    }
                    delegate = null;
                }
            }, 500);

            if (callback != null) {
                callback.invoke(true);
            }
        }
    }
}
