/*
 * Loads a stored emergency data record (NFD), checks that it carries a doctor's signature and
 * turns it into a request for writing it to a health card. It then sends that request and keeps
 * the reply for getResult. prepareWritingRequest builds an ampersand-joined WRITENFD command from
 * TI settings and user dialogs, and runInBackground sends it through Communicator.
 * prepareWritingRequestCurl leaves request building to CardWorker, and runInBackgroundCurl runs it
 * through the RMI connector. The prepare methods fill the request field, and prepareWritingRequest
 * also sets host, port and timeout. So setLogger and setEmergenciesViewer come first, a prepare
 * method must return 0, and only then should the matching run method be called.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.record_actions;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesGenericCardterminal;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesMandantChooser;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui.EmergenciesViewer;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Communicator;
import de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.tools.CardWorker;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.TICollection;
import de.dalredor.EVAClient.module.notfall.tools.TILogEva;
import de.dalredor.EVAClient.module.notfall.tools.XMLStructure;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.Node;

public class WriteNFDRecord {

  /**
   * Shared by all instances and used without a null check, so setLogger must be called before any
   * prepare or run method.
   */
  private static Logger logger;
  /**
   * Parent window for the missing-signature and bad-metadata dialogs; it stays null until
   * setEmergenciesViewer is called.
   */
  private static EmergenciesViewer emergenciesViewer;
  private final EVAConnector evaConnector;
  private final EVAClientInterface evaClient;
  private final String uci;
  private final String metadata;
  /**
   * Filled only by a prepare method that returns 0; both run methods send it unchanged.
   */
  private String request;
  /**
   * Milliseconds, derived from two TI timeouts given in seconds; set only by
   * prepareWritingRequest.
   */
  private int timeout;
  private int port;
  private InetAddress host;
  /**
   * Reply from the last run, or "-100>>" plus the error message when runInBackgroundCurl fails.
   */
  private String writtenRecord;
  /**
   * Used both to turn the Base64 text into bytes and to read and re-encode the XML, so the round
   * trip keeps the same bytes.
   */
  private final String xmlEncoding = "UTF-8";

  public static void setLogger(Logger logger) {
    WriteNFDRecord.logger = logger;
  }

  public static final void setEmergenciesViewer(EmergenciesViewer emergenciesViewer) {
    WriteNFDRecord.emergenciesViewer = emergenciesViewer;
  }

  /**
   *
   * @param evaClient EVA-Client
   * @param evaConnector Verbindung mittels RMI
   * @param uci UCI für Datenbankzugriffe und die Anweisung
   * @param metadata Metadaten des geöffneten Dokuments (Patientennummer^Datum^Uhrzeit)
   */
  public WriteNFDRecord(EVAClientInterface evaClient, EVAConnector evaConnector, String uci,
          String metadata) {
    this.evaClient = evaClient;
    this.evaConnector = evaConnector;
    this.uci = uci;
    this.metadata = metadata;
  }

  /**
   * Prüfe, ob ein Signaturknoten vorhanden ist und ob die Signatur nicht leer ist
   *
   * @param signatureNode Signaturknoten
   * @return true, wenn der Knoten vorhanden ist und Inhalt hat
   */
  private boolean isSignaturePresent(Node signatureNode) {
    // Null means neither the plain nor the ns2-prefixed XPath matched anything.
    if (signatureNode == null) {
      return false;
    }
    // An empty element such as <SignatureArzt/> has no content, so it counts as unsigned.
    return signatureNode.hasContent();
  }

  public String getResult() {
    return writtenRecord;
  }

  /**
   * Bereitet die Anfertigung der Anweisung für TIServer vor, indem die Notfalldatensatzdaten aus der DB geholt
   * werden und alle entsprechende Einstellungsvariablen gesetzt werden
   *
   * @return 0 wenn alles gut ist, sonst Fehlercode
   */
  public int prepareWritingRequest() {
    TILogEva.setLogger(logger);
    // The caret is escaped because it is a regex anchor. "a^b^c" gives three tokens, but "a^b^"
    // gives only two because split drops trailing empty strings, so that metadata ends in -1 at
    // the bottom.
    String[] tokens = metadata.split("\\^");
    if (tokens.length == 3) {
      String patientNumber = tokens[0];
      String lastChangeDate = tokens[1];
      String lastChangeTime = tokens[2];
      // The limit is read first because getBase64NFD needs it to fetch the stored Base64 text.
      int limit = Database.getLimitNFD(evaConnector, uci, logger,
              patientNumber, lastChangeDate, lastChangeTime);
      StringBuilder base64Input = Database.getBase64NFD(evaConnector, uci, logger,
              patientNumber, lastChangeDate, lastChangeTime, limit);
      // -2 keeps "no stored record" apart from the -1 used for every other failure.
      if (base64Input.length() == 0) {
        return -2;
      }

      byte[] xmlBytes = null;
      try {
        // The basic decoder throws IllegalArgumentException on any character outside the Base64
        // alphabet, which is reported here as -1.
        xmlBytes = Base64.getDecoder().decode(
                base64Input.toString().getBytes(Charset.forName(xmlEncoding)));
      } catch (IllegalArgumentException ex) {
        logger.log(Level.WARNING, "Die Base64-Struktur ist beschädigt", ex);
        return -1;
      }
      String xmlString = new String(xmlBytes, Charset.forName(xmlEncoding));
      XMLStructure xmlStructure = new XMLStructure(evaClient, logger);
      Document dom = xmlStructure.parseXML(xmlString);
      // Both the unprefixed and the ns2-prefixed element name are accepted as the signature.
      Node signatureNode = dom.selectSingleNode(".//SignatureArzt");
      if (signatureNode == null) {
        signatureNode = dom.selectSingleNode(".//ns2:SignatureArzt");
      }

      // Without a signature the user is told to sign first, and the write stops before any
      // settings are read.
      if (!isSignaturePresent(signatureNode)) {
        EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null,
                2,
                "Notfalldatenmanagement",
                "Abfrage der Karten",
                "Es konnte keine Signatur im NFD-Datensatz gefunden werden, "
                + "signieren Sie zuerst den NFD-Datensatz");
        TILogEva.logInEvaLogger(evaClient, "WARNING",
                "Es konnte keine Signatur im NFD-Datensatz gefunden werden, signieren "
                + "Sie zuerst den NFD-Datensatz.", "PVS");
        return -1;
      }

      // Re-encodes the decoded XML bytes as one unbroken Base64 string; this string becomes the
      // payload field of the request.
      base64Input = new StringBuilder();
      base64Input.append(Base64.getEncoder().encodeToString(
              xmlString.getBytes(Charset.forName(xmlEncoding))));

      // Fills MGlobal from the record, then stamps it with the patient number, date and time taken
      // from the metadata.
      xmlStructure.parseNFDDocument(xmlString);
      MGlobal mGlobal = xmlStructure.getMGlobal();
      mGlobal.setPatientNumber(patientNumber);
      mGlobal.setDatum(lastChangeDate);
      mGlobal.setZeit(lastChangeTime);
      String eio = String.valueOf(evaClient.getEIO());
      TICollection tiCollection = new TICollection(evaClient);
      // Settings must be loaded before any of the getters below return configured values.
      tiCollection.loadAllSettings();
      host = tiCollection.getServerIPTI();
      port = tiCollection.getServerPortTI();
      String connectorIP = tiCollection.getConnectorIP();
      String serviceVersions = tiCollection.getServiceVersions();
      String mandant = tiCollection.getMandant();
      String secure = tiCollection.getSecure();
      String secureCertificate = tiCollection.getSecureCertificate();
      String manufacturer = tiCollection.getManufacturer();
      String cardTerminalID = tiCollection.getCardTerminalID();

      int timeoutKVNR = tiCollection.getTimeoutKVNR();
      int timeoutNFD = tiCollection.getTimeoutWND();
      // When set, the mandant list comes from an M call keyed by the EIO and the user's pick
      // replaces the configured mandant; an empty answer means the user cancelled.
      if (tiCollection.isCrossedChoose()) {
        String mandanten = tiCollection.getData(String.format("W $$CREMEN2^TIVER03(%d)",
                evaClient.getEIO()));
        EmergenciesMandantChooser mandantenChooser = new EmergenciesMandantChooser(EmergenciesViewer
                .getInstance(), logger, mandanten);
        String response = mandantenChooser.getResponseMandant();
        if (response.isEmpty()) {
          logger.log(Level.FINEST, "Benutzer unterbricht Schreibvorgang");
          EvaOkDialog.getInstance(evaClient).showDialog(mandantenChooser,
                  mandantenChooser.getLocation(), 3,
                  "TIClient", "Schreibe NFD-Datensatz auf die EGK",
                  "Der Vorgang wurde unterbrochen");
          TILogEva.logInEvaLogger(evaClient, "WARNING", "", "PVS");
          return -1;
        }
        mandant = response;
      }
      // Offers a list of further card terminals; an empty list or no choice cancels with -1.
      if (tiCollection.isCrossedGeneric()) {
        String anotherCardterminals = tiCollection.getData(String.format("W $$CHOMEN2^TIVER03(%d)",
                evaClient.getEIO()));
        if (anotherCardterminals.isEmpty()) {
          logger.log(Level.FINEST,
                  "Es gibt keine Kartenleser, die ausgewählt werden können.");
          EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                  1, "TIClient",
                  "Schreibe Notfalldatensatz",
                  "Der Vorgang wurde unterbrochen, da kein Kartenterminal "
                  + "ermittelt werden konnte.");
          return -1;
        }
        EmergenciesGenericCardterminal genericCardterminal
                = new EmergenciesGenericCardterminal(EmergenciesViewer.getInstance(),
                        logger, anotherCardterminals, "für EGK");
        String response = genericCardterminal.getResponseCardterminalID();
        if (response.isEmpty()) {
          logger.log(Level.FINEST, "Benutzer unterbricht Schreibvorgang");
          EvaOkDialog.getInstance(evaClient).showDialog(genericCardterminal,
                  genericCardterminal.getLocation(), 3,
                  "TIClient", "Schreibe NFD-Datensatz auf die EGK",
                  "Der Vorgang wurde unterbrochen");
          return -1;
        }
        // For configured "CT1" and chosen "CT2" this gives "CT1&CT2!X". The embedded & means the
        // joined request gains one more &-separated part at its end.
        cardTerminalID = String.format("%s&%s!%s", cardTerminalID, response, "X");
      }
      // Asks for confirmation and warns that a PIN may be needed at the terminal; only the answer
      // "2" lets the write go ahead.
      String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
              "TIClient", "Schreiben eines Notfalldatensatzes auf die EGK",
              "<html><p>Wenn Sie bestätigen, vergewissern Sie sich,</p>"
              + "<p>dass die Patient*innen eventuell die <b>Karten-Pin</b> der EGK eingeben muss,</p>"
              + "<p><b>beachten</b> Sie dabei die Anweisungen des Kartenterminals.</p><p></p>"
              + "<p>Wollen Sie einen NFD-Datensatz auf die EGK schreiben?</p></html>", "1", true, "");
      if (!answer.equals("2")) {
        logger.log(Level.FINEST, "Benutzer unterbricht Schreibvorgang.");
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 3,
                "TIClient", "Schreibe DPE-Datensatz auf die EGK",
                "Der Vorgang wurde unterbrochen");
        return -1;
      }
      // The fields are positional: command name, connector IP, mandant, uci, EIO, an empty field,
      // security flags, manufacturer, service versions, certificate, both timeouts, uci again, the
      // payload and the terminal ID.
      request = String.join("&",
              "WRITENFD", connectorIP, mandant, uci, eio, "", secure, manufacturer,
              serviceVersions, secureCertificate, String.valueOf(timeoutKVNR), String
                      .valueOf(timeoutNFD), uci, base64Input.toString(), cardTerminalID);
      // For example, a KVNR timeout of 30 and an NFD timeout of 60 give (30 + 60) * 1000 = 90000
      // ms.
      timeout = (timeoutKVNR + timeoutNFD) * 1000;
      return 0;
    }
    // Reached when the metadata does not split into exactly three parts; unlike the Curl variant,
    // no dialog is shown.
    return -1;
  }

  /**
   * Bereitet die Anfertigung der Anweisung für TIServer vor, indem die Notfalldatensatzdaten aus der DB geholt
   * werden und alle entsprechende Einstellungsvariablen gesetzt werden
   *
   *
   * @return 0 wenn alles gut ist, sonst Fehlercode
   */
  public int prepareWritingRequestCurl() {
    // Performs the same metadata split, record fetch and signature check as prepareWritingRequest,
    // but leaves the request text to CardWorker and sets no host, port or timeout.
    TILogEva.setLogger(logger);
    String[] tokens = metadata.split("\\^");
    if (tokens.length == 3) {
      String patientNumber = tokens[0];
      String lastChangeDate = tokens[1];
      String lastChangeTime = tokens[2];

      int limit = Database.getLimitNFD(evaConnector, uci, logger, patientNumber,
              lastChangeDate, lastChangeTime);
      StringBuilder base64Input = Database.getBase64NFD(evaConnector, uci, logger, patientNumber,
              lastChangeDate, lastChangeTime, limit);
      if (base64Input.length() == 0) {
        return -2;
      }

      byte[] xmlBytes = null;
      try {
        xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName(
                xmlEncoding)));
      } catch (IllegalArgumentException ex) {
        logger.log(Level.WARNING, "Die Base64-Struktur ist beschädigt", ex);
        return -1;
      }
      String xmlString = new String(xmlBytes, Charset.forName(xmlEncoding));

      XMLStructure xmlStructure = new XMLStructure(evaClient, logger);
      Document dom = xmlStructure.parseXML(xmlString);

      Node signatureNode = dom.selectSingleNode(".//SignatureArzt");
      if (signatureNode == null) {
        signatureNode = dom.selectSingleNode(".//ns2:SignatureArzt");
      }

      if (!isSignaturePresent(signatureNode)) {
        EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null,
                2,
                "Notfalldatenmanagement", "Abfrage der Karten",
                "Es konnte keine Signatur im NFD-Datensatz gefunden werden, "
                + "signieren Sie zuerst den NFD-Datensatz");
        TILogEva.logInEvaLogger(evaClient, "WARNING",
                "Es konnte keine Signatur im NFD-Datensatz gefunden werden, signieren "
                + "Sie zuerst den NFD-Datensatz.", "PVS");
        return -1;
      }

      base64Input = new StringBuilder();
      base64Input.append(Base64.getEncoder().encodeToString(
              xmlString.getBytes(Charset.forName(xmlEncoding))));

      xmlStructure.parseNFDDocument(xmlString);
      MGlobal mGlobal = xmlStructure.getMGlobal();
      mGlobal.setPatientNumber(patientNumber);
      mGlobal.setDatum(lastChangeDate);
      mGlobal.setZeit(lastChangeTime);

      // Long.valueOf throws NumberFormatException for a patient number that is not numeric, and it
      // is not caught here.
      CardWorker cardWorker = new CardWorker(evaClient, evaConnector, uci, logger,
              CardWorker.DocumentType.NFD);
      cardWorker.prepareWritingRequest(Long.valueOf(patientNumber), lastChangeDate, lastChangeTime);
      request = cardWorker.getRequest();
      // CardWorker gives no status code, so a null or empty request is the only sign of failure.
      return (request == null || request.isEmpty()) ? -1 : 0;
    }
    // Tells the user that the date, time and patient number were passed in the wrong form before
    // returning -1.
    EvaOkDialog.getInstance(evaClient).showDialog(emergenciesViewer, null,
            2, "Notfalldatenmanagement",
            "Notfalldatensatz schreiben",
            "Datum, Uhrzeit und Patientennummer wurden nicht richtig übergeben");
    return -1;
  }

  /**
   * Führt im UI-Hintergrund das Senden der geholten Anweisung mit der
   * bereits gesetzten Einstellungsparametern
   */
  public void runInBackground() {
    // Cleared first, so the result is empty if writeDocument throws instead of returning.
    writtenRecord = "";
    // Needs host and port from a successful prepareWritingRequest; the address is handed over by
    // host name, not as a numeric IP.
    Communicator communicator = new Communicator(host.getHostName(), port,
            logger, evaClient);
    writtenRecord = communicator.writeDocument(request, timeout);
  }

  /**
   * Führt im UI-Hintergrund das Senden der geholten Anweisung mit der
   * bereits gesetzten Einstellungsparametern
   */
  public void runInBackgroundCurl() {
    try {
      // The request runs under the same uci used for the database reads. Remote or M errors become
      // a "-100>>" string, so callers read failures through getResult rather than catching
      // exceptions.
      writtenRecord = evaConnector.executeCommand(uci, request);
    } catch (RemoteException | MumpsExecuteException ex) {
      logger.log(Level.SEVERE, ex.getMessage(), ex);
      writtenRecord = "-100>>" + ex.getMessage();
    }
  }
}
