package com.selderex.mobibrevet.row;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches the views of an imctree section row. The layout may stay null.
 */
public class ImctreeSectionHolder {

	private LinearLayout rowView;
	private TextView txtTitle;

	public LinearLayout getLayout() {
		return rowView;
	}

	public void setLayout(LinearLayout rowView) {
		this.rowView = rowView;
	}

	public TextView getTxtTitle() {
		return txtTitle;
	}

	public void setTxtTitle(TextView txtTitle) {
		this.txtTitle = txtTitle;
	}
}
