/*
 * Holds the AKZ, fixed at construction, together with the person's name parts as separate fields.
 * All other fields start null and are filled only through their setters, so their getters can
 * return null.
 */
package de.dalredor.EVAClient.module.epa2.object.epadocument;

/**
 * The legal authenticator of a document (the person who signs responsible for it), known in EVA
 * by its AKZ (^PRM("AZ",akz): display name, title, first and last name).
 */
public class LegalAuthenticator {

  /**
   * Final and assigned only in the constructor, so an instance keeps the same AKZ for its whole
   * life.
   */
  private final String akz;
  private String akzDisplayName;
  private String identifier;
  private String lastName;
  private String firstName;
  private String secondAndFurtherGivenNames;
  private String prefix;
  private String suffix;
  private String assigningAuthority;

  /**
   * Sets only the AKZ; the display name and the name parts stay null until set.
   */
  public LegalAuthenticator(String akz) {
    this.akz = akz;
  }

  public String getAKZ() {
    return akz;
  }

  public String getAKZDisplayName() {
    return akzDisplayName;
  }

  public void setAKZDisplayName(String akzDisplayName) {
    this.akzDisplayName = akzDisplayName;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getSecondAndFurtherGivenNames() {
    return secondAndFurtherGivenNames;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getAssigningAuthority() {
    return assigningAuthority;
  }
}
