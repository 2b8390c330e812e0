package com.selderex.mobibrevet.model;

import java.util.List;

/**
 * One group of revision choices (subject, duration or priority).
 */
public class TrainingChoice {

	private final String title;
	private final String noneChoice; // libellé affiché tant que rien n'est choisi
	private final List<String> choices;

	public TrainingChoice(String title, String noneChoice, List<String> choices) {
		this.title = title;
		this.noneChoice = noneChoice;
		this.choices = choices;
	}

	public String getTitle() {
		return title;
	}

	public String getNoneChoice() {
		return noneChoice;
	}

	public List<String> getChoices() {
		return choices;
	}
}
