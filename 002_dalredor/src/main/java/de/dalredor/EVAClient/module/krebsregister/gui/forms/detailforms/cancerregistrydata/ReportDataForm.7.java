package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Form panel for report data, with general contact dates, side effects, operations and
 * complications.
 */
public class ReportDataForm extends JPanel {

    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();

    // Hilfsattribute

    private String versionSideEffects;

    // Komponenten Allgemeine Daten

    private final JPanel plModulGeneral = new JPanel(new GridBagLayout());

    private final DateField dfDateSocial;
    private final DateField dfDatePsycho;
    private final DateField dfDateStudy;

    private final JLabel lbDateSocial = new JLabel("Sozialdienstkontakt: ");
    private final JLabel lbDatePsycho = new JLabel("Psychoonkologiekontakt: ");
    private final JLabel lbDateStudy = new JLabel("Studienteilnahme: ");

    // Komponenten Nebenwirkungen

    private final JPanel plSideEffects = new JPanel(new GridBagLayout());

    private final JButton addSideEffectsButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeSideEffectsButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));

    private final ButtonGroup bgSideEffectSchwGrad = new ButtonGroup();

    private final JLabel lbDocumentation = new JLabel("Art der Dokumentation: ");
    private final JLabel lbSchweregrad = new JLabel("Schweregrad: ");
    private final JLabel lbNebenwirkungen = new JLabel("<html><b>Nebenwirkungen</html>");

    private final SideEffectTableModel sideEffectTableModel = new SideEffectTableModel();
    private final JTable tabSideEffects = new JTable();
    private int countSideEffects = 0;

    // Komponenten Operationen

    private final JComboBox cbIntentionOp = new JComboBox();
    private final JComboBox cbLocalResidualstatus = new JComboBox();
    private final JComboBox cbGesResidualstatus = new JComboBox();

    private final JButton removeOpsButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final JButton removeSurgeonButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));

    private final OpsTableModel opsTableModel = new OpsTableModel();
    private final JTable tabOps = new JTable();

    private final SurgeonTableModel surgeonTableModel = new SurgeonTableModel();
    private final JTable tabSurgeon = new JTable();

    private final DateField dfDateOp;

    private int countOps = 0;
    private int countSurgeon = 0;

    // Komponenten Komplikationen

    private final JButton addKomplikationButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeKomplikationButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));

    private final JComboBox cbKomplikation = new JComboBox();

    private int countComplication = 0;

    // Gaps der GridBagConstraints

    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    // Restliche Komponenten des Hauptfensters

    protected EVAClientInterface evaClient;

    /**
     * Operationen eintragen
     */
    private void fillExistingValuesOperation(String values) {

        if (values != null && !values.isEmpty()) {

            String tmp;

            if (values.contains("Datum:")) {
                tmp = values.substring(values.indexOf("Datum:"));
                // Each key must be followed by "$&" somewhere after it, or indexOf returns -1 and
                // substring throws StringIndexOutOfBoundsException. Only the first occurrence of a
                // key is read.
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Datum:", "");
                dfDateOp.setDate(tmp);
            }

            if (values.contains("Intention:")) {
                tmp = values.substring(values.indexOf("Intention:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Intention:", "");
                cbIntentionOp.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getIntention(), tmp));
            }

            if (values.contains("Lokaler Residualstatus:")) {
                tmp = values.substring(values.indexOf("Lokaler Residualstatus:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Lokaler Residualstatus:", "");
                cbLocalResidualstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getResidualstatus(), tmp));
            }

            if (values.contains("Gesamtbeurteilung Residualstatus:")) {
                tmp = values.substring(values.indexOf("Gesamtbeurteilung Residualstatus:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Gesamtbeurteilung Residualstatus:", "");
                cbGesResidualstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getResidualstatus(), tmp));
            }

            if (values.contains("OPS:")) {
                tmp = values.substring(values.indexOf("OPS:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("OPS:", "");
                // One OPS segment can hold several entries joined by "^". Each entry keeps its
                // fields joined by "||", because the segment cannot contain "$&".
                String[] array = tmp.split("\\^");
                for (String s : array) {
                    addOps(false, s);
                }
            }

            if (values.contains("Operateur:")) {
                tmp = values.substring(values.indexOf("Operateur:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Operateur:", "");
                String[] array = tmp.split("\\^");
                for (String s : array) {
                    addSurgeon(false, s);
                }
            }

            // Preselect the first row once filling is done, so the remove buttons act on a visible
            // selection.
            if (tabOps.getRowCount() > 0) {
                tabOps.setRowSelectionInterval(0, 0);
            }

            if (tabSurgeon.getRowCount() > 0) {
                tabSurgeon.setRowSelectionInterval(0, 0);
            }

            validateButtonsOperation();

            revalidate();
            repaint();

        }

    }

    private void validateButtonsKomplikation() {

        if (countComplication > 0) {
            removeKomplikationButton.setEnabled(true);
        } else {
            removeKomplikationButton.setEnabled(false);
        }

        // Requires a selected item, or toString throws NullPointerException. An entry containing
        // "..." counts as a placeholder and disables adding.
        if (!cbKomplikation.getSelectedItem().toString().contains("...")) {
            addKomplikationButton.setEnabled(true);
        } else {
            addKomplikationButton.setEnabled(false);
        }

    }

    /**
     * Removing is enabled only while the matching counter is above zero.
     */
    private void validateButtonsOperation() {

        if (countOps > 0) {
            removeOpsButton.setEnabled(true);
        } else {
            removeOpsButton.setEnabled(false);
        }

        if (countSurgeon > 0) {
            removeSurgeonButton.setEnabled(true);
        } else {
            removeSurgeonButton.setEnabled(false);
        }

    }

    /**
     * OPS dem Table-Model hinzufügen.
     */
    private void addOps(boolean resetFocus, String value) {

        if (value != null && !value.isEmpty()) {

            // The counter is raised before the field check, and its new value becomes the first
            // field of the entry.
            countOps = countOps + 1;

            // The trailing space keeps an empty last field alive, since String.split drops
            // trailing empty strings. For example, countOps 3 and value "a||b||c||" give
            // "3$&a$&b$&c$& ", which splits into five parts, the last being " ".
            String tmp = countOps + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            // Only a five-field entry carries a date in entry[3]. It is copied to the operation
            // date only when that date is still empty, so the first dated OPS wins and an explicit
            // "Datum:" already set is kept.
            if (entry.length == 5) {
                if (dfDateOp.getDate().isEmpty()) {
                    dfDateOp.setDate(entry[3]);
                }
            }

            if (entry.length >= 4) {
                OpsModel model = new OpsModel(entry);
                // The same model object fills every column, and the table model and renderer pick
                // the shown field per column.
                opsTableModel.addRow(new Object[]{model, model, model});
            }

        }

        if (resetFocus) {
            cbIntentionOp.requestFocusInWindow();
        }

        validateButtonsOperation();

        revalidate();
        repaint();

    }

    /**
     * Adds one surgeon entry in the same "||" format as OPS entries.
     */
    private void addSurgeon(boolean resetFocus, String value) {

        if (value != null && !value.isEmpty()) {

            countSurgeon = countSurgeon + 1;

            String tmp = countSurgeon + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            // A surgeon row needs exactly five fields after the counter prefix. Anything else is
            // counted but not added to the table.
            if (entry.length == 5) {
                SurgeonModel model = new SurgeonModel(entry);
                surgeonTableModel.addRow(new Object[]{model, model, model, model});
            }

        }

        if (resetFocus) {
            cbIntentionOp.requestFocusInWindow();
        }

        revalidate();
        repaint();

    }

    private void fillPlModulAllgemein() {

        int row = 0;

        // Only the first row gets a medium top gap and only the last row a medium bottom gap,
        // framing the three date rows.
        plModulGeneral.add(lbDateSocial, Misc.createGBC(0, row, 1, new Insets(mediumGap, smallGap, zeroGap, smallGap)));
        plModulGeneral.add(dfDateSocial, Misc.createGBC(1, row, 1, new Insets(mediumGap, 0, zeroGap, smallGap)));

        plModulGeneral.add(lbDatePsycho, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, smallGap, zeroGap, smallGap)));
        plModulGeneral.add(dfDatePsycho, Misc.createGBC(1, row, 1, new Insets(zeroGap, 0, zeroGap, smallGap)));

        plModulGeneral.add(lbDateStudy, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, smallGap, zeroGap, smallGap)));
        plModulGeneral.add(dfDateStudy, Misc.createGBC(1, row, 1, new Insets(zeroGap, 0, mediumGap, smallGap)));

    }

    private void fillPlSideEffects() {

        int row = 0;

        // Column widths follow the current font, measured on sample strings of 8 and 14 characters
        // plus padding, so they scale with the font size.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int column3Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");

        JScrollPane sideEffectsScrollPane = new JScrollPane(tabSideEffects);
        // Scroll 16 pixels per step instead of Swing's default of 1.
        sideEffectsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        sideEffectsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabSideEffects.setModel(sideEffectTableModel);
        tabSideEffects.getTableHeader().setReorderingAllowed(false);
        tabSideEffects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSideEffects.setDefaultRenderer(Object.class, new SideEffectTableCellRenderer());
        tabSideEffects.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabSideEffects.getColumnModel().getColumn(1).setPreferredWidth(column3Width);
        tabSideEffects.getColumnModel().getColumn(2).setPreferredWidth(column3Width);
        tabSideEffects.getColumnModel().getColumn(3).setPreferredWidth(column3Width);
        tabSideEffects.getColumnModel().getColumn(4).setPreferredWidth(column3Width);
        // Rows are made 1.5 times the default height.
        tabSideEffects.setRowHeight((int) (tabSideEffects.getRowHeight() * 1.5));
        tabSideEffects.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabSideEffects.setSelectionForeground(Color.WHITE);
        tabSideEffects.setPreferredScrollableViewportSize(null);

        // The scroll pane width is the first column plus three wide columns, with a fixed height
        // of 150.
        int width = column1Width + 3 * column3Width;

        JPanel buttonSideEffectsPanel = new JPanel(new GridBagLayout());
        buttonSideEffectsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addSideEffectsButton.addActionListener(e -> {
            String trenner = "||";
            String medDRACode = NebenwirkungDialog.getInstance(evaClient).showDialog("", "");
            // An empty result means no side effect was chosen, so nothing is added.
            if (medDRACode.isEmpty()) {
                return;
            }
            // The dialog result is expected as "name$&code". Fewer than two parts makes
            // medDRACodeArray[1] throw ArrayIndexOutOfBoundsException.
            String[] medDRACodeArray = medDRACode.split("\\$&");

            // The template fixes the field order name, grade, code, version, separated by "||" and
            // ended by "^". Each replace inserts a value right after its label.
            String newEntry = "Bezeichnung:" + trenner + "Grad:" + trenner + "MedDRA-Code:" + trenner + "Version:" + trenner + "^";
            newEntry = newEntry.replace("MedDRA-Code:", "MedDRA-Code:" + medDRACodeArray[1]);
            newEntry = newEntry.replace("Bezeichnung:", "Bezeichnung:" + medDRACodeArray[0]);
            newEntry = newEntry.replace("Version:", "Version:" + versionSideEffects);
            // Before any severity button is chosen the group has no selection, and the grade field
            // stays empty.
            if (bgSideEffectSchwGrad.getSelection() != null) {
                newEntry = newEntry.replace("Grad:", "Grad:" + bgSideEffectSchwGrad.getSelection().getActionCommand());
            }

            addSideEffect(true, newEntry);
        });

        removeSideEffectsButton.addActionListener(e -> {
            int selectedRow = tabSideEffects.getSelectedRow();
            // No row is selected, so there is nothing to remove.
            if (selectedRow < 0) return;

            removeSideEffect(selectedRow);

            // Once the last side effect is gone, removing is disabled again.
            if (countSideEffects == 0) {
                removeSideEffectsButton.setEnabled(false);
            }
        });

        // The row counter is shared with the main panel below, so that panel continues at row 3.
        // GridBagLayout gives rows without components zero height, so only the order matters.
        buttonSideEffectsPanel.add(addSideEffectsButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonSideEffectsPanel.add(removeSideEffectsButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        Misc.setComponentSize(sideEffectsScrollPane, new Dimension(width, 150));

        if (tabSideEffects.getRowCount() > 0) {
            tabSideEffects.setRowSelectionInterval(0, 0);
        }

        JPanel buttonSchweregradPanel = new JPanel(new GridBagLayout());

        JRadioButton rbSchwGradK = new JRadioButton("keine");
        JRadioButton rbSchwGrad1 = new JRadioButton("mild");
        JRadioButton rbSchwGrad2 = new JRadioButton("moderat");
        JRadioButton rbSchwGrad3 = new JRadioButton("schwerwiegend");
        JRadioButton rbSchwGrad4 = new JRadioButton("lebensbedrohlich");
        JRadioButton rbSchwGrad5 = new JRadioButton("tödlich");
        JRadioButton rbSchwGradU = new JRadioButton("unbekannt");

        bgSideEffectSchwGrad.add(rbSchwGradK);
        bgSideEffectSchwGrad.add(rbSchwGrad1);
        bgSideEffectSchwGrad.add(rbSchwGrad2);
        bgSideEffectSchwGrad.add(rbSchwGrad3);
        bgSideEffectSchwGrad.add(rbSchwGrad4);
        bgSideEffectSchwGrad.add(rbSchwGrad5);
        bgSideEffectSchwGrad.add(rbSchwGradU);

        // These action commands, not the button texts, are what gets written into the grade field.
        rbSchwGradK.setActionCommand("K");
        rbSchwGrad1.setActionCommand("1");
        rbSchwGrad2.setActionCommand("2");
        rbSchwGrad3.setActionCommand("3");
        rbSchwGrad4.setActionCommand("4");
        rbSchwGrad5.setActionCommand("5");
        rbSchwGradU.setActionCommand("U");

        rbSchwGradK.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad1.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad2.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad3.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad4.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad5.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGradU.addActionListener(e -> validateKindOfSideEffect());

        buttonSchweregradPanel.add(rbSchwGradK, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad1, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad2, Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad3, Misc.createGBC(3, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad4, Misc.createGBC(4, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad5, Misc.createGBC(5, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGradU, Misc.createGBC(6, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // oben

        plSideEffects.add(lbSchweregrad, Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(buttonSchweregradPanel, Misc.createGBC(1, row, 2, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        // Blank labels act as vertical spacers around the heading.
        plSideEffects.add(new JLabel("         "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(lbNebenwirkungen, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(new JLabel("         "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        // links

        plSideEffects.add(buttonSideEffectsPanel, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        // rechts

        plSideEffects.add(sideEffectsScrollPane, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Empty panel in the third column fills the leftover width to the right of the table.
        plSideEffects.add(new JPanel(), Misc.createGBC(2, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        obligatedLabelsList.addAll(Arrays.asList(lbDocumentation));

        validateKindOfSideEffect();
        validateButtonsSideEffect();

        revalidate();
        repaint();

    }

}
