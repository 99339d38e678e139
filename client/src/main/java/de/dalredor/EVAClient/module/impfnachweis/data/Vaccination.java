/*
 * Holds one vaccination entry of a patient and turns it into two outputs: a seven-column table row
 * with two derived status indicators, and a JSON request body for a vaccination certificate. The
 * request builders read the patient's names and birth date from static fields of Impfnachweis.
 * They read the product, manufacturer and vaccine-type lists and the BSNR from InaMainPanel, so
 * both must be filled first. When InaMainPanel.getConfZert() is true, they show the data in an
 * HTML confirmation dialog and build JSON only if the answer is "2". Field modus switches the
 * dialog wording between a normal and a recovery certificate.
 */
package de.dalredor.EVAClient.module.impfnachweis.data;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.gui.InaMainPanel;

import java.util.Calendar;

/**
 * Object, in das die Informationen eines Impfeintrags als Attribute gespeichert werden.
 * 
 * Attribute "modus" wird verwendet um zwischen 
 * einem normalen Impfzertifikat (i.d.R. 0)
 * und einem Genesenennachweis (1)
 * zu unterscheiden.
 */
public class Vaccination {

	long pnr;
	int index;
	String manufacturerName;
	String productName;
	int doseNumber;
	int totalDoses;
	Calendar dateVaccination;
	String notizen;
	String schein;
	String indikation;
	String zifferImpfung;
	String charge;
	String zifferZert;

	String diagnose;
	String diagnoseZert;
	/**
	 * Certificate status; getArrayForTableModel maps 0 to indicator 0, values below 3 to 1 and 3
	 * or above to 2, and values of 4 or more also feed the settlement indicator.
	 */
	int statusZert;
	/**
	 * Settlement status; with a non-zero statusZert, 0 gives settlement indicator 0, and only
	 * values of 2 or more (with statusZert at least 4) or of -1 or less can give indicator 2.
	 */
	int statusAbrechnung;
	int modus; // normales Zertifikat (0) oder Genesenenzertifikat (1)

	Calendar datumZert;

	/**
	 * Parameter ziffer goes into zifferImpfung, dn into doseNumber and sd into totalDoses;
	 * argument order differs from field order, with statusZert before datumZert and zifferZert.
	 */
	public Vaccination(long pnr, int index, String manufacturer, String product, int dn, int sd,
			Calendar dateVaccination, String notizen, String schein, String indikation, String ziffer, String charge, String diagnose, int statusZert,
			Calendar datumZert, String zifferZert, int statusAbrechnung, String diagnoseZert, int modus) {
		super();

		this.pnr = pnr;
		this.index = index;

		this.manufacturerName = manufacturer;
		this.productName = product;

		this.doseNumber = dn;
		this.totalDoses = sd;
		this.dateVaccination = dateVaccination;

		this.notizen = notizen;
		this.schein = schein;
		this.indikation = indikation;
		this.zifferImpfung = ziffer;
		this.charge = charge;
		this.diagnose = diagnose;

		this.statusZert = statusZert;
		this.datumZert = datumZert;
		this.zifferZert = zifferZert;
		this.statusAbrechnung = statusAbrechnung;
		this.diagnoseZert = diagnoseZert;
		this.modus = modus;
	}

	/**
	 * Constructor fuer einen leeren Impfeintrag.
	 */
	public Vaccination(long pnr, int index) {
		super();

		this.pnr = pnr;
		this.index = index;

		// Strings start empty and dates null, so the table row shows blanks; indikation and
		// zifferImpfung are not assigned here and stay null.
		this.manufacturerName = "";
		this.productName = "";

		this.doseNumber = 0;
		this.totalDoses = 0;
		this.dateVaccination = null;

		this.notizen = "";
		this.schein = "";
		this.charge = "";
		this.diagnose = "";

		this.statusZert = 0;
		this.datumZert = null;
		this.zifferZert = "";
		this.statusAbrechnung = 0;
		this.diagnoseZert = "";
		this.modus = 0;
	}

