/*
 * Plays a full-screen animation in which coins fly from a gift box on screen to the footer
 * currency text, while that text counts up by the gifted amount. The static show() measures the
 * gift box and the footer in window coordinates, stores them and the amount as arguments, and
 * shows the dialog on the given fragment's manager with that fragment as its target.
 * onActivityCreated rebuilds the positions. onResume posts a runnable that shifts them into the
 * dialog frame's coordinates and calls animate(). When the animation finishes or is cancelled, it
 * notifies the target if the target implements ZGiftAnimationListener, and it dismisses the
 * dialog.
 */
package com.lanravo.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

public class ZGiftAnimationDialog extends OverlayDialogFragment {

	private final static String TAG = ZGiftAnimationDialog.class.getCanonicalName();

	private final static String ARG_AMOUNT_Z = ".freeAmountZ";
	private final static String ARG_ANIM_START = ".animStart";
	private final static String ARG_ANIM_STOP = ".animStop";
	/**
	 * Stored as [x, y, width, height] in window coordinates.
	 */
	private final static String ARG_GIFT_BOX = ".posGiftBox";

	private TextView mFooterZ;
	private FrameLayout mFrame;
	/**
	 * Posted from onResume so it runs after layout, when the frame's window position is known.
	 */
	private Runnable mAnimate;
	
	/**
	 * Built in onActivityCreated and then shifted in place by mAnimate; the three positions hold
	 * frame-local coordinates only after that shift.
	 */
	private Rect mGiftBox;
	private Point mStopPos, mStartPos;
	private int mAmountFreeZ;
	
	private AnimatorSet mAnimations;
	
	private ZGiftAnimationListener mListener;

	public ZGiftAnimationDialog() {
		mAnimate = new Runnable() {
			@Override
			public void run() {
				final int[] pos = new int[2];
				// The frame's window offset is subtracted so the stored window positions become
				// margins inside the frame; for example, a start of (130, 370) with the frame at
				// (0, 75) becomes (130, 295).
				mFrame.getLocationInWindow(pos);
				mGiftBox.offset(-pos[0], -pos[1]);
				mStartPos.offset(-pos[0], -pos[1]);
				mStopPos.offset(-pos[0], -pos[1]);
				ContraUtils.log(getClass().getSimpleName(), "d",
						String.format("Gift Box: [%dx%d] (%d, %d)",
								mGiftBox.width(), mGiftBox.height(),
								mGiftBox.left, mGiftBox.top));
				animate();
			}
		};
	}
	
	public static ZGiftAnimationDialog show(final Fragment fragment, final ImageView giftBox, final int amountZ) {

		final ZGiftAnimationDialog dialog = new ZGiftAnimationDialog();
		
		final Bundle args = new Bundle();
		dialog.setArguments(args);
		args.putInt(ZGiftAnimationDialog.ARG_AMOUNT_Z, amountZ);

		final int[] giftbox = new int[4];
		giftBox.getLocationInWindow(giftbox);
		giftbox[2] = giftBox.getWidth();
		giftbox[3] = giftBox.getHeight();
		args.putIntArray(ZGiftAnimationDialog.ARG_GIFT_BOX, giftbox);
		
		//Animate from slightly above the gift box, a third of its width in
		int[] animStart = new int[2];
		// For a box at (100, 400) that is 90 by 90 pixels, the start point is (130, 370).
		animStart[0] = giftbox[0] + (int)(giftBox.getWidth() / 3f);
		animStart[1] = giftbox[1] - (int)(giftBox.getHeight() / 3f);
		args.putIntArray(ZGiftAnimationDialog.ARG_ANIM_START, animStart);
		
		final int[] footer = new int[2];
		// Requires the activity to contain skz_home_footer_z; onCreateView looks up the same view
		// to update its text.
		fragment.getActivity().findViewById(R.id.skz_home_footer_z).getLocationInWindow(footer);
		
		//Animate to the footer z text, inset by its padding.
		final int pointR = fragment.getResources().getDimensionPixelSize(R.dimen.skz_home_footer_text_padding);
		footer[0] += pointR;
		footer[1] += pointR;
		
		args.putIntArray(ZGiftAnimationDialog.ARG_ANIM_STOP, footer);
		
		// The target fragment is what onActivityCreated checks for the listener interface.
		dialog.setTargetFragment(fragment, 0);
		dialog.show(fragment.getFragmentManager(), TAG);
        return dialog;
	}
	
