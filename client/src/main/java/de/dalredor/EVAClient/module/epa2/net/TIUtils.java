/*
 * Sends electronic health record requests from the EVA client to the telematics connector and
 * turns the answers into Result objects or raw strings. There are two transports: request() runs a
 * MUMPS command through the EVA connector and reads the response file it names, and the document
 * methods send an "&"-joined command string to the TI client through the Communicator. initialize
 * must run first, because every method uses the static client, logger, TICollection and
 * Communicator it sets up. All requests also read shared values from Constants, such as the call
 * context, insurant ID, home community ID and timeouts. Several operations first record the access
 * through AccessProtocol and return resultProtocolError without sending anything if that fails.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol.Action;
import de.dalredor.EVAClient.module.epa2.object.Aufrufkontext;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.util.Constants.CardType;
import de.dalredor.EVAClient.module.epa2.util.Constants.TIService;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.epa2.xml.extract.ActivateAccount;
import de.dalredor.EVAClient.module.epa2.xml.extract.ErrorCheck;
import de.dalredor.EVAClient.module.epa2.xml.extract.GetAuthorizationList;
import de.dalredor.EVAClient.module.epa2.xml.extract.GetAuthorizationState;
import de.dalredor.EVAClient.module.epa2.xml.extract.GetCards;
import de.dalredor.EVAClient.module.epa2.xml.extract.GetHomeCommunityID;
import de.dalredor.EVAClient.module.epa2.xml.extract.ReadCardCertificate;
import de.dalredor.EVAClient.module.epa2.xml.extract.RegistryObjectList;
import de.dalredor.EVAClient.module.epa2.xml.extract.RequestFacilityAuthorization;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesMandantChooser;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import static de.dalredor.EVAClient.module.epa2.util.Constants.CONNECTOR_IP_ADDRESS;
import static de.dalredor.EVAClient.module.epa2.util.Constants.CONNECTOR_MANUFACTURER;
import static de.dalredor.EVAClient.module.epa2.util.Constants.CONNECTOR_PORT;
import static de.dalredor.EVAClient.module.epa2.util.Constants.HOME_COMMUNITY_ID;
import static de.dalredor.EVAClient.module.epa2.util.Constants.PATIENT_INSURANT_ID;
import static de.dalredor.EVAClient.module.epa2.util.Constants.SERVICE_VERSIONS;
import static de.dalredor.EVAClient.module.epa2.util.Constants.SMCB_CARD_TERMINAL_ID;
import static de.dalredor.EVAClient.module.epa2.util.Constants.TIMEOUT_DOCUMENT_DOWNLOAD;
import static de.dalredor.EVAClient.module.epa2.util.Constants.TIMEOUT_DOCUMENT_UPLOAD;
import static de.dalredor.EVAClient.module.epa2.util.Constants.TIMEOUT_MANAGEMENT;
import static de.dalredor.EVAClient.module.epa2.util.Constants.TIMEOUT_TOKVNR;
import static de.dalredor.EVAClient.module.epa2.util.Constants.TIMEOUT_TONFD;
import static de.dalredor.EVAClient.module.epa2.util.Constants.TLS_CERTIFICATE_PATH;
import static de.dalredor.EVAClient.module.epa2.util.Constants.aufrufkontext;
import static de.dalredor.EVAClient.module.epa2.util.Constants.patient;
import static de.dalredor.EVAClient.module.epa2.util.Constants.workplaceCardTerminalIDs;
import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

public class TIUtils {

    /**
     * Shared error result that the access-logged operations return when
     * AccessProtocol.protocolAccess reports failure. The same static final instance is handed out
     * on every such failure.
     */
    private final static Result resultProtocolError = new Result("Datenbankfehler", "Die Protokollierung des ePA-Aktenkontozugriffs ist aufgrund eines Datenbankfehlers<br>"
            + "fehlgeschlagen. Bitte versuchen Sie es in wenigen Minuten erneut.");

    /**
     * Set only by initialize. The methods below use this and the following fields without null
     * checks, so calling any of them earlier fails with a NullPointerException.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private static TICollection tiCollection;
    private static Communicator tiClientCommunicator;

    /**
     * Stores the client and its logger, loads the TI settings into a new TICollection, and then
     * builds the Communicator. The Communicator is built last because it takes the server address
     * and port that the load calls have just read.
     */
    public static void initialize(EVAClientInterface evaClient) {
        TIUtils.evaClient = evaClient;
        TIUtils.logger = evaClient.getLogger();
        tiCollection = new TICollection(evaClient);
        tiCollection.loadServerIPTI();
        tiCollection.loadServerPortTI();
        tiCollection.loadConnectorIP();
        tiCollection.loadCrossedChoose();
        tiCollection.loadCrossedGeneric();
        tiClientCommunicator = new Communicator(tiCollection.getServerIPTI().getHostAddress(), tiCollection.getServerPortTI(), logger, evaClient);
    }

    /**
     * Builds a fresh call context whose workplace ID is the client's EIO and whose mandant comes
     * from the database. When the crossed-choose flag is set, the database returns a list of
     * candidates and the user picks one in a dialog. Otherwise, one MUMPS call returns the mandant
     * directly. The method returns null when no usable mandant results, so callers must check for
     * null.
     */
    public static Aufrufkontext determineAufrufkontext() {
        Aufrufkontext aufrufkontext = new Aufrufkontext();
        aufrufkontext.setWorkplaceID(evaClient.getEIO());

        logger.log(Level.FINER, "Ermittle Aufrufkontext der ePA ...");
        if (tiCollection.isCrossedChoose()) {
            // The EIO is passed as a call argument here, while the other branch splices it
            // directly into the command string.
            String mandanten = tiCollection.getData(MumpsHelper.buildMumpsCall("W $$CREMEN2^TIVER03", new Object[]{evaClient.getEIO()}));
            // If the candidate list is empty, no dialog is shown and the mandant keeps its initial
            // value from the new object, which the check below then judges.
            if (!mandanten.isEmpty()) {
                EmergenciesMandantChooser mandantenChooser = new EmergenciesMandantChooser(evaClient.getMainPanel(), logger, mandanten);
                // Whatever the chooser hands back, including null or an empty string, falls
                // through to the null-or-empty check below.
                aufrufkontext.setMandant(mandantenChooser.getResponseMandant());
            }
        } else {
            aufrufkontext.setMandant(tiCollection.getData("W $$GINFO2^TIVER03(3,0," + evaClient.getEIO() + ")"));
        }
        // Both null and an empty mandant count as failure. Both outcomes log the same three
        // context fields, at different levels.
        if (aufrufkontext.getMandant() != null && !aufrufkontext.getMandant().isEmpty()) {
            logger.log(Level.FINE,
                    "Aufrufkontext der ePA: "
                    + aufrufkontext.getMandant() + " / "
                    + aufrufkontext.getClientSystem() + " / "
                    + aufrufkontext.getWorkplaceID());
            return aufrufkontext;
        } else {
            logger.log(Level.WARNING,
                    "Aufrufkontext der ePA konnte nicht ermittelt werden: "
                    + aufrufkontext.getMandant() + " / "
                    + aufrufkontext.getClientSystem() + " / "
                    + aufrufkontext.getWorkplaceID());
            return null;
        }
    }

    /**
     * <strong>Fachdienst:</strong> PHR_ManagementService, Version 1.3<br>
     * <strong>Operation:</strong> GetHomeCommunityID
     *
     * @return Ergebnis mit der Home-Community-ID
     */
    public static Result requestHomeCommunityID() {
        // The access is recorded before the request. If recording fails, the connector is never
        // contacted and the shared protocol error is returned.
        if (!AccessProtocol.protocolAccess(Action.GET_HOME_COMMUNITY_ID)) {
            return resultProtocolError;
        }
        logger.finer("Rufe HomeCommunityID ab ...");
        long start = System.currentTimeMillis();
        // Version "1.3" is used both as the request's service version and to pick the endpoint and
        // target. The MUMPS call string built here is passed to request() as its requestCommand
        // and is inserted there verbatim.
        Result result = request(TIService.PHR_MANAGEMENT_SERVICE.getName(),
                "1.3",
                "GetHomeCommunityID",
                TIMEOUT_MANAGEMENT,
                MumpsHelper.buildMumpsCall("$$getHomeCommunityID^EPA2Request", new Object[]{
                    TIService.PHR_MANAGEMENT_SERVICE.getEndpoint("1.3"),
                    TIService.PHR_MANAGEMENT_SERVICE.getTarget("1.3"),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    PATIENT_INSURANT_ID
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Abruf der HomeCommunityID dauerte " + duration + " ms");
        // GetHomeCommunityID pulls the ID out of the response body. Error results from request()
        // are passed to the extractor as well.
        return new GetHomeCommunityID().extract(result);
    }

    /**
     * <strong>Fachdienst:</strong> PHR_ManagementService<br>
     * <strong>Operation:</strong> ActivateAccount
     * <strong>SOAP-Version:</strong> 1.3<br>
     *
     * @param egkHandle Karten-Handle der eGK
     */
    public static Result activateEPAAccount(String egkHandle) {
        // This method has no access-protocol step, so the request goes out straight away, using
        // the shared insurant ID, the home community ID and the given card handle.
        logger.finer("Aktiviere Account ...");
        long start = System.currentTimeMillis();
        Result result = request(TIService.PHR_MANAGEMENT_SERVICE.getName(),
                "1.3",
                "ActivateAccount",
                TIMEOUT_MANAGEMENT,
                MumpsHelper.buildMumpsCall("$$activateAccount^EPA2Request", new Object[]{
                    TIService.PHR_MANAGEMENT_SERVICE.getEndpoint("1.3"),
                    TIService.PHR_MANAGEMENT_SERVICE.getTarget("1.3"),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID,
                    egkHandle
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Aktivierung des Accounts dauerte " + duration + " ms");
        return new ActivateAccount().extract(result);
    }

    /**
     * <strong>Fachdienst:</strong> EventService<br>
     * <strong>Operation:</strong> GetCards
     *
     * @param cardType Kartentyp, dessen Handle ermittelt wird
     */
    public static Result getCardHandles(CardType cardType) {
        logger.finer("Ermittle Karten-Handle ...");
        long start = System.currentTimeMillis();
        // The empty version string makes request() leave out the version argument. The target is
        // taken without a version, unlike for the management service.
        Result result = request(TIService.EVENT_SERVICE.getName(),
                "",
                "GetCards",
                TIMEOUT_TOKVNR,
                MumpsHelper.buildMumpsCall("$$getCards^EPA2Request", new Object[]{
                    TIService.EVENT_SERVICE.getTarget(),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    cardType
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Ermittlung des Karten-Handles dauerte " + duration + " ms");
        result = new GetCards().extract(result);
        // On success, the extractor's result is cast to a raw HashMap keyed by card type, and only
        // the handle for the requested type is kept. If that type is not in the map, get returns
        // null, and null is what gets wrapped. A failed result is returned unchanged.
        return result.isSuccess() ? new Result(((HashMap) result.getResult()).get(cardType)) : result;
    }

    /**
     * <strong>Fachdienst:</strong> CertificateService<br>
     * <strong>Operation:</strong> ReadCardCertificate
     *
     * @param cardHandle Karten-Handle
     */
    public static Result readCardCertificate(String cardHandle) {
        logger.finer("Lese Kartenzertifikat ...");
        long start = System.currentTimeMillis();
        // This uses the same TOKVNR timeout as getCardHandles. The card handle is passed through
        // unchanged to the MUMPS call.
        Result result = request(TIService.CERTIFICATE_SERVICE.getName(),
                "",
                "ReadCardCertificate",
                TIMEOUT_TOKVNR,
                MumpsHelper.buildMumpsCall("$$readCardCertificate^EPA2Request", new Object[]{
                    TIService.CERTIFICATE_SERVICE.getTarget(),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    cardHandle
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Lesen des Kartenzertifikats dauerte " + duration + " ms");
        return new ReadCardCertificate().extract(result);
    }

    /**
     * <strong>Fachdienst:</strong> PHR_ManagementService<br>
     * <strong>SOAP-Version:</strong> 2.0<br>
     * <strong>Operation:</strong> RequestFacilityAuthorization
     *
     * @param egkHandle
     * @param organisationName
     * @param expirationDate yyyy-mm-dd
     * @param normalCategories bisher "00" (Gewichtung normal) und "01" (Gewichtung außerordentlich) unterstuetzt; Format:
     * ""/"01"/"0001"/"000001"/"00 01"/"00 00 01"/..
     * @param extendedCategories based on medical specialist
     */
    public static Result requestFacilityAuthorization(String egkHandle, String organisationName, String expirationDate, String normalCategories,
            String extendedCategories) {
        // Access is recorded before asking for facility authorization, and a recording failure
        // stops the request.
        if (!AccessProtocol.protocolAccess(Action.REQUEST_FACILITY_AUTHORIZATION)) {
            return resultProtocolError;
        }
        logger.finer("Fordere Zugriffsrechte an ...");
        long start = System.currentTimeMillis();
        // All caller parameters are passed through unchanged. The patient ID comes from the shared
        // patient object and not from a parameter, so that object must be set before calling.
        Result result = request(TIService.PHR_MANAGEMENT_SERVICE.getName(),
                "2.0",
                "RequestFacilityAuthorization",
                TIMEOUT_MANAGEMENT,
                MumpsHelper.buildMumpsCall("$$requestFacilityAuthorization^EPA2Request", new Object[]{
                    TIService.PHR_MANAGEMENT_SERVICE.getEndpoint("2.0"),
                    TIService.PHR_MANAGEMENT_SERVICE.getTarget("2.0"),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID,
                    egkHandle,
                    organisationName,
                    patient.getPatientID(),
                    expirationDate,
                    normalCategories,
                    extendedCategories
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Anforderung der Zugriffsrechte dauerte " + duration + " ms");
        return new RequestFacilityAuthorization().extract(result);
    }

    /**
     * <strong>Fachdienst:</strong> PHR_ManagementService<br>
     * <strong>SOAP-Version:</strong> 2.0<br>
     * <strong>Operation:</strong> GetAuthorizationList
     */
    public static Result getAuthorizationList() {
        if (!AccessProtocol.protocolAccess(AccessProtocol.Action.GET_AUTHORIZATION_LIST)) {
            return resultProtocolError;
        }
        logger.finer("Rufe AuthorizationList ab ...");
        long start = System.currentTimeMillis();
        // Only the endpoint, the target and the call context are sent. Unlike the other management
        // calls, no insurant ID or home community ID is included.
        Result result = request(TIService.PHR_MANAGEMENT_SERVICE.getName(),
                "2.0",
                "GetAuthorizationList",
                TIMEOUT_MANAGEMENT,
                MumpsHelper.buildMumpsCall("$$getAuthorizationList^EPA2Request", new Object[]{
                    TIService.PHR_MANAGEMENT_SERVICE.getEndpoint("2.0"),
                    TIService.PHR_MANAGEMENT_SERVICE.getTarget("2.0"),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID()
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Abruf der AuthorizationList dauerte " + duration + " ms");
        return new GetAuthorizationList().extract(result);
    }

    /**
     * <strong>Fachdienst:</strong> PHR_ManagementService<br>
     * <strong>SOAP-Version:</strong> 2.0<br>
     * <strong>Operation:</strong> GetAuthorizationState
     */
    public static Result getAuthorizationState() {
        if (!AccessProtocol.protocolAccess(AccessProtocol.Action.GET_AUTHORIZATION_STATE)) {
            return resultProtocolError;
        }
        logger.finer("Rufe Praxisberechtigungen ab ...");
        long start = System.currentTimeMillis();
        // Same pattern as the other version 2.0 management calls. The insurant ID and home
        // community ID select the record whose authorization state is read.
        Result result = request(TIService.PHR_MANAGEMENT_SERVICE.getName(),
                "2.0",
                "GetAuthorizationState",
                TIMEOUT_MANAGEMENT,
                MumpsHelper.buildMumpsCall("$$getAuthorizationState^EPA2Request", new Object[]{
                    TIService.PHR_MANAGEMENT_SERVICE.getEndpoint("2.0"),
                    TIService.PHR_MANAGEMENT_SERVICE.getTarget("2.0"),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Abruf der Praxisberechtigungen dauerte " + duration + " ms");
        return new GetAuthorizationState().extract(result);
    }

    /**
     * <strong>Fachdienst:</strong> PHR_Service<br>
     * <strong>SOAP-Version:</strong> 2.0<br>
     * <strong>Operation:</strong> GetAll
     */
    public static Result getAllEPADocuments() {
        if (!AccessProtocol.protocolAccess(AccessProtocol.Action.GET_ALL)) {
            return resultProtocolError;
        }
        logger.finer("Rufe alle Dokumente ab ...");
        long start = System.currentTimeMillis();
        // PHR_Service is addressed by its endpoint alone, with no target argument. Although this
        // is a document query, it uses the management timeout.
        Result result = request(TIService.PHR_SERVICE.getName(),
                "2.0",
                "GetAll",
                TIMEOUT_MANAGEMENT,
                MumpsHelper.buildMumpsCall("$$getAll^EPA2Request", new Object[]{
                    TIService.PHR_SERVICE.getEndpoint("2.0"),
                    aufrufkontext.getMandant(),
                    aufrufkontext.getClientSystem(),
                    aufrufkontext.getWorkplaceID(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID
                }));
        long duration = System.currentTimeMillis() - start;
        logger.fine("Abruf aller Dokumente dauerte " + duration + " ms");
        // RegistryObjectList turns the response into the document list.
        return new RegistryObjectList().extract(result);
    }

    /**
     * Asks the TI client, not the connector path in request(), to reclassify documents. It returns
     * the raw answer string, or null when the TI client does not respond.
     */
    public static String reclassificateDocuments(String requestXml) {
        logger.finer("Klassifiziere Dokumente um ...");
        long start = System.currentTimeMillis();
        // The fields are joined with "&": the command name, the default parameter block (which
        // itself holds six "&"-joined fields), the insurant ID, the home community ID, the request
        // XML and the server-side timeout in seconds. The socket wait is that timeout plus 5
        // seconds, converted to milliseconds. For example, a timeout of 30 gives a wait of 35000
        // ms.
        String answer = tiClientCommunicator.writeDocument(
                String.join("&", new String[]{
                    "RECLASSIFY_EPA_DOCUMENTS",
                    buildDefaultParameterProtocol(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID,
                    requestXml,
                    String.valueOf(TIMEOUT_MANAGEMENT)
                }),
                (TIMEOUT_MANAGEMENT + 5) * 1000);
        if (answer != null) {
            long duration = System.currentTimeMillis() - start;
            logger.fine("Umklassifizierung der Dokumente dauerte " + duration + " ms");
            // Only a trailing "&all&" marker is removed, because of the $ anchor. An "&all&"
            // elsewhere in the answer stays.
            return answer.replaceAll("&all&$", "");
        } else {
            logger.log(Level.WARNING, "TIClient antwortet nicht auf Umklassifizieren-Anfrage");
            return null;
        }
    }

    /**
     * Works like reclassificateDocuments, but with the UPLOAD command and the upload timeout.
     */
    public static String uploadDocument(String requestXML) {
        logger.finer("Lade Dokument hoch ...");
        long start = System.currentTimeMillis();
        String answer = tiClientCommunicator.writeDocument(
                String.join("&", new String[]{
                    "UPLOAD_EPA_DOCUMENTS",
                    buildDefaultParameterProtocol(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID,
                    requestXML,
                    String.valueOf(TIMEOUT_DOCUMENT_UPLOAD)
                }),
                (TIMEOUT_DOCUMENT_UPLOAD + 5) * 1000);
        if (answer != null) {
            long duration = System.currentTimeMillis() - start;
            logger.fine("Hochladen des Dokuments dauerte " + duration + " ms");
            return answer.replaceAll("&all&$", "");
        } else {
            logger.log(Level.WARNING, "TIClient antwortet nicht auf DokumentEinstellen-Anfrage");
            return null;
        }
    }

    /**
     * <strong>Fachdienst:</strong> PHR_Service<br>
     * <strong>SOAP-Version:</strong> 2.0<br>
     * <strong>Operation:</strong> ProvideAndRegisterDocumentSet-b
     *
     * @param path Pfad zur Datei des SubmissionSets
     */
    public static Result uploadSubmissionSet(Path path) {
        logger.finer("Lade SubmissionSet hoch ...");
        long start = System.currentTimeMillis();
        // Here the requestCommand is not a MUMPS call but a quoted "file::" string holding the
        // absolute path of the submission set file. request() inserts it into the command as it
        // stands.
        Result result = request(TIService.PHR_SERVICE.getName(),
                "2.0",
                "ProvideAndRegisterDocumentSet-b",
                TIMEOUT_DOCUMENT_UPLOAD,
                "\"file::" + path.toAbsolutePath() + "\"");
        long duration = System.currentTimeMillis() - start;
        logger.fine("Hochladen des SubmissionSets dauerte " + duration + " ms");
        // ErrorCheck only separates error answers from successful ones. This method has no
        // access-protocol step.
        return new ErrorCheck().extract(result);
    }

    /**
     * Works like reclassificateDocuments, but with the DELETE command and the management timeout.
     */
    public static String deleteDocuments(String requestXML) {
        logger.finer("Lösche Dokument ...");
        long start = System.currentTimeMillis();
        String answer = tiClientCommunicator.writeDocument(
                String.join("&", new String[]{
                    "DELETE_EPA_DOCUMENTS",
                    buildDefaultParameterProtocol(),
                    PATIENT_INSURANT_ID,
                    HOME_COMMUNITY_ID,
                    requestXML,
                    String.valueOf(TIMEOUT_MANAGEMENT)
                }),
                (TIMEOUT_MANAGEMENT + 5) * 1000);
        if (answer != null) {
            long duration = System.currentTimeMillis() - start;
            logger.fine("Löschen des Dokuments dauerte " + duration + " ms");
            return answer.replaceAll("&all&$", "");
        } else {
            logger.log(Level.WARNING, "TIClient antwortet nicht auf DokumentLöschen-Anfrage");
            return null;
        }
    }

    /**
     * Downloads the given documents in a single TI client call. It returns "" when no document
     * qualifies, in which case nothing is sent, and null when the TI client does not answer, so
     * callers can tell the two cases apart.
     */
    public static String downloadDocuments(ArrayList<EPA2Document> epaDocuments) {
        ArrayList<String> documentEntries = new ArrayList<>(epaDocuments.size());
        // A document is included only if Misc.hasContent accepts both its repository ID and its
        // unique ID. Each included document becomes a "repositoryID/uniqueID" entry.
        epaDocuments.stream()
                .filter(epaDocument -> (Misc.hasContent(epaDocument.getRepositoryUniqueID(), epaDocument.getUniqueID())))
                .forEach(epaDocument -> documentEntries.add(epaDocument.getRepositoryUniqueID() + "/" + epaDocument.getUniqueID()));
        if (documentEntries.isEmpty()) {
            return "";
        }
        logger.finer("Lade " + (documentEntries.size() == 1 ? "Dokument" : (documentEntries.size() + " Dokumente")) + " herunter ...");
        long start = System.currentTimeMillis();
        // The entries are joined with "|" into one field. The timeout grows with the number of
        // documents. For example, 3 documents with a download timeout of 20 tell the server 60
        // seconds, and the socket waits (60 + 5) * 1000 = 65000 ms.
        String answer = tiClientCommunicator.writeDocument(String.join("&", new String[]{
            "RETRIEVE_EPA_DOCUMENTS",
            buildDefaultParameterProtocol(),
            PATIENT_INSURANT_ID,
            HOME_COMMUNITY_ID,
            String.join("|", documentEntries),
            Integer.toString(TIMEOUT_DOCUMENT_DOWNLOAD * documentEntries.size())
        }),
                (TIMEOUT_DOCUMENT_DOWNLOAD * documentEntries.size() + 5) * 1000);
        if (answer != null) {
            long duration = System.currentTimeMillis() - start;
            logger.fine((documentEntries.size() == 1 ? "Dokument" : (documentEntries.size() + " Dokumente")) + " in " + duration + " ms heruntergeladen");
            return answer.replaceAll("&all&$", "");
        } else {
            logger.warning("TIClient antwortet nicht auf RetrieveDocumentSet-Anfrage");
            return null;
        }
    }

    /**
     * Fetches the SMC-B certificate through the TI client. Instead of the default parameter block,
     * it builds its own field list from the connector address and the call context.
     */
    public static String getSMCBCertificate() {
        logger.finer("Lade SMC-B-Zertifikat herunter ...");
        long start = System.currentTimeMillis();
        // Missing context values become empty fields: a null mandant, a null user ID, or a
        // workplace ID of 0 or less. The terminal IDs are joined with "&" and so become separate
        // trailing fields. The socket wait is both timeouts plus 5 seconds.
        String answer = tiClientCommunicator.writeDocument(String.join("&", new String[]{
            "GET_ENC_CERT_SMCB",
            CONNECTOR_IP_ADDRESS, (aufrufkontext.getMandant() != null ? aufrufkontext.getMandant() : ""), "EVA",
            (aufrufkontext.getWorkplaceID() > 0 ? Integer.toString(aufrufkontext.getWorkplaceID()) : ""),
            (aufrufkontext.getUserID() != null ? aufrufkontext.getUserID() : ""), "", "",
            SERVICE_VERSIONS, "",
            Integer.toString(TIMEOUT_TOKVNR),
            Integer.toString(TIMEOUT_TONFD), evaClient.getUCI(), SMCB_CARD_TERMINAL_ID, String.join("&", workplaceCardTerminalIDs)
        }),
                (TIMEOUT_TOKVNR + TIMEOUT_TONFD + 5) * 1000);
        if (answer != null) {
            long duration = System.currentTimeMillis() - start;
            logger.fine("SMC-B-Zertifikat in " + duration + " ms heruntergeladen");
            return answer.replaceAll("&all&$", "");
        } else {
            logger.warning("TIClient antwortet nicht auf GetSMCBCertificate-Anfrage");
            return null;
        }
    }

    /**
     * Builds the six shared fields that the RECLASSIFY, UPLOAD, DELETE and RETRIEVE commands send.
     * The fields are read fresh on every call, and the context field depends on the format of
     * Aufrufkontext's toString.
     */
    private static String buildDefaultParameterProtocol() {
        return String.join("&", new String[]{
            CONNECTOR_IP_ADDRESS,
            aufrufkontext.toString(),
            CONNECTOR_MANUFACTURER,
            CONNECTOR_PORT,
            SERVICE_VERSIONS,
            TLS_CERTIFICATE_PATH
        });
    }

    /**
     * Builds the command W
     * $$performRequest^TICURLRequest(workplaceID,"service","function",timeout,requestCommand,1),
     * appending ,"version" before the closing parenthesis only when a version is given. It runs
     * the command through the EVA connector under the client's UCI. The database answers either
     * with "code>>message" or with "0>>>>/evaext/" followed by the relative path of a file holding
     * the connector's response.
     */
    private static Result request(String serviceName, String serviceVersion, String functionName, int timeout, String requestCommand) {
        String result;
        try {
            result = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    "W $$performRequest^TICURLRequest(" + aufrufkontext.getWorkplaceID() + ",\"" + serviceName + "\",\"" + functionName + "\"," + timeout + "," + requestCommand + ",1"
                    + (!serviceVersion.equals("") ? ",\"" + serviceVersion + "\"" : "")
                    + ")");
        } catch (MumpsExecuteException | RemoteException ex) {
            // Connector and remote failures are logged with the exception and become a generic
            // communication error result, so callers never see an exception.
            evaClient.getLogger().log(Level.SEVERE, "TI-Anfrage konnte nicht ausgeführt werden", ex);
            return new Result("Kommunikationsfehler", "Die Anfrage an den Konnektor ist fehlgeschlagen.<br>"
                    + "Bitte versuchen Sie es später erneut.");
        }
        // Only the exact file-reference prefix counts as success. An answer such as "12>>text"
        // yields the title "Fehlercode 12" and the message "text", because the split stops at the
        // first ">>". A "0>>" answer without the /evaext/ path also ends up as an error here.
        if (!result.startsWith("0>>>>/evaext/")) { // Fehler (nicht DocRef)
            String[] splitted = result.split(">>", 2);
            if (splitted.length == 2) {
                return new Result("Fehlercode " + splitted[0], splitted[1]);
            } else {
                // An answer without ">>" is shown in full, HTML-escaped, because the message is
                // rendered as HTML with <br> tags.
                return new Result("Unerwartete Antwort der Datenbank",
                        "Es ist ein unbekannter Fehler aufgetreten.<br>Die Datenbank gibt Folgendes zurück:<br><br>"
                        + escapeHtml4(result));
            }
        }

        Path path = null;
        try {
            // The prefix "0>>>>/evaext/" is 13 characters long, so substring(13) keeps only the
            // relative path. For example, "0>>>>/evaext/a/b.xml" resolves to "a/b.xml" under the
            // client's evaext directory.
            path = Paths.get(evaClient.getPathToEvaextEio()).resolve(result.substring(13));
            // The response file may not exist yet when the command returns, so the code waits for
            // it. If the wait reports failure, a file error naming the escaped path is returned.
            if (!util.Misc.waitForFile(path)) {
                return new Result("Dateifehler", "Die Antwort des Konnektors konnte nicht ausgelesen werden (Datei nicht vorhanden):<br><br>"
                        + "<tt>" + escapeHtml4(path.toAbsolutePath().toString()) + "</tt>");
            }
            // The whole file is read as UTF-8 and returned as the successful result for the
            // caller's extractor.
            return new Result(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IOException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Antwort-Datei des Konnektors konnte nicht ausgelesen werden"
                    + (path != null ? ": " + path.toAbsolutePath() : ""));
            return new Result("Dateifehler", "Die Antwort-Datei des Konnektors konnte nicht ausgelesen werden"
                    + (path != null ? (":<br><br><tt>" + escapeHtml4(path.toAbsolutePath().toString()) + "</tt>") : ".<br>Bitte versuchen Sie es später erneut."));
        }
    }

    /**
     * Exposes the settings loaded by initialize. It returns null before initialize has run.
     */
    public static TICollection getTiCollection() {
        return tiCollection;
    }
}
