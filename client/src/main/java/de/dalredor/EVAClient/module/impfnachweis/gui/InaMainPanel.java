/*
 * Loads reference data, settings and one patient's vaccination and recovery records from an M
 * database through Impfnachweis.evaConnector, and shows the records in two tables with buttons
 * that open the entry editors. The constructor runs the steps in a fixed order: catalogue of
 * products, manufacturers and vaccine types, menu parameters, BSNR, charges, the patient's
 * Scheine, the KR-Schein check, the license check, then the UI. Every loaded list, setting and
 * table is held in static fields, so the editors and other classes reach them through static
 * getters after a panel has been built. The static insert, read and delete helpers build Globals
 * under the ^INA, ^INAPARAM and ^PRM trees or send raw M commands. They convert dates between the
 * stored ISO form (yyyy-MM-dd) and the German form (dd.MM.yyyy).
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.WelveDorAttachmentHandler;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.EvaPatientenKopf;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.backend.CertificateHandler;
import de.dalredor.EVAClient.module.impfnachweis.data.Impfcharge;
import de.dalredor.EVAClient.module.impfnachweis.data.Manufacturer;
import de.dalredor.EVAClient.module.impfnachweis.data.Product;
import de.dalredor.EVAClient.module.impfnachweis.data.Recovery;
import de.dalredor.EVAClient.module.impfnachweis.data.Vaccination;
import de.dalredor.EVAClient.module.impfnachweis.data.VaccineType;
import de.dalredor.EVAClient.module.impfnachweis.table.InaTable;
import de.dalredor.EVAClient.module.impfnachweis.table.InaTableModel;
import de.dalredor.EVAClient.module.impfnachweis.table.RecoveryTableCellRenderer;
import de.dalredor.EVAClient.module.impfnachweis.table.RecoveryTableModel;
import de.dalredor.EVAClient.module.impfnachweis.table.VaccinationTableCellRenderer;
import de.dalredor.EVAClient.module.impfnachweis.table.VaccinationTableModel;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import welvedor.WelveDor;
import welvedor.IndexSection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * All state except the edit/delete popup and its two items is static, so constructing a second
 * panel replaces the tables, lists and settings of the first, and every static method works on
 * whatever the latest constructor or reload put into these fields.
 */
public class InaMainPanel extends JPanel {
    /**
     * Trimmed in the constructor and later passed, with its quotes escaped, to the three
     * setFallakteneintrag M calls; those calls depend on a panel having been constructed first.
     */
    private static String dokuKuerzel;

    /**
     * Public and static, so other classes reach the side panel, the center panel and the patient
     * header directly; each construction replaces them.
     */
    public static InaSidePanel inaSidePanel;
    public static JPanel centerPanel;
    /**
     * Only assigned when the client reports a patient id above zero, so it can stay null, or keep
     * an earlier panel's header.
     */
    public static EvaPatientenKopf patientenKopf;

    /**
     * Decided once per construction; it enables or disables the four create buttons and gates the
     * sidebar request button together with the table selection.
     */
    private static boolean licenseActive;
    /**
     * Only assigned when no license is active; the same value is set as tooltip on the create
     * buttons and on the sidebar request button.
     */
    private static String licenseTooltipText;

    /**
     * The two models are rebuilt after each delete and can be replaced through the public setters;
     * the row order of each model matches its backing list, listVaccinations or listRecoveries.
     */
    private static InaTableModel vaccinationTableModel;
    private static InaTable vaccinationTable;
    /**
     * The selection models are cached so that the two selection listeners can clear each other and
     * keep at most one table's selection active.
     */
    private static ListSelectionModel lsModelVaccination;
    private static InaTableModel recoveryTableModel;
    private static InaTable recoveryTable;
    private static ListSelectionModel lsModelRecovery;

    /**
     * Highest record index found in the last load of each table, or 0 when the patient has none;
     * the lists are sorted ascending, so this is the index of the last element.
     */
    private static int lastVaccinationIndex;
    private static int lastRecoveryIndex;
    /**
     * Copied from Impfnachweis in the constructor and used to scale the table caption fonts and
     * the font of createJideButton.
     */
    private static float skalierung;
    /**
     * Filled by createVaccinationTableModel and createRecoveryTableModel and kept in ascending
     * index order, so list position i is the model row i used by the edit and delete handlers.
     */
    private static List<Vaccination> listVaccinations;
    private static List<Recovery> listRecoveries;
    /**
     * The charge, product, manufacturer and vaccine-type lists are kept in ascending id order by
     * the insertion loops in the read methods.
     */
    private static List<Impfcharge> listImpfchargen;
    private static List<Product> listProducts;
    private static List<Manufacturer> listManufacturers;
    private static List<VaccineType> listVaccineTypes;
    /**
     * First element is always an empty string as a blank choice, followed by formatted Schein
     * entries; null when the server call failed.
     */
    private static List<String> listScheine;
    /**
     * Read from the temporary ^INA node keyed by the client's EIO; an empty value counts as a
     * failure in the constructor.
     */
    private static String BSNR;
    /**
     * Each array has totalDoses + 1 rows, row = dose number minus one, and three columns; a
     * product with two doses yields rows for doses 1, 2 and 3.
     */
    private static Map<String, String[][]> mapZiffern; // Ziffern je Produktname, nach Dosis und Indikation (0 = allgemein, 1 = beruflich)

    // Parameter, die im Menü konfiguriert werden können
    private static boolean confZert;
    /**
     * Each flag is true only when its stored menu value is exactly "1"; a missing key or any other
     * value gives false, and insertParameters writes the flags back as "1" or "0".
     */
    private static boolean confAbrechnung;
    private static boolean vorbelegungAbschluss;
    private static boolean vorschlagZ02_GVacc;
    private static boolean vorschlagZ02_GRecov;
    private static boolean vorbelegungIndikation;
    private static boolean vorbelegungZifferZertBeiImpfung;
    private static boolean vorbelegungZifferZertNurZert;
    private static boolean genesenenZertifikatMenueAnzeigen;
    /**
     * Stored strings taken as they are from the menu node; they stay null when the key is missing
     * and are written back unchanged by insertParameters.
     */
    private static String noteVaccination;
    private static String noteRecovery;

    /**
     * Only read, written and exposed through the accessors here; its use lies with the callers of
     * isCurlUsed.
     */
    private static boolean curlUsed;

    /**
     * Shared by both tables: right-clicking a row in either table shows the same edit/delete menu,
     * whose handlers check both tables' selections.
     */
    private final JPopupMenu popupMenu;

    /**
     * Created and wired in initPopupMenuEditDelete; both act on whichever table row is selected
     * when the item is chosen.
     */
    private JMenuItem itemDelete;
    private JMenuItem itemEdit;

