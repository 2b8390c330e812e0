/*
 * Immutable pair of an exam title and its date. toString shows the date in French day/month/year
 * form.
 */
package com.selderex.mobibrevet.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An exam of the calendar and its date.
 */
public class TestDate {

	private final String title;
	private final Date date;

	public TestDate(String title, Date date) {
		this.title = title;
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	/** Ex. "Français : 26/06/2014". */
	@Override
	public String toString() {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		return title + " : " + new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(date);
	}
}
