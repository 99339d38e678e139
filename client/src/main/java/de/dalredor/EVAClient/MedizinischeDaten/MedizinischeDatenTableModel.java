package de.dalredor.EVAClient.MedizinischeDaten;

import de.dalredor.CommonHelpers.swing.ExtendedTableModel;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * One row per day and one column per visible DatumTyp. Row keys are MUMPS day numbers, and row
 * index n is the n-th key in ascending order, so adding or removing a day shifts the index of
 * every later row.
 */
public class MedizinischeDatenTableModel extends AbstractTableModel implements ExtendedTableModel{

	public TreeMap<Integer, HashMap<String, String>> getData() {
		return this.data;
	}

	private transient List<DatumTyp> datenTypen; 

	/**
	 * Column indices count only visible types, so hidden types do not use up an index. Returns
	 * null when the index is beyond the visible count.
	 */
	private DatumTyp getDatumTyp(int number)
	{
		int i = 0;

		for (DatumTyp dt : this.datenTypen)
			if (dt.isVisible())
			{ 
				if (i == number)
					return dt;
				i++;
			}
		return null;
	}
	private transient EVAConnector evaDirect;
	private transient EVAClientInterface evaClient;
	private String uci;
	private TreeMap<Integer, HashMap<String,String>> data;
	private TreeMap<Integer, HashMap<String,String>> originalData;
	private transient Logger logger;
	private transient EVAPatient patient;
	private Date tagDerLetztenPeriode;
	private String dokumentationsKuerzel;
	private boolean angefangeneWoche;

	/**
	 * Setzt die Datentypen und benachrichtigt die Tabelle über die Änderung.
	 *
	 */
	public void setDatenTypen(List<DatumTyp> datenTypen)
	{
		this.datenTypen = datenTypen;
		TableModelEvent tme = new TableModelEvent(this);
		this.fireTableChanged(tme);
	}

	public MedizinischeDatenTableModel(EVAClientInterface evaClient, EVAConnector evaDirect, Logger logger, String uci, String dokumentationsKuerzel, List<DatumTyp> datenTypen, EVAPatient patient, TreeMap<Integer, HashMap<String, String>> data, TreeMap<Integer, HashMap<String, String>> originalData, boolean angefangeneWoche ) throws RemoteException, MumpsExecuteException{
		this.evaClient = evaClient;
		this.angefangeneWoche = angefangeneWoche;
		this.evaDirect = evaDirect;
		this.uci = uci;
		this.dokumentationsKuerzel = dokumentationsKuerzel;
		this.datenTypen = datenTypen;
		this.data = data;
		this.originalData = originalData;
		this.logger = logger;
		this.patient = patient;
		// getHorolog yields "day,seconds", and only the day part is used as the row key. If
		// parsing fails, today's row is not added, but the model is still built.
		try
		{
			//Tag der letzten Periode besorgen

			this.tagDerLetztenPeriode = this.patient.getTagDerLetztenPeriodeAsDate();
			//Aktuelles MUMPS-Datum besorgen (0: ohne Uhrzeit)
			int today = Integer.parseInt(this.evaDirect.getHorolog(this.uci).split(",")[0]);

			//Wenn die aktuelle Spalte noch nicht existiert, hinzufügen
			if (!this.data.containsKey(today))
			{
				HashMap<String, String> map = new HashMap<String,String>();
				//Schwangerschaftswoche errechnen, wenn der Tag des letzten Menses bekannt ist
				if (this.tagDerLetztenPeriode != null)
				{
					String horolog = MumpsHelper.getHorolog(tagDerLetztenPeriode);//Das Datum als MUMPS-Datum auslesen
					horolog = horolog.substring(0, horolog.indexOf(','));//nur das Datum ohne Uhrzeit
					// SSW holds the day number of the last period, not a week. The week is worked
					// out on display against each row's own date.
					map.put("SSW", horolog);
				}
				//Bei neuen Daten immer die Schwangerschaftswoche vorbelegen: Der Nutzer muss diese 
				//also nicht selber eintragen, sondern bekommt die bereits vorgeschlagen 
				this.data.put(today, map); 
			}
		} catch(NumberFormatException | ParseException e)
		{
			this.logger.log(Level.SEVERE, "Datenfehler beim Ermitteln des Tags der letzten Periode", e);
		}
		// This is set after the try block so that the final formatter also exists when the period
		// date could not be read.
		this.dateFormat = DateFormat.getDateInstance();
	}

