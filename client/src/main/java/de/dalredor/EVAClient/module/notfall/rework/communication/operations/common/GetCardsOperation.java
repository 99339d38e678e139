/*
 * Reads the cards visible at a workplace through a MUMPS call and returns them as a list of
 * CardModel objects in the message payload. doOperation first picks the context label and the
 * workplace value. It then builds a SwingWorker whose background step runs the call, checks the
 * "0>>>>" success prefix, and splits the rest into cards and fields. The worker writes either an
 * error or the card list into the shared Message. The worker is handed to a modal
 * NonClosableProgressDialog, and the message is returned after showDialog returns. The Message,
 * context and workplace persist between calls and are overwritten by each run.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.common;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardModel;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.CommunicationOperationService;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Operation;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.NonClosableProgressDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class GetCardsOperation implements Operation {
    private final EVAClientInterface evaClient;
    private final Message message;
    /**
     * Set by doOperation and read inside the worker for the log texts and the MUMPS call argument.
     */
    private String context = "";
    private String workplace = "";

    public GetCardsOperation(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.message = new Message(evaClient);
    }

    @Override
    public Message doOperation(String plugin) {
        if ("Notfalldatenmanagement".equals(plugin)) {
            context = "NFDM";
            // NFDM always uses EIO as the workplace. eMP uses the KOPS parameter and falls back to
            // EIO when it is empty or cannot be read; a failed read is logged as INFO.
            workplace = String.valueOf(evaClient.getEIO());
        } else {
            try {
                context = "eMP";
                String kopsParam = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        "W $G(^PRM(\"TI\",\"EMP\",\"KOPS\"))");
                if (kopsParam != null && !kopsParam.isEmpty()) {
                    workplace = kopsParam;
                } else {
                    workplace = String.valueOf(evaClient.getEIO());
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                TILog.getInstance().writeToLog("INFO", "Fehler beim Auslesen des KoPS-Parameters", ex.getMessage(), true, "eMP");
                workplace = String.valueOf(evaClient.getEIO());
            }
        }

        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Failure is preset so every early return leaves an error; setPayload clears it
                // once the card list is built.
                message.setError(true);
                String resultString;
                try {
                    resultString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                            MumpsHelper.buildMumpsCall("W $$callGetCards^TINFDM2", new Object[]{workplace, "", "", "", ""}));
                } catch (MumpsExecuteException | RemoteException e) {
                    message.setLogText("Holen der Karten-Informationen nicht möglich (" + context + ")");
                    message.setErrorText("Holen der Karten-Informationen nicht möglich");
                    return null;
                }

                if (resultString == null) {
                    message.setLogText("Holen der Karten-Informationen nicht möglich (" + context + ")");
                    message.setErrorText("Holen der Karten-Informationen nicht möglich");
                    return null;
                }
                if (resultString.isEmpty()) {
                    message.setLogText("Holen der Karten-Informationen nicht möglich (" + context + ")");
                    message.setErrorText("Holen der Karten-Informationen nicht möglich");
                    return null;
                }
                // A failing result such as "5>>text" logs "Fehler-Code 5 text", while the dialog
                // shows the whole raw string wrapped in HTML.
                if (!resultString.startsWith("0>>>>")) {
                    String[] errorMessage = resultString.split(">>");
                    message.setLogText("Fehler-Code " + errorMessage[0] + " " + errorMessage[1]);
                    message.setErrorText("<html>Holen der Karten-Informationen nicht möglich: " + resultString + "</html>");
                    return null;
                }
                // After the prefix is removed, cards are separated by ">>" and each card's fields
                // by "<<".
                resultString = resultString.replace("0>>>>", "");

                ArrayList<CardModel> cards = new ArrayList<>();
                String[] cardStrings = resultString.split(">>");
                // Nothing after the success prefix is reported as an error, not as an empty list.
                if (resultString.isEmpty()) {
                    message.setLogText("Es wurden keine Karten gefunden (" + context + ")");
                    message.setErrorText("Es wurden keine Karten gefunden");
                    return null;
                }
                for (String cardString : cardStrings) {
                    // Field 1 holds the card type; fields 0, 2 and 6 (cut at the first "$&") feed
                    // the CardModel constructor, field 3 keys the terminal name lookup, field 4 is
                    // the PIN status and field 7 the insurant ID.
                    String[] cardData = cardString.split("<<");
                    evaClient.getLogger().log(Level.FINE, "Karte gefunden: " + cardData[1]);
                    switch (cardData[1]) {
                        case "EGK":
                            String terminalString = null;
                            try {
                                terminalString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                                        "W $G(^PRM(\"TI\",\"CTID\",\"" + cardData[3] + "\"))");
                            } catch (RemoteException | MumpsExecuteException e) {
                                TILog.getInstance().writeToLog("INFO", "Fehler beim Auslesen der Terminal-Namen", e.getMessage(), true);
                            }
                            // A failed or empty lookup leaves "unbekannt" and the card is still
                            // added; otherwise only the text before the first "$&" is used.
                            String terminalName = "unbekannt";
                            if (terminalString != null && !terminalString.isEmpty()) {
                                terminalName = terminalString.split("\\$&")[0];
                            }
                            CardModel egk = new CardModel(cardData[2], cardData[6].split("\\$&")[0],
                                    cardData[0], "EGK");
                            egk.setTerminalName(terminalName);
                            egk.setInsurantID(cardData[7]);
                            cards.add(egk);
                            break;
                        case "SMC-B":
                            CardModel smcb = new CardModel(cardData[2], cardData[6].split("\\$&")[0], cardData[0], "SMC-B");
                            // For SMC-B the terminal name slot holds the readable PIN status text,
                            // while the raw status code is stored separately.
                            smcb.setTerminalName(CommunicationOperationService.getInstance().getPinStatusText(cardData[4]));
                            smcb.setPinStatus(cardData[4]);
                            cards.add(smcb);
                            break;
                        // SMC-KT and any unlisted type add nothing, so the list can be empty and
                        // still count as success.
                        case "SMC-KT":
                            break;
                    }
                }
                message.setPayload(cards);
                return null;
            }

            @Override
            protected void done() {
                // Notifies listeners on the worker with a "RESULT" property change once
                // doInBackground has ended, whichever path it took.
                firePropertyChange("RESULT", null, null);
            }
        };

        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient, swingWorker,
                null, null, false, null, true,
                "Bitte warten ...", "", "Hole Karten-Informationen");

        // The worker fills in the same message object that is returned after this call.
        progressDialog.setModal(true);
        progressDialog.showDialog();

        return message;
    }
}
