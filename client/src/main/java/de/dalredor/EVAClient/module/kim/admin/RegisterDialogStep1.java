/*
 * Shows a modal form that gathers the first set of registration values for an Account and writes
 * them into that account only when the user confirms with Weiter. The constructor sets only the
 * parent frame, the modality and the title. showComponents reads lookup data from static
 * AccountOverviewDialog methods, builds and lays out the fields, and then shows the dialog.
 * Because the dialog is modal, showComponents returns only after the dialog is disposed. Callers
 * then ask isConfirmed whether the account was changed. Any failed check shows an EvaOkDialog
 * message and leaves the form open for correction.
 */
package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class RegisterDialogStep1 extends JDialog
{
	/**
	 * Reset to false at the start of showComponents and set to true only after every check has
	 * passed and the account setters have run; Esc, Abbrechen and closing the window all leave it
	 * false.
	 */
	private boolean confirmed;
	
	public RegisterDialogStep1(boolean isDgnAccount)
	{
		// Modal, so setVisible(true) at the end of showComponents blocks until one of the
		// dispose() calls runs.
		super(KIM.evaClient.getMainFrame(), true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		if(isDgnAccount)
			setTitle("Benutzerkonto bei DGN anlegen: Schritt 1");
		else
			setTitle("Nicht-DGN-Benutzerkonto einrichten: Schritt 1");
	}

	@SuppressWarnings("serial")
	public void showComponents(Account account)
	{
		// Without an account there is nothing to fill, so the method returns before any component
		// is built and the dialog is never shown.
		if(account == null)
		{
    		EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM", "Benutzerkonto erstellen", "Index des Benutzerkontos für Datenbankeintrag konnte nicht bestimmt werden.");
    		return;
		}
		String konnektorSerialDB = AccountOverviewDialog.readKonnektorSerialNumber();
		// The database serial is needed to prefill the serial field; a null value or one starting
		// with ERROR aborts before the layout is built.
		if(konnektorSerialDB == null || konnektorSerialDB.startsWith("ERROR"))
		{
    		EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM", "Benutzerkonto erstellen",
    				"Beim Lesen der Seriennummer des TI-Konnektors aus der Datenbank ist ein Fehler aufgetreten.");
    		return;
		}

		confirmed = false;
		float skalierung = KIM.evaClient.getFontSizeFactor();

		// Every base size is scaled by the font factor; for example, a factor of 1.2 turns 250x30
		// into 300x36.
		Dimension inputDimension = new Dimension((int)(250f * skalierung), (int)(30f * skalierung));
		JLabel lblClientSystemId = new JLabel("Clientsystem-Id");
		lblClientSystemId.setPreferredSize(inputDimension);
		JTextField txfClientSystemId = new JTextField("EVA");
		txfClientSystemId.setPreferredSize(inputDimension);

		JLabel lblWorkplaceId = new JLabel("Arbeitsplatz-Id:");
		ListExComboBox cmbWorkplaceId = new ListExComboBox();
		cmbWorkplaceId.setEditable(true);
		// The blank first entry allows an empty choice, which the Weiter checks reject; because
		// the box is editable, a workplace id not in the list can also be typed in.
		cmbWorkplaceId.addItem("");
		cmbWorkplaceId.addItem("KIM-CM");
		for(Integer eio:AccountOverviewDialog.getListEIO())
			cmbWorkplaceId.addItem(eio.toString());
		cmbWorkplaceId.setSelectedItem("KIM-CM");
		cmbWorkplaceId.setMinimumSize(inputDimension);

		JLabel lblMandantId = new JLabel("Mandanten-Id:");
		String accountMandantId = account.getMandantId();
		ListExComboBox cmbMandantId = new ListExComboBox();
		cmbMandantId.setMinimumSize(inputDimension);
		cmbMandantId.addItem("");
		for(String mandant:AccountOverviewDialog.getListAllMandantIds())
			cmbMandantId.addItem(mandant);
		// With exactly one mandant, index 1 selects it, since index 0 holds the blank entry;
		// otherwise the account's own mandant is preselected if it has one.
		if(AccountOverviewDialog.getListAllMandantIds().size() == 1)
			cmbMandantId.setSelectedIndex(1);
		else if(accountMandantId != null && !accountMandantId.isEmpty())
			cmbMandantId.setSelectedItem(accountMandantId);
		cmbMandantId.setMinimumSize(inputDimension);

		JLabel lblKonnektorSerialNumber = new JLabel("Seriennummer des TI-Konnektors:");
		String accountKonnektorSerial = account.getKonnektorSerial();
		JTextField txfKonnektorSerialNumber;
		// A serial already stored on the account takes precedence over the database value.
		if(accountKonnektorSerial != null && !accountKonnektorSerial.isEmpty())
			txfKonnektorSerialNumber = new JTextField(accountKonnektorSerial);
		else
			txfKonnektorSerialNumber = new JTextField(konnektorSerialDB); // vorbefüllen mit dem Datenbankwert
		txfKonnektorSerialNumber.setMinimumSize(inputDimension);

		JLabel lblKonnektorManu = new JLabel("Hersteller des TI-Konnektors:");
		JComboBox cmbKonnektorManu = new JComboBox<String>(new String[] { "Secunet", "RISE", "CGM" });
		String konnektorManu = account.getKonnektorManufacturer();
		// For this non-editable JComboBox, a stored name that is not one of the three items leaves
		// the initial selection, the first item, in place.
		if(konnektorManu != null && !konnektorManu.isEmpty())
			cmbKonnektorManu.setSelectedItem(konnektorManu);
		else
			cmbKonnektorManu.setSelectedItem("Secunet");

		// Esc - Button
		JRootPane root = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes Esc close the dialog whichever field has focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		JPanel formPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();
		formPanel.setLayout(gridBag);
		int borderwidth = (int)(5f *skalierung);
		EmptyBorder eb = new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth);
		formPanel.setBorder(eb);
		int inset = (int)(2f * skalierung);
		// One constraints object is reused for every cell; the post-increment on each value cell
		// moves the next label to the following row, giving the order workplace, mandant, client
		// system, serial, manufacturer.
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(inset, inset, inset, inset);
		constr.weightx = 1.0d;
		constr.fill = GridBagConstraints.BOTH;
		int row = 0;
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblWorkplaceId, constr);
		formPanel.add(lblWorkplaceId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbWorkplaceId, constr);
		formPanel.add(cmbWorkplaceId, constr);
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblMandantId, constr);
		formPanel.add(lblMandantId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbMandantId, constr);
		formPanel.add(cmbMandantId, constr);
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblClientSystemId, constr);
		formPanel.add(lblClientSystemId, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfClientSystemId, constr);
		formPanel.add(txfClientSystemId, constr);
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblKonnektorSerialNumber, constr);
		formPanel.add(lblKonnektorSerialNumber, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(txfKonnektorSerialNumber, constr);
		formPanel.add(txfKonnektorSerialNumber, constr);
		constr.gridx = 0;
		constr.gridy = row;
		gridBag.setConstraints(lblKonnektorManu, constr);
		formPanel.add(lblKonnektorManu, constr);
		constr.gridx = 1;
		constr.gridy = row++;
		gridBag.setConstraints(cmbKonnektorManu, constr);
		formPanel.add(cmbKonnektorManu, constr);

		// Buttons
		JButton btnWeiter = new JButton("Weiter", Icons.getSmallImageIcon("actions", "go-next"));
		JButton btnAbbrechen = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnWeiter);
		buttonPanel.add(btnAbbrechen);

		// Listeners
		btnAbbrechen.addActionListener(action -> dispose()); // Btn-Cancel Listener Lambda
		// Pressing Enter while Abbrechen has focus cancels, the same as a click.
		btnAbbrechen.getInputMap().put(KeyStroke.getKeyStroke((KeyEvent.VK_ENTER), 0), "ENTER");
		btnAbbrechen.getActionMap().put("ENTER", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		
		btnWeiter.addActionListener(action -> // Btn-OK Listener Lambda
				{
					// The checks run in order and stop at the first failure. The serial is passed
					// to insertKonnektorSerialNumber before the client system, workplace and
					// mandant checks, so that call has already run even if one of those later
					// checks fails.
					String konnektorSerialNumber = txfKonnektorSerialNumber.getText().trim();
					if(konnektorSerialNumber.isEmpty())
					{
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, 
								"KIM", "Benutzerkonto registrieren", "Bitte geben Sie eine gültige Seriennummer des TI-Konnektors ein.");
						return;
					}
					Object konnektorManuObject = cmbKonnektorManu.getSelectedItem();
					if(konnektorManuObject == null || konnektorManuObject.toString().isEmpty())
					{
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM",
								"Benutzerkonto registrieren", "Bitte wählen Sie den Hersteller des TI-Konnektors aus.");
						return;
					}
					String insertSerial = AccountOverviewDialog.insertKonnektorSerialNumber(konnektorSerialNumber);
					// An error result has the form "ERROR&&" followed by the message; the text
					// after the marker is shown to the user.
					if(insertSerial.startsWith("ERROR&&"))
					{
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM",
								"Seriennummer des Konnektors", insertSerial.split("ERROR&&")[1]);
						return;
					}

					String clientSystemId = txfClientSystemId.getText().trim();
					if(clientSystemId.isEmpty())
					{
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM",
								"Benutzerkonto registrieren", "Bitte geben Sie eine gültige ClientSystemId ein.");
						return;
					}
					Object workplaceObject = cmbWorkplaceId.getSelectedItem();
					if(workplaceObject == null || workplaceObject.toString().isEmpty())
					{
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM",
								"Benutzerkonto registrieren", "Bitte geben Sie eine gültige Arbeitsplatznummer ein.");
						return;
					}
					Object mandantObject = cmbMandantId.getSelectedItem();
					if(mandantObject == null || mandantObject.toString().isEmpty())
					{
						EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, (Point)null, 0, "KIM",
								"Benutzerkonto registrieren", "Bitte geben Sie eine gültige Mandanten-Id ein.");
						return;
					}
					
					// The account is changed only here, after all checks pass, so cancelling or
					// failing a check leaves it untouched.
					account.setClientSystemId(clientSystemId);
					account.setWorkplaceId(workplaceObject.toString());
					account.setMandantId(mandantObject.toString());
					account.setKonnektorSerial(konnektorSerialNumber);
					account.setKonnektorManufacturer(konnektorManuObject.toString());
					confirmed = true;
					dispose();
				});
		btnWeiter.getInputMap().put(KeyStroke.getKeyStroke((KeyEvent.VK_ENTER), 0), "ENTER");
		btnWeiter.getActionMap().put("ENTER", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Enter on the focused Weiter button runs the first registered action listener,
				// the lambda above, so a key press and a click go through the same checks.
				btnWeiter.getActionListeners()[0].actionPerformed(e);
			}
		});
		
		setLayout(new BorderLayout());
		add(formPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		// pack sizes the dialog from the components' preferred sizes before it is centred on the
		// main frame.
		pack();
		setLocationRelativeTo(KIM.evaClient.getMainFrame());
		setVisible(true);
	}
	
	/**
	 * Meaningful only after showComponents has returned, that is, once the modal dialog has
	 * closed.
	 */
	public boolean isConfirmed()
	{
		return confirmed;
	}
}
