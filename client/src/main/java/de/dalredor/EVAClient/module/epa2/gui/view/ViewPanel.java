/*
 * View panels' lifecycle hooks, both defaulting to doing nothing.
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

public interface ViewPanel {
	default void preloadViewPanel() {};
	default void viewPanelOpened() {};
}
