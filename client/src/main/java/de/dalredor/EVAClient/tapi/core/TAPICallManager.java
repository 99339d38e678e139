/*
 * Manages telephone calls reported by the native TAPI layer and records them in a shared call
 * logbook in the EVA database. `performUpdate` validates each call-state update and hands it to
 * the client's executor. There, the update is merged into a per-call-ID `TAPICall` in `callMap`,
 * timestamped with server time, written as `^TELLOG` globals via `storeGlobals`, and offered to
 * the tray. Only one workstation per server IP writes the logbook: the one whose `initialize`
 * obtained an exclusive file lock, and `hasLock` gates every write. Any database failure releases
 * that lock and turns logging off here. Lookup helpers resolve a call's participant number through
 * `^TSD` into patients or referring doctors, cached per call, for the tray and the terminal.
 */
package de.dalredor.EVAClient.tapi.core;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.tapi.nat.LINECALLSTATE;
import de.dalredor.EVAClient.tapi.nat.NativeWrapper;
import de.dalredor.EVAClient.tapi.ui.TAPICallTray;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Die Instanz der Klasse {@link TAPICallManager} stellt alle Funktionen für Anrufe über TAPI bereit.
 * Anrufe werden von TAPI als {@link TAPICallUpdate} erkannt und von {@link TAPICallManager#performUpdate(TAPICallUpdate)} verarbeitet.
 * 
 */
public class TAPICallManager {
    
    /**
     * Cache lifetime in milliseconds, compared with the current time minus
     * `call.getLastCachedTime()` in `getParticipatePersons`; 120000 ms means search results are
     * reused for two minutes.
     */
    private final static long MAX_CACHE_LIFETIME_CALL = 120000L;
	
	/**
	 * Flag indicating whether the TAPI is ready to operate (either <code>true</code> or <code>false</code>)
	 */
	private volatile boolean isReady;
		
	/**
	 * Native wrapper instance
	 */
	private volatile NativeWrapper nativeWrapper;
	
	/**
	 * {@link TAPICallTray} instance
	 */
	private TAPICallTray callTray;
	
	/**
	 * Logger der EVAClient-Instanz
	 */
	private final Logger logger;
		
	/**
	 * Call map by ID
	 */
	private final HashMap<Integer, TAPICall> callMap = new HashMap<Integer, TAPICall>();
	
	/**
     * Liste der TIR-Umgebung
     */
    private final Map<String, List<String>> uciListMap = new HashMap<String, List<String>>();
    
	/**
	 * TAPI line info list for Gui preview
	 */
	private List<String> lineInfoList;
	
	/**
	 * Lock file in the temp directory, one per server IP; it is set only once `initialize` gets
	 * past the directory check.
	 */
	private File lockFile;
	
	/**
	 * Held exclusive lock on `lockFile`; non-null exactly while this workstation writes the phone
	 * logbook, and cleared by `releaseLock`.
	 */
	private FileLock lockHandle;
	
	/**
	 * TAPI settings; may be null, in which case every setting getter below returns its default.
	 */
	private ConfigurableObject tapiSettings;
	
	/**
	 * Referenz auf die EVAClient-Instanz
	 */
	private final EVAClientInterface evaClient;
		
	/**
	 * @param evaClient
	 */
	public TAPICallManager(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		logger = evaClient.getLogger();
		// The preview list alternates a port ID and its label; this default pair stays when no
		// valid line is found later, because `setLineInfoList` ignores empty lists.
		lineInfoList = new LinkedList<String>();
		lineInfoList.add("0"); // default port id
		lineInfoList.add("Zugriff nicht möglich. Bitte erneut versuchen.");
	}
	
	/**
	 * @param tapiSettings
	 * @param realServerIP
	 */
	public void initialize(ConfigurableObject tapiSettings, String realServerIP) {
	    // Only a warning: a null settings object is stored as is, and the getters then fall back
	    // to empty strings or false.
	    if (tapiSettings == null) {
	        logger.log(Level.WARNING, "Kein Zugriff auf die TAPI-Einstellungen, die Standardeinstellungen werden verwendet");
	    }
	    this.tapiSettings = tapiSettings;
	    EVAConnector evaConnector = evaClient.getEVAConnector();
	    // The configured area code is pushed to the database only when a direct connection exists
	    // and a UCI is set; otherwise this step is skipped silently.
	    if (evaConnector != null && evaConnector.getEVADirect() != null && !evaClient.getUCI().isEmpty()) {
	        String areaCode = getAreaCode();
	        try {
                // MUMPS set of `^PRM("DEVVT",eio,"TAPI","AREACODE")`; with no settings the empty
                // string is written, since `getAreaCode` returns "".
                evaConnector.executeCommand(evaClient.getUCI(), "S ^PRM(\"DEVVT\"," + evaClient.getEIO() + ",\"TAPI\",\"AREACODE\")=\"" + areaCode + "\"");
            } catch (RemoteException | MumpsExecuteException e) {
                logger.log(Level.WARNING, "Zugriff auf EVA-Datenbank fehlgeschlagen", e);
            }
        }
	    // The tray is recreated on every call, before the lock check, so a repeated `initialize`
	    // still gets a fresh tray while keeping an existing lock.
	    callTray = new TAPICallTray(evaClient, this);
		// An already held lock is kept; returning here avoids trying to lock the same file twice
		// from this process.
		if (lockHandle != null) {
			return;
		}
		// The file name contains the server IP, so workstations talking to the same server through
		// one temp directory compete for the same file.
		lockFile = new File(String.format("%s/EVACLIENT-TAPI-%s.lck", System.getProperty("java.io.tmpdir"), realServerIP));
		if (lockFile.isDirectory()) {
			logger.log(Level.SEVERE, String.format("%s ist ein Verzeichnis. Lock-Mechanismus für das Telefon-Logbuch fehlgeschlagen", lockFile.getAbsolutePath()));
			return;
		}
		RandomAccessFile lockRaf = null;
		try {
			lockRaf = new RandomAccessFile(lockFile, "rws");
			// `tryLock` does not block: it returns null when another process already holds the
			// lock, which falls through to the "other workstation" message below.
			FileLock tmpLock = lockRaf.getChannel().tryLock();
			if (tmpLock != null) {
				// The `RandomAccessFile` is deliberately left open here, because closing its
				// channel would release the lock; `releaseLock` closes the channel later.
				lockHandle = tmpLock;
				logger.log(Level.INFO, "Das Telefon-Logbuch wird an diesem Arbeitsplatz geführt");
				return;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Der Lock-Mechanismus für das Telefon-Logbuch ist fehlgeschlagen", e);
		}
		// Reached when locking failed or the lock is held elsewhere; only then is the file handle
		// closed.
		if (lockRaf != null) {
			try {
				lockRaf.close();
			} catch (IOException e) {
				logger.log(Level.FINE, e.getMessage(), e);
			}
		}
		logger.log(Level.INFO, "Das Telefon-Logbuch wird an einem anderen Arbeitsplatz geführt");
	}	
	
	/**
	 * Schaltet die {@link NativeWrapper}-Schnittstelle ab
	 */
	public void shutdown() {
		// The logbook lock is released first, so it is freed even when the native layer was never
		// started.
		releaseLock();
		if (isReady && nativeWrapper != null) {
			logger.log(Level.FINE, "Die TAPI-Schnittstelle wird beendet");
			try {
				// The native shutdown runs only for an initialized wrapper; link errors from a
				// missing native library are logged rather than thrown.
				if (nativeWrapper._isInitialized()) {
					nativeWrapper.shutdown();
				}
			} catch (UnsatisfiedLinkError | TAPIException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Definiert den Manager als einsatzbereit
	 */
	public void setReady() {
		isReady = true;
	}
	
	/**
	 * @return Flag, das definiert, ob der Manager einsatzbereit ist
	 */
	public boolean isReady() {
		return isReady;
	}
		
	/**
	 * @return Instanz der {@link NativeWrapper}-Schnittstelle
	 */
	public NativeWrapper getWrapper() {
		return nativeWrapper;
	}
	
	/**
	 * Tries to initializes (and if already initialized returns current instance) the NativeWrapper (instance is singleton) 
	 * @return NativeWrapper instance available for use
	 * @throws InitializationException
	 * @throws UnsatisfiedLinkError
	 */
	public NativeWrapper initWrapperInstance() throws InitializationException, UnsatisfiedLinkError {
	    // Double-checked lazy creation: reading the volatile field once into a local avoids a
	    // second volatile read on the fast path.
	    NativeWrapper nativeWrapper = this.nativeWrapper;
	    if (nativeWrapper == null) {
	        // The lock is on the class, not the instance, so even separate managers create their
	        // wrappers one at a time.
	        synchronized(TAPICallManager.class) {
	            nativeWrapper = this.nativeWrapper;
	            if (nativeWrapper == null) {
	                nativeWrapper = new NativeWrapper(this);
	                nativeWrapper.initialize();
	                // The field is published only after `initialize` succeeds; if `initialize`
	                // throws, the field stays null and the next call retries.
	                this.nativeWrapper = nativeWrapper;
	                // Determine port list preview for tray configuration
	                final String validityResult = nativeWrapper.getLineValidityResult();
	                final List<String> tmpList = new LinkedList<String>();			
	                for (int i = 0; i < validityResult.length(); i++) {
	                    if ('0' != validityResult.charAt(i)) {
	                        try {
	                            // The permanent ID and its label are added as a pair. If a TAPI
	                            // call for this index fails, the exception is logged at INFO and
	                            // the loop goes on with the next index.
	                            tmpList.add(String.valueOf(nativeWrapper.getPermanentIdByIndex(i)));
	                            tmpList.add(
	                                    String.format("(%s) %s | %s",
	                                            validityResult.charAt(i),
	                                            nativeWrapper._getLineNameByIndex(i),
	                                            nativeWrapper._getProviderInfoByIndex(i)));
	                        }
	                        catch (TAPIException e) {
	                            logger.log(Level.INFO, e.getMessage());
	                        }
	                    }
	                }
	                // With no valid line the list stays empty, and the setter keeps the previous
	                // preview.
	                setLineInfoList(tmpList);
	            }
	        }
	    }
		return nativeWrapper;
	}
	
	public String getCountryCode() {
	    if (tapiSettings != null) {
	        // This getter and the four below follow one pattern: look up a named setting, cast its
	        // value, and return a neutral default when settings or setting are absent.
	        ConfigurableObject.ConfigurableObjectSetting setting = tapiSettings.getSetting("CountryCode");
	        if (setting != null) {
	            return (String) setting.getRef().value;
	        }
	    }
	    return "";
	}
	
	public String getAreaCode() {
	    if (tapiSettings != null) {
	        ConfigurableObject.ConfigurableObjectSetting setting = tapiSettings.getSetting("AreaCode");
	        if (setting != null) {
	            return (String) setting.getRef().value;
	        }
	    }
	    return "";
	}
	
	public String getDialPrefix() {
	    if (tapiSettings != null) {
            ConfigurableObject.ConfigurableObjectSetting setting = tapiSettings.getSetting("DialPrefix");
            if (setting != null) {
                return (String) setting.getRef().value;
            }
        }
        return "";
	}
	
	public String getDialPrefixIncomingCall() {
        if (tapiSettings != null) {
            ConfigurableObject.ConfigurableObjectSetting setting = tapiSettings.getSetting("DialPrefixIncomingCall");
            if (setting != null) {
                return (String) setting.getRef().value;
            }
        }
        return "";
    }
	
	/**
	 * The value is cast to `Boolean` and unboxed, so the stored setting value must be a `Boolean`.
	 */
	public boolean isPrfxMode() {
        if (tapiSettings != null) {
            ConfigurableObject.ConfigurableObjectSetting setting = tapiSettings.getSetting("PrfxMode");
            if (setting != null) {
                return (Boolean) setting.getRef().value;
            }
        }
        return false;
	}
	
	public String getRestrictedToPhoneNumber() {
        if (tapiSettings != null) {
            // The setting "MyPhoneNumber" is the number passed to `TAPICallUpdate.isValid` and
            // `TAPILogger.log` in `performUpdate`.
            ConfigurableObject.ConfigurableObjectSetting setting = tapiSettings.getSetting("MyPhoneNumber");
            if (setting != null) {
                return (String) setting.getRef().value;
            }
        }
        return "";
	}
	
	/**
	 * @param list
	 */
	public void setLineInfoList(List<String> list) {
		// Null or empty lists are ignored, so the preview never becomes empty once the default
		// pair is set.
		if (null != list && !list.isEmpty()) {
			lineInfoList = list;
		}
	}
	
	/**
	 * @return Liste der tapi lines für die preview
	 */
	public List<String> getLineInfoList() {
		return lineInfoList;
	}
	
	/**
	 * @return Tray-Referenz oder <code>null</code>, wenn {@link TAPICallManager#initialize(ConfigurableObject, String)} noch nicht aufgerufen wurde.
	 */
	public TAPICallTray getCallTray() {
	    return callTray;
	}
	
	/**
	 * @return true if has lock
	 */
	public boolean hasLock() {
		return lockHandle != null;
	}
	
	/**
	 * Methode gibt das lockFile imSystem frei
	 */
	public void releaseLock() {
		// Does nothing when no lock is held, so it is harmless to call repeatedly, as `shutdown`,
		// `getServerTime` and `storeGlobals` do.
		if (lockHandle != null && lockFile != null) {
			try {
				lockHandle.release();
				// Closing the channel also releases the open file handle that `initialize` left
				// open while the lock was held.
				lockHandle.channel().close();
				lockHandle = null;	
				// If the file cannot be deleted now, it is deleted when the JVM exits.
				if (lockFile.isFile() && !lockFile.delete()) {
					lockFile.deleteOnExit();
				}
			} catch (IOException e) {	
				logger.log(Level.WARNING, "Fehler bei Freigabe des Locks für das Telefon-Logbuch.", e);
			}
		}
	}
	
	/**
	 * Erfragt die Serverzeit (H-Format) beim angemeldeten EVA-Server.
	 * Wenn die Verbindung zum EVAConnector verloren wurde, wird das Telefon-Logbuch deaktiviert.
	 * @return H-Zeitstempel oder <code>null</code>
	 */
	public String getServerTime() {
		try {
			EVAConnector connector = evaClient.getEVAConnector();
			if (connector != null && connector.getEVADirect() != null) {
				// Returns the server's horolog string for the "EVA" namespace, used as every call
				// timestamp.
				return connector.getHorolog("EVA");		
			}
			return null;			
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, "Fehler beim Beziehen des Zeitstempels. Deaktiviere Telefon-Logbuch Funktionen an diesem Arbeitsplatz.", e);	
			// A failed time query drops the lock, so `hasLock` turns false and later updates no
			// longer write the logbook from this workstation.
			releaseLock(); // disable phone book
		}
		return null;
	}
	

	/**
	 * Führt das Update durch
	 * @param update {@link TAPICallUpdate}
	 */
	public void performUpdate(final TAPICallUpdate update) {
		// Every update is written to the TAPI protocol before validation, so rejected updates can
		// still be traced there.
		TAPILogger.log(update, getRestrictedToPhoneNumber());
		if (!update.isValid(getRestrictedToPhoneNumber())) {
			logger.log(Level.WARNING, "Eingehendes TAPI-Call-Update abgelehnt. Bitte das TAPI-Protokoll für weitere Details hinzuziehen.");
			return;
		}
		// Updates arriving after the executor has shut down are dropped without logging.
		if (evaClient.getSwExecutorService().isShutdown()) {
		    return;
		}
		try {
		    evaClient.getSwExecutorService().submit(new Runnable() {
                
                @Override
                public void run() {
                    // Update an bestehenden Anruf oder erzeuge neuen Anruf:
                    final int callID = update.getCallId();
                    TAPICall currentCallInstance = null;
                    // Lookup and insert happen under the `callMap` lock, so two updates for a new
                    // call ID racing each other create only one `TAPICall`.
                    synchronized (callMap) {
                        if (callMap.containsKey(callID)) {
                            currentCallInstance = callMap.get(callID);
                        } else {
                            currentCallInstance = new TAPICall(TAPICallManager.this);
                            // Setzt den Timestamp
                            currentCallInstance.setTimestamp(getServerTime());
                            callMap.put(callID, currentCallInstance);
                        }
                    }
                    // The update is merged outside the map lock, so updates for different calls do
                    // not block each other.
                    currentCallInstance.update(update);
                    
                    // Benachrichtigung:
                    final TAPICallTray tray = callTray;
                    // Per state, the code sets one of ring, start or end time, writes the logbook
                    // only when holding the lock, and offers the call to the tray unless the tray
                    // is already offering one.
                    switch (LINECALLSTATE.resolve(update.getCallState())) {
                    case CONNECTED:
                        // Anrufer ist verbunden
                        currentCallInstance.setStartTime(getServerTime());
                        if (hasLock()) {
                            storeGlobals(currentCallInstance);
                        }
                        // Checking and setting under the tray's monitor keeps the first offered
                        // call on display; later calls do not replace it while it is still
                        // offering.
                        synchronized (tray) {
                            if (!tray.isOffering()) {
                                tray.setOfferedCall(currentCallInstance);
                            }
                        }
                        break;
                    // A disconnect is logged only for calls that rang or connected; a call with
                    // neither time set gets no end time and no write.
                    case DISCONNECTED:
                        // Anrufer oder Angerufener hat aufgelegt
                        /*
                         * case: was ringing / was connected when disconnected. Exclude case that both
                         * connection attributes are empty (because case call be discarded)
                         */
                        if (!currentCallInstance.getStartTime().isEmpty() || !currentCallInstance.getRingTime().isEmpty()) {
                            currentCallInstance.setEndTime(getServerTime());
                            if (hasLock()) {
                                storeGlobals(currentCallInstance);
                            }
                        }
                        break;
                    case IDLE:
                        // Anrufer oder Angerufener hat aufgelegt, oder Anruf war nicht erfolgreich
                        synchronized (callMap) {
                            // IDLE is the final state, so the call leaves the map; a later update
                            // with the same ID would start a new call with a new timestamp.
                            callMap.remove(callID);
                        }
                        // An end time already set by DISCONNECTED is kept; only calls that went
                        // idle without a disconnect get one here.
                        if (currentCallInstance.getEndTime().isEmpty()) {
                            currentCallInstance.setEndTime(getServerTime());
                        }
                        // case: was ringing / was connected when disconnected
                        if (!currentCallInstance.getStartTime().isEmpty() || !currentCallInstance.getRingTime().isEmpty()) {
                            if (hasLock()) {
                                storeGlobals(currentCallInstance);
                            }
                        }
                        synchronized (tray) {
                            // The tray offer is cleared unconditionally, even when the tray was
                            // showing a different call.
                            tray.setOfferedCall(null);
                        }
                        break;
                    case OFFERING:
                        // Anruf ist registriert, die Stelle ist erreichbar (z.B. Line zum Hunt Group Head wurde ausgewählt), Benachrichtigung an Benutzer:
                        currentCallInstance.setRingTime(getServerTime());
                        if (hasLock()) {
                            storeGlobals(currentCallInstance);
                        }
                        synchronized (tray) {
                            if (!tray.isOffering()) {
                                tray.setOfferedCall(currentCallInstance);
                            }
                        }
                        break;
                    case PROCEEDING:
                        // Wählen einer Nummer
                        currentCallInstance.setRingTime(getServerTime());
                        if (hasLock()) {
                            storeGlobals(currentCallInstance);
                        }
                        synchronized (tray) {
                            if (!tray.isOffering()) {
                                tray.setOfferedCall(currentCallInstance);
                            }
                        }
                        break;
                    case RINGBACK:
                        // The ring time is set and stored only once, so repeated RINGBACK updates
                        // keep the first time and write nothing more.
                        if (currentCallInstance.getRingTime().isEmpty()) {
                            currentCallInstance.setRingTime(getServerTime());
                            if (hasLock()) {
                                storeGlobals(currentCallInstance);
                            }
                        }
                        synchronized (tray) {
                            if (!tray.isOffering()) {
                                tray.setOfferedCall(currentCallInstance);
                            }
                        }
                    }
                }
            });
		}
		catch (RejectedExecutionException e) {
		    // The executor may reject a task after the shutdown check above; the rejection is only
		    // logged.
		    logger.log(Level.INFO, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Generiert die Globals für den Anruf anhand des uebergebenen Zeitstempels
	 * @param call
	 * @param serverTimeH
	 * @return Globals-Objekt
	 */
	private Globals getGlobals(final TAPICall call, final String serverTimeH) {
		// All nodes lie under `^TELLOG(eio,logDay,logSecond)`, which identifies the call on this
		// device; the node itself holds the time of this write.
		final String eio  = String.valueOf(evaClient.getEIO());
		final String logDay = call.getLogDay();
		final String logSecond = call.getLogSecond();
		final Globals globals = new Globals("TELLOG", new String[] { });
		// The call node is always written; the subnodes SRC, DST, START, END and RING are added
		// only when non-null and non-empty.
		globals.addGlobal(new String[] { eio, logDay, logSecond }).setValue(serverTimeH);
		String src = call.getSrcPhoneNumber();
		if (src != null && !src.isEmpty()) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "SRC" }).setValue(src);
		}
		String dst = call.getDstPhoneNumber();
		if (dst != null && !dst.isEmpty()) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "DST" }).setValue(dst);
		}
		String start = call.getStartTime();
		if (start != null && !start.isEmpty()) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "START" }).setValue(start);	
		}
		String end = call.getEndTime();
		if (end != null && !end.isEmpty()) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "END" }).setValue(end);
		}
		String ring = call.getRingTime();
		if (ring != null && !ring.isEmpty()) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "RING" }).setValue(ring);		
		}
		String areaCode = call.getAreaCode();
		if (areaCode.isEmpty()) {
		    String prtcpntNumber = call.getParticipantPhoneNumber();
		    // Without an area code on the call, the configured one is stored only for local
		    // numbers not starting with "0". For "123" with configured "0999", AREACODE becomes
		    // "0999"; for "0999123", the call's empty code is stored instead.
		    if (!prtcpntNumber.startsWith("0")) {
	            areaCode = getAreaCode();
	        }
		}
		// Any non-null area code is written, including the empty string.
		if (areaCode != null) {
            globals.addGlobal(new String[] { eio, logDay, logSecond, "AREACODE" }).setValue(areaCode);
        }
		int callState = call.getStatus();
		// State and origin are written only when positive, so zero leaves those subnodes absent.
		if (callState > 0) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "STATE" }).setValue(String.valueOf(callState));
		}
		int callOrigin = call.getOrigin();
		if (callOrigin > 0) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "ORIGIN" }).setValue(String.valueOf(callOrigin));
		}		
		String subject = call.getSubject();
		if (subject != null) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "SBJCT" }).setValue(subject);
		}
		String noteMssg = call.getNoteMessage();
		if (noteMssg != null) {
			globals.addGlobal(new String[] { eio, logDay, logSecond, "NOTE" }).setValue(noteMssg);
		}
		boolean done = call.isDone();
		// MSG_DONE is always written, as the text "true" or "false".
		globals.addGlobal(new String[] { eio, logDay, logSecond, "MSG_DONE" }).setValue(String.valueOf(done));
		return globals;
	}
	
	/**
	 * Speichert den Anruf als Global in der Datenbank.
	 * Fehlen die Tages- bzw. Anrufknoten, wird der Zeitstempel des Anrufs dort eingetragen.
	 * @param call
	 */
	public void storeGlobals(final TAPICall call) {				
		final EVAConnector connector = evaClient.getEVAConnector();
		// Requires a creation timestamp and a direct connection; callers also check `hasLock`, but
		// this method does not.
		if (call.getTimestamp().isEmpty() || connector == null || connector.getEVADirect() == null) {
			return; // only when lock has call if connector is established, otherwise no timestamp is available
		}		
		// A null time means the connection was lost; `getServerTime` has then already released the
		// lock.
		final String serverTime = getServerTime();
		if (serverTime == null) {
			return;
		}			
		boolean updateDays = false;
		boolean updateDay = false;
		String eio = String.valueOf(evaClient.getEIO());
		// The set is built before the existence checks, so the parent nodes added below join the
		// same `setGlobals` batch.
		final Globals globals = getGlobals(call, serverTime);
		try {				
			// The checks must run before `setGlobals`; afterwards the nodes would exist and the
			// listeners would never be told about a new day or a new call.
			if (!connector.existsNode("EVA","^TELLOG(" + eio + "," + call.getLogDay() + ")")) {
				globals.addGlobal(new String[]{eio}).setValue(call.getTimestamp());
				updateDays = true;
			}
			// A missing call node means a new call; the day node then gets the call's timestamp,
			// and the listeners are told to reload that day's calls.
			if (!connector.existsNode("EVA","^TELLOG(" + eio + "," + call.getLogDay() + "," + call.getLogSecond() + ")")) {
				globals.addGlobal(new String[] { eio, call.getLogDay() }).setValue(call.getTimestamp());
				updateDay = true;
			}
			// All nodes of this call, plus any new parent nodes, are written in one call.
			connector.setGlobals("EVA", globals);
			if (updateDays) {
				// Listeners matching "EVAClient.*" reload the day list only when a new day was
				// created; every write announces the changed call.
				connector.sendCommandToListener("EVAClient.*", "EVACLIENT TAPI " + eio + " UPDATEDAYS");			
			}
			if (updateDay) {
				connector.sendCommandToListener("EVAClient.*", "EVACLIENT TAPI " + eio + " UPDATECALLS " + 
						call.getLogDay());
			}
			connector.sendCommandToListener("EVAClient.*", "EVACLIENT TAPI " + eio + " UPDATECALL " + 
						call.getLogDay() + " " + call.getLogSecond());						
		}
		catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, "Fehler beim Speichern des Anrufs im Telefonlogbuch, deaktiviere Telefonlogbuch-Funktion an diesem Arbeitsplatz", e);
			// A failed write turns the logbook off on this workstation by giving up the lock.
			releaseLock();
		}
	}
	
    /**
     * Erfragt alle anhand der Telefonnummer ^TSD-Eintraege in der EVA-Datenbank
     * @throws MumpsExecuteException
     * @throws RemoteException 
     * @return Liste der ermittelten TAPINumberSearchResults (derzeit durch Nr. in ^TSD verfuegbar)
     */
	public List<TAPINumberSearchResult> getParticipatePersons(TAPICall call, String uci) throws RemoteException, MumpsExecuteException {
        // Within the lifetime the cached result is returned without any check, even if there is no
        // connection; only an expired cache needs the database.
        if (System.currentTimeMillis() - call.getLastCachedTime() > MAX_CACHE_LIFETIME_CALL) {
            final EVAConnector connector = evaClient.getEVAConnector();
            if (connector != null && connector.getEVADirect() != null && uci != null && !uci.trim().isEmpty()) {
                String phoneNumber = call.getParticipantPhoneNumber();
                // With no participant number, an empty list is returned without touching the
                // cache, so the next call queries again.
                if (phoneNumber.isEmpty()) {
                    return Collections.emptyList();
                }
                List<TAPINumberSearchResult> rtrn = new LinkedList<>();
                // The allowed UCI list is cached per UCI for the manager's lifetime, and is
                // rebuilt only if missing or empty.
                List<String> uciList = uciListMap.get(uci);
                if (uciList == null || uciList.isEmpty()) {
                    uciList = new LinkedList<String>();
                    uciList.add(uci);
                    final String cmd = "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO() + ",\"TAPI\",\"UCI_SEARCH\"))";
                    // The UCI_SEARCH parameter is a comma list; for " abc,def,,MGR " this gives
                    // `[uci, ABC, DEF]`, with blanks, duplicates and MGR left out.
                    String[] ucis = connector.executeCommandWithoutStringTranslation(uci, cmd).trim().toUpperCase().split("\\,");
                    for (String u: ucis) {
                        if (u.isEmpty()) {
                            continue;
                        }
                        if (!uciList.contains(u) && !u.equals("MGR")) {
                            uciList.add(u);
                        }
                    }
                    uciListMap.put(uci, uciList);
                }
                List<List<Global>> globalsList = new ArrayList<>(3);
                
                // search in ^TSD for direct (and raw match)
                globalsList.add(connector.getGlobals("EVA", "TSD", 4, new String[] { phoneNumber }).getGlobalsNumericallyOrdered());
                // Beyond the raw number, up to two area-code variants are searched. With "0999",
                // number "123" also tries "0999123", and "0999123" also tries "123"; codes of two
                // characters or fewer are ignored.
                String areaCode = getAreaCode();
                if (areaCode.length() > 2) {
                    if (!phoneNumber.startsWith("0")) {
                        // add areacode in front of phone number
                        String key = areaCode + phoneNumber;
                        globalsList.add(connector.getGlobals("EVA", "TSD", 4, new String[] { key }).getGlobalsNumericallyOrdered());
                    }
                    if (phoneNumber.startsWith(areaCode)) {
                        // try without arecode
                        String key = phoneNumber.substring(areaCode.length());
                        if (!key.isEmpty()) {
                            globalsList.add(connector.getGlobals("EVA", "TSD", 4, new String[] { key }).getGlobalsNumericallyOrdered());
                        }
                    }
                }
                for (List<Global> globalList: globalsList) {
                    for (Global sg : globalList) {
                        // The first index of a `^TSD` hit is its UCI; hits from UCIs outside the
                        // allowed list are dropped.
                        if (!uciList.contains(sg.getIndizes()[0])) {
                            continue;
                        }
                        final TAPINumberSearchResult rslt = new TAPINumberSearchResult(connector);
                        try {
                            // set to ID-Indizes
                            rslt.setUci(sg.getIndizes()[0]); // TIR
                            rslt.setType(sg.getIndizes()[1]); // Typ, z.B. "P" oder "UA"
                            // The indices are UCI, type, ID and number type. A non-numeric ID
                            // skips only that hit, and hits found by several keys are all kept.
                            rslt.setID(Long.parseLong(sg.getIndizes()[2])); // ID
                            rslt.setNumberType(sg.getIndizes()[3]); // Nummerntyp
                            rtrn.add(rslt);
                        }
                        catch (NumberFormatException e) {
                            logger.log(Level.WARNING, "Fehler beim Auslesen der Patienten-ID aus ^TSD");
                        }
                    }
                }
                // Storing the fresh result resets the cache age that the lifetime check above
                // reads.
                call.setCache(rtrn);
                return rtrn;
            }
            // Reached only with an expired cache and no usable connection or UCI.
            throw new RemoteException("Keine Verbindung zur EVA-Datenbank");
        }
        return call.getCache();
	}
	
	/**
	 * Filters entries with identical type field for patients only
	 * @param list
	 * @return List of TAPINumberSearchResults with identical type
	 */
	public List<TAPINumberSearchResult> filterForPatientsOnly(final List<TAPINumberSearchResult> list) {
		final List<TAPINumberSearchResult> patientsList = new LinkedList<TAPINumberSearchResult>();
		if (list.size() > 0) {
			for (final TAPINumberSearchResult rslt : list) {
				// The type check ignores case, so "p" also counts as a patient; the doctor filter
				// below does the same with "UA".
				if (rslt.getType().equalsIgnoreCase("P")) {
					patientsList.add(rslt);
				}
			}
		}
		return patientsList;
	}
	
	/**
	 * Filters entries with identical type field for doctors only
	 * @param list
	 * @return List of TAPINumberSearchResults with identical type
	 */
	public List<TAPINumberSearchResult> filterForUeberweisenderArztOnly(final List<TAPINumberSearchResult> list) {
		final List<TAPINumberSearchResult> doctorsList = new LinkedList<TAPINumberSearchResult>();
		if (list.size() > 0) {
			for (final TAPINumberSearchResult rslt : list) {
				if (rslt.getType().equalsIgnoreCase("UA")) {
					doctorsList.add(rslt);
				}
			}
		}
		return doctorsList;
	}
	
	/**
	 * return the given name of patient
	 * @param patientList the list containing only patient entries
	 * @throws PatientNotExistentException
	 * @throws RemoteException 
	 * @throws MumpsExecuteException 
	 * @return name string to show on tray. If no same name persist a genric name (for same family) is shown
	 */
	private String getPatientName(final List<TAPINumberSearchResult> patientList, final boolean includeBirthday) throws PatientNotExistentException, MumpsExecuteException, RemoteException {
		// Each patient is compared only with the one before. A differing last name clears both
		// flags; a differing forename or birthday clears only `isSamePerson`.
		boolean isSamePerson = true;
		boolean isSameFamily = true;
		String forename = null;
		String lastname = null;
		String birthday = null;
		if (patientList.size() > 0) {
			for (final TAPINumberSearchResult rslt : patientList) {
				EVAPatient patient = rslt.getPatient();
                // Any failure while loading a patient aborts the whole name lookup with an
                // exception.
                if (lastname != null && !lastname.trim().equalsIgnoreCase(patient.getNachname().trim())) {
                    isSamePerson = false;
                    isSameFamily = false;
                }
                if (isSamePerson && forename != null && !forename.trim().equalsIgnoreCase(patient.getVorname().trim())) {
                    isSamePerson = false;
                }
                if (isSamePerson && birthday != null && !birthday.trim().equalsIgnoreCase(patient.getGeburtsdatumAsString().trim())) {
                    isSamePerson = false;
                }
                forename = patient.getVorname().trim();
                lastname = patient.getNachname().trim();
                birthday = patient.getGeburtsdatumAsString().trim();
			}
			String rtrn = null;
			if (isSamePerson) {
				// Example: two hits with last name L and forenames F1 and F2 give just "L".
				// Identical hits give "L, F1", plus " / *" and the birthday when requested.
				rtrn = lastname + ", " + forename + (includeBirthday? " / *" + birthday : "");
			} else if (isSameFamily) {
				rtrn = lastname;
			}
			return rtrn;
		}
		return null;
	}
	
	/**
	 * Get patient name string
	 * @param call
	 * @param includeBirthday
	 * @return name or null
	 */
	public String getPatientName(final TAPICall call, final boolean includeBirthday) {
	    try {
            List<TAPINumberSearchResult> participants = getParticipatePersons(call, evaClient.getUCI());
            List<TAPINumberSearchResult> patients = filterForPatientsOnly(participants);
            // Null means no patient matched; the tray can then fall back to doctor names.
            if (patients.size() <= 0) {
                return null;
            }
            final String shownName = getPatientName(patients, includeBirthday);
            // The private helper returns null when last names differ, which is shown as the
            // generic "Mehrere Patienten".
            if (shownName == null) {
                return "Mehrere Patienten";
            }
            return shownName;
        } catch (RemoteException | MumpsExecuteException | PatientNotExistentException e) {
            logger.log(Level.WARNING, "Fehler beim Auslesen der Patienten-Informationen", e);
        }
	    return null;
	}
	
	/**
	 * Suche nach der PatientenID anhand der Telefonnummer und focussiere den entsprechenden Patienten ggf. am Terminal
	 * @param call der Anruf, dessen Teilnehmer-Telefonnummer verwendet wird
	 */
	public void showPatientOnTerminal(final TAPICall call) {
		String phoneNumber = call.getParticipantPhoneNumber();
		final EVAConnector connector = evaClient.getEVAConnector();
		// The warning below is also logged when only the phone number is empty, not just when the
		// connector is missing.
		if (phoneNumber.length() > 0 && connector != null) {
			// wurde ein EVA-Terminal aktiviert:
			if (evaClient.isTerminalAvailable()) {
				try {
				    String areaCode = call.getAreaCode();
				    if (areaCode.isEmpty()) {
				        areaCode = getAreaCode();
				    }
                    // Variants are joined with "^" for the terminal search. With "0999", "123"
                    // becomes "123^0999123", and "0999123" becomes "123^0999123"; other numbers
                    // starting with "0" stay unchanged.
                    if (areaCode.length() > 2) {
                        if (!phoneNumber.startsWith("0")) {
                            phoneNumber = phoneNumber + "^" + areaCode + phoneNumber;
                        } else if (phoneNumber.startsWith(areaCode)) {
                            phoneNumber = phoneNumber.substring(areaCode.length()) + "^" + phoneNumber;
                        }
                    }
					logger.log(Level.FINE, "Patienten-Aufruf mit Telefonnummer: " + phoneNumber);
					// The number is stored under "TEL" for this client's random ID first, then the
					// terminal is sent "X" so it can read it.
					connector.setXBJ(evaClient.getUCI(), evaClient.getEvaRandomID(), "TEL", phoneNumber);
					evaClient.sendEVATerminalCode("X");
				} catch (RemoteException | MumpsExecuteException e) {
				    logger.log(Level.WARNING, "Fehler beim Terminal-Aufruf des Patienten anhand der Telefonnummer", e);
				} 
			}
		} else {
			logger.log(Level.WARNING, "EVAConnector nicht verfügbar!");
		}
	}

	/**
	 * Ermittelt die Namen der überweisenden Ärzte, die zur Telefonnummer des Anrufs gefunden wurden.
	 * @return Namen mit Präfix "(UA) " oder <code>null</code>, wenn keiner gefunden wurde
	 */
	public String getUeberweisenderArztName(TAPICall call) {
	    try {
	        List<TAPINumberSearchResult> participants = getParticipatePersons(call, evaClient.getUCI());
	        List<TAPINumberSearchResult> aerzte = filterForUeberweisenderArztOnly(participants);
            if (aerzte.size() <= 0) {
                return null;
            }
            final StringBuilder strBldr = new StringBuilder();
            String shownName = null;
            // Each doctor adds "title lastname F." built from the trimmed fields; only the first
            // letter of the forename is used.
            for (final TAPINumberSearchResult rslt : aerzte) {
                EVAUeberweisenderArzt arzt = rslt.getArzt();
                String tmpTitel = arzt.getTitel().trim();
                if (tmpTitel != null) {
                    strBldr.append(tmpTitel).append(" ");
                }
                String tmpLastName = arzt.getNachname("").trim();
                if (!tmpLastName.isEmpty()) {
                    strBldr.append(tmpLastName).append(" ");
                }
                String tmpForeName = arzt.getVorname("").trim();
                if (!tmpForeName.isEmpty()) {
                    strBldr.append(tmpForeName.substring(0, 1)).append(".");
                }
                // With several doctors, "/ " follows every entry, including the last, e.g. "A B
                // C./ D E F./ ".
                if (aerzte.size() > 1) {
                    strBldr.append("/ ");
                }
            }
            shownName = strBldr.toString();
            // An empty result gives null; otherwise the text is prefixed with "(UA) " to mark it
            // as referring doctors.
            return shownName.isEmpty() ? null : "(UA) " + shownName;
        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.WARNING, "Fehler beim Beziehen der Arzt-Stammdaten", e);
        }
	    return null;
	}
}
