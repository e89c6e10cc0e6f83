package com.lanravo.util;

/**
 * Told by UpdateUsernameDialog the username the player entered, so its owner can send it.
 */
public interface UsernameInfoUpdateListener {

    void updateUsername(String newUsername);
}
