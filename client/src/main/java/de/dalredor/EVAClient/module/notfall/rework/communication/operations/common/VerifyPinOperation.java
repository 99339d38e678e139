/*
 * Asks a MUMPS backend to verify a card's PIN while a modal progress dialog tells the user to
 * enter the SMC-B password at the card terminal. The caller sets the card with setCard and then
 * calls doOperation. doOperation picks a context label from the plugin name and starts a
 * SwingWorker. The worker first fetches the connector IP, then calls the PIN verification routine
 * with the card data, and writes error texts or the returned status into a shared Message, which
 * doOperation returns after the dialog. The worker reads the card fields without a null check, so
 * setCard must come first.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.common;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardModel;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Operation;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.NonClosableProgressDialog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

import javax.swing.SwingWorker;

public class VerifyPinOperation implements Operation {

    private final EVAClientInterface evaClient;
    private final Message message;
    /**
     * Set again on every doOperation call and used only in log texts, so a log entry shows which
     * module the failure belongs to.
     */
    private String context;
    private CardModel card;

    public VerifyPinOperation(EVAClientInterface evaClient){
        this.evaClient = evaClient;
        // One Message is created per operation object, so every call of doOperation writes into
        // and returns this same instance.
        message = new Message(evaClient);
    }

    public void setCard(CardModel card) {
        this.card = card;
    }

    @Override
    public Message doOperation(String plugin) {
        // Any other plugin name, including null, selects "eMP", because equals on the literal
        // returns false for null.
        if ("Notfalldatenmanagement".equals(plugin)) {
            context = "NFDM";
        } else {
            context = "eMP";
        }

        SwingWorker swingWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The message is flagged as an error before any step runs, so each early return
                // below leaves it marked failed, with only the texts set so far.
                message.setError(true);

                String konnektorIP = null;
                try {
                    // A thrown remote or MUMPS error, a null reply and an empty reply are treated
                    // alike: each ends the worker with the same log and error texts before the
                    // card is contacted.
                    konnektorIP = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        MumpsHelper.buildMumpsCall("W $$getKonnektorIP^TIVER05", new Object[]{evaClient.getEIO()}));
                } catch (MumpsExecuteException | RemoteException e) {
                    message.setLogText("Fehler beim Holen der Konnektor-IP (" + context + ")");
                    message.setErrorText("Fehler beim Holen der Konnektor-IP");
                    return null;
                }
                if (konnektorIP == null) {
                    message.setLogText("Fehler beim Holen der Konnektor-IP (" + context + ")");
                    message.setErrorText("Fehler beim Holen der Konnektor-IP");
                    return null;
                }
                if (konnektorIP.isEmpty()) {
                    message.setLogText("Fehler beim Holen der Konnektor-IP (" + context + ")");
                    message.setErrorText("Fehler beim Holen der Konnektor-IP");
                    return null;
                }

                // Joins the card fields with "<<" after each one. For example, handle "h1", type
                // "SMC-B" and owner "o" give "h1<<SMC-B<<o<<". A null field appears as the text
                // "null".
                String cardString = card.getCardHandle() + "<<" + card.getCardType() + "<<"
                    + card.getOwner() + "<<";

                String resultString = null;
                try {
                    // Sends the card's mandant ID, getEIO() and the joined card string, in that
                    // order, as the routine's arguments.
                    resultString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                            MumpsHelper.buildMumpsCall("W $$callPINVERY^NFDM",
                                    new Object[]{card.getMandantID(), evaClient.getEIO(), cardString}));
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

                // When the reply lacks the marker "0>>>>", the whole reply becomes the log text
                // and the error text is set. The worker does not return here, so the payload below
                // is still set.
                if (!resultString.contains("0>>>>")) {
                    message.setLogText(resultString);
                    message.setErrorText("Holen der Karten-Informationen nicht möglich");
                }

                // replace removes every occurrence of the marker, so "0>>>>X" becomes "X". A reply
                // without the marker is passed on unchanged.
                String pinStatus = resultString.replace("0>>>>", "");

                message.setPayload(pinStatus);

                return null;
            }

            @Override
            protected void done() {
                // PropertyChangeSupport fires even when the old and new values are both null. So
                // "RESULT" listeners are notified whenever doInBackground finishes, whether it
                // returned or threw.
                firePropertyChange("RESULT", null, null);
            }
        };

        NonClosableProgressDialog progressDialog = new NonClosableProgressDialog(evaClient, swingWorker, null, null, false, null, true, "Notfalldatenmanagement", "Bitte warten ...", "Verifiziere PIN: Bitte geben Sie das Passwort der SMC-B in ihren Karten-Terminal ein.");
        // As a modal dialog it blocks the calling thread while shown, so the message is returned
        // only after the dialog closes.
        progressDialog.setModal(true);
        progressDialog.showDialog();

        return message;
    }
}
