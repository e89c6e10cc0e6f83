/*
 * Static Android view helpers that convert drawables to bitmaps, look up views by ID with typed
 * casts and optional click listeners, render HTML text with inline images taken from drawable
 * resources, show and hide the soft keyboard, map tier numbers to medal drawables, and shorten
 * money amounts to strings such as "1.33K". The methods keep no state and do not depend on one
 * another, except that overloads delegate downward. The resource and format versions of fromHtml
 * build the final string and then reach the gravity version, which defaults to Gravity.TOP.
 * byIdWithClick wraps byId. TextChangedListener is a TextWatcher adapter.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;

public final class ViewUtils {

    ViewUtils() {
        // Construction always fails at runtime. The constructor is package-visible, so this throw
        // is what stops code in the same package from creating an instance.
        throw new RuntimeException(ViewUtils.class.getSimpleName() +
                " is intended to be used statically");
    }

    /**
     * The drawable as a bitmap: a bitmap drawable's own, any other kind drawn onto a new one.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is clamped to at least 1. A ColorDrawable therefore becomes a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the whole canvas, otherwise draw paints into whatever bounds the
        // drawable already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void placeholderToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isPortrait(View view){

        return isPortrait(view.getContext());

    }

    public static boolean isPortrait(Context context){

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return true;
        }
        return false;
    }

    public static void show(View view, boolean show) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space. A null view
        // is ignored.
        int visibility = show ? View.VISIBLE : View.GONE;
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static <T extends View> T byId(View parent, int id) {
        // This is an unchecked cast. It returns null when no view has this ID, and a mismatched T
        // fails with ClassCastException only where the caller assigns the result.
        return (T) parent.findViewById(id);
    }

    public static <T extends View> T byId(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static <T extends View> T byIdWithClick(View target, int id,
                                                   View.OnClickListener clickListener) {
        // A missing view is returned as null with no listener attached.
        T view = byId(target, id);
        if (view != null) {
            view.setClickable(true);

            view.setOnClickListener(clickListener);
        }
        return view;
    }

    public static <T extends View> T byIdWithClick(Activity activity, int id,
                                                   View.OnClickListener clickListener) {
        T view = byId(activity, id);
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
        return view;
    }

    public static void fromHtml(TextView target, int resId, Integer... format) {
        // The Integer arguments are passed as the format array, so placeholders in the resource
        // string are filled in before the HTML is parsed.
        fromHtml(target, target.getContext().getString(resId, (Object[]) format));
    }

    public static void fromHtml(TextView target, String text, Integer... format) {
        // Formatting happens before HTML parsing, so a literal percent sign in the markup must be
        // written as %% when this overload is used.
        fromHtml(target, String.format(text, (Object[]) format));
    }

    public static void fromHtml(TextView target, String text) {
        fromHtml(target, text, Gravity.TOP);
    }

    public static void fromHtml(final TextView target, String text, final int aGravity) {
        // Only an image getter is supplied. With the null tag handler, tags that Html does not
        // know get its default treatment.
        target.setText(Html.fromHtml(text, new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;

                // the image source is expected to be a drawable resource ID
                try {
                    // Each img src value is parsed as an integer resource ID. A non-numeric source
                    // throws NumberFormatException and an unknown ID throws NotFoundException, and
                    // both are caught below.
                    drawable = target.getContext().getResources().getDrawable(Integer.parseInt(source));
                    if (drawable instanceof BitmapDrawable) {
                        ((BitmapDrawable)drawable).setGravity(aGravity);
                    }

                    int descent = 0;
                    if (target.getPaint() != null) {
                        descent = target.getPaint().getFontMetricsInt().descent;
                    }

                    // Adding the font's descent to the height makes the image box taller than the
                    // drawable's own height. With no paint, the intrinsic size is kept.
                    drawable.setBounds(0, 0,
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight() + descent);

                } catch (Resources.NotFoundException e) {
                    ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Image not found. Check the ID.");

                } catch (NumberFormatException e) {
                    ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Source string not a valid resource ID.");

                }
                // The result is null whenever parsing or resource lookup failed.
                return drawable;
            }
        }, null));
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token is used, so the view must be attached to a window. Flags of 0
        // hide the keyboard however it was shown.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public static @DrawableRes int getTierImage(int tier){


        @DrawableRes int tierImage;
        // Tiers 1, 2, 3, 4 and 6 have their own medals. Every other value, including 5, 0 and
        // negatives, falls back to the 1x medal.
        switch(tier){
            case 1:
                tierImage = R.drawable.ic_1x_tier_medal;
                break;
            case 2:
                tierImage = R.drawable.ic_2x_tier_medal;
                break;
            case 3:
                tierImage = R.drawable.ic_3x_tier_medal;
                break;
            case 4:
                tierImage = R.drawable.ic_4x_tier_medal;
                break;
            case 6:
                tierImage = R.drawable.ic_6x_tier_medal;
                break;
            default:
                tierImage = R.drawable.ic_1x_tier_medal;
        }

        return tierImage;
    }

    /**
     *
     *
     * @param money amount as a double value
     * @return a condensed 3 significant figure string, such as "33", "1.33K", "13.3M", etc. Never returns ".00" etc.
     */
    public static String roundDown3SigFigs(double money) {

        String cashString;
        String suffix = "";

        // Each branch from 1,000 upward keeps three significant digits by flooring, not rounding.
        // For example, 13,370 takes the below-1e5 branch: floor(13370 / 100) = 133, then / 10 =
        // 13.3, giving "13.3K". Likewise 19,999 gives "19.9K", not "20K".
        if (money < 1e3) {          // 1,000
            cashString = String.format("%.0f", money);
        } else if (money < 1e4) {   // 10,000 (i.e. 1.33k)
            cashString = String.format("%.2f", Math.floor(money / 10.0) / 100.0);
            suffix = "K";
        } else if (money < 1e5) {   // 100,000 (i.e. 13.3k)
            cashString = String.format("%.1f", Math.floor(money / 100.0) / 10.0);
            suffix = "K";
        } else if (money < 1e6) {   // 1,000,000 (i.e. 133k)
            cashString = String.format("%.0f", Math.floor(money / 1e3));
            suffix = "K";
        } else if (money < 1e7) {   // 10,000,000 (i.e. 1.33m)
            cashString = String.format("%.2f", Math.floor(money / 1e4) / 100.0);
            suffix = "M";
        } else if (money < 1e8) {   // 100,000,000 (i.e. 13.3m)
            cashString = String.format("%.1f", Math.floor(money / 1e5) / 10.0);
            suffix = "M";
        } else if (money < 1e9) {   // 1,000,000,000 (i.e. 133m)
            cashString = String.format("%.0f", Math.floor(money / 1e6));
            suffix = "M";
        } else if (money < 1e10) {  // 10,000,000,000 (i.e. 1.33bn)
            cashString = String.format("%.2f", Math.floor(money / 1e7) / 100.0);
            suffix = "B";
        } else if (money < 1e11) {  // 100,000,000,000 (i.e. 13.3bn)
            cashString = String.format("%.1f", Math.floor(money / 1e8) / 10.0);
            suffix = "B";
        } else if (money < 1e12) {  // 1,000,000,000,000 (i.e. 133bn)
            cashString = String.format("%.0f", Math.floor(money / 1e9));
            suffix = "B";
        } else {                    // massive, but we use trillions rather than e-notation
            // The T branch has no upper limit. For example, 1.5e15 gives floor(150000) / 100 =
            // 1500, which formats as "1500.00" and ends up as "1500T".
            cashString = String.format("%.2f", Math.floor(money / 1e10) / 100.0);
            suffix = "T";
        }

        // drop the ".00" or ".0"
        if (cashString.contains(".")) {
            // Two-decimal results lose ".00" or a single trailing zero, and one-decimal results
            // lose ".0". For example, 1,300,000 formats as "1.30" and is trimmed to "1.3M", while
            // 1,000,000 formats as "1.00" and becomes "1M".
            if (cashString.endsWith(".00")) {
                cashString = cashString.substring(0, cashString.length() - 3);
            } else if (cashString.endsWith(".0")) {
                cashString = cashString.substring(0, cashString.length() - 2);
            } else if (cashString.endsWith("0")) {
                cashString = cashString.substring(0, cashString.length() - 1);

            }
        }
        // no dollar sign.
        return cashString + suffix;
    }

    /**
     * Stubs the two callbacks that are often unused, so a subclass only has to implement
     * onTextChanged.
     */
    public abstract static class TextChangedListener implements TextWatcher {
        public @Override void afterTextChanged(Editable editable) {}
        public @Override void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
    }

}
