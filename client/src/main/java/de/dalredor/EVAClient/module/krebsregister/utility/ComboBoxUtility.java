/*
 * Lazily created singleton that builds String arrays of choices for Swing combo boxes, loads such
 * an array into a JComboBox, finds which entry matches a stored value, and converts reporting
 * types between stored codes and labels. Most arrays put the shared "... bitte wählen" prompt at
 * index 0, and many entries have the form "code: text", so getSelectedIndex matches a stored code
 * by prefix and falls back to index 0. getReportingType maps the short codes ST and SYST to the
 * long labels that fillMeldungstyp lists, and back again when saving.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComboBox;

public class ComboBoxUtility{
		
	private static ComboBoxUtility instance;
	private final String diagnose = "Diagnose";
	private final String verlauf = "Verlauf";
	private final String pathologie = "Pathologie";
	private final String op = "OP";
	private final String st = "ST";
	private final String stCombobox = "Strahlentherapie";
	private final String syst = "SYST";
	private final String systCombobox = "Systemische Therapie";	
	private final String tod = "Tod";
	private final String konferenz ="Tumorkonferenz";
	/**
	 * Placed at index 0 of most arrays, so the fallback index 0 from getSelectedIndex selects this
	 * prompt.
	 */
	private String initialString = "... bitte wählen";
	private String noEntryString = "ohne";
	

	private ComboBoxUtility(){

	}

	public static ComboBoxUtility getInstance(){
		if(instance == null){
			instance = new ComboBoxUtility();
		}		
		return instance;
	}
	
	
	
	public String[] fillZertifizierung(){
		String[] array = new String[4];
		array[0] = getInstance().getInitialString();
		array[1] = "1: Zentrumsfall/Primärfall";
		array[2] = "2: Zentrumsfall/kein Primärfall";
		array[3] = "3: nicht Zentrumsfall";
		return array;
	}
	
	/**
	 * The result is two entries longer than the list: the prompt, then "ohne", then the list
	 * entries in order, e.g. three entries give an array of five. A null list throws
	 * NullPointerException.
	 */
	public String[] getRecordSignGroup(List<String> recordSignGroupList) {
		int listLength = recordSignGroupList.size() + 2;
		String[] recordSignGroupArray = new String[listLength];
		recordSignGroupArray[0] = getInstance().getInitialString();
		recordSignGroupArray[1] = getInstance().getNoEntryString();
		int i = 2;
		for(String entry: recordSignGroupList) {
			recordSignGroupArray[i] = entry;
			i++;
		}
		return recordSignGroupArray;
	}
		
	/**
	 * Returns the prompt followed by 17 quarters, counting back from the current one, each written
	 * as the four-digit year directly followed by the quarter number 1 to 4.
	 */
	public String[] getQuarter(){
		int anzQuarter = 17;
		String[] quarterArray = new String[anzQuarter+1];
		Calendar myCal = new GregorianCalendar();
		
		//Erster Wert
		quarterArray[0] = getInstance().getInitialString();
		// Calendar.MONTH is zero-based, so month / 3 + 1 gives the quarter: August is month 7, 7 /
		// 3 + 1 = 3, so the entry is the year followed by "3".
		quarterArray[1] = myCal.get(Calendar.YEAR)+String.valueOf(myCal.get(Calendar.MONTH)/3 + 1);
		
		for(int i = 2;i<=anzQuarter;i++){
			// Stepping back three months moves back one quarter, and Calendar carries the year:
			// month 1 minus three months becomes month 10 of the previous year, i.e. quarter 4.
			myCal.add(Calendar.MONTH, -3);
			quarterArray[i]=myCal.get(Calendar.YEAR)+String.valueOf(myCal.get(Calendar.MONTH)/3 + 1);
		}
				
		return quarterArray;
	}

	public String getVerlauf(){
		return verlauf;
	}
	public String getOp(){
		return op;
	}
	
	public String getSt(){
		return st;
	}
	
	public String getSyst(){
		return syst;
	}
	
	public String getTod(){
		return tod;
	}
	
	public String getKonferenz(){
		return konferenz;
	}
	
	public String getDiagnose(){
		return diagnose;
	}
	
	public String getPathologie(){
		return pathologie;
	}
	
	public String getNoEntryString() {
		return noEntryString;
	}
	
	public String getInitialString() {
		return initialString;
	}
	
	/**
	 * The letter before the colon is the stored code, which getSelectedIndex matches against the
	 * start of each entry.
	 */
	public String[] getJNU(){
		String[] array = new String[4];
		array[0] = initialString;
		array[1] = "J: Ja";
		array[2] = "N: Nein";
		array[3] = "U: Unbekannt";
		return array;
	}
	
	public String[] getUN(){
		String[] array = new String[3];
		array[0] = initialString;
		array[1] = "0: keine Angabe";
		array[2] = "2: nein";
		return array;
	}
	
	public String[] getJN(){
		String[] array = new String[3];
		array[0] = initialString;
		array[1] = "J: Ja";
		array[2] = "N: Nein";
		return array;
	}
	
	public String[] fillSeitenlokalisation(){
		String[] array = new String[7];
		array[0] = getInstance().getInitialString();
		array[1] = "L: Links";
		array[2] = "R: Rechts";
		array[3] = "B: Beidseitig";
		array[4] = "M: Mittellinie/mittig";
		array[5] = "U: Unbekannt";
		array[6] = "T: Trifft nicht zu";
		return array;
	}
	
	/**
	 * No prompt entry here, so index 0 is "D: Diagnose" and the fallback of getSelectedIndex
	 * selects it.
	 */
	public String[] fillMeldeanlass() {
		String[] events = new String[6];
		
		events[0] = "D: Diagnose";
		events[1] = "B: Behandlungsbeginn";
		events[2] = "E: Behandlungsende";
		events[3] = "S: Statusänderung";
		events[4] = "M: Statusmeldung";
		events[5] = "T: Tod";
		return events;
	}
	/**
	 * Filled from the highest index down: index 0 holds the newest version and index 27
	 * "Sonstige", with no prompt. Because of prefix matching, the value "10 2004" reaches index 25
	 * "10 2004 WHO" before index 26 "10 2004 GM".
	 */
	public String[] getICDVersion(){
	String[] array = new String[28];
		array[27] = "Sonstige";
		array[26] = "10 2004 GM";
		array[25] = "10 2004 WHO";
		array[24] = "10 2005 GM";
		array[23] = "10 2005 WHO";
		array[22] = "10 2006 GM";
		array[21] = "10 2006 WHO";
		array[20] = "10 2007 GM";
		array[19] = "10 2008 GM";
		array[18] = "10 2009 GM";
		array[17] = "10 2010 GM";
		array[16] = "10 2011 GM";
		array[15] = "10 2011 WHO";
		array[14] = "10 2012 GM";
		array[13] = "10 2013 GM";
		array[12] = "10 2013 WHO";
		array[11] = "10 2014 GM";
		array[10] = "10 2015 GM";
		array[9] = "10 2016 GM";
		array[8] = "10 2016 WHO";
		array[7] = "10 2017 GM";
		array[6] = "10 2018 GM";
		array[5] = "10 2019 GM";
		array[4] = "10 2019 WHO";
		array[3] = "10 2020 GM";
		array[2] = "10 2021 GM";
		array[1] = "10 2022 GM";
		array[0] = "10 2023 GM";
		return array;
	}
	
	public String getStCombobox(){
		return stCombobox;
	}
	
	public String getSystCombobox(){
		return systCombobox;
	}
	
	/**
	 * Uses the long labels for radiation and systemic therapy, so a stored "ST" or "SYST" matches
	 * no entry by prefix and gives index 0 unless it first goes through getReportingType(value,
	 * false).
	 */
	public String[] fillMeldungstyp() {
		String[] typ = new String[8];
		typ[0] = initialString;
		typ[1] = diagnose;
		typ[2] = verlauf;
		typ[3] = op;
		typ[4] = stCombobox;
		typ[5] = systCombobox;
		typ[6] = tod;
		typ[7] = konferenz;
		return typ;
	}
	
	/**
	 * Removes all existing items first, so repeated calls replace the choices instead of appending
	 * them; a null or empty input leaves the box empty.
	 */
	public void fillComboBox(JComboBox comboBox,String[] input){
		comboBox.removeAllItems();
		if(input != null && input.length >  0){
			for(int i = 0 ; i < input.length ; i++){
				comboBox.addItem(input[i]);
			}
		}
	}
	
	/**
	 * Returns the first index whose entry starts with value, e.g. "N" in the getJNU array gives 2.
	 * A null or empty value, or no match, gives 0. A null entry met before a match throws
	 * NullPointerException.
	 */
	public int getSelectedIndex(String[] array,String value){
		int index = 0;
		if(value != null && !value.isEmpty()){
			if(array.length > 0){
				for(int i = 0 ; i < array.length ; i++){
					if(array[i].startsWith(value)){
						index = i;
						break;
					}				
				}
			}
		}
		return index;
	}
	
	/**
	 * With save true, the long labels "Strahlentherapie" and "Systemische Therapie" become "ST"
	 * and "SYST"; with save false, those codes become the labels again. Any other value, including
	 * null, is returned unchanged, e.g. "OP" in both directions.
	 */
	public String getReportingType(String value,boolean save){
		
		if(save){
			if(stCombobox.equals(value)){
				return getSt();
			}else if(systCombobox.equals(value)){
				return getSyst();
			}
		}else{
			if(st.equals(value)){
				return getStCombobox();
			}else if(syst.equals(value)){
				return getSystCombobox();
			}
		}
		return value;
	}


	/**
	 * No prompt entry, so index 0 "Karnofsky" is what getSelectedIndex falls back to.
	 */
	public String[] fillSystemAllgLeistungszustand() {
		  String[] typ = new String[2];
		   typ[0] = "Karnofsky";
		   typ[1] = "ECOG";
		   return typ;
	}
	
	//Array für N-Stadien
	public String[] fillNValuesDefault(){
		String[] array = new String[6];
		array[0] = initialString;
		array[1] = "X";
		array[2] = "0";
		array[3] = "1";
		array[4] = "2";
		array[5] = "3";
		return array;
	}
	
	public String[] fillNValuesAll(){
		String[] array = new String[15];
		array[0] = initialString;
		array[1] = "X";
		array[2] = "0";
		array[3] = "1";
		array[4] = "1a";
		array[5] = "1b";
		array[6] = "1c";
		array[7] = "2";
		array[8] = "2a";
		array[9] = "2b";
		array[10] = "2c";
		array[11] = "3";
		array[12] = "3a";
		array[13] = "3b";
		array[14] = "3c";
		return array;	
	}
	
	public String[] fillSymbol(){
		String[] array = new String[2];
		array[0] = initialString;
		array[1] = "m";
		return array;
	}
	
	public String[] fillMValuesDefault(){
		String[] array = new String[3];
		array[0] = initialString;
		array[1] = "0";
		array[2] = "1";
		return array;
	}
	
	public String[] fillMValuesAll(){
		String[] array = new String[8];
		array[0] = initialString;
		array[1] = "X";
		array[2] = "0";
		array[3] = "1";
		array[4] = "1a";
		array[5] = "1b";
		array[6] = "1c";
		array[7] = "1d";
		return array;
	}
	
	public String[] fillTValuesDefault(){
		String[] array = new String[8];
		array[0] = initialString;
		array[1] = "X";
		array[2] = "0";
		array[3] = "is";
		array[4] = "1";
		array[5] = "2";
		array[6] = "3";
		array[7] = "4";
		return array;
	}
	
	/**
	 * Each plain code comes before the longer codes that begin with it (e.g. "1" at 5 before "1a"
	 * at 6, "1a" before "1a1"), so prefix matching in getSelectedIndex finds the exact entry.
	 */
	public String[] fillTValuesAll(){
		String[] array = new String[34];
		array[0] = initialString;
		array[1] = "X";
		array[2] = "0";
		array[3] = "a";
		array[4] = "is";
		array[5] = "1";
		array[6] = "1a";
		array[7] = "1a1";
		array[8] = "1a2";
		array[9] = "1b";
		array[10] = "1c";
		array[11] = "1c1";
		array[12] = "1c2";
		array[13] = "1c3";
		array[14] = "1d";
		array[15] = "2";
		array[16] = "2a";
		array[17] = "2a1";
		array[18] = "2a2";
		array[19] = "2b";
		array[20] = "2c";
		array[21] = "2d";
		array[22] = "3";
		array[23] = "3a";
		array[24] = "3b";
		array[25] = "3c";
		array[26] = "3d";
		array[27] = "3e";
		array[28] = "4";
		array[29] = "4a";
		array[30] = "4b";
		array[31] = "4c";
		array[32] = "4d";
		array[33] = "4e";
		return array;
	}
	
	public String[] getSerumtumormarker(){
		String[] array = new String[7];
		array[0] = initialString;
		array[1] = "SX: Werte der cbSerumtumormarker nicht verfügbar oder entsprechende Untersuchungen nicht vorgenommen";
		array[2] = "S0: cbSerumtumormarker innerhalb der normalen Grenzen";
		array[3] = "S1: LDH<1,5N und HCG<5000 und AFP<1000";
		array[4] = "S2: LDH:1,5-10N oder HCG:5000-50000 oder AFP:1000-10000";
		array[5] = "S3: LDH>10 N und HCG>50000 und AFP>10000";		
		array[6] = "N: obere Grenze des Normalwertes";
		return array;
	}
	
	/**
	 * Here too a code comes before its extensions, so "II" gives index 14 rather than "IIA" at 15,
	 * and "I" gives 5.
	 */
	public String[] fillUICCStadium(){
		String[] array = new String[36];
		array[0] = getInstance().getInitialString();
		array[1] = "okk";
		array[2] = "0";
		array[3] = "0a";
		array[4] = "0is";
		array[5] = "I";
		array[6] = "IA";
		array[7] = "IA1";
		array[8] = "IA2";
		array[9] = "IA3";
		array[10] = "IB"; 
		array[11] = "IB1";
		array[12] = "IB2"; 
		array[13] = "IC";
		array[14] = "II";
		array[15] = "IIA";
		array[16] = "IIA1";
		array[17] = "IIA2";
		array[18] = "IIB";
		array[19] = "IIC";
		array[20] = "III";
		array[21] = "IIIA";
		array[22] = "IIIA1"; 
		array[23] = "IIIA2"; 
		array[24] = "IIIB";
		array[25] = "IIIC";
		array[26] = "IIIC1"; 
		array[27] = "IIIC2"; 
		array[28] = "IIID"; 
		array[29] = "IS";
		array[30] = "IV";
		array[31] = "IVA";
		array[32] = "IVA1"; 
		array[33] = "IVA2"; 
		array[34] = "IVB"; 
		array[35] = "IVC"; 
		return array;
	}
	
	
	public String[] getVeneninvasion() {
		String[] array = new String[5];
		array[0] = initialString;
		array[1] = "VX: Veneninvasion kann nicht beurteilt werden";
		array[2] = "V0: Keine Veneninvasion";
		array[3] = "V1: Mikroskopische Veneninvasion";		
		array[4] = "V2: Makroskopische Veneninvasion";
		return array;
	}
	
	public String[] getPerineuralinvasion() {
		String[] array = new String[4];
		array[0] = initialString;
		array[1] = "PnX: Perineurale Invasion kann nicht beurteilt werden";
		array[2] = "Pn0: Keine perineurale Invasion";
		array[3] = "Pn1: Perineurale Invasion";		
		return array;
	}
	
	public String[] getLymphgefaessinvasion() {
		String[] array = new String[4];
		array[0] = initialString;
		array[1] = "LX: Lymphgefäßinvasion kann nicht beurteilt werden";
		array[2] = "L0: Keine Lymphgefäßinvasion";
		array[3] = "L1: Lymphgefäßinvasion";		
		return array;
	}
	
	public String[] fillVersionTNM() {
		String[] cbVersionTNMArray = new String[4];
		cbVersionTNMArray[0] = initialString;
		cbVersionTNMArray[1] = "6";
		cbVersionTNMArray[2] = "7";
		cbVersionTNMArray[3] = "8";
		return cbVersionTNMArray;
	}
	
	/**
	 * Single-letter codes with no text, so a stored "p" matches index 2 exactly.
	 */
	public String[] getCpuPraefix() {
		String[] cpuArray = new String[4];
		cpuArray[0] = initialString;
		cpuArray[1] = "c";
		cpuArray[2] = "p";
		cpuArray[3] = "u";
		return cpuArray;
	}
}
