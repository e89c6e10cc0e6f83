package com.lanravo.fragment.dialog;

/**
 * Kinds of {@link GeneralAlertDialog} built from a failed request; each brings its own title and
 * the message shown when the server sent none.
 */
public enum GeneralAlertDialogType {
    /** The server could not be reached; the dialog's positive button retries. */
    HTTP_CONNECTION_ERROR,
    /** The server refused the email address. */
    EMAIL_VALIDATION_ERROR
}
