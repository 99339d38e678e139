/*
 * Supplies a fixed table of 34 dosage-unit code/label pairs and looks up one pair by its code. The
 * table lives in one static array that getDosageUnits fills on its first call and returns on every
 * call. getDosageUnitFormByCode goes through getDosageUnits, so a lookup also fills the table if
 * needed. Callers all receive the same array instance, so a write into it is seen by every later
 * caller.
 */
package de.dalredor.EVAClient.module.krebsregister.providers;

public class DosageUnitProvider {

	/**
	 * Set to true only after all 34 slots are assigned, so later calls skip the fill and return
	 * the existing array.
	 */
	private static boolean populated = false;
	/**
	 * The length must equal the number of assignments below (indexes 0 to 33); adding an entry
	 * without raising it throws ArrayIndexOutOfBoundsException on the first call.
	 */
	private static final KeyValue[] dosageUnit = new KeyValue[34];

	public static KeyValue[] getDosageUnits() {
		if (!DosageUnitProvider.populated) {
			// Slot 0 is the prompt entry with an empty key, so a lookup by "" returns this entry
			// rather than the fallback.
			DosageUnitProvider.dosageUnit[0] = new KeyValue("", "Bitte wählen");
			DosageUnitProvider.dosageUnit[1] = new KeyValue("#", "Messlöffel");
			DosageUnitProvider.dosageUnit[2] = new KeyValue("0", "Messbecher");
			DosageUnitProvider.dosageUnit[3] = new KeyValue("1", "Stück");
			DosageUnitProvider.dosageUnit[4] = new KeyValue("2", "Pkg.");
			DosageUnitProvider.dosageUnit[5] = new KeyValue("3", "Flasche");
			DosageUnitProvider.dosageUnit[6] = new KeyValue("4", "Beutel");
			DosageUnitProvider.dosageUnit[7] = new KeyValue("5", "Hub");
			DosageUnitProvider.dosageUnit[8] = new KeyValue("6", "Tropfen");
			DosageUnitProvider.dosageUnit[9] = new KeyValue("7", "Teelöffel");
			DosageUnitProvider.dosageUnit[10] = new KeyValue("8", "Esslöffel");
			DosageUnitProvider.dosageUnit[11] = new KeyValue("9", "E");
			DosageUnitProvider.dosageUnit[12] = new KeyValue("a", "Tasse");
			DosageUnitProvider.dosageUnit[13] = new KeyValue("b", "Applikatorfüllung");
			DosageUnitProvider.dosageUnit[14] = new KeyValue("c", "Augenbadewanne");
			DosageUnitProvider.dosageUnit[15] = new KeyValue("d", "Dosierbriefchen");
			DosageUnitProvider.dosageUnit[16] = new KeyValue("e", "Dosierpipette");
			DosageUnitProvider.dosageUnit[17] = new KeyValue("f", "Dosierspritze");
			DosageUnitProvider.dosageUnit[18] = new KeyValue("g", "Einzeldosis");
			DosageUnitProvider.dosageUnit[19] = new KeyValue("h", "Glas");
			DosageUnitProvider.dosageUnit[20] = new KeyValue("i", "Likörglas");
			DosageUnitProvider.dosageUnit[21] = new KeyValue("j", "Messkappe");
			DosageUnitProvider.dosageUnit[22] = new KeyValue("k", "Messschale");
			DosageUnitProvider.dosageUnit[23] = new KeyValue("l", "Mio E");
			DosageUnitProvider.dosageUnit[24] = new KeyValue("m", "Mio lE");
			DosageUnitProvider.dosageUnit[25] = new KeyValue("n", "Pipettenteilstrich");
			DosageUnitProvider.dosageUnit[26] = new KeyValue("o", "Sprühstoß");
			DosageUnitProvider.dosageUnit[27] = new KeyValue("p", "lE");
			DosageUnitProvider.dosageUnit[28] = new KeyValue("q", "cm");
			DosageUnitProvider.dosageUnit[29] = new KeyValue("r", "l");
			DosageUnitProvider.dosageUnit[30] = new KeyValue("s", "ml");
			DosageUnitProvider.dosageUnit[31] = new KeyValue("t", "g");
			DosageUnitProvider.dosageUnit[32] = new KeyValue("u", "kg");
			DosageUnitProvider.dosageUnit[33] = new KeyValue("v", "mg");
			DosageUnitProvider.populated = true;
		}
		return DosageUnitProvider.dosageUnit;
	}

	/**
	 * Scans the table in array order and returns the first pair whose key equals code, e.g. "s"
	 * gives the "ml" entry at index 30. An unknown code yields a new empty pair that is not part
	 * of the table, and a null code throws NullPointerException.
	 */
	public static KeyValue getDosageUnitFormByCode(String code) {
		for (KeyValue kv : getDosageUnits()) {
			if (code.equals(kv.getKey())) {
				return kv;
			}
		}
		return new KeyValue("", "");
	}
}
