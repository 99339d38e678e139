/*
 * Supplies a fixed set of dosage form codes paired with display labels, held in one static list
 * that lives for the whole run of the program. getDosageForms fills the list on its first call,
 * guarded by a static flag, and hands out a fresh array holding the same entries each time.
 * getDosageFormByCode goes through getDosageForms, so it works even when it is the first call
 * made. The list and the flag are the only state the two methods share, and nothing in the class
 * removes entries, so the table does not change once it is filled. Callers get either the whole
 * table as an array or one entry matched on its exact code, with a blank entry standing in for an
 * unknown code.
 */
package de.dalredor.EVAClient.module.notfall.rework.providers;

import de.dalredor.EVAClient.module.krebsregister.providers.KeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the fixed table of dosage form codes with their display labels, built lazily on the first
 * call to getDosageForms and kept for the lifetime of the class. Each label has the form "(CODE)
 * description", so the code shows up in the visible text as well as in the key.
 */
public class DosageFormProvider {
	/**
	 * Set to true only after the whole table has been added, so later calls skip the add block.
	 * The list is never cleared, so without this guard every call would append all entries again
	 * and the returned array would hold duplicates.
	 */
	private static boolean populated = false;
	/**
	 * Filled once and never cleared; its order is the order callers receive in getDosageForms.
	 */
	private static final List<KeyValue> dosageForms = new ArrayList<>();
	
