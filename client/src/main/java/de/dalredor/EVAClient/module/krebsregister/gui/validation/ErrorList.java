/*
 * Keeps one shared, application-wide list of current validation errors in a static field, so every
 * validator adds and removes its items in the same place. The list is created on the first add and
 * set back to null by clear. Adding an item that is already present (by ErrorListItem's equals)
 * has no effect.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.validation;

import java.util.ArrayList;

public class ErrorList {

    private static ArrayList<ErrorListItem> errors = null;

    public static void add(ErrorListItem error) {
        if(errors == null) {
            errors = new ArrayList<ErrorListItem>();
        }
        if(!ErrorList.has(error)) {
            errors.add(error);
        }
    }

    public static void remove(ErrorListItem error) {
        if(errors != null && !errors.isEmpty()) {
            errors.remove(error);
        }
    }
    /**
     * Returns null, not an empty list, before the first add and after clear, so callers must check
     * for null.
     */
    public static ArrayList<ErrorListItem> getErrors() {
        return errors;
    }

    public static boolean has(ErrorListItem error) {
        if(errors != null && !errors.isEmpty()) {
            if(errors.contains(error)) {
                return true;
            }
        }
        return false;
    }

    public static void clear() {
        errors = null;
    }

}
