/*
 * Builds the right-click menu for the personal-consents table and carries out each entry on the
 * selected row. The constructor takes the client and table and creates the items with this object
 * as their one listener. It also fetches the shared PersonalConsentsViewer instance, which must
 * exist by then. actionPerformed dispatches on the event source. Most actions build a key from the
 * patient ID and the row's second and third columns, joined by "^", and pass it to Database
 * helpers, WriteDPERecord or the editor plugin. After writing or reloading, the viewer's data is
 * cleared and fetched again.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.overview.gui;

import com.jidesoft.swing.JidePopupMenu;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.personalconsent.record_actions.WriteDPERecord;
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
 * Diese Klasse enthält PopupMenü-Aktionen, die dafür sorgen, dass eine Notfallusersich ein
 *  DPE-Datensatz ansehen kann, den Datensatz löschen und die Historie ansehen kann.
 */
public final class PersonalConsentsDocumentActions extends JidePopupMenu implements ActionListener
{
    /**
     * Static like the logger, so each new instance overwrites the client and logger for all
     * instances, including a background write that reads the logger when it finishes.
     */
    private static EVAClientInterface evaClient;
    private static Logger logger;
    private final EVAConnector evaConnector;
    private final String uci;
    private final JTable tableData;
    private final PersonalConsentsViewer personalConsentsViewer;
    private JMenuItem miOpenDocument, miWriteDocument, miEraseDocument, miUploadDPEToEPA;
    private JMenuItem miHistoryDocument, miAlterDocument, miReloadTable;
    
    public PersonalConsentsDocumentActions(EVAClientInterface client, JTable table)
    {
        evaClient = client;
        this.evaConnector = evaClient.getEVAConnector();
        this.uci = evaClient.getUCI();
        logger = evaClient.getLogger();
        this.tableData = table;

        initComponents();
        personalConsentsViewer = PersonalConsentsViewer.getInstance();

        // Hands the same logger to the static TILogEva helper used for the log entries below.
        TILogEva.setLogger(logger);
    }

    private void initComponents()
    {
        miOpenDocument = new JMenuItem("Zeige DPE-Dokument", Icons.getImageIcon("16", "actions", "document-preview"));
        miHistoryDocument = new JMenuItem("DPE-Dokumentenhistorie", Icons.getImageIcon("16", "medical", "Case history"));
        miWriteDocument = new JMenuItem("Schreibe DPE-Dokument", Icons.getImageIcon("16", "actions", "document-export"));
        miAlterDocument = new JMenuItem("Editiere DPE-Dokument", Icons.getImageIcon("16", "actions", "document-edit"));
        miReloadTable = new JMenuItem("Lade Tabelle erneut", Icons.getImageIcon("16", "actions", "system-reboot"));
        miEraseDocument = new JMenuItem("Lösche DPE-Dokument", Icons.getImageIcon("16", "actions", "edit-delete"));
        miEraseDocument = new JMenuItem("Lösche DPE-Dokument", Icons.getImageIcon("16", "actions","edit-delete" ));
        miUploadDPEToEPA = new JMenuItem("DPE-Dokument in ePA hochladen", Icons.getImageIcon("16", "actions","document-open-remote" ));

        // Accelerators are single-letter keystrokes with no modifier and are shown next to the
        // items.
        miOpenDocument.setAccelerator(KeyStroke.getKeyStroke("M"));
        miHistoryDocument.setAccelerator(KeyStroke.getKeyStroke("H"));
        miWriteDocument.setAccelerator(KeyStroke.getKeyStroke("W"));
        miAlterDocument.setAccelerator(KeyStroke.getKeyStroke("E"));
        miReloadTable.setAccelerator(KeyStroke.getKeyStroke("R"));
        miEraseDocument.setAccelerator(KeyStroke.getKeyStroke("L"));
        miUploadDPEToEPA.setAccelerator(KeyStroke.getKeyStroke("P"));

        miOpenDocument.addActionListener(this);
        miHistoryDocument.addActionListener(this);
        miWriteDocument.addActionListener(this);
        miAlterDocument.addActionListener(this);
        miReloadTable.addActionListener(this);
        miEraseDocument.addActionListener(this);
        miUploadDPEToEPA.addActionListener(this);

        // Display order is open, edit and write, then delete, then history and reload, then the
        // ePA upload, with separators between the groups.
        add(miOpenDocument);
        add(miAlterDocument);
        add(miWriteDocument);
        add(new JSeparator());
        add(miEraseDocument);
        add(new JSeparator());
        add(miHistoryDocument);
        add(miReloadTable);
        add(new JSeparator());
        add(miUploadDPEToEPA);
    }
    
