/*
 * Adds Lanravo identity headers to outgoing requests and retries them. As a Retrofit
 * RequestInterceptor it adds the headers through RequestFacade. As an OkHttp Interceptor it
 * rebuilds each request to a .lanravo.com host with the same headers and sends it, then decides
 * from the status and error name whether to stop, refresh the token, re-read the device location
 * or retry after a delay. Header values live in static fields written by the instance setters, so
 * all instances share them, while the auth token is per instance and guarded by synchronized
 * accessors. Creator hands out one stored instance, so the token is shared too.
 */
package com.lanravo.api;

import android.os.Build;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RequestInterceptor;

public class LanravoInterceptor implements RequestInterceptor, Interceptor {

    /**
     * Caps on the OkHttp loop: attempts counts sends that threw, attemptsOnAuth counts token
     * refreshes, and the loop stops once either passes its cap.
     */
    private static final int MAX_API_ATTEMPTS = 2;
    private static final int MAX_SERVER_ATTEMPTS = 3;
    /**
     * Default delay in milliseconds between failed sends; it is replaced by the
     * X-Lanravo-Retry-After value whenever a response carries that header.
     */
    private static final int RETRY_DEFAULT = 1500;
    private static final String SDK_VERSION = "19.0.9.11";

    private static String gameId;
    private static String location;
    private static String fingerPrint;
    private static String altFingerPrint;
    private static String serverURL;
    private static String MACAddress;
    private static String packageId;
    private static ApiCommon apiCommon;
    private static String acceptLanguage;
    private static String deviceId;

    /**
     * Value of the Authorization header, read again on each attempt so that a refreshed token is
     * picked up.
     */
    private String mAuth;
    /**
     * One permit shared by all threads: the thread that wins it starts a location update, and that
     * update's callback releases it. Other threads hitting a stale-location error wait for that
     * same update instead of starting their own.
     */
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    /**
     * Error names that end the loop and return the response as is, whatever its status code.
     */
    private static final String[] NO_RETRY_ERRORS = new String[]{
            "JOIN_NEEDS_FULL_REG",
            "INVALID_JOINTOURNAMENT_REQUEST",
            "JOIN_ALREADY_PLAYING_SYNC",
            "JOIN_INSUFFICIENT_FUND",
            "DEPOSIT_ERROR",
            "DEPOSIT_DUPLICATE_PAYMENT_INFO",
            "OFFER_EXPIRED",
            "DEPOSIT_BAD_OFFER",
            "DEPOSIT_PROMO_INVALID",
            "DEPOSIT_PENDING_WITHDRAWAL",
            "CREDIT_CARD_DEPOSIT_DISABLED",
            "INVALID_USER_ID",
            "PARAMETER_VALIDATION_ERROR"
    };

    /**
     * Adds the headers through Retrofit's RequestFacade using addHeader, and unlike
     * addLanravoHeaders sets no Content-Type. Location is skipped when null or empty, and the
     * alternate fingerprint is skipped when null.
     */
    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Authorization", mAuth);
        if (location != null && !"".equals(location)) {
            request.addHeader("X-Lanravo-Location", location);
        }
        LanravoPreferences preferences = LanravoPreferences.instance();
        request.addHeader("X-Lanravo-Fingerprint", fingerPrint);
        if (altFingerPrint != null) {
            request.addHeader("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
        }
        request.addHeader("X-Lanravo-Ota-Version", preferences.getOTAVersion());
        request.addHeader("X-Lanravo-Sdk-Version", SDK_VERSION);
        request.addHeader("X-Lanravo-Device-Id", deviceId);
        request.addHeader("X-Lanravo-Platform", "Android");
        request.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
        request.addHeader("X-Lanravo-Device", Build.MODEL);
        request.addHeader("X-Lanravo-Game", gameId);
        request.addHeader("X-Lanravo-Android-Package-Id", packageId);
        request.addHeader("Accept-Language", acceptLanguage);
    }


