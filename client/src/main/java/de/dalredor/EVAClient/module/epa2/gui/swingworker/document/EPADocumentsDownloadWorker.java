/*
 * Downloads ePA documents one at a time, waits for each downloaded file to appear under the
 * client's download directory, and stores its path in the document. Each document gets its own
 * access check and request, and the reply is split into fields whose count and first field decide
 * between success, success with an attached message, and error. Successful documents are collected
 * locally and added to the shared RequestResult only after the loop, so an exception escaping the
 * loop leaves its document list empty. Progress goes out as PROGRESS events, and done sends the
 * result as RESULT.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.document;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.RequestResult;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Bei Auftreten von MumpsExceptions o.ä. wird kein Dokument in die Ergebnismenge übernommen.
 */
public class EPADocumentsDownloadWorker extends SwingWorker {

    private final EVAClientInterface evaClient;
    private final Logger logger;
    private final ArrayList<EPA2Document> epaDocumentsToDownload;
    /**
     * Used only to offset the first progress value by that many steps.
     */
    private final int alreadyDownloadedEPADocuments;
    /**
     * Created up front with an empty document list, so error messages can be set during the loop
     * and documents appended at the end.
     */
    private final RequestResult result = new RequestResult(new ArrayList<>());

    public EPADocumentsDownloadWorker(final EVAClientInterface evaClient, final List<EPA2Document> epaDocumentsToDownload, final int alreadyDownloadedEPADocuments) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.epaDocumentsToDownload = new ArrayList<>(epaDocumentsToDownload);
        this.alreadyDownloadedEPADocuments = alreadyDownloadedEPADocuments;
    }

    @Override
    protected Void doInBackground() throws Exception {
        double progress = 0.0;
        final double progressIncrement = 100.0 / epaDocumentsToDownload.size();
        // With 4 documents and no earlier downloads, each step is 25 and progress goes 0, 25, 50,
        // 75, 100.
        firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement * alreadyDownloadedEPADocuments));
        final LinkedList<EPA2Document> downloadedDocuments = new LinkedList<>();
        for (final EPA2Document epaDocument : epaDocumentsToDownload) {
            // Gibt es hier Zugriffsberechtigungen?
            if (!AccessProtocol.protocolAccess(
                    AccessProtocol.Action.DOWNLOAD_DOCUMENT,
                    new ArrayList<>(Arrays.asList(epaDocument)))
                ) {
                // A refused document records an error, still advances progress and is skipped
                // without a request.
                this.result.setErrorMessage("");
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
                continue;
            }
            final String answer = TIUtils.downloadDocuments(new ArrayList<>(Arrays.asList(epaDocument)));
            // The reply is cut into at most six fields: FILES with three or six fields is a
            // download reply, exactly four fields marks an error reply, and anything else is
            // logged as unknown.
            final String[] data = answer.split("", 6);
            if ((data[0].equals("FILES")) && (data.length == 3 || data.length == 6)) {
                // Herausfinden, wie der Dateiname mit Pfad auf dem Applikationsserver lautet
                final String fileNameMappingString = data[1];
                if (!fileNameMappingString.isEmpty()) {
                    // Field 1 maps the document to a file name; only the part after the first
                    // slash is used, so for a/b/c.pdf the file is b/c.pdf under
                    // PROG/TICLIENT/download/epa.
                    final String[] fileNameMapping = fileNameMappingString.split("/", 2);
                    if (fileNameMapping.length == 2 && !fileNameMapping[1].isEmpty()) {
                        final Path path = Paths.get(evaClient.getPathToEvaextEio(), "PROG/TICLIENT/download/epa", fileNameMapping[1]);
                        // Auf die heruntergeladene Datei warten
                        long waitingBegin = System.currentTimeMillis();
                        // Polls every 5 ms for at most 2000 ms, since the file may appear later
                        // than the reply; an interrupt during the sleep does not end the wait.
                        while (!Files.exists(path) && (System.currentTimeMillis() - waitingBegin) < 2000) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException ex) {
                            }
                        }
                        // Pfad von heruntergeladener Datei in das Document übernehmen
                        if (Files.exists(path)) {
                            epaDocument.setLocalFilePath(path);
                            downloadedDocuments.add(epaDocument);
                            // Six fields mean the download came with extra text; fields 2 to 5 are
                            // joined into the error message while the document still counts as
                            // downloaded.
                            if (data.length == 6) {
                                result.setErrorMessage(String.join("", Arrays.copyOfRange(data, 2, data.length)));
                            }
                        } else {
                            logger.severe("Heruntergeladene Datei nicht vorhanden: " + path.toAbsolutePath());
                            this.result.setErrorMessage("");
                        }
                    } else {
                        logger.severe("DocumentUniqueID/Dateiname-Mapping unvollständig: " + data[1]);
                        this.result.setErrorMessage("");
                    }
                } else {
                    // An empty mapping means no file path is taken; with six fields the joined
                    // fields 2 to 5 become the error text.
                    if (data.length == 6) {
                        this.result.setErrorMessage(String.join("", Arrays.copyOfRange(data, 2, data.length)));
                    } else {
                        this.result.setErrorMessage("");
                    }
                }
            } else if (data.length == 4) {
                this.result.setErrorMessage(answer);
            } else {
                logger.severe("Protokollaufbau unbekannt: " + Arrays.toString(data));
                this.result.setErrorMessage("");
            }
            firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
        }
        // Daten in Ergebnisobjekt (sinnvollerweise nur einmal am Ende) übertragen
        result.getEPADocuments().addAll(downloadedDocuments);
        return null;
    }

    @Override
    protected void done() {
        // Fires on the Event Dispatch Thread with null as old value and the RequestResult as new
        // value.
        firePropertyChange("RESULT", null, result);
    }
}
