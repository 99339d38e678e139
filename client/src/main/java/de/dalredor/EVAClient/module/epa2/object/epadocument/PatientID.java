/*
 * Holds a patient's insurant ID, given directly or fetched by patient number through the
 * statically shared client, and renders it with the same assigning authority used for VERSICHERTER
 * authors; initialize must run before getFromPatientNumber.
 */
package de.dalredor.EVAClient.module.epa2.object.epadocument;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

public class PatientID {

  private static EVAClientInterface evaClient;
  private String insurantID;

  public static void initialize(EVAClientInterface evaClient) {
    PatientID.evaClient = evaClient;
  }

  public static PatientID getFromPatientNumber(long patientNumber) throws MumpsExecuteException, RemoteException {
    // The number is inserted into the command text, and the returned string goes through the
    // constructor, which cuts it at the first caret.
    return new PatientID(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$GPVNR^FGENM1(" + patientNumber + ")"));
  }

  public PatientID(String insurantID) {
    if (insurantID.contains("^")) {
      // keep only the part before the first ^
      this.insurantID = insurantID.split("\\^", 2)[0];
    } else {
      this.insurantID = insurantID;
    }
  }

  public String getInsurantID() {
    return insurantID;
  }

  public void setInsurantID(String insurantID) {
    this.insurantID = insurantID;
  }

  @Override
  public String toString() {
    // An ID A renders as 'A^^^&1.2.276.0.76.4.8&ISO'.
    return insurantID + "^^^&1.2.276.0.76.4.8&ISO";
  }
}
