package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * One entry of GET /v1/transaction_categories: the id that filters the transaction list, and the
 * name shown for it.
 */
public class TransactionCategory {

    @Expose
    private String id;
    @Expose
    private String name;

    /**
     * The text the server sends; null when the entry omits it.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
