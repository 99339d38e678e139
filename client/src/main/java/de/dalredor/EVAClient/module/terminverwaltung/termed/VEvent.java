/*
 * Holds one appointment with its patient data and converts it between three forms: iCalendar
 * VEVENT text, JSON through Genson annotations, and a Globals store keyed by group VEVENT. Several
 * properties come in pairs, one for the iCal side and one for the JSON side: summary/title,
 * description/desc, reason/type, dtstart/start and dtend/end. The setter of either half updates
 * both, so either side can be read after any kind of load. iCal date-times are local
 * yyyyMMdd'T'HHmmss text, and the JSON side carries epoch seconds as text. Every setter stores
 * null as an empty string, so no getter returns null.
 */
package de.dalredor.EVAClient.module.terminverwaltung.termed;

import com.owlike.genson.annotation.JsonCreator;
import com.owlike.genson.annotation.JsonIgnore;
import com.owlike.genson.annotation.JsonProperty;

import de.dalredor.EVAJavaCouplingInterface.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class VEvent {

	// ical VEVENT properties

	// abasWarning slight overlap with title
	@JsonIgnore
	private String summary = "";

	// they map the same value to different fields
	private String title = "";

	/**
	 * Cleaned DESCRIPTION text used for iCal and Globals output; setDescription always copies it
	 * into desc, its JSON-facing twin below.
	 */
	@JsonIgnore
	private String description = "";
	private String desc = "";

	private String patientid = "";

	@JsonIgnore
	private String lastmodified = "";

	@JsonIgnore
	private String dtstamp = "";

	/**
	 * iCal start as local yyyyMMdd'T'HHmmss text; setDtstart and setStart keep it and start, the
	 * epoch-seconds string below, in step.
	 */
	@JsonIgnore
	private String dtstart = "";
	// they map dtstart to different fields
	private String start = "";

	/**
	 * Same pairing as dtstart/start: dtend is the iCal text and end is the epoch-seconds string
	 * sent in JSON.
	 */
	@JsonIgnore
	private String dtend = "";
	private String end = "";

	private String status = "";

	private String uid = "";

	// Patient properties
	private String surname = "";
	private String name = "";
	private String email = "";
	private String birth = "";
	private String gender = "";
	private String city = "";
	private String zip = "";
	private String str = "";

	/**
	 * Filled only from a TEL line or from Globals; the JSON "tel" key goes to mob instead, and no
	 * setter links tel and mob.
	 */
	@JsonIgnore
	private String tel = "";

	// they map tel to different fields
	private String mob = "";

	private String ins = "";

	// abasWarning slight overlap with type
	@JsonIgnore
	private String reason = "";

	// abasWarning slight overlap with reason
	private String type = "";

	/**
	 * Leaves every field at its empty-string default; fromGlobals can fill it afterwards and
	 * returns the same instance.
	 */
	public VEvent(){
	}

	/**
	 * create a VEvent from iCal Data
	 */
	public VEvent(String iCalendarData){
		try (Scanner scanner = new Scanner(iCalendarData)) {

			String line = "";
			// Each pass handles one logical line. DTSTART and DTEND values go through zonedToLocal
			// before their setter, TEL fills only tel and MOB only mob.
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				// Continuation lines are joined onto this one before splitting, so a folded
				// property is parsed as a single value.
				line = unfoldLine(line, scanner);

				// Splits at the first colon only, so the line UID:a:b yields the value "a:b".
				String[] lineSplitNameValue = line.split(":", 2);
				// line doesn't fit the pattern name - value
				if (lineSplitNameValue.length < 2)
					continue;

				// Drops backslash-caret pairs, turns the two-character escape backslash-n into a
				// space, strips control characters such as a trailing CR, then trims.
				String value = lineSplitNameValue[1].replace("\\^", "").replace("\\n", " ").replaceAll("\\p{Cntrl}", "").trim();

				// name_param[0] is always just the name of the key
				String[] lineSplitNameParam = lineSplitNameValue[0].split(";");
				// Names are compared case-sensitively. Names not listed below, such as BEGIN or
				// END, are ignored, and a repeated name overwrites the earlier value because each
				// setter replaces its field.
				String name = lineSplitNameParam[0];

				// select the setter for the parsed name
				if (name.equals("SUMMARY"))
					this.setSummary(value);

				else if (name.equals("DESCRIPTION"))
					this.setDescription(value);

				else if (name.equals("PATIENTID"))
					this.setPatientid(value);

				else if (name.equals("DTSTAMP"))
					this.setDtstamp(value);

				else if (name.equals("DTSTART"))
					this.setDtstart(zonedToLocal(value, lineSplitNameParam));

				else if (name.equals("DTEND"))
					this.setDtend(zonedToLocal(value, lineSplitNameParam));

				else if (name.equals("LAST-MODIFIED"))
					this.setLastmodified(value);

				else if (name.equals("STATUS"))
					this.setStatus(value);

				else if (name.equals("UID"))
					this.setUid(value);

				else if (name.equals("SURNAME"))
					this.setSurname(value);

				else if (name.equals("NAME"))
					this.setName(value);

				else if (name.equals("EMAIL"))
					this.setEmail(value);

				else if (name.equals("BIRTH"))
					this.setBirth(value);

				else if (name.equals("GENDER"))
					this.setGender(value);

				else if (name.equals("CITY"))
					this.setCity(value);

				else if (name.equals("ZIP"))
					this.setZip(value);

				else if (name.equals("STR"))
					this.setStr(value);

				else if (name.equals("TEL"))
					this.setTel(value);

				else if (name.equals("MOB"))
					this.setMob(value);

				else if (name.equals("INS"))
					this.setIns(value);

				else if (name.equals("REASON"))
					this.setReason(value);

			}
		}
	}

	/**
	 * create a VEvent from json
	 */
	@JsonCreator
	public VEvent(@JsonProperty("uid")String uid,
			@JsonProperty("start")String start,
			@JsonProperty("end")String end,
			@JsonProperty("title")String title,
			@JsonProperty("desc")String desc,
			@JsonProperty("patientid")String patientid,
			@JsonProperty("status")String status,
			@JsonProperty("email")String email,
			@JsonProperty("gender")String gender,
			@JsonProperty("name")String name,
			@JsonProperty("surname")String surname,
			@JsonProperty("birth")String birth,
			@JsonProperty("city")String city,
			@JsonProperty("zip")String zip,
			@JsonProperty("str")String str,
			@JsonProperty("ins")String ins,
			@JsonProperty("tel")String tel,
			@JsonProperty("type")String type){

		// setter can handle null-values

		this.setUid(uid);
		// Going through the setters fills both halves of every pair: start also sets dtstart,
		// title sets summary, desc sets description, and type sets reason.
		this.setStart(start);
		this.setEnd(end);
		this.setTitle(title);
		this.setDesc(desc);
		this.setPatientid(patientid);
		this.setStatus(status);
		this.setEmail(email);
		this.setGender(gender);
		this.setName(name);
		this.setSurname(surname);
		this.setBirth(birth);
		this.setCity(city);
		this.setZip(zip);
		this.setStr(str);
		this.setIns(ins);
		// The JSON "tel" value goes into mob, which getMob writes back under "tel". The tel field,
		// dtstamp and lastmodified have no JSON key here and stay empty.
		this.setMob(tel);
		this.setType(type);
	}

	// Getters and Setters

	public String getSummary(){
		return this.summary;
	}

	public void setSummary(String summary){
		// Only the escaped comma is unescaped here. The trimmed result is copied to title, so
		// getTitle returns the same text.
		this.summary = (summary == null) ? "" : summary.replace("\\,", ",").trim();
		this.title = this.summary;
	}

	// JsonProperty is needed for serialization -> json-string
	@JsonProperty("title")
	public String getTitle(){
		return this.title;
	}

	// JsonProperty is needed for deserialization <- json-string
	@JsonProperty("title")
	public void setTitle(String title){
		// Routed through setSummary so that title and summary always hold the same text.
		this.setSummary(title);
	}

	public String getDescription(){
		return this.description;
	}

	public void setDescription(String description){
		// Order matters: escaped semicolons, escaped commas and the two-character backslash-n are
		// handled before all remaining backslashes are stripped, and then bare semicolons become
		// dashes. For example, a\;b\,c\nd becomes a-b,c d.
		this.description = (description == null) ? "" : description
				.replace("\\;", "-")
				.replace("\\,", ",")
				.replace("\\n", " ")
				.replace("\\", "")
				.replace(";", "-")
				.trim();
		this.desc = this.description;
	}

	@JsonProperty("desc")
	public String getDesc(){
		return this.desc;
	}

	@JsonProperty("desc")
	public void setDesc(String desc){
		this.setDescription(desc);
	}

	@JsonProperty("patientid")
	public String getPatientid(){
		return this.patientid;
	}

	@JsonProperty("patientid")
	public void setPatientid(String patientid){
		this.patientid = (patientid == null) ? "" : patientid;
	}

	@JsonIgnore
	public String getDtstamp(){
		return this.dtstamp;
	}

	@JsonIgnore
	public void setDtstamp(String dtstamp){
		this.dtstamp = (dtstamp == null) ? "" : dtstamp;
	}

	@JsonIgnore
	public String getLastmodified(){
		return this.lastmodified;
	}

	@JsonIgnore
	public void setLastmodified(String lastmodified){
		this.lastmodified = (lastmodified == null) ? "" : lastmodified;
	}

	@JsonIgnore
	public String getDtstart(){
		return this.dtstart;
	}

	@JsonIgnore
	public void setDtstart(String dtstart){
		this.dtstart = (dtstart == null) ? "" : dtstart;
		// An empty dtstart also clears start.
		if (this.dtstart.isEmpty()) {
			this.start = "";
		} else {
			try {
				// Parses in the JVM default time zone and divides the milliseconds by 1000,
				// truncating, so start holds epoch seconds as text. Parsing reads only the leading
				// yyyyMMdd'T'HHmmss part, so a trailing Z is ignored.
				this.start =  String.valueOf(new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(this.dtstart).getTime()/1000);
			} catch (ParseException e){
				// Unparsable text is kept in dtstart as given, but start is left empty.
				this.start = "";
			}
		}
	}

	// not quite perfect yet because we are silently ignoring non-numercial starts for now
	@JsonProperty("start")
	public void setStart(String start){
		this.start = (start == null) ? "" : start;
		if (this.start.isEmpty()) {
			this.dtstart = "";
		} else {
			try {
				// Multiplies the seconds by 1000 for Date and formats in the JVM default zone, the
				// reverse of the conversion in setDtstart.
				this.dtstart = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(Long.parseLong(this.start)*1000));
			} catch (NumberFormatException e) {
				// Input such as "abc" leaves dtstart empty, while start keeps the raw text.
				this.dtstart = "";
			}
		}
	}

	@JsonProperty("start")
	public String getStart(){
		return this.start;
	}

	@JsonIgnore
	public String getDtend(){
		return this.dtend;
	}

	@JsonIgnore
	public void setDtend(String dtend){
		this.dtend = (dtend == null) ? "" : dtend;
		if (this.dtend.isEmpty()) {
			this.end = "";
		} else {
			try {
				// Same conversion as setDtstart: a default-zone parse, then milliseconds divided
				// by 1000.
				this.end =  String.valueOf(new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(this.dtend).getTime()/1000);
			} catch (ParseException e){
				this.end = "";
			}
		}
	}

	// not quite perfect yet because we are silently ignoring non-numercial ends for now
	@JsonProperty("end")
	public void setEnd(String end){
		this.end = (end == null) ? "" : end;
		if (this.end.isEmpty()) {
			this.dtend = "";
		} else {
			try {
				// Reverse of the dtend parse: seconds times 1000, formatted in the default zone.
				// Non-numeric text leaves dtend empty.
				this.dtend = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(Long.parseLong(this.end)*1000));
			} catch (NumberFormatException e) {
				this.dtend = "";
			}
		}
	}

	@JsonProperty("end")
	public String getEnd(){
		return this.end;
	}

	@JsonProperty("status")
	public String getStatus(){
		return this.status;
	}

	@JsonProperty("status")
	public void setStatus(String status){
		this.status = (status == null) ? "" : status;
	}

	@JsonProperty("uid")
	public String getUid(){
		return this.uid;
	}

	@JsonProperty("uid")
	public void setUid(String uid){
		this.uid = (uid == null) ? "" : uid;
	}

	@JsonProperty("surname")
	public String getSurname(){
		return this.surname;
	}

	@JsonProperty("surname")
	public void setSurname(String surname){
		// Semicolons become commas before trimming, so A;B is stored as A,B.
		this.surname = (surname == null) ? "" : surname.replace(";", ",").trim();
	}

	@JsonProperty("name")
	public String getName(){
		return this.name;
	}

	@JsonProperty("name")
	public void setName(String name){
		this.name = (name == null) ? "" : name.replace(";", ",").trim();
	}

	@JsonProperty("email")
	public String getEmail(){
		return this.email;
	}

	@JsonProperty("email")
	public void setEmail(String email){
		// Semicolons are dropped rather than replaced, so a;b becomes ab.
		this.email = (email == null) ? "" : email.replace(";", "").trim();
	}

	@JsonProperty("birth")
	public String getBirth(){
		return this.birth;
	}

	@JsonProperty("birth")
	public void setBirth(String birth){
		this.birth = (birth == null) ? "" : birth;
	}

	@JsonProperty("gender")
	public String getGender(){
		return this.gender;
	}

	@JsonProperty("gender")
	public void setGender(String gender){
		this.gender = (gender == null) ? "" : gender;
	}

	@JsonProperty("city")
	public String getCity(){
		return this.city;
	}

	@JsonProperty("city")
	public void setCity(String city){
		this.city = (city == null) ? "" : city;
	}

	@JsonProperty("zip")
	public String getZip(){
		return this.zip;
	}

	@JsonProperty("zip")
	public void setZip(String zip){
		this.zip = (zip == null) ? "" : zip;
	}

	@JsonProperty("str")
	public String getStr(){
		return this.str;
	}

	@JsonProperty("str")
	public void setStr(String str){
		this.str = (str == null) ? "" : str;
	}

	@JsonIgnore
	public String getTel(){
		return this.tel;
	}

	@JsonIgnore
	public void setTel(String tel){
		// Semicolons are dropped and the value is trimmed, as in setEmail.
		this.tel = (tel == null) ? "" : tel.replace(";", "").trim();
	}

	@JsonProperty("tel")
	public String getMob(){
		return this.mob;
	}

	// the json-String itself names this key "tel"
	@JsonProperty("tel")
	public void setMob(String mob){
		// Cleaned like tel, but stored separately; neither setter touches the other field.
		this.mob = (mob == null) ? "" : mob.replace(";", "").trim();
	}

	@JsonProperty("ins")
	public String getIns(){
		return this.ins;
	}

	@JsonProperty("ins")
	public void setIns(String ins){
		this.ins = (ins == null) ? "" : ins;
	}

	public String getReason(){
		return this.reason;
	}

	public void setReason(String reason){
		this.reason = (reason == null) ? "" : reason;
		// Copies the value into type so the JSON "type" key carries the REASON value; setType
		// routes through here for the reverse direction.
		this.type = this.reason;
	}

	@JsonProperty("type")
	public String getType(){
		return this.type;
	}

	@JsonProperty("type")
	public void setType(String type){
		this.setReason(type);
	}

	/**
	 * converts a iCal object into a String to match the ical format
	 */
	public String toVEvent(){
		// lines are terminated with CRLF as defined by the rfc
		StringBuilder sb = new StringBuilder("BEGIN:VEVENT\r\n");
		// UID is always written, even when empty, and folded if longer than 75 characters. The
		// date lines below appear only when set, and each is marked with TZID=Europe/Berlin.
		sb.append(foldLine("UID:" + this.getUid())).append("\r\n");
		if (!this.getDtstamp().isEmpty())
			sb.append("DTSTAMP;TZID=Europe/Berlin:").append(this.getDtstamp()).append("\r\n");
		if (!this.getDtstart().isEmpty())
			sb.append("DTSTART;TZID=Europe/Berlin:").append(this.getDtstart()).append("\r\n");
		if (!this.getDtend().isEmpty())
			sb.append("DTEND;TZID=Europe/Berlin:").append(this.getDtend()).append("\r\n");
		if (!this.getLastmodified().isEmpty())
			sb.append("LAST-MODIFIED;TZID=Europe/Berlin:").append(this.getLastmodified()).append("\r\n");
		// Real line breaks are written as the two characters backslash-n, since a raw break would
		// end the property line. The replacement needs four backslashes in source to yield one.
		sb.append(foldLine("DESCRIPTION:" + this.getDescription().replaceAll("\r\n|\r|\n", "\\\\n"))).append("\r\n");
		sb.append(foldLine("SUMMARY:" + this.getSummary().replaceAll("\r\n|\r|\n", "\\\\n"))).append("\r\n");

		// PATIENTID appears only when set, while every property below is written even when empty.
		if (!this.getPatientid().isEmpty())
			sb.append("PATIENTID:").append(this.getPatientid()).append("\r\n");

		// STATUS, GENDER, BIRTH, ZIP, INS and REASON are appended without foldLine, so a long
		// value there stays on one line.
		sb.append("STATUS:").append(this.getStatus()).append("\r\n");
		sb.append(foldLine("EMAIL:" + this.getEmail())).append("\r\n");
		sb.append("GENDER:").append(this.getGender()).append("\r\n");
		sb.append(foldLine("NAME:" + this.getName())).append("\r\n");
		sb.append(foldLine("SURNAME:" + this.getSurname())).append("\r\n");
		sb.append("BIRTH:").append(this.getBirth()).append("\r\n");
		sb.append(foldLine("CITY:" + this.getCity())).append("\r\n");
		sb.append("ZIP:").append(this.getZip()).append("\r\n");
		sb.append(foldLine("STR:" + this.getStr())).append("\r\n");
		sb.append("INS:").append(this.getIns()).append("\r\n");
		sb.append(foldLine("TEL:" + this.getTel())).append("\r\n");
		sb.append(foldLine("MOB:" + this.getMob())).append("\r\n");
		sb.append("REASON:").append(this.getReason()).append("\r\n");
		sb.append("END:VEVENT\r\n");
		// The output holds only the VEVENT block, with no enclosing VCALENDAR lines.
		return sb.toString();
	}

	public void toGlobals(Globals globals) {
		// Writes each property under group VEVENT, keyed by its iCal name, which are the same keys
		// fromGlobals reads. The JSON twins title, desc, start, end and type are not stored,
		// because the setters rebuild them on reading.
		globals.addGlobal("VEVENT", "UID").setValue(this.getUid());
		globals.addGlobal("VEVENT", "DTSTAMP").setValue(this.getDtstamp());
		globals.addGlobal("VEVENT", "DTSTART").setValue(this.getDtstart());
		globals.addGlobal("VEVENT", "DTEND").setValue(this.getDtend());
		globals.addGlobal("VEVENT", "LAST-MODIFIED").setValue(this.getLastmodified());
		String description = this.getDescription();
		// Description is capped at 255 characters: a 300-character text stores its first 255, and
		// a 10-character text stays whole.
		globals.addGlobal("VEVENT", "DESCRIPTION").setValue(description.substring(0, Math.min(description.length(), 255)));
		globals.addGlobal("VEVENT", "PATIENTID").setValue(this.getPatientid());
		globals.addGlobal("VEVENT", "SUMMARY").setValue(this.getSummary());
		globals.addGlobal("VEVENT", "STATUS").setValue(this.getStatus());
		globals.addGlobal("VEVENT", "EMAIL").setValue(this.getEmail());
		globals.addGlobal("VEVENT", "GENDER").setValue(this.getGender());
		globals.addGlobal("VEVENT", "NAME").setValue(this.getName());
		globals.addGlobal("VEVENT", "SURNAME").setValue(this.getSurname());
		globals.addGlobal("VEVENT", "BIRTH").setValue(this.getBirth());
		globals.addGlobal("VEVENT", "CITY").setValue(this.getCity());
		globals.addGlobal("VEVENT", "ZIP").setValue(this.getZip());
		globals.addGlobal("VEVENT", "STR").setValue(this.getStr());
		globals.addGlobal("VEVENT", "INS").setValue(this.getIns());
		globals.addGlobal("VEVENT", "TEL").setValue(this.getTel());
		globals.addGlobal("VEVENT", "MOB").setValue(this.getMob());
		globals.addGlobal("VEVENT", "REASON").setValue(this.getReason());
	}

	public VEvent fromGlobals(Globals globals) {
		// Each value passes through its normal setter, so cleaning is reapplied and the twin
		// fields are rebuilt; a null lookup result is stored as an empty string.
		this.setUid(globals.getValueFromSubindizes("VEVENT", "UID"));
		this.setDtstamp(globals.getValueFromSubindizes("VEVENT", "DTSTAMP"));
		this.setDtstart(globals.getValueFromSubindizes("VEVENT", "DTSTART"));
		this.setDtend(globals.getValueFromSubindizes("VEVENT", "DTEND"));
		this.setLastmodified(globals.getValueFromSubindizes("VEVENT", "LAST-MODIFIED"));
		this.setDescription(globals.getValueFromSubindizes("VEVENT", "DESCRIPTION"));
		this.setPatientid(globals.getValueFromSubindizes("VEVENT", "PATIENTID"));
		this.setSummary(globals.getValueFromSubindizes("VEVENT", "SUMMARY"));
		this.setStatus(globals.getValueFromSubindizes("VEVENT", "STATUS"));
		this.setEmail(globals.getValueFromSubindizes("VEVENT", "EMAIL"));
		this.setGender(globals.getValueFromSubindizes("VEVENT", "GENDER"));
		this.setName(globals.getValueFromSubindizes("VEVENT", "NAME"));
		this.setSurname(globals.getValueFromSubindizes("VEVENT", "SURNAME"));
		this.setBirth(globals.getValueFromSubindizes("VEVENT", "BIRTH"));
		this.setCity(globals.getValueFromSubindizes("VEVENT", "CITY"));
		this.setZip(globals.getValueFromSubindizes("VEVENT", "ZIP"));
		this.setStr(globals.getValueFromSubindizes("VEVENT", "STR"));
		this.setIns(globals.getValueFromSubindizes("VEVENT", "INS"));
		this.setTel(globals.getValueFromSubindizes("VEVENT", "TEL"));
		this.setMob(globals.getValueFromSubindizes("VEVENT", "MOB"));
		this.setReason(globals.getValueFromSubindizes("VEVENT", "REASON"));
		// Returns this, so a fresh VEvent can be filled and used in one expression.
		return this;
	}

	/**
	 * Fold and Unfold line by RFC5545
	 */
	// lines longer than 75 characters are folded
	public static String foldLine(String line){
		// Each pass emits the first 75 characters plus CRLF and restarts with a space before the
		// rest. For example, 160 characters give pieces of 75, then a space plus 74, then a space
		// plus 11. Length is counted in chars, not bytes.
		int len = line.length();
		StringBuilder sb = new StringBuilder(len);

		while (len > 75) {
			sb.append(line.substring(0, 75)).append("\r\n");
			line = " " + line.substring(75, len);
			len = line.length();
		}

		// The final piece gets no CRLF; toVEvent appends it after the call.
		sb.append(line);

		return sb.toString();
	}

	public static String unfoldLine(String line, Scanner s){
		StringBuilder sb = new StringBuilder(line);

		// a following line starting with space or tab continues the current one
		while (s.hasNextLine()) {
			// Looks at only the next character. A space or tab is consumed and the rest of that
			// line is appended, so the continuation's leading whitespace is dropped. Any other
			// character leaves the scanner where it was and ends the loop.
			String empty = s.findWithinHorizon("[\\ \\t]", 1);
			if (empty == null)
				break;
			sb.append(s.nextLine());
		}

		return sb.toString();
	}

	// converts a UTC or TZID-qualified date-time into Europe/Berlin, the zone toVEvent writes
	private static String zonedToLocal(String value, String[] params){
		String tzid = null;
		// If several TZID parameters are present, the last one wins; other parameters are ignored.
		for (int i = 1; i < params.length; i++)
			if (params[i].startsWith("TZID="))
				tzid = params[i].substring(5);
		boolean utc = value.endsWith("Z");
		// A value with neither a Z suffix nor a TZID is treated as already local and returned as
		// is.
		if (!utc && tzid == null)
			return value;
		TimeZone tz = TimeZone.getTimeZone(utc ? "UTC" : tzid);
		// TimeZone.getTimeZone falls back to GMT for an unknown ID. An unrecognised TZID therefore
		// leaves the value unshifted, and only a TZID that is literally GMT is converted from GMT.
		if (!utc && tz.getID().equals("GMT") && !tzid.equals("GMT"))
			return value;
		SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		in.setTimeZone(tz);
		SimpleDateFormat out = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		out.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Parsing reads the leading digits in the source zone and ignores a trailing Z.
			// Formatting in Europe/Berlin then gives local text, so T120000 in UTC becomes T130000
			// under a one-hour offset or T140000 under two.
			return out.format(in.parse(value));
		} catch (ParseException e) {
			// Unparsable input is passed through unchanged; setDtstart, using the same pattern,
			// then leaves start empty.
			return value;
		}
	}
}
