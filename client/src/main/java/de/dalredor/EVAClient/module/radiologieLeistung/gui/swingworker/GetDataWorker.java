/*
 * Loads radiology service rows from the MUMPS server in the background and turns them into a table
 * model for the selection table. With a current patient it fetches that patient's rows; otherwise
 * it pages through the patient ids for the given typ and quarter and fetches each patient's rows
 * in turn. Each row's Schein index and referring doctor are resolved through maps built by
 * createScheinMap, which is rebuilt whenever the row's patient changes. Progress, the finished
 * table, and failure or cancellation reach listeners as PROGRESS, RESULT and CANCELED
 * property-change events.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.swingworker;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.RLVAuswahlTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.RLVAuswahlTableModel;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class GetDataWorker extends SwingWorker<RLVAuswahlTableModel, Void> {

    private String typ;
    private String quarter;
    /**
     * Schein key to display label, plus a "patientId" entry recording whose Scheine the map holds.
     */
    private Map<String, String> scheinMap;
    /**
     * Schein key to referring doctor; replaced together with scheinMap on each createScheinMap
     * call.
     */
    private Map<String, String> scheinArztMap;
    private List<String> patientIdList;

    public GetDataWorker(String typ, String quarter) {
        this.typ = typ;
        this.quarter = quarter;

        // Built in the constructor for the current patient so the row loop has maps to read from
        // the first row; in multi-patient mode its patientId entry triggers a reload once a row of
        // another patient arrives.
        scheinMap = createScheinMap(String.valueOf(RadiologieLeistung.evaClient.getPatientID()));
    }

    @Override
    protected RLVAuswahlTableModel doInBackground() throws Exception {
        firePropertyChange("PROGRESS", null, 1);

        List<List<Object>> dataList = new ArrayList<>();

        try {
            String dataString = "";

            // A positive patient id selects single-patient mode, which does not pass the quarter
            // to the server.
            if (RadiologieLeistung.evaClient.getPatientID() > 0) {
                String command = "W $$getDataOfPatient^RLV2(\"" + typ + "\"," + RadiologieLeistung.evaClient.getPatientID() + ")";

                dataString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
            } else {
                String patientIdString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), "W $$getRLPatientIds^RLV2(\"" + typ + "\",\"" + quarter + "\")");
                
                // A reply ending in "continue" has more ids: the text is split on commas, the
                // second-to-last element is sent as the resume id, and the next page replaces the
                // "continue" token. This repeats until the combined text no longer ends in
                // "continue".
                if(patientIdString.endsWith("continue")) {
                    while(patientIdString.endsWith("continue")) {
                        String[] patientIDSplit = patientIdString.split(",");
                        String lastPid = patientIDSplit[patientIDSplit.length - 2];
                        
                        patientIdString = patientIdString.replace("continue", RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), "W $$getRLPatientIds^RLV2(\"" + typ + "\",\"" + quarter + "\"," + lastPid + ")"));
                    }
                }
                
                // Ids are separated by "$&"; each patient's rows are fetched separately and
                // appended to one string before parsing.
                for (String patientId : patientIdString.split("\\$\\&")) {
                    if (!patientId.isEmpty() && !patientId.equals("continue")) {
                        String command = "W $$getDataOfPatient^RLV2(\"" + typ + "\"," + patientId + ",\"" + quarter + "\")";

                        dataString += RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
                    }
                }
            }

            if (!dataString.isEmpty()) {
                // Rows are separated by "$RLVSPLIT?" and fields by "$?"; field positions follow
                // the column names below, so field 6 is the Schein and field 7 the doctor.
                String[] zeilen = dataString.split("\\$RLVSPLIT\\?");

                for (String zeile : zeilen) {
                    List<Object> lineData = new ArrayList<>();
                    String[] lineSplit = zeile.split("\\$\\?");

                    for (int column = 0; column < lineSplit.length; column++) {
                        String value = lineSplit[column];
                        String patientId = lineSplit[0];

                        // A non-numeric patient number throws NumberFormatException, which is not
                        // caught here and reaches done() as an ExecutionException.
                        if (column == 0 && !value.isEmpty()) {
                            lineData.add(Integer.parseInt(value));
                        } //Ersetzt den Schein-Index durch die Schein-Bezeichnung des jeweiligen Patienten
                        else if (column == 6 && !value.isEmpty()) {
                            // Reloads only in multi-patient mode and only when the row's patient
                            // differs from the one the map was built for, so consecutive rows of
                            // one patient share one server call.
                            if (RadiologieLeistung.evaClient.getPatientID() <= 0 && !scheinMap.get("patientId").equals(patientId)) {
                                scheinMap = createScheinMap(patientId);
                            }

                            // An index missing from the map yields a null cell.
                            lineData.add(scheinMap.get(value));
                        } //Überweisender Arzt aus dem Schein, sonst der gelieferte Wert
                        else if (column == 7) {
                            // The lookup uses the raw field 6 value, so it matches only keys in
                            // the form createScheinMap produced, such as "4", "PR2" or "BG".
                            String arzt = scheinArztMap.get(lineSplit[6]) != null ? scheinArztMap.get(lineSplit[6]) : value;
                            lineData.add(arzt);
                        } else {
                            lineData.add(value);
                        }
                    }

                    dataList.add(lineData);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            RadiologieLeistung.evaClient.getLogger().log(Level.SEVERE, null, ex);
            // Rethrown after logging so that get() in done() fails and the failure dialog is
            // shown.
            throw ex;
        }

        // Rows can differ in length, since each holds as many cells as its line had fields.
        Object[][] dataArray = new Object[dataList.size()][];

        for (int i = 0; i < dataList.size(); i++) {
            List<Object> row = dataList.get(i);

            dataArray[i] = row.toArray(new Object[row.size()]);
        }

        // Eleven names; Index is the last and is hidden from view in done().
        String[] columnNames = {"PNR", "Patientenname", "BS", "Abt.", "RNR", "Datum", "Schein", "Ü. Arzt", "Gruppe", "Leistung", "Index"};

        RLVAuswahlTableModel tableModel = new RLVAuswahlTableModel(dataArray, columnNames);

        return tableModel;
    }

    @Override
    protected void done() {
        try {
            if (!isCancelled()) {
                RLVAuswahlTabelle auswahlTabelle = new RLVAuswahlTabelle(get());

                // Column 10 is removed only from the view's column model, so the Index values
                // remain in the table model.
                auswahlTabelle.removeColumn(auswahlTabelle.getColumnModel().getColumn(10));

                firePropertyChange("RESULT", this, auswahlTabelle);
            } else {
                firePropertyChange("CANCELED", this, 1);
            }
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            RadiologieLeistung.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            // Errors also fire CANCELED, so listeners handle failure the same way as cancellation,
            // and the user additionally gets the load-failed message.
            firePropertyChange("CANCELED", this, 1);
            EvaOkDialog.getInstance(RadiologieLeistung.evaClient).showDialog(RadiologieLeistung.evaClient.getMainPanel(), null, 2, "Radiologie Leistungen", "Laden fehlgeschlagen", "Die Radiologieleistungen konnten nicht geladen werden.");
        }
    }

    /**
     * Parses up to three sections separated by "$SPLIT?": Kassen Scheine, PR Scheine and BG
     * Scheine. Each section lists entries separated by ";", and each entry holds number, label and
     * an optional doctor separated by "$?".
     */
    private Map<String, String> createScheinMap(String patientID) {
        Map<String, String> map = new HashMap<>();
        // Reset first, so a failed server call leaves an empty doctor map and a label map holding
        // only patientId.
        scheinArztMap = new HashMap<>();

        String command = "W $$getScheine^RLV2(" + patientID + ")";
        map.put("patientId", patientID);

        try {
            String returnString = RadiologieLeistung.evaClient.getEVAConnector().executeCommand(RadiologieLeistung.evaClient.getUCI(), command);
            String[] scheine = returnString.split("\\$SPLIT\\?");

            String[] kassenScheine = scheine[0].split(";");

            for (String kassenschein : kassenScheine) {
                if (!kassenschein.isEmpty()) {
                    String[] scheinSplit = kassenschein.trim().split("\\$\\?");
                    
                    if (scheinSplit.length > 1) {
                        // Numbers above 1 are shifted by 2, so Schein 1 keeps key "1" while Schein
                        // 3 is stored under "5".
                        int scheinNr = Integer.parseInt(scheinSplit[0].trim());
                        if (scheinNr > 1) {
                            scheinNr = scheinNr + 2;
                        }

                        String scheinItem = scheinSplit[1].trim();

                        // The doctor is recorded even when the label contains "gültig nur bis
                        // zum", although such labels are left out of the label map below.
                        if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                            scheinArztMap.put(String.valueOf(scheinNr), scheinSplit[2].trim());
                        }

                        if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                            map.put(String.valueOf(scheinNr), scheinItem);
                        }
                    }
                }
            }

            if (scheine.length > 1) {
                String[] prScheine = scheine[1].split(";");
                
                for (String prSchein : prScheine) {
                    if(!prSchein.isEmpty()) {
                        String[] scheinSplit = prSchein.trim().split("\\$\\?");
                    
                        if (scheinSplit.length > 1) {
                            String scheinNummer = scheinSplit[0].trim();
                            String scheinItem = scheinSplit[1].trim();

                            if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                                // PR number 1 maps to plain "PR" and other numbers are appended,
                                // so 2 gives "PR2".
                                scheinArztMap.put("PR" + ((scheinNummer.equals("1") ? "" : scheinNummer)), scheinSplit[2].trim());
                            }

                            if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                                map.put("PR" + ((scheinNummer.equals("1") ? "" : scheinNummer)), scheinItem);
                            }
                        }
                    }
                }
            }

            if (scheine.length > 2) {
                String[] bgScheine = scheine[2].split(";");
                
                for (String bgSchein : bgScheine) {
                    if(!bgSchein.isEmpty()) {
                        String[] scheinSplit = bgSchein.trim().split("\\$\\?");
                    
                        if (scheinSplit.length > 1) {
                            // BG entries ignore their number field, so every BG Schein shares the
                            // single key "BG".
                            String scheinItem = scheinSplit[1].trim();

                            if (!scheinItem.isEmpty() && scheinSplit.length > 2 && !scheinSplit[2].trim().isEmpty()) {
                                // The doctor and the label always go under "BG". With several BG
                                // Scheine, the last one listed wins.
                                scheinArztMap.put("BG", scheinSplit[2].trim());
                            }

                            if (!scheinItem.isEmpty() && !scheinItem.contains("gültig nur bis zum")) {
                                map.put("BG", scheinItem);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            RadiologieLeistung.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

        return map;
    }
}
