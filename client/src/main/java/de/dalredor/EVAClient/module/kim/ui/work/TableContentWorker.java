/*
 * Loads one page or one index range of a KIM folder off the Swing event thread. It does this by
 * calling a KIMUTIL database function, which leaves the filtered records under a temporary ^K200
 * node. doInBackground picks that function from the folder and the constructor used, reads the
 * node and then deletes it. It turns each entry into a ServiceBean or MessageBean, highest ID
 * first. done() reports the result as property changes ("initDone" or "pageDone", optionally
 * "selectBean") and always resets the cursor, so listeners must be registered before execute().
 */
package de.dalredor.EVAClient.module.kim.ui.work;

import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.MessageBean;
import de.dalredor.EVAClient.module.kim.data.ServiceBean;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Cursor;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.swing.SwingWorker;

/**
 * Background Worker für die Befüllung der Tabellenmodelle innerhalb des KIM-Moduls.
 *
 */
public class TableContentWorker extends SwingWorker<List<AbstractBean>, Void> {

  private final String folderName;
  private final String akzlist;
  private final String username;
  private final String startIndex;
  private final String endIndex;
  private final int numToLoad;
  private final String selectIndex;

  /**
   * Standardkonstruktor.
   *
   * @param folderName Ordnername
   * @param akzlist    Filterliste für den Ausgangsordner
   * @param username   Benutzername
   * @param startIndex Startindex
   * @param numToLoad Anzahl der zu ladenden Beans
   * @param selectIndex Index der Zeile, die nach dem Laden markiert werden soll
   */
  public TableContentWorker(String folderName, String akzlist, String username,
      String startIndex, int numToLoad, String selectIndex) {
    this.akzlist = akzlist;
    this.username = username;
    this.folderName = folderName;
    this.startIndex = startIndex;
    // A null endIndex selects the paging commands, which load numToLoad entries from startIndex.
    this.endIndex = null;
    this.numToLoad = numToLoad;
    this.selectIndex = selectIndex;
  }

  /**
   * Alternativer Konstruktor, der zusätzlich zum {@code startIndex} einen {@code endIndex} festlegt.
   *
   * @param folderName     Ordnername
   * @param akzlist   akzlist
   * @param username  Benutzername
   * @param startIndex Startindex
   * @param endIndex   Endindex
   */
  public TableContentWorker(String folderName, String akzlist, String username,
      String startIndex, String endIndex) {
    this.akzlist = akzlist;
    this.username = username;
    this.folderName = folderName;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    // numToLoad is unused in range mode unless the folder is OUBX, which then receives 0.
    this.numToLoad = 0;
    // For a range load the row at startIndex is selected again once the table is refilled.
    this.selectIndex = startIndex;
  }

