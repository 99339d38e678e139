/*
 * Modal Swing dialog for correcting one recall entry of the current patient. The constructor reads
 * the row selected in SinglePatientTable.table. init() builds the form, fills it through showPD()
 * and ends in a blocking setVisible(true). Choice lists come from database globals (RECALL with
 * KAT, TMPRM with TP). Saving writes the fields through DBHandler, may renew the due date, can
 * open the calendar in the terminal, files the entry with an ABLAGE^RECALL command and closes the
 * dialog, after which the constructor runs Behandlungdel(). Most widgets are static fields, so
 * every instance shares them and the latest dialog's widgets replace earlier ones.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.RecallEinzelPatPanel;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * The dialog is its own ActionListener and ItemListener; every date box, combo box and radio
 * button reports here too, but actionPerformed acts only on the save and cancel buttons, so all
 * other action events pass through without effect.
 */
public class BearbeitenDialog extends JDialog implements ActionListener, ItemListener {

	/**
	 * Static although init() assigns it through this: all instances share one slot, so building a
	 * second dialog replaces what earlier ones refer to.
	 */
	public static JPanel pmainPanel;
	public static JPanel plabelPanel;
	public static JPanel ptopPanel;

	public static JPanel pcenterPanel;
	public static JPanel pboxPanel;
	public static JPanel buttonPanel;

	public static JPanel pdatumPanel;
	public static JPanel pdatumPanel2;
	public static JPanel ppbBannerPanel;
	public static JPanel pkonktPanel;
	public static JPanel pterminPanel;
	public static JPanel ptimePanel;
	public static JPanel pmergePanel;
	public static JPanel pmergePanel2;
	public static JPanel pmergePanel3;
	public static JPanel konktversuchPanel;
	public static JPanel statusPanel;
	public static JPanel edatumPanel;

	public static JTextField pbmtextField;
	public static JTextArea pDaten1;

	public static JLabel pbmLabel;
	public static JLabel ptgLabel;
	public static JLabel pktLabel;
	public static JLabel pdvonLabel;
	public static JLabel pdbisLabel;
	public static JLabel pheadLabel;
	public static JLabel pDaten;
	public static JLabel pedLabel;
	public static JLabel konktLabel;
	public static JLabel statusLabel;
	public static JLabel pterminLabel;
	
	private EVAClientInterface evaClient;
	private JideButton pSpeichernButton;
	private JideButton cancelButton;

	public static ListExComboBox ptGpCombo;
	public static ListExComboBox statusBox;
	public static ListExComboBox pterminCombo;

	public static DateExComboBox datumComboBox3;
	public static DateExComboBox datumComboBox4;
	public static DateExComboBox edatumComboBox;

	private JRadioButton pktPhone;
	private JRadioButton pktSMS;
	private JRadioButton pktEMAIL;
	private JRadioButton pktBrief;
	public static ButtonGroup pktgroup;

	/**
	 * Entry ID from column 0 of the selected row; it goes into every DBHandler call and the filing
	 * command for this entry.
	 */
	private String eid;
	/**
	 * When true, a successful save also opens the appointment calendar in the terminal through
	 * TerminvonTMV().
	 */
	private boolean showTMV;
	/**
	 * View index of the row selected when the dialog opened; showPD() reads every cell through it.
	 */
	private int selectedRow;

	/**
	 * Model index of the same row, kept so the status can be written back to the right row after
	 * the view order has changed.
	 */
	private int convertedRowIndex;
	private long pid;
	/**
	 * Holds the number of contact attempts, limited by its model to 0 through 99999999 in steps of
	 * 1.
	 */
	private JSpinner kontaktversuchSpinner;

	/**
	 * Expects a row to be selected in SinglePatientTable.table; with none, getSelectedRow() gives
	 * -1 and that index is used for every read.
	 */
	public BearbeitenDialog(EVAClientInterface evaClient, boolean showTMV) {
		this.evaClient = evaClient;
		this.showTMV = showTMV;
		this.setTitle("Eintragskorrektur");
		setLocationRelativeTo(RecallEinzelPatPanel.buttonPanel);
		this.selectedRow = SinglePatientTable.table.getSelectedRow();
		this.convertedRowIndex = SinglePatientTable.table.convertRowIndexToModel(selectedRow);
		this.eid = SinglePatientTable.table.getValueAt(selectedRow, 0).toString();
		this.pid = Recall.patientID;
		// init() ends with setVisible(true) on a modal dialog, which blocks, so Behandlungdel()
		// runs only after the user has saved, cancelled or closed the window.
		init();
		Behandlungdel();
	}

