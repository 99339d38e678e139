/*
 * Builds the "Demo-Modus" menu, whose items open test versions of client dialogs and features
 * without a real workflow. Every listener is an anonymous class that captures the EVAClient and
 * reads its current UCI, patient and documentation code when clicked, not when the menu is built.
 * The menu holds a phone-call simulation, a submenu with one entry per plugin ID found at build
 * time, and a "GUI-Dialoge testen" submenu with archive import, eArztbrief, patient search,
 * documentation code, text module and UA search tests. The eArztbrief test first copies a test PDF
 * into the eabr directory and gathers receivers from the database, then opens the dialog.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientPluginLocator;
import de.dalredor.EVAClient.dialogs.DokukuerzelDialog;
import de.dalredor.EVAClient.dialogs.EVAeArztbriefDialog2026;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.dialogs.TextbausteinDialog;
import de.dalredor.EVAClient.evaarchiv.ArchiveDocumentDialog;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.module.TAPI.TAPIDemoFrame;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.logging.Level;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class DemoMenu {

  /**
   * Erzeugt ein Demo-Menü 
   */
  public static JMenu getDemoMenu(final EVAClient evaClient, final TAPIDemoFrame tapiDemoFrame) {
    JMenu demoMenu = new JMenu("Demo-Modus");
    demoMenu.setMnemonic(KeyEvent.VK_D);
    demoMenu.setIcon(Icons.getImageIcon("16", "actions", "get-hot-new-stuff"));
    /*
     * Telefonanruf simulieren
     */
    JMenuItem menuItem = new JMenuItem("Telefon-Anrufe simulieren", Icons.getImageIcon("16", "actions", "call-start"));
    menuItem.setMnemonic(KeyEvent.VK_T);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // An empty icon list marks a frame that has not been set up yet, so it is centred on the
        // main panel and given the client's icons only on first use; later openings keep the
        // position the user chose.
        if (tapiDemoFrame.getIconImages().isEmpty()) {
          tapiDemoFrame.setLocationRelativeTo(evaClient.getMainPanel());
          if (evaClient.getIconImages() != null) {
            tapiDemoFrame.setIconImages(evaClient.getIconImages());
          }
        }
        tapiDemoFrame.setVisible(true);
      }
    });
    demoMenu.add(menuItem);
    /*
     * Plugin starten
     */
    final JMenu pluginMenu = new JMenu("Plugin starten");
    pluginMenu.setMnemonic(KeyEvent.VK_P);
    pluginMenu.setIcon(Icons.getImageIcon("16", "apps", "preferences-plugin"));
    // Plugin IDs are read once when the menu is built; plugins that appear later get no entry
    // until the menu is created again.
    for (final String pluginID : EVAClientPluginLocator.getAllPluginIDs(evaClient.getLogger())) {
      JMenuItem pluginMenuItem = new JMenuItem(pluginID);
      pluginMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          String parameters = JOptionPane.showInputDialog(evaClient.getMainFrame(), "Sie können Plugin-Parameter angeben:", "Plugin-Parameter", JOptionPane.QUESTION_MESSAGE);
          // A cancelled input dialog returns null and starts nothing; an empty input still starts
          // the plugin, with the ID followed by a space.
          if (parameters != null) {
            evaClient.startPlugin(pluginID + " " + parameters, false);
          }
        }
      });
      pluginMenu.add(pluginMenuItem);

    }
    demoMenu.add(pluginMenu);
    /*
     * GUI-Dialoge testen
     */
    menuItem = new JMenu("GUI-Dialoge testen");
    menuItem.setMnemonic(KeyEvent.VK_G);
    menuItem.setIcon(Icons.getImageIcon("16", "status", "script-error"));
    
    /*
     * EVA-Archiv Test
     */
    JMenuItem unterMenuItem = new JMenuItem("EVA Archiv - Dokument-Import testen", Icons.getImageIcon("16", "abasoft", "evaarchiv"));
    unterMenuItem.setMnemonic(KeyEvent.VK_A);
    unterMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        List<File> fileList = new ArrayList<File>();
        // All test files are expected under PROG/TEST of the client's EVAEXT path; missing files
        // are passed on to the dialog as they are.
        String pathToFiles = evaClient.getPathToEvaextEio() + "/PROG/TEST/";
        fileList.add(new File(pathToFiles + "Test.pdf"));
        fileList.add(new File(pathToFiles + "Test.rtf"));
        fileList.add(new File(pathToFiles + "Test.tif"));
        Map<Integer, String> metaInfo = new HashMap<Integer, String>(7);
        metaInfo.put(13, "Test");
        metaInfo.put(12, "Test");
        metaInfo.put(20, "Muster Software AG, Musterstadt");
        ArchiveDocumentDialog archiveDocumentDialog = new ArchiveDocumentDialog(evaClient, evaClient.getUCI(), ArchiveDocumentDialog.DialogContext.DEMO, false);
        // The document date handed to the dialog lies 100,000,000 ms (about 27.8 hours) before
        // now; the dialog's result is only logged.
        evaClient.getLogger().log(Level.INFO, "EVA Archiv Dokument-Import Testergebnis: " + archiveDocumentDialog.showDialog(evaClient.getMainPanel(), -1, metaInfo, fileList, new Date(System.currentTimeMillis() - 100000000), "Das ist ein Testdokument"));
      }
    });
    menuItem.add(unterMenuItem);
    
    /*
     * EVA eArztbrief Bereitstellen Test
     */
    unterMenuItem = new JMenuItem("EVA eArztbrief - Bereitstellen", Icons.getImageIcon("16", "actions", "mail-message-new"));
    unterMenuItem.setMnemonic(KeyEvent.VK_E);
    unterMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent _e) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // PDF-Datei, die in das eabr-Verzeichnis kopiert und fuer die der Dialog gestartet wird
        File testPdf = new File(evaClient.getPathToEvaextEio() + "/PROG/TEST/Test.pdf");
        // nextInt(1,100) gives 1 to 99, so the ID runs from 1980_01_01_000000_1 to
        // 1980_01_01_000000_99 and the PDF goes to eabr/<id>/<id>.pdf.
        String fileID = "1980_01_01_000000_" + new Random().nextInt(1,100);
        File eAbr = new File(evaClient.getPathToEvaextEio() + "/PROG/EJC/eabr/" + fileID + "/" + fileID + ".pdf");
        
        String brAKZ = "";
        String brUANR = "";
        List<Long> ccUaIdList = new ArrayList<>();
        try {
          // FileUtils.copyFile creates missing parent directories and, with true, keeps the source
          // file's timestamp.
          FileUtils.copyFile(testPdf, eAbr, true);

          // The code is escaped before being put into the M string literal; $G yields an empty
          // string when no AKZ is stored.
          if(!evaClient.getDokumentationsKuerzel().isEmpty()) {
            brAKZ = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "w $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\",\"AKZ\"))");
          }
          if(evaClient.getPatientID() > 0) {
            // Erster gefundener Empfaenger wird Hauptempfaenger, weitere kommen in die CC-Liste
            List<String> indexList = new ArrayList<>(List.of(".15"));
            // The global reference is written with doubled quotes for getValue; unless the stored
            // NO_CC setting for UA is "J", indices .18 to .20 are also searched for CC receivers.
            if(!Objects.equals(evaClient.getEVAConnector().getValue(evaClient.getUCI(), "^PRM(\"\"BR\"\",\"\"NO_CC\"\",\"\"UA\"\")", false), "J")) {
              indexList.addAll(List.of(".18", ".19", ".20"));
            }
            if(!Objects.equals(evaClient.getEVAConnector().getValue(evaClient.getUCI(), "^PRM(\"\"BR\"\",\"\"NO_CC\"\",\"\"HA\"\")", false), "J")) {
              indexList.add(".151");
            }
            for(String s : indexList) {
              try {
                // The patient ID and the suffix are joined into one numeric subscript, e.g.
                // patient 42 with ".15" reads ^SD(42.15).
                String ids = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "w $G(^SD(" + evaClient.getPatientID() + s + "))");
                // The first non-blank value becomes the main receiver; later values are parsed as
                // Long and added to the CC list once each and only if they differ from the main
                // receiver.
                if(!ids.isBlank() && brUANR.isBlank()) {
                  brUANR = ids;
                } else {
                  // A blank or non-numeric value throws NumberFormatException here and is skipped
                  // by the catch below.
                  Long id = Long.valueOf(ids);
                  if (!Objects.equals(ids, brUANR) && !ccUaIdList.contains(id)) {
                    ccUaIdList.add(id);
                  }
                }
              } catch (NumberFormatException ex) {
                // keine gueltige Zahl
              }
            }
          }
        } catch (IOException | MumpsExecuteException ex) {
          // Datei konnte nicht kopiert werden oder Datenbankabfrage fehlgeschlagen
          evaClient.getLogger().log(Level.WARNING, "EVA eArztbrief Test: Datei konnte nicht kopiert werden oder Datenbankabfrage fehlgeschlagen", ex);
        }

        // The dialog is still built when the copy or a lookup failed, with whatever was found;
        // without a current patient the patient ID is passed as an empty string.
        EVAeArztbriefDialog2026 eAbrDialog = new EVAeArztbriefDialog2026(evaClient, fileID, evaClient.getUCI(), evaClient.getPatientID() > 0 ? String.valueOf(evaClient.getPatientID()) : "",
            MumpsHelper.escapeQuotationMarks(brAKZ), brUANR, sdf.format(new Date()), "", "Testbrief", false, "Arztbrief");
        ccUaIdList.forEach(uaId -> eAbrDialog.addCcReceiver(uaId));
        // Offers Test.docx, .pdf, .rtf, .tif and .txt as attachments, keeping only files that can
        // be read.
        eAbrDialog.addAttachments(Arrays.asList("docx,pdf,rtf,tif,txt".split(",")).stream().map(s -> new File(evaClient.getPathToEvaextEio() + "/PROG/TEST/Test." + s)).filter(file -> file.canRead()).toList());
        eAbrDialog.enableDialog();
      }
    });
    menuItem.add(unterMenuItem);
    
    /*
     * Patientensuche Test
     */
    unterMenuItem = new JMenuItem("Patientensuche", Icons.getImageIcon("16", "medical", "Search patient"));
    unterMenuItem.setMnemonic(KeyEvent.VK_P);
    unterMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        PatientSearchDialog psd = new PatientSearchDialog(evaClient, evaClient.getUCI());
        try {
          // The current patient is preloaded so the search dialog starts from them.
          EVAPatient evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
          evaPatient = psd.showDialog(null, evaPatient, "");
          // If the dialog returns null the client is switched to patient ID 0.
          evaClient.switchToPatient(evaClient.getUCI(), true, evaPatient == null ? 0 : evaPatient.getPatientID());
        } catch (RemoteException | MumpsExecuteException ex) {
          // Patient konnte nicht geladen werden
          evaClient.getLogger().log(Level.WARNING, "Patientensuche: Patient konnte nicht geladen werden", ex);
        }

      }
    });
    menuItem.add(unterMenuItem);
    
    /*
     * Auswahl Dokumentationskürzel
     */
    unterMenuItem = new JMenuItem("Auswahl Dokumentationskürzel", Icons.getImageIcon("16", "apps", "system-users"));
    unterMenuItem.setMnemonic(KeyEvent.VK_D);
    unterMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        EVADokumentationskuerzel dk = new DokukuerzelDialog(evaClient).showDialog(evaClient.getMainFrame(), null, evaClient.getDokumentationsKuerzel(),
            new ArrayList<>(), "Test Dialog Auswahl Dokumentationskürzel");
        // Only a non-null choice is logged.
        if (dk != null) {
          evaClient.getLogger().log(Level.INFO, "Dokukürzel: " + dk.getKuerzel());
        }
      }
    });
    menuItem.add(unterMenuItem);
    
    /*
     * Auswahl Textbausteine
     */
    unterMenuItem = new JMenuItem("Auswahl Textbausteine", Icons.getImageIcon("16", "actions", "insert-text"));
    unterMenuItem.setMnemonic(KeyEvent.VK_T);
    unterMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        EVATextbaustein tb = new TextbausteinDialog(evaClient).showDialog(evaClient.getMainFrame(), null, "");
        if (tb != null) {
          evaClient.getLogger().log(Level.INFO, "Textbaustein: " + tb.getName());
        }
      }
    });
    menuItem.add(unterMenuItem);
    demoMenu.add(menuItem);
    
    unterMenuItem = new JMenuItem("UA-Suche", Icons.getImageIcon("16", "medical", "Search doctor"));
    unterMenuItem.setMnemonic(KeyEvent.VK_U);
    unterMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Only a non-null ID returned by the search dialog is logged.
        Long uaid = new UASucheDialog(evaClient).enableDialog(evaClient.getMainFrame(), evaClient.getUCI(), "", "", false, false, false, false, false, null);
        if (uaid != null) {
          evaClient.getLogger().log(Level.INFO, "UA: " + uaid);
        }
      }
    });
    menuItem.add(unterMenuItem);
    demoMenu.add(menuItem);
    return demoMenu;
  }
}
