package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JComboBox;

/**
 * Prüft die Adressaten nach welchem Arzt gefragt werden soll
 */
public class CheckAddresseeDialog {

	/**
	 * Prüft die Adressaten nach welchem Arzt gefragt werden soll
	 * 
	 * @param evaClient
	 * @param parent
	 * @param ueberweisendeAerzte Arrays mit den Ärzten, an die überwiesen wird
	 * @param ausgewaehlterArzt Standard Arzt
	 * @return ermittelter Index, Wenn nicht gesetzt -1
	 */
	public static int getFinalAddresseeSelection(final EVAClientInterface evaClient, final Component parent,
			final String[] ueberweisendeAerzte, final String ausgewaehlterArzt) {

		// Returns -1 when there are fewer than two doctors, the parameter is unset, or the query
		// fails. Returns -2 when the dialog returns nothing. Otherwise returns the chosen index.
		int addressatIndex = -1;

		if (ueberweisendeAerzte.length > 1) {
			try {
				final String cmd = "W $D(^PRM(\"BR\",\"CHECKUE\"))";
				final String dbAnswer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
				// $D is 1 only for a node without subnodes. A node with subnodes gives 10 or 11
				// and skips the dialog.
				if ("1".equals(dbAnswer)) {

					final ComboBoxDialog dialog = new ComboBoxDialog(evaClient);

					final JComboBox<String> ueberweiserBox = new JComboBox<String>(ueberweisendeAerzte);
					ueberweiserBox.setSelectedItem(ausgewaehlterArzt);

					final Object addressat = dialog.showDialog(parent, parent.getLocation(), ueberweiserBox,
							"Der Patient hat mehrere Überweisungsscheine.", "",
							"Bitte stellen Sie sicher, dass der richtige Adressat ausgewählt ist:");
					if (addressat != null) {
						ueberweiserBox.setSelectedItem(addressat.toString());
						addressatIndex = ueberweiserBox.getSelectedIndex();
					} else {
						addressatIndex = -2; // no selection
					}
				}
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.SEVERE, "Weiterer Parameter 16 -> 27 konnte nicht abgerufen werden", ex);
			}
		}

		return addressatIndex;
	}

}
