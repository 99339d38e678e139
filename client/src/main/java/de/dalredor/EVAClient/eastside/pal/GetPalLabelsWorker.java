/*
 * Fetches, on a background thread, the patient lists that apply to the current patient from the
 * MUMPS server and builds one PalLabel per list number. After an optional delay, doInBackground
 * sends one command that returns the comma-separated list numbers, then for each number asks for
 * an icon, for abbreviation and colours if no icon resolves, and for name, text and command for
 * the tooltip. SwingWorker then runs done, which publishes the finished list through the "DONE"
 * property, or an empty list on failure. Listeners must be registered before execute so they see
 * that event.
 */
package de.dalredor.EVAClient.eastside.pal;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Font;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Worker, der die Patientenlisten vom Server abfragt.
 */
public class GetPalLabelsWorker extends SwingWorker<List<PalLabel>, Void> {

    /**
     * The delay is in milliseconds, because it is passed straight to Thread.sleep.
     */
    public GetPalLabelsWorker(EVAClient evaClient, long delay) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.delay = delay;
    }

    /**
     * Set only on labels that got an icon from the server description; abbreviation labels get
     * their own background below.
     */
    private static final Color backgroundColor = new Color(255, 255, 250, 255);
    private static final String errorMsg = "Die Patientenlisten konnten nicht vom Server abgerufen werden";
    private final EVAClient evaClient;
    private final Logger logger;
    private final long delay;

    @Override
    protected List<PalLabel> doInBackground() throws Exception {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Cancelling here makes get in done throw CancellationException, so no "DONE"
                // event is fired for an interrupted wait.
                cancel(true);
                return null;
            }
        }
        List<PalLabel> palLabels = new ArrayList<>(20);
        try {
            EVAConnector connector = evaClient.getEVAConnector();
            // A missing connection is raised as RemoteException so the catch below logs it and an
            // empty list is returned.
            if (connector == null || connector.getEVADirect() == null) {
                throw new RemoteException("Es besteht keine Datenbankverbindung");
            }
            String uci = evaClient.getUCI();
            // The reply is a comma-separated list of list numbers, for example "3,,7", which
            // yields labels for 3 and 7 while the empty entry is skipped.
            String cmd = "d ^RGDAT w $$SET^PALIJ(" + evaClient.getEIO() + "," + evaClient.getPatientID() + ",\"\")";
            String retVal = connector.executeCommand(uci, cmd).trim();
            /* Liste der Nummern durchlaufen */
            String[] splitRetVal;
            String[] colorValuesFG;
            String[] colorValuesHG;
            // The array is split once before the loop, so reusing retVal for later replies inside
            // the loop does not change which numbers are visited.
            for (String palNr : retVal.split("\\,")) {
                // Checked once per list number, so a cancel takes effect between server round
                // trips, not during one.
                if (isCancelled()) {
                    return null;
                }
                if (!palNr.trim().isEmpty()) {
                    /* ToolTip und Icon ermitteln */
                    PalLabel palLabel = new PalLabel(palNr);
                    palLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    palLabel.setVerticalAlignment(SwingConstants.CENTER);
                    // The icon entry must split into exactly three parts, size/category/name; the
                    // size part is ignored and 16 is always used, so "24/customIcon/foo" gives
                    // custom icon foo at size 16.
                    cmd = "w $G(^PALI(\"LI\"," + palNr + ",\"ICON\"))";
                    retVal = connector.executeCommand(uci, cmd).trim();
                    if (!retVal.isEmpty()) {
                        String[] iconInfo = retVal.split("\\/");
                        if (iconInfo.length == 3) {
                            if (iconInfo[1].equals("customIcon")) {
                                palLabel.setIcon(CustomIconHelper.getCustomIcon("16", iconInfo[2]));
                            } else {
                                palLabel.setIcon(Icons.getImageIcon("16", iconInfo[1], iconInfo[2]));
                            }
                            palLabel.setBackground(backgroundColor);
                        }
                    }
                    // Also reached when the icon entry was present but the icon lookup returned
                    // null.
                    if (palLabel.getIcon() == null) // Kein Icon gefunden, deshalb setzten wir das Kürzel
                    {
                        /* Kürzel, Farben ermittlen */
                        cmd = "w $G(^PALI(\"LI\"," + palNr + ",\"KUE\")),$C(13,10),"
                                + "$G(^PALI(\"LI\"," + palNr + ",\"KUFG\")),$C(13,10),"
                                + "$G(^PALI(\"LI\"," + palNr + ",\"KUHG\"))";
                        // The reply has three lines: abbreviation, foreground, background,
                        // separated by CR LF. Splitting drops trailing empty lines,
                        // so an empty background value leaves only two lines and both colors keep
                        // their defaults.
                        retVal = connector.executeCommand(uci, cmd);
                        splitRetVal = retVal.split("\r?\n");
                        // An empty first line falls back to the list number as the abbreviation.
                        String kuerzel = splitRetVal.length > 0 ? splitRetVal[0] : "";
                        if (kuerzel.isEmpty()) {
                            kuerzel = palNr;
                        }
                        /* Länge Begrenzen und mit Leerzeichen aufüllen: */
                        if (kuerzel.length() > 6) {
                            kuerzel = " " + kuerzel.substring(0, 6) + " ";
                        } else {
                            kuerzel = " " + kuerzel + " ";
                        }
                        palLabel.setText(kuerzel);
                        palLabel.setVerticalTextPosition(SwingConstants.CENTER);
                        palLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                        palLabel.setFont(palLabel.getFont().deriveFont(Font.BOLD, PalLabel.fontSize));
                        Color fgColor = Color.BLACK;
                        Color bgColor = Color.WHITE;
                        // Each colour needs exactly four comma-separated integers, for example
                        // "255,0,0,255" for opaque red; a NumberFormatException or a component
                        // outside 0 to 255 is an IllegalArgumentException, and the default colour
                        // is then kept.
                        if (splitRetVal.length > 2) {
                            // trim removes surrounding whitespace.
                            colorValuesFG = splitRetVal[1].trim().split("\\,");
                            if (colorValuesFG.length == 4) {
                                try {
                                    fgColor = new Color(Integer.parseInt(colorValuesFG[0]), Integer.parseInt(colorValuesFG[1]), Integer.parseInt(colorValuesFG[2]), Integer.parseInt(colorValuesFG[3]));
                                } catch (IllegalArgumentException ex) {
                                }
                            }
                            colorValuesHG = splitRetVal[2].trim().split("\\,");
                            if (colorValuesHG.length == 4) {
                                try {
                                    bgColor = new Color(Integer.parseInt(colorValuesHG[0]), Integer.parseInt(colorValuesHG[1]), Integer.parseInt(colorValuesHG[2]), Integer.parseInt(colorValuesHG[3]));
                                } catch (IllegalArgumentException ex) {
                                }
                            }
                        }
                        palLabel.setForeground(fgColor);
                        palLabel.setBackground(bgColor);

                    }
                    /* ToolTipText ermitteln */
                    StringBuilder ttText = new StringBuilder(100);
                    ttText.append("<html><table border='0' cellspacing='3' cellpadding='0'>");
                    ttText.append("<tr><td>Liste Nr.:</td><td>").append(palNr);
                    ttText.append("<tr><td>Name:</td><td>");
                    // The third value comes from a server function called with the same EIO and
                    // patient ID plus the list number, and is stored as the command for the list.
                    cmd = "w $G(^PALI(\"LI\"," + palNr + ",\"BEZ\")),$C(13,10),"
                            + "$G(^PALI(\"LI\"," + palNr + ",\"TEXT\")),$C(13,10),$$PALIBEF^PALIJ(" + evaClient.getEIO() + "," + evaClient.getPatientID() + "," + palNr + ")";
                    retVal = connector.executeCommand(uci, cmd);
                    splitRetVal = retVal.split("\r?\n");
                    // Missing lines become empty strings, so the getters never return null for
                    // labels built here.
                    palLabel.setBezeichnung(splitRetVal.length > 0 ? splitRetVal[0] : "");
                    ttText.append(palLabel.getBezeichnung());
                    ttText.append("</td></tr><tr><td>Bescheibung:</td><td>");
                    palLabel.setBeschreibung(splitRetVal.length > 1 ? splitRetVal[1] : "");
                    ttText.append(palLabel.getBeschreibung());
                    ttText.append("</td></tr><tr><td>Befehl:</td><td>");
                    palLabel.setBefehl(splitRetVal.length > 2 ? splitRetVal[2] : "");
                    ttText.append(palLabel.getBefehl());
                    ttText.append("</td></tr></table></html>");
                    palLabel.setToolTipText(ttText.toString());
                    // JLabel is not opaque by default, so without this neither background colour
                    // set above would be painted.
                    palLabel.setOpaque(true);
                    /* Fertig */
                    palLabels.add(palLabel);
                }
            }
            // Normal exit with every non-empty list number turned into a label.
            return palLabels;
        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.WARNING, errorMsg, e);
        }
        // Reached only after a logged RemoteException or MumpsExecuteException; the labels built
        // before the failure are returned, possibly none.
        return palLabels;
    }

    /**
     * Meldet die ermittelten Patientenlisten über das Property "DONE"
     * (bei fehlendem Ergebnis eine leere Liste).
     */
    @Override
    protected void done() {
        // SwingWorker runs done on the event dispatch thread, so listeners of "DONE" may update
        // Swing components directly.
        try {
            List<PalLabel> palLabels = get();
            // A null result is sent as an empty list, so listeners always receive a non-null list.
            firePropertyChange("DONE", null, palLabels == null ? Collections.emptyList() : palLabels);
        } catch (CancellationException | InterruptedException e) {
            // worker was cancelled or interrupted, so we do nothing
        } catch (ExecutionException e) {
            // Any other exception thrown in doInBackground arrives wrapped here; it is logged and
            // an empty list is still published so listeners are not left waiting.
            logger.log(Level.WARNING, errorMsg, e);
            firePropertyChange("DONE", null, Collections.emptyList());
        }
    }

}
