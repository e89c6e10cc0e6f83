package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A shoutout (taunt) shown on the player's profile. Owned shoutouts can be made active; the
 * others can be bought for Z.
 */
public class Shoutout implements Parcelable {

    @Expose
    private String id;
    @Expose
    private String text;
    @Expose
    private Integer price;
    /**
     * Boxed, so null means the server sent no value rather than false.
     */
    @Expose
    private Boolean owned;
    @Expose
    private Boolean active;

    /**
     * Android looks this field up by the exact name CREATOR when it unparcels a Shoutout.
     */
    public static final Creator<Shoutout> CREATOR = new Creator<Shoutout>() {
        @Override
        public Shoutout createFromParcel(Parcel in) {
            return new Shoutout(in);
        }

        @Override
        public Shoutout[] newArray(int size) {
            return new Shoutout[size];
        }
    };

    private Shoutout() {
    }

    /**
     * Reads in the order writeToParcel writes; the boxed fields travel through readValue, so a
     * null stays null.
     */
    protected Shoutout(Parcel in) {
        id = in.readString();
        text = in.readString();
        price = (Integer) in.readValue(Integer.class.getClassLoader());
        owned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        active = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Builds the patch body that makes an owned shoutout the active one; only "active" is sent.
     */
    public static Shoutout createActivateShoutOut() {
        Shoutout shoutout = new Shoutout();
        shoutout.active = true;
        return shoutout;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * The price in Z; a missing price reads as 0.
     */
    public int getPrice() {
        return price == null ? 0 : price;
    }

    public boolean isOwned() {
        // A missing owned flag counts as not owned.
        return owned != null && owned;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with Shoutout(Parcel); a change on one side alone misreads every
        // later field.
        dest.writeString(id);
        dest.writeString(text);
        // writeValue tags the value with its type, so a null price, owned or active comes back as
        // null, not 0 or false.
        dest.writeValue(price);
        dest.writeValue(owned);
        dest.writeValue(active);
    }
}
