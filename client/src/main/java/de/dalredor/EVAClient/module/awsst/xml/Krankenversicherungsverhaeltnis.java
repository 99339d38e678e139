/*
 * Reads one insurance relationship into fields and saves them through a MUMPS routine, so
 * extractXML must run before saveElement. Extraction reads the card read date, insurance type,
 * wop, insurant id, period and payor numbers and name by path queries. It then maps the
 * beneficiary to a patient number. If no number is found, it returns a failure Result before any
 * extra paths are registered.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class Krankenversicherungsverhaeltnis extends XMLExtractor {
    private String cardReadDate;
    private String insuranceType;
    private String wop;
    /**
     * All of these except patient are passed to the save routine; patient only holds the
     * beneficiary id for the lookup.
     */
    private String insurantID, patient, pnr, dateStart, dateEnd, payorVKNR, payorIKNR, payorName;

    @Override
    protected Result extractXML() {
        cardReadDate = valueOf("extension[contains(@url,'einlesedatum-karte')]");
        insuranceType = valueOf("extension[contains(@url,'zusatzinfos-allgemein')]/extension[@url='versichertenart']");
        wop = valueOf("extension[contains(@url,'zusatzinfos-allgemein')]/extension[@url='wop']");
        // The query matches the type code with value VersichertenID_GKV and climbs three levels
        // back up. For identifier/type/coding/code this lands on the identifier element itself.
        insurantID = valueOf("identifier/type//code[@value='VersichertenID_GKV']/../../..");
        patient = extractID("beneficiary");
        dateStart = valueOf("period/start");
        dateEnd = valueOf("period/end");
        // The query matches the system whose value ends with the given suffix, and .. moves up to
        // the parent that holds both system and value.
        payorVKNR = valueOf("payor//system[ends-with(@value,'74_NS_AW_VKNR')]/..");
        payorIKNR = valueOf("payor//system[ends-with(@value,'iknr')]/..");
        payorName = valueOf("payor/display");
        // An empty result means the beneficiary id has no known patient number.
        pnr = mapping.getOrDefault("", new String[]{"Patient", patient});
        if (pnr.isEmpty()) {
            return unknownPatientID(patient);
        }
        additionalXML.add("extension[contains(@url,'generation-egk')]");
        additionalXML.add("extension[contains(@url,'version-egk')]");
        additionalXML.add("extension[contains(@url,'zusatzinfos-geschuetzt')]");
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // The argument order must match the routine's parameters, from card read date through to
        // payor name.
        evaClient.getEVAConnector().executeCommand(
                evaClient.getUCI(),
                MumpsHelper.buildMumpsCall("D saveKrankenversicherungsverhaeltnis^AWSSTImport",
                        cardReadDate, insuranceType, wop, insurantID, pnr, dateStart, dateEnd, payorVKNR, payorIKNR, payorName));
        return new Result();
    }
}
