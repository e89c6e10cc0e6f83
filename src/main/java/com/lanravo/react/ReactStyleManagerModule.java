package com.lanravo.react;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.lanravo.util.ContraUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The theme. JS hands its style values over through setStyleValues; the native screens read them
 * through the static getters (mostly by way of util.themeStyleManager.ThemeStyleManager). A key JS
 * has not set is read from the theme data file shipped in the assets, which holds every key the
 * native code asks for.
 * <p/>
 * Both are JSON objects of categories: colors ("#RRGGBB" or "#AARRGGBB"), fonts (the name of
 * assets/fonts/&lt;name&gt;.otf), fontSizes (sp), gradients (colours from top to bottom), images
 * (a drawable name or a file under the theme's assets/theme_images/, null for none), opacities
 * (0 to 1), sheetStyles, enums and currencyValues.
 */
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {

    /**
     * Read from the app's assets by themeFile, parsed once per process and kept for every later
     * lookup.
     */
    private static final String THEME_FILE = "lanravo_theme.json";
    /**
     * Added to the path of the custom theme URL. For example, theme path /themes/blue and image
     * coin.png give /themes/blue/assets/theme_images/coin.png on the same host.
     */
    private static final String THEME_IMAGES_PATH = "/assets/theme_images/";

    private static final String COLORS = "colors";
    private static final String FONTS = "fonts";
    private static final String FONT_SIZES = "fontSizes";
    private static final String GRADIENTS = "gradients";
    private static final String IMAGES = "images";
    private static final String OPACITIES = "opacities";
    private static final String CURRENCY_VALUES = "currencyValues";

    // Read once from the assets.
    private static JSONObject sThemeFile;
    // What JS has set, category by category.
    private static final JSONObject sStyleValues = new JSONObject();

    public interface ImageCompletionHandler {
        /**
         * Runs on the main thread; the bitmap is null when the theme has no such image or it could
         * not be loaded.
         */
        void handleCompletion(Bitmap bitmap);
    }

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The JS side must look the module up by this exact name.
        return "SKZReactStyleManager";
    }

    /**
     * Sets theme values from JS, e.g. {colors: {viewPrimaryColor: "#123456"}}. Keys are merged into
     * what was set before; a key set here wins over the theme data file.
     */
    @ReactMethod
    public void setStyleValues(ReadableMap styleValues) {
        // The whole merge holds the lock, so a lookup never sees a category half set. A failure
        // partway keeps whatever was merged before it.
        synchronized (sStyleValues) {
            try {
                ReadableMapKeySetIterator categories = styleValues.keySetIterator();
                while (categories.hasNextKey()) {
                    String category = categories.nextKey();
                    // Categories merge key by key, so keys JS set earlier and not sent now stay as
                    // they were.
                    JSONObject values = sStyleValues.optJSONObject(category);
                    if (values == null) {
                        values = new JSONObject();
                        sStyleValues.put(category, values);
                    }
                    // JS numbers arrive as doubles and whole ones are stored as ints, e.g. 14.0 is
                    // stored as 14.
                    JSONObject newValues = toJson(styleValues.getMap(category));
                    Iterator<String> keys = newValues.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A JS null is stored as JSONObject.NULL. lookup then returns null for
                        // that key instead of falling back to the theme data file.
                        values.put(key, newValues.get(key));
                    }
                }
            } catch (JSONException e) {
                ContraUtils.log("ReactStyleManagerModule", "e", e, "Could not set style values");
            }
        }
    }

    /**
     * Throws IllegalStateException when the key is in neither source. A string is parsed as
     * "#RRGGBB" or "#AARRGGBB"; a number is used as a packed ARGB int.
     */
    public static int getColorForConstant(String key, Context context) {
        Object color = lookupOrFail(COLORS, key, context);
        // A number is taken as the colour int itself, e.g. -16777216 is opaque black.
        return color instanceof Number ? ((Number) color).intValue() : Color.parseColor((String) color);
    }

    public static String getFontForConstant(String key, Context context) {
        return (String) lookupOrFail(FONTS, key, context);
    }

    /**
     * Fractional sizes are truncated, e.g. 14.5 gives 14.
     */
    public static int getFontSizeForConstant(String key, Context context) {
        return ((Number) lookupOrFail(FONT_SIZES, key, context)).intValue();
    }

    /**
     * Each entry may be a colour string or a packed int, as for getColorForConstant. A key in
     * neither source throws JSONException.
     */
    public static int[] getGradientsByKey(String key, Context context) throws IOException, JSONException {
        JSONArray colors = (JSONArray) lookup(GRADIENTS, key, context);
        int[] gradient = new int[colors.length()];
        for (int i = 0; i < gradient.length; i++) {
            Object color = colors.get(i);
            gradient[i] = color instanceof Number ? ((Number) color).intValue() : Color.parseColor((String) color);
        }
        return gradient;
    }

    public static String getImageUrlByKey(String key, Context context) throws IOException, JSONException {
        // A key set to null gives null.
        return (String) lookup(IMAGES, key, context);
    }

    public static double getOpacityByKey(String key, Context context) throws JSONException, IOException {
        // A key in neither source throws JSONException.
        return ((Number) lookup(OPACITIES, key, context)).doubleValue();
    }

    /**
     * All theme values as maps (a category to its keys), what JS set over the theme data file.
     * Numbers come as Integer when whole in the data, otherwise as Float.
     */
    public static Map<String, Object> getStyleValues(Context context) {
        try {
            // toMap builds fresh maps, so laying the JS values over this copy leaves sThemeFile
            // unchanged.
            Map<String, Object> values = toMap(themeFile(context));
            synchronized (sStyleValues) {
                for (Map.Entry<String, Object> category : toMap(sStyleValues).entrySet()) {
                    Object fileCategory = values.get(category.getKey());
                    // A category in both is merged key by key, with JS winning. A category only JS
                    // set is added whole.
                    if (fileCategory instanceof Map) {
                        ((Map<String, Object>) fileCategory).putAll((Map<String, Object>) category.getValue());
                    } else {
                        values.put(category.getKey(), category.getValue());
                    }
                }
            }
            return values;
        } catch (IOException | JSONException e) {
            // A missing or malformed data file reaches the caller as an unchecked exception.
            throw new IllegalStateException("Could not read the theme", e);
        }
    }

    /**
     * Loads the image a theme key names (among the images, then the currency values) and hands it
     * to the handler. A name with a scheme is loaded as it is; any other name from the theme's
     * assets/theme_images/ folder.
     */
    public static void fetchImageForKey(String key, Activity activity, final ImageCompletionHandler handler) {
        // The application context is used because the background task may outlive the activity.
        final Context context = activity.getApplicationContext();
        URL url = null;
        // Any failure while building the URL is logged and leaves url null. The handler still runs
        // once, with null.
        try {
            // Not required, so a key missing from the images is looked up among the currency
            // values instead of throwing.
            Object name = lookup(IMAGES, key, context, false);
            if (name == null) {
                name = lookup(CURRENCY_VALUES, key, context, false);
            }
            // An empty name means no image: url stays null and the handler gets null.
            if (name != null && !name.equals("")) {
                URI nameUri = new URI((String) name);
                if (nameUri.getScheme() != null) {
                    url = nameUri.toURL();
                } else {
                    URI themeUri = new URL(LanravoModule.getCustomThemeURL(context)).toURI();
                    // The name is appended to the theme URL's path, not resolved relative to it,
                    // so a theme path with no trailing slash still gets its own folder.
                    url = themeUri.resolve(themeUri.getPath() + THEME_IMAGES_PATH + name).toURL();
                }
            }
        } catch (Exception e) {
            ContraUtils.log("ReactStyleManagerModule", "e", e, "No image for " + key);
        }

        final URL imageUrl = url;
        // The download runs off the main thread. onPostExecute hands the bitmap back on the main
        // thread, as ImageCompletionHandler promises.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                if (imageUrl == null) {
                    return null;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // decodeStream gives null for data that is not an image, and the handler
                    // receives that null.
                    return BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                handler.handleCompletion(bitmap);
            }
        }.execute();
    }

    private static Object lookup(String category, String key, Context context) throws IOException, JSONException {
        return lookup(category, key, context, true);
    }

    /**
     * The value JS set for the key, else the one in the theme data file; JSON null reads as null.
     * A key in neither throws a JSONException when required, else reads as null.
     */
    private static Object lookup(String category, String key, Context context, boolean required)
            throws IOException, JSONException {
        Object value = null;
        synchronized (sStyleValues) {
            JSONObject values = sStyleValues.optJSONObject(category);
            if (values != null && values.has(key)) {
                value = values.get(key);
            }
        }
        // A JSON null set by JS is not Java null here, so it does not fall through to the data
        // file.
        if (value == null) {
            // A category missing from the data file throws even when the key is not required.
            JSONObject values = themeFile(context).getJSONObject(category);
            value = required ? values.get(key) : values.opt(key);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * For the getters that declare no checked exceptions.
     */
    private static Object lookupOrFail(String category, String key, Context context) {
        try {
            return lookup(category, key, context);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("No theme value for " + category + "." + key, e);
        }
    }

    /**
     * Locks the class, so concurrent first calls parse the file only once. Callers reach it
     * outside the sStyleValues lock, so the two locks are never held together.
     */
    private static synchronized JSONObject themeFile(Context context) throws IOException, JSONException {
        if (sThemeFile == null) {
            InputStream in = context.getAssets().open(THEME_FILE);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // If reading or parsing fails, sThemeFile stays null and the next call tries
                // again.
                sThemeFile = new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        }
        return sThemeFile;
    }

    private static JSONObject toJson(ReadableMap map) throws JSONException {
        JSONObject json = new JSONObject();
        ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            // Maps and arrays are copied recursively, so a gradient sent from JS is stored as a
            // JSONArray, as getGradientsByKey expects.
            switch (map.getType(key)) {
                case Null:
                    json.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(key, map.getBoolean(key));
                    break;
                case Number:
                    json.put(key, toNumber(map.getDouble(key)));
                    break;
                case String:
                    json.put(key, map.getString(key));
                    break;
                case Map:
                    json.put(key, toJson(map.getMap(key)));
                    break;
                case Array:
                    json.put(key, toJson(map.getArray(key)));
                    break;
            }
        }
        return json;
    }

    private static JSONArray toJson(ReadableArray array) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null:
                    json.put(JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(array.getBoolean(i));
                    break;
                case Number:
                    json.put(toNumber(array.getDouble(i)));
                    break;
                case String:
                    json.put(array.getString(i));
                    break;
                case Map:
                    json.put(toJson(array.getMap(i)));
                    break;
                case Array:
                    json.put(toJson(array.getArray(i)));
                    break;
            }
        }
        return json;
    }

    // JS numbers are all doubles; whole ones are kept as ints like the data file's.
    private static Object toNumber(double number) {
        // For example, 14.0 becomes Integer 14 and 0.5 stays Double 0.5. A whole value beyond the
        // int range is cut to Integer.MAX_VALUE or MIN_VALUE by the cast.
        return number == Math.rint(number) ? (Object) (int) number : (Object) number;
    }

    /**
     * Builds new HashMaps at every level, so callers may change the result freely.
     */
    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        } else if (value instanceof Double) {
            // Fractional numbers are narrowed to Float, as getStyleValues documents, e.g. 0.85
            // becomes 0.85f.
            return ((Double) value).floatValue();
        } else if (value == JSONObject.NULL) {
            // A JSON null keeps its key with a Java null value.
            return null;
        }
        return value;
    }
}
