/*
 * Stands in for an open spot at a given place, showing the skz_leaderboard_spot_open text as its
 * name.
 */
package com.lanravo.leaderboard;

import android.content.Context;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

public class PlaceholderPlayer extends Leaderboard.Player
{
  public PlaceholderPlayer(final Context context, final int place)
  {
    setPlace(place);
    name = context.getString(R.string.skz_leaderboard_spot_open);
  }

  private String name;

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getUserId() {
    return "";
  }
}
