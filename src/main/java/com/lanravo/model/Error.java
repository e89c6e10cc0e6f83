/*
 * Parses the first entry of a JSON array of error objects from an HTTP response body. It returns
 * null when the array is empty or missing, or when parsing fails.
 */
package com.lanravo.model;

import com.lanravo.Lanravo;
import com.lanravo.util.ContraUtils;

import java.io.InputStreamReader;

import okhttp3.Response;

public class Error {
    public String name;
    public String param;
    public String message;

    public static Error fromResponse(Response response) {
        Error error = null;
        try {
            // peekBody reads a copy of the body, leaving the response body unconsumed for other
            // readers.
            final Error[] errors = Lanravo.GSON.fromJson(
                    new InputStreamReader(response.peekBody(Long.MAX_VALUE).byteStream()),
                    Error[].class
            );
            if (errors != null && errors.length > 0) error = errors[0];
        } catch (Exception e) {
            ContraUtils.log("Error", "e", e, "Error reading response");
        }
        return error;
    }
}
