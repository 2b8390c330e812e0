package com.selderex.mobibrevet.model;

import java.util.List;

/**
 * A subject from subjects.plist, with its resolved resource ids.
 */
public class Subject {

	private final String id;
	private final String title;
	private final String dbPrefix;
	private final String iconCode;
	private final int iconResourceIdentifier; // R.string de l'icône, 0 si absente
	private final Integer colorResource1;
	private final Integer colorResource2;
	private final List<Integer> subCategories; // positions dans PListTools.getSubjectContents()

	public Subject(String id, String title, String dbPrefix, String iconCode, int iconResourceIdentifier,
			Integer colorResource1, Integer colorResource2, List<Integer> subCategories) {
		this.id = id;
		this.title = title;
		this.dbPrefix = dbPrefix;
		this.iconCode = iconCode;
		this.iconResourceIdentifier = iconResourceIdentifier;
		this.colorResource1 = colorResource1;
		this.colorResource2 = colorResource2;
		this.subCategories = subCategories;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDbPrefix() {
		return dbPrefix;
	}

	public String getIconCode() {
		return iconCode;
	}

	public int getIconResourceIdentifier() {
		return iconResourceIdentifier;
	}

	/** Colour 1 (header) or 2 (section); null for any other index or when unset. */
	public Integer getColorResource(int index) {
		if (index == 1) return colorResource1;
		if (index == 2) return colorResource2;
		return null;
	}

	public List<Integer> getSubCategories() {
		return subCategories;
	}
}
