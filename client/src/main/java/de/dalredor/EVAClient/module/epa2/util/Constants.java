/*
 * Holds the client's shared configuration and session state as static fields: date formatters, a
 * table of structured document types, file size limits, archive file extensions, connector and
 * timeout settings, current patient data and user preferences. Field initializers and the two
 * static blocks run once, in textual order, when the class is first loaded. That order fills the
 * extension list first, then reads the download and upload preferences. Most non-final fields
 * start at Java defaults and stay so until other code assigns them. Nested enums describe card
 * types, file support levels and telematics services with version-specific targets and endpoints.
 */
package de.dalredor.EVAClient.module.epa2.util;

import de.dalredor.EVAClient.module.epa2.enums.DownloadSettings;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.object.Aufrufkontext;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

public class Constants {
    /**
     * The download and upload defaults in the second static block read from this node, so it has
     * to be initialized above that block.
     */
    public static Preferences EPA_PREFERENCES = Preferences.userRoot().node("");
    public static Preferences KRM_PREFERENCES = Preferences.userRoot().node("");
    public static final String IHE_NAMESPACES = "";
    // Date/Time formatters
    public static final DateTimeFormatter germanDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public static final DateTimeFormatter germanTimeFormatterSeconds = DateTimeFormatter.ofPattern("");
    /**
     * Formats with two-digit day and month, a four-digit year and a 24-hour clock without seconds.
     */
    public static final DateTimeFormatter germanDateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    public static final DateTimeFormatter germanDateTimeFormatterSeconds = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    // for SOAP
    public static final DateTimeFormatter soapDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter soapDateTimeFormatter = DateTimeFormatter.ofPattern("");
    /**
     * Uses the same pattern as germanDateFormatter, but for java.util.Date values instead of
     * java.time types.
     */
    public static final SimpleDateFormat germanSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Uses only hyphens and an underscore, with no colons or spaces, so the output can go straight
     * into a file name.
     */
    public static final DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm");
    /**
     * Each row holds four strings: a URN identifier, a second column that is empty in every row, a
     * four-letter code and a MIME type.
     */
    public static final String[][] structuredDocumentsArray = {
            {"", "", "", ""},
            {"urn:gematik:ig:Medikationsplan:r3.1", "", "MEDI", "application/xml"},
            {"", "", "", ""},
            {"urn:gematik:ig:Notfalldatensatz:r3.1", "", "BESC", "application/xml"},
            {"urn:gematik:ig:DatensatzPersoenlicheErklaerungen:r3.1", "", "PATD", "application/xml"},
            {"urn:gematik:ig:Impfausweis:r4.0", "", "MEDI", "application/pkcs7-mime"},
            {"urn:gematik:ig:Mutterpass:r4.0", "", "GEBU", "application/pkcs7-mime"},
            {"urn:gematik:ig:KinderuntersuchungsheftUntersuchungen:r4.0", "", "BERI", "application/pkcs7-mime"},
            {"urn:gematik:ig:KinderuntersuchungsheftTeilnahmekarte:r4.0", "", "BESC", "application/pkcs7-mime"},
            {"urn:gematik:ig:KinderuntersuchungsheftNotizen:r4.0", "", "PATD", "application/pkcs7-mime"},
            {"urn:gematik:ig:Zahnbonusheft:r4.0", "", "ABRE", "application/pkcs7-mime"},
            {"urn:gematik:ig:VerordnungsdatensatzMedikation:r4.0", "", "MEDI", "application/fhir+xml"},
            {"urn:gematik:ig:Arbeitsunfähigkeitsbescheinigung:r4.0", "", "BESC", "application/pkcs7-mime"}
    };
    /**
     * Starts empty; no code in this class puts entries into it.
     */
    public static final HashMap<Code, HashMap<Mapping2.EPADocumentProperty, Code>> structuredDocuments = new HashMap<>();

