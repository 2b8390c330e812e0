/*
 * Builds a blank spacer row from imctree_separator. It has nothing to bind, so it needs no holder,
 * and it maps to no model row.
 */
package com.selderex.mobibrevet.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.model.ImctreeRow;

public class ImctreeSeparatorRow implements Row {

	private final LayoutInflater inflater;
	private final Context context;

	public ImctreeSeparatorRow(LayoutInflater inflater, Context context) {
		this.inflater = inflater;
		this.context = context;
	}

	@Override
	public View getView(View convertView, int position) {

		View view = convertView;
		// A recycled view is returned as it is, with only its height set again.
		if (convertView == null) {
			view = inflater.inflate(R.layout.imctree_separator, null);

		}

		// Fixed spacer height, TREE_SEPARATOR_HEIGHT through Constants.pxToDp.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Constants.pxToDp(Constants.TREE_SEPARATOR_HEIGHT, context));
		view.setLayoutParams(params);

		return view;
	}

	@Override
	public int getViewType() {

		return ImctreeRowType.SEPARATOR_ROW.ordinal();
	}

	@Override
	public ImctreeRow getImctreeRow() {

		// A separator has no model behind it, so callers of getImctreeRow must allow for null.
		return null;
	}

}
