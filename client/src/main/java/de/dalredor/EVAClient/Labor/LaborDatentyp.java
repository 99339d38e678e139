/*
 * Describes one kind of lab value: short and long name, unit, qc, the sort key rfa, and per-sex
 * reference data. That data is a normal value, a false-positive and a false-negative value, and
 * six deviation entries, all filled from one "$&"-separated string by setNormwerte. For a female
 * lookup, each reference getter falls back to the male entry when the female one is null or empty.
 * Instances sort by rfa but compare equal only by identity.
 */
package de.dalredor.EVAClient.Labor;

public class LaborDatentyp implements Comparable<LaborDatentyp> {

	private String bezeichnung = null;

	private String langBezeichnung = null;

	private String dimension = null;

	private String qc = null;

	/**
	 * Defaults to Integer.MAX_VALUE, so types whose rfa was never set sort after all the others.
	 */
	private int rfa = Integer.MAX_VALUE;

	public enum Geschlecht {
		Maennlich,
		Weiblich
	}

	public enum Abweichung {
		Plus1,
		Plus2,
		Plus3,
		Minus1,
		Minus2,
		Minus3
	}

	/**
	 * The per-sex arrays are indexed by Geschlecht.ordinal(), where 0 is male and 1 is female. In
	 * abweichung the second index is Abweichung.ordinal(): Plus1 to Plus3 are 0 to 2, and Minus1
	 * to Minus3 are 3 to 5.
	 */
	private final String[] normwert = new String[2];

	private final String[] falscherWertPositiv = new String[2];

	private final String[] falscherWertNegativ = new String[2];

	private final String[][] abweichung = new String[2][6];

	private String id = null;

	/**
	 * Konstruktor
	 */
	public LaborDatentyp(String laborDatentypID) {
		setId(laborDatentypID);
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getLangBezeichnung() {
		return langBezeichnung;
	}

	public void setLangBezeichnung(String langBezeichnung) {
		this.langBezeichnung = langBezeichnung;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getQc() {
		return qc;
	}

	public void setQc(String qc) {
		this.qc = qc;
	}

	public int getRfa() {
		return rfa;
	}

	public void setRfa(int rfa) {
		this.rfa = rfa;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		String retVal = bezeichnung;
		// Compares without regard to case. For example, bezeichnung "Hb" with long name "HB" gives
		// "Hb", while long name "Hämoglobin" gives "Hb (Hämoglobin)".
		if (langBezeichnung != null && !langBezeichnung.isEmpty() && !langBezeichnung.toLowerCase().equals(bezeichnung.toLowerCase())) {
			// Den Langnamen nur dann, wenn er sich von der Bezeichnung unterscheidet.
			retVal += " (" + langBezeichnung + ")";
		}
		return retVal;
	}

	public void setNormwerte(String valueFromSubindizes) {
		if (valueFromSubindizes != null) {
			// "$&" is escaped because split takes a regex. String.split drops trailing empty
			// fields, and any field that is missing leaves the value stored earlier untouched.
			String[] values = valueFromSubindizes.split("\\$\\&");
			for (int i = 0; i < values.length; i++) {
				Geschlecht geschlecht;
				// Positions 1 and 3 to 10 are male; position 2 and positions 11 and up are female.
				// For example, field 2 ends up in abweichung[1][Plus1] and field 10 in
				// abweichung[0][Plus1]. Positions after 18 match no case below and are ignored.
				switch (i + 1) {
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					geschlecht = Geschlecht.Maennlich;
					break;

				default:
					geschlecht = Geschlecht.Weiblich;
				}
				switch (i + 1) {
				// Es gibt 18 Werte (9x weiblich, 9x männlich)

				case 1:
				case 18:
					normwert[geschlecht.ordinal()] = values[i];
					break;

				case 2:
				case 10:
					abweichung[geschlecht.ordinal()][Abweichung.Plus1.ordinal()] = values[i];
					break;

				case 3:
				case 11:
					abweichung[geschlecht.ordinal()][Abweichung.Minus1.ordinal()] = values[i];
					break;

				case 4:
				case 12:
					abweichung[geschlecht.ordinal()][Abweichung.Plus2.ordinal()] = values[i];
					break;

				case 5:
				case 13:
					abweichung[geschlecht.ordinal()][Abweichung.Minus2.ordinal()] = values[i];
					break;

				case 6:
				case 14:
					abweichung[geschlecht.ordinal()][Abweichung.Plus3.ordinal()] = values[i];
					break;

				case 7:
				case 15:
					abweichung[geschlecht.ordinal()][Abweichung.Minus3.ordinal()] = values[i];
					break;

				case 8:
				case 16:
					falscherWertPositiv[geschlecht.ordinal()] = values[i];
					break;

				case 9:
				case 17:
					falscherWertNegativ[geschlecht.ordinal()] = values[i];
					break;

				}
			}
		}
	}

	public String getNormwert(Geschlecht geschlecht) {
		String value = null;
		// The fallback goes one way only. An empty male value stays empty and never borrows the
		// female one.
		value = normwert[geschlecht.ordinal()];
		if (value == null || value.isEmpty()) {
			if (geschlecht == Geschlecht.Weiblich) {
				value = normwert[Geschlecht.Maennlich.ordinal()];
			}
		}
		return value;
	}

	public String getFalscherWertPositiv(Geschlecht geschlecht) {
		String value = null;
		value = falscherWertPositiv[geschlecht.ordinal()];
		if (value == null || value.isEmpty()) {
			if (geschlecht == Geschlecht.Weiblich) {
				value = falscherWertPositiv[Geschlecht.Maennlich.ordinal()];
			}
		}
		return value;
	}

	public String getFalscherWertNegativ(Geschlecht geschlecht) {
		String value = null;
		value = falscherWertNegativ[geschlecht.ordinal()];
		if (value == null || value.isEmpty()) {
			if (geschlecht == Geschlecht.Weiblich) {
				value = falscherWertNegativ[Geschlecht.Maennlich.ordinal()];
			}
		}
		return value;
	}

	public String getAbweichung(Geschlecht geschlecht, Abweichung abweichung) {
		String value = null;
		value = this.abweichung[geschlecht.ordinal()][abweichung.ordinal()];
		if (value == null || value.isEmpty()) {
			if (geschlecht == Geschlecht.Weiblich) {
				value = this.abweichung[Geschlecht.Maennlich.ordinal()][abweichung.ordinal()];
			}
		}
		return value;
	}

	@Override
	public int compareTo(LaborDatentyp o) {
		// Sortiere aufsteigend nach rfa
		if (o.rfa > rfa) {
			return -1;
		} else if (o.rfa < rfa) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality stays identity, so two types with the same rfa compare as 0 yet are not equal.
		// A TreeSet would keep only one of them.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
