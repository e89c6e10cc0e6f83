/*
 * Wraps one Shoutout as a list item that can be written to a Parcel and rebuilt from it. The row
 * type is read from the shoutout's owned flag on each call, so it follows that flag and is not
 * fixed when the item is built.
 */
package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

/**
 * A shoutout row. Owned shoutouts get the collected row type, the others the uncollected one.
 */
public class ShoutoutItem implements AdapterItem {

    private final Shoutout mShoutout;

    public ShoutoutItem(Shoutout shoutout) {
        mShoutout = shoutout;
    }

    public Shoutout getShoutout() {
        return mShoutout;
    }

    @Override
    public int getViewType() {
        // A null shoutout is accepted by the constructor but makes this throw
        // NullPointerException.
        return mShoutout.isOwned()
                ? ShoutoutAdapter.COLLECTED_SHOUTOUT_ITEM_TYPE
                : ShoutoutAdapter.UNCOLLECTED_SHOUTOUT_ITEM_TYPE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The shoutout is the only value written, so createFromParcel reads exactly one parcelable
        // back, and the two must change together.
        dest.writeParcelable(mShoutout, flags);
    }

    public static final Parcelable.Creator<ShoutoutItem> CREATOR = new Parcelable.Creator<ShoutoutItem>() {
        @Override
        public ShoutoutItem createFromParcel(Parcel in) {
            return new ShoutoutItem(in.<Shoutout>readParcelable(Shoutout.class.getClassLoader()));
        }

        @Override
        public ShoutoutItem[] newArray(int size) {
            return new ShoutoutItem[size];
        }
    };
}
