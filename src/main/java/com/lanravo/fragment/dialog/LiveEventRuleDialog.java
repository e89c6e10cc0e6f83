package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Tournament;
import com.lanravo.util.NumberUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog fragment that a live event (tournament style) match display information on how the match
 * will be played and what the prizes will be.  If the user chooses to, here they can select a checkbox
 * to have this dialog not display for this match again.
 */
public class LiveEventRuleDialog extends OverlayDialogFragment {

    private static final String ARG_TOURNAMENT = ".tournament";

    /**
     * Container for the prize and position views that get created for each prize for the tournament
     */
    private LinearLayout prizesGroup;

    /**
     * The title view that displays the name of the tournament
     */
    private TextView matchTitle;

    /**
     * Checkbox that the user can choose to have this dialog no longer appear for this tournament
     */
    private CheckBox seenRuleCheckBox;

    /**
     * Saves tournament information such as name and prize amounts and positions
     */
    private Tournament tournament;

    /**
     * Keeps the inflated layout for the life of the view.
     */
    View rootView;

    /**
     * Saves information about which tournament matches the user has seen rules for, so we can
     * display them the information about how the match is played and what the prizes are only if the
     * user has not checked the checkbox
     */
    private LanravoUserPreferences prefs;

    /**
     * Listener that is told which tournament has had its rules seen
     */
    private RuleListener listener;

    /**
     * @return new instance of a LiveEventRuleDialog
     */
    public static LiveEventRuleDialog newInstance() {
        return new LiveEventRuleDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Preferences are taken from the activity on attach, so they exist before the submit
        // button can be clicked.
        prefs = LanravoUserPreferences.instance(activity);

        // A target fragment that implements RuleListener becomes the listener here; a later call
        // to setListener replaces it.
        if (getTargetFragment() instanceof RuleListener) {
            listener = (RuleListener) getTargetFragment();
        }
    }

    /**
     * Inflates the view for this LiveEventRuleDialog, gets the views for setting the checkbox status
     * and tounament title and sets the on click listeners
     *
     * @param inflater My be used to inflate any views in the fragment's UI
     * @param container parent view for this fragment to be attached to
     * @param savedInstanceState bundled saved values from the last time this fragment was saved
     * @return view of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);
        rootView = inflater.inflate(R.layout.fragment_live_event_rule, container, false);

        seenRuleCheckBox = byId(rootView, R.id.seen_rule_checkBox);
        matchTitle = byId(rootView, R.id.match_title);
        // setTournament must be called before the view is created; a null tournament fails here.
        tournament = getArguments().getParcelable(ARG_TOURNAMENT);
        matchTitle.setText(tournament.getName());
        prizesGroup = byId(rootView, R.id.match_prizes_group);
        setPrizeViews();
        byIdWithClick(rootView, R.id.skz_seen_rule_submit, mSubmitSeenPref);
        return rootView;
    }

    /**
     * Inflate one prize row per prize, using the custom prizes if there are any and the cash prizes
     * otherwise
     */
    private void setPrizeViews() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<Tournament.CustomPrize> customPrizes = tournament.getCustomPrizes();
        List<Tournament.Prize> prizes = tournament.getPrizes();

        if (customPrizes != null) {
            // Sorts custom prizes by position descending, in place, changing the tournament's own
            // list.
            Collections.sort(customPrizes, new Comparator<Tournament.CustomPrize>() {
                @Override
                public int compare(Tournament.CustomPrize lhs, Tournament.CustomPrize rhs) {
                    return rhs.getPosition() - lhs.getPosition();
                }
            });
        }

        // Custom prizes take priority; cash prizes are shown only when the custom list is null or
        // empty.
        if (customPrizes != null && customPrizes.size() > 0) {
            // Walking the descending list backwards adds rows in ascending position order, first
            // place on top.
            for (int i = customPrizes.size() - 1; i >= 0; i--) {
                View prizeView = inflater.inflate(R.layout.scrollview_live_event_prizes, null);
                // Odd indexes get the light background so rows alternate; with the reversed walk
                // the striping depends on list size.
                if (i % 2 == 1) {
                    prizeView.setBackgroundColor(getResources().getColor(R.color.skz_live_event_rule_prize_light));
                }

                TextView prize = byId(prizeView, R.id.skz_live_event_rule_prize);
                prize.setText(customPrizes.get(i).getName());
                TextView placeTextView = byId(prizeView, R.id.skz_live_event_rule_position);
                String posString = NumberUtils.ordinal(customPrizes.get(i).getPosition()) + getString(R.string.skz_prize_place);
                placeTextView.setText(posString);
                prizesGroup.addView(prizeView);
            }
        } else {
            // Cash prizes are shown in list order with no sorting; a null prize list fails here
            // when there are no custom prizes.
            for (int i = 0; i < prizes.size(); i++) {
                View prizeView = inflater.inflate(R.layout.scrollview_live_event_prizes, null);
                if (i % 2 == 1) {
                    prizeView.setBackgroundColor(getResources().getColor(R.color.skz_live_event_rule_prize_light));
                }

                TextView prize = byId(prizeView, R.id.skz_live_event_rule_prize);
                prize.setText(String.format(getResources().getString(R.string.skz_tournament_cash_prize_double), prizes.get(i).getCashPrize()));
                TextView placeTextView = byId(prizeView, R.id.skz_live_event_rule_position);
                String posString = NumberUtils.ordinal(prizes.get(i).getPosition()) + getString(R.string.skz_prize_place);
                placeTextView.setText(posString);
                prizesGroup.addView(prizeView);
            }
        }
    }

    /**
     * set the tournament for which this dialog will display information. It is kept in the
     * arguments, so a dialog that the system recreates still has it.
     *
     * @param tournament tournament that this dialog will display information for
     */
    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
        Bundle args = new Bundle();
        args.putParcelable(ARG_TOURNAMENT, tournament);
        setArguments(args);
    }

    /**
     * Set the listener that is told when the rules have been seen
     *
     * @param listener the listener to notify when the dialog is submitted
     */
    public void setListener(RuleListener listener) {
        this.listener = listener;
    }

    /**
     * Listener interface that is called with the tournament when its rules have been seen and the
     * dialog is submitted
     */
    public interface RuleListener {
        void ruleSeen(Tournament tournament);
    }

    /**
     * OnClickListener that will close the dialog and will save tournament id to userPrefs if the
     * checkbox is selected
     */
    private View.OnClickListener mSubmitSeenPref = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tournament id is saved only when the box is checked; otherwise the rules will
            // show again next time.
            if (seenRuleCheckBox.isChecked()) {
                prefs.setSeenLiveEvents(tournament.getId());
            }

            dismiss();
            // The listener is told after dismissal, whether or not the box was checked.
            if (listener != null) {
                listener.ruleSeen(tournament);
            }
        }
    };
}