	/**
	 * Dismisses whichever DialogFragment is registered under TAG in the activity's support
	 * manager, and does nothing if none is.
	 */
	public static void dismiss(final FragmentActivity activity) {
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null && fragment instanceof DialogFragment) {
        	((DialogFragment) fragment).dismiss();
        }
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setFullscreen(true);
		
		if (getDialog() != null) {
			// Removes dimming and sets the window animation to R.anim.none, so only the coins and
			// the footer count change on screen.
			getDialog().getWindow().setDimAmount(0);
			final WindowManager.LayoutParams atr = getDialog().getWindow().getAttributes();
			atr.windowAnimations = R.anim.none;
		}

		mFooterZ = (TextView) getActivity().findViewById(R.id.skz_home_footer_z);
		
		mFrame = new FrameLayout(getActivity());
        return mFrame;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mAmountFreeZ = getArguments().getInt(ARG_AMOUNT_Z);
		int[] giftbox = getArguments().getIntArray(ARG_GIFT_BOX);
		// Right and bottom are left plus width and top plus height, so [100, 400, 90, 90] gives
		// the rect (100, 400, 190, 490).
		mGiftBox = new Rect(
						giftbox[0], giftbox[1], 
					   (giftbox[0] + giftbox[2]), 
					   (giftbox[1] + giftbox[3])
				);
		
		
		final int[] anims = getArguments().getIntArray(ARG_ANIM_START);
		mStartPos = new Point(anims[0], anims[1]);
		
		final int[] animo = getArguments().getIntArray(ARG_ANIM_STOP);
		mStopPos = new Point(animo[0], animo[1]);
		
		if (getTargetFragment() instanceof ZGiftAnimationListener) {
			mListener = (ZGiftAnimationListener) getTargetFragment();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mFrame.post(mAnimate);
	}
	
	private final static int COIN_COUNT = 25;

