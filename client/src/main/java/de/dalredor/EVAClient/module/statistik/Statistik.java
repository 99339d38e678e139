/*
 * Connects the statistics module to the host client and turns menu clicks into dialogs. The host
 * is expected to call init first, which stores the client interface and connector, builds the
 * title, checks the login and loads the parameter sets. After that, createGUI builds the main
 * panel, getMenu builds a Statistiken menu and an Extras menu, and postShow opens the sidebar and
 * may start a statistic right away. Every menu item reports to actionPerformed, which picks a
 * helper by the clicked item and passes it a period name. Each helper highlights a sidebar button,
 * opens a create or chooser dialog, and then resets the button. Parameter maps, result maps and
 * the service-statistic table model live in static fields that any class can read.
 */
package de.dalredor.EVAClient.module.statistik;

import static de.dalredor.EVAClient.module.statistik.util.Constants.*;

import com.jidesoft.pivot.AggregateTableModel;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.statistik.gui.dialog.CreateStatisticDialog;
import de.dalredor.EVAClient.module.statistik.gui.dialog.OptionsDialog;
import de.dalredor.EVAClient.module.statistik.gui.dialog.StatisticChooserDialog;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.gui.panels.Sidebar;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Plugin entry point for the statistics module: builds the menus, routes menu clicks to the
 * create, output and comparison dialogs, and holds module-wide data in static fields so that
 * panels and dialogs can read it without a reference to this instance.
 */
public class Statistik implements EVAClientGUIPlugin, ActionListener {

    /**
     * Per-user preferences node, so settings stored here are separate for each OS user.
     */
    public static final Preferences PREFS = Preferences.userRoot().node("/de/dalredor/EVAClient/Statistik");

    /**
     * Static, so the last init call sets the client for every instance and for all classes that
     * read Statistik.evaClient.
     */
    public static EVAClientInterface evaClient;

    /**
     * Set by init and passed on to MainPanel in createGUI. That is the only place in this class
     * that uses it.
     */
    private EVAConnector connector;

    private Logger logger;

    /**
     * Created in createGUI from this plugin, the client and the connector. getPanel returns it to
     * the host.
     */
    private MainPanel mainPanel;

    /**
     * Holds the value of evaClient.getUCI() taken in init. init throws when that value is null or
     * empty, so once init has completed, the create dialogs always receive a non-empty string.
     */
    private String uci;

    /**
     * Set once in init from the host's title string. getTitle returns null if init has not run.
     */
    private String title;

    /**
     * Font size factor from the host client, read once in init. Changes in the host after init are
     * not picked up.
     */
    public static float skalierung;

    /**
     * Parameter set "SLNEU". Each loadParams call replaces it, and postShow reads its "START"
     * entry.
     */
    public static TreeMap<String, String> lsParams;

    /**
     * Parameter set "HEST", loaded in init and public so other classes can read it without a
     * reference to this plugin.
     */
    public static TreeMap<String, String> hestParams;

    /**
     * Parameter set "LSALLG", loaded in init together with the other two sets.
     */
    public static TreeMap<String, String> generalParams;

    /**
     * This class never assigns this map or any of the maps and totals below it. Each one stays
     * null until code elsewhere sets it through the public static field.
     */
    public static Map<String, Integer> akzFallMap;

    public static Map<String, Integer> bsFallMap;

    public static Map<String, Double> akzEbmNumericMap;

    public static Map<String, Double> arztEbmNumericMap;

    public static Map<String, Double> bsEbmNumericMap;

    public static Map<String, Double> bsGoaeGesamtsummeMap;

    public static Map<String, Double> bsStornoMap;

    public static Map<String, Double> akzGoaeGesamtsummeMap;

    public static Map<String, Double> akzStornoMap;

    public static Map<String, Double> akzGoaePunkteSummeMap;

    public static Map<String, Integer> akzGoaeAnzahlZifferMap;

    public static Double goaeGesamtsummeGross;

    public static Double goaeStornoGesamt;

    public static Double absoluteGesamtsummeGross;

    private static ArrayList<KeyValue> lsColumnsVisible = new ArrayList<>();

