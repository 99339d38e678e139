package de.dalredor.EVAClient.MedizinischeDaten;

import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.Geschlecht;
import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.PerzentilenArt;
import de.dalredor.EVAClient.MedizinischeDaten.Normwerte.TimeScala;

import java.util.HashMap;
import java.util.LinkedList;

import javax.naming.directory.InvalidAttributeValueException;

/**
 * stellt eine Tabelle von Daten dar,
 * die aus einer Abszisse und beliebig vielen Ordinaten bestehen.
 * Diese Daten sollen zur Darstellung in einem XYPlot verwendet werden koennen
 */
public class Perzentil {

	/**
	 * The time scale goes through setScala so that both the constructor and later changes use the
	 * same setter.
	 */
	public Perzentil(PerzentilenArt art, Geschlecht geschlecht, TimeScala scala) {
		this.art = art;
		this.geschlecht = geschlecht;
		setScala(scala);
	}

	public PerzentilenArt getArt() {
		return art;
	}

	public void setArt(PerzentilenArt art) {
		this.art = art;
	}

	public Geschlecht getGeschlecht() {
		return geschlecht;
	}

	public void setGeschlecht(Geschlecht geschlecht) {
		this.geschlecht = geschlecht;
	}

	private PerzentilenArt art;
	private Geschlecht geschlecht;
	private TimeScala scala; // Zeitskala, die zur Berechnung der x-Koordinate verwendet werden soll

	/**
	 * gibt die HashMap der x/y Daten fuer einen Prozentpunkt zurueck
	 * 
	 * @param prozentwert    Prozent-Punkt, von dem die x/y Wertetabelle geholt werden soll
	 * @return               HashMap der x/y Werte
	 */
	public HashMap<Double, Double> getValues(int prozentwert) throws InvalidAttributeValueException {
		// Unlike getHashMapForProzentwert, this never creates an entry; an unknown percentile
		// point raises an exception.
		if (prozentpunkt.containsKey(prozentwert)) {
			// Returns the stored map itself, so changes by the caller alter this table.
			return prozentpunkt.get(prozentwert);
		}
		throw new InvalidAttributeValueException("Keine Daten für Prozentpunkt " + prozentwert);
	}


	/**
	 * gibt eine Liste der Prozentpunkte zurueck, die im Perzentile definiert sind
	 *
	 * @return      Liste der Prozentpunkte, die im Perzentile definiert sind
	 */
	public LinkedList<Integer> getProzentpunkte() {
		// A new list each call; its order follows the HashMap keys and is not sorted.
		LinkedList<Integer> prozentpunkte = new LinkedList<Integer>();
		for (int i : prozentpunkt.keySet()) {
			prozentpunkte.add(i);
		}
		return prozentpunkte;
	}

	/**
	 * erfragt die prozentpunkt-Werte, legt diese an, wenn sie nicht vorhanden sind
	 * 
	 * @param prozentwert   Prozentpunkt
	 * @return              HashMap mit den x/y Datenpaaren zu diesem Prozentpunkt
	 */
	public HashMap<Double, Double> getHashMapForProzentwert(int prozentwert) {
		// Creates an empty x/y map on first access, so the returned map is never null and writing
		// into it fills the table. A repeated x value replaces the earlier y.
		if (!prozentpunkt.containsKey(prozentwert)) {
			prozentpunkt.put(prozentwert, new HashMap<Double, Double>());
		}
		return prozentpunkt.get(prozentwert);
	}

	/**
	 * setzt die Zeitskala so wie sie in den Perzentilen dieser Tabelle verwendet wird
	 * 
	 * @param scala den Zeitskalentyp
	 */
	public void setScala(TimeScala scala) {
		this.scala = scala;
	}
	
	/**
	 * erfragt die in den Perzentilen dieser Tabelle verwendete Zeitskala
	 * @return     Zeitskala der Perzentile
	 */
	public TimeScala getScala() {
		return scala;
	}
	
	/**
	 * hier sind die Daten abgelegt.
	 * Eine Hashmap mit Prozentpunkt -> x/y Daten Paare hält die Kuve im Überblick 
	 */
	private HashMap<Integer, HashMap<Double, Double>> prozentpunkt = new HashMap<Integer, HashMap<Double, Double>>();

}
