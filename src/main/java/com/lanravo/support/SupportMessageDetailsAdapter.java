/*
 * Binds each SupportTicket in the comments list to a card inflated from
 * support_message_details_card and renders its message as Markdown in the holder's MarkdownView.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;

import java.util.List;

public class SupportMessageDetailsAdapter extends RecyclerView.Adapter<SupportMessageDetailsHolder> {

    //***************************
    // Variables
    //***************************
    List<SupportTicket> comments;

    //***************************
    // Constructor
    //***************************
    /**
     * The default constructor
     * @param comments  The comments to fill the adapter
     */
    public SupportMessageDetailsAdapter(List<SupportTicket> comments) {
        // The list is kept by reference, so later changes to it reach the screen only after the
        // usual RecyclerView notify calls.
        this.comments = comments;
    }

    //***************************
    // Override Methods
    //***************************
    @Override
    public SupportMessageDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View v = inflater.inflate(R.layout.support_message_details_card, parent, false);
        return new SupportMessageDetailsHolder(v);
    }

    @Override
    public void onBindViewHolder(SupportMessageDetailsHolder holder, int position) {
        SupportTicket item = comments.get(position);
        // Holders are reused, so every bind reloads the Markdown and replaces the previous
        // comment's text.
        holder.mMessage.loadMarkdown(item.getMessage());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

}
