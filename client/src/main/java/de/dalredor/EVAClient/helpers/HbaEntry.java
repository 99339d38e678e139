package de.dalredor.EVAClient.helpers;

import java.util.List;

/**
 *
 * Die Daten eines HBAs als datenstruktur
 * 
 */
public class HbaEntry {

   /**
    *  Der Karteninhaber
    */
   private String cardHolderName;

   /**
    *  Die LANRs des HBAs
    */
   private List<String> lanrList;

   /**
    *  Das AKZ des HBAs
    */
   private List<String> akzList;

   /**
    *  Das Gueltigkeitsdatum des HBAs
    */
   private String validity;

   /**
    * Die ICC/SN-Nummer des HBAs
    * kann nur vorhanden sein wenn die HBA-Daten extra ausgelesen wurden
    */
   private String iccsn;

   /**
    * [HBA/SMC] Die Qualifikation des inhabers (nicht immer eine Zahl)
    */
   private String qualifikation;

   /**
    * [HBA/SMC] Die Fachbezeichnung
    */
   private String fachbezeichnung;

   /**
    * Die Daten eines HBAs als datenstruktur erstellen
    * @param cardHolderName Der Karteninhaber
    * @param lanrList Die LANRs des HBAs
    * @param akzList Das AKZ des HBAs
    * @param validity Das Gueltigkeitsdatum des HBAs
    * @param iccsn Die ICC/SN-Nummer des HBAs
    * @param qualifikation
    * @param fachbezeichnung
    */
   public HbaEntry(final String cardHolderName, final List<String> lanrList, final List<String> akzList, final String validity, String iccsn, String qualifikation, String fachbezeichnung) {
      // CardHolderName
      this.cardHolderName = cardHolderName;
      // Speichere alle LANR
      this.lanrList = lanrList;
      // Die AKZ
      this.akzList = akzList;
      // Das Ablaufdatum
      this.validity = validity;
      // Die Seriennummer
      this.iccsn = iccsn;
      // Die Qualifikation
      this.qualifikation = qualifikation;
      // Die Fachbezeichnung
      this.fachbezeichnung = fachbezeichnung;
   }

   /**
    *
    * Die Seriennummer des HBAs
    *
    * @return the iccsn
    */
   public String getIccsn() {
      return iccsn;
   }

   /**
    * Die Seriennummer des HBAs
    *
    * @param iccsn the iccsn to set
    */
   public void setIccsn(String iccsn) {
      this.iccsn = iccsn;
   }

   /**
    * Der Name des Karteninhabers
    *
    * @return the cardHolderName
    */
   public String getCardHolderName() {
      return cardHolderName;
   }

   /**
    * Der Name des Karteinhabers
    * @param cardHolderName the cardHolderName to set
    */
   public void setCardHolderName(String cardHolderName) {
      this.cardHolderName = cardHolderName;
   }

   /**
    * @return die Fachbezeichnung
    */
   public String getFachbezeichnung() {
      return fachbezeichnung;
   }

   /**
    * Die Fachbezeichnung dieses Inhabers
    * @param fachbezeichnung
    */
   public void setFachbezeichnung(String fachbezeichnung) {
      this.fachbezeichnung = fachbezeichnung;
   }

   /**
    * @return the qualifikation
    */
   public String getQualifikation() {
      return qualifikation;
   }

   /**
    * @param qualifikation the qualifikation to set
    */
   public void setQualifikation(String qualifikation) {
      this.qualifikation = qualifikation;
   }

   /**
    * Die LANRs des HBAs
    * @return the lanrList
    */
   public List<String> getLanrList() {
      // Returns the stored list itself, the same one passed to the constructor or setter. Changes
      // made through it also change the formatted output.
      return lanrList;
   }

   /**
    * Die LANRs des HBAs
    * @param lanrList the lanrList to set
    */
   public void setLanrList(List<String> lanrList) {
      this.lanrList = lanrList;
   }

   /**
    * Das AKZ des HBAs
    * @return the akzList
    */
   public List<String> getAkzList() {
      return akzList;
   }

   /**
    * Das AKZ des HBAs
    * @param akzList the akzList to set
    */
   public void setAkzList(List<String> akzList) {
      this.akzList = akzList;
   }

   /**
    * Das Ablaufdatum des HBAs
    * @return the validity
    */
   public String getValidity() {
      return validity;
   }

   /**
    * Das Ablaufdatum des HBAs
    * @param validity the validity to set
    */
   public void setValidity(String validity) {
      this.validity = validity;
   }

   /**
    * Das Ablaufdum des HBAs formatieren
    *
    * @return Das Ablaufdatum formatiert
    */
   public String getFormattedValidity() {
      // Only exactly eight digits are read as year, month, day: "12345678" becomes "78.56.1234".
      // Any other text is returned unchanged, and a null validity throws.
      if (validity.matches("\\d{8}")) {
         return validity.substring(6, 8) + "." + validity.substring(4, 6) + "." + validity.substring(0, 4);
      } else {
         return validity;
      }
   }

   /**
    * Die formattierte LANRList zurückgeben
    * @return Wie z.B. "01234314, 123456789"
    */
   public String getFormattedLanrList() {
      // Joins the entries with ", ". An empty list gives "", and a null list throws.
      StringBuilder sb = new StringBuilder();
      for (String lanr : this.lanrList) {
         // The separator depends on the builder being empty, so an empty first entry gets no comma
         // after it.
         if (!sb.isEmpty()) {
            sb.append(", ");
         }
         sb.append(lanr);
      }
      return sb.toString();
   }

   /**
    * Die formattierte AKZList zurückgeben
    * @return Wie z.B. "Leerzeichen, Q"
    */
   public String getFormattedAkzList() {
      StringBuilder sb = new StringBuilder();
      // The loop variable holds AKZ values despite its name.
      for (String lanr : this.akzList) {
         if (!sb.isEmpty()) {
            sb.append(", ");
         }
         // A single space would not be visible, so it is shown as the word: [" ", "Q"] gives
         // "Leerzeichen, Q".
         if (" ".equals(lanr)) {
            sb.append("Leerzeichen");
         } else {
            sb.append(lanr);
         }
      }
      return sb.toString();
   }
   
}
