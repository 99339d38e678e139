/*
 * Uploads a submission set to the document repository in one request and reports a RequestResult
 * over its documents. doInBackground runs the access check, signals the start with progress 1,
 * builds the XML, sends it and sorts the reply into error or success. done then publishes the
 * result.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.document;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.DocumentRepositoryProvideAndRegisterDocumentSetb;
import de.dalredor.EVAClient.module.epa2.net.RequestResult;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;

import javax.swing.SwingWorker;

public class EPADocumentsUploadWorker extends SwingWorker {

    private final EVAClientInterface evaClient;
    private final SubmissionSet submissionSet;
    private RequestResult result;

    public EPADocumentsUploadWorker(final EVAClientInterface evaClient, final SubmissionSet submissionSet) {
        this.evaClient = evaClient;
        this.submissionSet = submissionSet;
    }

    @Override
    protected Object doInBackground() throws Exception {
        this.result = new RequestResult(submissionSet.getDocuments());
        // Gibt es hier Zugriffsberechtigungen?
        if (!AccessProtocol.protocolAccess(
                AccessProtocol.Action.UPLOAD_DOCUMENT,
                submissionSet.getDocuments())
            ) {
            // A refused access check ends the task before any request is built; done still fires
            // the result with this error.
            this.result.setErrorMessage("");
            return null;
        }
        firePropertyChange("PROGRESS", null, 1);
        new DocumentRepositoryProvideAndRegisterDocumentSetb();
        // Vorbereiten der Anfrage
        final String xml = DocumentRepositoryProvideAndRegisterDocumentSetb.build(submissionSet);
        // Senden
        final String answer = TIUtils.uploadDocument(xml);
        // Replies starting with ERROR or WARNING count as failure, everything else as success.
        if (answer.startsWith("ERROR") || answer.startsWith("WARNING")) {
            this.result.setErrorMessage(answer);
        } else {
            this.result.setSuccessMessage(answer);
        }
        return null;
    }

    @Override
    protected void done() {
        // Fires on the Event Dispatch Thread with the worker as old value.
        firePropertyChange("RESULT", this, result);
    }
}
