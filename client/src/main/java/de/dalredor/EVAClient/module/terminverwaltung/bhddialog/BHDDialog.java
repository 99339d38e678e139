/*
 * Shows a modal dialog that lists treatment-duration abbreviations read from a Globals tree, lets
 * the user pick one and returns its identifier as a string. getInstance builds the single shared
 * dialog lazily. The array variant of showDialog turns positional call parameters into a filter, a
 * preset, a screen position and a plan, then calls the main showDialog. The main showDialog fills
 * the grouped list, sizes and places the window, and blocks in setVisible(true). OK, double-click,
 * cancel, Escape and window closing all go through exit, which stores selectedBHD and hides the
 * dialog, and the blocked call then returns that field.
 */
package de.dalredor.EVAClient.module.terminverwaltung.bhddialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.GroupCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende.Behandlungsgrund;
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
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** 
 * Anzeige der BHD-Auswahl
 */
@SuppressWarnings("serial")
public class BHDDialog extends JDialog implements ActionListener {

	/**
	 * volatile is needed for the double-checked locking below, so another thread never sees a
	 * partly constructed dialog.
	 */
	private static volatile BHDDialog instance;

	private final EVAClient evaClient;

	/**
	 * Rückgabe BHDDialog
	 * 
	 * Singleton
	 * 
	 * @param evaClient der EVAClient
	 * @return BHDDialog
	 */
	public static BHDDialog getInstance(EVAClient evaClient) {
		// Only the first caller's evaClient is used; later calls get the existing instance and
		// their argument is ignored.
		if (instance == null) {
			synchronized (BHDDialog.class) {
				if (instance == null) {
					instance = new BHDDialog(evaClient);
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Anzeigen des Dialogs
	 * 
	 * @param directCallParams	Parameter: [1] Filter, [2] Vorbelegung, [3] Positionsart, [4] Terminplan
	 * @param bhdGlobals		Die übergebenen Globals
	 * 
	 * @return Der String
	 */
	public String showDialog(final String[] directCallParams, Globals bhdGlobals) {
		String tplan = "";
		String filter = "";
		String defaultBHD= "";
		Point location = null;
		
		// Index 0 is never read, and any parameter missing from the end of the array keeps its
		// empty or null default.
		if (directCallParams.length > 1) {
			filter=directCallParams[1];
		}

		if (directCallParams.length > 2) {
			defaultBHD=directCallParams[2];
		}

		// Any value other than "0", "1" or "2", or no fourth parameter at all, leaves location
		// null, so the dialog is centred on the terminal frame.
		if (directCallParams.length > 3) {
			if ("0".equals(directCallParams[3])) {
				// Cursorposition
				location = evaClient.getTerminalPanel().getTerminalFrame().getLastCursorScreenPosition();
			} else if ("1".equals(directCallParams[3])) {
				// Letzter Mausklick der linken Maustaste
				location = evaClient.getTerminalPanel().getTerminalFrame().getLastLeftMouseclickScreenPosition();
			} else if ("2".equals(directCallParams[3])) {
				// Letzter Mausklick der rechten Maustaste
				location = evaClient.getTerminalPanel().getTerminalFrame().getLastRightMouseclickScreenPosition();
			} else {
				location = null;
			}
		}

		if (directCallParams.length > 4) {
			tplan=directCallParams[4];
		}

		// parent is passed as null so that the computed location is the one used for placement.
		return showDialog(filter, tplan, defaultBHD, null, location, bhdGlobals);
	}
	
	/**
	 * Anzeigen des Dialogs
	 * 
	 * @param filter			Ein Teil oder der gesamte Bezeichner
	 * @param tplan				Terminplan
	 * @param defaultBHD		BHD
	 * @param parent			Component, über das der Dialog zentriert werden soll
	 * @param location			Absolute Position des Dialogs (nur relevant, wenn kein parent übergeben wird)
	 * @param bhdGlobals		Die übergebenen Globals
	 * 
	 * @return Der String
	 */
	public String showDialog(final String filter, final String tplan, final String defaultBHD, final Component parent, final Point location, Globals bhdGlobals) {
		// Hides an already visible dialog before its list model is rebuilt.
		if (isVisible()) {
			setVisible(false);
		}

		// Without globals nothing can be listed; exit stores "" and that is returned at once.
		if (bhdGlobals == null) {
			exit("");
			return selectedBHD;
		}
		
		// defaultBHD must not be null, because equals is called on selectedBHD for each entry
		// below.
		selectedBHD = defaultBHD;
		
		groupListModel.clear();
		
		Behandlungsgrund defa = null;
		
		// Each top-level key is a designation. Its node's own value holds the duration, and its
		// subnodes KAL, TAL and FN hold plan restrictions, the description and colours.
		for(final Map.Entry<String, GlobalMap> entrySet : bhdGlobals.getGlobalMap().getGlobalMap().entrySet()) {
			final String bezeichnung = entrySet.getKey();
			// An empty filter keeps every key, so it must not be null. With filter "K", "KG" is
			// kept and "MA" is skipped.
			if (! filter.isEmpty() && ! bezeichnung.startsWith(filter)) {
				continue;
			}
			final GlobalMap map = entrySet.getValue();
			if (map.getValue() == null) {
				continue; // sollte nicht sein 
			}
			// 1 means unrestricted, 2 means the chosen plan is listed under KAL, and 0 means the
			// entry is limited to other plans; only 0 is skipped.
			int tplanok = 1 ; // ohne Bedingung, entweder ohne TPLAN oder ohne KAL
			GlobalMap kals = map.getGlobalMap().get("KAL");
			if(kals != null && tplan.length() > 0) {
				// TPLAN gewählt, jetzt Vorprüfung der KAL durchführen
				for(Map.Entry<String, GlobalMap> entry : kals.getGlobalMap().entrySet()) {
					final String tpx = entry.getValue().getValue().getValue();
					if(tpx.equals(tplan)) {
						tplanok=2 ;  //Normal gefunden
					}
					// Once 2 is reached it sticks, because this test needs a value below 2, and
					// empty KAL values restrict nothing. With tplan "B", KAL values "A","" give 0
					// and the entry is skipped, while "A","B" give 2 and it is kept.
					if((tpx.length() > 0) && (tplanok < 2)) {
						tplanok=0 ; //auf anderen Terminplan eingeschränkt
					}
				}
			}
			if (tplanok < 1) {
				continue;
			}
			// The duration is the entry node's own value; the renderer pads it to two characters.
			final String dauer = map.getValue().getValue();
			String anlass = "";
			// Without a TAL node the description stays empty.
			if (map.getGlobalMap().get("TAL")!=null) {
				anlass = map.getGlobalMap().get("TAL").getValue().getValue();
			}
			Color hg = null;
			Color vg=null;
			// HG becomes the background and VG the foreground; a missing colour stays null so the
			// renderer falls back to its defaults.
			if (map.getGlobalMap().get("FN") != null) {
				if (map.getGlobalMap().get("FN").get("HG").getValue()!=null) {
					hg = MumpsHelper.getMumpsColor(map.getGlobalMap().get("FN").get("HG").getValue().getValue(), evaClient.getLogger());
				}
				if (map.getGlobalMap().get("FN").get("VG").getValue()!=null) {
					vg = MumpsHelper.getMumpsColor(map.getGlobalMap().get("FN").get("VG").getValue().getValue(), evaClient.getLogger());
				}
			}
			final Behandlungsgrund bhd = new Behandlungsgrund(bezeichnung, anlass, dauer, hg, vg, null, null, null);
			groupListModel.addElement(bhd);
			// Every entry goes into one group. Its heading takes a row of its own, which is why
			// one row is added to the visible row count and index 1 is the fallback selection.
			groupListModel.setGroupAt("Behandlungsdauerk\u00fcrzel", groupListModel.getSize() - 1);
			if(selectedBHD.equals(bezeichnung)) {
				defa=bhd;
			}
		}
		
		// Nothing matched the filter and the plan check: a warning naming the filter is shown and
		// "" is returned without opening the dialog.
		if (groupListModel.isEmpty()) {
			JOptionPane.showMessageDialog(evaClient.getTerminalPanel().getTerminalFrame(), "<html>Es ist kein Behandlungsdauerk\u00fcrzel mit<br>den Anfangsbuchstaben <b>" + filter + "</b> vorhanden.</html>", "EVA Terminverwaltung", JOptionPane.WARNING_MESSAGE);
			
			exit("");
			return selectedBHD;
		}
		
		listLabel.setText("Die folgenden Behandlungsdauerk\u00fcrzel sind definiert:");
		
		// For example, 5 entries give 6 visible rows; 30 entries are capped at 20 and the rest
		// scroll.
		groupList.setVisibleRowCount(Math.min(20, groupListModel.getSize() + 1));
		if(defa != null) {
			groupList.setSelectedValue(defa, true);
		} else {
			groupList.setSelectedIndex(1);
		}
		// pack comes before positioning so that getWidth and getHeight below hold the real size.
		pack();
		
		if (parent != null) {
			setLocationRelativeTo(parent);
		} else if (location != null) {
			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Shifts the dialog back onto the screen and changes the caller's Point itself. For
			// example, x=1800, width 300 and screen width 1920 give x=1620; vertically the button
			// panel's height is also kept free.
			if (location.x + getWidth() > screenSize.width) {
				location.x -= ((location.x + getWidth()) - screenSize.width);
			}
			if (location.y + getHeight() > screenSize.height - buttonPanel.getHeight()) {
				location.y -= ((location.y + getHeight()) - screenSize.height + buttonPanel.getHeight());
			}
			
			setLocation(location);
		} else {
			setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
		}
		
		// exit removes this listener, so it is added again on every show and never registered
		// twice.
		addWindowListener(windowEventListener);

		groupList.requestFocusInWindow();

		// Dialog anzeigen
		setVisible(true);

		// Because the dialog is modal, the preceding setVisible(true) returns only after exit has
		// hidden it, so this returns what exit stored.
		return selectedBHD;
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private BHDDialog(EVAClient evaClient) {
		this.evaClient = evaClient;
		initComponents();
	}
	
	/** 
	 * Initialisieren der Dialog-Komponenten
	 */
	private void initComponents() {
		// The listeners are kept in fields so that exit can remove the same window listener that
		// showDialog added.
		windowEventListener = new WindowEventListener();
		mouseListener = new MouseListener();
		groupListModel = new DefaultGroupableListModel();
		groupList = new GroupList(groupListModel);
		// Group heading rows cannot be selected, so a selection is always a real entry or nothing.
		groupList.setGroupCellSelectable(false);
		groupList.setLayoutOrientation(JList.VERTICAL);
		groupList.setCellRenderer(new BHDListRenderer(evaClient.getPlainMonospacedFont()));
		// The prototype fixes the cell size to a 7-character id and a 30-character description, so
		// the list does not measure every entry.
		groupList.setPrototypeCellValue(new Behandlungsgrund("0123456", "012345678901234567890123456789", "0000000", null, null, null, null, null));
		groupList.setGroupCellRenderer(new GroupCellRenderer());
		groupList.addMouseListener(mouseListener);
		// OK-Button nur aktiv, wenn ein BHD ausgewählt ist
		groupList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// OK is enabled only while a Behandlungsgrund is selected, and it is made the
				// default button again so that Enter confirms.
				if (! e.getValueIsAdjusting()) {
					if (! groupListModel.isEmpty()) {
						if (groupList.getSelectedValue() instanceof Behandlungsgrund) {
							okButton.setEnabled(true);
							rootPane.setDefaultButton(okButton);
						} else {
							okButton.setEnabled(false);
						}
					}
				}
			}
		});
		
		okButton = new JButton("OK", Icons.getImageIcon("16", "actions", "dialog-ok"));
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(this);
		cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(this);
		
		// gemeinsame Buttonpanel
		buttonPanel = new ButtonPanel();
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		// "AC" puts the affirmative button before the cancel button.
		buttonPanel.setButtonOrder("AC");
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		listLabel = new JLabel();
		listLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		listLabel.setIcon(Icons.getImageIcon("16", "actions", "view-pim-calendar"));
		listLabel.setLabelFor(groupList);
		listLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JScrollPane listScroll = new JScrollPane(groupList);
		
		setLayout(new BorderLayout(0, 0));
		add(listLabel, BorderLayout.PAGE_START);
		add(listScroll, BorderLayout.CENTER);
		// gemeinsame Buttonpanel
		add(buttonPanel, BorderLayout.PAGE_END);
		
		// Accelerator für ESC setzen
		rootPane.setDefaultButton(okButton);
		// Bound for the whole window so Escape cancels, like the cancel button, whichever
		// component has focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				exit("");
			}
		});
		
