/*
 * Modal dialog for editing one message template: the name is shown read-only, the recipient is
 * optional and switched on by a checkbox, and the message text is free. The constructor builds the
 * form and calls init, which copies the template into the fields, makes the dialog modal and packs
 * it. OK runs save, which writes the fields back into the template, shortens the text to the
 * allowed weighted length and stores the template through the connector with the client's UCI. The
 * dialog closes only if that succeeds, and Cancel closes it without touching the template.
 */
package de.dalredor.EVAClient.module.mess;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

public class EditMessVorlage extends JDialog
{

	private final JTextField		textField;
	private JCheckBox				chckbxEmpfaenger;
	private JTextField				txtFldEmpfaenger;
	private final MessVorlage		vorlage;
	private final JTextPane			txtPaneNachricht;
	private final EVAConnector	evaConnector;
	private EVAClientInterface		evaClient;

	/**
	 * Create the dialog.
	 */
	public EditMessVorlage(Component parent, MessVorlage vorlage, EVAConnector evaConnector, EVAClientInterface evaClient)
	{
		setTitle("Vorlage bearbeiten");
		this.evaConnector = evaConnector;
		this.evaClient = evaClient;
		this.vorlage = vorlage;
		getContentPane().setLayout(new MigLayout("", "[][grow]", "[][][grow]"));

		JLabel lblBezeichnung = new JLabel("Bezeichnung:");
		getContentPane().add(lblBezeichnung, "cell 0 0,alignx right");

		textField = new JTextField();
		// The field is disabled so the template's identifier can be seen but not changed.
		textField.setEnabled(false);
		getContentPane().add(textField, "cell 1 0,growx");
		textField.setColumns(10);

		chckbxEmpfaenger = new JCheckBox("Empfänger:");
		// The recipient field is assigned further down, but this listener only runs on a click,
		// after the constructor has finished.
		chckbxEmpfaenger.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				txtFldEmpfaenger.setEnabled(chckbxEmpfaenger.isSelected());
			}
		});
		getContentPane().add(chckbxEmpfaenger, "cell 0 1,alignx right");

		txtFldEmpfaenger = new JTextField();
		getContentPane().add(txtFldEmpfaenger, "cell 1 1,growx");
		txtFldEmpfaenger.setColumns(10);

		JLabel lblNachricht = new JLabel("Nachricht:");
		getContentPane().add(lblNachricht, "cell 0 2,alignx right");

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setMinimumSize(new Dimension(200, 100));
		getContentPane().add(scrollPane, "cell 1 2,grow");

		txtPaneNachricht = new JTextPane();
		scrollPane.setViewportView(txtPaneNachricht);

		JPanel panel = new JPanel();
		getContentPane().add(panel, "south");

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// dispose comes after save, so a failed save leaves the dialog open with the
					// user's input for another try.
					save();
					dispose();
				}
				catch (RemoteException e1)
				{
					EditMessVorlage.this.evaClient.getLogger().log(Level.SEVERE, "Fehler beim Speichern der Nachrichten-Vorlage", e1);
					JOptionPane.showMessageDialog(EditMessVorlage.this,
						"Es ist ein Fehler beim Speichern der Nachrichten-Vorlage aufgetreten, Details finden Sie im Logbuch",
						"Fehler aufgetreten!",
						JOptionPane.ERROR_MESSAGE);
				}
				catch (MumpsExecuteException e1)
				{
					EditMessVorlage.this.evaClient.getLogger().log(Level.SEVERE, "Fehler beim Speichern der Nachrichten-Vorlage", e1);
					JOptionPane.showMessageDialog(EditMessVorlage.this,
						"Es ist ein Fehler beim Speichern der Nachrichten-Vorlage aufgetreten, Details finden Sie im Logbuch",
						"Fehler aufgetreten!",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		panel.add(btnOk);

		JButton btnAbbrechen = new JButton("Abbrechen");
		btnAbbrechen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		panel.add(btnAbbrechen);

		// init must run after every field exists, because it fills them and packs the dialog.
		// Centring on the parent comes last so it uses the packed size.
		init();
		setLocationRelativeTo(parent);
	}

	private void init()
	{
		textField.setText(vorlage.getIdentifier());
		// A null recipient means no recipient, so the checkbox is cleared and the field disabled.
		// Any non-null value, even an empty one, selects the checkbox.
		if (vorlage.getEmpfaenger() != null)
		{
			chckbxEmpfaenger.setSelected(true);
			txtFldEmpfaenger.setText(vorlage.getEmpfaenger());
			txtFldEmpfaenger.setEnabled(true);
		}
		else
		{
			txtFldEmpfaenger.setText("");
			txtFldEmpfaenger.setEnabled(false);
			chckbxEmpfaenger.setSelected(false);
		}

		if (vorlage.getNachricht() != null)
		{
			txtPaneNachricht.setText(vorlage.getNachricht());
		}
		else
		{
			txtPaneNachricht.setText("");
		}
		setModal(true);
		pack();
	}

	protected void save() throws RemoteException, MumpsExecuteException
	{
		// An unchecked box stores null, which init turns back into a cleared checkbox. A checked
		// box stores the field text even when it is empty.
		if (chckbxEmpfaenger.isSelected())
		{
			vorlage.setEmpfaenger(txtFldEmpfaenger.getText());
		}
		else
		{
			vorlage.setEmpfaenger(null);
		}

		String origTxt = txtPaneNachricht.getText();
		String validTxt = makeValidString(origTxt, 1000);
		// The strings also differ when only tabs were expanded. In that case the pane shows the
		// expanded text without the warning.
		if (!origTxt.equals(validTxt))
		{
			txtPaneNachricht.setText(validTxt);
			// The warning appears only when text was actually cut, not when tabs were only
			// widened. For example, a short text with one tab is stored widened without a message.
			if (!origTxt.replace("\t", "    ").equals(validTxt))
			{
				JOptionPane.showMessageDialog(this,
					"Sie haben die maximale Nachrichtenlänge von 1000 Zeichen überschritten, die Nachricht wurde entsprechend gekürzt",
					"Maximale Nachrichtenlänge überschritten",
					JOptionPane.WARNING_MESSAGE);
			}
		}

		// The text is read back from the pane, so the shortened or tab-expanded version is what
		// gets stored.
		vorlage.setNachricht(txtPaneNachricht.getText());

		vorlage.save(evaConnector, evaClient.getUCI());
	}

	/**
	 * Replaces tabs with four spaces, then cuts to maxLength using a weighted count: a newline
	 * counts 12 and any other character 1. Example with maxLength 1000: 1001 plain characters
	 * overflow at i = 1000, shorten becomes 1000, and 1000 characters are kept.
	 */
	private static String makeValidString(String msg, int maxLength)
	{
		int mumpsLength = 0;
		int shorten = -1;

		msg = msg.replace("\t", "    "); // TABs durch 4 Spaces ersetzen

		for (int i = 0; i < msg.length(); i++)
		{
			if (msg.charAt(i) == '\n')
			{
				// ein Zeilenumbruch zählt als 12 Zeichen
				mumpsLength += 12;
			}
			else
			{
				mumpsLength++;
			}
			// i is the index of the first character that pushes the weight over the limit, and
			// that character and everything after it are cut. Example: 988 plain characters
			// followed by a newline weigh 1000 and are kept whole. With 989 plain characters
			// before the newline, the newline reaches 1001, and it is dropped.
			if (mumpsLength > maxLength)
			{
				shorten = i;
				break;
			}
		}
		// A shorten of 0 would mean the first character alone is too heavy; in that case nothing
		// is cut. A value of -1 means the whole text fits.
		if (shorten > 0)
		{
			msg = msg.substring(0, shorten);
		}

		return msg;
	}
}
