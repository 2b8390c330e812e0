package com.selderex.mobibrevet.data;

import java.util.Date;

/**
 * A row of the content_progress table: one content viewed or answered.
 */
public class ContentProgress {

	private Date date;
	private String subjectId;
	private String imcdocId;
	private String contentId; // "1" pour une page ou un son, l'id de la question pour un test
	private String contentType; // "page", "sound" ou "test"

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getImcdocId() {
		return imcdocId;
	}

	public void setImcdocId(String imcdocId) {
		this.imcdocId = imcdocId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
