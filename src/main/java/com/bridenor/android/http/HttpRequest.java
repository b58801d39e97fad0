/*
 * Performs one blocking HTTP GET and passes the body to a callback, doing network I/O on whichever
 * thread calls run(). It builds the URL from the base and params, reads the whole response into
 * memory as UTF-8 text, and closes the stream and connection. It then calls the callback with that
 * text, or with null after any IOException, together with the caller's action code.
 */
package com.bridenor.android.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class HttpRequest implements Runnable{
    private static final String TAG = "Http Request";
    private String urlstring;
    private HttpCallback cb;
    private int action;
    private HashMap<String, String> params;

    public HttpRequest(String urlstring, HashMap<String, String> params, int action, HttpCallback cb){
        this.urlstring = urlstring;
        this.cb = cb;
        this.action = action;
        this.params = params;
    }

    @Override
    public void run() {
        // Each pair is appended as key=encoded-value& directly after urlstring, so urlstring must
        // already end in ? or &; e.g. base "q?" with {id: "a b"} gives "q?id=a+b&". HashMap fixes
        // no order of pairs.
        StringBuilder url = new StringBuilder(urlstring);
        if(params != null)
            for(String key : params.keySet()){
                try {
                    url.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        String data = null;
        HttpURLConnection con = null;
        InputStream in = null;

        try {
            // The connection opens the url built above, so the params assembled here reach the
            // request.
            con = (HttpURLConnection) new URL(url.toString()).openConnection();

            //set timeout
            con.setReadTimeout(300000);
            con.connect();

            //start reading
            in = new BufferedInputStream(con.getInputStream());

            byte[] contents = new byte[1024];

            int bytesRead = 0;
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read() returns -1 at end of stream, so a body of
            // any length is collected.
            while ((bytesRead = in.read(contents)) != -1) {
                byteArrayOS.write(contents, 0, bytesRead);
            }
            data = new String(byteArrayOS.toByteArray(), "UTF-8");
            byteArrayOS.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (con != null) {
                con.disconnect();
            }

        }

        // Reached on success and failure alike, after cleanup; action lets one callback tell which
        // request answered.
        cb.onResponse(data, action);
    }
}
