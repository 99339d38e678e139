package de.dalredor.EVAClient.eastside.erezept;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

/**
 * Panel that builds MUMPS command strings for FORPROU and FORPABL and runs them with
 * connector.executeCommand on uci. lanr and bsnr go into the send and delete commands.
 */
public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;
    private final Logger logger;
    private String lanr;
    private String bsnr;

    /**
     * Startet auf dem Server das Signieren der eRezepte mit der HBA-Karte.
     *
     * @param hbaCard Daten der HBA-Karte
     * @param dbIndices kommagetrennte Datenbankindizes der eRezepte
     */
    private void signSingleBackground(String hbaCard, String dbIndices) {
        // hbaCard and dbIndices are escaped so embedded quotes stay inside the string literals.
        // dbIndices is passed through as one comma-separated string, e.g. "12,15,40".
        String cmd = "W $$callJobSign1^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(hbaCard) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(dbIndices) + "\",\"" 
            + evaClient.getEIO() + "\")";
        try {
            // Errors are logged and shown in a dialog, not passed on to the caller.
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte signieren",
                    "<html>Beim Signieren von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(ex.getMessage(), "<br>", 60)
                    + "</html>");
        }
    }

    /**
     * Startet auf dem Server das Signieren der eRezepte mit den Daten einer Komfortsignatur.
     *
     * @param comfortSignatureUUID UUID der Komfortsignatur
     * @param dbIndices kommagetrennte Datenbankindizes der eRezepte
     */
    private void signComfortBackground(String comfortSignatureUUID, String dbIndices) {
        try {
            // $G yields an empty string for a missing node, so an unknown comfort signature UUID
            // comes back as empty text rather than as an error.
            String mandant = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"MANDANT\"))");
            if (mandant == null || mandant.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Der Mandant zur Komfortsignatur " + comfortSignatureUUID + " wurde nicht gefunden");
            }

            String clientSystem = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CLISYSTM\"))");
            if (clientSystem == null || clientSystem.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Das Clientsystem zur Komfortsignatur " + comfortSignatureUUID + " wurde nicht gefunden");
            }

            String workplaceId = connector.executeCommand(uci, "W $G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"WPLACEID\"))");
            if (workplaceId == null || workplaceId.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Der Arbeitsplatz zur Komfortsignatur " + comfortSignatureUUID + " wurde nicht gefunden");
            }

            // Unlike the three values above, the card data pass through UTF2E^TICURL1 on the
            // server before they are returned.
            String card = connector.executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\"" + MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CARD\")))");
            if (card == null || card.isEmpty()) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", "eRezepte signieren",
                        "Die Kartendaten zur Komfortsignatur " + comfortSignatureUUID + " wurden nicht gefunden");
            }
            
            // The four values read above go into the command in this order, followed by the
            // indices and EIO.
            String cmd = "W $$callJobSign2^FORPROU(\"" 
                + MumpsHelper.escapeQuotationMarks(mandant) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(card) + "\",\"" 
                + MumpsHelper.escapeQuotationMarks(dbIndices) + "\",\"" 
                + evaClient.getEIO() + "\")";
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte signieren",
                    "<html>Beim Signieren von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(ex.getMessage(), "<br>", 60)
                    + "</html>");
        }
    }

    /**
     * Sendet die signierten eRezepte und liefert die erfolgreich gesendeten zur\u00fcck.
     *
     * @param signedPrescriptions signierte eRezepte
     * @param workplaceId Arbeitsplatz
     * @param smcbData Daten der SMC-B
     * @param separator Trennzeichen in smcbData
     * @return die gesendeten eRezepte
     */
    private List<ERezept> activatePrescriptions(List<ERezept> signedPrescriptions,
            String workplaceId, String smcbData, String separator) {
        // keine signierten eRezepte
        if (signedPrescriptions.isEmpty()) {
            // Collections.EMPTY_LIST is immutable and raw. Callers must not add to the list
            // returned on any early exit.
            return Collections.EMPTY_LIST;
        }

        List<ERezept> activatedPrescriptions = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();

        String subtitle = "eRezepte senden";

        // String.split treats the separator as a regular expression, so a separator such as "|" or
        // "^" must arrive already escaped. Fields are read by fixed position.
        String[] smcbSplit = smcbData.split(separator);
        // Fields 0 to 7 are read below, so fewer than eight fields stop here with a dialog and an
        // empty list.
        if (smcbSplit.length < 8) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Daten zu den gefundenen Karten sind unvollständig.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);

            return Collections.EMPTY_LIST;
        }

        String smcbMandant = smcbSplit[0];
        String smcbClientSystem = smcbSplit[1];
        // Field 2 is passed as timeouts, fields 4 to 7 as p12 file, password, debug flag and card
        // data. Field 3 is not read.
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        // The card data are themselves "<<"-separated. Index 0 is the card handle and index 10 the
        // optional card version.
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];
        if (cardHandle == null || cardHandle.isEmpty()) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: Das Kartenhandle wurde nicht gefunden.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);

            return Collections.EMPTY_LIST;
        }

        String cardVersion = "";
        // split drops trailing empty strings, so the field at index 10 may be absent. The card
        // version then stays empty.
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        // Liste mit den Indizes der signierten Verschreibungen aufstellen
        for (ERezept eRezept : signedPrescriptions) {
            // The comma goes only between entries, so three prescriptions give e.g. "12,15,40"
            // with no trailing comma.
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(eRezept.getDbIndex());
        }

        // Arguments are positional and must stay in the order the server function expects. Text
        // values go through escapeQuotationMarks so an embedded quote cannot end the MUMPS string
        // literal early.
        String cmd = "W $$callActivateErp^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(lanr) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(smcbMandant) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(smcbClientSystem) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\"" 
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + evaClient.getEvaRandomID() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";
        
        String positions = executeWithSwingWorker(cmd, "Senden von eRezepten", "eRezepte werden gesendet ...");
        if (positions == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Senden von eRezepten: Die Antwort ist null.");

            return Collections.EMPTY_LIST;
        }
        if (positions.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Senden von eRezepten: Die Antwort ist leer.");

            return Collections.EMPTY_LIST;
        } else if (!positions.startsWith("0>>>>")) {
            // eine erfolgreiche Antwort beginnt mit "0>>>>", sonst folgt nach ">>" die Fehlermeldung
            String[] positionsSplit = positions.split(">>");
            // For a reply such as "7>>no card", the message is "no card". A reply without ">>" is
            // shown whole.
            String message = positionsSplit.length > 1 ? positionsSplit[1] : positionsSplit[0];

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Senden von eRezepten: " + message, "<br>", 60) + "</html>");

            return Collections.EMPTY_LIST;
        } else {
            if (positions.length() < 5) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "Fehler beim Senden von eRezepten: Die Antwort ist zu kurz: " + positions);

                return Collections.EMPTY_LIST;
            }
            // The success prefix "0>>>>" is exactly five characters. For "0>>>>1,3<<timeout",
            // substring(5) leaves "1,3<<timeout".
            positions = positions.substring(5);
            String[] positionsSplit = positions.split("<<");

            // 1-basierte Positionen extrahieren
            positions = positionsSplit[0];
            // A message after "<<" is shown, but the positions before it are still used. A partly
            // successful send therefore still returns the prescriptions that went through.
            if (positionsSplit.length > 1) {
                String message = positionsSplit[1];
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Senden von eRezepten: " + message, "<br>", 60) + "</html>");
            }
        }

        // 0-basierte Positionen extrahieren
        List<Integer> listPositions = new ArrayList<>();
        String[] positionsArray = positions.split(",");
        for (String positionString : positionsArray) {
            // Tokens that are not plain digits are skipped, including the single empty token from
            // an empty string. Example: "1,3" becomes positions 0 and 2.
            if (positionString.matches("\\d+")) {
                int position = Integer.parseInt(positionString) - 1;
                listPositions.add(position);
            }
        }

        // Each position must lie between 1 and the list size. "0" or a larger number makes get
        // throw IndexOutOfBoundsException. The result keeps the server's order and any repeated
        // positions.
        for (int position : listPositions) {
            activatedPrescriptions.add(signedPrescriptions.get(position));
        }

        return activatedPrescriptions;
    }

    /**
     * Startet auf dem Server das Erstellen, Signieren und Senden der ausgew\u00e4hlten eRezepte.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param smcbWorkplace Arbeitsplatz der SMC-B
     * @param smcbData Daten der SMC-B
     * @param hbaCard Daten der HBA-Karte
     * @param separator Trennzeichen in smcbData
     */
    private void createSignActivateBackground(List<ERezept> selectedPrescriptions,
            String smcbWorkplace, String smcbData, String hbaCard,
            String separator) {
        StringBuilder sbIndices = new StringBuilder();

        // At least eight fields are needed here. Fewer throw ArrayIndexOutOfBoundsException before
        // any command is sent.
        String[] smcbSplit = smcbData.split(separator);
        
        String smcbMandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        // A card string consisting only of "<<" separators splits into an empty array, and reading
        // index 0 then throws.
        String cardHandle = cardSplit[0];

        // Liste mit den Indizes der selektierten Verschreibungen aufstellen
        for (ERezept eRezept : selectedPrescriptions) {
            long dbIndex = eRezept.getDbIndex();
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(dbIndex);
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        // Unlike callActivateErp, this command also carries the HBA card data after the client
        // system. The server creates, signs and sends in one call.
        String cmd = "W $$callJobCSA^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(lanr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(smcbWorkplace) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\""
            + MumpsHelper.escapeQuotationMarks(smcbMandant) + "\",\""
            + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
            + MumpsHelper.escapeQuotationMarks(hbaCard) + "\",\""
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\""
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\""
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\""
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\""
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + evaClient.getEvaRandomID() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";
        
        try {
            // The reply is not read. Only a RemoteException or MumpsExecuteException gives
            // feedback, as a warning log and a dialog.
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Aufruf des Sendens: " + ex.getMessage();
            logger.log(Level.WARNING, message);

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte senden",
                    "<html>Beim Sende von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
        }
    }

    /**
     * Löscht die ausgewählten eRezepte.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param workplaceId Arbeitsplatz
     * @param smcbData Daten der SMC-B
     * @param separator Trennzeichen in smcbData
     * @param inBackground ob im Hintergrund gel\u00f6scht wird
     * @return die gel\u00f6schten eRezepte; im Hintergrund eine leere Liste
     */
    public List<ERezept> abortPrescriptions(List<ERezept> selectedPrescriptions, 
            String workplaceId, String smcbData, String separator, boolean inBackground) {
        StringBuilder sbIndices = new StringBuilder();

        // At least eight fields are needed here, as in createSignActivateBackground.
        String[] smcbSplit = smcbData.split(separator);

        String mandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];

        // Liste mit den Indizes der selektierten Verschreibungen aufstellen
        for (ERezept eRezept : selectedPrescriptions) {
            long dbIndex = eRezept.getDbIndex();
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(dbIndex);
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        // The parameter order differs from callActivateErp: there is no LANR, and the random ID
        // comes before the indices. Keep this order matched to callAbortErp.
        final String cmd = "W $$callAbortErp^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\""
            + MumpsHelper.escapeQuotationMarks(mandant) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\""
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\""
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\""
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\""
            + evaClient.getEvaRandomID() + "\",\"" 
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";

        List<ERezept> abortedPrescriptions = new ArrayList<>();

        if (inBackground) {
            // done() runs on the event dispatch thread, so processPositions can show its dialogs
            // there. Its returned list is discarded, and a failed get is only logged.
            SwingWorker worker = new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception {
                    return connector.executeCommand(uci, cmd);
                }

                @Override
                protected void done() {
                    try {
                        String positions = get();
                        processPositions(selectedPrescriptions, positions);
                    } catch (InterruptedException | ExecutionException ex) {
                        logger.log(Level.SEVERE, "Fehler beim Löschen von eRezepten: " + ex.getMessage());
                    }
                }
            };

            // If the executor rejects the worker, nothing is sent and the rejection is only
            // logged. The method still returns the empty list.
            try {
                evaClient.getSwExecutorService().execute(worker);
            } catch (RejectedExecutionException e) {
                evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
            }
        } else {
            // processPositions handles a null or empty reply itself with a dialog.
            String positions = executeWithSwingWorker(cmd, "Löschen von eRezepten",
                    "eRezepte werden gelöscht ...");

            // addAll copies the result into a mutable list, so even an EMPTY_LIST result gives the
            // caller a list it can change.
            abortedPrescriptions.addAll(processPositions(selectedPrescriptions, positions));
        }

        // In background mode this list is always empty, because the result is only processed later
        // in done().
        return abortedPrescriptions;
    }

    /**
     * Wertet die Antwort des Servers zum L\u00f6schen aus und liefert die gel\u00f6schten eRezepte.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param positions Antwort des Servers
     * @return die gel\u00f6schten eRezepte
     */
    public List<ERezept> processPositions(List<ERezept> selectedPrescriptions, String positions) {
        // On every early exit the caller gets the immutable EMPTY_LIST after a dialog has been
        // shown.
        String subtitle = "eRezepte löschen";
        List<ERezept> abortedPrescriptions = new ArrayList<>();

        if (positions == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Löschen von eRezepten: Die Antwort ist null.");

            return Collections.EMPTY_LIST;
        } else if (positions.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "Fehler beim Löschen von eRezepten: Die Antwort ist leer.");

            return Collections.EMPTY_LIST;
        } else if (!positions.startsWith("0>>>>")) {
            // eine erfolgreiche Antwort beginnt mit "0>>>>", sonst folgt nach ">>" die Fehlermeldung
            String[] positionsSplit = positions.split(">>");
            String message = positionsSplit.length > 1 ? positionsSplit[1] : positionsSplit[0];

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle,
                    "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Löschen von eRezepten: " + message, "<br>", 60) + "</html>");

            return Collections.EMPTY_LIST;
        } else {
            if (positions.length() < 5) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "Fehler beim Löschen von eRezepten: Die Antwort ist zu kurz: " + positions);

                return Collections.EMPTY_LIST;
            }
            positions = positions.substring(5);
            // The reply after the prefix has up to three "<<" parts: the 1-based positions, a
            // message, and codes separated by "^^". Example: "0>>>>2<<<<-410^^200" gives positions
            // "2", an empty message that is not shown, and codes "-410" and "200".
            String[] positionsSplit = positions.split("<<");

            // 1-basierte Positionen extrahieren
            positions = positionsSplit[0];

            // Fehler
            if (positionsSplit.length > 1 && positionsSplit[1] != null && !positionsSplit[1].isEmpty()) {
                String message = positionsSplit[1];

                EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", subtitle,
                        "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Löschen von eRezepten: " + message, "<br>", 60) + "</html>");
            }

            // http-Fehlercodes
            if (positionsSplit.length > 2 && positionsSplit[2] != null && !positionsSplit[2].isEmpty()) {
                // "^" is a regex anchor, so the "^^" separator has to be escaped for split. Code i
                // belongs to selectedPrescriptions.get(i), which is 0-based, unlike the 1-based
                // positions.
                String[] httpCodes = positionsSplit[2].split("\\^\\^");
                for (int position = 0; position < httpCodes.length; position++) {
                    // A "-410" code asks the user about that one prescription. Only the answer "2"
                    // runs callDeleteFromFallakte. The prescription still appears in the returned
                    // list only if its position is also in the position list.
                    if (httpCodes[position].equals("-410")) {
                        ERezept eRezept = selectedPrescriptions.get(position);
                        String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                                "eRezept", subtitle,
                                "<html>Das eRezept von Patient "
                                + eRezept.getPatientName() + "<br>"
                                + "über " + eRezept.getMedikamentName()
                                + " wurde bereits vom eRezept-Server gelöscht.<br>"
                                + "Soll es zu den gelöschten eRezepten verschoben werden?</html>",
                                "1", false, null);
                        if ("2".equals(answer)) {
                            // The reply follows the same "0>>>>" convention. A failure is shown or
                            // logged but does not stop the loop over the remaining codes.
                            String cmd = "W $$callDeleteFromFallakte^FORPABL(\"" +
                                    eRezept.getDbIndex() + "\",\"" +
                                    evaClient.getEIO() + "\",\"" +
                                    MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\"" +
                                    evaClient.getEvaRandomID() + "\")";
                            try {
                                String fallakteResult = connector.executeCommand(uci, cmd);
                                if (fallakteResult == null) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                            1, "eRezept", subtitle,
                                            "Fehler beim Zugriff auf die Fallakte: Die Antwort ist null.");
                                } else if (fallakteResult.isEmpty()) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                            1, "eRezept", subtitle,
                                            "Fehler beim Zugriff auf die Fallakte: Die Antwort ist leer.");
                                } else if (!fallakteResult.startsWith("0>>>>")) {
                                    String[] fallakteResultSplit = fallakteResult.split(">>");
                                    String message = fallakteResultSplit.length > 1 ? fallakteResultSplit[1] : fallakteResultSplit[0];

                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                            1, "eRezept", subtitle,
                                            "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Zugriff auf die Fallakte: " + message, "<br>", 60) + "</html>");
                                }
                            } catch (RemoteException | MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Beim Zugriff auf die Fallakte ist ein Fehler aufgetreten: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // 0-basierte Positionen extrahieren
        List<Integer> listPositions = new ArrayList<>();
        String[] positionsArray = positions.split(",");
        for (String positionString : positionsArray) {
            // Non-digit tokens are skipped. Example: "2,4" selects selectedPrescriptions.get(1)
            // and get(3).
            if (positionString.matches("\\d+")) {
                int position = Integer.parseInt(positionString) - 1;
                listPositions.add(position);
            }
        }

        for (int position : listPositions) {
            // Positions outside 1 to the list size make get throw IndexOutOfBoundsException.
            abortedPrescriptions.add(selectedPrescriptions.get(position));
        }

        return abortedPrescriptions;
    }

    /**
     * Startet auf dem Server das L\u00f6schen der ausgew\u00e4hlten eRezepte im Hintergrund.
     *
     * @param selectedPrescriptions ausgew\u00e4hlte eRezepte
     * @param workplaceId Arbeitsplatz
     * @param smcbData Daten der SMC-B
     * @param separator Trennzeichen in smcbData
     */
    public void abortPrescriptionsBackground(List<ERezept> selectedPrescriptions, 
            final String workplaceId, String smcbData, String separator) {
        StringBuilder sbIndices = new StringBuilder();

        // At least eight fields are needed here, as in abortPrescriptions.
        String[] smcbSplit = smcbData.split(separator);

        String mandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        String sds = "";
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        
        String cardHandle = cardSplit[0];

        // Liste mit den Indizes der selektierten Verschreibungen aufstellen
        for (ERezept eRezept : selectedPrescriptions) {
            long dbIndex = eRezept.getDbIndex();
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(dbIndex);
        }

        String cardVersion = "";
        if (cardSplit.length > 10) {
            cardVersion = cardSplit[10];
        }

        // Same arguments in the same order as callAbortErp in abortPrescriptions, but sent to
        // callJobAbort. The reply is not read.
        final String cmd = "W $$callJobAbort^FORPROU(\"" 
            + MumpsHelper.escapeQuotationMarks(bsnr) + "\",\""
            + MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\""
            + MumpsHelper.escapeQuotationMarks(cardHandle) + "\",\""
            + MumpsHelper.escapeQuotationMarks(mandant) + "\",\""
            + MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
            + MumpsHelper.escapeQuotationMarks(timeouts) + "\",\""
            + MumpsHelper.escapeQuotationMarks(p12File) + "\",\""
            + MumpsHelper.escapeQuotationMarks(passwort) + "\",\""
            + MumpsHelper.escapeQuotationMarks(debug) + "\",\""
            + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\""
            + evaClient.getEvaRandomID() + "\",\""
            + sbIndices.toString() + "\",\"" 
            + evaClient.getEIO() + "\",\"" 
            + sds + "\",\"" 
            + MumpsHelper.escapeQuotationMarks(cardVersion) + "\")";

        try {
            // The reply is not read. Only connector exceptions produce a warning log and a dialog.
            connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Aufruf des Löschens: " + ex.getMessage();
            logger.log(Level.WARNING, message);

            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", "eRezepte löschen",
                    "<html>Beim Löschen von eRezepten "
                    + "ist ein Fehler aufgetreten:<br><br>"
                    + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
        }
    }
}
