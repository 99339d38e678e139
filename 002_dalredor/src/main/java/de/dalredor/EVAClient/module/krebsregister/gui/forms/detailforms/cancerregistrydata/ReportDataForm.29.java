package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableModel;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseInfo;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Panel for the report data of one registry entry. Stored values come as "Key:value" pairs ended
 * by "$&", and list entries inside a value are joined by "^". Each table keeps a running count
 * that numbers new rows and drives its buttons.
 */
public class ReportDataForm extends JPanel {

    private final SubstancesTableModel substancesTableModel = new SubstancesTableModel();
    private final JComboBox cbMeldeanlassSyst = new JComboBox();
    private int countSubstances = 0;        //Anzahl der Substanz-Einträge
    private final JComboBox cbMeldeanlassV = new JComboBox();
    /**
     * An ExtendedPopupComboBox, unlike the plain JComboBox fields, but it is filled through
     * setSelectedIndex just like them.
     */
    private final ExtendedPopupComboBox cbGesamtbeurteilung = new ExtendedPopupComboBox();
    private final JComboBox cbLokTumorstatus = new JComboBox();
    private final JComboBox cbLymphknotenTumorstatus = new JComboBox();
    private final JComboBox cbFernmetastasenTumorstatus = new JComboBox();
    private final DateField dfDateUntersuchung;
    private final JComboBox cbMeldeanlassST = new JComboBox();
    private final JComboBox cbIntention = new JComboBox();
    private final JComboBox cbStellungOP = new JComboBox();
    private final JComboBox cbEndeGrund = new JComboBox();

