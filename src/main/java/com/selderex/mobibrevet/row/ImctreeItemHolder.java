/*
 * Plain holder for four views of one imctree item row: the row layout, the title, the time and the
 * check image. Each has a getter and setter pair. The layout accessors are named getLayout and
 * setLayout, although the field is rowView.
 */
package com.selderex.mobibrevet.row;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches the views of an imctree item row so that recycled rows skip findViewById.
 */
public class ImctreeItemHolder {

	private LinearLayout rowView;
	private TextView txtTitle;
	private TextView txtTime;
	private ImageView imgCheck;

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

	public TextView getTxtTime() {
		return txtTime;
	}

	public void setTxtTime(TextView txtTime) {
		this.txtTime = txtTime;
	}

	public ImageView getImgCheck() {
		return imgCheck;
	}

	public void setImgCheck(ImageView imgCheck) {
		this.imgCheck = imgCheck;
	}
}