	@Override 
	public Class<?> getColumnClass(int columnIndex)
	{
		// An index without a visible type yields an empty name, which falls through to Double.
		String feldname = "";
		if (this.getColumnDatenTyp(columnIndex) != null)
			feldname = this.getColumnDatenTyp(columnIndex).getFeldName();
		if (feldname.startsWith("BENUTZER"))
			return String.class;

		switch(feldname)
		{
		case "SSW":return Double.class;
		case "GROE":return Double.class;
		case "GEWI":return Double.class;
		case "BMI": return Double.class;
		case "WACH":return Double.class;
		case "WOS":return Double.class;
		case "HUE":return Double.class;
		case "PULS": return Integer.class;
		case "RR": return String.class;
		case "RR2": return String.class;
		case "FUN": return String.class;
		case "KLA": return String.class;
		case "HET": return String.class;		
		case "KIB": return String.class;
		case "OED": return String.class;
		case "VAR": return String.class;
		case "EIW": return String.class;
		case "ZUC": return String.class;
		case "NIT": return String.class;
		case "BLU": return String.class;
		case "VAG": return String.class;
		case "SON": return String.class;
		}
		// Any field name not listed, and not starting with BENUTZER, is treated as numeric.
		return Double.class;
	}

	@Override
	public int getColumnCount() {
		int i =0 ;
		for (DatumTyp dt : this.datenTypen)
			if (dt.isVisible()) i++;
		return i;
	}

	public DatumTyp getColumnDatenTyp(int columnIndex)
	{
		return this.getDatumTyp(columnIndex);
	}
	@Override
	public String getColumnName(int columnIndex)
	{
		StringBuilder sb = new StringBuilder();
		DatumTyp dt = this.getDatumTyp(columnIndex);
		sb.append(dt.getAngezeigterName());
		if (dt.getEinheit() != null && !dt.getEinheit().isEmpty())
			sb.append(" (" + dt.getEinheit() +")");
		return sb.toString();
	}

	private final DateFormat dateFormat; 
	@Override
	public int getRowCount() {
		// One row per stored day. Days that were deleted are only kept in originalData.
		return data.entrySet().size();
	}

