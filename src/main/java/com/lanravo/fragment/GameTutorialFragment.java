/*
 * Shows a full-screen tutorial overlay with a game image and an OK button. It serves either as a
 * help dialog or as a pregame step whose OK starts the match. The factories store the pregame flag
 * and an optional image URL in the arguments. onCreateView reads them to pick the image source,
 * wire the OK button, show or hide a bouncing arrow above it, and add a spotlight mask around the
 * button on a first run. Back-key releases are consumed, and both touches and OK stop the
 * spotlight's repeating task.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.react.SpotlightMaskedView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Used to display a dialog for game instructions.
 * i.e. displays a dialog with a tutorial photo and an OK button
 */
public class GameTutorialFragment extends OverlayDialogFragment {

    private static final String TAG = GameTutorialFragment.class.getSimpleName();
    public static final String IS_PREGAME_TUTORIAL = GameTutorialFragment.class.getName() + ".TUTORIAL";
    public static final String PREGAME_TUTORIAL_IMAGE_URL = GameTutorialFragment.class.getName() + ".TUTORIAL.IMAGE";
    /**
     * Read only by setImageByBundle; neither newInstance puts this key.
     */
    public static final String IMAGE_GAME_TAG = "game_image_url";
    public static final int INSET_VALUE = 4;
    private SpotlightMaskedView mSpotlightMaskedView;


