/*
 * Lists the emergency data records (NFD) of the current patient in a four-column table and runs
 * actions on the selected row: delete, edit, sign, write to the health card, history, view as
 * HTML, ePA upload and reload. Rows come from one M command through the client's connector; the
 * text is split into records and fields. Every row action rebuilds a "patient^date^time" key from
 * columns 1 and 2 and hands it to the Database helpers or to the record-action classes. Signing
 * and writing run in a SwingWorker behind a progress dialog, and the "&"-separated result string
 * then drives dialogs, log entries and, on success, the history, state and storage updates. The
 * panel, client and logger live in static fields that each new construction overwrites, and the
 * action classes and the reload key reach the panel through them.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.EmergencyGlobal;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.Emergencies;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.record_actions.SignNFDRecord;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.record_actions.WriteNFDRecord;
import de.dalredor.EVAClient.module.notfall.tools.Browser;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstants;
import de.dalredor.EVAClient.module.notfall.tools.Extension;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

/**
 * Panel holding the record table and, below it, a read-only info text area that updateLogger fills
 * with the outcome of the last action.
 */
public final class EmergenciesViewer extends javax.swing.JPanel {
   private static final DateTimeFormatter globalDateIndexFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
   private static final DateTimeFormatter globalTimeIndexFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
   /**
    * The most recently constructed viewer; getInstance, the sign and write action classes and the
    * progress dialogs all reach the panel through this field.
    */
   static private EmergenciesViewer instance;
   /**
    * Static, so every viewer shares whichever client was passed to the latest constructor.
    */
   static private EVAClientInterface evaClient;
   static private Logger logger;
   /**
    * Taken from the client once and passed as the first argument of every database call made here.
    */
   private final String uci;
   private final EVAConnector evaConnector;
   private static final long serialVersionUID = 1L;
   public static float skalierung;


   /**
    * Erzeugt die Übersicht der Notfalldatensätze
    *
    * @param emergencies the parent module panel
    * @param client      the client interface
    * @param connector   the connector to the MUMPS database
    */
   public EmergenciesViewer(Emergencies emergencies, EVAClientInterface client, EVAConnector connector) {
      // Set before the components are built, so the static accessor already returns this panel
      // while the listeners are registered.
      instance = this;

      evaClient = client;
      // The logger has to be set before initComponents2 runs, because that method loads data and
      // getData and insertInTable log through it.
      logger = evaClient.getLogger();

      // Comes from the client, and every M command in this class goes through this connector.
      evaConnector = evaClient.getEVAConnector();
      uci = evaClient.getUCI();

      // initComponents creates the table and text area. initComponents2 then configures them and
      // performs the first load, so the order cannot be swapped.
      initComponents();
      initComponents2();
      TILogEva.setLogger(logger);
   }

   /**
    * Provides access to this instance
    *
    * @return this instance
    */
   public static EmergenciesViewer getInstance() {
      return instance;
   }

