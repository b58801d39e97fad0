/*
 * Receives the response text of a request along with the action code given when the request was
 * made.
 */
package com.bridenor.android.http;

public interface HttpCallback {

    void onResponse(String response, int action);
}
