/*
 * Keeps one process-wide list of validation errors in a static field, created on the first add and
 * set back to null by clear. Add skips an item already contained, and getErrors returns null until
 * something is added.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.validation;

import de.dalredor.EVAClient.module.krebsregister.gui.validation.ErrorListItem;

import java.util.ArrayList;

public class ErrorList {

    private static ArrayList<ErrorListItem> errors = null;

    public static void add(ErrorListItem error) {
        if (errors == null)
            errors = new ArrayList<>();
        if (!has(error))
            errors.add(error);
    }

    public static void remove(ErrorListItem error) {
        if (errors != null && !errors.isEmpty())
            errors.remove(error);
    }

    public static ArrayList<ErrorListItem> getErrors() {
        return errors;
    }

    public static boolean has(ErrorListItem error) {
        return errors != null && !errors.isEmpty() && errors.contains(error);
    }

    public static void clear() {
        errors = null;
    }

}
