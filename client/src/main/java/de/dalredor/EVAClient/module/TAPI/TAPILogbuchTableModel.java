/*
 * Serves a Swing table of the phone-call log of one device (the EIO number) for one day, read from
 * the TELLOG global through the EVAConnector. A local Globals mirror holds the day index and, once
 * loaded, each call's fields, and TAPICall objects built on that mirror are cached under the key
 * "eio,day,second". The constructor and setDay load the seconds index for the chosen day, and
 * getValueAt then loads and caches each row's call on first access. A call is fetched again from
 * the server when its stored node value no longer matches the server's. Rows list the seconds
 * subscripts in reverse map order, so row 0 is the last key of the day.
 */
package de.dalredor.EVAClient.module.TAPI;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.tapi.core.TAPICall;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAClient.tapi.core.TAPINumberSearchResult;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Read-only TableModel with seven columns; every cell is computed on demand from the mirrored
 * TELLOG data and from participant lookups done by the TAPICallManager.
 */
public class TAPILogbuchTableModel implements TableModel {
    /**
     * Number prefixes matched with startsWith against a participant number in column 4 to mark it
     * as a mobile number.
     */
    private static final String[] handyVorwahlen = new String[] { "0151", "0160", "0170", "0171", "0175", "0152",
            "0162", "0172", "0173", "0174", "0157", "0163", "0177", "0178", "0159", "0176", "0179", "0161", "0164" };

    private static final ImageIcon notesIcon = Icons.getImageIcon("16", "apps", "knotes");
    /**
     * Greyscale variant of the notes icon, shown in column 6 for calls whose note is marked done.
     */
    private static final ImageIcon notesUncheckedIcon = Icons.toGreyScale(notesIcon);
    private static final ImageIcon dialogQuestionIcon = Icons.getImageIcon("16", "status", "dialog-question");
    private static final ImageIcon undefinedCallIcon = Icons.getImageIcon("16", "tapi", "undefined");
    private static final ImageIcon outgoingCallRedIcon = Icons.getImageIcon("16", "tapi", "outgoing_red");
    private static final ImageIcon outgoingCallGreenIcon = Icons.getImageIcon("16", "tapi", "outgoing_green");
    private static final ImageIcon incomingCallRedIcon = Icons.getImageIcon("16", "tapi", "incoming_red");
    private static final ImageIcon incomingCallGreenIcon = Icons.getImageIcon("16", "tapi", "incoming_green");
    private static final ImageIcon phoneIcon = Icons.getImageIcon("16", "devices", "phone");
    private static final ImageIcon internetTelephonyIcon = Icons.getImageIcon("16", "apps", "internet-telephony");
    private static final ImageIcon goHomeIcon = Icons.getImageIcon("16", "actions", "go-home");

    private final EVAClientInterface evaClient;
    private final EVAConnector connector;
    private final TAPICallManager tapiCallManager;
    private final Logger logger;
    /**
     * Device number used as the first TELLOG subscript in every query and cache key.
     */
    private final int eio;
    /**
     * Local mirror of TELLOG data laid out as eio, day, second, field; shared with every TAPICall
     * this model creates.
     */
    private final Globals globals = new Globals("TELLOG", new String[0]);
    /**
     * Guarded by synchronizing on the list itself in add, remove and informListeners.
     */
    private final List<TableModelListener> listeners = new LinkedList<TableModelListener>();
    /**
     * Cache of built calls keyed "eio,day,second"; entries are removed whenever updateCall
     * rewrites that call's fields.
     */
    private final Map<String, TAPICall> calls = new HashMap<String, TAPICall>();
    /**
     * UCIs that count for this model; the client's own UCI always comes first, and more than one
     * entry makes column 3 prefix each ID with its UCI.
     */
    private final List<String> uciList;
    /**
     * Horolog day number shown by the table; it stays 0 if the connector is null or until a day is
     * loaded.
     */
    private int day = 0;

