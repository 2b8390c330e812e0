/*
 * Shows the exam dates from the plist calendar as a plain list in TestDateComparator order, one
 * row per date using its toString text, under a header in the dashboard colour. onResume switches
 * the activity's top bar to back and closes the bottom drawer, and back opens the main fragment.
 */
package com.selderex.mobibrevet.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.TestDate;
import com.selderex.mobibrevet.model.TestDateComparator;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The exam dates of the plist calendar, earliest first.
 */
public class CalendarFragment extends Fragment implements CustomFragmentInterface {

	/**
	 * These buttons belong to the activity's top bar; they are looked up in onCreateView and
	 * switched in onResume.
	 */
	private Button settingsButton;
	private Button backButton;

	public CalendarFragment() {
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
		pageTitle.setText("Calendrier");
		pageTitle.setVisibility(View.VISIBLE);
		((LinearLayout.LayoutParams) pageTitle.getLayoutParams()).setMargins(0, 0, 0, 10);

		// Sorting a copy leaves the order of the list kept by PListTools unchanged.
		List<TestDate> dates = new ArrayList<TestDate>(PListTools.getInstance(getActivity()).getCalendar());
		Collections.sort(dates, new TestDateComparator());
		List<String> rows = new ArrayList<String>();
		for (TestDate date : dates) {
			rows.add(date.toString());
		}

		ListView datesView = new ListView(getActivity());
		// Rows use the stock one-line layout; getView recolours each recycled TextView so the text
		// is readable on the white page.
		datesView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// the theme is dark but the page is white
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(row.getResources().getColor(R.color.mainTextColor));
				return row;
			}
		});
		// A transparent selector gives no highlight when a row is touched.
		datesView.setSelector(R.drawable.transparent);
		// A cache colour hint of 0 keeps the list from drawing a dark background while it scrolls.
		datesView.setCacheColorHint(0);
		// Equal padding on the left, top and right, none at the bottom, so the last row reaches
		// the bottom edge.
		datesView.setPadding(Constants.pxToDp(5, getActivity()), Constants.pxToDp(5, getActivity()),
				Constants.pxToDp(5, getActivity()), 0);
		page.addView(datesView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		return page;
	}

	@Override
	public void onResume() {
		super.onResume();
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if (bottomBarLayout.isOpened())
			bottomBarLayout.animateClose();
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		// Back always opens the main fragment.
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}
}
