/*
 * Checks that PasswordValidation refuses a five-character password and accepts a six-character
 * one, and that the reported message resource follows the most recent isValid call.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanravo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordValidationTest {

    @Test
    public void shortPasswordIsRefusedWithItsMessageUntilAValidOne() {
        assertFalse(PasswordValidation.isValid("12345"));
        assertEquals(R.string.skz_password_too_short, PasswordValidation.getErrorMessageResourceId());

        assertTrue(PasswordValidation.isValid("123456"));
        // After a valid password the id moves back to the generic verification error rather than
        // keeping the too-short message.
        assertEquals(R.string.skz_password_verification_error, PasswordValidation.getErrorMessageResourceId());
    }
}
