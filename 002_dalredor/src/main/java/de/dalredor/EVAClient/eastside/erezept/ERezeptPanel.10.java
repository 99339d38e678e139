package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private static final Icon icon = Icons.getImageIcon("16", "medical", "Prescription");
    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;
    private final Logger logger;
    private NavigationSortableTable sortableTable;
    private ERezeptTableModel tableModel;
    private JComboBox<String> typeComboBox;
    private String bsnr;

    private class AbortAction extends AbstractAction {
        public AbortAction() {
            putValue(Action.SHORT_DESCRIPTION, "ausgewählte eRezepte vom eRezept-Server löschen");
            putValue(Action.SMALL_ICON,  Icons.getSmallImageIcon("actions", "edit-delete"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String subtitle = "eRezepte löschen";
            String question;
            String type = (String) typeComboBox.getSelectedItem();
            if ("gesendete eRezepte".equals(type)) {
                question =  "Wollen Sie die ausgewählten eRezepte wirklich vom eRezept-Server löschen?";
            }
            else {
                question = "Wollen Sie die ausgewählten eRezepte wirklich löschen?";
            }
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eRezept", subtitle, question, "1", false, null);
            // Only the answer "2" confirms. Closing or cancelling the dialog gives any other value
            // and stops here.
            if(!"2".equals(answer)) { //The action was canceled
                return;
            }
            // The question is asked before the selection is checked, so with no selected row the
            // user confirms and nothing happens.
            int [] tableRows = sortableTable.getSelectedRows();
            if(tableRows.length <= 0) {
                return;
            }
            try {
                // A failed terminal write is only logged, and the deletion still goes on.
                evaClient.getTerminalPanel().getTerminalFrame().write("\u001bOy\u001bOy");
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Fehler beim Schreiben ins Terminal: " + ex.getMessage());
            }
            
            //get the workplaceId from the eRezept-Parameter
            String workplaceId = null;
            String separator = ";;"; //NON-NLS
            String cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))"; //NON-NLS
            try {
                workplaceId = connector.executeCommand(uci, cmd);
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, "Der Parameter zum Arbeitsplatz für das eRezept konnte nicht gelesen werden.");
            }
            // A failed read leaves workplaceId null. Null, blank and empty all fall back to the
            // client's EIO value.
            if (null == workplaceId || workplaceId.trim().isEmpty()) {
                workplaceId = String.valueOf(evaClient.getEIO());
            }
            
            int[] modelRows = new int[tableRows.length];
            
            // Only these two combo values lead to an action. For any other type nothing is sent to
            // the server after the terminal write.
            if ("gesendete eRezepte".equals(type)) {
                String backgroundParam = null;
                List <ERezept> selectedPrescriptions = new ArrayList<>();
                String smcbData = getSmcb(bsnr, workplaceId, subtitle, separator); //First step: get the SMC-B data
                // A null or empty reply is reported to the user, while a "-1000>>" reply, any
                // other prefix, or a bare "0>>>>" is cleared without a message. In every case the
                // deletion below still runs, with an empty string.
                if(smcbData == null) { //An error occurred
                    String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist null.";
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "eRezept", subtitle, message);
                    smcbData = "";
                }
                else if(smcbData.isEmpty()) { //An error occurred
                    String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist leer.";
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "eRezept", subtitle, message);
                    smcbData = "";
                }
                else if(smcbData.startsWith("-1000>>")) { //An error occurred
                    smcbData = "";
                }
                else if (!smcbData.startsWith("0>>>>")) {   //Without error the result starts with "0>>>>"
                    smcbData = "";
                }
                else if(smcbData.length()<=5) {
                    smcbData = "";
                }
                else {
                    // Without error the reply starts with "0>>>>", and only the text after these
                    // five characters is passed on, e.g. "0>>>>abc" becomes "abc".
                    smcbData = smcbData.substring(5);
                }
                
                for (int i = 0; i < tableRows.length; i++) {
                    // The table can be sorted, so view rows are mapped to model rows before
                    // reading the prescription. Using tableRows directly would pick the wrong
                    // eRezept.
                    modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                    ERezept eRezept = tableModel.getRezeptAt(modelRows[i]);
                    selectedPrescriptions.add(eRezept);
                }  
                
                //Next step: read the flag "deleteInBackground", i.e. if "X" then the prescriptions are deleted in the background
                try {
                    backgroundParam = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"deleteInBackground\"))"); //NON-NLS
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Lesen des Parameters für das Löschen im Hintergrund.");
                }       
                
                // Only the exact value "X" deletes in the background. A failed read leaves
                // backgroundParam null, so deletion then runs in the foreground.
                if("X".equals(backgroundParam)) {
                    abortPrescriptions(selectedPrescriptions, workplaceId, smcbData, separator, true)  ;
                } else {
                    abortPrescriptions(selectedPrescriptions, workplaceId, smcbData, separator, false)  ;
                }               
            }
            else if ("neue eRezepte".equals(type)) {
                StringBuilder sbIndices = new StringBuilder();
                for (int i = 0; i < tableRows.length; i++) {
                    modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                    ERezept eRezept = tableModel.getRezeptAt(modelRows[i]);
                    if (sbIndices.length() > 0) {
                        sbIndices.append(",");
                    }   
                    // The DB indexes are joined by commas inside one quoted argument, e.g. indexes
                    // 12 and 15 give deleteErp^FORPROU("12,15").
                    sbIndices.append(eRezept.getDbIndex());
                } 
                cmd = "D deleteErp^FORPROU(\"" + sbIndices.toString() + "\")"; //NON-NLS
                try {
                    // A failure here is only logged and the user gets no message.
                    connector.executeCommand(uci, cmd);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Ausführen eines Befehls: " + ex.getMessage());
                }
            }             
        }
    }

    private class PrintQrAction extends AbstractAction {
        public PrintQrAction() {
          putValue(Action.SHORT_DESCRIPTION, "QR-Code zu ausgewählten eRezepten drucken");
          putValue(Action.SMALL_ICON,  Icons.getSmallImageIcon("actions", "document-print"));
          putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-print"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            StringBuilder sbIndices = new StringBuilder();
            List<ERezept> selectedPrescriptions;
            
            int [] tableRows = sortableTable.getSelectedRows();
            if(tableRows.length <= 0) {
                return;
            }
            
            // Unlike deletion, printing always uses the EIO value and does not read the
            // workplaceId parameter.
            String workplaceId = String.valueOf(evaClient.getEIO());
            
            int[] modelRows = new int[tableRows.length];
            selectedPrescriptions = new ArrayList<>();
            for (int i = 0; i < tableRows.length; i++) {
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                ERezept eRezept = tableModel.getRezeptAt(modelRows[i]);
                if (!sbIndices.isEmpty()) {
                    sbIndices.append(",");
                }  
                sbIndices.append(eRezept.getDbIndex());
                selectedPrescriptions.add(eRezept);
            }  
            //Dialog, in dem der Drucker ausgewählt wird
            PrintQrDialog dialog = new PrintQrDialog(selectedPrescriptions);
            // The dialog is modal, so this call returns only after it has been disposed.
            dialog.showComponents();
            // isSaved is true only after the dialog wrote the printer globals. Cancelling, closing
            // or a failed write sends no print job.
            if(!dialog.isSaved()){
                return;
            }
            
            //Aufruf des FORPROU am server
            String cmd = "W $$callJobPrintQR^FORPROU(\"" + workplaceId + "\",\"" + sbIndices.toString() + "\",\"" + evaClient.getEvaRandomID() + "\")"; //NON-NLS
            try {
                connector.executeCommand(uci, cmd);
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Zugriff auf die Datenbank: " + ex.getMessage();
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "eRezept", "QR-Code drucken", message);
                logger.log(Level.WARNING, message);
            }  
        }
    }
    
    /**
     * Modal dialog for choosing the QR printer. On confirm it writes versand "2" and the printer
     * channel for every given prescription.
     */
    private class PrintQrDialog extends JDialog {
        
        private List<ERezept> eRezepte;
        private String selectedChannel;
        private JComboBox cmbPrinter;
        private boolean saved;                

        public PrintQrDialog(List<ERezept> eRezepte) {
            super(evaClient.getMainFrame(), true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.eRezepte = eRezepte;
        }
        
        /**
        * shows the dialog with all elements
        */
        public void showComponents() {
            // With no prescriptions the dialog is never shown and saved keeps its initial false.
            if (eRezepte.isEmpty()){
                return;
            }
            String title = "QR-Code drucken";

            this.setTitle(title);
            saved = false;
            
            String separator = ";;";
            // The printer is preselected from the first prescription only.
            ERezept eRezept = eRezepte.get(0);
            String printers, channelRezept = eRezept.getPrinter();
            String [] printersSplit;
            try {
                printers = connector.executeCommand(uci, "W $$getPrinters^FORPROU()");
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.WARNING, ex.getMessage());
                // If the printer list cannot be read, the dialog is not shown and the caller sees
                // saved as false.
                return;
            }
            // Entries are separated by ";;" and only the part before "$&" is listed, e.g.
            // "LP1$&a;;LP2$&b" gives the items LP1 and LP2.
            printersSplit = printers.split(separator); 
            JLabel lblPrinter = new JLabel("Drucker für QR-Code:");          
            lblPrinter.setDisplayedMnemonic(KeyEvent.VK_D);
            cmbPrinter = new JComboBox<>();
            lblPrinter.setLabelFor(cmbPrinter);
            // The leading empty item means no printer is preselected unless it matches the
            // prescription's channel.
            cmbPrinter.addItem("");
            for(String printer : printersSplit) {
                String [] printerSplit = printer.split("\\$&");
                String channel = printerSplit[0];
                cmbPrinter.addItem(channel);
                if(channel.equals(channelRezept)) {
                    cmbPrinter.setSelectedItem(channel);
                }
            }
   
            // Configure button panel
            Action cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);

            // Enter on the focused cancel button cancels instead of running the print action bound
            // on the root pane.
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);

            Action printAction = new PrintAction();
            JButton printButton = new JButton(printAction);

            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            rootPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            rootPane.getActionMap().put("ENTER", printAction);

            // Bound in the focused-window map so that Escape closes the dialog from any component.
            rootPane.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", cancelAction);

            // Build dialog
            JPanel formPanel = new JPanel(new MigLayout());

            formPanel.add(lblPrinter);
            formPanel.add(cmbPrinter);

            ButtonPanel buttonPanel = new ButtonPanel();

            buttonPanel.setAlignment(SwingConstants.RIGHT);
            buttonPanel.setSizeConstraint(1);
            buttonPanel.add(printButton, "AFFIRMATIVE");
            buttonPanel.add(cancelButton, "CANCEL");

            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            // Build dialog
            this.add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            pack();

            // Add FocusPolicy
            JComponent[] comp = { cmbPrinter, printButton, cancelButton };

            util.Misc.setFocusOrder(this, comp);
            util.Misc.setMoveDefaultButton(this, printButton, new JComponent[] { cancelButton });

            // disable print button if no printer is selected
            cmbPrinter.addItemListener((ItemEvent e) -> printButton.setEnabled(cmbPrinter.getSelectedItem() != null && !cmbPrinter.getSelectedItem().toString().isEmpty()));

            // The listener only reacts to later changes, so the state of the preselected item is
            // applied here once.
            final Object selectedItem = cmbPrinter.getSelectedItem();
            if (selectedItem == null || selectedItem.toString().isEmpty()) {
              printButton.setEnabled(false);
              cmbPrinter.requestFocusInWindow();
            }
            setLocationRelativeTo(evaClient.getMainFrame());
            // The packed size becomes the minimum size so the form cannot shrink below its
            // content.
            this.setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
            this.setVisible(true);
        }   
        
        public String getSelectedChannel(){
            return selectedChannel;
        }
        
        public boolean isSaved(){
            return saved;
        }


        private class CancelAction extends AbstractAction {
            
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                
                putValue(Action.NAME, "Schließen");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
                putValue(Action.SMALL_ICON,  icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                PrintQrDialog.this.dispose();
            }
        } 
        
        private class PrintAction extends AbstractAction {
            
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-print");

            public PrintAction() {
                
                putValue(Action.NAME, "Drucken");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
                putValue(Action.SHORT_DESCRIPTION, "Ausgewählte QR-Codes drucken");
                putValue(Action.SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                // Determine selected channel
                if(cmbPrinter == null) {                        
                    selectedChannel = "";
                    return;
                }
                Object obj = cmbPrinter.getSelectedItem();
                if (null == obj) {
                    selectedChannel = "";
                    return;
                }
                final String printer = (String) obj;
                // Only the first space-separated token is stored as the channel, e.g. "LP1 x"
                // gives "LP1".
                selectedChannel = printer.split(" ")[0];
                
                Global printerGlobal, versand;
                // All entries go under ERP,"active" and are written in a single setGlobals call.
                Globals erpGlobals = new Globals("ERP", new String[]{"active"}); //NON-NLS
                for(ERezept eRezept : eRezepte) {
                    long dbIndex = eRezept.getDbIndex();
                    versand = new Global(new String [] {String.valueOf(dbIndex), "versand"}); //NON-NLS
                    versand.setValue("2"); //NON-NLS
                    erpGlobals.addGlobal(versand);
                    printerGlobal = new Global(new String[]{String.valueOf(dbIndex), "printer"}); //NON-NLS
                    printerGlobal.setValue(selectedChannel);
                    erpGlobals.addGlobal(printerGlobal);
                }  
                try {
                    connector.setGlobals(uci, erpGlobals);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Schreiben in die Datenbank: " + ex.getMessage());
                    // On a failed write the dialog stays open and saved stays false.
                    return;
                } 
                
                // Set only after the globals were stored, so the caller starts printing only for
                // persisted channels.
                saved = true;
                PrintQrDialog.this.dispose();
            }
        }
    }
    
}
