/*
 * Shows a modal form with paired right/left values (sph, cyl, axis), NVP, PD, two prism values
 * and, for module KOL only, a far/near flag, and stores them as one fixed-width string in the
 * patient record through M commands on the connector. The constructor reads the column positions
 * for the module from ^PRM and builds the grid and key bindings. It then reads the newest stored
 * record from ^SD and, for a parameter starting with K on the same day, fills the fields from it.
 * Each field is checked when it loses focus. Saving packs the texts into their columns with
 * getFormattedString and sends them to writeToFallakte. The index strings and maxLen are shared by
 * reading and writing, and lastDataloaded and lfdnr carry state from loading to saving.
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
import java.awt.event.InputEvent;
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
import javax.swing.border.Border;

import util.Misc;

/**
 * Refraktionsbefund (FEB)
 */
@Deprecated
public class FEBDialog extends JDialog {

    /**
     * The evacliant instance
     */
    private final EVAClientInterface evaClient;
    /**
     * The logger instance
     */
    private static Logger logger;
    /**
     * The return value to be written into the patients record.
     */
    private String returnValue;
    /**
     * The container which is added to the dialog.
     */
    private JPanel container;
    /**
     * The north panel (currently empty).
     */
    private JPanel northPanel;
    /**
     * The main panel which contains the input fields.
     */
    private JPanel mainPanel;
    /**
     * The south panel which contains the buttons.
     */
    private JPanel southPanel;
    /**
     * The cancel button
     */
    private JButton cancelButton;
    /**
     * The save button
     */
    private JButton saveButton;
    /**
     * The sph re. textfield
     */
    private JTextField tSphaerischR;
    /**
     * The sph li. textfield
     */
    private JTextField tSphaerischL;
    /**
     * The cyl re. textfield
     */
    private JTextField tZylindrischR;
    /**
     * The cyl li. textfield
     */
    private JTextField tZylindrischL;
    /**
     * The ach re. textfield
     */
    private JTextField tAchseR;
    /**
     * The ach li. textfield
     */
    private JTextField tAchseL;
    /**
     * The nvp textfield
     */
    private JTextField tNVP;
    /**
     * The pd textfield
     */
    private JTextField tPD;
    /**
     * The prisma li textfield
     */
    private JTextField tPrismaL;
    /**
     * The prisma re textfield
     */
    private JTextField tPrismaR;
    /**
     * The fern- / nahwert textfield
     */
    private JTextField tFN;
    /**
     * The traits describing the input rows
     */
    private final ArrayList<TraitAugenMedizin> traits;

    /**
     * Tells exit which path to take: SAVE builds and writes the record and closes only if the
     * write worked; CANCEL clears returnValue and closes.
     */
    enum ActionEnum {
        SAVE, CANCEL
    }
    /**
     * The List of JComponents
     */
    private final LinkedList<JComponent> inputJComponents = new LinkedList<>();
    /**
     * The four sph and cyl fields, filled by setArrowKeyListeners; only a focused member of this
     * list is changed by F2/F3 in steps of 0.25.
     */
    private final LinkedList<JComponent> possibleAddJComponents = new LinkedList<>();
    /**
     * True once loadLastData has parsed a stored record; the constructor resets it to false unless
     * that record is shown. save reuses lfdnr while it is true and looks up a new number while it
     * is false.
     */
    private boolean lastDataloaded = false;
    /**
     * Set at the end of buildSouthPanel. buildMainPanel calls setArrowKeyListeners only when this
     * is true, because the arrow list also holds the buttons, which do not exist during the first
     * build.
     */
    private boolean buildComplete = false;
    /**
     * True when the last write of save() failed; exit() then keeps the dialog open.
     */
    private boolean saveFailed = false;
    /**
     * Replaced by the constructor argument; used as the ^PRM and ^SD subscript, in the header text
     * and in the routine name AUG<modul>.
     */
    private String modul = "FEB";
    /**
     * Column positions have the form start_end, and the end value is read as the last position of
     * the field. The default 1_6 covers six characters, the width of a value like +00.00; 15_17
     * gives the three characters of an axis value. loadConfiguration can replace each default.
     */
    private String indexSphRe = "1_6";
    private String indexCylRe = "8_13";
    private String indexAchRe = "15_17";
    private String indexSphLi = "20_25";
    private String indexCylLi = "27_32";
    private String indexAchLi = "34_36";
    private String indexNVP = "52_56";
    private String indexPD = "60_61";
    private String indexPrismaRe = "64_68";
    private String indexPrismaLi = "71_75";
    /**
     * Has no default and is loaded only for KOL; every read of it is guarded by the same KOL
     * check, so it stays null for other modules.
     */
    private String indexFN;
    /**
     * Record length. It stays 80 when loadConfiguration fails before its last step; otherwise it
     * is the largest end position, which is 75 with the defaults (Prisma left 71_75).
     */
    private int maxLen = 80;
    /**
     * Trimmed slices of the last stored record, set by loadLastData and copied into the fields by
     * showLastValues.
     */
    private String valueSphRe;
    private String valueCylRe;
    private String valueAchRe;
    private String valueSphLi;
    private String valueCylLi;
    private String valueAchLi;
    private String valueNVP;
    private String valuePD;
    private String valuePrismaLi;
    private String valuePrismaRe;
    private String valueFN;
    /**
     * The last record date as dd.MM.yyyy, built in loadLastData; lastDatadatum keeps the raw
     * yyMMdd text from ^SD.
     */
    private String lastDatadatumStr;
    private String lastDatadatum;
    private StringHelper stringHelper;
    /**
     * Sequence number of an entry within one day and module; the constructor sets 1, loadLastData
     * may replace it with the stored one, and save either reuses it or sets the next free one.
     */
    private Integer lfdnr;

