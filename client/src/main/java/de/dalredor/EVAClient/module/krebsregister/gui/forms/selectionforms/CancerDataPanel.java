/*
 * Swing panel for creating or editing one tumor entry of a patient: the ICD diagnosis chosen from
 * the patient's diagnoses, the side localisation, the diagnosis date and how exact that date is.
 * The constructor builds the form through init(). In edit mode it then loads the stored accuracy,
 * and it preselects any given diagnosis, whose selection listener fills date and localisation from
 * the cached diagnoseList. save() validates the fields and writes them as Global nodes under
 * KRMDATA Tumor, patient, lfdnr through the EVA connector. In edit mode it then copies a changed
 * date, accuracy or localisation into each report of the tumor. Callers get an empty string on
 * success and a German message otherwise.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.ReportDataForm;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseInfo;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import util.Misc;

public class CancerDataPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private final JLabel lbSeitenlokalisation = new JLabel("Seitenlokalisation: ");
    private final JLabel lbDiagnose = new JLabel("Diagnose: ");
    private final JLabel lbDiagnosedatum = new JLabel("Diagnosedatum: ");
    private final JComboBox cbDiagnose = new JComboBox();
    private final JComboBox cbSeitenlokalisation = new JComboBox();
    /**
     * Not final because init() creates it, after the constructor has set the fields init() reads.
     */
    private DateField dfDiagnoseDatum;
    private final ButtonGroup bgDiagnosedatumGenauigkeit = new ButtonGroup();
    /**
     * In edit mode the diagnosis combo is locked and save() also updates the tumor's existing
     * reports.
     */
    private final boolean edit;
    /**
     * Values at construction, null turned into "", that renewMeldungenIfChanged compares against
     * to decide whether reports need rewriting.
     */
    private final String initialDiagnoseDatum;
    private final String initialLokalisation;
    /**
     * Matches the radio button createDiagnoseDatumPanel selects by default; in edit mode the
     * constructor replaces it with the stored code.
     */
    private String initialGenauigkeit = "E";
    /**
     * Default text of the date field; the diagnosis listener treats a field still holding it as
     * not yet filled.
     */
    private final String initialDateOBDS = " 01.01.2000 ";
    private final Long patientID;
    /**
     * Reloaded by every fillDiagnose() call and searched by getLocalisation and getDiagnoseDate
     * for the first entry with a matching ICD.
     */
    private List<DiagnoseInfo> diagnoseList;

    /**
     * Order matters: init() must run first because it creates the date field and radio buttons the
     * later steps select. selectDiagnose sets the given date before it selects the diagnosis, so
     * the combo listener, which fills the date only when empty or default, keeps that date.
     */
    public CancerDataPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton, String diagnose, String diagnoseDatum, String lokalisation, boolean edit, Long patientID, String tumorID) {
        this.evaClient = evaClient;
        this.patientID = patientID;
        this.edit = edit;
        this.initialDiagnoseDatum = diagnoseDatum == null ? "" : diagnoseDatum;
        this.initialLokalisation = lokalisation == null ? "" : lokalisation;
        setLayout(new GridBagLayout());
        init();
        if (edit) {
            initialGenauigkeit = DiagnoseRepository.getInstance().getDiagnosedatumGenauigkeit(patientID, tumorID);
            // A null or unknown code matches no button, so the default "E" stays selected in the
            // form.
            selectDateAccuracy(initialGenauigkeit);
        }
        if (diagnose != null) {
            // Selecting the diagnosis fires the combo listener, which sets the localisation stored
            // for it; selectDiagnose then overrides that with the given localisation if one is
            // non-empty.
            selectDiagnose(diagnose, diagnoseDatum, lokalisation);
        }
        if (edit) {
            cbDiagnose.setEnabled(false);
            cbDiagnose.setEditable(false);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="public methods">
    public void setFocus() {
        //nothing
    }

    /**
     * Returns "" on success, otherwise a message for the user. Without an lfdnr a new number is
     * fetched first, even if validation then fails. A future date wins over the missing-fields
     * message, and remote errors, including those from updating the reports, come back as messages
     * instead of being thrown.
     */
    public String save(String tumorID, String lfdnr) {
        String tmp = "";
        if (lfdnr == null || lfdnr.isEmpty()) {
            try {
                // Runs a MUMPS function on the server for the patient's next tumor index; the
                // written output becomes lfdnr.
                lfdnr = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getNextIndexCancer^KRMDATA(" + patientID + ")");
            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(CancerDataPanel.class.getName()).log(Level.SEVERE, null, ex);
                return "Fehler beim Ermitteln der Tumornummer: " + ex.getMessage();
            }
        }
        // Root node KRMDATA("Tumor", patientID, lfdnr); each Global added below becomes one
        // further subscript with its value.
        Globals tumorGlobal = new Globals("KRMDATA", new String[]{"Tumor", String.valueOf(patientID), lfdnr});

        boolean toSave = checkFields();
        boolean inFuture = diagnoseDatumInFuture();
        if (toSave && !inFuture) {
            Global diagnose = new Global(new String[]{"Diagnose"});
            tmp = cbDiagnose.getSelectedItem().toString();
            // An item containing "..." counts as no selection; otherwise the "*" marking optional
            // diagnoses is stripped, so "C50*" is stored as "C50".
            if (!tmp.contains("...")) {
                tmp = tmp.replace("*", "");
                diagnose.setValue(tmp);
                tumorGlobal.addGlobal(diagnose);
            }
            Global tumor = new Global(new String[]{"TumorID"});
            tumor.setValue(tumorID);
            tumorGlobal.addGlobal(tumor);
            Global seitenlokalisation = new Global(new String[]{"Seitenlokalisation"});
            tmp = cbSeitenlokalisation.getSelectedItem().toString();
            // Only the code before ": " is stored; an item such as "X: text" is saved as "X".
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                seitenlokalisation.setValue(tmp);
                tumorGlobal.addGlobal(seitenlokalisation);
            }
            Global diagnosedatum = new Global(new String[]{"Diagnosedatum"});
            // The field holds a German date; the stored value is the converted form the date field
            // returns.
            diagnosedatum.setValue(dfDiagnoseDatum.getDateObdsFromGerman());
            tumorGlobal.addGlobal(diagnosedatum);
            Global diagnosedatumGenauigkeit = new Global(new String[]{"Diagnosedatum Genauigkeit"});
            diagnosedatumGenauigkeit.setValue(getSelectedDateAccuracy());
            tumorGlobal.addGlobal(diagnosedatumGenauigkeit);
            try {
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tumorGlobal);
                // Runs only after the tumor node was written, so if a report update fails the
                // tumor data is already saved while save() returns an error.
                renewMeldungenIfChanged(tumorID, diagnosedatum.getValue(), diagnosedatumGenauigkeit.getValue(), getLokalisationCode());
                return "";
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                return message;
            }
        } else if (inFuture) {
            return "Das Diagnosedatum liegt in der Zukunft. Bitte anpassen.";
        } else {
            return "Bitte alle Felder ausfüllen.";
        }
    }
    //</editor-fold>

    /**
     * Returns the action command of the selected radio button.
     * Eg. "E" for "exakt" or "M" for "Monat geschätzt"
     * @return code of the selected date accuracy
     */
    private String getSelectedDateAccuracy() {
        // Never null once createDiagnoseDatumPanel has selected "E", since a ButtonGroup keeps one
        // button selected after any was selected.
        return bgDiagnosedatumGenauigkeit.getSelection().getActionCommand();
    }

    /**
     * Selects the radio button with the given action command.
     * Eg. "E" to select the "exakt" button
     */
    private void selectDateAccuracy(String accuracy) {
        Enumeration<AbstractButton> buttons = bgDiagnosedatumGenauigkeit.getElements();
        while (buttons.hasMoreElements()) {
            AbstractButton button = buttons.nextElement();
            // Selecting a grouped button deselects the others; with no match the current selection
            // stays.
            if (button.getActionCommand().equals(accuracy)) {
                button.setSelected(true);
            }
        }
    }

    private String getLokalisationCode() {
        String lokalisation = cbSeitenlokalisation.getSelectedItem().toString();
        // Same code extraction as in save(), but trimmed and falling back to the whole trimmed
        // text when there is no ": ", so "X: text" gives "X" and " X " gives "X".
        return lokalisation.contains(": ") ? lokalisation.substring(0, lokalisation.indexOf(": ")).trim() : lokalisation.trim();
    }

    /**
     * In edit mode, writes the new diagnosis date, accuracy and localisation into every
     * report of the tumor, if one of them differs from the initial values.
     */
    private void renewMeldungenIfChanged(String tumorID, String diagnoseDatum, String genauigkeit, String lokalisation) throws RemoteException, MumpsExecuteException {
        // The date is compared in the field's German form with the constructor value, the
        // localisation as a code with the given localisation string.
        boolean changed = !dfDiagnoseDatum.getDate().equals(initialDiagnoseDatum)
                || !genauigkeit.equals(initialGenauigkeit)
                || !lokalisation.equals(initialLokalisation);
        if (edit && changed) {
            String patient = String.valueOf(patientID);
            // Reads the patient's report subtree KRMDATA("KRM", patient), whose top-level keys are
            // the report lfdnr values.
            Globals meldungen = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMDATA", 3, new String[]{"KRM", patient});
            // One timestamp shared by all reports updated in this call.
            String erstellt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            for (String lfdnr : meldungen.getGlobalMap().getGlobalMap().keySet()) {
                // Reports whose Meldung TumorID differs from this tumor are left unchanged.
                if (!tumorID.equals(meldungen.getValueFromSubindizes(new String[]{lfdnr, "Meldung", "TumorID"}))) {
                    continue;
                }
                Globals meldung = new Globals("KRMDATA", new String[]{"KRM", patient, lfdnr, "Meldung"});
                addValue(meldung, "Diagnosedatum", diagnoseDatum);
                addValue(meldung, "Diagnosedatum Genauigkeit", genauigkeit);
                addValue(meldung, "Seitenlokalisation", lokalisation);
                addValue(meldung, "erstellt", erstellt);
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldung);
            }
        }
    }

    /**
     * Appends one child node index with value to globals; the write happens only when the whole
     * Globals is sent.
     */
    private void addValue(Globals globals, String index, String value) {
        Global global = new Global(new String[]{index});
        global.setValue(value);
        globals.addGlobal(global);
    }

    private JPanel createDiagnoseDatumPanel() {
        JPanel plDiagnoseDatum = new JPanel(new GridBagLayout());
        plDiagnoseDatum.add(dfDiagnoseDatum, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Each pair is action command and label; the command is the accuracy code that save()
        // stores.
        String[][] accuracies = {{"E", "exakt"}, {"T", "Tag geschätzt"}, {"M", "Monat geschätzt"}, {"V", "vollständig geschätzt"}};
        int column = 1;
        for (String[] accuracy : accuracies) {
            JRadioButton radioButton = new JRadioButton(accuracy[1]);
            radioButton.setActionCommand(accuracy[0]);
            bgDiagnosedatumGenauigkeit.add(radioButton);
            plDiagnoseDatum.add(radioButton, Misc.createGBC(column++, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        }
        // Selects the exact accuracy, so getSelectedDateAccuracy always has a selection in create
        // mode.
        selectDateAccuracy("E");
        return plDiagnoseDatum;
    }

    /**
     * Returns the localisation of the first diagnoseList entry with this ICD, or "" if none
     * matches.
     */
    private String getLocalisation(String diagnose) {
        for (DiagnoseInfo info : diagnoseList) {
            if (info.getIcd().equals(diagnose)) {
                return info.getLocalisation();
            }
        }
        return "";
    }

    /**
     * Same lookup as getLocalisation, returning that entry's date or "".
     */
    private String getDiagnoseDate(String diagnose) {
        for (DiagnoseInfo info : diagnoseList) {
            if (info.getIcd().equals(diagnose)) {
                return info.getDate();
            }
        }
        return "";
    }

    /**
     * Reloads diagnoseList from the repository and returns the combo items: the placeholder first,
     * then each distinct ICD in repository order, so two entries with the same ICD give one item.
     */
    private String[] fillDiagnose() {
        diagnoseList = DiagnoseRepository.getInstance().fillDiagnose(patientID);
        List<String> dList = new ArrayList<>();
        dList.add(ComboBoxUtility.getInstance().getInitialString());
        for (DiagnoseInfo diagnoseInfo : diagnoseList) {
            if (!dList.contains(diagnoseInfo.getIcd())) {
                dList.add(diagnoseInfo.getIcd());
            }
        }
        if (!dList.isEmpty()) {
            String[] d = new String[dList.size()];
            return dList.toArray(d);
        }
        return new String[]{};
    }

    private void init() {
        JPanel plCancer = new JPanel(new GridBagLayout());
        int row = 0;
        String heading = edit ? "Tumor bearbeiten" : "neuen Tumor anlegen";
        ComboBoxUtility.getInstance().fillComboBox(cbDiagnose, fillDiagnose());
        ComboBoxUtility.getInstance().fillComboBox(cbSeitenlokalisation, ComboBoxUtility.getInstance().fillSeitenlokalisation());
        dfDiagnoseDatum = new DateField(evaClient, "germanDate", initialDateOBDS);
        // On a real selection the date is taken from the diagnosis only while the field is empty
        // or still at the default, so a date the user entered is kept; the localisation is always
        // reset to the one stored for the diagnosis.
        cbDiagnose.addActionListener((ActionEvent e) -> {
            String diagnose = cbDiagnose.getSelectedItem().toString();
            if (diagnose == null || diagnose.contains("...")) {
                return;
            }
            // A null date skips the fill, while an empty one is filled.
            if (dfDiagnoseDatum.getDate() != null && (dfDiagnoseDatum.getDate().isEmpty() || initialDateOBDS.equals(dfDiagnoseDatum.getDate()))) {
                dfDiagnoseDatum.setDate(getDiagnoseDate(diagnose));
            }
            // If the diagnosis has no stored localisation, the index looked up for "" is selected.
            cbSeitenlokalisation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(
                    ComboBoxUtility.getInstance().fillSeitenlokalisation(), getLocalisation(diagnose)));
        });

        createTitledBorder(plCancer, heading);
        plCancer.add(new JLabel(" optionale Diagnosen sind mit einem * versehen "), Misc.createGBC(0, ++row, 2, new Insets(largeGap, mediumGap, largeGap, mediumGap)));
        plCancer.add(lbDiagnosedatum, Misc.createGBC(0, ++row, 1, new Insets(mediumGap, zeroGap, zeroGap, zeroGap)));
        plCancer.add(createDiagnoseDatumPanel(), Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plCancer.add(lbDiagnose, Misc.createGBC(0, ++row, 1, new Insets(mediumGap, zeroGap, zeroGap, zeroGap)));
        plCancer.add(cbDiagnose, Misc.createGBC(1, row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plCancer.add(lbSeitenlokalisation, Misc.createGBC(0, ++row, 1, new Insets(mediumGap, zeroGap, zeroGap, zeroGap)));
        plCancer.add(cbSeitenlokalisation, Misc.createGBC(1, row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Both combos get the wider of their two preferred widths so they line up in the grid.
        int comboWidth = Math.max(cbDiagnose.getPreferredSize().width, cbSeitenlokalisation.getPreferredSize().width);
        cbDiagnose.setPreferredSize(new Dimension(comboWidth, cbDiagnose.getPreferredSize().height));
        cbSeitenlokalisation.setPreferredSize(new Dimension(comboWidth, cbSeitenlokalisation.getPreferredSize().height));

        add(plCancer, Misc.createGBC(0, 0, 2, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
    }

    private void createTitledBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), title, TitledBorder.LEADING, TitledBorder.TOP));
    }

    private void selectDiagnose(String diagnose, String diagnoseDatum, String lokalisation) {
        // The given diagnosis is trimmed by the repository before it is matched against the combo
        // items.
        String tmp = DiagnoseRepository.getInstance().trimICD(diagnose);
        if (diagnoseDatum != null && !diagnoseDatum.isEmpty()) {
            dfDiagnoseDatum.setDate(diagnoseDatum);
        }
        // Recomputes the item list, which also reloads diagnoseList, to find the index of the
        // trimmed ICD.
        cbDiagnose.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(fillDiagnose(), tmp));
        if (lokalisation != null && !lokalisation.isEmpty()) {
            cbSeitenlokalisation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillSeitenlokalisation(), lokalisation));
        }
    }

    /**
     * Parses the field as dd.MM.yyyy and compares it with now, so "31.12.2999" gives true. An
     * empty or unparseable date is logged and gives false, leaving checkFields to reject empty
     * input.
     */
    private boolean diagnoseDatumInFuture() {
        if (dfDiagnoseDatum.getDate() != null && !dfDiagnoseDatum.getDate().isEmpty()) {
            try {
                Date actDate = new Date();
                DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                Date diagnoseDate = sdf.parse(dfDiagnoseDatum.getDate());
                return diagnoseDate.after(actDate);
            } catch (ParseException ex) {
                Logger.getLogger(CancerDataPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    private boolean checkFields() {
        // Complete when neither combo is null or holds an item with "..." and the date field is
        // non-empty; accuracy needs no check because a button is always selected.
        return cbDiagnose.getSelectedItem() != null && !cbDiagnose.getSelectedItem().toString().contains("...")
                && cbSeitenlokalisation.getSelectedItem() != null && !cbSeitenlokalisation.getSelectedItem().toString().contains("...")
                && dfDiagnoseDatum.getDate() != null && !dfDiagnoseDatum.getDate().isEmpty();
    }

}
