/*
 * Checks how ReactStyleManagerModule resolves style keys. With nothing set from JS, colors, fonts
 * and gradients come from lanravo_theme.json in the app's assets. After a module instance receives
 * setStyleValues, the keys JS supplied win, while other keys in the same categories still come
 * from the file. The getters are static and take a Context, so values set through one instance are
 * read back without it.
 */
package com.lanravo.react;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ReactStyleManagerModuleTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyNothingSetComesFromTheThemeDataFile() throws Exception {
        InputStream in = context.getAssets().open("lanravo_theme.json");
        // Scanner delimited by "\\A" (start of input) returns the whole stream as one token, so
        // the entire asset is parsed as one JSON object.
        JSONObject file = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());

        // Expected values are read from the file rather than hard-coded, so these checks hold
        // whatever the theme file says for these keys.
        assertEquals(Color.parseColor(file.getJSONObject("colors").getString("textColorError")),
                ReactStyleManagerModule.getColorForConstant("textColorError", context));
        assertEquals(file.getJSONObject("fonts").getString("fontDigital"),
                ReactStyleManagerModule.getFontForConstant("fontDigital", context));
        // The gradient expectation is fixed in the test, and assertArrayEquals also checks the
        // order of the two colors.
        assertArrayEquals(new int[]{Color.parseColor("#2B3A63"), Color.parseColor("#141B2E")},
                ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", context));
    }

    @Test
    public void keySetByJsWinsOverTheThemeDataFile() throws Exception {
        WritableMap colors = Arguments.createMap();
        colors.putString("viewHighlightColor", "#FF0000");
        WritableMap opacities = Arguments.createMap();
        opacities.putDouble("opacitySecondary", 0.25);
        WritableMap styleValues = Arguments.createMap();
        styleValues.putMap("colors", colors);
        styleValues.putMap("opacities", opacities);

        // The map is nested by category ("colors", "opacities"), the shape JS would send.
        new ReactStyleManagerModule(new ReactApplicationContext(context)).setStyleValues(styleValues);

        // "#FF0000" parses to the same int as Color.RED, so this proves the JS string reached the
        // getter.
        assertEquals(Color.RED, ReactStyleManagerModule.getColorForConstant("viewHighlightColor", context));
        // A delta of 0 demands the exact double; 0.25 is exact in binary, so no rounding can
        // interfere.
        assertEquals(0.25, ReactStyleManagerModule.getOpacityByKey("opacitySecondary", context), 0);
        // Keys JS left alone in the same categories still come from the file.
        assertEquals(Color.parseColor("#1E2A47"), ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", context));
        assertEquals(0.5, ReactStyleManagerModule.getOpacityByKey("opacityTertiary", context), 0);
    }
}
