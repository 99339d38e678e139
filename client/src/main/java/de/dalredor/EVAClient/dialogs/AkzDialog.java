/*
 * Lists doctor codes from the PRM global under "AZ", optionally drops those whose end day lies
 * before the comparison date, and hands the rest to AuswahlDialog with a search over code and
 * name. Each entry is a two-element array {code, name}, which the filter, the renderer and the
 * preselection all share.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Auswahl eines Arztkennzeichens (^PRM("AZ",AKZ)=Name). Mit Vergleichsdatum fehlen die Ärzte, deren
 * Tätigkeit davor endete (^PRM("AZ",AKZ,"BIS"), $H-Tag).
 */
public class AkzDialog {

	private final EVAClientInterface evaClient;
	/**
	 * Null means no end-day filtering.
	 */
	private Date comparisonDate;

	public AkzDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
	}

	public void setComparisonDate(Date comparisonDate) {
		this.comparisonDate = comparisonDate;
	}

	/**
	 * @return das gewählte Arztkennzeichen oder null bei Abbruch
	 */
	public String showDialog(Component parent, String uci, String preselectedAKZ, String message) {
		List<String[]> aerzte = new ArrayList<>();
		String[] preselected = null;
		try {
			// Day 0 switches the "BIS" check off, since that check requires tag > 0.
			int tag = comparisonDate == null ? 0 : MumpsHelper.getHorologDay(MumpsHelper.getHorolog(comparisonDate));
			for (Global global : evaClient.getEVAConnector().getGlobals(uci, "PRM", 2, "AZ").getGlobals()) {
				String[] subs = global.getIndizes();
				// One-subscript nodes add a doctor; a two-subscript "BIS" node removes that code
				// again when its day is before tag, e.g. BIS 65999 with tag 66000. Removal only
				// affects entries already added, so each code must come before its own BIS node in
				// the returned order.
				if (subs.length == 1 && !subs[0].isEmpty()) {
					aerzte.add(new String[] { subs[0], global.getValue() });
				} else if (subs.length == 2 && "BIS".equals(subs[1]) && tag > 0 && !global.getValue().isEmpty() && Integer.parseInt(global.getValue()) < tag) {
					aerzte.removeIf(arzt -> arzt[0].equals(subs[0]));
				}
			}
		} catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
			// A non-numeric BIS value aborts the whole dialog like a read error and yields null.
			evaClient.getLogger().log(Level.WARNING, "Arztkennzeichen konnten nicht gelesen werden", ex);
			return null;
		}
		// The list's own array is looked up because JList matches the preselection with equals,
		// which for arrays is identity.
		for (String[] arzt : aerzte) {
			if (arzt[0].equals(preselectedAKZ)) {
				preselected = arzt;
			}
		}
		String[] akz = AuswahlDialog.auswaehlen(evaClient, parent, null, "Arztkennzeichen", message, aerzte, preselected,
				(arzt, filter) -> (arzt[0] + " " + arzt[1]).toUpperCase(Locale.GERMAN).contains(filter.toUpperCase(Locale.GERMAN)), "",
				new de.dalredor.EVAClient.helpers.CommonListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
						super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (value instanceof String[] arzt) {
							setText(arzt[0] + "  " + arzt[1]);
						}
						return this;
					}
				}, null);
		// Only the code is returned, not the name.
		return akz == null ? null : akz[0];
	}
}
