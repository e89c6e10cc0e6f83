package com.lanravo.model;

/**
 * One entry of the array that GET /v1/users/{id}/cognito_identities returns. No code reads its
 * fields yet, so it carries none.
 */
public class CognitoIdentity {
}