	/**
	 * Returns every dosage form in list order, 278 entries in total including the blank first one.
	 * Each call builds a new array from the list, so changing the array does not change the table.
	 * The KeyValue elements are the same objects on every call, not copies.
	 */
	public static KeyValue[] getDosageForms(){
		// On the first call the flag is false, so this block appends all 278 entries and then sets
		// the flag. On the second and later calls the flag is true, the block is skipped and the
		// list stays at 278 entries. The check runs the same way whether the first call comes from
		// outside or from getDosageFormByCode.
		if (!populated) {
			// The blank entry goes first on purpose: it is always element 0 of the returned array,
			// ahead of the real codes. getDosageFormByCode("") matches this stored entry.
			dosageForms.add(new KeyValue("", ""));
			// The remaining entries are ordered alphabetically by code. Keep that order when
			// adding a code, because callers get the array in exactly this sequence. Codes are
			// three-letter upper-case keys and each appears once, so a lookup by code finds at
			// most one entry.
			dosageForms.add(new KeyValue("AEO", "(AEO) Ätherisches Öl"));
			// Array positions follow the order of these lines: the blank entry is index 0, AEO is
			// index 1 and this AMP entry is index 2. Inserting a line in the middle shifts every
			// later index by one, so anything that keeps an index instead of a code would then
			// point at a different form.
			dosageForms.add(new KeyValue("AMP", "(AMP) Ampullen"));
			dosageForms.add(new KeyValue("APA", "(APA) Ampullenpaare"));
			dosageForms.add(new KeyValue("ASN", "(ASN) Augen- und Nasensalbe"));
			dosageForms.add(new KeyValue("ASO", "(ASO) Augen- und Ohrensalbe"));
			dosageForms.add(new KeyValue("ATO", "(ATO) Augen- und Ohrentropfen"));
			dosageForms.add(new KeyValue("ATR", "(ATR) Augentropfen"));
			dosageForms.add(new KeyValue("AUB", "(AUB) Augenbad"));
			dosageForms.add(new KeyValue("AUC", "(AUC) Augencreme"));
			dosageForms.add(new KeyValue("AUG", "(AUG) Augengel"));
			dosageForms.add(new KeyValue("AUS", "(AUS) Augensalbe"));
			dosageForms.add(new KeyValue("BAD", "(BAD) Bad"));
			dosageForms.add(new KeyValue("BAL", "(BAL) Balsam"));
			dosageForms.add(new KeyValue("BAN", "(BAN) Bandage"));
			dosageForms.add(new KeyValue("BEU", "(BEU) Beutel"));
			dosageForms.add(new KeyValue("BIN", "(BIN) Binden"));
			dosageForms.add(new KeyValue("BON", "(BON) Bonbons"));
			dosageForms.add(new KeyValue("BPL", "(BPL) Basisplatte"));
			dosageForms.add(new KeyValue("BRE", "(BRE) Brei"));
			dosageForms.add(new KeyValue("BTA", "(BTA) Brausetabletten"));
			dosageForms.add(new KeyValue("CRE", "(CRE) Creme"));
			dosageForms.add(new KeyValue("DFL", "(DFL) Durchstechflaschen"));
			dosageForms.add(new KeyValue("DIG", "(DIG) Digitale Gesundheitsanwendungen"));
			dosageForms.add(new KeyValue("DIL", "(DIL) Dilution"));
			dosageForms.add(new KeyValue("DIS", "(DIS) Depot-Injektionssuspension"));
			dosageForms.add(new KeyValue("DKA", "(DKA) Dragees in Kalenderpackung"));
			dosageForms.add(new KeyValue("DOS", "(DOS) Dosieraerosol"));
			dosageForms.add(new KeyValue("DRA", "(DRA) Dragees"));
			dosageForms.add(new KeyValue("DRM", "(DRM) Dragees magensaftresistent"));
			dosageForms.add(new KeyValue("DSC", "(DSC) Dosierschaum"));
			dosageForms.add(new KeyValue("DSS", "(DSS) Dosierspray"));
			dosageForms.add(new KeyValue("EDP", "(EDP) Einzeldosis-Pipetten"));
			dosageForms.add(new KeyValue("EIN", "(EIN) Einreibung"));
			dosageForms.add(new KeyValue("ELE", "(ELE) Elektroden"));
			dosageForms.add(new KeyValue("ELI", "(ELI) Elixier"));
			dosageForms.add(new KeyValue("EMU", "(EMU) Emulsion"));
			dosageForms.add(new KeyValue("ESS", "(ESS) Essenz"));
			dosageForms.add(new KeyValue("ESU", "(ESU) Erwachsenen-Suppositorien"));
			dosageForms.add(new KeyValue("EXT", "(EXT) Extrakt"));
			dosageForms.add(new KeyValue("FBE", "(FBE) Filterbeutel"));
			dosageForms.add(new KeyValue("FBW", "(FBW) Franzbranntwein"));
			dosageForms.add(new KeyValue("FDA", "(FDA) Filmdragees"));
			dosageForms.add(new KeyValue("FER", "(FER) Fertigspritzen"));
			dosageForms.add(new KeyValue("FET", "(FET) Fettsalbe"));
			dosageForms.add(new KeyValue("FLA", "(FLA) Flasche"));
			dosageForms.add(new KeyValue("FLE", "(FLE) Flüssigkeit zum Einnehmen"));
			dosageForms.add(new KeyValue("FLU", "(FLU) Flüssig"));
			dosageForms.add(new KeyValue("FMR", "(FMR) Filmtabletten magensaftresistent"));
			dosageForms.add(new KeyValue("FOL", "(FOL) Folie"));
			// Every code here has three letters, so the label prefix such as "(FRB) " is always
			// six characters, and the description starts at character 6 of the label. This holds
			// for every entry except the blank one, whose label is empty.
			dosageForms.add(new KeyValue("FRB", "(FRB) Beutel mit retardierten Filmtabletten"));
			dosageForms.add(new KeyValue("FSE", "(FSE) Flüssigseife"));
			dosageForms.add(new KeyValue("FTA", "(FTA) Filmtabletten"));
			dosageForms.add(new KeyValue("GEK", "(GEK) Granulat zur Entnahme aus Kapseln"));
			dosageForms.add(new KeyValue("GEL", "(GEL) Gel"));
			dosageForms.add(new KeyValue("GLI", "(GLI) Gas und Lösungsmittel zur Herstellung einer Injektions-/Infusionsdispersion"));
			dosageForms.add(new KeyValue("GLO", "(GLO) Globuli"));
			dosageForms.add(new KeyValue("GMR", "(GMR) Magensaftresistentes Granulat"));
			dosageForms.add(new KeyValue("GPA", "(GPA) Gelplatte"));
			dosageForms.add(new KeyValue("GRA", "(GRA) Granulat"));
			dosageForms.add(new KeyValue("GSE", "(GSE) Granulat zur Herstellung einer Suspension zum Einnehmen"));
			dosageForms.add(new KeyValue("GUL", "(GUL) Gurgellösung"));
			dosageForms.add(new KeyValue("HAS", "(HAS) Handschuhe"));
			dosageForms.add(new KeyValue("HKM", "(HKM) Magensaftresistente Hartkapseln"));
			dosageForms.add(new KeyValue("HKP", "(HKP) Hartkapseln"));
			dosageForms.add(new KeyValue("HPI", "(HPI) Hartkapseln mit Pulver zur Inhalation"));
			dosageForms.add(new KeyValue("HVW", "(HVW) Hartkapseln mit veränderter Wirkstofffreisetzung"));
			dosageForms.add(new KeyValue("IFA", "(IFA) Infusionsampullen"));
			dosageForms.add(new KeyValue("IFB", "(IFB) Infusionsbeutel"));
			dosageForms.add(new KeyValue("IFD", "(IFD) Infusionsdispersion"));
			dosageForms.add(new KeyValue("IFE", "(IFE) Injektionslösung in einer Fertigspritze"));
			dosageForms.add(new KeyValue("IFF", "(IFF) Infusionsflaschen"));
			dosageForms.add(new KeyValue("IFK", "(IFK) Infusionslösungskonzentrat"));
			dosageForms.add(new KeyValue("IFL", "(IFL) Injektionsflaschen"));
			dosageForms.add(new KeyValue("IFS", "(IFS) Infusionsset"));
			dosageForms.add(new KeyValue("IHA", "(IHA) Inhalationsampullen"));
			dosageForms.add(new KeyValue("IHP", "(IHP) Inhalationspulver"));
			dosageForms.add(new KeyValue("IID", "(IID) Injektions- und Infusionsdispersion"));
			dosageForms.add(new KeyValue("IIE", "(IIE) Injektions- oder Infusionslösung oder Lösung zum Einnehmen"));
			dosageForms.add(new KeyValue("IIL", "(IIL) Injektions-, Infusionslösung"));
			dosageForms.add(new KeyValue("IIM", "(IIM) Injektionslösung zur intramuskulären Anwendung"));
			dosageForms.add(new KeyValue("IJD", "(IJD) Injektionsdispersion"));
			dosageForms.add(new KeyValue("IKA", "(IKA) Inhalationskapseln"));
			dosageForms.add(new KeyValue("ILO", "(ILO) Injektionslösung"));
			dosageForms.add(new KeyValue("IMP", "(IMP) Implantat"));
			dosageForms.add(new KeyValue("INF", "(INF) Infusionslösung"));
			dosageForms.add(new KeyValue("INH", "(INH) Inhalat"));
			dosageForms.add(new KeyValue("INI", "(INI) Injektions-, Infusionsflaschen"));
			dosageForms.add(new KeyValue("INL", "(INL) Inhalationslösung"));
			dosageForms.add(new KeyValue("INS", "(INS) Instant-Tee"));
			dosageForms.add(new KeyValue("IST", "(IST) Instillation"));
			dosageForms.add(new KeyValue("ISU", "(ISU) Injektionssuspension"));
			dosageForms.add(new KeyValue("IUP", "(IUP) Intrauterinpessar"));
			dosageForms.add(new KeyValue("KAN", "(KAN) Kanülen"));
			dosageForms.add(new KeyValue("KAP", "(KAP) Kapseln"));
			dosageForms.add(new KeyValue("KAT", "(KAT) Katheter"));
			dosageForms.add(new KeyValue("KDA", "(KDA) Kaudragees"));
			dosageForms.add(new KeyValue("KEG", "(KEG) Kegel"));
			dosageForms.add(new KeyValue("KER", "(KER) Kerne"));
			dosageForms.add(new KeyValue("KGU", "(KGU) Kaugummi"));
			dosageForms.add(new KeyValue("KID", "(KID) Konzentrat zur Herstellung einer Infusionsdispersion"));
			dosageForms.add(new KeyValue("KII", "(KII) Konzentrat zur Herstellung einer Injektions- oder Infusionslösung"));
			dosageForms.add(new KeyValue("KKS", "(KKS) Kleinkinder-Suppositorien"));
			dosageForms.add(new KeyValue("KLI", "(KLI) Klistiere"));
			dosageForms.add(new KeyValue("KLT", "(KLT) Klistier-Tabletten"));
			dosageForms.add(new KeyValue("KMP", "(KMP) Hartkapseln mit magensaftresistent überzogenen Pellets"));
			dosageForms.add(new KeyValue("KMR", "(KMR) Kapseln magensaftresistent"));
			dosageForms.add(new KeyValue("KOD", "(KOD) Kondome"));
			dosageForms.add(new KeyValue("KOM", "(KOM) Kompressen"));
			dosageForms.add(new KeyValue("KON", "(KON) Konzentrat"));
			dosageForms.add(new KeyValue("KPG", "(KPG) Kombipackung"));
			dosageForms.add(new KeyValue("KRI", "(KRI) Kristallsuspension"));
			dosageForms.add(new KeyValue("KSS", "(KSS) Kinder- und Säuglings-Suppositorien"));
			dosageForms.add(new KeyValue("KSU", "(KSU) Kinder-Suppositorien"));
			dosageForms.add(new KeyValue("KTA", "(KTA) Kautabletten"));
			dosageForms.add(new KeyValue("LAN", "(LAN) Lanzetten"));
			dosageForms.add(new KeyValue("LII", "(LII) Lösung zur Injektion, Infusion und Inhalation"));
			dosageForms.add(new KeyValue("LIQ", "(LIQ) Liquidum"));
			dosageForms.add(new KeyValue("LIV", "(LIV) Lösung zur intravesikalen Anwendung"));
			dosageForms.add(new KeyValue("LOE", "(LOE) Lösung"));
			dosageForms.add(new KeyValue("LOT", "(LOT) Lotion"));
			dosageForms.add(new KeyValue("LOV", "(LOV) Lösung für einen Vernebler"));
			dosageForms.add(new KeyValue("LSE", "(LSE) Lösung zum Einnehmen"));
			dosageForms.add(new KeyValue("LTA", "(LTA) Lacktabletten"));
			dosageForms.add(new KeyValue("LUP", "(LUP) Lutschpastillen"));
			dosageForms.add(new KeyValue("LUT", "(LUT) Lutschtabletten"));
			dosageForms.add(new KeyValue("LYO", "(LYO) Lyophilisat zur Herstellung einer Infusionslösung"));
			dosageForms.add(new KeyValue("MIL", "(MIL) Milch"));
			dosageForms.add(new KeyValue("MIS", "(MIS) Mischung"));
			dosageForms.add(new KeyValue("MIX", "(MIX) Mixtur"));
			dosageForms.add(new KeyValue("MRG", "(MRG) Magensaftresistentes Retardgranulat"));
			dosageForms.add(new KeyValue("MRP", "(MRP) Magensaftresistente Pellets"));
			dosageForms.add(new KeyValue("MTA", "(MTA) Manteltabletten"));
			dosageForms.add(new KeyValue("MUW", "(MUW) Mundwasser"));
			dosageForms.add(new KeyValue("NAG", "(NAG) Nasengel"));
			dosageForms.add(new KeyValue("NAO", "(NAO) Nasenöl"));
			dosageForms.add(new KeyValue("NAS", "(NAS) Nasenspray"));
			dosageForms.add(new KeyValue("NAW", "(NAW) Wirkstoffhaltiger Nagellack"));
			dosageForms.add(new KeyValue("NDS", "(NDS) Nasendosierspray"));
			dosageForms.add(new KeyValue("NSA", "(NSA) Nasensalbe"));
			dosageForms.add(new KeyValue("NTR", "(NTR) Nasentropfen"));
			dosageForms.add(new KeyValue("OCU", "(OCU) Ocusert"));
			// The key spells the umlaut as OE while the label shows the letter itself.
			// getDosageFormByCode compares only keys, so a code typed with a non-ASCII letter
			// matches nothing and gets the blank fallback.
			dosageForms.add(new KeyValue("OEL", "(OEL) Öl"));
			dosageForms.add(new KeyValue("OHT", "(OHT) Ohrentropfen"));
			dosageForms.add(new KeyValue("OVU", "(OVU) Ovula"));
			dosageForms.add(new KeyValue("PAM", "(PAM) Packungsmasse"));
			dosageForms.add(new KeyValue("PAS", "(PAS) Pastillen"));
			dosageForms.add(new KeyValue("PEL", "(PEL) Pellets"));
			dosageForms.add(new KeyValue("PEN", "(PEN) Injektionslösung in einem Fertigpen"));
			dosageForms.add(new KeyValue("PER", "(PER) Perlen"));
			dosageForms.add(new KeyValue("PFL", "(PFL) Pflaster"));
			dosageForms.add(new KeyValue("PFT", "(PFT) Pflaster transdermal"));
			dosageForms.add(new KeyValue("PHI", "(PHI) Pulver zur Herstellung einer Injektions-, Infusions- oder Inhalationslösung"));
			// The class sets no length limit on labels, and this one is far longer than most, so a
			// fixed-width display would show only part of it.
			dosageForms.add(new KeyValue("PHV", "(PHV) Pulver zur Herstellung einer Injektions- bzw. Infusionslösung oder Pulver und Lösungsmittel zur Herstellung einer Lösung zur intravesikalen Anwendung"));
			dosageForms.add(new KeyValue("PIE", "(PIE) Pulver für ein Konzentrat zur Herstellung einer Infusionslösung, Pulver zur Herstellung einer Lösung zum Einnehmen"));
			dosageForms.add(new KeyValue("PIF", "(PIF) Pulver für ein Konzentrat zur Herstellung einer Infusionslösung, Pulver zur Herstellung einer Lösung zum Einnehmen"));
			dosageForms.add(new KeyValue("PII", "(PII) Pulver zur Herstellung einer Injektions- oder Infusionslösung"));
			dosageForms.add(new KeyValue("PIJ", "(PIJ) Pulver zur Herstellung einer Injektionslösung"));
			dosageForms.add(new KeyValue("PIK", "(PIK) Pulver zur Herstellung eines Infusionslösungskonzentrates"));
			dosageForms.add(new KeyValue("PIS", "(PIS) Pulver zur Herstellung einer Infusionssuspension"));
			dosageForms.add(new KeyValue("PIV", "(PIV) Pulver zur Herstellung einer Injektions- bzw. Infusionslösung oder einer Lösung zur intravesikalen Anwendung"));
			dosageForms.add(new KeyValue("PKI", "(PKI) Pulver für ein Konzentrat zur Herstellung einer Infusionslösung"));
			dosageForms.add(new KeyValue("PLD", "(PLD) Pulver und Lösungsmittel zur Herstellung einer Depot-Injektionssuspension"));
			dosageForms.add(new KeyValue("PLE", "(PLE) Pulver zur Herstellung einer Lösung zum Einnehmen"));
			dosageForms.add(new KeyValue("PLF", "(PLF) Pulver und Lösungsmittel zur Herstellung einer Infusionslösung"));
			dosageForms.add(new KeyValue("PLG", "(PLG) Perlongetten"));
			dosageForms.add(new KeyValue("PLH", "(PLH) Pulver und Lösungsmittel zur Herstellung einer Injektions- bzw. Infusionslösung"));
			dosageForms.add(new KeyValue("PLI", "(PLI) Pulver und Lösungsmittel zur Herstellung einer Injektionslösung"));
			dosageForms.add(new KeyValue("PLK", "(PLK) Pulver und Lösungsmittel für ein Konzentrat zur Herstellung einer Infusionslösung"));
			dosageForms.add(new KeyValue("PLS", "(PLS) Pulver und Lösungsmittel zur Herstellung einer Injektionssuspension"));
			dosageForms.add(new KeyValue("PLV", "(PLV) Pulver und Lösungsmittel zur Herstellung einer Lösung zur intravesikalen Anwendung"));
			dosageForms.add(new KeyValue("PPL", "(PPL) Pumplösung"));
			dosageForms.add(new KeyValue("PRS", "(PRS) Presslinge"));
			dosageForms.add(new KeyValue("PSE", "(PSE) Pulver zur Herstellung einer Suspension zum Einnehmen"));
			dosageForms.add(new KeyValue("PST", "(PST) Paste"));
			dosageForms.add(new KeyValue("PUD", "(PUD) Puder"));
			dosageForms.add(new KeyValue("PUL", "(PUL) Pulver"));
			dosageForms.add(new KeyValue("RED", "(RED) Retard-Dragees"));
			dosageForms.add(new KeyValue("REK", "(REK) Retard-Kapseln"));
			dosageForms.add(new KeyValue("RET", "(RET) Retard-Tabletten"));
			dosageForms.add(new KeyValue("RGR", "(RGR) Retard-Granulat"));
			dosageForms.add(new KeyValue("RKA", "(RKA) Rektal-Kapseln"));
			dosageForms.add(new KeyValue("RMS", "(RMS) Retardmikrokapseln und Suspensionsmittel"));
			dosageForms.add(new KeyValue("RSC", "(RSC) Rektalschaum"));
			dosageForms.add(new KeyValue("RSU", "(RSU) Rektalsuspension"));
			dosageForms.add(new KeyValue("RUT", "(RUT) Retard-überzogene Tabletten"));
			dosageForms.add(new KeyValue("SAF", "(SAF) Saft"));
			dosageForms.add(new KeyValue("SAL", "(SAL) Salbe"));
			dosageForms.add(new KeyValue("SAM", "(SAM) Salbe zur Anwendung in der Mundhöhle"));
			dosageForms.add(new KeyValue("SCH", "(SCH) Schaum"));
			dosageForms.add(new KeyValue("SEI", "(SEI) Seife"));
			dosageForms.add(new KeyValue("SHA", "(SHA) Shampoo"));
			dosageForms.add(new KeyValue("SIR", "(SIR) Sirup"));
			dosageForms.add(new KeyValue("SLZ", "(SLZ) Salz"));
			dosageForms.add(new KeyValue("SMF", "(SMF) Schmelzfilm"));
			dosageForms.add(new KeyValue("SMT", "(SMT) Schmelztabletten"));
			dosageForms.add(new KeyValue("SMU", "(SMU) Suppositorien mit Mulleinlage"));
			dosageForms.add(new KeyValue("SPA", "(SPA) Spritzampullen"));
			dosageForms.add(new KeyValue("SPF", "(SPF) Sprühflasche"));
			dosageForms.add(new KeyValue("SPL", "(SPL) Spüllösung"));
			dosageForms.add(new KeyValue("SPR", "(SPR) Spray"));
			dosageForms.add(new KeyValue("SPT", "(SPT) Transdermales Spray"));
			dosageForms.add(new KeyValue("SRI", "(SRI) Spritzen"));
			dosageForms.add(new KeyValue("SSU", "(SSU) Säuglings-Suppositorien"));
			dosageForms.add(new KeyValue("STA", "(STA) Stechampullen"));
			dosageForms.add(new KeyValue("STB", "(STB) Stäbchen"));
			dosageForms.add(new KeyValue("STI", "(STI) Stifte"));
			dosageForms.add(new KeyValue("STR", "(STR) Streifen"));
			dosageForms.add(new KeyValue("SUB", "(SUB) Substanz"));
			dosageForms.add(new KeyValue("SUE", "(SUE) Suspension zum Einnehmen"));
			dosageForms.add(new KeyValue("SUI", "(SUI) Suspension zur Implantation"));
			dosageForms.add(new KeyValue("SUL", "(SUL) Sublingualspray, Lösung"));
			dosageForms.add(new KeyValue("SUP", "(SUP) Suppositorien"));
			dosageForms.add(new KeyValue("SUS", "(SUS) Suspension"));
			dosageForms.add(new KeyValue("SUT", "(SUT) Sublingualtabletten"));
			dosageForms.add(new KeyValue("SUV", "(SUV) Suspension für einen Vernebler"));
			dosageForms.add(new KeyValue("SWA", "(SWA) Schwämme"));
			// Worked example: getDosageFormByCode("TAB") scans from index 0 and reaches this entry
			// at index 217. It returns the stored object whose key is "TAB" and whose label is
			// "(TAB) Tabletten".
			dosageForms.add(new KeyValue("TAB", "(TAB) Tabletten"));
			dosageForms.add(new KeyValue("TAE", "(TAE) Täfelchen"));
			dosageForms.add(new KeyValue("TAM", "(TAM) Trockenampullen"));
			dosageForms.add(new KeyValue("TEE", "(TEE) Tee"));
			dosageForms.add(new KeyValue("TEI", "(TEI) Tropfen zum Einnehmen"));
			dosageForms.add(new KeyValue("TES", "(TES) Test"));
			dosageForms.add(new KeyValue("TIN", "(TIN) Tinktur"));
			dosageForms.add(new KeyValue("TKA", "(TKA) Tabletten in Kalenderpackung"));
			dosageForms.add(new KeyValue("TLE", "(TLE) Tablette zur Herstellung einer Lösung zum Einnehmen"));
			dosageForms.add(new KeyValue("TMR", "(TMR) Tabletten magensaftresistent"));
			dosageForms.add(new KeyValue("TON", "(TON) Tonikum"));
			dosageForms.add(new KeyValue("TPN", "(TPN) Tampon"));
			dosageForms.add(new KeyValue("TPO", "(TPO) Tamponaden"));
			dosageForms.add(new KeyValue("TRA", "(TRA) Trinkampullen"));
			dosageForms.add(new KeyValue("TRI", "(TRI) Trituration"));
			dosageForms.add(new KeyValue("TRO", "(TRO) Tropfen"));
			dosageForms.add(new KeyValue("TRS", "(TRS) Trockensubstanz mit Lösungsmittel"));
			dosageForms.add(new KeyValue("TRT", "(TRT) Trinktabletten"));
			dosageForms.add(new KeyValue("TSA", "(TSA) Trockensaft"));
			dosageForms.add(new KeyValue("TSD", "(TSD) Tabletten zur Herstellung einer Suspension zum Einnehmen für einen Dosierspender"));
			dosageForms.add(new KeyValue("TSE", "(TSE) Tablette zur Herstellung einer Suspension zum Einnehmen"));
			dosageForms.add(new KeyValue("TSS", "(TSS) Trockensubstanz ohne Lösungsmittel"));
			dosageForms.add(new KeyValue("TST", "(TST) Teststäbchen"));
			dosageForms.add(new KeyValue("TSY", "(TSY) Transdermales System"));
			dosageForms.add(new KeyValue("TTR", "(TTR) Teststreifen"));
			dosageForms.add(new KeyValue("TUB", "(TUB) Tube"));
			dosageForms.add(new KeyValue("TUE", "(TUE) Tücher"));
			dosageForms.add(new KeyValue("TUP", "(TUP) Tupfer"));
			dosageForms.add(new KeyValue("TVW", "(TVW) Tablette mit veränderter Wirkstofffreisetzung"));
			dosageForms.add(new KeyValue("UTA", "(UTA) Überzogene Tabletten"));
			dosageForms.add(new KeyValue("VAL", "(VAL) Vaginallösung"));
			dosageForms.add(new KeyValue("VAR", "(VAR) Vaginalring"));
			dosageForms.add(new KeyValue("VCR", "(VCR) Vaginalcreme"));
			dosageForms.add(new KeyValue("VER", "(VER) Verband"));
			dosageForms.add(new KeyValue("VGE", "(VGE) Vaginalgel"));
			dosageForms.add(new KeyValue("VKA", "(VKA) Vaginalkapseln"));
			dosageForms.add(new KeyValue("VLI", "(VLI) Vlies"));
			dosageForms.add(new KeyValue("VOV", "(VOV) Vaginalovula"));
			dosageForms.add(new KeyValue("VST", "(VST) Vaginalstäbchen"));
			dosageForms.add(new KeyValue("VSU", "(VSU) Vaginalsuppositorien"));
			dosageForms.add(new KeyValue("VTA", "(VTA) Vaginaltabletten"));
			dosageForms.add(new KeyValue("WAT", "(WAT) Watte"));
			dosageForms.add(new KeyValue("WGA", "(WGA) Wundgaze"));
			dosageForms.add(new KeyValue("WKA", "(WKA) Weichkapseln"));
			dosageForms.add(new KeyValue("WKM", "(WKM) Magensaftresistente Weichkapseln"));
			dosageForms.add(new KeyValue("WUE", "(WUE) Würfel"));
			// By plain letter order the X codes sort after W and before Z, so this group sits
			// between WUE and ZAM. The class handles these entries like any other.
			dosageForms.add(new KeyValue("XDG", "(XDG) Duschgel"));
			dosageForms.add(new KeyValue("XDS", "(XDS) Deo-Spray"));
			dosageForms.add(new KeyValue("XFE", "(XFE) Festiger"));
			dosageForms.add(new KeyValue("XGM", "(XGM) Gesichtsmaske"));
			dosageForms.add(new KeyValue("XHA", "(XHA) Halsband"));
			dosageForms.add(new KeyValue("XHS", "(XHS) Haarspülung"));
			dosageForms.add(new KeyValue("XNC", "(XNC) Nachtcreme"));
			dosageForms.add(new KeyValue("XPK", "(XPK) Körperpflege"));
			dosageForms.add(new KeyValue("XTC", "(XTC) Tagescreme"));
			dosageForms.add(new KeyValue("ZAM", "(ZAM) Zylinderampullen"));
			dosageForms.add(new KeyValue("ZBU", "(ZBU) Zahnbürste"));
			dosageForms.add(new KeyValue("ZCR", "(ZCR) Zahncreme"));
			dosageForms.add(new KeyValue("ZGE", "(ZGE) Zahngel"));
			dosageForms.add(new KeyValue("ZKA", "(ZKA) Zerbeisskapseln"));
			// This is the last entry, at index 277, which gives 278 entries counting the blank
			// one. Adding or removing a line changes that count and the totals quoted in the
			// method comments.
			dosageForms.add(new KeyValue("ZPA", "(ZPA) Zahnpasta"));
			// Set only after the last add, so the flag marks a complete table rather than a partly
			// filled one.
			populated = true;
		}
		// Passing an empty array makes toArray allocate a new array of the exact size, here 278.
		return dosageForms.toArray(new KeyValue[0]);
	}
	
