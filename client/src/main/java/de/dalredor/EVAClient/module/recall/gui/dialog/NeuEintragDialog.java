/*
 * Builds and shows a modal form for adding one recall entry to the patient held in Recall.patient,
 * then stores that entry. The constructor builds the header text, and init() lays out the form,
 * fills the category and calendar lists from server globals and ends by showing the dialog, so
 * construction returns only after the dialog closes. Choosing a category or a creation date
 * derives a due date from the interval text that DBHandler.getKtData returns. Übernehmen writes
 * the entry and the consent flag through DBHandler, appends a row to SinglePatientTable.tableModel
 * and sends a MUMPS command to the server.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import static de.dalredor.EVAClient.module.recall.util.Constants.*;

/**
 * The dialog is its own listener. actionPerformed handles the two buttons, the category box, the
 * consent check button and the creation-date box, and itemStateChanged relabels the contact radio
 * buttons.
 */
public class NeuEintragDialog extends JDialog implements ActionListener, ItemListener {

  
    /**
     * These fields are static, so all instances share them. Each init() call reassigns them, so
     * they always point at the widgets of the most recently built dialog.
     */
    public static JPanel labelPanel;
    public static JPanel boxPanel;
    public static JPanel buttonPanel;
    public static JPanel datumPanel;
    public static JPanel datumPanel2;
    public static JPanel bBannerPanel;
    public static JPanel konktPanel;
    public static JPanel mergePanel;
    public static JPanel nEintragPanel;
    public static JPanel timePanel;
    public static JPanel terminPanel;
    public static JPanel terminPanel2;
    public static JTextField bmtextField;
    public static JLabel bmLabel;
    public static JLabel tgLabel;
    public static JLabel ktLabel;
    public static JLabel dvonLabel;
    public static JLabel dbisLabel;
    public static JLabel headLabel;
    public static JLabel datenBox;
    public static JLabel tmLabel;
    /**
     * Supplies the two date boxes. datumComboBox1 holds the creation date and datumComboBox2 the
     * due date, and save() reads both as Calendar objects.
     */
    private RecallDatumModel recallDatumModel;
    public static JideButton uebernehmenButton;
    public static JideButton abbrechenButton;
    /**
     * Kept in ktgroup, so at most one contact method is selected at a time. save() turns the
     * selected one into a method name and icon.
     */
    private static JRadioButton ktPhone;
    private static JRadioButton ktSMS;
    private static JRadioButton ktEMAIL;
    private static JRadioButton ktBrief;
    private static ButtonGroup ktgroup;
    /**
     * Clicking it opens the consent dialog. Only its action event is handled.
     */
    private JCheckBox datenBoxButton;
    /**
     * Checkbox whose state boxValSave() stores as the consent flag. dboxData() decides whether it
     * is shown, and showBoxVal() preloads its state.
     */
    private JCheckBox datenBoxButton1;
    /**
     * Recall category. While the empty entry is selected, Übernehmen stays disabled.
     */
    public static ListExComboBox tGpCombo;
    /**
     * Appointment calendar for the entry; its text is passed to savePatDaten.
     */
    public static ListExComboBox tmCombo;
    /**
     * Header text shown above the form. It is filled in the constructor before init() copies it
     * into headLabel.
     */
    public static String patientString;
    String db = "";

