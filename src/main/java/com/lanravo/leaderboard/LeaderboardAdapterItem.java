/*
 * Contract for a leaderboard row, which builds its own view holder and lists its players, or null
 * if it has none.
 */
package com.lanravo.leaderboard;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanravo.model.Leaderboard;
import com.lanravo.widget.AdapterItem;

public interface LeaderboardAdapterItem extends AdapterItem
{
  LeaderboardViewHolder getViewHolder(final LayoutInflater inflater, final ViewGroup parent, final Leaderboard leaderboard);

  Leaderboard.Player[] getPlayers();
}
