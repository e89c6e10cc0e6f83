// Stand-in for React Native's ReactInstanceManager: its builder fails in SoLoader under Robolectric
// (the bridge needs Android-only native libraries) and the JS bundle is not part of the project. This
// one runs no JS: it keeps the packages it was given, makes no React context of its own
// (getCurrentReactContext() is null until a test plays the JS host with setupReactContext), and
// hands a back press straight to the host's default handler.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private DefaultHardwareBackBtnHandler mDefaultBackButtonHandler;
    private ReactContext mCurrentReactContext;

    private ReactInstanceManager(List<ReactPackage> packages, boolean useDeveloperSupport) {
        mPackages = packages;
        mDevSupportManager = new DevSupportManager(useDeveloperSupport);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * No JS runs, so there is no React context unless a test set one up (setupReactContext).
     */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Stand-in only: what React Native does once its JS bundle has loaded, done by a test that plays
     * the JS host: builds the native modules of this manager's packages with the given context, makes
     * it the current React context and tells the listeners.
     */
    public void setupReactContext(ReactApplicationContext context) {
        for (ReactPackage reactPackage : mPackages) {
            context.addNativeModules(reactPackage.createNativeModules(context));
        }
        mCurrentReactContext = context;
        // A listener may remove itself while it is told.
        for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
            listener.onReactContextInitialized(context);
        }
    }

    public List<ReactPackage> getPackages() {
        return mPackages;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonHandler) {
        mDefaultBackButtonHandler = defaultBackButtonHandler;
    }

    public void onHostPause(Activity activity) {
    }

    /**
     * There is no JS to take the back press, so the host's default handling runs.
     */
    public void onBackPressed() {
        if (mDefaultBackButtonHandler != null) {
            mDefaultBackButtonHandler.invokeDefaultOnBackPressed();
        }
    }

    /**
     * No JS, so no developer menu: does nothing.
     */
    public void showDevOptionsDialog() {
    }

    public static class Builder {

        private final List<ReactPackage> mPackages = new ArrayList<>();
        private boolean mUseDeveloperSupport;

        /**
         * Ignored here, as are the module name, lifecycle state, bundle file and asset name.
         */
        public Builder setApplication(Application application) {
            return this;
        }

        public Builder setJSMainModuleName(String jsMainModuleName) {
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            return this;
        }

        /**
         * Never checks that an application or a JS bundle was set, where React Native's build()
         * fails without them.
         */
        public ReactInstanceManager build() {
            return new ReactInstanceManager(mPackages, mUseDeveloperSupport);
        }
    }
}
