package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Body of a reply added to a support ticket.
 */
public class SupportTicketComment {

    @Expose
    private String message;

    /**
     * The message is the whole body, serialized as a single message field.
     */
    public SupportTicketComment(String message) {
        this.message = message;
    }
}
