/*
 * Builds the statistics sidebar: a logo, five collapsible sections for the statistic kinds, and a
 * global settings button, all stacked with no gap. init creates the menu items first, appending
 * each to a period list, and then builds split buttons that copy those lists into their popups.
 * Menu items, split buttons and plain buttons all report to the single actionPerformed, which
 * identifies the source by reference and calls a helper with a period word, or with an empty
 * string when the button body itself was clicked. Each helper tints its button green, opens a
 * period dialog or a statistic dialog, and restores white. Settings buttons bypass this path and
 * open the options dialog at a fixed page.
 */
package de.dalredor.EVAClient.module.statistik.gui.panels;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.statistik.gui.dialog.CreateStatisticDialog;
import de.dalredor.EVAClient.module.statistik.gui.dialog.OptionsDialog;
import de.dalredor.EVAClient.module.statistik.gui.dialog.StatisticChooserDialog;
import de.dalredor.EVAClient.module.statistik.gui.dialog.TimePeriodDialog;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Stellt die Sidebar mit allen Funktionen dar, die uns die Statistik bietet.
 */
public class Sidebar extends CollapsiblePanes implements ActionListener {

    /**
     * Supplies the logger, the UCI, the main frame and the icon images used as the parent and
     * icons of every dialog opened here.
     */
    private final EVAClientInterface evaClient;
    private final Logger logger;
    /**
     * Read once in the constructor and handed unchanged to every CreateStatisticDialog.
     */
    private final String uci;

    /**
     * Static, so they are shared by all instances: each constructed Sidebar reassigns them in
     * init, and afterwards they refer to the components of the most recently built sidebar.
     */
    public static CollapsiblePane leistungsStatistik;
    public static CollapsiblePane medikamentenStatistik;
    public static CollapsiblePane heilmittelStatistik;
    public static CollapsiblePane altersStatistik;
    public static CollapsiblePane bgStatistik;
    public static JideButton einstellungenButton;

    // Components leistungsstatistik
    public static JideSplitButton lsErstellenSplitButton;
    /**
     * actionPerformed compares event sources against these static references, so a handler matches
     * only if the clicked component is the one currently stored here.
     */
    public static JideSplitButton ausgabeLSSplitButton;
    public static JideSplitButton lsVergleichSplitButton;
    public static JideSplitButton ausgabeFSSplitButton;
    public static JideButton ausgabeZeitprofileButton;
    public static JideButton ausgabeHVMHVVButton;
    public static JideButton ausgabeKooperationsfaktorButton;
    public static JideButton laborbudgetEBMButton;
    public static JideButton lsHitlistePatientenButton;
    public static JideButton einstellungenLSButton;
    /**
     * Popup entries of the "create" split button; actionPerformed maps each of them to a period
     * word such as "Tag" or "Monat".
     */
    private JMenuItem iErstellenTag;
    private JMenuItem iErstellenMonat;
    private JMenuItem iErstellenQuartal;
    private JMenuItem iErstellenJahr;
    private JMenuItem iErstellenZeitraum;
    /**
     * Popup entries of the Leistungs-Statistik output button, mapped to the same period words as
     * the create entries.
     */
    private JMenuItem iAusgabeTag;
    private JMenuItem iAusgabeMonat;
    private JMenuItem iAusgabeQuartal;
    private JMenuItem iAusgabeJahr;
    private JMenuItem iAusgabeZeitraum;
    /**
     * Popup entries of the comparison button; their period words reach ausgabeVergleich.
     */
    private JMenuItem iVergleichTag;
    private JMenuItem iVergleichMonat;
    private JMenuItem iVergleichQuartal;
    private JMenuItem iVergleichJahr;
    private JMenuItem iVergleichZeitraum;
    /**
     * The case statistic offers only month and quarter entries.
     */
    private JMenuItem iFallstatistikMonat;
    private JMenuItem iFallstatistikQuartal;
    /**
     * Plain menu items, built without an icon and without createSplitMenuItem.
     */
    private JMenuItem iZeitprofileTag;
    private JMenuItem iZeitprofileQuartal;

    // Components medikamentenstatistik
    private JideButton einstellungenMESTButton;

    // Components heilmittelstatistik
    public static JideSplitButton hestErstellenSplitButton;
    public static JideSplitButton hestAusgebenSplitButton;
    public static JideSplitButton richtgroeßenBudgetSplitButton;
    public static JideSplitButton hzvZuschlagSplitButton;
    public static JideSplitButton hitlistePatientenSplitButton;
    public static JideSplitButton hitlisteHeilmittelSplitButton;
    public static JideSplitButton herstellerlisteSplitButton;
    public static JideSplitButton hestVerordnungSplitButton;
    public static JideButton einstellungenHESTButton;

