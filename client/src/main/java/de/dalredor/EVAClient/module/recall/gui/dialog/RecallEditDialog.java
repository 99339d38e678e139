/*
 * Modal dialog for editing one recall entry, the row selected in AllPatientsTable. The constructor
 * reads that row's entry and patient ids, then init builds the form. init loads the category and
 * calendar choices from the RECALL and TMPRM globals, fills the fields from the row through
 * showPD, and blocks in setVisible until the dialog is disposed. Saving stores the entry through
 * DBHandler, may renew the due date for status "Recall erneuern", reloads the table, can run TMV
 * for the saved calendar, and then issues a MUMPS ABLAGE^RECALL command. After the dialog closes,
 * the constructor deletes rows whose status is "Recall erledigt" when the delete setting is
 * "True".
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

import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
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
 * The dialog is the listener for its own buttons, combo boxes, date fields and radio buttons.
 * actionPerformed acts only on the save and cancel buttons; itemStateChanged handles the
 * radio-button labels.
 */
public class RecallEditDialog extends JDialog implements ActionListener, ItemListener {

    private JPanel pmainPanel;
    private JPanel plabelPanel;
    private JPanel ptopPanel;
    private JPanel pcenterPanel;
    private JPanel pboxPanel;
    private JPanel pbuttonPanel;
    private JPanel timePanel;
    private JPanel terminPanel;
    private JPanel pdatumPanel;
    private JPanel pdatumPanel2;
    private JPanel pkonktPanel;
    private JPanel pmergePanel;
    private JPanel konktversuchPanel;
    private JPanel statusPanel;
    private JPanel pmergePanel2;
    /**
     * These controls are static, so each new dialog replaces them for any code that reads them
     * through the class, and they keep pointing at the last dialog after it closes.
     */
    public static JTextField pbmtextField;
    public static JTextArea pDaten1;
    private JLabel einLabel;
    private JLabel pbmLabel;
    private JLabel ptgLabel;
    private JLabel pktLabel;
    private JLabel pdvonLabel;
    private JLabel pdbisLabel;
    private JLabel pDaten;
    private JLabel konktLabel;
    private JLabel statusLabel;
    private JLabel terminLabel;
    private JLabel timeLabel;
    private JideButton pSpeichernButton;
    private JideButton cancelButton;
    public static ListExComboBox ptGpCombo;
    public static ListExComboBox statusBox;
    public static ListExComboBox terminCombo;
    public static DateExComboBox edatumComboBox;
    public static DateExComboBox edatumComboBox1;
    private JRadioButton pktPhone;
    private JRadioButton pktSMS;
    private JRadioButton pktEMAIL;
    private JRadioButton pktBrief;
    public static ButtonGroup pktgroup;
    /**
     * Built in the constructor before init runs, because init copies it into the header label
     * pDaten.
     */
    public static String patientString;
    private String edate;
    private String eid;
    private String pid;
    /**
     * When true, a successful save is followed by TerminvomTMVALLPat, which opens TMV in the
     * terminal for the selected calendar.
     */
    private boolean showTMV;
    /**
     * Field initialisers run before the constructor body, so this model index of the table's
     * current selection is fixed when the dialog is created. Every later table read and write in
     * this class uses it, so a row must be selected before the dialog is built.
     */
    private int selectedRow = AllPatientsTable.table.convertRowIndexToModel(AllPatientsTable.table.getSelectedRow());
    private JSpinner kontaktversuchSpinner;

    /**
     * Column mapping read here and in showPD: 1 creation date, 2 entry id, 3 patient id, 4 name, 6
     * category, 7 due date, 8 remark, 10 last contact, 11 attempts, 12 status, 13 contact icon.
     */
    public RecallEditDialog(boolean showTMV) {

        pid = AllPatientsTable.table.getModel().getValueAt(selectedRow, 3).toString();
        eid = AllPatientsTable.table.getModel().getValueAt(selectedRow, 2).toString();
        String Name = AllPatientsTable.table.getModel().getValueAt(selectedRow, 4).toString();
        String Geb = AllPatientsTable.table.getValueAt(AllPatientsTable.table.getSelectedRow(), 4).toString();

        patientString = "EintragsID:  " + eid + "    PatientenID:   " + pid + "     Patientenname:   " + Name;
        patientString += "        Geburtsdatum:   " + Geb;

        this.setTitle("Eintragskorrektur");

        this.showTMV = showTMV;
        // init ends with setVisible(true) on a modal dialog, so this call returns only after the
        // dialog has been disposed by save, cancel or the window close.
        init();

        // Runs after the dialog has closed, so rows a save just set to "Recall erledigt" in the
        // database are cleaned up on the same open.
        Behandlungdel();
    }