	/**
	 * Null when the entry, GEWI or GROE is missing or does not parse. GROE is divided by 100
	 * before squaring. Example: GEWI 70, GROE 175 gives 70 / 1.75² = 22.857, rounded to 22.86.
	 */
	public Double getBMI(Entry<Integer, HashMap<String,String>> dataForDate)
	{
		if (dataForDate == null)
			return null;
		String gewichtString = dataForDate.getValue().get("GEWI");
		String groesseString = dataForDate.getValue().get("GROE");
		if (gewichtString == null || groesseString == null)
			return null;
		try
		{
			double gewicht = Double.parseDouble(gewichtString);
			double groesse = Double.parseDouble(groesseString);
			//Große in m umwandeln
			groesse = groesse /100;
			//Es wird auf 2 Nachkommastellen gerundet
			return Math.round(gewicht / (groesse*groesse)*100)/100.0;
		} catch(NumberFormatException e)
		{
		}
		return null;
	}
	/**
	 * A WACH key on the row, even with an unparsable value, wins over the calculation. That value
	 * is returned as is, or null if it does not parse.
	 */
	public static Double getWACH(TreeMap<Integer, HashMap<String,String>> data, Entry<Integer, HashMap<String,String>> dataForDate)
	{
		if (dataForDate.getValue().containsKey("WACH"))
		{
			//aktueller Wert wird wie eingetragen wiedergegeben falls vorhanden
			if (dataForDate.getValue().get("WACH") == null)
				return null;
			try
			{
				return Double.valueOf(dataForDate.getValue().get("WACH"));
			}catch (NumberFormatException e)
			{
				return null;
			}
		} else
		{
			//Suche den nächsten Wert, der mindestens 6 Monate (182 Tage) zurück liegt, aber wenigstens die Groesse definiert:
			Entry<Integer, HashMap<String,String>> dataForDateComparisonValue = null;

			// Keys iterate in ascending order and the last match is kept, so this picks the latest
			// day with GROE that lies at least 183 days before the row.
			for (Entry<Integer, HashMap<String,String>> d2 : data.entrySet())
				if (d2.getKey()+182 < dataForDate.getKey() && d2.getValue().get("GROE")!=null)
					dataForDateComparisonValue = d2;
			if (dataForDateComparisonValue == null || dataForDateComparisonValue.getValue() == null || dataForDateComparisonValue.getValue().get("GROE") == null || dataForDateComparisonValue.getValue().get("GROE").isEmpty() || dataForDate.getValue().get("GROE") == null || dataForDate.getValue().get("GROE").isEmpty())
				return null;
			//Berechnen

			try
			{
				double oldValue = Double.parseDouble(dataForDateComparisonValue.getValue().get("GROE"));
				double newValue = Double.parseDouble(dataForDate.getValue().get("GROE"));
				double unterschied = newValue-oldValue;
				// Growth per year. Example: GROE 100 on day 60000 and 106 on day 60365 gives 6 /
				// (365/365.0) = 6.0.
				double jahreVergangen = (dataForDate.getKey()-dataForDateComparisonValue.getKey())/365.0;
				double calculatedValue = unterschied/jahreVergangen;
				calculatedValue = Math.round(calculatedValue*100)/100.0;
				return calculatedValue;
			} catch (NumberFormatException e)
			{	
				return null;
			}
		} 		
	}
	@Override
	public String getRowHeader(int rowIndex, int headerNumber) {

		int i = 0;
		// If rowIndex is out of range this stays 0 and day 0 is formatted. ",00000" turns the day
		// number into a full horolog with midnight as the time.
		int mumpsDate = 0;
		for (Integer date : this.data.keySet())
		{

			if (i++  == rowIndex)
			{
				mumpsDate = date;
				break;
			}
		}
		String retVal = "Fehler beim Auslesen des Server-Datums";
		try
		{
			retVal = this.dateFormat.format(MumpsHelper.getCalendarFromHorolog(String.valueOf(mumpsDate) + ",00000").getTime());
		} catch (NumberFormatException e)
		{}
		return retVal;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Class columnClass = this.getColumnClass(columnIndex);
		// Empty Double cells return null so they render blank. All other columns return "".
		Object defaultRetVal;
		if (columnClass == Double.class)
			defaultRetVal = null;
		else
			defaultRetVal = "";

		int i = 0;
		Entry<Integer, HashMap<String,String>> dataForDate = null;

		for (Entry<Integer, HashMap<String,String>> e : this.data.entrySet())
			if (i++  == rowIndex)
			{
				dataForDate = e;
				break;
			}

		DatumTyp dt = this.getDatumTyp(columnIndex);
		if (dataForDate != null)
		{
			if (dt.getFeldName().equals("BMI"))
			{
				return this.getBMI(dataForDate);
			}
			else if (dt.getFeldName().equals("WACH"))
			{
				return getWACH(this.data,dataForDate);
			}
			else if (dt.getFeldName().equals("SSW"))
			{
				//Spezialbehandlung für die Schwangerschaftswoche
				String sswValue = dataForDate.getValue().get(dt.getFeldName());
				// A stored SSW is the day number of the last period. It is shown as a week string
				// relative to this row's date.
				if (sswValue != null && !sswValue.isEmpty())
				{
					try
					{
						//Alte SSW-Angabe als MUMPS-Datum
						return this.getSchwangerschaftsWoche(dataForDate.getKey(), Integer.valueOf(sswValue),this.angefangeneWoche);
					}catch(NumberFormatException e)
					{
						this.logger.log(Level.WARNING,"Fehler beim Auslesen der Schwangerschaftswoche",e);
						return null;
					}
				}
				else
				{
					//Mit dem Tag der letzten Periode füllen
					if (this.tagDerLetztenPeriode == null)
						return null;
					try
					{
						sswValue = MumpsHelper.getHorolog(this.tagDerLetztenPeriode);
						//Wenn das Horolog eine Uhrzeit besitzt: Entfernen
						sswValue = sswValue.substring(0,sswValue.indexOf(','));
						// Rendering writes the last period day into the row. getChanges then
						// reports it, which is why hasChanged ignores SSW-only changes.
						dataForDate.getValue().put(dt.getFeldName(), sswValue);

						return this.patient.getSchwangerschaftsWocheAsString(dataForDate.getKey(),this.angefangeneWoche);
					}catch(RemoteException | MumpsExecuteException| ParseException e)
					{
						this.logger.log(Level.WARNING,"Fehler beim Auslesen der Schwangerschaftswoche",e);
						return null;
					}
				}
			}
			String value = dataForDate.getValue().get(dt.getFeldName());
			if (value == null || value.isEmpty())
				return defaultRetVal;
			else
			{
				if (columnClass == Double.class)
				{
					try
					{
						return Double.valueOf(value);
					}catch (NumberFormatException e)
					{
						this.logger.log(Level.WARNING, "Die Gleitkommazahl \""+value + "\" kann nicht geparst werden",e);
						// A stored value that cannot be parsed is shown as 0.0 and not as blank.
						return 0.0;
					}
				}
				else
					return value;
			}
		} else
			return defaultRetVal;
	}

