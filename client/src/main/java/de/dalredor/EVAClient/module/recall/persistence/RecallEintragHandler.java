package de.dalredor.EVAClient.module.recall.persistence;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Kontaktmethode;
import de.dalredor.EVAClient.module.recall.util.Recalleintrag;
import de.dalredor.EVAClient.module.recall.util.Status;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Interface, das alle Methoden zum Laden der Recalleinträge bereitstellt
 *
 */
public interface RecallEintragHandler {
    
    /**
     * Wandelt einen Horolog-String in ein LocalDateTime um; gibt null zurück, wenn der String leer ist
     */
    private static LocalDateTime getLocalDateTimeFromHorolog(String horolog) {
        // An empty string gives null. The Calendar is converted using the system default time
        // zone.
        if (!horolog.isEmpty()) {
            Calendar horologToDate = MumpsHelper.getCalendarFromHorolog(horolog);
            return horologToDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        return null;
    }
    
    /**
     * Methode, die alle Recalleinträge zur übergebenen Patienten-ID zurückgibt
     * Durch GETALL^RECALL($ID) werden alle Recall-Einträge für den Patienten mit der übergebenen ID zurückgegeben; für jeden Eintrag
     * befindet sich im Rückgabstring eine Zeile, und jeder Eintrag besteht aus 10 Werten, die durch $& von einander getrennt sind 
     *
     * @param patientID    die Patient-ID, für die alle Recall-Einträge geladen werden sollen
     * 
     * @return ArrayList aller Recall-Einträge, die zur Patient-ID gehören
     */
    static ArrayList<Recalleintrag> getRecallEntriesForPatient(long patientID) {
        ArrayList<Recalleintrag> recallEintraege = new ArrayList<>();
                
        String cmd = "W $$GETALL^RECALL(" + patientID + ")";
        try {
            //return value: eine Zeile pro Recall-Eintrag, 10 Properties pro "Zeile"
            String answer = Recall.evaConnector.executeCommand(Recall.uci, cmd);
            // Entries are separated by CRLF.
            String[] entries = answer.split("\r\n");
            for (String entry : entries) {
                if (entry.isEmpty()) {
                    continue;
                }
                String[] properties = entry.split("\\$\\&");
                
                // A non-numeric recall ID becomes 0.
                int recallID = 0;
                if (NumberUtils.isCreatable(properties[0])) {
                    recallID = Integer.parseInt(properties[0]);
                }
                LocalDateTime erstellDatum = getLocalDateTimeFromHorolog(properties[1]);
                String recallArt = properties[2];
                LocalDateTime faelligkeitsDatum = getLocalDateTimeFromHorolog(properties[3]);
                String bemerkung = properties[4];
                LocalDateTime zugeordneterTermin = getLocalDateTimeFromHorolog(properties[5]);
                LocalDateTime letzteKontaktaufnahme = getLocalDateTimeFromHorolog(properties[6]);
                // A non-numeric attempt count becomes 0.
                int kontaktaufnahmeVersuche = 0;
                if (NumberUtils.isCreatable(properties[7])) {
                    kontaktaufnahmeVersuche = Integer.parseInt(properties[7]);
                }
                // A status text that matches no Status value stays DEFAULT.
                Status status = Status.DEFAULT;
                for (Status s : Status.values()) {
                    if (s.getStatusText().equals(properties[8])){
                        status = s;
                        break;
                    }
                }
                Kontaktmethode kontaktmethode = Kontaktmethode.DEFAULT;
                // The loop does not stop at a match, so if several texts are equal, the last
                // matching value is used. A text with no match stays DEFAULT.
                for (Kontaktmethode k : Kontaktmethode.values()) {
                    if (k.getKontaktMethodeText().equals(properties[9])){
                        kontaktmethode = k;
                    }
                }
                // Patient ID and recall ID joined by "_". For example, patient 4711 with recall 3
                // gives "4711_3".
                String primaryID = Long.toString(patientID) + "_" + recallID;
                
                // The name ("Nachname, Vorname") and the birth date are read from the patient
                // record for each entry.
                EVAPatient patient = new EVAPatient(Recall.evaConnector, Recall.uci, patientID);
                String name = patient.getNachname() + ", " + patient.getVorname();
                LocalDateTime geburtsDatum = patient.getGeburtsdatum().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                Recalleintrag eintrag = new Recalleintrag(primaryID, patientID, recallID, erstellDatum, faelligkeitsDatum, letzteKontaktaufnahme, zugeordneterTermin, recallArt, bemerkung, kontaktaufnahmeVersuche, status, kontaktmethode, bemerkung, name, geburtsDatum);
                recallEintraege.add(eintrag);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "Recalleinträge von Patient " + patientID + " konnten nicht geladen werden.", ex);
        }
        return recallEintraege;
    }
}
