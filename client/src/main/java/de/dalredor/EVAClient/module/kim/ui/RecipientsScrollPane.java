package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * <p>Hilfsklasse für die Anzeige der Empfänger einer KIM-Nachricht.</p>
 */
@SuppressWarnings("serial")
public class RecipientsScrollPane extends JScrollPane {
	
	/**
	 * Liste der Empfänger.
	 */
	private List<InternetAddress> listRecipients;
	
	/**
	 * Panel, in dem die einzelnen Empfänger-Panels dargestellt werden.
	 */
	private JPanel recipientsPanel;
	
	/**
	 * Liste mit den Panels, die jeweils einen Empfänger darstellen.
	 */
	private List<JPanel> listRecipPanels;
	
	
	//**************************************************************************
	// Konstruktoren und Initialisierung
	//**************************************************************************
	
	/**
	 * Konstruktor.
	 * 
	 * @param listRecipients Liste mit den konkreten Empfängern.
	 */
	public RecipientsScrollPane(List<InternetAddress> listRecipients) {
		// The caller's list is kept by reference, so removals through the panels and addRecipient
		// change that same list. With null no panels are built.
		this.listRecipients = listRecipients;
		
		recipientsPanel = new JPanel();
		recipientsPanel.setBackground(Color.WHITE);
		recipientsPanel.setLayout(new MigLayout());
		
		listRecipPanels = new ArrayList<JPanel>();
		
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		// Alle Empfänger-Panels werden in recipientsPanel angezeigt.
		if (listRecipients != null) {
			for (InternetAddress recipient : listRecipients) {
				addPanel(recipient);
			}
		}
		
		setViewportView(recipientsPanel);
	}
	
	
	//**************************************************************************
	// Neues Empfänger-Panel anfügen
	//**************************************************************************
	
	/**
	 * Ein neues Panel mit einem Empfänger und der dazugehörigen Löschen-Schaltfläche
	 * wird erstellt.
	 * 
	 * @param recipient Der anzuzeigende Empfänger.
	 */
	public void addPanel(InternetAddress recipient) {
		// Leerer Empfänger. Abbruch.
		if (recipient == null) {
			// A null recipient adds neither a panel nor a list entry.
			return;
		}
			
		JPanel nextRecipPanel = new JPanel();
		
		String personal = recipient.getPersonal();
		String address = recipient.getAddress();
		
		// Wenn kein Empfängername angegeben wurde, nur die Adresse anzeigen.
		String displayedString;
		// The label format is "<name>" <<address>>, or only <<address>> when the name is null or
		// empty. The edit handler below builds the same format.
		if (personal == null || personal.isEmpty()) {
			displayedString = "<" + address + ">";
		} else {
			displayedString = "\"" + personal + "\" <" + address + ">";
		}
		
		final JButton btnNextRecip = new JButton(displayedString);
		
		// Falls der Empfänger nochmal angeklickt wird, kann Name und/oder Adresse geändert
		// werden.
		btnNextRecip.addActionListener(e -> {
			// The dialog gets an address, so it opens in edit mode. It is modal, so showComponents
			// returns only after it has been closed.
			RecipientDialog recipientDialog = new RecipientDialog(
					recipient.getPersonal(), recipient.getAddress());
			
			recipientDialog.showComponents();
			try {
				// After cancel or ESC the getters still return the values passed in, so the
				// recipient is rewritten with its unchanged values.
				String newPersonal = recipientDialog.getPersonal();
				String newAddress = recipientDialog.getAddress();
				
				// setPersonal comes first. If it throws, the address and the button text stay
				// unchanged.
				recipient.setPersonal(newPersonal);
				recipient.setAddress(newAddress);
				
				if (newPersonal == null || newPersonal.isEmpty()) {
					btnNextRecip.setText("<" + newAddress + ">");
				} else {
					btnNextRecip.setText("\"" + newPersonal + "\" <" + newAddress + ">");
				}
			} catch (UnsupportedEncodingException ex) {
				String message = "Fehler beim Setzen von Empfängername oder"
						+ " Empfängeradresse: "
						+ ex.getMessage();
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
						0,
						"KIM",
						"Empfänger korrigieren", message);
				KIM.logger.log(Level.SEVERE, message, ex);
			}                    
		});
		
