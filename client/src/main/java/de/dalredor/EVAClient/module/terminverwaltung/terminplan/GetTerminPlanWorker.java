/*
 * Loads one appointment plan on a background thread and turns it into a list of Termin objects.
 * The server first builds a temporary ^K200 node, whose header value becomes infos and whose
 * subtree is copied locally before the node is killed. Each entry in the copy becomes a Termin,
 * coloured from the parameter globals, the treatment-duration globals and the treatment-reason
 * globals. doInBackground writes infos and returns the list, and done() reads both on the event
 * thread once the background work is over.
 */
package de.dalredor.EVAClient.module.terminverwaltung.terminplan;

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
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Loads the appointment plan from the server in the background. When it finishes, done() fires
 * "INFO" and "LIST" property changes, unless the worker was cancelled, or "ERROR" when loading
 * failed.
 */
public class GetTerminPlanWorker extends SwingWorker<List<Termin>, Void>
{
    /**
     * Used both as the log text and as the value of the "ERROR" event, so listeners and the log
     * show the same message.
     */
    private final static String errorMsg = "Die Termindaten konnten nicht vom Server bezogen werden";
    private final EVAClient evaClient;
    private final Logger logger;
    /**
     * May be null; then no calendar label or calendar colours are set on any Termin.
     */
    private final Globals tmPrmGlobals;
    private final String tp;
    private final String ttj;
    /**
     * The five flags are sent as 1/0 arguments in the order Tm, Tf, Rs, Sp, On, which is not the
     * field order.
     */
    private final boolean showTm;
    private final boolean showTf;
    private final boolean showRs;
    private final boolean showOn;
    private final boolean showSp;
    /**
     * Wait before contacting the server; zero or negative skips the wait.
     */
    private final long delay;
    /**
     * Split header of the server node; stays null when the delay is interrupted or the server
     * returns no node ID.
     */
    private String[] infos;

    public GetTerminPlanWorker(EVAClient evaClient, Globals tmPrmGlobals, String tp, String ttj, boolean showTm, boolean showTf, boolean showRs, boolean showOn, boolean showSp, long delay)
    {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.tmPrmGlobals = tmPrmGlobals;
        this.tp = tp;
        this.ttj = ttj;
        this.showTm = showTm;
        this.showTf = showTf;
        this.showRs = showRs;
        this.showOn = showOn;
        this.showSp = showSp;
        this.delay = delay;
    }

