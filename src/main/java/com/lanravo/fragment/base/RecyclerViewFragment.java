/*
 * Fragment that holds a RecyclerView and a state-saving adapter and connects them whichever is set
 * first. It hands instance-state saving to the adapter.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanravo.widget.AbstractStateSavingAdapter;

public class RecyclerViewFragment extends BaseLanravoFragment {

    private RecyclerView mRecycler;
    private AbstractStateSavingAdapter mAdapter;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only through the adapter, and only when one is set.
        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outState);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecycler;
    }

    public void setRecyclerView(View recycler) {
        // Takes a plain View so callers can pass a lookup result directly; any other view type
        // throws ClassCastException.
        if (!(recycler instanceof RecyclerView)) {
            throw new ClassCastException("The View passed to setRecyclerView must be a RecyclerView");
        }

        mRecycler = (RecyclerView)recycler;
        // Attaches the current adapter, which is null if setAdapter has not been called yet.
        mRecycler.setAdapter(mAdapter);
    }

    public AbstractStateSavingAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(AbstractStateSavingAdapter adapter) {
        mAdapter = adapter;

        if (mRecycler != null){
            mRecycler.setAdapter(mAdapter);
        }
    }

    public void swapAdapter(AbstractStateSavingAdapter adapter) {
        mAdapter = adapter;

        if (mRecycler != null) {
            // Passing false keeps the existing item views instead of removing and recycling them.
            mRecycler.swapAdapter(mAdapter, false);
        }
    }
}
