/*
 * Shows a ShoutoutItem's text and formatted price in the row's views and keeps the bound shoutout
 * so that a tap can report it. bind never changes visibility. Each of the two visibility methods
 * shows one of the collected mark and the price and hides the other.
 */
package com.lanravo.shoutout;

import android.view.View;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

/**
 * Holds one shoutout_item row: the shoutout text, and either the collected mark (owned) or the Z
 * price (not owned). Tapping the row reports the shoutout to the listener.
 */
public class ShoutoutViewHolder extends ShoutoutAdapter.ShoutoutListViewHolder {

    private final TextView mText;
    private final TextView mPrice;
    private final View mCollected;
    /**
     * Null until the first bind, so a tap before any bind reports nothing.
     */
    private Shoutout mShoutout;

    public ShoutoutViewHolder(View itemView, final ShoutoutListener listener) {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.shoutout_item_text);
        mPrice = (TextView) itemView.findViewById(R.id.shoutout_item_price);
        mCollected = itemView.findViewById(R.id.shoutout_item_collected);

        // A null listener leaves the row without a click handler, as the divider row does.
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShoutout != null) {
                        listener.onShoutoutClicked(mShoutout);
                    }
                }
            });
        }
    }

    public void setCollectedViewsToVisible() {
        mCollected.setVisibility(View.VISIBLE);
        mPrice.setVisibility(View.GONE);
    }

    public void setUncollectedViewsToVisible() {
        mCollected.setVisibility(View.GONE);
        mPrice.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(AdapterItem item) {
        // Any item that is not a ShoutoutItem throws ClassCastException here, so subclasses such
        // as the divider's override bind.
        mShoutout = ((ShoutoutItem) item).getShoutout();
        mText.setText(mShoutout.getText());
        // The price is set on every bind, even while it is hidden, so a recycled row switched to
        // uncollected shows the current shoutout's price.
        mPrice.setText(itemView.getContext().getString(R.string.skz_shoutout_price, mShoutout.getPrice()));
    }
}
