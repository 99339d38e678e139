package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.ReportDataForm;
import de.dalredor.EVAClient.module.krebsregister.persistence.Meldefrist;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helferklasse für die Meldefrist Berechnung
 *
 */
public class MeldefristHelper {

    //Das Objekt soll als Singleton ausgeführt werden
    private static MeldefristHelper instance = null;
    /**
     * This is set once by registerEvaClient. Both load methods dereference it directly, so it must
     * be registered before the first load.
     */
    private EVAClientInterface evaClient = null;

    private List<Meldefrist> meldefristList;
    private List<KRMDataProfile> melderList;

    private MeldefristHelper() {
    }

    /**
     * Liefert das Objekt des Singleton
     *
     * @return
     */
    public static MeldefristHelper getInstance() {
        if (instance == null) {
            instance = new MeldefristHelper();
        }
        return instance;
    }

    /**
     * Übernimmt das Objekt des EVA Hauptprogramms.
     *
     * @param evaClient
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        // Only the first registration is kept.
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Lädt die Meldefristen in eine Liste
     */
    public void loadMeldefrist() {
        try {
            // The list is replaced before the remote call. After a failure it stays empty, so
            // calcMeldefrist loads again on its next call.
            meldefristList = new ArrayList<>();
            // Each key under Meldefrist is a KV number whose children KV, TYP and WERT fill one
            // entry.
            Globals globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMPRM", 2, new String[]{"Meldefrist"});
            Set<Entry<String, GlobalMap>> tmp = globals.getGlobalMap().getGlobalMap().entrySet();
            Iterator it = tmp.iterator();

            while (it.hasNext()) {
                Map.Entry<String, GlobalMap> entry = (Entry<String, GlobalMap>) it.next();
                String key = entry.getKey();
                GlobalMap map = entry.getValue();

                Meldefrist meldefrist = new Meldefrist();
                meldefrist.setKvnr(key);
                meldefrist.setKvname(map.get("KV").getValue().getValue());
                meldefrist.setType(map.get("TYP").getValue().getValue());
                meldefrist.setValue(map.get("WERT").getValue().getValue());

                meldefristList.add(meldefrist);
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Anhand der KVNR wird die Meldefrist für ein Objekt des Plugins ermittelt
     *
     * @param kvnr
     * @return Meldefrist als String formatiert oder leerer String
     */
    public String calcMeldefrist(String kvnr) {
        String returnValue = "";
        String type = "";
        String value = "";
        Date date = new Date();

        // The list is loaded lazily, and loading is retried whenever the last load produced no
        // entries.
        if (meldefristList == null || meldefristList.size() == 0) {
            loadMeldefrist();
        }

        //Anhand der KV Nummer wird in der Liste der Meldefristen nach dem 
        //passenden Eintrag gesucht, welche die Kriterien für die Berechnung 
        //beinhaltet (Type, Wert)
        for (Meldefrist entry : meldefristList) {
            // The first entry with this KV number wins. A null kvnr never matches and yields the
            // empty string.
            if (entry.getKvnr().equals(kvnr)) {
                type = entry.getType();
                value = entry.getValue();
                break;
            }
        }

        // With no matching entry, or with an empty type or value, the result is the empty string.
        if (!type.isEmpty() && !value.isEmpty()) {
            Calendar calender = new GregorianCalendar();
            calender.setTime(date);

            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            DateFormat df2 = new SimpleDateFormat("yyyy");

            int quartal;

            switch (type) {
                case "WOCHE":
                    // The value is an offset in weeks from today: 2 on 10.01.2024 gives
                    // 24.01.2024. A non-numeric value throws NumberFormatException.
                    calender.add(Calendar.DATE, Integer.parseInt(value) * 7);
                    date.setTime(calender.getTime().getTime());
                    returnValue = df.format(date);
                    break;
                case "MONAT":
                    //Addiere zum aktuellen Datum den Offset in Monaten
                    calender.add(Calendar.MONTH, Integer.parseInt(value));
                    date.setTime(calender.getTime().getTime());
                    returnValue = df.format(date);
                    break;
                // The stored value is ignored here, and the result is always the next quarter.
                // Calendar.MONTH is 0-based, so May (4) is quarter 2 and gives "Q3/2024". November
                // (10) is quarter 4 and gives "Q1" of the next year.
                case "QUARTAL":
                    //Berechne anhand des aktuellen Datums das Quartal (1-4)
                    quartal = (calender.get(Calendar.MONTH) / 3) + 1;

                    if (quartal == 4) { //Quartal 4 -> Spezialfall
                        //Nehme das nächste Jahr
                        calender.add(Calendar.YEAR, +1);
                        date.setTime(calender.getTime().getTime());
                        //Offset des nächsten Quartals ist 1
                        returnValue = "Q" + 1 + "/" + df2.format(date);
                    } else { //Alle anderen Quartale: das nächste Quartal im selben Jahr
                        returnValue = "Q" + (quartal + 1) + "/" + df2.format(date);
                    }
                    break;
                case "SONSTIGE":
                    // The stored text is returned unchanged, with no date calculation.
                    returnValue = value;
                    break;
                default: //unbekannter Fall, Meldefrist leeren
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Lädt die Profile aus dem MUMPS
     */
    private void loadMelder() {
        melderList = new ArrayList<>();
        String profilesData;
        try {
            profilesData = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getDataProfiles^KRMDATA");
        } catch (MumpsExecuteException | RemoteException e) {
            // On failure the list stays empty, not null.
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Profile", e.getMessage(), false);
            return;
        }
        if (profilesData.isEmpty()) {
            return;
        }

        // Profiles are separated by the ASCII record separator and fields by the unit separator.
        String[] profiles = profilesData.split("\u001e");
        for (String i : profiles) {
            // The limit of -1 keeps trailing empty fields, so a profile whose last values are
            // empty still has 20 fields.
            final String[] strings = i.split("\u001f", -1);
            // Profiles with any other field count are logged and skipped, so the KRMDataProfile
            // constructor never throws here.
            if (strings.length != 20) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Auslesen der Profile", null, false);
                continue;
            }
            melderList.add(new KRMDataProfile(strings));
        }
    }

    /**
     * Lädt alle KRMDataProfiles aus dem MUMPS und gibt diese als Liste zurück.
     *
     * @return Liste mit KRMDataProfiles
     */
    public List<KRMDataProfile> getKRMDataProfiles() {
        // The profiles are reloaded on every call into a new list. Lists returned earlier are not
        // changed.
        loadMelder();
        return melderList;
    }
}
