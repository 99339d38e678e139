/*
 * Loads the EPA access log from the database on a background thread and hands it to the GUI as a
 * Result. doInBackground reads two global lists, the general one under subscript "0" and the one
 * for the current patient ID, and turns each into AccessProtocolEntry objects with
 * processAccessProtocolGlobals. It gathers them in one shared list. done then publishes the
 * Result, success or failure, as the "RESULT" property change.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.management;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable.AccessProtocolEntry;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class LoadAccessProtocolEntriesWorker extends SwingWorker<Void, Void> {

  private final EVAClientInterface evaClient;

  /**
   * Filled only in doInBackground, general entries first and patient entries second; this same
   * list object goes into the success Result.
   */
  private final ArrayList<AccessProtocolEntry> accessProtocolEntries = new ArrayList<>();

  /**
   * Set on both the success and the failure path before done reads it.
   */
  private Result result;

  public LoadAccessProtocolEntriesWorker(final EVAClientInterface evaClient) {
    this.evaClient = evaClient;
  }

  @Override
  protected Void doInBackground() {
    firePropertyChange("PROGRESS", null, 1);
    try {
      // Both reads finish before any processing, so if either throws, nothing is added and a
      // failed Result is produced.
      final List<Global> generellAccessProtocolEntryGlobals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "EPA", 2, "log", "access", "0").getGlobals();
      final List<Global> patientRelatedAccessProtocolEntryGlobals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "EPA", 2, "log", "access", Long.toString(evaClient.getPatientID())).getGlobals();
      accessProtocolEntries.addAll(processAccessProtocolGlobals(generellAccessProtocolEntryGlobals));
      accessProtocolEntries.addAll(processAccessProtocolGlobals(patientRelatedAccessProtocolEntryGlobals));

      result = new Result(true, accessProtocolEntries);
    } catch (MumpsExecuteException | RemoteException ex) {
      // Only database and RMI errors are caught; the failed Result has no entry list, so its
      // getAccessProtocolEntries returns null.
      evaClient.getLogger().log(Level.SEVERE, "Zugriffsprotokoll konnte nicht abgerufen werden", ex);
      result = new Result(false);
    }
    return null;
  }

  /**
   * Groups globals by their first subscript into one entry and sets one field per second
   * subscript; for example ("7","action") and ("7","time") both fill the entry for key "7".
   * Grouping is per call, so equal keys in the general and patient lists give separate entries,
   * and the order follows HashMap iteration.
   */
  private ArrayList<AccessProtocolEntry> processAccessProtocolGlobals(final List<Global> globals) {
    final HashMap<String, AccessProtocolEntry> accessProtocolEntriesMap = new HashMap<>();

    for (final Global global : globals) {
      final String[] indices = global.getIndizes();
      // Only two subscripts (entry key, field name) are understood; any other depth is logged and
      // skipped.
      if (indices.length == 2) {
        final String index = indices[0];
        final String type = indices[1];
        final String value = global.getValue();

        final AccessProtocolEntry accessProtocolEntry;
        if (accessProtocolEntriesMap.containsKey(index)) {
          accessProtocolEntry = accessProtocolEntriesMap.get(index);
        } else {
          accessProtocolEntriesMap.put(index, accessProtocolEntry = new AccessProtocolEntry());
        }

        switch (type) {
          case "action":
            accessProtocolEntry.setAction(value);
            break;
          case "documentation abbreviation":
            accessProtocolEntry.setDocumentationAbbreviation(value);
            break;
          case "repositoryUniqueID":
            accessProtocolEntry.setRepositoryUniqueID(value);
            break;
          case "documentUniqueID":
            accessProtocolEntry.setDocumentUniqueID(value);
            break;
          case "documentTitle":
            accessProtocolEntry.setDocumentTitle(value);
            break;
          case "insurant ID":
            accessProtocolEntry.setInsurantID(value);
            break;
          case "adhoc codes":
            // For example "a;b" gives two codes; String.split drops trailing empty parts.
            accessProtocolEntry.setAdHocConfidentialityCodes(value.split(";"));
            break;
          case "adhoc expiration":
            accessProtocolEntry.setAdHocExpirationDate(value);
            break;
          case "time":
            // The MUMPS horolog value becomes a Calendar, then a local date-time in that
            // Calendar's own time zone.
            final Calendar calendar = MumpsHelper.getCalendarFromHorolog(value);
            final LocalDateTime dateTime = LocalDateTime.
                    ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId());
            accessProtocolEntry.setAccessTime(dateTime);
            break;
          default:
            // Unknown field names are only logged, so the entry's other fields are still filled.
            evaClient.getLogger().warning("Unbekannter Index im Zugriffsprotokoll: \"" + type + "\"");
            break;
        }
      } else {
        evaClient.getLogger().warning("Unbekannte Globalstruktur: " + Arrays.toString(indices));
      }
    }

    return new ArrayList<>(accessProtocolEntriesMap.values());
  }

  @Override
  protected void done() {
    // Runs on the event dispatch thread after doInBackground; with a null old value the change is
    // always delivered.
    firePropertyChange("RESULT", null, result);
  }

  /**
   * Outcome of one load: true with the entries, or false with none.
   */
  public static class Result {

    private final boolean status;

    private ArrayList<AccessProtocolEntry> accessProtocolEntries;

    public Result(final boolean status, final ArrayList<AccessProtocolEntry> accessProtocolEntries) {
      this.status = status;
      this.accessProtocolEntries = accessProtocolEntries;
    }

    public Result(final boolean status) {
      this.status = status;
    }

    public boolean getStatus() {
      return status;
    }

    public ArrayList<AccessProtocolEntry> getAccessProtocolEntries() {
      return accessProtocolEntries;
    }
  }
}
