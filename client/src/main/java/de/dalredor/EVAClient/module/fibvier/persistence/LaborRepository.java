/*
 * Static helpers, held in an interface, that read the current patient's lab values and the lab
 * type definitions from MUMPS globals through the connector in FIBVier. The two value getters
 * share readLabor and differ only in which $&-separated part they keep. Connector failures are
 * logged rather than thrown, so callers get whatever was collected, possibly an empty map or list.
 */
package de.dalredor.EVAClient.module.fibvier.persistence;

import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Liest die Labordaten des aktuellen Patienten und die Labordatentypen so, wie das Labor-Plugin sie
 * liest: ^LABOR(pat,yyMMdd,spalte)="Wert$&Abweichung$&Normwert" und
 * ^LABORPRM("BEZ"/"LBEZ"/"DIM"/"NORM"/"RFA"/"QC",spalte).
 */
public interface LaborRepository {

	/**
	 * @return je Datum die Werte je Spalte; Einträge ohne Wert fehlen
	 */
	public static TreeMap<Date, TreeMap<String, String>> getAllLabordaten() {
		return readLabor(0);
	}

	/**
	 * @return je Datum die Abweichungskennzeichen je Spalte (nur bei vorhandenem Wert)
	 */
	public static TreeMap<Date, TreeMap<String, String>> getAllLabordatenAbweichungen() {
		return readLabor(1);
	}

	/**
	 * piece selects the $&-separated part to keep: 0 for the value, 1 for the deviation.
	 */
	private static TreeMap<Date, TreeMap<String, String>> readLabor(int piece) {
		TreeMap<Date, TreeMap<String, String>> result = new TreeMap<>();
		SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");
		try {
			Globals globals = FIBVier.evaConnector.getGlobals(FIBVier.evaClient.getUCI(), "LABOR", 2,
					new String[] { Long.toString(FIBVier.evaClient.getPatientID()) });
			for (Global g : globals.getGlobals()) {
				String[] indizes = g.getIndizes();
				// The code treats indizes[0] as the yyMMdd date and indizes[1] as the column;
				// entries with fewer indices are skipped.
				if (indizes.length > 1) {
					String[] values = g.getValue().split("\\$&");
					// An entry counts only if its value part is non-blank, even when reading
					// deviations. split drops trailing empty parts, so "5.2$&$&3-7" yields an
					// empty deviation at piece 1, while "5.2$&$&" splits to just ["5.2"] and is
					// skipped for piece 1.
					if (values.length > piece && !values[0].trim().isEmpty()) {
						try {
							// A later entry for the same date and column overwrites the earlier
							// one; an unparseable date skips only that entry.
							result.computeIfAbsent(sf.parse(indizes[0]), d -> new TreeMap<>()).put(indizes[1], values[piece]);
						} catch (ParseException e) {
							FIBVier.logger.log(Level.WARNING, "Ungültiges Labordatum \"" + indizes[0] + "\"", e);
						}
					}
				}
			}
		} catch (RemoteException | MumpsExecuteException e) {
			FIBVier.logger.log(Level.SEVERE, "Labordaten konnten nicht gelesen werden.", e);
		}
		return result;
	}

	/**
	 * @return alle Labordatentypen mit Bezeichnung, nach RFA sortiert
	 */
	public static ArrayList<Labordatentyp> fillLaborDatentypen() {
		ArrayList<Labordatentyp> result = new ArrayList<>();
		try {
			TreeMap<String, Globals> globals = new TreeMap<>();
			for (String index : new String[] { "BEZ", "LBEZ", "DIM", "NORM", "RFA", "QC" }) {
				globals.put(index, FIBVier.evaConnector.getGlobals(FIBVier.evaClient.getUCI(), "LABORPRM", 1, new String[] { index }));
			}
			// Types with a missing or non-numeric RFA get distinct fallback numbers counting down:
			// the first such type gets 2147483647, the next 2147483646.
			int nextRFA = Integer.MAX_VALUE;
			// The code creates one type per BEZ entry; the other five subtrees only add attributes
			// to columns that have a BEZ.
			for (Global g : globals.get("BEZ").getGlobals()) {
				if (g.getIndizes().length > 0) {
					String spalte = g.getIndizes()[0];
					Labordatentyp ldt = new Labordatentyp(spalte);
					ldt.setBezeichnung(g.getValue());
					ldt.setLangBezeichnung(globals.get("LBEZ").getValueFromSubindizes(spalte));
					ldt.setDimension(globals.get("DIM").getValueFromSubindizes(spalte));
					ldt.setQc(globals.get("QC").getValueFromSubindizes(spalte));
					try {
						ldt.setRfa(Integer.parseInt(globals.get("RFA").getValueFromSubindizes(spalte)));
					} catch (NumberFormatException e) {
						ldt.setRfa(nextRFA--);
					}
					ldt.setNormwerte(globals.get("NORM").getValueFromSubindizes(spalte));
					result.add(ldt);
				}
			}
			// Sorted by Labordatentyp's natural order.
			Collections.sort(result);
		} catch (RemoteException | MumpsExecuteException e) {
			FIBVier.logger.log(Level.SEVERE, "Labordatentypen konnten nicht gelesen werden.", e);
		}
		return result;
	}
}
