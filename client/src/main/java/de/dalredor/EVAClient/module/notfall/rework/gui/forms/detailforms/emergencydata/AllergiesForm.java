package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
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

/**
 * Form for up to ten button-added allergy entries, each a substance/reaction pair placed in a
 * four-column grid.
 */
public class AllergiesForm extends Form {
    private int allergiesCount = 0;
    private int newAllergyColumn = 0;
    private int newAllergyRow = 1;
    private JPanel mainContainer;
    private GridBagConstraints mainGridBagConstraints;
    /**
     * List order is display order; position i+1 is the number shown in each heading.
     */
    private final ArrayList<AllergyPanel> allergyPanels = new ArrayList<>();
    private JButton addAllergyButton;
    private JTextField substanceTextField;

    public AllergiesForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar, JideButton sidebarButton) {
        super(evaClient, document, nodes, sidebar, sidebarButton);
        super.setID(Sidebar.ALLERGIES_FORM);
        init();
        revalidate();
    }

    /**
     * init:
     * Main container formats the dynamic sub panels for all substance/reaction pairs.
     * Heading container is a flow layout containing the main heading and the add button, which adds a new allergy
     * container. Only 10 allergy sub panels can be added via the button.
     * Check if any "Unvertraeglichkeit" is already set. If so, loop over those and call addAllergy() for each.
     */
    private void init() {
        super.setLabelColumnWidth(120);

        mainContainer = new JPanel(new GridBagLayout());
        this.add(mainContainer);

        mainGridBagConstraints = new GridBagConstraints();
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 3;

        JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainContainer.add(headingContainer, mainGridBagConstraints);
        // The heading spans three columns; the width is reset so each allergy panel takes a single
        // cell.
        mainGridBagConstraints.gridwidth = 1;

        JLabel heading = new JLabel("<html><b>Allergie hinzufügen</b></html>");
        headingContainer.add(heading);

        addAllergyButton = new JButton("+");
        headingContainer.add(addAllergyButton);
        if (allergiesCount >= 10)
            addAllergyButton.setEnabled(false);

        addAllergyButton.addActionListener(addEvent -> {
            addAllergy(null, true);
            revalidate();
            // Checked after the increment in addAllergy, so the tenth added panel disables the
            // button.
            if (allergiesCount >= 10)
                addAllergyButton.setEnabled(false);
        });
        addAllergyButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        addAllergyButton.setMnemonic(KeyEvent.VK_PLUS);

        Node indicationXmlNode = null;

        // Without a document or an NFD_Befunddaten node the list stays empty and no panels are
        // created.
        if (document != null) {
            indicationXmlNode = document.selectSingleNode(".//NFD_Befunddaten");
        }

        List<Node> allergyXmlNodes = new ArrayList<>();
        if (indicationXmlNode != null) {
            allergyXmlNodes = indicationXmlNode.selectNodes(".//Allergien_Unvertraeglichkeiten");
        }
        // Every allergy node in the document is loaded, even beyond ten; the limit below only
        // disables the button.
        if (!allergyXmlNodes.isEmpty()) {
            for (Node node : allergyXmlNodes) {
                addAllergy(node, false);
            }
        }
        // Respect the limit also for allergies loaded from the document
        if (allergiesCount >= 10)
            addAllergyButton.setEnabled(false);
    }

    /**
     * addAllergy:
     * Creates a new allergy sub panel with its own DecideValidationDocumentListener, which tracks whether
     * any field of the sub panel is filled in.
     *
     * The main panel places the sub panels in four columns; the first sub panel is at [0,1].
     * Each sub panel holds a heading with the removeButton and a container with a grid bag layout for
     * the allergy's data.
     *
     * The first field is the substance. Note that the substanceTextField is always set to the one from
     * the very first allergy (count = 1). This is for automatically focusing the first allergy's substance
     * field. If the first allergy is removed, the text field is set again by removeAllergy().
     *
     * The second field is the reaction. Below is the filler panel.
     *
     * If an allergy XML node is passed, its values are used to fill the fields.
     *
     * @param allergyXmlNode the allergy data node from the document, or null for a new empty allergy.
     * @param resetFocus whether the substance field of the new panel should receive the focus.
     */
    private void addAllergy(Node allergyXmlNode, boolean resetFocus) {
        DecideValidationDocumentListener decideValidationDocumentListener = new DecideValidationDocumentListener();
        initializeNewContainer(decideValidationDocumentListener, false);
        allergiesCount++;

        JPanel borderPanel = new JPanel();
        BoxLayout borderBoxLayout = new BoxLayout(borderPanel, BoxLayout.Y_AXIS);
        borderPanel.setBorder(BorderFactory.createEtchedBorder());
        borderPanel.setLayout(borderBoxLayout);

        JPanel allergyContainer = new JPanel();
        BoxLayout allergyBoxLayout = new BoxLayout(allergyContainer, BoxLayout.Y_AXIS);
        allergyContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        allergyContainer.setLayout(allergyBoxLayout);
        borderPanel.add(allergyContainer);
        // Grid cell from the 1-based count, four per row, starting at row 1 because row 0 holds
        // the heading. Example: the 5th allergy gets (5-1)%4 = 0 and (5-1)/4+1 = 2, so column 0,
        // row 2; the 4th gets column 3, row 1.
        newAllergyColumn = (allergiesCount - 1) % 4;
        newAllergyRow = (allergiesCount - 1) / 4 + 1;

        mainGridBagConstraints.gridx = newAllergyColumn;
        mainGridBagConstraints.gridy = newAllergyRow;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainContainer.add(borderPanel, mainGridBagConstraints);

        JPanel allergyHeadingContainer = new JPanel(new BorderLayout());
        allergyContainer.add(allergyHeadingContainer);
        JLabel allergyHeading = new JLabel("<html><b>Allergie " + allergiesCount + "</b></html>");
        AllergyPanel allergyPanel = new AllergyPanel();
        allergyPanel.setPanel(borderPanel);
        allergyPanel.setHeading(allergyHeading);
        allergyPanels.add(allergyPanel);
        // 1-based position in display order; the confirmation message uses it and removeAllergy
        // renumbers it.
        allergyPanel.setIndex(allergiesCount);

        allergyHeadingContainer.add(allergyHeading, BorderLayout.WEST);
        JButton removeButton = new JButton("-");
        allergyHeadingContainer.add(removeButton, BorderLayout.EAST);
        removeButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        JPanel allergyDataGridBag = new JPanel(new GridBagLayout());
        allergyContainer.add(allergyDataGridBag);
        GridBagConstraints allergyDataGridBagConstraints = new GridBagConstraints();
        allergyDataGridBagConstraints.anchor = GridBagConstraints.WEST;
        allergyDataGridBagConstraints.gridy = 0;
        allergyDataGridBagConstraints.gridx = 0;
        allergyDataGridBagConstraints.fill = GridBagConstraints.BOTH;

        // Node representing the "Unverträglichkeit"
        DataTransferObject allergyNode = new DataTransferObject("ns2:Allergien_Unvertraeglichkeiten",
                decideValidationDocumentListener,
                this);
        // The allergy node hangs under the first node; removeAllergy detaches the same object.
        nodes.get(0).addChild(allergyNode);

        // Action listener for the removeButton
        removeButton.addActionListener(e -> {
            // Stays null when nothing in the container is filled in, so an empty allergy is
            // removed without a dialog. Removal happens on null or on answer "2"; any other answer
            // keeps the panel.
            String answer = null;
            // Ask for confirmation only if the container has content
            if (decideValidationDocumentListener.getIsFilledInContainer()) {
                String message = "Möchten Sie die Allergie " + allergyPanel.getIndex() + " wirklich entfernen?";
                answer = EvaJnaDialog.getInstance(evaClient).showDialog(null,
                        null,
                        "Notfalldatenmanagement",
                        "Allergie entfernen",
                        message,
                        "1",
                        false,
                        null);
            }
            // Removal was not confirmed
            if (answer != null && !answer.equals("2")) {
                // Restore the focus to the previously focused component
                SwingUtilities.invokeLater(() -> currentlyFocusedComponent.requestFocusInWindow());
            } else {
                // Allergy panel is removed.
                removeAllergy(allergyNode, allergyPanel);
                revalidate();
                // Adding is possible again below the limit
                if (allergiesCount < 10)
                    addAllergyButton.setEnabled(true);

                // Unregister all components of the removed container
                for (JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
                    // The removed fields are unregistered so they no longer count toward the
                    // form's filled-in state.
                    removeComponentForIsFilled(component);
                }

                // Errors are cleared before the sidebar revalidates, so what remains comes from
                // that revalidation.
                ErrorList.clear();
                sidebar.revalidateEmergencyDataFormFields();

                SwingUtilities.invokeLater(() -> {
                    // With no allergies left, focus goes to the add button because
                    // substanceTextField would point at a removed field. Deferred so it runs after
                    // the removal and relayout.
                    if (allergiesCount == 0) {
                        sidebarButton.setFont(FontProvider.getInstance().getFont14());
                        addAllergyButton.requestFocusInWindow();
                    } else {
                        substanceTextField.requestFocusInWindow();
                    }
                });
            }
        });
        // Add a highlight border if focused
        removeButton.addFocusListener(new HighlightContainerFocusListener(borderPanel));
        // Add a different mnemonic in case the minus button is in focus
        removeButton.addFocusListener(new SetMinusButtonMnemonicFocusListener(removeButton));

        // A missing node or missing Substanz child both give null, which leaves the field empty.
        String substanceText = (allergyXmlNode == null) ? null
                : allergyXmlNode.selectSingleNode(".//Substanz") != null
                ? allergyXmlNode.selectSingleNode(".//Substanz").getStringValue() : null;
        JTextField localSubstanceTextField = addGridBagRow("Substanz", "Maximal 50 Zeichen", "ns2:Substanz",
                allergyNode, allergyDataGridBag, allergyDataGridBagConstraints, substanceText, 50,
                borderPanel, removeButton, this);
        allergyPanel.setSubstance(localSubstanceTextField);
        // If first, update substanceTextField
        if (allergiesCount == 1)
            substanceTextField = localSubstanceTextField;

        String text = (allergyXmlNode == null) ? null
                : allergyXmlNode.selectSingleNode(".//Reaktion") != null
                ? allergyXmlNode.selectSingleNode(".//Reaktion").getStringValue() : null;
        addGridBagRow("Reaktion", "Maximal 75 Zeichen", "ns2:Reaktion", allergyNode, allergyDataGridBag,
                allergyDataGridBagConstraints, text, 75, borderPanel, removeButton, this);

        // Create filler panel and add it to container
        ArrayList<DataTransferObject> nodesForFiller = new ArrayList<>();
        nodesForFiller.add(allergyNode);
        // The filler panel gets a list holding only this allergy's node, so its data is placed
        // under this allergy.
        FillerPanel fillerPanel = new FillerPanel(evaClient, document, nodesForFiller, sidebarButton, sidebar,
                allergyXmlNode, this,
                decideValidationDocumentListener);
        allergyContainer.add(fillerPanel);
        fillerPanel.setContainerHeading(allergyHeading);
        fillerPanel.setFocusContainer(borderPanel);
        fillerPanel.setMinusButton(removeButton);
        fillerPanel.build();

        // Set focus if it is a new panel
        if (resetFocus)
            localSubstanceTextField.requestFocusInWindow();
        NodeService.addNodeToSort(nodes.get(0));
    }

    /**
     * removeAllergy:
     * Removes the given allergy node from the first node and all allergy panels from the mainContainer.
     * Then the given panel is dropped and each remaining allergyPanel is re-added at its new grid bag
     * position. Heading and index are updated.
     * @param currentNode the allergy node to remove
     * @param panelToRemove the allergy panel to remove
     */
    private void removeAllergy(DataTransferObject currentNode, AllergyPanel panelToRemove) {
        // Remove the allergy node from nodes
        nodes.get(0).removeChild(currentNode);

        // Every panel is taken out first, including the one being removed, so the loop below can
        // re-add the survivors into gapless cells in list order.
        for (AllergyPanel allergyPanel : allergyPanels)
            mainContainer.remove(allergyPanel.getPanel());
        // Removed from the list only after all panels left the container, so its component is also
        // gone from the grid.
        allergyPanels.remove(panelToRemove);

        // The count is rebuilt from the remaining list rather than decremented, so numbering,
        // index and grid position always match list order after a removal.
        allergiesCount = 0;
        // Go through allergyPanels and set allergiesCount to index for each and then re-add
        for (AllergyPanel allergyPanel : allergyPanels) {
            allergiesCount++;
            newAllergyColumn = (allergiesCount - 1) % 4;
            newAllergyRow = (allergiesCount - 1) / 4 + 1;

            mainGridBagConstraints.gridx = newAllergyColumn;
            mainGridBagConstraints.gridy = newAllergyRow;
            mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
            mainContainer.add(allergyPanel.getPanel(), mainGridBagConstraints);

            allergyPanel.getHeading().setText("<html><b>Allergie " + allergiesCount + "</b></html>");
            allergyPanel.setIndex(allergiesCount);

            // The first panel provides the substance field to focus
            if (allergiesCount == 1)
                substanceTextField = allergyPanel.getSubstance();
        }

        revalidate();
        repaint();
    }

    /**
     * class:
     * Holds all sub panel related objects.
     */
    private class AllergyPanel {
        private JPanel panel;
        private JTextField substance;
        private JLabel heading;
        private int index;

        public JPanel getPanel() {
            return panel;
        }

        public void setPanel(JPanel panel) {
            this.panel = panel;
        }

        public JTextField getSubstance() {
            return substance;
        }

        public void setSubstance(JTextField substance) {
            this.substance = substance;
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

    /**
     * Focuses the first allergy's substance field, or the add button when there are none, since
     * the field is only valid while count is above zero.
     */
    public void setFocus() {
        if (allergiesCount > 0)
            substanceTextField.requestFocusInWindow();
        else
            addAllergyButton.requestFocusInWindow();
    }
}
