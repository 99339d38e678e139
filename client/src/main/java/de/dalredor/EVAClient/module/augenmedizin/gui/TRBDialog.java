/*
 * Presents a modal form of ten text fields, set out as right/left column pairs plus single-value
 * rows, and stores them as one fixed-width record through MUMPS commands on the EVA connector. The
 * constructor reads per-module field positions from ^PRM, then the newest record's date, counter
 * and text from ^SD. It builds the panels and, when parameters start with "K" and that record is
 * from today, prefills the fields from it. Each field checks its format when it permanently loses
 * focus and pulls the focus back on failure. Saving packs the fields at the configured positions,
 * picks a counter and calls writeToFallakte in routine AUG plus the module code. Reading and
 * writing share the position strings and maxLen, so loadConfiguration must run before loadLastData
 * and getFormattedString.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import static de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper.orDefault;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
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
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import util.Misc;

/**
 * Holds the whole form: its ten input fields, their checks, the key bindings and the save and
 * cancel paths. A caller constructs an instance and is blocked inside the constructor until exit()
 * disposes it.
 */
@Deprecated
public class TRBDialog extends JDialog {

    /**
     * Supplies the main frame, logger, patient id, UCI and connector for every server call and
     * dialog in this class.
     */
    private final EVAClientInterface evaClient;
    /**
     * Static, yet reassigned by every constructor, so all instances log through the logger of the
     * most recently built dialog.
     */
    private static Logger logger;
    /**
     * Fixed-width record built by getFormattedString on save, or an empty string on cancel; save()
     * quotes it and embeds it in the write command.
     */
    private String returnValue;
    private JPanel container;
    private JPanel northPanel;
    private JPanel mainPanel;
    private JPanel southPanel;
    private JButton cancelButton;
    private JButton saveButton;
    /**
     * Right/left pairs: each R field sits in grid column 1 and each L field in column 2 of its row
     * in buildMainPanel.
     */
    private JTextField tSphaerischR;
    private JTextField tSphaerischL;
    private JTextField tZylindrischR;
    private JTextField tZylindrischL;
    private JTextField tAchseR;
    private JTextField tAchseL;
    /**
     * Single-value rows; each of these fields occupies only grid column 1.
     */
    private JTextField tAddition1;
    private JTextField tAddition2;
    private JTextField tNVP;
    private JTextField tPD;

    /**
     * SAVE makes exit() build and write the record before closing; CANCEL closes without writing
     * anything.
     */
    enum ActionEnum {

        SAVE,
        CANCEL
    }

    /**
     * Row labels for the grid; buildMainPanel reads entries 0 to 6, so provideTraits must return
     * at least seven for the module.
     */
    private final ArrayList<TraitAugenMedizin> traits;
    /**
     * The ten fields plus the save and cancel buttons in grid row order, filled by
     * setArrowKeyListeners; the key actions search it for the current focus owner.
     */
    private final LinkedList<JComponent> inputJComponents = new LinkedList<>();
    /**
     * Only the R and L fields of the first two rows, the ones F2 and F3 step by 0.25.
     */
    private final LinkedList<JComponent> possibleAddJComponents = new LinkedList<>();
    /**
     * Ends up true only when a record was read and the constructor chose to show it; save() then
     * reuses lfdnr instead of taking a new counter, so the same entry is written again.
     */
    private boolean lastDataloaded = false;
    /**
     * Set once the south panel exists, so that a later buildMainPanel call may register arrow
     * keys, which need both buttons.
     */
    private boolean buildComplete = false;
    /**
     * Set by save() on a failed write, then read and reset by exit(), which keeps the dialog open
     * in that case.
     */
    private boolean saveFailed = false;
    /**
     * Module code used in the ^PRM and ^SD subscripts, in the routine name AUG plus this code, and
     * for the header, headings and trait lookups; the constructor replaces this default.
     */
    private String modul = "TRB";
    /**
     * Field positions as "start_end", 1-based and inclusive within the record: "1_6" covers
     * characters 1 to 6, which getFormattedString writes from array index 0. loadConfiguration may
     * replace each default with the ^PRM setting.
     */
    private String indexSphRe = "1_6";
    private String indexCylRe = "8_13";
    private String indexAchRe = "15_17";
    private String indexSphLi = "20_25";
    private String indexCylLi = "27_32";
    private String indexAchLi = "34_36";
    private String indexAdd1 = "40_44";
    private String indexAdd2 = "46_50";
    private String indexNVP = "52_55";
    private String indexPD = "60_61";
    /**
     * Record length, the largest end position among the ten ranges; with the defaults that is 61,
     * taken from "60_61".
     */
    private int maxLen = 61;
    /**
     * Trimmed slices of the last stored record, copied into the fields by showLastValues.
     */
    private String valueSphRe;
    private String valueCylRe;
    private String valueAchRe;
    private String valueSphLi;
    private String valueCylLi;
    private String valueAchLi;
    private String valueAdd1;
    private String valueAdd2;
    private String valueNVP;
    private String valuePD;
    private String lastDatadatumStr;//=lastDatadatum auf GUI schreibbar 
    /**
     * Date key of the newest stored record as read from ^SD, in yyMMdd form; the constructor
     * compares it with today's date in the same form.
     */
    private String lastDatadatum;
    private StringHelper stringHelper;
    /**
     * Running number of the record within its date: taken from the loaded record, or computed anew
     * in save().
     */
    private Integer lfdnr;

