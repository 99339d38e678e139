/*
 * Runs one mass mail job on a worker thread. run() loads the mail text, the sender's SMTP profile,
 * the general attachments and two database settings, opens the SMTP connection and hands over to
 * sendLoop. sendLoop alternates between a nextRecipient call, which reports the previous
 * recipient's result and returns the job counters plus the next recipient, and one send through
 * sendWithReconnect, with the attachments optionally zipped by createZIPFile. The job is handed
 * back to the manager through releaseJob, pauseJobWithProblem, onOwnershipLost, onJobDeferred or
 * onJobFinished, depending on why sending stops. The stopRequested flag, set by requestStop from
 * another thread, is polled between mails and during inline waits.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import welvedor.MassMailZIPMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;

import util.HtmlTemplateRenderer;
import util.Misc;
import util.SMTPMailSender;
import util.SentFolderAppender;

/**
 * Sends the mails of one mass mail job recipient by recipient. Each recipient
 * and the job state are fetched from nextRecipient^EVAMAILJ, which also receives
 * the result of the previous send. Short pauses are waited out inline, longer
 * ones (more than {@link #MAX_INLINE_WAIT_SECONDS}) defer the job via
 * deferJob^EVAMAILJ. If the job belongs to another workplace, the worker ends.
 */
class MassMailSendWorker implements Runnable {
    /** Consecutive send failures after which the job is paused with a problem. */
    private static final int MAX_CONSECUTIVE_SEND_FAILURES = 3;
    /** Waits up to this many seconds are done inline, longer ones by deferring the job. */
    private static final int MAX_INLINE_WAIT_SECONDS = 300;
    /**
     * Runtime, counted from worker start, up to which a finished job shows a
     * completion dialog.
     */
    private static final long QUICK_FINISH_MILLIS = 10_000;
    /** Name of the zip-file built for each recipient. */
    private static final String ZIP_FILE_NAME = "Praxisdokumente.zip";
    private final MassMailManager manager;
    private final EVAClient evaClient;
    private final MassMailJob job;
    /**
     * Claim token passed as evaRandomID to nextRecipient, deferJob and finishJob; the worker
     * treats a notowner answer, an empty deferJob answer or a finishJob answer other than 1 as
     * lost ownership.
     */
    private final String claimRandomID;
    private final Logger logger;
    /**
     * Written by requestStop on another thread and read by sendLoop and waitThrottled; volatile so
     * that the polling loops see the change without further synchronization.
     */
    private volatile boolean stopRequested;
    /** Encryption method for zipped attachments, read from the WELVEDOR settings (ZipCrypto or AES). */
    private EncryptionMethod zipEncryptionMethod = EncryptionMethod.AES;
    /** Start time of {@link #run()}, basis for the quick-finish dialog. */
    private long runStartMillis;

    MassMailSendWorker(MassMailManager manager, EVAClient evaClient, MassMailJob job, String claimRandomID) {
        this.manager = manager;
        this.evaClient = evaClient;
        this.job = job;
        this.claimRandomID = claimRandomID;
        logger = manager.getLogger();
    }

