/*
 * Contract shared by field validators: attach and read the label that shows the error, check a
 * component (true means it failed), undo the error mark, and turn checking on or off.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

import javax.swing.JComponent;
import javax.swing.JLabel;

public interface ValidatorInterface {

    public void addLabelOfField(JLabel label);

    public JLabel getLabelOfField();

    public boolean evaluate(JComponent fieldToEvaluate);

    /*
     * Fehler aus Fehlerliste entfernen
     * LabelOfField wieder in Standardfarbe
     */
    public void removeFromErrorList();

    public void setEnabled(boolean enabled);
}
