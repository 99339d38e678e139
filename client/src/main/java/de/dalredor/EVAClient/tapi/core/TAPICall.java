package de.dalredor.EVAClient.tapi.core;

import de.dalredor.EVAClient.tapi.nat.LINECALLORIGIN;
import de.dalredor.EVAClient.tapi.nat.LINECALLSTATE;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Speichert alle relevanten Daten einer Verbindung.
 */
public class TAPICall {
	/* Konstanten für die Verbindungsrichtung */
	public static final String OUTGOING = "OUT";
	public static final String INCOMING = "IN";
	public static final String UNKNOWN = "NA";

	/** Schlüssel der Einträge im Global */
	public static final String GLOBAL_SRC = "SRC";
	public static final String GLOBAL_DST = "DST";
	public static final String GLOBAL_STATE = "STATE";
	public static final String GLOBAL_END = "END";
	public static final String GLOBAL_START = "START";
	public static final String GLOBAL_RING = "RING";
	public static final String GLOBAL_ORIGIN = "ORIGIN";
	public static final String GLOBAL_AREACODE = "AREACODE";
	public static final String GLOBAL_SUBJECT = "SBJCT";
	public static final String GLOBAL_NOTE = "NOTE";
	public static final String GLOBAL_MSG_DONE = "MSG_DONE";
	
	/** die zugehörige TAPI-Instanz */
	private TAPICallManager tapiCallManager;
	
	/** die für diese Rufnummer gültige Liste von Suchergebnissen */
	private List<TAPINumberSearchResult> cache;
	
	/** die Zeit, zu der der Cache zuletzt gesetzt wurde */
	private long lastCached;
	
	/** Telefonstatus; zur Bedeutung der Konstanten vgl. EVAClient.tapi.nat.LINECALLSTATE */
	private int status;
	
	/** Bedeutung der Konstanten vgl. EVAClient.tapi.nat.LINECALLORIGIN */
	private int origin;
	
	/** SRC-Rufnummer dieser Verbindung */
	private String src;
	
	/** DST-Rufnummer dieser Verbindung */
	private String dst;
	
	/** die aktuelle Vorwahl */
	private String areaCode;
	
	/** Start-, End- und Klingelzeitpunkt dieser Verbindung */
	private String startTime, endTime, ringTime;
	
	/** Zeitpunkt dieser Verbindung, aufgeteilt auf Tag, ... */
	private String logDay;
	
	/** ... und Sekunde seit Tagesbeginn (localtime) */
	private String logSecond;
	
	/** Zeitstempel dieser Verbindung, konkateniert */
	private String timestamp;
	
	/** Betreff (Freitext) dieser Verbindung */
	private String subject;
	
	/** Notiz (Freitext) dieser Verbindung */
	private String note;
	
	/** zeigt an, ob das Ereignis erledigt wurde */
	private boolean done;
	
	/**
	 * Konstruktor
	 * @param tapiCallManager die zugehörige TAPI-Instanz
	 */
	public TAPICall(TAPICallManager tapiCallManager) {
		// Every constructor path starts here, so all String fields are non-null. The setters and
		// getTimestamp() call isEmpty() on them without a null check.
		this.tapiCallManager = tapiCallManager;
		
		cache = new LinkedList<TAPINumberSearchResult>();
		lastCached = 0; // wird in setter mit currentTime gefüllt
		
		// Status is set before origin. Nothing in this constructor reads it, but
		// formatPhoneNumber() does later.
		setStatus(LINECALLSTATE.IDLE.value);
		// Assigned directly rather than through setOrigin(), which only writes while the current
		// value equals UNKNOWN. The int default 0 need not be that value.
		origin = LINECALLORIGIN.UNKNOWN.value;
		
		// Empty, not null: the phone-number setters only fill a number while the current one is
		// empty.
		src = "";
		dst = "";
		areaCode = "";
		
		startTime = "";
		endTime = "";
		ringTime = "";
		logDay = "";
		logSecond = "";
		timestamp = "";
		
		subject = "";
		note = "";
		
		setDone(false);
	}
	
