/*
 * Holds the views of one scoreboard row. Tapping the row, its arrow or its avatar opens a dialog
 * with the row's name, score, avatar and flag and the match start date and time. The adapter's
 * bind fills the row views and sets avatarUri, flagUri, holderMyPlayer and holderReplayPlayer. The
 * dialog reads them at tap time, so it reflects the most recent bind. The dialog's replay button
 * opens HomeActivity with the viewer and the opponent, the match and a custom-replay type; for the
 * viewer's own row, the opponent is first fetched from the API.
 */
package com.lanravo.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventScoreboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // Item Views
    TextView zLogo, placeText, prizeText;
    ImageView divider, avatarImage, flagImage, customFlagImage, placeBadge, greenLight;
    ImageButton arrowButton;
    TextView nameText, scoreText;
    LinearLayout itemLayout;
    RelativeLayout medalLayout, arrowLayout;

    private Activity activity;
    private AlertDialog alert;
    /**
     * Set by the adapter on each bind; if null, the dialog skips loading that image.
     */
    String avatarUri, flagUri;
    private Match match;
    /**
     * holderReplayPlayer stays null when the row is the viewer's own; holderMyPlayer is always the
     * viewer.
     */
    Player holderReplayPlayer, holderMyPlayer;

    public EventScoreboardViewHolder(View itemView, Match match, Activity activity) {
        super(itemView);
        this.match = match;
        this.activity = activity;

        divider = (ImageView) itemView.findViewById(R.id.leaderboard_divider);
        zLogo = (TextView) itemView.findViewById(R.id.skz_leader_z_win_icon);
        placeText = (TextView) itemView.findViewById(R.id.skz_leader_rank_text);
        prizeText = (TextView) itemView.findViewById(R.id.skz_leader_winnings);
        avatarImage = (ImageView) itemView.findViewById(R.id.skz_leader_avatar);
        nameText = (TextView) itemView.findViewById(R.id.skz_leader_name);
        scoreText = (TextView) itemView.findViewById(R.id.event_score_label);
        flagImage = (ImageView) itemView.findViewById(R.id.skz_leader_flag);
        customFlagImage = (ImageView) itemView.findViewById(R.id.leader_custom_flag);
        placeBadge = (ImageView) itemView.findViewById(R.id.skz_leader_rank_badge);
        greenLight = (ImageView) itemView.findViewById(R.id.green_light);
        arrowButton = (ImageButton) itemView.findViewById(R.id.arrow_image_button);
        medalLayout = (RelativeLayout) itemView.findViewById(R.id.medal_layer);
        arrowLayout = (RelativeLayout) itemView.findViewById(R.id.arrow_layout);
        itemLayout = (LinearLayout) itemView.findViewById(R.id.item_background);

        // These are starting states. The adapter's bind later toggles zLogo and can show
        // arrowLayout, while flagImage and medalLayout are never shown, since the custom flag view
        // is used instead.
        zLogo.setVisibility(View.GONE);
        flagImage.setVisibility(View.GONE);
        medalLayout.setVisibility(View.GONE);
        arrowLayout.setVisibility(View.GONE);

        customFlagImage.setVisibility(View.VISIBLE);
        scoreText.setVisibility(View.VISIBLE);
        // All three views share one listener, so tapping any of them opens the same dialog.
        itemView.setOnClickListener(itemClickListener);
        arrowButton.setOnClickListener(itemClickListener);
        avatarImage.setOnClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v){
        ContraUtils.log(getClass().getSimpleName(), "d", "Custom Item Clicked");
    }

    /**
     * Field initializers run after super() and before the constructor body, so this listener
     * already exists when the constructor registers it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new dialog is built on every tap, and alert is replaced by the latest one.
            alert = new AlertDialog.Builder(v.getContext()).create();
            final View modalView = ((LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.leader_modal_view, null);
            alert.setView(modalView);

            Drawable medalJustColor = v.getContext().getResources().
                    getDrawable(R.drawable.leaderboard_medal_color);

            ImageView modalAvatar = (ImageView) ViewUtils.byId(modalView, R.id.modal_view_avatar);
            TextView modalUsername = (TextView) ViewUtils.byId(modalView, R.id.modal_view_username);
            ImageView modalFlag = (ImageView) ViewUtils.byId(modalView, R.id.modal_view_flag);
            ImageView modalMedalLogo = (ImageView) ViewUtils.byId(modalView, R.id.modal_view_medal_logo);
            TextView modalMedalCount = (TextView) ViewUtils.byId(modalView, R.id.modal_view_medal_count);
            TextView modalMatchInfo = (TextView) ViewUtils.byId(modalView, R.id.modal_view_match_info);

            if (avatarUri != null) {
                Picasso.with(modalAvatar.getContext())
                        .load(avatarUri)
                        .into(modalAvatar);
            }

            if (flagUri != null) {
                Picasso.with(modalFlag.getContext())
                        .load(flagUri)
                        .error(R.drawable.ic_flag_unknown)
                        .into(modalFlag);
            }

            modalMedalLogo.setImageDrawable(medalJustColor);

            // Name and score are copied from the row's text views as displayed, not from a Player
            // object.
            modalUsername.setText(nameText.getText());
            modalMedalCount.setText(String.valueOf(scoreText.getText()));
            // The date uses the system date format, followed by a space and the start time as
            // 24-hour hours and minutes, for example " 14:05".
            modalMatchInfo.setText(DateUtils.toCurrentSystemDateFormat(modalUsername.getContext(), match.getStartedAt()) +
                    DateFormat.format(" kk:mm", match.getStartedAt()).toString());

            final ImageButton imgButton = (ImageButton) ViewUtils.byId(modalView, R.id.replayButton);

            // The button is hidden when the match has at most one player. It is also hidden when
            // the shown name is the viewer's name and the viewer equals the first player in the
            // match list, which depends on Player.equals.
            if (match.getPlayers().size() <= 1 ||
                    (modalUsername.getText().equals(holderMyPlayer.getName()) &&
                    holderMyPlayer.equals(match.getPlayers().get(0)))) {
                // No other player's replay to show.
                imgButton.setVisibility(View.GONE);
            } else {
                imgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replay.
                        if (activity != null) {
                            // A null replay player means this is the viewer's own row. The match
                            // is fetched with the viewer's user id and the match id, and the
                            // callback's match parameter shadows the field, so the opponent is
                            // taken as the first player of the returned match.
                            if (holderReplayPlayer == null) {
                                ApiClient.getInstance(v.getContext()).user().getMatch("application/json", holderMyPlayer.getUserId(),
                                        match.getId(), 1, "0", null, null, new Callback<Match>() {
                                            @Override
                                            public void success(Match match, Response response) {
                                                // The button is hidden only when neither the viewer
                                                // nor the fetched opponent has a replay URL; a URL
                                                // on either one opens the replay.
                                                if (holderMyPlayer.getReplayUrl() == null &&
                                                        match.getPlayers().get(0).getReplayUrl() == null) {
                                                    imgButton.setVisibility(View.GONE);
                                                } else {
                                                    showReplay(holderMyPlayer, match.getPlayers().get(0));
                                                }
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                // A failed request hides the button but leaves the
                                                // dialog open.
                                                imgButton.setVisibility(View.GONE);
                                            }
                                        });
                            } else if (holderMyPlayer.getReplayUrl() == null && holderReplayPlayer.getReplayUrl() == null) {
                                imgButton.setVisibility(View.GONE);
                            } else {
                                showReplay(holderMyPlayer, holderReplayPlayer);
                            }
                        }
                    }

                    // Order matters to the receiver: the viewer is first and the opponent second.
                    private void showReplay(Player myPlayer, Player replayPlayer) {
                        ArrayList<Player> list = new ArrayList<Player>();
                        list.add(myPlayer);
                        list.add(replayPlayer);
                        showReplay(list);
                    }

                    private void showReplay(ArrayList<Player> playerList) {
                        // Open the replay.
                        Intent intent = new Intent(activity, HomeActivity.class);
                        // putParcelableArrayListExtra requires Player to be Parcelable. The match
                        // extra must likewise be Parcelable or Serializable.
                        intent.putParcelableArrayListExtra(HomeActivity.PLOW_PLAYERS, playerList);
                        intent.putExtra(HomeActivity.PLOW_TYPE, HomeActivity.SHOW_CUSTOM_REPLAY);
                        intent.putExtra(HomeActivity.PLOW_MATCH, match);
                        activity.startActivity(intent);
                    }
                } );
            }

            // The dialog is shown right away, so an API reply arriving later can hide the replay
            // button while the dialog is visible.
            alert.show();
        }
    };

}
