package de.dalredor.EVAClient.MarcumarPass.diagnosen;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Abstrakte Klasse für das Anzeigen einer Liste mit vorhandenen Diagnosen in einem Popup-Fenster
 *
 */
public abstract class ICDDiagnose extends JDialog {
    
     /**
     * Aktion zum Schließen des Fensters
      */
    private Action exitAction;
    
    
    /**
     * Enthält alle vorhandenen Diagnosen des ausgewählten Patienten.
     */
    private Vector<String> diagnosen;
    
    
    /**
     * Enthält das Textfeld für die Anzeige der Diagnose.
     */
    private JTextField tfDiagnose;
    
    
    /**
     * Enthält die X-Position des aktuellen Fensters.
     */
    private int xPosition;
    
    
    /**
     * Enthält die Y-Position des aktuellen Fensters.
     */
    private int yPosition;
    
    
    
    /**
     * Konstruktor
     * @param diagnosen alle vorhandenen Diagnosen des Patienten
     * @param tfDiagnose das Textfeld in das die ausgewählte Diagnose geschrieben wird
     * @param xPosition X-Position des Popup-Fensters
     * @param yPosition Y-Position des Popup-Fensters
     */
    public ICDDiagnose(Component component, String titel, Vector<String> diagnosen, JTextField tfDiagnose, 
        int xPosition, int yPosition, Point pBildschirmOrt, List<Image> bilder) {
        // Only final setters and private methods run here. erstelleAnzeige must not be called from
        // this constructor, because subclass fields are not yet initialized at that point; the
        // subclasses call it after super().
        super.setTitle(titel);
        // Because the dialog is modal, setVisible(true) in erstelleAnzeige blocks the caller until
        // the window is closed.
        super.setModal(true);
        setzeEndeAktion();
        // The window goes to pBildschirmOrt, which must not be null. xPosition and yPosition are a
        // separate position relative to the diagnosis field, used for the popup when nothing was
        // found.
        super.setLocation(pBildschirmOrt.x, pBildschirmOrt.y);
        setzeDiagnosen(diagnosen);
        setzeDiagnosenFeld(tfDiagnose);
        setzeX(xPosition);
        setzeY(yPosition);
        setIconImages(bilder);
    }
    
     
    /**
     * Lässt das Fenster mit der ESC-Taste schließen
     */
    private void setzeEndeAktion() {
        // The ESC binding uses WHEN_IN_FOCUSED_WINDOW, so ESC closes the window whichever child,
        // such as the list, has focus.
        exitAction = new AbstractAction() {
        
            @Override
            public void actionPerformed(ActionEvent e) {
                    dispose();
            }
    };
    // Schließen des Fensters durch Betätigen der ESC-Taste
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    getRootPane().getActionMap().put("ESC", exitAction);
    }
    
    
    /**
     * Erstellt das PopupMenu für die Auswahl der Diagnosen eines Patienten
     */
    public abstract void erstelleAnzeige();
    
    
    /**
     * Formatiert ein Datum der Form JJMMTT in die Form TT.MM.JJ
     * @param eingabe
     * @return formatiertes Datum
     */
    public final String formatiereDatum(String eingabe) {
        String resultat = "";
        
        // Reads the pairs at positions 4, 2 and 0, e.g. "240315" gives "15.03.24."; the trailing
        // dot is cut afterwards. eingabe needs at least six characters, otherwise substring
        // throws.
        for (int i = 4; i >= 0; i -= 2) {
            resultat = resultat + eingabe.substring(i, i + 2) + ".";
        }
        return resultat.substring(0, resultat.length() - 1);
    }
    
    
    /**
     * Extrahiert die Diagnosen aus der Übergabe
     */
    public final Vector<String> extrahiereDiagnosen(String matchPattern, String ersetzeSymbol) {
        Vector<String> extrahierteDiagnosen = new Vector<String>();
        // The six digits must be directly followed by "#".
        Pattern pattern = Pattern.compile("(\\d{6})(\\#.*)");
        for (String dia : diagnosen) {
            if (dia.matches(matchPattern)) {
                // matchPattern ensures the symbol is at the start, so only the prefix is removed.
                dia = dia.replaceFirst(ersetzeSymbol, "").trim();
                boolean bPrivat = dia.startsWith("P");
                // The rebuild keeps only the date and the rest, dropping a leading "P", so "P" is
                // put back below. Group 2 runs to the end of the original text, so the loop body
                // runs at most once. An entry without six digits followed by "#" is kept
                // unchanged.
                Matcher matcher = pattern.matcher(dia);
                while(matcher.find()) {
                    dia = formatiereDatum(matcher.group(1)) + matcher.group(2);
                }
                dia = bPrivat && !dia.startsWith("P") ? "P".concat(dia) : dia;
                extrahierteDiagnosen.add(dia);
            }
        }
        return extrahierteDiagnosen;
    }
    
    
    /**
     * Erstellt eine Kurzfassung des einzutragenen Diagnosentextes
     */
    public final String erstelleKurzfassung(String langFassung) {
        // prüft ob der zu übernehmende Text mehr als 230 Zeichen besitzt
        if (langFassung.length() >= 230) {
            // Keeps the first 230 characters; a text of exactly 230 stays the same.
            return langFassung.substring(0, 230);
        } else {
            return langFassung;
        }        
    }
    
