/*
 * Lets the user enter glare-off and glare-on values for the right and left eye, plus a remark in
 * the "J" layout, and stores them as fixed-position records in MUMPS globals through the EVA
 * connector. The constructor loads the layout flag and the "start_end" column ranges, builds the
 * grid and key bindings, fills the fields from the latest or a requested date, then blocks in
 * setVisible. Saving runs exit, then a formatting method, then save, which calls a writeToFallakte
 * routine and marks ^XKO. Configuration must load before the panel is built, and lastDataloaded
 * decides whether save reuses stored running numbers or appends.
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
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import util.Misc;

/**
 * Augenvermessungsdialog
 */
public class DSDialog extends JDialog
{

    /**
     * Source of the main frame, logger, patient ID, UCI and connector used for every MUMPS command
     * in the dialog.
     */
    private final EVAClientInterface evaClient;
    private static Logger logger;
    /**
     * Records built on save: one string in the old layout, or the "RA" string followed by the "LA"
     * string in the "J" layout; exit clears it before each save.
     */
    private List<String> returnValueList;
    private JPanel container;
    private JPanel northPanel;
    private JPanel mainPanel;
    private JPanel southPanel;
    private JButton cancelButton;
    private JButton saveButton;
    private JTextField tGlareOffR;
    private JTextField tGlareOffL;
    private JTextField tGlareOnR;
    private JTextField tGlareOnL;
    private JTextField tBemerkung;

    private final ArrayList<TraitAugenMedizin> traits;

    /**
     * Passed to exit: SAVE formats and writes the values before closing, CANCEL closes without
     * writing.
     */
    static enum ActionEnum                                      {
                                                                SAVE,
                                                                CANCEL
                                                                }

    /**
     * Components reached by the Enter, arrow and F5 bindings; setArrowKeyListeners appends to it
     * on each call.
     */
    private final LinkedList<JComponent>       inputJComponents = new LinkedList<>();

    /**
     * True once a stored record has been read into the value fields; save then writes back to that
     * date and its running numbers instead of appending under today's date.
     */
    private boolean lastDataloaded = false;
    private boolean saveFailed = false;
    /**
     * Set at the end of buildSouthPanel; buildMainPanel registers arrow keys itself only when it
     * runs after the buttons exist.
     */
    private boolean buildComplete = false;
    /**
     * Column ranges as "start_end"; the formatters subtract one from the start to get an array
     * index. These defaults stay in place if reading the configuration fails, and their largest
     * end, 27, matches the maxLen default.
     */
    private String indexGlareOffRe = "1_4";
    private String indexGlareOnRe = "8_11";
    private String indexGlareOffLi = "17_20";
    private String indexGlareOnLi = "24_27";
    /**
     * Set only in the "J" layout; in the old layout neither getMaxLen nor the formatters read
     * them.
     */
    private String indexBemerkung;
    private String indexQuelle;
    /**
     * Length of each record string; getMaxLen recomputes it as the largest range end.
     */
    private int maxLen = 27;

    private String valueGlareOffRe;
    private String valueGlareOnRe;
    private String valueGlareOffLi;
    private String valueGlareOnLi;
    private String valueQuelle;
    private String valueBemerkung;

    
    /**
     * Layout flag read from ^PRM("AUGEN","NEUEDARST"); "J" selects the two-record layout with
     * remark and source. Most checks compare against "J", while setArrowKeyListeners instead tests
     * for "N".
     */
    private String newDesign;

    /**
     * Loaded date as dd.MM.yyyy, shown in the title.
     */
    private String lastDatadatumStr;
    /**
     * Loaded or target date as yyMMdd, appended to modul to form the ^SD subscript.
     */
    private String lastDatadatum;
    private final StringHelper stringHelper;
    private String modul = "DS";
    /**
     * Running number used when writing; during loading it holds the counter read from ^SD for the
     * date.
     */
    private Integer lfdnr;
    /**
     * Running numbers of the loaded right-eye and left-eye records, reused by save so it writes to
     * the same entries.
     */
    private Integer lfdnrRA;
    private Integer lfdnrLA;

