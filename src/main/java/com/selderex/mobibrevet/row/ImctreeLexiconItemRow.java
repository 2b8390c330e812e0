/*
 * Builds a lexicon entry with the same imctree_item layout and ImctreeItemHolder as
 * ImctreeItemRow, but binds only the check icon, the title and the background. The time view and
 * the text colours are not touched, so they keep whatever the layout or a recycled view already
 * has. The checked state and the last-row flag are fixed at construction.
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

public class ImctreeLexiconItemRow implements Row {

	private final LayoutInflater inflater;
	private final Context context;
	private final ImctreeItem item;
	private final boolean isChecked;
	/**
	 * Given directly by the caller, unlike ImctreeItemRow, which compares position with a row
	 * count.
	 */
	private final boolean isLastRow;
	private Subject subject;

	public ImctreeLexiconItemRow(LayoutInflater inflater, Context context, ImctreeItem item, boolean isChecked, boolean isLastRow,
			Subject subject) {
		this.inflater = inflater;
		this.context = context;
		this.item = item;
		this.isChecked = isChecked;
		this.isLastRow = isLastRow;
		this.subject = subject;
	}

	@Override
	public View getView(View convertView, int position) {

		View view = convertView;
		ImctreeItemHolder holder;
		if (convertView == null) {
			// Inflated without a parent; the fixed row-height parameters set below take the place
			// of those from the XML root.
			ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.imctree_item, null);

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

		// Both branches set the icon, so a recycled view never keeps another row's check mark.
		if (isChecked) {
			holder.getImgCheck().setImageResource(R.drawable.picto_darkblue_check);
		} else {
			holder.getImgCheck().setImageResource(R.drawable.transparent);
		}

		holder.getTxtTitle().setText(item.getTitle());

		// Even positions get colorEven and odd ones get colorOdd; for example, position 1 gets
		// colorOdd.
		if ((position % 2) == 0) {
			if (isLastRow) {
				holder.getLayout().setBackgroundResource(R.color.colorEven);

			} else {
				holder.getLayout().setBackgroundResource(R.color.colorEven);

			}
		} else {
			if (isLastRow) {
				holder.getLayout().setBackgroundResource(R.color.colorOdd);
			} else {
				holder.getLayout().setBackgroundResource(R.color.colorOdd);
			}
		}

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
}
