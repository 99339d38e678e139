/*
 * Declares two boolean checks, evaluate and callEvaluateFilled, for implementing classes.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

public interface EvaluatorInterface {

    public boolean evaluate();

    public boolean callEvaluateFilled();

}
