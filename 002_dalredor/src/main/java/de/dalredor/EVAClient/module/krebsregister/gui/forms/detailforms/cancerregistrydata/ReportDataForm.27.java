package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyModel;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Form whose save methods each rebuild one node under ^KRMDATA("KRM",patientID,lfdnr,...). A
 * method first kills its node, then writes the head fields, then writes numbered table rows. A
 * false return means the node may be partly written.
 */
public class ReportDataForm extends JPanel {

    // ModulDKKR
    private final JComboBox cbMeldungEW = new JComboBox();                       // Meldung nach Einwilligung
    private final JComboBox cbMeldungAustausch = new JComboBox();                // Meldung nach Auftausch mit behandelnden Koll.
    private final JComboBox cbTherapieStudie = new JComboBox();                  // Besondere Therapiestudie
    //                      Therapiestudie
    private final JTable tabTherapyStudy = new JTable();
    /**
     * Number of therapy study rows written by saveModulDKKR. It must stay in step with the rows
     * shown in tabTherapyStudy.
     */
    private int countStudie = 0;
    //                      Syndrom
    private final JTable tabSyndrom = new JTable();
    /**
     * Number of syndrom rows written by saveModulDKKR. It must stay in step with the rows shown in
     * tabSyndrom.
     */
    private int countSyndrom = 0;

    // Verlauf
    private final JComboBox cbMeldeanlassV = new JComboBox();             // Meldeanlass
    // Tumorstatus
    private final ExtendedPopupComboBox cbGesamtbeurteilung = new ExtendedPopupComboBox();       // Gesamtbeurteilung
    private final JComboBox cbLokTumorstatus = new JComboBox();           //lokaler Tumorstatus
    private final JComboBox cbLymphknotenTumorstatus = new JComboBox();       //Lymphknotenstatus
    private final JComboBox cbFernmetastasenTumorstatus = new JComboBox();      //Fernmetastasenstatus
    private final DateField dfDateUntersuchung;                                // Untersuchungsdatum
    private String verlaufID;
    protected EVAClientInterface evaClient;
    /**
     * Used as a subscript through String.valueOf. A null value ends up as the text "null" in the
     * key.
     */
    private Long patientID;

    // ST
    private final JComboBox cbMeldeanlassST = new JComboBox();            // Meldeanlass
    private final JComboBox cbIntention = new JComboBox();                // Intention
    private final JComboBox cbStellungOP = new JComboBox();               // OP + adjuvante Therapie
    private final JComboBox cbEndeGrund = new JComboBox();                // Grund für Therapieende
    //                  Bestrahlung
    private final JTable tabRadioTherapy = new JTable();
    private String radioTherapyID;
    /**
     * Number of radiation rows written by saveRadioTherapy. It must stay in step with the rows
     * shown in tabRadioTherapy.
     */
    private int countRadioTherapy = 0;
    
