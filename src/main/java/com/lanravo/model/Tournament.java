package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A tournament: what a match is played under (fees, prizes, player count, sync mode). It comes
 * from the server as JSON, or from JS as a bridge map with the same keys.
 */
public class Tournament implements Parcelable {

    /**
     * Compared ignoring case, so "cash" and "z" match as well.
     */
    private static final String CASH = "CASH";
    private static final String Z = "Z";

    /**
     * Keys of the bridge map, the same snake_case names the server uses in its JSON.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String TYPE = "type";
    private static final String CASH_FEE = "cash_fee";
    private static final String Z_FEE = "z_fee";
    private static final String SYNCHRONOUS = "synchronous";
    private static final String MAX_PLAYERS = "max_players";
    private static final String TUTORIAL_IMAGE_URL = "tutorial_image_url";

    public static final Parcelable.Creator<Tournament> CREATOR = new Parcelable.Creator<Tournament>() {
        @Override
        public Tournament createFromParcel(Parcel source) {
            return new Tournament(source);
        }

        @Override
        public Tournament[] newArray(int size) {
            return new Tournament[size];
        }
    };

    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String description;
    /**
     * "CASH" or "Z", the currency the tournament is played for.
     */
    @Expose
    private String type;
    /**
     * The cash fee is a float so it can be fractional; the Z fee is an int.
     */
    @Expose
    private float cashFee;
    @Expose
    private int zFee;
    @Expose
    private boolean synchronous;
    @Expose
    private int maxPlayers;
    @Expose
    private String tutorialImageUrl;
    /**
     * Prize totals, prize lists and the live event come only from JSON or a parcel; the bridge
     * constructor leaves them 0 or null.
     */
    @Expose
    private int totalZPrize;
    @Expose
    private double totalCashPrize;
    @Expose
    private List<Prize> prizes;
    @Expose
    private List<CustomPrize> customPrizes;
    @Expose
    private LiveEvent liveEvent;

    /**
     * Set on this device once a synchronous match has ended; never sent or received.
     */
    private transient boolean syncCompleted;

    /**
     * Reads fields in exactly the order writeToParcel writes them; both must change together.
     */
    protected Tournament(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        type = in.readString();
        cashFee = in.readFloat();
        zFee = in.readInt();
        // Booleans travel as one byte, and any nonzero byte reads as true.
        synchronous = in.readByte() != 0x00;
        maxPlayers = in.readInt();
        tutorialImageUrl = in.readString();
        totalZPrize = in.readInt();
        totalCashPrize = in.readDouble();
        // A null list written by writeTypedList comes back as null, not as an empty list.
        prizes = in.createTypedArrayList(Prize.CREATOR);
        customPrizes = in.createTypedArrayList(CustomPrize.CREATOR);
        // The class loader lets the parcel find LiveEvent's CREATOR; a null live event comes back
        // as null.
        liveEvent = in.readParcelable(LiveEvent.class.getClassLoader());
        // syncCompleted is parcelled even though it is left out of JSON, so the flag survives
        // passing the tournament between screens.
        syncCompleted = in.readByte() != 0x00;
    }

    /**
     * Builds a tournament from a React Native bridge map. Only the keys a match needs are read;
     * absent or null keys leave the field at null, false or 0. The id may arrive as a number or a
     * string.
     */
    protected Tournament(ReadableMap in) {
        id = readId(in, ID);
        name = has(in, NAME) ? in.getString(NAME) : null;
        description = has(in, DESCRIPTION) ? in.getString(DESCRIPTION) : null;
        type = has(in, TYPE) ? in.getString(TYPE) : null;
        // The bridge hands JS numbers over as doubles; this narrows the fee to the float field.
        cashFee = has(in, CASH_FEE) ? (float) in.getDouble(CASH_FEE) : 0;
        zFee = has(in, Z_FEE) ? in.getInt(Z_FEE) : 0;
        // A missing or null synchronous key means not synchronous.
        synchronous = has(in, SYNCHRONOUS) && in.getBoolean(SYNCHRONOUS);
        maxPlayers = has(in, MAX_PLAYERS) ? in.getInt(MAX_PLAYERS) : 0;
        tutorialImageUrl = has(in, TUTORIAL_IMAGE_URL) ? in.getString(TUTORIAL_IMAGE_URL) : null;
    }

    @Nullable
    public static Tournament createFromReadableMap(@Nullable ReadableMap tournamentMap) {
        // A null map gives a null tournament rather than an empty one.
        if (tournamentMap == null) return null;

        return new Tournament(tournamentMap);
    }

    /**
     * Every bridge read goes through this check, so a missing key and a JS null both fall back to
     * the field's default.
     */
    private static boolean has(ReadableMap in, String key) {
        return in.hasKey(key) && !in.isNull(key);
    }

