package de.dalredor.EVAClient.connection;

import de.dalredor.EVAClient.connection.ConnectorListener.State;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Einfacher, nicht verschluesselter Telnet-Connector
 */
public class TelnetConnector extends TerminalConnector
{

    /**
     * Kept between negotiate() calls so a command split across reads resumes where it stopped.
     */
    private byte neg_state = STATE_DATA;


    /**
     * States of negotiate(): DATA passes bytes through, IAC awaits a command, the
     * WILL/WONT/DO/DONT states await an option byte, and the SB states collect subnegotiation data
     * until IAC SE.
     */
    private final static byte STATE_DATA = 0;
    private final static byte STATE_IAC = 1;
    private final static byte STATE_IACSB = 2;
    private final static byte STATE_IACWILL = 3;
    private final static byte STATE_IACDO = 4;
    private final static byte STATE_IACWONT = 5;
    private final static byte STATE_IACDONT = 6;
    private final static byte STATE_IACSBIAC = 7;
    private final static byte STATE_IACSBDATA = 8;
    private final static byte STATE_IACSBDATAIAC = 9;

    private byte current_sb;

    /**
     * Subnegotiation data collected so far; kept across negotiate() calls like neg_state.
     */
    private byte[] sbbuf = new byte[0];
    private int sbcount = 0;

    /**
     * Telnet command bytes as offsets from IAC; all are negative as Java bytes and are compared
     * directly with the signed input byte.
     */
    private final static byte IAC = (byte) 0xff;
    private final static byte EOR = IAC - 16;
    private final static byte WILL = IAC - 4;
    private final static byte WONT = IAC - 3;
    private final static byte DO = IAC - 2;
    private final static byte DONT = IAC - 1;
    private final static byte SB = IAC - 5;
    private final static byte SE = IAC - 15;

    private final static byte TELOPT_ECHO = 1;
    private final static byte TELOPT_EOR = 25;
    private final static byte TELOPT_NAWS = 31;
    private final static byte TELQUAL_IS = 0;
    private final static byte TELQUAL_SEND = 1;
    private final static byte TELOPT_TTYPE = 24;

    private final static byte[] IACSB =
        { IAC, SB };
    private final static byte[] IACSE =
        { IAC, SE }; // SE

    /**
     * receivedDX and sentDX hold the last DO/DONT received and sent per option, receivedWX and
     * sentWX the last WILL/WONT received and sent. Each has 256 entries indexed by the signed
     * option byte plus 128, mapping -128..127 to 0..255. Zero means nothing is recorded yet, so
     * the first request for an option is always answered.
     */
    private byte[] receivedDX;
    private byte[] receivedWX;
    private byte[] sentDX;
    private byte[] sentWX;

    /**
     * Null until connect(); disconnect() closes it only if it is set.
     */
    private Socket socket;

    /**
     * Erzeugt einen Telnet-Connector
     *
     * @param logger Logger
     */
    public TelnetConnector(Logger logger)
    {
        super(logger);
        socket = null;
        // Allocates the option arrays that negotiate() indexes without null checks.
        reset();
    }

