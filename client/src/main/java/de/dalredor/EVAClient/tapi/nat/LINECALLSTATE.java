package de.dalredor.EVAClient.tapi.nat;

/**
 * Mögliche Call-Zustände.
 *
 */
public enum LINECALLSTATE {
	
	
	/**
	 * Call initiation has been accepted by the switch. Provider is waiting for
	 * confirmation that the call succeeded. This state can occur only when the
	 * call is in the idle state.
	 */
	ACCEPTED (0x00000004)
	
	
	/**
	 * Call is receiving a busy tone. Manufacturer's <code>dwDetail</code>
	 * field.
	 */
	,BUSY (0x00000040)
			
	
	/**
	 * Call is part of a conference call.
	 */
	,CONFERENCED (0x00000800)
	

	/**
	 * Call is in the connected state. See CallConnected method.
	 */
	,CONNECTED (0x00000100)
	

	/**
	 * Digits are being dialed on this call. See CallDialing method.
	 */
	,DIALING (0x00000010)
	

	 /**
	 * Call is receiving a dial tone. Manufacturer's <code>dwDetail</code>
	 * field.
	 */
	,DIALTONE (0x00000008)
	

	/**
	 * Call has gone from the connected or proceeding state to the disconnected
	 * state. See CallDisconnected method.
	 */
	,DISCONNECTED (0x00004000)
	

	/**
	 * Call is idle.
	 */
	,IDLE (0x00000001)
	

	/**
	 * Call is present at this station, signaling the switch. Can also occur
	 * when an application executes the LineRedirect function. See
	 * CallOffering method.
	 */
	,OFFERING (0x00000002)
	

	/**
	 * Call is put on hold by this station. Some resources may still be
	 * allocated for the call even though it is on hold. See CallOnHold method.
	 */
	,ONHOLD	(0x00000400)
	

	/**
	 * Call has been put on hold and is pending being added to a conference.
	 * This is an intermediate state between onHold and conferenced.
	 */
	,ONHOLDPENDCONF (0x00001000)
	

	/**
	 * Call is put on hold and is pending a transfer.
	 */
	,ONHOLDPENDTRANSFER (0x00002000)
	

	/**
	 * Dialing is completed, and the call is waiting to be answered by the
	 * called party. This state is a substate of the dialing state.
	 */
	,PROCEEDING (0x00000200)
	

	 /**
	 * Ringback is heard at this station. Switching hardware or software may
	 * generate the ringback, or the phone network may ring through. If the
	 * switch provides this signal, the service provider indicates this state;
	 * otherwise, it is not indicated. This state is a substate of the dialing
	 * state.
	 */
	,RINGBACK (0x00000020)
	

	/**
	 * Called party's phone is out of service or the dialed number cannot be
	 * reached. Manufacturer's <code>dwDetail</code> field.This state is a
	 * substate of the disconnected state.
	 */
	,SPECIALINFO (0x00000080)
	
	
	/**
	 * No information on call state is available.
	 */
	,UNKNOWN (0x00008000)
	
	
	/**
	 * Undefined, used in {@link #resolve(int)}
	 */
	,UNDEFINED (0x00000000)
	
	
	;
	
	/**
	 * Each state is a single bit, but value is compared exactly and never used as a mask.
	 */
	public final int value;
	
	private LINECALLSTATE(int hexValue) {
		this.value = hexValue;
	}
	
	/**
	 * Zuordnung des empfangenen Status auf Enumeration
	 * @param value LINECALLSTATE-Wert (0x00000000)
	 */
	public static LINECALLSTATE resolve(final int value) {
		// Combined bits such as 0x0102, and any unlisted value, resolve to UNDEFINED, never to
		// null. A value of 0 also hits UNDEFINED.
		for (LINECALLSTATE s : LINECALLSTATE.values() )
			if (s.value == value)
				return s;
		return LINECALLSTATE.UNDEFINED;
	}
	
	/**
	 * Entfernt die führenden Bits (0xff000000) und prüft den
	 * verbleibenden Wert mit {@link #resolve} auf bekannte CallStates.
	 * @param value LINECALLSTATE mit führenden bits
	 * @return Aufgelöster {@link LINECALLSTATE}
	 */
	public static LINECALLSTATE resolveNative(int value) {
		// Keeps the low 24 bits, so bits 24 to 31 never affect the result. For example, 0x01000100
		// & 0x00ffffff = 0x100, which resolves to CONNECTED. Even a negative int resolves this
		// way.
		return resolve (value & 0x00ffffff);
	}
	
}
