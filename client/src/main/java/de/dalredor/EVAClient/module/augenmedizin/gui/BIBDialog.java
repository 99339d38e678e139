/*
 * Shows a modal dialog in which two records of twelve values each, marked F and N, are typed into
 * a grid of text fields and written to the server as fixed-width strings. The constructor first
 * reads the position of every value in the record from ^PRM through the EVAConnector. It then
 * builds the panels, fields and key bindings, loads the last stored F/N pair for the patient and
 * module from ^SD, and shows that pair only if it is today's and the parameters start with K. Each
 * field is format-checked when it loses focus, and saving (button, Alt+S or F9) checks the focused
 * field once more before exit() calls save(). save() lays each record out by the same positions
 * used for reading and runs writeToFallakte twice, either overwriting the loaded pair at lfdnr or
 * appending after today's counter, as lastDataloaded decides. The position fields, maxLen, lfdnr
 * and the load flags are the state that ties loading and saving together.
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
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import util.Misc;

/**
 * Modal dialog whose constructor blocks in setVisible until exit() disposes it, so the caller
 * regains control only after a successful save or a cancel.
 */
@Deprecated 
public class BIBDialog extends JDialog {

    private final EVAClientInterface evaClient;
    /**
     * Static and reassigned by every constructor call, so all instances log through the logger of
     * the client passed to the most recently created dialog.
     */
    private static Logger logger;
    /**
     * Set by save() to each formatted record in turn, so after a save it holds the N record, which
     * is built second; a cancel sets it to the empty string.
     */
    private String returnValue;
    private JPanel container, northPanel, mainPanel, southPanel;
    private JButton cancelButton, saveButton;
    /**
     * Suffix F or N picks the record a field belongs to, and R or L picks the right or left column
     * of that record.
     */
    private JTextField tSphaerischRF, tSphaerischLF, tZylindrischRF, tZylindrischLF, tAchseRF, tAchseLF, 
            tAdditionF, tNVPF, tPDF, tPrismaLF, tPrismaRF, tFNF, tSphaerischRN, tSphaerischLN, 
            tZylindrischRN, tZylindrischLN, tAchseRN, tAchseLN, tAdditionN, tNVPN, tPDN, tPrismaLN, 
            tPrismaRN, tFNN; 
    /**
     * Row labels for the grid; buildMainPanel reads entries 0 to 7, so the provider must return at
     * least eight traits for this module.
     */
    private final ArrayList<TraitAugenMedizin> traits;
    /**
     * Choice passed to exit(): SAVE writes before closing, CANCEL only closes.
     */
    enum ActionEnum {
        SAVE, CANCEL
    }
    /**
     * Filled by setArrowKeyListeners with the 24 text fields and the two buttons; the key actions
     * search it for the current focus owner, so its order does not matter.
     */
    private final LinkedList<JComponent> inputJComponents = new LinkedList<>();
    /**
     * Subset of the fields on which F2 and F3 step the value up or down by ADDVALUE.
     */
    private final LinkedList<JComponent> possibleAddJComponents = new LinkedList<>();
    /**
     * True once loadLastData has read a record for the date in lastDatadatum; the constructor
     * clears it unless that record is shown, and save() uses it to choose between overwriting at
     * lfdnr and appending after today's counter.
     */
    private boolean lastDataloaded = false;
    /**
     * Set by save() when a write throws; exit() checks it to keep the dialog open.
     */
    private boolean saveFailed = false;
    /**
     * Which of the two records loadLastData found; showLastValues fills only the rows whose flag
     * is set.
     */
    private boolean lastDataloadedF = false;
    private boolean lastDataloadedN = false;
    /**
     * Becomes true at the end of buildSouthPanel; buildMainPanel re-registers the key lists only
     * after that point.
     */
    private boolean buildComplete = false;
    /**
     * Used in the ^PRM and ^SD subscripts and in the routine name AUG plus modul; the constructor
     * replaces this default with its argument.
     */
    private String modul = "BIB";
    /**
     * Default "start_end" positions in the record, kept when the configuration gives no value;
     * loadConfiguration replaces each one it reads.
     */
    private String indexSphRe = "1_6";
    private String indexCylRe = "8_13";
    private String indexAchRe = "15_17";
    private String indexSphLi = "20_25";
    private String indexCylLi = "27_32";
    private String indexAchLi = "34_36";
    private String indexAdd = "40_44";
    private String indexNVP = "52_55";
    private String indexPD = "60_61";
    private String indexPrismaLi = "71_75";
    private String indexPrismaRe = "64_68";
    private String indexFN = "77_78";
    /**
     * Record length used if the configuration read fails before getMaxLen runs; with all default
     * positions getMaxLen yields 78, the end of indexFN.
     */
    private int maxLen = 80;
    /**
     * Trimmed values cut from the loaded F record by fillFValues; showLastValues reads them only
     * when lastDataloadedF is set.
     */
    private String valueSphReF;
    private String valueCylReF;
    private String valueAchReF;
    private String valueSphLiF;
    private String valueCylLiF;
    private String valueAchLiF;
    private String valueAddF;
    private String valueNVPF;
    private String valuePDF;
    private String valuePrismaLiF;
    private String valuePrismaReF;
    private String valueFNF; 
    /**
     * Trimmed values cut from the loaded N record by fillNValues; showLastValues reads them only
     * when lastDataloadedN is set.
     */
    private String valueSphReN;
    private String valueCylReN;
    private String valueAchReN;
    private String valueSphLiN;
    private String valueCylLiN;
    private String valueAchLiN;
    private String valueAddN;
    private String valueNVPN;
    private String valuePDN;
    private String valuePrismaLiN;
    private String valuePrismaReN;
    private String valueFNN; 
    