    /**
     * Quarter and year entries for the Heilmittel split buttons; the prescription statistic adds a
     * free-period entry as well.
     */
    private JMenuItem iHESTErstellenQuartal;
    private JMenuItem iHESTErstellenJahr;
    private JMenuItem iHESTAusgebenQuartal;
    private JMenuItem iHESTAusgebenJahr;
    private JMenuItem iRichtgroeßenQuartal;
    private JMenuItem iRichtgroeßenJahr;
    private JMenuItem iHzvZuschlagQuartal;
    private JMenuItem iHzvZuschlagJahr;
    private JMenuItem iHitlistePatientenQuartal;
    private JMenuItem iHitlistePatientenJahr;
    private JMenuItem iHitlisteHeilmittelQuartal;
    private JMenuItem iHitlisteHeilmittelJahr;
    private JMenuItem iHerstellerlisteQuartal;
    private JMenuItem iHerstellerlisteJahr;
    private JMenuItem iVOSQuartal;
    private JMenuItem iVOSJahr;
    private JMenuItem iVOSZeitraum;

    // Components altersstatistik
    private JideButton einstellungenSALTERButton;

    // Components bgstatistik
    private JideButton einstellungenBGButton;

    // Zeiträume Listen
    private ArrayList<JMenuItem> lsErstellenZeitraumListe;
    /**
     * Each list collects the menu items for one split button; createJideSplitButton copies the
     * contents at creation time, so the list order is the popup order.
     */
    private ArrayList<JMenuItem> lsVergleichZeitraumListe;
    private ArrayList<JMenuItem> lsZeitraumListe;
    private ArrayList<JMenuItem> fsZeitraumListe;
    private ArrayList<JMenuItem> zeitprofileZeitraumListe;
    private ArrayList<JMenuItem> hestErstellenZeitraumListe;
    private ArrayList<JMenuItem> hestAusgebenZeitraumListe;
    private ArrayList<JMenuItem> hestRichtgroeßenZeitraumListe;
    private ArrayList<JMenuItem> hestHzvZuschlagZeitraumListe;
    private ArrayList<JMenuItem> hestHitlistePatientenZeitraumliste;
    private ArrayList<JMenuItem> hestHitlisteHeilmittelZeitraumListe;
    private ArrayList<JMenuItem> hestHerstellerlisteZeitraumListe;
    private ArrayList<JMenuItem> hestVOSZeitraumListe;

    /**
     * Standard-Konstruktor
     *
     * @param evaClient
     * @param evaConnector
     */
    public Sidebar(EVAClientInterface evaClient, EVAConnector evaConnector) {
        // The fields must be assigned before init runs, because init reaches the logger through
        // createOuterCollapsiblePane and the settings lambdas capture evaClient.
        this.evaClient = evaClient;
        // Cached once; only the veto handler in createOuterCollapsiblePane logs through it.
        this.logger = evaClient.getLogger();
        this.uci = this.evaClient.getUCI();
        // All component construction happens here, so the static fields are filled as soon as the
        // constructor returns.
        init();
    }

    /**
     * Initialisiert die Sidebar
     */
    private void init() {
        // An empty border keeps the panes flush with the sidebar edges.
        setBorder(BorderFactory.createEmptyBorder());
        // This colour shows wherever no pane or logo covers the sidebar, including the space
        // filled by addExpansion.
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);