    private static ArrayList<KeyValue> lsColumnsOrder = new ArrayList<>();

    /**
     * Starts as an empty mutable list, so addLsTableColumnName works before any setter call.
     * setLsTableColumnNames can swap in a different list at any time.
     */
    public static List<String> lsTableColumnNames = new ArrayList<>();

    /**
     * Null until setLsTableModel is called. This class only stores the model and never reads it.
     */
    public static AggregateTableModel lsTableModel;

    /**
     * The two top-level menus that getMenu returns, in the order mStatistik first and mExtras
     * second.
     */
    private JMenu mStatistik;

    private JMenu mExtras;

    private JMenu mLS;

    private JMenu mMEST;

    private JMenu mHEST;

    private JMenu mSALTER;

    private JMenu mBG;

    private JMenu mStatistikErstellen;

    private JMenu mAusgabeLS;

    private JMenu mVergleich;

    private JMenu mAusgabeFallstatistik;

    private JMenu mAusgabeZeitprofile;

    /**
     * Items for creating a service statistic, one per period. Each routes to erstellenLS with Tag,
     * Monat, Quartal, Jahr or Zeitraum.
     */
    private JMenuItem iErstellenTag;

    private JMenuItem iErstellenMonat;

    private JMenuItem iErstellenQuartal;

    private JMenuItem iErstellenJahr;

    private JMenuItem iErstellenZeitraum;

    /**
     * Output items for a service statistic. They route to ausgabeLS with the same five period
     * names.
     */
    private JMenuItem iAusgabeTag;

    private JMenuItem iAusgabeMonat;

    private JMenuItem iAusgabeQuartal;

    private JMenuItem iAusgabeJahr;

    private JMenuItem iAusgabeZeitraum;

    /**
     * Comparison items. They route to ausgabeVergleich with the same five period names.
     */
    private JMenuItem iVergleichTag;

    private JMenuItem iVergleichMonat;

    private JMenuItem iVergleichQuartal;

    private JMenuItem iVergleichJahr;

    private JMenuItem iVergleichZeitraum;

    /**
     * Case-statistic output items. Only a month and a quarter item exist, and both route to
     * ausgabeFS.
     */
    private JMenuItem iFallstatistikMonat;

    private JMenuItem iFallstatistikQuartal;

    private JMenuItem iZeitprofileTag;

    private JMenuItem iZeitprofileQuartal;

    private JMenuItem iAusgabeHMVHVV;

    private JMenuItem iKooperationsfaktor;

    private JMenuItem iLaborbudgetEBM;

    private JMenuItem iHitlistePatienten;

    private JMenu mHESTErstellen;

    private JMenu mHESTAusgeben;

    private JMenu mHESTVOS;

    private JMenuItem iHESTErstellenQuartal;

    private JMenuItem iHESTErstellenJahr;

    private JMenuItem iHESTAusgebenQuartal;

    private JMenuItem iHESTAusgebenJahr;

    /**
     * Prescription-statistic items of the remedies menu. They route to ausgabeHEST with Quartal,
     * Jahr or Zeitraum.
     */
    private JMenuItem iVOSQuartal;

    private JMenuItem iVOSJahr;

    private JMenuItem iVOSZeitraum;

    /**
     * The only entry of the Extras menu. It opens the options dialog.
     */
    private JMenuItem iSettings;

