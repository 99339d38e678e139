/*
 * Builds the main terminal screen and wires its parts together: the menu bar, a two-row button
 * toolbar whose overflow moves into popups, the terminal frame in a split pane beside two side
 * panes, and a bottom bar of key buttons. Each menu item is registered in befehlsHashMap with a
 * command string, and actionPerformed routes it by prefix to an entry dialog, a client-side
 * action, or bytes written to the terminal. connect starts a background thread that copies bytes
 * from the connector into the terminal frame. Server strings passed to evamenuset, evapatient and
 * evabmenuset enable or disable menu groups, while evabuttonset and evabuttonset2 fill the toolbar
 * through createSymbolleistenButton and the addButtonTo methods. The constructor only registers
 * side-pane settings; init must run before the other methods, because it creates the menus,
 * toolbar, terminal frame and split pane that they use.
 */
package de.dalredor.EVAClient.terminal;

import com.jidesoft.swing.JideSplitPane;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.connection.TerminalConnector;
import de.dalredor.EVAClient.dialogs.ButtonCopyFromDialog;
import de.dalredor.EVAClient.dialogs.ButtonPasteFromDialog;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.dialogs.SymbolleistePasteFromDialog;
import de.dalredor.EVAClient.eastside.StandardEastSidePane;
import de.dalredor.EVAClient.evaarchiv.ArchivHelper;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.EVACommandVariables;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.TmvNorthPane;
import de.dalredor.EVAClient.module.terminverwaltung.TmvSidePane;
import de.dalredor.EVAClient.terminal.symbolleiste.ButtonEditor;
import de.dalredor.EVAClient.terminal.symbolleiste.ButtonsDragNDrop;
import de.dalredor.EVAClient.terminal.symbolleiste.DragNDropSeparator;
import de.dalredor.EVAClient.terminal.symbolleiste.MyJButton;
import de.dalredor.EVAClient.terminal.symbolleiste.MyJToggleButton;
import de.dalredor.EVAClient.terminal.symbolleiste.Symbolleiste;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * @description enthaelt die Menueleiste, die Symbolleisten und den Terminal-Frame und verbindet sie untereinander
 */
public class TerminalPanel extends JPanel implements ActionListener {

    /**
     * Bottom-bar buttons built in createBottomPanel. actionPerformed finds them by comparing the
     * event source with these references, so they must not be replaced without updating that
     * comparison.
     */
    private JButton f7Button, f8Button, f9Button;
    /**
     * Synthesizes an Escape key press on the terminal frame instead of sending a command string.
     */
    private JButton abbruchButton;
    /**
     * Selection state is kept equal to terminalFrame.numlock by actionPerformed and
     * activateNumButton. The icon switches between locked and unlocked to match.
     */
    private JToggleButton numButton;

    /**
     * Shared client object that supplies the logger, settings, connector, main frame, executor,
     * patient and workstation data used throughout this panel.
     */
    private final EVAClient evaClient;
    /**
     * Taken from evaClient in the constructor, so all panel messages go to the client's logger.
     */
    private final Logger logger;
    /**
     * Time in milliseconds of a Num Lock press still waiting for a partner. It starts at 0 and is
     * set back to 0 after a toggle, so the next press always opens a new pair.
     */
    private long lastNumLockAction;
    /**
     * Created in init. Every method that forwards input or output uses it, so none of them may run
     * before init.
     */
    private VTeva terminalFrame;

    // Alle Components des EVA-Menues
    private JMenu bearbeitenMenu, patientMenu, formularMenu, abrechnungMenu, statistikMenu, extrasMenu, verwaltungMenu, externMenu;
    /**
     * Patient submenus are kept as fields so createSubMenus can fill them after creating them, and
     * so some can be put into enable/disable groups.
     */
    private JMenu patientKVK, patientKarteikarten, patientFalldaten, patientLeistungsziffern, patientLeistungsziffernPrivat, patientLeistungsziffernKostenvoranschlag, patientLeistungsziffernBG;
    private JMenu patientWartezimmer, patientTermin, patientWiedervorlage, patientRadiologie, patientLaufzettel, patientLaborzuordnung;
    /**
     * Declared together with the other submenu fields; createSubMenus fills the patient menu
     * without using it.
     */
    private JMenu epaMenu;
    private JMenu patientKVKEingeleseneKVKDaten;
    private JMenu patientFalldatenGesamt, patientFalldatenKrankenblatt, patientFalldatenDiagnosen, patientFalldatenDauerdiagnosen, patientFalldatenDiagnosenPrivat, patientFalldatenDauerdiagnosenPrivat;
    private JMenu patientFalldatenDiagnosenBG, patientFalldatenDauerdiagnosenBG;
    private JMenu patientFalldatenAnamnesen, patientFalldatenBefunde, patientFalldatenMedikamente, patientFalldatenTherapie, patientFalldatenNotizen, patientFalldatenLabor, patientFalldatenLaborblatt, patientFalldatenMarcumar, patientFalldatenCave;
    private JMenu patientTerminTerminplan, patientTerminFreieTermine;
    private JMenu patientRadiologieRadiologie, patientRadiologieNuklear, patientRadiologieSonographie, patientRadiologieLabor, patientRadiologieEKG;
    /**
     * Form submenus. Most are also added to evaPatientMenuGroup, so they are disabled while
     * evapatient reports no patient.
     */
    private JMenu formularRezept, formularAbrechnungsscheine, formularArbeitsunfähigkeit, formularKrankengeld, formularVerordnung, formularHeilmittelverordnung, formularBG, formularDUV, formularPsychotherapie, formularRehabilitation, formularSoziotherapie, formularSonstige, formularRentenversicherung;
    private JMenu formularRezeptRezept, formularRezeptPrivatrezept, formularRezeptRezeptTherapie, formularRezeptPrivatrezeptTherapie, formularRezeptBetäubungsmittelrezept, formularRezeptBetäubungsmittelrezeptPrivat, formularRezeptGruenesRezept;
    /**
     * Billing submenus, split over the qa, pl, pad and bg groups that evamenuset switches as a
     * whole.
     */
    private JMenu abrechnungQuartalsabrechnung, abrechnungPrivatliquidation, abrechnungPrivatliquidationPAD, abrechnungKostenvoranschlag, abrechnungBGLiquidation, abrechnungA13Liquidation, abrechnungQuartalsabrechnungNachzuegler;
    private JMenu leistungsStatistik;
    private JMenu extrasArztbrief, extrasPatientenbrief, extrasKassenbrief, extrasArbeitgeberbrief, extrasFreierBrief, extrasWordbrief, extrasSonstigeFunktionen, extrasBarthelIndex, extrasZeiterfassung;
    private JMenu verwaltungSystem, verwaltungSystemParameter;
    /**
     * External submenus. Only externSpeechMagic belongs to a group (speechmagicMenuGroup, position
     * 12 in evamenuset).
     */
    private JMenu externEVAArchiv, externSpeechMagic, externPraxisausweis, externTIKonnektor, externKartenBestellen;

    /**
     * Prefix for ordinary server commands. The rest of the string is converted with stringJava2EVA
     * and written after the terminal code "B0;0" was accepted, followed by a carriage return. It
     * is also shown in brackets in the menu label.
     */
    private final static String EVAMESSSTRING = "EVAMESS$$";
    /**
     * Prefix for items that open the small new-entry dialog in actionPerformed. The rest of the
     * string is the entry type, such as "D", "ICD" or "B".
     */
    private final static String NEUEREINTRAGSTRING = "NEUEREINTRAG$$";
    /**
     * Prefix for actions handled in the client itself (patient search, archive start) rather than
     * sent as text to the terminal.
     */
    private final static String INTERNALCOMMANDSTRING = "INTERNALCOMMAND$$";

    /**
     * Holds exactly the six Bearbeiten items in insertion order. evabmenuset uses the character
     * position in its argument as the index into this list, so the order must not change.
     */
    private LinkedList<Object> bearbeitenMenuGroup = new LinkedList<Object>();
    /**
     * Each group is a list of JMenu or JMenuItem entries that evamenuset, evapatient or
     * activateOrInactivateMenuGroup enable or disable together. Entries of any other type are
     * ignored.
     */
    private LinkedList<Object> laborMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> fibuMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> arztbriefMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> briefeMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> qaAbrechnungMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> plAbrechnungMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> bgAbrechnungMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> terminMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> wartezimmerMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> etikettenDruckMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> padAbrechnungMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> radiologieMenuGroup = new LinkedList<Object>();
    private LinkedList<Object> speechmagicMenuGroup = new LinkedList<Object>();
    /**
     * Items and submenus that need a current patient. evapatient enables or disables all of them
     * from the first character of its argument.
     */
    private LinkedList<Object> evaPatientMenuGroup = new LinkedList<Object>();

    /**
     * Looked up by the menu item object in actionPerformed. An item missing from the map is only
     * logged as an unknown trigger.
     */
    private HashMap<Object, String> befehlsHashMap = new HashMap<>();  // MenuItem -> EVA-Befehl
    /**
     * The menu array currently in the menu bar. setMenu replaces it, and restoreMenu rebuilds the
     * standard eight-menu array.
     */
    private JMenu[] currentMenu;
    /**
     * Last value evamenuset set for position 11 (radiologie). evapatient only touches
     * patientRadiologie while this is true, so a module switched off by the server stays off when
     * a patient is chosen.
     */
    private boolean radiologieok = false;
    /**
     * Last value of evamenuset position 0 (labor). It gates patientLaborzuordnung in evapatient in
     * the same way.
     */
    private boolean labordfueok = false;
    /**
     * Last value of evamenuset position 9. It gates etikettenDruckMenuGroup in evapatient.
     */
    private boolean etidruckok = false;

    /**
     * HzV form submenu, filled with four fixed items in createSubMenus and added to
     * evaPatientMenuGroup.
     */
    private JMenu formularHZVMenu;

    /**
     * Created by createBottomPanel but not added to this panel here; other code gets it through
     * getButtonPanel.
     */
    private JPanel bottomPanel;
    /**
     * Declared but not used by the methods shown here.
     */
    private JLayeredPane symbolleistenLayer;
    /**
     * First and second toolbar rows (FlowLayout), their wrapper panels with the chevron at the
     * east edge, and the single-column panels that hold overflow buttons while a row is too
     * narrow.
     */
    private JPanel symbolleistenPanel, ersteSymbolleiste, zweiteSymbolleiste, ersteSymbolleistePanel, zweiteSymbolleistePanel, ersteSymbolleistePopupPanel, zweiteSymbolleistePopupPanel;
    /**
     * The "»" toggles that open the overflow popups. handleHiddenButtons shows them only while at
     * least one button does not fit.
     */
    private JToggleButton ersteSymbolleisteChevron, zweiteSymbolleisteChevron;
    /**
     * Non-null only while the popup is on screen. The hide methods set it back to null, and the
     * chevron action uses null to decide between opening and closing.
     */
    private Popup ersteSymbolleistePopup, zweiteSymbolleistePopup;
    /**
     * Loads, edits and stores toolbar definitions, and calls back into this panel to create and
     * add buttons.
     */
    private Symbolleiste symbolleiste;
    /**
     * Groups the menu-type toggle buttons of the first row so at most one is selected.
     * clearSymbolleiste(true) replaces it, and createSymbolleistenButton needs it to exist.
     */
    private ButtonGroup ersteButtonGroup;
    /**
     * Non-null only while a macro recording runs. startMacroRecorder refuses to start a second
     * recording while it is set.
     */
    private JButton stopMacroRecorderButton;
    /**
     * Editor hidden during a recording. stopMacroRecorder hands the recorded macro to it and shows
     * it again.
     */
    private ButtonEditor activeButtonEditor;
    /**
     * northPanel is the standard toolbar area; currentNorthPanel is whatever is shown at
     * BorderLayout.NORTH right now, possibly a panel supplied through setNorthPane.
     */
    private JPanel northPanel, currentNorthPanel;
    /**
     * Primary ID of the menu button whose secondary row is open, or -1 when none is open. A second
     * click on the same button resets it to -1.
     */
    protected int lastSelectedMenuButton = -1;
    /**
     * Three components: terminal frame, standard side pane and appointment side pane. Divider 0
     * lies between terminal and standard pane.
     */
    private JideSplitPane splitPane;
    private StandardEastSidePane standardEastSidePane;
    private TmvNorthPane tmvNorthPane;
    private TmvSidePane tmvSidePane;
    /**
     * While false, right-clicks on empty toolbar space show no menu. clearSymbolleiste sets it to
     * false, and only setSymbolleistenKontextMenuEnabled sets it back.
     */
    private boolean symbolleistenKontextMenuEnabled;
    /**
     * Side-pane state used by controlEastSidePane: 0 both panes hidden, 1 standard pane shown, 2
     * appointment pane shown, 3 both hidden. It starts at 1, or 0 when the side pane setting is
     * off. A negative value disables the standard pane's components and is stored without changing
     * visibility.
     */
    private int eastSidePaneStatus = 1;
    /**
     * One-shot listener. It applies the saved divider position on the first move after the pane is
     * laid out, then removes itself.
     */
    private ComponentListener splitPaneComponentListener;

    /* allgemeine Seitenleisten-Parameter */

    /**
     * Seitenleiste einblenden
     */
    public ByReference<Boolean> showEastSidePane = new ByReference<Boolean>(false);

    /**
     * Patientenbild in Seitenliste anzeigen
     */
    public ByReference<Boolean> espShowPatientPhoto = new ByReference<Boolean>(false);

    /**
     * Patientenlisten in Seitenliste anzeigen
     */
    public ByReference<Boolean> espShowPal = new ByReference<Boolean>(false);

    /**
     * SidePane der Terminverwaltung einblenden
     */
    public ByReference<Boolean> showTmvSidePane = new ByReference<Boolean>(false);

    /**
     * Briefvorschau in Seitenliste anzeigen
     */
    public ByReference<Boolean> showPreviewSidePane = new ByReference<Boolean>(false);

    /**
     * Briefvorschau im Extrafenster anzeigen
     */
    public ByReference<Boolean> showPreviewStandalone = new ByReference<Boolean>(false);

    /**
     * Anzahl der Monate der angezeigt werden im Kalender in der Terminseitenliste
     */
    public ByReference<Integer> numOfMonth = new ByReference<Integer>(2);

    /**
     * standardDividerLocation: Position des Dividers der Standard-Seitenliste
     */
    public ByReference<Integer> standardEastSidePaneDividerLocation = new ByReference<Integer>(700);

    /**
     * Upper bound for a toolbar button's preferred width, scaled with the font factor. With factor
     * 1.0 it is 400 pixels; with 1.5 it is 600.
     */
    private int maxWidthSymbolleisteButton = (int) (400 * Icons.getFontSizeFactor());

    /**
     * Both helpers are created once in the constructor and shared by every toolbar button's mouse
     * listeners.
     */
    private final ButtonsDragNDrop buttonsDragNDrop;
    private final DragNDropSeparator dragNDropSeperator;
    /**
     * Set by mouseDragged while drag and drop is on. It tells mouseReleased that a drop, not a
     * plain click, just ended, and is reset once the drop is applied.
     */
    private boolean mouseDragging;

    /**
     * Only computes defaults, registers the side-pane settings and reads their stored values. No
     * Swing components are built here; that happens in init.
     */
    public TerminalPanel(EVAClient evaClient) {
        this.evaClient = evaClient;
        logger = evaClient.getLogger();

        try {
            // Standardwerte der Seitenleiste, abhaengig von der Bildschirmaufloesung
            boolean showEastSidePaneDefault = false;
            // These defaults stay as declared unless the one-time screen-size branch below changes
            // them. The preview defaults are never changed there.
            boolean showTerminSidePaneDefault = false;
            boolean showPreviewSidePaneDefault = false;
            boolean showPreviewStandaloneDefault = false;
            int standardDividerLocationDefault = 720;
            int numOfMonthDefault = 2;

            // Preference node that holds the one-time flag and the side-pane keys removed below.
            Preferences prefs = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/eastside");
            // The flag is written as true at once, so the screen-based defaults are worked out at
            // most once per user. Later starts pass the declared defaults.
            if (!prefs.getBoolean("autoset_parameters", false)) {
                prefs.putBoolean("autoset_parameters", true);

                // Only when scaling is set to "SIZE" are the stored side-pane keys removed and
                // defaults taken from the screen size. With another scale value the flag is still
                // set, but nothing else happens.
                if (evaClient.scale.value.equals("SIZE")) {
                    // Each key is removed only if it has a non-empty value, so keys that were
                    // never stored are left alone.
                    if (!prefs.get("show_east_side_pane", "").isEmpty())
                        prefs.remove("show_east_side_pane");
                    if (!prefs.get("show_patient_photo", "").isEmpty())
                        prefs.remove("show_patient_photo");
                    if (!prefs.get("show_termin_side_pane", "").isEmpty())
                        prefs.remove("show_termin_side_pane");
                    if (!prefs.get("num_of_month", "").isEmpty())
                        prefs.remove("num_of_month");
                    if (!prefs.get("standard_divider_location", "").isEmpty())
                        prefs.remove("standard_divider_location");

                    // Screen size of the default toolbar, used for all the thresholds below.
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

                    /*
                        Seitenleiste anzeigen,
                        wenn Bildschirmbreite größer 1279
                    */
                    if (screenSize.width > 1279) {
                        // Example: a 1920-wide screen passes the test (1920 > 1279) and shows the
                        // side pane by default. A 1280-wide screen also passes; 1024 does not.
                        showEastSidePaneDefault = true;
                    }

                    /*
                        Terminseitenleiste anzeigen,
                        wenn Bildschirmbreite größer 1359
                    */
                    if (screenSize.width > 1359) {
                        // Example: 1920 > 1359 shows the appointment side pane by default, while
                        // 1280 stays at false even though the standard pane is shown.
                        showTerminSidePaneDefault = true;
                    }

                    /*
                        Anzahl der Monate für Monatsliste,
                        bei niedriger/hoher Auflösung
                    */
                    if (screenSize.height > 1199) {
                        // Height above 1199 gives 3 months and height below 1024 gives 1. For
                        // example, 1080 keeps the default of 2 and 768 drops to 1.
                        numOfMonthDefault = 3;
                    } else if (screenSize.height < 1024) {   // <1024p
                        // Height exactly 1024 falls into neither branch and keeps 2 months.
                        numOfMonthDefault = 1;
                    }

                    /*
                        Standard-Divider-Location:
                        wenn breite Auflösung, zeige 300 Pixel
                    */
                    if (screenSize.width > 1279) {
                        // The divider sits 300 pixels from the right edge. For example, width 1920
                        // gives 1620 and width 1280 gives 980. Narrower screens keep 720.
                        standardDividerLocationDefault = screenSize.width - 300;
                    }
                }
            }

            // Each setting binds a key, a label, a public field and its default. readConfig below
            // loads stored values into these fields, which is why they are ByReference objects and
            // not plain values.
            evaClient.eastSideSettings.addSetting("show_east_side_pane", "Seitenleiste anzeigen", showEastSidePane, showEastSidePaneDefault)
                    .setMnemonicKeyCode(KeyEvent.VK_S);
            evaClient.eastSideSettings.addSetting("show_pal", "Patientenlisten anzeigen", espShowPal, true)
                    .setMnemonicKeyCode(KeyEvent.VK_L);
            evaClient.eastSideSettings.addSetting("show_patient_photo", "Patientenbild anzeigen", espShowPatientPhoto, true)
                    .setMnemonicKeyCode(KeyEvent.VK_P);
            evaClient.eastSideSettings.addSetting("show_termin_side_pane", "Terminverwaltung: Seitenleiste anzeigen", showTmvSidePane, showTerminSidePaneDefault)
                    .setMnemonicKeyCode(KeyEvent.VK_T);
            // The month count is limited to 1 through 5 by the two extra arguments.
            evaClient.eastSideSettings.addSetting("num_of_month", "Terminverwaltung: Anzahl der Monate im Kalender", numOfMonth, numOfMonthDefault, 1, 5)
                    .setMnemonicKeyCode(KeyEvent.VK_M);
            // Hidden from the settings menu; controlEastSidePane updates it whenever it saves the
            // divider position.
            evaClient.eastSideSettings.addSetting("standard_divider_location", "standardDividerLocation", standardEastSidePaneDividerLocation, standardDividerLocationDefault)
                    .setHidden(true);
            evaClient.eastSideSettings.addSetting("show_letter_preview_side_pane", "Briefvorschau: in Seitenleiste anzeigen", showPreviewSidePane, showPreviewSidePaneDefault)
                    .setMnemonicKeyCode(KeyEvent.VK_B);
            evaClient.eastSideSettings.addSetting("show_letter_preview_standalone", "Briefvorschau: im Extrafenster anzeigen", showPreviewStandalone, showPreviewStandaloneDefault)
                    .setMnemonicKeyCode(KeyEvent.VK_V);

            // Must come after all addSetting calls, so that every key is registered before values
            // are read.
            evaClient.eastSideSettings.readConfig();
        } catch (ConfigurableObjectException ex) {
            // A configuration error is only logged. Construction goes on with whatever values the
            // fields hold at this point.
            logger.log(Level.WARNING, "Fehler beim Einlesen der Konfiguration der Seitenliste", ex);
        }

        // With the side pane turned off, the state starts at 0 (collapsed), so the first
        // controlEastSidePane(1) is treated as a state change.
        if (!showEastSidePane.value) {
            eastSidePaneStatus = 0;
        }

        // Created here rather than in init, so the fields can stay final.
        buttonsDragNDrop = new ButtonsDragNDrop(evaClient);
        dragNDropSeperator = new DragNDropSeparator(evaClient);
        mouseDragging = false;
    }

