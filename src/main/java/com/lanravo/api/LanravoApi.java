/*
 * Declares the asynchronous Retrofit endpoints reached through ApiCommon.api(). Each method
 * returns void and delivers its converted body or a RetrofitError to the Callback passed as its
 * last argument.
 */
package com.lanravo.api;

import com.lanravo.model.EventSubscription;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Store;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.TicketzTierStatus;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit endpoints under /v1, sent through the Lanravo interceptor with Bearer auth and the retry
 * policy.
 */
public interface LanravoApi {

    @GET("/v1/ticketz")
    public void getTicketzTierStatus(Callback<TicketzTierStatus> callback);

    @GET("/v1/ticketz_prizes")
    public void getTicketzPrizes(Callback<TicketzPrize[]> callback);

    @GET("/v1/ads/mopub")
    public void getMoPubUnits(Callback<MoPubAdUnits[]> callback);

    /**
     * Uses the same path as getMoPubUnits with a match query added. Retrofit leaves out null query
     * values, so a null match sends the same request.
     */
    @GET("/v1/ads/mopub")
    public void getMoPubUnitsMatch(@Query("match") String gamePlay, Callback<MoPubAdUnits[]> callback);

    @GET("/v1/settings")
    public void getSettings(Callback<SettingCell[]> callback);

    /**
     * Claiming and validating hit the same path. Only the claim uses PATCH and sends a payload.
     */
    @PATCH("/v1/promos/{code}")
    public void claimPromoCode(@Path("code") String promoCode, @Body PromoCode promotionPayload, Callback<PromoCode> callback);

    @GET("/v1/promos/{code}")
    public void validatePromoCode(@Path("code") CharSequence promoCharSequence, Callback<PromoCode> callback);

    @GET("/v1/leaderboards")
    public void getLeaderboards(Callback<Leaderboard[]> callback);

    /**
     * A page of players for one leaderboard: limit caps the count, and starting_after or
     * ending_before pages by cursor. Any argument passed as null is left out of the query.
     */
    @GET("/v1/leaderboards/{id}/players")
    public void getLeaderboard(@Path("id") String id, @Query("limit") Integer limit, @Query("starting_after") String starting_after, @Query("ending_before") String ending_before, @Query("sort") String sort, Callback<Leaderboard.Player[]> callback);

    @GET("/v1/store")
    public void getStore(Callback<Store> callback);

    @GET("/v1/settings/replay")
    public void getReplaySettings(Callback<ReplaySettings> callback);

    /**
     * The udid string is sent as the body through the Gson converter. unsubscribeToEvent deletes
     * on the same path without a body.
     */
    @POST("/v1/tournaments/{id}/notification_subscriptions")
    public void subscribeToEvent(@Path("id") String id, @Body String udid, Callback<EventSubscription> callback);

    @DELETE("/v1/tournaments/{id}/notification_subscriptions")
    public void unsubscribeToEvent(@Path("id") String id, Callback<EventSubscription> callback);

    @GET("/v1/tournament_categories")
    public void getTournamentCategories(Callback<TournamentCategory[]> callback);

    /**
     * The Content-Type header is supplied by each caller instead of being fixed on the method.
     */
    @GET("/v1/tournaments")
    public void getTournamentsByCode(@Header("Content-Type") String contentType, @Query("match_code") String matchCode, Callback<Tournament[]> callback);

     @GET("/v1/tournaments/{id}")
     public void getTournament(@Path("id") long id, Callback<Tournament> callback);


    @GET("/v1/support")
    public void getSupportTicketSubjects(Callback<SupportInfo> callback);
}
