/*
 * Runs off the event thread as a SwingWorker: after an optional wait it has a server function
 * store the patient's appointments under a temporary ^K200 subscript, reads that subscript,
 * deletes it, and turns each entry into a Termin with calendar and reason colors. The ID returned
 * by the server command is the only link to the stored data, so the read must follow the command
 * and the kill must follow the read. done() then hands listeners either the list or a fixed error
 * text; a cancelled run fires no event.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminauskunft;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.module.terminverwaltung.Termin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Lädt die Termine eines Patienten (pnr &gt; 0) oder der temporären Patienten (pnr "0") im
 * Hintergrund, auf Wunsch nur die eines Tages (ttj im Format yyyyMMdd). Die Liste hat die Form der
 * Terminplan-Liste (siehe GetTerminPlanWorker); done() meldet sie als "LIST", einen Fehler als "ERROR".
 */
public class GetTerminAuskunftWorker extends SwingWorker<List<Termin>, Void>
{
    /**
     * Fixed text used both for the log entry and as the value of the ERROR event.
     */
    private final static String errorMsg = "Die Termindaten konnten nicht vom Server bezogen werden";
    private final EVAClient evaClient;
    private final Logger logger;
    private final String pnr;
    private final String ttj;
    /**
     * Milliseconds to sleep before loading; zero or a negative value skips the wait.
     */
    private final long delay;

    public GetTerminAuskunftWorker(EVAClient evaClient, String pnr, String ttj, long delay)
    {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.pnr = pnr;
        this.ttj = ttj;
        this.delay = delay;
    }