    /**
     * Builds, fills and shows the dialog; since it is modal, the call returns only after exit()
     * disposes it. parameters must not be null, because its length is read before anything else.
     */
    public TRBDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {
        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
        logger = evaClient.getLogger();
        this.modul = modul;
        stringHelper = new StringHelper();
        lfdnr = 1;
        //wenn parameters mit "K" beginnt und die letzten Daten von heute sind, werden diese angezeigt
        String[] parametersArray = null;

        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }

        SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = dtf.format(dateObj);
        // The title is the module header followed by today's date as dd.MM.yyyy.
        String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
        setTitle(title);
        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null) {
            setIconImages(imageList);
        }

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window goes through exit(CANCEL), so the active plugin is closed as well and
        // not only the window disposed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        // Traits are loaded before initComponents because buildMainPanel takes its row labels from
        // them.
        this.traits = StringProviderAugenMedizin.provideTraits(modul);
        //ladeConfiguration

        loadConfiguration();
        // Runs after loadConfiguration because nothing here depends on the ranges; loadLastData
        // then slices by the loaded ranges and maxLen, and the fields it later prefills already
        // exist.
        initComponents();
        loadLastData();
        // Today's date in the same yyMMdd form as lastDatadatum, so a plain string comparison
        // detects a record stored today.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        // Prefill happens only with a "K" prefix and a record dated today; otherwise
        // lastDataloaded is forced back to false, so save() assigns a fresh counter even if
        // loadLastData read a record.
        if (parameters.startsWith("K") && aktdate.equals(lastDatadatum)) {
            showLastValues();
        } else {
            lastDataloaded = false;
        }
        // Packing before setMinimumSize makes the minimum equal to the packed size, so the window
        // can grow but not shrink below its layout.
        pack();
        setFocusOrder();
        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        Misc.unifyComponentSize(new JComponent[]{saveButton, cancelButton});
        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{cancelButton});
        tSphaerischR.requestFocusInWindow();
        // Blocks here until dispose(), because the dialog is modal.
        setVisible(true);
    }

    /**
     * Reads each of the ten position strings from ^PRM("AUGEN", modul, key); $G yields an empty
     * string for an undefined node, and orDefault receives the current built-in value as fallback.
     * Stored values use "$&" where the code uses "_", so "8$&13" becomes "8_13". A remote failure
     * is logged and skips every read after it, leaving those ranges and maxLen at their defaults.
     */
    private void loadConfiguration() {
        String command;
        try {
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RSPH\"))";
            indexSphRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphRe);
            indexSphRe = indexSphRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LSPH\"))";
            indexSphLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphLi);
            indexSphLi = indexSphLi.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RCYL\"))";
            indexCylRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylRe);
            indexCylRe = indexCylRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LCYL\"))";
            indexCylLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylLi);
            indexCylLi = indexCylLi.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RACH\"))";
            indexAchRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchRe);
            indexAchRe = indexAchRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LACH\"))";
            indexAchLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchLi);
            indexAchLi = indexAchLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"ADD1\"))";
            indexAdd1 = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAdd1);
            indexAdd1 = indexAdd1.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"ADD2\"))";
            indexAdd2 = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAdd2);
            indexAdd2 = indexAdd2.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"NVP\"))";
            indexNVP = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexNVP);
            indexNVP = indexNVP.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"PD\"))";
            indexPD = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPD);
            indexPD = indexPD.replace("$&", "_");
            // maxLen is recomputed only after all ten ranges are read; a failure earlier in the
            // sequence keeps the default 61.
            maxLen = getMaxLen();
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Returns the largest end position among the ten ranges by parsing the text after "_" in each.
     * With the defaults the ends are 6, 13, 17, 25, 32, 36, 44, 50, 55 and 61, so the result is
     * 61. A range without "_" gives indexOf -1, so the whole string is parsed as its end;
     * non-numeric text throws NumberFormatException, which the catch in loadConfiguration does not
     * cover.
     */
    private int getMaxLen() {
        int tmp = Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_") + 1));
        if (tmp < Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexAdd1.substring(indexAdd1.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAdd1.substring(indexAdd1.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexAdd2.substring(indexAdd2.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAdd2.substring(indexAdd2.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexNVP.substring(indexNVP.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexNVP.substring(indexNVP.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexPD.substring(indexPD.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexPD.substring(indexPD.indexOf("_") + 1));
        }
        return tmp;
    }

    /**
     * Copies the values read by loadLastData into the fields, replacing the "-" and "+" prefills;
     * without a loaded record it does nothing, which also keeps it from touching value fields that
     * are still null.
     */
    private void showLastValues() {
        if (lastDataloaded) {
            //zeige alle Werte an ....
            tAchseL.setText(valueAchLi.trim());
            tAchseR.setText(valueAchRe.trim());
            tAddition1.setText(valueAdd1.trim());
            tAddition2.setText(valueAdd2.trim());
            tSphaerischL.setText(valueSphLi.trim());
            tSphaerischR.setText(valueSphRe.trim());
            tNVP.setText(valueNVP.trim());
            tPD.setText(valuePD.trim());
            tZylindrischL.setText(valueCylLi.trim());
            tZylindrischR.setText(valueCylRe.trim());
        }
    }

    /**
     * Follows three ^SD nodes for the patient: (pid, modul) holds the newest date key, (pid,
     * modul+date) the counter for that date, and (pid, modul+date, counter) the record text. An
     * empty date means no stored record, so nothing more is read and lastDataloaded stays false.
     * Remote errors are only logged.
     */
    private void loadLastData() {
        String command;
        try {
            command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
            lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (lastDatadatum != null && !lastDatadatum.isEmpty()) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                // Text not matching yyMMdd throws DateTimeParseException, which the catch below
                // does not cover.
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);

                String tmp = tmpDate.toString();
                // LocalDate.toString yields yyyy-MM-dd, so characters 8-10, 5-7 and 0-4 are day,
                // month and year, giving the dd.MM.yyyy display form.
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);

                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";//lfdnr
                // Integer.valueOf needs a numeric reply here; an empty counter node throws
                // NumberFormatException.
                lfdnr = Integer.valueOf(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command));
                //letzte Daten einlesen
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                // Each value is cut from the record by its configured range and maxLen and
                // trimmed, so the padding spaces written by getFormattedString are not shown.
                valueSphRe = stringHelper.getSubstr(values, indexSphRe, maxLen).trim();
                valueSphLi = stringHelper.getSubstr(values, indexSphLi, maxLen).trim();
                valueCylRe = stringHelper.getSubstr(values, indexCylRe, maxLen).trim();
                valueCylLi = stringHelper.getSubstr(values, indexCylLi, maxLen).trim();
                valueAchRe = stringHelper.getSubstr(values, indexAchRe, maxLen).trim();
                valueAchLi = stringHelper.getSubstr(values, indexAchLi, maxLen).trim();
                valueAdd1 = stringHelper.getSubstr(values, indexAdd1, maxLen).trim();
                valueAdd2 = stringHelper.getSubstr(values, indexAdd2, maxLen).trim();
                valueNVP = stringHelper.getSubstr(values, indexNVP, maxLen).trim();
                valuePD = stringHelper.getSubstr(values, indexPD, maxLen).trim();

                lastDataloaded = true;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Adds both buttons and window-wide hotkeys: F9 saves and Escape cancels. It must run after
     * buildMainPanel, because setArrowKeyListeners needs the text fields as well as both buttons.
     */
    private void buildSouthPanel() {
        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);

        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);

        //Tastenkombinationen für Buttons
        String key = "SAVE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);

        rootPane.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // F9 clicks the button rather than calling exit, so SaveAction's check of the
                // focused field still runs.
                saveButton.doClick();
            }
        });

        String key1 = "CLOSE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        // Escape is bound both while the window is focused and while the root pane itself has
        // focus, each mapping to the same key and thus the same cancel action.
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        setArrowKeyListeners();
        // Marked only after the arrow keys are registered, telling buildMainPanel that both
        // buttons now exist.
        buildComplete = true;
    }

    /**
     * Collects the ten fields and both buttons in row order, hands them to
     * Misc.addArrowKeyListener and appends them to inputJComponents; the first four also go into
     * possibleAddJComponents. Every call appends again, so both lists grow with each call.
     */
    private void setArrowKeyListeners() {
        int anzahl = 12;
        JComponent components[] = new JComponent[anzahl];
        components[0] = tSphaerischR;
        components[1] = tSphaerischL;
        components[2] = tZylindrischR;
        components[3] = tZylindrischL;
        components[4] = tAchseR;
        components[5] = tAchseL;
        components[6] = tAddition1;
        components[7] = tAddition2;
        components[8] = tNVP;
        components[9] = tPD;
        components[10] = saveButton;
        components[11] = cancelButton;

        possibleAddJComponents.add(components[0]);
        possibleAddJComponents.add(components[1]);
        possibleAddJComponents.add(components[2]);
        possibleAddJComponents.add(components[3]);
        Misc.addArrowKeyListener(components);
        for (int i = 0; i < anzahl; i++) {
            inputJComponents.add(components[i]);
        }
        // Requests focus for the right-hand field of the first row.
        inputJComponents.getFirst().requestFocusInWindow();
    }

    private void buildNorthPanel() {

    }

    /**
     * Lays out a grid: row 0 holds the table headings, each later row a trait label in column 0,
     * the R field in column 1 and, in the first three rows, the L field in column 2. Every field
     * gets a focus listener that, on permanent focus loss, runs its format check, shows a warning
     * and returns the focus. A separator spanning five columns closes the grid.
     */
    private void buildMainPanel() {
        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);

        gridContainer.setLayout(gridLayout);

        // headings
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        // All cells anchor west with 10-pixel insets; each heading moves gridx one column on, so
        // the heading count sets the number of heading columns.
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {
            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;

        }

        // components
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel1 = new JLabel(traits.get(0).getTitleGerman());
        gridContainer.add(titleGermanLabel1, gridBagConstraints);
        // value
        tSphaerischR = new JTextField(7);
        tSphaerischL = new JTextField(7);
        // listener
        tSphaerischR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    // Skipping temporary losses, such as window deactivation while the warning is
                    // up, keeps the check from firing again for the same edit.
                    return;
                }

                if (!checkSphCyl(tSphaerischR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "sphärisch rechts", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                    // The grab is queued with invokeLater so it runs after the current focus
                    // transfer has completed, rather than competing with it inside focusLost.
                    SwingUtilities.invokeLater(new FocusGrabber(tSphaerischR));
                }
            }
        });
        tSphaerischL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkSphCyl(tSphaerischL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "sphärisch links", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tSphaerischL));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischL, gridBagConstraints);
        //2
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel2 = new JLabel(traits.get(1).getTitleGerman());
        gridContainer.add(titleGermanLabel2, gridBagConstraints);
        // value
        tZylindrischR = new JTextField("-", 7);
        tZylindrischL = new JTextField("-", 7);
        // listener
        tZylindrischR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkSphCyl(tZylindrischR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "zylindrisch rechts", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tZylindrischR));
                }
            }
        });
        tZylindrischL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkSphCyl(tZylindrischL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "zylindrisch links", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tZylindrischL));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischL, gridBagConstraints);
        //3
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel3 = new JLabel(traits.get(2).getTitleGerman());
        gridContainer.add(titleGermanLabel3, gridBagConstraints);
        // value
        tAchseR = new JTextField("", 5);
        tAchseL = new JTextField("", 5);
        // listener
        tAchseR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkAchse(tAchseR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "Achse rechts", "Bitte geben Sie den Wert im Format 000 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tAchseR));
                }
            }
        });
        tAchseL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkAchse(tAchseL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "Achse links", "Bitte geben Sie den Wert im Format 000 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tAchseL));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tAchseR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tAchseL, gridBagConstraints);
        //5
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel5 = new JLabel(traits.get(3).getTitleGerman());
        gridContainer.add(titleGermanLabel5, gridBagConstraints);
        // value
        tAddition1 = new JTextField("", 6);
        // Prefilled "+", which checkAddition accepts as a sign on its own.
        tAddition1.setText("+");
        // listener
        tAddition1.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkAddition(tAddition1.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "1. Addition", "Bitte geben Sie den Wert im Format 0.00 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tAddition1));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tAddition1, gridBagConstraints);

        //6
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel6 = new JLabel(traits.get(4).getTitleGerman());
        gridContainer.add(titleGermanLabel6, gridBagConstraints);
        // value
        tAddition2 = new JTextField("", 6);
        tAddition2.setText("+");
        // listener
        tAddition2.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkAddition(tAddition2.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "2. Addition", "Bitte geben Sie den Wert im Format 0.00 ein.");
                    SwingUtilities.invokeLater(new FocusGrabber(tAddition2));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tAddition2, gridBagConstraints);
        //7
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel7 = new JLabel(traits.get(5).getTitleGerman());
        gridContainer.add(titleGermanLabel7, gridBagConstraints);
        // value
        tNVP = new JTextField("", 4);
        // listener
        tNVP.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkNVP(tNVP.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "NVP", "");
                    SwingUtilities.invokeLater(new FocusGrabber(tNVP));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tNVP, gridBagConstraints);
        //8
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // titel
        JLabel titleGermanLabel8 = new JLabel(traits.get(6).getTitleGerman());
        gridContainer.add(titleGermanLabel8, gridBagConstraints);
        // value
        tPD = new JTextField("", 2);
        // listener
        tPD.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothing
            }

            @Override
            public void focusLost(FocusEvent e) {
                // only for permanent focus loss
                if (e.isTemporary()) {
                    return;
                }

                if (!checkPD(tPD.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE,
                            "Formatfehler", "PD", "");
                    SwingUtilities.invokeLater(new FocusGrabber(tPD));
                }
            }
        });

        gridBagConstraints.gridx++;
        gridContainer.add(tPD, gridBagConstraints);

        // separator
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        // The separator stretches across five columns and fills horizontally; gridy moves on
        // afterwards.
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        mainPanel.add(gridContainer);
        // On the first build buildComplete is still false and the buttons do not exist yet, so
        // registration is left to buildSouthPanel; only a later rebuild registers here.
        if (buildComplete) {
            setArrowKeyListeners();
        }
    }

    /**
     * Accepts zero to three digits and nothing else, with no range check: "", "5", "180" and "999"
     * pass, while "1800", "-5" and "12.5" fail.
     */
    private boolean checkAchse(String value) {
        return value.matches("[0-9]{0,3}");
    }

    /**
     * After commas become dots and all spaces are removed, accepts an optional sign with up to two
     * integer digits, alone or followed by a dot and one or two decimals. "-1,25" becomes "-1.25"
     * and passes; "+12", "-", ".5" and "" pass; "123", "1.234" and "1." fail. Since commas are
     * already replaced, only + or - can match the sign class, and the optional space in the first
     * pattern never occurs.
     */
    private boolean checkSphCyl(String inputValue) {
        String value = inputValue.replace(",", ".").replace(" ", "");
        if (value.matches("([+,-]{0,1})[ ]{0,1}[0-9]{0,2}(\\.[0-9]{1,2})")) {
            return true;
        }
        if (value.matches("([+,-]{0,1})[0-9]{0,2}")) {
            return true;
        }
        return false;
    }

    /**
     * Same normalisation, but at most one integer digit. With a dot, zero to two decimals may
     * follow, so "+2.5", "2." and "+." pass; without a dot "+", "2" and "" pass; "10" and "2.555"
     * fail.
     */
    private boolean checkAddition(String inputValue) {
        String value = inputValue.replace(",", ".").replace(" ", "");
        if (value.matches("[+,-]{0,1}[0-9]{0,1}(\\.[0-9]{0,2})")) {
            return true;
        }
        if (value.matches("[+,-]{0,1}[0-9]{0,1}")) {
            return true;
        }
        return false;
    }

    /**
     * Zero to three digits; the text is not trimmed or normalised first, so " 40" fails.
     */
    private boolean checkNVP(String inputValue) {
        return inputValue.matches("[0-9]{0,3}");
    }

    /**
     * Zero to two digits, matching the two-character default range "60_61".
     */
    private boolean checkPD(String inputValue) {
        return inputValue.matches("[0-9]{0,2}");
    }

    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        // Fields are matched by reference, so the R and L field of a row share one check,
        // mirroring the listeners wired in buildMainPanel; SaveAction calls this for the focus
        // owner.
        if (field == tSphaerischR || field == tSphaerischL || field == tZylindrischR || field == tZylindrischL) {
            return checkSphCyl(field.getText());
        }
        if (field == tAchseR || field == tAchseL) {
            return checkAchse(field.getText());
        }
        if (field == tAddition1 || field == tAddition2) {
            return checkAddition(field.getText());
        }
        if (field == tNVP) {
            return checkNVP(field.getText());
        }
        if (field == tPD) {
            return checkPD(field.getText());
        }
        return true;
    }

    /**
     * Chooses the counter, then runs the write. Without a loaded record it reads today's counter
     * node: an empty reply leaves lfdnr at 1, a stored number replaces it, and either is then
     * incremented, so an empty node gives 2 and a stored 3 gives 4. A remote error at that step is
     * logged and also yields 2. With a loaded record, which is from today, the loaded lfdnr is
     * reused and the entry is written under the same date and counter.
     */
    private void save() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        if (!lastDataloaded) {
            lfdnr = 1;
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate + "\"))";
            try {
                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if (!tmp.isEmpty()) {
                    lfdnr = Integer.valueOf(tmp);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            lfdnr++;
        }

        // Calls writeToFallakte in routine AUG plus the module code with patient id, quoted
        // documentation code, quoted record, date and counter, then sets an ^XKO node keyed by EIO
        // and "XKOPF_" plus the random id to that id.
        String command = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + quoteMumps(evaClient.getDokumentationsKuerzel()) + "\",\"" + quoteMumps(returnValue) + "\"," + aktdate + "," + lfdnr + ") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            // The terminal code "X" is sent only after the command returned without an exception.
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            // Flags the failure for exit(), which then keeps the dialog open so the user can try
            // again or cancel.
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE,
                    "Fehler", "Speichern", "Die Daten konnten nicht gespeichert werden.");
        }
    }

    /**
     * Null becomes an empty string; any other value is turned to text with every quote doubled, so
     * a"b becomes a""b, the way a MUMPS string literal escapes a quote.
     */
    private static String quoteMumps(Object value) {
        return value == null ? "" : String.valueOf(value).replace("\"", "\"\"");
    }

    private String getFormattedString() {
        // fixed-width record: each value is written at its configured start position
        char[]tmpArray = new char[maxLen];
        // Every position starts as a space, so gaps between ranges, such as position 7 between
        // "1_6" and "8_13", stay blank.
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        int startIndex = stringHelper.getStartIndex(indexSphRe);
        // Ranges are 1-based, so start 1 maps to array index 0; "60_61" starts at index 59, the
        // second-to-last slot of a 61-character array.
        int j = startIndex - 1;
        // The copy relies on each formatter returning no more characters than its range holds;
        // fields are written in this order, so with overlapping ranges a later field overwrites an
        // earlier one.
        String tmp = stringHelper.formatSphCyl(this.tSphaerischR.getText());

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }

        startIndex = stringHelper.getStartIndex(indexSphLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(this.tSphaerischL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        // zy
        startIndex = stringHelper.getStartIndex(indexCylRe);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(this.tZylindrischR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        //li
        startIndex = stringHelper.getStartIndex(indexCylLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(this.tZylindrischL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        // a,r
        startIndex = stringHelper.getStartIndex(indexAchRe);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(this.tAchseR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        //a,l
        startIndex = stringHelper.getStartIndex(indexAchLi);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(this.tAchseL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        //ad1
        startIndex = stringHelper.getStartIndex(indexAdd1);
        j = startIndex - 1;
        tmp = stringHelper.formatAdd(this.tAddition1.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        //ad2
        startIndex = stringHelper.getStartIndex(indexAdd2);
        j = startIndex - 1;
        tmp = stringHelper.formatAdd(this.tAddition2.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        //nvp
        startIndex = stringHelper.getStartIndex(indexNVP);
        j = startIndex - 1;
        tmp = stringHelper.formatNVP(this.tNVP.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }
        //pd 
        startIndex = stringHelper.getStartIndex(indexPD);
        j = startIndex - 1;
        tmp = stringHelper.formatPDFN(this.tPD.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j++] = tmp.charAt(i);
        }

        // The record is exactly maxLen characters long.
        return new String(tmpArray);
    }

    /**
     * returnValue must be built before save(), which embeds it in the write command. Cancel writes
     * nothing. Both paths close the active plugin and dispose the dialog, which ends the modal
     * setVisible call in the constructor; a failed write keeps the dialog open.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            returnValue = getFormattedString();
            save();
            if (saveFailed) {
                // Resetting the flag lets the next save attempt start clean; returning here skips
                // closing the plugin and disposing.
                saveFailed = false;
                return;
            }
        } else {
            returnValue = "";
        }

        evaClient.closeActivePlugin();

        dispose();
    }

    /**
     * Defines Tab order column by column: the R fields of the first three rows, then the matching
     * L fields, then the single-value fields and both buttons. This differs from the row order in
     * inputJComponents. The capacity of 14 is only an initial size; the list holds twelve entries.
     */
    private void setFocusOrder() {
        final ArrayList<JComponent> componentsList = new ArrayList<JComponent>(14);
        componentsList.add(tSphaerischR);
        componentsList.add(tZylindrischR);
        componentsList.add(tAchseR);
        componentsList.add(tSphaerischL);
        componentsList.add(tZylindrischL);
        componentsList.add(tAchseL);
        componentsList.add(tAddition1);
        componentsList.add(tAddition2);
        componentsList.add(tNVP);
        componentsList.add(tPD);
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
                // For a component not in the list indexOf gives -1, so the search starts at index
                // 0. Candidates wrap around: from the cancel button at index 11 the next is
                // (11+0+1)%12 = 0. Disabled or unfocusable entries are skipped; if none qualifies,
                // the given component is returned.
                int componentIndex = componentsList.indexOf(component);

                for (int i = 0; i < componentsList.size(); i++) {
                    final Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }

                return component; // no focus-able components
            }

            @Override
            public Component getComponentBefore(Container focusCycleRoot, Component component) {
                int componentIndex = componentsList.indexOf(component);

                for (int i = 0; i < componentsList.size(); i++) {
                    // Adding the size keeps the index non-negative: from index 0 the first
                    // candidate is (12+0-0-1)%12 = 11, the cancel button. A component not in the
                    // list (-1) starts at 10, the save button.
                    final Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }

                return component;
            }

            @Override
            public Component getDefaultComponent(Container focusCycleRoot) {
                // Default and initial component are both the first entry, the first-row R field.
                return componentsList.get(0);
            }

            @Override
            public Component getInitialComponent(Window window) {
                return componentsList.get(0);
            }
        });
    }

    /**
     * Initializes the component layout and hotkeys.
     */
    private void initComponents() {
        container = new JPanel(new BorderLayout());
        northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);
        mainPanel = new JPanel();
        southPanel = new JPanel(new FlowLayout());

        // Panels exist before the build methods add to them; buildSouthPanel runs last because it
        // needs the fields that buildMainPanel creates.
        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();

        container.add(northPanel, BorderLayout.NORTH);
        container.add(mainPanel, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);
        // Two 5-pixel empty borders combined give a 10-pixel margin on every side.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);
        this.add(container);

        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // F2-key
        final String f2Pushed = "F2Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), f2Pushed);
        rootPane.getActionMap().put(f2Pushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Works on a copy of inputJComponents and acts only on the focus owner; only
                // fields in possibleAddJComponents change, by +0.25 through stringHelper.addValue.
                // Any other focus owner just ends the search.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (component instanceof JTextField) {
                            if (possibleAddJComponents.contains(component)) {
                                double toAdd = 0.25;
                                ((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(), toAdd));
                            }
                        }
                        return;
                    }
                }
            }

        });
        // F3-key
        final String f3Pushed = "F3Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), f3Pushed);
        rootPane.getActionMap().put(f3Pushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same as F2, but the step is -0.25.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (component instanceof JTextField) {
                            if (possibleAddJComponents.contains(component)) {
                                double toAdd = -0.25;
                                ((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(), toAdd));
                            }
                        }
                        return;
                    }
                }
            }
        });
        // Enter-key
        final String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter moves focus to the next component in the order set by setFocusOrder, but
                // only when the focus owner is one of the inputs or buttons; JComboBox owners are
                // exempt. invokeLater defers the move until this key event has been handled.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        return;
                    }
                }
            }
        });
        // shift + Enter-key
        final String shiftEnterPushed = "ShiftEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shift+Enter moves back without checking which component holds the focus.
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });
        // arrow-down-key
        final String arrowDownPushed = "ArrowDownPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
        rootPane.getActionMap().put(arrowDownPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Down arrow behaves like Enter, moving forward only from a listed focus owner.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        return;
                    }
                }
            }
        });
        // arrow-up-key
        final String arrowUpPushed = "ArrowUpPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
        rootPane.getActionMap().put(arrowUpPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Up arrow moves backward, but unlike Shift+Enter only from a listed focus owner.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
                        }
                        return;
                    }
                }
            }
        });
        // F5
        final String f5Pushed = "F5Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);
        rootPane.getActionMap().put(f5Pushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // F5 clears the focused text field; the focus stays put and the field's check runs
                // when it next loses focus, where an empty value passes every check.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (component instanceof JTextField) {
                            ((JTextField) component).setText("");
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Action behind the save button and F9, labelled with Alt+S as mnemonic and a tooltip and
     * icon.
     */
    private class SaveAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {
            putValue(NAME, "Speichern");
            setEnabled(true);
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Übernahme in die Fallakte");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the current focus owner is rechecked here; other fields are checked only by
            // their own focus listeners, and buttons always pass. An invalid owner stops the save.
            Component owner = getFocusOwner();
            if (owner instanceof JTextField && !isValidInput((JTextField) owner)) {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            // The owner passed, so the record is built and written through exit().
            exit(ActionEnum.SAVE);

        }
    }

    /**
     * Action behind the cancel button, with Alt+C as mnemonic; it writes nothing and closes
     * through exit().
     */
    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            putValue(NAME, "Abbrechen");
            setEnabled(true);
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(ActionEnum.CANCEL);
        }
    }

    /**
     * Runnable queued by the focus listeners to put focus back on an invalid field; grabFocus
     * requests focus regardless of the component's request-focus-enabled setting.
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

    /**
     * Holds a name, type, regex, value and component for one input; setName and setType trim their
     * argument, while setRegex and setValue store it as given.
     */
    private class InputComponent {

        private boolean mandatory;
        private String name = "";
        private String type = "";
        private String regex = "";
        private String value = "";
        private JComponent component;

        public boolean isMandatory() {
            return mandatory;
        }

        public void setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name.trim();
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type.trim();
        }

        public String getRegex() {
            return regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public JComponent getComponent() {
            return component;
        }

        public void setComponent(JComponent component) {
            this.component = component;
        }

        @Override
        public String toString() {
            // Prints each property labelled on its own line and shows every 0x1F unit-separator
            // character in the value as " ++ ".
            return "N = " + name + "\n\tR = " + regex + "\n\tT = " + type + "\n\tV = " + value.replace("\u001f", " ++ ");
        }
    }
}
