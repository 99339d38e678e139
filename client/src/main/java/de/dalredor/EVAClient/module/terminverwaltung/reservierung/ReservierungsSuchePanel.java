/*
 * Shows the reservations of one appointment calendar in a grouped list and lets the user send a
 * forward or backward search for the selected entry. Callers set the calendar with
 * setTerminKalender and then call showReservierungen, which starts a GetReservierungenWorker. The
 * worker reports back through property change events ("infoText1", "infoText2", "listReady"),
 * which update the two header labels, refill the list model and try to reselect the last searched
 * entry. Enter, a double click or the two buttons all end in sendSearchCommand, which builds a
 * caret-separated "RSS" command and passes it to TmvNorthPane.sendTmvCommand. Escape and button
 * presses return keyboard focus to the terminal frame.
 */
package de.dalredor.EVAClient.module.terminverwaltung.reservierung;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.GroupCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.TmvNorthPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ReservierungsSuchePanel extends JPanel implements
		ActionListener, FocusListener, PropertyChangeListener {

	/**
	 * prefSize must not be null, because initComponents reads its width to size the header and
	 * counter labels.
	 */
	public ReservierungsSuchePanel(final EVAClient evaClient, Dimension prefSize) {
		this.evaClient = evaClient;
		this.initComponents(prefSize);
	}

	public final String getTitle() {
		return "Reservierungen";
	}

	public final Icon getIcon() {
		return icon;
	}

	/**
	 * Returns the static title text, which differs from getTitle's "Reservierungen".
	 */
	public final String getTip() {
		return title;
	}

	public final int getMnemonic() {
		return KeyEvent.VK_R;
	}

	public void setTerminKalender(String terminKalender) {
		this.terminKalender = terminKalender;
	}

	public String getTerminKalender() {
		return this.terminKalender;
	}

	/**
	 * Does nothing while the calendar is still the default empty string. A worker that is still
	 * running is cancelled with interruption and replaced. propertyChange ignores events whose
	 * source is not the current worker field, so a replaced worker can no longer change the list.
	 */
	public void showReservierungen(long delay) {
		if (this.terminKalender.isEmpty()) {
			return;
		}

		if ((this.getReservierungenWorker != null)
				&& (!this.getReservierungenWorker.isDone())) {
			this.getReservierungenWorker.cancel(true);
			this.getReservierungenWorker = null;
		}

		this.getReservierungenWorker = new GetReservierungenWorker(
				this.evaClient, this.terminKalender, delay);
		this.getReservierungenWorker.addPropertyChangeListener(this);
		this.getReservierungenWorker.execute();

	}

	/**
	 * The search buttons follow the enable flag only while a Reservierung is selected; with no
	 * selection they stay disabled even when enable is true.
	 */
	public void enableActions(boolean enable) {
		this.setEnabled(enable);

		this.groupList.setEnabled(enable);

		Object selectedObject = groupList.getSelectedValue();
		if ((selectedObject != null) && selectedObject instanceof Reservierung) {
			this.searchForwardButton.setEnabled(enable);
			this.searchBackwardButton.setEnabled(enable);
		} else {
			this.searchForwardButton.setEnabled(false);
			this.searchBackwardButton.setEnabled(false);
		}

	}

	private void initComponents(Dimension prefSize) {
		// Define Listeners
		this.keyListener = new KeyListener();
		this.mouseListener = new MouseListener();

		// Define the list
		groupListModel = new DefaultGroupableListModel();
		this.groupList = new GroupList(groupListModel);
		// Group header cells cannot be selected, so only entries under a header can be selected.
		this.groupList.setGroupCellSelectable(false);
		this.groupList.setLayoutOrientation(JList.VERTICAL);
		this.groupList.setCellRenderer(new ReservierungListRenderer(20));
		// A prototype value lets the list size every cell from this one sample instead of
		// measuring each entry.
		this.groupList.setPrototypeCellValue(new Reservierung("", 1, 9999,
				"01234", "01234567890123456789", null, null));
		this.groupList.setGroupCellRenderer(new GroupCellRenderer());
		this.groupList.addKeyListener(keyListener);
		this.groupList.addMouseListener(this.mouseListener);
		// Keeps both search buttons in step with the selection, acting only once the selection has
		// stopped adjusting.
		this.groupList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {

					Object selectedObject = groupList.getSelectedValue();
					if ((selectedObject != null)
							&& selectedObject instanceof Reservierung) {
						searchForwardButton.setEnabled(true);
						searchBackwardButton.setEnabled(true);
					} else {
						searchForwardButton.setEnabled(false);
						searchBackwardButton.setEnabled(false);
					}
				}
			}

		});

		// Search buttons + ButtonPanel
		this.searchForwardButton = new JButton("Weiter", Icons.getImageIcon(
				"16", "actions", "go-down-search"));
		this.searchForwardButton.setMnemonic(KeyEvent.VK_W);
		this.searchForwardButton.addActionListener(this);
		this.searchForwardButton.setEnabled(false);
		// Not focusable, so a click does not move keyboard focus onto the button.
		this.searchForwardButton.setFocusable(false);
		this.searchBackwardButton = new JButton("Zur\u00fcck", Icons.getImageIcon(
				"16", "actions", "go-up-search"));
		this.searchBackwardButton.setMnemonic(KeyEvent.VK_Z);
		this.searchBackwardButton.addActionListener(this);
		this.searchBackwardButton.setEnabled(false);
		this.searchBackwardButton.setFocusable(false);

		this.buttonPanel = new ButtonPanel();
		this.buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		this.buttonPanel.setAlignment(SwingConstants.LEFT);
		// The AFFIRMATIVE and ALTERNATIVE roles together with the order "AO" place "Weiter" before
		// "Zurück".
		this.buttonPanel.addButton(this.searchForwardButton,
				"AFFIRMATIVE");
		this.buttonPanel.addButton(this.searchBackwardButton,
				"ALTERNATIVE");
		this.buttonPanel.setButtonOrder("AO");
		this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		this.headerLabel = new StyledLabel();
		this.headerLabel.setIcon(Icons.getImageIcon("16", "actions",
				"view-pim-calendar"));
		this.headerLabel.setPreferredSize(new Dimension(prefSize.width,
				this.headerLabel.getPreferredSize().height));

		// Create Counter label for rows
		this.listLabel = new StyledLabel();
		this.listLabel.setHorizontalAlignment(SwingConstants.LEADING);
		this.listLabel.setVerticalAlignment(SwingConstants.TOP);
		// propertyChange appends the same " @rows:2:2:2" markup whenever it replaces this text, so
		// the label keeps its layout.
		StyledLabelBuilder.setStyledText(listLabel, " Reservierungen @rows:2:2:2");
		this.listLabel.setPreferredSize(new Dimension(prefSize.width,
				this.listLabel.getPreferredSize().height));

		// Suchen label
		JLabel searchLabel = new JLabel("Suchen:");
		// Alt+N moves focus to the group list through setLabelFor.
		searchLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		searchLabel.setLabelFor(this.groupList);

		// Define north panel
		JPanel northPanel = new JPanel(new MigLayout());
		northPanel.add(this.headerLabel, "width pref!, wrap");
		northPanel.add(this.listLabel, "width pref!");

		// Define south panel
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		southPanel.add(searchLabel);
		southPanel.add(this.buttonPanel);
		JScrollPane listScroll = new JScrollPane(this.groupList);

		this.setLayout(new BorderLayout(0, 0));
		this.add(northPanel, BorderLayout.PAGE_START);
		this.add(listScroll, BorderLayout.CENTER);
		this.add(southPanel, BorderLayout.PAGE_END);

		// Registered on the panel as well, so Enter and Escape also work while the panel itself
		// has focus.
		this.addKeyListener(keyListener);

	}

	/**
	 * Enter sends a forward search for the selected Reservierung, or shows the "please select"
	 * dialog when nothing is selected. Enter is handled only while the list is enabled; Escape
	 * always hands focus back to the terminal frame.
	 */
	private class KeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (groupList.isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER) {
				Object selectedObject = groupList.getSelectedValue();
				if ((selectedObject != null)
						&& selectedObject instanceof Reservierung) {
					sendSearchCommand((Reservierung) selectedObject, false);
				} else {
					sendSearchCommand(null, false);
				}
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				evaClient.getTerminalPanel().getTerminalFrame()
						.requestFocus();
			}
		}
	}

	/**
	 * Reacts only to the second press of a left double click, with the list enabled and the model
	 * not empty. Unlike the buttons, this path does not record lastSelectedReservierung.
	 */
	private class MouseListener extends MouseAdapter {

		public void mousePressed(MouseEvent e) {
			if (groupList.isEnabled()) {
				if (SwingUtilities.isLeftMouseButton(e)
						&& (e.getClickCount() == 2) && !groupListModel.isEmpty()) {
					Object selectedObject = groupList.getSelectedValue();
					if ((selectedObject != null)
							&& selectedObject instanceof Reservierung) {
						sendSearchCommand((Reservierung) selectedObject, false);
					} else {
						sendSearchCommand(null, false);
					}
				}
			}
		}
	}

	/**
	 * Example: tmKalender "K1", bhd "X", anlass "Y", anzahl 3 and backward true give
	 * "RSS^K1^X^Y^3^1". A null reservierung sends nothing and instead opens an information dialog
	 * titled with getTitle().
	 */
	public void sendSearchCommand(Reservierung reservierung, boolean backward) {
		if (reservierung != null) {
			String befehl = "RSS^" + reservierung.tmKalender + "^"
					+ reservierung.bhd + "^" + reservierung.anlass + "^"
					+ reservierung.anzahl + "^" + (backward ? "1" : "0");
			TmvNorthPane.sendTmvCommand(evaClient, befehl, true);
		} else {
			JOptionPane.showMessageDialog(this,
					"Bitte selektieren Sie einen Eintrag aus der Liste",
					this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	// Implementation PropertyChangeListener
	public void propertyChange(PropertyChangeEvent evt) {
		// Events from any source other than the current worker are dropped, which shuts out
		// cancelled or replaced workers.
		Object source = evt.getSource();
		String propertyName = evt.getPropertyName();
		Object newValue = evt.getNewValue();

		if (source.equals(this.getReservierungenWorker)) {
			if (propertyName.equals("infoText1")
					&& (newValue != null)) {
				this.headerLabel.setText(newValue.toString());
			} else if (propertyName.equals("infoText2")
					&& (newValue != null)) {
				StyledLabelBuilder.setStyledText(listLabel, newValue.toString()
						+ " @rows:2:2:2");
						
			} else if (propertyName
					.equals("listReady")) {
				// Put the result into the group list model
				this.groupListModel.clear();
				// The cast is unchecked; the "listReady" value is taken to be a List of
				// Reservierung.
				List<Reservierung> reservierungen = (List<Reservierung>) evt
						.getNewValue();
				// Each entry gets its group label by the index just added: gruppe 1 goes under
				// "Behandlungsdauerkürzel", and any other value goes under "Anlass".
				for (Reservierung res : reservierungen) {
					this.groupListModel.addElement(res);
					this.groupListModel
							.setGroupAt(
									(res.gruppe == 1 ? "Behandlungsdauerk\u00fcrzel"
											: "Anlass"),
									this.groupListModel.getSize() - 1);
				}
				// Selection is restored only when the list has entries and nothing is selected
				// yet.
				if (!this.groupListModel.isEmpty()
						&& (this.groupList.getSelectedIndex() == -1)) {
					// Try to locate the last selected value
					if (lastSelectedReservierung != null) {
						for (int i = 0; i < this.groupListModel.size(); i++) {
							Object listObject = this.groupListModel.get(i);
							if ((listObject != null)
									&& listObject instanceof Reservierung) {
								Reservierung reservierung = (Reservierung) listObject;
								// Entries are matched by their toString text, so an equal-looking
								// entry from a new load is found.
								if (reservierung.toString().equals(
										lastSelectedReservierung.toString())) {
									this.groupList.setSelectedValue(
											reservierung, true);
									break;
								}
							}
						}
					}
					// When no earlier entry matched, the selection falls back to index 1.
					if (this.groupList.getSelectedIndex() == -1) {
						this.groupList.setSelectedIndex(1);
					}
				}
			}
		}
	}

	// Implementation ActionListener
	public final void actionPerformed(ActionEvent e) {
		// Only the two search buttons are handled. Their selection is remembered in
		// lastSelectedReservierung so the next "listReady" can reselect it. The direction is
		// backward exactly when the source is the "Zurück" button.
		Object source = e.getSource();

		if (source.equals(this.searchForwardButton)
				|| source.equals(this.searchBackwardButton)) {
			Object selectedObject = groupList.getSelectedValue();
			Reservierung reservierung = null;
			if ((selectedObject != null)
					&& selectedObject instanceof Reservierung) {
				reservierung = (Reservierung) selectedObject;
				this.lastSelectedReservierung = reservierung;
			}
			sendSearchCommand(reservierung, source
					.equals(this.searchBackwardButton));
			evaClient.getTerminalPanel().getTerminalFrame()
					.requestFocus();
		}
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Whenever a focus-lost event reaches this listener, focus is sent to the terminal frame.
	 */
	public void focusLost(FocusEvent e) {
		evaClient.getTerminalPanel().getTerminalFrame()
				.requestFocus();
	}

	private static final Icon icon = Icons.getImageIcon("16", "actions",
			"edit-find-project");
	private static String title = "Suche nach Reservierungen";
	private final EVAClient evaClient;
	private GroupList groupList;
	private DefaultGroupableListModel groupListModel;
	private StyledLabel headerLabel;
	private StyledLabel listLabel;
	private ButtonPanel buttonPanel;
	private JButton searchForwardButton;
	private JButton searchBackwardButton;
	/**
	 * The current loader; its identity is the filter propertyChange uses for incoming events.
	 */
	private GetReservierungenWorker getReservierungenWorker;
	/**
	 * The empty default keeps showReservierungen from loading until a calendar has been set.
	 */
	private String terminKalender = "";
	private KeyListener keyListener;
	private MouseListener mouseListener;
	/**
	 * Set only from button actions and read only when "listReady" rebuilds the list.
	 */
	private Reservierung lastSelectedReservierung;
}
