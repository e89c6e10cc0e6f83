/*
 * Carries a cash total, two integer totals and the list of matches behind them as a Parcelable.
 * The parcel holds a double, two ints and then a one-byte flag: 0x01 means a list follows, and
 * 0x00 means the list was null.
 */
package com.lanravo.model.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;

import java.util.ArrayList;
import java.util.List;

public class MatchSummaryEvent implements Parcelable {

  public double totalCash;
  public int totalZ;
  public int totalTicketz;
  public List<Match> matches;

  public MatchSummaryEvent() {}

  protected MatchSummaryEvent(Parcel in) {
    totalCash = in.readDouble();
    totalZ = in.readInt();
    totalTicketz = in.readInt();
    // Any byte other than 0x01 gives a null list. An empty list writes 0x01 followed by zero
    // elements, so null and empty stay distinct after unparceling.
    if (in.readByte() == 0x01) {
      matches = new ArrayList<>();
      in.readList(matches, Match.class.getClassLoader());
    } else {
      matches = null;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(totalCash);
    dest.writeInt(totalZ);
    dest.writeInt(totalTicketz);
    if (matches == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeList(matches);
    }
  }

  public static final Creator<MatchSummaryEvent> CREATOR = new Creator<MatchSummaryEvent>() {
    @Override
    public MatchSummaryEvent createFromParcel(Parcel in) {
      return new MatchSummaryEvent(in);
    }

    @Override
    public MatchSummaryEvent[] newArray(int size) {
      return new MatchSummaryEvent[size];
    }
  };
}
