package de.dalredor.EVAClient.module.zeiterfassung.gui.options;

import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;

import javax.swing.Icon;

/**
 * Base of the settings pages of the Zeiterfassung: the ePA option page (banner in the green title
 * colour) built for the running Zeiterfassung. A page builds itself when it is first shown or saved.
 */
@SuppressWarnings("serial")
public class OptionPage extends de.dalredor.EVAClient.module.epa2.gui.view.parameter.OptionPage {

    public OptionPage(String name, Icon icon) {
        super(Zeiterfassung.evaClient, name, icon);
    }

    @Override
    public void lazyInitialize() {
        initComponents();
    }

    /**
     * Builds a page that was never shown, so its save writes the values it has loaded.
     */
    @Override
    public void saveSettings() {
        initialize();
    }
}
