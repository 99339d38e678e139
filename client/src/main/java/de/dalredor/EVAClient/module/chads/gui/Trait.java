/*
 * Mutable value object for one scoring criterion: a German and an English title plus the points it
 * adds to the sum. StringProvider.provideTraits creates the fixed set of them.
 */
package de.dalredor.EVAClient.module.chads.gui;

public class Trait {

	private String titleGerman;
	private String titleEnglish;
	private int score;

	public Trait(String titleGerman, String titleEnglish, int score) {
		this.titleGerman = titleGerman;
		this.titleEnglish = titleEnglish;
		this.score = score;
	}

	public String getTitleGerman() {
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	public String getTitleEnglish() {
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