   /**
    * Erstellt ein neues TAPILogbuchTableModel
    * @param evaclient {@link EVAClientInterface}
    * @param connector {@link EVAConnector}
    * @param tapiCallManager {@link TAPICallManager}
    * @throws RemoteException
    * @throws MumpsExecuteException
    */
    public TAPILogbuchTableModel(EVAClientInterface evaclient, EVAConnector connector, TAPICallManager tapiCallManager) throws RemoteException, MumpsExecuteException {
        evaClient = evaclient;
        this.connector = connector;
        this.tapiCallManager = tapiCallManager;
        logger = evaclient.getLogger();
        eio = evaClient.getEIO();

        // The current UCI goes in first, so the contains check in the loop below never adds it a
        // second time.
        uciList = new LinkedList<String>();
        uciList.add(evaclient.getUCI());

        if (connector != null) {
            //Zusätzlich zu durchsuchende UCIs auslesen
            String uci = evaClient.getUCI();
            // Reads a comma-separated list of extra UCIs from the ^PRM parameter global for this
            // device; $G yields an empty string when the node is not set.
            String cmd = "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO() + ",\"TAPI\",\"UCI_SEARCH\"))";
            // Trimming and uppercasing first makes the duplicate check case-insensitive: " x,y,,X
            // " becomes "X,Y,,X", which adds X and Y once each and skips the empty part.
            String[] ucis = connector.executeCommandWithoutStringTranslation(uci, cmd).trim().toUpperCase().split("\\,");

            for (String u : ucis) {
                if (!u.isEmpty()) {
                    // MGR is never added, even when it is configured.
                    if (!uciList.contains(u) && !u.equals("MGR")) {
                        uciList.add(u);
                    }
                }
            }

            //Aktuelle Server-Uhrzeit abfragen
            try {
                // The day is taken from the server's horolog, so the table shows the server's date
                // and not the client's.
                day = MumpsHelper.getHorologDay(connector.getHorolog("EVA"));
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Uhrzeit. Lokale Systemzeit wird verwendet.", e);
                // Fallback when the server answer cannot be parsed: the day is derived from the
                // local clock.
                day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new Date(System.currentTimeMillis())));
            }
        }

        // Loads the seconds index for the start day; with a null connector this throws the
        // RemoteException from updateCalls, so construction only completes with a live connection.
        updateCalls(String.valueOf(eio), String.valueOf(day));
    }

    public int getDay() {
        return day;
    }

    /**
     * Setzt das Datum für welches die Telefonliste angezeigt wird
     * @param date Datum
     */
    public void setDay(Date date) {
        try {
            // The day is converted to a horolog day number first, so a Date at any time of day
            // maps to the same row set.
            int newDay = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(date));
            updateCalls(String.valueOf(eio), String.valueOf(newDay));
            // Assigned only after updateCalls succeeds, so a failed load leaves the table on the
            // previous day.
            day = newDay;
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Error parsing date", e);
        } catch (RemoteException e2) {
            logger.log(Level.WARNING, "Error reading phone-log", e2);
        } catch (MumpsExecuteException e) {
            logger.log(Level.WARNING, "Error reading phone-log", e);
        }

        // Listeners are told about the change even when loading failed, so a JTable redraws from
        // whatever data is in place.
        informListeners(new TableModelEvent(this));
    }

    /**
     * Mirrors the day subscripts for one device: depth 1 returns the children of [eio] from the
     * server.
     */
    protected void updateDays(String eio) throws RemoteException, MumpsExecuteException {
        if (connector != null && connector.getEVADirect() != null) {
            Globals latest = connector.getGlobals("EVA", "TELLOG", 1, new String[]{eio});
            String latestValue = latest.getValueFromSubindizes(new String[0]);

            Set<Entry<String, GlobalMap>> set = latest.getGlobalMap().getGlobalMap().entrySet();
            for (Entry<String, GlobalMap> entry : set) {
                String globalsValue = globals.getValueFromSubindizes(new String[]{eio, entry.getKey()});
                //Fehlende oder leere Einträge in globals als leeren Eintrag anlegen
                if (latestValue == null || globalsValue == null || globalsValue.isEmpty()) {
                    globals.addGlobal(new String[]{eio, entry.getKey()}).setValue("");
                }
            }

            // Stores the device node's own value after its children, replacing any earlier value.
            globals.addGlobal(new String[]{eio}).setValue(latestValue);
        } else {
            throw new RemoteException("Die Verbindung zur EVA-Datenbank ist getrennt");
        }
    }

    protected void updateCalls(String eio, String day) throws RemoteException, MumpsExecuteException {
        if (connector != null && connector.getEVADirect() != null) {
            // Depth 1 returns only the seconds subscripts of the day and their node values, not
            // the fields of each call.
            Globals latest = connector.getGlobals("EVA", "TELLOG", 1, new String[]{eio, day});

            Set<Entry<String, GlobalMap>> set = latest.getGlobalMap().getGlobalMap().entrySet();
            for (Entry<String, GlobalMap> entry : set) {
                String globalsValue = globals.getValueFromSubindizes(new String[]{eio, day, entry.getKey()});
                //Fehlende oder leere Einträge in globals als leeren Eintrag anlegen
                if (globalsValue == null || globalsValue.isEmpty()) {
                    // An empty placeholder differs from any non-empty server value, so the first
                    // getCall for that second reloads its fields through updateCall.
                    globals.addGlobal(new String[]{eio, day, entry.getKey()}).setValue("");
                }
            }

            // The day node keeps the server's node value; getRowCount reads the size of this
            // node's children.
            globals.addGlobal(new String[]{eio, day}).setValue(latest.getValueFromSubindizes(new String[0]));
        } else {
            throw new RemoteException("Die Verbindung zur EVA-Datenbank ist getrennt");
        }
    }

    /**
     * Returns the cached call for a seconds subscript or builds it, first refreshing the mirrored
     * fields when they are out of date.
     */
    private TAPICall getCall(String eio, String day, String second) throws RemoteException, MumpsExecuteException {
        if (!calls.containsKey(eio + "," + day + "," + second)) {
            if (connector != null && connector.getEVADirect() != null) {
                // Depth 0 fetches only the call's node value, which serves as a cheap version
                // check before loading all its fields.
                Globals latest = connector.getGlobals("EVA", "TELLOG", 0, new String[]{eio, day, second});
                String latestValue = latest.getValueFromSubindizes(new String[0]);

                // A null server value or one differing from the mirrored node value triggers a
                // full reload of that call's fields.
                if (latestValue == null || !latestValue.equals(globals.getValueFromSubindizes(new String[]{eio, day, second}))) {
                    updateCall(eio, day, second);
                    calls.remove(eio + "," + day + "," + second);
                }

                // The new call reads its fields from the shared globals mirror, which now holds
                // the reloaded values.
                TAPICall call = new TAPICall(tapiCallManager, globals, day, second, eio, day, second);
                calls.put(eio + "," + day + "," + second, call);
                return call;
            } else {
                throw new RemoteException("Die Verbindung zur EVA-Datenbank ist getrennt");
            }
        }

        return calls.get(eio + "," + day + "," + second);
    }

    /**
     * Maps a zero-based position to the seconds subscript at that position in the day map's key
     * order; it returns null when the position is not below the number of keys.
     */
    private TAPICall getCall(String eio, String day, int number) throws RemoteException, MumpsExecuteException {
        //Bestimme den Sekunden-Subindex des gesuchten Anrufs
        TreeMap<String, GlobalMap> gm = globals.getGlobalMap().get(eio).getGlobalMap().get(day).getGlobalMap();
        // firstKey requires the day map to have at least one key, which holds whenever getRowCount
        // is above zero.
        String key = gm.firstKey();
        int i = 0;

        // Walks the keys in order while counting: for keys a, b, c, number 1 stops on b after one
        // step.
        do {
            if (i == number) {
                return getCall(eio, day, key);
            }
            i++;
            key = gm.higherKey(key);
        } while (key != null);

        return null;
    }

    public TAPICall getCall(int rowIndex) throws RemoteException, MumpsExecuteException {
        // Rows are reversed: with three calls, row 0 asks for position 2, the last key, and row 2
        // for position 0.
        return getCall(String.valueOf(eio), String.valueOf(day), getRowCount() - rowIndex - 1);
    }

    /**
     * Copies every field of one call from the server into the mirror; the connector is not checked
     * here, so callers such as getCall check it first.
     */
    protected void updateCall(String eio, String day, String second) throws RemoteException, MumpsExecuteException {
        Globals latest = connector.getGlobals("EVA", "TELLOG", 1, new String[]{eio, day, second});

        Set<Entry<String, GlobalMap>> set = latest.getGlobalMap().getGlobalMap().entrySet();
        for (Entry<String, GlobalMap> entry : set) {
            // The value is taken from the child node's own entry, not from any deeper subscripts.
            String value = entry.getValue().getValue().getValue();
            globals.addGlobal(new String[]{eio, day, second, entry.getKey()}).setValue(value);
        }

        // The node value is written after the fields so that the next getCall comparison matches
        // and does not reload again.
        globals.addGlobal(new String[]{eio, day, second}).setValue(latest.getValueFromSubindizes(new String[0]));
        // Drops the cached TAPICall so that the next getCall builds one over the fresh fields.
        calls.remove(eio + "," + day + "," + second);
    }

    @Override
    public int getRowCount() {
        // An empty mirror means nothing has been loaded yet, so the lookup below is skipped.
        if (globals.getGlobalMap().getGlobalMap().isEmpty()) {
            return 0;
        }
        // Counts the seconds subscripts of the current device and day, which is exactly the set
        // walked by getCall(eio, day, number).
        return globals.getGlobalMap().get(String.valueOf(eio)).getGlobalMap().get(String.valueOf(day)).getGlobalMap().size();
    }

    @Override
    public int getColumnCount() {
        // Matches the seven names from getColumnName, indexes 0 to 6.
        return 7;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "";
            case 1:
                return "Gesprächspartner";
            case 2:
                return "Geburtsdatum";
            case 3:
                return "PNR";
            case 4:
                return "Telefonnummer";
            case 5:
                return "Uhrzeit";
            case 6:
                return "Notiz";
            default:
                return "";
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Columns 0 and 6 hold bare icons; all other columns are rendered as labels, although
        // columns 2, 3 and 5 return plain strings.
        switch (columnIndex) {
            case 0:
            case 6:
                return ImageIcon.class;
            default:
                return JLabel.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // No cell is editable, so JTable never calls setValueAt, which does nothing.
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TAPICall call = null;

        try {
            // Same reverse row mapping as getCall(int): the last key is shown in the top row.
            call = getCall(String.valueOf(eio), String.valueOf(day), getRowCount() - rowIndex - 1);

            if (call == null) {
                return null;
            }

            // Participants are looked up in the client's current UCI; patients is the subset used
            // by columns 1 to 4.
            List<TAPINumberSearchResult> participants = tapiCallManager.getParticipatePersons(call, evaClient.getUCI());
            List<TAPINumberSearchResult> patients = tapiCallManager.filterForPatientsOnly(participants);

            switch (columnIndex) {
                case 0:
                    String color = "red";
                    String startTime = call.getStartTime();
                    // A non-blank start time turns the direction icon green; a null or blank one
                    // leaves it red.
                    if (startTime != null && !startTime.trim().isEmpty()) {
                        color = "green";
                    }

                    String callDirection = call.getDirection();
                    // Directions other than "OUT" or "IN" fall through to the undefined icon.
                    if (callDirection.equals("OUT")) {
                        return color.equals("red") ? outgoingCallRedIcon : outgoingCallGreenIcon;
                    } else if (callDirection.equals("IN")) {
                        return color.equals("red") ? incomingCallRedIcon : incomingCallGreenIcon;
                    } else {
                        return undefinedCallIcon;
                    }
                case 1:
                    JLabel label = new JLabel();
                    // Order of preference: a single patient name, then "Mehrere Patienten" when
                    // patients exist without one name, then the name from
                    // getUeberweisenderArztName, then "Unbekannt".
                    String patientName = tapiCallManager.getPatientName(call, false);
                    if (patientName != null) {
                        label.setText(patientName);
                        return label;
                    } else if (patients.size() > 0) {
                        label.setText("Mehrere Patienten");
                        return label;
                    } else {
                        String uaName = tapiCallManager.getUeberweisenderArztName(call);
                        if (uaName != null) {
                            label.setText(uaName);
                            return label;
                        } else {
                            label.setText("Unbekannt");
                            return label;
                        }
                    }
                case 2:
                    String gebDat = null;

                    // Shows a birth date only when all matched patients share it; the comparison
                    // trims and ignores case, and any difference or missing patient gives an empty
                    // cell.
                    for (TAPINumberSearchResult result : patients) {
                        try {
                            if (gebDat != null) {
                                // For example "01.02.1990" and "01.02.1990 " count as equal after
                                // the trim, while a second, different date returns null at once.
                                if (!result.getPatient().getGeburtsdatumAsString().trim().toUpperCase().equals(gebDat.toUpperCase())) {
                                    return null;
                                }
                            } else {
                                gebDat = result.getPatient().getGeburtsdatumAsString().trim();
                            }
                        } catch (PatientNotExistentException e) {
                            return null;
                        }
                    }

                    return gebDat;
                case 3:
                    if (patients.size() < 1) {
                        return null;
                    }
                    // Every ID gets a UCI prefix once more than one UCI is configured: with UCIs A
                    // and B, patients (A, 12) and (B, 7) give "A 12, B 7".
                    boolean isUCIconform = uciList.size() > 1;
                    StringBuilder sb = new StringBuilder(10);
                    for (TAPINumberSearchResult patient : patients) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        String uci = patient.getUci();
                        if (isUCIconform && uci != null) {
                            sb.append(uci).append(" ");
                        }

                        sb.append(patient.getID() + "");
                    }

                    return sb.toString();
                case 4:
                    String number = call.getParticipantPhoneNumber();

                    // Defaults to the question icon with no tooltip; it is replaced only when
                    // exactly one known participant has a number type H, M or S.
                    label = new JLabel();
                    label.setText(number);
                    label.setIcon(dialogQuestionIcon);
                    label.setToolTipText(null);

                    if (patients.size() > 0) {
                        //Ist nur ein Patient beteiligt, dann verwende Symbol entsprechend des Telefontyps des Patienten, falls möglich
                        if (patients.size() <= 1) {
                            String numbertype = patients.get(0).getNumberType().toUpperCase();
                            if (numbertype.equals("H")) {
                                label.setIcon(goHomeIcon);
                                label.setToolTipText("Hauptnummer");
                                return label;
                            } else if (numbertype.equals("M")) {
                                label.setIcon(phoneIcon);
                                label.setToolTipText("Mobilfunknummer");
                                return label;
                            } else if (numbertype.equals("S")) {
                                label.setIcon(internetTelephonyIcon);
                                label.setToolTipText("Sonstige Nummer");
                                return label;
                            }
                        }

                        return label;
                    } else {
                        if (patients.isEmpty()) {
                            // With no patients, a single participant from
                            // filterForUeberweisenderArztOnly supplies the number type in the same
                            // way.
                            List<TAPINumberSearchResult> aerzte = tapiCallManager.filterForUeberweisenderArztOnly(participants);

                            //Ist nur ein einzelner UAZ beteiligt, dann verwende Symbol entsprechend des Telefontyps des UAZ, falls möglich
                            if (aerzte.size() == 1) {
                                String numbertype = aerzte.get(0).getNumberType().toUpperCase();
                                if (numbertype.equals("H")) {
                                    label.setIcon(goHomeIcon);
                                    label.setToolTipText("Hauptnummer");
                                    return label;
                                } else if (numbertype.equals("M")) {
                                    label.setIcon(phoneIcon);
                                    label.setToolTipText("Mobilfunknummer");
                                    return label;
                                } else if (numbertype.equals("S")) {
                                    label.setIcon(internetTelephonyIcon);
                                    label.setToolTipText("Sonstige Nummer");
                                    return label;
                                }
                            }

                            return label;
                        } else if (number == null || number.isEmpty()) {
                            return label;
                        } else {
                            for (String handyVorwahl : handyVorwahlen) {
                                if (number.startsWith(handyVorwahl)) {
                                    label.setIcon(phoneIcon);
                                    label.setToolTipText("Es handelt sich um eine Mobilfunknummer");
                                    return label;
                                }
                            }

                            return label;
                        }
                    }
                case 5:
                    // The ring time is preferred and the start time is used when it is empty; both
                    // are horolog strings.
                    String mumpsTime = call.getRingTime();

                    if (mumpsTime.equals("")) {
                        mumpsTime = call.getStartTime();
                    }

                    if (!mumpsTime.equals("")) {
                        try {
                            SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
                            // The time is formatted as HH:mm:ss in the JVM's default time zone.
                            return sf.format(MumpsHelper.getCalendarFromHorolog(mumpsTime).getTime());
                        } catch (NumberFormatException e) {
                            // An unparsable horolog shows this error text in the cell instead of a
                            // time.
                            return "Fehler beim Auslesen der Zeit.";
                        }
                    }

                    // Empty when both ring time and start time are empty.
                    return null;
                case 6:
                    // The note icon appears when either the subject or the note text is non-empty.
                    if (call.getSubject().isEmpty() && call.getNoteMessage().isEmpty()) {
                        return null;
                    } else {
                        if (!call.isDone()) {
                            // Calls not yet done get the full-colour icon; done ones get the
                            // greyscale copy.
                            return notesIcon;
                        } else {
                            return notesUncheckedIcon;
                        }
                    }
            }

            // Any column index outside 0 to 6 yields an empty cell.
            return null;
        } catch (RemoteException e1) {
            logger.log(Level.WARNING, "Fehler bei der Datenbankabfrage", e1);
            return null;
        } catch (MumpsExecuteException e1) {
            logger.log(Level.WARNING, "Fehler bei der Datenbankabfrage", e1);
            return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Listeners are called on the caller's thread while the list lock is held, so a listener that
     * adds or removes a listener from another thread will block until this finishes.
     */
    public void informListeners(TableModelEvent event) {
        synchronized (listeners) {
            for (TableModelListener listener : listeners) {
                listener.tableChanged(event);
            }
        }
    }
}
