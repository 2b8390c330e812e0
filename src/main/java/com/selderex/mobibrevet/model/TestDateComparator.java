/*
 * Orders exams by Date.compareTo, so equal dates compare as 0. Neither date may be null.
 */
package com.selderex.mobibrevet.model;

import java.util.Comparator;

/**
 * Sorts exams by ascending date.
 */
public class TestDateComparator implements Comparator<TestDate> {

	@Override
	public int compare(TestDate lhs, TestDate rhs) {
		return lhs.getDate().compareTo(rhs.getDate());
	}
}
