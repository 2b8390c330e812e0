/*
 * Builds the page that lists one subject's tests. It reads the subject and content identifiers
 * from the fragment arguments and fills the header with the subject's title, icon and colour and a
 * subtitle from PListTools. Section headers and their test rows go into one ListView whose footer
 * holds two buttons: one shows the subject average, the other clears stored test results and
 * progress after confirmation. Tapping a test row opens that test with the same subject fields.
 * onResume sets the activity's header buttons and closes the bottom drawer, and back returns to
 * the main fragment.
 */
package com.selderex.mobibrevet.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.Utils;
import com.selderex.mobibrevet.adapter.ImctreeAdapter;
import com.selderex.mobibrevet.helper.AllProgress;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.DataMethods;
import com.selderex.mobibrevet.helper.PListTools;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.ImctreeSection;
import com.selderex.mobibrevet.model.Subject;
import com.selderex.mobibrevet.view.CustomFragmentInterface;
import com.selderex.mobibrevet.view.CustomSlidingDrawer;
import com.selderex.mobibrevet.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;

public class TestListFragment extends Fragment implements CustomFragmentInterface
{
	private static final String LOG_TAG = "TestListFragment";
	
	private Button settingsButton;
	private Button backButton;
	
	/**
	 * These four values are set from the arguments in onCreateView and later passed unchanged to
	 * launchImcdocTestFragment when a test row is tapped.
	 */
	private int contentIdx;
	private String subjectId;
	private String subjectDb;
	private String suffixe;
	