    private String getUCI()
    {
        return this.uci;
    }
    
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        final Object source = actionEvent.getSource();
        // The cast requires the table's model to be a DefaultTableModel. Columns 1 and 2 of a row
        // are the parts of the record key.
        final DefaultTableModel tModel = (DefaultTableModel) tableData.getModel();

        if(source.equals(miOpenDocument)) {
            // The selection is passed on unchecked, so -1 reaches showFile when no row is
            // selected.
            final int selectedRow = tableData.getSelectedRow();
            personalConsentsViewer.showFile(selectedRow, tModel);
        }
        else if(source.equals(miHistoryDocument)) {
            final int selectedRow = tableData.getSelectedRow();
            if(selectedRow < 0) {
                return;
            }
            // The history is read synchronously on the event thread. Only creating and showing the
            // modal dialog is deferred with invokeLater, so this handler returns before the dialog
            // blocks.
            final ArrayList<String> history = Database.getHistory(evaConnector, logger, uci,
                    String.valueOf(evaClient.getPatientID()), (String) tModel.getValueAt(selectedRow, 1),
                    (String) tModel.getValueAt(selectedRow, 2));

            SwingUtilities.invokeLater(() -> {
                final PersonalConsentsHistoryViewer viewer = new PersonalConsentsHistoryViewer(evaClient);
                viewer.setTextToContent(history);
                viewer.setVisible(true);
            });
        }
        else if(source.equals(miWriteDocument)) {
            final int selectedRow = tableData.getSelectedRow();
            if(selectedRow < 0) {
                return;
            }

            final StringBuilder rowContent = new StringBuilder();
            // Builds the record key. For example, patient 4711 with cells A and B gives
            // "4711^A^B"; edit and delete use the same format.
            rowContent.append(String.valueOf(evaClient.getPatientID())).append("^")
                .append(tModel.getValueAt(selectedRow,1)).append("^")
                .append(tModel.getValueAt(selectedRow,2));

            // The logger and viewer are set on the WriteDPERecord class through static setters
            // before the instance is created.
            WriteDPERecord.setLogger(logger);
            WriteDPERecord.setPersonalConsentsViewer(personalConsentsViewer);
            final WriteDPERecord writeDPERecord = new WriteDPERecord(evaClient, evaConnector, uci, rowContent.toString());

            // Reads a global setting through the MUMPS connector. Only the exact reply "X" selects
            // the curl path for both preparing and running the write.
            final String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"CURL\"))";
            boolean curlUsed = false;
            try {
                curlUsed = evaConnector.executeCommand(uci, cmd).equals("X");
            } catch(RemoteException | MumpsExecuteException ex) {
                final String message = "Fehler bei Datenbankabfrage: " + ex.getMessage();
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldaten",
                        "Fehler bei Datenbankabfrage", message);
            }

            final int requestPrepared;
            if(curlUsed) {
                requestPrepared = writeDPERecord.prepareWritingRequestCurl();
            }
            else {
                requestPrepared = writeDPERecord.prepareWritingRequest();
            }

