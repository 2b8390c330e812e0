package com.selderex.mobibrevet.helper;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the page, dictée, test and revision web views; the default behaviour is enough.
 */
public class CustomWebChromeClient extends WebChromeClient {

    public CustomWebChromeClient() {
        super();
    }
}
