package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClient;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SplashScreen;
import java.awt.geom.RoundRectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dieses Objekt befuellt den Startbildschirm mit grafischen Elementen um den Benutzer ueber den Startfortschritt zu
 * informieren
 */
public class SplashScreenHelper
{
    // Zeitpunkt der Programminitialisierung
    private long identifiedStartup;
    // Splash-Objekt
    private SplashScreen splashScreen;
    // Graphics-Objekt
    private Graphics2D g2d;
    // Programmlogger
    private Logger logger;

    // Breite und Höhe des Splashscreen-Fensters
    private int width;
    private int height;

    // Das innere Rechteck der Fortschrittsanzeige
    private Shape innerRect;

    /**
     * Draws the fixed layout once. Any early return leaves g2d or splashScreen null, and
     * setMessage then only logs.
     */
    public SplashScreenHelper(Logger logger, boolean startupImage, long identifiedStart)
    {
        this.logger = logger;
        identifiedStartup = identifiedStart;

        // Startbildschirm
        try
        {
            // Aktuelles Splash-Objekt abholen
            splashScreen = SplashScreen.getSplashScreen();
        }
        catch (UnsupportedOperationException e)
        {
            // Die Plattform unterstuetzt keinen Startbildschirm
            this.logger.log(Level.WARNING, "Keine Unterstützung für die Anzeige des Startbildschirms", e);
            // splashScreen stays null here, so later setMessage and dispose calls draw
            // nothing.
            return;
        }
        if (splashScreen == null || !splashScreen.isVisible())
        {
            this.logger.log(Level.INFO, "Der Startbildschirm ist deaktiviert oder wurde bereits geschlossen");
            return;
        }
        if (startupImage)
        {
            // Graphics-Objekt instanziieren
            g2d = splashScreen.createGraphics();
            if (g2d == null)
            {
                logger.log(Level.WARNING, "Das Graphics-Objekt des Splashscreens konnte nicht erzeugt werden.");
                return;
            }

            // Größe des Startbildschirms ermitteln
            width = splashScreen.getBounds().width;
            height = splashScreen.getBounds().height;
            // Positions are fixed pixels. The progress bar outline spans x 20 to 295, so a
            // narrower window would cut it off.
            if (width < 300 || height < 100)
            {
                this.logger.log(Level.WARNING, "Der Startbildschirm ist zu klein");
                // Startbildschirm schließen
                dispose();
                return;
            }

            // Logo laden
            Image atbLogo = Icons.getImageIcon("64", "abasoft", "evaclient").getImage();

            // Fonts definieren
            Font g2dBold = g2d.getFont().deriveFont(45f).deriveFont(Font.BOLD);
            Font g2dPlain = g2d.getFont().deriveFont(14f).deriveFont(Font.PLAIN);

            // Texte zusammenbauen
            String g2dStringPatientenCity = EVAClient.getProductName();
            String g2dStringVersion = Version.getVersion();
            String g2dStringCopyright = "© 2011 - 2026 Musterfirma Software AG";
            
            // Anti-aliasing anschalten
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Textfarbe auf schwarz stellen
            g2d.setPaint(Color.BLACK);

            // Schriftart auf groß stellen
            g2d.setFont(g2dBold);

            // FontMetrics für schöneres Positionieren besorgen
            FontMetrics fm1 = g2d.getFontMetrics(g2dBold);

            // Text und Logo zeichnen
            g2d.drawImage(atbLogo, 15, 15, null, null);
            // Centred title: x = width/2 - textWidth/2, e.g. width 500 and text 300 give x 100.
            // The baseline sits one 45 pt line height down so the glyphs stay inside the top edge.
            g2d.drawString(g2dStringPatientenCity,
                           (width / 2) - (fm1.stringWidth(g2dStringPatientenCity) / 2),
                           fm1.getHeight());

            // Version rechts oben
            g2d.setFont(g2dPlain);

            // FontMetrics für schöneres Positionieren besorgen
            FontMetrics fm2 = g2d.getFontMetrics(g2dPlain);

            // Text rechts oben zeichnen
            g2d.drawString(g2dStringVersion,
                           width - (fm2.stringWidth(g2dStringVersion) + 20),
                           fm1.getHeight() / 2);

            // Copyright-Text in Rot unten rechts zeichnen
            g2d.setPaint(EVAClient.abasoftRot);
            // Right-aligned with a 20 px margin: x = width - (textWidth + 20). The baseline is 15
            // px above the bottom edge.
            g2d.drawString(g2dStringCopyright,
                           width - (fm2.stringWidth(g2dStringCopyright) + 20),
                           height - 15);

            // zeichnen der Außenlinie
            g2d.draw(new RoundRectangle2D.Double(20, height - 30, 275, 20, 15, 15));

            // Startbildschirm aktualisieren
            splashScreen.update();

            // Inset 1 px from the outline (21, height-29, 274 x 19), so refilling it in setMessage
            // erases the old bar and message but not the border.
            innerRect = new RoundRectangle2D.Double(21, height - 29, 274, 19, 15, 15);
        }
        else
        { // Der Splashscreen soll nicht angezeigt werden
            this.logger.log(Level.INFO, "Der Startbildschirm wurde vom Benutzer deaktiviert");
            // Startbildschirm schließen
            dispose();
        }
    }

