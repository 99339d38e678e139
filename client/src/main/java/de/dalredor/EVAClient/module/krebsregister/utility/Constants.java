/*
 * Shared string constants: module identifiers, reporting-type codes with their long labels, and
 * section titles grouped under the diagnosis reporting type. The short codes "ST" and "SYST" and
 * their long forms are the same strings that ComboBoxUtility holds in its own fields and
 * translates in getReportingType, so a change here has to be matched there to keep stored codes
 * and labels in step.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

public class Constants {

	public static final String obds = "oBDS";
	public static final String germanDate = "germanDate";
	public static final String modulDarm = "ModulDarm";
	public static final String modulDKKR = "ModulDKKR";
	public static final String modulProstata = "ModulProstata";
	public static final String modulAllgemein = "ModuleAllgemein";
	public static final String modulMamma = "ModulMamma";
	public static final String modulMalignesMelanom = "ModulMalignesMelanom";

	/* ReportingTypes */
	public static final String systTherapie = "SYST"; // reportingtyp - just value
	public static final String systTherapieLong = "Systemische Therapie";
	public static final String verlauf = "Verlauf"; // both, value and label are the same 
	public static final String komplikationen = "Komplikationen";
	/**
	 * strahlentherapie and strahlentherapieLong are the second such pair, stored as "ST" and shown
	 * as "Strahlentherapie".
	 */
	public static final String strahlentherapie = "ST"; // reportingtyp - just value
	public static final String strahlentherapieLong = "Strahlentherapie";
	public static final String operation = "OP"; // reportingtyp - just value
	public static final String tumorkonferenz = "Tumorkonferenz"; // reportingtyp - just value
	public static final String tod = "Tod"; // reportingtyp - just value
	
	/* Reportingtyp: Diagnosis */
	public static final String grunddatenDiagnose = "Grunddaten Diagnose";
	public static final String pTNM = "pTNM";
	public static final String cTNM = "cTNM";
	public static final String leistungszustand = "Leistungszustand";
	public static final String meldung = "Meldung";
	public static final String diagnose = "Diagnose";
	public static final String histologie = "Histologie";
	
	//weitere Klassifikationen
	public static final String weitereKlassifikationen = "weitere Klassifikationen";
	/**
	 * The English field names differ from the German strings they hold, so any code that compares
	 * against displayed text has to use these values, not the names.
	 */
	public static final String distantMetastases = "Fernmetastasen";
	public static final String predictions = "fruehere Tumorerkrankungen";
	public static final String genetic = "Genetik";
	public static final String sideEffects = "Nebenwirkung";
}