    public NeuEintragDialog() {
        super();
        this.setTitle("Eintrag erstellen");
        this.setLocationRelativeTo(RecallButtonModel.neueintragButton);
        try {
            // If the patient lookup throws, patientString starts empty. The birth date below is
            // still appended.
            patientString = " PatientenID:  " + Recall.patient.getPatientID() + "    Patientenname:  " + Recall.patient.getNachname() + ", " + Recall.patient.getVorname();
        } catch (RemoteException | MumpsExecuteException ex) {
            patientString = "";
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        try {
            patientString += "   Geburtsdatum:  " + Recall.patient.getGeburtsdatumAsString();
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        // patientString must be complete before this call, because init() puts it into headLabel.
        // Because init() shows the modal dialog, this call blocks until the dialog is closed.
        init();

    }

    /**
     * Creates every widget and panel, loads the list contents from the server, binds the keys and
     * shows the dialog. Calling it again replaces all the static widgets.
     */
    public void init() {
        labelPanel = new JPanel(new BorderLayout());
        labelPanel.setBackground(Color.WHITE);
        labelPanel.setBorder(PEMPTYBORDER);

        boxPanel = new JPanel(new BorderLayout());
        boxPanel.setBackground(Color.WHITE);
        boxPanel.setBorder(PEMPTYBORDER1);

        datumPanel2 = new JPanel(new BorderLayout());
        datumPanel2.setBackground(Color.WHITE);
        datumPanel2.setBorder(PEMPTYBORDER2);

        datumPanel = new JPanel(new BorderLayout());
        datumPanel.setBackground(Color.WHITE);
        datumPanel.setBorder(PEMPTYBORDER2);

        // Four equal rows, filled below in order: remark, contact method, consent row and buttons.
        mergePanel = new JPanel(new GridLayout(4, 1));
        mergePanel.setBackground(Color.WHITE);


        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Color.WHITE);

        konktPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        konktPanel.setBackground(Color.WHITE);

        timePanel = new JPanel(new BorderLayout());
        timePanel.setBackground(Color.WHITE);

        terminPanel = new JPanel(new BorderLayout());
        terminPanel.setBackground(Color.WHITE);
        terminPanel.setBorder(PEMPTYBORDER2);

        terminPanel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        terminPanel2.setBackground(Color.WHITE);
        terminPanel2.setBorder(PEMPTYBORDER1);



        // Created first because the date panels and the listener on datumComboBox1 below need its
        // date boxes.
        recallDatumModel = new RecallDatumModel();


        //Control structures
        ktPhone = createRadioButton("", PHONE_ICON);
        // The button text starts empty, so only the icon shows. itemStateChanged adds the name
        // once the button is selected.
        ktPhone.setToolTipText("Telefon");

        ktSMS = createRadioButton("", SMS_ICON);
        ktSMS.setToolTipText("SMS");

        ktEMAIL = createRadioButton("", EMAIL_ICON);
        ktEMAIL.setToolTipText("E-Mail");

        ktBrief = createRadioButton("", BRIEF_ICON);
        ktBrief.setToolTipText("Brief");

        // Default consent prompt. dboxData() later replaces its text, icon and visibility
        // according to the stored consent mode.
        datenBox = new JLabel("Bitte prüfen Sie, ob dieser Patient eine Einverständniserklärung unterzeichnet hat.");
        datenBox.setFont(FONT_14);

        datenBoxButton = createBoxButton("Überprüfen");
        datenBoxButton.setIcon(PAP_ICON);
        datenBoxButton.setForeground(EBACKGROUND2);
        datenBoxButton.setFont(FONT_14);
        datenBoxButton.addActionListener(this);

        datenBoxButton1 = createBoxButton("");
        datenBoxButton1.setForeground(EBACKGROUND2);
        datenBoxButton1.setFont(FONT_14);
        datenBoxButton1.addItemListener(this);
        // Hidden by default. Only mode 2 in dboxData() makes it visible.
        datenBoxButton1.setVisible(false);
        // Changing the creation date recomputes the due date in actionPerformed.
        recallDatumModel.datumComboBox1.addActionListener(this);

        ktgroup = new ButtonGroup();

        ktgroup.add(ktPhone);
        ktgroup.add(ktSMS);
        ktgroup.add(ktEMAIL);
        ktgroup.add(ktBrief);

        //All Labels and Textfields for Display/Entry



        headLabel = createLabel(patientString);
        headLabel.setFont(FONT_14);
        headLabel.setForeground(EBACKGROUND2);
        bmLabel = createLabel(" Bemerkung");
        dvonLabel = createLabel("Erstelldatum");
        dbisLabel = createLabel("Fälligkeit");
        tgLabel = createLabel("Recallart");
        ktLabel = createLabel("Kontaktmethode auswählen");
        tmLabel = createLabel("Auswahl Terminkalender");
        bmtextField = new JTextField(20);
        bmtextField.setForeground(Color.BLACK);

        //Buttons

        uebernehmenButton = new JideButton("Übernehmen", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        uebernehmenButton.setMnemonic(KeyEvent.VK_B);
        uebernehmenButton.setToolTipText("F9");
        uebernehmenButton.setForeground(EBACKGROUND2);
        uebernehmenButton.addActionListener(this);
        uebernehmenButton.setEnabled(false);

        abbrechenButton = new JideButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        abbrechenButton.setMnemonic(KeyEvent.VK_A);
        abbrechenButton.setToolTipText("ESC");
        abbrechenButton.setForeground(EBACKGROUND2);
        abbrechenButton.addActionListener(this);


        buttonPanel.add(uebernehmenButton);
        buttonPanel.add(abbrechenButton);
        datumPanel.add(dvonLabel, BorderLayout.PAGE_START);
        datumPanel.add(recallDatumModel.datumComboBox1, BorderLayout.CENTER);

        datumPanel2.add(dbisLabel, BorderLayout.PAGE_START);
        datumPanel2.add(recallDatumModel.datumComboBox2, BorderLayout.CENTER);



        labelPanel.add(bmLabel, BorderLayout.PAGE_START);
        labelPanel.add(bmtextField, BorderLayout.CENTER);

        terminPanel.add(tmLabel, BorderLayout.PAGE_START);
        boxPanel.add(tgLabel, BorderLayout.PAGE_START);



        Globals TGglobals = null;
        try {
            // Asks the connector for RECALL globals with the arguments 2 and KAT. On failure the
            // error is logged, TGglobals stays null and the list holds only its empty entry.
            TGglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "RECALL", 2, new String[]{"KAT"});
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        // The leading empty string at index 0 means "no category". Names are added in the order
        // returned, and duplicates are skipped: first indices Vorsorge, Vorsorge, Kontrolle give
        // the list "", Vorsorge, Kontrolle.
        Vector<String> txtgruppe = new Vector<String>();
        txtgruppe.add("");
        String katName = "";
        if (TGglobals != null) {
            for (Global g : TGglobals.getGlobals()) {
                katName = g.getIndizes()[0];
                if (!txtgruppe.contains(katName)) {
                    txtgruppe.add(katName);
                }
            }
        }
        tGpCombo = createComboBox(txtgruppe);
        // createComboBox makes boxes editable. This box is locked to the loaded list, so getKtData
        // only receives names that came from the server or the empty entry.
        tGpCombo.setEditable(false);
        ListComboBoxShrinkSearchableSupport listComboBoxShrinkSearchableSupport = new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(tGpCombo));
        tGpCombo.setSelectedIndex(0);

// Termingruppen anlegen/laden   
        Globals TRglobals = null;
        Globals Samglobals = null;
        try {
            // Same loading pattern, using TMPRM globals with the arguments 2 and TP. tmCombo stays
            // editable, so a calendar name can also be typed in.
            TRglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "TMPRM", 2, new String[]{"TP"});
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        Vector<String> terminart = new Vector<String>();
        terminart.add("");
        String terName = "";
        if (TRglobals != null) {
            for (Global g : TRglobals.getGlobals()) {
                terName = g.getIndizes()[0];
                if (!terminart.contains(terName)) {
                    terminart.add(terName);
                }
            }
        }

        tmCombo = createComboBox(terminart);
        ListComboBoxShrinkSearchableSupport listComboBoxShrinkSearchableSupport2 = new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(tmCombo));
        tmCombo.setSelectedIndex(0);

        boxPanel.add(tGpCombo, BorderLayout.CENTER);


        terminPanel.add(tmCombo, BorderLayout.CENTER);



        terminPanel2.add(datenBox);
        terminPanel2.add(datenBoxButton);
        terminPanel2.add(datenBoxButton1);

        konktPanel.add(ktLabel);
        konktPanel.add(ktPhone);
        konktPanel.add(ktSMS);
        konktPanel.add(ktEMAIL);
        konktPanel.add(ktBrief);


        mergePanel.add(labelPanel);
        mergePanel.add(konktPanel);
        mergePanel.add(terminPanel2);
        mergePanel.add(buttonPanel);


        // The patient header goes on top, the category, date and calendar fields in the middle,
        // and mergePanel at the bottom.
        nEintragPanel = new JPanel();
        nEintragPanel.setBackground(Color.WHITE);
        nEintragPanel.setLayout(new BorderLayout(20, 20));
        nEintragPanel.setBorder(PEMPTYBORDER);

        JPanel headPanel = new JPanel(new BorderLayout());
        headPanel.setBackground(Color.WHITE);
        headPanel.add(headLabel);

        JPanel headPanel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        headPanel1.setBackground(Color.WHITE);
        headPanel1.add(boxPanel);
        headPanel1.add(datumPanel);
        headPanel1.add(datumPanel2);
        headPanel1.add(timePanel);

        headPanel1.add(terminPanel);


        nEintragPanel.add(headPanel, BorderLayout.PAGE_START);
        nEintragPanel.add(headPanel1, BorderLayout.CENTER);
        nEintragPanel.add(mergePanel, BorderLayout.PAGE_END);

        this.add(nEintragPanel);


        if (Recall.evaClient.getIconImages() != null) {
            setIconImages(Recall.evaClient.getIconImages());
        }

        JRootPane root = getRootPane();
        // Escape closes the dialog without saving, just like Abbrechen.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });

        // F9 acts as a click on Übernehmen. doClick has no effect while that button is disabled,
        // so F9 cannot save without a category.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ENTER");
        root.getActionMap().put("ENTER",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        uebernehmenButton.doClick();
                    }

                });

        // Both calls query DBHandler and need the consent widgets created above. dboxData()
        // chooses which consent widgets are visible, and showBoxVal() sets the checkbox from the
        // stored value.
        dboxData();
        showBoxVal();
        // These steps come last because setVisible(true) on a modal dialog blocks until it is
        // disposed, so the dialog must be fully built and packed first.
        this.setModal(true);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.pack();
        this.setResizable(false);
        this.setVisible(true);

    }
