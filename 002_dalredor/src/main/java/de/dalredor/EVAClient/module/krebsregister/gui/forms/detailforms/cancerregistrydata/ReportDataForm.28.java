package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesModel;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Form panel holding the histology, systemic therapy and side effect report data. It writes each
 * section under ^KRMDATA("KRM", patient, lfdnr, section).
 */
public class ReportDataForm extends JPanel {

    //<editor-fold defaultstate="collapsed" desc="HIST Components">
    private final JTextArea taMorphologieText = new JTextArea(3, 30);
    private final JTextField tfHistologySubmitNr = new JTextField();
    private final JTextField tfMorphologieICD = new JTextField();
    private final JTextField tfLkExamines = new JTextField();
    private final JTextField tfLkInfested = new JTextField();
    private final JTextField tfSentinelLkExamines = new JTextField();
    private final JTextField tfSentinelLkInfested = new JTextField();
    private final JComboBox cbGrading = new JComboBox();
    private final ButtonGroup bgBeginnGenauigkeitHist = new ButtonGroup();
    private final JLabel lbHistologySubmitNr = new JLabel("Histologie-Einsendenr.: ");
    private final JLabel lbMorphologieICD = new JLabel("Morphologie-ICD-O: ");
    private final JLabel lbGrading = new JLabel("Grading: ");
    private String histologyID;
    private DateField dfDatumHistologie;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SYST Components">

