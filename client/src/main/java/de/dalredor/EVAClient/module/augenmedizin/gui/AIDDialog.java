/*
 * Shows a modal Swing dialog for the client's current patient and a module key. In it the user
 * enters three readings per eye, their averages, a time, a medication and, in the "J" layout, a
 * remark, which are stored as fixed-width text records through MUMPS commands on the connector.
 * The constructor reads the layout flag and column positions from configuration globals, builds
 * the panels and loads the newest or a requested stored record. It then blocks in setVisible until
 * exit disposes the dialog. Column positions, loaded values and running record numbers live in
 * fields shared by the load, format and save methods, and saving goes through exit, which fills
 * returnValueList before calling save.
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
 * Building an instance does all the work: the constructor returns only once the modal dialog is no
 * longer visible, normally after exit has disposed it.
 */
public class AIDDialog extends JDialog {

    private final EVAClientInterface evaClient;
    /**
     * Static, yet reassigned from the client in each constructor, so every instance logs through
     * the logger of the most recently constructed dialog.
     */
    private static Logger logger;
    /**
     * Receives the formatted records just before save: one combined string in the old layout, or
     * an RA string followed by an LA string in the "J" layout. exit clears it when saving fails,
     * so a retry does not append a second set behind the first.
     */
    private List<String> returnValueList;
    private JPanel container;
    private JPanel northPanel;
    private JPanel mainPanel;
    private JPanel southPanel;
    private JButton cancelButton;
    private JButton saveButton;

    enum ActionEnum {

        SAVE, CANCEL
    };
    /**
     * Overwritten by the constructor argument. It prefixes the date keys under ^SD, selects the
     * per-module ^PRM configuration subtree, completes the server routine name after AUG, and
     * picks header, traits and table headings.
     */
    private String modul = "AID";
    private JTextField tWert1R;
    private JTextField tWert1L;
    private JTextField tWert2R;
    private JTextField tWert2L;
    private JTextField tWert3R;
    private JTextField tWert3L;
    private JTextField tDurchschnittR;
    private JTextField tDurchschnittL;
    private JTextField tUhrzeit;
    private JTextField tMedikament;
    private JTextField tBemerkung;
    /**
     * buildMainPanel reads label entries 0 to 5, and entry 6 in the "J" layout, so the provided
     * list must hold at least that many traits.
     */
    private final ArrayList<TraitAugenMedizin> traits;
    /**
     * Filled by setArrowKeyListeners in grid order; the Enter, arrow and F5 actions search it,
     * plus the two buttons, for the current focus owner.
     */
    private final LinkedList<JComponent> inputJComponents = new LinkedList<>();
    /**
     * Set by the load methods whenever a stored record was read; the constructor clears it in
     * every branch that does not call showLastValues. When it is still set, save writes back under
     * the loaded record's date and numbers instead of appending a new record.
     */
    private boolean lastDataloaded = false;
    /**
     * Set at the end of buildSouthPanel; buildMainPanel registers the arrow-key list itself only
     * when it runs after that point, because on the first build the buttons do not exist yet.
     */
    private boolean buildComplete = false;

    /**
     * einige Indexpositionen für die Darstellung der Inputfelder zu unbekannt
     * vordefinieren
     */
    private String indexWert1Re = "4_5";
    /**
     * Each position string has the form start_end; getMaxLen reads the number after the underscore
     * and the formatters hand the string to getStartIndex. Configured values arrive with "$&" in
     * place of the underscore and are converted on loading.
     */
    private String indexWert2Re = "7_8";
    private String indexWert3Re = "10_11";
    private String indexWert1Li = "25_26";
    private String indexWert2Li = "28_29";
    private String indexWert3Li = "31_32";
    private String indexDurchschnittRe = "17_18";
    private String indexDurchschnittLi = "38_39";
    private String indexUhrzeit = "43_47";
    private String indexMedikament = "50_59";
    /**
     * Remark and source positions have no preset; only loadIndexWerteNewDesign assigns them, and
     * they are read only on "J" layout paths.
     */
    private String indexBemerkung;
    private String indexQuelle;
    /**
     * Length of each record buffer. loadConfiguration replaces the preset 59, which equals the end
     * of the medication preset "50_59", with the largest end position found by getMaxLen;
     * getSubstr also receives it when records are read.
     */
    private int maxLen = 59;

    private String valueWert1Re;
    private String valueWert2Re;
    private String valueWert3Re;
    private String valueWert1Li;
    private String valueWert2Li;
    private String valueWert3Li;
    private String valueDurchschnittRe;
    private String valueDurchschnittLi;
    private String valueUhrzeit;
    private String valueMedikament;
    private String valueBemerkung;
    private String valueQuelle;
    /**
     * Date key of the record in use, in the yyMMdd form used in the ^SD subscript;
     * lastDatadatumStr holds the same date as dd.MM.yyyy for the window title.
     */
    private String lastDatadatumStr;
    private String lastDatadatum;
    private final StringHelper stringHelper;
    /**
     * Running record number under the date key. In the "J" layout a right and a left record are
     * stored separately, so lfdnrRA and lfdnrLA remember the numbers setValues read and save
     * writes each string back under its own number.
     */
    private Integer lfdnr;
    private Integer lfdnrRA;
    private Integer lfdnrLA;
    /**
     * Only the exact answer "J" selects the newer layout; any other answer selects the old one. If
     * the configuration query throws, the preset "N" stays, which also selects the old layout.
     */
    private String newDesign;
    /**
     * Reset by exit before each save and set by save's catch block, so exit can decide whether to
     * close or keep the dialog open.
     */
    private boolean saveFailed = false;

    /**
     * Order matters here: traits and configuration must be loaded before initComponents, since the
     * layout flag decides which rows and fields exist, and positions plus maxLen must be set
     * before any record is read. parameters must not be null, as its length is read at once.
     */
    public AIDDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {

        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
        AIDDialog.logger = evaClient.getLogger();
        this.modul = modul;
        lfdnr = 1;
        newDesign = "N";
        stringHelper = new StringHelper();
        returnValueList = new ArrayList<>();

        String parametersArray[] = null;

        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }

