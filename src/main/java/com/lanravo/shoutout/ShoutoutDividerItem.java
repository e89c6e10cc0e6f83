package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.widget.AdapterItem;

/**
 * The line drawn between two shoutout rows.
 */
public class ShoutoutDividerItem implements AdapterItem {

    @Override
    public int getViewType() {
        // All divider rows share one view type and carry no state.
        return ShoutoutAdapter.DIVIDER;
    }

    /**
     * The divider layout's root must be an ImageView; it has no listener and nothing to tap.
     */
    public static ShoutoutViewHolder getViewHolder(View view) {
        // With a null listener the holder sets no click listener, so divider rows ignore taps.
        return new ShoutoutViewHolder(view, null) {
            @Override
            public void bind(AdapterItem item) {
                ((ImageView) itemView).setImageResource(R.drawable.divider_rank_list_middle);
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A divider carries no data.
    }

    public static final Parcelable.Creator<ShoutoutDividerItem> CREATOR = new Parcelable.Creator<ShoutoutDividerItem>() {
        @Override
        public ShoutoutDividerItem createFromParcel(Parcel in) {
            // Nothing was written, so nothing is read; a new divider is equivalent to the old one.
            return new ShoutoutDividerItem();
        }

        @Override
        public ShoutoutDividerItem[] newArray(int size) {
            return new ShoutoutDividerItem[size];
        }
    };
}
