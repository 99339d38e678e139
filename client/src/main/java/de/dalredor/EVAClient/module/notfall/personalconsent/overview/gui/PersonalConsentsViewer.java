/*
 * Shows the current patient's DPE records as a read-only table, with a log text area below it, and
 * runs the record actions from that table. The constructor stores the client, connector and UCI,
 * builds the components and installs the listeners; then initComponents2 deletes the trash and
 * calls getData, which runs GetData^TIVER06 and passes the parsed rows to insertInTable. Every
 * time the panel gains focus, the table is cleared and loaded again. Keys, a popup menu and a
 * hand-detected double click choose among deleting, showing as HTML in a browser, editing,
 * history, EPA upload and writing to an EGK. A write runs in a SwingWorker shown by a
 * ProgressDialog, and its result is then shown and recorded before the table is reloaded. The
 * static instance, client and logger are overwritten by each new viewer and shared with the
 * listeners and WriteDPERecord.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.overview.gui;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.notfall.personalconsent.editor.helper.PersonalGlobal;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.PersonalConsents;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.personalconsent.record_actions.WriteDPERecord;
import de.dalredor.EVAClient.module.notfall.tools.Browser;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstants;
import de.dalredor.EVAClient.module.notfall.tools.Extension;
import de.dalredor.EVAClient.module.notfall.tools.Mappings;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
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
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;

/**
 * Provides a table showing a list of each existing DPE document. <br>
 * Implemented actions on the table: <br>
 * 1. the table is getting higlighted if the mouse pointer is moved <br>
 * 2. the table could be scrolled with the cursors and a keystroke brings up the
 * menu/actions. <br>
 * 3. Popupmenu with the right mouse button. <br>
 * 4. when double clicking an entry, the selected DPE document is displayed in a
 * browser.
 */
public final class PersonalConsentsViewer extends javax.swing.JPanel {

  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  /**
   * One row per record. The patient ID plus the date (column 1) and time (column 2) form the
   * record key used by every Database call; column 0 is only a running number.
   */
  private javax.swing.JTable tDPEData;
  /**
   * Message log under the table; updateLogger inserts at offset 0, so the newest message is always
   * on top.
   */
  private javax.swing.JTextArea taLogger;

  private static final long serialVersionUID = 1L;
  /**
   * Set by every constructor call, so getInstance, the 'r' key and the write callbacks always act
   * on the most recently created viewer.
   */
  private static PersonalConsentsViewer instance;
  /**
   * Static like instance, so the last constructed viewer's client and logger are also the ones the
   * earlier listeners use.
   */
  private static EVAClientInterface evaClient;
  private static Logger logger;
  /**
   * Namespace passed with every executeCommand call; in upper case it also forms one folder level
   * of the HTML path built by showFile.
   */
  private final String uci;
  private final EVAConnector evaConnector;
  private static float skalierung;

  
		 /**
		 * Creates new form PersonalConsentsViewer.
		 * 
		 * @param personalConsents the manager of the JPanel
         * @param client the EVA client
         * @param connector the connection to server
         */
	public PersonalConsentsViewer(PersonalConsents personalConsents, EVAClientInterface client, EVAConnector connector) {
		// These assignments must come before initComponents2, which ends by calling getData and
		// therefore needs evaClient, logger, evaConnector and uci already set.
		instance = this;
		evaClient = client;
		logger = evaClient.getLogger();
		evaConnector = evaClient.getEVAConnector();
		uci = evaClient.getUCI();
		// initComponents must run first because initComponents2 configures tDPEData, which is
		// created there.
		initComponents();
		initComponents2();
    TILogEva.setLogger(logger);
	}

  
	  /**
	   * @return the instance
	   */
	  public static PersonalConsentsViewer getInstance() {
	    // Returns null until the first viewer is constructed.
	    return instance;
	  }
	  
  	/**
     * Creates the panel
     */
    private void initComponents() {
    	
        jScrollPane1 = new javax.swing.JScrollPane();
        tDPEData = new javax.swing.JTable();
        jScrollPane2 = new javax.swing.JScrollPane();
        taLogger = new javax.swing.JTextArea();

        // Starts with no rows and four headers; rows are only added by insertInTable and removed
        // by clearData or the delete key.
        tDPEData.setModel(
        		new javax.swing.table.DefaultTableModel(
        				new Object[][] {},
        				new String[] { "ID", "Datum", "Uhrzeit", "Rechte" }) {
					
	            // One entry per column header, indexed by columnIndex; all are false, so no cell
	            // can ever enter edit mode.
	            boolean[] canEdit = new boolean[] {
	                false, false, false, false
	            };

	            @Override
	            public boolean isCellEditable(int rowIndex, int columnIndex) {
	                return canEdit[columnIndex];
	            }
	            });
        jScrollPane1.setViewportView(tDPEData);
        taLogger.setEditable(false);
        taLogger.setColumns(20);
        taLogger.setLineWrap(true);
        taLogger.setRows(5);
        jScrollPane2.setViewportView(taLogger);
        
        // Horizontally both scroll panes fill the width, with the table preferring 634 pixels.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 634, Short.MAX_VALUE)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        // Vertically the table takes all extra space, while the log keeps a fixed 105 pixel height
        // below an 18 pixel gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 571, Short.MAX_VALUE)
                    .addGap(18, 18, 18)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

    }

  
  	/**
     * Further customization of the table(s) <br>
     * <br>
     * 1. Rendering of the table. <br>
     * 2. Custom MouseListener on the table <br>
     * a) double click on an entry to display the document. <br>
     * b) right mouse button -> Popup Menu <br>
     * 3. Custom MouseMotionListener on the table for Highlighting line <br>
     * 4. Shortcuts on the table for the document actions <br>
     * 5. Reloading the table when the panel gets focus
     */
    private void initComponents2() {
        // Doubles whatever row height the look and feel gave the table by default.
        tDPEData.setRowHeight( 2 * tDPEData.getRowHeight());
        // The actions read only getSelectedRow, so a single selection is all they can use.
        tDPEData.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION); // Marking only one row
        tDPEData.setSelectionBackground(EVAClient.abasoftRot);
        tDPEData.setSelectionForeground(Color.WHITE);
        
