/*
 * Builds MUMPS command strings for the MPSS routine and runs them through MPSS.evaConnector in
 * MPSS.uci for the current MPSS.patient. The save and read methods catch remote and execution
 * failures, log them as SEVERE and carry on, so the readers then return an empty string. delete
 * instead passes failures on to its caller.
 */
package de.dalredor.EVAClient.module.mpss.utils;

import de.dalredor.EVAClient.module.mpss.MPSS;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.logging.Level;

public class DBHandler {

/**
 * Removes every "$?", trims, then doubles each double quote, as quotes are written inside a MUMPS
 * string literal; ` a"b$? ` becomes `a"b` and then `a""b`.
 */
public static String replaceChar(String rep) {
    String replaceChar = rep.replace("$?", "").trim();
    return replaceChar.replace("\"", "\"\"");
}

public static void savePatientDaten(String datum, String values, String completed) {
    // Each argument, the patient ID included, is quote-escaped before it goes into its quoted
    // slot.
    String cmd = "D saveDocumentation^MPSS(\"" + MumpsHelper.escapeQuotationMarks(MPSS.patient.getPatientID()) + "\",\"" + MumpsHelper.escapeQuotationMarks(datum) + "\",\"" + MumpsHelper.escapeQuotationMarks(values) + "\",\"" + MumpsHelper.escapeQuotationMarks(completed) + "\")";
    try {
        MPSS.evaConnector.executeCommand(MPSS.uci, cmd);
    } catch (RemoteException | MumpsExecuteException ex) {
        MPSS.evaClient.getLogger().log(Level.SEVERE, null, ex);
    }
}

public static String getDokumentation(String datum) {
    String getDokumentation = "";
    // The written value of the extrinsic function becomes the result; if the call fails, the
    // initial empty string is returned.
    String cmd = "W $$getDocumentation^MPSS(\"" + MumpsHelper.escapeQuotationMarks(MPSS.patient.getPatientID()) + "\",\"" + MumpsHelper.escapeQuotationMarks(datum) + "\")";
    try {
        getDokumentation = MPSS.evaConnector.executeCommand(MPSS.uci, cmd);
    } catch (RemoteException | MumpsExecuteException ex) {
        MPSS.evaClient.getLogger().log(Level.SEVERE, null, ex);
    }
    return getDokumentation;
}

public static String getDates() {
    String getDates = "";
    String cmd = "W $$getDates^MPSS(\"" + MumpsHelper.escapeQuotationMarks(MPSS.patient.getPatientID()) + "\")";
    try {
        getDates = MPSS.evaConnector.executeCommand(MPSS.uci, cmd);
    } catch (RemoteException | MumpsExecuteException ex) {
        MPSS.evaClient.getLogger().log(Level.SEVERE, null, ex);
    }
    return getDates;
}

public static void delete(Date date) throws RemoteException, MumpsExecuteException {
    // Here the patient ID is placed as a bare, unquoted argument, the date is converted to
    // $HOROLOG form by MumpsHelper, and the value of getDokumentationsKuerzel is passed as the
    // third argument.
    MPSS.evaConnector.executeCommand(MPSS.uci, "D deleteDates^MPSS(" + MPSS.patient.getPatientID() + ",\"" + MumpsHelper.getHorolog(date.getTime()) + "\",\"" + MumpsHelper.escapeQuotationMarks(MPSS.evaClient.getDokumentationsKuerzel()) + "\")");
}
}
