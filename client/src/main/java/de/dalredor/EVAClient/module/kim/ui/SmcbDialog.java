/*
 * Lets the user pick one SMC-B card and, if needed, verify its PIN, by running M commands on the
 * server and parsing their delimited answers. getSmcbKIM builds the card query and runs it through
 * executeWithSwingWorker, which shows a progress dialog while the command runs in the background.
 * processResult then parses the answer, shows a list dialog when more than one card is found, and
 * loops over PIN verification calls. Every outcome is returned as a string of the form
 * "code>>text": "0>>>>" followed by the chosen card's data on success, or a negative code with a
 * message.
 */
package de.dalredor.EVAClient.module.kim.ui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Sorgt in einem Plugin für die Anzeige eines Dialoges mit der Auswahl der aktuellen SMC-B
 */

public class SmcbDialog 
{
    /**
     * Set only by the constructor; uci is passed with every command to
     * evaConnector.executeCommand, and the logger receives the background worker's cancel and
     * error messages.
     */
    private EVAClientInterface evaClient;
    private EVAConnector       evaConnector;
    private String             uci;
    private Logger             logger;

    /**
     * Konstruktor
     */
    public SmcbDialog(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger)
    {
        super();
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.logger = logger;
    }


    /**
     * Fragt die SMC-B-Karten ab und lässt den Nutzer eine Karte auswählen
     */
    public String getSmcbKIM(String mandantId, String workplaceId, String accountId)
    {
        String title = KIM.pluginName;
        String subtitle = "Abfrage der SMC-B-Karten";
        String separator = ";;";
        // The three IDs and the separator are quoted into M string literals, so the server returns
        // the card data split by ";;", which processResult splits again.
        String cmd = "W $$getSmcbKIM^KIMUTIL(\"" + quote(mandantId) + "\",\""
                + quote(workplaceId) + "\",\"" + quote(accountId) + "\",\"" + separator + "\")";
        String result = executeWithSwingWorker(cmd, "Abfragen der SMC-B-Karten",
                "SMC-B-Karten werden abgerufen ...");
        return processResult(result, title, subtitle, separator);
    }

    // Verdoppelt Anführungszeichen, damit der Wert im M-Stringliteral bleibt
    private static String quote(String value)
    {
        // String.valueOf turns a null argument into the text "null" instead of failing; for
        // example a"b becomes a""b.
        return String.valueOf(value).replace("\"", "\"\"");
    }


