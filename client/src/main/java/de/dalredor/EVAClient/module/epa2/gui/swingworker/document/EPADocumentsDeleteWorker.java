/*
 * Deletes ePA documents remotely in one request, then removes their existing local copies,
 * reporting PROGRESS and finally a RequestResult to property-change listeners. If
 * AccessProtocol.protocolAccess refuses, the task stops with an error result before any request or
 * deletion; otherwise the reply is recorded and local files are deleted one by one.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.document;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.RemoveDocumentsRequest;
import de.dalredor.EVAClient.module.epa2.net.RequestResult;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class EPADocumentsDeleteWorker extends SwingWorker {

    private final EVAClientInterface evaClient;
    private final ArrayList<EPA2Document> epaDocuments;
    private RequestResult result;

    public EPADocumentsDeleteWorker(final EVAClientInterface evaClient, final List<EPA2Document> epaDocuments) {
        this.evaClient = evaClient;
        this.epaDocuments = new ArrayList<>(epaDocuments);
    }

    @Override
    protected Void doInBackground() throws Exception {
        this.result = new RequestResult(epaDocuments);
        // Gibt es hier Zugriffsberechtigungen?
        if (!AccessProtocol.protocolAccess(
                AccessProtocol.Action.DELETE_DOCUMENT,
                epaDocuments)
            ) {
            this.result.setErrorMessage("");
            return null;
        }
        // Lokale Dokumente mitlöschen
        LinkedList<Path> localFiles = new LinkedList<>();
        // Paths are gathered before the request; documents with no path or no existing file add no
        // progress step.
        epaDocuments
                .stream()
                .map(epaDocument -> epaDocument.getLocalFilePath())
                .filter(p -> p != null && Files.exists(p))
                .forEach(localFiles::add);
        double progress = 0.0;
        // There is one step per remote document and per local file: with 3 documents and 2 local
        // files each step is 20, the reply moves progress to 60, and the two deletions move it to
        // 80 and 100.
        final double progressIncrement = 100.0 / (epaDocuments.size() + localFiles.size());
        // Vorbereiten der Anfrage
        final String xml = new RemoveDocumentsRequest().build(epaDocuments);
        // Senden
        final String answer = TIUtils.deleteDocuments(xml);
        // ERROR or WARNING prefixes mark failure and any other reply marks success; the local
        // deletion below runs either way.
        if (answer.startsWith("ERROR") || answer.startsWith("WARNING")) {
            this.result.setErrorMessage(answer);
        } else {
            this.result.setSuccessMessage(answer);
        }
        // Nachbereitung
        firePropertyChange("PROGRESS", null, (int) (progress += epaDocuments.size() * progressIncrement));
        // Lokale Dokumente mitlöschen
        for (Path path : localFiles) {
            try {
                Files.delete(path);
            } catch (IOException ex) {
                // A failed deletion is only logged; the loop continues and still advances
                // progress.
                evaClient.getLogger().log(Level.WARNING, "Lokales ePA-Dokument konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
            }
            firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
        }
        return null;
    }

    @Override
    protected void done() {
        // Runs on the Event Dispatch Thread after the work ends, with the worker as old value and
        // the RequestResult as new value.
        firePropertyChange("RESULT", this, result);
    }
}
