/*
 * Builds a test result row from test_list_item that shows the item's title and formatted mark,
 * caching the child views in an ImctreeTestItemHolder on the view tag. The row background
 * alternates by position, while the drawable behind the mark column marks the end of the list. It
 * shares the ITEM_ROW view type with the other item rows.
 */
package com.selderex.mobibrevet.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.model.ImctreeItem;
import com.selderex.mobibrevet.model.ImctreeRow;
import com.selderex.mobibrevet.model.Subject;

public class ImctreeTestItemRow implements Row {

	private final LayoutInflater inflater;
	private final Context context;
	private final ImctreeItem item;
	/**
	 * Row count from the caller; the row at position nbRows - 1 is treated as the last one.
	 */
	private final int nbRows;
	private Subject subject;

	public ImctreeTestItemRow(LayoutInflater inflater, Context context, ImctreeItem item, int nbRows, Subject subject) {
		this.inflater = inflater;
		this.context = context;
		this.item = item;
		this.nbRows = nbRows;
		this.subject = subject;
	}

	@Override
	public View getView(View convertView, int position) {

		View view = convertView;
		ImctreeTestItemHolder holder;

		if (convertView == null) {
			// Inflated without a parent; the fixed parameters set at the end give the height.
			ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.test_list_item, null);

			holder = new ImctreeTestItemHolder();
			holder.setLayout((LinearLayout) viewGroup.findViewById(R.id.test_item));
			holder.setTxtTitle((TextView) viewGroup.findViewById(R.id.test_item_text));
			holder.setTxtMark((TextView) viewGroup.findViewById(R.id.test_item_mark));

			viewGroup.setTag(holder);
			view = viewGroup;

		} else {
			holder = (ImctreeTestItemHolder) convertView.getTag();
		}

		holder.getTxtTitle().setText(item.getTitle());
		holder.getTxtMark().setText(item.getFormattedMark());

		boolean isLastChild = false;
		if (position == nbRows - 1) {
			isLastChild = true;
		}

		// The row colour follows parity and the mark drawable follows last-row status. With nbRows
		// 4, position 3 gets colorOdd and bkgrd_right_column_footer, while position 2 gets
		// colorEven and bkgrd_right_column_middle.
		if ((position % 2) == 0) {
			if (isLastChild) {
				holder.getLayout().setBackgroundResource(R.color.colorEven);
				holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_footer);
			} else {
				holder.getLayout().setBackgroundResource(R.color.colorEven);
				holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_middle);
			}
		} else {

			if (isLastChild) {
				holder.getLayout().setBackgroundResource(R.color.colorOdd);
				holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_footer);
			} else {
				holder.getLayout().setBackgroundResource(R.color.colorOdd);
				holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_middle);
			}
		}
		// Same fixed height as the other item rows.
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
