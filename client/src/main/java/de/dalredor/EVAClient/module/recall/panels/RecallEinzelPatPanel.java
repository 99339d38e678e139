/*
 * Shows the recall entries of the currently selected patient in a Swing panel, with a header line
 * of patient data, buttons for changing patient, refreshing and exporting, and the
 * SinglePatientTable below. The patient comes from the static Recall.patient and Recall.patientID,
 * which are read both for the header text and for every row action. A popup menu on the table and
 * a set of Ctrl shortcuts both trigger the same menu items. These actions work through DBHandler
 * and, for appointments, through terminal commands sent via EVAClientInterface. The panel's
 * buttons and export actions are dispatched by source in actionPerformed.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.grid.CsvTableUtils;
import com.jidesoft.grid.ValueConverter;
import com.jidesoft.hssf.HssfTableUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.MarqueePane;
import com.jidesoft.swing.StyledLabel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.dialog.BearbeitenDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallButtonModel;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallEinzelPatKontaktDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallartEditDialog;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Buttons made by createJideButton register this instance as their listener, so their clicks
 * arrive in actionPerformed below.
 */
public final class RecallEinzelPatPanel extends javax.swing.JPanel implements ActionListener
{
	/**
	 * These components are static, so each new instance replaces them for all code that reads them
	 * through the class.
	 */
	public static JPanel EinMainPanel, labelPanel, buttonPanel, collapsPanel, tablePanel, centerPanel, MarqPanel, boxPanel, freezPanel, EMainPanel, eastPanel, einzelPatPanel;
	public static JideButton printButton,  refreshButton, patChangeButton, csvButton, xlButton;
	public static JTextField bmtextField;
	public static JLabel bmLabel, headLabel;
	public static StyledLabel patientDaten;
	/**
	 * Created in init; the popup menu code and the selection helpers all read the table through
	 * this field.
	 */
	SinglePatientTable einRecallTable;
	public static MarqueePane horizonMarqueeLeft;
	public static JidePopupMenu popup, tablepopup;
	EVAClientInterface evaClient;
	
	//Hintergrundfarbe
	public static final Color BACKGROUND2 = new Color(0, 120, 120);
	/**
	 * Filled by setPatientString; it keeps its previous value when a later lookup fails.
	 */
	public static String patientString;

	//Als letztes Verzeichnis nutzt der Export das Home-Verzeichnis
	protected String lastDirectory = ".";
	
	/**
	 * init must run before createTablePopupMenu, because the key bindings are placed on
	 * einRecallTable.table, which init creates.
	 */
	public RecallEinzelPatPanel(final EVAClientInterface evaClient) {
		super();
		this.evaClient = evaClient;
		init();
		createTablePopupMenu();
	}
	
