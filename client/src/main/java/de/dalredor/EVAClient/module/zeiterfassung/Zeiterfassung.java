/*
 * Provides the time-tracking plugin for the EVA client and holds the state that the rest of the
 * module reads through static members. The client calls init first. It checks the documentation
 * abbreviation, then either the admin list and admin password or the user's own time-tracking
 * password, offering to create one if none is stored. From those checks it sets hasAccess and
 * loads flags and maps from the database through DBHandler. createGUI builds the MainPanel only
 * when hasAccess is true. getPanel then returns that panel, or closes the plugin and returns an
 * empty one. The module's other classes reach evaClient, the flags and the maps through the static
 * fields and getters.
 */
package de.dalredor.EVAClient.module.zeiterfassung;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Static fields are overwritten by every init, so all instances share one set of login state and
 * maps.
 */
public class Zeiterfassung implements EVAClientGUIPlugin {
  

  /**
   * Kept static so panels and helpers can reach the client without an instance reference.
   */
  public static EVAClientInterface evaClient;
  private EVAConnector connector;
  private Logger logger;
  // Panel
  private static MainPanel mainPanel;

  private String uci;
  private String title;
  /**
   * Font size factor copied from the client in init, for scaling the GUI.
   */
  public static float skalierung;
  public static boolean isAdmin;
  public static boolean isLoggedIn;
  public static boolean userGroupsActive;
  /**
   * Result of the access checks in init; createGUI and getPanel read it to decide whether a real
   * panel exists.
   */
  private boolean hasAccess;
  /**
   * Set true early in init and false by close or by a denied getPanel; other code polls it through
   * isPluginActive.
   */
  private static final AtomicBoolean pluginActive = new AtomicBoolean();

  public static Map<String, Map<LocalTime, String>> timesCorrectionStatusMap;
  public static Map<String, String> feiertageMap;
  public static Map<String, String> absenceMap;
  public static Map<String, String> absenceDaysMap;
  public static Map<Integer, String> dayOfMonthMap;
  public static Map<String, String> weekDaysAbsenceMap;
  public static Map<String, String> dkSaldoMap;
  /**
   * Reset to empty on each successful init and filled only when user groups are active.
   */
  private static String adminGroups;
  /**
   * The client's time-tracking abbreviation, used as the key for every per-user database node
   * below.
   */
  public static String dkZerf;
  public static String dkZerfName;

  /**
   * The autosave flag is ignored; closing never refuses and only marks the plugin inactive.
   */
  @Override
  public boolean close(boolean autosave) {
    pluginActive.set(false);
    return true;
  }

  @Override
  public void cleanup() {
  }

  @Override
  public void save() {
  }

  @Override
  public JPanel getPanel() {
    // createGUI did not build a panel in this case, so the plugin closes itself and returns a
    // blank placeholder instead of null.
    if (!hasAccess) {
      evaClient.closeActivePlugin();
      pluginActive.set(false);
      return new JPanel();
    } else {
      return Zeiterfassung.mainPanel;
    }
  }

  @Override
  public JMenu[] getMenu() {
    return new JMenu[0];
  }

  @Override
  public JPanel getBottomPanel() {
    return null;
  }

  @Override
  public void createGUI() throws Exception {
    if (hasAccess) {
      mainPanel = new MainPanel(evaClient);
    }
  }

  @Override
  public boolean isPatientRelated() {
    return false;
  }

  @Override
  public String getTitle() {
    return this.title;
  }

  @Override
  public boolean isDialog() {
    return false;
  }

  @Override
  public JDialog getDialog() {
    return null;
  }

  @Override
  public void postShow() {
    // mainPanel stays null when access was denied, so the sidebar is only touched after createGUI
    // built it.
    if (mainPanel != null) {
      mainPanel.collapseSidebar(false);
    }
  }

