package com.lanravo.widget;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract class used for interacting with {@link RecyclerView RecyclerViews} that provides
 * functionality for saving and restoring state.
 */
public abstract class AbstractStateSavingAdapter<T extends AdapterItem, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Bundle key shared by the saving and restoring paths; both must use the same value for state
     * to survive.
     */
    private static final String CONTENTS = "adapter_contents";

    protected final ArrayList<T> mItems;

    public AbstractStateSavingAdapter() {
        mItems = new ArrayList<>();
    }

    public AbstractStateSavingAdapter(Bundle savedState) {
        mItems = new ArrayList<>();
        // Items are read back as Parcelables under the key onSaveInstanceState used. A state saved
        // before there was an adapter holds none, and gives an empty list.
        ArrayList<T> saved = savedState.getParcelableArrayList(CONTENTS);
        if (saved != null) {
            mItems.addAll(saved);
        }
    }

    public AbstractStateSavingAdapter(Collection<? extends T> contents) {
        mItems = new ArrayList<>();
        mItems.addAll(contents);
    }

    /**
     * Appends without notifying observers, so callers must trigger the refresh themselves.
     */
    public void addAll(Collection<? extends T> contents) {
        mItems.addAll(contents);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(CONTENTS, mItems);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    /**
     * Passing the parent with attachToRoot false lets the parent's layout params apply while
     * leaving attachment to RecyclerView.
     */
    public View inflate(ViewGroup parent, @LayoutRes int layoutResId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }
}
