package com.selderex.mobibrevet.model;

/**
 * One entry of an imctree (page, sound, test, dictée or lexicon word).
 */
public class ImctreeItem implements ImctreeRow {

	private String imcdocId;
	private String title;
	private String duration; // déjà formatée (plist, ou soundDurations pour un son), ex. "5 min" ou "0:04"
	private Integer mark;
	private Integer maxMark;
	private boolean isPlaying = false;

	public ImctreeItem(String imcdocId, String title, String duration) {
		this.imcdocId = imcdocId;
		this.title = title;
		this.duration = duration;
	}

	@Override
	public boolean isItem() {
		return true;
	}

	public String getImcdocId() {
		return imcdocId;
	}

	public String getTitle() {
		return title;
	}

	public String getFormattedDuration() {
		return duration == null ? "" : duration;
	}

	public void setMark(Integer mark) {
		this.mark = mark;
	}

	public void setMaxMark(Integer maxMark) {
		this.maxMark = maxMark;
	}

	/** "mark/maxMark", or "-" while the test has no stored result. */
	public String getFormattedMark() {
		if (mark == null || maxMark == null || maxMark == 0) return "-";
		return mark + "/" + maxMark;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
}
