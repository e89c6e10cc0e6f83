/*
 * Models a user account read through Gson, with nested TicketzInfo and LeaderboardInfo, and
 * carries it between Android components as a Parcelable. Getters for nullable numeric balances and
 * counts turn null into 0, and isEmailOptIn treats a null flag as false. writeToParcel and the
 * Parcel constructor share a hand-written format, with a presence byte before each nullable number
 * and a three-state byte for each nullable Boolean, so both must change together. updateEmail
 * builds a request body that carries only an email.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class User implements Parcelable {
    @Expose
    private String id;
    @Expose
    private String username;
    @Expose
    private boolean canUpdateUsername;
    @Expose
    private String avatarUrl;
    @Expose
    private String flagUrl;
    @Expose
    private String email;
    @Expose
    private Double cashBalance;
    @Expose
    private Double bonusBalance;
    @Expose
    private Integer zBalance;
    @Expose
    private Integer unreadSupportMessageCount;
    @Expose
    private Boolean emailVerified;
    @Expose
    private Boolean showSupportMessages;
    @Expose
    private Boolean emailOptIn;
    @Expose
    private TicketzInfo ticketz;
    @Expose
    private LeaderboardInfo leaderboards;

    /**
     * Only email is set; every other field keeps its default, including canUpdateUsername as
     * false.
     */
    public static User updateEmail(String email) {
        User user = new User();
        user.email = email;
        return user;
    }

    /**
     * The nested TicketzInfo holds the TicketZ balance, the current and next multiplier, and
     * progress toward a goal. Its fields are primitives, so values missing from JSON read as 0.
     */
    public static class TicketzInfo implements Parcelable {
        @Expose
        private long balance;
        @Expose
        private int multiplier;
        @Expose
        private int nextMultiplier;
        @Expose
        private long progress;
        @Expose
        private long goal;

        /**
         * Reads in the same order writeToParcel uses: long, int, int, long, long.
         */
        protected TicketzInfo(Parcel in) {
            balance = in.readLong();
            multiplier = in.readInt();
            nextMultiplier = in.readInt();
            progress = in.readLong();
            goal = in.readLong();
        }

        public long getBalance() {
            return balance;
        }

        /**
         * balance is the only field here that has a setter.
         */
        public void setBalance(long balance) {
            this.balance = balance;
        }

        public int getMultiplier() {
            return multiplier;
        }

        public int getNextMultiplier() {
            return nextMultiplier;
        }

        public long getProgress() {
            return progress;
        }

        public long getGoal() {
            return goal;
        }

        public static final Creator<TicketzInfo> CREATOR = new Creator<TicketzInfo>() {
            @Override
            public TicketzInfo createFromParcel(Parcel in) {
                return new TicketzInfo(in);
            }

            @Override
            public TicketzInfo[] newArray(int size) {
                return new TicketzInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(balance);
            dest.writeInt(multiplier);
            dest.writeInt(nextMultiplier);
            dest.writeLong(progress);
            dest.writeLong(goal);
        }
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public boolean getCanUpdateUsername() {
        return this.canUpdateUsername;
    }

    /**
     * A null balance becomes 0.0, so callers always get a primitive value.
     */
    public double getCashBalance() {
        return cashBalance == null ? 0 : cashBalance;
    }

    public void setCashBalance(double cashBalance) {
        this.cashBalance = cashBalance;
    }

    public double getBonusBalance() {
        return bonusBalance == null ? 0 : bonusBalance;
    }

    public int getZBalance() {
        return zBalance == null ? 0 : zBalance;
    }

    public int getUnreadSupportMessageCount() {
        return unreadSupportMessageCount == null ? 0 : unreadSupportMessageCount;
    }

    public void setZBalance(int zBalance) {
        this.zBalance = zBalance;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean shouldShowSupportMessages() {
        return showSupportMessages;
    }

    public boolean isEmailOptIn() {
        // Boolean.TRUE.equals treats both null and false as not opted in.
        return Boolean.TRUE.equals(emailOptIn);
    }

    public TicketzInfo getTicketzInfo() {
        return ticketz;
    }

    public LeaderboardInfo getLeaderboardInfo() {
        return leaderboards;
    }

    @Override
    public String toString() {
        // Only identity, balance and email-verification fields are included; the URLs, flags,
        // message count and nested objects are left out.
        return "User{" +
                "id=" + id +
                ",username=" + username +
                ",cashBalance=" + cashBalance +
                ",bonusBalance=" + bonusBalance +
                ",zBalance=" + zBalance +
                ",email=" + email +
                ",emailVerified=" + emailVerified +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.username);
        dest.writeByte(canUpdateUsername ? (byte) 1 : (byte) 0);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.flagUrl);
        dest.writeString(this.email);
        // Each nullable number is preceded by a presence byte. A null cashBalance writes the
        // single byte 0, while 12.5 writes 1 followed by the double 12.5.
        if (this.cashBalance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.cashBalance);
        }
        if (this.bonusBalance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.bonusBalance);
        }
        if (this.zBalance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.zBalance);
        }
        if (this.unreadSupportMessageCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.unreadSupportMessageCount);
        }
        // 2 marks a null Boolean
        if (this.emailVerified == null) {
            dest.writeByte((byte) 2);
        } else {
            // Non-null Booleans are written as 1 for true and 0 for false, which keeps them apart
            // from the null marker.
            dest.writeByte(this.emailVerified ? (byte) 1 : (byte) 0);
        }
        if (this.showSupportMessages == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte(this.showSupportMessages ? (byte) 1 : (byte) 0);
        }
        // The nested objects go through writeValue, which also accepts null; the constructor casts
        // them back from readValue using each class's loader.
        dest.writeValue(this.ticketz);
        dest.writeValue(this.leaderboards);
    }

    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, checking each marker byte before
     * deciding whether a value follows.
     */
    protected User(Parcel in) {
        this.id = in.readString();
        this.username = in.readString();
        // Any non-zero byte reads as true.
        this.canUpdateUsername = in.readByte() != 0;
        this.avatarUrl = in.readString();
        this.flagUrl = in.readString();
        this.email = in.readString();
        if (in.readByte() == 0) {
            this.cashBalance = null;
        } else {
            this.cashBalance = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.bonusBalance = null;
        } else {
            this.bonusBalance = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.zBalance = null;
        } else {
            this.zBalance = in.readInt();
        }
        if (in.readByte() == 0) {
            this.unreadSupportMessageCount = null;
        } else {
            this.unreadSupportMessageCount = in.readInt();
        }
        // 2 gives null, 0 gives false, and any other byte gives true.
        byte tmpEmailVerified = in.readByte();
        if (tmpEmailVerified == 2) {
            this.emailVerified = null;
        } else {
            this.emailVerified = tmpEmailVerified != 0;
        }
        byte tmpShowSupportMessages = in.readByte();
        // This is the same three-state decode as above, with the test written the other way round.
        if (tmpShowSupportMessages != 2) {
            this.showSupportMessages = tmpShowSupportMessages != 0;
        } else {
            this.showSupportMessages = null;
        }
        // These casts only hold if the matching writeValue calls in writeToParcel stay in the same
        // positions.
        this.ticketz = (TicketzInfo) in.readValue(TicketzInfo.class.getClassLoader());
        this.leaderboards = (LeaderboardInfo) in.readValue(LeaderboardInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
