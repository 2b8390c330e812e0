/*
 * Fills a list with the choices of one training question, one row per choice, and marks the first
 * row with the question title. Each row is inflated fresh and gets an alternating background
 * chosen by position parity, with a separate case for the last row. A tap stores the chosen
 * position for this question's index in the shared SessionSave singleton, then reloads the
 * training choice fragment so it can read the new selection.
 */
package com.selderex.mobibrevet.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.helper.AndroidUtils;
import com.selderex.mobibrevet.helper.SessionSave;
import com.selderex.mobibrevet.model.TrainingChoice;

public class TrainingChoiceSelectAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	protected final FragmentActivity context;
	/**
	 * Index of the question within the training, used as the key when the selection is saved.
	 */
	private final int index;
	
	private final TrainingChoice trainingChoice;

	public TrainingChoiceSelectAdapter(FragmentActivity context,LayoutInflater inflater,final int index,TrainingChoice trainingChoice) {
		this.context = context;
		this.inflater = inflater;
		this.index=index;
		this.trainingChoice=trainingChoice;
	}

	@Override
	public int getCount() {
		// One row per choice string, so an empty choice list gives an empty list view.
		return trainingChoice.getChoices().size();
	}

	@Override
	public String getItem(int position) {
		return trainingChoice.getChoices().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports this same fixed id.
		return 2131362004L;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {

		// A new row is inflated on every call, and convertView is never reused.
		View row = inflater.inflate(R.layout.training_choice_select_item, parent, false);
		TrainingSelectChoiceHolder holder = new TrainingSelectChoiceHolder();
		
		 //  TITRE

		TextView trainingSelectItemTitle = (TextView) row.findViewById(R.id.training_select_item_title);
		// Every row's title view gets this background, but only position 0 is made visible and
		// given the title text below.
		trainingSelectItemTitle.setBackgroundResource(R.color.colorREV1);
		
		if (position == 0) {	
			
			trainingSelectItemTitle.setVisibility(View.VISIBLE);
			trainingSelectItemTitle.setText(trainingChoice.getTitle());
			
		} 

		holder.trainingSelectItemTitle = trainingSelectItemTitle;

		//  CHOIX

		TextView trainingSelectItemChoice = (TextView) row.findViewById(R.id.training_select_item_choice);
		trainingSelectItemChoice.setText(trainingChoice.getChoices().get(position));
		
		final Integer colorOddResource = this.context.getResources().getIdentifier("colorOdd", "color", this.context.getPackageName());
		final Integer colorEvenResource = this.context.getResources().getIdentifier("colorEven", "color", this.context.getPackageName());

		// Even positions take the colorOdd identifier and odd ones take colorEven; the drawable
		// inside each branch depends on whether the row is the last one.
		if (position %2 ==0) {
			
			if (position==getCount() - 1) {
				
				trainingSelectItemChoice.setBackgroundResource(colorOddResource==null? R.drawable.bkgrd_box_selected_bottom_even: colorOddResource);
			
			} else {
				
				trainingSelectItemChoice.setBackgroundResource(colorOddResource==null? R.drawable.bkgrd_box_selected_tile2: colorOddResource);
			
			}
			
		} else {
			
			if (position==getCount() - 1) {
				
				trainingSelectItemChoice.setBackgroundResource(colorEvenResource==null? R.drawable.bkgrd_box_selected_bottom_odd: colorEvenResource);
	        
		     } else {
				
				trainingSelectItemChoice.setBackgroundResource(colorEvenResource==null? R.drawable.bkgrd_box_selected_tile1: colorEvenResource);
	        
			}
			
		}

		// The position is copied into a final local so the anonymous listener can capture it.
		final int selectedValue = position;

		trainingSelectItemChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The selection must be saved before the fragment is relaunched, so the new
				// fragment finds it.
				SessionSave.getInstance().setCurrentTrainingChoice(index, selectedValue);

				AndroidUtils.launchTrainingChoiceFragment(context.getSupportFragmentManager(),true);
			}
		});

		holder.trainingSelectItemChoice=trainingSelectItemChoice;

		row.setTag(holder);
		
		return row;
	}

	static class TrainingSelectChoiceHolder {
		TextView trainingSelectItemTitle;
		TextView trainingSelectItemChoice;
	}

}
