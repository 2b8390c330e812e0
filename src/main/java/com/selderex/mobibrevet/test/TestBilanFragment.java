/*
 * Builds the end-of-test summary page and records the results. onCreateView reads the argument
 * bundle, fills the page header from the subject, and loads the test's question ids. For each
 * question it stores a UsersTest and a ContentProgress through DataMethods. It then rescales the
 * summed points to Constants.MAX_SCORE and shows the score, stars and a comment. onResume reuses
 * the scores and totals lists and the top-bar buttons that onCreateView set, and decides which
 * trophy dialogs to show. onResume therefore depends on onCreateView having run first.
 */
package com.selderex.mobibrevet.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.data.ContentProgress;
import com.selderex.mobibrevet.data.UsersTest;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.ImcdocTools;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A standard test bilan fragment for testing.
 * 
 * It is implemented with an android layout.
 * 
 */
public class TestBilanFragment extends Fragment implements CustomFragmentInterface {

	private static final String LOG_TAG = "TestBilanFragment";

	private String imcdocTitle;
	private String treeSubjectId;
	private int treeContentIdx;
	private String treeSuffixe;
	private String imcdocId;
	private String subjectDb;
	/**
	 * Stored as the coefficient of every UsersTest row and also shown as the test number on the
	 * page.
	 */
	private int nbTests;
	/**
	 * Per-question points and maxima, indexed in parallel with the question ids that onCreateView
	 * loads. Each index i is read for every question id, so both lists need at least as many
	 * entries as there are ids.
	 */
	private ArrayList<Integer> scores;
	private ArrayList<Integer> totals;

	/*
	 * Buttons for topbar
	 */

	private Button settingsButton;
	/**
	 * Both buttons belong to the activity's top bar rather than to this fragment's layout;
	 * onResume toggles their visibility.
	 */
	private Button backButton;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Looked up on the activity, so these views must exist in the activity's layout before
		// this fragment is created.
		this.settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		this.backButton = (Button) getActivity().findViewById(R.id.btn_back);

		/********************************************************************************/
		/***************** LAYOUT PREPARATION ************************/
		/********************************************************************************/

		LinearLayout pageLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		
		//title
		LinearLayout pageHeader = (LinearLayout) pageLayout.findViewById(R.id.page_header);
		// The header is shown even when no subject is found; in that case only the subtitle set
		// further down fills it.
		pageHeader.setVisibility(View.VISIBLE);
		
		
		//child test layout
		RelativeLayout bilanLayout = (RelativeLayout) inflater.inflate(R.layout.test_bilan, null);
		
	    //get args
		Bundle bundle = this.getArguments();
		// All identifiers come from the argument bundle; a missing key gives null for strings and
		// 0 for ints, following Bundle defaults.
		treeSubjectId = bundle.getString("treeSubjectId");
		treeContentIdx = bundle.getInt("treeContentIdx");
		treeSuffixe = bundle.getString("treeSuffixe");
		imcdocId = bundle.getString("imcdocId");
		imcdocTitle = bundle.getString("imcdocTitle");
		subjectDb =  bundle.getString("subjectDb");
		nbTests =  bundle.getInt("nbTests");
		// Unchecked casts from Serializable; the bundle must hold integer lists under "scores" and
		// "totals".
		scores =  (ArrayList<Integer>)bundle.getSerializable("scores");
		totals =  (ArrayList<Integer>)bundle.getSerializable("totals");
		
	    
		// When no subject matches subjectDb, the title, colour and icons are skipped and the
		// header keeps its layout defaults.
		Subject subject = Utils.getSubject(subjectDb, getActivity());

		if (subject != null) {
			// subject title
			TextView pageTitle = (TextView)pageLayout.findViewById(R.id.page_title);
			pageTitle.setText(subject.getTitle());
			pageTitle.setVisibility(View.VISIBLE);
			
			// subject color
			Integer subjectColor1Resource = subject.getColorResource(1);
			// A null colour resource leaves the header's layout background unchanged.
			if (subjectColor1Resource != null) {
				pageHeader.setBackgroundResource(subjectColor1Resource);
			}
			
			//subject icon for subject
			TextAwesome pageTitleIcon = (TextAwesome) pageLayout.findViewById(R.id.page_title_icon);
			pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
			pageTitleIcon.setVisibility(View.VISIBLE);
			
			//for correct alignment
			TextAwesome pageTitleIcon2 = (TextAwesome) pageLayout.findViewById(R.id.page_title_icon2);
			pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
			pageTitleIcon2.setVisibility(View.INVISIBLE);
			
		}
		
