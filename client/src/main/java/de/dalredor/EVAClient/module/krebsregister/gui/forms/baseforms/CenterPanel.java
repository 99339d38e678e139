/*
 * Hosts the current form panel in a scrolling wrapper, with an optional patient header above it
 * and Save and Cancel buttons below it. Both buttons act according to currentCancelActionState,
 * which switchCancelButtonAction sets together with the button label and whether Save is visible.
 * Save calls the matching sidebar save method, then either returns the sidebar to its selection
 * view and resets the state to CLOSE_ACTION, or keeps the form open. It reads the static ErrorList
 * after saving to decide whether to ask for confirmation. Escape and F9 are routed through the two
 * buttons, so keyboard use follows the same state rules.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.EvaPatientenKopf;
import de.dalredor.EVAClient.module.krebsregister.gui.dialogs.ErrorDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class CenterPanel extends JPanel {

   /**
    * Used to build the patient header, to show the dialogs and to close the active plugin.
    */
   private final EVAClientInterface evaClient;
   // the panel that wraps the center panels of the plugin
   private final JPanel wrapper;
   // the scroll pane for the wrapper
   private JScrollPane centerScrollPane;
   // the sidebar panel for triggering plugin actions
   private final Sidebar sidebar;
   // a container panel for the save and cancel buttons
   private JPanel southContainer;
   // the save button
   private final JButton saveButton = new JButton(new SaveAction());
   // the cancel button
   private final JButton cancelButton = new JButton(new CancelAction());
   // the patient header
   private EvaPatientenKopf patientHeader;
   // the panel holding patient header, scroll pane and buttons
   private JPanel borderPanel;
   // defines the action that will be executed if the cancel button is pressed
   public static final int CLOSE_ACTION = 0;
   /**
    * These state values pick both the cancel button's label and what the save and cancel actions
    * do on the next click.
    */
   public static final int CANCEL_CANCERREGISTRYDATAFORMS_ACTION = 1;
   public static final int CANCEL_CANCERDATAFORMS_ACTION = 2;
   public static final int BACK_FROM_PROFILEPANEL_ACTION = 4;
   public static final int BACK_FROM_PRMPANEL_ACTION = 5;
   public static final int CANCEL_PRMPANEL_ACTION = 6;
   /**
    * Starts in CLOSE_ACTION, so Cancel closes the plugin and Save stays hidden until
    * switchCancelButtonAction selects an editing state.
    */
   private int currentCancelActionState = CLOSE_ACTION;
   /**
    * Only read in init to decide whether the header is shown.
    */
   private Long patientID = 0L;

   /**
    * Erzeugt ein neues Panel, welches den zentralen Bereich des GUIs darstellt
    *
    * @param sidebar
    *            die Sidebar fuer alle Aktionen
    * @param evaClient
    *            das EVAClientInterface
    * @param patientID
    *            die Patienten-ID; der Patientenkopf wird nur bei einer ID groesser 0 angezeigt
    */
   public CenterPanel(Sidebar sidebar, EVAClientInterface evaClient, Long patientID) {
      this.sidebar = sidebar;
      this.evaClient = evaClient;
      this.patientID = patientID;
      setLayout(new BorderLayout());
      // Must exist before init runs, because init wraps it in the scroll pane.
      wrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));

      init();
   }

   /**
    * Rendert alles Components
    */
   private void init() {

      borderPanel = new JPanel(new BorderLayout());

      // The header is built even when it is not added, so the later methods always have a
      // component to remove; Swing's remove ignores a component that is not a child.
      patientHeader = new EvaPatientenKopf(evaClient,patientID);

      // A patient ID of 0 leaves the north area empty; a null ID would throw a
      // NullPointerException on unboxing here.
      if(patientID>0){
         borderPanel.add(patientHeader, BorderLayout.NORTH);
      }


      wrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      centerScrollPane = new JScrollPane(wrapper);
      // Scrollinkrement setzen
      centerScrollPane.getVerticalScrollBar().setUnitIncrement(16);
      // Each arrow or wheel step scrolls 16 pixels in either direction, instead of the default
      // small step.
      centerScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
      borderPanel.add(centerScrollPane, BorderLayout.CENTER);

      southContainer = new JPanel(new FlowLayout(FlowLayout.CENTER));
      // Hidden to match the initial CLOSE_ACTION state.
      saveButton.setVisible(false);

      southContainer.add(saveButton);
      southContainer.add(cancelButton);

      // Mapping the ESC key
      String key = "CLOSE";
      // WHEN_IN_FOCUSED_WINDOW makes Escape work whenever any component in the window has focus.
      // Clicking the button reuses the state-dependent cancel logic.
      getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
      getActionMap().put(key, new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            // Trigger the button action by clicking
            cancelButton.doClick();
         }
      });
      
      // Mapping the F9 key
      String keySave = "SAVE";
      getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keySave);
      getActionMap().put(keySave, new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            // F9 only saves while Save is visible, which is true only in the editing states set by
            // switchCancelButtonAction.
            if(saveButton.isVisible()){
               saveButton.doClick();
            }            
         }
      });

      borderPanel.add(southContainer, BorderLayout.SOUTH);
      add(borderPanel);
   }

   /**
    * Hides and removes every current child, then shows and adds the new panel. A null argument
    * leaves the wrapper empty.
    */
   public void renderPanel(JPanel panelToRender) {
      Component[] components = wrapper.getComponents();
      for (Component component : components) {
         component.setVisible(false);
      }
      wrapper.removeAll();

      if (panelToRender != null) {
         panelToRender.setVisible(true);
         wrapper.add(panelToRender);
      }
      revalidate();
      repaint();
      // Deferred with invokeLater so the reset to the top happens after the pending layout from
      // revalidate, rather than being overridden by it.
      SwingUtilities.invokeLater(() -> centerScrollPane.getVerticalScrollBar().setValue(0));
   }

   /**
    * Builds the new header from evaClient alone, without the patientID this panel was given.
    */
   public void updatePatientHeader() {
      borderPanel.remove(patientHeader);
      patientHeader = new EvaPatientenKopf(evaClient);

      borderPanel.add(patientHeader, BorderLayout.NORTH);
      revalidate();
      repaint();
   }

   public void removePatientHeader() {
      borderPanel.remove(patientHeader);
      revalidate();
      repaint();
   }
   /**
    * Sets the client's patient ID before building the header, so the new header shows that
    * patient.
    */
   void updatePatientHeader(Long patientenID) {
      borderPanel.remove(patientHeader);
      evaClient.setPatientID(patientenID);
      patientHeader = new EvaPatientenKopf(evaClient);
      borderPanel.add(patientHeader, BorderLayout.NORTH);
      revalidate();
      repaint();
   }
   /**
    * Goes through the cancel button, so in an editing state this asks for confirmation instead of
    * closing at once.
    */
   public void closePlugin() {
      cancelButton.doClick();
   }

   /**
    * An instance of this class can be added to a button to mark it as save button.
    */
   private class SaveAction extends AbstractAction {

      /**
       * The same icon serves as both the small and the large icon.
       */
      private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

      public SaveAction() {
         putValue(Action.NAME, "Speichern");
         putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
         putValue(Action.SHORT_DESCRIPTION, "Datensatz speichern");
         putValue(Action.SMALL_ICON, icon);
         putValue(Action.LARGE_ICON_KEY, icon);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         JLabel content;
         ErrorDialog errorDialog;
         String message;
         String output;
         // Only the three editing states have a case here. In the other states Save is hidden and
         // a click does nothing.
         switch (currentCancelActionState) {
         case CANCEL_CANCERREGISTRYDATAFORMS_ACTION:
            // Disabled while saving so a second click cannot start another save. Every branch
            // below enables it again.
            saveButton.setEnabled(false);
            output = sidebar.save();
            sidebar.resetSidebarButtonListeners();
            // A null or empty result counts as a failed save. The form is dropped and the view
            // returns to the data selection.
            if(output == null || output.isEmpty()){
               saveButton.setEnabled(true);
               EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", "Aufgrund eines Fehlers konnte die Meldung nicht gespeichert werden. Bitte versuchen Sie es sp\u00e4ter erneut.");
               ErrorList.clear();
               sidebar.showInitialSidebarContent();
               sidebar.showCancerRegistryDataSelection();
               switchCancelButtonAction(CLOSE_ACTION);
               break;
            }
            // If ErrorList holds no items after the save, the form is closed. Otherwise the user
            // is asked whether to keep the report despite the listed errors.
            if(ErrorList.getErrors() == null || ErrorList.getErrors().isEmpty()){
               ErrorList.clear();
               sidebar.showInitialSidebarContent();
               sidebar.showCancerRegistryDataSelection();
               switchCancelButtonAction(CLOSE_ACTION);
               saveButton.setEnabled(true);
            }else{
               // HTML lets the JLabel show bold text and line breaks. For example, two errors add
               // two lines of the form "field: message".
               message = "<html><b>M\u00F6chten Sie die Meldung trotzdem speichern?</b><br /><br />";
               for(ErrorListItem error: ErrorList.getErrors()){
                  message += error.getFieldName() + ": " + error.getMessage() + "<br>"; 
               }
               message += "</html>";
               content = new JLabel(message);
               errorDialog = new ErrorDialog(evaClient, "Krebsregister", "Krebsregister", "Fehler in den folgenden Feldern gefunden", content);
               errorDialog.build();
               // A true answer leaves the form and resets the state. Otherwise the form stays open
               // in its editing state.
               if(errorDialog.get()){
                  ErrorList.clear();
                  sidebar.showInitialSidebarContent();
                  sidebar.showCancerRegistryDataSelection();
                  switchCancelButtonAction(CLOSE_ACTION);
               }
               saveButton.setEnabled(true);
            }
            break;
         case CANCEL_CANCERDATAFORMS_ACTION:
            saveButton.setEnabled(false);
            output = sidebar.saveCancer();
            sidebar.resetSidebarButtonListeners();
            if(output == null || output.isEmpty()){
               saveButton.setEnabled(true);
               EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", "Aufgrund eines Fehlers konnte die Meldung nicht gespeichert werden. Bitte versuchen Sie es sp\u00e4ter erneut.");
               ErrorList.clear();
               sidebar.showInitialSidebarContent();
               sidebar.showCancerRegistryDataSelection();
               switchCancelButtonAction(CLOSE_ACTION);
               break;
            }
            // Known result texts are compared exactly. This one returns to the selection, while
            // the next two keep the form open so the input can be corrected.
            if("Keine Daten zum Speichern ausgew\u00E4hlt.".equals(output)) {
               saveButton.setEnabled(true);
               EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", output);
               ErrorList.clear();
               sidebar.showInitialSidebarContent();
               sidebar.showCancerRegistryDataSelection();
               switchCancelButtonAction(CLOSE_ACTION);
               break;
            }
            // No call to switchCancelButtonAction follows, so the editing state and the visible
            // Save button stay as they are.
            if("Bitte alle Felder ausf\u00FCllen.".equals(output)) {
               saveButton.setEnabled(true);
               EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", output);
               ErrorList.clear();
               break;
            }
            if("Das Diagnosedatum liegt in der Zukunft. Bitte anpassen.".equals(output)) {
               saveButton.setEnabled(true);
               EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", output);
               ErrorList.clear();
               break;
            }
            if(ErrorList.getErrors() == null || ErrorList.getErrors().isEmpty()){
               ErrorList.clear();
               sidebar.showInitialSidebarContent();
               sidebar.showCancerRegistryDataSelection();
               switchCancelButtonAction(CLOSE_ACTION);
               saveButton.setEnabled(true);
            }else{
               message = "<html><b>M\u00F6chten Sie den Tumor trotzdem speichern?</b><br /><br />";
               for(ErrorListItem error: ErrorList.getErrors()){
                  message += error.getFieldName() + ": " + error.getMessage() + "<br>"; 
               }
               message += "</html>";
               content = new JLabel(message);
               errorDialog = new ErrorDialog(evaClient, "Krebsregister", "Krebsregister", "Fehler in den folgenden Feldern gefunden", content);
               errorDialog.build();
               if(errorDialog.get()){
                  ErrorList.clear();
                  sidebar.showInitialSidebarContent();
                  sidebar.showCancerRegistryDataSelection();
                  switchCancelButtonAction(CLOSE_ACTION);
               }
               saveButton.setEnabled(true);
            }
            break;            
         // Configuration save. Success shows the patient-0 sidebar content, while failure shows
         // the regular initial content before the configuration.
         case CANCEL_PRMPANEL_ACTION:
            saveButton.setEnabled(false);
            output = sidebar.saveConfig();
            sidebar.resetSidebarButtonListeners();
            if(output == null || output.isEmpty()){
               saveButton.setEnabled(true);
               EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "Krebsregister", "Achtung", "Aufgrund eines Fehlers konnte die Konfiguration nicht gespeichert werden. Bitte versuchen Sie es sp\u00e4ter erneut.");
               ErrorList.clear();
               sidebar.showInitialSidebarContent();
               sidebar.showConfiguration();
               switchCancelButtonAction(CLOSE_ACTION);
               break;
            }
            
            // Any non-empty result counts as success here; ErrorList is cleared without being
            // read.
            ErrorList.clear();
            sidebar.showInitialSidebarContentPatient0();
            sidebar.showConfiguration();
            switchCancelButtonAction(CLOSE_ACTION);
            saveButton.setEnabled(true);

            break;
         }
      }
   }

   /**
    * An instance of this class can be added to a button to mark it as cancel button.
    */
   private class CancelAction extends AbstractAction {

      /**
       * The same icon serves as both the small and the large icon.
       */
      private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

      public CancelAction() {
         putValue(Action.NAME, "Schließen");
         setEnabled(true);
         putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
         putValue(Action.SHORT_DESCRIPTION, "Krebsregistermodul verlassen");
         putValue(Action.SMALL_ICON, icon);
         putValue(Action.LARGE_ICON_KEY, icon);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         // BACK_FROM_PRMPANEL_ACTION has no case, so it only reaches the reset to CLOSE_ACTION
         // below.
         switch (currentCancelActionState) {
         case CLOSE_ACTION:
            // The button container is hidden once the plugin is closed.
            evaClient.closeActivePlugin();
            southContainer.setVisible(false);
            break;
         case CANCEL_CANCERREGISTRYDATAFORMS_ACTION:
         case CANCEL_CANCERDATAFORMS_ACTION:
            final String messageEmergencyData = "M\u00F6chten Sie die Bearbeitung wirklich abbrechen? Die bisherigen \u00C4nderungen gehen dabei verloren.";
            // The dialog's default answer is "1". Only the answer "2" goes on to discard the form.
            String answerEmergencyData = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Krebsregister", "Bearbeitung abbrechen", messageEmergencyData, "1", false, null);;

            // Any other answer returns before the reset below, so the form and its editing state
            // stay unchanged.
            if(!answerEmergencyData.equals("2")){
               return;
            }
            ErrorList.clear();
            sidebar.showInitialSidebarContent();
            // For a new record the selection view is not shown again after the sidebar reset.
            if(!sidebar.isNewRecord()){
               sidebar.showCancerRegistryDataSelection();
            }
            break;
         case BACK_FROM_PROFILEPANEL_ACTION:
            sidebar.showCancerRegistryDataSelection();
            break;
         case CANCEL_PRMPANEL_ACTION:
            sidebar.showInitialSidebarContentPatient0();
            sidebar.showConfiguration();
            break;
         }
         // Reached by every case that does not return early, so after Cancel the button closes the
         // plugin on its next click.
         switchCancelButtonAction(CLOSE_ACTION);
      }
   }

   /**
    * Depending on the given integer, this method changes the functionality from Cancel to Abort
    * 
    * @param cancelAction
    *            the action to execute when the cancel button is pressed
    */
   public void switchCancelButtonAction(int cancelAction) {
      // An unknown value changes no label or visibility, but it is still stored below.
      switch (cancelAction) {
      case CLOSE_ACTION:
         this.cancelButton.setText("Schlie\u00DFen");
         this.cancelButton.setToolTipText("Krebsregistermodul verlassen");
         this.saveButton.setVisible(false);
         break;
      case CANCEL_CANCERREGISTRYDATAFORMS_ACTION:
      case CANCEL_CANCERDATAFORMS_ACTION:
      case CANCEL_PRMPANEL_ACTION:
         this.cancelButton.setText("Abbrechen (Zur\u00FCck)");
         this.cancelButton.setToolTipText("Bearbeitung der Meldung verlassen ohne zu speichern");
         this.saveButton.setVisible(true);
         break;
      case BACK_FROM_PROFILEPANEL_ACTION:
         this.cancelButton.setText("Zur\u00FCck");
         this.cancelButton.setToolTipText("Zur\u00FCck zur \u00dcbersicht");
         this.saveButton.setVisible(false);
         break;
      case BACK_FROM_PRMPANEL_ACTION:
         this.cancelButton.setText("Schlie\u00DFen");
         this.cancelButton.setToolTipText("Krebsregistermodul verlassen");
         this.saveButton.setVisible(false);
         break;
      }
      // Stored last, so both actions read the new state on their next click.
      currentCancelActionState = cancelAction;
   }
}
