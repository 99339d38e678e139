/*
 * Runs a modal search over the TI directory service and lets the user pick entries or their KIM
 * addresses. showComponents builds the form and the result table. The Suchen button turns the
 * filled fields into an LDAP filter and calls search, which runs doLdapSearch in a SwingWorker
 * behind a progress dialog and then swaps the new rows into listResult, the list the table model
 * reads. The OK button copies the chosen rows into selectedEntry and selectedEntries, which the
 * caller reads through the getters once showComponents returns. The static insertNewUA and
 * updateUA each write a referring doctor's ^UA data in one server command through speichern,
 * independent of any dialog state.
 */
package de.dalredor.EVAClient.helpers.VZDSuche;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ti.vzd.LDAPConnector;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Suche im Verzeichnisdienst der TI (VZD) über den Konnektor (LDAP), Anzeige der Treffer und Auswahl
 * eines Eintrags bzw. seiner KIM-Adresse; dazu das Eintragen und Ändern überweisender Ärzte (^UA)
 * mit den gefundenen Daten.
 */
public class VZDSucheDialog {

	/** wofür der Dialog geöffnet wird: Empfänger wählen, nur ansehen, Adresse eines Arztes suchen */
	public enum DialogContext {
		/**
		 * Within this class only NUR_LESEN changes behaviour: it hides the OK button and labels
		 * the close button "Schließen". The other two constants behave alike here.
		 */
		EMPFAENGER_SUCHE, NUR_LESEN, UA_SUCHE
	}

	/**
	 * SPALTEN and SPALTENNAMEN are parallel arrays: index i names both the LDAP attribute and the
	 * header of column i. They must keep the same length and order, because getColumnCount uses
	 * only SPALTEN.length.
	 */
	private static final String[] SPALTEN = { "displayName", "mail", "streetAddress", "postalCode", "localityName", "domainID", "telematikID" };
	private static final String[] SPALTENNAMEN = { "Name", "KIM-Adresse", "Straße", "PLZ", "Ort", "BSNR", "Telematik-ID" };

	private final EVAClientInterface evaClient;
	private final String uci;
	private final EVAUeberweisenderArzt uArzt;
	private final DialogContext dialogContext;
	private final boolean mehrereEmpfaenger;
	/**
	 * Table rows, each a map from LDAP attribute ID to all of its values. Each search replaces
	 * this list as a whole rather than changing it, so the table must be refreshed with
	 * fireTableDataChanged afterwards.
	 */
	private List<Map<String, List<String>>> listResult = new ArrayList<>();
	/**
	 * The first selected row at the moment OK was pressed. It stays null if nothing was chosen, or
	 * in NUR_LESEN, where there is no OK button.
	 */
	private Map<String, List<String>> selectedEntry;
	/**
	 * Every row that was selected when OK was pressed, in ascending view order.
	 */
	private final List<Map<String, List<String>>> selectedEntries = new ArrayList<>();

	/**
	 * @param uArzt Arzt, dessen BSNR, PLZ und KIM-Adresse die Suchfelder vorbelegen, oder null
	 * @param mehrereEmpfaenger Mehrfachauswahl in der Trefferliste
	 */
	public VZDSucheDialog(EVAClientInterface evaClient, String uci, EVAUeberweisenderArzt uArzt, DialogContext dialogContext, boolean mehrereEmpfaenger) {
		this.evaClient = evaClient;
		this.uci = uci;
		this.uArzt = uArzt;
		this.dialogContext = dialogContext;
		this.mehrereEmpfaenger = mehrereEmpfaenger;
	}