    /**
     * Returns an unchanged server error when the answer does not start with "0>>>>"; its own error
     * codes are -1, -2, -3, -4 and -6, and -1000 when the user cancels a dialog.
     */
    public String processResult(String result, String title, String subtitle, String separator)
    {
        if (result == null)
        {
            return "-1>>Fehler beim Abfragen der SMC-B-Karten: Die Antwort ist null.";
        }
        else if (result.isEmpty())
        {
            return "-1>>Fehler beim Abfragen der SMC-B-Karten: Die Antwort ist leer.";
        }
        else if (!result.startsWith("0>>>>"))
        {
            return result;
        }
        else
        {
            // Removes the five characters of the "0>>>>" prefix, leaving tls, p12 file, sds and
            // cards joined by the separator.
            result = result.substring(5);
            String [] resultSplit = result.split(separator);
            if (resultSplit.length < 4)
            {
                String message = "Fehler beim Abfragen der SMC-B-Karten: Die Daten zu den gefundenen Karten sind unvollständig: " + result;
                return "-2>>" + message;
            }
            String tls = resultSplit[0];
            String p12File = resultSplit[1];
            String sds = resultSplit[2];
            String cards = resultSplit[3];
            // Cards are separated by ">>" and each card's fields by "<<": field 0 is the handle, 2
            // is the display name, 4 is the PIN status and 6 is a context split by "$&".
            String [] cardsSplit = cards.split(">>");
            String card;
            // If only one card is present, it is taken without asking; an empty card text also
            // lands here and later fails the field count with -3.
            if (cardsSplit.length > 1)
            {
                List<String> listSmcb = new ArrayList<>();
                List<String> listCards = new ArrayList<>();
                for (String cardString : cardsSplit)
                {
                    String [] cardData = cardString.split("<<");
                    // Only cards with at least five fields get an entry in either list, so
                    // listCards and listSmcb keep the same order and length.
                    if (cardData.length > 4)
                    {
                        listCards.add(cardString);
                    }
                    if (cardData.length > 6)
                    {
                        String pinstatus = translatePinStatus(cardData[4]);
                        String context = cardData[6];
                        String [] contextSplit = context.split("\\$&");
                        if (contextSplit.length > 4)
                        {
                            // For example "H<<a<<Praxis<<b<<VERIFIABLE<<c<<k0$&k1$&k2$&k3$&B1" is
                            // shown as "Praxis (B1) PIN-Eingabe erforderlich".
                            listSmcb.add(cardData[2]+" ("+contextSplit[4]+") "+pinstatus);
                        }
                        else
                        {
                            listSmcb.add(cardData[2]+" (BSNR unbekannt) "+pinstatus);
                        }
                    }
                    else if (cardData.length > 4)
                    {
                        listSmcb.add(cardData[2]+" "+translatePinStatus(cardData[4]));
                    }
                }
                int selectedValue = EvaListDialog.getInstance(evaClient)
                        .showDialog(null,
                                    null,
                                    subtitle,
                                    "Bitte wählen Sie eine SMC-B",
                                    false,
                                    false,
                                    "Auswählen",
                                    listSmcb.size(),
                                    1,
                                    listSmcb);
                // -1 from the list dialog means no entry was chosen.
                if (selectedValue == -1)
                {
                    return "-1000>>Es wurde keine Karte ausgewählt";
                }
                // The chosen index is applied to listCards, which holds the cards in the same
                // order as their list entries.
                card = listCards.get(selectedValue);
            }
            else
            {
                card = cardsSplit[0];
            }
            String [] cardData = card.split("<<");
            // Seven fields are needed because the handle (0), PIN status (4) and context (6) are
            // read below.
            if (cardData.length < 7)
            {
                String message = "Fehler beim Abfragen der SMC-B-Karten: Die Daten der ausgewählten Karte sind unvollständig: " + card;
                EvaOkDialog.getInstance(evaClient)
                .showDialog(null, null, 1, title, subtitle, "<html>"+PluginUtilities.formatWithTextWith(message, "<br>", 60)+"</html>");
                return "-3>>" + message;
            }
            String cardHandle = cardData[0];
            if (cardHandle == null || cardHandle.isEmpty())
            {
                String message = "Fehler beim Abfragen der SMC-B-Karten: Es wurde kein Kartenhandle gefunden.";
                EvaOkDialog.getInstance(evaClient)
                .showDialog(null, null, 1, title, subtitle, "<html>"+PluginUtilities.formatWithTextWith(message, "<br>", 60)+"</html>");
                return "-4>>" + message;
            }
            String context = cardData[6];
            if (context == null || context.isEmpty())
            {
                String message = "Fehler beim Abfragen der SMC-B-Karten: Der Aufrufkontext der ausgewählten Karte wurde nicht gefunden.";
                EvaOkDialog.getInstance(evaClient)
                .showDialog(null, null, 1, title, subtitle, "<html>"+PluginUtilities.formatWithTextWith(message, "<br>", 60)+"</html>");
                return "-4>>" + message;
            }
            String [] contextSplit = context.split("\\$&");
            // The context must have at least two "$&" parts; for the selected card, fewer is
            // reported as -4.
            if (contextSplit.length < 2)
            {
                String message = "Fehler beim Abfragen der SMC-B-Karten: Der Aufrufkontext der ausgewählten Karte ist unvollständig: " + context;
                EvaOkDialog.getInstance(evaClient)
                .showDialog(null, null, 1, title, subtitle, "<html>"+PluginUtilities.formatWithTextWith(message, "<br>", 60)+"</html>");
                return "-4>>" + message;
            }
            // PIN der Smc-b abfragen
            String pinstatus = cardData[4];
            // A card that is already VERIFIED skips the PIN step and is returned in the exact form
            // the server sent.
            if(!"VERIFIED".equals(pinstatus))
            {
                // Runs at most three rounds and only while the status is null or VERIFIABLE; any
                // other status, such as BLOCKED, skips or ends the loop and is returned in the
                // rebuilt card.
                for (int i = 1; i < 4 && (pinstatus == null || "VERIFIABLE".equals(pinstatus)); i++)
                {
                    String answer = EvaJnaDialog.getInstance(evaClient)
                    .showDialog(null, null,
                            title, subtitle,
                            "<html>Es muss zusätzlich die PIN <b>des Praxisausweises (SMC-B)</b> eingegeben werden.<br>Wollen Sie die PIN für die SMC-B jetzt eingeben?</html>",
                            "1", false, null);
                    // Only the answer "2" continues to PIN entry; any other answer, null included,
                    // aborts with -1000.
                    if (!("2").equals(answer))
                    {
                        return "-1000>>Die Eingabe der PIN wurde abgebrochen";
                    }
                    // Sends the full selected card string together with tls, p12 file and sds so
                    // the server can verify the PIN on that card.
                    String cmd = "W $$callVerifyPin^KIMUTIL(\"" + quote(tls) + "\",\""
                        + quote(p12File) + "\",\"" + quote(sds) + "\",\"" + quote(card) + "\")";
                    String verifyResult = executeWithSwingWorker(cmd, "Verifizieren der SMC-B-PIN",
                            "SMC-B-PIN wird verifiziert ...");
                    if (verifyResult == null)
                    {
                        String message = "Fehler bei der PIN-Verifikation: Die Antwort ist null.";
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, title, subtitle, message);
                        return "-6>>" + message;
                    }
                    else if (verifyResult.isEmpty())
                    {
                        String message = "Fehler bei der PIN-Verifikation: Die Antwort ist leer.";
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, title, subtitle, message);
                        return "-6>>" + message;
                    }
                    else if (!verifyResult.startsWith("0>>>>"))
                    {
                        // Shows only the text after the first ">>" when present; for example
                        // "-5>>Karte fehlt" displays "Karte fehlt", and the raw answer is
                        // returned.
                        resultSplit = verifyResult.split(">>");
                        String message = "Fehler bei der PIN-Verifikation: " + (resultSplit.length > 1 ? resultSplit[1] : resultSplit[0]);
                        EvaOkDialog.getInstance(evaClient)
                        .showDialog(null, null, 1, title, subtitle, "<html>"+PluginUtilities.formatWithTextWith(message, "<br>", 60)+"</html>");
                        return verifyResult;
                    }
                    else
                    {
                        verifyResult = verifyResult.substring(5);
                        // OK maps to VERIFIED, which ends the loop; REJECTED maps to VERIFIABLE,
                        // which allows another round; other answers are kept and end the loop.
                        if("OK".equals(verifyResult))
                        {
                            pinstatus = "VERIFIED";
                        }
                        else if ("REJECTED".equals(verifyResult))
                        {
                            pinstatus = "VERIFIABLE";
                        }
                        else
                        {
                            pinstatus = verifyResult;
                        }
                        if(!"VERIFIED".equals(pinstatus))
                        {
                            EvaOkDialog.getInstance(evaClient)
                            .showDialog(null, null, 1, title, subtitle,
                                 "PIN-Eingabe war nicht erfolgreich: " + translatePinStatus(pinstatus));
                        }
                    }
                }
                // Writes the last status into field 4 and joins the fields again with "<<"; each
                // piece gets a trailing "<<", which String.split drops again when the card is
                // parsed.
                cardData[4] = pinstatus;
                StringBuilder sbCard = new StringBuilder();
                for(String cardPiece : cardData)
                {
                    sbCard.append(cardPiece).append("<<");
                }
                card = sbCard.toString();
            }
            // The success answer keeps the same layout as the server answer, but holds only the
            // chosen card.
            return "0>>>>" + tls + separator + p12File + separator + sds + separator + card;
        }
    }

    /**
     * Maps the server's PIN status codes to German display texts; null gives an empty string and
     * unknown codes are returned unchanged.
     */
    public String translatePinStatus(String pinstatus)
    {
        if (pinstatus == null)
            return "";
        else if ("OK".equals(pinstatus))
            return "Ok";
        else if ("VERIFIED".equals(pinstatus))
            return "Ok";
        else if ("VERIFIABLE".equals(pinstatus))
            return "PIN-Eingabe erforderlich";
        else if ("BLOCKED".equals(pinstatus))
            return "Karte ist gesperrt";
        else if ("NOWBLOCKED".equals(pinstatus))
            return "Karte ist jetzt gesperrt";
        else if("WASBLOCKED".equals(pinstatus))
            return "Karte war bereits gesperrt";
        else if ("REJECTED".equals(pinstatus))
            return "PIN war falsch, Neueingabe";
        else
            return pinstatus;
    }

    /**
     * Returns whatever progressDialog.showDialog returns, cast to String, while the command runs
     * on the worker thread rather than the Swing event thread.
     */
    public String executeWithSwingWorker(String cmd, String description, String progressDialogDescription)
    {
        // SwingWorker und ProgressDialog starten
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception
            {
                // Runs on the background thread; an exception here reaches done() as an
                // ExecutionException.
                return evaConnector.executeCommand(uci, cmd);
            }

            @Override
            protected void done()
            {
                String retVal = null;
                String errorMessage = null;
                try
                {
                    // get() returns the command result or rethrows the background failure; on
                    // cancel or interrupt, retVal stays null.
                    retVal = get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    logger.log(Level.FINE, "Abbruch beim " + description);
                    return;
                }
                catch (ExecutionException ex)
                {
                    logger.log(Level.WARNING, "Fehler beim " + description + ": " + ex.getMessage());
                    errorMessage = ex.getMessage();
                    // The return still runs the finally block, so errorMessage is already set when
                    // the error dialog check runs there.
                    return;
                }
                finally
                {
                    // Fires in every case, including cancel and error, so listeners of the worker
                    // always get progress 100 and a RESULT value, which is null when no result was
                    // produced.
                    firePropertyChange("PROGRESS", null, 100);
                    firePropertyChange("RESULT", null, retVal);
                    if (errorMessage != null)
                    {
                        EvaOkDialog.getInstance(evaClient)
                            .showDialog(evaClient.getMainPanel(), null, 1, KIM.pluginName, description,
                                    "<html>Beim " + description + " ist ein Fehler aufgetreten:<br><br>" +
                                    PluginUtilities.formatWithTextWith(errorMessage, "<br>", 60)+ "</html>");
                    }
                }
            }
        };
        ProgressDialog progressDialog = new ProgressDialog(evaClient, worker,
                evaClient.getMainPanel(), null, true, Collections.emptyList(), true,
                KIM.pluginName, description, progressDialogDescription);
        // Switches the progress display to indeterminate before the dialog opens, since the
        // command gives no intermediate progress.
        worker.firePropertyChange("INDETERMINATE", null, true);
        return (String) progressDialog.showDialog();
    }

}
