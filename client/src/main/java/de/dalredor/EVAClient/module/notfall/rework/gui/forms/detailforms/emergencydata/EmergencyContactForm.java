/*
 * Builds the emergency-contact section of the emergency data form as Swing panels and mirrors its
 * fields into a DataTransferObject tree whose root is attached to the first entry of the passed
 * nodes list. The constructor runs init, which lays out the description, last name and first name
 * rows, prefilled from the XML document when one is given. init then calls
 * addCommunicationItemContainer once per communication element found in the document, or once with
 * no node, so at least one item starts on screen. The plus button and each item's minus button add
 * or remove items at run time, renumber the rest and keep communicationCount, the communications
 * list and the DTO children in step. Required checks are wrapped so they only report once the
 * whole form, or the matching communication slot, is filled.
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

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 *
 * This class represents the emergency data form which includes fields such as 'Notfallkontakt-Bezeichnung', 'Nachname', 'Vorname', 'Telefon', 'Fax' and
 * 'E-Mail'.
 *
 */
public class EmergencyContactForm extends Form {

	/**
	 * Number of communication items currently shown. The plus button adds items only up to 3, a
	 * loaded document may bring more.
	 */
	private int communicationCount = 0;
	/**
	 * One fill flag for each of the first three communication items, read by IsFilledValidator.
	 */
	private final boolean[] communicationFilled = { false, false, false };

	/**
	 * DTO for the contact element; it is a child of nodes.get(0) and the parent of every
	 * communication DTO, so removing an item means removing its child from here.
	 */
	private DataTransferObject emergencyContactNode;

	private JTextField descriptionTextField;

	/**
	 * Kept as fields so both required checks on the contact rows stay reachable for the life of
	 * the form.
	 */
	private EmergencyContactRequiredValidator descriptionRequiredValidator;
	private EmergencyContactRequiredValidator lastNameRequiredValidator;

	/**
	 * Items in on-screen order; a position in this list, counted from 1, becomes the item's number
	 * after any removal.
	 */
	private final ArrayList<EmergencyContactForm.Communication> communications = new ArrayList<>();

	/**
	 * Outer bordered panel, passed to every row and button so focus anywhere inside highlights the
	 * whole section.
	 */
	private JPanel emergencyContactBorderPanel;

	/**
	 * Phone field of the item currently numbered 1, used as the focus target after an item is
	 * removed.
	 */
	private JTextField firstCommunicationTextField;

	/**
	 * nodes must hold at least one element, because init attaches the contact DTO to nodes.get(0);
	 * document may be null, which gives an empty form with one blank communication item.
	 */
	public EmergencyContactForm(EVAClientInterface evaClient, ArrayList<DataTransferObject> nodes, Document document, Sidebar sidebar,
			JideButton sidebarButton) {
		super(evaClient, document, nodes, sidebar, sidebarButton);
		setID(Sidebar.EMERGENCY_CONTACT_FORM);
		init();
	}

