package de.dalredor.EVAClient.eastside.erezept;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private final EVAClient evaClient;
    private String uci;
    private final Logger logger;
    private Action showRezeptAction;
    private Action fallakteAction;
    private Action mediplanAction;
    private Action signAction;
    private Action activateAction;
    private Action abortAction;
    private Action printQrAction;

    private String lanr;
    private String bsnr;

    // Doppelte Anführungszeichen für ein MUMPS-Stringliteral verdoppeln
    private static String quoteMumps(String value) {
        // String.valueOf turns null into the text null, so a null argument reaches the server as
        // that word rather than as an empty string.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    // Offsets der Rezepte eines Status blockweise vom Server holen
    public String readOffsets(EVAConnector eva, String uci, Logger logger, String status, int blockSize) {
        String strResult = "";
        // blockSize is an int and is inserted without escaping; only status needs quoteMumps.
        String mumpscommand = "W $$getOffsets^FORPROU(\"" + quoteMumps(status) + "\",\"" + blockSize + "\")";

        try {
            // On failure the empty string is returned, so callers must treat "" as "no data".
            strResult = eva.executeCommand(uci, mumpscommand);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Die Anzahl der eRezepte konnte nicht vom Server bezogen werden");
        }

        return strResult;
    }

    public List<String> readFM2IndicesPatient(EVAConnector eva, String uci, Logger logger, long k200, String status, int lid, Arzteintrag arzteintrag, int blockSize) {
        List<String> strList = new ArrayList<>();
        String strResult = "";
        // arzteintrag must not be null; its name and qualification are read without a check.
        String arzt = arzteintrag.getArztname();
        String qualifikation = arzteintrag.getArztquali();

        // The LANR comes from this panel's lanr field, not from arzteintrag. The numeric arguments
        // need no quoting, and the string arguments are escaped.
        String mumpscommand = "W $$getFM2IndicesPatient^FORPROU(\"" + k200 + "\",\"" + quoteMumps(status) + "\",\"" + lid + "\",\"" + quoteMumps(lanr) + "\",\"" + quoteMumps(arzt) + "\",\"" + quoteMumps(qualifikation) + "\",\"" + blockSize + "\")";

        try {
            strResult = eva.executeCommand(uci, mumpscommand);
            Globals g;
            GlobalMap gm;
            if (strResult == null) {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Rezepte von Patient: Die Antwort ist null");
            } else if (strResult.isEmpty()) {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Rezepte von Patient: Die Antwort ist leer");
            } else if (!strResult.startsWith("0>>>>")) {
                logger.log(Level.WARNING, "Fehler beim Beziehen der Rezepte von Patient: " + strResult);
            } else {
                // Speichern der Ergebnisse
                strResult = strResult.substring(5);
                // The global is read before it is killed. Reversing these two calls would return
                // an empty result.
                g = eva.getGlobals(uci, "K200", 3, new String[]{strResult});
                // Temporäre K200 Einträge löschen
                eva.killGlobal(uci, "^K200", new String[]{strResult});
                // Die Daten für alle Seiten auslesen: Der Index des GlobalMap ist die Seite, der Inhalt sind die FM2-Indizes
                for (Map.Entry<String, GlobalMap> entry : g.getGlobalMap().getGlobalMap().entrySet()) {
                    String strOffset = entry.getKey();
                    // Only numeric subscripts are page entries; other nodes under the same
                    // reference are ignored.
                    if (strOffset.matches("\\d+")) {
                        gm = g.getGlobalMap().get(strOffset);
                        if (gm != null) {
                            strResult = gm.getValue().getValue();
                            strList.add(strResult);
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Die Anzahl der Rezepte von Patient " + k200 + " konnte nicht vom Server bezogen werden");
        }
        // Every failure path returns an empty list, never null, so callers cannot tell an error
        // from a patient without prescriptions.
        return strList;
    }

    private class TableMouseListener extends MouseAdapter {

        TableMouseListener() {

            // Each item binds to the Action held by the field at construction time. Assigning a
            // different Action to the field later does not change this menu.
            JMenuItem item = new JMenuItem(showRezeptAction);
            item.setText("Rezept anzeigen");
            JMenuItem itemFallakte = new JMenuItem(fallakteAction);
            itemFallakte.setText("Fallakte anzeigen");
            JMenuItem itemMediplan = new JMenuItem(mediplanAction);
            itemMediplan.setText("neuesten Medikationsplan anzeigen");
            JMenuItem itemSign = new JMenuItem(signAction);
            itemSign.setText("eRezepte signieren");
            JMenuItem itemActivate = new JMenuItem(activateAction);
            itemActivate.setText("eRezepte senden");
            JMenuItem itemPrintQr = new JMenuItem(printQrAction);
            itemPrintQr.setText("QR-Code drucken");
            JMenuItem itemAbort = new JMenuItem(abortAction);
            itemAbort.setText("eRezepte löschen");

            popupMenu.add(item);
            popupMenu.add(itemFallakte);
            popupMenu.add(itemMediplan);
            popupMenu.add(itemSign);
            popupMenu.add(itemActivate);
            popupMenu.add(itemPrintQr);
            // The separator sets the delete entry apart from the other actions.
            popupMenu.add(new JSeparator());
            popupMenu.add(itemAbort);

        }

        /**
         * Field initializers run before the constructor body, so popupMenu already exists when the
         * items are added above.
         */
        JPopupMenu popupMenu = new JPopupMenu();

        @Override
        public void mousePressed(MouseEvent e) {
            // Platforms differ on whether the press or the release is the popup trigger, so both
            // handlers perform the same check.
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private class ERezeptWorker extends SwingWorker<java.util.List<ERezept>, Void> {

        private final EVAClient evaClient;
        private String type;
        private String lanr;
        private Arzteintrag arzteintrag;
        private String bsnr;
        private String uci;
        private long patientId;
        private String startIndex;
        private String endIndex;
        private String fm2Indices;
        private int bsIndex;
        private long delay;

        /**
         * These values are sent to the server as the list type and stored in each ERezept.
         */
        public static final String EREZEPT_NEW = "new";
        public static final String EREZEPT_ACTIVE = "active";
        public static final String EREZEPT_ABORTED = "aborted";

        private static final String ERROR_MSG = "Die Liste der eRezepte konnte nicht vom Server bezogen werden.";

        /**
         * The lid argument is stored as bsIndex and is only sent when bsnr does not qualify.
         * fm2Indices is only used by the patient-specific command. startIndex and endIndex are
         * passed through unchecked.
         */
        public ERezeptWorker(EVAClient eva, String uci, String type, String bsnr, int lid, Arzteintrag arzteintrag, long k200, String startIndex, String endIndex, String fm2Indices, long delay) {
            this.evaClient = eva;
            this.type = type;
            this.bsnr = bsnr;
            this.arzteintrag = arzteintrag;
            this.uci = uci;
            this.patientId = k200;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.fm2Indices = fm2Indices;
            this.bsIndex = lid;
            this.delay = delay;
        }

        @Override
        protected java.util.List<ERezept> doInBackground() throws Exception {

            if (delay > 0) {
                try {
                    // On interrupt, cancel(true) marks the worker cancelled so get() reports a
                    // CancellationException instead of the null returned here.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    cancel(true);
                    return null;
                }
            }

            LinkedList<ERezept> eRezeptList = new LinkedList<>();
            EVAConnector eva = evaClient.getEVAConnector();
            if (eva != null && eva.getEVADirect() != null) {
                try {
                    String strResult;
                    String mumpscommand;
                    Globals g;
                    GlobalMap gm;

                    String lanrVorgabe;
                    String nameVorgabe;
                    String qualifikationVorgabe;

                    // Without a doctor entry, empty strings are sent for LANR, name and
                    // qualification, and the query is still run.
                    if (arzteintrag != null) {
                        lanrVorgabe = arzteintrag.getArztlanr();
                        nameVorgabe = arzteintrag.getArztname();
                        qualifikationVorgabe = arzteintrag.getArztquali();
                    } else {
                        lanrVorgabe = "";
                        nameVorgabe = "";
                        qualifikationVorgabe = "";
                        logger.log(Level.WARNING, "eRezept: Es wurde kein Arzteintrag übergeben");
                    }

                    // The patient-specific command is used only for active or aborted lists with a
                    // positive patient id. Any other type, or a patient id of 0, falls through to
                    // collectERP.
                    if ((type.equals(EREZEPT_ACTIVE) || type.equals(EREZEPT_ABORTED)) && patientId > 0) {
                        mumpscommand = "W $$collectFM2Patient^FORPROU(\"" + patientId + "\",\"" + quoteMumps(type) + "\",\"" + quoteMumps(fm2Indices) + "\")";
                    } else if (bsnr != null && bsnr.matches("\\d{9}+") && bsnr.startsWith("00")) {
                        // Start-Offset und Anzahl für Blockweise-Sammeln!!!
                        mumpscommand = "W $$collectERP^FORPROU(\"" + quoteMumps(type) + "\",\"" + quoteMumps(bsnr) + "\",\"" + quoteMumps(lanrVorgabe) + "\",\"" + quoteMumps(nameVorgabe) + "\",\"" + quoteMumps(qualifikationVorgabe) + "\",\"" + quoteMumps(startIndex) + "\",\"" + quoteMumps(endIndex) + "\")";
                    } else {
                        mumpscommand = "W $$collectERP^FORPROU(\"" + quoteMumps(type) + "\",\"" + bsIndex + "\",\"" + quoteMumps(lanrVorgabe) + "\",\"" + quoteMumps(nameVorgabe) + "\",\"" + quoteMumps(qualifikationVorgabe) + "\",\"" + quoteMumps(startIndex) + "\",\"" + quoteMumps(endIndex) + "\")";
                    }

                    strResult = eva.executeCommand(uci, mumpscommand);
                    // Unlike readFM2IndicesPatient, this reply has no status prefix; the whole
                    // string is the global reference.
                    if (strResult == null || strResult.isEmpty()) {
                        // This exception is caught by the handler at the end of this try block. A
                        // null or empty reply therefore only logs a warning and returns an empty
                        // list; it is not propagated to get().
                        throw new RemoteException("Die eRezeptdaten vom Typ " + type + " konnten nicht vom Server geholt werden.");
                    } else {
                        // Speichern der Ergebnisse
                        g = eva.getGlobals(uci, "K200", 3, new String[]{strResult});
                        // Temporäre K200 Einträge löschen
                        eva.killGlobal(uci, "^K200", new String[]{strResult});
                    }
                    // This check comes after killGlobal, so the temporary server entries are
                    // removed even when the worker was cancelled during the round trip.
                    if (isCancelled()) {
                        return null;
                    }
                    // Die Daten für alle eRezepte auslesen: Der Index des GlobalMap ist der Datenbankindex,
                    // der Inhalt ist ein Global mit den Attributen des eRezepts
                    for (Map.Entry<String, GlobalMap> entry : g.getGlobalMap().getGlobalMap().entrySet()) {
                        String dbIndexString = entry.getKey();
                        // Only numeric keys are records. Other keys are logged and skipped, so one
                        // bad node does not abort the list.
                        if (!dbIndexString.matches("\\d+")) {
                            logger.log(Level.WARNING, "eRezept: Ungültiger Datenbankindex: " + dbIndexString);
                            continue;
                        }
                        // The key is all digits here, but a value beyond the range of long makes
                        // parseLong throw NumberFormatException. The catch below does not handle
                        // it, so it ends the worker with an exception. The same holds for erpIndex
                        // and the patient id in glo.
                        long dbIndex = Long.parseLong(dbIndexString);

                        gm = g.getGlobalMap().get(dbIndexString);

                        GlobalMap testVorhanden;

                        String lanrRezept;
                        // Each attribute below is read the same way: a missing node or a null
                        // value becomes "", so ERezept never receives null strings from the
                        // record.
                        testVorhanden = gm.get("LANR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            lanrRezept = testVorhanden.getValue().getValue();
                        } else {
                            lanrRezept = "";
                        }
                        // The filter applies only when lanr is non-empty; it then drops records
                        // whose LANR is not an exact match. A record without LANR counts as "" and
                        // is dropped by any non-empty filter.
                        if (lanr != null && !lanr.isEmpty()) {
                            if (!lanrRezept.equals(lanr)) {
                                continue;
                            }
                        }

                        // A numeric erpIndex replaces the database key as this record's dbIndex.
                        // That value is both stored in the ERezept and used for sorting. A missing
                        // or non-numeric erpIndex keeps the key.
                        testVorhanden = gm.get("erpIndex");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            String erpIndex = testVorhanden.getValue().getValue();
                            if (erpIndex != null && erpIndex.matches("\\d+")) {
                                dbIndex = Long.parseLong(erpIndex);
                            }
                        }

                        String flowType;
                        testVorhanden = gm.get("FlowType");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            flowType = testVorhanden.getValue().getValue();
                        } else {
                            flowType = "";
                        }
                        long patientIdRezept;
                        String formularart;
                        String rezeptIndex;
                        testVorhanden = gm.get("glo");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            String glo = testVorhanden.getValue().getValue();
                            // The split is on the literal "$&"; the dollar sign is escaped because
                            // it is special in a regex. Field 0 is ignored, 1 is the patient id, 2
                            // the form type and 3 the prescription index, and missing fields
                            // become "". Example: "x$&4711$&F$&12" gives patient 4711, form type
                            // "F" and index "12".
                            String[] gloSplit = glo.split("\\$&");
                            String idString;
                            if (gloSplit.length > 3) {
                                idString = gloSplit[1];
                                formularart = gloSplit[2];
                                rezeptIndex = gloSplit[3];
                            } else if (gloSplit.length > 2) {
                                idString = gloSplit[1];
                                formularart = gloSplit[2];
                                rezeptIndex = "";
                            } else if (gloSplit.length > 1) {
                                idString = gloSplit[1];
                                formularart = "";
                                rezeptIndex = "";
                            } else {
                                idString = "";
                                formularart = "";
                                rezeptIndex = "";
                            }
                            if (idString.matches("\\d+")) {
                                patientIdRezept = Long.parseLong(idString);
                            } else {
                                // A missing or non-numeric patient id is stored as -1 rather than
                                // 0.
                                patientIdRezept = -1;
                            }
                        } else {
                            patientIdRezept = -1;
                            formularart = "";
                            rezeptIndex = "";
                        }

                        String name;
                        testVorhanden = gm.get("name");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            name = testVorhanden.getValue().getValue();
                        } else {
                            name = "";
                        }

                        String betreuer;
                        testVorhanden = gm.get("betreuer");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            betreuer = testVorhanden.getValue().getValue();
                        } else {
                            betreuer = "";
                        }

                        testVorhanden = gm.get("BSNR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            // This overwrites the worker's bsnr with each record's value. The
                            // command has already been sent, so this only affects the ERezept
                            // built below.
                            bsnr = testVorhanden.getValue().getValue();
                        } else {
                            bsnr = "";
                        }

                        String created;
                        testVorhanden = gm.get("created");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            created = testVorhanden.getValue().getValue();
                        } else {
                            created = "";
                        }
                        // Missing timestamps are passed on as "" to convertToCalendar.
                        Calendar createdDate = convertToCalendar(created);

                        String signed;
                        testVorhanden = gm.get("signed");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            signed = testVorhanden.getValue().getValue();
                        } else {
                            signed = "";
                        }
                        Calendar signedCalendar = convertToCalendar(signed);

                        String signer;
                        testVorhanden = gm.get("signer");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            signer = testVorhanden.getValue().getValue();
                        } else {
                            signer = "";
                        }

                        String activated;
                        testVorhanden = gm.get("activated");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            activated = testVorhanden.getValue().getValue();
                        } else {
                            activated = "";
                        }
                        Calendar activatedCalendar = convertToCalendar(activated);

                        String aborted;
                        testVorhanden = gm.get("aborted");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            aborted = testVorhanden.getValue().getValue();
                        } else {
                            aborted = "";
                        }
                        Calendar abortedCalendar = convertToCalendar(aborted);

                        String eRezeptId;
                        testVorhanden = gm.get("RezeptId");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            eRezeptId = testVorhanden.getValue().getValue();
                        } else {
                            eRezeptId = "";
                        }

                        String taskId;
                        testVorhanden = gm.get("TaskId");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            taskId = testVorhanden.getValue().getValue();
                        } else {
                            taskId = "";
                        }

                        String accessCode;
                        testVorhanden = gm.get("AccessCode");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            accessCode = testVorhanden.getValue().getValue();
                        } else {
                            accessCode = "";
                        }

                        String versandweg;
                        testVorhanden = gm.get("versand");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            versandweg = testVorhanden.getValue().getValue();
                        } else {
                            versandweg = "";
                        }

                        String printer;
                        testVorhanden = gm.get("printer");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            printer = testVorhanden.getValue().getValue();
                        } else {
                            printer = "";
                        }

                        String recipient;
                        testVorhanden = gm.get("to");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            recipient = testVorhanden.getValue().getValue();
                        } else {
                            recipient = "";
                        }

                        String pzn;
                        testVorhanden = gm.get("pzn");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            pzn = testVorhanden.getValue().getValue();
                        } else {
                            pzn = "";
                        }

                        String medikamentName;
                        testVorhanden = gm.get("medikamentName");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            medikamentName = testVorhanden.getValue().getValue();
                        } else {
                            medikamentName = "";
                        }

                        String arztfach;
                        testVorhanden = gm.get("ARZTFACH");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            arztfach = testVorhanden.getValue().getValue();
                        } else {
                            arztfach = "";
                        }

                        String arztname;
                        testVorhanden = gm.get("ARZTNAME");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            arztname = testVorhanden.getValue().getValue();
                        } else {
                            arztname = "";
                        }

                        String arztqual;
                        testVorhanden = gm.get("ARZTQUAL");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            arztqual = testVorhanden.getValue().getValue();
                        } else {
                            arztqual = "";
                        }

                        String ausblanr;
                        testVorhanden = gm.get("AUSBLANR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            ausblanr = testVorhanden.getValue().getValue();
                        } else {
                            ausblanr = "";
                        }

                        String ausbilder;
                        testVorhanden = gm.get("AUSBILDER");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            ausbilder = testVorhanden.getValue().getValue();
                        } else {
                            ausbilder = "";
                        }

                        String einlesetag;
                        testVorhanden = gm.get("LET");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            einlesetag = testVorhanden.getValue().getValue();
                        } else {
                            einlesetag = "";
                        }

                        String creator;
                        testVorhanden = gm.get("creator");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            creator = testVorhanden.getValue().getValue();
                        } else {
                            creator = "";
                        }

                        String dosis;
                        testVorhanden = gm.get("dosis");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            dosis = testVorhanden.getValue().getValue();
                        } else {
                            dosis = "";
                        }

                        boolean autidem;
                        testVorhanden = gm.get("autidem");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            // Only the exact value "X" counts as true. Any other value, a
                            // lowercase x, or a missing node gives false.
                            autidem = "X".equals(testVorhanden.getValue().getValue());
                        } else {
                            autidem = false;
                        }

                        String quantity;
                        testVorhanden = gm.get("quantity");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            quantity = testVorhanden.getValue().getValue();
                        } else {
                            quantity = "";
                        }

                        String mediplanIndex;
                        testVorhanden = gm.get("mplan");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            mediplanIndex = testVorhanden.getValue().getValue();
                        } else {
                            mediplanIndex = "";
                        }

                        String note;
                        testVorhanden = gm.get("note");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            note = testVorhanden.getValue().getValue();
                        } else {
                            note = "";
                        }

                        String erpError;
                        testVorhanden = gm.get("ERPERROR");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            erpError = testVorhanden.getValue().getValue();
                        } else {
                            erpError = "";
                        }

                        // The prescriber entry reuses the record's LANR. The trainer entry carries
                        // only name and LANR, and both entries use id 0. The list type requested,
                        // not a value from the record, is stored as the status.
                        ERezept erpr = new ERezept(dbIndex, flowType, formularart, patientIdRezept, name, betreuer, rezeptIndex, bsnr, lanrRezept, createdDate, signedCalendar, signer,
                                activatedCalendar, abortedCalendar, eRezeptId, taskId, accessCode, versandweg, printer, recipient, pzn, medikamentName, type,
                                new Arzteintrag(0, arztname, lanrRezept, arztfach, arztqual), new Arzteintrag(0, ausbilder, ausblanr, "", ""), einlesetag, creator, dosis, autidem, note, quantity, mediplanIndex, erpError);

                        // Einsortieren in Liste eRezeptList nach dbIndex
                        int pos = eRezeptList.size();
                        // Insertion from the tail keeps the list in ascending dbIndex order. The
                        // strict greater-than places a record after any record with an equal
                        // index, so ties keep their arrival order. Example: inserting 7 into 3,7,9
                        // steps past 9 only and gives 3,7,7,9.
                        while (pos > 0 && eRezeptList.get(pos - 1).getDbIndex() > dbIndex) {
                            pos--;
                        }
                        eRezeptList.add(pos, erpr);

                    }

                } catch (RemoteException | MumpsExecuteException ex) {
                    // Any result parsed before the failure is kept. The caller receives a partial
                    // or empty list, with only this warning to show for it.
                    logger.log(Level.WARNING, ERROR_MSG + ": " + ex.getMessage());
                }
                return eRezeptList;
            } else {
                // Unlike the reply errors above, a missing connection escapes doInBackground.
                // SwingWorker.get() then reports it wrapped in an ExecutionException.
                throw new RemoteException("Es besteht keine Datenbankverbindung.");
            }
        }
    }

}
