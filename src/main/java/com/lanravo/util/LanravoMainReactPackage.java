package com.lanravo.util;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.shell.MainReactPackage;
import com.lanravo.api.LanravoInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * React Native's core package, with its networking module built on LanravoInterceptor, so JS
 * requests carry the same headers, token refresh and retries as the native API calls.
 */
public class LanravoMainReactPackage extends MainReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // The stock networking module is left out and replaced by the intercepted one below.
        for (NativeModule module : super.createNativeModules(reactContext)) {
            // instanceof also drops any subclass, so no other networking module stays next to the
            // new one.
            if (!(module instanceof NetworkingModule)) {
                modules.add(module);
            }
        }
        // Only one module of this type is registered, and it is built with the interceptor.
        modules.add(new NetworkingModule(reactContext,
                Collections.<NetworkInterceptorCreator>singletonList(new LanravoInterceptor.Creator())));
        return modules;
    }
}