	private void init() {
		// One listener instance is handed to every DTO and to each addCommunicationItemContainer
		// call; its fill state later decides whether removing an item needs a confirmation.
		final Form.DecideValidationDocumentListener decideValidationDocumentListener = new Form.DecideValidationDocumentListener();
		initializeNewContainer(decideValidationDocumentListener, false);

		emergencyContactBorderPanel = new JPanel();
		final BoxLayout emergencyContactBorderPanelBoxLayout = new BoxLayout(emergencyContactBorderPanel, BoxLayout.Y_AXIS);
		emergencyContactBorderPanel.setLayout(emergencyContactBorderPanelBoxLayout);
		emergencyContactBorderPanel.setBorder(BorderFactory.createEtchedBorder());
		add(emergencyContactBorderPanel);

		final JPanel emergencyContactWrapper = new JPanel();
		final BoxLayout emergencyContactWrapperBoxLayout = new BoxLayout(emergencyContactWrapper, BoxLayout.Y_AXIS);
		emergencyContactWrapper.setLayout(emergencyContactWrapperBoxLayout);
		emergencyContactWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		emergencyContactBorderPanel.add(emergencyContactWrapper);

		final JPanel emergencyContactContainer = new JPanel(new GridBagLayout());
		emergencyContactWrapper.add(emergencyContactContainer);
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;

		gridBagConstraints.anchor = GridBagConstraints.WEST;

		final JLabel emergencyContactHeading = new JLabel("<html><b>Notfallkontakt</b></html>");
		emergencyContactContainer.add(emergencyContactHeading, gridBagConstraints);
		gridBagConstraints.gridy++;

		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridwidth = 2;

		emergencyContactContainer.add(new JSeparator(), gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0D;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridwidth = 1;

		emergencyContactContainer.add(Box.createVerticalStrut(10), gridBagConstraints);
		gridBagConstraints.gridy++;

		// Created before any row so the rows below can attach their field DTOs to it.
		emergencyContactNode = new DataTransferObject("ns2:NFD_Benachrichtigungskontakt", decideValidationDocumentListener, this);
		nodes.get(0).addChild(emergencyContactNode);

		Node emergencyContactXmlNode = null;

		if (document != null) {
			// The ".//" path searches all descendants and returns only the first match, so a
			// document with several contact elements prefills from the first one.
			emergencyContactXmlNode = document.selectSingleNode(".//NFD_Benachrichtigungskontakt");
		}

		descriptionRequiredValidator = new EmergencyContactRequiredValidator("Bezeichnung des Notfallkontakts",
				"Es muss eine Bezeichnung eingegeben werden.");

		// Yields null both when no contact element exists and when it lacks a description child,
		// so the row starts empty in either case.
		final String descriptionText = emergencyContactXmlNode == null ? null
				: emergencyContactXmlNode.selectSingleNode(".//NFD_BK_Bezeichnung") != null
						? emergencyContactXmlNode.selectSingleNode(".//NFD_BK_Bezeichnung").getStringValue()
						: null;
		descriptionTextField = addGridBagRow("Bezeichnung", "Maximal 50 Zeichen", "ns2:NFD_BK_Bezeichnung", emergencyContactNode,
				emergencyContactContainer, gridBagConstraints, descriptionText, 50, emergencyContactBorderPanel,
				null, this, new ValidatorInterface[] { descriptionRequiredValidator });

		lastNameRequiredValidator = new EmergencyContactRequiredValidator("Nachname (Notfallkontakt)",
				"Es muss ein Nachname eingegeben werden.");

		final String lastNameText = emergencyContactXmlNode == null ? null
				: emergencyContactXmlNode.selectSingleNode(".//NFD_BK_Nachname") != null
						? emergencyContactXmlNode.selectSingleNode(".//NFD_BK_Nachname").getStringValue()
						: null;
		addGridBagRow("Nachname", "Maximal 45 Zeichen", "ns2:NFD_BK_Nachname", emergencyContactNode, emergencyContactContainer,
				gridBagConstraints, lastNameText, 45, emergencyContactBorderPanel, null, this,
				new ValidatorInterface[] { lastNameRequiredValidator });

		final String firstNameText = emergencyContactXmlNode == null ? null
				: emergencyContactXmlNode.selectSingleNode(".//NFD_BK_Vorname") != null
						? emergencyContactXmlNode.selectSingleNode(".//NFD_BK_Vorname").getStringValue()
						: null;
		// The first name gets no validator, unlike description and last name, so leaving it empty
		// produces no error.
		addGridBagRow("Vorname", "Maximal 45 Zeichen", "ns2:NFD_BK_Vorname", emergencyContactNode, emergencyContactContainer,
				gridBagConstraints, firstNameText, 45, emergencyContactBorderPanel, null, this);

		List<Node> communicationXmlNodes = new ArrayList<Node>();

		if (document != null) {
			// Collects every communication element anywhere in the document; each one becomes one
			// item, so a loaded document can show more than three.
			communicationXmlNodes = document.selectNodes(".//NFD_BK_Kommunikation");
		}

		final JPanel communicationContainer = new JPanel();
		final BoxLayout communicationContainerBoxLayout = new BoxLayout(communicationContainer, BoxLayout.Y_AXIS);
		communicationContainer.setLayout(communicationContainerBoxLayout);

		final JPanel communicationItemHeadingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		communicationContainer.add(communicationItemHeadingContainer);
		communicationItemHeadingContainer.add(new JLabel("<html><b>K<u>o</u>mmunikation hinzufügen</b></html>"));

		final JButton communicationPlusButton = new JButton("+");
		// Alt+O, matching the underlined o in the heading label.
		communicationPlusButton.setMnemonic(KeyEvent.VK_O);
		communicationPlusButton.addFocusListener(new Form.HighlightContainerFocusListener(emergencyContactBorderPanel));
		communicationPlusButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);

		// Passes resetFocus as true so the new item's phone field takes focus, and the sidebar is
		// refreshed so it reflects the changed field set.
		communicationPlusButton.addActionListener(e -> {
			addCommunicationItemContainer(communicationContainer, null, communicationPlusButton, true,
					decideValidationDocumentListener);
			sidebar.revalidateEmergencyDataFormFields();
		});

		communicationItemHeadingContainer.add(communicationPlusButton);

		// With no stored communications one blank item is still added, so the form never starts
		// with zero items.
		if (!communicationXmlNodes.isEmpty()) {
			for (final Node communicationXmlNode : communicationXmlNodes) {
				addCommunicationItemContainer(communicationContainer, communicationXmlNode, communicationPlusButton, false,
						decideValidationDocumentListener);
			}
		} else {
			addCommunicationItemContainer(communicationContainer, null, communicationPlusButton, false,
					decideValidationDocumentListener);
		}

		emergencyContactWrapper.add(communicationContainer);

		revalidate();
	}

