/*
 * Tests the React packages and native modules HomeActivity registers by calling module methods
 * directly, as the JS host would, then checking their effects on the activity, the stored user and
 * preferences, the server, the tracker and the events emitted to JS. JsHost.start(home) supplies
 * the module instances and records emitted events, and JsHost.Answer records the arguments each
 * callback receives. Each test launches its own home screen with HomeScreenTest.launchHome against
 * a fresh GameHost. Module methods that post work to the UI are followed by GameHost.settle before
 * any assertion reads the screen.
 */
package com.lanravo.react;

import static com.lanravo.activity.HomeScreenTest.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.JsHost;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.otto.Subscribe;

import br.com.vizir.rn.paypal.PayPal;
import br.com.vizir.rn.paypal.PayPalPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The React modules that HomeActivity registers, their methods called as the JS host calls them
 * (deposits, promo codes, the other module methods and the view managers).
 */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Scans the instance manager's package list and returns true on the first package of that
     * type, subclasses included since isInstance is used; it returns false when none match.
     */
    private static boolean registers(HomeActivity home, Class<?> packageType) {
        for (ReactPackage reactPackage : home.getReactInstanceManager().getPackages()) {
            if (packageType.isInstance(reactPackage)) {
                return true;
            }
        }
        return false;
    }

    private static User storedUser() {
        // Read again on every call, so each check sees the latest write to the stored user.
        return LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser();
    }

    @Test
    public void depositsGoThroughPayPalAndVirtualCurrencyGamesAlsoGetBilling() throws Exception {
        HomeActivity home = launchHome(host);
        // An ordinary game registers the PayPal package but not billing.
        assertTrue(registers(home, PayPalPackage.class));
        assertFalse(registers(home, InAppBillingBridgePackage.class));
        JsHost js = JsHost.start(home);
        assertNotNull(js.module(PayPal.class));

        // JS's store reports a deposit and a virtual purchase to the attribution tracker.
        int sent = TrackManager.getEventsAttempted();
        // Three tracked events go through two modules and two methods, and each adds one to the
        // tracker's attempt count, hence sent + 3.
        js.module(LanravoModule.class).trackEvent(LanravoModule.DEPOSIT_EVENT, "10.00");
        js.module(ReactUserManagerModule.class).sendDepositAmountEvent("5.00");
        js.module(LanravoModule.class).trackEvent(LanravoModule.VIRTUAL_PURCHASE_EVENT, "300");
        assertEquals(sent + 3, TrackManager.getEventsAttempted());
        // Nothing is paid: the server has no transaction.
        assertEquals(0, host.server.transactions().size());

        // The game becomes virtual-currency-only: the next home screen learns it from the server,
        // and the one after in a new process registers billing.
        host.server.setSetting("virtual_currency_only", "true");
        host.open(new Intent(home, HomeActivity.class));
        // The setting fetched by the opened home screen is persisted in preferences, where the new
        // process reads it.
        assertTrue(LanravoPreferences.instance(home).isVirtualCurrencyOnly());
        GameHost.freshProcess();
        HomeActivity vcHome = (HomeActivity) host.open(new Intent(home, HomeActivity.class));
        assertTrue(registers(vcHome, InAppBillingBridgePackage.class));
        // Billing is registered alongside PayPal, not in its place.
        assertTrue(registers(vcHome, PayPalPackage.class));
    }

    @Test
    public void aPromoCodeJsRedeemedIsCongratulatedAndTheUserRefreshed() throws Exception {
        HomeActivity home = launchHome(host);
        LanravoModule module = JsHost.start(home).module(LanravoModule.class);
        double serverCash = host.server.user("ann").get("cash_balance").getAsDouble();
        // The balance JS showed before the code's prize reached the server.
        module.updateUserBalance(serverCash + 99, 1, 0);
        assertEquals(serverCash + 99, storedUser().getCashBalance(), 0);

        WritableMap promo = Arguments.createMap();
        promo.putString("code", "WELCOME5");
        // Showing the congratulations both opens a dialog naming the code and replaces the stored
        // user with the server's copy.
        module.showPromoCodeGrantedCongrats(promo);
        GameHost.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String texts = GameHost.texts(home).toString();
        assertTrue(texts, texts.contains("WELCOME5"));
        assertEquals(serverCash, storedUser().getCashBalance(), 0);
    }

    @Test
    public void queriesAnswerThroughTheCallbackJsGave() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);
        String userId = host.server.user("ann").get("id").getAsString();

        JsHost.Answer failed = new JsHost.Answer();
        JsHost.Answer userIdAnswer = new JsHost.Answer();
        // The error callback comes first and the success callback second; only the success one is
        // called, with the server's user id.
        module.getUserId(failed, userIdAnswer);
        assertEquals(userId, userIdAnswer.args()[0]);
        assertTrue(failed.calls.isEmpty());

        JsHost.Answer locale = new JsHost.Answer();
        module.getLocale(locale);
        assertEquals(Locale.getDefault().getDisplayLanguage(), locale.args()[0]);

        JsHost.Answer countries = new JsHost.Answer();
        module.getISOCountries(countries);
        ReadableArray names = ((ReadableMap) countries.args()[0]).getArray("countries");
        // One display name per ISO country code, in the order of Locale.getISOCountries.
        assertEquals(Locale.getISOCountries().length, names.size());
        assertEquals(new Locale("", Locale.getISOCountries()[0]).getDisplayCountry(), names.getString(0));

        JsHost.Answer icon = new JsHost.Answer();
        module.doesFileExistAtPath("example_game_icon@2x.png", icon);
        assertEquals(Arrays.<Object>asList(true, "example_game_icon"), Arrays.asList(icon.args()));
        JsHost.Answer missing = new JsHost.Answer();
        module.doesFileExistAtPath("no_such_art_SKZ.png", missing);
        assertEquals(Arrays.<Object>asList(false, "no_such_art"), Arrays.asList(missing.args()));

        JsHost.Answer device = new JsHost.Answer();
        module.fetchDynamicDeviceInfo(device);
        // The test device is reported as not rooted and still gets an id.
        assertFalse(((ReadableMap) device.args()[0]).getBoolean("rooted"));
        assertNotNull(((ReadableMap) device.args()[0]).getString("id"));

        JsHost.Answer samsung = new JsHost.Answer();
        module.isDeviceSamsungS8(samsung);
        assertEquals(false, samsung.args()[0]);
        JsHost.Answer nativeDialog = new JsHost.Answer();
        module.isShowingNativeDialog(nativeDialog);
        assertEquals(false, nativeDialog.args()[0]);
        JsHost.Answer backgrounded = new JsHost.Answer();
        module.isActivityBackgrounded(backgrounded);
        assertEquals(false, backgrounded.args()[0]);

        Map<String, Object> constants = module.getConstants();
        // The constants JS reads at startup mirror the stored server URL and the game's name,
        // icon, id and orientation.
        assertEquals(LanravoPreferences.instance(home).getServerUrl(), constants.get("SERVER_URL"));
        Map<?, ?> app = (Map<?, ?>) constants.get(LanravoModule.APP_KEY);
        assertEquals("Example Game", app.get(LanravoModule.APP_NAME));
        assertTrue(((String) app.get(LanravoModule.ICON_PATH)).endsWith("example_game_icon"));
        assertEquals("7", app.get(LanravoModule.GAME_ID));
        assertEquals("portrait", app.get(LanravoModule.ORIENTATION));
    }

    @Test
    public void screenServicesActOnTheHomeScreen() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);

        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Turning pan off locks the end-side drawer closed, and turning it on unlocks it again.
        module.setSideMenuPanEnabled(false);
        GameHost.settle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END));
        module.setSideMenuPanEnabled(true);
        GameHost.settle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.END));

        module.setEnabledKeyboardManager(true);
        GameHost.settle();
        // Only the adjust bits are compared, because the mask strips the state bits that share
        // softInputMode.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                home.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        module.setEnabledKeyboardManager(false);
        GameHost.settle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                home.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        // Two screens are pushed, and popToRoot then empties the whole back stack.
        module.gotoDestination("Friends", null, null);
        module.gotoDestination("Profile", null, null);
        GameHost.settle();
        module.popToRoot();
        GameHost.settle();
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

        module.gotoLeague();
        // gotoLeague only emits a tab switch to "LEAGUES" for JS to act on.
        assertEquals(Arrays.<Object>asList("LEAGUES"), js.events(HomeActivity.SWITCH_TO_TAB));

        // The progress dialog is tagged with its class's canonical name, which is how presence is
        // checked.
        String progress = ProgressModalDialog.class.getCanonicalName();
        js.module(LoadingIndicatorModule.class).show();
        GameHost.settle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(progress));
        js.module(LoadingIndicatorModule.class).hide();
        GameHost.settle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(progress));
        js.module(LoadingIndicatorModule.class).show();
        GameHost.settle();
        // The static dismiss also removes a dialog that the loading module showed.
        LanravoModule.dismissProgressModalDialog();
        GameHost.settle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(progress));

        module.presentShareView("My high score", "Beat this!", "https://example.com", false);
        // Sharing starts a chooser wrapping an ACTION_SEND intent; its stream URI comes from the
        // app's file provider, whose authority is the package name plus
        // ".com.lanravo.fileprovider".
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("My high score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat this!", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(home.getPackageName() + ".com.lanravo.fileprovider",
                share.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
    }

    /** A fling drawn on the view: from y0 to y1 in 30 ms. */
    private static void fling(View view, float y0, float y1) {
        // Four events 10 ms apart with two MOVEs at the thirds; for 600 to 100 the path goes 600,
        // 433.3, 266.7, 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, (2 * y0 + y1) / 3, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, (y0 + 2 * y1) / 3, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    @Test
    public void theMatchStreamFlingsAndTheCoinShowerReachTheScreen() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);

        // JS's match stream list, made under tag 7.
        View list = new View(home);
        // Registering the view under tag 7 lets the module find it by the tag JS passes.
        js.module(UIManagerModule.class).registerView(7, list);
        module.addMatchStreamFlingListener(7);
        GameHost.settle();
        fling(list, 600, 100);
        fling(list, 100, 600);
        // The upward fling (600 to 100) emits false and the downward one emits true, in that
        // order.
        assertEquals(Arrays.<Object>asList(false, true), js.events(HomeActivity.MATCH_STREAM_FLING_LISTENER));
        module.removeMatchStreamFlingListener();
        fling(list, 600, 100);
        // After the listener is removed, another fling emits nothing, so the count stays at 2.
        assertEquals(2, js.events(HomeActivity.MATCH_STREAM_FLING_LISTENER).size());

        // The coins fly with the theme's currency icon, which JS points at the server's art.
        WritableMap images = Arguments.createMap();
        // The coin art is served by the test server, so the coins get a loaded drawable.
        images.putString("practiceCurrencyFullIconLargeURI", LanravoPreferences.instance(home).getServerUrl() + "/images/coin.png");
        WritableMap style = Arguments.createMap();
        style.putMap("currencyValues", images);
        js.module(ReactStyleManagerModule.class).setStyleValues(style);
        WritableMap params = Arguments.createMap();
        params.putMap("startPoint", point(20, 300));
        params.putMap("endPoint", point(200, 40));
        WritableMap endSize = Arguments.createMap();
        endSize.putDouble("width", 24);
        params.putMap("endSize", endSize);
        params.putInt("coinCount", 4);
        final List<View> landed = new ArrayList<>();
        final List<View> flown = new ArrayList<>();
        ((FrameLayout) home.findViewById(R.id.frame_parent_layout)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    // Children added with a drawable count as flown coins, and every removed child
                    // counts as landed.
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof ImageView && ((ImageView) child).getDrawable() != null) {
                            flown.add(child);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        landed.add(child);
                    }
                });
        module.showCoinShower(params);
        // Waits until four children have been removed, one per coinCount.
        GameHost.waitFor(() -> landed.size() == 4);
        assertEquals(4, flown.size());
        // The same four views that were added are the ones removed, so every coin left the screen.
        assertEquals(new HashSet<>(flown), new HashSet<>(landed));
    }

    private static WritableMap point(double x, double y) {
        WritableMap point = Arguments.createMap();
        point.putDouble("x", x);
        point.putDouble("y", y);
        return point;
    }

    /**
     * Filled by onSummary while this test object is registered on the bus.
     */
    private final List<MatchSummaryEvent> mSummaries = new ArrayList<>();

    @Subscribe
    public void onSummary(MatchSummaryEvent event) {
        mSummaries.add(event);
    }

    @Test
    public void userServicesKeepTheStoredUserAndAnswerJs() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);
        double serverCash = host.server.user("ann").get("cash_balance").getAsDouble();

        // The three balances are written straight to the stored user, and updateNativeUser then
        // replaces them with the server's values.
        module.updateUserBalance(12.5, 300, 40);
        assertEquals(12.5, storedUser().getCashBalance(), 0);
        assertEquals(40, storedUser().getTicketzInfo().getBalance());
        module.updateNativeUser();
        GameHost.settle();
        assertEquals(serverCash, storedUser().getCashBalance(), 0);

        // The welcome-back results, for the screens listening on the bus.
        SingletonBus.INSTANCE.register(this);
        WritableMap summary = Arguments.createMap();
        summary.putDouble("cashPrize", 2.5);
        summary.putInt("zPrize", 40);
        summary.putInt("ticketzPrize", 7);
        // An empty result array plus the summary map yields one MatchSummaryEvent carrying the
        // three prize totals.
        module.displayWelcomeBackResults(Arguments.createArray(), summary);
        GameHost.settle();
        // Unregistering before the checks keeps later bus posts out of mSummaries.
        SingletonBus.INSTANCE.unregister(this);
        assertEquals(1, mSummaries.size());
        assertEquals(2.5, mSummaries.get(0).totalCash, 0);
        assertEquals(40, mSummaries.get(0).totalZ);
        assertEquals(7, mSummaries.get(0).totalTicketz);

        ReactUserManagerModule users = js.module(ReactUserManagerModule.class);
        JsHost.Answer id = new JsHost.Answer();
        users.getUserId(id);
        // This module answers error-first: null, then the stored user's id.
        assertEquals(Arrays.<Object>asList(null, storedUser().getId()), Arrays.asList(id.args()));
        int links = TrackManager.getIdentityLinksMade();
        // Each identity link adds one to the tracker's count and records the linked id.
        ReactUserManagerModule.sendIdentityLinkEvent(storedUser().getId());
        assertEquals(links + 1, TrackManager.getIdentityLinksMade());
        assertEquals(storedUser().getId(), TrackManager.getLastLinkedId());

        LanravoAPIManagerModule api = js.module(LanravoAPIManagerModule.class);
        JsHost.Answer token = new JsHost.Answer();
        api.fetchAuthCredential(token);
        // The credential is the access token from the stored grant.
        assertEquals(LanravoPreferences.instance(home).getGrant().accessToken, token.args()[0]);
        assertEquals(LanravoAPIManagerModule.SKZCustom, api.getConstants().get("CurrentEnvironment"));
    }

    @Test
    public void errorDialogsAnswerWhetherJsShouldRetry() throws Exception {
        HomeActivity home = launchHome(host);
        LanravoAPIManagerModule api = JsHost.start(home).module(LanravoAPIManagerModule.class);

        JsHost.Answer silent = new JsHost.Answer();
        // With code 0 the callback gets false at once; no click is needed.
        api.displayDialogForError("Lost", 0, silent);
        assertEquals(false, silent.args()[0]);

        JsHost.Answer prompt = new JsHost.Answer();
        // Code 1 shows the message with Retry and Okay; Retry answers true and Okay answers false.
        api.displayDialogForError("The match could not be joined", 1, prompt);
        GameHost.settle();
        assertTrue(GameHost.texts(home).contains("The match could not be joined"));
        GameHost.click(home, "Retry");
        assertEquals(true, prompt.args()[0]);

        JsHost.Answer declined = new JsHost.Answer();
        api.displayDialogForError("The match could not be joined", 1, declined);
        GameHost.settle();
        GameHost.click(home, "Okay");
        assertEquals(false, declined.args()[0]);

        JsHost.Answer retryOnly = new JsHost.Answer();
        // With code 4 and no message, a generic text is shown with Retry only.
        api.displayDialogForError(null, 4, retryOnly);
        GameHost.settle();
        assertTrue(GameHost.texts(home).contains("Uh oh! Doesn't look like that worked. Please try again."));
        assertFalse(GameHost.texts(home).contains("Okay"));
        GameHost.click(home, "Retry");
        assertEquals(true, retryOnly.args()[0]);

        JsHost.Answer unknown = new JsHost.Answer();
        // With code 9 the given message is not shown, and Okay answers false.
        api.displayDialogForError("Details only the server knows", 9, unknown);
        GameHost.settle();
        assertFalse(GameHost.texts(home).contains("Details only the server knows"));
        GameHost.click(home, "Okay");
        assertEquals(false, unknown.args()[0]);
    }

    @Test
    public void theViewManagersMakeTheViewsJsNames() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        ThemedReactContext themed = new ThemedReactContext(js.context, home);

        Set<String> names = new HashSet<>();
        // The tag is incremented per manager so every created view gets its own tag.
        int tag = 100;
        for (ReactPackage reactPackage : home.getReactInstanceManager().getPackages()) {
            for (ViewManager manager : reactPackage.createViewManagers(js.context)) {
                names.add(manager.getName());
                assertNotNull(manager.createView(tag++, themed));
            }
        }
        // The exact set of names, so adding or dropping a view manager fails this check.
        assertEquals(new HashSet<>(Arrays.asList("SKZReactBeveledButton", "PlayButton", "Label", "ParticleView",
                "ParticleCell", "Masked", "RNSpotlightMaskedView", "DirectedScrollViewChild")), names);

        // The FTUE spotlight: a touch inside the cut-out over the view it points at calls JS back.
        SpotlightMaskedViewManager spotlights = new SpotlightMaskedViewManager();
        // The button is 100x50 at the screen's top-left, registered under tag 2; the spotlight
        // covers the full 300x400 and is pointed at tag 2, and the measure and layout give both
        // views real bounds.
        FrameLayout screen = new FrameLayout(home);
        SpotlightMaskedView spotlight = spotlights.createView(1, themed);
        View button = new View(home);
        js.module(UIManagerModule.class).registerView(2, button);
        screen.addView(button, new FrameLayout.LayoutParams(100, 50));
        screen.addView(spotlight, new FrameLayout.LayoutParams(300, 400));
        button.setTranslationX(0);
        ((ViewGroup) home.findViewById(R.id.react_container)).addView(screen);
        spotlights.setMaskRef(spotlight, 2);
        screen.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 300, 400);
        GameHost.settle();

        // Touches are passed in dp, so pixel points are divided by density; (250, 300) px lies
        // outside the 100x50 button and (20, 20) px lies inside it.
        float density = home.getResources().getDisplayMetrics().density;
        JsHost.Answer outside = new JsHost.Answer();
        js.module(LanravoModule.class).onSpotlightMaskTouch(1, touch(250 / density, 300 / density), false, outside);
        GameHost.settle();
        // A touch outside the cut-out calls nothing back, while one inside calls back exactly
        // once.
        assertTrue(outside.calls.isEmpty());
        JsHost.Answer inside = new JsHost.Answer();
        js.module(LanravoModule.class).onSpotlightMaskTouch(1, touch(20 / density, 20 / density), false, inside);
        GameHost.settle();
        assertEquals(1, inside.calls.size());
    }

    private static WritableMap touch(double x, double y) {
        WritableMap touch = Arguments.createMap();
        touch.putDouble("x", x);
        touch.putDouble("y", y);
        return touch;
    }
}
