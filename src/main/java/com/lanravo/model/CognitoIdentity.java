package com.lanravo.model;

/**
 * One entry of the array that GET /v1/users/{id}/cognito_identities returns: the Cognito identity
 * of the user and the developer token that authenticates it.
 */
public class CognitoIdentity {
    private String identityId;
    /**
     * Filled only from JSON; no code sets it.
     */
    private String token;

    public String getIdentityId() {
        return identityId;
    }

    public String getToken() {
        return token;
    }
}
