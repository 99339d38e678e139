/*
 * Reclassifies a list of ePA documents by sending one restricted update request built from a fresh
 * submission set, and reports a RequestResult. doInBackground runs the access check, derives a
 * unique submission set ID from a random UUID, looks up the patient's insurance number, builds the
 * XML with the toAdd flag and classifies the reply. done then publishes the result to
 * property-change listeners.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.document;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.net.AccessProtocol;
import de.dalredor.EVAClient.module.epa2.net.RequestResult;
import de.dalredor.EVAClient.module.epa2.net.RestrictedUpdateDocumentSet;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.SubmissionSet;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class EPADocumentsReclassificationWorker extends SwingWorker {

    private final EVAClientInterface evaClient;
    private final LinkedList<EPA2Document> epaDocuments;
    private RequestResult result;
    /**
     * Passed unchanged to RestrictedUpdateDocumentSet.build; this class does not read it
     * otherwise.
     */
    private boolean toAdd;

    public EPADocumentsReclassificationWorker(final EVAClientInterface evaClient, final List<EPA2Document> epaDocuments, boolean toAdd) {
        this.evaClient = evaClient;
        this.epaDocuments = new LinkedList<>(epaDocuments);
        this.toAdd = toAdd;
    }

    @Override
    protected Object doInBackground() throws Exception {
        this.result = new RequestResult(epaDocuments);
        // Gibt es hier Zugriffsberechtigungen?
        if (!AccessProtocol.protocolAccess(
                AccessProtocol.Action.RECLASSIFY_DOCUMENT,
                epaDocuments)
            ) {
            this.result.setErrorMessage("");
            return null;
        }
        // A fixed progress value of 1 signals that the request has started; no further progress is
        // sent.
        firePropertyChange("PROGRESS", null, 1);
        // submissionSetUniqueID erzeugen
        final UUID uniqueUUID = UUID.randomUUID();
        long leastSignificantBits = uniqueUUID.getLeastSignificantBits();
        long mostSignificantBits = uniqueUUID.getMostSignificantBits();
        // Vorzeichenbit der MostSignificantBits auf 0 setzen
        mostSignificantBits = mostSignificantBits & 0x7fff_ffff_ffff_ffffL;
        // Bit 63 setzen und in die oberen 64 Bit verschieben
        BigInteger decimalValue = BigInteger.valueOf(mostSignificantBits);
        // Clearing bit 63 and then setting it gives each 64-bit half a set top bit, whatever the
        // UUID held; for example, most bits of -1 become 0x7fff_ffff_ffff_ffff, then
        // 0xffff_ffff_ffff_ffff as a positive BigInteger.
        decimalValue = decimalValue.setBit(63);
        // Moves the upper half into bits 64 to 127, so the lower half can be ORed in without
        // overlap.
        decimalValue = decimalValue.shiftLeft(64);
        // LeastSignificantBits ebenso: Vorzeichenbit auf 0, Bit 63 setzen
        leastSignificantBits = leastSignificantBits & 0x7fff_ffff_ffff_ffffL;
        BigInteger bigValueLeastSignificantBit = BigInteger.valueOf(leastSignificantBits);
        bigValueLeastSignificantBit = bigValueLeastSignificantBit.setBit(63);
        // Obere und untere Bits zu einer Gesamtzahl verknüpfen
        decimalValue = decimalValue.or(bigValueLeastSignificantBit);
        // The number always lies between 2^127 and 2^128, so the part after 2.25. is always 39
        // decimal digits.
        final String submissionSetUniqueID = "2.25." + decimalValue.toString();
        // Vorbereiten der Anfrage
        // IDs aus EVA finden
        EVAPatient evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
        // Starts as a placeholder so the request is still built when the insurance number lookup
        // fails; that failure is only logged.
        PatientID patientID = new PatientID("");
        try {
            patientID = new PatientID(evaPatient.getVersichertenNummer());
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        // A second random UUID fills a further ID field, the author list is empty, and the time is
        // the current local time converted by Misc.getUTCFromLocalDateTime.
        final SubmissionSet submissionSet = new SubmissionSet("SubmissionSet", submissionSetUniqueID, "", null, UUID.randomUUID().toString(),
                Constants.HOME_COMMUNITY_ID, "Recipient", patientID, Misc.getUTCFromLocalDateTime(LocalDateTime.now()), new LinkedList<Author>(),
                epaDocuments);
        final String xml = RestrictedUpdateDocumentSet.build(submissionSet, toAdd);
        // Senden
        final String answer = TIUtils.reclassificateDocuments(xml);
        // ERROR or WARNING prefixes mark failure; any other reply is stored as the success
        // message.
        if (answer.startsWith("ERROR") || answer.startsWith("WARNING")) {
            this.result.setErrorMessage(answer);
        } else {
            this.result.setSuccessMessage(answer);
        }
        return null;
    }

    @Override
    protected void done() {
        // Runs on the Event Dispatch Thread after the work ends, with the worker as old value and
        // the RequestResult as new value.
        firePropertyChange("RESULT", this, result);
    }
}
