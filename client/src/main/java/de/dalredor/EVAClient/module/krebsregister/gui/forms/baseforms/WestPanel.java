package de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Collapsible container that slides the sidebar to the west. Its title and icon switch between the
 * collapse and expand hints on every state change. The constructor also chooses the initial
 * sidebar content.
 */
public class WestPanel extends CollapsiblePane {

   private Long patientID;

   /**
    * Required constructor to create a WestPanel for the base form
    *
    * @param evaClient
    *            the evaClient implementation
    * @param mainPanel
    *            the main panel
    * @param sidebar
    *            the sidebar with every button
    * @param formID
    *            the id of the form to open
    * @param patientID
    *            the patient id
    */
   public WestPanel(EVAClientInterface evaClient, MainPanel mainPanel, Sidebar sidebar, int formID, Long patientID) {
      this.patientID = patientID;
      // Schieberichtung nach Westen
      setSlidingDirection(SwingConstants.WEST);
      // Einstellungen des Panels
      setFont(FontProvider.getInstance().getFont20());
      setForeground(Color.WHITE);
      setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
      // Initialisierung
      setTitle("Seitenleiste einklappen");
      setIcon(Icons.getImageIcon("22", "actions", "format-justify-fill"));

      final JPanel contentPanel = new JPanel();
      contentPanel.setOpaque(true);
      setInitDelay(0);
      // Standard-Hintergrundfarbe
      contentPanel.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
      contentPanel.setLayout(new BorderLayout());

      // Sidebar wird dem mittigen Bereich eingesetzt
      contentPanel.add(sidebar, BorderLayout.CENTER);

      // Inhalt entsprechend des Panes setzen
      setContentPane(contentPanel);
      setIconTextGap(10);

      // CollapsiblePaneListener hinzufügen
      this.addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
         @Override
         public void paneExpanded(CollapsiblePaneEvent cpe) {
            // Restores the title and the unrotated icon set at construction.
            setTitle("Seitenleiste einklappen");
            setIcon(Icons.getImageIcon("22", "actions", "format-justify-fill"));
         }

         @Override
         public void paneCollapsed(CollapsiblePaneEvent cpe) {
            // Panel kollabiert
            setTitle("Seitenleiste ausklappen");
            // The collapsed state shows the same icon turned by 90°.
            setIcon(IconsFactory.createRotatedImage(WestPanel.this,
                  Icons.getImageIcon("22", "actions", "format-justify-fill"), 90.0));
         }
      });

      //Initialen Sidebar Content setzen
      if(patientID>0){
         // A positive patient ID takes precedence over formID. Otherwise 22 opens the sent-data
         // selection, 21 the data selection, and any other value, including 0, the patient-0
         // selection. patientID must not be null here.
         sidebar.showCancerRegistryDataSelection();         
      }else if(formID>0&&22==formID){
         sidebar.showCancerRegistrySentDataSelection();
      }else if(formID>0&&21==formID){
         sidebar.showCancerRegistryDataSelection();
      }else{
         sidebar.showCancerRegistryDataPatient0Selection();         
      }
   }

   // Drehen des Icons um 270°
   public Icon rotateIcon(Icon icon) {
      // Turns by 270°, the opposite quarter-turn to the 90° used for the collapsed title icon.
      return IconsFactory.createRotatedImage(this, icon, 270.0f);
   }
}
