/*
 * Placeholder extractor for follow-up treatment: both operations throw
 * UnsupportedOperationException, which propagates through the base class extract and save
 * unchanged.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class WeiterbehandlungDurch extends XMLExtractor {

	@Override
	protected Result extractXML() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Result saveElement() throws MumpsExecuteException, RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
