/*
 * Match holds one match's data, filled either from a React Native ReadableMap
 * (createFromReadableMap) or from a Parcel, and writes itself back to a Parcel in the same field
 * order the Parcel constructor reads. Start and finish times are kept as the raw strings. They are
 * parsed to Date on first request through the shared UTC PARSER and cached. Seeds are stored as
 * longs and handed out as ints cut to their low 32 bits. Players and rules are nested models built
 * by their own createFromReadableArray or by Parcel.readList.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@Unique(columns = "id")
public class Match extends Model implements Parcelable {

    private static final String CAN_CHALLENGE_REMATCH = "can_challenge_rematch";
    private static final String CATEGORY = "category";
    private static final String COMPLETED = "COMPLETED";
    private static final String CONNECT_TOKEN = "connect_token";
    private static final String FINISHED_AT = "finished_at";
    private static final String ID = "id";
    private static final String IS_REMATCH = "is_rematch";
    private static final String MATCHMAKER_MATCH_ID = "matchmaker_match_id";
    private static final String MERSENNE = "MERSENNE";
    private static final String NAME = "name";
    private static final String PENDING = "PENDING";
    private static final String PLAYERS = "players";
    private static final String RANDOM_NUMBER_SEED = "random_number_seed";
    private static final String RANDOM_NUMBER_SEEDS = "random_number_seeds";
    private static final String RANDOM_NUMBER_STRATEGY = "random_number_strategy";
    private static final String RECORD_REPLAY = "record_replay";
    private static final String REPLAY_URL = "replay_url";
    private static final String RULES = "rules";
    private static final String SHARE = "share";
    private static final String STARTED_AT = "started_at";
    private static final String TOURNAMENT_ID = "tournament_id";
    private static final String TYPE = "type";
    /**
     * The 'Z' is quoted, so it is matched as a literal character and not read as a zone. The
     * static block below sets the zone to UTC so the parsed time is taken as UTC. Every instance
     * and every outside caller shares this one formatter.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // ISO-8601
    public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel source) {
            return new Match(source);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    static {
        // This runs once at class load, so PARSER already has UTC set before any getter can call
        // it.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        PARSER.setTimeZone(utc);
    }

    /**
     * These are caches filled by getStartedAt and getFinishedAt. They are not written to the
     * Parcel, so a copy made from a Parcel parses its dates again on first use.
     */
    private Date startedAtDate = null;
    private Date finishedAtDate = null;

    // match information
    @Expose
    @Unique
    private String id;
    @Expose
    private String name;
    @Expose
    private long tournamentId;
    @Expose
    private String startedAt;
    @Expose
    private String finishedAt;
    @Expose
    private String category;
    @Expose
    private String type;
    @Expose
    private boolean canChallengeRematch;
    @Expose
    private boolean isRematch;
    @Expose
    private String replayUrl;
    @Expose
    private String connectToken;
    @Expose
    private String matchmakerMatchId;
    @Expose
    private long randomNumberSeed;
    /**
     * This stays null when the map has no random_number_seeds entry. getRandomNumberSeeds then
     * returns null.
     */
    @Expose
    private long[] randomNumberSeeds;
    @Expose
    private String randomNumberStrategy;
    private boolean seen;
    @Expose
    private boolean recordReplay;

    // information about players and rules
    @Expose
    private List<Player> players;
    @Expose
    private List<Tournament.Rule> rules;

    /**
     * Parcelable constructor. Creates a new match instance from the given Parcel.
     * The order of reading data must match the order of writing data.
     *
     * @param in The Parcel to read from.
     * @see #writeToParcel(Parcel, int)
     */
    protected Match(Parcel in) {
        // The reads follow writeToParcel's write order exactly. Adding, removing or moving a field
        // on one side shifts every later read.
        id = in.readString();
        name = in.readString();
        tournamentId = in.readLong();
        startedAt = in.readString();
        finishedAt = in.readString();
        category = in.readString();
        type = in.readString();
        canChallengeRematch = in.readByte() != 0x00;
        isRematch = in.readByte() != 0x00;
        replayUrl = in.readString();
        connectToken = in.readString();
        matchmakerMatchId = in.readString();
        randomNumberSeed = in.readLong();
        byte seenByte = in.readByte();
        seen = seenByte == 0x02 ? null : seenByte != 0x00;
        // A 0x01 presence byte means a list follows. 0x00 means the field was null, which keeps
        // null apart from an empty list.
        if (in.readByte() == 0x01) {
            players = new ArrayList<>();
            in.readList(players, Player.class.getClassLoader());
        } else {
            players = null;
        }
        if (in.readByte() == 0x01) {
            rules = new ArrayList<>();
            in.readList(rules, Tournament.Rule.class.getClassLoader());
        } else {
            rules = null;
        }
        // Parcel.createLongArray gives null when writeLongArray was passed null, so a missing seed
        // array survives the round trip.
        randomNumberSeeds = in.createLongArray();
        randomNumberStrategy = in.readString();
        recordReplay = in.readByte() != 0x00;
    }

    /**
     * When a key is missing or null, string fields fall back to "", booleans to false, numbers to
     * 0, and players and rules to empty lists.
     */
    protected Match(ReadableMap in) {
        // A numeric id is turned into text, so 42 becomes "42". A string id is used as is.
        id = in.hasKey(ID) && in.getType(ID) == ReadableType.Number ? Integer.toString(in.getInt(ID)) : in.getString(ID);
        name = in.hasKey(NAME) && !in.isNull("name") ? in.getString("name") : "";
        startedAt = in.hasKey(STARTED_AT) && !in.isNull("started_at") ? in.getString("started_at") : "";
        finishedAt = in.hasKey(FINISHED_AT) && !in.isNull("finished_at") ? in.getString("finished_at") : "";
        category = in.hasKey(CATEGORY) && !in.isNull("category") ? in.getString("category") : "";
        type = in.hasKey(TYPE) && !in.isNull("type") ? in.getString("type") : "";
        canChallengeRematch = in.hasKey("can_challenge_rematch") && !in.isNull("can_challenge_rematch") && in.getBoolean("can_challenge_rematch");
        isRematch = in.hasKey("is_rematch") && !in.isNull("is_rematch") && in.getBoolean("is_rematch");
        // The replay URL sits inside a nested share map, not at the top level.
        ReadableMap share = in.hasKey("share") && !in.isNull("share") ? in.getMap("share") : null;
        replayUrl = share != null && share.hasKey("replay_url") && !share.isNull("replay_url") ? share.getString("replay_url") : "";
        randomNumberSeed = in.hasKey("random_number_seed") && !in.isNull("random_number_seed") ? in.getInt("random_number_seed") : 0;
        randomNumberStrategy = in.getString("random_number_strategy");
        players = in.hasKey("players") && !in.isNull("players") ? Player.createFromReadableArray(in.getArray("players")) : new ArrayList<Player>();
        rules = in.hasKey("rules") && !in.isNull("rules") ? Tournament.Rule.createFromReadableArray(in.getArray("rules")) : new ArrayList<Tournament.Rule>();
        recordReplay = in.hasKey("record_replay") && !in.isNull("record_replay") && in.getBoolean("record_replay");
        connectToken = in.hasKey("connect_token") && !in.isNull("connect_token") ? in.getString("connect_token") : "";
        try {
            // getDouble then a cast to long drops any fraction, so 12.0 becomes 12. If the double
            // read throws, the value is read again as an int.
            tournamentId = in.hasKey("tournament_id") && !in.isNull("tournament_id") ? (long) in.getDouble("tournament_id") : 0;
        } catch(Exception e) {
            tournamentId = in.getInt("tournament_id");
        }
        // The matchmaker id may arrive as a number or a string. Either way it ends up as a String,
        // and it is "" when absent or null.
        matchmakerMatchId = in.hasKey("matchmaker_match_id") && !in.isNull("matchmaker_match_id") ? in.getType("matchmaker_match_id") == ReadableType.Number ? Integer.toString(in.getInt("matchmaker_match_id")) : in.getString("matchmaker_match_id") : "";

        //random_number_seeds
        if ( in.hasKey("random_number_seeds") && !in.isNull("random_number_seeds")) {
            assignRandomNumberSeeds(in.getArray("random_number_seeds"));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTournamentId() {
        return tournamentId;
    }

    /**
     * SimpleDateFormat.parse with a ParsePosition returns null for text it cannot parse, such as
     * "", instead of throwing. In that case the cache stays null and parsing is tried again on
     * each call.
     */
    public Date getStartedAt() {
        if (startedAtDate == null && startedAt != null) {
            startedAtDate = PARSER.parse(startedAt, new ParsePosition(0));
        }
        return startedAtDate;
    }

    public Date getFinishedAt() {
        if (finishedAtDate == null && finishedAt != null) {
            finishedAtDate = PARSER.parse(finishedAt, new ParsePosition(0));
        }
        return finishedAtDate;
    }

    public int[] getRandomNumberSeeds() {
        if (randomNumberSeeds == null) {
            return null;
        }
        // A new array is built on every call, so callers can change it without touching the stored
        // longs.
        int[] randomNumberSeedsAsInts = new int[randomNumberSeeds.length];
        for (int i = 0; i < randomNumberSeedsAsInts.length; i++) {
            // Masking keeps the low 32 bits before the cast. For example, 4294967295 stays
            // 4294967295 and casts to -1, and 4294967296 masks to 0.
            long value = randomNumberSeeds[i] & 0xffffffffL;
            randomNumberSeedsAsInts[i] = (int) value;
        }
        return randomNumberSeedsAsInts;
    }

    public List<Tournament.Rule> getRules() {
        // When rules is null, a new empty list is returned each time and is not stored. Adding to
        // it does not change this match.
        return rules != null ? rules : new ArrayList<Tournament.Rule>();
    }

    public String getCategory() {
        return category;
    }

    /**
     * The category comparison is case-sensitive against the fixed constant, and a null category
     * gives false.
     */
    public boolean isPending() {
        return PENDING.equals(getCategory());
    }

    public boolean isCompleted() {
        return COMPLETED.equals(getCategory());
    }

    public String getType() {
        return type;
    }

    public boolean canChallengeRematch() {
        return canChallengeRematch;
    }

    public boolean isRematch() {
        return isRematch;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public long getRandomNumberSeed() {
        return randomNumberSeed;
    }

    public boolean getRecordReplay() { return recordReplay; }

    /**
     * Returns the Player object that maps to the given User, from the players in this match
     *
     * @param user the user to find the player for
     * @return the player, or null if the player is not in the match
     */
    public Player getPlayerByUser(User user) {
        // This returns the first player whose user id equals the user's id by equals. A null user
        // skips the search and gives null.
        if (user != null) {
            for (Player player : getPlayers()) {
                if (player.getUserId().equals(user.getId())) {
                    return player;
                }
            }
        }

        return null;
    }

    public void setPlayers(List<Player> thePlayers){
        players = thePlayers;
    }

    public void addPlayer(Player thePlayer){
        // Creates the list on the first add, so addPlayer works even after the list was set to
        // null or read as null from a Parcel.
        if(players == null){
            players = new ArrayList<>();
        }
        players.add(thePlayer);
    }

    public boolean isLiveEvent(){
        return "UNLIMITED_ENTRY".equals(getType());
    }

    public boolean hasBeenSeen(){
        return seen;
    }

    public void setSeen(){
        seen = true;
    }

    public String getConnectToken() {
        return connectToken;
    }

    public String getMatchmakerMatchId() {
        return matchmakerMatchId;
    }

    /**
     * Each element is read as a double and cast to long, which drops any fraction. The array
     * length equals the ReadableArray size.
     */
    private void assignRandomNumberSeeds(ReadableArray randomNumberSeedArray) {
        randomNumberSeeds = new long[randomNumberSeedArray.size()];
        for (int i = 0; i < randomNumberSeedArray.size();i++) {
            long value = (long)randomNumberSeedArray.getDouble(i);
            randomNumberSeeds[i] = value;
        }
    }

    //Parcel Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout that the Match(Parcel) constructor reads back.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeLong(tournamentId);
        dest.writeString(startedAt);
        dest.writeString(finishedAt);
        dest.writeString(category);
        dest.writeString(type);
        dest.writeByte((byte) (canChallengeRematch ? 0x01 : 0x00));
        dest.writeByte((byte) (isRematch ? 0x01 : 0x00));
        dest.writeString(replayUrl);
        dest.writeString(connectToken);
        dest.writeString(matchmakerMatchId);
        dest.writeLong(randomNumberSeed);
        // seen is written as 0x01 or 0x00. The reader also gives 0x02 its own branch, but this
        // writer only ever emits those two values.
        dest.writeByte((byte) (seen ? 0x01 : 0x00));
        // Each list is written after a presence byte, 0x00 for null and 0x01 before the list, as
        // the reader expects.
        if (players == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(players);
        }
        if (rules == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(rules);
        }
        dest.writeLongArray(randomNumberSeeds);
        dest.writeString(randomNumberStrategy);
        dest.writeByte((byte) (recordReplay ? 0x01 : 0x00));
    }

    public boolean isStrategyMersenne() {
        return MERSENNE.equals(randomNumberStrategy);
    }

    @Nullable
    public static Match createFromReadableMap(@Nullable ReadableMap matchMap) {
        // A null map gives null instead of an empty Match.
        if (matchMap == null) return null;

        return new Match(matchMap);
    }

    @Override
    public String toString() {
        // This gives text like "COMPLETED [42:7] Final" for category COMPLETED, id 42, tournament
        // 7 and name Final.
        return String.format("%s [%s:%s] %s", category, id, tournamentId, name);
    }

}
