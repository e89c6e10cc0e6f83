/*
 * Checks how the SDK attaches the device location to its requests and retries a cash join that the
 * server refuses over location. setUp makes the server require a location and fetches the
 * Robolectric location manager, whose shadow the tests use to seed or simulate fixes. Each test
 * then opens home through openHome and sends a join, either through JS's networking module or
 * through the native client. Finally it reads the join requests that the server logged. Every fix
 * uses the same coordinates, so a stale location string and a fresh one differ only after those
 * coordinates.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.network.NetworkingModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LocationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The player's location for cash play: the SDK sends the device's last fix as X-Lanravo-Location;
 * when the server finds it stale (or missing), the SDK's interceptor asks for a new fix and sends
 * the call once more. Here the server needs a fresh location to join a cash tournament.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHeaderTest {

    private GameHost host;
    /**
     * The shadow of this manager supplies the fixes that the SDK reads.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        // Set before any join, so that the server checks the location header on cash joins.
        host.server.setLocationRequired(true);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The SDK starts with an hour-old fix; JS asks for the location before a cash join and the
     * device gets a new fix, but the header still holds the old one: the server answers 409
     * JOIN_STALE_LOCATION, and the join is sent again with the new fix and succeeds.
     */
    @Test
    public void staleLocationIsRefreshedAndTheCashJoinSentAgain() {
        // 3600 * 1000 milliseconds, so the last known fix is one hour old.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(System.currentTimeMillis() - 3600 * 1000));
        HomeActivity home = openHome();
        // Read before the new fix arrives, so it holds the value that the first join carries.
        String stale = new LocationUtils(home).getLocation();
        ReactApplicationContext context = new ReactApplicationContext(home);
        // Marks the host as resumed with home as the current activity before the module is used.
        context.onHostResume(home);

        final boolean[] located = {false};
        ReactVersusManagerModule versus = null;
        // Keeps the last ReactVersusManagerModule that the package makes.
        for (NativeModule module : new LanravoReactPackage().createNativeModules(context)) {
            if (module instanceof ReactVersusManagerModule) {
                versus = (ReactVersusManagerModule) module;
            }
        }
        // The callback only sets a flag, and the test waits on that flag after feeding in a fix.
        versus.startLocationManager(null, new Callback() {
            @Override
            public void invoke(Object... args) {
                located[0] = true;
            }
        });
        // A fix at the current time with the same coordinates.
        shadowOf(locationManager).simulateLocation(fix(System.currentTimeMillis()));
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return located[0];
            }
        });
        // Read again after the callback. The value changed while the coordinates stayed the same,
        // as the two prefix asserts show.
        String fresh = new LocationUtils(home).getLocation();
        assertNotEquals(stale, fresh);
        // Coordinates are written with six decimals: 40.7128 becomes 40.712800 and -74.006 becomes
        // -74.006000.
        assertTrue(stale.startsWith("40.712800,-74.006000,"));
        assertTrue(fresh.startsWith("40.712800,-74.006000,"));

        // joinCashDuel returns the final status that JS sees, which is 200 here even though the
        // first try was refused.
        assertEquals(200, joinCashDuel(home, context));
        List<JsonObject> joins = joins();
        // Exactly two joins are logged: the refused one and one resend.
        assertEquals(2, joins.size());
        assertEquals(409, joins.get(0).get("status").getAsInt());
        // The refused try carried the stale value, and the resend carried the fresh one.
        assertEquals(stale, header(joins.get(0), "x-lanravo-location"));
        assertEquals(200, joins.get(1).get("status").getAsInt());
        assertEquals(fresh, header(joins.get(1), "x-lanravo-location"));
        // One match was created. The balance of 24.00 is 1.00 below the 25.00 that the no-location
        // test finds untouched.
        assertEquals(1, host.server.matches().size());
        assertEquals(new BigDecimal("24.00"), host.server.user("ann").get("cash_balance").getAsBigDecimal());
    }

    /**
     * With no fix at all the SDK's client sends the join once more, still without a location, and
     * its caller gets the 409.
     */
    @Test
    public void noLocationRefusesTheCashJoin() {
        HomeActivity home = openHome();
        ApiClient client = ApiClient.getInstance(home);
        Result<Tournament> tournament = new Result<>();
        // The native path looks up tournament 201 and then joins it with transaction id JOIN-8.
        client.api().getTournament(201, tournament);
        Result<Match> joined = new Result<>();
        client.user().joinMatch(host.server.user("ann").get("id").getAsString(), "JOIN-8",
                new UserApi.JoinMatch(home, tournament.await().value), joined);
        // The caller receives the server's 409 as a RetrofitError. await returns the Result even
        // on failure, so error is read directly.
        assertEquals(409, joined.await().error.getResponse().getStatus());

        List<JsonObject> joins = joins();
        // Still two requests, which shows one resend even though no fix was available to add.
        assertEquals(2, joins.size());
        for (JsonObject join : joins) {
            assertEquals(409, join.get("status").getAsInt());
            // header returns null for an absent header, so neither try carried a location.
            assertNull(header(join, "x-lanravo-location"));
        }
        // No match was created, and the balance is unchanged.
        assertEquals(0, host.server.matches().size());
        assertEquals(new BigDecimal("25.00"), host.server.user("ann").get("cash_balance").getAsBigDecimal());
    }

    /** A device whose language writes decimals with a comma still sends latitude, longitude and time as three fields. */
    @Test
    public void aCommaDecimalLanguageKeepsTheLocationReadable() {
        // Saved so that the finally block restores it, because the default locale is shared by the
        // whole JVM and would otherwise carry into later tests.
        Locale language = Locale.getDefault();
        // German writes decimals with a comma, so a locale-dependent format would give 40,712800
        // and blur the comma-separated fields.
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(System.currentTimeMillis()));
            assertTrue(new LocationUtils(openHome()).getLocation().startsWith("40.712800,-74.006000,"));
        } finally {
            Locale.setDefault(language);
        }
    }

    /**
     * Repeats ApiSessionTest's setUp steps. It wraps the IOException from the host calls, so that
     * the tests need no throws clause.
     */
    private HomeActivity openHome() {
        try {
            ExampleGameActivity game = host.openGame();
            host.newPlayer(game, "ann");
            GameHost.click(game, "Play");
            return (HomeActivity) host.follow(game);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a GPS fix at fixed coordinates with the given time in milliseconds, so only the time
     * differs between fixes.
     */
    private static Location fix(long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7128);
        location.setLongitude(-74.006);
        location.setTime(time);
        return location;
    }

    /** JS joins the cash tournament (id 201) through its networking module; returns the status. */
    private int joinCashDuel(HomeActivity home, ReactApplicationContext context) {
        NetworkingModule networking = null;
        for (NativeModule module : new LanravoMainReactPackage().createNativeModules(context)) {
            if (module instanceof NetworkingModule) {
                networking = (NetworkingModule) module;
            }
        }
        // Headers travel as an array of [name, value] pairs, and the one pair here sets the JSON
        // content type.
        WritableNativeArray headers = new WritableNativeArray();
        WritableNativeArray type = new WritableNativeArray();
        type.pushString("Content-Type");
        type.pushString("application/json");
        headers.pushArray(type);
        String userId = host.server.user("ann").get("id").getAsString();
        // Request id 3 must match the id passed to answer. The body names tournament 201, and the
        // query carries transaction id JOIN-7.
        networking.sendRequest("POST", LanravoPreferences.instance(home).getLanravoGameUrl() + "/v1/users/" + userId
                + "/matches?transactionId=JOIN-7", 3, headers, "{\"tournament\":\"201\"}");
        // The status is at index 1 of the response event.
        return ApiSessionTest.answer(context, 3).getInt(1);
    }

    /**
     * Collects, in log order, every POST whose path ends with /matches. These are the cash joins
     * that the tests count.
     */
    private List<JsonObject> joins() {
        List<JsonObject> joins = new ArrayList<>();
        JsonArray requests = host.server.requests();
        for (JsonElement request : requests) {
            JsonObject r = request.getAsJsonObject();
            if ("POST".equals(r.get("method").getAsString()) && r.get("path").getAsString().endsWith("/matches")) {
                joins.add(r);
            }
        }
        return joins;
    }

    /**
     * Unlike the helper in ApiSessionTest, this one uses the name as given, so callers pass
     * lower-case names.
     */
    private static String header(JsonObject request, String name) {
        JsonElement value = request.getAsJsonObject("headers").get(name);
        return value == null ? null : value.getAsString();
    }

    /** Waits for a Retrofit callback, letting the main looper run meanwhile. */
    private static class Result<T> implements retrofit.Callback<T> {
        private volatile boolean done;
        /**
         * Visible within the package, unlike in ApiSessionTest, so the tests read value and error
         * straight after await.
         */
        volatile T value;
        volatile RetrofitError error;

        @Override
        public void success(T t, Response response) {
            value = t;
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            done = true;
        }

        /**
         * Waits for either callback and returns this without throwing, which leaves the caller to
         * check value or error.
         */
        Result<T> await() {
            GameHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }
}
