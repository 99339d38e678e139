/*
 * Describes one firmware update as Genson binds it from JSON: dates and notes as strings, a set of
 * boolean flags, and arrays of UpdateFile for firmware and documentation. KsrInfo holds two arrays
 * of it, one for the connector and one for card terminals. Every getter and setter pair shares one
 * constant as its JSON key, so the constant's text sets the key, not the Java name.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

public class UpdateInformationMgmt {

   /**
    * These strings are the exact member names matched in the JSON. A key that does not match
    * character for character, case included, leaves its field unset.
    */
   public static final String COMPLETION_DATE = "completionDate";
   public static final String CREATION_DATE = "creationDate";
   public static final String CRITICAL = "critical";
   public static final String DEPLOYMENT_DEADLINE = "depolymentDeadline";
   public static final String DEPLOYMENT_START_DATE = "deploymentStartDate";
   public static final String DOCUMENTATION_FILES = "documentation files";
   public static final String DOWNGRADE_VERSION = "downgradeVersion";
   public static final String DOWNLOAD_SUCCESSFUL = "downloadSuccessful";
   public static final String DOWNLOADED = "downloaded";
   public static final String FIRMWARE_FILES = "firmwareFiles";
   public static final String FIRMWARE_GROUP_RELEASE_NOTES = "firmwareGroupReleaseNotes";
   public static final String FIRMWARE_RELEASE_NOTES = "firmwareReleaseNotes";
   public static final String FM_PRIORITY = "fmPriority";
   public static final String FW_VERSION = "fwVersion";
   public static final String HW_VERSION = "hwVersion";
   public static final String MANUAL_UPDATE = "manualUpdate";
   public static final String PHASE = "phase";
   public static final String PRODUCT_CODE = "productCode";
   public static final String PRODUCT_NAME = "productName";
   public static final String PRODUCT_VENDOR_ID = "productVendorId";
   public static final String RECEIVED_FOR_REQUEST_FW_VERSION = "receivedForRequestFwVersion";
   public static final String SAME_VERSION = "sameVersion";
   public static final String TERMINAL_UPDATE = "terminalUpdate";
   public static final String TRIAL_UPDATE = "trialUpdate";
   public static final String UPDATE_ID = "updateId";
   public static final String UPGRADE_VERSION = "upgradeVersion";

   /**
    * Dates are held as the strings received; nothing here parses them, so comparing them as dates
    * needs parsing first.
    */
   private String completionDate;
   private String creationDate;
   /**
    * Boolean flags are primitives. If the JSON lacks a member, its setter is not called and the
    * flag stays false, the same as an explicit false.
    */
   private boolean critical;
   private String deploymentDeadline;
   private String deploymentStartDate;
   /**
    * Arrays of UpdateFile are kept and returned by reference, not copied. They are null rather
    * than empty when the JSON has no such member.
    */
   private UpdateFile[] documentationFiles;
   private boolean downgradeVersion;
   /**
    * Kept as a string while downloaded is a boolean, so callers must interpret its text
    * themselves.
    */
   private String downloadSuccessful;
   private boolean downloaded;
   private UpdateFile[] firmwareFiles;
   /**
    * Release notes are held as single strings, in whatever length or format the JSON supplies.
    */
   private String firmwareGroupReleaseNotes;
   private String firmwareReleaseNotes;
   /**
    * Priority is kept as text; nothing here orders updates by it.
    */
   private String fmPriority;
   /**
    * fwVersion and hwVersion are strings, so callers must do any version comparison on the text.
    */
   private String fwVersion;
   private String hwVersion;
   private boolean manualUpdate;
   /**
    * Phase is free text with no check against a fixed set of values.
    */
   private String phase;
   private String productCode;
   private String productName;
   private String productVendoriD;
   /**
    * A string array kept as received; it may be null when absent.
    */
   private String[] receivedForRequestFwVersion;
   /**
    * sameVersion, downgradeVersion and upgradeVersion are independent flags. Nothing here stops
    * more than one of them from being true at once.
    */
   private boolean sameVersion;
   /**
    * terminalUpdate is set per entry, independent of which KsrInfo array holds the entry. Nothing
    * checks that the two agree.
    */
   private boolean terminalUpdate;
   private boolean trialUpdate;
   /**
    * Uses the same updateId key as GeplantesUpdate; these classes never link entries by it
    * themselves.
    */
   private String updateId;
   private boolean upgradeVersion;

   @JsonProperty(COMPLETION_DATE)
   public String getCompletionDate() {
      return completionDate;
   }

   @JsonProperty(COMPLETION_DATE)
   public void setCompletionDate(String completionDate) {
      this.completionDate = completionDate;
   }

   @JsonProperty(CREATION_DATE)
   public String getCreationDate() {
      return creationDate;
   }

   @JsonProperty(CREATION_DATE)
   public void setCreationDate(String creationDate) {
      this.creationDate = creationDate;
   }

   /**
    * Boolean getters use the is prefix, but the explicit JsonProperty on both accessors fixes the
    * key, so the prefix does not affect the JSON name.
    */
   @JsonProperty(CRITICAL)
   public boolean isCritical() {
      return critical;
   }

   @JsonProperty(CRITICAL)
   public void setCritical(boolean critical) {
      this.critical = critical;
   }

   @JsonProperty(DEPLOYMENT_DEADLINE)
   public String getDeploymentDeadline() {
      return deploymentDeadline;
   }

   @JsonProperty(DEPLOYMENT_DEADLINE)
   public void setDeploymentDeadline(String deploymentDeadline) {
      this.deploymentDeadline = deploymentDeadline;
   }

   @JsonProperty(DEPLOYMENT_START_DATE)
   public String getDeploymentStartDate() {
      return deploymentStartDate;
   }

   @JsonProperty(DEPLOYMENT_START_DATE)
   public void setDeploymentStartDate(String deploymentStartDate) {
      this.deploymentStartDate = deploymentStartDate;
   }

   @JsonProperty(DOCUMENTATION_FILES)
   public UpdateFile[] getDocumentationFiles() {
      return documentationFiles;
   }

   /**
    * The setter stores the array as given, with no copy and no null check.
    */
   @JsonProperty(DOCUMENTATION_FILES)
   public void setDocumentationFiles(UpdateFile[] documentationFiles) {
      this.documentationFiles = documentationFiles;
   }

   @JsonProperty(DOWNGRADE_VERSION)
   public boolean isDowngradeVersion() {
      return downgradeVersion;
   }

   @JsonProperty(DOWNGRADE_VERSION)
   public void setDowngradeVersion(boolean downgradeVersion) {
      this.downgradeVersion = downgradeVersion;
   }

   @JsonProperty(DOWNLOAD_SUCCESSFUL)
   public String getDownloadSuccessful() {
      return downloadSuccessful;
   }

   @JsonProperty(DOWNLOAD_SUCCESSFUL)
   public void setDownloadSuccessful(String downloadSuccessful) {
      this.downloadSuccessful = downloadSuccessful;
   }

   @JsonProperty(DOWNLOADED)
   public boolean isDownloaded() {
      return downloaded;
   }

   @JsonProperty(DOWNLOADED)
   public void setDownloaded(boolean downloaded) {
      this.downloaded = downloaded;
   }

   @JsonProperty(FIRMWARE_FILES)
   public UpdateFile[] getFirmwareFiles() {
      return firmwareFiles;
   }

   @JsonProperty(FIRMWARE_FILES)
   public void setFirmwareFiles(UpdateFile[] firmwareFiles) {
      this.firmwareFiles = firmwareFiles;
   }

   @JsonProperty(FIRMWARE_GROUP_RELEASE_NOTES)
   public String getFirmwareGroupReleaseNotes() {
      return firmwareGroupReleaseNotes;
   }

   @JsonProperty(FIRMWARE_GROUP_RELEASE_NOTES)
   public void setFirmwareGroupReleaseNotes(String firmwareGroupReleaseNotes) {
      this.firmwareGroupReleaseNotes = firmwareGroupReleaseNotes;
   }

   @JsonProperty(FIRMWARE_RELEASE_NOTES)
   public String getFirmwareReleaseNotes() {
      return firmwareReleaseNotes;
   }

   @JsonProperty(FIRMWARE_RELEASE_NOTES)
   public void setFirmwareReleaseNotes(String firmwareReleaseNotes) {
      this.firmwareReleaseNotes = firmwareReleaseNotes;
   }

   @JsonProperty(FM_PRIORITY)
   public String getFmPriority() {
      return fmPriority;
   }

   @JsonProperty(FM_PRIORITY)
   public void setFmPriority(String fmPriority) {
      this.fmPriority = fmPriority;
   }

   @JsonProperty(FW_VERSION)
   public String getFwVersion() {
      return fwVersion;
   }

   @JsonProperty(FW_VERSION)
   public void setFwVersion(String fwVersion) {
      this.fwVersion = fwVersion;
   }

   @JsonProperty(HW_VERSION)
   public String getHwVersion() {
      return hwVersion;
   }

   @JsonProperty(HW_VERSION)
   public void setHwVersion(String hwVersion) {
      this.hwVersion = hwVersion;
   }

   @JsonProperty(MANUAL_UPDATE)
   public boolean isManualUpdate() {
      return manualUpdate;
   }

   @JsonProperty(MANUAL_UPDATE)
   public void setManualUpdate(boolean manualUpdate) {
      this.manualUpdate = manualUpdate;
   }

   @JsonProperty(PHASE)
   public String getPhase() {
      return phase;
   }

   @JsonProperty(PHASE)
   public void setPhase(String phase) {
      this.phase = phase;
   }

   @JsonProperty(PRODUCT_CODE)
   public String getProductCode() {
      return productCode;
   }

   @JsonProperty(PRODUCT_CODE)
   public void setProductCode(String productCode) {
      this.productCode = productCode;
   }

   @JsonProperty(PRODUCT_NAME)
   public String getProductName() {
      return productName;
   }

   @JsonProperty(PRODUCT_NAME)
   public void setProductName(String productName) {
      this.productName = productName;
   }

   /**
    * The Java property is named productVendoriD, but the key comes from PRODUCT_VENDOR_ID, so the
    * bound JSON name is productVendorId.
    */
   @JsonProperty(PRODUCT_VENDOR_ID)
   public String getProductVendoriD() {
      return productVendoriD;
   }

   @JsonProperty(PRODUCT_VENDOR_ID)
   public void setProductVendoriD(String productVendoriD) {
      this.productVendoriD = productVendoriD;
   }

   /**
    * Returns the internal array itself; writing into it changes this object.
    */
   @JsonProperty(RECEIVED_FOR_REQUEST_FW_VERSION)
   public String[] getReceivedForRequestFwVersion() {
      return receivedForRequestFwVersion;
   }

   @JsonProperty(RECEIVED_FOR_REQUEST_FW_VERSION)
   public void setReceivedForRequestFwVersion(String[] receivedForRequestFwVersion) {
      this.receivedForRequestFwVersion = receivedForRequestFwVersion;
   }

   @JsonProperty(SAME_VERSION)
   public boolean isSameVersion() {
      return sameVersion;
   }

   @JsonProperty(SAME_VERSION)
   public void setSameVersion(boolean sameVersion) {
      this.sameVersion = sameVersion;
   }

   @JsonProperty(TERMINAL_UPDATE)
   public boolean isTerminalUpdate() {
      return terminalUpdate;
   }

   @JsonProperty(TERMINAL_UPDATE)
   public void setTerminalUpdate(boolean terminalUpdate) {
      this.terminalUpdate = terminalUpdate;
   }

   @JsonProperty(TRIAL_UPDATE)
   public boolean isTrialUpdate() {
      return trialUpdate;
   }

   @JsonProperty(TRIAL_UPDATE)
   public void setTrialUpdate(boolean trialUpdate) {
      this.trialUpdate = trialUpdate;
   }

   @JsonProperty(UPDATE_ID)
   public String getUpdateId() {
      return updateId;
   }

   @JsonProperty(UPDATE_ID)
   public void setUpdateId(String updateId) {
      this.updateId = updateId;
   }

   @JsonProperty(UPGRADE_VERSION)
   public boolean isUpgradeVersion() {
      return upgradeVersion;
   }

   @JsonProperty(UPGRADE_VERSION)
   public void setUpgradeVersion(boolean upgradeVersion) {
      this.upgradeVersion = upgradeVersion;
   }
}
