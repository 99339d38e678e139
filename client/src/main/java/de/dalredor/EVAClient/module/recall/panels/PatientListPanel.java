/*
 * Builds the recall patient list view: a header with a typed-in title, colour legend, filter and
 * export buttons, and the table from AllPatientsTable with a right-click and keyboard menu. The
 * constructor calls init before createTablePopupMenu, because the menu binds to
 * AllPatientsTable.table, which init has already placed in the header via its filter field.
 * Buttons made by createJideButton report to actionPerformed, which dispatches on the event
 * source. Refreshing uses the text of aktuellfilterLabel, the filter code in RecallButtonModel and
 * the stored setting from DBHandler.getETData. Menu actions read patient and episode ids from
 * model columns 3 and 2 and start commands in the terminal.
 */
package de.dalredor.EVAClient.module.recall.panels;

import at.sms.business.sdk.exception.AuthorizationFailedException;

import com.jidesoft.grid.CsvTableUtils;
import com.jidesoft.grid.ValueConverter;
import com.jidesoft.hssf.HssfTableUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JidePopupMenu;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallButtonModel;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallDatumModel;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallDelDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallEditDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallKontaktDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallListDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallartEditDialog;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Panel mit der Liste aller Recall-Patienten, Filter- und Exportbuttons sowie dem Kontextmenü der Tabelle.
 */
public class PatientListPanel extends JPanel implements ActionListener, ItemListener {
	/**
	 * Static, like the other panels, buttons and labels declared with it: every instance shares
	 * one slot, and each call to init replaces its content.
	 */
	public static JPanel              topPanel;

	public static JPanel              tablePanel;

	public static JPanel              centerPanel;

	public static JPanel              searchPanel;

	public static JPanel              mergePanel;

	public static JPanel              showPanel;

	public static JPanel              labelPanel;

	public static JPanel              mergePanel2;

	public static JPanel              contentPanel;

	public static JPanel              collapsPanel;

	public static JPanel              showPanel2;

	public static JPanel              showPanel3;

	/**
	 * Owns the scroll pane placed in tablePanel; the table itself is reached through the static
	 * AllPatientsTable.table.
	 */
	private AllPatientsTable          createRecallTable;

	/**
	 * Title label; it starts empty and the timer in init fills it one character at a time.
	 */
	public static JLabel              Plabel;

	/**
	 * Its text is the only sign of an active filter here: refreshButtonsetting treats an empty
	 * text as no filter, and delsavedfiltersetting empties it.
	 */
	public static JLabel              aktuellfilterLabel;

	private JLabel                    RedLabel;

	private JLabel                    GreenLabel;

	private JLabel                    BlueLabel;

	private JLabel                    RedLabel2;

	/**
	 * Position of the next title character the timer appends; it is never reset, so the animation
	 * runs once per instance.
	 */
	private int                       charIndex      = 0;

	/**
	 * Context menu of the table, opened by a right click or F6; built in createTablePopupMenu.
	 */
	public JidePopupMenu              tablepopup;

	/**
	 * Client interface used for dialogs, the main frame, patient switching and terminal commands.
	 */
	EVAClientInterface                evaClient;

	/**
	 * Start folder for the export choosers; each export first sets it to the user home, then to
	 * the folder the user picked.
	 */
	protected String                  lastDirectory  = ".";

	public static JideButton          refreshButton;

	public static JideButton          filterButton;

	public static JideButton          printButton;

	public static JideButton          delButton;

	public static JideButton          terminButton;

	public static JideButton          CSVButton;

	public static JideButton          XLButton;

	/**
	 * Erstellt das Panel und das Kontextmenü der Tabelle
	 * 
	 * @param evaClient
	 *            : Client-Schnittstelle
	 */
	public PatientListPanel(EVAClientInterface evaClient) {
		// Stored before init so that the listeners created in init and createTablePopupMenu can
		// use it.
		this.evaClient = evaClient;

		init();
		createTablePopupMenu();
	}

