/*
 * Performs a GET on a new thread and reports the UTF-8 body or the error to an
 * HttpCallbackListener on that same thread.
 */
package com.cocos.yyqpi.wxapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * Sends a GET on a background thread and hands the whole body to onFinish, or any failure to
     * onError.
     */
    public static void sendHttpRequest(final String address, final HttpCallbackListener listener) {
        // Each call starts its own thread, and the listener runs there, not on the caller's
        // thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestMethod("GET");
                // Connecting and each read wait up to 8 s; a timeout reaches onError.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // For an HTTP error status getInputStream throws, so onError gets the exception
                // and the error body is never read.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
                }
                // An exception thrown by onFinish is caught below and passed to onError as well.
                listener.onFinish(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                listener.onError(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
