/*
 * Uploads patient documents to an electronic health record service as IHE
 * ProvideAndRegisterDocumentSet-b requests, and reports per-batch failures to the user. initialize
 * builds one shared OkHttpClient with a client certificate loaded from the database.
 * uploadDocuments then groups documents by author list into SubmissionSets capped by a base64 size
 * budget, and reads unloaded local files through ReadBinaryDataWorker under a ProgressDialog. It
 * asks the user whether to continue when some files fail, and then runs one of two upload workers
 * chosen by Constants.UPLOAD_USE_V2. The V2 worker posts through the static client, so initialize
 * must have succeeded before uploadDocuments takes that path.
 */
package de.dalredor.EVAClient.module.epa2.net;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.epa2.xml.extract.ErrorCheck;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyHostnameVerifier;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyX509TrustManager;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.SwingWorker;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds only static members and nested workers; the one piece of shared state is the HTTP client,
 * which every V2 upload in the process reuses.
 */
public class DocumentManagement {

    /**
     * Stays null until initialize succeeds; DocumentUploadWorker calls it directly without a null
     * check.
     */
    private static OkHttpClient okHttpClient;

    /**
     * Builds the client only on the first successful call, so later calls return an empty
     * (successful) Result without touching the database. On a missing certificate or a connector
     * exception it returns an error Result and leaves the field null, so the next call tries
     * again.
     */
    public static Result initialize(final EVAClientInterface evaClient) {
        if ( okHttpClient == null ) {
            try {
                // The certificate is stored base64-encoded in the database and read through the
                // connector; an empty value ends initialization with a user-facing error Result.
                final String p12Base64 = evaClient.getEVAConnector().getValue(evaClient.getUCI(), "^PRM(\"\"TI\"\",\"\"KONNEKTOR\"\",\"\"eva.p12\"\")", false);
                if ( p12Base64.isEmpty() ) {
                    return new Result("Zertifikatsfehler", "Das Clientzertifikat <tt>eva.p12</tt> steht nicht in der Datenbank.<br>"
                            + "Bitte nehmen Sie Kontakt mit dem technischen EVA-Support auf.");
                }
                // The stored password is decoded on the server side by the executed command, and
                // only its printed output comes back as the string.
                String p12Password = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12.pw\")))");
                if ( p12Password.isEmpty() ) {
                    // Default password if none is stored in the database
                    p12Password = "123456";
                }

                // Decodes the base64 text to the raw PKCS#12 bytes before handing them, with the
                // password, to SSLHelper to build the key manager used for client authentication.
                final KeyManager keyManager = SSLHelper.getKeyManager(Base64.getDecoder().decode(p12Base64.getBytes(StandardCharsets.UTF_8)), p12Password.toCharArray(), "PKIX", evaClient.getLogger());
                final X509TrustManager x509TrustManager = new DummyX509TrustManager();
                final SSLContext sslContext = SSLHelper.getSSLContext(keyManager, x509TrustManager, evaClient.getLogger());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                // The write timeout comes from Constants.TIMEOUT_DOCUMENT_UPLOAD rather than the
                // fixed 60 seconds, because a single request body can carry up to several hundred
                // megabytes of attached files.
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(Duration.ofSeconds(60))
                        .writeTimeout(Duration.ofSeconds(Constants.TIMEOUT_DOCUMENT_UPLOAD))
                        .readTimeout(Duration.ofSeconds(60))
                        .sslSocketFactory(sslSocketFactory, x509TrustManager)
                        .hostnameVerifier(new DummyHostnameVerifier()) // ignore hostname verification
                        .build();
            } catch ( MumpsExecuteException | RemoteException ex ) {
                // Only MumpsExecuteException and RemoteException are caught here; any other
                // exception from decoding or SSLHelper propagates to the caller.
                evaClient.getLogger().log(Level.SEVERE, "eva.p12-Datei konnte nicht geladen werden", ex);
                return new Result("Zertifikatsfehler", "EVA konnte die Zertifikatsdatei eva.p12 nicht laden.<br>Bitte versuchen Sie es später erneut.");
            }
        }
        // A default Result is the success value the caller checks for, returned both after
        // building the client and when it already existed.
        return new Result();
    }

    /**
     * Returns null when the user cancels or declines, or when no file could be read. Otherwise it
     * returns the documents that were not uploaded: all remaining ones if the worker's Result is
     * an error, else those in batches with an error or warning. The given list is modified:
     * unreadable documents are removed and every document gets a new uniqueID. Under V2 its
     * entryUUID may also gain a prefix.
     */
    public static List<EPA2Document> uploadDocuments(final EVAClientInterface evaClient, final List<EPA2Document> documents, final Code contentTypeCode) {
        // Determine the SubmissionSet for each document
        HashMap<LinkedList<Author>, LinkedList<EPA2Document>> authorMapping = new HashMap<>();
        // Groups documents whose author lists hold the same elements, in any order
        // (CollectionUtils.isEqualCollection compares counts per element), under the first such
        // list seen as the key. Because authorMapping is a HashMap, the later order of the groups
        // does not follow the input order.
        documents.forEach(document -> {
            boolean assigned = false;
            for ( Map.Entry<LinkedList<Author>, LinkedList<EPA2Document>> entry : authorMapping.entrySet() ) {
                if ( CollectionUtils.isEqualCollection(document.getAuthors(), entry.getKey()) ) {
                    entry.getValue().add(document);
                    assigned = true;
                    break;
                }
            }

            if ( !assigned ) {
                authorMapping.put(document.getAuthors(), new LinkedList<>(Collections.singletonList(document)));
            }
        });

        // Each author group is split greedily into SubmissionSets whose summed base64 sizes stay
        // below the budget.
        LinkedList<SubmissionSet> submissionSets = new LinkedList<>();
        authorMapping.values().forEach(authorDocuments -> {
            // Each pass of this loop fills one new SubmissionSet from what is left of the group
            // and restarts the budget.
            while ( !authorDocuments.isEmpty() ) {
                LinkedList<EPA2Document> submissionSetDocuments = new LinkedList<>();
                // Estimated maximum size for all attached files in bytes
                long size = 245_000_000;
                // Picks the largest remaining document that still fits, starting from the first
                // one, and stops once the chosen document no longer fits. For example, sizes 100M,
                // 200M and 50M against 245M: 200M is taken (45M left), then 100M does not fit and
                // the set closes. The next pass takes 100M and then 50M.
                while ( !authorDocuments.isEmpty() ) {
                    EPA2Document document = authorDocuments.getFirst();
                    long docSize = Misc.getBase64Size(document.getSize());
                    for ( int i = 1; i < authorDocuments.size(); i++ ) {
                        EPA2Document currDoc = authorDocuments.get(i);
                        long currSize = Misc.getBase64Size(currDoc.getSize());
                        // A later document replaces the current pick only if it is strictly larger
                        // and fits the remaining budget, so among equal sizes the earlier one
                        // wins.
                        if ( currSize > docSize && size - currSize >= 0 ) {
                            document = currDoc;
                            docSize = currSize;
                        }
                    }

                    // Uses <= 0, so a document that would use up the budget exactly is also left
                    // for the next set.
                    if ( size - docSize <= 0 ) {
                        break;
                    } else {
                        submissionSetDocuments.add(document);
                        authorDocuments.remove(document);
                        size -= docSize;
                    }
                }

                final SubmissionSet submissionSet = new SubmissionSet();
                submissionSet.setDocuments(submissionSetDocuments);
                // The set takes the authors of its first document, which equal those of every
                // other document in it because of the grouping above.
                submissionSet.setAuthors(submissionSetDocuments.getFirst().getAuthors());
                // The entry UUID is a bare UUID here, while the unique ID carries the urn:uuid:
                // prefix; the XML below writes both values unchanged.
                submissionSet.setEntryUUID(UUID.randomUUID().toString());
                submissionSet.setHomeCommunityID(Constants.HOME_COMMUNITY_ID);
                submissionSet.setPatientID(new PatientID(Constants.PATIENT_INSURANT_ID));
                submissionSet.setSubmissionTime(LocalDateTime.now());
                submissionSet.setUniqueID("urn:uuid:" + UUID.randomUUID());
                submissionSet.setContentTypeCode(contentTypeCode);
                submissionSets.add(submissionSet);
            }
        });

        // Read local files into memory, if not already done. Only relevant, if the local file was selected.
        if ( documents.stream().anyMatch(document -> document.getBase64Data() == null || document.getBase64Data().isEmpty()) ) {
            // The worker receives a copy of the list, but the document objects are shared, so
            // base64 data it reads is stored on the same documents that are uploaded.
            final ReadBinaryDataWorker swingWorker = new ReadBinaryDataWorker(evaClient, new ArrayList<> (documents));
            final ProgressDialog dialog = new ProgressDialog(evaClient, swingWorker,
                    null, null, true, null, documents.size() == 1, "Elektronische Patientenakte",
                    "Hochzuladende Dateien einlesen", "Bitte warten Sie einen Moment ...");
            // ProgressDialog returns null when the user cancels, and nothing has been uploaded at
            // that point.
            final Object result = dialog.showDialog();
            if ( result == null ) {
                // Upload was cancelled by the user
                return null;
            }

            // The error count is compared with all documents, including those that already had
            // data and were never read. The "all failed" branch therefore applies only when every
            // document needed reading and none could be read.
            if ( swingWorker.getErrorMessages().size() == documents.size() ) {
                // All file could not be read
                if ( documents.size() == 1 ) {
                    // With one document, its single message is shown directly without a title
                    // column.
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
                            "Elektronische Patientenakte", "Upload fehlgeschlagen", "<html>Das Dokument konnte aus folgendem Grund nicht hochgeladen werden:<br><br>"
                                    + swingWorker.getErrorMessages().values().iterator().next() + "</html>");
                } else {
                    // Builds one table row per document, using its title or else the local file
                    // name, or "<unbekannt>" without a path. Titles are HTML-escaped, while the
                    // worker's messages already contain markup and are inserted as they are.
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
                            "Elektronische Patientenakte", "Upload fehlgeschlagen", "<html>Die Dokumente konnten aus folgenden Gründen nicht hochgeladen werden:<br><br>"
                                    + "<table><tr>" + documents.stream()
                                    .map(document -> "<td>" + StringEscapeUtils.escapeHtml4(Misc.getStringValue(document.getTitle(),
                                            document.getLocalFilePath() != null ? document.getLocalFilePath().getFileName().toString() : "<unbekannt>")) + "</td><td>"
                                            + swingWorker.getErrorMessages().get(document))
                                    .collect(Collectors.joining("</tr><tr>")));
                }
                // When nothing could be read, the upload is abandoned without returning a failure
                // list.
                return null;
            } else if ( swingWorker.getErrorMessages().size() == 1 ) {
                // With exactly one failure, the dialog names that document and asks whether to
                // upload the rest. The wording "das andere Dokument" is used only when there were
                // two documents in total.
                final EPA2Document document = swingWorker.getErrorMessages().keySet().iterator().next();
                final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte",
                        "Upload eines Dokuments fehlgeschlagen", "<html>Folgendes Dokument kann nicht hochgeladen werden:<br><br>"
                                + StringEscapeUtils.escapeHtml4(Misc.getStringValue(document.getTitle(),
                                document.getLocalFilePath() != null ? document.getLocalFilePath().getFileName().toString() : "<unbekannt>"))
                                + ": "
                                + swingWorker.getErrorMessages().values().iterator().next()
                                + "<br><br>Möchten Sie "
                                + (documents.size() == 2 ? "das andere Dokument" : "die anderen Dokumente") + " dennoch hochladen?</html>",
                        "2", true, "");
                // Only the answer "2" continues the upload; any other return value aborts with
                // null.
                if ( !choice.equals("2") ) {
                    return null;
                }
            } else if ( swingWorker.getErrorMessages().size() > 1 ) {
                final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Elektronische Patientenakte",
                        "Upload fehlgeschlagen", "<html>Folgendes Dokument kann nicht hochgeladen werden:<br><br>"
                                + "<table><tr>" + documents.stream()
                                .filter(document -> swingWorker.getErrorMessages().containsKey(document))
                                .map(document -> "<td>" + StringEscapeUtils.escapeHtml4(Misc.getStringValue(document.getTitle(),
                                        document.getLocalFilePath() != null ? document.getLocalFilePath().getFileName().toString() : "<unbekannt>")) + "</td><td>"
                                        + swingWorker.getErrorMessages().get(document))
                                .collect(Collectors.joining("</tr><tr>"))
                                + "Möchten Sie "
                                + (documents.size() - swingWorker.getErrorMessages().size() == 1 ? "das verbleibende Dokument" : "die anderen Dokumente")
                                + " dennoch hochladen?</html>",
                        "2", true, "");
                if ( !choice.equals("2") ) {
                    return null;
                }
            }
            // Unreadable documents leave the caller's list as well, so the final counts and the
            // returned list refer only to documents that could be read.
            documents.removeAll(swingWorker.getErrorMessages().keySet());
            // Remove the documents that could not be read from the local drive from the SubmissionSets
            for ( int i = 0; i < submissionSets.size(); i++ ) {
                SubmissionSet submissionSet = submissionSets.get(i);
                // removeAll returns true only if the set held at least one unreadable document, so
                // untouched sets are not checked for emptiness.
                if ( submissionSet.getDocuments().removeAll(swingWorker.getErrorMessages().keySet()) ) {
                    if ( submissionSet.getDocuments().isEmpty() ) {
                        submissionSets.remove(i--);
                    }
                }
            }
        }

        // Every upload attempt assigns fresh document unique IDs, so a retry of returned documents
        // is sent with new IDs.
        documents.forEach(document -> document.setUniqueID("urn:uuid:" + UUID.randomUUID()));
        // The V2 request uses entryUUID as the XML id of each document. Missing values get a new
        // one, and existing values get the urn:oid: prefix once; a value that already has the
        // prefix is left as it is.
        if ( Constants.UPLOAD_USE_V2 ) {
            documents.stream().forEach(document -> {
                if ( document.getEntryUUID() == null ) {
                    document.setEntryUUID("urn:oid:" + UUID.randomUUID());
                } else if ( !document.getEntryUUID().startsWith("urn:oid:") ) {
                    document.setEntryUUID("urn:oid:" + document.getEntryUUID());
                }
            });
        }

        // UPLOAD_USE_V2 chooses between the multipart request built here and the fallback that
        // uploads each document separately through TIUtils.
        final AbstractDocumentUploadWorker documentUploadWorker
                = Constants.UPLOAD_USE_V2 ? new DocumentUploadWorker(evaClient, submissionSets, contentTypeCode) : new DocumentUploadWorkerFallback(submissionSets);
        final ProgressDialog progressDialog = new ProgressDialog(evaClient, documentUploadWorker,
                null, null, false, null, submissionSets.size() == 1, "Elektronische Patientenakte",
                (documents.size() == 1 ? "Dokument" : "Dokumente") + " hochladen", "Bitte warten Sie einen Moment ...");
        // As above, null from the dialog means the user cancelled the upload.
        Object resultObj = progressDialog.showDialog();
        if ( resultObj == null ) {
            // Upload was cancelled by the user
            return null;
        }
        final Result result = (Result) resultObj;
        if ( !result.isSuccess() ) {
            result.showErrorMessage(evaClient, null);
        }
        // Severity 2 is passed to the dialog if any batch failed with ERROR, and 1 if all entries
        // are warnings.
        int errorState = documentUploadWorker.getErrorMessages().values().stream().anyMatch(pair -> pair.getLeft() == Result.State.ERROR) ? 2 : 1;
        boolean singleDocument = documents.size() == 1;
        // A single failed batch shows its message alone. Several failed batches are shown as a
        // table of severity, sorted document titles and message, one row per batch.
        if ( documentUploadWorker.getErrorMessages().size() == 1 ) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, errorState,
                    "Elektronische Patientenakte", "Fehler beim Dokumentenupload", "<html>"
                            + "Beim Hochladen " + (singleDocument ? "des Dokuments" : "der Dokumente") + " ist folgender Fehler aufgetreten:<br><br>"
                            + "<i>" + documentUploadWorker.getErrorMessages().values().iterator().next().getRight() + "</i><br><br>"
                            + (documentUploadWorker.isRequestAbasoft() ? "Bitte nehmen Sie Kontakt mit abasoft auf." : "Bitte versuchen Sie es später erneut.") + "</html>");
        } else if ( !documentUploadWorker.getErrorMessages().isEmpty() ) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, errorState,
                    "Elektronische Patientenakte", "Fehler beim Dokumentenupload", "<html>"
                            + "Beim Hochladen " + (singleDocument ? "des Dokuments" : "der Dokumente") + " sind folgende Fehler aufgetreten:<br><br>"
                            + "<table>"
                            + documentUploadWorker.getErrorMessages().entrySet().stream()
                                    .map(entry -> "<td><b>" + (entry.getValue().getLeft() == Result.State.WARNING ? "<span color='#FFD700'>Warnung</span>" : "<span color='red'>Error</span>")
                            + "</b></td><td>&nbsp;" + entry.getKey().stream().map(document -> StringEscapeUtils.escapeHtml4(document.getTitle())).sorted().collect(Collectors.joining("<br>&nbsp;"))
                            + "</td><td>&nbsp;" + entry.getValue().getRight())
                                    .collect(Collectors.joining("</tr><tr>", "<tr>", "</tr>"))
                            + "</table><br><br>"
                            + (documentUploadWorker.isRequestAbasoft() ? "Bitte nehmen Sie Kontakt mit abasoft auf." : "Bitte versuchen Sie es später erneut.") + "</html>");
        }

        // An error Result from the worker means no batch went through, so every remaining document
        // counts as failed.
        if ( result.isError() ) {
            // Nothing was uploaded
            return documents;
        } else {
            // Otherwise the failed documents are the union of the batches that have an error
            // entry, including batches that only produced a warning.
            LinkedList<EPA2Document> failedDocuments = new LinkedList<>();
            documentUploadWorker.getErrorMessages().keySet().stream().forEach(failedDocuments::addAll);
            return failedDocuments;
        }
    }

    /**
     * Uploads the SubmissionSets in the background of a ProgressDialog and records each failure
     * per batch instead of stopping the run. uploadDocuments reads getErrorMessages and
     * isRequestAbasoft only after the dialog has returned.
     */
    private static abstract class AbstractDocumentUploadWorker extends SwingWorker {

        /**
         * Returns the error messages as key-value pairs. The key is the list of documents of the SubmissionSet for which
         * the upload failed. The value is the error type and the error message.
         *
         * @return error messages as key-value pairs
         */
        public abstract HashMap<LinkedList<EPA2Document>, Pair<Result.State, String>> getErrorMessages();

        /**
         * Returns whether one of the errors requires that abasoft has to be contacted.
         *
         * @return true, if abasoft has to be contacted
         */
        public abstract boolean isRequestAbasoft();

        /**
         * Both subclasses implement this by calling doInBackground directly on the calling thread,
         * without SwingWorker scheduling.
         */
        public abstract void TEST();
    }

    /**
     * Sends one multipart SOAP request per SubmissionSet through the shared okHttpClient. The
     * first part holds the XML metadata, and each following part holds one document file that the
     * XML references by Content-ID.
     */
    private static class DocumentUploadWorker extends AbstractDocumentUploadWorker {

        private final EVAClientInterface evaClient;
        private final LinkedList<SubmissionSet> submissionSets;
        private final Code contentTypeCode;

        // Documents -> (error type, error message)
        private final HashMap<LinkedList<EPA2Document>, Pair<Result.State, String>> errorMessages = new HashMap<>();
        /**
         * Set when a classification or external identifier scheme cannot be resolved.
         */
        private boolean requestAbasoft;

        /**
         * The outer content type of the request; the start parameter naming the XML part is
         * appended per request, because its Content-ID is generated anew each time.
         */
        private final MediaType mediaTypeMIME
                = MediaType.parse("multipart/related; type=\"application/xop+xml\"; start-info=\"application/soap+xml\"; action=\"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b\"");
        /**
         * Content type of the root XML part, which carries the SOAP envelope as XOP.
         */
        private final MediaType mediaTypeXML
                = MediaType.parse("application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"");
        private final MediaType mediaTypeFile
                = MediaType.parse("\"application/octet-stream\"");

        /**
         * Name/value pairs with the Content-ID value left off; ArrayUtils.add appends a part's ID
         * so Headers.of gets four elements, that is, two complete headers.
         */
        private final String[] headerXML = new String[]{"Content-Transfer-Encoding", "binary", "Content-ID"};
        private final String[] headerFile = new String[]{"Content-Transfer-Encoding", "binary", "Content-ID"};

        public DocumentUploadWorker(final EVAClientInterface evaClient,
                final LinkedList<SubmissionSet> submissionSets,
                final Code contentTypeCode) {
            this.evaClient = evaClient;
            this.submissionSets = submissionSets;
            this.contentTypeCode = contentTypeCode;
        }

        @Override
        protected Void doInBackground() {
            double progress = 0;
            // Each set gets four increments, one after building its request and the rest after
            // upload, so with two sets the bar reads 12, 50, 62 and 100.
            double progressIncrement = 100d / (submissionSets.size() * 4);

            // Inverts the author map from Mapping2 so that authors map to their keys; if two keys
            // share one author, the entry put last wins.
            final HashMap<Author, String> authorMapping = new HashMap<>();
            Mapping2.getAuthorMap().entrySet().forEach(entry -> {
                authorMapping.put(entry.getValue(), entry.getKey());
            });

            // Each iteration builds and posts one request; a failure is recorded and the loop
            // moves on to the next set.
            for ( int i = 0; i < submissionSets.size(); i++ ) {
                firePropertyChange("PUBLISH", null, "Erzeuge Upload-Datei");

                SubmissionSet submissionSet = submissionSets.get(i);
                // The FORM type set here is a placeholder; it is replaced before build with the
                // multipart/related type.
                final MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                // XML
                String xmlContentID = UUID.randomUUID().toString();

                // Gives every document its own random Content-ID, used both in the xop:Include
                // reference and in the header of its file part, so these two must come from this
                // same map.
                HashMap<EPA2Document, String> contentMapping = new HashMap<> ();
                submissionSet.getDocuments().forEach(document -> {
                    contentMapping.put(document, UUID.randomUUID().toString());
                });

                // The envelope is assembled as text, so every value from documents or codes that
                // can contain markup is escaped where it is appended.
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version='1.0' encoding='utf-8'?>");
                sb.append("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                sb.append(" xmlns:soap='http://www.w3.org/2003/05/soap-envelope'");
                sb.append(" xmlns:m0='http://ws.gematik.de/conn/ConnectorContext/v2.0'");
                sb.append(" xmlns:m1='http://ws.gematik.de/conn/ConnectorCommon/v5.0'");
                sb.append(" xmlns:m2='http://ws.gematik.de/fa/phr/v1.1'>");
                sb.append("<soap:Header>");
                sb.append("<m:ContextHeader xmlns:m='http://ws.gematik.de/conn/phrs/PHRService/v1.3'>");
                sb.append("<m0:Context>");
                // The connector context (mandant, client system, workplace) comes from the static
                // Constants.aufrufkontext and is the same for every set in the run.
                sb.append("<m1:MandantId>").append(Constants.aufrufkontext.getMandant()).append("</m1:MandantId>");
                sb.append("<m1:ClientSystemId>").append(Constants.aufrufkontext.getClientSystem()).append("</m1:ClientSystemId>");
                sb.append("<m1:WorkplaceId>").append(Constants.aufrufkontext.getWorkplaceID()).append("</m1:WorkplaceId>");
                sb.append("</m0:Context>");
                sb.append("<m:RecordIdentifier>");
                // The record is addressed by Constants.PATIENT_INSURANT_ID and
                // Constants.HOME_COMMUNITY_ID, the same values uploadDocuments put into each
                // SubmissionSet.
                sb.append("<m2:InsurantId root='1.2.276.0.76.4.8' extension='").append(Constants.PATIENT_INSURANT_ID).append("'/>");
                sb.append("<m2:HomeCommunityId>").append(Constants.HOME_COMMUNITY_ID).append("</m2:HomeCommunityId>");
                sb.append("</m:RecordIdentifier>");
                sb.append("</m:ContextHeader>");
                sb.append("<Action xmlns='http://www.w3.org/2005/08/addressing'>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b</Action>");
                // A new message ID per request keeps each set's request distinct even when it is
                // sent again.
                sb.append("<MessageID xmlns='http://www.w3.org/2005/08/addressing'>").append(UUID.randomUUID()).append("</MessageID >");
                sb.append("<To xmlns='http://www.w3.org/2005/08/addressing'>").append(Constants.TIService.PHR_SERVICE.getTarget()).append("</To>");
                sb.append("<ReplyTo xmlns='http://www.w3.org/2005/08/addressing'>");
                sb.append("<Address>http://www.w3.org/2005/08/addressing/anonymous</Address>");
                sb.append("</ReplyTo>");
                sb.append("<xdr:homeCommunityBlock xmlns:xdr='urn:ihe:iti:xdr:2014'>");
                sb.append("<xdr:homeCommunityId>").append(Constants.HOME_COMMUNITY_ID).append("</xdr:homeCommunityId>");
                sb.append("</xdr:homeCommunityBlock>");
                sb.append("</soap:Header>");
                sb.append("<soap:Body>");
                sb.append("<ProvideAndRegisterDocumentSetRequest xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:wsoap12='http://schemas.xmlsoap.org/wsdl/soap12/' xmlns:wsoap='http://schemas.xmlsoap.org/wsdl/soap12/' xmlns:wsaw='http://www.w3.org/2006/05/addressing/wsdl' xmlns:wsa='http://www.w3.org/2005/08/addressing' xmlns:wsam='http://www.w3.org/2007/05/addressing/metadata' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope' xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:Hl7='urn:hl7-org:v3' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:xds='urn:ihe:iti:xds-b:2007' xmlns:xop='http://www.w3.org/2004/08/xop/include'>");

                sb.append("<lcm:SubmitObjectsRequest>");
                sb.append("<rs:RequestSlotList>");
                sb.append("<rim:Slot name='homeCommunityId'>");
                sb.append("<rim:ValueList>");
                sb.append("<rim:Value>").append(Constants.HOME_COMMUNITY_ID).append("</rim:Value>");
                sb.append("</rim:ValueList>");
                sb.append("</rim:Slot>");
                sb.append("</rs:RequestSlotList>");
                sb.append("<rim:RegistryObjectList>");

                // The SubmissionSet's entry UUID is the id that the authors, classifications and
                // HasMember associations below point back to.
                sb.append("<rim:RegistryPackage id='").append(submissionSet.getEntryUUID())
                        .append("' objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage'")
                        .append(" home='").append(submissionSet.getHomeCommunityID()).append("'>");

                sb.append("<rim:Slot name='submissionTime'>");
                sb.append("<rim:ValueList>");
                // Time values are written with Constants.soapDateTimeFormatter both here and for
                // the service start and stop times.
                sb.append("<rim:Value>").append(Constants.soapDateTimeFormatter.format(submissionSet.getSubmissionTime())).append("</rim:Value>");
                sb.append("</rim:ValueList>");
                sb.append("</rim:Slot>");

                // Each author renders its own XML, tied to the set's entry UUID; the same Author
                // type is rendered again per document with the document's UUID.
                sb.append(submissionSet.getAuthors().stream().map(author -> author.toXML(submissionSet.getEntryUUID()))
                        .collect(Collectors.joining()));

                // The content type classification is written only when a code was passed to
                // uploadDocuments; the code value and display name are escaped for attributes and
                // the coding scheme for text.
                if ( contentTypeCode != null ) {
                    sb.append("<rim:Classification classificationScheme='urn:uuid:aa543740-bdda-424e-8c96-df4873be8500'")
                            .append(" classifiedObject='").append(submissionSet.getEntryUUID()).append("'")
                            .append(" id='contentType'")
                            .append(" nodeRepresentation='").append(Misc.escapeXMLAttribute(contentTypeCode.getCode())).append("'")
                            .append(" objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification'>");
                    sb.append("<rim:Slot name='codingScheme'>");
                    sb.append("<rim:ValueList>");
                    sb.append("<rim:Value>").append(StringEscapeUtils.escapeXml11(contentTypeCode.getCodeSystem())).append("</rim:Value>");
                    sb.append("</rim:ValueList>");
                    sb.append("</rim:Slot>");
                    sb.append("<rim:Name>");
                    sb.append("<rim:LocalizedString xml:lang='de-DE' value='").append(Misc.escapeXMLAttribute(contentTypeCode.getDisplayName())).append("'/>");
                    sb.append("</rim:Name>");
                    sb.append("</rim:Classification>");
                }

                sb.append("<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd'")
                        .append(" classifiedObject='").append(submissionSet.getEntryUUID()).append("'")
                        .append(" id='urn:uuid:SubmissionSetClassification'")
                        .append(" objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification'/>");

                sb.append("<rim:ExternalIdentifier id='patientId'")
                        .append(" identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446'")
                        .append(" objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier'")
                        .append(" registryObject='submissionset'")
                        .append(" value='").append(Misc.escapeXMLAttribute(submissionSet.getPatientID().toString())).append("'>");
                sb.append("<rim:Name>");
                sb.append("<rim:LocalizedString value='XDSSubmissionSet.patientId'/>");
                sb.append("</rim:Name>");
                sb.append("</rim:ExternalIdentifier>");

                sb.append("<rim:ExternalIdentifier id='uniqueId'")
                        .append(" identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8'")
                        .append(" objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier'")
                        .append(" registryObject='submissionset'")
                        .append(" value='").append(submissionSet.getUniqueID()).append("'>");
                sb.append("<rim:Name>");
                sb.append("<rim:LocalizedString value='XDSSubmissionSet.uniqueId'/>");
                sb.append("</rim:Name>");
                sb.append("</rim:ExternalIdentifier>");
                sb.append("</rim:RegistryPackage>");

                // Links the package to every document by its entryUUID, which has to match the id
                // of the ExtrinsicObject written next.
                for ( EPA2Document document : submissionSet.getDocuments() ) {
                    sb.append("<rim:Association associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember'")
                            .append(" id='").append(UUID.randomUUID()).append("'")
                            .append(" sourceObject='").append(submissionSet.getEntryUUID()).append("'")
                            .append(" targetObject='").append(document.getEntryUUID()).append("'>");
                    sb.append("<rim:Slot name='SubmissionSetStatus'>");
                    sb.append("<rim:ValueList>");
                    sb.append("<rim:Value>Original</rim:Value>");
                    sb.append("</rim:ValueList>");
                    sb.append("</rim:Slot>");
                    sb.append("</rim:Association>");
                }

                // Set if a classification scheme is missing; the SubmissionSet is then not uploaded
                boolean classificationFailed = false;
                // Writes one ExtrinsicObject per document with its title, optional comments,
                // slots, authors, classifications and external identifiers.
                for ( EPA2Document document : submissionSet.getDocuments() ) {
                    sb.append("<rim:ExtrinsicObject id='").append(document.getEntryUUID()).append("'")
                            .append(" mimeType='").append(document.getMIMEType())
                            .append("' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'")
                            .append(" home='urn:oid:").append(document.getHomeCommunityID()).append("'>");

                    sb.append("<rim:Name>");
                    sb.append("<rim:LocalizedString xml:lang='de-DE' value='").append(Misc.escapeXMLAttribute(document.getTitle())).append("'/>");
                    sb.append("</rim:Name>");

                    // The description element is written only when comments are non-null and
                    // non-empty.
                    if ( document.getComments() != null && !document.getComments().isEmpty() ) {
                        sb.append("<rim:Description>");
                        sb.append("<rim:LocalizedString xml:lang='de-DE' value='").append(Misc.escapeXMLAttribute(document.getComments())).append("'/>");
                        sb.append("</rim:Description>");
                    }

                    // generateSlot escapes the value as XML text, so titles and codes containing
                    // markup characters do not break the envelope.
                    sb.append(generateSlot("creationTime", document.getCreationTimeString()));
                    sb.append(generateSlot("languageCode", document.getLanguageCode()));

                    // Service start and stop times are optional and their slots are written only
                    // when set.
                    if ( document.getServiceStartTime() != null ) {
                        sb.append(generateSlot("serviceStartTime", Constants.soapDateTimeFormatter.format(document.getServiceStartTime())));
                    }

                    if ( document.getServiceStopTime() != null ) {
                        sb.append(generateSlot("serviceStopTime", Constants.soapDateTimeFormatter.format(document.getServiceStopTime())));
                    }

                    // The URI slot takes only the file name of the local path, encoded by
                    // Misc.encodeURI, so every document in a V2 upload must carry a local file
                    // path; the same path is streamed as the file part below.
                    sb.append(generateSlot("URI", Misc.encodeURI(evaClient, document.getLocalFilePath().getFileName().toString())));

                    for ( Author author : document.getAuthors() ) {
                        sb.append(author.toXML(document.getEntryUUID()));
                    }

                    // Single codes are wrapped in one-element lists so that single and
                    // multi-valued codes go through the same list overload. The map is a HashMap,
                    // so the order of the classifications in the XML is not fixed.
                    HashMap<String, LinkedList<Code>> classifications = new HashMap<>();
                    classifications.put("classCode", new LinkedList<>(Collections.singletonList(document.getClassCode())));
                    classifications.put("confidentialityCode", document.getConfidentialityCodes());
                    classifications.put("eventCodeList", document.getEventCodeList());
                    classifications.put("formatCode", new LinkedList<>(Collections.singletonList(document.getFormatCode())));
                    classifications.put("healthCareFacilityTypeCode", new LinkedList<>(Collections.singletonList(document.getHealthcareFacilityTypeCode())));
                    classifications.put("practiceSettingCode", new LinkedList<>(Collections.singletonList(document.getPracticeSettingCode())));
                    classifications.put("typeCode", new LinkedList<>(Collections.singletonList(document.getTypeCode())));

                    for ( Map.Entry<String, LinkedList<Code>> classification : classifications.entrySet() ) {
                        String classificationString = generateClassification(document, classification.getKey(), classification.getValue());
                        // Null from generateClassification means the scheme for this code type
                        // could not be resolved. An empty code list gives an empty string instead
                        // and writes nothing.
                        if ( classificationString == null ) {
                            errorMessages.put(submissionSet.getDocuments(),
                                    new ImmutablePair<>(Result.State.ERROR,
                                            "Klassifizierungsschema für \"" + classification.getKey() + "\" konnte nicht gefunden werden"));
                            requestAbasoft = true;
                            classificationFailed = true;
                            break;
                        } else {
                            sb.append(classificationString);
                        }
                    }
                    // Leaves the per-document loop as soon as one document fails, because the
                    // whole set is skipped anyway.
                    if ( classificationFailed ) {
                        break;
                    }

                    // Null values are skipped in the loop below, so a document without patient ID
                    // simply gets no such identifier.
                    HashMap<String, Object> externalIdentifiers = new HashMap<>();
                    externalIdentifiers.put("patientId", document.getPatientID());
                    externalIdentifiers.put("uniqueId", document.getUniqueID());

                    for ( Map.Entry<String, Object> externalIdentifier : externalIdentifiers.entrySet() ) {
                        if ( externalIdentifier.getValue() == null ) {
                            continue;
                        }
                        String externalIdentifierString = generateExternalIdentifier(document, externalIdentifier.getKey(), externalIdentifier.getValue().toString());
                        // generateExternalIdentifier signals an unresolved scheme with an empty
                        // string rather than null.
                        if ( externalIdentifierString.isEmpty() ) {
                            errorMessages.put(submissionSet.getDocuments(),
                                    new ImmutablePair<>(Result.State.ERROR,
                                            "Klassifizierungsschema (ext.) für \"" + externalIdentifier.getKey() + "\" konnte nicht gefunden werden"));
                            requestAbasoft = true;
                            classificationFailed = true;
                            break;
                        } else {
                            sb.append(externalIdentifierString);
                        }
                    }
                    if ( classificationFailed ) {
                        break;
                    }

                    sb.append("</rim:ExtrinsicObject>");
                }
                // A skipped set still advances the bar to the end of its share (100 * (i + 1) /
                // n), so later sets start at the right level.
                if ( classificationFailed ) {
                    firePropertyChange("PROGRESS", null, (int) (progress = progressIncrement * 4 * (i + 1)));
                    continue;
                }
                sb.append("</rim:RegistryObjectList>");
                sb.append("</lcm:SubmitObjectsRequest>");

                // Each document element refers to its file part by cid: with the Content-ID from
                // contentMapping.
                for ( EPA2Document document : submissionSet.getDocuments() ) {
                    sb.append("<Document id='").append(document.getEntryUUID()).append("'>");
                    sb.append("<xop:Include href='cid:").append(contentMapping.get(document)).append("'/>");
                    sb.append("</Document>");
                }
                sb.append("</ProvideAndRegisterDocumentSetRequest>");
                sb.append("</soap:Body>");
                sb.append("</soap:Envelope>");
                // The XML part gets xmlContentID as its Content-ID, and the start parameter added
                // at 579 points to it.
                multipartBodyBuilder.addPart(Headers.of(ArrayUtils.add(headerXML, xmlContentID)),
                        RequestBody.create(sb.toString(), mediaTypeXML));

                // Attached files
                for ( EPA2Document document : submissionSet.getDocuments() ) {
                    // File parts are streamed from the local path on disk, not built from the
                    // base64 data held in memory.
                    multipartBodyBuilder.addPart(Headers.of(ArrayUtils.add(headerFile, contentMapping.get(document))),
                            RequestBody.create(document.getLocalFilePath().toFile(), mediaTypeFile));
                }

                // Appends start=<ID> to the multipart/related type so the receiver knows which
                // part is the root SOAP message.
                MultipartBody multipartBody = multipartBodyBuilder.setType(MediaType.parse(mediaTypeMIME.toString()
                        + "; start=\"<" + xmlContentID + ">\"")).build();
                // Every request goes to the PHR service endpoint from Constants, while the To
                // header above uses its target value.
                Request request = new Request.Builder()
                        .url(Constants.TIService.PHR_SERVICE.getEndpoint())
                        .post(multipartBody)
                        .build();

                // Marks the first quarter of this set's share once the request is built; the local
                // progress variable only advances at 610.
                firePropertyChange("PROGRESS", null, (int) (progress + progressIncrement));
                firePropertyChange("PUBLISH", null, "Lade SumbissionSet hoch");

                try {
                    // The reply body is read fully into a string, which blocks until the connector
                    // answers or the read timeout of initialize expires.
                    Response response = okHttpClient.newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    String answer = responseBody != null ? responseBody.string() : null;

                    if ( answer != null ) {
                        // Check the response for errors
                        final Result result = new ErrorCheck().extract(answer);
                        if ( !result.isSuccess() ) {
                            errorMessages.put(submissionSet.getDocuments(),
                                    new ImmutablePair<>(result.getState(), result.getErrorMessageSubTitle() + " – " + result.getErrorMessage()));
                        }
                    } else {
                        // A reply without a body counts as an error for the whole set.
                        errorMessages.put(submissionSet.getDocuments(),
                                new ImmutablePair<>(Result.State.ERROR, "Die Antwort des Konnektors konnte nicht verarbeitet werden"));
                    }
                } catch ( IOException ex ) {
                    evaClient.getLogger().log(Level.SEVERE, "Request über den OkHttpClient ist fehlgeschlagen", ex);
                    errorMessages.put(submissionSet.getDocuments(), new ImmutablePair<>(Result.State.ERROR, "Verbindungsfehler"));
                }

                // Sets progress to the end of this set's share, 100 * (i + 1) / n.
                firePropertyChange("PROGRESS", null, (int) (progress = progressIncrement * 4 * (i + 1)));
            }
            // Always publishes a successful Result, so per-set failures are reported only through
            // errorMessages.
            firePropertyChange("RESULT", null, new Result());
            return null;
        }

        /**
         * Returns null when Mapping2 has no scheme for the code type. Otherwise it builds one
         * classification with a random id that points to the document's entryUUID, escaping
         * attributes and the coding scheme text.
         */
        private String generateClassification(final EPA2Document document, final String codeType, final Code code) {
            String classification = Mapping2.getClassification(Mapping2.ObjectType.DOCUMENT_ENTRY, codeType);
            if ( classification.isEmpty() ) {
                return null;
            }
            return "<rim:Classification classificationScheme='" + Misc.escapeXMLAttribute(classification) + "'"
                    + " classifiedObject='" + Misc.escapeXMLAttribute(document.getEntryUUID()) + "'"
                    + " id='" + UUID.randomUUID() + "'"
                    + " nodeRepresentation='" + Misc.escapeXMLAttribute(code.getCode()) + "'"
                    + " objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification'>"
                    + "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>" + StringEscapeUtils.escapeXml11(code.getCodeSystem()) + "</rim:Value></rim:ValueList></rim:Slot>"
                    + "<rim:Name><rim:LocalizedString xml:lang='de-DE' value='" + Misc.escapeXMLAttribute(code.getDisplayName()) + "'/></rim:Name>"
                    + "</rim:Classification>";
        }

        /**
         * Fails as a whole with null if any code fails, so partial output for a code type is never
         * returned. An empty list gives an empty string.
         */
        private String generateClassification(final EPA2Document document, final String codeType, final List<Code> codes) {
            StringBuilder sb = new StringBuilder();
            for ( Code code : codes ) {
                String classification = generateClassification(document, codeType, code);
                if ( classification == null ) {
                    return null;
                }
                sb.append(classification);
            }
            return sb.toString();
        }

        /**
         * The name is escaped for the attribute and the value as XML text.
         */
        private String generateSlot(final String name, final String value) {
            return "<rim:Slot name='" + Misc.escapeXMLAttribute(name) + "'><rim:ValueList><rim:Value>" + StringEscapeUtils.escapeXml11(value) + "</rim:Value></rim:ValueList></rim:Slot>";
        }

        /**
         * Same slot layout, holding only the code value of the Code.
         */
        private String generateSlot(final String name, final Code code) {
            return "<rim:Slot name='" + Misc.escapeXMLAttribute(name) + "'><rim:ValueList><rim:Value>" + StringEscapeUtils.escapeXml11(code.getCode()) + "</rim:Value></rim:ValueList></rim:Slot>";
        }

        /**
         * Returns an empty string, not null, when no scheme is mapped, and the caller checks for
         * that. The element name reads XDSDocumentEntry.<codeType>, for example
         * XDSDocumentEntry.uniqueId.
         */
        private String generateExternalIdentifier(final EPA2Document document, final String codeType, final String value) {
            String classification = Mapping2.getClassification(Mapping2.ObjectType.DOCUMENT_ENTRY, codeType);
            if ( classification.isEmpty() ) {
                return "";
            }

            return "<rim:ExternalIdentifier id='" + UUID.randomUUID() + "'"
                    + " identificationScheme='" + classification + "'"
                    + " objectType='urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier'"
                    + " registryObject='" + document.getEntryUUID() + "'"
                    + " value='" + Misc.escapeXMLAttribute(value) + "'>"
                    + "<rim:Name><rim:LocalizedString value='XDSDocumentEntry." + codeType + "'/></rim:Name></rim:ExternalIdentifier>";
        }

        @Override
        public HashMap<LinkedList<EPA2Document>, Pair<Result.State, String>> getErrorMessages() {
            return errorMessages;
        }

        @Override
        public boolean isRequestAbasoft() {
            return requestAbasoft;
        }

        /**
         * Runs the whole upload on the caller's thread, including the blocking HTTP calls.
         */
        @Override
        public void TEST() {
            doInBackground();
        }
    }

    /**
     * Uploads each document as its own SubmissionSet through
     * DocumentRepositoryProvideAndRegisterDocumentSetb and TIUtils, without using the shared HTTP
     * client.
     */
    private static class DocumentUploadWorkerFallback extends AbstractDocumentUploadWorker {

        private final LinkedList<SubmissionSet> submissionSets;

        // Documents -> (error type, error message)
        private final HashMap<LinkedList<EPA2Document>, Pair<Result.State, String>> errorMessages = new HashMap<>();
        private boolean requestAbasoft;

        public DocumentUploadWorkerFallback(final LinkedList<SubmissionSet> submissionSets) {
            this.submissionSets = submissionSets;
        }

        @Override
        protected Void doInBackground() {
            // In this fallback mode only one document per SubmissionSet is allowed.
            final LinkedList<SubmissionSet> singleDocumentSubmissionSets = new LinkedList<>();
            // Each document gets a deep copy of its original set with new unique and entry IDs, so
            // the single-document sets do not share identifiers with each other or with the
            // original.
            submissionSets.stream().forEach(submissionSet -> {
                submissionSet.getDocuments().forEach(document -> {
                    final SubmissionSet singleDocumentSubmissionSet = submissionSet.deepCopy();
                    singleDocumentSubmissionSet.setUniqueID("urn:uuid:" + UUID.randomUUID());
                    singleDocumentSubmissionSet.setEntryUUID(UUID.randomUUID().toString());
                    // A new list holds just this document, so the original set's document list is
                    // not changed.
                    singleDocumentSubmissionSet.setDocuments(new LinkedList<>(Collections.singleton(document)));
                    singleDocumentSubmissionSets.add(singleDocumentSubmissionSet);
                });
            });

            double progress = 0;
            // One equal share per single-document set; with four documents each upload adds 25.
            double progressIncrement = 100d / singleDocumentSubmissionSets.size();

            // Moves the bar off zero at the start when there is only one original set.
            if ( submissionSets.size() == 1 ) {
                firePropertyChange("PROGRESS", null, 1);
            }

            for ( int i = 0; i < singleDocumentSubmissionSets.size(); i++ ) {
                firePropertyChange("PUBLISH", null, "Lade SubmissionSet hoch (" + (i + 1) + "/" + singleDocumentSubmissionSets.size() + ")");
                final SubmissionSet submissionSet = singleDocumentSubmissionSets.get(i);

                // The request text is built and sent per document, and TIUtils.uploadDocument
                // returns an empty string on success.
                final String requestString = DocumentRepositoryProvideAndRegisterDocumentSetb.build(submissionSet);
                final String result = TIUtils.uploadDocument(requestString);

                // A non-empty result is a failure description made of fields separated by the \037
                // unit separator character.
                if ( !result.isEmpty() ) {
                    // Splits into at most four fields, so any separators inside the message stay
                    // part of the fourth field.
                    final String[] splitted = result.split("\037", 4);
                    if ( splitted.length == 4 ) {
                        // Removes html tags, everything from "<br>Bitte " onward and a final . ?
                        // or !. For example, "<html>Text.<br>Bitte später.</html>" becomes "Text",
                        // which is joined with field 2 as "Titel – Text".
                        final String errorMessage = splitted[3].replaceAll("</?html>", "")
                                .replaceFirst("<br>Bitte .*", "").replaceFirst("[.?!]$", "");
                        // A result that starts with WARNING is recorded as a warning; every other
                        // result is recorded as an error.
                        errorMessages.put(submissionSet.getDocuments(), new ImmutablePair<>(
                                result.startsWith("WARNING") ? Result.State.WARNING : Result.State.ERROR,
                                splitted[2] + " – " + errorMessage));
                    } else {
                        // A result with fewer than four fields cannot be parsed, so it gets a
                        // generic error message.
                        errorMessages.put(submissionSet.getDocuments(), new ImmutablePair<>(
                                Result.State.ERROR, "Upload ist aufgrund eines unbekannten Fehlers fehlgeschlagen"));
                    }
                }

                // Advances progress by one share after each document, whether it succeeded or
                // failed.
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
            }
            // As in the V2 worker, the published Result is always successful, and failures are
            // reported only through errorMessages.
            firePropertyChange("RESULT", null, new Result());
            return null;
        }

        @Override
        public HashMap<LinkedList<EPA2Document>, Pair<Result.State, String>> getErrorMessages() {
            return errorMessages;
        }

        @Override
        public boolean isRequestAbasoft() {
            return requestAbasoft;
        }

        @Override
        public void TEST() {
            doInBackground();
        }
    }

    /**
     * Read the local binary data and store it in the {@link EPA2Document#base64Data}. Only called if the {@link EPA2Document#base64Data} is empty.
     */
    private static class ReadBinaryDataWorker extends SwingWorker {

        private final EVAClientInterface evaClient;
        private final ArrayList<EPA2Document> epaDocuments;
        /**
         * Maps each unreadable document to an HTML message shown by uploadDocuments; documents
         * that were read or already had data have no entry.
         */
        private final HashMap<EPA2Document, String> errorMessages = new HashMap<>();

        public ReadBinaryDataWorker(final EVAClientInterface evaClient, final ArrayList<EPA2Document> epaDocuments) {
            this.evaClient = evaClient;
            this.epaDocuments = epaDocuments;
        }

        @Override
        protected Void doInBackground() {
            // Each document adds an equal share, so with five documents the bar advances by 20 per
            // document.
            double progress = 0;
            double progressIncrement = 100d / epaDocuments.size();

            // Moves the bar off zero at the start when there is only one document.
            if ( epaDocuments.size() == 1 ) {
                firePropertyChange("PROGRESS", null, 1);
            }

            for ( final EPA2Document document : epaDocuments ) {
                // Documents that already hold base64 data are skipped but still advance the bar.
                if ( document.getBase64Data() == null || document.getBase64Data().isEmpty() ) {
                    // A document with no local path and no data is recorded as a program error.
                    if ( document.getLocalFilePath() != null ) {
                        if ( Files.exists(document.getLocalFilePath()) ) {
                            try {
                                // The whole file is read into memory and stored as base64 on the
                                // document.
                                document.setBase64Data(Base64.getEncoder().encodeToString(Files.readAllBytes(document.getLocalFilePath())));
                            } catch ( IOException ex ) {
                                // The path is HTML-escaped in the log line, and the message for
                                // the user escapes the exception text.
                                evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht gelesen werden: " + StringEscapeUtils.escapeHtml4(document.getLocalFilePath().toAbsolutePath().toString()), ex);
                                errorMessages.put(document, "Datei konnte nicht gelesen werden: <tt>" + document.getLocalFilePath().toAbsolutePath() + "</tt>: <i>" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</i>");
                            }
                        } else {
                            // The path is checked with Files.exists before reading, so a missing
                            // file gets its own message instead of an IOException.
                            errorMessages.put(document, "Datei existiert nicht: <tt>" + document.getLocalFilePath().toAbsolutePath() + "</tt>");
                        }
                    } else {
                        errorMessages.put(document, "Programmfehler: Dateipfad ist nicht gesetzt");
                    }
                }
                // Progress is published before the cancel check, so the bar reflects the document
                // just processed.
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
                // Cancellation is checked after each document and returns without publishing
                // RESULT, which leaves reading incomplete.
                if ( isCancelled() ) {
                    return null;
                }
            }
            // Publishes a successful Result even if some files failed; uploadDocuments reads the
            // failures from getErrorMessages.
            firePropertyChange("RESULT", null, new Result());
            return null;
        }

        /**
         * The caller reads this only after the dialog has closed, and uses its keys to drop
         * documents from the list and from their SubmissionSets.
         */
        public HashMap<EPA2Document, String> getErrorMessages() {
            return errorMessages;
        }
    }
}