    /**
     * Bearbeitet die Diagnose in der Form <code>ICD-Code | Diagnosen-Text</code>
     * @param diag Diagnose
     *
     * @return formatiere Diagnose in der Form <code>ICD-Code | Diagnosen-Text</code>
     */
    public final String formatiereDiagnose(String diag) {
        String formatiert = "";
        // Splitting on "] " needs exactly two parts. With no "] " or with another one in the text,
        // the result is "".
        String[] teile = diag.split("] ");
        
        if (teile.length == 2) {
            formatiert = teile[1];
            // The greedy first group makes the last parenthesised part the code, e.g. "Text
            // (A12.3)" gives "A12.3 | Text". Without parentheses the text after "] " is returned
            // unchanged.
            Pattern pattern = Pattern.compile("(.*)(\\(.*\\))");
            Matcher matcher = pattern.matcher(formatiert);
            while(matcher.find()) {
                formatiert = String.format("%s%s%s",
                    matcher.group(2).replace("(", "").replace(")", "").trim(),
                    " | ",
                    matcher.group(1).trim());
            }
        }
        return formatiert;
    }
    
    
    /**
     * Setzt die Diagnosenliste des ausgewählten Patienten
     * @param diagnosen
     */
    public final void setzeDiagnosen(Vector<String> diagnosen) {
        this.diagnosen = diagnosen;
    }
    
    
    /**
     * Setzt das DiagnosenFeld
     * @param tfDiagnose Textfeld (Diagnosenfeld)
     */
    public final void setzeDiagnosenFeld(JTextField tfDiagnose) {
        this.tfDiagnose = tfDiagnose;
    }
    
    
    /**
     * Setzt die X-Position
     * @param xPosition X-Position
     */
    public final void setzeX(int xPosition) {
        this.xPosition = xPosition;
    }
    
    
    /**
     * Setzt die Y-Position
     * @param yPosition Y-Position
     */
    public final void setzeY(int yPosition) {
        this.yPosition = yPosition;
    }
    
   
    /**
     * Liefert die X-Position zurück
     * @return X-Position
     */
    public final int holeX() {
        return xPosition;
    }
    
    
    /**
     * Liefert die Y-Position zurück
     * @return Y-Position
     */
    public final int holeY() {
        return yPosition;
    }
    
    
    /**
     * Liefert das DiagnosenFeld zurück
     * @return Diagnosenfeld
     */
    public final JTextField holeDiagnosenFeld() {
        return tfDiagnose;
    }
}
