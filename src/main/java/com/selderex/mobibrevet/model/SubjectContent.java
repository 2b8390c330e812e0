package com.selderex.mobibrevet.model;

/**
 * A kind of content of a subject (course, sounds, lexicon, tests...).
 */
public class SubjectContent {

	private final int index; // 0 cours, 1 sons, 2 lexique, 3 tests, 4 méthodo, 6 dictées
	private final String suffixe;
	private final String title;

	public SubjectContent(int index, String suffixe, String title) {
		this.index = index;
		this.suffixe = suffixe;
		this.title = title;
	}

	public int getIndex() {
		return index;
	}

	public String getSuffixe() {
		return suffixe;
	}

	public String getTitle() {
		return title;
	}
}
