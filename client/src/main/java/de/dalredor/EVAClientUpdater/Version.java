package de.dalredor.EVAClientUpdater;

public final class Version {
    /**
     * Fixed at build time and returned unchanged by getVersion.
     */
    private static final String version = "257.0.0";

    /**
     * Liefert die Version des EVAClientUpdater.
     *
     */
    public static String getVersion() {
        return version;
    }
}
