package com.lanravo;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Wrapper class for Lanravo Players.
 */
public class LanravoPlayer implements Comparable<LanravoPlayer> {
    private String userId;
    private String userName;
    private String avatarUrl;
    private String flagUrl;
    private String playerMatchId;
    private boolean isCurrentPlayer;

    public LanravoPlayer(Player player, Activity activity) {
        this.userId = player.getUserId();
        this.userName = player.getName();
        this.avatarUrl = player.getAvatarUrl();
        this.flagUrl = player.getFlagUrl();
        this.playerMatchId = player.getId();

        // Is this the current player?
        User currentUser = LanravoUserPreferences.instance(activity).getUser();
        // Throws if the stored user is null; this constructor assumes a signed-in user, unlike the
        // package-private one below.
        this.isCurrentPlayer = player.getUserId().equals(currentUser.getId());
    }

    /**
     * With no stored user every field stays null and isCurrentPlayer is false, so callers must
     * handle a player with a null ID.
     */
    LanravoPlayer(Activity activity) {
        User currentUser = LanravoUserPreferences.instance(activity).getUser();
        if (currentUser != null) {
            this.userId = currentUser.getId();
            this.userName = currentUser.getUsername();
            this.avatarUrl = currentUser.getAvatarUrl();
            this.flagUrl = currentUser.getFlagUrl();
            // The user ID doubles as the match player ID here, so compareTo orders this player by
            // user ID.
            this.playerMatchId = currentUser.getId();
            this.isCurrentPlayer = true;
        } else {
            this.isCurrentPlayer = false;
        }
    }

    /**
     * @return the Lanravo user's ID
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * @return the Lanravo user's name
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * @return the Lanravo avatar URL
     */
    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    /**
     * @return the Lanravo flag URL
     */
    public String getFlagUrl() {
        return this.flagUrl;
    }

    /**
     * @return the match player ID
     */
    public String getPlayerMatchId() {
        return this.playerMatchId;
    }

    /**
     * @return {@code true} if and only if the receiver is the current user on this device
     */
    public boolean isCurrentPlayer() {
        return this.isCurrentPlayer;
    }

    @Override
    public int compareTo(@NonNull LanravoPlayer o) {
        // Orders players by numeric match ID, for example "7" before "12", where a string compare
        // would put "12" first.
        long playerNum, oNum;
        try {
            playerNum = Long.parseLong(this.playerMatchId);
            oNum = Long.parseLong(o.playerMatchId);
        } catch (NumberFormatException e) {
            // Any non-numeric or null-free malformed ID makes the pair compare equal, so sorting
            // leaves such players in an unspecified relative order.
            e.printStackTrace();
            return 0;
        }
        // Only the sign of the difference is returned; the subtraction can overflow for IDs far
        // apart near the long limits.
        long diff = playerNum - oNum;
        if (diff == 0) {
            return 0;
        }
        return diff > 0 ? 1 : -1;
    }
}
