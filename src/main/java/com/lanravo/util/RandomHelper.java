package com.lanravo.util;

import java.security.SecureRandom;

/**
 * Random values for accounts.
 */
public class RandomHelper {

    private static final String PASSWORD_CHARACTERS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int PASSWORD_LENGTH = 16;

    /**
     * One shared generator, seeded by the platform, serves every call.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * The password of an account created for a new player, who has not chosen one yet. It is 16
     * letters and digits drawn from a secure generator, well over PasswordValidation's minimum.
     */
    public static String generateTempPassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // nextInt over the 62 characters is uniform, so each of the 16 positions adds about
            // 5.95 bits, about 95 bits in all.
            password.append(PASSWORD_CHARACTERS.charAt(sRandom.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }
}
