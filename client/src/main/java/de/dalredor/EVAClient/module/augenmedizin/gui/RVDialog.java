/*
 * Modal Swing dialog that records right- and left-eye visus and a test method (plus a remark in
 * the "J" layout) for the current patient and writes them to the MUMPS database through the EVA
 * connector. The constructor works in a fixed order: loadConfiguration reads the layout flag and
 * the start_end column ranges, initComponents builds fields and key bindings that depend on that
 * flag, and loadLastData reads the newest stored record so that a "K" parameter can reload it.
 * Saving runs through exit, which formats record strings into returnValueList and lets save write
 * them under a day and a running number (lfdnr). The shared flags lastDataloaded and saveFailed
 * decide whether stored records are overwritten and whether the dialog stays open.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import static de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper.orDefault;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringProviderAugenMedizin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import util.Misc;

/**
 * The constructor both builds and shows the dialog. It ends with setVisible(true) on a modal
 * dialog, so it returns only after the dialog has been disposed.
 */
public class RVDialog extends JDialog {

    private EVAClientInterface evaClient;
    private final Logger logger;

    /**
     * Record strings built on save: one entry in the old layout, two (RA, then LA) in the new one.
     * The list is cleared at the start of every save attempt.
     */
    private List<String> returnValueList;

    private JPanel container;
    private JPanel northPanel;
    private JPanel mainPanel;
    private JPanel southPanel;

    private JButton cancelButton;
    private JButton saveButton;

    private JTextField tVisusR;
    private JTextField tVisusL;
    private JTextField tTestmethode;
    private JTextField tBemerkung;
    private JComboBox cTestmethode;

    /**
     * Row labels supplied by StringProviderAugenMedizin. buildMainPanel reads entries 0 and 2, and
     * also entry 3 in the new layout, so the list must be at least that long.
     */
    private final ArrayList<TraitAugenMedizin> traits;

    enum ActionEnum {

        SAVE, CANCEL
    }

    /**
     * Components the arrow-key and window-level key bindings search to find the focus owner.
     * setArrowKeyListeners fills it.
     */
    private final LinkedList<JComponent> inputJComponents = new LinkedList<>();

    private final LinkedList<JComponent> possibleF6AddJComponents = new LinkedList<>();

    /**
     * True once a stored record has been read into the value fields. save then reuses that
     * record's day and running numbers instead of allocating new ones.
     */
    private boolean lastDataloaded = false;
    /**
     * Set by save when a remote or MUMPS error occurs, so that exit keeps the dialog open.
     */
    private boolean saveFailed = false;
    /**
     * Set at the end of buildSouthPanel. A later buildMainPanel call re-registers the arrow keys
     * only once the buttons exist.
     */
    private boolean buildComplete = false;

    /**
     * Column ranges written as start_end (for example "1_6"). loadConfiguration reloads them from
     * the ^PRM parameters and passes these defaults to orDefault as the fallback. indexBemerkung
     * has no default and is loaded only in the new layout.
     */
    private String indexVisRe = "1_6";
    private String indexVisLi = "8_12";
    private String indexTestMeth = "32_33";
    private String indexBemerkung;

    /**
     * Length of one record. getMaxLen replaces it with the largest configured range end.
     */
    private int maxLen = 33;
    private String valueVisRe;
    private String valueVisLi;
    private String valueTestMeth;
    private String valueBemerkung;
    /**
     * "J" selects the new record layout. The value starts as "N" and stays that way if the
     * parameter cannot be read.
     */
    private String newDesign;
    /**
     * lastDatadatum holds the record day as yyMMdd, the form used in the ^SD subscripts.
     * lastDatadatumStr holds the same day as dd.MM.yyyy for the window title.
     */
    private String lastDatadatumStr;
    private String lastDatadatum;

    private StringHelper stringHelper;
    private String modul = "RV";
    /**
     * Running number of a record within a day. lfdnrRA and lfdnrLA hold the numbers of the loaded
     * right- and left-eye records in the new layout.
     */
    private Integer lfdnr;
    private Integer lfdnrRA;
    private Integer lfdnrLA;

    /**
     * parameters may be empty. A value starting with "K" asks to reload a stored record: the
     * newest one if it is from today, or the one for an explicit dd.MM.yyyy date. modul is the
     * prefix of the ^SD subscripts and part of the MUMPS routine name used by save.
     */
    public RVDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {

        super(evaClient.getMainFrame(), true);

        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();

        this.modul = modul;
        lfdnr = 1;

        newDesign = "N";

        stringHelper = new StringHelper();
        this.returnValueList = new ArrayList<String>();

        String[] parametersArray = null;
        // parameters must not be null, because length() is called on it.
        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }

