/*
 * Runs one background thread that works through a queue of GUI requests against the fax box
 * connection: table and job refreshes, deletions and service notifications. Callers add requests
 * through addRequest, and a companion thread started from run adds a table refresh every few
 * seconds. run polls the shared synchronized list and handles one request at a time. When a socket
 * call returns its failure value, stelleVerbindungWiederHer blocks the loop behind a progress
 * dialog while a SwingWorker reconnects, and then the call is retried once. The volatile shutdown
 * flag ends the poll loop, the refresh thread and any pending reconnect attempts together.
 */
package de.dalredor.EVAClient.module.evafax.evabox;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.evafax.gui.FaxPanel;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;

import java.awt.Cursor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

/**
 * Thread, der alle von der GUI abgeschickten Requests abarbeitet,
 * also insb. die Tabelle aktualisiert oder Faxe löscht
 */
public class RequestHandler extends Thread {

    /**
     * Current handler; getInstance never hands out one whose shutdown flag was set at the moment
     * of its check.
     */
    private static RequestHandler instance = null;

    /**
     * Holt sich die Instanz des RequestHandlers
     * @return RequestHandler
     */
    public static RequestHandler getInstance() {
        return instance != null && !instance.shutdown ? instance : renewInstance();
    }

    /**
     * The old handler is shut down first, so its loop exits at its next check and closes its
     * socket; the new thread is only constructed here, not started.
     */
    public static RequestHandler renewInstance() {
        if (instance != null) {
            instance.shutdown();
        }
        instance = new RequestHandler();
        return instance;
    }

    /**
     * Written by callers on other threads and read by the poll loop, the refresh thread and the
     * reconnect worker, hence volatile.
     */
    private volatile boolean shutdown = false;
    /**
     * FIFO queue shared with the refresh thread; compound steps such as check-then-remove lock on
     * the list itself, because the synchronized wrapper guards only single calls.
     */
    private final List<Request> requests = Collections.synchronizedList(new LinkedList<>());

    private RequestHandler() {
        // Daemon, so a handler that is still polling does not keep the JVM alive; the refresh
        // thread created in run inherits this status from it.
        setDaemon(true);
    }

    public void addRequest(Request req) {
        synchronized (requests) {
            // A table or job refresh is dropped when the last queued request is already a table
            // refresh, and all other types are always appended. For example, with [DEL_FAXJOBS,
            // GET_TABELLE] queued, a new GET_FAXJOBS is discarded and another DEL_FAXJOBS is
            // added.
            if (requests.isEmpty() || (
                    req.getRequestType() != Request.RequestType.GET_TABELLE && req.getRequestType() != Request.RequestType.GET_FAXJOBS
                    || requests.get(requests.size() - 1).getRequestType() != Request.RequestType.GET_TABELLE
                    )) {
                requests.add(req);
            }
        }
    }