    /**
     * Erstellt den Dialog, lädt Konfiguration und letzte Werte und zeigt ihn modal an.
     */
    public DSDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul)
    {
        super(evaClient.getMainFrame(), true);// Модальные окна блокируют доступ к другим окнам программы 
    	this.evaClient = evaClient;
        logger = evaClient.getLogger();
        this.modul = modul;

        newDesign = "N";
        lfdnr = 1;
        stringHelper = new StringHelper();

        returnValueList = new ArrayList<>();
        String[] parametersArray = null;
        if (parameters.length() != 0)
        {
            // Spaces count as separators as well as commas, so "a b,c" yields three entries.
            parametersArray = parameters.replace(" ", ",").split(",");
        }

        /*
         * Installiere gemeinsame JDialog-Eigenschaften.
         */
        SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        // Today's date fills the title until showLastValues replaces it with the loaded date.
        Calendar calendar = Calendar.getInstance();
        Date dateObj = calendar.getTime();
        String formattedDate = dtf.format(dateObj);

        String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
        setTitle(title);

        /*
         * Setze Bild, wenn vorhanden.
         */
        List<Image> imageList = evaClient.getIconImages();
        if (imageList != null)
        {
            setIconImages(imageList);
        }

        /*
         * Schließen des Fensters wird wie Abbrechen behandelt.
         */
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                exit(ActionEnum.CANCEL);
            }

        });

        // Traits must exist before initComponents because buildMainPanel reads the German titles
        // of traits 0, 1 and 2 for its row labels.
        this.traits = StringProviderAugenMedizin.provideTraits(modul);
        // Must run before initComponents: newDesign decides whether the remark row and its focus
        // entries are built, and the index ranges and maxLen drive loading and formatting.
        loadConfiguration();
        initComponents();
        // Reads the most recent stored date and its values without displaying them; the branches
        // below decide whether they are shown and whether lastDataloaded stays set.
        loadLastData("");// erstmal letzte Daten
        
        // Today as yyMMdd, the same form as stored dates, so it can be compared with
        // lastDatadatum.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        // Only a parameter string starting with "K" can bring back stored values; any other resets
        // lastDataloaded so save appends under today's date.
        if (parameters.startsWith("K"))
        {
            // Strips "K", the module name and underscores; with modul "DS", "KDS" leaves an empty
            // string, and "KDS_" followed by a dd.MM.yyyy date leaves only the date.
            String tmp = parameters.replace("K", "").replace(modul, "").replace("_", "");
            if (tmp.isEmpty())
            {
                // Stored values are shown only if the latest entry is from today; an older entry
                // is ignored and a new one will be written.
                if (aktdate.equals(lastDatadatum))
                {
                    showLastValues(lastDatadatum);
                } else
                {
                    lastDataloaded = false;
                }
            } else
            {
                // On a parse failure the error is logged and currentTime keeps the present moment,
                // so today's date is looked up instead.
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                try
                {
                    currentTime = df.parse(tmp);
                } catch (ParseException ex)
                {
                    Logger.getLogger(ORDialog.class.getName()).log(Level.SEVERE, null, ex);
                }

                // The parsed date is converted to yyMMdd, the subscript form used in ^SD.
                String datum = formatter.format(currentTime);

                // Values are shown only if an entry exists for the requested date; showLastValues
                // reloads them for that date, and lastDatadatum is set so save targets it.
                if (dateExist(datum))
                {
                    showLastValues(datum);
                    lastDatadatum = datum;
                } else
                {
                    lastDataloaded = false;
                }
            }
        } else
        {
            lastDataloaded = false;
        }

        // Packing after the values are filled sizes the window to its content; the minimum size
        // below reuses this packed size.
        pack();

        // Installed after the components exist because the policy holds direct references to them.
        setFocusOrder();

        /*
         * Den Dialog zentriert darstellen.
         */
        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setResizable(true);
        // The packed size becomes the minimum, so resizing can only enlarge the dialog.
        setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));

        Misc.unifyComponentSize(new JComponent[]
        {
                saveButton, cancelButton
        });

        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]
        {
                cancelButton
        });

        // Focus is requested before setVisible because setVisible blocks until the modal dialog
        // closes.
        tGlareOffR.requestFocusInWindow();
        setVisible(true);
    }

    //pruefen ob DS bereits vorhanden
    private boolean dateExist(String datum)
    {
        // Checks whether ^SD holds a counter for modul+date: $G yields an empty string for an
        // undefined node, so any non-empty answer counts as existing. A connector failure also
        // returns true, which makes the constructor try to show that date.
        String tmp = "";
        try
        {
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + datum + "\"))";
            tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if (!tmp.isEmpty())
            {
                return true;
            }
            return false;

        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
            return true;
        }
    }

    // Neues oder altes Design lesen und die Indexwerte laden
    private void loadConfiguration()
    {
        try
        {
            // The flag comes straight from the server answer; an empty answer leaves newDesign
            // empty, which the "J" checks treat like the old layout.
            String command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";
            newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

            if ("J".equals(newDesign))
            {
                loadIndexWerteNewDesign();
            } else
            {
                loadIndexWerteOldDesign();
            }

            // Recomputed for both layouts; in the "J" layout it also covers the source and remark
            // ranges, so both must parse as "start_end".
            maxLen = getMaxLen();

        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Reads the "J"-layout ranges from ^PRM("AUGENNEUD",modul,...). Right and left records share
     * one layout, so each left range is copied from the right one. Remark and source ranges have
     * no built-in default and take the answer as returned.
     */
    private void loadIndexWerteNewDesign()
    {
        try
        {
            // Index Glare OFF Rechts
            String command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"OFF\"))";
            indexGlareOffRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexGlareOffRe);
            // Stored ranges use "$&" between start and end; turning it into "_" gives the
            // "start_end" form that getMaxLen and the StringHelper calls parse, e.g. "1$&4"
            // becomes "1_4".
            indexGlareOffRe = indexGlareOffRe.replace("$&", "_");
            indexGlareOffLi = indexGlareOffRe;

            // Index Glare ON Rechts
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"ON\"))";
            indexGlareOnRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexGlareOnRe);
            indexGlareOnRe = indexGlareOnRe.replace("$&", "_");
            indexGlareOnLi = indexGlareOnRe;

            // Bemerkung			
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"BEM\"))";
            indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexBemerkung = indexBemerkung.replace("$&", "_");
            // Quelle
            command = "W $G(^PRM(\"AUGENNEUD\",\"" + modul + "\",\"QUE\"))";
            indexQuelle = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            indexQuelle = indexQuelle.replace("$&", "_");

        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Reads the single-record ranges from ^PRM("AUGEN",modul,...) with a separate key for each
     * eye, since all four values share one string and need distinct columns.
     */
    private void loadIndexWerteOldDesign()
    {
        try
        {
            // Index Glare OFF Rechts
            String command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"ROFF\"))";
            indexGlareOffRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexGlareOffRe);
            indexGlareOffRe = indexGlareOffRe.replace("$&", "_");

            // Index Glare OFF Links
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LOFF\"))";
            indexGlareOffLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexGlareOffLi);
            indexGlareOffLi = indexGlareOffLi.replace("$&", "_");

            // Index Glare ON Rechts
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RON\"))";
            indexGlareOnRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexGlareOnRe);
            indexGlareOnRe = indexGlareOnRe.replace("$&", "_");

            // Index Glare ON Links
            command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LON\"))";
            indexGlareOnLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexGlareOnLi);
            indexGlareOnLi = indexGlareOnLi.replace("$&", "_");
            // maxLen is computed here and again in loadConfiguration from the same ranges, so both
            // give the same result.
            maxLen = getMaxLen();

        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Returns the largest end position among the ranges, read as the number after "_". With the
     * defaults "1_4", "8_11", "17_20" and "24_27" the ends are 4, 11, 20 and 27, so 27. In the "J"
     * layout the source and remark ends are included too. A range without "_" is parsed whole,
     * since indexOf gives -1 and substring then starts at 0.
     */
    private int getMaxLen()
    {
        // maxLen
        int tmp = Integer.parseInt(indexGlareOnLi.substring(indexGlareOnLi.indexOf("_") + 1));

        if (tmp < Integer.parseInt(indexGlareOnRe.substring(indexGlareOnRe.indexOf("_") + 1)))
        {
            tmp = Integer.parseInt(indexGlareOnRe.substring(indexGlareOnRe.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexGlareOffRe.substring(indexGlareOffRe.indexOf("_") + 1)))
        {
            tmp = Integer.parseInt(indexGlareOffRe.substring(indexGlareOffRe.indexOf("_") + 1));
        }

        if (tmp < Integer.parseInt(indexGlareOffLi.substring(indexGlareOffLi.indexOf("_") + 1)))
        {
            tmp = Integer.parseInt(indexGlareOffLi.substring(indexGlareOffLi.indexOf("_") + 1));
        }
        if ("J".equals(newDesign))
        {
            if (tmp < Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1)))
            {
                tmp = Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1));
            }
            if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1)))
            {
                tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1));
            }
        }

        return tmp;
    }

    // Werte zum Datum anzeigen
    private void showLastValues(String datum)
    {
        // Reloads for the given date; fields and title are set only when lastDataloaded is true
        // after the reload.
        loadLastData(datum);
        if (lastDataloaded)
        {
            // Values are trimmed for display because the old layout keeps the padding of the fixed
            // columns.
            tGlareOffL.setText(valueGlareOffLi.trim());
            tGlareOffR.setText(valueGlareOffRe.trim());

            tGlareOnL.setText(valueGlareOnLi.trim());
            tGlareOnR.setText(valueGlareOnRe.trim());
            // The remark field sits in the grid only in the "J" layout.
            if ("J".equals(newDesign))
            {
                tBemerkung.setText(valueBemerkung);
            }
            String title = StringProviderAugenMedizin.getHeader(modul) + " " + lastDatadatumStr;
            setTitle(title);
        }
    }

    // Die aktuellsten Daten holen
    private void loadLastData(String datum)
    {
        // Dispatches on the layout; an empty date means the latest stored date.
        if ("J".equals(newDesign))
        {
            loadLastDataNewDesign(datum);
        } else
        {
            loadLastDataOldDesign(datum);
        }
    }

    // Daten zum Datum laden (je ein Eintrag pro Auge)
    private void loadLastDataNewDesign(String datum)
    {
        try
        {
            // An empty date means the latest one: ^SD(patient,modul) is read as the most recent
            // date in yyMMdd form.
            if (datum.isEmpty())
            {
                String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else
            {
                lastDatadatum = datum;
            }
            if (lastDatadatum != null && !lastDatadatum.isEmpty())
            {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                // yyMMdd is parsed with the two-digit year placed in 2000–2099, and LocalDate's
                // ISO text yyyy-MM-dd is cut into dd.MM.yyyy for the title.
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
            }

            //lfdnr bekommen
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";
            // ^SD(patient,modul+date) is read as the highest running number for that date.
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (answer != null && !answer.isEmpty())
            {
                lfdnr = Integer.valueOf(answer);

                // In the "J" layout each save writes the right and left record at consecutive
                // numbers, so the latest pair sits at counter-1 and counter; with a counter of 6,
                // entries 5 and 6 are read.
                int nr = lfdnr - 1;

                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + nr + "))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                // setValues decides by the "RA" prefix which eye a record belongs to, so the order
                // of the two reads does not matter.
                setValues(values, nr);
                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";
                values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                setValues(values, lfdnr);

                // Set only when a counter exists; a date without entries leaves the flag as it
                // was.
                lastDataloaded = true;
            }

        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    // belegen der anzeigewerte
    private void setValues(String values, int lnr)
    {
        // Right-eye records start with "RA" and also carry the source and remark; any other record
        // is taken as the left eye. The running number is remembered per eye so save can write to
        // the same entries.
        if (values.startsWith("RA"))
        {
            valueGlareOffRe = stringHelper.getSubstr(values, indexGlareOffRe, maxLen).trim();
            valueGlareOnRe = stringHelper.getSubstr(values, indexGlareOnRe, maxLen).trim();
            valueQuelle = stringHelper.getSubstr(values, indexQuelle, maxLen).trim();
            valueBemerkung = stringHelper.getSubstr(values, indexBemerkung, maxLen).trim();
            lfdnrRA = lnr;
        } else
        {
            valueGlareOffLi = stringHelper.getSubstr(values, indexGlareOffLi, maxLen).trim();
            valueGlareOnLi = stringHelper.getSubstr(values, indexGlareOnLi, maxLen).trim();
            lfdnrLA = lnr;
        }
    }

    // Daten zum Datum laden
    private void loadLastDataOldDesign(String datum)
    {
        try
        {
            if (datum.isEmpty())
            {
                String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + "\"))";
                // Same date handling as the "J" layout, but one record per date holds all four
                // values, read at the counter itself.
                lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else
            {
                lastDatadatum = datum;
            }
            if (lastDatadatum != null && !lastDatadatum.isEmpty())
            {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
                LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
                String tmp = tmpDate.toString();
                lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
            }

            //lfdnr bekommen
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"))";
            String answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            if (answer != null && !answer.isEmpty())
            {
                lfdnr = Integer.valueOf(answer);

                command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + lastDatadatum + "\"," + lfdnr + "))";
                String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

                // Values keep their column padding here; showLastValues trims them.
                valueGlareOffRe = stringHelper.getSubstr(values, indexGlareOffRe, maxLen);
                valueGlareOffLi = stringHelper.getSubstr(values, indexGlareOffLi, maxLen);
                valueGlareOnRe = stringHelper.getSubstr(values, indexGlareOnRe, maxLen);
                valueGlareOnLi = stringHelper.getSubstr(values, indexGlareOnLi, maxLen);

                lastDataloaded = true;
            }

        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Button Vorbereitung Speichern und abbrechen. Build the south panel.
     */
    private void buildSouthPanel()
    {
        /*
         * Zuerst Speicher-Button.
         */
        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);

        /*
         * Anschließend Abbrechen-Button.
         */
        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);

        // F9 anywhere in the window clicks the save button, so SaveAction's focus check runs as it
        // does for a mouse click.
        String key = "SAVE";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        getRootPane().getActionMap().put(key, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveButton.doClick();
            }
        });

        String key1 = "CLOSE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        // Escape is bound for the whole window and for the root pane itself, so it cancels
        // wherever focus is.
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                exit(ActionEnum.CANCEL);
            }
        });

        // Must run after both buttons exist, since the arrow-key list includes them.
        setArrowKeyListeners();
        buildComplete = true;
    }

    /**
     * Collects the fields and buttons in grid order and hands them to Misc.addArrowKeyListener,
     * then appends them to inputJComponents for the Enter, arrow and F5 bindings. Only the value
     * "N" gives the six-entry list; any other value, including an empty flag, adds the remark
     * field as a seventh entry.
     */
    private void setArrowKeyListeners()
    {
        int anzahl;
        if ("N".equals(newDesign))
        {
            anzahl = 6;
        } else
        {
            anzahl = 7;

        }
        JComponent[] components = new JComponent[anzahl];
        components[0] = tGlareOffR;
        components[1] = tGlareOffL;
        components[2] = tGlareOnR;
        components[3] = tGlareOnL;
        if ("N".equals(newDesign))
        {
            components[4] = saveButton;
            components[5] = cancelButton;
        } else
        {
            components[4] = tBemerkung;
            components[5] = saveButton;
            components[6] = cancelButton;
        }

        Misc.addArrowKeyListener(components);
        for (int i = 0; i < anzahl; i++)
        {
            inputJComponents.add(components[i]);
        }
        // Asks for focus on the first collected component, the right glare-off field.
        inputJComponents.getFirst().requestFocusInWindow();
    }

    /**
     * Build the north panel.
     */
    private void buildNorthPanel()
    {
    }

    /**
     * Lays out a grid: a heading row, a glare-off row and a glare-on row, each with a label, a
     * right field and a left field, then a remark row in the "J" layout. Each glare field checks
     * its format when it loses focus permanently.
     */
    private void buildMainPanel()
    {
        // B GridBagConstraints
        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        gridContainer.setLayout(gridLayout);

        int r = 0;

        gridBagConstraints.gridy = 0;

        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // the 1st row
        for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(modul))
        {
            // Each heading takes one column from 0 upward, so the headings line up with the label,
            // right and left columns below.
            JLabel label = new JLabel(StringProviderAugenMedizin.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;
        }

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        // 2nd row
        // - label
        JLabel titleGermanLabel1 = new JLabel(traits.get(r).getTitleGerman());
        gridContainer.add(titleGermanLabel1, gridBagConstraints);
        // - inputFields		
        tGlareOffR = new JTextField(7);
        tGlareOffL = new JTextField(7);
        // On permanent focus loss an invalid value shows a warning and focus is handed back;
        // temporary losses, such as switching windows, are ignored.
        tGlareOffR.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                    if (!checkGlare(tGlareOffR.getText()))
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
                                JOptionPane.WARNING_MESSAGE,
                                "Formatfehler", "Glare off rechts", "Bitte geben Sie den Wert im Format 0.00 ein." + " Der max. Wert ist 2.");
                        // Focus is regained via invokeLater so the request runs after the current
                        // focus change has finished and is not overridden by it.
                        SwingUtilities.invokeLater(new FocusGrabber(tGlareOffR));
                    }
                }
            }
        }
        );
        tGlareOffL.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                    if (!checkGlare(tGlareOffL.getText()))
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
                                JOptionPane.WARNING_MESSAGE,
                                "Formatfehler", "Glare off links", "Bitte geben Sie den Wert im Format 0.00 ein." + " Der max. Wert ist 2.");
                        SwingUtilities.invokeLater(new FocusGrabber(tGlareOffL));
                    }
                }
            }
        }
        );
        // The right field goes in column 1 and the left field in column 2.
        gridBagConstraints.gridx++;
        gridContainer.add(tGlareOffR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tGlareOffL, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        // r selects the trait whose title labels the next row.
        r++;

        // 3rd row
        JLabel titleGermanLabel2 = new JLabel(traits.get(r).getTitleGerman());
        gridContainer.add(titleGermanLabel2, gridBagConstraints);
        tGlareOnR = new JTextField(7);
        tGlareOnL = new JTextField(7);
        tGlareOnR.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {

                    if (!checkGlare(tGlareOnR.getText()))
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
                                JOptionPane.WARNING_MESSAGE,
                                "Formatfehler", "Glare on rechts", "Bitte geben Sie den Wert im Format 0.00 ein." + " Der max. Wert ist 2.");
                        SwingUtilities.invokeLater(new FocusGrabber(tGlareOnR));
                    }
                }
            }
        }
        );
        tGlareOnL.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                    if (!checkGlare(tGlareOnL.getText()))
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
                                JOptionPane.WARNING_MESSAGE,
                                "Formatfehler", "Glare on links", "Bitte geben Sie den Wert im Format 0.00 ein." + " Der max. Wert ist 2.");
                        SwingUtilities.invokeLater(new FocusGrabber(tGlareOnL));
                    }
                }
            }
        }
        );
        gridBagConstraints.gridx++;
        gridContainer.add(tGlareOnR, gridBagConstraints);
        gridBagConstraints.gridx++;
        gridContainer.add(tGlareOnL, gridBagConstraints);

        // 4th row
        tBemerkung = new JTextField("", 33);
        // MaxLengthKeyAdapter gets 33, the same as the column count; the remark is copied unpadded
        // into the "J" record from its start position, so it must fit inside maxLen.
        tBemerkung.addKeyListener(new MaxLengthKeyAdapter(33));
        tBemerkung.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                }
            }
        }
        );
        // The remark row and its label from trait 2 appear only in the "J" layout; the field is
        // still created because the formatting and focus code reference it.
        if ("J".equals(newDesign))
        {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;
            JLabel titleGermanLabelBem = new JLabel(traits.get(2).getTitleGerman());
            gridContainer.add(titleGermanLabelBem, gridBagConstraints);
            gridBagConstraints.gridx++;
            // A gridwidth of 2 lets the remark span both value columns.
            gridBagConstraints.gridwidth = 2;
            gridContainer.add(tBemerkung, gridBagConstraints);
        }

        // separator for easy reading
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);
        gridBagConstraints.gridy++;

        mainPanel.add(gridContainer);
        // During the first build the buttons do not exist yet, so buildSouthPanel registers the
        // arrow keys later.
        if (buildComplete)
        {
            setArrowKeyListeners();
        }
    }

    // Glare-Wert prüfen: leer oder 0.00 bis 2.xx
    private boolean checkGlare(String inputValue)
    {
        // Accepts empty input or a value whose integer part is at most 2 with at most two
        // decimals; a comma counts as decimal point and spaces are dropped. Examples: "1,25"
        // passes, "2.50" passes since only the integer part is compared, while "3.1", "12" and "."
        // fail.
        String value = inputValue.replace(",", ".").replace(" ", "");
        if (value != null && value.isEmpty())
        {
            return true;
        }

        // One optional digit, a dot and up to two digits: matches "1.", ".5" and "2.25".
        if (value.matches("[0-9]{0,1}(\\.[0-9]{0,2})"))
        {
            String tmp = value.substring(0, value.indexOf("."));
            if (tmp.isEmpty())
            {
                // z.B. ".5": gültig, sofern Nachkommastellen folgen
                return value.length() > 1;
            }
            // Only the digit before the dot is bounded.
            return Integer.parseInt(tmp) <= 2;
        }

        // A single digit without a dot; the empty string was already accepted above.
        if (value.matches("[0-9]{0,1}"))
        {
            String tmp = value;
            return Integer.parseInt(tmp) <= 2;
        }
        return false;
    }

    /**
     * Runs the format check that belongs to the given field; other components pass.
     */
    private boolean isValidInput(JTextField field)
    {
        // Only the four glare fields have a format; the remark and any other field pass.
        if (field == tGlareOffR || field == tGlareOffL || field == tGlareOnR || field == tGlareOnL)
        {
            return checkGlare(field.getText());
        }
        return true;
    }

    /**
     * Writes the records in returnValueList. Without loaded data it appends under today's date
     * after the stored counter; with loaded data it writes to that date and its running numbers. A
     * connector failure sets saveFailed and shows an error.
     */
    private void save()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        Date currentTime = new Date();
        String aktdate = formatter.format(currentTime);
        if (lastDataloaded)
        {
            aktdate = lastDatadatum;
        }
        
        // Without loaded data the counter for the date is read and the next number is used: no
        // counter or "0" gives 2, and a counter of 4 gives 5.
        if (!lastDataloaded)
        {
            this.lfdnr = 1;
            String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + modul + aktdate + "\"))";
            try
            {
                String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                if (!tmp.isEmpty() && !"0".equals(tmp))
                {
                    this.lfdnr = Integer.valueOf(tmp);
                }
            } catch (RemoteException | MumpsExecuteException ex)
            {
                Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            this.lfdnr++;
        }

        // Daten in die Fallakte schreiben und XKO setzen
        try
        {
            if ("J".equals(newDesign))
            {
                for (int i = 0; i < returnValueList.size(); i++)
                {
                    String tmp = returnValueList.get(i);
                    // With loaded data each record goes back to the running number it was read
                    // from, chosen by the "RA" prefix.
                    if (lastDataloaded)
                    {
                        if (tmp.startsWith("RA"))
                        {
                            this.lfdnr = lfdnrRA;
                        } else
                        {
                            this.lfdnr = lfdnrLA;
                        }
                    }
                    // Each record is placed inside a MUMPS string literal, which is why the
                    // formatter doubled its quotes and spliced in the separator character.
                    String command = "D writeToFallakteNeu^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\"" + returnValueList.get(i) + "\"," + aktdate + "," + this.lfdnr + ",\"J\")";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    // When appending, RA and LA get consecutive numbers, e.g. 5 and 6; with loaded
                    // data the next record's stored number overwrites this increment.
                    this.lfdnr++;

                }
                // Sets ^XKO("K",EIO,"XKOPF_"+random ID) to the random ID once, after all records.
                String command = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } else
            {
                // The old layout has exactly one record, built by getFormattedString.
                String tmp = returnValueList.get(0);
                if (tmp == null)
                {
                    tmp = "";
                }
                tmp = tmp.trim();
                // A record of only spaces, meaning all four fields are empty, is not written; the
                // terminal code is still sent and the dialog closes.
                if (tmp.length() > 0)
                {
                    // Here the routine call and the ^XKO mark go in one command line.
                    String command = "D writeToFallakte^AUG" + modul + "(" + evaClient.getPatientID() + ",\"" + evaClient.getDokumentationsKuerzel() + "\",\"" + returnValueList.get(0) + "\"," + aktdate + "," + lfdnr + ") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                }
            }
            // Sent after both layouts' write paths, including the skipped write of an empty
            // old-layout record.
            evaClient.sendEVATerminalCode("X");
        } catch (RemoteException | MumpsExecuteException ex)
        {
            logger.log(Level.SEVERE, ex.getMessage());
            // saveFailed keeps exit from closing the dialog, so the user can retry or cancel.
            saveFailed = true;
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.ERROR_MESSAGE, "Fehler", "Speichern", "Die Daten konnten nicht gespeichert werden.");
        }

    }

    private String formatGlare(String inputValue)
    {
        // Formats a glare value with two decimals and a dot, left-aligned in at least four
        // characters. Empty input gives four spaces so the record columns stay blank. The letters
        // p and P are removed before parsing. Example: "1,5" becomes "1.50"; other non-numeric
        // text makes Float.valueOf throw a NumberFormatException.
        String value = inputValue.replace(",", ".");

        // leeres Feld bleibt leer
        if (value.trim().isEmpty())
        {
            return String.format("%-4s", "");
        }

        boolean pAdded = false;
        if (value.contains("p") || value.contains("P"))
        {
            value = value.replace("p", "").replace("P", "");
            pAdded = true;
        }

        // String.format uses the default locale, which may print a comma; the next line turns it
        // back into a dot.
        String returnvalue = String.format("%.2f", Float.valueOf(value));
        returnvalue = returnvalue.replace(",", ".");

        return String.format("%-4s", returnvalue);
    }

    private void getFormattedStringNewDesign()
    {
        // Builds two records of maxLen characters: "RA" with right glare off, glare on, source and
        // remark, then "LA" with the left values and source. Each starts with the eye code at
        // positions 0–1 and a separator at position 3, and each field except the remark is
        // followed by a separator.
        char[] tmpArray = new char[maxLen];
        char trenner = '%';
        for (int i = 0; i < maxLen; i++)
        {
            tmpArray[i] = ' ';
        }
        tmpArray[0] = 'R';
        tmpArray[1] = 'A';

        tmpArray[3] = trenner;

        //Glare OFF rechts
        int startIndex = stringHelper.getStartIndex(indexGlareOffRe);
        // Configured starts are 1-based, so one is subtracted for the array index; the default
        // "1_4" writes from index 0.
        int j = startIndex - 1;

        String tmp = formatGlare(tGlareOffR.getText());
        // Glare values are padded to six characters, so the separator lands at array index
        // start+5, which must stay below maxLen.
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        // Glare ON rechts
        startIndex = stringHelper.getStartIndex(indexGlareOnRe);
        j = startIndex - 1;
        tmp = formatGlare(tGlareOnR.getText());
        tmp = String.format("%-6s", tmp);
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        // Quelle
        startIndex = stringHelper.getStartIndex(indexQuelle);
        j = startIndex - 1;
        tmp = "";
        if (valueQuelle != null)
        {
            tmp = valueQuelle;
        }
        // The source is padded to eight characters; a null source leaves eight blanks.
        tmp = String.format("%-8s", tmp);
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        //Bemerkung
        startIndex = stringHelper.getStartIndex(indexBemerkung);
        j = startIndex - 1;
        tmp = tBemerkung.getText();
        // The remark is copied unpadded, and every character must fit before maxLen.
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmp = new String(tmpArray);

        // Anführungszeichen für den MUMPS-String verdoppeln
        tmp = tmp.replace("\"", "\"\"");
        // Each '%' placeholder, including any typed into the remark, becomes a closing quote,
        // _$C(179)_ and a new opening quote, so MUMPS concatenates character code 179 into the
        // string.
        tmp = tmp.replace("%", "\"_$C(179)_\"");
        // The list order gives RA the lower running number when save appends.
        returnValueList.add(tmp);

        // The same array is reset to spaces and reused for the left-eye record.
        for (int i = 0; i < maxLen; i++)
        {
            tmpArray[i] = ' ';
        }
        tmpArray[0] = 'L';
        tmpArray[1] = 'A';
        tmpArray[3] = trenner;

        // Glare OFF links
        startIndex = stringHelper.getStartIndex(indexGlareOffLi);
        j = startIndex - 1;
        tmp = formatGlare(tGlareOffL.getText());

        tmp = String.format("%-6s", tmp);
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        // Glare ON Links
        startIndex = stringHelper.getStartIndex(indexGlareOnLi);
        j = startIndex - 1;
        tmp = formatGlare(tGlareOnL.getText());

        tmp = String.format("%-6s", tmp);
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }
        tmpArray[j] = trenner;

        // Quelle
        startIndex = stringHelper.getStartIndex(indexQuelle);
        j = startIndex - 1;
        tmp = "";
        if (valueQuelle != null)
        {
            tmp = valueQuelle;

        }
        tmp = String.format("%-8s", tmp);
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        tmpArray[j] = trenner;
        //Suchen und ersetzen trenner
        tmp = new String(tmpArray);

        // The left record carries no remark, and its quotes are not doubled.
        tmp = tmp.replace("%", "\"_$C(179)_\"");

        returnValueList.add(tmp);

    }

    private String getFormattedString()
    {
        // Builds the single old-layout record: four glare values, each written from its configured
        // start with no separators, into a string of maxLen spaces. With the defaults, right off
        // fills columns 1–4, right on 8–11, left off 17–20 and left on 24–27.
        char[] tmpArray = new char[maxLen];

        for (int i = 0; i < maxLen; i++)
        {
            tmpArray[i] = ' ';
        }

        //Glare OFF rechts
        int startIndex = stringHelper.getStartIndex(indexGlareOffRe);
        int j = startIndex - 1;

        String tmp = formatGlare(tGlareOffR.getText());

        // The range end is not consulted; the length of the formatted text decides how many
        // columns are written.
        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        // Glare ON rechts
        startIndex = stringHelper.getStartIndex(indexGlareOnRe);
        j = startIndex - 1;
        tmp = formatGlare(tGlareOnR.getText());

        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        // Glare OFF links
        startIndex = stringHelper.getStartIndex(indexGlareOffLi);
        j = startIndex - 1;
        tmp = formatGlare(tGlareOffL.getText());

        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        // Glare ON links
        startIndex = stringHelper.getStartIndex(indexGlareOnLi);
        j = startIndex - 1;
        tmp = formatGlare(tGlareOnL.getText());

        for (int i = 0; i < tmp.length(); i++)
        {
            tmpArray[j] = tmp.charAt(i);
            j++;
        }

        return new String(tmpArray);
    }

    /**
     * Closes the dialog; on SAVE the records are first rebuilt from the current fields and
     * written, and a failed save leaves the dialog open.
     */
    private void exit(ActionEnum actionEnum)
    {
        if (actionEnum == ActionEnum.SAVE)
        {
            // Clearing first keeps records from an earlier failed attempt out of the new save.
            returnValueList.clear();
            if ("J".equals(newDesign))
            {
                getFormattedStringNewDesign();
            } else
            {
                returnValueList.add(getFormattedString());
            }

            saveFailed = false;
            save();
            if (saveFailed)
            {
                return;
            }
        }
        // The plugin is released before dispose for both save and cancel.
        evaClient.closeActivePlugin();
        dispose();
    }

	/*
	 * ************************************ ************************************
	 * ************** INTERNAL CLASSES ****************************************
	 * ************************************ ************************************
     */
    /**
     * ActionListener for save button.
     */
    private class SaveAction extends AbstractAction
    {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction()
        {
            putValue(Action.NAME, "Speichern");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "Übernahme in die Fallakte");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // F9 and the mnemonic fire while a glare field may still hold focus, so its focus-lost
            // check has not run; moving focus away triggers that check, which warns and brings
            // focus back, and the save is abandoned.
            Component owner = getFocusOwner();
            if (owner instanceof JTextField && !isValidInput((JTextField) owner))
            {
                // leaving the field runs its format check and returns the focus to it
                owner.transferFocus();
                return;
            }
            exit(ActionEnum.SAVE);
        }
    }

    /**
     * ActionListener for cancel button.
     */
    private class CancelAction extends AbstractAction
    {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction()
        {
            putValue(Action.NAME, "Abbrechen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, "");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            exit(ActionEnum.CANCEL);
        }

    }

    /**
     * Holt den Fokus auf die angegebene Komponente zurück.
     */
    private class FocusGrabber implements Runnable
    {
        private JComponent component;

        public FocusGrabber(JComponent component)
        {
            this.component = component;
        }

        @Override
        public void run()
        {
            component.grabFocus();
        }
    }

    /**
     * Installs a Tab order that runs down the right eye first (glare off, glare on), then the left
     * eye, the remark in the "J" layout, then save and cancel, wrapping around at both ends.
     */
    private void setFocusOrder()
    {
        final ArrayList<JComponent> componentsList
                = new ArrayList<>(6);

        componentsList.add(tGlareOffR);
        componentsList.add(tGlareOnR);
        componentsList.add(tGlareOffL);
        componentsList.add(tGlareOnL);
        if ("J".equals(newDesign))
        {
            componentsList.add(tBemerkung);
        }

        componentsList.add(saveButton);
        componentsList.add(cancelButton);

        setFocusTraversalPolicy(new FocusTraversalPolicy()
        {
            @Override
            public Component getFirstComponent(Container focusCycleRoot)
            {
                return componentsList.get(0);
            }

            @Override
            public Component getLastComponent(Container focusCycleRoot)
            {
                return componentsList.get(componentsList.size() - 1);
            }

            @Override
            public Component getComponentAfter(Container focusCycleRoot, Component component)
            {
                // Searches forward from the next position with wrap-around, skipping disabled or
                // non-focusable entries; with six entries, cancel at index 5 is followed by index
                // 0. If none qualifies, the component itself is returned; a component not in the
                // list has index -1, so the search starts at index 0.
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++)
                {
                    Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable())
                    {
                        return listComponent;
                    }
                }
                return component;
            }

            @Override
            public Component getComponentBefore(Container focusCycleRoot, Component component)
            {
                int componentIndex = componentsList.indexOf(component);
                for (int i = 0; i < componentsList.size(); i++)
                {
                    // Adding the size keeps the index non-negative: before index 0 with six
                    // entries gives (6+0-0-1)%6 = 5, the cancel button.
                    Component listComponent = componentsList.get(((componentsList.size() + componentIndex) - i - 1) % componentsList.size());
                    if (listComponent.isEnabled() && listComponent.isFocusable())
                    {
                        return listComponent;
                    }
                }
                return component;
            }

            @Override
            public Component getDefaultComponent(Container focusCycleRoot)
            {
                return componentsList.get(0);
            }

            @Override
            public Component getInitialComponent(Window window)
            {
                return componentsList.get(0);
            }
        });
    }

    private void initComponents()
    {
        // buildSouthPanel registers the arrow keys over the fields, so the main panel must be
        // built before the south panel.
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
        container.add(mainPanel, BorderLayout.CENTER); // Eingabefelder
        container.add(southPanel, BorderLayout.SOUTH); // Speichern und Abbrechen

        // Two empty 5-pixel borders give a 10-pixel margin.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);
        add(container);

        /*
         * Определение функции клавиатуры: Enter + Shift-Enter Shift-Enter +
         * Up-Down arrow
         */
        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        //enter
        String enterPushed = "EnterPushed";
        // Enter moves focus to the next component in the traversal order, but only when one of the
        // listed fields or buttons has focus and it is not a combo box.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents)
                {
                    if (component.isFocusOwner())
                    {
                        if (!(component instanceof JComboBox))
                        {
                            // Deferred with invokeLater so the focus move happens after the key
                            // event has been processed.
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }
            }
        }
        );

        //shift-enter
        String shiftEnterPushed = "ShiftEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Shift+Enter moves back from any focus owner, without the list check that Enter
                // uses.
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        }
        );

        //arrow down
        String arrowDownPushed = "ArrowDownPushed";
        // The down arrow behaves exactly like Enter.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
        rootPane.getActionMap().put(arrowDownPushed, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents)
                {
                    if (component.isFocusOwner())
                    {
                        if (!(component instanceof JComboBox))
                        {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }
                        break;
                    }
                }
            }
        }
        );
        //arrow up
        String arrowUpPushed = "ArrowUpPushed";
        // The up arrow moves back like Shift+Enter, but only when a listed component has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
        rootPane.getActionMap().put(arrowUpPushed, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents)
                {
                    if (component.isFocusOwner())
                    {
                        if (!(component instanceof JComboBox))
                        {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
                        }
                        break;
                    }
                }
            }
        }
        );

        //F5 to blanc
        String f5Pushed = "F5Pushed";
        // F5 clears the focused text field; the buttons are listed but left unchanged.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);
        rootPane.getActionMap().put(f5Pushed, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(saveButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents)
                {
                    if (component.isFocusOwner())
                    {
                        if (component instanceof JTextField)
                        {
                            ((JTextField) component).setText("");
                        }
                        break;
                    }
                }
            }
        }
        );
    }

    /**
     * Beinhaltet angezeigte Parameter und Inputwerte einer
     * Augenmedizinischen Auslage.
     */
    private class InputComponent
    {

        /**
         * Holds one input's metadata: name, type, regex, value and component; the setters for name
         * and type trim their argument.
         */
        private boolean mandatory;
        private String name = "";
        private String type = "";
        private String regex = "";
        private String value = "";
        private JComponent component;

        public boolean isMandatory()
        {
            return mandatory;
        }

        public void setMandatory(boolean mandatory)
        {
            this.mandatory = mandatory;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name.trim();
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type.trim();
        }

        public String getRegex()
        {
            return regex;
        }

        public void setRegex(String regex)
        {
            this.regex = regex;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public JComponent getComponent()
        {
            return component;
        }

        public void setComponent(JComponent component)
        {
            this.component = component;
        }

        @Override
        public String toString()
        {
            return "N = " + name + "\n\tR = " + regex + "\n\tT = " + type + "\n\tV = " + value.replace("\u001f", " ++ ");

        }
    }
}
