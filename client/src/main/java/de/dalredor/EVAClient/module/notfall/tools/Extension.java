package de.dalredor.EVAClient.module.notfall.tools;

/**
 * Kleine Klasse für Extensions aus denen Strings gemacht werden.
 *
 */
public final class Extension {
    /**
     * Allgemeiner String zu Erzeugung von .html Dateien.
     */
    private static final String HTML = ".html";

    /**
     * privater Konstruktor verhindert die Instanziierung
     */
    private Extension() {}

    /**
     * The return type is Object, so callers get ".html" only through toString() or a cast.
     */
    public static final Object forHTML() {
        return Extension.HTML;
    }
}
