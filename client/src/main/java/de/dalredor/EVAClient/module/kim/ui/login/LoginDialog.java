/*
 * Shows a modal Swing dialog that logs the user into KIM with one of the login contexts stored on
 * the EVA server, and reports the outcome as a Status. showDialog first has initComponents read
 * the contexts from the PRM global, drop entries without an account or user name, size the combo
 * box from the longest values, preselect the context used last and optionally prefill the
 * password. Server errors or an empty context list end the call with FAILED before the dialog
 * appears. The login button saves the chosen context, checks the password and the SMC-B card, runs
 * the authentication on a SwingWorker under a progress dialog, then sets status from the login
 * service and hides the dialog. Cancel, Escape and the window close button dispose the dialog and
 * leave status at CANCELLED.
 */
package de.dalredor.EVAClient.module.kim.ui.login;

import com.jidesoft.combobox.SortableComboBoxModel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.ComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableUtils;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAClient.module.kim.ui.SmcbDialog;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class LoginDialog extends JDialog {
	
	/**
	 * Outcome returned by showDialog: FAILED for setup errors or an authentication that leaves the
	 * service logged out, SUCCEEDED when it is logged in, CANCELLED otherwise.
	 */
	public enum Status {
		CANCELLED, FAILED, SUCCEEDED;
	}
	
	/**
	 * Used both as the visible heading label and as the title of the message dialogs opened from
	 * here; the window title is built separately in initComponents.
	 */
	private final static String dialogTitle = "Anmelden an KIM";
	
	/**
	 * Shared by the heading label and the login button.
	 */
	private final ImageIcon loginIcon = Icons.getSmallImageIcon("status", "object-locked");
	
	/**
	 * Created in initComponents, so showDialog may only focus it after that call has returned
	 * normally.
	 */
	private JPasswordField passwordField;
	
	private Status status = Status.CANCELLED; // gilt, wenn der Dialog ohne Anmeldung geschlossen wird
	
	/**
	 * Set only when an authentication fails; true when the failure message contains 'invalid
	 * password'. Read through isInvalidPassword.
	 */
	private boolean invalidPassword;
	
	public LoginDialog() {
		super();
	}
	
	/**
	 * Builds the dialog, blocks until it is hidden or disposed, then returns status. A
	 * RemoteException or MumpsExecuteException during setup shows the connection warning and
	 * returns FAILED. Any RuntimeException returns FAILED without a message here; for the
	 * empty-context case initComponents has already shown one.
	 */
	public Status showDialog(JComponent parent) {
		try {
			initComponents(parent);
		} catch (RemoteException | MumpsExecuteException e) {
			new OkDialog(KIM.evaClient).showDialog(KIM.mainPanel, null, JOptionPane.WARNING_MESSAGE, dialogTitle,
					"Eine Anmeldung ist nicht möglich", "<html>Es besteht keine Verbindung zu EVA-Datenbank.</html>");
			KIM.logger.log(Level.INFO, "KIM-Anmeldung nicht möglich, keine Verbindung zum EVA Server", e);
			return Status.FAILED;
		} catch (RuntimeException e) {
			return Status.FAILED; // z.B. wenn kein Aufrufkontext definiert ist
		}
		
		requestFocusInWindow(); // Anforderung zum Erhalt des Fokus
		passwordField.requestFocusInWindow(); // Fokus in das Feld für das Password
		
		setVisible(true); // kehrt erst zurück, wenn der modale Dialog geschlossen wird
		
		// Still CANCELLED unless the login button's action ran to its end before the dialog was
		// hidden.
		return status;
	}
	
	/**
	 * Reads the contexts, builds every component, wires the listeners and configures the window.
	 * It must run before setVisible, because passwordField and all listeners are created here.
	 */
	private void initComponents(JComponent parent) throws RemoteException, MumpsExecuteException {
		
		// Checked before any server access, so a missing connector takes the same no-connection
		// path in showDialog as a failed remote call.
		if (KIM.evaConnector == null)
			throw new RemoteException("EVAConnector == null");
		
		/* initiale Breite ist die Breite der Spaltenüberschrift für den Benutzernamen */
		int lenUserName = "KIM-Adresse/Benutzername".length();
		// The len values are minimum column widths in characters; lenUserName starts at 24, the
		// length of the heading text. The loop below widens each one to the longest value seen,
		// within an upper bound per column.
		int lenMandantId = 10;
		int lenWorkplaceId = 6;
		int lenKonnektorId = 10;
		
		/* Aufrufkontexte laden */
		/* LoginContextId => LoginContext mit den notwendigen Informationen */
		TreeMap<Integer, LoginContext> loginContextMap = new TreeMap<>();
		
		// Loads the subtree of the PRM global under TI, KIM, loginContext. Each direct child key
		// is a numeric context id, and its sub-nodes hold that context's settings.
		Globals loginContextGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 2, new String[] { "TI", "KIM", "loginContext" });
		for (Map.Entry<String, GlobalMap> entry : loginContextGlobals.getGlobalMap().getGlobalMap().entrySet()) {
			try {
				
				// A key that is not an integer throws NumberFormatException, which the catch below
				// logs before skipping the entry. Keys that parse to the same number, such as 1
				// and 01, share one map slot, and the one iterated later wins.
				int loginContextId = Integer.parseInt(entry.getKey());
				
				LoginContext context = new LoginContext();
				
				// Entries without an account id are skipped silently. So are entries whose account
				// has no user name.
				String value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "accountId" });
				if (value == null || value.isBlank())
					continue;
				context.setAccountId(value);
				
				// The user name is stored under the account node named by accountId, not under the
				// context, and each context needs its own server call. A failure here propagates
				// out of initComponents as a RemoteException or MumpsExecuteException.
				value = KIM.evaConnector.getValue(KIM.uci,
						"^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"account\"\",\"\"" + value + "\"\",\"\"username\"\")", true);
				if (value == null || value.isBlank())
					continue; // ohne einen Benutzernamen ist der Eintrag unbrauchbar und wird nicht hinzugefügt
				context.setUserName(value);
				// Widens the first column only for names of 25 to 40 characters. A 30-character
				// name sets lenUserName to 30, while a 50-character name leaves it at its current
				// value.
				if (value.length() > lenUserName && value.length() < 41)
					lenUserName = value.length();
				
				// The connection settings are optional; when a node is missing, its setter is not
				// called.
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "clientmodulIpAddress" });
				if (value != null)
					context.setClientmodulIpAddress(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "clientmodulSmtpPort" });
				if (value != null)
					context.setClientmodulSmtpPort(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "clientmodulPop3Port" });
				if (value != null)
					context.setClientmodulPop3Port(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "mailserverDomain" });
				if (value != null)
					context.setMailserverDomain(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "mailserverSmtpPort" });
				if (value != null)
					context.setMailserverSmtpPort(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "mailserverPop3Port" });
				if (value != null)
					context.setMailserverPop3Port(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "mandantId" });
				if (value != null) {
					context.setMandantId(value);
					// The mandant width grows only for lengths 11 to 20. The konnektor column
					// below uses the same bounds, and the workplace column uses 7 to 10.
					if (value.length() > lenMandantId && value.length() < 21)
						lenMandantId = value.length();
				}
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "clientSystemId" });
				// Unlike the optional fields above, client system id and workplace id always
				// receive a value.
				if (value == null || value.isEmpty())
					value = "EVA"; // entweder nicht vorhanden oder leer wird auf "EVA" gesetzt
				context.setClientSystemId(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "workplaceId" });
				// The fallback is this client's EIO, the same value used as eio further down for
				// the context identifier and the auto-fill check.
				if (value == null || value.isEmpty())
					value = KIM.evaClient.getEIO() + ""; // entweder nicht vorhanden oder leer wird auf EIO gesetzt
				context.setWorkplaceId(value);
				if (value.length() > lenWorkplaceId && value.length() < 11)
					lenWorkplaceId = value.length();
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "userId" });
				if (value != null)
					context.setUserId(value);
				
				value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "konnektorId" });
				if (value != null) {
					context.setKonnektorId(value);
					if (value.length() > lenKonnektorId && value.length() < 21)
						lenKonnektorId = value.length();
				}
				
				// The context keeps the string key, while the parsed integer orders the TreeMap.
				// The combo box therefore receives the contexts in numeric id order before it
				// sorts them.
				context.setLoginContextId(entry.getKey());
				loginContextMap.put(loginContextId, context);
				
			} catch (NumberFormatException e) {
				// Only a non-numeric key reaches here; other exceptions end initComponents.
				KIM.logger.log(Level.WARNING, "KIM-Anmeldung Aufrufkontext", e);
			}
		}
		
		// Reached when the global has no children or every entry was skipped.
		if (loginContextMap.isEmpty()) {
			/* mindestens ein loginContext muss vorhanden sein */
			new OkDialog(KIM.evaClient).showDialog(KIM.mainPanel, null, JOptionPane.INFORMATION_MESSAGE, dialogTitle, "Eine Anmeldung ist nicht möglich",
					"<html>Es ist kein Aufrufkontext mit den erforderlichen Parametern definiert."
							+ "<BR><BR>Erstellen Sie bitte über das Menü KIM/Aufrufkontext einen Kontext.</html>");
			KIM.logger.log(Level.INFO, "KIM-Anmeldung nicht möglich, es ist kein Aufrufkontext definiert");
			/* Die geworfene Exception wird in showDialog abgefangen. */
			throw new RuntimeException();
		}
		
		// Titellabel mit Icon
		final JLabel titleLabel = new JLabel(dialogTitle);
		// Heading font: the same style, one point larger than the label's default.
		Font labelFont = titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle(), titleLabel.getFont().getSize2D() + 1.0f);
		titleLabel.setForeground(Color.BLUE.darker());
		titleLabel.setFont(labelFont);
		titleLabel.setIcon(loginIcon);
		
		// Combobox mit Kontext zur Auswahl
		DefaultComboBoxModel<LoginContext> loginContextModel = new DefaultComboBoxModel<>(loginContextMap.values().toArray(LoginContext[]::new));
		// Wraps the plain model so the entries can be ordered by the comparator below.
		SortableComboBoxModel<LoginContext> loginContextSortableModel = new SortableComboBoxModel<>(loginContextModel);
		loginContextSortableModel.setComparator(new Comparator<LoginContext>() {
			@Override
			public int compare(LoginContext o1, LoginContext o2) {
				// Case-insensitive comparison by user name, which the loading loop guarantees is
				// non-blank.
				return o1.getUserName().compareToIgnoreCase(o2.getUserName());
			}
		});
		loginContextSortableModel.sort(); // initiale Sortierung (sonst Erstellungsreihenfolge)
		JComboBox<LoginContext> loginContextComboBox = new JComboBox<>(loginContextSortableModel);
		// Renders each context as a two-row HTML table: the bold user name, then mandant id,
		// workplace id and konnektor id, with the konnektor shown as * when empty. The same
		// renderer draws the prototype value set below, so the prototype strings decide the combo
		// box width.
		loginContextComboBox.setRenderer(new CommonComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof LoginContext) {
					LoginContext context = (LoginContext) value;
					// Darstellung als HTML-Tabelle
					String labelText = "<html><tr><td colspan=\"5\"><b>".concat(context.getUserName()).concat("</b></td></tr>")
							.concat("<tr>")
							.concat("<td>").concat(context.getMandantId()).concat("</td>")
							.concat("<td>&#160 ").concat(context.getWorkplaceId()).concat("</td>")
							.concat("<td>&#160 ").concat(context.getKonnektorId().isEmpty() ? "*" : context.getKonnektorId()).concat("</td>")
							.concat("</tr></html>");
					setText(labelText);
					// Index -1 is the closed combo box's display area, so only unselected popup
					// rows get alternating backgrounds. With two colours, rows 0, 2 and 4 share
					// the first colour.
					if (index > -1 && !isSelected) {
						setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
					}
				}
				return this;
			}
		});
		loginContextComboBox.setEditable(false); // nur Auswahl
		/* der Prototyp bestimmt die Breite der ComboBox */
		String ats = "@000000000000000000000000000000000000000000000000000000000000000";
		// Each ats piece is one character shorter than its computed width. With lenUserName 24,
		// the piece is 23 characters: '@' followed by 22 zeros.
		loginContextComboBox.setPrototypeDisplayValue(new LoginContext("", "", "", ats.substring(0, lenUserName - 1),
																	   "", "", "", ats.substring(0, lenMandantId - 1),
																	   "", ats.substring(0, lenWorkplaceId - 1),
																	   "", ats.substring(0, lenKonnektorId - 1)));
		
		// Arbeitsplatz-Id
		final String eio = KIM.evaClient.getEIO() + "";
		
		JLabel loginContextLabel = new JLabel("Bitte wählen Sie einen Kontext zur Anmeldung an KIM");
		loginContextLabel.setDisplayedMnemonic(KeyEvent.VK_K);
		loginContextLabel.setLabelFor(loginContextComboBox); // die Mnemonic des Labels setzt den Fokus auf die ComboBox
		
		// Typing while the combo box has focus searches its entries. With fromStart false, the
		// typed text may match anywhere in an entry, and the search popup closes after 3000 ms
		// without input.
		Searchable loginContextSearchable = SearchableUtils.installSearchable(loginContextComboBox); // inkrementelle Suche in der ComboBox
		loginContextSearchable.setFromStart(false);
		loginContextSearchable.setPopupLocationRelativeTo(loginContextLabel);
		loginContextSearchable.setPopupTimeout(3000);
		loginContextSearchable.setForeground(Color.BLUE);
		new ComboBoxShrinkSearchableSupport(loginContextSearchable);
		
		// Default selection. The list cannot be empty here, because an empty context map already
		// ended initComponents.
		loginContextComboBox.setSelectedIndex(0);
		
		// Compared with getIdentifier(eio) of each entry, the same call the login button uses when
		// it saves this preference.
		String lastLoginContextIdentifier = KIM.BASE_PREFS.get("last_login_context", "");
		for (int i = 0; i < loginContextComboBox.getItemCount(); i++)
			if (loginContextComboBox.getItemAt(i) != null // Separatoren (sollten keine vorhanden sein) sind auch null
					&& loginContextComboBox.getItemAt(i).getIdentifier(eio).equals(lastLoginContextIdentifier)) {
				loginContextComboBox.setSelectedIndex(i);
				// zuletzt genutzter Kontext wird bevorzugt, sonst erster Eintrag
				break;
			}
		
		// Überschrift der Spalten
		JLabel loginContextComboBoxHeaderLabel = new JLabel("(KIM-Adresse/Benutzername  MandantId  WorkplaceId  KonnektorId)");
		// The column heading is printed three points smaller than the label default.
		loginContextComboBoxHeaderLabel.setFont(loginContextComboBoxHeaderLabel.getFont().deriveFont(loginContextComboBoxHeaderLabel.getFont().getStyle(),
				loginContextComboBoxHeaderLabel.getFont().getSize2D() - 3.0f));
		
		// Breite von 20 Spalten
		passwordField = new JPasswordField("", 20);
		// Explicit '*' echo, which the toggle button switches off and back on.
		passwordField.setEchoChar('*');
		
		JLabel passwordLabel = new JLabel("Passwort");
		passwordLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		passwordLabel.setLabelFor(passwordField); // die Mnemonic des Labels setzt den Fokus auf das Passwortfeld
		
		final JToggleButton displayPasswordButton = new JToggleButton(Icons.getSmallImageIcon("actions", "layer-visible-on"));
		displayPasswordButton.setMnemonic(KeyEvent.VK_Z);
		displayPasswordButton.setToolTipText("Passwort anzeigen (Alt+Z)");
		displayPasswordButton.addActionListener(e -> {
			// Echo char 0 makes JPasswordField show the typed text; the tooltip follows the toggle
			// state.
			passwordField.setEchoChar((displayPasswordButton.isSelected()) ? 0 : '*');
			displayPasswordButton.setToolTipText("Passwort " + ((displayPasswordButton.isSelected()) ? "ausblenden" : "anzeigen") + "(Alt+Z)");
		});
		
		final JCheckBox showRemoteInboxDialogCheckBox = new JCheckBox("Nachrichtenvorschau nach dem Anmelden anzeigen", KIM.showRemoteInboxDialog);
		showRemoteInboxDialogCheckBox.setMnemonic(KeyEvent.VK_N);
		// Writes the shared KIM flag on every toggle, so the choice persists even when the dialog
		// is then cancelled.
		showRemoteInboxDialogCheckBox.addItemListener(e -> KIM.showRemoteInboxDialog = e.getStateChange() == ItemEvent.SELECTED);
		
		final JButton loginButton = new JButton("Anmelden", loginIcon);
		loginButton.setMnemonic(KeyEvent.VK_A);
		// Runs on the event thread: it validates the selection and the password, checks the SMC-B,
		// authenticates in the background, then sets status and hides the dialog. Early returns
		// leave the dialog open with status unchanged.
		loginButton.addActionListener(e -> {
			LoginContext loginContext = (LoginContext) loginContextComboBox.getSelectedItem();
			if (loginContext == null) {
				new OkDialog(KIM.evaClient).showDialog(this, null, JOptionPane.ERROR_MESSAGE, dialogTitle, "Die Angabe eines Aufrufkontextes ist erforderlich.",
						"<html>Bitte wählen Sie einen Aufrufkontext.</html>");
				loginContextComboBox.requestFocusInWindow();
				return;
			}
			
			// Saved before the password check, so the context is remembered even when the attempt
			// stops at a missing password or at the SMC-B prompt.
			KIM.BASE_PREFS.put("last_login_context", loginContext.getIdentifier(eio));
			
			// The worker below captures this array. After a successful IDE start it is also turned
			// into a String for the preferences.
			char[] password = passwordField.getPassword();
			if (password == null || password.length == 0) {
				new OkDialog(KIM.evaClient).showDialog(this, null, JOptionPane.ERROR_MESSAGE, dialogTitle, "Die Angabe des Passworts ist erforderlich.",
						"<html>Bitte geben Sie Ihr Passwort ein.</html>");
				passwordField.requestFocusInWindow();
				return;
			}
			
			/* SMC-B prüfen */
			SmcbDialog smcbDialog = new SmcbDialog(KIM.evaClient, KIM.evaConnector, KIM.uci, KIM.logger);
			// The prefix of the result decides the path. Null, empty, or a prefix other than the
			// two tested ones only logs a warning, and the login goes on. A '0>>>>' prefix
			// proceeds silently.
			final String cardResult = smcbDialog.getSmcbKIM(loginContext.getMandantId(), loginContext.getWorkplaceId(),
					loginContext.getAccountId());
			if (cardResult == null) {
				KIM.logger.log(Level.WARNING, "Bei der Prüfung der SMC-B ist die Antwort null");
			} else if (cardResult.isEmpty()) {
				KIM.logger.log(Level.WARNING, "Bei der Prüfung der SMC-B ist die Antwort leer");
			} else if (cardResult.startsWith("-2000>>")) {
				// The text after the first '>>' becomes the message: '-2000>>abc' splits into
				// '-2000' and 'abc'. For a bare '-2000>>', split drops the trailing empty piece,
				// so the message is '-2000'.
				String[] resultSplit = cardResult.split(">>");
				String errorMessage = (resultSplit.length > 1) ? resultSplit[1] : resultSplit[0];
				EvaJnaDialog jnaDialog = EvaJnaDialog.getInstance(KIM.evaClient);
				String choice = jnaDialog.showDialog(KIM.evaClient.getMainFrame(), null, KIM.pluginName, dialogTitle,
						"<html>" + errorMessage + "</html>", "1", false, null);
				// Only the choice value '2' continues the login. A null result or any other choice
				// abandons this attempt and leaves the dialog open.
				if (choice == null || !choice.equals("2"))
					return;
			} else if (!cardResult.startsWith("0>>>>")) {
				String[] resultSplit = cardResult.split(">>");
				String errorMessage = (resultSplit.length > 1) ? resultSplit[1] : resultSplit[0];
				KIM.logger.log(Level.WARNING, errorMessage);
			}
			
			// Authentication runs off the event thread. The outcome is read from the login service
			// afterwards, not from the worker's result.
			SwingWorker<Void, Void> loginWorker = new SwingWorker<>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					// Any exception thrown here surfaces in done() as an ExecutionException from
					// get().
					KIM.loginService.authenticate(loginContext, password);
					return null;
				}
				
				@Override
				protected void done() {
					// get() only rethrows what happened in doInBackground. On success nothing is
					// shown, and only the finally block's RESULT event fires.
					try {
						get();
					} catch (InterruptedException | CancellationException ex) { // der Abbruch wird nur protokolliert
						KIM.logger.log(Level.FINE, "Abbruch bei der Anmeldung am KIM-Clientmodul");
						return;
					} catch (ExecutionException ex) {
						String exceptionMessage = ex.getMessage();
						String message = ex.getMessage();
						String pop3ServerString = loginContext.getClientmodulIpAddress() + ":" + loginContext.getClientmodulSmtpPort();
						// A missing message does not count as an invalid password. The field is
						// set on every failed attempt, so it reflects the most recent failure.
						invalidPassword = (Optional.ofNullable(message).orElse("")).contains("invalid password");
						// Invalid-password failures keep the raw message. Others get an
						// explanatory HTML wrapper around the module's text, which only the error
						// dialog below displays.
						if (message == null || message.isEmpty()) {
							message = "Unbekannter Fehler";
						} else if (!invalidPassword) {
							message = "Die Authentifizierung ist fehlgeschlagen.<br>"
									+ "Die Meldung vom KIM-Clientmodul lautet:<br><br>" + "'<b>"
									+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</b>'";
						}
						// A wrong password is logged at FINE; every other failure is logged at
						// WARNING together with the exception.
						KIM.logger.log(invalidPassword ? Level.FINE : Level.WARNING,
								"Fehler bei der Anmeldung an KIM@" + pop3ServerString + ": " + exceptionMessage, ex);
						
						// Inside the anonymous SwingWorker, this calls the worker's own
						// firePropertyChange, so RESULT reaches the worker's listeners, not the
						// dialog's. It fires here before the modal message opens and again from
						// finally.
						firePropertyChange("RESULT", null, null);
						if (invalidPassword) {
							EvaOkDialog.getInstance(KIM.evaClient).showDialog(LoginDialog.this, null, JOptionPane.INFORMATION_MESSAGE, KIM.pluginName,
									"Falsches Passwort eingegeben",
									"<html>Bitte versichern Sie sich, dass Sie das richtige<br>Passwort verwenden, und versuchen es erneut.</html>");
						} else {
							new OkDialog(KIM.evaClient).showDialog(LoginDialog.this, null, JOptionPane.ERROR_MESSAGE, "Anmeldung am KIM-Clientmodul",
									"Die Anmeldung ist fehlgeschlagen", "<html> " + message + ".</html>");
						}
						
						return;
						
					} finally {
						firePropertyChange("RESULT", null, null); // Ende der Anmeldung melden
						
					}
					
				}
			};
			
			// Shows the progress dialog around loginWorker with this dialog as owner. The status
			// line below reads the login service once showDialog returns.
			new ProgressDialog(KIM.evaClient, loginWorker, this, null, true, false,
					true, KIM.pluginName, "Anmeldung am KIM-Clientmodul",
					"Die Anmeldedaten werden geprüft...").showDialog();
			
			// Success depends on the service's logged-in state. A worker that ends without an
			// exception but leaves the service logged out still yields FAILED.
			status = (KIM.loginService.isLoggedIn()) ? Status.SUCCEEDED : Status.FAILED;
			
			if (status == Status.SUCCEEDED) {
				if (KIM.evaClient.isStartFromIde()) { // nur beim Start aus der Entwicklungsumgebung
					// Stored under autologon by user name. The IDE-only branch at the end of
					// initComponents reads this key to prefill the password.
					KIM.BASE_PREFS.node("autologon").put("autopw_" + loginContext.getUserName(), new String(password));
				}
				
				try {
					// Sets a flag in the PRM global after each successful login. If this fails,
					// the error is logged and SUCCEEDED is kept.
					KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"isReceptionUsed\")=1");
				} catch (RemoteException | MumpsExecuteException ex) {
					KIM.logger.log(Level.WARNING, "Nutzung des eArztbrief-Empfangs konnte nicht gespeichert werden", ex);
				}
			}
			
			// Hiding ends the modal setVisible(true) in showDialog, which then returns status,
			// after success and failure alike.
			setVisible(false);
			
		});
		// Enter triggers the default button, which follows focus: the cancel button while it has
		// focus, the login button otherwise.
		loginButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				rootPane.setDefaultButton(loginButton);
			}
		});
		
		final JButton cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_C);
		// Disposing without touching status makes showDialog return CANCELLED.
		cancelButton.addActionListener(e -> dispose());
		cancelButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				rootPane.setDefaultButton(cancelButton);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				rootPane.setDefaultButton(loginButton);
			}
		});
		
		// Platzierung der einzelnen Knöpfe (Layout)
		JPanel mainPanel = new JPanel(new MigLayout());
		// One MigLayout column: each wrap starts a new row, and the empty labels add blank rows.
		mainPanel.add(titleLabel, "wrap");
		mainPanel.add(new JLabel(""), "wrap"); // Leerzeile
		mainPanel.add(loginContextLabel, "wrap");
		mainPanel.add(loginContextComboBoxHeaderLabel, "wrap");
		mainPanel.add(loginContextComboBox, "growx, wrap");
		mainPanel.add(new JLabel(""), "wrap"); // Leerzeile
		
		mainPanel.add(passwordLabel, "wrap");
		// split 2 puts the password field and the visibility toggle in one cell. gap push moves
		// the toggle to the right edge, and wrap 10 leaves 10 pixels before the checkbox row.
		mainPanel.add(passwordField, "growx, split 2");
		mainPanel.add(displayPasswordButton, "gap push, wrap 10");
		mainPanel.add(showRemoteInboxDialogCheckBox);
		Icons.setComponentSizeVariant(showRemoteInboxDialogCheckBox);
		
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setButtonOrder("AC"); // AFFIRMATIVE Button gefolgt von CANCEL Button
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(loginButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		
		// Eigenschaften des Dialogs
		setTitle(KIM.uci + " - " + KIM.pluginName + " - Anmelden");
		
		// Einbindung innerhalb des Dialogs
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
		
		add(buttonPanel, BorderLayout.PAGE_END);
		
		// Eigenschaften des Dialogs
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setIconImages(KIM.evaClient.getIconImages()); // Setzen der Icons für den Dialog in der Titelleiste und Taskbar
		setResizable(false);
		// Modality is what makes setVisible(true) in showDialog block until the dialog is hidden
		// or disposed.
		setModal(true);
		// Runs after all components and the combo box prototype are in place, so the window size
		// follows their preferred sizes.
		pack();
		// Falls back to the KIM main panel when no parent is given.
		setLocationRelativeTo((parent != null) ? parent : KIM.mainPanel);
		
		// Schließen mit Esc
		Action exitAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work from any component. Like cancel, it disposes
		// the dialog and leaves status CANCELLED.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", exitAction);
		// Initial default button; the focus listeners above switch it later.
		rootPane.setDefaultButton(loginButton);
		
		// automatisches Eintragen des Passworts, wenn für alle oder diesen Arbeitsplatz konfiguriert
		boolean autoPasswordFill = false;
		try {
			// The server value is a comma-separated list of workplace ids, and wrapping it in
			// commas lets whole items match. '12,5' becomes ',12,5,', which matches EIO 5 but not
			// EIO 2, and a '*' item matches every workplace.
			String value = "," + KIM.evaConnector.getValue(KIM.uci, "^PRM(\"\"TI\"\",\"\"KIM\"\",\"\"autoPasswordFill\"\")", false) + ",";
			autoPasswordFill = value.contains(",*,") || value.contains("," + KIM.evaClient.getEIO() + ",");
			if (autoPasswordFill) {
				
				// On each new selection, fills the password with what the server command returns
				// for the selected account's password node. A failed call only logs a warning and
				// leaves the previous text in the field.
				loginContextComboBox.addItemListener(e -> {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String selectedAccountId = ((LoginContext) loginContextComboBox.getSelectedItem()).getAccountId();
						if (selectedAccountId != null && !selectedAccountId.isBlank())
							try {
								passwordField.setText(KIM.evaConnector.executeCommand(KIM.uci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KIM\",\"account\",\""
										+ selectedAccountId + "\",\"password\")))"));
							} catch (RemoteException | MumpsExecuteException ex) {
								KIM.logger.log(Level.WARNING, "Fehler beim Zugriff auf einen TI-KIM-Parameter", ex);
							}
					}
				});
				
				// The listener only reacts to later changes, so the preselected context is filled
				// here once.
				String accountId = ((LoginContext) loginContextComboBox.getSelectedItem()).getAccountId();
				if (accountId != null && !accountId.isBlank())
					passwordField.setText(KIM.evaConnector.executeCommand(KIM.uci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KIM\",\"account\",\""
							+ accountId + "\",\"password\")))"));
			}
		} catch (RemoteException | MumpsExecuteException e) {
			KIM.logger.log(Level.WARNING, "Fehler beim Zugriff auf einen TI-KIM-Parameter", e);
			// A read failure turns auto-fill off so the IDE fallback below can still apply; a
			// listener already added stays registered.
			autoPasswordFill = false;
		}
		
		// In IDE starts without auto-fill, fills in the password saved by an earlier successful
		// login for the selected user name, now and on each selection change. An unknown name
		// yields an empty field.
		if (!autoPasswordFill && KIM.evaClient.isStartFromIde()) { // nur beim Start aus der Entwicklungsumgebung
			
			loginContextComboBox.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED)
					passwordField.setText(KIM.BASE_PREFS.node("autologon").get("autopw_" + ((LoginContext) loginContextComboBox.getSelectedItem()).getUserName(), ""));
			});
			passwordField.setText(KIM.BASE_PREFS.node("autologon").get("autopw_" + ((LoginContext) loginContextComboBox.getSelectedItem()).getUserName(), ""));
		}
		
	}
	
	/**
	 * Reports the flag from the last failed attempt; a later successful attempt does not clear it.
	 */
	public boolean isInvalidPassword() {
		return invalidPassword;
	}
	
}
