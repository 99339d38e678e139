package de.dalredor.EVAClient.helpers;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Der ePA-Status eines Dokuments (Brief, Archivdokument), wie ihn der Server im Feld "epaStatus"
 * liefert, mit Symbol und Bezeichnung.
 */
public final class EpaStatus {

	private EpaStatus() {
	}

	public enum Status {
		NO_STATUS("", null, "Kein ePA-Dokument"),
		MARKED("marked", "ePAIcon", "Zum Hochladen vorgemerkt"),
		UPLOADED("uploaded", "HakenGruen", "In die ePA hochgeladen"),
		FAILED("failed", "Fehler", "Hochladen fehlgeschlagen"),
		DOWNLOADED("downloaded", "ePAIcon", "Aus der ePA heruntergeladen");

		/** Statuswert → Symbol (leerer Status: kein Symbol) */
		public static final Map<String, ImageIcon> statusToIconMap = new HashMap<>();
		/** Statuswert → Bezeichnung */
		public static final Map<String, String> statusToLabelMap = new HashMap<>();

		static {
			for (Status s : values()) {
				if (s.iconName != null) {
					statusToIconMap.put(s.status, Icons.getSmallImageIcon("epa", s.iconName));
				}
				statusToLabelMap.put(s.status, s.label);
			}
		}

		public final String status;
		private final String iconName;
		private final String label;

		Status(String status, String iconName, String label) {
			this.status = status;
			this.iconName = iconName;
			this.label = label;
		}
	}
}
