package com.torlatec.ironking.util;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.torlatec.ironking.bizz.LoginManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picasso downloader for pictures the server only gives to a logged-in user: every request
 * carries the saved login cookie. Nothing is cached here; Picasso keeps its memory cache.
 */
public class CookieImageDownloader implements Downloader {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;

    public CookieImageDownloader(Context context) {
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        // A plain openConnection() follows the JVM's proxy settings.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("Cookie", LoginManager.getInstance().getCookie());
        int responseCode = connection.getResponseCode();
        if (responseCode >= 300) {
            String message = responseCode + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new ResponseException(message, networkPolicy, responseCode);
        }
        return new Response(connection.getInputStream(), false, connection.getContentLength());
    }

    @Override
    public void shutdown() {
    }
}