	/**
	 * Kept as a field so the reset confirmation handler can refresh the list after the stored data
	 * is cleared.
	 */
	private ImctreeAdapter adapter;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Both buttons belong to the host activity, not to this fragment's layout. onResume relies
		// on onCreateView having looked them up first.
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);
		
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		
		// getArguments must not be null. A missing string key yields null, and a missing
		// contentIdx yields 0.
		Bundle args = getArguments();
		subjectId = args.getString("subjectId");
		contentIdx = args.getInt("contentIdx");
		suffixe = args.getString("suffixe");
		subjectDb = args.getString("subjectDb");
		
		Log.v(LOG_TAG, "IMCTREE - subjectId: " + subjectId + ", contentIdx: " + contentIdx + ", suffixe: " + suffixe + ", subjectDb: " + subjectDb);
		
		PListTools pListTools = PListTools.getInstance(getActivity());
		
		Subject subject = Utils.getSubject(subjectId, getActivity());
		
		LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);
		
		// When no subject matches, the title and both icons keep whatever the layout sets, and the
		// header keeps its default background.
		if(subject != null)
		{
			TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
			pageTitle.setText(subject.getTitle());
			pageTitle.setVisibility(View.VISIBLE);
			
			Integer color1 = subject.getColorResource(1);
			if(color1 != null)
			{
				pageHeader.setBackgroundResource(color1);
			}
			
			TextAwesome pageTitleIcon = (TextAwesome) view.findViewById(R.id.page_title_icon);
			pageTitleIcon.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
			pageTitleIcon.setVisibility(View.VISIBLE);
			
			// The second icon gets the same glyph but is INVISIBLE, which unlike GONE still
			// reserves its space in the header.
			TextAwesome pageTitleIcon2 = (TextAwesome) view.findViewById(R.id.page_title_icon2);
			pageTitleIcon2.setText(subject.getIconCode(), subject.getIconResourceIdentifier());
			pageTitleIcon2.setVisibility(View.INVISIBLE);
		}
		
		String subTitle = pListTools.getImctreeTitle(subjectId, suffixe);
		if(subTitle != null)
		{
			TextView pageSubTitle = (TextView) view.findViewById(R.id.page_subtitle);
			pageSubTitle.setText(subTitle);
			pageSubTitle.setVisibility(View.VISIBLE);
		}
		
		int paddingLeft ;
		int paddingTop;
		int paddingRight;
		int paddingBottom;
		
		// The chained assignment gives left, top and right the same value from pxToDp(5). The
		// bottom padding comes from pxToDp(0).
		paddingLeft = paddingTop = paddingRight = Constants.pxToDp(5, view.getContext());
		paddingBottom = Constants.pxToDp(0, view.getContext());
		
		// An empty section list yields a ListView that shows only the footer buttons.
		List<ImctreeSection> sections = pListTools.getImctreeTests(subjectDb, subjectId, suffixe);
		List<ImctreeRow> allRows = new ArrayList<ImctreeRow>();
		
		// Flatten sections and their items into one row list
		for (ImctreeSection section : sections)
		{
			// Each section is itself a row placed before its items. Sections A with two items and
			// B with one give [A, a1, a2, B, b1].
			allRows.add(section);
			
			allRows.addAll(section.getRows());
		}
		
		final ListView sectionView = new ListView(getActivity());
		AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sectionView.setLayoutParams(listParams);
		
		// Inflated without a parent because the ListView attaches it as a footer.
		View buttonsView = inflater.inflate(R.layout.test_list_buttons, null);
		buttonsView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		Button buttonTestAverage = (Button) buttonsView.findViewById(R.id.btn_test_average);
		buttonTestAverage.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.average_popup_title);
				
				final DataMethods testMethods = DataMethods.getInstance(getActivity());
				// The dialog shows whatever string getSubjectAverage returns; no score is computed
				// here.
				String averageMessage = testMethods.getSubjectAverage(subjectId);
				
				builder.setMessage(averageMessage);
				
				// Non-cancelable, so only the button closes the dialog, not the back key or a tap
				// outside.
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() 
				{
				     public void onClick(DialogInterface dialog, int id) 
				     {
				          dialog.cancel();
				     }
				});

				AlertDialog alert = builder.create();
				alert.show();
				
				// The message view exists only after show(), so centring it must come after that
				// call.
				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
		});
		
		Button buttonTestReset = (Button) buttonsView.findViewById(R.id.btn_reset_scores);
		buttonTestReset.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle(R.string.reset_score_popup_title);
				builder.setMessage(R.string.reset_score_popup_message);
				
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() 
				{
				     public void onClick(DialogInterface dialog, int id) 
				     {
				    	 DataMethods testMethods = DataMethods.getInstance(getActivity());
				    	 // Reset clears stored test answers, then "test" content progress, then
				    	 // overall progress for the subject's test content.
				    	 testMethods.clearUsersTestBySubject(subjectId);
				    	 testMethods.clearContentProgressBySubjectAndType(subjectId, "test");	
				    	 
				    	 AllProgress allProgress = AllProgress.getInstance();
				    	 // Uses Constants.TEST_CONTENT_INDEX rather than the contentIdx argument,
				    	 // and the application context.
				    	 allProgress.clearAllProgressForSubjectContent(getActivity().getApplicationContext(), subjectId, Constants.TEST_CONTENT_INDEX);
						
						 // Only makes the visible rows bind again; allRows itself is not rebuilt.
						 adapter.notifyDataSetChanged();
				     }
				});
				
				builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() 
				{
				     public void onClick(DialogInterface dialog, int id) 
				     {
				          dialog.cancel();
				     }
				});
				

				AlertDialog alert = builder.create();
				alert.show();
				
				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
		});
		
		// Older Android versions require addFooterView before setAdapter, so this order matters.
		sectionView.addFooterView(buttonsView);
		
		boolean withTime = false; 
		boolean isHealth = false;
		boolean isTest = true;
		// The flags select test mode without time and without the health variant.
		adapter = new ImctreeAdapter(getActivity(), inflater, allRows, null, subjectId, withTime, isHealth, false, isTest, subject);
		sectionView.setAdapter(adapter);
		
		sectionView.setDivider(null);
		sectionView.setSelector(R.drawable.transparent);
		sectionView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		sectionView.setCacheColorHint(Color.TRANSPARENT);
		sectionView.requestFocus(0);
		sectionView.setDrawSelectorOnTop(false);
		sectionView.setScrollingCacheEnabled(false);
		
		view.addView(sectionView);
		
		sectionView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemIdx, long id) 
			{	
				// A footer added with addFooterView(View) has null data, so tapping the buttons
				// area gives null here.
				ImctreeRow item = (ImctreeRow) sectionView.getItemAtPosition(itemIdx);
				String imcdocId;
				String imcdocTitle;
				
				if(item != null)
				{
					// Section header rows are not items, so tapping them does nothing.
					if(item.isItem())
					{
						imcdocId = ((ImctreeItem)item).getImcdocId();
	
						imcdocTitle = ((ImctreeItem)item).getTitle();
						
						boolean isTabTest = false;
						AndroidUtils.launchImcdocTestFragment(getActivity().getSupportFragmentManager(), isTabTest, imcdocId, imcdocTitle,
								subjectDb, subjectId, contentIdx, suffixe);
					}
				}
			}
		});
		
		return view;
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Runs on each resume, restoring the header buttons another fragment may have changed.
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		
		CustomSlidingDrawer bottomBar = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if(bottomBar.isOpened())
		{
			bottomBar.animateClose();
		}
	}
	
	public void onBackPressed() throws InterruptedException
	{		
		// Back always goes to the main fragment through launchMainFragment, not to the previous
		// screen.
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}
}
