/*
 * Models a trophy read through Gson, with progress toward a goal, a level, a nested Prize and a
 * state string. isAwarded and isClaimed compare that state without regard to case. Trophy and
 * Prize are both Parcelable: the trophy writes its prize as a nested parcelable, and each class
 * reads fields back in the order it wrote them. createClaimTrophy builds a request body that
 * carries only the new state.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Trophy implements Parcelable {

    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private Prize prize;
    @Expose
    private String picture_url;
    @Expose
    private Integer progress;
    @Expose
    private Integer goal;
    @Expose
    private Integer level;
    @Expose
    private String state;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Prize getPrize() {
        return prize;
    }

    public String getPictureUrl() {
        return picture_url;
    }

    public Integer getProgress() {
        return progress;
    }

    public Integer getGoal() {
        return goal;
    }

    public Integer getLevel() {
        return level;
    }

    public String getState() {
        return state;
    }

    public boolean isAwarded() {
        // With the constant on the left, a null state gives false rather than throwing, and
        // "awarded" in any case matches.
        return "AWARDED".equalsIgnoreCase(getState());
    }

    /**
     * A prize is an amount plus a type string. The amount is a primitive float, so a value missing
     * from JSON leaves it at 0.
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
        private float amount;
        @Expose
        private String type;

        public float getAmount() {
            return amount;
        }

        public String getType() {
            return type;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as float then string; the Parcel constructor below reads in the same order.
            dest.writeFloat(this.amount);
            dest.writeString(this.type);
        }

        public Prize() {
        }

        protected Prize(Parcel in) {
            this.amount = in.readFloat();
            this.type = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // writeParcelable records the class name before the data, and a null prize is written as a
        // null marker that reads back as null.
        dest.writeParcelable(this.prize, 0);
        dest.writeString(this.picture_url);
        dest.writeValue(this.progress);
        dest.writeValue(this.goal);
        dest.writeValue(this.level);
        dest.writeString(this.state);
    }

    public Trophy() {
    }

    protected Trophy(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        // The Prize class loader lets the recorded class name be resolved when the nested object
        // is read.
        this.prize = in.readParcelable(Prize.class.getClassLoader());
        this.picture_url = in.readString();
        this.progress = (Integer) in.readValue(Integer.class.getClassLoader());
        this.goal = (Integer) in.readValue(Integer.class.getClassLoader());
        this.level = (Integer) in.readValue(Integer.class.getClassLoader());
        this.state = in.readString();
    }

    public static final Parcelable.Creator<Trophy> CREATOR = new Parcelable.Creator<Trophy>() {
        @Override
        public Trophy createFromParcel(Parcel source) {
            return new Trophy(source);
        }

        @Override
        public Trophy[] newArray(int size) {
            return new Trophy[size];
        }
    };

    /**
     * A request body with only the state set to "CLAIMED"; every other field keeps its default.
     */
    public static Trophy createClaimTrophy() {
        Trophy trophy = new Trophy();
        trophy.state = "CLAIMED";
        return trophy;
    }

    public boolean isClaimed() {
        return "CLAIMED".equalsIgnoreCase(getState());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
