/*
 * Both extractor steps do nothing but return a new Result with no arguments, so this element type
 * is passed over without reading or writing any data.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class MaterialSache extends XMLExtractor {
    @Override
    protected Result extractXML() {
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        return new Result();
    }

}
