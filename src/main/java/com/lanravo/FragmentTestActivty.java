/*
 * Activity stub whose onCreate, getFragmentIntent and navigateTo all throw the RuntimeException
 * from notImplemented; onCreate calls super first.
 */
package com.lanravo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanravo.activity.LanravoInternalActivity;

public class FragmentTestActivty extends LanravoInternalActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw notImplemented();
    }

    public static Intent getFragmentIntent(Context packageContext, Class<? extends Fragment> classImplementation, Bundle config) {
        throw notImplemented();
    }

    public void navigateTo(Fragment fragment) {
        throw notImplemented();
    }

    /**
     * Returns rather than throws, so callers write throw notImplemented() and the compiler accepts
     * methods that must return a value.
     */
    private static RuntimeException notImplemented() {
        return new RuntimeException("FragmentTestActivity should not be used in a live environment");
    }
}
