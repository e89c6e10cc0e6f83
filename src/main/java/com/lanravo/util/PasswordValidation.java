/*
 * Checks that a password has at least six characters and maps the outcome to a message resource.
 */
package com.lanravo.util;

import com.lanravo.R;

public class PasswordValidation {
    private static final int VALID = 0;
    private static final int LENGTH_TOO_SHORT = VALID + 1;

    private static final int MIN_LENGTH = 6;

    /**
     * Shared static state: getErrorMessageResourceId reports the result of the most recent isValid
     * call from any caller.
     */
    private static int errorCode = VALID;

    public static boolean isValid(String password) {
        errorCode = VALID;

        if (password.length() < MIN_LENGTH) {
            errorCode = LENGTH_TOO_SHORT;
        }

        return errorCode == VALID;
    }

    public static int getErrorMessageResourceId() {
        if (errorCode == LENGTH_TOO_SHORT) {
            return R.string.skz_password_too_short;
        }
        return R.string.skz_password_verification_error;
    }
}