        //-----------    Windows Title
        SimpleDateFormat DTF = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = DTF.format(dateObj);
        // The title shows today's date until showLastValues replaces it with the date of a
        // reloaded record.
        String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
        setTitle(title);

        List<Image> imageList = evaClient.getIconImages();

        if (imageList != null) {
            this.setIconImages(imageList);
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Closing through the window frame is treated as a cancel, so the active plugin is closed
        // as well.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });

        traits = StringProviderAugenMedizin.provideTraits(modul);

        // The order matters. The layout flag and column ranges must be known before the fields are
        // built and before stored records are cut apart. loadLastData("") only reads the newest
        // record into the value fields and sets lastDatadatum; nothing is displayed yet.
        loadConfiguration();
        initComponents();
        loadLastData("");

        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);

        // loadLastData("") may have set lastDataloaded. Every branch below that does not display a
        // record resets it, so that save then creates a new record instead of overwriting the
        // newest one.
        if (parameters.startsWith("K")) {
            // Removing "K", the modul text and underscores leaves either an empty string or a date
            // in dd.MM.yyyy form. For example, "K" followed only by modul and "_" leaves an empty
            // string.
            String tmp = parameters.replace("K", "");
            tmp = tmp.replace(modul, "");
            tmp = tmp.replace("_", "");
            if (tmp.isEmpty()) {
                // Without a date, the newest record is displayed only when it was stored today;
                // both sides of the comparison are yyMMdd.
                if (aktdate.equals(lastDatadatum)) {

                    showLastValues(lastDatadatum);
                } else {
                    lastDataloaded = false;
                }

            } else {

                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    // If the text cannot be parsed, currentTime keeps the present time, so today's
                    // record is looked up.
                    currentTime = df.parse(tmp);

                } catch (ParseException ex) {
                    Logger.getLogger(ORDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
                String datum = formatter.format(currentTime);
                // dateExist reports whether that day has a running-number node. Only then is the
                // record reloaded and its day kept for saving.
                if (dateExist(datum)) {
                    showLastValues(datum);
                    lastDatadatum = datum;
                } else {
                    lastDataloaded = false;
                }

            }

        } else {
            lastDataloaded = false;
        }

        // pack runs first so that the minimum size set below equals the packed size.
        pack();

        setFocusOrder();

        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        setMinimumSize(new Dimension(getWidth(), getHeight()));

        Misc.unifyComponentSize(new JComponent[]{saveButton, cancelButton});

        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{cancelButton});

        tVisusR.requestFocusInWindow();

