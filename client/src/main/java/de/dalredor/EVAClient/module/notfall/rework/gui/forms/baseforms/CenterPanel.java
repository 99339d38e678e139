/*
 * Hosts the module's forms inside a wrapper panel, with the patient header above and a save/cancel
 * button row below. A single integer state, currentCancelActionState, decides what both buttons
 * do. Callers set it through switchCancelButtonAction when they open a form, and each completed
 * save or confirmed cancel sets it back to CLOSE_ACTION. A save sorts the form's nodes through
 * NodeService, builds XML through XMLService, and checks the shared ErrorList. If the errors are
 * accepted or there are none, it writes to the matching repository and sends the sidebar back to
 * its selection view. Escape and F9 are routed to the same two buttons.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.EvaPatientenKopf;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.ErrorDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent.PersonalConsentLastWriteDateService;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;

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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Panel that is placed in the center of the notfall/emp module plugin window and contains all forms
 */
public class CenterPanel extends JPanel {

	/**
	 * Client handle used for the patient header, the dialogs, the XML writers and closing the
	 * plugin.
	 */
	private final EVAClientInterface evaClient;
	/**
	 * Holds the one form currently shown; renderPanel replaces its contents, and init places it in
	 * the center of borderPanel.
	 */
	private final JPanel wrapper;
	/**
	 * Sidebar that every save and cancel path sends back to a selection or initial view after the
	 * state changes.
	 */
	private final Sidebar sidebar;
	private JPanel southContainer;
	/**
	 * Both buttons are built in field initializers, so they exist before init adds them to
	 * southContainer. Their inner-class actions read currentCancelActionState only when clicked.
	 */
	private final JButton saveButton = new JButton(new SaveAction());
	private final JButton cancelButton = new JButton(new CancelAction());
	/**
	 * Replaced wholesale by updatePatientHeader rather than refreshed in place.
	 */
	private EvaPatientenKopf patientHeader;
	/**
	 * Root layout panel: header in NORTH, wrapper in CENTER, button row in SOUTH.
	 */
	private JPanel borderPanel;

	/**
	 * State codes for currentCancelActionState. switchCancelButtonAction and CancelAction handle
	 * all seven. SaveAction handles only the four CANCEL_*FORMS states and does nothing in the
	 * others.
	 */
	public static final int CLOSE_ACTION = 0;
	public static final int CANCEL_EMERGENCYDATAFORMS_ACTION = 1;
	public static final int CANCEL_PERSONALCONSENTFORMS_ACTION = 2;
	public static final int BACK_FROM_PROFILEPANEL_ACTION = 4;
	public static final int CANCEL_MEDIPLANDATAFORMS_ACTION = 5;
	public static final int CANCEL_MEDIPLANCONSENTFORMS_ACTION = 6;
	public static final int BACK_FROM_PROFILEMPPANEL_ACTION = 7;

	/**
	 * Defines the action of the cancel button and stores its current action state
	 * <br /><br />
	 * Default: CLOSE_ACTION
	 */
	private int currentCancelActionState = CLOSE_ACTION;

	/**
	 * The constructor
	 *
	 * @param sidebar the sidebar the buttons should belong to
	 */
	public CenterPanel(Sidebar sidebar, EVAClientInterface evaClient) {
		this.sidebar = sidebar;
		this.evaClient = evaClient;
		setLayout(new BorderLayout());
		// The wrapper must exist before init runs, because init gives it a border and adds it to
		// borderPanel.
		wrapper = new JPanel(new FlowLayout(FlowLayout.LEFT));
		init();
	}

