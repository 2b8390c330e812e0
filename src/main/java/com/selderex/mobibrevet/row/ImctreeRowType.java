/*
 * Row kinds; getViewType returns their ordinal as the list view type.
 */
package com.selderex.mobibrevet.row;

public enum ImctreeRowType {

	SECTION_ROW, ITEM_ROW, SEPARATOR_ROW

}
