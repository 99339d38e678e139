/*
 * Reads a practice site's address, contact data and BSNR, stores the BSNR in the mapping under
 * this id, and saves the site through saveBetriebsstaette. If the XML has no usable BSNR, the user
 * is asked to enter one, and cancelling stops the extraction.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

import org.dom4j.Node;

public class Betriebsstaette extends XMLExtractor {

    private String bsnr;

    @Override
    protected Result extractXML() {
        extractAddress();
        extractContact();

        // This matches the full BSNR naming-system URL exactly, not by suffix.
        Node nodeBSNR = node.selectSingleNode("./identifier/system[@value = 'https://fhir.kbv.de/NamingSystem/KBV_NS_Base_BSNR']/../value");
        // The assignment inside the condition sets bsnr whenever the node exists. The dialog opens
        // if the node is missing or the value is not exactly nine digits; "12345678", for example,
        // triggers it.
        if (nodeBSNR == null || !(bsnr = nodeBSNR.valueOf("@value")).matches("\\d{9}")) {
            bsnr = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import", "Betriebsstätte ergänzen",
                    "Bitte ergänzen Sie folgende Betriebsstätte um die BSNR:<br><br>"
                    + Misc.generateHTMLTable("Name", contact.getName(), "Straße", address.getStreet(), "Hausnummer", address.getHouseNumber(), "Postleitzahl", address.getPostalCode(), "Ort", address.getCity()),
                    "M='BSNR',R='\\d{9}'"
            );
            if (bsnr.isEmpty()) {
                return CANCELLED;
            }
        }
        mapping.put(bsnr, new String[]{"Betriebsstaette", id, "BSNR"});

        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // The argument order (BSNR, name, street, postal code, city, phone, fax, email) matches
        // the command Behandelnder builds for new sites.
        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D saveBetriebsstaette^AWSSTImport", bsnr,
                contact.getName(),
                address.getStreet(), address.getPostalCode(), address.getCity(),
                contact.getPhoneNumber(), contact.getFaxNumber(), contact.getEmailAddress()));

        return new Result();
    }
}
