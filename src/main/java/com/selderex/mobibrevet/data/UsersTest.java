/*
 * Holds one stored test-question result: the subject, test and question it belongs to, when it was
 * saved, and its score fields, with plain accessors and no checks on the values.
 */
package com.selderex.mobibrevet.data;

import java.util.Date;

/**
 * A row of the users_test table: the result of one test question.
 */
public class UsersTest {

	/**
	 * The same Date object is stored and returned, so changing it later also changes this row.
	 */
	private Date date;
	private String subjectId;
	private String imcdocId;
	private String contentId; // id de la question
	private int coefficient; // nombre de questions du test
	private int point; // sur 20
	private int maximum;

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

	public int getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(int coefficient) {
		this.coefficient = coefficient;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
}