	@SuppressWarnings("serial")
	public void init() {
		//Grundfenster
		einzelPatPanel = new JPanel(new BorderLayout());
		einzelPatPanel.setBackground(Color.WHITE);
		EMainPanel = new JPanel(new BorderLayout());
		EMainPanel.setBackground(Color.WHITE);
		EinMainPanel = new JPanel(new BorderLayout());
		EinMainPanel.setBackground(Color.WHITE);
		buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setBorder(Constants.EMPTYBORDER);
		tablePanel = new JPanel(new BorderLayout());
		labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelPanel.setBackground(Constants.BACKGROUND1);
		centerPanel = new JPanel();
		centerPanel.setBackground(Color.WHITE);
		centerPanel.setBorder(Constants.EMPTYBORDER);
		eastPanel = new JPanel();
		eastPanel.setBackground(Color.WHITE);
		eastPanel.setBorder(Constants.EMPTYBORDER);

		patChangeButton = createJideButton("Patientenwechsel", Icons.getImageIcon("22", "actions", "edit-image-face-show"));
		patChangeButton.setFont(Constants.FONT_14);
		patChangeButton.setMnemonic(KeyEvent.VK_W);
		patChangeButton.setForeground(Color.BLACK);

		//Control Panel
		printButton = createJideButton("Drucken", Icons.getImageIcon("16", "actions", "document-print"));
		printButton.setFont(Constants.FONT_14);
		printButton.setMnemonic(KeyEvent.VK_D);
		printButton.setForeground(Color.BLACK);

		// Icon-only button, so the tooltip is its only visible label.
		refreshButton = createJideButton("", Constants.REFH_ICON);
		refreshButton.setToolTipText("Liste aktualisieren");

		csvButton = createJideButton("CSV", Constants.CSV_ICON);
		csvButton.setFont(Constants.FONT_13);
		csvButton.setMnemonic(KeyEvent.VK_C);
		csvButton.setToolTipText("CSV-EXPORT");

		xlButton = createJideButton("XLS", Constants.XLS_ICON);
		xlButton.setFont(Constants.FONT_13);
		xlButton.setMnemonic(KeyEvent.VK_X);
		xlButton.setToolTipText("XLS-EXPORT");


		//Panels für StyledLabel
		MarqPanel = new JPanel(new BorderLayout());
		MarqPanel.setBackground(Color.WHITE);
		boxPanel = new JPanel(new BorderLayout());
		boxPanel.setBackground(Color.WHITE);
		freezPanel = new JPanel(new BorderLayout());
		freezPanel.setBackground(Color.WHITE);
		collapsPanel = new JPanel(new BorderLayout());
		collapsPanel.setBackground(Color.WHITE);
		headLabel = new JLabel("");
		headLabel = new JLabel("Ausgewählter Patient");
		headLabel.setFont(Constants.FONT_18);
		headLabel.setForeground(Constants.EBACKGROUND2);

		// The leading spaces indent the patient line inside the label.
		patientDaten = new StyledLabel("   "+setPatientString());
		patientDaten.setFont(Constants.FONT_14);
		patientDaten.setForeground(Constants.EBACKGROUND2);

		final JPanel exportPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		exportPanel.setBackground(Color.WHITE);
		exportPanel.setBorder(Constants.EMPTYBORDER2);
		exportPanel.add(refreshButton);
		exportPanel.add(csvButton);
		exportPanel.add(xlButton);

		MarqPanel.add(patientDaten, BorderLayout.WEST);
		boxPanel.add(exportPanel, BorderLayout.EAST);

		labelPanel.add(headLabel);
		// A Swing component can have only one parent, so adding the shared static button here
		// takes it out of any container that held it before.
		buttonPanel.add(RecallButtonModel.neueintragButton, BorderLayout.WEST);
		centerPanel.add(patChangeButton, BorderLayout.CENTER);
		
		final JPanel merge1 = new JPanel(new BorderLayout());
		merge1.setBackground(Color.WHITE);
		merge1.add(buttonPanel, BorderLayout.WEST);
		merge1.add(centerPanel, BorderLayout.CENTER);
		merge1.add(eastPanel, BorderLayout.EAST);
		
		final JPanel merge = new JPanel(new BorderLayout());
		merge.add(merge1, BorderLayout.PAGE_START);
		merge.add(collapsPanel, BorderLayout.CENTER);

		EinMainPanel.add(labelPanel, BorderLayout.PAGE_START);
		EinMainPanel.add(merge, BorderLayout.WEST);



		// The table's scroll pane fills the centre of tablePanel, so it takes the space left below
		// the header rows.
		einRecallTable = new SinglePatientTable(evaClient);
		tablePanel.add(einRecallTable.scroll);		

		freezPanel.add(boxPanel, BorderLayout.EAST);
		freezPanel.add(MarqPanel, BorderLayout.WEST);
		
		//Panels werden zusammengefügt
		EMainPanel.add(EinMainPanel, BorderLayout.PAGE_START);
		EMainPanel.add(freezPanel, BorderLayout.CENTER);

		einzelPatPanel.add(EMainPanel, BorderLayout.PAGE_START);
		einzelPatPanel.add(tablePanel, BorderLayout.CENTER); 
	}

