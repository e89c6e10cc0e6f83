/*
 * Declares the user-scoped REST calls of the Lanravo API for Retrofit 1, plus the small classes
 * sent as request bodies. The calls cover the account, matches and scores, shoutouts, trophies,
 * transactions, support tickets, push tokens and withdrawals. Path placeholders are filled from
 * @Path arguments and @Query values are appended to the URL, with Retrofit 1 leaving out any query
 * parameter whose value is null. Several paths are shared by more than one method, where the body
 * or the parameters set what the server receives.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.model.CognitoIdentity;
import com.lanravo.model.Device;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Shoutout;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.model.Tournament;
import com.lanravo.model.Transaction;
import com.lanravo.model.TransactionCategory;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.UserProfile;
import com.lanravo.model.WithdrawalRequest;
import com.lanravo.push.PushToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Retrofit interface whose base URL is set by LanravoClient; methods with a Callback run
 * asynchronously and the others block the calling thread.
 */
public interface UserApi {

    /**
     * Posts a HeartbeatScore for one player in one match of the user.
     */
    @POST("/v1/users/{id}/matches/{match}/players/{player}/heartbeats")
    void createHeartbeatScore(@Path("id") String userId,
                              @Path("match") String matchId,
                              @Path("player") String playerId,
                              @Body HeartbeatScore heartbeatScore,
                              Callback<Heartbeat> cb);

    /**
     * txId becomes the transactionId query parameter and is dropped from the URL when null; only
     * the MatchPatch fields go in the body.
     */
    @PATCH("/v1/users/{id}/matches/{match}/players/{player}")
    void updateScore(@Path("id") String userId,
                     @Path("match") String matchId,
                     @Path("player") String playerId,
                     @Query("transactionId") String txId,
                     @Body MatchPatch userPatch,
                     Callback<HashMap> cb);

    /**
     * There are four getUser variants: by id or for the current user at /v1/user, each in a
     * Callback form and in a blocking form that returns the User or throws RetrofitError on
     * failure.
     */
    @GET("/v1/users/{id}")
    void getUser(@Path("id") String userId, Callback<User> cb);

    @GET("/v1/user")
    void getUser(Callback<User> cb);

    @GET("/v1/user")
    User getUser();

    @GET("/v1/users/{id}")
    User getUser(@Path("id") String userId);

    /**
     * Blocking call that returns an array parsed from the response.
     */
    @GET("/v1/users/{id}/cognito_identities")
    CognitoIdentity[] getUserIdentity(@Path("id") String userId);

    /**
     * Under Retrofit 1's default Gson converter, UserPatch fields left null are not serialized, so
     * only the fields set are sent.
     */
    @PATCH("/v1/users/{id}")
    void updateUser(@Path("id") String userId, @Body UserPatch userPatch, Callback<User> cb);

    /**
     * Sends the fixed DummyRequest body; the Callback receives the raw Response.
     */
    @POST("/v1/users/{id}/email/verification_tokens")
    void sendEmailVerification(@Path("id") String userId, @Body DummyRequest dummy, Callback<Response> cb);

    /**
     * Asks the server to email a password reset link to the account named by its email or
     * username.
     */
    @POST("/v1/users/password_resets")
    void resetPassword(@Body ResetData data, Callback<Response> cb);

    /**
     * Multipart upload with the file as the avatar part; the Callback receives a User.
     */
    @POST("/v1/users/{id}/avatar")
    @Multipart
    void setAvatar(@Path("id") String userId, @Part("avatar") TypedFile file, Callback<User> avatarUpload);

    @GET("/v1/users/{id}/shoutouts")
    void getShoutouts(@Path("id") String userId, Callback<Shoutout[]> cb);

    /**
     * Same PATCH path as purchaseShoutout, and both send a Shoutout body, so the body's contents
     * decide the effect.
     */
    @PATCH("/v1/users/{userId}/shoutouts/{shoutoutId}")
    void updateUserShoutout(@Path("userId") String userId, @Path("shoutoutId") String shoutoutId, @Body Shoutout shoutout, Callback<Shoutout> cb);

