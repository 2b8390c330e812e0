package com.selderex.mobibrevet.view;

/**
 * Implemented by every fragment shown in the centre container: MainActivity forwards Back to it.
 */
public interface CustomFragmentInterface {

	void onBackPressed() throws InterruptedException;
}