	/**
	 * Listener auf Einzelpatiententabelle
	 */
	@SuppressWarnings({ "unused", "serial" })
	private void createTablePopupMenu()
	{		
		// Each shortcut is bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it fires while the
		// table or a component inside it has focus; the bound action calls doClick on its menu
		// item, so keyboard and mouse run the same listener.
		tablepopup = new JidePopupMenu();
		// The same variable is reused as the action-map key for every binding; each key text must
		// differ, or a later put would replace an earlier action.
		String key = "";
		
		//F6 öffnet das Kontextmenü
		key = "F6";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {

			public void actionPerformed (ActionEvent e) {
				
				// Places the popup just below the selected view row, assuming equal row heights:
				// row 2 with height 16 gives (2+1)*16 = 48. With no selection the row is -1, so
				// the popup opens at y = 0.
				int yPosition = (einRecallTable.table.getSelectedRow()+1)*einRecallTable.table.getRowHeight();
				tablepopup.show(einRecallTable.table, 0, yPosition);
			}
		});
		
		//STRG-K Patient kontaktieren
		final JMenuItem konktItem = new JMenuItem("Kontaktieren (Strg+K)", Constants.CONTACT_ICON);
		konktItem.setSelected(false);
		konktItem.setMnemonic(KeyEvent.VK_O);
		
