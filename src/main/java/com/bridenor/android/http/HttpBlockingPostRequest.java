/*
 * Blocking HTTP helpers that must run off the Android main thread. getResponseFromHttpUrl reads a
 * whole response body from a URL. doPost sends JSON text to the static HttpPostRequest.url and
 * returns the response as a UTF-8 string, or null on any failure.
 */
package com.bridenor.android.http;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class HttpBlockingPostRequest {
    private static final String TAG = "HttpBlockingPostRequest";

    final static int TIMEOUT = 5 * 60 * 1000;
    final static int BUFFER_SIZE = 1024;

    public static String getResponseFromHttpUrl(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = urlConnection.getInputStream();
            Scanner scanner = new Scanner(in);
            // The "\\A" delimiter makes the Scanner return the whole stream as one token; an empty
            // body gives null.
            scanner.useDelimiter("\\A");
            String next = null;
            if (scanner.hasNext()) {
                next = scanner.next();
            }
            scanner.close();
            return next;
        } finally {
            urlConnection.disconnect();
        }
    }

    public String doPost(JSONObject object) {
        // A null object sends no request and yields an empty string.
        return object != null ? doPost(object.toString()) : "";
    }

    public String doPost(final String data) {
        HttpURLConnection connection = null;
        InputStream is = null;
        String response = null;

        try {
            // HttpPostRequest.url must be set first; a null or malformed URL is caught below and
            // gives null.
            URL url = new URL(HttpPostRequest.url);
            connection = (HttpURLConnection) url.openConnection();

            // TIMEOUT is 5 × 60 × 1000 = 300000 ms, applied to connecting only.
            connection.setConnectTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            // The request body is written as UTF-8 and closed before the response is read.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            is = new BufferedInputStream(connection.getInputStream());

            byte[] buffer = new byte[BUFFER_SIZE];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            // Collects the whole body in memory, BUFFER_SIZE bytes at a time.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            response = new String(baos.toByteArray(), "UTF-8");
            baos.close(); //this does nothing.
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }


}
