package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Report data panel with a systemic therapy section, a course section and a module chosen by
 * diagnosis code.
 */
public class ReportDataForm extends JPanel {

    /**
     * Collects the labels of mandatory fields from both panels. fillPlSyst and fillPlVerlauf fill
     * it.
     */
    private java.util.ArrayList<JLabel> obligatedLabelsList = new java.util.ArrayList<>();

    /**
     * Only checkModule sets these flags, and afterwards at most one of them is true.
     */
    private boolean showModulMelanom = false;
    private boolean showModulDarm = false;
    private boolean showModulProstata = false;
    private boolean showModulMamma = false;

    /* Systemtherapie */

    private final javax.swing.JPanel plSyst = new javax.swing.JPanel(new java.awt.GridBagLayout());
    private final javax.swing.JTable tabSubstances = new javax.swing.JTable();
    private final de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableModel substancesTableModel = new SubstancesTableModel();
    private final javax.swing.JLabel lbMeldeanlassSyst = new javax.swing.JLabel("Meldeanlass: ");
    private final javax.swing.JLabel lbDateBeginSyst = new javax.swing.JLabel("Beginn: ");
    private final javax.swing.JLabel lbDateEndSyst = new javax.swing.JLabel("Ende: ");
    private final javax.swing.JLabel lbProtokoll = new javax.swing.JLabel("Protokoll: ");
    private final javax.swing.JLabel lbIntentionSyst = new javax.swing.JLabel("Intention: ");
    private final javax.swing.JLabel lbStellungOP = new javax.swing.JLabel("Stellung zur OP: ");
    private final javax.swing.JLabel lbKindOfTherapy = new javax.swing.JLabel("Therapieart: ");
    private final javax.swing.JComboBox cbMeldeanlassSyst = new JComboBox();
    private final javax.swing.JComboBox cbIntentionSyst = new JComboBox();
    private final javax.swing.JComboBox cbKindOfTherapy = new JComboBox();
    private final javax.swing.JComboBox cbEndeGrundSyst = new JComboBox();
    private final javax.swing.JTextField tfProtokoll = new JTextField(20);
    private final javax.swing.JButton addSubstancesButton = new javax.swing.JButton("Hinzufügen", de.dalredor.EVAClient.helpers.Icons.getSmallImageIcon("actions", "list-add"));
    private final javax.swing.JButton removeSubstancesButton = new javax.swing.JButton("Löschen", de.dalredor.EVAClient.helpers.Icons.getSmallImageIcon("actions", "edit-delete"));
    private final javax.swing.ButtonGroup bgBeginnGenauigkeitSyst = new ButtonGroup();
    private final de.dalredor.EVAClient.module.krebsregister.utility.DateField dfDateBeginSyst;
    private final de.dalredor.EVAClient.module.krebsregister.utility.DateField dfDateEndSyst;

    private int countSubstances = 0;

    /* Verlauf */

    private final javax.swing.JPanel plVerlauf = new javax.swing.JPanel(new java.awt.GridBagLayout());
    private final javax.swing.JComboBox cbMeldeanlassV = new JComboBox();
    private final de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox cbGesamtbeurteilung = new ExtendedPopupComboBox();
    private final javax.swing.JComboBox cbLokTumorstatus = new JComboBox();
    private final javax.swing.JComboBox cbLymphknotenTumorstatus = new JComboBox();
    private final javax.swing.JComboBox cbFernmetastasenTumorstatus = new JComboBox();
    private final javax.swing.JLabel lbMeldeanlassV = new javax.swing.JLabel("Meldeanlass: ");
    private final javax.swing.JLabel lbDateUntersuchung = new javax.swing.JLabel("Untersuchungsdatum: ");
    private final javax.swing.JLabel lbGesamtbeurteilung = new javax.swing.JLabel("Gesamtbeurteilung Tumorstatus: ");
    private final javax.swing.JLabel lbLokTumorstatus = new javax.swing.JLabel("Lokaler Tumorstatus: ");
    private final javax.swing.JLabel lbLymphknotenTumorstatus = new javax.swing.JLabel("Tumorstatus Lymphknoten: ");
    private final javax.swing.JLabel lbFernmetastasenTumorstatus = new javax.swing.JLabel("Tumorstatus Fernmetastasen: ");
    private final de.dalredor.EVAClient.module.krebsregister.utility.DateField dfDateUntersuchung;

