/*
 * Builds the three-button bottom bar (training, health, trophies) and switches the main content
 * when a button is tapped. onCreateView inflates the layout and looks up the buttons. It then
 * builds the listeners and attaches them, so createOnClickListeners must run before the
 * setOnClickListener calls or null listeners would be set. Each listener compares the session's
 * current view id with its own tab's id and launches that tab's fragment through the activity's
 * support fragment manager only when a different tab is showing.
 */
package com.selderex.mobibrevet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.SessionSave;

public class BottomBarFragment extends Fragment {
	private RelativeLayout trainingBtn;
	private RelativeLayout healthBtn;
	private RelativeLayout trophyBtn;
	
	private View.OnClickListener clickTraining;
	private View.OnClickListener clickHealth;
	private View.OnClickListener clickTrophy;
	
	/*************************************************************************************
	 * SURCHARGE DES METHODES DU FRAGMENT
	 *************************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.bottom_bar, container, false);
		
		trainingBtn = (RelativeLayout) view.findViewById(R.id.btn_training);
		healthBtn = (RelativeLayout) view.findViewById(R.id.btn_health);
		trophyBtn = (RelativeLayout) view.findViewById(R.id.btn_trophy);
		
		createOnClickListeners();
		trainingBtn.setOnClickListener(clickTraining);
		healthBtn.setOnClickListener(clickHealth);
		trophyBtn.setOnClickListener(clickTrophy);
		return view;
	}
	
	/*************************************************************************************
	 * METHODES UTILITAIRES
	 *************************************************************************************/
	private void createOnClickListeners(){
		
		clickTraining = new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	// Tapping the tab that is already shown does nothing, so the same fragment is not
		    	// stacked again.
		    	if(SessionSave.getInstance().getCurrentViewId() != Constants.TRAINING_VIEW_ID)
		    		AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), false);
		    }
		};
		
		clickHealth = new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	if(SessionSave.getInstance().getCurrentViewId() != Constants.HEALTH_VIEW_ID)
		    		AndroidUtils.launchImctreeFragmentTransaction(getActivity().getSupportFragmentManager(), false, Constants.HEALTH_SUBJECT_ID, Constants.HEALTH_SUBJECT_DB, Constants.IMCDOC_CONTENT_INDEX, Constants.HEALTH_SUFFIXE);
		    }
		};
		
		clickTrophy = new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	if(SessionSave.getInstance().getCurrentViewId() != Constants.TROPHY_VIEW_ID)
		    		AndroidUtils.launchTrophiesFragment(getActivity().getSupportFragmentManager(), false);
		    }
		};
	}
	
}
