package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * The invitation a user sends to friends: the message text to share and the bonus the sender
 * earns for each friend who joins. Kept in the preferences as JSON.
 */
public class FriendInvitation {

    @Expose
    private String imessage;
    @Expose
    private double senderAmount;

    public String getImessage() {
        return imessage;
    }

    public double getSenderAmount() {
        return senderAmount;
    }
}
