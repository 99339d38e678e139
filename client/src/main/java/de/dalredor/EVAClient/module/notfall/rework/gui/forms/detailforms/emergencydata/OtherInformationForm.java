/*
 * Builds the section for other notes in the emergency data, where each note is an etched box with
 * a wrapping text area (up to 175 characters) and a FillerPanel, flowing left to right under a
 * heading with a "+" button. Stored notes are read during construction from
 * Besondere_Hinweise/Sonstige_Hinweise in the XML document. Each box maps to an
 * "ns2:Sonstige_Hinweise" DataTransferObject under the first element of nodes, with an
 * "ns2:sonstige_Hinweise" child bound to the text area. After each add or removal, the "+" button
 * is enabled only while fewer than three notes exist. A box's "-" button removes it, asking first
 * when it holds data, and renumbers the rest.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Node;

public class OtherInformationForm extends Form {

   /**
    * Number of notes shown. It is incremented on add and decremented on removal, so it equals
    * otherInformationList.size().
    */
   private int otherInformationCount;
   /**
    * FlowLayout panel holding the boxes; when one is removed, the others close the gap without
    * being re-added.
    */
   private JPanel otherInformationContainer;
   /**
    * Per-box records in display order, used to renumber the notes after a removal.
    */
   private final ArrayList<OtherInformation> otherInformationList;
   private JButton addOtherInformationButton;
   /**
    * Text area of the note numbered 1, focused by setFocus and after a removal.
    */
   private JTextArea firstTextArea;

   /**
    * nodes must contain at least one element, because each note attaches its node to nodes.get(0).
    */
   public OtherInformationForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
      super(evaClient, document, nodes, sidebar, sidebarButton);
      this.otherInformationCount = 0;
      this.otherInformationList = new ArrayList<>();
      this.setID(Sidebar.OTHER_INFORMATION_FORM);

      init();
      this.revalidate();
   }

   private void init() {
      JPanel mainContainer = new JPanel();
      BoxLayout mainContainerBoxLayout = new BoxLayout(mainContainer, BoxLayout.Y_AXIS);
      mainContainer.setLayout(mainContainerBoxLayout);
      this.add(mainContainer);
      JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
      mainContainer.add(headingContainer);
      JLabel heading = new JLabel("<html><b>Sonstige Hinweise zu den Befunddaten</b></html>");
      headingContainer.add(heading);

      addOtherInformationButton = new JButton("+");
      addOtherInformationButton.setMnemonic(KeyEvent.VK_PLUS);
      headingContainer.add(addOtherInformationButton);
      addOtherInformationButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
      // A click adds an empty note and focuses its text area; the button's enabled state is
      // updated inside addOtherInformation.
      addOtherInformationButton.addActionListener(e -> addOtherInformation(null, true));

      otherInformationContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
      mainContainer.add(otherInformationContainer);

      // Uses the first Besondere_Hinweise anywhere in the document; a null document or a missing
      // element leaves the section empty.
      Node specialInformationXmlNode = null;
      if (document != null) {
         specialInformationXmlNode = document.selectSingleNode(".//Besondere_Hinweise");
      }
      List<Node> otherInformationXmlNodes = new ArrayList<>();
      if (specialInformationXmlNode != null) {
         otherInformationXmlNodes = specialInformationXmlNode.selectNodes("./Sonstige_Hinweise");
      }
      if (!otherInformationXmlNodes.isEmpty()) {
         for (Node node : otherInformationXmlNodes) {
            // Loading does not move focus. Each call also updates the "+" button, so three stored
            // notes already disable it.
            addOtherInformation(node, false);
         }
      }
   }

   /**
    * Creates one note box. otherInformationXmlNode gives the stored text or is null, and
    * resetFocus focuses the new text area.
    */
   private void addOtherInformation(Node otherInformationXmlNode, boolean resetFocus) {
      final DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
      initializeNewContainer(decideValidationDocumentListener, false);

      // The count and list grow before the widgets are built, so the heading number and the record
      // index match.
      otherInformationCount++;
      OtherInformation otherInformation = new OtherInformation();
      otherInformationList.add(otherInformation);
      otherInformation.setIndex(otherInformationCount);

      JPanel borderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      final BoxLayout borderPanelBoxLayout = new BoxLayout(borderPanel, BoxLayout.Y_AXIS);
      borderPanel.setLayout(borderPanelBoxLayout);
      borderPanel.setBorder(BorderFactory.createEtchedBorder());
      otherInformationContainer.add(borderPanel);

      JPanel otherInformationItemContainer = new JPanel();
      final BoxLayout otherInformationItemContainerBoxLayout = new BoxLayout(otherInformationItemContainer, BoxLayout.Y_AXIS);
      otherInformationItemContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      otherInformationItemContainer.setLayout(otherInformationItemContainerBoxLayout);
      borderPanel.add(otherInformationItemContainer);

      JPanel itemHeadingContainer = new JPanel(new BorderLayout());
      otherInformationItemContainer.add(itemHeadingContainer);

      JLabel itemHeading = new JLabel("<html><b>Sonstige Hinweise " + otherInformationCount + "</b><html>");
      itemHeadingContainer.add(itemHeading, BorderLayout.WEST);
      otherInformation.setHeading(itemHeading);

      // Removal detaches this parent element from the first node; the text area's own element is
      // added beneath it further down.
      DataTransferObject otherInformationParentNode = new DataTransferObject("ns2:Sonstige_Hinweise", decideValidationDocumentListener, this);
      nodes.get(0).addChild(otherInformationParentNode);

      JButton removeOtherInformationButton = new JButton("-");
      removeOtherInformationButton.addFocusListener(new HighlightContainerFocusListener(borderPanel));
      removeOtherInformationButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeOtherInformationButton));
      itemHeadingContainer.add(removeOtherInformationButton, BorderLayout.EAST);
      removeOtherInformationButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
      // An empty note is removed at once. Otherwise only the dialog answer "2" removes it, and any
      // other answer returns focus to currentlyFocusedComponent.
      removeOtherInformationButton.addActionListener(e -> {

         String answer = null;
         if (decideValidationDocumentListener.getIsFilledInContainer()) {
            String message = "Möchten Sie die sonstigen Hinweise " + otherInformation.getIndex() + " wirklich entfernen?";
            answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "Sonstige Hinweise entfernen", message, "1", false, null);
         }

         if (answer == null || answer.equals("2")) {
            otherInformationCount--;
            otherInformationContainer.remove(borderPanel);
            otherInformationList.remove(otherInformation);
            nodes.get(0).removeChild(otherInformationParentNode);
            // Renumbers the remaining notes 1..n in list order and points firstTextArea at the new
            // first one. Example: removing note 1 of 3 relabels the former 2 and 3 as 1 and 2.
            int i = 0;
            for (OtherInformation singleOtherInformation : otherInformationList) {
               i++;
               singleOtherInformation.getHeading().setText("<html><b>Sonstige Hinweise " + i + "</b></html>");
               singleOtherInformation.setIndex(i);
               if (i == 1) {
                  firstTextArea = singleOtherInformation.getFirstTextArea();
               }
            }

            for (JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
               removeComponentForIsFilled(component);
            }

            // Checks the limit again after the decrement; removing one of three notes leaves two
            // and re-enables the button.
            if (otherInformationCount >= 3) {
               addOtherInformationButton.setEnabled(false);
            } else {
               addOtherInformationButton.setEnabled(true);
            }
            revalidate();
            // Focus moves after pending events: with no notes left, the sidebar button font is
            // reset and the "+" button takes focus; otherwise note 1's text area does.
            SwingUtilities.invokeLater(() -> {
               if (otherInformationCount == 0) {
                  sidebarButton.setFont(FontProvider.getInstance().getFont14());
                  addOtherInformationButton.requestFocusInWindow();
               } else {
                  firstTextArea.requestFocusInWindow();
               }
            });
         } else {
            SwingUtilities.invokeLater(() -> currentlyFocusedComponent.requestFocusInWindow());
         }
      });
      // Checked after every add, including loads, so the button is disabled from the third note
      // on.
      if (otherInformationCount >= 3) {
         addOtherInformationButton.setEnabled(false);
      } else {
         addOtherInformationButton.setEnabled(true);
      }

      Node otherInformationXmlChildNode = null;
      if (otherInformationXmlNode != null) {
         // The note's text comes from the lowercase sonstige_Hinweise element under the stored
         // note; if it is missing, the area starts empty.
         otherInformationXmlChildNode = otherInformationXmlNode.selectSingleNode(".//sonstige_Hinweise");
      }
      // The text area is registered with the box's listener both as a component and through its
      // document; publishComponentForIsFilled here pairs with removeComponentForIsFilled in the
      // remove action.
      final NoTabTextArea otherInformationTextArea = new NoTabTextArea(6, 20);
      otherInformationTextArea.addFocusListener(new HighlightContainerFocusListener(borderPanel));
      otherInformationTextArea.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeOtherInformationButton));
      otherInformationTextArea.addFocusListener(new RegainFocusFocusListener());
      otherInformation.setFirstTextArea(otherInformationTextArea);
      decideValidationDocumentListener.addComponent(otherInformationTextArea, null);
      otherInformationTextArea.getDocument().addDocumentListener(decideValidationDocumentListener);
      publishComponentForIsFilled(otherInformationTextArea);

      if (otherInformationCount == 1) {
         // ensure that first added text area gets focused when all are removed and a new one is created
         firstTextArea = otherInformationTextArea;
      }
      otherInformationItemContainer.add(otherInformationTextArea);
      otherInformationTextArea.setLineWrap(true);
      if (otherInformationXmlChildNode != null) {
         otherInformationTextArea.setText(otherInformationXmlChildNode.getStringValue());
      }
      otherInformationTextArea.setToolTipText("Pflichtfeld / maximal 175 Zeichen");
      otherInformationTextArea.addKeyListener(new MaxLengthKeyAdapter(175));
      // This child element is bound to the text area through setFormElement and sits under this
      // note's parent element.
      DataTransferObject otherInformationNode = new DataTransferObject("ns2:sonstige_Hinweise", decideValidationDocumentListener, this);
      otherInformationNode.setFormElement(otherInformationTextArea);
      otherInformationParentNode.addChild(otherInformationNode);

      ArrayList<DataTransferObject> fillerNodes = new ArrayList<>();
      fillerNodes.add(otherInformationParentNode);
      // FillerPanel receives this note's parent node as its node list, along with the same
      // listener, heading, box and minus button used by the text area.
      FillerPanel fillerPanel = new FillerPanel(evaClient, document, fillerNodes, sidebarButton, sidebar, otherInformationXmlNode, this, decideValidationDocumentListener);
      otherInformationItemContainer.add(fillerPanel);
      fillerPanel.setContainerHeading(itemHeading);
      fillerPanel.setFocusContainer(borderPanel);
      fillerPanel.setMinusButton(removeOtherInformationButton);
      fillerPanel.build();

      if (resetFocus) {
         otherInformationTextArea.requestFocusInWindow();
      }
   }

   /**
    * Per-box record of the heading label, the text area and the current 1-based number, used for
    * renumbering and in the removal dialog.
    */
   private class OtherInformation {

      private JLabel heading;
      private JTextArea firstTextArea;
      private int index;

      public JLabel getHeading() {
         return heading;
      }

      public void setHeading(JLabel heading) {
         this.heading = heading;
      }

      public JTextArea getFirstTextArea() {
         return firstTextArea;
      }

      public void setFirstTextArea(JTextArea firstTextArea) {
         this.firstTextArea = firstTextArea;
      }

      public int getIndex() {
         return index;
      }

      public void setIndex(int index) {
         this.index = index;
      }
   }

   @Override
   public void setFocus() {
      if (otherInformationCount > 0) {
         firstTextArea.requestFocusInWindow();
      } else {
         addOtherInformationButton.requestFocusInWindow();
      }
   }
}
