/*
 * Holds a constant lookup from a javax.print paper size name to the label the printer format list
 * uses, for mapping a printer's MediaSizeName to the matching entry in print settings.
 */
package de.dalredor.EVAClient.helpers.print;

import java.util.Map;

import javax.print.attribute.standard.MediaSizeName;

/**
 * Hilfen für die Druckeinstellungen.
 */
public final class PrintUtil {

	/** Papierformat des Druckers (MediaSizeName.toString()) → Name in der Formatliste des Druckers */
	public static final Map<String, String> mediaSizeNameMap = Map.of(
			MediaSizeName.ISO_A3.toString(), "A3 (ISO/DIN & JIS)",
			MediaSizeName.ISO_A4.toString(), "A4 (ISO/DIN & JIS)",
			MediaSizeName.ISO_A5.toString(), "A5 (ISO/DIN & JIS)",
			MediaSizeName.ISO_A6.toString(), "A6 (ISO/DIN & JIS)",
			MediaSizeName.ISO_B5.toString(), "B5 (ISO/DIN)",
			MediaSizeName.JIS_B5.toString(), "B5 (JIS)",
			MediaSizeName.NA_LETTER.toString(), "Letter",
			MediaSizeName.NA_LEGAL.toString(), "Legal");

	/**
	 * The private constructor prevents instances, since the class only holds constants.
	 */
	private PrintUtil() {
	}
}
