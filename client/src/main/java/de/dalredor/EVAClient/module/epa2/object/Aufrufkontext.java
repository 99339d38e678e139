package de.dalredor.EVAClient.module.epa2.object;

/**
 * Call context of the Konnektor: mandant, client system, workplace and user.
 */
public class Aufrufkontext {

  private String mandant;
  private final String clientSystem = "EVA";
  private int workplaceID;
  private String userID;

  public String getMandant() {
    return mandant;
  }

  public void setMandant(String mandant) {
    this.mandant = mandant;
  }

  public String getClientSystem() {
    return clientSystem;
  }

  public int getWorkplaceID() {
    return workplaceID;
  }

  public void setWorkplaceID(int workplaceID) {
    this.workplaceID = workplaceID;
  }

  public String getUserID() {
    return userID;
  }

  /**
   * The context as the TI client reads it: mandant, client system, workplace and user joined by
   * "&" (empty fields for a missing mandant, workplace or user).
   */
  @Override
  public String toString() {
    return String.join("&", mandant != null ? mandant : "", clientSystem, workplaceID > 0 ? Integer.toString(workplaceID) : "", userID != null ? userID : "");
  }
}
