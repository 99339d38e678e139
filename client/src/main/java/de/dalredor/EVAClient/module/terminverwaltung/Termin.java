/*
 * Holds one appointment, built from two semicolon-separated strings: the constructor maps the
 * first string's fields by position onto appointment data and the second onto patient contact
 * data. The date is stored as given, and a separate Calendar keeps only the hour and minute. Some
 * positions are not read at all. Calendar name and the default, reason, calendar and patient-name
 * colors can be set after construction; the other values only come from the constructor.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;

/**
 * Datenbeschreibung der Termine aus der Terminverwaltung
 */
public class Termin {
    /**
     * Datum des Termins
     */
  private Calendar terminDatum;
    /**
     * Uhrzeit des Termins
     */
  private Calendar terminZeit;
  private String tnr;
  private int nummer = 0;
  private String tmKalender = "";
  /**
   * Not parsed from the parameters; filled only through setKalenderBezeichnung.
   */
  private String kalenderBezeichnung = "";
  private String sammelaufruf = "";
  /**
   * Field 1 of parameter1; stays 0 when that field is missing or not an integer.
   */
  private int dauer = 0;
  private String anlass = "";
  private String dokuKuerzel = "";  
  private String behandlungsdauerKuerzel = "";
  /**
   * Filled only for typ "ON", from field 4; for other types field 4 goes to
   * behandlungsdauerKuerzel instead.
   */
  private String behandlungsGruende = "";
  private String marker = "";
  private String schein = "";
  /**
   * Null when field 8 is missing or cannot be parsed.
   */
  private Calendar vergabeDatum;
  private Calendar aenderungsDatum;
  private String tPatName = "";
  private String tPatGebDat = "";
  private String tPatTelefon = "";
  private String tPatMobil = "";
  private String tPatEmail = "";
  /**
   * The reason, default and calendar colors are never parsed; they stay null until a setter is
   * called.
   */
  private Color anlassFgColor;
  private Color anlassBgColor;
  private Color tPatNameFgColor;
  private Color tPatNameBgColor;
  private Color defaultFgColor;
  private Color defaultBgColor;
  private Color kalenderFgColor;
  private Color kalenderBgColor;
  private String typ = "";
    /**
     * ID des Termins
     */
  private String UID = "";
  private String onlineStatus = "";
  /**
   * Field 17 yields up to three caregivers with colors; betreuer2 and betreuer3 are filled only
   * when that field uses the "$&$&" form.
   */
  private String betreuer = "";
  private Color betreuerFgColor;
  private Color betreuerBgColor;
    private String betreuer2 = "";
    private Color betreuer2FgColor;
    private Color betreuer2BgColor;
    private String betreuer3 = "";
    private Color betreuer3FgColor;
    private Color betreuer3BgColor;
  