    // The maximum file size for files checked in via EVA-Direct is 128 MB
    public static final int EVA_DIRECT_MAX_FILE_SIZE = 128 * 1024 * 1024;
    // This is the Maximum allowed size for single Documents
    public static final int MAX_FILE_SIZE = 10000000;
    /**
     * Lookups with contains are linear and case-sensitive, because this is a plain ArrayList of
     * strings.
     */
    public static final ArrayList<String> archiveSupportedFileExtensions = new ArrayList<>();

    static {
        // The suffixes come from the image readers that are registered at runtime, so the list can
        // differ between installations.
        archiveSupportedFileExtensions.addAll(Arrays.asList(ImageIO.getReaderFileSuffixes()));
        archiveSupportedFileExtensions.addAll(Arrays.asList("",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""));
    }

    public static final Color colorItemBackground = new Color(0xE0, 0xF8, 0xF7);
    public static final Color colorTableAlternating = new Color(0xF2, 0xF2, 0xF2);
    /**
     * Declared as a Boolean object, so it is null until assigned, and unboxing it before then
     * throws a NullPointerException.
     */
    public static Boolean licenseActive;
    public static String CONNECTOR_IP_ADDRESS;
    public static String CONNECTOR_MANUFACTURER;
    public static String CONNECTOR_PORT;
    public static String SERVICE_VERSIONS;
    public static boolean TLS_OBLIGATION;
    public static String TLS_CERTIFICATE_PATH;
    public static String PHRSERVICE_ENDPOINT;
    /**
     * These are defaults only; they are non-final so that other code can overwrite them at
     * runtime.
     */
    public static int TIMEOUT_MANAGEMENT = 60;
    public static int TIMEOUT_AD_HOC = 120;
    public static int TIMEOUT_DOCUMENT_SEARCH = 180;
    public static int TIMEOUT_DOCUMENT_DOWNLOAD = 240;
    public static int TIMEOUT_DOCUMENT_UPLOAD = 300;
    public static int TIMEOUT_TOKVNR = 10;
    public static int TIMEOUT_TONFD = 10;
    /**
     * Patient fields are static, so they describe one current patient at a time, and setting a new
     * patient overwrites the previous one.
     */
    public static EVAPatient patient;
    public static String PATIENT_INSURANT_ID;
    public static boolean PATIENT_IS_FEMALE;
    // The Patient's name in different case forms
    public static String PATIENT_NOMINATIV;
    public static String PATIENT_GENITIV;
    public static String PATIENT_DATIV;
    public static String PATIENT_AKKUSATIV;

    // Pronoun and possessive forms for the patient
    public static String PATIENT_PRONOM;
    public static String PATIENT_POSSESSIV_FEMALE;
    public static String PATIENT_POSSESSIV_MALE;
    public static String PATIENT_POSSESSIV_NEUTRAL;
    public static String PATIENT_FIRST_NAME;
    public static String PATIENT_LAST_NAME;
    public static String HOME_COMMUNITY_ID;
    public static LocalDate AUTHORIZATION_EXPIRATION_DATE;
    public static boolean ARCHIVE_LICENSE_ACTIVE;
    // Preferences
    public static boolean GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE;
    /**
     * Defaults to 0 until assigned.
     */
    public static int GENERAL_ADHOC_EXPIRATION_WARNING_DAYS;
    public static boolean DOWNLOAD_USE_DEFAULT_DIRECTORY;
    public static String DOWNLOAD_DEFAULT_DIRECTORY;
    public static boolean DOWNLOAD_MOVE_FILES_IF_EXISTING;
    /**
     * Null until assigned, like every other non-final object field here without an initializer.
     */
    public static DownloadSettings.PostDownloadAction DOWNLOAD_POST_DOWNLOAD_ACTION;
    public static boolean DOWNLOAD_SAVE_VIEWED_FILES_TEMPORARILY;
    public static boolean UPLOAD_USE_V2;
    public static String UPLOAD_LAST_SELECTED_PROFILE;
    public static Aufrufkontext aufrufkontext;
    /**
     * The reference is final but the list contents are mutable.
     */
    public static final ArrayList<String> workplaceCardTerminalIDs = new ArrayList<>();
    public static boolean SHOW_HINT_MULTIPLE_INSTITUTIONS_SAME_TELEMATIK_ID;
    public static boolean SKIP_ADHOC_REQUEST;
    public static String SMCB_CARD_TERMINAL_ID;

