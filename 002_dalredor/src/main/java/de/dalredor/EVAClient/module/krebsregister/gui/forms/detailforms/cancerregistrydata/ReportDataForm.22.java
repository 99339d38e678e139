package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Report data form with the diagnosis panel and the clinical and pathological TNM panels
 * (short and long variants).
 */
public class ReportDataForm extends JPanel {

    protected EVAClientInterface evaClient;
    /**
     * Labels of required fields. fillPlDiagnose adds to it without checking, so a second call
     * would list the same label twice.
     */
    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();
    /**
     * Holds "short" or "long" once loaded, and stays empty until then.
     */
    private String tnmTyp = "";

    private final JButton topographieSearchButton = new JButton("", Icons.getImageIcon("16", "medical", "Search"));

    // Diagnose
    private final JPanel plDiagnose = new JPanel(new GridBagLayout());
    private final JLabel lbDiagnoseText = new JLabel("Prim\u00e4rtumor Diagnosetext: ");
    private final JTextArea taDiagnoseText = new JTextArea(5, 30);
    private final JLabel lbIcdCode = new JLabel("Prim\u00e4rtumor Topographie ICD-O: ");
    private final JTextField tfIcdCode = new JTextField();
    private final JLabel lbFreitext = new JLabel("Prim\u00e4rtumor Topographie Freitext: ");
    private final JTextArea taFreitext = new JTextArea(3, 30);
    private final JLabel lbDiagnosesicherung = new JLabel("Diagnosesicherung: ");
    private final JComboBox cbDiagnosesicherung = new JComboBox();

    // TNM Clinical
    private final JPanel plcTNM = new JPanel(new GridBagLayout());
    private final JLabel lbcVersion = new JLabel("Auflage");
    private final JLabel lbcDatum = new JLabel("Datum");
    private final JLabel lbcT = new JLabel("T");
    private final JLabel lbcN = new JLabel("N");
    private final JLabel lbcM = new JLabel("M");
    private final JLabel lbcMSymbol = new JLabel("(m)");
    private final JLabel lbcYSymbol = new JLabel("y");
    private final JLabel lbcRSymbol = new JLabel("r");
    private final JLabel lbcASymbol = new JLabel("a");
    private final JLabel lbcStadium = new JLabel("Stadium");
    private final JLabel lbcSerumtumormarker = new JLabel("S");
    private final JLabel lbcPerineuralinvasion = new JLabel("Pn");
    private final JLabel lbcLymphgefaessinvasion = new JLabel("L");
    private final JLabel lbcVeneninvasion = new JLabel("V");
    private final JLabel lbcCpuPraefixT = new JLabel("p");
    private final JLabel lbcCpuPraefixN = new JLabel("p");
    private final JLabel lbcCpuPraefixM = new JLabel("p");
    private final JTextField tfcT = new JTextField(2);
    private final JTextField tfcN = new JTextField(2);
    private final JTextField tfcM = new JTextField(2);
    private final JTextField tfcMSymbol = new JTextField(2);
    private final JTextField tfcYSymbol = new JTextField(2);
    private final JTextField tfcRSymbol = new JTextField(2);
    private final JTextField tfcASymbol = new JTextField(2);
    private final JTextField tfcStadium = new JTextField(3);
    private final JTextField tfcSerumtumormarker = new JTextField(2);
    private final JTextField tfcPerineuralinvasion = new JTextField(3);
    private final JTextField tfcLymphgefaessinvasion = new JTextField(2);
    private final JTextField tfcVeneninvasion = new JTextField(2);
    private final JTextField tfcCpuPraefixT = new JTextField(2);
    private final JTextField tfcCpuPraefixN = new JTextField(2);
    private final JTextField tfcCpuPraefixM = new JTextField(2);
    private final JTextField tfcTNMVersion = new JTextField(2);
    private final JComboBox cbcUiccStadium = new JComboBox();
    private DateField dfctnmDatum;

