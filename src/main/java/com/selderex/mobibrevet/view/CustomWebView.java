package com.selderex.mobibrevet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the tests, the revision session and the legal information, able to go back to its initial zoom.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Dézoome jusqu'à l'échelle initiale (zoomOut renvoie false quand c'est impossible). */
	public void backToInitialZoom() {
		while (zoomOut()) ;
	}
}
