/*
 * Shows a modal dialog with one KIM account's data. Five fields are read-only, and four are
 * editable: Telematik-Id, ICCSN, Konnektor serial number and Konnektor manufacturer. The
 * constructor only stores references. showComponents must then be called to build, fill, size and
 * show the dialog, and because the dialog is modal, that call blocks until the dialog is closed.
 * Saving writes the four editable fields as M SET commands under the account's index and sets the
 * modified flag, which the caller reads through isModified once showComponents returns. The
 * Telematik button reads the id from the SMC-B certificate through the static determineTelematikId
 * and puts it into the field and the account.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Dieser Dialog enthält Informationen zu einem KIM-Benutzerkonto
 */
public class AccountDialog extends JDialog
{
	
	/**
	 * Konstruktor
	 * 
	 * @param account das KIM-Konto
	 * @param evaClient EVA-Client 
	 * @param logger für das Logging zuständig
	 */
	public AccountDialog(Account account, EVAClientInterface evaClient, Logger logger)
	{
		// Passing true makes the dialog modal with the main frame as owner, so setVisible(true) in
		// showComponents does not return until dispose is called.
		super(evaClient.getMainFrame(), true);
		setTitle("Informationen zum Benutzerkonto");
		
		this.evaClient = evaClient;
		this.logger = logger;
		this.account = account;
		// Stays false unless SaveAction completes all four database writes; Cancel, Escape and
		// failed writes leave it false.
		modified = false;
	}
	
