package de.dalredor.EVAClient.module.notfall.personalconsent.record_actions;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesGenericCardterminal;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesMandantChooser;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.gui.PersonalConsentsViewer;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.tools.CardWorker;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasse, die das Schreiben eines DPE-Datensatzes auf die EGK vorbereitet und ausführt.
 */
public class WriteDPERecord {
    /**
     * logger and personalConsentsViewer are static, so every instance shares the last values set.
     * setLogger must run before any instance method logs.
     */
    private static Logger logger;
    private final EVAConnector evaConnector;
    private final EVAClientInterface evaClient;
    private final String uci;
    private final String metadata;
    private String request;
    private int timeout;
    private int port;
    private InetAddress host;
    private String writtenRecord;
    private static PersonalConsentsViewer personalConsentsViewer;
    private String xmlEncoding = "ISO-8859-15";

    /**
     * Setter für den Logger.
     *
     * @param logger , um Informationen zu loggen.
     */
    public static void setLogger(java.util.logging.Logger logger) {
        WriteDPERecord.logger = logger;
    }

    /**
     * Setze eine Instanz der DPE-Dokumenten-Anzeigenklasse,
     * um dergestalt Dialoge (für Informationen oder Auswahlen) zu stellen.
     *
     * @param personalConsentsViewer , Instanz der entsprechenden grafischen Oberfläche,
     *                               die als übergeordnetes Element für Dialoge verwendet wird.
     */
    public static void setPersonalConsentsViewer(PersonalConsentsViewer personalConsentsViewer) {
        WriteDPERecord.personalConsentsViewer = personalConsentsViewer;
    }

    /**
     * Konstruktor
     *
     * @param evaClient    , Client-Schnittstelle.
     * @param evaConnector , für die Datenbankanfrage / DPE-Struktur.
     * @param uci          , UCI, in der potenzielle DPE-Informationen gespeichert sind.
     * @param metadata     , enthält Informationen, die bei der persönlichen Einverständniserklärung gespeichert werden.
     */
    public WriteDPERecord(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, String metadata) {
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.metadata = metadata;
    }

    /**
     * Bereite die Anfrage zum Schreiben eines DPE-Datensatzes auf die EGK vor.
     *
     * @return 0, wenn die Methode regulär ausgeführt wurde, -1, wenn ein Fehler auftrat oder der Vorgang abgebrochen wurde,
     * -2, wenn die Datenbankanfrage nicht zu einem Ergebnis führte.
     * @see PersonalConsentsViewer
     */
    public int prepareWritingRequest() {
        final String[] tokens = metadata.split("\\^"); /* PNR^LAST_CHANGE_DATE^LAST_CHANGE_TIME */
        if (tokens.length == 3) {
            final String patientNumber = tokens[0];
            final String lastChangeDate = tokens[1];
            final String lastChangeTime = tokens[2];
            // A limit of 0, from a missing record or an M failure, makes getBase64DPE return an
            // empty builder, which is reported as -2.
            final int limit = Database.getLimitDPE(evaConnector, uci, logger, patientNumber, lastChangeDate, lastChangeTime);
            StringBuilder base64Input = Database.getBase64DPE(evaConnector, uci, logger, patientNumber, lastChangeDate, lastChangeTime, limit);
            if (base64Input.length() == 0) {
                /* Ensprechende Information wurde nicht aus der Datenbank ermittelt */
                return -2;
            }
            byte[] xmlBytes = null;
            try {
                // Decoding checks that the joined parts form valid Base64. The basic decoder
                // rejects line breaks and other non-alphabet characters, which leads to -1.
                xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName(xmlEncoding)));
            } catch (IllegalArgumentException ex) {
                /* Die Base64-Kodierung ist ungültig */
                logger.log(Level.WARNING, "Die Base64-Struktur ist nicht beschädigt", ex);
                return -1;
            }
            String xmlString = new String(xmlBytes, Charset.forName(xmlEncoding));
            base64Input = new StringBuilder();
            // The decoded bytes are turned into text and encoded again with the same charset, and
            // this re-encoded value is what goes into the request.
            base64Input.append(Base64.getEncoder().encodeToString(xmlString.getBytes(Charset.forName(xmlEncoding))));
            final String eIO = String.valueOf(evaClient.getEIO());

