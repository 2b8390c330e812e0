package com.selderex.mobibrevet.test;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.helper.AndroidUtils;

import java.util.ArrayList;

/**
 * 
 * Java object handler object for JavaScript tests
 *
 */
public class JavaScriptInterface {
	
	private static final String LOG_TAG = "JavaScriptInterface";
	
	/**
	 * The fragment activity intterface
	 */
	private FragmentActivity activity;
	/**
	 * The android context
	 */
	private Context context;
	/**
	 * The fragment manager of the test
	 */
	private TestScoreManagerFragment fragment;
	/**
	 * The handler
	 */
	private Handler handler;
	private String subjectDb;
	private String treeSubjectId;
	private int treeContentIdx;
	private String treeSuffixe;
	private String imcdocId;
	
	private ArrayList<Integer> globalScore;
	private ArrayList<Integer> globalTotal;
	
	
	/**
	 * Instaciates the java script interface
	 * @param activity the fragment activity
	 * @param fragment the fragment manager
	 */
	public JavaScriptInterface(FragmentActivity activity, TestScoreManagerFragment fragment, Handler handler, 
			String subjectDb, String treeSubjectId, int treeContentIdx, String treeSuffixe, String imcdocId) {
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.fragment = fragment;
		this.handler = handler;
		this.subjectDb = subjectDb;
		this.treeSubjectId = treeSubjectId;
		this.treeContentIdx = treeContentIdx;
		this.treeSuffixe = treeSuffixe;
		this.imcdocId = imcdocId;
		this.globalScore = new ArrayList<Integer>();
		this.globalTotal = new ArrayList<Integer>();
	}
	
	/**
	 * Shows a toast (triggered by JavaScript)
	 * @param toast the text to display
	 */
	@JavascriptInterface
    public void showToast(String toast) {
		Toast.makeText(this.context, toast, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Handles test score (call by JavaScript)
	 * Each score reported by JavaScript is rescaled to 20. For example, 7 out of 12 gives 7*20/12
	 * = 140/12 = 11, because integer division truncates. A total of zero or less gives 0 instead
	 * of dividing.
	 * @param score the user score
	 * @param total maximum score possible
	 */
	@JavascriptInterface
    public void handleScore(int score, int total) {
		Log.v(LOG_TAG, "handleScore called");
		final int newScore; 
		
		if(total > 0) {
			newScore = score*Constants.MAX_SCORE/total;
		}
		else {
			newScore = 0;
		}
		
		// One entry is appended per call and the total is always 20, so both lists keep the same
		// length and index i in one matches index i in the other.
		globalScore.add(newScore);
		globalTotal.add(Constants.MAX_SCORE);
		
		if(this.activity != null && this.fragment != null) {
			// JavaScript interface methods run off the UI thread, so the fragment update has to be
			// posted to it.
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					fragment.handleTestScore(newScore, Constants.MAX_SCORE);
				}
			});
		}
    }
	
		
	/**
	 * Dummy handler: complete the test
	 */
	@JavascriptInterface
    public void handleBlur() {
		Log.v(LOG_TAG, "handleBlur called");
		// Signals the owner of the handler with message code 0.
		handler.sendEmptyMessage(0);
    }
	
	
	
	/**
	 * Launches a cours imcdoc
	 * @param imcdocId the imcdoc id
	 */
	@JavascriptInterface
    public void goToLexicon(String imcdocId) {
		Log.v(LOG_TAG, "goToLexicon called");
		FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
		// The parameter is the document to open. The field this.imcdocId, this test's own
		// document, is passed last so the opened page keeps that context.
		AndroidUtils.launchImcdocFragment(fragmentManager, false, 
				imcdocId, false, true, this.subjectDb, this.treeSubjectId, 
				this.treeContentIdx, this.treeSuffixe, this.imcdocId);
    }
	
	
	/**
	 * Launches back a cours imcdoc
	 * @param imcdocId the imcdoc id
	 */
	@JavascriptInterface
    public void goToPreviousLexicon(String imcdocId) {
		Log.v(LOG_TAG, "goToPreviousLexicon called");
		FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
		// Same as goToLexicon except that the second argument is true.
		AndroidUtils.launchImcdocFragment(fragmentManager, true, 
				imcdocId, false, true, this.subjectDb, this.treeSubjectId, 
				this.treeContentIdx, this.treeSuffixe, this.imcdocId);
    }

	/**
	 * Returns the live lists rather than copies, so later scores show up in what callers hold.
	 */
	public ArrayList<Integer> getGlobalScore() {
		return globalScore;
	}

	public ArrayList<Integer> getGlobalTotal() {
		return globalTotal;
	}
	
}