   // default
   private void initComponents() {
      jScrollPane1 = new javax.swing.JScrollPane();
      tNFDMData = new javax.swing.JTable();
      jScrollPane2 = new javax.swing.JScrollPane();
      taLogger = new javax.swing.JTextArea();
      // Four columns: 0 is a running ID, 1 the date, 2 the time and 3 the state as display text.
      // Columns 1 and 2 together form the record key used by every action.
      tNFDMData.setModel(new javax.swing.table.DefaultTableModel(new Object[][]{}, new String[]{"ID", "Datum", "Uhrzeit", "Rechte"}) {
         boolean[] canEdit = new boolean[]{false, false, false, false};

         @Override
         public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Indexed by column, so every cell refuses editing; a fifth column would need a longer
            // array.
            return canEdit[columnIndex];
         }
      });
      jScrollPane1.setViewportView(tNFDMData);
      taLogger.setEditable(false);
      taLogger.setColumns(20);
      taLogger.setLineWrap(true);
      taLogger.setRows(5);
      jScrollPane2.setViewportView(taLogger);
      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      // Both scroll panes share the width. The table may stretch to any height, while the text
      // area keeps its preferred height below an 18-pixel gap.
      layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 667, Short.MAX_VALUE).addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING));
      layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 631, Short.MAX_VALUE).addGap(18, 18, 18).addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap()));
   }

   // user
   private void initComponents2() {
      // Doubles the default row height for larger click targets.
      tNFDMData.setRowHeight(tNFDMData.getRowHeight() * 2);
      tNFDMData.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      tNFDMData.setSelectionBackground(EVAClient.abasoftRot);
      tNFDMData.setSelectionForeground(Color.WHITE);

      // Bei abgewählten Tabellenreihen wird jetzt quasi der Standardrenderer ohne grauen Rand genutzt
      tNFDMData.setDefaultRenderer(Object.class, new DefaultTableRenderer() {
         @Override
         public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
            // The default renderer returns a JLabel, and the cast relies on that. Removing the
            // border hides the focus frame on the focused cell.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);
            label.setBorder(null);
            return label;
         }
      });

      tNFDMData.addMouseListener(new MouseAdapter() {
         // State for detecting a double click by hand: the flag marks a pending first click and
         // pendingTimer is the timer that may still clear it.
         boolean isAlreadyClickedOnce;
         Timer pendingTimer;
         // Captured once, when the listener is registered, and reused for every double click.
         DefaultTableModel tableModel = (DefaultTableModel) tNFDMData.getModel();

         @Override
         public void mouseClicked(MouseEvent mouseEvent) {
            // Rechtsklick
            if (SwingUtilities.isRightMouseButton(mouseEvent)) {
               // The popup is built on the event thread at the click position and acts on the
               // table's current selection.
               SwingUtilities.invokeLater(() -> {
                  EmergenciesDocumentActions myPopup = new EmergenciesDocumentActions(evaClient, tNFDMData);
                  myPopup.show(tNFDMData, mouseEvent.getX(), mouseEvent.getY());
               });

               // Doppelklick
            } else if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
               // Doppelklick wird selbst erkannt: zweiter Klick innerhalb von 500 Millisekunden
               if (isAlreadyClickedOnce) {
                  // Second left click while the flag is still set: the flag is reset and the row
                  // under the pointer opens in the browser.
                  isAlreadyClickedOnce = false;
                  // rowAtPoint returns -1 below the last row, so a double click on empty table
                  // space does nothing.
                  int zeile = tNFDMData.rowAtPoint(mouseEvent.getPoint());
                  if (zeile != -1) {
                     showFile(zeile, tableModel);
                  }
               } else {
                  isAlreadyClickedOnce = true;

                  // A daemon timer, so a pending timer does not keep the JVM running. It cancels
                  // itself after its single run, which ends its thread.
                  Timer t = new Timer("doubleclicked", true);
                  pendingTimer = t;
                  t.schedule(new TimerTask() {
                     @Override
                     public void run() {
                        t.cancel();
                        SwingUtilities.invokeLater(() -> {
                           // Only the latest timer may clear the flag. Example: click at 0 ms
                           // starts timer A, click at 200 ms opens the file, click at 400 ms
                           // starts timer B. When A fires at 500 ms, pendingTimer is B, so the
                           // flag stays set and a click at 700 ms still counts as a double click.
                           if (pendingTimer == t) {
                              isAlreadyClickedOnce = false;
                           }
                        });
                     }
                  }, 500L);
               }
            }
         }
      });

      // Tastatur spezifisch
      tNFDMData.addKeyListener(new KeyAdapter() {
         @Override
         public void keyTyped(KeyEvent keyEvent) {
            super.keyTyped(keyEvent);
            // Each letter key works on the current single selection; -1 means no row is selected
            // and most cases then do nothing.
            int selectedRow = tNFDMData.getSelectedRow();
            String patientennummer = String.valueOf(evaClient.getPatientID());

            DefaultTableModel tModel = (DefaultTableModel) tNFDMData.getModel();
            switch (keyEvent.getKeyChar()) {
            case 'l':
               if (selectedRow != -1) {
                  // Asks for confirmation first; an answer of "2" counts as yes (see the comment
                  // below), and any other answer leaves the record untouched.
                  String answer = EvaJnaDialog.getInstance(evaClient)
                        .showDialog(null, null, "TIClient", "Lösche Notfalldatensatz", "Möchten Sie den ausgewählten NFD-Datensatz löschen?", "1", true, "");

                  // Wenn JA gedrückt wurde
                  if (answer.equals("2")) {
                     StringBuilder rowContent = new StringBuilder();
                     // The key is read before removeRow, because afterwards the same index would
                     // point to the next record.
                     rowContent.append(patientennummer).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

                     // The row leaves the table before the database delete. The remaining IDs are
                     // not renumbered until the next reload, because IDs are assigned when rows
                     // are inserted.
                     tModel.removeRow(selectedRow);
                     Database.deleteDS(evaConnector, uci, logger, rowContent.toString());
                     // The same key is used to remove the database record and the cached HTML file
                     // generated by showFile.
                     Database.deleteHTMLFile(evaClient, rowContent.toString());

                     TILogEva.logInEvaLogger(evaClient, "INFO", "Es wurde ein NFD-Datensatz aus EVA gelöscht.", "NFD");
                  }
               }
               break;
            case 'e':
               if (selectedRow != -1) {
                  StringBuilder rowContent = new StringBuilder();
                  rowContent.append(String.valueOf(evaClient.getPatientID())).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^")
                        .append(tModel.getValueAt(selectedRow, 2));

                  String eio = String.valueOf(evaClient.getEIO());
                  // Stores the key of the selected record, together with the EIO value, in the
                  // database before the editor plugin is started.
                  Database.storeNFDInformation(evaConnector, logger, uci, eio, rowContent.toString());

                  evaClient.startPlugin("EmergencyEditorDataProfileManagement", false);
                  // Row numbers shown to the user are 1-based, matching the ID column.
                  updateLogger(MessageFormat.format("Tabelleneintrag {0} wurde um {1} editiert", selectedRow + 1, tModel.getValueAt(selectedRow, 2)));
                  TILogEva.logInEvaLogger(evaClient, "INFO", "Es wurde ein NFD-Datensatz editiert und gespeichert.", "NFD");
               }
               break;
            case 's':
               if (selectedRow != -1) {
                  updateLogger("Geben Sie die Signatur-PIN Ihrer HBA ein, wenn Sie vom Kartenterminal dazu aufgefordert werden!");
                  StringBuilder rowContent = new StringBuilder();

                  rowContent.append(String.valueOf(evaClient.getPatientID())).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

                  SignNFDRecord.setLogger(logger);
                  SignNFDRecord.setEmergenciesViewer(instance);

                  SignNFDRecord signNFDRecord = new SignNFDRecord(evaClient, evaConnector, uci, rowContent.toString());

                  // Reads a parameter in the database. A result of exactly "X" selects the curl
                  // path; any other value, or a failed query, keeps the Java path.
                  String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"CURL\"))";
                  boolean curlUsed = false;
                  // prüfen, ob mit curl oder nicht
                  try {
                     curlUsed = evaConnector.executeCommand(uci, cmd).equals("X");

                  } catch (RemoteException | MumpsExecuteException ex) {
                     String message = "Fehler bei Datenbankabfrage: " + ex.getMessage();
                     // After a failed query the dialog is shown and curlUsed stays false, so
                     // signing continues through the Java path.
                     EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldaten", "Fehler bei Datenbankabfrage", message);
                  }

                  // Only a preparation result of 0 starts the background run. Any other value ends
                  // the action here without further output from this method.
                  int requestPrepared;

                  // curl oder Java
                  if (curlUsed) {
                     requestPrepared = signNFDRecord.prepareSigningRequestCurl();
                  } else {
                     requestPrepared = signNFDRecord.prepareSigningRequest();
                  }

                  if (requestPrepared == 0) {
                     // Copied into an effectively final local so the anonymous worker can read it.
                     boolean curlUsedFinal = curlUsed;
                     SwingWorker signWorker = new SwingWorker<String, String>() {
                        @Override
                        protected String doInBackground() {
                           // Announces progress at the start of the background work; the progress
                           // dialog receives this worker and the parent panel.
                           firePropertyChange("PROGRESS", null, 1);

                           if (curlUsedFinal) {
                              signNFDRecord.runInBackgroundCurl();
                           } else {
                              signNFDRecord.runInBackground();
                           }

                           // Runs off the event thread; the record action's result string becomes
                           // the worker's value, which done() reads with get().
                           return signNFDRecord.getResult();
                        }

                        @Override
                        protected void done() {
                           // done() runs on the event thread. Its RESULT event comes before the
                           // result is evaluated and any dialogs are shown.
                           super.done();

                           try {
                              firePropertyChange("RESULT", null, null);

                              // get() does not block here because the work is finished. An
                              // exception thrown in doInBackground surfaces as ExecutionException
                              // and is only logged.
                              String signingResult = get();

                              // Ergebnisauswertung über curl oder Java
                              if (curlUsedFinal) {
                                 // The curl result uses the ">>" format of displayResultCurl. The
                                 // Java result is the "&"-separated protocol, which also triggers
                                 // storage of the signed document.
                                 displayResultCurl(signingResult, "Signatur eines Notfalldatensatzes");
                              } else {
                                 displaySigningResult(signingResult, rowContent.toString());
                              }
                           } catch (InterruptedException | ExecutionException ex) {
                              logger.log(Level.SEVERE, "Beim Signieren ist ein unerwarteter Fehler aufgetreten.", ex);
                              TILogEva.logInEvaLogger(evaClient, "SEVERE", "Beim Signieren des NFD-Datensatzes ist ein unerwarteter Fehler aufgetreten", "PVS");
                           }
                        }
                     };
                     // Shows the progress dialog for this worker with "instance" as its parent,
                     // using the sign-specific title and texts.
                     ProgressDialog progress = new ProgressDialog(evaClient, signWorker, instance, null, false,  // Erstelle einen Fortschrittsdialog
                           null, true, "QE-Signatur", "Notfalldatensatz wird momentan signiert", "Bitte warten ...");
                     progress.showDialog();
                  }
               }
               break;
            case 'h':
               if (selectedRow != -1) {
                  // The history is loaded on the event thread before the viewer window is built,
                  // and the lambda then only displays the list.
                  ArrayList<String> history = Database.getHistory(evaConnector, logger, uci, patientennummer, (String) tModel.getValueAt(selectedRow, 1),
                        (String) tModel.getValueAt(selectedRow, 2));

                  SwingUtilities.invokeLater(() -> {
                     final EmergenciesHistoryViewer viewer = new EmergenciesHistoryViewer(evaClient);
                     viewer.setTextToContent(history);
                     viewer.setVisible(true);
                  });
                  updateLogger(MessageFormat.format("Die Dokumentenhistorie wurde von Tabelleneintrag {0} angefordert", selectedRow + 1));
               }
               break;
            case 'p':
               // Has no selection check here, because uploadNotfalldatensatzToEPA checks the
               // license and the selection itself.
               uploadNotfalldatensatzToEPA();
               break;
            case 'w':
               if (selectedRow != -1) {
                  updateLogger("Geben Sie die PIN ein, wenn Sie vom Kartenterminal dazu aufgefordert werden!");
                  updateLogger("Außerdem kann es sein, dass der Patient seine persönliche Karten-PIN einbeben muss, damit der Notfall-Datensatz auf die"
                        + " Gesundheitskarte gespeichert wird");
                  StringBuilder rowContent = new StringBuilder();

                  rowContent.append(String.valueOf(evaClient.getPatientID())).append("^").append(tModel.getValueAt(selectedRow, 1)).append("^").append(tModel.getValueAt(selectedRow, 2));

                  WriteNFDRecord.setLogger(logger);
                  WriteNFDRecord.setEmergenciesViewer(instance);

                  WriteNFDRecord writeRecord = new WriteNFDRecord(evaClient, evaConnector, uci, rowContent.toString());
                  // Reads the same parameter as the signing case, so one setting chooses curl or
                  // Java for both signing and writing.
                  String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"CURL\"))";
                  boolean curlUsed = false;
                  // prüfen, ob mit curl oder nicht
                  try {
                     curlUsed = evaConnector.executeCommand(uci, cmd).equals("X");

                  } catch (RemoteException | MumpsExecuteException ex) {
                     String message = "Fehler bei Datenbankabfrage: " + ex.getMessage();
                     EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldaten", "Fehler bei Datenbankabfrage", message);
                  }

                  int requestPrepared;

                  // curl oder Java
                  if (curlUsed) {
                     // As with signing, a preparation result of 0 is required before the worker
                     // and progress dialog are created.
                     requestPrepared = writeRecord.prepareWritingRequestCurl();
                  } else {
                     requestPrepared = writeRecord.prepareWritingRequest();
                  }

                  if (requestPrepared == 0) {
                     boolean curlUsedFinal = curlUsed;
                     SwingWorker worker = new SwingWorker<String, String>() {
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
                           super.done();

                           try {
                              firePropertyChange("RESULT", null, null);

                              final String writingResult = get();

                              // Only the Java result is evaluated for the history and state
                              // update; the curl path just shows its message.
                              if (curlUsedFinal) {
                                 displayResultCurl(writingResult, "Schreiben eines Notfalldatensatzes");
                              } else {
                                 displayWritingResult(writingResult);
                                 evalWrittenDocumentAction(writingResult, rowContent.toString());
                              }

                              // The table is reloaded after every completed write, whether or not
                              // it succeeded, so a changed state shows up at once.
                              clearData();
                              getData();
                           } catch (InterruptedException | ExecutionException ex) {
                              // Failures in the background run are logged and written to the log,
                              // with no dialog for the user.
                              logger.log(Level.SEVERE, "Beim Schreiben des NFD-Datensatzes auf die EGK ist ein unerwarteter Fehler aufgetreten.", ex);
                              TILogEva.logInEvaLogger(evaClient, "SEVERE", "Beim Schreiben des NFD-Datensatzes auf die EGK ist ein unerwarteter Fehler aufgetreten", "PVS");
                           }
                        }
                     };

                     ProgressDialog progressDialog = new ProgressDialog(evaClient, worker, instance, null, false, null, true, "Schreibvorgang auf EGK",
                           "Notfalldatensatz wird momentan auf EGK geschrieben", "Bitte warten ...");
                     progressDialog.showDialog();
                  }
               }
               break;
            case 'm':
               if (selectedRow != -1) {
                  // Same view as a double click, but for the selected row instead of the row under
                  // the pointer.
                  showFile(selectedRow, tModel);
               }
               break;
            case 'r':
               // Goes through the static accessor, so it reloads the most recently constructed
               // viewer, not necessarily the one that received the key.
               final EmergenciesViewer inst = getInstance();
               inst.clearData();
               inst.getData();
               break;
            default:
               break;
            }
         }

         @Override
         public void keyPressed(KeyEvent keyEvent) {
            super.keyPressed(keyEvent);

            // F6 opens the same popup as a right click, so the row actions can be reached without
            // a mouse.
            int selectedRow = tNFDMData.getSelectedRow();
            String patientennummer = String.valueOf(evaClient.getPatientID());

            DefaultTableModel tModel = (DefaultTableModel) tNFDMData.getModel();

            // F6 öffnet das Kontextmenü
            if (keyEvent.getKeyCode() == KeyEvent.VK_F6) {
               // Without a mouse position, the popup opens at the table's bounds location.
               Point origin = tNFDMData.getBounds().getLocation();
               // The popup is shown later on the event thread, after this key event has been
               // handled.
               SwingUtilities.invokeLater(() -> {
                  EmergenciesDocumentActions myPopup = new EmergenciesDocumentActions(evaClient, tNFDMData);
                  myPopup.show(tNFDMData, origin.x, origin.y);
               });
            }
         }
      });

      this.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent e) {
            // Each time the panel gains focus, focus moves to the table and the rows are rebuilt
            // from the database, which also drops any selection.
            setFocus();
            // Schritt 1.1
            clearData();
            // Schritt 1.2
            getData();
         }
      });

      // Cleanup through the client comes before the first load, and the table is filled once
      // during construction without waiting for focus.
      Database.deleteTrash(evaClient);
      getData();
   }

   /**
    * Leert das Info-Feld und setzt den Text neu
    *
    * @param message The new text in the info field
    */
   public void updateLogger(String message) {
      // Replaces the whole text rather than appending, so the info field only shows the latest
      // message.
      taLogger.setText(message);
   }

   /**
    * Diese Methode fügt einen Dokumenteneintrag in die Tabelle ein
    *
    * @param dataToken Token mit allen Tabelleninhalten
    */
   private void insertInTable(String[] dataToken) {
      // Each token is one record. Its fields are separated by "$&" and must hold date, time and
      // raw state in that order; any further fields are ignored.
      DefaultTableModel nfdmModel = (DefaultTableModel) tNFDMData.getModel();
      for (String token : dataToken) {
         String[] entry = token.split("\\$\\&");
         ArrayList<String> entryArray = new ArrayList<>(); // enthält alle Tabelleninhalte

         // Datum, Uhrzeit und Status sind vorhanden
         if (entry.length >= 3) {
            // The ID is the row count plus one. After clearData this numbers the rows 1..n;
            // without clearing, new rows would continue the old count.
            String id = String.valueOf(nfdmModel.getRowCount() + 1); // Spaltenzählung
            String datum = entry[0];
            String timestamp = entry[1];
            String state = entry[2];

            // Zeilenelemente zusammenführen
            entryArray.add(id);
            entryArray.add(datum);
            entryArray.add(timestamp);

            // Zustand in Anzeigetext umsetzen
            state = Mappings.mapState(state);

            entryArray.add(state);
            nfdmModel.addRow(entryArray.toArray());
            logger.log(Level.FINEST, "Es wurde ein Eintrag in die Tabelle eingefügt");
         }
      }

      // Eine bestehende Selektion wird auf die erste Zeile gesetzt
      int selectedRow = tNFDMData.getSelectedRow();
      // The selection moves to the first row only when there already was one. After clearData no
      // selection remains, so a normal reload leaves the table unselected.
      if (selectedRow != -1) {
         tNFDMData.setRowSelectionInterval(0, 0);
      }
   }

   /**
    * Die Methode leert die Tabelle im Tickerfenster
    */
   public void clearData() {
      logger.log(Level.FINEST, "NotfallDSPanel clearData");

      DefaultTableModel model = (DefaultTableModel) tNFDMData.getModel();
      // Removes from the last index down so the indices still to remove stay valid. With 3 rows it
      // removes 2, then 1, then 0.
      int rowCount = model.getRowCount() - 1;

      for (int currentRow = rowCount; currentRow >= 0; currentRow--) {
         model.removeRow(currentRow);
      }
   }

   /**
    * Lädt die Notfalldatensätze des aktuellen Patienten in die Tabelle
    */
   public void getData() {
      logger.log(Level.FINEST, "NotfallDSPanel getData");
      // The patient ID is put directly into the M command text. The result is one string in which
      // "^" separates records.
      Long patientennummer = evaClient.getPatientID();
      //***NFD SCHRITT 1***
      String anweisung = "W $$GETDATA^TIVER05(" + patientennummer + ")";

      try {
         //Schritt 1.3
         String ergebnis = evaConnector.executeCommand(uci, anweisung);

         // Tokenizing
         if (!ergebnis.equals("")) {
            // split drops trailing empty strings, so a trailing "^" does not produce an empty
            // record; empty records in the middle are skipped by insertInTable.
            String[] token = ergebnis.split("\\^");
            insertInTable(token);
         } else {
            logger.log(Level.FINEST, "Es wurden keine Datensätze zu aktuellem Patienten gefunden");
         }
      } catch (MumpsExecuteException | RemoteException ex) {  // Fehler bei der Ausführung eines M-Befehls
         // On a database error the table stays as it was, for example empty after a preceding
         // clearData, and only the log shows the failure.
         logger.log(Level.SEVERE, "Fehler bei der Ausführung eines M-Befehls", ex);
      }

      // Repaint so the rebuilt model is drawn even when it ends up empty.
      repaint();
   }

   /**
    * Expects exactly four "&" fields; any other count gives an empty string. Example:
    * "KERROR&code&text&x" gives "code<TAB>text", while "a&OK&data&b" gives the result sentence
    * ending in "OK".
    */
   String formatLoggingMessageOfSigningAction(String message) {
      String formattedMessage = "";
      // String.split drops trailing empty fields, so "a&OK&data&" has only three fields and yields
      // an empty message.
      String[] messageArray = message.split("&");

      if (messageArray.length == 4) {
         if ("KERROR".equals(messageArray[0])) {
            formattedMessage = messageArray[1] + "\t" + messageArray[2];
         } else {
            formattedMessage = "Das Ergebnis des Signiervorgangs war: " + messageArray[1];
         }
      }

      return formattedMessage;
   }

   /**
    * Expects exactly two "&" fields. For KERROR it returns the second field, otherwise the
    * sentence with the first field; "OK&x" gives a sentence ending in "OK".
    */
   String formatLoggingMessageOfWritingAction(String message) {
      String formattedMessage = "";
      String[] messageArray = message.split("&");

      if (messageArray.length == 2) {
         if ("KERROR".equals(messageArray[0])) {
            formattedMessage = messageArray[1];
         } else {
            formattedMessage = "Das Ergebnis des Schreibvorgangs war: " + messageArray[0];
         }
      }

      return formattedMessage;
   }

   /**
    * Extracts the signed document from a four-field answer whose second field is "OK". Example:
    * "a&OK&B64&b" gives "B64"; a field count other than four or another status gives "".
    */
   String getBase64Record(String newRecord) {
      String record = "";
      String[] recordArray = newRecord.split("&");

      if (recordArray.length == 4) {
         if ("OK".equals(recordArray[1])) {
            record = recordArray[2];
         }
      }

      return record;
   }

   /**
    * Picks the dialog by the number of "&" fields in the result. An empty string still splits into
    * one empty field, so it goes to case 1.
    */
   public void displayWritingResult(String writingResult) {
      String[] splittedWrittenRecord = writingResult.split("&");

      switch (splittedWrittenRecord.length) {
      // A single field is shown as the result and logged as SEVERE, whatever its content.
      case 1:
         EvaOkDialog
               .getInstance(evaClient).showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK", "Schreibvorgang Notfalldatensatz",
                     "Resultat: " + splittedWrittenRecord[0]);
         TILogEva.logInEvaLogger(evaClient, "SEVERE", "NFD-Schreibvorgang: Resultat: " + splittedWrittenRecord[0], "NFD");

         break;

      case 2:
         // Two fields with "OK" first is the success case. evalWrittenDocumentAction accepts the
         // same shape and then updates history and state.
         if (splittedWrittenRecord[0].equals("OK")) {
            EvaOkDialog
                  .getInstance(evaClient).showDialog(null, null, 0, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK",
                        "Schreibvorgang Notfalldatensatz",
                        String.format("<html><div style='color: black;'><h2>Ergebnis des Schreibprozesses:</h2><p style='color: darkgreen;'>%s</p></div>" + "" + "</html>",
                              splittedWrittenRecord[0]));

            TILogEva.logInEvaLogger(evaClient, "INFO", "Ergebnis des NFD-Schreibprozesses: " + splittedWrittenRecord[0], "NFD");
         } else if (splittedWrittenRecord[0].equals("NOKVNR")) {
            // Bei diesem Fehler übergib man noch ein zweites Argument um anzuzeigen welche Krankenkassenkarte man noch stecken soll
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK",
                  "Schreibvorgang Notfalldatensatz", String.format(
                        "<html><div style='color: black;'><h2>Fehler:</h2><p>%s</p></div>" + "<div><h2 style='color:black;'>" + "Meldung:</h2><p style='color: red;'>%s</p></div></html>",
                        splittedWrittenRecord[0], "Bitte die EGK für " + evaClient.getPatientName() + " einstecken"));

            TILogEva.logInEvaLogger(evaClient, "WARNING", "NFD-Schreibvorgang: Bitte die EGK für " + evaClient.getPatientName() + " einstecken", "NFD");
         } else if (splittedWrittenRecord[0].equals("REQUEST_SMCB")) {
            EvaOkDialog
                  .getInstance(evaClient).showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK",
                        "Schreibvorgang Notfalldatensatz",
                        String.format("<html><div style='color: black;'><h2>Fehler:</h2><p>%s</p></div>" + "<div><h2 style='color:black;'>"
                              + "Meldung:</h2><p style='color: red;'>%s</p></div></html>", splittedWrittenRecord[0], "Bitte die SMCB einstecken"));

            TILogEva.logInEvaLogger(evaClient, "WARNING", "NFD-Schreibvorgang: Bitte die SMCB einstecken", "NFD");
         } else {
            EvaOkDialog
                  .getInstance(evaClient).showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK",
                        "Schreibvorgang Notfalldatensatz",
                        String.format("<html><div style='color: black;'><h2>Fehler:</h2><p>%s</p></div>" + "<div><h2 style='color:black;'>"
                              + "Meldung:</h2><p style='color: red;'>%s</p></div></html>", splittedWrittenRecord[0],
                              "Unerwarteter Fehler: "
                                    + " Bitte überprüfen Sie die Logdateien des TI-Dienstes."));

            // Unknown two-field codes are logged in full, including the second field, which the
            // dialog does not show.
            logger.log(Level.SEVERE, "NFD-Schreibvorgang: Fehler: " + writingResult);
            TILogEva.logInEvaLogger(evaClient, "SEVERE", "NFD-Schreibvorgang: Fehler: " + splittedWrittenRecord[0], "NFD");

         }
         break;

      // With three fields the dialog shows fields 0 and 1, while the log entry uses fields 1 and 2
      // as code and text.
      case 3:
         EvaOkDialog.getInstance(evaClient)
               .showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK", "Schreibvorgang Notfalldatensatz",
                     String.format(
                           "<html><div style='color: black;'><h2>Fehler:</h2><p>%s</p></div>" + "<div><h2 style='color:black;'>Meldung:</h2><p style='color: red;'>%s</p></div></html>",
                           splittedWrittenRecord[0], splittedWrittenRecord[1]));
         TILogEva.logInEvaLogger(evaClient, "SEVERE", String.format("Code: %s  Fehlertext: %s", splittedWrittenRecord[1], splittedWrittenRecord[2]), "NFD");

         break;

      // With four or five fields the first field is left out, and fields 1 and 2 are shown and
      // logged as code and message.
      case 4:
         EvaOkDialog.getInstance(evaClient)
               .showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK", "Schreibvorgang Notfalldatensatz",
                     String.format(
                           "<html><div style='color: black;'><h2>Fehler:</h2><p>%s</p></div>" + "<div><h2 style='color:black;'>Meldung:</h2><p style='color: red;'>%s</p></div></html>",
                           splittedWrittenRecord[1], splittedWrittenRecord[2]));
         TILogEva.logInEvaLogger(evaClient, "SEVERE", String.format("Code: %s  Fehlertext: %s", splittedWrittenRecord[1], splittedWrittenRecord[2]), "NFD");

         break;

      case 5:
         EvaOkDialog.getInstance(evaClient)
               .showDialog(null, null, 1, "Resultat des Schreibens eines Notfalldatensatzes auf eine EGK", "Schreibvorgang Notfalldatensatz",
                     String.format(
                           "<html><div style='color: black;'><h2>Fehler:</h2><p>%s</p></div>" + "<div><h2 style='color:black;'>Meldung:</h2><p style='color: red;'>%s</p></div></html>",
                           splittedWrittenRecord[1], splittedWrittenRecord[2]));
         TILogEva.logInEvaLogger(evaClient, "SEVERE", String.format("Code: %s  Fehlertext: %s", splittedWrittenRecord[1], splittedWrittenRecord[2]), "NFD");

         break;
      // Length 0 only occurs for a string made entirely of "&", since split removes trailing empty
      // fields; more than five fields also show nothing.
      case 0: // do nothing
      default:
         break;
      }
   }

   public void evalWrittenDocumentAction(String newRecord, String content) {
      logger.log(Level.FINEST, "emergenciesViewer evalWrittenDocumentAction");

      // These checks stop before any database change when the answer is empty, asks for the
      // practice card or reports a connector error.
      if (newRecord.isEmpty()) {
         updateLogger("Es wurde kein Notfalldatensatz auf die Karte geschrieben, da keine Rückmeldung erfolgt ist");
         return;
      } else if (newRecord.startsWith("REQUEST_SMCB")) {
         updateLogger("Es wurde kein Notfalldatensatz auf die Karte geschrieben, da kein Praxisausweis gesteckt war.");
         return;
      } else if (newRecord.startsWith("KERROR")) {
         updateLogger("Es wurde kein Notfalldatensatz auf die Karte geschrieben, da der Konnektor einen Fehler meldete.");
         return;
      }

      String[] recordArray = newRecord.split("&");

      // Only answers whose first "&" field is exactly "OK" go on to update the database.
      if (!recordArray[0].equals("OK")) {
         updateLogger("Es wurde kein Notfalldatensatz auf die Karte geschrieben, da ein Fehler aufgetreten ist.");
         return;
      }

      updateLogger(formatLoggingMessageOfWritingAction(newRecord));

      // The key has the form "patient^date^time" built by the key handler; the old date and time
      // identify the record being replaced.
      String[] rowContent = content.split("\\^");
      String patientNumber = rowContent[0];
      String lastUpdate = rowContent[1];
      String lastTime = rowContent[2];

      // The new date and time of the update are taken from NotfallZeit. The time is converted to
      // the M format only for the database call, while the globals keep the original string.
      String currentDate = NotfallZeit.getLastUpdateDate();
      String currentTime = NotfallZeit.getLastUpdateTime();

      // Schritt 2.1
      //***NFD SCHRITT 2*** Global wird gesetzt
      Database.updateHistoryAndRecords(evaConnector, logger, uci, patientNumber, lastUpdate, lastTime, currentDate, NotfallZeit.convertToMumps(
            currentTime));

      // Emergency-Globals updaten
      EmergencyGlobal.setDatumString(currentDate);
      EmergencyGlobal.setTimeString(currentTime);
      EmergencyGlobal emergencyGlobal = new EmergencyGlobal(evaClient, evaConnector);

      emergencyGlobal.addHistoryEntry("geschrieben");
      emergencyGlobal.setState(1);
   }

   public void displaySigningResult(String signingResult, String rowContentString) {
      // Sorts the answer by its "&" fields: three or more fields carry a status, exactly two with
      // an empty first field mean no answer within the PIN timeout, and anything else is
      // unexpected.
      String[] splittedResult = signingResult.split("&");

      if (splittedResult.length >= 3) {
         // REQUEST_HBA in the first field means a card is missing; the second field names whose
         // HBA has to be inserted, and nothing is stored.
         if (splittedResult[0].equals("REQUEST_HBA")) {
            String message = splittedResult[1];

            OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Resultat des QE-Signierens eines NFDM-Dokuments", "QES-Signaturergebnis",
                  String.format("<html>Es wird der HBA von: %s benötigt.</html>", message));

            TILogEva.logInEvaLogger(evaClient, "WARNING", String.format("Bitte stecken Sie den HBA von %s in das Kartenterminal.", message), "PVS");
         } else {
            // On success the same answer is passed on to be stored, and the table is reloaded so
            // the new state shows at once.
            if (splittedResult[1].equals("OK")) {
               String result = splittedResult[1];

               OkDialog.getInstance(evaClient).showDialog(null, null, 0, "Resultat des QE-Signierens eines NFDM-Dokuments", "QES-Signaturergebnis",
                     String.format("<html>Das Signieren des NFD-Datensatzes verlief: %s.</html>", result));

               TILogEva.logInEvaLogger(evaClient, "INFO", String.format("Das Signieren des NFD-Datensatzes verlief: %s.", result), "PVS");

               evalSigningNFDDocumentAction(signingResult, rowContentString);

               clearData();
               getData();
            } else {
               // A purely numeric second field is treated as an error code, with field 2 as its
               // text; any other value gets the generic error dialog.
               if (splittedResult[1].matches("\\d+")) {
                  logger.warning("NFD konnte nicht signiert werden; " + splittedResult[0] + " " +
                        splittedResult[1] + " – " + splittedResult[2]);
                  EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                        "Signieren fehlgeschlagen", "Fehlercode " + splittedResult[1], splittedResult[2]);
               } else {
                  EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
                     "Signieren fehlgeschlagen", "Unbekannter Fehler",
                     "<html>Aufgrund eines unbekannten Fehlers ist das Signieren des Notfalldatensatzes<br>"
                     + "fehlgeschlagen. Bitte überprüfen Sie die Lognachrichten.</html>");
               }
            }
         }
      } else if
            (splittedResult.length == 2 && splittedResult[0].isEmpty()) {
         logger.log(Level.WARNING,
               "Antwortprotokoll des TIClients auf die NFD-Signaturanfrage ist leer (wahrscheinlich Timeout überschritten): " + signingResult);

         EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
            "Signieren fehlgeschlagen", "Timeout wurde überschritten",
            "<html>Das Signieren des Notfalldatensatzes ist fehlgeschlagen, da das<br>Timeout bei der PIN-Eingabe überschritten wurde.<br><br>"
               + "Bitte geben Sie Ihre PINs dennoch ein, wenn Sie vom Kartenterminal<br>dazu aufgefordert werden, und stellen Sie das Timeout höher ein"
               + "<br>(mindestens zehn Sekunden, maximal 120 Sekunden).");

      } else {
         logger.log(Level.WARNING,
               "Unerwartete Antwort des TIClients auf die NFD-Signaturanfrage: " + signingResult);

         EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
            "Signieren fehlgeschlagen", "Unbekannter Fehler",
            "<html>Aufgrund eines unbekannten Fehlers ist das Signieren des Notfalldatensatzes<br>"
               + "fehlgeschlagen. Bitte überprüfen Sie die Lognachrichten.</html>");
     }
   }

   public void evalSigningNFDDocumentAction(String newRecord, String content) {
      logger.log(Level.FINEST, "emergenciesViewer evalSigningNFDDocumentAction");
      String patientNumber, lastUpdate, lastTime, currentDate, currentTime;

      // Repeats the guards from the display step because the method is public and may be called
      // with any answer.
      if (newRecord.isEmpty()) {
         updateLogger("Es wurde kein Notfalldatensatz signiert, da der Datensatz leer war.");
         return;
      } else if (newRecord.startsWith("REQUEST_HBA")) {
         updateLogger("Es wurde kein Notfalldatensatz signiert, da der HBA nicht gefunden werden konnte.");
         return;
      } else if (newRecord.startsWith("KERROR")) {
         updateLogger("Es wurde kein Notfalldatensatz signiert, da der Konnektor einen Fehler meldete.");
         return;
      }

      String[] recordArray = newRecord.split("&");

      // The length check guards the index access; a one-field answer such as "OK" ends here with
      // the generic message.
      if (recordArray.length < 2 || !recordArray[1].equals("OK")) {
         updateLogger("Es wurde kein Notfalldatensatz signiert, da ein Fehler aufgetreten ist.");
         return;
      }

      updateLogger(formatLoggingMessageOfSigningAction(newRecord));

      // Extraction needs exactly four fields; otherwise base64XML is empty and the else branch
      // reports this without touching the database.
      final String base64XML = getBase64Record(newRecord);

      if (!base64XML.isEmpty()) {
         // The history and state are updated before the document parts are stored, so a storage
         // failure leaves the record marked as signed.
         String[] rowContent = content.split("\\^");
         patientNumber = rowContent[0];
         lastUpdate = rowContent[1];
         lastTime = rowContent[2];

         //Schritt 2.1
         currentDate = NotfallZeit.getLastUpdateDate();
         currentTime = NotfallZeit.getLastUpdateTime();
         //***NFD SCHRITT 2*** Global wird gesetzt
         Database.updateHistoryAndRecords(evaConnector, logger, uci, patientNumber, lastUpdate, lastTime, currentDate, NotfallZeit.convertToMumps(
               currentTime));

         // Emergency-Globals updaten
         EmergencyGlobal.setDatumString(currentDate);
         EmergencyGlobal.setTimeString(currentTime);
         EmergencyGlobal emergencyGlobal = new EmergencyGlobal(evaClient, evaConnector);

         emergencyGlobal.addHistoryEntry("signiert");

         emergencyGlobal.setState(1);

         // Parts are stored with a 1-based index (index + 1). showFile reads them back by asking
         // getLimitNFD for the count and joining the parts in order. History and state are already
         // updated before this loop. If a STOREDATA call fails, the parts stored so far remain and
         // the error is logged and shown.
         final String[] splittedBase64XML = de.dalredor.EVAClient.module.notfall.tools.Database.splitter(base64XML);

         try {
            for (int index = 0, limit = splittedBase64XML.length; index < limit; index++) {
               // Schritt 2.2
               //***NFD SCHRITT 3*** Global wird gesetzt
               evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("D STOREDATA^TIVER05",
                     new Object[]{patientNumber, currentDate, NotfallZeit.convertToMumps(currentTime), splittedBase64XML[index], index + 1}));
            }
         } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Es ist ein Fehler bei der Ausführung eines M-Befehls aufgetreten", ex);
            OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Verarbeitung des signierten Dokuments", "Fehler",
                  "Der signierte Notfalldatensatz konnte nicht vollständig gespeichert werden.");
         }
      } else {
         logger.log(Level.WARNING,
               "Verarbeitung des signierten Dokuments: Das signierte Dokument konnte nicht aus der Antwort des TI-Dienstes extrahiert werden.");
         OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Verarbeitung des signierten Dokuments", "Fehler",
               "Das signierte Dokument konnte nicht aus der Antwort des TI-Dienstes extrahiert werden.");
      }
   }


   /**
    * Methode zum Auswerten eines Ergebnis-String von curl
    *
    * @param resultString String aus curl-Nachricht
    * @param title        Titel des Dialogs
    */
   public void displayResultCurl(String resultString, String title) {
      // Curl answers use ">>" as separator. A leading "0>>>>" means success, and the text after
      // those five characters is shown unchanged.
      StringBuilder display = new StringBuilder();

      // Erfolgreiche Ausführung beginnt mit 0>>>>, gefolgt von der Meldung
      if (resultString.startsWith("0>>>>")) {
         // abzüglich der führenden 0>>>>
         display.append(resultString.substring(5));
         OkDialog.getInstance(evaClient).showDialog(null, null, 0, title, "Ergebnis", display.toString());
      } else {
         // Error path: the first field, the status, is dropped and the remaining fields are joined
         // with spaces. Example: "3>>Fehler A>>B" shows "Fehler A B ", and "0>>x" also lands here
         // and shows "x ".
         String[] resultSplit = resultString.split(">>");

         // Without any ">>" the whole string is shown, so an unstructured answer still reaches the
         // user.
         if (resultSplit.length == 1) {
            display.append(resultString);
         } else {
            for (int i = 1; i < resultSplit.length; i++) {
               display.append(resultSplit[i]).append(" ");
            }
         }

         OkDialog.getInstance(evaClient).showDialog(null, null, 1, title, "Fehler", "<html>" + display.toString() + "</html>");
         logger.log(Level.WARNING, "Fehler: " + display.toString());
      }
   }

   /**
    * Setzen des Fokus
    */
   void setFocus() {
      // Called from the focus handler, so keyboard input reaches the table's key listener.
      tNFDMData.requestFocus();
   }

   /**
    * Öffnet die html-Datei in einem Browser
    *
    * @param zeile   Zeile der auszuwählenden Datei
    * @param tModel  Tabellendatenmodel
    */
   void showFile(int zeile, DefaultTableModel tModel) {
      String patientennummer = String.valueOf(evaClient.getPatientID());
      // Date and time from columns 1 and 2 are the record key. Colons in the time are replaced by
      // dashes for the file name.
      String date = (String) tModel.getValueAt(zeile, 1);
      String time = (String) tModel.getValueAt(zeile, 2);
      String timeDash = time.replaceAll(":", "-");
      String state = (String) tModel.getValueAt(zeile, 3);

      /*
       * Abfrage, wie viele Anteile es gibt Achtung: Die Anzahl der Anteile sagt nicht aus, ob es die korrekte Anzahl
       * ist.
       */
      int limit = Database.getLimitNFD(evaConnector, uci, logger, patientennummer, date, time);
      StringBuilder base64Input = Database.getBase64NFD(evaConnector, uci, logger, patientennummer, date, time, limit);

      // With no stored parts no HTML file is written; an existing file from an earlier view can
      // still be opened below.
      if (base64Input.length() != 0) {
         byte[] xmlBytes;

         try {
            // Base64-Dokument bekommen und dekodieren
            xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName("UTF-8")));
            String xmlString = new String(xmlBytes, Charset.forName("UTF-8"));

            // Java Dokument zum Deserialisieren
            Document dom = Database.parseXMLString(logger, xmlString);

            // prettyprinten
            String htmlFilename = Database.getHTMLFilename(evaClient, patientennummer, date, timeDash);
            Mappings.prettyHTMLSave(logger, dom, htmlFilename, EmergencyConstants.NFD.getValue());
         } catch (IOException | TransformerException ex) {
            logger.log(Level.SEVERE, "Datei konnte nicht gelesen werden", ex);
         }
      }

      // The path of the file to open is built separately here and has to match the name used when
      // the file was written.
      File testFile = new File("");
      String sep = File.separator;
      // Basispfad abhängig davon, ob aus der IDE gestartet wurde
      Object[] argumente = new Object[]{!evaClient.isStartFromIde() ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep : Mappings.correctPath(
            testFile.getAbsolutePath()), "NFDM" + sep + "NFD" + sep, uci.toUpperCase() + sep, patientennummer, date, timeDash,
            Extension.forHTML()};
      // Beispielpfad: <PatientenNummer>_<yyyy-MM-dd>_<HH-MM-SS><Erweiterung>
      String filePath = MessageFormat.format("{0}{1}{2}{3}_{4}_{5}{6}", argumente); //$NON-NLS-1$
      File file = new File(filePath);

      Browser browser = new Browser(logger);

      // prüfen, ob vorhanden
      if (file.exists()) {
         // replace backslashes with slashes
         file = new File(file.getAbsolutePath().replaceAll("\\\\", "/")); //$NON-NLS-1$ //$NON-NLS-2$
         browser.setFile(file);
         browser.execute();
      } else {
         // A missing file is only logged, and no dialog tells the user that nothing opened.
         logger.log(Level.WARNING, MessageFormat.format("Das System kann die Datei nicht finden: {0}", filePath)); //$NON-NLS-1$
      }
   }

   /**
    * Ein ausgewählter Notfalldatensatz wird zur ePA hochgeladen.
    */
   public void uploadNotfalldatensatzToEPA() {
      // Without an active ePA license, or without a selected row, the method returns silently.
      if (Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA)) {
         int selectedRow = tNFDMData.getSelectedRow();
         if (selectedRow == -1) {
            return;
         }
         // Passes the record type together with the selected row's date and time as strings; the
         // upload helper looks up the record from these.
         de.dalredor.EVAClient.module.notfall.tools.Database.uploadRecordToEPA(evaClient, EmergencyConstants.NFD,
                 tNFDMData.getValueAt(selectedRow, 1).toString(),
                 tNFDMData.getValueAt(selectedRow, 2).toString());
      }
   }

   /**
    * Der Editor wird mit den Daten eines Eintrags geöffnet.
    *
    * @param initialDate Initial date index
    * @param initialTime Initial time index
    */
   public void openNotfalldatensatz(String initialDate, String initialTime) {
      // Finde relevante Tabellen-Zeile
      int row = this.tNFDMData.getModel().getRowCount() - 1;
      for (int i = 0; i < this.tNFDMData.getModel().getRowCount(); ++i) {
         // Both columns must match with equals, so the arguments must be in the same text form as
         // the table cells.
         if (this.tNFDMData.getModel().getValueAt(i, 1).equals(initialDate) && this.tNFDMData.getModel().getValueAt(i, 2).equals(initialTime)) {
            row = i;
            break;
         }
      }

      String rowContent = evaClient.getPatientID() + "^" + this.tNFDMData.getModel().getValueAt(row, 1) + "^" + this.tNFDMData.getModel().getValueAt(row, 2);
      // Same steps as the "e" key: store the key and EIO in the database, then start the editor
      // plugin.
      Database.storeNFDInformation(evaConnector, logger, uci, Integer.toString(evaClient.getEIO()), rowContent);

      evaClient.startPlugin("EmergencyEditorDataProfileManagement", false);
      // Reports the 1-based row number and the time of the record that was opened.
      updateLogger(MessageFormat.format("Tabelleneintrag {0} wurde um {1} editiert", row + 1, this.tNFDMData.getModel().getValueAt(row, 2)));
      TILogEva.logInEvaLogger(evaClient, "INFO", "Es wurde ein NFD-Datensatz editiert und gespeichert.", "NFD");
   }

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JScrollPane jScrollPane2;
   /**
    * The record table; model columns 1 and 2 are read by every action as the record key.
    */
   private javax.swing.JTable tNFDMData;
   /**
    * Info field under the table; updateLogger replaces its whole text.
    */
   private javax.swing.JTextArea taLogger;
   // End of variables declaration//GEN-END:variables
}
