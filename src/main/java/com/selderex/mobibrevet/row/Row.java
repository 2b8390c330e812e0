/*
 * Contract for a list row: builds or rebinds its view, and reports its type and model.
 */
package com.selderex.mobibrevet.row;

import android.view.View;

import com.selderex.mobibrevet.model.ImctreeRow;

public interface Row {
	public View getView(View view, int position);

	public int getViewType();

	public ImctreeRow getImctreeRow();
}