    @Override
    protected HashMap<String, String> parseConnectString(String connect) throws ConnectionException
    {
        HashMap<String, String> connectionSettings = new HashMap<String, String>();

        if (!connect.startsWith("telnet://"))
        {
            throw new ConnectionException("Telnet-Verbindungen müssen mit telnet:// beginnen!");
        }
        connect = connect.substring(9);
        String userPasswordPart = null;
        String hostPortPart = null;

        // Only the first two "@" pieces are used; "@eva" gives an empty user part, so no user is
        // stored.
        if (connect.split("@").length >= 2)
        {
            userPasswordPart = connect.split("@")[0];
            hostPortPart = connect.split("@")[1];
        }
        else
        {
            hostPortPart = connect.split("@")[0];
        }
        if (userPasswordPart != null)
        {
            if (userPasswordPart.contains(":"))
            {
                String user = userPasswordPart.split(":")[0];
                if (!user.isEmpty())
                {
                    connectionSettings.put("user", user);
                }
                if (userPasswordPart.split(":").length >= 2)
                {
                    String password = userPasswordPart.split(":")[1];
                    if (!password.isEmpty())
                    {
                        connectionSettings.put("password", password);
                    }
                }
            }
            else
            {
                String user = userPasswordPart;
                if (!user.isEmpty())
                {
                    connectionSettings.put("user", user);
                }
            }
        }
        // split drops trailing empty strings: "eva:" yields no port, while ":23" yields an empty
        // host that fails the host check below.
        if (hostPortPart.contains(":"))
        {
            String host = hostPortPart.split(":")[0];
            if (!host.isEmpty())
            {
                connectionSettings.put("host", host);
            }
            if (hostPortPart.split(":").length >= 2)
            {
                String port = hostPortPart.split(":")[1];
                if (!port.isEmpty())
                {
                    try
                    {
                        int portValue = Integer.parseInt(port);
                        // The ConnectionException thrown here is not caught by the
                        // NumberFormatException handler; "0" fails here, "abc" fails in the
                        // handler.
                        if (portValue <= 0 || portValue > 65535)
                        {
                            throw new ConnectionException("Fehlerhafte Portangabe. Gültiger Wertebereich: 1<=Port<=65535");
                        }
                        connectionSettings.put("port", port);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConnectionException("Port muss numerischen Wert enthalten!", e);
                    }
                }
            }
        }
        else
        {
            String host = hostPortPart;
            if (!host.isEmpty())
            {
                connectionSettings.put("host", host);
            }
        }
        if (!connectionSettings.containsKey("host"))
        {
            throw new ConnectionException("Ungültiger Hostname angegeben!");
        }
        return connectionSettings;
    }

    /**
     * Sets CONNECTING first; a parse error resets the state to DISCONNECTED and rethrows before
     * any socket exists. The finally block of the socket phase turns every outcome other than
     * CONNECTED into DISCONNECTED, so listeners learn the result.
     */
    @Override
    public void connect(String connect, int timeout) throws ConnectionException
    {
        setState(State.CONNECTING); // Es wird versucht, eine Verbindung aufzubauen

        HashMap<String,String> connectionSettings;
        try
        {
            connectionSettings = parseConnectString(connect);
        }
        catch (ConnectionException e)
        {
            setState(State.DISCONNECTED);
            throw e;
        }

        try
        {
            socket = new Socket();
            socket.setTcpNoDelay(false);

            if (connectionSettings.containsKey("port"))
            {
                try
                {
                    socket.connect(new InetSocketAddress(InetAddress.getByName(connectionSettings.get("host")), Integer.parseInt(connectionSettings.get("port"))), timeout);
                }
                catch (NumberFormatException e)
                {
                    // Nicht numerischer Port
                    socket.connect(new InetSocketAddress(InetAddress.getByName(connectionSettings.get("host")), 23), timeout);
                }
            }
            else
            {
                socket.connect(new InetSocketAddress(InetAddress.getByName(connectionSettings.get("host")), 23), timeout);
            }
            // The streams must exist before auto-login because negotiate() answers through
            // write(). write() sends while the state is CONNECTING, so those answers go out.
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            if (connectionSettings.containsKey("user"))
            {
                // Prüfe, ob User/PW direkt in Verbindungseinstellungen enthalten sind
                // und logge diesen direkt ein
                String readString = ""; // Empfangener String

                int n = 0;
                byte[] array = new byte[1024]; // Buffer zum initialen Einlesen
                char[] copiedArray = new char[1024]; // Buffer zum Umwandeln in String

                // Keeps reading while the last decoded text is empty or ends with CRLF. A chunk
                // that ends mid-line, such as a prompt, ends auto-login unless a branch below has
                // cleared readString.
                while (readString.isEmpty() || readString.endsWith("\r\n"))
                {
                    // negotiate() removes telnet commands in place and returns how many data bytes
                    // remain at the front of array.
                    n = inputStream.read(array);
                    if (n > 0)
                    {
                        n = negotiate(array, n);
                        for (int inchi = 0; inchi < n; inchi++)
                        {
                            // Each byte becomes the char with its unsigned value 0..255, so the
                            // prompt matching sees the bytes unchanged.
                            copiedArray[inchi] = (char) (array[inchi] & 0xFF);
                        }
                        readString = new String(copiedArray, 0, n);
                        // A chunk of pure negotiation gives empty text, and the loop condition
                        // then holds, so the next chunk is read.
                        if (readString.isEmpty()) continue;

                        // The user name is sent after 200 ms, byte by byte with 50 ms gaps, in the
                        // platform default charset. Without a password the code falls through to
                        // the break and auto-login ends.
                        if (readString.contains("login:"))
                        {
                            logger.log(Level.FINE, "Autologin with user: " + connectionSettings.get("user"));
                            try
                            {
                                Thread.sleep(200);
                            }
                            catch (InterruptedException e)
                            {
                                // Do nothing
                            }
                            for (byte b : (connectionSettings.get("user") + "\r\n").getBytes())
                            {
                                outputStream.write(b);
                                try
                                {
                                    Thread.sleep(50);
                                }
                                catch (InterruptedException e)
                                {
                                    // do nothing
                                }
                            }
                            outputStream.flush();
                            readString = "";
                            if (connectionSettings.containsKey("password"))
                            {
                                // User und Passwort wurden angegeben
                                continue;
                            }
                        }
                        else
                        {
                            // The password goes out only for a chunk ending with "Passwort:";
                            // clearing readString keeps the loop reading afterwards.
                            if (connectionSettings.containsKey("password") && readString.endsWith("Passwort:"))
                            {
                                logger.log(Level.FINE, "Autologin with password");
                                outputStream.write((connectionSettings.get("password") + "\r\n").getBytes());
                                outputStream.flush();
                                readString = "";
                            }
                            continue;
                        }
                    }
                    else if (n == 0)
                    {
                        continue;
                    }
                    else
                    {
                        // -1 wird bei EOF geliefert
                        logger.log(Level.WARNING, "Telnet-Inputstream reached it's end during auto-login");
                    }
                    break;
                }
                // Puffer speichern
                backBuffer = array;
                backBufferLength = (n >= 0) ? n : 0;
            }
            setState(State.CONNECTED);
        }
        catch (NumberFormatException e)
        {
            throw new ConnectionException("Ungültiger Port: " + connectionSettings.get("port"));
        }
        catch (UnknownHostException e)
        {
            throw new ConnectionException("Unbekannter Host: " + connectionSettings.get("host"));
        }
        catch (IOException e)
        {
            throw new ConnectionException("Fehler beim Aufbau der Verbindung: " + e.getMessage());
        }
        finally
        {
            if (!state.equals(State.CONNECTED))
            {
                setState(State.DISCONNECTED);
            }
        }
    }