    /**
     * A numeric id becomes its decimal string, so 42 gives "42".
     */
    private static String readId(ReadableMap in, String key) {
        if (!has(in, key)) {
            return null;
        }
        // JS numbers arrive as doubles; going through long gives "42" instead of "42.0" and drops
        // any fraction, so 42.9 also gives "42".
        return in.getType(key) == ReadableType.Number ? Long.toString((long) in.getDouble(key)) : in.getString(key);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public float getCashFee() {
        return cashFee;
    }

    public int getZFee() {
        return zFee;
    }

    public boolean isCash() {
        // False when type is null or names another currency.
        return CASH.equalsIgnoreCase(type);
    }

    public boolean isZ() {
        return Z.equalsIgnoreCase(type);
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    /**
     * One-way: nothing in this class clears the flag once it is set.
     */
    public void setSyncCompleted() {
        syncCompleted = true;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public String getTutorialImageUrl() {
        return tutorialImageUrl;
    }

    public int getTotalZPrize() {
        return totalZPrize;
    }

    public double getTotalCashPrize() {
        return totalCashPrize;
    }

    /**
     * The cash prizes by place; null when the tournament has none.
     */
    public List<Prize> getPrizes() {
        return prizes;
    }

    /**
     * The custom (non-currency) prizes; null when the tournament has none.
     */
    public List<CustomPrize> getCustomPrizes() {
        return customPrizes;
    }

    /**
     * An empty list counts the same as no custom prizes.
     */
    public boolean isCustomPrize() {
        return customPrizes != null && !customPrizes.isEmpty();
    }

    /**
     * The live event the tournament belongs to, or null for an ordinary tournament.
     */
    public LiveEvent getLiveEvent() {
        return liveEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding it here and in Tournament(Parcel) at the same position.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeFloat(cashFee);
        dest.writeInt(zFee);
        dest.writeByte((byte) (synchronous ? 0x01 : 0x00));
        dest.writeInt(maxPlayers);
        dest.writeString(tutorialImageUrl);
        dest.writeInt(totalZPrize);
        dest.writeDouble(totalCashPrize);
        // Both lists may be null; writeTypedList writes a marker that reads back as null.
        dest.writeTypedList(prizes);
        dest.writeTypedList(customPrizes);
        // flags are passed on so the live event is written under the same write flags as the
        // tournament.
        dest.writeParcelable(liveEvent, flags);
        // Written last and read last; it is the one field parcelled but not sent as JSON.
        dest.writeByte((byte) (syncCompleted ? 0x01 : 0x00));
    }

    @Override
    public String toString() {
        // Example output: "CASH [42] Name", that is, type, then id in brackets, then name.
        return String.format("%s [%s] %s", type, id, name);
    }

    /**
     * One rule of a match, a name with its value as text, handed to the game by
     * Lanravo.getMatchRules.
     */
    public static class Rule implements Parcelable {

        public static final Parcelable.Creator<Rule> CREATOR = new Parcelable.Creator<Rule>() {
            @Override
            public Rule createFromParcel(Parcel source) {
                return new Rule(source);
            }

            @Override
            public Rule[] newArray(int size) {
                return new Rule[size];
            }
        };

        @Expose
        private String name;
        @Expose
        private String value;

        protected Rule(Parcel in) {
            name = in.readString();
            value = in.readString();
        }

        protected Rule(ReadableMap in) {
            // Reads the same "name" key as the tournament; a missing or null key leaves the field
            // null.
            name = has(in, NAME) ? in.getString(NAME) : null;
            value = has(in, "value") ? in.getString("value") : null;
        }

        /**
         * Builds one rule per map in the bridge array, in array order.
         */
        public static List<Rule> createFromReadableArray(ReadableArray rulesArray) {
            // rulesArray must not be null; an empty array gives an empty list.
            List<Rule> rules = new ArrayList<>();
            for (int i = 0; i < rulesArray.size(); i++) {
                // Each element must be a map; the list keeps the array's order.
                rules.add(new Rule(rulesArray.getMap(i)));
            }
            return rules;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }
    }

    /**
     * The cash prize for one place; positions start at 1.
     */
    public static class Prize implements Parcelable {

        public static final Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
            @Override
            public Prize createFromParcel(Parcel source) {
                return new Prize(source);
            }

            @Override
            public Prize[] newArray(int size) {
                return new Prize[size];
            }
        };

        @Expose
        private int position;
        @Expose
        private double cashPrize;

        /**
         * Reads in writeToParcel's order: position, then prize.
         */
        protected Prize(Parcel in) {
            position = in.readInt();
            cashPrize = in.readDouble();
        }

        public int getPosition() {
            return position;
        }

        public double getCashPrize() {
            return cashPrize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeDouble(cashPrize);
        }
    }

    /**
     * A prize that is not an amount of currency, named by its text, for one place; positions
     * start at 1.
     */
    public static class CustomPrize implements Parcelable {

        public static final Parcelable.Creator<CustomPrize> CREATOR = new Parcelable.Creator<CustomPrize>() {
            @Override
            public CustomPrize createFromParcel(Parcel source) {
                return new CustomPrize(source);
            }

            @Override
            public CustomPrize[] newArray(int size) {
                return new CustomPrize[size];
            }
        };

        @Expose
        private int position;
        @Expose
        private String name;

        /**
         * Reads in writeToParcel's order: position, then name.
         */
        protected CustomPrize(Parcel in) {
            position = in.readInt();
            name = in.readString();
        }

        public int getPosition() {
            return position;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeString(name);
        }
    }

    /**
     * The live event a tournament belongs to; joining sends the match code the player entered
     * for it.
     */
    public static class LiveEvent implements Parcelable {

        public static final Parcelable.Creator<LiveEvent> CREATOR = new Parcelable.Creator<LiveEvent>() {
            @Override
            public LiveEvent createFromParcel(Parcel source) {
                return new LiveEvent(source);
            }

            @Override
            public LiveEvent[] newArray(int size) {
                return new LiveEvent[size];
            }
        };

        /**
         * The field name is the JSON key, so renaming it changes the key.
         */
        @Expose
        private String match_code_entered;

        protected LiveEvent(Parcel in) {
            match_code_entered = in.readString();
        }

        public String getMatch_code_entered() {
            return match_code_entered;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(match_code_entered);
        }
    }
}
