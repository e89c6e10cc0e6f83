/*
 * Displays a full-screen dialog for a trophy that was just claimed, with the trophy's name,
 * description, picture, prize amount and an OK button. newInstance stores the Trophy as a
 * parcelable argument, and onCreate reads it back. onCreateView then inflates the layout, caches
 * the views, and applies fonts, button colors and prize-specific formatting in that order. Both
 * the OK button and a released back key report the trophy to an optional TrophyClaimListener taken
 * from the target fragment, then dismiss the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.util.NumberUtils;
import com.lanravo.widget.FontButton;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;

/**
 * Shows the currently claimed trophy
 */
public class TrophyClaimedDialog extends OverlayDialogFragment {

    /**
     * Bundle key for the Trophy parcelable; only newInstance writes it and only onCreate reads it.
     */
    private static final String    ARG_TROPHY = ".trophy";
    private              Trophy    trophy;
    private              View      rootView;
    private              TextView  name;
    private              TextView  description;
    private              TextView  amount;
    private              ImageView trophyImage;
    private              ImageView prizeTypeImage;
    private              FontButton    btnOk;
    /**
     * Stays null unless the target fragment implements TrophyClaimListener, so every callback site
     * checks it before use.
     */
    private               TrophyClaimListener listener;

    /**
     * Create dialogs through this factory: onCreate reads the trophy from the arguments with no
     * fallback, and a dialog built with the bare constructor has no arguments to read. Keeping the
     * trophy in the arguments lets it come back when the fragment is recreated.
     */
    public static TrophyClaimedDialog newInstance(final Trophy trophy) {
        final TrophyClaimedDialog trophyFragment = new TrophyClaimedDialog();
        trophyFragment.setArguments(new Bundle());
        trophyFragment.getArguments().putParcelable(ARG_TROPHY, trophy);
        return trophyFragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The target fragment is whatever the caller set with setTargetFragment; with no target,
        // or one that does not implement the interface, clicks only dismiss.
        if (getTargetFragment() instanceof TrophyClaimListener) {
            listener = (TrophyClaimListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trophy = getArguments().getParcelable(ARG_TROPHY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        rootView = inflater.inflate(R.layout.fragment_claim_trophy, container, false);
        // assignFields must run first, because the three setup calls below read the cached view
        // fields and the trophy loaded in onCreate.
        assignFields();
        setupViewText();
        setBtnOkStyle();
        setupTrophyPrizeView();

        byIdWithClick(rootView, R.id.skz_trophy_ok, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onTrophyClaimClicked(trophy);
                }
                dismiss();
            }
        });

        // The back key is acted on only at ACTION_UP, so one press fires once rather than on both
        // down and up. Returning true for every key consumes all key events, including the back
        // ACTION_DOWN, so the dialog's default cancel never runs and back behaves exactly like OK.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTrophyClaimClicked(trophy);
                    }
                    dismiss();
                }
                return true;
            }
        });

        return rootView;
    }

    private void assignFields() {
        name = (TextView) byId(rootView, R.id.skz_trophy_name);
        description = (TextView) byId(rootView, R.id.skz_trophy_description);
        amount = (TextView) byId(rootView, R.id.skz_trophy_claimed_cash);
        trophyImage = (ImageView) byId(rootView, R.id.skz_trophy_image);
        prizeTypeImage = (ImageView) byId(rootView, R.id.skz_trophy_claimed_image_z);
        btnOk = (FontButton) byId(rootView, R.id.skz_trophy_ok);
    }

    private void setupViewText() {
        // Each font name comes from the style module and is loaded from assets as
        // fonts/<name>.otf; for example, a name of Foo-Bold loads fonts/Foo-Bold.otf.
        String fontBoldStr = ReactStyleManagerModule.getFontForConstant("fontBold", getContext().getApplicationContext());
        Typeface fontBoldTF = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + fontBoldStr + ".otf");
        name.setTypeface(fontBoldTF);

        String fontItalicStr = ReactStyleManagerModule.getFontForConstant("fontPrimaryItalic", getContext().getApplicationContext());
        Typeface fontItalicTF = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + fontItalicStr + ".otf");
        description.setTypeface(fontItalicTF);

        String fontSecondaryStr = ReactStyleManagerModule.getFontForConstant("fontSecondary", getContext().getApplicationContext());
        Typeface fontSecondaryTF = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + fontSecondaryStr + ".otf");
        amount.setTypeface(fontSecondaryTF);

        name.setText(trophy.getName());
        description.setText(trophy.getDescription());
        // Picasso loads the picture asynchronously and scales it to 500x500 pixels before setting
        // it on the image view.
        Picasso.with(getContext()).load(trophy.getPictureUrl()).resize(500, 500).into(trophyImage);
    }

    private void setBtnOkStyle() {
        int textColorIntOne = ReactStyleManagerModule.getColorForConstant("btnTextColorOne", getContext().getApplicationContext());
        btnOk.setTextColor(textColorIntOne);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The corner radius below is 1% of the screen height, e.g. 1920 px gives a radius of 19.2.
        int screenHeight = displayMetrics.heightPixels;

        // If the gradient cannot be read (IOException or JSONException), the stack trace is
        // printed and the button keeps the background from its layout, with the text color already
        // applied.
        try {
            int gradientThemeOne[] = ReactStyleManagerModule.getGradientsByKey("btnGradientOne", getContext().getApplicationContext());
            GradientDrawable gradDrawableOne = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientThemeOne);
            float radius = screenHeight * 0.01f;
            gradDrawableOne.setCornerRadius(radius);
            btnOk.setBackgroundDrawable(gradDrawableOne);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupTrophyPrizeView() {
        // The prize type picks both the number formatting and the display style. Only "ticketz"
        // uses the ticket formatter, and every other type, including "Z" and "cash", goes through
        // getFinalCashPrize. Matching ignores case, and any type other than "Z" or "cash" falls to
        // the last branch and gets the ticket icon.
        final String prizeType = trophy.getPrize().getType();
        final String prizeAmount;
        if (prizeType.equalsIgnoreCase("ticketz")) {
            prizeAmount = NumberUtils.formatTicketz(trophy.getPrize().getAmount());
        } else {
            prizeAmount = getFinalCashPrize(trophy.getPrize().getAmount());
        }
        // For "Z" the prize-type image keeps whatever its layout defines; only the text color
        // changes.
        if (prizeType.equalsIgnoreCase("Z")) {
            int zTextColor = ReactStyleManagerModule.getColorForConstant("textColorZ", getContext().getApplicationContext());
            amount.setTextColor(zTextColor);
            amount.setText(prizeAmount);
        } else if (prizeType.equalsIgnoreCase("cash")) {
            prizeTypeImage.setVisibility(View.GONE);
            // Cash hides the prize icon and prefixes a dollar sign; for example, an amount of 12.5
            // is shown as $12.50.
            amount.setText(String.format( Locale.getDefault(),"$%s", prizeAmount));
            int cashTextColor = ReactStyleManagerModule.getColorForConstant("textColorCash", getContext().getApplicationContext());
            amount.setTextColor(cashTextColor);
        } else {
            prizeTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ticketz_plow_large_icon_skz));
            amount.setText(prizeAmount);
            int ticketzTextColor = ReactStyleManagerModule.getColorForConstant("textColorTicketz", getContext().getApplicationContext());
            amount.setTextColor(ticketzTextColor);
        }
    }

    /**
     * Whole values drop the decimals and fractional ones keep exactly two, so 5.0 gives "5" and
     * 5.5 gives "5.50". The float is widened to double first, so 0.1f becomes 0.10000000149...,
     * which is not whole and is rounded by the 0.00 pattern to "0.10".
     */
    private String getFinalCashPrize(float finalPrize) {
        Double prize = (double) finalPrize;
        String finalPrizeString;
        // A value equal to its own ceiling has no fractional part; this also holds for negative
        // whole numbers such as -3.0.
        if (prize == Math.ceil(prize)) {
            // intValue truncates toward zero, and values beyond the int range saturate at
            // Integer.MAX_VALUE or Integer.MIN_VALUE.
            int finalPrizeInt = prize.intValue();
            finalPrizeString = String.valueOf(finalPrizeInt);
        } else {
            // DecimalFormat uses the default locale's symbols, so the decimal separator may be a
            // comma. It rounds HALF_EVEN, so 2.125 gives 2.12.
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            finalPrizeString = String.valueOf(decimalFormat.format(prize));
        }
        return finalPrizeString;
    }
}
