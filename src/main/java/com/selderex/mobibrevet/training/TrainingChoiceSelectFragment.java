/*
 * Builds a page listing the options of one revision setting, picked by the "choiceIndex" argument,
 * under the same header as the settings page. The options are the group at that position in
 * PListTools.getRevisionsChoices(), which is passed to TrainingChoiceSelectAdapter together with
 * the index. Back returns to the settings page through AndroidUtils. Unlike
 * TrainingChoiceFragment, this page never changes the current view id in SessionSave.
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

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.adapter.TrainingChoiceSelectAdapter;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

/**
 * The choices of one revision setting (argument "choiceIndex": 0 subject, 1 duration, 2 priority).
 * A tap stores the pick and returns to the settings (TrainingChoiceSelectAdapter).
 */
public class TrainingChoiceSelectFragment extends Fragment implements CustomFragmentInterface {

	private Button settingsButton;
	private Button backButton;

	public TrainingChoiceSelectFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both buttons are found in the activity layout and kept for onResume, which runs after
		// onCreateView.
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

		// The fragment must be created with an arguments Bundle. If the key is missing,
		// Bundle.getInt reads it as 0, which selects the subject group.
		int choiceIndex = getArguments().getInt("choiceIndex");
		ListView choicesView = new ListView(getActivity());
		// The same index picks the group here and goes to the adapter. get(choiceIndex) is
		// unchecked, so the index must be a valid position in the list of revision choices.
		choicesView.setAdapter(new TrainingChoiceSelectAdapter(getActivity(), inflater, choiceIndex,
				PListTools.getInstance(getActivity()).getRevisionsChoices().get(choiceIndex)));
		choicesView.setDivider(null);
		choicesView.setSelector(R.drawable.transparent);
		choicesView.setCacheColorHint(0);
		choicesView.setPadding(Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_LEFT, getActivity()),
				Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_TOP, getActivity()),
				Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_RIGHT, getActivity()),
				Constants.pxToDp(Constants.WEL_TRAINING_CHOICE_PADDING_BOTTOM, getActivity()));
		// No start button shares this page, so the list gets MATCH_PARENT height instead of the
		// weighted height used on the settings page.
		page.addView(choicesView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		return page;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On each resume this does the same button and drawer reset as the settings page.
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if (bottomBarLayout.isOpened())
			bottomBarLayout.animateClose();
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		// Back goes one step up to the settings page instead of the main page, so the revision
		// flow is kept.
		AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), true);
	}
}