    // TNM Pathological
    private final JPanel plpTNM = new JPanel(new GridBagLayout());
    private final JLabel lbpVersion = new JLabel("Auflage");
    private final JLabel lbpDatum = new JLabel("Datum");
    private final JLabel lbpT = new JLabel("T");
    private final JLabel lbpN = new JLabel("N");
    private final JLabel lbpM = new JLabel("M");
    private final JLabel lbpMSymbol = new JLabel("(m)");
    private final JLabel lbpYSymbol = new JLabel("y");
    private final JLabel lbpRSymbol = new JLabel("r");
    private final JLabel lbpASymbol = new JLabel("a");
    private final JLabel lbpStadium = new JLabel("Stadium");
    private final JLabel lbpSerumtumormarker = new JLabel("S");
    private final JLabel lbpPerineuralinvasion = new JLabel("Pn");
    private final JLabel lbpLymphgefaessinvasion = new JLabel("L");
    private final JLabel lbpVeneninvasion = new JLabel("V");
    private final JLabel lbpCpuPraefixT = new JLabel("p");
    private final JLabel lbpCpuPraefixN = new JLabel("p");
    private final JLabel lbpCpuPraefixM = new JLabel("p");
    private final JTextField tfpT = new JTextField(2);
    private final JTextField tfpN = new JTextField(2);
    private final JTextField tfpM = new JTextField(2);
    private final JTextField tfpMSymbol = new JTextField(2);
    private final JTextField tfpStadium = new JTextField(3);