	/**
	 * Fügt alle Komponenten dem Dialog hinzu, bevor dieser angezeigt wird
	 */
	public void showComponents()
	{
		// Every input field gets the same size scaled by the font factor; for example, a factor of
		// 1.25 gives 375 x 37, because the int cast truncates 37.5.
		float skalierung = this.evaClient.getFontSizeFactor();
		Dimension inputDimension = new Dimension((int) (300.0f * skalierung), (int) (30.0f * skalierung));
		
		JLabel lblUsername = new JLabel("KIM-Mailadresse:");
		JTextField txfUsername = new JTextField();
		// These five fields only display values; their tooltips point the user to re-registering
		// the address to change them.
		txfUsername.setEditable(false);
		txfUsername.setPreferredSize(inputDimension);
		txfUsername.setMinimumSize(inputDimension);
		
		JLabel lblClientSystemId = new JLabel("ClientSystem-Id:");
		JTextField txfClientSystemId = new JTextField();
		txfClientSystemId.setEditable(false);
		txfClientSystemId.setToolTipText("Zum Ändern der ClientSystem-Id registrieren Sie bitte die KIM-Adresse neu");
		txfClientSystemId.setPreferredSize(inputDimension);
		txfClientSystemId.setMinimumSize(inputDimension);
		
		JLabel lblMandantId = new JLabel("Mandant-Id:");
		JTextField txfMandantId = new JTextField();
		txfMandantId.setEditable(false);
		txfMandantId.setToolTipText("Zum Ändern der Mandant-Id registrieren Sie bitte die KIM-Adresse neu");
		txfMandantId.setPreferredSize(inputDimension);
		txfMandantId.setMinimumSize(inputDimension);
		
		JLabel lblUserId = new JLabel("Kartenhaltername:");
		JTextField txfUserId = new JTextField();
		txfUserId.setEditable(false);
		txfUserId.setToolTipText("Zum Ändern des Kartenhalternamens registrieren Sie bitte die KIM-Adresse neu");
		txfUserId.setPreferredSize(inputDimension);
		txfUserId.setMinimumSize(inputDimension);
		
		JLabel lblWorkplaceId = new JLabel("Arbeitsplatz-Id:");
		JTextField txfWorkplaceId = new JTextField();
		txfWorkplaceId.setEditable(false);
		txfWorkplaceId.setToolTipText("Zum Ändern der Arbeitsplatz-Id registrieren Sie bitte die KIM-Adresse neu");
		txfWorkplaceId.setPreferredSize(inputDimension);
		txfWorkplaceId.setMinimumSize(inputDimension);
		
		JLabel lblTelematikId = new JLabel("Telematik-Id:");
		// The four editable fields are stored as members rather than locals because SaveAction and
		// TelematikAction read or set them after this method has returned.
		txfTelematikId = new JTextField();
		txfTelematikId.setPreferredSize(inputDimension);
		txfTelematikId.setMinimumSize(inputDimension);
		JButton btnTelematikId = new JButton(this.new TelematikAction());
		
		JLabel lblIccsn = new JLabel("ICCSN:");
		txfIccsn = new JTextField();
		txfIccsn.setPreferredSize(inputDimension);
		txfIccsn.setMinimumSize(inputDimension);
		
		JLabel lblKonnektorSerial = new JLabel("Konnektor-Seriennummer:");
		txfKonnektorSerial = new JTextField();
		txfKonnektorSerial.setPreferredSize(inputDimension);
		txfKonnektorSerial.setMinimumSize(inputDimension);
		
		JLabel lblKonnektorManu = new JLabel("Konnektor-Hersteller:");
		txfKonnektorManu = new JTextField();
		txfKonnektorManu.setPreferredSize(inputDimension);
		txfKonnektorManu.setMinimumSize(inputDimension);
		
		// Without an account, every field stays empty, and SaveAction later returns without
		// writing anything.
		if(this.account != null)
		{
			txfUsername.setText(account.getUsername());
			txfClientSystemId.setText(account.getClientSystemId());
			txfMandantId.setText(account.getMandantId());
			txfUserId.setText(account.getUserId());
			txfWorkplaceId.setText(account.getWorkplaceId());
			txfTelematikId.setText(account.getTelematikId());
			txfIccsn.setText(account.getIccsn());
			txfKonnektorSerial.setText(account.getKonnektorSerial());
			txfKonnektorManu.setText(account.getKonnektorManufacturer());
		}
		
		CancelAction cancelAction = this.new CancelAction();
		JButton cancelButton = new JButton(cancelAction);
		// Enter is bound in each button's own focused input map, so Enter triggers whichever of
		// the two buttons currently has focus.
		cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"ENTER");
		cancelButton.getActionMap().put("ENTER", cancelAction);
		SaveAction saveAction = this.new SaveAction();
		JButton saveButton = new JButton(saveAction);
		saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"ENTER");
		saveButton.getActionMap().put("ENTER", saveAction);
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		Border border = BorderFactory.createCompoundBorder(
				new PartialEtchedBorder(PartialEtchedBorder.LOWERED,
						1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		
		JPanel formPanel = new JPanel(new MigLayout());
		// Each label/field pair gets its own MigLayout row: labels go in column 0 and fields in
		// column 1, and only the Telematik row (row 5) uses column 2, for its button.
		int row = 0;
		formPanel.add(lblUsername, "cell 0 " + row);
		formPanel.add(txfUsername, "cell 1 " + row);
		row++;
		formPanel.add(lblClientSystemId, "cell 0 " + row);
		formPanel.add(txfClientSystemId, "cell 1 " + row);
		row++;
		formPanel.add(lblMandantId, "cell 0 " + row);
		formPanel.add(txfMandantId, "cell 1 " + row);
		row++;
		formPanel.add(lblUserId, "cell 0 " + row);
		formPanel.add(txfUserId, "cell 1 " + row);
		row++;
		formPanel.add(lblWorkplaceId, "cell 0 " + row);
		formPanel.add(txfWorkplaceId, "cell 1 " + row);
		row++;
		formPanel.add(lblTelematikId, "cell 0 " + row);
		formPanel.add(txfTelematikId, "cell 1 " + row);
		formPanel.add(btnTelematikId, "cell 2 " + row);
		row++;
		formPanel.add(lblIccsn, "cell 0 " + row);
		formPanel.add(txfIccsn, "cell 1 " + row);
		row++;
		formPanel.add(lblKonnektorSerial, "cell 0 " + row);
		formPanel.add(txfKonnektorSerial, "cell 1 " + row);
		row++;
		formPanel.add(lblKonnektorManu, "cell 0 " + row);
		formPanel.add(txfKonnektorManu, "cell 1 " + row);
		row++;

		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.SOUTH);
		
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog from any focused component, the same
		// as Abbrechen, without writing or setting modified.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),
				"ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				dispose();
			}
		});
		
		// The minimum size is taken from the packed size, so the user cannot shrink the dialog
		// below what the layout needs.
		pack();
		setLocationRelativeTo(this.evaClient.getMainFrame());
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		
		setVisible(true);
	}
	
	/**
	 * Bestimmt die Telematik-Id des Benutzers mithilfe der SMC-B.
	 * 
	 * @param account das KIM-Konto
	 * @return die Telematik-Id oder <tt>ERROR-String</tt> bei Fehler oder <tt>ID-String</tt> bei Erfolg
	 */
	public static String determineTelematikId(Account account)
	{
		// The public variant always shows certificate errors itself, in addition to returning
		// them.
		return determineTelematikId(account, true);
	}
	
	/**
	 * Bestimmt die Telematik-Id; zeigt Fehler zum Zertifikat nur bei <tt>showErrors</tt> selbst an.
	 */
	static String determineTelematikId(Account account, boolean showErrors)
	{
		// Zuerst Karten-Handle aktualisieren:
		if(AccountOverviewDialog.updateCardHandle(account).isEmpty())
			return "ERROR&&Fehler bei der Abfrage des Karten-Handle";
		
		// Zertifikat der SMC-B auslesen:
		String responseString = AccountOverviewDialog.getCertificateEncCurl(account);
		// Responses are told apart by prefix: "ERROR&&" carries a message and "ENC&&" the
		// certificate. The card handle is refreshed before the certificate is read. If showErrors
		// is set, an error is shown here; it is always returned, so the caller also sees the prefix.
		if(responseString.startsWith("ERROR&&"))
		{
			// The shown text is the part after the prefix; for example, "ERROR&&Timeout" is split
			// into "" and "Timeout", and index 1 is "Timeout".
			if(showErrors)
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
						"Telematik-Id bestimmen", responseString.split("ERROR&&")[1]);
			return responseString;
		}
		else if(!responseString.startsWith("ENC&&"))
		{
			// A response with neither prefix gets a generic message, and the raw response is
			// returned unchanged.
			if(showErrors)
				EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM",
						"Telematik-Id bestimmen", "Ein unerwarteter Fehler ist aufgetreten.");
			return responseString;
		}
		
		// Telematik-Id aus Zertifikat ziehen
		String telematikId = AccountOverviewDialog.getTelematikId(responseString.split("ENC&&")[1], false,
				KIM.logger);
		if(telematikId == null)
			return "ERROR&&Unbekannter Fehler bei der Bestimmung der Telematik-Id";
		
		return telematikId;
	}
	
	/**
	 * Wurde das Benutzerkonto geändert?
	 * 
	 * @return <tt>true</tt> wenn ja, sonst <tt>false</tt>
	 */
	public boolean isModified()
	{
		// Meaningful after showComponents has returned, since only SaveAction sets it to true
		// before disposing.
		return modified;
	}
	
	/**
	 * Maskiert Anführungszeichen für ein M-Stringliteral
	 */
	private static String escapeMumps(String text)
	{
		// Doubles each quote so the text stays inside the M string literal; for example, a"b
		// becomes a""b, which the command then wraps as "a""b". Null is returned unchanged.
		return text == null ? null : text.replace("\"", "\"\"");
	}
	
	/**
	 * Closes the dialog without writing anything.
	 */
	private class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			putValue(Action.NAME, "Abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SHORT_DESCRIPTION, "Eingabe abbrechen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			dispose();
		}
		
		/**
		 * Field initializers run before the constructor body, so icon is already loaded when
		 * putValue uses it.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
	}
	
	private class SaveAction extends AbstractAction
	{
		public SaveAction()
		{
			putValue(Action.NAME, "Speichern");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Informationen zum Benutzerkonto speichern");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Brich ab, falls kein Benutzerkonto übergeben wurde:
			if(account == null)
				return;
			
			/* Telematik-Id, ICCSN, Konnektor-Seriennummer und Konnektor-Hersteller in der HTE ablegen.
			 */
			int index = account.getIndex();
			// TODO noch prüfen, falls sich Eingabefelder geändert haben
			try
			{
				// Example: with index 3 and the text 1-ab, this builds S
				// ^PRM("TI","KIM","account",3,"telematikId")="1-ab". Each field is a separate
				// command, so if a later command throws, the earlier values are already stored.
				String cmd = "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"telematikId\")=\"" +
						escapeMumps(txfTelematikId.getText()) + "\"";
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
				
				cmd = "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"iccsn\")=\"" +
						escapeMumps(txfIccsn.getText()) + "\"";
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
				
				cmd = "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"konnektorSerial\")=\"" +
						escapeMumps(txfKonnektorSerial.getText()) + "\"";
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
				
				cmd = "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"konnektorManu\")=\"" +
						escapeMumps(txfKonnektorManu.getText()) + "\"";
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
				
				// The flag is set and the dialog closed only after all four commands have
				// succeeded.
				modified = true;
				dispose();
			}
			catch(RemoteException | MumpsExecuteException ex)
			{
				// On failure, the error is logged as SEVERE and shown, and the dialog stays open
				// so the user can save again.
				String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
				logger.log(Level.SEVERE, message);
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2,
						KIM.pluginName, "Benutzerkonten", message);
			}
		}
		
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
	}
	
	private class TelematikAction extends AbstractAction
	{
		public TelematikAction()
		{
			putValue(Action.NAME, "Telematik-Id bestimmen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
			putValue(Action.SHORT_DESCRIPTION, "Telematik-Id aus SMC-B lesen");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Telematik-Id bestimmen
			String telematikId = determineTelematikId(account, false);
			if(telematikId == null || telematikId.startsWith("ERROR&&"))
			{
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2,
						KIM.pluginName, "Benutzerkonten", telematikId.split("ERROR&&")[1]);
				
				return;
			}
			else if(!telematikId.startsWith("ID&&"))
			{
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2,
						KIM.pluginName, "Benutzerkonten", telematikId);
				return;
			}
			
			// Strips the prefix; for example, "ID&&1-2345" becomes "1-2345". The in-memory account
			// is updated here, but the database gets the value only when Speichern writes the
			// field.
			telematikId = telematikId.split("ID&&")[1];
			account.setTelematikId(telematikId);
			txfTelematikId.setText(telematikId);
		}
		
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
	}
	
	private EVAClientInterface evaClient;
	private Logger logger;
	private Account account;
	/**
	 * Created in showComponents; these are the only fields whose text SaveAction writes.
	 */
	private JTextField txfTelematikId, txfIccsn, txfKonnektorSerial, txfKonnektorManu;
	private boolean modified;
}
