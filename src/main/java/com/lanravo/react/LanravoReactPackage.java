/*
 * Supplies React Native with the app's custom view managers and native modules when the bridge
 * asks for them. The bridge calls createViewManagers and createNativeModules with its application
 * context, and each call returns a new list of new instances.
 */
package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Lanravo view managers and native modules with React Native.
 */
public class LanravoReactPackage implements ReactPackage {
    /**
     * No JavaScript modules are declared, so this returns an immutable empty list.
     */
    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    /**
     * Each view manager is created here with no constructor arguments; the context passed in is
     * not handed to them.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> modules;
        modules = new ArrayList<>();
        modules.add(new BeveledButtonViewManager());
        modules.add(new PlayButtonViewManager());
        modules.add(new LabelViewManager());
        modules.add(new ParticleViewManager());
        modules.add(new ParticleCellManager());
        modules.add(new MaskedViewManager());
        modules.add(new SpotlightMaskedViewManager());
        return modules;
    }

    /**
     * Every module receives the same bridge context. JavaScript finds each one by the name from
     * its getName, such as SKZAPIManager, so those names must differ from one another.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules;
        modules = new ArrayList<>();
        modules.add(new LanravoModule(reactContext));
        modules.add(new ReactUserManagerModule(reactContext));
        modules.add(new ReactVersusManagerModule(reactContext));
        modules.add(new ReactStyleManagerModule(reactContext));
        modules.add(new LoadingIndicatorModule(reactContext));
        modules.add(new LanravoAPIManagerModule(reactContext));
        modules.add(new SettingsModule(reactContext));
        return modules;
    }
}
