/*
 * Connects the React Native JavaScript layer to the native Android app. JS calls the @ReactMethod
 * entry points, which mostly forward to the current HomeActivity, preferences, tracking, ad, match
 * and Amazon Cognito helpers, and answer through one-shot Callbacks. In the other direction,
 * static helpers reach the live module through sInstance and emit named device events to JS.
 * sInstance is set by the constructor and cleared when the catalyst instance is destroyed, and
 * most of these helpers first check that the module and its context exist. getConstants gives JS a
 * fixed snapshot of server, locale, app and tracking-event data. The Cognito methods share the
 * static mDataset, so syncCognitoValues must run before any read, write or sync of values.
 */
package com.lanravo.react;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.vizir.rn.paypal.PayPal;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MopubPreloadInterstitialDelegate;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ExtraDimensionsModule;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LanravoModule extends ReactContextBaseJavaModule {

    /**
     * Log tag used when reporting the stored deep link.
     */
    public static final String LANRAVO_MODULE = "LANRAVO_MODULE";
    /**
     * Keys of the nested app-info map built in getConstants.
     */
    public static final String GAME_ID = "GameId";
    public static final String LOCALE = "Locale";
    public static final String ORIENTATION = "Orientation";

    /**
     * Keys used in the constants map handed to JS; SERVER_URL is private because only getConstants
     * reads it.
     */
    public static final String APP_NAME = "Name";
    public static final String APP_KEY = "App";
    public static final String ICON_PATH = "IconPath";
    public static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    public static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    private static final String SERVER_URL = "SERVER_URL";

    /**
     * Key of the tracking-event table in the constants, followed by pairs of key and event name.
     * trackEvent compares incoming names against the event-name values.
     */
    public static final String KOCHAVA = "Kochava";
    public static final String IDENTITY_LINK = "IdentityUserId";
    public static final String IDENTITY_LINK_EVENT = "lanravo_userId";
    public static final String DEPOSIT = "Deposit";
    public static final String DEPOSIT_EVENT = "deposit";
    public static final String VIRTUAL_PURCHASE = "VirtualPurchase";
    public static final String VIRTUAL_PURCHASE_EVENT = "virtual_purchase";

    /**
     * Device event name emitted by disconnectChat through HomeActivity.
     */
    public static final String DISCONNECT_CHAT = "DisconnectChat";
    /**
     * Orientation value from preferences that selects the landscape control-point formula in the
     * coin shower.
     */
    private static final String LANDSCAPE = "landscape";

    /**
     * Deep-link hosts that handleStoredDeepLink hands to the home screen instead of answering at
     * once.
     */
    public static final String SHOW_CHAT = "showChat";
    public static final String SHOW_INVITE_FRIEND = "showInviteFriend";

    //static instance
    private static LanravoModule sInstance;
    /**
     * Preload delegate created by beginLoadingInterstitialForAdUnit and later used by
     * displayPreloadedInterstitialIfLoaded; it stays null until the first preload.
     */
    private MopubPreloadInterstitialDelegate mMopubDelegate;
    /**
     * Account controller fetched once in the constructor; updateUserPassword uses it.
     */
    private AccountAuthController authController;
    /**
     * Static so that every module instance shares one opened dataset. It is null until
     * syncCognitoValues assigns it, and syncCognito, getCognitoValueForKey and
     * setCognitoKeyToValue all dereference it.
     */
    private static Dataset mDataset;
    /**
     * Set to true by handleStoredDeepLink when a store, chat or invite link is handled.
     * displayPreloadedInterstitialIfLoaded clears it first and reports it after the ad callback,
     * so JS learns whether a deep link arrived while the ad was up.
     */
    public static boolean userDidDeepLink;

    /**
     * Each construction replaces sInstance, so the static helpers always target the most recently
     * created module.
     */
    public LanravoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        authController = AccountAuthController.getInstance(reactContext);
        sInstance = this;
    }

    /**
     * May return null after the catalyst instance is destroyed; helpers that null-check the result
     * quietly do nothing then.
     */
    public static LanravoModule getInstance() {
        return sInstance;
    }

    /**
     * Reads the stored current user id and passes it, possibly null, to the success callback.
     */
    @ReactMethod
    public void getUserId(Callback failed, Callback success) {
        String userId = LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId();
        success.invoke(userId);
    }

    @Override
    public String getName() {
        return "LanravoModule";
    }

    /**
     * The map is built once per bridge and read by JS as static constants, so later changes to
     * preferences are not seen until a new bridge is made. Nested maps give JS the app object and
     * the tracking-event table.
     */
    @Override
    public Map<String, Object> getConstants() {
        final ReactApplicationContext context = getReactApplicationContext();
        final LanravoPreferences prefs = LanravoPreferences.instance(context);

        Map<String, Object> constants = new HashMap<>();
        constants.put(SERVER_URL, prefs.getLanravoGameUrl());
        constants.put(LOCALE, Locale.getDefault().getLanguage());

        constants.put(OTA_BASE_PACKAGE_URL, prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL));
        // The theme URL falls back to the OTA base URL; see getCustomThemeURL.
        constants.put(CUSTOM_THEME_URL, getCustomThemeURL(context));

        Map<String, Object> appInfo = new HashMap<>();
        Resources resources = context.getResources();

        String appName = getAppLabel(context);
        appInfo.put(APP_NAME, appName);

        // An icon id of 0 means the manifest declares no icon, and then ICON_PATH is left out of
        // the map.
        int iconResId = context.getApplicationInfo().icon;
        if (iconResId != 0) {
            // getResourceName returns "package:type/name", so the last part after splitting on ':'
            // keeps only "type/name". For example, "pkg:mipmap/icon" becomes "mipmap/icon".
            String[] iconNameParts = resources.getResourceName(iconResId).split(":");
            appInfo.put(ICON_PATH, iconNameParts[iconNameParts.length - 1]);
        }
        appInfo.put(GAME_ID, prefs.getGameId());
        appInfo.put(ORIENTATION, prefs.getOrientation());
        constants.put(APP_KEY, appInfo);

        Map<String, Object> kochavaEvents = new HashMap<>();
        kochavaEvents.put(IDENTITY_LINK, IDENTITY_LINK_EVENT);
        kochavaEvents.put(DEPOSIT, DEPOSIT_EVENT);
        kochavaEvents.put(VIRTUAL_PURCHASE, VIRTUAL_PURCHASE_EVENT);
        constants.put(KOCHAVA, kochavaEvents);

        return constants;
    }

    /**
     * Returns the custom theme setting, or the OTA base package URL when the theme is null or
     * empty, so callers always get one of the two settings.
     */
    public static String getCustomThemeURL(Context context) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String lanravo_ota = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String lanravo_theme = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);
        if (lanravo_theme == null || lanravo_theme.length() == 0) {
            lanravo_theme = lanravo_ota;
        }
        AppUtils.isEmulator();
        return lanravo_theme;
    }

    /**
     * Clears the static reference only if it still points at this module, so the teardown of an
     * old bridge cannot wipe the instance of a newer one.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Looks up the label of this app's own package and returns "Unknown" when the package lookup
     * fails.
     */
    public static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo( context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return (String)((ai != null) ? pm.getApplicationLabel(ai) : "Unknown");
    }

    /**
     * Emits "DisplayTicketz" with an empty payload through the live instance's context.
     */
    public static void pushTicketzOTA() {
        getInstance().getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DisplayTicketz", "");
    }

    public static void disconnectChat() {
        HomeActivity.emitRCTDeviceEvent(DISCONNECT_CHAT, "");
    }

    /**
     * Emits only while the context still has an active catalyst instance; otherwise the tab
     * request is dropped.
     */
    public static void switchToTab(String tab) {
        if (getInstance().getReactApplicationContext() == null)
            return;
        if (getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            getInstance().getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("switchToTab",tab);
        }
    }

    /**
     * Asks JS to refresh the user summary. It does nothing when no module or context exists yet.
     */
    public static void updateUser() {
        LanravoModule module = getInstance();
        if (module == null || module.getReactApplicationContext() == null) {
            return;
        }
        module.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("UpdateUserSummary", null);
    }

    public static void startTabTutorial() {
        LanravoModule mod = getInstance();
        if (mod == null || mod.getReactApplicationContext() == null) {
            return;
        }
        mod.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("startTabTutorial", null);
    }

    public static void sendUserLogOutEvent() {
        LanravoModule mod = getInstance();
        if (mod == null || mod.getReactApplicationContext() == null) {
            return;
        }
        mod.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("UserHasChanged", null);
    }

    public static void sendHomeScreenDidAppear() {
        LanravoModule mod = getInstance();
        if (mod == null || mod.getReactApplicationContext() == null) {
            return;
        }
        mod.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("HomeScreenDidAppear", null);
    }

    /**
     * Clears the stored local-notification title and body before the context check, so this reset
     * happens even when JS cannot be reached. Then it asks JS to cancel matchmaking.
     */
    public static void sendUserLogOutCancelSyncMatchmaking() {
        LanravoModule mod = getInstance();
        if (mod == null) {
            return;
        }
        mod.setLocalNotificationListener(null, null);
        if (mod.getReactApplicationContext() == null) {
            return;
        }
        mod.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CancelMatchmaking", null);
    }

    /**
     * Forwards the given map unchanged as the ShowPlayerDetails event payload.
     */
    public static void sendShowPlayerDetails(WritableMap data) {
        LanravoModule mod = getInstance();
        if (mod == null || mod.getReactApplicationContext() == null) {
            return;
        }
        mod.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ShowPlayerDetails", data);
    }

    /**
     * Marks three tutorial flags as already seen in the "lanravo" private preferences. commit
     * writes synchronously, so the flags are stored before the method returns.
     */
    public static void resetTutorialsForLogin(Context ctx) {
        SharedPreferences.Editor prefs = ctx.getSharedPreferences("lanravo", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("SKZFTUEMatchStreamTutorialViewed", true);
        prefs.putBoolean("SKZFTUETabTutorialViewed", true);
        prefs.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);
        prefs.commit();
    }

    /**
     * Window soft-input changes must run on the UI thread. true makes the window resize around the
     * keyboard, and false leaves the layout untouched.
     */
    @ReactMethod
    public void setEnabledKeyboardManager(final boolean toggle) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toggle) {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                else {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });
    }

    @ReactMethod
    public void doesFileExistAtPath(String filePath, Callback result) {
        Resources resources = getReactApplicationContext().getResources();

        filePath = filePath.replace(".png", "");
        filePath = filePath.replace("@2x", "");
        filePath = filePath.replace("_SKZ", "");

        int identifier = resources.getIdentifier(filePath,
                "drawable", getReactApplicationContext().getPackageName());
        boolean exists = identifier != 0;
        result.invoke(exists, filePath);

    }

    @ReactMethod
    public void showFragment(String name) {
        try {
            Class.forName("com.lanravo.react." + name + "Fragment");
        } catch (ClassNotFoundException e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "ClassNotFoundException");
        }
    }

    /**
     * Builds the FAQ fragment with its starting page title and navigates to it only when a home
     * activity exists.
     */
    @ReactMethod
    public void showFAQWithPageTitle(String title) {
        FAQFragment faqFragment = new FAQFragment();
        faqFragment.setInitialPageTitle(title);
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().navigateTo(faqFragment);
        }
    }

    /**
     * Passes the destination name and both prop maps straight to the home activity for routing.
     */
    @ReactMethod
    public void gotoDestination(String destination, ReadableMap destinationProps, ReadableMap rootProps) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoDestination(destination, destinationProps, rootProps);
        }
    }

    @ReactMethod
    public void gotoHome() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoHome();
        }
    }

    @ReactMethod
    public void gotoLeague() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        }
    }

    /**
     * Converts the JS match map into a Match before handing it to the replay screen.
     */
    @ReactMethod
    public void gotoReplay(ReadableMap matchMap, ReadableMap replayProps, ReadableMap rootProps) {
        Match match = Match.createFromReadableMap(matchMap);
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoReplay(match, replayProps, rootProps);
        }
    }

    @ReactMethod
    public void presentShareView(String title, String message, String url, boolean shouldHideCopyLink) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().presentShareView(title, message, url, shouldHideCopyLink);
        }
    }

    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap map) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().showPromoCodeCongrats(map);
        }
    }

    /**
     * Converts each JS match map into a Match and posts one summary event on the shared bus.
     * summaryMap must hold "cashPrize" as a number and "zPrize" and "ticketzPrize" as ints.
     */
    @ReactMethod
    public void displayWelcomeBackResults(ReadableArray matchMaps, ReadableMap summaryMap) {
        ArrayList<Match> matches = new ArrayList<>();
        for (int i = 0; i < matchMaps.size(); i++) {
            matches.add(Match.createFromReadableMap(matchMaps.getMap(i)));
        }
        MatchSummaryEvent event = new MatchSummaryEvent();
        event.totalCash = summaryMap.getDouble("cashPrize");
        event.totalZ = summaryMap.getInt("zPrize");
        event.totalTicketz = summaryMap.getInt("ticketzPrize");
        event.matches = matches;
        SingletonBus.INSTANCE.post(event);
    }

    /**
     * Sends the default locale's language name in that locale, for example "English", unlike the
     * ISO code in the LOCALE constant.
     */
    @ReactMethod
    public void getLocale(Callback callback) {
        callback.invoke(Locale.getDefault().getDisplayLanguage());
    }

    /**
     * addUIBlock runs the block on the UI thread after pending view operations, so the tag
     * resolves to the mounted native view. restartInput then resets the keyboard's state for that
     * view.
     */
    @ReactMethod
    public void resetKeyboardInput(final int reactTagToReset) {
        getReactApplicationContext()
                .getNativeModule(UIManagerModule.class)
                    .addUIBlock(new UIBlock() {
                        @Override
                        public void execute(NativeViewHierarchyManager nvhm) {
                            InputMethodManager imm = (InputMethodManager)HomeActivity.getHomeActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.restartInput(nvhm.resolveView(reactTagToReset));
                            }
                        }
                    });
    }

    /**
     * Sends {countries: [...]} of country display names in the default locale. The list follows
     * the order of the ISO codes, not the alphabetical order of the names; for example, the code
     * "DE" becomes "Germany" under an English locale.
     */
    @ReactMethod
    public void getISOCountries(Callback callback) {
        String[] countries = Locale.getISOCountries();
        WritableMap map = Arguments.createMap();
        WritableArray arr = Arguments.createArray();
        for (int i = 0; i < countries.length; i++) {
            Locale locale = new Locale("", countries[i]);
            String iso = locale.getDisplayCountry();
            arr.pushString(iso);
        }
        map.putArray("countries", arr);
        callback.invoke(map);
    }

    /**
     * Overwrites the cached user's balances and saves the user. ticketz is cut to a long, so 12.9
     * becomes 12, and it is only set when the user has ticketz info. Relies on a current home
     * activity.
     */
    @ReactMethod
    public void updateUserBalance(double cash, int zBucks, double ticketz) {
        LanravoUserPreferences prefs = HomeActivity.getHomeActivity().prefs();
        User user = prefs.getUser();
        user.setCashBalance(cash);
        user.setZBalance(zBucks);
        if (user.getTicketzInfo() != null) {
            user.getTicketzInfo().setBalance((long) ticketz);
        }
        prefs.updateUser(user);
    }

    /**
     * Starts location updates and reports from their completion Runnable whether the location
     * manager is enabled.
     */
    @ReactMethod
    public void resetLocationManager(final Callback callback) {
        final LocationUtils lu = new LocationUtils(getReactApplicationContext());
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Location: %B", lu.isLocationManagerEnabled()));
        lu.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                // A bridge callback may be invoked only once. If the Runnable fires again, the
                // second invoke throws, and that exception is caught and logged.
                if (callback != null) {
                    try {
                        callback.invoke(lu.isLocationManagerEnabled());
                    } catch (RuntimeException e) {
                        ContraUtils.log(getClass().getSimpleName(), "i", "Ignoring exception due to double callback invocation");
                    }
                }
            }
        });
    }

    /**
     * Reads the host of the stored deep link from the home activity. A store link navigates to the
     * store and is then echoed back to JS. Chat and invite links pass the callback to the
     * activity, which answers once the home screen is ready, so this method returns without
     * invoking it. Any other host, possibly null, is echoed at once.
     */
    @ReactMethod
    public void handleStoredDeepLink(Callback callback) {
        HomeActivity activity = HomeActivity.getHomeActivity();
        String deepLink = activity.getDeepLinkHost();
        Log.d(LANRAVO_MODULE, "handleStoredDeepLink: " + deepLink);
        if ("showStore".equalsIgnoreCase(deepLink)) {
            userDidDeepLink = true;
            activity.navigateToStore(2);
        } else if (SHOW_CHAT.equalsIgnoreCase(deepLink) ||
                SHOW_INVITE_FRIEND.equalsIgnoreCase(deepLink)) {
            userDidDeepLink = true;
            HomeActivity.getHomeActivity().awaitHomeScreenForNavigation(callback, deepLink);
            return;
        }
        callback.invoke(deepLink);
    }

    @ReactMethod
    public void showInterstitialForAdUnit(String adunit, Callback callback) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().showInsterstitialForAdUnit(adunit, callback);
        }
    }

    /**
     * Routes on the event name: deposit and virtual-purchase names go to their own tracking calls,
     * and any other name, including unknown ones, is sent as an identity-link event.
     */
    @ReactMethod
    public void trackEvent(String eventName, String valueToSend) {
        if (eventName.equals(DEPOSIT_EVENT)) {
            TrackManager.sendDepositAmountEvent(valueToSend);
        } else if (eventName.equals(VIRTUAL_PURCHASE_EVENT)) {
            TrackManager.sendVirtualPurchaseEvent(valueToSend);
        } else {
            TrackManager.sendIdentityLinkEvent(valueToSend);
        }
    }

    /**
     * Fetches the user from the API asynchronously and stores it in user preferences on success. A
     * failure leaves the stored user unchanged.
     */
    @ReactMethod
    public void updateNativeUser() {
        final Activity activity = HomeActivity.getHomeActivity();
        ApiClient.getInstance(activity).user().getUser(new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // update balances in shared preference
                LanravoUserPreferences.instance(activity)
                        .updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Builds a fresh device snapshot on each call and returns it as a map.
     */
    @ReactMethod
    public void fetchDynamicDeviceInfo(Callback callback) {
        Device device = Device.getDevice(getReactApplicationContext());
        callback.invoke(device.getMap());
    }

    /**
     * Contacts are fetched off the bridge thread. Looper.prepare attaches a Looper to the new
     * thread so that code creating Handlers there does not throw.
     */
    @ReactMethod
    public void getDeviceContacts(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                HomeActivity.getHomeActivity().fetchDeviceContacts(callback, getReactApplicationContext());
            }
        }).start();
    }

    /**
     * Destroys any previous ad, then starts loading the given unit with a new delegate. The
     * delegate is kept so displayPreloadedInterstitialIfLoaded can show this ad later.
     */
    @ReactMethod
    public void beginLoadingInterstitialForAdUnit(String adUnitId) {
        AdProviderMoPub.onDestroy();
        mMopubDelegate = new MopubPreloadInterstitialDelegate(HomeActivity.getHomeActivity());
        AdProviderMoPub.displayAdForUnit(HomeActivity.getHomeActivity(), adUnitId, mMopubDelegate);
    }

    /**
     * Answers false unless both an ad object exists and a preload delegate was made. Otherwise it
     * answers, once the delegate finishes, with the deep-link flag that was reset just before.
     */
    @ReactMethod
    public void displayPreloadedInterstitialIfLoaded(final Callback callback) {
        userDidDeepLink = false;
        if (AdProviderMoPub.mInterstitial != null) {
            if (mMopubDelegate != null) {
                mMopubDelegate.displayInterstitialIfLoaded(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        callback.invoke(userDidDeepLink);
                    }
                });
            } else {
                callback.invoke(false);
            }
        } else {
            callback.invoke(false);
        }
    }

    /**
     * Loads the large currency icon asynchronously and runs the animation only when a bitmap
     * arrives; a null bitmap shows nothing.
     */
    @ReactMethod
    public void showCoinShower(final ReadableMap finalParams) {
        final HomeActivity activity = HomeActivity.getHomeActivity();
        ReactStyleManagerModule.fetchImageForKey("practiceCurrencyFullIconLargeURI", activity, new ReactStyleManagerModule.ImageCompletionHandler() {
            @Override
            public void handleCompletion(Bitmap bitmap) {
                if (bitmap != null) {
                    executeCoinShowAnimation(finalParams, bitmap, activity);
                }
            }
        });
    }

    /**
     * Animates coinCount icons (capped at 10, or a random 5 to 10 when absent, non-numeric or 0)
     * from startPoint to endPoint in the activity's frame layout. Each coin flies along a
     * randomized quadratic curve and is removed when its set ends. Positions and endSize.width
     * arrive in dp and are scaled by density. Any exception while reading params or building views
     * is printed and stops adding further coins.
     */
    public static void executeCoinShowAnimation(ReadableMap finalParams, Bitmap bitmap, HomeActivity activity) {
        try {
            WindowManager wm = activity.getWindowManager();
            final DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            Random r = new Random();

            final float animationFactor = 1;

            // Target coin size in pixels. For example, a width of 30 dp at density 3 gives 90 px.
            double endSize = finalParams.getMap("endSize").getDouble("width") * metrics.density;

            final FrameLayout clipLayout = (FrameLayout) HomeActivity.getHomeActivity().findViewById(R.id.frame_parent_layout);
            final ReadableMap startPoint = finalParams.getMap("startPoint");
            int startX = (int)(startPoint.getDouble("x") * metrics.density);
            int startY = (int)(startPoint.getDouble("y") * metrics.density);
            final Point start = new Point(startX, startY);

            final ReadableMap endPoint = finalParams.getMap("endPoint");
            // Status bar height is read from the dimensions module's constants and subtracted from
            // the target y below. It needs a current React context with that module loaded.
            final float statusBarHeightDP = (float)activity
                    .getReactInstanceManager().getCurrentReactContext()
                    .getNativeModule(ExtraDimensionsModule.class)
                    .getConstants().get("STATUS_BAR_HEIGHT");
            // The end point is shifted up and left by one coin size. For example, endPoint (100,
            // 50) at density 3 with endSize 90 and status bar 24 gives (210, 36).
            final int end1 = (int) ((endPoint.getDouble("x") * metrics.density) - endSize);
            final int end2 = (int) ((endPoint.getDouble("y") * metrics.density) - (statusBarHeightDP + endSize));

            final Point end = new Point(end1, end2);

            int c = 0;
            // A value of 0, a missing key or a non-number all lead to a random count. A negative
            // count makes the loop below draw nothing.
            if (finalParams.hasKey("coinCount") && finalParams.getType("coinCount").equals(ReadableType.Number)) {
                c = finalParams.getInt("coinCount");
                c = Math.min(c, 10);

            }
            if (c == 0) {
                c = 5 + r.nextInt(6); //5..10
            }
            for (int i=0; i < c; i++) {

                final ImageView view = new ImageView(activity);
                view.setImageBitmap(bitmap);
                view.setAlpha(1F);

                //    slightly offset start positions
                final Point startOffset = new Point(-10 + r.nextInt(30), -10 + r.nextInt(30));
                final Point sp = new Point(start.x + startOffset.x, start.y + startOffset.y);
                //    define control point in the middle
                final Point cp;
                // The control point bends the curve. In landscape it sits 80 to 159 px left of and
                // 120 to 199 px above the start; otherwise it sits 20 to 79 px right of and 180 to
                // 239 px above it.
                if (LanravoPreferences.instance(activity).getOrientation().equals(LANDSCAPE)) {
                    cp = new Point(sp.x - (80 + r.nextInt(80)), sp.y - (120 + r.nextInt(80)));
                } else {
                    cp = new Point(sp.x + 20 + r.nextInt(60), sp.y - (180 + r.nextInt(60)));
                }
                //    new layout params - allows dynamic sizing
                clipLayout.addView(view);
                view.setVisibility(View.VISIBLE);
                // Coins start 0 to 39 px larger than endSize; scaleDown later shrinks each one
                // back toward endSize.
                int sizeOffset = r.nextInt(40);
                int vsize = (int)(endSize + sizeOffset);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(vsize, vsize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                view.setLayoutParams(params);
                view.setX(sp.x);
                view.setY(sp.y);

                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                //    bezier path animation
                final Path animationPath = new Path();
                animationPath.moveTo(sp.x, sp.y);

                // Quadratic Bézier from the start through the control point to the shared end
                // point. All coins land on the same spot.
                animationPath.quadTo(cp.x, cp.y, end.x, end.y);
                animationPath.setLastPoint(end.x, end.y);

                // Sets how much later each following coin finishes. Because c is at most 10 here,
                // counts below 5 use 0.4 and 5 to 10 use 0.6.
                float speedUpFactor;
                if (c < 5) {
                    speedUpFactor = 0.4F * animationFactor;
                } else if (c < 100) {
                    speedUpFactor = 0.6F * animationFactor;
                } else if (c < 500) {
                    speedUpFactor = 1 * animationFactor;
                } else if (c < 1000) {
                    speedUpFactor = 1.2F * animationFactor;
                } else {
                    speedUpFactor = 1.5F * animationFactor;
                }

                // Duration in seconds is 0.9 plus a random 0 to 0.45 plus a stagger that grows
                // with i. For example, c = 5, i = 2 and nextInt 4 give 0.9 + 0.2 + 0.12 × 2 = 1.34
                // s.
                float duration = (float)(0.9F + r.nextInt(10) / 20.f + ((double) speedUpFactor / c) * i);

                final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration((long)((duration - 0.2) * 1000));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    float[] mPoint = new float[2];
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Maps the animated fraction onto the curve's length, so 0.5 places the
                        // coin at the midpoint of the arc length.
                        Float value = (Float) (animation.getAnimatedValue());
                        PathMeasure mPathMeasure = new PathMeasure(animationPath, false);
                        mPathMeasure.getPosTan(mPathMeasure.getLength() * value, mPoint, null);
                        view.setX(mPoint[0]);
                        view.setY(mPoint[1]);

                    }
                });

                //    fadeout animation
                final ValueAnimator fadeOut = ValueAnimator.ofFloat(1, 0 );
                // Fading starts 0.4 s before the computed duration and lasts 400 ms, so it ends
                // together with the set. In the 1.34 s example it runs from 940 to 1340 ms.
                fadeOut.setStartDelay((long)((duration - 0.4F) * 1000));
                fadeOut.setDuration(400);
                fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) (animation.getAnimatedValue());
                        view.setAlpha(value);
                    }
                });

                //    scale up animation
                ValueAnimator scaleUp = ValueAnimator.ofFloat(0.1F, 1);
                // Each coin pops in from 10% to full size over the first 200 ms.
                scaleUp.setDuration(200);
                scaleUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) (animation.getAnimatedValue());
                        view.setScaleX(value);
                        view.setScaleY(value);
                    }
                });

                //    scale down animation
                final ValueAnimator scaleDown = ValueAnimator.ofFloat(1, (float)(endSize / vsize));
                scaleDown.setStartDelay((long)((duration - 0.6) * 1000));
                scaleDown.setDuration(400);
                scaleDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) (animation.getAnimatedValue());
                        view.setScaleX(value);
                        view.setScaleY(value);
                    }
                });

                //    animator set
                AnimatorSet animatorSet = new AnimatorSet();
                // Only the end event matters: the view is hidden and detached so that finished
                // coins do not pile up in the layout.
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        clipLayout.removeView(view);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                // The set's duration and easing govern the path animator played through it. The
                // fade and scale animators run independently, with their own delays measured from
                // this same start.
                animatorSet.setDuration((long) (duration * 1000));
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(animator);
                animatorSet.start();
                fadeOut.start();
                scaleUp.start();
                scaleDown.start();

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the dimensions and PayPal native modules to release their resources. It does nothing
     * unless the context has an active catalyst instance.
     */
    public void destroyModules() {
        ReactApplicationContext context = getReactApplicationContext();
        if (context == null || !context.hasActiveCatalystInstance()) {
            return;
        }

        ExtraDimensionsModule extraDimensionsModule = context.getNativeModule(ExtraDimensionsModule.class);
        if (extraDimensionsModule != null) {
            extraDimensionsModule.destroy();
        }
        PayPal payPalModule = context.getNativeModule(PayPal.class);
        if (payPalModule != null) {
            payPalModule.destroy();
        }
    }

    /**
     * Opens the sign-in screen. Relies on a current home activity.
     */
    @ReactMethod
    public void launchSignIn() {
        SignInFragment fragment = new SignInFragment();
        HomeActivity.getHomeActivity().navigateTo(fragment);
    }

    @ReactMethod
    public void updateUserPassword(String userEmail, String userPassword) {
        // Hands the email and new password to the account controller from the constructor.
        authController.updateAccountPassword(userEmail, userPassword);
    }

    @ReactMethod
    public static void setHomeScreenMounted(boolean active) {
        HomeActivity.getHomeActivity().setHomeScreenMounted(active);
    }

    @ReactMethod
    public static void setChatClientConnected(boolean connected) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().setChatClientConnected(connected);
        }
    }

    @ReactMethod
    public static void dismissProgressModalDialog() {
        if (HomeActivity.getHomeActivity() != null) {
            ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
        }
    }

    /**
     * Schedules the unfinished-game notification for the given count through a new service bound
     * to the app context.
     */
    @ReactMethod
    public void scheduleUnfinishedGameNotification(int count) {
        LocalNotificationService pushService = new LocalNotificationService(getReactApplicationContext());
        pushService.scheduleUnfinishedGameNotification(count);
    }

    @ReactMethod
    public static void setCurrentChatRoomName(String roomName) {
        HomeActivity.getHomeActivity().setCurrentChatRoomName(roomName);
    }

    /**
     * Forwards spotlight-mask touches to the view manager, which decides through
     * dispatchTouchEvent whether the touch passes through.
     */
    @ReactMethod
    public void onSpotlightMaskTouch(int contentViewTag, ReadableMap touchData, boolean ignoreRect, Callback dispatchTouchEvent) {
        SpotlightMaskedViewManager.onSpotlightMaskTouch(contentViewTag, touchData, ignoreRect, dispatchTouchEvent);
    }

    /**
     * The ping runs on a new thread so it does not block the bridge, and the callback is answered
     * from there.
     */
    @ReactMethod
    public void pingTSOnceWithCallback(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkConnectivityManager.getInstance().checkSignalStrengthWithPing(callback);
            }
        }).start();
    }

    @ReactMethod
    public void updateUnreadMessagesCountElements() {
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            activity.updateUnreadMessagesCountElements();
        }
    }

    /**
     * Pushes and pulls mDataset with the sync service and needs syncCognitoValues to have opened
     * it first. Success and failure are only logged. In the Cognito sync SDK, returning false from
     * the conflict, deletion and merge hooks stops that sync.
     */
    public void syncCognito() {
        mDataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                ContraUtils.log("Cognito", "d", "Cognito has synced successfully");
            }
            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                ContraUtils.log("Cognito", "d", "Cognito failed to Sync");
            }
        });
    }

    /**
     * Builds the identity provider from the stored region and pool settings, wraps it in a caching
     * credentials provider and opens the "user.preferences" dataset into the shared static field,
     * then syncs it once. An unknown region name makes Regions.fromName throw.
     */
    @ReactMethod
    public void syncCognitoValues() {
        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());
        Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider credentialsProvider = new LanravoIdentityProvider(HomeActivity.getHomeActivity(), null, prefs.getSetting(GameSetting.COGNITO_POOL_ID), region);
        CognitoCachingCredentialsProvider cachingCredentialsProvider = new CognitoCachingCredentialsProvider(HomeActivity.getHomeActivity(), credentialsProvider, region);
        CognitoSyncManager syncManager = new CognitoSyncManager(HomeActivity.getHomeActivity().getApplicationContext(), region, cachingCredentialsProvider);

        mDataset = syncManager.openOrCreateDataset("user.preferences");
        syncCognito();
    }

    /**
     * Reads the locally cached value, which may be null for an unknown key. It does not sync
     * before reading.
     */
    @ReactMethod
    public void getCognitoValueForKey(final String key, Callback callback) {
        String value = mDataset.get(key);
        callback.invoke(value);
    }

    /**
     * Writes the value locally, then starts a sync so the change is pushed.
     */
    @ReactMethod
    public void setCognitoKeyToValue(final String key, String value) {
        mDataset.put(key, value);
        syncCognito();
    }

    /**
     * false locks the drawer closed so it cannot be swiped open, and true unlocks it. The change
     * runs on the UI thread.
     */
    @ReactMethod
    public void setSideMenuPanEnabled(final boolean beginDragMode) {
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.setDrawerLockMode((beginDragMode == false) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                });
            }
        }
    }

    @ReactMethod
    public void addMatchStreamFlingListener(int tag) {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().addMatchStreamFlingListener(tag);
        }
    }

    @ReactMethod
    public void removeMatchStreamFlingListener() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().removeMatchStreamFlingListener();
        }
    }

    /**
     * Pops back to the first back-stack entry, including it, which empties the stack; three
     * entries become zero. An empty stack is left alone.
     */
    @ReactMethod
    public void popToRoot() {
        FragmentManager fragMan = HomeActivity.getHomeActivity().getSupportFragmentManager();
        if (fragMan.getBackStackEntryCount() > 0) {
            fragMan.popBackStack(fragMan.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The drawer sits at the END edge. Exactly "close" closes it, and any other string opens it.
     */
    @ReactMethod
    public void toggleSideMenuDrawer(final String toggle) {
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(toggle.equals("close"))
                        {
                            drawerLayout.closeDrawer(GravityCompat.END);
                        }
                        else
                        {
                            drawerLayout.openDrawer(GravityCompat.END);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the notification title and body for the background monitor. If the activity is
     * already stopped, it sends the notification right away.
     */
    @ReactMethod
    public void setLocalNotificationListener(String titleString, String bodyString) {
        ApplicationBackgroundMonitor.setSyncNotificationTitle(titleString);
        ApplicationBackgroundMonitor.setSyncNotificationBody(bodyString);
        if (ApplicationBackgroundMonitor.isActivityStopped()) {
            ApplicationBackgroundMonitor.sendLocalNotification();
        }
    }

    @ReactMethod
    void isActivityBackgrounded(Callback callback) {
        callback.invoke(ApplicationBackgroundMonitor.isActivityStopped());
    }

    /**
     * Parses the score string exactly as a BigDecimal, so "1234.50" keeps its scale, and a
     * non-numeric string throws NumberFormatException. It then submits the score with the current
     * user through a new MatchManager.
     */
    @ReactMethod
    public void reportScore(ReadableMap matchMap, String score) {
        Match match = Match.createFromReadableMap(matchMap);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        MatchManager matchManager = new MatchManager(HomeActivity.getHomeActivity());
        BigDecimal bigdecimal = new BigDecimal(score);
        matchManager.submit(user, match, bigdecimal);
    }

    /**
     * Aborts the given match for the current user through a new MatchManager.
     */
    @ReactMethod
    public void abortMatch(ReadableMap matchMap) {
        Match match = Match.createFromReadableMap(matchMap);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        MatchManager matchManager = new MatchManager(HomeActivity.getHomeActivity());
        matchManager.abort(user, match);
    }

    /**
     * Reports whether MatchManager is currently posting a match score.
     */
    @ReactMethod
    public void isShowingNativeDialog(Callback callback) {
        callback.invoke(MatchManager.isPostingMatchScore());
    }

    /**
     * Answers with a substring test on the device model string, so any model containing that
     * fragment matches.
     */
    @ReactMethod
    public void isDeviceSamsungS8(Callback callback) {
        callback.invoke(Build.MODEL.contains("SM-G95"));
    }

    @ReactMethod
    public static void setupNotifications() {
    }
}