		key = "STRG+K";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {

			public void actionPerformed (ActionEvent e) {
				konktItem.doClick();
			}
		});

		//STRG-B Bearbeiten Menüeintrag
		final JMenuItem bearbeitenItem = new JMenuItem("Eintrag bearbeiten (Strg+B)", Constants.EDIT_ICON);
		bearbeitenItem.setMnemonic(KeyEvent.VK_B);
		
		key = "STRG+B";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {

			public void actionPerformed (ActionEvent e) {
				bearbeitenItem.doClick();
			}
		});
		
		final JMenuItem delItem = new JMenuItem(
				"Eintrag löschen (Strg+L)", Constants.PDEL_ICON);
		delItem.setMnemonic(KeyEvent.VK_L);
		
		key = "STRG+L";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {

			public void actionPerformed (ActionEvent e) {
				delItem.doClick();
			}
		});

		// STRG-V Termin vergeben
		final JMenuItem tmvItem = new JMenuItem("Termin vergeben (Strg+V)", Constants.TMV_ICON);
		tmvItem.setMnemonic(KeyEvent.VK_V);
		
		key = "STRG+V";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {

			public void actionPerformed (ActionEvent e) {
				tmvItem.doClick();
			}
		});	

		//STRG-M Termin editieren 
		final JMenuItem tmvEditItem = new JMenuItem("Termin bearbeiten (Strg+M)", Constants.TMVEDIT_ICON);
		tmvEditItem.setMnemonic(KeyEvent.VK_M);
		
		key = "STRG+M";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_DOWN_MASK), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed (ActionEvent e) {
				tmvEditItem.doClick();
			}
		});

		//STRG-R Recall erneuern
		final JMenuItem refreshRecallitem = new JMenuItem("Recall erneuern (Strg+R)", Constants.REFH_ICON);
		refreshRecallitem.setMnemonic(KeyEvent.VK_R);
		
		key = "STRG+R";
		einRecallTable.table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), key);
		einRecallTable.table.getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed (ActionEvent e) {
				refreshRecallitem.doClick();
			}
		});

		konktItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The entry ID is read from view column 0 and unboxed to int, so that cell must
				// hold an Integer.
				String pid =String.valueOf(Recall.patientID);					
				int selectedRow = einRecallTable.table.getSelectedRow();
				if (keineAuswahl(selectedRow)) return;
				int  eid = (int) einRecallTable.table.getValueAt(selectedRow, 0);
				RecallEinzelPatKontaktDialog kontaktDialog = new RecallEinzelPatKontaktDialog(evaClient, pid, eid);

			}
		});

		delItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				int selectedRow = einRecallTable.table.getSelectedRow();
				if (keineAuswahl(selectedRow)) return;
				// Column 0 of the selected view row holds the entry number shown in the
				// confirmation text.
				String eintragID = einRecallTable.table.getValueAt(selectedRow, 0).toString();
				String answer = JnaDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null,
						"Recall", null,
						"<html>Wollen Sie Eintrags-Nr. "+eintragID+" Löschen?.<br></html>",
						"2",
						false, null);
				// Only the answer "2" deletes; any other answer leaves the row unchanged.
				if (answer.equals("2")) {					
					// The record is removed in the database first; the model row is then found
					// through convertRowIndexToModel, because in a sorted view, view row 0 can be
					// model row 3.
					DBHandler.delete(Recall.patientID, eintragID);				
					einRecallTable.tableModel.removeRow(einRecallTable.table.convertRowIndexToModel(selectedRow));
					einRecallTable.tableModel.fireTableDataChanged();						
				}
				if (answer.equals("1")) {		
					return;
				}				
			}
		});	

		bearbeitenItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (keineAuswahl(einRecallTable.table.getSelectedRow())) return;
				// Only the client and false are passed; no row data goes to the dialog from here.
				BearbeitenDialog be = new BearbeitenDialog(evaClient, false);
			}
		});

		tmvItem.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				// Without a selected row, only the hint dialog is shown.
				if (einRecallTable.table.getSelectedRowCount() != 0) {
					Long pid = Recall.patient.getPatientID();
					int selectedRow = einRecallTable.table.getSelectedRow();
					String eid = einRecallTable.table.getValueAt(selectedRow, 0).toString();
					// Reads the appointment calendar stored for this patient and entry; an empty
					// string means none is set.
					String tk = DBHandler.getTerminkal(pid, eid);
					String selectedTermin = getSelectedTermin();
					// An empty column 5 means the entry has no appointment yet, so one may be
					// booked.
					if (selectedTermin.equals("")) {
						if(tk.equals(""))
						{
							String answer = OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
									"Recall", "",
									"<html>Bitte wählen Sie einen Terminkalender aus.<br></html>");
							if (answer != "1") {									
								return;
							}
							else {
								// The value true is passed here, whereas the edit menu item passes
								// false.
								new BearbeitenDialog(evaClient, true);
							}
						}
						// tk is not read again after the dialog above, so when it was empty, the
						// terminal is not opened in this same call.
						if (!tk.equals("")) {
							try {
								// The client is switched to the patient before the terminal
								// commands run; if switching fails, the error is logged and
								// nothing is executed.
								evaClient.switchToPatient(evaClient.getUCI(), false, Long.valueOf(pid));
							} catch (RemoteException ex) {
								Recall.evaClient.getLogger().log(
										Level.SEVERE,
										ex.getMessage(), ex);
								return;
							} catch (MumpsExecuteException ex) {
								Recall.evaClient.getLogger().log(
										Level.SEVERE,
										ex.getMessage(), ex);
								return;
							}
							// Read again after the switch, so the command uses the current stored
							// calendar.
							tk = DBHandler.getTerminkal(pid, eid);
							// A stored "*" gives the bare command "TMV "; any other value is
							// appended, so "K1" gives "TMV K1".
							String befehl1 = "TMV "+("*".equals(tk) ? "" : tk);
							String befehl2 = "recall";
							String[] befehle = new String[] { befehl1, befehl2 };
							// The active plugin is closed before the commands run; they are run in
							// array order, TMV first and then recall.
							evaClient.closeActivePlugin();

							try {
								evaClient.executeInTerminal(null, false, befehle);
							} catch (RemoteException | MumpsExecuteException ex) {
								evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
							}
						}

					}

					else if (!selectedTermin.equals("")){
						// An entry that already has an appointment is sent to "Termin bearbeiten"
						// instead.
						OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
								"Recall", "",
								"<html>Für diesen Eintrag ist bereits ein Termin vergeben.<br>Bitte wählen Sie \"Termin bearbeiten\" aus.<br></html>");
					}
				}
				else {
					OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
							"Recall", "",
							"<html>Bitte wählen Sie zuerst einen Eintrag von der Liste aus.<br></html>");
				}
			}
		});

		tmvEditItem.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				if (einRecallTable.table.getSelectedRowCount() != 0) {
					int selectedRow = einRecallTable.table.getSelectedRow();
					Long pid = Recall.patient.getPatientID();
					String eid = einRecallTable.table.getValueAt(selectedRow, 0).toString();
					String tk = DBHandler.getTerminkal(pid, eid);
					String selectedTermin = getSelectedTermin();
					// The duration text is parsed below, so it must contain a comma, then a colon,
					// then "Min".
					String dauer = DBHandler.getTerminInfo(pid, eid);
					if (!selectedTermin.equals("")) {							
						// Parses column 5 as "<day> - <time> Uhr" and the duration as "…, …: <n>
						// Min". For "X - 10:30 Uhr" and "a, Dauer: 15 Min" this gives "TMV K1 X
						// 10:30 15 1 <pid> E 1" when the calendar is K1. If a separator is
						// missing, the index access throws ArrayIndexOutOfBoundsException.
						String befehl1 = "TMV "+tk+" "+selectedTermin.split(" - ")[0]+" "+selectedTermin.split(" - ")[1].split("Uhr")[0].trim()+" "
								+dauer.split(",")[1].split(":")[1].split("Min")[0].trim()+" 1 "+pid+" E 1";
						String befehl2 = "recall";
						String[] befehle = new String[] { befehl1, befehl2 };							
						try {
							// The switch and the command share one try, so a failed switch skips
							// the command; here the plugin is closed after the commands, not
							// before them as when booking.
							evaClient.switchToPatient(evaClient.getUCI(), false, Long.valueOf(pid));
							evaClient.executeInTerminal(null, false, befehle);
						} catch (RemoteException | MumpsExecuteException ex) {
							evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
						}
						evaClient.closeActivePlugin();
					}
					else if (selectedTermin.equals("")) {
						OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
								"Recall", "",
								"<html>Zu dem ausgewählten Eintrag gibt es noch keinen Termin.<br></html>");
					}
				}
				else {
					OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
							"Recall", "",
							"<html>Bitte wählen Sie zuerst einen Eintrag von der Liste aus.<br></html>");
				}
			}					
		});

		refreshRecallitem.addActionListener(e -> {
			// The selection is read before the check; keineAuswahl shows the hint and stops when
			// no row is selected.
			int selectedRow = einRecallTable.table.getSelectedRow();
			final long pid = Recall.patientID;					
			if (keineAuswahl(selectedRow)) return;
			String eid = einRecallTable.table.getValueAt(selectedRow, 0).toString();
			String answer = JnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
					"Recall", null,
					"<html>Möchten Sie das Fälligkeitsdatum erneuern?</html>",
					"2",
					false, null);
			// Only "2" renews the date; any other answer also skips the table reload at the end.
			if (answer.equals("2")) {
				// Column 2 of the view row holds the recall type used as the key for the stored
				// period.
				String KAT = einRecallTable.table.getValueAt(selectedRow, 2).toString();
				// The stored period is split on the literal "$?", so element 0 is the unit and
				// element 1 is the count. Without both, as for an empty string, the user is asked
				// to set a period.
				String ktDates[] = DBHandler.getKtData(KAT).split("\\$\\?");
				// calBis starts at now and is moved to the new due date, while calVon stays at now
				// for the fallback below.
				Calendar calBis = Calendar.getInstance();
				Calendar calVon = Calendar.getInstance();
				if (ktDates.length > 1) {
					//Datumberechnung								
					switch (ktDates[0]) {
					// The count is in quarters, so "Quat$?2" adds 6 months. After each shift, a
					// Saturday moves 2 days and a Sunday 1 day, so both land on Monday; after the
					// Saturday move the Sunday test no longer matches.
					case "Quat" :
						calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1])
								* 3);
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						break;
					case "Year" :
						calBis.add(Calendar.YEAR, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						break;
					case "Month" :
						calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						break;
					case "Nextweek" :
						// Adding to WEEK_OF_MONTH moves the date by whole weeks, so "Nextweek$?1"
						// is 7 days later on the same weekday.
						calBis.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						break;
					case "Days" :
						// A unit that matches no case leaves calBis at now, and that date is still
						// stored below.
						calBis.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ktDates[1]));
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 2);
						if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							calBis.add(Calendar.DAY_OF_MONTH, 1);
						break;
					}
					// MUMPS $H text has the form "days,seconds"; only the day count is kept as the
					// new due date.
					String h2 = MumpsHelper.getHorolog(
							calBis.getTime()).split(",")[0];
					DBHandler.AutodelTermin(String.valueOf(pid), eid, h2);
				}							
				else {
					String answer1 = JnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							"Recall", null,
							"<html>Damit das Fälligkeitsdatum automatisch neu gesetzt wird, muss ein<br>Zeitraum eingestellt sein. "
							+ "Möchten Sie den Zeitraum jetzt einstellen.?</html>",
							"2",
							false, null);
					// "2" opens the recall type editor so that a period can be set; nothing is
					// stored in that case.
					if (answer1.equals("2")) {
						@SuppressWarnings("unused")
						RecallartEditDialog re = new RecallartEditDialog("Recallart bearbeiten", KAT, String.valueOf(pid), eid);
					}
					if (answer1.equals("1")) {
						// "1" stores today's day count from calVon as the due date; any other
						// answer stores nothing.
						String h = MumpsHelper.getHorolog(
								calVon.getTime()).split(",")[0];
						DBHandler.AutodelTermin(String.valueOf(pid), eid, h);
					}
				}								
				// Reloads the list so that the changed due date is shown.
				SinglePatientTable.showSinglePatList();
			}	
		});

		// The menu order follows the order in which the items are added.
		tablepopup.add(konktItem);
		tablepopup.add(delItem);
		tablepopup.add(bearbeitenItem);
		tablepopup.add(tmvItem);
		tablepopup.add(tmvEditItem);
		tablepopup.add(refreshRecallitem);
	}
	
	/**
	 * Sucht Termin zum ausgewählten Eintrag raus
	 */
	private String getSelectedTermin() {
		// The view index is turned into a model index before reading the model, because sorting
		// changes the row order.
		final int selectedRow = einRecallTable.table.convertRowIndexToModel(einRecallTable.table.getSelectedRow());

		if (selectedRow < 0) {
			return null;
		}

		// Column 5 of the model holds the appointment text; an empty string means no appointment
		// exists.
		return SinglePatientTable.getEinTableModel().getValueAt(selectedRow, 5).toString();
	}
	
	/**
	 * Returns true and shows the hint when no row is selected; callers return at once in that
	 * case.
	 */
	private boolean keineAuswahl(int selectedRow) {
		if (selectedRow < 0) {
			OkDialog.getInstance(evaClient).showDialog(MainRecallPanel.centerPanel, null, 0,
					"Recall", "",
					"<html>Bitte wählen Sie zuerst einen Eintrag von der Liste aus.<br></html>");
			return true;
		}
		return false;
	}

	/**
	 * Nimmt die Eigenschaften der jide button an
	 */
	private JideButton createJideButton(final String name, final Icon icon) {

		final JideButton button = new JideButton(name, icon);
		button.setBackground(Color.WHITE);
		button.setForeground(Color.BLACK);
		// Margins are top 8, left 3, bottom 8, right 7; the text is left-aligned next to the icon.
		button.setMargin(new Insets(8, 3, 8, 7));
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.addActionListener(this);
		return button;
	}

	/**
	 * Exportiert die einzelpatienten-Tabelle in eine XLS-Datei.
	 */
	@SuppressWarnings("serial")
	private void outputToExcel() {
		// The chooser opens in the Desktop folder under the user's home directory.
		lastDirectory = System.getProperty("user.home");
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Angezeigte Tabelle als XLS-Datei exportieren");
		chooser.setCurrentDirectory(new File(lastDirectory+"/Desktop"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("XLS Dateien","xls");
		chooser.setFileFilter(filter);
		
		final int result = chooser.showDialog(Recall.evaClient.getMainFrame(), "Exportieren");
		if ( result == JFileChooser.APPROVE_OPTION ) {
			lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();
			// Column 9 holds contact-type icons, which are written as text; column 10 is written
			// blank whenever it has a value. PHONE_ICON gives "Telefon", and an icon with no match
			// gives "".
			final HssfTableUtils.CellValueConverter convert = new HssfTableUtils.CellValueConverter() {

				public Object convert(JTable table, Object value, int row, int col) {

					String result = "";
					//Kontaktart als Text statt Icon ausgeben
					if ((col == 9) && (value != null)) {
						if (value.equals(Constants.PHONE_ICON)) {
							result = "Telefon";
						} else if (value.equals(Constants.SMS_ICON)) {
							result = "SMS";
						} else if (value.equals(Constants.EMAIL_ICON)) {
							result = "E-Mail";
						} else {
							result = "";
						}
					}
					else if ((col == 10) && (value != null)){
						result = "";
					}
					// Cells outside columns 9 and 10, and null cells, pass through unchanged.
					return ((col == 9 || col == 10) && value != null) ? result : value ;

				}

				public int getDataFormat(JTable table, Object value, int row, int col) {

					return 1;
				}
			};

			try {
				String fileName = chooser.getSelectedFile().toString();
				// The check is case-sensitive, so "liste" becomes "liste.xls" and "liste.XLS"
				// becomes "liste.XLS.xls".
				if (!fileName.endsWith(".xls"))
				{
					fileName += ".xls";
				}

				final File xlsfile = new File(fileName);


				// An existing file is overwritten only on the answer "2"; otherwise nothing is
				// written.
				if (xlsfile.exists()) {

					final String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(evaClient.getMainFrame(), null,
							"Datei bereits vorhanden", null,
							"<html>Der Dateiname ist bereits vergeben.<br>Möchten Sie die Datei überschreiben?.<br></html>",
							"2",
							false, null);
					if (answer.equals("2")){
						// The static SinglePatientTable.table is exported, so rows appear in their
						// current view order.
						HssfTableUtils.export(SinglePatientTable.table, fileName, "SortableTable", false, true, convert);
					}

				} else {
					HssfTableUtils.export(SinglePatientTable.table, fileName, "SortableTable", false, true, convert);
				}
			} catch (IOException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}			
		}
	}

	/**
	 * Exportiert die einzelpatienten-Tabelle in eine CSV-Datei. 
	 * 
	 */
	private void outputToCSV() {
		lastDirectory = System.getProperty("user.home");
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Angezeigte Tabelle als CSV-Datei exportieren");
		chooser.setCurrentDirectory(new File(lastDirectory+"/Desktop"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV Dateien","csv");
		chooser.setFileFilter(filter);

		final int result = chooser.showDialog(Recall.evaClient.getMainFrame(), "Exportieren");

		if (result == JFileChooser.APPROVE_OPTION) {
			lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();
			// Only column 9 is changed: the contact icon becomes "Telefon", "SMS", "E-Mail" or ""
			// for another icon. Every other cell, and a null cell, passes through unchanged.
			final ValueConverter convert = new ValueConverter() {

				String kontaktMethode = "";
				Icon icon = null;
				String result;

				@Override
				public Object convert(JTable table, Object value, int row,
						int column) {

					if ((column == 9) && (value != null)) {
						if (value.equals(Constants.PHONE_ICON)) {
							result = "Telefon";

						} else if (value.equals(Constants.SMS_ICON)) {
							result = "SMS";

						} else if (value.equals(Constants.EMAIL_ICON)) {
							result = "E-Mail";
						} else {
							result = "";
						}					
						return result;
					}
					else
						return value;
				}								
			};

			CsvTableUtils.CsvTableExportConfig config = new CsvTableUtils.CsvTableExportConfig();
			config.setCellValueConverter(convert);
			// The converter is attached through the config, which export receives for every cell.
			config.setNumOfColumns(10);

			try {
				String fileName = chooser.getSelectedFile().toString();
				// Uses contains rather than endsWith, so "a.csv.bak" is kept as it is, and "a"
				// becomes "a.csv".
				if (!fileName.contains(".csv"))
				{
					fileName += ".csv";
				}

				final File csvfile = new File(fileName);
				// As with XLS, an existing file is replaced only when the answer is "2".
				if (csvfile.exists()) {
					final String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(evaClient.getMainFrame(), null,
							"Datei bereits vorhanden", null,
							"<html>Der Dateiname ist bereits vergeben.<br>Möchten Sie die Datei überschreiben?.<br></html>",
							"2",
							false, null);
					if (answer.equals("2")){
						CsvTableUtils.export(SinglePatientTable.table, fileName, config);
					}

				} else{
					CsvTableUtils.export(SinglePatientTable.table, fileName, config);
				}
			} catch (IOException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}	

	/**
	 * Reagiert auf die Buttons des Panels
	 */
	public void actionPerformed(ActionEvent e) {
		//Patienten wechsel		
		if (e.getSource().equals(patChangeButton)) {				
			try {				
				final PatientSearchDialog psd = new PatientSearchDialog(evaClient, evaClient.getUCI());
				// A null result ends the action without any change.
				final EVAPatient newPatient = psd.showDialog(null,  Recall.patient, "");

				// Only a different patient triggers the switch; the static Recall fields are
				// updated first, so later reads see the new patient.
				if (newPatient != null && Recall.patient.getPatientID() != newPatient.getPatientID()) {					
					Recall.patient = newPatient;
					Recall.patientID = Recall.patient.getPatientID();
					evaClient.switchToPatient(evaClient.getUCI(),
							false,
							newPatient == null ? 0L : newPatient.getPatientID());					
					// Patient data is loaded before showtable rebuilds the header and the list.
					Recall.holePatientenDaten();	
					showtable();
				}
			} catch (RemoteException | PatientNotExistentException | MumpsExecuteException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
		}

		else if (e.getSource().equals(refreshButton)) {
			SinglePatientTable.showSinglePatList();
		}

		//CSV Export
		else if (e.getSource().equals(csvButton)) {
			outputToCSV();
		}

		//XLS Export
		else if (e.getSource().equals(xlButton)) {
			outputToExcel();
		}
	}

	/**
	 * Refreshes both the header text and the table for the current Recall.patient.
	 */
	public void showtable() {

		patientDaten.setText("   "+setPatientString());
		SinglePatientTable.showSinglePatList();
	}

	/**
	 * The two lookups are separate, so a failed birth date still keeps the ID and name. If the
	 * first lookup fails, the old static value is kept, and if that is null, concatenation writes
	 * the text "null".
	 */
	private String setPatientString() {
		try {
			patientString = " PatientenID:   "+Recall.patient.getPatientID()+"        Patientenname:   "+Recall.patient.getNachname()+", "+Recall.patient.getVorname();
		} catch (RemoteException | MumpsExecuteException ex) {
			Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}

		try {
			patientString = patientString +  "          Geburtsdatum:   "+Recall.patient.getGeburtsdatumAsString();
		} catch (RemoteException | MumpsExecuteException ex) {
			Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
		return patientString;
	}
	
	/**
	 * Liefert die EID des ausgewählten Eintrags, wenn die PID zum aktuellen Patienten passt
	 */
	public List<String> getSelectedEID(String pid) 
	{
		// The list holds one entry ID when pid matches the current patient and is empty otherwise.
		List<String> eid = new ArrayList<String>();
		String value = String.valueOf(Recall.patientID);
		if (!value.equals("")) {						 
			// Converted to a model index because the model is read directly below.
			final int selectedRow = einRecallTable.table.convertRowIndexToModel(einRecallTable.table.getSelectedRow());
			if (value.equals(pid)) {
				eid.add((String) SinglePatientTable.getEinTableModel().getValueAt(selectedRow, 0));
			}
		}
		return eid;
	}
}
