/*
 * Carries the outcome of an operation as a State, an optional payload and the title, subtitle and
 * HTML text of an error dialog. Constructors without message arguments keep the generic default
 * texts. showErrorMessage shows the texts in a warning or error dialog for any state other than
 * SUCCESS, and getFormattedErrorMessage encodes the same content as one separated string.
 */
package de.dalredor.EVAClient.module.epa2.object;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;

import java.awt.Component;
import java.util.logging.Level;

public class Result {
	private Object result;

	private final String errorMessageTitle = "Elektronische Patientenakte";
	private String errorMessageSubTitle = "Unerwarteter Fehler";
	/**
	 * Default text kept by the payload and boolean constructors, so Result(false) shows this
	 * generic request to report the error.
	 */
	private String errorMessage = "<html><span/>Bitte informieren Sie Beispielsoft über das Auftreten dieses Fehlers." +
			"<br><br>" +
			"Beantworten Sie dafür bitte folgende Fragen:" +
			"<br>" +
			"<ul>" +
			"<li>Wann tritt der Fehler auf?</li>" +
			"<li>Bei welcher EVA-Version tritt der Fehler auf?</li>" +
			"<li>Ist Ihnen sonst noch etwas aufgefallen (langsam, hängt sich auf...) ?</li>" +
			"</ul>" +
			"<br>" +
			"Wir danken Ihnen für Ihre Hilfe, den Fehler zu beheben!" +
			"</html>";


	private final State state;

	/**
	 * errorMessage must be non-null, since both display methods call startsWith and endsWith on
	 * it.
	 */
	public Result(String errorMessageSubTitle, String errorMessage, State state, Object result) {
		this.errorMessageSubTitle = errorMessageSubTitle;
		this.errorMessage = errorMessage;

		this.state = state;
		this.result = result;
	}
	public Result(String errorMessageSubTitle, String errorMessage, State state) {
		this(errorMessageSubTitle, errorMessage, state, null);
	}

	public Result(String errorMessageSubTitle, String errorMessage) {
		this(errorMessageSubTitle, errorMessage, State.ERROR);
	}
	public Result(Object result) {
		this.result = result;
		state = State.SUCCESS;
	}
	/**
	 * Payload stays null; WARNING can only come from the message constructors.
	 */
	public Result(boolean success) {
		state = success ? State.SUCCESS : State.ERROR;
	}
	public Result() {
		this(true);
	}

	public boolean isSuccess() {
		return state == State.SUCCESS;
	}
	public boolean isWarning() {
		return state == State.WARNING;
	}
	public boolean isError() {
		return state == State.ERROR;
	}

	public Object getResult() {
		return result;
	}
	public State getState() {
		return state;
	}

	public void showErrorMessage(EVAClientInterface evaClient, Component parent) {
		if (state != State.SUCCESS) {
			// Index 2 of the stack trace is the method that called showErrorMessage; the length
			// check covers shorter traces.
			evaClient.getLogger().log(Level.FINE, "Zeige Fehlernachricht an; Aufruf von: " + (Thread.currentThread().getStackTrace().length >= 3 ? Thread.currentThread().getStackTrace()[2] : "unbekannt"));

			// Wraps the message in place, so later getErrorMessage calls return the wrapped text;
			// "Fehler" becomes "<html>Fehler</html>".
			if (!errorMessage.startsWith("<html>")) errorMessage = "<html>" + errorMessage;
			if (!errorMessage.endsWith("</html>")) errorMessage += "</html>";

			// Dialogtyp: 1 = Warnung, 2 = Fehler
			EvaOkDialog.getInstance(evaClient).showDialog(parent, null, (state == State.WARNING ? 1 : 2), errorMessageTitle, errorMessageSubTitle, errorMessage);
		}
	}

	public String getErrorMessageTitle() {
		return errorMessageTitle;
	}
	public String getErrorMessageSubTitle() {
		return errorMessageSubTitle;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Formatiert die Fehlermeldung als durch Feldtrenner (0x1F) getrennte Zeichenkette aus Dialogtyp, Titel, Untertitel und Nachricht.
	 * @return die formatierte Fehlermeldung
	 */
	public String getFormattedErrorMessage() {
		// Builds the text without changing the field, and every state except WARNING, SUCCESS
		// included, yields type 2. A WARNING with subtitle X and message Y gives 1, the title, X
		// and <html>Y</html>, joined by 0x1F.
		return (state == State.WARNING ? 1 : 2) + "\u001f" + errorMessageTitle +
				"\u001f" + errorMessageSubTitle +
				"\u001f" + (!errorMessage.startsWith("<html>") ? "<html>" : "") + errorMessage +
				(!errorMessage.endsWith("</html>") ? "</html>" : "");
	}

	public enum State {
		SUCCESS,
		WARNING,
		ERROR,
	}
}
