/*
 * Builds the implants section of the emergency data, where each implant is an etched box with a
 * required name field (up to 50 characters), a type field (60), an implantation date field (15)
 * and a FillerPanel, placed four to a row under a heading with a "+" button. Stored entries are
 * read during construction from NFD_Befunddaten/Besondere_Hinweise/Implantate in the XML document.
 * Each box gets its own "ns2:Implantate" DataTransferObject, attached as a child of the first
 * element of nodes. The "+" button adds an empty box and is disabled once ten boxes exist. A box's
 * "-" button removes it, asking first when it holds data, and then rebuilds the grid so the
 * remaining boxes are renumbered from 1 without gaps.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.RequiredValidator;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ValidatorInterface;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Node;

public class ImplantsForm extends Form {

   /**
    * Number of implant boxes shown. It sets each box's grid cell, its heading number and the limit
    * of ten, and removeImplant recounts it from implantPanels.
    */
   private int implantsCount;
   /**
    * Scratch values for the grid cell of the box being placed; they are recomputed on every
    * placement.
    */
   private int newImplantColumn;
   private int newImplantRow;
   /**
    * One record per shown box, in display order; removeImplant relies on this order to renumber
    * the boxes and lay them out again.
    */
   private final ArrayList<ImplantPanel> implantPanels;
   private JPanel mainContainer;
   /**
    * Shared constraints for mainContainer. Its gridx, gridy and insets are overwritten before
    * every box is added, so no placement depends on an earlier one.
    */
   private GridBagConstraints mainGridBagConstraints;
   private JButton addImplantButton;
   /**
    * Name field of the box currently numbered 1, focused by setFocus and after a removal.
    */
   private JTextField firstTextField;

   /**
    * nodes must hold at least one element, because every added implant attaches its node to
    * nodes.get(0).
    */
   public ImplantsForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
      super(evaClient, document, nodes, sidebar, sidebarButton);
      this.implantsCount = 0;
      this.newImplantColumn = 0;
      this.newImplantRow = 0;
      this.implantPanels = new ArrayList<>();
      this.setID(Sidebar.IMPLANTS_FORM);
      init();
      this.revalidate();
   }

   private void init() {
      mainContainer = new JPanel(new GridBagLayout());
      this.add(mainContainer);
      mainGridBagConstraints = new GridBagConstraints();
      mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      mainGridBagConstraints.gridx = 0;
      mainGridBagConstraints.gridy = 0;
      // The heading row spans three columns at gridy 0; gridwidth goes back to 1 right away so
      // each implant box takes a single cell.
      mainGridBagConstraints.gridwidth = 3;
      JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
      mainContainer.add(headingContainer, mainGridBagConstraints);
      mainGridBagConstraints.gridwidth = 1;
      JLabel heading = new JLabel("<html><b>Implantat hinzufügen</b></html>");
      headingContainer.add(heading);

      addImplantButton = new JButton("+");
      headingContainer.add(addImplantButton);
      if (implantsCount >= 10) {
         addImplantButton.setEnabled(false);
      }

      // The limit check runs after the add, so the click that creates the tenth implant disables
      // the button.
      addImplantButton.addActionListener(e -> {
         addImplant(null, true);
         sidebar.revalidateEmergencyDataFormFields();
         revalidate();
         if (implantsCount >= 10) {
            addImplantButton.setEnabled(false);
         }
      });

      addImplantButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
      addImplantButton.setMnemonic(KeyEvent.VK_PLUS);

      // Each lookup step is guarded, so a null document or a missing element leaves the list empty
      // and the form starts with no implants.
      Node indicationXmlNode = null;
      if (document != null) {
         indicationXmlNode = document.selectSingleNode(".//NFD_Befunddaten");
      }
      Node specialInformationNode = null;
      if (indicationXmlNode != null) {
         specialInformationNode = indicationXmlNode.selectSingleNode("./Besondere_Hinweise");
      }
      List<Node> implantXmlNodes = new ArrayList<>();
      if (specialInformationNode != null) {
         implantXmlNodes = specialInformationNode.selectNodes("./Implantate");
      }
      if (!implantXmlNodes.isEmpty()) {
         for (Node node : implantXmlNodes) {
            // resetFocus is false so that loading stored implants does not move keyboard focus.
            addImplant(node, false);
         }
      }
      // Stored data is added without a cap, so more than ten implants can be shown; the button is
      // then disabled.
      if (implantsCount >= 10) {
         addImplantButton.setEnabled(false);
      }
   }

   /**
    * Creates one implant box and its data nodes. implantXmlNode supplies stored values or is null
    * for an empty box, and resetFocus moves focus to the new name field.
    */
   private void addImplant(Node implantXmlNode, boolean resetFocus) {
      // One listener per box tracks whether its fields hold input; the remove action reads it to
      // decide whether to ask before deleting.
      final DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
      initializeNewContainer(decideValidationDocumentListener, false);

      // Incremented before layout, so the new 1-based number drives both the grid cell and the
      // heading.
      implantsCount++;
      JPanel borderPanel = new JPanel();
      final BoxLayout borderBoxLayout = new BoxLayout(borderPanel, BoxLayout.Y_AXIS);
      borderPanel.setBorder(BorderFactory.createEtchedBorder());
      borderPanel.setLayout(borderBoxLayout);
      JPanel implantContainer = new JPanel();
      final BoxLayout implantBoxLayout = new BoxLayout(implantContainer, BoxLayout.Y_AXIS);
      implantContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      implantContainer.setLayout(implantBoxLayout);
      borderPanel.add(implantContainer);

      // four implants per row, below the heading row
      newImplantColumn = (implantsCount - 1) % 4;
      // Example: the 6th implant gets column (6-1)%4 = 1 and row 5/4+1 = 2, which is the second
      // cell of the second implant row; row 0 holds the heading.
      newImplantRow = ((implantsCount - 1) / 4) + 1;
      mainGridBagConstraints.gridx = newImplantColumn;
      mainGridBagConstraints.gridy = newImplantRow;
      mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
      mainContainer.add(borderPanel, mainGridBagConstraints);

      JPanel implantHeadingContainer = new JPanel(new BorderLayout());
      implantContainer.add(implantHeadingContainer);
      JLabel implantHeading = new JLabel("<html><b>Implantat " + implantsCount + "</b></html>");

      // The box, its heading and its number are recorded so removeImplant can move and renumber
      // the box later.
      ImplantPanel implantPanel = new ImplantPanel();
      implantPanel.setPanel(borderPanel);
      implantPanel.setHeading(implantHeading);
      implantPanel.setIndex(implantsCount);
      implantPanels.add(implantPanel);

      implantHeadingContainer.add(implantHeading, BorderLayout.WEST);
      JButton removeButton = new JButton("-");
      removeButton.addFocusListener(new HighlightContainerFocusListener(borderPanel));
      removeButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));
      implantHeadingContainer.add(removeButton, BorderLayout.EAST);
      removeButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

      JPanel implantDataGridBag = new JPanel(new GridBagLayout());
      implantContainer.add(implantDataGridBag);
      GridBagConstraints implantDataGridBagConstraints = new GridBagConstraints();
      implantDataGridBagConstraints.anchor = GridBagConstraints.WEST;
      implantDataGridBagConstraints.gridy = 0;
      implantDataGridBagConstraints.gridx = 0;
      implantDataGridBagConstraints.fill = GridBagConstraints.BOTH;

      // Each implant gets its own "ns2:Implantate" element under the first node, so several
      // implants become sibling elements.
      DataTransferObject implantsNode = new DataTransferObject("ns2:Implantate", decideValidationDocumentListener, this);
      nodes.get(0).addChild(implantsNode);

      String implantText;
      // Values come from descendants of the stored Implantate element; if a child is absent, its
      // field starts empty.
      if (implantXmlNode == null) {
         implantText = null;
      } else if (implantXmlNode.selectSingleNode(".//Implantate") != null) {
         implantText = implantXmlNode.selectSingleNode(".//Implantate").getStringValue();
      } else {
         implantText = null;
      }
      String label = "Implantat";
      String description = "Pflichtfeld / maximal 50 Zeichen";
      // Only the name field has a validator. It is kept in this scope so the remove action can
      // unregister exactly this instance.
      RequiredValidator textRequiredValidator = new RequiredValidator("Text (Implantat " + implantsCount + ")", "Es muss ein Text für das Implantat eingetragen werden.");
      final JTextField implantTextField = addGridBagRow(label, description, "ns2:Implantate", implantsNode, implantDataGridBag, implantDataGridBagConstraints, implantText, 50, borderPanel, removeButton, this, new ValidatorInterface[]{textRequiredValidator});
      implantPanel.setFirstTextField(implantTextField);
      if (implantsCount == 1) {
         // ensure that first added implant gets focused when all implants are removed and a new one is created
         firstTextField = implantTextField;
      }

      String typeText;
      if (implantXmlNode == null) {
         typeText = null;
      } else if (implantXmlNode.selectSingleNode(".//Typenbezeichnung") != null) {
         typeText = implantXmlNode.selectSingleNode(".//Typenbezeichnung").getStringValue();
      } else {
         typeText = null;
      }
      addGridBagRow("Typenbezeichnung", "Maximal 60 Zeichen", "ns2:Typenbezeichnung", implantsNode, implantDataGridBag, implantDataGridBagConstraints, typeText, 60, borderPanel, removeButton, this);

      String implantationDateText;
      if (implantXmlNode == null) {
         implantationDateText = null;
      } else if (implantXmlNode.selectSingleNode(".//Datum_Implantation") != null) {
         implantationDateText = implantXmlNode.selectSingleNode(".//Datum_Implantation").getStringValue();
      } else {
         implantationDateText = null;
      }
      addGridBagRow("Datum der Implantation", "Maximal 15 Zeichen", "ns2:Datum_Implantation", implantsNode, implantDataGridBag, implantDataGridBagConstraints, implantationDateText, 15, borderPanel, removeButton, this);

      // FillerPanel receives this implant's node as its node list, along with the same listener,
      // heading, minus button and box used by the implant's own fields.
      ArrayList<DataTransferObject> fillerNodes = new ArrayList<>();
      fillerNodes.add(implantsNode);
      FillerPanel fillerPanel = new FillerPanel(evaClient, document, fillerNodes, sidebarButton, sidebar, implantXmlNode, this, decideValidationDocumentListener);
      implantContainer.add(fillerPanel);
      fillerPanel.setContainerHeading(implantHeading);
      fillerPanel.setMinusButton(removeButton);
      fillerPanel.setFocusContainer(borderPanel);
      fillerPanel.build();

      NodeService.addNodeToSort(implantsNode);
      NodeService.addNodeToSort(nodes.get(0));

      // An empty box is removed without asking. When it holds data, a dialog is shown and only the
      // answer "2" removes it; any other answer returns focus to currentlyFocusedComponent.
      removeButton.addActionListener(e -> {
         String answer = null;
         if (decideValidationDocumentListener.getIsFilledInContainer()) {
            String message = "Möchten Sie das Implantat " + implantPanel.getIndex() + " wirklich entfernen?";
            answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "Implantat entfernen", message, "1", false, null);
         }

         if (answer == null || answer.equals("2")) {
            removeImplant(implantsNode, implantPanel);
            removeFieldToValidate(textRequiredValidator);
            // The box's fields are withdrawn from fill tracking and the error list is cleared
            // before the sidebar re-checks the remaining fields.
            for (JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
               removeComponentForIsFilled(component);
            }
            ErrorList.clear();
            sidebar.revalidateEmergencyDataFormFields();
            revalidate();
            if (implantsCount < 10) {
               addImplantButton.setEnabled(true);
            }

            // Focus moves after pending events. With no implants left, the sidebar button font is
            // reset and the "+" button takes focus; otherwise the name field of the new implant 1
            // does.
            SwingUtilities.invokeLater(() -> {
               if (implantsCount == 0) {
                  sidebarButton.setFont(FontProvider.getInstance().getFont14());
                  addImplantButton.requestFocusInWindow();
               } else {
                  firstTextField.requestFocusInWindow();
               }
            });
         } else {
            SwingUtilities.invokeLater(() -> currentlyFocusedComponent.requestFocusInWindow());
         }
      });

      if (resetFocus) {
         implantTextField.requestFocusInWindow();
      }
   }

   /**
    * Rebuilds the whole grid: every box is removed, the chosen one is dropped from implantPanels,
    * and the rest are re-added in order with new cells, headings and indexes. Example: removing
    * implant 2 of 5 moves the former 3, 4 and 5 into columns 1, 2 and 3 of row 1 and renames them
    * 2 to 4.
    */
   private void removeImplant(DataTransferObject implantsNode, ImplantPanel implantPanel) {
      // Detaches this implant's data node from the first node.
      nodes.get(0).removeChild(implantsNode);
      for (ImplantPanel implantPanelsComponent : implantPanels) {
         mainContainer.remove(implantPanelsComponent.getPanel());
      }
      implantPanels.remove(implantPanel);
      // Recounted in the loop below, so afterwards it equals implantPanels.size().
      implantsCount = 0;
      // re-add the remaining implants so that they are renumbered and laid out without gaps
      for (ImplantPanel implantPanelsComponent : implantPanels) {
         implantsCount++;
         newImplantColumn = (implantsCount - 1) % 4;
         newImplantRow = ((implantsCount - 1) / 4) + 1;
         mainGridBagConstraints.gridx = newImplantColumn;
         mainGridBagConstraints.gridy = newImplantRow;
         mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
         mainContainer.add(implantPanelsComponent.getPanel(), mainGridBagConstraints);
         implantPanelsComponent.getHeading().setText("<html><b>Implantat " + implantsCount + "</b></html>");
         implantPanelsComponent.setIndex(implantsCount);
         // firstTextField follows whichever box now has number 1; when no boxes remain, it is left
         // as it was.
         if (implantsCount == 1) {
            firstTextField = implantPanelsComponent.getFirstTextField();
         }
      }
      this.revalidate();
      this.repaint();
   }

   /**
    * Per-box record holding the outer bordered panel, the heading label, the name field and the
    * current 1-based number, which appears in the heading and in the removal dialog.
    */
   private class ImplantPanel {
      private JPanel panel;
      private JTextField firstTextField;
      private JLabel heading;
      private int index;

      public JPanel getPanel() {
         return panel;
      }

      public void setPanel(JPanel panel) {
         this.panel = panel;
      }

      public JTextField getFirstTextField() {
         return firstTextField;
      }

      public void setFirstTextField(JTextField firstTextField) {
         this.firstTextField = firstTextField;
      }

      public JLabel getHeading() {
         return heading;
      }

      public void setHeading(JLabel heading) {
         this.heading = heading;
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
      if (firstTextField != null) {
         firstTextField.requestFocusInWindow();
      }
   }
}