	/**
	 * Build the main panel and set it to the viewport of the notfalldaten-module plugin window
	 */
	private void init() {

		borderPanel = new JPanel(new BorderLayout());
		patientHeader = new EvaPatientenKopf(evaClient);
		// The header is only attached when a patient ID above zero is set. updatePatientHeader
		// later attaches a new header unconditionally.
		if (evaClient.getPatientID() > 0) {
			borderPanel.add(patientHeader, BorderLayout.NORTH);
		}
		wrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		borderPanel.add(wrapper, BorderLayout.CENTER);

		// Add the save/close buttons to a panel and them to the bottom
		southContainer = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// Hidden at start to match the initial CLOSE_ACTION state, which switchCancelButtonAction
		// also pairs with a hidden save button.
		saveButton.setVisible(false);
		southContainer.add(saveButton);
		southContainer.add(cancelButton);

		// Add mnemonics and their actions for closing the plugin
		String key = "CLOSE";
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits in the window. Because it
		// goes through doClick, Escape follows the current state exactly like a mouse click,
		// including the confirmation dialogs.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
		getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		});

		// Add mnemonic and its action for saving the plugin content
		String keySave = "SAVE";
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keySave);
		getActionMap().put(keySave, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// F9 is ignored while the save button is hidden, so the keystroke can only save in
				// states where switchCancelButtonAction made the button visible.
				if (saveButton.isVisible()) {
					saveButton.doClick();
				}
			}
		});

		borderPanel.add(southContainer, BorderLayout.SOUTH);
		// Added without a constraint, so BorderLayout puts borderPanel in this panel's CENTER.
		this.add(borderPanel);
	}

	/**
	 * Render the given panel as the current active panel
	 *
	 * @param panelToRender the panel we want to render inside the wrapper panel
	 */
	public void renderPanel(JPanel panelToRender) {
		// Old children are hidden before removal, and the new panel is explicitly made visible. A
		// panel hidden here earlier would otherwise stay invisible when rendered again. Passing
		// null just empties the wrapper.
		for (Component child : wrapper.getComponents()) {
			child.setVisible(false);
		}
		wrapper.removeAll();
		if (panelToRender != null) {
			panelToRender.setVisible(true);
			wrapper.add(panelToRender);
		}
		// Revalidate and repaint are needed after swapping children, or the layout and screen keep
		// showing the old form.
		this.revalidate();
		this.repaint();
	}

	/**
	 * Update the current patient header
	 */
	public void updatePatientHeader() {
		// Removing a header that was never added, as when no patient was set, leaves the panel
		// unchanged. The new header then takes the NORTH slot.
		borderPanel.remove(patientHeader);
		patientHeader = new EvaPatientenKopf(evaClient);
		borderPanel.add(patientHeader, BorderLayout.NORTH);
		this.revalidate();
		this.repaint();
	}

	/**
	 * Method to close the plugin by triggering the cancel button
	 */
	public void closePlugin() {
		// Going through the cancel button means an open form first asks for confirmation and
		// resets the state, instead of closing the plugin outright.
		cancelButton.doClick();
	}

	/**
	 * Saves the data of the currently edited form depending on the current action state
	 */
	private class SaveAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		/**
		 * Constructor
		 */
		public SaveAction() {
			putValue(NAME, "Speichern");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SHORT_DESCRIPTION, "Datensatz speichern");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each case disables the save button first and re-enables it on every return or break,
			// which blocks a second click while a save is running.
			switch (currentCancelActionState) {
				case CANCEL_PERSONALCONSENTFORMS_ACTION:
					saveButton.setEnabled(false);
					// Nodes are sorted before the dates are parsed and the XML is written, so the
					// writer sees them in sorted order.
					NodeService.sortAllPersonalConsentNodes();

					boolean parsedDatesSuccess = PersonalConsentLastWriteDateService.parseDates();
					// A failed date parse discards the edit. The consent root node is cleared,
					// errors and sort list are emptied, the sidebar returns to selection and the
					// state goes back to CLOSE_ACTION.
					if (!parsedDatesSuccess) {
						saveButton.setEnabled(true);
						EvaOkDialog
								.getInstance(evaClient)
								.showDialog(
										null,
										null,
										0,
										"Notfalldatenmanagement",
										"Achtung",
										"Aufgrund eines Fehlers konnten die persönlichen Erkl\u00e4rungen nicht gespeichert werden. Bitte versuchen Sie es später erneut.");
						XMLService.setPersonalConsentRootNode(null);
						ErrorList.clear();
						NodeService.clearNodesToSortList();
						sidebar.showPersonalConsentSelection();
						sidebar.showInitialSidebarContent(Sidebar.Module.DPE);
						switchCancelButtonAction(CLOSE_ACTION);
						return;
					}

					String output = XMLService.writePersonalConsentDataXML(evaClient);

					// A null result here leaves the form open and the state unchanged, with no
					// dialog, so the user can retry or cancel.
					if (output == null) {
						saveButton.setEnabled(true);
						return;
					}

					// A non-empty ErrorList after the XML is written lets the user choose to save
					// anyway. Each error becomes one HTML line "field: message", and the html
					// wrapper makes the JLabel render the bold heading and line breaks.
					if ((ErrorList.getErrors() != null) && !ErrorList.getErrors().isEmpty()) {

						String message = "<html><b>Möchten Sie die persönlichen Erkl\u00e4rungen trotzdem speichern?</b><br /><br />";

						for (ErrorListItem error : ErrorList.getErrors()) {
							message = message + error.getFieldName() + ": " + error.getMessage() + "<br>";
						}

						message = message + "</html>";
						JLabel content = new JLabel(message);

						ErrorDialog errorDialog = new ErrorDialog(evaClient, "Notfalldatenmanagement", "Notfalldatenmanagement",
								"Fehler in den folgenden Feldern gefunden", content);
						errorDialog.build();

						// If the user declines, nothing is written and the form stays open in the
						// same state. Only an accepted dialog writes and resets.
						boolean writeToRepository = errorDialog.get();

						if (writeToRepository) {
							NodeService.sortAllPersonalConsentNodes();
							// On this accepted-despite-errors path the third write argument is
							// false; the error-free path passes true.
							PersonalConsentRepository.getInstance().write(output, null, false);
							XMLService.setPersonalConsentRootNode(null);
							ErrorList.clear();
							NodeService.clearNodesToSortList();
							sidebar.showPersonalConsentSelection();
							sidebar.showInitialSidebarContent(Sidebar.Module.DPE);
							switchCancelButtonAction(CLOSE_ACTION);
						}

						saveButton.setEnabled(true);
						return;
					}

					// Error-free path: writes with the flag true, then clears the shared error and
					// sort lists so the next form starts empty.
					PersonalConsentRepository.getInstance().write(output, null, true);

					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showPersonalConsentSelection();
					sidebar.showInitialSidebarContent(Sidebar.Module.DPE);
					switchCancelButtonAction(CLOSE_ACTION);
					saveButton.setEnabled(true);
					break;

				case CANCEL_EMERGENCYDATAFORMS_ACTION:
					saveButton.setEnabled(false);
					NodeService.sortAllEmergencyDataNodes();

					// output, and later currentDate and currentTime, are declared in earlier cases
					// and share the switch block's scope. Later cases assign them rather than
					// redeclare them, so moving cases or adding braces needs the declarations
					// moved too.
					output = XMLService.writeEmergencyDataXML(evaClient);

					// Runs before the null check, so the sidebar listeners are reset on every path
					// of this case.
					sidebar.resetSidebarButtonListeners();

					// Unlike a null consent result, a null emergency result discards the edit: it
					// shows a dialog, clears the root node and lists, and returns to CLOSE_ACTION.
					if (output == null) {
						saveButton.setEnabled(true);
						EvaOkDialog
								.getInstance(evaClient)
								.showDialog(
										null,
										null,
										0,
										"Notfalldatenmanagement",
										"Achtung",
										"Aufgrund eines Fehlers konnte der Notfalldatensatz nicht gespeichert werden. Bitte versuchen Sie es später erneut.");
						XMLService.setEmergencyDataRootNode(null);
						ErrorList.clear();
						NodeService.clearNodesToSortList();
						sidebar.showEmergencyDataSelection();
						sidebar.showInitialSidebarContent(Sidebar.Module.NFDM);
						switchCancelButtonAction(CLOSE_ACTION);
						return;
					}

					if ((ErrorList.getErrors() != null) && !ErrorList.getErrors().isEmpty()) {

						String message = "<html><b>Möchten Sie den Notfalldatensatz trotzdem speichern?</b><br /><br />";

						for (ErrorListItem error : ErrorList.getErrors()) {
							message = message + error.getFieldName() + ": " + error.getMessage() + "<br>";
						}

						message = message + "</html>";
						JLabel content = new JLabel(message);

						ErrorDialog errorDialog = new ErrorDialog(evaClient, "Notfalldatenmanagement", "Notfalldatenmanagement",
								"Fehler in den folgenden Feldern gefunden", content);
						errorDialog.build();

						boolean writeToRepository = errorDialog.get();

						if (writeToRepository) {
							NodeService.sortAllEmergencyDataNodes();
							EmergencyDataRepository.getInstance().write(output, null, false);
							XMLService.setEmergencyDataRootNode(null);
							ErrorList.clear();
							NodeService.clearNodesToSortList();
							sidebar.showEmergencyDataSelection();
							sidebar.showInitialSidebarContent(Sidebar.Module.NFDM);
							switchCancelButtonAction(CLOSE_ACTION);
						}

						saveButton.setEnabled(true);
						return;
					}

					EmergencyDataRepository.getInstance().write(output, null, true);

					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showEmergencyDataSelection();
					sidebar.showInitialSidebarContent(Sidebar.Module.NFDM);
					switchCancelButtonAction(CLOSE_ACTION);
					saveButton.setEnabled(true);
					break;

				case CANCEL_MEDIPLANDATAFORMS_ACTION:
					saveButton.setEnabled(false);
					NodeService.sortAllMediPlanDataNodes();

					// Prepare date and time values
					String currentDate = DateUtility.getInstance().getCurrentDateFormatted();
					// One date and time pair feeds both the consent and the mediplan writers, so
					// both records carry the same timestamp.
					String currentTime = DateUtility.getInstance().getCurrentTimeFormatted();

					// Build consent data
					String outputConsent = XMLService.writeMediPlanConsentDataXML(evaClient, currentDate, currentTime);

					// The consent is written together with the mediplan data, only once the
					// mediplan output exists and any errors have been confirmed by the user.

					// Build mediplan data
					output = XMLService.writeMediPlanDataXML(evaClient, currentDate, currentTime);

					sidebar.resetSidebarButtonListeners();

					if (output == null) {
						saveButton.setEnabled(true);
						EvaOkDialog
								.getInstance(evaClient)
								.showDialog(
										null,
										null,
										0,
										"eMP",
										"Achtung",
										"Aufgrund eines Fehlers konnte der eMP-Datensatz nicht gespeichert werden. Bitte versuchen Sie es später erneut.");
						XMLService.setMediPlanDataRootNode(null);
						ErrorList.clear();
						NodeService.clearNodesToSortList();
						sidebar.showMediPlanDataSelection();
						sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
						switchCancelButtonAction(CLOSE_ACTION);
						return;
					}

					if ((ErrorList.getErrors() != null) && !ErrorList.getErrors().isEmpty()) {

						String message = "<html><b>Möchten Sie den eMP-Datensatz trotzdem speichern?</b><br /><br />";

						for (ErrorListItem error : ErrorList.getErrors()) {
							message = message + error.getFieldName() + ": " + error.getMessage() + "<br>";
						}

						message = message + "</html>";
						JLabel content = new JLabel(message);

						ErrorDialog errorDialog = new ErrorDialog(evaClient, "eMP", "eMP", "Fehler in den folgenden Feldern gefunden",
								content);
						errorDialog.build();

						boolean writeToRepository = errorDialog.get();

						if (writeToRepository) {
							NodeService.sortAllMediPlanDataNodes();
							// The consent is written before the mediplan repository write. The
							// mediplan call gets false as its third flag here and true on the
							// error-free path.
							MediPlanConsentRepository.getInstance().write(outputConsent, null, true);
							MediPlanDataRepository.getInstance().write(null, null, false, false);
							XMLService.setMediPlanDataRootNode(null);
							ErrorList.clear();
							NodeService.clearNodesToSortList();
							sidebar.showMediPlanDataSelection();
							sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
							switchCancelButtonAction(CLOSE_ACTION);
						}

						saveButton.setEnabled(true);
						return;
					}

					// Error-free path: consent first, then the mediplan repository with its third
					// flag set to true.
					MediPlanConsentRepository.getInstance().write(outputConsent, null, true);
					MediPlanDataRepository.getInstance().write(null, null, true, false);

					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showMediPlanDataSelection();
					sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
					switchCancelButtonAction(CLOSE_ACTION);
					saveButton.setEnabled(true);
					break;

				case CANCEL_MEDIPLANCONSENTFORMS_ACTION:
					saveButton.setEnabled(false);
					NodeService.sortAllMediPlanConsentNodes();

					// Prepare date and time values
					currentDate = DateUtility.getInstance().getCurrentDateFormatted();
					currentTime = DateUtility.getInstance().getCurrentTimeFormatted();

					// Build consent
					output = XMLService.writeMediPlanConsentDataXML(evaClient, currentDate, currentTime);

					// A null consent result keeps the form open and the state unchanged, with no
					// dialog.
					if (output == null) {
						saveButton.setEnabled(true);
						return;
					}

					if ((ErrorList.getErrors() != null) && !ErrorList.getErrors().isEmpty()) {

						String message = "<html><b>Möchten Sie die Einwilligung trotzdem speichern?</b><br /><br />";

						for (ErrorListItem error : ErrorList.getErrors()) {
							message = message + error.getFieldName() + ": " + error.getMessage() + "<br>";
						}

						message = message + "</html>";
						JLabel content = new JLabel(message);

						ErrorDialog errorDialog = new ErrorDialog(evaClient, "eMP", "eMP", "Fehler in den folgenden Feldern gefunden",
								content);
						errorDialog.build();

						boolean writeToRepository = errorDialog.get();

						if (writeToRepository) {
							NodeService.sortAllMediPlanConsentNodes();
							// Accepted-despite-errors path: the consent is written with false, and
							// the consent root node is cleared before the sidebar returns to
							// consent selection.
							MediPlanConsentRepository.getInstance().write(output, null, false);
							XMLService.setMediPlanConsentRootNode(null);
							ErrorList.clear();
							NodeService.clearNodesToSortList();
							sidebar.showMediPlanConsentSelection();
							sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
							switchCancelButtonAction(CLOSE_ACTION);
						}

						saveButton.setEnabled(true);
						return;
					}

					MediPlanConsentRepository.getInstance().write(output, null, true);

					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showMediPlanConsentSelection();
					sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
					switchCancelButtonAction(CLOSE_ACTION);
					saveButton.setEnabled(true);
					break;
			}
		}
	}

	private class CancelAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(NAME, "Schließen");
			setEnabled(true);
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SHORT_DESCRIPTION, "Notfalldatenmanagement verlassen");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Both values are only used by the four CANCEL_*FORMS cases, which ask for
			// confirmation before discarding edits.
			String message = null, actionAnswer = null;
			switch (currentCancelActionState) {
				case CLOSE_ACTION:
					evaClient.closeActivePlugin();
					// The button row is hidden after the plugin is closed.
					southContainer.setVisible(false);
					break;
				case BACK_FROM_PROFILEPANEL_ACTION:
					sidebar.showEmergencyDataSelection();
					break;
				case BACK_FROM_PROFILEMPPANEL_ACTION:
					sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
					// For an existing record the mediplan selection is shown on top of the initial
					// eMP content. For a new record only the initial content is shown.
					if (!sidebar.isNewRecord()) {
						sidebar.showMediPlanDataSelection();
					}
					break;
				case CANCEL_PERSONALCONSENTFORMS_ACTION:
					message = "Möchten Sie die Bearbeitung wirklich abbrechen? Die bisherigen Änderungen gehen dabei verloren.";

					actionAnswer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement",
							"Bearbeitung abbrechen", message, "1", false, null);
					// The dialog starts with "1" as its default, and only an answer of "2" goes on
					// to discard. Any other answer returns early, keeping the form, its data and
					// the current state.
					if (!actionAnswer.equals("2")) {
						return;
					}
					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showInitialSidebarContent(Sidebar.Module.DPE);
					sidebar.showPersonalConsentSelection();
					break;
				case CANCEL_EMERGENCYDATAFORMS_ACTION:
					message = "Möchten Sie die Bearbeitung wirklich abbrechen? Die bisherigen Änderungen gehen dabei verloren.";
					actionAnswer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement",
							"Bearbeitung abbrechen", message, "1", false, null);
					if (!actionAnswer.equals("2")) {
						return;
					}
					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showInitialSidebarContent(Sidebar.Module.NFDM);
					// Only an existing record brings back the emergency data selection; a new
					// record stays on the initial NFDM content.
					if (!sidebar.isNewRecord()) {
						sidebar.showEmergencyDataSelection();
					}
					break;
				case CANCEL_MEDIPLANDATAFORMS_ACTION:
					message = "Möchten Sie die Bearbeitung wirklich abbrechen? Die bisherigen Änderungen gehen dabei verloren.";
					actionAnswer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "Bearbeitung abbrechen", message, "1",
							false, null);
					if (!actionAnswer.equals("2")) {
						return;
					}
					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
					if (!sidebar.isNewRecord()) {
						sidebar.showMediPlanDataSelection();
					}
					break;
				case CANCEL_MEDIPLANCONSENTFORMS_ACTION:
					message = "Möchten Sie die Bearbeitung wirklich abbrechen? Die bisherigen Änderungen gehen dabei verloren.";
					actionAnswer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "Bearbeitung abbrechen", message, "1",
							false, null);
					if (!actionAnswer.equals("2")) {
						return;
					}
					ErrorList.clear();
					NodeService.clearNodesToSortList();
					sidebar.showInitialSidebarContent(Sidebar.Module.EMP);
					sidebar.showMediPlanConsentSelection();
					break;
			}
			// Reached by every case that breaks, including CLOSE_ACTION itself. The early returns
			// after a declined confirmation skip it, so the editing state survives.
			switchCancelButtonAction(CLOSE_ACTION); // Revert cancel button action
		}
	}

	/**
	 * Switch the action, text and tooltip of the cancel button and the visibility of the save button
	 *
	 * @param cancelAction the new cancel action state
	 */
	public void switchCancelButtonAction(int cancelAction) {
		// Sets the button label, tooltip and save visibility for the new state. Every
		// CANCEL_*FORMS state shows "Abbrechen (Zurück)" with the save button visible.
		switch (cancelAction) {
			case CLOSE_ACTION:
				cancelButton.setText("Schließen");
				cancelButton.setToolTipText("Notfalldatenmanagement verlassen");
				saveButton.setVisible(false);
				break;
			case CANCEL_PERSONALCONSENTFORMS_ACTION:
				cancelButton.setText("Abbrechen (Zurück)");
				cancelButton.setToolTipText("Bearbeitung der persönlichen Erkl\u00e4rungen verlassen ohne zu speichern");
				saveButton.setVisible(true);
				break;
			case CANCEL_EMERGENCYDATAFORMS_ACTION:
				cancelButton.setText("Abbrechen (Zurück)");
				cancelButton.setToolTipText("Bearbeitung des Notfalldatensatzes verlassen ohne zu speichern");
				saveButton.setVisible(true);
				break;
			case CANCEL_MEDIPLANDATAFORMS_ACTION:
				cancelButton.setText("Abbrechen (Zurück)");
				cancelButton.setToolTipText("Bearbeitung des eMP-Satzes verlassen ohne zu speichern");
				saveButton.setVisible(true);
				break;
			case CANCEL_MEDIPLANCONSENTFORMS_ACTION:
				cancelButton.setText("Abbrechen (Zurück)");
				cancelButton.setToolTipText("Bearbeitung der Einwilligung verlassen ohne zu speichern");
				saveButton.setVisible(true);
				break;

			// This state shows the emergency-data back labels and hides the save button.
			case BACK_FROM_PROFILEPANEL_ACTION:
				cancelButton.setText("Zurück");
				cancelButton.setToolTipText("Zurück zur Übersicht der Notfalldaten");
				saveButton.setVisible(false);
				break;
			case BACK_FROM_PROFILEMPPANEL_ACTION:
				// This state reuses the cancel-style label and shows the save button, but its
				// tooltip points back to the eMP overview.
				cancelButton.setText("Abbrechen (Zurück)");
				cancelButton.setToolTipText("Zurück zur Übersicht eMP");
				saveButton.setVisible(true);
				break;
		}
		// Stored after the labels are set, and stored even for a value that matches no case, in
		// which case the labels stay as they were.
		currentCancelActionState = cancelAction;
	}
}