	/**
	 * Adds another communication item container.
	 *
	 * @param communicationContainer the container in which another communication item container has to be added
	 * @param communicationXmlNode the XML node of the communication item
	 * @param communicationPlusButton the plus button in the communication container to add another communication item
	 * @param resetFocus true = reset focus to 'Telefonnummer'; false = do not reset focus
	 * @param decideValidationDocumentListener the document listener to decide whether a field has been filled or not
	 */
	private void addCommunicationItemContainer(final JPanel communicationContainer, Node communicationXmlNode,
			final JButton communicationPlusButton, final boolean resetFocus,
			final Form.DecideValidationDocumentListener decideValidationDocumentListener) {
		// Runs before the counter is raised; the boolean differs from the false used in init.
		initializeNewContainer(decideValidationDocumentListener, true);

		// Raised before the index is assigned, so the first item gets 1 and the third gets 3.
		communicationCount++;
		final ArrayList<ValidatorInterface> validators = new ArrayList<>();

		final EmergencyContactForm.Communication communication = new EmergencyContactForm.Communication();
		communications.add(communication);

		communication.setIndex(communicationCount);

		final JPanel communicationItemContainer = new JPanel();
		final JLabel communicationItemHeading = new JLabel();
		communication.setHeading(communicationItemHeading);
		communicationItemHeading.setText("<html><b>Kommunikation " + communicationCount + "</b></html>");
		final BoxLayout communicationItemContainerBoxLayout = new BoxLayout(communicationItemContainer, BoxLayout.Y_AXIS);
		communicationItemContainer.setLayout(communicationItemContainerBoxLayout);
		communicationContainer.add(communicationItemContainer);

		// Example: after the third item the plus button turns off; loading four stored items
		// leaves it off as well, since the count is 4.
		if (communicationCount >= 3) {
			communicationPlusButton.setEnabled(false);
		} else {
			communicationPlusButton.setEnabled(true);
		}

		final JPanel communicationItemHeadingContainer = new JPanel(new BorderLayout());
		communicationItemContainer.add(communicationItemHeadingContainer);

		communicationItemHeadingContainer.add(communicationItemHeading, BorderLayout.WEST);

		// Each item owns its own communication DTO under the contact DTO; the minus handler
		// removes exactly this object.
		final DataTransferObject parentCommunicationNode = new DataTransferObject("ns2:NFD_BK_Kommunikation",
				decideValidationDocumentListener, this);
		emergencyContactNode.addChild(parentCommunicationNode);

		final JButton minusButton = new JButton("-");
		minusButton.addFocusListener(new Form.HighlightContainerFocusListener(emergencyContactBorderPanel));
		minusButton.addFocusListener(new Form.SetMinusButtonMnemonicFocusListener(minusButton));
		communication.setMinusButton(minusButton);
		minusButton.setBackground(ColorProvider.GREEN_TITLE_COLOR);
		communicationItemHeadingContainer.add(minusButton, BorderLayout.EAST);

		// Confirmation is asked only when the listener reports content; with no content answer
		// stays null and removal goes ahead at once.
		minusButton.addActionListener(e -> {
			String answer = null;

			if (decideValidationDocumentListener.getIsFilledInContainer()) {
				final String message = "Möchten Sie die Kommunikation " + communication.getIndex() + " wirklich entfernen?";

				answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
						"Notfalldatenmanagement", "Kommunikation entfernen", message, "1", false, null);
			}

			// Removal happens on null (no dialog shown) or on the answer "2"; any other answer
			// keeps the item and only restores focus.
			if (answer == null || answer.equals("2")) {
				communicationCount--;

				communicationContainer.remove(communicationItemContainer);
				communications.remove(communication);
				emergencyContactNode.removeChild(parentCommunicationNode);
				// Renumbers the remaining items from 1 so headings, stored indices and the
				// confirmation text stay gapless, e.g. removing item 2 of 3 turns old item 3 into
				// item 2.
				int communicationNumber = 0;

				for (final EmergencyContactForm.Communication communicationItem : communications) {
					communicationNumber++;
					communicationItem.getHeading().setText("<html><b>Kommunikation " + communicationNumber + "</b></html>");
					communicationItem.setIndex(communicationNumber);

					// Together with the next check: with one item left its minus button is off;
					// with two or more every minus button, the first included, is on, since the
					// second check overrides the first.
					if (communicationNumber == 1) {
						communicationItem.getMinusButton().setEnabled(false);
					}

					if (communicationCount > 1) {
						communicationItem.getMinusButton().setEnabled(true);
					}

					if (communicationNumber == 1) {
						firstCommunicationTextField = communicationItem.getFirstTextField();
					}
				}

				if (communicationCount >= 3) {
					communicationPlusButton.setEnabled(false);
				} else {
					communicationPlusButton.setEnabled(true);
				}

				// Holds this item's IsFilledValidator, added further down after the handler was
				// created, so the handler sees it through the shared list.
				for (final ValidatorInterface validator : validators) {
					removeFieldToValidate(validator);
				}

				// Unregisters every component known to the listener passed in, not just this
				// item's fields.
				for (final JComponent component : decideValidationDocumentListener.getComponents().keySet()) {
					removeComponentForIsFilled(component);
				}

				// Errors are cleared first, then the sidebar and layout are refreshed so stale
				// messages for removed fields disappear.
				ErrorList.clear();
				sidebar.revalidateEmergencyDataFormFields();
				revalidate();

				// Deferred so the focus request runs after the removal and revalidation have been
				// processed; with no item left the plus button gets focus instead.
				SwingUtilities.invokeLater(() -> {
					if (communicationCount == 0) {
						communicationPlusButton.requestFocusInWindow();
					} else {
						firstCommunicationTextField.requestFocusInWindow();
					}
				});
			} else {
				// Cancelled removal: the inherited currentlyFocusedComponent gets focus back once
				// the dialog has closed.
				SwingUtilities.invokeLater(() -> currentlyFocusedComponent.requestFocusInWindow());
			}
		});

