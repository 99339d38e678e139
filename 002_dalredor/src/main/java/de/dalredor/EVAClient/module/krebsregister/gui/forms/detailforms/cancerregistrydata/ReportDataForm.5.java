package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Panel for report data of the cancer registry, with one table for complications and one for
 * further classifications. Both tables use single selection, fixed column order and a 150 px high
 * scroll pane.
 */
public class ReportDataForm extends JPanel {

    // Diverse
    private final JTable tabOps = new JTable();

    /**
     * Labels of mandatory fields of this form.
     */
    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();
    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;

    // Komplikationen
    private final JPanel plKomplikationen = new JPanel(new GridBagLayout());
    private final JButton addKomplikationButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeKomplikationButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final KomplikationTableModel komplikationTableModel = new KomplikationTableModel();
    private final JTable tabKomplikation = new JTable();
    private final JLabel lbKomplikation = new JLabel("Komplikation vorhanden: ");
    private final JComboBox cbKomplikation = new JComboBox();
    /**
     * Number of complication rows, checked when deciding whether delete stays enabled.
     */
    private int countComplication = 0;
    private JScrollPane komplikationScrollPane;

    // Weitere Klassifikationen
    private final JPanel plWeitereKlassifikationen = new JPanel(new GridBagLayout());
    private final WeitereKlassifikationTableModel weitereKlassifikationTableModel = new WeitereKlassifikationTableModel();
    private final JTable tabWeitereKlassifikationen = new JTable();
    /**
     * Running number given to each further classification with a non-empty value. It becomes the
     * first field of that entry.
     */
    private int countWeitereKlassifikationen = 0;
    private final JButton addWeitereKlassifikationButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeWeitereKlassifikationButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));

    // Diverse Sonstiges
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    // DiagnoseAnlassNI
    private String[] getDiagnoseAnlassNI() {
        // Every option list starts with the initial entry, followed by items of the form "code:
        // text".
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "M: Mammographie-Screening",
                "K: Koloskopie-Screenin",
                "H: Hautkrebs-Screening",
                "S: Sonstiges-Screening",
                "E: Selbstuntersuchung",
                "F: Früherkennungsuntersuchung",
                "T: Tumorsymptomatik",
                "X: Sonstiges",
                "U: Unbekannt"};
    }

    // DiagnoseAnlassNW
    private String[] getDiagnoseAnlassNW() {
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "F: Früherkennung; im Rahmen eines gesetzlichen/organisierten Screening/Früherkennungsprogramms, z.B. Haut, Cervix, Darm, Brust",
                "A: Andere Früherkennung; außerhalb gesetzlicher/organisierter Programme (z.B. Igelleistungen)",
                "N: Nachsorge; Diagnose eines neuen Primärtumors im Rahmen einer Nachsorgeuntersuchung",
                "T: Tumorsymptomatik; Diagnose im Rahmen einer Untersuchung aufgrund von Erkrankungssymptomen, z.B. Tastbefund, Blut im Stuhl",
                "S: Sonstiges; Sonstiger bekannter Anlass",
                "U: Unbekannt; Der Anlass ist unbekannt"};
    }


    // Residualstatus
    private String[] getResidualstatus() {
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "R0: kein Residualtumor",
                "R1: mikroskopischer Residualtumor",
                "R2: makroskopischer Residualtumor",
                "R1(is): In-Situ-Rest",
                "R1(cy+): cytologischer Rest",
                "RX: Vorhandensein von Residualtumor kann nicht beurteilt werden"};
    }

    // Intention
    private String[] getIntention() {
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "K: kurativ",
                "P: palliativ",
                "D: diagnostisch",
                "R: Revision/Komplikation",
                "S: Sonstiges",
                "X: fehlende Angabe"};
    }


    private void fillPlKomplikationen() {
        // vertical counter
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(cbKomplikation, ComboBoxUtility.getInstance().getJNU());
        cbKomplikation.addActionListener(e -> {

            // Items containing "..." are skipped. For other items, only the code before the first
            // ":" is compared.
            String tmp = cbKomplikation.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                // Kuerzel bleibt
                tmp = tmp.substring(0, tmp.indexOf(":"));
                // Only "J" enables adding. Any other choice disables the button but leaves
                // existing rows in the table.
                if ("J".equals(tmp)) {
                    addKomplikationButton.setEnabled(true);
                } else {
                    addKomplikationButton.setEnabled(false);
                }
            }

        });
        komplikationScrollPane = new JScrollPane(tabKomplikation);
        komplikationScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        komplikationScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // Column widths come from the current font, so they scale with it. Example: with 7px per
        // "x" and 3px per space, 62 and 104, giving a scroll pane 62 + 3 * 104 = 374 wide.
        int columnWidth1 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int columnWidth2 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        tabKomplikation.setModel(komplikationTableModel);
        tabKomplikation.getTableHeader().setReorderingAllowed(false);
        tabKomplikation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabKomplikation.setDefaultRenderer(Object.class, new KomplikationTableCellRenderer());
        tabKomplikation.getColumnModel().getColumn(0).setPreferredWidth(columnWidth1);
        tabKomplikation.getColumnModel().getColumn(1).setPreferredWidth(columnWidth2);
        tabKomplikation.getColumnModel().getColumn(2).setPreferredWidth(columnWidth2);
        tabKomplikation.getColumnModel().getColumn(3).setPreferredWidth(columnWidth2);
        // The height is taken from tabOps, which never gets rows or a model. That is the JTable
        // default, e.g. 16 * 1.5 = 24.
        tabKomplikation.setRowHeight((int) (tabOps.getRowHeight() * 1.5));
        tabKomplikation.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabKomplikation.setSelectionForeground(Color.WHITE);
        JPanel buttonKomplikationPanel = new JPanel(new GridBagLayout());
        buttonKomplikationPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addKomplikationButton.addActionListener(e -> {
            String newEntry = KomplikationDialog.getInstance(evaClient).showDialog("", "");
            addKomplikation(true, newEntry);
        });
        removeKomplikationButton.addActionListener(e -> {
            int selectedRow = tabKomplikation.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so the click does nothing.
            if (selectedRow < 0) {
                return;
            }
            removeKomplikation(selectedRow);

            sidebar.revalidateCancerRegistryDataFormFields();
            this.revalidate();

            // Disables deleting once countComplication has dropped to zero after the removal.
            if (countComplication == 0) {
                removeKomplikationButton.setEnabled(false);
            }
        });
        buttonKomplikationPanel.add(addKomplikationButton, Misc.createGBC(0, 0, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonKomplikationPanel.add(removeKomplikationButton, Misc.createGBC(0, 1, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // Preselects the first row when the model already holds rows.
        if (tabKomplikation.getRowCount() > 0) {
            tabKomplikation.setRowSelectionInterval(0, 0);
        }

        // Spaltenwerte in setPreferredWidth muessen uebereinstimmen
        int width = columnWidth1 + 3 * columnWidth2;
        Misc.setComponentSize(komplikationScrollPane, new Dimension(width, 150));

        plKomplikationen.add(lbKomplikation, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(cbKomplikation, Misc.createGBC(1, row, -1,
                new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plKomplikationen.add(buttonKomplikationPanel, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(komplikationScrollPane, Misc.createGBC(1, row, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // lbKomplikation counts as a mandatory field label.
        obligatedLabelsList.addAll(Arrays.asList(lbKomplikation));

        // Buttons aktualisieren
        validateButtonsKomplikation();


        this.revalidate();
        this.repaint();
    }

    // Weitere Klassifikation hinzufuegen
    private void addWeitereKlassifikation(String value) {
        // A null or empty value adds nothing, but the buttons and layout are still refreshed.
        if (value != null && !value.isEmpty()) {
            String tmp;

            // Incremented before building the entry, so the new number becomes the first field.
            countWeitereKlassifikationen++;

            // Felder sind durch "||" getrennt; die Feldbezeichnungen werden vor dem Aufteilen entfernt
            tmp = countWeitereKlassifikationen + "||" + value + " ";
            // "||" is swapped for the literal "$&" because split takes a regex, and "||" as a
            // regex would match the empty string between every character. The split pattern below
            // escapes both characters.
            tmp = tmp.replace("||", "$&");
            tmp = tmp.replace("Datum:", "");
            tmp = tmp.replace("Genauigkeit:", "");
            tmp = tmp.replace("Name:", "");
            tmp = tmp.replace("Stadium:", "");
            // Splitting happens after the labels are removed, so each part holds only the value,
            // possibly with leading blanks.
            String[] entry = tmp.split("\\$\\&");
            // Only an entry of exactly six parts is added: the counter plus five fields. Any other
            // count adds no row.
            if (entry.length == 6) {
                // Datum ins Anzeigeformat bringen
                String datum = DateUtility.convertToFormat(entry[1].trim(), "dd.MM.yyyy");
                if (datum != null) {
                    entry[1] = datum;
                }
                WeitereKlassifikationModel model = new WeitereKlassifikationModel(entry);
                // The same model object fills all five columns of the row.
                weitereKlassifikationTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }

        validateButtonsWeitereKlassifikation();
        this.revalidate();
        this.repaint();

    }


    // Weitere Klassifikationen
    private void fillPlWeitereKlassifikationen() {
        // vertical counter
        int row = 0;
        JScrollPane weitereKlassifikationScrollPane = new JScrollPane(tabWeitereKlassifikationen);
        weitereKlassifikationScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        weitereKlassifikationScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        int columnWidth1 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int columnWidth2 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        tabWeitereKlassifikationen.setModel(weitereKlassifikationTableModel);
        tabWeitereKlassifikationen.getTableHeader().setReorderingAllowed(false);
        tabWeitereKlassifikationen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabWeitereKlassifikationen.setDefaultRenderer(Object.class, new WeitereKlassifikationTableCellRenderer());

        tabWeitereKlassifikationen.getColumnModel().getColumn(0).setPreferredWidth(columnWidth1);
        tabWeitereKlassifikationen.getColumnModel().getColumn(1).setPreferredWidth(columnWidth2);
        tabWeitereKlassifikationen.getColumnModel().getColumn(2).setPreferredWidth(columnWidth2);
        tabWeitereKlassifikationen.getColumnModel().getColumn(3).setPreferredWidth(columnWidth2);
        // This reads the table's own height before it is changed. Calling this method again would
        // multiply it by 1.5 once more.
        tabWeitereKlassifikationen.setRowHeight((int) (tabWeitereKlassifikationen.getRowHeight() * 1.5));
        tabWeitereKlassifikationen.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabWeitereKlassifikationen.setSelectionForeground(Color.WHITE);
        JPanel buttonWeitereKlassifikationPanel = new JPanel(new GridBagLayout());
        buttonWeitereKlassifikationPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonWeitereKlassifikationPanel.add(addWeitereKlassifikationButton, Misc.createGBC(0, 0, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonWeitereKlassifikationPanel.add(removeWeitereKlassifikationButton, Misc.createGBC(0, 1, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        // Spaltenwerte in setPreferredWidth muessen uebereinstimmen
        int width = columnWidth1 + 3 * columnWidth2;
        Misc.setComponentSize(weitereKlassifikationScrollPane, new Dimension(width, 150));
        // Clears the panel first so a repeated call rebuilds it instead of adding the components
        // twice.
        plWeitereKlassifikationen.removeAll();
        // The blank label is an empty spacer row above the heading.
        plWeitereKlassifikationen.add(new JLabel("   "), Misc.createGBC(0, row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plWeitereKlassifikationen.add(new JLabel("<html><b>Weitere Klassifikationen</b></html>"), Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        plWeitereKlassifikationen.add(buttonWeitereKlassifikationPanel, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plWeitereKlassifikationen.add(weitereKlassifikationScrollPane, Misc.createGBC(1, row, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Fuellpanels in Spalte 2
        plWeitereKlassifikationen.add(new JPanel(), Misc.createGBC(2, row, -1));
        plWeitereKlassifikationen.add(new JPanel(), Misc.createGBC(2, ++row, 1, -1));
        validateButtonsWeitereKlassifikation();
        this.revalidate();
        this.repaint();
    }


    // Loeschen-Button je nach Anzahl der Eintraege aktivieren
    private void validateButtonsWeitereKlassifikation() {
        // Buttons aktualisieren
        if (countWeitereKlassifikationen > 0) {
            removeWeitereKlassifikationButton.setEnabled(true);
        } else {
            removeWeitereKlassifikationButton.setEnabled(false);
        }
    }

}