    /**
     * Shows a non-pregame instance; onCreateView reads getArguments(), so the instance is
     * created with arguments.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            // Passing false stores an empty URL through the one-argument factory, so the image
            // comes from the settings or bundle fallbacks.
            GameTutorialFragment gameTutorialFragment = newInstance(false);
            gameTutorialFragment.show(fragmentManager, TAG);
        }
    }

    public static GameTutorialFragment newInstance(boolean shouldStartMatch) {
        return newInstance(shouldStartMatch, "");
    }

    public static GameTutorialFragment newInstance(boolean shouldStartMatch, String gameImageURL) {
        GameTutorialFragment gameTutorialFragment = new GameTutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_PREGAME_TUTORIAL, shouldStartMatch);
        args.putString(PREGAME_TUTORIAL_IMAGE_URL, gameImageURL);
        gameTutorialFragment.setArguments(args);
        return gameTutorialFragment;
    }

    public GameTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        setupOnKeyListener();
        setFullscreen(true);
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_game_tutorial, container, false);
        final Button okButton = (Button) byId(rootView, R.id.ok_button);
        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance or given arguments another way.
        final boolean isPregameTutorial = getArguments().getBoolean(IS_PREGAME_TUTORIAL);
        setupTutorialImage(rootView);
        // The OK listener reads mSpotlightMaskedView at click time, so it still stops a spotlight
        // added after this call.
        setupOkButton(rootView, okButton, isPregameTutorial);
        setupArrowImage(rootView, okButton, isPregameTutorial);
        setupFTUESpotlight(rootView, okButton);

        return rootView;
    }

    /**
     * Prevents the user from hardware dismissing the dialog and only dismissing via tutorial "ok"
     */
    private void setupOnKeyListener() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only back-key events other than ACTION_DOWN are consumed; the down event returns
                // false, and other keys go to the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN;
            }
        });
    }

    private void setupTutorialImage(final FrameLayout rootView) {
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
        ImageView gameImageView = (ImageView) byId(rootView, R.id.game_image);
        String imageGameUrl = getArguments().getString(PREGAME_TUTORIAL_IMAGE_URL);
        // The image source is chosen in this order: a non-empty URL from the arguments, then the
        // settings' tutorial_image_url when HomeActivity reports a tutorial, then IMAGE_GAME_TAG
        // from the arguments.
        if (imageGameUrl != null && !imageGameUrl.equals("")) {
            Picasso.with(getActivity()).load(imageGameUrl).fit().into(gameImageView);
        }
        else if (HomeActivity.getHomeActivity().isTutorialExists()) {
            Picasso.with(getActivity()).load(prefs.getSettings().get("tutorial_image_url")).fit().into(gameImageView);
        }
        else {
            setImageByBundle(gameImageView);
        }
    }

    private void setImageByBundle(ImageView gameImageView) {
        Bundle args  = getArguments();
        String imageUrl = args.getString(IMAGE_GAME_TAG);
        Picasso.with(getActivity())
                .load(imageUrl)
                .fit()
                .into(gameImageView);
    }

    private void setupFTUESpotlight(final FrameLayout rootView, final Button okButton) {
        // Both flags default to false, so where neither is stored the spotlight shows unless HELP
        // is set.
        SharedPreferences prefs = getContext().getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        boolean doesTabTutorialExist = prefs.getBoolean("SKZFTUETabTutorialViewed", false);
        boolean doesMatchStreamTutorialExist = prefs.getBoolean("SKZFTUEMatchStreamTutorialViewed", false);

        if (shouldDisplaySpotlight(doesTabTutorialExist, doesMatchStreamTutorialExist)) {
            addSpotlight(rootView, okButton);
        }
    }

    private void addSpotlight(final FrameLayout rootView, final Button okButton) {
        mSpotlightMaskedView = new SpotlightMaskedView(getContext());
        // The same INSET_VALUE is applied on every side, keyed by side name.
        HashMap insets = new HashMap();
        insets.put("top", INSET_VALUE);
        insets.put("bottom", INSET_VALUE);
        insets.put("left", INSET_VALUE);
        insets.put("right", INSET_VALUE);
        mSpotlightMaskedView.setInsets(insets);
        mSpotlightMaskedView.setMaskCornerRadius(ThemeStyleManager.getViewCornerRadiusPrimary(getContext()));
        mSpotlightMaskedView.setMaskView(okButton);
        mSpotlightMaskedView.setMaskRef(R.id.ok_button);
        // Touches stop the repeating task with false and return false, so the view's own touch
        // handling still runs.
        mSpotlightMaskedView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSpotlightMaskedView.stopRepeatingTask(false);
                return false;
            }
        });
        // Index childCount - 1 places the mask just beneath the current topmost child, so that
        // child stays drawn over it.
        rootView.addView(mSpotlightMaskedView, rootView.getChildCount() - 1);
    }

    private void setupOkButton(final FrameLayout rootView, final Button okButton, final boolean isPregameTutorial) {
        View buttonBackground = byId(rootView, R.id.button_background);
        buttonBackground.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor(getContext()));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops with true here, unlike the false used for plain touches.
                if (mSpotlightMaskedView != null) {
                    mSpotlightMaskedView.stopRepeatingTask(true);
                }
                // A help dialog dismisses itself; a pregame one starts the game through
                // ReactVersusManagerModule and is not dismissed by this listener.
                if (!isPregameTutorial) {
                    GameTutorialFragment.this.dismiss();
                }
                else {
                    ReactVersusManagerModule.executeGameStartRunnable();
                }
            }
        });

    }

    private boolean shouldDisplaySpotlight(boolean doesTabTutorialExist, boolean doesMatchStreamTutorialExist) {
        // HELP reads as false when absent, as with both factories; a true value hides the
        // spotlight whatever the stored flags say.
        return !getArguments().getBoolean("HELP") && !doesTabTutorialExist && !doesMatchStreamTutorialExist;
    }

    private void setupArrowImage(final FrameLayout rootView, final Button okButton, boolean isPregameTutorial) {
        final ImageView tutorialArrowImageView = (ImageView) rootView.findViewById(R.id.arrow_tutorial);

        // Non-pregame dialogs hide the arrow and skip the animation and the layout listener.
        if (!isPregameTutorial) {
            tutorialArrowImageView.setVisibility(View.GONE);
            return;
        }

        Animation animBounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        tutorialArrowImageView.setAnimation(animBounce);

        // The margin needs the button's measured height, which is known only after layout, so it
        // is set in the first global layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tutorialArrowImageView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, okButton.getMeasuredHeight());
                tutorialArrowImageView.setLayoutParams(layoutParams);
                // Removing the listener makes it run once; the setLayoutParams above triggers
                // another layout that would otherwise call it again.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
