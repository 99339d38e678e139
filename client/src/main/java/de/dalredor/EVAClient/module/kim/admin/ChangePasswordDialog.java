/*
 * A modal Swing dialog that changes the password of a KIM account and then stores the new password
 * locally, plus two static HTTP helpers that return a StandardResponse instead of throwing on
 * network or JSON failures. showComponents checks the account and asks before going on for a
 * username without "@dgn", then builds the form and shows it. The save handler validates the
 * input, builds a PasswordRequest1_5 and runs a SwingWorker inside a ProgressDialog. The worker
 * calls amChangePassword, a POST to the "changepwd" path, unless the dgnApiUsable field says to
 * skip it; on success the password is written through AccountOverviewDialog.insertPassword.
 * partnerResetPassword is a separate PUT to "reset" that authenticates with an API key and is not
 * called in this file.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.owlike.genson.Genson;
import com.owlike.genson.JsonBindingException;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.am.PasswordRequest1_5;
import de.dalredor.EVAClient.module.kim.admin.am.StandardResponse;
import de.dalredor.EVAClient.module.kim.admin.partner.ResetRequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ChangePasswordDialog extends JDialog {

	/**
	 * Set to true at the start of each showComponents call and to false once the user agrees to
	 * enter a new password for a non-DGN account; the worker reads it on its background thread
	 * when Save is pressed.
	 */
	private boolean dgnApiUsable;

	/**
	 * Only sets up the empty modal dialog; showComponents must be called afterwards to build the
	 * form and make it visible.
	 */
	public ChangePasswordDialog() {
		super(KIM.evaClient.getMainFrame(), true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Passwort ändern");
	}


	/**
	 * Returns without showing anything when the account is null, when its username is empty, or
	 * when a non-DGN user declines; otherwise it blocks until the modal dialog is closed.
	 */
	public void showComponents(Account ad) {
		if (ad == null)
			return;

		float skalierung = KIM.evaClient.getFontSizeFactor();
		// Field sizes grow with the font factor, e.g. a factor of 1.5 gives 375 x 45 pixels, with
		// the casts truncating any fraction.
		Dimension inputDimension = new Dimension((int)(250*skalierung), (int)(30*skalierung));

		// Reset here so that a false value left by an earlier call on this dialog does not carry
		// over.
		dgnApiUsable = true;

		// Username
		JLabel lblUsername = new JLabel("KIM-Mailadresse:");
		lblUsername.setPreferredSize(inputDimension);
		String savedUsername = ad.getUsername();
		// The error dialog is shown before any component is added, so this dialog itself never
		// becomes visible in this case.
		if (savedUsername == null || savedUsername.isEmpty()) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null,
					2, "KIM", "Passwort ändern", "Der Benutzername ist nicht gesetzt.");
			return;
		}

		JTextField txfUsername = new JTextField(savedUsername);
		txfUsername.setPreferredSize(inputDimension);
		txfUsername.setEnabled(false);

		// A plain substring test, so "@dgn" anywhere in the username counts as a DGN account.
		if (!savedUsername.contains("@dgn")) {
			String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(KIM.evaClient.getMainFrame(), null, "KIM", "Passwort ändern",
					"<html>Es handelt sich nicht um ein DGN-Benutzerkonto.<br>Bitte benutzen Sie zunächst das Programm, mit dem das Benutzerkonto verwaltet wird, um das Passwort zu ändern<br>und tragen Sie das neue Passwort dann hier ein.<br>Wollen Sie das neue Passwort jetzt eintragen?</html>",
					"1", false, null);
			// Only the answer "2" continues; a null answer (dialog closed) or any other value ends
			// the method without showing the form.
			if (answer == null || !answer.equals("2")) {
				return;
			}
			// changePassword without using DGN-API
			dgnApiUsable = false;
		}

		// Passwort
		JLabel lblPassword = new JLabel("altes KIM-Benutzerpasswort:");

		JPasswordField pwfPassword = new JPasswordField();
		pwfPassword.setPreferredSize(inputDimension);

		// neues Passwort
		JLabel lblNewPin = new JLabel("neues Passwort:");

		JPasswordField pwfNewPin = new JPasswordField();
		pwfNewPin.setPreferredSize(inputDimension);

		// Passwortbestätigung
		JLabel lblNewPin2 = new JLabel("Bestätigung neues Passwort:");

		JPasswordField pwfNewPin2 = new JPasswordField();
		pwfNewPin2.setPreferredSize(inputDimension);

		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();
		formPanel.setLayout(gridBag);
		// Border and insets also scale, e.g. factor 1.5 gives a border of 7 (7.5 truncated) and
		// insets of 3.
		int borderwidth = (int)(5*skalierung);
		EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
		formPanel.setBorder(eb);

		int inset = (int)(2*skalierung);
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);
		constr.weightx = 1.0;
		constr.fill = GridBagConstraints.BOTH;

		// Each label and its field share one row because gridy is read before the post-increment,
		// so the four pairs fill rows 0 to 3.
		int row = 0;
		constr.gridx = 0;
		constr.gridy = row;
		// Reusing and changing the single constr object is fine, because GridBagLayout keeps its
		// own copy of the constraints for each component.
		gridBag.setConstraints(lblUsername, constr);
		formPanel.add(lblUsername, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfUsername, constr);
		formPanel.add(txfUsername, constr);

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 1;
		gridBag.setConstraints(lblPassword, constr);
		formPanel.add(lblPassword, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(pwfPassword, constr);
		formPanel.add(pwfPassword, constr);

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblNewPin, constr);
		formPanel.add(lblNewPin, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(pwfNewPin, constr);
		formPanel.add(pwfNewPin, constr);

		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblNewPin2, constr);
		formPanel.add(lblNewPin2, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(pwfNewPin2, constr);
		formPanel.add(pwfNewPin2, constr);

		JButton btnSpeichern = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
		JButton btnAbb = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnSpeichern);
		buttonPanel.add(btnAbb);

		// Enter on the focused Cancel button also closes the dialog; only Enter is bound, not
		// Escape.
		btnAbb.addActionListener(e -> dispose());
		btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnAbb.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}});

		// Checks run in a fixed order: the new password's format first, then whether both new
		// entries match. The old password is not checked locally and is sent as typed.
		btnSpeichern.addActionListener(e -> {
			String username = ad.getUsername();

			if (!AccountOverviewDialog.isAdmissiblePassword(pwfNewPin.getPassword())) {
				String message = "<html>Bitte geben Sie ein gültiges neues Passwort ein.<br>"
						+ "Ein gültiges Passwort besteht aus mindestens 8 Zeichen,<br>"
						+ "enthält mindestens eine Ziffer, mindestens einen Klein- und<br>"
						+ "einen Großbuchstaben und enthält nur die folgenden Zeichen:<br>"
						+ "a-zA-Z0-9$#-:!\\\"%&/()=?,{}[].~+*'_;<>|@</html>";
				EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
						"KIM", "Passwort ändern", message);

				// In both failure cases focus goes back to the first new-password field, not the
				// confirmation field.
				pwfNewPin.grabFocus();
				return;
			}

			if (!Arrays.equals(pwfNewPin.getPassword(), pwfNewPin2.getPassword())) {
				EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
						"KIM", "Passwort ändern", "Die beiden neuen Passwörter müssen übereinstimmen.");

				pwfNewPin.grabFocus();
				return;
			}

			// The connector id is always "1"; the other identifiers come straight from the
			// account, and both passwords are copied from char arrays into Strings.
			PasswordRequest1_5 request = new PasswordRequest1_5();
			request.setKonnektorId("1");
			request.setCardHandle(ad.getCardHandle());
			request.setClientSystemId(ad.getClientSystemId());
			request.setMandantId(ad.getMandantId());
			request.setUserId(ad.getUserId());
			request.setWorkplaceId(ad.getWorkplaceId());
			request.setUsername(username);
			request.setPassword(new String(pwfPassword.getPassword()));
			request.setNewPassword(new String(pwfNewPin.getPassword()));

			// For non-DGN accounts no request is sent: a synthetic code 0 response takes the same
			// success path, so the new password is only stored locally.
			SwingWorker<StandardResponse, Void> swingWorker = new SwingWorker<StandardResponse, Void>() {
				@Override
				protected StandardResponse doInBackground() throws Exception {
					StandardResponse response;
					if (dgnApiUsable) {
						response = amChangePassword(request);
					} else {
						response = new StandardResponse();
						response.setCode(0);
						response.setErrortext("");
					}
					return response;
				}

				@Override
				protected void done() {
					// The worker's property listeners get two RESULT events, first with no value
					// and then with the response; since the old value is null, both are delivered.
					firePropertyChange("RESULT", null, null);
					try {
						StandardResponse response = get();
						firePropertyChange("RESULT", null, response);
						if (response == null) {
							EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
									"KIM", "Passwort ändern", "Das Passwort konnte nicht geändert werden.");
						} else if (response.getCode() == 0 || response.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
							EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
									"KIM", "Passwort ändern", "Das Passwort wurde geändert.");
							String returnValue = AccountOverviewDialog.insertPassword(ad.getIndex(), pwfNewPin.getPassword());
							// A null or empty result from insertPassword counts as a write
							// failure. A result such as "ERROR&&Datei gesperrt" shows the text
							// after the first "&&", here "Datei gesperrt". Any other result passes
							// silently.
							if (returnValue == null || "".equals(returnValue)) {
								EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
										"KIM", "Passwort ändern", "Beim Schreiben des Passworts ist ein unerwarteter Fehler aufgetreten.");
							} else if (returnValue.startsWith("ERROR&&")) {
								EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
										"KIM", "Passwort ändern", returnValue.split("&&")[1]);
							}
						} else {
							// For any other code the errortext is shown as is; amChangePassword
							// has already expanded it with a prefix and, for known codes, an
							// explanation.
							EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
									"KIM", "Passwort ändern", response.getErrortext());
						}
					} catch (InterruptedException | ExecutionException ex) {
						KIM.logger.log(Level.SEVERE, ex.getMessage(), ex);
						EvaOkDialog.getInstance(KIM.evaClient).showDialog((Frame)null, null, 0,
								"KIM", "Passwort ändern", "Das Passwort konnte nicht geändert werden.");
					}
				}
			};

			ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, swingWorker,
					KIM.evaClient.getMainFrame(), null, false, null,
					true, "KIM", "Passwort ändern", "Passwort wird eingetragen...");
			// The value from showDialog is cast to StandardResponse. The form closes only when it
			// is non-null with code 204, so a code 0 response, which the non-DGN path always
			// produces, leaves the form open for another try.
			StandardResponse response = (StandardResponse) progressDialog.showDialog();
			if (response != null && response.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				dispose();
			}
		});

		// Enter on the Save button and on each password field calls the first registered action
		// listener of btnSpeichern, the save handler added above. Adding another action listener
		// ahead of it would change what Enter does in all four places.
		btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		btnSpeichern.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnSpeichern.getActionListeners()[0].actionPerformed(e);
			}});
		pwfPassword.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		pwfPassword.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnSpeichern.getActionListeners()[0].actionPerformed(e);
			}});
		pwfNewPin.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		pwfNewPin.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnSpeichern.getActionListeners()[0].actionPerformed(e);
			}});
		pwfNewPin2.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		pwfNewPin2.getActionMap().put("ENTER", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnSpeichern.getActionListeners()[0].actionPerformed(e);
			}});

		// Layout is set and packed only after all components exist; because the dialog is modal,
		// setVisible blocks until it is disposed.
		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(KIM.evaClient.getMainFrame());
		setVisible(true);
	}

	/**
	 * Sends the serialized ResetRequest as a PUT to the management URL plus "/reset", with an
	 * "X-API-KEY" authorization header. Local result codes: 10 for a missing key (no request is
	 * sent), 5 no response, 3 no body, 4 body deserialized to null, 2 I/O or JSON error. A
	 * non-zero code from the server is kept, and its text is wrapped in HTML together with the
	 * URL.
	 */
	public static StandardResponse partnerResetPassword(ResetRequest resetRequest) {
		String serviceUrl = AccountOverviewDialog.getDgnKimManagementUrl();
		StandardResponse standardResponse = new StandardResponse();

		String xApiKey = AccountOverviewDialog.getDgnKimManagementApiKey();
		if (xApiKey == null || xApiKey.isEmpty()) {
			standardResponse.setCode(10);
			standardResponse.setErrortext("Fehler beim Ändern des Passworts in der Partnerschnittstelle: API-Key nicht gefunden.");
			return standardResponse;
		}

		MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");
		// HttpUrl.get throws IllegalArgumentException for a malformed service URL; this happens
		// outside the try block, so that exception reaches the caller.
		HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder()
				.addPathSegment("reset");
		Genson genson = new Genson();
		Request request = new Request.Builder()
				.url(httpUrlBuilder.build())
				.header("Authorization", "X-API-KEY " + xApiKey)
				.header("Content-Type", "application/json; charset=utf-8")
				.put(RequestBody.create(genson.serialize(resetRequest), mediaTypeApplicationJson))
				.build();

		// Starts empty so the catch block can always append it; if a JSON error happens after the
		// body is read, the raw body text appears in the error message.
		String responseString = "";
		Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);
		// try-with-resources closes the response and its body on every path, including the
		// exception paths.
		try (Response response = call.execute()) {
			if (response == null) {
				standardResponse.setCode(5);
				String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
				+ "<br>zum Ändern des Passworts in der Partnerschnittstelle: Es wurde keine Antwort von der Partnerschnittstelle erhalten.</html>";
				standardResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			} else {
				ResponseBody responseBody = response.body();
				if (responseBody == null) {
					standardResponse.setCode(3);
					String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
					+ "<br>zum Ändern des Passworts in der Partnerschnittstelle: Die Antwort konnte nicht verarbeitet werden.</html>";
					standardResponse.setErrortext(message);
					KIM.logger.log(Level.SEVERE, message);
				} else {
					byte[] responseBytes = responseBody.byteString().toByteArray();
					// Decoded with the platform default charset and used only for error messages;
					// deserialization reads the raw bytes.
					responseString = new String(responseBytes);
					// Replaces the response object built at the start; if deserialize throws
					// instead, that earlier object is still the one the catch block fills in.
					standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
					if (standardResponse == null) {
						// Antwort konnte nicht deserialisiert werden
						standardResponse = new StandardResponse();
						standardResponse.setCode(4);
						String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
						+ "<br>zum Ändern des Passworts in der Partnerschnittstelle: Die Antwort konnte nicht deserialisiert werden:<br>"
						+ responseString + "</html>";
						standardResponse.setErrortext(message);
						KIM.logger.log(Level.SEVERE, message);
					} else if (standardResponse.getCode() != 0) {
						String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
						+ "<br>zum Ändern des Passworts in der Partnerschnittstelle: " + standardResponse.getCode()
						+ ": " + standardResponse.getErrortext() + "</html>";
						standardResponse.setErrortext(message);
						KIM.logger.log(Level.SEVERE, message);
					}
				}
			}
		} catch (IOException | JsonBindingException ex) {
			// Exception text uses ex.toString(), so the exception class name appears in the
			// message shown to the user.
			standardResponse.setCode(2);
			String message = "<html>Fehler bei der Anfrage an<br>" + httpUrlBuilder.build()
			+ "<br>zum Ändern des Passworts in der Partnerschnittstelle: " + ex
			+ "<br>" + responseString + "</html>";
			standardResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message, ex);
		}

		return standardResponse;
	}

	/**
	 * Sends the serialized PasswordRequest1_5 as a POST to the admin-module URL plus "/changepwd",
	 * with no authorization header, and uses the same HTTP client getter as the partner call. It
	 * uses the same local codes 5, 3, 4 and 2 as partnerResetPassword. Server codes 0 and 204 are
	 * returned unchanged as success; every other code is kept, and its errortext gets a German
	 * prefix plus an explanation where the code is known.
	 */
	public static StandardResponse amChangePassword(PasswordRequest1_5 passwordRequest) {
		String serviceUrl = AccountOverviewDialog.getKimClientAdminmodulUrl();
		StandardResponse standardResponse = new StandardResponse();

		MediaType mediaTypeApplicationJson = MediaType.parse("application/json; charset=utf-8");

		HttpUrl.Builder httpUrlBuilder = HttpUrl.get(serviceUrl).newBuilder()
				.addPathSegment("changepwd");

		String responseString = "";
		Genson genson = new Genson();
		Request request = new Request.Builder()
				.url(httpUrlBuilder.build())
				.header("Content-Type", "application/json; charset=utf-8")
				.post(RequestBody.create(genson.serialize(passwordRequest), mediaTypeApplicationJson))
				.build();

		Call call = AccountOverviewDialog.getPartnerHttpClient().newCall(request);
		try (Response response = call.execute()) {
			if (response == null) {
				standardResponse.setCode(5);
				String message = "Fehler beim Ändern des Passworts am Account Manager: Es wurde keine Antwort vom Administrationsmodul erhalten.";
				standardResponse.setErrortext(message);
				KIM.logger.log(Level.SEVERE, message);
			} else {
				ResponseBody responseBody = response.body();
				if (responseBody == null) {
					standardResponse.setCode(3);
					String message = "Fehler beim Ändern des Passworts am Account Manager: Die Antwort konnte nicht verarbeitet werden.";
					standardResponse.setErrortext(message);
					KIM.logger.log(Level.SEVERE, message);
				} else {
					byte[] responseBytes = responseBody.byteString().toByteArray();
					responseString = new String(responseBytes);
					standardResponse = genson.deserialize(responseBytes, StandardResponse.class);
					if (standardResponse == null) {
						// Antwort konnte nicht deserialisiert werden
						standardResponse = new StandardResponse();
						standardResponse.setCode(4);
						String message = "<html>Fehler beim Ändern des Passworts am Account Manager: Die Antwort konnte nicht deserialisiert werden:<br>"
						+ responseString + "</html>";
						standardResponse.setErrortext(message);
						KIM.logger.log(Level.SEVERE, message);
					} else {
						// Both are read once so the branches below can build new text without
						// losing the server's original text.
						int code = standardResponse.getCode();
						String errortext = standardResponse.getErrortext();
						// For codes 1, 400, 401 and 500 the fixed explanation is always added and
						// the server text is appended as is; a null errortext shows up as the word
						// "null".
						if (code == 1) {
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code 1 (interner Fehler im Clientmodul): "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code 400 (Passwort entspricht nicht den Regeln oder wurde bereits verwendet): "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code 401 (Benutzer ist nicht authorisiert): "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 900) {
							// Codes 900 to 912 use a default explanation only when the server sent
							// no text, e.g. code 903 with empty text ends in "Code 903: Das
							// Passwort passt nicht zum Benutzer.".
							if (errortext == null || errortext.isEmpty())
								errortext = "Die Signatur des Authentisierungstokens ist nicht korrekt.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 901) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Der Zeitstempel im Authentisierungstoken ist zu alt.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 902) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Der Nonce im Authentisierungstoken wurde bereits benutzt.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 903) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Das Passwort passt nicht zum Benutzer.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 904) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Telematik-ID im Authentisierungstoken weicht von der Telematik-ID des Benutzers ab.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 905) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Der Aufruf erfolgte ohne gültige TLS-Client-Authentisierung.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 911) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Passwort entspricht nicht den Regeln.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == 912) {
							if (errortext == null || errortext.isEmpty())
								errortext = "Passwort wurde bereits verwendet.";
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code " + code + ": "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
							String message = "Fehler beim Ändern des Passworts am Account Manager: Code 500 (interner Fehler im AM (z.B. keine Verbindung zur DB)): "
							+ errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						} else if (code != 0 && code != HttpURLConnection.HTTP_NO_CONTENT){
							String message = "Fehler beim Ändern des Passworts am Account Manager: " + code
							+ ": " + errortext;
							standardResponse.setErrortext(message);
							KIM.logger.log(Level.SEVERE, message);
						}
					}
				}
			}
		} catch (IOException | JsonBindingException ex) {
			// Unlike the partner call, only ex.getMessage() is used and the URL is left out; the
			// raw response text follows when the body was already read.
			standardResponse.setCode(2);
			String message = "<html>Fehler beim Ändern des Passworts am Account Manager: " + ex.getMessage()
			+ "<br>" + responseString + "</html>";
			standardResponse.setErrortext(message);
			KIM.logger.log(Level.SEVERE, message, ex);
		}

		return standardResponse;
	}

}
