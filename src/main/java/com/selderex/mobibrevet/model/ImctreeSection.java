package com.selderex.mobibrevet.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of imctree items.
 */
public class ImctreeSection implements ImctreeRow {

	private String title;
	private final List<ImctreeItem> rows = new ArrayList<ImctreeItem>();

	public ImctreeSection() {
	}

	@Override
	public boolean isItem() {
		return false;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Never null; add items to it directly. */
	public List<ImctreeItem> getRows() {
		return rows;
	}
}
