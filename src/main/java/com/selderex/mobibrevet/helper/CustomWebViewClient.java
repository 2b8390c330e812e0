package com.selderex.mobibrevet.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the legal information page: web and mail links open outside the app.
 */
public class CustomWebViewClient extends WebViewClient {
    private final FragmentActivity activity;

    public CustomWebViewClient(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // no browser or mail app: the link does nothing
            }
            return true;
        }
        return false;
    }
}
