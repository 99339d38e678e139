package de.dalredor.EVAClient.module.fibvier.logic;

import de.dalredor.EVAClient.module.fibvier.util.FibData;
import de.dalredor.EVAClient.module.fibvier.util.FibDatentyp;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;

/**
 * Interface stellt Methoden zum Extrahieren der Labordatentypen aus den
 * Einstellungen des Konfigurationsknotens bereit.
 *
 */
public interface FIBDataHandler {

    /**
     * Liefert das zum übergebenen FibDatentyp zugehörige Labordatentyp-Objekt
     * aus der Map, die aus dem Konfigurationsknoten ausgelesen wurde.
     *
     * @param fibDatentyp der abzufragende FibDatentyp
     * @param fibData Daten mit der Settings Map
     * @return Das gematchte Labordatentyp-Objekt aus der Settings Map
     */
    public static Labordatentyp getLaborDatentyp(FibDatentyp fibDatentyp, FibData fibData) {
        // The settings map must hold Labordatentyp values under FibDatentyp keys, or the
        // implicit cast fails. A type without an entry yields null, which callers must handle.
        return fibData.getSettings().get(fibDatentyp);
    }
}
