/*
 * Holds one player's profile, with its fields marked by Gson's @Expose. The getters return the
 * stored values as they are, except getJoinedDate, which parses the joined text with the shared
 * UTC formatter on first use and caches the result. For Parcelable transport, writeToParcel and
 * CREATOR must handle the same fields in the same order. The cached joinedDate is not part of the
 * parcel, so an unparceled copy parses the date again on demand.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @exclude
 */
public class UserProfile implements Parcelable {

  /**
   * Only the leading yyyy-MM-dd part of the text is matched. Because getJoinedDate passes a
   * ParsePosition, any trailing text is ignored, so "2015-03-07T10:00:00Z" yields 2015-03-07 at
   * midnight UTC.
   */
  public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  static {
    // With UTC set, a parsed day maps to midnight UTC whatever the device's time zone, so each
    // instance gets the same Date from the same text.
    PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Expose private String id;
  @Expose private String username;
  @Expose private String joined;
  @Expose private String avatar_url;
  @Expose private String shoutout;
  @Expose private int total_games_played;
  @Expose private int trophies_awarded;
  @Expose private int trophies_earned;
  @Expose private int trophies_total;
  @Expose private String[] trophy_case;
  @Expose private int wins;
  @Expose private int win_streak;
  @Expose private String recent_match_history;
  @Expose private String pvp_match_history;
  @Expose private String flag_url;
  @Expose private LeaderboardInfo leaderboards;
  private Date joinedDate;

  public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {

    @Override
    public UserProfile createFromParcel(Parcel in) {
      // Each field is read in exactly the order writeToParcel writes it. Adding, removing or
      // reordering a field on one side without the other shifts every later read.
      UserProfile userProfile = new UserProfile();
      userProfile.id = in.readString();
      userProfile.username = in.readString();
      userProfile.joined = in.readString();
      userProfile.avatar_url = in.readString();
      userProfile.shoutout = in.readString();
      userProfile.total_games_played = in.readInt();
      userProfile.trophies_awarded = in.readInt();
      userProfile.trophies_earned = in.readInt();
      userProfile.trophies_total = in.readInt();
      // This pairs with writeStringArray, so a null trophy case comes back as null rather than as
      // an empty array.
      userProfile.trophy_case = in.createStringArray();
      userProfile.wins = in.readInt();
      userProfile.win_streak = in.readInt();
      userProfile.recent_match_history = in.readString();
      userProfile.pvp_match_history = in.readString();
      userProfile.flag_url = in.readString();
      // This pairs with writeValue, which stores a type tag first. A null leaderboards value
      // therefore survives the round trip, and LeaderboardInfo's class loader is used to rebuild a
      // non-null one.
      userProfile.leaderboards = (LeaderboardInfo) in.readValue(LeaderboardInfo.class.getClassLoader());
      return userProfile;
    }

    @Override
    public UserProfile[] newArray(int size) {
      return new UserProfile[size];
    }
  };

  public String getId() {
    return id;
  }

  public String getUsername() {
    return username;
  }

  public Date getJoinedDate() {
    if (joinedDate == null) {
      // The ParsePosition overload returns null instead of throwing when the text does not match.
      // A null result is not cached, so each later call tries the parse again.
      joinedDate = PARSER.parse(joined, new ParsePosition(0));
    }

    return joinedDate;
  }

  public String getJoined() {
    return joined;
  }

  public String getAvatarUrl() {
    return avatar_url;
  }

  public String getShoutout() {
    return shoutout;
  }

  public int getTotalGamesPlayed() {
    return total_games_played;
  }

  public int getTrophiesEarned() {
    return trophies_earned;
  }

  public int getTrophiesAwarded() {
    return trophies_awarded;
  }

  public int getTrophiesTotal() {
    return trophies_total;
  }

  public String[] getTrophyCase() {
    return trophy_case;
  }

  public int getWins() {
    return wins;
  }

  public int getWinStreak() {
    return win_streak;
  }

  public String getRecentMatchHistory() {
    return recent_match_history;
  }

  public String getPvpMatchHistory() {
    return pvp_match_history;
  }

  public String getFlagUrl() {
    return flag_url;
  }

  public LeaderboardInfo getLeaderboardInfo() {
    return leaderboards;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(username);
    dest.writeString(joined);
    dest.writeString(avatar_url);
    dest.writeString(shoutout);
    dest.writeInt(total_games_played);
    dest.writeInt(trophies_awarded);
    dest.writeInt(trophies_earned);
    dest.writeInt(trophies_total);
    dest.writeStringArray(trophy_case);
    dest.writeInt(wins);
    dest.writeInt(win_streak);
    dest.writeString(recent_match_history);
    dest.writeString(pvp_match_history);
    dest.writeString(flag_url);
    dest.writeValue(leaderboards);
  }
}
