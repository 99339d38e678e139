/*
 * Runs a modal patient search and returns either the chosen patient or the one passed in. Each
 * showDialog call builds a new dialog and blocks in setVisible until the dialog is disposed. It
 * disposes on choosing, on Abbrechen, on Escape or on closing the window. The search method fills
 * the treffer list and the table model together, in the same order. The choose method relies on
 * that order to turn the selected table row back into a patient, which it stores in result.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Patientensuche über den Server ({@link EVAConnector#searchPatient}): Suchtext
 * "Nachname Vorname TT.MM.JJJJ" (Anfänge genügen), Trefferliste, Auswahl. Liefert den gewählten
 * Patienten; bei Abbruch den übergebenen.
 */
public class PatientSearchDialog {

	/** Wie der mitgegebene Suchtext verwendet wird: NAME sucht ihn beim Öffnen sofort. */
	public enum SearchOption {
		/**
		 * This is the only option. Any other value, including null, only prefills the search field
		 * and waits for the user.
		 */
		NAME
	}

	private final EVAClientInterface evaClient;
	private final String uci;
	/**
	 * Index i here is always the patient shown in model row i of the table.
	 */
	private final List<EVAPatient> treffer = new ArrayList<>();
	/**
	 * The cells cannot be edited, so a double-click or Enter reaches choose instead of opening a
	 * cell editor.
	 */
	private final DefaultTableModel tableModel = new DefaultTableModel(new String[] { "Nr.", "Nachname", "Vorname", "Geburtsdatum", "Ort" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JDialog dialog;
	private JTable table;
	private JLabel statusLabel;
	/**
	 * Set to the passed patient on entry and replaced only by choose. This is why every other way
	 * of closing returns the original patient.
	 */
	private EVAPatient result;

	public PatientSearchDialog(EVAClientInterface evaClient, String uci) {
		this.evaClient = evaClient;
		this.uci = uci;
	}

	/**
	 * Die Patienten, deren Name (und Geburtsdatum) zum Suchtext passen, höchstens 100.
	 */
	public static List<EVAPatient> searchPatients(EVAConnector connector, String uci, String searchString) throws RemoteException, MumpsExecuteException {
		List<EVAPatient> patients = new ArrayList<>();
		// The search text must not be null. Runs of whitespace collapse to single spaces, so "
		// Meier   Hans " is sent as "Meier Hans". A returned ID that does not parse as a long
		// throws NumberFormatException.
		for (String id : connector.searchPatient(uci, searchString.trim().replaceAll("\\s+", " "), 2)) {
			patients.add(new EVAPatient(connector, uci, Long.parseLong(id.trim())));
		}
		return patients;
	}

	public EVAPatient showDialog(Component parent, EVAPatient patient, String searchString) {
		return showDialog(parent, patient, searchString, null);
	}

	public EVAPatient showDialog(Component parent, EVAPatient patient, String searchString, SearchOption searchOption) {
		result = patient;
		dialog = new JDialog(evaClient.getMainFrame(), "Patientensuche", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (evaClient.getIconImages() != null) {
			dialog.setIconImages(evaClient.getIconImages());
		}
		String aktuell = "";
		// A header line appears only for a patient with a positive ID; otherwise the banner
		// subtitle stays empty.
		if (patient != null && patient.getPatientID() > 0) {
			aktuell = "Aktueller Patient: " + patient.getPatientID() + " " + patient.getFullName();
		}
		JTextField searchField = new JTextField(searchString == null ? "" : searchString, 30);
		searchField.setToolTipText("Nachname Vorname TT.MM.JJJJ (Anfänge genügen)");
		JButton searchButton = new JButton("Suchen", Icons.getSmallImageIcon("actions", "edit-find-user"));
		searchButton.setMnemonic(KeyEvent.VK_S);
		searchButton.addActionListener(e -> search(searchField.getText()));
		searchField.addActionListener(e -> search(searchField.getText()));
		JPanel searchPanel = new JPanel(new BorderLayout(5, 5));
		searchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		searchPanel.add(new JLabel("Name:"), BorderLayout.WEST);
		searchPanel.add(searchField, BorderLayout.CENTER);
		searchPanel.add(searchButton, BorderLayout.EAST);

		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This entry sits in the same input map as the table's default Enter binding and replaces
		// it, so Enter takes the selected row instead of moving down a row.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "auswahl");
		table.getActionMap().put("auswahl", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				choose();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The first click of a double-click has already selected the row that choose then
				// reads.
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
		statusLabel = new JLabel(" ");
		JButton okButton = new JButton("Übernehmen", Icons.getSmallImageIcon("actions", "dialog-ok"));
		okButton.setMnemonic(KeyEvent.VK_B);
		okButton.addActionListener(e -> choose());
		JButton cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_A);
		cancelButton.addActionListener(e -> dialog.dispose());
		// Escape disposes the dialog like Abbrechen, leaving result unchanged.
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(statusLabel, BorderLayout.WEST);
		southPanel.add(buttonPanel, BorderLayout.EAST);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(searchPanel, BorderLayout.NORTH);
		centerPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.getContentPane().add(new BannerPanel("Patientensuche", aktuell, Icons.getLargeImageIcon("actions", "edit-find-user")), BorderLayout.NORTH);
		dialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(southPanel, BorderLayout.SOUTH);
		dialog.setSize(Icons.getScaledSizeInt(600), Icons.getScaledSizeInt(400));
		dialog.setLocationRelativeTo(parent != null ? parent : evaClient.getMainFrame());
		// The initial search has to run before setVisible, which blocks. This way the hits are
		// already listed when the dialog appears.
		if (searchOption == SearchOption.NAME && searchString != null && !searchString.isBlank()) {
			search(searchString);
		}
		dialog.setVisible(true);
		return result;
	}

	private void search(String searchString) {
		// Both collections are cleared together so that they stay aligned.
		treffer.clear();
		tableModel.setRowCount(0);
		try {
			for (EVAPatient patient : searchPatients(evaClient.getEVAConnector(), uci, searchString)) {
				treffer.add(patient);
				tableModel.addRow(new Object[] { patient.getPatientID(), patient.getNachname(), patient.getVorname(), patient.getGeburtsdatumAsString(), patient.getOrt() });
			}
			// For example, three hits show "3 Patient(en) gefunden".
			statusLabel.setText(treffer.isEmpty() ? "Kein Patient gefunden" : treffer.size() + " Patient(en) gefunden");
			if (!treffer.isEmpty()) {
				// Preselecting the first hit and focusing the table lets a single Enter take it.
				table.setRowSelectionInterval(0, 0);
				table.requestFocusInWindow();
			}
		} catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
			evaClient.getLogger().log(Level.WARNING, "Fehler bei der Patientensuche", ex);
			statusLabel.setText("Fehler bei der Patientensuche: " + ex.getMessage());
		}
	}

	private void choose() {
		int row = table.getSelectedRow();
		// With no row selected nothing happens, and the dialog stays open.
		if (row >= 0) {
			// The view row is converted to its model index, which is also its index in treffer.
			result = treffer.get(table.convertRowIndexToModel(row));
			dialog.dispose();
		}
	}
}
