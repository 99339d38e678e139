package de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

/**
 * Action Database Queries for Viomedi
 */
public interface DatabaseActioning {


    /**
     * Implement MUMPS call to get viomedi pin in database
     *
     * @param evaClient    instance of EVAClient to get current UCI
     * @param evaConnector instance of EVAConnector to execute command
     * @param viomediID    id of corresponding viomedi database entry
     * @return pin for viomedi authorization
     * @throws MumpsExecuteException if the MUMPS command execution failed
     * @throws RemoteException       if an exception during remote method invocation occurred
     */
    default String getViomediPin(final EVAClient evaClient, final EVAConnector evaConnector, final String viomediID) throws MumpsExecuteException, RemoteException {
        // The W command writes the function's result, which executeCommand returns as text.
        // viomediID is a String and so is sent as a quoted literal.
        return evaConnector.executeCommand(evaClient.getUCI(), buildMumpsCommand("W $$getViomediPin^TMUTIL3", viomediID));
    }


    /**
     * Implement MUMPS call for getting the viomedi database id
     *
     * @param evaClient            instance of EVAClient to get current UCI
     * @param evaConnector         instance of EVAConnector to execute command
     * @param appointmentPlan      plan of the appointment
     * @param appointmentPatientID patient ID of the appointment
     * @param appointmentTTJ       entry 'TTJ' of the appointment
     * @param appointmentTZ        entry 'TZ' of the appointment
     * @param appointmentTZNR      entry 'TZNR' of the appointment
     * @return viomedi ID from db
     * @throws MumpsExecuteException if the MUMPS command execution failed
     * @throws RemoteException       if an exception during remote method invocation occurred
     */
    default String getViomediUID(final EVAClient evaClient, final EVAConnector evaConnector, final String appointmentPlan, final Long appointmentPatientID, final String appointmentTTJ, final String appointmentTZ, final String appointmentTZNR) throws MumpsExecuteException, RemoteException {
        // appointmentPatientID is a Long and goes in as a bare number, while the four String
        // values are quoted. A null argument of any type fails every instanceof check and is sent
        // as the quoted literal "null".
        return evaConnector.executeCommand(evaClient.getUCI(), buildMumpsCommand("W $$getViomediID^TMGUI33", appointmentPlan, appointmentPatientID, appointmentTTJ, appointmentTZ, appointmentTZNR));
    }

    /**
     * Create a valid MUMPS command from given parameter
     *
     * @param cmd        MUMPS method call to create
     * @param argsToPars parameters for given method call, joined comma separated
     * @return MUMPS command to execute
     */
    default String buildMumpsCommand(String cmd, Object... argsToPars) {
        // Example: cmd "W $$f^R" with arguments "a\"b" and 7L gives W $$f^R("a""b",7).
        StringBuilder argumentList = new StringBuilder(cmd + "(");
        for (Object obj : argsToPars) {
            // Only Integer, Long and Float are written unquoted. Every other type, including
            // Double, becomes a quoted string.
            if (obj instanceof Integer)
                argumentList.append(obj).append(",");
            else if (obj instanceof Long)
                argumentList.append(obj).append(",");
            else if (obj instanceof Float)
                argumentList.append(obj).append(",");
            else
                // quotes inside a MUMPS string literal are escaped by doubling them
                argumentList.append("\"").append(String.valueOf(obj).replace("\"", "\"\"")).append("\"").append(",");
        }
        // This removes the trailing comma. With no arguments, nothing is removed and the result is
        // cmd followed by "()".
        if (argsToPars.length > 0)
            argumentList.delete(argumentList.length() - 1, argumentList.length());
        return argumentList.append(")").toString();
    }

}
