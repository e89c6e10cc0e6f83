// Stand-in for React Native's NetworkingModule: React Native's native libraries can't run under
// Robolectric. JS's HTTP requests (fetch) go through an OkHttp client built with these interceptors;
// no JS runs here, so whoever plays the JS host calls sendRequest and reads the answer from the
// emitted events.
package com.facebook.react.modules.network;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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

    /**
     * Sends a JS request: headers are [name, value] pairs, body the text sent (or null). The answer
     * comes as the events "didReceiveNetworkResponse" [requestId, status, url],
     * "didReceiveNetworkData" [requestId, body text] and "didCompleteNetworkResponse" [requestId,
     * error message or null].
     */
    @ReactMethod
    public void sendRequest(String method, String url, final int requestId, ReadableArray headers, String body) {
        Request.Builder request = new Request.Builder().url(url);
        String type = null;
        for (int i = 0; i < headers.size(); i++) {
            ReadableArray header = headers.getArray(i);
            request.addHeader(header.getString(0), header.getString(1));
            if ("content-type".equalsIgnoreCase(header.getString(0))) {
                type = header.getString(1);
            }
        }
        request.method(method, body == null ? null : RequestBody.create(type == null ? null : MediaType.parse(type), body));
        client.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                emit("didCompleteNetworkResponse", requestId, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This event carries no headers here; React Native's sends [requestId, status,
                // headers map, url].
                WritableArray answer = Arguments.createArray();
                answer.pushInt(requestId);
                answer.pushInt(response.code());
                answer.pushString(response.request().url().toString());
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("didReceiveNetworkResponse", answer);
                emit("didReceiveNetworkData", requestId, response.body().string());
                emit("didCompleteNetworkResponse", requestId, null);
            }
        });
    }

    private void emit(String eventName, int requestId, String value) {
        WritableArray data = Arguments.createArray();
        data.pushInt(requestId);
        data.pushString(value);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }
}
