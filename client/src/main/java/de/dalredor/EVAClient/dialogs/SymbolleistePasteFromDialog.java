/*
 * Lets an authorised user copy the toolbar of one EVA workstation over the toolbars of other
 * workstations chosen in a dual list. The constructor asks the server once for workstation numbers
 * and names and fills eioMap from the reply. Only when that map is non-empty does it build the
 * source combo box, the dual list of targets and the OK, Apply and Cancel buttons. showDialog must
 * then be called: it checks the connection and the password before showing the modal dialog.
 * lastSelectedEio holds the source picked in the combo box and is read by cancel and save, which
 * back up, kill and merge the ^PRM SYML2 node of each target.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class SymbolleistePasteFromDialog extends JDialog {
	private final String title = "Überschreibe Symbolleiste von anderen Arbeitsplätzen";
	// Referenz auf EVAClient
	private final EVAClient evaClient;
	private final EVAConnector connector;
	private final Logger logger;

	/**
	 * Number of the source workstation; it stays empty when the constructor returns early, which
	 * keeps cancel from asking anything.
	 */
	private String lastSelectedEio = "";
	/**
	 * Maps workstation number to name in the TreeMap's sorted key order, and feeds both the combo
	 * box and the dual list model.
	 */
	private final Map<String, String> eioMap = new TreeMap<>();
	private JButton applyButton;
	private JComboBox eioComboBox;
	/**
	 * Starts with a model built from null, which reports zero entries, so cancel and save can
	 * query the list even when the constructor returned before the real model was set.
	 */
	private final DualList buttonDualList = new DualList(new DualListModel(null));
	private final Border titleBorder = new PartialEtchedBorder(1, 1);

	public SymbolleistePasteFromDialog(EVAClient evaClient) {
		this.evaClient = evaClient;
		connector = evaClient.getEVAConnector();
		logger = evaClient.getLogger();
		initComponents();
	}

	private void initComponents() {
		// Without a connector or direct connection nothing is built; showDialog checks the same
		// condition and then only reports the missing connection.
		if (connector != null && connector.getEVADirect() != null) {
			try {
				// The reply is one string of entries separated by the literal $&, each holding a
				// number, a space and a name.
				String[] eioArray = connector.executeCommand(evaClient.getUCI(),
						"s x=299 f  s x=$O(^PRM(\"DEVVT\",x)) Q:x'?3.N  w:$D(^PRM(\"DEVVT\",x)) x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),\"$&\"")
						.split("\\$&");
				for (String arbeitsplatz : eioArray) {
					// Entries without a space are dropped; for "301 Lager" the key is "301" and
					// the name is "Lager", and a name with spaces of its own stays whole after the
					// first space.
					if (arbeitsplatz != null && arbeitsplatz.length() > 0 && arbeitsplatz.indexOf(' ') != -1) {
						String eioString = arbeitsplatz.substring(0, arbeitsplatz.indexOf(' '));
						String name = arbeitsplatz.length() >= arbeitsplatz.indexOf(' ') + 1
								? arbeitsplatz.substring(arbeitsplatz.indexOf(' ') + 1)
								: "";
						eioMap.put(eioString, name);
					}
				}
			} catch (RemoteException | MumpsExecuteException e) {
				logger.log(Level.WARNING, "Fehler beim Erstellen der Liste der EVA Arbeitsplätze", e);
			}
			// With no workstations the dialog stays without components; showDialog reports the
			// empty list instead of showing it.
			if (eioMap.isEmpty())
				return;
			DefaultComboBoxModel<Object> eioModel = new DefaultComboBoxModel<>(eioMap.keySet().toArray());
			eioComboBox = new JComboBox<>(eioModel);
			// Preselects the first key whose text starts with this client's own workstation
			// number; if none does, the first entry stays selected, as DefaultComboBoxModel
			// selects it on creation.
			for (int i = 0; i < eioComboBox.getItemCount(); i++) {
				if (eioComboBox.getItemAt(i).toString().startsWith(Integer.toString(evaClient.getEIO()))) {
					eioComboBox.setSelectedIndex(i);
					break;
				}
			}
			eioComboBox.setRenderer(new CommonComboBoxRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value != null) {
						// Pads the number to five and the name to twenty characters so the columns
						// line up: "301" and "Lager" become "301  Lager" followed by 15 spaces.
						setText(String.format("%-5s%-20s", value, eioMap.get((String) value)));
						// Index -1 is the closed combo box; the alternating row colours apply only
						// to unselected rows of the open list.
						if (index > -1 && !isSelected) {
							setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
						}
					}
					return this;
				}
			});
			// The source starts as the entry preselected above.
			lastSelectedEio = eioComboBox.getSelectedItem().toString();
			eioComboBox.setEditable(false);
			eioComboBox.setPrototypeDisplayValue("@@@@@@@@@@@@@@@@@@@");
			eioComboBox.setMaximumRowCount(20);
			// Keeps lastSelectedEio in step with the combo box; a null or non-String selection is
			// ignored.
			eioComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Object eio = eioComboBox.getSelectedItem();
					if (eio == null || !(eio instanceof String)) {
						return;
					}
					lastSelectedEio = (String) eio;
				}
			});
			// Gaps scale with the font size factor and are truncated: a factor of 1.5 gives 7 for
			// the small gap and 12 for the other two.
			int smallGap = (int) (5 * evaClient.getFontSizeFactor());
			int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
			int rowGap = (int) (8 * evaClient.getFontSizeFactor());
			int row = 0;
			// erstelle Anzeige
			JLabel eioLabel = new JLabel("Kopieren von EVA Arbeitsplatz: ");
			eioLabel.setIcon(Icons.getSmallImageIcon("actions", "edit-copy"));
			eioLabel.setLabelFor(eioComboBox);
			eioLabel.setDisplayedMnemonic(KeyEvent.VK_A);
			JPanel eioPanel = new JPanel(new GridBagLayout());
			// ***** 1 Zeile ****************************************
			// Layout hinzufügen
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = Misc.createGBC(0, 0, 1, new Insets(smallGap, 0, 0, smallGap));
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			eioPanel.add(eioLabel, gbc);
			eioPanel.add(eioComboBox, Misc.createGBC(1, 0, GridBagConstraints.RELATIVE, new Insets(0, 0, smallGap, smallGap)));
			// ***** 2 Zeile ****************************************
			buttonDualList.setModel(new DualListModel(eioMap));
			// Apply is enabled only while at least one target is in the right-hand list; the
			// listener reads applyButton, which is assigned further down, before the dialog can
			// fire any selection change.
			buttonDualList.getModel().addListSelectionListener(e -> applyButton.setEnabled(buttonDualList.getSelectedIndices().length > 0));
			buttonDualList.getOriginalListPane().setBorder(new JideTitledBorder(titleBorder, "Arbeitsplätze:"));
			buttonDualList.getSelectedListPane().setBorder(new JideTitledBorder(titleBorder, "Zu überschreibende Arbeitsplätze:"));
			buttonDualList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			buttonDualList.setButtonVisible("moveAllRight", true);
			buttonDualList.setVisibleRowCount(24);
			// ***** 3 Zeile ****************************************
			JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					save();
					setVisible(false);
				}
			});
			applyButton = new JButton(new AbstractActions.AbstractApplyAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
			// The same cancel action serves the Cancel button and the Escape key binding below.
			Action cancelAction = new AbstractActions.AbstractCancelAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancel();
					setVisible(false);
				}
			};
			JButton cancelButton = new JButton(cancelAction);
			Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			ButtonPanel buttonPanel = new ButtonPanel();
			buttonPanel.setAlignment(SwingConstants.RIGHT);
			buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
			buttonPanel.add(okButton, "AFFIRMATIVE");
			buttonPanel.add(applyButton, "AFFIRMATIVE");
			buttonPanel.add(cancelButton, "CANCEL");
			Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), EMPTY_BORDER_5);
			buttonPanel.setBorder(border);
			// Zeilen zum Layout hinzufügen
			add(eioPanel,
					Misc.createGBC(0, row++, GridBagConstraints.RELATIVE, new Insets(mediumGap, mediumGap, smallGap, mediumGap)));
			add(buttonDualList, Misc.createGBC(0, row++, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE,
					new Insets(0, smallGap, rowGap, mediumGap)));
			add(buttonPanel, Misc.createGBC(0, row++, GridBagConstraints.RELATIVE, new Insets(0, smallGap, rowGap, mediumGap)));
			rootPane.setBorder(EMPTY_BORDER_5);
			// Escape-Taste zum Verlassen.
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
			rootPane.getActionMap().put("ESC", cancelAction);
			setTitle(title);
			setIconImages(evaClient.getIconImages());
			// WindowListener hinzufügen
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent windowEvent) {
					// Closing the window asks the same question as Cancel; JDialog's default close
					// operation then hides the dialog.
					cancel();
				}
			});
		}
	}

	/**
	 * Shows the dialog modally after the password check; the given location is moved so the dialog
	 * fits on screen, and the caller's Point object itself is changed.
	 */
	public void showDialog(Point location) {
		if (connector != null && connector.getEVADirect() != null) {
			// Passwortabfrage für das Verschieben oder Überschreiben
			// der Symbolleiste auf anderen Arbeitsplätzen
			if (checkPassword(evaClient, "Symbolleiste")) {
				setResizable(true);
				setModal(true);
				pack();
				setMinimumSize(new Dimension(640, 480));
				// Ausrichtung des Dialogs
				if (location != null) {
					final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					// Example: x 1800, width 640 and screen width 1920 overshoot by 520, so x
					// becomes 1280; the y check keeps 40 pixels free at the bottom, so y 700 with
					// height 480 on a 1080 screen becomes 560.
					if (location.x + getWidth() > screenSize.width)
						location.x -= location.x + getWidth() - screenSize.width;
					if (location.y + getHeight() > screenSize.height - 40)
						location.y -= location.y + getHeight() - screenSize.height + 40;
					setLocation(location);
				} else {
					setLocationRelativeTo(evaClient.getMainFrame());
				}
				// The empty-list message comes only after the password was accepted and the
				// position was set.
				if (eioMap.isEmpty()) {
					OkDialog.getInstance(evaClient).showDialog(null, location, 0, "Symbolleiste", title,
							"Es sind keine Arbeitsplätze vorhanden.");
					return;
				}
				// Übersprungen wenn der Benutzer nicht authorisiert ist.
				setVisible(true);
			}
		} else {
			OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Symbolleiste", title,
					"Es besteht keine Verbindung zum EVA Server.");
		}
	}

	private void cancel() {
		// Asks only when targets are listed and a source exists; answer "2" saves, and any other
		// answer leaves the workstations unchanged.
		if (buttonDualList.getSelectedIndices().length > 0 && !lastSelectedEio.isEmpty()) {
			String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Symbolleiste", title,
					"<html>Die Liste der zu überschreibende Arbeitsplätze ist nicht leer. Sollen<br>die Arbeitsplätze vor dem Schließen des Dialogs überschrieben werden?</html>",
					"1", false, null);
			if (answer.equals("2")) {
				save();
			}
		}
	}

	/**
	 * Copies the source toolbar to every listed target after a confirmation whose answer "2" means
	 * proceed. The source must have subnodes under SYML2, otherwise no target is touched.
	 */
	private void save() {
		String answer = JnaDialog.getInstance(evaClient).showDialog(null, null, "Symbolleiste", title,
				"<html>Das überschreiben der Symbolleiste löscht die alte Symbolleiste auf den <br>ausgewählten Arbeitsplätzen, wodurch diese unter Umständen nicht wiederherstellbar sind. <br>Sollen die Arbeitsplätze überschrieben werden?</html>",
				"1", false, null);
		if (!answer.equals("2"))
			return;
		try {
			if (!connector.existSubnodes(evaClient.getUCI(), "PRM", new String[] { "SYML2", lastSelectedEio })) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Symbolleiste", title,
						"<html>Die Symbolleiste des Arbeitsplatzes " + lastSelectedEio + " kann nicht kopiert werden,"
								+ "weil am Arbeitsplatz " + lastSelectedEio + " keine Symbolleiste vorhanden ist.</html>");
				return;
			}
			// Entries read "number name", so the first space-separated token is the number; blank
			// tokens and the source itself are skipped, which keeps a toolbar from being killed
			// and merged onto itself.
			for (Object o : buttonDualList.getSelectedValues()) {
				String eio = o.toString().trim().split(" ")[0];
				if (eio.isBlank() || eio.equals(lastSelectedEio))
					continue;
				// The target's backup is made before its node is killed.
				evaClient.getTerminalPanel().getSymbolleiste().createBackup(eio);
				try {
					// Kill before merge so the target ends up an exact copy of the source; merging
					// into an existing node would keep old entries the source lacks. A failure
					// here is logged and reported, and the loop goes on with the next target, whose
					// backup has already been made.
					connector.killGlobal(evaClient.getUCI(), "^PRM", new String[] { "SYML2", eio });
					connector.mergeGlobal(evaClient.getUCI(), "^PRM(\"SYML2\"," + eio + ")", "^PRM(\"SYML2\"," + lastSelectedEio + ")");
				} catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.WARNING, "Fehler beim Kopieren von Symbolleisten", e);
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Symbolleiste", title,
							"Die Symbolleiste des Arbeitsplatzes " + eio + " konnte nicht überschrieben werden.");
				}
			}
			// Both lists are cleared after the loop, even when single targets failed, and then
			// evabuttonset2 is called on the terminal panel.
			buttonDualList.clearSelection();
			buttonDualList.getOriginalList().clearSelection();
			evaClient.getTerminalPanel().evabuttonset2();
		} catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
			logger.log(Level.WARNING, "Fehler beim Kopieren von Symbolleisten", e);
		}
	}

	/**
	 * Read-only model for the dual list: a fixed array of "number name" strings in the map's key
	 * order, or an empty model for a null map.
	 */
	private class DualListModel extends AbstractDualListModel {
		private final String[] symbolleisteArray;

		public DualListModel(Map<String, String> symbolleisteMap) {
			if (symbolleisteMap != null) {
				symbolleisteArray = new String[symbolleisteMap.size()];
				int i = 0;
				for (Map.Entry<String, String> e : symbolleisteMap.entrySet()) {
					// TreeMap string order applies, so "1000" comes before "301".
					symbolleisteArray[i++] = e.getKey() + " " + e.getValue();
				}
			} else {
				symbolleisteArray = null;
			}
		}

		public int getSize() {
			return symbolleisteArray == null ? 0 : symbolleisteArray.length;
		}

		@Override
		public String getElementAt(int index) {
			// Indexes past the end give null instead of an exception.
			if (symbolleisteArray == null || index > symbolleisteArray.length - 1)
				return null;
			return symbolleisteArray[index];
		}
	}

	/**
	 * Returns true when no password is stored or the input equals the single subscript of one
	 * stored entry. It returns false on a read error, an empty input or a mismatch, with a message
	 * only for the error and the mismatch; inputString names the object in every text.
	 */
	public static boolean checkPassword(EVAClient evaClient, String inputString) {
		// Passwortabfrage für das Verschieben oder Überschreiben
		// der Symbolleiste auf anderen Arbeitsplätzen
		List<Global> pwGlobals;
		try {
			pwGlobals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KZ", 1, new String[] { "MOVEBUTTONS" })
					.getGlobals();
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Kein Datenbankzugriff.", ex);
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler",
					"Abruf der Passwörter fehlgeschlagen",
					"<html>Die Passwörter zum Verschieben der " + inputString + " konnten nicht abgerufen werden.<br>" +
					"Bitte probieren Sie es später erneut.</html>");
			return false;
		}
		if (!pwGlobals.isEmpty()) {
			String password = MultiInputDialog.getInstance(evaClient).showDialog(null, null, inputString + " verschieben",
					"Passwort eingeben", "Bitte geben Sie das Passwort für das Verschieben der " + inputString + " ein:",
					"M='Passwort',T='P'");
			if (password.isEmpty())
				return false;
			// Only entries with exactly one subscript count, and that subscript must match the
			// input exactly, case included.
			boolean isValid = pwGlobals.stream().filter(global -> global.getIndizes().length == 1)
					.anyMatch(global -> global.getIndizes()[0].equals(password));
			if (!isValid) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, inputString + " verschieben",
						"Passwort falsch", "Das eingegebene Passwort ist falsch!");
				return false;
			}
		}
		return true;
	}
}
