/*
 * Plays a timed intro slideshow of three pages inside a pager. The parent FTUEFragment is taken
 * from the target fragment and supplies the progress bar and the next screen. onCreate fetches the
 * parent and its bar, and onCreateView builds the pager. startSlideShow, called from outside,
 * reads the length in seconds from settings and starts a countdown that moves the pages and the
 * bar every 25 ms, then tells the parent to launch the avatar screen. onPause cancels the
 * countdown and clears the started flag so a later startSlideShow can begin again.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.CustomDisabledViewpager;
import com.lanravo.util.LanravoPreferences;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class FTUESlideFragment extends Fragment
{
    private CustomDisabledViewpager mImageSlideshowViewPager;
    private PagerAdapter mPagerAdapter;
    private boolean mSlideShowStarted;
    private LanravoPreferences prefGlobal;
    /**
     * Held weakly so this fragment does not keep the parent alive; both uses below assume it still
     * returns an FTUEFragment.
     */
    private WeakReference<Fragment> parentFragment;
    private Timer timer = new Timer();
    private CountDownTimer mCountdownTimer;
    private ProgressBar mProgressBar;
    private static int mCurrentPage = -1;


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefGlobal = LanravoPreferences.instance(getActivity());
        // The target fragment must be set to an FTUEFragment before onCreate; otherwise get()
        // returns null or the cast fails, and the next line throws.
        parentFragment = new WeakReference<>(getTargetFragment());
        mProgressBar = ((FTUEFragment) parentFragment.get()).getProgressBar();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ftueslide, container, false);

        mImageSlideshowViewPager = (CustomDisabledViewpager) view.findViewById(R.id.image_slideshow_viewpager);
        // slow down the page scroll animation
        mImageSlideshowViewPager.setScrollDurationFactor(6.0);


        mPagerAdapter = new ImageSlidePagerAdapter(getChildFragmentManager());
        setupPager();

        return view;
    }

    private void setupPager() {
        mImageSlideshowViewPager.setAdapter(mPagerAdapter);
        mImageSlideshowViewPager.setPageTransformer(false, new DepthPageTransformer());

        // Returning false consumes no touch, leaving each event to the pager's own handling.
        mImageSlideshowViewPager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Builds a fresh ImageSlideFragment for each position; the count of 3 must agree with the
     * lastPage clamp and the divisor in startSlideShow.
     */
    private class ImageSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        ImageSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ImageSlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
    public class DepthPageTransformer implements ViewPager.PageTransformer
    {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            }
            else if (position <= 0) { // [-1, 0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            }
            else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // For position 0.5: alpha 0.5, a translationX of minus half the width holds the
                // page in place, and the scale is 0.75 + 0.25 × 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
            else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    public void startSlideShow() {
        // Repeated calls while a countdown runs return here, so one countdown and one start event
        // exist at a time.
        if (mSlideShowStarted) {return;}
        CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_SLIDESHOW_START");
        mSlideShowStarted = true;

        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

        String videoLengthText = prefs.getSettings().get("intro.video.length");
        // With no length setting, no countdown starts and onFinish is not reached, so this
        // fragment does not move the parent on.
        if (videoLengthText != null && videoLengthText.length() > 0) {

            // Seconds from settings become milliseconds; a non-numeric value throws
            // NumberFormatException here.
            final int LENGTH = Integer.valueOf(prefs.getSettings()
                    .get("intro.video.length")) * 1000;

            // The integer division happens before the float conversion: a length of 10 s gives
            // 10000 / 3 = 3333 ms per slide.
            final float TIME_PER_SLIDE = LENGTH / 3;
            mImageSlideshowViewPager.setCurrentItem(0, true);
            mCountdownTimer = (new CountDownTimer(LENGTH, 25L) {
                public void onTick(long l) {
                    int millisUntilFinished = (int) l;
                    // Elapsed time since the start: with LENGTH 9000 and 4000 ms left this is
                    // 5000, so position = floor(5000 / 3000) = 1 and progress = 5000 × 100 / 9000
                    // ≈ 55.
                    int currentPositinMilliseconds = LENGTH - millisUntilFinished;

                    final int position = (int) Math.floor(currentPositinMilliseconds / TIME_PER_SLIDE);

                    // clamp to the last slide
                    int lastPage = 2;
                    // Elapsed times near LENGTH can give 3 (9999 / 3333 = 3), one past the
                    // adapter's last index.
                    final int nextItem = Math.min(position, lastPage);

                    // update progressBar
                    double percentOfTotalTime = currentPositinMilliseconds * (100.0 / LENGTH);
                    mProgressBar.setProgress((int) percentOfTotalTime);

                    // switch slides when the position changes
                    if (mImageSlideshowViewPager.getCurrentItem() != nextItem) {
                        mImageSlideshowViewPager.setCurrentItem(nextItem, true);
                    }
                }

                public void onFinish() {
                    CognitoTrackManager.instance(getContext()).
                            trackEvent("LANRAVO_INTRO_SLIDESHOW_COMPLETE");

                    // move on to the avatar screen
                    ((FTUEFragment) parentFragment.get()).launchAvatarScreen();
                }
            }).start();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing the flag lets startSlideShow run again on return, and that call rewinds the
        // pager to page 0.
        mSlideShowStarted = false;

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
        mCountdownTimer = null;
    }
}