	/**
	 * 
	 * @return Objekt, das als Zeile an das TableModel uebergeben werden kann
	 */
	public Object[] getArrayForTableModel() {
		// Column order: 0 certificate indicator, 1 settlement indicator, 2 vaccination date as
		// Calendar (null for an empty entry), 3 manufacturer, 4 product, 5 dose text, 6 notes.
		Object[] dataArray = new Object[7];

		// status indicator for the certificate
		if(this.statusZert == 0){
			dataArray[0] = 0;
		} else {
			// Negative values also land here and yield 1; only 3 and above yield 2.
			if(this.statusZert < 3){
				// bei Impfstatus 2 und niedriger
				dataArray[0] = 1;
			} else {
				dataArray[0] = 2;
			}
		}
		
		// status indicator for the settlement
		if(this.statusZert == 0 || this.statusAbrechnung == 0){
			dataArray[1] = 0;
		} else {
			// Reached only with both statuses non-zero. Indicator 2 needs either statusZert >= 4
			// with statusAbrechnung >= 2, or statusAbrechnung <= -1, because && binds tighter than
			// ||.
			if(this.statusZert >= 4 && this.statusAbrechnung >= 2 || this.statusAbrechnung <= -1){
				
				// Within that branch, statusAbrechnung exactly -1 with statusZert below 4 stays at
				// 1. Examples: statusZert 5 with statusAbrechnung 2 gives 2; 2 with -1 gives 1; 2
				// with -2 gives 2; 3 with 1 gives 1.
				if(this.statusZert < 4 && this.statusAbrechnung == -1){
					dataArray[1] = 1;
				} else {
					dataArray[1] = 2;
				}
			} else {
				dataArray[1] = 1;
			}
		}
		

		dataArray[2] = dateVaccination;
		dataArray[3] = manufacturerName;
		dataArray[4] = productName;
		// Shown as dose of total: doseNumber 2 and totalDoses 3 give "2/3"; an empty entry gives
		// "0/0".
		dataArray[5] = doseNumber + "/" + totalDoses;
		dataArray[6] = notizen;

		return dataArray;
	}

	/**
	 * 
	 * @return Produkt zu this.productName aus Liste aller Produkte.
	 */
	public Product getProduct() {
		// Returns the first product whose name equals productName exactly, case-sensitive, or null
		// when none matches, including when productName is null.
		Product productUsed = null;
		for (Product prod : InaMainPanel.getListProducts()) {
			if (prod.getName().equals(this.productName)) {
				productUsed = prod;
				break;
			}
		}
		return productUsed;
	}

	/**
	 * 
	 * @return Hersteller zu this.manufacturerName aus Liste aller Hersteller.
	 */
	public Manufacturer getManufacturer() {
		// Same first-match lookup by exact name, returning null when no manufacturer matches.
		Manufacturer manu = null;
		for (Manufacturer ma : InaMainPanel.getListManufacturers()) {
			if (ma.getName().equals(manufacturerName)) {
				manu = ma;
				break;
			}
		}
		return manu;
	}