    private final JTable tabSubstances = new JTable();
    private final JComboBox cbMeldeanlassSyst = new JComboBox();
    private final JComboBox cbIntentionSyst = new JComboBox();
    private final JComboBox cbKindOfTherapy = new JComboBox();
    private final JComboBox cbEndeGrundSyst = new JComboBox();
    private final JTextField tfProtokoll = new JTextField(20);
    private final ButtonGroup bgBeginnGenauigkeitSyst = new ButtonGroup();
    private final DateField dfDateBeginSyst;
    private final DateField dfDateEndSyst;
    private String systID;
    /**
     * Number of rows in tabSubstances; used as the loop bound when saving.
     */
    private int countSubstances = 0;
    private final JComboBox cbStellungOP = new JComboBox();
    private final RadioTherapyTableModel radioTherapyTableModel = new RadioTherapyTableModel();
    private int countRadioTherapy = 0;
    private final ButtonGroup bgSideEffectSchwGrad = new ButtonGroup();
    private final SideEffectTableModel sideEffectTableModel = new SideEffectTableModel();
    private final JTable tabSideEffects = new JTable();
    private int countSideEffects = 0;
    /**
     * Previously stored values per section. The "Histologie" entry is parsed for its "ID:" value.
     */
    private final HashMap<String, String> existingValues;
    protected EVAClientInterface evaClient;
    private Long patientID;

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public-methods">
    public boolean saveSYST(String lfdnr) {
        getSystID();
        Globals systGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "SYST"});

        String allInserted = checkObligatedFieldsSyst();
        Global missingFields = new Global(new String[]{"missing fields"});
        // The flag is "X" whenever the check returned a non-empty list of missing fields, and
        // empty otherwise. The list itself is stored next to it.
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        systGlobal.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        systGlobal.addGlobal(missingFieldsList);

        Global id = new Global(new String[]{"ID"});
        id.setValue(systID);
        systGlobal.addGlobal(id);

        Global meldeanlass = new Global(new String[]{"Meldeanlass"});
        tmp = cbMeldeanlassSyst.getSelectedItem().toString();
        // Meldeanlass stores the whole item text in lower case, not a code prefix.
        tmp = tmp.toLowerCase();
        meldeanlass.setValue(tmp);
        systGlobal.addGlobal(meldeanlass);

        Global intention = new Global(new String[]{"Intention"});
        tmp = cbIntentionSyst.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                // Only the code before the first ": " is stored. For example, the item "A: some
                // text" stores "A". Items without a colon store nothing for this key.
                tmp = tmp.substring(0, tmp.indexOf(": "));
                intention.setValue(tmp);
                systGlobal.addGlobal(intention);
            }
        }

        Global stellungOP = new Global(new String[]{"Stellung OP"});
        tmp = cbStellungOP.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                stellungOP.setValue(tmp);
                systGlobal.addGlobal(stellungOP);
            }
        }

        Global beginn = new Global(new String[]{"Beginn"});
        if (dfDateBeginSyst.getDate() != null) {
            // A begin date whose text contains " 01.01.2000 ", including the surrounding spaces,
            // is not stored. Any other non-null date is converted with getDateObdsFromGerman.
            if (!dfDateBeginSyst.getDate().contains(" 01.01.2000 ")) {
                beginn.setValue(dfDateBeginSyst.getDateObdsFromGerman());
                systGlobal.addGlobal(beginn);
            }
        }

        if (bgBeginnGenauigkeitSyst.getSelection() != null) {
            Global beginnGenauigkeit = new Global(new String[]{"Beginn Genauigkeit"});
            tmp = bgBeginnGenauigkeitSyst.getSelection().getActionCommand();
            beginnGenauigkeit.setValue(tmp);
            systGlobal.addGlobal(beginnGenauigkeit);
        }

        if (dfDateEndSyst.getDate() != null) {
            if (!dfDateEndSyst.getDate().isEmpty()) {
                Global ende = new Global(new String[]{"Ende"});
                ende.setValue(dfDateEndSyst.getDateObdsFromGerman());
                systGlobal.addGlobal(ende);
            }
        }

        Global endeGrund = new Global(new String[]{"Ende Grund"});
        tmp = cbEndeGrundSyst.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                endeGrund.setValue(tmp);
                systGlobal.addGlobal(endeGrund);
            }
        }

        Global therapieart = new Global(new String[]{"Therapieart"});
        tmp = cbKindOfTherapy.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                therapieart.setValue(tmp);
                systGlobal.addGlobal(therapieart);
            }
        }

        Global protokoll = new Global(new String[]{"Protokoll"});
        protokoll.setValue(tfProtokoll.getText());
        systGlobal.addGlobal(protokoll);

        try {
            // The whole SYST subtree for this report is deleted before the new nodes are written.
            // Any node skipped in this save, such as a combo with no "code: text" item, therefore
            // does not keep an older value.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "SYST"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), systGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        if (countSubstances > 0) {
            // The loop runs to countSubstances, not to the table's row count. The counter has to
            // stay equal to the number of rows in tabSubstances.
            for (int i = 0; i < countSubstances; ++i) {
                Globals substancesGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "SYST", "Substanz", String.valueOf(i + 1)});
                // Rows are written in the table's view order, so the stored index 1..n follows the
                // displayed, possibly sorted, order and not the model order.
                int selectedRowModel = tabSubstances.convertRowIndexToModel(i);
                SubstancesModel model = (SubstancesModel) tabSubstances.getModel().getValueAt(selectedRowModel, 0);
                // A substance without an ATC code has the marker "fehlt". Its free-text name from
                // getSubstanz is stored as Bezeichnung, and SubstanzATC and ATC-Code are written
                // as empty strings so the nodes still exist.
                if ("fehlt".equals(model.getATCCode())) {
                    Global bezeichnung = new Global(new String[]{"Bezeichnung"});
                    bezeichnung.setValue(model.getSubstanz());
                    substancesGlobal.addGlobal(bezeichnung);

                    Global substanz = new Global(new String[]{"SubstanzATC"});
                    substanz.setValue("");
                    substancesGlobal.addGlobal(substanz);

                    Global atcCode = new Global(new String[]{"ATC-Code"});
                    atcCode.setValue("");
                    substancesGlobal.addGlobal(atcCode);

                    Global atcVersion = new Global(new String[]{"ATC-Version"});
                    atcVersion.setValue(model.getVersion());
                    substancesGlobal.addGlobal(atcVersion);

                } else {
                    Global bezeichnung = new Global(new String[]{"Bezeichnung"});
                    bezeichnung.setValue(model.getBezeichnung());
                    substancesGlobal.addGlobal(bezeichnung);

                    Global substanz = new Global(new String[]{"SubstanzATC"});
                    substanz.setValue(model.getSubstanz());
                    substancesGlobal.addGlobal(substanz);

                    Global atcCode = new Global(new String[]{"ATC-Code"});
                    atcCode.setValue(model.getATCCode());
                    substancesGlobal.addGlobal(atcCode);

                    Global atcVersion = new Global(new String[]{"ATC-Version"});
                    atcVersion.setValue(model.getVersion());
                    substancesGlobal.addGlobal(atcVersion);
                }

                try {
                    // Each substance is written in its own call after the SYST header. If one
                    // fails, the header and any earlier substances are already stored when false
                    // is returned.
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), substancesGlobal);
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }
            }
        }

        saveSideEffects(lfdnr, "SYST");
        return true;
    }

    private void getHistID() {
        String values = existingValues.get("Histologie");
        if (values == null || values.isEmpty() || !values.contains("ID:")) {
            histologyID = UUID.randomUUID().toString();
        } else {
            String tmp = values.substring(values.indexOf("ID:"));
            // The stored section text holds the ID as "ID:" followed by the value and ending at
            // the first "$&". For example, "X$&ID:abc-1$&Datum:..." gives "abc-1". If there is no
            // "ID:" marker, a fresh random UUID is used instead.
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            histologyID = tmp;
        }
    }

    private void updateHistologyObligatedMarks() {
        // The three key histology labels get a red asterisk only while some histology field is
        // filled, and lose it again once all are empty.
        boolean obligated = isFilledHist();
        setObligatedMark(lbHistologySubmitNr, "Histologie-Einsendenr.", obligated);
        setObligatedMark(lbMorphologieICD, "Morphologie-ICD-O", obligated);
        setObligatedMark(lbGrading, "Grading", obligated);
    }

    private void setObligatedMark(JLabel label, String text, boolean obligated) {
        // HTML is used only for the marked form. The unmarked form is plain text with the same ":
        // " suffix.
        label.setText(obligated ? "<html>" + text + "<span style='color:red'><b>*</b></span> :</html>" : text + ": ");
    }

    /**
     * Returns true as soon as any one histology field has content. A grading at index 0 counts as
     * unset.
     */
    public boolean isFilledHist() {
        boolean returnValue = false;
        if (dfDatumHistologie.getDate() != null) {
            if (!dfDatumHistologie.getDate().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfHistologySubmitNr.getText() != null) {
            if (!tfHistologySubmitNr.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (cbGrading.getSelectedIndex() > 0) {
            returnValue = true;
        }

        if (taMorphologieText.getText() != null) {
            if (!taMorphologieText.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfMorphologieICD.getText() != null) {
            if (!tfMorphologieICD.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfLkExamines.getText() != null) {
            if (!tfLkExamines.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfLkInfested.getText() != null) {
            if (!tfLkInfested.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfSentinelLkExamines.getText() != null) {
            if (!tfSentinelLkExamines.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfSentinelLkInfested.getText() != null) {
            if (!tfSentinelLkInfested.getText().isEmpty()) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Writes the Histologie section for report lfdnr. Returns false on a write error or an empty
     * ID.
     */
    public boolean saveHistologie(String lfdnr) {
        String tmp = "";

        // An empty histology form removes any stored Histologie subtree. The method returns true
        // even if that delete fails; the failure is only logged.
        if (!isFilledHist()) {
            String message = "Es gibt keine Daten für Histologie.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.FINEST, message);
            try {
                evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Histologie"});
            } catch (RemoteException | MumpsExecuteException ex) {
                message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            }
            return true;
        }
        getHistID();
        String allInserted = checkObligatedFieldsHist();
        // This is reached when the stored text had "ID:" directly followed by "$&", which parses
        // to an empty ID.
        if (histologyID.isEmpty()) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: "
                    + "es konnte keine Histologie-ID vergeben werden.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message);
            return false;
        }
        Globals histologie = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Histologie"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(histologyID);
        histologie.addGlobal(id);

        Global missingFields = new Global(new String[]{"missing fields"});
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        histologie.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        histologie.addGlobal(missingFieldsList);

        // Datum is written whenever getDate is not null, even if the date text is empty. Ende in
        // saveSYST is written only for a non-empty date.
        if (dfDatumHistologie.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfDatumHistologie.getDateObdsFromGerman());
            histologie.addGlobal(datum);
        }

        if (bgBeginnGenauigkeitHist.getSelection() != null) {
            Global beginnGenauigkeit = new Global(new String[]{"Beginn Genauigkeit"});
            tmp = bgBeginnGenauigkeitHist.getSelection().getActionCommand();
            beginnGenauigkeit.setValue(tmp);
            histologie.addGlobal(beginnGenauigkeit);
        }

        Global nummer = new Global(new String[]{"Einsendenummer"});
        nummer.setValue(tfHistologySubmitNr.getText());
        histologie.addGlobal(nummer);

        Global gradingText = new Global(new String[]{"Grading"});
        tmp = cbGrading.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                // Grading cuts at the first ":" and does not require a following space, unlike the
                // SYST combos.
                tmp = tmp.substring(0, tmp.indexOf(":"));
                gradingText.setValue(tmp);
                histologie.addGlobal(gradingText);
            }
        }

        Global freitext = new Global(new String[]{"Morphologie Freitext"});
        freitext.setValue(taMorphologieText.getText());
        histologie.addGlobal(freitext);

        Global icdCode = new Global(new String[]{"Morphologie ICD_O_Code"});
        icdCode.setValue(tfMorphologieICD.getText());
        histologie.addGlobal(icdCode);

        Global icdVersion = new Global(new String[]{"Morphologie ICD_O_Version"});
        // The ICD-O version is always written as the fixed value "33" and is not taken from the
        // form.
        icdVersion.setValue("33");
        histologie.addGlobal(icdVersion);

        Global lkuntersucht = new Global(new String[]{"Lymphknoten untersucht"});
        lkuntersucht.setValue(tfLkExamines.getText());
        histologie.addGlobal(lkuntersucht);

        Global lkbefallen = new Global(new String[]{"Lymphknoten befallen"});
        lkbefallen.setValue(tfLkInfested.getText());
        histologie.addGlobal(lkbefallen);

        Global slkuntersucht = new Global(new String[]{"Sentinel Lymphknoten untersucht"});
        slkuntersucht.setValue(tfSentinelLkExamines.getText());
        histologie.addGlobal(slkuntersucht);

        Global slkbefallen = new Global(new String[]{"Sentinel Lymphknoten befallen"});
        slkbefallen.setValue(tfSentinelLkInfested.getText());
        histologie.addGlobal(slkbefallen);

        try {
            // The Histologie subtree is deleted and then rewritten as a whole, so fields left out
            // of this save do not survive from earlier saves.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Histologie"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), histologie);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        return true;
    }

    /**
     * Rewrites the Nebenwirkung subtree under the given report type, such as "SYST". Returns false
     * on any write error.
     */
    public boolean saveSideEffects(String lfdnr, String meldetyp) {
        boolean allInserted = true;
        String tmp = "";
        Globals sideEffectsGlobal = null;

        try {
            // The Nebenwirkung subtree is always deleted first. Every branch below rebuilds it
            // from scratch, and a failure part way through leaves only the rows written so far.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
            if (bgSideEffectSchwGrad.getSelection() != null) {
                // A severity of "1", "2", "U" or "K" stores only that grade and the flag. Table
                // rows are written only for any other selected severity.
                if (("1".equals(bgSideEffectSchwGrad.getSelection().getActionCommand())) || ("2".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()))
                        || ("U".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()))
                        || ("K".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()))) {
                    sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
                    Global grad = new Global(new String[]{"Schweregrad"});
                    grad.setValue(bgSideEffectSchwGrad.getSelection().getActionCommand());
                    sideEffectsGlobal.addGlobal(grad);
                    Global missingFields = new Global(new String[]{"missing fields"});
                    tmp = allInserted ? "" : "X";
                    missingFields.setValue(tmp);
                    sideEffectsGlobal.addGlobal(missingFields);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
                } else {
                    for (int i = 0; i < countSideEffects; ++i) {
                        // Rows are stored under 1-based indexes in view order, via
                        // convertRowIndexToModel. The loop bound is countSideEffects, which has to
                        // match the table's row count.
                        sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung", String.valueOf(i + 1)});
                        int selectedRowModel = tabSideEffects.convertRowIndexToModel(i);
                        SideEffectModel model = (SideEffectModel) tabSideEffects.getModel().getValueAt(selectedRowModel, 0);

                        Global bezeichnung = new Global(new String[]{"Bezeichnung"});
                        bezeichnung.setValue(model.getBezeichnung());
                        sideEffectsGlobal.addGlobal(bezeichnung);

                        Global medDRACode = new Global(new String[]{"MedDRA-Code"});
                        medDRACode.setValue(model.getMedDraCode());
                        sideEffectsGlobal.addGlobal(medDRACode);

                        Global grad = new Global(new String[]{"Grad"});
                        grad.setValue(model.getGrad());
                        sideEffectsGlobal.addGlobal(grad);

                        Global version = new Global(new String[]{"Version"});
                        version.setValue(model.getVersion());
                        sideEffectsGlobal.addGlobal(version);
                        evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
                    }
                    sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
                    Global missingFields = new Global(new String[]{"missing fields"});
                    tmp = allInserted ? "" : "X";
                    missingFields.setValue(tmp);
                    sideEffectsGlobal.addGlobal(missingFields);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
                }
            } else {
                // With no severity selected, the section is flagged as incomplete. The list holds
                // "Nebenwirkungen" followed by two spaces.
                sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
                Global missingFields = new Global(new String[]{"missing fields"});
                tmp = "X";
                missingFields.setValue(tmp);
                sideEffectsGlobal.addGlobal(missingFields);
                Global missingFieldList = new Global(new String[]{"missing fields list"});
                missingFieldList.setValue("Nebenwirkungen  ");
                sideEffectsGlobal.addGlobal(missingFieldList);
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        return true;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="private-methods">
    private void removeRadioTherapy(int selectedRow) {
        // The counter is decremented together with the model row so that it keeps matching the
        // number of radio therapy rows.
        countRadioTherapy--;
        radioTherapyTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removeAllSideEffect() {
        // Removal goes from the last row down, so removing a row never shifts the indexes of rows
        // still to be removed.
        for (int row = tabSideEffects.getRowCount() - 1; row >= 0; row--) {
            removeSideEffect(row);
        }
    }

    private void removeSideEffect(int selectedRow) {
        // The counter is decremented together with the model row, because saveSideEffects iterates
        // up to countSideEffects.
        countSideEffects--;
        sideEffectTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    //</editor-fold>

}