    /**
     * Both gaps are read from the GbcUtility singleton once per form instance and reused for every
     * inset.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    private void fillPlDiagnose() {
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(cbDiagnosesicherung, fillDiagnosesicherung());

        // Both topography fields are read-only, so the search button's dialog is the only way they
        // are filled.
        tfIcdCode.setEditable(false);
        taFreitext.setEditable(false);
        // Every call of fillPlDiagnose registers one more listener and adds the components again,
        // so it is meant to run once per form.
        topographieSearchButton.addActionListener(e -> {
            // evaClient is handed to the dialog's getInstance, so it should be set before the
            // button is pressed.
            String topographie = TopographieDialog.getInstance(this.evaClient).showDialog("", "");
            // An empty result ends the handler and leaves both topography fields as they were.
            if (topographie.isEmpty()) {
                return;
            }
            // The dialog result is expected as "freetext$&code". The regex escapes "$" so that the
            // literal two-character separator "$&" is matched. Part 0 goes to the free-text area
            // and part 1 to the ICD-O field, so a result without the separator has no index 1.
            String[] topographieArray = topographie.split("\\$&");
            tfIcdCode.setText(topographieArray[1]);
            taFreitext.setText(topographieArray[0]);
        });

        //Diagnosetext
        taDiagnoseText.addKeyListener(new MaxLengthKeyAdapter(1000));
        // Labels sit in column 0 with gaps on both sides. Inputs start at column 1 with no left
        // inset, so the label's right gap separates them.
        plDiagnose.add(lbDiagnoseText,
                util.Misc.createGBC(0, row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        plDiagnose.add(taDiagnoseText,
                util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        //IcdCode
        tfIcdCode.addKeyListener(new MaxLengthKeyAdapter(30));
        plDiagnose.add(lbIcdCode,
                util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        // The ICD-O field spans width -1 so that the search button still fits in column 2 of the
        // same row.
        plDiagnose.add(tfIcdCode, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        plDiagnose.add(topographieSearchButton,
                util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        //Freitext Topographie
        taFreitext.addKeyListener(new MaxLengthKeyAdapter(255));
        plDiagnose.add(lbFreitext,
                util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        plDiagnose.add(taFreitext, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        //Diagnosesicherung
        plDiagnose.add(lbDiagnosesicherung,
                util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        // This combo box spans two columns (1 and 2), reaching as far as the search button column
        // above it.
        plDiagnose.add(cbDiagnosesicherung,
                util.Misc.createGBC(1, row, 2, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        // Only the label is marked as required; the combo box itself is not collected here.
        obligatedLabelsList.addAll(Arrays.asList(lbDiagnosesicherung));
    }

    private void fillPlcTNM() {
        // An empty tnmTyp means the TNM configuration has not been read yet. Whichever of
        // fillPlcTNM or fillPlpTNM runs first loads it, and the other reuses the value.
        if (this.tnmTyp.isEmpty()) {
            loadConfigTNM();
        }
        // The match is exact and case-sensitive. Any value other than "short" or "long" leaves
        // plcTNM empty, because there is no default branch.
        switch (this.tnmTyp) {
            case "short":
                fillPlcTNMshort();
                break;
            case "long":
                fillPlcTNMlong();
                break;
        }
    }

    private void fillPlcTNMshort() {
        ComboBoxUtility.getInstance().fillComboBox(cbcUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());

        // Row 0 is never used in this method, so the header row is 1 and the input row is 2.
        int row = 0;
        row++;
        // Only this first header cell has a top inset. GridBagLayout sizes a row by its tallest
        // cell, so that gap spaces the whole header row from the panel's top edge.
        plcTNM.add(lbcDatum, util.Misc.createGBC(1, row, 1, new Insets(this.mediumGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        // Each header label takes the same gridx as its input field in the next row, which keeps
        // label and field aligned. Moving one column means moving both.
        plcTNM.add(lbcASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcCpuPraefixT, util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        // Columns 8, 14, 17 and 20 stay empty in both rows, acting as spacer columns between the
        // field groups.
        plcTNM.add(lbcLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(lbcCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(lbcCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(lbcSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        // The right inset on the last real column is matched by the version field in the input
        // row.
        plcTNM.add(lbcVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        // The filler label takes column 22 with width -1, the same width value the diagnosis panel
        // gives its wide fields. The input row has nothing in column 22.
        plcTNM.add(new JLabel(" "), // Platzhalter
                util.Misc.createGBC(22, row, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        row++;
        // dfctnmDatum is not set in its declaration, so it must be assigned before this method
        // runs. Container.add throws NullPointerException for a null component.
        plcTNM.add(this.dfctnmDatum,
                util.Misc.createGBC(1, row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(this.tfcCpuPraefixT,
                util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        // Uses the same column and right inset as lbcVersion, so the version field sits under its
        // header.
        plcTNM.add(this.tfcTNMVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
    }

    private void fillPlpTNM() {
        // Same lazy load as in fillPlcTNM, so both panels always use the same TNM variant.
        if (tnmTyp.isEmpty()) {
            loadConfigTNM();
        }
        // Only "short" and "long" fill plpTNM, and any other value leaves it empty.
        switch (this.tnmTyp) {
            case "short":
                fillPlpTNMshort();
                break;
            case "long":
                fillPlpTNMlong();
                break;
        }
    }

    /**
     * Builds the pathological short layout with the same grid columns and insets as
     * fillPlcTNMshort, so both panels line up when shown one above the other.
     */
    private void fillPlpTNMshort() {
        ComboBoxUtility.getInstance().fillComboBox(cbpUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());

        int row = 0;
        row++;
        // The top inset spaces the header row from the panel's top edge, as in the clinical panel.
        plpTNM.add(lbpDatum, util.Misc.createGBC(1, row, 1, new Insets(this.mediumGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpCpuPraefixT, util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        // Filler in column 22, matching the clinical panel's header row.
        plpTNM.add(new JLabel(" "), // Platzhalter
                util.Misc.createGBC(22, row, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        row++;
        // dfptnmDatum must be assigned before this runs, for the same reason as dfctnmDatum.
        plpTNM.add(this.dfptnmDatum,
                util.Misc.createGBC(1, row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(this.tfpCpuPraefixT,
                util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(this.tfpTNMVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
    }

}