    /**
     * save the values of the database table ModulDKKR in the database
     *
     * @return boolean whether data got saved or not
     */
    public boolean saveModulDKKR(String lfdnr) {
        // All ModulDKKR keys are collected here and written in one setGlobals call after the kill.
        Globals dkkrGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR"});

        // consent
        Global einwilligung = new Global(new String[]{"Einwilligung"});
        String tmp = cbMeldungEW.getSelectedItem().toString();
        // Only items containing ":" are stored, as the text before the first colon, so "A: text"
        // stores "A". An item without a colon leaves the key unset.
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            einwilligung.setValue(tmp);
            dkkrGlobal.addGlobal(einwilligung);
        }
        // have sharing of data been permitted?
        Global datenaustausch = new Global(new String[]{"Datenaustausch DKKR"});
        tmp = cbMeldungAustausch.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            datenaustausch.setValue(tmp);
            dkkrGlobal.addGlobal(datenaustausch);
        }
        // was the patient part of special therapy study?
        Global studie = new Global(new String[]{"Therapiestudiepatient"});
        tmp = cbTherapieStudie.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            studie.setValue(tmp);
            dkkrGlobal.addGlobal(studie);
        }
        // write the datas to the database
        try {
            // The kill removes the whole ModulDKKR node, including the Therapiestudie and Syndrom
            // rows below it. Rows deleted from a table therefore do not survive a save. It has to
            // come before setGlobals. If the kill succeeds and the write fails, the node stays
            // empty and false is returned.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), dkkrGlobal);

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        // save study data
        if (countStudie > 0) {
            // there is at least one therapy study
            int i = 0;
            // The loop runs over countStudie, not the table's row count, so countStudie must not
            // exceed the visible row count. With a sorter set, convertRowIndexToModel throws
            // IndexOutOfBoundsException for a view index past the end.
            while (i < countStudie) {
                // Subscripts count from 1 in displayed order. View row 0 is stored as
                // "Therapiestudie",1, so the stored order follows the current sort, not the model
                // order.
                Globals dkkrStudieGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR", "Therapiestudie", String.valueOf(i + 1)});

                // get the data from the table
                int selectedRowModel = tabTherapyStudy.convertRowIndexToModel(i); // because of sorting and filtering
                // Column 0 of each model row holds the whole TherapyStudyModel, not a single
                // display value.
                TherapyStudyModel model = (TherapyStudyModel) tabTherapyStudy.getModel().getValueAt(
                        selectedRowModel, 0);

                // therapy name
                Global name = new Global(new String[]{"Name"});
                name.setValue(model.getTherapyName());
                dkkrStudieGlobal.addGlobal(name);

                // therapy number
                Global nummer = new Global(new String[]{"Nummer"});
                nummer.setValue(model.getTherapyNr());
                dkkrStudieGlobal.addGlobal(nummer);

                // save this row
                try {
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), dkkrStudieGlobal);
                    // The counter only advances after a successful write. A failure returns false,
                    // leaving rows 1..i already written under the freshly killed node.
                    i++;
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }
            }
        }

        // save syndrom data
        if (countSyndrom > 0) {
            // there is at least one syndrom
            int i = 0;
            while (i < countSyndrom) {
                // Syndrom rows use the same scheme as the studies: view row i is stored under
                // subscript i+1.
                Globals dkkrSyndromGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR", "Syndrom", String.valueOf(i + 1)});

                // get the data from the table
                int selectedRowModel = tabSyndrom.convertRowIndexToModel(i); // because of sorting and filtering
                // Column 0 holds the whole SyndromModel for the row.
                SyndromModel model = (SyndromModel) tabSyndrom.getModel().getValueAt(
                        selectedRowModel, 0);

                // syndrom name
                Global name = new Global(new String[]{"Name"});
                name.setValue(model.getName());
                dkkrSyndromGlobal.addGlobal(name);

                // save this row
                try {
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), dkkrSyndromGlobal);
                    i++;
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }
            }
        }

        return true; // everything was fine
    }

    /**
     * save the values of the database table Verlauf in the database
     *
     * @return boolean whether data got saved or not
     */
    public boolean saveVerlauf(String lfdnr) {
        try {
            // determine the id of the course entry
            getVerlaufID();

            // init global
            Globals verlaufGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Verlauf"});

            // check for obligate fields
            String allInserted = checkObligatedFieldsVerlauf();
            Global missingFields = new Global(new String[]{"missing fields"});
            // The flag is "X" whenever the list of missing mandatory fields is non-empty, and
            // empty otherwise. Both keys are written on every save, even when nothing is missing.
            String tmp = allInserted.isEmpty() ? "" : "X";
            missingFields.setValue(tmp);
            verlaufGlobal.addGlobal(missingFields); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","missing fields") = "" or "X"
            Global missingFieldsList = new Global(new String[]{"missing fields list"});
            missingFieldsList.setValue(allInserted);
            verlaufGlobal.addGlobal(missingFieldsList); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","missing fields list") = "Feld1, Feld2"

            Global id = new Global(new String[]{"ID"});
            id.setValue(verlaufID);
            verlaufGlobal.addGlobal(id); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","ID") = "xyz"

            Global meldeanlass = new Global(new String[]{"Meldeanlass"});
            tmp = cbMeldeanlassV.getSelectedItem().toString();
            // Items containing "..." count as no selection and are not written. Any other text is
            // stored lowercased, not cut at a colon.
            if (tmp != null && !tmp.contains("...")) {
                tmp = tmp.toLowerCase();
                meldeanlass.setValue(tmp);
                verlaufGlobal.addGlobal(meldeanlass); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","Meldeanlass") = <it>
            }

            Global untersuchungsdatum = new Global(new String[]{"Untersuchungsdatum"});
            // A missing date, or a date text containing " 01.01.2000 " with its surrounding
            // spaces, counts as not entered. Otherwise the value from getDateObdsFromGerman is
            // stored.
            if (!(dfDateUntersuchung.getDate() == null || dfDateUntersuchung.getDate().contains(" 01.01.2000 "))) {
                untersuchungsdatum.setValue(dfDateUntersuchung.getDateObdsFromGerman());
                verlaufGlobal.addGlobal(untersuchungsdatum); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","Untersuchungsdatum") = <date>
            }

            Global gesamtbeurteilung = new Global(new String[]{"Gesamtbeurteilung"});
            tmp = cbGesamtbeurteilung.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                // The check looks for ":" but the cut uses ": ". Every item containing a colon
                // must put a space after it, so "A: text" becomes "A".
                tmp = tmp.substring(0, tmp.indexOf(": "));
                gesamtbeurteilung.setValue(tmp);
                verlaufGlobal.addGlobal(gesamtbeurteilung); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","Gesamtbeurteilung") = <ge>
            }

            Global lokTumorstatus = new Global(new String[]{"Lokaler Tumorstatus"});
            tmp = cbLokTumorstatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                lokTumorstatus.setValue(tmp);
                verlaufGlobal.addGlobal(lokTumorstatus);
            }

            Global lymphknTumorstatus = new Global(new String[]{"Tumorstatus Lymphknoten"});
            tmp = cbLymphknotenTumorstatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                lymphknTumorstatus.setValue(tmp);
                verlaufGlobal.addGlobal(lymphknTumorstatus);
            }

            Global fernmetTumorstatus = new Global(new String[]{"Tumorstatus Fernmetastasen"});
            tmp = cbFernmetastasenTumorstatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                fernmetTumorstatus.setValue(tmp);
                verlaufGlobal.addGlobal(fernmetTumorstatus);
            }

            // write global to database
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Verlauf"});
            // The kill just above clears the whole Verlauf node first. A field skipped in this
            // save, such as a placeholder selection, leaves no old value behind.
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), verlaufGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true; // everything was fine
    }

    /**
     * save the values of the database table KRM_ST in the database
     *
     * @return boolean whether data got saved or not
     */
    public boolean saveRadioTherapy(String lfdnr) {
        // determine the id of the radio therapy entry
        getRadioTherapyID();

        // ST head keys are gathered here. The Bestrahlung rows are written separately after this
        // node has been saved.
        Globals stGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ST"});

        // check for obligate fields
        String allInserted = checkObligatedFieldsRadioTherapy();
        Global missingFields = new Global(new String[]{"missing fields"});
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        stGlobal.addGlobal(missingFields); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","missing fields") = "" or "X"
        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        stGlobal.addGlobal(missingFieldsList); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","missing fields list") = "Feld1, Feld2"

        // data for db table
        Global id = new Global(new String[]{"ID"});
        id.setValue(radioTherapyID);
        stGlobal.addGlobal(id); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","ID") = "xyz"

        Global meldeanlass = new Global(new String[]{"Meldeanlass"});
        tmp = cbMeldeanlassST.getSelectedItem().toString();
        // Unlike the other ST fields, Meldeanlass is stored as the full item text. It is neither
        // cut at a colon nor skipped for placeholder items.
        meldeanlass.setValue(tmp);
        stGlobal.addGlobal(meldeanlass); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Meldeanlass") = <ma>

        Global intention = new Global(new String[]{"Intention"});
        tmp = cbIntention.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            intention.setValue(tmp);
            stGlobal.addGlobal(intention); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Intention") = <in>
        }

        Global stellungOP = new Global(new String[]{"Stellung OP"});
        tmp = cbStellungOP.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            stellungOP.setValue(tmp);
            stGlobal.addGlobal(stellungOP); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Stellung OP") = <si>
        }

        Global endeGrund = new Global(new String[]{"Ende Grund"});
        tmp = cbEndeGrund.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            endeGrund.setValue(tmp);
            stGlobal.addGlobal(endeGrund); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Ende Grund") = <eg>
        }

        // write global to database
        try {
            // Killing the ST node also drops every Bestrahlung row stored below it. The rows
            // written later renumber from 1, so no stale entries remain.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ST"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), stGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        // save radio therapy data
        if (countRadioTherapy > 0) {
            // One try covers the whole loop. A failure on row k keeps rows 1..k-1, returns false
            // and skips saveSideEffects.
            try {
                // there is at least one radiation entry
                for (int i = 0; i < countRadioTherapy; i++) {
                    // Subscripts count from 1 in view order. A second visible row is stored at
                    // "Bestrahlung",2.
                    Globals radioTherapyGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ST", "Bestrahlung", String.valueOf(i + 1)});

                    // get the data from the table
                    int selectedRowModel = tabRadioTherapy.convertRowIndexToModel(i); // because of sorting and filtering
                    // Column 0 holds the whole RadioTherapyModel for the row.
                    RadioTherapyModel model = (RadioTherapyModel) tabRadioTherapy.getModel().getValueAt(
                            selectedRowModel, 0);

                    // radio therapy's beginning date
                    Global beginn = new Global(new String[]{"Beginn"});
                    // convert date for writing into database
                    String dateObds = DateUtility.convertToFormat(model.getBegin(), "yyyy-MM-dd");
                    beginn.setValue(dateObds);
                    radioTherapyGlobal.addGlobal(beginn);

                    // radio therapy's end date
                    Global ende = new Global(new String[]{"Ende"});
                    // convert date for writing into database
                    dateObds = DateUtility.convertToFormat(model.getEnd(), "yyyy-MM-dd");
                    ende.setValue(dateObds);
                    radioTherapyGlobal.addGlobal(ende);

                    // application type
                    Global applikationsart = new Global(new String[]{"Applikationsart"});
                    applikationsart.setValue(model.getApplikationsart());
                    radioTherapyGlobal.addGlobal(applikationsart);

                    // area that has to be irradiated (target area)
                    Global zielgebiet = new Global(new String[]{"Zielgebiet"});
                    zielgebiet.setValue(model.getZielgebiet());
                    radioTherapyGlobal.addGlobal(zielgebiet);

                    // version of the target area's description
                    Global zielgebietVersion = new Global(new String[]{"Zielgebiet Version"});
                    zielgebietVersion.setValue(model.getZielgebietVersion());
                    radioTherapyGlobal.addGlobal(zielgebietVersion);

                    // which side
                    Global seiteZielgebiet = new Global(new String[]{"Seite Zielgebiet"});
                    seiteZielgebiet.setValue(model.getSeiteZielgebiet());
                    radioTherapyGlobal.addGlobal(seiteZielgebiet);

                    // Strahlenart
                    Global strahlenart = new Global(new String[]{"Strahlenart"});
                    strahlenart.setValue(model.getStrahlenart());
                    radioTherapyGlobal.addGlobal(strahlenart);

                    // Gesamtdosis
                    Global gesamtdosis = new Global(new String[]{"Gesamtdosis"});
                    gesamtdosis.setValue(model.getGesamtdosis());
                    radioTherapyGlobal.addGlobal(gesamtdosis);

                    // Einzeldosis
                    Global einzeldosis = new Global(new String[]{"Einzeldosis"});
                    einzeldosis.setValue(model.getEinzeldosis());
                    radioTherapyGlobal.addGlobal(einzeldosis);

                    // Einheit Gesamtdosis
                    Global gesamtdosisEinheit = new Global(new String[]{"Gesamtdosis Einheit"});
                    gesamtdosisEinheit.setValue(model.getGesamtdosisEinheit());
                    radioTherapyGlobal.addGlobal(gesamtdosisEinheit);

                    // Einheit Einzeldosis
                    Global einzeldosisEinheit = new Global(new String[]{"Einzeldosis Einheit"});
                    einzeldosisEinheit.setValue(model.getEinzeldosisEinheit());
                    radioTherapyGlobal.addGlobal(einzeldosisEinheit);

                    // Boostbestrahlung
                    Global boost = new Global(new String[]{"Boost"});
                    boost.setValue(model.getBoost());
                    radioTherapyGlobal.addGlobal(boost);

                    // simultan Chemotherapie
                    Global radioChemie = new Global(new String[]{"Radiochemo"});
                    radioChemie.setValue(model.getRadiochemie());
                    radioTherapyGlobal.addGlobal(radioChemie);

                    // stereotaktische Verfahren
                    Global stereotaktisch = new Global(new String[]{"Stereotaktisch"});
                    stereotaktisch.setValue(model.getStereotaktisch());
                    radioTherapyGlobal.addGlobal(stereotaktisch);

                    // Atemgetriggert
                    Global atemgetriggert = new Global(new String[]{"Atemgetriggert"});
                    atemgetriggert.setValue(model.getAtemgetriggert());
                    radioTherapyGlobal.addGlobal(atemgetriggert);

                    // Interstitiell, endokavitär, intraoperativ
                    Global interstitiellEndokavitaer = new Global(new String[]{"Interstitiell endokavitaer"});
                    interstitiellEndokavitaer.setValue(model.getInterstitiellEndokavitaer());
                    radioTherapyGlobal.addGlobal(interstitiellEndokavitaer);

                    // Art der Niedrigratentherapie
                    Global rateType = new Global(new String[]{"Rate Type"});
                    rateType.setValue(model.getRateType());
                    radioTherapyGlobal.addGlobal(rateType);

                    // Metabolischer Typ der Nuklearmedizinischen Therapie
                    Global metabolischTyp = new Global(new String[]{"Metabolisch Typ"});
                    metabolischTyp.setValue(model.getMetabolischTyp());
                    radioTherapyGlobal.addGlobal(metabolischTyp);

                    // write the global into the database
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), radioTherapyGlobal);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                return false;
            }
        }

        // save radio therapies side effects
        saveSideEffects(lfdnr, "ST");

        return true; // everything was fine
    }

}
