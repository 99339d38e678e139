/*
 * A JProgressBar whose drawing is delegated to the ProgressCircleUI installed in the constructor.
 * It stores the colours and the centre icon that the UI is meant to paint with. The setters only
 * assign fields and trigger no repaint, and every value stays null until it is set.
 */
package de.dalredor.EVAClient.module.zeiterfassung.stechuhr.gui;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JProgressBar;

public class CircleProgressBar extends JProgressBar {

	private Color buttonColor;
	private Color stringColor;
	private Color progressBarColor;
	private Color progressBarSecondColor;
	private Icon centerIcon;

	public CircleProgressBar() {
		// Installing the custom UI here replaces the look-and-feel's default bar painter for every
		// instance.
		this.setUI(new ProgressCircleUI());
	}

	public Color getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(Color buttonColor) {
		this.buttonColor = buttonColor;
	}

	public Color getStringColor() {
		return stringColor;
	}

	public void setStringColor(Color stringColor) {
		this.stringColor = stringColor;
	}

	public Color getProgressBarColor() {
		return progressBarColor;
	}

	public void setProgressBarColor(Color progressBarColor) {
		this.progressBarColor = progressBarColor;
	}

	public Color getProgressBarSecondColor() {
		return progressBarSecondColor;
	}

	public void setProgressBarSecondColor(Color progressBarSecondColor) {
		this.progressBarSecondColor = progressBarSecondColor;
	}

	public Icon getCenterIcon() {
		return centerIcon;
	}

	public void setCenterIcon(Icon centerIcon) {
		this.centerIcon = centerIcon;
	}

}