	/** LDAP-Filter auf eine KIM-Adresse */
	public String getSearchFilterMail(String mail) {
		// Escapes the LDAP filter special characters (backslash, star, parentheses, NUL) as a
		// backslash plus two hex digits, so the address is matched literally. For example,
		// "a*b(c)" becomes "mail=a\2ab\28c\29", and null or blank input gives "mail=". The result
		// has no enclosing parentheses; the caller adds them.
		StringBuilder sb = new StringBuilder("mail=");
		for (char c : (mail == null ? "" : mail.trim()).toCharArray()) {
			switch (c) {
				case '\\' -> sb.append("\\5c");
				case '*' -> sb.append("\\2a");
				case '(' -> sb.append("\\28");
				case ')' -> sb.append("\\29");
				case '\0' -> sb.append("\\00");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sucht im VZD (die Verbindung wird beim ersten Mal aus den Parametern ^PRM("TI","KONNEKTOR")
	 * eingerichtet) und legt je KIM-Adresse eines Treffers eine Zeile in <code>result</code> ab.
	 * @return "SUCCESS" oder "ERROR&&" und die Fehlermeldung
	 */
	public String doLdapSearch(EVAClientInterface client, EVAConnector connector, String searchUci, Logger logger, String searchFilter,
			List<Map<String, List<String>>> result) {
		try {
			// LDAPConnector keeps static connection state shared by every instance. Only the first
			// search in the process reads the Konnektor IP for client.getEIO(), the VZD port, the
			// PKCS#12 keystore with its password and the Konnektor certificate from the server;
			// later searches reuse that connection. The MIME Base64 decoder accepts line breaks
			// inside the stored values.
			if (!LDAPConnector.isInitialized()) {
				String password = connector.executeCommandWithoutStringTranslation(searchUci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12.pw\")))");
				LDAPConnector.initialize(logger, connector.executeCommand(searchUci, "W $$getKonnektorIP^TIVER05(" + client.getEIO() + ")"),
						connector.executeCommand(searchUci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"VZD\",\"PORT\"))"),
						Base64.getMimeDecoder().decode(connector.executeCommand(searchUci, "W $$GETVAL^UTIL1(\"^PRM(\"\"TI\"\",\"\"KONNEKTOR\"\",\"\"eva.p12\"\")\")")),
						(password.isEmpty() ? "123456" : password).toCharArray(),
						Base64.getMimeDecoder().decode(connector.executeCommand(searchUci, "W $$GETVAL^UTIL1(\"^PRM(\"\"TI\"\",\"\"KONNEKTOR\"\",\"\"konnektor.cer\"\")\")")));
			}
			// Each search hit becomes a map from attribute ID to all of that attribute's values,
			// converted with String.valueOf.
			NamingEnumeration<SearchResult> results = LDAPConnector.search(logger, searchFilter);
			while (results.hasMore()) {
				Attributes attributes = results.next().getAttributes();
				Map<String, List<String>> entry = new HashMap<>();
				NamingEnumeration<? extends Attribute> all = attributes.getAll();
				while (all.hasMore()) {
					Attribute attribute = all.next();
					List<String> values = new ArrayList<>();
					NamingEnumeration<?> valueEnumeration = attribute.getAll();
					while (valueEnumeration.hasMore()) {
						values.add(String.valueOf(valueEnumeration.next()));
					}
					entry.put(attribute.getID(), values);
				}
				// An entry with several mail values is split into one row per address. Each row is
				// a shallow copy whose mail list holds just that address, while the other value
				// lists are shared between the copies. For example, mail [a, b] gives two rows. An
				// entry with zero or one address is added unchanged.
				List<String> mails = entry.get("mail");
				if (mails != null && mails.size() > 1) {
					for (String mail : mails) {
						Map<String, List<String>> oneMail = new HashMap<>(entry);
						oneMail.put("mail", List.of(mail));
						result.add(oneMail);
					}
				} else {
					result.add(entry);
				}
			}
			return "SUCCESS";
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Fehler bei der Suche im Verzeichnisdienst", ex);
			// Any exception, including one during initialisation, ends up here. Rows already
			// appended stay in result. If the exception has no message, the return value is
			// "ERROR&&null".
			return "ERROR&&" + ex.getMessage();
		}
	}

	/** sucht mit dem LDAP-Filter (hinter einem Fortschrittsdialog) und zeigt die Treffer später an */
	public void search(String searchFilter) {
		// A fresh list for each search. The worker thread fills it, and it becomes listResult only
		// after showDialog has returned.
		List<Map<String, List<String>>> result = new ArrayList<>();
		SwingWorker<String, Void> worker = new SwingWorker<>() {
			@Override
			protected String doInBackground() {
				return doLdapSearch(evaClient, evaClient.getEVAConnector(), uci, evaClient.getLogger(), searchFilter, result);
			}
		};
		Object answer = new ProgressDialog(evaClient, worker, evaClient.getMainFrame(), null, true, null, true, "Verzeichnisdienst",
				"Suche im Verzeichnisdienst", "Die Suche im Verzeichnisdienst wird durchgeführt ...").showDialog();
		// substring(7) strips the seven-character "ERROR&&" prefix so that only the message is
		// shown. Any other answer, "SUCCESS" included, is not treated as an error.
		if (answer instanceof String text && text.startsWith("ERROR&&")) {
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Verzeichnisdienst", "Suche im Verzeichnisdienst",
					"Fehler bei der Suche im Verzeichnisdienst: " + text.substring(7));
		}
		// This assignment happens in every case, so a failed search also replaces the earlier
		// rows, with whatever rows it collected (possibly none).
		listResult = result;
	}

	/** zeigt Suchfelder und Treffer modal an; in den Suchkontexten übernimmt OK den gewählten Eintrag */
	public void showComponents() {
		JDialog dialog = new JDialog(evaClient.getMainFrame(), "Suche im Verzeichnisdienst", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (evaClient.getIconImages() != null) {
			dialog.setIconImages(evaClient.getIconImages());
		}
		// The model reads listResult on each call instead of copying it, so after a search it
		// shows the new list once fireTableDataChanged has fired.
		AbstractTableModel model = new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return listResult.size();
			}

			@Override
			public int getColumnCount() {
				return SPALTEN.length;
			}

			@Override
			public String getColumnName(int column) {
				return SPALTENNAMEN[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				List<String> values = listResult.get(row).get(SPALTEN[column]);
				// A multi-valued attribute is shown joined with ", ". A missing attribute gives an
				// empty cell.
				return values == null ? "" : String.join(", ", values);
			}
		};
		JTable table = new JTable(model);
		table.setSelectionMode(mehrereEmpfaenger ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		JTextField nameField = new JTextField(15);
		JTextField bsnrField = new JTextField(9);
		JTextField plzField = new JTextField(5);
		JTextField mailField = new JTextField(20);
		// Pre-fills BSNR, PLZ and KIM address from the doctor. If reading fails, this is only
		// logged and the fields stay empty.
		if (uArzt != null) {
			try {
				bsnrField.setText(uArzt.getBSNR(""));
				// Only the first space-separated token is kept, e.g. "12345 Berlin" becomes
				// "12345". An empty value yields "".
				plzField.setText(uArzt.getPlzUndOrt("").split(" ")[0]);
				mailField.setText(uArzt.getKIMMail(""));
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.WARNING, "Daten des überweisenden Arztes nicht lesbar", ex);
			}
		}
		JButton suchButton = new JButton("Suchen", Icons.getSmallImageIcon("actions", "edit-find"));
		suchButton.setMnemonic(KeyEvent.VK_S);
		suchButton.addActionListener(e -> {
			List<String> filter = new ArrayList<>();
			// The name is matched as a substring, while BSNR and PLZ must match exactly. The mail
			// address has its special characters escaped, whereas addFilter removes them.
			addFilter(filter, "displayName", nameField.getText(), true);
			addFilter(filter, "domainID", bsnrField.getText(), false);
			addFilter(filter, "postalCode", plzField.getText(), false);
			if (!mailField.getText().isBlank()) {
				filter.add("(" + getSearchFilterMail(mailField.getText()) + ")");
			}
			// If every field is blank, a hint is shown and no search is run.
			if (filter.isEmpty()) {
				EvaOkDialog.getInstance(evaClient).showDialog(dialog, null, 1, "Verzeichnisdienst", "Suche im Verzeichnisdienst", "Bitte geben Sie mindestens ein Suchkriterium ein.");
				return;
			}
			// A single criterion is passed as it is, e.g. "(postalCode=12345)". Several criteria
			// are combined with AND, e.g. "(&(domainID=123)(postalCode=12345))".
			search(filter.size() == 1 ? filter.get(0) : "(&" + String.join("", filter) + ")");
			model.fireTableDataChanged();
		});
		JPanel suchPanel = new JPanel(new MigLayout("", "[][grow,fill][][grow,fill]"));
		suchPanel.add(new JLabel("Name"));
		suchPanel.add(nameField);
		suchPanel.add(new JLabel("BSNR"));
		suchPanel.add(bsnrField, "wrap");
		suchPanel.add(new JLabel("PLZ"));
		suchPanel.add(plzField);
		suchPanel.add(new JLabel("KIM-Adresse"));
		suchPanel.add(mailField);
		suchPanel.add(suchButton);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// In NUR_LESEN there is no OK button, so the selection getters keep returning null or an
		// empty list.
		if (dialogContext != DialogContext.NUR_LESEN) {
			JButton okButton = new JButton("Übernehmen", Icons.getSmallImageIcon("actions", "dialog-ok"));
			okButton.setMnemonic(KeyEvent.VK_B);
			okButton.addActionListener(e -> {
				// With no row selected, OK does nothing and the dialog stays open.
				if (table.getSelectedRow() >= 0) {
					// getSelectedRow returns the lowest selected index. convertRowIndexToModel
					// maps view indices to positions in listResult.
					selectedEntry = listResult.get(table.convertRowIndexToModel(table.getSelectedRow()));
					for (int row : table.getSelectedRows()) {
						selectedEntries.add(listResult.get(table.convertRowIndexToModel(row)));
					}
					dialog.dispose();
				}
			});
			buttonPanel.add(okButton);
		}
		JButton closeButton = new JButton(dialogContext == DialogContext.NUR_LESEN ? "Schließen" : "Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		closeButton.addActionListener(e -> dialog.dispose());
		buttonPanel.add(closeButton);
		// Escape closes the dialog just like the cancel button, without recording a selection.
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(suchPanel, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.getContentPane().add(new BannerPanel("Verzeichnisdienst", "Suche nach Name, BSNR, PLZ oder KIM-Adresse"), BorderLayout.NORTH);
		dialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.setSize(Icons.getScaledSizeInt(900), Icons.getScaledSizeInt(450));
		dialog.setLocationRelativeTo(evaClient.getMainFrame());
		// The dialog is modal, so this call blocks until it is disposed; the selection fields are
		// set by then.
		dialog.setVisible(true);
	}

	/**
	 * Removes filter special characters rather than escaping them. If nothing remains after
	 * trimming and removal, no clause is added. With teilwert, the value is wrapped in stars for a
	 * substring match, e.g. " Mül*ler " gives "(displayName=*Müller*)".
	 */
	private static void addFilter(List<String> filter, String attribute, String value, boolean teilwert) {
		String wert = value.trim().replaceAll("[\\\\*()\\x00]", "");
		if (!wert.isEmpty()) {
			filter.add("(" + attribute + "=" + (teilwert ? "*" + wert + "*" : wert) + ")");
		}
	}

	/**
	 * The row chosen first at OK, or null if none was chosen.
	 */
	public Map<String, List<String>> getSelectedEntry() {
		return selectedEntry;
	}

	/** alle gewählten Einträge, mit mehrereEmpfaenger auch mehrere; leer ohne Auswahl */
	public List<Map<String, List<String>>> getSelectedEntries() {
		return selectedEntries;
	}

	/** die KIM-Adresse des gewählten Eintrags oder null */
	public String getKimAddressFound() {
		// Returns the first mail value. Because doLdapSearch splits entries, each row holds at
		// most one. An empty mail list also gives null.
		List<String> mails = selectedEntry == null ? null : selectedEntry.get("mail");
		return mails == null || mails.isEmpty() ? null : mails.get(0);
	}

	/**
	 * Legt den überweisenden Arzt <code>idString</code> mit den Daten aus dem VZD an.
	 * @return die Nummer, "ERROR&&" und Meldung bei ungültiger Nummer, null bei Serverfehler
	 */
	public static String insertNewUA(String idString, String nachname, String vorname, String titel, String strasse, String plzUndOrt,
			String fachrichtung, String bsnr, String kimAddress, String versandweg, EVAConnector connector, String uci, Logger logger) {
		// The number must consist only of digits after trimming. Otherwise an error string is
		// returned and nothing is written.
		if (idString == null || !idString.trim().matches("\\d+")) {
			return "ERROR&&Es konnte keine neue Nummer für den Eintrag vergeben werden.";
		}
		String id = idString.trim();
		StringBuilder felder = new StringBuilder();
		// Builds eight pieces joined by "$&": nachname, vorname, titel, fachrichtung, strasse,
		// plzUndOrt and two empty ones. Null fields become empty, and quotation marks are escaped.
		// This order matches pieces 1 to 6 in updateUA. Example: ("Meier", "Anna", null, …,
		// "Innere") gives "Meier$&Anna$&$&Innere$&…".
		for (String feld : new String[] { nachname, vorname, titel, fachrichtung, strasse, plzUndOrt, "", "" }) {
			felder.append(felder.length() > 0 ? "$&" : "").append(MumpsHelper.escapeQuotationMarks(feld == null ? "" : feld));
		}
		// Sets the whole ^UA(id) node, overwriting any pieces it held before.
		return speichern(connector, uci, logger, id, "S ^UA(" + id + ")=\"" + felder + "\"", bsnr, kimAddress, versandweg);
	}

	/**
	 * Übernimmt Name, Vorname, Titel, Straße, PLZ/Ort, Fachrichtung, BSNR, KIM-Adresse und Versandweg in den Arzt <code>id</code>.
	 * @return die Nummer, null bei Serverfehler
	 */
	public static String updateUA(String id, String nachname, String vorname, String titel, String strasse, String plzUndOrt, String fachrichtung, String bsnr, String kimAddress,
			String versandweg, EVAConnector connector, String uci, Logger logger) {
		// Sets only pieces 1 to 6 of ^UA(id) and keeps any later pieces. Unlike insertNewUA, this
		// method does not check the id.
		return speichern(connector, uci, logger, id, "S $P(^UA(" + id + "),\"$&\",1)=\"" + MumpsHelper.escapeQuotationMarks(nachname) + "\",$P(^UA(" + id
				+ "),\"$&\",2)=\"" + MumpsHelper.escapeQuotationMarks(vorname) + "\",$P(^UA(" + id + "),\"$&\",3)=\"" + MumpsHelper.escapeQuotationMarks(titel)
				+ "\",$P(^UA(" + id + "),\"$&\",4)=\"" + MumpsHelper.escapeQuotationMarks(fachrichtung) + "\",$P(^UA(" + id
				+ "),\"$&\",5)=\"" + MumpsHelper.escapeQuotationMarks(strasse) + "\",$P(^UA(" + id + "),\"$&\",6)=\"" + MumpsHelper.escapeQuotationMarks(plzUndOrt) + "\"",
				bsnr, kimAddress, versandweg);
	}

	/**
	 * Appends a second SET to stammdaten so that both are sent in one executeCommand call: the
	 * BSNR goes into piece 2 of ^UA("<id>F"), the KIM address into ^UA(id,"M3") and the Versandweg
	 * into ^UA(id,"VW"). It returns the id on success, or null after logging a server failure as
	 * SEVERE.
	 */
	private static String speichern(EVAConnector connector, String uci, Logger logger, String id, String stammdaten, String bsnr, String kimAddress, String versandweg) {
		try {
			connector.executeCommand(uci, stammdaten + " S $P(^UA(\"" + id + "F\"),\"$&\",2)=\"" + MumpsHelper.escapeQuotationMarks(bsnr) + "\",^UA(" + id + ",\"M3\")=\""
					+ MumpsHelper.escapeQuotationMarks(kimAddress) + "\",^UA(" + id + ",\"VW\")=\"" + MumpsHelper.escapeQuotationMarks(versandweg) + "\"");
			return id;
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, "Der überweisende Arzt " + id + " konnte nicht gespeichert werden", ex);
			return null;
		}
	}
}
