/*
 * Downloads a URL to a local path on whatever thread runs it. It reports STATE_DOWNLOAD_STARTED
 * through onStateChange and then the result through onDownload. mode and data are passed back
 * unchanged so the caller can tell requests apart. Only the started state is sent; the other state
 * constants are not emitted here.
 */
package com.bridenor.android.http;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileToSD implements Runnable {
    private String imagename;
    protected String url;
    private String localFileName;
    private Callback callback;
    private String data;
    private int mode;

    public static final int STATE_VALUE_NONE = 0;
    public static final int STATE_DOWNLOAD_STARTED = 1;
    public static final int STATE_DOWNLOAD_PROGRESS = 2;
    public static final int STATE_DOWNLOAD_FINISHED = 3;
    public static final int STATE_DOWNLOAD_FAILED = 4;


    public DownloadFileToSD(String url, String localFileName, Callback callback, int mode, String data) {
        this.url = url;
        this.localFileName = localFileName;
        this.callback = callback;
        this.mode = mode;
        this.data = data;
    }


    @Override
    public void run() {
        boolean success = false;
        // With an empty url, no started event is sent and onDownload receives false; callback must
        // be non-null in every case.
        if (!TextUtils.isEmpty(url)) {
            callback.onStateChange(STATE_DOWNLOAD_STARTED, 0);
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            HttpURLConnection urlConnection = null;

            try {
                File file = new File(localFileName);
                // The old file is removed before connecting, so a failed download never leaves the
                // previous copy, though it may leave a partly written one.
                if (file.exists()) {
                    file.delete();
                }

                URL downloadUrl = new URL(url);
                urlConnection = (HttpURLConnection) downloadUrl.openConnection();
                // 300000 ms is the limit for each blocking read; no connect timeout is set.
                urlConnection.setReadTimeout(300000); // 300 secs or 5 mins
                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream(),
                        6000);
                out = new BufferedOutputStream(new FileOutputStream(localFileName));

                // This buffer hides the data field only inside the try block, so onDownload below
                // still gets the constructor's string.
                byte[] data = new byte[1024];
                int read = 0;

                // Copies 1024-byte chunks until read reports end of stream.
                while ((read = in.read(data)) > 0) {
                    out.write(data, 0, read);
                }
                out.flush();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        callback.onDownload(success, url, localFileName, mode, data);
    }


    public interface Callback {

        void onDownload(boolean success, String url, String localFileName, int mode, String data);

        void onStateChange(int state, Object value);
    }


}