        	// Registered for Object.class, which covers every column because DefaultTableModel
        	// reports Object as the class of each column.
        	tDPEData.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

	        	@Override
            	public Component getTableCellRendererComponent(JTable table, 
            			Object value, boolean isSelected, boolean cellHasFocus, int row, int column ){
            		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);
            		// Removing the border drops the focus frame the default renderer draws on the
            		// focused cell, so the whole selected row looks the same.
            		label.setBorder(null);
                    return label;
                }
        	});
            
            tDPEData.addMouseListener(new MouseAdapter() {

            // Double clicks are detected by hand. The first left click sets this flag. A second
            // left click within 500 ms opens the row under the pointer. Each first click starts a
            // new daemon java.util.Timer, which has the event dispatch thread clear the flag
            // unless a newer first click came since.
            boolean isAlreadyClickedOnce = false;
            Timer pendingTimer;
			/**
			 * double click an entry of the table calling the method showFile(selektierteZeile) to retrieve the HTML document
			 */
            DefaultTableModel t = (DefaultTableModel) tDPEData.getModel();

            @Override
            public void mouseClicked(MouseEvent me) {

              // The popup is built and shown after the current event finishes, at the click
              // position in table coordinates.
              if (SwingUtilities.isRightMouseButton(me)) {
                SwingUtilities.invokeLater(() -> {
                  PersonalConsentsDocumentActions myPopup = new PersonalConsentsDocumentActions(evaClient, tDPEData);
                  myPopup.show(tDPEData, me.getX(), me.getY());
                });
              } else if (SwingUtilities.isLeftMouseButton(me)) {

                if (isAlreadyClickedOnce) {
                  isAlreadyClickedOnce = false;
                  // The second click may land on another row than the first; rowAtPoint returns -1
                  // below the last row, which showFile rejects.
                  int zeile = tDPEData.rowAtPoint(me.getPoint());
                  showFile(zeile, t);
                } else {
                  isAlreadyClickedOnce = true;
                  Timer t = new Timer("doubleclicked", true);
                  pendingTimer = t;
                  t.schedule(new TimerTask() {
                    public void run() {
                      // Cancelling inside its own task ends the timer thread after this single
                      // run, so no timer thread outlives its 500 ms.
                      t.cancel();
                      SwingUtilities.invokeLater(() -> {
                        // The flag is only reset on the event dispatch thread. Example: a click at
                        // 0 ms starts timer A; a click at 300 ms opens the file; a click at 450 ms
                        // sets the flag and makes B pending; A's reset at 500 ms is skipped, and B
                        // clears the flag at 950 ms.
                        if (pendingTimer == t) {
                          isAlreadyClickedOnce = false;
                        }
                      });
                    }
                  }, 500);
                }
              }
            }
          });
            
			/**
			* Selects the row under the mouse pointer
			*/
        	tDPEData.addMouseMotionListener(new MouseMotionAdapter() {
		        public void mouseMoved(MouseEvent me) {
		            // Hover drives the selection, so the key actions and the popup work on the row
		            // under the pointer.
		            int newSelektierteZeile = tDPEData.rowAtPoint(me.getPoint());
		            tDPEData.clearSelection();
		            tDPEData.setRowSelectionInterval(newSelektierteZeile, newSelektierteZeile);
        		}
        	});
			/**
			* Action on PersonalTable depending on what key is pressed
			*/
          tDPEData.addKeyListener(new KeyAdapter() {
              public void keyTyped(KeyEvent keyTyped) {
                  //Edit "e"; History "h"; Delete "l"; Show "m"; Upload to EPA "p"; Refresh "r"; Write to EGK "w"
			      super.keyTyped(keyTyped);
			      // Only lowercase characters match a case. Every row-bound case checks for -1 (no
			      // selection) itself, except 'p', whose check is in uploadDPEToEPA, and 'r',
			      // which needs no row.
			      int selektierteZeile = tDPEData.getSelectedRow();
			      String patientennummer = String.valueOf(evaClient.getPatientID());
			      String eio;
			      DefaultTableModel t = (DefaultTableModel) tDPEData.getModel();
			      switch (keyTyped.getKeyChar()) {
			        case 'l':
			          if (selektierteZeile != -1) {
			            // Key format is patient ID, date and time joined by "^"; the same
			            // three-part key is built for edit and write.
			            StringBuilder info = new StringBuilder();
			            info.append(patientennummer)
			                    .append("^")
			                    .append(t.getValueAt(selektierteZeile, 1))
			                    .append("^")
			                    .append(t.getValueAt(selektierteZeile, 2));

			            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
			                    null, null, "TIClient", "L\u00f6sche Pers\u00f6nliche Erkl\u00e4rung",
			                    "M\u00f6chten Sie den ausgew\u00e4hlten DPE-Datensatz l\u00f6schen?", "1",
			                    true, "");

			            // Only the answer "2" deletes; any other answer leaves the row, the server
			            // record and the HTML file untouched.
			            if (answer.equals("2")) {
			              // The row leaves the view before the server record and the local HTML
			              // file are deleted. No reload follows, so later rows keep their old
			              // numbers in column 0 until the next getData.
			              t.removeRow(selektierteZeile);
			              Database.deleteDS(evaConnector, uci, logger, info.toString());
			              Database.deleteHTMLFile(evaClient, info.toString());
			              TILogEva.logInEvaLogger(evaClient,"SEVERE","Es wurde ein DPE-Datensatz aus EVA gel\u00f6scht.", "DPE");
			            }
			          }
			          break;
			        case 'm':
			          if (selektierteZeile != -1) {
			            showFile(selektierteZeile, t);
			          }
			          break;
			        case 'e': // edit-method -> PersonalEditor
			          if (selektierteZeile != -1) {
			            StringBuilder info = new StringBuilder();
			            info.append(String.valueOf(evaClient.getPatientID()))
			                                .append("^").append(t.getValueAt(selektierteZeile, 1))
			                                .append("^").append(t.getValueAt(selektierteZeile, 2));

			            // The key and EIO are stored on the server before the PersonalEditor
			            // plugin starts, the same order openDPE uses.
			            eio = String.valueOf(evaClient.getEIO());

			            Database.storeDPEInformation(evaConnector, logger, uci, eio, info.toString());
                  evaClient.startPlugin("PersonalEditor", false);
			          }
			          break;
			      case 'r':
			        // Goes through getInstance, so it reloads the most recently created viewer.
			        PersonalConsentsViewer personalConsentsViewer = PersonalConsentsViewer.getInstance();
			        personalConsentsViewer.clearData();
			        personalConsentsViewer.getData();
			        break;
			      case 'h': // call history
			    	  if (selektierteZeile != -1) {
				        // The history is read on the event thread before invokeLater; the viewer
				        // is then built and shown with the finished list.
				        ArrayList<String> history = Database.getHistory(evaConnector, logger, uci,
				                patientennummer, (String) t.getValueAt(selektierteZeile, 1),
				                (String) t.getValueAt(selektierteZeile, 2));

				        SwingUtilities.invokeLater(() -> {
				          PersonalConsentsHistoryViewer viewer =
                  new PersonalConsentsHistoryViewer(evaClient);
				          viewer.setTextToContent(history);
				          viewer.setVisible(true);
				        });
			    	  }	        
				        break;
			      case 'w':
			    	if (selektierteZeile != -1) {
			        StringBuilder info = new StringBuilder();
			        info.append(String.valueOf(evaClient.getPatientID()))
			            .append("^").append(t.getValueAt(selektierteZeile, 1))
			            .append("^").append(t.getValueAt(selektierteZeile, 2));
			        // Both static setters are called before the WriteDPERecord is constructed,
			        // handing it this logger and the shared instance.
			        WriteDPERecord.setLogger(logger);
			        WriteDPERecord.setPersonalConsentsViewer(instance);
			        WriteDPERecord writeDPERecord =
			            new WriteDPERecord(evaClient, evaConnector, uci, info.toString());

			        boolean curlUsed = false;

			        // Reads a global flag. Only the reply "X" selects the curl path; any other
			        // reply, or a failed query (which shows an error dialog), leaves curlUsed
			        // false.
			        String cmd = "w $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"CURL\"))";
			        try {
			          curlUsed = evaConnector.executeCommand(uci, cmd).equals("X");
			        } catch (RemoteException | MumpsExecuteException ex) {
			          String message = "";
			          message = "Fehler bei Datenbankabfrage: " + ex.getMessage();
			          EvaOkDialog.getInstance(evaClient)
			              .showDialog(evaClient.getMainFrame(),
			                  null,
			                  2,
			                  "Notfalldaten",
			                  "Fehler bei Datenbankabfrage", message);
			        }

			        // Either prepare call returns 0 to go on; any other value ends the case
			        // without a worker or a dialog.
			        int requestPrepared;

			        if (curlUsed) {
			          requestPrepared = writeDPERecord.prepareWritingRequestCurl();
			        } else {
			          requestPrepared = writeDPERecord.prepareWritingRequest();
			        }

			        if (requestPrepared == 0) {

			          // The anonymous worker can capture only effectively final locals, and
			          // curlUsed is assigned again inside the try, so a final copy is made.
			          boolean curlUsedFinal = curlUsed;

			          SwingWorker<String, String> writeWorker = new SwingWorker<String, String>() {
			            @Override
			            protected String doInBackground() {
			              // Runs off the event thread: fires a "PROGRESS" property change with
			              // value 1, performs the blocking write, and returns the record's result
			              // string for done().
			              firePropertyChange("PROGRESS", null, 1);
			              if (curlUsedFinal) {
			                writeDPERecord.runInBackgroundCurl();
			              } else {
			                writeDPERecord.runInBackground();
			              }

			              return writeDPERecord.getResult();
			            }

			            @Override
			            protected void done() {
			              super.done();
			              try {
			                firePropertyChange("RESULT", null, null);
			                String writingResult = get();

			                // The curl result is only displayed. The other result is displayed and
			                // then passed with the row key to evalWrittenDocumentAction, which may
			                // update the history.
			                if (curlUsedFinal) {
			                  instance.displayResultCurl(writingResult,
			                      "Schreiben eines Datensatzes pers\u00f6nlicher Erkl\u00e4rungen");
			                } else {
			                  instance.displayWritingResult(writingResult);
			                  instance.evalWrittenDocumentAction(writingResult, info.toString());
			                }

			                // Reloads the table after either result so that a changed state
			                // becomes visible.
			                instance.clearData();
			                instance.getData();
			              } catch (ExecutionException | InterruptedException ex) {
			                logger.log(Level.SEVERE, "Beim Schreiben ist ein unerwarteter Fehler aufgetreten.", ex);
                      TILogEva.logInEvaLogger(evaClient, "SEVERE", "Beim Schreiben des DPE-Datensatzes ist ein unerwarteter Fehler aufgetreten", "DPE");
			              }
			            }
			          };
			          // The worker is not executed in this method; it is only handed to the
			          // dialog, whose showDialog is the last step.
			          ProgressDialog progressDialog =
			              new ProgressDialog(evaClient, writeWorker, instance,
			                  null, false, null, true,
			                  "Schreibvorgang auf EGK",
			                  "Eine Pers\u00f6nliche Ekl\u00e4rung wird momentan auf eine EGK geschrieben",
			                  "Bitte warten ...");
			          progressDialog.showDialog();
			          
			        }
			    	}
			    	break;
			      case 'p':
              // No selection check here; uploadDPEToEPA checks the license and the selection
              // itself.
              uploadDPEToEPA();
				      break;
			      default:
			        break;
			      }
			    }

          @Override
          public void keyPressed(KeyEvent keyPressed) {
            // F6 is handled in keyPressed because function keys produce no keyTyped event.
            super.keyPressed(keyPressed);
            int selektierteZeile = tDPEData.getSelectedRow();
            String patientennummer = String.valueOf(evaClient.getPatientID());
            DefaultTableModel t = (DefaultTableModel) tDPEData.getModel();
            
            if (keyPressed.getKeyCode() == KeyEvent.VK_F6) {
              // F6 opens the popup menu at the upper left corner of the table
              Point p = tDPEData.getBounds().getLocation();
              // Deferred like the right-click popup; p holds the table's bounds origin taken from
              // getBounds.
              SwingUtilities.invokeLater(() -> {
                PersonalConsentsDocumentActions myPopup =
                    new PersonalConsentsDocumentActions(evaClient, tDPEData);
                myPopup.show(tDPEData, p.x, p.y);
              });
            }
          }
        });

        /*
         * Set the focus to the table when the panel gets focus and request
         * the content of the table again
         */
        this.addFocusListener(new FocusAdapter() {
          // Every focus gain moves the focus into the table and reloads all rows, so data changed
          // elsewhere, such as in the editor plugin, shows up here.
          @Override
          public void focusGained(FocusEvent e) {
            setFocus();
            clearData();
            getData();
          }
        });
        // The trash is deleted once, when the viewer is constructed, before the first load.
        Database.deleteTrash(evaClient);
        this.getData();
      }

    	/**
    	 * Insert the returned values into the table in the second returned part of
    	 * GetData method. If a row is selected, the first row will be selected afterwards.
    	 *
    	 * @param returnTable values returned by the mumps routine GetData^TIVER06
    	 */
        private void insertInTable(String[] returnTable) {
            // Each token is split on the literal "$&" into date, time and state; tokens with fewer
            // than three parts are skipped. Column 0 is the row count plus one, so numbering
            // restarts at 1 after clearData. Example: "d$&t$&s" on an empty table adds the row
            // "1", "d", "t" and the mapped state of "s".
            DefaultTableModel dpeModel = (DefaultTableModel) tDPEData.getModel();
            for (String value : returnTable) {
            String[] entry = value.split("\\$\\&");
            ArrayList<String> entryArray = new ArrayList<>();
            if (entry.length >= 3) {
                String id = String.valueOf(dpeModel.getRowCount() + 1);
                String datum = entry[0];
                String timestamp = entry[1];
                String state = entry[2];
                entryArray.add(id);
                entryArray.add(datum);
                entryArray.add(timestamp);
                entryArray.add(Mappings.mapState(state));
                dpeModel.addRow(entryArray.toArray());
                logger.log(Level.FINEST, "Es wurde ein Eintrag in die Tabelle eingef\u00fcgt");
            }
        }

        // If a row was already selected, the selection moves to the first row; with no selection,
        // nothing is selected.
        int selectedRow = tDPEData.getSelectedRow();
        if (selectedRow != -1) {
            tDPEData.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Removes all rows from the table so that the list is empty
     */
    public void clearData(){
        logger.log(Level.FINEST,"PersonalConsentsPanel clearData");
        DefaultTableModel tableModel = (DefaultTableModel) tDPEData.getModel();
        // Removes from the last row down so that the indices of the rows still to be removed do
        // not shift.
        int rowCount = tableModel.getRowCount()-1;
        for(int row = rowCount; row >= 0; row--){
            tableModel.removeRow(row);
        }
    }

    /**
      * Request the mumps values for the table and then insert the values into the
     * table.
     */
    public void getData() {
        logger.log(Level.FINEST, "PersonalConsentsPanel getData");
        Long patientennummer = evaClient.getPatientID();

        // The reply holds one token per record, separated by "^". Example: "a$&b$&c^d$&e$&f" gives
        // two tokens and therefore two rows.
        String anweisung = "W $$GetData^TIVER06(" + patientennummer + ")";
        try {
          String ergebnis = evaConnector.executeCommand(uci, anweisung);
          if (!ergebnis.isEmpty()) {
            String[] token = ergebnis.split("\\^");
            insertInTable(token);
          } else {
            logger.log(Level.FINEST, "Es wurden keine Datens\u00e4tze zu aktuellem Patienten gefunden");  
          }
        } catch (MumpsExecuteException | RemoteException ex) {
          // Errors are only logged; the table keeps whatever rows it had, which is none after
          // clearData.
          logger.log(Level.SEVERE, "Fehler bei der Ausf\u00fchrung eines M-Befehls", ex);
        }
    }

  	/**
  	 * Moves the focus to the table.
  	 */
    void setFocus(){
    	tDPEData.requestFocus();
    }

    /**
     * Builds the HTML document and call the default browser to display the
     * file.
     *
     * @param selektierteZeile number of selected row.
     * @param t data model of table.
     */
    void showFile(int selektierteZeile, DefaultTableModel t) {
        // Covers -1 from rowAtPoint or getSelectedRow.
        if (selektierteZeile < 0) {
            return;
        }
        File file;
        String ordnerEVAExt;

        String patientennummer = String.valueOf(evaClient.getPatientID());
        String datum = (String) t.getValueAt(selektierteZeile, 1);
        String zeitNormal = (String) t.getValueAt(selektierteZeile, 2);
        // Colons become hyphens for the file name only, e.g. "10:15" becomes "10-15"; the Database
        // calls still get the original time.
        String zeit = zeitNormal.replaceAll(":", "-");
        String state = (String) t.getValueAt(selektierteZeile, 3);
        StringBuilder decodedBase64DPEString;

        // The count from getLimitDPE tells getBase64DPE how much to fetch for this date and time.
        int anzahl = Database.getLimitDPE(evaConnector, uci, logger, patientennummer, datum, zeitNormal);
        decodedBase64DPEString = Database.getBase64DPE(evaConnector, uci, logger, patientennummer, datum, zeitNormal,
                anzahl);

        // With an empty result no HTML is generated, but the method still tries to open a file
        // left from an earlier call.
        if (decodedBase64DPEString.length() != 0) {
            try {
                // Base64 text is ASCII, so the first conversion keeps it intact; the decoded bytes
                // are then read as ISO-8859-15 before the XML is parsed.
                byte[] byteArray = Base64.getDecoder().decode(decodedBase64DPEString.toString()
                        .getBytes(Charset.forName("ISO-8859-15")));
                String dpeString = new String(byteArray, Charset.forName("ISO-8859-15"));
                Document dom = Database.parseXMLString(logger, dpeString);
                // prettyHTMLSave writes the transformed document to this path; a read or transform
                // error is only logged.
                ordnerEVAExt = Database.getHTMLFilename(evaClient, patientennummer, datum, zeit);
                Mappings.prettyHTMLSave(logger, dom, ordnerEVAExt, EmergencyConstants.DPE.getValue());
            } catch (IOException | TransformerException ex) {
                logger.log(Level.SEVERE, "Datei konnte nicht gelesen werden", ex);
            }

        }

        // The absolute path of an empty File is the working directory; it is used as the base only
        // when the client was started from the IDE.
        file = new File("");
        String sep = File.separator;
        Object[] argumente = {
                (!evaClient.isStartFromIde())
                        ? evaClient.getPathToEvaextEio() + sep + "PROG" + sep + "TICLIENT" + sep
                        : Mappings.correctPath(file.getAbsolutePath()),
                Database.getDPEFolder(sep), uci.toUpperCase() + sep,
                patientennummer, datum, zeit, Extension.forHTML()
        };

        // Concatenates base, DPE folder, upper-case UCI plus separator, then patient, date and
        // time joined by underscores, then the extension, e.g.
        // {base}{folder}{UCI}/{patient}_{date}_{10-15}{extension}.
        String filePath = MessageFormat.format("{0}{1}{2}{3}_{4}_{5}{6}", argumente);

        file = new File(filePath);
        Browser browser = new Browser(logger);
        if (file.exists()) {
            // Backslashes are turned into forward slashes before the file is handed to the
            // browser.
            file = new File(file.getAbsolutePath().replaceAll("\\\\", "/"));
            browser.setFile(file);
            browser.execute();
        } else {
            // A missing file is only logged, so the user gets no visible message.
            logger.log(Level.WARNING, MessageFormat.format("Das System kann die Datei nicht finden: {0}", filePath));
        }
    }

    /**
     * Each event or error message will be displayed in the JTextArea.
     *
     * @param meldung The entered message.
     */
    public void updateLogger(String meldung) {
        // Inserting at offset 0 puts each message above the older ones.
        taLogger.insert(MessageFormat.format("{0}{1}", meldung, "\n"), 0);
    }

  /**
   * Splits on "&" and needs exactly two parts, otherwise it returns "". "KERROR&text" gives
   * "text", and "OK&x" gives the prefix followed by "OK".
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
   * The number of "&" parts chooses the layout: two parts switch on the code, four parts show an
   * error code and text, and any other count shows a generic error. String.split drops trailing
   * empty strings, so "OK&" yields one part and lands in that generic branch.
   */
  public void displayWritingResult(String writingResult) {
    String[] splittedWrittenRecord = writingResult.split("&");
    if (splittedWrittenRecord.length == 2) {
      switch (splittedWrittenRecord[0]) {
        case "OK":
          // Only this OK case passes 0 as the dialog's third argument; every other branch passes
          // 1.
          OkDialog.getInstance(evaClient)
              .showDialog(
                  null,
                  null,
                  0,
                  "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
                  "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
                  String.format("<html><div style='color: black;'>"
                          + "<h2>Ergebnis des Schreibprozesses:</h2>"
                          + "<p style='color: darkgreen;'>%s</p>"
                          + "</div></html>",
                      splittedWrittenRecord[0]));
          TILogEva.logInEvaLogger(evaClient, "INFO", "Ergebnis des DPE-Schreibprozesses: " + splittedWrittenRecord[0], "DPE");
          break;
        // A reply of "NOKVNR" asks for the patient's EGK, using the patient name from the client
        // in both the dialog and the log.
        case "NOKVNR":
          OkDialog.getInstance(evaClient)
              .showDialog(
                  null,
                  null,
                  1,
                  "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
                  "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
                  String.format("<html><div style='color: black;'>"
                          + "<h2>Fehler:</h2>"
                          + "<p>%s</p>"
                          + "</div><div>"
                          + "<h2 style='color:black;'>Meldung:</h2>"
                          + "<p style='color: red;'>%s</p>"
                          + "</div></html>",
                      splittedWrittenRecord[0],
                      "Bitte die EGK f\u00fcr " + evaClient.getPatientName() + " einstecken"));
          TILogEva.logInEvaLogger(evaClient, "WARNING", "DPE-Schreibvorgang: Bitte die EGK f\u00fcr " + evaClient.getPatientName() + " einstecken", "DPE");
          break;
        case "REQUEST_SMCB":
          OkDialog.getInstance(evaClient)
              .showDialog(
                  null,
                  null,
                  1,
                  "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
                  "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
                  String.format("<html><div style='color: black;'>"
                          + "<h2>Fehler:</h2>"
                          + "<p>%s</p>"
                          + "</div><div>"
                          + "<h2 style='color:black;'>Meldung:</h2>"
                          + "<p style='color: red;'>%s</p>"
                          + "</div></html>",
                      splittedWrittenRecord[0],
                      "Bitte die SMCB einstecken"));
          TILogEva.logInEvaLogger(evaClient, "WARNING", "DPE-Schreibvorgang: Bitte die SMCB einstecken", "DPE");
          break;
        // Any other two-part code is shown with a hint to check the TI service log files and is
        // logged at SEVERE with the full reply.
        default:
          OkDialog.getInstance(evaClient)
              .showDialog(
                  null,
                  null,
                  1,
                  "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
                  "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
                  String.format("<html><div style='color: black;'>"
                          + "<h2>Fehler:</h2>"
                          + "<p>%s</p>"
                          + "</div><div>"
                          + "<h2 style='color:black;'>Meldung:</h2>"
                          + "<p style='color: red;'>%s</p>"
                          + "</div></html>",
                      splittedWrittenRecord[0],
                      "Unerwarteter Fehler: Bitte \u00fcberpr\u00fcfen Sie die Logdateien des TI-Dienstes."));
          logger.log(Level.SEVERE, "DPE-Schreibvorgang: Unerwarteter Fehler: " + writingResult);
          TILogEva.logInEvaLogger(evaClient, "WARNING", "DPE-Schreibvorgang: Unerwarteter Fehler: " + splittedWrittenRecord[0], "DPE");
          break;
      }
    } else if (splittedWrittenRecord.length == 4) {
      // With four parts and "ERROR" in the first part, parts 1 and 2 are shown as code and text;
      // part 3 is never shown.
      if (splittedWrittenRecord[0].contains("ERROR")) {
        OkDialog.getInstance(evaClient)
            .showDialog(
                null,
                null,
                1,
                "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
                "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
                String.format("<html><div style='color: black;'>"
                        + "<h2>Fehler:</h2>"
                        + "<p>%s</p>"
                        + "</div><div>"
                        + "<h2 style='color:black;'>Meldung:</h2>"
                        + "<p style='color: red;'>%s</p>"
                        + "</div></html>",
                    splittedWrittenRecord[1],
                    splittedWrittenRecord[2]));
        TILogEva.logInEvaLogger(evaClient, "SEVERE", String.format("Code: %s  Fehlertext: %s", splittedWrittenRecord[1], splittedWrittenRecord[2]), "DPE");
      } else {
        // Otherwise parts 0 and 1 are joined as the result, and part 2 is shown as the message.
        OkDialog.getInstance(evaClient)
            .showDialog(
                null,
                null,
                1,
                "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
                "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
                String.format("<html><div style='color: black;'>"
                        + "<h2>Ergebnis:</h2>"
                        + "<p>%s</p>"
                        + "</div><div>"
                        + "<h2 style='color:black;'>Meldung:</h2>"
                        + "<p style='color: red;'>%s</p>"
                        + "</div></html>",
                    splittedWrittenRecord[0]
                    + " "
                    + splittedWrittenRecord[1],
                    splittedWrittenRecord[2]));
        logger.log(Level.SEVERE, "DPE-Schreibvorgang: Unerwarteter Fehler: " + writingResult);
        TILogEva.logInEvaLogger(evaClient, "WARNING", "DPE-Schreibvorgang: Unerwarteter Fehler: " + splittedWrittenRecord[0]
        + " "
        + splittedWrittenRecord[1]
        + " "
        + splittedWrittenRecord[2], "DPE");
      }
    } else {
      OkDialog.getInstance(evaClient)
          .showDialog(
              null,
              null,
              1,
              "Resultat des Schreibens einer Pers\u00f6nlichen Erkl\u00e4rung auf eine EGK",
              "Schreibvorgang Pers\u00f6nliche Erkl\u00e4rung",
              String.format("<html><div style='color: black;'>"
                      + "<h2>Fehler:</h2>"
                      + "<p>%s</p>"
                      + "</div><div>"
                      + "<h2 style='color:black;'>Meldung:</h2>"
                      + "<p style='color: red;'>%s</p>"
                      + "</div></html>",
                  "Unerwartete R\u00fcckgabe",
                  "Bitte \u00fcberpr\u00fcfen Sie die Logdateien des TI-Dienstes"));
      logger.log(Level.SEVERE, "DPE-Schreibvorgang: Unerwartete R\u00fcckgabe des TI-Dienstes: " + writingResult);
      TILogEva.logInEvaLogger(evaClient, "WARNING", "DPE-Schreibvorgang: Unerwartete R\u00fcckgabe", "DPE");
    }
  }

  /**
   * Evaluates the return value of writing-method.
   *
   * @param newRecord return value of writing method.
   * @param content the row data of the entry
   */
  public void evalWrittenDocumentAction(String newRecord, String content) {
    logger.log(Level.FINEST, "PersonalConsentsViewer evalWrittenDocumentAction");
    // Each check logs its reason and returns, so only a result starting with "OK&" goes on. An
    // empty result, "REQUEST_SMCB…", "KERROR…" or any other prefix changes nothing on the server.
    if (newRecord.isEmpty()) {
      updateLogger("Es wurde kein DPE-Datensatz auf die Karte gespeichert, da keine R\u00fcckmeldung erfolgt ist");
      return;
    }

    if (newRecord.startsWith("REQUEST_SMCB")) {
        updateLogger(
                "Es wurde kein DPE-Datensatz auf die Karte gespeichert, da kein Praxisausweis gesteckt war.");
        return;
      }
      
      if (newRecord.startsWith("KERROR")) {
        updateLogger(
            "Es wurde kein DPE-Datensatz auf die Karte gespeichert, da der Konnektor einen Fehler meldete.");
        return;
      }

      if (!newRecord.startsWith("OK&")) {
        updateLogger(
            "Es wurde kein DPE-Datensatz auf die Karte gespeichert, da ein Fehler aufgetreten ist.");
        return;
      }
      
      // Logs what formatLoggingMessageOfWritingAction gives, which is "" unless the result has
      // exactly two "&" parts.
      updateLogger(formatLoggingMessageOfWritingAction(newRecord));

      // A result starting with "OK&" that contains "ERROR" anywhere is logged but does not update
      // the history or the records.
      if (!newRecord.contains("ERROR")) {

      // content is the patient^date^time key built by the 'w' case, so it always splits into three
      // parts.
      String[] rowContent = content.split("\\^");
      String patientNumber = rowContent[0];
      String lastUpdate = rowContent[1];
      String lastTime = rowContent[2];

      String currentDate = NotfallZeit.getLastUpdateDate();
      String currentTime = NotfallZeit.getLastUpdateTime();
      // The time is passed in converted M form here, while PersonalGlobal below gets the
      // unconverted time.
      Database.updateHistoryAndRecords(evaConnector, logger, uci, patientNumber, lastUpdate, lastTime,
              currentDate, NotfallZeit.convertToMumps(currentTime));

        
        // The static date and time are set before the PersonalGlobal instance is created and used
        // for the history entry and state.
        PersonalGlobal.setDatumString(currentDate);
        PersonalGlobal.setTimeString(currentTime);

        PersonalGlobal personalGlobal = new PersonalGlobal(evaClient, evaConnector);
        personalGlobal.addHistoryEntry("geschrieben");
        // The state is set to 1 after the "geschrieben" history entry is added.
        personalGlobal.setState(1);
      
      }

  }

  /**
   * Displays the result of the writing process via CURL.
   *
   * @param resultString Result of writing process.
   * @param title Title of the result window.
   */
  public void displayResultCurl(String resultString, String title) {
    StringBuilder display = new StringBuilder();

    // A prefix of "0>>>>" means success, and the rest is shown, e.g. "0>>>>done" shows "done".
    if (resultString.startsWith("0>>>>")) {
      display.append(resultString.substring(5));
      OkDialog.getInstance(evaClient).showDialog(
          null, null, 0,
          title,
          "Ergebnis", display.toString());
    } else {
      // Otherwise the part before the first ">>" is dropped and the rest is joined with spaces,
      // e.g. "7>>a>>b" shows "a b ". A string with no ">>" is shown whole.
      String[] resultSplit = resultString.split(">>");

      if (resultSplit.length == 1) {
        display.append(resultString);
      } else {
        for (int i = 1; i < resultSplit.length; i++) {
          display.append(resultSplit[i])
              .append(" ");
        }
      }

      OkDialog.getInstance(evaClient).showDialog(
          null, null, 1,
          title,
          "Fehler", "<html>" + display.toString() + "</html>");
      logger.log(Level.WARNING, "Fehler: " + display.toString());
    }
  }
  
  /**
   * Uploads the selected DPE record to the electronic patient record if the EPA license is active.
   */
  public void uploadDPEToEPA() {
    // Without an active EPA license, or with no row selected, the method returns silently.
    if (Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA)) {
      if (tDPEData.getSelectedRow() == -1) {
        return;
      }
      // Fully qualified because the imported Database class of the overview package has the same
      // simple name.
      de.dalredor.EVAClient.module.notfall.tools.Database.uploadRecordToEPA(evaClient,
              EmergencyConstants.DPE,
              tDPEData.getValueAt(tDPEData.getSelectedRow(),1).toString(),
              tDPEData.getValueAt(tDPEData.getSelectedRow(),2).toString());  
    }
  }
  
  /**
   * Stores the DPE record with the requested date and time from the table of 
   * panel PersonalConsentsViewer and opens it in the PersonalEditor.
   * 
   * @param initialDate Date of record, which is displayed in the table of panel PersonalConsentsViewer.
   * @param initialTime Time of record, which is displayed in the table of panel PersonalConsentsViewer.
   */
  public void openDPE(String initialDate, String initialTime) {
    // Falls back to the last row when no row matches; the loop stops at the first row whose date
    // and time both equal the arguments.
    int row = tDPEData.getModel().getRowCount() - 1;
    for (int i = 0; i < tDPEData.getModel().getRowCount(); i++) {
      if (tDPEData.getModel().getValueAt(i, 1).equals(initialDate) 
              && tDPEData.getModel().getValueAt(i, 2).equals(initialTime)) {
          row = i;
          break;
      }
    }
    String rowContent = evaClient.getPatientID() + "^"
            + tDPEData.getModel().getValueAt(row, 1) + "^"
            + tDPEData.getModel().getValueAt(row, 2);
    Database.storeDPEInformation(evaConnector, logger, uci, Integer.toString(evaClient.getEIO()), rowContent);
    // row + 1 matches the number in column 0 as long as no row was deleted since the last load.
    updateLogger(MessageFormat.format("Tabelleneintrag {0} wurde um {1} editiert", row + 1, tDPEData.getModel().getValueAt(row, 2)));
    TILogEva.logInEvaLogger(evaClient, "INFO", "Es wurde ein DPE-Datensatz editiert und gespeichert.", "DPE");
    evaClient.startPlugin("PersonalEditor", false);
  }
}
