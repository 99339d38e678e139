package de.dalredor.EVAClient.module.privatliquidation.objects;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ersetzt zeilenweise PostScript-Eigenschaften anhand von Ersetzungseinheiten.
 */
public class PostScriptReplacer {
    
    private final Logger logger;
    private final ArrayList<ReplacementPair> listReplacementPairs = new ArrayList<>();
    
    /**
     * Standardkonstruktor.
     * @param logger Logger der Anwendung
     */
    public PostScriptReplacer(Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Fügt der Verarbeitung einen neuen String ersetzung hinzu.
     * @param replacementPair Ersetzungseinheit
     */
    public void addReplacementPair(ReplacementPair replacementPair) {
        listReplacementPairs.add(replacementPair);
    }
    
    /**
     * Führt alle Ersetzungen in der übergebenen Zeile durch.
     * @param line Zeile in PostScript
     * @return Zeile in PostScript inklusive möglicher Ersetzungen
     */
    public String process(String line) {
        // Pairs run in insertion order on the same line, so a later pair sees an earlier pair's
        // replacement.
        for (ReplacementPair replacementPair : listReplacementPairs) {
            line = replacementPair.process(line);
        }
        return line;
    }
    
    /**
     * Führt Auswertungen der existierten Ersetzungen durch.
     * Die Methode sollte immer nach der Verarbeitung der Datei ausgeführt werden.
     */
    public void evaluate() {
        // isReplaced is never reset, so one instance serves exactly one file. Unmatched properties
        // are only logged, and processing is not stopped.
        for (ReplacementPair replacementPair : listReplacementPairs) {
            if (!replacementPair.isReplaced) {
                logger.log(Level.WARNING, "Die PostScript-Eigenschaft " + replacementPair.postScriptProperty + " konnte nicht ersetzt werden");
            }
        }
    }
    
    /**
     * Klasse für den Ersetzungseintrag einer bestimmten PostScript-Eigenschaft.
     */
    public static class ReplacementPair {
        private final String postScriptProperty;
        private final String regexMatcher;
        private final String replacement;
        /**
         * Set once the first matching line has been replaced.
         */
        private boolean isReplaced;
        
        /**
         * Standardkonstruktor.
         * @param postScriptProperty Bezeichnung der PostScript-Eigenschaft
         * @param regexMatcher Regex-String zum Identifizieren der PostScript-Eigenschaft
         * @param replacement Ersetzungsstring für die gefundene PostScript-Eigenschaft
         */
        public ReplacementPair(String postScriptProperty, String regexMatcher, String replacement) {
            this.postScriptProperty = postScriptProperty;
            this.regexMatcher = regexMatcher;
            this.replacement = replacement;
        }

        private String process(String line) {
            // matches() needs the whole line to fit the pattern. The whole line is then swapped
            // for the replacement, and only the first matching line is changed; later matches pass
            // through unchanged.
            if (line.matches(regexMatcher) && !isReplaced) {
                line = replacement;
                isReplaced = true;
            }
            return line;
        }
    }
    
}