//Methoden

    private JLabel createLabel(String name) {

        // Gray text distinguishes captions from entered values.
        JLabel label = new JLabel(name);
        label.setForeground(Color.GRAY);
        return label;

    }

    private JRadioButton createRadioButton(String name, Icon icon) {

        // Registered for both item and action events. Only itemStateChanged reacts, because
        // actionPerformed has no branch for the radio buttons.
        JRadioButton Item = new JRadioButton(name, icon);

        Item.addItemListener(this);
        Item.addActionListener(this);

        return Item;
    }

    private JCheckBox createBoxButton(String name) {

        // Item events from these boxes change nothing in itemStateChanged. Clicks that matter are
        // handled through action listeners the caller adds.
        JCheckBox Item = new JCheckBox(name);

        Item.addItemListener(this);
        Item.setFont(FONT_14);

        return Item;
    }

    //Eventhandling
    @Override
    public void actionPerformed(ActionEvent e) {
        Object Button = ktgroup.getSelection();
        if (e.getSource().equals(uebernehmenButton)) {

            // Order: save() writes the entry and adds the table row, boxValSave() stores the
            // consent flag, and then the dialog closes. Its components stay readable after
            // dispose(), which the next lines rely on.
            save();
            boxValSave();
            this.dispose();
            Calendar cal = (Calendar) recallDatumModel.datumComboBox1.getSelectedItem();
            // getHorolog returns MUMPS $HOROLOG text, which is days and seconds separated by a
            // comma. Only the day count is kept.
            String h = MumpsHelper.getHorolog(cal).split(",")[0];
            int ID = DBHandler.holeEintragID(Recall.patientID);
            // Builds one MUMPS line. D calls ABLAGE^RECALL with the patient ID, creation day,
            // entry ID, the literal N and the documentation shorthand. S then sets ^XKO("K", EIO,
            // "XKOPF_" plus the random ID) to that random ID. The shorthand goes through
            // escapeQuotationMarks so quotes inside it do not end its string literal.
            String anweisung = "D ABLAGE^RECALL(\"" + Recall.patientID + "\",\"" + h + "\",\"" + ID + "\",\"N\",\"" + MumpsHelper.escapeQuotationMarks(Recall.evaClient.getDokumentationsKuerzel()) + "\") S ^XKO(\"K\",\"" + Recall.evaClient.getEIO() + "\",\"XKOPF_" + Recall.evaClient.getEvaRandomID() + "\")=\"" + Recall.evaClient.getEvaRandomID() + "\"";
            try {
                Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(), anweisung);
            } catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                // The user sees an error, but the entry and the table row that save() wrote
                // remain.
                OkDialog.getInstance(Recall.evaClient).showDialog(Recall.evaClient.getMainFrame(), null, 2, "Recall", "",
                        "<html>Der Recall konnte nicht am Server abgelegt werden.<br></html>");
            }
            // Sent even when executeCommand failed; that failure is reported above.
            Recall.evaClient.sendEVATerminalCode("X");

        } else if (e.getSource().equals(abbrechenButton)) {
            // Closes the dialog without writing anything.
            this.dispose();
        } else if (e.getSource().equals(tGpCombo)) {
            // A non-empty category enables Übernehmen and fills both dates: the creation date
            // becomes today and the due date is derived from the category's interval.
            if (!tGpCombo.getSelectedItem().equals("")) {

                uebernehmenButton.setEnabled(true);
                // getKtData returns a unit and a count joined by the literal characters $?, so
                // Month$?6 splits into Month and 6.
                String[] ktDates = DBHandler.getKtData(tGpCombo.getSelectedItem().toString()).split("\\$\\?");



                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                Calendar calVon = Calendar.getInstance();
                Calendar calBis = Calendar.getInstance();

                if (ktDates.length > 0) {
                    // Quat counts quarters. Quat$?2 adds 2 × 3 = 6 months to today.
                    if (ktDates[0].equals("Quat")) {
                        calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]) * 3);
                        // A due date on a weekend moves to Monday: Saturday gets +2 days and
                        // Sunday +1. After the Saturday shift the date is a Monday, so the Sunday
                        // check adds nothing more. For example, a Wednesday with Days$?3 reaches
                        // Saturday and ends on Monday, five days later.
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 2);
                        }
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } //Recall nach Jahr
                    else if (ktDates[0].equals("Year")) {
                        // Calendar.add clamps the day, so 29 February plus one year lands on 28
                        // February.
                        calBis.add(Calendar.YEAR, Integer.parseInt(ktDates[1]));
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 2);
                        }
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } //Recall nach Monat
                    else if (ktDates[0].equals("Month")) {
                        // Adding months also clamps, so 31 January plus one month gives the last
                        // day of February.
                        calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]));
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 2);
                        }
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } //Recall nach Nächste Woche
                    else if (ktDates[0].equals("Nextweek")) {
                        // Adding to WEEK_OF_MONTH moves by whole weeks. Nextweek$?2 lands 14 days
                        // ahead on the same weekday, so the weekend shift applies only when today
                        // is a weekend day.
                        calBis.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(ktDates[1]));
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 2);
                        }
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } //Recall nach Tagen
                    else if (ktDates[0].equals("Days")) {
                        calBis.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ktDates[1]));
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 2);
                        }
                        if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                            calBis.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }

                    // The creation date is reset to today on every category change, which
                    // overwrites a date picked earlier. A unit other than the five handled leaves
                    // calBis at today, so the due date equals the creation date.
                    recallDatumModel.datumComboBox1.setCalendar(calVon);
                    recallDatumModel.datumComboBox2.setCalendar(calBis);


                }
                // If the split yields no parts, the due date becomes today and the creation date
                // is left unchanged.
                if (ktDates.length == 0) {
                    recallDatumModel.datumComboBox2.setCalendar(Calendar.getInstance());

                }
            } else if (tGpCombo.getSelectedItem().equals("")) {
                // Clearing the category disables Übernehmen, resets the creation date to today and
                // empties the due-date box.
                uebernehmenButton.setEnabled(false);

                recallDatumModel.datumComboBox1.setCalendar(Calendar.getInstance());
                recallDatumModel.datumComboBox2.setSelectedItem("");
            }
        } else if (e.getSource().equals(datenBoxButton)) {

            DatenschutzDialog datenschutzDialog = new DatenschutzDialog();
            // Rereads the stored consent mode and flag after the consent dialog is built, so the
            // consent row reflects any change made there.
            dboxData();

        } else if (e.getSource().equals(recallDatumModel.datumComboBox1)) {
            // Uses the same interval rules as the category branch, but counts from the chosen
            // creation date instead of today and changes only the due date. A Monday creation date
            // with Days$?5 gives Saturday, which is shifted to the following Monday.
            String[] ktDates = DBHandler.getKtData(tGpCombo.getSelectedItem().toString()).split("\\$\\?");



            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            Calendar calVon = recallDatumModel.datumComboBox1.getCalendar();
            Calendar calBis = Calendar.getInstance();
            // calBis is a separate Calendar that only copies the time, so adding to it leaves the
            // creation date unchanged.
            calBis.setTime(calVon.getTime());


            if (ktDates.length > 0) {
                if (ktDates[0].equals("Quat")) {
                    calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]) * 3);
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 2);
                    }
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } //Recall nach Jahr
                else if (ktDates[0].equals("Year")) {
                    calBis.add(Calendar.YEAR, Integer.parseInt(ktDates[1]));
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 2);
                    }
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } //Recall nach Monat
                else if (ktDates[0].equals("Month")) {
                    calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]));
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 2);
                    }
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } //Recall nach Nächste Woche
                else if (ktDates[0].equals("Nextweek")) {
                    calBis.add(Calendar.WEEK_OF_MONTH, Integer.parseInt(ktDates[1]));
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 2);
                    }
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } //Recall nach Tagen
                else if (ktDates[0].equals("Days")) {
                    calBis.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ktDates[1]));
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SATURDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 2);
                    }
                    if (calBis.get(Calendar.DAY_OF_WEEK) == calBis.SUNDAY) {
                        calBis.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }

                recallDatumModel.datumComboBox2.setCalendar(calBis);


            }
            if (ktDates.length == 0) {
                recallDatumModel.datumComboBox2.setCalendar(Calendar.getInstance());

            }

        }
    }

    /**
     * Reads both date boxes as Calendar objects and stores the entry through
     * DBHandler.savePatDaten, with the creation and due dates as horolog day counts. It then
     * appends a matching row to SinglePatientTable.tableModel.
     */
    public void save() {
        Calendar cal = (Calendar) recallDatumModel.datumComboBox1.getSelectedItem();
        Calendar cal1 = (Calendar) recallDatumModel.datumComboBox2.getSelectedItem();
        Calendar cal2 = Calendar.getInstance();
        SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");
        String vonDate = simple.format(cal.getTime());
        String bisDate = simple.format(cal1.getTime());
        String erstellDate = simple.format(cal2.getTime());
        // Keeps only the day count before the comma, as in actionPerformed.
        String h = MumpsHelper.getHorolog(cal).split(",")[0];
        String h2 = MumpsHelper.getHorolog(cal1).split(",")[0];
        String h3 = MumpsHelper.getHorolog(cal2).split(",")[0];

        String konver = "0";
        String status = "Erinnerung geplant";
        Object Button = ktgroup.getSelection();

        // Maps the selected radio button to a method name and its icon. With none selected, the
        // method is empty and the icon null, and both are stored and shown that way.
        String kontaktMethode = "";
        Icon icon = null;
        if (ktPhone.isSelected()) {
            kontaktMethode = "Telefon";
            if (kontaktMethode.startsWith("Telefon")) {
                icon = PHONE_ICON;
            }
        } else if (ktSMS.isSelected()) {
            kontaktMethode = "SMS";
            if (kontaktMethode.startsWith("SMS")) {
                icon = SMS_ICON;
            }
        } else if (ktEMAIL.isSelected()) {
            kontaktMethode = "E-Mail";
            if (kontaktMethode.startsWith("E-Mail")) {
                icon = EMAIL_ICON;
            }
        } else if (ktBrief.isSelected()) {
            kontaktMethode = "Brief";
            if (kontaktMethode.startsWith("Brief")) {
                icon = BRIEF_ICON;
            }
        } else {
            kontaktMethode = "";
        }

        // Dates go to the database as horolog day counts, while the table row below shows them as
        // dd.MM.yyyy text.
        DBHandler.savePatDaten(tGpCombo.getSelectedItem().toString(), h, h2, bmtextField.getText(), tmCombo.getSelectedItem().toString(), kontaktMethode);

        // Row columns in order: entry ID (looked up again after the save), creation date,
        // category, due date, remark, two empty cells, the value in konver, status text, contact
        // icon and delete icon.
        Object rowData[] = {DBHandler.holeEintragID(Recall.patientID), vonDate, tGpCombo.getSelectedItem().toString(), bisDate, bmtextField.getText(), "", "", konver, status, icon, TDEL_ICON};


        SinglePatientTable.tableModel.addRow(rowData);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only the selected radio button shows its name, in EBACKGROUNDHEADER. When another button
        // in ktgroup is chosen, the previous one gets a deselect event here and its text is
        // cleared.
        if (e.getSource().equals(ktPhone)) {
            if (ktPhone.isSelected()) {
                ktPhone.setText("Telefon");
                ktPhone.setForeground(EBACKGROUNDHEADER);
            } else {
                ktPhone.setText("");
            }
        } else if (e.getSource().equals(ktSMS)) {
            if (ktSMS.isSelected()) {
                ktSMS.setText("SMS");
                ktSMS.setForeground(EBACKGROUNDHEADER);
            } else {
                ktSMS.setText("");
            }
        } else if (e.getSource().equals(ktEMAIL)) {
            if (ktEMAIL.isSelected()) {
                ktEMAIL.setText("E-Mail");
                ktEMAIL.setForeground(EBACKGROUNDHEADER);
            } else {
                ktEMAIL.setText("");
            }
        } else if (e.getSource().equals(ktBrief)) {
            if (ktBrief.isSelected()) {

                ktBrief.setText("Brief");
                ktBrief.setForeground(EBACKGROUNDHEADER);
            } else {
                ktBrief.setText("");
            }
        } else if (e.getSource().equals(datenBoxButton1)) {
        }
    }

    /**
     * Writes the checkbox state as the text True or False into the checkbox's own label and saves
     * that text for the patient. The label change goes unseen because the only caller closes the
     * dialog right afterwards.
     */
    private void boxValSave() {
        if (datenBoxButton1.isSelected()) {
            datenBoxButton1.setText("True");
        } else {
            datenBoxButton1.setText("False");
        }
        DBHandler.saveDatnstz(datenBoxButton1.getText(), Recall.patientID);
    }

    private ListExComboBox createComboBox(Vector name) {
        // Each box starts editable with the empty entry at index 0 selected. That selection
        // happens before this dialog is added as a listener, so building a box sends no event to
        // actionPerformed.
        ListExComboBox combobox = new ListExComboBox(name);
        combobox.setEditable(true);
        CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
        combobox.setRenderer(comboExBoxRenderer);
        combobox.setStretchToFit(true);
        combobox.setSelectedIndex(0);
        combobox.addActionListener(this);
        return combobox;
    }

    private void dboxData() {
        String db = "";
        // getPP() returns a mode. Mode 2 hides the prompt and the check button and shows the
        // checkbox labelled as consent present. Mode 3 blanks the prompt and hides both
        // checkboxes.
        String db1 = DBHandler.getPP();
        if (db1.equals("2")) {
            datenBox.setVisible(false);
            datenBoxButton.setVisible(false);
            datenBoxButton1.setVisible(true);
            datenBoxButton1.setText("Einverständniserklärung ist vorhanden");
        } else if (db1.equals("3")) {
            datenBox.setText("");
            datenBoxButton.setVisible(false);
            datenBoxButton1.setVisible(false);
        } else if (!db1.equals("2") || !db1.equals("3")) {
            // Any other mode looks up the patient's own flag. A value of 1 shows the
            // consent-present message with SEC_ICON1, 0 shows the consent-absent message with
            // SEC_ICON2 in ABAROT, and any other answer leaves the widgets as they were.
            db = DBHandler.getval(Recall.patient.getPatientID());
            if (db.equals("1")) {
                datenBox.setIcon(SEC_ICON1);
                datenBox.setForeground(EBACKGROUND2);
                datenBox.setText("Einverständniserklärung ist vorhanden");
                datenBoxButton.setVisible(false);
                datenBoxButton1.setVisible(false);
            } else if (db.equals("0")) {
                datenBox.setIcon(SEC_ICON2);
                datenBox.setForeground(ABAROT);
                datenBox.setText("Einverständniserklärung ist nicht vorhanden");
                datenBoxButton.setVisible(false);
                datenBoxButton1.setVisible(false);
            }
        }
    }

    private void showBoxVal() {
        // The checkbox is checked only when the stored value is exactly True; any other text
        // leaves it unchecked.
        String einstData = DBHandler.getPPNeuEintrag(Recall.patientID);
        datenBoxButton1.setSelected(einstData.equals("True"));
        if (einstData.equals("True")) {
            datenBoxButton1.setSelected(true);
        }
    }
}
