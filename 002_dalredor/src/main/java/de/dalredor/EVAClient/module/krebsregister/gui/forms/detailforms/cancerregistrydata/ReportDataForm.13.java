package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationModel;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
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
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Collects the report data of one patient report and writes it under ^KRMDATA("KRM", patientID,
 * lfdnr, section). Which sections are written depends on reportingType and on the optional module
 * tabs shown.
 */
public class ReportDataForm extends JPanel {

    private final String reportingType;

    //specific modules in additional tabs
    private boolean showModulMelanom = false;
    private boolean showModulDarm = false;
    private boolean showModulProstata = false;
    private boolean showModulMamma = false;

    //Fernmetastasen
    private final JTable tabDistantMetastases = new JTable();
    /**
     * Number of rows to write from tabDistantMetastases. It must stay in step with the table's row
     * count.
     */
    private int countDistantMetastases = 0;
    //Frühere Tumorerkrankungen
    private final JTable tabPredictions = new JTable();
    private int countPredictions = 0;
    //Tumorkonferenz
    private final JComboBox cbTumorKonferenzTyp = new JComboBox();
    private final JComboBox cbTumorkonferenzMeldeanlass = new JComboBox();
    private final ButtonGroup bgTumorkonferenz = new ButtonGroup();
    private final ButtonGroup bgBeginnGenauigkeitTumorkonferenz = new ButtonGroup();
    private DateField dfTumorkonferenzDatum;
    /**
     * Filled by getKonferenzID just before the conference is saved.
     */
    private String tumorkonferenzID;
    //Tod
    private final JTextField tfAbschlussID = new JTextField();
    private final ButtonGroup bgTod = new ButtonGroup();
    //Todesursache
    private final JTable tabTodesursache = new JTable();
    private int countTodesursache = 0;
    //Sterbedaten
    private DateField dfSterbedatum;
    //cTNM
    private String ctnmID;
    //weitere Klassifikationen
    private final JTable tabWeitereKlassifikationen = new JTable();
    private int countWeitereKlassifikationen = 0;
    private boolean showWeitereKlassifikation = false;

    //existing stored values
    private final HashMap<String, String> existingValues;

    boolean isChild = false;

    protected EVAClientInterface evaClient;
    private Long patientID;

