package de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.sidebarlisteners.SidebarButtonChangeListener;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

/**
 * Top-level layout of the module: the collapsible sidebar on the west and CenterPanel in the
 * center. Parses the start parameters and opens an overview when one is given.
 */
public class MainPanel extends JPanel {

   // the collapsible west panel holding the sidebar
   public static WestPanel westPanel;
   // the center panel showing the forms
   public static CenterPanel centerPanel;
   // the sidebar with every button
   public Sidebar sidebar;
   // determines the opening step
   private int formID = 0;
   /**
    * Stays null unless a parameter supplies it.
    */
   private String meldungID;
   private Integer overviewID;
   private Long patientID;

   /**
    * Erzeugt das Hauptpanel mit Seitenleiste und zentralem Bereich.
    *
    * @param evaClient
    *            das EVAClientInterface
    * @param connector
    *            der Connector
    * @param parameters
    *            die uebergebenen Parameter, Uebersicht-ID im Fall der Uebersicht mit |<br>
    *            [0] = Uebersichts-ID der Uebersicht mit |<br>
    *            [1] = Numerischer Wert: Formular-ID<br>
    *            Alphanumerischer Wert: Meldungs-ID der Uebersicht ohne |<br>
    *            [2] = Meldungs-ID
    * @param plugin
    *            das Krebsregister-Plugin zur Identifizierung innerhalb des ConfVal-Datentraegers
    * @param patientID
    *            die Patienten-ID
    */

   public MainPanel(EVAClientInterface evaClient, EVAConnector connector, String[] parameters, String plugin, Long patientID) {
      // Basisposition
      setLayout(new JideBorderLayout());

      // Parameter auslesen
      if (parameters == null) {
         // do nothing
      } else if (parameters.length >= 2) {
         // [0] = Uebersichts-ID
         // [1] = formID ODER Meldungs-ID
         overviewID = Integer.valueOf(parameters[0]);

         // Fewer than two parameters are ignored, and the first must be an integer. A second value
         // longer than 5 characters is taken as a Meldungs-ID. A shorter one must parse as an
         // integer or a NumberFormatException is thrown, and only a positive value replaces formID
         // 0. A third parameter overrides the Meldungs-ID.
         if (parameters[1].length() > 5) {
            meldungID = parameters[1];
         } else {
            int formNr = Integer.parseInt(parameters[1]);
            if (formNr > 0)
               formID = formNr;
         }
         // [2] = Meldungs-ID
         if (parameters.length >= 3) {
            meldungID = parameters[2];
         }
      }

      this.patientID = patientID;
      
      // Sidebar
      sidebar = new Sidebar(this, evaClient, connector, plugin, patientID);
      // Fixes the sidebar width at 375 pixels and keeps its own preferred height.
      sidebar.setPreferredSize(new Dimension(375, sidebar.getPreferredSize().height));

      centerPanel = new CenterPanel(sidebar, evaClient, patientID);


      // WestPanel
      westPanel = new WestPanel(evaClient, this, sidebar, formID, patientID);
      
      add(westPanel, BorderLayout.WEST);
      setBorder(BorderFactory.createLineBorder(ColorProvider.SIDEBAR_BACKGROUND_COLOR));


      // CenterPanel
      add(centerPanel, BorderLayout.CENTER);
      // Mapping Alt+3 to an action that does nothing
      String keyThree = "3";
      // Binding an enabled no-op action for the whole window consumes Alt+3 here.
      getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.ALT_DOWN_MASK), keyThree);
      getActionMap().put(keyThree, new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
        	 return;
         }
      });

      //reset default button
      addComponentListener(new ComponentAdapter() {
        public void componentHidden(ComponentEvent evt) {
          // Clears the main frame's default button whenever this panel is hidden, so Enter no
          // longer fires it.
          evaClient.getMainFrame().getRootPane().setDefaultButton(null);
        }
     });
      
      // Falls die Uebersicht geoeffnet werden soll, muss die Uebersicht geoeffnet werden
      // HIER WIRD DIE ENTSPRECHENDE UEBERSICHT GEOEFFNET = ANSTOSSEN DES SIDEBARBUTTONHANDLERS, FALLS NOTWENDIG
      if (overviewID != null && overviewID > 0) {
         // Runs last, after both panels are built and added.
         sidebar.openOverviewData(overviewID);
      }
   }

   /**
    * Returns the static field, so this is the panel of the most recently constructed MainPanel.
    */
   public CenterPanel getCenterPanel() {
      return centerPanel;
   }

   public void collapsChildPanels() {
      if (westPanel != null) {
         westPanel.collapse(false);
      }
   }

   /**
    * Resets the listeners of all sidebar buttons, then reactivates only the
    * SidebarButtonChangeListener instances of the given button. A null button leaves all listeners
    * as they are.
    */
   public void delegateRenderPanel(JPanel panel, JideButton sidebarButton) {
      if (sidebarButton != null) {
         // Reset the listeners of all sidebar elements after rendering a new panel
         sidebar.resetSidebarButtonListeners();
         ChangeListener[] listeners = sidebarButton.getChangeListeners();
         // reactivate the change listeners for the current sidebar button
         for (ChangeListener listener : listeners) {
            if (listener instanceof SidebarButtonChangeListener) {
               ((SidebarButtonChangeListener) listener).setActive(true);
            }
         }
      }
      centerPanel.renderPanel(panel);
      this.revalidate();
   }

   public void delegateSwitchCancelButtonAction(int setCancelAction) {
      // Tolerates a call while the static centerPanel is still unset.
      if (centerPanel != null) {
         centerPanel.switchCancelButtonAction(setCancelAction);
      }
   }

   public void delegateUpdatePatientHeader() {
      centerPanel.updatePatientHeader();
   }

   void delegateUpdatePatientHeader(Long patientenID) {
      // A positive ID shows that patient's header, and zero or negative removes it. A null ID
      // would throw on unboxing.
      if(patientenID>0){
         centerPanel.updatePatientHeader(patientenID);
      }else{
         centerPanel.removePatientHeader();
      }
   }

   void closePlugin() {
      centerPanel.closePlugin();
   }

   public Integer getOverviewID() {
      return overviewID;
   }   
   
   public int getFormID() {
      return formID;
   }

   String getMeldungId() {
      return meldungID;
   }
}
