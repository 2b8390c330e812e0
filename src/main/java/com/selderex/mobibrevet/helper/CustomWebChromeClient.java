package com.selderex.mobibrevet.helper;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the dictée and test web views; the default behaviour is enough.
 */
public class CustomWebChromeClient extends WebChromeClient {

    public CustomWebChromeClient() {
        super();
    }
}
