/*
 * Shows the current advertisement image full screen and, meanwhile, prepares the next one on a
 * background thread. onCreate records the start time, sets the image and an optional
 * click-through, then starts NextAdsGeneration. When that task completes, onPostExecute sends
 * message 0 to GenerationHandler, which waits out whatever remains of the ad's duration and then
 * finishes through backToPreviousActivity. The visibility flag kept by onResume and onPause goes
 * back to the caller as the isInForeground extra.
 */
package com.selderex.mobibrevet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selderex.mobibrevet.helper.AdsHelper;
import com.selderex.mobibrevet.model.AdsInfos;

import java.lang.ref.WeakReference;

public class AdsActivity extends Activity {
	private static final String LOG_TAG = "AdsActivity";
	/**
	 * True between onResume and onPause, so the result tells the caller whether this screen was in
	 * the foreground at the moment it finished.
	 */
	private boolean isVisible;
	private AdsInfos currentAdsInfos;
    /**
     * Holds the start timestamp from onCreate until message 0 arrives, then is overwritten with
     * the elapsed milliseconds.
     */
    private long displayTime;
	private Handler generationHandler;
	/*************************************************************************************
	 * SURCHARGE DES METHODES DE L'ACTIVITE
	 *************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		displayTime =  System.currentTimeMillis();
		setContentView(R.layout.splash_main);
		getWindow().setWindowAnimations(0);
		ImageView splashImage = (ImageView)findViewById(R.id.splash_image);
		splashImage.setImageBitmap(AdsHelper.getInstance().getCurrentAdsImage());
		
		currentAdsInfos = AdsHelper.getInstance().getCurrentAdsInfos();
		// The ad becomes clickable only when its link URL is non-null and non-empty; a tap opens
		// it with an ACTION_VIEW intent.
		if(currentAdsInfos.getLinkUrl() != null && !currentAdsInfos.getLinkUrl().equals(""))
			splashImage.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	Uri adsUri = Uri.parse(currentAdsInfos.getLinkUrl());
			    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, adsUri);
			    	startActivity(browserIntent);
			    }
			});
		// The handler must exist before the task starts, because onPostExecute posts to it.
		generationHandler = new GenerationHandler(this);
		NextAdsGeneration nextAdsGeneration = new NextAdsGeneration();
		nextAdsGeneration.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so Back does not skip the
		// ad; the timer still ends this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	/*************************************************************************************
	 * METHODES UTILITAIRES
	 *************************************************************************************/
	private void backToPreviousActivity(){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("isInForeground", isVisible);
		// The code passes back its information through the isInForeground extra, with the result
		// code set to RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
	
	/*************************************************************************************
	 * CLASSES INTERNES
	 *************************************************************************************/
	//Classe de HANDLER
	static class GenerationHandler extends Handler {
		/**
		 * The weak reference lets a finished activity be collected; a message arriving after that
		 * is dropped by the null check.
		 */
		WeakReference<AdsActivity> activityRef;
		
		public GenerationHandler(AdsActivity activity){
			activityRef = new WeakReference<AdsActivity>(activity);
		}
		
		@Override
        public void handleMessage(Message msg){
			final AdsActivity activity = activityRef.get();
			if(activity==null) return;
			switch(msg.what){
				case 0:
					activity.displayTime =  System.currentTimeMillis() - activity.displayTime;
					// Duration is in seconds. Example: a duration of 5 with a generation that took
					// 1200 ms leaves 5000 − 1200 = 3800 ms; if generation took longer than the
					// duration, the activity finishes at once.
					final long remainingTime = activity.currentAdsInfos.getDuration() * 1000L - activity.displayTime;
					if(remainingTime > 0) {
						Log.d(LOG_TAG, "Remaining time before activity switch: " + remainingTime + "ms.");
						// Created on this handler's thread, the main thread where onCreate built
						// GenerationHandler, so the delayed finish runs on the UI thread.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						     @Override
						     public void run() {
						    	 activity.backToPreviousActivity();
						     }
						}, remainingTime);
						
					} else activity.backToPreviousActivity(); 
					break;
			}
		}
	}
	//AsyncTask générant la prochaine publicité dans un thread parallèle
	private class NextAdsGeneration extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread and prepares the ad at the index after the current one; its
			// Boolean travels in the message, but handleMessage reads only the what field.
			return AdsHelper.getInstance().prepareAdsSplashScreen(AdsActivity.this, AdsHelper.getInstance().getCurrentAdsIndex() + 1);
		}
		
		@Override
		protected void onPostExecute(Boolean result){
	    	Message message = generationHandler.obtainMessage(0, result);
	    	generationHandler.sendMessage(message);
	    }
	}
}
