/*
 * Fetches a text file from a URL and keeps it in shared preferences, together with the server's
 * last-modified time, through SharedPreferenceUtil, which must already be initialized. The body is
 * read only when the server's time is greater than the saved one. Any exception ends the run
 * quietly.
 */
package com.bridenor.android.sync;

import com.bridenor.android.storage.SharedPreferenceUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

public class DownloadShareText implements Runnable {

    String downloadUrl;
    public static final String KEY_SHARING_TEXT = "sharing_text";
    private static final String KEY_SHARING_MODIFIED = "sharing_modified_date";

    public DownloadShareText(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void run() {
        long lastModifiedTime = -1;
        try {
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            // URLConnection gives 0 when the header is absent; 0 still beats the default of -1, so
            // such a file is fetched once and then treated as current.
            lastModifiedTime = connection.getLastModified();
            // Saved 1000, server 2000: downloaded; server 1000: skipped.
            if (lastModifiedTime > SharedPreferenceUtil.getLong(KEY_SHARING_MODIFIED, -1)) {
                Timber.d( "New file is available.");
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];
                boolean complete = false;
                try {
                // An interrupt stops the loop early, and the partial text is not stored.
                while (!Thread.interrupted()) {
                    int len = inputStream.read(buffer, 0, 1024);
                    if (len < 0) {
                        // EOF
                        complete = true;
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
                } finally {
                    inputStream.close();
                }
                // Thread.interrupted() cleared the flag, so it is set again for the caller.
                if (!complete) {
                    Thread.currentThread().interrupt();
                    return;
                }

                // Decoded with the platform default charset.
                SharedPreferenceUtil.putValue(KEY_SHARING_TEXT, baos.toString());
                SharedPreferenceUtil.putValue(KEY_SHARING_MODIFIED, lastModifiedTime);
                // Commits the text and its time together in one commit.
                SharedPreferenceUtil.save();
                Timber.d( "New file is downloaded.");
            } else {
                Timber.d( "File is up to date.");
            }
        } catch (Exception e) {
        }


    }
}