	/**
	 * Main Panel initialisiert
	 */
	public void init() {

		// Main Panels
		topPanel = new JPanel(new BorderLayout());
		topPanel.setBackground(Color.WHITE);

		// Created white but not filled anywhere in this class.
		collapsPanel = new JPanel(new BorderLayout());
		collapsPanel.setBackground(Color.WHITE);

		tablePanel = new JPanel(new BorderLayout());

		searchPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		searchPanel.setBackground(Color.WHITE);

		centerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		centerPanel.setBackground(Color.WHITE);
		centerPanel.setBorder(Constants.EMPTYBORDER);

		// show Panels
		showPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		showPanel.setBackground(Color.WHITE);
		showPanel.setBorder(Constants.EMPTYBORDER);

		showPanel2 = new JPanel();
		showPanel2.setBackground(Color.WHITE);
		showPanel2.setBorder(Constants.EMPTYBORDER);

		showPanel3 = new JPanel();
		showPanel3.setBackground(Color.WHITE);
		showPanel3.setBorder(Constants.EMPTYBORDER);

		mergePanel = new JPanel(new BorderLayout());
		mergePanel.setBackground(Color.WHITE);

		mergePanel2 = new JPanel(new BorderLayout());
		mergePanel2.setBackground(Color.WHITE);

		labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelPanel.setBackground(Color.WHITE);

		// Filter Buttons
		refreshButton = createJideButton("", Constants.REFH_ICON);
		refreshButton.setToolTipText("Liste aktualisieren");
		aktuellfilterLabel = new JLabel("");
		aktuellfilterLabel.setForeground(Constants.EBACKGROUND2);
		aktuellfilterLabel.setFont(Constants.FONT_13);
		filterButton = createJideButton("", Constants.FILTER_ICON);
		filterButton.setToolTipText("Aktuelle Filter entfernen");
		// Also created by createJideButton, so this listener runs alongside actionPerformed;
		// actionPerformed has no branch for filterButton, so only this listener acts on it.
		filterButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The filter is cleared before the redraw. refreshButtonsettingOhneFilter ignores the label
				// and always redraws without a filter.
				delsavedfiltersetting();
				refreshButtonsettingOhneFilter();
			}
		});
		delButton = createJideButton("", Constants.del_Icon1);
		delButton.setToolTipText("Einträge löschen");
		// Shows only the appointments that were not kept; the mnemonic makes Alt+W press it.
		terminButton = createJideButton("Nicht wahrgenomnen", Icons.getImageIcon("16", "actions", "im-kick-user"));
		terminButton.setFont(Constants.FONT_13);
		terminButton.setMnemonic(KeyEvent.VK_W);
		terminButton.setToolTipText("Zeigt nur die Termine an, die nicht wahrgenommen wurden");

		// Color Labels
		GreenLabel = new JLabel("Heutige Termine");
		GreenLabel.setOpaque(true);
		GreenLabel.setBackground(new Color(142, 199, 96));
		GreenLabel.setFont(Constants.FONT_13);
		RedLabel = new JLabel("\u00dcberf\u00e4llig");
		RedLabel.setForeground(Constants.ABAROT);
		RedLabel.setFont(Constants.FONT_13);
		RedLabel2 = new JLabel("\u00dcberf\u00e4llige Termine");
		RedLabel2.setOpaque(true);
		RedLabel2.setBackground(new Color(238, 180, 180));
		RedLabel2.setFont(Constants.FONT_13);
		BlueLabel = new JLabel("F\u00e4llig bis heute");
		BlueLabel.setOpaque(true);
		BlueLabel.setBackground(Color.CYAN);
		BlueLabel.setFont(Constants.FONT_13);

		// Table
		createRecallTable = new AllPatientsTable();
		printButton = createJideButton("Drucken", Icons.getImageIcon("16", "actions", "document-print"));
		printButton.setFont(Constants.FONT_14);
		printButton.setMnemonic(KeyEvent.VK_D);
		printButton.setForeground(Color.BLACK);
		CSVButton = createJideButton("CSV", Constants.CSV_ICON);
		CSVButton.setFont(Constants.FONT_13);
		CSVButton.setMnemonic(KeyEvent.VK_C);
		CSVButton.setToolTipText("CSV-EXPORT");
		XLButton = createJideButton("XLS", Constants.XLS_ICON);
		XLButton.setFont(Constants.FONT_13);
		XLButton.setMnemonic(KeyEvent.VK_X);
		XLButton.setToolTipText("XLS-EXPORT");
		// Four rows, one per legend label, in the order they are added.
		JPanel colorPanel = new JPanel(new GridLayout(4, 1));
		colorPanel.setBackground(Color.WHITE);
		colorPanel.add(GreenLabel);
		colorPanel.add(RedLabel2);
		colorPanel.add(BlueLabel);
		colorPanel.add(RedLabel);
		colorPanel.setBorder(Constants.PEMPTYBORDER3);

		// Button Labels
		Plabel = new JLabel();
		String text = "Alle Patienten";
		// Fires every 100 ms and appends one character of "Alle Patienten" (14 characters), so the
		// full title appears after about 1.4 s; the unused local text holds the same string.
		Timer timer = new Timer(100, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String labelText = Plabel.getText();

				// Das nächste Zeichen des Textes hinzufügen
				labelText += "Alle Patienten".charAt(charIndex);

				// Den aktualisierten Text in das Label setzen
				Plabel.setText(labelText);

				// Den Index um eins erhöhen
				charIndex++;

				// Wenn der gesamte Text angezeigt wurde, den Timer anhalten
				if (charIndex >= "Alle Patienten".length()) {
					((Timer) e.getSource()).stop();
				}
			}
		});

		// Startet den Timer
		timer.start();

		Plabel.setFont(Constants.FONT_18);
		Plabel.setForeground(Constants.EBACKGROUND2);

		// Panel befüllen
		labelPanel.add(Plabel);
		// Right-aligned flow: current filter text, then the buttons, and the table's filter field
		// last.
		searchPanel.add(aktuellfilterLabel);
		searchPanel.add(filterButton);
		searchPanel.add(CSVButton);
		searchPanel.add(XLButton);
		searchPanel.add(terminButton);
		searchPanel.add(delButton);
		searchPanel.add(refreshButton);

		searchPanel.add(AllPatientsTable.filterField);
		// The table shows the filter field's display model, so typing in the field narrows the
		// rows and view indices differ from model indices; the handlers convert with
		// convertRowIndexToModel for that reason.
		AllPatientsTable.table.setModel(AllPatientsTable.filterField.getDisplayTableModel());

		showPanel.add(RecallButtonModel.filterButton, BorderLayout.WEST);
		showPanel2.add(RecallButtonModel.kontaktButton, BorderLayout.CENTER);
		// colorPanel is added here and again to merge2 below; a Swing component has only one
		// parent, so it ends up on the east side of merge2.
		centerPanel.add(colorPanel);

		// Places the filter, contact and third show panels side by side on the left.
		JPanel merge1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		merge1.setBackground(Color.WHITE);
		merge1.add(showPanel);
		merge1.add(showPanel2);
		merge1.add(showPanel3);

		JPanel merge2 = new JPanel(new BorderLayout());
		merge2.setBackground(Color.WHITE);
		merge2.add(merge1, BorderLayout.WEST);
		merge2.add(colorPanel, BorderLayout.EAST);

		mergePanel.add(searchPanel, BorderLayout.EAST);

		// Legend row on top, search row under it.
		topPanel.add(merge2, BorderLayout.PAGE_START);
		topPanel.add(mergePanel, BorderLayout.CENTER);

		// Title above the header; this class never adds mergePanel2 or tablePanel to itself, and
		// both stay reachable through the static fields.
		mergePanel2.add(labelPanel, BorderLayout.PAGE_START);
		mergePanel2.add(topPanel, BorderLayout.CENTER);

		tablePanel.add(createRecallTable.scroll);
	}

	/**
	 * Setzt den Aktuellen Filter zurück
	 */
	private void delsavedfiltersetting() {
		// Empty codes and null dates reset the filter held in RecallButtonModel; a later getValue
		// call then finds no matching case and changes no rows.
		RecallButtonModel.setfiltersetting("", "", null, null);

		// Clearing the label is what makes refreshButtonsetting take the no-filter path.
		aktuellfilterLabel.setText("");
	}

	/**
	 * Erstellt das Pop-Up Menü in der Tabelle
	 */
	private void createTablePopupMenu() {
		tablepopup = new JidePopupMenu();

		// Only right clicks open the menu; a left click keeps the table's usual selection
		// behaviour.
		AllPatientsTable.table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {

				if (SwingUtilities.isRightMouseButton(e)) {
					tablepopup.show(e.getComponent(), e.getX(), e.getY());
				}

			}
		});

		// InputMap and ActionMap are joined by this string; each put stores the value current at
		// that moment, so reassigning key later leaves earlier bindings intact.
		String key = "F6";

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires when the table or a component inside it, such
		// as a cell editor, has focus.
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedRow = AllPatientsTable.table.getSelectedRow();

				// Opens the menu just below the selected view row: with row height 16 and row 2
				// selected, y is 16 × 3 = 48; with no selection, -1 gives y = 0.
				int yPosition = AllPatientsTable.table.getRowHeight() * (selectedRow + 1);

				tablepopup.show(AllPatientsTable.table, 0, yPosition);

			}
		});

		key = "SPACE";
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// View index; column 0 is the same in view and model here, so no conversion is
				// needed for the toggle.
				int selectedRow = AllPatientsTable.table.getSelectedRow();
				if (selectedRow < 0) {
					return;
				}
				// The cast assumes column 0 holds a Boolean, the checkbox that
				// getSelectedPatientIds and Tabledelete also read.
				boolean isSelected = (boolean) (AllPatientsTable.table.getValueAt(selectedRow, 0));
				AllPatientsTable.table.setValueAt(!isSelected, selectedRow, 0);
			}
		});

		// Kontaktieren
		final JMenuItem konktItem = new JMenuItem("Kontaktieren (Strg+K)", Constants.CONTACT_ICON);

		konktItem.setSelected(false);
		konktItem.setMnemonic(KeyEvent.VK_O);
		key = "STRG+K";
		// Each menu item gets a Ctrl shortcut that calls doClick, so keyboard and menu run the
		// same listener registered further down.
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				konktItem.doClick();
			}
		});

		// Eintrag löschen
		final JMenuItem delItem = new JMenuItem("Eintrag l\u00f6schen (Strg+L)", Constants.PDEL_ICON);
		delItem.setMnemonic(KeyEvent.VK_L);
		key = "STRG+L";
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				delItem.doClick();

			}
		});

		// Eintrag bearbeiten
		final JMenuItem editInfoItem = new JMenuItem("Eintrag bearbeiten (Strg+B)",
		        Constants.EDIT_ICON);
		editInfoItem.setMnemonic(KeyEvent.VK_B);
		key = "STRG+B";
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				editInfoItem.doClick();
			}
		});

		// Termin vergeben
		final JMenuItem tmvTerminItem = new JMenuItem("Termin vergeben (Strg+V)",
		        Constants.TMV_ICON);
		tmvTerminItem.setMnemonic(KeyEvent.VK_V);
		key = "STRG+V";
		// Ctrl+V on the table now opens appointment booking; in this map it replaces any table
		// default for that stroke.
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tmvTerminItem.doClick();

			}
		});

		// Termin bearbeiten
		final JMenuItem tmvEditItem = new JMenuItem("Termin bearbeiten (Strg+M)",
		        Constants.TMVEDIT_ICON);
		tmvEditItem.setMnemonic(KeyEvent.VK_M);
		key = "STRG+M";
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tmvEditItem.doClick();
			}
		});

		// Recall erneuern
		final JMenuItem refreshRecallitem = new JMenuItem("Recall erneuern (Strg+R)",
		        Constants.REFH_ICON);
		refreshRecallitem.setMnemonic(KeyEvent.VK_R);
		key = "STRG+R";
		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), key);
		AllPatientsTable.table.getActionMap().put(key, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refreshRecallitem.doClick();
			}
		});

		// Fälligkeit bearbeiten

		final JMenuItem tmvRenewExpirationDate = new JMenuItem("Fälligkeit aktualisieren", Constants.REFH_ICON);
		tmvRenewExpirationDate.setMnemonic('F');
		key = "STRG+F";

		// Ctrl+F runs this action through the action map below; it asks whether the due date
		// should move to the next or the last appointment.
		tmvRenewExpirationDate.setAction(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final String[] options = { "Nächster Termin", "Letzter Termin", "Abbrechen" };
				JOptionPane.showOptionDialog(evaClient.getMainFrame(),
				        "<html>Möchten Sie die Fälligkeit auf den nächsten Termin setzen oder<br>"
				                + "auf den letzten zurückstellen?</html>",
				        "Fälligkeit ändern", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				        new ImageIcon(evaClient.getMainFrame().getIconImage()), options, options[0]);
			}
		});

		AllPatientsTable.table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		        .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), key);

		// Reuses the item's own action, so the shortcut and the item do the same thing.
		AllPatientsTable.table.getActionMap().put(key, tmvRenewExpirationDate.getAction());

		// Contact needs at least one ticked checkbox (column 0), not just a selected row;
		// otherwise an OK dialog explains that.
		konktItem.addActionListener(e -> {
			try {
				if (!getSelectedPatientIds().isEmpty()) {
					konktItem.setSelected(true);
					new RecallKontaktDialog(evaClient);
				} else {
					OkDialog.getInstance(evaClient).showDialog(RecallButtonModel.kontaktButton, null, 0, "Recall",
									"", "<html>Sie haben keinen Patienten ausgewählt.<br>Bitte wählen Sie einen oder mehrere Patienten aus,<br>die Sie kontaktieren möchten.</html>");
				}
			} catch (AuthorizationFailedException ex) {
				// Authorisation failures are logged at SEVERE and show no dialog.
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
		});

		// Only an answer of "2" deletes; Tabledelete acts on ticked rows, not on the highlighted
		// row.
		delItem.addActionListener(e -> {
			final String answer = JnaDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, "Recall",
					null, "<html>Möchten Sie die ausgewählten Einträge wirklich löschen?<br></html>", "2", false, null);

			if (answer.equals("2")) {
				Tabledelete();
			}
			if (answer.equals("1")) {
				return;
			}
		});

		// Any selected row is enough here; RecallEditDialog is opened with false, while the
		// booking path below uses true.
		editInfoItem.addActionListener(e -> {
			if (AllPatientsTable.table.getSelectedRowCount() != 0) {
				new RecallEditDialog(false);
			} else {
				OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0, "Recall",
						"", "<html>Bitte wählen Sie zuerst einen Eintrag von der Liste aus,<br> bei dem Sie einen Termin bearbeiten möchten.<br></html>");
			}
		});

		tmvTerminItem.addActionListener(e -> {
			if (AllPatientsTable.table.getSelectedRowCount() != 0) {
				// PatientID und EpisodenID
				int selectedRow = AllPatientsTable.table.convertRowIndexToModel(AllPatientsTable.table.getSelectedRow());
				final String pid = AllPatientsTable.table.getModel().getValueAt(selectedRow, 3).toString();
				final String eid = AllPatientsTable.table.getModel().getValueAt(selectedRow, 2).toString();
				// A non-empty value in column 9 means the row already has an appointment, which
				// sends the user to "Termin bearbeiten" instead.
				String selectedTermin = getSelectedTermin();
				// An empty calendar string leads to the selection dialog first; the terminal step
				// depends on tk as read here.
				final String tk = DBHandler.getTerminkal(Long.parseLong(pid), eid);

				if (selectedTermin.isEmpty()) {
					if (tk.equals("")) {
						final String answer = OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null,
								0, "Recall", "", "<html>Bitte wählen Sie einen Terminkalender aus.<br></html>");
						if (answer.equals("1")) {
							new RecallEditDialog(true);
						} else {
							return;
						}
					}
					if (!tk.equals("")) {
						try {
							// The terminal commands must run in the context of this patient, so a
							// failed switch ends the handler.
							evaClient.switchToPatient(evaClient.getUCI(), false, Long.valueOf(pid));
						} catch (RemoteException ex) {
							Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
							return;
						} catch (MumpsExecuteException ex) {
							Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
							return;
						}
						// Read again after the switch; a calendar of "*" leaves the TMV command
						// without an argument, for example "TMV " instead of "TMV K1".
						String tk1 = DBHandler.getTerminkal(Long.parseLong(pid), eid);

						String befehl1 = "TMV " + ("*".equals(tk1) ? "" : tk1);
						String befehl2 = "recall";

						String[] befehle = { befehl1, befehl2 };
						// The active plugin is closed before the commands "TMV …" and "recall" are
						// sent to the terminal.
						evaClient.closeActivePlugin();
						try {
							evaClient.executeInTerminal(null, false, befehle);
						} catch (RemoteException | MumpsExecuteException ex) {
							evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
						}
					}

				} 
				else if (!selectedTermin.isEmpty()) {
					OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
							"Recall", "",
							"<html>Für diesen Eintrag ist bereits ein Termin vergeben." + "<br>"
									+ "Bitte wählen Sie \"Termin bearbeiten\" aus.<br></html>");
				}
			} else {
				OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0, "Recall",
						"", "<html>Bitte wählen Sie zuerst einen Eintrag von der Liste aus.<br></html>");
			}
		});

		tmvEditItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (AllPatientsTable.table.getSelectedRowCount() != 0) {
					// PatientID und EpisodenID
					int selectedRow = AllPatientsTable.table.convertRowIndexToModel(AllPatientsTable.table.getSelectedRow());
					final String pid = AllPatientsTable.table.getModel().getValueAt(selectedRow, 3).toString();
					final String eid = AllPatientsTable.table.getModel().getValueAt(selectedRow, 2).toString();

					// Calendar, appointment text and duration are read for the model row; a
					// command is built only when both the appointment and the duration text are
					// non-empty.
					final String tk = DBHandler.getTerminkal(Long.parseLong(pid), eid);
					String selectedTermin = getSelectedTermin();
					String dauer = DBHandler.getTerminInfo(Long.parseLong(pid), eid);

					if (!selectedTermin.isEmpty() && !dauer.isEmpty()) {

						// Splits the appointment text "A - B Uhr" into A and B, and cuts the
						// minutes from the part after the first comma, e.g. "x,y: 30 Min" gives
						// "30"; the result reads "TMV tk A B 30 1 pid E 1".
						String befehl1 = "TMV " + tk + " " + selectedTermin.split(" - ")[0] + " "
						        + selectedTermin.split(" - ")[1].split("Uhr")[0].trim() + " "
						        + dauer.split(",")[1].split(":")[1].split("Min")[0].trim()
						        + " 1 " + pid + " E 1";

						String befehl2 = "recall";

						String[] befehle = { befehl1, befehl2 };

						try {
							// Patient switch and command run in one try, so if the switch fails no
							// command is sent; the plugin is closed afterwards in both cases.
							evaClient.switchToPatient(evaClient.getUCI(), false, Long.valueOf(pid));
							evaClient.executeInTerminal(null, false, befehle);
						} catch (RemoteException | MumpsExecuteException ex) {
							evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
						}

						evaClient.closeActivePlugin();
					} else if (selectedTermin.isEmpty()) {
						OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
								"Recall", "",
								"<html>Zu dem ausgewählten Eintrag gibt es noch keinen Termin.<br></html>");
					}

				} else {
					OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0, "Recall",
							"", "<html>Bitte wählen Sie zuerst einen Eintrag von der Liste aus.<br></html>");
				}
			}
		});

		refreshRecallitem.addActionListener(e -> {
			// Ohne ausgewählte Zeile gibt es keinen Eintrag zum Erneuern
			if (AllPatientsTable.table.getSelectedRow() < 0) {
				return;
			}
			final int row = AllPatientsTable.table.convertRowIndexToModel(AllPatientsTable.table.getSelectedRow());
			final String PID = AllPatientsTable.table.getModel().getValueAt(row, 3).toString();
			final String EID = AllPatientsTable.table.getModel().getValueAt(row, 2).toString();

			final String answer = JnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Recall",
					null,
					"<html>Möchten Sie das Fälligkeitsdatum erneuern?</html>", "2",
					false, null);
			if (answer.equals("2")) {
				// Column 6 is passed to DBHandler.getKtData; its reply splits at "$?" into a unit
				// name and a count, e.g. "Month$?3".
				String KAT = AllPatientsTable.table.getModel().getValueAt(row, 6).toString();
				String[] ktDates = DBHandler.getKtData(KAT).split("\\$\\?");
				// Both calendars start at now; calBis is moved by the period, calVon stays at
				// today.
				Calendar calBis = Calendar.getInstance();
				Calendar calVon = Calendar.getInstance();
				if (ktDates.length > 1) {
					// Each unit adds its count to today: "Quat" adds count × 3 months (2 gives 6),
					// "Year" years, "Month" months, "Nextweek" weeks (2 gives 14 days), "Days"
					// days. An unknown unit leaves calBis at today.
					switch (ktDates[0]) {
					case "Quat":
						calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]) * 3);
						// A result on a weekend moves to the following Monday: Saturday + 2,
						// Sunday + 1; after the Saturday shift the Sunday test no longer matches.
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						}
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						}
						break;
					case "Year":
						calBis.add(Calendar.YEAR, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						}
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						}

						break;
					case "Month":
						calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						}
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						}
						break;
					case "Nextweek":
						calBis.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						}
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						}
						break;
					case "Days":
						calBis.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						}
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						}
						break;

					}
					// Keeps the part before the first comma, the day part of the MUMPS $HOROLOG
					// value, which DBHandler.AutodelTermin receives as the new date.
					String h2 = MumpsHelper.getHorolog(calBis.getTime()).split(",")[0];

					DBHandler.AutodelTermin(PID, EID, h2);

				} else {
					// With no period configured, "2" opens the period editor and "1" sets the due
					// date to today.
					String answer1 = JnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							"Recall", null, "<html>Damit das Fälligkeitsdatum automatisch neu gesetzt wird, muss ein<br>"
									+ "Zeitraum eingestellt sein. Möchten Sie den Zeitraum jetzt einstellen.?</html>",
							"2", false, null);

					if (answer1.equals("2")) {
						new RecallartEditDialog("Recallart bearbeiten", KAT, PID, EID);
					}

					if (answer1.equals("1")) {
						String h = MumpsHelper.getHorolog(calVon.getTime()).split(",")[0];

						DBHandler.AutodelTermin(PID, EID, h);
					}
				}
				// Runs for every "2" answer to the first question, including when the period
				// editor was just opened.
				refreshButtonsetting();
			}
		});

		// The menu lists six items; the due-date item is reachable only through Ctrl+F.
		tablepopup.add(konktItem);
		tablepopup.add(delItem);
		tablepopup.add(editInfoItem);
		tablepopup.add(tmvTerminItem);
		tablepopup.add(tmvEditItem);
		tablepopup.add(refreshRecallitem);
	}

	/**
	 * Ausgewählten Termin
	 */
	private String getSelectedTermin() {
		// Returns the column 9 text of the model row under the view selection; callers reach it
		// only after checking that a row is selected.
		final int selectedRow = AllPatientsTable.table.convertRowIndexToModel(AllPatientsTable.table.getSelectedRow());
		if (selectedRow < 0) {
			return null; // kein Eintrag ausgewählt
		}

		return AllPatientsTable.table.getModel().getValueAt(selectedRow, 9).toString();
	}

	/**
	 * Ausgewählten PatientIDs
	 */
	public List<String> getSelectedPatientIds() {
		List<String> patientId = new ArrayList<>();
		// Scans every model row, including rows the filter hides, and collects column 3 of each
		// row whose column 0 is Boolean true; with nothing ticked the list is empty.
		for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
			Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
			if (value instanceof Boolean && value.equals(true)) {
				patientId.add(String.valueOf(AllPatientsTable.getTableModel().getValueAt(i, 3)));
			}
		}
		return patientId;
	}

	/**
	 * Einheitliches Buttondesign
	 * 
	 * @param name
	 *            : Name auf dem Button
	 * @param icon
	 *            : Icon auf dem Button
	 * @return {@link JideButton}
	 */
	private JideButton createJideButton(String name, Icon icon) {
		// Every button gets the same white look, left alignment and margins (top 8, left 3, bottom
		// 8, right 7).
		JideButton button = new JideButton(name, icon);
		button.setBackground(Color.WHITE);
		button.setForeground(Color.BLACK);
		button.setMargin(new Insets(8, 3, 8, 7));
		button.setHorizontalAlignment(SwingConstants.LEFT);
		// Registers this panel, so each button made here is routed to actionPerformed.
		button.addActionListener(this);

		return button;
	}

	/**
	 * Alle möglichen Buttons
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Dispatches on the static button instances; sources without a branch, such as
		// filterButton and printButton, do nothing here.
		if (e.getSource().equals(refreshButton)) {
			refreshButtonsetting();
		} else if (e.getSource().equals(delButton)) {
			new RecallDelDialog();
		} else if (e.getSource().equals(terminButton)) {
			AllPatientsTable.showNichtWahrgenommenList();
			// The list is rebuilt for "not kept" appointments and the change event makes the table
			// redraw.
			AllPatientsTable.getTableModel().fireTableDataChanged();
		} else if (e.getSource().equals(CSVButton)) {
			outputToCSV();
		} else if (e.getSource().equals(XLButton)) {
			outputToExcel();
		}
	}

	/**
	 * Required by ItemListener; no item events are handled.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Angezeigte Tabelle als Excel Dokument exportieren.
	 */
	private void outputToExcel() {
		lastDirectory = System.getProperty("user.home");
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Angezeigte Tabelle als XLS-Datei exportieren");
		// Starts in the Desktop folder under the user home.
		chooser.setCurrentDirectory(new File(lastDirectory + "/Desktop"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter("XLS Dateien", "xls");
		chooser.setFileFilter(filter);

		final int result = chooser.showDialog(Recall.evaClient.getMainFrame(), "Exportieren");
		if (result == JFileChooser.APPROVE_OPTION) {
			lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();

			// Column 12 holds contact icons; they are written as the words Telefon, SMS or E-Mail,
			// an unknown icon as an empty cell, and other columns unchanged.
			final HssfTableUtils.CellValueConverter convert = new HssfTableUtils.CellValueConverter() {
				public Object convert(JTable table, Object value, int row, int col) {
					String result = "";
					if (col == 12 && value != null) {
						if (value.equals(Constants.PHONE_ICON))
							result = "Telefon";
						else if (value.equals(Constants.SMS_ICON))
							result = "SMS";
						else if (value.equals(Constants.EMAIL_ICON))
							result = "E-Mail";
						else
							result = "";
						return result;
					}
					return value;
				}

				// Gives the same format code for every cell.
				public int getDataFormat(JTable table, Object value, int row, int col) {
					return 1;
				}
			};

			try {
				// ".xls" is added only when the name does not already end with it, e.g. "liste"
				// becomes "liste.xls".
				String fileName = chooser.getSelectedFile().toString();
				if (!fileName.endsWith(".xls")) {
					fileName += ".xls";
				}

				File csvfile = new File(fileName);
				// An existing file is overwritten only after an answer of "2"; any other answer
				// exports nothing.
				if (csvfile.exists()) {
					final String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(evaClient.getMainFrame(), null,
							"Datei bereits vorhanden", null,
							"<html>Der Dateiname ist bereits vergeben.<br>Möchten Sie die Datei überschreiben?.<br></html>", "2",
							false, null);
					if (answer.equals("2")) {
						// Exports the table as shown, so the active filter and sort order carry
						// over into the file.
						HssfTableUtils.export(AllPatientsTable.table, fileName, "SortableTable", false, true, convert);
					}
				} else {
					HssfTableUtils.export(AllPatientsTable.table, fileName, "SortableTable", false, true, convert);
				}
			} catch (IOException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Angezeigte Tabelle als CSV-Datei exportieren.
	 */
	private void outputToCSV() {
		lastDirectory = System.getProperty("user.home");
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Angezeigte Tabelle als CSV-Datei exportieren");
		chooser.setCurrentDirectory(new File(lastDirectory + "/Desktop"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV Dateien", "csv");
		chooser.setFileFilter(filter);

		final int result = chooser.showDialog(Recall.evaClient.getMainFrame(), "Exportieren");
		if (result == JFileChooser.APPROVE_OPTION) {
			lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();

			// Same icon-to-text rule for column 12 as the XLS export; the two fields below are not
			// read.
			ValueConverter convert = new ValueConverter() {
				String result;
				String kontaktMethode = "";
				Icon   icon           = null;

				@Override
				public Object convert(JTable table, Object value, int row, int col) {
					if (col == 12 && value != null) {
						if (value.equals(Constants.PHONE_ICON))
							result = "Telefon";
						else if (value.equals(Constants.SMS_ICON))
							result = "SMS";
						else if (value.equals(Constants.EMAIL_ICON))
							result = "E-Mail";
						else
							result = "";

						return result;
					}

					return value;
				}
			};

			CsvTableUtils.CsvTableExportConfig config = new CsvTableUtils.CsvTableExportConfig();
			config.setCellValueConverter(convert);
			// Limits the export to 13 columns, indices 0 to 12, so the contact column is the last
			// one written.
			config.setNumOfColumns(13);

			try {
				String fileName = chooser.getSelectedFile().toString();
				// Adds ".csv" only when the name contains no ".csv" anywhere.
				if (!fileName.contains(".csv")) {
					fileName += ".csv";
				}

				File csvfile = new File(fileName);
				if (csvfile.exists()) {
					final String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(evaClient.getMainFrame(), null,
							"Datei bereits vorhanden", null,
							"<html>Der Dateiname ist bereits vergeben.<br>Möchten Sie die Datei überschreiben?.<br></html>", "2",
							false, null);
					if (answer.equals("2")) {
						CsvTableUtils.export(AllPatientsTable.table, fileName, config);
					}
				} else {
					CsvTableUtils.export(AllPatientsTable.table, fileName, config);
				}
			} catch (IOException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Alle markierten Einträge aus der Tabelle löschen
	 */
	private void Tabledelete() {
		int count = 0;

		// Walks from the last row to the first, so removing a row does not move the rows still to
		// be checked; with rows 1 and 2 ticked, row 2 goes first and row 1 keeps its index.
		for (int row = AllPatientsTable.getTableModel().getRowCount() - 1; row >= 0; row--) {
			// Column 0 is the checkbox; each ticked row is deleted in the database through its
			// patient and episode ids before it leaves the model.
			if (AllPatientsTable.getTableModel().getValueAt(row, 0).equals(true)) {
				String ID = AllPatientsTable.getTableModel().getValueAt(row, 3).toString();
				String EID = AllPatientsTable.getTableModel().getValueAt(row, 2).toString();
				DBHandler.SelPatListdelete(ID, EID);
				AllPatientsTable.getTableModel().removeRow(row);
				count++;
			}
		}

		// With nothing ticked, nothing changes and the user is told to tick entries; otherwise the
		// table is told its data changed.
		if (count == 0) {
			OkDialog.getInstance(evaClient).showDialog(RecallButtonModel.kontaktButton, evaClient.getMainFrame().getLocation(),
					0,
					"Recall", "",
					"<html>Sie haben keinen Eintrag ausgewählt.<br>Bitte wählen Sie einen oder mehrere Einträge aus,<br>die Sie löschen möchten.</html>");
		} else {
			AllPatientsTable.getTableModel().fireTableDataChanged();
		}
	}

	/**
	 * Entscheidet nach dem letzten gesetzten Filter, wie die Liste neu gezeichnet wird.
	 */
	public void refreshButtonsetting() {
		// The stored setting is split at "$?"; only its second field is read.
		String[] einstData = DBHandler.getETData().split("\\$\\?");

		// An empty filter label means no filter is set. The list then follows the stored setting:
		// a second field "True" selects showList and anything else selects showAktuellList. For example,
		// "x$?True" selects showList.
		if (aktuellfilterLabel.getText().equals("")) {
			if (einstData.length > 1) {
				if (einstData[1].equals("True")) {
					AllPatientsTable.showList();
				} else {
					AllPatientsTable.showAktuellList();
				}
			}

		} else {
			// A non-empty label means a filter is active, so getValue reloads with it.
			getValue();
		}
	}

	/**
	 * Zeichnet die Liste nach den gespeicherten Einstellungen neu, ohne Filter
	 */
	public void refreshButtonsettingOhneFilter() {
		// Same choice as the no-filter branch of refreshButtonsetting, made without looking at the
		// label; with fewer than two fields nothing is redrawn.
		String[] einstData = DBHandler.getETData().split("\\$\\?");
		if (einstData.length > 1) {
			if (einstData[1].equals("True")) {
				AllPatientsTable.showList();
			} else {
				AllPatientsTable.showAktuellList();
			}
		}
	}

	/**
	 * Füllt die Tabelle je nach gesetzter Filtereinstellung neu
	 */
	private void getValue() {
		// Reads the category and the from/to dates from the combo boxes of other dialogs' static
		// models.
		String value = (String) RecallListDialog.tGpCombo1.getSelectedItem();
		Calendar calVon = (Calendar) RecallDatumModel.datumComboBox5.getSelectedItem();
		Calendar calBis = (Calendar) RecallDatumModel.datumComboBox6.getSelectedItem();
		String h = "", h2 = "";

		// A null date leaves its horolog day string empty, which is passed on as it is.
		if (calVon != null) {
			h = MumpsHelper.getHorolog(calVon).split(",")[0];
		}
		if (calBis != null) {
			h2 = MumpsHelper.getHorolog(calBis).split(",")[0];
		}

		// Codes "1" to "7" pick the loader: date range, category with date range, category only,
		// overdue, today, weekly, and the "WV" list; any other code, including the empty one left
		// by delsavedfiltersetting, loads nothing.
		switch (RecallButtonModel.getfiltersetting()) {
		case "1":
			AllPatientsTable.addRowFromTable(h, h2);
			break;
		case "2":
			AllPatientsTable.addKateDaten(h, h2, value);
			break;
		case "3":
			AllPatientsTable.addKatDaten(value);
			break;
		case "4":
			AllPatientsTable.addOverdatedDaten();
			break;
		case "5":
			AllPatientsTable.addTodayDaten();
			break;
		case "6":
			AllPatientsTable.addWeeklyDaten();
			break;
		case "7":
			AllPatientsTable.addWVDaten();
			break;
		default:
			break;
		}

		// Fired after every reload, even when no case matched, so the table always redraws.
		AllPatientsTable.getTableModel().fireTableDataChanged();
	}
}