    public void run() {
        // Taken once here and replaced by the result of each reconnect, which is either a fresh
        // instance or null.
        EvaFaxSocket evaFaxSocket = EvaFaxSocket.getInstance();
        EvaFaxPanel evaFaxPanel = EvaFaxPanel.getInstance();

        // The refresh thread is started from inside the loop's own thread, so it exists only while
        // a handler is running.
        starteAktualisierungsThread();

        while (!shutdown) {
            Request request = null;

            // Peek and remove happen under one lock, so the refresh thread cannot add between
            // them.
            synchronized (requests) {
                if (!requests.isEmpty()) {
                    request = requests.get(0);
                    requests.remove(0);
                }
            }

            if (request == null) {
                // Idle polling interval: a new request waits up to about 50 ms before it is picked
                // up.
                Helpers.trySleep(50);
                continue;
            }

            ArrayList<String[]> daten;

            switch (request.getRequestType()) {
                case GET_TABELLE:

                    daten = evaFaxSocket.aktualisiereFaxtabelle();
                    if (daten != null) {
                        evaFaxPanel.aktualisiereDaten(daten);
                    } else {
                        // A null from the reconnect always comes with shutdown already set, so the
                        // loop ends before the null socket is touched again and the final
                        // disconnect is skipped.
                        evaFaxSocket = stelleVerbindungWiederHer(evaFaxSocket);
                        // reconnect erfolgreich
                        if (evaFaxSocket != null) {
                            daten = evaFaxSocket.aktualisiereFaxtabelle();
                            if (daten != null) {
                                evaFaxPanel.aktualisiereDaten(daten);
                            } else if (!shutdown) {
                                // Only one retry follows a reconnect; the error message is
                                // suppressed while the handler is shutting down.
                                Helpers.zeigeVerbindungsstörung();
                            }
                        }
                    }
                    break;

                case GET_FAXJOBS:
                    daten = evaFaxSocket.aktualisiereFaxjobs(request.getEvaFaxIDs());
                    // erfolgreich
                    if (daten != null) {
                        evaFaxPanel.aktualisiereFaxjobs(daten);
                    } else {
                        evaFaxSocket = stelleVerbindungWiederHer(evaFaxSocket);
                        // reconnect erfolgreich
                        if (evaFaxSocket != null) {
                            daten = evaFaxSocket.aktualisiereFaxjobs(request.getEvaFaxIDs());
                            if (daten != null) {
                                evaFaxPanel.aktualisiereFaxjobs(daten);
                            } else if (!shutdown) {
                                Helpers.zeigeVerbindungsstörung();
                            }
                        }
                    }
                    break;

                // Normale Löschung
                case DEL_FAXJOBS:
                // Löschung defekter Faxes wird analog ausgeführt
                case DEL_DEFEKT_FAXES:
                    // A null result means the call itself failed and triggers a reconnect. A
                    // non-empty array lists the IDs the box could not delete; these are reported
                    // and passed to the active panel's removeDeletedFaxes.
                    String[] failedJobs = evaFaxSocket.löscheFaxjobs(request.getEvaFaxIDs());
                    if (failedJobs == null) {
                        evaFaxSocket = stelleVerbindungWiederHer(evaFaxSocket);
                        // Reconnect erfolgreich
                        if (evaFaxSocket != null) {
                            failedJobs = evaFaxSocket.löscheFaxjobs(request.getEvaFaxIDs());
                            if (failedJobs == null) {
                                Helpers.zeigeVerbindungsstörung();
                            }
                        }
                    } else if (failedJobs.length > 0) {
                        Helpers.zeigeFehlgeschlageneLöschung(failedJobs);
                        EvaFaxPanel.getInstance().getAktivesFaxPanel().removeDeletedFaxes(failedJobs);
                    }
                    // Zusatzaktionen bei Löschung defektes Faxes
                    if (request.getRequestType() == Request.RequestType.DEL_DEFEKT_FAXES) {
                        // For defect faxes, every requested ID is marked through a command on the
                        // fax UCI and added to the shared list, whether or not the deletion above
                        // succeeded.
                        Arrays.stream(request.getEvaFaxIDs()).forEach(evaFaxID -> EvaFaxPanel.executeCommand(EvaFaxPanel.getFaxUCI(), "S ^EVAFAX(\"DEFEKT_DELETED\"," + evaFaxID + ")=\"\""));
                        // Locks the list object itself, so the bulk addAll is one step for any
                        // code synchronizing on the same list.
                        synchronized (EvaFaxPanel.getDeletedFailedFaxes()) {
                            EvaFaxPanel.getDeletedFailedFaxes().addAll(Arrays.asList(request.getEvaFaxIDs()));
                        }
                    }
                    break;
                // EVA-Fax-Service benachrichtigen
                case NOTIFY_EVA_FAX_SERVICE:
                    // The notification returns a boolean instead of data. After a second failure
                    // the affected IDs are shown, but a reconnect that ends in null skips that
                    // message.
                    if (!evaFaxSocket.notifyEvaFaxService()) {
                        evaFaxSocket = stelleVerbindungWiederHer(evaFaxSocket);
                        // Reconnect erfolgreich
                        if (evaFaxSocket != null && !evaFaxSocket.notifyEvaFaxService()) {
                            Helpers.zeigeFehlgeschlageneBenachrichtigung(request.getEvaFaxIDs());
                        }
                    }
                    break;
            }
        }

        // Disconnect
        if (evaFaxSocket != null) {
            // Reached only after shutdown; the socket is null here when the last reconnect was
            // cancelled or failed.
            evaFaxSocket.trenneVerbindung();
        }
    }