  @Override
  protected List<AbstractBean> doInBackground() throws Exception {
    String cmd, globalID;
    // Only range loads show the wait cursor, but done() resets it for every load.
    if (this.endIndex != null) {
      firePropertyChange("setCursor", null, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    EVAConnector evaConnector = KIM.evaConnector;
    // These checks sit outside the try, so their RemoteException reaches done() as an
    // ExecutionException and is logged there. The listeners then receive an empty list.
    if (evaConnector == null || evaConnector.getEVADirect() == null) {
      throw new RemoteException("Es besteht keine Datenbankverbindung");
    }
    String uci = KIM.uci;
    if (uci == null || uci.isEmpty()) {
      throw new RemoteException("Es ist kein UCI gesetzt");
    }
    try {
      // OUBX always uses collectKimMail with the akzlist filter, even when an endIndex was given.
      // akzlist is escaped because it goes inside a quoted MUMPS string.
      if (folderName.equals("OUBX")) {
        cmd = "W $$collectKimMail^KIMUTIL(\"" + folderName + "\",\""
            + MumpsHelper.escapeQuotationMarks(akzlist) + "\",\""
            + startIndex + "\",1," + this.numToLoad + ")";
      } else if (this.endIndex != null) {
        cmd = "W $$filterFolderEndIndex^KIMUTIL(\""
            + folderName + "\",\"" + startIndex + "\",\""
            + this.endIndex + "\",\"" + this.username + "\")";
      } else {
        cmd = "W $$filterFolder^KIMUTIL(\""
            + folderName + "\",\"" + startIndex + "\",1,"
            + this.numToLoad + ",\"" + username + "\")";
      }
      // Die Funktion liefert die ID eines ^K200-Eintrags mit den vorgefilterten Datensätzen
      globalID = evaConnector.executeCommand(uci, cmd).trim();
      // An empty ID means the function produced no node, so nothing is read or deleted.
      if (globalID.isEmpty()) {
        return null;
      }
      Globals globalsTmp = evaConnector.getGlobals(uci, "K200", 4, new String[]{globalID});
      // The temporary node is deleted right after reading and before the cancel check, so a
      // cancelled load still removes it.
      evaConnector.killGlobal(uci, "^K200", new String[]{globalID});
      Map<String, GlobalMap> map = globalsTmp.getGlobalMap().getGlobalMap();
      if (isCancelled()) {
        return null;
      }
      Set<Map.Entry<String, GlobalMap>> set = map.entrySet();
      // Sortierte Map
      TreeMap<Long, AbstractBean> beanMap = new TreeMap<>();
      for (Map.Entry<String, GlobalMap> entry : set) {
        long dbid;
        try {
          dbid = Long.parseLong(entry.getKey());
        } catch (NumberFormatException e) {
          KIM.logger.log(Level.WARNING, "Fehlerhafter Datenbankeintrag vorhanden: Ordner "
                  + folderName + ", ID " + entry.getKey(), e);
          continue;
        }
        GlobalMap globals = entry.getValue();
        // Entries without a root value cannot be classified and are skipped with a warning.
        if (globals == null || globals.getValue() == null
            || globals.getValue().getValue() == null) {
          KIM.logger.log(Level.WARNING, "Mail-ID " + dbid
                  + ": Fehlerhafter Datenbankeintrag vorhanden: Ordner " + folderName);
          continue;
        }
        try {
          String value = globals.getValue().getValue();
          // Only the text before the first caret is the type value. For example, "150^abc" gives
          // 150, which makes a MessageBean, and "3^x" gives a ServiceBean of type 3.
          if (value.contains("^")) {
            value = value.split("\\^")[0];
          }
          long rootVal = Long.parseLong(value);
          // A negative value is rejected through the same catch as unparsable text.
          if (rootVal < 0) {
            throw new NumberFormatException("Datenbankwert ist kleiner 0");
          } else if (rootVal < 100) {
            beanMap.put(dbid, new ServiceBean(uci, dbid, (int) rootVal, globals));
          } else {
            beanMap.put(dbid, new MessageBean(uci, dbid, rootVal, globals, folderName));
          }
        } catch (NumberFormatException | MessagingException | IOException e) {
          KIM.logger.log(Level.WARNING, "Mail-ID " + dbid
              + ": Fehlerhafter Datenbankeintrag vorhanden: Ordner " + folderName, e);
        }
      }
      List<AbstractBean> beans = new ArrayList<>(beanMap.size());
      // Newest first: IDs 5, 12 and 9 come out as 12, 9, 5.
      for (var entry : beanMap.descendingMap().entrySet()) {
        beans.add(entry.getValue());
      }
      return beans;
    } catch (RemoteException e) {
      KIM.logger.log(Level.WARNING, "Es besteht keine Datenbankverbindung", e);
    } catch (MumpsExecuteException e) {
      KIM.logger.log(Level.WARNING, "Fehler beim Ausführen einer Datenbankfunktion", e);
    }
    return null;
  }

  @Override
  protected void done() {
    List<AbstractBean> beans = null;
    try {
      // get() rethrows any exception from doInBackground wrapped in an ExecutionException.
      beans = get();
    } catch (CancellationException | InterruptedException e) {
      // no-op
    } catch (ExecutionException e) {
      KIM.logger.log(Level.WARNING, e.getLocalizedMessage(), e);
    }

    // A cancelled load sends no result events but still restores the cursor.
    if (!isCancelled()) {
      if (beans == null) {
        beans = Collections.emptyList();
      }
      // An empty startIndex marks the first load of a folder. The folder name is passed as the old
      // value so listeners can tell which folder the list belongs to.
      firePropertyChange(startIndex.isEmpty() ? "initDone" : "pageDone", folderName, beans);
      if (selectIndex != null) {
        firePropertyChange("selectBean", folderName, selectIndex);
      }
    }
    firePropertyChange("setCursor", null, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
