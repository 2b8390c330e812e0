/*
 * Builds one playable entry of a tree list from the imctree_item layout. It reuses a recycled view
 * when one is given and caches the child views in an ImctreeItemHolder stored as the view's tag.
 * Every call rebinds the title, the optional duration, the state colour and icon, and the
 * background, so a recycled view shows nothing from its previous row. setIsChecked changes the
 * state that the next getView reads.
 */
package com.selderex.mobibrevet.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.Subject;

public class ImctreeItemRow implements Row {

	private final LayoutInflater inflater;
	private final Context context;
	private final ImctreeItem item;
	/**
	 * Not final, because setIsChecked updates it after construction.
	 */
	private boolean isChecked;
	private final boolean withTime;
	/**
	 * Total row count passed in by the caller, compared with position to find the last row.
	 */
	private final int nbRows;
	private Subject subject;

	public ImctreeItemRow(LayoutInflater inflater, Context context, ImctreeItem item, boolean withTime, boolean isChecked,
			int nbRows, Subject subject) {
		this.inflater = inflater;
		this.context = context;
		this.item = item;
		this.withTime = withTime;
		this.isChecked = isChecked;
		this.nbRows = nbRows;
		this.subject = subject;
	}

	@Override
	public View getView(View convertView, int position) {

		View view = convertView;
		ImctreeItemHolder holder;
		ViewGroup viewGroup;
		if (convertView == null) {
			// Inflated without a parent, so the layout parameters of the XML root are not applied;
			// the fixed parameters set at the end supply them.
			viewGroup = (ViewGroup) inflater.inflate(R.layout.imctree_item, null);

			holder = new ImctreeItemHolder();
			holder.setLayout((LinearLayout) viewGroup.findViewById(R.id.imctree_item));
			holder.setTxtTitle((TextView) viewGroup.findViewById(R.id.imctree_item_text));
			holder.setTxtTime((TextView) viewGroup.findViewById(R.id.imctree_item_time));
			holder.setImgCheck((ImageView) viewGroup.findViewById(R.id.imctree_item_check_icon));

			viewGroup.setTag(holder);
			view = viewGroup;

		} else {
			holder = (ImctreeItemHolder) convertView.getTag();
		}

		// This only hides the time view; the VISIBLE call further down brings it back when a
		// recycled view was hidden earlier by a row without time.
		if (!withTime) {
			holder.getTxtTime().setVisibility(View.GONE);
		}

		// Playing takes precedence over checked, so a playing item that is also checked shows
		// playingSoundColor and picto_bluehp. Every branch sets all three properties, so no state
		// leaks between recycled views.
		if (item.isPlaying()) {
			holder.getTxtTitle().setTextColor(context.getResources().getColor(R.color.playingSoundColor));
			holder.getTxtTime().setTextColor(context.getResources().getColor(R.color.playingSoundColor));
			holder.getImgCheck().setImageResource(R.drawable.picto_bluehp);
		} else if (isChecked) {
			holder.getTxtTitle().setTextColor(context.getResources().getColor(R.color.mainTextColor));
			holder.getTxtTime().setTextColor(context.getResources().getColor(R.color.mainTextColor));
			holder.getImgCheck().setImageResource(R.drawable.picto_darkblue_check);
		} else {
			holder.getTxtTitle().setTextColor(context.getResources().getColor(R.color.mainTextColor));
			holder.getTxtTime().setTextColor(context.getResources().getColor(R.color.mainTextColor));
			holder.getImgCheck().setImageResource(R.drawable.transparent);
		}

		holder.getTxtTitle().setText(item.getTitle());
		if (withTime) {
			holder.getTxtTime().setVisibility(View.VISIBLE);
			holder.getTxtTime().setText(item.getFormattedDuration());
		}

		boolean isLastChild = false;
		if (position == nbRows - 1) {
			isLastChild = true;
		}

		// Backgrounds alternate by list position: positions 0, 2 and 4 get colorEven, and 1, 3 and
		// 5 get colorOdd. For example, position 3 gets colorOdd whether or not it is the last row.
		if ((position % 2) == 0) {
			if (isLastChild) {
				holder.getLayout().setBackgroundResource(R.color.colorEven);
			} else {
				holder.getLayout().setBackgroundResource(R.color.colorEven);
			}
		} else {
			if (isLastChild) {
				holder.getLayout().setBackgroundResource(R.color.colorOdd);
			} else {
				holder.getLayout().setBackgroundResource(R.color.colorOdd);
			}
		}

		// Every item row gets the same fixed height, TREE_ROW_HEIGHT through Constants.pxToDp.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Constants.pxToDp(Constants.TREE_ROW_HEIGHT, context));
		view.setLayoutParams(params);

		return view;
	}

	@Override
	public int getViewType() {

		return ImctreeRowType.ITEM_ROW.ordinal();
	}

	@Override
	public ImctreeRow getImctreeRow() {
		return item;
	}

	/**
	 * Called when the item's sound has finished: checked, it no longer shows as playing. The view
	 * changes on the next getView call.
	 */
	public void setIsChecked(boolean checked) {
		this.isChecked = checked;
		// Unchecking leaves the playing flag as it is.
		if (checked) item.setIsPlaying(false);
	}

}
