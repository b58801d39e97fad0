/*
 * A Runnable that posts its data through HttpBlockingPostRequest and gives the response, null on
 * failure, and its action code to the callback on the running thread.
 */
package com.bridenor.android.http;

public class HttpPostRequest implements Runnable {

    private String data;
    private int action;
    private HttpCallback cb;
    /**
     * Static and shared by every request; it must hold the target before run is called.
     */
    public static String url;

    public HttpPostRequest(String data, int action, HttpCallback cb) {
        this.data = data;
        this.cb = cb;
        this.action = action;
    }

    @Override
    public void run() {
        HttpBlockingPostRequest http = new HttpBlockingPostRequest();
        cb.onResponse(http.doPost(data), action);
    }


}
