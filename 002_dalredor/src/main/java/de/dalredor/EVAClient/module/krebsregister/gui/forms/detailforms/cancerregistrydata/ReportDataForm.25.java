package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheTableModel;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Panel for the report data. It reads stored values in a "Key:value$&" string format back into its
 * widgets and builds the comma-separated list of tumour board therapy codes.
 */
public class ReportDataForm extends JPanel {

    private final JComboBox cbTumorKonferenzTyp = new JComboBox<>();
    private final JComboBox cbTumorkonferenzMeldeanlass = new JComboBox<>();
    private final ButtonGroup bgTumorkonferenz = new ButtonGroup();
    private final JCheckBox chemoTherapy = new JCheckBox("CH: Chemotherapie");
    private final JCheckBox hormonTherapy = new JCheckBox("HO: Hormontherapie");
    private final JCheckBox immunTherapy = new JCheckBox("IM: Immun-/Antikörpertherapie");
    private final JCheckBox substances = new JCheckBox("ZS: zielgerichtete Substanzen");
    private final JCheckBox stemCellTransplantation =
            new JCheckBox("SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)");
    private final JCheckBox chemoImmunTherapy = new JCheckBox("CI: Chemo- + Immun-/Antikörpertherapie");
    private final JCheckBox chemoTherapyAndSubstances = new JCheckBox("CZ: Chemotherapie + zielgerichtete Substanzen");
    private final JCheckBox chemoImmunTherapyAndSubstances =
            new JCheckBox("CIZ: Chemo- + Immun-/Antikörpertherapie + zielgerichtete"
                    + " Substanzen");
    private final JCheckBox immunTherapyAndSubstances =
            new JCheckBox("IZ: Immun-/Antikörpertherapie + zielgerichtete Substanzen");
    private final JCheckBox watchfulWaiting = new JCheckBox("WW: Watchful Waiting");
    private final JCheckBox activeSurveillance = new JCheckBox("AS: Active Surveillance");
    private final JCheckBox waitAndSee = new JCheckBox("WS: Wait and see");
    private final JCheckBox operation = new JCheckBox("OP: Operation");
    private final JCheckBox radioTherapy = new JCheckBox("ST: Strahlentherapie");
    private final JCheckBox others = new JCheckBox("SO: Sonstiges");
    private final JCheckBox noTherapy = new JCheckBox("KW: keine weitere tumorspezifische Therapie empfohlen");
    private DateField dfTumorkonferenzDatum;
    private final JTextField tfAbschlussID = new JTextField();
    private final ButtonGroup bgTod = new ButtonGroup();
    private final TodesursacheTableModel todesursacheTableModel = new TodesursacheTableModel();
    private final JTable tabTodesursache = new JTable();
    /**
     * Counts the rows added through addTodesursache. Each new entry takes the incremented value as
     * its leading number, and the remove button is enabled only while the count is above zero.
     */
    private int countTodesursache = 0;
    private JButton removeTodesursacheButton;
    private DateField dfSterbedatum;


    private void addTodesursache(boolean resetFocus, String values) {
        if (values != null && !values.isEmpty()) {
            countTodesursache++;
            // The trailing space keeps the last field when it is empty, because String.split drops
            // trailing empty strings. For example, "A||B||" becomes "1$&A$&B$& ", which splits
            // into four parts; without the space, "1$&A$&B$&" gives only three.
            String tmp = countTodesursache + "||" + values + " ";
            // "||" is rewritten to the same "$&" separator used by the stored values and then
            // split on literally. The regex escapes are needed because "$" and "&" are regex
            // metacharacters.
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            // Only the number plus exactly three fields make a row. Input with more or fewer "||"
            // separators, or with its own "$&", adds no row.
            if (entry.length == 4) {
                TodesursacheModel model = new TodesursacheModel(entry);
                // The same model instance fills all three columns of the row.
                todesursacheTableModel.addRow(new Object[]{model, model, model});
            }
        }

        // The focus move is optional so that bulk loading from fillExistingValuesTod leaves the
        // focus where it is.
        if (resetFocus) {
            dfSterbedatum.requestFocusInWindow();
        }

        validateButtonsTodesursache();
        revalidate();
        repaint();
    }


    private void removeTodesursache(Integer number) {
        countTodesursache--;
        // number is a table row index, not the leading number shown in the entry.
        todesursacheTableModel.removeRow(number);
        validateButtonsTodesursache();
        revalidate();
        repaint();
    }


    private void validateButtonsTodesursache() {
        if (countTodesursache > 0) {
            removeTodesursacheButton.setEnabled(true);
        } else {
            removeTodesursacheButton.setEnabled(false);
        }
    }


