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
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import util.Misc;

/**
 * The dialog is shown inside the constructor and is modal, so constructing it returns only after
 * it has been disposed by Cancel, Escape, closing the window or a successful save.
 */
public class SRDialog extends JDialog {

    private final EVAClientInterface evaClient;
    /**
     * Static, so each new dialog replaces it with the logger of its own client; every remote-error
     * handler in the class writes through it.
     */
    private static Logger logger;
    /**
     * Strings that save writes: one fixed-width record in the old layout, or an RA record followed
     * by an LA record in the new one. exit clears and refills it before each save, so a second
     * attempt after a failed save does not add records twice.
     */
    private List<String> returnValueList;
    
    private JPanel container;

    private JPanel northPanel;
    private JPanel mainPanel;
    private JPanel southPanel;
    private JButton cancelButton;
    private JButton saveButton;

    private JTextField tSphaerischR;
    private JTextField tSphaerischL;
    private JTextField tZylindrischR;
    private JTextField tZylindrischL;
    private JTextField tAchseR;
    private JTextField tAchseL;
    private JTextField tVisusR;
    private JTextField tVisusL;
    private JTextField tAddition;
    private JTextField tNahvisusR;
    private JTextField tNahvisusL;
    private JTextField tTestmethode;
    /**
     * Its items carry a code in square brackets. Only the bracket content is stored in a record,
     * passed on through the hidden tTestmethode field.
     */
    private JComboBox cTestmethode;
    private JTextField tBemerkung;
    private JTextField tPD;
    /**
     * Supplies label texts by row: entries 0 to 6 for the common rows, and 7 and 8 for the PD and
     * remark rows that only the new layout adds.
     */
    private final ArrayList<TraitAugenMedizin> traits;
    /**
     * Filled by setArrowKeyListeners in row order, buttons included. The key bindings in
     * initComponents act only when the focus owner is in this list or, for some keys, is one of
     * the two buttons.
     */
    private final LinkedList<JComponent> inputJComponents = new LinkedList();
    private final LinkedList<JComponent> numberComponents = new LinkedList();
    /**
     * Holds the four sphere and cylinder fields; only these react to F2, F3 and F6.
     */
    private final LinkedList<JComponent> possibleAddJComponents = new LinkedList();
    /**
     * True once a stored record has been read. save then overwrites that record under its own date
     * and number instead of appending a new one. The constructor sets it back to false when the
     * loaded record is not meant to be shown.
     */
    private boolean lastDataloaded = false;
    /**
     * Set at the end of buildSouthPanel. buildMainPanel wires the arrow keys itself only when this
     * is already true, because the wiring needs the buttons, which do not exist yet on the first
     * build.
     */
    private boolean buildComplete = false;
    /**
     * Set by save when a remote write failed; the dialog then stays open.
     */
    private boolean saveFailed = false;
   
    /**
     * J turns on the deviation warnings in the focus listeners. The three limits below are kept as
     * the strings read from configuration and are parsed at each check.
     */
    private String vergleich;
    private String maxAbweichAch;
    private String maxAbweichSph;
    private String maxAbweichCyl;
    
    /**
     * Field ranges written as start_end within a record, the form that StringHelper and getMaxLen
     * read. These defaults stay in effect whenever the configuration answers with an empty value,
     * or when a remote read fails before the value is reached.
     */
    private String indexSphRe = "1_6";
    private String indexCylRe = "8_13";
    private String indexAchRe = "15_17";
    private String indexSphLi = "20_25";
    private String indexCylLi = "27_32";
    private String indexAchLi = "34_36";
    private String indexVisRe = "39_42";
    private String indexVisLi = "43_46";
    private String indexAdd = "49_53";
    private String indexNvisRe = "55_58"; 
    private String indexNvisLi = "59_62";
    private String indexTestMeth = "63_64";
    
    /**
     * Set only by the new-layout loader, and without defaults; the old layout never reads them,
     * and getMaxLen only looks at them when newDesign is J.
     */
    private String indexBemerkung;
    private String indexQuelle;
    private String indexPD;
    
    /**
     * Record length. getMaxLen replaces it with the largest range end, and it sizes the char
     * arrays that records are built in and the slicing done by StringHelper.getSubstr.
     */
    private int maxLen = 64;
    /**
     * Replaced by the constructor argument. It selects the header text, the configuration nodes,
     * the ^SD subscripts and the name of the write routine.
     */
    private String modul = "SR";
    
    /**
     * Values of the last stored record, trimmed. They fill the fields in showLastValues, and they
     * also serve as the reference for the deviation warnings when they are not shown.
     */
    private String valueSphRe;
    private String valueCylRe;
    private String valueAchRe;
    private String valueSphLi;
    private String valueCylLi;
    private String valueAchLi;
    private String valueVisRe;
    private String valueVisLi;
    private String valueAdd;
    private String valueNvisRe;
    private String valueNvisLi;
    private String valueTestMeth;
    private String valueBemerkung;
    private String valuePD;
    private String valueQuelle;
    /**
     * J selects the new layout. The constructor sets it to N before the configuration is read, so
     * a read that fails leaves the old layout in force.
     */
    private String newDesign;
    
    /**
     * The dd.MM.yyyy form of lastDatadatum, used in the title and in the deviation messages.
     */
    private String lastDatadatumStr;
    /**
     * The yyMMdd date of the record in question, written in this form into the ^SD subscripts.
     */
    private String lastDatadatum;
    /**
     * Running number of a record within one day. The day's counter node holds the highest number
     * that has been used.
     */
    private Integer lfdnr;
    /**
     * Running numbers of the RA and LA records that were loaded in the new layout. save writes
     * each eye back under its own number.
     */
    private Integer lfdnrRA;
    private Integer lfdnrLA;

    private StringHelper stringHelper;
    