    /**
     * Sends the request through the OkHttp chain and returns the server's response, or a locally
     * built code-0 response when the host is unusable or nothing was stored. Throws IOException
     * once three sends in a row have thrown.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        // Blank hosts and the literal hosts "null" and "undefined" get a code-0 response built
        // without any network call, so callers see a failure instead of an exception.
        if (request.url() == null || host.equals("") || host.equals("null") || host.equals("undefined")) {
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Invalid request, please try again");
            return new Response.Builder()
                    .code(0)
                    .protocol(Protocol.HTTP_1_1)
                    .message("LanravoInterceptor Failure")
                    .body(body)
                    .request(request)
                    .build();
        }

        // Hosts outside .lanravo.com get one plain attempt without Lanravo headers; an IOException
        // falls through to the retry loop, which also sends them without Lanravo headers.
        boolean lanravoHost = host.endsWith(".lanravo.com");
        // Example: api.lanravo.com counts as a Lanravo host, while bare lanravo.com does not,
        // because the suffix check includes the leading dot.
        if (!lanravoHost) {
            // This is an external request.  Attempt once.  In case of an IOException,
            // fall through to the retry loop below.
            try {
                Response externalResponse = chain.proceed(request);
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("REQUEST %s", request.url().toString()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("RESPONSE %d", externalResponse.code()));
                if (externalResponse != null) {
                    return externalResponse;
                }
                ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
                return new Response.Builder()
                        .code(0)
                        .protocol(Protocol.HTTP_1_1)
                        .message("LanravoInterceptor Failure")
                        .body(body)
                        .request(request)
                        .build();
            } catch (IOException e) {
                // continue with the logic below.
            }
        }

        // attemptsOnAuth rises only when this thread refreshes the token and attempts only when a
        // send throws; every other outcome leaves the loop through a break.
        int attemptsOnAuth = 1;
        Response response = null;
        int retryTime = RETRY_DEFAULT;
        int attempts;
        // Trace for repeated 401s: the first refreshes and sets attemptsOnAuth to 2, the second
        // refreshes and sets it to 3, and the loop condition then fails, returning the last 401
        // response after three sends.
        for (attempts = 1; attempts <= MAX_SERVER_ATTEMPTS && attemptsOnAuth <= MAX_API_ATTEMPTS; ) {
            try {
                // Headers are rebuilt on every pass, so a token refreshed on the previous pass
                // replaces the old Authorization value.
                Request lanravoRequest = lanravoHost ? addLanravoHeaders(request) : request;
                // Token captured before the send and compared after a 401, to learn whether
                // another thread has already refreshed it.
                String oldAuthHeader = getAuthHeader();
                response = chain.proceed(lanravoRequest);

                // Checks run in order: a declined deposit or a no-retry error name is matched
                // before 401, so a 401 carrying one of those names is returned without a refresh.
                if (response.headers() != null) {
                    // If there is an retry header, set our backoff off that value, otherwise use fallback
                    if (response.header("X-Lanravo-Retry-After") != null) {
                        // The value is used as milliseconds for Thread.sleep; a non-numeric value
                        // throws NumberFormatException, which the catch below handles like a
                        // failed send.
                        retryTime = Integer.valueOf(response.header("X-Lanravo-Retry-After"));
                    }
                    // Do nothing with response code 200ish (SUCCESS)
                    if (response.code() >= 200 && response.code() < 300) {
                        break;
                    } else if (isDeclinedDepositResponse(response)) {
                        // don't retry declined deposits
                        break;
                    } else if (isNonRetryErrorResponse(response)) {
                        break;
                    } else if (response.code() == ApiCommon.SC_UNAUTHORIZED) {
                        // Unauthorized request, attempt a refresh token
                        // We only want to attempt one token refresh, if other threads are being used
                        if (oldAuthHeader.equals(getAuthHeader())) {
                            // Only a thread that still sees its original token refreshes. If the
                            // token changed while the request was in flight, the loop resends with
                            // the new token without counting an auth attempt.
                            apiCommon.refreshToken();
                            attemptsOnAuth++;
                        }
                        // Skips the final break so the request is sent again with the current
                        // token.
                        continue;
                    } else if (response.code() == 403) {
                        // A 403 is returned without any retry.
                        break;
                    } else if (!isStaleLocationResponse(response)) {
                        // Any other non-2xx status that is not a stale-location 409 is returned as
                        // is.
                        break;
                    } else {
                        // Refresh the location and send the request once more
                        ContraUtils.log(this.getClass().getSimpleName(), "i", "Received Stale Location Error");
                        // Stale-location path: one resend with a fresh location, after which the
                        // break below returns that response whatever its status.
                        final LocationUtils locationUtils = new LocationUtils(HomeActivity.getHomeActivity());
                        // Trace with two threads: A wins tryAcquire and starts updates while B
                        // fails it. Both then block in acquireUninterruptibly until the callback
                        // releases the permit, and whichever gets it reads the location and
                        // releases it for the other.
                        if (sLocationSemaphore.tryAcquire()) {
                            locationUtils.startLocationUpdates(new Runnable() {
                                @Override
                                public void run() {
                                    sLocationSemaphore.release();
                                }
                            });
                        }
                        sLocationSemaphore.acquireUninterruptibly();
                        // Writes the shared static location, so later requests from all threads
                        // carry the refreshed value.
                        location = locationUtils.getLocation();
                        sLocationSemaphore.release();
                        ContraUtils.log(this.getClass().getSimpleName(), "i", String.format("Retry Location Header: %s", request.header("X-Lanravo-Location")));
                        // addLanravoHeaders reads the static location, so the resent request
                        // carries the value just fetched.
                        request = lanravoHost ? addLanravoHeaders(request) : request;
                        response = chain.proceed(request);
                    }
                }
                break;
            } catch (Exception e) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Request failed");
                // Trace: when the first and second sends throw, the loop sleeps retryTime and
                // retries. When the third throws, attempts becomes 4, past the cap, and the
                // failure is rethrown.
                attempts++;
                if (attempts <= MAX_SERVER_ATTEMPTS) {
                    try {
                        Thread.sleep(retryTime);
                        continue;
                    } catch (InterruptedException interruptException) {
                        ContraUtils.log(this.getClass().getSimpleName(), "e", interruptException, "Interrupted Exception");
                    }
                }
                // Only the message is kept; the original exception's type and stack trace are not
                // chained.
                throw new IOException(e.getMessage());
            }
        }

        // Falls back to a code-0 response when no response was stored.
        if (response != null) {
            return response;
        } else {
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
            return new Response.Builder()
                    .code(0)
                    .protocol(Protocol.HTTP_1_1)
                    .body(body)
                    .message("LanravoInterceptor Failure")
                    .request(request)
                    .build();
        }
    }

    /**
     * Creates the interceptor on the first call and returns that same object afterwards. Clients
     * built through LanravoClient, and any other caller of create(), therefore share its token.
     */
    public static class Creator implements NetworkInterceptorCreator {

