/*
 * Offers a right-click menu for the emergency record table of the current patient. Each entry
 * applies one action to the selected row: show, edit, sign, write to card, delete, reload, show
 * history, or upload. actionPerformed finds the action by comparing the event source with each
 * menu item. Most actions build the key "patientID^column1^column2" from the selected row. Signing
 * and writing first query a database parameter that decides between a CURL and a SOAP request.
 * They then run the request in a SwingWorker behind a progress dialog and pass the result back to
 * the singleton viewer. Deleting asks for confirmation first, then removes the row, the database
 * record and the HTML file.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui;

import com.jidesoft.swing.JidePopupMenu;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.record_actions.SignNFDRecord;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.record_actions.WriteNFDRecord;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Dieser Kontextmenübaum kommt zum Einsatz, wenn im Notfalldatensatzpanel ein Dokument im JTable ausgewählt oder
 * abgewählt ist und ein Kontextmenu vom Anwender angefordert wird.
 * Er bietet verschiedene Funktionen (Anzeigen, Signieren, Editieren, ...) an, die auf das selektierte Dokument angewendet werden.
 */
public class EmergenciesDocumentActions extends JidePopupMenu implements ActionListener {

    /**
     * Static, so the client passed to the most recent constructor call replaces the one used by
     * every existing menu instance; the same holds for the logger.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private final EVAConnector evaConnector;
    private final String uci;
    private final JTable tableData;
    /**
     * Taken from the viewer singleton, so the menu acts on whatever viewer instance getInstance
     * returns at construction time.
     */
    private final EmergenciesViewer emergencyViewer;

    private JMenuItem miOpenDocument;
    private JMenuItem miSignDocument;
    private JMenuItem miWriteDocument;
    private JMenuItem miEraseDocument;
    private JMenuItem miHistoryDocument;
    private JMenuItem miAlterDocument;
    private JMenuItem miReloadTable;
    private JMenuItem miUploadNotfalldatensatzToEPA;

    /**
     * Konstruktor
     *
     * @param client ist die Verbindung zum evaClient um an die UCI und den Logger zu gelangen
     * @param table  ist die Tabelle, welche ausgelesen wird
     */
    public EmergenciesDocumentActions(EVAClientInterface client, JTable table) {
        // Referenzen bereitstehen
        evaClient = client;
        // The connector, UCI and logger all come from the client, so the client must be fully
        // initialised before this menu is created.
        evaConnector = evaClient.getEVAConnector();
        this.uci = evaClient.getUCI();
        logger = evaClient.getLogger();
        this.tableData = table;
        this.emergencyViewer = EmergenciesViewer.getInstance();

        // JComponentenBaum aufbauen
        initComponents();
        // Shares this logger with the static logging helper used by the edit, delete, sign and
        // write actions.
        TILogEva.setLogger(logger);
    }


    /**
     * Erzeugt und konfiguriert individuelle Komponenten des Menüs
     */
    private void initComponents() {
        // Objekte erzeugen & Icons laden
        miOpenDocument = new JMenuItem("Zeige NFD-Dokument", Icons.getImageIcon("16", "actions", "document-preview"));
        miHistoryDocument = new JMenuItem("NFD-Dokumentenhistorie", Icons.getImageIcon("16", "medical", "Case history"));
        miSignDocument = new JMenuItem("Signiere NFD-Dokument", Icons.getImageIcon("16", "actions", "document-edit-verify"));
        miWriteDocument = new JMenuItem("Schreibe NFD-Dokument", Icons.getImageIcon("16", "actions", "document-export"));
        miAlterDocument = new JMenuItem("Editiere NFD-Dokument", Icons.getImageIcon("16", "actions", "document-edit"));
        miReloadTable = new JMenuItem("Lade Tabelle erneut", Icons.getImageIcon("16", "actions", "system-reboot"));
        miEraseDocument = new JMenuItem("Lösche NFD-Dokument", Icons.getImageIcon("16", "actions", "edit-delete"));
        miUploadNotfalldatensatzToEPA = new JMenuItem("NFD in ePA hochladen", Icons.getImageIcon("16", "actions", "document-open-remote"));

        // Tastenkombinationen setzen
        miOpenDocument.setAccelerator(KeyStroke.getKeyStroke("M"));
        // Each accelerator is a single letter without modifiers, which getKeyStroke parses as a
        // plain key press.
        miHistoryDocument.setAccelerator(KeyStroke.getKeyStroke("H"));
        miSignDocument.setAccelerator(KeyStroke.getKeyStroke("S"));
        miWriteDocument.setAccelerator(KeyStroke.getKeyStroke("W"));
        miAlterDocument.setAccelerator(KeyStroke.getKeyStroke("E"));
        miReloadTable.setAccelerator(KeyStroke.getKeyStroke("R"));
        miEraseDocument.setAccelerator(KeyStroke.getKeyStroke("L"));
        miUploadNotfalldatensatzToEPA.setAccelerator(KeyStroke.getKeyStroke("P"));

        // ActionListener anmelden
        miOpenDocument.addActionListener(this);
        miHistoryDocument.addActionListener(this);
        miSignDocument.addActionListener(this);
        miWriteDocument.addActionListener(this);
        miAlterDocument.addActionListener(this);
        miReloadTable.addActionListener(this);
        miEraseDocument.addActionListener(this);
        miUploadNotfalldatensatzToEPA.addActionListener(this);

        // Without an active ePA licence the upload entry is disabled, so it cannot fire its
        // action; its tooltip tells the user why.
        if (!Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA)) {
            miUploadNotfalldatensatzToEPA.setEnabled(false);
            miUploadNotfalldatensatzToEPA.setToolTipText("Sie verfügen über keine ePA-Lizenz.");
        }