		setIconImages(evaClient.getIconImages());
		setTitle("Auswahl Behandlungsdauerk\u00fcrzel");
		setResizable(false);
		// Modality is what makes showDialog wait for the user's choice.
		setModal(true);
	}

	/**
	 * Result shared between showDialog and exit; exit writes it before hiding, and showDialog
	 * reads it after setVisible returns.
	 */
	private String selectedBHD = "";
	
	private GroupList groupList;
	private DefaultGroupableListModel groupListModel;
	private JLabel listLabel;
	private ButtonPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;

	private WindowEventListener windowEventListener;
	private MouseListener mouseListener;

	/**
	 * Setzt Fokus wieder zurück ans Terminalfenster, wenn dieses Fenster geschlossen wird.
	 * 
	 * @param bhd die zurückzugebende Bezeichnung
	 */
	private void exit(final String bhd) {
		// The value is set before the dialog is hidden, because hiding releases the blocked
		// showDialog, which then returns this field.
		selectedBHD = bhd;
		
		removeWindowListener(windowEventListener);
		// Fenster nur verstecken
		setVisible(false);
		
		// Es ist möglich, dass das TerminalPanel und der Terminalframe schon disposed
		// sind.
		// Deswegen muss vorher nullchecks gemacht werden, weil es sonst eine Nullpointer
		// Exception gibt.
		if (evaClient != null && evaClient.getTerminalPanel() != null) {
			evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
		}
		
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		final Object source = e.getSource();
		// If OK is pressed while no real entry is selected, nothing happens and the dialog stays
		// open.
		if (source.equals(okButton)) {
			final Object selectedValue = groupList.getSelectedValue();
			if (selectedValue != null && selectedValue instanceof Behandlungsgrund) {
				exit(((Behandlungsgrund) selectedValue).id);
			}
		} else if (source.equals(cancelButton)) {
			exit("");
		}
	}
	
	/** Maus-Listener. */
	private class MouseListener extends MouseAdapter {
		@Override
		public void mousePressed(final MouseEvent e) {
			// The first press of a double-click selects the row and the second, with click count
			// 2, confirms it like OK.
			if (groupList.isEnabled() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				if(!groupListModel.isEmpty()) {
					Object selectedValue = groupList.getSelectedValue();
					if (selectedValue != null && selectedValue instanceof Behandlungsgrund) {
						exit(((Behandlungsgrund) selectedValue).id);
					}
				}
			}
		}
	}

	/** Klasse definiert das Schließen des Fensters. */
	private class WindowEventListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent e) {
			// Closing the window from its title bar counts as cancelling and returns "".
			exit("");
		}
	}
	
}
