/*
 * Builds one page of a three-page image slideshow, chosen by the index that newInstance stores in
 * the arguments. onCreate caches the virtual-currency flag and loads the bold and regular themed
 * typefaces. onCreateView applies those typefaces, then picks the drawable, title and description
 * for the index, rounds the image corners and tints the frame. onCreate must run before
 * onCreateView, because the typefaces it loads are used there. Indexes other than 0, 1 and 2 leave
 * the image and text at their layout defaults.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.AppUtils;
import com.lanravo.util.LanravoPreferences;

public class ImageSlideFragment extends Fragment {
    public static final String IMAGE_SLIDE_INDEX = "com.lanravo.fragment.ImageSlideFragment.ImgIndex";
    /**
     * Static, so it is shared by every page; each onCreate overwrites it from preferences. The
     * switch in onCreateView reads it.
     */
    private static boolean isVirtualCurrency;
    private String mDescription;
    private Context mContext;
    /**
     * Stays -1 until onCreateView reads the index back from the arguments.
     */
    private int mImgIndex = -1;
    private String mTitle;
    private Typeface themedFontTitle;
    private Typeface themedFontRegular;
    private TextView mHeadingTitleText;
    private TextView mDescriptionText;

    /**
     * Keeping the index in the arguments Bundle lets it survive when the framework recreates the
     * fragment, which a constructor parameter would not.
     */
    public static ImageSlideFragment newInstance(final int imgIndex) {
        ImageSlideFragment imageSlideFragment;
        Bundle bundle;

        bundle = new Bundle();
        bundle.putInt(IMAGE_SLIDE_INDEX, imgIndex);

        imageSlideFragment = new ImageSlideFragment();
        imageSlideFragment.setArguments(bundle);

        return imageSlideFragment;
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue. For example, an opaque color
     * (alpha 255) with factor 0.6 gives round(153.0) = 153.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Initialize the application context for the font loading
        mContext = getActivity().getApplicationContext();
        // Read once per onCreate, so a change to the preference only shows on pages created after
        // it.
        isVirtualCurrency = LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();

        String bold = ReactStyleManagerModule.getFontForConstant("fontBold", mContext);
        // The font file is resolved as "fonts/<name>.otf" in the assets, so each name the style
        // module returns needs a matching .otf asset.
        themedFontTitle = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + bold + ".otf");

        String regular = ReactStyleManagerModule.getFontForConstant("fontRegular", mContext);
        themedFontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + regular + ".otf");
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState ) {
        String gameName = LanravoModule.getAppLabel(getContext());
        ImageView imageView;
        Bitmap bitmapImage;
        Drawable bitmapFinalImage;
        View frameContainer;
        View view;
        int id;
        String description = "";

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        view = inflater.inflate( R.layout.fragment_image_slide, container, false );
        //Get the current view index
        mImgIndex = getArguments().getInt( IMAGE_SLIDE_INDEX );

        // Find the image view
        imageView = (ImageView) view.findViewById( R.id.image_slide_image_view );
        mHeadingTitleText = (TextView) view.findViewById( R.id.title_text );
        mDescriptionText = (TextView) view.findViewById( R.id.description_text );
        mHeadingTitleText.setTypeface(themedFontTitle);
        mDescriptionText.setTypeface(themedFontRegular);

        // -1 marks "no slide matched"; the guard after the switch relies on it.
        id = -1;

        // Set the background image and the initialize title based on what view we're on
        switch ( mImgIndex ) {
        case 0:
            id = R.drawable.gfx_ftue_one_low_2x;
            mTitle = getResources().getString( R.string.skz_slide_title_1 );
            description = getResources().getString( R.string.skz_slide_description_1 );
            // Only the first slide puts the app label and a space in front of its description.
            mDescription = gameName + " " + description;
            break;
        case 1:
            // In virtual-currency mode, slide 1 swaps only its image, while slide 2 swaps both its
            // image and its description.
            if ( !isVirtualCurrency ) {
                id = R.drawable.gfx_ftue_two_low_2x;
            } else {
                id = R.drawable.gfx_ftue_two_low_vc_only;
            }
            mTitle = getResources().getString( R.string.skz_slide_title_2 );
            mDescription = getResources().getString( R.string.skz_slide_description_2 );
            break;
        case 2:
            mTitle = getResources().getString( R.string.skz_slide_title_3 );
            if ( !isVirtualCurrency ) {
                id = R.drawable.gfx_ftue_three_low_2x;
                mDescription = getResources().getString( R.string.skz_slide_description_3 );
            } else {
                id = R.drawable.gfx_ftue_three_low_vc_only;
                mDescription = getResources().getString( R.string.skz_slide_description_3_virtual_currency );
            }
            break;
        }

        // The image, title and description are set only when an index matched. The title is
        // upper-cased for display.
        if ( id != -1 ) {
            bitmapImage = BitmapFactory.decodeResource(getResources(), id);
            bitmapFinalImage = AppUtils.createRoundCornerBitmap(getActivity(), bitmapImage, 40);
            imageView.setImageDrawable(bitmapFinalImage);
            mHeadingTitleText.setText(mTitle.toUpperCase());
            mDescriptionText.setText(mDescription);
        }

        frameContainer = view.findViewById( R.id.slideshow_frame_container );
        if (frameContainer != null) {
            // The frame is tinted with the primary style color at 60% of its own alpha. A layout
            // without the frame is tolerated.
            frameContainer.setBackgroundColor(adjustAlpha(ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", mContext), 0.6f));
        }
        return view;
    }

}
