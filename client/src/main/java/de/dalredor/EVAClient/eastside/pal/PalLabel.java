package de.dalredor.EVAClient.eastside.pal;

import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

/**
 * JLabel für Patientenlisten
 */
public class PalLabel extends JLabel {

    /**
     * Standardschriftgröße, die zur Darstellung des Kürzels genutzt wird.
     */
    public static final float fontSize = Icons.getScaledSizeInt(16) - 4f;
    /**
     * Nummer der Liste
     */
    private String number;
    /**
     * Bezeichnung der Liste
     */
    private String bezeichnung;
    /**
     * Beschreibung der Liste
     */
    private String beschreibung;
    /**
     * Befehl zum Öffnen der Liste
     */
    private String befehl;

    /**
     * Konstruktor
     *
     * @param number Nummer der Liste
     */
    public PalLabel(String number) {
        // Only the number is set here. Name, description and command stay null, and neither icon
        // nor tooltip is set.
        this.number = number;
    }

    /**
     * Konstruktor
     *
     * @param nummer Nummer der Liste
     * @param bezeichnung Name (Bezeichnung) der Liste
     * @param beschreibung Beschreibung der Liste
     * @param befehl MUMPS-Befehl zum Öffenen der Liste
     * @param iconString Informationen über das Icon: Größe/Kategorie/Name, z.B.
     * 16/filesystems/folder-documents
     * @param abbreviation Kürzel
     * @param foregroundColor Vordergrundfarbe für Kürzel
     * @param backgroundColor Hintergrundsfarbe für Kürzel
     */
    public PalLabel(String nummer, String bezeichnung, String beschreibung, String befehl, String iconString, String abbreviation, String foregroundColor, String backgroundColor) {
        // All string arguments must be non-null, because iconString is split and both color
        // strings are matched below.
        this.number = nummer;
        this.bezeichnung = bezeichnung;
        this.beschreibung = beschreibung;
        this.befehl = befehl;
        // The limit of 3 keeps slashes inside the name, e.g. "16/a/b/c" gives size "16", category
        // "a", name "b/c".
        String[] iconData = iconString.split("/", 3); // size/category/name
        if (iconData.length == 3) {
            if (iconData[1].equals("customIcon")) {
                try {
                    this.setIcon(CustomIconHelper.getCustomIcon(iconData[0], iconData[2]));
                } catch (MalformedURLException ex) {
                    // A malformed custom icon URL is only logged. The label then falls back to the
                    // abbreviation.
                    Logger.getLogger(PalLabel.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                this.setIcon(Icons.getImageIcon(iconData[0], iconData[1], iconData[2]));
            }
        }
        /* Falls kein Icon gesetzt wurde, wird hier das Kürzel verwendet */
        if (this.getIcon() == null) {
            // Used as given, whereas GetPalLabelsWorker truncates and pads the abbreviation.
            this.setText(abbreviation);
            // Needs exactly four comma-separated digit runs without spaces, e.g. "0,0,0,255".
            // Otherwise the default color is kept. Components above 255 make Color throw.
            if (foregroundColor.matches("(\\d+,){3}\\d+")) {
                String[] colorData = foregroundColor.split(",");
                this.setForeground(new Color(Integer.parseInt(colorData[0]),
                        Integer.parseInt(colorData[1]), Integer.parseInt(colorData[2]),
                        Integer.parseInt(colorData[3])));
            }
            // Only painted if the label is made opaque, which this constructor does not do.
            if (backgroundColor.matches("(\\d+,){3}\\d+")) {
                String[] colorData = backgroundColor.split(",");
                this.setBackground(new Color(Integer.parseInt(colorData[0]),
                        Integer.parseInt(colorData[1]), Integer.parseInt(colorData[2]),
                        Integer.parseInt(colorData[3])));
            }
        }

        // Built once from the arguments. Later setter calls do not update it.
        this.setToolTipText("<html><table>"
                + "<tr><td>Liste Nr.:</td><td>" + nummer + "</td></tr>"
                + "<tr><td>Name:</td><td>" + bezeichnung + "</td></tr>"
                + "<tr><td>Beschreibung:</td><td>" + beschreibung + "</td></tr>"
                + "<tr><td>Befehl:</td><td>" + befehl + "</td></tr>"
                + "</table></html>"
        );
    }
    
    /**
     * Gibt die Nummer der Liste zurück.
     * @return Nummer der Liste
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * Setzt die Bezeichnung (Name) der Liste.
     * @param bezeichnung Bezeichnung (Name) der Liste
     */
    public void setBezeichnung(String bezeichnung) {
        // Changes only the field. The tooltip is not rebuilt.
        this.bezeichnung = bezeichnung;
    }

    /**
     * Gibt die Bezeichnung (Name) der Liste zurück.
     * @return Bezeichnung (Name) der Liste
     */
    public String getBezeichnung() {
        return this.bezeichnung;
    }

    /**
     * Setzt die Beschreibung der Liste.
     * @param beschreibung Beschreibung der Liste
     */
    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    /**
     * Gibt die Beschreibung der Liste zurück
     * @return Beschreibung der Liste
     */
    public String getBeschreibung() {
        return this.beschreibung;
    }

    /**
     * Setzt den MUMPS-Befehl zum Öffnen der Liste.
     * @param befehl MUMPS-Befehl zum Öffnen der Liste
     */
    public void setBefehl(String befehl) {
        this.befehl = befehl;
    }

    /**
     * Gibt den MUMPS-Befehl zum Öffnen der Liste zurück.
     * @return MUMPS-Befehl zum Öffnen der Liste
     */
    public String getBefehl() {
        return this.befehl;
    }
}
