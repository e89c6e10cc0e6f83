/*
 * Base fragment that paints a background ImageView from the current style settings.
 * setupBackground first applies a top-to-bottom gradient. It then tries a bundled drawable named
 * by the backgroundImage key, and only if none matches fetches the same name from the custom theme
 * location on a background thread. All three helpers return false instead of throwing when the
 * style lookup fails.
 */
package com.lanravo.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class ThemeableFragment extends BaseHomeFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Protected so subclasses can pass their own inflated view and ImageView id.
     */
    protected void setupBackground(View view, int id) {
        final ImageView layout = ((ImageView)byId(view, id));
        // The gradient is set as the background first; a matching drawable replaces it via
        // setBackground, while a downloaded bitmap is set as the image and drawn over it.
        setupBackgroundByGradient(layout);
        // The URL path runs only when no bundled drawable matched; its own return value is ignored
        // here.
        if (!setupBackgroundByImage(layout)) {
            setupBackgroundByUrl(layout);
        }
    }

    private boolean setupBackgroundByUrl(final ImageView view) {
        String url = null;
        try {
            // A failing style lookup is treated the same as having no image.
            url = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", getContext());
        } catch (Exception e) {
            return false;
        }
        if (url == null) {
            return false;
        }
        String currentPath = LanravoModule.getCustomThemeURL(getContext());
        final URL finalImgUrl;
        try {
            URI uri = new URL(currentPath).toURI();
             // The theme images folder is appended to the theme URL's path; for example a path
             // "/themes/x" becomes "/themes/x/assets/theme_images/" followed by the image name.
             finalImgUrl = uri.resolve(uri.getPath()
                            + "/assets/theme_images/"
                            + url)
                    .toURL();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Downloading in doInBackground keeps network work off the main thread; onPostExecute then
        // runs on the UI thread, where setting the image is allowed.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) finalImgUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // A failed connection or an undecodable stream gives null, which onPostExecute
                    // skips.
                    return BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (view != null && bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.execute();

        // Returns true once the task is started, even if the download later fails.
        return true;
    }

    private boolean setupBackgroundByImage(View layout) {
        final Resources resources = getResources();
        try {
            String imageName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", getContext());
            // The same backgroundImage value is used here as a drawable resource name.
            if (imageName == null || imageName.equals("")) {
                return false;
            }
            System.out.println("LOGGING: " + imageName);
            // getIdentifier returns 0 when no drawable with that name exists in this package,
            // which sends setupBackground on to the URL path.
            final int id = resources.getIdentifier(
                imageName,
                "drawable",
                getContext().getPackageName()
            );
            if (id == 0) {
                return false;
            }
            layout.setBackground(resources.getDrawable(id));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean setupBackgroundByGradient(View layout) {
        try {
            // Any exception from the lookup or from building the drawable returns false and leaves
            // the background unchanged; setupBackground ignores the result.
            int[] colors = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
            final GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    colors);
            layout.setBackgroundDrawable(gd);
            System.out.println("Succesfully setup layout by gradient");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
