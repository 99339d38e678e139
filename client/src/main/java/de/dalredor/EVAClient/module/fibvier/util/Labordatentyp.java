/*
 * Describes one lab data type: its id, short and long name, dimension, qc string, a ranking used
 * for sorting, and per-sex norm, deviation and false-value strings. setNormwerte fills the per-sex
 * arrays from one '$&'-separated string. The getters read these arrays back and fall back from the
 * female entry to the male one when the female one is null or empty. Instances sort by rfa through
 * compareTo, while equality stays object identity.
 */
package de.dalredor.EVAClient.module.fibvier.util;

public class Labordatentyp implements Comparable<Labordatentyp> {

	public enum Geschlecht {
		Maennlich, Weiblich
	}

	public enum Abweichung {
		Plus1, Plus2, Plus3, Minus1, Minus2, Minus3
	}

	private String id = null;
	private String bezeichnung = null;
	private String langBezeichnung = null;
	private String dimension = null;
	private String qc = null;

	/**
	 * Die Ranking-Nummer definiert die Sortierreihenfolge. Je kleiner die Zahl,
	 * desto weiter vorne steht der Wert.
	 */
	private int rfa = Integer.MAX_VALUE;

	/* Spalte 1 für Männer, Spalte 18 für Frauen */
	private final String[] normwert = new String[2];

	/* Spalte 8 für Männer, Spalte 16 für Frauen */
	private final String[] falscherWertPositiv = new String[2];

	/* Spalte 9 für Männer, Spalte 17 für Frauen */
	private final String[] falscherWertNegativ = new String[2];

	/* Spalten 2 bis 7 für Männer, Spalten 10 bis 15 für Frauen */
	private final String[][] abweichung = new String[2][6];

	/**
	 * Only the id is set. The names, dimension and qc stay null, rfa stays Integer.MAX_VALUE, and
	 * every norm slot stays null until setNormwerte fills it.
	 */
	public Labordatentyp(String id) {
		setId(id);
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
		// Appends the long name in parentheses only when it is non-empty and differs from the
		// short name ignoring case: 'X' with 'Y' gives 'X (Y)', while 'X' with 'x' gives 'X'.
		String retVal = bezeichnung;
		if (langBezeichnung != null && !langBezeichnung.isEmpty()
				&& !langBezeichnung.toLowerCase().equals(bezeichnung.toLowerCase())) {
			retVal += " (" + langBezeichnung + ")";
		}
		return retVal;
	}

	/**
	 * Splits on the literal '$&', where the regex escapes '$', and stores 1-based field n by the
	 * column layout described at the arrays. Fields past 18 are ignored, missing fields leave
	 * their slots unchanged, and null input changes nothing. Because String.split drops trailing
	 * empty strings, empty trailing fields also keep the old values.
	 */
	public void setNormwerte(String valueFromSubindizes) {
		if (valueFromSubindizes != null) {
			Geschlecht geschlecht;

			String values[] = valueFromSubindizes.split("\\$&");

			for (int i = 0; i < values.length; i++) {
				// The sex depends on position alone: fields 1 to 9 count as male, and every later
				// field, field 18 included, counts as female.
				switch (i + 1) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					geschlecht = Geschlecht.Maennlich;
					break;
				default:
					geschlecht = Geschlecht.Weiblich;
					break;
				}

				// The input order is Plus1, Minus1, Plus2, Minus2, Plus3, Minus3, which differs
				// from the Abweichung declaration order, so the slot comes from the enum ordinal
				// and not from the position. For example, field 3 lands in abweichung[0][3], which
				// is Maennlich and Minus1.
				switch (i + 1) {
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
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns the female value if it is set and non-empty, otherwise the male one. A male request
	 * never falls back, so it returns null until setNormwerte has filled that slot.
	 */
	public String getNormwert(Geschlecht geschlecht) {
		String value = null;
		value = normwert[geschlecht.ordinal()];
		if ((value == null || value.isEmpty()) && geschlecht == Geschlecht.Weiblich) {
			value = normwert[Geschlecht.Maennlich.ordinal()];
		}

		return value;
	}

	/**
	 * Same female-to-male fallback as getNormwert.
	 */
	public String getFalscherWertPositiv(Geschlecht geschlecht) {
		String value = null;
		value = falscherWertPositiv[geschlecht.ordinal()];
		if ((value == null || value.isEmpty()) && geschlecht == Geschlecht.Weiblich) {
			value = falscherWertPositiv[Geschlecht.Maennlich.ordinal()];
		}
		return value;
	}

	public String getFalscherWertNegativ(Geschlecht geschlecht) {
		String value = null;
		value = falscherWertNegativ[geschlecht.ordinal()];
		if ((value == null || value.isEmpty()) && geschlecht == Geschlecht.Weiblich) {
			value = falscherWertNegativ[Geschlecht.Maennlich.ordinal()];
		}
		return value;
	}

	/**
	 * Indexes by both enum ordinals, with the same female-to-male fallback.
	 */
	public String getAbweichung(Geschlecht geschlecht, Abweichung abweichung) {
		String value = null;
		value = this.abweichung[geschlecht.ordinal()][abweichung.ordinal()];
		if ((value == null || value.isEmpty()) && geschlecht == Geschlecht.Weiblich) {
			value = this.abweichung[Geschlecht.Maennlich.ordinal()][abweichung.ordinal()];
		}
		return value;
	}

	/**
	 * Orders by rfa ascending, so lower numbers come first and types whose rfa was never set
	 * (Integer.MAX_VALUE) come last. Comparing instead of subtracting keeps MAX_VALUE from
	 * overflowing. Equal rfa gives 0, so sorted maps and sets treat two types with the same rfa as
	 * one key.
	 */
	@Override
	public int compareTo(Labordatentyp o) {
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
		// Identity comparison inherited from Object: two instances with the same id are not equal,
		// although compareTo may return 0 for them.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
