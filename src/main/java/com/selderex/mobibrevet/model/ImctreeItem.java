package com.selderex.mobibrevet.model;

/**
 * One entry of an imctree (page, sound, test, dictée or lexicon word).
 */
public class ImctreeItem implements ImctreeRow {

	private String imcdocId;
	private String title;
	private String duration; // déjà formatée dans le plist, ex. "5 min" ou "0:04"
	private String theme;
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

	public void setImcdocId(String imcdocId) {
		this.imcdocId = imcdocId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFormattedDuration() {
		return duration == null ? "" : duration;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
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
