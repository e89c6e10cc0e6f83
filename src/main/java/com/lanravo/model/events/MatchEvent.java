/*
 * Wraps one Match so it can travel as a Parcelable. The match is written with writeValue and read
 * back with readValue, using Match's class loader, so a null match is kept as null across the
 * round trip.
 */
package com.lanravo.model.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;

public class MatchEvent implements Parcelable {

  public Match match;

  public MatchEvent() {}

  public MatchEvent(Match match) {
    this.match = match;
  }

  protected MatchEvent(Parcel in) {
    match = (Match)in.readValue(Match.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(match);
  }

  public static final Creator<MatchEvent> CREATOR = new Creator<MatchEvent>() {
    @Override
    public MatchEvent createFromParcel(Parcel in) {
      return new MatchEvent(in);
    }

    @Override
    public MatchEvent[] newArray(int size) {
      return new MatchEvent[size];
    }
  };
}
