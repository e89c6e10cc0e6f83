/*
 * Describes one divider row in the leaderboard list and builds its view holder. setType picks a
 * drawable from DIV_IDS by the Position's ordinal, getViewType folds that drawable into the view
 * type, and the holder's bind reads it back through getDrawable to set the image. Only the
 * drawable id is written to a Parcel, and createFromParcel restores it directly through
 * setDrawable without going through a Position.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

public class DividerItem implements LeaderboardAdapterItem
{
  /**
   * Indexed by Position.ordinal(), so its order must match the enum's: TOP is 0, MIDDLE 1, BOTTOM
   * 2.
   */
  private static final int[] DIV_IDS = new int[] {
      R.drawable.divider_rank_list_top,
      R.drawable.divider_rank_list_middle,
      R.drawable.divider_rank_list_middle};

  @DrawableRes private int mDrawable;

  @Override
  public Leaderboard.Player[] getPlayers()
  {
    // Dividers hold no players; LeaderboardAdapter.updateIndex skips items that return null here.
    return null;
  }

  public static enum Position
  {
    TOP,
    MIDDLE,
    BOTTOM
  }

  public DividerItem setType(final Position position)
  {
    return setDrawable(DIV_IDS[position.ordinal()]);
  }

  private DividerItem setDrawable(@DrawableRes final int drawable)
  {
    this.mDrawable = drawable;
    return this;
  }

  @Override
  public int getViewType()
  {
    // Adds the drawable id to DIVIDER so each divider drawable gets its own view type; the adapter
    // still treats any type other than ONE_PLAYER as a divider.
    return LeaderboardAdapter.DIVIDER + mDrawable;
  }

  @DrawableRes
  public int getDrawable()
  {
    return mDrawable;
  }

  @Override
  public LeaderboardViewHolder getViewHolder(final LayoutInflater inflater, final ViewGroup parent, final Leaderboard leaderboard)
  {
    return getViewHolder(inflater.inflate(R.layout.leaderboard_divider, parent, false));
  }

  public static LeaderboardViewHolder getViewHolder(final View view)
  {
    return new LeaderboardViewHolder(view)
      {
        @Override public void init() { }

        @Override
        public void prepForHome()
        {

        }

        @Override
        public void prepForCustom() {

        }

        @Override
        public void bind(final LeaderboardAdapterItem data, final String myId, @StringRes final int winningsFormatResource, final List<Leaderboard.Prize> prizes)
        {
          // The divider layout's root must be an ImageView and data must be a DividerItem, or
          // these casts throw ClassCastException.
          ImageView imageView = (ImageView) itemView;
          imageView.setImageResource(((DividerItem) data).getDrawable());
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
    dest.writeInt(mDrawable);
  }

  public static final Parcelable.Creator<DividerItem> CREATOR = new Parcelable.Creator<DividerItem>()
  {
    @Override
    public DividerItem createFromParcel(final Parcel in)
    {
      return new DividerItem().setDrawable(in.readInt());
    }

    @Override
    public DividerItem[] newArray(final int size)
    {
      return new DividerItem[size];
    }
  };
}