    /**
     * Builds the panels, loads the choice lists, binds ESC and F9, fills the fields from the
     * selected row and shows the dialog modally. It must run after patientString and the ids are
     * set.
     */
    public void init() {

        pmainPanel = new JPanel(new BorderLayout());
        pmainPanel.setBackground(Color.WHITE);

        ptopPanel = new JPanel(new BorderLayout());
        ptopPanel.setBackground(Color.WHITE);
        ptopPanel.setBorder(Constants.PEMPTYBORDER);

        pcenterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pcenterPanel.setBackground(Color.WHITE);
        pcenterPanel.setBorder(Constants.PEMPTYBORDER);

        plabelPanel = new JPanel(new BorderLayout());
        plabelPanel.setBackground(Color.WHITE);
        plabelPanel.setBorder(Constants.PEMPTYBORDER);

        pboxPanel = new JPanel(new BorderLayout());
        pboxPanel.setBackground(Color.WHITE);
        pboxPanel.setBorder(Constants.PEMPTYBORDER3);

        pdatumPanel2 = new JPanel(new BorderLayout());
        pdatumPanel2.setBackground(Color.WHITE);
        pdatumPanel2.setBorder(Constants.PEMPTYBORDER2);

        pdatumPanel = new JPanel(new BorderLayout());
        pdatumPanel.setBackground(Color.WHITE);
        pdatumPanel.setBorder(Constants.PEMPTYBORDER);

        pmergePanel = new JPanel(new BorderLayout());
        pmergePanel.setBackground(Color.WHITE);

        pmergePanel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pmergePanel2.setBackground(Color.WHITE);
        pmergePanel2.setBorder(Constants.PEMPTYBORDER);

        konktversuchPanel = new JPanel(new BorderLayout());
        konktversuchPanel.setBackground(Color.WHITE);
        konktversuchPanel.setBorder(Constants.PEMPTYBORDER2);

        statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBackground(Color.WHITE);
        statusPanel.setBorder(Constants.PEMPTYBORDER2);

        pkonktPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pkonktPanel.setBackground(Color.WHITE);
        pkonktPanel.setBorder(Constants.PEMPTYBORDER);

        pbuttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pbuttonPanel.setBackground(Color.WHITE);

        timePanel = new JPanel(new BorderLayout());
        timePanel.setBackground(Color.WHITE);

        terminPanel = new JPanel(new BorderLayout());
        terminPanel.setBackground(Color.WHITE);
        terminPanel.setBorder(Constants.PEMPTYBORDER);

        pktPhone = createRadioButton("", Constants.PHONE_ICON);
        pktPhone.setToolTipText("Telefon");

        pktSMS = createRadioButton("", Constants.SMS_ICON);
        pktSMS.setToolTipText("SMS");

        pktEMAIL = createRadioButton("", Constants.EMAIL_ICON);
        pktEMAIL.setToolTipText("E-Mail");

        pktBrief = createRadioButton("", Constants.BRIEF_ICON);
        pktBrief.setToolTipText("Brief");

        pktgroup = new ButtonGroup();
        pktgroup.add(pktPhone);
        pktgroup.add(pktSMS);
        pktgroup.add(pktEMAIL);
        pktgroup.add(pktBrief);

        pDaten = new JLabel(patientString);
        pDaten.setFont(Constants.FONT_14);
        pDaten.setForeground(Constants.EBACKGROUND2);

        edate = AllPatientsTable.table.getModel().getValueAt(selectedRow, 1).toString();
        einLabel = new JLabel("Eintrag erstelldatum :       " + edate);
        einLabel.setFont(Constants.FONT_14);
        einLabel.setForeground(Constants.EBACKGROUND2);

        pbmLabel = createLabel(" Bemerkung");
        pdvonLabel = createLabel("Letzte Kontaktaufnahme");
        timeLabel = createLabel(" Um");
        terminLabel = createLabel("Auswahl Terminkalender");
        pdbisLabel = createLabel(" Fälligkeit");
        ptgLabel = createLabel("Recallart");
        pktLabel = createLabel("Kontaktmethode auswählen ");
        konktLabel = createLabel("Kontaktversuche");
        statusLabel = createLabel("Status");

        pbmtextField = new JTextField(25);
        pbmtextField.setForeground(Color.BLACK);
        pbmtextField.setBackground(Color.WHITE);

        // The attempt counter starts at 0, cannot go below 0 and steps by 1; showPD then sets it
        // to the row's stored count.
        SpinnerNumberModel spinnerModelKontaktVersuche = new SpinnerNumberModel(0, 0, 99999999, 1);
        kontaktversuchSpinner = new JSpinner(spinnerModelKontaktVersuche);
        kontaktversuchSpinner.setForeground(Color.BLACK);

        // Category names are the first subscript of each node read under RECALL/"KAT". If the
        // remote call fails, the error is logged and the list keeps only its empty entry.
        Globals TGglobals = null;
        try {
            TGglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "RECALL", 2, new String[] { "KAT" });
        }
        catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        Vector<String> txtgruppe = new Vector<>();

