// Stand-in for the React Native PayPal package: a payment service, and React Native can't run under
// Robolectric. It registers the PayPal module, which never pays; no payment is ever in flight, so an
// activity result handed to it (the host's PayPal request code) changes nothing.
package br.com.vizir.rn.paypal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class PayPalPackage implements ReactPackage {

    public PayPalPackage(Activity activity, int paymentRequestCode) {
    }

    public void updateContext(Activity activity) {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new PayPal(reactContext));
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
