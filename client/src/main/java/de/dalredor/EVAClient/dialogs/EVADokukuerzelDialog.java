package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.terminal.VTeva;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zeigt das Dokukuerzeldialog
 */
public class EVADokukuerzelDialog {
	private static volatile EVADokukuerzelDialog instance = null;

	/**
	 * Lazily created shared instance; only the evaClient of the first call is used.
	 */
	public static EVADokukuerzelDialog getInstance(EVAClientInterface evaClient){
		if (instance == null) {
			synchronized (EVADokukuerzelDialog.class) {
				if(instance == null) {
					instance = new EVADokukuerzelDialog(evaClient);
				}
			}
		}
		return instance;
	}

	/**
	 * Einstiegspunkt für VT-Aufruf
	 * @param terminal
	 * @param params [0] Position des Fensters: 0 = Cursor, 1 = Linksklick, 2 = Rechtsklick;
	 * 								[1] vorbelegtes Dokukürzel; [2] Kürzelfilter (durch § getrennt);
	 * 								[3] Infotext (# als Zeilenumbruch)
	 * @return ausgewähltes Dokukürzel, "" wenn keins ausgewählt wurde.
	 */
	public String showDialog(VTeva terminal, String[] params) {
		String preSelectedDokukuerzel = "";
		List<String> akzFilter = null;
		String infoText = "";


		// x - Position des Dialogs
		Component parent = terminal;
		// With a known position code the parent is set to null so the point decides placement.
		// Unknown codes keep the terminal as parent and x null.
		Point x = null;
		if(params.length > 0) {
			if("0".equals(params[0])) {
				parent = null;
				x = terminal.getLastCursorScreenPosition(); // wurde per Tastatur gestartet, also Position des Cursors verwenden
			} else if ("1".equals(params[0])){
				parent = null;
				x = terminal.getLastLeftMouseclickScreenPosition();  					// Mausposition verwenden
			} else if ("2".equals(params[0])) {
				parent = null;
				x = terminal.getLastRightMouseclickScreenPosition(); 				// Mausposition verwenden
			}
		}

		// Vorbelegtes Dokukürzel
		if (params.length > 1){
			preSelectedDokukuerzel = params[1];
		}

		// Filter für die Dokukürzel
		if (params.length > 2){
			if (params[2].length() > 0){
				// "A§B§C" becomes [A, B, C]. An empty filter string leaves akzFilter null.
				akzFilter = new ArrayList<String>(Arrays.asList(params[2].split("§")));
			}
		}

		// Infotext, # wird zum Zeilenumbruch
		if (params.length > 3){
				// "Zeile1#Zeile2" becomes "<html>Zeile1<br>Zeile2</html>". Without params[3] the
				// text stays "".
				infoText = "<html>" + params[3].replace("#", "<br>") + "</html>";
		}

		return showDialog(parent, x, preSelectedDokukuerzel, akzFilter, infoText);
	}

	/**
	 * @param parent
	 * @param x Position des Fensters
	 * @param preSelectedDokukuerzel Dokukürzel, auf das die Auswahl springen soll.
	 * @param akzFilter mitgeschickte Liste zum filtern der Richtliniendokukuerzel
	 * @param infoText	anzuzeigender Infotext
	 * @return ausgewähltes Dokukürzel, "" wenn keins ausgewählt wurde.
	 */
	public String showDialog(Component parent, Point x, String preSelectedDokukuerzel, List<String> akzFilter, String infoText) {
		EVADokumentationskuerzel dokuKuerzel;
		dokuKuerzel = dokukuerzelDialog.showDialog(parent, x, preSelectedDokukuerzel, akzFilter, infoText);
		// A null result from the inner dialog is mapped to "", so callers never get null.
		return (dokuKuerzel == null) ? "" : dokuKuerzel.getKuerzel();
	}



	private final DokukuerzelDialog dokukuerzelDialog;

	private EVADokukuerzelDialog(EVAClientInterface evaClient) {
		dokukuerzelDialog = new DokukuerzelDialog(evaClient);
	}
}