    /**
     * Unlike the base write, this drops the bytes while DISCONNECTED and lets an IOException
     * propagate without logging or calling disconnect().
     */
    @Override
    public void write(byte[] b) throws IOException
    {
        if (!state.equals(State.DISCONNECTED))
        {
            outputStream.write(b);
            outputStream.flush();
        }
    }

    private void write(byte b) throws IOException
    {
        if (!state.equals(State.DISCONNECTED))
        {
            outputStream.write(b);
            outputStream.flush();
        }
    }

    /**
     * Only a terminal-type SEND request is answered, with IAC SB TTYPE IS "vt420" IAC SE; other
     * subnegotiations are ignored. The sbcount > 0 test keeps sbdata[0] from being read when the
     * subnegotiation carried no data.
     */
    private void handle_sb(byte type, byte[] sbdata, int sbcount) throws IOException
    {
        switch (type)
        {
        case TELOPT_TTYPE:
            if (sbcount > 0 && sbdata[0] == TELQUAL_SEND)
            {
                write(IACSB);
                write(TELOPT_TTYPE);
                write(TELQUAL_IS);
                String ttype = "vt420";
                write(ttype.getBytes());
                write(IACSE);
            }
            break;
        }
    }

    /**
     * Clears the recorded option state, so the next request for any option is answered again;
     * sbcount and current_sb are reset when the next SB begins.
     */
    public void reset()
    {
        neg_state = STATE_DATA;
        receivedDX = new byte[256];
        sentDX = new byte[256];
        receivedWX = new byte[256];
        sentWX = new byte[256];
    }

