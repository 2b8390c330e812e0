/*
 * Shows a list of trophies, one row each, with the name, the description and a thumbnail picked by
 * name from the app's drawables. Locked trophies get grey text and the "_grey" variant of the
 * thumbnail. A tap on a row opens the trophy's detail dialog through TrophiesDialogs. Row padding
 * is converted once in the constructor and reused for every row, and rows alternate between the
 * even and odd colours.
 */
package com.selderex.mobibrevet.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.model.Trophy;
import com.selderex.mobibrevet.trophy.TrophiesDialogs;

import java.util.List;

public class TrophiesAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private final FragmentActivity activity;
	private final List<Trophy> trophies;

	/**
	 * Padding values are computed once with Constants.pxToDp from the activity, so that work is
	 * not repeated for each row.
	 */
	private final int paddingLeft;
	private final int paddingTop;
	private final int paddingRight;
	private final int paddingBottom;

	public TrophiesAdapter(FragmentActivity activity,
			LayoutInflater inflater,
			List<Trophy> trophies) {
		this.activity = activity;
		this.inflater = inflater;
		this.trophies = trophies;

		paddingLeft = Constants.pxToDp(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_LEFT, this.activity);
		paddingTop = Constants.pxToDp(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_TOP, this.activity);
		paddingRight = Constants.pxToDp(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_RIGHT, this.activity);
		paddingBottom = Constants.pxToDp(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_BOTTOM, this.activity);
	}

	@Override
	public int getCount() {
		return trophies.size();
	}

	@Override
	public Trophy getItem(int position) {
		return this.trophies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from the trophy itself, not from its position in the list.
		return this.trophies.get(position).getId();
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {

		// Each call inflates a new row, and convertView is ignored.
		View row = inflater.inflate(R.layout.trophies_list_item, parent, false);

		final Trophy trophy = getItem(position);
		
		TrophyHolder holder = new TrophyHolder();

		// trophy List Item Layout
		holder.trophyListItem = (LinearLayout) row.findViewById(R.id.trophies_list_item);
		holder.trophyListItem.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// Trophy title
	    holder.trophyTitle = (TextView) row.findViewById(R.id.trophy_title);
		holder.trophyTitle.setText(trophy.getName());

		// Trophy description
		holder.trophyDescription = (TextView) row.findViewById(R.id.trophy_description);
		holder.trophyDescription.setText(trophy.getDescription());

		// Trophy picto
		holder.trophyPicto = (ImageView) row.findViewById(R.id.trophy_picto);
		// The trophy name also serves as the image's content description.
		holder.trophyPicto.setContentDescription(trophy.getName());
		// The resource name carries its own "drawable/" type prefix, which is why getIdentifier is
		// later called with a null type. For a prefix "abc" this gives "drawable/abc_thm", or
		// "drawable/abc_thm_grey" when the trophy is locked.
		String pictoName = "drawable/" + trophy.getPictoPrefix() + "_thm";
		
		// Position 0, 2, 4 and so on use colorEven; odd positions use colorOdd.
		holder.trophyListItem.setBackgroundResource((position % 2 == 0) ? R.color.colorEven : R.color.colorOdd);

		if (trophy.isUnlocked()) {

			holder.trophyTitle.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
			holder.trophyDescription.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
        
        } else {
        	
        	holder.trophyTitle.setTextColor(activity.getResources().getColor(R.color.grayTrophyColor));
			holder.trophyDescription.setTextColor(activity.getResources().getColor(R.color.grayTrophyColor));

        	// The grey suffix is added before the identifier lookup, so the lookup has to stay
        	// after this branch.
        	pictoName += "_grey";
        }
        
		holder.trophyListItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				TrophiesDialogs.showTrophyDetails(activity, trophy);
				
			}
		});

		// Resolves the assembled name within the app's own package.
		int pictoResource = activity.getResources().getIdentifier(pictoName, null, activity.getPackageName());

		holder.trophyPicto.setImageDrawable(activity.getResources().getDrawable(pictoResource));
		
		row.setTag(holder);

		return row;
	}

	static class TrophyHolder {
		LinearLayout trophyListItem;
		TextView trophyTitle;
		TextView trophyDescription;
		ImageView trophyPicto;
	}

}