        // This call blocks until dispose, because the dialog is modal.
        setVisible(true);
    }

    /**
     * Reads ^SD(patient, modul+yyMMdd) with $G, which returns an empty string for a missing node,
     * so any non-empty answer counts as an existing day. When the remote call fails, the error is
     * logged and the method answers true.
     */
    private boolean dateExist(String datum) {

        String tmp = "";
        try {
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + datum + "\"))";
            tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if (!tmp.isEmpty()) {
                return true;
            }
            return false;

        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
        }
        return true;
    }

    /**
     * Returns the index of the first combo entry whose text contains value. A null, empty or
     * unmatched value gives 0, the first entry. Because the match is by containment, a short code
     * can match an earlier entry whose text includes it.
     */
    private int findSelectedTestmethode(String value) {

        String[] testmethoden = stringHelper.getTestmethoden();
        int index = 0;
        if (value == null || value.isEmpty()) {
            return index;
        }
        for (int i = 0; i < testmethoden.length; i++) {
            if (testmethoden[i].contains(value)) {
                return i;
            }
        }

        return index;

    }

    /**
     * Routes one stored new-layout record by its prefix. A record starting with "RA" supplies
     * right visus, test method, remark and its running number. Any other record is treated as the
     * left eye and supplies only left visus and its number. Each value is cut with getSubstr from
     * its start_end range and trimmed.
     */
    private void setValues(String values, int lnr) {

        if (values.startsWith("RA")) {
            valueVisRe = stringHelper.getSubstr(values, indexVisRe, maxLen).trim();
            valueTestMeth = stringHelper.getSubstr(values, indexTestMeth, maxLen).trim();
            valueBemerkung = stringHelper.getSubstr(values, indexBemerkung, maxLen).trim();
            lfdnrRA = lnr;
        } else {
            valueVisLi = stringHelper.getSubstr(values, indexVisLi, maxLen).trim();
            lfdnrLA = lnr;
        }

    }

    /**
     * Reads the layout flag from ^PRM("AUGEN","NEUEDARST"); only the exact value "J" selects the
     * new layout. maxLen is derived after the ranges are loaded because it is their largest end.
     * If this first call fails, the flag stays "N", the ranges keep their defaults and maxLen
     * stays 33.
     */
    private void loadConfiguration() {
        try {
            String command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";
            newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if ("J".equals(newDesign)) {  //Neue Struktur
                loadIndexWerteNewDesign();

            } else { // Kompatibilität
                loadIndexWerteOldDesign();
            }

            maxLen = getMaxLen();

        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * The old layout keeps separate ranges for right visus, left visus and the test method under
     * ^PRM("AUGEN",modul,...). Stored ranges use "$&" between start and end, which is converted to
     * "_". The test-method end is then widened by one, so "32_33" becomes "32_34".
     */
    private void loadIndexWerteOldDesign() {
        try {
            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RVS\"))";
            indexVisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisRe);
            indexVisRe = indexVisRe.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LVS\"))";
            indexVisLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisLi);
            indexVisLi = indexVisLi.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"TM\"))";
            indexTestMeth = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexTestMeth);
            indexTestMeth = indexTestMeth.replace("$&", "_");

            // Both sides of "_" must be integers; otherwise Integer.valueOf throws
            // NumberFormatException, which the catch clause does not cover.
            Integer start = Integer.valueOf(indexTestMeth.substring(0, indexTestMeth.indexOf("_")));
            Integer ende = Integer.valueOf(indexTestMeth.substring(indexTestMeth.indexOf("_") + 1));
            ende++;
            String tmp = start + "_" + ende;
            indexTestMeth = tmp;

        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * The new layout reads one visus range for both eyes, because right and left are stored as
     * separate records with the same column layout. It also reads the test-method and remark
     * ranges. The remark range has no fallback value.
     */
    private void loadIndexWerteNewDesign() {
        try {
            String command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"VIS\"))"; //gleich für Visus rechts und links
            indexVisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisRe);
            indexVisRe = indexVisRe.replace("$&", "_");
            indexVisLi = indexVisRe;

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"TM\"))";
            indexTestMeth = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexTestMeth);
            indexTestMeth = indexTestMeth.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"BEM\"))";
            indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexBemerkung = indexBemerkung.replace("$&", "_");

        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Takes the number after "_" in each range and keeps the largest. With the old-layout
     * defaults, the ends 6, 12 and 34 give 34. The remark range counts only in the new layout, the
     * only layout that loads it.
     */
    private int getMaxLen() {

        int tmp = Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_") + 1));

        if (tmp < Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_") + 1));
        }
        if ("J".equals(newDesign)) {
            if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1))) {
                tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1));
            }
        }
        if (tmp < Integer.parseInt(indexTestMeth.substring(indexTestMeth.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexTestMeth.substring(indexTestMeth.indexOf("_") + 1));
        }
        return tmp;
    }

    /**
     * Reloads the record of the given yyMMdd day and copies its values into the fields only if
     * loading succeeded. The combo box is selected by matching the stored test-method code, and
     * the title switches to the record's date.
     */
    private void showLastValues(String datum) {
        loadLastData(datum);
        if (lastDataloaded) {
            tTestmethode.setText(valueTestMeth);
            int selectedIndex = findSelectedTestmethode(valueTestMeth.trim());
            cTestmethode.setSelectedIndex(selectedIndex);
            tVisusL.setText(valueVisLi);
            tVisusR.setText(valueVisRe);

            if ("J".equals(newDesign)) {

                tBemerkung.setText(valueBemerkung.trim());
            }

            String title = StringProviderAugenMedizin.getHeader(modul) + " " + lastDatadatumStr;
            setTitle(title);
        }

    }

    /**
     * Dispatches by layout. An empty datum means the newest stored day; otherwise the given yyMMdd
     * day is used.
     */
    private void loadLastData(String datum) {

        if ("J".equals(newDesign)) {

            loadLastDataNewDesign(datum);
        } else {
            loadLastDataOldDesign(datum);

        }

    }

    /**
     * ^SD(patient,modul) holds the newest day as yyMMdd, and ^SD(patient,modul+day) holds that
     * day's highest running number. One new-layout save writes the right-eye record and then the
     * left-eye record with consecutive numbers, so the two highest numbers are read. For example,
     * an answer of "4" reads records 3 and 4 and hands each to setValues, which sorts them by
     * prefix.
     */
    private void loadLastDataNewDesign(String datum) {
        try {
            if (datum.isEmpty()) {
                String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else {
                lastDatadatum = datum;
            }

            if (lastDatadatum != null && !lastDatadatum.isEmpty()) {

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                // The day must be exactly yyMMdd for this formatter; any other text makes
                // LocalDate.parse throw DateTimeParseException.
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();

                // LocalDate.toString gives yyyy-MM-dd, so characters 8–10, 5–7 and 0–4 are day,
                // month and year, rearranged here into dd.MM.yyyy.
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);

            }

            // With an empty day this reads the same node as the newest-day lookup, which was
            // empty, so nothing is loaded.
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            //--------- höchste lfdnr wird ermittelt
            if (answer != null && !answer.isEmpty()) {

                this.lfdnr = Integer.valueOf(answer);
                int nr = lfdnr - 1;

                //----- Einträge mit der ersten lfdnr werden geholt
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + nr + "))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                //----- übergibt die Einträge
                setValues(values, nr);

                //----- Einträge mit der letzten lfdnr werden geholt
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";
                values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                //----- übergibt die Einträge
                setValues(values, lfdnr);

                lastDataloaded = true;

            }
        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * The old layout stores both eyes and the test method in one record per save, so only the
     * highest running number is read and all three values are cut from it. lfdnr then points at
     * that record, and save overwrites it.
     */
    private void loadLastDataOldDesign(String datum) {

        try {
            if (datum.isEmpty()) {
                String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else {
                lastDatadatum = datum;
            }

            if (lastDatadatum != null && !lastDatadatum.isEmpty()) {

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();

                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);

            }

            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            //--------- höchste lfdnr wird ermittelt
            if (answer != null && !answer.isEmpty()) {
                this.lfdnr = Integer.valueOf(answer);

                //----- Einträge der höchsten lfdnr werden geholt
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                valueVisRe = stringHelper.getSubstr(values, indexVisRe, maxLen).trim();
                valueVisLi = stringHelper.getSubstr(values, indexVisLi, maxLen).trim();
                valueTestMeth = stringHelper.getSubstr(values, indexTestMeth, maxLen).trim();

                lastDataloaded = true;

            }
        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Creates the buttons, then binds F9 to a click on the save button. Escape is bound both
     * window-wide and on the root pane itself to a cancel. setArrowKeyListeners runs last because
     * it needs the fields from buildMainPanel and both buttons.
     */
    private void buildSouthPanel() {
        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);
        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);

        // F9 als "Taste" zum Speichern hinzufügen
        String key = "SAVE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        rootPane.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // doClick goes through SaveAction, so F9 gets the same input check as the button.
                saveButton.doClick();
            }
        });

        String key1 = "CLOSE";

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        setArrowKeyListeners();
        buildComplete = true;
    }

    /**
     * Builds the arrow-key order: right visus, left visus, the hidden test-method field, then the
     * remark field unless the flag is "N", then the buttons. Misc.addArrowKeyListener receives
     * that array, and the same components are appended to inputJComponents for the window-level
     * bindings. The list is not cleared, so each call appends again.
     */
    private void setArrowKeyListeners() {
        int anzahl;

        if ("N".equals(newDesign)) {
            anzahl = 5;
        } else {
            anzahl = 6;
        }
        final JComponent[] components = new JComponent[anzahl];
        components[0] = tVisusR;
        components[1] = tVisusL;
        components[2] = tTestmethode;

        if ("N".equals(newDesign)) {
            components[3] = saveButton;
            components[4] = cancelButton;
        } else {
            components[3] = tBemerkung;
            components[4] = saveButton;
            components[5] = cancelButton;
        }

        Misc.addArrowKeyListener(components);

        for (int i = 0; i < anzahl; i++) {
            inputJComponents.add(components[i]);
        }

        // Requests focus for the first entry, the right visus field.
        inputJComponents.getFirst().requestFocusInWindow();
    }

    private void buildNorthPanel() {

    }

    /**
     * Lays out a GridBag grid. Rows are: a header of bold headings; the first label with both
     * visus fields; the third label with the combo box and the hidden code field; in the new
     * layout, a remark row spanning two columns; and finally a separator spanning five columns
     * that stretches horizontally. createFields must run before any field is added. The
     * constraints object is reused, so gridx, gridy and gridwidth are set by hand for each row.
     */
    private void buildMainPanel() {

        final JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);

        gridContainer.setLayout(gridLayout);

        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // Bezeichner in die erste Zeile einfügen
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {
            // Headings start at column 0 and move one column right each; their number depends on
            // modul.
            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;

        }
        createFields();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel4 = new JLabel(traits.get(0).getTitleGerman());
        gridContainer.add(titleGermanLabel4, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tVisusR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tVisusL, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel7 = new JLabel(traits.get(2).getTitleGerman());
        gridContainer.add(titleGermanLabel7, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(cTestmethode, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tTestmethode, gridBagConstraints);
        if ("J".equals(newDesign)) {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;
            JLabel titleGermanLabelBem = new JLabel(traits.get(3).getTitleGerman());
            gridContainer.add(titleGermanLabelBem, gridBagConstraints);
            gridBagConstraints.gridx++;
            gridBagConstraints.gridwidth = 2;
            gridContainer.add(tBemerkung, gridBagConstraints);

        }

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        mainPanel.add(gridContainer);

        // During the first build the buttons do not exist yet, so buildSouthPanel sets up the
        // arrow keys instead.
        if (buildComplete) {
            setArrowKeyListeners();
        }
    }

    /**
     * Creates the combo box from stringHelper's test-method list and a hidden read-only field that
     * receives the bracketed code of the selected entry. It also creates the visus fields (15
     * columns) and the remark field (33 columns, with a MaxLengthKeyAdapter of 33). The focus
     * listeners act only on permanent focus loss, so switching to another window does not trigger
     * them.
     */
    private void createFields() {

        int lenFields = 15;
        int lenFieldBem = 33;

        cTestmethode = new JComboBox<>(stringHelper.getTestmethoden());

        tTestmethode = new JTextField("", lenFields);
        tTestmethode.setEditable(false);
        tTestmethode.setVisible(false);

        tVisusR = new JTextField("", lenFields);
        tVisusL = new JTextField("", lenFields);
        tBemerkung = new JTextField("", lenFieldBem);
        tBemerkung.addKeyListener(new MaxLengthKeyAdapter(lenFieldBem));

        tBemerkung.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {

                }
            }
        });

        cTestmethode.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    // An entry such as "Name [AB]" yields "AB", and an entry without "[" clears
                    // the field. An entry with "[" but no "]" makes substring throw.
                    String tmp = (String) cTestmethode.getSelectedItem();
                    if (tmp != null && !tmp.isEmpty() && tmp.contains("[")) {
                        tmp = tmp.substring(tmp.indexOf("[") + 1, tmp.indexOf("]"));
                        tTestmethode.setText(tmp);
                    } else {
                        tTestmethode.setText("");
                    }
                }
            }
        });

        tVisusR.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    // An invalid visus shows a warning. FocusGrabber runs through invokeLater so
                    // that the focus is taken back only after the current focus change has
                    // finished.
                    if (!stringHelper.checkVisus(tVisusR.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "Visus rechts",
                                "Bitte geben Sie den Wert im Format 0.00p ein. Der Wert darf max. 2.00p sein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tVisusR));
                    }
                }
            }

        });

        tVisusL.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    // The same check and focus return apply to the left eye.
                    if (!stringHelper.checkVisus(tVisusL.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "Visus links",
                                "Bitte geben Sie den Wert im Format 0.00p ein. Der Wert darf max. 2.00p sein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tVisusL));
                    }
                }
            }

        });

    }

    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        if (field == tVisusR || field == tVisusL) {
            return stringHelper.checkVisus(field.getText());
        }
        return true;
    }

    /**
     * Chooses the day and running number, then writes. A loaded record keeps its day and numbers,
     * so it is overwritten. Otherwise the day is today and the number is today's highest plus one:
     * a stored "3" gives 4, and an empty or "0" answer gives 2, because lfdnr starts at 1 before
     * the increment.
     */
    private void save() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        // A record loaded from another day is corrected under that day.
        if (lastDataloaded) {
            aktdate = lastDatadatum;
        }

        if (!lastDataloaded) {
            this.lfdnr = 1;

            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate + "\"))";

            try {

                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if (!tmp.isEmpty() && !"0".equals(tmp)) {
                    this.lfdnr = Integer.valueOf(tmp);
                }

            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            // nächste freie lfdnr
            lfdnr++;
        }

        try {
            // In the new layout each record is written with its own call and the flag "J". Without
            // a loaded record the numbers are consecutive (RA gets n, LA gets n+1), which matches
            // the two highest numbers that loadLastDataNewDesign reads back.
            if ("J".equals(newDesign)) {
                for (int i = 0; i < returnValueList.size(); i++) {

                    String tmp = returnValueList.get(i);

                    // With a loaded record, the prefix selects the stored number, so each eye
                    // overwrites its own record regardless of the lfdnr++ below.
                    if (lastDataloaded) {
                        if (tmp.startsWith("RA")) {
                            lfdnr = lfdnrRA;
                        } else {
                            lfdnr = lfdnrLA;

                        }
                    }
                    String command = "D writeToFallakteNeu^AUG" + modul
                            + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\""
                            + returnValueList.get(i) + "\"," + aktdate + "," + lfdnr + ",\"J\")";

                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    lfdnr++;
                }
                // Sets the ^XKO node for this client's EIO and random id after all records are
                // written.
                String command = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            } else {

                // The old layout writes only when the record has non-blank content. Quotes are
                // doubled here for the MUMPS string literal, and the same command also sets the
                // ^XKO node.
                String tmp = returnValueList.get(0);
                if (tmp == null) {
                    tmp = "";
                }
                tmp = tmp.trim();
                if (tmp.length() > 0) {

                    String command = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\""
                            + returnValueList.get(0).replace("\"", "\"\"") + "\"," + aktdate + "," + lfdnr + ") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                }

            }
            // Sent only after a successful write. A remote or MUMPS error jumps to the catch,
            // which marks saveFailed and shows an error so that exit keeps the dialog open.
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage());
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE, "Fehler", "Speichern", "Die Daten konnten nicht gespeichert werden.");
        }
    }

    /**
     * Computes the width of a start_end range as end minus start plus one, reading one or two
     * digits before "_". "32_33" gives 2 and "1_6" gives 6. A start of three or more digits is
     * read only by its last two digits.
     */
    private String getLengthFromIndex(String index) {

        Integer val1;
        if (index.indexOf("_") > 1) {

            val1 = Integer.valueOf(index.substring(index.indexOf("_") - 2, index.indexOf("_")));
        } else {
            val1 = Integer.valueOf(index.substring(index.indexOf("_") - 1, index.indexOf("_")));
        }
        Integer val2 = Integer.valueOf(index.substring(index.indexOf("_") + 1));
        val2 = val2 - val1 + 1;

        return String.valueOf(val2);
    }

    /**
     * Builds two fixed-width records of maxLen characters into returnValueList, "RA" first and
     * then "LA". Each record begins with its prefix and a '%' at index 3. Each value is written
     * from its range start as returned by getStartIndex, minus one, and a '%' follows the visus
     * and the test method. Each '%' then becomes "_$C(179)_" between a closing and a reopening
     * quote, so save's surrounding quotes turn the record into a MUMPS concatenation.
     */
    private void getFormattedStringNewDesign() {
        // getMaxLen sizes the array to the largest range end, which keeps values that fit their
        // ranges inside the array.
        char[] tmpArray = new char[maxLen];
        char trenner = '%';
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        //Visus rechts ins Array schreiben
        tmpArray[0] = 'R';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner; //abgrenzungszeichen für $C(179)

        int startIndex = stringHelper.getStartIndex(indexVisRe);

        int j = startIndex - 1;//-1, weil ansonsten in tmpArray[1] zu liegen kommt

        String tmp = stringHelper.formatVisus(tVisusR.getText()); //-> Länge sollte dann in index 1_6 8 chars lang sein
        // Padding to 8 characters puts the '%' that follows at a fixed position; longer text is
        // not cut.
        tmp = String.format("%-" + 8 + "s", tmp); //justify left 8
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j = j + 1;
        }
        tmpArray[j] = trenner; //abgrenzungszeichen für $C(179)
        //Testmethode
        String methode = (String) cTestmethode.getSelectedItem();
        if (methode != null && !methode.isEmpty() && methode.contains("[")) {
            methode = methode.substring(methode.indexOf("[") + 1, methode.indexOf("]"));
            tTestmethode.setText(methode);
        } else {
            tTestmethode.setText("");
        }

        startIndex = stringHelper.getStartIndex(indexTestMeth);
        j = startIndex - 1;//-1, weil ansonsten in tmpArray[1] zu liegen kommt
        tmp = tTestmethode.getText();
        tmp = String.format("%-" + 4 + "s", tmp); //justify left 4
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j = j + 1;
        }
        tmpArray[j] = trenner; //abgrenzungszeichen für $C(179)
        //Bemerkung
        startIndex = stringHelper.getStartIndex(indexBemerkung);
        j = startIndex - 1;//-1, weil ansonsten in tmpArray[1] zu liegen kommt
        tmp = tBemerkung.getText();
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j = j + 1;
        }

        tmp = new String(tmpArray);
        // Anführungszeichen der Eingabe für den MUMPS-String verdoppeln
        tmp = tmp.replace("\"", "\"\"");
        tmp = tmp.replace(trenner + "", "\"_$C(179)_\""); //Rohstring für am.Seite
        returnValueList.add(tmp);

        //Visus links
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        // The array, blanked again just above, is reused for the left-eye record. It carries the
        // left visus and an empty test-method column but no remark.
        tmpArray[0] = 'L';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner; //abgrenzungszeichen für $C(179)

        startIndex = stringHelper.getStartIndex(indexVisLi);
        j = startIndex - 1;//-1, weil ansonsten in tmpArray[1] zu liegen kommt

        tmp = stringHelper.formatVisus(tVisusL.getText());
        tmp = String.format("%-" + 8 + "s", tmp); //justify left 8
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j = j + 1;
        }
        tmpArray[j] = trenner; //abgrenzungszeichen für $C(179)

        startIndex = stringHelper.getStartIndex(indexTestMeth);
        j = startIndex - 1;//-1, weil ansonsten in tmpArray[1] zu liegen kommt
        tmp = "";
        tmp = String.format("%-" + 4 + "s", tmp); //justify left 4
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j = j + 1;
        }
        tmpArray[j] = trenner; //abgrenzungszeichen für $C(179)

        tmp = new String(tmpArray);
        // Anführungszeichen der Eingabe für den MUMPS-String verdoppeln
        tmp = tmp.replace("\"", "\"\"");
        tmp = tmp.replace(trenner + "", "\"_$C(179)_\""); //Rohstring für am.Seite

        returnValueList.add(tmp);

    }

    /**
     * Old layout: one line with right visus, one space, left visus, three spaces, two blank
     * six-character columns followed by one and two spaces, then the bracketed test-method code.
     * It also refreshes the hidden code field from the combo box, the same way the combo box's
     * focus listener does.
     */
    private String getFormattedString() {

        String tmp = "";

        tmp = tmp + stringHelper.formatVisus(tVisusR.getText()) + " ";
        tmp = tmp + stringHelper.formatVisus(tVisusL.getText()) + "   ";
        tmp = tmp + String.format("%-" + 6 + "s", " ") + " ";
        tmp = tmp + String.format("%-" + 6 + "s", " ") + "  ";

        String methode = (String) cTestmethode.getSelectedItem();
        if (methode != null && !methode.isEmpty() && methode.contains("[")) {
            methode = methode.substring(methode.indexOf("[") + 1, methode.indexOf("]"));
            tTestmethode.setText(methode);
        } else {
            tTestmethode.setText("");
        }

        tmp = tmp + tTestmethode.getText();

        return tmp;
    }

    /**
     * Speichert gemachte Eingaben oder bricht die Eingabe ab.
     *
     * @param actionEnum Eine Enumeration, welche Interaktion getätigt wurde.
     * "SAVE" für Speichern der Eingaben und "CANCEL" für den Abbruch der
     * Eingabe.
     *
     */
    private void exit(ActionEnum actionEnum) {

        // Builds the records only on SAVE. Both paths close the plugin and dispose the dialog,
        // except a failed save, which keeps it open.
        if (actionEnum == ActionEnum.SAVE) {

            // Cleared first, so a retry after a failed save does not keep the records of the
            // earlier attempt.
            returnValueList.clear();
            if ("J".equals(newDesign)) {
                getFormattedStringNewDesign();
            } else {
                returnValueList.add(getFormattedString());
            }
            // Reset before each attempt, so only this save's outcome decides whether the dialog
            // stays open.
            saveFailed = false;
            save();
            if (saveFailed) {
                return;
            }

        }
        evaClient.closeActivePlugin();

        dispose();
    }

    /**
     * Installs a cyclic Tab order over the visus fields, the combo box, the remark field in the
     * new layout and both buttons; the hidden code field is left out. Neighbours that are disabled
     * or not focusable are skipped, and if none qualifies the current component keeps the focus.
     */
    private void setFocusOrder() {

        final List<JComponent> componentsList = new ArrayList<>(5);

        componentsList.add(tVisusR);
        componentsList.add(tVisusL);
        componentsList.add(cTestmethode);

        if ("J".equals(newDesign)) {
            componentsList.add(tBemerkung);
        }
        componentsList.add(saveButton);
        componentsList.add(cancelButton);

        setFocusTraversalPolicy(new FocusTraversalPolicy() {

            @Override
            public Component getFirstComponent(Container focusCycleRoot) {
                return componentsList.get(0);
            }

            @Override
            public Component getLastComponent(Container focusCycleRoot) {
                return componentsList.get(componentsList.size() - 1);
            }

            @Override
            public Component getComponentAfter(Container focusCycleRoot, Component component) {
                final int componentIndex = componentsList.indexOf(component);

                for (int i = 0; i < componentsList.size(); i++) {
                    // The index wraps around. With five entries, the component after the cancel
                    // button (index 4) is (4+0+1)%5 = 0, the right visus field. A component not in
                    // the list has index -1 and gets the first entry.
                    final Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());

                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }

                return component;
            }

            @Override
            public Component getComponentBefore(Container focusCycleRoot, Component component) {
                final int componentIndex = componentsList.indexOf(component);

                for (int i = 0; i < componentsList.size(); i++) {
                    // Adding the size keeps the operand non-negative. Before the right visus field
                    // (index 0) comes (5+0-0-1)%5 = 4, the cancel button.
                    final Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());

                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }

                return component;
            }

            @Override
            public Component getDefaultComponent(Container focusCycleRoot) {
                return componentsList.get(0);
            }

            @Override
            public Component getInitialComponent(Window window) {
                return componentsList.get(0);
            }
        });
    }

    /**
     * Builds the panels in the order north, main, south, then installs window-level bindings for
     * F6, Enter, Shift+Enter, the arrow keys and F5. Every binding except Shift+Enter acts only
     * when the focus owner is in inputJComponents or is one of the buttons. Focus moves are queued
     * with invokeLater so they run after the current key event.
     */
    private void initComponents() {

        container = new JPanel(new BorderLayout());
        northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);
        mainPanel = new JPanel();
        southPanel = new JPanel(new FlowLayout());

        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();

        container.add(northPanel, BorderLayout.NORTH);
        container.add(mainPanel, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);

        Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);

        add(container);

        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        final String f6Pushed = "F6Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), f6Pushed);
        rootPane.getActionMap()
                .put(f6Pushed, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);

                        for (JComponent component : focusableComponents) {
                            if (component.isFocusOwner()) {
                                if (component instanceof JTextField && possibleF6AddJComponents.contains(component)) {
                                    if (component.equals(tTestmethode)) {

                                    }
                                }

                                break;
                            }
                        }
                    }
                });

        final String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap()
                .put(enterPushed, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                        focusableComponents.add(saveButton);
                        focusableComponents.add(cancelButton);

                        for (JComponent component : focusableComponents) {
                            if (component.isFocusOwner()) {
                                // Enter advances the focus unless the focus owner is a combo box.
                                if (!(component instanceof JComboBox)) {
                                    SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                                }

                                break;
                            }
                        }
                    }
                });

        final String shiftEnterPushed = "ShiftEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap()
                .put(shiftEnterPushed, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Shift+Enter always moves the focus back, wherever it is.
                        SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
                    }
                });

        final String arrowDownPushed = "ArrowDownPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
        rootPane.getActionMap()
                .put(arrowDownPushed, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                        focusableComponents.add(saveButton);
                        focusableComponents.add(cancelButton);

                        for (JComponent component : focusableComponents) {
                            if (component.isFocusOwner()) {
                                // The down arrow behaves like Enter. The up arrow moves back, but
                                // only from the listed components.
                                if (!(component instanceof JComboBox)) {
                                    SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                                }

                                break;
                            }
                        }
                    }
                });
        final String arrowUpPushed = "ArrowUpPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
        rootPane.getActionMap()
                .put(arrowUpPushed, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                        focusableComponents.add(saveButton);
                        focusableComponents.add(cancelButton);

                        for (JComponent component : focusableComponents) {
                            if (component.isFocusOwner()) {
                                if (!(component instanceof JComboBox)) {
                                    SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
                                }

                                break;
                            }
                        }
                    }
                });
        final String f5Pushed = "F5Pushed";

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);
        rootPane.getActionMap()
                .put(f5Pushed, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                        focusableComponents.add(saveButton);
                        focusableComponents.add(cancelButton);

                        for (JComponent component : focusableComponents) {
                            if (component.isFocusOwner()) {
                                // F5 clears the focused text field; on a button it does nothing.
                                if (component instanceof JTextField) {
                                    ((JTextField) component).setText("");
                                }
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Save button action with mnemonic S; the F9 binding also reaches it through doClick.
     */
    private class SaveAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {

            putValue(Action.NAME, "Speichern");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "Übernahme in die Fallakte");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            Component owner = getFocusOwner();
            if (owner instanceof JTextField && !isValidInput((JTextField) owner)) {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            exit(ActionEnum.SAVE);
        }
    }

    /**
     * Cancel writes nothing. Like Escape and the window's close button, it closes the plugin and
     * disposes the dialog.
     */
    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {

            putValue(Action.NAME, "Abbrechen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, "");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            exit(ActionEnum.CANCEL);
        }
    }

    /**
     * Runnable that gives the focus back to a component. The visus focus listeners queue it with
     * invokeLater so it runs after the pending focus change.
     */
    private class FocusGrabber implements Runnable {

        private JComponent component;

        public FocusGrabber(JComponent component) {

            this.component = component;
        }

        @Override
        public void run() {

            component.grabFocus();
        }
    }

}