    @GET("/v1/users/{id}/profile")
    void getUserProfile(@Path("id") String userId, Callback<UserProfile> cb);

    @GET("/v1/users/{id}/personal")
    void getUserPersonalInfo(@Path("id") String userId, Callback<UserPersonalInfo> cb);

    @PATCH("/v1/users/{id}/personal")
    void updateUserPersonalInfo(@Path("id") String userId, @Body UserPersonalInfo personalInfo, Callback<UserPersonalInfo> cb);

    @GET("/v1/users/{id}/matches")
    void getMatches(@Path("id") String userId, Callback<Match[]> cb);
    //GET /v1/users/{id}/matches/{match_id}
    @GET("/v1/users/{id}/matches/{match_id}")
    void getMatch(@Path("id") String userId,
                  @Path("match_id") String matchId,
                  Callback<Match> cb);

    /**
     * Paging overload: limit, starting_after, ending_before and centered are left out of the query
     * when null, and mediaType sets the Content-Type header for this call only.
     */
    @GET("/v1/users/{id}/matches/{match_id}")
    void getMatch(@Header("Content-Type") String mediaType,
                  @Path("id") String userId,
                  @Path("match_id") String matchId,
                  @Query("limit") Integer limit,
                  @Query("starting_after") String starting_after,
                  @Query("ending_before") String ending_before,
                  @Query("centered") Boolean centered,
                  Callback<Match> cb);

    @DELETE("/v1/users/{userId}/matches/{matchId}")
    void declineMatch(@Path("userId") String userId,
                      @Path("matchId") String matchId, Callback<Response> cb);

    /**
     * The body is an AcceptRematch, carrying device information read when it was constructed.
     */
    @POST("/v1/users/{id}/matches/{match}/players")
    void acceptMatch(@Path("id") String userId,
                     @Path("match") String matchId,
                     @Body AcceptRematch empty,
                     Callback<Match> cb);

    /**
     * Same POST path as joinMatch; the Rematch body adds is_rematch and previous_match_id to the
     * fields of JoinMatch.
     */
    @POST("/v1/users/{id}/matches")
    void createRematch(@Path("id") String userId, @Body Rematch rematch, Callback<Match> cb);

    @POST("/v1/users/{id}/matches")
    void joinMatch(@Path("id") String userId,
                   @Query("transactionId") String txId,
                   @Body JoinMatch joinMatch,
                   Callback<Match> cb);


    @GET("/v1/users/{id}/friend_invitation")
    void getFriendInvitation(@Path("id") String userId, Callback<FriendInvitation> cb);

    @GET("/v1/users/{id}/trophies")
    void getTrophies(@Path("id") String userId, Callback<Trophy[]> cb);

    @PATCH("/v1/users/{userId}/trophies/{trophyId}")
    void claimTrophy(@Path("userId") String userId, @Path("trophyId") String trophyId, @Body Trophy trophy, Callback<Trophy> cb);

    @PATCH("/v1/users/{userId}/shoutouts/{shoutoutId}")
    void purchaseShoutout(@Path("userId") String userId, @Path("shoutoutId") String shoutoutId, @Body Shoutout shoutout, Callback<Shoutout> cb);

    /**
     * limit is a primitive int and so is always sent, while a null startingAfter or category is
     * left out.
     */
    @GET("/v1/users/{id}/transactions")
    void getTransactions(@Path("id") String userId,
                         @Query("limit") int limit,
                         @Query("starting_after") String startingAfter,
                         @Query("category") String category,
                         Callback<Transaction[]> cb);

    @GET("/v1/transaction_categories")
    void getTransactionCategories(Callback<ArrayList<TransactionCategory>> cb);

    @GET("/v1/users/{id}/support_tickets")
    void getSupportTickets(@Path("id") String userId, Callback<SupportTicket[]> cb);

    @POST("/v1/users/{id}/support_tickets")
    void sendSupportTicket(@Path("id") String userId, @Body SupportTicket ticket, Callback<SupportTicket> cb);

    @GET("/v1/users/{userId}/support_tickets/{ticketId}/comments")
    void getSupportTicketComments(@Path("userId") String userId, @Path("ticketId") String ticketId, Callback<SupportTicket[]> cb);

