package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;
import com.lanravo.util.ContraUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class contains the logic to bind a {@link SupportTicket} collection with a {@link SupportMessageHolder}
 */
public class SupportMessageAdapter extends RecyclerView.Adapter<SupportMessageHolder>
{
    //***************************
    // Variables
    //***************************
    List<SupportTicket> items;

    //***************************
    // Constructor
    //***************************
    /**
     * The default constructor
     * @param items  The items to fill the adapter
     */
    public SupportMessageAdapter(List<SupportTicket> items) {
        this.items = items;
    }

    //***************************
    // Override Methods
    //***************************
    @Override
    public SupportMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.support_message_card, parent, false);
        return new SupportMessageHolder(v);
    }

    @Override
    public void onBindViewHolder(SupportMessageHolder holder, int position) {
        // Keeps the ticket on the holder so its click listener can open the matching details
        // screen.
        SupportTicket item = items.get(position);
        holder.mDate.setText(formatDate(item.getCreated_at()));
        holder.mSubject.setText(item.getSubject());
        holder.supportTicket = item;
        // GONE rather than INVISIBLE lets the layout close the gap when nothing is unread.
        holder.mUnreadIndicator.setVisibility(item.getHas_unread_comments() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * We'll receive date in long format and return in short one.
     * @param date_stamp The full date stamp, starting with yyyy-MM-dd
     */
    public static String formatDate(String date_stamp) {
        // Only the first ten characters are parsed, so any time part after the date is ignored.
        SimpleDateFormat           originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date                       date = null;
        SimpleDateFormat           formatter;
        try
        {
            // A stamp shorter than ten characters throws StringIndexOutOfBoundsException and a
            // null one throws NullPointerException; neither is caught here.
            date = originalFormat.parse(date_stamp.substring(0,10));
            // For example "2019-03-07T12:00:00" becomes "3/7/19".
            formatter = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
            return formatter.format(date);
        }
        catch (ParseException e)
        {
            ContraUtils.log("SupportMessageAdapter", "e", e, "Could not parse date");
            // An unparsable date shows as empty text instead of failing the bind.
            return "";
        }
    }
}
