/*
 * Backs a RecyclerView with a fixed trophy array instead of the base class's item list, which is
 * why item count, view type and state saving are overridden here. Each row binds the image, name,
 * description, progress, prize and two optional marks. The highlight test is a linear scan of the
 * position array. State is saved as the two raw arrays. A gift tap goes through showClaimDialog,
 * which acts only while a claim target is set and added.
 */
package com.lanravo.trophies;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.model.Trophy;
import com.lanravo.util.NumberUtils;
import com.lanravo.widget.AbstractStateSavingAdapter;
import com.lanravo.widget.AdapterItem;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * Lists trophies, one skz_trophy_item row each. Rows whose position is in the highlighted
 * positions get a mark (GeneralTrophiesFragment: trophies the signed-in user also owns). An
 * awarded trophy that is not claimed yet shows a gift; tapping it opens TrophyClaimedDialog for
 * the claim target set with setClaimTarget.
 */
public class TrophyAdapter extends AbstractStateSavingAdapter<AdapterItem, TrophyAdapter.TrophyViewHolder> {

    /**
     * The keys GeneralTrophiesFragment reads the list back from when it is restored.
     */
    private static final String TROPHIES = "mytrophies";
    private static final String HIGHLIGHTED = "othertrophies";

    private final FragmentActivity mActivity;
    private final Trophy[] mTrophies;
    /**
     * These are positions into mTrophies, not trophy ids. Duplicates or out-of-range values only
     * affect equality checks.
     */
    private final int[] mHighlighted;
    /**
     * Read at tap time, so a target set after rows are bound still applies to them.
     */
    private Fragment mClaimTarget;

    /**
     * Null trophies give an empty list; null highlighted positions mark nothing.
     */
    public TrophyAdapter(FragmentActivity activity, Trophy[] trophies, int[] highlighted) {
        mActivity = activity;
        mTrophies = trophies;
        mHighlighted = highlighted;
    }

    /**
     * The fragment (a TrophyClaimListener) that TrophyClaimedDialog reports a claim to. Without
     * one, gifts do nothing when tapped.
     */
    public void setClaimTarget(Fragment claimTarget) {
        mClaimTarget = claimTarget;
    }

    @Override
    public int getItemCount() {
        return mTrophies == null ? 0 : mTrophies.length;
    }

    @Override
    public int getItemViewType(int position) {
        // One row type; the base class would read its own, empty, item list.
        return 0;
    }

