package de.dalredor.EVAClient.module.notfall.tools;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Repräsentiert einen Globalknoten ^NFDMDATA in einer M-Datenbank.
 *
 */
public final class MGlobal {

    /**
     * The logger is static. Every constructor that takes a client replaces it for all instances.
     */
    private static Logger LOGGER;
    private EVAConnector evaConnector;
    private String evaUci;

    /**
     * The connector and UCI stay null here. Patient number, date and time start as "" from the
     * initializer blocks.
     */
    public MGlobal() {
    }

    public MGlobal(EVAClientInterface evaClient) {
        MGlobal.LOGGER = evaClient.getLogger();
        this.evaConnector = evaClient.getEVAConnector();
        this.evaUci = evaClient.getUCI();
        // The initializer blocks run before this constructor body, even though they appear later
        // in the file. This assignment therefore overrides the initial "".
        this.patientNumber = String.valueOf(evaClient.getPatientID());
    }

    /**
     * Setzt die Patientennummer unter der der Knoten angelegt werden soll
     * @param number Pateintennummer
     */

    public void setPatientNumber(String number) {
        this.patientNumber = number;
    }

    /**
     * Getter für die PatientenID im ^NFDMDATA Global.
     *
     * @return String mit der Patienten ID
     */
    public String getPatientNumber() {
        return this.patientNumber;
    }

    public void setState(String newState) {
        state = newState;
    }

    public String getState() {
        return state;
    }

    /**
     * Setter für das Datum, mit dem diese Version der Datei gespeichert wurde.
     *
     * @param newDatum Datum
     */
    public void setDatum(String newDatum) {
        datum = newDatum;
    }

    /**
     * Setzt die Uhrzeit des {@code ^NFDMDATA} Globalen.
     *
     * @param newTime Uhrzeit
     */
    public void setZeit(String newTime) {
        time = newTime;
    }

    /**
     * Getter für die Uhrzeit der Datei.
     *
     * @return Uhrzeit als String
     */
    public String getZeit() {
        return time;
    }

    /**
     * Gibt das Datum zurück mit dem die Datei mit der aktuellen Version
     *
     * @return datum Datum der Datei in der aktuellen Version
     */
    public String getDatum() {
        return datum;
    }

    /**
     * Fügt einen HistoriEinträg hinzu, welcher Informationen über die Änderungen an einer entsprechenden Datei enthält
     *
     * @param historyEntry Historieneintrag
     */
    public void addHistory(String historyEntry) {
        this.history.add(historyEntry);
    }

    /**
     * Getter für die Historie des Datensatzes, mit der die Versions sowie Zustandsgeschichte einsehbar ist
     *
     * @return history ArrayList mit allen Historieneinträgen
     */
    public ArrayList<String> getHistory() {
        // This returns the live list, so changes by the caller affect this object.
        return this.history;
    }

    /**
     * Fügt einen Eintrag mit einem Key (multikey) und einem Wert an diesem Key in die globalNFDM HashMap ein.
     *
     * @param multiKey Schlüssel
     * @param value    Wert des Schlüssels.
     */
    public void addEntryToGlobal(String multiKey, String value) {
        // The first value stored under a key wins. Later calls with the same key are ignored.
        if (!this.globalNFDM.keySet().contains(multiKey)) {
            this.globalNFDM.put(multiKey, value);
        }
    }

    /**
     * Fügt einen Eintrag ein, dessen Wert in Pakete der angegebenen Länge aufgeteilt wird.
     * @param multiKey Schlüssel
     * @param value    Wert des Schlüssels.
     * @param packetSize welche Länge sollen die Pakete im Global haben
     */
    void addEntryToGlobalSplit(String multiKey, String value, int packetSize) {
        ArrayList<String> splittedValue = new ArrayList<>();
        // The guard checks multiKey itself, which this method never stores. A repeated call
        // therefore overwrites the numbered parts again.
        if (!this.globalNFDM.keySet().contains(multiKey)) {
            String part = "";
            int size = value.length();
            // With 600 characters and a packet size of 256, the loop runs 0..2 and stores parts of
            // 256, 256 and 88 characters under ",1" to ",3". With 512 characters, the third part
            // is empty and skipped. An empty value stores nothing. A packet size of 0 throws
            // ArithmeticException.
            int numberOfPackets = (size / packetSize);
            int endIndex;
            int beginIndex;
            for (int iCounter = 0; iCounter <= numberOfPackets; iCounter++) {
                beginIndex = packetSize * (iCounter);
                endIndex = packetSize * (iCounter + 1);

                if (endIndex > size) {
                    endIndex = size;
                }
                part = value.substring(beginIndex, endIndex);
                if (!part.isEmpty()) {
                    // jedes Paket hat packetSize Zeichen, das letzte ggf. weniger; leere Pakete werden übersprungen
                    splittedValue.add(part);
                }
            }

            if (!splittedValue.isEmpty()) {
                for (int iCounter = 0; iCounter < splittedValue.size(); iCounter++) {
                    this.globalNFDM.put(multiKey + "," + (iCounter + 1), splittedValue.get(iCounter));
                }
            }
        }
    }

    public void printKeys() {
        //debug method
        System.err.println("======================================");
        // Writes every key and value to standard error.
        for (String key : this.globalNFDM.keySet()) {
            String message = MessageFormat.format("KEY {0}\t{1}", key, this.globalNFDM.get(key));
            System.err.println(message);
        }
        System.err.println("======================================");
    }

    public String restore(String part) {
        // Lookups only match keys built in exactly this format: patientNumber,"datum","time",part,
        // for example 4711,"yyyy-MM-dd","13:45:00",BASE64.
        String key = MessageFormat.format("{0},\"{1}\",\"{2}\",{3}", this.patientNumber, this.datum, this.time, part);
        return this.globalNFDM.get(key);
    }

    private final HashMap<String, String> globalNFDM;
    private String patientNumber;
    private final ArrayList<String> history;

    private String datum;
    private String time;
    private String state;

    {
        this.patientNumber = "";
        this.datum = "";
        this.time = "";
    }

    {
        this.globalNFDM = new HashMap<>();
    }

    {
        this.history = new ArrayList<>();
    }
}
