/*
 * Detects horizontal swipes on a web view: the touch listener stores where a touch goes down and,
 * when it goes up, compares the movement with a threshold taken from the device width. A long
 * enough movement that is more horizontal than vertical calls one of two hooks that do nothing
 * here and are meant to be overridden. The listener never consumes an event, so scrolling and zoom
 * still work.
 */
package com.selderex.mobibrevet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.selderex.mobibrevet.Constants;

/**
 * WebView that reports horizontal swipes longer than Constants.MIN_DISTANCE_SWIPE_PERCENT % of the
 * device width. Override onRightToLeftSwipe / onLeftToRightSwipe; setOnTouchListener(null) turns
 * the detection off.
 */
public class SwipingWebView extends WebView {

	/**
	 * Position of the last ACTION_DOWN, in view coordinates.
	 */
	private float downX;
	private float downY;

	@SuppressLint("ClickableViewAccessibility")
	public SwipingWebView(Context context) {
		super(context);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float deltaX = event.getX() - downX;
					float deltaY = event.getY() - downY;
					// With a 1080 px width and a percentage of 20, minDistance is 216 px; a move
					// of -300 px across and 50 px down then counts as a right-to-left swipe.
					float minDistance = Constants.getDeviceWidth(getContext()) * Constants.MIN_DISTANCE_SWIPE_PERCENT / 100f;
					if (Math.abs(deltaX) > minDistance && Math.abs(deltaX) > Math.abs(deltaY)) {
						// A negative deltaX means the finger moved left.
						if (deltaX < 0) onRightToLeftSwipe();
						else onLeftToRightSwipe();
					}
					break;
				}
				return false; // la WebView garde le défilement
			}
		});
	}

	public void onRightToLeftSwipe() {
	}

	public void onLeftToRightSwipe() {
	}
}