	/**
	 * Maskiert Anfuehrungszeichen und Backslashes fuer die Verwendung in einem JSON-String.
	 */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b\ becomes a\"b\\. Other characters such as line breaks pass
		// through unchanged.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * 
	 * @param evaClient
	 * @return String, in dem JSON object fuer den Impfzertifikat Request steht, falls die
	 * benoetigten Daten vorhanden sind, einen leeren String bei unvollstaendigen Daten,
	 * oder die Antwort der Sicherheitsabfrage, falls diese nicht bestaetigt wurde.
	 * Nutzt Informationen ueber Produkt, Hersteller und Impfstoffart, Daten aus this
	 * und die Informationen ueber den Patienten aus dem Modul.
	 */
	public String createVaccinationRequest(EVAClientInterface evaClient) {

		// Patient data come from static fields of the module, not from this entry, so they reflect
		// whichever patient Impfnachweis currently holds.
		String vorname = Impfnachweis.patientVorname;
		String nachname = Impfnachweis.patientNachname;
		String geburtsdatum = Impfnachweis.patientGeburtsdatum;

		// Names must be non-null and non-blank; the birth date is only checked for null. Each
		// failure shows an error dialog and returns "", which callers can tell apart from JSON and
		// from a dialog answer.
		if (vorname == null || vorname.trim().equals("") || nachname == null || nachname.trim().equals("")
				|| geburtsdatum == null) {
			EvaOkDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
					"Patientendaten sind unvollständig.");
			return "";
		}

		// Product data
		Product productUsed = null;
		// Unlike getProduct(), this loop does not break, so if several products share the name the
		// last one wins; the vaccine-type and manufacturer loops below behave the same way.
		for(Product prod : InaMainPanel.getListProducts()){
				if(prod.getName().equals(productName)){
					productUsed = prod;
				}
		}
		
