/*
 * Groups update status for the connector and its card terminals, as Genson binds it from JSON. It
 * holds two arrays of UpdateInformationMgmt, three string arrays named for download and install
 * stages, the last update as text, and an array of GeplantesUpdate for planned updates. The
 * accessors only store and hand back these values under the keys in the constants.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

public class KsrInfo {

   public static final String CARD_TERMINAL_UPDATE_INFORMATION = "cardTerminalUpdateInformation";
   public static final String CONNECTOR_UPDATE_INFORMATION = "connectorUpdateInformation";
   public static final String DOWNLOADED_UPDATES = "downloadedUpdates";
   public static final String DOWNLOADING_UPDATES = "downloadingUpdates";
   public static final String INSTALLING_UPDATES = "installingUpdates";
   public static final String LAST_UPDATE = "lastUpdate";
   public static final String SCHEDULED_UPDATES = "scheduledUpdates";

   /**
    * Arrays are stored and returned by reference, not copied, so a caller that changes an element
    * changes this object. An absent JSON member leaves the array null rather than empty.
    */
   private UpdateInformationMgmt[] cardTerminalUpdateInformation;
   private UpdateInformationMgmt[] connectorUpdateInformation;
   /**
    * No check keeps these three arrays disjoint, so the same string may appear in more than one of
    * them.
    */
   private String[] downloadedUpdates;
   private String[] downloadingUpdates;
   private String[] installingUpdates;
   /**
    * Kept as the raw string received, not parsed into a date.
    */
   private String lastUpdate;

   /**
    * Each element carries its own terminalId, so one array can hold entries for several terminals.
    */
   private GeplantesUpdate[] scheduledUpdates;

   @JsonProperty(CARD_TERMINAL_UPDATE_INFORMATION)
   public UpdateInformationMgmt[] getCardTerminalUpdateInformation() {
      return cardTerminalUpdateInformation;
   }

   @JsonProperty(CARD_TERMINAL_UPDATE_INFORMATION)
   public void setCardTerminalUpdateInformation(UpdateInformationMgmt[] cardTerminalUpdateInformation) {
      this.cardTerminalUpdateInformation = cardTerminalUpdateInformation;
   }

   @JsonProperty(CONNECTOR_UPDATE_INFORMATION)
   public UpdateInformationMgmt[] getConnectorUpdateInformation() {
      return connectorUpdateInformation;
   }

   @JsonProperty(CONNECTOR_UPDATE_INFORMATION)
   public void setConnectorUpdateInformation(UpdateInformationMgmt[] connectorUpdateInformation) {
      this.connectorUpdateInformation = connectorUpdateInformation;
   }

   @JsonProperty(DOWNLOADED_UPDATES)
   public String[] getDownloadedUpdates() {
      return downloadedUpdates;
   }

   @JsonProperty(DOWNLOADED_UPDATES)
   public void setDownloadedUpdates(String[] downloadedUpdates) {
      this.downloadedUpdates = downloadedUpdates;
   }

   @JsonProperty(DOWNLOADING_UPDATES)
   public String[] getDownloadingUpdates() {
      return downloadingUpdates;
   }

   @JsonProperty(DOWNLOADING_UPDATES)
   public void setDownloadingUpdates(String[] downloadingUpdates) {
      this.downloadingUpdates = downloadingUpdates;
   }

   @JsonProperty(INSTALLING_UPDATES)
   public String[] getInstallingUpdates() {
      return installingUpdates;
   }

   @JsonProperty(INSTALLING_UPDATES)
   public void setInstallingUpdates(String[] installingUpdates) {
      this.installingUpdates = installingUpdates;
   }

   @JsonProperty(LAST_UPDATE)
   public String getLastUpdate() {
      return lastUpdate;
   }

   @JsonProperty(LAST_UPDATE)
   public void setLastUpdate(String lastUpdate) {
      this.lastUpdate = lastUpdate;
   }

   @JsonProperty(SCHEDULED_UPDATES)
   public GeplantesUpdate[] getScheduledUpdates() {
      return scheduledUpdates;
   }

   @JsonProperty(SCHEDULED_UPDATES)
   public void setScheduledUpdates(GeplantesUpdate[] scheduledUpdates) {
      this.scheduledUpdates = scheduledUpdates;
   }

}
