/*
 * Builds the revision settings page: a header, a list of setting rows, and a start button added
 * below the list. The rows and their current values come from PListTools and the SessionSave
 * singleton. With only one subject, the subject slot is cut from both lists, so the adapter sees
 * only the later groups. The start handler reads SessionSave again at tap time, so picks made on
 * the select page after this view was built still count. onResume marks this page as the current
 * view in SessionSave, and onPause clears that mark.
 */
package com.selderex.mobibrevet.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.adapter.TrainingChoiceAdapter;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.helper.SessionSave;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.model.TrainingChoice;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.util.List;

/**
 * Revision settings (subject, duration, priority) and the start of the session. A tap on a row
 * opens its list of choices (TrainingChoiceAdapter).
 */
public class TrainingChoiceFragment extends Fragment implements CustomFragmentInterface {

	private Button settingsButton;
	private Button backButton;

	public TrainingChoiceFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The settings and back buttons belong to the activity layout, not to this page, so they
		// are looked up there. onResume later changes their visibility.
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		LinearLayout pageHeader = (LinearLayout) page.findViewById(R.id.page_header);
		pageHeader.setBackgroundResource(R.color.colorREV1);
		pageHeader.setVisibility(View.VISIBLE);
		TextView pageTitle = (TextView) page.findViewById(R.id.page_title);
		pageTitle.setText(R.string.revisions_title);
		pageTitle.setVisibility(View.VISIBLE);
		((LinearLayout.LayoutParams) pageTitle.getLayoutParams()).setMargins(0, 0, 0, 10);

		PListTools plistTools = PListTools.getInstance(getActivity());
		final List<Subject> subjects = plistTools.getSubjects();
		final boolean singleSubject = subjects.size() == 1;
		List<TrainingChoice> choices = plistTools.getRevisionsChoices();
		List<Integer> currentChoices = SessionSave.getInstance().getCurrentTrainingChoices();
		// with one subject the subject row (slot 0) is left out
		int first = singleSubject ? 1 : 0;
		// subList is a view over the plist list, not a copy. For example, with three groups and
		// one subject, subList(1, 3) keeps only the duration and priority groups.
		TrainingChoiceAdapter adapter = new TrainingChoiceAdapter(getActivity(), inflater,
				choices.subList(first, choices.size()), singleSubject);
		// The same offset is used as for the groups, so adapter position p matches saved slot p +
		// first. The list from SessionSave is a fresh copy, so the adapter gets a snapshot of the
		// choices.
		adapter.setCurrentChoices(currentChoices.subList(first, currentChoices.size()));

		Button startButton = new Button(getActivity());
		startButton.setText("Commencer");
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> current = SessionSave.getInstance().getCurrentTrainingChoices();
				// With a single subject the saved subject slot may still be -1, so index 0 is used
				// directly.
				int subjectIdx = singleSubject ? 0 : current.get(0);
				// A slot still at -1 means that setting was never picked.
				if (subjectIdx < 0 || current.get(1) < 0 || current.get(2) < 0) {
					Toast.makeText(getActivity(), "Veuillez faire un choix pour chaque rubrique.", Toast.LENGTH_SHORT).show();
				} else {
					// duration position i -> i+1 steps of 5 minutes
					AndroidUtils.launchTrainingFragment(getActivity().getSupportFragmentManager(), false,
							subjects.get(subjectIdx).getId(), current.get(1) + 1, current.get(2));
				}
			}
		});

		ListView choicesView = new ListView(getActivity());
		choicesView.setAdapter(adapter);
		choicesView.setDivider(null);
		choicesView.setDividerHeight(Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_SEPARATOR_HEIGHT, getActivity()));
		choicesView.setSelector(R.drawable.transparent);
		choicesView.setCacheColorHint(0);
		choicesView.setPadding(Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_LEFT, getActivity()),
				Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_TOP, getActivity()),
				Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_RIGHT, getActivity()),
				Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_BOTTOM, getActivity()));
		// the list takes the height left; the start button stays visible under it
		page.addView(choicesView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		page.addView(startButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return page;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every return to this page, so the activity buttons and the drawer are reset
		// even after another fragment changed them.
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		// onPause sets this back to -1, so SessionSave names this view only while it is in the
		// foreground.
		SessionSave.getInstance().setCurrentViewId(Constants.TRAINING_VIEW_ID);
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		// Closes the bottom sliding drawer if it was left open when this page appears.
		if (bottomBarLayout.isOpened())
			bottomBarLayout.animateClose();
	}

	@Override
	public void onPause() {
		super.onPause();
		SessionSave.getInstance().setCurrentViewId(-1);
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		// Back leaves the revision flow and opens the main fragment.
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}
}
