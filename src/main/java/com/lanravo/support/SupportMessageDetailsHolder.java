/*
 * Caches the MarkdownView of a support comment card so the adapter can load text into it on each
 * bind.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.tiagohm.markdownview.MarkdownView;

import com.lanravo.R;

public class SupportMessageDetailsHolder extends RecyclerView.ViewHolder {
    //***************************
    // Variables
    //***************************
    MarkdownView mMessage;

    //***************************
    // Constructor
    //***************************
    public SupportMessageDetailsHolder(View itemView) {
        super(itemView);

        // The id must resolve to a MarkdownView in the inflated layout, or the cast fails.
        mMessage = ((MarkdownView) itemView.findViewById(R.id.skz_message_details_text));
    }
}
