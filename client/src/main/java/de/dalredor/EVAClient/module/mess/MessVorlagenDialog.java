package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog, in dem Nachrichten-Vorlagen bearbeitet/erzeugt werden können.
 * 
 */
public class MessVorlagenDialog extends JDialog {

	/** Die Tabelle, in der die Vorlagen dargestellt werden */
	private JTable table;
	/** Das TableModel, das die neuen Vorlagen enthält */
	private MessVorlagenTableModel tableModel;
	/** Verbindung zu EVA */
	private EVAConnector evaConnector;
	/** Referenz auf das EVAClient-Interface dieser Verbindung */
	private EVAClientInterface evaClient;
	/** Nachricht, die als Standard-Nachricht neuen Vorlagen zugewiesen wird */
	private final String lastMessage;
	/** Empfänger, die als Standard-Empfänger neuen Vorlagen zugewiesen werden */
	private final String lastRecipients;

	/**
	 * Das Tablemodel, das die einzelnen Message-Vorlagen enthält
	 */
	private static class MessVorlagenTableModel extends AbstractTableModel {
		/** Liste mit allen Vorlagen, die angezeigt werden sollen */
		private ArrayList<MessVorlage> vorlagen = new ArrayList<MessVorlage>();

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return vorlagen.size();
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return 1;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				// The single column holds the MessVorlage itself, which the table shows through
				// its toString.
				return vorlagen.get(rowIndex);
			default:
				return "Unknown";
			}
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Vorlagen";
			default:
				return "Unknown";
			}
		}

		/**
		 * Setzt eine neue Vorlagen-Liste
		 * 
		 * @param vorlagen
		 *            die neue Liste, die angezeigt werden soll
		 */
		public void setVorlagen(ArrayList<MessVorlage> vorlagen) {
			this.vorlagen = vorlagen;
			fireTableDataChanged();
		}

		/**
		 * Liefert die zurzeit angezeigte Vorlagen-Liste
		 * 
		 * @return die Vorlagen-Liste
		 */
		public ArrayList<MessVorlage> getVorlagen() {
			return vorlagen;
		}
	}

	/**
	 * Erzeugt einen neuen Vorlagen-Bearbeitungs-Dialog, der dem übergebenen
	 * Parent zentriert zur Seite gestellt werden soll.
	 * 
	 * @param parent
	 *            Parent, zu dem dieser Dialog nun jeweils zentriert werden soll
	 * @param evaConnector
	 *            eine aktive Verbindung zu EVA
	 * @param evaClient
	 *            ein EVAClientInterface in dieser Verbindung
	 * @param lastRecipients
	 *            Empfänger, die als Standard-Empfänger an neue Vorlagen
	 *            weitergereicht werden
	 * @param lastMessage
	 *            Nachricht, die als Standard-Nachricht an neue Vorlagen
	 *            weitergereicht wird
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public MessVorlagenDialog(Component parent, EVAConnector evaConnector,
			EVAClientInterface evaClient, String lastRecipients,
			String lastMessage) throws RemoteException, MumpsExecuteException {
		// Titel setzen
		setTitle("Vorlagen bearbeiten");
		// EVA-Verbindung setzen
		this.evaConnector = evaConnector;
		this.evaClient = evaClient;
		// Standard-Nachricht für neue Vorlagen setzen...
		this.lastRecipients = lastRecipients;
		this.lastMessage = lastMessage;
		// Tabelle initialisieren
		table = new JTable();
		table.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click opens the editor for the selected row. The view row is used
				// directly as list index, which holds only while the table is neither sorted nor
				// filtered.
				if (e.getClickCount() == 2 && table.getSelectedRow() >= 0) {
					MessVorlage vorlage = tableModel.getVorlagen().get(
							table.getSelectedRow());
					// The identifier is trimmed because editVorlage matches templates by trimmed
					// identifier.
					editVorlage(vorlage.getIdentifier().trim());
				}
			}
		});
		table.setMinimumSize(new Dimension(200, 50));
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(452, 100));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);

		// Hinzufuegen-Button hinzufügen
		JButton btnHinzufuegen = new JButton("Hinzufügen");
		btnHinzufuegen.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				createVorlage(); // Neue Vorlage mit nutzer-gewählter Bezeichnung erzeugen
				// Daten neu einlesen und gleichzeitig in der Anzeige aktualisieren
				try {
					// The list is reread from the database instead of patched, so it shows
					// whatever is stored once createVorlage returns. This also runs when the
					// entered name was rejected.
					ArrayList<MessVorlage> vorlagen = new ArrayList<>(
							MessVorlage.readVorlagen(MessVorlagenDialog.this.evaConnector, MessVorlagenDialog.this.evaClient.getUCI()));
					tableModel.setVorlagen(vorlagen);
				} catch (RemoteException e1) {
					// Both exception types get the same log entry and the same message to the
					// user.
					evaClient.getLogger().log(Level.SEVERE,
							"Fehler beim erneuten Einlesen der vorhandenen Vorlagen", e1);
					JOptionPane.showMessageDialog(MessVorlagenDialog.this,
							"Fehler beim erneuten Einlesen der Vorlagen aufgetreten. Weitere Informationen im Logbuch",
							"Fehler!", JOptionPane.ERROR_MESSAGE);
				} catch (MumpsExecuteException e1) {
					evaClient.getLogger().log(Level.SEVERE,
							"Fehler beim erneuten Einlesen der vorhandenen Vorlagen", e1);
					JOptionPane.showMessageDialog(MessVorlagenDialog.this,
							"Fehler beim erneuten Einlesen der Vorlagen aufgetreten. Weitere Informationen im Logbuch",
							"Fehler!", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		panel.add(btnHinzufuegen);

		// Bearbeiten-Button hinzufügen
		JButton btnBearbeiten = new JButton("Bearbeiten");
		btnBearbeiten.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (table.getSelectedRow() >= 0) {
					// Den Edit-Dialog für die ausgewählte Vorlage öffnen
					MessVorlage vorlage = tableModel.getVorlagen().get(
							table.getSelectedRow());
					editVorlage(vorlage.getIdentifier().trim());
				}
			}
		});
		panel.add(btnBearbeiten);

		// Löschen-Button hinzufügen
		JButton btnLoeschen = new JButton("Löschen");
		btnLoeschen.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (table.getSelectedRow() >= 0) {
					MessVorlage vorlage = tableModel.getVorlagen().get(
							table.getSelectedRow());
					try {
						// Vorlage erst in der Datenbank und dann in der Tabelle löschen 
						ArrayList<MessVorlage> vorlagen = tableModel.getVorlagen();
						// The template is deleted in the database first. If that throws, the row
						// stays in the list and the table is unchanged.
						vorlage.delete(MessVorlagenDialog.this.evaConnector, MessVorlagenDialog.this.evaClient.getUCI());
						vorlagen.remove(vorlage);
						// The same list instance is passed back only so that the change event
						// fires.
						tableModel.setVorlagen(vorlagen);
					} catch (RemoteException e1) {
						evaClient
								.getLogger()
								.log(Level.SEVERE,
										"Fehler beim Löschen der Nachrichten-Vorlage",
										e1);
						JOptionPane
								.showMessageDialog(
										MessVorlagenDialog.this,
										"Es ist ein Fehler beim Löschen der Nachrichten-Vorlage aufgetreten, Details finden Sie im Logbuch",
										"Fehler aufgetreten!",
										JOptionPane.ERROR_MESSAGE);
					} catch (MumpsExecuteException e1) {
						evaClient
								.getLogger()
								.log(Level.SEVERE,
										"Fehler beim Löschen der Nachrichten-Vorlage",
										e1);
						JOptionPane
								.showMessageDialog(
										MessVorlagenDialog.this,
										"Es ist ein Fehler beim Löschen der Nachrichten-Vorlage aufgetreten, Details finden Sie im Logbuch",
										"Fehler aufgetreten!",
										JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		panel.add(btnLoeschen);

		Component rigidArea = Box.createRigidArea(new Dimension(20, 20));
		panel.add(rigidArea);

		// Jetzt der Button zum Schließen des Dialogs hinzufügen
		JButton btnSchliessen = new JButton("Schliessen");
		btnSchliessen.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Dialog schließen
				MessVorlagenDialog.this.dispose();
			}
		});
		panel.add(btnSchliessen);

		// Alles initialisieren
		init();
		// Standard-Position setzen, nachdem pack die Größe bestimmt hat
		setLocationRelativeTo(parent);
	}

	/**
	 * Bringt den Dialog in einen einsatzbereiten Zustand.
	 * 
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 * 
	 */
	public void init() throws RemoteException, MumpsExecuteException {
		// TableModel erzeugen und Vorlagen mit Daten füllen
		tableModel = new MessVorlagenTableModel();
		// This is called at the end of the constructor, so a failed read here makes construction
		// throw. readVorlagen returns a LinkedList, and it is copied into an ArrayList because the
		// table fetches rows by index.
		ArrayList<MessVorlage> vorlagen = new ArrayList<MessVorlage>(MessVorlage.readVorlagen(
				evaConnector, evaClient.getUCI()));
		tableModel.setVorlagen(vorlagen);
		// TableModel zuweisen
		table.setModel(tableModel);
		// Dialog-Modus setzen
		setModal(true);
		// Komponenten-Größen anpassen an Inhalt
		pack();
	}

	/**
	 * Erzeugt eine neue Nachrichten-Vorlage und öffnet den jeweiligen Editier-Dialog
	 */
	private void createVorlage() {
		// Cancelling returns null, which is handled like a blank name and shows the same error.
		String bezeichnung = JOptionPane.showInputDialog(this,
				"Bitte geben Sie die Bezeichnung der neuen Vorlage ein",
				"Bezeichnung eingeben", JOptionPane.INFORMATION_MESSAGE);
		// Benutzereingabe prüfen und reagieren...
		if (bezeichnung == null || bezeichnung.trim().isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"Leere Bezeichnungen sind nicht erlaubt!", "Fehler!",
					JOptionPane.ERROR_MESSAGE);
		} else {
			bezeichnung = bezeichnung.trim();
			// Prüfen, ob die Vorlagen-Bezeichnung schon vergeben wurde
			for (MessVorlage vorlage : tableModel.getVorlagen()) {
				// Only the input is trimmed here. It is compared with the stored identifier
				// exactly as stored.
				if (vorlage.getIdentifier().equals(bezeichnung)) {
					JOptionPane.showMessageDialog(this,
							"Es existiert bereits eine Vorlage mit derselben Bezeichnung!",
							"Fehler!", JOptionPane.ERROR_MESSAGE);
					// This returns without opening the editor. The caller still rereads the list
					// afterwards.
					return;
				}
			}
			// Prüfungen erfolgreich, Bezeichnung kann verwendet werden, also Vorlage erzeugen
			editVorlage(bezeichnung);
		}
	}

	/**
	 * Öffnet den Bearbeiten-Dialog für eine neue oder bereits vorhandene Nachrichten-Vorlage mit einer
	 * bestimmten Bezeichnung.
	 * 
	 * @param bezeichnung der zu editierenden Nachrichten-Vorlage
	 */
	private void editVorlage(String bezeichnung) {
		// Identifiers are matched trimmed, so a name that differs only by surrounding spaces opens
		// the existing template.
		bezeichnung = bezeichnung.trim();
		// Vorlage finden, die editiert werden soll
		MessVorlage editiereVorlage = null;
		for (MessVorlage vorlage : tableModel.getVorlagen()) {
			if (vorlage.getIdentifier().trim().equals(bezeichnung)) {
				editiereVorlage = vorlage;
				break;
			}
		}
		// keine Vorlage gefunden, also neue Vorlage erzeugen
		if (editiereVorlage == null) {
			// Only a new template gets the default recipients and message. Existing templates keep
			// their stored values.
			editiereVorlage = new MessVorlage();
			editiereVorlage.setIdentifier(bezeichnung);
			editiereVorlage.setEmpfaenger(lastRecipients); // Standard-Empfänger übergeben
			editiereVorlage.setNachricht(lastMessage); // Standard-Nachricht übergeben
		}
		// Edit-Dialog für diese Vorlage öffnen
		EditMessVorlage dialog = new EditMessVorlage(this, editiereVorlage, evaConnector, evaClient);
		dialog.setVisible(true); // Dialog anzeigen
	}
}