		// Applies the same minus-button rule as the removal handler, now counting the newly added
		// item.
		int communicationCounter = 0;

		for (final EmergencyContactForm.Communication communicationItem : communications) {
			communicationCounter++;

			if (communicationCounter == 1) {
				communicationItem.getMinusButton().setEnabled(false);
			}

			if (communicationCount > 1) {
				communicationItem.getMinusButton().setEnabled(true);
			}
		}

		final JPanel communicationDataGridBag = new JPanel(new GridBagLayout());

		final GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;

		gridBagConstraints.anchor = GridBagConstraints.WEST;

		Node communicationXmlChildNode = null;

		if (communicationXmlNode != null) {
			// Phone, fax and e-mail are read below this child, not directly below the
			// communication element.
			communicationXmlChildNode = communicationXmlNode.selectSingleNode(".//Kommunikationsdaten");
		}

		final DataTransferObject communicationNode = new DataTransferObject("Kommunikationsdaten", decideValidationDocumentListener, this);
		parentCommunicationNode.addChild(communicationNode);

		// Slot is zero-based: the third item checks communicationFilled[2], while a fourth loaded
		// item gets 3, past the array, and is treated as not marked.
		final IsFilledValidator requiredValidator = new IsFilledValidator("Telefonnummer (Notfallkontakt)",
				"Es muss eine Telefonnummer eingetragen werden.", communicationCount - 1);
		validators.add(requiredValidator);

		// A second check on the same field that only reports once the whole contact form counts as
		// filled.
		final EmergencyContactRequiredValidator phoneRequiredValidator = new EmergencyContactRequiredValidator(
				"Telefonnummer (Notfallkontakt)", "Es muss eine Telefonnummer eingetragen werden.");

		final String textPhone = communicationXmlChildNode == null ? null
				: communicationXmlChildNode.selectSingleNode(".//Telefonnummer") != null
						? communicationXmlChildNode.selectSingleNode(".//Telefonnummer").getStringValue()
						: null;
		final JTextField textFieldPhone = addGridBagRow("Telefonnummer", "Pflichtfeld / maximal 25 Zeichen", "Telefonnummer",
				communicationNode, communicationDataGridBag, gridBagConstraints, textPhone, 25,
				emergencyContactBorderPanel, minusButton, this, new ValidatorInterface[] { requiredValidator, phoneRequiredValidator });
		// Stored so renumbering can find the new first item's phone field.
		communication.setFirstTextField(textFieldPhone);

