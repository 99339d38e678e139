/*
 * Mutable record of one FIB4 calculation: the age, the three lab values with their own dates, the
 * computed score and its level, the lab data type chosen for each value, and the options for
 * filing the result. The only logic is in setGlobalDate, which pushes one date onto all three
 * value dates. Setting a single value date leaves the other dates and the global date untouched.
 */
package de.dalredor.EVAClient.module.fibvier.util;

import java.time.LocalDate;
import java.util.TreeMap;

public class FibData {

	private int age;
	private double got;
	private double gpt;
	private double thromb;
	private double score;
	private ScoreLevel scoreLevel;
	/**
	 * Gemeinsames Datum aller Werte; beim Setzen werden die Einzeldaten
	 * ebenfalls auf dieses Datum gesetzt
	 */
	private LocalDate globalDate;
	private LocalDate gotDate;
	private LocalDate gptDate;
	private LocalDate thrombDate;

	/**
	 * Ordered by FibDatentyp declaration order (GOT, GPT, THROMB); holds the Labordatentyp
	 * assigned to each of the three values.
	 */
	private TreeMap<FibDatentyp, Labordatentyp> settings;

	private String textGroup;
	private String filedText;
	private boolean fileInterpretation;

	/**
	 * Starts an empty calculation: the three lab values are -1 until set, score stays 0.0,
	 * scoreLevel stays null, and settings is a new empty map.
	 */
	public FibData(int age, LocalDate globalDate) {

		this.age = age;
		this.globalDate = globalDate;
		this.gotDate = globalDate;
		this.gptDate = globalDate;
		this.thrombDate = globalDate;
		this.got = -1;
		this.gpt = -1;
		this.thromb = -1;
		settings = new TreeMap<>();
		// Same filing defaults as the other constructor: text group "LA", empty filed text,
		// interpretation filed.
		textGroup = "LA";
		this.filedText = "";
		fileInterpretation = true;

	}

	/**
	 * Stores the settings map as given, without copying, so later changes to the caller's map show
	 * up here; a null map is stored as null.
	 */
	public FibData(int age, double got, double gpt, double thromb, LocalDate globalDate,
			TreeMap<FibDatentyp, Labordatentyp> settings) {
		this.age = age;
		this.got = got;
		this.gpt = gpt;
		this.thromb = thromb;
		this.globalDate = globalDate;
		this.gotDate = globalDate;
		this.gptDate = globalDate;
		this.thrombDate = globalDate;

		this.settings = settings;
		textGroup = "LA";
		this.filedText = "";
		fileInterpretation = true;

	}

	/**
	 * @return the age
	 */
	public int getAge() {
		return age;
	}

	/**
	 * @param age the age to set
	 */
	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * @return the got
	 */
	public double getGot() {
		return got;
	}

	/**
	 * @param got the got to set
	 */
	public void setGot(double got) {
		this.got = got;
	}

	/**
	 * @return the gpt
	 */
	public double getGpt() {
		return gpt;
	}

	/**
	 * @param gpt the gpt to set
	 */
	public void setGpt(double gpt) {
		this.gpt = gpt;
	}

	/**
	 * @return the thromb
	 */
	public double getThromb() {
		return thromb;
	}

	/**
	 * @param thromb the thromb to set
	 */
	public void setThromb(double thromb) {
		this.thromb = thromb;
	}

	/**
	 * @return the score
	 */
	public double getScore() {
		return score;
	}

	/**
	 * @param score the score to set
	 */
	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * @return the scoreLevel
	 */
	public ScoreLevel getScoreLevel() {
		return scoreLevel;
	}

	/**
	 * @param scoreLevel the scoreLevel to set
	 */
	public void setScoreLevel(ScoreLevel scoreLevel) {
		this.scoreLevel = scoreLevel;
	}

	public LocalDate getGlobalDate() {
		return globalDate;
	}

	/**
	 * Overwrites all three value dates, so dates set earlier through setGotDate, setGptDate or
	 * setThrombDate are lost. Call the single setters after this one to keep those dates
	 * different.
	 */
	public void setGlobalDate(LocalDate globalDate) {
		this.globalDate = globalDate;
		this.gotDate = globalDate;
		this.gptDate = globalDate;
		this.thrombDate = globalDate;
	}

	public LocalDate getGotDate() {
		return gotDate;
	}

	public void setGotDate(LocalDate gotDate) {
		this.gotDate = gotDate;
	}

	public LocalDate getGptDate() {
		return gptDate;
	}

	public void setGptDate(LocalDate gptDate) {
		this.gptDate = gptDate;
	}

	public LocalDate getThrombDate() {
		return thrombDate;
	}

	public void setThrombDate(LocalDate thrombDate) {
		this.thrombDate = thrombDate;
	}

	public String getFiledText() {
		return filedText;
	}

	public String getTextGroup() {
		return textGroup;
	}

	public void setTextGroup(String textGroup) {
		this.textGroup = textGroup;
	}

	public void setFiledText(String filedText) {
		this.filedText = filedText;
	}

	public boolean isFileInterpretation() {
		return fileInterpretation;
	}

	public void setFileInterpretation(boolean fileInterpretation) {
		this.fileInterpretation = fileInterpretation;
	}

	public void setSettings(TreeMap<FibDatentyp, Labordatentyp> settings) {
		this.settings = settings;
	}

	public TreeMap<FibDatentyp, Labordatentyp> getSettings() {
		return settings;
	}

	/**
	 * Shows only score and filedText, for example FibData{score=0.0, filedText=} for a fresh
	 * instance.
	 */
	@Override
	public String toString() {
		return "FibData{" + "score=" + score + ", filedText=" + filedText + '}';
	}

}
