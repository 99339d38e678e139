/*
 * Describes one XML element built from GUI components: a tag name, an optional bound component,
 * attribute components keyed by name, and child objects that form a tree. decideToParse reports
 * whether the element should be included: always when forced, otherwise from its decider listener
 * and its context forms being filled.
 */
package de.dalredor.EVAClient.module.notfall.rework.persistence;

import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * The {@code DataTransferObject} is used for storing and loading the values of the GUI.
 */
public class DataTransferObject {

    private String xmlTagName;
    private JComponent formElement;
    /**
     * The constructor copies the varargs into a new list, so it is non-null after construction.
     */
    private ArrayList<Form> contextForms;
    private boolean forceParse = false;
    private HashMap<String, JComponent> attributes = new HashMap<>();
    /**
     * Null until the first addChild and again after removeAllChildren, so hasChildren tests for
     * null, not emptiness; removing the last child leaves an empty list and hasChildren still
     * true.
     */
    private ArrayList<DataTransferObject> children = null;
    private Form.DecideValidationDocumentListener decideValidationDocumentListener = null;

    public DataTransferObject(String xmlTagName, Form.DecideValidationDocumentListener decideValidationDocumentListener, Form... contextForms) {
        this.xmlTagName = xmlTagName;
        this.decideValidationDocumentListener = decideValidationDocumentListener;
        this.contextForms = new ArrayList<>(Arrays.asList(contextForms));
    }

    public void addContextForm(Form form) {
        if (contextForms == null) contextForms = new ArrayList<>();
        contextForms.add(form);
    }

    public boolean decideToParse() {
        if (forceParse) return true;

        // when the xml element has no attached decide listeners
        if (decideValidationDocumentListener == null) {
            return checkContextFormsForFilled();
        }

        // when the xml element has a decider, it checks if its context isFilled (is dependant from order!)
        this.decideValidationDocumentListener.evaluate();
        // Both the decider's container and at least one context form must be filled; with no
        // context forms the result is false.
        return this.decideValidationDocumentListener.getIsFilledInContainer() && checkContextFormsForFilled();

    }

    /**
     * Re-evaluates each form with evaluateFilled(false) and returns true at the first filled one;
     * forms after it are not evaluated.
     */
    private boolean checkContextFormsForFilled() {
        for (Form contextForm : contextForms) {
            contextForm.evaluateFilled(false);
            if (contextForm.getIsFilled()) return true;
        }
        return false;
    }

    public void setXmlTagName(String xmlTagName) {
        this.xmlTagName = xmlTagName;
    }

    public String getXmlTagName() {
        return this.xmlTagName;
    }

    public JComponent getFormElement() {
        return formElement;
    }

    public void setFormElement(JComponent formElement) {
        this.formElement = formElement;
    }

    public void forceParse() {
        this.forceParse = true;
    }

    public void addAttribute(String key, JComponent valueFormComponent) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        this.attributes.put(key, valueFormComponent);
    }

    public void removeAttribute(String key) {
        if (this.attributes != null) {
            this.attributes.remove(key);
        }
    }

    public void addChild(DataTransferObject xmlDTO) {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }

        // Children equal to one already present are ignored, so each appears once.
        if (!this.children.contains(xmlDTO)) {
            this.children.add(xmlDTO);
        }
    }

    public void removeChild(DataTransferObject xmlDTO) {
        if (this.children != null && this.children.contains(xmlDTO)) {
            this.children.remove(xmlDTO);
        }
    }

    public void removeAllChildren() {
        this.children = null;
    }

    public boolean hasChildren() {
        return this.children != null;
    }

    public ArrayList<DataTransferObject> getAllChildren() {
        return children;
    }

    public ArrayList<Form> getAllContextForms() { return contextForms; }

    public HashMap<String, JComponent> getAttributes() {
        return attributes;
    }
}