		// subtitle
		TextView pageSubTitle = (TextView)pageLayout.findViewById(R.id.page_subtitle);
		pageSubTitle.setText(R.string.test_bilan_title);
		pageSubTitle.setVisibility(View.VISIBLE);
		
		
		//loading question ids data from database
		ImcdocTools imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
		// The database is closed as soon as the ids are read. Only this list drives the recording
		// loop below, so its size fixes how many scores are read.
		List<String> contentIds = imcdocTools.loadImcdocTestQuestionIds(imcdocId);
		imcdocTools.closeDatabase();
		
		
		DataMethods dataMethods = DataMethods.getInstance(getActivity());
		
		//insert test progress to database
		boolean isContentNew;
		// Becomes true when any question produces new content progress; it gates the single
		// progress update after the loop.
		boolean atLeastOneNew = false;
		int globalScore = 0;
		// Target scale for the displayed score, for example 20 in "15/20".
		int maxPoint = Constants.MAX_SCORE;
		int globalMaximum = 0;
		
		//for each question
		for(int i = 0; i<contentIds.size(); i++) {
			
			UsersTest usersTest = new UsersTest();
			
			usersTest.setDate(new Date());
			usersTest.setSubjectId(treeSubjectId);
			usersTest.setImcdocId(imcdocId);
			usersTest.setContentId(contentIds.get(i));
			usersTest.setCoefficient(nbTests);
			// Points and maximum are taken at the question's position, so the i-th score belongs
			// to the i-th question id.
			usersTest.setPoint(scores.get(i));
			usersTest.setMaximum(totals.get(i));
			
			// Handed to DataMethods once per question, before the matching content progress is
			// added.
			dataMethods.setCurrentUsersTest(usersTest);
			
			
			//ajout des resultats du test dans la base de donnée
			ContentProgress contentProgress = new ContentProgress();
			contentProgress.setDate(new Date());
			contentProgress.setImcdocId(imcdocId);
			contentProgress.setContentId(contentIds.get(i));
			contentProgress.setContentType("test");
			contentProgress.setSubjectId(treeSubjectId);
			// The boolean result is kept only to set atLeastOneNew; a question that was already
			// recorded leaves the flag as it was.
			isContentNew = dataMethods.addContentProgress(contentProgress);
			if(!atLeastOneNew && isContentNew) {
				atLeastOneNew = true;
			}
			// Raw points and maxima are summed here and rescaled only once, after the loop.
			globalScore += scores.get(i);
			globalMaximum += totals.get(i);
		}
		
		//score on 20
		if(globalMaximum != 0) {
			// Multiplying before dividing keeps precision; integer division then truncates.
			// Example: points 7+10=17 over maxima 12+20=32 gives 17*20/32 = 340/32 = 10.
			globalScore = globalScore * maxPoint / globalMaximum;
		}
		else {
			// A zero maximum, for example when no question ids were loaded, shows 0 instead of
			// dividing by zero.
			globalScore = 0;
		}
		
