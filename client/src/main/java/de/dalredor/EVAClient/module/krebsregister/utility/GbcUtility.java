package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;

/**
 * Singleton Klasse für GBC Layout Constraints
 */
public class GbcUtility {

    private static GbcUtility instance;
    private EVAClientInterface evaClient = null;
    private int zeroGap = 0;
    private int smallGap = 0;
    private int mediumGap = 0;
    private int largeGap = 0;

    /**
     * Privater Konstruktor
     */
    private GbcUtility() {
    }

    /**
     * Zuweisen des EVA Client Objekts
     * 
     * @param evaClient
     *            Objekt des EVA Clients
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        // Only the first registration sets the gaps, and later calls with another client change
        // nothing. Until a client is registered, every getter returns 0.
        if (this.evaClient == null) {
            this.evaClient = evaClient;
            // The gaps are scaled by the font size factor and truncated toward zero. With a factor
            // of 1.5 the small, medium and large gaps are 7, 12 and 33.
            smallGap = (int) (5 * evaClient.getFontSizeFactor());
            mediumGap = (int) (8 * evaClient.getFontSizeFactor());
            largeGap = (int) (22 * evaClient.getFontSizeFactor());
        }
    }

    /**
     * Gibt den Wert für die Darstellung verschiedener Größen zurück
     */
    public int getZeroGap() {
        // This gap is never scaled, so it stays 0 at every font size.
        return zeroGap;
    }

    public int getSmallGap() {
        return smallGap;
    }

    public int getLargeGap() {
        return largeGap;
    }

    public int getMediumGap() {
        return mediumGap;
    }

    // Singleton
    public static GbcUtility getInstance() {
        if (instance == null) {
            instance = new GbcUtility();
        }
        return instance;
    }
}