  @Override
  public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
    Zeiterfassung.evaClient = evaClient;
    this.connector = connector;
    this.logger = logger;
    this.uci = Zeiterfassung.evaClient.getUCI();
    skalierung = Zeiterfassung.evaClient.getFontSizeFactor();
    if ("ADMIN".equals(parameters)) {
      isAdmin = true;
    } else {
      isAdmin = false;
    }
    // Only the exact string "1" enables user groups; an empty or any other value disables them.
    userGroupsActive = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"general\",\"userGroupsActive\"))").equals("1") ? true : false;
    hasAccess = true;
    pluginActive.set(true);
    // Without an abbreviation no per-user lookup is possible, so init stops here before dkZerf is
    // read.
    if (evaClient.getDokumentationsKuerzel().trim().isEmpty()) {
      EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0 // message
              // type
              , "Zeiterfassung" // dialog
              // title
              , "Kein Dokukürzel angemeldet" // main text
              , "Es ist kein Dokumentationskürzel angemeldet. Bitte melden Sie sich mit Ihrem Dokumentationskürzel an, um die Zeiterfassung zu nutzen.");// small text
      hasAccess = false;
      return;
    }
    dkZerf = evaClient.getDKZerf();
    // Quotation marks are escaped so the abbreviation cannot break out of the M string literal.
    dkZerfName = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\"))");
    if (isAdmin) {
      String adminDKs = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"general\",\"adminDKs\"))");
      // An empty admin list places no restriction; otherwise the abbreviation must match one
      // comma-separated entry exactly, for example "AB,CD" admits "CD" but not "cd" or " CD".
      if (!adminDKs.isEmpty()) {
        hasAccess = ArrayUtils.contains(adminDKs.split(","), dkZerf);
        if (!hasAccess) {
          EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0 // message
                  // type
                  , "Zeiterfassung" // dialog
                  // title
                  , "Keine Berechtigung" // main text
                  , "Das Dokumentationskürzel \"" + dkZerf + "\" hat keine Berechtigung, die Administratoren Ansicht aufzurufen.");// small text
          return;
        }
      }
      // An empty list covers both "no stored passwords" and a reply made only of separators or
      // blanks.
      List<char[]> adminPasswords = getAdminPasswords();
      if (adminPasswords.isEmpty()) {
        EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0 // message
                // type
                , "Zeiterfassung" // dialog
                // title
                , "Kein Admin Passwort hinterlegt" // main text
                , "Es ist noch kein Passwort für die Administrator Ansicht der Zeiterfassung hinterlegt. Bitte legen Sie zuerest ein Passwort in der Passwortverwaltung an.");// small text
        hasAccess = false;
      } else {
        // A false result counts a wrong admin attempt; the trailing 1 marks the admin counter,
        // while the user path passes 0.
        if (!new PasswordDialog(evaClient).showDialog(evaClient.getMainFrame(), null, adminPasswords, "Zeiterfassung Admin Ansicht", "Passwort eingeben", "Bitte geben Sie das Passwort für die Admin-Ansicht der Zeiterfassung ein")) {
          DBHandler.executeCommandInCurrentUCI("D countWrongPassword^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",1)");
          hasAccess = false;
        }
      }
    } else {
      // The client password and the time-tracking password are read separately. The
      // create-password prompt appears only when both are empty.
      String dkPasswort = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",\"PASS2\"))");
      String zerfPasswort = DBHandler.executeCommandInZerfUCI("W $$PASSDEC^UTIL1($G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",\"passwortZeiterfassung\")))");
      if (dkPasswort.isEmpty() && zerfPasswort.isEmpty()) {
        // Two masked input fields, so the user types the new password twice.
        String fields = "M='Passwort',T='P',M='Passwort wiederholen',T='P'";
        String newPasswords = MultiInputDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Kein Passwort hinterlegt", "<html>Ihr Dokumentationskürzel ist nicht mit einem Passwort geschützt.<br> Bitte legen Sie ein Passwort für die Zeiterfassung fest, um diese zu nutzen</html>", fields);
        if (newPasswords != null && !newPasswords.isEmpty()) {
          // the dialog separates the field values with the unit separator character
          String[] newPasswordsSplit = newPasswords.split(Character.toString('\037'));
          // Both entries must be present and identical, for example "abc" and "abc" is saved,
          // while "abc" and "abd" or a single entry is rejected.
          if (newPasswordsSplit.length > 1 && newPasswordsSplit[0].equals(newPasswordsSplit[1])) {
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0 // message
                    // type
                    , "Zeiterfassung" // dialog
                    // title
                    , "Passwort" // main text
                    , "Das Passwort wurde gespeichert.");// small text
            // The first entry is trimmed and passed through PASSENC before it is stored under the
            // user's parameter node.
            DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",\"passwortZeiterfassung\")=$$PASSENC^UTIL1(\"" + MumpsHelper.escapeQuotationMarks(newPasswordsSplit[0].trim()) + "\")");
            hasAccess = true;
          } else {
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2 // message
                    // type
                    , "Zeiterfassung" // dialog
                    // title
                    , "Passwort" // main text
                    , "Die eingegebenen Passwörter stimmen nicht überein.");// small text
            hasAccess = false;
          }
        } else {
          // Cancelling the dialog or submitting nothing leaves the user without access.
          hasAccess = false;
        }
      } else if (!zerfPasswort.isEmpty()) {
        String result = MultiInputDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "Zeiterfassung", "Passwort eingeben", "Bitte geben Sie das Passwort für die Zeiterfassung ein:", "N='Passwort',T='P'");
        if (result == null || result.isEmpty()) {
          hasAccess = false;
        } else {
          // The trimmed input is compared with the value PASSDEC returned, so leading or trailing
          // blanks typed by the user are ignored.
          if (!result.trim().equals(zerfPasswort)) {
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2 // message
                    // type
                    , "Zeiterfassung" // dialog
                    // title
                    , "" // main text
                    , "Das eingegebene Passwort ist falsch.");// small text
            DBHandler.executeCommandInCurrentUCI("D countWrongPassword^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",0)");
            hasAccess = false;
          } else {
            hasAccess = true;
            // A correct entry clears the user's wrong-password counter, using flag 0 as in the
            // failure branch.
            DBHandler.executeCommandInCurrentUCI("D resetWrongPassword^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",0)");
          }
        }
      }
    }
    // Every denial path ends here, so nothing below runs without access.
    if (!hasAccess) {
      return;
    }
    if (isAdmin) {
      // The admin counter is reset only after all admin checks have passed.
      DBHandler.executeCommandInCurrentUCI("D resetWrongPassword^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\",1)");
    }
    adminGroups = "";
    if (userGroupsActive) {
      adminGroups = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"general\",\"userGroups\",\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\"))");
    }
    
    // Login state comes from the database routine; only "1" counts as logged in.
    isLoggedIn = DBHandler.executeCommandInCurrentUCI("W $$isLoggedIn^Zeiterfassung(\"" + MumpsHelper.escapeQuotationMarks(dkZerf) + "\")").equals("1") ? true : false;
    
    this.title = Zeiterfassung.evaClient.getTitleString(this.isPatientRelated(), this.getPluginName());
    
    // Needs a non-empty UCI and a positive EIO from the client, otherwise init fails with an
    // exception after access was granted.
    if (Zeiterfassung.evaClient.getUCI() != null && !Zeiterfassung.evaClient.getUCI().isEmpty() && Zeiterfassung.evaClient.getEIO() > 0) {
      
      // The maps are replaced with empty ones on each init, so data from an earlier session is
      // dropped.
      timesCorrectionStatusMap = new HashMap<>();
      feiertageMap = new HashMap<>();
      absenceMap = new HashMap<>();
      dkSaldoMap = new HashMap<>();
      
    } else {
      throw new MumpsExecuteException("Login-Vorgang noch nicht abgeschlossen, bitte erst danach in das Nachrichtenmodul wechseln!");
    }
    
  }

  @Override
  public String getID() {
    return "Zeiterfassung";
  }

  @Override
  public String getPluginName() {
    return "Zeiterfassung";
  }
  
  /**
   * Splits the routine's reply on a control-character separator, skips empty pieces and trims the
   * rest. For example, two passwords with an empty piece between them yield a list of two char
   * arrays.
   */
  private List<char[]> getAdminPasswords() {
    List<char[]> passwordList = new ArrayList<>();
    String passwordString = DBHandler.executeCommandInCurrentUCI("W $$getAdminPasswords^Zeiterfassung()");
    passwordList.clear();
    String[] passwordStringArray = passwordString.split(Character.toString('\027'));
    for (String password : passwordStringArray) {
      if (!password.isEmpty()) {
        passwordList.add(password.trim().toCharArray());
      }
    }
    return passwordList;
  }

  public static boolean isPluginActive() {
    return pluginActive.get();
  }
  
  /**
   * Assumes createGUI has built mainPanel. The header values are refreshed only in the user view,
   * while the times table is refreshed in both views.
   */
  public static void refreshDashBoard() {
    mainPanel.getDashboardPanel().showTimesTable();
    if(!isAdmin) {
      mainPanel.getHeaderPanel().refreshValues();
    }    
  }

  /**
   * Returns the live shared map rather than a copy, so callers' changes are visible module-wide.
   */
  public static Map<String, Map<LocalTime, String>> getTimesCorrectionStatusMap() {
    return timesCorrectionStatusMap;
  }
  
  public static Map<String, String> getFeiertageMap() {
    return feiertageMap;
  }

  public static Map<String, String> getAbsenceMap() {
    return absenceMap;
  }

  public static Map<String, String> getAbsenceDaysMap() {
    return absenceDaysMap;
  }

  public static String getAdminGroups() {
    return adminGroups;
  }

  public static void setAdminGroups(String adminGroups) {
    Zeiterfassung.adminGroups = adminGroups;
  }

  /**
   * Reflects the value read in init or set later through setIsLoggedIn.
   */
  public static boolean isIsLoggedIn() {
    return isLoggedIn;
  }

  public static void setIsLoggedIn(boolean isLoggedIn) {
    Zeiterfassung.isLoggedIn = isLoggedIn;
  }

  public static MainPanel getMainPanel() {
    return mainPanel;
  }
}