		//if new score, update progress
		if(atLeastOneNew) {
			// Runs once, and only when at least one question was new, passing the number of
			// questions in this test.
			AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), treeSubjectId, treeContentIdx, contentIds.size());
		}
		
		/********************************************************************************/
		/***************** DATA IN LAYOUT ************************/
		/********************************************************************************/
		
		//button to redo the test
		ImageButton btnTestRedo = (ImageButton) bilanLayout.findViewById(R.id.test_redo);
		// Redo relaunches the test fragment with the same imcdoc, subject and tree position that
		// this summary received.
		btnTestRedo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				AndroidUtils.launchImcdocTestFragment(fragmentManager, false, imcdocId, imcdocTitle, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
			}
		});
			
		//score
		TextView testBilanScore = (TextView) bilanLayout.findViewById(R.id.test_bilan_score);
		testBilanScore.setText(globalScore + "/" + maxPoint);
		
		//rating star
		RatingBar testBilanStars = (RatingBar) bilanLayout.findViewById(R.id.test_bilan_stars);
		// Stars are derived from the rescaled score, not from the raw points.
		testBilanStars.setRating(AndroidUtils.retrieveStarForScore(globalScore));
		
		//test number
		TextView testBilanNumber = (TextView) bilanLayout.findViewById(R.id.test_bilan_number);
		testBilanNumber.setText(String.valueOf(nbTests));
		
		//comment
		TextView testBilanComment = (TextView) bilanLayout.findViewById(R.id.test_bilan_comment);
		// The comment text is chosen by the rescaled score; see retrieveCommentForScore for the
		// bands.
		testBilanComment.setText(retrieveCommentForScore(globalScore));
		
		//exit button
		ImageButton btnTestExit = (ImageButton) bilanLayout.findViewById(R.id.test_exit);
		// Exit delegates to the activity's back handling.
		btnTestExit.setOnClickListener(new Button.OnClickListener() {		
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
			
		
		/********************************************************************************/
		/***************** DISPLAY LAYOUT ************************/
		/********************************************************************************/
		
		// add the child layout to the parent one
		// make the layout as big (height, width) as the scroll layout
		LinearLayout.LayoutParams bilanLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The summary layout fills the page below the header, which was inflated first.
		pageLayout.addView(bilanLayout, bilanLayoutParams);

		// Return back enabled
		AndroidUtils.BACK_ENABLED = true;

		// return the parent layout
		return pageLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//top bar configuration
		settingsButton.setVisibility(View.GONE);
		// Runs on every resume, so the top bar returns to this state each time the fragment comes
		// back into view.
		backButton.setVisibility(View.VISIBLE);
		
      //bottom bar reset
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer)getActivity().findViewById(R.id.slidingMenuDrawer);
        // An open bottom drawer is animated closed on resume.
        if(bottomBarLayout.isOpened()) {
        	bottomBarLayout.animateClose();
  		}
		
		//verify trophies
		int globalScore = 0;
		// Trophy checks use raw sums, not the value rescaled to MAX_SCORE.
		int globalMaximum = 0;
		
		boolean testMinScore = false;
		boolean testMaxScore = false;
		
		//for each question
		for( int i = 0; i<scores.size(); i++) {
			globalScore += scores.get(i);
			globalMaximum += totals.get(i);
		}
		
		// Zero points wins over a full score. With empty lists, or all maxima 0, both sums are 0
		// and only the minimum-score branch is taken.
		if(globalScore == 0) { 
			testMinScore = true; 
		}
		else if(globalScore == globalMaximum) {
			testMaxScore = true;
		}
		
		//show trophy max score unlock
		if(testMaxScore) {
			// A full score unlocks trophy 17. Trophy 18 is also shown when DataMethods counts
			// exactly 5 max-scored tests, and only at that exact count.
			TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY17_ID);
			DataMethods dataMethods = DataMethods.getInstance(getActivity());
			int nbMaxScoredTests = dataMethods.countMaxScoredTests();
			if(nbMaxScoredTests == 5) {
				TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY18_ID);
			}
		}
		//show trophy min score unlock
		else if(testMinScore){
			// Reached only when the raw total is zero and the score was not also a full score.
			TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY16_ID);
		}
	
		//all tests done trophy unlock
		int percentage = AllProgress.getInstance().getProgressForContent(getActivity().getApplicationContext(), treeContentIdx);
		// Trophy 19 requires the content progress to be exactly 100 and no tests counted by
		// countMinusAverageScoredTests.
		if(percentage == 100) {
			DataMethods dataMethods = DataMethods.getInstance(getActivity());
			int nbMinusAverage = dataMethods.countMinusAverageScoredTests();
			if(nbMinusAverage == 0) {
				TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY19_ID);
			}
		}
		
		//other general trophies unlock
		TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), treeSubjectId);
		
	}


	
    /**
     * Action when back button is pressed
     * @throws InterruptedException 
     */
	@Override
	public void onBackPressed() throws InterruptedException {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Back navigates to the test list built from the same subject id, database, content index
		// and suffix.
		AndroidUtils.launchTestListFragmentTransaction(fragmentManager, true, treeSubjectId, subjectDb, treeContentIdx, treeSuffixe);
    }

	/**
	 * Gives the comment according to the score.
	 * @param score the score
	 * @return the comment
	 */
	private String retrieveCommentForScore(int score) {
		// Comment texts come from the plist through the PListTools singleton; their order must
		// match the index bands below.
		PListTools plistTools = PListTools.getInstance(getActivity());
		List<String> comments = plistTools.getComments();
		
		// Bands: 0 gives index 0, 1 to 4 gives 1, 5 to 8 gives 2, 9 gives 3, 10 gives 4, 11 to 14
		// gives 5, 15 to 19 gives 6, and 20 gives 7. Any score outside 0 to 20 keeps index 0.
		// Example: 12 selects index 5.
		int indexComment = 0;
		
		//find index according to the score
		if(score == 0) {
			indexComment = 0;
		}
		else if(score >= 1 && score <= 4) {
			indexComment = 1;
		}
		else if(score >= 5 && score <= 8) {
			indexComment = 2;
		}
		else if(score == 9) {
			indexComment = 3;
		}
		else if(score == 10) {
			indexComment = 4;
		}
		else if(score >= 11 && score <= 14) {
			indexComment = 5;
		}
		else if(score >= 15 && score <= 19) {
			indexComment = 6;
		}
		else if(score == 20) {
			indexComment = 7;
		}
		
		String comment = null;
		// If the plist holds fewer comments than the chosen index, an error is logged and null is
		// returned.
		if(comments.size() > indexComment) {
			comment = comments.get(indexComment);
		}
		else {
			Log.e(LOG_TAG, "Index error for bilan comments.");
		}
		
		return comment;
	}
	
	
}
