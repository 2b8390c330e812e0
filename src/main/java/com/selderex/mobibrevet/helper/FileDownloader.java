/*
 * Fetches a file over HTTP with 5-second connect and read timeouts and writes its bytes to
 * FileCache. It then hands them back either as UTF-8 text or as a bitmap decoded from the cached
 * copy. Both public methods go through download, which returns null on any failure, so callers
 * only test for null.
 */
package com.selderex.mobibrevet.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking downloads (call them off the main thread). Each downloaded file is stored in FileCache
 * under the last path segment of its URL.
 */
public class FileDownloader {
    private final static String LOG_TAG = "FileDownloader";
    private final static int TIMEOUT_MS = 5000;

    /**
     * Keeps the text after the last '/': a URL ending in /img/a.png gives a.png; with no slash,
     * lastIndexOf is -1 and the whole string is kept.
     */
    private static String cacheKey(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    // The body of a 200 answer, stored in the cache; null on any failure
    private static byte[] download(Context ctx, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any answer other than 200 returns null and leaves the cache untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream is = connection.getInputStream();
            byte[] data;
            try {
                data = AndroidUtils.readBytes(is);
            } finally {
                is.close();
            }
            FileCache.putFile(ctx, cacheKey(url), data);
            return data;
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Download failed: " + url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static String downloadTextFileAsString(Context ctx, String url, boolean forceRefresh) {
        byte[] data = download(ctx, url);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static Bitmap downloadImageAsBitmap(Context ctx, String url, int reqWidth, int reqHeight, boolean forceRefresh) {
        if (download(ctx, url) == null) return null;
        // The bitmap is read back from the file just cached under the same key, so the decoder can
        // scale it to the requested size.
        return AndroidUtils.decodeSampledBitmapFromCache(ctx, cacheKey(url), reqWidth, reqHeight);
    }
}
