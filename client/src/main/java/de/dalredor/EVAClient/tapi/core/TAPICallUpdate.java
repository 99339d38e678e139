package de.dalredor.EVAClient.tapi.core;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.tapi.nat.LINECALLORIGIN;
import de.dalredor.EVAClient.tapi.nat.LINECALLSTATE;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Beschreibt eine Zustandsänderung einer TAPI-Verbindung.
 */
public class TAPICallUpdate {
	private static final Logger logger = EVAClient.getStaticLogger(); 
	
	/** Call-Status dieser Verbindung - keine Bitmap! */
	private int callState;
	
	/** zusätzliche Call-Information */
	private int callInfo;

	/** Unterscheidung zwischen 'im Haus' und extern/etc. */
	private int callOrigin;
	
	/** SRC-Rufnummer dieser Verbindung */
	private String src = "";
	
	/** DST-Rufnummer dieser Verbindung */
	private String dst = "";
	
	/** TAPI-Kennung dieser Verbindung */
	private int callId;

	/**
	 * Konstruktor
	 * @param callId TAPI-Merkmal dieser Verbindung
	 * @param callState Zustand dieser Verbindung
	 * @param callInfo zusätzliche Merkmale dieser Verbindung
	 * @param callOrigin Ursprung dieser Verbindung
	 * @param src SRC-Aufrufer dieser Verbindung
	 * @param dst DST-Angerufener dieser Verbindung
	 */
	public TAPICallUpdate(int callId, int callState, int callInfo, int callOrigin, String src, String dst) {
		// Runs through the setters so the bit-count checks and digit filtering apply to
		// constructor arguments too.
		setCallId(callId);
		setCallState(callState);
		setCallInfo(callInfo);
		setCallOrigin(callOrigin);

		setSrcPhoneNumber(src);
		setDstPhoneNumber(dst);
	}

	/**
	 * @return aktuellen Status dieser Verbindung
	 * @see de.dalredor.EVAClient.tapi.nat.LINECALLSTATE
	 */
	public int getCallState() {
		return callState;
	}

	/**
	 * Setzt aktuellen Status dieser Verbindung
	 * @param callState der Status, in den diese Verbindung gesetzt werden soll
	 */
	public void setCallState(int callState) {
		// Exactly one bit must be set. Zero and combined values become UNKNOWN.
		if(Integer.bitCount(callState) == 1) {
			this.callState = callState;
		} else {
			this.callState = LINECALLSTATE.UNKNOWN.value;
			logger.log(Level.INFO, "Unbekannter Wert " + callState + " für TAPICallUpdate.setCallState(), ist keine Zweierpotenz");
		}
	}
	
	/**
	 * @return callInfo zusätzliche Call-Information als Bitvektor
	 */
	public int getCallInfo() {
		return callInfo;
	}

	/**
	 * @param callInfo zusätzliche Call-Information als Bitvektor; höchstens ein Bit gesetzt
	 */
	public void setCallInfo(int callInfo) {
		int bitcount = Integer.bitCount(callInfo);
		// Unlike state and origin, zero is allowed here and means no extra information.
		if(bitcount == 0 || bitcount == 1) {
			this.callInfo = callInfo;
		} else {
			this.callInfo = 0;
			logger.log(Level.INFO, "Unbekannter Wert " + callInfo + " für TAPICallUpdate.setCallInfo(), ist keine Zweierpotenz");
		}
	}

	/**
	 * @return callOrigin Ursprung der Verbindung nach LINECALLORIGIN
	 */
	public int getCallOrigin() {
		return callOrigin;
	}

	/**
	 * Setzt Ursprung der Verbindung (üblicherweise ein Wert mit Zweierpotenz, 
	 * Sonderfall: 132 wird als INBOUND übernommen) 
	 * @param callOrigin Ursprung der Verbindung nach LINECALLORIGIN
	 */
	public void setCallOrigin(int callOrigin) {
		// 132 has two bits set (128 + 4) and would fail the single-bit check below. It is
		// therefore mapped to INBOUND first.
		if(callOrigin == 132) {
			logger.log(Level.FINE, "Der unbekannte Wert 132 für 'call origin' wird geändert auf 128 (INBOUND)");
			this.callOrigin = LINECALLORIGIN.INBOUND.value;
		} else if(Integer.bitCount(callOrigin) == 1) {
			this.callOrigin = callOrigin;
		} else {
			this.callOrigin = LINECALLORIGIN.UNKNOWN.value;
			logger.log(Level.INFO, "Unbekannter Wert " + callOrigin + " für TAPICallUpdate.setCallOrigin(), ist keine Zweierpotenz");
		}
	}

	/**
	 * @return aktuelle Call-Id dieser Verbindung
	 */
	public int getCallId() {
		return callId;
	}

	/**
	 * @param callId die Callid
	 */
	public void setCallId(int callId) {
		this.callId = callId;
	}

	/**
	 * @return SRC-Telefonnummer dieser Verbindung
	 */
	public String getSrcPhoneNumber() {
		return src;
	}
	
	/**
	 * Setzt SRC-Telefonnummer für diese Verbindung; nur Ziffern werden übernommen
	 * @param src SRC-Telefonnummer, die gesetzt werden soll
	 */
	public void setSrcPhoneNumber(String src) {
		if(src != null) {
			// Every non-digit character is removed, e.g. "+49 (30) 123" becomes "4930123". Null
			// keeps the previous value, initially "".
			this.src = src.trim().replaceAll("\\D", "");
		} else {
			logger.log(Level.INFO, "Ungültiger Parameter 'null' für TAPICallUpdate.setSrcPhoneNumber()");
		}
	}

	/**
	 * @return DST-Telefonnummer dieser Verbindung
	 */
	public String getDstPhoneNumber() {
		return dst;
	}
	
	/**
	 * Setzt DST-Telefonnummer für diese Verbindung; nur Ziffern werden übernommen
	 * @param dst DST-Telefonnummer, die gesetzt werden soll
	 */
	public void setDstPhoneNumber(String dst) {
		if(dst != null) {
			// Same digit filtering and null handling as the SRC number.
			this.dst = dst.trim().replaceAll("\\D", "");
		} else {
			logger.log(Level.INFO, "Ungültiger Parameter 'null' für TAPICallUpdate.setDstPhoneNumber()");
		}
	}

	/**
	 * @param phoneNumber gesuchte Rufnummer; leer passt immer
	 * @return <code>true</code>, wenn SRC- oder DST-Rufnummer die Rufnummer enthält
	 */
	public boolean isValid(String phoneNumber) {
		boolean rtrn = false;
		// Substring match: "123" matches "0301234". An empty argument matches every update, and
		// null throws a NullPointerException.
		if(phoneNumber.isEmpty()) {
			rtrn = true;
		} else if(getSrcPhoneNumber().contains(phoneNumber) || getDstPhoneNumber().contains(phoneNumber)) {
			rtrn = true;
		}
		return rtrn;
	}
}