    /**
     * Terminal in Panel initialisieren
     *
     * @param fixedFontSize   Parameter fuer das Laden der richtigen Schriftart
     * @param fixedColumnCount Parameter fuer die Zeichenanzahl pro Zeile
     * @param fixedLineCount  Parameter fuer die Zeilenanzahl des Terminals
     */
    public void init(int fixedFontSize, int fixedColumnCount, int fixedLineCount, boolean scaleFont, boolean antiAliasing, boolean headremarkshow) {
        // Parameters are passed unchanged to the terminal frame constructor. The order below
        // matters, because later steps read fields set by earlier ones.
        setLayout(new BorderLayout(0, 0));

        // The menus must exist before getDoppelpfeilMenu, which only collects the top-level fields
        // into an array.
        createMenu();
        currentMenu = getDoppelpfeilMenu();
        logger.log(Level.FINER,"Terminal: Menü erstellt");

        // Creates northPanel and the toolbar rows. clearSymbolleiste and the button methods depend
        // on them.
        createSymbolleiste();
        // Starts with the standard toolbar at north, so setNorthPane and restoreNorthPane always
        // have a component to remove.
        currentNorthPanel = northPanel;
        logger.log(Level.FINER,"Terminal: Symbolleiste erstellt");

        // The terminal frame must exist before any method that writes to it, including connect and
        // actionPerformed.
        terminalFrame = new VTeva(evaClient, fixedFontSize, fixedColumnCount, fixedLineCount, scaleFont, antiAliasing, headremarkshow);
        logger.log(Level.FINER,"Terminal: Terminal-Frame erstellt");

        // Creates the bottom key buttons whose handling is in actionPerformed. The panel itself is
        // not placed into this layout.
        createBottomPanel();
        logger.log(Level.FINER,"Terminal: Bottom-Panel erstellt");

        standardEastSidePane = new StandardEastSidePane(evaClient);
        logger.log(Level.FINER,"Terminal: Standard-Seitenliste erstellt");

        // The appointment side pane is built first because TmvNorthPane takes it and the shared
        // month count as arguments.
        tmvSidePane = new TmvSidePane(evaClient);
        tmvNorthPane = new TmvNorthPane(evaClient, tmvSidePane, numOfMonth);
        logger.log(Level.FINER,"Terminal: Termin-Seitenliste erstellt");

        // Dragging the divider resizes live; the gripper is hidden and continuous layout is off,
        // so components relayout only when the drag ends.
        splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDragResizable(true);
        splitPane.setShowGripper(false);
        splitPane.setContinuousLayout(false);
        // "vary" lets the terminal take changed space, "flexible" lets the standard pane resize,
        // and "fix" keeps the appointment pane at its width.
        splitPane.add(terminalFrame, "vary");
        splitPane.add(standardEastSidePane, "flexible");
        splitPane.add(tmvSidePane, "fix");
        // Size 0 hides the divider before the appointment pane, so the user cannot drag it.
        splitPane.getDividerAt(1).setDividerSize(0);
        // Initial visibility follows the setting. The appointment pane always starts hidden until
        // controlEastSidePane(2) shows it.
        standardEastSidePane.setVisible(showEastSidePane.value);
        tmvSidePane.setVisible(false);

        // The saved divider location can only be applied once the split pane has a real position
        // and size. The listener therefore waits for the first move and then removes itself, so
        // later moves do not undo a divider the user dragged.
        splitPaneComponentListener = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                // All conditions must hold: more than one component, side pane enabled, state 1
                // and the pane visible. Otherwise the listener stays registered for the next move.
                if (splitPane.getComponentCount() > 1 && showEastSidePane.value &&
                        eastSidePaneStatus == 1 && standardEastSidePane.isVisible()) {

                    splitPane.setDividerLocation(0, standardEastSidePaneDividerLocation.value);
                    splitPane.removeComponentListener(splitPaneComponentListener);
                }
            }
        };
        splitPane.addComponentListener(splitPaneComponentListener);
        logger.log(Level.FINER,"Terminal: Splitpane erstellt");

        // Panel zusammenbasteln
        add(northPanel, BorderLayout.NORTH);
        // The terminal area takes all remaining space in the center.
        add(splitPane, BorderLayout.CENTER);

        // getRootPane is dereferenced inside, so this panel must already be inside a window when
        // init runs.
        initInputMap();
    }

    /**
     * Returns the array itself, not a copy.
     */
    public JMenu[] getMenu() {
        return currentMenu;
    }

    /**
     * Both keeps the array and installs it in the client menu bar; restoreMenu undoes this.
     */
    public void setMenu(JMenu[] menu) {
        currentMenu = menu;
        evaClient.setMenuBar(currentMenu);
    }

    /**
     * Builds a fresh array of the eight standard menus created in createMenu and installs it.
     */
    public void restoreMenu() {
        currentMenu = getDoppelpfeilMenu();
        evaClient.setMenuBar(currentMenu);
    }

    /**
     * remove, add, validate and repaint are all needed because BorderLayout.NORTH may only hold
     * one component and the tree changed while visible. The replaced panel is not kept here, so
     * restoreNorthPane always returns to northPanel.
     */
    public void setNorthPane(JPanel panel) {
        remove(currentNorthPanel);
        currentNorthPanel = panel;
        add(currentNorthPanel, BorderLayout.NORTH);
        validate();
        repaint();
    }

    /**
     * Puts the standard toolbar back regardless of which panel setNorthPane installed.
     */
    public void restoreNorthPane() {
        remove(currentNorthPanel);
        currentNorthPanel = northPanel;
        add(currentNorthPanel, BorderLayout.NORTH);
        validate();
        repaint();
    }

    /**
     * Switches side panes by state (see eastSidePaneStatus). The divider position is saved before
     * the standard pane is hidden and restored when it reappears, so the user's width survives
     * mode changes. Nothing happens before init, when the standard pane is still null.
     */
    public void controlEastSidePane(int newStatus) {
        if (standardEastSidePane == null) {
            return;
        }

        // Negative states disable the standard pane's components. Every other state enables them,
        // whether or not the pane is visible.
        if (newStatus < 0) {
            standardEastSidePane.enableComponents(false);
        } else {
            standardEastSidePane.enableComponents(true);
        }

        // State 0 hides both panes. The divider is only saved while the standard pane is really
        // showing in state 1, so a hidden pane's default position never overwrites the user's
        // value.
        if (newStatus == 0) {
            // Seitenliste einklappen
            if (showEastSidePane.value && eastSidePaneStatus == 1 && standardEastSidePane.isVisible()) {
                standardEastSidePaneDividerLocation.value = splitPane.getDividerLocation(0);
            }
            tmvSidePane.setVisible(false);
            standardEastSidePane.setVisible(false);
        } else if (newStatus == 1) {
            // Seitenliste ausklappen
            tmvSidePane.setVisible(false);
            // Visibility follows the setting. With the setting off, state 1 still hides both
            // panes.
            standardEastSidePane.setVisible(showEastSidePane.value);
            // The saved location is applied only when coming from another state. Repeated calls
            // with 1 leave a dragged divider alone.
            if (showEastSidePane.value && newStatus != eastSidePaneStatus && standardEastSidePane.isVisible()) {
                splitPane.setDividerLocation(0, standardEastSidePaneDividerLocation.value);
            }
        } else if (newStatus == 2) {
            // Entering state 2 from another state saves the divider first, then swaps the standard
            // pane for the appointment pane, which is shown only if its own setting is on.
            if (showEastSidePane.value && newStatus != eastSidePaneStatus && standardEastSidePane.isVisible()) {
                standardEastSidePaneDividerLocation.value = splitPane.getDividerLocation(0);
            }
            standardEastSidePane.setVisible(false);
            tmvSidePane.setVisible(showTmvSidePane.value);
        } else if (newStatus == 3) {
            // State 3 hides both panes like 0, but it also checks that the state changes before
            // saving the divider.
            if (showEastSidePane.value && newStatus != eastSidePaneStatus && standardEastSidePane.isVisible()) {
                standardEastSidePaneDividerLocation.value = splitPane.getDividerLocation(0);
            }
            standardEastSidePane.setVisible(false);
            tmvSidePane.setVisible(false);
        }
        // The new state is stored only when it differs, so the comparisons above always see the
        // previous state.
        if (newStatus != eastSidePaneStatus) {
            logger.log(Level.FINER, "Seitenleisten-Status: " + eastSidePaneStatus + " -> " + newStatus);
            eastSidePaneStatus = newStatus;
        }
        // The terminal changes width when panes appear or disappear, so the tree is revalidated.
        // Focus then goes back to the terminal so keyboard input continues there.
        terminalFrame.validate();
        splitPane.invalidate();
        validate();
        repaint();
        terminalFrame.requestFocusInWindow();
    }

    /**
     * Does nothing while the side pane setting is off, because getEastSidePane then returns null.
     * Calls from other threads are moved onto the Swing event thread, as Swing components may only
     * be changed there.
     */
    public void updateStandardEastSidePane(boolean patientRelated) {

        if (getEastSidePane() != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                standardEastSidePane.updateGUI(patientRelated);
            } else {
                // A final copy is needed because the anonymous Runnable can only capture
                // effectively final locals.
                final boolean finalPatientRelated = patientRelated;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        standardEastSidePane.updateGUI(finalPatientRelated);
                    }
                });
            }
        }
    }

    /**
     * Returns null whenever the setting is off, even though the pane object exists. Callers must
     * check for null.
     */
    public StandardEastSidePane getEastSidePane() {
        if (showEastSidePane.value) {
            return standardEastSidePane;
        }

        return null;
    }

    /**
     * Returns the last stored state; see eastSidePaneStatus for the meaning of each value.
     */
    public int getEastSidePaneStatus() {
        return eastSidePaneStatus;
    }

    /**
     * Same rule as getEastSidePane: null while the appointment side pane setting is off.
     */
    public TmvSidePane getTmvSidePane() {
        if (showTmvSidePane.value) {
            return tmvSidePane;
        }

        return null;
    }

    /**
     * Always returns the object created in init, or null before init.
     */
    public TmvNorthPane getTmvNorthPane() {
        return tmvNorthPane;
    }

    /**
     * Binds Num Lock on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key is
     * caught no matter which child of the window has focus.
     */
    private void initInputMap() {
        String numButtonPushed = "NumButtonPushed";

        JRootPane rootPane = getRootPane();
        InputMap inputMap = rootPane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUM_LOCK, 0), numButtonPushed);

        ActionMap myActionMap = rootPane.getActionMap();
        myActionMap.put(numButtonPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                numKeyPressed();
            }
        });
    }

    /**
     * Needs two Num Lock events within 1000 ms to toggle numButton. Example: a press at 5000 ms
     * only stores 5000; a press at 5600 ms gives a difference of 600, toggles and resets to 0; a
     * press at 9000 ms is then far from 0 and starts a new pair.
     */
    private void numKeyPressed() {

        if (System.currentTimeMillis() - lastNumLockAction < 1000) {
            // zwei NumLock-Ereignisse innerhalb einer Sekunde schalten den Num-Button um
            lastNumLockAction = 0;
            activateNumButton(!numButton.isSelected());
        } else {
            lastNumLockAction = System.currentTimeMillis();
        }
    }

    /**
     * Removes the stop button, ends the recording and offers the result to the editor stored by
     * startMacroRecorder. The editor is cleared before the dialogs open, so a second click cannot
     * process the same recording twice.
     */
    private void stopMacroRecorder() {

        // The button is removed first even when no editor is stored, so the toolbar never keeps a
        // dead stop button.
        if (stopMacroRecorderButton != null) {
            northPanel.remove(stopMacroRecorderButton);
            northPanel.validate();
        }
        if (activeButtonEditor != null) {
            ButtonEditor editor = activeButtonEditor;
            activeButtonEditor = null;
            stopMacroRecorderButton = null;
            // A null result skips all dialogs, and the editor is not made visible again in that
            // case.
            Byte[] recording = terminalFrame.stopMakroRecorder();
            if (recording != null) {
                StringBuilder stringBuilder = new StringBuilder();
                // Each byte is masked to 0..255 and turned into one char, so bytes above 127 keep
                // their value. For example, byte -61 becomes char 195.
                for (byte b : recording) {
                    stringBuilder.append((char) (b & 0xff));
                }
                // An empty recording only shows a notice; the editor keeps its previous command.
                if (stringBuilder.length() < 1) {
                    new OkDialog(evaClient).showDialog(TerminalPanel.this, null, 0, "Makro-Rekorder", "Die Makro-Aufnahme wurde beendet.", "Die Makro-Aufnahme ist leer.");
                } else {
                    // Escapes the raw keystrokes before they are logged and shown, so control
                    // characters appear as text in the dialog.
                    String macro = MumpsHelper.escapeMacroCommand(stringBuilder.toString());
                    logger.log(Level.INFO, "Makro aufgenommen: " + macro);
                    // Macros of 80 or more characters are shortened to the first 77 plus " ...". A
                    // 100-character macro is shown as 81 characters.
                    String answer = new JnaDialog(evaClient).showDialog(TerminalPanel.this, null, "Makro-Rekorder", "Die Makro-Aufnahme wurde beendet.", "<html>Möchten Sie die folgende Makro-Aufnahme übernehmen?<br><br>" + "<b>" +
                            ((macro.length() < 80) ? macro : macro.substring(0, 77) + " ...") + "</b></html>", "2", false, null);
                    // Only the answer "2" applies the macro. Any other answer leaves the editor's
                    // command unchanged.
                    if ("2".equals(answer)) {
                        // When the escaped macro starts with this exact 16-character sequence, it
                        // is cut off and the button is marked as an EVA command instead. The rest
                        // becomes the command line.
                        if (macro.startsWith("%027%OGB0%059%0Z")) {
                            macro = macro.substring(16);
                            editor.setEVABefehl(true);
                        }
                        editor.setBefehlszeile(macro);
                    }
                }
                editor.setVisible(true);
            }
        }
    }

    /**
     * Only one recording may run; stopMacroRecorderButton non-null marks an active one. The editor
     * is hidden, a stop button is placed at the east side of the toolbar, and the terminal starts
     * recording keystrokes.
     */
    public void startMacroRecorder(ButtonEditor editor) {
        if (stopMacroRecorderButton == null) {
            activeButtonEditor = editor;
            activeButtonEditor.setVisible(false);
            stopMacroRecorderButton = new JButton(Icons.getImageIcon("32", "actions", "media-playback-stop"));
            stopMacroRecorderButton.setToolTipText("Makro-Aufnahme stoppen");
            stopMacroRecorderButton.setBorder(MyJButton.buttonBorder);
            stopMacroRecorderButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    stopMacroRecorder();
                }
            });
            northPanel.add(stopMacroRecorderButton, BorderLayout.EAST);
            northPanel.validate();
            terminalFrame.startMakroRecorder();
            // If the notice returns "0", the recording ends at once through stopMacroRecorder.
            // Other answers leave it running until the stop button is clicked.
            String answer = new OkDialog(evaClient).showDialog(TerminalPanel.this, null, 0, "Makro-Rekorder", "Die Makro-Aufnahme wurde gestartet.", "<html>Ihre <b>Tastatureingaben</b> werden aufgezeichnet und stehen<br>anschließend als Befehlsfolge zur Verfügung.<br>Um die Aufnahme zu beenden klicken Sie oben rechts auf das<br>große Stop-Symbol.<br><br><b>Hinweis:</b><br>Während der Aufnahme ist die Mausbedienung eingeschränkt.</html>");
            if (answer.equals("0")) {
                stopMacroRecorder();
            }
        } else {
            // A second start while a recording runs only shows a notice; the running recording and
            // its editor are not touched.
            new OkDialog(evaClient).showDialog(TerminalPanel.this, null, 0, "Makro-Rekorder", "Es ist noch eine Makro-Aufnahme aktiv.", "Bitte beenden Sie zuerst den aktiven Makro-Rekorder.");
        }
    }

    /**
     * Verbinde das Terminal
     *
     * @param terminalConnector Objekt, das zum Verbinden des Terminals benutzt wird
     */
    public void connect(final TerminalConnector terminalConnector) {
        // The toolbar is emptied first, so buttons from an earlier session cannot send input
        // before new ones load.
        clearSymbolleiste();

        // EVA-Connection
        Thread t = new Thread(new Runnable() {
            // Runs on its own thread because read blocks. connect returns at once and output
            // appears as data arrives.
            @Override
            public void run() {

                // Thread start and end are logged under the name "TerminalConnectionThread" given
                // below.
                logger.log(Level.INFO, "Starte " + Thread.currentThread().getName());

                // Variable fuer die einzulesenden Zeichen
                byte[] b = new byte[4096];
                // Both buffers hold 4096 entries, matching at most one full read.
                char[] inch = new char[4096];
                int n = 0;
                int inchi = 0;

                // A negative return from read ends the loop. An IOException leaves at once through
                // break, while any other exception is logged and the loop reads again.
                while (n >= 0) {

                    try {
                        // read fills b and returns the number of bytes, or a negative value at end
                        // of stream.
                        n = terminalConnector.read(b);

                        // Each byte is widened to 0..255 and stored as one char. This is a Latin-1
                        // style mapping in which every byte keeps its value, so the terminal
                        // receives exactly what the server sent.
                        for (inchi = 0; inchi < n; ++inchi) {
                            inch[inchi] = (char) ((int) b[inchi] & 0xff);
                        }

                        // The final negative read writes nothing, so no text is created for it.
                        if (n >= 0) {
                            // Only the first n chars are used, so leftovers from a longer earlier
                            // read are ignored.
                            terminalFrame.putString(new String(inch, 0, n));
                        }
                    } catch (java.io.IOException e) {
                        logger.log(Level.SEVERE, "Ausnahmefehler bei Zugriff auf TerminalFrame", e);
                        break;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Unerwartete Ausnahme (" + e.getClass().getName() + ")", e);
                    }
                }
                logger.log(Level.INFO, "Beende " + Thread.currentThread().getName());
            }
        }, "TerminalConnectionThread");

        t.start();
    }

    /**
     * OnClick-Events der Button behandeln
     */
    public void actionPerformed(ActionEvent e) {

        // Each source is checked against the bottom buttons first, then menu items through
        // befehlsHashMap. Focus goes back to the terminal at the end in every case.
        if (e.getSource().equals(f9Button)) {
            terminalFrame.sendFKey(9);
        } else if (e.getSource().equals(f7Button)) {
            terminalFrame.sendFKey(7);
        } else if (e.getSource().equals(f8Button)) {
            terminalFrame.sendFKey(8);
        } else if (e.getSource().equals(abbruchButton)) {
            // Abbruch builds an Escape KEY_PRESSED event with this panel as source and passes it
            // straight to the terminal's key handler, as if Escape had been typed.
            terminalFrame.keyPressed(new KeyEvent(this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        } else if (e.getSource().equals(numButton)) {

            // The terminal's numlock flag copies the button's new state, and the icon shows it as
            // locked or unlocked.
            terminalFrame.numlock = numButton.isSelected();

            if (numButton.isSelected()) {
                numButton.setIcon(Icons.getImageIcon("16", "status", "object-locked"));
            } else {
                numButton.setIcon(Icons.getImageIcon("16", "status", "object-unlocked"));
            }
        }
        // Alle MenueItems, die Befehle an das EVA-Terminal senden
        else if (e.getSource() instanceof JMenuItem) {
            // Commands are looked up by the item object itself; a JMenuItem from outside this
            // panel gets null and is logged below.
            String evaBefehl = befehlsHashMap.get(e.getSource());
            if (evaBefehl != null) {
                // For new entries the rest after the prefix is the entry type. Known types get a
                // readable window title; others, such as "DP" or "Q", use the type itself as
                // title.
                if (evaBefehl.startsWith(NEUEREINTRAGSTRING)) {
                    String tg = evaBefehl.substring(NEUEREINTRAGSTRING.length());
                    String titel = tg;
                    if (tg.equalsIgnoreCase("ICD")) {
                        titel = "Diagnosen ICD-Code";
                    } else if (tg.equalsIgnoreCase("ICDD")) {
                        titel = "Dauerdiagnosen ICD-Code";
                    } else if (tg.equalsIgnoreCase("D")) {
                        titel = "Diagnosen";
                    } else if (tg.equalsIgnoreCase("DD")) {
                        titel = "Dauerdiagnosen";
                    } else if (tg.equalsIgnoreCase("B")) {
                        titel = "Befunde";
                    } else if (tg.equalsIgnoreCase("A")) {
                        titel = "Anamnesen";
                    } else if (tg.equalsIgnoreCase("C")) {
                        titel = "Cave";
                    } else if (tg.equalsIgnoreCase("N")) {
                        titel = "Notizen";
                    } else if (tg.equalsIgnoreCase("LA")) {
                        titel = "Labor";
                    } else if (tg.equalsIgnoreCase("T")) {
                        titel = "Therapie";
                    }

                    // The dialog is created without an owner and placed over the terminal frame.
                    // It is not modal, so actionPerformed returns while it is still open.
                    final JDialog neuerEintragFrame = new JDialog();
                    neuerEintragFrame.setTitle(titel);
                    neuerEintragFrame.setLayout(new MigLayout("", "[grow][grow]", ""));

                    final JTextField inputField = new JTextField();
                    // The date picker starts at the current time, so an unchanged dialog records
                    // today.
                    final JXDatePicker datePicker = new JXDatePicker(new Date(System.currentTimeMillis()));
                    JButton okButton = new JButton("OK");
                    okButton.setMnemonic(KeyEvent.VK_O);
                    JButton cancelButton = new JButton("Abbrechen");
                    cancelButton.setMnemonic(KeyEvent.VK_A);

                    // Types starting with "ICD" get only the date row. Their input field is never
                    // shown, so its text stays empty.
                    if (!tg.startsWith("ICD")) {
                        neuerEintragFrame.add(new JLabel(titel), "growx");
                        neuerEintragFrame.add(inputField, "growx, wrap");
                    }
                    neuerEintragFrame.add(new JLabel("Datum"), "growx");
                    neuerEintragFrame.add(datePicker, "wrap");
                    neuerEintragFrame.add(okButton, "");
                    neuerEintragFrame.add(cancelButton, "");

                    neuerEintragFrame.pack();
                    neuerEintragFrame.setLocationRelativeTo(terminalFrame);
                    // Enter triggers OK and Escape closes the dialog, through the default button
                    // and the mapping below.
                    neuerEintragFrame.getRootPane().setDefaultButton(okButton);
                    neuerEintragFrame.getRootPane().getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "EscapePushed");
                    neuerEintragFrame.getRootPane().getActionMap().put("EscapePushed", new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            neuerEintragFrame.dispose();
                        }
                    });

                    ActionListener al = new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Builds the line "type date-text" with date pattern dd.MM.yy. ICD
                            // types drop their first two characters: "ICD" becomes "D" and "ICDD"
                            // becomes "DD". Example: type "B" with text "Husten" gives "B " +
                            // formatted date + "-Husten".
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
                            String myTG = tg;
                            if (myTG.startsWith("ICD")) {
                                myTG = myTG.substring(2);
                            }
                            String ergebnis = myTG + " " + sdf.format(datePicker.getDate()) + "-" + inputField.getText();
                            // One listener serves both buttons and tells them apart by the event
                            // source.
                            if (e.getSource().equals(okButton)) {
                                try {
                                    // The entry is written only if the terminal accepts code
                                    // "B0;0". The dialog closes either way unless writing throws,
                                    // in which case it stays open and the error is logged.
                                    if (terminalFrame.sendEVATerminalCode("B0;0"))
                                        terminalFrame.write(MumpsHelper.stringJava2EVA(ergebnis) + '\r');
                                    neuerEintragFrame.dispose();
                                } catch (IOException e2) {
                                    logger.warning("Fehler beim Senden des Eintrags (" + ergebnis + ") an den Server: " + e2.getMessage());
                                }
                            } else if (e.getSource().equals(cancelButton)) {
                                neuerEintragFrame.dispose();
                            }
                        }
                    };
                    okButton.addActionListener(al);
                    cancelButton.addActionListener(al);

                    neuerEintragFrame.setVisible(true);

                } else if (evaBefehl.startsWith(INTERNALCOMMANDSTRING)) {
                    // Internal commands are matched exactly; an unknown suffix does nothing.
                    if (evaBefehl.equals(INTERNALCOMMANDSTRING + "PATIENTSUCHEN")) {
                        // Opens patient search with the current patient preselected. Only a
                        // positive ID is sent, as "P <id>" plus a carriage return, and only after
                        // the terminal accepts "B0;0".
                        long patientSearchID = new PatientSearchDialog(evaClient, evaClient.getUCI())
                                .showDialog(
                                        evaClient.getMainFrame(),
                                        new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID()),
                                        "")
                                .getPatientID();
                        if ((patientSearchID > 0) && terminalFrame.sendEVATerminalCode("B0;0")) {
                            try {
                                terminalFrame.write("P " + patientSearchID + "\r");
                            } catch (IOException e1) {
                                logger.warning("Fehler beim Senden des Befehls Patientensuche an den Server: " + e1.getMessage());
                            }
                        }
                    } else if (evaBefehl.equals(INTERNALCOMMANDSTRING + "ARCHIV")) {
                        // "ARCHIV" starts the archive with both IDs "0". "ARCHIVE" passes the
                        // current patient ID, so the archive opens for that patient.
                        ArchivHelper.startEvaArchiv(evaClient, "ARCHIV", evaClient.getUCI(), "0", "0", evaClient.getDokumentationsKuerzel());
                    } else if (evaBefehl.equals(INTERNALCOMMANDSTRING + "ARCHIVE")) {
                        ArchivHelper.startEvaArchiv(evaClient, "ARCHIVE", evaClient.getUCI(), String.valueOf(evaClient.getPatientID()), "0", evaClient.getDokumentationsKuerzel());
                    }
                } else if (evaBefehl.startsWith(EVAMESSSTRING)) {
                    // Ordinary commands: the prefix is cut off, the text converted, and a carriage
                    // return appended. It is sent only when the terminal code is accepted.
                    if (terminalFrame.sendEVATerminalCode("B0;0"))
                        try {
                            terminalFrame.write(MumpsHelper.stringJava2EVA(evaBefehl.substring(EVAMESSSTRING.length())) + '\r');
                        } catch (IOException e1) {
                            logger.warning("Fehler beim Senden des Befehls (" + evaBefehl + ") an den Server: " + e1.getMessage());
                        }
                } else {
                    // Strings without a known prefix, such as the escape sequences of the
                    // Bearbeiten menu, are written exactly as stored, with no conversion and no
                    // carriage return.
                    try {
                        terminalFrame.write(evaBefehl);
                    } catch (IOException e1) {
                        logger.warning("Fehler beim Senden des Befehls (" + evaBefehl + ") an den Server: " + e1.getMessage());
                    }
                }
            } else {
                // Reached when a menu item is not in befehlsHashMap.
                logger.warning("Unbekannter Ausl\u00f6ser: " + e.getSource());
            }
        }

        // Returns focus to the terminal after every action, so typing continues there after a
        // click.
        terminalFrame.requestFocusInWindow();
    }

    /**
     * Sets the Num button from code. It acts only when the requested state differs from the
     * terminal's flag. setSelected on a toggle button fires no ActionEvent, so flag and icon are
     * updated here directly.
     */
    public void activateNumButton(boolean activate) {
        if ((terminalFrame.numlock && !activate) || (!terminalFrame.numlock && activate)) {
            numButton.setSelected(activate);

            terminalFrame.numlock = numButton.isSelected();

            if (numButton.isSelected()) {
                numButton.setIcon(Icons.getImageIcon("16", "status", "object-locked"));
            } else {
                numButton.setIcon(Icons.getImageIcon("16", "status", "object-unlocked"));
            }
        }
    }

    /**
     * Returns a new array of the eight top-level menus in the fixed menu-bar order. The entries
     * are null if createMenu has not run yet.
     */
    private JMenu[] getDoppelpfeilMenu() {
        LinkedList<JMenu> menu = new LinkedList<JMenu>();

        menu.add(bearbeitenMenu);
        menu.add(patientMenu);
        menu.add(formularMenu);
        menu.add(abrechnungMenu);
        menu.add(statistikMenu);
        menu.add(extrasMenu);
        menu.add(verwaltungMenu);
        menu.add(externMenu);

        return menu.toArray(JMenu[]::new);
    }

    /**
     * Gibt den Terminal-Frame zurueck.
     *
     * @return letzter initialisierter Terminal-Frame
     */
    public VTeva getTerminalFrame() {
        // Null before init; callers that run earlier must check.
        return terminalFrame;
    }

    /**
     * Position i of the string enables item i of bearbeitenMenuGroup, in the order Kopieren,
     * Ausschneiden, Löschen, Einfügen, Alles Markieren, Drucken; '0' disables and any other
     * character enables. Example: "101100" leaves only Kopieren, Löschen and Einfügen active.
     * Shorter strings leave later items unchanged, and the string must not be longer than six, or
     * get(i) throws.
     */
    public void evabmenuset(String evamen) {
        for (int i = 0; i < evamen.length(); ++i) {
            ((JMenuItem) bearbeitenMenuGroup.get(i)).setEnabled((evamen.charAt(i) != '0'));
        }
    }

    /**
     * Only the first character counts; '0' means no patient, anything else means one is selected.
     * The string must not be empty, because charAt(0) is read.
     */
    public void evapatient(String patient) {
        boolean b = true;
        if (patient.charAt(0) == '0') {
            b = false;
        }

        // All items that need a patient follow the flag. Radiologie, Laborzuordnung and label
        // printing follow only if evamenuset last enabled their module.
        activateOrInactivateMenuGroup(evaPatientMenuGroup, b);
        if (radiologieok) {
            patientRadiologie.setEnabled(b);
        }
        if (labordfueok) {
            patientLaborzuordnung.setEnabled(b);
        }
        if (etidruckok) {
            activateOrInactivateMenuGroup(etikettenDruckMenuGroup, b);
        }
    }

    /**
     * Each position i switches the group listed in the case labels; '0' disables and anything else
     * enables. Example: "1000000000010" enables labor and radiologie, disables the other eleven
     * and sets labordfueok and radiologieok. Positions past 12 are ignored, and a shorter string
     * leaves later groups and their flags unchanged.
     */
    public void evamenuset(String menuGroups) {
        for (int i = 0; i < menuGroups.length(); ++i) {

            boolean b = true;
            if (menuGroups.charAt(i) == '0') {
                b = false;
            }

            switch (i) {

                case 0: // Labordfue
                    activateOrInactivateMenuGroup(laborMenuGroup, b);
                    labordfueok = b;
                    break;
                case 1: // Fibu
                    activateOrInactivateMenuGroup(fibuMenuGroup, b);
                    break;
                case 2: // Arztbrief
                    activateOrInactivateMenuGroup(arztbriefMenuGroup, b);
                    break;
                case 3: // Briefe
                    activateOrInactivateMenuGroup(briefeMenuGroup, b);
                    break;
                case 4: // QA-Abrechnung
                    activateOrInactivateMenuGroup(qaAbrechnungMenuGroup, b);
                    break;
                case 5: // PL-Abrechnung
                    activateOrInactivateMenuGroup(plAbrechnungMenuGroup, b);
                    break;
                case 6: // BG-Abrechnung
                    activateOrInactivateMenuGroup(bgAbrechnungMenuGroup, b);
                    break;
                case 7: // Termin
                    activateOrInactivateMenuGroup(terminMenuGroup, b);
                    break;
                case 8: // Wartezimmer
                    activateOrInactivateMenuGroup(wartezimmerMenuGroup, b);
                    break;
                case 9: // Etikettendruck
                    activateOrInactivateMenuGroup(etikettenDruckMenuGroup, b);
                    etidruckok = b;
                    break;
                case 10: // PAD-Abrechnung
                    activateOrInactivateMenuGroup(padAbrechnungMenuGroup, b);
                    break;
                case 11: // Radiologie
                    activateOrInactivateMenuGroup(radiologieMenuGroup, b);
                    radiologieok = b;
                    break;
                case 12: // SpeechMagic
                    activateOrInactivateMenuGroup(speechmagicMenuGroup, b);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both branches call setEnabled; entries that are neither menus nor items are skipped without
     * error.
     */
    private void activateOrInactivateMenuGroup(LinkedList<Object> menuGroup, boolean enable) {
        for (Object o : menuGroup) {
            if (o instanceof JMenu) {
                JMenu jMenu = (JMenu) o;
                jMenu.setEnabled(enable);
            } else if (o instanceof JMenuItem) {
                JMenuItem jMenuItem = (JMenuItem) o;
                jMenuItem.setEnabled(enable);
            }
        }
    }

    /**
     * Builds the two toolbar rows, their chevrons and overflow panels, and the shared context menu
     * listener. It ends with northPanel. The rows start empty and are filled later through the
     * addButtonTo methods.
     */
    private void createSymbolleiste() {

        symbolleiste = new Symbolleiste(evaClient, logger);

        // Rechtsklick-Kontextmenu
        MouseAdapter symbolleistenKontextMenu = new MouseAdapter() {

            // The popup trigger is checked on press and release because platforms differ in which
            // event carries it.
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                // Right-clicks open the menu only while enabled. Every clearSymbolleiste turns
                // this off until setSymbolleistenKontextMenuEnabled(true) is called.
                if (symbolleistenKontextMenuEnabled && (e.isPopupTrigger()) && (e.getComponent() != null)) {
                    showSymbolleistenKontextMenu(e);
                }
            }
        };

        // Pfeil fuer nicht sichtbare Buttons
        ersteSymbolleisteChevron = new MyJToggleButton("»", 0, 0);
        // Chevron height is forced to the button height so the row keeps a uniform height.
        ersteSymbolleisteChevron.setPreferredSize(new Dimension(ersteSymbolleisteChevron.getPreferredSize().width, MyJButton.prefHeight));
        ersteSymbolleisteChevron.setVisible(false);
        // The chevron toggles its popup and closes the other row's popup first. The popup's left
        // edge is the chevron's right edge minus the widest overflow button. Example: chevron at x
        // 1800, width 20, widest button 150 gives x 1670, so the popup ends flush with the chevron
        // at 1820.
        ersteSymbolleisteChevron.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                hideSekundaereSymbolleistePopup();

                // A non-null popup means it is showing, so a click closes it; otherwise a new
                // popup is built, because a hidden Popup is not reused.
                if (ersteSymbolleistePopup != null) {
                    hidePrimaereSymbolleistePopup();
                } else {

                    int width = 0;

                    // Only buttons count toward the width, so other components in the popup panel
                    // do not widen it.
                    for (Component c : ersteSymbolleistePopupPanel.getComponents()) {
                        if (c instanceof AbstractButton) {
                            if (c.getWidth() > width)
                                width = c.getWidth();
                        }
                    }

                    ersteSymbolleistePopup = PopupFactory.getSharedInstance().getPopup(ersteSymbolleisteChevron, ersteSymbolleistePopupPanel, ersteSymbolleisteChevron.getLocationOnScreen().x - width + ersteSymbolleisteChevron.getWidth(), ersteSymbolleisteChevron.getLocationOnScreen().y + ersteSymbolleisteChevron.getHeight());
                    ersteSymbolleistePopup.show();
                }
                // Focus goes back to the terminal, so keyboard input is not captured by the
                // chevron.
                terminalFrame.requestFocus();
            }
        });
        // Second-row chevron: the same logic as the first, with the popup roles swapped.
        zweiteSymbolleisteChevron = new MyJToggleButton("»", 0, 0);
        zweiteSymbolleisteChevron.setPreferredSize(new Dimension(zweiteSymbolleisteChevron.getPreferredSize().width, MyJButton.prefHeight));
        zweiteSymbolleisteChevron.setVisible(false);
        zweiteSymbolleisteChevron.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                hidePrimaereSymbolleistePopup();

                if (zweiteSymbolleistePopup != null) {
                    hideSekundaereSymbolleistePopup();
                } else {

                    int width = 0;

                    for (Component c : zweiteSymbolleistePopupPanel.getComponents()) {
                        if (c instanceof AbstractButton) {
                            if (c.getWidth() > width)
                                width = c.getWidth();
                        }
                    }

                    zweiteSymbolleistePopup = PopupFactory.getSharedInstance().getPopup(zweiteSymbolleisteChevron, zweiteSymbolleistePopupPanel, zweiteSymbolleisteChevron.getLocationOnScreen().x - width + zweiteSymbolleisteChevron.getWidth(), zweiteSymbolleisteChevron.getLocationOnScreen().y + zweiteSymbolleisteChevron.getHeight());
                    zweiteSymbolleistePopup.show();
                }
                terminalFrame.requestFocus();
            }
        });

        // Symbolleiste
        ersteSymbolleiste = new JPanel(new FlowLayout(FlowLayout.LEADING, 1, 0));
        // The chevron sits east of the row, so it keeps its place at the right edge while the row
        // takes the rest.
        ersteSymbolleistePanel = new JPanel(new BorderLayout(0, 0));
        // One column with any number of rows, so overflow buttons stack vertically in the popup.
        ersteSymbolleistePopupPanel = new JPanel(new GridLayout(0, 1));
        ersteSymbolleistePopupPanel.setBorder(BorderFactory.createEtchedBorder());
        zweiteSymbolleiste = new JPanel(new FlowLayout(FlowLayout.LEADING, 1, 0));
        zweiteSymbolleistePanel = new JPanel(new BorderLayout(0, 0));
        zweiteSymbolleistePopupPanel = new JPanel(new GridLayout(0, 1));
        zweiteSymbolleistePopupPanel.setBorder(BorderFactory.createEtchedBorder());

        // Each row is fixed at one button height and the frame's width at this moment. FlowLayout
        // puts buttons that do not fit on further rows outside this height, which
        // handleHiddenButtons detects as a zero visible height.
        Dimension prefSize = new Dimension(evaClient.getMainFrame().getWidth(), MyJButton.prefHeight);
        ersteSymbolleiste.setPreferredSize(prefSize);
        zweiteSymbolleiste.setPreferredSize(prefSize);

        ersteSymbolleistePanel.add(ersteSymbolleiste, BorderLayout.CENTER);
        ersteSymbolleistePanel.add(ersteSymbolleisteChevron, BorderLayout.EAST);
        zweiteSymbolleistePanel.add(zweiteSymbolleiste, BorderLayout.CENTER);
        zweiteSymbolleistePanel.add(zweiteSymbolleisteChevron, BorderLayout.EAST);

        // Two equal-height rows stacked with a 2-pixel empty border; the second row stays in place
        // even when empty.
        symbolleistenPanel = new JPanel(new GridLayout(0, 1, 0, 0));
        symbolleistenPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        symbolleistenPanel.add(ersteSymbolleistePanel);
        symbolleistenPanel.add(zweiteSymbolleistePanel);

        // Every resize reruns the overflow check, so buttons move between row and popup as width
        // changes.
        symbolleistenPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateSymbolleiste();
            }
        });

        // The listener is attached to the toolbar panel only; buttons get their own context menu
        // in createSymbolleistenButton.
        symbolleistenPanel.addMouseListener(symbolleistenKontextMenu);

        northPanel = new JPanel(new BorderLayout(0, 0));
        // The toolbar sits in the center; startMacroRecorder puts its stop button east of it.
        northPanel.add(symbolleistenPanel, BorderLayout.CENTER);
    }

    /**
     * Builds one toolbar button from its definition and wires click, context menu and drag and
     * drop, unless it is a dummy. Menu buttons are toggle buttons in ersteButtonGroup, which must
     * have been created by clearSymbolleiste(true). IDs below 1 get no button context menu. The
     * button is returned unplaced; callers add it through the addButtonTo methods.
     */
    public AbstractButton createSymbolleistenButton(final int primaryButtonID, final int secondaryButtonID, final String name, final Color fgColor, final Color bgColor, final String befehl, final boolean isEvaBefehl, final boolean isMenuButton, final String icon, final boolean showIcon, final boolean showText, final boolean isDummyButton, String toolTipText) throws MalformedURLException {

        final AbstractButton currentButton;

        if (isMenuButton) {
            currentButton = new MyJToggleButton(name, primaryButtonID, secondaryButtonID);
            ersteButtonGroup.add(currentButton);
        } else {
            currentButton = new MyJButton(name, primaryButtonID, secondaryButtonID);
        }

        ImageIcon myIcon = null;

        // Icons starting with "cache" are paths. When the file exists it is loaded at once, using
        // the name from the last '/' on, slash included, at the size scaled by the font factor.
        if (icon != null && icon.startsWith("cache")) {
            if (Files.exists(Paths.get(icon))) {
                myIcon = CustomIconHelper.getCustomIcon(CustomIconHelper.getIconSize("16", Icons.getFontSizeFactor()), icon.substring(icon.lastIndexOf('/')));
            } else {
                // When the file is missing, a placeholder is shown and the file is fetched on the
                // client's executor. The real icon replaces the placeholder once the sync returns;
                // on failure only a warning is logged.
                myIcon = Icons.getImageIcon("16", "status", "image-missing");
                evaClient.getSwExecutorService().submit(() -> {
                    try {
                        CustomIconHelper.syncImage(evaClient, icon);
                        currentButton.setIcon(CustomIconHelper.getCustomIcon(CustomIconHelper.getIconSize("16", Icons.getFontSizeFactor()), icon.substring(icon.lastIndexOf('/'))));
                        currentButton.revalidate();
                    } catch (MalformedURLException ex) {
                        logger.log(Level.WARNING, "Datei konnte nicht geladen werden!");
                    }
                });
            }
        } else {
            // Other icon specs must have exactly three '/'-separated parts, and parts two and
            // three select category and name. Example: "x/actions/edit-copy" loads ("16",
            // "actions", "edit-copy"). Null or other shapes give the missing-image placeholder.
            if (icon != null && icon.split("/").length == 3) {
                myIcon = Icons.getImageIcon("16", icon.split("/")[1], icon.split("/")[2]);
            } else {
                myIcon = Icons.getImageIcon("16", "status", "image-missing");
            }
        }

        // Text and icon: menu buttons get the name plus a bold down arrow in HTML, with the space
        // dropped for an empty name. Example: "Labor" becomes "<html>Labor <b>&darr;</b></html>".
        // Other buttons keep their constructor text.
        if (showText && showIcon) {
            if (isMenuButton) {
                currentButton.setText("<html>" + name + (name.isEmpty() ? "" : " ") + "<b>&darr;</b></html>");
            } else {
                if (name.isEmpty() && myIcon == null) {
                    currentButton.setText("  ");
                }
            }
            currentButton.setIcon(myIcon);
        } else if (!showText && showIcon) {
            if (isMenuButton) {
                currentButton.setText("<html><b>&darr;</b></html>");
            } else {
                currentButton.setText(null);
            }

            if (!name.isEmpty()) {
                currentButton.setToolTipText(" " + name + " ");
            }

            currentButton.setIcon(myIcon);

        } else {
            if (isMenuButton) {
                currentButton.setText("<html>" + name + (name.isEmpty() ? "" : " ") + "<b>&darr;</b></html>");
            } else {
                if (name.isEmpty()) {
                    currentButton.setText("  ");
                }
            }
        }

        // Set after the name tooltip, so an explicit tooltip replaces it.
        if (toolTipText != null && toolTipText.length() > 0) {
            currentButton.setToolTipText("<html>" + toolTipText + "</html>");
        }

        // Height is always the common button height. Width is capped: with factor 1.0 a preferred
        // width of 520 becomes 400 and a warning is logged.
        Dimension prefSize = new Dimension(currentButton.getPreferredSize().width, MyJButton.prefHeight);
        if (prefSize.width > maxWidthSymbolleisteButton) {
            logger.log(Level.WARNING, "Button der Symbolleiste zu groß (" + prefSize.width + "), wird verkleinert auf " + maxWidthSymbolleisteButton);
            prefSize.width = maxWidthSymbolleisteButton;
        }
        currentButton.setPreferredSize(prefSize);

        if (fgColor != null) {
            currentButton.setForeground(fgColor);
        }

        if (bgColor != null) {
            currentButton.setBackground(bgColor);
        }

        // Dummy buttons return here without click, context menu or drag listeners.
        if (isDummyButton) {
            return currentButton;
        }

        currentButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Focus goes to the terminal first, so the text written below and later typing
                // land there.
                terminalFrame.requestFocus();

                // Clicking the open menu button again clears the selection, sets -1 and empties
                // the second row. Clicking another loads its secondary buttons. Example: open
                // button 3 clicked again gives -1; button 5 clicked next gives 5.
                if (isMenuButton) {
                    if (lastSelectedMenuButton == primaryButtonID) {
                        ersteButtonGroup.clearSelection();
                        lastSelectedMenuButton = -1;
                        evabuttonset2Secondary(lastSelectedMenuButton);
                    } else {
                        lastSelectedMenuButton = primaryButtonID;
                        evabuttonset2Secondary(lastSelectedMenuButton);
                    }
                }

                try {

                    // Only non-menu buttons with a non-empty command send anything. Variables are
                    // replaced first, and a null result cancels the send.
                    if (!isMenuButton && befehl != null && !befehl.isEmpty()) {

                        String evaBefehl = EVACommandVariables.replaceVariables(evaClient, currentButton, befehl, true);

                        if (evaBefehl != null) {

                            // EVA commands need the terminal to accept "B0;0" and get a carriage
                            // return unless one is already last. Example: "K F" is sent as "K
                            // F\r", and "K F\r" is left as it is.
                            if (isEvaBefehl) {

                                if (terminalFrame.sendEVATerminalCode("B0;0"))

                                {
                                    terminalFrame.write(evaBefehl + ((evaBefehl.charAt(evaBefehl.length() - 1) != '\r') ? '\r' : ""));
                                }

                            } else {
                                // Other commands are written as they are, with no terminal code
                                // and no carriage return.
                                terminalFrame.write(evaBefehl);
                            }
                        }
                    }

                } catch (IOException e1) {
                    logger.log(Level.WARNING, "Connection lost?", e1);
                }

                // Both popups close after any click, so a click on a button inside a popup also
                // closes it.
                hidePrimaereSymbolleistePopup();
                hideSekundaereSymbolleistePopup();
            }
        });

        currentButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopupItem(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopupItem(e);

                // A release after a drag applies the move, using the target the separator helper
                // found while dragging. The helper is then reset, so the next plain click is not
                // seen as a drop.
                if (buttonsDragNDrop.isDragNDropActivated() && mouseDragging) {
                    buttonsDragNDrop.changePosition(currentButton, secondaryButtonID, primaryButtonID, lastSelectedMenuButton,
                            dragNDropSeperator.getButtonID(), dragNDropSeperator.isRightSide(), dragNDropSeperator.isFirstElement(),
                            dragNDropSeperator.isLastElement(), dragNDropSeperator.getHighestButtonID());
                    dragNDropSeperator.setSeparatorInvisible();
                    dragNDropSeperator.resetButtonID();
                    mouseDragging = false;
                }
            }

            // Same press and release check as the panel menu. It ignores
            // symbolleistenKontextMenuEnabled, so button menus work even while the panel menu is
            // off.
            private void maybeShowPopupItem(MouseEvent e) {
                if ((e.isPopupTrigger()) && (e.getComponent() != null)) {
                    showSymbolleistenButtonKontextMenu(e);
                }
            }
        });

        currentButton.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging only counts while drag and drop is switched on. Each drag event starts
                // the separator search again.
                if (buttonsDragNDrop.isDragNDropActivated()) {
                    mouseDragging = true;
                    dragNDropSeperator.startFindingSeparatorThread();
                }
            }
        });

        return currentButton;
    }

    /**
     * Context menu for empty toolbar space. "New secondary button" needs a selected menu button in
     * the first row and is disabled otherwise.
     */
    private void showSymbolleistenKontextMenu(MouseEvent e) {

        Point location = e.getLocationOnScreen();

        JPopupMenu symbolleistenPanelMenu = new JPopupMenu();

        JMenuItem headerItem = new JMenuItem("Einstellungen für Symbolleiste");
        headerItem.setEnabled(false);
        symbolleistenPanelMenu.add(headerItem);
        symbolleistenPanelMenu.add(new JSeparator());

        JMenuItem item1 = new JMenuItem("Neuer Button in primärer Leiste", Icons.getImageIcon("16", "actions", "list-add"));
        item1.setMnemonic(KeyEvent.VK_P);
        item1.addActionListener(e1 -> {
            hidePrimaereSymbolleistePopup();
            hideSekundaereSymbolleistePopup();
            // Passing 0 creates a blank button; the button menu passes a real ID instead to copy
            // that button.
            symbolleiste.createNewPrimaryButton(0, location);
        });
        symbolleistenPanelMenu.add(item1);

        // Searches the first row for the selected menu toggle. 0 means none, since valid IDs start
        // at 1.
        int selectedButtonID = 0;

        for (Component c : ersteSymbolleiste.getComponents()) {
            if (c instanceof MyJToggleButton && ((MyJToggleButton) c).isSelected()) {
                selectedButtonID = ((MyJToggleButton) c).getPrimaryButtonID();
                break;
            }
        }

        // A final copy for the listener below, since selectedButtonID is reassigned in the loop.
        final int mySelectedButtonID = selectedButtonID;

        JMenuItem item3 = new JMenuItem("Neuer Button in sekundärer Leiste", Icons.getImageIcon("16", "actions", "list-add"));
        item3.setMnemonic(KeyEvent.VK_S);
        if (selectedButtonID == 0) {
            item3.setEnabled(false);
        }
        item3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hidePrimaereSymbolleistePopup();
                hideSekundaereSymbolleistePopup();
                symbolleiste.createNewSecondaryButton(mySelectedButtonID, 0, location);
            }
        });
        symbolleistenPanelMenu.add(item3);
        symbolleistenPanelMenu.addSeparator();

        // Copy, paste and restore entries are shared with the button menu and get the screen
        // position of the click.
        symbolleistenPanelMenu.add(createCopyButtonsFromFromEioMenuItem(e.getLocationOnScreen()));
        symbolleistenPanelMenu.add(createCopySymbolleisteFromEioMenuItem(e.getLocationOnScreen()));
        symbolleistenPanelMenu.addSeparator();
        symbolleistenPanelMenu.add(createPasteButtonFromEioMenuItem(e.getLocationOnScreen()));
        symbolleistenPanelMenu.add(createPasteSymbolleisteFromEioMenuItem(e.getLocationOnScreen()));
        symbolleistenPanelMenu.addSeparator();
        symbolleistenPanelMenu.add(createRestoreMenuItem(e.getLocationOnScreen()));
        symbolleistenPanelMenu.addSeparator();
        // Only the panel menu offers the drag and drop switch; button menus do not.
        symbolleistenPanelMenu.add(buttonsDragNDrop.createAcivateDragNDropMenuItem(e.getLocationOnScreen()));

        symbolleistenPanelMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Context menu for one toolbar button. IDs come from the button; a second ID above 0 marks a
     * second-row button, and each action targets that row.
     */
    private void showSymbolleistenButtonKontextMenu(MouseEvent e) {

        final Component component = e.getComponent();
        final Point location = e.getLocationOnScreen();

        final int primaryButtonID;
        final int secondaryButtonID;
        final boolean isMenuButton;

        if (component instanceof MyJButton) {
            MyJButton myJButton = (MyJButton) component;
            primaryButtonID = myJButton.getPrimaryButtonID();
            secondaryButtonID = myJButton.getSecondaryButtonID();
            isMenuButton = false;
        } else if (component instanceof MyJToggleButton) {
            MyJToggleButton myJToggleButton = (MyJToggleButton) component;
            primaryButtonID = myJToggleButton.getPrimaryButtonID();
            secondaryButtonID = myJToggleButton.getSecondaryButtonID();
            isMenuButton = true;
        } else {
            primaryButtonID = 0;
            secondaryButtonID = 0;
            isMenuButton = false;
        }

        // Buttons from the old format have ID 0 and get no menu. Components that are neither
        // button type are also given 0 and skipped here.
        if (primaryButtonID < 1) {
            return;
        }

        JPopupMenu menu = new JPopupMenu();

        JMenuItem headerItem = new JMenuItem("Einstellungen für Symbolleisten-Button");
        headerItem.setEnabled(false);
        menu.add(headerItem);
        menu.add(new JSeparator());

        JMenuItem bearbeiten = new JMenuItem("Bearbeiten", Icons.getImageIcon("16", "actions", "document-properties"));
        bearbeiten.setMnemonic(KeyEvent.VK_B);
        bearbeiten.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                hidePrimaereSymbolleistePopup();
                hideSekundaereSymbolleistePopup();
                symbolleiste.edit(primaryButtonID, secondaryButtonID, false, location);
            }
        });
        menu.add(bearbeiten);

        // Kopieren passes the clicked button's IDs, while "new button" passes 0, so Symbolleiste
        // starts from that button's settings.
        JMenuItem kopieren = new JMenuItem("Kopieren", Icons.getImageIcon("16", "actions", "edit-copy"));
        kopieren.setMnemonic(KeyEvent.VK_O);
        kopieren.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (secondaryButtonID > 0) {
                    symbolleiste.createNewSecondaryButton(primaryButtonID, secondaryButtonID, location);
                } else {
                    symbolleiste.createNewPrimaryButton(primaryButtonID, location);
                }
            }
        });
        menu.add(kopieren);

        // Deletes from the row the button belongs to, judged by whether secondaryButtonID is above
        // 0.
        JMenuItem loeschen = new JMenuItem("Löschen", Icons.getImageIcon("16", "actions", "list-remove"));
        loeschen.setMnemonic(KeyEvent.VK_L);
        loeschen.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (secondaryButtonID > 0) {
                    symbolleiste.deleteSecondaryButton(primaryButtonID, secondaryButtonID, location);
                } else {
                    symbolleiste.deletePrimaryButton(primaryButtonID, location);
                }
            }
        });
        menu.add(loeschen);
        menu.addSeparator();

        JMenuItem headerItem2 = new JMenuItem("Einstellungen für Symbolleiste");
        headerItem2.setEnabled(false);
        menu.add(headerItem2);
        menu.add(new JSeparator());

        // The label and target row follow the clicked button: second-row buttons offer a new
        // second-row button under the same primary ID.
        JMenuItem neuerPrimaryButton = new JMenuItem();
        neuerPrimaryButton.setText((secondaryButtonID > 0) ? "Neuer Button in sekundärer Leiste" : "Neuer Button in primärer Leiste");
        neuerPrimaryButton.setIcon(Icons.getImageIcon("16", "actions", "list-add"));
        neuerPrimaryButton.setMnemonic((secondaryButtonID > 0) ? KeyEvent.VK_S : KeyEvent.VK_P);
        menu.add(neuerPrimaryButton);
        neuerPrimaryButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                hidePrimaereSymbolleistePopup();
                hideSekundaereSymbolleistePopup();

                if (secondaryButtonID > 0) {
                    symbolleiste.createNewSecondaryButton(primaryButtonID, 0, location);
                } else {
                    symbolleiste.createNewPrimaryButton(0, location);
                }
            }
        });

        // Menu buttons also offer a new button in their own second row, since their primary ID is
        // the parent.
        if (isMenuButton) {
            JMenuItem neuerUnterbutton = new JMenuItem("Neuer Button in sekundärer Leiste", Icons.getImageIcon("16", "actions", "list-add"));
            neuerUnterbutton.setMnemonic(KeyEvent.VK_S);
            menu.add(neuerUnterbutton);
            neuerUnterbutton.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    hidePrimaereSymbolleistePopup();
                    hideSekundaereSymbolleistePopup();
                    symbolleiste.createNewSecondaryButton(primaryButtonID, 0, location);
                }
            });
        }

        menu.addSeparator();

        menu.add(createCopyButtonsFromFromEioMenuItem(e.getLocationOnScreen()));
        menu.add(createCopySymbolleisteFromEioMenuItem(e.getLocationOnScreen()));
        menu.addSeparator();
        menu.add(createPasteButtonFromEioMenuItem(e.getLocationOnScreen()));
        menu.add(createPasteSymbolleisteFromEioMenuItem(e.getLocationOnScreen()));
        menu.addSeparator();
        menu.add(createRestoreMenuItem(e.getLocationOnScreen()));

        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Opens the dialog that copies buttons from another workstation at the click position.
     */
    private JMenuItem createCopyButtonsFromFromEioMenuItem(Point location) {
        JMenuItem menuItem = new JMenuItem("Kopiere Buttons von anderem Arbeitsplatz");
        menuItem.setMnemonic(KeyEvent.VK_K);
        menuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-copy"));
        menuItem.addActionListener(e -> new ButtonCopyFromDialog(evaClient).showDialog(location));

        return menuItem;
    }

    /**
     * Opens the dialog that copies the toolbar to another workstation; it is given null, not the
     * click position.
     */
    private JMenuItem createPasteSymbolleisteFromEioMenuItem(Point location) {
        JMenuItem menuItem = new JMenuItem("Kopiere Symbolleiste zu anderem Arbeitsplatz");
        menuItem.setMnemonic(KeyEvent.VK_S);
        menuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-copy"));
        menuItem.addActionListener(e -> new SymbolleistePasteFromDialog(evaClient).showDialog(null));

        return menuItem;
    }

    /**
     * Opens the dialog that copies buttons to another workstation, with null as its position.
     */
    private JMenuItem createPasteButtonFromEioMenuItem(Point location) {
        JMenuItem menuItem = new JMenuItem("Kopiere Buttons zu anderem Arbeitsplatz");
        menuItem.setMnemonic(KeyEvent.VK_B);
        menuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-copy"));
        menuItem.addActionListener(e -> new ButtonPasteFromDialog(evaClient).showDialog(null));

        return menuItem;
    }

    /**
     * After confirmation with "2", the stored backup is restored, the toolbar reloaded through
     * evabuttonset2 and a notice shown. Errors are logged and no notice appears.
     */
    private JMenuItem createRestoreMenuItem(Point location) {
        final String menuTitle = "Letzte Sicherung wiederherstellen";
        JMenuItem restoreItem = new JMenuItem("Letzte Sicherung wiederherstellen", Icons.getImageIcon("16", "actions", "document-revert"));
        restoreItem.setMnemonic(KeyEvent.VK_W);
        restoreItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String answer = JnaDialog.getInstance(evaClient).showDialog(null, location, "Symbolleiste", menuTitle, "Möchten Sie die letzte Sicherung wiederherstellen?", "1", false, null);
                if (answer.equals("2")) {
                    try {
                        symbolleiste.restoreBackup();
                        evabuttonset2();
                        OkDialog.getInstance(evaClient).showDialog(null, location, 0, "Symbolleiste", menuTitle, "Die letzte Version wurde wiederhergestellt.");
                    } catch (RemoteException | MumpsExecuteException e1) {
                        logger.log(Level.SEVERE, "Fehler beim Wiederherstellen der Symbolleiste", e1);
                    }
                }
            }
        });

        return restoreItem;
    }

    /**
     * Copies another workstation's toolbar over this one's. The item is disabled without a
     * connector or direct connection. On click it lists workstations, lets the user pick one, asks
     * again, then backs up, deletes the own entries and merges the chosen ones.
     */
    private JMenuItem createCopySymbolleisteFromEioMenuItem(Point location) {
        JMenuItem menuItem = new JMenuItem("Kopiere Symbolleiste von anderem Arbeitsplatz");
        menuItem.setMnemonic(KeyEvent.VK_O);
        menuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-copy"));

        final EVAConnector connector = evaClient.getEVAConnector();

        if ((connector == null) || (connector.getEVADirect() == null)) {
            menuItem.setEnabled(false);
        } else {
            menuItem.addActionListener(e -> {

                        List<String> items = new LinkedList<String>();
                        try {
                            // The server reply is split on "$&"; each entry is a workstation
                            // number, a space and a name.
                            final String[] eioArray = connector.executeCommand(evaClient.getUCI(),
                                    "s x=299 f  s x=$O(^PRM(\"SYML2\",x)) Q:x'?3.N  w:$D(^PRM(\"SYML2\",x,\"DEFAULT\")) x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),\"$&\"")
                                    .split("\\$&");
                            for (String arbeitsplatz : eioArray) {
                                // Entries without a space are skipped, and so is the own
                                // workstation, so it can never be chosen as source.
                                if (arbeitsplatz != null && arbeitsplatz.length() > 0 && arbeitsplatz.indexOf(' ') != -1) {
                                    String eioString = arbeitsplatz.substring(0, arbeitsplatz.indexOf(' '));
                                    if (!eioString.equals(String.valueOf(evaClient.getEIO()))) {
                                        // The name is all text after the first space and may be
                                        // empty. Example: "312 Labor" gives number "312" and the
                                        // item "312  Labor", with two spaces.
                                        String name1 = arbeitsplatz.length() >= (arbeitsplatz.indexOf(' ') + 1) ?
                                                arbeitsplatz.substring(arbeitsplatz.indexOf(' ') + 1) : "";
                                        items.add(eioString + "  " + name1);
                                    }
                                }
                            }
                        } catch (RemoteException | MumpsExecuteException e1) {
                            logger.log(Level.WARNING, "Fehler beim Erstellen des Kopieren-Von-Eintrags der Symbolleiste", e1);
                        }

                        // With no other workstation, or after a server error, nothing is shown.
                        if (items.isEmpty()) {
                            return;
                        }

                        String title = "Symbolleiste nach Arbeitsplatz " + evaClient.getEIO() + " kopieren";
                        String message = "Die Symbolleiste dieser Arbeitsplätze kann kopiert werden:";
                        int itemNum = EvaListDialog.getInstance(evaClient).showDialog(null, location, title, message, false, false, "", 25, 0, items);

                        // A cancelled or out-of-range selection ends the action without changes.
                        if (itemNum < 0 || itemNum > (items.size() - 1)) {
                            return;
                        }

                        String item = items.get(itemNum);
                        // The workstation number is read back from the item text up to its first
                        // space.
                        String eio = item.substring(0, item.indexOf(' '));

                        title = "Von Arbeitsplatz " + eio + " nach Arbeitsplatz " + evaClient.getEIO();
                        String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, location, "Symbolleiste kopieren", title, "<html>Vorsicht, alle eigenen Buttons werden überschrieben!<br>Möchten Sie fortfahren?<html>", "1", false, null);
                        // Only "2" continues, since the copy below overwrites all own buttons.
                        if (!"2".equals(answer)) {
                            return;
                        }

                        try {
                            // The backup is made before the own toolbar entries are killed, so
                            // "Letzte Sicherung wiederherstellen" can return to them. The merge
                            // then fills the own entries from the chosen workstation, and
                            // evabuttonset2 shows the result.
                            symbolleiste.createBackup();
                            connector.killGlobal(evaClient.getUCI(), "^PRM", new String[]{"SYML2", Integer.toString(evaClient.getEIO())});
                            connector.mergeGlobal(evaClient.getUCI(), "^PRM(\"SYML2\"," + evaClient.getEIO() + ")", "^PRM(\"SYML2\"," + eio + ")");
                            evabuttonset2();
                        } catch (RemoteException | MumpsExecuteException e1) {
                            logger.log(Level.SEVERE, "Fehler beim Kopieren der Symbolleiste von Arbeitsplatz " + eio, e1);
                        }
                    }
            );
        }

        return menuItem;
    }

    /**
     * Returns the bottom key panel from createBottomPanel, or null before init.
     */
    public JPanel getButtonPanel() {
        return bottomPanel;
    }

    public Symbolleiste getSymbolleiste() {
        return symbolleiste;
    }

    public JPanel getSymbolleistenPanel() {
        return symbolleistenPanel;
    }

    /**
     * Switches the empty-space context menu on or off.
     */
    public void setSymbolleistenKontextMenuEnabled(boolean symbolleistenKontextMenuEnabled) {
        this.symbolleistenKontextMenuEnabled = symbolleistenKontextMenuEnabled;
    }

    /**
     * Baut die Symbolleiste aus dem alten Format auf: durch ';' getrennte Abschnitte,
     * '#' Bezeichnung, '*' Vordergrundfarbe, '>' Hintergrundfarbe, '&' Befehl (hexadezimal)
     */
    public void evabuttonset(String s) throws MalformedURLException {

        // Parses the old toolbar string. Segments end with ';' and start with a type character:
        // '#' starts a button, '*' sets text color, '>' background color and '&' a hex command.
        // Example: "#A;*1;&4B20;#B;" makes A red with command "K ", and B inherits both values,
        // because colors and command are not reset when a new '#' begins.
        int buindx1, buindx2, buabbr, i, buinthilf;
        char bupiecetyp;
        String bucharhilf, befehl, bezeichnung, npiece;
        Color fgColor, bgColor;

        // Entferne alles bisherige
        clearSymbolleiste();

        // buindx1 is the index of the last ';' seen, starting at -1 so the first segment begins at
        // 0.
        buindx1 = -1;
        buindx2 = -1;
        buabbr = 0;
        bezeichnung = null;
        fgColor = null;
        bgColor = null;
        befehl = null;

        // buabbr is set to 1 before each search and back to 0 only when another ';' is found. The
        // loop therefore ends after the last ';', and any text after it is ignored.
        while (buabbr == 0) {

            buindx2 = s.indexOf(';', buindx1 + 1);

            buabbr = 1;

            if (buindx2 > -1) {

                buabbr = 0;

                String piece = s.substring(buindx1 + 1, buindx2);

                // Segments of one character or less carry no value and are skipped.
                if (piece.length() > 1) {

                    bupiecetyp = piece.charAt(0);
                    // npiece is the segment without its type character.
                    npiece = s.substring(buindx1 + 2, buindx2);

                    if (bupiecetyp == '#') {

                        // A new '#' first creates the button collected so far, so each button gets
                        // the attributes that appeared before the next '#'.
                        if (bezeichnung != null) {
                            // Old-format buttons get IDs 0 and 0, no icon and text only. They are
                            // not marked as EVA commands, so their converted command is written
                            // exactly as it is.
                            AbstractButton myButton = createSymbolleistenButton(0, 0, bezeichnung, fgColor, bgColor, MumpsHelper.unescapeMacroCommand(MumpsHelper.convertOldBefehl((befehl != null) ? befehl : ""), false), false, false, null, false, true, false, null);
                            addButtonToPrimaereSymbolleiste(myButton);
                        }

                        bezeichnung = npiece;
                    }

                    // Attribute segments before the first '#' are ignored, because bezeichnung is
                    // still null.
                    if (bezeichnung != null) {

                        if (bupiecetyp == '*') {
                            // Only the first digit counts: 1 red, 2 blue, 3 magenta, 4 white, 5
                            // yellow, 6 darker red, 7 and 9 darker blue, and 0, 8 or other digits
                            // black. A non-digit is logged and leaves fgColor unchanged.
                            bucharhilf = npiece.substring(0, 1);
                            try {
                                int colorNumber = Integer.parseInt(bucharhilf);
                                Color color = Color.black;
                                if (colorNumber == 1) {
                                    color = Color.red;
                                }
                                if (colorNumber == 2) {
                                    color = Color.blue;
                                }
                                if (colorNumber == 3) {
                                    color = Color.magenta;
                                }
                                if (colorNumber == 4) {
                                    color = Color.white;
                                }
                                if (colorNumber == 5) {
                                    color = Color.yellow;
                                }
                                if (colorNumber == 6) {
                                    color = Color.red.darker();
                                }
                                if (colorNumber == 7) {
                                    color = Color.blue.darker();
                                }
                                if (colorNumber == 9) {
                                    color = Color.blue.darker();
                                }
                                fgColor = color;
                            } catch (NumberFormatException e) {
                                logger.log(Level.SEVERE, "Fehler beim Parsen von " + bucharhilf, e);
                            }
                        }

                        if (bupiecetyp == '>') {
                            buinthilf = 0;
                            // The digits are read as one decimal number. A non-digit is logged and
                            // adds nothing, though its position is still shifted.
                            for (i = 0; i < npiece.length(); i++) {

                                buinthilf *= 10;

                                try {
                                    buinthilf += Integer.parseInt(npiece.substring(i, i + 1));
                                } catch (NumberFormatException e) {
                                    logger.log(Level.WARNING, "Fehler beim Parsen von " + npiece.substring(i, i + 1), e);
                                }
                            }

                            // The number splits into two-digit red, green and blue parts on a
                            // scale of 0 to 20, each multiplied by 255/20. Example: "201000" gives
                            // 20, 10 and 0, so the color is (255, 127, 0). Parts above 20 give a
                            // value above 255, which Color rejects.
                            int red = buinthilf / 10000;
                            int green = (buinthilf % 10000) / 100;
                            int blue = buinthilf % 100;

                            Color color = new Color(Math.max((Color.white.getRed() * red) / 20, 0), Math.max((Color.white.getGreen() * green) / 20, 0), Math.max((Color.white.getBlue() * blue) / 20, 0));
                            bgColor = color;
                        }

                        if (bupiecetyp == '&') {
                            StringBuilder bubefstr = new StringBuilder();
                            // Each pair of hex digits becomes one char. A trailing odd digit is
                            // dropped, and bad pairs are logged and skipped.
                            for (i = 0; i < (npiece.length() - 1); i = i + 2) {
                                try {
                                    bubefstr.append((char) Integer.parseInt(npiece.substring(i, i + 2), 16));
                                } catch (NumberFormatException e) {
                                    logger.log(Level.WARNING, "Fehler beim Parsen von " + npiece.substring(i, i + 2), e);
                                }
                            }
                            befehl = bubefstr.toString();
                        }
                    }
                }
            }

            buindx1 = buindx2;
        }

        // The last button is created after the loop, because no following '#' triggers it.
        if (bezeichnung != null) {
            AbstractButton myButton = createSymbolleistenButton(0, 0, bezeichnung, fgColor, bgColor, MumpsHelper.unescapeMacroCommand(MumpsHelper.convertOldBefehl((befehl != null) ? befehl : ""), false), false, false, null, false, true, false, null);
            addButtonToPrimaereSymbolleiste(myButton);
        }

        // Symbolleiste's cache is cleared, then overflow is recomputed for the new buttons.
        symbolleiste.clearCache();
        updateSymbolleiste();
    }

    /**
     * Each button is preceded by a drag and drop separator, which ButtonsDragNDrop uses to place a
     * dropped button.
     */
    public void addButtonToPrimaereSymbolleiste(AbstractButton button) {
        ersteSymbolleiste.add(dragNDropSeperator.createSeparator(true));
        ersteSymbolleiste.add(button);
    }

    public void addButtonToSekundaereSymbolleiste(AbstractButton button) {
        zweiteSymbolleiste.add(dragNDropSeperator.createSeparator(false));
        zweiteSymbolleiste.add(button);
    }

    /**
     * Reloads both rows from the toolbar data and reopens the second row of
     * lastSelectedMenuButton. Load errors are only logged.
     */
    public void evabuttonset2() {
        try {
            symbolleiste.setSymbolleiste(false, lastSelectedMenuButton, this);
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "Die Symbolleiste konnte nicht geladen werden: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the second row and its overflow and recomputes first. Then it loads the second row
     * only for IDs of 0 or more, so -1 leaves it empty.
     */
    public void evabuttonset2Secondary(int primaryButtonID) {

        zweiteSymbolleiste.removeAll();
        zweiteSymbolleistePopupPanel.removeAll();
        updateSymbolleiste();

        if (primaryButtonID >= 0) {
            try {
                symbolleiste.setSymbolleiste(true, primaryButtonID, this);
            } catch (MumpsExecuteException | RemoteException e) {
                logger.log(Level.WARNING, "Fehler beim Laden der sekundären Symbolleiste", e);
            }
        }
    }

    /**
     * With an empty first row, neither row is rechecked, so a second row's chevron keeps its last
     * state.
     */
    public void updateSymbolleiste() {
        if (ersteSymbolleiste.getComponentCount() < 1) {
            return;
        }
        handleHiddenButtonsPrimaer();
        handleHiddenButtonsSekundaer();
    }

    /**
     * Empties both rows and both overflow panels, turns the panel menu off and resets the
     * chevrons. A new ButtonGroup keeps the removed toggle buttons from holding on to the
     * selection.
     */
    public void clearSymbolleiste(boolean clearButtonGroup) {
        symbolleistenKontextMenuEnabled = false;
        ersteSymbolleiste.removeAll();
        zweiteSymbolleiste.removeAll();
        ersteSymbolleistePopupPanel.removeAll();
        zweiteSymbolleistePopupPanel.removeAll();
        handleHiddenButtonsPrimaer();
        handleHiddenButtonsSekundaer();

        if (clearButtonGroup) {
            ersteButtonGroup = new ButtonGroup();
        }
    }

    /**
     * Stops a running toolbar load first, so it cannot add buttons to the rows being cleared.
     * symbolleiste must therefore exist, which requires init.
     */
    public void clearSymbolleiste() {
        symbolleiste.cancelSwingWorker();
        if (ersteSymbolleiste != null && zweiteSymbolleiste != null) {
            clearSymbolleiste(true);
        }
    }

    /**
     * Decides which first-row buttons overflow. All buttons move back into the row, and the row is
     * laid out. If any button got zero visible height, the chevron is shown; this narrows the row,
     * so all buttons are counted again. Example: 12 buttons, 10 fit; button 11 is found, the
     * chevron hides button 10 too, and 3 go to the popup.
     */
    private void handleHiddenButtonsPrimaer() {

        hidePrimaereSymbolleistePopup();

        // The chevron is hidden during the check so it does not take width from the row.
        ersteSymbolleisteChevron.setVisible(false);
        ersteSymbolleistePanel.validate();

        // alle Buttons nach Bearbeitung in die Symbolleiste hinzufuegen.
        // danach werden die Buttons den normalen Layoutkonventionen unterworfen.
        for (Component c : ersteSymbolleistePopupPanel.getComponents()) {
            // getComponents returns an array, so removing during the loop does not disturb it.
            // Only buttons move; separators stay in the row.
            if (c instanceof AbstractButton) {
                ersteSymbolleistePopupPanel.remove(c);
                ersteSymbolleiste.add(c);
            }
        }
        ersteSymbolleistePopupPanel.validate();
        ersteSymbolleiste.validate();

        List<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        for (Component c : ersteSymbolleiste.getComponents()) {
            if (c instanceof AbstractButton)
                buttonList.add((AbstractButton) c);
        }

        // pruefen, ob mindestens ein Button nicht sichtbar ist
        List<AbstractButton> invisibleButtonList = new LinkedList<AbstractButton>();
        for (AbstractButton b : buttonList) {
            // A button that FlowLayout placed on a following row lies outside the row's fixed
            // height and has an empty visible rectangle.
            if (b.getVisibleRect().height == 0) {
                invisibleButtonList.add(b);
                // The first check only needs to know whether any button overflows. The full list
                // is built after the chevron has taken its width.
                break;
            }
        }

        ersteSymbolleisteChevron.setVisible(!invisibleButtonList.isEmpty());
        ersteSymbolleistePanel.validate();

        if (!invisibleButtonList.isEmpty()) {
            // ergaenzen um nun auch tatsaechlich alle nicht sichtbaren Komponenten ermittelt zu haben
            invisibleButtonList.clear();
            for (AbstractButton b : buttonList) {
                if (b.getVisibleRect().height == 0) {
                    invisibleButtonList.add(b);
                }
            }
        }

        // The tooltip shows the count even when it is 0 and the chevron is hidden.
        ersteSymbolleisteChevron.setToolTipText(invisibleButtonList.size() + " weitere Buttons");

        // Moving buttons into the popup panel removes them from the row, since a component has
        // only one parent.
        for (AbstractButton b : invisibleButtonList) {
            ersteSymbolleistePopupPanel.add(b);
        }
        ersteSymbolleistePopupPanel.validate();
        ersteSymbolleiste.validate();
        ersteSymbolleiste.repaint();
    }

    /**
     * Second-row copy of handleHiddenButtonsPrimaer, using the second row's panels, chevron and
     * popup.
     */
    private void handleHiddenButtonsSekundaer() {

        hideSekundaereSymbolleistePopup();

        zweiteSymbolleisteChevron.setVisible(false);
        zweiteSymbolleistePanel.validate();

        // alle Buttons nach Bearbeitung in die Symbolleiste hinzufuegen.
        // danach werden die Buttons den normalen Layoutkonventionen unterworfen.
        for (Component c : zweiteSymbolleistePopupPanel.getComponents()) {
            if (c instanceof AbstractButton) {
                zweiteSymbolleistePopupPanel.remove(c);
                zweiteSymbolleiste.add(c);
            }
        }
        zweiteSymbolleistePopupPanel.validate();
        zweiteSymbolleiste.validate();

        List<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        for (Component c : zweiteSymbolleiste.getComponents()) {
            if (c instanceof AbstractButton) {
                buttonList.add((AbstractButton) c);
            }
        }

        // pruefen, ob mindestens ein Button nicht sichtbar ist
        List<AbstractButton> invisibleButtonList = new LinkedList<AbstractButton>();
        for (AbstractButton b : buttonList) {
            if (b.getVisibleRect().height == 0) {
                invisibleButtonList.add(b);
                break;
            }
        }

        zweiteSymbolleisteChevron.setVisible(!invisibleButtonList.isEmpty());
        zweiteSymbolleistePanel.validate();

        if (!invisibleButtonList.isEmpty()) {
            // ergaenzen um nun auch tatsaechlich alle nicht sichtbaren Komponenten ermittelt zu haben
            invisibleButtonList.clear();
            for (AbstractButton b : buttonList) {
                if (b.getVisibleRect().height == 0) {
                    invisibleButtonList.add(b);
                }
            }
        }

        zweiteSymbolleisteChevron.setToolTipText(invisibleButtonList.size() + " weitere Buttons");

        for (AbstractButton b : invisibleButtonList) {
            zweiteSymbolleistePopupPanel.add(b);
        }
        zweiteSymbolleistePopupPanel.validate();
        zweiteSymbolleiste.validate();
        zweiteSymbolleistePanel.repaint();
    }

    /**
     * A hidden Popup is not shown again, so the reference is cleared and the next chevron click
     * builds a new one. The chevron is always deselected, even when no popup was open.
     */
    private void hidePrimaereSymbolleistePopup() {
        if (ersteSymbolleistePopup != null) {
            ersteSymbolleistePopup.hide();
            ersteSymbolleistePopup = null;
        }
        ersteSymbolleisteChevron.setSelected(false);
    }

    private void hideSekundaereSymbolleistePopup() {
        if (zweiteSymbolleistePopup != null) {
            zweiteSymbolleistePopup.hide();
            zweiteSymbolleistePopup = null;
        }
        zweiteSymbolleisteChevron.setSelected(false);
    }

    /**
     * Top-level menus have no parent; getDoppelpfeilMenu collects them into the menu bar array.
     * createSubMenus needs these fields to be set first.
     */
    private void createMenu() {
        bearbeitenMenu = createMenu(null, "Bearbeiten", KeyEvent.VK_B);
        patientMenu = createMenu(null, "Patient", KeyEvent.VK_P);
        formularMenu = createMenu(null, "Formular", KeyEvent.VK_F);
        abrechnungMenu = createMenu(null, "Abrechnung", KeyEvent.VK_A);
        statistikMenu = createMenu(null, "Statistik", KeyEvent.VK_S);
        extrasMenu = createMenu(null, "Extras", KeyEvent.VK_X);
        verwaltungMenu = createMenu(null, "Verwaltung", KeyEvent.VK_V);
        externMenu = createMenu(null, "Extern", KeyEvent.VK_T);
        createSubMenus();
    }

    /**
     * Builds every submenu and item. Each item gets its command string through createMenuItem and
     * may be added to the groups that evamenuset, evapatient and evabmenuset switch. Group
     * membership decides which server flag disables an entry, so moving items between groups
     * changes behavior.
     */
    private void createSubMenus() {


        // *****bearbeitenMenu*****

        JMenuItem kopierenMenuItem = createMenuItem(bearbeitenMenu, "Kopieren", "\u001bOGa0;0Z", KeyEvent.VK_K);
        // The six Bearbeiten items are added to their group in this exact order, which is the
        // character order evabmenuset expects. Their commands have no prefix, so actionPerformed
        // writes them to the terminal exactly as stored.
        kopierenMenuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-copy"));
        bearbeitenMenuGroup.add(kopierenMenuItem);

        JMenuItem ausschneidenMenuItem = createMenuItem(bearbeitenMenu, "Ausschneiden", "\u001bOGa1;0Z", KeyEvent.VK_A);
        ausschneidenMenuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-cut"));
        bearbeitenMenuGroup.add(ausschneidenMenuItem);

        JMenuItem loeschenMenuItem = createMenuItem(bearbeitenMenu, "Löschen", "\u001bOGa2;0Z", KeyEvent.VK_L);
        loeschenMenuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-delete"));
        bearbeitenMenuGroup.add(loeschenMenuItem);

        JMenuItem einfuegenMenuItem = createMenuItem(bearbeitenMenu, "Einfügen", "\u001bOGA0;0Z", KeyEvent.VK_E);
        einfuegenMenuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-paste"));
        bearbeitenMenuGroup.add(einfuegenMenuItem);

        bearbeitenMenu.addSeparator();

        JMenuItem allesMarkierenMenuItem = createMenuItem(bearbeitenMenu, "Alles Markieren", "\u001bOGA1;0Z", KeyEvent.VK_M);
        allesMarkierenMenuItem.setIcon(Icons.getImageIcon("16", "actions", "edit-select-all"));
        bearbeitenMenuGroup.add(allesMarkierenMenuItem);

        bearbeitenMenu.addSeparator();

        JMenuItem druckenMenuItem = createMenuItem(bearbeitenMenu, "Drucken", "\u001bOGD0;0Z", KeyEvent.VK_D);
        druckenMenuItem.setIcon(Icons.getImageIcon("16", "actions", "document-print"));
        bearbeitenMenuGroup.add(druckenMenuItem);


        // *****patientMenu*****

        createMenuItem(patientMenu, "Neu", "EVAMESS$$S", KeyEvent.VK_N);
        // Patient search is handled in the client by the patient search dialog, not sent as text.
        createMenuItem(patientMenu, "Suchen", "INTERNALCOMMAND$$PATIENTSUCHEN", KeyEvent.VK_S);
        createMenuItem(patientMenu, "Suchen per KVK", "EVAMESS$$P", KeyEvent.VK_K);
        patientKVK = createMenu(patientMenu, "KVK", KeyEvent.VK_V);
        // Items that need a patient are added to evaPatientMenuGroup here. Neu, Suchen and KVK
        // stay active without a patient.
        evaPatientMenuGroup.add(createMenuItem(patientMenu, "Löschen", "EVAMESS$$KILL *", KeyEvent.VK_L));
        evaPatientMenuGroup.add(patientKarteikarten = createMenu(patientMenu, "Karteikarten", KeyEvent.VK_A));

        patientMenu.addSeparator();

        evaPatientMenuGroup.add(createMenuItem(patientMenu, "Stammdaten", "EVAMESS$$K S", KeyEvent.VK_T));
        evaPatientMenuGroup.add(patientFalldaten = createMenu(patientMenu, "Falldaten", KeyEvent.VK_F));
        evaPatientMenuGroup.add(patientLeistungsziffern = createMenu(patientMenu, "Leistungsziffern", KeyEvent.VK_I));
        evaPatientMenuGroup.add(patientLeistungsziffernPrivat = createMenu(patientMenu, "Leistungsziffern Privat", KeyEvent.VK_P));
        evaPatientMenuGroup.add(patientLeistungsziffernKostenvoranschlag = createMenu(patientMenu, "Leistungsziffern Kostenvoranschlag", KeyEvent.VK_C));
        evaPatientMenuGroup.add(patientLeistungsziffernBG = createMenu(patientMenu, "Leistungsziffern BG", KeyEvent.VK_B));
        evaPatientMenuGroup.add(createMenuItem(patientMenu, "Leistungsübersicht", "EVAMESS$$SLP", KeyEvent.VK_E));

        patientMenu.addSeparator();

        // Wartezimmer and the appointment entries depend on the module flags at positions 8 and 7
        // of evamenuset, not on the patient flag.
        wartezimmerMenuGroup.add(patientWartezimmer = createMenu(patientMenu, "Wartezimmer", KeyEvent.VK_W));

        terminMenuGroup.add(patientTermin = createMenu(patientMenu, "Termin", KeyEvent.VK_R));
        terminMenuGroup.add(patientWiedervorlage = createMenu(patientMenu, "Wiedervorlage", KeyEvent.VK_D));
        terminMenuGroup.add(createMenuItem(patientMenu, "Recall", "EVAMESS$$Recall", KeyEvent.VK_C));

        patientMenu.addSeparator();

        evaPatientMenuGroup.add(createMenuItem(patientMenu, "Ambulante Operationen", "EVAMESS$$AO", KeyEvent.VK_O));
        // Radiologie is switched by evamenuset position 11, and by evapatient only while
        // radiologieok is true.
        radiologieMenuGroup.add(patientRadiologie = createMenu(patientMenu, "Radiologie", KeyEvent.VK_G));
        evaPatientMenuGroup.add(patientLaufzettel = createMenu(patientMenu, "Laufzettel", KeyEvent.VK_Z));
        // Laborzuordnung follows the labor group and, through labordfueok, the patient flag.
        laborMenuGroup.add(patientLaborzuordnung = createMenu(patientMenu, "Laborzuordnung", KeyEvent.VK_U));
        createMenuItem(patientMenu, "ePA (elektronische Patientenakte)", "EVAMESS$$EPA", KeyEvent.VK_P);

        //Patient.KVK
        evaPatientMenuGroup.add(createMenuItem(patientKVK, "Abgleich per KVK", "EVAMESS$$ABGLEICH", KeyEvent.VK_A));
        createMenuItem(patientKVK, "KVK-Inhalt lesen", "EVAMESS$$KVK", KeyEvent.VK_L);
        evaPatientMenuGroup.add(patientKVKEingeleseneKVKDaten = createMenu(patientKVK, "Eingelesene Daten", KeyEvent.VK_E));
        createMenuItem(patientKVKEingeleseneKVKDaten, "Anzeigen", "EVAMESS$$M KVK", KeyEvent.VK_A);
        createMenuItem(patientKVKEingeleseneKVKDaten, "Löschen", "EVAMESS$$K KVK", KeyEvent.VK_L);

        //Patient.Karteikarten
        createMenuItem(patientKarteikarten, "Hauptkarten/Nebenkarten", "EVAMESS$$FALL", KeyEvent.VK_H);
        createMenuItem(patientKarteikarten, "Geschwister/Verwandte", "EVAMESS$$G", KeyEvent.VK_G);

        //Patient.Falldaten
        patientFalldatenGesamt = createMenu(patientFalldaten, "Gesamt", KeyEvent.VK_G);
        createMenuItem(patientFalldatenGesamt, "Bearbeiten", "EVAMESS$$K F", KeyEvent.VK_B);
        createMenuItem(patientFalldatenGesamt, "Anzeigen", "EVAMESS$$M F", KeyEvent.VK_A);
        createMenuItem(patientFalldatenGesamt, "Drucken", "EVAMESS$$L F", KeyEvent.VK_D);

        patientFalldatenKrankenblatt = createMenu(patientFalldaten, "Krankenblatt", KeyEvent.VK_K);
        createMenuItem(patientFalldatenKrankenblatt, "Bearbeiten", "EVAMESS$$K KB", KeyEvent.VK_B);
        createMenuItem(patientFalldatenKrankenblatt, "Anzeigen", "EVAMESS$$M KB", KeyEvent.VK_A);

        patientFalldaten.addSeparator();

        patientFalldatenDiagnosen = createMenu(patientFalldaten, "Diagnosen", KeyEvent.VK_D);
        // These items open the entry dialog. "ICD" and "D" get the titles "Diagnosen ICD-Code" and
        // "Diagnosen"; other types like "DP" use the type as the title.
        createMenuItem(patientFalldatenDiagnosen, "Neuer ICD-Eintrag", NEUEREINTRAGSTRING + "ICD", KeyEvent.VK_I);
        createMenuItem(patientFalldatenDiagnosen, "Neuer Text-Eintrag", NEUEREINTRAGSTRING + "D", KeyEvent.VK_T);
        createMenuItem(patientFalldatenDiagnosen, "Bearbeiten", "EVAMESS$$K D ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenDiagnosen, "Anzeigen", "EVAMESS$$M D", KeyEvent.VK_A);
        createMenuItem(patientFalldatenDiagnosen, "Drucken", "EVAMESS$$L D", KeyEvent.VK_D);

        patientFalldatenDauerdiagnosen = createMenu(patientFalldaten, "Dauerdiagnosen", KeyEvent.VK_U);
        // "ICDD" becomes "DD" in the written entry, the same type that the text entry below uses.
        createMenuItem(patientFalldatenDauerdiagnosen, "Neuer ICD-Eintrag", NEUEREINTRAGSTRING + "ICDD", KeyEvent.VK_T);
        createMenuItem(patientFalldatenDauerdiagnosen, "Neuer Text-Eintrag", NEUEREINTRAGSTRING + "DD", KeyEvent.VK_T);
        createMenuItem(patientFalldatenDauerdiagnosen, "Bearbeiten", "EVAMESS$$K DD ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenDauerdiagnosen, "Anzeigen", "EVAMESS$$M DD", KeyEvent.VK_A);
        createMenuItem(patientFalldatenDauerdiagnosen, "Drucken", "EVAMESS$$L DD", KeyEvent.VK_D);

        patientFalldatenDiagnosenPrivat = createMenu(patientFalldaten, "Diagnosen Privat", KeyEvent.VK_P);
        createMenuItem(patientFalldatenDiagnosenPrivat, "Neuer Text-Eintrag", NEUEREINTRAGSTRING + "DP", KeyEvent.VK_N);
        createMenuItem(patientFalldatenDiagnosenPrivat, "Bearbeiten", "EVAMESS$$K DP ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenDiagnosenPrivat, "Anzeigen", "EVAMESS$$M DP", KeyEvent.VK_A);
        createMenuItem(patientFalldatenDiagnosenPrivat, "Drucken", "EVAMESS$$L DP", KeyEvent.VK_D);

        patientFalldatenDauerdiagnosenPrivat = createMenu(patientFalldaten, "Dauerdiagnosen Privat", KeyEvent.VK_I);
        createMenuItem(patientFalldatenDauerdiagnosenPrivat, "Neuer Text-Eintrag", NEUEREINTRAGSTRING + "DDP", KeyEvent.VK_T);
        createMenuItem(patientFalldatenDauerdiagnosenPrivat, "Bearbeiten", "EVAMESS$$K DDP ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenDauerdiagnosenPrivat, "Anzeigen", "EVAMESS$$M DDP", KeyEvent.VK_A);
        createMenuItem(patientFalldatenDauerdiagnosenPrivat, "Drucken", "EVAMESS$$L DDP", KeyEvent.VK_D);

        patientFalldatenDiagnosenBG = createMenu(patientFalldaten, "Diagnosen BG", KeyEvent.VK_G);
        createMenuItem(patientFalldatenDiagnosenBG, "Neuer Text-Eintrag", NEUEREINTRAGSTRING + "DB", KeyEvent.VK_N);
        createMenuItem(patientFalldatenDiagnosenBG, "Bearbeiten", "EVAMESS$$K DB ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenDiagnosenBG, "Anzeigen", "EVAMESS$$M DB", KeyEvent.VK_A);
        createMenuItem(patientFalldatenDiagnosenBG, "Drucken", "EVAMESS$$L DB", KeyEvent.VK_D);

        patientFalldatenDauerdiagnosenBG = createMenu(patientFalldaten, "Dauerdiagnosen BG", KeyEvent.VK_S);
        createMenuItem(patientFalldatenDauerdiagnosenBG, "Neuer Text-Eintrag", NEUEREINTRAGSTRING + "DDB", KeyEvent.VK_T);
        createMenuItem(patientFalldatenDauerdiagnosenBG, "Bearbeiten", "EVAMESS$$K DDB ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenDauerdiagnosenBG, "Anzeigen", "EVAMESS$$M DDB", KeyEvent.VK_A);
        createMenuItem(patientFalldatenDauerdiagnosenBG, "Drucken", "EVAMESS$$L DDB", KeyEvent.VK_D);

        patientFalldaten.addSeparator();

        patientFalldatenAnamnesen = createMenu(patientFalldaten, "Anamnesen", KeyEvent.VK_A);
        createMenuItem(patientFalldatenAnamnesen, "Neuer Eintrag", NEUEREINTRAGSTRING + "A", KeyEvent.VK_N);
        createMenuItem(patientFalldatenAnamnesen, "Bearbeiten", "EVAMESS$$K A ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenAnamnesen, "Anzeigen", "EVAMESS$$M A", KeyEvent.VK_A);
        createMenuItem(patientFalldatenAnamnesen, "Drucken", "EVAMESS$$L A", KeyEvent.VK_D);

        patientFalldatenBefunde = createMenu(patientFalldaten, "Befunde", KeyEvent.VK_B);
        createMenuItem(patientFalldatenBefunde, "Neuer Eintrag", NEUEREINTRAGSTRING + "B", KeyEvent.VK_N);
        createMenuItem(patientFalldatenBefunde, "Bearbeiten", "EVAMESS$$K B ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenBefunde, "Anzeigen", "EVAMESS$$M B", KeyEvent.VK_A);
        createMenuItem(patientFalldatenBefunde, "Drucken", "EVAMESS$$L B", KeyEvent.VK_D);

        patientFalldatenMedikamente = createMenu(patientFalldaten, "Medikamente", KeyEvent.VK_M);
        createMenuItem(patientFalldatenMedikamente, "Bearbeiten", "EVAMESS$$K ME ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenMedikamente, "Anzeigen", "EVAMESS$$M ME", KeyEvent.VK_A);
        createMenuItem(patientFalldatenMedikamente, "Drucken", "EVAMESS$$L ME", KeyEvent.VK_D);

        patientFalldatenTherapie = createMenu(patientFalldaten, "Therapie", KeyEvent.VK_T);
        createMenuItem(patientFalldatenTherapie, "Neuer Eintrag", NEUEREINTRAGSTRING + "T", KeyEvent.VK_N);
        createMenuItem(patientFalldatenTherapie, "Bearbeiten", "EVAMESS$$K T ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenTherapie, "Anzeigen", "EVAMESS$$M T", KeyEvent.VK_A);
        createMenuItem(patientFalldatenTherapie, "Drucken", "EVAMESS$$L T", KeyEvent.VK_D);

        patientFalldatenNotizen = createMenu(patientFalldaten, "Notizen", KeyEvent.VK_N);
        createMenuItem(patientFalldatenNotizen, "Neuer Eintrag", NEUEREINTRAGSTRING + "N", KeyEvent.VK_N);
        createMenuItem(patientFalldatenNotizen, "Bearbeiten", "EVAMESS$$K N ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenNotizen, "Anzeigen", "EVAMESS$$M N", KeyEvent.VK_A);
        createMenuItem(patientFalldatenNotizen, "Drucken", "EVAMESS$$L N", KeyEvent.VK_D);

        patientFalldatenLabor = createMenu(patientFalldaten, "Labor", KeyEvent.VK_L);
        createMenuItem(patientFalldatenLabor, "Neuer Eintrag", NEUEREINTRAGSTRING + "LA", KeyEvent.VK_N);
        createMenuItem(patientFalldatenLabor, "Bearbeiten", "EVAMESS$$K LA ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenLabor, "Anzeigen", "EVAMESS$$M LA", KeyEvent.VK_A);
        createMenuItem(patientFalldatenLabor, "Drucken", "EVAMESS$$L LA", KeyEvent.VK_D);

        patientFalldatenLaborblatt = createMenu(patientFalldaten, "Laborblatt", KeyEvent.VK_O);
        createMenuItem(patientFalldatenLaborblatt, "Bearbeiten", "EVAMESS$$K LABOR", KeyEvent.VK_B);
        createMenuItem(patientFalldatenLaborblatt, "Anzeigen", "EVAMESS$$M LABOR", KeyEvent.VK_A);
        createMenuItem(patientFalldatenLaborblatt, "Drucken", "EVAMESS$$L LABOR", KeyEvent.VK_D);

        patientFalldatenMarcumar = createMenu(patientFalldaten, "Marcumarpass", KeyEvent.VK_S);
        createMenuItem(patientFalldatenMarcumar, "Anzeigen", "EVAMESS$$MPASS", KeyEvent.VK_A);

        patientFalldatenCave = createMenu(patientFalldaten, "Cave", KeyEvent.VK_C);
        createMenuItem(patientFalldatenCave, "Neuer Eintrag", NEUEREINTRAGSTRING + "C", KeyEvent.VK_N);
        createMenuItem(patientFalldatenCave, "Bearbeiten", "EVAMESS$$K C ?", KeyEvent.VK_B);
        createMenuItem(patientFalldatenCave, "Anzeigen", "EVAMESS$$M C", KeyEvent.VK_A);
        createMenuItem(patientFalldatenCave, "Drucken", "EVAMESS$$L C", KeyEvent.VK_D);

        //Patient.Leistungs...
        createMenuItem(patientLeistungsziffern, "Neu", NEUEREINTRAGSTRING + "Q", KeyEvent.VK_N);
        createMenuItem(patientLeistungsziffern, "Bearbeiten", "EVAMESS$$K Q", KeyEvent.VK_B);
        createMenuItem(patientLeistungsziffern, "Anzeigen", "EVAMESS$$M Q", KeyEvent.VK_A);
        createMenuItem(patientLeistungsziffern, "Drucken", "EVAMESS$$L Q", KeyEvent.VK_D);

        createMenuItem(patientLeistungsziffernPrivat, "Neu", NEUEREINTRAGSTRING + "QP", KeyEvent.VK_N);
        createMenuItem(patientLeistungsziffernPrivat, "Bearbeiten", "EVAMESS$$K QP", KeyEvent.VK_B);
        createMenuItem(patientLeistungsziffernPrivat, "Anzeigen", "EVAMESS$$M QP", KeyEvent.VK_A);
        createMenuItem(patientLeistungsziffernPrivat, "Drucken", "EVAMESS$$L QP", KeyEvent.VK_D);

        createMenuItem(patientLeistungsziffernKostenvoranschlag, "Neu", NEUEREINTRAGSTRING + "QPK", KeyEvent.VK_N);
        createMenuItem(patientLeistungsziffernKostenvoranschlag, "Bearbeiten", "EVAMESS$$K QPK", KeyEvent.VK_B);
        createMenuItem(patientLeistungsziffernKostenvoranschlag, "Anzeigen", "EVAMESS$$M QPK", KeyEvent.VK_A);
        createMenuItem(patientLeistungsziffernKostenvoranschlag, "Drucken", "EVAMESS$$L QPK", KeyEvent.VK_D);

        createMenuItem(patientLeistungsziffernBG, "Neu", NEUEREINTRAGSTRING + "QB", KeyEvent.VK_N);
        createMenuItem(patientLeistungsziffernBG, "Bearbeiten", "EVAMESS$$K QB", KeyEvent.VK_B);
        createMenuItem(patientLeistungsziffernBG, "Anzeigen", "EVAMESS$$M QB", KeyEvent.VK_A);
        createMenuItem(patientLeistungsziffernBG, "Drucken", "EVAMESS$$L QB", KeyEvent.VK_D);

        //Patient.Wartezimmer

        evaPatientMenuGroup.add(createMenuItem(patientWartezimmer, "Patient eintragen", "EVAMESS$$WZ", KeyEvent.VK_E));
        // Entering and removing a patient need a patient; showing the waiting room does not.
        evaPatientMenuGroup.add(createMenuItem(patientWartezimmer, "Patient streichen", "EVAMESS$$K WZ", KeyEvent.VK_S));
        createMenuItem(patientWartezimmer, "Anzeigen", "EVAMESS$$M WZ", KeyEvent.VK_A);

        //Patient.Termin
        createMenuItem(patientTermin, "Terminverwaltung", "EVAMESS$$TMV", KeyEvent.VK_T);
        createMenuItem(patientTermin, "Terminauskunft", "EVAMESS$$TA", KeyEvent.VK_A);
        patientTerminTerminplan = createMenu(patientTermin, "Terminplan", KeyEvent.VK_P);
        patientTerminFreieTermine = createMenu(patientTermin, "Freie Termine", KeyEvent.VK_F);

        patientTermin.addSeparator();

        // Only the patient-specific appointment actions join evaPatientMenuGroup; group
        // appointment setup stays active.
        evaPatientMenuGroup.add(createMenuItem(patientTermin, "Umwandeln der Termine von temporären Patienten", "EVAMESS$$TNRZUPNR", KeyEvent.VK_Z));
        evaPatientMenuGroup.add(createMenuItem(patientTermin, "Termin für Behandlungsfolgen vergeben", "EVAMESS$$TMF", KeyEvent.VK_B));

        patientTermin.addSeparator();

        createMenuItem(patientTermin, "Gruppentermine vorbelegen", "EVAMESS$$GTERM", KeyEvent.VK_G);
        createMenuItem(patientTermin, "Gruppentermine löschen", "EVAMESS$$K GTERM", KeyEvent.VK_R);
        createMenuItem(patientTermin, "Gruppentermine anzeigen", "EVAMESS$$M GTERM", KeyEvent.VK_U);

        patientTermin.addSeparator();

        evaPatientMenuGroup.add(createMenuItem(patientTermin, "Gruppentermin vergeben", "EVAMESS$$GTM", KeyEvent.VK_V));
        evaPatientMenuGroup.add(createMenuItem(patientTermin, "Gruppentermin-Behandlungsfolge", "EVAMESS$$GTMF", KeyEvent.VK_H));

        createMenuItem(patientTerminTerminplan, "Anzeigen", "EVAMESS$$M TM", KeyEvent.VK_A);
        createMenuItem(patientTerminTerminplan, "Drucken", "EVAMESS$$L TM", KeyEvent.VK_D);

        createMenuItem(patientTerminFreieTermine, "Anzeigen", "EVAMESS$$M TF", KeyEvent.VK_A);
        createMenuItem(patientTerminFreieTermine, "Drucken", "EVAMESS$$L TF", KeyEvent.VK_D);

        //Patient.Wiedervorlage

        evaPatientMenuGroup.add(createMenuItem(patientWiedervorlage, "Wiedervorlagetermin vergeben", "EVAMESS$$WV", KeyEvent.VK_V));
        createMenuItem(patientWiedervorlage, "Wiedervorlageliste", "EVAMESS$$WVL", KeyEvent.VK_L);
        createMenuItem(patientWiedervorlage, "Wiedervorlageschreiben", "EVAMESS$$WVS", KeyEvent.VK_V);

        //Patient.Radiologie

        patientRadiologieRadiologie = createMenu(patientRadiologie, "Radiologie", KeyEvent.VK_R);
        patientRadiologieNuklear = createMenu(patientRadiologie, "Nuklear", KeyEvent.VK_N);
        patientRadiologieSonographie = createMenu(patientRadiologie, "Sonographie", KeyEvent.VK_S);
        patientRadiologieLabor = createMenu(patientRadiologie, "Labor", KeyEvent.VK_L);
        patientRadiologieEKG = createMenu(patientRadiologie, "EKG", KeyEvent.VK_E);

        createMenuItem(patientRadiologieRadiologie, "Leistung vordefinieren", "EVAMESS$$RVDL", KeyEvent.VK_V);
        createMenuItem(patientRadiologieRadiologie, "Leistung abrechnen", "EVAMESS$$QR", KeyEvent.VK_A);

        createMenuItem(patientRadiologieNuklear, "Leistung vordefinieren", "EVAMESS$$NVDL", KeyEvent.VK_V);
        createMenuItem(patientRadiologieNuklear, "Leistung abrechnen", "EVAMESS$$QN", KeyEvent.VK_A);

        createMenuItem(patientRadiologieSonographie, "Leistung vordefinieren", "EVAMESS$$SVDL", KeyEvent.VK_V);
        createMenuItem(patientRadiologieSonographie, "Leistung abrechnen", "EVAMESS$$QS", KeyEvent.VK_A);

        createMenuItem(patientRadiologieLabor, "Leistung vordefinieren", "EVAMESS$$LVDL", KeyEvent.VK_V);
        createMenuItem(patientRadiologieLabor, "Leistung abrechnen", "EVAMESS$$QL", KeyEvent.VK_A);

        createMenuItem(patientRadiologieEKG, "Leistung vordefinieren", "EVAMESS$$EVDL", KeyEvent.VK_V);
        createMenuItem(patientRadiologieEKG, "Leistung abrechnen", "EVAMESS$$QE", KeyEvent.VK_A);

        //Patient.Laufzettel
        createMenuItem(patientLaufzettel, "Anzeigen", "EVAMESS$$M Z", KeyEvent.VK_A);
        createMenuItem(patientLaufzettel, "Drucken", "EVAMESS$$L Z", KeyEvent.VK_D);
        createMenuItem(patientLaufzettel, "Standardeinstellung", "EVAMESS$$M ZS", KeyEvent.VK_S);

        //Patient.Laborzuordnung
        createMenuItem(patientLaborzuordnung, "Neu", "EVAMESS$$LDZ", KeyEvent.VK_N);
        createMenuItem(patientLaborzuordnung, "Anzeigen", "EVAMESS$$M LDZ", KeyEvent.VK_A);


        // *****formularMenu*****

        evaPatientMenuGroup.add(createMenuItem(formularMenu, "Formularkopf", "EVAMESS$$V", KeyEvent.VK_K));
        evaPatientMenuGroup.add(createMenuItem(formularMenu, "Suche Formular", "EVAMESS$$F ?", KeyEvent.VK_S));
        evaPatientMenuGroup.add(createMenuItem(formularMenu, "Vorbereitete Formulare", "EVAMESS$$F", KeyEvent.VK_F));

        formularMenu.addSeparator();

        // Each form submenu joins the patient group, so a missing patient disables the whole
        // submenu at once.
        evaPatientMenuGroup.add(formularRezept = createMenu(formularMenu, "Rezept", KeyEvent.VK_R));
        evaPatientMenuGroup.add(formularAbrechnungsscheine = createMenu(formularMenu, "Abrechnungsscheine", KeyEvent.VK_A));
        evaPatientMenuGroup.add(formularArbeitsunfähigkeit = createMenu(formularMenu, "Arbeitsunfähigkeit", KeyEvent.VK_U));
        evaPatientMenuGroup.add(formularKrankengeld = createMenu(formularMenu, "Krankengeld", KeyEvent.VK_N));
        evaPatientMenuGroup.add(formularHeilmittelverordnung = createMenu(formularMenu, "Heilmittelverordnung", KeyEvent.VK_H));
        evaPatientMenuGroup.add(formularVerordnung = createMenu(formularMenu, "Verordnung", KeyEvent.VK_E));

        formularMenu.addSeparator();

        evaPatientMenuGroup.add(formularBG = createMenu(formularMenu, "BG", KeyEvent.VK_B));
        evaPatientMenuGroup.add(formularDUV = createMenu(formularMenu, "DALE-UV", KeyEvent.VK_D));
        evaPatientMenuGroup.add(formularPsychotherapie = createMenu(formularMenu, "Psychotherapie", KeyEvent.VK_P));
        evaPatientMenuGroup.add(formularRehabilitation = createMenu(formularMenu, "Rehabilitation", KeyEvent.VK_I));
        evaPatientMenuGroup.add(formularSoziotherapie = createMenu(formularMenu, "Soziotherapie", KeyEvent.VK_Z));

        formularMenu.addSeparator();

        // menu (sonstige Formulare)
        evaPatientMenuGroup.add(formularSonstige = createMenu(formularMenu, "Sonstige Formulare", KeyEvent.VK_O));

        // menu (HzV Formulare)
        evaPatientMenuGroup.add(formularHZVMenu = createMenu(formularMenu, "HzV-Formulare", KeyEvent.VK_V));

        formularMenu.addSeparator();

        evaPatientMenuGroup.add(formularRentenversicherung = createMenu(formularMenu, "Deutsche Rentenversicherung", KeyEvent.VK_G));

        //formularRezept
        formularRezeptRezept = createMenu(formularRezept, "Rezept", KeyEvent.VK_R);
        formularRezeptPrivatrezept = createMenu(formularRezept, "Privatrezept", KeyEvent.VK_P);
        formularRezeptRezeptTherapie = createMenu(formularRezept, "Rezept Therapie", KeyEvent.VK_T);
        formularRezeptPrivatrezeptTherapie = createMenu(formularRezept, "Privatrezept Therapie", KeyEvent.VK_H);
        formularRezeptBetäubungsmittelrezept = createMenu(formularRezept, "Betäubungsmittelrezept", KeyEvent.VK_B);
        formularRezeptBetäubungsmittelrezeptPrivat = createMenu(formularRezept, "Betäubungsmittelrezept Privat", KeyEvent.VK_M);
        formularRezeptGruenesRezept = createMenu(formularRezept, "Grünes Rezept", KeyEvent.VK_Z);

        // Rezepte-Menues in Array fuer for-Schleife packen
        JMenu[] menus = {formularRezeptRezept, formularRezeptPrivatrezept, formularRezeptRezeptTherapie, formularRezeptPrivatrezeptTherapie, formularRezeptBetäubungsmittelrezept, formularRezeptBetäubungsmittelrezeptPrivat, formularRezeptGruenesRezept};
        // Rezepte-Kuerzel in Array fuer for-Schleife packen
        String[] kuerzel = {"RP", "PRP", "RPT", "PRPT", "RPB", "PRPB", "RPG"};
        // Auslesen der Kuerzel und Erstellen der Menu-Items
        for (int i = 0; i < menus.length; i++) {
            // Each prescription type gets three items from its code. Example: i = 1 with code
            // "PRP" gives "EVAMESS$$PRP", "EVAMESS$$PRP #" and "EVAMESS$$VPRP", labeled with
            // "(PRP)", "(PRP #)" and "(VPRP)".
            createMenuItem(menus[i], "Auswahl Medikamente", "EVAMESS$$" + kuerzel[i], KeyEvent.VK_A);
            createMenuItem(menus[i], "Bearbeiten", "EVAMESS$$" + kuerzel[i] + " #", KeyEvent.VK_B);
            createMenuItem(menus[i], "Wiederholungsrezept", "EVAMESS$$V" + kuerzel[i], KeyEvent.VK_W);
        }
        createMenuItem(formularRezept, "Vordruck Rezept", "EVAMESS$$VR", KeyEvent.VK_D);
        createMenuItem(formularRezept, "Medikamentenplan ", "EVAMESS$$MP", KeyEvent.VK_M);
        createMenuItem(formularRezept, "Sprechstundenbedarf ", "EVAMESS$$SPRECH", KeyEvent.VK_U);

        //formularAbrechnungsscheine
        createMenuItem(formularAbrechnungsscheine, "Abrechnungsschein", "EVAMESS$$ABS", KeyEvent.VK_A);
        createMenuItem(formularAbrechnungsscheine, "Überweisungsschein", "EVAMESS$$UE", KeyEvent.VK_B);
        createMenuItem(formularAbrechnungsscheine, "Überweisungsschein für in-vitro-diagnostische Auftragsleistungen", "EVAMESS$$UEL", KeyEvent.VK_L);
        createMenuItem(formularAbrechnungsscheine, "Anforderungsschein für Laboratoriumsuntersuchungen bei Laborgemeinschaften", "EVAMESS$$M10A", KeyEvent.VK_G);
        createMenuItem(formularAbrechnungsscheine, "Notfallschein", "EVAMESS$$NO", KeyEvent.VK_N);
        createMenuItem(formularAbrechnungsscheine, "Notfall Notarztwagen", "EVAMESS$$NON", KeyEvent.VK_W);
        createMenuItem(formularAbrechnungsscheine, "Vertreterschein", "EVAMESS$$VE", KeyEvent.VK_V);

        //formularArbeitsunfähigkeit
        createMenuItem(formularArbeitsunfähigkeit, "Arbeitsunfähigkeit", "EVAMESS$$AU", KeyEvent.VK_A);
        createMenuItem(formularArbeitsunfähigkeit, "Arbeitsunfähigkeit Kind", "EVAMESS$$AUK", KeyEvent.VK_K);
        createMenuItem(formularArbeitsunfähigkeit, "Bericht für die Krankenkasse bei Fortbestehen der Arbeitsunfähigkeit", "EVAMESS$$M52", KeyEvent.VK_B);

        //formularKrankengeld
        createMenuItem(formularKrankengeld, "Bescheinigung Erkrankung Kind", "EVAMESS$$AUK", KeyEvent.VK_K);

        // Deutsche Rentenversicherung
        createMenuItem(formularRentenversicherung, "Honorarabrechnung für die Deutsche Rentenversicherung", "EVAMESS$$S0050", KeyEvent.VK_O);
        createMenuItem(formularRentenversicherung, "Befundbericht für die Deutsche Rentenversicherung", "EVAMESS$$S0051", KeyEvent.VK_F);
        createMenuItem(formularRentenversicherung, "Zusatzbogen für die onkologische Rehabilitation für S0051", "EVAMESS$$S0052", KeyEvent.VK_Z);
        createMenuItem(formularRentenversicherung, "Honorarabrechnung zum ärztlichen Befundbericht", "EVAMESS$$G0600", KeyEvent.VK_H);
        createMenuItem(formularRentenversicherung, "Befundbericht zum Antrag auf Leistungen zur Rehabilitation von Kindern und Jugendlichen (Kinderrehabilitation)", "EVAMESS$$G0612", KeyEvent.VK_K);
        createMenuItem(formularRentenversicherung, "Ärztlicher Befundbericht zum Rehabilitationsantrag der Rentenversicherung", "EVAMESS$$G1204", KeyEvent.VK_E);
        createMenuItem(formularRentenversicherung, "Ärztlicher Befundbericht bei bösartigen Geschwulstkrankheiten und malignen Systemerkrankungen", "EVAMESS$$G1443", KeyEvent.VK_B);
        createMenuItem(formularRentenversicherung, "Ärztlicher Befundbericht zum Antrag auf Leistungen zur Rehabilitation für Abhängigkeitskranke", "EVAMESS$$G2112", KeyEvent.VK_A);
        createMenuItem(formularRentenversicherung, "Ärztlicher Befundbericht zum Rehabilitationsantrag auf Leistungen zur Teilhabe am Arbeitsleben", "EVAMESS$$G3004", KeyEvent.VK_T);

        //formularHeilmittelverordnung
        createMenuItem(formularHeilmittelverordnung, "Heilmittelverordnungen", "EVAMESS$$HMV", KeyEvent.VK_H);
        createMenuItem(formularHeilmittelverordnung, "Heilmittelverordnung", "EVAMESS$$M13", KeyEvent.VK_I);
        createMenuItem(formularHeilmittelverordnung, "Ergotherapie", "EVAMESS$$HVET", KeyEvent.VK_E);
        createMenuItem(formularHeilmittelverordnung, "Physiotherapie", "EVAMESS$$HVPT", KeyEvent.VK_P);
        createMenuItem(formularHeilmittelverordnung, "Podologische Therapie", "EVAMESS$$HVPO", KeyEvent.VK_O);
        createMenuItem(formularHeilmittelverordnung, "Stimm-, Sprech-, Sprach- und Schlucktherapie", "EVAMESS$$HVST", KeyEvent.VK_S);
        createMenuItem(formularHeilmittelverordnung, "Ernährungstherapie", "EVAMESS$$HVER", KeyEvent.VK_R);
        createMenuItem(formularHeilmittelverordnung, "Verordnung des Kurarztes", "EVAMESS$$HVBK", KeyEvent.VK_V);


        //formularVerordnung
        createMenuItem(formularVerordnung, "Häusliche Krankenpflege", "EVAMESS$$VHK", KeyEvent.VK_H);
        createMenuItem(formularVerordnung, "Krankenhauseinweisung", "EVAMESS$$KH", KeyEvent.VK_K);
        createMenuItem(formularVerordnung, "Krankentransport", "EVAMESS$$VKB", KeyEvent.VK_T);
        createMenuItem(formularVerordnung, "Hörhilfe", "EVAMESS$$OVH", KeyEvent.VK_L);
        createMenuItem(formularVerordnung, "Brille", "EVAMESS$$BV", KeyEvent.VK_R);
        createMenuItem(formularVerordnung, "Brille Privat", "EVAMESS$$PBV", KeyEvent.VK_I);
        createMenuItem(formularVerordnung, "Verordnung spezialisierter ambulanter Palliativversorgung (SAPV)", "EVAMESS$$M63", KeyEvent.VK_Z);
        createMenuItem(formularVerordnung, "Verordnung medizinischer Vorsorge für Mütter oder Väter gemäß § 24 SDB V", "EVAMESS$$M64", KeyEvent.VK_V);
        createMenuItem(formularVerordnung, "Ärztliches Attest Kind zur Verordnung einer medizinischen Vorsorge/Rehabilitation für Mütter oder Väter gemäß §§ 24, 41 SGB V", "EVAMESS$$M65", KeyEvent.VK_A);

        //formularBG
        createMenuItem(formularBG, "Augenarztbericht", "EVAMESS$$F1030", KeyEvent.VK_R);
        createMenuItem(formularBG, "Hals-, Nasen-, Ohren-Arztbericht", "EVAMESS$$F1040", KeyEvent.VK_H);
        createMenuItem(formularBG, "Ärztliche Unfallmeldung", "EVAMESS$$F1050", KeyEvent.VK_U);
        createMenuItem(formularBG, "Auskunft Behandlung", "EVAMESS$$F1100", KeyEvent.VK_A);
        createMenuItem(formularBG, "Verordnung Krankengymnastik", "EVAMESS$$F2400", KeyEvent.VK_Y);
        createMenuItem(formularBG, "Verordnung von Leistungen zur Ergotherapie", "EVAMESS$$F2402", KeyEvent.VK_E);
        createMenuItem(formularBG, "Verordnung von orthopädischen Schuhen und Einlagen", "EVAMESS$$F2404", KeyEvent.VK_O);
        createMenuItem(formularBG, "Verordnung zur Durchführung einer EAP", "EVAMESS$$F2410", KeyEvent.VK_F);
        createMenuItem(formularBG, "Überweisung des D-Arztes/Handchirurgen", "EVAMESS$$F2902", KeyEvent.VK_I);
        createMenuItem(formularBG, "Erstbericht Hautarzt", "EVAMESS$$F6050", KeyEvent.VK_S);
        createMenuItem(formularBG, "Verlaufsbericht Hautarzt", "EVAMESS$$F6052", KeyEvent.VK_L);
        createMenuItem(formularBG, "Ärztliche Anzeige bei Verdacht auf eine Berufskrankheit", "EVAMESS$$F6000", KeyEvent.VK_T);
        createMenuItem(formularBG, "Verordnung zur Durchführung von ABMR/TOR", "EVAMESS$$F2162", KeyEvent.VK_D);
        createMenuItem(formularBG, "Verordnung zur Durchführung einer Komplexen Stationären Rehabilitation (KSR)", "EVAMESS$$F2170", KeyEvent.VK_N);
        createMenuItem(formularBG, "Bericht Carpaltunnel-Syndrom BK-Nr. 2113", "EVAMESS$$BK2113", KeyEvent.VK_B);

        //formularDUV
        createMenuItem(formularDUV, "Durchgangsarztbericht (DABE)", "EVAMESS$$DUV NEU F1000", KeyEvent.VK_D);
        createMenuItem(formularDUV, "Ergänzungsbericht Kopf (KOEB)", "EVAMESS$$DUV NEU F1002", KeyEvent.VK_O);
        createMenuItem(formularDUV, "Ergänzungsbericht Knie (KNEB)", "EVAMESS$$DUV NEU F1004", KeyEvent.VK_K);
        createMenuItem(formularDUV, "Ergänzungsbericht Schulter (SUEB)", "EVAMESS$$DUV NEU F1006", KeyEvent.VK_S);
        createMenuItem(formularDUV, "Ergänzungsbericht schwere Verbrennungen (VEEB)", "EVAMESS$$DUV NEU F1008", KeyEvent.VK_V);
        createMenuItem(formularDUV, "Verlaufsbericht (VERB)", "EVAMESS$$DUV NEU F2100", KeyEvent.VK_L);
        createMenuItem(formularDUV, "Mitteilung Arbeitsfähigkeit/Abschluss besondere Heilbehandlung (MAHB)", "EVAMESS$$DUV NEU F2222", KeyEvent.VK_M);
        // The char '1' used as mnemonic has the same code as KeyEvent.VK_1, so the digit key
        // selects it.
        createMenuItem(formularDUV, "Rechnung für ambulante/stationäre Behandlung R1 (RE13)", "EVAMESS$$DUV NEU F9990", '1');
        createMenuItem(formularDUV, "Rechnung für ambulante/stationäre Behandlung R2 (RE13)", "EVAMESS$$DUV NEU F9992", '2');
        createMenuItem(formularDUV, "Rechnung für ambulante/stationäre Behandlung R3 (RE13)", "EVAMESS$$DUV NEU F9994", '3');

        //formularPsychotherapie
        createMenuItem(formularPsychotherapie, "Überweisung Psychotherapie", "EVAMESS$$UEP", KeyEvent.VK_P);
        createMenuItem(formularPsychotherapie, "Konsiliarbericht", "EVAMESS$$KAP", KeyEvent.VK_K);
        createMenuItem(formularPsychotherapie, "Antrag auf Psychotherapie", "EVAMESS$$PTV1", KeyEvent.VK_N);
        createMenuItem(formularPsychotherapie, "Angaben Therapeut*in", "EVAMESS$$PTV2", KeyEvent.VK_T);
        createMenuItem(formularPsychotherapie, "Unterlagen für das Gutachterverfahren", "EVAMESS$$PTV8", KeyEvent.VK_U);
        createMenuItem(formularPsychotherapie, "Ihre individuelle Information zur Psychotherapeutischen Sprechstunde", "EVAMESS$$PTV11", KeyEvent.VK_I);
        createMenuItem(formularPsychotherapie, "Anzeige der Akutbehandlung", "EVAMESS$$PTV12", KeyEvent.VK_A);
        createMenuItem(formularPsychotherapie, "Leitfaden zum Erstellen des Berichts an die Gutachterin oder den Gutachter", "EVAMESS$$PTV3", KeyEvent.VK_L);
        createMenuItem(formularPsychotherapie, "Information für Patient*in 'Ambulante Psychotherapie in der Gesetzlichen Krankenversicherung'", "EVAMESS$$PTV10", KeyEvent.VK_F);

        //formularRehabilitation
        createMenuItem(formularRehabilitation, "Antrag auf Kostenübernahme für Rehabilitationssport", "EVAMESS$$M56R", KeyEvent.VK_R);
        createMenuItem(formularRehabilitation, "Antrag auf Kostenübernahme für Funktionstraining", "EVAMESS$$M56F", KeyEvent.VK_F);
        createMenuItem(formularRehabilitation, "Beratung zu medizinischer Rehabilitation/Prüfung des zuständigen Rehabilitationsträgers (Muster 61 Teil A)", "EVAMESS$$M61A", KeyEvent.VK_B);
        createMenuItem(formularRehabilitation, "Verordnung von medizinischer Rehabilitation (Muster 61 Teile B-E)", "EVAMESS$$M61B", KeyEvent.VK_V);
        createMenuItem(formularRehabilitation, "Stufenweise Wiedereingliederung in das Erwerbsleben (Wiedereingliederungsplan)", "EVAMESS$$WPLAN", KeyEvent.VK_W);
        createMenuItem(formularRehabilitation, "Ergebnis der Erhebung des Beatmungsentwöhnungs- bzw. Dekanülierungspotenzials gemäß AKI-Richtlinie des G-BA", "EVAMESS$$M62A", KeyEvent.VK_E);
        createMenuItem(formularRehabilitation, "Verordnung außerklinischer Intensivpflege", "EVAMESS$$M62B", KeyEvent.VK_I);
        createMenuItem(formularRehabilitation, "Behandlungsplan (AKI)", "EVAMESS$$M62C", KeyEvent.VK_P);

        //formularSoziotherapie
        createMenuItem(formularSoziotherapie, "Verordnung Soziotherapie gem. § 37a SGB V", "EVAMESS$$M26", '6');
        createMenuItem(formularSoziotherapie, "Soziotherapeutischer Betreuungsplan gem. § 37a SGB V", "EVAMESS$$M27", '7');
        createMenuItem(formularSoziotherapie, "Verordnung bei Überweisung zur Indikationsstellung für Soziotherapie", "EVAMESS$$M28", '8');

        //formularSonstige
        createMenuItem(formularSonstige, "Bescheinigung einer Fehlgeburt, Frühgeburt oder Behinderung des Kindes", "EVAMESS$$M9", KeyEvent.VK_K);
        createMenuItem(formularSonstige, "Berichtsvordruck Gesundheitsuntersuchung", "EVAMESS$$M30", KeyEvent.VK_V);
        createMenuItem(formularSonstige, "Empfehlung zur verhaltensbezogenen Primärprävention gem. § 20 Abs. 5 SGB V", "EVAMESS$$M36", KeyEvent.VK_E);
        createMenuItem(formularSonstige, "Krebsfrüherkennung Zervix-Karzinom", "EVAMESS$$M39", KeyEvent.VK_F);
        createMenuItem(formularSonstige, "Krebsfrüherkennung - Männer", "EVAMESS$$M40", KeyEvent.VK_M);
        createMenuItem(formularSonstige, "Bescheinigung Mutterschaft", "EVAMESS$$BMUD", KeyEvent.VK_B);
        createMenuItem(formularSonstige, "Bescheinigung Arbeitgeber Mutterschaft", "EVAMESS$$BSEA", KeyEvent.VK_W);
        createMenuItem(formularSonstige, "Bescheinigung Beschäftigungsverbot Mutterschaft", "EVAMESS$$BSEB", KeyEvent.VK_A);
        createMenuItem(formularSonstige, "Augenärztliches Zeugnis", "EVAMESS$$AUGAZ", KeyEvent.VK_Z);
        createMenuItem(formularSonstige, "Augenärztliches Gutachten", "EVAMESS$$AUGGZ", KeyEvent.VK_G);
        createMenuItem(formularSonstige, "Zeugnis über augenärztliche Untersuchung", "EVAMESS$$AUGUS", KeyEvent.VK_U);
        createMenuItem(formularSonstige, "Augenfachärztliche Mitteilung", "EVAMESS$$AUGFM", KeyEvent.VK_T);
        createMenuItem(formularSonstige, "Bescheinigung einer schwerwiegenden chronischen Erkrankung gem. § 62 SGB V", "EVAMESS$$M55", KeyEvent.VK_S);
        createMenuItem(formularSonstige, "Patientenerklärung Europäische Krankenversicherung", "EVAMESS$$PEK", KeyEvent.VK_P);

        //formularHZVMenu
        createMenuItem(formularHZVMenu, "AOK - Begleitschreiben Kardiologie", "EVAMESS$$BEGKAR", KeyEvent.VK_K);
        createMenuItem(formularHZVMenu, "AOK - Begleitschreiben Gastroenterologie", "EVAMESS$$BEGGAS", KeyEvent.VK_G);
        createMenuItem(formularHZVMenu, "BKK - Schnellinformation zur Versorgungssteuerung", "EVAMESS$$BKKSIV", KeyEvent.VK_S);
        createMenuItem(formularHZVMenu, "BKK - Anfrage auf Fortbestehen der Arbeitsunfähigkeit", "EVAMESS$$M52B", KeyEvent.VK_A);


        // *****abrechnungMenu*****

        qaAbrechnungMenuGroup.add(abrechnungQuartalsabrechnung = createMenu(abrechnungMenu, "Quartalsabrechnung", KeyEvent.VK_Q));
        // Both private-liquidation menus share plAbrechnungMenuGroup, so evamenuset position 5
        // switches them together. PAD has its own group at position 10.
        plAbrechnungMenuGroup.add(abrechnungPrivatliquidation = createMenu(abrechnungMenu, "Privat-Liquidation", KeyEvent.VK_P));
        padAbrechnungMenuGroup.add(abrechnungPrivatliquidationPAD = createMenu(abrechnungMenu, "Privat-Liquidation PAD", KeyEvent.VK_A));
        plAbrechnungMenuGroup.add(abrechnungKostenvoranschlag = createMenu(abrechnungMenu, "Privat-Liquidation Kostenvoranschlag", KeyEvent.VK_K));
        bgAbrechnungMenuGroup.add(abrechnungBGLiquidation = createMenu(abrechnungMenu, "BG-Liquidation", KeyEvent.VK_B));
        // A13 shares the quarterly group with Quartalsabrechnung and follows evamenuset position
        // 4.
        qaAbrechnungMenuGroup.add(abrechnungA13Liquidation = createMenu(abrechnungMenu, "A13-Liquidation", '1'));

        //Abrechnung.Quartalsabrechnung

        createMenuItem(abrechnungQuartalsabrechnung, "Quartalsabrechnung", "EVAMESS$$QA", KeyEvent.VK_E);
        createMenuItem(abrechnungQuartalsabrechnung, "Ambulante Operationen", "EVAMESS$$AODT", KeyEvent.VK_E);
        createMenuItem(abrechnungQuartalsabrechnung, "Krankenscheinmahnung", "EVAMESS$$KSM", KeyEvent.VK_E);
        abrechnungQuartalsabrechnungNachzuegler = createMenu(abrechnungQuartalsabrechnung, "Nachzügler", KeyEvent.VK_N);

        //Abrechnung.Quartalsabrechnung.Nachzuegler
        evaPatientMenuGroup.add(createMenuItem(abrechnungQuartalsabrechnungNachzuegler, "Schein eintragen", "EVAMESS$$NACHZ", KeyEvent.VK_E));
        createMenuItem(abrechnungQuartalsabrechnungNachzuegler, "Liste", "EVAMESS$$NACHZL", KeyEvent.VK_L);

        //Abrechnung.Privatliquidation

        evaPatientMenuGroup.add(createMenuItem(abrechnungPrivatliquidation, "Privat-Liquidation vorbereiten", "EVAMESS$$PLM", KeyEvent.VK_P));
        evaPatientMenuGroup.add(createMenuItem(abrechnungPrivatliquidation, "Privat-Liquidation drucken", "EVAMESS$$L PL", KeyEvent.VK_D));
        evaPatientMenuGroup.add(createMenuItem(abrechnungPrivatliquidation, "Vorherige Privat-Liquidation", "EVAMESS$$VPL", KeyEvent.VK_V));
        createMenuItem(abrechnungPrivatliquidation, "Abzurechnende Privatpatienten", "EVAMESS$$APR", KeyEvent.VK_A);

        //Abrechnung.Privatliquidation PAD

        evaPatientMenuGroup.add(createMenuItem(abrechnungPrivatliquidationPAD, "PAD vorbereiten", "EVAMESS$$PLD", KeyEvent.VK_V));
        createMenuItem(abrechnungPrivatliquidationPAD, "PAD durchführen", "EVAMESS$$PAD", KeyEvent.VK_D);

        //Abrechnung.Kostenvoranschlag

        evaPatientMenuGroup.add(createMenuItem(abrechnungKostenvoranschlag, "Kostenvoranschlag erstellen", "EVAMESS$$PLK", KeyEvent.VK_P));
        evaPatientMenuGroup.add(createMenuItem(abrechnungKostenvoranschlag, "Kostenvoranschlag drucken", "EVAMESS$$L PLK", KeyEvent.VK_D));

        //Abrechnung.BG-Liquidation

        evaPatientMenuGroup.add(createMenuItem(abrechnungBGLiquidation, "BG-Liquidation vorbereiten", "EVAMESS$$BLM", KeyEvent.VK_B));
        evaPatientMenuGroup.add(createMenuItem(abrechnungBGLiquidation, "BG-Liquidation drucken", "EVAMESS$$L BL", KeyEvent.VK_D));
        evaPatientMenuGroup.add(createMenuItem(abrechnungBGLiquidation, "Vorherige BG-Liquidation", "EVAMESS$$VBL", KeyEvent.VK_V));
        createMenuItem(abrechnungBGLiquidation, "Abzurechnende BG-Patienten", "EVAMESS$$ABG", KeyEvent.VK_A);
        abrechnungBGLiquidation.addSeparator();
        createMenuItem(abrechnungBGLiquidation, "BG-Liquidation für PAD vorbereiten", "EVAMESS$$BLD", KeyEvent.VK_P);

        //Abrechnung.A13-Liquidation

        evaPatientMenuGroup.add(createMenuItem(abrechnungA13Liquidation, "A13-Liquidation vorbereiten", "EVAMESS$$A13R", KeyEvent.VK_V));
        evaPatientMenuGroup.add(createMenuItem(abrechnungA13Liquidation, "A13-Liquidation drucken", "EVAMESS$$L A13R", KeyEvent.VK_D));


        // *****statistikMenu*****

        leistungsStatistik = createMenu(statistikMenu, "Leistungsstatistik", KeyEvent.VK_L);

        createMenuItem(leistungsStatistik, "Alt", "EVAMESS$$SL", KeyEvent.VK_A);
        createMenuItem(leistungsStatistik, "Neu", "EVAMESS$$LS", KeyEvent.VK_N);

        createMenuItem(statistikMenu, "Medikamentenstatistik", "EVAMESS$$MEST", KeyEvent.VK_M);
        createMenuItem(statistikMenu, "Heilmittelstatistik", "EVAMESS$$HEST", KeyEvent.VK_H);
        createMenuItem(statistikMenu, "Altersstatistik", "EVAMESS$$SALTER", KeyEvent.VK_A);
        createMenuItem(statistikMenu, "BG-Statistik", "EVAMESS$$BGST", KeyEvent.VK_B);

        statistikMenu.addSeparator();

        createMenuItem(statistikMenu, "Suchfunktionen", "EVAMESS$$SUCHEN", KeyEvent.VK_S);
        createMenuItem(statistikMenu, "Tagesprotokoll", "EVAMESS$$PROTO", KeyEvent.VK_T);
        createMenuItem(statistikMenu, "Patientenliste drucken", "EVAMESS$$L P", KeyEvent.VK_P);


        // *****extrasMenu*****

        extrasArztbrief = createMenu(extrasMenu, "Arztbrief", KeyEvent.VK_A);
        // Arztbrief forms its own group (evamenuset position 2), while the other letter menus
        // share briefeMenuGroup (position 3).
        arztbriefMenuGroup.add(extrasArztbrief);
        extrasPatientenbrief = createMenu(extrasMenu, "Patientenbrief", KeyEvent.VK_P);
        extrasKassenbrief = createMenu(extrasMenu, "Kassenbrief", KeyEvent.VK_K);
        extrasArbeitgeberbrief = createMenu(extrasMenu, "Arbeitgeberbrief", KeyEvent.VK_R);
        extrasFreierBrief = createMenu(extrasMenu, "Freier Brief", KeyEvent.VK_F);
        extrasWordbrief = createMenu(extrasMenu, "Wordbrief", KeyEvent.VK_W);

        briefeMenuGroup.add(extrasPatientenbrief);
        briefeMenuGroup.add(extrasKassenbrief);
        briefeMenuGroup.add(extrasArbeitgeberbrief);
        briefeMenuGroup.add(extrasFreierBrief);
        briefeMenuGroup.add(extrasWordbrief);

        extrasMenu.addSeparator();

        createMenuItem(extrasMenu, "DMP", "EVAMESS$$DMP", KeyEvent.VK_D);
        createMenuItem(extrasMenu, "Organisierte Krebsfrüherkennung", "EVAMESS$$QSPB", KeyEvent.VK_Q);
        createMenuItem(extrasMenu, "DALE-UV", "EVAMESS$$DUV", KeyEvent.VK_U);

        // Labor-DFÜ is in the labor group and so follows evamenuset position 0 like
        // Laborzuordnung.
        laborMenuGroup.add(createMenuItem(extrasMenu, "Labor-DFÜ", "EVAMESS$$LD", KeyEvent.VK_B));
        // The only item in fibuMenuGroup, switched by evamenuset position 1.
        fibuMenuGroup.add(createMenuItem(extrasMenu, "Finanzbuchhaltung", "EVAMESS$$FIBU", KeyEvent.VK_I));
        createMenuItem(extrasMenu, "Hausarztzentrierte Versorgung", "EVAMESS$$HZV", KeyEvent.VK_Z);
        createMenuItem(extrasMenu, "Heilmittelverordnungen", "EVAMESS$$HMV", KeyEvent.VK_V);
        createMenuItem(extrasMenu, "Arztinformationen", "EVAMESS$$SHOWATI", KeyEvent.VK_N);
        createMenuItem(extrasMenu, "Fax", "EVAMESS$$FAX", KeyEvent.VK_X);
        createMenuItem(extrasMenu, "KV-Connect", "EVAMESS$$KVCONNECT", KeyEvent.VK_C);
        createMenuItem(extrasMenu, "KIM", "EVAMESS$$KIM", KeyEvent.VK_M);
        createMenuItem(extrasMenu, "Anwesenheitsprotokoll", "EVAMESS$$ANWPROTO", KeyEvent.VK_H);
        createMenuItem(extrasMenu, "Telefon-Logbuch", "EVAMESS$$TELLOG", KeyEvent.VK_T);
        createMenuItem(extrasMenu, "Marcumar-Pass", "EVAMESS$$MPASS", KeyEvent.VK_S);
        createMenuItem(extrasMenu, "Medikationsplan", "EVAMESS$$MP", KeyEvent.VK_L);
        createMenuItem(extrasMenu, "Röntgenbuch", "EVAMESS$$RÖBU", KeyEvent.VK_G);

        extrasBarthelIndex = createMenu(extrasMenu, "Barthel-Index", KeyEvent.VK_E);

        extrasZeiterfassung = createMenu(extrasMenu, "Zeiterfassung", KeyEvent.CHAR_UNDEFINED);

        extrasSonstigeFunktionen = createMenu(extrasMenu, "Sonstige Funktionen", KeyEvent.VK_O);

        //Extras.Arztbrief, Extras.Patientenbrief, Extras.Kassenbrief, Extras.Arbeitgeberbrief, Extras.FreierBrief
        JMenu[] menus1 = {extrasArztbrief, extrasPatientenbrief, extrasKassenbrief, extrasArbeitgeberbrief, extrasFreierBrief};
        String[] kuerzel1 = {"ABR", "PBR", "KBR", "AGBR", "FBR"};

        // Every letter menu gets Neu, Bearbeiten and Drucken from its code. Example: i = 2 with
        // "KBR" gives "EVAMESS$$KBR", "EVAMESS$$K KBR" and "EVAMESS$$L KBR". Only indices 0 to 3
        // add Neu and Bearbeiten to the patient group, so Freier Brief works without a patient.
        for (int i = 0; i < menus1.length; i++) {

            JMenuItem neu = createMenuItem(menus1[i], "Neu", "EVAMESS$$" + kuerzel1[i], KeyEvent.VK_N);
            JMenuItem bearbeiten = createMenuItem(menus1[i], "Bearbeiten", "EVAMESS$$K " + kuerzel1[i], KeyEvent.VK_B);
            createMenuItem(menus1[i], "Drucken", "EVAMESS$$L " + kuerzel1[i], KeyEvent.VK_D);

            if ((i == 0) || (i == 1) || (i == 2) || (i == 3)) {
                evaPatientMenuGroup.add(neu);
                evaPatientMenuGroup.add(bearbeiten);
            }
        }

        //Extras.FreierBrief

        createMenuItem(extrasFreierBrief, "Adressen", "EVAMESS$$FA", KeyEvent.VK_A);

        //Extras.Wordbrief

        createMenuItem(extrasWordbrief, "Neu", "EVAMESS$$BR", KeyEvent.VK_N);
        createMenuItem(extrasWordbrief, "Bearbeiten", "EVAMESS$$K BR", KeyEvent.VK_B);
        createMenuItem(extrasWordbrief, "Anzeigen", "EVAMESS$$L BR", KeyEvent.VK_A);

        //Extras.Sonstige Funktionen

        etikettenDruckMenuGroup.add(createMenuItem(extrasSonstigeFunktionen, "Etikettendruck", "EVAMESS$$L ETI", KeyEvent.VK_E));
        createMenuItem(extrasSonstigeFunktionen, "Erinnerungsschreiben", "EVAMESS$$ERI", KeyEvent.VK_R);
        createMenuItem(extrasSonstigeFunktionen, "Textgruppen kopieren", "EVAMESS$$TGDUP", KeyEvent.VK_T);
        createMenuItem(extrasSonstigeFunktionen, "Löschfunktionen", "EVAMESS$$LÖ", KeyEvent.VK_L);
        createMenuItem(extrasSonstigeFunktionen, "Drucker-Spooler", "EVAMESS$$SP", KeyEvent.VK_D);
        // createMenuItem shows the rest after the prefix in brackets, so this label reads
        // "Befehlsketten ($ ?)".
        createMenuItem(extrasSonstigeFunktionen, "Befehlsketten", "EVAMESS$$$ ?", KeyEvent.VK_B);
        createMenuItem(extrasSonstigeFunktionen, "Mainzer Stadienmodell der Schmerz-Chronifizierung", "EVAMESS$$MPSS", KeyEvent.VK_M);
        createMenuItem(extrasSonstigeFunktionen, "CHADS VASc-Score", "EVAMESS$$CHADS", KeyEvent.VK_C);
        createMenuItem(extrasSonstigeFunktionen, "FIB4-Score", "EVAMESS$$FIB4", KeyEvent.VK_F);

        //Extras.Barthel-Index
        createMenuItem(extrasBarthelIndex, "Barthel-Index", "EVAMESS$$BARTHEL", KeyEvent.VK_B);
        createMenuItem(extrasBarthelIndex, "TimedUp&Go", "EVAMESS$$TIMEDUP", KeyEvent.VK_T);
        createMenuItem(extrasBarthelIndex, "Demenz-Screening", "EVAMESS$$DEMENZ", KeyEvent.VK_D);

        //Extras.Zeiterfassung
        createMenuItem(extrasZeiterfassung, "Administratoransicht", "EVAMESS$$ZERF ADMIN", KeyEvent.VK_A);
        createMenuItem(extrasZeiterfassung, "Benutzeransicht", "EVAMESS$$ZERF", KeyEvent.VK_Z);
        createMenuItem(extrasZeiterfassung, "Stechuhr", "EVAMESS$$STUHR", KeyEvent.VK_S);


        // *****verwaltungMenu*****

        verwaltungSystem = createMenu(verwaltungMenu, "System", KeyEvent.VK_S);
        verwaltungMenu.addSeparator();
        createMenuItem(verwaltungMenu, "Überweisende Ärzte", "EVAMESS$$UA", KeyEvent.VK_B);
        createMenuItem(verwaltungMenu, "Arbeitgeber", "EVAMESS$$AG", KeyEvent.VK_A);
        createMenuItem(verwaltungMenu, "Krankenkassen", "EVAMESS$$KK", KeyEvent.VK_K);
        createMenuItem(verwaltungMenu, "Kontaktverwaltung", "EVAMESS$$KONTAKT", KeyEvent.VK_V);
        verwaltungMenu.addSeparator();
        createMenuItem(verwaltungMenu, "Medikamente", "EVAMESS$$MDB", KeyEvent.VK_M);
        createMenuItem(verwaltungMenu, "ICD", "EVAMESS$$ICD", KeyEvent.VK_I);
        createMenuItem(verwaltungMenu, "Praxisgebühr", "EVAMESS$$PG", KeyEvent.VK_P);
        createMenuItem(verwaltungMenu, "Gebührenordnungen", "EVAMESS$$GO", KeyEvent.VK_G);
        createMenuItem(verwaltungMenu, "Gebühren-Codes", "EVAMESS$$QC", KeyEvent.VK_C);
        verwaltungMenu.addSeparator();
        createMenuItem(verwaltungMenu, "Textbausteine", "EVAMESS$$TEXTE", KeyEvent.VK_T);
        createMenuItem(verwaltungMenu, "Textschlüssel", "EVAMESS$$TX", KeyEvent.VK_S);
        createMenuItem(verwaltungMenu, "Textkurzeingaben", "EVAMESS$$TGK", KeyEvent.VK_E);
        createMenuItem(verwaltungMenu, "Fragelisten", "EVAMESS$$FRA", KeyEvent.VK_F);
        createMenuItem(verwaltungMenu, "Ortskürzel", "EVAMESS$$ORTK", KeyEvent.VK_O);
        createMenuItem(verwaltungMenu, "Wörterbuch", "EVAMESS$$WB", KeyEvent.VK_W);
        createMenuItem(verwaltungMenu, "Patientenlisten", "EVAMESS$$PAL", KeyEvent.VK_L);

        //Verwaltung.System
        createMenuItem(verwaltungSystem, "Systemfunktionen", "EVAMESS$$PRM", KeyEvent.VK_F);
        createMenuItem(verwaltungSystem, "Update", "EVAMESS$$UPDATE", KeyEvent.VK_U);
        verwaltungSystemParameter = createMenu(verwaltungSystem, "Parameter", KeyEvent.VK_P);

        //Verwaltung.System.Parameter
        createMenuItem(verwaltungSystemParameter, "Formulare", "EVAMESS$$FORM", KeyEvent.VK_F);
        createMenuItem(verwaltungSystemParameter, "BG-Formulare", "EVAMESS$$FJUS", KeyEvent.VK_B);
        createMenuItem(verwaltungSystemParameter, "Sonstige Formulare", "EVAMESS$$FGEN", KeyEvent.VK_S);
        createMenuItem(verwaltungSystemParameter, "Privat-Liquidation", "EVAMESS$$PLPRM", KeyEvent.VK_P);

        verwaltungSystemParameter.addSeparator();

        createMenuItem(verwaltungSystemParameter, "Arztbrief", "EVAMESS$$ABPRM", KeyEvent.VK_A);
        createMenuItem(verwaltungSystemParameter, "Patientenbrief", "EVAMESS$$PBPRM", KeyEvent.VK_I);
        createMenuItem(verwaltungSystemParameter, "Kassenbrief", "EVAMESS$$KBPRM", KeyEvent.VK_K);
        createMenuItem(verwaltungSystemParameter, "Arbeitgeberbrief", "EVAMESS$$AGBPRM", KeyEvent.VK_G);

        verwaltungSystemParameter.addSeparator();

        createMenuItem(verwaltungSystemParameter, "Termine", "EVAMESS$$TMPRM", KeyEvent.VK_T);
        createMenuItem(verwaltungSystemParameter, "Etiketten", "EVAMESS$$ETIPRM", KeyEvent.VK_E);
        createMenuItem(verwaltungSystemParameter, "Untersuchungsfolgen", "EVAMESS$$UFOPRM", KeyEvent.VK_U);
        createMenuItem(verwaltungSystemParameter, "Radiologie", "EVAMESS$$RADPRM", KeyEvent.VK_R);
        createMenuItem(verwaltungSystemParameter, "Überweisungsträger", "EVAMESS$$UWTPRM", KeyEvent.VK_W);


        //*****externMenu*****

        externEVAArchiv = createMenu(externMenu, "EVA Archiv", KeyEvent.VK_E);
        externPraxisausweis = createMenu(externMenu, "Praxisausweis", KeyEvent.VK_P);
        externTIKonnektor = createMenu(externMenu, "TI-Konnektor", KeyEvent.VK_T);
        externKartenBestellen = createMenu(externMenu, "Karten bestellen", KeyEvent.VK_K);

        // SpeechMagic is the only entry of its group and follows evamenuset position 12.
        speechmagicMenuGroup.add(externSpeechMagic = createMenu(externMenu, "SpeechMagic", KeyEvent.VK_S));

        createMenuItem(externMenu, "Impfmodul", "EVAMESS$$IMPFDOC", KeyEvent.VK_I);
        createMenuItem(externMenu, "ImpfDocNE", "EVAMESS$$IMPFDOCNE", KeyEvent.VK_M);

        //Extern.EVAArchiv
        createMenuItem(externEVAArchiv, "Starten", "INTERNALCOMMAND$$ARCHIV", KeyEvent.VK_S);
        createMenuItem(externEVAArchiv, "Patient aufrufen", "INTERNALCOMMAND$$ARCHIVE", KeyEvent.VK_P);
        createMenuItem(externEVAArchiv, "Dokumente anzeigen", "EVAMESS$$ARCHIVD", KeyEvent.VK_D);

        //Extern.Praxisausweis
        createMenuItem(externPraxisausweis, "PIN verifizieren", "EVAMESS$$PIN", KeyEvent.VK_P);

        //Extern.TIKonnektor
        createMenuItem(externTIKonnektor, "Verbindung zur TI abfragen", "EVAMESS$$TISTATUS", KeyEvent.VK_V);
        createMenuItem(externTIKonnektor, "Ablaufdaten anzeigen", "EVAMESS$$TIABLAUF", KeyEvent.VK_A);
        createMenuItem(externTIKonnektor, "Konnektor neu starten", "EVAMESS$$TINEUSTART", KeyEvent.VK_N);
        createMenuItem(externTIKonnektor, "Firmware-Update installieren", "EVAMESS$$TIUPDATE", KeyEvent.VK_U);
        createMenuItem(externTIKonnektor, "Ablaufende Karten bei DGN", "EVAMESS$$TIDGN", KeyEvent.VK_D);
        createMenuItem(externTIKonnektor, "Kartenleser und Zubehör bei DGN bestellen", "EVAMESS$$TIDGN SHOP", KeyEvent.VK_Z);

        final String mediSignURI = "https://www.software-vendor.example/telematikinfrastruktur/medisign/";
        //Extern.Karten bestellen
        createMenuItem(externKartenBestellen, "SMC-B (MediSign)", "EVAMESS$$AUFRUF " + mediSignURI, KeyEvent.VK_S);
        createMenuItem(externKartenBestellen, "HBA (MediSign)", "EVAMESS$$AUFRUF " + mediSignURI, KeyEvent.VK_H);
        createMenuItem(externKartenBestellen, "SMC-KT (DGN)", "EVAMESS$$TIDGN", KeyEvent.VK_K);

        //Extern.SpeechMagic
        evaPatientMenuGroup.add(createMenuItem(externSpeechMagic, "Rekorder", "EVAMESS$$REK", KeyEvent.VK_R));
        createMenuItem(externSpeechMagic, "Diktatliste", "EVAMESS$$DIK", KeyEvent.VK_D);
    }

    /**
     * Erzeugt ein Menü für Hauptmenüeinträge sowie für Untermenüs
     * @param parent Hauptmenü
     * @param name Name
     * @param mnemonic KeyEvent
     * @return Menü
     */
    private JMenu createMenu(JMenu parent, String name, int mnemonic) {
        // With a null parent the menu stays unattached, which is how the top-level menus are made.
        JMenu menu = new JMenu(name);
        menu.setMnemonic(mnemonic);

        if (parent != null) {
            parent.add(menu);
        }
        return menu;
    }

    /**
     * Erstellt MenuItems für alle Befehle
     * @param menu Menu
     * @param name Name, der auf dem Button angezeigt werden soll
     * @param evaBefehl Befehl
     * @param mnemonic Mnemonic des MenuItems
     * @return MenuItem
     */
    private JMenuItem createMenuItem(JMenu menu, String name, String evaBefehl, int mnemonic) {
        
        // Every item uses this panel as its listener and stores its command in befehlsHashMap, so
        // actionPerformed can route it.
        String itemName;
        
        // Commands with the EVAMESS prefix show their rest in brackets. Example: "Stammdaten" with
        // "EVAMESS$$K S" is labeled "Stammdaten (K S)". Dialog and internal commands keep the
        // plain name.
        if (evaBefehl.startsWith(EVAMESSSTRING)) {
            itemName = name + " (" + evaBefehl.substring(EVAMESSSTRING.length()) + ")";
        } else {
            itemName = name;
        }
        
        JMenuItem item = new JMenuItem(itemName);
        menu.add(item);
        item.setMnemonic(mnemonic);
        item.addActionListener(this);
        befehlsHashMap.put(item, evaBefehl);
        
        return item;
    }

    /**
     * Five buttons in a centered row with no gaps. Each uses this panel as its listener, and
     * actionPerformed tells them apart by reference.
     */
    private void createBottomPanel() {

        bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        // F7, F8 and F9 call sendFKey with 7, 8 and 9. Their tooltips name the key, since the
        // icons do not.
        f7Button = new JButton(Icons.getImageIcon("16", "actions", "go-previous-view-page"));
        f7Button.addActionListener(this);
        f7Button.setToolTipText("F7");
        bottomPanel.add(f7Button);

        f8Button = new JButton(Icons.getImageIcon("16", "actions", "go-next-view-page"));
        f8Button.addActionListener(this);
        f8Button.setToolTipText("F8");
        bottomPanel.add(f8Button);

        f9Button = new JButton(Icons.getImageIcon("16", "actions", "document-save"));
        f9Button.setToolTipText("F9");
        f9Button.addActionListener(this);
        bottomPanel.add(f9Button);

        abbruchButton = new JButton(Icons.getImageIcon("16", "actions", "application-exit"));
        abbruchButton.setToolTipText("Abbruch");
        abbruchButton.addActionListener(this);
        bottomPanel.add(abbruchButton);

        // Starts unselected with the unlocked icon; clicks and activateNumButton keep it in step
        // with terminalFrame.numlock.
        numButton = new JToggleButton(Icons.getImageIcon("16", "status", "object-unlocked"));
        numButton.setToolTipText("Numlock");
        numButton.addActionListener(this);
        bottomPanel.add(numButton);
    }

    /**
     * Sets the open menu button ID without reloading the second row. evabuttonset2 uses the stored
     * value on its next load.
     */
    public void setLastSelectedMenuButton(int lastSelectedMenuButton) {
        this.lastSelectedMenuButton = lastSelectedMenuButton;
    }

    /**
     * Returns the row panel itself, so callers see buttons moved to the overflow popup as missing
     * from it.
     */
    public JPanel getZweiteSymbolleiste() {
            return zweiteSymbolleiste;
    }

    public JPanel getErsteSymbolleiste() {
            return ersteSymbolleiste;
    }
}
