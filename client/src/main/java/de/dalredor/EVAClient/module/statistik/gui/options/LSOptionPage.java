/*
 * Builds a scrollable, tabbed Swing settings page whose controls edit the shared string map
 * Statistik.lsParams and write the edited values back into it. initComponents calls createLSPage.
 * That method creates every control and seeds it from a code stored in the map: "J"/"N" flags,
 * letter codes, 1-based or 0-based list indices, plain numbers and packed RGB colors. saveSettings
 * turns each control's state back into the same code and compares the map with a copy taken when
 * the page object was constructed. Only when they differ does it persist the map through
 * DataSourceHandler and refresh the center panel of MainPanel. initComponents must run before
 * saveSettings, because the controls that saveSettings reads are null until then.
 */
package de.dalredor.EVAClient.module.statistik.gui.options;

import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.combobox.JideColorSplitButton;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Controls are kept in fields rather than locals because saveSettings reads their final state long
 * after createLSPage built them.
 */
public class LSOptionPage extends OptionPage {

    /**
     * Copy of the parameter entries as they stood when this page object was created. It is taken
     * in the field initializer, so it comes before any save. saveSettings writes straight into
     * Statistik.lsParams, so this copy is the only baseline left for deciding whether anything
     * changed.
     */
    private final TreeMap<String, Object> oldParams = new TreeMap<>(
            Statistik.lsParams);
    private JPanel allgemeinesPanel;
    private JLabel lDefaultStatistik;
    private JLabel lStatistikenOhneGesamtsumme;
    private String[] itemsDefaultStatistik;
    private JComboBox cbDefaultStatistik;
    /**
     * The first five checkboxes mark the periods whose statistics are produced without a grand
     * total; their states are packed into the "OHNE,GESAMT" value as comma-separated letters.
     */
    private JCheckBox chTag, chMonat, chQuartal, chJahr, chZeitr, chOnStart;

    private JPanel erstellenPanel;
    private JLabel lErstellungsmodus, lASUnterscheidung;
    private String[] itemsErstellung, itemsASUnterscheidung;
    private JComboBox cbErstellungsmodus, cbASUnterscheidung;
    private JCheckBox chArztkennzeichen, chMarkierung,
            chMarkierungErstesZeichen, chMarkierungID, chOhneSchein, chZiffernOptimierung, chNachzuegler, chSonstigeKosten,
            chMehrfachscheine;

    private JPanel ausgabeStatistikPanel;
    private JLabel lDarstellungAbw, lDarstellungEBM, lPunkteEURDarstellung,
            lHighValues, lLowValues;
    private String[] itemsDarstellungAbw, itemsDarstellungEBM,
            itemsPunkteDarstellung;
    private JComboBox cbDarstellungAbweichung, cbDarstellungEBM,
            cbPunkteEURDarstellung;
    /**
     * Each threshold has a points spinner and a euro spinner, stored under HIGHP/HIGHE and
     * LOWP/LOWE.
     */
    private JSpinner spHighP, spHighE, spLowP, spLowE;
    private JideColorSplitButton colorPickerButtonHigh, colorPickerButtonLow;

    private JPanel ausgabeHitlistePanel;
    private JLabel lLaenge, lTextgruppen;
    private JSpinner spLaenge;
    private JTextField tfTextgruppen;

    private JPanel budgetEBMPanel;
    private JLabel lKZNOLeistungen, lBudgetNOLeistungen;
    private JTextField tfKZNOLeistungen, tfBudgetNOLeistungen;

    private JPanel zeitprofilePanel;
    private JCheckBox chZeitprofileErstellen;
    private JLabel lZeitrahmenTagesprofil, lZeitrahmenQuartalsprofil, lAnzahlAerzte;
    private JSpinner spZeitrahmenTagesprofil, spZeitrahmenQuartalsprofil,
            spAnzahlAerzte;
    private JCheckBox chQuartalsprofilzeiten;


    private JPanel budgetCTMRTPanel;
    private JCheckBox chBudgetCTMRTErstellen;

    private JLabel lCTAnzahl, l5210, l5211, lMRTAnzahl, l5520, l5521;
    private JSpinner sp5210, sp5211, sp5520, sp5521;
    private JPanel pauschalenPanel;
    private JCheckBox chZusatzpauschale03040, chZusatzpauschale04040,
            chHZWPauschalen;
    private JLabel lPauschalenAkz;
    private JTextField tfPauschalenAkz;
    private JPanel hzvPanel;
    private JCheckBox chAKZIgnorieren;
    private JPanel hvmHvvPanel;

