/*
 * Shows a fullscreen overlay that cannot be cancelled, announcing an unlocked leaderboard with its
 * prize total and a live countdown to its end time. The countdown is a Runnable that formats the
 * remaining time, writes it to the days-left view and reposts itself on that view, faster as the
 * end nears. onCreateView and onResume start it, and onPause removes its pending posts. Z boards
 * and boards with zero prizes get gradient styling and Z artwork, while cash boards hide the
 * image. Next dismisses the dialog and asks a LeaderboardFragment target to reload.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

import java.util.Calendar;
import java.util.Date;

public class LeaderboardsUnlockedFragment extends OverlayDialogFragment {
    /**
     * Arguments for the mLeaderboard
     */
    private static final String ARG_LEADERBOARD = ".leaderboardParcel";

    /**
     * Null until onCreateView runs; the countdown returns at once while it is null.
     */
    private TextView daysLeft;
    /** Parcelable for the mLeaderboard mLeaderboard */
    private Leaderboard mLeaderboard;

    /**
     * Only a target that is a LeaderboardFragment is reloaded. With any other target, or none,
     * Next only dismisses.
     */
    private View.OnClickListener mNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (getTargetFragment() instanceof LeaderboardFragment) {
                ((LeaderboardFragment) getTargetFragment()).reloadHomeLeaderboard();
            }
        }
    };
    
    /**
     * Each run posts at most one follow-up, so there is a single chain of updates unless run is
     * started again while a post is pending.
     */
    private Runnable mTimeLeftUpdater = new Runnable() {
        @Override
        public void run() {

            // sometimes this can run while view switching, so guard for this
            if (daysLeft == null || getSelf().getDialog() == null || !getSelf().getDialog().isShowing()) {
                // Returning here posts nothing, so the chain stops until onCreateView or onResume
                // calls run again. In a DialogFragment, the dialog is shown in onStart, after
                // onCreateView, so the onResume call is what normally draws the first text.
                return;
            }

            // Needs a non-null end date; the time left is negative once the board has ended.
            long endsAt = mLeaderboard.getEndsAt().getTime();
            long timeDelta = endsAt - System.currentTimeMillis();
            // This is the default text for every branch, later stripped of its leading preposition
            // by chopPreposition.
            String displayText = DateUtils.getRelativeTimeSpanString(endsAt).toString();

            // After the end: within a minute it shows the ended-now text and refreshes every 333
            // ms. Within an hour it refreshes every 10 s. Later than that it posts nothing, so the
            // text stays as it is.
            if (timeDelta < 0) {
                long aBitMore = Math.abs(timeDelta);
                if (aBitMore < DateUtils.MINUTE_IN_MILLIS) {
                    displayText = getString(R.string.skz_leaderboard_ended_now);
                    daysLeft.postDelayed(this, 333);
                } else if (aBitMore < DateUtils.HOUR_IN_MILLIS) {
                    daysLeft.postDelayed(this, 10000);
                }
            } else {
                // Under a minute left: below one second it shows the ending text; otherwise it
                // shows seconds. It repaints every 100 ms.
                if (timeDelta < DateUtils.MINUTE_IN_MILLIS) {
                    if (timeDelta < DateUtils.SECOND_IN_MILLIS) {
                        displayText = getString(R.string.skz_leaderboard_ending);

                    } else {
                        displayText = DateUtils.getRelativeTimeSpanString(endsAt,
                                                                          System.currentTimeMillis(),
                                                                          DateUtils.SECOND_IN_MILLIS).toString();
                    }
                    daysLeft.postDelayed(this, 100);

                } else if (timeDelta < DateUtils.HOUR_IN_MILLIS) {
                    // Under an hour left, the default text refreshes every 6 s.
                    daysLeft.postDelayed(this, 6000);

                } else if (timeDelta < DateUtils.DAY_IN_MILLIS) {
                    // Under a day left, the minutes past the whole hours are appended, formatted
                    // as a span from time 0. For example, 2 h 30 min left gives a remainder of
                    // 1,800,000 ms, which is over one minute, so a 30-minute part is added. It
                    // refreshes every 30 s.
                    long nearestPastHour = timeDelta % DateUtils.HOUR_IN_MILLIS;
                    if (nearestPastHour > DateUtils.MINUTE_IN_MILLIS) { // don't
                        // display
                        // 0
                        // minutes
                        displayText += ", " + chopPreposition(DateUtils.getRelativeTimeSpanString(nearestPastHour,
                                                                                                 0,
                                                                                                 DateUtils.MINUTE_IN_MILLIS).toString());
                    }
                    daysLeft.postDelayed(this, 30000);

                } else {
                    // A day or more left: this branch posts nothing, so the text changes only when
                    // run is called again.
                    long nearestPastDay = timeDelta % DateUtils.DAY_IN_MILLIS;
                    long justTheDays = timeDelta - nearestPastDay;
                    // Exactly one whole day uses its own string. For example, 1 day 5 h gives
                    // justTheDays equal to one day and a 5 h remainder, so an hours part is
                    // appended.
                    if (justTheDays == DateUtils.DAY_IN_MILLIS) {
                        displayText = getString(R.string.skz_leaderboard_ends_1_day);
                    }
                    if (nearestPastDay > DateUtils.HOUR_IN_MILLIS) { // don't
                        // display
                        // 0
                        // hours
                        displayText += ", " + chopPreposition(DateUtils.getRelativeTimeSpanString(nearestPastDay,
                                                                                                 0,
                                                                                                 DateUtils.HOUR_IN_MILLIS).toString());
                    }

                }
            }

            // The whole text, including anything appended, loses its leading preposition before
            // display.
            displayText = chopPreposition(displayText);

            daysLeft.setText(displayText);

            long currentTime = System.currentTimeMillis();
            ContraUtils.log(this.getClass().getSimpleName(),
                            "v",
                            String.format("Now: %s", new Date(currentTime).toGMTString()));
        }

        // When the text starts with the localized preposition, it drops the preposition and the
        // one character after it. For example, a 2-character preposition leaves the text from
        // index 3.
        private String chopPreposition(String displayText) {
            String preposition = getString(R.string.skz_leaderboard_ends_preposition);
            if (displayText.startsWith(preposition)) {
                displayText = displayText.substring(preposition.length() + 1);
            }
            return displayText;
        }
    };

    /**
     * Not cancelable, so the Next button is the way out of this dialog.
     */
    public static LeaderboardsUnlockedFragment newInstance(final Leaderboard leaderboard) {
        final LeaderboardsUnlockedFragment frag;

        frag = new LeaderboardsUnlockedFragment();
        frag.setArguments(new Bundle());
        frag.getArguments().putParcelable(ARG_LEADERBOARD, leaderboard);
        frag.setCancelable(false);

        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
        // Read before onCreateView, which relies on mLeaderboard together with the countdown.
        mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);

        ContraUtils.log(this.getClass().getSimpleName(),
                        "d",
                        String.format("Leaderboards Unlocked: %s", mLeaderboard.getType()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root;
        final FontTextView amount;
        final ImageView image;
        final ImageView medalImage;
        final FontTextView earnMedalText;
        final AutoResizeTextView leaderboardLockedTitle;
        final AutoResizeTextView leaderboardGuaranteedTitle;

        root = inflater.inflate(R.layout.fragment_leaderboards_unlocked, container, false);

        daysLeft = byId(root, R.id.skz_days_left);

        // Removing pending posts before starting keeps a recreated view from running two update
        // chains at once.
        daysLeft.removeCallbacks(mTimeLeftUpdater);
        mTimeLeftUpdater.run();

        // Show the bonus amount
        amount = byId(root, R.id.skz_leaderboard_unlocked_prizes_title);

        leaderboardLockedTitle = byId(root, R.id.leaderboard_locked_title_in_prizes);
        leaderboardGuaranteedTitle = byId(root, R.id.leaderboard_title_guaranteed);

        image = byId(root, R.id.skz_leaderboard_unlocked_img);
        medalImage = byId(root, R.id.skz_leaderboard_medal_img);
        earnMedalText = byId(root, R.id.skz_leaderboard_earn_medal);

        // A cash board with a total of zero also gets the Z format and styling.
        if (!mLeaderboard.isCash() || mLeaderboard.getTotalPrizes() == 0) {

            amount.setText(getString(R.string.skz_z_bonus_format, mLeaderboard.getTotalPrizes()));
            amount.setGradient(R.array.z_gradient_colors);
            leaderboardLockedTitle.setGradient(R.array.z_gradient_colors);
            leaderboardGuaranteedTitle.setGradient(R.array.z_gradient_colors);
            // The image, medal and earn-medal views are null-checked, so layouts may omit them.
            // The amount view and the two title views must exist.
            if (image != null) {
                image.setImageResource(R.drawable.icon_zgames_large);
            }

            if (medalImage != null) {
                medalImage.setImageResource(R.drawable.skz_league_z_medal);
            }

            if (earnMedalText != null) {
                earnMedalText.setText(getString(R.string.skz_leaderboard_earn_one_z_medal));
            }

        } else {

            // no image for cash
            if (image != null) {
                // Cash boards hide the image; the medal and earn-medal text keep their layout
                // defaults.
                image.setVisibility(View.GONE);
            }
            amount.setText(getString(R.string.skz_cash_bonus_format, mLeaderboard.getTotalPrizes()));
        }

        ViewUtils.byIdWithClick(root,
                                R.id.skz_leaderboard_unlocked_next,
                                mNextClickListener);

        return root;
    }

    /**
     * Compares calendar fields instead of elapsed time: first the day-of-month difference, then
     * hours, then minutes, returning the first positive one with its unit. For example, ending on
     * the 12th when today is the 9th gives "3" plus the plural day string. It returns an empty
     * string when no field is ahead.
     */
    private String timeLeft(Date currentTime, Date endTime) {

        Calendar start = com.lanravo.util.DateUtils.dateToCalendar(currentTime);
        Calendar end = com.lanravo.util.DateUtils.dateToCalendar(endTime);

        int dayDiff = end.get(Calendar.DATE) - start.get(Calendar.DATE);
        int hourDiff = end.get(Calendar.HOUR_OF_DAY) - start.get(Calendar.HOUR_OF_DAY);
        int minuteDiff = end.get(Calendar.MINUTE) - start.get(Calendar.MINUTE);

        if (dayDiff > 0) {
            if (dayDiff == 1) {
                return dayDiff + " " + getResources().getString(R.string.skz_day);
            }
            return dayDiff + " " + getResources().getString(R.string.skz_days);
        }

        if (hourDiff > 0) {
            if (hourDiff == 1) {
                return hourDiff + " " + getResources().getString(R.string.skz_hour);
            }
            return hourDiff + " " + getResources().getString(R.string.skz_hours);
        }

        if (minuteDiff > 0) {
            if (minuteDiff == 1) {
                return minuteDiff + " " + getResources().getString(R.string.skz_minute);
            }
            return minuteDiff + " " + getResources().getString(R.string.skz_minutes);
        }

        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the countdown that onPause stopped.
        mTimeLeftUpdater.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (daysLeft != null) {
            // Stops reposting while the fragment is paused.
            daysLeft.removeCallbacks(mTimeLeftUpdater);
        }
    }

    /**
     * Inside the anonymous Runnable, this is the Runnable, so this method hands it the fragment
     * explicitly.
     */
    private LeaderboardsUnlockedFragment getSelf() {
        return this;
    }
}