	/**
	 * Looks up a single entry by its exact code. The comparison is case-sensitive, so "tab" does
	 * not match "TAB". A null code throws NullPointerException, because equals is called on the
	 * argument. Each call goes through getDosageForms, which fills the table on first use and
	 * copies it into a new array, then scans it linearly. With 278 entries that is cheap, but it
	 * is still a full copy per lookup.
	 */
	public static KeyValue getDosageFormByCode(String code) {
		// getDosageForms is called once, when the loop starts. It fills the table if needed,
		// copies it into a new 278-element array, and the loop walks that array from index 0. An
		// unknown code such as "ABC" is compared with all 278 keys before control falls through to
		// the fallback below.
		for(KeyValue keyValue: getDosageForms()) {
			// The first matching entry in list order is returned. Since the codes are unique, that
			// is the only match.
			if (code.equals(keyValue.getKey())) {
				// The returned object is the one held in the list, the same instance found in
				// every array from getDosageForms, so for a known code an identity comparison with
				// the matching array element holds. The loop stops here without looking at later
				// entries.
				return keyValue;
			}
		}
		// An unknown code yields a new blank KeyValue rather than null, so callers can read key
		// and label without a null check. This is a separate object, not the stored first entry,
		// so an identity comparison against element 0 of getDosageForms fails even though both are
		// blank.
		return new KeyValue("", "");
	}
}