    @Override
    protected List<Termin> doInBackground() throws Exception
    {
        if (delay > 0)
        {
            try
            {
                // An interrupt during the wait cancels the worker and returns before any server
                // access, so done() sees a cancellation and stays silent.
                Thread.sleep(delay);
            }
            catch (InterruptedException interruptedException)
            {
                cancel(true);
                return null;
            }
        }
        LinkedList<Termin> termine = new LinkedList<>();
        try
        {
            EVAConnector connector = evaClient.getEVAConnector();
            // A missing connector or direct connection becomes a RemoteException, which is logged
            // and rethrown like any server failure and ends as ERROR.
            if (connector == null || connector.getEVADirect() == null)
                throw new RemoteException("Es besteht keine Datenbankverbindung.");
            String tmuci = evaClient.getTmUCI();
            // $$SETTMV2^UTIL2 gets the namespace, patient number and day and writes back the
            // subscript under ^K200 where it stored the results; trim() strips surrounding
            // whitespace so an empty answer is recognised.
            String globalID = connector.executeCommandWithoutStringTranslation(tmuci, "W $$SETTMV2^UTIL2(\""
                    + tmuci + "\",\"" + pnr + "\",\"" + ttj + "\")").trim();
            // An empty ID means nothing was stored, so an empty list is returned without reading
            // or killing any global.
            if (globalID.isEmpty())
            {
                return termine;
            }
            Globals globals = connector.getGlobals(tmuci, "K200", 4, new String[] { globalID });
            // The temporary node is removed right after reading, even when the worker was
            // cancelled in the meantime.
            connector.killGlobal(tmuci, "^K200", new String[] { globalID });
            // Checked only after the kill, so a cancelled worker still removes its temporary data
            // before returning.
            if (isCancelled())
            {
                return null;
            }
            // Bezeichnung und Farben der Kalender (^TMPRM("TP"|"SAM")) und der Behandlungsdauer-Kürzel
            Globals tpGlobals = connector.getGlobals(tmuci, "TMPRM", 4, new String[] { "TP" });
            Globals samGlobals = connector.getGlobals(tmuci, "TMPRM", 3, new String[] { "SAM" });
            Globals bhdGlobals = MumpsHelper.getBehandlungsdauerKuerzelGlobals(connector, tmuci);
            // Aufbau wie beim Terminplan: (Datum,Kalender,lfd. Nr.)=Termindaten, ,1)=Typ;Nummer;TNR, ,2)=Patientendaten
            for (Map.Entry<String, GlobalMap> entry1 : globals.getGlobalMap().getGlobalMap().entrySet())
            {
                Calendar calendar;
                try
                {
                    // A date key that cannot be converted skips its whole subtree of appointments.
                    calendar = MumpsHelper.getCalendarFromHorolog(entry1.getKey());
                }
                catch (NumberFormatException ignore)
                {
                    continue; // irgendwas ist kaputt
                }
                for (GlobalMap map2 : entry1.getValue().getGlobalMap().values())
                {
                    for (GlobalMap map3 : map2.getGlobalMap().values())
                    {
                        // An entry needs its own appointment data and subnode 1; subnode 2 is
                        // optional and becomes null.
                        if (map3.getValue() == null || map3.get("1") == null)
                        {
                            continue;
                        }
                        // The limit 4 keeps any further semicolons inside the fourth part; e.g.
                        // "A;17;T5" gives termNum 17 and "T5" as third argument, while "A;x" fails
                        // parseInt and "A" has no index 1, so both are skipped.
                        String[] termParam2 = map3.get("1").getValue().getValue().split(";", 4);
                        String tPatInfo = map3.get("2") == null ? null : map3.get("2").getValue().getValue();
                        int termNum;
                        try
                        {
                            termNum = Integer.parseInt(termParam2[1]);
                        }
                        catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore)
                        {
                            continue; // ungültige Terminnummer überspringen
                        }
                        // Each Termin gets its own clone of the date, because all entries under
                        // one date key share one Calendar object.
                        Termin termin = new Termin(termParam2[0], (Calendar) calendar.clone(), termParam2.length > 2 ? termParam2[2] : "", termNum, map3.getValue().getValue(), tPatInfo);
                        setFarben(termin, tpGlobals, samGlobals, bhdGlobals);
                        termine.addLast(termin);
                    }
                }
            }
        }
        catch (RemoteException | MumpsExecuteException e)
        {
            // Only connection and M execution errors are logged here; rethrowing makes get() in
            // done() throw an ExecutionException, which ends as ERROR just like any other
            // exception.
            logger.log(Level.WARNING, errorMsg, e);
            throw e;
        }
        return termine;
    }

    /**
     * Kalenderbezeichnung und -farben (bei Sammelaufrufen die des Sammelaufrufs) und die
     * Anlassfarben des Behandlungsdauer-Kürzels, die Vordergrundfarbe je Scheinart.
     */
    private void setFarben(Termin termin, Globals tpGlobals, Globals samGlobals, Globals bhdGlobals)
    {
        String kal = termin.getTmKalender();
        // A group call takes precedence: its colors come from ^TMPRM("SAM") and no calendar name
        // is set.
        if (!termin.getSammelaufruf().isEmpty())
        {
            String sam = termin.getSammelaufruf();
            termin.setKalenderBgColor(MumpsHelper.getMumpsColor(samGlobals.getValueFromSubindizes(new String[] { sam, "FARBE", "HG" }), logger));
            termin.setKalenderFgColor(MumpsHelper.getMumpsColor(samGlobals.getValueFromSubindizes(new String[] { sam, "FARBE", "VG" }), logger));
        }
        else if (!kal.isEmpty() && tpGlobals.getGlobalMap().getGlobalMap().get(kal) != null)
        {
            // Only calendars present in ^TMPRM("TP") get a name and colors; a missing name becomes
            // an empty string.
            termin.setKalenderBezeichnung(Objects.toString(tpGlobals.getValueFromSubindizes(new String[] { kal }), ""));
            termin.setKalenderBgColor(MumpsHelper.getMumpsColor(tpGlobals.getValueFromSubindizes(new String[] { kal, "FARBE", "HD", "HG" }), logger));
            termin.setKalenderFgColor(MumpsHelper.getMumpsColor(tpGlobals.getValueFromSubindizes(new String[] { kal, "FARBE", "HD", "VG" }), logger));
        }
        String bhd = termin.getBehandlungsdauerKuerzel();
        // When bhdGlobals is null or lacks the code, no reason colors are set.
        if (!bhd.isEmpty() && bhdGlobals != null && bhdGlobals.getGlobalMap().getGlobalMap().get(bhd) != null)
        {
            termin.setAnlassBgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[] { bhd, "FN", "HG" }), logger));
            // Scheinart P, B and H map to the subscripts PR, BG and HZV; e.g. "B" reads
            // (bhd,"FN","VG","BG"), and any other value reads the general (bhd,"FN","VG").
            String schein = "P".equals(termin.getSchein()) ? "PR" : "B".equals(termin.getSchein()) ? "BG" : "H".equals(termin.getSchein()) ? "HZV" : null;
            termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(schein == null
                    ? new String[] { bhd, "FN", "VG" } : new String[] { bhd, "FN", "VG", schein }), logger));
        }
    }

    @Override
    protected void done()
    {
        try
        {
            List<Termin> termine = get();
            // A null result is replaced by an empty list, so listeners of LIST never receive null.
            firePropertyChange("LIST", null, termine == null ? Collections.emptyList() : termine);
        }
        catch (CancellationException | InterruptedException e1)
        {
            // durch cancel()
        }
        catch (ExecutionException e2)
        {
            // The failure from doInBackground arrives wrapped; the event carries only the fixed
            // message, not the cause.
            logger.log(Level.WARNING, errorMsg, e2);
            firePropertyChange("ERROR", null, errorMsg);
        }
    }
}
