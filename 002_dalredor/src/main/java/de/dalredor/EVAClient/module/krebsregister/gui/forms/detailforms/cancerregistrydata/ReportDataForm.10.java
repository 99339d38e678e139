package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassification;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassificationList;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Panel for the histology data of a report and the further classifications that apply to the
 * current diagnosis. The classifications appear in their own tab only when there are any.
 */
public class ReportDataForm extends JPanel {

    // Components for Histologie-data.
    private final JTabbedPane plTabbedPane = new JTabbedPane();
    private final JPanel plHistologie = new JPanel(new GridBagLayout());
    private final JTextArea taMorphologieText = new JTextArea(3, 30);
    private final JTextField tfHistologySubmitNr = new JTextField();
    private final JTextField tfMorphologieICD = new JTextField();
    private final JTextField tfLkExamines = new JTextField();
    private final JTextField tfLkInfested = new JTextField();
    private final JTextField tfSentinelLkExamines = new JTextField();
    private final JTextField tfSentinelLkInfested = new JTextField();
    private final JComboBox cbGrading = new JComboBox();
    private final ButtonGroup bgBeginnGenauigkeitHist = new ButtonGroup();
    private final JLabel lbDatumHistologie = new JLabel("Histologiedatum: ");
    private final JLabel lbHistologySubmitNr = new JLabel("Histologie-Einsendenr.: ");
    private final JLabel lbMorphologieICD = new JLabel("Morphologie-ICD-O: ");
    private final JLabel lbMorphologieText = new JLabel("Morphologie-Freitext: ");
    private final JLabel lbGrading = new JLabel("Grading: ");
    private final JLabel lbLkExamines = new JLabel("Lymphknoten untersucht: ");
    private final JLabel lbLkInfested = new JLabel("Lymphknoten befallen: ");
    private final JLabel lbSentinelLkExamines = new JLabel("Sentinel-Lymphknoten untersucht: ");
    private final JLabel lbSentinelLkInfested = new JLabel("Sentinel-Lymphknoten befallen: ");
    private final JButton morphologieSearchButton = new JButton("", Icons.getImageIcon("16", "medical", "Search"));

    private DateField dfDatumHistologie;

    // Components for "weitere Klassifikationen".
    private ArrayList<FurtherClassification> classificationList = new ArrayList<FurtherClassification>();
    private final JPanel plWeitereKlassifikationen = new JPanel(new GridBagLayout());
    private boolean showWeitereKlassifikation = false;

    // ReportDataForm parameters.
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private FurtherClassificationList furtherClassificationList;

    // Interface parameters.
    protected EVAClientInterface evaClient;

    /**
     * Lets only digit strings reach the document through insert and replace. A null string, an
     * empty string or one with any non-digit character is dropped entirely, not trimmed. Deletions
     * go through remove() and pass unchanged.
     */
    class NumberDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (string == null) {
                return;
            }

            // Only allow integers.
            if (string.matches("\\d+")) {
                super.insertString(fb, offset, string, attr);
            }
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (text == null) {
                return;
            }