	/**Erhalte die Schwangerschaftswoche als String in der Form 
	 * "Woche + Tag" oder "Woche - Tag" mit "-" statt "+", wenn Angefangene Wochen angezeigt werden sollen.
	 *
	 * @param mumpsDate Das aktuelle Mumpsdatum
	 * @param tagDerLetztenPeriode Tag der letzten Periode als Mumpsdatum
	 * @param angefangeneWoche Wenn true werden angefangene Wochen mitgezählt und die bis zur vollen Woche fehlenden Tage negativ angezeigt.
	 * @return Die Woche oder null, wenn sie nicht bestimmt werden kann
	 */
	private String getSchwangerschaftsWoche(Integer mumpsDate, Integer tagDerLetztenPeriode, boolean angefangeneWoche) 
	{
		// The difference is taken in hours and rounded to whole days, so a 23- or 25-hour
		// daylight-saving day still counts as one day. Example: 17 days gives "2 +3". With
		// angefangeneWoche it gives "3 -4", and an exact 14 days gives "2 -0". Null if the period
		// date lies after the row date or the week would be 45 or more.
		Date date1 = MumpsHelper.getCalendarFromHorolog(mumpsDate).getTime();
		Date date2 = MumpsHelper.getCalendarFromHorolog(tagDerLetztenPeriode).getTime();
		//Differenz in Stunden
		long diff = (date1.getTime() - date2.getTime()) / (60 * 60 * 1000);
		if (diff < 0)
			return null;
		//Nun in Tagen
		diff = Math.round(diff/24.0);
		long woche = diff/7;
		long tag = diff%7;
		if (angefangeneWoche && tag != 0)
		{
			woche++;//Negative Tage sind jetzt eine Woche mehr
			tag=tag-7;//Es werden 7 minus die heutige Zahl Tage angezeigt
		}
		if (woche >= 0 && woche < 45)
			return woche + " " + (!angefangeneWoche? "+" : tag==0?"-":"")+tag;
		else return null;
	}
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		DatumTyp dt = this.getDatumTyp(columnIndex);

