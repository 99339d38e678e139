/*
 * Reads the documentation codes from the KZ global, attaches the shared metadata to each, and
 * offers them in AuswahlDialog with a text search over their string form; each row is drawn in the
 * code's own colours. loadDokumentationskuerzel is static, so it needs only a connector and no
 * dialog instance. A read failure is logged, shown as an error message and returns null, like a
 * cancel.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Point;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.JList;

/**
 * Auswahl eines Dokumentationskürzels (^KZ("DIKTAT")), in seinen Farben dargestellt.
 */
public class DokukuerzelDialog {

	/**
	 * One shared instance; the evaClient of the first getInstance call is kept.
	 */
	private static volatile DokukuerzelDialog instance;

	private final EVAClientInterface evaClient;

	public static DokukuerzelDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (DokukuerzelDialog.class) {
				if (instance == null) {
					instance = new DokukuerzelDialog(evaClient);
				}
			}
		}
		return instance;
	}

	public DokukuerzelDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
	}

	/**
	 * Alle Dokumentationskürzel mit Name, Benutzergruppe und Farben; mit nicht leerem
	 * <code>kuerzelFilter</code> nur die genannten.
	 */
	public static List<EVADokumentationskuerzel> loadDokumentationskuerzel(EVAConnector connector, String uci, List<String> kuerzelFilter)
			throws RemoteException, MumpsExecuteException {
		// The metadata subtree is read once and handed to every code instead of being queried per
		// code.
		Globals metadata = connector.getGlobals(uci, "KZ", 2, "DIKTATP");
		List<EVADokumentationskuerzel> list = new ArrayList<>();
		for (Global global : connector.getGlobals(uci, "KZ", 1, "DIKTAT").getGlobals()) {
			// Only first-level nodes become codes; a null or empty filter keeps all of them,
			// otherwise only the listed codes, e.g. filter ["AB"] keeps just node AB.
			if (global.getIndizes().length == 1 && (kuerzelFilter == null || kuerzelFilter.isEmpty() || kuerzelFilter.contains(global.getIndizes()[0]))) {
				EVADokumentationskuerzel dk = new EVADokumentationskuerzel(global.getIndizes()[0], global.getValue());
				dk.initMetadata(metadata);
				list.add(dk);
			}
		}
		return list;
	}

	/**
	 * @return das gewählte Dokumentationskürzel oder null bei Abbruch
	 */
	public EVADokumentationskuerzel showDialog(Component parent, Point location, String preSelectedDokukuerzel, List<String> akzFilter, String infoText) {
		List<EVADokumentationskuerzel> list;
		try {
			// akzFilter is passed on as the code filter.
			list = loadDokumentationskuerzel(evaClient.getEVAConnector(), evaClient.getUCI(), akzFilter);
		} catch (RemoteException | MumpsExecuteException ex) {
			evaClient.getLogger().log(Level.WARNING, "Dokumentationskürzel konnten nicht gelesen werden", ex);
			// Type 2 shows the error icon; the user must acknowledge it before null is returned.
			OkDialog.getInstance(evaClient).showDialog(parent, location, 2, "Dokumentationskürzel", "Fehler", "Die Dokumentationskürzel konnten nicht gelesen werden.");
			return null;
		}
		// Built from the code with an empty name; it selects a row only if
		// EVADokumentationskuerzel.equals treats it as equal to a loaded code.
		EVADokumentationskuerzel preselected = preSelectedDokukuerzel == null ? null : new EVADokumentationskuerzel(preSelectedDokukuerzel, "");
		// The search compares upper-cased text in the German locale, so case does not matter; the
		// empty initial filter shows every code.
		return AuswahlDialog.auswaehlen(evaClient, parent, location, "Dokumentationskürzel", infoText, list, preselected,
				(dk, filter) -> dk.toString().toUpperCase(Locale.GERMAN).contains(filter.toUpperCase(Locale.GERMAN)), "", new CommonListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
						super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						// Selected rows keep the renderer's highlight colours; the code colours
						// apply only to unselected rows.
						if (value instanceof EVADokumentationskuerzel dk && !isSelected) {
							setBackground(dk.getBackgroundColor());
							setForeground(dk.getForegroundColor());
						}
						return this;
					}
				}, null);
	}
}