            // Only allow integers.
            if (text.matches("\\d+")) {
                super.replace(fb, offset, length, text, attrs);
            }
        }

    }

    private void fillPlHistologie() {
        // Each ++row starts a new grid row. The label goes in column 0, the input in column 1, and
        // the search button or info icon in column 2.
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(this.cbGrading, getGradingHistologie());

        // One icon instance is shared by the four labels, and each label carries its own tooltip.
        ImageIcon infoIcon = Icons.getImageIcon("16", "status", "dialog-information");
        JLabel lbInfoIcon1 = new JLabel(infoIcon);
        lbInfoIcon1.setToolTipText("Bitte nur Zahlen eingeben.");

        JLabel lbInfoIcon2 = new JLabel(infoIcon);
        lbInfoIcon2.setToolTipText("Bitte nur Zahlen eingeben.");

        JLabel lbInfoIcon3 = new JLabel(infoIcon);
        lbInfoIcon3.setToolTipText("Bitte nur Zahlen eingeben.");

        JLabel lbInfoIcon4 = new JLabel(infoIcon);
        lbInfoIcon4.setToolTipText("Bitte nur Zahlen eingeben.");

        this.dfDatumHistologie = new DateField(evaClient, "germanDate", " 01.01.2000 ");

        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        // The action command letters are what the group's selected model reports for the date
        // precision. "exakt" is preselected so the group never starts without a selection.
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag gesch\u00e4tzt");
        rbTagGeschaetzt.setActionCommand("T");
        JRadioButton rbMonatGeschaetzt = new JRadioButton("Monat gesch\u00e4tzt");
        rbMonatGeschaetzt.setActionCommand("M");
        JRadioButton rbVollstaendigGeschaetzt = new JRadioButton("vollst\u00e4ndig gesch\u00e4tzt");
        rbVollstaendigGeschaetzt.setActionCommand("V");

        this.bgBeginnGenauigkeitHist.add(rbExakt);
        this.bgBeginnGenauigkeitHist.add(rbTagGeschaetzt);
        this.bgBeginnGenauigkeitHist.add(rbMonatGeschaetzt);
        this.bgBeginnGenauigkeitHist.add(rbVollstaendigGeschaetzt);
        rbExakt.setSelected(true);

        // Both morphology fields are read-only in the form and are filled from the search dialog
        // or from stored values.
        this.tfMorphologieICD.setEditable(false);
        this.taMorphologieText.setEditable(false);

        this.morphologieSearchButton.addActionListener(e -> {

            String trenner = "||";
            // An empty result means nothing was chosen, and both morphology fields keep their
            // text.
            String morphologie = MorphologieDialog.getInstance(evaClient).showDialog("", "");
            if (morphologie.isEmpty()) {
                return;
            }

            // The dialog returns "<text>$&<ICD-O code>".
            String[] morphologieArray = morphologie.split("\\$&");

            this.tfMorphologieICD.setText(morphologieArray[1]);
            this.taMorphologieText.setText(morphologieArray[0]);
        });

        plBeginn.add(this.dfDatumHistologie, util.Misc.createGBC(0, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbExakt, util.Misc.createGBC(1, 0, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbTagGeschaetzt, util.Misc.createGBC(2, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbMonatGeschaetzt, util.Misc.createGBC(3, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbVollstaendigGeschaetzt, util.Misc.createGBC(4, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbDatumHistologie, util.Misc.createGBC(0, row, 1, new Insets(this.mediumGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(plBeginn, util.Misc.createGBC(1, row, 3, new Insets(this.mediumGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbHistologySubmitNr, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfHistologySubmitNr, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbMorphologieICD, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfMorphologieICD, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.morphologieSearchButton, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbMorphologieText, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.taMorphologieText, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbGrading, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.cbGrading, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfLkExamines.getDocument()).setDocumentFilter(new ReportDataForm.NumberDocumentFilter());
        this.plHistologie.add(this.lbLkExamines, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfLkExamines, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon1, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfLkInfested.getDocument()).setDocumentFilter(new NumberDocumentFilter());
        this.plHistologie.add(this.lbLkInfested, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfLkInfested, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon2, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfSentinelLkExamines.getDocument()).setDocumentFilter(new NumberDocumentFilter());
        this.plHistologie.add(this.lbSentinelLkExamines, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfSentinelLkExamines, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon3, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfSentinelLkInfested.getDocument()).setDocumentFilter(new NumberDocumentFilter());
        this.plHistologie.add(this.lbSentinelLkInfested, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfSentinelLkInfested, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon4, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        // One shared listener reacts to every kind of change in all seven text fields, so the
        // marks follow typing, deleting and setText alike.
        DocumentListener histologyDocumentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateHistologyObligatedMarks();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateHistologyObligatedMarks();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateHistologyObligatedMarks();
            }
        };

        for (JTextComponent histologyField : new JTextComponent[]{
                this.tfHistologySubmitNr,
                this.tfMorphologieICD,
                this.taMorphologieText,
                this.tfLkExamines,
                this.tfLkInfested,
                this.tfSentinelLkExamines,
                this.tfSentinelLkInfested}) {
            histologyField.getDocument().addDocumentListener(histologyDocumentListener);
        }

        this.cbGrading.addActionListener(e -> updateHistologyObligatedMarks());
        this.dfDatumHistologie.addChangeListener(previousDateTime -> updateHistologyObligatedMarks());
        // Run once now so the marks match the empty form before the first edit.
        updateHistologyObligatedMarks();

        // Components were added after the panel may already be shown, so the layout has to be
        // recomputed.
        revalidate();
        repaint();

    }

    /**
     * Index 0 is the placeholder entry, and each later entry starts with its code before the
     * colon. A new array is built on each call, and its order sets both the combo box items and
     * the lookup in fillExistingValuesHistologie.
     */
    private String[] getGradingHistologie() {
        String[] gradingArray = new String[13];

        gradingArray[0] = ComboBoxUtility.getInstance().getInitialString();
        gradingArray[1] = "0: Malignes Melanom der Konjunktiva";
        gradingArray[2] = "1: Gut differenziert";
        gradingArray[3] = "2: M\u00e4\u00dfig differenziert";
        gradingArray[4] = "3: Schlecht differenziert";
        gradingArray[5] = "4: Undifferenziert";
        gradingArray[6] = "X: Nicht bestimmbar";
        gradingArray[7] = "L: Low grade (G1 oder G2)";
        gradingArray[8] = "M: Intermediate (G2 oder G3)";
        gradingArray[9] = "H: High grade (G3 oder G4)";
        gradingArray[10] = "B: Borderline";
        gradingArray[11] = "U: Unbekannt";
        gradingArray[12] = "T: Trifft nicht zu";

        return gradingArray;
    }

    private void fillExistingValuesHistologie(String values) {

        if (values == null || values.isEmpty()) {
            return;
        }

        String tmp;

        // The values string is a series of "Key:value$&" entries. Every key that is present must
        // be followed by "$&", otherwise indexOf returns -1 and substring throws. A missing key
        // leaves its field as it was, and any text after the colon is kept untrimmed.
        if (values.contains("Datum:")) {
            tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Datum:", "");
            // dfDatumHistologie is only created in fillPlHistologie, so that method must run
            // before this one.
            this.dfDatumHistologie.setDate(tmp);
        }

        if (values.contains("Grading:")) {
            tmp = values.substring(values.indexOf("Grading:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Grading:", "");
            // The lookup searches the same array that filled the combo box, so the stored text
            // must match one of those entries after trimming.
            this.cbGrading.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradingHistologie(), tmp.trim()));
        }

        if (values.contains("Morphologie Freitext:")) {
            tmp = values.substring(values.indexOf("Morphologie Freitext:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Morphologie Freitext:", "");
            this.taMorphologieText.setText(tmp);
        }

        if (values.contains("Einsendenummer:")) {
            tmp = values.substring(values.indexOf("Einsendenummer:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Einsendenummer:", "");
            this.tfHistologySubmitNr.setText(tmp);
        }

        if (values.contains("Morphologie ICD_O_Code:")) {
            tmp = values.substring(values.indexOf("Morphologie ICD_O_Code:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Morphologie ICD_O_Code:", "");
            this.tfMorphologieICD.setText(tmp);
        }

        if (values.contains("Lymphknoten untersucht:")) {
            // The sentinel key ends with this key, and indexOf returns the first match. If the
            // sentinel entry comes earlier in values, this field gets the sentinel count instead.
            // For example, "Sentinel Lymphknoten untersucht:2$&Lymphknoten untersucht:5$&" fills
            // both fields with "2".
            tmp = values.substring(values.indexOf("Lymphknoten untersucht:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Lymphknoten untersucht:", "");
            this.tfLkExamines.setText(tmp);
        }

        if (values.contains("Lymphknoten befallen:")) {
            tmp = values.substring(values.indexOf("Lymphknoten befallen:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Lymphknoten befallen:", "");
            this.tfLkInfested.setText(tmp);
        }

        if (values.contains("Sentinel Lymphknoten untersucht:")) {
            tmp = values.substring(values.indexOf("Sentinel Lymphknoten untersucht:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Sentinel Lymphknoten untersucht:", "");
            this.tfSentinelLkExamines.setText(tmp);
        }

        if (values.contains("Sentinel Lymphknoten befallen:")) {
            tmp = values.substring(values.indexOf("Sentinel Lymphknoten befallen:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Sentinel Lymphknoten befallen:", "");
            this.tfSentinelLkInfested.setText(tmp);
        }

        // Relayout after the fields receive their stored values.
        revalidate();
        repaint();
    }

    /////////////////////////////////////////////
    // WEITERE_KLASSIFIKATIONEN
    /////////////////////////////////////////////
    private void checkWeitereKlassifikation(String diagnose) {
        // Clearing first replaces the classifications of an earlier diagnosis instead of adding to
        // them. furtherClassificationList must be set before this is called.
        this.classificationList.clear();
        this.classificationList.addAll(this.furtherClassificationList.getClassificationsForDiagnose(diagnose));

        repaintPlWeitereKlassifikationen();
    }

    /**
     * The panel and its tab are always removed first, then refilled only when there are
     * classifications. An empty list leaves the tab hidden and the flag false.
     */
    private void repaintPlWeitereKlassifikationen() {
        this.plWeitereKlassifikationen.removeAll();
        this.plTabbedPane.remove(this.plWeitereKlassifikationen);
        showWeitereKlassifikation = false;

        if (!this.classificationList.isEmpty()) {
            fillPlWeitereKlassifikationen();
            this.showWeitereKlassifikation = true;
            repaint();
        }
    }

    /**
     * Light grey line border with the title at the leading top edge.
     */
    private void createTitledBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), title, TitledBorder.LEADING, TitledBorder.TOP));
    }

    public void setFocus() {
    }
}
