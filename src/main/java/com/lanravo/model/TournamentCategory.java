package com.lanravo.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A group of tournaments from GET /v1/tournament_categories, all played for one currency.
 */
public class TournamentCategory {

    /**
     * "Z" or "CASH".
     */
    @Expose
    private String type;
    @Expose
    private List<Tournament> tournaments;

    /**
     * Plain text, not checked against "Z" or "CASH"; null when the reply omits it.
     */
    public String getType() {
        return type;
    }

    public List<Tournament> getTournaments() {
        return tournaments;
    }
}
