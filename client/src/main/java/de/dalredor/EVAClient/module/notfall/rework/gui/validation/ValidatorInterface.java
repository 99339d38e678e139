/*
 * Contract for field validators: a label to mark, an enable switch, an evaluate check, and removal
 * from the shared ErrorList.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

import javax.swing.JComponent;
import javax.swing.JLabel;

public interface ValidatorInterface 
{

    void addLabelOfField(JLabel label);

    void setEnabled(boolean enabled);

    JLabel getLabelOfField();

    boolean evaluate(JComponent fieldToEvaluate);

    void removeFromErrorList();
    
}
