/*
 * Models a leaderboard with its prizes, its top players and the current player, and carries it
 * between Android components as a Parcelable. Start and end times are stored as UTC strings and
 * are parsed lazily into cached Date objects through one shared formatter; the parcel carries both
 * the raw strings and any cached dates. The nested Prize and Player types each write and read
 * their own fields in a fixed order, which the outer writeToParcel relies on through
 * writeTypedList and writeParcelable. A static helper formats a rank number with an ordinal suffix
 * taken from a string resource.
 */
package com.lanravo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.annotations.Expose;
import com.lanravo.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Leaderboard implements Parcelable {
  /**
   * Parses timestamps that have no fraction or zone suffix, which the static block makes read as
   * UTC. One instance is shared by every Leaderboard.
   */
  public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  static {
    PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Expose
  private String id;
  @Expose
  private String type;
  @Expose
  private String state;
  @Expose
  private String starts_at;
  @Expose
  private String ends_at;
  @Expose
  private List<Prize> prizes = new ArrayList<>();
  @Expose
  private List<Player> top_players = new ArrayList<>();
  @Expose
  private Player player;
  @Expose
  private int num_players;
  @Expose
  private int games_to_unlock;
  @Expose
  private boolean locked;
  @Expose
  private float total_prizes;

  /**
   * Caches of the parsed starts_at and ends_at. They stay null until the first getter call or
   * until they are restored from a parcel.
   */
  private Date startsAtDate;
  private Date endsAtDate;

  /**
   * Ordinal suffixes loaded once from resources by getPlaceString and reused by later calls.
   */
  static String[] sRankOrdinals;

  public float getTotalPrizes() {
    return total_prizes;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getState() {
    return state;
  }

  /**
   * Parses on the first call and caches the result. With a ParsePosition, parse returns null
   * instead of throwing on an unparseable string, and a null result is parsed again on the next
   * call.
   */
  public Date getStartsAt() {
    if (startsAtDate == null) {
      startsAtDate = PARSER.parse(starts_at, new ParsePosition(0));
    }
    return startsAtDate;
  }

  public Date getEndsAt() {
    if (endsAtDate == null) {
      endsAtDate = PARSER.parse(ends_at, new ParsePosition(0));
    }
    return endsAtDate;
  }

  public List<Prize> getPrizes() {
    return prizes;
  }

  public List<Player> getTopPlayers() {
    return top_players;
  }

  public Player getPlayer() {
    return player;
  }

  public int getNumPlayers() {
    return num_players;
  }

  public int getGamesToUnlock() {
    return games_to_unlock;
  }

  public boolean isLocked() {
    return locked;
  }

  /**
   * The type is compared case-sensitively, so "cash" does not count.
   */
  public boolean isCash() {
    return "CASH".equals(type);
  }

  public boolean isZ() {
    return "Z".equals(type);
  }

  @Override
  public String toString() {
    return String.format("[%s] %s: %s %s", id, type, state, locked ? "LOCKED ("+games_to_unlock+")" : "");
  }

  public static class Prize implements Parcelable {
    @Expose
    private int place;
    @Expose
    private float amount;

    public int getPlace() {
      return place;
    }

    public float getAmount() {
      return amount;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.place);
      dest.writeFloat(this.amount);
    }

    public static final Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
      @Override
      public Prize createFromParcel(Parcel in) {
        final Prize prize = new Prize();
        prize.place = in.readInt();
        prize.amount = in.readFloat();
        return prize;
      }

      @Override
      public Prize[] newArray(int size) {
        return new Prize[size];
      }
    };
  }

  /**
   * A player's identity is its place alone. equals, hashCode and compareTo all use place, so two
   * different users with the same place are equal, and sorting orders players by ascending place.
   */
  public static class Player implements Parcelable, Comparable<Player> {

    @Expose
    private String id;
    @Expose
    private String user_id;
    @Expose
    private String name;
    @Expose
    private String picture_url;
    @Expose
    private String flag_url;
    @Expose
    private int place;
    @Expose
    private float winnings;
    @Expose
    private String updated_at;

    public String getUpdatedDate() {
      return updated_at;
    }

    public String getId() {
      return id;
    }

    public String getUserId() {
      return user_id;
    }

    public String getName() {
      return name;
    }

    public String getPictureUrl() {
      return picture_url;
    }

    public String getFlagUrl() {
      return flag_url;
    }

    public int getPlace() {
      return place;
    }

    protected void setPlace(int place) {
      this.place = place;
    }

    public float getWinnings() {
      return winnings;
    }

    @Override
    public String toString() {
      return String.format("[%s] %s: %.2f (%d) %s", user_id, name, winnings, place, updated_at);
    }

    /**
     * Only three fields go to the bridge, under renamed keys: picture_url as avatar_url and name
     * as username.
     */
    public WritableMap asWritableMap() {
      WritableNativeMap map = new WritableNativeMap();

      map.putString("user_id", user_id);
      map.putString("avatar_url", picture_url);
      map.putString("username", name);

      return map;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order must match the read order in createFromParcel exactly. A Parcel has no
      // field names, so a swapped pair would load wrong values.
      dest.writeString(this.id);
      dest.writeString(this.user_id);
      dest.writeString(this.name);
      dest.writeString(this.picture_url);
      dest.writeInt(this.place);
      dest.writeFloat(this.winnings);
      dest.writeString(this.updated_at);
    }

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
      @Override
      public Player createFromParcel(Parcel in) {
        final Player player = new Player();
        player.id = in.readString();
        player.user_id = in.readString();
        player.name = in.readString();
        player.picture_url = in.readString();
        player.place = in.readInt();
        player.winnings = in.readFloat();
        player.updated_at = in.readString();
        return player;
      }

      @Override
      public Player[] newArray(int size) {
        return new Player[size];
      }
    };

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj != null && obj instanceof Player) {
        final Player other = (Player) obj;
        return this.place == other.place;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return this.place;
    }

    @Override
    public int compareTo(@NonNull Player o) {
      // A lower place sorts first; for example, place 1 comes before place 3.
      return Integer.valueOf(place).compareTo(o.getPlace());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.type);
    dest.writeString(this.state);
    dest.writeString(this.starts_at);
    dest.writeString(this.ends_at);
    // The Prize and Player lists are written with their own writeToParcel methods and read back
    // with their CREATORs in the same order.
    dest.writeTypedList(this.prizes);
    dest.writeTypedList(this.top_players);
    dest.writeParcelable(this.player, flags);
    dest.writeInt(this.num_players);
    dest.writeInt(this.games_to_unlock);
    dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
    // -1 marks a date not yet parsed. createFromParcel turns -1 back into null, so the getter
    // parses the string again.
    dest.writeLong(this.startsAtDate != null ? this.startsAtDate.getTime() : -1);
    dest.writeLong(this.endsAtDate != null ? this.endsAtDate.getTime() : -1);
    dest.writeFloat(this.total_prizes);
  }

  public static final Creator<Leaderboard> CREATOR = new Creator<Leaderboard>() {
    @Override
    public Leaderboard createFromParcel(Parcel in) {
      final Leaderboard leaderboard = new Leaderboard();
      leaderboard.id = in.readString();
      leaderboard.type = in.readString();
      leaderboard.state = in.readString();
      leaderboard.starts_at = in.readString();
      leaderboard.ends_at = in.readString();
      // readTypedList fills the lists created by the field initializers on the new instance.
      in.readTypedList(leaderboard.prizes, Prize.CREATOR);
      in.readTypedList(leaderboard.top_players, Player.CREATOR);
      // Player's class loader is passed so the nested Parcelable class can be found when
      // unmarshalling.
      leaderboard.player = in.readParcelable(Player.class.getClassLoader());
      leaderboard.num_players = in.readInt();
      leaderboard.games_to_unlock = in.readInt();
      leaderboard.locked = in.readByte() != 0;
      final long startsAtMs = in.readLong();
      leaderboard.startsAtDate = startsAtMs == -1 ? null : new Date(startsAtMs);
      final long endsAtMs = in.readLong();
      leaderboard.endsAtDate = endsAtMs == -1 ? null : new Date(endsAtMs);
      leaderboard.total_prizes = in.readFloat();

      return leaderboard;
    }

    @Override
    public Leaderboard[] newArray(int size) {
      return new Leaderboard[size];
    }
  };

  /**
   * Numbers under 100 get a suffix. Places 11 to 13 use index 0; otherwise the last digit picks
   * index 1 to 3, and digits 0 or 4 to 9 use index 0. For example, 22 gives index 2, 12 gives
   * index 0 and 25 gives index 0, while 101 comes back as plain digits. The resource array must
   * hold at least four entries, and the first context passed decides which resources are cached.
   */
  public static String getPlaceString(Context context, int place) {
    if (sRankOrdinals == null) {
      sRankOrdinals = context.getResources().getStringArray(R.array.skz_leader_rank_ordinals);
    }

    final String placeStr = Integer.toString(place);
    if (place < 100) {
      if (place >= 11 && place <= 13) {
        return placeStr.concat(sRankOrdinals[0]);
      }
      final int ordinalIndex = place % 10;
      return ordinalIndex < 4
          ? placeStr.concat(sRankOrdinals[ordinalIndex])
          : placeStr.concat(sRankOrdinals[0]);
    }
    return placeStr;
  }
}
