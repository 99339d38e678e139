/*
 * Both overridden extractor steps throw UnsupportedOperationException, so extracting or saving
 * this element type ends in that runtime exception.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class HausbesuchOrt extends XMLExtractor {
    @Override
    protected Result extractXML() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