    /**
     * Reads the death data from a string of "Key:value" fields, each of which must be followed by
     * "$&". A key whose value has no "$&" after it makes substring throw. Keys that are absent
     * leave their widget unchanged.
     */
    private void fillExistingValuesTod(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        if (values.contains("Sterbedatum:")) {
            String tmp = values.substring(values.indexOf("Sterbedatum:"));
            // Takes the first "$&" after the key, so the value runs up to the next separator.
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Sterbedatum:", "");
            dfSterbedatum.setDate(tmp);
        }

        if (values.contains("tumorbedingt:")) {
            String tmp = values.substring(values.indexOf("tumorbedingt:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("tumorbedingt:", "");
            setSelectedRadioButton(tmp, bgTod.getElements(), "Tod");
        }

        if (values.contains("Abschluss-ID:")) {
            String tmp = values.substring(values.indexOf("Abschluss-ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Abschluss-ID:", "");
            tfAbschlussID.setText(tmp);
        }

        /******* Todesursachen *******/
        if (values.contains("Todesursache:")) {
            String tmp = values.substring(values.indexOf("Todesursache:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Todesursache:", "");
            // Several causes are joined by "^". The caret is escaped because split takes a regex.
            // Each part is then parsed as "a||b||c" by addTodesursache.
            String[] array = tmp.split("\\^");
            for (String arrayString : array) {
                // Rows are appended to any rows already in the table; nothing is cleared first.
                addTodesursache(false, arrayString);
            }
        }

        // Selects the first row so that a row is selected for the remove button after loading.
        if (tabTodesursache.getRowCount() > 0) {
            tabTodesursache.setRowSelectionInterval(0, 0);
        }

        validateButtonsTodesursache();
    }


    /**
     * Reads the tumour board data in the same "Key:value$&" format. Keys are matched with
     * case-sensitive contains and the first indexOf hit, so no key may occur inside an earlier
     * field. For example, "AS:" does not hit "Meldeanlass:" only because the match is
     * case-sensitive.
     */
    private void fillExistingValuesTumorkonferenz(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        if (values.contains("Datum:")) {
            String tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Datum:", "");
            dfTumorkonferenzDatum.setDate(tmp);
        }

        if (values.contains("Typ:")) {
            String tmp = values.substring(values.indexOf("Typ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Typ:", "");
            // The trimmed value is looked up among the entries of getTumorkonferenzTyp, so the
            // stored text must match one of them.
            cbTumorKonferenzTyp.setSelectedIndex(ComboBoxUtility.getInstance()
                    .getSelectedIndex(getTumorkonferenzTyp(), tmp.trim()));
        }

        if (values.contains("Meldeanlass:")) {
            String tmp = values.substring(values.indexOf("Meldeanlass:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldeanlass:", "");
            // The entries of getMeldeanlassTumorkonferenz all start with a capital letter. The
            // first letter is adjusted before the lookup.
            tmp = lowerToUpperFirst(tmp);
            cbTumorkonferenzMeldeanlass.setSelectedIndex(ComboBoxUtility.getInstance()
                    .getSelectedIndex(getMeldeanlassTumorkonferenz(), tmp.trim()));
        }

        // A box is selected only for exactly "X". Any other value, including " X" or an empty
        // value, clears it. A missing key leaves the box unchanged.
        if (values.contains("CH:")) {
            String tmp = values.substring(values.indexOf("CH:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CH:", "");
            if ("X".equals(tmp)) {
                chemoTherapy.setSelected(true);
            } else {
                chemoTherapy.setSelected(false);
            }
        }

        if (values.contains("HO:")) {
            String tmp = values.substring(values.indexOf("HO:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("HO:", "");
            if ("X".equals(tmp)) {
                hormonTherapy.setSelected(true);
            } else {
                hormonTherapy.setSelected(false);
            }
        }

        if (values.contains("IM:")) {
            String tmp = values.substring(values.indexOf("IM:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("IM:", "");
            if ("X".equals(tmp)) {
                immunTherapy.setSelected(true);
            } else {
                immunTherapy.setSelected(false);
            }
        }

        if (values.contains("ZS:")) {
            String tmp = values.substring(values.indexOf("ZS:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ZS:", "");
            if ("X".equals(tmp)) {
                substances.setSelected(true);
            } else {
                substances.setSelected(false);
            }
        }

        if (values.contains("SZ:")) {
            String tmp = values.substring(values.indexOf("SZ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("SZ:", "");
            if ("X".equals(tmp)) {
                stemCellTransplantation.setSelected(true);
            } else {
                stemCellTransplantation.setSelected(false);
            }
        }

        // "CI:" cannot match inside "CIZ:", because a "Z" follows the "CI" there, so this check
        // needs no separator guard.
        if (values.contains("CI:")) {
            String tmp = values.substring(values.indexOf("CI:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CI:", "");
            if ("X".equals(tmp)) {
                chemoImmunTherapy.setSelected(true);
            } else {
                chemoImmunTherapy.setSelected(false);
            }
        }

        if (values.contains("CZ:")) {
            String tmp = values.substring(values.indexOf("CZ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CZ:", "");
            if ("X".equals(tmp)) {
                chemoTherapyAndSubstances.setSelected(true);
            } else {
                chemoTherapyAndSubstances.setSelected(false);
            }
        }

        if (values.contains("CIZ:")) {
            String tmp = values.substring(values.indexOf("CIZ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CIZ:", "");
            if ("X".equals(tmp)) {
                chemoImmunTherapyAndSubstances.setSelected(true);
            } else {
                chemoImmunTherapyAndSubstances.setSelected(false);
            }
        }

        // the leading "&" keeps "CIZ:" from matching
        if (values.contains("&IZ:")) {
            // The +1 skips the matched "&". Because the check needs a preceding "&", "IZ:" is
            // found only when it is not the first field of the string.
            String tmp = values.substring(values.indexOf("&IZ:") + 1);
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("IZ:", "");
            if ("X".equals(tmp)) {
                immunTherapyAndSubstances.setSelected(true);
            } else {
                immunTherapyAndSubstances.setSelected(false);
            }
        }

        if (values.contains("WW:")) {
            String tmp = values.substring(values.indexOf("WW:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("WW:", "");
            if ("X".equals(tmp)) {
                watchfulWaiting.setSelected(true);
            } else {
                watchfulWaiting.setSelected(false);
            }
        }

        if (values.contains("AS:")) {
            String tmp = values.substring(values.indexOf("AS:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("AS:", "");
            if ("X".equals(tmp)) {
                activeSurveillance.setSelected(true);
            } else {
                activeSurveillance.setSelected(false);
            }
        }

        if (values.contains("WS:")) {
            String tmp = values.substring(values.indexOf("WS:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("WS:", "");
            if ("X".equals(tmp)) {
                waitAndSee.setSelected(true);
            } else {
                waitAndSee.setSelected(false);
            }
        }

        if (values.contains("OP:")) {
            String tmp = values.substring(values.indexOf("OP:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("OP:", "");
            if ("X".equals(tmp)) {
                operation.setSelected(true);
            } else {
                operation.setSelected(false);
            }
        }

        if (values.contains("ST:")) {
            String tmp = values.substring(values.indexOf("ST:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ST:", "");
            if ("X".equals(tmp)) {
                radioTherapy.setSelected(true);
            } else {
                radioTherapy.setSelected(false);
            }
        }

        if (values.contains("SO:")) {
            String tmp = values.substring(values.indexOf("SO:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("SO:", "");
            if ("X".equals(tmp)) {
                others.setSelected(true);
            } else {
                others.setSelected(false);
            }
        }

        if (values.contains("KW:")) {
            String tmp = values.substring(values.indexOf("KW:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("KW:", "");
            if ("X".equals(tmp)) {
                noTherapy.setSelected(true);
            } else {
                noTherapy.setSelected(false);
            }
        }

        // "Abweichung Patientenwunsch:" selects a button of bgTumorkonferenz rather than setting a
        // check box.
        if (values.contains("Abweichung Patientenwunsch:")) {
            String tmp = values.substring(values.indexOf("Abweichung Patientenwunsch:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Abweichung Patientenwunsch:", "");
            setSelectedRadioButton(tmp, bgTumorkonferenz.getElements(), "Tumorkonferenz");
        }
    }


    /**
     * Gets the konferenz liste.
     *
     * @return the konferenz liste
     */
    private String getKonferenzListe() {
        // Builds the selected therapy codes in fixed checkbox order, with commas only between
        // codes. For example, CH and OP selected give "CH,OP"; no selection gives an empty string.
        String returnValue = "";

        if (chemoTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CH" : ",CH";
        }
        if (hormonTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "HO" : ",HO";
        }
        if (immunTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "IM" : ",IM";
        }
        if (substances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "ZS" : ",ZS";
        }
        if (stemCellTransplantation.isSelected()) {
            returnValue += returnValue.isEmpty() ? "SZ" : ",SZ";
        }
        if (chemoImmunTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CI" : ",CI";
        }
        if (chemoTherapyAndSubstances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CZ" : ",CZ";
        }
        if (chemoImmunTherapyAndSubstances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CIZ" : ",CIZ";
        }
        if (immunTherapyAndSubstances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "IZ" : ",IZ";
        }
        if (watchfulWaiting.isSelected()) {
            returnValue += returnValue.isEmpty() ? "WW" : ",WW";
        }
        if (activeSurveillance.isSelected()) {
            returnValue += returnValue.isEmpty() ? "AS" : ",AS";
        }
        if (waitAndSee.isSelected()) {
            returnValue += returnValue.isEmpty() ? "WS" : ",WS";
        }
        if (operation.isSelected()) {
            returnValue += returnValue.isEmpty() ? "OP" : ",OP";
        }
        if (radioTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "ST" : ",ST";
        }
        if (others.isSelected()) {
            returnValue += returnValue.isEmpty() ? "SO" : ",SO";
        }
        if (noTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "KW" : ",KW";
        }

        return returnValue;
    }


    /**
     * Clear selection tumorkonferenz.
     */
    private void clearSelectionTumorkonferenz() {
        // Resets every therapy box and the Typ combo. The Meldeanlass combo, the date and
        // bgTumorkonferenz keep their state.
        chemoTherapy.setSelected(false);
        hormonTherapy.setSelected(false);
        immunTherapy.setSelected(false);
        substances.setSelected(false);
        stemCellTransplantation.setSelected(false);
        chemoImmunTherapy.setSelected(false);
        chemoTherapyAndSubstances.setSelected(false);
        chemoImmunTherapyAndSubstances.setSelected(false);
        immunTherapyAndSubstances.setSelected(false);
        watchfulWaiting.setSelected(false);
        activeSurveillance.setSelected(false);
        waitAndSee.setSelected(false);
        operation.setSelected(false);
        radioTherapy.setSelected(false);
        others.setSelected(false);
        noTherapy.setSelected(false);
        // Index 0 is the initial entry. setSelectedIndex(0) throws IllegalArgumentException if the
        // combo has no items.
        cbTumorKonferenzTyp.setSelectedIndex(0);
    }


    /**
     * Entrys for Intention-ST.
     *
     * @return the strings
     */
    private String[] getIntentionST() {
        // Index 0 is the initial entry from ComboBoxUtility, and the following entries start with
        // their code letter. The combo indices follow this order, so reordering the array changes
        // which index each code maps to.
        String[] array = new String[6];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "K: kurativ";
        array[2] = "P: palliativ";
        array[3] = "O: lokal kurativ bei Oligometastasierung";
        array[4] = "S: Sonstiges";
        array[5] = "X: fehlende Angabe";
        return array;
    }


    /**
     * Entrys for Stellung-OP.
     *
     * @return the strings
     */
    private String[] getStellungOP() {
        String[] array = new String[7];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "O: Ohne Bezug zu einer operativen Therapie";
        array[2] = "A: adjuvant";
        array[3] = "N: neoadjuvant";
        array[4] = "I: intraoperativ";
        array[5] = "2: additiv";
        array[6] = "S: Sonstiges";
        return array;
    }


    /**
     * Entrys for Meldeanlass-ST.
     *
     * @return the strings
     */
    private String[] getMeldeanlassST() {
        // Unlike the coded lists, these entries have no code prefix and are matched as plain
        // words.
        String[] array = new String[3];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "Behandlungsbeginn";
        array[2] = "Behandlungsende";
        return array;
    }


    /**
     * Entrys for Meldeanlass-Tumorkonferenz.
     *
     * @return the strings
     */
    private String[] getMeldeanlassTumorkonferenz() {
        // A stored Meldeanlass value is looked up in this array, so each entry must match the
        // stored word after its first letter is capitalised and the value is trimmed.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "Diagnose";
        array[2] = "Behandlungsbeginn";
        array[3] = "Behandlungsende";
        array[4] = "Statusaenderung";
        return array;
    }


    /**
     * Entrys for Ende-Grund.
     *
     * @return the strings
     */
    private String[] getEndeGrund() {
        // Index 0 is the initial entry; the rest start with their one-letter code.
        String[] array = new String[9];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "E: Reguläres Ende";
        array[2] = "F: Zieldosis erreicht mit Unterbrechung >= 3 Kalendertage";
        array[3] = "A: Abbruch wegen Nebenwirkungen";
        array[4] = "P: Abbruch wegen Progress";
        array[5] = "S: Abbruch aus sonstigen Gründen";
        array[6] = "V: Patient verweigert weitere Therapie";
        array[7] = "T: Patient verstorben";
        array[8] = "U: unbekannt";
        return array;
    }
}
