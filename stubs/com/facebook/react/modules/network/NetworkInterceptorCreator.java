// Stand-in for React Native's NetworkInterceptorCreator: React Native's networking module can't run
// under Robolectric and there is no JS fetch; makes an OkHttp interceptor for JS traffic.
package com.facebook.react.modules.network;

import okhttp3.Interceptor;

public interface NetworkInterceptorCreator {
    Interceptor create();
}
