package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit interface for creating accounts and getting OAuth grants. It is built on the adapter
 * that sends the game's Basic auth header, not a Bearer token.
 */
public interface OAuthApi {

    /**
     * The server answers the new User. GameHost.newPlayer posts to the same path with a username
     * and password.
     */
    @POST("/v1/users")
    void createUser(@Body UserApi.UserPatch user, Callback<User> callback);

    /**
     * The params name the grant type ("password" with username and password, or "refresh_token"
     * with the refresh token) and the scope.
     */
    @FormUrlEncoded
    @POST("/v1/oauth/token")
    void token(@FieldMap Map<String, String> params, Callback<Grant> callback);

    /**
     * Blocking variant, which must not be called on the main thread.
     */
    @FormUrlEncoded
    @POST("/v1/oauth/token")
    Grant token(@FieldMap Map<String, String> params);

    /**
     * An OAuth grant; kept in the preferences as JSON. The access token goes into the Bearer
     * header, and the refresh token gets a new grant when it expires.
     */
    class Grant {
        public String accessToken;
        public String refreshToken;
    }
}