	/**
	 * Builds the layout: entry ID at the top; category, the two dates, time and calendar choice in
	 * the centre; remark, contact row, contact method and buttons stacked at the bottom in a
	 * four-row grid.
	 */
	public void init() {
		this.pmainPanel = new JPanel(new BorderLayout());
		pmainPanel.setBackground(Color.WHITE);

		this.ptopPanel = new JPanel(new BorderLayout());
		ptopPanel.setBackground(Color.WHITE);
		ptopPanel.setBorder(Constants.PEMPTYBORDER);

		this.pcenterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pcenterPanel.setBackground(Color.WHITE);
		pcenterPanel.setBorder(Constants.PEMPTYBORDER);

		this.plabelPanel = new JPanel(new GridLayout(2, 1));
		plabelPanel.setBackground(Color.WHITE);
		plabelPanel.setBorder(Constants.PEMPTYBORDER);

		this.pboxPanel = new JPanel(new BorderLayout());
		pboxPanel.setBackground(Color.WHITE);
		pboxPanel.setBorder(Constants.PEMPTYBORDER3);

		this.pdatumPanel2 = new JPanel(new BorderLayout());
		pdatumPanel2.setBackground(Color.WHITE);
		pdatumPanel2.setBorder(Constants.PEMPTYBORDER2);

		this.pdatumPanel = new JPanel(new BorderLayout());
		pdatumPanel.setBackground(Color.WHITE);
		pdatumPanel.setBorder(Constants.PEMPTYBORDER2);

		this.pmergePanel = new JPanel(new GridLayout(4, 1));
		pmergePanel.setBackground(Color.WHITE);
		this.pmergePanel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pmergePanel3.setBackground(Color.WHITE);
		pmergePanel3.setBorder(Constants.PEMPTYBORDER);

		this.konktversuchPanel = new JPanel(new BorderLayout());
		konktversuchPanel.setBackground(Color.WHITE);
		konktversuchPanel.setBorder(Constants.PEMPTYBORDER2);

		this.statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBackground(Color.WHITE);
		statusPanel.setBorder(Constants.PEMPTYBORDER2);

		this.ptimePanel = new JPanel(new BorderLayout());
		ptimePanel.setBackground(Color.WHITE);

		this.pterminPanel = new JPanel(new BorderLayout());
		pterminPanel.setBackground(Color.WHITE);
		pterminPanel.setBorder(Constants.PEMPTYBORDER);

		this.edatumPanel = new JPanel(new BorderLayout());
		edatumPanel.setBackground(Color.WHITE);
		edatumPanel.setBorder(Constants.PEMPTYBORDER2);

		// The radio buttons start with only an icon; itemStateChanged adds the text while one is
		// selected. The ButtonGroup allows at most one selection.
		this.pktPhone = createRadioButton("", Constants.PHONE_ICON);
		this.pktPhone.setToolTipText("Telefon");
		this.pktSMS = createRadioButton("", Constants.SMS_ICON);
		this.pktSMS.setToolTipText("SMS");
		this.pktEMAIL = createRadioButton("", Constants.EMAIL_ICON);
		this.pktEMAIL.setToolTipText("E-Mail");
		this.pktBrief = createRadioButton("", Constants.BRIEF_ICON);
		this.pktBrief.setToolTipText("Brief");
		pktgroup = new ButtonGroup();
		pktgroup.add(pktPhone);
		pktgroup.add(pktSMS);
		pktgroup.add(pktEMAIL);
		pktgroup.add(pktBrief);

		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBackground(Color.WHITE);

		this.pkonktPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pkonktPanel.setBackground(Color.WHITE);
		pkonktPanel.setBorder(Constants.PEMPTYBORDER);

		this.pDaten = new JLabel("Eintrag ID :  " + eid);
		pDaten.setFont(Constants.FONT_14);
		pDaten.setForeground(Constants.EBACKGROUND2);

		this.pbmLabel = createLabel(" Bemerkung");
		this.pdvonLabel = createLabel(" Erstelldatum");
		this.pdbisLabel = createLabel(" Fälligkeit ");
		this.ptgLabel = createLabel("Recallart");
		this.pktLabel = createLabel("Kontaktmethode auswählen");
		this.pedLabel = createLabel("Letzte Kontaktaufnahme");
		this.konktLabel = createLabel("Kontaktversuche");
		this.statusLabel = createLabel("Status");
		this.pterminLabel = createLabel("Auswahl Terminkalender");

		pbmtextField = new JTextField(10);
		pbmtextField.setForeground(Color.BLACK);
		pbmtextField.setBackground(Color.WHITE);

		SpinnerNumberModel spinnerModelKontaktVersuche = new SpinnerNumberModel(0, 0, 99999999, 1);
	
		kontaktversuchSpinner = new JSpinner(spinnerModelKontaktVersuche);
		kontaktversuchSpinner.setForeground(Color.BLACK);

		// Globals aus Tabelle
		Globals TGglobals = null;
		try {
			// Reads level-2 globals under RECALL with subscript KAT; the first index of each
			// becomes a category. On a remote or MUMPS failure the error is logged and the list
			// keeps only its blank entry.
			TGglobals = this.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "RECALL", 2, new String[] { "KAT" });
		} catch (RemoteException | MumpsExecuteException ex) {
			Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
		// Starts with "" so index 0 is a blank choice; contains() drops repeats and keeps
		// first-seen order, e.g. first indices A, B, A give "", A, B.
		final Vector<String> txtgruppe = new Vector<String>();
		txtgruppe.add("");
		if (TGglobals != null) {
			for (Global g : TGglobals.getGlobals()) {
				String katName = g.getIndizes()[0];

				if (!txtgruppe.contains(katName)) {
					txtgruppe.add(katName);
				}
			}
		}
		Globals TRglobals = null;
		try {
			// Same pattern for the calendar list, using TMPRM with subscript TP; a failure
			// likewise leaves only the blank entry.
			TRglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "TMPRM", 2, new String[] { "TP" });
		} catch (RemoteException | MumpsExecuteException ex) {
			Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
		//Globals aus tabelle
		final Vector<String> terminart = new Vector<String>();
		terminart.add("");
		if (TRglobals != null) {
			for (Global g : TRglobals.getGlobals()) {
				String terName = g.getIndizes()[0];

				if (!terminart.contains(terName)) {
					terminart.add(terName);
				}
			}
		}
		pterminCombo = createComboBox(terminart);
		// Adds type-to-search to the calendar combo, narrowing the shown items as the user types.
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(pterminCombo));
		pterminCombo.setSelectedIndex(0);