    /* OP */

    private final javax.swing.JComboBox cbStellungOP = new JComboBox();

    private final javax.swing.JLabel lbEndeGrundSyst = new javax.swing.JLabel("Grund: ");

    private final int zeroGap = de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility.getInstance().getMediumGap();

    /**
     * Keyed by module name ("ModulMamma", "ModulDarm", "ModulMalignesMelanom", "ModulProstata"). A
     * missing key leaves that module without prefilled values.
     */
    private final java.util.HashMap<String, String> existingValues;
    /**
     * Compared with "Diagnose", "OP" and "Verlauf" to decide whether a diagnosis module is shown.
     */
    private final String reportingType;

    /** The EVAClientInterface. */
    protected EVAClientInterface evaClient;
    private Dimension formTextfieldDimension;

    /** Füllt das Panel der Systemtherapie.
     */
    private void fillPlSyst() {
        /* Liste gefüllt mit Meldeanlassen */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbMeldeanlassSyst, getMeldeanlassST());
        /* Liste gefüllt mit Intention */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbIntentionSyst, getIntentionSyst());
        /* Liste gefüllt mit Stellung zur OP */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbStellungOP, getStellungOP());
        /* Liste gefüllt mit Therapiearten */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbKindOfTherapy, getKindOfTherapy());
        /* Liste gefüllt mit Grund */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbEndeGrundSyst, getEndeGrundSyst());

        int row = 0;

        // Widths are measured from sample strings in the current font, so the table grows with the
        // font size.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int column2Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");

        JScrollPane substancesScrollPane = new JScrollPane(tabSubstances);
        substancesScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        substancesScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabSubstances.setModel(substancesTableModel);
        tabSubstances.getTableHeader().setReorderingAllowed(false);
        tabSubstances.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSubstances.setDefaultRenderer(Object.class, new de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableCellRenderer());
        // The model must supply at least five columns, or getColumn throws.
        tabSubstances.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabSubstances.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabSubstances.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabSubstances.getColumnModel().getColumn(3).setPreferredWidth(column2Width);
        tabSubstances.getColumnModel().getColumn(4).setPreferredWidth(column2Width);
        // Raises the row height by half, so 16 pixels become 24.
        tabSubstances.setRowHeight((int) (tabSubstances.getRowHeight() * 1.5));
        tabSubstances.setSelectionBackground(de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider.GREEN_TITLE_COLOR);
        tabSubstances.setSelectionForeground(java.awt.Color.WHITE);
        tabSubstances.setPreferredScrollableViewportSize(null);

        // For example, with column1Width 60 and column2Width 110, the scroll pane is 60 + 5 × 110
        // = 610 pixels wide.
        int width = column1Width + (5 * column2Width);

        JPanel buttonSubstancesPanel = new JPanel(new GridBagLayout());
        buttonSubstancesPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addSubstancesButton.addActionListener(e -> {

            // When no therapy type is selected, an empty string is passed, so the dialog never
            // receives null.
            String therapy = "";
            if( cbKindOfTherapy.getSelectedItem() != null) {
                therapy = cbKindOfTherapy.getSelectedItem().toString();
            }

            String newEntry = SubstanzenDialog.getInstance(evaClient).showDialog("", "", therapy);

            /* Substanz hinzufügen */
            addSubstance(true, newEntry);

        });

        removeSubstancesButton.addActionListener(e -> {
            int selectedRow = tabSubstances.getSelectedRow();
            // A negative index means no row is selected, so nothing is removed.
            if (selectedRow < 0) {
                return;
            }
            removeSubstance(selectedRow);
            // Disables delete once countSubstances reaches zero, so removeSubstance must keep the
            // count in step with the table.
            if (countSubstances == 0) {
                removeSubstancesButton.setEnabled(false);
            }
        });

        // Incrementing row before use puts the buttons in rows 1 and 2 of their own panel.
        buttonSubstancesPanel.add(addSubstancesButton, util.Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonSubstancesPanel.add(removeSubstancesButton, util.Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        util.Misc.setComponentSize(substancesScrollPane, new Dimension(width, 150));

        if (tabSubstances.getRowCount() > 0) {
            tabSubstances.setRowSelectionInterval(0, 0);
        }

        // Resets the counter after the button panel, so the main grid starts at row 0.
        row = 0;
        plSyst.add(lbMeldeanlassSyst, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbMeldeanlassSyst, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbIntentionSyst, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbIntentionSyst, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbStellungOP, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbStellungOP, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbKindOfTherapy, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbKindOfTherapy, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbDateBeginSyst, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        /* Begin mit Genauigkeit */
        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        // The button group reports these action commands for the chosen precision, and "E" is
        // preselected.
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag geschätzt");
        rbTagGeschaetzt.setActionCommand("T");
        bgBeginnGenauigkeitSyst.add(rbExakt);
        bgBeginnGenauigkeitSyst.add(rbTagGeschaetzt);
        rbExakt.setSelected(true);
        plBeginn.add(dfDateBeginSyst, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(plBeginn, util.Misc.createGBC(1, row, 3, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        /* Ende mit Grund */
        JPanel plEnde = new JPanel(new GridBagLayout());
        plEnde.add(dfDateEndSyst, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plEnde.add(lbEndeGrundSyst, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plEnde.add(cbEndeGrundSyst, util.Misc.createGBC(2, 0, 2, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plSyst.add(lbDateEndSyst, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(plEnde, util.Misc.createGBC(1, row, 4, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plSyst.add(lbProtokoll, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(tfProtokoll, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plSyst.add(new JLabel("       "), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        plSyst.add(new JLabel("<html><b>Substanzen</b></html>"), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(buttonSubstancesPanel, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(substancesScrollPane, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plSyst.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
        plSyst.add(new JPanel(), util.Misc.createGBC(1, ++row, 1, -1));

        /* füge Labels zur validierung hinzu */
        obligatedLabelsList.addAll(Arrays.asList(lbMeldeanlassSyst, lbIntentionSyst, lbStellungOP, lbKindOfTherapy, lbDateBeginSyst));

        /* Listener für Behandlungsende */
        cbMeldeanlassSyst.addActionListener(e -> {
            // A null selection throws here.
            String tmp = cbMeldeanlassSyst.getSelectedItem().toString();

            String labeltextDatum = lbDateEndSyst.getText();
            String labeltextGrund = lbEndeGrundSyst.getText();

            // Choosing "behandlungsende", in any letter case, marks the end date and the reason
            // with a red asterisk as mandatory. Any other choice resets both labels to their plain
            // texts, which must stay equal to the field initialisers.
            if ("behandlungsende".equals(tmp.toLowerCase())) {
                labeltextDatum = labeltextDatum.replaceFirst(":", "");
                labeltextDatum = "<html>" + labeltextDatum + " <span style='color:red'><b>*</b></span> :</html>";

                labeltextGrund = labeltextGrund.replaceFirst(":", "");
                labeltextGrund = "<html>" + labeltextGrund + " <span style='color:red'><b>*</b></span> :</html>";

            } else {
                labeltextDatum = "Ende: ";
                labeltextGrund = "Grund: ";
            }

            lbDateEndSyst.setText(labeltextDatum);
            lbEndeGrundSyst.setText(labeltextGrund);
        });

        validateButtonsSubstances();

        // Layout is recomputed and repainted because the components are added to a panel that may
        // already be shown.
        revalidate();
        repaint();

    }

    /**
     * Builds the course panel and fills its combo boxes before laying them out.
     */
    private void fillPlVerlauf() {
        int row = 0;
        /* Liste gefüllt mit Meldeanlassen */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbMeldeanlassV, getMeldeanlassV());
        /* Liste gefüllt mit Fernmetastasenstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbFernmetastasenTumorstatus, getFernmetastasenTumorstatus());
        /* Liste gefüllt mit Tumorstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbGesamtbeurteilung, getGesamtbeurteilungV());
        /* Liste gefüllt mit lokalen Tumorstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbLokTumorstatus, getLokTumorstatus());
        /* Liste gefüllt mit Lymphknotenstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbLymphknotenTumorstatus, getLymphknotenTumorstatus());

        // Minimum and preferred size are set to the same dimension so the combo box keeps a fixed
        // width.
        cbGesamtbeurteilung.setMinimumSize(formTextfieldDimension);
        cbGesamtbeurteilung.setPreferredSize(formTextfieldDimension);
        // durch setzen des Strings in cbGesamtBeurteilung wird cbMeldeanlassV gesetzt
        cbGesamtbeurteilung.addActionListener(e -> {
            // A null selection throws here. Entries containing "..." leave the report reason
            // untouched. Otherwise indices 2 and 1 of cbMeldeanlassV depend on the order of
            // getMeldeanlassV, so reordering that list changes which reason is chosen.
            String tmp = cbGesamtbeurteilung.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                if (tmp.startsWith("V")) {
                    cbMeldeanlassV.setSelectedIndex(2);
                } else {
                    cbMeldeanlassV.setSelectedIndex(1);
                }
            }
        });

        plVerlauf.add(lbDateUntersuchung, util.Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(dfDateUntersuchung, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbGesamtbeurteilung, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbGesamtbeurteilung, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbLokTumorstatus, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbLokTumorstatus, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbLymphknotenTumorstatus, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbLymphknotenTumorstatus, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbFernmetastasenTumorstatus, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbFernmetastasenTumorstatus, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // The report reason comes last and gets the larger top gap.
        plVerlauf.add(lbMeldeanlassV, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbMeldeanlassV, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        // Report reason, examination date and overall assessment are mandatory.
        obligatedLabelsList.addAll(Arrays.asList(lbMeldeanlassV, lbDateUntersuchung, lbGesamtbeurteilung));

        revalidate();
        repaint();
    }

    /** Entscheidet welches Modul angezeigt werden soll.
     * @param diagnose Diagnosecode
     */
    private void checkModule(String diagnose) {
        // The diagnosis code must have at least three characters, or this line throws; a null code
        // throws as well. Shorter prefixes stay empty, so "C61" gives d3 "C61", d4 "" and d5 ""
        // and can match only three-character rules, while "C50.1" gives "C50", "C50." and "C50.1".
        String d3 = diagnose.substring(0, 3);
        String d4 = "";
        String d5 = "";
        if (diagnose.length() >= 4) {
            d4 = diagnose.substring(0, 4);
        }
        if (diagnose.length() >= 5) {
            d5 = diagnose.substring(0, 5);
        }
        showModulMamma = false;
        showModulProstata = false;
        showModulDarm = false;
        showModulMelanom = false;

        // The four-character Mamma prefix includes the dot, so a bare "C50" matches no module. The
        // branches are tested in order, and only the first match loads a module.
        if ("C50.".equals(d4) || "D05.".equals(d4)) { // C50., D05. Mamma
            fillPlModulMamma();
            if (existingValues.containsKey("ModulMamma")) {
                fillExistingValuesModulMamma(existingValues.get("ModulMamma"));
            }
            // Modul Mamma nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulMamma = true;
                default -> showModulMamma = false;
            }
            repaintPlModule();
        } else if ("C18".equals(d3) || "C19".equals(d3) || "C20".equals(d3) || "D01.0".equals(d5) || "D01.1".equals(d5) || "D01.2".equals(d5)) { // C18 - C20, D01.0/1/2 Dick/Enddarm
            fillPlModulDarm();
            if (existingValues.containsKey("ModulDarm")) {
                fillExistingValuesModulDarm(existingValues.get("ModulDarm"));
            }
            // Modul Darm nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulDarm = true;
                default -> showModulDarm = false;
            }
            repaintPlModule();
        } else if ("C43".equals(d3) || "D03".equals(d3)) { // C43, D03 Melanom
            fillPlModulMalignesMelanom();
            if (existingValues.containsKey("ModulMalignesMelanom")) {
                fillExistingValuesModulMalignesMelanom(existingValues.get("ModulMalignesMelanom"));
            }
            // Modul Melanom nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulMelanom = true;
                default -> showModulMelanom = false;
            }
            repaintPlModule();
        } else if ("C61".equals(d3) || "D07.5".equals(d5) || "D40.0".equals(d5)) { // C61, D07.5, D40.0 Prostata
            fillPlModulProstata();
            if (existingValues.containsKey("ModulProstata")) {
                fillExistingValuesModulProstata(existingValues.get("ModulProstata"));
            }
            // Modul Prostata nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulProstata = true;
                default -> showModulProstata = false;
            }
            repaintPlModule();
        }
    }
}