    /**
     * The order of the steps matters: configuration before loading, because parsing needs the
     * positions and maxLen; components before showLastValues and setFocusOrder, because both use
     * the fields. The last call, setVisible on a modal dialog, does not return until the dialog is
     * disposed.
     */
    public FEBDialog(final EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {
        // The second argument makes the dialog modal to the main frame.
        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
        // The logger field is static, so each new dialog overwrites it for all instances.
        FEBDialog.logger = evaClient.getLogger();
        this.modul = modul;
        this.lfdnr = 1;
        this.stringHelper = new StringHelper();
        String[] parametersArray = null;
        // An empty parameter string leaves the array null; parameters itself must not be null,
        // since length() and startsWith are called on it.
        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }
        // title: header of the modul and the current date
        SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = dtf.format(dateObj);
        // The title is the module header followed by today's date as dd.MM.yyyy.
        String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
        this.setTitle(title);

        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null) {
            this.setIconImages(imageList);
        }
        // Closing from the window frame still goes through windowClosing, so exit(CANCEL) runs and
        // closes the active plugin before the dispose.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        // buildMainPanel reads traits 0 to 5, and trait 6 for KOL, so the list for the module must
        // hold that many entries.
        traits = StringProviderAugenMedizin.provideTraits(modul);
        loadConfiguration();
        initComponents();      
        
