package de.dalredor.EVAClient.MarcumarPass.diagnosen;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Abstrakte Klasse für das Auswählen des ICD-Codes
 *
 */
public abstract class ICD extends JPopupMenu {
    
    /// Textfeld für die Diagnose (Dauerdiagnose-Feld)
    private JTextField tfDiagnose;
    
    /// UCI des ausgewählten Patienten.
    private String uci;

    /// EVA-Connector
    private EVAConnector evaConnector;
    
    /// X-Position, an der das Popup-Fenster angezeigt werden soll.
    private int xPosition;
    
    /// Y-Position, an der das Popup-Fenster angezeigt werden soll.
    private int yPosition;
    
    
    
    /**
     * Konstruktor
     * @param evaConnector EVA-Connector
     * @param tfDiagnose das Textfeld (Dauerdiagnose-Feld) in das die ausgewählte Diagnosen 
     * geschrieben wird.
     * @param uci UCI des ausgewählten Patienten.
     * @param xPosition X-Position, an der das Popup-Fenster angezeigt werden soll.
     * @param yPosition Y-Position, an der das Popup-Fenster angezeigt werden soll.
     */
    public ICD(EVAConnector evaConnector, JTextField tfDiagnose, String uci, int xPosition, 
            int yPosition) {
        // The setters are final, so calling them here cannot run subclass code before the subclass
        // is initialized. All values, including null, are stored without checks.
        setzeConnector(evaConnector);
        setzeTextFeld(tfDiagnose);
        setzeUCI(uci);
        // The positions are only stored here. Subclasses read them back through holeXPosition and
        // holeYPosition.
        setzePosition(xPosition, yPosition);
    }
    
    /**
     * Setzt den EVA-Connector
     *
     * @param evaConnector EVA-Connector
     */
    public final void setzeConnector(EVAConnector evaConnector) {
            this.evaConnector = evaConnector;
    }

    /**
     * Setzt das Textfeld für die Diagnose
     * @param tfDiagnose das Textfeld
     */
    public final void setzeTextFeld(JTextField tfDiagnose) {
            this.tfDiagnose = tfDiagnose;
    }

    /**
     * Setzt die UCI
     * @param uci der UCI-Schlüssel (evtl. die UCI)
     */
    public final void setzeUCI(String uci) {
            // The value is stored exactly as given, whether it is the UCI or the UCI key.
            this.uci = uci;
    }

    /**
     * Setzt die X- und Y-Position
     * @param xPosition X-position für die Auwahl der Diagnosen
     * @param yPosition Y-position für die Auwahl der Diagnosen
     */
    public final void setzePosition(int xPosition, int yPosition) {
            this.xPosition = xPosition;
            this.yPosition = yPosition;
    }

    /**
     * Erstellt das PopupMenu für die Auswahl der Diagnosen eines Patienten
     */
    public abstract void erstellePopup();
   
    /**
     * Connector
     * @return EVA-Javacoupling Connector Instanz
     */
    public final EVAConnector holeConnector() {
            return evaConnector;
    }

    /**
     * Liefert die UCI/den UCI-Schlüssel des ausgewählten Patienten zurück
     * @return UCI bzw. UCI-Schlüssel
     */
    public final String holeUCI() {
            return uci;
    }

    /**
     * Liefert das Textfeld für die Diagnose zurück
     * @return Textfeld für das Auswählen der Diagnose
     */
    public final JTextField holeTextFeld() {
            return tfDiagnose;
    }

    /**
     * Liefert die in der Methode <code>setzePosition</code> übergebene X-Position zurück
     * @return X-Position des Popups
     */
    public final int holeXPosition() {
            return xPosition;
    }

    /**
     * Liefert die in der Methode <code>setzePosition</code> übergebene Y-Position zurück
     * @return Y-Position des Popups
     */
    public final int holeYPosition() {
            return yPosition;
    }
    
}
