package com.lanravo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A support ticket. The same shape also carries the comments of a ticket, each with its message
 * and creation date.
 */
public class SupportTicket implements Serializable {

    @Expose
    private String id;
    @Expose
    private String subject;
    @Expose
    private String message;
    @Expose
    private String match_id;
    @Expose
    private Integer reported_player_id;
    @Expose
    private String reported_message_id;
    @Expose
    private String created_at;
    @Expose
    private Boolean has_unread_comments;

    /**
     * Builds the body of a new ticket from the contact form. A reported player of -1 means that no
     * player is reported.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message, String matchId,
                                                             int reportedPlayerId, String reportedMessageId) {
        SupportTicket ticket = new SupportTicket();
        ticket.subject = subject;
        ticket.message = message;
        ticket.match_id = matchId;
        ticket.reported_player_id = reportedPlayerId;
        ticket.reported_message_id = reportedMessageId;
        return ticket;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The creation date as the server sends it, starting with yyyy-MM-dd.
     */
    public String getCreated_at() {
        return created_at;
    }

    public boolean getHas_unread_comments() {
        return has_unread_comments != null && has_unread_comments;
    }
}