	/**
	 * Konstruktor
	 * @param tapiCallManager die zugehörige TAPI-Instanz
	 * @param glbl Referenz auf globale Daten
	 * @param logDay Zeitpunkt der Verbindung, Tag
	 * @param logSecond Zeitpunkt der Verbindung, Sekunde seit Tagesbeginn (localtime)
	 * @param subindices Ebene des Global, die relevante Daten enthält
	 */
	public TAPICall(TAPICallManager tapiCallManager, Globals glbl, String logDay, String logSecond, String... subindices) {
		// Each subindex descends one level of the global. A missing level makes root.get(pos)
		// return null and throws a NullPointerException.
		this(tapiCallManager);
		TreeMap<String, GlobalMap> root = glbl.getGlobalMap().getGlobalMap();
		
		for(String pos : subindices) {
			root = root.get(pos).getGlobalMap();
		}
		
		String glblEntry;
		// Walks the keys in sorted order. firstKey() throws NoSuchElementException if the level
		// has no entries. Keys match case-insensitively, and unknown keys are skipped.
		for(String key = root.firstKey(); key != null; key = root.higherKey(key)) {
			glblEntry = root.get(key).getValue().getValue();
			// A null value leaves the default set by the first constructor.
			if(glblEntry != null) {
				if(key.equalsIgnoreCase(GLOBAL_SRC)) {
					// Stored verbatim, without prefix or country-code adjustment.
					setSrcPhoneNumber(glblEntry, false);
				} else if(key.equalsIgnoreCase(GLOBAL_DST)) {
					setDstPhoneNumber(glblEntry, false);
				} else if(key.equalsIgnoreCase(GLOBAL_AREACODE)) {
					setAreaCode(glblEntry);
				} else if(key.equalsIgnoreCase(GLOBAL_STATE)) {
					try {
						// A non-numeric value keeps IDLE.
						setStatus(Integer.parseInt(glblEntry));
					} catch(NumberFormatException nfe) { }
				} else if(key.equalsIgnoreCase(GLOBAL_END)) {
					setEndTime(glblEntry);
				} else if(key.equalsIgnoreCase(GLOBAL_START)) {
					setStartTime(glblEntry);
				} else if(key.equalsIgnoreCase(GLOBAL_RING)) {
					setRingTime(glblEntry);
				} else if(key.equalsIgnoreCase(GLOBAL_ORIGIN)) {
					try {
						// A non-numeric value keeps UNKNOWN. A parsed value sticks, because
						// setOrigin() only writes once.
						setOrigin(Integer.parseInt(glblEntry));
					} catch(NumberFormatException nfe) { }
				} else if(key.equalsIgnoreCase(GLOBAL_SUBJECT)) {
					setSubject(glblEntry);
				} else if(key.equalsIgnoreCase(GLOBAL_NOTE)) {
					setNoteMessage(glblEntry);
				} else if(key.equalsIgnoreCase(GLOBAL_MSG_DONE)) {
					// Anything other than "true" (any case) yields false.
					setDone(Boolean.valueOf(glblEntry));
				}
			}
		}
		
		// Applied after the global entries. A null or empty argument leaves the field "".
		setLogDay(logDay);
		setLogSecond(logSecond);
	}
	
	/**
	 * Übernimmt die Daten eines TAPI-Updates
	 * @param update die Update-Daten, die übermittelt wurden
	 */
	public void update(TAPICallUpdate update) {
		if(update != null) {
			// State and origin must be set before the numbers. formatPhoneNumber() reads
			// getStatus() and getDirection() to choose the dial prefix.
			setStatus(update.getCallState());
			setOrigin(update.getCallOrigin());
			
			// Numbers in IDLE updates are ignored. Otherwise only the first non-empty number per
			// side is kept.
			if(update.getCallState() != LINECALLSTATE.IDLE.value) {
				setSrcPhoneNumber(update.getSrcPhoneNumber(), true);
				setDstPhoneNumber(update.getDstPhoneNumber(), true);
			}
		}
	}
	