    /**
     * Each failing load step shows an error dialog and calls closeActivePlugin, but the
     * constructor itself carries on with the next step, so the later steps and the UI setup still
     * run with whatever data is present.
     */
    public InaMainPanel() {
        // Doku-Kürzel auslesen
        dokuKuerzel = Impfnachweis.evaClient.getDokumentationsKuerzel().trim();
        skalierung = Impfnachweis.skalierung;
        // Daten der Formularglobale einlesen
        if (!readFormGlobals()) {
            EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    Impfnachweis.mainFrame,
                    null,
                    0,
                    "Impfnachweis",
                    "Fehler",
                    "Die Impfstoff-Daten konnten nicht gelesen werden.");
            Impfnachweis.evaClient.closeActivePlugin();
        }
        // Parameter einlesen
        if (!readParameters()) {
            EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    Impfnachweis.mainFrame,
                    null,
                    0,
                    "Impfnachweis",
                    "Fehler",
                    "Die Parameter konnten nicht gelesen werden.");
            Impfnachweis.evaClient.closeActivePlugin();
        }
        // BSNR auslesen
        BSNR = readBSNR();
        if (BSNR == null || "".equals(BSNR)) {
            EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    Impfnachweis.mainFrame,
                    null,
                    0,
                    "Impfnachweis",
                    "Fehler",
                    "Die BSNR konnte nicht gelesen werden.");
            Impfnachweis.evaClient.closeActivePlugin();
        }
        // Daten der Impfchargen einlesen
        if (!readImpfchargen()) {
            EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    Impfnachweis.mainFrame,
                    null,
                    0,
                    "Impfnachweis",
                    "Fehler",
                    "Die Daten der Impfchargen konnten nicht gelesen werden.");
            Impfnachweis.evaClient.closeActivePlugin();
        }
        // Liste der Scheine einlesen
        listScheine = createListScheine();
        if (listScheine == null) {
            EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    Impfnachweis.mainFrame,
                    null,
                    0,
                    "Impfnachweis",
                    "Fehler",
                    "Die Liste der Scheine konnte nicht eingelesen werden.");
            Impfnachweis.evaClient.closeActivePlugin();
        }
        // Prüfen, ob Patient zumindest einen KR-Schein hat, ggf. nachfragen
        boolean hasKRSchein = listScheine == null;
        for (String schein : hasKRSchein ? new ArrayList<String>() : listScheine) {
            if (schein != null && schein.contains("KR")) {
                hasKRSchein = true;
            }
        }
        if (!hasKRSchein) {
            // The dialog's default answer is "2", and only that answer opens the terminal with the
            // commands "SCHEIN KR" and "INA"; cancelling or any other answer leaves the patient
            // without a new Schein.
            String answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    Impfnachweis.evaClient.getMainFrame(),
                    null,
                    "Impfnachweis",
                    "KR-Scheine des Patienten",
                    "Der Patient hat keinen KR-Schein für das aktuelle Quartal. "
                            + "Soll jetzt ein KR-Schein angelegt werden?",
                    "2",
                    false,
                    null);
            if (answer != null && "2".equals(answer)) {
                executeInTerminal("SCHEIN KR", "INA");
            }
        }
        // Prüfen, ob Lizenz vorhanden
        LocalDate mercilessTrialEnd = LocalDate.parse("2022-11-01");
        LocalDate today = LocalDate.now();
        licenseActive = today.isBefore(mercilessTrialEnd)
                ? Lizenzverwaltung.isLicenseActive(
                        Impfnachweis.evaClient.getEVAConnector(), Impfnachweis.evaClient.getUCI(),
                        Lizenzverwaltung.License.INA, true, true)
                : ((today.isEqual(mercilessTrialEnd) || today.isAfter(mercilessTrialEnd))
                        && Lizenzverwaltung.isLicenseActive(
                                Impfnachweis.evaClient, Lizenzverwaltung.License.INA));
        if (!licenseActive) {
            licenseTooltipText = "Um diese Funktion nutzen zu können, müssen Sie eine Lizenz erwerben.";
        }
        // UI erstellen - Übersichtsseite mit Menübutton links und den Tabellen
        setLayout(new JideBorderLayout());
        inaSidePanel = new InaSidePanel();
        // Passing the tooltip text here means the request button gets the license hint, or the
        // value the static field currently holds when a license is active.
        InaSidebar.getBtnAnfrage().setToolTipText(licenseTooltipText);
        add(inaSidePanel, BorderLayout.WEST);

        setBackground(Constants.GREY_COLOR);
        setBorder(BorderFactory.createLineBorder(Constants.SIDEBAR_BACKGROUND_COLOR));

        centerPanel = new JPanel();
        add(centerPanel, BorderLayout.CENTER);

        // Assigned before initCenterPanel because the final field must be set in the constructor
        // and the table mouse listeners added there show this menu.
        popupMenu = initPopupMenuEditDelete();

        // Center-Panel mit Inhalt bestücken
        initCenterPanel();
    }

    /**
     * Runs an M write of $G on the BSNR node. $G yields an empty string for an undefined node, so
     * a missing BSNR comes back as "" rather than as an error; null is returned only when the
     * remote call or the M command fails.
     */
    private String readBSNR() {
        try {
            return Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci,
                    "W $G(^INA(\"temp\"," + Impfnachweis.evaClient.getEIO() + ",\"BSNR\"))");
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Rebuilds the product, manufacturer and vaccine-type lists and the code map from the INAFORM
     * tree. It returns false at the first required property that is missing, leaving the lists
     * partly filled. A missing top-level node or an unparsable number is caught and also gives
     * false.
     */
    private static boolean readFormGlobals() {
        try {
            Globals formGlobals = Impfnachweis.evaConnector.getGlobals(Impfnachweis.uci, "INAFORM", 7, new String[] {});
            listProducts = new ArrayList<>();
            listManufacturers = new ArrayList<>();
            listVaccineTypes = new ArrayList<>();
            mapZiffern = new HashMap<>();
            // If the "product" node is absent the next getGlobalMap call throws
            // NullPointerException, which the catch at the end turns into a false result.
            GlobalMap mapValueSets = formGlobals.getGlobalMap().get("product");
            // Key aller Äste ist id
            for (Map.Entry<String, GlobalMap> entry : mapValueSets.getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                int id = Integer.parseInt(idString);
                GlobalMap mapProperties = mapValueSets.getGlobalMap().get(idString);
                String name = "";
                String code = "";
                int totalDoses = 0;
                int vaccineType = 0;
                int target = 0;
                String ziffernkasse = "";
                // Stays an empty 0×0 array for every product; the per-dose codes are collected in
                // mapZiffern, keyed by product name, instead.
                String[][] ziffernkasseAlle = new String[0][0];
                String ziffernhzv = "";
                String ziffernprivat = "";
                List<Integer> manufacturersOfProduct = new ArrayList<>();

                // A product whose property node is missing is still added, with an empty name and
                // code and zero counts; only a present node is checked for required properties.
                if (mapProperties != null) {
                    // name, code, totalDoses, vaccineType, target, manufacturers and ziffernkasse
                    // are required: a missing node or a node without a value ends the whole read
                    // with false.
                    GlobalMap testVorhanden = mapProperties.get("name");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            name = testVorhanden2.getValue();
                        }
                    }

                    testVorhanden = mapProperties.get("code");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            code = testVorhanden2.getValue();
                        }
                    }

                    testVorhanden = mapProperties.get("totalDoses");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            // totalDoses, vaccineType and target must be decimal strings; anything
                            // else throws NumberFormatException and ends the read with false.
                            totalDoses = Integer.parseInt(testVorhanden2.getValue());
                        }
                    }

                    testVorhanden = mapProperties.get("vaccineType");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            vaccineType = Integer.parseInt(testVorhanden2.getValue());
                        }
                    }

                    testVorhanden = mapProperties.get("target");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            target = Integer.parseInt(testVorhanden2.getValue());
                        }
                    }

                    testVorhanden = mapProperties.get("manufacturers");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        // Each child of "manufacturers" holds a manufacturer id as its value;
                        // children without a value are skipped, and the ids keep the key set's
                        // iteration order.
                        for (String key : testVorhanden.getGlobalMap().keySet()) {
                            Global testVorhanden2;
                            if (testVorhanden.get(key) != null) {
                                testVorhanden2 = testVorhanden.get(key).getValue();
                                if (testVorhanden2 != null) {
                                    manufacturersOfProduct.add(Integer.parseInt(testVorhanden2.getValue()));
                                }
                            }
                        }
                    }

                    // ziffernkasse is required and supplies two things: its own value as the
                    // default code string, and one child per dose with the codes per indication.
                    GlobalMap globalMapZiffern;
                    globalMapZiffern = mapProperties.get("ziffernkasse");
                    if (globalMapZiffern == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = globalMapZiffern.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            ziffernkasse = testVorhanden2.getValue();
                        }
                    }
                    // Sized by totalDoses read above, so totalDoses must be read before this
                    // point; with totalDoses = 2 the array gets three rows for doses 1 to 3.
                    String[][] arrayZiffern = new String[totalDoses + 1][3];
                    // eine Dosis mehr als totalDoses einlesen
                    for (int dosis = 1; dosis <= totalDoses + 1; dosis++) {
                        // Dose nodes are keyed by the dose number as a decimal string, e.g. "1",
                        // "2", "3".
                        GlobalMap mapDosis = globalMapZiffern.getGlobalMap().get(String.valueOf(dosis));
                        // A dose with no node gets "" in all three columns, so lookups never meet
                        // null for that row.
                        if (mapDosis == null) {
                            for (int indikation = 0; indikation < 3; indikation++) {
                                arrayZiffern[dosis - 1][indikation] = "";
                            }
                        } else {
                            GlobalMap mapIndikation;
                            // Column 0 comes from "allgemein" and column 1 from "beruflich", each
                            // "" when its child is missing; column 2 is left unset in this branch.
                            // A child that exists without a value throws NullPointerException,
                            // which makes the read return false.
                            mapIndikation = mapDosis.getGlobalMap().get("allgemein");
                            arrayZiffern[dosis - 1][0] = (mapIndikation != null) ? mapIndikation.getValue().getValue() : "";
                            mapIndikation = mapDosis.getGlobalMap().get("beruflich");
                            arrayZiffern[dosis - 1][1] = (mapIndikation != null) ? mapIndikation.getValue().getValue() : "";
                        }
                    }

                    // Keyed by product name, so a later product with the same name replaces the
                    // earlier entry.
                    mapZiffern.put(name, arrayZiffern);

                    // ziffernhzv and ziffernprivat are optional and stay "" when absent.
                    testVorhanden = mapProperties.get("ziffernhzv");
                    if (testVorhanden != null) {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 != null) {
                            ziffernhzv = testVorhanden2.getValue();
                        }
                    }
                    testVorhanden = mapProperties.get("ziffernprivat");
                    if (testVorhanden != null) {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 != null) {
                            ziffernprivat = testVorhanden2.getValue();
                        }
                    }
                }

                // Walks back from the end while the previous id is larger, keeping the list sorted
                // by id whatever the map's iteration order. Ids arriving as 5, 2, 9 give [5], then
                // [2, 5], then [2, 5, 9]; an equal id lands after the existing one.
                int position = listProducts.size();
                while (position > 0 && listProducts.get(position - 1).getId() > id) {
                    position--;
                }
                listProducts.add(position, new Product(id, name, code, totalDoses, vaccineType, target,
                        manufacturersOfProduct, ziffernkasse, ziffernkasseAlle, ziffernhzv, ziffernprivat));
            }

            // Manufacturers need name and code; their product list and OID are optional, and a
            // missing property node again adds an entry with empty values.
            mapValueSets = formGlobals.getGlobalMap().get("manufacturer");
            // Key aller Äste ist id
            for (Map.Entry<String, GlobalMap> entry : mapValueSets.getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                int id = Integer.parseInt(idString);
                GlobalMap mapProperties = mapValueSets.getGlobalMap().get(idString);
                String name = "";
                String code = "";
                String oid = "";
                List<Integer> productsOfManufacturer = new ArrayList<>();

                if (mapProperties != null) {
                    GlobalMap testVorhanden = mapProperties.get("name");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            name = testVorhanden2.getValue();
                        }
                    }

                    testVorhanden = mapProperties.get("code");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            code = testVorhanden2.getValue();
                        }
                    }

                    testVorhanden = mapProperties.get("products");
                    if (testVorhanden != null) {
                        for (String key : testVorhanden.getGlobalMap().keySet()) {
                            Global testVorhanden2;
                            if (testVorhanden.get(key) != null) {
                                testVorhanden2 = testVorhanden.get(key).getValue();
                                if (testVorhanden2 != null) {
                                    productsOfManufacturer.add(Integer.parseInt(testVorhanden2.getValue()));
                                }
                            }
                        }
                    }
                    testVorhanden = mapProperties.get("OID");
                    if (testVorhanden != null) {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 != null) {
                            oid = testVorhanden2.getValue();
                        }
                    }
                }

                // Same ordered insertion as for products, keeping listManufacturers ascending by
                // id.
                int position = listManufacturers.size();
                while (position > 0 && listManufacturers.get(position - 1).getId() > id) {
                    position--;
                }
                listManufacturers.add(position, new Manufacturer(id, name, code, oid, productsOfManufacturer));
            }

            // Vaccine types need name and code; OID is optional.
            mapValueSets = formGlobals.getGlobalMap().get("vaccineType");
            // Key aller Äste ist id
            for (Map.Entry<String, GlobalMap> entry : mapValueSets.getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                int id = Integer.parseInt(idString);
                GlobalMap mapProperties = mapValueSets.getGlobalMap().get(idString);
                String name = "";
                String code = "";
                String oid = "";

                if (mapProperties != null) {
                    GlobalMap testVorhanden = mapProperties.get("name");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            name = testVorhanden2.getValue();
                        }
                    }

                    testVorhanden = mapProperties.get("code");
                    if (testVorhanden == null) {
                        return false;
                    } else {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 == null) {
                            return false;
                        } else {
                            code = testVorhanden2.getValue();
                        }
                    }

                    testVorhanden = mapProperties.get("OID");
                    if (testVorhanden != null) {
                        Global testVorhanden2 = testVorhanden.getValue();
                        if (testVorhanden2 != null) {
                            oid = testVorhanden2.getValue();
                        }
                    }
                }

                // Same ordered insertion, keeping listVaccineTypes ascending by id.
                int position = listVaccineTypes.size();
                while (position > 0 && listVaccineTypes.get(position - 1).getId() > id) {
                    position--;
                }
                listVaccineTypes.add(position, new VaccineType(id, name, code, oid));
            }

            return true;
        } catch (RemoteException | MumpsExecuteException | NumberFormatException | NullPointerException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Flattens the children of the INAPARAM "menu" node into a key-to-value map; children without
     * a value are skipped. Without a menu node every flag becomes false and both notes become
     * null.
     */
    private static boolean readParameters() {
        try {
            Globals paramGlobals = Impfnachweis.evaConnector.getGlobals(Impfnachweis.uci, "INAPARAM", 2, new String[] {});
            Map<String, String> mapMenu = new HashMap<>();

            GlobalMap menuGlobalMap = paramGlobals.getGlobalMap().get("menu");
            if (menuGlobalMap != null) {
                for (Map.Entry<String, GlobalMap> entry : menuGlobalMap.getGlobalMap().entrySet()) {
                    if (entry.getValue().getValue() != null) {
                        mapMenu.put(entry.getKey(), entry.getValue().getValue().getValue());
                    }
                }
            }

            // These key names, including the dotted and shortened ones, must match those written
            // by insertParameters, or saved settings will read back as false.
            confZert = "1".equals(mapMenu.get("confZert"));
            confAbrechnung = "1".equals(mapMenu.get("confAbrechnung"));
            vorbelegungAbschluss = "1".equals(mapMenu.get("vorbelegungAbschluss"));
            vorschlagZ02_GVacc = "1".equals(mapMenu.get("vorschlagZ02.GVacc"));
            vorschlagZ02_GRecov = "1".equals(mapMenu.get("vorschlagZ02.GRecov"));
            vorbelegungIndikation = "1".equals(mapMenu.get("vorbelegungIndikation"));
            vorbelegungZifferZertBeiImpfung = "1".equals(mapMenu.get("vorbelegZI"));
            vorbelegungZifferZertNurZert = "1".equals(mapMenu.get("vorbelegZZ"));
            genesenenZertifikatMenueAnzeigen = "1".equals(mapMenu.get("genZertMenueAnzeigen"));
            curlUsed = "1".equals(mapMenu.get("curlUsed"));
            // The notes are the only settings kept as strings, and they are null when the key is
            // missing.
            noteVaccination = mapMenu.get("noteVaccination");
            noteRecovery = mapMenu.get("noteRecovery");

            return true;
        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Returns the child names under the PRM "TG" node, preceded by an empty entry for a blank
     * choice, e.g. groups A and B give ["", "A", "B"] in map iteration order. On a failed call the
     * result is an empty array without the blank entry.
     */
    public static String[] readTextgruppen() {
        List<String> listTextgruppen = new ArrayList<>();
        listTextgruppen.add("");

        try {
            Globals tgGlobals = Impfnachweis.evaConnector.getGlobals(Impfnachweis.uci, "PRM", 1, new String[]{"TG"});
            GlobalMap mapValueSets = tgGlobals.getGlobalMap();
            for (Map.Entry<String, GlobalMap> entry : mapValueSets.getGlobalMap().entrySet()) {
                String tgName = entry.getKey();
                listTextgruppen.add(tgName);
            }

            // Copies the list into an array of the same size, keeping the blank entry first.
            String[] arrayTextgruppen = new String[listTextgruppen.size()];
            for (int i = 0; i < listTextgruppen.size(); i++) {
                arrayTextgruppen[i] = listTextgruppen.get(i);
            }

            return arrayTextgruppen;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return new String[]{};
        }
    }

    /**
     * Writes every menu setting under INAPARAM "menu": booleans as "1" or "0", the two notes as
     * they are. It returns "SUCCESS", or "ERROR&&" followed by the exception message when the
     * write fails.
     */
    public static String insertParameters() {
        Globals paramGlobals = new Globals("INAPARAM", new String[]{"menu"});
        Global confZertGlobal = new Global(new String[]{"confZert"});
        confZertGlobal.setValue(getConfZert() ? "1" : "0");
        paramGlobals.addGlobal(confZertGlobal);

        Global confAbrechnungGlobal = new Global(new String[]{"confAbrechnung"});
        confAbrechnungGlobal.setValue(getConfAbrechnung() ? "1" : "0");
        paramGlobals.addGlobal(confAbrechnungGlobal);

        Global vorbelegungAbschlussGlobal = new Global(new String[]{"vorbelegungAbschluss"});
        vorbelegungAbschlussGlobal.setValue(getVorbelegungAbschluss() ? "1" : "0");
        paramGlobals.addGlobal(vorbelegungAbschlussGlobal);

        // getNoteVaccination and getNoteRecovery can return null when the values were never set or
        // read.
        Global noteVaccinationGlobal = new Global(new String[]{"noteVaccination"});
        noteVaccinationGlobal.setValue(getNoteVaccination());
        paramGlobals.addGlobal(noteVaccinationGlobal);

        Global noteRecoveryGlobal = new Global(new String[]{"noteRecovery"});
        noteRecoveryGlobal.setValue(getNoteRecovery());
        paramGlobals.addGlobal(noteRecoveryGlobal);

        Global z02gVacc = new Global(new String[]{"vorschlagZ02.GVacc"});
        z02gVacc.setValue(isVorschlagZ02_GVacc() ? "1" : "0");
        paramGlobals.addGlobal(z02gVacc);

        Global z02gRecov = new Global(new String[]{"vorschlagZ02.GRecov"});
        z02gRecov.setValue(isVorschlagZ02_GRecov() ? "1" : "0");
        paramGlobals.addGlobal(z02gRecov);

        Global vorbelegungIndikationGlobal = new Global(new String[]{"vorbelegungIndikation"});
        vorbelegungIndikationGlobal.setValue(isVorbelegungIndikation() ? "1" : "0");
        paramGlobals.addGlobal(vorbelegungIndikationGlobal);

        Global vorbelegungZifferZertBeiImpfungGlobal = new Global(new String[]{"vorbelegZI"});
        vorbelegungZifferZertBeiImpfungGlobal.setValue(isVorbelegungZifferZertBeiImpfung() ? "1" : "0");
        paramGlobals.addGlobal(vorbelegungZifferZertBeiImpfungGlobal);

        Global vorbelegungZifferZertNurZertGlobal = new Global(new String[]{"vorbelegZZ"});
        vorbelegungZifferZertNurZertGlobal.setValue(isVorbelegungZifferZertNurZert() ? "1" : "0");
        paramGlobals.addGlobal(vorbelegungZifferZertNurZertGlobal);

        Global genesenenZertifikatMenueAnzeigenGlobal = new Global(new String[]{"genZertMenueAnzeigen"});
        // Reads the fields directly rather than through their getters; the value written is the
        // same.
        genesenenZertifikatMenueAnzeigenGlobal.setValue(genesenenZertifikatMenueAnzeigen ? "1" : "0");
        paramGlobals.addGlobal(genesenenZertifikatMenueAnzeigenGlobal);

        Global curlUsedGlobal = new Global(new String[]{"curlUsed"});
        curlUsedGlobal.setValue(curlUsed ? "1" : "0");
        paramGlobals.addGlobal(curlUsedGlobal);

        try {
            Impfnachweis.evaConnector.setGlobals(Impfnachweis.uci, paramGlobals);
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Writes one charge under PRM LAGER CHARGE plus the charge id. startdatum is stored in
     * dd.MM.yyyy form, which readImpfchargen parses back with createCalendarGerman, and anzahl as
     * a decimal string. Result strings follow the same SUCCESS / ERROR&& pattern.
     */
    public static String insertCharge(Impfcharge charge) {
        Globals chargeGlobals = new Globals("PRM", new String[]{"LAGER", "CHARGE", String.valueOf(charge.getId())});
        Global name = new Global(new String[]{"name"});
        name.setValue(charge.getBezeichnung());
        chargeGlobals.addGlobal(name);

        Global produktname = new Global(new String[]{"produktname"});
        produktname.setValue(charge.getProduktname());
        chargeGlobals.addGlobal(produktname);

        Global chargennummer = new Global(new String[]{"chargennummer"});
        chargennummer.setValue(charge.getChargennummer());
        chargeGlobals.addGlobal(chargennummer);

        Global anzahl = new Global(new String[]{"anzahl"});
        anzahl.setValue(String.valueOf(charge.getAnzahl()));
        chargeGlobals.addGlobal(anzahl);

        Global startdatum = new Global(new String[]{"startdatum"});
        startdatum.setValue(formatDateGerman(charge.getStartdatum()));
        chargeGlobals.addGlobal(startdatum);

        Global ziffernkasse = new Global(new String[]{"ziffernkasse"});
        ziffernkasse.setValue(charge.getZiffernkasse());
        chargeGlobals.addGlobal(ziffernkasse);

        Global ziffernhzv = new Global(new String[]{"ziffernhzv"});
        ziffernhzv.setValue(charge.getZiffernhzv());
        chargeGlobals.addGlobal(ziffernhzv);

        Global ziffernprivat = new Global(new String[]{"ziffernprivat"});
        ziffernprivat.setValue(charge.getZiffernprivat());
        chargeGlobals.addGlobal(ziffernprivat);

        try {
            Impfnachweis.evaConnector.setGlobals(Impfnachweis.uci, chargeGlobals);
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Writes the certificate date, code, diagnosis and Schein of one record under INA(type, pnr,
     * index), where type is the same "vacc" or "recov" subscript used by the readers. It then
     * stamps ^INA("lastUsage") with $H, the M current date and time.
     */
    public static String insertZertData(long pnr, int index, String type, String datumZert, String zifferZert, String diagnoseZert, String schein) {
        Globals zertGlobals = new Globals("INA", new String[]{type, String.valueOf(pnr), String.valueOf(index)});

        Global datumZertGlobal = new Global(new String[]{"datumZert"});
        datumZertGlobal.setValue(datumZert);
        zertGlobals.addGlobal(datumZertGlobal);

        Global zifferZertGlobal = new Global(new String[]{"zifferZert"});
        zifferZertGlobal.setValue(zifferZert);
        zertGlobals.addGlobal(zifferZertGlobal);

        Global diagnoseZertGlobal = new Global(new String[]{"diagnoseZert"});
        diagnoseZertGlobal.setValue(diagnoseZert);
        zertGlobals.addGlobal(diagnoseZertGlobal);

        Global scheinGlobal = new Global(new String[]{"schein"});
        scheinGlobal.setValue(schein);
        zertGlobals.addGlobal(scheinGlobal);

        try {
            Impfnachweis.evaConnector.setGlobals(Impfnachweis.uci, zertGlobals);
            // Runs only after the data write succeeded; if setGlobals throws, lastUsage is left
            // unchanged and the error string is returned.
            Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, "S ^INA(\"lastUsage\")=$H");
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Public so callers can reload the charges; the list is replaced, not merged. Missing fields
     * default to "" or 0 and a missing or unparsable start date to null. A non-numeric key or
     * anzahl makes it return false with a partly filled list.
     */
    public static boolean readImpfchargen() {
        try {
            Globals chargen = Impfnachweis.evaConnector.getGlobals(Impfnachweis.uci, "PRM", 4, new String[]{"LAGER", "CHARGE"});

            listImpfchargen = new ArrayList<>();
            // Key aller Äste ist Index der Charge
            for (Map.Entry<String, GlobalMap> entry : chargen.getGlobalMap().getGlobalMap().entrySet()) {
                int index = Integer.parseInt(entry.getKey());
                String name;
                GlobalMap testVorhanden = entry.getValue().getGlobalMap().get("name");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    name = testVorhanden.getValue().getValue();
                } else {
                    name = "";
                }
                String produktname;
                testVorhanden = entry.getValue().getGlobalMap().get("produktname");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    produktname = testVorhanden.getValue().getValue();
                } else {
                    produktname = "";
                }
                String chargennummer;
                testVorhanden = entry.getValue().getGlobalMap().get("chargennummer");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    chargennummer = testVorhanden.getValue().getValue();
                } else {
                    chargennummer = "";
                }
                int anzahl;
                testVorhanden = entry.getValue().getGlobalMap().get("anzahl");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    anzahl = Integer.parseInt(testVorhanden.getValue().getValue());
                } else {
                    anzahl = 0;
                }
                // startdatum is stored in German form, so it is parsed with createCalendarGerman;
                // a value that does not split into three numeric parts becomes null.
                Calendar startdatum;
                testVorhanden = entry.getValue().getGlobalMap().get("startdatum");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    startdatum = createCalendarGerman(testVorhanden.getValue().getValue());
                } else {
                    startdatum = null;
                }
                String ziffernkasse;
                testVorhanden = entry.getValue().getGlobalMap().get("ziffernkasse");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    ziffernkasse = testVorhanden.getValue().getValue();
                } else {
                    ziffernkasse = "";
                }
                String ziffernhzv;
                testVorhanden = entry.getValue().getGlobalMap().get("ziffernhzv");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    ziffernhzv = testVorhanden.getValue().getValue();
                } else {
                    ziffernhzv = "";
                }
                String ziffernprivat;
                testVorhanden = entry.getValue().getGlobalMap().get("ziffernprivat");
                if (testVorhanden != null && testVorhanden.getValue() != null) {
                    ziffernprivat = testVorhanden.getValue().getValue();
                } else {
                    ziffernprivat = "";
                }
                // Same ordered insertion, keeping listImpfchargen ascending by charge index.
                int position = listImpfchargen.size();
                while (position > 0 && listImpfchargen.get(position - 1).getId() > index) {
                    position--;
                }
                listImpfchargen.add(position, new Impfcharge(index, produktname, name, chargennummer, anzahl, startdatum,
                        ziffernkasse, ziffernhzv, ziffernprivat));
            }
            return true;
        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Returns null without contacting the server when there is no valid patient number (zero or
     * negative) and null after logging a failed call; both table builders treat null as "no
     * records".
     */
    private static Globals getGlobals(String zertifikatsart, long pnr) { // type "vacc" oder "recov"
        try {
            if (pnr <= 0) {
                return null;
            }
            return Impfnachweis.evaConnector.getGlobals(Impfnachweis.uci, "INA", 4,
                    new String[] { zertifikatsart, String.valueOf(pnr) });
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Rebuilds listVaccinations from INA "vacc" for the current patient and builds the table rows
     * in the same order, so model row i is listVaccinations.get(i). That is what the edit, delete
     * and double-click handlers rely on after convertRowIndexToModel.
     */
    public static VaccinationTableModel createVaccinationTableModel() {
        Globals vaccinationData = getGlobals("vacc", Impfnachweis.patientID);

        listVaccinations = new ArrayList<>();
        // Key aller Äste ist Index der Impfung
        for (Map.Entry<String, GlobalMap> entry : vaccinationData == null ? new HashMap<String, GlobalMap>().entrySet()
                : vaccinationData.getGlobalMap().getGlobalMap().entrySet()) {
            // Each child key is the record index; a non-numeric key or numeric field throws
            // NumberFormatException, which nothing in this method catches.
            int index = Integer.parseInt(entry.getKey());
            Vaccination newVacc = new Vaccination(Impfnachweis.patientID, index);

            // "date" is stored in ISO form and parsed with createCalendar, while "datumZert" below
            // uses the German form; this matches the formats insertVaccinationData writes.
            GlobalMap testVorhanden = entry.getValue().getGlobalMap().get("date");
            Calendar calValue;
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                calValue = createCalendar(testVorhanden.getValue().getValue());
            } else {
                calValue = null;
            }
            newVacc.setDateVaccination(calValue);

            String stringValue;
            testVorhanden = entry.getValue().getGlobalMap().get("manufacturer");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setManufacturerName(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("product");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setProductName(stringValue);

            // Integer fields (doseNumber, totalDoses, statusZert, statusAbrechnung, modus) default
            // to 0 when absent, string fields to "" and dates to null.
            int intValue;
            testVorhanden = entry.getValue().getGlobalMap().get("doseNumber");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                intValue = Integer.parseInt(testVorhanden.getValue().getValue());
            } else {
                intValue = 0;
            }
            newVacc.setDoseNumber(intValue);

            testVorhanden = entry.getValue().getGlobalMap().get("totalDoses");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                intValue = Integer.parseInt(testVorhanden.getValue().getValue());
            } else {
                intValue = 0;
            }
            newVacc.setTotalDoses(intValue);

            testVorhanden = entry.getValue().getGlobalMap().get("notizen");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setNotizen(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("schein");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setSchein(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("indikation");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setIndikation(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("ziffer");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setZifferImpfung(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("charge");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setCharge(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("diagnose");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setDiagnose(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("diagnoseZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setDiagnoseZert(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("statusZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                intValue = Integer.parseInt(testVorhanden.getValue().getValue());
            } else {
                intValue = 0;
            }
            newVacc.setStatusZert(intValue);

            testVorhanden = entry.getValue().getGlobalMap().get("datumZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                calValue = createCalendarGerman(testVorhanden.getValue().getValue());
            } else {
                calValue = null;
            }
            newVacc.setDatumZert(calValue);

            testVorhanden = entry.getValue().getGlobalMap().get("zifferZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newVacc.setZifferZert(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("statusAbrechnung");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                intValue = Integer.parseInt(testVorhanden.getValue().getValue());
            } else {
                intValue = 0;
            }
            newVacc.setStatusAbrechnung(intValue);

            testVorhanden = entry.getValue().getGlobalMap().get("modus");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                intValue = Integer.parseInt(testVorhanden.getValue().getValue());
            } else {
                intValue = 0;
            }
            newVacc.setModus(intValue);

            // Keeps the list ascending by index, e.g. indices read as 3, 1, 7 end up as 1, 3, 7.
            int position = listVaccinations.size();
            while (position > 0 && listVaccinations.get(position - 1).getIndex() > index) {
                position--;
            }
            listVaccinations.add(position, newVacc);
        }

        // Seven columns, matching the seven column names below; each row comes from the record's
        // own getArrayForTableModel.
        Object[][] dataArray = new Object[listVaccinations.size()][7];
        for (int i = 0; i < listVaccinations.size(); i++) {
            dataArray[i] = listVaccinations.get(i).getArrayForTableModel();
        }

        // Because the list is ascending, the last element has the highest index; for indices 1, 3,
        // 7 this is 7, and with no records it is 0.
        if (listVaccinations.isEmpty()) {
            lastVaccinationIndex = 0;
        } else {
            lastVaccinationIndex = listVaccinations.get(listVaccinations.size() - 1).getIndex();
        }
        String[] columnNames = new String[] { "Zertifikat", "Abrechnung", "Datum der Impfung", "Hersteller",
                "Impfstoff Produktname", "Dosis", "Notizen" };

        return new VaccinationTableModel(dataArray, columnNames);
    }

    /**
     * Same process for recoveries from INA "recov": listRecoveries is rebuilt, rows follow its
     * order, and lastRecoveryIndex is set to the highest index or 0. The three validity dates are
     * ISO strings and datumZert is German.
     */
    public static InaTableModel createRecoveryTableModel() {
        Globals recoveryData = getGlobals("recov", Impfnachweis.patientID);

        listRecoveries = new ArrayList<>();
        // Key aller Äste ist Index der Genesung
        for (Map.Entry<String, GlobalMap> entry : recoveryData == null ? new HashMap<String, GlobalMap>().entrySet()
                : recoveryData.getGlobalMap().getGlobalMap().entrySet()) {
            int index = Integer.parseInt(entry.getKey());
            Recovery newRecov = new Recovery(Impfnachweis.patientID, index);

            GlobalMap testVorhanden = entry.getValue().getGlobalMap().get("datePosTest");
            Calendar calValue;
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                calValue = createCalendar(testVorhanden.getValue().getValue());
            } else {
                calValue = null;
            }
            newRecov.setDatePosTest(calValue);

            testVorhanden = entry.getValue().getGlobalMap().get("dateFrom");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                calValue = createCalendar(testVorhanden.getValue().getValue());
            } else {
                calValue = null;
            }
            newRecov.setDateFrom(calValue);

            testVorhanden = entry.getValue().getGlobalMap().get("dateUntil");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                calValue = createCalendar(testVorhanden.getValue().getValue());
            } else {
                calValue = null;
            }
            newRecov.setDateUntil(calValue);

            String stringValue;
            testVorhanden = entry.getValue().getGlobalMap().get("notizen");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newRecov.setNotizen(stringValue);

            int statusZert;
            testVorhanden = entry.getValue().getGlobalMap().get("statusZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                statusZert = Integer.parseInt(testVorhanden.getValue().getValue());
            } else {
                statusZert = 0;
            }
            newRecov.setStatusZert(statusZert);

            testVorhanden = entry.getValue().getGlobalMap().get("datumZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                calValue = createCalendarGerman(testVorhanden.getValue().getValue());
            } else {
                calValue = null;
            }
            newRecov.setDatumZert(calValue);

            testVorhanden = entry.getValue().getGlobalMap().get("zifferZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newRecov.setZifferZert(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("schein");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newRecov.setSchein(stringValue);

            testVorhanden = entry.getValue().getGlobalMap().get("diagnoseZert");
            if (testVorhanden != null && testVorhanden.getValue() != null) {
                stringValue = testVorhanden.getValue().getValue();
            } else {
                stringValue = "";
            }
            newRecov.setDiagnoseZert(stringValue);

            // Same ordered insertion by index as for vaccinations.
            int position = listRecoveries.size();
            while (position > 0 && listRecoveries.get(position - 1).getIndex() > index) {
                position--;
            }
            listRecoveries.add(position, newRecov);
        }

        // Six columns, matching the six column names below.
        Object[][] dataArray = new Object[listRecoveries.size()][6];
        for (int i = 0; i < listRecoveries.size(); i++) {
            dataArray[i] = listRecoveries.get(i).getArrayForTableModel();
        }

        if (listRecoveries.isEmpty()) {
            lastRecoveryIndex = 0;
        } else {
            lastRecoveryIndex = listRecoveries.get(listRecoveries.size() - 1).getIndex();
        }
        String[] columnNames = new String[] { "Zertifikat", "Abrechnung", "Datum positiver Test", "Gültig ab",
                "Gültig bis", "Notizen"};

        return new RecoveryTableModel(dataArray, columnNames);
    }

    /**
     * Writes the whole vaccination record under INA "vacc", pnr, index, including target and
     * vaccineType, which createVaccinationTableModel does not read back. The vaccination date is
     * written in ISO form and the certificate date in German form, matching the reader. It then
     * stamps lastUsage.
     */
    public static String insertVaccinationData(Vaccination vaccination, String vaccineType, String target) {
        Globals vaccGlobals = new Globals("INA", new String[]{"vacc", String.valueOf(vaccination.getPnr()),
                String.valueOf(vaccination.getIndex())});

        Global targetGlobal = new Global(new String[]{"target"});
        targetGlobal.setValue(target);
        vaccGlobals.addGlobal(targetGlobal);

        Global vtGlobal = new Global(new String[]{"vaccineType"});
        vtGlobal.setValue(vaccineType);
        vaccGlobals.addGlobal(vtGlobal);

        Global product = new Global(new String[]{"product"});
        product.setValue(vaccination.getProductName());
        vaccGlobals.addGlobal(product);

        Global manufacturer = new Global(new String[]{"manufacturer"});
        manufacturer.setValue(vaccination.getManufacturerName());
        vaccGlobals.addGlobal(manufacturer);

        Global doseNumber = new Global(new String[]{"doseNumber"});
        doseNumber.setValue(String.valueOf(vaccination.getDoseNumber()));
        vaccGlobals.addGlobal(doseNumber);

        Global totalDoses = new Global(new String[]{"totalDoses"});
        totalDoses.setValue(String.valueOf(vaccination.getTotalDoses()));
        vaccGlobals.addGlobal(totalDoses);

        Global date = new Global(new String[]{"date"});
        // formatDateForRequest turns a null Calendar into "", so a record without a date is stored
        // with an empty date.
        date.setValue(formatDateForRequest(vaccination.getDateVaccination()));
        vaccGlobals.addGlobal(date);

        Global notizen = new Global(new String[]{"notizen"});
        notizen.setValue(vaccination.getNotizen());
        vaccGlobals.addGlobal(notizen);

        Global schein = new Global(new String[]{"schein"});
        schein.setValue(vaccination.getSchein());
        vaccGlobals.addGlobal(schein);

        Global indikation = new Global(new String[]{"indikation"});
        indikation.setValue(vaccination.getIndikation());
        vaccGlobals.addGlobal(indikation);

        Global ziffer = new Global(new String[]{"ziffer"});
        ziffer.setValue(vaccination.getZifferImpfung());
        vaccGlobals.addGlobal(ziffer);

        Global charge = new Global(new String[]{"charge"});
        charge.setValue(vaccination.getCharge());
        vaccGlobals.addGlobal(charge);

        Global diagnose = new Global(new String[]{"diagnose"});
        diagnose.setValue(vaccination.getDiagnose());
        vaccGlobals.addGlobal(diagnose);

        Global statusZert = new Global(new String[]{"statusZert"});
        statusZert.setValue(String.valueOf(vaccination.getStatusZert()));
        vaccGlobals.addGlobal(statusZert);

        Global datumZert = new Global(new String[]{"datumZert"});
        datumZert.setValue(formatDateGerman(vaccination.getDatumZert()));
        vaccGlobals.addGlobal(datumZert);

        Global zifferZert = new Global(new String[]{"zifferZert"});
        zifferZert.setValue(vaccination.getZifferZert());
        vaccGlobals.addGlobal(zifferZert);

        Global statusAbrechnung = new Global(new String[]{"statusAbrechnung"});
        statusAbrechnung.setValue(String.valueOf(vaccination.getStatusAbrechnung()));
        vaccGlobals.addGlobal(statusAbrechnung);

        Global diagnoseZert = new Global(new String[]{"diagnoseZert"});
        diagnoseZert.setValue(vaccination.getDiagnoseZert());
        vaccGlobals.addGlobal(diagnoseZert);

        Global modus = new Global(new String[]{"modus"});
        modus.setValue(String.valueOf(vaccination.getModus()));
        vaccGlobals.addGlobal(modus);

        try {
            Impfnachweis.evaConnector.setGlobals(Impfnachweis.uci, vaccGlobals);
            Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, "S ^INA(\"lastUsage\")=$H");
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Writes the whole recovery record, including target, with the three validity dates in ISO
     * form and the certificate date in German form, then stamps lastUsage like the other writers.
     */
    public static String insertRecoveryData(Recovery recovery, String target) {
        Globals recovGlobals = new Globals("INA", new String[]{"recov", String.valueOf(recovery.getPnr()),
                String.valueOf(recovery.getIndex())});

        Global targetGlobal = new Global(new String[]{"target"});
        targetGlobal.setValue(target);
        recovGlobals.addGlobal(targetGlobal);

        Global datePosTest = new Global(new String[]{"datePosTest"});
        datePosTest.setValue(formatDateForRequest(recovery.getDatePosTest()));
        recovGlobals.addGlobal(datePosTest);

        Global dateFrom = new Global(new String[]{"dateFrom"});
        dateFrom.setValue(formatDateForRequest(recovery.getDateFrom()));
        recovGlobals.addGlobal(dateFrom);

        Global dateUntil = new Global(new String[]{"dateUntil"});
        dateUntil.setValue(formatDateForRequest(recovery.getDateUntil()));
        recovGlobals.addGlobal(dateUntil);

        Global statusZert = new Global(new String[]{"statusZert"});
        statusZert.setValue(String.valueOf(recovery.getStatusZert()));
        recovGlobals.addGlobal(statusZert);

        Global datumZert = new Global(new String[]{"datumZert"});
        datumZert.setValue(formatDateGerman(recovery.getDatumZert()));
        recovGlobals.addGlobal(datumZert);

        Global zifferZert = new Global(new String[]{"zifferZert"});
        zifferZert.setValue(recovery.getZifferZert());
        recovGlobals.addGlobal(zifferZert);

        Global schein = new Global(new String[]{"schein"});
        schein.setValue(recovery.getSchein());
        recovGlobals.addGlobal(schein);

        Global diagnoseZert = new Global(new String[]{"diagnoseZert"});
        diagnoseZert.setValue(recovery.getDiagnoseZert());
        recovGlobals.addGlobal(diagnoseZert);

        Global notizen = new Global(new String[]{"notizen"});
        notizen.setValue(recovery.getNotizen());
        recovGlobals.addGlobal(notizen);

        try {
            Impfnachweis.evaConnector.setGlobals(Impfnachweis.uci, recovGlobals);
            Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, "S ^INA(\"lastUsage\")=$H");
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + ex.getMessage();
        }
    }

    /**
     * Builds the right side: patient header, a button bar and the two tables. It wires the
     * selection listeners that keep one table selected and the buttons enabled, then disables the
     * create buttons when no license is active.
     */
    private void initCenterPanel() {
        centerPanel.setLayout(new JideBorderLayout());

        // The patient header is only added when the client has a patient; otherwise the tables
        // still appear.
        if (Impfnachweis.evaClient.getPatientID() > 0) {
            patientenKopf = new EvaPatientenKopf(Impfnachweis.evaClient);
            centerPanel.add(patientenKopf, BorderLayout.NORTH);
        }

        // The models are built first because the tables need them and because building them fills
        // the lists the handlers index into.
        vaccinationTableModel = createVaccinationTableModel();
        recoveryTableModel = createRecoveryTableModel();

        vaccinationTable = new InaTable(vaccinationTableModel);
        recoveryTable = new InaTable(recoveryTableModel);

        // Selection models are taken from the tables here and stay with the tables when deleteData
        // later swaps in new models.
        lsModelVaccination = vaccinationTable.getSelectionModel();
        lsModelRecovery = recoveryTable.getSelectionModel();

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new JideBorderLayout());
        rightPanel.setBackground(Color.WHITE);

        JPanel buttonPanel = new JPanel();
        // One row of six equal cells for the six buttons added below in a fixed order.
        buttonPanel.setLayout(new GridLayout(1, 6));
        buttonPanel.setBackground(Color.WHITE);
        JButton btnMitImpfung = createControlBarButton("Erst- oder Zweitimpfung", Constants.SYRINGE, KeyEvent.VK_E);
        // The popup is rebuilt on each click with modus 0; the other two vaccination buttons pass
        // 1 and 2. It is shown at x 0 and at the button's y plus its height.
        btnMitImpfung.addActionListener(e -> {
            btnMitImpfung.setComponentPopupMenu(initPopupMenuImpfungUndZertifikat(0));
            btnMitImpfung.getComponentPopupMenu().show(btnMitImpfung, 0, btnMitImpfung.getY() + btnMitImpfung.getHeight());
        });

        JButton btnGenesenenZertifikat = createControlBarButton("Genesenenzertifikat", Constants.IM_AIM, KeyEvent.VK_G);
        btnGenesenenZertifikat.addActionListener(e -> {
            // The setting decides between the two-entry popup (with the mail button) and opening
            // an empty recovery editor at once.
            if (genesenenZertifikatMenueAnzeigen) {
                btnGenesenenZertifikat.setComponentPopupMenu(initPopupMenuGenesenenZertifikat());
                btnGenesenenZertifikat.getComponentPopupMenu().show(btnGenesenenZertifikat,
                        0,
                        btnGenesenenZertifikat.getY() + btnGenesenenZertifikat.getHeight());
            } else {
                new RecoveryEntryEditor(null).showComponents(true);
            }
        });

        JButton btnBooster = createControlBarButton("Auffrischungsimpfung", Constants.SYRINGE, KeyEvent.VK_U);
        btnBooster.addActionListener(e -> {
            btnBooster.setComponentPopupMenu(initPopupMenuImpfungUndZertifikat(2));
            btnBooster.getComponentPopupMenu().show(btnBooster, 0, btnBooster.getY() + btnBooster.getHeight());
        });

        JButton btnLoeschen = createControlBarButton("Datensatz löschen", Constants.DELETE_ICON_SMALL, KeyEvent.VK_L);
        btnLoeschen.addActionListener(e -> {
            // deleteData returns "" only when the server command failed, so only that case shows
            // the error dialog; cancelled confirmations return other values and stay silent.
            String answer = deleteData();
            if ("".equals(answer)) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                        Impfnachweis.mainFrame,
                        null,
                        0,
                        "Impfnachweis",
                        "Fehler",
                        "Beim Löschen der Daten ist ein Fehler aufgetreten.");
            }
        });

        JButton btnGenesenenImpfung = createControlBarButton("Impfung für Genesene", Constants.VACCINATION, KeyEvent.VK_R);
        btnGenesenenImpfung.addActionListener(e -> {
            btnGenesenenImpfung.setComponentPopupMenu(initPopupMenuImpfungUndZertifikat(1));
            btnGenesenenImpfung.getComponentPopupMenu().show(btnGenesenenImpfung, 0,
                    btnGenesenenImpfung.getY() + btnGenesenenImpfung.getHeight());
        });

        JButton btnBearbeiten = createControlBarButton("Datensatz bearbeiten", Constants.EDIT_ICON_SMALL, KeyEvent.VK_B);
        btnBearbeiten.addActionListener(e -> {
            // Checks the vaccination table first and then the recovery table; because the
            // listeners clear the other selection, normally only one editor opens.
            int tableRow = vaccinationTable.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = vaccinationTable.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    startVaccinationEntryEditor(listVaccinations.get(modelRow));
                }
            }
            tableRow = recoveryTable.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = recoveryTable.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    Recovery selectedRecovery = listRecoveries.get(modelRow);
                    RecoveryEntryEditor editor = new RecoveryEntryEditor(selectedRecovery);
                    editor.showComponents(true);
                }
            }
        });

        buttonPanel.add(btnMitImpfung);
        buttonPanel.add(btnGenesenenImpfung);
        buttonPanel.add(btnBooster);
        buttonPanel.add(btnGenesenenZertifikat);
        buttonPanel.add(btnBearbeiten);
        buttonPanel.add(btnLoeschen);

        JPanel tablePanel = new JPanel();
        tablePanel.setBackground(Color.WHITE);
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));

        JLabel lblVaccinationTable = new JLabel("Impfzertifikate");
        lblVaccinationTable.setFont(Constants.Fonts.FONT_16.getScaledFont(skalierung));
        JLabel lblRecoveryTable = new JLabel("Genesenenzertifikate");
        lblRecoveryTable.setFont(Constants.Fonts.FONT_16.getScaledFont(skalierung));

        // Both tables use their own renderer for Calendar and Integer columns; other column
        // classes keep the table's default renderer.
        vaccinationTable.setDefaultRenderer(Calendar.class, new VaccinationTableCellRenderer());
        vaccinationTable.setDefaultRenderer(Integer.class, new VaccinationTableCellRenderer());
        recoveryTable.setDefaultRenderer(Calendar.class, new RecoveryTableCellRenderer());
        recoveryTable.setDefaultRenderer(Integer.class, new RecoveryTableCellRenderer());

        vaccinationTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // Acts on the second press of a double click, using the row already selected by
                // the first click. Setting valueIsAdjusting to false afterwards ends the adjusting
                // state so the selection listeners get a final event.
                int tableRow = vaccinationTable.getSelectedRow();
                if (mouseEvent.getClickCount() == 2 && tableRow > -1) {
                    int modelRow = vaccinationTable.convertRowIndexToModel(tableRow);
                    if (modelRow > -1) {
                        startVaccinationEntryEditor(listVaccinations.get(modelRow));
                        lsModelVaccination.setValueIsAdjusting(false);
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The popup trigger is checked on release; a right-click on an unselected row
                // first selects that row alone, so the shared menu's handlers act on the row under
                // the cursor.
                if (e.isPopupTrigger()) {
                    int row = vaccinationTable.rowAtPoint(e.getPoint());
                    int column = vaccinationTable.columnAtPoint(e.getPoint());
                    if (row != -1) {
                        if (!vaccinationTable.isRowSelected(row)) {
                            vaccinationTable.changeSelection(row, column, false, false);
                            vaccinationTable.setRowSelectionInterval(row, row);
                        }
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });

        recoveryTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                int tableRow = recoveryTable.getSelectedRow();
                if (mouseEvent.getClickCount() == 2 && tableRow > -1) {
                    int modelRow = recoveryTable.convertRowIndexToModel(tableRow);
                    if (modelRow > -1) {
                        Recovery selectedRecovery = listRecoveries.get(modelRow);
                        RecoveryEntryEditor editor = new RecoveryEntryEditor(selectedRecovery);
                        editor.showComponents(true);
                        lsModelRecovery.setValueIsAdjusting(false);
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = recoveryTable.rowAtPoint(e.getPoint());
                    int column = recoveryTable.columnAtPoint(e.getPoint());
                    if (row != -1) {
                        if (!recoveryTable.isRowSelected(row)) {
                            recoveryTable.changeSelection(row, column, false, false);
                            recoveryTable.setRowSelectionInterval(row, row);
                        }
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });

        // Selecting a vaccination clears the recovery selection, unless the recovery model is
        // itself still adjusting; that guard keeps the clear from reaching back into the table
        // whose selection is being changed. The buttons are then enabled when either table has a
        // selection, and the request button also needs a license.
        lsModelVaccination.addListSelectionListener(e -> {
            if (!lsModelRecovery.getValueIsAdjusting()) {
                lsModelRecovery.clearSelection();
            }
            btnLoeschen.setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            btnBearbeiten.setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            InaSidebar.getBtnAnfrage().setEnabled((!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty()) && licenseActive);
            InaSidebar.getBtnZertAnzeigen().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            InaSidebar.getBtnWelveDor().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            InaSidebar.getBtnAbrechnung().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
        });

        // Mirror of the vaccination listener: a recovery selection clears the vaccination
        // selection and recomputes the same button states.
        lsModelRecovery.addListSelectionListener(e -> {
            if (!lsModelVaccination.getValueIsAdjusting()) {
                lsModelVaccination.clearSelection();
            }
            btnLoeschen.setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            btnBearbeiten.setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            InaSidebar.getBtnAnfrage().setEnabled((!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty()) && licenseActive);
            InaSidebar.getBtnZertAnzeigen().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            InaSidebar.getBtnWelveDor().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
            InaSidebar.getBtnAbrechnung().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
        });

        // Sets the starting states before any selection event arrives; with nothing selected all
        // of these buttons start disabled.
        btnLoeschen.setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
        btnBearbeiten.setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
        InaSidebar.getBtnAnfrage().setEnabled((!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty()) && licenseActive);
        InaSidebar.getBtnZertAnzeigen().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
        InaSidebar.getBtnWelveDor().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());
        InaSidebar.getBtnAbrechnung().setEnabled(!lsModelVaccination.isSelectionEmpty() || !lsModelRecovery.isSelectionEmpty());

        JPanel vaccinationTablePanel = new JPanel();
        vaccinationTablePanel.setBackground(Color.WHITE);
        vaccinationTablePanel.setLayout(new JideBorderLayout());
        vaccinationTablePanel.add(lblVaccinationTable, BorderLayout.NORTH);
        JScrollPane scrVaccinationTable = new JScrollPane(vaccinationTable);
        vaccinationTablePanel.add(scrVaccinationTable, BorderLayout.CENTER);

        JPanel recoveryTablePanel = new JPanel();
        recoveryTablePanel.setBackground(Color.WHITE);
        recoveryTablePanel.setLayout(new JideBorderLayout());
        recoveryTablePanel.add(lblRecoveryTable, BorderLayout.NORTH);
        JScrollPane scrRecoveryTable = new JScrollPane(recoveryTable);
        recoveryTablePanel.add(scrRecoveryTable, BorderLayout.CENTER);

        tablePanel.add(vaccinationTablePanel);
        tablePanel.add(recoveryTablePanel);

        rightPanel.add(buttonPanel, BorderLayout.NORTH);
        rightPanel.add(tablePanel, BorderLayout.CENTER);

        centerPanel.add(rightPanel, BorderLayout.CENTER);

        // Buttons an licenseActive anpassen, Tooltip hinzufügen
        JButton[] buttons = new JButton[] {
                btnMitImpfung, btnGenesenenImpfung, btnBooster, btnGenesenenZertifikat
        };
        // Only the four create buttons depend on the license; edit and delete stay governed by the
        // selection alone.
        for (JButton button : buttons) {
            button.setEnabled(licenseActive);
            button.setToolTipText(licenseTooltipText);
        }
    }

    /**
     * Mnemonic keys let the bar buttons be triggered from the keyboard; setOpaque makes the button
     * paint its background.
     */
    private JideButton createControlBarButton(String name, Icon icon, int mNemonic) {
        JideButton button = new JideButton(name, icon);
        button.setMnemonic(mNemonic);
        button.setButtonStyle(1);
        button.setOpaque(true);
        return button;
    }

    /**
     * Margins scale with Impfnachweis.skalierung and are truncated to int; with a factor of 1.5
     * the insets are 12, 4, 12, 10, since 4.5 and 10.5 drop their fractions.
     */
    public static JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        button.setFont(Constants.Fonts.FONT_13.getScaledFont(skalierung));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setMargin(new Insets((int) (8 * Impfnachweis.skalierung),
                (int) (3 * Impfnachweis.skalierung),
                (int) (8 * Impfnachweis.skalierung),
                (int) (7 * Impfnachweis.skalierung)));
        return button;
    }

    /**
     * A negative billing status is tested first and always opens the simple editor, even for modus
     * 2; otherwise modus 2 opens the booster editor and every other modus the full vaccination
     * editor with that modus. A null record opens nothing.
     */
    private void startVaccinationEntryEditor(Vaccination vaccination) {
        if (vaccination == null) {
            return;
        }

        if (vaccination.getStatusAbrechnung() < 0) {
            SimpleVaccinationEntryEditor editor = new SimpleVaccinationEntryEditor(vaccination, vaccination.getModus());
            editor.showComponents(true);
        } else if (vaccination.getModus() == 2) {
            SimpleVaccinationEntryEditor editor = new BoosterVaccinationEntryEditor(vaccination);
            editor.showComponents(true);
        } else {
            SimpleVaccinationEntryEditor editor = new VaccinationEntryEditor(vaccination, vaccination.getModus());
            editor.showComponents(true);
        }
    }

    /**
     * Deletes the selected record of either table after confirmation and reloads that table. It
     * returns the last dialog answer, "1" when nothing was selected, or "" when an M command
     * failed. Both tables are checked in turn, vaccinations first.
     */
    private String deleteData() {
        try {
            String answer = "1";
            int tableRow = vaccinationTable.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = vaccinationTable.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    Vaccination vaccination = listVaccinations.get(modelRow);
                    answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(
                            this,
                            null,
                            "Impfnachweis",
                            "Datensatz löschen",
                            "Wollen Sie den Datensatz der Impfung mit Impfstoff " + vaccination.getProductName()
                                    + ", Nummer der Dosis: " + vaccination.getDoseNumber() + " wirklich löschen?",
                            null,
                            false,
                            null);
                    // Only answer "2" continues; any other answer, including a closed dialog, is
                    // returned at once and nothing is deleted.
                    if (!"2".equals(answer)) {
                        return answer;
                    }
                    // A certificate status above 2 asks for a second confirmation, which again
                    // must be "2" to proceed.
                    if (vaccination.getStatusZert() > 2) {
                        answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(
                                this,
                                null,
                                "Impfnachweis",
                                "Datensatz löschen",
                                "<html>Das Zertifikat wurde bereits erstellt.<br>"
                                        + "Sind Sie wirklich sicher, dass Sie den Datensatz der Impfung mit Impfstoff "
                                        + vaccination.getProductName()
                                        + ", Nummer der Dosis: " + vaccination.getDoseNumber() + " löschen wollen?</html>",
                                null,
                                false,
                                null);
                        if (!"2".equals(answer)) {
                            return answer;
                        }
                    }
                    int index = vaccination.getIndex();
                    long pnr = vaccination.getPnr();
                    // Records without a positive index or patient number are never killed. After
                    // the K command removes the whole record node, the model and list are rebuilt
                    // and set on the table so rows and list positions match again.
                    if (index > 0 && pnr > 0) {
                        Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, "K ^INA(\"vacc\"," + pnr + "," + index + ")");
                        vaccinationTableModel = createVaccinationTableModel();
                        vaccinationTable.setModel(vaccinationTableModel);
                    }
                }
            }
            // Runs even after a vaccination was handled; with the exclusive selections this
            // normally finds no recovery selection, and the vaccination answer is returned.
            tableRow = recoveryTable.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = recoveryTable.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    Recovery recovery = listRecoveries.get(modelRow);
                    // Both dates are formatted once and reused in both confirmation texts; a null
                    // date appears as an empty string.
                    String dateStringFrom = formatDateGerman(recovery.getDateFrom());
                    String dateStringUntil = formatDateGerman(recovery.getDateUntil());
                    answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(
                            this,
                            null,
                            "Impfnachweis",
                            "Datensatz löschen",
                            "Wollen Sie den Datensatz mit Datum gültig von " + dateStringFrom + " bis " + dateStringUntil + " wirklich löschen?",
                            null,
                            false,
                            null);
                    if (!"2".equals(answer)) {
                        return answer;
                    }
                    if (recovery.getStatusZert() > 2) {
                        answer = EvaJnaDialog.getInstance(Impfnachweis.evaClient).showDialog(
                                this,
                                null,
                                "Impfnachweis",
                                "Datensatz löschen",
                                "<html>Das Zertifikat wurde bereits erstellt.<br>"
                                        + "Sind Sie wirklich sicher, dass Sie den Datensatz mit Datum gültig von "
                                        + dateStringFrom + " bis " + dateStringUntil + " löschen wollen?</html>",
                                null,
                                false,
                                null);
                        if (!"2".equals(answer)) {
                            return answer;
                        }
                    }
                    int index = recovery.getIndex();
                    long pnr = recovery.getPnr();
                    if (index > 0 && pnr > 0) {
                        // Same kill-and-reload step for the recovery node, keeping listRecoveries
                        // aligned with the new model.
                        Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, "K ^INA(\"recov\"," + pnr + "," + index + ")");
                        recoveryTableModel = createRecoveryTableModel();
                        recoveryTable.setModel(recoveryTableModel);
                    }
                }
            }

            return answer;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * Calls the M function getScheine for the current patient and parses its answer into display
     * strings. The list starts with a blank entry and is stored directly in the static field; it
     * returns null on a failed call.
     */
    private List<String> createListScheine() {
        listScheine = new ArrayList<>();
        listScheine.add("");
        final String command = "W $$getScheine^RLV2(" + Impfnachweis.patientID + ")";
        try {
            String returnString = Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, command);
            // The answer is split at the literal marker "$SPLIT?" (escaped for the regex), and
            // only the part before the first marker is used.
            String[] scheine = returnString.split("\\$SPLIT\\?");
            String[] kassenScheine = scheine[0].split(";");
            for (String kassenschein : kassenScheine) {
                if (!kassenschein.isEmpty()) {
                    // Each ";" item is split into fields at the literal "$?". An item needs a
                    // non-empty second field; the third and fourth fields are appended when
                    // non-empty, so "A$?B$?C" becomes "A: B, C" and "A$?$?C" is dropped.
                    String[] scheinSplit = kassenschein.trim().split("\\$\\?");
                    if (scheinSplit.length > 1 && !scheinSplit[1].trim().isEmpty()) {
                        String scheinItem = scheinSplit[0] + ": " + scheinSplit[1].trim();
                        // The fourth field is only looked at when the third was appended, so
                        // "A$?B$?$?D" gives "A: B" without D.
                        if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                            scheinItem += ", " + scheinSplit[2].trim();
                            if (scheinSplit.length > 3 && !scheinSplit[3].trim().isEmpty()) {
                                scheinItem += ", " + scheinSplit[3].trim();
                            }
                        }
                        // Entries whose text contains "gültig nur bis zum" are left out of the
                        // list.
                        if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                            listScheine.add(scheinItem);
                        }
                    }
                }
            }
            return listScheine;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Builds the shared right-click menu; its handlers repeat the toolbar's delete and edit logic,
     * including the error dialog when deleteData returns "".
     */
    private JPopupMenu initPopupMenuEditDelete() {
        JPopupMenu pm = new JPopupMenu();
        itemDelete = new JMenuItem("Datensatz löschen", Constants.DELETE_ICON_SMALL);
        itemEdit = new JMenuItem("Datensatz bearbeiten", Constants.EDIT_ICON_SMALL);
        pm.add(itemDelete);
        pm.add(itemEdit);

        itemDelete.addActionListener(e -> {
            String answer = deleteData();
            if ("".equals(answer)) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                        Impfnachweis.mainFrame,
                        null,
                        0,
                        "Impfnachweis",
                        "Fehler",
                        "Beim Löschen der Daten ist ein Fehler aufgetreten.");
            }
        });

        // Same two-table check as the edit button: the vaccination selection is handled first,
        // then the recovery selection.
        itemEdit.addActionListener(e -> {
            int tableRow = vaccinationTable.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = vaccinationTable.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    startVaccinationEntryEditor(listVaccinations.get(modelRow));
                }
            }
            tableRow = recoveryTable.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = recoveryTable.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    Recovery selectedRecovery = listRecoveries.get(modelRow);
                    RecoveryEntryEditor editor = new RecoveryEntryEditor(selectedRecovery);
                    editor.showComponents(true);
                }
            }
        });

        return pm;
    }

    /**
     * Builds a fresh popup for one vaccination mode (0, 1 or 2, as passed by the three buttons).
     * It offers an entry with certificate, a mail button beside that entry, and a certificate-only
     * entry.
     */
    private JPopupMenu initPopupMenuImpfungUndZertifikat(final int modus) {
        JPopupMenu pmImpfungUndZertifikat = new JPopupMenu();

        JMenuItem itemImpfungUndZert = new JMenuItem("Impfung und Zertifikat", KeyEvent.VK_I);
        JButton btWelveDor = new JButton(Icons.getSmallImageIcon("actions", "mail-mark-unread"));
        btWelveDor.setFocusable(false);
        btWelveDor.setToolTipText("Impfung und Zertifikat per EVA-Mail versenden");

        JMenuItem itemNurZertifikat = new JMenuItem("nur Zertifikat", KeyEvent.VK_Z);

        // A GridBagLayout places the mail button in the second column of the first row, next to
        // the first item, with a right inset scaled by the client's font factor; the
        // certificate-only item goes on the second row.
        pmImpfungUndZertifikat.setLayout(new GridBagLayout());
        pmImpfungUndZertifikat.add(itemImpfungUndZert, Misc.createGBC(0, 0, -1));
        pmImpfungUndZertifikat.add(btWelveDor, Misc.createGBC(1, 0, 1,
                new Insets(0, 0, 0, (int) (3 * Impfnachweis.evaClient.getFontSizeFactor()))));
        pmImpfungUndZertifikat.add(itemNurZertifikat, Misc.createGBC(0, 1, -2));

        // Mode 2 opens the booster editor and any other mode the full vaccination editor, both for
        // a new record (null).
        itemImpfungUndZert.addActionListener(e -> {
            SimpleVaccinationEntryEditor editor;
            if (modus == 2) {
                editor = new BoosterVaccinationEntryEditor(null);
            } else {
                editor = new VaccinationEntryEditor(null, modus);
            }
            editor.showComponents(true);
        });

        // Hides the popup first because this is a plain button, not a menu item. It opens the
        // editor with showComponents(false) instead of true and afterwards reads its record. A
        // certificate file is generated and mailed only when the record exists and its certificate
        // status is above 2.
        btWelveDor.addActionListener(e -> {
            pmImpfungUndZertifikat.setVisible(false);

            SimpleVaccinationEntryEditor editor;
            if (modus == 2) {
                editor = new BoosterVaccinationEntryEditor(null);
            } else {
                editor = new VaccinationEntryEditor(null, modus);
            }
            editor.showComponents(false);
            Vaccination vaccination = editor.getVaccination();
            if (vaccination != null && vaccination.getStatusZert() > 2) {
                File certificateFile =
                    new CertificateHandler().generateCertificateFromDB(
                            "vacc",
                            vaccination.getPnr(),
                            vaccination.getIndex(),
                            false);
                // Generation can yield null, in which case nothing is opened and no message is
                // shown here.
                if (certificateFile != null) {
                    openWelveDor("Corona-Impfzertifikat", certificateFile);
                }
            }
        });

        // The certificate-only entry always uses the simple editor with the given mode, booster
        // mode included.
        itemNurZertifikat.addActionListener(e -> {
            SimpleVaccinationEntryEditor editor = new SimpleVaccinationEntryEditor(null, modus);
            editor.showComponents(true);
        });

        return pmImpfungUndZertifikat;
    }

    /**
     * Recovery counterpart of the vaccination popup: one entry opening an empty recovery editor
     * and a mail button beside it.
     */
    private JPopupMenu initPopupMenuGenesenenZertifikat() {
        JPopupMenu genesenenZertifikatPopupMenu = new JPopupMenu();

        JMenuItem menuItem = new JMenuItem("Genesenenzertifikat", KeyEvent.VK_G);
        JButton btWelveDor = new JButton(Icons.getSmallImageIcon("actions", "mail-mark-unread"));
        btWelveDor.setFocusable(false);
        btWelveDor.setToolTipText("Impfung und Zertifikat per EVA-Mail versenden");

        genesenenZertifikatPopupMenu.setLayout(new GridBagLayout());
        genesenenZertifikatPopupMenu.add(menuItem, Misc.createGBC(0, 0, -1));
        genesenenZertifikatPopupMenu.add(btWelveDor, Misc.createGBC(1, 0, 1,
                new Insets(0, 0, 0, (int) (3 * Impfnachweis.evaClient.getFontSizeFactor()))));

        menuItem.addActionListener(e -> new RecoveryEntryEditor(null).showComponents(true));

        // Same flow as the vaccination mail button: the editor is shown with false, and only a
        // saved record with certificate status above 2 gets a "recov" certificate generated and
        // mailed.
        btWelveDor.addActionListener(e -> {
            RecoveryEntryEditor recoveryEntryEditor = new RecoveryEntryEditor(null);
            recoveryEntryEditor.showComponents(false);
            Recovery recovery = recoveryEntryEditor.getRecovery();
            if (recovery != null && recovery.getStatusZert() > 2) {
                File certificateFile =
                    new CertificateHandler().generateCertificateFromDB(
                            "recov",
                            recovery.getPnr(),
                            recovery.getIndex(), false);
                if (certificateFile != null) {
                    openWelveDor("Corona-Genesenenzertifikat", certificateFile);
                }
            }
        });

        return genesenenZertifikatPopupMenu;
    }

    /**
     * Wraps the single file into one index segment and one index section titled with the given
     * title, then builds the WelveDor dialog for the current patient. It shows the dialog later on
     * the Swing event thread when allowed, otherwise an information message.
     */
    public static void openWelveDor(String title, File file) {
        LinkedList<File> files = new LinkedList<>(Arrays.asList(file));
        IndexSection.IndexSectionSegment indexSectionSegment = new IndexSection.IndexSectionSegment(
                files,
                new Date(),
                title);
        LinkedList<IndexSection.IndexSectionSegment> indexSectionSegments = new LinkedList<>(Arrays.asList(indexSectionSegment));
        IndexSection indexSection = new IndexSection(
                title,
                title,
                title + " aus INA",
                indexSectionSegments,
                Constants.VIEW_CERTIFICATE,
                Color.BLACK,
                new Color(72, 245, 78));
        // The patient id is narrowed to int for this constructor; the attachment handler receives
        // the full id.
        WelveDor welveDor = new WelveDor(
                Impfnachweis.mainFrame,
                Impfnachweis.evaClient.getFontSizeFactor(), // float fontSizeFactor
                Impfnachweis.evaConnector,
                Impfnachweis.uci,
                Impfnachweis.evaClient.getLogger(),    // Logger
                Impfnachweis.evaClient.getEIO(),    // EIO
                title,
                (int) Impfnachweis.patientID,    // int patientID
                new LinkedList<>(Arrays.asList(indexSection)),
                null,
                Impfnachweis.evaClient.getDokumentationsKuerzel(), // String dokuKuerzel
                true,
                new WelveDorAttachmentHandler(Impfnachweis.evaClient, Impfnachweis.uci, Impfnachweis.patientID));
        if (welveDor.isAllowed()) {
            // invokeLater defers showing so the current event, such as the popup button click,
            // finishes first.
            SwingUtilities.invokeLater(welveDor::showDialog);
        } else {
            EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(
                    null,
                    null,
                    1,
                    "EVA-Mail nicht aktiv",
                    "Die EVA-Mail-Funktion ist deaktiviert",
                    "<html>Bitte kontaktieren Sie die Beispielsoft-Hotline,<br>"
                            + "wenn Sie diese Funktion nutzen möchten.</html>");
        }
    }

    /**
     * Runs any M command and reports only success or failure; a failure is logged and the
     * command's output is discarded.
     */
    public static boolean executeCommand(String befehl) {
        try {
            Impfnachweis.evaConnector.executeCommand(Impfnachweis.uci, befehl);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the terminal commands ran.
     */
    public static void executeInTerminal(String... befehle) {
        try {
            Impfnachweis.evaClient.executeInTerminal(Impfnachweis.uci, true, befehle);
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds a DO call of the given routine label, e.g. type "vacc", pnr 12, index 3 gives
     * setFallakteneintrag^INA("vacc",12,3,"<kuerzel>"). The kuerzel has its quotes escaped so it
     * cannot end the M string literal early.
     */
    public static boolean setFallakteneintrag(String type, long pnr, int index) {
        try {
            Impfnachweis.evaConnector.executeCommand(
                    Impfnachweis.uci, "D setFallakteneintrag^INA(\""
                            + type + "\"," + pnr + "," + index + ",\""
                            + MumpsHelper.escapeQuotationMarks(dokuKuerzel) + "\")");
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Same call pattern for the notes routine, with the same quoting of type and kuerzel.
     */
    public static boolean setFallakteneintragNotizen(String type, long pnr, int index) {
        try {
            Impfnachweis.evaConnector.executeCommand(
                    Impfnachweis.uci,
                    "D setFallakteneintragNotizen^INA(\"" + type + "\"," + pnr + "," + index
                            + ",\"" + MumpsHelper.escapeQuotationMarks(dokuKuerzel) + "\")");
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Vaccination-only variant: no type argument, just patient number, index and the escaped
     * kuerzel.
     */
    public static boolean setFallakteneintragImpfung(long pnr, int index) {
        try {
            Impfnachweis.evaConnector.executeCommand(
                    Impfnachweis.uci,
                    "D setFallakteneintragImpfung^INA(" + pnr + "," + index
                            + ",\"" + MumpsHelper.escapeQuotationMarks(dokuKuerzel) + "\")");
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            Impfnachweis.logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Parses ISO "yyyy-MM-dd" into a Calendar; the month part 06 becomes Calendar month 5. A null
     * input, a part count other than three or a non-numeric part returns null. GregorianCalendar
     * is lenient, so an out-of-range month or day rolls over into the next unit.
     */
    public static Calendar createCalendar(String dateString) {
        if (dateString == null) {
            return null;
        }

        String[] dateArray = dateString.split("-");
        if (dateArray.length != 3) {
            return null;
        }
        try {
            return new GregorianCalendar(
                    Integer.parseInt(dateArray[0]),
                    Integer.parseInt(dateArray[1]) - 1, // Monat startet bei 0
                    Integer.parseInt(dateArray[2]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Parses German "dd.MM.yyyy" with the parts taken in reverse order; the same null rules apply,
     * and an empty string also gives null because it does not split into three parts.
     */
    public static Calendar createCalendarGerman(String dateString) {
        if (dateString == null) {
            return null;
        }

        String[] dateArray = dateString.split("\\.");
        if (dateArray.length != 3) {
            return null;
        }
        try {
            return new GregorianCalendar(Integer.parseInt(dateArray[2]),
                    Integer.parseInt(dateArray[1]) - 1, // Monat startet bei 0
                    Integer.parseInt(dateArray[0]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Inverse of createCalendar: a Calendar month 5 becomes "06"; a null Calendar gives "".
     */
    public static String formatDateForRequest(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1; // Monat startet bei 0
        int year = calendar.get(Calendar.YEAR);
        return String.format("%4d-%02d-%02d", year, month, day);
    }

    /**
     * Swaps the three parts of a dotted string textually without checking them, so "1.2.3" becomes
     * "3-2-1"; null or a part count other than three gives "".
     */
    public static String formatDateForRequest(String date) {
        if (date == null) {
            return "";
        }
        String[] dateArray = date.split("\\.");
        if (dateArray.length != 3) {
            return "";
        }
        return (dateArray[2] + "-" + dateArray[1] + "-" + dateArray[0]);
    }

    /**
     * Reverse text swap, "3-2-1" becomes "1.2.3". Unlike the other helpers it has no null check,
     * so the argument must not be null; anything not splitting into three parts gives "".
     */
    public static String formatDateGerman(String dateForRequest) {
        String[] datumArray = dateForRequest.split("-");
        if (datumArray.length == 3) {
            return (datumArray[2] + "." + datumArray[1] + "." + datumArray[0]);
        }
        return "";
    }

    /**
     * Writes day and month with two digits, e.g. Calendar month 0 and day 5 give "05.01." followed
     * by the year; null gives "".
     */
    public static String formatDateGerman(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1; // Monat startet bei 0
        int year = calendar.get(Calendar.YEAR);
        return String.format("%02d.%02d.%4d", day, month, year);
    }

    /**
     * Same as formatDateGerman but prints only the year modulo 100, e.g. a year ending in 23
     * prints as 23.
     */
    public static String formatDateGermanYY(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1; // Monat startet bei 0
        int year = calendar.get(Calendar.YEAR);
        return String.format("%02d.%02d.%2d", day, month, year % 100);
    }

    // verdoppelt alle " im String, damit er innerhalb eines MUMPS-Strings in Anführungszeichen stehen kann
    public static String prepare(String input) {
        // A null input gives ""; a"b becomes a""b.
        if (input == null) {
            return "";
        }
        return input.replace("\"", "\"\"");
    }

    /**
     * Valid after the last table-model build; it does not query the server.
     */
    public static int getLastVaccinationIndex() {
        return lastVaccinationIndex;
    }

    public static int getLastRecoveryIndex() {
        return lastRecoveryIndex;
    }

    /**
     * The map is replaced on each readFormGlobals call, so references held from an earlier read do
     * not see later changes.
     */
    public static Map<String, String[][]> getMapZiffern() {
        return mapZiffern;
    }

    /**
     * readImpfchargen replaces this list, so callers should fetch it again after a reload.
     */
    public static List<Impfcharge> getListImpfchargen() {
        return listImpfchargen;
    }

    public static List<Product> getListProducts() {
        return listProducts;
    }

    /**
     * createVaccinationTableModel replaces this list; its positions match the model rows only for
     * the model built in the same call.
     */
    public static List<Vaccination> getListVaccinations() {
        return listVaccinations;
    }

    /**
     * Same rule as for vaccinations: rebuilt by createRecoveryTableModel together with the
     * recovery model.
     */
    public static List<Recovery> getListRecoveries() {
        return listRecoveries;
    }

    public static List<VaccineType> getListVaccineTypes() {
        return listVaccineTypes;
    }

    public static List<Manufacturer> getListManufacturers() {
        return listManufacturers;
    }

    public static String getBSNR() {
        return BSNR;
    }

    public static InaTable getVaccinationTable() {
        return vaccinationTable;
    }

    public static InaTableModel getVaccinationTableModel() {
        return vaccinationTableModel;
    }

    /**
     * Only replaces the stored reference; the table keeps showing its current model until setModel
     * is called on it.
     */
    public static void setVaccinationTableModel(InaTableModel model) {
        vaccinationTableModel = model;
    }

    public static InaTable getRecoveryTable() {
        return recoveryTable;
    }

    public static InaTableModel getRecoveryTableModel() {
        return recoveryTableModel;
    }

    /**
     * Only the stored reference changes here too; the recovery table is not updated.
     */
    public static void setRecoveryTableModel(InaTableModel model) {
        recoveryTableModel = model;
    }

    public static boolean getConfZert() {
        return confZert;
    }

    public static boolean getConfAbrechnung() {
        return confAbrechnung;
    }

    /**
     * The setters change the in-memory settings only; insertParameters must be called to store
     * them.
     */
    public static void setConfZert(boolean conf) {
        confZert = conf;
    }

    public static void setConfAbrechnung(boolean conf) {
        confAbrechnung = conf;
    }

    public static String getNoteVaccination() {
        return noteVaccination;
    }

    /**
     * Stores the given string as the vaccination note setting; it is persisted only by
     * insertParameters.
     */
    public static void setNoteVaccination(String textgruppe) {
        noteVaccination = textgruppe;
    }

    public static String getNoteRecovery() {
        return noteRecovery;
    }

    public static void setNoteRecovery(String noteRecovery) {
        InaMainPanel.noteRecovery = noteRecovery;
    }

    public static boolean getVorbelegungAbschluss() {
        return vorbelegungAbschluss;
    }

    public static void setVorbelegungAbschluss(boolean vorbelegung) {
        vorbelegungAbschluss = vorbelegung;
    }

    public static boolean isVorschlagZ02_GVacc() {
        return vorschlagZ02_GVacc;
    }

    public static void setVorschlagZ02_GVacc(boolean vorschlagZ02_GVacc) {
        InaMainPanel.vorschlagZ02_GVacc = vorschlagZ02_GVacc;
    }

    public static boolean isVorschlagZ02_GRecov() {
        return vorschlagZ02_GRecov;
    }

    public static void setVorschlagZ02_GRecov(boolean vorschlagZ02_GRecov) {
        InaMainPanel.vorschlagZ02_GRecov = vorschlagZ02_GRecov;
    }

    public static List<String> getListScheine() {
        return listScheine;
    }

    public static boolean isVorbelegungIndikation() {
        return vorbelegungIndikation;
    }

    public static void setVorbelegungIndikation(boolean vorbelegungIndikation) {
        InaMainPanel.vorbelegungIndikation = vorbelegungIndikation;
    }

    public static boolean isVorbelegungZifferZertBeiImpfung() {
        return vorbelegungZifferZertBeiImpfung;
    }

    public static void setVorbelegungZifferZertBeiImpfung(boolean vorbelegungZifferZertBeiImpfung) {
        InaMainPanel.vorbelegungZifferZertBeiImpfung = vorbelegungZifferZertBeiImpfung;
    }

    public static boolean isVorbelegungZifferZertNurZert() {
        return vorbelegungZifferZertNurZert;
    }

    public static void setVorbelegungZifferZertNurZert(boolean vorbelegungZifferZertNurZert) {
        InaMainPanel.vorbelegungZifferZertNurZert = vorbelegungZifferZertNurZert;
    }

    public static void setGenesenenZertifikatMenueAnzeigen(boolean genesenenZertifikatMenueAnzeigen) {
        InaMainPanel.genesenenZertifikatMenueAnzeigen = genesenenZertifikatMenueAnzeigen;
    }

    public static boolean isGenesenenZertifikatMenueAnzeigen() {
        return genesenenZertifikatMenueAnzeigen;
    }

    /**
     * Like the other setters, changes only the in-memory flag until insertParameters writes it.
     */
    public static void setCurlUsed(boolean curlUsed) {
        InaMainPanel.curlUsed = curlUsed;
    }

    public static boolean isCurlUsed() {
        return curlUsed;
    }
}
