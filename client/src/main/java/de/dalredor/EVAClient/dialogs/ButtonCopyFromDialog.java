/*
 * Lets the user copy toolbar buttons from another EVA workstation (EIO) to the current one. The
 * constructor builds the UI and fills eioMap from one server query, and showDialog then opens the
 * dialog modally. Picking a workstation in the combo box starts a GetButtonsThread, which loads
 * that workstation's button definitions in the background; its done() puts them into the DualList.
 * OK, Apply, ESC and window closing all go through save() or cancel(). Those copy the chosen
 * buttons into the current workstation's globals under fresh IDs and then redraw the toolbar.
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
import de.dalredor.EVAClient.terminal.symbolleiste.MyJButton;
import de.dalredor.EVAClient.terminal.symbolleiste.MyJToggleButton;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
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
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ButtonCopyFromDialog extends JDialog {

	/**
	 * initComponents depends on connector and logger, so they must be assigned before it runs.
	 */
	public ButtonCopyFromDialog(EVAClient evaClient) {
		super();
		this.evaClient = evaClient;
		connector = evaClient.getEVAConnector();
		logger = evaClient.getLogger();
		initComponents();
	}

	/**
	 * Nothing is shown without a server connection. Because the dialog is modal, setVisible blocks
	 * until the user closes it.
	 */
	public void showDialog(Point location) {
		if (connector == null || connector.getEVADirect() == null) {
			// Info-Dialog
			final String message = "Es besteht keine Verbindung zum EVA Server.";
			OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Symbolleiste", title,
					message);
			return;
		}

		setResizable(true);
		setModal(true);

		// Erstellt das Fenster (platziert alle Komponenten)
		pack();

		// Minimale Größe festlegen
		setMinimumSize(new Dimension(640, 480));

		if (location != null) {
			// checke, ob Position im currenten Monitorbereich liegt...
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			// Moves the dialog back onto the screen. For example, with x=1800, width 640 and
			// screen width 1920, x drops by 520 to 1280.
			if (location.x + getWidth() > screenSize.width) {
				location.x -= (location.x + getWidth()) - screenSize.width;
			}
			// Leaves 40 pixels at the bottom. For example, with y=700, height 480 and screen
			// height 1080, y drops by 140 to 560, so the bottom edge ends at 1040.
			if (location.y + getHeight() > screenSize.height - 40) { // Platz für WindowsLeiste lassen
				location.y -= (location.y + getHeight()) - screenSize.height + 40;
			}
			setLocation(location);
		} else {
			setLocationRelativeTo(evaClient.getMainFrame());
		}

		// eioMap is empty when initComponents returned early or found no other workstation. In
		// that case only a message appears and the empty dialog stays hidden.
		if (eioMap.isEmpty()) {
			// Info-Dialog
			final String message = "Es sind keine Arbeitsplätze mit Buttondefinitionen vorhanden.";
			OkDialog.getInstance(evaClient).showDialog(null, location, 0, "Symbolleiste",
					title, message);
		} else {
			setVisible(true);
		}
	}

	private void initComponents() {
		// Without a connection no components are built; showDialog catches this case before it
		// would show anything.
		if (connector == null || connector.getEVADirect() == null)
			return;

		// Feststellen, welche Arbeitsplätze Buttons besitzen
		try {
			// The M command walks the "SYML2" subscripts that follow 299 and stops at the first
			// one that is not at least three digits. For each one with a "DEFAULT" node it writes
			// "eio name", ending with the "$&" separator the split uses.
			final String[] eioArray = connector.executeCommand(evaClient.getUCI(),
					// Nur Arbeitsplätze zwischen EIO 300 und 999
					"s x=299 f  s x=$O(^PRM(\"SYML2\",x)) Q:x'?3.N  w:$D(^PRM(\"SYML2\",x,\"DEFAULT\")) x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),\"$&\"").split("\\$&");
			for (String arbeitsplatz : eioArray) {
				// Entries without a space are skipped. For example, "301 Empfang" becomes key
				// "301" with name "Empfang". The current workstation is left out so that it cannot
				// copy from itself.
				if (arbeitsplatz != null && arbeitsplatz.length() > 0 && arbeitsplatz.indexOf(' ') != -1) {
					final String eioString = arbeitsplatz.substring(0, arbeitsplatz.indexOf(' '));
					if (!eioString.equals(String.valueOf(evaClient.getEIO()))) {
						final String name = (arbeitsplatz.length() >= (arbeitsplatz.indexOf(' ') + 1))
								? arbeitsplatz.substring(arbeitsplatz.indexOf(' ') + 1) : "";
						eioMap.put(eioString, name);
					}
				}
			}
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, "Fehler beim Erstellen der Liste der EVA Arbeitsplätze", e);
		}

		// With no workstations the dialog stays empty and showDialog shows a message instead.
		if (eioMap.isEmpty())
			return;

		// Erstellt ComboBox mit den Arbeitsplätzen
		DefaultComboBoxModel eioModel = new DefaultComboBoxModel(eioMap.keySet().toArray());
		eioComboBox = new JComboBox(eioModel);
		// With no preselected item, the user's first pick is a real change and fires the action
		// listener.
		eioComboBox.setSelectedItem(null); // Keine Voreinstellung
		eioComboBox.setRenderer(new CommonComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					// Pads the EIO to 5 characters and the name to 20, so names line up in a
					// column, e.g. "301  Empfang".
					setText(String.format("%-5s%-20s", value, eioMap.get((String) value)));
					// Immer andersfarbig hervorheben
					if (index > -1 && !isSelected)
						setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
				}
				return this;
			}
		});
		eioComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final Object eio = eioComboBox.getSelectedItem();
				// lastSelectedEio starts as "", so the first real selection always loads. Picking
				// the same workstation again does nothing.
				if (eio == null || !(eio instanceof String) || eio.equals(lastSelectedEio))
					return;

				// Offers to save buttons already moved to the right-hand list before they are
				// replaced by another workstation's list.
				if (buttonDualList.getSelectedIndices().length > 0 && !eio.equals(lastSelectedEio)) {
					final String answer = JnaDialog.getInstance(evaClient).showDialog(ButtonCopyFromDialog.this, null,
							"Symbolleiste", title,
							"<html>Die Liste der zu kopierenden Buttons ist nicht leer. Sollen<br>die Buttons vor dem Wechsel des Arbeitsplatzes kopiert werden?</html>",
							"2", false, null);

					if (answer.equals("2"))
						save();
				}

				// Ladeprozess (ButtonGetter) ggf. unterbrechen
				if (getButtonsThread != null && !getButtonsThread.isDone()) {
					// cancel(true) interrupts the worker, which also cuts short its 200 ms startup
					// delay. Quick switching therefore only loads the last choice.
					getButtonsThread.cancel(true);
					getButtonsThread = null;
				}

				// Neuen ButtonGetter starten
				lastSelectedEio = (String) eio;
				getButtonsThread = new GetButtonsThread((String) eio);
				getButtonsThread.execute();
			}
		});
		eioComboBox.setEditable(false); // keine Eingabe möglich
		// The prototype sets the popup width without measuring every item.
		eioComboBox.setPrototypeDisplayValue("@@@@@@@@@@@@@@@@@@@");
		eioComboBox.setMaximumRowCount(20);

		final JLabel eioLabel = new JLabel("Kopieren von EVA Arbeitsplatz:");
		eioLabel.setIcon(Icons.getSmallImageIcon("devices", "computer"));
		eioLabel.setLabelFor(eioComboBox);
		eioLabel.setDisplayedMnemonic(KeyEvent.VK_A);
		final JPanel eioPanel = new JPanel(new MigLayout());
		eioPanel.add(eioLabel);
		eioPanel.add(eioComboBox);

		buttonDualList.getOriginalListPane().setBorder(new JideTitledBorder(titleBorder, "Buttons:"));
		buttonDualList.getSelectedListPane().setBorder(new JideTitledBorder(titleBorder, "Zu kopierende Buttons:"));
		buttonDualList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		buttonDualList.setButtonVisible("moveAllRight", true); // Button: alle Buttons auf rechte Liste
		buttonDualList.setVisibleRowCount(24);
		// Each button is rendered inside its own panel so it looks as it would on the toolbar.
		// Unselected rows alternate between white and the UI highlight color; selected rows get a
		// line border instead.
		buttonDualList.setCellRenderer(new DefaultListCellRenderer() {
			final Color background = new HighlighterFactory.UIColorHighlighter()
					.getBackground();
			final Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			final Border selectedBorder = BorderFactory.createLineBorder(new Color(57, 105, 138), 1);

			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
					int index, boolean isSelected, boolean hasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

				if (value != null && value instanceof AbstractButton) {
					final AbstractButton button = (AbstractButton) value;
					final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

					if (!isSelected) {
						panel.setBorder(emptyBorder);
						if (index % 2 == 0)
							panel.setBackground(Color.WHITE);
						else
							panel.setBackground(background);
					} else {
						panel.setBorder(selectedBorder);
					}

					panel.add(button);
					panel.setToolTipText(button.getToolTipText());

					return panel;
				} else {
					return this;
				}
			}
		});

		final Action okAction = new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK copies the selection and then hides the dialog. Apply copies but keeps the
				// dialog open.
				save();
				setVisible(false);
			}
		};
		final JButton okButton = new JButton(okAction);

		final Action applyAction = new AbstractActions.AbstractApplyAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		};
		applyButton = new JButton(applyAction);

		final Action cancelAction = new AbstractActions.AbstractCancelAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel may still copy if the user agrees in the prompt inside cancel().
				cancel();
				setVisible(false);
			}
		};
		final JButton cancelButton = new JButton(cancelAction);

		final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.RIGHT);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(applyButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), EMPTY_BORDER_5);
		buttonPanel.setBorder(border);

		add(eioPanel, BorderLayout.NORTH);
		add(buttonDualList, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		getRootPane().setBorder(EMPTY_BORDER_5);

		// Registriert Keyaction für ESC (schließt den Dialog)
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		// ESC uses the same action as the Cancel button, including its prompt.
		getRootPane().getActionMap().put("ESC", cancelAction);

		setTitle(title);
		setIconImages(evaClient.getIconImages());
		// The dialog is hidden on close by JDialog's default behaviour; this listener only adds
		// the prompt to copy unsaved buttons.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
	}

	private final String title = "Kopiere Buttons von anderem Arbeitsplatz";
	private final EVAClient evaClient;
	private final EVAConnector connector;
	private final Logger logger;

	/**
	 * Makes sure the toolbar backup is made only once per dialog instance, just before the first
	 * button is copied.
	 */
	private boolean backupCreated = false;
	/**
	 * The workstation whose buttons are currently listed. save() uses it as the copy source, and
	 * an empty value means none has been chosen.
	 */
	private String lastSelectedEio = "";
	/**
	 * A TreeMap keyed by EIO strings, so the combo box is sorted as text: "1000" would come before
	 * "301".
	 */
	private final Map<String, String> eioMap = new TreeMap<>();
	private JButton applyButton;
	private JComboBox eioComboBox;
	/**
	 * Starts with an empty model until a workstation's buttons have been loaded.
	 */
	private final DualList buttonDualList = new DualList(new DualListModel(null));
	private GetButtonsThread getButtonsThread;

	private final Border titleBorder = new PartialEtchedBorder(1, 1);

	private void cancel() {
		// The prompt appears only when buttons are on the right-hand list and a source workstation
		// is known.
		if (buttonDualList.getSelectedIndices().length > 0 && !lastSelectedEio.isEmpty()) {
			final String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Symbolleiste", title,
					"<html>Die Liste der zu kopierenden Buttons ist nicht leer. Sollen<br>die Buttons vor dem Schließen des Dialogs kopiert werden?</html>",
					"2", false, null);

			if (answer.equals("2"))
				save();
		}
	}

	private void save() {
		try {
			if (lastSelectedEio.isEmpty())
				return; // Kein Arbeitsplatz ausgewählt

			// Reads the highest existing DEFAULT button ID of the current workstation and adds
			// one. For example, if the highest is 7, the copies get 8, 9 and so on.
			int newID = Integer.parseInt(connector.executeCommand(evaClient.getUCI(),
					"w $O(^PRM(\"SYML2\"," + evaClient.getEIO() + ",\"DEFAULT\",\"\"),-1)+1")); // max. ID +1

			for (Object o : buttonDualList.getSelectedValues()) {
				int copyFromButtonID = -1;

				if (o instanceof MyJButton) {
					MyJButton myJButton = (MyJButton) o;
					copyFromButtonID = myJButton.getPrimaryButtonID();
				} else if (o instanceof MyJToggleButton) {
					MyJToggleButton myJToggleButton = (MyJToggleButton) o;
					copyFromButtonID = myJToggleButton.getPrimaryButtonID();
				}

				// Only MyJButton and MyJToggleButton items with a positive primary ID are copied;
				// other items are skipped.
				if (copyFromButtonID > 0) {
					// Globals beim ersten Kopieren sichern
					if (!backupCreated) {
						evaClient.getTerminalPanel().getSymbolleiste().createBackup();
						backupCreated = true;
					}

					// Merges both the source button's "DEFAULT" subtree and its direct subtree
					// into the new ID under the current workstation, using K1 as a temporary
					// local.
					connector.executeCommand(evaClient.getUCI(),
							"N K1 M K1=^PRM(\"SYML2\"," + lastSelectedEio + ",\"DEFAULT\"," + copyFromButtonID
									+ "),^PRM(\"SYML2\"," + evaClient.getEIO() + ",\"DEFAULT\"," + newID
									+ ")=K1 K K1 M K1=^PRM(\"SYML2\"," + lastSelectedEio + "," + copyFromButtonID
									+ "),^PRM(\"SYML2\"," + evaClient.getEIO() + "," + newID + ")=K1");

					// Raises the target ID only after a successful copy, so the new IDs run
					// without gaps.
					newID++;
				}
			}

			// Clears both lists' selections so the same buttons are not copied again by a later
			// Apply or prompt.
			buttonDualList.clearSelection();
			buttonDualList.getOriginalList().clearSelection();

			// Symbolleiste neu anzeigen
			evaClient.getTerminalPanel().evabuttonset2();
		} catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
			// A failure stops the loop partway. Buttons copied before that point stay copied, and
			// the toolbar is not redrawn.
			logger.log(Level.WARNING, "Fehler beim Kopieren von Buttons", e);
		}
	}

	private class GetButtonsThread extends SwingWorker<TreeMap<Integer, AbstractButton>, Void> {
		private final String eio;

		public GetButtonsThread(String eio) {
			super();
			this.eio = eio;
		}

		@Override
		protected TreeMap<Integer, AbstractButton> doInBackground() throws Exception {
			// Laden der Originalliste kurz verzögern
			try {
				// The short delay gives a rapid change of workstation time to cancel this worker
				// before any server call is made.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				cancel(true);
				return null;
			}

			final TreeMap<Integer, AbstractButton> buttons = new TreeMap<>();
			// T_PRM("SYML2",EIO,"DEFAULT",BUTTONID,"Merkmal")=Wert
			final Globals syml2 = connector.getGlobals(evaClient.getUCI(), "PRM", 3,
					new String[] { "SYML2", eio, "DEFAULT" });

			// Outer keys are button IDs and inner keys are attribute names. Cancellation is
			// checked in each iteration so an outdated load ends early.
			buttonLoop: for (Entry<String, GlobalMap> entry1 : syml2.getGlobalMap().getGlobalMap().entrySet()) {
				if (isCancelled())
					return null;

				int buttonID;
				try {
					buttonID = Integer.parseInt(entry1.getKey());
					// IDs below 1 are logged but still processed. Non-numeric keys are skipped.
					if (buttonID < 1)
						logger.log(Level.WARNING, "Ungültige Button-ID " + buttonID);
				} catch (NumberFormatException e) {
					logger.log(Level.WARNING, "Fehler beim Parsen der Button-ID", e);
					continue buttonLoop;
				}

				String bezeichnung = "";
				// Stays null, so the buttons built here carry no command and serve only as list
				// entries.
				final String unescapedBefehl = null;
				Color fgColor = null;
				Color bgColor = null;
				boolean evaBefehl = false;
				boolean menuButton = false;

				// Feineinstellungen
				String icon = null;
				boolean showIcon = false;
				boolean showText = true; // immer anzeigen, außer wenn nur Icon gewählt ist
				String toolTipText = null;

				final GlobalMap buttonMap = entry1.getValue();

				setMapValues: for (Entry<String, GlobalMap> entry2 : buttonMap.getGlobalMap().entrySet()) {
					if (isCancelled())
						return null;

					final GlobalMap value = entry2.getValue();
					if (value == null || value.getValue() == null)
						continue setMapValues;

					final String key = entry2.getKey();
					if (key.equals("BEZ")) {
						bezeichnung = value.getValue().getValue();
					} else if (key.equals("FGCOLOR")) {
						try {
							// Setzt die Farbe gemäß Globalwert
							fgColor = new Color(Integer.parseInt(value.getValue().getValue()));
						} catch (NumberFormatException e) {
							logger.log(Level.WARNING, "Fehler beim Parsen der FGColor von Button ID " + buttonID, e);
						}
					} else if (key.equals("BGCOLOR")) {
						try {
							// Setzt die Farbe gemäß Globalwert
							bgColor = new Color(Integer.parseInt(value.getValue().getValue()));
						} catch (NumberFormatException e) {
							logger.log(Level.WARNING, "Fehler beim Parsen der BGColor von Button ID " + buttonID, e);
						}
					} else if (key.equals("EVAB")) {
						// Unterscheidet in X oder nicht X (also nicht gesetzt)
						if (value.getValue().getValue().equals("X"))
							evaBefehl = true;
					} else if (key.equals("MENUBUTTON")) {
						// Unterscheidet in X oder nicht X (also nicht gesetzt)
						if (value.getValue().getValue().equals("X"))
							menuButton = true;
					} else if (key.equals("VIEW")) {
						// VIEW "ICON" shows only the icon and "ICONTEXT" shows both. Any other
						// value keeps the text-only default.
						if (value.getValue().getValue().equals("ICON")) {
							// Nur Symbol anzeigen
							showIcon = true;
							showText = false;
						} else if (value.getValue().getValue().equals("ICONTEXT")) {
							// Symbol & Text anzeigen
							showIcon = true;
							showText = true;
						}
					} else if (key.equals("ICON")) {
						icon = value.getValue().getValue();
					} else if (key.equals("TOOLTIP")) {
						toolTipText = value.getValue().getValue();
					}
				}

				// An icon-only button has no visible label, so its name becomes the tooltip unless
				// a tooltip is already set.
				if (toolTipText == null && showIcon && !showText && !bezeichnung.isEmpty())
					// Wird nur das Symbol angezeigt, Button-Label als Tooltip anzeigen
					toolTipText = bezeichnung;

				// Button erstellen und der Liste hinzufügen
				final AbstractButton button = evaClient.getTerminalPanel().createSymbolleistenButton(buttonID, 0,
						bezeichnung, fgColor, bgColor, unescapedBefehl, evaBefehl, menuButton, icon, showIcon, showText,
						true, null);
				// Keyed by ID, so the list shows buttons in ascending ID order.
				buttons.put(Integer.valueOf(buttonID), button);
			}

			if (isCancelled())
				return null;

			return buttons;
		}

		@Override
		protected void done() {
			// After a cancellation or failure, buttons stays null and the list is replaced by an
			// empty model.
			TreeMap<Integer, AbstractButton> buttons = null;
			try {
				buttons = this.get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				logger.log(Level.WARNING, "Laden der Buttonliste fehlgeschlagen", e);
			} catch (CancellationException e) {
			}

			// Originalliste der Buttons mit den ausgelesenen Buttons laden
			buttonDualList.setModel(new DualListModel(buttons));

			// Each new model gets its own listener, which enables Apply only while buttons are on
			// the right-hand list.
			buttonDualList.getModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					applyButton.setEnabled(buttonDualList.getSelectedIndices().length > 0);
				}
			});

			buttonDualList.getOriginalListPane()
					.setBorder(new JideTitledBorder(titleBorder, "Buttons von Arbeitsplatz " + eio + ":"));
		}
	}

	/**
	 * Copies the map values into a fixed array in key order, so indexes stay stable for the
	 * DualList.
	 */
	private class DualListModel extends AbstractDualListModel {
		private final AbstractButton buttonArray[];

		public DualListModel(TreeMap<Integer, AbstractButton> buttonMap) {
			super();
			if (buttonMap != null) {
				buttonArray = new AbstractButton[buttonMap.size()];
				int i = 0;
				for (Entry<Integer, AbstractButton> e : buttonMap.entrySet()) {
					buttonArray[i++] = e.getValue();
				}
			} else {
				buttonArray = null;
			}
		}

		@Override
		public int getSize() {
			return buttonArray == null ? 0 : buttonArray.length;
		}

		@Override
		public Object getElementAt(int index) {
			// Returns null for indexes past the end, and also when no map was given.
			if (buttonArray == null || index > buttonArray.length - 1)
				return null;
			return buttonArray[index];
		}
	}
}
