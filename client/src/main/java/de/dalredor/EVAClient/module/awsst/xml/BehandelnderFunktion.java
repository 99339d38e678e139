/*
 * Records a practitioner role's referenced practitioner id and organization id in the shared
 * mapping under this resource's id, where Begegnung reads the practitioner to resolve an encounter
 * participant. saveElement writes nothing to the database and only returns a new Result.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class BehandelnderFunktion extends XMLExtractor {
    @Override
    protected Result extractXML() {
        String practitioner = extractID("practitioner");
        String organization = extractID("organization");
        
        mapping.put(practitioner, new String[]{"BehandelnderFunktion", id, "Behandelnder"});
        mapping.put(organization, new String[]{"BehandelnderFunktion", id, "Betriebsstaette"});
        
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        return new Result();
    }
}
