package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Support information from GET /v1/support; the FAQ screen loads its help categories from the
 * URL it carries.
 */
public class SupportInfo {

    @Expose
    private String helpCategoriesUrl;

    /**
     * Null when the reply carries no URL.
     */
    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }
}
