/*
 * Caches the title, mark and row layout views of a test_list_item row, so ImctreeTestItemRow can
 * rebind a recycled view without looking them up again.
 */
package com.selderex.mobibrevet.row;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ImctreeTestItemHolder {

	private TextView txtTitle;
	private TextView txtMark;
	private LinearLayout rowView;

	public TextView getTxtTitle() {
		return txtTitle;
	}

	public void setTxtTitle(TextView txtTitle) {
		this.txtTitle = txtTitle;
	}

	public TextView getTxtMark() {
		return txtMark;
	}

	public void setTxtMark(TextView txtMark) {
		this.txtMark = txtMark;
	}

	public LinearLayout getLayout() {
		return rowView;
	}

	public void setLayout(LinearLayout rowView) {
		this.rowView = rowView;
	}

}
