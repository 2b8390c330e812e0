/*
 * Shows the summary of a finished revision session under a fixed-colour header. It reads from the
 * arguments the chosen subject, the duration step and the priority, then the measured duration,
 * the content counts and the per-question score and total lists. It averages the scores onto a
 * Constants.MAX_SCORE scale. The redo button reopens the training choice, and the exit button
 * hands off to the activity's back handling. When tests were answered, onResume shows a trophy
 * dialog chosen by the duration step and by whether every question got full marks.
 */
package com.selderex.mobibrevet.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.TrainingChoice;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.List;

public class TrainingBilanFragment extends Fragment implements CustomFragmentInterface
{
	private static final String LOG_TAG = "TrainingBilanFragment";
	
	private Button settingsButton;
	private Button backButton;
	
	private String subjectId;
	/**
	 * A count of 5-minute steps. Step 3 shows "(15 min.)" and is formatted as 3*5*60 = 900
	 * seconds.
	 */
	private int duration;
	private int selectedPriority;
	
	/**
	 * Passed to the same formatter as the selected duration after a cast to int.
	 */
	private long realDuration;
	
	private int nbPages;
	private int nbSounds;
	private int nbLexicons;
	private int nbTests;
	
	/**
	 * Parallel lists: index i in both refers to the same question. totals must have at least as
	 * many entries as scores.
	 */
	private ArrayList<Integer> scores;
	private ArrayList<Integer> totals;
	
