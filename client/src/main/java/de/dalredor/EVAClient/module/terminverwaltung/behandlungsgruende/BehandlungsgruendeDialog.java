/*
 * Modal, single-instance dialog that lets the user pick reasons from a global map handed in by the
 * caller and returns the chosen ids as a string. `showDialog` rebuilds the list model from the
 * map, filtered by an id prefix. It then preselects a default, positions the window and blocks in
 * `setVisible(true)` until `exit` hides the dialog. `exit` is reached from OK, Cancel, Escape, a
 * double-click or closing the window, and stores the result in `selectedBHG`, which `showDialog`
 * returns. An empty string means nothing was chosen.
 */
package de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.GroupCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BehandlungsgruendeDialog extends JDialog implements ActionListener {

	/**
	 * Call this method to open the dialog.
	 */
	public String showDialog(String[] params, Globals bhgGlobals) {
		String filter = "";
		String defaultBHG = "";
		Point location = null;
		// Only indexes 1 to 3 of `params` are read: the prefix filter, the default id and a
		// position mode.
		if (params.length > 1) {
			filter = params[1];
		}
		if (params.length > 2) {
			defaultBHG = params[2];
		}
		if (params.length > 3) {
			// Mode "0" opens at the terminal cursor, "1" at the last left click and "2" at the
			// last right click. Any other value, or a missing one, falls back to centring on the
			// terminal frame.
			if ("0".equals(params[3])) {
				location = this.evaClient.getTerminalPanel().getTerminalFrame().getLastCursorScreenPosition();
			} else if ("1".equals(params[3])) {
				location = this.evaClient.getTerminalPanel().getTerminalFrame().getLastLeftMouseclickScreenPosition();
			} else if ("2".equals(params[3])) {
				location = this.evaClient.getTerminalPanel().getTerminalFrame().getLastRightMouseclickScreenPosition();
			} else {
				location = null;
			}
		}

		return showDialog(filter, defaultBHG, null, location, bhgGlobals);
	}

	/**
	 * Call this method to open the dialog.
	 */
	@SuppressWarnings("LocalVariableHidesMemberVariable")
	public String showDialog(String filter, String defaultBHG, Component parent, Point location, Globals bhgGlobals) {
		// Hides a dialog that is still showing before its content is rebuilt for the new call.
		if (this.isVisible()) {
			this.setVisible(false);
		}
		// With no map, no list is shown and the empty result is returned at once.
		if (bhgGlobals == null) {
			exit("");
			return this.selectedBHG;
		}
		// The default is stored as the result up front, but `exit` overwrites it on every path
		// that closes the dialog.
		this.selectedBHG = defaultBHG;

		this.groupListModel.clear();
		de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund defa = null;
		for (Map.Entry<String, GlobalMap> entrySet : bhgGlobals.getGlobalMap().getGlobalMap().entrySet()) {
			String id = entrySet.getKey();
			// An empty filter keeps all entries; filter "K" keeps "K1" and "KV" but drops "A2".
			if (!filter.isEmpty() && !id.startsWith(filter)) {
				continue;
			}

			GlobalMap map = entrySet.getValue();

			String description = "";
			if (map.getGlobalMap().get("description") != null) {
				description = map.getGlobalMap().get("description").getValue().getValue();
			}

			String duration = "";
			if (map.getGlobalMap().get("duration") != null) {
				duration = map.getGlobalMap().get("duration").getValue().getValue();
			}

			Color hg = null;
			Color vg = null;
			// Background and foreground colours are read from the "FN" sub-node's "HG" and "VG"
			// children and converted by `MumpsHelper`. An entry without "FN" gets no colours.
			if (map.getGlobalMap().get("FN") != null) {
				if (map.getGlobalMap().get("FN").get("HG").getValue() != null) {
					hg = MumpsHelper.getMumpsColor(map.getGlobalMap().get("FN").get("HG").getValue().getValue(), this.evaClient.getLogger());
				}
				if (map.getGlobalMap().get("FN").get("VG").getValue() != null) {
					vg = MumpsHelper.getMumpsColor(map.getGlobalMap().get("FN").get("VG").getValue().getValue(), this.evaClient.getLogger());
				}
			}

			de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund bhg = new de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund(id, description, duration, hg, vg, null, null, null);
			this.groupListModel.addElement(bhg);
			// Every entry is placed in the same single group, whose header row is not selectable.
			this.groupListModel.setGroupAt("Behandlungsgründe", this.groupListModel.getSize()-1);

			// If several entries share the default id, the last one found becomes the
			// preselection.
			if (this.selectedBHG.equals(id)) {
				defa = bhg;
			}
		}

		// When the filter matches nothing, the user is warned with the filter text and the dialog
		// returns "" without being shown.
		if (this.groupListModel.isEmpty()) {
			JOptionPane.showMessageDialog(
				this.evaClient.getTerminalPanel().getTerminalFrame(),
				"<html>Es ist kein Behandlungsgrund mit<br>den Anfangsbuchstaben <b>" +
				filter +
				"</b> vorhanden.</html>",
				"EVA Terminverwaltung",
				JOptionPane.WARNING_MESSAGE
			);
			exit("");
			return this.selectedBHG;
		}

		this.listLabel.setText("Die folgenden Behandlungsgründe sind definiert:");
		// One row more than there are entries, capped at 20; 5 entries give 6 rows, 30 entries
		// give 20 and scroll.
		this.groupList.setVisibleRowCount(Math.min(20, this.groupListModel.getSize()+1));

		if (defa != null) {
			this.groupList.setSelectedValue(defa, true);
		} else {
			// Without a matching default, index 1 is selected.
			this.groupList.setSelectedIndex(1);
		}

		this.pack();
		if (parent != null) {
			this.setLocationRelativeTo(parent);
		} else if (location != null){
			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// The caller's `Point` is shifted in place so the dialog stays on screen. With a
			// screen width of 1920, x 1800 and a width of 300, x becomes 1800 − 180 = 1620, so the
			// right edge lands on 1920.
			if ((location.x + this.getWidth()) > screenSize.width) {
				location.x -= (location.x + this.getWidth() - screenSize.width);
			}
			// The bottom is kept one button-panel height above the screen edge. With a screen
			// height of 1080, a panel of 40, y 900 and a height of 300, y becomes 900 − 160 = 740,
			// so the bottom lands on 1040.
			if ((location.y + this.getHeight()) > (screenSize.height - this.buttonPanel.getHeight())) {
				location.y -= (location.y + this.getHeight() - screenSize.height + this.buttonPanel.getHeight());
			}
			this.setLocation(location);
		} else {
			this.setLocationRelativeTo(this.evaClient.getTerminalPanel().getTerminalFrame());
		}

		// The listener is added on each showing and removed again in `exit`, so it is never
		// registered twice.
		this.addWindowListener(this.windowEventListener);

		this.groupList.requestFocusInWindow();

		this.pack();
		// The dialog is modal, so this call blocks until `exit` hides it. The return below
		// therefore sees the value `exit` stored.
		this.setVisible(true);

		return this.selectedBHG;
	}

	/**
	 * Double-checked locking on the volatile field creates one shared dialog. The `evaClient`
	 * argument only matters on the first call and is ignored afterwards.
	 */
	public static BehandlungsgruendeDialog getInstance(EVAClient evaClient) {
		if (BehandlungsgruendeDialog.instance == null) {
			synchronized (BehandlungsgruendeDialog.class) {
				if (BehandlungsgruendeDialog.instance == null) {
					BehandlungsgruendeDialog.instance = new BehandlungsgruendeDialog(evaClient);
				}
			}
		}

		return BehandlungsgruendeDialog.instance;
	}

	@SuppressWarnings({"LeakingThisInConstructor","OverridableMethodCallInConstructor"})
	private BehandlungsgruendeDialog(EVAClient evaClient) {
		this.evaClient = evaClient;

		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		// Builds all components once for the shared instance; each `showDialog` call only refills
		// the model and the label.
		this.windowEventListener = new WindowEventListener();
		this.mouseListener = new MouseListener();

		this.groupListModel = new DefaultGroupableListModel();

		this.groupList = new GroupList(this.groupListModel);
		this.groupList.setGroupCellSelectable(false);
		this.groupList.setLayoutOrientation(GroupList.VERTICAL);
		this.groupList.setCellRenderer(new BHGListRenderer(this.evaClient.getPlainMonospacedFont()));
		this.groupList.setGroupCellRenderer(new GroupCellRenderer());
		this.groupList.addMouseListener(this.mouseListener);
		// OK is enabled only while a reason row is selected, not the group header. The check is
		// skipped while the selection is still adjusting or the model is empty.
		this.groupList.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && !BehandlungsgruendeDialog.this.groupListModel.isEmpty()) {
					if (groupList.getSelectedValue() instanceof Behandlungsgrund) {
						BehandlungsgruendeDialog.this.okButton.setEnabled(true);
						BehandlungsgruendeDialog.this.rootPane.setDefaultButton(BehandlungsgruendeDialog.this.okButton);
					} else {
						BehandlungsgruendeDialog.this.okButton.setEnabled(false);
					}
				}
			}
		});

		this.okButton = new JButton("OK", Icons.getImageIcon("16", "actions", "dialog-ok"));
		this.okButton.setMnemonic(KeyEvent.VK_O);
		this.okButton.addActionListener(this);

		this.cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		this.cancelButton.setMnemonic(KeyEvent.VK_C);
		this.cancelButton.addActionListener(this);

		this.buttonPanel = new ButtonPanel();
		this.buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		this.buttonPanel.add(this.okButton, "AFFIRMATIVE");
		this.buttonPanel.add(this.cancelButton, "CANCEL");
		// "AC" puts the affirmative OK button before Cancel.
		this.buttonPanel.setButtonOrder("AC");
		this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		this.listLabel = new JLabel();
		this.listLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		this.listLabel.setIcon(Icons.getImageIcon("16", "actions", "view-pim-calendar"));
		// The label's D mnemonic moves focus to the list.
		this.listLabel.setLabelFor(this.groupList);
		this.listLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JScrollPane listScroll = new JScrollPane(this.groupList);

		this.setLayout(new BorderLayout(0, 0));
		this.add(this.listLabel, BorderLayout.PAGE_START);
		this.add(listScroll, BorderLayout.CENTER);
		this.add(this.buttonPanel, BorderLayout.PAGE_END);

		this.rootPane.setDefaultButton(this.okButton);
		// Escape anywhere in the window closes the dialog with the empty result, the same as
		// Cancel.
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		this.rootPane.getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				exit("");
			}
		});

		this.setIconImages(evaClient.getIconImages());
		this.setTitle("Auswahl Behandlungsgründe");
		this.setResizable(true);
		this.setModal(true);
	}

	/**
	 * Stores the result, detaches the close listener and hides the dialog, which lets the blocked
	 * `showDialog` return. Focus then goes back to the terminal frame when a terminal panel
	 * exists.
	 */
	private void exit(String bhg) {
		this.selectedBHG = bhg;

		removeWindowListener(this.windowEventListener);
		this.setVisible(false);
		if (this.evaClient != null && this.evaClient.getTerminalPanel() != null) {
			this.evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
		}
	}

	@SuppressWarnings("element-type-mismatch")
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		// The ids of all selected reasons are joined with commas, e.g. "K1,K2". The trailing comma
		// is cut, so one selection gives just "K1". Each `exit` inside the loop is overwritten by
		// the final one.
		if (source.equals(this.okButton)) {
			List selectedValues = this.groupList.getSelectedValuesList();
			String selectedValuesString = "";
			for (Object selectedValue : selectedValues) {
				if (selectedValue != null && selectedValue instanceof de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund) {
					selectedValuesString += ((de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund)selectedValue).id + ",";
					exit(((de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund)selectedValue).id);
				}
			}
			if (!selectedValuesString.isEmpty()) {
				exit(selectedValuesString.substring(0, selectedValuesString.length() - 1));
			}
		} else if (source.equals(this.cancelButton)) {
			exit("");
		}
	}

	private class MouseListener extends MouseAdapter{

		@Override
		public void mousePressed(MouseEvent e) {
			// A left double-click on a reason row chooses that single id directly, without
			// pressing OK.
			if ((BehandlungsgruendeDialog.this.groupList.isEnabled()) && (SwingUtilities.isLeftMouseButton(e)) && (e.getClickCount()==2) && !BehandlungsgruendeDialog.this.groupListModel.isEmpty()) {
				Object selectedValue = groupList.getSelectedValue();
				if (selectedValue != null && selectedValue instanceof Behandlungsgrund) {
					exit(((Behandlungsgrund) selectedValue).id);
				}
			}
		}

	}

	private class WindowEventListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			exit("");
		}

	}

	private static volatile BehandlungsgruendeDialog instance;

	private final EVAClient evaClient;

	/**
	 * Result of the last showing; "" means no reason was chosen.
	 */
	private String selectedBHG = "";

	private GroupList              groupList;
	private DefaultGroupableListModel groupListModel;

	private JLabel     listLabel;

	private ButtonPanel  buttonPanel;

	private JButton  okButton;
	private JButton  cancelButton;

	private WindowEventListener windowEventListener;
	private MouseListener mouseListener;
}
