/*
 * Lists documentation types, each with a German display label, and maps a type token or a file
 * name to a constant. UNKW is returned when nothing matches.
 */
package de.dalredor.EVAClient.kvconnect.data.enums;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DMP {
    UNKW("Unbekannte Dokumentationsart"),
    DM1("Diabetes mellitus Typ 1"),
    DM1neu("Diabetes mellitus Typ 1 (neu)"),
    DM2("Diabetes mellitus Typ 2"),
    DM2neu("Diabetes mellitus Typ 2 (neu)"),
    KHK("Koronare Herzkrankheit"),
    KHKneu("Koronare Herzkrankheit (neu)"),
    BK("Brustkrebs"),
    AB("Asthma bronchiale"),
    ABneu("Asthma bronchiale (neu)"),
    COPD("COPD"),
    COPDneu("COPD (neu)"),
    FEK("Früherkennungs-Koloskopie"),
    DIA("QS Dialyse"),
    ZZ("QS Zervix-Zyto"),
    eHKS("Hautkrebs-Screening"),
    QSMG("QS Vereinbarung Molekulargenetik"),
    QSHGV("QS Vereinbarung Hörgeräteversorgung"),
    QSHGVK("QS Vereinbarung Hörgerätevereinbarung Kinder"),
    BERST("Berichtersteller"),
    QSHLT("QS Holmiumlaser-Therapie"),
    QSKE("QS Kapselendoskopie"),
    HI("Herzinsuffizienz"),
    DE("Depression"),
    CR("Rückenschmerz"),
    OST("Osteoporose"),
    RA("Rheumatoide Arthritis");

	/**
	 * Takes the text after the first "_<digit>_" up to the last ".zip.xkm", ignoring case; for
	 * "x_1_DM2_y.zip.xkm" it yields "DM2_y", whose first "_" token "DM2" resolves to DM2.
	 */
	private static final Pattern REGEX = Pattern.compile("(?<=(_\\d_)).*(?=\\.zip\\.xkm)", Pattern.CASE_INSENSITIVE);
    private final String label;

    private DMP(String label) {
        this.label = label;
    }

	public String getLabel() {
		return label;
	}
	
	public static DMP resolve(String token) {
		// Compares constant names ignoring case, so "dm2neu" gives DM2neu; a null or unknown token
		// falls through to UNKW.
		for (DMP v : DMP.values())
			if (v.toString().equalsIgnoreCase(token))
				return v;
		return UNKW;
	}
	
	public static DMP resolveFilename(String filename) {
		Matcher m = REGEX.matcher(filename);
		
		if (m.find()) {
			String[] tokens = m.group().split("_");
			// A match made only of underscores splits into an empty array, which this check sends
			// to UNKW.
			if (tokens.length > 0)
				return resolve(tokens[0]);
		}
		
		return UNKW;
	}
}
