package de.dalredor.EVAClient.module.rechnung.view;

/**
 * Interface for View Panels.
 */
public interface ViewPanel {

    /**
     * Is called when the view was selected. The implementation of this method is not necessary. It is
     * intended for a possible data preload, which can take some time.
     */
    default void preloadViewPanel() {
    }

    /**
     * Is called when the view was selected and the viewPanel is displayed. The implementation of this
     * method is not necessary. It is intended for refreshing the data, which were loaded with {@link
     * #preloadViewPanel()}.
     */
    default void viewPanelOpened() {
    }
}
