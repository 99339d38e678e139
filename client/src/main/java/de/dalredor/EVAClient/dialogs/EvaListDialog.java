/*
 * Shows one shared, modal list-selection dialog and returns the index of the row the user picks.
 * showDialog sets the title, message label, fonts, list rows and OK label, places the window, then
 * blocks in setVisible(true) until exit hides it. exit stores the result in selectedValue, which
 * showDialog returns once it unblocks. A double-click, ENTER, J or OK picks the selected row and
 * ESC, Shift+3 or Cancel give -1. When noExitOnOK is set, OK sends the selection to the terminal
 * and the dialog stays open.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Liste.
 * <br>Das Schließen des Dialogs geschieht durch Doppelklick auf einen Eintrag oder <code>ENTER</code> oder <code>ESC</code>
 */
public class EvaListDialog extends JDialog {

	/**
	 * Created lazily by getInstance with double-checked locking; volatile makes sure other threads
	 * only see the instance once it is fully built.
	 */
	private static volatile EvaListDialog instance = null;

	private final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5,
			5, 5);
	private final EVAClientInterface evaClient;
	private NavigationList liste;
	private MouseAdapter mouseListener;
	private DefaultListModel listModel;
	/**
	 * Set on each showDialog call and read by OkAction: when true, OK reports the row to the
	 * terminal instead of closing.
	 */
	private boolean noExitOnOK;
	/**
	 * Result handed back by showDialog: a 0-based row index, or -1 for cancel or for closing the
	 * window, because showDialog resets it before showing.
	 */
	private int selectedValue;
	private Font font;
	private Font fontMono;
	private JLabel titleLabel;
	private ButtonPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private Action okAction;
	private Action cancelAction;

	/**
	 * The EVAClientInterface is used only on the first call; later calls return the existing
	 * dialog whatever client they pass.
	 */
	public static EvaListDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (EvaListDialog.class) {
				if (instance == null) {
					instance = new EvaListDialog(evaClient);
				}
			}
		}
		return instance;
	}

	/**
	 * defaultItem is 1-based, but the returned value and the index sent to the terminal are
	 * 0-based. listcnt caps the visible rows. The position comes from parent first, then location,
	 * then the main frame.
	 */
	public int showDialog(Component parent, Point location, String title, String message, boolean monospaced, boolean noExitOnOK, String okButtonString, int listcnt, int defaultItem, List<String> items) {
		selectedValue = -1;
		// Hides a dialog that is still showing so the new call can reconfigure it and open it
		// again.
		if (isVisible()) {
			setVisible(false);
		}

		this.noExitOnOK = noExitOnOK;

		if (title != null && ! title.isEmpty()) {
			setTitle(title);
		} else {
			setTitle("EVA Arbeitsplatz - Auswahl");
		}

		if (monospaced) {
			liste.setFont(fontMono);
			titleLabel.setFont(fontMono);
			titleLabel.setText(message);
		} else {
			liste.setFont(font);
			titleLabel.setFont(font);
			// Outside monospaced mode the message is wrapped in bold HTML and newlines become
			// <br>, so a multi-line message shows on several lines; in monospaced mode the text is
			// set as given.
			titleLabel.setText("<html><b>" + message.replace("\n","<br>") + "</b></html>");
		}

		listModel.clear();
		if (items != null) {
			listModel.ensureCapacity(items.size());
			int maxLen = 0;
			for (String item : items) {
				listModel.addElement(item);
				maxLen = Math.max(item.length(), maxLen);
			}
			// The visible height is the smallest of 25, listcnt and the item count; for example,
			// listcnt 40 with 10 items shows 10 rows.
			liste.setVisibleRowCount(Math.min(Math.min(25, listcnt),items.size()));
			// Removed first, added on every show and removed again in exit(), so listeners do not
			// pile up across calls.
			liste.removeMouseListener(mouseListener);
			liste.addMouseListener(mouseListener);

			// Maps the 1-based defaultItem to a row; for example, defaultItem 3 with 5 items
			// selects index 2. A value above the item count, or below 0, clears the selection
			// instead.
			if (items.size() > 0 && items.size() >= defaultItem && defaultItem > -1) {
				liste.setSelectedIndex(defaultItem - 1);
			} else {
				liste.clearSelection();
			}
		} else {
			listModel.ensureCapacity(0);
		}
		listModel.trimToSize();

		if (okButtonString != null && ! okButtonString.isEmpty()) {
			// A custom OK label drops the O mnemonic; the else branch puts back the default label
			// and its mnemonic, because the shared action keeps whatever the previous call set.
			okAction.putValue(Action.NAME, okButtonString);
			okAction.putValue(Action.MNEMONIC_KEY, null);
		} else {
			okAction.putValue(Action.NAME, "OK");
			okAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
		}

		pack();
		if (parent != null) {
			setLocationRelativeTo(parent);
		} else if (location != null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Moves the dialog left so it ends at the screen edge. For example, x 1800 with width
			// 300 on a 1920-wide screen moves left by 180 to 1620.
			if (location.x + getWidth() > screenSize.width) {
				location.x -= (location.x + getWidth()) - screenSize.width;
			}
			// The vertical clamp keeps an extra gap the height of the button panel above the
			// bottom edge of the screen.
			if (location.y + getHeight() > screenSize.height - buttonPanel.getHeight()) {
				location.y -= (location.y + getHeight()) - screenSize.height + buttonPanel.getHeight();
			}
			setLocation(location);
		} else {
			setLocationRelativeTo(this.evaClient.getMainFrame());
		}
		liste.requestFocusInWindow();
		// The dialog is modal, so this call blocks until exit or the window close hides it; only
		// after that is selectedValue read.
		setVisible(true);
		return selectedValue;
	}

	/**
	 * Clearing the model and removing the mouse listener here leaves no rows or click handling
	 * behind between calls. Hiding the dialog lets the blocked showDialog return returnValue.
	 */
	private void exit(int returnValue) {
		selectedValue = returnValue;
		liste.removeMouseListener(mouseListener);
		listModel.clear();
		setVisible(false);
	}

	private EvaListDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Only a left double-click on a non-empty list closes the dialog; if no row is
				// selected, getSelectedIndex gives -1, which reads like a cancel.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && ! EvaListDialog.this.listModel.isEmpty()) {
					exit(EvaListDialog.this.liste.getSelectedIndex());
				}
			}
		};

		listModel = new DefaultListModel();

		liste = new NavigationList(listModel);
		liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		liste.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Rows alternate between white and light grey by parity of index. The selected row
				// gets a blue partial line border in place of the plain 3-pixel padding, so the
				// row keeps the same size.
				if (index > -1) {
					setBackground(rowColors[index % 2]);
					setForeground(Color.BLACK);
				}
				if (! isSelected) {
					setBorder(emptyBorder);
				} else {
					setBorder(selectedBorder);
				}

				return this;
			}

			private Color[] rowColors = new Color[]{Color.WHITE, new Color(0xf2f2f2)};
			private Border emptyBorder = BorderFactory.createEmptyBorder(3,3,3,3);
			private Border selectedBorder =  BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(0x39698a), 2, 15), BorderFactory.createEmptyBorder(1, 1, 1, 1));
		});
		JScrollPane scrollPane = new JScrollPane(liste);
		font = liste.getFont();
		// The monospaced font takes the size of the list's default font, so both modes show text
		// at the same size.
		fontMono = evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, font.getSize());

		okAction = new OkAction();
		cancelAction = new CancelAction();

		titleLabel = new JLabel();
		titleLabel.setOpaque(true);
		titleLabel.setBorder(EMPTY_BORDER_5);

		buttonPanel = createButtonPanel();

		add(titleLabel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		// The bindings are on the root pane for WHEN_IN_FOCUSED_WINDOW, so the keys work wherever
		// focus is inside the dialog.
		String enterPushed = "EnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		rootPane.getActionMap().put(enterPushed, okAction);

		String escapePushed = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, cancelAction);

		// J also triggers OK.
		String jaPushed = "OkPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_J, 0), jaPushed);
		rootPane.getActionMap().put(jaPushed, okAction);

		// Shift+3 triggers Cancel.
		String abbrechenPushed = "CancelPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		rootPane.getActionMap().put(abbrechenPushed, cancelAction);

		if (evaClient.getIconImages() != null) {
			setIconImages(evaClient.getIconImages());
		}
		this.rootPane.setDefaultButton(okButton);
		// Closing the window only hides it, so the singleton can be shown again; showDialog has
		// already set the result to -1.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(false);
		setModal(true);
		pack();
	}

	private ButtonPanel createButtonPanel() {
		okButton = new JButton(okAction);
		cancelButton = new JButton(cancelAction);

		ButtonPanel buttonPanel = new ButtonPanel();
		// "AC" puts the affirmative (OK) button before the cancel button, matching the constraints
		// used in the two add calls below.
		buttonPanel.setButtonOrder("AC");
		buttonPanel.setAlignment(SwingConstants.CENTER);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, "AFFIRMATIVE");
		buttonPanel.add(cancelButton, "CANCEL");
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, SwingConstants.NORTH), // some insets so button doesn't go into very corner of button panel.
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		return buttonPanel;
	}

	private class OkAction extends AbstractAction {
		public OkAction() {
			putValue(Action.NAME, "OK");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "dialog-ok"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("16", "actions", "dialog-ok"));
		}

		public void actionPerformed(ActionEvent e) {
			// In this mode the dialog stays open and the 0-based selection is sent to the terminal
			// as "G" followed by the index, for example "G2" for the third row.
			if (noExitOnOK) {
				evaClient.sendEVATerminalCode("G" + liste.getSelectedIndex());
			} else {
				exit(liste.getSelectedIndex());
			}
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(Action.NAME, "Abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "dialog-cancel"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("16", "actions", "dialog-cancel"));
		}

		public void actionPerformed(ActionEvent e) {
			exit(-1);
		}
	}
}