    /**
     * Plain bytes are compacted to the front of buf and their count is returned; commands are
     * consumed and answered through write(). Example: 'a', IAC, IAC, 'b' returns 3 with 'a', 0xFF,
     * 'b' at the front. IAC DO NAWS returns 0 and sends IAC WILL NAWS plus a window-size
     * subnegotiation.
     */
    @Override
    public int negotiate(byte[] buf, int count) throws IOException
    {
        byte b;
        // Each input byte yields at most one stored byte, so count is a sufficient size for nbuf,
        // and sbbuf is grown by count beyond the data it already holds.
        byte[] nbuf = new byte[count];
        if (sbbuf.length < sbcount + count)
        {
            sbbuf = Arrays.copyOf(sbbuf, sbcount + count);
        }
        byte[] sendbuf = new byte[3];
        byte reply;
        int boffset = 0;
        int noffset = 0;

        while (boffset < count)
        {
            b = buf[boffset++];

            if ((0xFF & b) >= 128)
            {
                b = (byte) (b - 256);
            }
            /* State machine for the telnet negotiation.
             * Plain data is copied to the array we return
             * to the caller; sequences starting with IAC
             * are interpreted.
             */

            switch (neg_state)
            {
            case STATE_DATA:
                if (b == IAC)
                {
                    neg_state = STATE_IAC;
                }
                else
                {
                    nbuf[noffset++] = b;
                }
                break;

            case STATE_IAC:
                switch (b)
                {
                case DO:
                    neg_state = STATE_IACDO;
                    break;

                case DONT:
                    neg_state = STATE_IACDONT;
                    break;

                case WILL:
                    neg_state = STATE_IACWILL;
                    break;

                case WONT:
                    neg_state = STATE_IACWONT;
                    break;

                // IAC EOR marks the end of a record and is dropped without output.
                case EOR:
                    neg_state = STATE_DATA;
                    break;

                // IAC IAC is an escaped data byte 0xFF.
                case IAC:
                    neg_state = STATE_DATA;
                    nbuf[noffset++] = IAC;
                    break;

                case SB:
                    neg_state = STATE_IACSB;
                    sbcount = 0;
                    break;

                default:
                    neg_state = STATE_DATA;
                    break;
                }

                break;

            case STATE_IACDO:
                switch (b)
                {
                // Always announces a fixed 80x25 window, sending width bytes 0 and 80 and height
                // bytes 0 and 25. It records WILL and DO itself, so the check below sees no change
                // and does not send WILL a second time.
                case TELOPT_NAWS:
                    Dimension size = new Dimension(80, 25);
                    receivedDX[b + 128] = DO;
                    reply = WILL;
                    sentWX[b + 128] = WILL;

                    sendbuf[0] = IAC;
                    sendbuf[1] = WILL;
                    sendbuf[2] = b;
                    write(sendbuf);
                    write(IAC);
                    write(SB);
                    write(TELOPT_NAWS);
                    write((byte) (size.width >> 8));
                    write((byte) (size.width & 0xff));
                    write((byte) (size.height >> 8));
                    write((byte) (size.height & 0xff));
                    write(IAC);
                    write(SE);
                    break;

                // TTYPE and ECHO are accepted; the terminal type itself goes out later from
                // handle_sb(). Other options are refused with WONT.
                case TELOPT_TTYPE:
                    reply = WILL;
                    break;

                case TELOPT_ECHO:
                    reply = WILL;
                    break;

                default:
                    reply = WONT;
                    break;
                }

                // Replies only when the reply or the request differs from what was last recorded
                // for this option, so a repeated identical request gets no second answer and
                // negotiation cannot loop.
                if (reply != sentWX[b + 128] || DO != receivedDX[b + 128])
                {
                    sendbuf[0] = IAC;
                    sendbuf[1] = reply;
                    sendbuf[2] = b;
                    write(sendbuf);

                    sentWX[b + 128] = reply;
                    receivedDX[b + 128] = DO;
                }

                neg_state = STATE_DATA;

                break;

            // DONT is always answered with WONT, under the same repeat check.
            case STATE_IACDONT:
                reply = WONT;
                if (reply != sentWX[b + 128] || DONT != receivedDX[b + 128])
                {
                    write(IAC);
                    write(reply);
                    write(b);

                    sentWX[b + 128] = reply;
                    receivedDX[b + 128] = DONT;
                }

                neg_state = STATE_DATA;
                break;

            // EOR and ECHO offered by the server are accepted with DO; all other offers are
            // refused with DONT.
            case STATE_IACWILL:
                switch (b)
                {

                case TELOPT_EOR:
                case TELOPT_ECHO:
                    reply = DO;
                    break;

                default:
                    reply = DONT;
                    break;
                }
                if (reply != sentDX[b + 128] || WILL != receivedWX[b + 128])
                {
                    sendbuf[0] = IAC;
                    sendbuf[1] = reply;
                    sendbuf[2] = b;
                    write(sendbuf);

                    sentDX[b + 128] = reply;
                    receivedWX[b + 128] = WILL;
                }
                neg_state = STATE_DATA;
                break;

            // Both branches answer DONT, so every WONT is acknowledged the same way.
            case STATE_IACWONT:
                switch (b)
                {

                case TELOPT_EOR:
                case TELOPT_ECHO:
                    reply = DONT;
                    break;

                default:
                    reply = DONT;
                    break;
                }
                if (reply != sentDX[b + 128] || WONT != receivedWX[b + 128])
                {
                    sendbuf[0] = IAC;
                    sendbuf[1] = reply;
                    sendbuf[2] = b;
                    write(sendbuf);

                    sentDX[b + 128] = reply;
                    receivedWX[b + 128] = WONT;
                }
                neg_state = STATE_DATA;
                break;

            // The byte after IAC SB is the option code; sbcount restarts, which discards earlier
            // data.
            case STATE_IACSB:
                switch (b)
                {
                case IAC:
                    neg_state = STATE_IACSBIAC;
                    break;

                default:
                    current_sb = b;
                    sbcount = 0;
                    neg_state = STATE_IACSBDATA;
                    break;
                }
                break;

            case STATE_IACSBDATA:
                switch (b)
                {
                case IAC:
                    neg_state = STATE_IACSBDATAIAC;
                    break;

                default:
                    // sbbuf was grown at the start of this call to sbcount + count bytes, so this
                    // store stays in range.
                    sbbuf[sbcount++] = b;
                    break;
                }
                break;

            case STATE_IACSBDATAIAC:
                switch (b)
                {
                // handle_sb() receives the collected bytes without the option code.
                case SE:
                    handle_sb(current_sb, sbbuf, sbcount);
                    current_sb = 0;
                    neg_state = STATE_DATA;
                    break;

                case IAC:
                    neg_state = STATE_IACSBDATA;
                    sbbuf[sbcount++] = IAC;
                    break;

                // IAC SB ends the current subnegotiation and starts the next one without an SE.
                case SB:
                    handle_sb(current_sb, sbbuf, sbcount);
                    neg_state = STATE_IACSB;
                    break;

                // Any other command drops the subnegotiation without calling handle_sb().
                default:
                    neg_state = STATE_DATA;
                    break;
                }
                break;

            case STATE_IACSBIAC:
                switch (b)
                {
                case IAC:
                    sbcount = 0;
                    current_sb = b;
                    neg_state = STATE_IACSBDATA;
                    break;
                default:
                    logger.log(Level.WARNING, "Telnet: (bad) " + b);
                    neg_state = STATE_DATA;
                    break;
                }
                break;

            default:
                neg_state = STATE_DATA;
                break;
            }
        }

        // Write out data to the array.
        System.arraycopy(nbuf, 0, buf, 0, noffset);

        return noffset;
    }

    /**
     * The state is set before the socket closes, so a reader in the base read() that fails on the
     * closed socket sees a state other than CONNECTED and returns -1 without logging. Errors while
     * closing are ignored.
     */
    @Override
    public void disconnect(boolean connectionLost)
    {
        if (connectionLost)
        {
            setState(State.CONNECTIONLOST);
        }
        else
        {
            setState(State.DISCONNECTED);
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // Do nothing
            }
        }
    }

    /**
     * Same as the base method: parses the whole string and returns its host.
     */
    @Override
    public String getHost(String verbindungsString) throws ConnectionException
    {
        return parseConnectString(verbindungsString).get("host");
    }

    /**
     * No-op; NAWS always reports 80x25.
     */
    @Override
    public void setTerminalSize(int col, int row, int wp, int hp)
    {
        // nothing to do
    }
}