            // Only a return value of 0 from the preparation starts the write. Any other value ends
            // the action without a progress dialog.
            if(requestPrepared == 0) {
                // curlUsed is assigned more than once and so is not effectively final; this copy
                // lets the anonymous worker read it.
                final boolean curlUsedFinal = curlUsed;
                final SwingWorker<String, String> writerWorker = new SwingWorker<String, String>()
                {
                    @Override
                    protected String doInBackground()
                    {
                        // Runs off the event thread. The run method matches the preparation chosen
                        // above, and getResult supplies the string that done() reads through
                        // get().
                        firePropertyChange("PROGRESS", null, 1);
                        if(curlUsedFinal) {
                            writeDPERecord.runInBackgroundCurl();
                        }
                        else {
                            writeDPERecord.runInBackground();
                        }
                        return writeDPERecord.getResult();
                    }

                    @Override
                    protected void done()
                    {
                        super.done();
                        try {
                            // done runs on the event thread. If doInBackground failed, get()
                            // throws ExecutionException, which is only logged, so neither the
                            // result display nor the reload happens.
                            firePropertyChange("RESULT", null, null);
                            final String writingResult = get();
                            if(curlUsedFinal) {
                                personalConsentsViewer.displayResultCurl(writingResult, "Schreiben eines Datensatzes persönlicher Erklärungen");
                            }
                            else {
                                personalConsentsViewer.displayWritingResult(writingResult);
                                // Only the non-curl path evaluates the result together with the
                                // record key.
                                personalConsentsViewer.evalWrittenDocumentAction(writingResult, rowContent.toString());
                            }
                            // Clearing before fetching makes the table show the state after the
                            // write.
                            personalConsentsViewer.clearData();
                            personalConsentsViewer.getData();
                        } catch(ExecutionException | InterruptedException ex) {
                            logger.log(Level.SEVERE, "Beim Schreiben des DPE-Datensatzes ist ein unerwarteter Fehler aufgetreten.", ex);
                            TILogEva.logInEvaLogger(evaClient, "SEVERE", "Beim Schreiben des DPE-Datensatzes ist ein unerwarteter Fehler aufgetreten", "DPE");
                        }
                    }
                };

                // The worker is not started in this class; it is handed to ProgressDialog together
                // with this menu.
                final ProgressDialog progressDialog = new ProgressDialog(evaClient, writerWorker, this, null, false,
                        null, true, "Schreibvorgang auf EGK", "Eine Persönliche Ekl\u00e4rung wird momentan auf eine EGK " +
                                "geschrieben", "Bitte warten ...");
                progressDialog.showDialog();
            }
        }
        else if(source.equals(miAlterDocument)) {
            final int selectedRow = tableData.getSelectedRow();
            if(selectedRow >= 0) {
                final StringBuilder rowContent = new StringBuilder();
                rowContent.append(String.valueOf(evaClient.getPatientID())).append("^")
                        .append(tModel.getValueAt(selectedRow,1)).append("^")
                        .append(tModel.getValueAt(selectedRow,2));

                // Zwischenspeichern und Starten des Plugins
                final String eio = String.valueOf(evaClient.getEIO());
                // The key is stored under the client's EIO value before the PersonalEditor plugin
                // is started, and the log entry follows the start call.
                Database.storeDPEInformation(evaConnector, logger, uci, eio, rowContent.toString());
                evaClient.startPlugin("PersonalEditor", false);
                TILogEva.logInEvaLogger(evaClient, "SEVERE", "Es wurde ein DPE-Datensatz editiert.", "DPE");
            }
        }        
        else if(source.equals(miReloadTable)) {
            // Reload empties the viewer's data before fetching it again.
            personalConsentsViewer.clearData();
            personalConsentsViewer.getData();
        }
        else if(source.equals(miEraseDocument)) {
            final int selectedRow = tableData.getSelectedRow();
            
            if(selectedRow >= 0) {
                final StringBuilder rowContent = new StringBuilder();
                // The key is read before removeRow, because afterwards the same index refers to
                // another row or to none.
                rowContent.append(String.valueOf(evaClient.getPatientID())).append("^")
                        .append(tModel.getValueAt(selectedRow,1)).append("^")
                        .append(tModel.getValueAt(selectedRow,2));

                final String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                        "TIClient", "Lösche Persönliche Erklärung",
                        "Möchten Sie den ausgewählten DPE-Datensatz löschen?", "1", true, "");
                
                // Only the answer "2" deletes; the default "1" and any other answer leave the
                // record in place. The row leaves the model first, then the database record and
                // the HTML file for the key are removed.
                if(answer.equals("2")) {
                    tModel.removeRow(selectedRow);
                    Database.deleteDS(evaConnector, uci, logger, rowContent.toString());
                    Database.deleteHTMLFile(evaClient, rowContent.toString());
                    TILogEva.logInEvaLogger(evaClient, "SEVERE", "Es wurde ein DPE-Datensatz aus EVA gelöscht.", "DPE");
                }
            }
        }
        else if(source.equals(miUploadDPEToEPA)) {
            // Upload is delegated to the viewer without reading the selection here.
            personalConsentsViewer.uploadDPEToEPA();
        }
    }
}