	private PListTools plistTools;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);
		
		plistTools = PListTools.getInstance(getActivity());
		
		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		LinearLayout pageHeader = (LinearLayout) page.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);
		pageHeader.setBackgroundResource(R.color.colorREV1);
		
		RelativeLayout bilanLayout = (RelativeLayout) inflater.inflate(R.layout.training_bilan,null);
		
		Bundle arguments = getArguments();
		
		subjectId = arguments.getString("subjectId");
		duration = arguments.getInt("duration");
		selectedPriority = arguments.getInt("selectedPriority");
		Log.v(LOG_TAG, "CHOICES - subjectId: " + subjectId + ", duration: " + duration + ", selectedPriority: " + selectedPriority);
		
		realDuration = arguments.getLong("realDuration");
		nbPages = arguments.getInt("nbPages");
		nbSounds = arguments.getInt("nbSounds");
		nbLexicons = arguments.getInt("nbLexicons");
		nbTests = arguments.getInt("nbTests");
		scores = (ArrayList<Integer>) arguments.getSerializable("scores");
		totals = (ArrayList<Integer>) arguments.getSerializable("totals");
		Log.v(LOG_TAG, "RESULTS - realDuration: " + realDuration + ", nbPages: " + nbPages + ", nbSounds: " + nbSounds + ", nbLexicons: " + nbLexicons + ", nbTests: " + nbTests + ", scores: " + scores + ", totals: " + totals);
		
		TextView pageTitle = (TextView) page.findViewById(R.id.page_title);
		pageTitle.setText(pageTitle.getContext().getString(R.string.revisions_title));
		pageTitle.setVisibility(View.VISIBLE);
		
		// The subject must be found, since getTitle is called on it without a check.
		Subject subj = Utils.getSubject(subjectId, getActivity());
		TextView pageMidSubtitle = (TextView) page.findViewById(R.id.page_midsubtitle);
		pageMidSubtitle.setText(subj.getTitle() + " (" + (duration*5) + " min.)");
		pageMidSubtitle.setVisibility(View.VISIBLE);
		
		TextView pageSubtitle = (TextView) page.findViewById(R.id.page_subtitle);
		pageSubtitle.setText("Bilan");
		pageSubtitle.setVisibility(View.VISIBLE);
		
		List<Subject> subjects = plistTools.getSubjects();
		
		Subject currentSubject = null;
		
		// A linear search by id; currentSubject stays null when no id matches, and its title is
		// read below without a check.
		for (Subject subject : subjects)
		{			
			if(subject.getId().equals(subjectId))
			{
				currentSubject = subject;
				break;
			}
		}
		
		TextView subject = (TextView) bilanLayout.findViewById(R.id.training_bilan_subject);
		subject.setText(currentSubject.getTitle());
		
		List<TrainingChoice> choices = plistTools.getRevisionsChoices();
		
		TextView priority = (TextView) bilanLayout.findViewById(R.id.training_bilan_priority);
		// The label comes from the option list of the last TrainingChoice, indexed by
		// selectedPriority, which must be within that list.
		priority.setText(choices.get(choices.size() - 1).getChoices().get(selectedPriority));
		
		TextView selectedDuration = (TextView) bilanLayout.findViewById(R.id.training_bilan_selected_duration);
		selectedDuration.setText(AndroidUtils.formatDuration(duration * 5 * 60));
		
		TextView elapsedDuration = (TextView) bilanLayout.findViewById(R.id.training_bilan_real_duration);
		elapsedDuration.setText(AndroidUtils.formatDuration((int) realDuration));
		
		TextView pages = (TextView) bilanLayout.findViewById(R.id.training_bilan_pages);
		pages.setText(String.valueOf(nbPages));
		
		TextView sounds = (TextView) bilanLayout.findViewById(R.id.training_bilan_sounds);
		sounds.setText(String.valueOf(nbSounds));
		
		TextView lexicons = (TextView) bilanLayout.findViewById(R.id.training_bilan_lexicons);
		lexicons.setText(String.valueOf(nbLexicons));
		
		TextView tests = (TextView) bilanLayout.findViewById(R.id.training_bilan_tests);
		tests.setText(String.valueOf(nbTests));
		
		int sum = 0;
		int scale = Constants.MAX_SCORE;
		int total = 0;
		
		for (int i = 0; i < scores.size(); i++) 
		{
			sum += scores.get(i);
			total += totals.get(i);
		}
		
		// Average brought to a mark out of 20
		if(total != 0)
		{
			// Integer division truncates. With scores [3,1], totals [4,2] and scale 20, sum 4 and
			// total 6 give 80/6 = 13, shown as "13/20".
			sum = (sum * scale) / total;
		}
		else
		{
			// A zero total, from empty lists or questions worth nothing, shows 0 instead of
			// dividing by zero.
			sum = 0;
		}
		
		TextView trainingAverage = (TextView)bilanLayout.findViewById(R.id.training_bilan_average);
		trainingAverage.setText(sum + "/" + scale);
		
		ImageButton btnTestRedo = (ImageButton) bilanLayout.findViewById(R.id.test_redo);
		btnTestRedo.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				
				AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), true);
			}
		});
		
		ImageButton btnTestExit = (ImageButton) bilanLayout.findViewById(R.id.test_exit);
		btnTestExit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// Leaves through the activity's own back handling rather than choosing a fragment
				// here.
				getActivity().onBackPressed();
			}
		});
		
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		page.addView(bilanLayout, layoutParams);
		
		// A shared static flag in AndroidUtils, set each time this page is built.
		AndroidUtils.BACK_ENABLED = true;
		
		return page;
	}
	
	public void onResume()
	{
		super.onResume();
		
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		
		CustomSlidingDrawer bottomBar = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if(bottomBar.isOpened())
		{
			bottomBar.animateClose();
		}
		
		
		// Sessions without answered tests never reach a trophy dialog.
		if(nbTests != 0)
		{
			boolean maxScores = true;
			// Stops at the first question scored below its total. maxScores stays true only if
			// every score reaches its total, and stays true for empty lists.
			for(int i = 0; maxScores && i < scores.size(); i++)
			{
				if(scores.get(i) < totals.get(i))
				{
					maxScores = false;
				}
			}
			
			// Only step 1 (5 min) and step 4 (20 min) lead to a trophy, and each has a full-marks
			// trophy and an other trophy. The check runs on every resume, and whether a repeat
			// shows anything depends on showUnlock.
			if(duration == 1)
			{
				if(maxScores)
				{
					TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY9_ID);
				}
				else
				{
					TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY8_ID);
				}
			}
			else if(duration == 4)
			{
				if(maxScores)
				{
					TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY11_ID);
				}
				else
				{
					TrophiesDialogs.getInstance().showUnlock(getActivity(), Constants.TROPHY10_ID);
				}
			}
		}
	}
	
	public void onBackPressed() throws InterruptedException
	{		
		// Back always goes to the main fragment, not to the training screens.
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}
}
