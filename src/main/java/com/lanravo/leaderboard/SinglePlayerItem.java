/*
 * Wraps one player as a leaderboard row: setPlayer stores it in a one-element array so the
 * adapter's index can read it through getPlayers, and the view holder built here binds that player
 * through a LeaderboardPlayerHolder. Parceling writes and restores only that player, using the
 * Player class's class loader.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

public class SinglePlayerItem implements LeaderboardAdapterItem
{
  private Leaderboard.Player[] players;

  public SinglePlayerItem setPlayer(final Leaderboard.Player player)
  {
    this.players = new Leaderboard.Player[1];
    players[0] = player;
    return this;
  }

  @Override
  public Leaderboard.Player[] getPlayers() {
    return players;
  }

  @Override
  public int getViewType()
  {
    // Matches the type onCreateViewHolder checks to build a player holder instead of a divider.
    return LeaderboardAdapter.ONE_PLAYER;
  }

  @Override
  public LeaderboardViewHolder getViewHolder(final LayoutInflater inflater, final ViewGroup parent, final Leaderboard leaderboard)
  {
    return getViewHolder(leaderboard, inflater.inflate(R.layout.leaderboard_item_single, parent, false));
  }

  public static LeaderboardViewHolder getViewHolder(final Leaderboard leaderboard, final View view)
  {
    return new LeaderboardViewHolder(view)
    {
      @Override
      public void prepForHome() {
        mHolder.prepForHome();
      }

      @Override
      public void prepForCustom() {
        mHolder.prepForCustom();
      }

      // Must stay without an initializer: init assigns it from the base constructor, before this
      // anonymous class's field initializers run, and an initializer would then reset it to null.
      private LeaderboardViewHolder.LeaderboardPlayerHolder mHolder;
      @Override
      public void init()
      {
        mHolder = new LeaderboardPlayerHolder(itemView, leaderboard.getType());
      }

      @Override
      public void bind(final LeaderboardAdapterItem data, final String myId, @StringRes final int winningsFormatResource, final List<Leaderboard.Prize> prizes) {
        Leaderboard.Player player = ((SinglePlayerItem)data).players[0];
        // Highlights the row when the player's id equals the signed-in user's id; when myId is
        // null, no row matches.
        mHolder.bindPlayer(leaderboard, player, player.getUserId().equals(myId), winningsFormatResource, prizes);

      }
    };
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags)
  {
    dest.writeParcelable(players[0], 0);
  }

  public static final Parcelable.Creator<SinglePlayerItem> CREATOR = new Parcelable.Creator<SinglePlayerItem>()
  {
    @Override
    public SinglePlayerItem createFromParcel(final Parcel in)
    {
      final Leaderboard.Player p = in.readParcelable(Leaderboard.Player.class.getClassLoader());
      return new SinglePlayerItem().setPlayer(p);
    }

    @Override
    public SinglePlayerItem[] newArray(final int size)
    {
      return new SinglePlayerItem[size];
    }
  };
}