		// check if data correctly retrieved
		if(productUsed == null){
			EvaOkDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
					"Der Impfstoffname konnte nicht übertragen werden.");
			return "";
		}
		
		// Vaccine Type data
		int vaccineTypeInt = productUsed.getVaccineTypeId();
		
		// The vaccine type is found through the product's vaccine-type id, not through a field of
		// this entry.
		VaccineType vaccineTypeUsed = null;
		for(VaccineType vt : InaMainPanel.getListVaccineTypes()){
			if(vt.getId() == vaccineTypeInt){
				vaccineTypeUsed = vt;
			}
		}
		
		if(vaccineTypeUsed == null){
			EvaOkDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
					"Die Impfstoffart konnte nicht übertragen werden.");
			return "";
		}

		// Manufacturer
		Manufacturer manu = null;
		for (Manufacturer ma : InaMainPanel.getListManufacturers()) {
			if (ma.getName().equals(manufacturerName)) {
				manu = ma;
			}
		}

		if (manu == null) {
			EvaOkDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
					"Der Hersteller konnte nicht übertragen werden.");
			return "";
		}
		
		// The default "2" counts as confirmation, so when confirmation is switched off the JSON is
		// built without any dialog.
		String answer = "2";
		if(InaMainPanel.getConfZert()){
		// safety question
		String dateVaccinationGerman = InaMainPanel.formatDateGerman(dateVaccination);
		// The dialog shows the stored manufacturer and product names but the name of the looked-up
		// VaccineType; the disease row is fixed text.
		StringBuilder sb = new StringBuilder();
		if (modus == 1) {
			sb.append("<html>");
			sb.append("Die folgenden Daten werden zur Beantragung eines Impfzertifikats für Genesene übermittelt:");
			sb.append("<br /><table>");
		} else {
			sb.append("<html>");
			sb.append("Die folgenden Daten werden zur Beantragung eines Impfzertifikats übermittelt:");
			sb.append("<br /><table>");
		}

		sb.append("<tr><td>Vorname:</td><td>");
		sb.append(vorname);
		sb.append("</td></tr>");
		sb.append("<tr><td>Nachname:</td><td>");
		sb.append(nachname);
		sb.append("</td></tr>");
		sb.append("<tr><td>Geburtsdatum:</td><td>");
		sb.append(geburtsdatum);
		sb.append("</td></tr>");
		sb.append("<tr><td>Impfung gegen:</td><td>");
		sb.append("COVID-19");
		sb.append("</td></tr>");
		sb.append("<tr><td>Hersteller:</td><td>");
		sb.append(this.manufacturerName);
		sb.append("</td></tr>");
		sb.append("<tr><td>Impfstoff:</td><td>");
		sb.append(this.productName);
		sb.append("</td></tr>");
		sb.append("<tr><td>Art des Impfstoffs:</td><td>");
		sb.append(vaccineTypeUsed.getName());
		sb.append("</td></tr>");
		sb.append("<tr><td>Nummer dieser Dosis:</td><td>");
		sb.append(doseNumber);
		sb.append("</td></tr>");
		sb.append("<tr><td>Gesamtanzahl Dosen:</td><td>");
		sb.append(totalDoses);
		sb.append("</td></tr>");
		sb.append("<tr><td>Datum der Impfung:</td><td>");
		sb.append(dateVaccinationGerman);
		sb.append("</td></tr>");
		sb.append("<tr><td>Betriebsstättennummer:</td><td>");
		sb.append(InaMainPanel.getBSNR());
		sb.append("</td></tr></table>");

		// EvaJnaDialog receives "2" alongside the HTML, and its return value decides whether JSON
		// follows.
		if (modus == 1) {
			sb.append("<br />Wollen Sie mit diesen Daten ein Impfzertifikat für Genesene beantragen?");
			answer = EvaJnaDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
					"Anfrage eines Impfzertifikats für Genesene", sb.toString(), "2", false, null);
		} else {
			sb.append("<br />Wollen Sie mit diesen Daten ein Impfzertifikat beantragen?");
			answer = EvaJnaDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
					"Anfrage eines Impfzertifikats", sb.toString(), "2", false, null);
		}
		}
		
		// Any answer other than "2" is returned unchanged instead of JSON, so callers must tell a
		// request body, "" and such an answer apart.
		if (!"2".equals(answer)){
			return answer;
		}
		
		
		// The birth date is reformatted only after confirmation; the dialog showed it in its
		// stored form.
		geburtsdatum = InaMainPanel.formatDateForRequest(geburtsdatum);
		
		// JSON is assembled by hand and only the names pass through escapeJson; dates, BSNR and
		// codes go in as returned. fn takes nachname and gn takes vorname. The single element of v
		// holds the BSNR as id, a fixed tg value, the vp, mp and ma codes, and dt.
		StringBuilder sb = new StringBuilder("{ \"nam\": { \"fn\": \"");
		sb.append(escapeJson(nachname));
		sb.append("\", \"gn\": \"");
		sb.append(escapeJson(vorname));
		sb.append("\" }, \"dob\": \"");
		sb.append(geburtsdatum);
		sb.append("\", \"v\": [{ \"id\": \"");
		sb.append(InaMainPanel.getBSNR());
		sb.append("\", \"tg\": \""+"840539006");
		sb.append("\", \"vp\": \"");
		sb.append(vaccineTypeUsed.getCode());
		sb.append("\", \"mp\": \"");
		sb.append(productUsed.getCode());
		sb.append("\", \"ma\": \"");
		sb.append(manu.getCode());
		sb.append("\", \"dn\": ");
		// dn and sd are written as unquoted JSON numbers, so an empty entry sends 0 and 0.
		sb.append(this.doseNumber);
		sb.append(", \"sd\": ");
		sb.append(this.totalDoses);
		sb.append(", \"dt\": \"");
		sb.append(InaMainPanel.formatDateForRequest(this.dateVaccination));
		sb.append("\"}] }");

		String content = sb.toString();

		return content;

	}

	/**
	 * Wie createVaccinationRequest(), aber Impfstoffart, Hersteller und Produkt
	 * des Impfstoffs werden als Parameter uebergeben.
	 * 
	 * @param manu
	 * @param product
	 * @param vaccineType
	 * @param evaClient
	 * @return String, das JSON Object fuer den Impfzertifikat Request enthaelt
	 */
	public String createVaccinationRequestNew(Manufacturer manu, Product product, VaccineType vaccineType, EVAClientInterface evaClient) {
		// Skips all list lookups: the caller supplies manufacturer, product and vaccine type.
		// These are dereferenced without checks, so they must be non-null when JSON is built, and
		// vaccineType also when the dialog is shown.
		String vorname = Impfnachweis.patientVorname;
		String nachname = Impfnachweis.patientNachname;
		String geburtsdatum = Impfnachweis.patientGeburtsdatum;

		if (vorname == null || vorname.trim().equals("") || nachname == null || nachname.trim().equals("")
				|| geburtsdatum == null) {
			EvaOkDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, 0, "Impfnachweis", "Fehler",
					"Patientendaten sind unvollständig.");
			return "";
		}
		
		String answer = "2";
		if(InaMainPanel.getConfZert()){
		// safety question
		String dateVaccinationGerman = InaMainPanel.formatDateGerman(dateVaccination);
		StringBuilder sb = new StringBuilder();
		if (modus == 1) {
			sb.append("<html>");
			sb.append("Die folgenden Daten werden zur Beantragung eines Impfzertifikats für Genesene übermittelt:");
			sb.append("<br /><table>");
		} else {
			sb.append("<html>");
			sb.append("Die folgenden Daten werden zur Beantragung eines Impfzertifikats übermittelt:");
			sb.append("<br /><table>");
		}

		sb.append("<tr><td>Vorname:</td><td>");
		sb.append(vorname);
		sb.append("</td></tr>");
		sb.append("<tr><td>Nachname:</td><td>");
		sb.append(nachname);
		sb.append("</td></tr>");
		sb.append("<tr><td>Geburtsdatum:</td><td>");
		sb.append(geburtsdatum);
		sb.append("</td></tr>");
		sb.append("<tr><td>Impfung gegen:</td><td>");
		sb.append("COVID-19");
		sb.append("</td></tr>");
		sb.append("<tr><td>Hersteller:</td><td>");
		// The dialog still shows this entry's stored names while the JSON uses the passed objects'
		// codes, so the two differ if the caller passes other objects.
		sb.append(this.manufacturerName);
		sb.append("</td></tr>");
		sb.append("<tr><td>Impfstoff:</td><td>");
		sb.append(this.productName);
		sb.append("</td></tr>");
		sb.append("<tr><td>Art des Impfstoffs:</td><td>");
		sb.append(vaccineType.getName());
		sb.append("</td></tr>");
		sb.append("<tr><td>Nummer dieser Dosis:</td><td>");
		sb.append(doseNumber);
		sb.append("</td></tr>");
		sb.append("<tr><td>Gesamtanzahl Dosen:</td><td>");
		sb.append(totalDoses);
		sb.append("</td></tr>");
		sb.append("<tr><td>Datum der Impfung:</td><td>");
		sb.append(dateVaccinationGerman);
		sb.append("</td></tr>");
		sb.append("<tr><td>Betriebsstättennummer:</td><td>");
		sb.append(InaMainPanel.getBSNR());
		sb.append("</td></tr></table>");

		if (modus == 1) {
			sb.append("<br />Wollen Sie mit diesen Daten ein Impfzertifikat für Genesene beantragen?");
			answer = EvaJnaDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
					"Anfrage eines Impfzertifikats für Genesene", sb.toString(), "2", false, null);
		} else {
			sb.append("<br />Wollen Sie mit diesen Daten ein Impfzertifikat beantragen?");
			answer = EvaJnaDialog.getInstance(evaClient).showDialog(Impfnachweis.mainFrame, null, "Impfnachweis",
					"Anfrage eines Impfzertifikats", sb.toString(), "2", false, null);
		}
		}
		
		// Same contract as createVaccinationRequest: any answer other than "2" is returned in
		// place of JSON.
		if (!"2".equals(answer)){
			return answer;
		}
			
		StringBuilder sb = new StringBuilder("{ \"nam\": { \"fn\": \"");
		sb.append(escapeJson(nachname));
		sb.append("\", \"gn\": \"");
		sb.append(escapeJson(vorname));
		sb.append("\" }, \"dob\": \"");
		// The birth date is formatted inline, so the local variable keeps its stored form.
		sb.append(InaMainPanel.formatDateForRequest(geburtsdatum));
		sb.append("\", \"v\": [{ \"id\": \"");
		sb.append(InaMainPanel.getBSNR());
		sb.append("\", \"tg\": \""+"840539006");
		sb.append("\", \"vp\": \"");
		sb.append(vaccineType.getCode());
		sb.append("\", \"mp\": \"");
		sb.append(product.getCode());
		sb.append("\", \"ma\": \"");
		sb.append(manu.getCode());
		sb.append("\", \"dn\": ");
		sb.append(this.doseNumber);
		sb.append(", \"sd\": ");
		sb.append(this.totalDoses);
		sb.append(", \"dt\": \"");
		sb.append(InaMainPanel.formatDateForRequest(this.dateVaccination));
		sb.append("\"}] }");

		String content = sb.toString();

		return content;
	}

	/**
	 * The accessors below neither copy nor validate: the Calendar getters return the stored
	 * object, and the setters accept any value.
	 */
	public long getPnr() {
		return pnr;
	}

	public int getIndex() {
		return index;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public String getProductName() {
		return productName;
	}

	public int getDoseNumber() {
		return doseNumber;
	}

	public int getTotalDoses() {
		return totalDoses;
	}

	public String getNotizen() {
		return notizen;
	}

	public Calendar getDateVaccination() {
		return dateVaccination;
	}

	public String getSchein() {
		return schein;
	}
	
	public String getIndikation() {
		return indikation;
	}

	public String getZifferImpfung() {
		return zifferImpfung;
	}

	public String getCharge() {
		return charge;
	}

	public String getDiagnose() {
		return diagnose;
	}

	public int getStatusZert() {
		return statusZert;
	}

	public Calendar getDatumZert() {
		return datumZert;
	}
	
	public String getZifferZert() {
		return zifferZert;
	}

	public int getStatusAbrechnung() {
		return statusAbrechnung;
	}

	public void setPnr(long pnr) {
		this.pnr = pnr;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setManufacturerName(String manufacturer) {
		this.manufacturerName = manufacturer;
	}

	public void setProductName(String product) {
		this.productName = product;
	}

	public void setDoseNumber(int dn) {
		this.doseNumber = dn;
	}
	
	public void setTotalDoses(int sd) {
		this.totalDoses = sd;
	}

	public void setDateVaccination(Calendar dateVaccination) {
		this.dateVaccination = dateVaccination;
	}

	public void setNotizen(String notizen) {
		this.notizen = notizen;
	}

	public void setSchein(String schein) {
		this.schein = schein;
	}

	public void setIndikation(String indikation) {
		this.indikation = indikation;
	}

	public void setZifferImpfung(String ziffer) {
		this.zifferImpfung = ziffer;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public void setDiagnose(String diagnose) {
		this.diagnose = diagnose;
	}

	public void setStatusZert(int statusZert) {
		this.statusZert = statusZert;
	}

	public void setDatumZert(Calendar date) {
		this.datumZert = date;
	}

	public void setZifferZert(String zifferZert) {
		this.zifferZert = zifferZert;
	}

	/**
	 * Status changes show up in the indicators only at the next getArrayForTableModel() call,
	 * which builds a fresh row array each time.
	 */
	public void setStatusAbrechnung(int statusAI) {
		this.statusAbrechnung = statusAI;
	}

	public String getDiagnoseZert() {
		return diagnoseZert;
	}

	public void setDiagnoseZert(String diagnoseZert) {
		this.diagnoseZert = diagnoseZert;
	}

	public int getModus() {
		return modus;
	}

	/**
	 * Only 1 selects the recovery wording in the confirmation dialogs, and any other value gets
	 * the normal wording; the JSON body is built the same way for both.
	 */
	public void setModus(int modus) {
		this.modus = modus;
	}

}
