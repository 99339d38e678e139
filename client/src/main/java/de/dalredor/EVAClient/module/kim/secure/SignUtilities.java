/*
 * Signs the PDF held as the second document (index 1) of mail beans, and verifies or dates such
 * signatures. Per-document paths read connector settings from the database, call DOCSIG once per
 * bean, move the returned signed file over the local one, read its signature time with icepdf and
 * store it in the mail global. Batch paths instead send comma-joined mail IDs to signEAB or
 * callJobSignEAB in chunks. Database replies share a "code>>text" shape where "0" means success,
 * and batch success begins with "0>>>>". All methods rely on the static KIM connector, client,
 * logger and uci being set up beforehand.
 */
package de.dalredor.EVAClient.module.kim.secure;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAClient.module.kim.data.enums.Service;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.acroform.InteractiveForm;
import org.icepdf.core.pobjects.acroform.SignatureDictionary;
import org.icepdf.core.pobjects.annotations.SignatureWidgetAnnotation;

/**
 * Every member is static and the class keeps no state of its own; connector settings are read anew
 * from the database on each call.
 */
public class SignUtilities {

    /**
     * Signs each bean's PDF in its own database call with the card given by the caller, reporting
     * progress to the worker through PROGRESS, INDETERMINATE and PUBLISH property events.
     * Cancellation returns the beans finished so far, and a null list yields an empty list.
     * Failures of single beans are recorded and the loop goes on. If any occurred, the method ends
     * by throwing an IOException with only the last message, so the caller then gets no list. A
     * signed file smaller than its original aborts at once.
     */
    public static List<ServiceBean> signCurlSingle(String workplaceId, List<ServiceBean> beansToSign, String card, String selectedFolder, SwingWorker worker) throws MumpsExecuteException, IOException {

        if (beansToSign == null) {
            return Collections.emptyList();
        }

        // With one bean the loop never fires PROGRESS, because it only does so for i > 0, so the
        // bar is set to 1 here; several beans switch the bar out of indeterminate mode instead.
        if (beansToSign.size() == 1) {
            worker.firePropertyChange("PROGRESS", null, 1);
        } else {
            worker.firePropertyChange("INDETERMINATE", null, false);
        }
        double progress = 0d;
        // Each later document advances the bar by an equal share of 100. With 4 beans the step is
        // 25, giving 25, 50 and 75 before documents 2, 3 and 4. The 99 for a single bean is never
        // applied, because the loop fires no PROGRESS in that case.
        double progressIncrement = beansToSign.size() > 1 ? (double)100 / (double)beansToSign.size() : 99d;
        List<ServiceBean> signedBeans = new ArrayList<>(beansToSign.size());
        // All connector settings are read once before the loop and reused for every document.
        String konnektorIP = KIM.evaConnector.executeCommand(KIM.uci, "W $$getKonnektorIP^TIVER05(" + KIM.evaClient.getEIO() + ")");
        // Passed as tlsActive but holds a port: 443 when the secure-communication setting is "X",
        // otherwise 80.
        String tlsActive = KIM.evaConnector.executeCommand(KIM.uci,  "W $S($G(^PRM(\"TI\",\"KONNEKTOR\",\"SECURE\",\"KOMMUNIKATION\"))=\"X\":443,1:80)");
        String crypt = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"ECC\"))");
        // Any non-empty ECC setting selects "RSA_ECC"; an empty or null reply selects "RSA".
        if (crypt != null && !crypt.isEmpty()) {
            crypt = "RSA_ECC";
        }
        else {
            crypt = "RSA";
        }
        String curves = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"BRAINPOOLP256R1\"))");
        // The curve name is sent only when the setting is non-empty; otherwise an empty string
        // goes to DOCSIG.
        if (curves != null && !curves.isEmpty()) {
            curves = "brainpoolP256r1";
        }
        else {
            curves = "";
        }
        // The card string is "<<"-separated and needs at least seven fields. Field 6 is the call
        // context, and its part before the first "$&" is the mandant: for
        // "a<<b<<c<<d<<e<<f<<M1$&rest" the mandant is "M1". String.split drops trailing empty
        // fields, so a card ending in empty fields can fail this check.
        String[] cardSplit = card.split("<<");
        if (cardSplit.length < 7) {
            throw new IOException("Der Aufrufkontext der Karte konnte nicht bestimmt werden");
        }
        String errorMessage = null;
        String context = cardSplit[6];
        String[] contextSplit = context.split("\\$&");
        String mandant = contextSplit[0];
        // An empty part before "$&", as with a context starting with "$&", stops signing before
        // any document is touched.
        if (mandant.isEmpty()) {
            throw new IOException("Der Mandant konnte nicht bestimmt werden");
        }
        String clientSystem = "EVA";
        String cardType = "HBA"; // Signatur erfolgt grundsätzlich mit der HBA
        // Yields "read,pin" in seconds, with an empty setting replaced by 10 for reading and 30
        // for PIN entry, for instance "10,30".
        String timeouts = KIM.evaConnector.executeCommand(KIM.uci, "N timeouts S timeouts(\"read\")=$G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EGK\")) S timeouts(\"pin\")=$G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"CPS\")) W $S(timeouts(\"read\")=\"\":10,1:timeouts(\"read\"))_\",\"_$S(timeouts(\"pin\")=\"\":30,1:timeouts(\"pin\"))");
        // debug is the length of the debug setting, so 0 means off and any non-empty value turns
        // it on; parseInt throws NumberFormatException on a non-numeric reply.
        int debug = Integer.parseInt(KIM.evaConnector.executeCommand(KIM.uci,  "W $L($G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"KOMFORTSIGNATUR\",\"DEBUG\")))"));
        // A cancellation during the settings queries returns before any document is touched.
        if (worker.isCancelled()) {
            return new ArrayList<>();
        }
        for (int i = 0; i < beansToSign.size(); i++) {
            if (worker.isCancelled()) {
                return signedBeans;
            }
            if (i > 0) {
                // Progress is raised before every document except the first, so the bar shows the
                // documents already done.
                worker.firePropertyChange("PROGRESS", null, (int)(progress += progressIncrement));
            }
            worker.firePropertyChange("PUBLISH", null, "Signiere Dokument " + (i + 1) + "/" + beansToSign.size());
            ServiceBean bean = beansToSign.get(i);
            // Index 1 is the second document, the PDF to be signed; a bean with fewer documents
            // throws IndexOutOfBoundsException here.
            AbstractBean.Document document = bean.getDocuments().get(1);
            // The local path becomes the server's view of it. Everything up to the last "evaext"
            // (matched case-insensitively) is replaced by "/evaext", and backslashes become
            // slashes. So "X:\share\EVAEXT\eio\a.pdf" becomes "/evaext/eio/a.pdf".
            String unsignedDocumentServerPath = document.getPath().replaceFirst("^.*(?i)evaext", "/evaext").replace("\\", "/");
            // A trailing ".pdf" in any case becomes "_signed.pdf", so "/evaext/eio/a.PDF" gives
            // "/evaext/eio/a_signed.pdf". A path without that ending is left unchanged.
            String signedDocumentServerPath = unsignedDocumentServerPath.replaceAll("\\.(?i)pdf$", "_signed.pdf");
            // These five arguments are always sent empty in the DOCSIG call.
            String sigjob = "";
            String sds = "";
            String p12File = "";
            String passwort = "";
            String dev = "";
            // DOCSIG receives the arguments in this fixed order. A non-zero debug value is passed
            // and then incremented, so with debug 1 the documents get 1, 2, 3 in turn; 0 stays 0.
            String result = KIM.evaConnector.executeCommand(KIM.uci, MumpsHelper.buildMumpsCall("W $$DOCSIG^TICURL2", konnektorIP, tlsActive, mandant, workplaceId, unsignedDocumentServerPath, signedDocumentServerPath, cardType, timeouts, clientSystem, card, sigjob, sds, p12File, passwort, debug == 0 ? 0 : debug++, dev, crypt, curves));
            // The reply is split at the first run of two or more ">" into code and text: "0>>>>ok"
            // gives "0" and "ok", and "3>>no card" gives "3" and "no card". A reply without ">>"
            // leaves one part and is reported as unexpected.
            String[] resultData = result.split(">>+", 2);
            if (resultData.length == 2) {
                // Any code other than "0" records the failure and moves on to the next bean
                // without adding this one.
                if (!resultData[0].equals("0")) {
                    KIM.logger.log(Level.SEVERE, "Dokument konnte nicht signiert werden: " + resultData[1]);
                    errorMessage = "Dokument konnte nicht signiert werden: " + resultData[1];
                }
                else {
                    // Checked again before the local file is replaced, so a cancelled run leaves
                    // the local file untouched even though the server has already signed.
                    if (worker.isCancelled()) {
                        return signedBeans;
                    }
                    // The server path is mapped back to the local evaext directory.
                    // quoteReplacement keeps a backslash or "$" in that directory from being read
                    // as replacement syntax.
                    Path signedDocumentPath = Paths.get(signedDocumentServerPath.replaceFirst("/evaext", Matcher.quoteReplacement(KIM.evaClient.getPathToEvaextEio())));
                    if (Files.exists(signedDocumentPath)) {
                        // The original size is taken before the move, because afterwards the same
                        // File names the signed content.
                        long unsignedFileSize = document.getFile().length();
                        // The signed copy replaces the original file in place, so the document
                        // keeps its path and name.
                        Files.move(signedDocumentPath, document.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                        document.resetData();
                        long signedFileSize = document.getFile().length();
                        // The signed file must be at least as large as the original. A smaller one
                        // throws at once, ending the whole run with the file already replaced and
                        // skipping the remaining beans.
                        if (signedFileSize < unsignedFileSize) {
                            throw new IOException(String.format("Fehler bei der Signatur: Die Anzahl %d der Bytes der signierten Datei ist kleiner als die Anzahl %d der unsignierten Datei", signedFileSize, unsignedFileSize));
                        }

                        // From here on, messages name the document's own path, which now holds the
                        // signed content.
                        signedDocumentServerPath = unsignedDocumentServerPath;
                        // The timestamp is read from the moved file's data; 0 means no signature
                        // date could be parsed.
                        long signedTimestamp = getSignedTimestamp(document);
                        if (signedTimestamp > 0) {
                            document.setSignedTimestamp(signedTimestamp);
                            document.resetData();
                            // The folder is quote-escaped because it is embedded in a string
                            // subscript of the global.
                            String escapedFolder = MumpsHelper.escapeQuotationMarks(selectedFolder);
                            // The timestamp is stored only if document node 2 already exists for
                            // this mail in the selected folder.
                            String cmd = "S:$D(^KIMMAIL(\"" + escapedFolder + "\"," + bean.getID() +",\"documents\",2)) ^KIMMAIL(\"" + escapedFolder + "\"," + bean.getID() +",\"documents\",2,\"signed\")=" + signedTimestamp;
                            // Runs on the bean's own uci rather than KIM.uci, and without string
                            // translation.
                            KIM.evaConnector.executeCommandWithoutStringTranslation(bean.getUCI(), cmd);
                        }
                        else {
                            // A missing timestamp is recorded as an error, but the bean is still
                            // counted as signed below.
                            KIM.logger.log(Level.WARNING, "Signaturzeitpunkt konnte nicht ermittelt werden: " + signedDocumentServerPath);
                            errorMessage = "Signaturzeitpunkt konnte nicht ermittelt werden: " + signedDocumentServerPath;
                        }
                    }
                    else {
                        // If DOCSIG reported success but no signed file appeared, the bean is
                        // still added to the result; only the error message records the problem.
                        KIM.logger.log(Level.SEVERE, "Signierte Datei existiert nicht: " + signedDocumentServerPath);
                        errorMessage = "Signierte Datei existiert nicht: " + signedDocumentServerPath;
                    }
                    signedBeans.add(bean);
                }
            }
            else {
                KIM.logger.log(Level.SEVERE, "Unerwartete Antwort von der Datenbank: " + result);
                errorMessage = "Unerwartete Antwort von der Datenbank: " + result;
            }
        }
        // Only the last recorded message survives; earlier failures are visible in the log alone.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            throw new IOException(errorMessage);
        }
        return signedBeans;
    }

    /**
     * Signs the beans' PDFs through the database function signEAB. It receives the workplace, the
     * card, a comma-separated list of mail IDs, an empty UUID and the uci. IDs are sent in
     * batches, and processSigningResult turns each batch reply into beans. There is no
     * per-document progress and no cancellation check. A failing batch reply throws, so the caller
     * then receives none of the beans from earlier batches.
     */
    public static List<ServiceBean> signCurlStapel(String workplaceId, List<ServiceBean> beansToSign, String card, SwingWorker worker) throws MumpsExecuteException, IOException {
        if (beansToSign == null) {
            return Collections.emptyList();
        }
        worker.firePropertyChange("INDETERMINATE", null, false);
        List<ServiceBean> signedBeans = new ArrayList<>(beansToSign.size());
        // Running byte and character totals for the current batch; both reset after each flush.
        long totalsize = 0L;
        StringBuilder sbIndices = new StringBuilder();
        String uuid = "";
        for (ServiceBean serviceBean : beansToSign) {
            File pdfFile = serviceBean.getDocuments().get(1).getFile();
            long filesize = pdfFile.length();
            // A batch is sent before the current bean is added once its ID string exceeds 1700
            // characters or adding this file would pass 170,000,000 bytes. With files of 100 MB
            // and 80 MB, the second bean triggers a flush of the first one alone and then starts a
            // new batch. The length test runs before appending, so a batch can end slightly over
            // 1700 characters.
            if (sbIndices.length() > 1700 || totalsize + filesize > 170000000L) { // Begrenzungen pro Aufruf: 170 MB bzw. 1700 Zeichen
                String cmd = "W $$signEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + uuid + "\",\"" + KIM.uci + "\")";
                String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
                // Positions in each batch reply are resolved against the whole input list, not
                // against the batch.
                List<ServiceBean> newlySignedBeans = processSigningResult(result, beansToSign);
                signedBeans.addAll(newlySignedBeans);
                sbIndices = new StringBuilder();
                totalsize = 0L;
            }
            // IDs are joined with commas, for example "12,15,20".
            if (sbIndices.length() > 0) sbIndices.append(",");
            sbIndices.append(serviceBean.getID());
            totalsize += filesize;
        }
        // The last bean is always appended after the loop's check, so this is empty only for an
        // empty input list.
        if (sbIndices.length() == 0) {
            return Collections.EMPTY_LIST;
        }
        // Sends the final batch, which is the only one when no limit was reached.
        String cmd = "W $$signEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + uuid + "\",\"" + KIM.uci + "\")";
        String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
        List<ServiceBean> newlySignedBeans = processSigningResult(result, beansToSign);
        signedBeans.addAll(newlySignedBeans);
        return signedBeans;
    }

    /**
     * Turns a batch signing reply into the beans it names. A reply must start with "0>>>>",
     * followed by comma-separated 1-based positions into unsignedBeans: "0>>>>1,3" yields the
     * first and third beans. Parts that are not plain digits, such as empty strings or " 2", are
     * skipped. A position of 0 or one past the list's end throws IndexOutOfBoundsException. Any
     * other reply throws an IOException with its text after the first ">>": "7>>card locked" gives
     * "card locked".
     */
    public static List<ServiceBean> processSigningResult(String result, List<ServiceBean> unsignedBeans) throws IOException {
        List<ServiceBean> signedBeans = new ArrayList<>();
        if (result == null)
        {
            throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist null.");
        }
        if (result.isEmpty())
        {
            throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist leer.");
        }
        if (!result.startsWith("0>>>>"))
        {
            String[] resultSplit = result.split(">>");
            // split drops trailing empty strings, so "5>>" leaves only "5", and that becomes the
            // message.
            String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
            throw new IOException(message);
        }
        // Skips the five characters of "0>>>>". A reply of just "0>>>>" leaves an empty string,
        // which yields no beans.
        String signedPositions = result.substring(5);
        String[] positionsSplit = signedPositions.split(",");
        for (String posString : positionsSplit)
        {
            if (posString.matches("\\d+")) {
                int pos = Integer.parseInt(posString);
                // Positions are 1-based; the null check only filters out null entries of the list.
                ServiceBean signedBean = unsignedBeans.get(pos - 1);
                if (signedBean != null)
                {
                    signedBeans.add(signedBean);
                }
            }
        }
        return signedBeans;
    }

    /**
     * Signs within a comfort signature session identified by its UUID. Workplace, mandant and card
     * come from the ^TICOMSIG entry for that UUID instead of from the caller. Only beans in the
     * current uci that are eArztbrief with a PDF as second document are processed; others are left
     * out of the result without a message. Per-bean failures are recorded as in signCurlSingle and
     * end in an IOException carrying the last message. A failure while reading the settings is
     * only logged, and an empty list is returned.
     */
    public static ArrayList<ServiceBean> signWithComfortSignature(ArrayList<ServiceBean> beansToSign, String comfortSignatureUUID, String selectedFolder, SwingWorker swingWorker) throws IOException {
        ArrayList<ServiceBean> beans = beansToSign
                .stream()
                .filter
                        (
                                bean -> bean.getUCI().equals(KIM.uci)
                                        && bean.getServiceType() == Service.eArztbrief
                                        && bean.getDocumentCount() > 1 // Der zweite Anhang muss ein PDF sein
                                        && bean.getDocuments().get(1).getFileName().toLowerCase().endsWith(".pdf")
                        )
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayList<ServiceBean> signedBeans = new ArrayList<>(beans.size());
        double progress = 0d;
        // Uses the same equal-share progress as signCurlSingle, counted over the filtered beans;
        // with 5 beans each step is 20.
        double progressIncrement = beans.size() > 1 ? (double)100 / (double)beans.size() : 99d;
        // This test counts the unfiltered input list, while the progress steps count the filtered
        // one.
        if (beansToSign.size() == 1) {
            swingWorker.firePropertyChange("PROGRESS", null, 1);
        } else {
            swingWorker.firePropertyChange("INDETERMINATE", null, false);
        }
        String konnektorIP;
        String tlsActive;
        String mandant;
        String workplaceID;
        String cardType = "HBA";
        String timeouts;
        String clientSystem = "EVA";
        String card;
        int debug;
        String crypt;
        String curves;
        String errorMessage = null;
        try {
            konnektorIP = KIM.evaConnector.executeCommand(KIM.uci, "W $$getKonnektorIP^TIVER05(" + KIM.evaClient.getEIO() + ")");
            // Here the TLS argument is the length of the secure-communication setting, not a port
            // as in signCurlSingle.
            tlsActive = KIM.evaConnector.executeCommand(KIM.uci,  "W $L($G(^PRM(\"TI\",\"KONNEKTOR\",\"SECURE\",\"KOMMUNIKATION\")))");
            mandant = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"MANDANT\"))");
            workplaceID = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"WPLACEID\"))");
            timeouts = KIM.evaConnector.executeCommand(KIM.uci, "N timeouts S timeouts(\"read\")=$G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"EGK\")) S timeouts(\"pin\")=$G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"CPS\")) W $S(timeouts(\"read\")=\"\":10,1:timeouts(\"read\"))_\",\"_$S(timeouts(\"pin\")=\"\":30,1:timeouts(\"pin\"))");
            // The stored card is converted by UTF2E^TICURL1, and the UUID is appended as a further
            // "<<" field.
            card = KIM.evaConnector.executeCommand(KIM.uci,  "W $$UTF2E^TICURL1($G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"CARD\")))") + "<<" + comfortSignatureUUID;
            debug = Integer.parseInt(KIM.evaConnector.executeCommand(KIM.uci,  "W $L($G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"KOMFORTSIGNATUR\",\"DEBUG\")))"));
            crypt = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"ECC\"))");
            if (crypt != null && !crypt.isEmpty()) {
                crypt = "RSA_ECC";
            }
            else {
                crypt = "RSA";
            }
            curves = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"BRAINPOOLP256R1\"))");
            if (curves != null && !curves.isEmpty()) {
                curves = "brainpoolP256r1";
            }
            else {
                curves = "";
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            KIM.logger.log(Level.SEVERE, "TI-Einstellungen konnten nicht abgerufen werden", ex);
            return new ArrayList<>();
        }
        if (swingWorker.isCancelled()) {
            return new ArrayList<>();
        }
        for (int i = 0; i < beans.size(); i++) {
            if (swingWorker.isCancelled()) {
                return signedBeans;
            }
            if (i > 0) {
                swingWorker.firePropertyChange("PROGRESS", null, (int)(progress += progressIncrement));
            }
            swingWorker.firePropertyChange("PUBLISH", null, "Signiere Dokument " + (i + 1) + "/" + beans.size());
            ServiceBean bean = beans.get(i);
            AbstractBean.Document document = bean.getDocuments().get(1);
            String unsignedDocumentServerPath = document.getPath().replaceFirst("^.*(?i)evaext", "/evaext").replace("\\", "/");
            String signedDocumentServerPath = unsignedDocumentServerPath.replaceAll("\\.(?i)pdf$", "_signed.pdf");
            String sigjob = "";
            String sds = "";
            String p12File = "";
            String passwort = "";
            String dev = "";
            try {
                // Same DOCSIG call as in signCurlSingle, but with the session's workplace and
                // mandant; debug again counts up per document when non-zero.
                String result = KIM.evaConnector.executeCommand(KIM.uci, MumpsHelper.buildMumpsCall("W $$DOCSIG^TICURL2", konnektorIP, tlsActive, mandant, workplaceID, unsignedDocumentServerPath, signedDocumentServerPath, cardType, timeouts, clientSystem, card, sigjob, sds, p12File, passwort, debug == 0 ? 0 : debug++, dev, crypt, curves));
                String[] resultData = result.split(">>+", 2);
                // A reply without ">>" or with a non-zero code records the message and skips to
                // the next bean; nothing is added for it.
                if (resultData.length != 2) {
                    KIM.logger.log(Level.SEVERE, "Unerwartete Antwort von der Datenbank: " + result);
                    errorMessage = "Unerwartete Antwort von der Datenbank: " + result;
                    continue;
                }
                if (!resultData[0].equals("0")) {
                    KIM.logger.log(Level.SEVERE, "Dokument konnte nicht signiert werden: " + resultData[1]);
                    errorMessage = "Dokument konnte nicht signiert werden: " + resultData[1];
                    continue;
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                // A failed database call for one document is only recorded, so the remaining beans
                // are still attempted.
                KIM.logger.log(Level.WARNING, "Dokument konnte nicht signiert werden: " + unsignedDocumentServerPath, ex);
                errorMessage = "Dokument konnte nicht signiert werden: " + unsignedDocumentServerPath;
                continue;
            }

            // Sent to every listener matching "EVAClient.*" with the session UUID and "-1" after
            // each successful DOCSIG, before the signed file is fetched.
            try
            {
                // Anstoßen eines Updates der Komfortsignatur
                KIM.evaConnector.getEVADirect().sendCommandToListener("EVAClient.*", "EVACLIENT KIM UPDATE COMF " + comfortSignatureUUID + " -1");
            } catch (RemoteException ex) {
                // A failure to notify listeners is only logged; signing of this bean and later
                // ones goes on.
                KIM.logger.log(Level.WARNING, "Komfortsignatur-Update konnte nicht ausgelöst werden", ex);
            }

            // A cancellation here leaves the server-side signed file unmoved, and the bean is not
            // counted.
            if (swingWorker.isCancelled()) {
                return signedBeans;
            }
            try {
                // Unlike signCurlSingle, there is no file-size comparison before and after the
                // move.
                Path signedDocumentPath = Paths.get(signedDocumentServerPath.replaceFirst("/evaext", Matcher.quoteReplacement(KIM.evaClient.getPathToEvaextEio())));
                if (Files.exists(signedDocumentPath)) {
                    Files.move(signedDocumentPath, document.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                    document.resetData();

                    signedDocumentServerPath = unsignedDocumentServerPath;
                    long signedTimestamp = getSignedTimestamp(document);
                    if (signedTimestamp > 0) {
                        document.setSignedTimestamp(signedTimestamp);
                        document.resetData();
                        String escapedFolder = MumpsHelper.escapeQuotationMarks(selectedFolder);
                        // Writes the signed flag only if documents node 2 of this mail exists in
                        // the selected folder, through the postconditional S:$D(...).
                        String cmd = "S:$D(^KIMMAIL(\"" + escapedFolder + "\"," + bean.getID() +",\"documents\",2)) ^KIMMAIL(\"" + escapedFolder + "\"," + bean.getID() +",\"documents\",2,\"signed\")=" + signedTimestamp;
                        KIM.evaConnector.executeCommandWithoutStringTranslation(bean.getUCI(), cmd);
                    }
                    else {
                        KIM.logger.log(Level.WARNING, "Signaturzeitpunkt konnte nicht ermittelt werden: " + signedDocumentServerPath);
                        errorMessage = "Signaturzeitpunkt konnte nicht ermittelt werden: " + signedDocumentServerPath;
                    }
                } else {
                    // A missing signed file is recorded, yet the bean is still added after the try
                    // block.
                    KIM.logger.log(Level.SEVERE, "Signierte Datei existiert nicht: " + signedDocumentServerPath);
                    errorMessage = "Signierte Datei existiert nicht: " + signedDocumentServerPath;
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                // A failure while storing the flag is recorded, but this branch does not skip the
                // add, so the bean is still counted as signed.
                KIM.logger.log(Level.SEVERE, "Dokument konnte in der Datenbank nicht als signiert gekennzeichnet werden: " + unsignedDocumentServerPath, ex);
                errorMessage = "Dokument konnte in der Datenbank nicht als signiert gekennzeichnet werden: " + unsignedDocumentServerPath;
            } catch (IOException ex) {
                // Reached by an IOException such as a failed move; this is the only branch after
                // DOCSIG that skips the bean.
                KIM.logger.log(Level.SEVERE, "Unsignierte Datei konnte nicht durch signierte Datei ersetzt werden: " + unsignedDocumentServerPath, ex);
                errorMessage = "Unsignierte Datei konnte nicht durch signierte Datei ersetzt werden: " + unsignedDocumentServerPath;
                continue;
            }
            signedBeans.add(bean);
        }
        // Any recorded failure, even a missing timestamp on an otherwise signed bean, turns the
        // whole result into an IOException with the last message.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            throw new IOException(errorMessage);
        }
        return signedBeans;
    }

    /**
     * Batch variant for a comfort signature session. Workplace and card come from ^TICOMSIG for
     * the UUID, and the escaped UUID is passed to signEAB, whose replies processSigningResult maps
     * back to the input list. Database errors are logged, and the beans collected from earlier
     * batches are returned. A failed batch reply still throws an IOException from
     * processSigningResult.
     */
    public static List<ServiceBean> signWithComfortSignatureStapel(List<ServiceBean> beansToSign, String comfortSignatureUUID, SwingWorker swingWorker) throws IOException {


        if (beansToSign == null) {
            return Collections.emptyList();
        }
        swingWorker.firePropertyChange("INDETERMINATE", null, false);
        List<ServiceBean> signedBeans = new ArrayList<>(beansToSign.size());
        long totalsize = 0L;
        try {
            String workplaceID = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"WPLACEID\"))");
            // Same card format as in signWithComfortSignature: the converted card, then "<<" and
            // the UUID.
            String card = KIM.evaConnector.executeCommand(KIM.uci,  "W $$UTF2E^TICURL1($G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"CARD\")))") + "<<" + comfortSignatureUUID;

            StringBuilder sbIndices = new StringBuilder();
            for (ServiceBean serviceBean : beansToSign)
            {
                File pdfFile = serviceBean.getDocuments().get(1).getFile();
                long filesize = pdfFile.length();
                // Same batching limits as signCurlStapel: a flush happens before adding a bean
                // once the IDs pass 1700 characters or the bytes would pass 170,000,000.
                if (sbIndices.length() > 1700 || (totalsize + filesize) > 170000000L) // Begrenzungen pro Aufruf: 170 MB bzw. 1700 Zeichen
                {
                    String cmd = "W $$signEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceID) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"" + KIM.uci + "\")";
                    String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
                    List<ServiceBean> newlySignedBeans = processSigningResult(result, beansToSign);
                    signedBeans.addAll(newlySignedBeans);
                    sbIndices = new StringBuilder();
                    totalsize = 0L;
                }
                if (sbIndices.length() > 0 ) sbIndices.append(",");
                sbIndices.append(serviceBean.getID());
                totalsize += filesize;
            }
            // Empty only when the input list is empty, since the last bean is always appended.
            if (sbIndices.length() == 0) {
                return Collections.emptyList();
            }
            String cmd = "W $$signEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceID) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"" + KIM.uci + "\")";
            String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
            List<ServiceBean> newlySignedBeans = processSigningResult(result, beansToSign);
            signedBeans.addAll(newlySignedBeans);
        } catch (RemoteException | MumpsExecuteException ex) {
            KIM.logger.log(Level.SEVERE, "Fehler beim Ausführen eines Datenbankbefehls: " + ex.getMessage());
        }
        return  signedBeans;
    }

    /**
     * Starts signing as a database background job through callJobSignEAB, in the same batches as
     * signCurlStapel, passing the client's EIO instead of the uci. Replies are only checked for
     * success, and the signed beans are not reported back. An empty input list throws an
     * IOException, while a null list returns without doing anything.
     */
    public static void signSingleInBackground(String workplaceId, List<ServiceBean> beansToSign, String card) throws IOException, MumpsExecuteException {
        if (beansToSign == null) {
            return;
        }
        long totalsize = 0L;
        StringBuilder sbIndices = new StringBuilder();
        String uuid = "";
        for (ServiceBean serviceBean : beansToSign) {
            File pdfFile = serviceBean.getDocuments().get(1).getFile();
            long filesize = pdfFile.length();
            if (sbIndices.length() > 1700 || totalsize + filesize > 170000000L) { // Begrenzungen pro Aufruf: 170 MB bzw. 1700 Zeichen
                String cmd = "W $$callJobSignEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + uuid + "\",\"" + KIM.evaClient.getEIO() + "\")";
                String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
                processSigningResultBackground(result);
                sbIndices = new StringBuilder();
                totalsize = 0L;
            }
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(serviceBean.getID());
            totalsize += filesize;
        }
        if (sbIndices.length() == 0) {
            throw new IOException("Die Mail-IDs der zu signierenden Nachrichten konnten nicht festgestellt werden");
        }
        String cmd = "W $$callJobSignEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + uuid + "\",\"" + KIM.evaClient.getEIO() + "\")";
        String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
        processSigningResultBackground(result);
    }

    /**
     * Checks a background-job reply the same way processSigningResult does, but reads no
     * positions. A null or empty reply, or anything not starting with "0>>>>", throws an
     * IOException. Its message is the text after the first ">>" when present, otherwise the whole
     * reply.
     */
    public static void processSigningResultBackground(String result) throws IOException {
        if (result == null) {
            throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist null.");
        }
        if (result.isEmpty()) {
            throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist leer.");
        }
        if (!result.startsWith("0>>>>")) {
            String[] resultSplit = result.split(">>");
            String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
            throw new IOException(message);
        }
    }

    /**
     * Background variant for a comfort signature session. Workplace and card are read from
     * ^TICOMSIG for the UUID, then callJobSignEAB is called for each batch with the escaped UUID
     * and the client's EIO. Database failures are logged and end the method without throwing. A
     * null list, an empty list or a failed reply behave as in signSingleInBackground.
     */
    public static void signWithComfortSignatureInBackground(List<ServiceBean> beansToSign, String comfortSignatureUUID) throws IOException {
        if (beansToSign == null) {
            return;
        }
        try {
            String workplaceId = KIM.evaConnector.executeCommand(KIM.uci,  "W $G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"WPLACEID\"))");
            String card = KIM.evaConnector.executeCommand(KIM.uci,  "W $$UTF2E^TICURL1($G(^TICOMSIG(" + "\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\"" + ",\"CARD\")))") + "<<" + comfortSignatureUUID;

            long totalsize = 0L;
            StringBuilder sbIndices = new StringBuilder();
            for (ServiceBean serviceBean : beansToSign)
            {
                File pdfFile = serviceBean.getDocuments().get(1).getFile();
                long filesize = pdfFile.length();
                if (sbIndices.length() > 1700 || (totalsize + filesize) > 170000000L) // Begrenzungen pro Aufruf: 170 MB bzw. 1700 Zeichen
                {
                    String cmd = "W $$callJobSignEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"" + KIM.evaClient.getEIO() + "\")";
                    String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
                    processSigningResultBackground(result);
                    sbIndices = new StringBuilder();
                    totalsize = 0L;
                }
                if (sbIndices.length() > 0 ) sbIndices.append(",");
                sbIndices.append(serviceBean.getID());
                totalsize += filesize;
            }
            if (sbIndices.length() == 0) {
                throw new IOException("Die Mail-IDs der zu signierenden Nachrichten konnten nicht festgestellt werden");
            }
            String cmd = "W $$callJobSignEAB^KIMUTIL(\"" + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices.toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"" + KIM.evaClient.getEIO() + "\")";
            String result = KIM.evaConnector.executeCommand(KIM.uci, cmd);
            processSigningResultBackground(result);
        } catch (RemoteException | MumpsExecuteException ex) {
            KIM.logger.log(Level.SEVERE, "Fehler beim Ausführen eines Datenbankbefehls: " + ex.getMessage());
        }
    }

    /**
     * Asks a TI client service over a plain TCP socket whether the document's signature is valid.
     * The request is one line of "&"-separated fields starting with "VERIFYPDFA" and ending with
     * the Base64-encoded document. The reply is one line whose second field decides the result.
     * Any database, network, format or number error is logged and yields false, so false means
     * either invalid or not checked.
     */
    public static boolean verify(EVAConnector evaConnector, String uci, LoginContext loginContext, AbstractBean.Document document) {

        Socket socket = null;
        PrintWriter out = null;
        BufferedReader in = null;

        try {

            // Connector address, service versions, port, certificate setting and manufacturer are
            // all read from the database on every call; the port value is 443 or 80 as in
            // signCurlSingle.
            String tiConnectorIp = evaConnector.executeCommand(uci, "W $$getKonnektorIP^TIVER05(" + KIM.evaClient.getEIO() + ")");
            String tiConnectorServiceVersions = evaConnector.executeCommand(uci, "W $$GENSVER^TIVER03()");
            String tiConnectorSecure = evaConnector.executeCommand(uci, "W $S($G(^PRM(\"TI\",\"KONNEKTOR\",\"SECURE\",\"KOMMUNIKATION\"))=\"X\":443,1:80)");
            String tiConnectorSecureCertificate = evaConnector.executeCommand(uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"TICLIENT\",\"SZERT\"))");
            String tiConnectorManufacturer = evaConnector.executeCommand(uci, "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"KHSELECTED\"))");

            // This timeout is read through KIM.uci, while the other settings use the uci
            // parameter.
            String timeout = evaConnector.executeCommand(KIM.uci, "W +$G(^PRM(\"TI\",\"KONNEKTOR\",\"TIMEOUT\",\"WND\"))");
            // "+$G" turns an empty setting into "0", which falls back to 10 seconds.
            if (Objects.equals("0", timeout))
            {
                timeout = "10";
            }
            // A non-integer reply such as "7.5" throws NumberFormatException, which the catch
            // below handles as an IllegalArgumentException.
            int timeoutSign = Integer.parseInt(timeout);

            // The double "&" after the workplace sends an empty field at that position.
            String request = "VERIFYPDFA&"
                    + tiConnectorIp + "&"
                    + loginContext.getMandantId() + "&"
                    + uci + "&"
                    + loginContext.getWorkplaceId() + "&&"
                    + tiConnectorManufacturer + "&"
                    + tiConnectorSecure + "&"
                    + tiConnectorServiceVersions + "&"
                    + tiConnectorSecureCertificate + "&"
                    + timeoutSign + "&"
                    + Base64.getEncoder().encodeToString(document.getData());

            // The listener's host and port are also read on every call; "+" turns an empty port
            // into 0.
            InetAddress tiClientIp = InetAddress.getByName(evaConnector.executeCommand(uci, "W $$GETSERVERIP^TIVER05(" + KIM.evaClient.getEIO() + ")"));
            int tiClientPort = Integer.parseInt(evaConnector.executeCommand(uci, "W +$$GETSERVERPORT^TIVER05(" + KIM.evaClient.getEIO() + ")"));

            socket = new Socket();
            socket.setTcpNoDelay(true);
            // Reads wait 10 seconds longer than the timeout given to the service: a setting of 10
            // gives 20,000 ms. The connect call below passes no timeout of its own.
            socket.setSoTimeout((timeoutSign + 10) * 1000);
            socket.connect(new InetSocketAddress(tiClientIp, tiClientPort));

            // Both directions use ISO-8859-15. The writer flushes on each println, so the request
            // leaves as soon as it is written.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), Charset.forName("ISO-8859-15"))), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName("ISO-8859-15")));

            // The clock is read only when FINEST logging is enabled.
            boolean isLoggable = KIM.logger.isLoggable(Level.FINEST);
            long before = isLoggable ? System.currentTimeMillis() : 0;

            out.println(request);
            String reply = in.readLine();
            // A connection closed before any line arrives gives null and is reported as a failed
            // check.
            if (reply == null) {
                throw new IOException(String.format("Das Überprüfen der Signatur der Datei %s ist fehlgeschlagen: Keine Antwort erhalten", document.getFileName()));
            }
            String[] result = reply.split("&");

            if (isLoggable) {
                KIM.logger.log(Level.FINEST, String.format("Das Überprüfen der Signatur der Datei %s dauerte %5d ms", document.getFileName(), System.currentTimeMillis() - before));
            }

            String errorMessage = String.format("Das Überprüfen der Signatur der Datei %s ist fehlgeschlagen", document.getFileName());
            // At least three fields are required, and only the second is compared with "VALID",
            // ignoring case. "OK&VALID&x" gives true, "OK&INVALID&x" gives false, and "VALID&x"
            // throws and so also ends in false.
            if (result.length < 3) {
               throw new IOException(errorMessage + ": Unerwartetes Format der Rückgabe");
            }
            else {
                return "VALID".equalsIgnoreCase(result[1]);
            }
        } catch (MumpsExecuteException | IOException | IllegalArgumentException ex) {
            // Logged at WARNING with the exception; the caller only sees false.
            KIM.logger.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        } finally {
            // Closes writer, reader and socket in that order; a failure while closing is ignored,
            // since the result is already decided.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex) {
                // Socket konnte nicht geschlossen werden
            }
        }
    }

    /**
     * Writes the document as Base64 text into the client's evaext TEMP/curl directory, in a file
     * named after its signed timestamp, and asks callVerifyDocument^TICURL6 to verify that file.
     * On success the raw database reply is returned. Local failures use the same "code>>text"
     * shape, with "-2" for the write and "-1" for the database call.
     */
    public static String verifyDocumentCurl(EVAConnector evaConnector, String uci, String workplace, AbstractBean.Document document) {
        // Documents with the same signed timestamp share this file name; a timestamp of 0 gives
        // "doc_0.txt".
        String filename = KIM.evaClient.getPathToEvaextEio() + "/TEMP/curl/doc_" + document.getSignedTimestamp() + ".txt";
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename))) {
            // Base64 output is ASCII, so the platform charset used by getBytes does not change the
            // bytes.
            bos.write(Base64.getEncoder().encodeToString(document.getData()).getBytes());
        } catch (IOException ex) {
            return "-2>>Die Base64-Datei des Dokuments konnte nicht geschrieben werden.";
        }
        // Mapped to the server view as in the signing paths: everything up to the last "evaext"
        // becomes "/evaext", and backslashes turn into slashes.
        filename = filename.replaceFirst("^.*(?i)evaext", "/evaext").replace("\\", "/");
        String result;
        // Workplace and path are quote-escaped because they go into string literals of the call.
        String cmd = "W $$callVerifyDocument^TICURL6(\"" + MumpsHelper.escapeQuotationMarks(workplace) + "\",\"" + MumpsHelper.escapeQuotationMarks(filename) + "\",1)";
        try {
            result = evaConnector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            result = "-1>>Fehler beim Aufrufen einer Datenbankfunktion: " + ex.getMessage();
        }
        return result;
    }

    /**
     * Returns the eArztbrief beans whose second document carries no readable signature date. Beans
     * of other types, beans with fewer than two documents and beans with a null document list are
     * left out. A null input gives an empty list. Each check goes through getSignedTimestamp, so
     * every such bean's PDF is loaded and parsed.
     */
    public static List<ServiceBean> checkForUnsigned(List<ServiceBean> beans) {
        if (beans == null) {
            return Collections.emptyList();
        }
        List<ServiceBean> unsignedBeans = new ArrayList<>();
        for (ServiceBean bean : beans) {
            if (bean.getServiceType().equals(Service.eArztbrief)) {
                List<AbstractBean.Document> documents = bean.getDocuments();
                if (documents != null && documents.size() >= 2 && getSignedTimestamp(documents.get(1)) <= 0)
                {
                    unsignedBeans.add(bean);
                }
            }
        }
        return unsignedBeans;
    }

    /**
     * Returns the signing time of the first signature field whose date parses, in milliseconds
     * since the epoch. It returns 0 when the document is null, not named .pdf, has no data, no
     * form, no signature fields or no readable date. The PDF is loaded from document.getData()
     * into an icepdf Document, which is disposed in every case. Errors from icepdf, interruption
     * and null values are logged as a warning and also give 0.
     */
    public static long getSignedTimestamp(AbstractBean.Document document) {
        // The file name decides, so a PDF stored under another extension always yields 0.
        if (document != null && document.getFileName().toLowerCase().endsWith(".pdf")) {
            org.icepdf.core.pobjects.Document pdfDocument = null;
            try {
                byte[] data = document.getData();
                if (data == null) {
                    return 0L;
                }
                pdfDocument = new org.icepdf.core.pobjects.Document();
                pdfDocument.setByteArray(data, 0, data.length, null);
                InteractiveForm interactiveForm = pdfDocument.getCatalog().getInteractiveForm();
                if (interactiveForm == null) {
                    return 0L;
                }
                ArrayList<SignatureWidgetAnnotation> signatureFields = interactiveForm.getSignatureFields();
                if (signatureFields == null) {
                    return 0L;
                }
                interactiveForm.isSignaturesCoverDocumentLength();
                // Fields are checked in the order icepdf lists them, and the first parsable date
                // wins, so with several signatures only that one counts.
                for (SignatureWidgetAnnotation signatureWidgetAnnotation : signatureFields) {
                    // icepdf 7 reads the signature dictionary of a widget only in init()
                    signatureWidgetAnnotation.init();
                    SignatureDictionary signatureDictionary = signatureWidgetAnnotation.getSignatureDictionary();
                    String dateStr = signatureDictionary.getDate();
                    // A null date throws NullPointerException, which is caught below and ends the
                    // search with 0 for the whole document instead of trying the next field.
                    if (!dateStr.isEmpty()) {
                        // PDF dates look like "D:YYYYMMDDHHmmSS+HH'mm'", "D:YYYYMMDDHHmmSSZ" or
                        // carry no offset. Dropping "D:" and the apostrophes leaves a "+HHmm" or
                        // "Z" that the "XX" pattern accepts; without an offset local time is read.
                        String pdfDate = dateStr.substring(2).replace("'", "");
                        try {
                            // If parsing with an offset fails, the second pattern reads the same
                            // fourteen digits without one; SimpleDateFormat ignores text left
                            // after the parsed part.
                            return new SimpleDateFormat("yyyyMMddHHmmssXX").parse(pdfDate).getTime();
                        } catch (ParseException ex) {
                            try {
                                return new SimpleDateFormat("yyyyMMddHHmmss").parse(pdfDate).getTime();
                            } catch (ParseException ex2) {
                                // Nicht lesbares Datum: nächstes Signaturfeld prüfen
                            }
                        }
                    }
                }
                // Reached when no signature field has a parsable date.
                return 0L;
            } catch (IOException | PDFSecurityException | InterruptedException | NullPointerException ex) {
                KIM.logger.log(Level.WARNING, "Der Zeitstempel der Signatur der PDF-Datei " + document.getFileName() + " konnte nicht ermittelt werden", ex);
            } finally {
                if (pdfDocument != null) {
                    pdfDocument.dispose();
                }
            }
        }
        return 0L;
    }




}
