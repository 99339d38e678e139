/*
 * Lazily builds one shared wrapper around a JnaDialog and turns a positional string array from the
 * terminal into the arguments of that dialog's showDialog call. params[0] holds the title and an
 * optional subtitle, params[1] the message, params[2] the default value, params[3] the cancel
 * flag, params[4] the placement mode and params[5] an optional confirmation text; entries beyond
 * the array length keep the defaults set first.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.terminal.VTeva;

import java.awt.Component;
import java.awt.Point;

public class EvaJnaDialog {

    /**
     * Volatile is what makes the double-checked locking below hand other threads a fully
     * constructed instance.
     */
    private static volatile EvaJnaDialog instance;

    private JnaDialog jnaDialog;

    /**
     * The evaClient argument is used only by the call that creates the instance; later calls
     * ignore it.
     */
    public static EvaJnaDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (EvaJnaDialog.class) {
                if (instance == null) {
                    instance = new EvaJnaDialog(evaClient);
                }
            }
        }
        return instance;
    }

    public String showDialog(VTeva terminal, String[] params) {

        Component parent = terminal;
        Point location = null;
        String title = "";
        String subTitle = "";
        String message = "";
        String defaultValue = "";
        boolean showCancelButton = true;
        String confirmationText = "";

        if (params.length > 0) {
            title = params[0];
            if (title.contains( " - ")) {
                // With limit -1 trailing empty parts are kept, so "Kunde - " yields subtitle "",
                // and any text after a second " - " is dropped.
                String[] titles = title.split(" - ", -1);
                title = titles[0];
                subTitle = titles[1];
            }
        }

        if (params.length > 1) {
            // For example "Summe#10¤" becomes "<html>Summe<br>10&euro;</html>".
            message = "<html>" + params[1].replace("#","<br>").replace("¤","&euro;") + "</html>";
        }

        if (params.length > 2) {
            defaultValue = params[2];
        }

        // 1 means do not show cancel button
        // any other value means do show cancel button
        if (params.length > 3) {
            showCancelButton = !"1".equals(params[3]);
        }

        // 0 means cursor position
        // 1 means last mouse left click position
        // 2 means last mouse right click position
        // any other value keeps the terminal as parent
        if (params.length > 4) {
            // For modes 0 to 2 the parent is cleared and a screen position from the terminal is
            // passed instead.
            if ("0".equals(params[4])) {
                parent = null;
                location = terminal.getLastCursorScreenPosition();

            } else if ("1".equals(params[4])) {
                parent = null;
                location = terminal.getLastLeftMouseclickScreenPosition();
            } else if ("2".equals(params[4])) {
                parent = null;
                location = terminal.getLastRightMouseclickScreenPosition();
            }
        }

        // A blank or whitespace-only entry leaves the confirmation text empty.
        if (params.length > 5 && !params[5].trim().isEmpty()) {
            confirmationText = "<html><b>Bestätigung:</b> " + params[5].replace("#","<br>") + "</html>";
        }

        return jnaDialog.showDialog(parent, location, title, subTitle, message, defaultValue, showCancelButton, confirmationText);
    }

    public String showDialog(Component parent, Point location, String title, String subTitle, String message,
                              String defaultValue, boolean showCancelButton, String confirmationText) {

        return jnaDialog.showDialog(parent, location, title, subTitle, message, defaultValue, showCancelButton, confirmationText);
    }

    private EvaJnaDialog(EVAClientInterface evaClient) {
        this.jnaDialog = new JnaDialog(evaClient);
    }

}