            final TICollection tiCollection = new TICollection(evaClient);
            tiCollection.loadAllSettings();

            host = tiCollection.getServerIPTI();
            port = tiCollection.getServerPortTI();

            String connectorIP = tiCollection.getConnectorIP();
            String serviceVersions = tiCollection.getServiceVersions();
            String mandant = tiCollection.getMandant();
            final String secure = tiCollection.getSecure();
            final String secureCertificate = tiCollection.getSecureCertificate();
            final String manufacturer = tiCollection.getManufacturer();
            String cardTerminalID = tiCollection.getCardTerminalID();
            final int timeoutKVNR = tiCollection.getTimeoutKVNR();
            final int timeoutNFD = tiCollection.getTimeoutCNFD();

            /* Mandantenabfrage */
            if (tiCollection.isCrossedChoose()) {
                final String mandanten = tiCollection.getData(MessageFormat.format("W $$CREMEN2^TIVER03({0})", eIO));
                final EmergenciesMandantChooser mandantenChooser = new EmergenciesMandantChooser(PersonalConsentsViewer.getInstance(), logger, mandanten);
                final String response = mandantenChooser.getResponseMandant();
                // An empty response means the chooser was cancelled, and the write stops before
                // the PIN dialog.
                if (response.isEmpty()) {
                    /* Abbruch */
                    logger.log(Level.FINEST, "Benutzer unterbricht Schreibvorgang");
                    EvaOkDialog.getInstance(evaClient).showDialog(mandantenChooser, mandantenChooser.getLocation(), 3, "TIClient", "Schreibe DPE-Datensatz auf die EGK",
                            "Der Vorgang wurde unterbrochen");
                    return -1;
                }
                mandant = response;
            }

            /* Alternatives Kartenlesegerät */
            if (tiCollection.isCrossedGeneric()) {
                // %d needs getEIO to return an integral value.
                final String anotherCardterminals = tiCollection.getData(String.format("W $$CHOMEN2^TIVER03(%d)", evaClient.getEIO()));
                final EmergenciesGenericCardterminal genericCardterminal =
                        new EmergenciesGenericCardterminal(PersonalConsentsViewer.getInstance(), logger, anotherCardterminals, "für EGK");
                final String response = genericCardterminal.getResponseCardterminalID();
                if (response.isEmpty()) {
                    /* Abbruch */
                    logger.log(Level.FINEST, "Benutzer unterbricht Schreibvorgang");
                    EvaOkDialog.getInstance(evaClient).showDialog(genericCardterminal, genericCardterminal.getLocation(), 3, "TIClient",
                            "Schreibe DPE-Datensatz auf die EGK", "Der Vorgang wurde unterbrochen");
                    return -1;
                } else {
                    // A terminal "CT1" with the chosen "CT2" gives "CT1&CT2!X".
                    cardTerminalID = MessageFormat.format("{0}&{1}!{2}", cardTerminalID, response, "X");
                }
            }

