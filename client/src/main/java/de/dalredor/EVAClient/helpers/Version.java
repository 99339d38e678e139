package de.dalredor.EVAClient.helpers;

/**
 * Versions-Klasse des EVA-Clients.
 */
public final class Version
{

    /**
     * Returns the version number of the EVAClient.
     * 
     * @return Version String
     */
    public static String getVersion()
    {
        // VersionFileCreator writes the part before the first dot as the major version, so the
        // string must keep a dot.
        return "257.3.3";
    }

}
