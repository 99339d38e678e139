package de.dalredor.EVAClient.module.privatliquidation.enums;

/**
 * Die Seite, deren Briefkopf der Vorschau-Dialog bearbeitet.
 */
public enum DialogType {
    /** Briefkopf der ersten Seite */
    ERSTE_SEITE(1, "erste Seite"),
    
    /** Briefkopf der Folgeseiten */
    FOLGESEITEN(2, "Folgeseiten");
    
    private final int id;
    private final String name;
    
    DialogType(int id, String name) {
        this.id = id;
        this.name = name;
    }
    
    /** @return die Nummer der Seite in den Kopfangaben (PLPRM): 1 erste Seite, 2 Folgeseiten */
    public int getID() {
        return id;
    }
    
    /** @return die Bezeichnung für Titel und Protokoll */
    public String getName() {
        return name;
    }
}
