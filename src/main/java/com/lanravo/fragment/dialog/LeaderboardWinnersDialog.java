/*
 * Shows a fullscreen leaderboard results dialog built from a Leaderboard passed in the arguments.
 * onCreateView picks a layout by whether any prizes exist, fills up to three top-player slots and,
 * when the user placed below third, a separate user row, all through bindPlayer. bindPlayer is
 * driven by parallel arrays of view ids in a fixed slot order. The Done button dismisses the
 * dialog and reloads the home leaderboard, and Share saves a screenshot to external storage before
 * offering it through a share chooser.
 */
package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LeaderboardWinnersDialog extends OverlayDialogFragment {

    /**
     * Slot order shared by all id arrays: name, avatar, flag, prize, medal, winnings, background;
     * bindPlayer reads by these indexes.
     */
    private static final int  mPlayer1Views[] = new int[] {
            R.id.skz_leader_winner_1_name,
            R.id.skz_leader_winner_1_avatar,
            R.id.skz_leader_winner_1_flag,
            R.id.skz_leader_winner_1_prize,
            R.id.z_or_medal_1,
            R.id.skz_leader_winner_1_winnings,
            R.id.skz_leader_winner_1_bg,
    };
    private static final int mPlayer2Views[] = new int[] {
            R.id.skz_leader_winner_2_name,
            R.id.skz_leader_winner_2_avatar,
            R.id.skz_leader_winner_2_flag,
            R.id.skz_leader_winner_2_prize,
            R.id.z_or_medal_2,
            R.id.skz_leader_winner_2_winnings,
            R.id.skz_leader_winner_2_bg,
    };
    private static final int mPlayer3Views[] = new int[] {
            R.id.skz_leader_winner_3_name,
            R.id.skz_leader_winner_3_avatar,
            R.id.skz_leader_winner_3_flag,
            R.id.skz_leader_winner_3_prize,
            R.id.z_or_medal_3,
            R.id.skz_leader_winner_3_winnings,
            R.id.skz_leader_winner_3_bg,
    };
    /**
     * The user row has only six ids and no background, which is why bindPlayer checks the length
     * before using index 6.
     */
    private static final int mPlayerUserViews[] = new int[] {
            R.id.skz_leader_winner_user_name,
            R.id.skz_leader_winner_user_avatar,
            R.id.skz_leader_winner_user_flag,
            R.id.skz_leader_winner_user_prize,
            R.id.z_or_medal,
            R.id.skz_leader_winner_user_winnings,
    };
    /**
     * One divider per top slot, indexed like mPlayerViews, so an empty slot hides its divider too.
     */
    private static final int mDividerViews[] = new int[] { R.id.skz_divider_1, R.id.skz_divider_2, R.id.skz_divider_3 };

    private static final int[][] mPlayerViews = new int[][] {
            mPlayer1Views,
            mPlayer2Views,
            mPlayer3Views,
    };

    private static final String ARG_LEADERBOARD = ".leaderboardParcel";

    private Leaderboard mLeaderboard;
    private boolean     mIsTypeZ;
    private View        rootView = null;

    public static LeaderboardWinnersDialog newInstance(Leaderboard leaderboard) {
        LeaderboardWinnersDialog dialog = new LeaderboardWinnersDialog();
        Bundle args = new Bundle();
        // The Bundle is attached before the Parcelable is put into it, so getArguments returns
        // that same Bundle and the leaderboard is saved with the fragment.
        dialog.setArguments(args);
        dialog.getArguments().putParcelable(ARG_LEADERBOARD, leaderboard);
        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
        mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
        // The type is cached once; it decides between the Z and cash formats for the title, prizes
        // and winnings.
        mIsTypeZ = mLeaderboard.isZ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // An empty prize list uses the no-prizes layout, which skips the title and user row but
        // still gets the top players and buttons below.
        if (mLeaderboard.getPrizes().size() >= 1) {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_winners, container, false);
            TextView title = byId(rootView, R.id.skz_leader_winners_title);
            String  typeString = getString(mIsTypeZ ? R.string.skz_leaderboard_z_type : R.string.skz_leaderboard_cash_type);
            if (!LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly()) {
                title.setText(getString(R.string.skz_leader_winners_results, typeString));
            } else {
                // Virtual-currency-only users get a fixed title instead of the formatted results
                // string.
                title.setText("LEAGUE");
            }
            if (mLeaderboard.getPlayer() != null && mLeaderboard.getPlayer().getPlace() > 3) {
                byId(rootView, R.id.skz_leader_user_not_top_three).setVisibility(View.VISIBLE);
                // The user's prize is looked up by place minus one; for example, place 5 with 10
                // prizes uses index 4, while place 12 with 10 prizes gets null and no prize text.
                Leaderboard.Prize  prize = mLeaderboard.getPlayer().getPlace() <= mLeaderboard.getPrizes().size() ? mLeaderboard.getPrizes().get(mLeaderboard.getPlayer().getPlace() - 1) : null;
                bindPlayer(rootView, mPlayerUserViews, mLeaderboard.getPlayer(), prize);
                TextView rank = byId(rootView, R.id.skz_leaderboard_winner_rank);
                int place = mLeaderboard.getPlayer().getPlace();
                String placeString = Integer.toString(place);
                // Places from 1 to 99 show the place string with everything after the digits
                // superscripted at a third of the size; for example, place 12 gives a span start
                // of 2. Places of 100 or more show only the number.
                if (place < 100) {
                    final String userRank = Leaderboard.getPlaceString(getActivity(), place).toUpperCase();
                    SpannableStringBuilder ssb = new SpannableStringBuilder(userRank);
                    ssb.setSpan(new SuperscriptSpan(), placeString.length(),ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new RelativeSizeSpan(.33f), placeString.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rank.setText(ssb);
                } else {
                    rank.setText(placeString);
                }
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_winners_no_prizes, container, false);
        }

        // Bind up to three top players and hide the unused winner slots
        List<Leaderboard.Player> allPlayers = mLeaderboard.getTopPlayers();
        int idx;
        // Prizes line up with slots by index; a slot beyond the prize list is bound with a null
        // prize.
        for (idx = 0; idx < allPlayers.size() && idx < 3; idx++) {
            Leaderboard.Prize prize = mLeaderboard.getPrizes().size() > idx ? mLeaderboard.getPrizes().get(idx) : null;
            bindPlayer(rootView, mPlayerViews[idx], allPlayers.get(idx), prize);
        }
        // Continues from where binding stopped; for example, two top players leave idx at 2, so
        // only the third slot's background and its divider are hidden.
        for (; idx < 3; idx++) {
            ViewUtils.byId(rootView, mPlayerViews[idx][6]).setVisibility(View.GONE);
            ViewUtils.byId(rootView, mDividerViews[idx]).setVisibility(View.GONE);
        }

        // buttons
        ViewUtils.byIdWithClick(rootView, R.id.skz_leader_winners_done, mDoneListener);
        ViewUtils.byIdWithClick(rootView, R.id.share, mShareListener);

        return rootView;
    }

    private void bindPlayer(View view, int viewIds[], Leaderboard.Player player, Leaderboard.Prize prize) {
        if (player == null) {
            return;
        }

        // The current user is matched by user id, which decides the highlight styling below.
        boolean isMe = mLeaderboard.getPlayer() != null && player.getUserId().equals(mLeaderboard.getPlayer().getUserId());

        ((TextView) byId(view, viewIds[0])).setText(player.getName());
        if (player.getPictureUrl() != null) {
            ImageView avatarView = byId(view, viewIds[1]);
            Picasso.with(getActivity()).load(player.getPictureUrl()).into(avatarView);
        }
        if (player.getFlagUrl() != null) {
            ImageView flagView = byId(view, viewIds[2]);
            // A missing or failing flag image falls back to the unknown-flag drawable; avatars
            // have no fallback.
            Picasso.with(getActivity()).load(player.getFlagUrl()).error(R.drawable.ic_flag_unknown).into(flagView);
        }

        if (prize != null) {
            FontTextView prizeView = byId(view, viewIds[3]);
            // setGradient(0) on the user's own prize view is applied before the type branch below,
            // which can set a gradient again for Z leaderboards.
            if (isMe) {
                prizeView.setGradient(0);
                View winningsView = view.findViewById(viewIds[5]);
                int top = winningsView.getPaddingTop();
                int left = winningsView.getPaddingLeft();
                int bottom = winningsView.getPaddingBottom();
                winningsView.setPadding(left, top, winningsView.getPaddingRight(), bottom);

                // Only a top-three prize gets the highlight background, and only when the id array
                // has a background slot.
                if (prize.getPlace() <= 3 && viewIds.length > 6) {
                    View bg = view.findViewById(viewIds[6]);
                    bg.setBackgroundResource(R.drawable.bg_rankings_highlight);
                }
            }
            if (mIsTypeZ) {
                prizeView.setGradient(R.array.z_gradient_colors);
                prizeView.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prize.getAmount()));
            } else {
                // Subtracting the truncated amount leaves the fractional part; for example, 12.50
                // gives 0.5 and uses the dollars-and-cents format, while 12.00 gives 0 and uses
                // the whole-dollar format.
                if ((prize.getAmount() - ((int) prize.getAmount())) != 0) {
                    // Dollars and cents version
                    prizeView.setText(getString(R.string.skz_leader_winnings_cash_fmt, prize.getAmount()));
                } else {
                    // All dollars version
                    prizeView.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prize.getAmount()));
                }
            }
        }

        ImageView medal = byId(view, viewIds[4]);
        FontTextView winningsView = byId(view, viewIds[5]);
        // Winnings and medal styling are skipped when the lookup finds no winnings view.
        if (winningsView != null) {
            if (mIsTypeZ) {
                winningsView.setText(getString(R.string.skz_leaderboard_prize_z_fmt, player.getWinnings()));
            } else {
                float winnings = player.getWinnings();
                // Cash winnings strictly between 0 and 1 are shown as 1.00, so 0.40 displays as
                // 1.00 while 0 stays 0.
                float displayWinnings = (0.00f < winnings && winnings < 1.00f) ? 1.00f : winnings;
                winningsView.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, displayWinnings));
                medal.setBackgroundResource(R.drawable.leaderboard_medal_color);
            }
            // For the current user, the white medal overrides the color medal set in the cash
            // branch.
            if (isMe) {
                winningsView.setGradient(0);
                medal.setBackgroundResource(R.drawable.leaderboard_medal_white);
            }
       }
    }

    //
    //
    //  Listeners
    //
    //

    private View.OnClickListener    mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The screenshot is written first so the file exists before the share intent points at
            // it.
            takeScreenshot(rootView);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.skz_league_winners));
            // Must match the path that takeScreenshot writes.
            String path = Environment.getExternalStorageDirectory() + File.separator + "sharewinners.jpg";
            Uri imageUrl = Uri.fromFile(new File(path));
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
            startActivity(Intent.createChooser(shareIntent, "Winners"));
        }
    };
    private View.OnClickListener    mDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LeaderboardFragment leaderboard = LeaderboardFragment.getLeaderboardFragment();
            // The dialog is dismissed only when a LeaderboardFragment instance is available;
            // otherwise Done does nothing.
            if (leaderboard != null) {
                dismiss();
                leaderboard.reloadHomeLeaderboard();
            }
        }
    };

    // Writes the root view's drawing cache to a fixed file on external storage
    private void takeScreenshot(final View view) {
        View content = ViewUtils.byId(view, R.id.root_view);
        // The drawing cache has to be enabled before getDrawingCache can return the rendered
        // bitmap of the root content.
        content.setDrawingCacheEnabled(true);
        Bitmap bmp = content.getDrawingCache();

        String path = Environment.getExternalStorageDirectory() + File.separator + "sharewinners.jpg";
        File imageFile = new File(path);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(imageFile);
            // Compressed as JPEG at quality 100 into the same file name on each share, replacing
            // the previous image.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            // Write failures are only logged; the share intent is still sent afterwards.
            ContraUtils.log(getClass().getSimpleName(), "e", e, "FileNotFoundException " + e.getMessage());
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "IOException " + e.getMessage());
        }
    }
}
