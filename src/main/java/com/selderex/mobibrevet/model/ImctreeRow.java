package com.selderex.mobibrevet.model;

/**
 * Common type of the rows of an imctree: an item or a section.
 */
public interface ImctreeRow {

	/** True for an ImctreeItem, false for an ImctreeSection. */
	boolean isItem();
}