    /**
     * Setzt den aktuellen Fortschritt
     * 
     * @param value Fortschrittsstatus in %
     * @param message Angezeigte Fortschrittsmeldung
     */
    public void setMessage(int value, String message)
    {
        // The elapsed milliseconds since identifiedStartup are logged for every step, even when no
        // splash screen is shown.
        logger.log(Level.INFO, (System.currentTimeMillis() - identifiedStartup) + " ms: " + value + "% - " + message);

        if (splashScreen == null || !splashScreen.isVisible())
        {
            // Startbildschirm ist deaktiviert
            return;
        }
        // g2d is null when graphics creation failed. The window may still be visible, but nothing
        // is drawn. value is a percentage: 50 fills 137 of the 274 px. The message uses the 14 pt
        // plain font the constructor left set on g2d.
        if (g2d != null)
        {
            // Fortschrittsbalken mit Blau auffüllen
            // Rechteck in Weiß(um vorige Daten zu löschen)
            g2d.setPaint(Color.WHITE);
            // das innere Rechteck zeichnen und ausfüllen
            g2d.fill(innerRect);

            // Rechteck in Blau
            g2d.setPaint(EVAClient.abasoftBlau);
            // das innere Rechteck zeichnen und ausfüllen
            g2d.fill(new RoundRectangle2D.Double(21, height - 29, 274 * value / 100.0, 19, 15, 15));

            // Text in schwarz
            g2d.setPaint(Color.BLACK);

            // Text in das Rechteck zeichnen
            g2d.drawString(message + "…", 30, height - 15);

            // Startbildschirm aktualisieren
            splashScreen.update();
        }
    }

    /**
     * Gibt den Splashscreen frei und schliesst ihn
     */
    public void dispose()
    {
        // Startbildschirm schließen oder prüfen, ob nötig
        if (splashScreen != null)
        {
            logger.log(Level.FINE, "Der Startbildschirm wird geschlossen");
            // close() is only attempted while visible, because SplashScreen throws
            // IllegalStateException once the window is already closed.
            if (splashScreen.isVisible())
            {
                try
                {
                    splashScreen.close();
                }
                catch (IllegalStateException e)
                {
                    logger.log(Level.INFO, "Fehler beim Schliessen des Startbildschirms", e);
                }
            }
            // Clearing the field lets dispose run repeatedly and makes setMessage return early
            // afterwards.
            splashScreen = null;
        }
        if (g2d != null)
        {
            g2d.dispose();
        }
    }
}
