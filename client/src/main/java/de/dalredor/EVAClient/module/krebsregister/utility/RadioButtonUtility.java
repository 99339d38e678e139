package de.dalredor.EVAClient.module.krebsregister.utility;

import de.dalredor.EVAClient.EVAClientInterface;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;

/**
 * Utility Klasse um die RadioButton Operationen zentral zu realisieren
 *
 *
 */
public class RadioButtonUtility {

    private static RadioButtonUtility instance;
    /**
     * This is stored only on the first registration, and setSelectedRadioButton does not use it.
     */
    private EVAClientInterface evaClient = null;

    private RadioButtonUtility() {
    }

    /**
     * Zuweisen des EVA Client Objekts
     * 
     * @param evaClient
     *            Objekt des EVA Clients
     */
    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * Singleton Objekt zurückliefern
     */
    public static RadioButtonUtility getInstance() {
        if (instance == null) {
            instance = new RadioButtonUtility();
        }
        return instance;
    }

    /**
     * Zentrale Methode um einen RB zu setzen
     *
     * Bei leerem existing Value wird in der RB Group nichts ausgewählt,
     * bei null bleibt die Auswahl unverändert.
     *
     * @param existingValues Wert, welcher aus dem internen Format transponiert wurde.
     * @param elements Elemente der ButtonGroup, welche alle RadioButtons enthält.
     */
    public void setSelectedRadioButton(String existingValues, Enumeration elements) {
        if (existingValues == null) {
            return;
        }
        if (existingValues.isEmpty()) {

            //Für Enums über alle Elemente iterieren
            while (elements.hasMoreElements()) {
                // Every element must be an AbstractButton, otherwise the cast throws
                // ClassCastException.
                final AbstractButton element = (AbstractButton) elements.nextElement();
                final ButtonModel model = element.getModel();
                if (model instanceof DefaultButtonModel && ((DefaultButtonModel) model).getGroup() != null) {
                    ((DefaultButtonModel) model).getGroup().clearSelection();
                } else {
                    element.setSelected(false);
                }
            }
            return;
        }

        while (elements.hasMoreElements()) {
            final AbstractButton element = (AbstractButton) elements.nextElement();
            // The match is on the action command, not the label text. The first exact match is
            // selected and the remaining elements are left alone. With no match, the current
            // selection stays. The enumeration is consumed, so pass a fresh one on each call.
            if (element.getActionCommand().equals(existingValues)) {
                element.setSelected(true);
                return;
            }
        }
    }

}
