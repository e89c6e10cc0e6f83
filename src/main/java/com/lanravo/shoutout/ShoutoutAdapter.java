/*
 * Adapts a list of shoutout items and dividers for a RecyclerView; the items come from a
 * collection or from a saved Bundle, both handled by the base class. The view type picks the
 * layout. Collected and uncollected shoutouts share one layout and differ only in which views the
 * holder makes visible. Every other type, including DIVIDER, gets a divider row. Binding hands
 * each item to its holder's bind method.
 */
package com.lanravo.shoutout;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.widget.AbstractStateSavingAdapter;
import com.lanravo.widget.AdapterItem;

import java.util.Collection;

public class ShoutoutAdapter extends AbstractStateSavingAdapter<AdapterItem, ShoutoutViewHolder> {
    public static final int COLLECTED_SHOUTOUT_ITEM_TYPE = 5;
    public static final int UNCOLLECTED_SHOUTOUT_ITEM_TYPE = 6;
    public static final int DIVIDER = 100;

    private final ShoutoutListener mListener;
    private final LayoutInflater mInflater;

    public ShoutoutAdapter(Context context, Collection<? extends AdapterItem> items, ShoutoutListener listener) {
        super(items);
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    public ShoutoutAdapter(Context context, Bundle bundle, ShoutoutListener listener) {
        super(bundle);
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Collected and uncollected rows get separate holders, so a recycled holder keeps the
     * visibility set here. Binding never needs to switch it back.
     */
    @Override public ShoutoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case COLLECTED_SHOUTOUT_ITEM_TYPE: {
                View view = inflateItem(R.layout.shoutout_item, parent);
                ShoutoutViewHolder holder = new ShoutoutViewHolder(view, mListener);
                holder.setCollectedViewsToVisible();
                return holder;
            }
            case UNCOLLECTED_SHOUTOUT_ITEM_TYPE: {
                View view = inflateItem(R.layout.shoutout_item, parent);
                ShoutoutViewHolder holder = new ShoutoutViewHolder(view, mListener);
                holder.setUncollectedViewsToVisible();
                return holder;
            }
            // Catches DIVIDER and any other unknown view type, so an unexpected type shows as a
            // divider instead of throwing.
            default:
                return ShoutoutDividerItem.getViewHolder(inflateItem(R.layout.leaderboard_divider, parent));
        }
    }

    @Override public void onBindViewHolder(ShoutoutViewHolder holder, int position) {
       // The holder decides how to show the item, so the adapter needs no per-type binding logic.
       // The position indexes the base class's item list directly.
       holder.bind(mItems.get(position));
    }

    private View inflateItem(@LayoutRes int layout, ViewGroup parent) {
        // Passing false lets RecyclerView attach the view itself, while the parent still supplies
        // layout params for the inflated root.
        return mInflater.inflate(layout, parent, false);
    }

    /**
     * Base contract for row holders: each subclass renders whatever AdapterItem it is given in
     * bind.
     */
    public static abstract class ShoutoutListViewHolder extends RecyclerView.ViewHolder {
        public ShoutoutListViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(AdapterItem item);
    }

}
