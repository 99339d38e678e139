/*
 * Resolves icon names to class-path PNGs, caching each ImageIcon by resource path and substituting
 * a placeholder when the file is absent. Before the path is built, sizes pass through
 * CustomIconHelper with the global font size factor, so "16" may load from a different size
 * folder. The class also derives colour swatches and greyed icons, sets Nimbus size variants from
 * the same factor, and lists every selectable icon for IconSelectDialog.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Loads the program's icons from the class path: /icons/&lt;n&gt;x&lt;n&gt;/&lt;context&gt;/&lt;name&gt;.png,
 * or /icons/&lt;name&gt;.png for an empty context. Sizes are scaled with the font size factor.
 */
public class Icons {

    private static final Logger logger = Logger.getLogger(Icons.class.getName());
    /**
     * Guarded by synchronizing on itself. Keys are full resource paths, so one name in two sizes
     * takes two entries.
     */
    private static final Map<String, ImageIcon> cache = new HashMap<>();
    private static float fontSizeFactor = 1.0f;

    public static float getFontSizeFactor() {
        return fontSizeFactor;
    }

    public static void setFontSizeFactor(float factor) {
        fontSizeFactor = factor;
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * The icon size that stands for the given size at the current font size factor.
     */
    public static String getScaledSize(String size) {
        return CustomIconHelper.getIconSize(size, fontSizeFactor);
    }

    public static int getScaledSizeInt(int size) {
        // Throws NumberFormatException if the scaled size is not a plain number.
        return Integer.parseInt(getScaledSize(String.valueOf(size)));
    }

    public static ImageIcon getImageIcon(String size, String context, String name) {
        return getUnscaledImageIcon(getScaledSize(size), context, name);
    }

    public static ImageIcon getUnscaledImageIcon(String size, String context, String name) {
        // With a null or empty context the size is left out of the path, e.g. "/icons/logo.png".
        // Otherwise "16", "actions", "dialog-ok" gives "/icons/16x16/actions/dialog-ok.png".
        String path = context == null || context.isEmpty() ? "/icons/" + name + ".png"
                : "/icons/" + size + "x" + size + "/" + context + "/" + name + ".png";
        synchronized (cache) {
            ImageIcon icon = cache.get(path);
            if (icon == null) {
                URL url = getURL(path);
                if (url != null) {
                    icon = new ImageIcon(url);
                } else {
                    logger.log(Level.WARNING, "Icon {0} nicht gefunden", path);
                    // The fallback first tries the status/image-missing icon of the same size,
                    // then a blank transparent square of the parsed size, at least one pixel wide.
                    URL missing = getURL("/icons/" + size + "x" + size + "/status/image-missing.png");
                    icon = missing != null ? new ImageIcon(missing) : new ImageIcon(new BufferedImage(Math.max(1, parseSize(size)), Math.max(1, parseSize(size)), BufferedImage.TYPE_INT_ARGB));
                }
                // The placeholder is cached under the requested path, so a missing icon is logged
                // only once until the cache is cleared.
                cache.put(path, icon);
            }
            return icon;
        }
    }

    public static ImageIcon getSmallImageIcon(String context, String name) {
        return getImageIcon("16", context, name);
    }

    public static ImageIcon getLargeImageIcon(String context, String name) {
        return getImageIcon("32", context, name);
    }

    /**
     * A square of the given size (scaled) filled with the colour rgb, framed in a darker shade.
     */
    public static ImageIcon getColorImageIcon(int size, int rgb) {
        // For example, size 16 at factor 1.25 gives a 20-pixel square. The size must round to at
        // least 1, since BufferedImage rejects zero.
        int scaled = Math.round(size * fontSizeFactor);
        BufferedImage image = new BufferedImage(scaled, scaled, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(rgb);
        g.setColor(color);
        g.fillRect(0, 0, scaled, scaled);
        g.setColor(color.darker());
        // Width and height minus one keep the one-pixel frame inside the image.
        g.drawRect(0, 0, scaled - 1, scaled - 1);
        g.dispose();
        return new ImageIcon(image);
    }

    public static ImageIcon toGreyScale(ImageIcon icon) {
        return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
    }

    public static URL getURL(String resource) {
        return Icons.class.getResource(resource);
    }

    /**
     * Sets the Nimbus size variant that matches the font size factor.
     */
    public static void setComponentSizeVariant(JComponent component) {
        // A factor of 1.4 or more gives "large" and one below 1.0 gives "small". Between them,
        // null removes the property, so the default size applies.
        String variant = fontSizeFactor >= 1.4f ? "large" : fontSizeFactor < 1.0f ? "small" : null;
        component.putClientProperty("JComponent.sizeVariant", variant);
    }

    /**
     * Sets the size variant on every component inside the container.
     *
     * @return those components, the inner ones after their container
     */
    public static List<JComponent> setContainerSizeVariant(Container container) {
        List<JComponent> components = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JComponent) {
                setComponentSizeVariant((JComponent) component);
                components.add((JComponent) component);
            }
            // Every JComponent is also a Container, so the walk descends into it after adding it,
            // which gives a depth-first pre-order list.
            if (component instanceof Container) {
                components.addAll(setContainerSizeVariant((Container) component));
            }
        }
        return components;
    }

    /**
     * Every icon that can be chosen for a button: the custom icons of the local cache, then the
     * bundled icons in the small size.
     */
    public static List<IconResource> getIconResourceList() {
        List<IconResource> list = new ArrayList<>();
        // Custom icons come first; a null list from the helper is skipped.
        List<IconResource> custom = CustomIconHelper.getCustomIconResourceList(null);
        if (custom != null) {
            list.addAll(custom);
        }
        String size = getScaledSize("16");
        String folder = "icons/" + size + "x" + size + "/";
        // TreeSet sorts the found entries and drops duplicates, so bundled icons appear ordered by
        // context, then name.
        TreeSet<String> entries = new TreeSet<>();
        URL url = getURL("/" + folder);
        try {
            // Inside a jar the folder cannot be listed as a directory, so all jar entries are
            // scanned for PNGs below it and cut down to "context/name.png".
            if (url != null && "jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    Enumeration<JarEntry> e = jar.entries();
                    while (e.hasMoreElements()) {
                        String entry = e.nextElement().getName();
                        if (entry.startsWith(folder) && entry.endsWith(".png")) {
                            entries.add(entry.substring(folder.length()));
                        }
                    }
                }
            } else if (url != null) {
                // Outside a jar the folder is a directory whose subdirectories are the contexts;
                // PNGs lying directly in it are not listed.
                File[] contexts = new File(url.toURI()).listFiles(File::isDirectory);
                for (File context : contexts == null ? new File[0] : contexts) {
                    String[] names = context.list((dir, n) -> n.endsWith(".png"));
                    for (String n : names == null ? new String[0] : names) {
                        entries.add(context.getName() + "/" + n);
                    }
                }
            }
        } catch (IOException | URISyntaxException ex) {
            // A listing failure is logged, and the custom icons plus any entries collected so far
            // are still returned.
            logger.log(Level.WARNING, "Icons konnten nicht aufgelistet werden", ex);
        }
        for (String entry : entries) {
            int slash = entry.indexOf('/');
            // "actions/dialog-ok.png" splits at the first slash into context "actions" and name
            // "dialog-ok", dropping the four characters of ".png".
            list.add(new IconResource(size, entry.substring(0, slash), entry.substring(slash + 1, entry.length() - 4)));
        }
        return list;
    }

    private static int parseSize(String size) {
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            // A size that is not a number falls back to 16 pixels for the placeholder.
            return 16;
        }
    }
}
