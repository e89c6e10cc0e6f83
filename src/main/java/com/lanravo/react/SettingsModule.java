package com.lanravo.react;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.lanravo.util.LanravoPreferences;

/**
 * Gives JavaScript the SDK's own settings file, so the flags JS keeps there are the ones native
 * code reads, e.g. "needsDepositInfoSKZ" for LanravoPreferences.shouldForceSaveAccount.
 */
public class SettingsModule extends ReactContextBaseJavaModule {

    private final SharedPreferences mPrefs;

    public SettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // This is the same file LanravoPreferences names, so native code reading that file sees
        // what JS writes here.
        mPrefs = reactContext.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        // The JS side must look the module up by this exact name.
        return "SettingsManager";
    }

    /**
     * Stores every entry of the map under its key: booleans as booleans, numbers as floats and
     * strings as strings; a null value removes the key. Example: {needsDepositInfoSKZ: true}.
     */
    @ReactMethod
    public void setValues(ReadableMap values) {
        SharedPreferences.Editor editor = mPrefs.edit();
        ReadableMapKeySetIterator iterator = values.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (values.getType(key)) {
                case Boolean:
                    editor.putBoolean(key, values.getBoolean(key));
                    break;
                case Number:
                    // Every number becomes a float, so 3 reads back as 3.0 and large integers lose
                    // precision, e.g. 16777217 is stored as 16777216.
                    editor.putFloat(key, (float) values.getDouble(key));
                    break;
                case String:
                    editor.putString(key, values.getString(key));
                    break;
                case Null:
                    editor.remove(key);
                    break;
                default:
                    // Maps and arrays are not kept.
                    break;
            }
        }
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // following getValue already sees them.
        editor.apply();
    }

    /**
     * Answers with the stored value of key, or null when nothing is stored under it.
     */
    @ReactMethod
    public void getValue(String key, Callback callback) {
        // Returns the type as stored: boolean, float or string for values set through setValues.
        callback.invoke(mPrefs.getAll().get(key));
    }
}
