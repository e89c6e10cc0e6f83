/*
 * Shows a congratulations overlay for the player's place on a leaderboard passed in as a
 * Parcelable argument. Places below 10 choose a medal drawable. Places 10 to 99 show the place
 * string with everything after the digits as a small superscript, and higher places show the bare
 * number. A prize line appears only for places 1 to 3, styled with a gradient for Z boards or as
 * cash otherwise. The Next button dismisses this dialog and may open the winners dialog for the
 * same leaderboard.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.LeaderboardWinnersDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.widget.FontTextView;

public class LeaderboardCongratsFragment extends OverlayDialogFragment implements View.OnClickListener {

    /**
     * Arguments for mLeaderboard
     */
    private static final String ARG_LEADERBOARD = ".leaderboard";

    /** Parcelable for the mLeaderboard */
    private Leaderboard mLeaderboard;

    /**
     * The leaderboard goes into the arguments so it is restored with the fragment; onCreate reads
     * it back.
     */
    public static LeaderboardCongratsFragment newInstance( final Leaderboard leaderboard ) {
        LeaderboardCongratsFragment frag;

        frag = new LeaderboardCongratsFragment();

        frag.setArguments( new Bundle() );
        frag.getArguments().putParcelable( ARG_LEADERBOARD, leaderboard );

        return frag;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Read in onCreate so that mLeaderboard is set before onCreateView uses it. The
        // leaderboard and its player must be non-null.
        mLeaderboard = getArguments().getParcelable( ARG_LEADERBOARD );
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final @Nullable ViewGroup container,
                              final @Nullable Bundle savedInstanceState ) {
        final View root;
        final ImageView medal;
        final FontTextView rank;
        final FontTextView winnings;
        final int place;

        root = inflater.inflate( R.layout.fragment_leaderboard_congrats, container, false );

        place = mLeaderboard.getPlayer().getPlace();

        medal = byId( root, R.id.skz_leaderboard_congrats_medal );
        rank = byId( root, R.id.skz_leaderboard_congrats_rank );
        // Any place below 10 takes this branch, including 0 or negative values, which fall to the
        // default case.
        if ( place < 10 ) {
            final int resId;

            switch ( place ) {
            case 1:
                resId = R.drawable.ic_medal_1st_place_lrg;
                break;
            case 2:
                resId = R.drawable.ic_medal_2nd_place_lrg;
                break;
            case 3:
                resId = R.drawable.ic_medal_3rd_place_lrg;
                break;
            case 4:
                resId = R.drawable.ic_medal_4th_place_lrg;
                break;
            case 5:
                resId = R.drawable.ic_medal_5th_place_lrg;
                break;
            case 6:
                resId = R.drawable.ic_medal_6th_place_lrg;
                break;
            case 7:
                resId = R.drawable.ic_medal_7th_place_lrg;
                break;
            case 8:
                resId = R.drawable.ic_medal_8th_place_lrg;
                break;
            case 9:
                resId = R.drawable.ic_medal_9th_place_lrg;
                break;
            default:
                resId = 0;
                break;
            }

            // resId stays 0 for unmatched places, so the medal view keeps its layout image.
            if ( resId > 0 ) {
                medal.setImageResource( resId );
            }

        } else {
            String numberPlace, padDataStore;

            // The number's digit count marks where the suffix spans begin. For example, place 23
            // has two digits, so the spans run from index 2 to the end of the place string.
            padDataStore = Integer.toString( place );
            if ( place < 100 ) {
                numberPlace = Leaderboard.getPlaceString( getActivity(), place ).toUpperCase();
                SpannableStringBuilder spannableString = new SpannableStringBuilder( numberPlace );
                spannableString.setSpan( new SuperscriptSpan(), padDataStore.length(),
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                // The suffix is raised and drawn at a quarter of the normal text size.
                spannableString.setSpan( new RelativeSizeSpan( 0.25f ), padDataStore.length(),
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                rank.setText( spannableString );
            } else {
                // At 100 and above, only the digits are shown, with no suffix styling.
                rank.setText( padDataStore );
            }
        }
        winnings = byId( root, R.id.skz_leaderboard_congrats_winnings );
        // Prizes are shown only for the top three, and place p reads prize index p - 1. The
        // prize is shown only when the list holds an entry for that index.
        if ( place >= 1 && place <= 3 && mLeaderboard.getPrizes().size() >= place ) {

            // Place p maps to prize index p - 1; for example, place 2 reads index 1.
            final int winningsPlace = mLeaderboard.getPlayer().getPlace() - 1;
            final Leaderboard.Prize prize = mLeaderboard.getPrizes().get( winningsPlace );

            // Z prizes get the gradient; cash prizes instead hide the separate Z element.
            if ( mLeaderboard.isZ() ) {
                winnings.setText( getString( R.string.skz_leader_winnings_z_fmt, prize.getAmount() ) );
                winnings.setGradient( R.array.z_gradient_colors );

            } else {
                winnings.setText( getString( R.string.skz_leader_winnings_cash_fmt, prize.getAmount() ) );
                byId( root, R.id.skz_leaderboard_congrats_winnings_z ).setVisibility( View.GONE );
            }

        } else {
            // Outside the top three, or when the prize list is too short, the whole winnings frame
            // is hidden.
            byId( root, R.id.skz_leaderboard_congrats_winnings_frame ).setVisibility( View.GONE );
        }

        byIdWithClick( root, R.id.skz_leaderboard_congrats_next, this );

        return root;
    }

    @Override
    public void onClick( final View v ) {

        // Dismiss this dialog first.
        dismiss();

        // The winners dialog opens only while LeaderboardFragment does not report that it is
        // detaching. Otherwise the click just dismisses this dialog.
        if ( !LeaderboardFragment.isFragmentDetaching() ) {

            // And show the next one.
            LeaderboardWinnersDialog.newInstance( mLeaderboard )
                                    .show( getFragmentManager(), "winners" );
        }
    }
}
