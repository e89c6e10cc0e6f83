/*
 * Static helpers that configure a Retrofit 1 RestAdapter.Builder for the Lanravo backend. setup or
 * setupTransactions picks the endpoint from LanravoPreferences, and setClientRetry installs an
 * OkHttp 3 client carrying the shared LanravoInterceptor, certificate pinning and timeouts. The
 * get*Instance methods turn a built RestAdapter into API proxies. Endpoint and client are set on
 * the same builder before it is built, so both steps must run before any proxy is created.
 */
package com.lanravo.api;

import android.content.Context;

import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.util.LanravoPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit.RestAdapter;

public class LanravoClient {
    /**
     * Throws so that even reflective instantiation fails; the class holds only static helpers.
     */
    private LanravoClient() {
        throw new RuntimeException("LanravoClient should only be used statically");
    }

    public static void setup(RestAdapter.Builder b, LanravoPreferences mPreferences, Context context) {
        b.setEndpoint(mPreferences.getLanravoGameUrl());
    }

    public static void setupTransactions(RestAdapter.Builder b, LanravoPreferences mPreferences, Context context) {
        // Same as setup, but it points the builder at the payment URL instead of the game URL.
        b.setEndpoint(mPreferences.getLanravoPaymentUrl());
    }

    public static LanravoApi getApiInstance(RestAdapter restAdapter) {
        // Retrofit builds a proxy whose methods send requests through the adapter's endpoint and
        // client.
        return restAdapter.create(LanravoApi.class);
    }

    public static PaymentApi getPaymentApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(PaymentApi.class);
    }

    public static UserApi getUserApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(UserApi.class);
    }

    public static void setClientRetry(RestAdapter.Builder b, ApiCommon apicommon, LanravoPreferences mPreferences) {
        //Set Up Client
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        // Creator.create() returns its one stored interceptor, so headers and the token set on
        // that instance elsewhere reach requests sent by this client.
        okHttpBuilder.interceptors().add(new LanravoInterceptor.Creator().create());
        okHttpBuilder.retryOnConnectionFailure(true);

        // Pinning is skipped for custom environments so hosts outside the pinned patterns can
        // still be reached; otherwise only certificates matching these pins are accepted for the
        // listed Lanravo hosts.
        if (!mPreferences.isCustomEnvironment()) {
            okHttpBuilder.certificatePinner(new CertificatePinner.Builder()
                    .add("*.lanravo.com", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.ts.lanravo.com", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.ts.staging.lanravo.com", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.staging.lanravo.com", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .build());
        }

        // Connect, read and write each time out after 30 seconds; these limits apply to each
        // network call the interceptor makes through chain.proceed.
        okHttpBuilder.connectTimeout(DEFAULT_CONNECTION_TIMEOUT_SECS, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_SOCKET_TIMEOUT_SECS, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_SOCKET_TIMEOUT_SECS, TimeUnit.SECONDS);

        OkHttpClient client = okHttpBuilder.build();
        b.setClient(new Ok3Client(client));
    }

    private static final int DEFAULT_CONNECTION_TIMEOUT_SECS = 30;
    private static final int DEFAULT_SOCKET_TIMEOUT_SECS = 30;

}
