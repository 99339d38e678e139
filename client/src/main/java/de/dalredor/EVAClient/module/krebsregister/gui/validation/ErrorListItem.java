package de.dalredor.EVAClient.module.krebsregister.gui.validation;

/**
 * Ein Eintrag der ErrorList: Feldname und Meldung eines fehlgeschlagenen Validators. Jeder
 * Validator hält sein eigenes Objekt; die Liste erkennt es an der Identität wieder.
 */
public class ErrorListItem {

    private String fieldName;
    private String message;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
