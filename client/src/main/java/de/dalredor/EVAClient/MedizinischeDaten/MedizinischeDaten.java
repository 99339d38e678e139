/*
 * Hosts a patient-related client plugin for medical measurements, with two tabs for data entry and
 * percentile charts, plus a menu for printing, field-type settings and a list of chart sources.
 * init loads the patient and builds the field-type list, asking once for a specialty if none is
 * stored. It then copies the patient's stored values into two date-keyed maps. createGUI must come
 * next, because it passes those maps and the shared field-type list to the entry tab, the
 * percentile tab and the settings pane. close asks what to keep and records the answers in flags
 * that save acts on later; both do nothing unless createGUI ran to its end.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>Dieses Plugin erzeugt Tabellen und Perzentilenkurven. Daten k&ouml;nnen eingegeben und bearbeitet werden.
 * Grafiken stellen die Perzentilen und eingetragenen Daten grafisch dar.
 */
public class MedizinischeDaten implements EVAClientGUIPlugin, SettingsDialogChangeListener, ChangeListener,
        ActionListener, FocusListener, KeyListener
{
    /**
     * Value taken from the client in init and passed as the first argument of every connector call
     * in this class.
     */
    private String uci;
    /**
     * String form of the patient's numeric ID, used as the only subscript when loading the stored
     * entries.
     */
    private String patientID;
    private EVAConnector evaDirect;

    /**
     * Number of user-defined field types that getDatentypen appends, named BENUTZER1 through
     * BENUTZER20.
     */
    private static final int anzahlBenutzerdefinierteFelder = 20;

    /**
     * Built once in init; the same list instance goes to the entry dialog, the percentile dialog
     * and the settings pane, and fillTreeMap uses it to drop unknown field names.
     */
    private List<DatumTyp> datentypen;

    private transient SettingsPane settingsPane;
    private transient JTabbedPane tabbedPane;

    private transient DateneingabeDialog dateneingabeDialog;
    private transient PerzentilenDialog perzentilenDialog;
    private transient EVAPatient patient;
    private EVAClientInterface evaClient;

    private JPanel mainPanel;

    private Logger logger;

    private JMenu medizinischeDatenMenu;
    private JMenuItem druckenMenuItem;
    private JMenuItem datenTypenEinstellungenMenuItem;
    private JMenuItem quellenMenuItem;

    /**
     * Set only as the final step of createGUI; close and save check it so that a GUI that failed
     * halfway never prompts or writes anything.
     */
    private boolean startComplete = false;
    /**
     * Set by close when data saving is chosen (or forced by autosave); save reads it and never
     * resets it.
     */
    private boolean saveDaten = false;
    /**
     * Set by close when settings saving is chosen or forced; like saveDaten, only save reads it
     * and nothing clears it.
     */
    private boolean saveSettings = false;

    /**
     * Working copy of the stored values, keyed first by the negated date subscript and then by
     * field name; handed to the entry dialog.
     */
    private final TreeMap<Integer, HashMap<String, String>> data = new TreeMap<Integer, HashMap<String, String>>();
    /**
     * Second copy, filled separately from the same globals so that its inner maps are distinct
     * objects from those in data.
     */
    private final TreeMap<Integer, HashMap<String, String>> originalData = new TreeMap<Integer, HashMap<String, String>>();

    /**
     * Raw snapshot of the patient's SDMD entries, loaded two levels deep in init; fillTreeMap
     * reads only from this.
     */
    private Globals originalGlobals;

    private String title;
    
    /**
     * True when the ^PRM("SW-") node existed at init time; it is only forwarded to the entry
     * dialog.
     */
    private boolean angefangeneWoche = false;

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger,
            String parameters) throws Exception
    {
        this.evaDirect = connector;
        this.evaClient = evaClient;
        // isPatientRelated always returns true here, so the client builds a patient-related title.
        this.title = this.evaClient.getTitleString(isPatientRelated(), getPluginName());
        this.uci = this.evaClient.getUCI();
        this.patient = this.evaDirect.getEVAPatient(uci, this.evaClient.getPatientID());
        this.logger = logger;

        this.patientID = String.valueOf(patient.getPatientID());

        // Must run before fillTreeMap, which filters by these types. It can also block on a modal
        // specialty dialog the first time it runs.
        this.datentypen = getDatentypen();

        // Loads the SDMD entries whose first subscript is this patient's ID, two subscript levels
        // deep.
        this.originalGlobals = this.evaDirect.getGlobals(uci, "SDMD", 2, new String[] { patientID });
        
        this.angefangeneWoche = evaDirect.existsNode(uci, "^PRM(\"SW-\")");

        // Both fills depend on originalGlobals and datentypen set above. Two calls give each map
        // its own inner HashMaps, so edits made through data do not show up in originalData.
        fillTreeMap(originalData);
        fillTreeMap(data);
    }

    @Override
    public void createGUI() throws RemoteException, MumpsExecuteException, NumberFormatException,
            PatientNotExistentException
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane();
        mainPanel.add(tabbedPane, BorderLayout.CENTER);

        mainPanel.add(new JSeparator(), BorderLayout.SOUTH);

        // The entry dialog receives both maps and the shared type list. It is added first, so it
        // sits at tab index 0, which the next setMnemonicAt call relies on.
        dateneingabeDialog = new DateneingabeDialog(this, evaClient, logger, evaDirect, uci, datentypen, patient,
                data, originalData, angefangeneWoche);
        tabbedPane.add("Dateneingabe", dateneingabeDialog);
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_D);
        
        // Both the dialog and its table send keys to keyPressed, so Ctrl+PageUp and Ctrl+PageDown
        // work even while a table cell has focus.
        dateneingabeDialog.addKeyListener(this);
        dateneingabeDialog.getDataTable().addKeyListener(this);

        perzentilenDialog = new PerzentilenDialog(this, evaClient, logger, datentypen, patient);
        tabbedPane.add("Perzentilen", perzentilenDialog);
        // Index 1 matches only because the percentile tab is the second component added; changing
        // the add order means changing these indices.
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_P);

        // Each time the percentile tab is selected, stateChanged pushes the current entry data
        // into it.
        tabbedPane.addChangeListener(this);

        settingsPane = new SettingsPane(evaClient, evaClient.getMainPanel(), uci, datentypen);
        // The pane calls settingsChanged on this plugin, which forwards the change to both tabs.
        settingsPane.registerListener(this);

        medizinischeDatenMenu = new JMenu("Medizinische Daten");
        medizinischeDatenMenu.setMnemonic(KeyEvent.VK_M);

        druckenMenuItem = new JMenuItem("Drucken", Icons.getImageIcon("16", "devices", "printer"));
        druckenMenuItem.setMnemonic(KeyEvent.VK_D);
        // Ctrl+P prints whichever tab is currently selected (see actionPerformed).
        druckenMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
        druckenMenuItem.addActionListener(this);
        medizinischeDatenMenu.add(druckenMenuItem);

        datenTypenEinstellungenMenuItem = new JMenuItem("Datentypen-Einstellungen");
        datenTypenEinstellungenMenuItem.setMnemonic(KeyEvent.VK_Y);
        datenTypenEinstellungenMenuItem.addActionListener(this);
        medizinischeDatenMenu.add(datenTypenEinstellungenMenuItem);

        quellenMenuItem = new JMenuItem("Datenquellen f\u00fcr Perzentilen");
        quellenMenuItem.setMnemonic(KeyEvent.VK_Q);
        quellenMenuItem.addActionListener(this);
        medizinischeDatenMenu.add(quellenMenuItem);

        // focusGained passes focus straight on to the selected tab.
        mainPanel.addFocusListener(this);

        // Set last so that an exception anywhere above leaves close and save inactive.
        startComplete = true;
    }

    @Override
    public void postShow()
    {
        // do nothing
    }

    /**
     * Copies the two-subscript entries of originalGlobals into the given map, grouping values by
     * date key and field name; it adds to whatever the map already holds.
     */
    public void fillTreeMap(TreeMap<Integer, HashMap<String, String>> treeMap)
    {
        for (Global global : originalGlobals.getGlobals())
        {
            // Only entries with exactly two subscripts (a numeric first subscript, then a field
            // name) are used; all others are skipped silently.
            if (global.getIndizes().length == 2)
            {
                try
                {
                    // Negation reverses the map's ascending order: subscripts 12 and 5 become keys
                    // -12 and -5, so 12 is visited first. A non-numeric first subscript throws
                    // here before any entry is created, and that entry is logged and skipped.
                    int dateKey = Integer.parseInt(global.getIndizes()[0]) * -1;
                    HashMap<String, String> dataForDate = treeMap.get(dateKey);
                    if (dataForDate == null)
                    {
                        dataForDate = new HashMap<String, String>();
                        // The date entry is created before the field checks, so a date whose
                        // values are all unknown or empty still appears, with an empty map.
                        treeMap.put(dateKey, dataForDate);
                    }
                    String datenTyp = global.getIndizes()[1];
                    String wert = global.getValue();
                    // Linear search by exact field name, stopping at the first match.
                    DatumTyp dt = null;
                    for (DatumTyp myDT : datentypen)
                    {
                        if (myDT.getFeldName().equals(datenTyp))
                        {
                            dt = myDT;
                            break;
                        }
                    }
                    // Values for field names not in datentypen, and null or empty values, are left
                    // out.
                    if (dt != null && wert != null && !wert.isEmpty())
                    {
                        dataForDate.put(datenTyp, wert);
                    }
                }
                catch (NumberFormatException e)
                {
                    logger.log(Level.WARNING, "Datenfehler in den Medizinischen Daten", e);
                }
            }
        }
    }

    /**
     * Creates the fixed field types in display order, then twenty user-defined ones. It applies a
     * one-time specialty choice, loads the stored settings for every type and writes default
     * settings for types that have none stored yet.
     */
    private List<DatumTyp> getDatentypen() throws RemoteException, MumpsExecuteException
    {
        LinkedList<DatumTyp> datenTypen = new LinkedList<DatumTyp>();

        datenTypen.add(new DatumTyp(true, "GEWI", false, false, "", "Gewicht", "kg", "Wertebereich 0-300", true));
        datenTypen.add(new DatumTyp(true, "GROE", false, false, "", "Gr\u00f6\u00dfe", "cm", "Wertebereich 0-250", true));
        datenTypen.add(new DatumTyp(true, "KUMF", false, false, "", "Kopfumfang", "cm", "Wertebereich 0-100", true));
        datenTypen.add(new DatumTyp(true, "WACH", false, false, "", "Wachstum", "", "Wertebereich 0-20", false));
        datenTypen.add(new DatumTyp(true, "RR", false, false, "", "Blutdruck", "mmHg", "Wertebereich 50-300 / 30-180",
                true));
        datenTypen.add(new DatumTyp(true, "RR2", false, false, "", "Blutdruck li.", "mmHg",
                "Wertebereich 50-300 / 30-180", true));
        datenTypen.add(new DatumTyp(true, "FEV1", false, false, "", "FEV1", "Liter", "0,00 bis 9,90", true));
        datenTypen.add(new DatumTyp(true, "PF", false, false, "", "Peak-Flow-Wert", "l/min", "Wertebereich 40-999",
                true));
        datenTypen.add(new DatumTyp(true, "BMI", false, false, "", "BMI", "kg/m\u00b2",
                "Berechnung erfolgt automatisch (Gewicht/Gr\u00f6\u00dfe\u00b2)", false));
        datenTypen.add(new DatumTyp(true, "PULS", false, false, "", "Herzfrequenz", "bpm", "Wertebereich 20-300", true));
        datenTypen.add(new DatumTyp(true, "SSL", false, false, "", "Scheitel-Stei\u00df-L\u00e4nge", "mm",
                "Wertebereich 0-100", true));
        datenTypen.add(new DatumTyp(true, "BPD", false, false, "", "Biparietaler Kopfdurchmesser", "mm",
                "Wertebereich 10-120", true));
        datenTypen.add(new DatumTyp(true, "ATD", false, false, "", "Abdominaler Transversaldurchmesser", "mm",
                "Wertebereich 10-130", true));
        datenTypen.add(new DatumTyp(true, "FUN", false, false, "", "Fundusstand", "", "Symph.-Fundusabstand", true));
        datenTypen.add(new DatumTyp(true, "KLA", false, false, "", "Kindslage", "", "", true));
        datenTypen.add(new DatumTyp(true, "HET", false, false, "", "Herzt\u00f6ne", "", "", true));
        datenTypen.add(new DatumTyp(true, "KIB", false, false, "", "Kindsbewegung", "", "", true));
        datenTypen.add(new DatumTyp(true, "OED", false, false, "", "\u00d6deme", "", "", true));
        datenTypen.add(new DatumTyp(true, "VAR", false, false, "", "Varikosis", "", "", true));
        datenTypen.add(new DatumTyp(true, "ERY", false, false, "", "Hb (Eryl)", "", "", true));
        datenTypen
                .add(new DatumTyp(true, "EIW", false, false, "", "Eiwei\u00df", "", "Sediment - ggf. bakteriolog. Bef.",
                        true));
        datenTypen.add(new DatumTyp(true, "ZUC", false, false, "", "Zucker", "", "Sediment - ggf. bakteriolog. Bef.",
                true));
        datenTypen.add(new DatumTyp(true, "NIT", false, false, "", "Nitrit", "", "Sediment - ggf. bakteriolog. Bef.",
                true));
        datenTypen.add(new DatumTyp(true, "BLU", false, false, "", "Blut", "", "Sediment - ggf. bakteriolog. Bef.",
                true));
        datenTypen.add(new DatumTyp(true, "VAG", false, false, "", "Vaginale Untersuchung", "", "", true));
        datenTypen.add(new DatumTyp(true, "SON", false, false, "", "Sonstiges", "", "Sonstiges/Therapie/Ma\u00dfnahmen",
                true));

        datenTypen.add(new DatumTyp(true, "SSW", false, false, "", "Schwangerschaftswoche", "",
                "Berechnung erfolgt automatisch", false));

        // The user-defined types differ from the fixed ones in the first constructor flag, which
        // is false, and use their field name as display name.
        for (int i = 1; i <= anzahlBenutzerdefinierteFelder; i++)
        {
            datenTypen.add(new DatumTyp(false, "BENUTZER" + i, false, false, "", "BENUTZER" + i, "", "", true));
        }

        // init settings
        if (!evaDirect.existsNode(uci, "^PRM(\"MEDDAT\",\"FACHBEREICH\")"))
        {
            // Reached only while no specialty is stored under ^PRM("MEDDAT","FACHBEREICH"); the
            // third option is preselected.
            String[] options = new String[] { "P\u00E4diatrie", "Gyn\u00E4kologie", "Allgemein/Sonstiges" };
            int answer = JOptionPane.showOptionDialog(evaClient.getMainFrame(),
                    "Bitte w\u00E4hlen Sie Ihren Fachbereich aus:", "Fachbereich ausw\u00E4hlen",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
            // showOptionDialog returns the chosen index (0, 1 or 2) or -1 when the dialog is
            // closed. Each branch sets only its listed types visible and leaves every other type
            // as constructed.
            switch (answer)
            {
                case 1: // Gynaekologie
                    for (DatumTyp dt : datenTypen)
                    {
                        if (dt.getFeldName().equals("SSL"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("BPD"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("ATD"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("SSW"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("FUN"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("KLA"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("HET"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("KIB"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("OED"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("VAR"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("ERY"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("EIW"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("ZUC"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("NIT"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("BLU"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("VAG"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("SON"))
                        {
                            dt.setVisible(true);
                        }
                    }
                    break;
                case 0: // Paediatrie
                    for (DatumTyp dt : datenTypen)
                    {
                        if (dt.getFeldName().equals("GEWI"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("GROE"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("KUMF"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("WACH"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("BMI"))
                        {
                            dt.setVisible(true);
                        }
                    }
                    break;
                case 2: // Allgemein
                    for (DatumTyp dt : datenTypen)
                    {
                        if (dt.getFeldName().equals("GEWI"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("GROE"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("RR"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("RR2"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("FEV1"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("BMI"))
                        {
                            dt.setVisible(true);
                        }
                        else if (dt.getFeldName().equals("PULS"))
                        {
                            dt.setVisible(true);
                        }
                    }
                    break;
                default: // dialog closed
                    break;
            }
            // A closed dialog (-1) stores nothing, so the question is asked again on the next
            // init.
            if (answer >= 0 && answer < options.length)
            {
                // MUMPS set command that stores the chosen option's display text as the specialty.
                evaDirect.executeCommand(uci, "s ^PRM(\"MEDDAT\",\"FACHBEREICH\")=\"" + options[answer] + "\"");
            }
        }

        // read from globals
        Globals globals = evaDirect.getGlobals(uci, "PRM", 2, new String[] { "MEDDAT", "FELD" });
        // Each type first reads its own stored settings from PRM MEDDAT FELD. The check below then
        // decides, per type, whether defaults still need to be written.
        for (DatumTyp dt : datenTypen)
        {
            dt.getDataFromGlobals(globals);

            // write default settings if none are stored yet
            if (globals.getValueFromSubindizes(new String[] { dt.getFeldName(), "AnzeigeName" }) == null)
            {
                // Written only when no AnzeigeName is stored for the type; by then the specialty
                // choice above has already been applied to it.
                Globals newGlobals = dt.getSettingGlobals();
                evaDirect.setGlobals(uci, newGlobals);
            }
        }

        return datenTypen;
    }

    @Override
    public void settingsChanged(SettingsPane source)
    {
        // The entry dialog is updated first, then the percentile tab rebuilds its list of
        // available graphs.
        dateneingabeDialog.settingsChanged(source);
        perzentilenDialog.updateAvailableGraphs(false);
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Reacts only to tab switches. Each time the percentile tab becomes selected, the current
        // entry data is read again, so edits show up without saving.
        if (e.getSource().equals(tabbedPane))
        {
            if (tabbedPane.getSelectedComponent().equals(perzentilenDialog))
            {
                // update data
                try
                {
                    perzentilenDialog.updateData(dateneingabeDialog.getData());
                }
                catch (NumberFormatException | RemoteException | MumpsExecuteException | PatientNotExistentException
                        e1)
                {
                    // An update failure is only logged; the last graph is still selected and the
                    // status bar is still cleared.
                    logger.log(Level.SEVERE,
                            "Fehler beim Aktualisieren der Perzentilen mit neuen Daten aus der Dateneingabe", e1);
                }
                perzentilenDialog.selectLastGraph(true);
                evaClient.setStatusbarText("");
            }
        }
    }

    /**
     * Returns false to keep the plugin open. Otherwise it records the save choices for save() in
     * saveSettings and saveDaten, then writes the entry dialog's configuration.
     */
    @Override
    public boolean close(boolean autosave)
    {
        if (startComplete)
        {
            // saving of datatable and settingsPane
            if (dateneingabeDialog.getDataTable().isEditing())
            {
                // stopCellEditing returns false when the editor rejects the current value. The
                // answer "2" (the default, "correct the data") vetoes closing; any other answer
                // continues.
                if (dateneingabeDialog.getDataTable().getCellEditor().stopCellEditing() == false)
                {
                    String answer = JnaDialog.getInstance(evaClient).showDialog(mainPanel, null,
                            "Medizinische Daten", "Einstellungen speichern",
                            "<html>Die zuletzt eingegebenen Daten sind ung\u00FCltig.<br>"
                                    + "M\u00F6chten Sie die Daten korrigieren?<br></html>",
                            "2", false, null);
                    if (answer.equals("2"))
                    {
                        return false;
                    }
                }
            }
            if (settingsPane.hasChanged())
            {
                String answer;
                // Autosave skips the prompt and always chooses to save.
                if (autosave)
                {
                    answer = "2";
                }
                else
                {
                    answer = JnaDialog
                            .getInstance(evaClient)
                            .showDialog(
                                    mainPanel,
                                    null,
                                    "Medizinische Daten",
                                    "Einstellungen speichern",
                                    "<html>Es wurden Einstellungen ver\u00E4ndert,<br>m\u00F6chten Sie die \u00C4nderungen speichern?<br></html>",
                                    "2", true, null);
                }
                // "2" marks the settings for saving, "0" vetoes closing and "1" reverts the pane.
                // Any other string matches no case and leaves nothing set.
                switch (answer)
                {
                    case ("2"): // SAVE
                    {
                        saveSettings = true;
                        break;
                    }
                    case ("0"): // CANCEL
                    {
                        return false;
                    }
                    case ("1"): // DISCARD
                    {
                        settingsPane.revertAll();
                        break;
                    }
                }
            }
            // Asks about data only when the table model reports a change. The answers follow the
            // same codes as for the settings.
            if (((MedizinischeDatenTableModel) dateneingabeDialog.getDataTable().getModel()).hasChanged())
            {
                String answer;
                if (autosave)
                {
                    answer = "2";
                }
                else
                {
                    answer = JnaDialog
                            .getInstance(evaClient)
                            .showDialog(
                                    mainPanel,
                                    null,
                                    "Medizinische Daten",
                                    "Daten speichern",
                                    "<html>Es wurden Daten ver\u00E4ndert bzw. hinzugef\u00fcgt,<br>m\u00F6chten Sie die \u00C4nderungen speichern?<br></html>",
                                    "2", true, null);
                }
                switch (answer)
                {
                    case ("2"): // SAVE
                    {
                        saveDaten = true;
                        break;
                    }
                    case ("0"): // CANCEL
                    {
                        return false;
                    }
                    case ("1"): // DISCARD
                    {
                        // Discarding only leaves saveDaten false, so save() skips the data. The
                        // model in memory is not reverted here.
                        break;
                    }
                }
            }
            try
            {
                // Runs whenever closing is not vetoed, whatever the answers were. A failure is
                // logged and close still returns true.
                dateneingabeDialog.writeConfig();
            }
            catch (ConfigurableObjectException e)
            {
                logger.log(Level.SEVERE, "Fehler beim Speichern der MedizinischenDaten-Einstellungen", e);
            }
        }
        return true;
    }

    /**
     * Acts only on the flags that close set, so close must run first. Without it, only the column
     * ordering is written.
     */
    @Override
    public void save()
    {
        if (startComplete)
        {
            // The column ordering and the data save run even when the settings save throws; the
            // exception is logged afterwards.
            try
            {
                try
                {
                    if (saveSettings)
                    {
                        settingsPane.saveAll();
                    }
                }
                finally
                {
                    // save table settings
                    dateneingabeDialog.saveTableColumOrdering();
                    // save data
                    if (saveDaten)
                    {
                        ((MedizinischeDatenTableModel) dateneingabeDialog.getDataTable().getModel()).saveAll();
                    }
                }
            }
            catch (MumpsExecuteException | RemoteException e1)
            {
                // A connector error from either the settings or the data save is logged here.
                // Because the flags are not cleared, a later call writes again.
                logger.log(Level.WARNING, "Fehler beim Speichern der Daten: " + e1.getMessage(), e1);
            }
        }
    }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public JMenu[] getMenu()
    {
        return new JMenu[] { medizinischeDatenMenu };
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource().equals(druckenMenuItem))
        {
            // The print target follows the selected tab: the chart on the percentile tab, the
            // table otherwise.
            if (tabbedPane.getSelectedComponent().equals(perzentilenDialog))
            {
                perzentilenDialog.printChart();
            }
            else
            {
                dateneingabeDialog.printTable();
            }
        }
        else if (e.getSource().equals(datenTypenEinstellungenMenuItem))
        {
            try
            {
                // The password check applies only when ^KZ("MD_DATENTYPEN") has subnodes. Each
                // subscript key below it is collected as an accepted password.
                if (evaDirect != null && evaDirect.existsSubnode(uci, "^KZ(\"MD_DATENTYPEN\")"))
                {
                    List<char[]> passwordList = new LinkedList<char[]>();
                    Globals kzGlo = evaDirect.getGlobals(uci, "KZ", 2, new String[] { "MD_DATENTYPEN" });
                    for (Map.Entry<String, GlobalMap> entry : kzGlo.getGlobalMap().getGlobalMap().entrySet())
                    {
                        passwordList.add(entry.getKey().toCharArray());
                    }
                    // With no keys found, the settings open without any prompt.
                    if (!passwordList.isEmpty())
                    {
                        if (!PasswordDialog.getInstance(evaClient).showDialog(mainPanel, null, passwordList,
                                this.getPluginName() + " - Datentypen-Einstellungen", "Passwort eingeben",
                                "Bitte geben Sie ein Passwort f\u00FCr die Datentypen-Einstellungen ein:"))
                        {
                            // A rejected or cancelled password leaves the settings pane hidden.
                            return;
                        }
                    }
                }
            }
            catch (RemoteException | MumpsExecuteException ex)
            {
                this.logger.log(Level.WARNING, "Fehler beim Zugriff auf die EVA Datenbank", ex);
                // On a database error the settings are not opened at all.
                return;
            }
            settingsPane.setVisible(true);
        }
        else if (e.getSource().equals(quellenMenuItem))
        {
            // HTML table that pairs each percentile chart with its data source; it is shown
            // read-only in an OK dialog.
            String quellen = "<html><table><tr><td>Gewicht zu Alter, 0-48 Monate</td>"
                    + "<td>KiGGS Referenzperzentile, Robert-Koch-Institut 2013</td></tr>"
                    + "<tr><td>Gewicht zu Alter, 0-18 Jahre</td><td>Kromeyer-Hauschild et al. 2001"
                    + "</td></tr><tr><td>Gr\u00F6\u00DFe zu Alter, 0-48 Monate</td><td>KiGGS Referenzperzentile, Robert-Koch-Institut 2013</td></tr>"
                    + "<tr><td>Gr\u00F6\u00DFe zu Alter, 0-18 Jahre</td><td>Kromeyer-Hauschild et al. 2001</td></tr><tr><td>"
                    + "Gewicht zu Gr\u00F6\u00DFe 45-110 cm</td><td>WHO Child growth standards 2006, https://www.who.int/tools/child-growth-standards/standards/weight-for-length-height</td></tr><tr><td>"
                    + "Kopfumfang zu Alter, 0-48 Monate</td><td>KiGGS Referenzperzentile, Robert-Koch-Institut 2013</td></tr><tr><td>"
                    + "Kopfumfang zu Alter, 1-18 Jahre</td><td>KiGGS Referenzperzentile, Robert-Koch-Institut 2013</td></tr><tr><td>"
                    + "Body-Mass-Index</td><td>Kromeyer-Hauschild et al. 2001</td></tr>" + "</table></html>";
            OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, this.getPluginName(),
                    "Datenquellen f\u00FCr Perzentilen", quellen);
        }
    }

    @Override
    public String getID()
    {
        return "MedizinischeDaten";
    }

    @Override
    public String getPluginName()
    {
        return "Medizinische Daten";
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // Passes focus on so that keyboard input reaches the selected tab's content rather than
        // the outer panel.
        tabbedPane.getSelectedComponent().requestFocus();
    }

    @Override
    public void focusLost(FocusEvent e)
    {}

    @Override
    public void keyTyped(KeyEvent e)
    {}

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Only Ctrl+PageDown and Ctrl+PageUp from the entry dialog or its table are sent on to the
        // tab pane so it can switch tabs. All other keys are left alone.
        if ((e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP) && e.isControlDown())
        {
            tabbedPane.dispatchEvent(e);
        }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {}

    @Override
    public JPanel getBottomPanel()
    {
        // This plugin supplies no bottom panel.
        return null;
    }

    @Override
    public boolean isPatientRelated()
    {
        // init passes this to the client when it builds the title.
        return true;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void cleanup()
    {}

    @Override
    public boolean isDialog()
    {
        // Paired with getDialog returning null, since this plugin supplies no dialog of its own.
        return false;
    }

    @Override
    public JDialog getDialog()
    {
        return null;
    }
}