    /**
     * Always reports that the plugin may close, whatever autosave is, and saves nothing first.
     */
    @Override
    public boolean close(boolean autosave) {
        return true;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void save() {
    }

    @Override
    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * Builds a new menu tree on every call and overwrites all menu and item fields with the new
     * objects. Earlier trees keep working only as far as actionPerformed still matches their
     * items.
     */
    @Override
    public JMenu[] getMenu() {
        //        create the plugin menu (create a menubar if you need more than one menu)
        mStatistik = new JMenu("Statistiken");
        // Alt+S opens the statistics menu, and Alt+R below opens Extras.
        mStatistik.setMnemonic(KeyEvent.VK_S);
        /*****************
         * Leistungs-Statistik
         ******************/
        mLS = new JMenu("Leistungs-Statistik");
        mLS.setIcon(LS_ICON_SMALL);
        // The create, output, comparison and case submenus are filled first and attached to mLS
        // further down, once all their items exist.
        mStatistikErstellen = new JMenu("Statistik erstellen");
        mStatistikErstellen.setIcon(STATISTIK_ERSTELLEN_ICON_SMALL);
        // createMenuItem registers this plugin as listener and appends the item, so the submenu
        // lists day, month, quarter, year and period in call order.
        iErstellenTag = createMenuItem("Tagesstatistik", CALENDAR_DAY_ICON_SMALL, mStatistikErstellen);
        iErstellenMonat = createMenuItem("Monatsstatistik", CALENDAR_MONTH_ICON_SMALL, mStatistikErstellen);
        iErstellenQuartal = createMenuItem("Quartalsstatistik", CALENDAR_QUARTER_ICON_SMALL, mStatistikErstellen);
        iErstellenJahr = createMenuItem("Jahresstatistik", CALENDAR_YEAR_ICON_SMALL, mStatistikErstellen);
        iErstellenZeitraum = createMenuItem("Zeitraumstatistik", CALENDAR_TIMEPERIOD_ICON_SMALL, mStatistikErstellen);

        mAusgabeLS = new JMenu("Ausgabe Leistungs-Statistik");
        mAusgabeLS.setIcon(AUSGABE_LS_ICON);
        iAusgabeTag = createMenuItem("Tagesstatistik", CALENDAR_DAY_ICON_SMALL, mAusgabeLS);
        iAusgabeMonat = createMenuItem("Monatsstatistik", CALENDAR_MONTH_ICON_SMALL, mAusgabeLS);
        iAusgabeQuartal = createMenuItem("Quartalsstatistik", CALENDAR_QUARTER_ICON_SMALL, mAusgabeLS);
        iAusgabeJahr = createMenuItem("Jahresstatistik", CALENDAR_YEAR_ICON_SMALL, mAusgabeLS);
        iAusgabeZeitraum = createMenuItem("Zeitraumstatistik", CALENDAR_TIMEPERIOD_ICON_SMALL, mAusgabeLS);

        mVergleich = new JMenu("Statistikvergleich");
        mVergleich.setIcon(COMPARE_ICON);
        iVergleichTag = createMenuItem("Tagesstatistik", CALENDAR_DAY_ICON_SMALL, mVergleich);
        iVergleichMonat = createMenuItem("Monatsstatistik", CALENDAR_MONTH_ICON_SMALL, mVergleich);
        iVergleichQuartal = createMenuItem("Quartalsstatistik", CALENDAR_QUARTER_ICON_SMALL, mVergleich);
        iVergleichJahr = createMenuItem("Jahresstatistik", CALENDAR_YEAR_ICON_SMALL, mVergleich);
        iVergleichZeitraum = createMenuItem("Zeitraumstatistik", CALENDAR_TIMEPERIOD_ICON_SMALL, mVergleich);

        mAusgabeFallstatistik = new JMenu("Ausgabe Fallstatistik");
        mAusgabeFallstatistik.setIcon(AUSGABE_FS_ICON);
        iFallstatistikMonat = createMenuItem("Monatsstatikstik", CALENDAR_MONTH_ICON_SMALL, mAusgabeFallstatistik);
        iFallstatistikQuartal = createMenuItem("Quartalsstatikstik", CALENDAR_QUARTER_ICON_SMALL, mAusgabeFallstatistik);

        mAusgabeZeitprofile = new JMenu("Ausgabe Zeitprofile");
        // These two items are built without createMenuItem, so they carry no icon. The listener is
        // added by hand instead.
        iZeitprofileTag = new JMenuItem("Tagesstatistik");
        iZeitprofileTag.addActionListener(this);
        iZeitprofileQuartal = new JMenuItem("Quartalsstatistik");
        iZeitprofileQuartal.addActionListener(this);
        mAusgabeZeitprofile.add(iZeitprofileTag);
        mAusgabeZeitprofile.add(iZeitprofileQuartal);

        // With a null menu the item is created but not attached to any menu.
        iAusgabeHMVHVV = createMenuItem("Budget HVM/HVV", HVM_HVV_ICON, null);
        iAusgabeHMVHVV.addActionListener(this);

        iKooperationsfaktor = new JMenuItem("Ausgabe Kooperationsfaktor");
        iKooperationsfaktor.addActionListener(this);

        iLaborbudgetEBM = new JMenuItem("Laborbudget EB;");
        iLaborbudgetEBM.addActionListener(this);

        iHitlistePatienten = new JMenuItem("Hitliste der umsatzstärksten Patienten");
        iHitlistePatienten.addActionListener(this);

        // The order of these add calls sets the order inside Leistungs-Statistik: create, output,
        // comparison, then case statistics.
        mLS.add(mStatistikErstellen);
        mLS.add(mAusgabeLS);
        mLS.add(mVergleich);
        mLS.add(mAusgabeFallstatistik);

        mLS.addActionListener(this);

        /*****************
         * Medikamenten-Statistik
         ******************/
        mMEST = new JMenu("Medikamenten-Statistik");
        mMEST.setIcon(MEST_ICON_SMALL);

        /*****************
         * Heilmittel-Statistik
         ******************/
        mHEST = new JMenu("Heilmittel-Statistik");
        mHEST.setIcon(HEST_ICON_SMALL);

        mHESTErstellen = new JMenu("Statistik erstellen");
        mHESTErstellen.setIcon(STATISTIK_ERSTELLEN_ICON_SMALL);
        iHESTErstellenQuartal = createMenuItem("Quartalsstatistik", CALENDAR_QUARTER_ICON_SMALL, mHESTErstellen);
        iHESTErstellenJahr = createMenuItem("Jahresstatistik", CALENDAR_YEAR_ICON_SMALL, mHESTErstellen);

        mHESTAusgeben = new JMenu("Statistik ausgeben");
        mHESTAusgeben.setIcon(AUSGABE_LS_ICON);
        iHESTAusgebenQuartal = createMenuItem("Quartalsstatistik", CALENDAR_QUARTER_ICON_SMALL, mHESTAusgeben);
        iHESTAusgebenJahr = createMenuItem("Jahresstatistik", CALENDAR_YEAR_ICON_SMALL, mHESTAusgeben);

        // The prescription submenu holds quarter, year and period items. Its items have icons and
        // listeners from createMenuItem.
        mHESTVOS = new JMenu("Verordnungsstatistik");
        mHESTVOS.setIcon(HEST_ICON_SMALL);
        iVOSQuartal = createMenuItem("Quartalsstatistik", CALENDAR_QUARTER_ICON_SMALL, mHESTVOS);
        iVOSJahr = createMenuItem("Jahresstatistik", CALENDAR_YEAR_ICON_SMALL, mHESTVOS);
        iVOSZeitraum = createMenuItem("Zeitraumstatistik", CALENDAR_TIMEPERIOD_ICON_SMALL, mHESTVOS);

        mHEST.add(mHESTVOS);

        /*****************
         * Alters-Statistik
         ******************/
        mSALTER = new JMenu("Alters-Statistik");
        mSALTER.setIcon(SALTER_ICON_SMALL);

        /*****************
         * BG-Statistik
         ******************/
        mBG = new JMenu("BG-Statistik");
        mBG.setIcon(BG_ICON_SMALL);

        /*****************
         * Add JMenu to Statistiken menu
         ******************/
        mStatistik.add(mLS);
        mStatistik.add(mMEST);
        mStatistik.add(mHEST);
        mStatistik.add(mSALTER);
        mStatistik.add(mBG);

        /*****************
         * Extras Menu
         ******************/
        mExtras = new JMenu("Extras");
        mExtras.setMnemonic(KeyEvent.VK_R);

        iSettings = new JMenuItem("Einstellungen", SETTINGS_ICON_SMALL);
        iSettings.addActionListener(this);

        mExtras.add(iSettings);

        // The host receives the statistics menu at index 0 and Extras at index 1.
        JMenu[] menus = {mStatistik, mExtras};
        return menus;
    }

    @Override
    public JPanel getBottomPanel() {
        return null;
    }

    @Override
    public void createGUI() throws Exception {
        // The connector is only set in init, so init has to run before createGUI. Until createGUI
        // runs, getPanel returns null.
        mainPanel = new MainPanel(this, evaClient, connector);
    }

    /**
     * init passes this false value to getTitleString when it builds the title.
     */
    @Override
    public boolean isPatientRelated() {
        return false;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Declares the plugin as a panel rather than a dialog. This matches getDialog returning null
     * and getPanel returning mainPanel.
     */
    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    @Override
    public void postShow() {
        // Expands the west panel and the Leistungs-Statistik section before the possible automatic
        // start, so both are open when the panel first shows.
        MainPanel.westSidePanel.collapse(false);
        Sidebar.leistungsStatistik.collapse(false);

        // Requires init to have run first, since lsParams is filled there. The "SLNEU" parameter
        // set must contain "START"; only the value "J" creates a statistic as soon as the panel is
        // shown.
        if (lsParams.get("START").equals("J")) {
            MainPanel.getCenterPanel().createOnStart();
        }
    }

    /**
     * The order of steps matters. The client is stored first because every later step reads it,
     * and loadParams runs last, so the parameter maps are only loaded after the login check has
     * passed.
     */
    @Override
    public void init(EVAClientInterface clientInterface, EVAConnector con, Logger log, String parameters)
            throws Exception {
        // This is a static assignment, so every class sees this client from here on, even if the
        // login check below throws.
        evaClient = clientInterface;
        connector = con;
        logger = log;

        // evaClient must be assigned before this call, because the title is built by the host
        // client.
        title = evaClient.getTitleString(isPatientRelated(), getPluginName());

        /*****************
         * Benötigte Werte abholen
         ******************/
        if (evaClient.getUCI() == null || evaClient.getUCI().isEmpty() || evaClient.getEIO() <= 0) {
            // Thrown when getUCI is null or empty, or when getEIO is zero or negative. evaClient,
            // connector, logger and title are already set at that point, but uci, skalierung and
            // the parameter maps keep their earlier values.
            throw new MumpsExecuteException("Login-Vorgang noch nicht abgeschlossen, bitte erst danach in das Nachrichtenmodul wechseln!");
        } else {
            uci = evaClient.getUCI();
        }

        /*****************
         * Skalierung
         ******************/
        skalierung = evaClient.getFontSizeFactor();

        /*****************
         * Stammdaten
         ******************/
        loadParams();
    }

    /**
     * Returns the same string as getPluginName, which also feeds the title built in init.
     */
    @Override
    public String getID() {
        return "Statistik";
    }

    @Override
    public String getPluginName() {
        return "Statistik";
    }

    /**
     * Loads the three parameter sets, keyed "SLNEU" for the service statistics, "HEST" for the
     * remedies statistics and "LSALLG" for general settings. Each call replaces the previous maps.
     */
    private void loadParams() {
        // The result is assigned to a TreeMap, so the keys of each parameter set are kept in
        // natural sorted order.
        lsParams = DataSourceHandler.getParams("SLNEU");
        hestParams = DataSourceHandler.getParams("HEST");
        generalParams = DataSourceHandler.getParams("LSALLG");
    }

    /**
     * Creates an item with the given text and icon and registers this plugin as its
     * ActionListener, so a click on the item ends up in actionPerformed.
     */
    private JMenuItem createMenuItem(String name, Icon icon, JMenu menu) {
        JMenuItem item = new JMenuItem(name, icon);
        item.addActionListener(this);
        // A null menu is allowed. The item then gets its listener but has to be placed by the
        // caller.
        if (menu != null) {
            menu.add(item);
        }
        return item;
    }

    /**
     * Opens the create dialog for the service statistic with the given period name, the stored
     * uci, the host's main frame and its icons. The dialog reference is held only in a local
     * variable.
     */
    private void erstellenLS(String timePeriod) {
        // The sidebar section is only expanded and highlighted when the west panel is open. The
        // button is set back to white after the dialog constructor returns, whether or not it was
        // highlighted.
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.leistungsStatistik.collapse(false);
            Sidebar.lsErstellenSplitButton.setForeground(GREEN_TITLE_COLOR);
        }

        CreateStatisticDialog dialog = new CreateStatisticDialog("Leistungs-Statistik", uci, evaClient.getMainFrame(),
                                                                 evaClient.getIconImages(), timePeriod);

        // If the dialog constructor throws, this reset is skipped and the button keeps its green
        // colour.
        Sidebar.lsErstellenSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Follows the same highlight and reset pattern as erstellenLS, but opens a chooser titled
     * Leistungs-Statistik instead of a create dialog. It needs no uci.
     */
    private void ausgabeLS(String timePeriod) {
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.leistungsStatistik.collapse(false);
            Sidebar.ausgabeLSSplitButton.setForeground(GREEN_TITLE_COLOR);
        }

        StatisticChooserDialog dialog = new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(),
                                                                   "Leistungs-Statistik", timePeriod);

        Sidebar.ausgabeLSSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Highlights the comparison button and opens a chooser with the same title and arguments that
     * ausgabeLS uses.
     */
    private void ausgabeVergleich(String timePeriod) {
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.leistungsStatistik.collapse(false);
            Sidebar.lsVergleichSplitButton.setForeground(GREEN_TITLE_COLOR);
        }

        StatisticChooserDialog dialog = new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(),
                                                                   "Leistungs-Statistik", timePeriod);

