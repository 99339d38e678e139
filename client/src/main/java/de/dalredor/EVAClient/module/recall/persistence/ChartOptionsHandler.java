package de.dalredor.EVAClient.module.recall.persistence;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.ChartOptionData;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAClient.module.recall.util.ZeitraumFilter;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Interface, das alle Methoden zum Laden und Abspeichern der Recallchart-Einstellungen bereitstellt
 * Die Einstellungen für die dargestellten Daten der Diagramme (z.B. die angezeigten Recallgruppen) werden in der Datenbank gespeichert.
 *
 */
public interface ChartOptionsHandler {

    /**
     * Führt den Befehl zum Speichern der Recallgruppen-Einstellungen in der Datenbank aus
     *
     * @param recallArtenEinstellungen    TreeMap aus Bezeichnungen und Aus/An-Status der Recallgruppen 
     * @return gibt false zurück, wenn keine Einstellung gespeichert werden konnte
     */
    public static boolean safeRecallartenEinstellungen(TreeMap<String, Boolean> recallArtenEinstellungen) {
        boolean successful = false;
        // Prefix shared by all calls. For the entry ("Kontrolle", true) the full command reads W
        // $$setRecallArtenFilter^RECALLCHARTS("<EIO>","Kontrolle",1).
        String cmd = "W $$setRecallArtenFilter^RECALLCHARTS(\""
                + Recall.evaClient.getEIO() 
                + "\",\"";
        // Double quotes in the name are doubled because the name is placed inside a MUMPS string
        // literal. For example, A"B becomes A""B.
        Iterator<Entry<String, Boolean>> iterator = recallArtenEinstellungen.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Boolean> entry = iterator.next();
            //Anführungszeichen für den MUMPS-String verdoppeln
            String name = entry.getKey().replace("\"", "\"\"");
            // The on/off state is sent as 1 or 0.
            int isSet = (entry.getValue()) ? 1 : 0;
            String prm = cmd + name + "\"," + isSet + ")";
            try {
                Recall.evaConnector.executeCommand(Recall.uci, prm);
                successful = true;
            } catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, "Speichern der Diagramm-Einstellungen der Recallarten fehlgeschlagen.", ex);
            }
        }
        return successful;
    }
    
    /**
     * Führt den Befehl zum Speichern der Zeitraum-Filter-Einstellungen in der Datenbank aus
     *
     * @param zeitraumEinstellungen    TreeMap aus Bezeichnungen und Aus/An-Status der Zeiträume
     * @return gibt false zurück, wenn keine Einstellung gespeichert werden konnte
     */
    public static boolean safeZeitraumEinstellungen(TreeMap<ZeitraumFilter, Boolean> zeitraumEinstellungen) {
        boolean successful = false;
        String cmd = "W $$setZeitraumFilter^RECALLCHARTS(\""
                + Recall.evaClient.getEIO() 
                + "\",\"";
        Iterator<Entry<ZeitraumFilter, Boolean>> iterator = zeitraumEinstellungen.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ZeitraumFilter, Boolean> entry = iterator.next();
            String name = entry.getKey().getDbLabel();
            int isSet = (entry.getValue()) ? 1 : 0;
            String prm = cmd + name + "\"," + isSet + ")";
            try {
                Recall.evaConnector.executeCommand(Recall.uci, prm);
                successful = true;
            } catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, "Speichern der Diagramm-Einstellungen der ausgewählten Zeiträume fehlgeschlagen.", ex);
            }
        }
        return successful;
    }
    
    /**
     * Führt den Befehl zum Speichern der Einstellungen für das Darstellungsverhalten der Diagramme in der Datenbank aus
     *
     * @param viewEinstellungen    TreeMap aus Bezeichnungen und Aus/An-Status der einzelnen Views
     * @return gibt false zurück, wenn keine Einstellung gespeichert werden konnte
     */
    public static boolean safeViewEinstellungen(TreeMap<String, Boolean> viewEinstellungen) {
        boolean successful = false;
        String cmd = "W $$setUIFilter^RECALLCHARTS(\""
                + Recall.evaClient.getEIO() 
                + "\",\"";
        Iterator<Entry<String, Boolean>> iterator = viewEinstellungen.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Boolean> entry = iterator.next();
            String name = entry.getKey();
            int isSet = (entry.getValue()) ? 1 : 0;
            String prm = cmd + name + "\"," + isSet + ")";
            try {
                Recall.evaConnector.executeCommand(Recall.uci, prm);
                successful = true;
            } catch (RemoteException | MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, "Speichern der Einstellungen zur Darstellung des Diagramms fehlgeschlagen.", ex);
            }
        }
        return successful;
    }
    
    
    /**
     * Lädt die Recallarten-Einstellungen des eingeloggten Users aus der Datenbank
     *
     * @return ausgewählte Recallarten
     */
    public static String[] getRecallartenEinstellungen() {
        String[] recallartenEinstellungen = new String[0];
        String cmd = "W $$getRecallArtenFilter^RECALLCHARTS("
                + Recall.evaClient.getEIO()
                + ")";
        // An empty answer, including the case where the call failed, returns an empty array.
        String answer = "";
        try{
            answer = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "Diagramm-Einstellungen zu den ausgewählten Recallarten konnten nicht geladen werden.", ex);
        }

        if (!answer.isEmpty()) {
            switch (answer) {
                //Fehler: es fehlen Übergabeparameter
                case "1":
                    Recall.evaClient.getLogger().log(Level.WARNING, "Beim Laden der Recallarten-Filter-Einstellungen ist ein Fehler aufgetreten: es fehlen Übergabeparameter.");
                    break;
                // "2" means no setting is stored, so every recall type known in the database is
                // selected.
                case "2":
                    //alle bisherigen Recallarten als Standard setzen (d.h. alle Recallarten werden als Standard angezeigt)
                    TreeMap<String, TreeMap<String, Integer>> allRecallTypes = DBHandler.getAllKts();
                    recallartenEinstellungen = new String[allRecallTypes.size()];
                    int i = 0;
                    for (Map.Entry<String, TreeMap<String, Integer>> entry : allRecallTypes.entrySet()) {
                        recallartenEinstellungen[i] = entry.getKey();
                        i++;
                    }
                    break;
                default:
                    // Only the first "$&" is removed before splitting. For example, "$&A$&B" gives
                    // {"A", "B"}.
                    recallartenEinstellungen = (answer.replaceFirst("\\$\\&", "")).split("\\$\\&");
                    break;
            }
        }
        return recallartenEinstellungen;
    }
    
    
    /**
     * Lädt die Auswahl der Datumsfilter des eingeloggten Users aus der Datenbank
     * 
     * @return ausgewählte Zeiträume
     */
    public static ZeitraumFilter[] getZeitraumEinstellungen() {
        ArrayList<ZeitraumFilter> zeitraumEinstellungen = new ArrayList<>();
        String cmd = "W $$getZeitraumFilter^RECALLCHARTS("
                + Recall.evaClient.getEIO()
                + ")";
        // An empty answer, including the case where the call failed, returns an empty array.
        String answer = "";
        try{
            answer = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "Diagramm-Einstellungen zu den ausgewählten Zeiträumen konnten nicht geladen werden.", ex);
        }

        if (!answer.isEmpty()) {
            switch (answer) {
                //Fehler: es fehlen Übergabeparameter
                case "1":
                    Recall.evaClient.getLogger().log(Level.WARNING, "Beim Laden der Zeitraum-Filter-Einstellungen ist ein Fehler aufgetreten: es fehlen Übergabeparameter.");
                    break;
                case "2":
                    //Standard-Zeiträume setzen
                    zeitraumEinstellungen.add(ZeitraumFilter.PAST);
                    zeitraumEinstellungen.add(ZeitraumFilter.TODAY);
                    zeitraumEinstellungen.add(ZeitraumFilter.THIS_WEEK);
                    zeitraumEinstellungen.add(ZeitraumFilter.THIS_MONTH);
                    break;
                default:
                    String[] chosenTimeFrames = answer.split("\\$\\&");
                    // Splitting "$&" alone gives a zero-length array, so nothing is added.
                    if (chosenTimeFrames.length>0) {
                        // The result follows the order of ZeitraumFilter.values(), not the order
                        // in the answer. Labels that match no filter are ignored, and the contains
                        // check keeps a repeated label from adding its filter twice.
                        for (ZeitraumFilter filter : ZeitraumFilter.values()) {
                            for (String s : chosenTimeFrames) {
                                if (!zeitraumEinstellungen.contains(filter) && s.equals(filter.getDbLabel())) {
                                zeitraumEinstellungen.add(filter);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        //convert ArrayList to simple array
        ZeitraumFilter[] zeitraumFilters = new ZeitraumFilter[zeitraumEinstellungen.size()];
        if (!zeitraumEinstellungen.isEmpty()) {
            int i = 0;
            for (ZeitraumFilter filter : zeitraumEinstellungen) {
                zeitraumFilters[i] = filter;
                i++;
            }
        }
        return zeitraumFilters;
    }
    
    /**
     * Lädt die Einstellungen zur UI-Darstellung des eingeloggten Users aus der Datenbank
     * 
     * @return ausgewählte UI-Filter
     */
    public static TreeMap<String, Boolean> getUIEinstellungen() {
        //Default: Alle UI-Filter auf "false" setzen, um später nur vorliegende Einträge "true" zu setzen
        TreeMap<String, Boolean> uiEinstellungen = new TreeMap<>();
        String[] uiOptionList = ChartOptionData.getUIOptions();
        for (String s : uiOptionList) {
            uiEinstellungen.put(s, false);
        }
        
        String cmd = "W $$getUIFilter^RECALLCHARTS("
                + Recall.evaClient.getEIO()
                + ")";
        String answer = "";
        try{
            answer = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "Einstellungen zur Darstellung des Diagramms konnten nicht geladen werden.", ex);
        }

        if (!answer.isEmpty()) {
            // On an empty answer, or on "1" or "2", all options stay false.
            switch (answer) {
                //Fehler: es fehlen Übergabeparameter
                case "1":
                    Recall.evaClient.getLogger().log(Level.WARNING, "Beim Laden der UI-Filter-Einstellungen ist ein Fehler aufgetreten: es fehlen Übergabeparameter.");
                    break;
                case "2":
                    //alle UI-Filter bleiben als Standard deaktiviert
                    break;
                default:
                    String[] chosenUIFilter = answer.split("\\$\\&");
                    if (chosenUIFilter.length>0) {
                        // A name from the answer that is not in ChartOptionData.getUIOptions() is
                        // still added, with the value true.
                        for (String s : chosenUIFilter) {
                            uiEinstellungen.remove(s);
                            uiEinstellungen.put(s, true);
                        }
                    }
                    break;
            }
        }
        
        return uiEinstellungen;
    }
}