		// Mit diesem Button wird der Empfänger gelöscht.
		JButton btnRemove = new JButton(Icons.getSmallImageIcon("actions", "window-close"));
		
		nextRecipPanel.add(btnNextRecip);
		nextRecipPanel.add(btnRemove);
		// wrap gives each recipient its own row in the MigLayout.
		recipientsPanel.add(nextRecipPanel, "wrap");
		listRecipPanels.add(nextRecipPanel);
		
		// Entfernt einen bestimmten Empfänger aus der Liste der konkreten
		// Nachrichtenempfänger und deren Panels.
		btnRemove.addActionListener(e -> {
			// List.remove uses InternetAddress.equals, which compares only the address, ignoring
			// case. With two equal addresses, the first matching entry in the list is removed.
			listRecipients.remove(recipient);
			
			recipientsPanel.remove(nextRecipPanel);
			listRecipPanels.remove(nextRecipPanel);
			
			// Setting the same view again makes the viewport lay out and repaint, so the removed
			// row disappears.
			setViewportView(recipientsPanel);
		});
	}
	
	/**
	 * Neuer Empfänger wird zur Liste der konkreten Nachrichtenempfänger hinzugefügt.
	 * Nur, wenn auch das Empfänger-Panel noch mit {@link #addPanel(InternetAddress)} gebildet wird,
	 * ist der Empfänger in der grafischen Oberfläche auch in der Empfänger-Liste der Mail zu sehen.
	 * 
	 * @param recipient Neuer Empfänger.
	 */
	public void addRecipient(InternetAddress recipient) {
		// This adds only to the list, without a panel. It requires that the constructor received a
		// non-null list.
		listRecipients.add(recipient);
	}
	
	/**
	 * Entfernt alle Panels, die jeweils einen Empfänger darstellen.
	 */
	public void removeAllPanels() {
		// Only the panels are removed. The recipient list stays unchanged, and the view is
		// refreshed only by a later updateView.
		if (listRecipPanels != null) {
			for (JPanel panel : listRecipPanels) {
				recipientsPanel.remove(panel);
			}
		}
	}
	
	/**
	 * Hebt Änderungen der Empfängerliste in der grafischen Oberfläche hervor, indem die Empfänger
	 * neu dargestellt werden.
	 */
	public void updateView() {
		// Setting the view again forces a layout and repaint after panels were added or removed.
		setViewportView(recipientsPanel);
	}
	
	
	//**************************************************************************
	// Hilfsmittel für das Hinzufügen eines neuen Empfängers
	//**************************************************************************
	
	/**
	 * Fügt die übergebenen Namens- und Adressdaten der Empfängerliste hinzu.
	 * 
	 * @param address Array mit den Empfängeradressen. Jede Adresse wird als String übergeben.
	 * @param personal Array mit den Anzeigenamen der Empfänger in der gleichen Reihenfolge wie address.
	 * Bei Adressen ohne Namen wird an dieser Stelle null übergeben.
	 */
	public void addRecipientsAndUpdate(String[] address, String[] personal) {
		// Personaldaten oder Adressen fehlen.
		if (personal.length != address.length) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0,
					"KIM",
					"Empfänger hinzufügen", "Bei der Übergabe der Namens- und Adressdaten ist ein Fehler aufgetreten.");
		}
		
		// Wenn nicht alle Adressen hinzugefügt werden, wird die Liste unvollständig.
		// Der Benutzer wird darauf in diesem StringBuilder hingewiesen.
		StringBuilder sbError = new StringBuilder();
		
		// Für jede übergebene Adresse
		for (int i = 0; i < personal.length; i++) {
			// Each entry is handled on its own. An unparsable address is skipped. A name that
			// cannot be set leaves the recipient without a name, but it is still added.
			InternetAddress recipient;
			
			try {
				// Eine neue InternetAddress wird aus dem String address erstellt.
				recipient = new InternetAddress(address[i], true);
			} catch (AddressException ex) {
				// Strict parsing (second argument true) rejected the string. Entries are joined
				// with <br> for the html message; for example, inputs a and b give a<br>b<br>
				// before the closing text.
				sbError.append(address[i]).append("<br>");
				
				String message = "Fehler bei der Bestimmung der KIM-Mailadresse: "
						+ ex.getMessage();
				KIM.logger.log(Level.WARNING, message, ex);
				
				continue;
			}
			
			try {
				// Die Anzeige des Empfängernamens wird gesetzt.
				recipient.setPersonal(personal[i]);
			} catch (UnsupportedEncodingException ex) {
				String message = "Fehler bei der Bestimmung des Empfängernamens: "
						+ ex.getMessage();
				KIM.logger.log(Level.WARNING, message, ex);
			}
			
			// Der Nutzer bekommt den neuen Empfänger über eine grafische Schaltfläche angezeigt.
			addRecipient(recipient);
			addPanel(recipient);
			// The view is refreshed after each added recipient.
			updateView();
		}
		
		// Präsentiere die Empfänger, deren KIM-Adresse nicht ermittelt werden konnte.
		if (sbError.length() > 0) {
			EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
					0,
					"KIM",
					"Empfänger hinzufügen", "<html>Aus den Angaben<br>" + sbError.toString()
					+ "konnten keine KIM-Adressen ermittelt werden.</html>");
		}
	}
	
	
	//**************************************************************************
	// Dialog für die Bearbeitung eines Empfängers
	//**************************************************************************
	
	/**
	 * <p>Darstellung eines Dialogs, in welchem die Daten für manuelle Empfänger angegeben werden.</p>
	 * <p>Wird der Konstruktor {@link RecipientDialog#RecipientDialog(String, String)} ohne Adresse
	 * ({@code null}) aufgerufen, dient der Dialog dem Hinzufügen eines neuen Empfängers durch
	 * Drücken von Speichern. Andernfalls dient er der Korrektur von Namen oder Adresse.</p>
	 */
	class RecipientDialog extends JDialog {
				
		/**
		 * Anzuzeigender Name des Empfängers.
		 */
		private String personal;
		
		/**
		 * E-Mail-Adresse des Empfängers.
		 */
		private String address;
		
		/**
		 * Eingabefeld für den Anzeigenamen des Empfängers.
		 */
		private JTextField txfPersonal;
		
		/**
		 * Eingabefeld für die KIM-Mailadresse des Empfängers.
		 */
		private JTextField txfAddress;
		
		/**
		 * {@link CancelAction}-Instanz.
		 */
		private CancelAction cancelAction;
		
		/**
		 * {@link SaveAction}-Instanz.
		 */
		private SaveAction saveAction;
		
		/**
		 * Gibt an, dass der Dialog offen ist, um einen neuen Empfänger hinzuzufügen.
		 */
		private boolean addingNewRecipient;
		
		//======================================================================
		// Konstruktoren und Initialisierung
		//======================================================================
		
		/**
		 * Konstruktor.
		 * 
		 * @param personal Name des Empfängers.
		 * @param address Mail-Adresse des Empfängers.
		 */
		public RecipientDialog(String personal, String address) {
			// The dialog is modal and owned by the main frame.
			super(KIM.evaClient.getMainFrame(), true);
			
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setTitle("Empfänger bearbeiten");
			
			this.personal = personal;
			this.address = address;
			
			// A null address means a new recipient. SaveAction then adds it to the list instead of
			// only storing the values.
			if (address == null) {
				addingNewRecipient = true;
			} else {
				addingNewRecipient = false;
			}
		}
		
		
		/**
		 * Erzeugt alle benötigten Komponenten, um den Empfänger zu bearbeiten.
		 */
		public void showComponents() {
			// Eingabefeld für den Anzeigenamen des Empfängers.
			JLabel lblPersonal = new JLabel("Name:");
			txfPersonal = new JTextField(30);
			if (personal != null) {
				txfPersonal.setText(personal);
			}
			lblPersonal.setLabelFor(txfPersonal);
			lblPersonal.setDisplayedMnemonic(KeyEvent.VK_N);
			
			// Eingabefeld für die KIM-Mailadresse des Empfängers.
			JLabel lblAddress = new JLabel("KIM-Mailadresse:");
			txfAddress = new JTextField(30);
			if (address != null) {
				txfAddress.setText(address);
			}
			lblAddress.setLabelFor(txfAddress);
			lblAddress.setDisplayedMnemonic(KeyEvent.VK_K);
			
			// Alle grafischen Elemente werden einem Panel hinzugefügt.
			JPanel formPanel = new JPanel(new MigLayout());
			formPanel.add(lblPersonal);
			formPanel.add(txfPersonal, "wrap");
			formPanel.add(lblAddress);
			formPanel.add(txfAddress, "wrap");
			
			// Definition der Button-Aktionen.
			cancelAction = new CancelAction();
			saveAction = new SaveAction();
		
			// Button-Panel
			JPanel buttonPanel = new ButtonPanel();
			JButton saveButton = new JButton(saveAction);
			JButton cancelButton = new JButton(cancelAction);
			buttonPanel.add(saveButton);
			buttonPanel.add(cancelButton);
			Border border = BorderFactory.createCompoundBorder(
					new PartialEtchedBorder(
							PartialEtchedBorder.LOWERED, PartialSide.NORTH),
					BorderFactory.createEmptyBorder(5, 5, 5, 5));
			buttonPanel.setBorder(border);
			
			setLayout(new BorderLayout());
			add(formPanel, BorderLayout.CENTER);
			add(buttonPanel, BorderLayout.SOUTH);
			
			// ESC-Taste wird zum Abbruch verwendet.
			rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke("ESCAPE"), "ESC");
			rootPane.getActionMap().put("ESC", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					dispose();
				}
			});
	
			pack();
			setLocationRelativeTo(KIM.mainPanel);
			// This call blocks until the dialog is disposed, because the dialog is modal.
			setVisible(true);
		}
		
		
		//======================================================================
		// Getter und Setter
		//======================================================================
		
		/**
		 * @return Empfängername.
		 */
		public String getPersonal() {
			return personal;
		}
		/**
		 * @param personal Neuer Empfängername.
		 */
		public void setPersonal(String personal) {
			this.personal = personal;
		}
		/**
		 * @return KIM-Mailadresse des Empfängers.
		 */
		public String getAddress() {
			return address;
		}
		/**
		 * @param address Neue KIM-Mailadresse des Empfängers.
		 */
		public void setAddress(String address) {
			this.address = address;
		}
		
		
		//======================================================================
		// Interne Klassen für die Buttons des Dialogs
		//======================================================================
		
		/**
		 * Klasse stellt den Abbrechen Button im Dialog dar.
		 */
		private class CancelAction extends AbstractAction {
			
			private final ImageIcon icon = Icons.getSmallImageIcon(
				"actions", "dialog-cancel");
		
			public CancelAction() {
				putValue(Action.NAME, "Abbrechen");
				putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
				putValue(Action.SHORT_DESCRIPTION, "Eingaben verwerfen");
				putValue(Action.SMALL_ICON, icon);           
				putValue(Action.LARGE_ICON_KEY, icon);
			}
		
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}
		
		/**
		 * Klasse stellt den Speichern Button im Dialog dar.
		 * Über diesen Button werden die Eingaben bestätigt.
		 */
		private class SaveAction extends AbstractAction {
				
			private final ImageIcon icon = Icons.getSmallImageIcon(
				"actions", "dialog-ok-apply");
					
			public SaveAction() {
				putValue(Action.NAME, "Speichern");
				putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
				putValue(Action.SHORT_DESCRIPTION, "Empfänger hinzufügen");
				putValue(Action.SMALL_ICON, icon);
				putValue(Action.LARGE_ICON_KEY, icon);
			}
					
			@Override
			public void actionPerformed(ActionEvent e) {
				// The address is trimmed and lowercased before any check, so a saved address is
				// always lowercase.
				final String addressInput = txfAddress.getText().trim().toLowerCase();
						
				// KIM-Adressen beinhalten immer ein @
				if (!addressInput.contains("@")) {
					// Only the presence of an @ is checked here, and the dialog stays open. For a
					// new recipient, the strict InternetAddress parsing in addRecipientsAndUpdate
					// follows.
					EvaOkDialog.getInstance(KIM.evaClient).
						showDialog(KIM.evaClient.getMainFrame(), null,
							0,
							"KIM",
							"Empfänger hinzufügen",
							"Bitte geben Sie eine gültige KIM-Mailadresse ein.");
							
					return;
				}
						
				// A name that is empty after trimming is later shown as the address only.
				setPersonal(txfPersonal.getText().trim());
				
				// Die Adresse wird in Kleinschreibung übernommen.
				setAddress(addressInput);
				
				// In edit mode the values are only stored. The caller reads them through the
				// getters after the dialog closes.
				if (addingNewRecipient) {
					addRecipientsAndUpdate(new String[] { address }, new String[] { personal });
				}
				
				dispose();
			}
		}
	}
}
