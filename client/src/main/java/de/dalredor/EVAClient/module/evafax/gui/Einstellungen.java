/*
 * Shows a single settings dialog for the fax module and stores its values as MUMPS globals under
 * ^EVAFAX("EINSTELLUNGEN",...). Most values live in the fax UCI, while margins, text group and
 * recipient filing live in the client's own UCI. loadSettings fills the form through
 * loadSettingValue and also records the module and UCI-specific values it found. save checks every
 * field in a fixed order, writes the fax-UCI globals, runs MAPPEFAXBEFEHL^EVAFAXE and then writes
 * the client-UCI globals. sendTestfax saves before it sends, and generateLogFiles builds a
 * timestamped folder under evaext and opens it.
 */
package de.dalredor.EVAClient.module.evafax.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.evafax.evabox.EvaFaxSocket;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;
import de.dalredor.EVAClient.module.evafax.object.FaxCreationMethod;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Closing the dialog only hides it, so getInstance can show the same object again after reloading
 * its fields from the database.
 */
public class Einstellungen extends JDialog {
	/**
	 * Enthält die (einzige) Instanz des Dialogs. Ist <code>null</code>, solange noch keine Instanz erzeugt wurde.
	 */
	private static volatile Einstellungen instance;

	/**
	 * Accesses and optionally initializes this dialog thread-safe.
	 *
	 * @param showNoConnectionMessage	Specifies whether to display an info dialog when there is no connection to the EVA-box.
	 *
	 * @return The (only) instance of this dialog.
	 */
	public static synchronized Einstellungen getInstance( boolean showNoConnectionMessage ) {
		// On reuse the fields are reloaded, so edits that were never saved are dropped and any
		// values changed elsewhere since the last showing appear. On first use the constructor
		// loads the settings through initComponents.
		if( instance != null ) instance.loadSettings();
		else instance = new Einstellungen();
		// Set on every call, before the caller shows the dialog, because the componentShown and
		// componentHidden listeners read this flag.
		instance.showNoConnectionMessage = showNoConnectionMessage;
		// Asks for the focus to go to Save, so Enter and the default-button handling start on that
		// button.
		instance.btSave.requestFocusInWindow();
		return instance;
	}

	private static final String regexIPv4 = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	/**
	 * A whole-string match on a positive integer that may have leading zeros. For example, "3" and
	 * "007" match, while "0", "000" and "" do not.
	 */
	private static final String regexNumberGreaterZero = "0*[1-9]\\d*";
	/**
	 * Minute resolution, so two log exports in the same minute resolve to the same folder name.
	 */
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd_MM_yyyy_HH_mm");
	private final EVAClientInterface evaClient;
	private final EVAConnector evaConnector;
	/**
	 * When true, the dialog announces a failed box connection as it appears and closes the active
	 * plugin as it disappears.
	 */
	private boolean showNoConnectionMessage;
	private final JLabel lbFaxModule = new JLabel("Faxmodul benutzen:");
	private final JRadioButton rdEVAFax = new JRadioButton("EVA-Fax");
	private final JRadioButton rdCAPIFax = new JRadioButton("CAPI-Fax");
	private final JLabel lbEVABoxIPAddress = new JLabel("IP-Adresse der EVA-Box:");
	private final JTextField tfEVABoxIPAddress = new JTextField();
	private final JLabel lbFaxServerIPAddress = new JLabel("IP-Adresse des EVA-Fax-Servers:");
	private final JTextField tfFaxServerIPAddress = new JTextField();
	private final JLabel lbFaxServerUsername = new JLabel("EVA-Fax-Benutzername:");
	private final JTextField tfFaxServerUsername = new JTextField();
	private final JLabel lbFaxServerPassword = new JLabel("EVA-Fax-Benutzerpasswort:");
	private final JPasswordField pfFaxServerPassword = new JPasswordField();
	private final JLabel lbFaxDialAttempts = new JLabel("Fax-Wählversuche:");
	private final JTextField tfFaxDialAttempts = new JTextField();
	private final JLabel lbFaxSendAttempts = new JLabel("Fax-Sendeversuche:");
	private final JTextField tfFaxSendAttempts = new JTextField();
	private final JLabel lbFaxCancelTime = new JLabel("Fax-Abbruchzeit (in Stunden):");
	private final JTextField tfFaxCancelTime = new JTextField();
	private final JLabel lbFaxSendTime = new JLabel("Fax verzögert versenden (Uhrzeit):");
	private final JCheckBox chkFaxSendTime = new JCheckBox();
	private final JTextField tfFaxSendTime = new JTextField();
	private final JLabel lbFaxPatientRecord = new JLabel("Faxnotiz in Fallakte ablegen (Textgruppe):");
	private final JCheckBox chkFaxPatientRecord = new JCheckBox();
	/**
	 * Holds the text-group names read from ^PRM("TG"). If they cannot be read it holds only
	 * "ERROR" and is disabled, and save then skips the text-group check and does not write the
	 * client-UCI record settings.
	 */
	private final JComboBox cbFaxPatientRecordTextGroup = new JComboBox<>();
	private final JLabel lbRecordRecipient = new JLabel("Empfänger und Faxnummer ablegen:");
	private final JCheckBox chkRecordRecipient = new JCheckBox();
	private final JLabel lbFaxDirectory = new JLabel("Faxordner (/evaext/...):");
	private final JTextField tfFaxDirectory = new JTextField();
	private final JLabel lbFaxJobDelay = new JLabel("Faxauftragsverzögerung (in Sekunden):");
	private final JTextField tfFaxJobSendDelay = new JTextField();
	private final JLabel lbRefreshRatio = new JLabel("Aktualisierungsrate (in Sekunden):");
	private final JTextField tfRefreshRatio = new JTextField();
	private final JLabel lbCheckFaxFiles = new JLabel("Faxdateien überprüfen (in Stunden):");
	private final JTextField tfCheckFaxFiles = new JTextField();
	private final JLabel lbTestFaxNumber = new JLabel("Test-Faxnummer:");
	private final JTextField tfTestFaxNumber = new JTextField();
	private final JButton btSendTestFax = new JButton(Icons.getSmallImageIcon("status", "mail-unread-new"));
	private final JLabel lbKeepProtocol = new JLabel("Protokoll aufbewahren (in Tagen):");
	private final JTextField tfKeepProtocol = new JTextField();
	private final JLabel lbMargins = new JLabel("<html>Zusätzlicher Rand in mm:<br>(oben, unten, links, rechts)</html>", Icons.getSmallImageIcon("status", "dialog-information"), JLabel.LEFT);
	private final JTextField tfMargins = new JTextField();
	private final JButton btGenerateLogFiles = new JButton("Logdateien erzeugen");
	private final JButton btSave = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
	private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
	/**
	 * The module string stored at the last loadSettings. save compares the radio buttons with it
	 * to decide whether to offer a restart of the coupling.
	 */
	private String previousFaxModule = "";
	/**
	 * Holds the raw FAX RECORDTG value and the J/N recipient flag from the last load. save
	 * compares them with the new values to decide on the UCI-specific hint.
	 */
	private final HashMap<String, String> previousUCISettings = new HashMap<>();

