/*
 * One trophy row: its id, name, description and picture prefix are final, and only the unlocked
 * flag can change. Changing the flag here updates the in-memory object only and does not write to
 * the database.
 */
package com.selderex.mobibrevet.model;

/**
 * A trophy of the trophies database.
 */
public class Trophy {

	private final int id;
	private final String name;
	private final String description;
	private final String pictoPrefix; // drawable <prefix>_thm ou <prefix>_thm_grey
	private boolean unlocked;

	public Trophy(int id, String name, String description, String pictoPrefix, boolean unlocked) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.pictoPrefix = pictoPrefix;
		this.unlocked = unlocked;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPictoPrefix() {
		return pictoPrefix;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}
}
