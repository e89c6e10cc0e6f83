// Stand-in for the React Native in-app billing package: an app-store billing service, and React
// Native can't run under Robolectric. Nothing is ever bought through it: it registers no modules, and
// an activity result handed to it (the host's billing request code) changes nothing.
package com.idehub.Billing;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class InAppBillingBridgePackage implements ReactPackage {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