	/**
	 * Synchronized and guarded by mAnimations, so a call made while the set is running returns
	 * without adding more coins.
	 */
	private synchronized void animate() {
		if (mAnimations != null) {
			return;
		}

		AccelerateInterpolator out = new AccelerateInterpolator();
		AnticipateInterpolator in = new AnticipateInterpolator(3);

		ObjectAnimator coinX, coinY, coinScaleX, coinScaleY;
		ValueAnimator zNumber;

		List<Animator> animators = new ArrayList<>();

		FrameLayout.LayoutParams params;

		for (int i = 0; i < COIN_COUNT; i++) {
			final ImageView coin = new ImageView(getActivity());
			coin.setImageResource(R.drawable.ic_z_footer);

			// Each coin starts at a random scale from 0.5 up to just under 1.5 and moves to scale
			// 1 during its flight.
			final float scale = (float)(0.5f + Math.random());
			coin.setScaleX(scale);
			coin.setScaleY(scale);
			// Hidden until its vertical move starts, since every coin sits at the start point
			// during its delay.
			coin.setVisibility(View.INVISIBLE);

			//Set the view to the start position
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				);
			// Every coin gets the same top-left margin at the start point; movement uses
			// translation, so the margins stay fixed.
			params.setMargins(mStartPos.x, mStartPos.y, 0, 0);

			mFrame.addView(coin, params);

			// Delays grow with the coin index. Coin 0 always waits 15 ms, while coin 24 waits
			// anywhere from 15 ms to just under 1095 ms, so the coins leave in a spread-out
			// stream.
			int delay = (int)(15 + (i * Math.random() * 45));

			coinScaleX = ObjectAnimator.ofFloat(coin, "scaleX", new float[] { scale, 1f });
			coinScaleX.setInterpolator(out);
			coinScaleX.setDuration(800);
			coinScaleX.setStartDelay(delay);
			animators.add(coinScaleX);

			coinScaleY = ObjectAnimator.ofFloat(coin, "scaleY", new float[] { scale, 1f });
			coinScaleY.setInterpolator(out);
			coinScaleY.setDuration(800);
			coinScaleY.setStartDelay(delay);
			animators.add(coinScaleY);

			// Horizontal travel uses the default interpolator, while vertical travel uses
			// AnticipateInterpolator(3). That interpolator first pulls the coin the opposite way
			// before it heads to the footer, so the path is not a straight line.
			coinX = ObjectAnimator.ofFloat(coin, "translationX", new float[] { 0, (mStopPos.x - mStartPos.x) });
			coinX.setDuration(1000);
			coinX.setStartDelay(delay);
			animators.add(coinX);

			coinY = ObjectAnimator.ofFloat(coin, "translationY", new float[] { 0, (mStopPos.y - mStartPos.y) });
			coinY.setInterpolator(in);
			coinY.setDuration(1000);
			coinY.setStartDelay(delay);
			animators.add(coinY);

			coinY.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					// Sets the pivot to the bottom-right corner once the view has been measured,
					// so scaling grows and shrinks from that corner.
					coin.setPivotY(coin.getHeight());
					coin.setPivotX(coin.getWidth());
					coin.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Removes the coin from view when it ends, instead of leaving it at the
					// footer.
					coin.setVisibility(View.GONE);
				}
			});
		}

		// Counts from the saved balance to that balance plus the gift over 1 s, starting after a 1
		// s delay, and writes each value into the footer text.
		final int curZ = LanravoUserPreferences.instance(getActivity()).getUser().getZBalance();
		zNumber = ValueAnimator.ofInt(curZ, curZ + mAmountFreeZ);
		zNumber.setDuration(1000);
		zNumber.setStartDelay(1000);
		zNumber.setInterpolator(new DecelerateInterpolator());
		zNumber.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				mFooterZ.setText(animator.getAnimatedValue() + "");
			}
		});
		animators.add(zNumber);
		
		mAnimations = new AnimatorSet();
		// playTogether starts every animator at once; the individual start delays create the
		// staggering.
		mAnimations.playTogether(animators);
		
		mAnimations.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleared first so a later animate() call would not return early. The target is
				// then notified, and the dialog closes even if the host has already saved its
				// state.
				mAnimations = null;
				if (mListener != null) {
					mListener.onZGiftAnimationComplete();
				}
				dismissAllowingStateLoss();
			}
		});

		// Start the animations!
		mAnimations.start();
		ContraUtils.log(getClass().getSimpleName(), "d", String.format("Animating: (%d, %d) -> (%d, %d)", mStartPos.x, mStartPos.y, mStopPos.x, mStopPos.y));

		FrameLayout.LayoutParams p;
		ImageView giftBoxView = new ImageView(getActivity());
		giftBoxView.setImageResource(R.drawable.img_gift_open_front_zdialog_store);
		p = new FrameLayout.LayoutParams(mGiftBox.width(), mGiftBox.height());
		p.setMargins(mGiftBox.left, mGiftBox.top, 0, 0);

	}

	private void cancelAnimations() {
		// Drops a pending animate runnable that has not run yet.
		mFrame.removeCallbacks(mAnimate);

		if (mAnimations != null) {
			ContraUtils.log(getClass().getSimpleName(), "d", "Cancelling Animations..");
			if (mListener != null) {
				mListener.onZGiftAnimationComplete();
			}
			dismissAllowingStateLoss();
			// The listener is cleared before cancel(), because cancelling fires the set's end
			// callback, which would otherwise notify the target a second time.
			mListener = null;
			mAnimations.cancel();
		}
	}
	
	@Override
	public void onDestroy() {
		// Runs before super.onDestroy, so an animation still playing is stopped and the target is
		// still notified when the dialog goes away early.
		cancelAnimations();
		super.onDestroy();
	}
	
	/**
	 * Implemented by the target fragment to learn when the animation ends, whether it finished
	 * normally or was cancelled on destroy.
	 */
	public interface ZGiftAnimationListener {
		void onZGiftAnimationComplete();
	}
}
