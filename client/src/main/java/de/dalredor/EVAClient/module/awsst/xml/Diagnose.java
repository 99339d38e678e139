/*
 * Reads one diagnosis element into fields and saves them to the database through a MUMPS routine,
 * so extractXML has to run before saveElement. Extraction takes the certainty code, the two flags
 * and the ICD code and text by path queries. It then resolves the patient number and the date of
 * the referenced encounter through mapping. It returns a failure Result early when either lookup
 * comes back empty.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class Diagnose extends XMLExtractor {
    private String diagnoseSicherheit;
    private String icdCode;
    private String icdText;
    private String pnr;
    private String date;
    private boolean dauerdiagnose;
    private boolean abrechnungsrelevant;

    @Override
    protected Result extractXML() {
        diagnoseSicherheit = valueOf("extension[contains(@url,'diagnosesicherheit')]/system[ends-with(@url,'diagnosesicherheit')]/../code");
        // Boolean.parseBoolean gives true only for "true" in any letter case; an absent extension
        // or any other text yields false.
        dauerdiagnose = Boolean.parseBoolean(valueOf("extension[ends-with(@url,'istDauerdiagnose')]"));
        abrechnungsrelevant = Boolean.parseBoolean(valueOf("extension[ends-with(@url,'istAbrechnungsrelevant')]"));
        icdCode = valueOf("code//code");
        icdText = valueOf("code/text");
        String patient = extractID("subject");
        // An empty lookup result means no patient number is known for this subject id, so
        // extraction stops.
        pnr = mapping.getOrDefault("", new String[]{"Patient", patient});
        if (pnr.isEmpty()) {
            return unknownPatientID(patient);
        }
        String encounter = extractID("context");
        // The diagnosis takes its date from the start date stored for the encounter named in
        // context.
        date = mapping.getOrDefault("", new String[]{"Begegnung", encounter, "date"});
        if (date.isEmpty()) {
            return new Result("Diagnose konnte nicht datiert werden -- der zugehörigen Begegnung ist kein Startdatum zugewiesen");
        }
        // These paths are added only after both lookups succeed, so an early return leaves
        // additionalXML untouched.
        additionalXML.add("code//version");
        additionalXML.add("clinicalStatus");
        additionalXML.add("verificationStatus");
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // The argument order must match the routine's parameters: certainty, both flags, code,
        // text, patient number, date.
        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                MumpsHelper.buildMumpsCall("D saveDiagnose^AWSSTImport",
                        diagnoseSicherheit, dauerdiagnose, abrechnungsrelevant, icdCode, icdText, pnr, date));
        return new Result();
    }

}