            /* Pin1-Anfrage */
            final String userID =
                    "";
            final String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                    "TIClient", "Schreiben eines DPE-Datensatzes auf die EGK",
                    "<html><p>Wenn Sie bestätigen, vergewissern Sie sich,</p><p>dass Sie die <b>Karten-Pin</b> der SMC-B eingeben,</p><p><b>beachten</b> Sie dabei die Anweisungen des Kartenterminals.</p><p></p><p>Wollen Sie einen DPE-Datensatz auf die EGK schreiben?</p></html>",
                    "1", true, "");
            // Only the answer "2" continues; any other reply counts as cancel and returns -1.
            if (!answer.equals("2")) {
                /* Abbruch */
                logger.log(Level.FINEST, "Benutzer unterbricht Schreibvorgang");
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 3, "TIClient", "Schreibe DPE-Datensatz auf die EGK",
                        "Der Vorgang wurde unterbrochen");
                return -1;
            }
            // The fields are joined with '&' in this fixed order, and the UCI appears twice.
            // Changing the order changes what each position carries.
            this.request =
                    String.join("&", "WRITEDPE", connectorIP, mandant, uci, String.valueOf(evaClient.getEIO()), userID, secure, manufacturer, serviceVersions,
                            secureCertificate, String.valueOf(timeoutKVNR), String.valueOf(timeoutNFD), uci, base64Input.toString(), cardTerminalID);

            /* Response evaluation happens in runInBackground() */
            this.timeout = (timeoutKVNR + timeoutNFD) * 1000;
            return 0;
        }
        return -1;
    }

    /**
     * Bereite die Anfrage zum Schreiben eines DPE-Datensatzes über den {@link CardWorker} vor.
     *
     * @return 0, wenn die Methode regulär ausgeführt wurde, -1, wenn ein Fehler auftrat oder keine Anfrage gebildet wurde,
     * -2, wenn die Datenbankanfrage nicht zu einem Ergebnis führte.
     * @see PersonalConsentsViewer
     */
    public int prepareWritingRequestCurl() {
        final String[] tokens = metadata.split("\\^"); /* PNR^LAST_CHANGE_DATE^LAST_CHANGE_TIME */
        if (tokens.length == 3) {
            final String patientNumber = tokens[0];
            final String lastChangeDate = tokens[1];
            final String lastChangeTime = tokens[2];
            final int limit = Database.getLimitDPE(evaConnector, uci, logger, patientNumber, lastChangeDate, lastChangeTime);
            StringBuilder base64Input = Database.getBase64DPE(evaConnector, uci, logger, patientNumber, lastChangeDate, lastChangeTime, limit);
            if (base64Input.length() == 0) {
                /* Ensprechende Information wurde nicht aus der Datenbank ermittelt */
                return -2;
            }
            byte[] xmlBytes = null;
            try {
                xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName(xmlEncoding)));
            } catch (IllegalArgumentException ex) {
                /* Die Base64-Kodierung ist ungültig */
                logger.log(Level.WARNING, "Die Base64-Struktur ist nicht beschädigt", ex);
                return -1;
            }
            String xmlString = new String(xmlBytes, Charset.forName(xmlEncoding));
            base64Input = new StringBuilder();
            base64Input.append(Base64.getEncoder().encodeToString(xmlString.getBytes(Charset.forName(xmlEncoding))));

            final CardWorker cardWorker = new CardWorker(evaClient, evaConnector, uci, logger, CardWorker.DocumentType.DPE);
            // patientNumber must be a decimal number within long range. Otherwise Long.valueOf
            // throws NumberFormatException, which this method does not catch.
            cardWorker.prepareWritingRequest(Long.valueOf(patientNumber), lastChangeDate, lastChangeTime);

            request = cardWorker.getRequest();

            // A null or empty request from CardWorker counts as failure.
            return request != null && !request.isEmpty() ? 0 : -1;
        } else {
            EvaOkDialog.getInstance(evaClient).showDialog(personalConsentsViewer, null, 2, "Notfalldatenmanagement", "DPE-Datensatz schreiben",
                    "Datum, Uhrzeit und Patientennummer wurden nicht richtig übergeben");
            return -1;
        }
    }

    /**
     * Dieser Methode gibt das Ergebnis des Schreibaufrufes zurück.
     *
     * @return URN oder ein anderer String, der Antwort auf den Kommunikationsaufruf ({@link #prepareWritingRequest()})
     */
    public String getResult() {
        return writtenRecord;
    }

    /**
     * Sende die in {@link #prepareWritingRequest()} vorbereitete Anfrage an den Kommunikationsserver
     * und speichere die Antwort.
     */
    public void runInBackground() {
        // host, port, request and timeout are set only by prepareWritingRequest, which must have
        // returned 0 first; otherwise host is null here.
        final Communicator communicator = new Communicator(host.getHostName(), port, logger, evaClient);
        writtenRecord = communicator.writeDocument(request, timeout);
    }

    /**
     * Führe die in {@link #prepareWritingRequestCurl()} vorbereitete Anfrage über die M-Schicht aus
     * und speichere die Antwort.
     */
    public void runInBackgroundCurl() {
        try {
            // request here is the M command built by CardWorker in prepareWritingRequestCurl, and
            // its reply is stored as is.
            writtenRecord = evaConnector.executeCommand(uci, request);
        } catch (RemoteException | MumpsExecuteException ex) {

            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // The "-100>>" prefix, followed by the exception message, marks a failed command for
            // readers of getResult.
            writtenRecord = "-100>>" + ex.getMessage();
        }
    }
}