    /**
     * Versucht, die Verbindung zur EVA-Box wiederherzustellen
     * @return Neue Verbindung zur EVA-Box; zeigt einen Ladebalken an
     * Null wird in folgenden Fällen zurückgegeben:
     * 	- Benutzer hat auf Abbrechen gedrückt
     * 	- Neue EVA-Box-Verbindung ist gleich der alten
     * 	- RequestHandler killed sich selbst (shutdown == true)
     */
    private EvaFaxSocket stelleVerbindungWiederHer(EvaFaxSocket evaFaxSocket) {
        // Hintergrund-Thread, der die Verbindung wiederherstellen will
        SwingWorker worker = new SwingWorker() {
            // Runs off the event thread and reports only through property changes: RESULT carries
            // the new socket on success and null on cancel or after the last attempt.
            @Override
            protected Void doInBackground() throws Exception {
                firePropertyChange("PROGRESS", null, 1);

                String evaboxIP = evaFaxSocket.getEvaboxIP();
                // 5 mal soll versucht werden, die Verbindung wiederherzustellen, insofern der RequestHandler nicht gerade gestoppt wurde oder der Benutzer auf Abbrechen klickt
                for (int i = 0; i < 5 && !shutdown && !isCancelled(); i++) {
                    EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Verbindung zur EVA-Box abgebrochen -> Versuche, Verbindung wiederherzustellen (Versuch " + (i + 1) + " von 5)...");
                    // Alte Verbindung zuerst trennen
                    if (evaFaxSocket.isConnected()) {
                        evaFaxSocket.trenneVerbindung();
                        // Warte, bis die alte Verbindung beendet ist
                        for (int i2 = 0; evaFaxSocket.isConnected() && i2 < 200 && !isCancelled(); i2++) {
                            Helpers.trySleep(10);
                        }
                        if (isCancelled()) {
                            firePropertyChange("RESULT", null, null);
                            return null;
                        }
                        // alte Verbindung konnte immer noch nicht beendet werden
                        if (evaFaxSocket.isConnected()) {
                            EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Alte EVA-Box-Verbindung konnte nicht geschlossen werden");
                            continue;
                        }
                    }
                    // Each attempt replaces the shared socket singleton and connects to the same
                    // box address the old socket used.
                    EvaFaxSocket newEvaFaxSocket = EvaFaxSocket.renewInstance();
                    // Verbindungswiederherstellung erfolgreich
                    if (newEvaFaxSocket.init(evaboxIP)) {
                        EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Verbindung zur EVA-Box (" + evaboxIP + ") konnte wiederhergestellt werden");
                        EvaFaxPanel.getInstance().setLoading(false);
                        // Oberfläche wieder aktivieren
                        aktiviereOberfläche(true);
                        firePropertyChange("RESULT", null, newEvaFaxSocket);
                        return null;
                    }
                    Helpers.trySleep(1000);
                }
                firePropertyChange("RESULT", null, null);
                return null;
            }
        };
        // Öffnet Ladebalken
        ProgressDialog dialog = new ProgressDialog(EvaFaxPanel.getInstance().getEvaClient(), worker, null, null, true, null, true, "Verbindung wiederherstellen", "Die Verbindung zur EVA-Box wird wiederhergestellt", "<html>EVA hat die Verbindung zur EVA-Box verloren und versucht nun,<br>sie wiederherzustellen. Bitte warten Sie einen Moment.</html>");

        // Disabled before showDialog blocks; only a successful attempt enables it again, since
        // both failure paths close the plugin.
        aktiviereOberfläche(false);

        // blockiert, bis ein Ergebnis vorliegt oder abgebrochen wurde
        EvaFaxSocket newEvaFaxSocket = (EvaFaxSocket) dialog.showDialog();
        // Benutzer hat auf "Abbrechen" gedrückt
        if (newEvaFaxSocket == null || worker.isCancelled()) {
            EvaFaxPanel.getLogger().log(Level.FINE, "Benutzer hat Verbindungswiederherstellung abgebrochen");
            shutdown();
            EvaFaxPanel.getInstance().getEvaClient().closeActivePlugin();
            return null;
        }
        // Verbindungswiederherstellung fehlgeschlagen
        else if (newEvaFaxSocket.equals(evaFaxSocket)) {
            EvaFaxPanel.getLogger().log(Level.WARNING, "Verbindungswiederherstellung fehlgeschlagen; beende EVA-Fax");
            shutdown();
            EvaOkDialog.getInstance(EvaFaxPanel.getInstance().getEvaClient()).showDialog(null, null, 1, "Verbindungswiederherstellung fehlgeschlagen", "Die Verbindung konnte nicht wiederhergestellt werden", "<html>Die Verbindung zur EVA-Box konnte nicht wiederhergestellt werden.<br>Bitte öffnen Sie das EVA-Fax-Programm neu.</html>");
            EvaFaxPanel.getInstance().getEvaClient().closeActivePlugin();
            return null;
        }
        // erfolgreich
        else {
            return newEvaFaxSocket;
        }
    }