    /**
     * Date of the last stored entry as dd.MM.yyyy, derived in loadLastData.
     */
    private String lastDatadatumStr;
    /**
     * Raw yyMMdd date of the last stored entry as returned by the server, or null or empty when
     * there is none; the constructor compares it with today in the same format.
     */
    private String lastDatadatum;
    private StringHelper stringHelper;
    /**
     * Running number of a record within one day: loadLastData sets it to the number to overwrite,
     * and save() sets it to the number of the F record and then of the N record.
     */
    private Integer lfdnr;
    
    /**
     * Step added by F2 and subtracted by F3.
     */
    private static final double ADDVALUE = 0.25;

    /**
     * parameters must not be null; beyond its length, only its first letter is used here, where K
     * allows today's stored values to be shown. modul selects the configuration, headings, traits
     * and storage keys.
     */
    public BIBDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {
        super(evaClient.getMainFrame(), true);

        this.evaClient = evaClient;
        BIBDialog.logger = evaClient.getLogger();
        this.modul = modul;
        // Start value, replaced by loadLastData when a stored entry exists.
        lfdnr = 1;
        stringHelper = new StringHelper();

        String[] parametersArray = null;
        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }

        // The title is the module header followed by today's date as dd.MM.yyyy.
        SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = dtf.format(dateObj);
        String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
        this.setTitle(title);