    @POST("/v1/users/{userId}/support_tickets/{ticketId}/comments")
    void addSupportTicketComment(@Path("userId") String userId, @Path("ticketId") String ticketId, @Body SupportTicketComment comment, Callback<SupportTicket> cb);

    @POST("/v1/users/{user_id}/checkin")
    void userCheckin(@Path("user_id") String userId, @Body DummyRequest dummy, Callback<Response> cb);

    @POST("/v1/users/{id}/incentives/download_tokens")
    void createDownloadIncentiveToken(@Path("id") String userId, @Body Transaction inviteTransaction, Callback<Response> cb);

    /**
     * Blocking call; on Android it must run off the main thread, where network access throws
     * NetworkOnMainThreadException.
     */
    @POST("/v1/users/{id}/notification_tokens")
    PushToken registerPushToken(@Path("id") String userId, @Body PushToken token);

    @DELETE("/v1/users/{user_id}/notification_tokens/{token_id}")
    void deletePushToken(@Path("user_id") String userId, @Path("token_id") String tokenId, Callback<Response> cb);

    /**
     * A freshly constructed NotificationCountPatch sends a count of 0.
     */
    @PATCH("/v1/users/{user_id}/notifications/count")
    void updateNotificationCount(@Path("user_id") String userId, @Body NotificationCountPatch patch, Callback<Response> cb);

    @GET("/v1/users/{user_id}/withdrawal_requests")
    void getWithdrawalRequests(@Path("user_id") String userId, Callback<WithdrawalRequest[]> cb);

    @DELETE("/v1/users/{user_id}/withdrawal_requests/{id}")
    void cancelWithdrawalRequest(@Path("user_id") String userId, @Path("id") String id, Callback<Response> cb);

    /**
     * Request body whose device field is filled from Device.getDevice at construction.
     */
    public static class AcceptRematch {
        public final Device device;
        public AcceptRematch(Context context) {
            device = Device.getDevice(context);
        }
    }

    /**
     * Body with one fixed field, used by sendEmailVerification and userCheckin.
     */
    public static class DummyRequest {
        public final String bar = "kat";
    }

    /**
     * Body for joinMatch: the tournament's id, the device, and the match code entered on the
     * tournament's live event, or null when it has none.
     */
    public static class JoinMatch {
        public final String tournament;
        public final Device device;
        public final String match_code;

        public JoinMatch(Context context, Tournament tournament) {
            this.tournament = tournament.getId();
            this.device = Device.getDevice(context);
            this.match_code = tournament.getLiveEvent() == null ? null : tournament.getLiveEvent().getMatch_code_entered();
        }
    }

    /**
     * Keeps the JoinMatch fields and marks the request as a rematch of previousMatch; tournament
     * and previousMatch must be non-null because both are dereferenced here.
     */
    public static class Rematch extends JoinMatch {
        public final boolean is_rematch;
        public final String previous_match_id;

        public Rematch(Context context, Tournament tournament, Match previousMatch) {
            super(context, tournament);
            this.is_rematch = true;
            this.previous_match_id = previousMatch.getId();
        }
    }

    /**
     * Body for resetPassword, with a single field that holds either the email or the username.
     */
    public static class ResetData {
        public String email_or_username;
    }

    /**
     * Body for updateUser; email_opt_in is a Boolean rather than a boolean, so leaving it unset is
     * distinct from sending false.
     */
    public static class UserPatch {
        public String email;
        public String old_password;
        public String password;
        public String username;
        public String avatar_url;
        public Boolean email_opt_in;
    }

    /**
     * Body for updateScore; BigDecimal keeps a decimal score exact.
     */
    public static class MatchPatch {
        public BigDecimal score;
        public String state;
        public String matchmakerMatchId;
    }

    /**
     * Body for createHeartbeatScore; reportedAt is a String, so its format is up to the caller.
     */
    public static class HeartbeatScore {
        public String reportedAt;
        public BigDecimal score;
    }

    /**
     * Body for updateNotificationCount.
     */
    public static class NotificationCountPatch {
        public int count;
    }

}
