/*
 * Shows the trophies screen: onCreateView styles the shared page header, loads every trophy once
 * from TrophiesTools and lists them with TrophiesAdapter in a ListView filling the page. onResume
 * hides the settings button, shows back, closes the bottom drawer and registers the trophy view id
 * in SessionSave, which onPause resets to -1. Back returns to the main fragment.
 */
package com.selderex.mobibrevet.trophy;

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
import com.selderex.mobibrevet.adapter.TrophiesAdapter;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.SessionSave;
import com.selderex.mobibrevet.helper.TrophiesTools;
import com.selderex.mobibrevet.model.Trophy;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.util.List;

/**
 * Every trophy, won ones in colour; a tap on a row shows its details (TrophiesAdapter).
 */
public class TrophiesFragment extends Fragment implements CustomFragmentInterface {

	/**
	 * Buttons of the activity's bar, looked up in onCreateView and shown or hidden in onResume.
	 */
	private Button settingsButton;
	private Button backButton;

	/**
	 * The framework needs a public no-argument constructor to re-create the fragment.
	 */
	public TrophiesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		LinearLayout pageHeader = (LinearLayout) page.findViewById(R.id.page_header);
		pageHeader.setBackgroundResource(R.color.colorDASH);
		pageHeader.setVisibility(View.VISIBLE);
		TextView pageTitle = (TextView) page.findViewById(R.id.page_title);
		pageTitle.setText("Trophées");
		pageTitle.setVisibility(View.VISIBLE);
		((LinearLayout.LayoutParams) pageTitle.getLayoutParams()).setMargins(0, 0, 0, 10);

		// The database is closed as soon as the list is loaded; only the list goes to the adapter.
		TrophiesTools trophiesTools = new TrophiesTools(getActivity());
		List<Trophy> trophies = trophiesTools.loadAllTrophies();
		trophiesTools.closeDatabase();

		ListView trophiesView = new ListView(getActivity());
		trophiesView.setAdapter(new TrophiesAdapter(getActivity(), inflater, trophies));
		// No dividers, a transparent selector and a zero cache colour hint, so rows show no
		// separator or tap highlight.
		trophiesView.setDivider(null);
		trophiesView.setSelector(R.drawable.transparent);
		trophiesView.setCacheColorHint(0);
		// Each padding constant is converted with pxToDp for the device.
		trophiesView.setPadding(Constants.pxToDp(Constants.WEL_TROPHIES_LIST_PADDING_LEFT, getActivity()),
				Constants.pxToDp(Constants.WEL_TROPHIES_LIST_PADDING_TOP, getActivity()),
				Constants.pxToDp(Constants.WEL_TROPHIES_LIST_PADDING_RIGHT, getActivity()),
				Constants.pxToDp(Constants.WEL_TROPHIES_LIST_PADDING_BOTTOM, getActivity()));
		page.addView(trophiesView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		return page;
	}

	@Override
	public void onResume() {
		super.onResume();
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		// tapping the trophy tab again does nothing while this page is shown
		SessionSave.getInstance().setCurrentViewId(Constants.TROPHY_VIEW_ID);
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if (bottomBarLayout.isOpened())
			bottomBarLayout.animateClose();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared on pause, so the trophy tab works again once another page is shown.
		SessionSave.getInstance().setCurrentViewId(-1);
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}
}
