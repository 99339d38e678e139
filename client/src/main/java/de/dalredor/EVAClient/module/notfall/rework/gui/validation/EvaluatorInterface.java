/*
 * Two boolean checks polled by ValidateDocumentListener: error present, content filled.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

public interface EvaluatorInterface {

    boolean evaluate();

    boolean callEvaluateFilled();

}
