package de.dalredor.EVAClient.tapi.nat;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.tapi.core.InitializationException;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAClient.tapi.core.TAPICallUpdate;
import de.dalredor.EVAClient.tapi.core.TAPIException;
import de.dalredor.EVAClient.tapi.core.TAPILogger;

import java.util.logging.Level;

/**
 * <p>
 * Title: NativeWrapper.java
 * </p>
 * <p>
 * Description: Wrapper klasse für die native DLL. Diese Klasse stellt
 * Funktionen zum Starten und Stoppen der TAPI-Schnittstelle, zum Öffnen und
 * Schließen von Lines sowie zum Absetzen von Anrufen zur Verfügung.
 * </p>
 *
 */
public final class NativeWrapper {

    private native long _initialize();

    public native boolean _isInitialized();

    /**
     * Holt die gespeicherte Validität der Line mit dem übergebenen Index.
     *
     * @param idx
     *            Index der Line, deren Validität geholt werden soll.
     * @return long Validität, -1 wenn nicht ermittelbar
     */
    private native long _getLineValidityByIndex(int idx);

    /**
     * Holt die Gesamtanzahl der Linen.
     *
     * @return long Anzahl an Linen
     */
    public native long _getNumberOfLines();

    /**
     * Holt den Namen der Line mit dem übergebenen Index.
     *
     * @param idx
     *            Index der Line, deren Name geholt werden soll.
     * @return String Name der Line
     */
    public native String _getLineNameByIndex(int idx);

    /**
     * Holt den Namen des Providers der Line mit dem übergebenen Index.
     *
     * @param idx
     *            Index der Line, deren Providername geholt werden soll.
     * @return String Name des Providers der Line
     */
    public native String _getProviderInfoByIndex(int idx);

    /**
     * Holt die permanente LineID der Line mit dem übergebenen Index. -1, wenn
     * die Line ungültig ist.
     *
     * @param idx
     *            Index der Line, deren permanente LineID geholt werden
     *            soll.
     * @return long Permanente ID der Line
     */
    private native long _getPermanentIdByIndex(int idx);

    /**
     * Holt den Index der Line mit der übergebenen permanenten LineID. -1, wenn
     * die Line nicht vorhanden ist.
     *
     * @param permid
     *            Permanente LineID der Line, deren Index geholt werden
     *            soll.
     * @return long Index der Line
     */
    private native long _getLineIndexByPermanentId(long permid);

    /**
     * Öffnet die Line mit dem übergebenen Index.
     *
     * @param idx
     *            Index der Line, die geöffnet werden soll.
     * @return long Error-Code
     */
    private native long _lineOpenByIndex(int idx);

    /**
     * Prüft, ob eine Line geöffnet wurde.
     *
     * @return boolean
     */
    public native boolean _hasOpenLine();

    /**
     * Holt die neuen Anrufe.
     *
     * @return long Error-Code
     */
    public native long _lineGetNewCalls();

    /**
     * Wartet auf den nächsten Callback.<br/>
     * Muss immer in einem eigenen Thread laufen.
     *
     * @return long Error-Code
     */
    private native long _nextMessage();

    /**
     * Beendet die Verbindung zur geöffneten Line.
     *
     * @return long Error-Code
     */
    private native long _lineClose();

    /**
     * Beendet die Applikation.
     *
     * @return long Error-Code
     */
    private native long _shutdown();

    /**
     * Führt einen neuen ausgehenden Anruf durch.
     *
     * @param lID
     *            Anzurufende Telefonnummer
     * @return long Error-Code, negativ im Fehlerfall
     */
    private native long _makeCall(String lID, int modifier);

    /**
     * Holt Informationen zum eigenen Gerät die sich aus TAPI speisen.
     *
     * @return String Info-String
     */
    public native String _getLocationInfo();

    /**
     * Wird aus dem nativen Code zum Loggen von Informationen aufgerufen.
     */
    public static void info(String message) {
        TAPILogger.logger.info(message);
    }

    /**
     * Wird aus dem nativen Code zum Loggen von Warnungen aufgerufen.
     */
    public static void warn(String message) {
        TAPILogger.logger.warning(message);
    }

    /**
     * Wird aus dem nativen Code bei einer Statusänderung eines Anrufs
     * aufgerufen und leitet diese an den <code>TAPICallManager</code> weiter.
     */
    public static void update(int callID, int callState, int callInfo, int callOrigin, String src, String dst) {
        // Updates that arrive before any NativeWrapper has been constructed are dropped; they are
        // not queued.
        if (tapiCallManager != null) {
            // Nur die unteren 24 Bit des Status verwenden
            callState &= 0xffffff;
            // Example: a state of 0x01000004 reaches the manager as 0x000004.
            tapiCallManager.performUpdate(new TAPICallUpdate(callID, callState, callInfo, callOrigin, src, dst));
        }
    }

    private final String excmsg = "Die TAPI-Schnittstelle muss zunächst initialisiert werden.";
    /**
     * Static because the native callbacks into update are static; each new NativeWrapper replaces
     * the manager for all of them.
     */
    private static volatile TAPICallManager tapiCallManager;
    private Thread listenerThread;
    private volatile boolean isShutdown;

    static {
        try {
            // If loading fails, the class still loads, but every native method then throws
            // UnsatisfiedLinkError when first called.
            System.loadLibrary("auricle");
        } catch (UnsatisfiedLinkError e) {
            EVAClient.getStaticLogger()
                    .log(Level.WARNING, "Laden der Bibliothek fehlgeschlagen. TAPI ist nicht funktionsfähig.", e);
        }
    }

    public NativeWrapper(TAPICallManager tapiCallManager) {
        NativeWrapper.tapiCallManager = tapiCallManager;
    }

