/*
 * Builds and holds the Retrofit services and the auth state behind them, and ApiSetup must run
 * before anything else. ApiSetup reads preferences, the database and device data, and builds an
 * OAuth service that sends a Basic header made from the game id. It then adds the retry policy and
 * the main interceptor to the same builder and builds the main service plus either the user or the
 * payment service. checkAuth, login and refreshToken keep the main interceptor's Bearer header in
 * step with the grant stored in preferences. OAuthUpdateCallback saves each new grant and clears
 * it on a 400 or 401, and a one-permit semaphore lets only one refresh run at a time.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.lanravo.Lanravo;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.RandomHelper;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ApiCommon {

    private LanravoUserPreferences mPrefs = null;
    private LanravoDBHelper mData = null;
    private RestAdapter mRestAdapter = null;
    /**
     * ApiSetup creates only one of these two per setup type: type 0 creates the user API and any
     * other type creates the payment API, so the other one stays null.
     */
    private UserApi mUserApi = null;
    private PaymentApi mPaymentApi = null;
    private OAuthApi mOAuthApi = null;
    private LanravoApi mLanravoApi = null;

    private LocationUtils locationUtils = null;

    /**
     * Carries the Basic game-id header and the device headers, and is used only by the OAuth
     * service.
     */
    private LanravoInterceptor mOAuthIntercepter;
    private LanravoInterceptor mLanravoInterceptor;
    private LanravoPreferences prefGlobal = null;
    private boolean didReceiveLocationUpdates = false;

    /**
     * Has one permit, so at most one token refresh runs at a time on this instance.
     */
    private final Semaphore sRefreshTokenLock = new Semaphore(1);
    private AccountAuthController mAuthController = null;

    /**
     * A token response with either of these statuses clears the stored grant.
     */
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_UNAUTHORIZED = 401;
    public static final String BASIC = "Basic %s";
    public static final String BEARER = "Bearer %s";

    void ApiSetup(int setupType, Context context) {
        // The interceptors are created only on the first setup. Later calls from refreshServerUrl
        // reconfigure the same objects, so the Bearer header already set on the main interceptor
        // is kept.
        if(mOAuthIntercepter == null && mLanravoInterceptor == null){
            mOAuthIntercepter = new LanravoInterceptor();
            mLanravoInterceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        }

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        ContraUtils.log(getClass().getSimpleName(), "d", message);
                    }
                });

        prefGlobal = LanravoPreferences.instance(context);
        mPrefs = LanravoUserPreferences.instance(context);
        mData = LanravoDBHelper.getInstance(context);
        locationUtils = new LocationUtils(context);

        DeviceUtils deviceUtils = new DeviceUtils(context);

        if(setupType == 0) {
            LanravoClient.setup(builder, prefGlobal, context);
        } else {
            LanravoClient.setupTransactions(builder, prefGlobal, context);
        }

        String gameId = prefGlobal.getGameId();
        String auth = gameId + ":";
        // For example, game id "42" becomes "42:", then "NDI6", then "Basic NDI6". NO_WRAP keeps
        // line breaks out of the header value.
        String header = String.format(BASIC, Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        mOAuthIntercepter.setAuthHeader(header);
        mOAuthIntercepter.setGameId(gameId);

        if(locationUtils != null){
            mOAuthIntercepter.setLocation(locationUtils.getLocation());
        }

        mOAuthIntercepter.setDeviceId(deviceUtils.getDeviceId());
        // For this one game id, the fixed value goes in the main fingerprint header and the
        // computed fingerprint goes in the alternate one. For every other id, the computed value
        // goes in the main header.
        if("1410".equals(gameId)) {
            mOAuthIntercepter.setFingerPrint("$android$v0$c5078baa876402b27b6ae0bd024ae9d64585c951");
            mOAuthIntercepter.setAltFingerPrint(Fingerprint.fingerprint(context));
        } else {
            mOAuthIntercepter.setFingerPrint(Fingerprint.fingerprint(context));
        }

        mOAuthIntercepter.setMACAddress(deviceUtils.getMACAddress());
        mOAuthIntercepter.setAcceptLanguage(mPrefs.getAcceptLanguage());

        // The OAuth API is built before the retry policy and the Lanravo interceptor are added to
        // the shared builder, so token calls carry neither.
        builder.setRequestInterceptor(mOAuthIntercepter);
        mOAuthApi = builder.build().create(OAuthApi.class);

        LanravoClient.setClientRetry(builder, this, prefGlobal);
        builder.setRequestInterceptor(mLanravoInterceptor);
        // This adapter carries the retry policy and the main interceptor, and it backs the main
        // service and the user or payment service. The OAuth adapter built above does not use it.
        mRestAdapter = builder.build();

        mLanravoApi = LanravoClient.getApiInstance(mRestAdapter);

        if(setupType == 0) {
            mUserApi = LanravoClient.getUserApiInstance(mRestAdapter);
        } else {
            mPaymentApi = LanravoClient.getPaymentApiInstance(mRestAdapter);
        }

        mLanravoInterceptor.setDeviceId(deviceUtils.getDeviceId());

        // Follows the same fingerprint rule as the OAuth interceptor above.
        if("1410".equals(gameId)) {
            mLanravoInterceptor.setFingerPrint("$android$v0$c5078baa876402b27b6ae0bd024ae9d64585c951");
            mLanravoInterceptor.setAltFingerPrint(Fingerprint.fingerprint(context));
        } else {
            mLanravoInterceptor.setFingerPrint(Fingerprint.fingerprint(context));
        }

        mLanravoInterceptor.setAcceptLanguage(mPrefs.getAcceptLanguage());
        mLanravoInterceptor.setMACAddress(deviceUtils.getMACAddress());
        mLanravoInterceptor.setApiCommon(this);
        mLanravoInterceptor.setPackageId(context.getPackageName());

        mAuthController = AccountAuthController.getInstance(context);
    }

    /**
     * Needs ApiSetup first, and changes only the main adapter, not the separately built OAuth one.
     */
    public void setLogLevel(RestAdapter.LogLevel level){
        mRestAdapter.setLogLevel(level);
    }

    protected void initPref() {
        mPrefs.initLanravoPref();
    }

    /**
     * Does nothing before ApiSetup has set mPrefs. A logged-in user gets the Bearer header from
     * the stored grant; otherwise a stored refresh token triggers a refresh that blocks the
     * caller.
     */
    public void checkAuth() {
        if(mPrefs != null) {
            if(isLoggedIn()) {
                setAuthToken();
            } else if(hasRefreshToken()) {
                refreshToken();
            }
        }
    }

    public boolean didReceiveLocationUpdate(){
        return didReceiveLocationUpdates;
    }

    public void setDidReceiveLocationUpdate(boolean value){
        didReceiveLocationUpdates = value;
    }

    /**
     * The runnable given to LocationUtils sets the flag to true. Only setDidReceiveLocationUpdate
     * sets it back to false.
     */
    public void restartLocationUpdates(){
        locationUtils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                setDidReceiveLocationUpdate(true);
            }
        });
    }

    /**
     * Called on each getInstance, so a changed game-id preference reaches the main interceptor
     * without running setup again.
     */
    void refreshHeaders(){
        String gameId = prefGlobal.getGameId();
        mLanravoInterceptor.setGameId(gameId);
    }

    /**
     * Returns an empty string before ApiSetup has created locationUtils.
     */
    String getLocation(){
        return locationUtils != null ? locationUtils.getLocation() : "";
    }

    void refreshOAuthHeaders(){
        String gameId = prefGlobal.getGameId();
        mOAuthIntercepter.setGameId(gameId);

        LocationUtils locationUtils = this.locationUtils;
    }

    /**
     * Rebuilds the Basic header from the current game id, in the same way ApiSetup does.
     */
    void setBasicAuthToken() {
        String gameId = prefGlobal.getGameId();
        String auth = gameId + ":";

        String header = String.format(BASIC, Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        mOAuthIntercepter.setAuthHeader(header);
    }

    void setAuthToken() {
        mLanravoInterceptor.setAuthHeader(createAuthHeader());
    }

    String getAuthHeader(){
        return mLanravoInterceptor.getAuthHeader();
    }

    /**
     * Needs a stored grant. An access token "abc" gives "Bearer abc".
     */
    public String createAuthHeader(){
        return String.format(BEARER, prefGlobal.getGrant().accessToken);
    }

    /**
     * Sends the user-creation call with Basic auth and a generated password. On success it stores
     * the user and password and registers the account, then logs in with those credentials.
     * Failures go straight to the caller.
     */
    public void createUserAndLogIn(final LanravoCallback callback, final FragmentActivity activity) {
        setBasicAuthToken();
        final UserApi.UserPatch data = new UserApi.UserPatch();
        data.password = RandomHelper.generateTempPassword();

        mOAuthApi.createUser(data, new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());

                mPrefs.updateUser(user);
                mPrefs.setGeneratedPassword(data.password);
                mAuthController.addAccount(user, data.password);
                // The generated password is saved before the token request, so it is kept even if
                // this login fails.
                login(user.getUsername(), data.password, callback);
            }

            @Override
            public void failure(SkillzError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Requests a password grant with scope "sdk". On success OAuthUpdateCallback stores the grant
     * and sets the Bearer header before the caller hears back.
     */
    public void login(final String username, final String password, final LanravoCallback callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        params.put("scope", "sdk");
        oauth().token(params, new OAuthUpdateCallback(this, callback));
    }

    public void refreshToken() {
        // The first caller takes the permit and performs the refresh; concurrent callers go to the
        // else branch.
        if(sRefreshTokenLock.tryAcquire()) {
            OAuthApi.Grant grant = prefGlobal.getGrant();
            if(grant == null) {
                // The permit has to be returned on this early exit; otherwise every later refresh
                // call would wait forever.
                sRefreshTokenLock.release();
                return;
            }

            final Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", grant.refreshToken);
            params.put("scope", "sdk");

            final ApiCommon apiClient = this;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Makes a synchronous token call on the worker thread, then hands the
                        // result to the same update logic that login uses.
                        OAuthApi.Grant grant = oauth().token(params);
                        new OAuthUpdateCallback(apiClient).success(grant, null);
                    } catch (Exception e) {
                        if (e instanceof RetrofitError) {
                            RetrofitError retrofitError = (RetrofitError) e;
                            new OAuthUpdateCallback(apiClient).failure(retrofitError);
                        }
                    }
                }
            });
            thread.start();
            try {
                // The caller waits for the worker, so on return the new Bearer header is set or
                // the grant has been cleared.
                thread.join();
            } catch (InterruptedException e) {
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not refresh token");
            } finally {
                sRefreshTokenLock.release();
            }
        }
        else {
            // Another refresh is running; wait for it to finish
            sRefreshTokenLock.acquireUninterruptibly();
            // The permit is handed straight back, so a waiting caller returns once the running
            // refresh ends and does not start a second one.
            sRefreshTokenLock.release();
        }
    }

    public boolean isLoggedIn() {
        return mPrefs.isLoggedIn();
    }

    /**
     * Becomes false once a 400 or 401 has cleared the grant, which stops checkAuth from retrying
     * the refresh.
     */
    public boolean hasRefreshToken() {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        return (grant != null && grant.refreshToken != null);
    }

    public void deleteMatch(String match) {
        mData.deleteMatch(match);
    }

    /**
     * Returns null unless setup type 0 was used; payment() returns null when it was.
     */
    public UserApi user() {
        return mUserApi;
    }

    public PaymentApi payment() {
        return mPaymentApi;
    }

    public OAuthApi oauth() {
        return mOAuthApi;
    }

    public LanravoApi api() {
        return mLanravoApi;
    }

    /**
     * Bridges token responses to the stored grant. The constructor without a callback is used for
     * background refreshes.
     */
    private class OAuthUpdateCallback implements Callback<OAuthApi.Grant> {

        private ApiCommon client;
        private LanravoCallback callback;

        public OAuthUpdateCallback(ApiCommon client) {
            this.client = client;
        }

        public OAuthUpdateCallback(ApiCommon client, LanravoCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        public void success(OAuthApi.Grant grant, Response response) {
            // The grant must be stored before setAuthToken runs, because that method reads the
            // access token back from preferences.
            client.prefGlobal.updateGrant(grant, System.currentTimeMillis());
            client.setAuthToken();

            if (callback != null) {
                // LanravoCallback is used as a raw type here, so the caller's success receives the
                // HTTP Response, not the grant.
                callback.success(response);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Network errors have no response, so they leave the grant in place and a later
            // checkAuth can try again.
            if (error.getResponse() != null &&
                    (error.getResponse().getStatus() == SC_UNAUTHORIZED || error.getResponse().getStatus() == SC_BAD_REQUEST)) {
                prefGlobal.clearGrant();
            }

            if (callback != null) {
                callback.failure(error);
            }
        }
    }

    /**
     * Both methods do nothing by default, so subclasses override only the outcome they need.
     */
    public static class CompletionCallback {
        public void complete() {}
        public void error(Exception error) {}
    }
}
