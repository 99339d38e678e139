package de.dalredor.EVAClient.connection;

import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.connection.ConnectorListener.State;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for telnet and SSH connections. It holds the streams, the connection state, the listeners
 * and a buffer of data read during connect.
 */
public abstract class TerminalConnector
{
    protected LinkedList<ConnectorListener> listeners = new LinkedList<ConnectorListener>();

    protected OutputStream outputStream;
    protected InputStream inputStream;
    /**
     * Set by connect() when data was read before CONNECTED. The next read() returns it instead of
     * reading the stream.
     */
    protected byte[] backBuffer;
    protected int backBufferLength = 0;
    protected State state = State.DISCONNECTED;

    protected Logger logger;

    /**
     * Erzeugt einen {@link TerminalConnector} welcher eine Verbindung zum Host
     * aufbauen kann.
     *
     * @param logger
     *            Logger
     */
    public TerminalConnector(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Trägt einen Listener für Ereignisse ein, die den Zustand der Verbindung betreffen
     *
     * @param listener Listener, welcher über Zustandsänderungen informiert werden soll
     */
    public void register(ConnectorListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Entfernt einen Listener, welcher bisher über Ereignisse informiert werden sollte.
     *
     * @param listener Listener, welcher informiert werden soll
     */
    public void unregister(ConnectorListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Informiert alle registrierten Listener über Ereignisse, die die Aufbau/Beenden der Verbindung betreffen
     * 
     * @param state aktueller Status der Verbindung
     */
    public void informListeners(State state)
    {
        // Listeners run synchronously on the caller's thread, in registration order. Registering
        // or unregistering inside the callback makes the LinkedList iterator throw
        // ConcurrentModificationException.
        for (ConnectorListener listener : listeners)
        {
            listener.informAboutState(state);
        }
    }

    /**
     * Erzeugt einen Connector zum Aufbau einer Verbindung mit EVA
     *
     * @param connect
     *            - Angaben zum Verbindungsaufbau
     * @param logger
     *            - {@link Logger} der Anwendung
     * @param connectionSettings für SSH-Verbindungen
     * @param answerBackParamValue für SSH-Verbindungen
     * @param remoteuserParamValue für SSH-Verbindungen
     * @return Den für die Verbindung zu berücksichtigenden Connector
     *
     * @throws ConnectionException Ungültiger Verbindungsstring
     */
    public static TerminalConnector getConnector(String connect, Logger logger, ConfigurableObject connectionSettings,
        String answerBackParamValue, String remoteuserParamValue)
        throws ConnectionException
    {
        // The prefix alone picks the implementation. The telnet connector ignores the SSH-only
        // parameters.
        if (connect.startsWith("ssh://"))
        {
            return new SSHConnector(logger, connectionSettings,
                answerBackParamValue, remoteuserParamValue);
        }
        else if (connect.startsWith("telnet://"))
        {
            return new TelnetConnector(logger);
        }
        throw new ConnectionException("Ungültiger Verbindungs-String: " + connect);
    }

    /**
     * Authentifiziert per Telnet/SSH am Host
     *
     * @param connectString Initialisierungsstring
     * @param timeout Verbindungstimeout in Millisekunden
     * @throws ConnectionException Bei einem Fehler
     */
    public abstract void connect(String connectString, int timeout) throws ConnectionException;

    /**
     * Processes count bytes of buf in place and returns how many terminal data bytes remain at its
     * front.
     */
    public abstract int negotiate(byte[] buf, int count) throws IOException;

    /**
     * Liest aus dem Inputstream
     *
     * @param b Byte-Buffer, in den gelesen wird
     *
     * @return Anzahl an gelesenen Bytes oder -1, wenn EOT reached or an error
     *         occured
     *
     * @throws IOException Bei Fehlern.
     */
    public int read(byte[] b) throws IOException
    {
        try
        {
            int n;
            // b must hold at least backBufferLength bytes. A stored length of 0 returns 0 here,
            // not -1.
            if (backBuffer != null)
            {
                System.arraycopy(backBuffer, 0, b, 0, backBufferLength);
                backBuffer = null;
                return backBufferLength;
            }
            else
            {
                n = inputStream.read(b);
                if (n > 0)
                {
                    // 0 after negotiation means the chunk held only protocol bytes, not EOF.
                    n = negotiate(b, n);
                }
                // Only the first EOF while CONNECTED disconnects, so later EOFs do not notify
                // listeners again.
                if (n == -1 && state.equals(State.CONNECTED))
                {
                    logger.log(Level.INFO, "EOF in Terminal-Connection-Stream detected, closing socket!");
                    logger.log(Level.FINE, "Last characters in terminal-stream: " + new String(b));
                    disconnect(true);
                }
                return n;
            }
        }
        catch (IOException e)
        {
            // Once disconnected, read errors such as those from a closed socket are reported as
            // EOF (-1).
            if (state.equals(State.CONNECTED))
            {
                // don't report expected exceptions upon disconnection
                logger.log(Level.SEVERE, "Communication-Problem!", e);
                disconnect(true);
                throw e;
            }
            else
            {
                // IOException while disconnected => simulate an EOF (reached end of stream)
                return -1;
            }
        }
    }

    /**
     * Any write error disconnects as connection lost, in every state, and is rethrown.
     */
    public void write(byte[] b) throws IOException
    {
        try
        {
            outputStream.write(b);
            outputStream.flush();
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Communication-Problem!", e);
            disconnect(true);
            throw e;
        }
    }

    /**
     * Writes only the first n bytes of b.
     */
    public void write(byte[] b, int n) throws IOException
    {
        try
        {
            outputStream.write(b, 0, n);
            outputStream.flush();
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Communication-Problem!", e);
            disconnect(true);
            throw e;
        }
    }

    /**
     * Setzt einen Zustand für die Verbindung
     * 
     * ACHTUNG: Hat keinen Einfluss auf die tatsächliche Verbindung!
     *
     * @param state neuer Status der Verbindung
     */
    protected void setState(State state)
    {
        // Listeners are notified even when the state is unchanged.
        this.state = state;
        informListeners(state);
    }

    /**
     * Gibt den aktuellen Zustand der Verbindung zurück
     *
     * @return Zustand der Verbindung
     */
    public State getState()
    {
        return state;
    }

    /**
     * Beendet die Verbindung.
     * @param connectionLost true, wenn Verbindung abgebrochen wurde
     */
    public abstract void disconnect(boolean connectionLost);

    /**
     * Setzt die Größe des Terminals
     * 
     * @param col Anzahl der Spalten des Terminals
     * @param row Anzahl der Zeilen des Terminals
     * @param wp Anzahl der Pixel in der X-Achse des Terminals
     * @param hp Anzahl der Pixel in der Y-Achse des Terminals
     */
    public abstract void setTerminalSize(int col, int row, int wp, int hp);

    /**
     * Parsed einen Connect String und gibt Host, User, Passwort und Port zurück
     *
     * @param connect Connect String
     *
     * @throws ConnectionException Ungültige Daten
     *
     * @return Map mit den Keys host, user, password und/oder port
     */
    protected abstract HashMap<String, String> parseConnectString(String connect) throws ConnectionException;

    /**
     * Gibt den Host zurück
     *
     * @param verbindungsString Connect String
     *
     * @throws ConnectionException Ungültige Daten
     *
     * @return Host oder null
     */
    public String getHost(String verbindungsString) throws ConnectionException
    {
        // Parses the string again on every call. Returns null when the key is absent and throws on
        // an invalid string.
        return parseConnectString(verbindungsString).get("host");
    }

    /**
     * Gibt den Benutzer zurück
     *
     * @param verbindungsString Connect String
     *
     * @throws ConnectionException Ungültige Daten
     *
     * @return Benutzer oder null
     */
    public String getUser(String verbindungsString) throws ConnectionException
    {
        return parseConnectString(verbindungsString).get("user");
    }

    /**
     * Gibt den Port zurück
     *
     * @param verbindungsString Connect String
     *
     * @throws ConnectionException Ungültige Daten
     *
     * @return Port oder null
     */
    public String getPort(String verbindungsString) throws ConnectionException
    {
        return parseConnectString(verbindungsString).get("port");
    }

    /**
     * Gibt das Passwort zurück
     *
     * @param verbindungsString Connect String
     *
     * @throws ConnectionException Ungültige Daten
     *
     * @return Passwort oder null
     */
    public String getPassword(String verbindungsString) throws ConnectionException
    {
        return parseConnectString(verbindungsString).get("password");
    }
}
