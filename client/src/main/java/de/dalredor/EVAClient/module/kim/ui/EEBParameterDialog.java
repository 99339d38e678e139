/*
 * Modal dialog in which the user picks, for each site number (BSNR) found in the database, one
 * preferred KIM login context and saves those choices back. showDialog first loads three data sets
 * through the static readers: login contexts from PRM TI/KIM, BSNRs from KVDTPRM, and earlier
 * choices from PRM EEB/BSNR. It stops with a message when no contexts or no BSNRs exist; otherwise
 * it builds one combo box per BSNR, preselected from the saved ids. Those combo boxes, keyed by
 * BSNR, are shared with SaveAction, which writes the chosen context id per BSNR, and QrCodeAction,
 * which offers to copy the chosen user name and opens a web page.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class EEBParameterDialog extends JDialog {

	private EVAClientInterface evaClient;
	private EVAConnector evaConnector;
	private String uci;
	private Logger logger;
	/**
	 * Font size factor taken once in the constructor; it scales the scroll pane's preferred and
	 * maximum size.
	 */
	private final float skalierung;
	/**
	 * Saved context ids per BSNR as parsed by readSavedContextIdLists; only the first id of each
	 * list is used for preselection.
	 */
	private Map<String, List<Integer>> savedLoginContextIdLists;
	/**
	 * Filled by showDialog and read by SaveAction and QrCodeAction, so both actions depend on
	 * showDialog having built it.
	 */
	private Map<String, JComboBox> loginContextComboBoxes;
	private List<String> bsnrList;
	/**
	 * Sorted by context id, so combo entries appear in ascending id order and index 0 is the
	 * lowest id.
	 */
	private TreeMap<Integer, LoginContext> loginContextMap;

	/**
	 * Modal on the client's main frame; closing the window disposes it. Data is not loaded here
	 * but in showDialog.
	 */
	public EEBParameterDialog(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger) {
		super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.logger = logger;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		skalierung = evaClient.getFontSizeFactor();
		setTitle(uci + " - Einstellungen zur elektronischen Ersatzbescheinigung");

	}

	/**
	 * Loads all data, builds the form and blocks in setVisible until the modal dialog is disposed
	 * by Cancel, Escape, the window close or a successful save.
	 */
	public void showDialog(Component parent, String pluginName) {
		// A read error is logged and shown, but the method goes on; a field that was not read
		// keeps its earlier value, null on a first call, so the checks below then show a second
		// message and return.
		try {
			loginContextMap = readLoginContexts(evaClient, evaConnector, uci, logger);
			bsnrList = readBSNR(evaClient, evaConnector, uci, logger);
			savedLoginContextIdLists = readSavedContextIdLists(evaClient, evaConnector, uci, logger);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.SEVERE, "Fehler bei einer Datenbank-Abfrage: " + ex.getMessage());
			OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName,
					"Elektronische Ersatzbescheinigung",
					"Parameterwerte konnten nicht aus der Datenbank gelesen werden.");
		}

		if (loginContextMap == null || loginContextMap.isEmpty()) {
			OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName,
					"Elektronische Ersatzbescheinigung", "Es wurden keine KIM-Aufrufkontexte gefunden.");
			return;
		}

		if (bsnrList == null || bsnrList.isEmpty()) {
			OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName,
					"Elektronische Ersatzbescheinigung", "Es wurden keine Betriebsstätten gefunden.");
			return;
		}
		// With no saved settings every BSNR simply keeps the default first entry.
		if (savedLoginContextIdLists == null) {
			savedLoginContextIdLists = new HashMap<>();
		}
		// The workstation value is handed to getIdentifier so saved and listed contexts are
		// compared on the same identifier form.
		String eio = String.valueOf(evaClient.getEIO());
		JLabel bsnrTitleLabel = new JLabel("Bevorzugte KIM-Adressen der Betriebsstätten");
		Map<String, JLabel> bsnrLabels = new HashMap<>();
		loginContextComboBoxes = new HashMap<>();
		for (String bsnr : bsnrList) {
			JLabel bsnrLabel = new JLabel(bsnr);
			bsnrLabels.put(bsnr, bsnrLabel);
			List<Integer> savedLoginContextIds = savedLoginContextIdLists.get(bsnr);
			// Each BSNR gets its own model over the same LoginContext objects, so selections stay
			// independent per row.
			DefaultComboBoxModel loginContextModel = new DefaultComboBoxModel(loginContextMap.values().toArray());
			JComboBox loginContextComboBox = new JComboBox(loginContextModel);
			// Renders a context as two HTML rows: the user name in bold, then the mandant id and
			// workplace id; values that are not LoginContext keep the base renderer's text.
			loginContextComboBox.setRenderer(new CommonComboBoxRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					if (value instanceof LoginContext) {
						LoginContext context = (LoginContext) value;
						String labelText = "<html><tr><td colspan=\"5\"><b>"
								.concat(context.getUserName())
								.concat("</b></td></tr>")
								.concat("<tr>")
								.concat("<td>")
								.concat(context.getMandantId())
								.concat("</td>")
								.concat("<td>&#160 ")
								.concat(context.getWorkplaceId())
								.concat("</td>") 
								.concat("</tr></html>");
						setText(labelText);
					}
					return this;
				}
			});
			// Lowest-id context is the default; the block below overrides it when a saved choice
			// matches.
			loginContextComboBox.setSelectedIndex(0);
			// Preselection compares identifiers rather than ids. When the first saved id is absent
			// from the map, the loop compares against the fallback assigned below instead of a
			// context identifier.
			if (savedLoginContextIds != null && !savedLoginContextIds.isEmpty()) {
				LoginContext savedLoginContext = loginContextMap.get(savedLoginContextIds.get(0));
				String savedIdentifier;
				if( savedLoginContext != null ) {
					savedIdentifier = loginContextMap.get(savedLoginContextIds.get(0)).getIdentifier(eio);
				} else {
					savedIdentifier = ""; 
				}
				// First matching entry wins; the break keeps later duplicates from overriding it.
				for (int i = 0; i < loginContextComboBox.getItemCount(); i++) {
					if (loginContextComboBox.getItemAt(i) instanceof LoginContext
							&& ((LoginContext) loginContextComboBox.getItemAt(i)).getIdentifier(eio)
									.equals(savedIdentifier)) {
						loginContextComboBox.setSelectedIndex(i);
						break;
					}
				}
			}
			loginContextComboBoxes.put(bsnr, loginContextComboBox);
		}

		// One spanning title row, then per BSNR in list order a row of label, combo box and
		// button, ended by wrap.
		JPanel formPanel = new JPanel(new MigLayout());
		formPanel.setLayout(new net.miginfocom.swing.MigLayout());
		formPanel.add(bsnrTitleLabel, "span, grow, wrap");
		for (String bsnr : bsnrList) {
			QrCodeAction qrCodeAction = new QrCodeAction(bsnr);
			JButton qrCodeButton = new JButton(qrCodeAction);
			formPanel.add(bsnrLabels.get(bsnr));
			formPanel.add(loginContextComboBoxes.get(bsnr));
			formPanel.add(qrCodeButton, "wrap");
		}

		CancelAction cancelAction = new CancelAction();
		JButton cancelButton = new JButton(cancelAction);
		// getInputMap() is the focused-component map, so Enter triggers Cancel only while this
		// button has focus.
		cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		cancelButton.getActionMap().put("ENTER", cancelAction);

		SaveAction saveAction = new SaveAction();
		JButton saveButton = new JButton(saveAction);
		// Same binding for Save: Enter saves only when the Save button itself has focus.
		saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		saveButton.getActionMap().put("ENTER", saveAction);

		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Escape anywhere in the window runs the same action as the Cancel button.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);

		JScrollPane scrollPane = new JScrollPane(formPanel);
		// Base size 800 x 600 scaled by the font factor; a factor of 1.25 gives 1000 x 750.
		scrollPane.setMaximumSize(new Dimension((int) (800f * skalierung), (int) (600f * skalierung)));
		scrollPane.setPreferredSize(new Dimension((int) (800f * skalierung), (int) (600f * skalierung)));
		
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
 
		add(scrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Packing before setting the minimum size fixes the minimum at the packed size, so the
		// window cannot be shrunk below its initial layout.
		pack();
		setLocationRelativeTo(parent);
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		setVisible(true);
	}

	/**
	 * Closes the dialog without writing anything; Alt+C is its mnemonic.
	 */
	private class CancelAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction() {
			putValue(Action.NAME, "Schließen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}

	}

	/**
	 * Writes the selected context of every BSNR under PRM EEB BSNR, then closes the dialog on
	 * success.
	 */
	private class SaveAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		public SaveAction() {
			putValue(Action.NAME, "Speichern");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Einstellungen speichern");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String eio = String.valueOf(evaClient.getEIO());
			// All entries go into one Globals object so they are written in a single setGlobals
			// call.
			Globals prmGlobals = new Globals("PRM", new String[] { "EEB", "BSNR" });
			for (String bsnr : bsnrList) {
				JComboBox loginContextComboBox = loginContextComboBoxes.get(bsnr);
				// Rows without a combo box or without a LoginContext selection add nothing to the
				// write.
				if (loginContextComboBox != null && loginContextComboBox.getSelectedItem() instanceof LoginContext) {
					LoginContext loginContext = (LoginContext) loginContextComboBox.getSelectedItem();
					if (loginContext != null) {
						// The selected object is mapped back to its id by identifier; every id
						// whose context has an equal identifier adds an entry, and each entry
						// holds one id, which readSavedContextIdLists reads back as a one-element
						// list.
						for (Integer loginContextId : loginContextMap.keySet()) {
							if (loginContextMap.get(loginContextId) != null && loginContextMap.get(loginContextId)
									.getIdentifier(eio).equals(loginContext.getIdentifier(eio))) {
								Global bsnrGlobal = new Global(new String[] { bsnr, "loginContextId" });
								bsnrGlobal.setValue(String.valueOf(loginContextId));
								prmGlobals.addGlobal(bsnrGlobal);
							}
						}
					}
				}
			}
			// The dialog closes only after a successful write. On failure the error is logged and
			// shown, and the dialog stays open with the user's choices.
			try {
				evaConnector.setGlobals(uci, prmGlobals);
				dispose();
			} catch (RemoteException | MumpsExecuteException ex) {
				logger.log(Level.WARNING, "Fehler beim Schreiben der Parameter: " + ex.getMessage());
				OkDialog.getInstance(evaClient).showDialog(EEBParameterDialog.this, null, 2,
						"Elektronische Ersatzbescheinigung", "Einstellungen nicht gespeichert",
						"Die Einstellungen konnten nicht in der Datenbank gespeichert werden.");
			}
		}

	}

	/**
	 * Builds the id-to-context map from the loginContext subtree. A context is kept only when its
	 * accountId is non-empty and that account's username is non-empty; others are skipped without
	 * a log entry. Each kept candidate costs one extra database read for its account.
	 */
	public static TreeMap<Integer, LoginContext> readLoginContexts(EVAClientInterface evaClient,
			EVAConnector evaConnector, String uci, Logger logger) throws RemoteException, MumpsExecuteException {
		TreeMap<Integer, LoginContext> contextMap = new TreeMap<>();
		Globals loginContextGlobals = evaConnector.getGlobals(uci, "PRM", 2, new String[] { "TI", "KIM",
				"loginContext" });
		for (Map.Entry<String, GlobalMap> entry : loginContextGlobals.getGlobalMap().getGlobalMap().entrySet()) {
			try {
				// Parsing the key first makes a non-numeric key throw before any lookup; the catch
				// below logs it and skips only that entry.
				int loginContextId = Integer.parseInt(entry.getKey());
				LoginContext context = new LoginContext();
				String value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "accountId" });
				if (value != null && !value.isEmpty()) {
					context.setAccountId(value);
					// The account subtree is looked up by the accountId value, so contexts sharing
					// an account read the same username.
					Globals accountGlobals = evaConnector.getGlobals(uci, "PRM", 2,
							new String[] { "TI", "KIM", "account", value });
					value = accountGlobals.getValueFromSubindizes(new String[] { "username" });
					if (value != null && !value.isEmpty()) {
						context.setUserName(value);
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"clientmodulIpAddress" });
						// Optional fields are copied only when present, leaving the LoginContext
						// defaults otherwise.
						if (value != null) {
							context.setClientmodulIpAddress(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"clientmodulSmtpPort" });
						if (value != null) {
							context.setClientmodulSmtpPort(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"clientmodulPop3Port" });
						if (value != null) {
							context.setClientmodulPop3Port(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"mailserverDomain" });
						if (value != null) {
							context.setMailserverDomain(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"mailserverSmtpPort" });
						if (value != null) {
							context.setMailserverSmtpPort(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"mailserverPop3Port" });
						if (value != null) {
							context.setMailserverPop3Port(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(), "mandantId" });
						if (value != null) {
							context.setMandantId(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"clientSystemId" });
						// Missing or empty clientSystemId falls back to EVA.
						if (value == null || value.isEmpty()) {
							value = "EVA";
						}
						context.setClientSystemId(value);
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"workplaceId" });
						// Missing or empty workplaceId falls back to this client's workstation
						// value.
						if (value == null || value.isEmpty()) {
							value = String.valueOf(evaClient.getEIO());
						}
						context.setWorkplaceId(value);
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"userId" });
						if (value != null) {
							context.setUserId(value);
						}
						value = loginContextGlobals.getValueFromSubindizes(new String[] { entry.getKey(),
								"konnektorId" });
						if (value != null) {
							context.setKonnektorId(value);
						}
						contextMap.put(loginContextId, context);
					}
				}
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "Lesen der KIM-Aufrufkontexte", e);
			}
		}
		return contextMap;
	}

	/**
	 * Collects the node values, not the keys, under KVDTPRM BSNR: empty or null values are dropped
	 * and duplicates kept once, in the map's iteration order. For entries 1 → 123, 2 → 123 and 3 →
	 * empty, the result is [123].
	 */
	public static List<String> readBSNR(EVAClientInterface evaClient, EVAConnector evaConnector, String uci,
			Logger logger) throws RemoteException, MumpsExecuteException {
		List<String> result = new ArrayList<>();
		Globals prmGlobals = evaConnector.getGlobals(uci, "KVDTPRM", 3, new String[] { "BSNR" });
		for (Map.Entry<String, GlobalMap> entry : prmGlobals.getGlobalMap().getGlobalMap().entrySet()) {
			String bsnrId = entry.getKey();
			GlobalMap testVorhanden = prmGlobals.getGlobalMap().get(bsnrId);
			if (testVorhanden != null && testVorhanden.getValue() != null && testVorhanden.getValue().getValue() != null
					&& !testVorhanden.getValue().getValue().isEmpty()
					&& !result.contains(testVorhanden.getValue().getValue())) {
				result.add(testVorhanden.getValue().getValue());
			}
		}
		return result;
	}

	/**
	 * Reads the EEB subtree and uses only its BSNR category. Every BSNR found gets a list, which
	 * is empty when no loginContextId value exists.
	 */
	public static Map<String, List<Integer>> readSavedContextIdLists(EVAClientInterface evaClient,
			EVAConnector evaConnector, String uci, Logger logger) throws RemoteException, MumpsExecuteException {
		Map<String, List<Integer>> result = new HashMap<>();
		Globals prmGlobals = evaConnector.getGlobals(uci, "PRM", 4, new String[] { "EEB" });
		for (Map.Entry<String, GlobalMap> entry : prmGlobals.getGlobalMap().getGlobalMap().entrySet()) {
			String category = entry.getKey();
			if ("BSNR".equals(category)) {
				GlobalMap mapBSNR = prmGlobals.getGlobalMap().get(category);
				for (Map.Entry<String, GlobalMap> entry2 : mapBSNR.getGlobalMap().entrySet()) {
					String bsnr = entry2.getKey();
					List<Integer> loginContextIdList = new ArrayList<>();
					GlobalMap testVorhanden = mapBSNR.getGlobalMap().get(bsnr).get("loginContextId");
					if (testVorhanden != null && testVorhanden.getValue() != null) {
						String loginContextIds = testVorhanden.getValue().getValue();
						// The value may hold several ids separated by commas; only all-digit
						// pieces are kept, so 3,x,12 gives [3, 12]. A digit run beyond the int
						// range makes Integer.valueOf throw NumberFormatException, which this
						// method does not catch.
						String[] loginContextSplit = loginContextIds.split(",");
						for (String id : loginContextSplit) {
							if (id != null && id.matches("\\d+")) {
								loginContextIdList.add(Integer.valueOf(id));
							}
						}
					}
					result.put(bsnr, loginContextIdList);
				}
			}
		}
		return result;
	}

	/**
	 * Bound to one BSNR row. It reads that row's current selection on each click, so it follows
	 * later changes to the combo box.
	 */
	private class QrCodeAction extends AbstractAction {

		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-preview");
		private final String bsnr;

		public QrCodeAction(String bsnr) {
			this.bsnr = bsnr;
			putValue(Action.NAME, "QR-Code erzeugen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
			putValue(Action.SHORT_DESCRIPTION, "QR-Code erzeugen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			JComboBox<LoginContext> comboBox = loginContextComboBoxes.get(bsnr);
			// Each failure case shows a message and returns before any dialog, clipboard or
			// browser step.
			if (comboBox == null) {
				OkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Eresatzbescheinigung", "Eingabe-Element nicht gefunden",
						"Das Eingabe-Element zur BSNR " + bsnr + " wurde nicht gefunden.");
				return;
			}
			LoginContext loginContext = (LoginContext) comboBox.getSelectedItem();
			if (loginContext == null) {
				OkDialog.getInstance(evaClient).showDialog(null, null, 1,
						"Elektronische Eresatzbescheinigung", "Ausgewählte KIM-Adresse nicht gefunden",
						"Die ausgewählte KIM-Adresse zur BSNR " + bsnr + " wurde nicht gefunden.");
				return;
			}

			// Asks whether to copy the context's user name, passing 2 as the preset choice.
			String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
					"Elektronische Ersatzbescheinigung", "KIM-Adresse kopieren und einfügen",
					"<html>Bitte geben Sie auf der folgenden Website der Gematik die KIM-Adresse ein:<br>"
							+ loginContext.getUserName() + "<br>" + "Möchten Sie die KIM-Adresse in die Zwischenablage kopieren?</html>",
					"2", true, "");

			// A result of 0 ends the action; 2 copies and opens the page; any other result opens
			// the page without copying.
			if( choice.equals("0")) return;

			if (choice.equals("2")) {
				// Kopiere die E-Mail-Adresse in die Zwischenablage
				StringSelection stringSelection = new StringSelection(loginContext.getUserName());
				// The selection object also acts as clipboard owner, which StringSelection
				// supports.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
			}

			String url = "https://www.praxis-check-in.de/leistungserbringer";
			// When desktop browsing is unsupported nothing happens after the optional copy; an I/O
			// or URI error shows a message instead.
			if (Desktop.isDesktopSupported()) {
				try {
					URI uri = new URI(url);
					logger.log(Level.FINE, "Öffne URL: " + uri);
					Desktop.getDesktop().browse(uri);
					logger.log(Level.FINE, "URL geöffnet: " + uri);
				} catch (IOException | URISyntaxException ex) {
					OkDialog.getInstance(evaClient).showDialog(null, null, 1,
							"Elektronische Eresatzbescheinigung", "Website nicht erreichbar",
							"Die Website https://www.praxis-check-in.de/leistungserbringer ist nicht erreichbar");
				}
			}
		}
	}

}