        // The empty first entry is index 0, which createComboBox selects, so a blank category is
        // the default.
        txtgruppe.add("");

        if (TGglobals != null) {
            for (Global g : TGglobals.getGlobals()) {
                String katName = g.getIndizes()[0];
                // Several nodes can share a first subscript, so each name is added only once,
                // keeping first-seen order.
                if (!txtgruppe.contains(katName)) {
                    txtgruppe.add(katName);
                }
            }
        }

        // Calendar names are loaded the same way from TMPRM/"TP", with the same empty default and
        // de-duplication.
        Globals TRglobals = null;
        try {
            TRglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "TMPRM", 2, new String[] { "TP" });
        }
        catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        Vector<String> terminart = new Vector<>();

        terminart.add("");

        if (TRglobals != null) {
            for (Global g : TRglobals.getGlobals()) {
                String terName = g.getIndizes()[0];
                if (!terminart.contains(terName)) {
                    terminart.add(terName);
                }
            }
        }

        terminCombo = createComboBox(terminart);
        ListComboBoxShrinkSearchableSupport sup = new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(terminCombo));
        terminCombo.setSelectedIndex(0);

        // This single date model is shared by both date combo boxes, so the 1980 minimum below
        // applies to the last-contact and the due date alike.
        DefaultDateModel model = new DefaultDateModel();

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_YEAR's minimum is 1, so this sets the lower bound to 1 January 1980 at the
        // current time of day.
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getMinimum(Calendar.DAY_OF_YEAR));

        model.setMinDate(calendar);
        // The same Calendar object is reused for the initial selection: today with the time fixed
        // at 12:00:00.000.
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The popup shows only the date grid, with OK and Today buttons and no "none" button.
        edatumComboBox = new DateExComboBox(model) {

            @Override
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

        // Shown until showPD replaces it with the row's last-contact date, which may be null.
        edatumComboBox.setCalendar(calendar);
        // The display format puts the weekday abbreviation in front of day.month.year.
        edatumComboBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        edatumComboBox.setFocusLostBehavior(3);
        edatumComboBox.setPopupCancelBehavior(3);
        // Editable, so the user may also type a date instead of picking one.
        edatumComboBox.setEditable(true);
        edatumComboBox.setInvalidValueAllowed(false);

        // The prototype string only sizes the field's width; it is never a selectable value.
        edatumComboBox.setPrototypeDisplayValue("01.01.0000");
        edatumComboBox.addActionListener(this);
        edatumComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // Configured exactly like edatumComboBox but labelled as the due date; saveUpdate requires
        // it to hold a value.
        edatumComboBox1 = new DateExComboBox(model) {

            @Override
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

        edatumComboBox1.setCalendar(calendar);
        edatumComboBox1.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        edatumComboBox1.setFocusLostBehavior(3);
        edatumComboBox1.setPopupCancelBehavior(3);
        edatumComboBox1.setEditable(true);
        edatumComboBox1.setInvalidValueAllowed(false);

        edatumComboBox1.setPrototypeDisplayValue("01.01.0000");
        edatumComboBox1.addActionListener(this);
        edatumComboBox1.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // Turns off the editing that createComboBox enables, so only loaded category names can be
        // chosen.
        ptGpCombo = createComboBox(txtgruppe);
        ptGpCombo.setEditable(false);

        Vector<String> status = new Vector<>();

        // "Erinnerung geplant" is index 0 and thus the default. "Recall erneuern" triggers
        // AutoTermin on save, and "Recall erledigt" marks rows that Behandlungdel deletes.
        status.add("Erinnerung geplant");
        status.add("Nicht erreicht");
        status.add("Telefoniert");
        status.add("SMS gesendet");
        status.add("Brief gesendet");
        status.add("E-Mail gesendet");
        status.add("Termin vereinbart");
        status.add("Termin abgesagt");
        status.add("Recall erneuern");
        status.add("Termin wahrgenommen");
        status.add("Nicht wahrgenommen");
        status.add("Recall erledigt");

        statusBox = createComboBox(status);

        // The tooltip names F9, which is bound further down to click this button; Alt+S is the
        // mnemonic.
        pSpeichernButton = new JideButton("Speichern", Icons.getImageIcon("16", "actions", "document-save"));
        pSpeichernButton.setMnemonic(KeyEvent.VK_S);
        pSpeichernButton.setToolTipText("F9");
        pSpeichernButton.setForeground(Constants.EBACKGROUND2);
        pSpeichernButton.addActionListener(this);

        // ESC is bound below to click this button, so the key and the button share one code path.
        cancelButton = new JideButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_A);
        cancelButton.setToolTipText("ESC");
        cancelButton.setForeground(Constants.EBACKGROUND2);
        cancelButton.addActionListener(this);

        pbuttonPanel.add(pSpeichernButton);
        pbuttonPanel.add(cancelButton);

        statusPanel.add(statusLabel, BorderLayout.PAGE_START);
        statusPanel.add(statusBox, BorderLayout.CENTER);

        konktversuchPanel.add(konktLabel, BorderLayout.PAGE_START);
        konktversuchPanel.add(kontaktversuchSpinner, BorderLayout.CENTER);

        pdatumPanel.add(pdvonLabel, BorderLayout.PAGE_START);
        pdatumPanel.add(edatumComboBox, BorderLayout.CENTER);
        pdatumPanel2.add(pdbisLabel, BorderLayout.PAGE_START);
        pdatumPanel2.add(edatumComboBox1, BorderLayout.CENTER);

        // Second row under the remark field: last contact date, attempt spinner and status box,
        // side by side.
        pmergePanel2.add(pdatumPanel);
        pmergePanel2.add(konktversuchPanel);
        pmergePanel2.add(statusPanel);

        pboxPanel.add(ptgLabel, BorderLayout.PAGE_START);
        pboxPanel.add(ptGpCombo, BorderLayout.CENTER);

        plabelPanel.add(pbmLabel, BorderLayout.PAGE_START);
        plabelPanel.add(pbmtextField, BorderLayout.CENTER);

        terminPanel.add(terminLabel, BorderLayout.PAGE_START);
        terminPanel.add(terminCombo, BorderLayout.CENTER);

        // Top row of the form: category, due date, the time panel and the calendar choice.
        pcenterPanel.add(pboxPanel);
        pcenterPanel.add(pdatumPanel2);
        pcenterPanel.add(timePanel);

        pcenterPanel.add(terminPanel);

        ptopPanel.add(pDaten, BorderLayout.PAGE_START);
        ptopPanel.add(einLabel, BorderLayout.PAGE_END);

        pkonktPanel.add(pktLabel);
        pkonktPanel.add(pktPhone);
        pkonktPanel.add(pktSMS);
        pkonktPanel.add(pktEMAIL);
        pkonktPanel.add(pktBrief);

        JPanel mergePanel2 = new JPanel(new BorderLayout());
        mergePanel2.add(plabelPanel, BorderLayout.PAGE_START);
        mergePanel2.add(pmergePanel2, BorderLayout.CENTER);

        pmergePanel.add(mergePanel2, BorderLayout.PAGE_START);
        pmergePanel.add(pkonktPanel, BorderLayout.CENTER);

        pmergePanel.add(pbuttonPanel, BorderLayout.PAGE_END);

        // Header with patient data and creation date on top, the main row in the centre, and
        // remark, contact method and buttons at the bottom.
        pmainPanel.add(ptopPanel, BorderLayout.PAGE_START);
        pmainPanel.add(pcenterPanel, BorderLayout.CENTER);
        pmainPanel.add(pmergePanel, BorderLayout.PAGE_END);

        pmainPanel.setBorder(Constants.PEMPTYBORDER);
        add(pmainPanel);

        // Window icons are taken from the client only when it has any.
        if (Recall.evaClient.getIconImages() != null) {
            setIconImages(Recall.evaClient.getIconImages());
        }

        JRootPane root = getRootPane();
        // Bound in WHEN_IN_FOCUSED_WINDOW so ESC works whichever child has focus. doClick routes
        // it through actionPerformed like a real click.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        });

        // The boxed Integer VK_F9 is used as the action key in both maps; the two keys must stay
        // equal for the binding to resolve.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), KeyEvent.VK_F9);
        root.getActionMap().put(KeyEvent.VK_F9, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pSpeichernButton.doClick();
            }
        });

        // Modality must be set before setVisible. showPD runs before pack so the preferred size
        // includes the radio-button text it may set.
        setModal(true);
        showPD();
        pack();
        setResizable(false);
        setLocationRelativeTo(Recall.evaClient.getMainFrame());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Only when the delete setting reads exactly "True", each table row with status "Recall
     * erledigt" is deleted in the database via Autodel and removed from the model.
     */
    public void Behandlungdel() {

        String einstData = DBHandler.getDelBoxValue();

        if (einstData.equals("True")) {
            // Walks from the last row down, so removing row i never shifts rows not yet visited.
            // With rows 0–4 and row 3 removed, rows 0–2 keep their indices.
            for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {
                String ID = AllPatientsTable.getTableModel().getValueAt(i, 3).toString();
                String EID = AllPatientsTable.getTableModel().getValueAt(i, 2).toString();
                String ST = AllPatientsTable.getTableModel().getValueAt(i, 12).toString();
                if (ST.equals("Recall erledigt")) {
                    DBHandler.Autodel(ID, EID);
                    AllPatientsTable.getTableModel().removeRow(i);
                    AllPatientsTable.getTableModel().fireTableDataChanged();
                }
            }
        }
    }

    /**
     * Each radio button reports both item and action events. actionPerformed ignores radio
     * sources, so only itemStateChanged acts on them.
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
     * Copies the selected row's values into the form. Dates stored as dd.MM.yyyy strings are
     * parsed back into Date objects for the date combo boxes.
     */
    private void showPD() {
        Date date = null;
        Date date1 = null;
        Icon icon = null;
        String faelligDatumString = AllPatientsTable.table.getModel().getValueAt(selectedRow, 7).toString();
        // The calendar name comes from the database rather than the table, using the patient id
        // parsed as a long.
        String terminresult = DBHandler.getTerminkal(Long.parseLong(pid), eid);
        String result = AllPatientsTable.table.getModel().getValueAt(selectedRow, 7).toString();
        String result1 = AllPatientsTable.table.getModel().getValueAt(selectedRow, 10).toString();

        SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");

        // Both parses share one try. If the due date in column 7 fails to parse, the last-contact
        // date is not attempted, both stay null, and the error is only logged.
        try {
            date = simple.parse(result);

            // An empty last-contact cell leaves date1 null, so the first date box is shown empty
            // and saveUpdate later stores an empty value for it.
            if (!result1.isEmpty()) {
                date1 = simple.parse(result1);
            }
        }
        catch (ParseException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        // The category is matched by its text; a name not in the loaded list does not match any
        // entry.
        ptGpCombo.setSelectedItem(AllPatientsTable.table.getModel().getValueAt(selectedRow, 6).toString());

        edatumComboBox.setSelectedItem(date1);

        edatumComboBox1.setSelectedItem(date);

        pbmtextField.setText(AllPatientsTable.table.getModel().getValueAt(selectedRow, 8).toString());

        terminCombo.setSelectedItem(terminresult);
        // Column 11 must hold a decimal integer string; Integer.valueOf throws on anything else,
        // including an empty cell.
        kontaktversuchSpinner.setValue(Integer.valueOf(AllPatientsTable.table.getModel().getValueAt(selectedRow, 11).toString()));

        statusBox.setSelectedItem(AllPatientsTable.table.getModel().getValueAt(selectedRow, 12).toString());

        // The contact method is stored as an icon. It is compared against the four Constants
        // icons, and a matching one selects its radio button with its caption. No match leaves no
        // method selected.
        Object iconIntable = AllPatientsTable.table.getModel().getValueAt(selectedRow, 13);

        if (iconIntable != null) {
            if (iconIntable.equals(Constants.PHONE_ICON)) {
                pktPhone.setSelected(true);
                pktPhone.setText("Telefon");
            }
            else if (iconIntable.equals(Constants.SMS_ICON)) {
                pktSMS.setSelected(true);
                pktSMS.setText("SMS");
            }
            else if (iconIntable.equals(Constants.EMAIL_ICON)) {
                pktEMAIL.setSelected(true);
                pktEMAIL.setText("E-Mail");
            }
            else if (iconIntable.equals(Constants.BRIEF_ICON)) {
                pktBrief.setSelected(true);
                pktBrief.setText("Brief");
            }
        }
    }

    /**
     * Only the save and cancel buttons act; events from the date fields, combo boxes and radio
     * buttons fall through both branches.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(pSpeichernButton)) {
            saveUpdate();
            // Runs while the dialog is still displayed, after the entry has been stored, so TMV
            // sees the calendar just saved.
            if (this.showTMV) {
                TerminvomTMVALLPat();
            }
            this.dispose();

            Calendar cal = Calendar.getInstance();
            // Horolog text has the form "days,seconds"; only the day count before the comma is
            // passed on.
            String date = MumpsHelper.getHorolog(cal).split(",")[0];

            String anweisung = "";

            String T = "A";
            // Builds D ABLAGE^RECALL("pid","day","eid","A","code") as one MUMPS command line. Only
            // the documentation code goes through escapeQuotationMarks.
            anweisung = "D ABLAGE^RECALL(" + '"' + pid + '"' + "," + '"' + date + '"' + "," + '"' + eid + '"' + "," + '"'
                    + T + '"' + ',' + '"' + MumpsHelper.escapeQuotationMarks(Recall.evaClient.getDokumentationsKuerzel())
                    + '"' + ")";
            // A space-separated S command is appended, so both statements run in the single
            // executeCommand call below. It stores the client's random id under
            // ^XKO("K",EIO,"XKOPF_"+id).
            anweisung += " S ^XKO(\"K\",\"" + Recall.evaClient.getEIO() + "\",\"XKOPF_"
                    + Recall.evaClient.getEvaRandomID() + "\")=\"" + Recall.evaClient.getEvaRandomID() + "\"";
            // A failure of the command is only logged; the terminal code below is still sent.
            try {
                Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(), anweisung);
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            Recall.evaClient.sendEVATerminalCode("X");
        }
        else if (e.getSource().equals(cancelButton)) {
            this.dispose();
            resetCheckBox();
        }
    }

    /**
     * Stores the form through DBHandler.saveRecallEntry, then runs AutoTermin, marks the table row
     * and reloads the table per the settings.
     */
    public void saveUpdate() {
        // The date combo boxes return Calendar objects. The due date (cal1) must not be null, or
        // format and getHorolog fail; the last-contact date may be null.
        Calendar cal = (Calendar) edatumComboBox.getSelectedItem();
        Calendar cal1 = (Calendar) edatumComboBox1.getSelectedItem();
        SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");
        simple.format(cal1.getTime());

        String h = "";
        String vonDate = "";
        // Without a last-contact date, h stays "", so an empty value is saved for it.
        if (cal != null) {
            vonDate = simple.format(cal.getTime());
            h = MumpsHelper.getHorolog(cal).split(",")[0];
        }

        // Dates are stored as the horolog day count only; the time part after the comma is
        // dropped.
        String h2 = MumpsHelper.getHorolog(cal1).split(",")[0];

        pktgroup.getSelection();
        // Stays "" when no radio button is selected, and that empty string is saved as the method.
        String kontaktMethode = "";
        Icon icon = null;

        if (pktPhone.isSelected()) {
            kontaktMethode = "Telefon";
            if (kontaktMethode.startsWith("Telefon")) {
                icon = Constants.PHONE_ICON;
            }
        }
        else if (pktSMS.isSelected()) {
            kontaktMethode = "SMS";
            if (kontaktMethode.startsWith("SMS")) {
                icon = Constants.SMS_ICON;
            }
        }
        else if (pktEMAIL.isSelected()) {
            kontaktMethode = "E-Mail";
            if (kontaktMethode.startsWith("E-Mail")) {
                icon = Constants.EMAIL_ICON;
            }
        }
        else if (pktBrief.isSelected()) {
            kontaktMethode = "Brief";
            if (kontaktMethode.startsWith("Brief")) {
                icon = Constants.BRIEF_ICON;
            }
        }

        int row = selectedRow;

        // The argument order is fixed by saveRecallEntry: ids, category, due day, remark,
        // calendar, last-contact day, attempts, status, method.
        DBHandler.saveRecallEntry(pid, eid, ptGpCombo.getSelectedItem().toString(), h2, pbmtextField.getText(),
                terminCombo.getSelectedItem().toString(), h, kontaktversuchSpinner.getValue().toString(), statusBox.getSelectedItem().toString(), kontaktMethode);

        // Called after the save so a renewed due date written by AutoTermin comes after the stored
        // entry.
        AutoTermin();
        // The row's status cell (column 12) is set to "Erinnerung geplant" whatever status was
        // saved; refreshSavesetting may then reload the table from the database.
        AllPatientsTable.getTableModel().setValueAt("Erinnerung geplant", row, 12);

        this.refreshSavesetting();
    }

    /**
     * Only when a calendar is chosen: switches the client to the patient, closes the active plugin
     * and runs "TMV <calendar>" and then "recall" in the terminal.
     */
    private void TerminvomTMVALLPat() {
        if (!terminCombo.getSelectedItem().toString().isEmpty()) {
            try {
                Recall.evaClient.switchToPatient(Recall.evaClient.getUCI(), false, Long.parseLong(pid));
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                // If the patient switch fails, nothing is sent to the terminal.
                return;
            }
            // Re-read from the database after saveUpdate, so it reflects the stored calendar
            // rather than the combo box text.
            String tk1 = DBHandler.getTerminkal(Long.parseLong(pid), eid);
            // A stored "*" becomes an empty argument, so the command is just "TMV " with no
            // calendar name.
            String befehl1 = "TMV " + ("*".equals(tk1) ? "" : tk1);
            String befehl2 = "recall";
            String[] befehle = new String[] { befehl1, befehl2 };
            Recall.evaClient.closeActivePlugin();
            try {
                Recall.evaClient.executeInTerminal(null, false, befehle);
            }
            catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.WARNING, "Fehler beim Aufruf der Terminverwaltung", ex);
            }
        }
    }

    /**
     * For status "Recall erneuern" only, asks whether to renew the due date. It then writes a new
     * due day via AutodelTermin, computed from the category's period setting or set to today.
     */
    private void AutoTermin() {
        int row = selectedRow;
        if (statusBox.getSelectedItem().toString().equals("Recall erneuern")) {
            String PID = AllPatientsTable.table.getModel().getValueAt(row, 3).toString();
            String EID = AllPatientsTable.table.getModel().getValueAt(row, 2).toString();
            String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(this, null, "Recall", null, "<html>Möchten Sie das Fälligkeitsdatum erneuern?</html>", "2", false, null);
            // An answer of "2" proceeds; any other answer leaves the due date as saved.
            if (answer.equals("2")) {
                // The category is read from table column 6, the value before this save, not from
                // the combo box.
                String KAT = AllPatientsTable.table.getModel().getValueAt(row, 6).toString();
                // The Recallart setting is split on "$?" into a unit and a count, e.g. "Days$?3".
                // Without both, as for an empty setting, no period is set and the user is asked to
                // set one.
                String[] ktDates = DBHandler.getKtData(KAT).split("\\$\\?");
                Calendar calBis = Calendar.getInstance();
                Calendar calVon = Calendar.getInstance();
                if (ktDates.length > 1) {
                    // new due date, moved off the weekend onto the following Monday
                    switch (ktDates[0]) {
                        // Each period counts from now: "Quat$?2" adds 2 × 3 = 6 months. An unknown
                        // unit matches no case and leaves calBis at now.
                        case "Quat":
                            calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]) * 3);
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                calBis.add(Calendar.DATE, 2);
                            }
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                calBis.add(Calendar.DATE, 1);
                            }
                            break;
                        case "Year":
                            calBis.add(Calendar.YEAR, Integer.parseInt(ktDates[1]));
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                calBis.add(Calendar.DATE, 2);
                            }
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                calBis.add(Calendar.DATE, 1);
                            }
                            break;
                        case "Month":
                            calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]));
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                calBis.add(Calendar.DATE, 2);
                            }
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                calBis.add(Calendar.DATE, 1);
                            }
                            break;
                        // WEEK_OF_MONTH steps whole weeks, so "Nextweek$?2" lands 14 days ahead on
                        // the same weekday. For example, a Saturday result becomes the Monday
                        // after.
                        case "Nextweek":
                            calBis.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(ktDates[1]));
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                calBis.add(Calendar.DATE, 2);
                            }
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                calBis.add(Calendar.DATE, 1);
                            }
                            break;
                        case "Days":
                            calBis.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ktDates[1]));
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                calBis.add(Calendar.DATE, 2);
                            }
                            if (calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                calBis.add(Calendar.DATE, 1);
                            }
                            break;
                    }
                    // Only the horolog day count of the new due date is stored.
                    String h2 = MumpsHelper.getHorolog(calBis.getTime()).split(",")[0];

                    DBHandler.AutodelTermin(PID, EID, h2);
                }
                else {
                    // When the setting lacks a period, the user may open the category editor ("2")
                    // or, with "1", set the due date to today's day count.
                    String answer1 = JnaDialog.getInstance(Recall.evaClient).showDialog(this, null, "Recall", null, "<html>Damit das Fälligkeitsdatum automatisch neu gesetzt wird, muss ein<br>Zeitraum eingestellt sein. Möchten Sie den Zeitraum jetzt einstellen.?</html>", "2", false, null);
                    if (answer1.equals("2")) {
                        RecallartEditDialog recall = new RecallartEditDialog("Recallart bearbeiten", KAT, PID, EID);
                    }
                    if (answer1.equals("1")) {
                        String h = MumpsHelper.getHorolog(calVon.getTime()).split(",")[0];
                        DBHandler.AutodelTermin(PID, EID, h);
                    }
                }
            }
        }
    }

    /**
     * Reads the table view setting and reloads AllPatientsTable either in full or with current
     * entries only.
     */
    public void refreshSavesetting() {
        String[] einstData = DBHandler.getETData().split("\\$\\?");
        // The second "$?" field selects between showList and showAktuellList. With fewer than two fields
        // the table is not reloaded.
        if (einstData.length > 1) {
            if (einstData[1].equals("True")) {
                AllPatientsTable.showList();
            }
            else {
                AllPatientsTable.showAktuellList();
            }
        }
    }

    /**
     * Builds an editable, stretch-to-fit combo box with the shared renderer, first item selected
     * and this dialog as listener.
     */
    private ListExComboBox createComboBox(Vector name)

    {
        ListExComboBox combobox = new ListExComboBox(name);
        combobox.setEditable(true);
        CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
        combobox.setRenderer(comboExBoxRenderer);
        combobox.setStretchToFit(true);
        // Selected before the listener is added, so this initial selection does not reach
        // actionPerformed; the list must not be empty.
        combobox.setSelectedIndex(0);
        combobox.addActionListener(this);
        return combobox;
    }

    /**
     * Shows the caption only on the selected contact button. ButtonGroup deselection fires an
     * event on the previously selected button, which clears its caption.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource().equals(pktPhone)) {
            if (pktPhone.isSelected()) {
                pktPhone.setText("Telefon");
                pktPhone.setForeground(Constants.EBACKGROUNDHEADER);
            }
            else {
                pktPhone.setText("");
            }
        }
        else if (e.getSource().equals(pktSMS)) {
            if (pktSMS.isSelected()) {
                pktSMS.setText("SMS");
                pktSMS.setForeground(Constants.EBACKGROUNDHEADER);
            }
            else {
                pktSMS.setText("");
            }
        }
        else if (e.getSource().equals(pktEMAIL)) {
            if (pktEMAIL.isSelected()) {
                pktEMAIL.setText("E-Mail");
                pktEMAIL.setForeground(Constants.EBACKGROUNDHEADER);
            }
            else {
                pktEMAIL.setText("");
            }
        }
        else if (e.getSource().equals(pktBrief)) {
            if (pktBrief.isSelected()) {
                pktBrief.setText("Brief");
                pktBrief.setForeground(Constants.EBACKGROUNDHEADER);
            }
            else {
                pktBrief.setText("");
            }
        }
    }

    /**
     * Clears the check column 0 of the table model. Only cells equal to Boolean true are changed.
     */
    public void resetCheckBox() {
        for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {
            if (AllPatientsTable.getTableModel().getValueAt(i, 0).equals(true)) {
                AllPatientsTable.getTableModel().setValueAt(false, i, 0);
            }
        }
    }
}