        // Hauptmenü zusammenbauen
        add(miOpenDocument);
        // Entries are grouped by separators: document actions, then delete, then reload and
        // history, then upload.
        add(miAlterDocument);
        add(miSignDocument);
        add(miWriteDocument);
        add(new JSeparator());
        add(miEraseDocument);
        add(new JSeparator());
        add(miReloadTable);
        add(miHistoryDocument);
        add(new JSeparator());
        add(miUploadNotfalldatensatzToEPA);
    }

    /**
     * Liefert die UCI dieser Instanz
     *
     * @return Gibt die UCI zurück
     */
    private String getUCI() {
        return uci;
    }

    /**
     * Reagiert auf eine Aktion (Anklicken eines Menueeintrages) indem eine bestimmte Funktion für das ausgewählte Dokument
     * ausgeführt wird.
     *
     * @param e ist das ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Each branch below compares the source with one of the menu item fields; a source
        // matching none of them does nothing.
        Object source = e.getSource();
        // Assumes the table uses a DefaultTableModel; any other model type makes this cast throw.
        DefaultTableModel tModel = (DefaultTableModel) tableData.getModel();

        if (source.equals(miOpenDocument)) {
            // Öffnet das selektierte Dokument
            int selectedRow = tableData.getSelectedRow();
            // A negative index means no row is selected, so the action is silently ignored.
            if (selectedRow < 0) {
                return;
            }
            emergencyViewer.showFile(selectedRow, tModel);
        } else if (source.equals(miHistoryDocument)) {
            // Lädt die Historie des Datensatzes und zeigt sie an
            int selectedRow = tableData.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            // The history query runs on the calling thread; only the window is built later on the
            // event thread. Columns 1 and 2 of the selected row identify the record.
            ArrayList<String> history = Database.getHistory(evaConnector, logger, uci, String.valueOf(evaClient.getPatientID()), (String) tModel.getValueAt(selectedRow, 1), (String) tModel.getValueAt(selectedRow, 2));

            SwingUtilities.invokeLater(() -> {
                EmergenciesHistoryViewer viewer = new EmergenciesHistoryViewer(evaClient);
                viewer.setTextToContent(history);
                viewer.setVisible(true);
            });

        } else if (source.equals(miSignDocument)) {
            // Signiert den ausgewählten Notfalldatensatz

            emergencyViewer.updateLogger( "Geben Sie die Signatur-PIN ein, wenn Sie vom Kartenterminal dazu aufgefordert werden!");

            int selectedRow = tableData.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            StringBuilder rowContent = new StringBuilder();
            // Builds the record key from the patient ID and columns 1 and 2, joined by "^". For
            // example, patient 42 with cell values "A" and "B" gives "42^A^B". The edit and delete
            // branches use the same key.
            rowContent.append(evaClient.getPatientID()).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

            // The static logger and viewer are set before the signer is constructed, so it reports
            // to the current viewer.
            SignNFDRecord.setLogger(logger);
            SignNFDRecord.setEmergenciesViewer(emergencyViewer);
            SignNFDRecord signNFDRecord = new SignNFDRecord(evaClient, evaConnector, uci, rowContent.toString());

            String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"CURL\"))";
            boolean curlUsed = false;

            try {
                // Only the exact result "X" selects the CURL path. On a database error the dialog
                // is shown and curlUsed stays false, so the SOAP path is used.
                curlUsed = evaConnector.executeCommand(uci, cmd).equals("X");
            } catch (RemoteException | MumpsExecuteException e1) {
                String message = "Fehler bei Datenbankabfrage: " + e1.getMessage();
                EvaOkDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        2,
                        "Notfalldaten",
                        "Fehler bei Datenbankabfrage",
                        message
                );
            }

            int requestPrepared;
            if (curlUsed) {
                // Bereitet den Signatur-Request für CURL vor
                requestPrepared = signNFDRecord.prepareSigningRequestCurl();
            } else {
                // Bereitet den Signatur-Request für SOAP vor
                requestPrepared = signNFDRecord.prepareSigningRequest();
            }

            // Only a return value of 0 starts the background signing; any other value ends the
            // action without a worker or progress dialog.
            if (requestPrepared == 0) {

                // Copied into an effectively final variable so the anonymous worker can read it.
                boolean curlUsedFinal = curlUsed;
                SwingWorker<String, String> signWorker = new SwingWorker<String, String>() {
                    @Override
                    protected String doInBackground() {
                        // Fires a "PROGRESS" property change before the possibly long card
                        // terminal exchange starts.
                        firePropertyChange("PROGRESS", null, 1);
                        if (curlUsedFinal) {
                            signNFDRecord.runInBackgroundCurl();
                        } else {
                            signNFDRecord.runInBackground();
                        }

                        // The worker's result is whatever the signer stored during the run above.
                        return signNFDRecord.getResult();
                    }

                    @Override
                    protected void done() {
                        try {
                            // Fires "RESULT" before reading the result, so this event is sent even
                            // when get throws.
                            firePropertyChange("RESULT", null, null);
                            // get rethrows any exception from doInBackground wrapped in
                            // ExecutionException, which the catch below logs.
                            String signingResult = get();

                            if (curlUsedFinal) {
                                emergencyViewer.displayResultCurl(signingResult, "Signatur eines Notfalldatensatzes");
                            } else {
                                // The SOAP result is shown together with the record key; the CURL
                                // result is shown with a fixed action title instead.
                                emergencyViewer.displaySigningResult(signingResult, rowContent.toString());
                            }
                        } catch (InterruptedException | ExecutionException ee) {
                            TILogEva.logInEvaLogger(evaClient, "SEVERE",
                                    "Beim Signieren ist ein unerwarteter Fehler aufgetreten.", "NFD");
                            logger.log(Level.SEVERE, "Beim Signieren ist ein unerwarteter Fehler aufgetreten.", ee);
                        }
                    }
                };
                // The progress dialog receives the worker and shows itself while the signing runs.
                ProgressDialog progressDialog = new ProgressDialog(evaClient, signWorker, this, null, false, null, true, "QE-Signatur", "Notfalldatensatz wird momentan signiert", "Bitte warten ...");
                progressDialog.showDialog();
            }

        } else if (source.equals(miWriteDocument)) {
            // Schreibt den ausgewählten Notfalldatensatz auf die Karte

            emergencyViewer.updateLogger( "Geben Sie die PIN ein, wenn Sie vom Kartenterminal dazu aufgefordert werden!");
            emergencyViewer.updateLogger( "Außerdem kann es sein, dass der Patient seine persönliche Karten-PIN einbeben muss, damit der Notfall-Datensatz auf die Gesundheitskarte gespeichert wird");

            int selectedRow = tableData.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            StringBuilder rowContent = new StringBuilder();
            rowContent.append(evaClient.getPatientID()).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

            WriteNFDRecord.setLogger(logger);
            WriteNFDRecord.setEmergenciesViewer(emergencyViewer);
            WriteNFDRecord writeRecord = new WriteNFDRecord(evaClient, evaConnector, uci, rowContent.toString());

            String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"CURL\"))";
            boolean curlUsed = false;

            try {
                // The write branch makes the same CURL query as signing; an error again falls back
                // to SOAP.
                curlUsed = evaConnector.executeCommand(uci, cmd).equals("X");
            } catch (RemoteException | MumpsExecuteException e2) {
                String message = "Fehler bei Datenbankabfrage: " + e2.getMessage();
                EvaOkDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        2,
                        "Notfalldaten",
                        "Fehler bei Datenbankabfrage",
                        message
                );
            }

            int requestPrepared;

            if (curlUsed) {
                // Bereitet den Schreib-Request für CURL vor
                requestPrepared = writeRecord.prepareWritingRequestCurl();
            } else {
                // Bereitet den Schreib-Request für SOAP vor
                requestPrepared = writeRecord.prepareWritingRequest();
            }

            // As with signing, only 0 from the preparation step leads to the background write.
            if (requestPrepared == 0) {
                boolean curlUsedFinal = curlUsed;

                SwingWorker<String, String> writeWorker = new SwingWorker<String, String>() {
                    @Override
                    protected String doInBackground() {
                        firePropertyChange("PROGRESS", null, 1);

                        if (curlUsedFinal) {
                            writeRecord.runInBackgroundCurl();
                        } else {
                            writeRecord.runInBackground();
                        }

                        return writeRecord.getResult();
                    }

                    @Override
                    protected void done() {
                        // super.done() is the SwingWorker default and adds no behaviour here.
                        super.done();
                        try {
                            firePropertyChange("RESULT", null, null);
                            String writingResult = get();

                            if (curlUsedFinal) {
                                emergencyViewer.displayResultCurl(writingResult, "Schreiben eines Notfalldatensatzes");
                            } else {
                                emergencyViewer.displayWritingResult(writingResult);
                                // On the SOAP path the written record is evaluated against its key
                                // after the result is shown.
                                emergencyViewer.evalWrittenDocumentAction(writingResult, rowContent.toString());
                            }
                            // Lädt die Tabelle neu
                            emergencyViewer.clearData();
                            // The table is cleared and reloaded after both write paths, unless get
                            // throws first.
                            emergencyViewer.getData();
                        } catch (InterruptedException | ExecutionException ie) {
                            TILogEva.logInEvaLogger(evaClient, "SEVERE", "Beim Schreiben des NFD-Datensatzes ist ein unerwarteter Fehler aufgetreten", "NFD");
                            logger.log(Level.SEVERE, "Beim Schreiben des NFD-Datensatzes ist ein unerwarteter Fehler aufgetreten.", ie);
                        }
                    }
                };
                ProgressDialog progressDialog = new ProgressDialog(evaClient, writeWorker, this, null, false, null, true, "Schreibvorgang auf EGK", "Notfalldatensatz wird momentan auf EGK geschrieben", "Bitte warten ...");
                progressDialog.showDialog();
            }

        } else if (source.equals(miAlterDocument)) {
            // Editiert den ausgewählten Notfalldatensatz
            int selectedRow = tableData.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            StringBuilder rowContent = new StringBuilder();
            rowContent.append(evaClient.getPatientID()).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

            // The EIO value is stored with the record key so the editor plugin started next can
            // find the selected record.
            String eio = String.valueOf(evaClient.getEIO());

            // Speichert die Informationen zum ausgewählten Datensatz für den Editor
            Database.storeNFDInformation(evaConnector, logger, uci, eio, rowContent.toString());
            // Startet EVA-Client Plugin
            evaClient.startPlugin("EmergencyEditorDataProfileManagement", false);
            // The log entry is written as soon as the editor plugin is started, whether or not any
            // edit is later saved.
            TILogEva.logInEvaLogger(evaClient, "INFO", "Es wurde ein NFD-Datensatz editiert.", "NFD");

        } else if (source.equals(miReloadTable)) {
            // Lädt die Tabelle neu
            emergencyViewer.clearData();
            // Reloading clears the viewer's data before fetching it again.
            emergencyViewer.getData();

        } else if (source.equals(miEraseDocument)) {
            // Löscht einen ausgewählten Notfalldatensatz

            int selectedRow = tableData.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }

            StringBuilder rowContent = new StringBuilder();
            rowContent.append(evaClient.getPatientID()).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

            // The key is built before the dialog, while selectedRow still refers to the row being
            // confirmed.
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    "TIClient",
                    "Lösche Notfalldatensatz",
                    "Möchten Sie den ausgewählten NFD-Datensatz löschen?",
                    "1",
                    true,
                    "");

            // Only the answer "2" confirms; any other answer keeps the record.
            if (answer.equals("2")) {
                // Bei Bestätigung wird der Datensatz gelöscht
                tModel.removeRow(selectedRow);
                // The table row is removed first; the database record and its HTML file are then
                // deleted by the key captured before the removal.
                Database.deleteDS(evaConnector, uci, logger, rowContent.toString());
                Database.deleteHTMLFile(evaClient, rowContent.toString());
                TILogEva.logInEvaLogger(evaClient, "INFO", "Es wurde ein NFD-Datensatz aus EVA gelöscht.", "NFD");
            }

        } else if (source.equals(miUploadNotfalldatensatzToEPA)) {
            // Uploading works on the viewer as a whole and does not read the selected row here.
            emergencyViewer.uploadNotfalldatensatzToEPA();
        }
    }
}
