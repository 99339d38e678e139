package de.dalredor.EVAClient.helpers;

/**
 * Renderer der Listen, wie {@link CommonComboBoxRenderer}.
 */
public class CommonListCellRenderer extends CommonComboBoxRenderer {
}