		// Only the item numbered 1 at creation sets the focus target here; later changes go
		// through the minus handler.
		if (communicationCount == 1) {
			firstCommunicationTextField = textFieldPhone;
		}

		final String textFax = communicationXmlChildNode == null ? null
				: communicationXmlChildNode.selectSingleNode(".//Faxnummer") != null
						? communicationXmlChildNode.selectSingleNode(".//Faxnummer").getStringValue()
						: null;
		addGridBagRow("Faxnummer ", "Maximal 25 Zeichen", "Faxnummer", communicationNode, communicationDataGridBag, gridBagConstraints,
				textFax, 25, emergencyContactBorderPanel, minusButton, this);

		final String textEmail = communicationXmlChildNode == null ? null
				: communicationXmlChildNode.selectSingleNode(".//E-Mail") != null
						? communicationXmlChildNode.selectSingleNode(".//E-Mail").getStringValue()
						: null;
		addGridBagRow("E-Mail-Adresse", "Maximal 40 Zeichen", "E-Mail", communicationNode, communicationDataGridBag, gridBagConstraints,
				textEmail, 40, emergencyContactBorderPanel, minusButton, this);

		communicationItemContainer.add(communicationDataGridBag);

		sidebar.revalidateEmergencyDataFormFields();
		revalidate();

		// Items created during init pass false, so loading a document never moves focus into a
		// communication field.
		if (resetFocus) {
			textFieldPhone.requestFocusInWindow();
		}

		// Called with the contact DTO after each added item, including every item added during
		// init.
		NodeService.addNodeToSort(emergencyContactNode);
	}

	/**
	 * This class represents a communication item in the emergency contact section of the emergency data form which includes fields such as 'Telefon', 'Fax'
	 * and 'E-Mail'.
	 *
	 */
	private class Communication {
		/**
		 * Text rewritten with the new number whenever an item is removed.
		 */
		private JLabel heading;

		private JTextField firstTextField;

		private JButton minusButton;

		/**
		 * One-based, matching the heading, and used in the removal confirmation message.
		 */
		private int index;

		public JLabel getHeading() {
			return heading;
		}

		public void setHeading(JLabel heading) {
			this.heading = heading;
		}

		public JTextField getFirstTextField() {
			return firstTextField;
		}

		public void setFirstTextField(JTextField firstTextField) {
			this.firstTextField = firstTextField;
		}

		public JButton getMinusButton() {
			return minusButton;
		}

		public void setMinusButton(JButton minusButton) {
			this.minusButton = minusButton;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 *
	 * Validates a required field only once the emergency contact form has been filled
	 *
	 */
	private class EmergencyContactRequiredValidator extends RequiredValidator {

		public EmergencyContactRequiredValidator(String fieldName, String message) {
			super(fieldName, message);
		}

		@Override
		public boolean evaluate(JComponent fieldToEvaluate) {
			// Before the form counts as filled, an earlier error from this check is withdrawn and
			// false is returned without adding a new one.
			if (!EmergencyContactForm.this.isFilled()) {
				if (ErrorList.has(error)) {
					ErrorList.remove(error);
				}

				return false;
			}

			return super.evaluate(fieldToEvaluate);
		}
	}

	/**
	 *
	 * Validates a required field only once the communication item with the given index has been marked as filled
	 *
	 */
	private class IsFilledValidator extends RequiredValidator {

		/**
		 * Zero-based slot in communicationFilled, fixed when the item is created and not updated
		 * when items are renumbered.
		 */
		private int index = 0;

		public IsFilledValidator(String fieldName, String message, int index) {
			super(fieldName, message);
			this.index = index;
		}

		@Override
		public boolean evaluate(JComponent fieldToEvaluate) {
			// Same silent failure per item: the required check applies only once the item at this
			// index is marked filled. An item beyond the flags' slots counts as not marked.
			if (index >= communicationFilled.length || !communicationFilled[index]) {
				// error is the inherited error entry of RequiredValidator, removed only if
				// ErrorList still holds it.
				if (ErrorList.has(error)) {
					ErrorList.remove(error);
				}

				return false;
			}

			return super.evaluate(fieldToEvaluate);
		}
	}

	/**
	 * Focuses the description field, which init creates, so this must not run before the
	 * constructor finishes.
	 */
	public void setFocus() {
		descriptionTextField.requestFocusInWindow();
	}
}