    @Override
    protected List<Termin> doInBackground() throws Exception
    {
        // An interrupt during the wait, as cancel(true) causes, cancels the worker and returns
        // without any server call.
        if (delay > 0)
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException  interruptedException)
            {
                cancel(true);
                return null;
            }
        }
        LinkedList<Termin> termine = null;
        try
        {
            EVAConnector connector = evaClient.getEVAConnector();
            // A missing connection is raised as RemoteException so it takes the same
            // log-and-rethrow path below and ends as "ERROR".
            if( connector == null || connector.getEVADirect() == null)
                throw new RemoteException( "Es besteht keine Datenbankverbindung.");
            String tmuci = evaClient.getTmUCI();
            // For example, tmuci "X", tp "A", ttj "B", only showTm true gives W
            // $$SETTMV4^UTIL3("X","A","B",1,0,0,0,0).
            String cmd = "W $$SETTMV4^UTIL3(\""
                    + tmuci + "\",\"" + tp + "\",\"" + ttj + "\"," + (showTm ? 1 : 0) + "," + (showTf ? 1 : 0) + "," + (showRs ? 1 : 0) + "," + (showSp ? 1 : 0) + "," + (showOn ? 1 : 0) + ")";
            // The trimmed output is the subscript of the temporary node under ^K200 that holds the
            // plan.
            String globalID = connector.executeCommandWithoutStringTranslation(tmuci, cmd).trim();
            // No node means no plan; done() then publishes an empty list and a null infos.
            if(globalID.isEmpty())
            {
                return null;
            }
            cmd = "w $G(^K200(\"" + globalID + "\"))"; // infos holen
            // The node's own value is split at "^", e.g. "a^b^c" gives three infos entries.
            infos = connector.executeCommand(tmuci, cmd).trim().split("\\^");
            // The subtree must be copied into a local Globals here, because the node is deleted in
            // the next step.
            Globals globals = connector.getGlobals(tmuci, "K200", 4, new String[]
            {
                globalID
            });
            // The node is killed before the cancellation check, so it is removed from the server
            // even when the worker is cancelled.
            connector.killGlobal(tmuci, "^K200", new String[]
            {
                globalID
            });
            
            // Returning null after cancel is harmless: get() in done() throws
            // CancellationException and no list is published.
            if (isCancelled())
            {
                return null;
            }            
            Globals bhdGlobals = null;
            // Duration-shortcut colours are optional; on failure bhdGlobals stays null and those
            // colours are simply not set.
            try
            {
                bhdGlobals = MumpsHelper.getBehandlungsdauerKuerzelGlobals(connector, tmuci);
            }
            catch (RemoteException | MumpsExecuteException e)
            {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Behandlungsdauer-Kürzel-Farben", e);
            }
            Globals bhgGlobals = null;
            try
            {
                // Same for reason colours: a failure only loses those colours, not the plan.
                bhgGlobals = MumpsHelper.getBehandlungsgrundGlobals(connector, tmuci);
            }
            catch (RemoteException | MumpsExecuteException e)
            {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Behandlungsgrund-Farben", e);
            }
            if (isCancelled())
            {
                return null;
            }
            termine = new LinkedList<>();
            GlobalMap tpGlobals = null;
            // tpGlobals is only used to check whether an entry's calendar has a TP record.
            if (tmPrmGlobals != null)
            {
                tpGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("TP");
            }
            // Top-level keys are date values read with getCalendarFromHorolog; the TreeMap yields
            // them in sorted string order, and the result list follows that order.
            TreeMap<String, GlobalMap> map1 = globals.getGlobalMap().getGlobalMap();
            for (Map.Entry<String, GlobalMap> entry1 : map1.entrySet())
            {
                String key1 = entry1.getKey();
                // Blank or unparsable date keys drop their whole branch instead of failing the
                // load.
                if (key1 == null || key1.trim().isEmpty())
                {
                    continue; // irgendwas ist kaputt
                }
                TreeMap<String, GlobalMap> map2 = entry1.getValue().getGlobalMap();
                Calendar calendar = null;
                try
                {
                    calendar = MumpsHelper.getCalendarFromHorolog(key1);
                }
                catch (NumberFormatException ignore)
                {
                    continue; // irgendwas ist kaputt.
                }
                // Second-level keys are not read; only their children are.
                for (Map.Entry<String, GlobalMap> entry2 : map2.entrySet())
                {
                    TreeMap<String, GlobalMap> map3 = entry2.getValue().getGlobalMap();
                    for (Map.Entry<String, GlobalMap> entry3 : map3.entrySet())
                    {
                        // Node value, subnode "1" and subnode "2" form one entry; split(";", 4)
                        // keeps extra semicolons in the last part, e.g. "TM;17;X;a;b" gives TM,
                        // 17, X and "a;b".
                        String termParam1 = entry3.getValue().getValue().getValue();
                        String[] termParam2 = entry3.getValue().get("1").getValue().getValue().split(";", 4);
                        String tPatInfo = entry3.getValue().get("2").getValue().getValue();
                        int termNum;
                        try
                        {
                            // An entry whose second field is not an integer is skipped; the rest
                            // of the plan still loads.
                            termNum = Integer.parseInt(termParam2[1]);
                        }
                        catch (NumberFormatException ignore)
                        {
                            continue; // ungültige Terminnummer überspringen
                        }
                        String typ = termParam2[0];
                        Termin termin = new Termin(typ, calendar, termParam2[2], termNum, termParam1, tPatInfo);                        
                        String tmKalender = termin.getTmKalender();
                        // Label and calendar colours come only when type and calendar are
                        // non-empty and the calendar is listed under TP.
                        if (!typ.isEmpty() && !tmKalender.isEmpty() && tpGlobals != null && tpGlobals.getGlobalMap().get(tmKalender) != null)
                        {
                            termin.setKalenderBezeichnung(tmPrmGlobals.getValueFromSubindizes(new String[]
                            {
                                "TP", tmKalender
                            }));
                            // Without a collective call the colours depend on the type; with one
                            // only the calendar colours are set, from the SAM record.
                            if (termin.getSammelaufruf().isEmpty())
                            {
                                // A TM entry with online status "0" takes the RS background
                                // instead of the TM one.
                                if (typ.equals("TM") && termin.getOnlineStatus().equals("0"))
                                {
                                    termin.setDefaultBgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                    new String[]
                                    {
                                        "TP", tmKalender, "FARBE", "RS", "HG"
                                    }), logger));
                                }
                                else
                                {
                                    // Terminfarbe je nach Termintyp
                                    termin.setDefaultBgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                    new String[]
                                    {
                                        "TP", tmKalender, "FARBE", typ, "HG"
                                    }), logger));
                                    // For ON the type lookup above is replaced, so ON entries end
                                    // up with the RS background.
                                    if (typ.equals("ON"))
                                    {
                                        // Online-Termine bekommen die Hintergrundfarbe von "RS"
                                        termin.setDefaultBgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                        new String[]
                                        {
                                            "TP", tmKalender, "FARBE", "RS", "HG"
                                        }), logger));
                                    }

                                }
                                // The foreground still comes from the entry's own type, even when
                                // the background came from RS.
                                termin.setDefaultFgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                new String[]
                                {
                                    "TP", tmKalender, "FARBE", typ, "VG"
                                }), logger));
                                // Calendar colours are taken from the HD record of the calendar.
                                termin.setKalenderBgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                new String[]
                                {
                                    "TP", tmKalender, "FARBE", "HD", "HG"
                                }), logger));
                                termin.setKalenderFgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                new String[]
                                {
                                    "TP", tmKalender, "FARBE", "HD", "VG"
                                }), logger));
                            }
                            else
                            {
                                termin.setKalenderBgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                new String[]
                                {
                                    "SAM", termin.getSammelaufruf(), "FARBE", "HG"
                                }), logger));
                                termin.setKalenderFgColor(MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(
                                new String[]
                                {
                                    "SAM", termin.getSammelaufruf(), "FARBE", "VG"
                                }), logger));
                            }
                        }
                        // Anlassfarben aus dem Behandlungsdauer-Kürzel
                        String bhd = termin.getBehandlungsdauerKuerzel();
                        // Applies only when the duration shortcut is listed in bhdGlobals; the
                        // background comes from FN,HG.
                        if (!bhd.isEmpty() && bhdGlobals != null && bhdGlobals.getGlobalMap().getGlobalMap().get(bhd) != null)
                        {
                            String schein = termin.getSchein();
                            termin.setAnlassBgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]
                            {
                                bhd, "FN", "HG"
                            }), logger));
                            // The foreground node is picked by the Schein code: P reads PR, B
                            // reads BG, H reads HZV, any other value reads FN,VG itself.
                            switch (schein)
                            {
                                case "P":
                                    termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]
                                    {
                                        bhd, "FN", "VG", "PR"
                                    }), logger));
                                    break;
                                case "B":
                                    termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]
                                    {
                                        bhd, "FN", "VG", "BG"
                                    }), logger));
                                    break;
                                case "H":
                                    termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]
                                    {
                                        bhd, "FN", "VG", "HZV"
                                    }), logger));
                                    break;
                                default:
                                    termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhdGlobals.getValueFromSubindizes(new String[]
                                    {
                                        bhd, "FN", "VG"
                                    }), logger));
                            }
                        }
                        // Farben des Behandlungsgrundes überschreiben ggf. die des Behandlungsdauer-Kürzels
                        String bhg = termin.getBehandlungsGruende(); // eventuell mehrere durch Komma getrennt
                        if (!bhg.isEmpty())
                        {
                            bhg = bhg.split(",")[0].trim(); // mit dem ersten Grund arbeiten
                            // E.g. reasons "A, B" use only "A"; an unknown reason keeps the
                            // duration colours.
                            if (bhgGlobals != null && bhgGlobals.getGlobalMap().getGlobalMap().get(bhg) != null)
                            {
                                String schein = termin.getSchein();
                                termin.setAnlassBgColor(MumpsHelper.getMumpsColor(bhgGlobals.getValueFromSubindizes(new String[]
                                {
                                    bhg, "FN", "HG"
                                }), logger));
                                // Same Schein mapping as for the duration shortcut: P to PR, B to
                                // BG, H to HZV, otherwise FN,VG.
                                switch (schein)
                                {
                                    case "P":
                                        termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhgGlobals.getValueFromSubindizes(new String[]
                                        {
                                            bhg, "FN", "VG", "PR"
                                        }), logger));
                                        break;
                                    case "B":
                                        termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhgGlobals.getValueFromSubindizes(new String[]
                                        {
                                            bhg, "FN", "VG", "BG"
                                        }), logger));
                                        break;
                                    case "H":
                                        termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhgGlobals.getValueFromSubindizes(new String[]
                                        {
                                            bhg, "FN", "VG", "HZV"
                                        }), logger));
                                        break;
                                    default:
                                        termin.setAnlassFgColor(MumpsHelper.getMumpsColor(bhgGlobals.getValueFromSubindizes(new String[]
                                        {
                                            bhg, "FN", "VG"
                                        }), logger));
                                }
                            }
                        }
                        // addLast keeps the order of the tree walk.
                        termine.addLast(termin);
                    }
                }
            }
        }
        catch (RemoteException | MumpsExecuteException e)
        {
            // Connection errors are logged and reported by done() as "ERROR", not as a list.
            logger.log(Level.WARNING, errorMsg, e);
            // The rethrown exception reaches done() wrapped in an ExecutionException; other
            // runtime exceptions from this method reach it the same way.
            throw e;
        }
        return termine;
    }

    @Override
    protected void done()
    {
        try
        {
            // get() does not block here, since done() runs only after doInBackground has finished.
            List<Termin> termine = get();
            // INFO is fired before LIST, and it fires even when infos is null because the old
            // value is null.
            firePropertyChange("INFO", null, infos);
            // A null result becomes an empty list, so LIST listeners always receive a list.
            firePropertyChange("LIST", null, termine == null ? Collections.emptyList() : termine);
        }
        catch (CancellationException | InterruptedException e1)
        {
            // durch cancel()
        }
        catch (ExecutionException e2)
        {
            logger.log(Level.WARNING, errorMsg, e2);
            // Only failures fire ERROR; a cancelled worker fires no event at all.
            firePropertyChange("ERROR", null, errorMsg);
        }
    }
}