    /**
     * parameters is either empty or starts with K to ask for a stored record to be shown; modul
     * selects texts, configuration and record subscripts. Because the dialog is modal and made
     * visible at the end, the whole edit session runs inside this constructor.
     */
    public SRDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul) {
        super(evaClient.getMainFrame(), true);
        /* ---------------------------- Attribute ausprägen -------------------------- */
        this.evaClient = evaClient;
        logger = evaClient.getLogger();
        this.modul = modul;
        stringHelper = new StringHelper();
        returnValueList = new ArrayList<>();
        lfdnr = 1;
        newDesign = "N";
        String[] parametersArray = null;
    
        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }
        
        /* -------------- Titel Zeile ------------- */
        SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = dtf.format(dateObj);
        String title = StringProviderAugenMedizin.getHeader(this.modul) + " " + formattedDate;
        this.setTitle(title);
        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null) {
            this.setIconImages(imageList);
        }
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        // Closing the window goes through exit, so the active plugin is closed just as with
        // Cancel; DISPOSE_ON_CLOSE on its own would only dispose the dialog.
        this.addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    exit(ActionEnum.CANCEL);
                }
            }
        );
        
        /* -------------- Vorbereitungen ------------- */
        this.traits = StringProviderAugenMedizin.provideTraits(this.modul);
        // The order matters. loadConfiguration sets newDesign and the ranges, and initComponents
        // depends on them for the PD and remark rows, as does loadLastData for cutting fields out
        // of the stored strings.
        loadConfiguration();
        initComponents();
        // Loads the patient's newest record into the value fields whatever happens next, so the
        // deviation warnings have a reference even when the fields start empty.
        loadLastData(""); 
        
        // Today's date in the yyMMdd form of the ^SD subscripts, for comparison with the date of
        // the newest record.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        
        //evtl. übergabeparameter auswerten
        if (parameters.startsWith("K")) {
            // Every K, every occurrence of the module name and every underscore are removed; what
            // remains is empty or a dd.MM.yyyy date. If it is empty, the newest record is shown
            // only when it is from today. Otherwise the fields stay empty and save appends a new
            // record.
            String tmp = parameters.replace("K", "").replace(modul, "").replace("_", "");
            
            if (tmp.isEmpty() ) {
                if (aktdate.equals(lastDatadatum)) {
                    showLastValues(lastDatadatum);
                } else {
                    lastDataloaded = false;
                }
            } else {
                // Datum wurde übergeben
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                // A date that does not parse is logged, and currentTime keeps the current time, so
                // today's date is looked up instead.
                try {
                    currentTime = df.parse(tmp);
                } catch (ParseException ex) {
                    java.util.logging.Logger.getLogger(ORDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
                String datum = formatter.format(currentTime);
                // dateExist checks the counter node of that day. If it has a value, that day's
                // record is loaded and shown, and save later overwrites it under that day.
                if (dateExist(datum)) {
                    showLastValues(datum);
                    lastDatadatum = datum;
                } else {
                    lastDataloaded = false;
                }
            }
        } else {
            // Without a K parameter the newest record still sits in the value fields for the
            // comparisons, but save treats the entry as new.
            lastDataloaded = false;          
        }
  
        
        
        
        // pack sizes the dialog to its content, and the packed size becomes the minimum size a few
        // steps below, so the grid cannot be squeezed.
        pack();
        
        /* ---------------- GUI Vorbereitungen -------------- */
        setFocusOrder();
        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        
        setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
        Misc.unifyComponentSize(new JComponent[]{ this.saveButton, this.cancelButton });
        Misc.setMoveDefaultButton(this, this.saveButton, new JComponent[]{ this.cancelButton });
        tSphaerischR.requestFocusInWindow();
        
        // setVisible on a modal dialog blocks until the dialog is disposed, so the constructor
        // returns only after the dialog closes.
        setVisible(true);
    }
    
    /**
     * Returns the index of the last test-method entry whose text contains value, because the loop
     * does not stop at the first match. An empty or null value, or one that matches no entry,
     * gives 0, the first entry.
     */
    private int findSelectedTestmethode(String value) {
        String[] testmethoden = stringHelper.getTestmethoden();
        int index = 0;
        
        if ((value != null) && (!value.isEmpty())) {
            for (int i = 0; i<testmethoden.length; i++) {
                if (testmethoden[i].contains(value)) {
                    index = i;
                }
            }            
        }
        
        return index;
    }
    
    /**
     * Reloads the record for datum and, if one exists, copies the trimmed values into the fields
     * and selects the matching test method. The remark and PD are copied only in the new layout,
     * the only layout that loads them. If nothing is found, the fields and title keep what they
     * had.
     */
    private void showLastValues(String datum) {
        loadLastData(datum);
        
        if (lastDataloaded) {
            tAchseL.setText(valueAchLi.trim());
            tAchseR.setText(valueAchRe.trim());
            tAddition.setText(valueAdd.trim());
            tSphaerischL.setText(valueSphLi.trim());
            tSphaerischR.setText(valueSphRe.trim());
            tTestmethode.setText(valueTestMeth.trim());
            int selectedIndex = findSelectedTestmethode(valueTestMeth.trim());
            cTestmethode.setSelectedIndex(selectedIndex);
            tVisusL.setText(valueVisLi.trim());
            tVisusR.setText(valueVisRe.trim());
            tZylindrischL.setText(valueCylLi.trim());
            tZylindrischR.setText(valueCylRe.trim());
            tNahvisusL.setText(valueNvisLi.trim());
            tNahvisusR.setText(valueNvisRe.trim());
            if ("J".equals(newDesign)) {
                tBemerkung.setText(valueBemerkung.trim());
                tPD.setText(valuePD.trim());
            }
            // The title date changes to the date of the displayed record, taken from the
            // dd.MM.yyyy form built while loading.
            String title = StringProviderAugenMedizin.getHeader(modul) + " " + lastDatadatumStr;
            this.setTitle(title);
        }
    }
    
    /**
     * Reads the settings from ^PRM. W $G writes a node's value, or an empty string when the node
     * is undefined, and the answer is taken as the setting.
     */
    private void loadConfiguration() {
        try {
            String command;
            command = "W $G(^PRM(\"AUGEN\",\"ABWEICH\"))";
            vergleich = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            command = "W $G(^PRM(\"AUGEN\",\"ABWEICH\",\"SPH\"))";
            maxAbweichSph = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            command = "W $G(^PRM(\"AUGEN\",\"ABWEICH\",\"CYL\"))";
            maxAbweichCyl = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            command = "W $G(^PRM(\"AUGEN\",\"ABWEICH\",\"ACH\"))";
            maxAbweichAch = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";
            newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            
            // Has to follow the read of newDesign, which picks both the configuration branch and
            // the set of ranges that exist.
            if ("J".equals(newDesign)) {
                loadIndexWerteNewDesign();
            } else {
                loadIndexWerteOldDesign();
            }
            
            // Runs last, because it needs every range in its final form, including the widened
            // test-method range of the old layout.
            maxLen = getMaxLen();
            
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }
    
    /**
     * Reads the old-design ranges, one per eye and field, from ^PRM("AUGEN", modul, ...). Each is
     * stored as "start$&end" and rewritten to "start_end", the form StringHelper and getMaxLen
     * expect. An undefined node yields an empty string through $G; the range then keeps its default.
     */
    private void loadIndexWerteOldDesign() {
        try {
            String command;
            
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
            
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RVS\"))";
            indexVisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisRe);
            
            indexVisRe = indexVisRe.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LVS\"))";
            indexVisLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisLi);
            
            indexVisLi = indexVisLi.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RNVS\"))";
            indexNvisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexNvisRe);
            
            indexNvisRe = indexNvisRe.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LNVS\"))";
            indexNvisLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexNvisLi);
            
            indexNvisLi = indexNvisLi.replace("$&", "_");
            
            
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"ADD1\"))";
            indexAdd = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAdd);
            
            indexAdd = indexAdd.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"TM\"))";
            indexTestMeth = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexTestMeth);
            indexTestMeth = indexTestMeth.replace("$&", "_");
     
            // Ende des Test-Methoden-Index wird um eins erhöht
            Integer start = Integer.valueOf(indexTestMeth.substring(0, indexTestMeth.indexOf("_")));
            Integer ende = Integer.valueOf(indexTestMeth.substring(indexTestMeth.indexOf("_") + 1));
            ende = ende + 1;
            
            String tmp = start.toString() + "_" + ende;
            indexTestMeth = tmp;
            
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }
    
    /**
     * In the new layout one range per field serves both eyes, because each eye is a separate
     * record with the same layout; every Li range is a copy of the Re range. The remark, source
     * and PD ranges have no defaults and come straight from configuration, and the test-method
     * range is not widened here.
     */
    private void loadIndexWerteNewDesign() {
        try {
            String command;
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"SPH\"))";
            indexSphRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphRe);
            
            indexSphRe = indexSphRe.replace("$&", "_");
            
            indexSphLi = indexSphRe;
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"CYL\"))";
            indexCylRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylRe);
            indexCylRe = indexCylRe.replace("$&", "_");
            indexCylLi = indexCylRe;
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"ACH\"))";
            indexAchRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchRe);
            indexAchRe = indexAchRe.replace("$&", "_");
            indexAchLi = indexAchRe;

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"VIS\"))";
            indexVisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisRe);
            indexVisRe = indexVisRe.replace("$&", "_");
            indexVisLi = indexVisRe;

            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"ADD\"))";
            indexAdd = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAdd);
            indexAdd = indexAdd.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"TM\"))";
            indexTestMeth = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexTestMeth);
            indexTestMeth = indexTestMeth.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"BEM\"))";
            // Without orDefault, an empty answer stays empty, because these three ranges have no
            // built-in value.
            indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexBemerkung = indexBemerkung.replace("$&", "_");
                       
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"QUE\"))";
            indexQuelle = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexQuelle = indexQuelle.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"PD\"))";
            indexPD = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexPD = indexPD.replace("$&", "_");
            
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"NVIS\"))";
            indexNvisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexNvisRe);
            indexNvisRe = indexNvisRe.replace("$&", "_");
            indexNvisLi = indexNvisRe;
            
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
  
    }
    
    /**
     * Returns the largest end position over all ranges, taking for each the text after the first
     * underscore, or the whole string when there is none; that text must parse as an integer. With
     * the old-layout defaults the ends are 6, 13, 17, 25, 32, 36, 42, 46, 53, 58, 62 and the
     * widened 65, so the result is 65. The remark, source and PD ranges count only in the new
     * layout.
     */
    private int getMaxLen() {
        
        int tmp = Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_")+1));
        
        if (tmp < Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexNvisRe.substring(indexNvisRe.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexNvisRe.substring(indexNvisRe.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexNvisLi.substring(indexNvisLi.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexNvisLi.substring(indexNvisLi.indexOf("_")+1));
        }
        
        if ("J".equals(newDesign)) {
            if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_")+1))) {
                tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_")+1));
            }

            if (tmp < Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_")+1))) {
                tmp = Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_")+1));
            }
            
            if (tmp < Integer.parseInt(indexPD.substring(indexPD.indexOf("_")+1))) {
                tmp = Integer.parseInt(indexPD.substring(indexPD.indexOf("_")+1));
            }
        }
        
        if (tmp < Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_")+1));
        }
 
        if (tmp < Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexAdd.substring(indexAdd.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexAdd.substring(indexAdd.indexOf("_")+1));
        }
        
        if (tmp < Integer.parseInt(indexTestMeth.substring(indexTestMeth.indexOf("_")+1))) {
            tmp = Integer.parseInt(indexTestMeth.substring(indexTestMeth.indexOf("_")+1));
        }
        
        return tmp;
    }

    
    /**
     * Picks the loader for the layout. With an empty datum the newest date comes from ^SD(patient,
     * modul); otherwise datum, in yyMMdd form, is used.
     */
    private void loadLastData(String datum) {
        
        if ("J".equals(newDesign)) {
            loadLastDataNewDesign(datum);
        } else {
            loadLastDataOldDesign(datum); 
        }
        
    }
    
    /**
     * Reads the date, then the day's counter at ^SD(patient, modul followed by the date), then the
     * record stored under that counter value, and cuts each field out of the record by its range.
     * The value fields and lastDataloaded change only when the counter has a value; otherwise both
     * keep their previous state.
     */
    private void loadLastDataOldDesign(String datum) {
        try {
            String command;
            
            if (datum.isEmpty()) {
                // ^SD(patient, modul) holds the yyMMdd date of the newest record; a given datum
                // takes the place of this lookup.
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else {
                lastDatadatum = datum;
            }
       
                
            if ((lastDatadatum != null) && (!lastDatadatum.isEmpty())) {
                // LocalDate.toString gives yyyy-MM-dd, so characters 8 to 10, 5 to 7 and 0 to 4
                // are the day, month and year, joined as dd.MM.yyyy. A value that is not a valid
                // yyMMdd date makes LocalDate.parse throw DateTimeParseException, which propagates
                // to the caller.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);

                String tmp = tmpDate.toString();
                lastDatadatumStr = tmp.substring(8,10) + "." + tmp.substring(5,7) + "." + tmp.substring(0,4);
            }
            
            command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum +"\"))";
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if ((answer != null) && (!answer.isEmpty())) {
                // The counter is the running number of the day's last record, which is the one
                // read next; save reuses it when it overwrites this record.
                lfdnr = Integer.valueOf(answer); 
                
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum +"\"," + lfdnr +"))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                
                // Both eyes share one record in this layout, so the right and left ranges differ
                // and each value is cut at its own position and trimmed.
                valueSphRe = stringHelper.getSubstr(values, indexSphRe, maxLen).trim();
                valueSphLi = stringHelper.getSubstr(values, indexSphLi, maxLen).trim();
                valueCylRe = stringHelper.getSubstr(values, indexCylRe, maxLen).trim();
                valueCylLi = stringHelper.getSubstr(values, indexCylLi, maxLen).trim();
                valueAchRe = stringHelper.getSubstr(values, indexAchRe, maxLen).trim();
                valueAchLi = stringHelper.getSubstr(values, indexAchLi, maxLen).trim();
                valueVisRe = stringHelper.getSubstr(values, indexVisRe, maxLen).trim();
                valueVisLi = stringHelper.getSubstr(values, indexVisLi, maxLen).trim();
                valueAdd = stringHelper.getSubstr(values, indexAdd, maxLen).trim();
                valueNvisRe = stringHelper.getSubstr(values, indexNvisRe, maxLen).trim();
                valueNvisLi = stringHelper.getSubstr(values, indexNvisLi, maxLen).trim();
                valueTestMeth = stringHelper.getSubstr(values, indexTestMeth, maxLen).trim();
                
                lastDataloaded = true;
            }            
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    } 
    
    /**
     * The day's counter names the later of two consecutive records, one per eye. Example: a
     * counter of 6 reads records 5 and 6. setValues sorts each record by its RA prefix, so the
     * order of the pair does not matter for the eye fields; only the addition, which both branches
     * set, comes from the record read second.
     */
    private void loadLastDataNewDesign(String datum) {
        try {
            String command;
            
            if (datum.isEmpty()) {
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else {
                lastDatadatum = datum;
            }
                
            if ((lastDatadatum != null) && (!lastDatadatum.isEmpty())) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);

                String tmp = tmpDate.toString();
                lastDatadatumStr = tmp.substring(8,10) + "." + tmp.substring(5,7) + "." + tmp.substring(0,4);
            }
            
            command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum +"\"))";
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            // vorletzter und letzter Eintrag (je ein Satz pro Auge)
            if ((answer != null) && (!answer.isEmpty())) {
                lfdnr = Integer.valueOf(answer);
                
                int nr = lfdnr-1;
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum +"\"," + nr +"))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                setValues(values, nr);
                
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum +"\"," + lfdnr +"))";
                values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                setValues(values, lfdnr);
              
                lastDataloaded = true;
            }            
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }  
    
    /**
     * Records that start with RA fill the right-eye values plus the addition, test method, remark,
     * source and PD. Any other record fills the left-eye values and the addition. lnr is
     * remembered per eye so that save can overwrite each record in place.
     */
    private void setValues(String values, int lnr) {
        if (values.startsWith("RA")) {
            valueSphRe = stringHelper.getSubstr(values, indexSphRe, maxLen).trim();
            valueCylRe = stringHelper.getSubstr(values, indexCylRe, maxLen).trim();
            valueAchRe = stringHelper.getSubstr(values, indexAchRe, maxLen).trim();
            valueVisRe = stringHelper.getSubstr(values, indexVisRe, maxLen).trim();
            valueAdd = stringHelper.getSubstr(values, indexAdd, maxLen).trim();
            valueNvisRe = stringHelper.getSubstr(values, indexNvisRe, maxLen).trim();
            valueTestMeth = stringHelper.getSubstr(values, indexTestMeth, maxLen).trim();
            valueBemerkung = stringHelper.getSubstr(values, indexBemerkung, maxLen).trim();
            valueQuelle = stringHelper.getSubstr(values, indexQuelle, maxLen).trim();
            valuePD = stringHelper.getSubstr(values, indexPD, maxLen).trim();
            lfdnrRA = lnr;
        } else {
            valueSphLi = stringHelper.getSubstr(values, indexSphLi, maxLen).trim();
            valueCylLi = stringHelper.getSubstr(values, indexCylLi, maxLen).trim();
            valueAchLi = stringHelper.getSubstr(values, indexAchLi, maxLen).trim();
            valueVisLi = stringHelper.getSubstr(values, indexVisLi, maxLen).trim();
            valueAdd = stringHelper.getSubstr(values, indexAdd, maxLen).trim();
            valueNvisLi = stringHelper.getSubstr(values, indexNvisLi, maxLen).trim();
            lfdnrLA = lnr;
        }
    } 
    
    private void buildSouthPanel() {
        // The buttons are created here, after the fields, and the arrow-key wiring at the end
        // needs both of them.
        this.saveButton = new JButton(new SaveAction());
        this.southPanel.add(this.saveButton);
        this.cancelButton = new JButton(new CancelAction());
        this.southPanel.add(this.cancelButton);
 
        String key = "SAVE";
       
        // F9 clicks the save button instead of calling exit directly, so the same validation in
        // SaveAction runs as for a mouse click.
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        this.rootPane.getActionMap().put(key, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButton.doClick();
            }
        });
        
        String key1 = "CLOSE";
        
        // Escape is bound both for the focused window and for a focused root pane; both lead to
        // exit with CANCEL.
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        this.rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(ActionEnum.CANCEL);
            }
        });
              
        setArrowKeyListeners();
        
        buildComplete = true;
    }
    
    /**
     * Collects the inputs in row order, right eye before left in each row, followed by the
     * buttons, and fills the three component lists the key bindings depend on. It has to run after
     * both buttons exist.
     */
    private void setArrowKeyListeners() {
        //für die Tastatur pfeiltasten verwendung
        JComponent[] components;
        int anzahl;
        
        // N gives 12 inputs and 2 buttons. Any other value, J included, adds the PD and remark
        // fields for 16 entries in total.
        if ("N".equals(newDesign)) {
            anzahl = 14;
        } else {
            anzahl = 16;
        }
        
        components = new JComponent[anzahl];
        
        components[0] = tSphaerischR;
        components[1] = tSphaerischL;
        components[2] = tZylindrischR;
        components[3] = tZylindrischL;
        components[4] = tAchseR;
        components[5] = tAchseL;
        components[6] = tVisusR;
        components[7] = tVisusL;
        components[8] = tAddition;
        components[9] = tNahvisusR;
        components[10] = tNahvisusL;
        components[11] = cTestmethode;
        if ("N".equals(newDesign)) {
            components[12] = saveButton;
            components[13] = cancelButton;
        } else {
            components[12] = tPD;
            components[13] = tBemerkung;
            components[14] = saveButton;
            components[15] = cancelButton;
        }

        //in diese Liste wird die Komponente bei F2 usw. mit 0,25 modifiziert
        possibleAddJComponents.add(components[0]);
        possibleAddJComponents.add(components[1]);
        possibleAddJComponents.add(components[2]);
        possibleAddJComponents.add(components[3]);

        //in diese Liste werden ausschl. die Textfelder mit nummern eingetragen
        numberComponents.add(components[0]);
        numberComponents.add(components[1]);
        numberComponents.add(components[2]);
        numberComponents.add(components[3]);
        numberComponents.add(components[4]);
        numberComponents.add(components[5]);
        numberComponents.add(components[6]);
        numberComponents.add(components[7]);
        numberComponents.add(components[8]);
        numberComponents.add(components[9]);
        numberComponents.add(components[10]);
        
        Misc.addArrowKeyListener(components);
         // inputJComponents receives the whole array in this order, buttons included, and getFirst
         // below is therefore tSphaerischR.
         for(int i = 0; i < anzahl; i++) {
            inputJComponents.add(components[i]);
        }
        //Fokus setzen für Tastaturbedienung
        inputJComponents.getFirst().requestFocusInWindow();
    }
    
    private void buildNorthPanel() {
        
    }

    /**
     * True when the counter node for modul followed by datum has a value. A remote error is logged
     * and also gives true, so the caller goes on to load that day.
     */
    private boolean dateExist(String datum) {
        String tmp = "";
        try {
            String command;
            command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + datum + "\"))";
            tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (!tmp.isEmpty()) {
                return true;
            }
            return false;
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            return true;
        }
    } 
    
    /**
     * Creates every input field and attaches its focus-loss check. A check runs only on a
     * permanent focus change, so switching to another window does not trigger it. A format error
     * shows a dialog and sends the focus back through FocusGrabber. A valid value is compared with
     * the loaded record when vergleich is J and both values are present.
     */
    private void createFields() {
        // Seven columns for the value fields; 33 is both the column count of the remark field and
        // the argument given to its MaxLengthKeyAdapter.
        int lenFields = 7;
        int lenFieldBem = 33;
        
        tSphaerischR = new JTextField(lenFields);
        tSphaerischL = new JTextField(lenFields);
        
        tSphaerischR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tSphaerischR.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "sphärisch rechts", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        // invokeLater lets the focus change that is in progress finish before
                        // FocusGrabber takes the focus back to the invalid field.
                        SwingUtilities.invokeLater(new FocusGrabber(tSphaerischR));
                    } else if ("J".equals(vergleich)) {
                        if ((valueSphRe != null) &&  (!valueSphRe.isEmpty()) && (!tSphaerischR.getText().isEmpty())) {
                            double diff = stringHelper.getDiffFloat(valueSphRe, tSphaerischR.getText());
                            // The sphere limit is the configured count times 0.25: a setting of 2
                            // warns when the difference from StringHelper.getDiffFloat exceeds
                            // 0.5. The warning is information only and the entered value stays.
                            if (diff > (Float.parseFloat(maxAbweichSph) * 0.25)) {
                                String message = "Bedeutende Abweichung zum Wert vom " + lastDatadatumStr + ": " + diff;
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Information", "sphärisch rechts", message);                                
                            }
                        }
                    }
                }
            }
        });
         
        tSphaerischL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tSphaerischL.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "sphärisch links", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tSphaerischL));
                    } else if ("J".equals(vergleich)) {
                        if ((valueSphLi != null) && (!valueSphLi.isEmpty()) && (!tSphaerischL.getText().isEmpty())) {
                            double diff = stringHelper.getDiffFloat(valueSphLi, tSphaerischL.getText());
                            if (diff > (Float.parseFloat(maxAbweichSph) * 0.25)) {
                                String message = "Bedeutende Abweichung zum Wert vom " + lastDatadatumStr + ": " + diff;
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Information", "sphärisch links", message);                                
                            }
                        }
                    }
                }
            }
        });
         
        // The cylinder fields start with a minus sign. checkSphCyl accepts a lone sign, so leaving
        // the default in place passes the format check, and the deviation check below skips a lone
        // + or -.
        tZylindrischR = new JTextField("-", lenFields);
        tZylindrischL = new JTextField("-", lenFields);
        
        tZylindrischR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tZylindrischR.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "zylindrisch rechts", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tZylindrischR));
                    } else if ("J".equals(vergleich)) {
                        if ((valueCylRe != null) && (!valueCylRe.isEmpty()) && (!tZylindrischR.getText().isEmpty()) && ((!"-".equals(tZylindrischR.getText())) && (!"+".equals(tZylindrischR.getText())))) {
                            double diff = stringHelper.getDiffFloat(valueCylRe, tZylindrischR.getText());
                            // The cylinder limit is the configured value itself, parsed as an
                            // integer: a setting of 1 warns when the difference exceeds 1.
                            if (diff > Integer.parseInt(maxAbweichCyl)) {
                                String message = "Bedeutende Abweichung zum Wert vom " + lastDatadatumStr + ": " + diff;
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Information", "zylindrisch rechts", message);                                
                            }
                        }
                    }
                }
            }
        });
        
        tZylindrischL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkSphCyl(tZylindrischL.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "zylindrisch links", "Bitte geben Sie den Wert im Format +/- 00.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tZylindrischL));
                    } else if ("J".equals(vergleich)) {
                        if ((valueCylLi != null) && (!valueCylLi.isEmpty()) && (!tZylindrischL.getText().isEmpty()) && ((!"-".equals(tZylindrischL.getText())) && (!"+".equals(tZylindrischL.getText())))) {
                            double diff = stringHelper.getDiffFloat(valueCylLi, tZylindrischL.getText());
                            if (diff > Integer.parseInt(maxAbweichCyl)) {
                                String message = "Bedeutende Abweichung zum Wert vom " + lastDatadatumStr + ": " + diff;
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Information", "zylindrisch links", message);                                
                            }
                        }
                    }
                }
            }
        });
        
        tAchseR = new JTextField("", lenFields);
        tAchseL = new JTextField("", lenFields);
   
        tAchseR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAchse(tAchseR.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Achse rechts", "Bitte geben Sie den Wert im Format 000 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAchseR));
                    } else if ("J".equals(vergleich)) {
                        if ((valueAchRe != null) && (!valueAchRe.isEmpty()) && (!tAchseR.getText().isEmpty())) {
                            // Axis values are compared as integers through
                            // StringHelper.getDiffInteger, against the configured limit taken as
                            // it stands: a setting of 10 warns from a difference of 11.
                            int diff = stringHelper.getDiffInteger(valueAchRe, tAchseR.getText());
                            if (diff > Integer.parseInt(maxAbweichAch)) {
                                String message = "Bedeutende Abweichung zum Wert vom " + lastDatadatumStr + ": " + diff;
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Information", "Achse rechts", message);                                
                            }
                        }
                    }
                }
            }
        });
        
        tAchseL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!checkAchse(tAchseL.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Achse links", "Bitte geben Sie den Wert im Format 000 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAchseL));
                    } else if ("J".equals(vergleich)) {
                        if ((valueAchLi != null) && (!valueAchLi.isEmpty()) && (!tAchseL.getText().isEmpty())) {
                            int diff = stringHelper.getDiffInteger(valueAchLi, tAchseL.getText());
                            if (diff > Integer.parseInt(maxAbweichAch)) {
                                String message = "Bedeutende Abweichung zum Wert vom " + lastDatadatumStr + ": " + diff;
                                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Information", "Achse links", message);                                
                            }
                        }
                    }
                }
            }
        });
        tVisusR = new JTextField("", lenFields);
        tVisusL = new JTextField("", lenFields);
        
        tVisusR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    // Visus and near visus get only the format check from StringHelper.checkVisus,
                    // with no comparison against the loaded values.
                    if (!stringHelper.checkVisus(tVisusR.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Visus rechts", "Bitte geben Sie den Wert im Format 0.00p ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tVisusR));
                    }
                }
            }
        });
        
        tVisusL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!stringHelper.checkVisus(tVisusL.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Visus links", "Bitte geben Sie den Wert im Format 0.00p ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tVisusL));
                    }
                }
            }
        });
        
        tAddition = new JTextField("", lenFields);
        
        tAddition.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    // The addition gets only a format check, done by checkAddition.
                    if (!checkAddition(tAddition.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Addition", "Bitte geben Sie den Wert im Format 0.00 ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tAddition));
                    }
                }
            }
        });
        tNahvisusR = new JTextField("", lenFields);
        tNahvisusL = new JTextField("", lenFields);
        
        tNahvisusR.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!stringHelper.checkVisus(tNahvisusR.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Nahvisus rechts", "Bitte geben Sie den Wert im Format 0.00p ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tNahvisusR));
                    }
                }
            }
        });
        
        tNahvisusL.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    if (!stringHelper.checkVisus(tNahvisusL.getText())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Formatfehler", "Nahvisus links", "Bitte geben Sie den Wert im Format 0.00p ein.");
                        SwingUtilities.invokeLater(new FocusGrabber(tNahvisusL));
                    }
                }
            }
        });
        
        // The items come from the same StringHelper.getTestmethoden array that
        // findSelectedTestmethode searches, so the indexes match.
        cTestmethode = new JComboBox(stringHelper.getTestmethoden());
        tTestmethode = new JTextField("", lenFields);
        // Hidden and read-only, it holds the code of the selected test method, and
        // getFormattedString copies it into the record.
        tTestmethode.setEditable(false);
        tTestmethode.setVisible(false);
        
        cTestmethode.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {

                    // An item of the form name [XY] leaves XY in tTestmethode; a null or empty
                    // selection clears it.
                    String tmp = (String) cTestmethode.getSelectedItem();
                    
                    if ((tmp != null) && (!tmp.isEmpty())) {
                        tmp = tmp.substring(tmp.indexOf("[") + 1, tmp.indexOf("]"));

                        tTestmethode.setText(tmp);
                    } else {
                        tTestmethode.setText("");
                    }
                }
            }
        });
        
        tBemerkung = new JTextField("", lenFieldBem);
        tBemerkung.addKeyListener(new MaxLengthKeyAdapter(lenFieldBem));
        
        tBemerkung.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                }
            }
        });
        tPD = new JTextField("", lenFields);
        tPD.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // do nothings
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                }
            }
        });
    }
    
    /**
     * Creates the fields and lays them out in a grid: a heading row from the module's table
     * headings, then one row per value with the label in column 0, the right eye in column 1 and
     * the left eye in column 2. The constraints object is reused, so gridx and gridy are reset or
     * advanced by hand for each cell.
     */
    private void buildMainPanel() {
               
        createFields();
        
        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        gridContainer.setLayout(gridLayout);

        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // Each heading takes one column of the first row, in the order that provideTableHeadings
        // returns.
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul)) {
            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;
        }
        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel1 = new JLabel(traits.get(0).getTitleGerman());
        gridContainer.add(titleGermanLabel1, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tSphaerischR, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tSphaerischL, gridBagConstraints);
        
        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel2 = new JLabel(traits.get(1).getTitleGerman());
        gridContainer.add(titleGermanLabel2, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tZylindrischR, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tZylindrischL, gridBagConstraints);
        
        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel3 = new JLabel(traits.get(2).getTitleGerman());
        gridContainer.add(titleGermanLabel3, gridBagConstraints);
        gridBagConstraints.gridx++;
        
        gridContainer.add(tAchseR, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tAchseL, gridBagConstraints);
        
        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel4 = new JLabel(traits.get(3).getTitleGerman());
        gridContainer.add(titleGermanLabel4, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tVisusR, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tVisusL, gridBagConstraints);

        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel5 = new JLabel(traits.get(4).getTitleGerman());
        gridContainer.add(titleGermanLabel5, gridBagConstraints);
        gridBagConstraints.gridx++;

        // The addition row has a single field in the right-eye column, since both eyes share one
        // addition.
        gridContainer.add(tAddition, gridBagConstraints);
        
        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel6 = new JLabel(traits.get(5).getTitleGerman());
        gridContainer.add(titleGermanLabel6, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tNahvisusR, gridBagConstraints);
        gridBagConstraints.gridx++;

        gridContainer.add(tNahvisusL, gridBagConstraints);
        
        // Neue Zeile
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        
        JLabel titleGermanLabel7 = new JLabel(traits.get(6).getTitleGerman());
        gridContainer.add(titleGermanLabel7, gridBagConstraints);
        gridBagConstraints.gridx++;
        
        // From here on gridwidth stays 2 for every following cell, and the hidden tTestmethode is
        // placed one column to the right of the combo box.
        gridBagConstraints.gridwidth = 2;
        gridContainer.add(cTestmethode, gridBagConstraints);
        gridBagConstraints.gridx++;
        
        gridContainer.add(tTestmethode, gridBagConstraints);
        
        // The PD and remark rows exist only in the new layout, which is the only layout whose
        // records carry them.
        if ("J".equals(newDesign)) {
            // Neue Zeile
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;

            JLabel titleGermanLabelPD = new JLabel(traits.get(7).getTitleGerman());
            gridContainer.add(titleGermanLabelPD, gridBagConstraints);
            gridBagConstraints.gridx++;

            gridBagConstraints.gridwidth = 2;
            gridContainer.add(tPD, gridBagConstraints);

            // Neue Zeile
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;

            JLabel titleGermanLabelBem = new JLabel(traits.get(8).getTitleGerman());
            gridContainer.add(titleGermanLabelBem, gridBagConstraints);
            gridBagConstraints.gridx++;

            gridBagConstraints.gridwidth = 2;
            gridContainer.add(tBemerkung, gridBagConstraints);
        }
        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        // The separator spans five columns and stretches horizontally below the last row.
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);

        gridBagConstraints.gridy++;
        this.mainPanel.add(gridContainer);
        
        // On the first build buildComplete is still false, so the wiring waits for
        // buildSouthPanel, where the buttons exist.
        if (buildComplete)
            setArrowKeyListeners();
    }

    /**
     * Accepts zero to three digits: 180 and an empty field pass, while 1800 and -5 fail.
     */
    private boolean checkAchse(String value) {
        return value.matches("[0-9]{0,3}");
    }
    
    /**
     * Commas become dots and spaces are removed first. The value then needs an optional sign, up
     * to two digits and either one or two decimals, or no decimal part at all. Examples: -1,25
     * becomes -1.25 and passes; +.5 passes; a lone - passes; 123 and 1.255 fail.
     */
    private boolean checkSphCyl(String inputValue) {
        
        String value = inputValue.replace(",", ".").replace(" ", "");
         
        if (value.matches("([+,-]{0,1})[ ]{0,1}[0-9]{0,2}"+"(\\.[0-9]{1,2})")) {
            return true;
        } 
        if (value.matches("([+,-]{0,1})[0-9]{0,2}")) {
            return true;
        } 
        
        return false;
    }
    
    /**
     * After the same comma and space handling, accepts one digit with one or two decimals, a
     * single digit, or nothing: 2,75 and .5 pass, while 10 fails.
     */
    private boolean checkAddition(String inputValue) {
        
        String value = inputValue.replace(",", ".").replace(" ", "");
         
        if (value.matches("[0-9]{0,1}"+"(\\.[0-9]{1,2})")) {
            return true;
        } 
        if (value.matches("[0-9]{0,1}")) {
            return true;
        } 
        
        return false;
    }
    
    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field) {
        if (field == tSphaerischR || field == tSphaerischL || field == tZylindrischR || field == tZylindrischL) {
            return checkSphCyl(field.getText());
        }
        if (field == tAchseR || field == tAchseL) {
            return checkAchse(field.getText());
        }
        if (field == tVisusR || field == tVisusL || field == tNahvisusR || field == tNahvisusL) {
            return stringHelper.checkVisus(field.getText());
        }
        if (field == tAddition) {
            return checkAddition(field.getText());
        }
        return true;
    }

    /**
     * Writes the records in returnValueList to the case file under today's date. When no record
     * was loaded, the next running number comes from today's counter: a counter of "3" gives 4,
     * and an empty or "0" counter gives 2. When a record was loaded, it is written under its day
     * with its number, so that record is overwritten.
     */
    private void save() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        // Reset at each call, so exit only sees the result of this attempt.
        saveFailed = false;
        // A record loaded from another day is corrected under that day.
        if (lastDataloaded) {
            aktdate = lastDatadatum;
        }
        
        if (!lastDataloaded) {
            lfdnr = 1;
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate +"\"))";

            try {
                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if ((!tmp.isEmpty()) && (!"0".equals(tmp))) {
                    lfdnr = Integer.valueOf(tmp); 
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                // If the counter cannot be read, the failure is logged and numbering starts at 2,
                // as for an empty counter.
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            lfdnr++;
        }
            
        try {
            String command;
            
            // Each record goes to the module's writeToFallakteNeu routine with the patient, the
            // documentation code, the record string, the date, the number and J. lfdnr is
            // increased after each write: with nothing loaded and a counter of 3, RA is written as
            // 4 and LA as 5. With a loaded pair, each record goes back under the number it was
            // read from, chosen by its prefix.
            if ("J".equals(newDesign)) {
                for (int i=0;i<returnValueList.size(); i++) {
                    
                    String tmp = returnValueList.get(i);
                    if (lastDataloaded) {
                        if (tmp.startsWith("RA")) {
                            lfdnr = lfdnrRA;
                        } else {
                            lfdnr = lfdnrLA;
                        }
                    }
                    
                    command = "D writeToFallakteNeu^AUG" + modul + "(" + 
                            evaClient.getPatientID() + ",\"" + 
                            evaClient.getDokumentationsKuerzel() + "\",\"" + returnValueList.get(i) + "\"," + aktdate + "," + lfdnr +",\"J\")";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    lfdnr++;
                }
                // After the records, a node under ^XKO, keyed by the client's EIO value and its
                // random id, is set to that id.
                command = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                
            } else {
                // Only the single record is written, and only when it is not all spaces. With
                // nothing loaded, lfdnr is the next number; with a loaded record it is the number
                // that loadLastDataOldDesign read, so that record is overwritten. The ^XKO node is
                // set within the same command.
                String tmp = returnValueList.get(0);
                
                if (tmp == null) 
                    tmp = "";
                
                tmp = tmp.trim();

                if (tmp.length() > 0) {
                    command = "D writeToFallakte^AUG" + modul + "(" + 
                            evaClient.getPatientID() + ",\"" + 
                            evaClient.getDokumentationsKuerzel() + "\",\"" + returnValueList.get(0) + "\"," + aktdate + "," + lfdnr +") "+ 
                            "S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                }
            }
            // Reached only when every write succeeded. An exception skips it, sets saveFailed and
            // shows an error, and exit then keeps the dialog open.
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Fehler", "Speichern", "Die Werte konnten nicht gespeichert werden.");
        }
    }
    
    /**
     * Builds the old-layout record: maxLen spaces, with each formatted value copied in from the
     * start of its range. Right and left eye lie in the same string at different ranges.
     */
    private String getFormattedString() {
        char[] tmpArray = new char[maxLen];
        for (int i = 0; i<maxLen; i++) {
            tmpArray[i] = ' ';
        }
        
        // One is subtracted from the start that getStartIndex returns to get the array index. The
        // formatted value is copied from there without padding or truncation, and the spaces
        // around it come from the initial fill.
        int startIndex = stringHelper.getStartIndex(indexSphRe);
        int j = startIndex - 1;
        String tmp = stringHelper.formatSphCyl(tSphaerischR.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        // Sphäre links
        startIndex = stringHelper.getStartIndex(indexSphLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tSphaerischL.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        // Cyl rechts
        startIndex = stringHelper.getStartIndex(indexCylRe);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tZylindrischR.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }   
        // Cyl links
        startIndex = stringHelper.getStartIndex(indexCylLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tZylindrischL.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        // Achse rechts
        startIndex = stringHelper.getStartIndex(indexAchRe);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tAchseR.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        // Achse links
        startIndex = stringHelper.getStartIndex(indexAchLi);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tAchseL.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        // Visus rechts
        startIndex = stringHelper.getStartIndex(indexVisRe);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tVisusR.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        // Visus links
        startIndex = stringHelper.getStartIndex(indexVisLi);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tVisusL.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
         // Nahvisus rechts
        startIndex = stringHelper.getStartIndex(indexNvisRe);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tNahvisusR.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        // Nahvisus links
        startIndex = stringHelper.getStartIndex(indexNvisLi);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tNahvisusL.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        // Addition
        startIndex = stringHelper.getStartIndex(indexAdd);
        j = startIndex - 1;
        tmp = stringHelper.formatAdd(tAddition.getText());
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }        
        
        // Test-Methode
        String methode = (String) cTestmethode.getSelectedItem();
        
        // The bracket content of the selected item becomes the test-method code. A selection
        // without a bracket gives an empty code, so that range stays blank.
        if ((methode != null) && (!methode.isEmpty()) && (methode.contains("["))) {
            methode = methode.substring(methode.indexOf("[") + 1, methode.indexOf("]"));

            tTestmethode.setText(methode);
        } else {
            tTestmethode.setText("");
        }
        
        startIndex = stringHelper.getStartIndex(indexTestMeth);
        j = startIndex - 1;
        tmp = tTestmethode.getText();
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        
        
        return new String(tmpArray);
    } 
    
    /**
     * Builds the two new-layout records and adds them to returnValueList itself, RA first and then
     * LA. Each field is padded to a fixed width and followed by a % marker, and the markers are
     * converted for the MUMPS string literal at the end.
     */
    private void getFormattedStringNewDesign() {
        char[] tmpArray = new char[maxLen];
        
        char trenner = '%';
        
        for (int i = 0; i<maxLen; i++) {
            tmpArray[i] = ' ';
        }
        
        //rechtes Auge
        tmpArray[0] = 'R';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner;
        
        int startIndex = stringHelper.getStartIndex(indexSphRe);
        int j = startIndex - 1;
        String tmp = stringHelper.formatSphCyl(tSphaerischR.getText());
        // %-7s pads on the right to at least seven characters but never cuts a longer value. The
        // separator goes into the slot right after the copied text, so its position follows the
        // real length of the value.
        tmp = String.format("%-7s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexCylRe);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tZylindrischR.getText());
        tmp = String.format("%-7s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexAchRe);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tAchseR.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexVisRe);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tVisusR.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexAdd);
        j = startIndex - 1;
        tmp = stringHelper.formatAdd(tAddition.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexNvisRe);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tNahvisusR.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexPD);
        j = startIndex - 1;
        // Only the right-eye record takes PD from the tPD field, padded to four characters.
        tmp = stringHelper.formatPDFN(tPD.getText());
        tmp = String.format("%-4s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        } 
        tmpArray[j] = trenner;
        
        // Test-Methode
        String methode = (String) cTestmethode.getSelectedItem();
        
        if ((methode != null) && (!methode.isEmpty()) && (methode.contains("["))) {
            methode = methode.substring(methode.indexOf("[") + 1, methode.indexOf("]"));

            tTestmethode.setText(methode);
        } else {
            tTestmethode.setText("");
        }

        startIndex = stringHelper.getStartIndex(indexTestMeth);
        j = startIndex - 1;
        tmp = tTestmethode.getText();
        tmp = String.format("%-4s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        // The source slot reuses valueQuelle from the loaded record and is blank when none was
        // loaded; the dialog has no field for it.
        startIndex = stringHelper.getStartIndex(indexQuelle);
        j = startIndex - 1;
        tmp = "";
        if (valueQuelle != null) {
            tmp = valueQuelle;
        }
        tmp = String.format("%-8s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        // The remark is the last field of the right-eye record, copied without padding and without
        // a trailing separator.
        startIndex = stringHelper.getStartIndex(indexBemerkung);
        j = startIndex - 1;
        tmp = tBemerkung.getText();
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }     
        
        tmp = new String(tmpArray);
        // Anführungszeichen für das MUMPS-Stringliteral verdoppeln
        tmp = tmp.replace("\"", "\"\"");
        // Each % marker, including any % typed into the remark, becomes an end of the string
        // literal concatenated with $C(179) and a new literal, so the routine receives that
        // character where the marker was.
        tmp = tmp.replace("%", "\"_$C(179)_\"");
        
        returnValueList.add(tmp);
        
        //linkes Auge
        for (int i = 0; i<maxLen; i++) {
            tmpArray[i] = ' ';
        }
        
        tmpArray[0] = 'L';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexSphLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tSphaerischL.getText());
        tmp = String.format("%-7s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }   
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexCylLi);
        j = startIndex - 1;
        tmp = stringHelper.formatSphCyl(tZylindrischL.getText());
        tmp = String.format("%-7s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexAchLi);
        j = startIndex - 1;
        tmp = stringHelper.formatAchsePrisma(tAchseL.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }   
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexVisLi);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tVisusL.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }   
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexAdd);
        j = startIndex - 1;
        tmp = stringHelper.formatAdd(tAddition.getText());
        tmp = String.format("%-6s", tmp);
        int laenge = tmp.length();
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }    
        tmpArray[j] = trenner;
                
        startIndex = stringHelper.getStartIndex(indexNvisLi);
        j = startIndex - 1;
        tmp = stringHelper.formatVisus(tNahvisusL.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }  
        tmpArray[j] = trenner;
        
        // For the left eye, the PD slot takes the loaded valuePD rather than the tPD field, and
        // the test-method and source slots below are written as blanks. The remark is not part of
        // this record.
        startIndex = stringHelper.getStartIndex(indexPD);
        j = startIndex - 1;
        tmp = "";
        if (valuePD != null) {
            tmp = valuePD;
        }
        tmp = String.format("%-4s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        } 
        
        tmpArray[j] = trenner;
        // Test-Methode
        methode = (String) cTestmethode.getSelectedItem();
        
        if ((methode != null) && (!methode.isEmpty()) && (methode.contains("["))) {
            methode = methode.substring(methode.indexOf("[") + 1, methode.indexOf("]"));

            tTestmethode.setText(methode);
        } else {
            tTestmethode.setText("");
        }
        startIndex = stringHelper.getStartIndex(indexTestMeth);
        j = startIndex - 1;
        tmp = "";
        tmp = String.format("%-4s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;
        
        startIndex = stringHelper.getStartIndex(indexQuelle);
        j = startIndex - 1;
        tmp = "";
        tmp = String.format("%-8s", tmp);
        for (int i = 0; i<tmp.length(); i++) {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        
        tmpArray[j] = trenner;
        
        tmp = new String(tmpArray);
        // Separators are converted as in the right-eye record, without the doubling of quotes.
        tmp = tmp.replace("%", "\"_$C(179)_\"");
        
        returnValueList.add(tmp);
        
    } 
    
    /**
     * Builds and saves the records only on SAVE. Cancel and a successful save close the plugin and
     * dispose the dialog; a failed save keeps it open. Each call rebuilds returnValueList.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            returnValueList.clear();
            // The new layout adds its two records inside getFormattedStringNewDesign, while the
            // old layout returns its single record to be added here.
            if ("J".equals(newDesign)) {
                getFormattedStringNewDesign();
            } else {
                returnValueList.add(getFormattedString());
            }
            save();
            if (saveFailed) {
                return;
            }
        }
        evaClient.closeActivePlugin();
        dispose();
    }
    

    /**
     * Sets the Tab and Enter order to the right-eye column first (sphere, cylinder, axis, visus),
     * then the same for the left eye, then addition, near visus, test method, PD and remark in the
     * new layout, and finally the two buttons. The hidden tTestmethode is not in the list.
     */
    private void setFocusOrder() {
        final ArrayList<JComponent> componentsList = new ArrayList<>(14);
        componentsList.add(tSphaerischR);
        componentsList.add(tZylindrischR);
        componentsList.add(tAchseR);
        componentsList.add(tVisusR);
        componentsList.add(tSphaerischL);
        componentsList.add(tZylindrischL);
        componentsList.add(tAchseL);
        componentsList.add(tVisusL);
        componentsList.add(tAddition);
        componentsList.add(tNahvisusR);
        componentsList.add(tNahvisusL);
        componentsList.add(cTestmethode);
        if ("J".equals(newDesign)) {
            componentsList.add(tPD);
            componentsList.add(tBemerkung);
        }
        componentsList.add(saveButton);
        componentsList.add(cancelButton);
        this.setFocusTraversalPolicy(new FocusTraversalPolicy() {
            @Override
            public java.awt.Component getFirstComponent(Container focusCycleRoot) {
                return componentsList.get(0);
            }
            @Override
            public java.awt.Component getLastComponent(Container focusCycleRoot) {
                return componentsList.get(componentsList.size() - 1);
            }
            @Override
            public java.awt.Component getComponentAfter(Container focusCycleRoot, java.awt.Component component) {
                // Walks the list in a circle from the current component and returns the first one
                // that is enabled and focusable. From cancelButton it wraps around to
                // tSphaerischR. A component not in the list has index -1, so the search starts at
                // the first entry. The component itself is returned if nothing qualifies.
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++) {
                    final java.awt.Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }
                return component;
            }
            @Override
            public java.awt.Component getComponentBefore(Container focusCycleRoot, java.awt.Component component) {
                // Walks backwards in a circle. From tSphaerischR, at index 0, the first candidate
                // is at index size - 1, which is cancelButton.
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++) {
                    final java.awt.Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable()) {
                        return listComponent;
                    }
                }
                return component;
            }
            @Override
            public java.awt.Component getDefaultComponent(Container focusCycleRoot) {
                return componentsList.get(0);
            }
            @Override
            public java.awt.Component getInitialComponent(Window window) {
                return componentsList.get(0);
            }
        });
    }

    /**
     * Builds the north, main and south panels in that order. Main comes before south because
     * buildMainPanel creates the fields and buildSouthPanel then wires the arrow keys over them.
     * After that it binds the function and navigation keys on the root pane for the whole window.
     */
    private void initComponents() {
        this.container = new JPanel(new BorderLayout());
        this.northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(this.northPanel, BoxLayout.X_AXIS);
        this.northPanel.setLayout(boxLayout);
        this.mainPanel = new JPanel();
        this.southPanel = new JPanel(new FlowLayout());
        
        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();
        this.container.add(this.northPanel, BorderLayout.NORTH);
        this.container.add(this.mainPanel, BorderLayout.CENTER);
        this.container.add(this.southPanel, BorderLayout.SOUTH);
        
        // Two empty 5-pixel borders add up to 10 pixels of padding on each side.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        this.container.setBorder(border);
        this.add(this.container);
        
        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        //F2PUSHED
        String f2Pushed = "F2Pushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), f2Pushed);
            this.rootPane.getActionMap().put(f2Pushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Works on a copy of inputJComponents and stops at the first focus owner. Only the
                // four sphere and cylinder fields change: F2 and F6 add 0.25 and F3 subtracts it,
                // through StringHelper.addValue.
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if ((component instanceof JTextField) && (possibleAddJComponents.contains(component))) {
                            double toAdd = 0.25;
                            ((JTextField)component).setText(stringHelper.addValue(((JTextField)component).getText(), toAdd));
                        }
                        break;
                    }
                }
            }
        });
        
          
        //F3PUSHED
        String f3Pushed = "F3Pushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), f3Pushed);
            this.rootPane.getActionMap().put(f3Pushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if ((component instanceof JTextField) && (possibleAddJComponents.contains(component))) {
                            double toAdd = -0.25;
                            ((JTextField)component).setText(stringHelper.addValue(((JTextField)component).getText(), toAdd));
                        }
                        break;
                    }
                }
            }
        });
         
        //F6PUSHED
        String f6Pushed = "F6Pushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), f6Pushed);
            this.rootPane.getActionMap().put(f6Pushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if ((component instanceof JTextField) && (possibleAddJComponents.contains(component))) {
                            double toAdd = 0.25;
                            ((JTextField)component).setText(stringHelper.addValue(((JTextField)component).getText(), toAdd));
                        }
                        break;
                    }
                }
            }
        });
        
        //ENTERPUSHED
        String enterPushed = "EnterPushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
            this.rootPane.getActionMap().put(enterPushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter moves to the next component in the order set by setFocusOrder, deferred
                // with invokeLater until the key event has been handled. Nothing happens while the
                // combo box or a component outside the list has focus.
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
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
        
        //ENTERPUSHED mit SHIFT
        String shiftEnterPushed = "ShiftEnterPushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
            this.rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shift+Enter always moves back one component, with no check of which component
                // has focus.
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });
        
        // "ArrowDown" key
        String arrowDownPushed = "ArrowDownPushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
            this.rootPane.getActionMap().put(arrowDownPushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // The down arrow behaves like Enter, including the exception for the combo box, so
                // the box's arrow keys are not turned into focus moves.
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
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
        
        // "ArrowUp" key
        String arrowUpPushed = "ArrowUpPushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
            this.rootPane.getActionMap().put(arrowUpPushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // The up arrow moves back one component, except while the combo box has focus.
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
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
        
         // "Druck auf F5" key
        String f5Pushed = "F5Pushed";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);
            this.rootPane.getActionMap().put(f5Pushed, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // F5 clears the focused input field. Buttons and the combo box are in the list but
                // are not text fields, so they are left alone.
                LinkedList<JComponent> focusableComponents = new LinkedList(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);
                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (component instanceof JTextField) {
                            ((JTextField)component).setText("");
                        }
                        break;
                    }
                }    
            }
        }); 
    }
    
    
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
            return regex;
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
            return this.component;
        }
        

        public void setComponent(JComponent component) {
            this.component = component;
        }

        @Override
        public String toString() {
            return "N = " + this.name + "\n\tR = " + this.regex + "\n\tT = " + this.type + "\n\tV = " + this.value.replace(Character.toString((char)31), " ++ ");
        }
    }     

    enum ActionEnum {
        SAVE, CANCEL
    }
    
    /**
     * Action behind the save button, with mnemonic S; F9 reaches it through a click on that
     * button.
     */
    private class SaveAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {
            putValue(Action.NAME, "Speichern");
            this.setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "Übernahme in die Fallakte");
            putValue(Action.SMALL_ICON, this.icon);
            putValue(Action.LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Component owner = getFocusOwner();
            // Saving by F9 or the mnemonic leaves the focus in the field, so that field's own
            // focus-loss check has not run. Only the focused field is checked here, since the
            // other fields were checked when they lost focus.
            if (owner instanceof JTextField && !isValidInput((JTextField) owner)) {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            exit(ActionEnum.SAVE);
        }
    }

    /**
     * Action behind the cancel button, with mnemonic C; it closes the plugin and disposes the
     * dialog without saving.
     */
    private class CancelAction extends AbstractAction {
        private final ImageIcon icon;

        public CancelAction() {
            this.icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
            putValue(Action.NAME, "Abbrechen");
            this.setEnabled(true);
            putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_C));
            putValue(Action.SHORT_DESCRIPTION, "");
            putValue(Action.SMALL_ICON, this.icon);
            putValue(Action.LARGE_ICON_KEY, this.icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(ActionEnum.CANCEL);
        }
    }
    /**
     * Returns the focus to a field whose format check failed. It is queued with invokeLater so it
     * runs after the focus change that triggered the check, and grabFocus, a JComponent method,
     * then requests focus for the field.
     */
    private class FocusGrabber implements Runnable {
        private JComponent component;

        public FocusGrabber(JComponent component) {
            this.component = component;
        }

        @Override
        public void run() {
            this.component.grabFocus();
        }
    }  
}
