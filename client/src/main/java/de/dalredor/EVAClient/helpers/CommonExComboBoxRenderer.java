package de.dalredor.EVAClient.helpers;

/**
 * Renderer der JIDE-ExComboBoxen, wie {@link CommonComboBoxRenderer}.
 */
public class CommonExComboBoxRenderer extends CommonComboBoxRenderer {
}