    public boolean saveWeitereKlassifikation(final String lfdnr) {
        try {
            //delete potential entries from former try
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "weitere Klassifikationen"});
            if (countWeitereKlassifikationen > 0) {
                // countWeitereKlassifikationen is the row count. It must not exceed the table's
                // visible rows, or the index conversion below fails.
                for (int i = 0; i < countWeitereKlassifikationen; i++) {
                    final Globals classificationGlobal = new Globals("KRMDATA", new String[]{"KRM",
                        String.valueOf(patientID), lfdnr, "weitere Klassifikationen", String.valueOf(i + 1)});

                    // Rows are numbered from 1 in the order the table currently shows them. The
                    // model index is only used to fetch the row object, so sorting the view
                    // changes the stored numbering.
                    final int selectedRowModel = tabWeitereKlassifikationen.convertRowIndexToModel(i);
                    final WeitereKlassifikationModel model = (WeitereKlassifikationModel) tabWeitereKlassifikationen.getModel().getValueAt(selectedRowModel, 0);

                    final Global datum = new Global(new String[]{"Datum"});
                    final String dateObds = DateUtility.convertToFormat(model.getDatum(), "yyyy-MM-dd");
                    // If the date cannot be converted to yyyy-MM-dd, the text as entered is stored
                    // rather than nothing.
                    datum.setValue(dateObds == null ? model.getDatum() : dateObds);
                    classificationGlobal.addGlobal(datum);

                    final Global genauigkeit = new Global(new String[]{"Genauigkeit"});
                    genauigkeit.setValue(model.getDatumGenauigkeit());
                    classificationGlobal.addGlobal(genauigkeit);

                    final Global name = new Global(new String[]{"Name"});
                    name.setValue(model.getKlassifikation());
                    classificationGlobal.addGlobal(name);

                    final Global stadium = new Global(new String[]{"Stadium"});
                    stadium.setValue(model.getStadium());
                    classificationGlobal.addGlobal(stadium);

                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), classificationGlobal);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    public boolean save(final String meldungID, final String lfdnr) {

        boolean returnValue = false;

        // Both ids must be usable as global subscripts. Null, empty and the literal text "null"
        // (what String.valueOf gives for a null reference) are all rejected before anything is
        // written.
        if (meldungID == null || meldungID.isEmpty() || "null".equals(meldungID) || lfdnr == null || lfdnr.isEmpty() || "null".equals(lfdnr)) {
            return false;
        }

        returnValue = saveMeldung(meldungID, lfdnr);

        // "&=" on booleans does not short-circuit, so every save step still runs after an earlier
        // one failed. The result is true only if all of them succeeded, and a partial failure
        // leaves the other sections written.
        if ("Diagnose".equals(reportingType)) {
            returnValue &= saveDiagnose(lfdnr);
            returnValue &= saveLeistungszustand(lfdnr);
            returnValue &= savecTNM(lfdnr);
            returnValue &= savepTNM(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
            returnValue &= saveHistologie(lfdnr);
            returnValue &= saveDistantMetastases(lfdnr);
            returnValue &= saveGenetic(lfdnr);
        } else if ("Tod".equals(reportingType)) {
            returnValue &= saveTod(lfdnr);
        } else if ("Tumorkonferenz".equals(reportingType)) {
            returnValue &= saveTumorkonferenz(lfdnr);
        } else if ("OP".equals(reportingType)) {
            returnValue &= saveOperation(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
            returnValue &= saveKomplikationen(lfdnr);
            returnValue &= saveHistologie(lfdnr);
            returnValue &= savecTNM(lfdnr);
            returnValue &= saveGenetic(lfdnr);
        } else if ("Strahlentherapie".equals(reportingType)) {
            returnValue &= saveRadioTherapy(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
        } else if ("Verlauf".equals(reportingType)) {
            returnValue &= saveVerlauf(lfdnr);
            returnValue &= saveLeistungszustand(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
            returnValue &= saveHistologie(lfdnr);
            returnValue &= saveDistantMetastases(lfdnr);
            returnValue &= savecTNM(lfdnr);
            returnValue &= saveGenetic(lfdnr);
        } else if ("Systemische Therapie".equals(reportingType)) {
            returnValue &= saveSYST(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
        }

        // These optional tabs are saved after the type-specific sections and independently of
        // their result.
        if (showWeitereKlassifikation) {
            returnValue &= saveWeitereKlassifikation(lfdnr);
        }

        if (showModulMamma) {
            returnValue &= saveModulMamma(lfdnr);
        }
        if (showModulDarm) {
            returnValue &= saveModulDarm(lfdnr);
        }
        if (showModulMelanom) {
            returnValue &= saveModulMalignesMelanom(lfdnr);
        }
        if (showModulProstata) {
            returnValue &= saveModulProstata(lfdnr);
        }
        // The DKKR module is saved only for child patients and only for the Diagnose, OP and
        // Verlauf report types.
        if (isChild) {
            if ("Diagnose".equals(reportingType) || "OP".equals(reportingType) || "Verlauf".equals(reportingType)) {
                returnValue &= saveModulDKKR(lfdnr);
            }
        }

        return returnValue;
    }

    public boolean saveDistantMetastases(final String lfdnr) {
        try {
            //delete potential entries from former try
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Fernmetastasen"});
            // With no rows the method still succeeds, and the kill above has emptied the stored
            // list.
            if (countDistantMetastases > 0) {
                for (int i = 0; i < countDistantMetastases; i++) {
                    final Globals metastasesGlobal = new Globals("KRMDATA", new String[]{"KRM",
                        String.valueOf(patientID), lfdnr, "Fernmetastasen", String.valueOf(i + 1)});

                    final int selectedRowModel = tabDistantMetastases.convertRowIndexToModel(i);
                    final DistantMetastasesModel model = (DistantMetastasesModel) tabDistantMetastases.getModel().getValueAt(selectedRowModel, 0);

                    final Global datum = new Global(new String[]{"Diagnosedatum"});
                    final String dateObds = DateUtility.convertToFormat(model.getDatum(), "yyyy-MM-dd");
                    // Unlike the other classifications, there is no fallback here: an
                    // unconvertible date is stored as whatever convertToFormat returned.
                    datum.setValue(dateObds);
                    metastasesGlobal.addGlobal(datum);

                    final Global genauigkeit = new Global(new String[]{"Genauigkeit"});
                    genauigkeit.setValue(model.getGenauigkeit());
                    metastasesGlobal.addGlobal(genauigkeit);

                    final Global local = new Global(new String[]{"Lokalisation"});
                    local.setValue(model.getLokalisation());
                    metastasesGlobal.addGlobal(local);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), metastasesGlobal);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    public boolean savePredictions(final String lfdnr) {
        try {
            //delete potential entries from former try
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "fruehere Tumorerkrankungen"});
            if (countPredictions > 0) {
                for (int i = 0; i < countPredictions; i++) {
                    final Globals predictionsGlobal = new Globals("KRMDATA", new String[]{"KRM",
                        String.valueOf(patientID), lfdnr, "fruehere Tumorerkrankungen", String.valueOf(i + 1)});

                    final int selectedRowModel = tabPredictions.convertRowIndexToModel(i);
                    final PredictionsModel model = (PredictionsModel) tabPredictions.getModel().getValueAt(selectedRowModel, 0);

                    final Global datum = new Global(new String[]{"Datum"});
                    // This date is stored as entered, without conversion to yyyy-MM-dd.
                    datum.setValue(model.getDatum());
                    predictionsGlobal.addGlobal(datum);

                    final Global icdCode = new Global(new String[]{"ICD-Code"});
                    icdCode.setValue(model.getICDCode());
                    predictionsGlobal.addGlobal(icdCode);

                    final Global name = new Global(new String[]{"Bezeichnung"});
                    name.setValue(model.getBezeichnung());
                    predictionsGlobal.addGlobal(name);

                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), predictionsGlobal);
                }
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    private boolean saveTumorkonferenz(final String lfdnr) {
        final Globals conferenceGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tumorkonferenz"});
        getKonferenzID();
        // A stored entry of "ID:$&" yields an empty ID. The conference is then not saved at all.
        if (tumorkonferenzID.isEmpty()) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: "
                    + "es konnte keine Tumorkonferenz-ID vergeben werden.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message);
            return false;
        }
        final String allInserted = checkObligatedFieldsTumorkonferenz();
        final Global missingFields = new Global(new String[]{"missing fields"});
        // The flag is "X" when at least one obligatory field is reported missing and empty
        // otherwise. The list itself is stored alongside.
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        conferenceGlobal.addGlobal(missingFields);

        final Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        conferenceGlobal.addGlobal(missingFieldsList);

        final Global id = new Global(new String[]{"ID"});
        id.setValue(tumorkonferenzID);
        conferenceGlobal.addGlobal(id);

        if (dfTumorkonferenzDatum.getDate() != null) {
            final Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfTumorkonferenzDatum.getDateObdsFromGerman());
            conferenceGlobal.addGlobal(datum);
        }

        if (bgBeginnGenauigkeitTumorkonferenz.getSelection() != null) {
            final Global beginnGenauigkeit = new Global(new String[]{"Beginn Genauigkeit"});
            tmp = bgBeginnGenauigkeitTumorkonferenz.getSelection().getActionCommand();
            beginnGenauigkeit.setValue(tmp);
            conferenceGlobal.addGlobal(beginnGenauigkeit);
        }

        final Global meldeanlass = new Global(new String[]{"Meldeanlass"});
        tmp = cbTumorkonferenzMeldeanlass.getSelectedItem().toString();
        // The reporting reason is stored in lower case, whatever case the combo box shows.
        tmp = tmp.toLowerCase();
        meldeanlass.setValue(tmp);
        conferenceGlobal.addGlobal(meldeanlass);

        final Global specification = new Global(new String[]{"Typ"});
        tmp = cbTumorKonferenzTyp.getSelectedItem().toString();
        // Only entries of the form "<code>: <text>" are stored, and only the code before ": " is
        // kept, e.g. "AB: Beschreibung" gives "AB". Entries without a colon leave Typ unset.
        if (tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            specification.setValue(tmp);
            conferenceGlobal.addGlobal(specification);
        }

        final String konferenzen = getKonferenzListe();
        // The list is comma separated without trimming, so " AS" would not match. Each recognised
        // code becomes its own subscript marked "X". Unknown codes are ignored, and a repeated
        // code just writes the same subscript again.
        final String[] konferenzenArray = konferenzen.split(",");
        for (final String entry : konferenzenArray) {
            switch (entry) {
                case "AS": {
                    final Global globalAS = new Global(new String[]{"AS"});
                    globalAS.setValue("X");
                    conferenceGlobal.addGlobal(globalAS);
                    break;
                }
                case "CH": {
                    final Global globalCH = new Global(new String[]{"CH"});
                    globalCH.setValue("X");
                    conferenceGlobal.addGlobal(globalCH);
                    break;
                }
                case "HO": {
                    final Global globalHO = new Global(new String[]{"HO"});
                    globalHO.setValue("X");
                    conferenceGlobal.addGlobal(globalHO);
                    break;
                }
                case "IM": {
                    final Global globalIM = new Global(new String[]{"IM"});
                    globalIM.setValue("X");
                    conferenceGlobal.addGlobal(globalIM);
                    break;
                }
                case "ZS": {
                    final Global globalZS = new Global(new String[]{"ZS"});
                    globalZS.setValue("X");
                    conferenceGlobal.addGlobal(globalZS);
                    break;
                }
                case "SZ": {
                    final Global globalSZ = new Global(new String[]{"SZ"});
                    globalSZ.setValue("X");
                    conferenceGlobal.addGlobal(globalSZ);
                    break;
                }
                case "CI": {
                    final Global globalCI = new Global(new String[]{"CI"});
                    globalCI.setValue("X");
                    conferenceGlobal.addGlobal(globalCI);
                    break;
                }
                case "CZ": {
                    final Global globalCZ = new Global(new String[]{"CZ"});
                    globalCZ.setValue("X");
                    conferenceGlobal.addGlobal(globalCZ);
                    break;
                }
                case "CIZ": {
                    final Global globalCIZ = new Global(new String[]{"CIZ"});
                    globalCIZ.setValue("X");
                    conferenceGlobal.addGlobal(globalCIZ);
                    break;
                }
                case "IZ": {
                    final Global globalIZ = new Global(new String[]{"IZ"});
                    globalIZ.setValue("X");
                    conferenceGlobal.addGlobal(globalIZ);
                    break;
                }
                case "WW": {
                    final Global globalWW = new Global(new String[]{"WW"});
                    globalWW.setValue("X");
                    conferenceGlobal.addGlobal(globalWW);
                    break;
                }
                case "WS": {
                    final Global globalWS = new Global(new String[]{"WS"});
                    globalWS.setValue("X");
                    conferenceGlobal.addGlobal(globalWS);
                    break;
                }
                case "OP": {
                    final Global globalOP = new Global(new String[]{"OP"});
                    globalOP.setValue("X");
                    conferenceGlobal.addGlobal(globalOP);
                    break;
                }
                case "ST": {
                    final Global globalST = new Global(new String[]{"ST"});
                    globalST.setValue("X");
                    conferenceGlobal.addGlobal(globalST);
                    break;
                }
                case "SO": {
                    final Global globalSO = new Global(new String[]{"SO"});
                    globalSO.setValue("X");
                    conferenceGlobal.addGlobal(globalSO);
                    break;
                }
                case "KW": {
                    final Global globalKW = new Global(new String[]{"KW"});
                    globalKW.setValue("X");
                    conferenceGlobal.addGlobal(globalKW);
                    break;
                }
                default:
                    break;
            }
        }

        if (bgTumorkonferenz.getSelection() != null) {
            final Global deviationPatientRequest = new Global(new String[]{"Abweichung Patientenwunsch"});
            deviationPatientRequest.setValue(bgTumorkonferenz.getSelection().getActionCommand());
            conferenceGlobal.addGlobal(deviationPatientRequest);
        }

        // The old node is removed right before writing so that flags or fields unset in this save
        // do not survive from an earlier one.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tumorkonferenz"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), conferenceGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        return true;
    }

    private boolean saveTod(final String lfdnr) {
        //einmaliger Eintrag fortlaufende Nummer, Sterbedatum,tumorbedingt, Abschluss-ID -> eine Ebene
        //mehrere Todesursachen, einmaliger Eintrag -> ICD Code -> zwei Ebenen
        final Globals deathGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tod"});

        // Without a death date nothing is written and the call counts as a success. Any Tod node
        // stored earlier under this lfdnr stays untouched.
        if (dfSterbedatum.getDate() != null && !dfSterbedatum.getDate().isEmpty()) {
            final Global sterbedatumGlobal = new Global(new String[]{"Sterbedatum"});
            sterbedatumGlobal.setValue(dfSterbedatum.getDateObdsFromGerman());
            deathGlobal.addGlobal(sterbedatumGlobal);

            final String allInserted = checkObligatedFieldsTod();
            final Global missingFields = new Global(new String[]{"missing fields"});
            String tmp = allInserted.isEmpty() ? "" : "X";
            missingFields.setValue(tmp);
            deathGlobal.addGlobal(missingFields);

            final Global missingFieldsList = new Global(new String[]{"missing fields list"});
            missingFieldsList.setValue(allInserted);
            deathGlobal.addGlobal(missingFieldsList);

            if (bgTod.getSelection() != null) {
                final Global turmorelated = new Global(new String[]{"tumorbedingt"});
                turmorelated.setValue(bgTod.getSelection().getActionCommand());
                deathGlobal.addGlobal(turmorelated);
            }

            final Global completionID = new Global(new String[]{"Abschluss-ID"});
            completionID.setValue(tfAbschlussID.getText());
            deathGlobal.addGlobal(completionID);

            try {
                // Deleting the whole Tod node also removes the Todesursache rows stored beneath
                // it. The cause rows below must therefore be written only after this kill and set,
                // never before.
                evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tod"});
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), deathGlobal);
            } catch (RemoteException | MumpsExecuteException ex) {
                final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                return false;
            }

            // Causes are numbered from 1 in table view order, like the other row lists. A failure
            // here leaves the main Tod entries and any earlier causes already written.
            if (countTodesursache > 0) {
                for (int i = 0; i < countTodesursache; i++) {

                    final Globals deathReasonGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID),
                        lfdnr, "Tod", "Todesursache", String.valueOf(i + 1)});

                    final int selectedRowModel = tabTodesursache.convertRowIndexToModel(i);
                    final TodesursacheModel model = (TodesursacheModel) tabTodesursache.getModel().getValueAt(selectedRowModel, 0);

                    final Global icdcode = new Global(new String[]{"ICD-Code"});
                    icdcode.setValue(model.getCode());
                    deathReasonGlobal.addGlobal(icdcode);

                    final Global versionGlobal = new Global(new String[]{"Version"});
                    versionGlobal.setValue(model.getVersion());
                    deathReasonGlobal.addGlobal(versionGlobal);

                    try {
                        evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), deathReasonGlobal);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                        Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                        return false;
                    }
                }
            }
        } else {
            final String message = "Es gibt keine Daten für Todesmeldung.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.FINEST, message);
            return true;
        }
        return true;
    }

    /**
     * Reuses the ID stored with the existing conference so a re-save keeps the same identity,
     * otherwise creates a fresh UUID. The stored text holds "key:value" pairs ended by "$&". For
     * "Datum:x$&ID:abc$&" the first "ID:" starts the slice, it is cut at the next "$&", and "abc"
     * remains.
     */
    private void getKonferenzID() {
        String tmp;
        final String values = existingValues.get("Tumorkonferenz");
        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            tumorkonferenzID = tmp;
        } else {
            tumorkonferenzID = UUID.randomUUID().toString();
        }
    }

    /**
     * Same "ID:<value>$&" parsing as for the conference, applied to the stored cTNM values; a new
     * UUID is used when none is found.
     */
    private void getcTNMID() {
        String tmp;
        final String values = existingValues.get("cTNM");
        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            ctnmID = tmp;
        } else {
            ctnmID = UUID.randomUUID().toString();
        }
    }

}
