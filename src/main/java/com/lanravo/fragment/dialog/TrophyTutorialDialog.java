/*
 * Shows a first-run overlay that points at the first trophy row in the host activity's trophy
 * list. onAttach records in user preferences that the trophies tutorial was seen, and onCreateView
 * makes the dialog window transparent and undimmed and wires the clicks. onActivityCreated posts
 * mTutorialRunner on the root view. That runnable measures where the first list row sits on screen
 * and places the tutorial button, a masking overlay with a cut-out, and the main view's padding
 * around it, using the gift image in portrait and the whole item in landscape. onPause removes the
 * runnable if it is still pending.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanravo.R;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.MaskingFrameLayout;

/**
 * Shows instructional material for new trophies
 */
public class TrophyTutorialDialog extends MaskingOverlayDialog {

    /**
     * Fragment tag that show uses to find and replace an existing tutorial dialog.
     */
    private static final String                TAG        = TrophyTutorialDialog.class.getCanonicalName();
    private              ViewGroup             rootView;
    private              TrophyTutorialListener listener;
    private              ViewGroup             mainView;
    /**
     * Reads the host's first list row through getActivity().findViewById, so the activity must
     * contain skz_trophy_recyclerview with at least one child; getChildAt(0) returns null for an
     * empty list.
     */
    private Runnable mTutorialRunner = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) return; // safety wrapper in case runnable happens after the fragment is destroyed
            mainView = (ViewGroup) rootView.findViewById(R.id.skz_trophy_tutorial_main_view);
            RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.skz_trophy_recyclerview);
            View firstRow = recyclerView.getChildAt(0);
            Rect giftImageRect = new Rect();
            Rect firstRowRect = new Rect();

            // Global visible rects are in screen coordinates, and they are used directly as
            // margins and padding inside this full-screen dialog.
            firstRow.getGlobalVisibleRect(firstRowRect);

            int highlightColor = getResources().getColor(R.color.skz_trophy_tutorial_overlay);
            MaskingFrameLayout layout;

            View tutorialButton = byId(rootView, R.id.skz_trophy_tutorial_button);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tutorialButton.getLayoutParams();

            // Get the main view location on screen
            int[] mainViewPos = new int[2];
            mainView.getLocationOnScreen(mainViewPos);
            Rect addToMaskRect = new Rect();
            addToMaskRect.offset(-mainViewPos[0], -mainViewPos[1]);
            float topPadding = getResources().getDimension(R.dimen.skz_trophy_tut_top_padding);

            // Portrait highlights just the gift image, while landscape highlights the whole item
            // root and also pushes the congratulation text down.
            if (ViewUtils.isPortrait(rootView)) {
                ImageView giftImage = (ImageView) firstRow.findViewById(R.id.skz_trophy_gift_image);
                giftImage.getGlobalVisibleRect(giftImageRect);

                // The button covers the gift image, extended by topPadding above and to the right.
                // For example, a gift rect of (100, 400, 220, 520) with topPadding 24 gives
                // margins (100, 376, 244, 520).
                lp.setMargins(giftImageRect.left, Math.round(giftImageRect.top - topPadding), Math.round(giftImageRect.right + topPadding), giftImageRect.bottom);
                tutorialButton.setLayoutParams(lp);

                layout = new MaskingFrameLayout(getActivity(), highlightColor, giftImageRect);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

                // Main view content starts topPadding above the first row's bottom edge, so it
                // sits just under the highlighted row.
                mainView.setPadding(0, Math.round(firstRowRect.bottom - topPadding), 0, 0);
            } else {
                View itemLayout = firstRow.findViewById(R.id.skz_trophy_item_left);
                View itemRoot = firstRow.findViewById(R.id.skz_trophy_item_root);
                Rect itemRootRect = new Rect();

                itemRoot.getGlobalVisibleRect(itemRootRect);

                ImageView giftImage = (ImageView) itemLayout.findViewById(R.id.skz_trophy_gift_image);
                giftImage.getGlobalVisibleRect(giftImageRect);

                // Landscape extends the item rect by topPadding above and below instead.
                lp.setMargins(itemRootRect.left, Math.round(itemRootRect.top - topPadding), itemRootRect.right, Math.round(itemRootRect.bottom + topPadding));
                tutorialButton.setLayoutParams(lp);

                layout = new MaskingFrameLayout(getActivity(), highlightColor, itemRootRect);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

                // Only half of topPadding is subtracted here, and from the row's top rather than
                // its bottom.
                mainView.setPadding(0, Math.round(firstRowRect.top - (topPadding / 2)), 0, 0);

                FontTextView textView = (FontTextView) rootView.findViewById(R.id.skz_trophy_tutorial_congr);

                LinearLayout.LayoutParams playLayoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
                // The text margin is half the row's top; for example, a row starting at y=300
                // gives a top margin of 150.
                playLayoutParams.topMargin = (firstRowRect.top / 2);
                textView.setLayoutParams(playLayoutParams);
            }
            // Index 0 puts the mask behind the main view's other children, so the button and text
            // stay on top of the overlay color.
            mainView.addView(layout, 0);
        }
    };

    public static TrophyTutorialDialog newInstance() {
        final TrophyTutorialDialog trophyFragment = new TrophyTutorialDialog();
        trophyFragment.setArguments(new Bundle());
        return trophyFragment;
    }

    /**
     * Dismisses any dialog already registered under TAG, allowing state loss, then shows a fresh
     * instance; a null manager does nothing.
     */
    public static void show(FragmentManager fm) {
        if (fm != null) {
            if (fm.findFragmentByTag(TAG) != null) {
                Fragment fragment = fm.findFragmentByTag(TAG);
                if (fragment instanceof TrophyTutorialDialog)
                ((TrophyTutorialDialog) fm.findFragmentByTag(TAG)).dismissAllowingStateLoss();
            }
            (new TrophyTutorialDialog()).show(fm, TAG);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof TrophyTutorialListener) {
            listener = (TrophyTutorialListener) getTargetFragment();
        }

        // The seen flag is saved on attach, before the overlay is laid out or tapped, so a
        // tutorial dismissed at once still counts as seen.
        LanravoUserPreferences.instance(getActivity()).setSeenTrophies(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (getDialog() != null) {
            // requestFeature must be called before the window's content is set, which is why it
            // runs here before the view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setDimAmount(0f);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.skz_trophies_tutorial, container, false);

        // clicking anywhere dismisses the dialog
        byIdWithClick(rootView, R.id.skz_trophy_tutorial_main_view, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A tap on the main view closes without telling the listener; only the tutorial
                // button below notifies it.
                dismiss();
            }
        });

        byIdWithClick(rootView, R.id.skz_trophy_tutorial_button, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onTrophyTutorialClicked();
                }
                dismiss();
            }
        });

        ImageView arrow = (ImageView) rootView.findViewById(R.id.skz_trophies_tutorial_arrow);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        // setAnimation only attaches the bounce, and it starts when the arrow is next drawn.
        arrow.setAnimation(animation);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posting defers the runner until the root view's queue processes it, after the dialog is
        // attached; the getActivity null check inside covers a run after detach.
        rootView.post(mTutorialRunner);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the runner keeps it from running while paused; once removed or run, it is not
        // posted again on resume.
        rootView.removeCallbacks(mTutorialRunner);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
