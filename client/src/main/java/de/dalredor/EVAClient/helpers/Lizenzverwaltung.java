package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Diese Klasse stellt Methoden bereit, um das Vorhandensein von bestimmten Lizenzen abzurufen.
 *
 */
public class Lizenzverwaltung {
   /**
    * Die Struktur ist die folgende:
    *
    *    HashMap<
    *       UCI, HashMap<
    *          License, Boolean
    *       >
    *    >
    *
    * Beispiel-Aufruf:
    *    licensesStatusMap.get("50.21").get(License.KIM)
    */
   private final static HashMap<String, HashMap<License, Boolean>> licensesStatusMap = new HashMap<>();

   /**
    * Diese Liste beinhaltet die {@link Lizenzverwaltung.License Lizenzen}, die zum Auslesen von Archivdokumenten erforderlich sind.
    */
   private final static ArrayList<License> archiveLicenses = new ArrayList<>(Arrays.asList( License.EVA_ARCHIV, License.EVA_ARCHIV_ERWEITERUNG_DICOM, License.EVA_ARCHIV_ERWEITERUNG_DICOM_WORKLIST_SERVER, License.EVA_ARCHIV_MIT_DICOM ));

   /**
    * Liste aller möglichen Lizenzen inkl. interner Bezeichnung und Anzeigename.
    */
   public enum License {
      // ID                                       Name der Lizenz
      AUTOMEDIC_MEDICATION_ORDER_CHAT    ("Softwarewartung Patienten App - Medikamentenbestellung + Chat", "automedic - Medikamentenbestellung und Chat"),
      EPA                                ("EVA-ePA"                                                        , "Elektronische Patientenakte (ePA)"),
      /**
       * These four archive constants are the entries of archiveLicenses, which checkLicense
       * queries together.
       */
      EVA_ARCHIV                         ("Archiv Programm"                                                , "EVA Archiv"),
      EVA_ARCHIV_ERWEITERUNG_DICOM       ("Archiv-Erweiterung DICOM"                                       , "EVA Archiv-Erweiterung DICOM"),
      EVA_ARCHIV_ERWEITERUNG_DICOM_WORKLIST_SERVER("EVA-DICOM Worklist Server"                              , "EVA DICOM-Worklist-Server"),
      EVA_ARCHIV_MIT_DICOM               ("Archiv-Program mit Dicom-Erweiterung"                           , "EVA Archiv mit DICOM-Erweiterung"),
      KIM                                ("KIM-Dienst"                                                     , "KIM"),
      KIM_EARZTBRIEF_VERSAND             ("KIM-eArztbrief Versand"                                         , "KIM eArztbrief-Versand"),
      KIM_COKOM                          ("KIM-Lizenz fuer die Cokom Emulation"                            , "KIM (CoKom)"),
      /**
       * Shares its display name with KIM_EARZTBRIEF_VERSAND; only the id tells the two apart.
       */
      KIM_COKOM_EARZTBRIEF_VERSAND       ("KIM-eArztbrief Versand fuer die Cokom Emulation"                , "KIM eArztbrief-Versand"),
      KIM_COKOM_EARZTBRIEF_EMPFANG       ("KIM-eArztbrief Empfang fuer die Cokom Emulation"                , "KIM eArztbrief-Empfang"),
      INA                                ("EVA-INA"                                                        , "COVID-19-Zertifikatsmodul (INA)"),
      IMPFDOC_NE                         ("ImpfDocNE"                                                      , "ImpfDocNE-Anbindung"),
      NFDM                               ("EVA-NFDM"                                                       , "Notfalldatenmanagement (NFDM)"),
      PAL_ANONYMISIERUNG                 ("Anonymisierung Versorgungsforschung"                            , "Anonymisierung für die Versorgungsforschung"),
      TI_GATEWAY_MAIN_BSNR               ("TI-Gateway: Hauptbetriebsstaette"                               , "TI-Gateway: Hauptbetriebsstätte"),
      TI_GATEWAY_SIDE_BSNR               ("TI-Gateway: Nebenbetriebsstaette"                               , "TI-Gateway: Nebenbetriebsstätte"),
      TI_GATEWAY_CARD_TERMINAL           ("TI-Gateway: Zusaetzliches Kartenterminal"                       , "TI-Gateway: Zusätzliches Kartenterminal"),
      ZEITERFASSUNG                      ("Zeiterfassung"                                                  , "Zeiterfassung");


