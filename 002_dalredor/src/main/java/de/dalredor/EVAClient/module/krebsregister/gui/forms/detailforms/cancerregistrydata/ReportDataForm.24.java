package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheTableModel;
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
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ReportDataForm extends JPanel {
    /**
     * Filled by fillPlTod and fillPlTumorkonferenz. Calling either method again appends the same
     * labels a second time.
     */
    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();
    //plTumorkonferenz
    private final JComboBox cbTumorKonferenzTyp = new JComboBox();
    private final JComboBox cbTumorkonferenzMeldeanlass = new JComboBox();
    private final ButtonGroup bgTumorkonferenz = new ButtonGroup();
    private final JRadioButton abweichungJ = new JRadioButton("Ja");
    private final JRadioButton abweichungN = new JRadioButton("Nein");
    private final JLabel lbTumorkonferenzDatum = new JLabel("Datum: ");
    private final JLabel lbTumorkonferenzMeldeanlass = new JLabel("Meldeanlass: ");
    private final JLabel lbTumorKonferenzTyp = new JLabel("Typ: ");
    private final JLabel lbTumorkonferenzAbweichung = new JLabel("Abweichung Patientenwunsch: ");
    private final JCheckBox chemoTherapy = new JCheckBox("CH: Chemotherapie");
    private final JCheckBox hormonTherapy = new JCheckBox("HO: Hormontherapie");
    private final JCheckBox immunTherapy = new JCheckBox("IM: Immun-/Antikörpertherapie");
    private final JCheckBox substances = new JCheckBox("ZS: zielgerichtete Substanzen");
    private final JCheckBox stemCellTransplantation = new JCheckBox("SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)");
    private final JCheckBox chemoImmunTherapy = new JCheckBox("CI: Chemo- + Immun-/Antikörpertherapie");
    private final JCheckBox chemoTherapyAndSubstances = new JCheckBox("CZ: Chemotherapie + zielgerichtete Substanzen");
    private final JCheckBox chemoImmunTherapyAndSubstances = new JCheckBox("CIZ: Chemo- + Immun-/Antikörpertherapie + zielgerichtete Substanzen");
    private final JCheckBox immunTherapyAndSubstances = new JCheckBox("IZ: Immun-/Antikörpertherapie + zielgerichtete Substanzen");
    private final JCheckBox watchfulWaiting = new JCheckBox("WW: Watchful Waiting");
    private final JCheckBox activeSurveillance = new JCheckBox("AS: Active Surveillance");
    private final JCheckBox waitAndSee = new JCheckBox("WS: Wait and see");
    private final JCheckBox operation = new JCheckBox("OP: Operation");
    private final JCheckBox radioTherapy = new JCheckBox("ST: Strahlentherapie");
    private final JCheckBox others = new JCheckBox("SO: Sonstiges");
    private final JCheckBox noTherapy = new JCheckBox("KW: keine weitere tumorspezifische Therapie empfohlen");

    private final JPanel plTumorkonferenz = new JPanel(new GridBagLayout());
    //plBeginn
    private final ButtonGroup bgBeginnGenauigkeitTumorkonferenz = new ButtonGroup();
    private DateField dfTumorkonferenzDatum;

    //plTod
    private final JPanel plTod = new JPanel(new GridBagLayout());
    private final JLabel lbTodesursache = new JLabel("<html><b>Todesursache</b></html>");
    private final JLabel lbTodTumorbedingt = new JLabel("Tod tumorbedingt: ");
    private final JLabel lbAbschlussID = new JLabel("Abschluss-ID: ");
    private final JLabel lbSterbedatum = new JLabel("Sterbedatum: ");
    private final JTextField tfAbschlussID = new JTextField();
    private final ButtonGroup bgTod = new ButtonGroup();
    private final JRadioButton tumorbedingtJ = new JRadioButton("Ja");
    private final JRadioButton tumorbedingtN = new JRadioButton("Nein");
    private final JRadioButton tumorbedingtU = new JRadioButton("unbekannt");
    private final TodesursacheTableModel todesursacheTableModel = new TodesursacheTableModel();
    private final JTable tabTodesursache = new JTable();
    /**
     * Starts at zero. The delete handler reads it to decide when to disable the remove button.
     */
    private int countTodesursache = 0;
    private JButton addTodesursacheButton;
    private JButton removeTodesursacheButton;
    private DateField dfSterbedatum;

    private final ButtonGroup bgLeistungszustand = new ButtonGroup();
    private final ButtonGroup bgEigeneLeistung = new ButtonGroup();

    // Abstände
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    protected EVAClientInterface evaClient;

    /**
     * Applies a stored value to one of the radio groups. Null or empty input leaves the current
     * selection untouched. Otherwise the group named by header is cleared first, then the first
     * button whose action command equals the value is selected. If no button matches, the group
     * stays empty.
     */
    private void setSelectedRadioButton(String existingValues, Enumeration elements, String header) {
        AbstractButton button;
        boolean setValue = false;
        if(existingValues != null && !existingValues.isEmpty()) {
            // Header must be exactly one of these four strings. Any other header skips the
            // clearing, and a null header throws NullPointerException in the string switch.
            switch (header) {
                case "Leistungszustand":
                    // Clearing before the search means a value with no matching button leaves
                    // nothing selected, rather than keeping the previous choice.
                    bgLeistungszustand.clearSelection();
                    break;
                case "Eigene Leistung":
                    bgEigeneLeistung.clearSelection();
                    break;
                case "Tod":
                    bgTod.clearSelection();
                    break;
                case "Tumorkonferenz":
                    bgTumorkonferenz.clearSelection();
                    break;
            }
            // Stops at the first match, so if two buttons share an action command only the earlier
            // one is selected. The enumeration is consumed and cannot be reused.
            while (elements.hasMoreElements() && !setValue) {
                // Every element must be an AbstractButton, or this cast throws ClassCastException.
                button = (AbstractButton) elements.nextElement();

                // A button with no action command set reports its label text here, so it only
                // matches a value equal to that text.
                if (button.getActionCommand().equals(existingValues)) {
                    button.setSelected(true);
                    setValue = true;
                }
            }
        }
    }
    /**
     * dfSterbedatum must already be assigned before this runs, because adding a null component to
     * a container throws.
     */
    private void fillPlTod() {
        // These codes are the values setSelectedRadioButton compares against when called with the
        // "Tod" header.
        tumorbedingtJ.setActionCommand("J");
        tumorbedingtN.setActionCommand("N");
        tumorbedingtU.setActionCommand("U");
        bgTod.add(tumorbedingtJ);
        bgTod.add(tumorbedingtN);
        bgTod.add(tumorbedingtU);

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(tumorbedingtJ, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(tumorbedingtN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(tumorbedingtU, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        plTod.add(lbSterbedatum, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(dfSterbedatum, util.Misc.createGBC(1, 0, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plTod.add(lbTodTumorbedingt, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(buttonPanel, util.Misc.createGBC(1, 1, 2, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTod.add(lbAbschlussID, util.Misc.createGBC(0, 2, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(tfAbschlussID, util.Misc.createGBC(1, 2, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plTod.add(lbTodesursache, util.Misc.createGBC(0, 3, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        // Collected in the same list as the Tumorkonferenz labels, so the list order follows the
        // order in which the fill methods are called.
        obligatedLabelsList.addAll(Arrays.asList(lbSterbedatum, lbTodTumorbedingt));

        JScrollPane todesursacheScrollPane = new JScrollPane(tabTodesursache);
        // Scrolls 16 px per arrow or wheel step instead of 1 px.
        todesursacheScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        todesursacheScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // Column widths come from the panel font, using padded placeholder text of 10 and 26
        // characters. If every character were 7 px wide, that gives 70, 182 and 182 px, totalling
        // 434 px for the scroll pane at line 165.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        // The model must be set before the column widths below, because setModel rebuilds the
        // column model. The model also needs at least three columns, or getColumn(2) throws.
        tabTodesursache.setModel(todesursacheTableModel);
        // Keeps the columns in the order configured here.
        tabTodesursache.getTableHeader().setReorderingAllowed(false);
        // Single selection lets the delete handler act on exactly the one row returned by
        // getSelectedRow.
        tabTodesursache.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabTodesursache.setDefaultRenderer(Object.class, new TodesursacheTableCellRenderer());
        tabTodesursache.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabTodesursache.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabTodesursache.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        // Doubles the default row height, e.g. 16 px becomes 32 px.
        tabTodesursache.setRowHeight(tabTodesursache.getRowHeight() * 2);
        tabTodesursache.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabTodesursache.setSelectionForeground(Color.WHITE);
        int width = columnFirstWidth + columnSecondWidth + columnThirdWidth;
        // Halves the scroll pane's default preferred height, truncated by the int cast. For
        // example, 427 becomes 213.
        int height = (int) (todesursacheScrollPane.getPreferredSize().height * 0.5);
        todesursacheScrollPane.setPreferredSize(new Dimension(width, height));
        JPanel buttonTodesursachePanel = new JPanel(new GridBagLayout());
        buttonTodesursachePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addTodesursacheButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        addTodesursacheButton.addActionListener(e -> {
            String newEntry = TodesursacheDialog.getInstance(evaClient).showDialog("", "");
            addTodesursache(true, newEntry);
        });
        removeTodesursacheButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
        // getSelectedRow returns -1 when nothing is selected, so the click is ignored then. The
        // button is disabled only once countTodesursache reaches zero after the removal.
        removeTodesursacheButton.addActionListener(e -> {
            int selectedRow = tabTodesursache.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            removeTodesursache(selectedRow);
            if(countTodesursache == 0)
                removeTodesursacheButton.setEnabled(false);
        });
        buttonTodesursachePanel.add(addTodesursacheButton, util.Misc.createGBC(0, 4, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        buttonTodesursachePanel.add(removeTodesursacheButton, util.Misc.createGBC(0, 5, -1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(buttonTodesursachePanel, util.Misc.createGBC(0, 6, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(todesursacheScrollPane, util.Misc.createGBC(1, 6, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        // Called only after both buttons have been created above, since the button fields are null
        // until then.
        validateButtonsTodesursache();
    }

    /**
     * dfTumorkonferenzDatum must be assigned before this runs. It is placed into plBeginn at line
     * 235.
     */
    private void fillPlTumorkonferenz() {
        ComboBoxUtility.getInstance().fillComboBox(cbTumorKonferenzTyp, getTumorkonferenzTyp());
        ComboBoxUtility.getInstance().fillComboBox(cbTumorkonferenzMeldeanlass, getMeldeanlassTumorkonferenz());

        // These codes are what setSelectedRadioButton matches when called with the
        // "Tumorkonferenz" header.
        abweichungJ.setActionCommand("J");
        abweichungN.setActionCommand("N");
        bgTumorkonferenz.add(abweichungJ);
        bgTumorkonferenz.add(abweichungN);
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(abweichungJ, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(abweichungN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.add(chemoTherapy, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(hormonTherapy, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(immunTherapy, util.Misc.createGBC(0, 2, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(substances, util.Misc.createGBC(0, 3, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(stemCellTransplantation, util.Misc.createGBC(0, 4, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(chemoImmunTherapy, util.Misc.createGBC(0, 5, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(chemoTherapyAndSubstances, util.Misc.createGBC(0, 6, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(chemoImmunTherapyAndSubstances, util.Misc.createGBC(0, 7, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(immunTherapyAndSubstances, util.Misc.createGBC(0, 8, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(watchfulWaiting, util.Misc.createGBC(0, 9, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(activeSurveillance, util.Misc.createGBC(0, 10, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(waitAndSee, util.Misc.createGBC(0, 11, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(operation, util.Misc.createGBC(0, 12, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(radioTherapy, util.Misc.createGBC(0, 13, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(others, util.Misc.createGBC(0, 14, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(noTherapy, util.Misc.createGBC(0, 15, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // The precision radio buttons are local variables and can only be reached later through
        // bgBeginnGenauigkeitTumorkonferenz. Their codes are E, T, M and V.
        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag geschätzt");
        rbTagGeschaetzt.setActionCommand("T");
        JRadioButton rbMonatGeschaetzt = new JRadioButton("Monat geschätzt");
        rbMonatGeschaetzt.setActionCommand("M");
        JRadioButton rbVollstaendigGeschaetzt = new JRadioButton("vollständig geschätzt");
        rbVollstaendigGeschaetzt.setActionCommand("V");
        bgBeginnGenauigkeitTumorkonferenz.add(rbExakt);
        bgBeginnGenauigkeitTumorkonferenz.add(rbTagGeschaetzt);
        bgBeginnGenauigkeitTumorkonferenz.add(rbMonatGeschaetzt);
        bgBeginnGenauigkeitTumorkonferenz.add(rbVollstaendigGeschaetzt);
        // Preselecting "exakt" means the precision group always starts with a value.
        rbExakt.setSelected(true);
        plBeginn.add(dfTumorkonferenzDatum, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plBeginn.add(rbTagGeschaetzt, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbMonatGeschaetzt, util.Misc.createGBC(3, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbVollstaendigGeschaetzt, util.Misc.createGBC(4, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plTumorkonferenz.add(lbTumorkonferenzMeldeanlass, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(cbTumorkonferenzMeldeanlass, util.Misc.createGBC(1, 0, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plTumorkonferenz.add(lbTumorkonferenzDatum, util.Misc.createGBC(0, 1, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(plBeginn, util.Misc.createGBC(1, 1, 3, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plTumorkonferenz.add(lbTumorKonferenzTyp, util.Misc.createGBC(0, 2, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(cbTumorKonferenzTyp, util.Misc.createGBC(1, 2, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTumorkonferenz.add(lbTumorkonferenzAbweichung, util.Misc.createGBC(0, 3, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(buttonPanel, util.Misc.createGBC(1, 3, 1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // A blank label gives an empty row between the deviation buttons and the therapy check
        // boxes.
        plTumorkonferenz.add(new JLabel(" "), util.Misc.createGBC(0, 4, 3, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(checkBoxPanel, util.Misc.createGBC(0, 5, 3, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(new JPanel(), util.Misc.createGBC(2, 5, -1));

        plTumorkonferenz.add(new JPanel(), util.Misc.createGBC(2, 6, 1, -1));

        // The Abweichung label is not added here, unlike Meldeanlass, Datum and Typ.
        obligatedLabelsList.addAll(Arrays.asList(lbTumorkonferenzMeldeanlass, lbTumorkonferenzDatum, lbTumorKonferenzTyp));
    }

    /**
     * Index 0 holds the ComboBoxUtility initial string as the first combo entry. Each later entry
     * starts with its code before the colon, and the array order is the order shown in the combo
     * box.
     */
    private String[] getTumorkonferenzTyp() {
        String[] values = new String[5];
        values[0] =  ComboBoxUtility.getInstance().getInitialString();
        values[1] = "praeth: prätherapeutische Tumorkonferenz";
        values[2] = "postop: postoperative Tumorkonferenz";
        values[3] = "postth: posttherapeutische Tumorkonferenz";
        values[4] = "ther: Therapieplanung ohne Tumorkonferenz";
        return values;
    }

}