	/**
	 * @return <code>true</code>, wenn die Verbindung intern ist
	 */
	public boolean isInternal() {
		if(getOrigin() == LINECALLORIGIN.INTERNAL.value) {
			return true;
		}
		return false;
	}
	
	/**
	 * Ermittelt Richtung einer Verbindung aus dem Usersicht; 
	 * zur Bedeutung der Richtungen siehe die IN-/OUT-Konstanten oben. 
	 * @return String, der die Verbindungsrichtung enthält
	 */
	public String getDirection() {
		String rtrn = UNKNOWN;
		int origin = getOrigin();
		// INTERNAL also counts as INCOMING. Every origin not listed yields UNKNOWN ("NA").
		if(origin == LINECALLORIGIN.OUTBOUND.value) {
			rtrn = OUTGOING;
		} else if(origin == LINECALLORIGIN.EXTERNAL.value || 
				origin == LINECALLORIGIN.INBOUND.value || 
				origin == LINECALLORIGIN.INTERNAL.value) {
			rtrn = INCOMING;
		}
		return rtrn;
	}
	
	/**
	 * @return Referenz auf Liste mit Suchergebnissen, die sich auf diese Rufnummer beziehen
	 */
	public List<TAPINumberSearchResult> getCache() {
		// Returns the live list, not a copy.
		return cache;
	}
	
	/**
	 * Setzt Liste mit Suchergebnissen, die sich auf diese Rufnummer beziehen
	 * @param list Liste mit Suchergebnissen, die sich auf diese Rufnummer beziehen
	 */
	public void setCache(List<TAPINumberSearchResult> list) {
		// A null list leaves both the cache and the cache time unchanged.
		if(list != null) {
			cache = list;
			setLastCachedTime(System.currentTimeMillis());
		}
	}
	
	/**
	 * @return Zeit in ms, zu der TAPICall zuletzt gecached wurde
	 */
	public long getLastCachedTime() {
		return lastCached;
	}
	
	/**
	 * @param time Zeitpunkt, zu dem dieses Objekt gecached wurde
	 */
	public void setLastCachedTime(long time) {
		// Zero or negative times are ignored, so 0 keeps meaning "never cached".
		if(time > 0) {
			lastCached = time;
		}
	}
	
	/**
	 * Gibt aktuellen Status dieser Verbindung aus
	 * @return aktuellen Status dieser Verbindung
	 */
	public int getStatus() {
		return status;
	}
		
	/**
	 * Setzt aktuellen Status dieser Verbindung
	 * @param linecallstate der Status, in den diese Verbindung gesetzt werden soll
	 */
	public void setStatus(int linecallstate) {
		this.status = linecallstate;
	}
	
	/**
	 * @return origin Verbindungsursprung nach LINECALLORIGIN
	 */
	public int getOrigin() {
		return origin;
	}
	
	/**
	 * @param lineCallOringin LINECALLORIGIN, der gesetzt werden soll
	 */
	public void setOrigin(int lineCallOringin) {
		/* nur setzen, solange noch kein Ursprung bekannt ist */
		if(getOrigin() == LINECALLORIGIN.UNKNOWN.value) {
			// The first known origin is final. An update carrying UNKNOWN keeps the field open for
			// a later one.
			this.origin = lineCallOringin;
		}
	}

	/**
	 * @return Log-Datum, Tag 
	 */
	public String getLogDay() {
		return logDay;
	}
	
	/**
	 * Setzt Tag des Logzeitpunkts 
	 * @param logDay Log-Datum, Tag
	 */
	public void setLogDay(String logDay) {
		if(logDay != null && !logDay.isEmpty()) {
			this.logDay = logDay;
		}
	}
	
	/**
	 * @return Log-Zeitpunkt, Sekunde seit Tagesbeginn (localtime)
	 */
	public String getLogSecond() {
		return logSecond;
	}
	
	/**
	 * Setzt Sekunde seit Tagesanfang des Logzeitpunkts 
	 * @param logSecond Log-Zeitpunkt, Sekunde seit Tagesbeginn (localtime)
	 */
	public void setLogSecond(String logSecond) {
		if(logSecond != null && !logSecond.isEmpty()) {
			this.logSecond = logSecond;
		}
	}

