/*
 * A plugin dialog that lists data profiles loaded from the server and lets the user add, edit,
 * delete or choose one, or go on without a profile. The host calls init first, which stores the
 * client, and then createGUI, which builds the UI and loads the rows. Everything in initComponents
 * reads evaClient, so that order is required. The Enter key, a double click and the buttons all
 * lead to selectProfile and then saveAndClose. saveAndClose writes the chosen ID to user
 * preferences and starts the EmergencyEditor plugin, or it closes the plugin. The flags
 * profileSelected, selectedProfile, pluginAlreadyClosing and keyListenerSelection are shared by
 * these handlers.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog für die Verwaltung der NFDM-Datenprofile
 */
public class DataProfileManagementDialog extends JDialog implements EVAClientGUIPlugin, ActionListener {

	private final JLabel lbChooseProfile = new JLabel("Datenprofil auswählen:");
	private final JButton btAddProfile = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add-user"));
	private final JButton btEditProfile = new JButton("Bearbeiten", Icons.getSmallImageIcon("actions", "user-properties"));
	private final JButton btDeleteProfile = new JButton("Löschen", Icons.getSmallImageIcon("actions", "list-remove-user"));
	/**
	 * The cells can't be edited. Each row stores the same NFDMDataProfile object in all three
	 * columns, and the renderer works out each column's text from that object.
	 */
	private final DefaultTableModel tbmProfiles = new DefaultTableModel(new String[] {"Arztname", "Ort", "Fachgebiet"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable tbProfiles = new JTable(tbmProfiles);
	private final JScrollPane spProfilesTable = new JScrollPane(tbProfiles);
	private final JPanel plButtons = new JPanel();
	private final JButton btNoProfile = new JButton("Ohne Datenprofil", Icons.getSmallImageIcon("actions", "im-invisible-user"));
	private final JButton btSelectProfile = new JButton("Datenprofil auswählen", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
	private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

	private EVAClientInterface evaClient;

	/**
	 * This preference node holds two keys: "last_selected_data_profile" records the last row
	 * marked in the table, and "selected_data_profile" records the final choice made in
	 * saveAndClose.
	 */
	private final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/EVAClient/NFDM");

	/**
	 * Together with selectedProfile this encodes the outcome. A chosen profile gives true plus a
	 * profile. "Without profile" gives false plus null. Cancel gives true plus null, which
	 * saveAndClose treats as an abort.
	 */
	private boolean profileSelected;
	private NFDMDataProfile selectedProfile;

	/**
	 * Set before the plugin is closed from code, so the windowClosing handler does not call
	 * closeActivePlugin a second time.
	 */
	private boolean pluginAlreadyClosing;

	/**
	 * Wird im Key Listener gesetzt, wenn die Auswahl per Enter erfolgt.
	 * - Signalisiert dem ListSelectionListener, dass keine persistente Abspeicherung des zuletzt markierten Profils notwendig ist
	 */
	private boolean keyListenerSelection;

	/**
	 * Initialisiert die GUI
	 */
	private void initComponents() {
		setTitle("NFDM-Datenprofilmanagement");
		setIconImage(Icons.getSmallImageIcon("actions", "meeting-attending").getImage());

		setLayout(new GridBagLayout());

		// Sizes scale with the font factor. For example, a factor of 1.5 gives a preferred table
		// area of 975 by 600 pixels; the cast truncates fractions.
		spProfilesTable.setPreferredSize(new Dimension((int)(650 * evaClient.getFontSizeFactor()), (int)(400 * evaClient.getFontSizeFactor())));

		// ---- ZWISCHENRAEUME FESTLEGEN ----
		final int smallGap = (int)(5 * evaClient.getFontSizeFactor());
		final int mediumGap = (int)(8 * evaClient.getFontSizeFactor());
		final int largeGap = (int)(22 * evaClient.getFontSizeFactor());

		// ---- LAYOUTING DER KOMPONENTEN ----

		// 0. Zeile
		add(lbChooseProfile, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, smallGap, 0)));
		add(new JPanel(), Misc.createGBC(1, 0, -1));
		add(btAddProfile, Misc.createGBC(2, 0, 1, new Insets(mediumGap, 0, mediumGap, smallGap)));
		add(btEditProfile, Misc.createGBC(3, 0, 1, new Insets(mediumGap, 0, mediumGap, smallGap)));
		add(btDeleteProfile, Misc.createGBC(4, 0, 1, new Insets(mediumGap, 0, mediumGap, mediumGap)));

		// 1. Zeile
		GridBagConstraints gbc = Misc.createGBC(0, 1, -5, new Insets(0, mediumGap, largeGap, mediumGap));
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(spProfilesTable, gbc);

		// 2. Zeile
		plButtons.setLayout(new GridBagLayout());
		plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
		plButtons.add(btNoProfile, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
		plButtons.add(btSelectProfile, Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, smallGap)));
		plButtons.add(btCancel, Misc.createGBC(3, 0, 1));

		gbc = Misc.createGBC(0, 2, -5, new Insets(0, mediumGap, mediumGap, mediumGap));
		gbc.anchor = GridBagConstraints.LINE_END;
		add(plButtons, gbc);

		// pack must run before setMinimumSize so that the minimum equals the packed layout size,
		// and the window cannot shrink below its initial layout.
		pack();
		setMinimumSize(getSize());

		// ---- GRÖSSEN UND FOKUSREIHENFOLGE FESTLEGEN ----
		util.Misc.unifyComponentSize(new JComponent[]{btAddProfile, btEditProfile, btDeleteProfile});
		util.Misc.unifyComponentSize(new JComponent[]{btNoProfile, btSelectProfile, btCancel});

		final JComponent[] elementFocusOrder = new JComponent[] {
				btAddProfile, btEditProfile, btDeleteProfile, tbProfiles,
				btNoProfile, btSelectProfile, btCancel
		};
		util.Misc.setFocusOrder(this, elementFocusOrder);
		util.Misc.addArrowKeyListener(elementFocusOrder);
		util.Misc.setMoveDefaultButton(this, btSelectProfile, elementFocusOrder);

		// Closing by the window frame asks the host to close the plugin, unless a code path has
		// already started closing it.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (!pluginAlreadyClosing) {
					evaClient.closeActivePlugin();
				}
			}
		});

		// Delete and Backspace remove the marked profile, but only when a row is selected. Escape
		// closes the plugin. Enter chooses a profile only when the table itself has focus.
		final KeyListener myKeyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					if (tbProfiles.getSelectedRow() != -1) {
						deleteProfile();
					}
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					pluginAlreadyClosing = true;
					evaClient.closeActivePlugin();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Once set, this flag is never cleared here. From then on, the selection
					// listener no longer writes the last marked row, even when the selection moves
					// after this key press.
					if (e.getSource().equals(tbProfiles) && tbProfiles.getSelectedRow() != -1) {
						// Signalisiert dem ListSelectionListener, dass keine persistente Abspeicherung in preferences ausgeführt werden soll
						keyListenerSelection = true;

						selectProfile();
						saveAndClose();
					}
				}

			}
		};
		// Only components that already exist at this point get the listener. It is attached to all
		// of them so the shortcuts work wherever focus sits.
		util.Misc.getAllComponentsRecursively(this).forEach(component -> component.addKeyListener(myKeyListener));

		tbProfiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tbProfiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint returns -1 for a click below the last row, so such double clicks are
				// ignored.
				final int rowAtMouseClick = tbProfiles.rowAtPoint(e.getPoint());

				if (e.getClickCount() == 2 && rowAtMouseClick != -1) {
					// Selektiere Zeile, dessen Doppelklick zu registrieren ist
					tbProfiles.clearSelection();
					// The clicked row is selected explicitly so that selectProfile reads exactly
					// the row that was double clicked.
					tbProfiles.getSelectionModel().addSelectionInterval(rowAtMouseClick, rowAtMouseClick);

					selectProfile();
					saveAndClose();
				}
			}
		});

		// NFDM-Datenprofile in tbProfiles laden
		tbProfiles.setRowHeight(tbProfiles.getRowHeight() * 2);
		// Rows are twice the default height, and every cell is drawn by the renderer below.
		tbProfiles.setDefaultRenderer(Object.class, new DataProfileManagementTableCellRenderer());

		try {
			String[] dataProfilesArray = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getDataProfiles^TIVER05").split("\u001e");

			// Ist schon der erste Wert leer, ist kein Profil vorhanden
			if (!dataProfilesArray[0].isEmpty()) {
				for (final String dataProfileString : dataProfilesArray) {
					// The limit of -1 keeps trailing empty fields. A record whose last fields are
					// empty therefore still splits into 13 parts instead of being shortened and
					// rejected.
					String[] data = dataProfileString.split("\u001f", -1);

					// Records with any other field count are logged and skipped, so one malformed
					// record does not stop the rest from loading.
					if (data.length == 13) {
						NFDMDataProfile dataProfile = new NFDMDataProfile(data);
						tbmProfiles.addRow(new Object[] {dataProfile, dataProfile, dataProfile});
					} else {
						evaClient.getLogger().log(Level.WARNING, "Argumentanzahl inkorrekt: " + data.length + " anstatt 13");
					}
				}
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.WARNING, "NFDM-Datenprofile konnten nicht geladen werden", ex);
		}

		// Buttons zum Bearbeiten, Löschen und Auswählen nur aktivieren, wenn Profil ausgewählt
		btEditProfile.setEnabled(false);
		btDeleteProfile.setEnabled(false);
		btSelectProfile.setEnabled(false);

		// Events that are still adjusting are skipped, so each finished selection change is
		// handled once. The marked profile's ID is saved and flushed at once; a failed flush is
		// only logged at FINE level.
		tbProfiles.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting()) return;

			boolean selected = tbProfiles.getSelectedRow() != -1;
			btEditProfile.setEnabled(selected);
			btDeleteProfile.setEnabled(selected);
			btSelectProfile.setEnabled(selected);

			if (selected && !keyListenerSelection) {
				preferences.put("last_selected_data_profile", ((NFDMDataProfile)tbmProfiles.getValueAt(tbProfiles.getSelectedRow(), 0)).getID());

				try {
					preferences.flush();
				} catch (BackingStoreException ex) {
					evaClient.getLogger().log(Level.FINE, "Schreiben des zuletzt markierten Profils in die Registry fehlgeschlagen", ex);
				}
			}
		});

		// Ausgewählte Zeile bestimmen
		{
			// The last marked profile is selected again by comparing IDs. Because the selection
			// listener is already registered, this selection also writes the same ID back.
			final String lastSelectedDataProfile = preferences.get("last_selected_data_profile", "");

			for (int row = 0; row < tbmProfiles.getRowCount(); row++) {
				if(((NFDMDataProfile)tbmProfiles.getValueAt(row, 0)).getID().equals(lastSelectedDataProfile)) {
					tbProfiles.clearSelection();
					tbProfiles.getSelectionModel().addSelectionInterval(row, row);
					break;
				}
			}

			// If no stored ID matched, the first row is selected. Through the listener, that row's
			// ID then becomes the stored last marked profile.
			if (tbProfiles.getSelectedRow() == -1 && tbmProfiles.getRowCount() > 0) {
				tbProfiles.getSelectionModel().addSelectionInterval(0, 0);
			}
		}

		// ---- ACTION LISTENER HINZUFÜGEN ----
		btAddProfile.addActionListener(this);
		btEditProfile.addActionListener(this);
		btDeleteProfile.addActionListener(this);
		btNoProfile.addActionListener(this);
		btSelectProfile.addActionListener(this);
		btCancel.addActionListener(this);

		// ---- MNEMONICS SETZEN ----
		btAddProfile.setMnemonic('h');
		btEditProfile.setMnemonic('b');
		btDeleteProfile.setMnemonic('L');
		btNoProfile.setMnemonic('o');
		btSelectProfile.setMnemonic('d');
		btCancel.setMnemonic('c');

		// ---- TOOLTIPS SETZEN ----
		btAddProfile.setToolTipText("Datenprofil hinzufügen");
		btEditProfile.setToolTipText("Datenprofil bearbeiten");
		btDeleteProfile.setToolTipText("Datenprofil löschen");
		btNoProfile.setToolTipText("Ohne Datenprofil fortfahren");
		btSelectProfile.setToolTipText("Mit ausgewähltem Datenprofil fortfahren");
		btCancel.setToolTipText("Abbrechen");

		// ---- DEFAULT BUTTON SETZEN ----
		rootPane.setDefaultButton(btSelectProfile);

		// Focus starts on "Add" when the table is empty; otherwise it starts on the table so the
		// arrow keys and Enter work at once.
		if (tbmProfiles.getRowCount() == 0) {
			btAddProfile.requestFocusInWindow();
		} else {
			tbProfiles.requestFocusInWindow();
		}
	}

	/**
	 * Übernimmt das markierte NFDM-Datenprofil als Auswahl
	 */
	private void selectProfile() {
		// This requires a selected row. Its callers ensure this through the Enter check, the
		// double click that sets the row, and the select button, which is enabled only while a row
		// is selected.
		profileSelected = true;
		selectedProfile = (NFDMDataProfile)tbmProfiles.getValueAt(tbProfiles.getSelectedRow(), 0);
	}

	/**
	 * Prüft, ob das derzeit ausgewählte NFDM-Datenprofil gelöscht werden soll.
	 * <p>Anschließend wird entsprechend gelöscht bzw. abgebrochen.</p>
	 */
	private void deleteProfile() {
		// Ausgewählter Eintrag
		final int selectedRow = tbProfiles.getSelectedRow();
		NFDMDataProfile dataProfile = (NFDMDataProfile) tbmProfiles.getValueAt(selectedRow, 0);

		// Bestätigung anfordern
		final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Bestätigung", "NFDM-Datenprofil löschen",
				"<html>Möchten Sie das folgende NFDM-Datenprofil dauerhaft löschen?<br><br>"
				+ dataProfile.getAgreement().getDoctorFirstName() + " " + dataProfile.getAgreement().getDoctorLastName() + " – "
				+ dataProfile.getAgreement().getZip() + " " + dataProfile.getAgreement().getTown() + " – "
				+ dataProfile.getRecord().getProfession(), "1",	true, null);

		// Only the answer "2" from the confirmation dialog deletes the profile; any other answer
		// leaves it unchanged.
		if (choice.equals("2")) {
			// Im Server löschen
			try {
				// The profile is deleted on the server by its ID first. The row is removed only if
				// that call does not throw, so the table stays in step with the server.
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D deleteDataProfile^TIVER05(" + dataProfile.getID() + ")");

				tbmProfiles.removeRow(selectedRow);

				// The same index stays selected, or the new last row if the deleted row was the
				// last one. For example, deleting index 4 of 5 rows leaves 4 rows, and min(3, 4)
				// selects index 3.
				if (tbmProfiles.getRowCount() > 0) {
					tbProfiles.clearSelection();
					tbProfiles.getSelectionModel()
							.addSelectionInterval(Math.min(tbProfiles.getRowCount() - 1, selectedRow),
									Math.min(tbProfiles.getRowCount() - 1, selectedRow));
					tbProfiles.requestFocusInWindow();
				} else {
					btAddProfile.requestFocusInWindow();
				}
			} catch (MumpsExecuteException | RemoteException ex) {
				evaClient.getLogger().log(Level.WARNING, "Löschen des NFDM-Datenprofils [ID=" + dataProfile.getID() + "] fehlgeschlagen", ex);

				EvaOkDialog.getInstance(evaClient).showDialog(null, null,
						1, "Löschen fehlgeschlagen",
						"NFDM-Datenpofil konnte nicht gelöscht werden",
						"<html>Das ausgewählte NFDM-Datenprofil konnte nicht gelöscht werden.<br>Bitte versuchen Sie es später erneut.</html>");
			}
		}
	}

	/**
	 * Speichert das ausgewählte NFDM-Datenprofil ab und startet den NFDM-Editor bzw. schließt das Plugin
	 */
	private void saveAndClose() {
		// Set first so that the window closing caused by the following plugin calls does not
		// trigger a second closeActivePlugin.
		pluginAlreadyClosing = true;

		// Profil ausgewählt oder ohne Datenprofil fortfahren
		if ((profileSelected && selectedProfile != null) || !profileSelected) {
			// Setzen des ausgewählten Profils
			preferences.put("selected_data_profile", selectedProfile != null ? selectedProfile.getID() : "");

			try {
				preferences.flush();
			} catch (BackingStoreException ex) {
				evaClient.getLogger().log(Level.WARNING, "Schreiben des ausgewählten Profils in die Registry fehlgeschlagen", ex);

				// Dialog anzeigen, ob trotz Fehler fortgefahren werden soll
				final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
						"Schreiben in die Registry fehlgeschlagen", "Ausgewähltes NFDM-Datenprofil konnte nicht gespeichert werden",
						"<html>Möglicherweise wird das NFDM-Datenprofil der letzten Sitzung übernommen.<br>Möchten Sie dennoch fortfahren?</html>",
						"1", true, null);

				// Kein Fortfahren gewünscht
				if (!choice.equals("2")) {
					// Abbruch
					pluginAlreadyClosing = false;
					profileSelected = false;
					selectedProfile = null;
					return;
				}
			}

			// NFDM-Editor laden
			evaClient.startPlugin("EmergencyEditor", true);
		} else {
			// Abbruch
			evaClient.closeActivePlugin();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final Object source = e.getSource();

		if (source.equals(btAddProfile)) {
			// DataProfileDialog is given no profile here. A null result means nothing was created,
			// and the table stays unchanged.
			DataProfileDialog dataProfileDialog = new DataProfileDialog(this, evaClient, null);

			if (dataProfileDialog.getDataProfile() != null) {
				tbmProfiles.addRow(new Object[] {dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile(), dataProfileDialog.getDataProfile()});
				tbProfiles.clearSelection();
				// The new row is added at the end and selected. Through the listener, this also
				// saves it as the last marked profile.
				tbProfiles.getSelectionModel().addSelectionInterval(tbProfiles.getRowCount() - 1, tbProfiles.getRowCount() - 1);
				tbProfiles.requestFocusInWindow();
			}
		} else if (source.equals(btEditProfile)) {
			DataProfileDialog dataProfileDialog = new DataProfileDialog(this, evaClient, (NFDMDataProfile)tbmProfiles.getValueAt(tbProfiles.getSelectedRow(), 0));

			for (int column = 0; column < 3; column++) {
				// The dialog's result is written into all three cells of the selected row so that
				// every column is drawn again from the edited profile.
				tbmProfiles.setValueAt(dataProfileDialog.getDataProfile(), tbProfiles.getSelectedRow(), column);
			}

			tbProfiles.requestFocusInWindow();
		} else if (source.equals(btDeleteProfile)) {
			deleteProfile();
		} else if (source.equals(btNoProfile)) {
			saveAndClose();
		} else if (source.equals(btSelectProfile)) {
			selectProfile();
			saveAndClose();
		} else if (source.equals(btCancel)) {
			// Abbruch
			profileSelected = true;
			saveAndClose();
		}
	}

	/**
	 * Prüft, ob ein Profil ausgewählt wurde.
	 *
	 * @return Wurde ein Profil ausgewählt?
	 */
	public boolean isProfileSelected() {
		return profileSelected;
	}

	/**
	 * Liefert das ausgewählte NFDM-Datenprofil.
	 * <p>{@code null} wird geliefert, wenn <i>Fortfahren ohne Datenprofil ausgewählt</i> oder kein Profil {@link #isProfileSelected() ausgewählt} wurde.</p>
	 *
	 * @return Ausgewähltes NFDM-Datenprofil oder {@code null}
	 */
	public NFDMDataProfile getSelectedProfile() {
		return selectedProfile;
	}

	@Override
	public boolean close(boolean autosave) {
		// Disposing the dialog is the only clean-up, and closing is never refused, whatever the
		// value of autosave.
		dispose();

		return true;
	}

	@Override
	public void cleanup() {}

	@Override
	public void save() {}

	@Override
	public JPanel getPanel() {
		return null;
	}

	@Override
	public JMenu[] getMenu() {
		return null;
	}

	@Override
	public JPanel getBottomPanel() {
		return null;
	}

	@Override
	public void createGUI() throws Exception {
		initComponents();
	}

	@Override
	public boolean isPatientRelated() {
		return false;
	}

	@Override
	public boolean isDialog() {
		return true;
	}

	@Override
	public JDialog getDialog() {
		return this;
	}

	@Override
	public void postShow() {}

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters)
			throws Exception {
		// Only the client is kept. The connector, logger and parameters are reached through it or
		// are not used.
		this.evaClient = evaClient;
	}

	@Override
	public String getID() {
		return "EmergencyEditorDataProfileManagement";
	}

	@Override
	public String getPluginName() {
		return "NFDM-Datenprofilmanagement";
	}

	/**
	 * Darstellung der NFDM-Datenprofile.
	 *
	 * <p>Wenn das Profil ausgewählt ist, wird die Selektionsfarbe (Rot) gesetzt.</p>
	 */
	private class DataProfileManagementTableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * Light grey for odd rows. Even rows are white, which gives a striped table.
		 */
		private final Color stripedColor = new Color(242, 242, 242);
		/**
		 * An indent on the left scaled by the font factor, for example 5 pixels at a factor of
		 * 1.0.
		 */
		private final Border textGapBorder = BorderFactory.createEmptyBorder(0, (int) (5 * evaClient.getFontSizeFactor()), 0, 0);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// A new label is built for every cell. Values that are not profiles, including null,
			// are drawn as an empty label.
			if (value != null && value instanceof NFDMDataProfile) {
				JLabel label = new JLabel();
				NFDMDataProfile dataProfile = (NFDMDataProfile)value;

				switch (column) {
					case 0:
						label.setText(dataProfile.getAgreement().getDoctorFirstName() + " " + dataProfile.getAgreement().getDoctorLastName());
						break;
					case 1:
						label.setText(dataProfile.getAgreement().getZip() + " " + dataProfile.getAgreement().getTown());
						break;
					case 2:
						label.setText(dataProfile.getRecord().getProfession());
						break;
				}

				// Hintergrundfarbe
				label.setText(label.getText().trim());
				label.setBorder(textGapBorder);
				label.setOpaque(true);
				label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

				// A selected row gets the client's highlight colour with white text, which
				// replaces the stripe colour.
				if (isSelected) {
					label.setBackground(EVAClient.abasoftRot);
					label.setForeground(Color.WHITE);
				}

				return label;
			} else {
				return new JLabel();
			}
		}
	}
}
