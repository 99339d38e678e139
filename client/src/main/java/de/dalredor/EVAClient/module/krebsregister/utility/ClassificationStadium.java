package de.dalredor.EVAClient.module.krebsregister.utility;

/**
 * Ein Stadium einer weiteren Klassifikation: der gespeicherte Wert und seine Beschreibung.
 * Die Combobox zeigt "Wert: Beschreibung"; gespeichert wird nur der Wert.
 */
public class ClassificationStadium {

    private static final String TRENNER = ": ";

    private final String stadium;
    private final String beschreibung;

    public ClassificationStadium(String stadium, String beschreibung) {
        this.stadium = stadium;
        this.beschreibung = beschreibung;
    }

    /**
     * @return "Wert: Beschreibung", ohne Beschreibung nur der Wert
     */
    public String getDisplay() {
        if (beschreibung == null || beschreibung.isEmpty()) {
            return stadium;
        }
        return stadium + TRENNER + beschreibung;
    }

    /**
     * Liefert den Wert zu einem Anzeigetext von {@link #getDisplay()}.
     */
    public static String stadiumFromDisplay(String display) {
        if (display == null) {
            return "";
        }
        int index = display.indexOf(TRENNER);
        return index < 0 ? display : display.substring(0, index);
    }

    @Override
    public String toString() {
        return getDisplay();
    }
}
