package com.lanravo.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one JSON document (such as the FAQ files the support info names) in the background
 * and hands its text to the listener on the main thread. A failed download hands over an empty
 * string, which is not JSON, so the listener's parse fails the way it fails for bad content.
 */
public class RetrieveData extends AsyncTask<String, Void, String> {

    private static final String TAG = "RetrieveData";
    /**
     * Applies separately to connecting and to each read, so a slow server can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface JsonGetterListener {
        void onJsonStringRetrieved(String jsonString);
    }

    private JsonGetterListener mListener;

    public void setListener(JsonGetterListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is fetched; any further ones are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                ContraUtils.log(TAG, "e", "Could not get " + urls[0] + ": HTTP " + status);
                // Any status but 200, including other 2xx codes, is treated as a failed download.
                return "";
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "Could not get " + urls[0]);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String jsonString) {
        // With no listener set, the downloaded text is dropped.
        if (mListener != null) {
            mListener.onJsonStringRetrieved(jsonString);
        }
    }
}