        // Always reads the last record; the values reach the fields only in the branch below.
        loadLastData();
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        // Fields are filled only when the parameters start with K and the newest stored date, in
        // yyMMdd, equals today's date in the same format. A record from an earlier day is read but
        // not shown.
        if (parameters.startsWith("K") && aktdate.equals(this.lastDatadatum)) {
            showLastValues();
        } else {
            // With the flag false, save looks up a new sequence number instead of reusing the one
            // just read.
            lastDataloaded = false;
        }
        // pack sets the preferred size first, so the minimum size set below equals the packed size
        // and the dialog cannot shrink beneath it.
        pack();
        setFocusOrder();
        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        Misc.unifyComponentSize(new JComponent[]{saveButton, cancelButton});
        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{cancelButton});
        // Asked for before setVisible, so the first sph field holds the focus when the window
        // appears.
        tSphaerischR.requestFocusInWindow();
        setVisible(true);
    }

    /**
     * Reads each column position for the module from ^PRM, with the current value as fallback for
     * orDefault, and turns the stored separator $& into the _ used by the parsers. Prism and FN
     * come from the AUGENNEU branch, the others from AUGEN. A remote or M error stops the
     * remaining reads, so later fields keep their defaults and maxLen stays unchanged.
     */
    private void loadConfiguration() {
        try {
            //werte rechts
            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RSPH\"))";
            // $G returns an empty string for a missing node; the field's own default is passed to
            // orDefault as the alternative.
            indexSphRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphRe);
            indexSphRe = indexSphRe.replace("$&", "_");
            // werte links
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LSPH\"))";
            indexSphLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphLi);
            indexSphLi = indexSphLi.replace("$&", "_");
            // werte rechts
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RCYL\"))";
            indexCylRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylRe);
            indexCylRe = indexCylRe.replace("$&", "_");
            // werte links
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LCYL\"))";
            indexCylLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylLi);
            indexCylLi = indexCylLi.replace("$&", "_");
            // werte rechts
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RACH\"))";
            indexAchRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchRe);
            indexAchRe = indexAchRe.replace("$&", "_");
            // werte links
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LACH\"))";
            indexAchLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchLi);
            indexAchLi = indexAchLi.replace("$&", "_");
            // NVP
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"NVP\"))";
            indexNVP = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexNVP);
            indexNVP = indexNVP.replace("$&", "_");
            // PD
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"PD\"))";
            indexPD = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPD);
            indexPD = indexPD.replace("$&", "_");
            // Prisma
            // werte rechts
            command = "W $G(^PRM(\"AUGENNEU\",\"" + modul + "\",\"RPRI\"))";
            indexPrismaRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPrismaRe);
            indexPrismaRe = indexPrismaRe.replace("$&", "_");
            // Prisma
            // werte links
            command = "W $G(^PRM(\"AUGENNEU\",\"" + modul + "\",\"LPRI\"))";
            indexPrismaLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexPrismaLi);
            indexPrismaLi = indexPrismaLi.replace("$&", "_");
            // FN
            if ("KOL".equals(modul)) {
                command = "W $G(^PRM(\"AUGENNEU\",\"" + modul + "\",\"FN\"))";
                // No fallback is given here; whatever the server returns becomes indexFN.
                indexFN = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                indexFN = indexFN.replace("$&", "_");
            }
            // Runs only after all reads worked, since it parses every index string; a value
            // without a number after _ throws NumberFormatException, which is not caught here.
            this.maxLen = getMaxLen();
        } catch (RemoteException ex) {
            // Only the message is logged; the dialog goes on with the positions read so far.
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * int-Zahl zurückgeben, die angibt, wie lang der String für den Befund ist
     * (=maximaler Endindex)
     *
     * @return die Länge des Befund-Strings
     */
    private int getMaxLen() {
        // Takes the end position of each field (text after the first _) and keeps the largest.
        // With the defaults the ends are 6, 25, 13, 32, 17, 36, 56, 61, 75 and 68, giving 75. A
        // string without _ is parsed whole, since indexOf gives -1 and substring(0) follows.
        int tmp = Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1));
        if (tmp < Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_") + 1));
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
        // FN takes part only for KOL; for other modules indexFN is null and the short-circuit
        // keeps it from being parsed.
        if ("KOL".equals(modul) && tmp < Integer.parseInt(indexFN.substring(indexFN.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexFN.substring(indexFN.indexOf("_") + 1));
        }
        return tmp;
    }

    /**
     * Copies the values parsed by loadLastData into the fields. It does nothing when no record was
     * loaded, so fields keep their defaults, for example the - in the cyl fields.
     */
    private void showLastValues() {
        // When true, all value fields were set together in loadLastData, so none of them is null
        // here; valueFN is set only for KOL, matching the check below.
        if (lastDataloaded) {
            tAchseL.setText(valueAchLi.trim());
            tAchseR.setText(valueAchRe.trim());
            tSphaerischL.setText(valueSphLi.trim());
            tSphaerischR.setText(valueSphRe.trim());
            tNVP.setText(valueNVP.trim());
            tPD.setText(valuePD.trim());
            tZylindrischL.setText(valueCylLi.trim());
            tZylindrischR.setText(valueCylRe.trim());
            tPrismaL.setText(valuePrismaLi.trim());
            tPrismaR.setText(valuePrismaRe.trim());
            if ("KOL".equals(modul)) {
                tFN.setText(valueFN.trim());
            }
        }
    }

    /**
     * Reads three ^SD nodes in turn: the newest date for the module, the sequence number stored
     * under module+date, and the record under module+date and that number. It then cuts each field
     * from the record by its column positions. An empty date means no record, and the flag stays
     * false. Only remote and M errors are caught; an unparsable date or number throws out of the
     * constructor.
     */
    private void loadLastData() {
        try {
            // get last date
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
            // The patient ID is placed unquoted in the subscript, while the module is quoted.
            lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            // if exists load it
            if (lastDatadatum != null && !lastDatadatum.isEmpty()) {

                // The stored date must be exactly six digits yyMMdd, or LocalDate.parse throws
                // DateTimeParseException.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();
                // LocalDate.toString gives yyyy-MM-dd; characters 8-10, 5-7 and 0-4 are the day,
                // month and year, rearranged into dd.MM.yyyy.
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";
                // This number is kept in lfdnr, so a later save with the record shown refers to
                // the same entry; an empty node here throws NumberFormatException.
                lfdnr = Integer.valueOf(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command));
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";
                // The record is the fixed-width string that getFormattedString wrote, so the same
                // index strings and maxLen are needed to cut it.
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                // get the values
                valueSphRe = stringHelper.getSubstr(values, indexSphRe, maxLen).trim();
                valueSphLi = stringHelper.getSubstr(values, indexSphLi, maxLen).trim();
                valueCylRe = stringHelper.getSubstr(values, indexCylRe, maxLen).trim();
                valueCylLi = stringHelper.getSubstr(values, indexCylLi, maxLen).trim();
                valueAchRe = stringHelper.getSubstr(values, indexAchRe, maxLen).trim();
                valueAchLi = stringHelper.getSubstr(values, indexAchLi, maxLen).trim();
                valueNVP = stringHelper.getSubstr(values, indexNVP, maxLen).trim();
                valuePD = stringHelper.getSubstr(values, indexPD, maxLen).trim();
                valuePrismaLi = stringHelper.getSubstr(values, indexPrismaLi, maxLen).trim();
                valuePrismaRe = stringHelper.getSubstr(values, indexPrismaRe, maxLen).trim();
                if ("KOL".equals(modul)) {
                    valueFN = stringHelper.getSubstr(values, indexFN, maxLen).trim();
                }
                // Set only after every field was cut, so a failure midway leaves the flag false.
                lastDataloaded = true;
            }
        } catch (RemoteException ex) {
            // The flag stays false, and save treats the case like a first entry of the day.
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Creates the buttons and key bindings and then the arrow-key list. That list needs the
     * buttons, so this must run after buildMainPanel, as initComponents does.
     */
    private void buildSouthPanel() {
        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);
        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);
        String key = "SAVE";
        // F9 works anywhere in the window and clicks the save button, so SaveAction runs the same
        // checks as a mouse click.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        rootPane.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // doClick goes through the button's action, SaveAction, not straight to exit.
                saveButton.doClick();
            }
        });
        String key1 = "CLOSE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        // Escape is bound for the whole window and also for the root pane when it holds the focus
        // itself; both lead to exit(CANCEL).
        getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        // Arrow wiring is done here, once the buttons exist.
        setArrowKeyListeners();
        // From now on a rebuild of the main panel re-registers the arrow keys itself.
        buildComplete = true;
    }

    private void setArrowKeyListeners() {
        // Ten input fields plus two buttons, and one more slot for the FN field in module KOL.
        int anzahl = 12;
        if ("KOL".equals(modul)) {
            anzahl++;
        }
        JComponent[] components = new JComponent[anzahl];

        components[0] = tSphaerischR;
        components[1] = tSphaerischL;
        components[2] = tZylindrischR;
        components[3] = tZylindrischL;
        components[4] = tAchseR;
        components[5] = tAchseL;
        components[6] = tNVP;
        components[7] = tPD;
        components[8] = tPrismaL;
        components[9] = tPrismaR;
        // For KOL the FN field sits before the buttons, so the buttons move up by one slot.
        if ("KOL".equals(modul)) {
            components[10] = tFN;
            components[11] = saveButton;
            components[12] = cancelButton;
        } else {
            components[10] = saveButton;
            components[11] = cancelButton;
        }

        // Slots 0 to 3 are the two sph and the two cyl fields, the only ones F2 and F3 change.
        this.possibleAddJComponents.add(components[0]);
        this.possibleAddJComponents.add(components[1]);
        this.possibleAddJComponents.add(components[2]);
        this.possibleAddJComponents.add(components[3]);
        // The array order here is right then left per row, which differs from the Tab order in
        // setFocusOrder.
        Misc.addArrowKeyListener(components);
        for (int i = 0; i < anzahl; i++) {
            this.inputJComponents.add(components[i]);
        }
        // The first entry is the right sph field.
        this.inputJComponents.getFirst().requestFocusInWindow();
    }

    /**
     * Left empty; the north panel stays empty but is still added to the layout.
     */
    private void buildNorthPanel() {
    }

    /**
     * Builds a GridBag grid: a heading row, then one row per trait with its label in column 0 and
     * the right and left fields in columns 1 and 2, single fields in column 1, and the FN row only
     * for KOL. gridx is reset to 0 and gridy raised at the start of each row, and the shared
     * constraints carry anchor and insets to every cell. Each field gets a focus listener that
     * checks its format when the focus leaves it.
     */
    private void buildMainPanel() {
        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        gridContainer.setLayout(gridLayout);
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Each heading takes the next column in row 0, so the number of headings sets how many
        // columns the heading row spans.
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {
            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;
        }
        // Row 1
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        // Trait index 0 labels the first row; the rows use trait indexes 0 to 5 in order, and 6
        // for KOL.
        JLabel titleGermanLabel1 = new JLabel(traits.get(0).getTitleGerman());
        gridContainer.add(titleGermanLabel1, gridBagConstraints);
        tSphaerischR = new JTextField(7);
        tSphaerischL = new JTextField(7);
        // Temporary focus losses, for example to another window, are ignored. On a lasting loss
        // with bad text, a warning is shown and FocusGrabber is queued, because a focus request
        // made inside focusLost would be overridden by the transfer still in progress. The same
        // scheme is used for every field below.
        tSphaerischR.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkSphCyl(tSphaerischR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "sphärisch rechts",
                            "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tSphaerischR));
                }
            }
        });
        tSphaerischL.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkSphCyl(tSphaerischL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "sphärisch links",
                            "Bitte geben Sie den Wert im Format +/- 00.00 ein.");

                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tSphaerischL));
                }
            }
        });
        // The right field goes to column 1 and the left field to column 2, under the matching
        // headings.
        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tSphaerischL, gridBagConstraints);
        // Row 2
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel2 = new JLabel(traits.get(1).getTitleGerman());
        gridContainer.add(titleGermanLabel2, gridBagConstraints);
        // Cyl fields start with -, which passes checkSphCyl as a sign with no digits.
        tZylindrischR = new JTextField("-", 7);
        tZylindrischL = new JTextField("-", 7);
        tZylindrischR.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkSphCyl(tZylindrischR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "zylindrisch rechts",
                            "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tZylindrischR));
                }
            }
        });
        tZylindrischL.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkSphCyl(tZylindrischL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "zylindrisch links",
                            "Bitte geben Sie den Wert im Format +/- 00.00 ein.");

                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tZylindrischL));
                }
            }
        });
        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tZylindrischL, gridBagConstraints);

        // Row 3
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel3 = new JLabel(traits.get(2).getTitleGerman());
        gridContainer.add(titleGermanLabel3, gridBagConstraints);
        // Axis fields start empty; an empty text passes checkAchse.
        tAchseR = new JTextField("", 5);
        tAchseL = new JTextField("", 5);
        tAchseR.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkAchse(tAchseR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "Achse rechts",
                            "Bitte geben Sie den Wert im Format 000 ein.");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tAchseR));
                }
            }
        });
        tAchseL.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkAchse(tAchseL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "Achse links",
                            "Bitte geben Sie den Wert im Format 000 ein.");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tAchseL));
                }
            }
        });
        gridBagConstraints.gridx++;
        gridContainer.add(tAchseR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tAchseL, gridBagConstraints);

        // Row 4
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel7 = new JLabel(traits.get(3).getTitleGerman());
        gridContainer.add(titleGermanLabel7, gridBagConstraints);
        // The NVP row has one field, in column 1.
        tNVP = new JTextField("", 4);
        tNVP.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkNVP(tNVP.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "NVP",
                            "");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tNVP));
                }
            }
        });
        gridBagConstraints.gridx++;
        gridContainer.add(tNVP, gridBagConstraints);

        // Row 5
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel8 = new JLabel(traits.get(4).getTitleGerman());
        gridContainer.add(titleGermanLabel8, gridBagConstraints);
        tPD = new JTextField("", 2);
        tPD.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkPD(tPD.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "PD",
                            "");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tPD));
                }
            }
        });
        gridBagConstraints.gridx++;
        gridContainer.add(tPD, gridBagConstraints);

        // Row 6
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel9 = new JLabel(traits.get(5).getTitleGerman());
        gridContainer.add(titleGermanLabel9, gridBagConstraints);
        // Prism fields are checked with checkNVP, so they take zero to three digits.
        tPrismaL = new JTextField("", 3);
        tPrismaR = new JTextField("", 3);
        tPrismaL.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Left prism field; it is placed in column 2 further down, after the right one.
                if (!e.isTemporary() && !checkNVP(tPrismaL.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "Prisma links",
                            "");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tPrismaL));
                }
            }
        });
        tPrismaR.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary() && !checkNVP(tPrismaR.getText())) {
                    EvaOkDialog.getInstance(evaClient).showDialog(
                            evaClient.getMainFrame(),
                            null,
                            JOptionPane.WARNING_MESSAGE,
                            "Formatfehler",
                            "Prisma rechts",
                            "");
                    // necessary, if textfield shall not be left
                    SwingUtilities.invokeLater(new FocusGrabber(tPrismaR));
                }
            }
        });
        // Unlike the pairs above, the right prism field is created second but still placed first,
        // in column 1.
        gridBagConstraints.gridx++;
        gridContainer.add(tPrismaR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tPrismaL, gridBagConstraints);

        // Row 7
        if ("KOL".equals(modul)) {
            // tFN is created only here, so it stays null for other modules; isValidInput and the
            // other users handle or guard that.
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;
            JLabel titleGermanLabel10 = new JLabel(traits.get(6).getTitleGerman());
            gridContainer.add(titleGermanLabel10, gridBagConstraints);
            tFN = new JTextField("", 3);
            tFN.addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    if (!e.isTemporary() && !checkFN(tFN.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(
                                evaClient.getMainFrame(),
                                null,
                                JOptionPane.WARNING_MESSAGE,
                                "Formatfehler",
                                "Fern- / Nahwerte",
                                "");
                        // necessary, if textfield shall not be left
                        SwingUtilities.invokeLater(new FocusGrabber(tFN));
                    }
                }
            });
            gridBagConstraints.gridx++;
            gridContainer.add(tFN, gridBagConstraints);
        }
        // separator below the input rows
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        // The separator spans five columns and stretches horizontally across the grid's width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;
        mainPanel.add(gridContainer);
        // False during the first build, because buildSouthPanel does the wiring once the buttons
        // exist; true only if this method runs again later.
        if (buildComplete) {
            setArrowKeyListeners();
        }
    }

    /**
     * Accepts exactly N or F; an empty text or null fails, so once FN loses focus it cannot be
     * left empty.
     */
    private boolean checkFN(String inputValue) {
        if (null != inputValue) {
            switch (inputValue) {
                case "N":
                    return true;
                case "F":
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private boolean checkAchse(String value) {
        // Zero to three digits, empty included; no range is checked, so 999 passes and 1000 fails.
        return value.matches("[0-9]{0,3}");
    }

    /**
     * Commas become dots and all spaces are dropped first. The first pattern takes an optional
     * sign, up to two digits and a dot with one or two decimals: -1,25 becomes -1.25 and passes,
     * and .5 passes too. The second takes a sign with up to two digits and no dot: +2, - and the
     * empty text pass, 123 fails. A text ending in a dot such as 1. fails both.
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
	 * Zero to three digits, empty included; used for NVP and both prism fields.
	 */
	private boolean checkNVP(String inputValue) {
        return inputValue.matches("[0-9]{0,3}");
    }

	/**
	 * Zero to two digits, empty included.
	 */
	private boolean checkPD(String inputValue) {
        return inputValue.matches("[0-9]{0,2}");
    }

    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        // Compares references, so only the dialog's own fields match; each group uses the same
        // check as its focus listener.
        if (field == tSphaerischR || field == tSphaerischL || field == tZylindrischR || field == tZylindrischL) {
            return checkSphCyl(field.getText());
        }
        if (field == tAchseR || field == tAchseL) {
            return checkAchse(field.getText());
        }
        // The prism fields share the NVP rule, as in their focus listeners.
        if (field == tNVP || field == tPrismaR || field == tPrismaL) {
            return checkNVP(field.getText());
        }
        if (field == tPD) {
            return checkPD(field.getText());
        }
        // For modules without FN, tFN is null and no real field equals it.
        if (field == tFN) {
            return checkFN(field.getText());
        }
        // Buttons and any other component pass.
        return true;
    }

    /**
     * Chooses the sequence number and sends one M line that calls writeToFallakte^AUG<modul> with
     * patient, documentation code, record text, today's date and number, then sets an ^XKO node to
     * the random ID. After a successful call, the terminal gets X; any remote or M error sets
     * saveFailed instead, which exit checks.
     */
    private void save() {
        // get systemdate
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        // get latest datadate and lfdnummer
        // if last data not were loaded -> find free lfd-Number 
        if (!lastDataloaded) {
            // The number is reset and then raised by one after the lookup: with nothing stored for
            // today it becomes 2, and with a stored 3 it becomes 4.
            this.lfdnr = 1;
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate + "\"))";
            try {
                // Lookup errors are logged and ignored, so the number then comes from the reset
                // value.
                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                // Any non-empty answer must be an integer or valueOf throws, and that exception is
                // not caught here.
                if (!tmp.isEmpty()) {
                    this.lfdnr = Integer.valueOf(tmp);
                }
            } catch (RemoteException ex) {
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE,
                        null, ex);
            } catch (MumpsExecuteException ex) {
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE,
                        null, ex);
            }
            // When the last record was loaded and shown, this block is skipped and the number read
            // in loadLastData is used unchanged.
            this.lfdnr++;
        }

        // quotes inside the M string literal are doubled
        String command = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID()
                + ",\"" + evaClient.getDokumentationsKuerzel()
                + "\",\"" + returnValue.replace("\"", "\"\"")
                + "\"," + aktdate
                + "," + lfdnr
                + ") S ^XKO(\"K\",\"" + evaClient.getEIO()
                + "\",\"XKOPF_" + evaClient.getEvaRandomID()
                + "\")=\"" + evaClient.getEvaRandomID()
                + "\"";
        // Reset before each attempt, so a retry after an earlier failure starts clean.
        saveFailed = false;
        try {
            // The call and the ^XKO assignment run as one command, so an M error affects both.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    command);
            // Sent only if the command did not throw.
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException ex) {
            // saveFailed makes exit keep the dialog open with the user's input.
            logger.log(Level.SEVERE, ex.getMessage());
            saveFailed = true;
        } catch (MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            saveFailed = true;
        }
    }

    /**
     * Left-justifies and pads to five characters: 12 becomes 12 followed by three spaces; longer
     * text is not cut.
     */
    private String formatNVP(String value) {
        return String.format("%-5s", value);
    }

    /**
     * Pads to two characters on the right; a one-digit PD such as 6 becomes 6 and a space.
     */
    private String formatPD(String value) {
        return String.format("%-2s", value);
    }

    /**
     * get the String to be written into the patients record
     *
     * @return the fixed-width record string
     */
    private String getFormattedString() {
        // Starts from maxLen spaces, so positions no field uses, and fields left empty, stay blank
        // in the stored record.
        char[] tmpArray = new char[maxLen];
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        // Each field is copied from its start position minus one, turning a 1-based column into an
        // array offset. The copy is not bounded by the end position, so a longer formatted value
        // runs into the next columns, and past maxLen the write throws
        // ArrayIndexOutOfBoundsException.
        int startIndex = stringHelper.getStartIndex(indexSphRe);
        int j = startIndex - 1;
        String tmp = stringHelper.formatSphCyl(tSphaerischR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexSphLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tSphaerischL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexCylRe);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tZylindrischR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexCylLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tZylindrischL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexAchRe);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tAchseR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexAchLi);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tAchseL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexNVP);
        j = startIndex - 1;
        tmp = stringHelper.formatNVP(tNVP.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexPD);
        j = startIndex - 1;
        tmp = stringHelper.formatPDFN(tPD.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexPrismaRe);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tPrismaR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexPrismaLi);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tPrismaL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        // FN goes in only for KOL, the only module where indexFN and tFN are set.
        if ("KOL".equals(modul)) {
            startIndex = stringHelper.getStartIndex(indexFN);
            j = startIndex - 1;
            tmp = stringHelper.formatPDFN(tFN.getText());
            for (int i = 0; i < tmp.length(); i++) {
                tmpArray[j] = tmp.charAt(i);
                j++;
            }
        }

        // The result is exactly maxLen characters, the layout loadLastData expects when it cuts
        // the record again.
        return new String(tmpArray);
    }

    /**
     * returnValue must be built before save(), which embeds it in the M command. Both paths close
     * the plugin and dispose the dialog, which ends the modal setVisible call in the constructor,
     * except when the save fails; the dialog then stays open.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            // Built before save, which reads returnValue; reordering these lines would send a
            // stale or null value.
            returnValue = getFormattedString();
            save();
            // On failure the method returns before closing, so the user can try again or cancel.
            if (saveFailed) {
                EvaOkDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        JOptionPane.ERROR_MESSAGE,
                        "Fehler",
                        "Speichern",
                        "Der Befund konnte nicht gespeichert werden.");
                return;
            }
        } else {
            // Cancel stores an empty result and writes nothing.
            returnValue = "";
        }
        this.evaClient.closeActivePlugin();
        // Disposing the modal dialog ends the blocked setVisible call in the constructor.
        this.dispose();
    }

    /**
     * Sets the Tab order: the whole right column (sph, cyl, axis), then the left column, then NVP,
     * PD, prism right and left, FN for KOL, save and cancel. The fields are read once here, so
     * this must run after initComponents.
     */
    private void setFocusOrder() {
        ArrayList<JComponent> componentsList = new ArrayList<>(14);
        componentsList.add(tSphaerischR);
        componentsList.add(tZylindrischR);
        componentsList.add(tAchseR);
        componentsList.add(tSphaerischL);
        componentsList.add(tZylindrischL);
        componentsList.add(tAchseL);
        componentsList.add(tNVP);
        componentsList.add(tPD);
        componentsList.add(tPrismaR);
        componentsList.add(tPrismaL);
        if ("KOL".equals(modul)) {
            componentsList.add(tFN);
        }
        componentsList.add(saveButton);
        componentsList.add(cancelButton);
        // Both directions wrap around with modulo and skip disabled or unfocusable entries. If
        // none qualifies, the given component is returned.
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
            public Component getComponentAfter(Container focusCycleRoot,
                    Component component) {
                // For a component not in the list indexOf gives -1, so the forward search starts
                // with the first entry.
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++) {
                    // Example with 12 entries from index 11 (cancel): i = 0 gives (11 + 0 + 1) %
                    // 12 = 0, the right sph field.
                    Component listComponent = componentsList.get(((componentIndex + i + 1) % componentsList.size()));
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }

                }
                return component;
            }

            @Override
            public Component getComponentBefore(Container focusCycleRoot,
                    Component component) {
                // With an unknown component (-1), the backward search starts at the second-to-last
                // entry.
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++) {
                    // Adding the size first keeps the value non-negative: from index 0 with 12
                    // entries, (12 + 0 - 0 - 1) % 12 = 11, the cancel button.
                    Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }
                return component;
            }

            @Override
            public Component getDefaultComponent(Container focusCycleRoot) {
                // The first entry, the right sph field, is also the default and initial focus.
                return componentsList.get(0);
            }

            @Override
            public Component getInitialComponent(Window window) {
                return componentsList.get(0);
            }
        });
    }

    /**
     * Builds the three panels into a BorderLayout container and binds window-wide keys. F2 and F3
     * add or subtract 0.25 in a focused sph or cyl field. Enter, the down arrow and the up arrow
     * move the focus forward or back, Shift+Enter moves back, and F5 clears a focused text field.
     */
    private void initComponents() {
        container = new JPanel(new BorderLayout());
        northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);
        mainPanel = new JPanel();
        southPanel = new JPanel(new FlowLayout());
        // buildSouthPanel must run after buildMainPanel, because its arrow wiring reads the fields
        // created there.
        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();

        container.add(northPanel, BorderLayout.NORTH);
        container.add(mainPanel, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);

        // Two 5-pixel empty borders, which add up to 10 pixels of padding around the content.
        Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
        );
        container.setBorder(border);

        this.add(container);

        // Fetched once and used by all focus-moving actions below.
        final KeyboardFocusManager keyboardFocusManager
                = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        String f2Pushed = "F2Pushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), f2Pushed);
        rootPane.getActionMap().put(f2Pushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the field that owns the focus is changed; the loop stops at the first
                // owner.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        // In den Feldern Sph./Zyl. den Wert mit F2 um 0,25 erhoehen
                        if (component instanceof JTextField && possibleAddJComponents.contains(component)) {
                            // The sum is left to stringHelper.addValue, which gets the current
                            // text and the step.
                            double toAdd = 0.25;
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
                        // In den Feldern Sph./Zyl. den Wert mit F3 um 0,25 verringern
                        if (component instanceof JTextField && possibleAddJComponents.contains(component)) {
                            double toAdd = -0.25;
                            ((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(), toAdd));
                        }
                        break;
                    }
                }
            }
        });

        // Set the action for Enter key
        String enterPushed = "EnterPushed";
        // Bound on the whole window, so Enter moves on instead of being handled by the focused
        // field.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                // The buttons already are in inputJComponents, so they appear twice here; the
                // break after the first match makes the copy harmless.
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        // Enter darf bei der ComboBox keinen Fokuswechsel erzeugen.
                        if (!(component instanceof JComboBox)) {
                            // Queued so the move happens after the current key event is done,
                            // which lets the field's focusLost check run as part of a normal focus
                            // change.
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }
            }
        });

        // Set the action for Shift-Enter
        String shiftEnterPushed = "ShiftEnterPushed";
        // Unlike Enter, Shift+Enter does not look at the focus owner and always moves back.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });

        // Set the action for arrow-down button
        String arrowDownPushed = "ArrowDownPushed";
        // Same logic as Enter, going forward.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
        rootPane.getActionMap().put(arrowDownPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        // ArrowDown darf bei der ComboBox keinen Fokuswechsel erzeugen.
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }
            }
        });

        // Set the action for arrow-up button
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
                        // ArrowUp darf bei der ComboBox keinen Fokuswechsel erzeugen.
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
                        }
                        break;
                    }
                }
            }
        });

        // Set the action for f5-button
        String f5Pushed = "F5Pushed";
        // F5 empties a focused text field; the field's check runs only when it later loses focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);
        rootPane.getActionMap().put(f5Pushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        // Buttons may own the focus, but only text fields are cleared.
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
     * Action of the save button, also reached through F9 and the mnemonic S.
     */
    private class SaveAction extends AbstractAction {

        /**
         * Loaded once per action instance and used for both icon sizes.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions",
                "dialog-ok-apply");

        public SaveAction() {
            putValue(NAME, "Speichern");
            setEnabled(true);
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Übernahme in die Fallakte");
            putValue(SMALL_ICON, this.icon);
            putValue(LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With F9 or the mnemonic, the focus can still be in a text field whose check has not
            // run yet, because no focus change took place.
            Component owner = getFocusOwner();
            // An invalid field is left through transferFocus, so its focus listener shows the
            // warning and pulls the focus back; the save stops here.
            if (owner instanceof JTextField && !isValidInput((JTextField) owner)) {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            // Reached only with a valid focus owner, or when the focus is elsewhere, for example
            // on the button after a mouse click.
            exit(ActionEnum.SAVE);
        }

    }

    /**
     * Action of the cancel button, mnemonic C; Escape and closing the window take the same path to
     * exit.
     */
    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions",
                "dialog-cancel");

        public CancelAction() {
            putValue(NAME, "Abbrechen");
            setEnabled(true);
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "");
            putValue(SMALL_ICON, this.icon);
            putValue(LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(ActionEnum.CANCEL);
        }
    }

    /**
     * Queued with invokeLater after a format warning, so the focus is taken back only after the
     * current focus change has finished.
     */
    private class FocusGrabber implements Runnable {

        private JComponent component;

        public FocusGrabber(JComponent component) {
            this.component = component;
        }

        @Override
        public void run() {
            // grabFocus asks for the focus without checking whether the component would normally
            // give it up.
            component.grabFocus();
        }
    }

    /**
     * Holds the description of one input: name, type, regex, value, whether it is mandatory, and
     * its component.
     */
    private class InputComponent {

        private boolean mandatory;
        private String name;
        private String type;
        private String regex;
        private String value;
        private JComponent component;

        {
            // Starting every string as empty lets toString and the getters work before any setter
            // is called.
            name = "";
            type = "";
            regex = "";
            value = "";
        }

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
            // Name and type are trimmed on the way in, so spaces from the source do not change
            // comparisons.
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
            // The unit separator (0x1F) in the value is shown as ++, so values split by it stay
            // readable on one line.
            return "N = " + name
                    + "\n\tR = " + regex
                    + "\n\tT = " + type
                    + "\n\tV = " + value.replace("\u001f", " ++ ");
        }

    }

}