	/**
	 * @return konkatenierten Log-Zeitstempel dieser Verbindung
	 */
	public String getTimestamp() {
		String rtrn = "";
		// An explicitly set timestamp wins. Otherwise it is built from the parts, e.g. day "12345"
		// and second "3600" give "12345,3600".
		if(!timestamp.isEmpty()) {
			rtrn = timestamp;
		} else if(!getLogDay().isEmpty() && !getLogSecond().isEmpty()) {
			rtrn = getLogDay() + "," + getLogSecond();
		}
		return rtrn;
	}

	/**
	 * Setzt Zeitstempel der Verbindung, getrennt nach Tag und Sekunde seit Tagesbeginn (localtime)
	 * @param timestamp der Zeitstempel der Verbindung, Tag und Sekunde seit Tagesbeginn (localtime)
	 */
	public void setTimestamp(String timestamp) {
		if(timestamp != null && !timestamp.isEmpty()) {
			String[] tmp = timestamp.split(",");
			// Requires exactly one separator. "a,b,c" is rejected. "a," is also rejected because
			// split() drops trailing empty parts. ",b" is accepted, but its empty day leaves
			// logDay unchanged.
			if(tmp.length == 2) {
				this.timestamp = timestamp;
				setLogDay(tmp[0]);
				setLogSecond(tmp[1]);
			}
		}
	}
	
	/**
	 * Setzt einen Betreff dieser Verbindung
	 * @param msg Betreff dieser Verbindung
	 */
	public void setSubject(String msg) {
		if(msg != null) {
			this.subject = msg;
		}
	}
	
	/**
	 * @return Betreff dieser Verbindung
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Setzt eine Notiz zur Verbindung
	 * @param msg Notiz zur Verbindung
	 */
	public void setNoteMessage(String msg) {
		if(msg != null) {
			this.note = msg;
		}
	}

	/**
	 * Gibt zur Verbindung angebrachte Notiz aus
	 * @return Notiz zur Verbindung
	 */
	public String getNoteMessage() {
		return note;
	}
 
	/**
	 * Setzt, ob die Verbindung erledigt wurde
	 * @param done <code>true</code>, wenn die Verbindung erledigt wurde
	 */
	public void setDone(boolean done) {
		this.done = done;
	}
	
	/**
	 * Stellt fest, ob die Verbindung erledigt wurde
	 * @return <code>true</code>, wenn die Verbindung erledigt wurde
	 */
	public boolean isDone() {
		return done;
	}
	
	/**
	 * @return SRC-Telefonnummer dieser Verbindung
	 */
	public String getSrcPhoneNumber() {
		return src;
	}
	
	/**
	 * Setzt SRC-Telefonnummer für diese Verbindung; 
	 * hat diese Verbindung schon eine SRC-Rufnummer, bleibt diese erhalten
	 * @param src SRC-Telefonnummer, die gesetzt werden soll
	 * @param autoAdjust wenn <code>true</code>, wird die Rufnummer anhand der Telefonanlage formatiert
	 */
	public void setSrcPhoneNumber(String src, boolean autoAdjust) {
		// First non-empty number wins; later calls change nothing.
		if(src != null && !src.isEmpty() && getSrcPhoneNumber().isEmpty()) {
			this.src = autoAdjust ? formatPhoneNumber(src) : src;
		}
	}

	/**
	 * @return DST-Telefonnummer dieser Verbindung
	 */
	public String getDstPhoneNumber() {
		return dst;
	}
	
	/**
	 * Setzt DST-Telefonnummer für diese Verbindung; 
	 * hat diese Verbindung schon eine Rufnummer, bleibt diese erhalten
	 * @param dst DST-Telefonnummer, die gesetzt werden soll
	 * @param autoAdjust wenn <code>true</code>, wird die Rufnummer anhand der Telefonanlage formatiert
	 */
	public void setDstPhoneNumber(String dst, boolean autoAdjust) {
		// Same first-wins rule as the SRC number.
		if(dst != null && !dst.isEmpty() && getDstPhoneNumber().isEmpty()) {
			this.dst = autoAdjust ? formatPhoneNumber(dst) : dst;
		}
	}
	