    /**
     * Only hands name and icon to OptionPage; no control exists until initComponents runs.
     */
    public LSOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    @Override
    public void initComponents() {
        // The parent's setup runs first; the scroll pane then lets the tabs scroll when the page
        // is smaller than their preferred size.
        super.initComponents();
        JScrollPane scrollPane = new JScrollPane(createLSPage());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Creates every control and panel, seeds each from Statistik.lsParams and returns the tab
     * container. It also assigns the fields that saveSettings later reads, so it must have run
     * before any save.
     */
    private JideTabbedPane createLSPage() {

        allgemeinesPanel = new JPanel(new MigLayout());
        lDefaultStatistik = new JLabel("Default-Statistik:");
        itemsDefaultStatistik = new String[]{"Tag", "Monat", "Quartal",
                "Jahr"};
        cbDefaultStatistik = new ListExComboBox(itemsDefaultStatistik);
        cbDefaultStatistik.setRenderer(new CommonComboBoxRenderer());
        cbDefaultStatistik.setBackground(new Color(210, 230, 255));
        lDefaultStatistik.setLabelFor(cbDefaultStatistik);
        // A missing code, or any code other than T, M, Q or J, leaves the combo box with whatever
        // item it selected on creation. These letters are the first characters of the item texts,
        // which is how saveSettings produces them.
        if (Statistik.lsParams.get("DEF") != null) {
            switch (Statistik.lsParams.get("DEF")) {
                case "T": cbDefaultStatistik.setSelectedItem("Tag");
                          break;
                case "M": cbDefaultStatistik.setSelectedItem("Monat");
                          break;
                case "Q": cbDefaultStatistik.setSelectedItem("Quartal");
                          break;
                case "J": cbDefaultStatistik.setSelectedItem("Jahr");
                          break;
            }
        }
        
        // This key must be present: the contains calls below run without a null check, so a
        // missing value throws NullPointerException. Matching is by single letter, so a stored
        // "T,Q" ticks Tag and Quartal and leaves the other three clear.
        String ohneGesamtsumme = Statistik.lsParams.get("OHNE,GESAMT");
        lStatistikenOhneGesamtsumme = new JLabel("Statistiken ohne Gesamtsumme:");
        chTag = new JCheckBox("Tag");
        chTag.setSelected(ohneGesamtsumme.contains("T"));
        chMonat = new JCheckBox("Monat");
        chMonat.setSelected(ohneGesamtsumme.contains("M"));
        chQuartal = new JCheckBox("Quartal");
        chQuartal.setSelected(ohneGesamtsumme.contains("Q"));
        chJahr = new JCheckBox("Jahr");
        chJahr.setSelected(ohneGesamtsumme.contains("J"));
        chZeitr = new JCheckBox("Zeitraum");
        chZeitr.setSelected(ohneGesamtsumme.contains("Z"));

        chOnStart = new JCheckBox(
                "Aktuelle Default-Statistik beim Start erstellen und ausgeben?");
        chOnStart.setHorizontalTextPosition(SwingConstants.LEFT);
        String createOnStart = Statistik.lsParams.get("START");
        // Null-safe test: only the exact text "J" ticks the box, while null, "N" or anything else
        // leaves it clear. The same pattern seeds every J/N flag on this page.
        chOnStart.setSelected(createOnStart != null && createOnStart.equals("J"));

        // Row 0 holds the label, the combo box and the start checkbox; the "Statistiken ohne
        // Gesamtsumme" label then takes row 1, column 0.
        allgemeinesPanel.add(lDefaultStatistik, "gaptop 30");
        allgemeinesPanel.add(cbDefaultStatistik, "gapright 20");
        allgemeinesPanel.add(chOnStart, "wrap");
        allgemeinesPanel.add(lStatistikenOhneGesamtsumme, "wrap");
        // Explicit cells stack the five period checkboxes in column 1, rows 1 to 5. The first one
        // sits beside the label and the rest line up below it under the combo box.
        allgemeinesPanel.add(chTag, "cell 1 1");
        allgemeinesPanel.add(chMonat, "cell 1 2");
        allgemeinesPanel.add(chQuartal, "cell 1 3");
        allgemeinesPanel.add(chJahr, "cell 1 4");
        allgemeinesPanel.add(chZeitr, "cell 1 5");           

        erstellenPanel = new JPanel(new MigLayout());
        lASUnterscheidung = new JLabel("Ambulant/Stationär Unterscheidung:");
        itemsASUnterscheidung = new String[]{"Alle Patienten",
                "Nur ambulante Patienten", "Nur stationäre Patienten"};      
        cbASUnterscheidung = new ListExComboBox(itemsASUnterscheidung);        
        cbASUnterscheidung.setRenderer(new CommonComboBoxRenderer());
        cbASUnterscheidung.setBackground(new Color(210, 230, 255));
        // The stored code is 1-based while the combo index is 0-based: "1" selects "Alle
        // Patienten", "3" selects "Nur stationäre Patienten", and a missing key falls back to "1".
        // A non-numeric value makes parseInt throw NumberFormatException.
        cbASUnterscheidung
                .setSelectedIndex(Integer.parseInt(Statistik.lsParams
                        .get("A/S") != null ? Statistik.lsParams
                        .get("A/S") : "1") - 1);
        lASUnterscheidung.setLabelFor(cbASUnterscheidung);

        chMarkierung = new JCheckBox("Patienten-Markierung berücksichtigen");
        chMarkierung.setSelected(Statistik.lsParams.get("MARK") != null
                && Statistik.lsParams.get("MARK").equals("J"));
        chMarkierungErstesZeichen = new JCheckBox("Nur das 1. Zeichen auswerten");
        // The sub-options start enabled only if marking is ticked, and the listener below keeps
        // them in step afterwards. Disabling does not clear them, and saveSettings stores their
        // ticked state either way.
        chMarkierungErstesZeichen.setEnabled(chMarkierung.isSelected());
        chMarkierungErstesZeichen.setSelected(Statistik.lsParams.get("MARK,NERST") != null &&
                Statistik.lsParams.get("MARK,NERST").equals("J"));
        chMarkierungID = new JCheckBox("Prüfung auf Gleichheit oder Enthaltensein");
        chMarkierungID.setEnabled(chMarkierung.isSelected());
        chMarkierungID.setSelected(Statistik.lsParams.get("MARK,IDENT") != null && Statistik.lsParams.get("MARK,IDENT").equals("J"));
        // An ItemListener fires on both select and deselect, so this one handler covers turning
        // marking on and off.
        chMarkierung.addItemListener(e -> {
            chMarkierungErstesZeichen.setEnabled(chMarkierung.isSelected());
            chMarkierungID.setEnabled(chMarkierung.isSelected());
        });
        chOhneSchein = new JCheckBox("Patienten ohne Abrechnungsschein berücksichtigen");
        chOhneSchein.setSelected(Statistik.lsParams.get("OHNES") != null && Statistik.lsParams.get("OHNES").equals("J"));

        chZiffernOptimierung = new JCheckBox("Ausschlussziffern bei Kassenpatienten streichen");
        chZiffernOptimierung.setSelected(Statistik.lsParams.get("QOPT") != null && Statistik.lsParams.get("QOPT").equals("J"));
        chNachzuegler = new JCheckBox("Nachzüglerscheine bei QA-Statistik ignorieren");
        chNachzuegler.setSelected(Statistik.lsParams.get("NONACHZ") != null && Statistik.lsParams.get("NONACHZ").equals("J"));
        chSonstigeKosten = new JCheckBox("Sonstige Kostenträger ignorieren");
        chSonstigeKosten.setSelected(Statistik.lsParams.get("SOKOIGN") != null && Statistik.lsParams.get("SOKOIGN").equals("J"));
        chMehrfachscheine = new JCheckBox("Mehrere Scheine gelten bei einem Patienten als 1 Fall");
        chMehrfachscheine.setSelected(Statistik.lsParams.get("DOPFALS1F") != null && Statistik.lsParams.get("DOPFALS1F").equals("J"));

        
        // Adds alternate between column 0 and column 1, and each "wrap" ends a row. As a result
        // the marking checkbox shares row 2 with the code-optimisation box. Its two sub-options
        // sit in column 0 of rows 3 and 4, indented by "gapleft 10" to show they belong to it.
        erstellenPanel.add(lASUnterscheidung, "gaptop 30");
        erstellenPanel.add(cbASUnterscheidung, "wrap");
        erstellenPanel.add(chOhneSchein, "wrap");
        erstellenPanel.add(chMarkierung);
        erstellenPanel.add(chZiffernOptimierung, "wrap");         
        erstellenPanel.add(chMarkierungErstesZeichen, "gapleft 10");
        erstellenPanel.add(chNachzuegler, "wrap");       
        erstellenPanel.add(chMarkierungID, "gapleft 10");
        erstellenPanel.add(chSonstigeKosten, "wrap");        
        erstellenPanel.add(chMehrfachscheine);
       

        ausgabeStatistikPanel = new JPanel(new MigLayout());

        lDarstellungEBM = new JLabel("EBM-Darstellung:");
        itemsDarstellungEBM = new String[]{"BMAE und EGO", "EBM",
                "BMAE, EGO und EBM"};
        cbDarstellungEBM = new ListExComboBox(itemsDarstellungEBM);
        cbDarstellungEBM.setRenderer(new CommonComboBoxRenderer());
        cbDarstellungEBM.setBackground(new Color(210, 230, 255));
        lDarstellungEBM.setLabelFor(cbDarstellungEBM);
        // Same 1-based storage as "A/S": "2" selects "EBM", and a missing key selects the first
        // item.
        cbDarstellungEBM.setSelectedIndex(Integer.parseInt(Statistik.lsParams
                .get("EBM") != null ? Statistik.lsParams.get("EBM") : "1") - 1);

        lPunkteEURDarstellung = new JLabel("Punkte/EUR-Darstellung:");
        itemsPunkteDarstellung = new String[]{
                "Punkte und EUR wie Gebührenordnung", "Immer EUR"};
        cbPunkteEURDarstellung = new ListExComboBox(itemsPunkteDarstellung);
        cbPunkteEURDarstellung.setRenderer(new CommonComboBoxRenderer());
        cbPunkteEURDarstellung.setBackground(new Color(210, 230, 255));
        // Unlike "A/S" and "EBM", this code is the 0-based index itself: "0" selects the
        // Gebührenordnung item and "1" selects "Immer EUR". saveSettings writes the index back
        // without adding 1.
        cbPunkteEURDarstellung
                .setSelectedIndex(Integer.parseInt(Statistik.lsParams
                        .get("EURDARS") != null ? Statistik.lsParams
                        .get("EURDARS") : "0"));
        lPunkteEURDarstellung.setLabelFor(cbPunkteEURDarstellung);

        lHighValues = new JLabel("Grenze für besonders hohe Werte: ");
        lLowValues = new JLabel("Grenze für besonders niedrige Werte: ");
        // These four keys have no fallback. Each must hold an integer from 0 to 999999999;
        // otherwise parseInt throws NumberFormatException or the SpinnerNumberModel constructor
        // throws IllegalArgumentException. The int constructor makes the spinner values Integer,
        // so saveSettings stores plain digits such as "1500".
        spHighP = new JSpinner(new SpinnerNumberModel(Integer.parseInt(Statistik.lsParams.get("HIGHP")), 0, 999999999, 1));
        spHighE = new JSpinner(new SpinnerNumberModel(Integer.parseInt(Statistik.lsParams.get("HIGHE")), 0, 999999999, 1));
        spLowP = new JSpinner(new SpinnerNumberModel(Integer.parseInt(Statistik.lsParams.get("LOWP")), 0, 999999999, 1));
        spLowE = new JSpinner(new SpinnerNumberModel(Integer.parseInt(Statistik.lsParams.get("LOWE")), 0, 999999999, 1));

        // Colors are stored as the signed int from Color.getRGB, with alpha in the top byte, so an
        // opaque red is saved as -65536. parseInt accepts the minus sign, and new Color(int) drops
        // the alpha byte, giving back the same opaque red. The key must be present and numeric.
        int colHigh = Integer.parseInt(Statistik.lsParams.get("HIGHCOL"));
        // The constant passed here only feeds the popup's "Standard Farbe" button; the stored
        // color set just below is the one the button starts with.
        colorPickerButtonHigh = createColorSplitButton(Constants.HIGH_DEFAULT_COLOR);
        colorPickerButtonHigh.setText("Farbe");
        colorPickerButtonHigh.setSelectedColor(new Color(colHigh));
        colorPickerButtonHigh.setLastSelectedColor(new Color(colHigh));
        int colLow = Integer.parseInt(Statistik.lsParams.get("LOWCOL"));
        colorPickerButtonLow = createColorSplitButton(Constants.LOW_DEFAULT_COLOR);
        colorPickerButtonLow.setText("Farbe");
        colorPickerButtonLow.setSelectedColor(new Color(colLow));
        colorPickerButtonLow.setLastSelectedColor(new Color(colLow));

    
        ausgabeStatistikPanel.add(lDarstellungEBM, "gaptop 30");
        ausgabeStatistikPanel.add(cbDarstellungEBM, "wrap");
        ausgabeStatistikPanel.add(lPunkteEURDarstellung);
        ausgabeStatistikPanel.add(cbPunkteEURDarstellung, "wrap");
        
        ausgabeStatistikPanel.add(lHighValues);
        // "split 2" lets the spinner and the unit label after it share one cell. Each threshold
        // row thus reads: label, points spinner with "Punkte", euro spinner with "Euro", color
        // button.
        ausgabeStatistikPanel.add(spHighP, "split 2");
        ausgabeStatistikPanel.add(new JLabel("Punkte"));
        ausgabeStatistikPanel.add(spHighE, "split 2");
        ausgabeStatistikPanel.add(new JLabel("Euro"));
        ausgabeStatistikPanel.add(colorPickerButtonHigh, "wrap");        
        ausgabeStatistikPanel.add(lLowValues);
        ausgabeStatistikPanel.add(spLowP, "split 2");
        ausgabeStatistikPanel.add(new JLabel("Punkte"));
        ausgabeStatistikPanel.add(spLowE, "split 2");
        ausgabeStatistikPanel.add(new JLabel("Euro"));
        ausgabeStatistikPanel.add(colorPickerButtonLow, "wrap");

        ausgabeHitlistePanel = new JPanel(new MigLayout());

        lLaenge = new JLabel("Länge:");
        lLaenge.setToolTipText("Maximale Anzahl der Patienten, die in der Hitliste ausgegeben werden");
        spLaenge = new JSpinner(new SpinnerNumberModel(999999, 0, 999999, 1));
        spLaenge.setToolTipText("Maximale Anzahl der Patienten, die in der Hitliste ausgegeben werden");
        lLaenge.setLabelFor(spLaenge);
        lTextgruppen = new JLabel("Textgruppen:");
        lTextgruppen.setToolTipText("Textgruppen, die in der Hitliste ausgegeben werden (Textgruppen mit \"-\" trennen)");
        tfTextgruppen = new JTextField("Q-D-DD");
        tfTextgruppen.setToolTipText("Textgruppen, die in der Hitliste ausgegeben werden (Textgruppen mit \"-\" trennen)");
        lTextgruppen.setLabelFor(tfTextgruppen);

        ausgabeHitlistePanel.add(lLaenge, "gaptop 30");
        // "w 100!" fixes the width at 100 pixels as minimum, preferred and maximum, so the field
        // does not grow or shrink with its content; the same notation sets the other fixed widths
        // on this page.
        ausgabeHitlistePanel.add(spLaenge, "w 100!,wrap");
        ausgabeHitlistePanel.add(lTextgruppen);
        ausgabeHitlistePanel.add(tfTextgruppen, "w 100!,wrap");

        // Budget EBM-Panel:
        budgetEBMPanel = new JPanel(new MigLayout());

        lKZNOLeistungen = new JLabel("Kennziffer für Notfall-Leistungen:");
        lKZNOLeistungen.setToolTipText("Mit der Ziffer gekennzeichnete Leistungen werden nur im Notfall-Budget berücksichtigt");        
        tfKZNOLeistungen = new JTextField("1A");
        tfKZNOLeistungen.setToolTipText("Mit der Ziffer gekennzeichnete Leistungen werden nur im Notfall-Budget berücksichtigt");        
        lKZNOLeistungen.setLabelFor(tfKZNOLeistungen);
        lBudgetNOLeistungen = new JLabel("Budget für Notfall-Leistungen:");
        lBudgetNOLeistungen.setToolTipText("Das Kürzel des Budgets, in dem die Notfall-Leistungen berücksichtigt werden");        
        
        tfBudgetNOLeistungen = new JTextField("NO");
        tfBudgetNOLeistungen.setToolTipText("Das Kürzel des Budgets, in dem die Notfall-Leistungen berücksichtigt werden");        
        lBudgetNOLeistungen.setLabelFor(tfBudgetNOLeistungen);

        budgetEBMPanel.add(lKZNOLeistungen, "gaptop 30");
        budgetEBMPanel.add(tfKZNOLeistungen, "w 50!,wrap");
        budgetEBMPanel.add(lBudgetNOLeistungen);
        budgetEBMPanel.add(tfBudgetNOLeistungen, "w 50!");

        // Zeitprofile-Panel:
        zeitprofilePanel = new JPanel(new MigLayout());
        chZeitprofileErstellen = new JCheckBox("Bei QA-Statistik Tages- und Quartals-Profile erstellen");
        chZeitprofileErstellen.setSelected(Statistik.lsParams.get("ZEITPROF") != null && Statistik.lsParams.get("ZEITPROF").equals("J"));
        lZeitrahmenTagesprofil = new JLabel("Zeitrahmen Tagesprofile:");

        int zeitrahmenTag = 720;
        try {
            // The 720 default is kept for a missing, empty or non-numeric value. A value above
            // 9999 makes the SpinnerNumberModel constructor throw IllegalArgumentException.
            zeitrahmenTag = Integer.parseInt(Statistik.lsParams.get("ZEITPROF,MZTA") != null && !Statistik.lsParams.get("ZEITPROF,MZTA").isEmpty() ? Statistik.lsParams.get("ZEITPROF,MZTA") : String.valueOf(zeitrahmenTag));
        } catch (NumberFormatException ignored) {}

        spZeitrahmenTagesprofil = new JSpinner(new SpinnerNumberModel(zeitrahmenTag, 0, 9999, 1));
        lZeitrahmenTagesprofil.setLabelFor(spZeitrahmenTagesprofil);

        lZeitrahmenQuartalsprofil = new JLabel("Zeitrahmen Quartalsprofile:");

        int zeitrahmenQuartal = 46800;
        try {
            // Same rule as the day profile: a missing, empty or unparsable value keeps 46800. The
            // value must lie within 0..999999 or the model constructor throws.
            zeitrahmenQuartal = Integer.parseInt(Statistik.lsParams.get("ZEITPROF,MZQA") != null && !Statistik.lsParams.get("ZEITPROF,MZQA").isEmpty() ? Statistik.lsParams.get("ZEITPROF,MZQA") : String.valueOf(zeitrahmenQuartal));
        } catch (NumberFormatException ignored) {}

        spZeitrahmenQuartalsprofil = new JSpinner(new SpinnerNumberModel(zeitrahmenQuartal, 0, 999999, 1));
        lZeitrahmenQuartalsprofil.setLabelFor(spZeitrahmenQuartalsprofil);
        lAnzahlAerzte = new JLabel("Anzahl Ärzte:");

        // The ANZARZT value may be fractional, such as "1.5". Double.parseDouble needs a dot as
        // decimal separator, so "1,5" throws and the default 1 is kept. The value must also lie
        // within 0 to 99999, or the model constructor throws.
        double anzahlAerzte = 1;
        try {
            anzahlAerzte = Double.parseDouble(Statistik.lsParams.get("ZEITPROF,ANZARZT") != null && !Statistik.lsParams.get("ZEITPROF,ANZARZT").isEmpty() ? Statistik.lsParams.get("ZEITPROF,ANZARZT") : "1");
        } catch (NumberFormatException ignored) {}

        // The double constructor makes the spinner values Double, stepping by 0.5, so saveSettings
        // writes texts such as "1.0" or "2.5" even when the stored value was "1".
        spAnzahlAerzte = new JSpinner(new SpinnerNumberModel(anzahlAerzte, 0.0d, 99999d, 0.5d));
        lAnzahlAerzte.setLabelFor(spAnzahlAerzte);
        chQuartalsprofilzeiten = new JCheckBox("Quartalsprofilzeiten auf Tag anrechnen");
        chQuartalsprofilzeiten.setSelected(Statistik.lsParams.get("ZEITPROF,GSPABSCHLAG") != null && Statistik.lsParams.get("ZEITPROF,GSPABSCHLAG").equals("J"));

        // The three spinner rows get their own grid, so their label and spinner columns are sized
        // independently of the wide checkboxes in the outer panel.
        JPanel spinnerPanel = new JPanel(new MigLayout());
        spinnerPanel.add(lZeitrahmenTagesprofil);
        spinnerPanel.add(spZeitrahmenTagesprofil, "w 80!");
        spinnerPanel.add(new JLabel("Minuten"), "wrap");
        spinnerPanel.add(lZeitrahmenQuartalsprofil);
        spinnerPanel.add(spZeitrahmenQuartalsprofil, "w 80!");
        spinnerPanel.add(new JLabel("Minuten"), "wrap");
        spinnerPanel.add(lAnzahlAerzte);
        spinnerPanel.add(spAnzahlAerzte, "w 80!,wrap");
        
        zeitprofilePanel.add(chZeitprofileErstellen, "gaptop 30, wrap");
        zeitprofilePanel.add(spinnerPanel, "wrap");
        zeitprofilePanel.add(chQuartalsprofilzeiten);

        // Budget Panel CT/MRT:
        budgetCTMRTPanel = new JPanel(new MigLayout());

        chBudgetCTMRTErstellen = new JCheckBox("Budget CT/MRT erstellen");
        lCTAnzahl = new JLabel("CT, Anzahl Scans je Fall:");

        lMRTAnzahl = new JLabel("MRT, Anzahl Sequenzen je Fall:");

        l5210 = new JLabel("Nr. 5210:");
        l5211 = new JLabel("Nr. 5211:");
        l5520 = new JLabel("Nr. 5520:");
        l5521 = new JLabel("Nr. 5521:");

        sp5210 = new JSpinner(new SpinnerNumberModel(25, 0, 99, 1));
        l5210.setLabelFor(sp5210);

        sp5211 = new JSpinner(new SpinnerNumberModel(36, 0, 99, 1));
        l5211.setLabelFor(sp5211);

        sp5520 = new JSpinner(new SpinnerNumberModel(4, 0, 99, 1));
        l5520.setLabelFor(sp5520);

        sp5521 = new JSpinner(new SpinnerNumberModel(5, 0, 99, 1));
        l5521.setLabelFor(sp5521);

        budgetCTMRTPanel.add(chBudgetCTMRTErstellen, "gaptop 30, wrap");
        budgetCTMRTPanel.add(lCTAnzahl);
        budgetCTMRTPanel.add(l5210);
        budgetCTMRTPanel.add(sp5210);
        budgetCTMRTPanel.add(l5211);
        budgetCTMRTPanel.add(sp5211, "wrap");
        budgetCTMRTPanel.add(lMRTAnzahl);
        budgetCTMRTPanel.add(l5520);
        budgetCTMRTPanel.add(sp5520);
        budgetCTMRTPanel.add(l5521);
        budgetCTMRTPanel.add(sp5521);

        // Pauschalen:
        pauschalenPanel = new JPanel(new MigLayout());

        chZusatzpauschale03040 = new JCheckBox("Automatische Zusetzung der Zusatzpauschale 03040");
        chZusatzpauschale04040 = new JCheckBox("Automatische Zusetzung der Zusatzpauschale 04040");
        chHZWPauschalen = new JCheckBox("Automatische Zusetzung der HzV-Pauschalen");
        lPauschalenAkz = new JLabel("Automatische Zusetzung der Pauschalen nur für AKZ:");
        lPauschalenAkz.setToolTipText("Falls erforderlich, Arztkennzeichen getrennt durch Komma eingeben (Arzt ohne AKZ = Leerschritt)");
        tfPauschalenAkz = new JTextField();
        tfPauschalenAkz.setToolTipText("Falls erforderlich, Arztkennzeichen getrennt durch Komma eingeben (Arzt ohne AKZ = Leerschritt)");
        lPauschalenAkz.setLabelFor(tfPauschalenAkz);

        pauschalenPanel.add(chZusatzpauschale03040, "gaptop 30, wrap");
        pauschalenPanel.add(chZusatzpauschale04040, "wrap");
        pauschalenPanel.add(lPauschalenAkz);
        pauschalenPanel.add(tfPauschalenAkz, "w 100!, wrap");
        pauschalenPanel.add(chHZWPauschalen, "wrap");

        // HzV
        hzvPanel = new JPanel(new MigLayout());
        chAKZIgnorieren = new JCheckBox("HzV: Arztkennzeichen ignorieren");
        hzvPanel.add(chAKZIgnorieren, "gaptop 30");

        hvmHvvPanel = new JPanel(new MigLayout());

        JideTabbedPane tabbedPane = new JideTabbedPane(JideTabbedPane.TOP);
        tabbedPane.setOpaque(true);
        tabbedPane.addTab("Allgemeines", Constants.SETTINGS_ICON_SMALL,
                allgemeinesPanel);
        tabbedPane.addTab("Statistik erstellen",
                Constants.STATISTIK_ERSTELLEN_ICON_SMALL, erstellenPanel);
        tabbedPane.addTab("Ausgabe Statistik", Constants.AUSGABE_LS_ICON,
                ausgabeStatistikPanel);
        tabbedPane.addTab("Zeitprofile", Constants.ZEITPROFIL_ICON,
                zeitprofilePanel);
        tabbedPane.setBoldActiveTab(true);
        return tabbedPane;
    }

    /**
     * Builds the "OHNE,GESAMT" code by prefixing each ticked letter with a comma and then dropping
     * the leading comma: Tag and Quartal ticked give ",T,Q", returned as "T,Q". Letter order is
     * always T, M, Q, J, Z, whatever order the stored value had. With nothing ticked the result is
     * "", which createLSPage reads back as no boxes ticked.
     */
    private String getOhneGesamtSummeString() {
        String newValue = "";
        if (chTag.isSelected()) {
            newValue = newValue + ",T";
        }
        if (chMonat.isSelected()) {
            newValue = newValue + ",M";
        }
        if (chQuartal.isSelected()) {
            newValue = newValue + ",Q";
        }
        if (chJahr.isSelected()) {
            newValue = newValue + ",J";
        }
        if (chZeitr.isSelected()) {
            newValue = newValue + ",Z";
        }
        // The guard is needed because substring(1, 0) on an empty string throws
        // StringIndexOutOfBoundsException.
        if (!newValue.isEmpty()) {
            newValue = newValue.substring(1, newValue.length());
        }
        return newValue;
    }

    /**
     * Builds a JIDE color split button whose rectangle, passed along with the icon, is scaled by
     * Statistik.skalierung. Each coordinate is truncated to int, so a factor of 1.5 gives (15, 15,
     * 7, 7). The anonymous subclass replaces the chooser popup with one that carries an extra
     * button resetting the selection to standardColor.
     */
    private JideColorSplitButton createColorSplitButton(final Color standardColor) {
        JideColorSplitButton button = new JideColorSplitButton(
                Constants.COLORPICKER_ICON, new Rectangle(
                (int) (10 * Statistik.skalierung),
                (int) (10 * Statistik.skalierung),
                (int) (5 * Statistik.skalierung),
                (int) (5 * Statistik.skalierung))) {
            @Override
            protected ColorChooserPanel createColorChooserPanel() {
                ColorChooserPanel ccp = new ColorChooserPanel(
                        1, true, false);
                JideButton standardButton = new JideButton("Standard Farbe");
                // The lambda captures this button's own standardColor, so the high button resets
                // to Constants.HIGH_DEFAULT_COLOR and the low button to
                // Constants.LOW_DEFAULT_COLOR. It only changes the chooser's selection; nothing
                // reaches lsParams until saveSettings.
                standardButton.addActionListener(e -> ccp.setSelectedColor(standardColor));
                ccp.add(standardButton, BorderLayout.NORTH);
                return ccp;
            }
        };
        return button;
    }
    
    /**
     * The parent's save runs first. Then every control is written back into the shared map in the
     * same code format that createLSPage reads.
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
        // Takes the first letter of the selected text: "Tag" becomes "T", "Monat" "M", "Quartal"
        // "Q" and "Jahr" "J", the same letters the switch in createLSPage maps back.
        // getSelectedItem must not return null here.
        Statistik.lsParams.put("DEF", cbDefaultStatistik.getSelectedItem()
                .toString().substring(0, 1));
        Statistik.lsParams.put("START", chOnStart.isSelected() ? "J" : "N");
        Statistik.lsParams.put("OHNE,GESAMT", getOhneGesamtSummeString() );
        // Index plus 1 restores the 1-based code: the third entry, index 2, is stored as "3".
        Statistik.lsParams.put("A/S", ""
                + (cbASUnterscheidung.getSelectedIndex() + 1));
        Statistik.lsParams.put("MARK", chMarkierung.isSelected() ? "J" : "N");
        Statistik.lsParams.put("MARK,NERST", chMarkierungErstesZeichen.isSelected() ? "J" : "N");
        Statistik.lsParams.put("MARK,IDENT", chMarkierungID.isSelected() ? "J" : "N");
        Statistik.lsParams.put("DOPFALS1F", chMehrfachscheine.isSelected() ? "J" : "N");
        Statistik.lsParams.put("OHNES", chOhneSchein.isSelected() ? "J" : "N");
        Statistik.lsParams.put("QOPT", chZiffernOptimierung.isSelected() ? "J" : "N");
        Statistik.lsParams.put("NONACHZ", chNachzuegler.isSelected() ? "J" : "N");
        Statistik.lsParams.put("SOKOIGN", chSonstigeKosten.isSelected() ? "J" : "N");        
        Statistik.lsParams.put("EBM", "" + (cbDarstellungEBM.getSelectedIndex() + 1));
        // Stored 0-based, matching how createLSPage reads it.
        Statistik.lsParams.put("EURDARS", "" + cbPunkteEURDarstellung.getSelectedIndex());
        Statistik.lsParams.put("HIGHP", spHighP.getValue().toString());
        Statistik.lsParams.put("HIGHE", spHighE.getValue().toString());
        Statistik.lsParams.put("LOWP", spLowP.getValue().toString());
        Statistik.lsParams.put("LOWE", spLowE.getValue().toString());
        // getRGB keeps the alpha byte, so opaque colors are written as negative numbers such as
        // -65536, which the parse in createLSPage turns back into the same color.
        Statistik.lsParams.put("HIGHCOL", "" + colorPickerButtonHigh.getSelectedColor().getRGB());        
        Statistik.lsParams.put("LOWCOL", "" + colorPickerButtonLow.getSelectedColor().getRGB());
        Statistik.lsParams.put("ZEITPROF", chZeitprofileErstellen.isSelected() ? "J" : "N");
        Statistik.lsParams.put("ZEITPROF,ANZARZT", "" + spAnzahlAerzte.getValue().toString());
        Statistik.lsParams.put("ZEITPROF,GSPABSCHLAG", chQuartalsprofilzeiten.isSelected() ? "J" : "N");
        // Integer spinner values become plain digit strings, such as "46800", which parse back
        // unchanged on the next load.
        Statistik.lsParams.put("ZEITPROF,MZQA", spZeitrahmenQuartalsprofil.getValue().toString());
        Statistik.lsParams.put("ZEITPROF,MZTA", spZeitrahmenTagesprofil.getValue().toString());

        // Map equality compares entries, so the TreeMap copy compares correctly against whatever
        // map type lsParams is. Any changed value, and any key these puts add for the first time,
        // counts as a modification. oldParams is not refreshed here, so a later call still
        // compares against the construction-time copy.
        boolean modified = !oldParams.equals(Statistik.lsParams);
        if (modified) {
            // Persisting and refreshing only on a change avoids a write and a redraw when the user
            // saves without editing anything.
            DataSourceHandler.saveParams("SLNEU", Statistik.lsParams);
            MainPanel.getCenterPanel().refreshPanel();
        }
    }
}