        private static LanravoInterceptor sLanravoInterceptor;

        @Override
        public Interceptor create() {
            if (sLanravoInterceptor == null) {
                sLanravoInterceptor = new LanravoInterceptor();
            }

            return sLanravoInterceptor;
        }
    }

    /**
     * Copies the request and sets the Lanravo headers with header(), which replaces any earlier
     * value, so rebuilding an already rebuilt request leaves one copy of each header. Location is
     * set only when non-empty and the alternate fingerprint only when non-null; otherwise whatever
     * the request already carried is kept.
     */
    private Request addLanravoHeaders(Request request) {
        LanravoPreferences preferences = LanravoPreferences.instance();

        Request.Builder newRequest = request.newBuilder();
        if (location != null && !"".equals(location)) {
            newRequest = newRequest.header("X-Lanravo-Location", location);
        }

        if (altFingerPrint != null) {
            newRequest = newRequest.header("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
        }

        newRequest = newRequest.header("Authorization", mAuth)
                .header("X-Lanravo-Fingerprint", fingerPrint)
                .header("X-Lanravo-Sdk-Version", SDK_VERSION)
                .header("X-Lanravo-Ota-Version", preferences.getOTAVersion())
                .header("X-Lanravo-Device-Id", deviceId)
                .header("X-Lanravo-Platform", "Android")
                .header("X-Lanravo-OS-Version", Build.VERSION.RELEASE)
                .header("X-Lanravo-Device", Build.MODEL)
                .header("Content-Type", "application/json")
                .header("X-Lanravo-Game", gameId)
                .header("X-Lanravo-Android-Package-Id", packageId)
                .header("Accept-Language", acceptLanguage);

        return newRequest.build();
    }

    /**
     * True only for a 409 whose error names a stale, missing or non-cash location; a null Error
     * gives false.
     */
    private boolean isStaleLocationResponse(Response response) {
        if (response.code() != 409) {
            return false;
        }
        com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
        if (error == null) {
            return false;
        }
        return ("JOIN_STALE_LOCATION".equals(error.name) || "JOIN_NO_LOCATION".equals(error.name)|| "JOIN_NO_CASH_LOCATION".equals(error.name));
    }

    /**
     * True only for a 422 whose error name is DEPOSIT_ERROR; a null Error gives false.
     */
    private boolean isDeclinedDepositResponse(Response response) {
        if (response.code() != 422) {
            return false;
        }
        com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
        if (error == null) {
            return false;
        }
        return "DEPOSIT_ERROR".equals(error.name);
    }

    /**
     * Unlike the two checks above, this one ignores the status code: a 400 carrying
     * PARAMETER_VALIDATION_ERROR matches just like a 422 carrying DEPOSIT_ERROR.
     */
    private boolean isNonRetryErrorResponse(Response response) {
        com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
        if (error == null) {
            return false;
        }
        String errorName = error.name;
        for (String noRetryError : NO_RETRY_ERRORS) {
            if (errorName.equals(noRetryError)) {
                return true;
            }
        }
        return false;
    }
    // Setters

    public synchronized void setAuthHeader(String authHead) {
        // Synchronized with getAuthHeader, so a thread comparing tokens after a 401 sees a refresh
        // written by another thread.
        mAuth = authHead;
    }

    public synchronized String getAuthHeader() {
        return mAuth;
    }

    public void setPackageId(String packageId) {
        // These setters are instance methods but write static fields, so a value set through one
        // instance applies to requests from all of them.
        LanravoInterceptor.packageId = packageId;
    }

    public void setGameId(String gameId) {
        LanravoInterceptor.gameId = gameId;
    }

    public void setLocation(String location) {
        LanravoInterceptor.location = location;
    }

    public void setDeviceId(String value) {
        LanravoInterceptor.deviceId = value;
    }

    public void setFingerPrint(String fingerPrint) {
        LanravoInterceptor.fingerPrint = fingerPrint;
    }

    public void setAltFingerPrint(String value) {
        LanravoInterceptor.altFingerPrint = value;
    }

    public void setMACAddress(String value) {
        MACAddress = value;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        LanravoInterceptor.acceptLanguage = acceptLanguage;
    }

    public void setServerURL(String url) {
        LanravoInterceptor.serverURL = url;
    }

    public void setApiCommon(ApiCommon apiCommon) {
        LanravoInterceptor.apiCommon = apiCommon;
    }

}
