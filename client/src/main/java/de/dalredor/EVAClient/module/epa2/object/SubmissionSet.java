/*
 * Holds the metadata of one submission set, its authors and the EPA2Document objects submitted
 * with it, as plain mutable fields. Callers either pass the metadata to the nine-argument
 * constructor and fill the two lists afterwards, or start from the empty constructor and use
 * setters; deepCopy builds its result through the eleven-argument constructor.
 * getSubmissionTimeString turns the stored local time into an instant and formats it with
 * Constants.soapDateTimeFormatter, so submissionTime has to be set first. Getters and setters hand
 * the lists over by reference, so a change made through a returned list is a change to this
 * object.
 */
package de.dalredor.EVAClient.module.epa2.object;

import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.PatientID;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedList;

public class SubmissionSet {

  /**
   * Starts as an empty list, as documents does, so objects built by the nine-argument or empty
   * constructor can be appended to at once; only the eleven-argument constructor or a setter can
   * make either list null.
   */
  private LinkedList<Author> authors = new LinkedList<Author>();
  private String title;
  private String uniqueID;
  private String comments;
  private Code contentTypeCode;
  private String entryUUID;
  private String homeCommunityID;
  private String intendedRecipient;
  private PatientID patientID;
  private LocalDateTime submissionTime;
  private LinkedList<EPA2Document> documents = new LinkedList<EPA2Document>();

  /**
   * Leaves authors and documents as the empty lists from their field initializers.
   */
  public SubmissionSet(String title, String uniqueID, String comments, Code contentTypeCode, String entryUUID, String homeCommunityID, String intendedRecipient, PatientID patientID,
          LocalDateTime submissionTime) {
    this.title = title;
    this.uniqueID = uniqueID;
    this.comments = comments;
    this.contentTypeCode = contentTypeCode;
    this.entryUUID = entryUUID;
    this.homeCommunityID = homeCommunityID;
    this.intendedRecipient = intendedRecipient;
    this.patientID = patientID;
    this.submissionTime = submissionTime;

  }
  
  /**
   * Constructor with all fields, used by deepCopy
   * @param title
   * @param uniqueID
   * @param comments
   * @param contentTypeCode
   * @param entryUUID
   * @param homeCommunityID
   * @param intendedRecipient
   * @param patientID
   * @param submissionTime
   * @param authors
   * @param documents 
   */
  public SubmissionSet(String title, String uniqueID, String comments, Code contentTypeCode, String entryUUID, String homeCommunityID, String intendedRecipient, PatientID patientID,
          LocalDateTime submissionTime, LinkedList<Author> authors, LinkedList<EPA2Document> documents) {
    this.title = title;
    this.uniqueID = uniqueID;
    this.comments = comments;
    this.contentTypeCode = contentTypeCode;
    this.entryUUID = entryUUID;
    this.homeCommunityID = homeCommunityID;
    this.intendedRecipient = intendedRecipient;
    this.patientID = patientID;
    this.submissionTime = submissionTime;
    // Both lists are stored as given, null included, without copying; deepCopy relies on passing
    // fresh lists here.
    this.authors = authors;
    this.documents = documents;
  }

  /**
   * All scalar fields stay null and both lists empty, so getSubmissionTimeString fails until
   * setSubmissionTime is called.
   */
  public SubmissionSet() {
  }
  
  /**
   * Copies only the two lists: each new LinkedList holds the same Author and EPA2Document objects
   * as the original, and Code, PatientID and the other fields are shared references. Adding or
   * removing entries on the copy leaves the original list unchanged, but editing a shared Author
   * is seen through both. A null list stays null in the copy.
   */
  public SubmissionSet deepCopy() {
    return new SubmissionSet(this.title, this.uniqueID, this.comments, this.contentTypeCode, this.entryUUID, this.homeCommunityID, this.intendedRecipient, this.patientID, this.submissionTime,
            this.authors == null ? null : new LinkedList<Author>(this.authors), this.documents == null ? null : new LinkedList<EPA2Document>(this.documents));
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getUniqueID() {
    return uniqueID;
  }

  public void setUniqueID(String uniqueID) {
    this.uniqueID = uniqueID;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public Code getContentTypeCode() {
    return contentTypeCode;
  }

  public void setContentTypeCode(Code contentTypeCode) {
    this.contentTypeCode = contentTypeCode;
  }

  public String getEntryUUID() {
    return entryUUID;
  }

  public void setEntryUUID(String entryUUID) {
    this.entryUUID = entryUUID;
  }

  public String getHomeCommunityID() {
    return homeCommunityID;
  }

  public void setHomeCommunityID(String homeCommunityID) {
    this.homeCommunityID = homeCommunityID;
  }

  public String getIntendedRecipient() {
    return intendedRecipient;
  }

  public void setIntendedRecipient(String intendedRecipient) {
    this.intendedRecipient = intendedRecipient;
  }

  public PatientID getPatientID() {
    return patientID;
  }

  public void setPatientID(PatientID patientID) {
    this.patientID = patientID;
  }
  
  public LocalDateTime getSubmissionTime() {
    return submissionTime;
  }
  
  /**
   * For example, 10:00 on a system whose zone is UTC+1 becomes the instant 09:00Z before
   * formatting; a null submissionTime throws NullPointerException at atZone.
   */
  public String getSubmissionTimeString() {
    // local date time converted to an instant via the system time zone
    return Constants.soapDateTimeFormatter.format(this.submissionTime.atZone(ZoneId.systemDefault()).toInstant());
  }

  public void setSubmissionTime(LocalDateTime submissionTime) {
    this.submissionTime = submissionTime;
  }

  /**
   * Returns the stored list itself, so appending to it adds authors to this submission set.
   */
  public LinkedList<Author> getAuthors() {
    return authors;
  }

  public void setAuthors(LinkedList<Author> authors) {
    this.authors = authors;
  }

  /**
   * Like getAuthors, returns the stored list rather than a copy.
   */
  public LinkedList<EPA2Document> getDocuments() {
    return documents;
  }

  public void setDocuments(LinkedList<EPA2Document> documents) {
    this.documents = documents;
  }
}
