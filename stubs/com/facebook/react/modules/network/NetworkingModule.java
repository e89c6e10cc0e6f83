// Stand-in for React Native's NetworkingModule: React Native's native libraries can't run under
// Robolectric. JS's HTTP requests would go through an OkHttp client built with these interceptors;
// no JS runs here, so it only builds that client.
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

import okhttp3.OkHttpClient;

public class NetworkingModule extends ReactContextBaseJavaModule {
    private final OkHttpClient client;

    public NetworkingModule(ReactApplicationContext reactContext, List<NetworkInterceptorCreator> interceptorCreators) {
        super(reactContext);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        for (NetworkInterceptorCreator creator : interceptorCreators) {
            builder.addNetworkInterceptor(creator.create());
        }
        client = builder.build();
    }

    @Override
    public String getName() {
        return "Networking";
    }
}
