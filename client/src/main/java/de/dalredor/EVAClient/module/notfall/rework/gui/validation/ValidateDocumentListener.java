/*
 * Re-runs a form's evaluators on every document change and shows the outcome on the form's sidebar
 * button: an italic font when any evaluator reports filled content, and a colour chosen from
 * whether any evaluator reports an error. Evaluators are registered with addEvaluator and polled
 * in insertion order.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;

import java.util.ArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ValidateDocumentListener implements DocumentListener {

    
    private final ArrayList<EvaluatorInterface> evaluators = new ArrayList<>();
    private final Form form;

    
    public ValidateDocumentListener(Form form) {
        this.form = form;
    }
    
    public void addEvaluator(EvaluatorInterface evaluator) {
        this.evaluators.add(evaluator);
    }
    
    @Override
    public void insertUpdate(DocumentEvent e) {
        evaluate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        evaluate();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        evaluate();
    }

    public void evaluate() {
        boolean error = false;
        for (EvaluatorInterface evaluator : evaluators) {
            // The loop stops at the first error, so the evaluate calls of later evaluators are
            // skipped for this change.
            if (evaluator.evaluate()) {
                error = true;
                break;
            }
        }
        
        boolean isFilled = false;
        for (EvaluatorInterface evaluator : this.evaluators) {
            if (evaluator.callEvaluateFilled()) {
                isFilled = true;
                break;
            }
        }

        if (isFilled) {
            form.getSidebarButton().setFont(FontProvider.getInstance().getFont14Italic());
        } else {
            form.getSidebarButton().setFont(FontProvider.getInstance().getFont14());
        }
        
        // The second argument tells setSidebarButtonColor whether this form's ID equals the
        // sidebar's current form.
        form.setSidebarButtonColor(error, (form.getID() == form.getSidebar().getCurrentForm()));
        
    }
}
