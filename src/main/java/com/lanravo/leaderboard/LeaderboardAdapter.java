/*
 * Feeds leaderboard rows to a RecyclerView: getItems turns a player list into rows with divider
 * rows around and between them, and updateIndex keeps a map from each player's user id to that
 * player's row so getPositionOfPlayer answers with one lookup. The index must be rebuilt after any
 * change to mItems, which the constructor and setItems both do. Binding passes every row the
 * signed-in user's id, the cash or Z winnings format, and the leaderboard's prize list.
 */
package com.lanravo.leaderboard;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LeaderboardAdapter extends AbstractStateSavingAdapter<LeaderboardAdapterItem, LeaderboardViewHolder>
{
  public static final int ONE_PLAYER = 1;
  public static final int DIVIDER = 999;

  private final Leaderboard leaderboard;
  private final String userId;
  @StringRes
  private final int winningsFormatResource;
  private final LayoutInflater inflater;
  private final HashMap<String, Integer> playerIndex = new HashMap<>();

  public LeaderboardAdapter(final Context context, final Leaderboard leaderboard, final List<Leaderboard.Player> players)
  {
    this.leaderboard = leaderboard;
    final LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(context);
    // Null when no user is stored; SinglePlayerItem then compares player ids against null, so no
    // row is highlighted.
    this.userId = userPrefs.getUser() != null ? userPrefs.getUser().getId() : null;
    this.winningsFormatResource = this.leaderboard.isCash() ? R.string.skz_leader_winnings_cash_fmt : R.string.skz_leader_winnings_z_fmt;
    inflater = LayoutInflater.from(context);
    // With no players the list stays empty, so not even the top and bottom dividers are added.
    if (players.size() == 0)
    {
      return;
    }
    mItems.addAll(getItems(players));
    updateIndex();
  }

  public int getPositionOfPlayer(final Leaderboard.Player player)
  {
    final Integer index = playerIndex.get(player.getUserId());
    return index == null ? -1 : index;
  }

  public void setItems(final ArrayList<LeaderboardAdapterItem> items)
  {
    mItems.clear();
    mItems.addAll(items);
    updateIndex();
  }

  private void updateIndex()
  {
    playerIndex.clear();
    for (int i = 0; i < mItems.size(); i++)
    {
      final LeaderboardAdapterItem item = mItems.get(i);
      final Leaderboard.Player[] players = item.getPlayers();
      if (players == null)
      {
        continue;
      }
      for (final Leaderboard.Player player : players)
      {
        // A later row with the same user id overwrites an earlier one, so duplicate ids, such as
        // the empty id of every PlaceholderPlayer, map to the last such row.
        playerIndex.put(player.getUserId(), i);
      }
    }
  }

  @Override
  public LeaderboardViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
  {
    // Divider view types are DIVIDER plus a drawable id, so every type other than ONE_PLAYER gets
    // a divider holder.
    if (viewType != ONE_PLAYER)
    {
      return DividerItem.getViewHolder(inflateItem(R.layout.leaderboard_divider, parent));
    }
    View v = inflateItem(R.layout.leaderboard_item_single, parent);
    return SinglePlayerItem.getViewHolder(leaderboard, v);
  }

  private View inflateItem(@LayoutRes final int layout, final ViewGroup parent)
  {
    return inflater.inflate(layout, parent, false);
  }

  @Override
  public void onBindViewHolder(final LeaderboardViewHolder holder, final int position)
  {
    holder.bind(mItems.get(position), userId, winningsFormatResource, leaderboard.getPrizes());
  }

  /**
   * For players A, B, C this yields seven rows: TOP divider, A, MIDDLE divider, B, MIDDLE divider,
   * C, BOTTOM divider; an empty list yields just TOP and BOTTOM.
   */
  public static ArrayList<LeaderboardAdapterItem> getItems(final List<Leaderboard.Player> players)
  {
    ArrayList<LeaderboardAdapterItem> retval = new ArrayList<>();
    LeaderboardAdapterItem divItem = new DividerItem().setType(DividerItem.Position.TOP);
    retval.add(divItem);
    for (int i = 0; i < players.size(); i++)
    {
      boolean showDivider = i > 0;
      if (showDivider)
      {
        divItem = new DividerItem().setType(DividerItem.Position.MIDDLE);
        retval.add(divItem);
      }
      divItem = new SinglePlayerItem().setPlayer(players.get(i));
      retval.add(divItem);
    }
    divItem = new DividerItem().setType(DividerItem.Position.BOTTOM);
    retval.add(divItem);
    return retval;
  }

}