        // The title starts with today's date as dd.MM.yyyy; showLastValues replaces it with the
        // date of any record it shows.
        SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = dtf.format(dateObj);
        String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
        setTitle(title);
        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null) {
            this.setIconImages(imageList);
        }

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Closing the window runs the same path as Cancel, so closeActivePlugin is also called
        // when the user closes the dialog through its frame.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });

        traits = StringProviderAugenMedizin.provideTraits(modul);
        loadConfiguration();

        initComponents();
        // Reads the patient's newest date key and its record into the value fields and sets
        // lastDatadatum without touching the text fields; the branches below decide whether these
        // values are shown.
        loadLastData("");
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);

        // A parameter starting with "K" asks for stored values. After removing every K, the module
        // name and all underscores, an empty remainder means the newest record, shown only if its
        // date is today; any other remainder is parsed as a dd.MM.yyyy date. Every other parameter
        // opens an empty form.
        if (parameters.startsWith("K")) {
            String tmp = parameters.replace("K", "");
            tmp = tmp.replace(modul, "");
            tmp = tmp.replace("_", "");
            if (tmp.isEmpty()) {
                if (aktdate.equals(lastDatadatum)) {
                    showLastValues(lastDatadatum);
                } else {
                    lastDataloaded = false;
                }

            } else {
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    // If the date cannot be parsed, the error is logged and currentTime keeps the
                    // present moment, so today's key is looked up instead.
                    currentTime = df.parse(tmp);
                } catch (ParseException ex) {
                    Logger.getLogger(ORDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
                String datum = formatter.format(currentTime);
                // For an existing yyMMdd key the record is shown and lastDatadatum is set to it,
                // so a later save writes under that date rather than today's.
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

        // pack runs first so that the packed width and height can serve as the minimum size,
        // keeping the dialog from shrinking below its initial layout.
        pack();
        setFocusOrder();

        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        setMinimumSize(new Dimension(getWidth(), getHeight()));

        Misc.unifyComponentSize(new JComponent[]{saveButton, cancelButton});
        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{cancelButton});
        tWert1R.requestFocusInWindow();
        // The dialog is modal, so this call does not return until the dialog is hidden.
        setVisible(true);
    }

    /**
     * Asks the server for the counter node under modul plus the yyMMdd date; $G yields an empty
     * string for a missing node, so any non-empty answer counts as existing. A failed query is
     * logged and reported as existing.
     */
    private boolean dateExist(String datum) {

        String tmp = "";
        try {
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + datum + "\"))";

            tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (!tmp.isEmpty()) {

                return true;
            } else {
                return false;
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            return true;
        }
    }

    /**
     * Reads the layout flag, then the column positions for that layout, then derives maxLen from
     * them. If a query throws, positions not yet read keep their presets and maxLen keeps its
     * previous value.
     */
    private void loadConfiguration() {
        try {
            String command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";

            newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if ("J".equals(newDesign)) {
                loadIndexWerteNewDesign();
            } else {
                loadIndexWerteOldDesign();
            }
            maxLen = getMaxLen();
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Old layout: one record holds both eyes, so each field has its own position key, LD1 to LDS
     * for the left eye, RD1 to RDS for the right, plus MEDI and UHR. Each answer is passed to
     * orDefault with the current preset as fallback, then "$&" becomes "_". A failing query ends
     * the method and leaves the remaining positions at their presets.
     */
    private void loadIndexWerteOldDesign() {

        try {

            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LD1\"))";

            indexWert1Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Li);
            indexWert1Li = indexWert1Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LD2\"))";

            indexWert2Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Li);
            indexWert2Li = indexWert2Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LD3\"))";

            indexWert3Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Li);
            indexWert3Li = indexWert3Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LDS\"))";

            indexDurchschnittLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittLi);
            indexDurchschnittLi = indexDurchschnittLi.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RD1\"))";

            indexWert1Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Re);

            indexWert1Re = indexWert1Re.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RD2\"))";

            indexWert2Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Re);
            indexWert2Re = indexWert2Re.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RD3\"))";

            indexWert3Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Re);
            indexWert3Re = indexWert3Re.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RDS\"))";

            indexDurchschnittRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittRe);
            indexDurchschnittRe = indexDurchschnittRe.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"MEDI\"))";
            indexMedikament = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexMedikament);
            indexMedikament = indexMedikament.replace("$&", "_");

            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"UHR\"))";
            indexUhrzeit = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexUhrzeit);
            indexUhrzeit = indexUhrzeit.replace("$&", "_");

        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * New layout: right and left eye are separate records of the same shape, so both eyes'
     * positions read the same keys D1, D2, D3 and DS. Source and remark positions, QUE and BEM,
     * are taken exactly as answered, with no preset fallback.
     */
    private void loadIndexWerteNewDesign() {
        try {
            String command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D1\"))";

            indexWert1Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Li);
            indexWert1Li = indexWert1Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D2\"))";

            indexWert2Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Li);
            indexWert2Li = indexWert2Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D3\"))";

            indexWert3Li = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Li);
            indexWert3Li = indexWert3Li.replace("$&", "_");
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"DS\"))";

            indexDurchschnittLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittLi);
            indexDurchschnittLi = indexDurchschnittLi.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D1\"))";

            indexWert1Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert1Re);

            indexWert1Re = indexWert1Re.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D2\"))";

            indexWert2Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert2Re);
            indexWert2Re = indexWert2Re.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"D3\"))";

            indexWert3Re = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexWert3Re);
            indexWert3Re = indexWert3Re.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"DS\"))";

            indexDurchschnittRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexDurchschnittRe);
            indexDurchschnittRe = indexDurchschnittRe.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"MEDI\"))";
            indexMedikament = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexMedikament);
            indexMedikament = indexMedikament.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"UHR\"))";
            indexUhrzeit = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexUhrzeit);
            indexUhrzeit = indexUhrzeit.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"QUE\"))";
            indexQuelle = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexQuelle = indexQuelle.replace("$&", "_");

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"BEM\"))";
            indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexBemerkung = indexBemerkung.replace("$&", "_");

        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Returns the largest end position over all fields, adding source and remark in the "J"
     * layout. Each end is the text after the first underscore; a string without one is parsed
     * whole, because indexOf gives -1 and the substring starts at 0. A non-numeric end throws
     * NumberFormatException. With the presets, the ends 26, 29, 32, 39, 5, 8, 11, 18, 59 and 47
     * give 59.
     */
    private int getMaxLen() {
        int tmp = Integer.parseInt(indexWert1Li.substring(indexWert1Li.indexOf("_") + 1));
        if (tmp < Integer.parseInt(indexWert2Li.substring(indexWert2Li.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert2Li.substring(indexWert2Li.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert3Li.substring(indexWert3Li.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert3Li.substring(indexWert3Li.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexDurchschnittLi.substring(indexDurchschnittLi.indexOf("_") + 1))) {

            tmp = Integer.parseInt(indexDurchschnittLi.substring(indexDurchschnittLi.indexOf("_") + 1));

        }

        if (tmp < Integer.parseInt(indexWert1Re.substring(indexWert1Re.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert1Re.substring(indexWert1Re.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert2Re.substring(indexWert2Re.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert2Re.substring(indexWert2Re.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexWert3Re.substring(indexWert3Re.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexWert3Re.substring(indexWert3Re.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexDurchschnittRe.substring(indexDurchschnittRe.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexDurchschnittRe.substring(indexDurchschnittRe.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexMedikament.substring(indexMedikament.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexMedikament.substring(indexMedikament.indexOf("_") + 1));
        }
        if (tmp < Integer.parseInt(indexUhrzeit.substring(indexUhrzeit.indexOf("_") + 1))) {
            tmp = Integer.parseInt(indexUhrzeit.substring(indexUhrzeit.indexOf("_") + 1));
        }

        if ("J".equals(newDesign)) {
            if (tmp < Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1))) {
                tmp = Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1));
            }
            if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1))) {
                tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1));
            }

        }
        return tmp;
    }

    /**
     * Creates the input fields and their checks. Each reading field is validated when it loses
     * focus permanently, and on success the average of its eye is recalculated. Column widths are
     * 5 for readings and averages, 15 for time and medication, and 33 for the remark.
     */
    private void createFields() {
        int len1 = 5;
        int len2 = 15;
        int lenFieldBem = 33;

        tWert1R = new JTextField(len1);
        tWert1L = new JTextField(len1);

        tWert1R.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {

                        // Temporary focus losses, such as focus passing to another window, are
                        // ignored, so only a real move to another component triggers the check.
                        if (!e.isTemporary()) {
                            if (!checkWert(tWert1R.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "1. Wert rechts", "Bitte geben Sie den Wert im Format 00 ein.");
                                // The refocus is posted with invokeLater so it runs after the
                                // focus transfer in progress has finished, and the invalid field
                                // ends up owning focus again.
                                SwingUtilities.invokeLater(new FocusGrabber(tWert1R));
                            } else {
                                // A valid value reaches calcDurchschnittR, including an empty one,
                                // for which calcDurchschnittR returns at once.
                                calcDurchschnittR(tWert1R);
                            }
                        }
                    }
                });

        tWert1L.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {
                            if (!checkWert(tWert1L.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "1. Wert links", "Bitte geben Sie den Wert im Format 00 ein.");
                                SwingUtilities.invokeLater(new FocusGrabber(tWert1L));
                            } else {
                                calcDurchschnittL(tWert1L);
                            }
                        }
                    }
                });
        tWert2R = new JTextField(len1);
        tWert2L = new JTextField(len1);

        tWert2R.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {
                            if (!checkWert(tWert2R.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "2. Wert rechts", "Bitte geben Sie den Wert im Format 00 ein.");
                                SwingUtilities.invokeLater(new FocusGrabber(tWert2R));
                            } else {
                                calcDurchschnittR(tWert2R);
                            }
                        }
                    }
                });

        tWert2L.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {
                            if (!checkWert(tWert2L.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "2. Wert links", "Bitte geben Sie den Wert im Format 00 ein.");
                                SwingUtilities.invokeLater(new FocusGrabber(tWert2L));
                            } else {
                                calcDurchschnittL(tWert2L);
                            }
                        }
                    }
                });

        tWert3R = new JTextField("", len1);
        tWert3L = new JTextField("", len1);

        tWert3R.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {
                            if (!checkWert(tWert3R.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "3. Wert rechts", "Bitte geben Sie den Wert im Format 00 ein.");
                                SwingUtilities.invokeLater(new FocusGrabber(tWert3R));
                            } else {
                                calcDurchschnittR(tWert3R);
                            }
                        }
                    }
                });
        tWert3L.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {
                            if (!checkWert(tWert3L.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "3. Wert links", "Bitte geben Sie den Wert im Format 00 ein.");
                                SwingUtilities.invokeLater(new FocusGrabber(tWert3L));
                            } else {
                                calcDurchschnittL(tWert3L);
                            }
                        }
                    }
                });

        tDurchschnittR = new JTextField("", len1);
        tDurchschnittL = new JTextField("", len1);
        // The averages are only ever written by calcDurchschnittL, calcDurchschnittR,
        // showLastValues and the F5 action, never typed.
        tDurchschnittR.setEditable(false);
        tDurchschnittL.setEditable(false);

        tDurchschnittR.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {

                    }
                });
        tDurchschnittL.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {

                    }
                });

        tUhrzeit = new JTextField("", len2);
        // A new form starts with the current time as HH:mm; loaded records overwrite it in
        // showLastValues.
        tUhrzeit.setText(getAktUhrzeit());

        tUhrzeit.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {

                    }
                });

        tMedikament = new JTextField("", len2);
        tMedikament.addKeyListener(new MaxLengthKeyAdapter(10));

        tMedikament.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {
                            // The check measures the trimmed text, so ten characters with
                            // surrounding blanks still pass. A longer value shows the warning, and
                            // the field takes focus back.
                            if (!checkMedikament(tMedikament.getText())) {
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Formatfehler", "Medikament", "Bitte geben Sie nur 10 Zeichen ein.");
                                SwingUtilities.invokeLater(new FocusGrabber(tMedikament));
                            }

                        }
                    }

                });

        tBemerkung = new JTextField("", lenFieldBem);
        tBemerkung.addKeyListener(new MaxLengthKeyAdapter(33));

        tBemerkung.addFocusListener(
                new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {

                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        if (!e.isTemporary()) {

                        }
                    }
                });

    }

    /**
     * Loads the record for the given yyMMdd date and copies the values into the fields only when
     * loading succeeded, trimming each. In the "J" layout, time and medication come from the RA
     * record, since setValues reads them only there. The title then shows the record's date.
     */
    private void showLastValues(String datum) {
        loadLastData(datum);
        if (lastDataloaded) {

            tWert3L.setText(valueWert3Li.trim());
            tWert3R.setText(valueWert3Re.trim());
            tUhrzeit.setText(valueUhrzeit.trim());
            tWert1L.setText(valueWert1Li.trim());
            tWert1R.setText(valueWert1Re.trim());
            tMedikament.setText(valueMedikament.trim());
            tDurchschnittL.setText(valueDurchschnittLi.trim());
            tDurchschnittR.setText(valueDurchschnittRe.trim());
            tWert2L.setText(valueWert2Li.trim());
            tWert2R.setText(valueWert2Re.trim());

            if ("J".equals(newDesign)) {
                tBemerkung.setText(valueBemerkung.trim());
            }
            String title = StringProviderAugenMedizin.getHeader(modul) + " " + lastDatadatumStr;
            setTitle(title);

        }

    }

    /**
     * Turns every dot into a colon, so a stored "14.30" shows as "14:30"; text without dots is
     * returned unchanged.
     */
    private String convertUhrzeit(String uhrzeit) {
        if (uhrzeit.contains(".")) {
            return uhrzeit.replace(".", ":");
        } else {
            return uhrzeit;
        }
    }

    private void loadLastData(String datum) {
        if ("J".equals(newDesign)) {
            loadLastDataNewDesign(datum);
        } else {
            loadLastDataOldDesign(datum);
        }
    }

    /**
     * An empty datum asks the module node for the newest date key; otherwise the given key is
     * used. The key is parsed as yyMMdd, with yy mapped into 2000–2099, and turned into dd.MM.yyyy
     * by slicing the ISO form yyyy-MM-dd at positions 8–10, 5–7 and 0–4.
     */
    private void loadLastDataNewDesign(String datum) {
        try {
            if (datum.isEmpty()) {
                String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            } else {
                lastDatadatum = datum;
            }
            if ((lastDatadatum != null) && (!lastDatadatum.isEmpty())) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
            }

            // The node under modul plus date holds the highest record number. The two newest
            // records form the right and left pair, so a counter of 4 reads records 3 and 4, and
            // setValues sorts them by prefix. A non-numeric counter throws NumberFormatException,
            // which the catch block does not handle.
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";

            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if ((answer != null) && (!answer.isEmpty())) {
                lfdnr = Integer.valueOf(answer);
                int nr = lfdnr - 1;
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + nr + "))";

                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                setValues(values, nr);
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";

                values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                setValues(values, lfdnr);
                lastDataloaded = true;

            }

        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    /**
     * A record starting with "RA" fills the right-eye values and the shared ones (time,
     * medication, source and remark) and stores its number as lfdnrRA. Any other record is taken
     * as the left eye and read with the right-eye positions, which loadIndexWerteNewDesign fills
     * from the same keys as the left ones.
     */
    private void setValues(String values, int lnr) {
        if (values.startsWith("RA")) {
            valueWert1Re = stringHelper.getSubstr(values, indexWert1Re, maxLen).trim();
            valueWert2Re = stringHelper.getSubstr(values, indexWert2Re, maxLen).trim();
            valueWert3Re = stringHelper.getSubstr(values, indexWert3Re, maxLen).trim();
            valueDurchschnittRe = stringHelper.getSubstr(values, indexDurchschnittRe, maxLen).trim();
            valueUhrzeit = stringHelper.getSubstr(values, indexUhrzeit, maxLen).trim();
            valueMedikament = stringHelper.getSubstr(values, indexMedikament, maxLen).trim();
            valueQuelle = stringHelper.getSubstr(values, indexQuelle, maxLen).trim();
            valueBemerkung = stringHelper.getSubstr(values, indexBemerkung, maxLen).trim();
            lfdnrRA = lnr;
        } else {
            valueWert1Li = stringHelper.getSubstr(values, indexWert1Re, maxLen).trim();
            valueWert2Li = stringHelper.getSubstr(values, indexWert2Re, maxLen).trim();
            valueWert3Li = stringHelper.getSubstr(values, indexWert3Re, maxLen).trim();
            valueDurchschnittLi = stringHelper.getSubstr(values, indexDurchschnittRe, maxLen).trim();
            lfdnrLA = lnr;
        }
    }

    /**
     * Old layout: the counter under modul plus date is itself the number of the single record
     * holding both eyes. A stored time has its dots turned into colons, and an empty stored time
     * is replaced by the current time, so a loaded record shows a time rather than a blank.
     */
    private void loadLastDataOldDesign(String datum) {
        try {
            if (datum.isEmpty()) {
                String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            } else {
                lastDatadatum = datum;
            }
            if ((lastDatadatum != null) && (!lastDatadatum.isEmpty())) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
            }

            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";

            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if ((answer != null) && (!answer.isEmpty())) {
                lfdnr = Integer.valueOf(answer);
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";

                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                valueWert1Re = stringHelper.getSubstr(values, indexWert1Re, maxLen).trim();
                valueWert1Li = stringHelper.getSubstr(values, indexWert1Li, maxLen).trim();
                valueWert2Re = stringHelper.getSubstr(values, indexWert2Re, maxLen).trim();
                valueWert2Li = stringHelper.getSubstr(values, indexWert2Li, maxLen).trim();
                valueWert3Re = stringHelper.getSubstr(values, indexWert3Re, maxLen).trim();
                valueWert3Li = stringHelper.getSubstr(values, indexWert3Li, maxLen).trim();
                valueDurchschnittRe = stringHelper.getSubstr(values, indexDurchschnittRe, maxLen).trim();
                valueDurchschnittLi = stringHelper.getSubstr(values, indexDurchschnittLi, maxLen).trim();
                valueUhrzeit = convertUhrzeit(stringHelper.getSubstr(values, indexUhrzeit, maxLen).trim());
                valueMedikament = stringHelper.getSubstr(values, indexMedikament, maxLen).trim();

                if ((valueUhrzeit != null) && (valueUhrzeit.isEmpty())) {
                    valueUhrzeit = getAktUhrzeit();
                }
                lastDataloaded = true;

            }

        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    /**
     * Creates the buttons from their actions. F9 clicks the save button, so it takes the same
     * validation path as a mouse click. Escape is bound in both the window map and the root pane's
     * focused map and cancels. The arrow-key list is built here because it needs the buttons.
     */
    private void buildSouthPanel() {

        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);
        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);

        /**
         * Mapping für <F9> für speichern
         */
        String key = "SAVE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        rootPane.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButton.doClick();
            }
        });
        /**
         * Mapping für <ESCAPE> für Abbrechen
         */
        String key1 = "CLOSE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
        this.setArrowKeyListeners();
        this.buildComplete = true;
    }

    /**
     * Lists the components in grid order, right before left on each row, with averages and time
     * included and the remark placed before the buttons only in the "J" layout: 12 entries, or 13.
     * The same entries are appended to inputJComponents.
     */
    private void setArrowKeyListeners() {
        int anzahl;
        if (!"J".equals(newDesign)) {
            anzahl = 12;
        } else {
            anzahl = 13;
        }
        JComponent[] components = new JComponent[anzahl];

        components[0] = tWert1R;
        components[1] = tWert1L;
        components[2] = tWert2R;
        components[3] = tWert2L;
        components[4] = tWert3R;
        components[5] = tWert3L;
        components[6] = tDurchschnittR;
        components[7] = tDurchschnittL;
        components[8] = tUhrzeit;
        components[9] = tMedikament;

        if (!"J".equals(newDesign)) {
            components[10] = saveButton;
            components[11] = cancelButton;
        } else {
            components[10] = tBemerkung;
            components[11] = saveButton;
            components[12] = cancelButton;
        }
        Misc.addArrowKeyListener(components);
        for (int i = 0; i < anzahl; i++) {

            inputJComponents.add(components[i]);
        }

        // Focus starts on the first entry, the first right-eye reading.
        inputJComponents.getFirst().requestFocusInWindow();

    }

    private void buildNorthPanel() {

    }

    /**
     * Current local time as HH:mm, for example "09:05"; its five characters match the width
     * formatUhrzeit pads to.
     */
    private String getAktUhrzeit() {

        DateFormat dateFormat = new SimpleDateFormat("HH:mm");

        return dateFormat.format(new Date());

    }

    /**
     * Darstellung des mainPanels mit den anzuzeigenden Elementen
     */
    private void buildMainPanel() {
        // Lays out a grid: a heading row, then one row per trait with a label, a right-eye field
        // and a left-eye field. createFields runs after the headings but before the first field is
        // added, so every field exists when it is placed.
        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);

        gridContainer.setLayout(gridLayout);
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {
            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;
        }
        createFields();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        JLabel titleGermanLabel1 = new JLabel(traits.get(0).getTitleGerman());

        gridContainer.add(titleGermanLabel1, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tWert1R, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tWert1L, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        JLabel titleGermanLabel2 = new JLabel(traits.get(1).getTitleGerman());

        gridContainer.add(titleGermanLabel2, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tWert2R, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tWert2L, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        JLabel titleGermanLabel3 = new JLabel(traits.get(2).getTitleGerman());

        gridContainer.add(titleGermanLabel3, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tWert3R, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tWert3L, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        JLabel titleGermanLabel4 = new JLabel(traits.get(3).getTitleGerman());

        gridContainer.add(titleGermanLabel4, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tDurchschnittR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tDurchschnittL, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        JLabel titleGermanLabel5 = new JLabel(traits.get(4).getTitleGerman());

        gridContainer.add(titleGermanLabel5, gridBagConstraints);
        gridBagConstraints.gridx++;
        // A gridwidth of 2 lets the time field span both eye columns; medication and remark use
        // the same span.
        gridBagConstraints.gridwidth = 2;
        gridContainer.add(tUhrzeit, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        JLabel titleGermanLabel7 = new JLabel(traits.get(5).getTitleGerman());

        gridContainer.add(titleGermanLabel7, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridwidth = 2;
        gridContainer.add(tMedikament, gridBagConstraints);
        if ("J".equals(newDesign)) {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;

            JLabel titleGermanLabelBem = new JLabel(traits.get(6).getTitleGerman());

            gridContainer.add(titleGermanLabelBem, gridBagConstraints);
            gridBagConstraints.gridx++;
            gridBagConstraints.gridwidth = 2;
            gridContainer.add(tBemerkung, gridBagConstraints);
        }
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        // The closing separator spans five columns and stretches horizontally with the dialog.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        mainPanel.add(gridContainer);
        // Only a rebuild after buildSouthPanel registers the arrow keys here; on the first build
        // the buttons are still null.
        if (buildComplete) {
            this.setArrowKeyListeners();
        }
    }

    /**
     * Accepts zero to two digits and nothing else: "", "7" and "42" pass, while "123", " 4" and
     * "1a" fail. The average methods rely on this when they parse readings.
     */
    private boolean checkWert(String inputValue) {
        String value = inputValue;
        return value.matches("[0-9]{0,2}");
    }

    private boolean checkMedikament(String inputValue) {
        String value = inputValue.trim();
        return value.length() <= 10;
    }

    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        if (field == tWert1R || field == tWert1L || field == tWert2R || field == tWert2L || field == tWert3R || field == tWert3L) {
            return checkWert(field.getText());
        }
        if (field == tMedikament) {
            return checkMedikament(field.getText());
        }
        return true;
    }

    /**
     * Speichern der neu erfassten Daten
     */
    private void save() {
        // Writes the records that exit built. The date key is today as yyMMdd, unless a stored
        // record is loaded, in which case its date is kept.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        if (lastDataloaded && lastDatadatum != null && !lastDatadatum.isEmpty()) {
            aktdate = lastDatadatum;
        }
        // For a new entry the number continues after the date's counter: a counter of 3 gives 4,
        // and in the "J" layout the loop below then writes the RA string as 4 and the LA string as
        // 5. For a loaded record lfdnr keeps the number read by loadLastData, so the record is
        // written over.
        if (!lastDataloaded) {
            lfdnr = 1;

            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate + "\"))";
            try {

                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if (!tmp.isEmpty() && !"0".equals(tmp)) {
                    lfdnr = Integer.valueOf(tmp);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            lfdnr++;
        }

        try {
            if ("J".equals(newDesign)) {
                for (int i = 0; i < returnValueList.size(); i++) {
                    String tmp = returnValueList.get(i);
                    // For a loaded "J" record each string goes back to the number its own eye was
                    // read from, and the increment after the write is replaced on the next pass.
                    if (lastDataloaded) {
                        if (tmp.startsWith("RA")) {
                            lfdnr = lfdnrRA;
                        } else {
                            lfdnr = lfdnrLA;
                        }
                    }
                    // The record already has doubled quotes and the separator splice from
                    // getFormattedStringNewDesign, so it can be placed between quotes as a MUMPS
                    // literal. The arguments are patient ID, documentation code, record, date key,
                    // record number and "J".
                    String command = "D writeToFallakteNeu^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\"" + returnValueList.get(i) + "\"," + aktdate + "," + lfdnr + ",\"J\")";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    lfdnr++;
                }
                // After both records are written, a node under ^XKO keyed by the client's EIO
                // value and random ID is set to that random ID; the old layout sends the same
                // assignment in one command with its write.
                String command = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            } else {
                // Old layout: one string. Quotes are doubled here, because getFormattedString does
                // not escape them, and the write call and the ^XKO assignment run as a single
                // command. A blank string sends nothing.
                String tmp = returnValueList.get(0);
                if (tmp == null) {
                    tmp = "";
                }
                tmp = tmp.trim();
                if (tmp.length() > 0) {
                    String command = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\"" + returnValueList.get(0).replace("\"", "\"\"") + "\"," + aktdate + "," + lfdnr + ")" + " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";

                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                }

            }
            // Reached only when no command threw; on failure saveFailed tells exit to keep the
            // dialog open after the error message.
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE, "Fehler", "Speichern", "Die Daten konnten nicht gespeichert werden.");
        }
    }

    /**
     * Left-justifies to at least two characters, so "7" becomes "7 " and an empty field becomes
     * two blanks; longer text is not cut, so a five-character time stays five.
     */
    private String formatWert(String value) {

        return String.format("%-2s", value);

    }

    /**
     * Pads medication to at least ten characters; a longer text keeps its full length.
     */
    private String formatMedikament(String value) {

        return String.format("%-10s", value);

    }

    /**
     * Pads the time to at least five characters, the width of HH:mm.
     */
    private String formatUhrzeit(String value) {

        return String.format("%-5s", value);

    }

    /**
     * Builds two buffers of maxLen blanks, an RA record for the right eye and an LA record for the
     * left, and appends both to returnValueList. Slots 0–1 hold the prefix and slot 3 a '%'
     * separator. Every field is copied from slot getStartIndex minus 1 onward, and the third
     * reading, average, time, medication and source are each followed by another '%'.
     */
    private void getFormattedStringNewDesign() {

        char[] tmpArray = new char[maxLen];
        char trenner = '%';
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        tmpArray[0] = 'R';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner;
        int startIndex = stringHelper.getStartIndex(indexWert1Re);

        // Subtracting one maps a 1-based start onto the 0-based array: if getStartIndex gives 7
        // for "7_8", the two characters land in slots 6 and 7.
        int j = startIndex - 1;
        String tmp = formatWert(tWert1R.getText());
        tmp = String.format("%-2s", tmp);

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexWert2Re);
        j = startIndex - 1;
        tmp = formatWert(tWert2R.getText());
        tmp = String.format("%-2s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexWert3Re);
        j = startIndex - 1;
        tmp = formatWert(tWert3R.getText());
        // The third reading is padded to three, so its last slot is a blank and the separator
        // takes the slot after it; with a start of 10 the characters fill slots 9–11 and '%' goes
        // to slot 12.
        tmp = String.format("%-3s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        startIndex = stringHelper.getStartIndex(indexDurchschnittRe);
        j = startIndex - 1;

        tmp = formatWert(tDurchschnittR.getText());
        tmp = String.format("%-3s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexUhrzeit);
        j = startIndex - 1;

        tmp = formatUhrzeit(tUhrzeit.getText());
        // Time is padded to seven characters and medication to eleven, and each is then closed
        // with '%'.
        tmp = String.format("%-7s", tmp);

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexMedikament);
        j = startIndex - 1;

        tmp = formatMedikament(tMedikament.getText());
        tmp = String.format("%-11s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexQuelle);
        j = startIndex - 1;

        tmp = "";
        // The source is not entered in the dialog; the value read from a loaded RA record is
        // written back, and it is blank for a new entry.
        if (valueQuelle != null) {
            tmp = valueQuelle;
        }

        tmp = String.format("%-7s", tmp);

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexBemerkung);
        j = startIndex - 1;

        // The remark is copied unpadded; its start plus its length must stay within maxLen, or the
        // copy runs past the end of the buffer.
        tmp = tBemerkung.getText();

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        tmp = new String(tmpArray);
        // Quotes are doubled before the '%' separators are replaced, because the replacement
        // itself contains quotes that close and reopen the MUMPS string around $C(179); in the
        // reverse order those quotes would be doubled too. Any '%' the user typed is replaced the
        // same way.
        tmp = tmp.replace("\"", "\"\"");
        tmp = tmp.replace("%", "\"_$C(179)_\"");
        returnValueList.add(tmp);

        // The buffer is blanked again, so no right-eye characters or remark remain in the LA
        // record.
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }

        // The LA record uses the same frame as the RA record: its letters in slots 0–1 and the
        // separator in slot 3.
        tmpArray[0] = 'L';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner;

        startIndex = stringHelper.getStartIndex(indexWert1Li);

        j = startIndex - 1;
        tmp = formatWert(tWert1L.getText());
        tmp = String.format("%-2s", tmp);

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexWert2Li);
        j = startIndex - 1;
        tmp = formatWert(tWert2L.getText());
        tmp = String.format("%-2s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexWert3Li);
        j = startIndex - 1;
        tmp = formatWert(tWert3L.getText());
        tmp = String.format("%-3s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        startIndex = stringHelper.getStartIndex(indexDurchschnittLi);
        j = startIndex - 1;

        tmp = formatWert(tDurchschnittL.getText());
        tmp = String.format("%-3s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexUhrzeit);
        j = startIndex - 1;

        tmp = formatUhrzeit(tUhrzeit.getText());
        tmp = String.format("%-7s", tmp);

        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexMedikament);
        j = startIndex - 1;
        /**
         * Im Li Auge muss leer bleiben
         */
        tmp = "";

        tmp = String.format("%-11s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        startIndex = stringHelper.getStartIndex(indexQuelle);
        j = startIndex - 1;
        /**
         * Im Li Auge muss leer bleiben
         */
        tmp = "";

        tmp = String.format("%-7s", tmp);
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        tmp = new String(tmpArray);
        tmp = tmp.replace("\"", "\"\"");
        tmp = tmp.replace("%", "\"_$C(179)_\"");
        returnValueList.add(tmp);

    }

    /**
     * Old layout: a single buffer of maxLen blanks holding both eyes, time and medication at their
     * configured positions, with no prefix and no separators. Each value passes through
     * formatWert, so it takes at least two slots and its full length; save escapes the quotes
     * later.
     */
    private String getFormattedString() {
        char[] tmpArray = new char[maxLen];
        for (int i = 0; i < maxLen; i++) {
            tmpArray[i] = ' ';
        }
        int startIndex = stringHelper.getStartIndex(indexWert1Re);

        int j = startIndex - 1;
        String tmp = formatWert(tWert1R.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexWert2Re);
        j = startIndex - 1;
        tmp = formatWert(tWert2R.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexWert3Re);
        j = startIndex - 1;
        tmp = formatWert(tWert3R.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexDurchschnittRe);
        j = startIndex - 1;

        tmp = formatWert(tDurchschnittR.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexWert1Li);
        j = startIndex - 1;
        tmp = formatWert(tWert1L.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexWert2Li);
        j = startIndex - 1;
        tmp = formatWert(tWert2L.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexWert3Li);
        j = startIndex - 1;
        tmp = formatWert(tWert3L.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        startIndex = stringHelper.getStartIndex(indexDurchschnittLi);
        j = startIndex - 1;

        tmp = formatWert(tDurchschnittL.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexUhrzeit);
        j = startIndex - 1;

        tmp = formatWert(tUhrzeit.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        startIndex = stringHelper.getStartIndex(indexMedikament);
        j = startIndex - 1;

        tmp = formatWert(tMedikament.getText());
        for (int i = 0; i < tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }


        return new String(tmpArray);
    }

    /**
     * Recomputes the left average from the non-empty readings, rounding the float mean with
     * Math.round. For example, 10, 11 and 13 give 34/3 ≈ 11.33, so 11, and 12 and 13 give 12.5, so
     * 13. A single reading is copied as typed, so "07" stays "07".
     */
    private void calcDurchschnittL(Component component) {

        // Returns when the field that triggered the call is empty, so clearing a reading leaves
        // the previous average in place.
        if (component instanceof JTextField) {
            if (((JTextField) component).getText().isEmpty()) {
                return;
            }
        }

        if ((!tWert1L.getText().isEmpty())) {
            if (!tWert2L.getText().isEmpty()) {
                if (!tWert3L.getText().isEmpty()) {
                    Integer summe = Integer.parseInt(tWert1L.getText()) + Integer.parseInt(tWert2L.getText()) + Integer.parseInt(tWert3L.getText());
                    Integer durchschnitt = Math.round(summe / 3f);
                    String tmp = String.valueOf(durchschnitt);

                    tDurchschnittL.setText(tmp);
                } else {
                    Integer summe = Integer.parseInt(tWert1L.getText()) + Integer.parseInt(tWert2L.getText());
                    Integer durchschnitt = Math.round(summe / 2f);
                    String tmp = String.valueOf(durchschnitt);

                    tDurchschnittL.setText(tmp);
                }
            } else if (!tWert3L.getText().isEmpty()) {
                Integer summe = Integer.parseInt(tWert1L.getText()) + Integer.parseInt(tWert3L.getText());
                Integer durchschnitt = Math.round(summe / 2f);
                String tmp = String.valueOf(durchschnitt);

                tDurchschnittL.setText(tmp);
            } else {
                tDurchschnittL.setText(tWert1L.getText());
            }
        } else if (!tWert2L.getText().isEmpty()) {
            if (!tWert3L.getText().isEmpty()) {
                Integer summe = Integer.parseInt(tWert2L.getText()) + Integer.parseInt(tWert3L.getText());
                Integer durchschnitt = Math.round(summe / 2f);
                String tmp = String.valueOf(durchschnitt);

                tDurchschnittL.setText(tmp);
            } else {
                tDurchschnittL.setText(tWert2L.getText());
            }
        } else if (!tWert3L.getText().isEmpty()) {
            tDurchschnittL.setText(tWert3L.getText());
        }
    }

    /**
     * Mirror of calcDurchschnittL for the right eye, with the same early return, rounding and
     * single-value copy.
     */
    private void calcDurchschnittR(Component component) {

        if (component instanceof JTextField) {
            if (((JTextField) component).getText().isEmpty()) {
                return;
            }
        }
        if ((!tWert1R.getText().isEmpty())) {
            if (!tWert2R.getText().isEmpty()) {
                if (!tWert3R.getText().isEmpty()) {

                    Integer summe = Integer.parseInt(tWert1R.getText()) + Integer.parseInt(tWert2R.getText()) + Integer.parseInt(tWert3R.getText());
                    Integer durchschnitt = Math.round(summe / 3f);
                    String tmp = String.valueOf(durchschnitt);

                    tDurchschnittR.setText(tmp);
                } else {
                    Integer summe = Integer.parseInt(tWert1R.getText()) + Integer.parseInt(tWert2R.getText());
                    Integer durchschnitt = Math.round(summe / 2f);

                    String tmp = String.valueOf(durchschnitt);

                    tDurchschnittR.setText(tmp);
                }
            } else if (!tWert3R.getText().isEmpty()) {

                Integer summe = Integer.parseInt(tWert1R.getText()) + Integer.parseInt(tWert3R.getText());
                Integer durchschnitt = Math.round(summe / 2f);
                String tmp = String.valueOf(durchschnitt);

                tDurchschnittR.setText(tmp);
            } else {
                tDurchschnittR.setText(tWert1R.getText());
            }
        } else if (!tWert2R.getText().isEmpty()) {
            if (!tWert3R.getText().isEmpty()) {

                Integer summe = Integer.parseInt(tWert2R.getText()) + Integer.parseInt(tWert3R.getText());
                Integer durchschnitt = Math.round(summe / 2f);
                String tmp = String.valueOf(durchschnitt);

                tDurchschnittR.setText(tmp);
            } else {
                tDurchschnittR.setText(tWert2R.getText());
            }
        } else if (!tWert3R.getText().isEmpty()) {
            tDurchschnittR.setText(tWert3R.getText());
        }
    }

    /**
     * Save builds the records for the current layout, resets saveFailed and saves; after a failure
     * the list is emptied and the dialog stays open for another try. Cancel and a successful save
     * both call closeActivePlugin and dispose the dialog.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            if ("J".equals(newDesign)) {
                getFormattedStringNewDesign();
            } else {
                returnValueList.add(getFormattedString());
            }
            saveFailed = false;
            save();
            if (saveFailed) {
                returnValueList.clear();
                return;
            }
        }

        evaClient.closeActivePlugin();
        dispose();
    }

    /**
     * Festlegen der Sprungreihenfolge mit Tab
     */
    private void setFocusOrder() {

        // Tab order runs through the right-eye readings, then the left-eye readings, then
        // medication, the remark in the "J" layout, Save and Cancel, leaving out averages and
        // time. Navigation wraps around and skips entries that are disabled or not focusable.
        final java.util.ArrayList<JComponent> componentsList = new java.util.ArrayList<>(12);
        componentsList.add(tWert1R);
        componentsList.add(tWert2R);
        componentsList.add(tWert3R);
        componentsList.add(tWert1L);
        componentsList.add(tWert2L);
        componentsList.add(tWert3L);
        componentsList.add(tMedikament);
        if ("J".equals(newDesign)) {
            componentsList.add(tBemerkung);
        }
        componentsList.add(saveButton);
        componentsList.add(cancelButton);

        setFocusTraversalPolicy(
                new FocusTraversalPolicy() {
                    @Override
                    public java.awt.Component getFirstComponent(java.awt.Container focusCycleRoot) {
                        return componentsList.get(0);
                    }

                    @Override
                    public java.awt.Component getLastComponent(java.awt.Container focusCycleRoot) {
                        return componentsList.get(componentsList.size() - 1);
                    }

                    @Override
                    public java.awt.Component getComponentAfter(java.awt.Container focusCycleRoot, java.awt.Component component) {
                        // A component missing from the list has index -1, so the search starts at
                        // the first entry. Wrapping: from Cancel, the last entry, (last + 0 + 1)
                        // modulo the size gives entry 0.
                        int componentIndex = componentsList.indexOf(component);

                        for (int i = 0; i < componentsList.size(); i++) {
                            Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
                            if (listComponent.isEnabled() && listComponent.isFocusable()) {
                                return listComponent;
                            }
                        }

                        // If no entry is enabled and focusable, focus stays on the current
                        // component.
                        return component;
                    }

                    @Override
                    public java.awt.Component getComponentBefore(java.awt.Container focusCycleRoot, java.awt.Component component) {
                        int componentIndex = componentsList.indexOf(component);

                        for (int i = 0; i < componentsList.size(); i++) {
                            // Adding the size before the modulo keeps the index non-negative: from
                            // entry 0 of a ten-entry list, (10 + 0 − 0 − 1) % 10 = 9, which is
                            // Cancel.
                            Component listComponent = componentsList.get((componentsList.size() + componentIndex - i
                                    - 1) % componentsList.size());
                            if (listComponent.isEnabled() && listComponent.isFocusable()) {
                                return listComponent;
                            }
                        }

                        return component;
                    }

                    @Override
                    public java.awt.Component getDefaultComponent(java.awt.Container focusCycleRoot) {
                        return componentsList.get(0);
                    }

                    @Override
                    public java.awt.Component getInitialComponent(java.awt.Window window) {
                        return componentsList.get(0);
                    }
                });
    }

    /**
     * Initialisierung der Gui Elemente
     */
    private void initComponents() {
        // The main panel must be built before the south panel, because buildSouthPanel ends in
        // setArrowKeyListeners, which needs the fields that buildMainPanel creates.
        container = new JPanel(new BorderLayout());     // main container

        northPanel = new JPanel();               // northern container
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);        // horizontal btn layout

        mainPanel = new JPanel();

        southPanel = new JPanel(new FlowLayout());

        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();

        container.add(northPanel, BorderLayout.NORTH);
        container.add(mainPanel, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);

        // Two empty 5-pixel borders combine into a 10-pixel margin on every side.
        Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));

        container.setBorder(border);
        add(container);

        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        /**
         * Mapping für <Enter> für nächstes Feld
         */
        String enterPushed = "EnterPushed";
        // Enter moves on only when the focus owner is a listed input or button. The move is posted
        // with invokeLater so the key event finishes first, and it follows the traversal policy
        // from setFocusOrder. Combo boxes are excluded, though this dialog holds none.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(
                                    keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }

            }
        });

        /**
         * Mapping für <Shift><Enter> für vorheriges Feld
         */
        String shiftEnterPushed = "ShiftEnterPushed";
        // Unlike Enter, Shift+Enter moves back whichever component owns focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(
                        keyboardFocusManager::focusPreviousComponent);
            }
        });

        /**
         * Mapping für den cursor down für nächstes Feld
         */
        String arrowDownPushed = "ArrowDownPushed";
        // Down and Up repeat the Enter check and move forward or backward through the same
        // traversal policy.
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
                            SwingUtilities.invokeLater(
                                    keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }

            }
        });
        /**
         * Mapping für den cursor up für vorheriges Feld
         */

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
                            SwingUtilities.invokeLater(
                                    keyboardFocusManager::focusPreviousComponent);
                        }
                        break;
                    }
                }

            }
        });
        /**
         * Mapping für die <F5>-Taste um den Inhalt des Textfeldes zu löschen
         */
        String f5Pushed = "F5Pushed";
        // F5 empties the focused text field, the non-editable averages included, and does nothing
        // on the buttons. Emptying a reading this way does not recalculate its average.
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
     * Triggered by the S mnemonic, by a click, and by F9 through the save button.
     */
    private class SaveAction extends AbstractAction {

        private final ImageIcon icon;

        public SaveAction() {
            icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
            putValue(AbstractAction.NAME, "Speichern");
            setEnabled(true);
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(AbstractAction.SHORT_DESCRIPTION, "Übernahme in die Fallakte");
            putValue(AbstractAction.SMALL_ICON, icon);
            putValue(AbstractAction.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The check is repeated here because F9 and the mnemonic do not move focus, so the
            // focused field's focusLost validation may not have run yet.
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
     * Triggered by the C mnemonic or a click; Escape and the window close button reach the same
     * exit(CANCEL) directly.
     */
    private class CancelAction extends AbstractAction {

        private final ImageIcon icon;

        public CancelAction() {
            icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
            putValue(AbstractAction.NAME, "Abbrechen");
            setEnabled(true);
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(AbstractAction.SHORT_DESCRIPTION, "");
            putValue(AbstractAction.SMALL_ICON, icon);
            putValue(AbstractAction.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(ActionEnum.CANCEL);
        }

    }

    /**
     * Posted through invokeLater by the focus listeners to pull focus back to a field that failed
     * its check.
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
     * Holds a name, type, regex, value, mandatory flag and Swing component for one input. setName
     * and setType trim their argument, while setRegex and setValue store it as given.
     */
    private class InputComponent {

        private boolean mandatory;
        /**
         * Namen der Eingabeelemente.
         */
        private String name = "";
        /**
         * Typ der Eingabeelemente.
         */
        private String type = "";
        /**
         * regulärer Ausdruck der Eingabe.
         */
        private String regex = "";
        /**
         * Wert der Eingabe.
         */
        private String value = "";
        /**
         * Referenz auf Swing-Komponente.
         */
        private JComponent component;

        public boolean isMandatory() {
            return mandatory;
        }

        public void setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name.trim();
        }

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type.trim();
        }

        public String getRegex() {
            return this.regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public String getValue() {
            return this.value;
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
            return "N = " + name + "\n\tR = " + regex + "\n\tT = " + type + "\n\tV = " + value.replace("\u001F", " ++ ");
        }
    }

}
