/*
 * Holds the date, subject and unread-indicator views of a support ticket card together with the
 * ticket bound to it, and opens that ticket's details fragment when the card is tapped.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.SupportMessageDetailsFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.widget.FontTextView;

public class SupportMessageHolder extends RecyclerView.ViewHolder {

    //***************************
    // Variables
    //***************************
    FontTextView mDate;
    FontTextView mSubject;
    ImageView mUnreadIndicator;
    /**
     * Assigned by the adapter on each bind, and read only when the card is clicked, so a recycled
     * holder opens the ticket it currently shows.
     */
    SupportTicket supportTicket;

    //***************************
    // Listeners
    //***************************
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click handler casts the view's context to HomeActivity, so this list must be
            // hosted by that activity or the cast throws.
            SupportMessageDetailsFragment fragment = SupportMessageDetailsFragment.newInstance(supportTicket);
            ((HomeActivity)v.getContext()).navigateTo(fragment);
        }
    };

    //***************************
    // Constructor
    //***************************
    /**
     * The default constructor
     *
     * @param itemView The layout to display the data
     */
    public SupportMessageHolder(View itemView) {
        super(itemView);

        mDate = (FontTextView) itemView.findViewById(R.id.skz_message_date);
        mSubject = (FontTextView) itemView.findViewById(R.id.skz_message_subject);
        mUnreadIndicator = (ImageView) itemView.findViewById(R.id.skz_message_unread_indicator);

        // One listener per holder, attached to the whole card, so a tap anywhere on it navigates.
        itemView.setOnClickListener(mListener);
    }

}