    /**
     * Aktiviert oder deaktiviert sämtliche Komponenten von EvaFaxPanel und aktivem FaxPanel
     * @param isEnabled Ob die Komponenten aktiviert werden sollen
     */
    private void aktiviereOberfläche(boolean isEnabled) {
        // Reflection over each field declared by EvaFaxPanel, read from the singleton. Swing
        // components get a wait cursor while disabled and the default cursor when enabled. Other
        // field types are left alone, and inaccessible fields are skipped silently.
        for (Field field : EvaFaxPanel.class.getDeclaredFields()) {
            field.setAccessible(true);
            try {
                Object obj = field.get(EvaFaxPanel.getInstance());
                if (obj instanceof JComponent jcomp) {
                    jcomp.setCursor(isEnabled ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    jcomp.setEnabled(isEnabled);
                }
            } catch (IllegalAccessException ignore) {
            }
        }
        // Das JPanel selbst bleibt aktiviert
        EvaFaxPanel.getInstance().setEnabled(true);
        // Fields of the currently active FaxPanel only have their enabled state toggled, with no
        // cursor change.
        for (Field field : FaxPanel.class.getDeclaredFields()) {
            field.setAccessible(true);
            try {
                Object obj = field.get(EvaFaxPanel.getInstance().getAktivesFaxPanel());
                if (obj instanceof JComponent) {
                    ((JComponent) obj).setEnabled(isEnabled);
                }
            } catch (IllegalAccessException ignore) {
            }
        }
    }

    /**
     * Aktualisiert regelmäßig die FaxTabelle
     */
    private void starteAktualisierungsThread() {
        // Adds to the list directly, which bypasses the duplicate filter in addRequest, and then
        // waits the configured number of seconds.
        Thread thread = new Thread(() -> {
            while (!shutdown) {
                if (!shutdown) {
                    Request request = new Request(Request.RequestType.GET_TABELLE);
                    requests.add(request);
                }
                // The rate is read again on every cycle, so a changed setting applies from the
                // next wait.
                String aktualisierungsrate = EvaFaxPanel.executeCommand(EvaFaxPanel.getFaxUCI(), "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"AKTUALISIERUNGSRATE\"))");
                // Pausiere für "aktualisierungsrate" Sekunden
                int zeit = 5;
                try {
                    // A reply that is not an integer, e.g. "abc", leaves the default of 5 s; a
                    // reply of "10" gives ten one-second sleeps.
                    zeit = Integer.parseInt(aktualisierungsrate);
                } catch (NumberFormatException ignore) {
                    EvaFaxPanel.getLogger().log(Level.FINE, "EVA-Fax: Aktualisierungsrate konnte nicht erkannt werden (Ganzzahl): \"" + aktualisierungsrate + "\"");
                }
                // Sleeping in one-second steps lets shutdown stop this thread within about a
                // second instead of after the full interval.
                for (int i = 0; i < zeit && !shutdown; i++) {
                    Helpers.trySleep(1000);
                }
            }
        });
        thread.start();
    }

    /**
     * Stops the RequestHandler
     */
    public void shutdown() {
        // Only sets the flag; each loop notices it at its next check, and run closes the socket
        // afterwards.
        shutdown = true;
    }
}
