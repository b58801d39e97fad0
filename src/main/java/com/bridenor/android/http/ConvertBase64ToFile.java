/*
 * Decodes Base64 text into a file named localFileName.outputFormat in the app's external cache
 * directory. It works either by calling convert directly or by running as a Runnable, which then
 * hands the result to a Callback. convert returns the path, or null when the input is empty or
 * writing fails.
 */
package com.bridenor.android.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class ConvertBase64ToFile implements Runnable {
    private boolean success;
    private Context context;
    private String localFileName, outputFormat, base64;
    private ConvertBase64ToFile.Callback callback;

    public ConvertBase64ToFile(Context context, String localFileName, String base64, String outputFormat) {
        this(context, localFileName, base64, outputFormat, null);
    }

    public ConvertBase64ToFile(Context context, String localFileName, String base64, String outputFormat, ConvertBase64ToFile.Callback callback) {
        this.context = context;
        this.localFileName = localFileName;
        this.callback = callback;
        this.outputFormat = outputFormat;
        this.base64 = base64;
    }

    @Override
    public void run() {
        // path is null and success stays false when base64 is empty or the write throws.
        String path = convert();
        if (callback != null) {
            callback.onDownload(success, path, outputFormat);
        }
    }

    public String convert() {
        String outputFilePath = null;

        if (!TextUtils.isEmpty(base64)) {
            FileOutputStream fos = null;
            try {
                // For example, the name "photo" and the format "jpg" give "<external cache
                // dir>/photo.jpg".
                outputFilePath = context.getExternalCacheDir() + "/" + localFileName + "." + outputFormat;
                byte[] imageAsBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);

                File file = new File(outputFilePath);
                // Any existing file with the same name is replaced, not appended to.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                fos = new FileOutputStream(file.toString());

                fos.write(imageAsBytes);
                fos.flush();

                // success is only ever set to true, never reset, so it reflects whether any
                // convert call on this instance succeeded.
                success = true;

            } catch (Exception e) {
                e.printStackTrace();
                // no path is returned when the file could not be written
                outputFilePath = null;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return outputFilePath;
    }

    public interface Callback {

        void onDownload(boolean success, String path, String format);
    }


}
