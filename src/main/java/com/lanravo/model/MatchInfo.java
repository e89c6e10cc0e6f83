package com.lanravo.model;

import android.app.Activity;

import com.lanravo.Lanravo;
import com.lanravo.LanravoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable snapshot that combines a tournament's fee and description data with one match's id
 * and players.
 */
public class MatchInfo {

    public static final String LANRAVO_DIFFICULTY = "lanravo_difficulty";

    private final String matchDescription;
    private final float entryCash;
    private final int entryPoints;
    private final String id;
    private final String templateId;
    private final String name;
    private final boolean isCash;
    private final boolean isSynchronous;
    private final String lanravoDifficulty;
    private final List<LanravoPlayer> players;

    public MatchInfo(Tournament tournament, Match match, Activity activity) {

        matchDescription = tournament.getDescription();
        entryCash = tournament.getCashFee();
        // The point fee comes from the tournament's getZFee value.
        entryPoints = tournament.getZFee();
        // id is the match id. templateId below holds the tournament id.
        id = match.getId();
        templateId = tournament.getId();
        name = tournament.getName();
        isCash = tournament.isCash();
        isSynchronous = tournament.isSynchronous();
        // Read once, when the object is built, from the rules Lanravo holds at that moment. The
        // cast fails if a value stored under this key is not a String.
        lanravoDifficulty = Lanravo.getMatchRules().get(LANRAVO_DIFFICULTY);
        players = getSKZPlayerArray(match, activity);

    }

    /**
     * Wraps each match player and sorts the list by LanravoPlayer's natural ordering, so callers
     * get a stable order that does not depend on the server's list order.
     */
    private List<LanravoPlayer> getSKZPlayerArray(Match match, Activity activity) {

        List<LanravoPlayer> playersList = new ArrayList<>();

        // match.getPlayers() can return null, so this loop needs a match whose players list was
        // set.
        for(Player player : match.getPlayers()){
            playersList.add(new LanravoPlayer(player, activity));
        }

        Collections.sort(playersList);

        return playersList;
    }

    public String getMatchDescription() {
        return matchDescription;
    }

    public float getEntryCash() {
        return entryCash;
    }

    public int getEntryPoints() {
        return entryPoints;
    }

    public String getId() {
        return id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public boolean isCash() {
        return isCash;
    }

    public boolean isSynchronous() {
        return isSynchronous;
    }

    public String getLanravoDifficulty() {
        return lanravoDifficulty;
    }

    public List<LanravoPlayer> getPlayers() {
        return players;
    }
}