    /**
     * Konstruktor der Termindaten
     * @param typ technischer Typ des Termins (z.B. ON für online Termine)
     * @param terminDatum Datum des Termins
     * @param tnr Termin Nummer (technischer Schlüssel)
     * @param nummer Praxisintern,tägliche Nummer der Termine
     * @param parameter1 String-Paket mit Daten, die auf die Termin-Daten gemappt werden.
     * @param parameter2 String-Paket mit Daten, die auf die Patienten-Daten gemappt werden.
     */
  public Termin(String typ,Calendar terminDatum,String tnr,int nummer,String parameter1,String parameter2) {
    // typ is dereferenced when parameter1 has a third or fifth field, so it must not be null then.
    this.typ = typ;
    
    // The caller's Calendar is stored as is, so later changes to it show up in getDate and
    // getTerminDatum.
    this.terminDatum = terminDatum;
    // Only hour and minute are copied and year and month are fixed to January 1970, so the value
    // serves as a time of day; day of month, seconds and milliseconds keep the values of the
    // current clock.
    this.terminZeit = Calendar.getInstance();
    this.terminZeit.set(Calendar.YEAR,1970);
    this.terminZeit.set(Calendar.MONTH,Calendar.JANUARY);
    this.terminZeit.set(Calendar.HOUR_OF_DAY,terminDatum.get(Calendar.HOUR_OF_DAY));
    this.terminZeit.set(Calendar.MINUTE,terminDatum.get(Calendar.MINUTE));
    
    this.tnr = tnr;
    this.nummer = nummer;
    if (parameter1 != null) {
      // Fields are matched by index, so missing trailing fields keep their defaults; indexes 6,
      // 11, 12 and above 19 are ignored. Example: "K1;15;Kontrolle" sets tmKalender "K1", dauer 15
      // and anlass "Kontrolle".
      String[] params = parameter1.split(";");
      for (int i = 0; i < params.length; i++) {
        String param = params[i].trim();
        switch (i) {
          case 0:
            this.tmKalender = param;
            break;
          case 1:
            try {
              this.dauer = Integer.parseInt(param);
            } catch (NumberFormatException nfe) {
            }
            break;
          case 2:
            this.anlass = param;
            if (typ.equals("ON")) {
              // For online appointments the "^"-separated list becomes comma-separated: "a^b"
              // turns into "a, b".
              this.anlass = this.anlass.replace("^",", ");
            }
            break;
          case 3:
            this.dokuKuerzel = param;
            break;
          case 4:
            if (typ.equals("ON")) {
              this.behandlungsGruende = param.replace("^",", ");
            } else {
              this.behandlungsdauerKuerzel = param;
            }
            break;
          case 5:
            this.marker= param;
            break;
          case 7:
            this.schein= param;
            break;
          case 8:
            try {
              // Only NumberFormatException is caught; a field that fails this way leaves the date
              // null.
              this.vergabeDatum = MumpsHelper.getCalendarFromHorolog(param);
            } catch (NumberFormatException nfe) {
            }
            break;
          case 9:
            try {
              this.aenderungsDatum = MumpsHelper.getCalendarFromHorolog(param);
            } catch (NumberFormatException nfe) {
            }
            break;
          case 10:
              this.UID = param;
            break;
          case 13:
             this.onlineStatus = param;
             break;   
          case 14:
             this.sammelaufruf = param;
             break;
          case 15:
            // The patient-name colors set here can later be replaced through the setters.
            this.tPatNameFgColor = MumpsHelper.getMumpsColor(param,null);
            break;
          case 16:
            this.tPatNameBgColor = MumpsHelper.getMumpsColor(param,null);
            break;
          case 17:
          // Fields 18 and 19 fall through to here but do nothing on their own; they are read only
          // inside the plain branch of field 17.
          case 18:
          case 19:
            if (i == 17) {
              // The packed form holds name, colors, second name, second colors, third name, third
              // colors; "^" is turned into ";" first because ";" already separates the outer
              // fields. Example: "A$&$&x^y$&$&B" gives betreuer "A", colors parsed from "x;y", and
              // betreuer2 "B".
              if (param.contains("$&$&")) {
                param = param.replaceAll("\\^", ";");
                String[] betreuerParams = param.split("\\$&\\$&");
                for (int ii = 0; ii < betreuerParams.length; ii++) {
                  switch (ii) {
                    case 0:
                      this.betreuer = betreuerParams[0];
                      break;
                    case 1:
                      Color[] colors = MumpsHelper.getMumpsColors(betreuerParams[1]);
                      // Colors are taken only when exactly two come back, foreground then
                      // background; otherwise both stay null.
                      if (colors!=null && colors.length==2) {
                        this.betreuerFgColor = colors[0];
                        this.betreuerBgColor = colors[1];
                      }
                      break;
                    case 2:
                      this.betreuer2 = betreuerParams[2];
                      break;
                    case 3:
                      colors = MumpsHelper.getMumpsColors(betreuerParams[3]);
                      if (colors!=null && colors.length==2) {
                        this.betreuer2FgColor = colors[0];
                        this.betreuer2BgColor = colors[1];
                      }
                      break;
                    case 4:
                      this.betreuer3 = betreuerParams[4];
                      break;
                    case 5:
                      colors = MumpsHelper.getMumpsColors(betreuerParams[5]);
                      if (colors!=null && colors.length==2) {
                        this.betreuer3FgColor = colors[0];
                        this.betreuer3BgColor = colors[1];
                      }
                      break;
                  }
                }
                // Leaves the outer switch at once, with the same effect as the break after this
                // block.
                break;
              } else {
                // Plain form: the name alone, with colors from fields 18 and 19 joined by ";",
                // e.g. "a" and "b" give "a;b", and only "a" when field 19 is absent.
                this.betreuer = param;
                // Farben des Betreuers stehen in den Feldern 18 und 19
                Color[] colors = params.length>18 ? MumpsHelper.getMumpsColors(params[18]+(params.length>19?";"+params[19]:"")) : null;
                if (colors!=null && colors.length==2) {
                  this.betreuerFgColor = colors[0];
                  this.betreuerBgColor = colors[1];
                }
              }
            }
            break;
        }

      }
    }
    if (parameter2 != null) {
      // Patient fields: 0 name, 1 birth date, 3 phone, 5 mobile, 6 email; positions 2 and 4 are
      // skipped.
      String[] params = parameter2.split(";");
      for (int i = 0; i < params.length; i++) {
        String param = params[i].trim();
        switch (i) {
          case 0:
            tPatName = param;
            break;
          case 1:
            tPatGebDat = param;
            break;
          case 3:
            tPatTelefon = param;
            break;
          case 5:
            tPatMobil = param;
            break;
          case 6:
            tPatEmail = param;
            break;
        }
      }
    }
  }
  
  
  public String getTyp() {
    return this.typ;
  }
  
  public Calendar getTerminDatum() {
    return this.terminDatum;
  }
  
  /**
   * Full date and time of the appointment, taken from the stored Calendar.
   */
  public Date getDate() {
    return this.terminDatum.getTime();
  }
  
