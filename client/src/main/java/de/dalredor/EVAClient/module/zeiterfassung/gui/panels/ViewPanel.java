package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

/**
 * This interface must be implemented by all panels that are used as
 * view panels
 *
 */
public interface ViewPanel
{

    /**
     * This method is called when the module is preloaded.
     */
    default void preloadViewPanel()
    {
        /*
         * Do nothing, if not implemented.
         */
    }

    /**
     * This method is called whenever a new view panel is opened.
     */
    default void viewPanelOpened()
    {
        /*
         * Do nothing, if not implemented.
         */
    }

    /**
     * This method is called whenever this view panel is switched.
     */
    default void viewPanelClosed()
    {
        /*
         * Do nothing, if not implemented.
         */
    }

}