    static {
        // Falls back to false when the key has never been stored.
        DOWNLOAD_USE_DEFAULT_DIRECTORY = EPA_PREFERENCES.node("download").getBoolean("use_default_directory", false);
        // Yields null when no directory has been saved, so any reader of this field must handle
        // null.
        DOWNLOAD_DEFAULT_DIRECTORY = EPA_PREFERENCES.node("download").get("default_directory", null);
        UPLOAD_LAST_SELECTED_PROFILE = EPA_PREFERENCES.node("upload").get("last_selected_profile", null);
    }

    // Error messages
    public static final String ERROR_MESSAGE_TICLIENT_NO_REACTION = "";
    public static final String ERROR_MESSAGE_TICLIENT_PROTOCOL_INCORRECT = "";
    public static final String ERROR_MESSAGE_PROTOCOL_ACCESS = "";
    public static final String ERROR_NO_CARD_TERMINALS = "";
    public static final String INFINITY = "";
    /**
     * Swing renders a label text that starts with <html> as HTML, so this displays as gray italic
     * text padded by non-breaking spaces.
     */
    public static final String VALUE_UNKNOWN = "<html>&nbsp;<i style='color:gray'>unbekannt</i>&nbsp;</html>";
    public static final String VALUE_ERROR = "<html>&nbsp;<b style='color:red'>ERROR</b>&nbsp;</html>";

    /**
     * toString returns the stored display name instead of the constant name.
     */
    public enum CardType {
        EGK(""), SMCB("");

        private final String name;

        CardType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum FileStatus {
        SUPPORTED,
        WARNING,
        UNSUPPORTED
    }

    /**
     * Enum constants are singletons, so setTarget, setEndpoint and changes to the version maps
     * alter state that the whole program shares.
     */
    public enum TIService {
        PHR_MANAGEMENT_SERVICE("PHRManagementService"),
        PHR_SERVICE("PHRService"),
        EVENT_SERVICE("EventService"),
        CERTIFICATE_SERVICE("CertificateService");

        private final String name;
        private String target;
        private String endpoint;
        private final HashMap<String, String> targetVersions = new HashMap<>();
        private final HashMap<String, String> endpointVersions = new HashMap<>();

        TIService(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getTarget() {
            return target;
        }

        /**
         * Returns the version-specific override if one exists, otherwise the default target. For
         * example, after getTargetVersions().put("a", "X"), getTarget("a") returns "X" and
         * getTarget("b") returns the value set by setTarget.
         */
        public String getTarget(String version) {
            return targetVersions.getOrDefault(version, target);
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getEndpoint() {
            return endpoint;
        }

        /**
         * Follows the same fallback as getTarget(version), using endpointVersions and endpoint
         * instead.
         */
        public String getEndpoint(String version) {
            return endpointVersions.getOrDefault(version, endpoint);
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        /**
         * Returns the live map rather than a copy, so callers add version overrides directly
         * through this reference.
         */
        public HashMap<String, String> getTargetVersions() {
            return targetVersions;
        }

        public HashMap<String, String> getEndpointVersions() {
            return endpointVersions;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Lets code pass a field write as a lambda, for example (obj, value) -> obj.setX(value), to
     * generic helpers.
     */
    @FunctionalInterface
    public interface Setter<T, V> {
        void set(T t, V v);
    }

    @FunctionalInterface
    public interface Getter<T, R> {
        R get(T t);
    }
}