  /**
   * Time of day on a fixed 1970 date, usable for sorting or comparing times regardless of the day.
   */
  public Date getTime() {
    return this.terminZeit.getTime();
  }
  
    /**
     * Termin Nummer (technischer Schlüssel)
     */
  public String getTNR() {
    return this.tnr;
  }
    /**
     * Praxisintern,tägliche Nummer der Termine
     */
 
  public Integer getNummer() {
    // Auto-boxed from the int field, so it is never null.
    return this.nummer;
  }
  
  public String getTmKalender() {
    return this.tmKalender;
  }

  public String getKalenderBezeichnung() {
    return this.kalenderBezeichnung;
  }

  public String getSammelaufruf() {
    return sammelaufruf ;
  }

  public int getDauer() {
    return this.dauer;
  }
  
  public String getAnlass() {
    return this.anlass;
  }

  public String getDokuKuerzel() {
    return this.dokuKuerzel;
  }

  public String getMarker() {
    return this.marker;
  }

  public String getSchein() {
    return this.schein;
  }

  /**
   * Maps the one-letter code to its long name; an unknown, empty or null code gives "".
   */
  public String getScheinLang() {
    if ("B".equals(this.schein)) {
      return "Berufsgenossenschaft";
    }
    if ("H".equals(this.schein)) {
       return "Hausärztliche Versorgung";
    }
    if ("K".equals(this.schein)) {
       return "Gesetzliche Versicherung";
    }
    if ("P".equals(this.schein)) {
       return "Privat";
    }
    return "";
  }


  public String getBehandlungsdauerKuerzel() {
    return this.behandlungsdauerKuerzel;
  }
  
  public String getBehandlungsGruende() {
    return this.behandlungsGruende;
  }
  
  /**
   * Null when field 8 was missing or could not be parsed.
   */
  public Date getVergabeDatum() {
    if (vergabeDatum!=null) {
      return this.vergabeDatum.getTime();
    }
    return null;
  }

  public Date getAenderungsDatum() {
    if (aenderungsDatum!=null) {
      return this.aenderungsDatum.getTime();
    }
    return null;
  }
  
    /**
     * UID der Termine
     */
  
  public String getUID() {
    return this.UID;
  }
  
  public String getOnlineStatus() {
    return this.onlineStatus;
  }

  public String getTPatName() {
    return this.tPatName;
  }

  public String getTPatGebDat() {
    return this.tPatGebDat;
  }

  public String getTPatTelefon() {
    return this.tPatTelefon;
  }

  public String getTPatMobil() {
    return this.tPatMobil;
  }

  public String getTPatEmail() {
    return this.tPatEmail;
  }

  public Color getDefaultFgColor() {
    return this.defaultFgColor;
  }

  public Color getDefaultBgColor() {
    return this.defaultBgColor;
  }

  public Color getAnlassFgColor() {
    return this.anlassFgColor;
  }

  public Color getAnlassBgColor() {
    return this.anlassBgColor;
  }

  public Color getTPatNameFgColor() {
    return this.tPatNameFgColor;
  }

  public Color getTPatNameBgColor() {
    return this.tPatNameBgColor;
  }

  public Color getKalenderFgColor() {
    return this.kalenderFgColor;
  }

  public Color getKalenderBgColor() {
    return this.kalenderBgColor;
  }

  public String getBetreuer() {
    return this.betreuer;
  }

  public Color getBetreuerFgColor() {
    return this.betreuerFgColor;
  }

  public Color getBetreuerBgColor() {
    return this.betreuerBgColor;
  }

  public String getBetreuer2() {
    return this.betreuer2;
  }

  public Color getBetreuer2FgColor() {
    return this.betreuer2FgColor;
  }

  public Color getBetreuer2BgColor() {
    return this.betreuer2BgColor;
  }

  public String getBetreuer3() {
    return this.betreuer3;
  }

  public Color getBetreuer3FgColor() {
    return this.betreuer3FgColor;
  }

  public Color getBetreuer3BgColor() {
    return this.betreuer3BgColor;
  }


  /**
   * Filled by the caller after construction, since the parameter strings do not carry the calendar
   * name.
   */
  public void setKalenderBezeichnung(String kalenderBezeichnung) {
    this.kalenderBezeichnung = kalenderBezeichnung;
  }

  public void setDefaultFgColor(Color color) {
    this.defaultFgColor = color;
  }

  public void setDefaultBgColor(Color color) {
    this.defaultBgColor = color;
  }

  public void setAnlassFgColor(Color color) {
    this.anlassFgColor = color;
  }

  public void setAnlassBgColor(Color color) {
    this.anlassBgColor = color;
  }

  public void setTPatNameFgColor(Color color) {
    this.tPatNameFgColor = color;
  }

  public void setTPatNameBgColor(Color color) {
    this.tPatNameBgColor = color;
  }

  public void setKalenderFgColor(Color color) {
    this.kalenderFgColor = color;
  }

  public void setKalenderBgColor(Color color) {
    this.kalenderBgColor = color;
  }


}
