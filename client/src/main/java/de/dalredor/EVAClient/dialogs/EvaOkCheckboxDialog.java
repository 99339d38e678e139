/*
 * Turns a terminal's string parameters into a confirmation dialog with a checkbox and passes the
 * call on to one shared OkCheckboxDialog, returning its result unchanged. The parameters are read
 * by position: title (an optional " - " splits off a subtitle), message, type, position source and
 * checkbox text. Any parameter that is missing keeps its default.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.terminal.VTeva;

import java.awt.Component;
import java.awt.Point;

/**
 * Bestätigungsmeldung mit Checkbox.
 */
public class EvaOkCheckboxDialog {

	private static volatile EvaOkCheckboxDialog instance = null;

	private final OkCheckboxDialog okCheckboxDialog;

	/**
	 * Only the first call's client is used to build the wrapped dialog.
	 */
	public static EvaOkCheckboxDialog getInstance(EVAClientInterface evaClient) {
		if (instance == null) {
			synchronized (EvaOkCheckboxDialog.class) {
				if (instance == null) {
					instance = new EvaOkCheckboxDialog(evaClient);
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
		String checkboxText = "";
		int type = 0;
		if (params.length > 0) {
			title = params[0];
			if (title.contains(" - ")) {
				// Only the first two parts are used; for example, "A - B - C" gives title "A" and
				// subtitle "B".
				String[] titles = title.split(" - ", -1);
				title = titles[0];
				subTitle = titles[1];
			}
		}
		if (params.length > 1) {
			// Each # in the message becomes an HTML line break.
			message = "<html>" + params[1].replace("#", "<br>") + "</html>";
		}
		if (params.length > 2) {
			// Only "0", "1" and "2" change the type; any other value leaves it at 0.
			if ("0".equals(params[2])) {
				type = 0;
			} else if ("1".equals(params[2])) {
				type = 1;
			} else if ("2".equals(params[2])) {
				type = 2;
			}
		}
		if (params.length > 3) {
			// "0", "1" and "2" place the dialog at the last cursor, left-click or right-click
			// screen position and drop the terminal as parent. Any other value keeps the dialog
			// relative to the terminal.
			if ("0".equals(params[3])) {
				parent = null;
				location = terminal.getLastCursorScreenPosition();
			} else if ("1".equals(params[3])) {
				parent = null;
				location = terminal.getLastLeftMouseclickScreenPosition();
			} else if ("2".equals(params[3])) {
				parent = null;
				location = terminal.getLastRightMouseclickScreenPosition();
			}
		}
		if (params.length > 4) {
			checkboxText = params[4];
		}
		return okCheckboxDialog.showDialog(parent, location, type, title, subTitle, message, checkboxText);
	}

	public String showDialog(Component parent, Point location, int type, String title, String subTitle, String message, String checkboxText) {
		return okCheckboxDialog.showDialog(parent, location, type, title, subTitle, message, checkboxText);
	}

	private EvaOkCheckboxDialog(EVAClientInterface evaClient) {
		this.okCheckboxDialog = new OkCheckboxDialog(evaClient);
	}
}
