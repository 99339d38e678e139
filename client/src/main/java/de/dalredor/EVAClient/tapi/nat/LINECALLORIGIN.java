package de.dalredor.EVAClient.tapi.nat;

/**
 * Anruf-Zuordnung in Bezug auf den Anrufer bzw. des gewählten Ziels
 *
 */
public enum LINECALLORIGIN {

	/**
	 * Outgoing call, part of a conference call.
	 */
	CONFERENCE(0x00000040)
	
	
	/**
	 * Call originated from outside the switch.
	 */
	,EXTERNAL(0x00000004)
	
	
	/**
	 * Incoming call.
	 */
	,INBOUND(0x00000080)
	
	
	/**
	 * Outgoing-internal (intercom) call.
	 */
	,INTERNAL(0x00000002)
	
	
	/**
	 * Outgoing-external call.
	 */
	,OUTBOUND(0x00000001)
	
	
	/**
	 * Call origin unavailable.
	 */
	,UNAVAIL(0x00000020)
	
	
	/**
	 * Call origin unknown.
	 */
	,UNKNOWN(0x00000010)
	
	
	/**
	 * Undefined, used in {@link #resolve(int)}
	 */
	,UNDEFINED(0x00000000)
	
	;
	
	public final int value;
		
	private LINECALLORIGIN(int hexValue) {
		this.value = hexValue;
	}
	
	/**
	 * Zuordnung des empfangenen Status auf Enumeration
	 * @param value LINECALLORIGIN-Wert (0x00000000)
	 */
	public static LINECALLORIGIN resolve(final int value) {
		// Exact match only: a combined value such as 0x84 (INBOUND plus EXTERNAL) matches no
		// constant and resolves to UNDEFINED, as does 0.
		for (LINECALLORIGIN s : LINECALLORIGIN.values() )
			if (s.value == value)
				return s;
		return LINECALLORIGIN.UNDEFINED;
	}

}