    @Override
    public TrophyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrophyViewHolder(inflate(parent, R.layout.skz_trophy_item));
    }

    @Override
    public void onBindViewHolder(TrophyViewHolder holder, int position) {
        // mTrophies is non-null whenever this runs, because a null array gives a count of zero.
        holder.bind(mTrophies[position], isHighlighted(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null array is put as a null value under its key.
        outState.putParcelableArray(TROPHIES, mTrophies);
        outState.putIntArray(HIGHLIGHTED, mHighlighted);
    }

    private boolean isHighlighted(int position) {
        if (mHighlighted != null) {
            // Example: positions {0, 3} mark rows 0 and 3 only.
            for (int highlighted : mHighlighted) {
                if (highlighted == position) return true;
            }
        }
        return false;
    }

    private void showClaimDialog(Trophy trophy) {
        // A tap after the target fragment has been removed opens no dialog.
        if (mClaimTarget == null || !mClaimTarget.isAdded()) return;
        TrophyClaimedDialog dialog = TrophyClaimedDialog.newInstance(trophy);
        dialog.setTargetFragment(mClaimTarget, 0);
        dialog.show(mActivity.getSupportFragmentManager(), "trophy_claimed_dialog");
    }

    /**
     * Whole amounts print without decimals (5 gives "5"), others with two (2.5 gives "2.50").
     */
    private static String formatAmount(float amount) {
        if (amount == Math.floor(amount)) {
            // The long cast drops the ".0" that String.valueOf(float) would print.
            return String.valueOf((long) amount);
        }
        // The decimal separator follows the device locale, e.g. "2,50" where a comma is used.
        return String.format(Locale.getDefault(), "%.2f", amount);
    }

    class TrophyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImage;
        private final ImageView mGift;
        private final TextView mName;
        private final TextView mDescription;
        private final ProgressBar mProgress;
        private final TextView mProgressText;
        private final TextView mPrize;
        private final View mShared;

        TrophyViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.skz_trophy_item_image);
            mGift = (ImageView) itemView.findViewById(R.id.skz_trophy_gift_image);
            mName = (TextView) itemView.findViewById(R.id.skz_trophy_item_name);
            mDescription = (TextView) itemView.findViewById(R.id.skz_trophy_item_description);
            mProgress = (ProgressBar) itemView.findViewById(R.id.skz_trophy_item_progress);
            mProgressText = (TextView) itemView.findViewById(R.id.skz_trophy_item_progress_text);
            mPrize = (TextView) itemView.findViewById(R.id.skz_trophy_item_prize);
            mShared = itemView.findViewById(R.id.skz_trophy_item_shared);
        }

        void bind(final Trophy trophy, boolean highlighted) {
            Picasso.with(mActivity).load(trophy.getPictureUrl()).into(mImage);
            mName.setText(trophy.getName());
            mDescription.setText(trophy.getDescription());

            // Awarded and claimed trophies have reached their goal whatever progress they report.
            int goal = trophy.getGoal() != null ? trophy.getGoal() : 0;
            // A missing goal counts as 0, which gives an empty bar and "0" of "0". Progress of a
            // trophy that is neither awarded nor claimed is capped at the goal, e.g. progress 7
            // with goal 5 shows 5 of 5. A missing progress shows 0.
            int progress = trophy.isAwarded() || trophy.isClaimed() ? goal
                    : (trophy.getProgress() != null ? Math.min(trophy.getProgress(), goal) : 0);
            // setMax comes first so the new progress is not clamped to the previous row's maximum.
            mProgress.setMax(goal);
            mProgress.setProgress(progress);
            // The format string takes progress, then goal.
            mProgressText.setText(String.format(mActivity.getString(R.string.skz_progressbar_format), progress, goal));

            Trophy.Prize prize = trophy.getPrize();
            // A prize without a type is hidden completely, whatever its amount.
            if (prize != null && prize.getType() != null) {
                String amount = formatAmount(prize.getAmount());
                // Types are matched ignoring case. Any type other than cash or ticketz, unknown
                // ones included, is shown as a Z prize.
                if (prize.getType().equalsIgnoreCase("cash")) {
                    mPrize.setText(mActivity.getString(R.string.skz_trophy_prize_cash, amount));
                } else if (prize.getType().equalsIgnoreCase("ticketz")) {
                    // Ticketz amounts use NumberUtils' own formatting, not formatAmount.
                    mPrize.setText(mActivity.getString(R.string.skz_trophy_prize_ticketz, NumberUtils.formatTicketz(prize.getAmount())));
                } else {
                    mPrize.setText(mActivity.getString(R.string.skz_trophy_prize_z, amount));
                }
                mPrize.setVisibility(View.VISIBLE);
            } else {
                mPrize.setVisibility(View.GONE);
            }

            // Only isAwarded decides whether the gift shows; isClaimed is not checked here.
            if (trophy.isAwarded()) {
                mGift.setVisibility(View.VISIBLE);
                mGift.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trophy captured is the one from this bind, and every bind replaces
                        // the listener, so a recycled row never claims an earlier trophy.
                        showClaimDialog(trophy);
                    }
                });
            } else {
                mGift.setVisibility(View.GONE);
                // Clearing the listener means a reused view keeps no listener from an earlier
                // awarded trophy.
                mGift.setOnClickListener(null);
            }

            // The mark is set both ways on each bind so a recycled row does not keep the previous
            // row's mark.
            mShared.setVisibility(highlighted ? View.VISIBLE : View.GONE);
        }
    }
}