    /**
     * Initialisiert die TAPI-Schnittstelle.
     */
    public void initialize() throws InitializationException {
        // Succeeds only once. A second call while initialized throws, and any nonzero native code
        // throws with the resolved error.
        if (!_isInitialized()) {
            int rv = (int) _initialize();
            if (rv != 0) {
                throw new InitializationException(String.format("Fehler beim Initialisieren der TAPI-Schnittstelle: %s.",
                        LINEERR.resolve(rv).toString()));
            }
            return;
        }
        throw new InitializationException("TAPI-Schnittstelle ist bereits initialisiert.");
    }

    /**
     * Startet den Thread, der auf die nativen Callbacks wartet.
     */
    public void startListener() throws InitializationException {
        if (_isInitialized()) {
            // Interrupts a listener left from an earlier start, so at most one is tracked in
            // listenerThread.
            shutdownListener();
            isShutdown = false;
            listenerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isShutdown) {
                        // _nextMessage waits for the next callback, so this loop must stay on its
                        // own thread. Any error other than the three below is ignored and the loop
                        // keeps waiting.
                        int rv = (int) _nextMessage();
                        if (rv != 0) {
                            switch (LINEERR.resolve(rv)) {
                                // Bei diesen Fehlern ist ein Weiterlaufen nicht sinnvoll
                                case INVALAPPHANDLE:
                                case INVALPOINTER:
                                case NOMEM:
                                    // continue goes back to the while check, which now ends the
                                    // loop.
                                    isShutdown = true;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                }
            });
            // Daemon, so a loop still waiting in _nextMessage does not keep the JVM running.
            listenerThread.setDaemon(true);
            listenerThread.setName("TAPIListenerThread");
            listenerThread.start();
            return;
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

    /**
     * Interrupts the current listener and forgets it; the loop itself stops only through
     * isShutdown.
     */
    private void shutdownListener() {
        Thread oldThread = listenerThread;
        listenerThread = null;
        if (oldThread != null) {
            oldThread.interrupt();
        }
    }

    /**
     * Beendet den Listener und die TAPI-Schnittstelle.
     */
    public void shutdown() throws TAPIException, InitializationException {
        if (_isInitialized()) {
            // The flag is set before native shutdown so the listener leaves its loop at the next
            // check instead of waiting for messages again.
            isShutdown = true;
            shutdownListener();
            int rv = (int) _shutdown();
            if (rv != 0) {
                throw new TAPIException(String.format("Fehler beim Beenden der Applikation: %s.",
                        LINEERR.resolve(rv).toString()));
            }
            return;
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

    /**
     * Liefert die Validitäten aller Linen als aneinandergereihten String.
     */
    public String getLineValidityResult() throws InitializationException {
        if (_isInitialized()) {
            // One entry per line, with -1 written as 0. Example: validities 1, -1, 2 give "102";
            // values are not separated.
            int numLines = (int) _getNumberOfLines();
            StringBuffer sb = new StringBuffer(numLines);
            for (int i = 0; i < numLines; i++) {
                int val = (int) _getLineValidityByIndex(i);
                sb.append(val != -1 ? val : 0);
            }
            return sb.toString();
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

    /**
     * Returns the permanent LineID for an index; -1 from native code becomes a TAPIException.
     */
    public long getPermanentIdByIndex(int idx) throws TAPIException, InitializationException {
        if (_isInitialized()) {
            long rv = _getPermanentIdByIndex(idx);
            if (rv != -1L) {
                return rv;
            }
            throw new TAPIException(String.format("Abfragen der permanenten LineID mit Index %d nicht möglich.",
                    Integer.valueOf(idx)));
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

    public int getLineIndexByPermanentId(long permid) throws TAPIException, InitializationException {
        if (_isInitialized()) {
            // The native long is narrowed to int before the -1 check.
            int rv = (int) _getLineIndexByPermanentId(permid);
            if (rv != -1) {
                return rv;
            }
            throw new TAPIException(String.format("Keine Line mit Permanent ID %d gefunden.", Long.valueOf(permid)));
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

    /**
     * Opens the line at idx; any nonzero native code is reported with its resolved error.
     */
    public void lineOpen(int idx) throws TAPIException, InitializationException {
        if (_isInitialized()) {
            int rv = (int) _lineOpenByIndex(idx);
            if (rv != 0) {
                throw new TAPIException(String.format("Fehler beim Öffnen der Line (%d): %s.",
                        Integer.valueOf(idx), LINEERR.resolve(rv).toString()));
            }
            return;
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

    /**
     * Checks for an open line rather than for initialization, so closing twice throws a
     * TAPIException.
     */
    public void lineClose() throws TAPIException {
        if (_hasOpenLine()) {
            int rv = (int) _lineClose();
            if (rv != 0) {
                throw new TAPIException(String.format("Fehler beim Schließen der Line: %s.",
                        LINEERR.resolve(rv).toString()));
            }
            return;
        }
        throw new TAPIException("Keine geöffnete Line vorhanden.");
    }

    public void makeCall(String calledID) throws TAPIException, InitializationException {
        if (_isInitialized()) {
            // calledID must not be null; surrounding whitespace is removed and the modifier is
            // always 0. Only negative return values are errors; zero and positive values count as
            // success.
            int rv = (int) _makeCall(calledID.trim(), 0);
            if (rv < 0) {
                throw new TAPIException(String.format("Fehler beim Absetzen eines Anrufs (%s): %s.", calledID,
                        LINEERR.resolve(rv).toString()));
            }
            return;
        }
        throw new InitializationException("Die TAPI-Schnittstelle muss zunächst initialisiert werden.");
    }

}
