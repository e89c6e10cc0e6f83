package com.lanravo.widget;

import android.os.Parcelable;

/**
 * A row of an {@link AbstractStateSavingAdapter}: parcelable so the adapter can save its contents,
 * and typed so the adapter can pick the row's view holder.
 */
public interface AdapterItem extends Parcelable {
    int getViewType();
}