      /**
       * The id is sent as the first argument of the MUMPS license call, so changing it changes
       * which license is queried.
       */
      private final String id;
      private final String name;

      License(String id, String name) {
         this.id = id;
         this.name = name;
      }

      /**
       * Liefert die interne Bezeichnung der Lizenz.
       *
       * @return Interne Bezeichnung der Lizenz
       */
      public String getID() {
         return this.id;
      }

      /**
       * Liefert den Anzeigenamen der Lizenz.
       *
       * @return Anzeigename der Lizenz
       */
      public String getName() {
         return this.name;
      }
   }

   /**
    * Prüft, ob die übergebene Lizenz für den angemeldeten Benutzer aktiv ist.
    *
    * @param evaClient EVAClient des angemeldeten Benutzers
    * @param license Lizenz, deren Status gefordert wird
    *
    * @return true, wenn die Lizenz aktiv ist
    */
   public static boolean isLicenseActive(EVAClientInterface evaClient, License license) {
      // Uses the client's own UCI and a cached status, and takes reprieves into account.
      return isLicenseActive(evaClient.getEVAConnector(), evaClient.getUCI(), license, false, false);
   }

   /**
    * Prüft, ob die übergebene Lizenz für den angemeldeten Benutzer aktiv ist.
    *
    * @param evaClient             EVAClient des angemeldeten Benutzers
    * @param license               Lizenz, deren Status gefordert wird
    * @param refreshLicenseStatus  true: Lizenzstatus wird neu geprüft (ansonsten kann ein Cache verwendet werden)
    *
    * @return true, wenn die Lizenz aktiv ist
    */
   public static boolean isLicenseActive(EVAClientInterface evaClient, License license, boolean refreshLicenseStatus) {
      return isLicenseActive(evaClient.getEVAConnector(), evaClient.getUCI(), license, refreshLicenseStatus, false);
   }

   /**
    * Prüft, ob die übergebene Lizenz für den angemeldeten Benutzer aktiv ist.
    *
    * @param evaConnector EVAConnector für den angemeldeten Benutzer
    * @param uci          UCI des angemeldeten Benutzers
    * @param license      Lizenz, deren Status gefordert wird
    *
    * @return true, wenn die Lizenz aktiv ist
    */
   public static boolean isLicenseActive(EVAConnector evaConnector, String uci, License license) {
      return isLicenseActive(evaConnector, uci, license, false, false);
   }

   /**
    * Prüft, ob die übergebene Lizenz für den angemeldeten Benutzer aktiv ist.
    *
    * @param evaConnector         EVAConnector für den angemeldeten Benutzer
    * @param uci                  Sie wollen unabhängig vom angemeldeten Benutzer testen ob eine Lizenz für ein gewisses UCI (bzw. Mandanten) aktiv ist.
    * @param license              Lizenz, deren Status gefordert wird
    * @param refreshLicenseStatus true: Lizenzstatus wird neu geprüft (ansonsten kann ein Cache verwendet werden)
    * @param ignoreReprieve       true: Reprieves ignorieren (Verfügbarkeit durch Ruhefrist ignorieren)
    *
    * @return true, wenn die Lizenz aktiv ist
    */
   public static boolean isLicenseActive(EVAConnector evaConnector, String uci, License license, boolean refreshLicenseStatus, boolean ignoreReprieve) {
      // The cache is static and shared by all callers. It has one inner map per UCI, created on
      // first use, and entries are never removed.
      if (!licensesStatusMap.containsKey(uci)) {
         // Map für des UCI anlegen
         licensesStatusMap.put(uci, new HashMap<License, Boolean>());
      }
      // The cache key is only UCI and license. A status cached with one ignoreReprieve value is
      // returned for the other unless refreshLicenseStatus is true.
      if (refreshLicenseStatus || !licensesStatusMap.get(uci).containsKey(license)) {
         // Lizenzstatus neu prüfen
         final Boolean licenseStatus = checkLicense(evaConnector, uci, license, ignoreReprieve);
         // Null means the query failed. Nothing new is cached for this license, so the next call
         // queries again.
         if (licenseStatus != null) {
            licensesStatusMap.get(uci).put(license, licenseStatus);
         return licenseStatus;
         }
         else {
            // Fehler (bereits im Log protokolliert)
            return false;
         }
      }
      else {
         // Lizenzstatus nutzen
         return licensesStatusMap.get(uci).get(license);
      }
   }