    private final JButton addRadioTherapyButton = new JButton("Hinzufügen",
            Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeRadioTherapyButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final JButton editRadioTherapyButton = new JButton("Editieren", Icons.getSmallImageIcon("actions", "document-edit"));
    private final RadioTherapyTableModel radioTherapyTableModel = new RadioTherapyTableModel();
    private final JTable tabRadioTherapy = new JTable();
    private int merkNr = 0;             // Nr des gerade editierten Bestrahlungs-Eintrags, 0 wenn keiner
    private int countRadioTherapy = 0;  // Anzahl der Bestrahlungs-Einträge

    private final ButtonGroup bgSideEffectSchwGrad = new ButtonGroup();
    private final SideEffectTableModel sideEffectTableModel = new SideEffectTableModel();
    private final JTable tabSideEffects = new JTable();
    private int countSideEffects = 0;       // Anzahl der Nebenwirkungs-Einträge

    private final JButton removeDistantMetastasesButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final DistantMetastasesTableModel distantMetastasesTableModel = new DistantMetastasesTableModel();
    private final JTable tabDistantMetastases = new JTable();
    private int countDistantMetastases = 0;     // Anzahl der Fernmetastasen-Einträge

    private final JButton removePredictionsButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final PredictionsTableModel predictionsTableModel = new PredictionsTableModel();
    private final JTable tabPredictions = new JTable();
    private int countPredictions = 0;       // Anzahl der Einträge für Prädiktive Faktoren
    
    private final JTable tabGenetic = new JTable();

    private final JTextField tfDiagnose = new JTextField();
    private final JTextField tfDiagnoseDatum = new JTextField(10);
    private final JTextField tfSeitenlokalisation = new JTextField();

    private List<DiagnoseInfo> diagnoseList;

    protected EVAClientInterface evaClient;

    private void fillExistingValuesVerlauf(String values) {
        // Null or empty leaves every field as it is, and skips revalidate and repaint as well.
        if (values == null || values.isEmpty()) {
            return;
        }
        if (values.contains("Meldeanlass:")) {
            // Each key is located by its first occurrence and read up to the next "$&". A key with
            // no "$&" after it makes indexOf return -1, and substring(0, -1) then throws.
            String tmp = values.substring(values.indexOf("Meldeanlass:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldeanlass:", "");
            // Only the Meldeanlass value is passed through lowerToUpperFirst before it is matched
            // to a combo index.
            tmp = lowerToUpperFirst(tmp);
            cbMeldeanlassV.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldeanlassV(), tmp));
        }
        if (values.contains("Untersuchungsdatum:")) {
            String tmp = values.substring(values.indexOf("Untersuchungsdatum:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Untersuchungsdatum:", "");
            dfDateUntersuchung.setDate(tmp);
        }
        if (values.contains("Gesamtbeurteilung:")) {
            String tmp = values.substring(values.indexOf("Gesamtbeurteilung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Gesamtbeurteilung:", "");
            cbGesamtbeurteilung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGesamtbeurteilungV(), tmp));
        }
        if (values.contains("Lokaler Tumorstatus:")) {
            String tmp = values.substring(values.indexOf("Lokaler Tumorstatus:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Lokaler Tumorstatus:", "");
            cbLokTumorstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getLokTumorstatus(), tmp));
        }
        if (values.contains("Tumorstatus Lymphknoten:")) {
            String tmp = values.substring(values.indexOf("Tumorstatus Lymphknoten:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Tumorstatus Lymphknoten:", "");
            cbLymphknotenTumorstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getLymphknotenTumorstatus(), tmp));
        }
        if (values.contains("Tumorstatus Fernmetastasen:")) {
            String tmp = values.substring(values.indexOf("Tumorstatus Fernmetastasen:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Tumorstatus Fernmetastasen:", "");
            cbFernmetastasenTumorstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getFernmetastasenTumorstatus(), tmp));
        }
        revalidate();
        repaint();
    }

    private void fillExistingValuesRadiotherapy(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (values.contains("Intention:")) {
            String tmp = values.substring(values.indexOf("Intention:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Intention:", "");
            cbIntention.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getIntentionST(), tmp));
        }
        if (values.contains("Meldeanlass:")) {
            String tmp = values.substring(values.indexOf("Meldeanlass:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldeanlass:", "");
            cbMeldeanlassST.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldeanlassST(), tmp));
        }
        if (values.contains("Stellung OP:")) {
            String tmp = values.substring(values.indexOf("Stellung OP:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Stellung OP:", "");
            cbStellungOP.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getStellungOP(), tmp));
        }
        if (values.contains("Ende Grund:")) {
            String tmp = values.substring(values.indexOf("Ende Grund:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Ende Grund:", "");
            cbEndeGrund.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEndeGrund(), tmp));
        }
        
        // This block ends at the first "$&", so the fields of each radiotherapy entry must be
        // joined by "||". addRadioTherapy turns those into "$&" later.
        if (values.contains("Bestrahlung:")) {
            String tmp = values.substring(values.indexOf("Bestrahlung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Bestrahlung:", "");
            String[] array = tmp.split("\\^");
            for (String arrayString : array) {
                // Needed because "Seite Zielgebiet:" contains "Zielgebiet:". Left as it is,
                // addRadioTherapy would put the side value into the Zielgebiet slot (entry[4]).
                addRadioTherapy(false, arrayString.replace("Seite Zielgebiet", "Seite"));
            }
        }

        // Select the first row so edit and delete have a row to act on right after loading.
        if (tabRadioTherapy.getRowCount() > 0) {
            tabRadioTherapy.setRowSelectionInterval(0, 0);
        }
        validateButtonsRadiotherapy();
        revalidate();
        repaint();
    }

    private void fillExistingValuesSideEffects(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        // Schweregrad and Nebenwirkung exclude each other. When a grade is present, the
        // Nebenwirkung list is never read.
        if (values.contains("Schweregrad:")) {
            String tmp = values.substring(values.indexOf("Schweregrad:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            // A grade is a single value, so list and field separators are stripped before it is
            // matched to a radio button.
            tmp = tmp.replace("Schweregrad:", "").replace("^", "").replace("||", "");
            setSelectedRadioButton(tmp, bgSideEffectSchwGrad.getElements(), "");
        } else if (values.contains("Nebenwirkung:")) {
            String tmp = values.substring(values.indexOf("Nebenwirkung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Nebenwirkung:", "");
            String[] array = tmp.split("\\^");
            for (String arrayString : array) {
                addSideEffect(false, arrayString);
            }
        }
        if (tabSideEffects.getRowCount() > 0) {
            tabSideEffects.setRowSelectionInterval(0, 0);
        }
        validateButtonsSideEffect();
        revalidate();
        repaint();
    }

    private void validateButtonsRadiotherapy() {
        // While an entry is being edited, all three buttons are on. Otherwise the add button keeps
        // whatever state it had.
        if (merkNr > 0) {
            addRadioTherapyButton.setEnabled(true);
            removeRadioTherapyButton.setEnabled(true);
            editRadioTherapyButton.setEnabled(true);
        } else {
            if (countRadioTherapy > 0) {
                editRadioTherapyButton.setEnabled(true);
                removeRadioTherapyButton.setEnabled(true);
            } else {
                editRadioTherapyButton.setEnabled(false);
                removeRadioTherapyButton.setEnabled(false);
            }
        }
    }

    private void editRadioTherapy() {
        // Needs a selected row: getSelectedRow returns -1 when none is selected, and getValueAt
        // then fails. Every column holds the same RadioTherapyModel, so column 0 is enough.
        int selectedRowModel = tabRadioTherapy.getSelectedRow();
        RadioTherapyModel model = (RadioTherapyModel) tabRadioTherapy.getModel().getValueAt(selectedRowModel, 0);
        // Marks edit mode. addRadioTherapy reuses this number and replaces the selected row
        // instead of adding a new one.
        merkNr = Integer.parseInt(model.getNr());
        String trenner = "||";
        String values = "";
        values += "Beginn:" + model.getBegin() + trenner;
        values += "Ende:" + model.getEnd() + trenner;
        values += "Applikationsart:" + model.getApplikationsart() + trenner;
        values += "Zielgebiet:" + model.getZielgebiet() + trenner;
        values += "Zielgebiet Version:" + model.getZielgebietVersion() + trenner;
        values += "Seite:" + model.getSeiteZielgebiet() + trenner;
        values += "Strahlenart:" + model.getStrahlenart() + trenner;
        values += "Gesamtdosis:" + model.getGesamtdosis() + trenner;
        values += "Einzeldosis:" + model.getEinzeldosis() + trenner;
        values += "Boost:" + model.getBoost() + trenner;
        values += "Stereotaktisch:" + model.getStereotaktisch() + trenner;
        values += "Atemgetriggert:" + model.getAtemgetriggert() + trenner;
        values += "Radiochemo:" + model.getRadiochemie() + trenner;
        values += "Interstitiell endokavitaer:" + model.getInterstitiellEndokavitaer() + trenner;
        values += "Rate Type:" + model.getRateType() + trenner;
        // The dialog takes "Key:value||" pairs, and its result goes through the same key parsing
        // in addRadioTherapy.
        String entry = BestrahlungDialog.getInstance(evaClient).showDialog(values, trenner);
        addRadioTherapy(true, entry);
        validateButtonsRadiotherapy();
        revalidate();
        repaint();
    }

    private void addSideEffect(boolean resetFocus, String value) {
        if (value != null && !value.isEmpty()) {
            // The counter goes up before the field-count check. A value that does not split into
            // six parts still uses up a number and raises the count, but adds no row.
            countSideEffects++;
            // The trailing space keeps a trailing empty field, because String.split drops trailing
            // empty strings. "1$&a$&" splits into ["1","a"], but "1$&a$& " splits into ["1","a","
            // "].
            String tmp = countSideEffects + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            // Labels are removed wherever they occur, so the same text inside a value disappears
            // too.
            tmp = tmp.replace("Grad:", "");
            tmp = tmp.replace("Version:", "");
            tmp = tmp.replace("Bezeichnung:", "");
            tmp = tmp.replace("MedDRA-Code:", "");
            String[] entry = tmp.split("\\$\\&");
            // The row number plus five fields. Any other count is silently dropped.
            if (entry.length == 6) {
                SideEffectModel model = new SideEffectModel(entry);
                sideEffectTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }
        validateButtonsSideEffect();
        revalidate();
        repaint();
    }

    private void addSubstance(boolean resetFocus, String value) {
        if (value != null && !value.isEmpty()) {
            countSubstances++;
            // Same layout as side effects: the number plus five fields, with the trailing space
            // guarding an empty last field.
            String tmp = countSubstances + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");
            if (entry.length == 6) {
                SubstancesModel model = new SubstancesModel(entry);
                substancesTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }
        if (resetFocus) {
            cbMeldeanlassSyst.requestFocusInWindow();
        }
        validateButtonsSubstances();
        revalidate();
        repaint();
    }

    private void removeSubstance(int selectedRow) {
        // Only the count goes down. The numbers of the remaining rows stay as they are.
        countSubstances--;
        substancesTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void addRadioTherapy(boolean resetFocus, String value) {
        String[] entry = null;
        int nr = 0;
        if (value != null && !value.isEmpty()) {
            // merkNr > 0 means an edit is in progress: the entry keeps its number and the counter
            // does not move.
            if (merkNr > 0) {
                nr = merkNr;
            } else {
                countRadioTherapy++;
                nr = countRadioTherapy;
            }
            String tmp = value.replace("||", "$&");
            String[] existingEntry = tmp.split("\\$\\&");
            // Slot 0 is the number and slots 1 to 18 are the known keys. A key missing from the
            // value leaves its slot null.
            entry = new String[19];
            entry[0] = String.valueOf(nr);
            // Segments are matched with contains, not with a prefix test, and the first matching
            // branch wins. A new key must not contain an existing "Key:" text, and the branch
            // order decides any overlap.
            for (String existing : existingEntry) {
                if (!existing.isEmpty() && existing.contains("Beginn:")) {
                    entry[1] = existing.replace("Beginn:", "");
                } else if (!existing.isEmpty() && existing.contains("Ende:")) {
                    entry[2] = existing.replace("Ende:", "");
                } else if (!existing.isEmpty() && existing.contains("Applikationsart:")) {
                    entry[3] = existing.replace("Applikationsart:", "");
                } else if (!existing.isEmpty() && existing.contains("Zielgebiet:")) {
                    entry[4] = existing.replace("Zielgebiet:", "");
                } else if (!existing.isEmpty() && existing.contains("Zielgebiet Version:")) {
                    entry[5] = existing.replace("Zielgebiet Version:", "");
                } else if (!existing.isEmpty() && existing.contains("Seite:")) {
                    entry[6] = existing.replace("Seite:", "");
                } else if (!existing.isEmpty() && existing.contains("Strahlenart:")) {
                    entry[7] = existing.replace("Strahlenart:", "");
                } else if (!existing.isEmpty() && existing.contains("Gesamtdosis:")) {
                    entry[8] = existing.replace("Gesamtdosis:", "");
                } else if (!existing.isEmpty() && existing.contains("Einzeldosis:")) {
                    entry[9] = existing.replace("Einzeldosis:", "");
                } else if (!existing.isEmpty() && existing.contains("Boost:")) {
                    entry[10] = existing.replace("Boost:", "");
                } else if (!existing.isEmpty() && existing.contains("Radiochemo:")) {
                    entry[11] = existing.replace("Radiochemo:", "");
                } else if (!existing.isEmpty() && existing.contains("Stereotaktisch:")) {
                    entry[12] = existing.replace("Stereotaktisch:", "");
                } else if (!existing.isEmpty() && existing.contains("Atemgetriggert:")) {
                    entry[13] = existing.replace("Atemgetriggert:", "");
                } else if (!existing.isEmpty() && existing.contains("Interstitiell endokavitaer:")) {
                    entry[14] = existing.replace("Interstitiell endokavitaer:", "");
                } else if (!existing.isEmpty() && existing.contains("Rate Type:")) {
                    entry[15] = existing.replace("Rate Type:", "");
                } else if (!existing.isEmpty() && existing.contains("Metabolisch Typ:")) {
                    entry[16] = existing.replace("Metabolisch Typ:", "");
                } else if (!existing.isEmpty() && existing.contains("Gesamtdosis Einheit:")) {
                    entry[17] = existing.replace("Gesamtdosis Einheit:", "");
                } else if (!existing.isEmpty() && existing.contains("Einzeldosis Einheit:")) {
                    entry[18] = existing.replace("Einzeldosis Einheit:", "");
                }
            }
            if (merkNr > 0) {
                // An edit removes the selected row and appends a new one, so the edited entry
                // moves to the end of the table. This relies on the selection being unchanged
                // since editRadioTherapy.
                radioTherapyTableModel.removeRow(tabRadioTherapy.getSelectedRow());
            }
            RadioTherapyModel model = new RadioTherapyModel(entry);
            radioTherapyTableModel.addRow(new Object[]{model, model, model, model, model, model, model, model, model, model, model, model, model, model,
                model, model, model, model, model});
        }
        if (resetFocus) {
            cbMeldeanlassST.requestFocusInWindow();
        }
        validateButtonsRadiotherapy();
        // Reset even when the value was empty, so a cancelled edit does not leave edit mode
        // behind.
        merkNr = 0;
        revalidate();
        repaint();
    }

    private String getLocalisation(String diagnose) {
        // Exact ICD match, first hit wins, and "" when nothing matches. diagnoseList must be set
        // before this is called.
        for (DiagnoseInfo info : diagnoseList) {
            if (info.getIcd().equals(diagnose)) {
                return info.getLocalisation();
            }
        }
        return "";
    }

    private void setDiagnose(boolean changeLocalisation) {
        String tmp = tfDiagnose.getText();
        // Text containing "..." skips the date and localisation lookups. The module checks below
        // still run.
        if (!tmp.contains("...")) {
            // The "*" is removed before the ICD is used for lookups.
            tmp = tmp.replace("*", "");
            // The diagnosis date is only filled in when empty, so a date already entered is kept.
            if (tfDiagnoseDatum.getText().isEmpty()) {
                tfDiagnoseDatum.setText(DiagnoseRepository.getInstance().getDiagnosedatum(diagnoseList, tmp));
            }
            if (changeLocalisation) {
                tfSeitenlokalisation.setText(this.getLocalisation(tmp));
            }
        }
        checkModule(tmp);
        checkWeitereKlassifikation(tmp);
    }

    private void removeDistantMetastases(int selectedRow) {
        countDistantMetastases--;
        distantMetastasesTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removePredictions(int selectedRow) {
        countPredictions--;
        predictionsTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void addPredictions(String value) {
        if (value != null && !value.isEmpty()) {
            countPredictions++;
            // Trailing space as in addSideEffect. Three labels are stripped, and a valid value
            // gives the number plus four fields.
            String tmp = countPredictions + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            tmp = tmp.replace("Datum:", "");
            tmp = tmp.replace("Bezeichnung:", "");
            tmp = tmp.replace("ICD-Code:", "");
            String[] entry = tmp.split("\\$\\&");
            // Five parts fill a four-column row, with the same model object in every column.
            if (entry.length == 5) {
                PredictionsModel model = new PredictionsModel(entry);
                predictionsTableModel.addRow(new Object[]{model, model, model, model});
            }
        }
        validateButtonsPredictions();
        revalidate();
        repaint();
    }

    private void addDistantMetastases(String value) {
        if (value != null && !value.isEmpty()) {
            countDistantMetastases++;
            // Same layout as predictions: the number plus four fields after the labels are
            // stripped.
            String tmp = countDistantMetastases + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            tmp = tmp.replace("Diagnosedatum:", "");
            tmp = tmp.replace("Genauigkeit:", "");
            tmp = tmp.replace("Lokalisation:", "");
            String[] entry = tmp.split("\\$\\&");
            if (entry.length == 5) {
                DistantMetastasesModel model = new DistantMetastasesModel(entry);
                distantMetastasesTableModel.addRow(new Object[]{model, model, model, model});
            }
        }
        validateButtonsDistantMetastases();
        revalidate();
        repaint();
    }

    private void validateButtonsPredictions() {
        // Delete is only offered while the count says at least one row exists.
        if (countPredictions > 0) {
            removePredictionsButton.setEnabled(true);
        } else {
            removePredictionsButton.setEnabled(false);
        }
    }

    private void validateButtonsDistantMetastases() {
        if (countDistantMetastases > 0) {
            removeDistantMetastasesButton.setEnabled(true);
        } else {
            removeDistantMetastasesButton.setEnabled(false);
        }
    }

    private void fillExistingValuesPredictions(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        // The whole value is a "^" list. Each part is parsed on its own, and a malformed part adds
        // no row.
        String[] array = values.split("\\^");
        for (String arrayString : array) {
            addPredictions(arrayString);
        }
        if (tabPredictions.getRowCount() > 0) {
            tabPredictions.setRowSelectionInterval(0, 0);
        }
        validateButtonsPredictions();
    }
    
    private void fillExistingValuesGenetic(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        String[] array = values.split("\\^");
        for (String arrayString : array) {
            addGenetic(arrayString);
        }
        if (tabGenetic.getRowCount() > 0) {
            tabGenetic.setRowSelectionInterval(0, 0);
        }
        validateButtonsGenetic();
    }

    private void fillExistingValuesDistantMetastases(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        String[] array = values.split("\\^");
        for (String arrayString : array) {
            addDistantMetastases(arrayString);
        }
        if (tabDistantMetastases.getRowCount() > 0) {
            tabDistantMetastases.setRowSelectionInterval(0, 0);
        }
        validateButtonsDistantMetastases();
    }

}
