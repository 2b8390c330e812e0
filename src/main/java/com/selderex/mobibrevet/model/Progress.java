package com.selderex.mobibrevet.model;

/**
 * Number of viewed items out of the items of one content.
 */
public class Progress {

	private int currentProgress;
	private final int maxProgress;

	public Progress(int current, int max) {
		this.currentProgress = current;
		this.maxProgress = max;
	}

	/** Adds newly viewed items; returns true when the count changed. */
	public boolean addToCurrentProgress(int progress) {
		currentProgress += progress;
		return progress != 0;
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

	public int getCurrentProgress() {
		return currentProgress;
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	/** Truncated percentage, 0 when there is nothing to view. */
	public int getProgressPerCent() {
		return maxProgress > 0 ? currentProgress * 100 / maxProgress : 0;
	}
}