    /** Asks the worker to stop sending after the current mail. */
    void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        // Recorded before any database work, so the quick-finish window checked in finishJob
        // includes loading and connecting.
        runStartMillis = System.currentTimeMillis();
        EVAConnector evaConnector = evaClient.getEVAConnector();
        try {
            manager.loadMailPart(job);
            // SMTP profile of the sender account
            SMTPMailSender.SMTPProfile profile = SMTPMailSender.loadProfile(evaConnector, job.getUCI(), job.getSenderAddress(), logger);
            // A null profile pauses the job before any connection is opened or any recipient is
            // fetched.
            if (profile == null) {
                manager.pauseJobWithProblem(job, "Das E-Mail-Konto " + job.getSenderAddress() + " ist unvollst\u00e4ndig konfiguriert.");
                return;
            }
            // general attachments are checked once before the loop
            List<Path> generalAttachmentPaths = new ArrayList<>();
            for (String serverPath : job.getGeneralAttachmentServerPaths()) {
                Path localPath = MassMailPaths.toLocal(evaClient, serverPath);
                // A missing general attachment would affect every recipient, so the whole job is
                // paused instead of failing each mail.
                if (localPath == null || !Files.exists(localPath)) {
                    manager.pauseJobWithProblem(job, "Ein Anhang wurde nicht gefunden: " + serverPath);
                    return;
                }
                generalAttachmentPaths.add(localPath);
            }
            // Only the exact value X enables copies to the sent folder; an empty or undefined
            // setting disables them.
            boolean copyToSentFolder =
                evaConnector.executeCommand(job.getUCI(), "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"massMail\",\"copyToSentFolder\"))").equals("X");
            // Any value beginning with ZipCrypto selects ZIP_STANDARD; anything else, including an
            // empty setting, keeps AES.
            zipEncryptionMethod =
                evaConnector.executeCommand(job.getUCI(), "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"ZIP-Verschl\u00fcsselung\"))").startsWith("ZipCrypto")
                ? EncryptionMethod.ZIP_STANDARD
                : EncryptionMethod.AES;
            // Both resources are closed when sendLoop returns or throws; the appender is null when
            // copying is off, and try-with-resources skips closing a null resource.
            try (SMTPMailSender mailSender = new SMTPMailSender(logger);
                SentFolderAppender sentFolderAppender =
                    copyToSentFolder ? new SentFolderAppender(evaConnector, job.getUCI(), profile, logger) : null) {
                mailSender.connect(profile);
                sendLoop(evaConnector, mailSender, sentFolderAppender, profile, generalAttachmentPaths);
            }
        } catch (MessagingException e) {
            // sendLoop declares no MessagingException, so this one comes from the setup steps
            // before it; the job is paused with a problem rather than released.
            logger.log(Level.WARNING, "Massenversand: SMTP-Verbindung f\u00fcr Job " + job.getJobID() + " fehlgeschlagen", e);
            manager.pauseJobWithProblem(job, "Die Verbindung zum SMTP-Server ist fehlgeschlagen.");
        } catch (MumpsExecuteException | RemoteException e) {
            // Database errors release the job without marking a problem on it.
            logger.log(Level.SEVERE, "Massenversand: Datenbankfehler bei Job " + job.getJobID(), e);
            manager.releaseJob(job);
        }
    }

    /** Main loop: nextRecipient-call, send mail, report the result with the next nextRecipient-call. */
    private void sendLoop(EVAConnector evaConnector, SMTPMailSender mailSender, SentFolderAppender sentFolderAppender,
        SMTPMailSender.SMTPProfile profile, List<Path> generalAttachmentPaths) throws MumpsExecuteException, RemoteException {
        String evaRandomID = claimRandomID;
        // result of the previous recipient, reported with the next nextRecipient-call
        String lastPnr = "";
        String lastResult = "";
        String lastErrorB64 = "";
        int consecutiveFailures = 0;
        while (true) {
            // Checked once per iteration, so a stop takes effect only after the current mail has
            // been sent.
            if (stopRequested) {
                // report the last result before releasing the job
                if (!lastResult.isEmpty()) {
                    // Called only when a result is pending; its answer is ignored because the job
                    // is released right after.
                    nextRecipient(evaConnector, evaRandomID, lastPnr, lastResult, lastErrorB64);
                }
                manager.releaseJob(job);
                return;
            }
            // Each call reports the previous recipient's result; the three fields are then cleared
            // so that a result is reported only once, for example when the next iteration is a
            // pause.
            String response = nextRecipient(evaConnector, evaRandomID, lastPnr, lastResult, lastErrorB64);
            lastPnr = "";
            lastResult = "";
            lastErrorB64 = "";
            if (response.equals("notowner")) {
                // the job now belongs to another workplace
                logger.warning("Massenversand: Job " + job.getJobID() + " geh\u00f6rt inzwischen einem anderen Arbeitsplatz");
                manager.onOwnershipLost(job);
                return;
            }
            // The limit -1 keeps trailing empty fields. Expected layout: status, sent, errors,
            // total, then either an empty field plus retry seconds, or pnr, address, salutation,
            // attachments, zip password. Fewer than four fields is handled as an unexpected
            // answer.
            String[] fields = response.split("\u001F", -1);
            if (fields.length < 4) {
                logger.severe("Massenversand: Unerwartete Antwort von nextRecipient^EVAMAILJ: " + response);
                manager.releaseJob(job);
                return;
            }
            // The counters are overwritten with the database's values on each call rather than
            // counted locally.
            job.setStatus(MassMailJob.Status.fromGlobal(fields[0]));
            job.setSentCount(MassMailManager.parseInt(fields[1]));
            job.setErrorCount(MassMailManager.parseInt(fields[2]));
            job.setTotalCount(MassMailManager.parseInt(fields[3]));
            manager.refreshPanel();
            // Any status other than RUNNING ends the worker; only CANCELED also triggers
            // cleanupPatientFiles.
            if (job.getStatus() != MassMailJob.Status.RUNNING) {
                // job is no longer running
                manager.releaseJob(job);
                if (job.getStatus() == MassMailJob.Status.CANCELED) {
                    manager.cleanupPatientFiles(job);
                }
                return;
            }
            // Six or more fields with an empty fields[4] signal a pause of fields[5] seconds.
            // Example: 30 waits inline and loops back, 600 exceeds MAX_INLINE_WAIT_SECONDS and
            // defers the job, 0 is raised to 1 by Math.max.
            if (fields.length >= 6 && fields[4].isEmpty()) {
                // pause: short waits inline, longer ones defer the job
                int retrySeconds = Math.max(MassMailManager.parseInt(fields[5]), 1);
                if (retrySeconds > MAX_INLINE_WAIT_SECONDS) {
                    deferJob(evaConnector, evaRandomID, retrySeconds);
                    return;
                }
                waitThrottled(retrySeconds);
                continue;
            }
            // Reached when fields[4] is empty without a retry value, or when fewer than nine
            // fields arrive; either way no recipient is left, for example with exactly four
            // fields.
            if (fields.length < 9 || fields[4].isEmpty()) {
                // no further recipient: finish the job
                finishJob(evaConnector, evaRandomID);
                return;
            }
            // next recipient
            String pnr = fields[4];
            String emailAddress = fields[5];
            // Salutation, attachment list and zip password are decoded with decodeBase64EVA; an
            // empty password later yields an unencrypted zip.
            String salutation = MassMailManager.decodeBase64EVA(fields[6]);
            String attachments = MassMailManager.decodeBase64EVA(fields[7]);
            String zipPassword = MassMailManager.decodeBase64EVA(fields[8]);
            lastPnr = pnr;
            // A recipient without an address is reported as failed with an error text, without
            // touching SMTP and without counting toward consecutiveFailures.
            if (emailAddress.isEmpty()) {
                lastResult = "0";
                lastErrorB64 = MassMailManager.encodeBase64EVA("Keine g\u00fcltige E-Mail-Adresse bei PNR " + pnr + " hinterlegt");
                continue;
            }
            // Starts from a copy of the general attachments, so per-recipient additions never
            // reach the shared list.
            List<Path> attachmentPaths = new ArrayList<>(generalAttachmentPaths);
            String missingAttachment = null;
            if (!attachments.isEmpty()) {
                for (String serverPath : attachments.split("\u0017")) {
                    Path localPath = MassMailPaths.toLocal(evaClient, serverPath);
                    if (localPath == null || !Files.exists(localPath)) {
                        missingAttachment = serverPath;
                        break;
                    }
                    attachmentPaths.add(localPath);
                }
            }
            if (missingAttachment != null) {
                logger.warning("Massenversand: Anhang f\u00fcr PNR " + pnr + " nicht gefunden: " + missingAttachment);
                lastResult = "0";
                lastErrorB64 = MassMailManager.encodeBase64EVA("Anhang nicht gefunden: " + missingAttachment);
                continue;
            }
            // greeting + MailText
            String mailBody = job.isHtml()
                ? HtmlTemplateRenderer.applySalutation(job.getMailText(), salutation)
                : salutation.isBlank() ? job.getMailText() : salutation + "\n\n" + job.getMailText();
            // Declared outside the try so the finally block can delete the temporary directory
            // whether zipping or sending succeeded or failed.
            Path zipDirectory = null;
            try {
                // In any mode other than RAW, all attachments of the recipient, general ones
                // included, are replaced by a single zip in a fresh temporary directory; with no
                // attachments no zip is built.
                if (job.getZIPMode() != MassMailZIPMode.RAW && !attachmentPaths.isEmpty()) {
                    zipDirectory = Files.createTempDirectory("eva_massmail_");
                    attachmentPaths = List.of(createZIPFile(zipDirectory, attachmentPaths, zipPassword));
                }
                MimeMessage mimeMessage = sendWithReconnect(mailSender, profile, emailAddress, mailBody, attachmentPaths);
                if (sentFolderAppender != null) {
                    // The appender receives the message only after a successful send.
                    sentFolderAppender.offer(mimeMessage);
                }
                lastResult = "1";
                // A success resets the streak, so only failures in direct succession count.
                consecutiveFailures = 0;
            } catch (MessagingException | IOException e) {
                logger.log(Level.WARNING, "Massenversand: E-Mail an PNR " + pnr + " fehlgeschlagen", e);
                lastResult = "0";
                // String.valueOf turns a null exception message into the text null instead of
                // throwing.
                lastErrorB64 = MassMailManager.encodeBase64EVA(String.valueOf(e.getMessage()));
                consecutiveFailures++;
                // Example: three recipients in a row whose zip or send fails pause the job; a
                // missing address or attachment in between does not reset the count.
                if (consecutiveFailures >= MAX_CONSECUTIVE_SEND_FAILURES) {
                    manager.pauseJobWithProblem(job, "Mehrere E-Mails konnten in Folge nicht gesendet werden (SMTP-St\u00f6rung?).");
                    return;
                }
            } finally {
                if (zipDirectory != null) {
                    FileUtils.deleteQuietly(zipDirectory.toFile());
                }
            }
        }
    }

    /**
     * Builds the nextRecipient^EVAMAILJ call from job ID, claim, last pnr, result ("1", "0" or
     * empty) and the Base64 error text, and returns its written output unparsed.
     */
    private String nextRecipient(EVAConnector evaConnector, String evaRandomID, String lastPnr, String lastResult,
        String lastErrorB64) throws MumpsExecuteException, RemoteException {
        return evaConnector.executeCommand(job.getUCI(),
            MumpsHelper.buildMumpsCall("W $$nextRecipient^EVAMAILJ",
                new Object[]{job.getJobID(), evaRandomID, lastPnr, lastResult, lastErrorB64}));
    }

    /** Packs all attachment files of one recipient into one zip-file (zip4j). */
    private Path createZIPFile(Path zipDirectory, List<Path> attachmentPaths, String zipPassword) throws IOException {
        // The zip always gets the same name, so sendLoop creates a fresh directory per recipient.
        Path zipPath = zipDirectory.resolve(ZIP_FILE_NAME);
        // A blank password produces an unencrypted archive; otherwise every entry is encrypted
        // with the configured method and 256-bit key strength.
        boolean encrypt = !zipPassword.isBlank();
        try (ZipFile zipFile = encrypt ? new ZipFile(zipPath.toFile(), zipPassword.toCharArray()) : new ZipFile(zipPath.toFile())) {
            // Case-insensitive, so that for example Brief.pdf and brief.pdf count as duplicates.
            TreeSet<String> usedFileNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (Path attachmentPath : attachmentPaths) {
                ZipParameters zipParameters = new ZipParameters();
                if (encrypt) {
                    zipParameters.setEncryptFiles(true);
                    zipParameters.setEncryptionMethod(zipEncryptionMethod);
                    zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                }
                // duplicate file names (case-insensitive) are renamed
                String fileName = attachmentPath.getFileName().toString();
                // add returns false for a taken name; renameDoubledFile is applied repeatedly
                // until the result is free.
                while (!usedFileNames.add(fileName)) {
                    fileName = Misc.renameDoubledFile(fileName, false);
                }
                zipParameters.setFileNameInZip(fileName);
                zipFile.addFile(attachmentPath.toFile(), zipParameters);
            }
        }
        return zipPath;
    }

    /**
     * Sends the message; if the SMTP connection was lost, reconnects once and
     * sends the same mail again.
     */
    private MimeMessage sendWithReconnect(SMTPMailSender mailSender, SMTPMailSender.SMTPProfile profile, String emailAddress, String mailBody,
        List<Path> attachmentPaths) throws MessagingException, IOException {
        try {
            return mailSender.send(List.of(emailAddress), job.getSubject(), mailBody, job.isHtml(), attachmentPaths);
        } catch (MessagingException e) {
            // A sender that is still connected means the message itself failed, so the error is
            // rethrown; a lost connection gets exactly one reconnect and resend, and a second
            // failure propagates to sendLoop.
            if (mailSender.isConnected()) {
                // error in the message itself - no connection problem
                throw e;
            }
            logger.log(Level.WARNING, "Massenversand: SMTP-Verbindung verloren, versuche Neuaufbau", e);
            mailSender.close();
            mailSender.connect(profile);
            return mailSender.send(List.of(emailAddress), job.getSubject(), mailBody, job.isHtml(), attachmentPaths);
        }
    }

    /** Waits inline, marking the job as throttled meanwhile. */
    private void waitThrottled(int retrySeconds) {
        // Example: 45 seconds gives a deadline 45000 ms from now; the 1000L keeps the
        // multiplication in long arithmetic.
        long throttleUntil = System.currentTimeMillis() + retrySeconds * 1000L;
        // The deadline is set on the job for the panel; the finally block resets it to 0 on each
        // way out.
        job.setThrottleUntilMillis(throttleUntil);
        manager.refreshPanel();
        try {
            // Sleeping in one-second steps lets a stop request end the wait within about a second.
            while (System.currentTimeMillis() < throttleUntil && !stopRequested) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the wait early; sendLoop then continues
                    // at the top of its loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            job.setThrottleUntilMillis(0);
            manager.refreshPanel();
        }
    }

    /** Parks the job in EVA until sending is allowed again. */
    private void deferJob(EVAConnector evaConnector, String evaRandomID, int retrySeconds) throws MumpsExecuteException, RemoteException {
        // The database answers with a resume time; an empty answer is handled as lost ownership.
        // The worker ends in either case.
        String resumeAfter = evaConnector.executeCommand(job.getUCI(),
            MumpsHelper.buildMumpsCall("W $$deferJob^EVAMAILJ",
                new Object[]{job.getJobID(), evaRandomID, String.valueOf(retrySeconds)}));
        if (resumeAfter.isEmpty()) {
            manager.onOwnershipLost(job);
        } else {
            logger.info("Massenversand: Job " + job.getJobID() + " wegen Tageslimit geparkt (weiter in " + retrySeconds + " s)");
            manager.onJobDeferred(job, resumeAfter);
        }
    }

    /** Marks the job as finished in EVA. */
    private void finishJob(EVAConnector evaConnector, String evaRandomID) throws MumpsExecuteException, RemoteException {
        // The call carries the job ID, the quoted claim and getEIO; only the answer 1 counts as
        // finished.
        String finished =
            evaConnector.executeCommand(job.getUCI(), "W $$finishJob^EVAMAILJ(" + job.getJobID() + ",\"" + evaRandomID + "\"," + evaClient.getEIO() + ")");
        if (finished.equals("1")) {
            job.setStatus(MassMailJob.Status.FINISHED);
            logger.info("Massenversand: Job " + job.getJobID() + " abgeschlossen (" + job.getSentCount() + " gesendet, " + job.getErrorCount() + " Fehler)");
            manager.onJobFinished(job);
            // Example: a job finished 8 seconds after run started shows the dialog; after 12
            // seconds only the manager is notified.
            if (System.currentTimeMillis() - runStartMillis <= QUICK_FINISH_MILLIS) {
                showQuickFinishDialog();
            }
        } else {
            // claim no longer valid
            manager.onOwnershipLost(job);
        }
    }

    /** Shows a completion notice for a job that finished shortly after the worker started. */
    private void showQuickFinishDialog() {
        // Falls back to Massenversand plus the job ID when the description is empty; invokeLater
        // moves the dialog onto the Swing event thread.
        String description = job.getDescription().isEmpty() ? "Massenversand " + job.getJobID() : job.getDescription();
        SwingUtilities.invokeLater(() -> EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0,
            "EVA-Mail-Massenversand abgeschlossen", description, "<html>Der Versand ist bereits abgeschlossen:<br>"
                + job.getSentCount() + " von " + job.getTotalCount() + " E-Mails gesendet"
                + (job.getErrorCount() > 0 ? ", " + job.getErrorCount() + " Fehler" : "") + ".</html>"));
    }
}
