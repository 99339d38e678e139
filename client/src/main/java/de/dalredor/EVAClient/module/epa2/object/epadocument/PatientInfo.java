package de.dalredor.EVAClient.module.epa2.object.epadocument;

/**
 * One entry of the sourcePatientInfo slot of a document (an HL7 PID field, e.g. "PID-5|Name^Vorname").
 */
public class PatientInfo {

  private final String value;

  public PatientInfo(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
