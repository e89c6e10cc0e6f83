package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * A prize that can be bought with Ticketz; a claim sends only its id.
 */
public class TicketzPrize {

    @Expose
    private String id;

    /**
     * Kept as the text the server sends; it is never parsed as a number.
     */
    public String getId() {
        return id;
    }
}
