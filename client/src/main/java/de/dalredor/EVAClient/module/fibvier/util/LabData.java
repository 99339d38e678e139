/*
 * Loads all lab data, the deviation data and the list of lab data types from LaborRepository once,
 * in the constructor, and hands them out unchanged. The getters return the stored instances
 * themselves, so callers share them and can alter them. Each new LabData reads the repository
 * again.
 */
package de.dalredor.EVAClient.module.fibvier.util;

import de.dalredor.EVAClient.module.fibvier.persistence.LaborRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class LabData {

	private final TreeMap<Date, TreeMap<String, String>> laborDaten;
	private final TreeMap<Date, TreeMap<String, String>> laborDatenAbweichung;
	private final ArrayList<Labordatentyp> laborDatentypen;

	public LabData() {

		laborDaten = LaborRepository.getAllLabordaten();
		laborDatenAbweichung = LaborRepository.getAllLabordatenAbweichungen();
		laborDatentypen = LaborRepository.fillLaborDatentypen();
	}

	public TreeMap<Date, TreeMap<String, String>> getLaborDaten() {
		return laborDaten;
	}

	public TreeMap<Date, TreeMap<String, String>> getLaborDatenAbweichung() {
		return laborDatenAbweichung;
	}

	public ArrayList<Labordatentyp> getLaborDatentypen() {
		return laborDatentypen;
	}

}
