package com.lanravo.api;

import com.lanravo.model.Transaction;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit interface for money transactions, built on the payment host's adapter.
 */
public interface PaymentApi {

    /**
     * transactionId is an idempotency key: a request repeated with the same key makes one
     * transaction.
     */
    @POST("/v1/users/{id}/transactions")
    void createNewTransaction(@Path("id") String userId,
                              @Query("transactionId") String idempotencyKey,
                              @Body Transaction transaction,
                              Callback<Transaction[]> callback);
}