		// WACH is editable on a row that already holds an explicit WACH key. Otherwise the type's
		// own flag decides.
		if (dt.getFeldName().equals("WACH"))
		{
			int i = 0;
			Entry<Integer, HashMap<String,String>> dataForDate = null;

			for (Entry<Integer, HashMap<String,String>> e : this.data.entrySet())
				if (i++  == rowIndex)
				{
					dataForDate = e;
					break;

				}
			if (dataForDate != null && dataForDate.getValue().containsKey("WACH"))
				return true;
		}
		return dt.isEditable();
	}

	/**Erhalte alle noch nicht gespeicherten Änderungen an den Daten in einer TreeMap.
	 * Dabei werden Spalten, die entfernte Daten enthalten, mit einer HashMap mit leeren Daten 
	 * hinzugefügt, sodass klar erkennbar ist, was gelöscht wurde
	 * 
	 * Beispiel einer Map mit Änderungen: ->Datum    ->Feld1->Wert1
	 * 									   		  ->Feld2-> Wert 2
	 * 									->Datum2	  ->Feld1->Wert
	 * 
	 * @return Die Änderungen
	 */
	public TreeMap<Integer, HashMap<String,String>> getChanges()
	{
		//Es bietet sich an mit allen Daten zu überschreiben, da diese ja nach einem Änderungsvorgang im Speicher vorliegen
		//Nur die Felder müssen betrachtet werden

		//Suche im Originaldatensatz und gebe alle Elemente, die entfernt wurden mit "" als Value an
		TreeMap<Integer, HashMap<String,String>> changes = new TreeMap<Integer, HashMap<String,String>>();

		// Every current day gets an entry, even one with no changes, so newly added empty days
		// appear as empty maps. Changed or added fields carry their new value, and fields that
		// were removed carry "".
		for (Entry<Integer, HashMap<String,String>> e : this.data.entrySet())
		{
			changes.put(e.getKey(), new HashMap<String,String>());
			HashMap<String, String> original = this.originalData.get(e.getKey());
			HashMap<String, String> changed = e.getValue();

			//Durchsuche den veränderten Datensatz nach geänderten oder hinzugefügten Daten
			if (changed != null)
				for (Entry<String,String> e2 : changed.entrySet())
				{
					if (original == null || !original.containsKey(e2.getKey()) || !original.get(e2.getKey()).equals(e2.getValue()))
						changes.get(e.getKey()).put(e2.getKey(),changed.get(e2.getKey()));
				}
			//Durchsuche den ursprünglichen Datensatz nach entfernten Daten
			if (original != null)
				for (Entry<String,String> e2 : original.entrySet()	)
				{
					if (changed == null || !changed.containsKey(e2.getKey()))
						changes.get(e.getKey()).put(e2.getKey(),"");
				}
		}

		//Suche im Originaldatensatz alle Datumszeilen, die in den aktuellen Daten nicht mehr enthalten sind, und gebe deren Elemente mit "" als Value an:

		for (Entry<Integer, HashMap<String,String>> e : this.originalData.entrySet())
		{
			//Wenn der Datensatz noch nicht hinzugefügt wurde:
			if (!changes.containsKey(e.getKey()))
				changes.put(e.getKey(), new HashMap<String,String>());
			HashMap<String, String> changed = e.getValue();

			// For days that exist only in originalData, every former field is reported as "" so
			// that it is cleared when saved.
			if (!this.data.containsKey(e.getKey()))
				//Hat datensatz nicht mehr: entfernen
				for (Entry<String,String> e2 : changed.entrySet()	)
					changes.get(e.getKey()).put(e2.getKey(),"");


		}


		return changes;
	}

	/**
	 * Erhalte, ob sich Änderungen ergeben haben, die gespeichert werden müssen
	 * @return true, falls Änderungen genommen wurden
	 */
	public boolean hasChanged()
	{
		// A change counts if its day is now missing or empty, or if it touches a field other than
		// SSW. SSW-only changes on a filled row are prefilled values and do not count.
		TreeMap<Integer, HashMap<String,String>> changes = this.getChanges();

		for (Entry<Integer, HashMap<String,String>> e : changes.entrySet())
			for (Entry<String,String> e2 : e.getValue().entrySet())
				if (this.data.get(e.getKey()) == null || this.data.get(e.getKey()).isEmpty() || (e2.getKey() != null && !e2.getKey().equals("SSW")))
					return true;		
		return false;
	}

	/**
	 * The order matters. The ^K20 subtree under the random ID is cleared first so leftovers do not
	 * merge into this save. Then the nodes are written, and only then does ABLAGE read them.
	 */
	public void saveAll() throws RemoteException, MumpsExecuteException
	{
		//Speichere alle Änderungen zurück
		//Die ABLAGE-Funktion arbeitet hierbei mit dem K20-Global


		//suche neu hinzugefügte Daten und erstelle neue Einträge in der Datenbank

		TreeMap<Integer, HashMap<String,String>> changes = this.getChanges();

		//Benutze eine einheitliche zufällige ID
		String evaRandomID = evaClient.getEvaRandomID();
		//Entferne evtl. alte Reste von K20
		this.evaDirect.killGlobal(this.uci, "^K20", new String[] {evaRandomID});

		// Subscripts are the day number negated, then the field name, for example day 60000 GEWI
		// is written at (-60000,"GEWI").
		Globals globalsToBeSaved = new Globals("K20", new String[] {evaRandomID});
		//Die Kapazität ist überdimensioniert, da ja nicht alle Änderungen pro Datum vorhanden sein müssen

		globalsToBeSaved.ensureCapacity(changes.size());

		//Füge nun für jede geänderte Datenzeile alle geänderten Werte hinzu
		for (Entry<Integer, HashMap<String,String>> e : changes.entrySet())
		{
			// A row whose only change is SSW, and which holds at most one field, counts as purely
			// calculated. Its SSW is then not written.
			boolean onlyCalculatedContents = true;
			if (e.getValue().entrySet().isEmpty())
				onlyCalculatedContents = false;
			else
			for (Entry<String,String> e2 : e.getValue().entrySet())
			{
				//Enthält die Zeile einen gesetzten Wert außer der Schwangerschaftswoche oder weitere Daten, so ist sie nicht nur berechnet
				if (((e2.getKey() != null && !e2.getKey().equals("SSW")) || (this.data.get(e.getKey()) != null && this.data.get(e.getKey()).size() > 1)) && e2.getValue() != null)
				{
					
					onlyCalculatedContents = false;
					break;
				}
					
			}
			for (Entry<String,String> e2 : e.getValue().entrySet())
			{

				DatumTyp dt = DatumTyp.getDatumTypFromList(this.datenTypen, e2.getKey());
				if (dt == null)
				{
					this.logger.log(Level.WARNING, "Medizinische Daten: " + e2.getKey() + " ist kein bekannter Datentyp");
					continue;
				}

				// Removed fields are written with "" so that ABLAGE clears them.
				if (!e2.getKey().equals("SSW"))
					globalsToBeSaved.addGlobal(new String[] {Integer.toString(e.getKey()*-1),e2.getKey()}).setValue(e2.getValue());
				//Spezialbehandlung wenn SSW gegeben wurde: Hierzu muss der Horolog der SSW angegeben werden, der dies repräsentiert.
				//In der K20 gespeichert wird das Datum mit negativem Vorzeichen
				if (e2.getKey().equals("SSW") && !onlyCalculatedContents)
				{
					if (e2.getValue() == null || e2.getValue().isEmpty())
						globalsToBeSaved.addGlobal(new String[] {Integer.toString(e.getKey()*-1),"SSW"}).setValue("");
					else
					{
						// SSW is saved as the period day number plus the computed week string
						// under the extra subscript "S". If no week can be computed, nothing is
						// written for SSW.
						String sswValue = getSchwangerschaftsWoche(e.getKey(),Integer.valueOf(e2.getValue()),this.angefangeneWoche);
						if (sswValue != null && !sswValue.isEmpty())
						{
							globalsToBeSaved.addGlobal(new String[] {Integer.toString(e.getKey()*-1),"SSW"}).setValue(e2.getValue());
							globalsToBeSaved.addGlobal(new String[] {Integer.toString(e.getKey()*-1),"SSW","S"}).setValue(sswValue);
						}
					}
				}
			}

			//BMI erkennen, ggf. speichern
			
			DatumTyp dt = DatumTyp.getDatumTypFromList(this.datenTypen, "BMI");
			if (dt != null)
			{
				Entry<Integer, HashMap<String,String>> oriData = null;
				for (Entry<Integer, HashMap<String,String>> o : this.originalData.entrySet())
					if (o.getKey().equals(e.getKey()))
					{
						oriData = o;
						break;
					}
				Double bmiOri = this.getBMI(oriData);
				
				Entry<Integer, HashMap<String,String>> newData = null;
				for (Entry<Integer, HashMap<String,String>> o : this.data.entrySet())
					if (o.getKey().equals(e.getKey()))
					{
						newData = o;
						break;
					}
				Double bmiNew = this.getBMI(newData);
				// BMI is written only when the recomputed value differs from the one derived from
				// the original data.
				if (bmiNew != null && (!bmiNew.equals(bmiOri)))
					globalsToBeSaved.addGlobal(new String[] {Integer.toString(e.getKey()*-1),"BMI"}).setValue(bmiNew.toString());
			}
			//WACH erkennen, ggf. speichern
			dt = DatumTyp.getDatumTypFromList(this.datenTypen, "WACH");
			if (dt != null && this.data.containsKey(e.getKey()) && !e.getValue().isEmpty())
			{
				// WACH is written for every changed day whenever it can be computed, even if
				// nothing it depends on has changed.
				Double wach = getWACH(this.data, this.data.floorEntry(e.getKey()));
				if (wach != null)
				{
					globalsToBeSaved.addGlobal(new String[] {Integer.toString(e.getKey()*-1),"WACH"}).setValue(wach.toString());
				}
			}
		}


		// The nodes must be set before the command runs, because ABLAGE reads them under the same
		// random ID.
		this.evaDirect.setGlobals(this.uci, globalsToBeSaved);
		String anweisung = "D ABLAGE^PERCEM1(\"" + this.patient.getPatientID() + "\",\""
				+ this.dokumentationsKuerzel+"\",\"" + evaRandomID + "\") S ^XKO(\"K\",\"" + this.evaClient.getEIO()
				+ "\",\"XKOPF_" + evaRandomID+"\")=\"" + evaRandomID + "\"";

		this.evaDirect.executeCommand(uci,anweisung);

		// This is reached only if setting the globals and running the command did not throw.
		this.evaClient.sendEVATerminalCode("X");
	}
	public void deleteRow(int rowIndex) {
		int i = 0;
		int mumpsDate = 0;


		for (Integer date : this.data.keySet())
		{

			if (i++  == rowIndex)
			{
				mumpsDate = date;
				break;
			}
		}
		// If rowIndex is out of range this removes key 0. Deleting a row makes getChanges report
		// all of its original fields as "".
		this.data.remove(mumpsDate);
		this.fireTableDataChanged();
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		int i = 0;
		Entry<Integer, HashMap<String,String>> dataForDate = null;

		for (Entry<Integer, HashMap<String,String>> e : this.data.entrySet())
			if (i++  == rowIndex)
			{
				dataForDate = e;
			}

		if (dataForDate != null)
		{
			DatumTyp dt = this.getDatumTyp(columnIndex);
			if (dt != null)
			{
				// Null or blank input removes the field instead of storing "". Values are stored
				// trimmed. A Double from NumberCellEditor is stored via toString with a dot, for
				// example "72.5", which Double.parseDouble reads back.
				if (aValue == null || aValue.toString().trim().isEmpty())
					dataForDate.getValue().remove(dt.getFeldName());
				else
					dataForDate.getValue().put(dt.getFeldName(), aValue.toString().trim());
				this.fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}

	public void addColumn(int horolog) {
		// An existing day is left untouched. SSW is prefilled as in the constructor, and any
		// failure leaves the new row without SSW.
		if (!data.containsKey(horolog))
		{	
			HashMap<String, String> map = new HashMap<String,String>();
			try
			{
				Date tdlp = this.patient.getTagDerLetztenPeriodeAsDate();
				if (tdlp != null)
				{
					String ssw = MumpsHelper.getHorolog(tdlp);
					ssw = ssw.substring(0, ssw.indexOf(","));
					map.put("SSW", ssw);
				}
			}catch (NumberFormatException | RemoteException | MumpsExecuteException| ParseException e)
			{
			}
			data.put(horolog, map);
			this.fireTableDataChanged();
		}
	}


}