		pterminPanel.add(pterminLabel, BorderLayout.PAGE_START);
		pterminPanel.add(pterminCombo, BorderLayout.CENTER);

		// Calendar Dropdown Style
		DefaultDateModel model = new DefaultDateModel();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 1980);
		// Moves the calendar to the first day of the year set above and makes that the model's
		// minimum date.
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getMinimum(Calendar.DAY_OF_YEAR));
		model.setMinDate(calendar);

		// The same Calendar is then set to today at 12:00:00.000 and given to all three boxes as
		// their start value; showPD() later replaces these from the table.
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// The popup shows a month view with OK and Today buttons, no None button and no time; the
		// title bar ends up with Constants.EBACKGROUND2, the later of its two background calls.
		datumComboBox3 = new DateExComboBox(model) {
			public PopupPanel createPopupComponent() {
				DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
				dcp.setTimeDisplayed(false);
				dcp.setShowNoneButton(false);
				dcp.setShowOKButton(true);
				dcp.setShowTodayButton(true);
				dcp.setBackground(Color.WHITE);
				dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
				dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
				return dcp;
			}
		};
		datumComboBox3.setCalendar(calendar);
		// Shown with a weekday prefix, while showPD() parses the table text with plain dd.MM.yyyy.
		datumComboBox3.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
		datumComboBox3.setFocusLostBehavior(3);
		datumComboBox3.setPopupCancelBehavior(3);
		datumComboBox3.setEditable(true);
		datumComboBox3.setInvalidValueAllowed(false);
		// The prototype text only sizes the box width.
		datumComboBox3.setPrototypeDisplayValue("01.01.0000");
		datumComboBox3.addActionListener(this);
		datumComboBox3.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		// The creation date is shown but locked; bearbeitensavePatDaten() still reads it back and
		// saves it.
		datumComboBox3.setEnabled(false);

		datumComboBox4 = new DateExComboBox(model) {
			public PopupPanel createPopupComponent() {
				DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
				dcp.setTimeDisplayed(false);
				dcp.setShowNoneButton(false);
				dcp.setShowOKButton(true);
				dcp.setShowTodayButton(true);
				dcp.setBackground(Color.WHITE);
				dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
				dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
				return dcp;
			}
		};
		datumComboBox4.setCalendar(calendar);
		datumComboBox4.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
		datumComboBox4.setFocusLostBehavior(3);
		datumComboBox4.setPopupCancelBehavior(3);
		datumComboBox4.setEditable(true);
		datumComboBox4.setInvalidValueAllowed(false);
		datumComboBox4.setPrototypeDisplayValue("01.01.0000");
		datumComboBox4.addActionListener(this);
		datumComboBox4.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		// Last-contact date; unlike the other two, a null value here is handled on save and stored
		// as an empty day.
		edatumComboBox = new DateExComboBox(model) {
			public PopupPanel createPopupComponent() {
				DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
				dcp.setTimeDisplayed(false);
				dcp.setShowNoneButton(false);
				dcp.setShowOKButton(true);
				dcp.setShowTodayButton(true);
				dcp.setBackground(Color.WHITE);
				dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
				dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
				return dcp;
			}
		};
		edatumComboBox.setCalendar(calendar);
		edatumComboBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
		edatumComboBox.setFocusLostBehavior(3);
		edatumComboBox.setPopupCancelBehavior(3);
		edatumComboBox.setEditable(true);
		edatumComboBox.setInvalidValueAllowed(false);
		edatumComboBox.setPrototypeDisplayValue("01.01.0000");
		edatumComboBox.addActionListener(this);
		edatumComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		// Fixed status texts; createComboBox preselects the first until showPD() sets the row's
		// status. AutoTermin() compares against Recall erneuern and Behandlungdel() against Recall
		// erledigt, so those strings must match exactly.
		final Vector<String> status = new Vector<String>();
		status.add("Erinnerung geplant");
		status.add("Nicht erreicht");
		status.add("Telefoniert");
		status.add("SMS gesendet");
		status.add("E-Mail gesendet");
		status.add("Brief gesendet");
		status.add("Termin vereinbart");
		status.add("Termin abgesagt");
		status.add("Recall erneuern");
		status.add("Termin wahrgenommen");
		status.add("Nicht wahrgenommen");
		status.add("Recall erledigt");
		statusBox = createComboBox(status);
		

		// Globals aus Tabelle
		ptGpCombo = createComboBox(txtgruppe);
		// Undoes the editable setting from createComboBox, so only a loaded category or the blank
		// entry can be chosen.
		ptGpCombo.setEditable(false);

		this.pSpeichernButton = new JideButton("Speichern", Icons.getImageIcon("16", "actions", "document-save"));
		pSpeichernButton.setMnemonic(KeyEvent.VK_S);
		pSpeichernButton.setToolTipText("F9");
		pSpeichernButton.setForeground(Constants.EBACKGROUND2);
		pSpeichernButton.addActionListener(this);
		this.cancelButton = new JideButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_B);
		cancelButton.setToolTipText("ESC");
		cancelButton.setForeground(Constants.EBACKGROUND2);
		cancelButton.addActionListener(this);

		buttonPanel.add(pSpeichernButton);
		buttonPanel.add(cancelButton);

		pdatumPanel.add(pdvonLabel, BorderLayout.PAGE_START);
		pdatumPanel.add(datumComboBox3, BorderLayout.CENTER);
		pdatumPanel2.add(pdbisLabel, BorderLayout.PAGE_START);
		pdatumPanel2.add(datumComboBox4, BorderLayout.CENTER);
		pboxPanel.add(ptgLabel, BorderLayout.PAGE_START);
		pboxPanel.add(ptGpCombo, BorderLayout.CENTER);

		plabelPanel.add(pbmLabel);
		plabelPanel.add(pbmtextField);
		edatumPanel.add(pedLabel, BorderLayout.PAGE_START);
		edatumPanel.add(edatumComboBox, BorderLayout.CENTER);
		statusPanel.add(statusLabel, BorderLayout.PAGE_START);
		statusPanel.add(statusBox, BorderLayout.CENTER);
		konktversuchPanel.add(konktLabel, BorderLayout.PAGE_START);
		konktversuchPanel.add(kontaktversuchSpinner, BorderLayout.CENTER);
		pmergePanel3.add(edatumPanel);
		pmergePanel3.add(konktversuchPanel);
		pmergePanel3.add(statusPanel);
		pkonktPanel.add(pktLabel);
		pkonktPanel.add(pktPhone);
		pkonktPanel.add(pktSMS);
		pkonktPanel.add(pktEMAIL);
		pkonktPanel.add(pktBrief);

		pcenterPanel.add(pboxPanel);
		pcenterPanel.add(pdatumPanel);
		pcenterPanel.add(pdatumPanel2);
		pcenterPanel.add(ptimePanel);
		pcenterPanel.add(pterminPanel);
	
		ptopPanel.add(pDaten);
		pmergePanel.add(plabelPanel);
		pmergePanel.add(pmergePanel3);
		pmergePanel.add(pkonktPanel);
		pmergePanel.add(buttonPanel);
		pmainPanel.add(ptopPanel, BorderLayout.PAGE_START);
		pmainPanel.add(pcenterPanel, BorderLayout.CENTER);
		pmainPanel.add(pmergePanel, BorderLayout.PAGE_END);
		add(pmainPanel);

		if (evaClient.getIconImages() != null) {
			this.setIconImages(evaClient.getIconImages());
		}

		// ESCAPE
		JRootPane root = this.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		});
		// F9
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), KeyEvent.VK_F9);
		// The boxed key code is the action key in both the input map and the action map; the two
		// match by equals().
		root.getActionMap().put(KeyEvent.VK_F9, new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
			
				pSpeichernButton.doClick();

			}
		});

		// Modality is set before setVisible(true); showPD() fills the fields before pack() so the
		// computed sizes include the loaded values.
		this.setModal(true);
		showPD();
		pack();
		this.setResizable(false);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Blocks here until dispose() is called by save, cancel or the window's close box.
		setVisible(true);
	}

	/**
	 * Each button reports item changes, used for its label text, and action events, which
	 * actionPerformed ignores.
	 */
	private JRadioButton createRadioButton(String name, Icon icon) {
		JRadioButton Item = new JRadioButton(name, icon);
		Item.addItemListener(this);
		Item.addActionListener(this);
		return Item;
	}

	private JLabel createLabel(String name) {
		JLabel label = new JLabel(name);
		label.setForeground(Color.GRAY);
		return label;
	}

	/**
	 * Copies the row into the form: column 1 creation date, 2 category, 3 due date, 4 remark, 6
	 * last contact, 7 attempts, 8 status, 9 contact icon. The calendar choice comes from
	 * DBHandler.getTerminkal instead.
	 */
	private void showPD() {
		Date date = null;
		Date date1 = null;
		Date date2 = null;
		Icon icon = null;
		String re = SinglePatientTable.table.getValueAt(selectedRow, 3).toString();
		String terminresult = DBHandler.getTerminkal(pid, eid);

		String result = SinglePatientTable.table.getValueAt(selectedRow, 1).toString();
		String result1 = re;
		String result2 = SinglePatientTable.table.getValueAt(selectedRow, 6).toString();
		SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");
		// Dates are parsed in order; if one fails, it and all later ones stay null and those boxes
		// receive null. An empty column 6 means no last contact.
		try {
			date = simple.parse(result);
			date1 = simple.parse(result1);
			if (!result2.isEmpty()) {
				date2 = simple.parse(result2);

			} else {
				date2 = null;
			}

		} catch (ParseException ex) {
			
			Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}

		ptGpCombo.setSelectedItem(SinglePatientTable.table.getValueAt(selectedRow, 2).toString());
		datumComboBox3.setSelectedItem(date);
		datumComboBox4.setSelectedItem(date1);
		pbmtextField.setText(SinglePatientTable.table.getValueAt(selectedRow, 4).toString());
		edatumComboBox.setSelectedItem(date2);
		// Column 7 must hold an integer string, otherwise Integer.valueOf throws
		// NumberFormatException.
		kontaktversuchSpinner.setValue(Integer.valueOf(SinglePatientTable.table.getValueAt(selectedRow, 7).toString()));
		pterminCombo.setSelectedItem(terminresult);
		statusBox.setSelectedItem(SinglePatientTable.table.getValueAt(selectedRow, 8).toString());
		
		// The icon is matched by equals() against the four constants; any other value or null
		// leaves no button selected, which later saves an empty contact method.
		Object iconIntable = SinglePatientTable.table.getValueAt(selectedRow, 9);
		if (iconIntable != null) {
			if (iconIntable.equals(Constants.PHONE_ICON)) {
				// setSelected also fires itemStateChanged, which sets the text and colour.
				pktPhone.setSelected(true);
				this.pktPhone.setText("Telefon");
			} else if (iconIntable.equals(Constants.SMS_ICON)) {
				pktSMS.setSelected(true);
				this.pktSMS.setText("SMS");
			} else if (iconIntable.equals(Constants.EMAIL_ICON)) {
				pktEMAIL.setSelected(true);
				this.pktEMAIL.setText("E-Mail");
			} else if (iconIntable.equals(Constants.BRIEF_ICON)) {
				pktBrief.setSelected(true);
				this.pktBrief.setText("Brief");
			}
		}
	}

	// --------------------- Action performed -----------------------

	public void actionPerformed(ActionEvent e) {
		// Save path: write fields, optionally open the calendar, file the entry, tell the
		// terminal, close. Only executeCommand declares the caught exceptions here.
		if (e.getSource().equals(pSpeichernButton)) {
			try {

				// Runs before TerminvonTMV(), which takes the calendar from DBHandler.getTerminkal
				// rather than from the combo box.
				bearbeitensavePatDaten();
				if (showTMV) {
					TerminvonTMV();

				}

				// Recall ablegen
				Calendar cal = Calendar.getInstance();
				// Keeps the text before the first comma of today's horolog value, the day number,
				// e.g. "d,s" becomes "d".
				String h = MumpsHelper.getHorolog(cal).split(",")[0];
				String anweisung = "";

				String T = "A";
				// Builds one MUMPS line: D ABLAGE^RECALL with pid, today's day, the entry ID, type
				// A and getDokumentationsKuerzel(), then S ^XKO("K",EIO,"XKOPF_"+random ID) set to
				// the random ID. eid and the Kuerzel go through escapeQuotationMarks so a quote in
				// them does not end the MUMPS string.
				anweisung = "D ABLAGE^RECALL(\"" + pid + "\",\"" + h + "\",\"" + MumpsHelper.escapeQuotationMarks(eid) + "\",\"" + T + "\",\""
						+ MumpsHelper.escapeQuotationMarks(Recall.evaClient.getDokumentationsKuerzel())
						+ "\") S ^XKO(\"K\",\"" + Recall.evaClient.getEIO() + "\",\"XKOPF_" + Recall.evaClient.getEvaRandomID()
						+ "\")=\"" + Recall.evaClient.getEvaRandomID() + "\"";
				Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(), anweisung);
				// Sends X to the terminal, then closes. If executeCommand fails, the error is
				// logged and the dialog stays open, though the fields were already written.
				Recall.evaClient.sendEVATerminalCode("X");
				this.dispose();
			} catch (RemoteException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			} catch (MumpsExecuteException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}

		} else if (e.getSource().equals(cancelButton)) {
			// Closes without writing; Behandlungdel() in the constructor still runs afterwards.
			this.dispose();

		}
	}

	/**
	 * Turns the three dates into horolog day numbers, passes them with the other fields to
	 * DBHandler.bearbeitenPatDaten, lets AutoTermin() renew the due date, then updates and reloads
	 * the table.
	 */
	public void bearbeitensavePatDaten() {
		Calendar cal = (Calendar) datumComboBox3.getSelectedItem();
		Calendar cal1 = (Calendar) datumComboBox4.getSelectedItem();
		// Creation and due dates are used without a null check; only the last-contact date may be
		// null.
		Calendar cal2 = (Calendar) edatumComboBox.getSelectedItem();

		SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");
		String strDate3 = simple.format(cal.getTime());
		String strDate4 = simple.format(cal1.getTime());
		String h = MumpsHelper.getHorolog(cal).split(",")[0];
		String h2 = MumpsHelper.getHorolog(cal1).split(",")[0];
		String h3 = "";
		String eDate = "";

		// With no last-contact date, h3 stays "" and is passed on as such.
		if (cal2 != null) {
			eDate = simple.format(cal2.getTime());
			h3 = MumpsHelper.getHorolog(cal2).split(",")[0];
		} else {
			eDate = "";
		}

		ButtonModel selectionModel = pktgroup.getSelection();
		String kontaktMethode = "";
		Icon icon = null;

		// The method text follows the selected radio button; with none selected kontaktMethode
		// stays "".
		if (pktPhone.isSelected()) {
			kontaktMethode = "Telefon";
			if (kontaktMethode.startsWith("Telefon")) {
				icon = Constants.PHONE_ICON;

			}
		} else if (pktSMS.isSelected()) {
			kontaktMethode = "SMS";
			if (kontaktMethode.startsWith("SMS")) {
				icon = Constants.SMS_ICON;

			}

		} else if (pktEMAIL.isSelected()) {
			kontaktMethode = "E-Mail";
			if (kontaktMethode.startsWith("E-Mail")) {
				icon = Constants.EMAIL_ICON;

			}
		} else if (pktBrief.isSelected()) {
			kontaktMethode = "Brief";
			if (kontaktMethode.startsWith("Brief")) {
				icon = Constants.BRIEF_ICON;

			}

		}
		
		// Argument order: category, creation day, due day, remark, calendar, last-contact day,
		// attempts, status, method.
		DBHandler.bearbeitenPatDaten(ptGpCombo.getSelectedItem().toString(), h, h2, pbmtextField.getText().toString(),
				pterminCombo.getSelectedItem().toString(), h3, kontaktversuchSpinner.getValue().toString(), statusBox.getSelectedItem().toString(), kontaktMethode);
		// Called after the fields are written, so any due-date write from AutoTermin() comes
		// second.
		AutoTermin();

		
		// The stored model index is mapped back to the current view index, so the right row gets
		// the new status even if the table was re-sorted meanwhile.
		SinglePatientTable.table.setValueAt("Erinnerung geplant", SinglePatientTable.table.convertRowIndexToView(convertedRowIndex), 8);
		// Reloads the patient list after the status cell has been set.
		SinglePatientTable.showSinglePatList();
		
		

	}

	private void TerminvonTMV() {

		// Does nothing when the calendar choice is blank.
		if (!pterminCombo.getSelectedItem().toString().isEmpty()) {

			try {
				evaClient.switchToPatient(evaClient.getUCI(), false, pid);
				String tk1 = DBHandler.getTerminkal(pid, eid);
				// A stored calendar of * sends TMV with no argument; e.g. K1 gives "TMV K1", while
				// * gives "TMV ".
				String befehl1 = "TMV " + ("*".equals(tk1) ? "" : tk1);
				String befehl2 = "recall";

				String[] befehle = { befehl1, befehl2 };
				// The active plugin is closed before the terminal runs TMV and then recall.
				evaClient.closeActivePlugin();

				try {
					evaClient.executeInTerminal(null, false, befehle);
				} catch (RemoteException | MumpsExecuteException ex) {
					// Terminal failures are logged as warnings; failures while switching patient
					// or closing the plugin reach the outer catch and are logged as severe.
					evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);

				}

			} catch (RemoteException | MumpsExecuteException ex) {
				Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}

		}

	}

	private void AutoTermin() {
		// Proceeds only when the status is exactly Recall erneuern and the question is answered
		// with 2.
		if (statusBox.getSelectedItem().toString().equals("Recall erneuern")) {

			String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null,
					"<html>Möchten Sie das Fälligkeitsdatum erneuern?</html>", "2", false, null);
			if (answer.equals("2")) {
				// The category name both selects the period data and is handed to the editor when
				// no period is set.
				String KAT = ptGpCombo.getSelectedItem().toString();
				// Without a unit and a count, as for an empty result, no period is set and the
				// user is asked to set one. The known units need a numeric second element.
				String[] ktDates = DBHandler.getKtData(KAT).split("\\$\\?");

				SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");

				// Both calendars start at the current moment, so the new due date counts from
				// today, not from the old due date.
				Calendar calBis = Calendar.getInstance();
				Calendar calVon = Calendar.getInstance();

				// Two or more parts mean a unit and a count: Month$?6 splits to [Month, 6], while
				// Month$? splits to [Month] because split drops trailing empty strings, so it
				// takes the else branch.
				if (ktDates.length > 1) {
					// Faelligkeit vorruecken; faellt sie aufs Wochenende, auf Montag schieben
					switch (ktDates[0]) {

						// Quat counts quarters: Quat$?2 adds 6 months. In each case a Saturday
						// result moves 2 days and a Sunday result 1 day, both to Monday; Monday is
						// never a Sunday, so only one shift applies.
						case "Quat":
							calBis.add(Calendar.MONTH, 3 * Integer.parseInt(ktDates[1]));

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
							// Adding WEEK_OF_MONTH moves by whole weeks, so Nextweek$?2 adds 14
							// days and keeps the weekday.
							calBis.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(ktDates[1]));

							if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
								calBis.add(Calendar.DAY_OF_MONTH, 2);

							}
							if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
								calBis.add(Calendar.DAY_OF_MONTH, 1);

							}
							break;
						case "Days":
							calBis.add(Calendar.DATE, Integer.parseInt(ktDates[1]));

							if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
								calBis.add(Calendar.DAY_OF_MONTH, 2);

							}
							if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
								calBis.add(Calendar.DAY_OF_MONTH, 1);

							}
							break;
						// An unknown unit leaves calBis at the current moment, and the call below
						// still runs with today's day.
						default:
							break;

					}
					String h2 = MumpsHelper.getHorolog(calBis.getTime()).split(",")[0];

					// Passes the new due day as a horolog day number for this patient and entry.
					DBHandler.AutodelTermin(String.valueOf(pid), eid, h2);

				} else {

					// No period is set: answer 2 opens the category editor for this entry, answer
					// 1 sets the due day to today, and any other answer changes nothing.
					String answer1 = JnaDialog.getInstance(evaClient).showDialog(this, null, "Recall", null,
							"<html>Damit das Fälligkeitsdatum automatisch neu gesetzt wird, muss ein<br>Zeitraum eingestellt sein. Möchten Sie den Zeitraum jetzt einstellen.?</html>",
							"2", false, null);
					if (answer1.equals("2")) {
						new RecallartEditDialog("Recallart bearbeiten", KAT, String.valueOf(pid), eid);

					}

					if (answer1.equals("1")) {
						String h = MumpsHelper.getHorolog(calVon.getTime()).split(",")[0];
						DBHandler.AutodelTermin(String.valueOf(pid), eid, h);

					}

				}

			}
		}

	}

	/**
	 * Combo boxes built here are editable and stretch to fit. Index 0 is selected before this
	 * dialog is added as listener, so that first selection sends it no event; every list passed in
	 * has at least one entry, which setSelectedIndex(0) needs.
	 */
	private ListExComboBox createComboBox(Vector name) {
		ListExComboBox combobox = new ListExComboBox(name);
		combobox.setEditable(true);
		CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
		combobox.setRenderer(comboExBoxRenderer);
		
		combobox.setStretchToFit(true);

		combobox.setSelectedIndex(0);
		combobox.addActionListener(this);
		return combobox;
	}

	// ----------------ItemStateChanged----------------------

	public void itemStateChanged(ItemEvent e) {
		// A button shows its text only while selected; when the group deselects it, the text is
		// cleared, but the colour set on selection is kept.
		if (e.getSource().equals(pktPhone)) {
			if (pktPhone.isSelected()) {
				this.pktPhone.setText("Telefon");
				pktPhone.setForeground(Constants.EBACKGROUNDHEADER);

			} else {
				this.pktPhone.setText("");

			}

		} else if (e.getSource().equals(pktSMS)) {
			if (pktSMS.isSelected()) {
				this.pktSMS.setText("SMS");
				pktSMS.setForeground(Constants.EBACKGROUNDHEADER);

			} else {
				this.pktSMS.setText("");

			}
		} else if (e.getSource().equals(pktEMAIL)) {
			if (pktEMAIL.isSelected()) {
				this.pktEMAIL.setText("E-Mail");
				pktEMAIL.setForeground(Constants.EBACKGROUNDHEADER);

			} else {
				this.pktEMAIL.setText("");

			}
		} else if (e.getSource().equals(pktBrief)) {
			if (pktBrief.isSelected()) {
				this.pktBrief.setText("Brief");
				pktBrief.setForeground(Constants.EBACKGROUNDHEADER);

			} else {
				this.pktBrief.setText("");

			}

		}

	}

	/**
	 * Applies only when the setting is exactly "True". It removes every row whose status is
	 * "Recall erledigt", calling Autodel with this dialog's pid and that row's entry ID. Rows are walked from last
	 * to first so that a removal does not shift rows not yet visited.
	 */
	private void Behandlungdel() {

		// Reached only after the modal dialog has closed, as the constructor calls it after
		// init().
		String einstData = DBHandler.getDelBoxValue();

		if ((einstData.equals("True"))) {
			for (int i = SinglePatientTable.table.getRowCount() - 1; i >= 0; i--) {
				// i is a view index used for reading; removeRow needs the model index, which
				// differs when the table is sorted or filtered. This local hides the field of the
				// same name.
				int convertedRowIndex = SinglePatientTable.table.convertRowIndexToModel(i);
				String ST = SinglePatientTable.table.getValueAt(i, 8).toString();

				if (ST.equals("Recall erledigt")) {
					DBHandler.Autodel(String.valueOf(pid), SinglePatientTable.table.getValueAt(i, 0).toString());
					SinglePatientTable.getEinTableModel().removeRow(convertedRowIndex);
					// Fired after each removal, before the loop reads the next, lower view index.
					SinglePatientTable.getEinTableModel().fireTableDataChanged();

				}

			}

		}

	}

}