        //abaLogo
        JLabel abaLogoLabel = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), JLabel.CENTER);
        // A JLabel paints its background only when opaque, so without this the white background
        // would not show behind the logo.
        abaLogoLabel.setOpaque(true);
        abaLogoLabel.setBackground(Color.WHITE);
        add(abaLogoLabel);

        // All five panes start collapsed and turn green while expanded, as configured in
        // createOuterCollapsiblePane.
        leistungsStatistik = createOuterCollapsiblePane("Leistungs-Statistik", Constants.LS_ICON_BIG);
        medikamentenStatistik = createOuterCollapsiblePane("Medikamenten-Statistik", Constants.MEST_ICON_BIG);
        heilmittelStatistik = createOuterCollapsiblePane("Heilmittel-Statistik", Constants.HEST_ICON_BIG);
        altersStatistik = createOuterCollapsiblePane("Alters-Statistik", Constants.SALTER_ICON_BIG);
        bgStatistik = createOuterCollapsiblePane("BG-Statistik", Constants.BG_ICON_BIG);
        // Page 5 is passed through to OptionsDialog; the section settings buttons use pages 0 to
        // 4.
        einstellungenButton = createSettingsButton("Einstellungen", Constants.SETTINGS_ICON_BIG, 5);

        // erstelle Listen für SplitButton-Menüeintrage
        lsErstellenZeitraumListe = new ArrayList<>();

        // erstelle Menü Einträge
        iErstellenTag = createSplitMenuItem("Tagesstatistik", Constants.CALENDAR_DAY_ICON_SMALL, lsErstellenZeitraumListe);
        // Each call appends to the given list, so these five entries appear in the popup in
        // exactly this order, day through free period.
        iErstellenMonat = createSplitMenuItem("Monatsstatistik", Constants.CALENDAR_MONTH_ICON_SMALL, lsErstellenZeitraumListe);
        iErstellenQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, lsErstellenZeitraumListe);
        iErstellenJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, lsErstellenZeitraumListe);
        iErstellenZeitraum = createSplitMenuItem("Zeitraumstatistik", Constants.CALENDAR_TIMEPERIOD_ICON_SMALL, lsErstellenZeitraumListe);

        // erstelle Liste
        lsZeitraumListe = new ArrayList<>();

        // erstelle Menü Einträge
        iAusgabeTag = createSplitMenuItem("Tagesstatistik", Constants.CALENDAR_DAY_ICON_SMALL, lsZeitraumListe);
        // A separate list is required because a Swing component can have only one parent, so the
        // output button cannot share the create button's items.
        iAusgabeMonat = createSplitMenuItem("Monatsstatistik", Constants.CALENDAR_MONTH_ICON_SMALL, lsZeitraumListe);
        iAusgabeQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, lsZeitraumListe);
        iAusgabeJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, lsZeitraumListe);
        iAusgabeZeitraum = createSplitMenuItem("Zeitraumstatistik", Constants.CALENDAR_TIMEPERIOD_ICON_SMALL, lsZeitraumListe);

        // erstelle Liste
        lsVergleichZeitraumListe = new ArrayList<>();

        // erstelle Menü Einträge
        iVergleichTag = createSplitMenuItem("Tagesstatistik", Constants.CALENDAR_DAY_ICON_SMALL, lsVergleichZeitraumListe);
        // Same five labels again as new instances, for the comparison popup.
        iVergleichMonat = createSplitMenuItem("Monatsstatistik", Constants.CALENDAR_MONTH_ICON_SMALL, lsVergleichZeitraumListe);
        iVergleichQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, lsVergleichZeitraumListe);
        iVergleichJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, lsVergleichZeitraumListe);
        iVergleichZeitraum = createSplitMenuItem("Zeitraumstatistik", Constants.CALENDAR_TIMEPERIOD_ICON_SMALL, lsVergleichZeitraumListe);

        // erstelle Liste
        fsZeitraumListe = new ArrayList<>();

        // erstelle Menü Einträge
        iFallstatistikMonat = createSplitMenuItem("Monatsstatikstik", Constants.CALENDAR_MONTH_ICON_SMALL, fsZeitraumListe);
        // Two entries only, so the case-statistic popup offers month and quarter and nothing else.
        iFallstatistikQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, fsZeitraumListe);

        // erstelle standard MenuItem
        iZeitprofileTag = new JMenuItem("Tagesstatistik");
        // Registered directly because these items are not made through createSplitMenuItem.
        iZeitprofileTag.addActionListener(this);
        iZeitprofileQuartal = new JMenuItem("Quartalsstatistik");
        iZeitprofileQuartal.addActionListener(this);

        // erstelle Liste
        zeitprofileZeitraumListe = new ArrayList<>();

        // füge standard Menüeinträge der Liste hinzu
        zeitprofileZeitraumListe.add(iZeitprofileTag);
        // The list receives the two plain items in day, quarter order.
        zeitprofileZeitraumListe.add(iZeitprofileQuartal);

        // erstelle SplitButton für Leistungs-Statistik mit ihren Einträgen
        lsErstellenSplitButton = createJideSplitButton("Statistik erstellen", lsErstellenZeitraumListe, Constants.STATISTIK_ERSTELLEN_ICON_SMALL);
        // Split buttons are built only after their lists are complete, since createJideSplitButton
        // copies the items once; an item appended to a list later would not show up in the popup.
        ausgabeLSSplitButton = createJideSplitButton("Ausgabe Leistungs-Statistik", lsZeitraumListe, Constants.AUSGABE_LS_ICON);
        lsVergleichSplitButton = createJideSplitButton("Statistikvergleich", lsVergleichZeitraumListe, Constants.COMPARE_ICON);
        ausgabeFSSplitButton = createJideSplitButton("Ausgabe Fallstatistik", fsZeitraumListe, Constants.AUSGABE_FS_ICON);
        // A plain button: actionPerformed routes it to ausgabeZeitprofile, which always requests
        // the quarterly statistic.
        ausgabeZeitprofileButton = createJideButton("Ausgabe Zeitprofile", Constants.ZEITPROFIL_ICON);
        // A click on this button reaches ausgabeHVMHVV with the fixed period "Quartal".
        ausgabeHVMHVVButton = createJideButton("Ausgabe HVM/HVV", Constants.HVM_HVV_ICON);
        // A null icon gives a text-only button.
        ausgabeKooperationsfaktorButton = createJideButton("Ausgabe Kooperationsfaktor", null);
        laborbudgetEBMButton = createJideButton("Laborbudget EBM", null);
        lsHitlistePatientenButton = createJideButton("Hitliste der umsatzstärksten Patienten", null);
        // Page 0 opens the options dialog at the Leistungs-Statistik settings.
        einstellungenLSButton = createSettingsButton("Einstellungen", Constants.SETTINGS_ICON_SMALL, 0);

        // Komponenten der Leistungs-Statistik-outerPane hinzufügen
        leistungsStatistik.add(lsErstellenSplitButton);
        // Components are added top to bottom into the pane's ten-row grid, so this order is the
        // display order.
        leistungsStatistik.add(ausgabeLSSplitButton);
        leistungsStatistik.add(ausgabeFSSplitButton);
        leistungsStatistik.add(ausgabeZeitprofileButton);
        // The separator occupies a full grid row like any button.
        leistungsStatistik.add(new JSeparator()); // Seperator/Trennlinie
        leistungsStatistik.add(einstellungenLSButton);

        // füge Einstellungen der Medikamenten-Statistik hinzu, 1 = Einstellungen Medikamenten-Statistik
        einstellungenMESTButton = createSettingsButton("Einstellungen", Constants.SETTINGS_ICON_SMALL, 1);

        // füge Komponenten der Medikamenten-Statistik-outerPane hinzu
        medikamentenStatistik.add(createJideButton("In Entwicklung", null));
        medikamentenStatistik.add(new JSeparator());
        medikamentenStatistik.add(einstellungenMESTButton);

        // erstelle Listen für SplitButton-Menüeinträge
        hestErstellenZeitraumListe = new ArrayList<>();

        // erstelle Menü Einträge
        iHESTErstellenQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestErstellenZeitraumListe);
        // The Heilmittel create popup offers only quarter and year.
        iHESTErstellenJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestErstellenZeitraumListe);

        // erstelle Listen für SplitButton-Menüeinträge
        hestAusgebenZeitraumListe = new ArrayList<>();

        // erstelle Menü Einträge
        iHESTAusgebenQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestAusgebenZeitraumListe);
        // Like the create popup, quarter and year only, in a list of its own.
        iHESTAusgebenJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestAusgebenZeitraumListe);

        // The following lists each back one Heilmittel split button and receive their quarter and
        // year items in that order.
        hestRichtgroeßenZeitraumListe = new ArrayList<>();
        iRichtgroeßenQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestRichtgroeßenZeitraumListe);
        iRichtgroeßenJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestRichtgroeßenZeitraumListe);

        hestHzvZuschlagZeitraumListe = new ArrayList<>();
        iHzvZuschlagQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestHzvZuschlagZeitraumListe);
        iHzvZuschlagJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestHzvZuschlagZeitraumListe);

        hestHitlistePatientenZeitraumliste = new ArrayList<>();
        iHitlistePatientenQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestHitlistePatientenZeitraumliste);
        iHitlistePatientenJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestHitlistePatientenZeitraumliste);

        hestHitlisteHeilmittelZeitraumListe = new ArrayList<>();
        iHitlisteHeilmittelQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestHitlisteHeilmittelZeitraumListe);
        iHitlisteHeilmittelJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestHitlisteHeilmittelZeitraumListe);

        hestHerstellerlisteZeitraumListe = new ArrayList<>();
        iHerstellerlisteQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestHerstellerlisteZeitraumListe);
        iHerstellerlisteJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestHerstellerlisteZeitraumListe);

        hestVOSZeitraumListe = new ArrayList<>();
        iVOSQuartal = createSplitMenuItem("Quartalsstatistik", Constants.CALENDAR_QUARTER_ICON_SMALL, hestVOSZeitraumListe);
        iVOSJahr = createSplitMenuItem("Jahresstatistik", Constants.CALENDAR_YEAR_ICON_SMALL, hestVOSZeitraumListe);
        // Only the prescription statistic adds a free-period entry; actionPerformed maps it to
        // "Zeitraum".
        iVOSZeitraum = createSplitMenuItem("Zeitraumstatistik", Constants.CALENDAR_TIMEPERIOD_ICON_SMALL, hestVOSZeitraumListe);

        // erstelle SplitButton für Heilmittel-Statistik mit ihren Einträgen
        hestErstellenSplitButton = createJideSplitButton("Statistik erstellen", hestErstellenZeitraumListe, Constants.STATISTIK_ERSTELLEN_ICON_SMALL);
        // Uses the same icon as the Leistungs-Statistik output button.
        hestAusgebenSplitButton = createJideSplitButton("Statistik ausgeben", hestAusgebenZeitraumListe, Constants.AUSGABE_LS_ICON);
        richtgroeßenBudgetSplitButton = createJideSplitButton("Richtgrößenbudget ausgeben", hestRichtgroeßenZeitraumListe, Constants.HEST_ICON_SMALL);
        hzvZuschlagSplitButton = createJideSplitButton("HzV-Zuschlagsindikatoren ausgeben", hestHzvZuschlagZeitraumListe, Constants.HEST_ICON_SMALL);
        hitlistePatientenSplitButton = createJideSplitButton("Hitliste der teuersten Patienten", hestHitlistePatientenZeitraumliste, Constants.HEST_ICON_SMALL);
        hitlisteHeilmittelSplitButton = createJideSplitButton("Hitliste der teuersten Heilmittel", hestHitlisteHeilmittelZeitraumListe, Constants.HEST_ICON_SMALL);
        herstellerlisteSplitButton = createJideSplitButton("Herstellerliste der Verordnungen", hestHerstellerlisteZeitraumListe, Constants.HEST_ICON_SMALL);
        hestVerordnungSplitButton = createJideSplitButton("Verordnungsstatistik", hestVOSZeitraumListe, Constants.HEST_ICON_SMALL);
        // Page 2 opens the Heilmittel settings page.
        einstellungenHESTButton = createSettingsButton("Einstellungen", Constants.SETTINGS_ICON_SMALL, 2);

        // Komponenten der HEST-outerPane hinzufügen
        heilmittelStatistik.add(hestVerordnungSplitButton);
        // The Heilmittel pane receives the prescription-statistic split button followed by its
        // settings button.
        heilmittelStatistik.add(einstellungenHESTButton);

        // füge Einstellungen der Alters-Statistik hinzu, 3 = Einstellungen Alters-Statistik
        einstellungenSALTERButton = createSettingsButton("Einstellungen", Constants.SETTINGS_ICON_SMALL, 3);

        // füge Komponenten der Alters-Statistik-outerPane hinzu
        altersStatistik.add(createJideButton("In Entwicklung", null));
        altersStatistik.add(new JSeparator());
        altersStatistik.add(einstellungenSALTERButton);

        // füge Einstellungen der BG-Statistik hinzu, 4 = Einstellungen BG-Statistik
        einstellungenBGButton = createSettingsButton("Einstellungen", Constants.SETTINGS_ICON_SMALL, 4);

        // füge Komponenten der BG-Statistik-outerPane hinzu
        bgStatistik.add(createJideButton("In Entwicklung", null));
        // The BG pane mirrors this too, with its settings button at page 4.
        bgStatistik.add(new JSeparator());
        bgStatistik.add(einstellungenBGButton);

        // Hauptkomponten der Sidebar hinzufügen
        add(leistungsStatistik);
        // The order of these add calls fixes the vertical order of the sections below the logo.
        add(medikamentenStatistik);
        add(heilmittelStatistik);
        add(altersStatistik);
        add(bgStatistik);
        // The global settings button sits outside every pane, directly below the last section.
        add(einstellungenButton);

        // restlichen Platz auffüllen
        addExpansion();
        // 0 Pixel Abstand zwischen Komponenten
        setGap(0);
    }

    /**
     * ermöglicht das erstellen der äußeren CollapsiblePane
     *
     * @param title
     * @param icon
     *
     * @return CollapsiblePane
     */
    private CollapsiblePane createOuterCollapsiblePane(String title, Icon icon) {
        // Builds one styled, collapsed section whose content panel lays out its children in a
        // fixed ten-row grid. Example: the Leistungs-Statistik pane receives six components,
        // GridLayout computes ceil(6 / 10) = 1 column, and each child gets one tenth of the panel
        // height; an eleventh child would force a second column.
        final CollapsiblePane pane = new CollapsiblePane(title);
        // The component name is set to the visible title.
        pane.setName(title);
        pane.setIcon(icon);
        pane.setForeground(Color.WHITE);
        pane.setFont(Constants.FONT_16);
        pane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);

        JPanel contentPane = new JPanel();
        // Opaque so the panel colour set below is actually painted behind the buttons.
        contentPane.setOpaque(true);

        // setzt layout, Reihe(n), Spalten und Größe des Border
        contentPane.setLayout(new GridLayout(10, 1, 1, 0));
        // Insets are top, left, bottom, right: 8 pixels above and below, 10 at the sides.
        contentPane.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        contentPane.setBackground(Constants.SIDEBAR_PANEL_COLOR);

        // content Pane als ContentPane zuweisen
        pane.setContentPane(contentPane);

        // Panes eingeklappt starten
        try {
            // setCollapsed is a vetoable property change; if a listener vetoes it, the exception
            // is logged at SEVERE and construction continues.
            pane.setCollapsed(true);
        } catch (PropertyVetoException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

        // Hintergrund grün beim Ausklappen, beim Einklappen wieder Sidebar-Farbe
        pane.setEmphasized(true);
        // The adapter overrides only the two transitions it needs, so the background follows the
        // pane state in both directions.
        pane.addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanding(CollapsiblePaneEvent cpe) {
                // Uses the final local pane, which is why pane is declared final above.
                pane.setBackground(Constants.GREEN_TITLE_COLOR);
            }

            @Override
            public void paneCollapsing(CollapsiblePaneEvent cpe) {
                // Restoring the sidebar colour makes the collapsed title blend back into the
                // sidebar.
                pane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
            }
        });

        // The returned pane is not yet in the sidebar; init adds it after filling its content.
        return pane;
    }

    /**
     * Hilfsmethode zur Erstellung von JideButtons
     *
     * @param name
     * @param icon
     *
     * @return JideButton
     */
    private JideButton createJideButton(String name, Icon icon) {
        // Plain buttons are left-aligned and report to actionPerformed, whereas settings buttons
        // are centred and handle their own clicks.
        JideButton btn = new JideButton(name, icon);
        btn.setForeground(Color.WHITE);
        btn.setFont(Constants.FONT_14);
        // Insets are top, left, bottom, right; the same margins are used on settings and split
        // buttons so all rows line up.
        btn.setMargin(new Insets(8, 3, 8, 7));
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        // Every plain button shares this one listener, so actionPerformed has to tell them apart
        // by event source.
        btn.addActionListener(this);
        return btn;
    }

    /**
     * Creates one popup entry, wires it to actionPerformed and appends it to the given list,
     * returning it so init can keep a field reference for source matching.
     */
    private JMenuItem createSplitMenuItem(String name, Icon icon, ArrayList<JMenuItem> list) {
        JMenuItem menuItem = new JMenuItem(name, icon);
        menuItem.addActionListener(this);
        // Appending here is what later determines the entry's position in the split button's
        // popup.
        list.add(menuItem);
        return menuItem;
    }

    /**
     * Builds a centred settings button whose click opens OptionsDialog at the given page; page is
     * final so the lambda can capture it.
     */
    private JideButton createSettingsButton(String name, Icon icon, final int page) {
        final JideButton btn = new JideButton(name, icon);
        btn.setForeground(Color.WHITE);
        btn.setFont(Constants.FONT_14);
        btn.setMargin(new Insets(8, 3, 8, 7));
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        // Handled inline instead of through actionPerformed, so settings buttons need no field and
        // no branch in the if-chain.
        btn.addActionListener(e -> {
            // Green marks the button while the options dialog call runs.
            btn.setForeground(Constants.GREEN_TITLE_COLOR);
            OptionsDialog.showOptionsDialog(evaClient.getMainFrame(), evaClient.getIconImages(), page);
            // White is restored only after showOptionsDialog returns.
            btn.setForeground(Color.WHITE);
        });
        return btn;
    }

    /**
     * Hilfsmethode zur Erstellung von JideSplitButtons
     *
     * @param name
     * @param itemList
     * @param icon
     *
     * @return JideSplitButton
     */
    private JideSplitButton createJideSplitButton(String name, ArrayList<JMenuItem> itemList, Icon icon) {
        // Builds a split button whose popup holds the given items and whose body click goes to
        // actionPerformed.
        JideSplitButton splitBtn = new JideSplitButton(name, icon);
        splitBtn.setForeground(Color.WHITE);
        splitBtn.setFont(Constants.FONT_14);
        splitBtn.setOpaque(true);
        splitBtn.setMargin(new Insets(8, 3, 8, 7));

        // Copies the list contents at this moment; the list itself is not kept by the button.
        for (JMenuItem menuItem : itemList) {
            splitBtn.add(menuItem);
        }

        // This listener fires for clicks on the button body; the popup entries carry their own
        // listeners from createSplitMenuItem, so body and entry clicks arrive as separate sources.
        splitBtn.addActionListener(this);

        // Spalte, Auf die sich die popupMenüs ausrichten sollen
        splitBtn.setPreferredPopupHorizontalAlignment(SwingConstants.RIGHT);

        // Not focusable, so clicking it does not take keyboard focus.
        splitBtn.setFocusable(false);

        return splitBtn;
    }

    /**
     * An empty period means the body of the create button was clicked, which opens
     * TimePeriodDialog with the action word "erstellen"; any other value goes straight to
     * CreateStatisticDialog together with the UCI. Example: the month entry passes "Monat", so
     * CreateStatisticDialog is constructed for "Leistungs-Statistik" with "Monat".
     */
    private void erstellenLS(String zeitraum) {
        lsErstellenSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        // zeitraum must be non-null, since isEmpty is called on it; actionPerformed always passes
        // a literal.
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Leistungs-Statistik", "erstellen");
        }
        else {
            new CreateStatisticDialog("Leistungs-Statistik", uci, evaClient.getMainFrame(), evaClient.getIconImages(), zeitraum);
        }
        // The green tint lasts only while the dialog constructor runs and is reset here
        // afterwards.
        lsErstellenSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Same pattern as erstellenLS, but the period dialog gets "ausgeben" and a chosen period opens
     * StatisticChooserDialog, which takes no UCI.
     */
    private void ausgabeLS(String zeitraum) {
        ausgabeLSSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Leistungs-Statistik", "ausgeben");
        }
        else {
            new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Leistungs-Statistik", zeitraum);
        }
        ausgabeLSSplitButton.setForeground(Color.WHITE);
    }

    /**
     * With a period this opens the same StatisticChooserDialog as ausgabeLS; only the empty case
     * differs, passing "vergleichen" to TimePeriodDialog.
     */
    private void ausgabeVergleich(String zeitraum) {
        lsVergleichSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Leistungs-Statistik", "vergleichen");
        }
        else {
            new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Leistungs-Statistik", zeitraum);
        }
        lsVergleichSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Identical flow to ausgabeLS with the statistic name "Fall-Statistik".
     */
    private void ausgabeFS(String zeitraum) {
        ausgabeFSSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Fall-Statistik", "ausgeben");
        }
        else {
            new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Fall-Statistik", zeitraum);
        }
        ausgabeFSSplitButton.setForeground(Color.WHITE);
    }

    private void ausgabeZeitprofile() {
        // gibt immer die Quartalsstatistik aus
        ausgabeZeitprofileButton.setForeground(Constants.GREEN_TITLE_COLOR);
        // The period is fixed to "Quartal", so which button or entry triggered this makes no
        // difference.
        new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Zeitprofile", "Quartal");
        ausgabeZeitprofileButton.setForeground(Color.WHITE);
    }

    /**
     * There is no empty-period branch: the caller always supplies the period, and the chooser
     * opens directly.
     */
    private void ausgabeHVMHVV(String zeitraum) {
        ausgabeHVMHVVButton.setForeground(Constants.GREEN_TITLE_COLOR);
        new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Budget HVM/HVV", zeitraum);
        ausgabeHVMHVVButton.setForeground(Color.WHITE);
    }

    /**
     * Heilmittel counterpart of erstellenLS: empty opens TimePeriodDialog with "erstellen",
     * otherwise CreateStatisticDialog with the UCI.
     */
    private void erstellenHEST(String zeitraum) {
        hestErstellenSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Heilmittel-Statistik", "erstellen");
        }
        else {
            new CreateStatisticDialog("Heilmittel-Statistik", uci, evaClient.getMainFrame(), evaClient.getIconImages(), zeitraum);
        }
        hestErstellenSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Heilmittel counterpart of ausgabeLS, using StatisticChooserDialog for a chosen period.
     */
    private void ausgabeHEST(String zeitraum) {
        hestAusgebenSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Heilmittel-Statistik", "ausgeben");
        }
        else {
            new StatisticChooserDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Heilmittel-Statistik", zeitraum);
        }
        hestAusgebenSplitButton.setForeground(Color.WHITE);
    }

    /**
     * Creates the Heilmittel prescription statistic; its menu passes "Quartal", "Jahr" or
     * "Zeitraum", and the button body passes the empty string.
     */
    private void erstellenHESTVerordnung(String zeitraum) {
        hestVerordnungSplitButton.setForeground(Constants.GREEN_TITLE_COLOR);
        if (zeitraum.isEmpty()) {
            new TimePeriodDialog(evaClient.getMainFrame(), evaClient.getIconImages(), "Heilmittel-Verordnungsstatistik", "erstellen");
        }
        else {
            new CreateStatisticDialog("Heilmittel-Verordnungsstatistik", uci, evaClient.getMainFrame(), evaClient.getIconImages(), zeitraum);
        }
        hestVerordnungSplitButton.setForeground(Color.WHITE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches by reference equality on the event source through one if-else chain: a button
        // body passes "" to its helper, a popup entry passes its period word. At most one branch
        // runs, and a source that matches none of the branches causes no action.
        if (e.getSource() == lsErstellenSplitButton) {
            erstellenLS("");
        }
        else if (e.getSource() == iErstellenTag) {
            erstellenLS("Tag");
        }
        else if (e.getSource() == iErstellenMonat) {
            erstellenLS("Monat");
        }
        else if (e.getSource() == iErstellenQuartal) {
            erstellenLS("Quartal");
        }
        else if (e.getSource() == iErstellenJahr) {
            erstellenLS("Jahr");
        }
        else if (e.getSource() == iErstellenZeitraum) {
            erstellenLS("Zeitraum");
        }
        // Leistungs Statistik ausgeben
        else if (e.getSource() == ausgabeLSSplitButton) {
            // Output branches follow the same body-versus-entry split as the create branches
            // above.
            ausgabeLS("");
        }
        else if (e.getSource() == iAusgabeTag) {
            ausgabeLS("Tag");
        }
        else if (e.getSource() == iAusgabeMonat) {
            ausgabeLS("Monat");
        }
        else if (e.getSource() == iAusgabeQuartal) {
            ausgabeLS("Quartal");
        }
        else if (e.getSource() == iAusgabeJahr) {
            ausgabeLS("Jahr");
        }
        else if (e.getSource() == iAusgabeZeitraum) {
            ausgabeLS("Zeitraum");
        }
        // Vergleiche Leistungs Statistiken
        else if (e.getSource() == lsVergleichSplitButton) {
            // Comparison branches feed ausgabeVergleich.
            ausgabeVergleich("");
        }
        else if (e.getSource() == iVergleichTag) {
            ausgabeVergleich("Tag");
        }
        else if (e.getSource() == iVergleichMonat) {
            ausgabeVergleich("Monat");
        }
        else if (e.getSource() == iVergleichQuartal) {
            ausgabeVergleich("Quartal");
        }
        else if (e.getSource() == iVergleichJahr) {
            ausgabeVergleich("Jahr");
        }
        else if (e.getSource() == iVergleichZeitraum) {
            ausgabeVergleich("Zeitraum");
        }
        // Fallstatistiken
        else if (e.getSource() == ausgabeFSSplitButton) {
            // The case statistic has only month and quarter entries.
            ausgabeFS("");
        }
        else if (e.getSource() == iFallstatistikMonat) {
            ausgabeFS("Monat");
        }
        else if (e.getSource() == iFallstatistikQuartal) {
            ausgabeFS("Quartal");
        }
        // Zeitprofile
        else if (e.getSource() == ausgabeZeitprofileButton) {
            // Zeitprofile takes no period argument.
            ausgabeZeitprofile();
        }
        // Budget HVM/HVV
        else if (e.getSource() == ausgabeHVMHVVButton) {
            // The period is hard-wired to "Quartal" for this button.
            ausgabeHVMHVV("Quartal");
        }
        // Heilmittel-Statistik-Button
        else if (e.getSource() == hestErstellenSplitButton) {
            // Heilmittel branches reuse the same empty-string rule for clicks on a button body.
            erstellenHEST("");
        }
        else if (e.getSource() == iHESTErstellenQuartal) {
            erstellenHEST("Quartal");
        }
        else if (e.getSource() == iHESTErstellenJahr) {
            erstellenHEST("Jahr");
        }
        else if (e.getSource() == hestAusgebenSplitButton) {
            ausgabeHEST("");
        }
        else if (e.getSource() == iHESTAusgebenQuartal) {
            ausgabeHEST("Quartal");
        }
        else if (e.getSource() == iHESTAusgebenJahr) {
            ausgabeHEST("Jahr");
        }
        // Verordnungsstatistik
        else if (e.getSource() == hestVerordnungSplitButton) {
            // The last group serves the prescription statistic, the only Heilmittel button added
            // to its pane.
            erstellenHESTVerordnung("");
        }
        else if (e.getSource() == iVOSQuartal) {
            erstellenHESTVerordnung("Quartal");
        }
        else if (e.getSource() == iVOSJahr) {
            erstellenHESTVerordnung("Jahr");
        }
        else if (e.getSource() == iVOSZeitraum) {
            erstellenHESTVerordnung("Zeitraum");
        }
    }
}
