package de.dalredor.EVAClient.eastside.erezept;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

/**
 * Hauptklasse für die Anzeige der eRezept-Merkliste und deren Bearbeitung.
 */
public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener
{
    /** Instanz von EVAClient */
    private final EVAClient evaClient;
    
    /** ECI */
    private EVAConnector connector;
    /** UCI */
    private String uci;
    /** Logger */
    private final Logger logger;
    
    private ERezeptTableModel tableModel;
    
    private String lanr;
    private String bsnr;

    public String getSmcb(String bsnr, String workplaceId, String subtitle, String separator)
    {
        // workplaceId and bsnr are quoted so that a contained quote cannot end the string literal
        // of the command.
        String cmd = "W $$callGetSmcb^FORPAUT(\"" + quoteArgument(workplaceId) + "\",\"" + quoteArgument(bsnr) + "\")";
        
        final String result = executeWithSwingWorker(cmd, "Abfragen der SMC-B-Karten", "SMC-B-Karten werden abgerufen ...");
        
        if (result == null)
        {
            return "-1>>Fehler beim Abfragen der SMC-B-Karten: Die Antwort ist null.";
        }

        if (result.isEmpty())
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Die Antwort ist leer.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
            return "-1>>" + message;
        }
        
        // A failure answer has the form "code>>text". Only the text part is shown, for example
        // "-5>>Karte fehlt" shows "Karte fehlt". The raw answer is returned unchanged.
        if (!result.startsWith("0>>>>"))
        {
            String[] resultSplit = result.split(">>");
            String message = (resultSplit.length > 1) ? resultSplit[1] : resultSplit[0];
            
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Abfragen der SMC-B-Karten: " + message, "<br>", 60) + "</html>");
            return result;
        }
        
        //Das Präfix "0>>>>" entfernen
        String data = result.substring(5);
        String[] resultSplit = data.split(separator);

        // Six fields are needed: timeouts, sds, p12File, passwort, debug and the card list.
        if (resultSplit.length < 6)
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Die Daten zu den gefundenen Karten sind unvollständig: " + data;
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-2>>" + message;
        }

        String timeouts = resultSplit[0];
        String sds = resultSplit[1];
        String p12File = resultSplit[2];
        String passwort = resultSplit[3];
        String debug = resultSplit[4];
        String cards = resultSplit[5];

        String selectedCard;
        // Cards are separated by ">>" and their fields by "<<". Field 0 is the handle, 2 the
        // display name, 4 the PIN status and 6 the call context.
        String[] cardsSplit = cards.split(">>");
        if (cardsSplit.length > 1)
        {
            List<String> listSmcb = new ArrayList<>();
            for (String cardString : cardsSplit)
            {
                String[] cardData = cardString.split("<<");
                if (cardData.length > 6)
                {
                    String pinstatus = translatePinStatus(cardData[4]);
                    String context = cardData[6];

                    // The context fields are separated by "$&". The "$" is escaped because split
                    // takes a regular expression. Field 4 is shown as the BSNR.
                    String[] contextSplit = context.split("\\$&");
                    if (contextSplit.length > 4)
                    {
                        listSmcb.add(cardData[2] + " (" + contextSplit[4] + ") " + pinstatus);
                    }
                    else
                    {
                        listSmcb.add(cardData[2] + " (BSNR unbekannt) " + pinstatus);
                    }
                }
                else if (cardData.length > 4)
                {
                    listSmcb.add(cardData[2] + " " + translatePinStatus(cardData[4]));
                }
            }

            int selectedValue = EvaListDialog.getInstance(this.evaClient).showDialog(null, null, subtitle, "Bitte wählen Sie eine SMC-B", false, false, "Auswählen", listSmcb.size(), 1, listSmcb);

            // -1 means the user closed the selection without a choice. This returns the cancel
            // code -1000, not an error code.
            if (selectedValue == -1)
            {
                return "-1000>>Es wurde keine Karte ausgewählt";
            }

            selectedCard = cardsSplit[selectedValue];
        }
        else
        {
            //Die einzige Karte übernehmen
            selectedCard = cardsSplit[0];
        }

        String[] cardData = selectedCard.split("<<");
        if (cardData.length < 7)
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Die Daten der ausgewählten Karte sind unvollständig: " + selectedCard;
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-3>>" + message;
        }
        String cardHandle = cardData[0];
        // Without a card handle no later call can address the card, so the method stops here.
        if (cardHandle == null || cardHandle.isEmpty())
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Es wurde kein Kartenhandle gefunden.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-4>>" + message;
        }
        
        String context = cardData[6];
        if (context == null || context.isEmpty())
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Der Aufrufkontext der ausgewählten Karte wurde nicht gefunden.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-4>>" + message;
        }
        String[] contextSplit = context.split("\\$&");
        if (contextSplit.length < 2)
        {
            final String message = "Fehler beim Abfragen der SMC-B-Karten: Der Aufrufkontext der ausgewählten Karte ist unvollständig: " + context;
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            return "-4>>" + message;
        }

        String mandant = contextSplit[0];
        String clientSystem = contextSplit[1];
        String pinstatus = cardData[4];

        //Wenn die Karte nicht verifiziert ist, muss die PIN der SMC-B jetzt eingegeben werden
        if (!"VERIFIED".equals(pinstatus))
        {
            //Höchstens drei Versuche, solange die PIN noch verifizierbar ist
            for (int i = 1; i < 4; i++)
            {
                if (pinstatus != null && !"VERIFIABLE".equals(pinstatus))
                {
                    break;
                }

                String answer = EvaJnaDialog.getInstance(this.evaClient).showDialog(null, null, "eRezept", subtitle, "<html>Es muss zusätzlich die PIN <b>des Praxisausweises (SMC-B)</b> eingegeben werden.<br>Wollen Sie die PIN für die SMC-B jetzt eingeben?</html>", "1", false, null);

                // Only answer "2" continues with the PIN entry; any other answer cancels.
                if (!"2".equals(answer))
                {
                    return "-1000>>Die Eingabe der PIN wurde abgebrochen";
                }

                // The trailing "0" is sent as a fixed argument of the PIN verification.
                cmd = "W $$callVerifyPin^FORPAUT(\"" + quoteArgument(workplaceId) + "\",\""
                        + quoteArgument(selectedCard) + "\",\"" + quoteArgument(timeouts) + "\",\""
                        + quoteArgument(clientSystem) + "\",\"" + quoteArgument(sds) + "\",\"" + quoteArgument(p12File) + "\",\""
                        + quoteArgument(passwort) + "\",\"" + quoteArgument(debug) + "\",\"0\")";

                String verifyResult = executeWithSwingWorker(cmd, "Verifizieren der SMC-B-PIN", "SMC-B-PIN wird verifiziert ...");

                if (verifyResult == null)
                {
                    final String message = "Fehler bei der PIN-Verifikation: Die Antwort ist null.";
                    EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                    return "-6>>" + message;
                }

                if (verifyResult.isEmpty())
                {
                    final String message = "Fehler bei der PIN-Verifikation: Die Antwort ist leer.";
                    EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                    return "-6>>" + message;
                }

                if (!verifyResult.startsWith("0>>>>"))
                {
                    resultSplit = verifyResult.split(">>");
                    String message = "Fehler bei der PIN-Verifikation: " + ((resultSplit.length > 1) ? resultSplit[1] : resultSplit[0]);

                    EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
                    return verifyResult;
                }

                //Das Präfix "0>>>>" entfernen
                verifyResult = verifyResult.substring(5);
                EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Ergebnis der PIN-Eingabe: " + translatePinStatus(verifyResult));

                // "REJECTED" sets the status back to VERIFIABLE so that the next round asks again.
                // Every other answer ends the loop at its next check.
                if ("OK".equals(verifyResult))
                {
                    pinstatus = "VERIFIED";
                }
                else if ("REJECTED".equals(verifyResult))
                {
                    pinstatus = "VERIFIABLE";
                }
                else
                {
                    //weitere Abbruchgründe
                    pinstatus = verifyResult;
                }
            }

            // The user is only informed here. The method still returns the card with its failed
            // status.
            if (!"VERIFIED".equals(pinstatus))
            {
                EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "PIN-Eingabe war nicht erfolgreich: " + translatePinStatus(pinstatus));
            }

            //Geänderten PIN-Status in die Kartendaten zurückschreiben
            cardData[4] = pinstatus;
            StringBuilder sbCard = new StringBuilder();
            for (String cardPiece : cardData)
            {
                sbCard.append(cardPiece).append("<<");
            }
            selectedCard = sbCard.toString();
        }

        // The result has eight separator-joined fields (mandant, clientSystem, timeouts, sds,
        // p12File, passwort, debug, card), and createPrescriptions reads them back by these
        // positions. It carries the "0>>>>" prefix even when the PIN could not be verified, so
        // field 4 of the card holds the final PIN status.
        return "0>>>>" + mandant + separator + clientSystem + separator + timeouts + separator + sds + separator + p12File + separator + passwort + separator + debug + separator + selectedCard;
    }
    
    /** Verdoppelt Anführungszeichen, damit der Wert innerhalb eines M-String-Literals steht. */
    private static String quoteArgument(Object value)
    {
        // String.valueOf turns a null argument into the text "null" rather than an empty string.
        return String.valueOf(value).replace("\"", "\"\"");
    }
    
    public String translatePinStatus(String pinstatus)
    {
        if (pinstatus == null)
        {
            return "";
        }

        String pinStatusTranslated;
        if ("OK".equals(pinstatus))
        {
            pinStatusTranslated = "Ok";
        }
        else if ("VERIFIED".equals(pinstatus))
        {
            pinStatusTranslated = "Ok";
        }
        else if ("VERIFIABLE".equals(pinstatus))
        {
            pinStatusTranslated = "PIN-Eingabe erforderlich";
        }
        else if ("BLOCKED".equals(pinstatus))
        {
            pinStatusTranslated = "Karte ist gesperrt";
        }
        else if ("NOWBLOCKED".equals(pinstatus))
        {
            pinStatusTranslated = "Karte ist jetzt gesperrt";
        }
        else if ("WASBLOCKED".equals(pinstatus))
        {
            pinStatusTranslated = "Karte war bereits gesperrt";
        }
        else if ("REJECTED".equals(pinstatus))
        {
            pinStatusTranslated = "PIN war falsch, Neueingabe";
        }
        else
        {
            pinStatusTranslated = pinstatus;
        }
        return pinStatusTranslated;
    }
    
    public String executeWithSwingWorker(String cmd, String description, String progressDialogDescription)
    {
        SwingWorker worker = new SwingWorker<String, Void>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                return connector.executeCommand(uci, cmd);
            }

            @Override
            protected void done()
            {
                // retVal stays null after a cancellation or a failed command. Callers therefore
                // see null and handle it as "Die Antwort ist null".
                String retVal = null;
                String errorMessage = null;

                try
                {
                    retVal = get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    logger.log(Level.FINE, "Abbruch beim " + description);
                }
                catch (ExecutionException ex)
                {
                    logger.log(Level.WARNING, "Fehler beim " + description + ": " + ex.getMessage());
                    errorMessage = ex.getMessage();
                }
                finally
                {
                    firePropertyChange("PROGRESS", null, 100);
                    firePropertyChange("RESULT", null, retVal);

                    if (errorMessage != null)
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 1, "eRezept", description, "<html>Beim " + description + " ist ein Fehler aufgetreten:<br><br>" + PluginUtilities.formatWithTextWith(errorMessage, "<br>", 60) + "</html>");
                    }
                }
            }
        };

        ProgressDialog progressDialog = new ProgressDialog(this.evaClient, worker, evaClient.getMainPanel(), null, true, Collections.emptyList(), true, "eRezept", description, progressDialogDescription);

        worker.firePropertyChange("INDETERMINATE", null, true);

        this.tableModel.fireTableDataChanged();
        // The command runs in the background while the progress dialog is open. The value handed
        // back is whatever showDialog returns.
        return (String) progressDialog.showDialog();
    }
    
    /** Methode, die die übergebenen Merkliste-Einträge in eRezepte umwandelt.
     * 
     * @param prescriptionsToBeCreated Merkliste-Einträge, aus denen eRezepte erstellt werden sollen
     * @param workplaceId Workplace-ID
     * @param smcbData Daten der SMC-B-Karte, u.a. mit Mandant und Clientsystem des Aufrufkontexts
     * @param separator Zeichenkette, die verwendet wird, um die Daten der SMC-B-Karte aufzusplitten
     * @return die erfolgreich erstellten eRezepte
     */
    public List<ERezept> createPrescriptions(List<ERezept> prescriptionsToBeCreated, String workplaceId, String smcbData, String separator)
    {
        if (prescriptionsToBeCreated.isEmpty())
        {
            // Collections.EMPTY_LIST cannot be modified, so callers must not add to the returned
            // list on these paths.
            return Collections.EMPTY_LIST;
        }
        
        List<ERezept> createdPrescriptions = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        final String subtitle = "Erstellen von eRezepten";
        
        // split treats separator as a regular expression, so a separator with metacharacters must
        // be passed in escaped form. The same applies in getSmcb.
        String[] smcbSplit = smcbData.split(separator);

        // Eight fields are expected, as produced by getSmcb.
        if (smcbSplit.length < 8)
        {
            final String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Daten zu den gefundenen Karten sind unvollständig.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
            return Collections.EMPTY_LIST;
        }

        String mandant = smcbSplit[0];
        String clientSystem = smcbSplit[1];
        String timeouts = smcbSplit[2];
        // Field 3 of smcbData is not read. An empty sds is passed to the command instead.
        String sds = "";
        
        String p12File = smcbSplit[4];
        String passwort = smcbSplit[5];
        String debug = smcbSplit[6];
        String card = smcbSplit[7];
        String[] cardSplit = card.split("<<");
        String cardHandle = cardSplit[0];
        String cardVersion;
        if (cardHandle == null || cardHandle.isEmpty())
        {
            final String message = "Fehler bei der Abfrage der Authentisierungsdaten: Das Kartenhandle wurde nicht gefunden.";
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
            return Collections.EMPTY_LIST;
        }
        // The card version is optional. Cards with fewer than eleven fields send an empty version.
        if (cardSplit.length > 10)
        {
            cardVersion = cardSplit[10];
        }
        else
        {
            cardVersion = "";
        }
        
        for (ERezept eRezept : prescriptionsToBeCreated)
        {
            // The database indices go comma-separated and in list order. The answer refers back to
            // this order by position.
            if (sbIndices.length() > 0) sbIndices.append(",");
            sbIndices.append(eRezept.getDbIndex());
        }
                
        String cmd = "W $$callCreateErp^FORPROU(\"" + quoteArgument(this.bsnr) + "\",\"" + quoteArgument(this.lanr) + "\",\"" + quoteArgument(workplaceId) + "\",\"" + quoteArgument(cardHandle) + "\",\"" 
                + quoteArgument(mandant) + "\",\"" + quoteArgument(clientSystem) + "\",\"" + quoteArgument(timeouts) + "\",\"" + quoteArgument(p12File) + "\",\"" + quoteArgument(passwort) + "\",\"" + quoteArgument(debug) + "\",\"" 
                + quoteArgument(sbIndices.toString()) + "\",\"" + quoteArgument(evaClient.getDokumentationsKuerzel()) + "\",\"" + quoteArgument(sds) + "\",\"" + quoteArgument(cardVersion) + "\")";
        
        String positions = executeWithSwingWorker(cmd, "Erstellen von eRezepten", "eRezepte werden erstellt ...");
        
        if (positions == null)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Fehler beim Erstellen von eRezepten: Die Antwort ist null.");
            return Collections.EMPTY_LIST;
        }
        
        if (positions.isEmpty())
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Fehler beim Erstellen von eRezepten: Die Antwort ist leer.");
            return Collections.EMPTY_LIST;
        }
        
        if (!positions.startsWith("0>>>>"))
        {
            String[] positionsSplit = positions.split(">>");
            String message = (positionsSplit.length > 1 ? positionsSplit[1] : positionsSplit[0]);
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "<html>" + PluginUtilities.formatWithTextWith("Fehler beim Erstellen von eRezepten: " + message, "<br>", 60) + "</html>");
            return Collections.EMPTY_LIST;
        }
        
        if (positions.length() < 5)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Fehler beim Erstellen von eRezepten: Die Antwort ist zu kurz: " + positions);
        }
        
        //Das Prefix "0>>>>" entfernen
        positions = positions.substring(5);
        
        List<Integer> listPositions = new ArrayList<>();        
        String[] positionsArray = positions.split(",");
        
        for (String positionString : positionsArray)
        {
            // Pieces that are not plain digits, such as empty or signed ones, are skipped rather
            // than rejected.
            if (positionString.matches("\\d+"))
            {
                //Nur, wenn ein gültiger Index vorliegt ...
                int position = Integer.parseInt(positionString) - 1;
                listPositions.add(position);
            }
        }
        
        for (int position : listPositions)
        {
            // get throws if a returned position lies outside 1..size of the list.
            createdPrescriptions.add(prescriptionsToBeCreated.get(position));
        }
        
        return createdPrescriptions;
        
    }
    
    /** Methode, um die übergebenen eRezepte mit dem ausgewählten HBA zu signieren.
     * 
     * @param unsignedPrescriptions die zu signierenden eRezepte
     * @param choice Ergebnis der HBA-Auswahl
     * @return die signierten eRezepte
     */
    public List<ERezept> signPrescriptions(List<ERezept> unsignedPrescriptions, String choice)
    {
        if (choice == null)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.");
            return Collections.EMPTY_LIST;
        }
        // "-" from the HBA selection means no eHBA was found. An empty choice below is a silent
        // cancel without a dialog.
        if (choice.equals("-"))
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
            return Collections.emptyList();
        }
        if (choice.isEmpty())
        {
            return Collections.emptyList();
        }
        
        // The limit of 4 keeps any further "&" inside the card part. Field 0 selects the mode,
        // field 1 is the user ID for the comfort signature and field 3 is the HBA card.
        String[] choiceSplit = choice.split("&", 4);
        if (choiceSplit.length < 4)
        {
            EvaOkDialog.getInstance(this.evaClient).showDialog(null, null, 1, "eRezept", "eRezepte signieren", "Die Signatur wird abgebrochen, da die Karteninformationen unvollständig sind.");
            return Collections.emptyList();
        }
        
        String hbaCard = choiceSplit[3];
        
        SwingWorker signWorker = new SwingWorker<List<ERezept>, Void>()
        {
            @Override
            protected List<ERezept> doInBackground() throws Exception
            {
                if (choiceSplit[0].equals("einzel") && (choiceSplit.length >= 4))
                {
                    return signPrescriptionsSingle(hbaCard, unsignedPrescriptions);
                }
                else if (choiceSplit[0].equals("komfort") && (choiceSplit.length >= 2))
                {
                    String userID = choiceSplit[1];
                    return signWithComfortSignature(userID, unsignedPrescriptions);
                }
                else
                {
                    String message = "Die Auswahl des HBA ist ungültig";
                    logger.log(Level.WARNING, message);
                    // An exception thrown here reaches done() wrapped in an ExecutionException.
                    // Its message is shown in the error dialog.
                    throw new Exception(message);
                }
            }

            @Override
            protected void done()
            {
                // Unlike executeWithSwingWorker, RESULT is published as an empty list, never null,
                // after a cancellation or an error.
                List<ERezept> retVal = new ArrayList<>();
                String errorMessage = null;

                try
                {
                    retVal = get();
                }
                catch (InterruptedException | CancellationException ex)
                {
                    logger.log(Level.FINE, "Abbruch bei der Signatur von eRezepten");
                }
                catch (ExecutionException ex)
                {
                    logger.log(Level.WARNING, "Fehler bei der Signatur von eRezepten: " + ex.getMessage());
                    errorMessage = ex.getMessage();
                }
                finally
                {
                    firePropertyChange("PROGRESS", null, 100);
                    firePropertyChange("RESULT", null, retVal);

                    if (errorMessage != null)
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 1, "eRezept", "eRezepte signieren", "<html>Beim Signieren von eRezepten ist ein Fehler aufgetreten:<br><br>" + PluginUtilities.formatWithTextWith(errorMessage, "<br>", 60) + "</html>");
                    }
                }
            }
        };

        // The progress text distinguishes one prescription from several.
        ProgressDialog signDialog = new ProgressDialog(this.evaClient, signWorker, evaClient.getMainPanel(), null, true, Collections.emptyList(), true, "eRezept", "Dokumente signieren", unsignedPrescriptions.size() > 1 ? (unsignedPrescriptions.size() + " eRezepte werden signiert...") : "Ein eRezept wird signiert...");

        signWorker.firePropertyChange("INDETERMINATE", null, true);

        return (List<ERezept>) signDialog.showDialog();
    }
}
