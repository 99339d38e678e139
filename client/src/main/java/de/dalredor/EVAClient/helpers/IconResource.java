/*
 * Holds the display data for one icon: its image, a URL to its 48-pixel version, an HTML tooltip
 * that embeds that URL above the name, and a German label for its context. One constructor reads
 * custom icons from the local cache through CustomIconHelper; the other reads bundled icons
 * through Icons. Every field is final and set once in a constructor, and the getters just return
 * them.
 */
package de.dalredor.EVAClient.helpers;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class IconResource {

    private final String iconSize;
    private final String iconContext;
    private final String iconName;
    private final ImageIcon iconImage;
    private final String iconToolTip;
    private final URL iconURL;
    private final String germanContext;

    /**
     * The image comes from the cache folder for the given size, and getCustomIcon supplies a
     * placeholder if the file is missing. The URL always points to the 48 folder, whatever the
     * size, so the tooltip shows the 48-pixel copy that writeImageToCache stores there.
     */
    public IconResource(String size, String name) throws MalformedURLException {
        this.iconSize = size;
        this.iconContext = "customIcon";
        this.iconName = name;
        this.iconImage = CustomIconHelper.getCustomIcon(iconSize, iconName);
        this.iconURL = CustomIconHelper.getCustomURL(System.getProperty("user.dir") + "\\cache\\icons\\48\\" + name);
        this.iconToolTip = "<html><img src=\"" + iconURL + "\"/><br>" + iconName + "</html>";
        this.germanContext = "Eigene Icons";
    }

    public IconResource(String size, String context, String name) {

        this.iconSize = size;
        this.iconContext = context;
        this.iconName = name;

        this.iconImage = Icons.getImageIcon(iconSize, iconContext, iconName);

        // The tooltip uses the 48x48 PNG for this context and name, independent of iconSize.
        this.iconURL = Icons.getURL("/icons/48x48/" + iconContext + "/" + iconName + ".png");

        this.iconToolTip = "<html><img src=\"" + iconURL + "\"/><br>" + iconName + "</html>";

        // Known context folder names map to German labels; any other context, for example "foo",
        // is used unchanged. A null context throws NullPointerException here.
        if (iconContext.equals("actions")) {
            this.germanContext = "Aktion";
        } else if (iconContext.equals("apps")) {
            this.germanContext = "Anwendung";
        } else if (iconContext.equals("categories")) {
            this.germanContext = "Kategorie";
        } else if (iconContext.equals("devices")) {
            this.germanContext = "Gerät";
        } else if (iconContext.equals("emblems")) {
            this.germanContext = "Emblem";
        } else if (iconContext.equals("emotes")) {
            this.germanContext = "Emote";
        } else if (iconContext.equals("places")) {
            this.germanContext = "Ort";
        } else if (iconContext.equals("status")) {
            this.germanContext = "Status";
        } else if (iconContext.equals("tapi")) {
            this.germanContext = "Telefon";
        } else if (iconContext.equals("medical")) {
            this.germanContext = "Medizin";
        } else if (iconContext.equals("abasoft")) {
            this.germanContext = "abasoft";
        } else {
            this.germanContext = iconContext;
        }
    }

    public ImageIcon getIconImage() {
        return this.iconImage;
    }

    public String getIconSize() {
        return this.iconSize;
    }

    public String getIconContext() {
        return this.iconContext;
    }

    public String getIconName() {
        return this.iconName;
    }

    public String getUrlAsString() {
        return this.iconURL.toString();
    }

    public String getTooltipText() {
        return this.iconToolTip;
    }

    public String getGermanContext() {
        return this.germanContext;
    }
}
