/*
 * Mutable holder for one folder's metadata, plus two collections that callers fill in place.
 * codeList and assignedDocuments are final and created empty. Their getters return these same
 * instances, so callers add to them directly and do not replace them.
 */
package de.dalredor.EVAClient.module.epa2.object;

import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A folder of the ePA (an XDS RegistryPackage without object type) with its codes and the
 * documents assigned to it, keyed by their entry UUID.
 */
public class Folder {

  private String entryUUID;
  private String title;
  private String description;
  private String comments;
  private String homeCommunityID;
  private LocalDateTime lastUpdateTime;
  private String uniqueID;
  private PatientID patientID;
  /**
   * A list, so insertion order is kept and duplicate codes are allowed; Code equality compares
   * only code system and code.
   */
  private final LinkedList<Code> codeList = new LinkedList<>();
  /**
   * Keyed by entry UUID, so putting a document under a UUID already present replaces the earlier
   * document.
   */
  private final HashMap<String, EPA2Document> assignedDocuments = new HashMap<>();

  public String getEntryUUID() {
    return entryUUID;
  }

  public void setEntryUUID(String entryUUID) {
    this.entryUUID = entryUUID;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getComments() {
    return comments;
  }

  public void setHomeCommunityID(String homeCommunityID) {
    this.homeCommunityID = homeCommunityID;
  }

  public void setLastUpdateTime(LocalDateTime lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public void setUniqueID(String uniqueID) {
    this.uniqueID = uniqueID;
  }

  public void setPatientID(PatientID patientID) {
    this.patientID = patientID;
  }

  public LinkedList<Code> getCodeList() {
    return codeList;
  }

  public HashMap<String, EPA2Document> getAssignedDocuments() {
    return assignedDocuments;
  }
}
