/*
 * Shows an achievements menu with Ticketz and Trophies buttons and a trophy badge count, and
 * navigates from either button. Counts arrive as a serialized map in the arguments; an empty map
 * with zero counts is used if none were passed. onCreate builds the two button drawables before
 * onCreateView themes the menu with them, and onCreateView fills mRootView before themeMenu and
 * updateBadgeCount read it. The touch listener and click listener share the onClick flag, so a
 * press that drags off a button does not navigate.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class AchievementsFragment extends ThemeableFragment {

    private View mRootView;
    /**
     * Set on ACTION_DOWN and cleared if the finger leaves the button, then read by mListener to
     * decide whether a click should navigate.
     */
    private boolean onClick;
    /**
     * Both buttons share these two drawables: the pressed one is shown while touched and the
     * normal one otherwise.
     */
    private GradientDrawable mButtonPressedBackground;
    private GradientDrawable mButtonBackground;

    /**
     * Runs only when the onClick flag is still set from the touch that produced this click.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.achievements_menu_ticketz_button) {
                if (onClick) showTicketz();
            } else if (id == R.id.achievements_menu_trophies_button) {
                if (onClick) showTrophies();
            }
        }
    };
    /**
     * Handles press feedback for both buttons, so the view passed in must be an
     * AppCompatImageView.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            AppCompatImageView button = (AppCompatImageView) view;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setBackground(mButtonPressedBackground);
                onClick = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The rect and event.getX/getY are both relative to the view, so the test holds
                // wherever the view sits in its parent.
                Rect location = new Rect(0, 0, view.getWidth(), view.getHeight());
                // Example: on a 100x40 button, a move to (120, 10) falls outside the rect, so the
                // normal background returns and the click is cancelled.
                if (!location.contains(((int) event.getX()), ((int) event.getY()))) {
                    button.setBackground(mButtonBackground);
                    onClick = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only the background is restored here; the flag keeps its value so the click that
                // follows can still see it.
                button.setBackground(mButtonBackground);
            }

            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs and calls mListener.
            return false;
        }
    };

    /**
     * The map is stored whole under BADGE_COUNTS and read back by getArgsBadgeCounts.
     */
    public static AchievementsFragment newInstance(HashMap<String, Integer> stats) {
        Bundle args = new Bundle();
        args.putSerializable("BADGE_COUNTS", stats);
        AchievementsFragment fragment = new AchievementsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        // themeMenu and the touch listener read these, so they must exist before onCreateView.
        mButtonBackground = ThemeStyleManager.getBtnGradientTwo(context);
        mButtonPressedBackground = ThemeStyleManager.getDarkenedBtnGradientTwo(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_achievements, container, false);
        HashMap<String, Integer> stats = getArgsBadgeCounts();

        setupBackground(mRootView, R.id.skz_achievements_background);
        themeMenu();
        ImageView backgroundImageView = (ImageView) byId(mRootView, R.id.skz_achievements_background);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(backgroundImageView);

        mRootView.findViewById(R.id.achievements_menu_trophies_button).setOnClickListener(mListener);
        mRootView.findViewById(R.id.achievements_menu_ticketz_button).setOnClickListener(mListener);
        mRootView.findViewById(R.id.achievements_menu_trophies_button).setOnTouchListener(mTouchListener);
        mRootView.findViewById(R.id.achievements_menu_ticketz_button).setOnTouchListener(mTouchListener);
        // Badge state is set from the arguments each time the view is inflated; callers can
        // refresh it later through updateBadgeCount.
        updateBadgeCount(stats);

        return mRootView;
    }

    /**
     * Returns the passed map if present; otherwise a map with TROPHIES, CHAT and HELP all set to
     * 0, which keeps the badge hidden.
     */
    private HashMap<String, Integer> getArgsBadgeCounts() {
        if (getArguments() != null && getArguments().get("BADGE_COUNTS") != null)
            return (HashMap<String, Integer>) getArguments().get("BADGE_COUNTS");

        HashMap<String, Integer> stats = new HashMap<>();
        stats.put("TROPHIES", 0);
        stats.put("CHAT", 0);
        stats.put("HELP", 0);

        return stats;
    }

    private void themeMenu() {

        Context context = getActivity().getApplicationContext();

        // Get theme values.
        int viewPrimaryColor = ThemeStyleManager.getViewPrimaryColor(context);
        int btnTextColor = ThemeStyleManager.getBtnTextColorTwo(context);
        double menuAlpha = ThemeStyleManager.getOpacityTertiary(context);
        Typeface secondaryFont = ThemeStyleManager.getFontSecondary(context);

        // Apply background + outline colors/drawables.
        int[] outlineColors = new int[]{viewPrimaryColor, viewPrimaryColor};
        // Both gradient colors are the same, so this gives a solid rounded shape; the same
        // drawable object is set on both outlines.
        GradientDrawable outlineBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, outlineColors);
        outlineBackground.setCornerRadius(10f);

        // Get all views.
        View ticketzOutline = mRootView.findViewById(R.id.achievements_menu_ticketz_outline);
        AppCompatImageView ticketzView = (AppCompatImageView) mRootView.findViewById(R.id.achievements_menu_ticketz_button);
        AppCompatImageView ticketzImageView = (AppCompatImageView) mRootView.findViewById(R.id.achievements_menu_ticketz_img);
        FontTextView     ticketzTextView  = (FontTextView)     mRootView.findViewById(R.id.achievements_menu_ticketz_text);
        View          trophiesOutline = mRootView.findViewById(R.id.achievements_menu_trophies_outline);
        AppCompatImageView trophiesView = (AppCompatImageView) mRootView.findViewById(R.id.achievements_menu_trophies_button);
        AppCompatImageView trophiesImageView = (AppCompatImageView) mRootView.findViewById(R.id.achievements_menu_trophies_img);
        FontTextView     trophiesTextView  = (FontTextView)     mRootView.findViewById(R.id.achievements_menu_trophies_text);

        AutoResizeTextView trophyBadgeTextView = (AutoResizeTextView) mRootView.findViewById(R.id.achievements_menu_trophy_badge_text);

        // Set background/outline colors for each menu items.
        ticketzOutline.setBackground(outlineBackground);
        // Uses the drawable built in onCreate, the same one the touch listener restores after a
        // press.
        ticketzView.setBackground(mButtonBackground);
        ticketzImageView.setColorFilter(btnTextColor);
        ticketzTextView.setTextColor(btnTextColor);
        ticketzTextView.setTypeface(secondaryFont);

        trophiesOutline.setBackground(outlineBackground);
        trophiesView.setBackground(mButtonBackground);
        trophiesImageView.setColorFilter(btnTextColor);
        trophiesTextView.setTextColor(btnTextColor);
        trophiesTextView.setTypeface(secondaryFont);

        trophyBadgeTextView.setTypeface(secondaryFont);

        // Apply color for bottom menu.
        View menuContainer = mRootView.findViewById(R.id.achievements_menu_container);
        // The bottom menu uses the primary color with the tertiary opacity applied, rather than
        // the opaque color used for the outlines.
        menuContainer.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(viewPrimaryColor, menuAlpha));
    }

    /**
     * Does nothing if the module instance is null, so no navigation happens before it exists.
     */
    private void showTicketz() {
        if (LanravoModule.getInstance() != null) {
            // Pop any existing fragments from the stack.
            FragmentManager manager = getActivity().getSupportFragmentManager();
            LanravoModule.getInstance().pushTicketzOTA();
            if (manager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
                // Popping the first entry inclusively removes every entry on the back stack.
                manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Runs the queued pops now, so the stack is already empty when this method
                // returns.
                manager.executePendingTransactions();
            }
        }
    }

    /**
     * Clears the back stack, then puts TrophyHomeFragment in contents_container as the only back
     * stack entry.
     */
    private void showTrophies() {
        TrophyHomeFragment frag = new TrophyHomeFragment();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Pop any existing fragments from the stack.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            // The immediate pop must finish before the replace transaction below, or the new entry
            // could be popped with the old ones.
            manager.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.contents_container, frag)
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left,
                        R.anim.slide_out_right);
        // Adding the transaction to the back stack lets Back remove the trophies screen again.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Hides the badge first, so a zero count leaves it invisible even after earlier positive
     * counts.
     */
    public void updateBadgeCount(HashMap<String, Integer> stats) {
        int viewVisibility = View.INVISIBLE;
        FrameLayout badgeTrophy = (FrameLayout) byId(mRootView, R.id.achievements_menu_trophy_badge);
        badgeTrophy.setVisibility(viewVisibility);

        if (stats.get("TROPHIES") > 0) {
            badgeTrophy.setVisibility(View.VISIBLE);
            String text = String.valueOf(stats.get("TROPHIES"));

            // Counts above MenuDrawerFragment.MAX_BADGE_COUNT show the overflow string instead of
            // the number; any count at or below that limit is shown as digits.
            if (Integer.parseInt(text) > MenuDrawerFragment.MAX_BADGE_COUNT)
                text = MenuDrawerFragment.BADGE_OVERFLOW_STRING;

            ((AutoResizeTextView) mRootView.findViewById(R.id.achievements_menu_trophy_badge_text)).setText(text);
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_achievements);
    }
}