        // Icon images are set only when the client provides a list.
        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null) {
            setIconImages(imageList);
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Closing the window goes through exit(CANCEL), so the active plugin is closed as well as
        // the dialog being disposed.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });

        // traits must be loaded before initComponents, which labels the grid rows from it.
        traits = StringProviderAugenMedizin.provideTraits(modul);
        
        // Order matters: the configuration sets the positions and maxLen that loadLastData uses to
        // cut values, and initComponents must create the text fields before showLastValues fills
        // them.
        loadConfiguration();
        initComponents();
        loadLastData();

        // Today as yyMMdd, the same format the server returns for the last entry date, so the two
        // can be compared as strings.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);

        // previous values are only shown for today's entry
        if (parameters.startsWith("K") && aktdate.equals(lastDatadatum)) {
            showLastValues();
        } else {
            // Clearing the flag makes save() append new records after today's counter instead of
            // overwriting the loaded ones.
            lastDataloaded = false;
        }

        // pack() runs first so that the minimum size can be taken from the packed size; the dialog
        // can grow but not shrink below it.
        pack();
        setFocusOrder();
        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
        Misc.unifyComponentSize(new JComponent[]{saveButton, cancelButton});
        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{cancelButton});

        // The focus request comes before setVisible, because the dialog is modal and
        // setVisible(true) blocks until dispose() is called in exit().
        tSphaerischRF.requestFocusInWindow();
        this.setVisible(true);
    }
    
    // reads the field positions ("start_end") of the fixed-width record
    private void loadConfiguration() {
        // A remote failure stops the reads at that point: fields read so far use the stored
        // positions, the rest keep their defaults, and maxLen is not recalculated. $G gives an
        // empty string for an undefined node; an empty position keeps its default.
        try {
            // Each read fetches the ^PRM node for this module and key, and the result replaces the
            // default unless orDefault keeps it. "$&" is rewritten to "_" so that getSubstr,
            // getStartIndex and getMaxLen see the "start_end" form.
            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RSPH\"))";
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
            indexAdd = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAdd);
            indexAdd = indexAdd.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"NVP\"))";
            indexNVP = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexNVP);
            indexNVP = indexNVP.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"PD\"))";
            indexPD = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPD);
            indexPD = indexPD.replace("$&", "_");

            // The prism and F/N positions come from the AUGENNEU node, and the other nine from
            // AUGEN.
            command = "W $G(^PRM(\"AUGENNEU\",\"" + modul + "\",\"LPRI\"))";
            indexPrismaLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPrismaLi);
            indexPrismaLi = indexPrismaLi.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEU\",\"" + modul + "\",\"RPRI\"))";
            indexPrismaRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPrismaRe);
            indexPrismaRe = indexPrismaRe.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEU\",\"" + modul + "\",\"FN\"))";
            indexFN = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexFN);
            indexFN = indexFN.replace("$&", "_");

            // Recalculated only when all twelve reads succeed. NumberFormatException from
            // getMaxLen is not among the caught types, so a position with no number after "_" ends
            // the constructor with that exception.
            maxLen = getMaxLen();
        } catch (RemoteException | MumpsExecuteException ex) {
            // Only the message is logged, and the dialog still opens with the positions read so
            // far.
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }
    
    // largest end position of all fields
    private int getMaxLen() {
        // Each position contributes the number after its first "_"; without "_", indexOf gives -1
        // and the whole string is parsed. Example with the defaults: the ends 36, 17, 44, 32, 13,
        // 78, 55, 61, 75, 68, 25 and 6 give 78.
        int tmp = Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_") + 1));

        if (tmp < Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexAdd.substring(indexAdd.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAdd.substring(indexAdd.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexFN.substring(indexFN.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexFN.substring(indexFN.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexNVP.substring(indexNVP.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexNVP.substring(indexNVP.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexPD.substring(indexPD.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexPD.substring(indexPD.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexPrismaLi.substring(indexPrismaLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexPrismaLi.substring(indexPrismaLi.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexPrismaRe.substring(indexPrismaRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexPrismaRe.substring(indexPrismaRe.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1));
        }

        // The result becomes the record length, so an end position is 1-based and inclusive: an
        // end of 78 is the last of 78 characters in getFormattedString's array.
        return tmp;
    }

    /**
     * Copies the loaded values into the rows of the records that were found. A record that was not
     * found leaves its row with the start texts from createTextfields, such as "-" in the cylinder
     * fields. Only fillFValues and fillNValues set the value fields, so the flags keep null values
     * out of setText.
     */
    private void showLastValues() {
        if (lastDataloaded) {
            if (lastDataloadedF) {
                tAchseLF.setText(valueAchLiF.trim());
                tAchseRF.setText(valueAchReF.trim());
                tAdditionF.setText(valueAddF.trim());
                tSphaerischLF.setText(valueSphLiF.trim());
                tSphaerischRF.setText(valueSphReF.trim());
                tNVPF.setText(valueNVPF.trim());
                tPDF.setText(valuePDF.trim());
                tZylindrischLF.setText(valueCylLiF.trim());
                tZylindrischRF.setText(valueCylReF.trim());
                tPrismaLF.setText(valuePrismaLiF.trim());
                tPrismaRF.setText(valuePrismaReF.trim());
                tFNF.setText(valueFNF.trim());
            }
            
            if (lastDataloadedN) {
                tAchseLN.setText(valueAchLiN.trim());
                tAchseRN.setText(valueAchReN.trim());
                tAdditionN.setText(valueAddN.trim());
                tSphaerischLN.setText(valueSphLiN.trim());
                tSphaerischRN.setText(valueSphReN.trim());
                tNVPN.setText(valueNVPN.trim());
                tPDN.setText(valuePDN.trim());
                tZylindrischLN.setText(valueCylLiN.trim());
                tZylindrischRN.setText(valueCylReN.trim());
                tPrismaLN.setText(valuePrismaLiN.trim());
                tPrismaRN.setText(valuePrismaReN.trim());
                tFNN.setText(valueFNN.trim());
            }
        }
    }
    
    /**
     * Makes three reads: the last entry date for this patient and module, the last running number
     * under that date, and the record stored under that number. If that record is marked N, the
     * record before it is also tried as the F record.
     */
    private void loadLastData() {
        try {
            // ^SD(patient,modul) holds the date of the last entry as yyMMdd.
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
            lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (lastDatadatum != null && !lastDatadatum.isEmpty()) {

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                // A stored value that is not in yyMMdd form throws DateTimeParseException, which
                // the catch below does not cover.
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();

                // LocalDate.toString gives yyyy-MM-dd, and the substrings reorder it to
                // dd.MM.yyyy.
                this.lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);

                // The node keyed by module plus date holds the last running number of that day;
                // Integer.valueOf requires it to be numeric once the date node is set.
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";
                this.lfdnr = Integer.valueOf(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command));
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + this.lfdnr + "))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                // The F/N marker is cut from its configured position; any marker other than N is
                // treated as an F record.
                String fn = stringHelper.getSubstr(values, indexFN, maxLen).trim();

                // a near entry is preceded by its far entry
                if (fn != null && "N".equals(fn)) {
                    fillNValues(values);
                    lastDataloadedN = true;

                    // Example: the last number, 4, holds an N record; number 3 is then read and,
                    // if it is marked F, both rows are filled and lfdnr becomes 3.
                    Integer nr = lfdnr - 1;
                    command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + nr + "))";
                    values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    fn = stringHelper.getSubstr(values, indexFN, maxLen).trim();
                    if (fn != null && "F".equals(fn)) {
                        fillFValues(values);
                        lastDataloadedF = true;
                        // the correction is saved over this pair, F first
                        this.lfdnr = nr;
                    }
                } else {
                    // A single record not marked N fills only the F row, and lfdnr stays at its
                    // number, so save() overwrites it with F and writes N to the next number.
                    fillFValues(values);
                    lastDataloadedF = true;
                }
                
                // Also set when only the N record was found, in which case lfdnr stays at the N
                // number.
                lastDataloaded = true;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }
    
    /**
     * Cuts each field of one stored record at its configured position, with maxLen passed as the
     * record length; it must run after loadConfiguration.
     */
    private void fillNValues(String values) {
        valueSphReN = stringHelper.getSubstr(values, indexSphRe, maxLen).trim();
        valueSphLiN = stringHelper.getSubstr(values, indexSphLi, maxLen).trim();
        valueCylReN = stringHelper.getSubstr(values, indexCylRe, maxLen).trim();
        valueCylLiN = stringHelper.getSubstr(values, indexCylLi, maxLen).trim();
        valueAchReN = stringHelper.getSubstr(values, indexAchRe, maxLen).trim();
        valueAchLiN = stringHelper.getSubstr(values, indexAchLi, maxLen).trim();
        valueAddN = stringHelper.getSubstr(values, indexAdd, maxLen).trim();
        valueNVPN = stringHelper.getSubstr(values, indexNVP, maxLen).trim();
        valuePDN = stringHelper.getSubstr(values, indexPD, maxLen).trim();
        valuePrismaLiN = stringHelper.getSubstr(values, indexPrismaLi, maxLen).trim();
        valuePrismaReN = stringHelper.getSubstr(values, indexPrismaRe, maxLen).trim();
        valueFNN = stringHelper.getSubstr(values, indexFN, maxLen).trim();
    }
    
    /**
     * Same cuts as fillNValues, stored in the F value fields.
     */
    private void fillFValues(String values) {
        valueSphReF = stringHelper.getSubstr(values, indexSphRe, maxLen).trim();
        valueSphLiF = stringHelper.getSubstr(values, indexSphLi, maxLen).trim();
        valueCylReF = stringHelper.getSubstr(values, indexCylRe, maxLen).trim();
        valueCylLiF = stringHelper.getSubstr(values, indexCylLi, maxLen).trim();
        valueAchReF = stringHelper.getSubstr(values, indexAchRe, maxLen).trim();
        valueAchLiF = stringHelper.getSubstr(values, indexAchLi, maxLen).trim();
        valueAddF = stringHelper.getSubstr(values, indexAdd, maxLen).trim();
        valueNVPF = stringHelper.getSubstr(values, indexNVP, maxLen).trim();
        valuePDF = stringHelper.getSubstr(values, indexPD, maxLen).trim();
        valuePrismaLiF = stringHelper.getSubstr(values, indexPrismaLi, maxLen).trim();
        valuePrismaReF = stringHelper.getSubstr(values, indexPrismaRe, maxLen).trim();
        valueFNF = stringHelper.getSubstr(values, indexFN, maxLen).trim();
    }

    /**
     * Creates the buttons, binds F9 and Escape on the root pane, then registers the key lists. It
     * must run after buildMainPanel, because setArrowKeyListeners puts both the text fields and
     * these buttons into its arrays.
     */
    private void buildSouthPanel() {

        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);

        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);

        String key = "SAVE";
        // F9 clicks the button, so a keyboard save goes through SaveAction and its input check.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        rootPane.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButton.doClick();
            }
        });

        String key1 = "CLOSE";
        // Escape is bound both for the window and for the focused root pane, and runs the same
        // exit path as the window's close button.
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
     * Lists all 26 components for the arrow-key helper and for the focus-owner searches of the key
     * actions. Each call appends to both lists without clearing them.
     */
    private void setArrowKeyListeners() {
        final int anzahl = 26;
        JComponent[] components = new JComponent[anzahl];
        // Array order: the F fields, then the N fields, then the two buttons; indices 0 to 3 and
        // 12 to 15 are the sphere and cylinder fields.
        components[0] = tSphaerischRF;
        components[1] = tSphaerischLF;
        components[2] = tZylindrischRF;
        components[3] = tZylindrischLF;
        components[4] = tAchseRF;
        components[5] = tAchseLF;
        components[6] = tAdditionF;
        components[7] = tNVPF;
        components[8] = tPDF;
        components[9] = tPrismaRF;
        components[10] = tPrismaLF;
        components[11] = tFNF;
        components[12] = tSphaerischRN;
        components[13] = tSphaerischLN;
        components[14] = tZylindrischRN;
        components[15] = tZylindrischLN;
        components[16] = tAchseRN;
        components[17] = tAchseLN;
        components[18] = tAdditionN;
        components[19] = tNVPN;
        components[20] = tPDN;
        components[21] = tPrismaRN;
        components[22] = tPrismaLN;
        components[23] = tFNN;
        components[24] = saveButton;
        components[25] = cancelButton;
        // sphere and cylinder fields can be stepped with F2/F3
        possibleAddJComponents.add(components[0]);
        possibleAddJComponents.add(components[1]);
        possibleAddJComponents.add(components[2]);
        possibleAddJComponents.add(components[3]);
        possibleAddJComponents.add(components[12]);
        possibleAddJComponents.add(components[13]);
        possibleAddJComponents.add(components[14]);
        possibleAddJComponents.add(components[15]);
        Misc.addArrowKeyListener(components);
        for (int i = 0; i < anzahl; i++) {
            inputJComponents.add(components[i]);
        }
        // The constructor requests focus on the same field again just before showing the dialog.
        inputJComponents.getFirst().requestFocusInWindow();
    }

    private void buildNorthPanel() {
    }

    /**
     * Creates the 24 fields with their column widths and start texts, and gives each one a
     * focusLost check. On a permanent focus loss with a failing format, an error box names the
     * field, and a FocusGrabber queued on the event thread puts the focus back. Temporary losses
     * skip the check. isValidInput must apply the same check to each field.
     */
    private void createTextfields() {
        
        // The start text N marks this row's record; checkFN accepts only N or F.
        tFNN = new JTextField("N", 2);
        tFNN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkFN(tFNN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Fern-/Nahwert N", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tFNN));
                    }
                }
            }
        });
        
        // The prism fields reuse checkNVP, which allows zero to three digits and empty text.
        tPrismaLN = new JTextField("", 3);
        tPrismaRN = new JTextField("", 3);
        
        tPrismaLN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkNVP(tPrismaLN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Prisma links N", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tPrismaLN));
                    }
                }
            }
        });
        
        tPrismaRN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkNVP(tPrismaRN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Prisma rechts N", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tPrismaRN));
                    }
                }
            }
        });
        
        // PD allows zero to two digits.
        tPDN = new JTextField("", 2);
        
        tPDN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkPD(tPDN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "PD N", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tPDN));
                    }
                }
            }
        });
        
        tNVPN = new JTextField("", 4);
        
        tNVPN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkNVP(tNVPN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "NVP N", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tNVPN));
                    }
                }
            }
        });
        
        // Addition accepts one digit with up to two decimals; see checkAddition.
        tAdditionN = new JTextField("", 6); 
        tAdditionN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAddition(tAdditionN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Addition N", "Bitte geben Sie den Wert im Format 0.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAdditionN));
                    }
                }
            }
        });
        
        tAchseRN = new JTextField("", 5); 
        tAchseLN = new JTextField("", 5); 
        tAchseRN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAchse(tAchseRN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Achse rechts N", "Bitte geben Sie den Wert im Format 000 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAchseRN));
                    }
                }
            }
        });
        
        tAchseLN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAchse(tAchseLN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Achse links N", "Bitte geben Sie den Wert im Format 000 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAchseLN));
                    }
                }
            }
        });
        
        // The cylinder fields start with "-", and that text alone passes checkSphCyl.
        tZylindrischRN = new JTextField("-", 7); 
        tZylindrischLN = new JTextField("-", 7); 
        
        tZylindrischRN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tZylindrischRN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "zylindrisch rechts N", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tZylindrischRN));
                    }
                }
            }
        });
        
        tZylindrischLN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tZylindrischLN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "zylindrisch links N", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tZylindrischLN));
                    }
                }
            }
        });
        
        // The sphere fields start empty, which checkSphCyl accepts.
        tSphaerischRN = new JTextField(7); 
        tSphaerischLN = new JTextField(7); 
        
        tSphaerischRN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tSphaerischRN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "sphärisch rechts N", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tSphaerischRN));
                    }
                }
            }
        });
        
        tSphaerischLN.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tSphaerischLN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "sphärisch links N", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tSphaerischLN));
                    }
                }
            }
        });
        
        // The F row mirrors the N row above, with start text F.
        tFNF = new JTextField("F", 2);
        tFNF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkFN(tFNF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Fern-/Nahwert", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tFNF));
                    }
                }
            }
        });

        tPrismaLF = new JTextField("", 3);
        tPrismaRF = new JTextField("", 3);
        
        tPrismaLF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkNVP(tPrismaLF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Prisma links", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tPrismaLF));
                    }
                }
            }
        });
        
        tPrismaRF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkNVP(tPrismaRF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Prisma rechts", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tPrismaRF));
                    }
                }
            }
        });
        
        tPDF = new JTextField("", 2);
        
        tPDF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkPD(tPDF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "PD", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tPDF));
                    }
                }
            }
        });
        
        tSphaerischRF = new JTextField(7); 
        tSphaerischLF = new JTextField(7); 
        
        tSphaerischRF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tSphaerischRF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "sphärisch rechts", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tSphaerischRF));
                    }
                }
            }
        });
        
        tSphaerischLF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tSphaerischLF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "sphärisch links", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tSphaerischLF));
                    }
                }
            }
        });
        
        tZylindrischRF = new JTextField("-", 7); 
        tZylindrischLF = new JTextField("-", 7); 

        tZylindrischRF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tZylindrischRF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "zylindrisch rechts", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tZylindrischRF));
                    }
                }
            }
        });
        
        tZylindrischLF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tZylindrischLF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "zylindrisch links", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tZylindrischLF));
                    }
                }
            }
        });
        
        tAchseRF = new JTextField("", 5); 
        tAchseLF = new JTextField("", 5); 
        
        tAchseRF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAchse(tAchseRF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Achse rechts", "Bitte geben Sie den Wert im Format 000 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAchseRF));
                    }
                }
            }
        });
        
        tAchseLF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAchse(tAchseLF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Achse links", "Bitte geben Sie den Wert im Format 000 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAchseLF));
                    }
                }
            }
        });
        
        tAdditionF = new JTextField("", 6); 
        tAdditionF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAddition(tAdditionF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "Addition", "Bitte geben Sie den Wert im Format 0.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAdditionF));
                    }
                }
            }
        });
        
        tNVPF = new JTextField("", 4);
        
        tNVPF.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkNVP(tNVPF.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler",
                                "NVP", "");
                        SwingUtilities.invokeLater(new FocusGrabber(tNVPF));
                    }
                }
            }
        });
    }


    /**
     * Lays out a grid of two heading rows, then one row per value. Each row has its label in
     * column 0, the F right and left fields in columns 1 and 2, an empty column 3, and the N
     * fields in columns 4 and 5. Values with one field per record put F in column 1 and N in
     * column 4.
     */
    private void buildMainPanel() {

        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // 10-pixel insets on every side of every cell.
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        gridContainer.setLayout(gridLayout);

        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0; 
        gridBagConstraints.anchor = GridBagConstraints.WEST; 
        
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadingsFNBIB()) {

            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;

        }
        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {

            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;

        }
        
        // The fields are created between the heading rows and the value rows, and the rows below
        // add them to the grid.
        createTextfields();
        
        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel1 = new JLabel(traits.get(0).getTitleGerman());
        gridContainer.add(titleGermanLabel1, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischRF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischLF, gridBagConstraints);
        gridBagConstraints.gridx++;
        // The second increment leaves column 3 empty between the two records.
        gridBagConstraints.gridx++; 
        gridContainer.add(tSphaerischRN, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischLN, gridBagConstraints);
        
        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel2 = new JLabel(traits.get(1).getTitleGerman());
        gridContainer.add(titleGermanLabel2, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischRF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischLF, gridBagConstraints);
        gridBagConstraints.gridx++; 
        gridBagConstraints.gridx++; 
        gridContainer.add(tZylindrischRN, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischLN, gridBagConstraints);
        
        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel3 = new JLabel(traits.get(2).getTitleGerman());
        gridContainer.add(titleGermanLabel3, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tAchseRF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tAchseLF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++; 
        gridContainer.add(tAchseRN, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tAchseLN, gridBagConstraints);
        
        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel5 = new JLabel(traits.get(3).getTitleGerman());
        gridContainer.add(titleGermanLabel5, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tAdditionF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridContainer.add(tAdditionN, gridBagConstraints);

        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel7 = new JLabel(traits.get(4).getTitleGerman());
        gridContainer.add(titleGermanLabel7, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tNVPF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridContainer.add(tNVPN, gridBagConstraints);

        gridBagConstraints.gridx = 0; 
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel8 = new JLabel(traits.get(5).getTitleGerman());
        gridContainer.add(titleGermanLabel8, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tPDF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridContainer.add(tPDN, gridBagConstraints);
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel9 = new JLabel(traits.get(6).getTitleGerman());
        gridContainer.add(titleGermanLabel9, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tPrismaRF, gridBagConstraints);
        
        gridBagConstraints.gridx++;
        gridContainer.add(tPrismaLF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridContainer.add(tPrismaRN, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tPrismaLN, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel10 = new JLabel(traits.get(7).getTitleGerman());
        gridContainer.add(titleGermanLabel10, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tFNF, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridBagConstraints.gridx++;
        gridContainer.add(tFNN, gridBagConstraints);

        // The separator spans seven columns and stretches with the dialog because of weightx and
        // the horizontal fill.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 7;
        gridContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        mainPanel.add(gridContainer);


        // False during construction, because buildSouthPanel runs afterwards and registers the
        // lists itself.
        if (buildComplete) {
            setArrowKeyListeners();
        }
    }
    /**
     * Zero to three digits, empty allowed; there is no range check, so 999 passes and 1000 fails.
     */
    private boolean checkAchse(String value) {
        if (value.matches("[0-9]{0,3}")) {
            return true;
        }
        return false;
    }
    
    /**
     * Commas become dots and spaces are removed before matching. Accepted are an optional sign, up
     * to two digits and a dot with one or two decimals, or a sign and digits alone. Examples:
     * "-1,25" becomes "-1.25" and passes; "+.5", "-" and "" pass; "123" and "1.255" fail.
     */
    private boolean checkSphCyl(String inputValue) {
        String value = inputValue.replace(",", ".").replace(" ", "");
        if (value.matches("([+,-]{0,1})[ ]{0,1}[0-9]{0,2}(\\.[0-9]{1,2})")) {
            return true;
        } else if (value.matches("([+,-]{0,1})[0-9]{0,2}")) {
            return true;
        }

        return false;
    }

    /**
     * Same clean-up, then at most one digit before the optional dot and zero to two after it:
     * "2,50" passes as "2.50", "2." passes, and "10" and "0.125" fail.
     */
    private boolean checkAddition(String inputValue) {
        String value = inputValue.replace(",", ".").replace(" ", "");
        if (value.matches("[+,-]{0,1}[0-9]{0,1}(\\.[0-9]{0,2})")) {
            return true;
        } else if (value.matches("[+,-]{0,1}[0-9]{0,1}")) {
            return true;
        }

        return false;
    }

    /**
     * Zero to three digits, used for NVP and the four prism fields; unlike the sign checks, no
     * commas or spaces are cleaned first, so "1 2" fails.
     */
    private boolean checkNVP(String inputValue) {
        if (inputValue.matches("[0-9]{0,3}")) {
            return true;
        }

        return false;
    }

    /**
     * Only the exact texts N and F pass, in either row; lowercase letters, blanks around the
     * letter and empty text fail.
     */
    private boolean checkFN(String inputValue) {
        if (null != inputValue) {
            switch (inputValue) {
                case "N":
                    return true;
                case "F":
                    return true;
            }
        }

        return false;
    }

    /**
     * Zero to two digits, empty allowed.
     */
    private boolean checkPD(String inputValue) {
        if (inputValue.matches("[0-9]{0,2}")) {
            return true;
        }

        return false;
    }
    
    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        // The field groups here must match the checks wired up in createTextfields, so a new field
        // needs an entry in both places.
        if (field == tSphaerischRF || field == tSphaerischLF || field == tZylindrischRF || field == tZylindrischLF || field == tSphaerischRN || field == tSphaerischLN || field == tZylindrischRN || field == tZylindrischLN) {
            return checkSphCyl(field.getText());
        }
        if (field == tAchseRF || field == tAchseLF || field == tAchseRN || field == tAchseLN) {
            return checkAchse(field.getText());
        }
        if (field == tAdditionF || field == tAdditionN) {
            return checkAddition(field.getText());
        }
        if (field == tNVPF || field == tNVPN || field == tPrismaRF || field == tPrismaLF || field == tPrismaRN || field == tPrismaLN) {
            return checkNVP(field.getText());
        }
        if (field == tPDF || field == tPDN) {
            return checkPD(field.getText());
        }
        if (field == tFNF || field == tFNN) {
            return checkFN(field.getText());
        }
        return true;
    }

    /**
     * Builds both records and runs writeToFallakte in the AUG plus modul routine twice, passing
     * the patient, documentation code, record, date and running number; the F record goes under
     * lfdnr and the N record under lfdnr+1.
     */
    private void save() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);

        // continue today's running number
        if (!lastDataloaded) {
            // Example: today's counter holds 4, so lfdnr becomes 5 for F and 6 for N. An empty
            // answer or a failed read keeps the start value 1 before the increment.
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
            int tmp = lfdnr;
            lfdnr++;
        }

        // With a loaded pair, lfdnr is the F number found by loadLastData, so both records are
        // overwritten in place, for example under 3 and 4.
        returnValue = getFormattedString("F");
        // Quotes in the record are doubled, which is the escape for a quote inside an M string
        // literal; the date goes in unquoted as yyMMdd digits.
        String commandF = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\"" + returnValue.replace("\"", "\"\"") + "\"," + aktdate + "," + lfdnr + ")";
        
        returnValue = getFormattedString("N");
        // tmp keeps the F number so that the catch can undo the increment.
        int tmp = lfdnr;
        lfdnr++;
        // The N command also sets a ^XKO node, keyed by the client's EIO and random id, to that id
        // within the same call as the N write.
        String commandN = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\"" + returnValue.replace("\"", "\"\"") + "\"," + aktdate + "," + lfdnr + ") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\""; 
        
        // A failure is shown and exit() keeps the dialog open. If the F write throws, the N write
        // and the terminal code are skipped.
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), commandF);
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), commandN);
            // The terminal code is sent only after both writes have returned without an exception.
            evaClient.sendEVATerminalCode("X");

        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            // the next save writes the F record under its number again
            lfdnr = tmp;
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Fehler", "Speichern", "Die Daten konnten nicht gespeichert werden.");
        }

    }
    
    // builds the fixed-width record for the far ("F") or near values
    private String getFormattedString(String fn) {

        int i, j;
        int startIndex;
        // Every position that is not written stays blank, so empty fields and the gaps between
        // positions are spaces, and the returned string has exactly maxLen characters.
        char[] tmpArray = new char[maxLen];

        for (i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        String tmp;

        if ("F".equals(fn)) {

            startIndex = stringHelper.getStartIndex(indexSphRe);
            // Positions are 1-based, so start - 1 is the array index; with "1_6" writing begins at
            // index 0. The formatter output must fit its slot, because the loop copies every
            // character without checking the end position or maxLen.
            j = startIndex - 1;
            String tmp1 = stringHelper.formatSphCyl(tSphaerischRF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexSphLi);
            j = startIndex - 1;
            tmp1 = stringHelper.formatSphCyl(tSphaerischLF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexCylRe);
            j = startIndex - 1;
            tmp1 = stringHelper.formatSphCyl(tZylindrischRF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexCylLi);
            j = startIndex - 1;
            tmp1 = stringHelper.formatSphCyl(tZylindrischLF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexAchRe);
            j = startIndex - 1;
            tmp1 = stringHelper.formatAchsePrisma(tAchseRF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexAchLi);
            j = startIndex - 1;
            tmp1 = stringHelper.formatAchsePrisma(tAchseLF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexAdd);
            j = startIndex - 1;
            tmp1 = stringHelper.formatAdd(tAdditionF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexNVP);
            j = startIndex - 1;
            tmp1 = stringHelper.formatNVP(tNVPF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexPD);
            j = startIndex - 1;
            // PD and the F/N marker share formatPDFN, and axis and prism share formatAchsePrisma.
            tmp1 = stringHelper.formatPDFN(tPDF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexPrismaRe);
            j = startIndex - 1;
            tmp1 = stringHelper.formatAchsePrisma(tPrismaRF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexPrismaLi);
            j = startIndex - 1;
            tmp1 = stringHelper.formatAchsePrisma(tPrismaLF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexFN);
            j = startIndex - 1;
            tmp1 = stringHelper.formatPDFN(tFNF.getText());
            for (i = 0; i < tmp1.length(); i++) {
                tmpArray[j] = tmp1.charAt(i);
                j++;
            }

        } else {
            
            // Same slots as the F branch, filled from the N fields, so both records use one
            // layout.
            startIndex = stringHelper.getStartIndex(indexSphRe);
            j = startIndex - 1;
            tmp = stringHelper.formatSphCyl(tSphaerischRN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexSphLi);
            j = startIndex - 1;
            tmp = stringHelper.formatSphCyl(tSphaerischLN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexCylRe);
            j = startIndex - 1;
            tmp = stringHelper.formatSphCyl(tZylindrischRN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexCylLi);
            j = startIndex - 1;
            tmp = stringHelper.formatSphCyl(tZylindrischLN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexAchRe);
            j = startIndex - 1;
            tmp = stringHelper.formatAchsePrisma(tAchseRN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexAchLi);
            j = startIndex - 1;
            tmp = stringHelper.formatAchsePrisma(tAchseLN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexAdd);
            j = startIndex - 1;
            tmp = stringHelper.formatAdd(tAdditionN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexNVP);
            j = startIndex - 1;
            tmp = stringHelper.formatNVP(tNVPN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexPD);
            j = startIndex - 1;
            tmp = stringHelper.formatPDFN(tPDN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexPrismaRe);
            j = startIndex - 1;
            tmp = stringHelper.formatAchsePrisma(tPrismaRN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexPrismaLi);
            j = startIndex - 1;
            tmp = stringHelper.formatAchsePrisma(tPrismaLN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }

            startIndex = stringHelper.getStartIndex(indexFN);
            j = startIndex - 1;
            tmp = stringHelper.formatPDFN(tFNN.getText());
            for (i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }
        }

        return new String(tmpArray);
    }

    /**
     * Null counts as cancel. The plugin is closed and the dialog disposed in both cases, except
     * when saving failed.
     */
    private void exit(ActionEnum actionEnum) {
        if ((null != actionEnum) && (actionEnum == ActionEnum.SAVE)) {
            // Reset before each attempt so that a failure from an earlier click does not block
            // this one.
            saveFailed = false;
            save();
            if (saveFailed) {
                return;
            }
        } else {
            // A cancel leaves the record empty.
            returnValue = "";
        }
        // The plugin is closed before the dialog is disposed, and dispose() ends the blocking
        // setVisible call in the constructor.
        evaClient.closeActivePlugin();
        dispose();
    }
    
    /**
     * Tab order runs down each column: right sphere, cylinder and axis, then the same on the left,
     * then the single-value F fields; N follows in the same pattern, then the two buttons. The
     * policy wraps at both ends and skips disabled or non-focusable components; if none qualifies,
     * focus stays where it is.
     */
    private void setFocusOrder() {
        ArrayList<JComponent> componentsList = new ArrayList<>(14);
        componentsList.add(tSphaerischRF);
        componentsList.add(tZylindrischRF);
        componentsList.add(tAchseRF);
        
        componentsList.add(tSphaerischLF);
        componentsList.add(tZylindrischLF);
        componentsList.add(tAchseLF);
        
        componentsList.add(tAdditionF);
        componentsList.add(tNVPF);
        componentsList.add(tPDF);
        componentsList.add(tPrismaRF);
        componentsList.add(tPrismaLF);
        componentsList.add(tFNF);
        
        componentsList.add(tSphaerischRN);
        componentsList.add(tZylindrischRN);
        componentsList.add(tAchseRN);
        componentsList.add(tSphaerischLN);
        componentsList.add(tZylindrischLN);
        componentsList.add(tAchseLN);
        
        componentsList.add(tAdditionN);
        componentsList.add(tNVPN);
        componentsList.add(tPDN);
        componentsList.add(tPrismaRN);
        componentsList.add(tPrismaLN);
        componentsList.add(tFNN);
        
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
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++) {
                    // Example with 26 entries: after cancelButton at index 25 comes (25+0+1)%26 =
                    // 0, the first sphere field. A component not in the list has index -1 and is
                    // followed by index 0.
                    Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }
                return component;
            }

            @Override
            public Component getComponentBefore(Container focusCycleRoot, Component component) {
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++) {
                    // Adding the size keeps the dividend non-negative: before index 0 comes
                    // (26+0-0-1)%26 = 25, the cancel button. For a component not in the list,
                    // index -1 gives 24, the save button.
                    Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());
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
     * Builds the north, main and south panels in that order, then binds the function and
     * navigation keys on the root pane for the whole window. The south panel must come after the
     * main panel; see buildSouthPanel.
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
        // Two nested 5-pixel empty borders give a 10-pixel margin on each side.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);

        add(container);

        // The key actions move focus through this manager, which follows the policy set in
        // setFocusOrder.
        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();


        String f2Pushed = "F2Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), f2Pushed);
        rootPane.getActionMap().put(f2Pushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The list is copied before iterating. The action only acts when the focus owner
                // is one of the listed fields, and only the sphere and cylinder fields change:
                // their text is replaced by the result of stringHelper.addValue with a step of
                // 0.25.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (component instanceof JTextField && (possibleAddJComponents.contains(component))) {
                            double toAdd = ADDVALUE;
                            ((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(), toAdd));
                        }
                        break;
                    }
                }
            }
        });

        String f3Pushed = "F3Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), f3Pushed);
        rootPane.getActionMap().put(f3Pushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (component instanceof JTextField && (possibleAddJComponents.contains(component))) {
                            // F3 passes the negative step to the same helper.
                            double toAdd = -ADDVALUE;
                            ((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(), toAdd));
                        }
                        break;
                    }
                }
            }
        });

        String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter moves to the next component only when a listed field or button owns the
                // focus. The move is queued so that it runs after this key event, and leaving a
                // field this way runs its focusLost check.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }
            }
        });

        String shiftEnterPushed = "ShiftEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shift+Enter moves back from any focus owner, without the list check that the
                // other bindings use.
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });

        // The down arrow acts like Enter and moves forward.
        String arrowDownPushed = "ArrowDownPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
        rootPane.getActionMap().put(arrowDownPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }
            }
        });

        // The up arrow moves back, but only from a listed component.
        String arrowUpPushed = "ArrowUpPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
        rootPane.getActionMap().put(arrowUpPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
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

        // F5 empties the focused text field; focus stays, so no check runs until the field is
        // left. Empty text passes every check except checkFN.
        String f5Pushed = "F5Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);
        rootPane.getActionMap().put(f5Pushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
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
     * Button action for saving, which Alt+S triggers through the mnemonic and F9 through doClick.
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
            // A keyboard save leaves focus in the field, so its focusLost check has not run yet;
            // this catches an invalid value before save() is reached.
            if (owner instanceof JTextField && !isValidInput((JTextField) owner)) {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            exit(ActionEnum.SAVE);
        }
    }

    /**
     * Button action that closes without writing, also reachable with Alt+C.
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
     * Queued with invokeLater from the focus listeners, so the focus is taken back after the
     * transfer that caused focusLost has finished rather than during it.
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
     * Holder for a component with a name, type, regex and value; setName and setType trim their
     * argument, so passing null to either throws NullPointerException.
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
            return ("N = " + name)
                    + "\n\tR = " + regex
                    + "\n\tT = " + type
                    + "\n\tV = " + value.replace("\u001f", " ++ ");
        }
    }
}
