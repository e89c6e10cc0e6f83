package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.util.ArrayList;
import java.util.List;

/**
 * One player of a match: the user who plays, the place and score reached, and the replay
 * recorded. Stored beside its match, which the matchRemoteId column names.
 */
public class Player extends Model implements Parcelable, Comparable<Player> {

    private static final String ID = "id";
    private static final String USER_ID = "user_id";
    private static final String NAME = "name";
    private static final String AVATAR_URL = "avatar_url";
    private static final String FLAG_URL = "flag_url";
    private static final String POSITION = "position";
    private static final String SCORE = "score";
    private static final String REPLAY_URL = "replay_url";
    private static final String STARTED = "started";

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel source) {
            return new Player(source);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    /**
     * The match player id, distinct from the user id.
     */
    @Expose
    @Unique
    private String id;
    @Expose
    private String userId;
    @Expose
    private String name;
    @Expose
    private String avatarUrl;
    @Expose
    private String flagUrl;
    @Expose
    private int position;
    @Expose
    private double score;
    @Expose
    private String replayUrl;
    @Expose
    private boolean started;
    /**
     * Id of the match this player row belongs to.
     */
    private String matchRemoteId;

    /**
     * Reads must follow writeToParcel field for field and in the same order, or every later field
     * is misread.
     */
    protected Player(Parcel in) {
        id = in.readString();
        userId = in.readString();
        name = in.readString();
        avatarUrl = in.readString();
        flagUrl = in.readString();
        position = in.readInt();
        score = in.readDouble();
        replayUrl = in.readString();
        // started travels as one byte; any non-zero value reads as true.
        started = in.readByte() != 0x00;
        // Parcelled, but the bridge constructor never sets it, so a bridge-built player has it
        // null.
        matchRemoteId = in.readString();
    }

    /**
     * Builds a player from a React Native bridge map with the same keys as the JSON. Absent or
     * null keys leave the field at null, false or 0; ids may arrive as numbers or strings.
     */
    protected Player(ReadableMap in) {
        id = readId(in, ID);
        userId = readId(in, USER_ID);
        name = has(in, NAME) ? in.getString(NAME) : null;
        avatarUrl = has(in, AVATAR_URL) ? in.getString(AVATAR_URL) : null;
        flagUrl = has(in, FLAG_URL) ? in.getString(FLAG_URL) : null;
        position = has(in, POSITION) ? in.getInt(POSITION) : 0;
        score = has(in, SCORE) ? in.getDouble(SCORE) : 0;
        replayUrl = has(in, REPLAY_URL) ? in.getString(REPLAY_URL) : null;
        // Short-circuits, so getBoolean is only called when the key holds a value.
        started = has(in, STARTED) && in.getBoolean(STARTED);
    }

    @Nullable
    public static Player createFromReadableMap(@Nullable ReadableMap playerMap) {
        // A null map gives a null player, not an empty one.
        if (playerMap == null) return null;

        return new Player(playerMap);
    }

    /**
     * Builds one player per map in the bridge array, in array order.
     */
    public static List<Player> createFromReadableArray(ReadableArray playersArray) {
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < playersArray.size(); i++) {
            players.add(new Player(playersArray.getMap(i)));
        }
        return players;
    }

    private static boolean has(ReadableMap in, String key) {
        // An explicit null counts as absent, so both leave the field at its default.
        return in.hasKey(key) && !in.isNull(key);
    }

    /**
     * A numeric id becomes its decimal string, so 42 gives "42".
     */
    private static String readId(ReadableMap in, String key) {
        if (!has(in, key)) {
            return null;
        }
        // The bridge delivers numbers as doubles; the cast drops any fraction, so 42.0 and 42.7
        // both give "42".
        return in.getType(key) == ReadableType.Number ? Long.toString((long) in.getDouble(key)) : in.getString(key);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    /**
     * The place reached in the match, starting at 1.
     */
    public int getPosition() {
        return position;
    }

    public double getScore() {
        return score;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Orders players by place, first place first.
     */
    @Override
    public int compareTo(@NonNull Player o) {
        // Ascending by position; equal positions compare equal, and a position of 0 from a missing
        // key sorts before 1.
        return Integer.compare(position, o.position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the read order of the Parcel constructor; change both together.
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeString(flagUrl);
        dest.writeInt(position);
        dest.writeDouble(score);
        dest.writeString(replayUrl);
        dest.writeByte((byte) (started ? 0x01 : 0x00));
        dest.writeString(matchRemoteId);
    }
}