	/**
	 * This window is used to configure EVA-Fax configuration like the fax module.
	 */
	public Einstellungen() {
		// Needs the panel singleton to exist already, because the client and its connector come
		// from it.
		evaClient = EvaFaxPanel.getInstance().getEvaClient();
		evaConnector = evaClient.getEVAConnector();

		// Builds and packs the layout and loads the settings. It runs before
		// setLocationRelativeTo, so the dialog is centred at its packed size.
		initComponents();

		setTitle("EVA-Fax: Einstellungen");
		setIconImage(Icons.getImageIcon("16", "actions", "configure").getImage());
		// Hiding instead of disposing keeps the singleton usable for the next getInstance call.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setLocationRelativeTo(evaClient.getMainFrame());
	}

	/**
	 * Fügt alle Komponenten dem Dialog hinzu.
	 */
	private void initComponents() {
		// GridBagLayout erstellen
		setLayout(new GridBagLayout());

		// GridBagConstraints-Parameter
		int smallGap = (int)(5 * evaClient.getFontSizeFactor());
		// Gaps scale with the client's font factor and are cut down to int. For example, at factor
		// 1.5: small 5*1.5=7.5→7, medium 8*1.5=12, large 22*1.5=33.
		int mediumGap = (int)(8 * evaClient.getFontSizeFactor());
		int largeGap = (int)(22 * evaClient.getFontSizeFactor());
		// The "Last" insets use the medium bottom gap to close a group before the next separator.
		// The normal ones use the small gap between rows of the same group.
		Insets insetsLabel = new Insets(0, mediumGap, smallGap, smallGap);
		Insets insetsLastLabel = new Insets(0, mediumGap, mediumGap, smallGap);
		Insets insetsValueComponent = new Insets(0, 0, smallGap, mediumGap);
		Insets insetsLastValueComponent = new Insets(0, 0, mediumGap, mediumGap);
		Insets insetsSeparator = new Insets(0, smallGap, mediumGap, smallGap);
		GridBagConstraints gbc;

		// Komponenten anhand ihrer Reihenfolge der Instanziierung zum Dialog hinzufügen
		int row = 0;
		// Label and value share one row value. Only the call for the value component advances row,
		// and each separator takes a row of its own.
		add(lbFaxModule, Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, mediumGap, smallGap)));
		JPanel plFaxModule = new JPanel(new GridBagLayout());
		plFaxModule.add(rdEVAFax, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, mediumGap * 2)));
		plFaxModule.add(rdCAPIFax, Misc.createGBC(1, 0, 1));
		// Empty panel in column 2 after the radio buttons, so the two buttons sit together at the
		// start of their row.
		plFaxModule.add(new JPanel(), Misc.createGBC(2, 0, -1));
		add(plFaxModule, Misc.createGBC(1, row++, 1, new Insets(mediumGap, 0, mediumGap, mediumGap)));

		// Every separator gets a row of its own and spans both columns with insetsSeparator,
		// dividing the form into groups.
		add(new JSeparator(), Misc.createGBC(0, row++, -2, insetsSeparator));
		add(lbEVABoxIPAddress, Misc.createGBC(0, row, 1, insetsLastLabel));
		add(tfEVABoxIPAddress, Misc.createGBC(1, row++, -1, insetsLastValueComponent));

		add(new JSeparator(), Misc.createGBC(0, row++, -2, insetsSeparator));
		add(lbFaxServerIPAddress, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfFaxServerIPAddress, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbFaxServerUsername, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfFaxServerUsername, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbFaxServerPassword, Misc.createGBC(0, row, 1, insetsLastLabel));
		add(pfFaxServerPassword, Misc.createGBC(1, row++, -1, insetsLastValueComponent));

		add(new JSeparator(), Misc.createGBC(0, row++, -2, insetsSeparator));
		add(lbFaxDialAttempts, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfFaxDialAttempts, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbFaxSendAttempts, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfFaxSendAttempts, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbFaxCancelTime, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfFaxCancelTime, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbFaxSendTime, Misc.createGBC(0, row, 1, insetsLabel));
		JPanel plFaxSendTime = new JPanel(new GridBagLayout());
		plFaxSendTime.add(chkFaxSendTime, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, mediumGap)));
		plFaxSendTime.add(tfFaxSendTime, Misc.createGBC(1, 0, -1));
		add(plFaxSendTime, Misc.createGBC(1, row++, -1, insetsValueComponent));

		add(lbFaxPatientRecord, Misc.createGBC(0, row, 1, insetsLabel));
		JPanel plFaxPatientRecord = new JPanel(new GridBagLayout());
		plFaxPatientRecord.add(chkFaxPatientRecord, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, mediumGap)));
		plFaxPatientRecord.add(cbFaxPatientRecordTextGroup, Misc.createGBC(1, 0, -1));
		add(plFaxPatientRecord, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbRecordRecipient, Misc.createGBC(0, row, 1, insetsLabel));
		add(chkRecordRecipient, Misc.createGBC(1, row++, 1, insetsValueComponent));

		add(lbFaxDirectory, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfFaxDirectory, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbFaxJobDelay, Misc.createGBC(0, row, 1, insetsLastLabel));
		add(tfFaxJobSendDelay, Misc.createGBC(1, row++, -1, insetsLastValueComponent));

		add(new JSeparator(), Misc.createGBC(0, row++, -2, insetsSeparator));
		add(lbRefreshRatio, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfRefreshRatio, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbCheckFaxFiles, Misc.createGBC(0, row, 1, insetsLabel));
		add(tfCheckFaxFiles, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbTestFaxNumber, Misc.createGBC(0, row, 1, insetsLabel));
		JPanel plTestFaxNumber = new JPanel(new GridBagLayout());
		plTestFaxNumber.add(tfTestFaxNumber, Misc.createGBC(0, 0, -1, new Insets(0, 0, 0, smallGap)));
		// The test-fax button fills vertically, so it takes the height of the number field beside
		// it.
		gbc = Misc.createGBC(1, 0, 1);
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		plTestFaxNumber.add(btSendTestFax, gbc);
		add(plTestFaxNumber, Misc.createGBC(1, row++, -1, insetsValueComponent));
		add(lbKeepProtocol, Misc.createGBC(0, row, 1, insetsLastLabel));
		add(tfKeepProtocol, Misc.createGBC(1, row++, -1, insetsLastValueComponent));

		add(new JSeparator(), Misc.createGBC(0, row++, -2, insetsSeparator));
		add(lbMargins, Misc.createGBC(0, row, -1, insetsLabel));
		add(tfMargins, Misc.createGBC(1, row++, -1, insetsLastValueComponent));

		add(new JSeparator(), Misc.createGBC(0, row++, -2, new Insets(0, smallGap, largeGap, smallGap)));
		// Empty filler panel with weighty 1, which takes any extra height when the dialog grows,
		// so the button row stays at the bottom.
		gbc = Misc.createGBC(0, row++, -2);
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		add(new JPanel(), gbc);

		// Column 1 holds an empty panel that separates the log button from Save and Cancel.
		JPanel plButtons = new JPanel(new GridBagLayout());
		plButtons.add(btGenerateLogFiles, Misc.createGBC(0, 0, 1));
		plButtons.add(new JPanel(), Misc.createGBC(1, 0, -1));
		plButtons.add(btSave, Misc.createGBC(2, 0,1, new Insets(0, 0, 0, smallGap)));
		plButtons.add(btCancel, Misc.createGBC(3, 0, 1));
		add(plButtons, Misc.createGBC(0, row, -2, new Insets(0, mediumGap, mediumGap, mediumGap)));

		// Dialoggröße festlegen
		pack();

		// Komponentengröße ändern, Buttongleichheit sicherstellen, Defaultcomponente für Enter-Taste festlegen, Pfeiltasten- und Escape-Taste-Listener hinzufügen...
		util.Misc.setComponentSize(chkRecordRecipient, new Dimension(chkRecordRecipient.getWidth(), btSendTestFax.getHeight()));
		// These calls follow pack(), so the sizes they read (such as btSendTestFax.getHeight()
		// just above) are the laid-out sizes rather than zero.
		util.Misc.unifyComponentSize(new JComponent[] { btSave, btCancel });
		util.Misc.setMoveDefaultButton(this, btSave, new JComponent[] { btGenerateLogFiles, btCancel });
		util.Misc.addArrowKeyListener(new JComponent[] { btGenerateLogFiles, btSave, btCancel });
		util.Misc.addEscapeKeyListener(this, true);

		// ComponentListener hinzufügen, der bei Sichtbarkeitsänderung des Dialogs reagiert
		addComponentListener(new ComponentAdapter() {
			// The warning is shown only after the dialog is visible, and Einstellungen.instance is
			// the parent. By then getInstance has stored the instance.
			public void componentShown(ComponentEvent e) {
				if( showNoConnectionMessage )
					EvaOkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(Einstellungen.instance, null, 1, "Keine Verbindung zur EVA-Box", "Die Verbindung zur EVA-Box schlug fehl", "Bitte überprüfen Sie, dass die EVA-Box läuft und die IP-Adresse korrekt hinterlegt ist.");
			}

			// With the no-connection flag set, hiding the dialog (Save, Cancel or close) also
			// closes the active plugin in the client.
			public void componentHidden(ComponentEvent e) {
				if( showNoConnectionMessage ) evaClient.closeActivePlugin();
			}
		});

		// ActionListener hinzufügen
		btGenerateLogFiles.addActionListener(e -> generateLogFiles());
		// The test fax runs save(false) first, so the form is stored without hiding the dialog.
		// Save runs save(true) and hides it on success.
		btSendTestFax.addActionListener(e -> sendTestfax());
		btCancel.addActionListener(e -> setVisible(false));
		// Cancel only hides the dialog. Nothing is written, and the next getInstance reloads the
		// stored values.
		btSave.addActionListener(e -> save(true));

		// Lege fest, dass nur ein Faxmodul ausgewählt werden kann
		ButtonGroup faxModuleButtonGroup = new ButtonGroup();
		// The group makes the radio buttons exclusive, but neither is preselected. If nothing is
		// stored, both stay clear and save reports that no module was chosen.
		faxModuleButtonGroup.add(rdEVAFax);
		faxModuleButtonGroup.add(rdCAPIFax);

		// Lade Einstellungen
		loadSettings();

		// Leaves the test-fax button out of focus traversal, so the arrow-key and default-button
		// handling covers only the three lower buttons.
		btSendTestFax.setFocusable(false);

		lbMargins.setIconTextGap(10);
		// The tooltip on the margins label states the rules that save checks for this field:
		// integers, four of them, comma-separated.
		lbMargins.setToolTipText("<html>Wenn verwendet, müssen<br>&nbsp;• der Drucker EVA-Fax lokal installiert sein (Hilfe → Administration → Drucker installieren)<br>&nbsp;• alle vier Werte in ganzen Zahlen und kommagetrennt angegeben werden</html>");
	}

	/**
	 * Lädt die Einstellungen.
	 */
	private void loadSettings( ) {
		// "EVA-Fax" selects the first button and any other non-empty value selects CAPI. An empty
		// value leaves the current selection as it is.
		previousFaxModule = loadSettingValue("MODUL", true);
		if( previousFaxModule.equals("EVA-Fax") ) rdEVAFax.setSelected(true);
		else if( !previousFaxModule.isEmpty() ) rdCAPIFax.setSelected(true);
		// The default applies only when the stored value is empty, which loadSettingValue also
		// returns on a read error.
		loadSetting(tfEVABoxIPAddress, "EVABOX IP", "", true);
		loadSetting(tfFaxServerIPAddress, "EVAFAX SERVER HOSTNAME", "", true);
		loadSetting(tfFaxServerUsername, "EVAFAX BENUTZERNAME", "eva", true);

		// The password is stored as signed UTF-8 byte values joined by ";", the inverse of the
		// encoding in save. For example, "97;98" decodes to "ab".
		String password = loadSettingValue("EVAFAX BENUTZERPASSWORT", true);
		if( !password.isEmpty() ) {
			String[] splitted = password.split(";");
			byte[] bytes = new byte[splitted.length];
			// Each piece must be a decimal byte from -128 to 127. A non-numeric piece makes
			// Byte.parseByte throw NumberFormatException, which is not caught here.
			for( int i = 0; i < bytes.length; i++ ) bytes[i] = Byte.parseByte(splitted[i]);

			pfFaxServerPassword.setText(new String(bytes, StandardCharsets.UTF_8));
		}

		loadSetting(tfFaxDialAttempts, "FAX WAEHLVERSUCHE", "3", true);
		loadSetting(tfFaxSendAttempts, "FAX SENDEVERSUCHE", "3", true);
		loadSetting(tfFaxCancelTime, "FAX ABBRUCHZEIT", "5", true);

		// Stored as a J/N flag followed by the time, for example "J20:00" sets the checkbox and
		// the text "20:00". An empty value leaves both unchanged.
		String sendTime = loadSettingValue("FAX SENDEZEIT", true);
		if( !sendTime.isEmpty() ) {
			chkFaxSendTime.setSelected(sendTime.startsWith("J"));
			tfFaxSendTime.setText(sendTime.substring(1));
		}

		// Textgruppen füllen und festlegen
		String textGroup = loadSettingValue("FAX RECORDTG", false);
		try {
			// The list is cleared and re-enabled first, so a reload does not add duplicates and
			// recovers from an earlier "ERROR" state.
			cbFaxPatientRecordTextGroup.removeAllItems();
			cbFaxPatientRecordTextGroup.setEnabled(true);
			cbFaxPatientRecordTextGroup.setToolTipText(null);
			// Every first subscript under ^PRM("TG") becomes a combo-box item, in sorted order.
			evaConnector.getGlobals(evaClient.getUCI(), "PRM", 1, new String[] { "TG" }).getGlobals().stream().map(global -> global.getIndizes()[0]).sorted().forEach(cbFaxPatientRecordTextGroup::addItem);
			// With no "flag;group" value in the UCI, the group selection falls back to
			// ^PRM("ED","WORD","NOTIZ").
			if( textGroup.isEmpty() || !textGroup.contains(";") ) {
				String oldTG = evaConnector.executeCommand(evaClient.getUCI(), "W $G(^PRM(\"ED\",\"WORD\",\"NOTIZ\"))");
				cbFaxPatientRecordTextGroup.setSelectedItem(oldTG);
			}
		}
		catch( MumpsExecuteException | RemoteException ex ) {
			// On a read failure the combo box shows "ERROR" and is disabled. Later checks on
			// isEnabled() then skip the text group both when checking and when saving.
			evaClient.getLogger().log(Level.SEVERE, "Textgruppen konnten nicht abgerufen werden", ex);
			cbFaxPatientRecordTextGroup.addItem("ERROR");
			cbFaxPatientRecordTextGroup.setSelectedItem("ERROR");
			cbFaxPatientRecordTextGroup.setEnabled(false);
			cbFaxPatientRecordTextGroup.setToolTipText("Starten Sie Ihren EVA-Arbeitsplatz bitte neu.");
		}

		// The value is split at the first ";" only. "J;AB;C" therefore selects the item "AB;C" and
		// ticks the checkbox.
		if( !textGroup.isEmpty() && textGroup.contains(";") ) {
			chkFaxPatientRecord.setSelected(textGroup.startsWith("J"));
			cbFaxPatientRecordTextGroup.setSelectedItem(textGroup.split(";", 2)[1]);
		}
		else chkFaxPatientRecord.setSelected(loadSettingValue("FAX FAXNOTIZ", true).equals("J"));

		chkRecordRecipient.setSelected(loadSettingValue("FAX EMPFAENGER ABLEGEN", false).equals("J"));
		// Stores the raw loaded value. If it was empty or had no ";", it can never equal the
		// "J;group" form built in save, so the first save after that shows the UCI hint.
		previousUCISettings.put("FAX RECORDTG", textGroup);
		previousUCISettings.put("FAX EMPFAENGER ABLEGEN", chkRecordRecipient.isSelected() ? "J" : "N");

		loadSetting(tfFaxDirectory, "FAX FAXORDNER", "EVAFAX", true);
		loadSetting(tfFaxJobSendDelay, "FAX VERSANDVERZOEGERUNG", "30", true);
		loadSetting(tfRefreshRatio, "AKTUALISIERUNGSRATE", "5", true);
		loadSetting(tfCheckFaxFiles, "FAX DATEIEN UEBERPRUEFEN", "168", true);
		loadSetting(tfTestFaxNumber, "FAX TESTFAXNUMMER", "030123456789", true);
		loadSetting(tfKeepProtocol, "FAX PROTOKOLL AUFBEWAHREN", "30", true);
		// Margins have no default and come from the client's UCI, so an empty field means no extra
		// margin.
		loadSetting(tfMargins, "PAGE MARGINS", "", false);
	}

	/**
	 * Holt sich den Settingwert aus dem EVASystem und weist diesen Wert dem Text von JTextComponent zu; ist kein Wert hinterlegt, wird der Standardwert verwendet.
	 *
	 * @param textComponent 	Die zu bearbeitende Komponente.
	 * @param settingName 		Name der UCI-Einstellung.
	 * @param defaultValue 		Standardwert der UCI-Einstellung.
	 * @param generalFaxUCI 	Gibt an, ob die EVAFAX-UCI und nicht die UCI, in der der Client läuft, verwendet werden muss.
	 */
	private void loadSetting( JTextComponent textComponent, String settingName, String defaultValue, boolean generalFaxUCI ) {
		// An empty stored value and a failed read look the same here, and both fall back to
		// defaultValue.
		String value = loadSettingValue(settingName, generalFaxUCI);
		textComponent.setText(!value.isEmpty() ? value : defaultValue);
	}

	/**
	 * Holt sich den Wert einer Einstellung.
	 *
	 * @param settingName 		Name der UCI-Einstellung.
	 * @param generalFaxUCI 	Gibt an, ob die EVAFAX-UCI und nicht die UCI, in der der Client läuft, verwendet werden muss.
	 *
	 * @return Den Inhalt des Settings als String.
	 */
	private String loadSettingValue( String settingName, boolean generalFaxUCI ) {
		try {
			// $G returns an empty string for an undefined node, so a setting that was never saved
			// yields "".
			return evaConnector.executeCommand(generalFaxUCI ? EvaFaxPanel.getFaxUCI() : evaClient.getUCI(), "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"" + settingName + "\"))");
		}
		catch( MumpsExecuteException | RemoteException ex ) {
			evaClient.getLogger().log(Level.WARNING, "Einstellung konnte nicht geladen werden: " + settingName, ex);
			// Failures are only logged as warnings, and the caller sees the same "" as for a
			// missing setting.
			return "";
		}
	}

	/**
	 * Erzeugt Logdatein und zeigt diese im Explorer an.
	 */
	private void generateLogFiles() {
		String zeitString = dateTimeFormatter.format(LocalDateTime.now());
		// When /opt/shared/KUBEZ exists the root is "/evaext". Otherwise it is the client's evaext
		// path with "EVAEXT" replaced by "evaext".
		String pathToEvaext = Files.exists(Paths.get("/opt/shared/KUBEZ")) ? "/evaext" : evaClient.getPathToEvaextEio().replace("EVAEXT", "evaext");
		Path logDir = Paths.get(pathToEvaext + "/TEMP/EVA_Fax_Log_" + zeitString);
		// Because the name has minute resolution, a second click within the same minute lands here
		// and only points the user to the existing folder.
		if( Files.exists(logDir) && Files.isDirectory(logDir) ) {
			EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Log-Verzeichnis \"" + logDir.toAbsolutePath() + "\" besteht bereits");
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Logverzeichnis existiert bereits", "Das Logverzeichnis wurde schon erstellt", "Sie können sie es \"\\\\LINUXSERVER\\evaext\\TEMP\\EVA_Fax_Log_" + zeitString + "\" einsehen.");

			return;
		}

		try {
			// createDirectories also creates any missing parents under TEMP. On failure the method
			// stops before any log is written.
			Files.createDirectories(logDir);
			EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Log-Verzeichnis \"" + logDir.toAbsolutePath() + "\" erstellt");
		}
		catch( IOException ex ) {
			evaClient.getLogger().log(Level.SEVERE, "EVA-Fax: EvaFax-Logverzeichnis konnte nicht erstellt werden", ex);
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Logverzeichnis konnte nicht erzeugt werden", "Das Logverzeichnis konnte nicht in evaext erzeugt werden", "Die Logdateien konnten nicht erzeugt werden.");
			return;
		}

		// The wait cursor covers the construction of LadenDialog, which receives this dialog and
		// the folder name.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new LadenDialog(this, true, logDir.getFileName().toString());
		setCursor(Cursor.getDefaultCursor());
		try {
			// If the desktop cannot open the folder, the method falls back to a message naming the
			// folder and the count of categories in LadenDialog.kategorien.
			Desktop.getDesktop().open(logDir.toFile());
			evaClient.getLogger().log(Level.FINE, "EVA-Fax: Log-Verzeichnis \"" + logDir.toAbsolutePath() + "\" im Explorer geöffnet");
		}
		catch( IOException ex ) {
			evaClient.getLogger().log(Level.WARNING, "EVA-Fax: Das Log-Verzeichnis \"" + logDir.toAbsolutePath().toString() + "\" konnte nicht geöffnet werden", ex);
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Logdateien wurden erzeugt", "Es wurden Logdateien von " + LadenDialog.kategorien.length + " Kategorien angelegt", "Sie können die Logdateien unter \"\\\\LINUXSERVER\\evaext\\EVA_Fax_Log_" + zeitString + "\" einsehen.");
		}
	}

	/**
	 * Sendet ein Fax an die soeben eingetragene Faxnummer.
	 */
	private void sendTestfax() {
		// The form is stored first so the test fax uses the values now shown. On a failed check or
		// write nothing is sent, and the cursor is not yet changed.
		if( !save(false) ) return; // Speichere Einstellungen vor Faxversand
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// All non-digits are stripped, so for example "030-1234567-89" becomes "030123456789".
		// This matches the value that save has just stored.
		String testFaxNumber = tfTestFaxNumber.getText().trim().replaceFirst("^+", "").replaceAll("[^0-9]", "");
		String pathToEvaext = Files.exists(Paths.get("/opt/shared/KUBEZ")) ? "/evaext" : evaClient.getPathToEvaextEio();
		Path datei = Paths.get(pathToEvaext + "/PROG/EVAFAX/EVA-Fax Testfax.pdf");

		// The location is the device's SPOOLABT entry, or its ORT entry when SPOOLABT is empty.
		String standort = EvaFaxPanel.executeCommand(evaClient.getUCI(), "W $G(^PRM(\"DEVVT\",{0},\"SPOOLABT\"))", evaClient.getEIO());
		if( standort.isEmpty() ) standort = EvaFaxPanel.executeCommand(evaClient.getUCI(), "W $G(^PRM(\"DEVVT\",{0},\"ORT\"))", evaClient.getEIO());

		// Missing documentation initials are passed as "". The test PDF comes from PROG/EVAFAX
		// under the same evaext root choice as in generateLogFiles, without the lower-case
		// replacement.
		if( Helpers.sendeFax(Optional.ofNullable(evaClient.getDokumentationsKuerzel()).orElse(""), "Test-Empfänger/in", testFaxNumber, standort, evaClient.getUCI(), 0L, "Testfax", datei, true, FaxCreationMethod.TEST_FAX) ) {
			setCursor(Cursor.getDefaultCursor());
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Testfax erstellt", "Das Testfax wurde soeben erstellt", "Sobald der EvaFax-Service das Fax einliest, wird es verschickt.");
			// The fax service is notified only after sendeFax reports success. In both branches
			// the cursor is reset.
			EvaFaxSocket.notifyEvaFaxService(evaClient, false);
		}
		else setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Speichert die Einstellungen.
	 *
	 * @param hideDialog Gibt an, ob der Dialog versteckt werden soll.
	 *
	 * @return <code>true</code> bei erfolgreicher Speicherung, <code>false</code> bei nicht erfolgreicher Speicherung.
	 */
	private boolean save( boolean hideDialog ) {
		// "" when neither radio button is selected, which the first check rejects.
		String faxModule = rdEVAFax.isSelected() ? "EVA-Fax" : rdCAPIFax.isSelected() ? "CAPI-Fax" : "";
		String evaBoxIPAddress = tfEVABoxIPAddress.getText().trim();
		String faxServerIPAddress = tfFaxServerIPAddress.getText().trim();
		String faxServerUsername = tfFaxServerUsername.getText().trim();
		// The password is not trimmed, unlike the other fields, so leading and trailing spaces are
		// kept and stored.
		String faxServerPassword = new String(pfFaxServerPassword.getPassword());
		String faxDialAttempts = tfFaxDialAttempts.getText().trim();
		String faxSendAttempts = tfFaxSendAttempts.getText().trim();
		String faxCancelTime = tfFaxCancelTime.getText().trim();
		String faxSendTime = tfFaxSendTime.getText().trim();
		// A null selection becomes "", which fails the text-group pattern when the checkbox is
		// ticked.
		String faxPatientRecordTextGroup = Optional.ofNullable(cbFaxPatientRecordTextGroup.getSelectedItem()).orElse("").toString();
		String faxDirectory = tfFaxDirectory.getText().trim();
		String faxJobSendDelay = tfFaxJobSendDelay.getText().trim();
		String refreshRatio = tfRefreshRatio.getText().trim();
		String checkFaxFiles = tfCheckFaxFiles.getText().trim();
		// Only digits remain, so the later length check counts digits.
		String testFaxNumber = tfTestFaxNumber.getText().trim().replaceFirst("^+", "").replaceAll("[^0-9]", "");
		String keepProtocol = tfKeepProtocol.getText().trim();
		String margins = tfMargins.getText().trim();
		String subTitle = "";
		String message = "";

		// Prüfe Benutzereingaben
		if( faxModule.isEmpty() ) {
			// Only the first failing check in this chain sets subTitle and message, so each field
			// is checked only if all fields above it passed.
			subTitle = "Kein Faxmodul ausgewählt";
			message = "Bitte wählen Sie EVA-Fax oder CAPI-Fax als zu nutzendes Faxmodul aus.";
		}
		else if( !evaBoxIPAddress.matches(regexIPv4) ) {
			subTitle = "EVA-Box-IP-Adresse nicht valide";
			message = "Bitte geben Sie eine valide IPv4-Adresse an.";
		}
		else if( !faxServerIPAddress.matches(regexIPv4) ) {
			subTitle = "EVA-Fax-IP-Adresse nicht valide";
			message = "Bitte geben Sie eine valide IPv4-Adresse an.";
		}
		else if( faxServerUsername.isEmpty() ) {
			subTitle = "Kein EVA-Fax-Benutzername angegeben";
			message = "Bitte geben Sie einen gültigen Benutzernamen an.";
		}
		else if( faxServerPassword.isEmpty() ) {
			subTitle = "Kein EVA-Fax-Benutzerpasswort angegeben";
			message = "Bitte geben Sie das Passwort für den EVA-Fax-Benutzer an.";
		}
		else if( !faxDialAttempts.matches(regexNumberGreaterZero) ) {
			subTitle = "Anzahl der Fax-Wählversuche falsch/nicht angegeben";
			message = "Bitte geben Sie die Anzahl der Fax-Wählversuche an (mind. 1).";
		}
		else if( !faxSendAttempts.matches(regexNumberGreaterZero) ) {
			subTitle = "Anzahl der Fax-Sendeversuche falsch/nicht angegeben";
			message = "Bitte geben Sie die Anzahl der Fax-Sendeversuche an (mind. 1).";
		}
		else if( !faxCancelTime.matches(regexNumberGreaterZero) ) {
			subTitle = "Fax-Abbruchzeit falsch/nicht angegeben";
			message = "Bitte geben Sie die Fax-Abbruchzeit (in Stunden) an (Standard: 6).";
		}
		else if( chkFaxSendTime.isSelected() && !faxSendTime.matches("(2[0-3]|[01]\\d):[0-5]\\d") ) {
			// Needed only with the checkbox ticked. The format is 24-hour HH:mm, so "20:00" and
			// "09:05" pass, while "24:00" and "9:00" fail.
			subTitle = "Fax-Sendezeit falsch/nicht angegeben";
			message = "Bitte geben Sie die Fax-Sendezeit im richtigen Format an: HH:mm (Beispiel: 20:00).";
		}
		else if( chkFaxPatientRecord.isSelected() && cbFaxPatientRecordTextGroup.isEnabled() && !faxPatientRecordTextGroup.toLowerCase().matches("[a-z][a-z0-9]{0,4}") ) {
			// Checked only when the box is ticked and the list loaded. The name is lower-cased,
			// then must be a letter followed by up to four letters or digits. For example, "NOTIZ"
			// passes and "1ABC" fails.
			subTitle = "Fax-Textgruppe falsch/nicht angegeben";
			message = "Bitte geben Sie eine bestehende Textgruppe an.";
		}
		else if( faxDirectory.matches("|.*[\\\\\\/:\\*\\?\"<>\\|].*") ) {
			// The pattern matches the empty string or any name that contains \ / : * ? " < > |, so
			// both are rejected.
			subTitle = "Faxordner falsch/nicht angegeben";
			message = "<html>Ordnernamen dürfen folgende Zeichen <b>nicht enthalten</b>:<br><b>\\ / : * ? \" &lt; &gt; |</b></html>";
		}
		else if( !faxJobSendDelay.matches("0*[1-9]\\d{2}\\d*|0*[3-9]\\d") ) { // Mindestens 30 Sekunden
			// Accepts 30–99 with either alternative, or 100 and up. For example, "30" and "030"
			// pass, while "29" and "5" fail.
			subTitle = "Faxauftragsverzögerung falsch/nicht angegeben";
			message = "Bitte geben Sie die Faxauftragsverzögerung an (mind. 30).";
		}
		else if( !refreshRatio.matches(regexNumberGreaterZero) ) {
			subTitle = "Aktualisierungsrate falsch/nicht angegeben";
			message = "Bitte geben Sie die Aktualisierungsrate der Faxtabelle an (mind. 1).";
		}
		else if( !checkFaxFiles.matches(regexNumberGreaterZero) ) {
			subTitle = "Überprüfungsintervall der Faxdateien falsch/nicht angegeben";
			message = "Bitte geben Sie das Überprüfungsintervall der Faxdateien an (mind. 1).";
		}
		else if( testFaxNumber.length() < 3 ) {
			// Needs at least three digits after stripping, so "1-2" (which becomes "12") fails.
			subTitle = "Testfaxnummer falsch/nicht angegeben";
			message = "Bitte geben Sie eine gültige Faxnummer an (Musterfirma-Testfaxnummer: 030-1234567-89).";
		}
		else if( !keepProtocol.matches(regexNumberGreaterZero) ) {
			subTitle = "Protokollaufbewahrungszeit falsch/nicht angegeben";
			message = "Bitte geben Sie die Potokollaufbewahrungszeit an (mind. 1).";
		}
		else if( margins.matches("(\\d{1,3}\\s*,\\s*){3}\\d{1,3}") ) {
			// The split allows at most four parts and both commas and spaces act as separators.
			// For example, "10, 5,0 ,12" gives [10, 5, 0, 12].
			Integer[] values = Arrays.stream(margins.split("[\\s,]+", 4)).map(Integer::parseInt).collect(Collectors.toList()).toArray(new Integer[4]);
			// The field and the value to store are normalised to "10, 5, 0, 12" style before the
			// range check. That holds even when the check then fails.
			tfMargins.setText(margins = Arrays.stream(values).map(Object::toString).collect(Collectors.joining(", ")));
			// Top+bottom must stay below 298 and left+right below 210. For example, "150,150,0,0"
			// gives 300 and is rejected, while "100,100,50,50" passes.
			if( values[0] + values[1] >= 298 || values[2] + values[3] >= 210 ) {
				subTitle = "Zusätzlicher Rand überschreitet Seitenformat";
				message = "Das A4-Format beträgt 298×210 mm. Die zusätzlichen Ränder müssen addiert geringer sein.";
			}
		}
		else if( !margins.isEmpty() ) {
			// Reached only for non-empty text that is not four comma-separated numbers of up to
			// three digits. An empty field passes and clears the margins.
			subTitle = "Zusätzlicher Rand falsch angegeben";
			message = "Bitte geben Sie den zusätzlichen Rand vollständig, in ganzen Zahlen und kommagetrennt an.";
		}

		// Errors keep the dialog open with the user's input, and nothing is written.
		if( !subTitle.isEmpty() ) {
			EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Fehler in den Einstellungen", subTitle, message);
			return false;
		}
		else {
			// Speichere das Passwort als durch Semikolon getrennte Bytewerte
			StringBuilder passwordBuilder = new StringBuilder();
			// Java bytes are signed, so non-ASCII characters give negative values. For example,
			// "ä" becomes "-61;-92".
			byte[] bytes = faxServerPassword.getBytes(StandardCharsets.UTF_8);
			for( byte b : bytes ) passwordBuilder.append(Byte.toString(b)).append(";");
			// Removes the trailing ";". The password check above guarantees at least one byte, so
			// the builder is never empty here.
			faxServerPassword = passwordBuilder.deleteCharAt(passwordBuilder.length() - 1).toString();

			// Speichere die allgemeinen Einstellungen in der Fax-UCI
			Globals globals = new Globals("EVAFAX", new String[] { "EINSTELLUNGEN" });
			// These globals go to the fax UCI. Margins and the record settings are left out here
			// and written later to the client's UCI.
			globals.addGlobal(EPADocument.createGlobal(faxModule, new String[] { "MODUL" }));
			globals.addGlobal(EPADocument.createGlobal(evaBoxIPAddress, new String[] { "EVABOX IP" }));
			globals.addGlobal(EPADocument.createGlobal(faxServerIPAddress, new String[] { "EVAFAX SERVER HOSTNAME" }));
			globals.addGlobal(EPADocument.createGlobal(faxServerUsername, new String[] { "EVAFAX BENUTZERNAME" }));
			globals.addGlobal(EPADocument.createGlobal(faxServerPassword, new String[] { "EVAFAX BENUTZERPASSWORT" }));
			globals.addGlobal(EPADocument.createGlobal(faxDialAttempts, new String[] { "FAX WAEHLVERSUCHE" }));
			globals.addGlobal(EPADocument.createGlobal(faxSendAttempts, new String[] { "FAX SENDEVERSUCHE" }));
			globals.addGlobal(EPADocument.createGlobal(faxCancelTime, new String[] { "FAX ABBRUCHZEIT" }));
			// The flag is stored with the time even when unticked. In that case the text can be
			// anything, because its format is checked only when the box is ticked.
			globals.addGlobal(EPADocument.createGlobal((chkFaxSendTime.isSelected() ? "J" : "N") + faxSendTime, new String[] { "FAX SENDEZEIT" }));
			globals.addGlobal(EPADocument.createGlobal(faxDirectory, new String[] { "FAX FAXORDNER" }));
			globals.addGlobal(EPADocument.createGlobal(faxJobSendDelay, new String[] { "FAX VERSANDVERZOEGERUNG" }));
			globals.addGlobal(EPADocument.createGlobal(refreshRatio, new String[] { "AKTUALISIERUNGSRATE" }));
			globals.addGlobal(EPADocument.createGlobal(checkFaxFiles, new String[] { "FAX DATEIEN UEBERPRUEFEN" }));
			globals.addGlobal(EPADocument.createGlobal(testFaxNumber, new String[] { "FAX TESTFAXNUMMER" }));
			globals.addGlobal(EPADocument.createGlobal(keepProtocol, new String[] { "FAX PROTOKOLL AUFBEWAHREN" }));

			try {
				// Order: fax-UCI globals, then the module mapping, then the client-UCI globals. A
				// failure stops the remaining steps, but the steps already done stay written.
				evaConnector.setGlobals(EvaFaxPanel.getFaxUCI(), globals);
				// Runs MAPPEFAXBEFEHL^EVAFAXE with the chosen module string as its argument.
				evaConnector.executeCommand(EvaFaxPanel.getFaxUCI(), MumpsHelper.buildMumpsCall("D MAPPEFAXBEFEHL^EVAFAXE", new Object[] { faxModule }));

				// A new Globals object under the same root, filled only with the values for the
				// client's UCI.
				globals = new Globals("EVAFAX", new String[] { "EINSTELLUNGEN" });
				globals.addGlobal(EPADocument.createGlobal(margins, new String[] { "PAGE MARGINS" }));
				// With the list disabled, the stored text group and recipient flag are left
				// untouched, so the "ERROR" placeholder never reaches the database.
				if( cbFaxPatientRecordTextGroup.isEnabled() ) {
					globals.addGlobal(EPADocument.createGlobal((chkFaxPatientRecord.isSelected() ? "J" : "N") + ";" + faxPatientRecordTextGroup, new String[] { "FAX RECORDTG" }));
					globals.addGlobal(EPADocument.createGlobal(chkRecordRecipient.isSelected() ? "J" : "N", new String[] { "FAX EMPFAENGER ABLEGEN" }));
				}

				// If this write fails, the fax-UCI settings and the module mapping above have
				// already been written.
				evaConnector.setGlobals(evaClient.getUCI(), globals);
			}
			catch( MumpsExecuteException | RemoteException ex ) {
				evaClient.getLogger().log(Level.SEVERE, "Einstellungen konnten nicht gespeichert werden", ex);
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", "Einstellungen konnten nicht gespeichert werden", "<html>Aufgrund eines Datenbankfehlers konnten die Einstellungen nicht gespeichert werden.<br>Bitte versuchen sie es später erneut.</html>");
				// On a database error the dialog stays open. sendTestfax then sends nothing,
				// because it checks this result.
				return false;
			}

			// Informiere den Benutzer bezüglich der UCI-spezifischen Einstellungen der Faxnotiz und der Ablage des Empfängers
			if( cbFaxPatientRecordTextGroup.isEnabled() && (!previousUCISettings.get("FAX RECORDTG").equals((chkFaxPatientRecord.isSelected() ? "J" : "N") + ";" + faxPatientRecordTextGroup) || !previousUCISettings.get("FAX EMPFAENGER ABLEGEN").equals(chkRecordRecipient.isSelected() ? "J" : "N")) )
				EvaOkDialog.getInstance(evaClient).showDialog(this, null, 0, "EVA-Fax-Einstellungen", "Fallaktenbezogene Einstellungen sind UCI-spezifisch", "<html>Die Einstellungen der Textgruppe in der Fallakte und die Ablage des Empfängers sind UCI-spezifisch.<br>Sollten Sie mit mehreren UCIs arbeiten, überprüfen Sie diese Einstellungen bitte in allen UCIs.</html>");

			// Informiere den Benutzer, dass für das veränderte Faxmodul das EVAJavaCoupling neu gestartet werden muss und biete diesem einen Button an, mit dem er dies direkt tun kann
			if( (rdEVAFax.isSelected() && !previousFaxModule.equals("EVA-Fax")) || (rdCAPIFax.isSelected() && !previousFaxModule.equals("CAPI-Fax")) ) {
				// Compared with the module found at the last load. The question dialog gets "2"
				// both as a parameter and in the check below.
				String choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "EVAJavaCoupling neu starten?", "Faxmodul geändert", "<html>Möchten Sie das EVAJavaCoupling in Hintergrund neu starten,<br>um die Änderungen anzuwenden?</html>", "2", true, "");
				// Only a returned "2" runs the restart command. Any other answer keeps the saved
				// settings and skips the restart.
				if( choice.equals("2") ) {
					try {
						// Runs $$EJC^OS("SSD") in the client's UCI, inside an IF, so its result is
						// not shown.
						evaConnector.executeCommand(evaClient.getUCI(), "I $$EJC^OS(\"SSD\")");
					}
					catch( MumpsExecuteException | RemoteException ex ) {
						evaClient.getLogger().log(Level.SEVERE, "EVAJavaCoupling konnte nicht neu gestartet werden", ex);
						EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Datenkbankfehler", "EVAJavaCoupling konnte nicht neu gestartet werden", "<html>Aufgrund eines Datenbankfehlers konnte das EVAJavaCoupling nicht neu gestartet werden.<br>Bitte starten Sie es manuell neu.</html>");
						// The settings are already stored, but false keeps the dialog open and
						// stops a pending test fax.
						return false;
					}
				}
			}

			// Hidden only for the Save button. For the test fax the dialog stays open.
			if( hideDialog ) setVisible(false);

			return true;
		}
	}
}
