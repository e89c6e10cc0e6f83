/*
 * Holds two rank and winnings pairs, one cash and one z, and passes them through a Parcel. The
 * Parcel constructor reads the four values in exactly the order that writeToParcel writes them.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class LeaderboardInfo implements Parcelable {
  @Expose
  private int cashRank;
  @Expose
  private double cashWinnings;
  @Expose
  private int zRank;
  /**
   * This is an int while cashWinnings is a double, so the parcel holds a double in second place
   * and an int in fourth. Both sides must keep that layout.
   */
  @Expose
  private int zWinnings;

  protected LeaderboardInfo(Parcel in) {
    cashRank = in.readInt();
    cashWinnings = in.readDouble();
    zRank = in.readInt();
    zWinnings = in.readInt();
  }

  public static final Creator<LeaderboardInfo> CREATOR = new Creator<LeaderboardInfo>() {
    @Override
    public LeaderboardInfo createFromParcel(Parcel in) {
      return new LeaderboardInfo(in);
    }

    @Override
    public LeaderboardInfo[] newArray(int size) {
      return new LeaderboardInfo[size];
    }
  };

  public int getCashRank() {
    return cashRank;
  }

  public double getCashWinnings() {
    return cashWinnings;
  }

  public int getZRank() {
    return zRank;
  }

  public int getZWinnings() {
    return zWinnings;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(cashRank);
    dest.writeDouble(cashWinnings);
    dest.writeInt(zRank);
    dest.writeInt(zWinnings);
  }
}
