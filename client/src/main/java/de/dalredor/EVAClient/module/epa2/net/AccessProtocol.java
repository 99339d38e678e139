/*
 * Records ePA access events by sending a protocolAccess^EPA MUMPS command through the EVA
 * connector of the client stored by initialize, which must run before any protocolAccess overload.
 * The three overloads build argument lists of different length. The action label and the
 * getDokumentationsKuerzel value always come first, then the patient number. After that come
 * either document identifiers and title, or empty placeholders followed by confidentiality codes
 * and an expiration date. String arguments are quoted after their quotation marks are escaped,
 * while patient numbers go in unquoted. Failures are logged and reported as false rather than
 * thrown.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.logging.Level;

public class AccessProtocol {
    /**
     * Parses the incoming expiration date, which must have the yyyy-MM-dd form, before it is
     * rewritten with Constants.germanDateFormatter.
     */
    private static final DateTimeFormatter expirationDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Set by initialize and read by every overload. It is null until then, so any call that
     * reaches it earlier throws a NullPointerException.
     */
    private static EVAClientInterface evaClient;

    public static void initialize(EVAClientInterface evaClient) {
        AccessProtocol.evaClient = evaClient;
    }

    /**
     * Sends one command per document, in list order, and an empty list sends nothing and returns
     * true. On the first failure it logs and returns false at once, so earlier documents stay
     * logged and later ones are not.
     */
    public static boolean protocolAccess(Action action, List<EPA2Document> epaDocuments) {
        for (EPA2Document epaDocument : epaDocuments) {
            try {
                // A null title is sent as an empty quoted string. The repository ID and unique ID
                // are escaped and sent as given.
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        "D protocolAccess^EPA(" +
                              "\"" + MumpsHelper.escapeQuotationMarks(action.getName()) + "\"," +
                              "\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"," +
                              evaClient.getPatientID() + "," +
                              "\"" + MumpsHelper.escapeQuotationMarks(epaDocument.getRepositoryUniqueID()) + "\"," +
                              "\"" + MumpsHelper.escapeQuotationMarks(epaDocument.getUniqueID()) + "\"," +
                              "\"" + MumpsHelper.escapeQuotationMarks((epaDocument.getTitle() != null) ? epaDocument.getTitle() : "") + "\"" +
                        ")");
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.SEVERE, "ePA-Dokumentenzugriff konnte nicht protokolliert werden", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Logs an account-level action with no document data, so the command gets only three
     * arguments.
     */
    public static boolean protocolAccess(Action action) {
        // The authorization list is not bound to a patient, so it is logged with patient number 0
        long patientNumber = (action == Action.GET_AUTHORIZATION_LIST) ? 0 : evaClient.getPatientID();
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "D protocolAccess^EPA(" +
                            "\"" + MumpsHelper.escapeQuotationMarks(action.getName()) + "\"," +
                            "\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"," +
                            patientNumber +
                            ")");
            return true;
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "ePA-Aktenkontozugriff konnte nicht protokolliert werden", ex);
            return false;
        }
    }

    public static boolean protocolAccess(List<String> confidentialityCodes, String expirationDate) {
        try {
            // The three empty quoted strings fill the repository ID, unique ID and title slots of
            // the document overload, which keeps the codes and the date as the seventh and eighth
            // arguments. Codes a and b are sent as "a;b", and an empty list as "". The date is
            // parsed while the command string is built, so a malformed date stops the call before
            // anything is sent.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "D protocolAccess^EPA(" +
                            "\"" + MumpsHelper.escapeQuotationMarks(Action.REQUEST_FACILITY_AUTHORIZATION.getName()) + "\"," +
                            "\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"," +
                            evaClient.getPatientID() + "," +
                            "\"\"," +
                            "\"\"," +
                            "\"\"," +
                            "\"" + MumpsHelper.escapeQuotationMarks(String.join(";", confidentialityCodes)) + "\"," +
                            "\"" + Constants.germanDateFormatter.format(expirationDateTimeFormatter.parse(expirationDate)) + "\"" +
                            ")"
            );
            return true;
        } catch (DateTimeParseException ex) {
            // Reached only for a malformed expiration date. This path logs without the exception
            // and falls through to return false.
            evaClient.getLogger().severe("Zugriffsberechtigungsauslaufdatum liegt nicht Format yyyy-MM-dd vor: \"" + expirationDate + "\"");
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "ePA-Aktenkontozugriff konnte nicht protokolliert werden", ex);
        }
        return false;
    }

    /**
     * Each constant carries the German label that is written to the protocol as the first command
     * argument.
     */
    public enum Action {
        GET_HOME_COMMUNITY_ID("Abruf der HomeCommunityID"),
        ACTIVATE_ACCOUNT("Aktivierung des ePA-Aktenkontos"),
        GET_ALL("Abruf aller ePA-Dokumentenmetainformationen"),
        GET_AUTHORIZATION_LIST("Abruf aller ePA-Zugriffsberechtigungen"),
        GET_AUTHORIZATION_STATE("Abruf der Praxisberechtigungen"),
        REQUEST_FACILITY_AUTHORIZATION("Anforderung von Zugriffsberechtigungen"),
        DOWNLOAD_DOCUMENT("Herunterladen des ePA-Dokuments"),
        VIEW_DOCUMENT("Anzeige des ePA-Dokuments aus EVA heraus"),
        UPLOAD_DOCUMENT("Hochladen des Dokuments in die ePA"),
        DELETE_DOCUMENT("Löschen eines Dokuments aus der ePA"),
        RECLASSIFY_DOCUMENT("Umklassifizierung eines Dokuments zu LEÄ");
        
        private final String name;
        
        Action(String name) {
            this.name = name;
        }
        
        /**
         * Returns that label, not the constant name given by Enum.name().
         */
        public String getName() {
            return name;
        }
    }
}
