package de.dalredor.EVAClient.module.privatliquidation.enums;

/**
 * Container für verwendete Enums für Schriften.
 */
public class Fonts {
    
    /**
     * Aufzählung für mögliche Schriftarten.
     */
    public enum FontType {
        /** Schmalschrift */
        SCHMALSCHRIFT,
        
        /** Normalschrift */
        NORMALSCHRIFT,
        
        /** Breitschrift */
        BREITSCHRIFT,
        
        /** Spezialmonoschrift */
        SPEZIALMONOSCHRIFT
    }
    
    /**
     * Aufzählung für mögliche Schriftstärken.
     */
    public enum FontWeight {
        /** Normalschrift */
        PLAIN,
        
        /** Fett */
        BOLD
    }
    
}