        Sidebar.lsVergleichSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Opens a chooser titled Fall-Statistik. The highlight goes to the case-statistic button
     * inside the Leistungs-Statistik section.
     */
    private void ausgabeFS(String timePeriod) {
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.leistungsStatistik.collapse(false);
            Sidebar.ausgabeFSSplitButton.setForeground(GREEN_TITLE_COLOR);
        }

        StatisticChooserDialog dialog = new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(),
                                                                   "Fall-Statistik", timePeriod);

        Sidebar.ausgabeFSSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Opens a chooser titled Budget HVM/HVV and highlights the HVM/HVV button inside the
     * Leistungs-Statistik section.
     */
    private void ausgabeHVMHVV(String timePeriod) {
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.leistungsStatistik.collapse(false);
            Sidebar.ausgabeHVMHVVButton.setForeground(GREEN_TITLE_COLOR);
        }

        StatisticChooserDialog dialog = new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(),
                                                                   "Budget HVM/HVV", timePeriod);

        Sidebar.ausgabeHVMHVVButton.setForeground(Color.WHITE);
    }

    private void erstellenHEST(String timePeriod) {
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.heilmittelStatistik.collapse(false);
            Sidebar.hestErstellenSplitButton.setForeground(GREEN_TITLE_COLOR);
        }

        CreateStatisticDialog dialog = new CreateStatisticDialog("Heilmittel-Statistik", uci, evaClient.getMainFrame(),
                                                                 evaClient.getIconImages(), timePeriod);

        Sidebar.hestErstellenSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Opens a CreateStatisticDialog titled Heilmittel-Verordnungsstatistik with the uci, not a
     * chooser. It expands the Heilmittel-Statistik section and highlights its prescription button.
     */
    private void ausgabeHEST(String timePeriod) {
        if (!MainPanel.westSidePanel.isCollapsed()) {
            Sidebar.heilmittelStatistik.collapse(false);
            Sidebar.hestVerordnungSplitButton.setForeground(GREEN_TITLE_COLOR);
        }

        CreateStatisticDialog dialog = new CreateStatisticDialog("Heilmittel-Verordnungsstatistik", uci,
                                                                 evaClient.getMainFrame(), evaClient.getIconImages(),
                                                                 timePeriod);

        Sidebar.hestVerordnungSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Each branch passes one of the period names Tag, Monat, Quartal, Jahr or Zeitraum, which
     * reach the dialog constructors unchanged. A source that matches none of the fields is
     * ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Items are matched by identity against the fields. getMenu replaces these fields on every
        // call, so only items from the most recent getMenu call are recognised here.
        if (e.getSource() == iSettings) {
            // The options dialog always opens with index 0.
            OptionsDialog.showOptionsDialog(evaClient.getMainFrame(), evaClient.getIconImages(), 0);
        } else if (e.getSource() == iErstellenTag) {
            // Example: a click on Tagesstatistik under Statistik erstellen lands here and opens
            // the create dialog with the period "Tag".
            erstellenLS("Tag");
        } else if (e.getSource() == iErstellenMonat) {
            erstellenLS("Monat");
        } else if (e.getSource() == iErstellenQuartal) {
            erstellenLS("Quartal");
        } else if (e.getSource() == iErstellenJahr) {
            erstellenLS("Jahr");
        } else if (e.getSource() == iErstellenZeitraum) {
            erstellenLS("Zeitraum");
        } else if (e.getSource() == iAusgabeTag) {
            ausgabeLS("Tag");
        } else if (e.getSource() == iAusgabeMonat) {
            ausgabeLS("Monat");
        } else if (e.getSource() == iAusgabeQuartal) {
            ausgabeLS("Quartal");
        } else if (e.getSource() == iAusgabeJahr) {
            ausgabeLS("Jahr");
        } else if (e.getSource() == iAusgabeZeitraum) {
            ausgabeLS("Zeitraum");
        } else if (e.getSource() == iVergleichTag) {
            ausgabeVergleich("Tag");
        } else if (e.getSource() == iVergleichMonat) {
            ausgabeVergleich("Monat");
        } else if (e.getSource() == iVergleichQuartal) {
            ausgabeVergleich("Quartal");
        } else if (e.getSource() == iVergleichJahr) {
            ausgabeVergleich("Jahr");
        } else if (e.getSource() == iVergleichZeitraum) {
            ausgabeVergleich("Zeitraum");
        } else if (e.getSource() == iFallstatistikMonat) {
            ausgabeFS("Monat");
        } else if (e.getSource() == iFallstatistikQuartal) {
            ausgabeFS("Quartal");
        } else if (e.getSource() == iAusgabeHMVHVV) {
            // Budget HVM/HVV is always opened for a quarter; the menu offers no other period.
            ausgabeHVMHVV("Quartal");
        } else if (e.getSource() == iVOSQuartal) {
            ausgabeHEST("Quartal");
        } else if (e.getSource() == iVOSJahr) {
            ausgabeHEST("Jahr");
        } else if (e.getSource() == iVOSZeitraum) {
            ausgabeHEST("Zeitraum");
        }
    }

    private class KeyValue implements Comparable<KeyValue> {
        /**
         * Both fields start null, since the class has no constructor that sets them. compareTo
         * would then throw, because Integer.parseInt rejects null.
         */
        String key;

        String value;

        /**
         * Compares keys as integers, not as strings, so "9" sorts before "10". Both keys must
         * parse as int, otherwise Integer.parseInt throws NumberFormatException.
         */
        @Override
        public int compareTo(KeyValue keyValue) {
            // Each key is parsed up to twice. Example: keys "9" and "10" become 9 and 10, so 9 >
            // 10 is false, 9 == 10 is false, and the method returns -1.
            if (Integer.parseInt(key) > Integer.parseInt(keyValue.key)) {
                return 1;
            } else if (Integer.parseInt(key) == Integer.parseInt(keyValue.key)) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Replaces the shared model for every reader of Statistik.lsTableModel. A null argument is
     * stored as it is.
     */
    public static void setLsTableModel(AggregateTableModel lsTableModel) {
        Statistik.lsTableModel = lsTableModel;
    }

    /**
     * Keeps the list free of duplicates and in order of first insertion. A name that is already
     * present is ignored. The contains check is linear in the list size.
     */
    public static void addLsTableColumnName(String columnName) {
        // Example: adding "A", then "B", then "A" again leaves the list as ["A", "B"].
        if (!lsTableColumnNames.contains(columnName)) {
            lsTableColumnNames.add(columnName);
        }
    }

    /**
     * Stores the given list itself, so later calls to addLsTableColumnName add to the caller's
     * list.
     */
    public static void setLsTableColumnNames(List<String> lsTableColumnNames) {
        // A null argument is stored too. After that, addLsTableColumnName throws
        // NullPointerException when it calls contains on the list.
        Statistik.lsTableColumnNames = lsTableColumnNames;
    }
}