	/**
	 * Reformatiert übergebene Telefonnummer anhand der Gegebenheiten der Telefonanlage
	 * @param number die von der TAPI übergebene Telefonnummer
	 * @return formatierte Telefonnummer
	 */
	private String formatPhoneNumber(String number) {
		// In prefix mode, the incoming-call prefix applies only when one is configured and the
		// call is offering or incoming. Otherwise the general dial prefix is used. At most one
		// prefix is stripped.
		if(tapiCallManager.isPrfxMode()) {
			String dialPrefixIncomingCall = tapiCallManager.getDialPrefixIncomingCall();
			String dialPrefix = "";
			if(!dialPrefixIncomingCall.isEmpty() && (getStatus() == LINECALLSTATE.OFFERING.value || getDirection().equals(INCOMING))) {
				dialPrefix = tapiCallManager.getDialPrefixIncomingCall();
			}
			if(dialPrefix.isEmpty()) {
				dialPrefix = tapiCallManager.getDialPrefix();
			}
			
			// An empty prefix matches every number and strips nothing.
			if(number.startsWith(dialPrefix)) {
				number = number.substring(dialPrefix.length());
			}
		}
		
		// Ländervorwahl durch führende Null ersetzen
		String countryCode = tapiCallManager.getCountryCode();
		// Only for country codes longer than two characters and numbers longer than nine. E.g.
		// code "0044" and "00442071234567" give "02071234567".
		if(countryCode.length() > 2 && number.length() > 9 && number.startsWith(countryCode)) {
			number = '0' + number.substring(countryCode.length());
		}
		return number;
	}
	
	/**
	 * @return um wen geht es im Anruf? entweder SRC- oder DST-Rufnummer
	 */
	public String getParticipantPhoneNumber() {
		String rtrn = "Rufnummer unbekannt";
		
		int status = getStatus();
		
		String drctn = getDirection();
		
		// OFFERING is checked before direction, so an offering call returns SRC even if its origin
		// is outbound. The fallback text is returned only when the state is neither OFFERING nor
		// PROCEEDING and the direction is "NA".
		if(status == LINECALLSTATE.OFFERING.value || drctn.equals(INCOMING)) {
			rtrn = getSrcPhoneNumber();
		} else if(status == LINECALLSTATE.PROCEEDING.value || drctn.equals(OUTGOING)) {
			rtrn = getDstPhoneNumber();
		}
		return rtrn;
	}
	
	/**
	 * @return Vorwahl dieser Verbindung
	 */
	public String getAreaCode() {
		return areaCode;
	}
	
	/**
	 * @param areaCode Vorwahl dieser Verbindung
	 */
	public void setAreaCode(String areaCode) {
		// Unlike the time setters, an empty area code is accepted; only null is ignored.
		if(areaCode != null) {
			this.areaCode = areaCode;
		}
	}

	/**
	 * @return Startzeitpunkt dieser Verbindung
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * Setzt Startzeit des Anrufs
	 * @param startTime Startzeit
	 */
	public void setStartTime(String startTime) {
		if(startTime != null && !startTime.isEmpty()) {
			this.startTime = startTime;
		}
	}

	/**
	 * @return Zeit, zu der diese Verbindung beendet wurde
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * Setzt Endzeit eines Anrufs 
	 * @param endTime Endzeit des Anrufes
	 */
	public void setEndTime(String endTime) {
		if(endTime != null && !endTime.isEmpty()) {
			this.endTime = endTime;
		}
	}

	/**
	 * @return Klingelzeit dieser Verbindung
	 */
	public String getRingTime() {
		return ringTime;
	}

	/**
	 * Setzt Klingelzeit eines Anrufs
	 * @param ringTime Klingelzeit des Anrufs
	 */
	public void setRingTime(String ringTime) {
		if(ringTime != null && !ringTime.isEmpty()) {
			this.ringTime = ringTime;
		}
	}
}
