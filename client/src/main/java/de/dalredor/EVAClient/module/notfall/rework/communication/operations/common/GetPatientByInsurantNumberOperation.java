/*
 * Looks up a patient by insurant number with one MUMPS call and returns the raw result string as
 * payload. setInsurantNumber must be called before doOperation, because it also creates the
 * Message, so each new number starts with a fresh one.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations.common;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Message;
import de.dalredor.EVAClient.module.notfall.rework.communication.operations.Operation;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class GetPatientByInsurantNumberOperation implements Operation {
    private Message message;
    private final EVAClientInterface evaClient;
    private String insurantNumber;

    public GetPatientByInsurantNumberOperation(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
    }

    public void setInsurantNumber(String insurantNumber) {
        this.insurantNumber = insurantNumber;
        this.message = new Message(evaClient);
    }

    /**
     * <p>Gets a patient by insurant number and returns the raw MUMPS result as payload.</p>
     */
    @Override
    public Message doOperation(String plugin) {
        // Failure is preset, so a thrown call, a null result and an empty result all return with
        // the error flag set; only setPayload clears it.
        message.setError(true);
        String result = null;
        try {
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$GETPATNR^TIVER04", new Object[]{insurantNumber}));
        } catch (MumpsExecuteException | RemoteException e) {
            message.setLogText("MUMPS-Befehl für die Suche nach einem Patienten über die " +
                    "Krankenversichertennummer ist fehlgeschlagen (NFDM)");
            message.setErrorText("Ermittlung des Patienten anhand der Versichertennummer ist fehlgeschlagen");
            return message;
        }
        if (result == null) {
            message.setLogText("Ermittlung des Patienten anhand der Versichertennummer ist " +
                    "fehlgeschlagen (NFDM)");
            message.setErrorText("Ermittlung des Patienten anhand der Versichertennummer ist fehlgeschlagen");
            return message;
        }
        if (result.isEmpty()) {
            message.setLogText("Ermittlung des Patienten anhand der Versichertennummer ist " +
                    "fehlgeschlagen (NFDM)");
            message.setErrorText("Ermittlung des Patienten anhand der Versichertennummer ist fehlgeschlagen");
            return message;
        }

        // Any non-empty result counts as success and is passed on unparsed, so callers must
        // interpret its format themselves.
        message.setPayload(result);
        return message;
    }
}