   /**
    * Diese Methode ruft den Status der übergebenen Lizenz über MUMPS ab.
    *
    * Wird eine inaktive Archivlizenz übergeben, so fordert diese Methode zusätzlich {@link Lizenzverwaltung#archiveLicenses alle Archivlizenzen} ab.
    * Ist eine übergeordnete Archivlizenz aktiv, so werden die darin enthaltenen Lizenzen ebenfalls als aktiv gespeichert.
    *
    * @param evaConnector         EVAConnector für den angemeldeten Benutzer
    * @param uci                  Sie wollen unabhängig vom angemeldeten Benutzer testen ob eine Lizenz für ein gewisses UCI (bzw. Mandanten) aktiv ist.
    * @param license              Lizenz, deren Status gefordert wird
    * @param ignoreReprieve       true: Reprieves ignorieren (Verfügbarkeit durch Ruhefrist ignorieren)
    *
    * @return true, wenn die Lizenz aktiv ist
    */
   private static Boolean checkLicense(EVAConnector evaConnector, String uci, License license, boolean ignoreReprieve) {
      // Returns null only on a failed call. The answer "1" counts as active and anything else as
      // inactive.
      try {
         boolean licenseStatus = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$isLicenseActive^LIZVER", new Object[]{ license.getID(), ignoreReprieve })).equals("1");

         // Lizenzstatus in der Map speichern
         licensesStatusMap.get(uci).put(license, licenseStatus);

         // Only an inactive archive license triggers the extra queries. Example: EVA_ARCHIV
         // inactive leads to three more MUMPS calls, four in total.
         if (!licenseStatus && archiveLicenses.contains(license)) {
            // Es soll der Status einer Archivlizenz abgerufen werden
            // Evtl. ist die gesuchte Lizenz ein "untergeordnetes" Archivprodukt -> Status aller "übergeordneten" Archivlizenzen auch prüfen

            // Status der restlichen "übergeordneten" Archivlizenzen abrufen
            for (License archiveLicense : archiveLicenses) {
               // Enum constants are singletons, so comparing references is enough here.
               if (archiveLicense != license) { // License#equals() wird bewusst nicht verwendet
                  // licenseStatus is overwritten here and ends up holding the last queried
                  // license, which is why the result is read from the map.
                  licenseStatus = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$isLicenseActive^LIZVER", new Object[] { archiveLicense.getID(), ignoreReprieve }) ).equals("1");

                  // Lizenzstatus in der Map speichern
                  licensesStatusMap.get(uci).put(archiveLicense, licenseStatus);
               }
            }

            /*
               Hierarchie der Archiv-Lizenzen:
               EVA_ARCHIV_MIT_DICOM enthält:
                  - EVA_ARCHIV
                  - EVA_ARCHIV_ERWEITERUNG_DICOM
               EVA_ARCHIV_ERWEITERUNG_DICOM_WORKLIST_SERVER enthält:
                  - EVA_ARCHIV_ERWEITERUNG_DICOM

               Darum: Status für untergeordnete Lizenzprodukte ebenfalls speichern
            */
            if (licensesStatusMap.get(uci).get(License.EVA_ARCHIV_MIT_DICOM)) {
               // A parent license overrides the child's own answer. If EVA_ARCHIV is false and
               // EVA_ARCHIV_MIT_DICOM is true, EVA_ARCHIV is cached and returned as true.
               licensesStatusMap.get(uci).put(License.EVA_ARCHIV, true);
               licensesStatusMap.get(uci).put(License.EVA_ARCHIV_ERWEITERUNG_DICOM, true);
            }
            if (licensesStatusMap.get(uci).get(License.EVA_ARCHIV_ERWEITERUNG_DICOM_WORKLIST_SERVER)) {
               licensesStatusMap.get(uci).put(License.EVA_ARCHIV_ERWEITERUNG_DICOM, true);
            }
         }

         return licensesStatusMap.get(uci).get(license); // Lizenzstatus aus Cache nutzen (`licenseStatus` könnte bei nicht-Archivlizenzen untergeordnete Lizenzen falsch beurteilen)
      }
      catch (MumpsExecuteException | RemoteException ex) {
         // Statuses stored before the exception stay in the cache, while the requested license may
         // have no entry.
         evaConnector.getLogger().log(Level.SEVERE, "Status der Lizenz konnte nicht abgerufen werden: " + license.getName(), ex);
         return null;
      }
   }
}
