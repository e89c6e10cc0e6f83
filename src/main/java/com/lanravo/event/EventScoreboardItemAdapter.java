/*
 * Fills the scoreboard rows for one match from a list of players. The list is copied and sorted by
 * Player's natural order on construction, and later replaced wholesale by setPlayers in the
 * caller's order. Each bind chooses the prize cell: a cash amount indexed by position, a star for
 * a custom prize, or "not a prize" text past the prize count. It then sets the medal badge for the
 * top three and highlights the current user. It also copies the row's player and the viewer's own
 * player into the holder, so the holder's tap dialog can offer a replay.
 */
package com.lanravo.event;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for the event scoreboard RecyclerView.
 * <p/>
 * for this component to work we have to :
 * - call setPlayers() when we have the new @List<Player>
 * - initialize this RecyclerView using Linear Layout Manager
 */
public class EventScoreboardItemAdapter extends RecyclerView.Adapter<EventScoreboardViewHolder> {

    /**
     * The adapter's own copy of the rows, so sorting and clearing never touch the list the caller
     * passed in.
     */
    private List<Player> players;
    private List<Tournament.CustomPrize> customPrizes;
    private List<Tournament.Prize> prizes;
    private User currentUser;
    private boolean isShowArrow;
    private Match match;
    private Player myPlayer;

    private Activity activity;

    public EventScoreboardItemAdapter(Match match, List<Player> players,
            Player player, List<Tournament.CustomPrize> customPrizes, List<Tournament.Prize> prizes,
            User currentUser, boolean isShowArrow, Activity activity) {
        this.match = match;
        // Copying before the sort keeps the caller's list order unchanged and gives setPlayers a
        // mutable list to clear and refill.
        this.players = new ArrayList<>();
        this.players.addAll(players);
        // In case not sorted.
        Collections.sort(this.players);
        this.customPrizes = customPrizes;
        this.prizes = prizes;
        this.currentUser = currentUser;
        this.isShowArrow = isShowArrow;
        this.activity = activity;
        this.myPlayer = player;
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    @Override
    public EventScoreboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_item_single, parent, false);
        // Every holder gets the same match and activity, which its dialog uses for the start time,
        // the replay check and launching the replay screen.
        return new EventScoreboardViewHolder(v, match, activity);
    }

    @Override
    public void onBindViewHolder(EventScoreboardViewHolder holder, int position) {
        if (players == null || players.size() == 0) {
            System.out.println();
        }
        Player player = players.get(position);

        // Holders are recycled, so the replay player is reset first; otherwise a row could keep an
        // opponent from the row it showed before.
        holder.holderReplayPlayer = null;
        holder.holderMyPlayer = myPlayer;
        // Players are matched by id. The viewer's own row leaves holderReplayPlayer null, and the
        // holder takes that as the signal to fetch the opponent from the server when replay is
        // tapped.
        if (!player.getId().equals(myPlayer.getId())) {
            // This is the replay player.
            holder.holderReplayPlayer = player;
        }

        int playerPosition = player.getPosition();
        // Custom prizes take precedence: if any exist, their count sets how many places win. For
        // example, with 3 custom prizes and 5 cash prizes, places 1 to 3 win and place 4 shows the
        // not-a-prize text.
        int prizeCount = customPrizes.size() > 0 ? customPrizes.size() : prizes.size();
        if (playerPosition <= prizeCount) {
            // The cash amount is shown only once the match is completed and there are no custom
            // prizes. Before completion, winning places in a cash tournament also show the star.
            if (match.isCompleted() && customPrizes.size() == 0) {
                // Cash reward.
                holder.prizeText.setVisibility(View.VISIBLE);
                // Positions are 1-based, so position 2 reads prizes index 1. A cash prize of 12.5
                // is shown as "$12.50", formatted in the default locale.
                holder.prizeText.setText(String.format("$%.2f",
                        this.prizes.get(player.getPosition() - 1).getCashPrize()));
                ((FontTextView) holder.prizeText).setGradient(R.array.cash_gradient_colors);
                // Hide the star logo.
                holder.zLogo.setVisibility(View.GONE);
            } else {
                // Custom reward.
                holder.prizeText.setVisibility(View.GONE);
                holder.zLogo.setBackgroundResource(R.drawable.star_custom);
                holder.zLogo.setVisibility(View.VISIBLE);
            }
        } else {
            // Not a prize.
            holder.prizeText.setVisibility(View.VISIBLE);
            holder.prizeText.setText(holder.prizeText.getContext().getString(R.string.skz_leaderboard_not_prize));
            holder.zLogo.setVisibility(View.GONE);
        }

        // Divider.
        holder.divider.setVisibility(View.VISIBLE);

        // Place.
        holder.placeText.setText(String.valueOf(player.getPosition()));

        // Username.
        holder.nameText.setText(String.valueOf(player.getName()));

        // Score
        holder.scoreText.setText(holder.scoreText.getContext().getString(
                        R.string.skz_leader_winnings_z_fmt,
                        player.getScore()));

        // Avatar pic.
        holder.avatarUri = player.getAvatarUrl();
        // The URLs are kept on the holder so its tap dialog can load the same avatar and flag
        // again.
        holder.flagUri = player.getFlagUrl();
        Picasso.with(holder.avatarImage.getContext())
                .load(player.getAvatarUrl())
                .into(holder.avatarImage);

        // Flag pic
        Picasso.with(holder.customFlagImage.getContext())
                .load(player.getFlagUrl())
                .error(R.drawable.ic_flag_unknown)
                .into(holder.customFlagImage);

        // Place badge.
        if (player.getPosition() == 1) {
            holder.placeBadge.setImageResource(R.drawable.ic_medal_1st_place);
            holder.placeText.setVisibility(View.GONE);
        } else if (player.getPosition() == 2) {
            holder.placeBadge.setImageResource(R.drawable.ic_medal_2nd_place);
            holder.placeText.setVisibility(View.GONE);
        } else if (player.getPosition() == 3) {
            holder.placeBadge.setImageResource(R.drawable.ic_medal_3rd_place);
            holder.placeText.setVisibility(View.GONE);
        } else {
            holder.placeBadge.setImageResource(R.drawable.skz_leader_blue);
            holder.placeText.setVisibility(View.VISIBLE);
        }

        // Highlight the current user.
        if (player.getUserId().equalsIgnoreCase(currentUser.getId())) {
            if (player.getPosition() > 3) {
                holder.placeBadge.setImageResource(R.drawable.skz_leader_white);
                holder.placeText.setTextColor(holder.placeText.getResources().getColor(R.color.z_prize_stroke_color));
            }
            holder.itemLayout.setBackgroundResource(R.drawable.bg_rankings_highlight_custom);
        } else {
            holder.itemLayout.setBackgroundResource(R.color.leaderboard_item_bg);
            holder.placeText.setTextColor(Color.WHITE);
        }

        // The arrow is only ever made visible here. Its starting state comes from the holder
        // constructor, which hides it.
        if (isShowArrow) {
            // Make arrow visible
            holder.arrowLayout.setVisibility(View.VISIBLE);
        }

        // The green light shows only for players whose isStarted is true.
        holder.greenLight.setVisibility(player.isStarted() ? View.VISIBLE : View.GONE);

        // In case the text view was re-used.
        holder.prizeText.setTextColor(Color.BLACK);
    }

    /**
     * Unlike the constructor, this does not sort. No change notification is sent here, so the
     * RecyclerView shows the new rows only after an adapter notify method is called.
     */
    public void setPlayers(List<Player> players) {
        // Keeps the given order.
        this.players.clear();
        this.players.addAll(players);
    }

}
