/*
 * Gives the recall screens their path to the server-side RECALL routines. Most methods build a
 * MUMPS command line as text, send it through Recall.evaConnector.executeCommand under Recall.uci,
 * and return the text the command writes. Reads mostly use W $$FUNC^RECALL(...) so the function
 * value comes back, and changes use D LABEL^RECALL(...) or S ^RECALL(...)=... to call a procedure
 * or set a global node directly. Text arguments go inside MUMPS string literals after replaceChar
 * or escapeQuotes has doubled their quotes, while some ids are inserted bare. Remote and MUMPS
 * errors are caught, logged at SEVERE and turned into an empty string, 0 or null, so callers see a
 * failure only as an empty or missing reply.
 */
package de.dalredor.EVAClient.module.recall.util;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Holds only static helpers and no state of its own. Every server call reads the shared Recall
 * fields at call time, so those fields must be set before the first call, and changing them
 * redirects all later calls.
 */
public class DBHandler {

    /**
     * Removes the "$?" separator, trims the text and doubles every double quote
     * so it can be placed inside a MUMPS string literal.
     */
    public static String replaceChar(String rep) {
        // Removes every "$?" before trimming, so a separator at the edge cannot shield spaces from
        // trim. For example, ' a"b$?c ' becomes 'a""bc'. Stripping "$?" keeps that separator,
        // which getAllKts splits replies on, out of stored text. A null argument throws here.
        String replaceChar = rep.replace("$?", "").trim();
        return replaceChar.replace("\"", "\"\"");
    }

    /**
     * Unlike replaceChar, this keeps "$?" and surrounding spaces and only doubles quotes.
     * String.valueOf turns a null argument into the text null instead of throwing.
     */
    private static String escapeQuotes(String value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * pid is a long, so inserting it bare gives the routine a numeric argument. On failure the log
     * entry carries no message, and the caller gets an empty string, the same as an empty reply.
     */
    public static String holePatDaten(long pid) {
        String cmd = "W $$GETALL^RECALL(" + pid + ")";
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Takes no arguments, so the reply depends only on server state under Recall.uci. A failed
     * call and an empty result both return "".
     */
    public static String holeAllePatDaten() {
        String cmd = "W $$GETDATA^RECALL()";
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * The reply is returned as one raw string; any splitting into single ids is left to the
     * caller.
     */
    public static String holeAllePatientenIDs() {
        String cmd = "W $$GetAllPID^RECALL()";
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * pid is a String inserted without quotes, so the server reads it as a MUMPS expression. It
     * has to be numeric text, such as 42, or otherwise valid expression text.
     */
    public static String getDataOfPID(String pid) {
        String cmd = "W $$GetDataOfPID^RECALL(" + pid + ")";
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * dat is also inserted bare, so it must already be in a form MUMPS accepts as an expression,
     * such as a number or text that carries its own quotes.
     */
    public static String holeAktuellList(String dat) {
        String cmd = "W $$GETFDATA^RECALL(" + dat + ")";
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Both values go in unquoted. Because ID is a String, the caller must supply numeric or
     * already quoted text. Nothing is returned, so a failed delete shows up only in the log.
     */
    public static void delete(long pid, String ID) {
        String cmd = "D LOESCH^RECALL(" + pid + "," + ID + ")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same argument rules as delete: pid and id are both inserted bare, and failures are only
     * logged.
     */
    public static void SelPatListdelete(String pid, String id) {
        String cmd = "D PATLOS^RECALL(" + pid + "," + id + ")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parses the reply as an int. A remote or MUMPS failure returns 0, but a reply that is not a
     * plain integer, including an empty one or one with spaces, throws NumberFormatException out
     * of this method.
     */
    public static int holeEintragID(long pid) {
        String cmd = "W $$GENTRYID^RECALL(" + pid + ")";
        try {
            return Integer.parseInt(Recall.evaConnector.executeCommand(Recall.uci, cmd));
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return 0;
    }

    /**
     * Uses Recall.patientID rather than a parameter, so the current patient must be set first. The
     * free-text fields txtg and berm go through replaceChar, which trims them and drops "$?". The
     * date and code fields only get their quotes doubled and keep their spaces.
     */
    public static void savePatDaten(String txtg, String edate, String bdate, String berm, String tm, String kmethod) {
        String pid = String.valueOf(Recall.patientID);
        pid = replaceChar(pid);
        txtg = replaceChar(txtg);
        berm = replaceChar(berm);

        // CRENTRY receives seven arguments in a fixed order: the bare patient id, then six quoted
        // strings. Reordering the parameters here changes which value the routine stores where.
        String cmd = "D CRENTRY^RECALL(" + pid + ",\"" + txtg + "\",\"" + escapeQuotes(edate) + "\",\"" + escapeQuotes(bdate) + "\",\"" + berm + "\",\"" + escapeQuotes(tm) + "\",\"" + escapeQuotes(kmethod) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            // Unlike most methods here, this logs the exception message as the record text, so the
            // log line is readable without the stack trace.
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Both bounds are passed as quoted text with no conversion. The date format is therefore
     * whatever the caller supplies and the routine parses.
     */
    public static void deleteDate(String lvdate, String lbdate) {
        String cmd = "D LOSDATE^RECALL(\"" + escapeQuotes(lvdate) + "\",\"" + escapeQuotes(lbdate) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Takes the same two quoted bounds as deleteDate but reads instead of deleting. Returns ""
     * when the call fails.
     */
    public static String getDate(String lvdate, String lbdate) {
        String rm = "";
        String cmd = "W $$GETDATE^RECALL(\"" + escapeQuotes(lvdate) + "\",\"" + escapeQuotes(lbdate) + "\")";

        try {
            rm = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return rm;
    }

    /**
     * Updates the entry currently selected in SinglePatientTable.table for Recall.patientID. A row
     * must be selected before calling, because the entry id is read from the UI rather than passed
     * in.
     */
    public static void bearbeitenPatDaten(String txtg, String edate, String bdate, String berm, String tk, String vdate, String konver, String status, String kmethod) {
        String pid = String.valueOf(Recall.patientID);
        pid = replaceChar(pid);
        txtg = replaceChar(txtg);
        berm = replaceChar(berm);
        konver = replaceChar(konver);
        status = replaceChar(status);
        // Reads column 0 of the selected row at call time and sends its toString text. That column
        // therefore has to hold the entry id, and selection changes between opening an editor and
        // saving affect which entry is written.
        String eintragID = SinglePatientTable.table.getValueAt(SinglePatientTable.table.getSelectedRow(), 0).toString();
        // BRENTRY takes eleven arguments. konver and status are cleaned like the free-text fields,
        // while eintragID, edate, bdate, tk, vdate and kmethod only get their quotes doubled.
        String cmd = "D BRENTRY^RECALL(" + pid + ",\"" + escapeQuotes(eintragID) + "\",\"" + txtg + "\",\"" + escapeQuotes(edate) + "\",\"" + escapeQuotes(bdate) + "\",\"" + berm + "\",\"" + escapeQuotes(tk) + "\",\"" + escapeQuotes(vdate) + "\",\"" + konver + "\",\"" + status + "\",\"" + escapeQuotes(kmethod) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Quotes the numeric patient id as a string, unlike holePatDaten, which passes it as a number.
     * replaceChar leaves digit text unchanged, so pid2 is just the decimal form of pid.
     */
    public static String getTerminInfo(long pid, String eid) {
        String pid2 = String.valueOf(pid);
        pid2 = replaceChar(pid2);
        String terInfo = "";
        String cmd = "W $$RMTV2^RECALL(\"" + pid2 + "\",\"" + escapeQuotes(eid) + "\")";
        try {
            terInfo = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return terInfo;
    }

    /**
     * Same argument shape as getTerminInfo (quoted id, quoted entry id) but calls GETTK. Returns
     * "" on failure.
     */
    public static String getTerminkal(long pid, String eid) {
        String pid2 = String.valueOf(pid);
        String terKal = "";
        pid2 = replaceChar(pid2);
        String cmd = "W $$GETTK^RECALL(\"" + pid2 + "\",\"" + escapeQuotes(eid) + "\")";
        try {
            terKal = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return terKal;
    }

    /**
     * The category name goes through replaceChar, so it cannot carry the "$?" separator. The date
     * and value only get their quotes doubled.
     */
    public static void saveKatDaten(String kat, String bdate, String val) {
        kat = replaceChar(kat);
        String cmd = "D KTENTRY^RECALL(\"" + kat + "\",\"" + escapeQuotes(bdate) + "\",\"" + escapeQuotes(val) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The name is only quote-doubled here, not trimmed. A name saved with surrounding spaces
     * through saveKatDaten is stored trimmed, so a lookup with the untrimmed text may not match
     * it.
     */
    public static String getKtData(String kat) {
        String kt = "";
        String cmd = "W $$GETKTDAT^RECALL(\"" + escapeQuotes(kat) + "\")";
        try {
            kt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return kt;
    }

    /**
     * Deletes by the quote-doubled name. Any output of DELKAT is discarded.
     */
    public static void delKtData(String kat) {
        String cmd = "D DELKAT^RECALL(\"" + escapeQuotes(kat) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds a sorted map from each category name to a one-entry map of period text to repeat
     * count. It first lists the KAT part of the RECALL global through getGlobals, then asks
     * GETKTDAT for each name, so it makes one extra round trip per category. The connector and UCI
     * come from Recall.evaClient and Recall.patient, not from the fields the other methods use.
     */
    public static TreeMap<String, TreeMap<String, Integer>> getAllKts() {
        Globals TGglobals = null;
        try {
            // Index 0 of each returned node is taken as the category name. Several nodes sharing
            // that index collapse into a single category.
            TGglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(), "RECALL", 2, new String[]{"KAT"});
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        ArrayList<String> recallart = new ArrayList<>();
        // Seeds the list with an empty name, which the loop below skips. Because of the contains
        // check, the seed also stops a blank index from the server from being added a second time.
        recallart.add("");
        // If getGlobals failed, TGglobals stays null, and the method returns an empty map rather
        // than throwing.
        if (TGglobals != null) {
            for (Global g : TGglobals.getGlobals()) {
                String katName = g.getIndizes()[0];
                // ArrayList.contains drops repeated names. Their order does not matter, because
                // the TreeMap below sorts the names.
                if (!recallart.contains(katName)) {
                    recallart.add(katName);
                }
            }
        }
        TreeMap<String, TreeMap<String, Integer>> allKats = new TreeMap<>();
        for (String recallartString : recallart) {
            if (!recallartString.isEmpty()) {
                // Splits on the literal "$?". For example, a reply Q$?3 gives period Q and count
                // 3. A reply with no separator, an empty reply, or one ending in "$?" gives period
                // "" and count -1, because split drops trailing empty parts. Parts after the
                // second are ignored, and a non-numeric count throws NumberFormatException.
                String[] value = getKtData(recallartString).split("\\$\\?");
                String timePeriod = "";
                int time = -1;
                if (value.length > 1) {
                    timePeriod = value[0];
                    time = Integer.parseInt(value[1]);
                }
                TreeMap<String, Integer> wiederholung = new TreeMap<>();
                // Each inner map holds exactly one entry, so callers read its only key as the
                // period and its value as the count.
                wiederholung.put(timePeriod, time);
                allKats.put(recallartString, wiederholung);
            }
        }
        return allKats;
    }

    /**
     * Both values are only quote-doubled, so spaces are stored as given. Any output of EINVAL is
     * discarded.
     */
    public static void saveEinDaten(String zahl, String boxval) {

        String cmd = "D EINVAL^RECALL(\"" + escapeQuotes(zahl) + "\",\"" + escapeQuotes(boxval) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends one quoted value to FALVAL and logs the exception message on failure.
     */
    public static void saveFallDaten(String fallBox) {
        String cmd = "D FALVAL^RECALL(\"" + escapeQuotes(fallBox) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Takes no arguments and returns the raw reply of GETEIN, or "" on failure.
     */
    public static String getETData() {
        String et = "";
        String cmd = "W $$GETEIN^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    /**
     * Returns the raw reply of GETFAL, or "" on failure. Any parsing is up to the caller.
     */
    public static String getFLData() {
        String fl = "";
        String cmd = "W $$GETFAL^RECALL()";
        try {
            fl = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return fl;
    }

    /**
     * Calls GETEIN2, not GETEIN as getETData does, although both use the local name et.
     */
    public static String getZahlData() {
        String et = "";
        String cmd = "W $$GETEIN2^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    /**
     * Returns the raw reply of GETUBR and logs the exception message on failure.
     */
    public static String getUbrData() {
        String ur = "";
        String cmd = "W $$GETUBR^RECALL()";
        try {
            ur = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        return ur;
    }

    /**
     * Returns the raw reply of GETHUT, or "" on failure.
     */
    public static String getHutData() {
        String ht = "";
        String cmd = "W $$GETHUT^RECALL()";
        try {
            ht = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ht;
    }

    /**
     * Returns the raw reply of GETTOY, or "" on failure.
     */
    public static String getTDData() {
        String htt = "";
        String cmd = "W $$GETTOY^RECALL()";
        try {
            htt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return htt;
    }

    /**
     * Returns the raw reply of GETMON, or "" on failure.
     */
    public static String getMonData() {
        String mn = "";
        String cmd = "W $$GETMON^RECALL()";
        try {
            mn = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return mn;
    }

    /**
     * Returns the raw reply of GETWEEK. getWeekData further down calls a different routine, GETWK.
     */
    public static String getWkData() {
        String wk = "";
        String cmd = "W $$GETWEEK^RECALL()";
        try {
            wk = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return wk;
    }

    /**
     * Returns the reply as text, not a number. A failure gives "", which callers that parse the
     * result must handle separately from a count.
     */
    public static String getDataFromPastForRecallArt(String recallArt) {
        String count = "";
        String cmd = "W $$getRecallCountPast^RECALL(\"" + escapeQuotes(recallArt) + "\")";
        try {
            count = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return count;
    }

    public static String getDataFromTodayToEndDate(LocalDate endDate, String recallArt) {
        // Takes endDate at midnight in the system time zone, so the time of day never reaches the
        // server.
        Date date = Date.from(endDate.atStartOfDay(ZoneId.systemDefault()).toInstant());

        // getHorolog yields a days,seconds string in the $HOROLOG form. Keeping index 0 of the
        // comma split leaves only the day count.
        String horolog = MumpsHelper.getHorolog(date).split(",")[0];

        String count = "";
        // The day count is inserted bare as a number, and only the category is quoted. The start
        // of the counted range is left to the routine.
        String cmd = "W $$getRecallCountWithEndDate^RECALL(" + horolog + ",\"" + escapeQuotes(recallArt) + "\")";
        try {
            count = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return count;
    }

    /**
     * Counts over the whole calendar year after the current one. Called at any time in year Y,
     * both bounds fall in Y+1, from its first to its last day. plusYears on a leap day moves to
     * the 28th of February but stays in the same year.
     */
    public static String getNextYearData(String recallArt) {
        LocalDate localDate = LocalDate.now().plusYears(1);
        LocalDate firstDayofYear = localDate.with(TemporalAdjusters.firstDayOfYear());
        LocalDate lastDayofYear = localDate.with(TemporalAdjusters.lastDayOfYear());
        Date firstDate = Date.from(firstDayofYear.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date date = Date.from(lastDayofYear.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Both bounds keep only their day count, and firstHorolog is always smaller than horolog,
        // because they are the first and last day of the same year.
        String firstHorolog = MumpsHelper.getHorolog(firstDate).split(",")[0];
        String horolog = MumpsHelper.getHorolog(date).split(",")[0];
        String yearCount = "";
        String cmd = "W $$getRecallCountWithTimeFrame^RECALL(" + firstHorolog + "," + horolog + ",\"" + escapeQuotes(recallArt) + "\")";
        try {
            yearCount = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return yearCount;
    }
    
    /**
     * Turns the password char array into a String with String.valueOf and sends it quoted, like
     * the other fields. An empty string is inserted as the fifth EMENTRY argument, between host
     * and port. Unlike saveEMAIL, nothing is cleaned with replaceChar, so surrounding spaces are
     * kept.
     */
    public static void saveComboEmail(String email, String username, char[] pass, String host, String port) {
        String cmd = "D EMENTRY^RECALL(\"" + escapeQuotes(email) + "\",\"" + escapeQuotes(username) + "\",\"" + escapeQuotes(String.valueOf(pass)) + "\",\"" + escapeQuotes(host) + "\",\"\",\"" + escapeQuotes(port) + "\")";

        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }
    
    public static void saveEMAIL(String email, String username, char[] pass, String host, String port) {

        // email becomes a subscript of the global, so it is cleaned first. Two inputs that differ
        // only in outer spaces or a "$?" therefore map to the same node.
        email = replaceChar(email);
        username = replaceChar(username);
        host = replaceChar(host);
        port = replaceChar(port);
        // The password node is set to the result of $$PASSENC^UTIL1 evaluated on the server, so
        // the stored value is that routine's output, not the raw text.
        String cmd1 = "S ^RECALL(\"EINST\",\"EMAIL\",\"" + email + "\",\"PASS\")=$$PASSENC^UTIL1(\"" + escapeQuotes(String.valueOf(pass)) + "\")";
        String cmd2 = "S ^RECALL(\"EINST\",\"EMAIL\",\"" + email + "\",\"USER\")=\"" + username + "\"";
        String cmd3 = "S ^RECALL(\"EINST\",\"EMAIL\",\"" + email + "\",\"HOST\")=\"" + host + "\"";
        String cmd4 = "S ^RECALL(\"EINST\",\"EMAIL\",\"" + email + "\",\"PORT\")=\"" + port + "\"";

        // The four sets run in order inside one try block. If one fails, the nodes set before it
        // stay written and the rest are skipped, which can leave a partly stored entry.
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd1);
            Recall.evaConnector.executeCommand(Recall.uci, cmd2);
            Recall.evaConnector.executeCommand(Recall.uci, cmd3);
            Recall.evaConnector.executeCommand(Recall.uci, cmd4);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static void selectedSavedEML(String email) {
        // Only doubles quotes, so unlike saveEMAIL the address keeps its spaces and any "$?". The
        // same input may then be stored differently here than as saveEMAIL's subscript.
        String cmd1 = "S ^RECALL(\"EINST\",\"SELEMAIL\")=\"" + escapeQuotes(email) + "\"";

        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd1);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static void delEmailDat(String eml) {
        // Deletes by the quote-doubled address. Cleaning differs from saveEMAIL, so an address
        // with outer spaces may not name the same entry.
        String cmd = "D DELEMD^RECALL(\"" + escapeQuotes(eml) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the raw reply of GETUSER, or "" on failure.
     */
    public static String getEMAILUser() {
        String et = "";
        String cmd = "W $$GETUSER^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    /**
     * Returns every stored address setting as one raw reply from GETALLEML. Splitting it is up to
     * the caller.
     */
    public static String getEMAILData() {
        String et = "";
        String cmd = "W $$GETALLEML^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    /**
     * Returns whatever GETPASS writes, unchanged. Unlike getEPData, no PASSDEC step is applied
     * here.
     */
    public static String getPassData() {
        String et = "";
        String cmd = "W $$GETPASS^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    /**
     * Returns the raw reply of GETHOST, or "" on failure.
     */
    public static String getHostData() {
        String ht = "";
        String cmd = "W $$GETHOST^RECALL()";
        try {
            ht = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ht;
    }

    /**
     * Returns the port as text. The caller must parse it and handle "" on failure.
     */
    public static String getPortData() {
        String pt = "";
        String cmd = "W $$GETPORT^RECALL()";
        try {
            pt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return pt;
    }

    /**
     * Passes pnr as a quoted string and returns the raw reply of GETPTML.
     */
    public static String getPtMLData(String pnr) {
        String et = "";
        String cmd = "W $$GETPTML^RECALL(\"" + escapeQuotes(pnr) + "\")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    /**
     * Returns the settings for one address as an array, or null if either call fails or the reply
     * has fewer than five fields, so callers must check for null. The GETEML1 reply is split on
     * the control character U+001F. Fields beyond the fifth are kept. The argument is built with
     * buildMumpsCall instead of being quoted by hand.
     */
    public static String[] getEPData(String eml) {
        try {
            String[] data = Recall.evaConnector.executeCommand(Recall.uci, MumpsHelper.buildMumpsCall("W $$GETEML1^RECALL", new Object[]{eml})).split("\u001F");
            if (data.length >= 5) {
                // Replaces field 1 with the result of PASSDEC^UTIL1 through a second round trip.
                // If that call fails, the exception skips the return, and the array is discarded
                // in favour of null.
                data[1] = Recall.evaConnector.executeCommand(Recall.uci, MumpsHelper.buildMumpsCall("W $$PASSDEC^UTIL1", new Object[]{data[1]}));
                return data;
            } else {
                Recall.evaClient.getLogger().warning("E-Mail-Einstellungen sind unvollständig: " + eml);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "E-Mail-Einstellungen konnten nicht abgerufen werden: " + eml, ex);
        }
        return null;
    }
    
    /**
     * Returns the raw reply of GETSELEML, or "" on failure, with a fixed log text.
     */
    public static String getSelEML() {
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, "W $$GETSELEML^RECALL()");
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, "Ausgewählte E-Mail-Adresse konnte nicht abgerufen werden", ex);
        }
        return "";
    }

    /**
     * Passes pnr quoted and returns the raw reply of GETTEL.
     */
    public static String holeTelList(String pnr) {
        String tel = "";
        String cmd = "W $$GETTEL^RECALL(\"" + escapeQuotes(pnr) + "\")";
        try {
            tel = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tel;
    }

    /**
     * Same pattern as holeTelList, but calls GETADDR.
     */
    public static String holeAddresseList(String pnr) {
        String brief = "";
        String cmd = "W $$GETADDR^RECALL(\"" + escapeQuotes(pnr) + "\")";
        try {
            brief = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return brief;
    }

    public static String holeALTDaten() {
        String altrecall = "";
        // Uses D rather than W, so what comes back is only the text ALTUEB writes while it runs,
        // not a function value.
        String cmd = "D ALTUEB^RECALL()";
        try {
            altrecall = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return altrecall;
    }

    public static String holeALTDaten2() {
        String altrecall2 = "";
        // Unlike holeALTDaten, this reads a function value with W.
        String cmd = "W $$SALVAL^RECALL()";
        try {
            altrecall2 = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return altrecall2;
    }

    public static String getCrossValue(long pid) {
        String et = "";
        String pid2 = String.valueOf(pid);
        pid2 = replaceChar(pid2);
        // replaceChar leaves the decimal text of the long unchanged. The id is then sent as a
        // quoted string.
        String cmd = "W $$GETAB^RECALL(\"" + pid2 + "\")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String getUbData() {
        String ur = "";
        // Returns the raw reply of GETUB. This is a different routine from GETUBR, which
        // getUbrData uses.
        String cmd = "W $$GETUB^RECALL()";
        try {
            ur = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ur;
    }

    public static String getHTData() {
        String ur = "";
        // Returns the raw reply of GETHT. This is a different routine from GETHUT, which
        // getHutData uses.
        String cmd = "W $$GETHT^RECALL()";
        try {
            ur = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ur;
    }

    public static String getWeekData() {
        String ur = "";
        // Returns the raw reply of GETWK. This is a different routine from GETWEEK, which
        // getWkData uses.
        String cmd = "W $$GETWK^RECALL()";
        try {
            ur = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ur;
    }

    public static String getKateData(String vonDate, String bisDate, String value) {
        String ur = "";
        // All three values are quoted and only quote-doubled, so the date format is whatever the
        // caller passes.
        String cmd = "W $$GETKATE^RECALL(\"" + escapeQuotes(vonDate) + "\",\"" + escapeQuotes(bisDate) + "\",\"" + escapeQuotes(value) + "\")";
        try {
            ur = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ur;
    }

    public static String getKatData(String value) {
        String kat = "";
        // Passes one quoted value to GKAT and returns its raw reply.
        String cmd = "W $$GKAT^RECALL(\"" + escapeQuotes(value) + "\")";
        try {
            kat = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return kat;
    }

    /**
     * Unlike bearbeitenPatDaten, this takes pid and the entry id as parameters and does not read
     * the table, so it can update any patient's entry. pid is only quote-doubled, not trimmed.
     */
    public static void saveRecallEntry(String pid, String eintragID, String txtg, String bdate, String berm, String tk, String vdate, String konkt, String status, String kmethod) {

        txtg = replaceChar(txtg);

        berm = replaceChar(berm);
        konkt = replaceChar(konkt);
        status = replaceChar(status);
        // EDALPT receives ten quoted arguments. There is no edate, unlike BRENTRY, so the order
        // here differs from bearbeitenPatDaten.
        String cmd = "D EDALPT^RECALL(\"" + escapeQuotes(pid) + "\",\"" + escapeQuotes(eintragID) + "\",\"" + txtg + "\",\"" + escapeQuotes(bdate) + "\",\"" + berm + "\",\"" + escapeQuotes(tk) + "\",\"" + escapeQuotes(vdate) + "\",\"" + konkt + "\",\"" + status + "\",\"" + escapeQuotes(kmethod) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static String Status(String pid, String eintragID, String vdate, String konver, String status) {
        konver = replaceChar(konver);
        pid = replaceChar(pid);
        status = replaceChar(status);
        String st = "";
        // Runs STATUS with D and returns whatever it writes. pid, konver and status are cleaned
        // with replaceChar, while eintragID and vdate are only quote-doubled.
        String cmd = "D STATUS^RECALL(\"" + pid + "\",\"" + escapeQuotes(eintragID) + "\",\"" + escapeQuotes(vdate) + "\",\"" + konver + "\",\"" + status + "\")";
        try {
            st = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return st;
    }

    public static String getGesValue(String pid, String email) {
        String et = "";
        pid = replaceChar(pid);
        // pid is trimmed and cleaned, and the address is only quote-doubled. Both are quoted.
        String cmd = "W $$GETGES^RECALL(\"" + pid + "\",\"" + escapeQuotes(email) + "\")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String getDrName() {
        String et = "";
        // Returns the raw reply of DRNAME and logs the exception message on failure.
        String cmd = "W $$DRNAME^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        return et;
    }

    public static String getDrTel() {
        String et = "";
        // Returns the raw reply of DRTEL, or "" on failure.
        String cmd = "W $$DRTEL^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String getPrOrt() {
        String et = "";
        // Returns the raw reply of DRORT, or "" on failure.
        String cmd = "W $$DRORT^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String getPrStrasse() {
        String et = "";
        // Returns the raw reply of DRSTR, or "" on failure.
        String cmd = "W $$DRSTR^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String getRecallArt(String pid, String eid) {
        String et = "";
        pid = replaceChar(pid);
        // Same argument shape as getTerminkal, but takes pid as a String, so replaceChar here can
        // actually trim spaces.
        String cmd = "W $$GETKT^RECALL(\"" + pid + "\",\"" + escapeQuotes(eid) + "\")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static void saveDelBoxValue(String delboxval) {
        // Stores the value through ADELET. getDelBoxValue reads a value back through GETADEL.
        String cmd = "D ADELET^RECALL(\"" + escapeQuotes(delboxval) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String getDelBoxValue() {
        String et = "";
        // Returns the raw reply of GETADEL, or "" on failure.
        String cmd = "W $$GETADEL^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String Autodel(String pid, String eid) {
        String et = "";
        pid = replaceChar(pid);
        // pid is trimmed by replaceChar but inserted bare, and eid is inserted bare as given. Both
        // must be numeric or valid expression text. The result is whatever ATDEL writes.
        String cmd = "D ATDEL^RECALL(" + pid + "," + eid + ")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String AutodelTermin(String pid, String eid, String bdate) {
        String et = "";
        pid = replaceChar(pid);
        // Same bare pid and eid as Autodel, plus the date as a quoted third argument to NDEL.
        String cmd = "D NDEL^RECALL(" + pid + "," + eid + ",\"" + escapeQuotes(bdate) + "\")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static void getdelDate(String bisDate) {
        // Returns nothing: runs GDELDT with the quoted date and discards any output.
        String cmd = "D GDELDT^RECALL(\"" + escapeQuotes(bisDate) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static void saveSMSSum(String sum, String sdate) {
        sum = replaceChar(sum);
        // sum is trimmed and cleaned before quoting, while sdate is only quote-doubled.
        String cmd = "D ALLSMS^RECALL(\"" + sum + "\",\"" + escapeQuotes(sdate) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String getSMSDate() {
        String r = "";
        // Returns the raw reply of GSDATE, or "" on failure.
        String cmd = "W $$GSDATE^RECALL()";
        try {
            r = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return r;
    }

    public static String getTerValue(String ter) {
        String tr = "";

        // Runs GETTRDAT with D, so the result is the text the procedure writes.
        String cmd = "D GETTRDAT^RECALL(\"" + escapeQuotes(ter) + "\")";
        try {
            tr = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tr;
    }

    public static String Datenst(String txt) {
        String tr = "";

        // Runs DATSCH with D and returns what it writes. txt is only quote-doubled.
        String cmd = "D DATSCH^RECALL(\"" + escapeQuotes(txt) + "\")";
        try {
            tr = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tr;
    }

    public static String Datenst1(String txt, long pnr) {
        String dt = "";
        // pnr is a long, so quoting it yields a string of plain digits.
        String cmd = "D DATSCH1^RECALL(\"" + escapeQuotes(txt) + "\",\"" + pnr + "\")";
        try {
            dt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return dt;
    }

    public static String Penst(String txt) {
        String tr = "";

        // Runs SAVPP with D and returns what it writes.
        String cmd = "D SAVPP^RECALL(\"" + escapeQuotes(txt) + "\")";
        try {
            tr = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tr;
    }

    public static String getPP() {
        String tr = "";

        // Reads with W, as the counterpart call after Penst.
        String cmd = "W $$GETPP^RECALL()";
        try {
            tr = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tr;
    }

    public static String saveDatnstz(String txt, long pid) {
        String tr = "";

        // Same argument shape as Datenst1 (quoted text and quoted numeric id), but runs SDAT.
        String cmd = "D SDAT^RECALL(\"" + escapeQuotes(txt) + "\",\"" + pid + "\")";
        try {
            tr = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tr;
    }

    public static String getPPNeuEintrag(long pid) {
        String tr = "";
        // The long id is quoted directly, without replaceChar, which would not change it anyway.
        String cmd = "W $$GDAT^RECALL(\"" + pid + "\")";
        try {
            tr = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return tr;
    }

    public static void saveSMSInfo(String sms, char[] pass) {

        // The SMS text is trimmed and cleaned before it is placed in a quoted node value.
        sms = replaceChar(sms);
        // The global reference is written with doubled quotes around its subscripts, the same
        // escaping this class uses for text inside a MUMPS string literal. setPassword receives it
        // in this form together with the char array.
        String cmd1 = "^RECALL(\"\"EINST\"\",\"\"SPASS\"\")";
        String cmd = "S ^RECALL(\"EINST\",\"SMS\")=\"" + sms + "\"";

        try {
            // setPassword runs first and receives the char array, not a built command. If it
            // fails, the SMS node is not written.
            Recall.evaConnector.setPassword(Recall.uci, cmd1, pass);
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String getPtMob(String pid) {
        String et = "";
        pid = replaceChar(pid);
        // pid is cleaned with replaceChar and quoted, and the raw reply of GETPTEL is returned.
        String cmd = "W $$GETPTEL^RECALL(\"" + pid + "\")";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static String getSMSData() {
        String et = "";
        // Calls GETSMS2. getSMSVAL and getSMSPass below call GETSMS and GETSMS1.
        String cmd = "W $$GETSMS2^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static void delSMSDat() {
        // Takes no arguments and discards any output of DELSMD.
        String cmd = "D DELSMD^RECALL()";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String getSMSVAL() {
        String pt = "";
        // Returns the raw reply of GETSMS, or "" on failure.
        String cmd = "W $$GETSMS^RECALL()";
        try {
            pt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return pt;
    }

    public static String getSMSPass() {
        String pt = "";
        // Returns whatever GETSMS1 writes, unchanged.
        String cmd = "W $$GETSMS1^RECALL()";
        try {
            pt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return pt;
    }

    public static String getval(long pid) {

        String getval = "";
        String pid2 = String.valueOf(pid);

        pid2 = replaceChar(pid2);
        // The id is sent as a quoted string of digits, and the raw reply of SADGV is returned.
        String cmd = "W $$SADGV^RECALL(\"" + pid2 + "\")";
        try {
            getval = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return getval;
    }

    public static String holeTerNWahr() {
        // Returns the reply directly from inside the try block. On failure it falls through to "".
        String cmd = "W $$GETNWT^RECALL()";
        try {
            return Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return "";
    }

    public static void saveterBoxValue(String terboxval) {
        // Stores the value through TDELET. getterBoxValue reads a value back through GETTDEL.
        String cmd = "D TDELET^RECALL(\"" + escapeQuotes(terboxval) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String getterBoxValue() {
        String et = "";
        // Returns the raw reply of GETTDEL, or "" on failure.
        String cmd = "W $$GETTDEL^RECALL()";
        try {
            et = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return et;
    }

    public static void savealtRecallBoxValue(String altboxval) {
        // Stores the value through SALTBOX, quote-doubled only.
        String cmd = "D SALTBOX^RECALL(\"" + escapeQuotes(altboxval) + "\")";
        try {
            Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    public static String getaltRecallBoxValue() {
        String alt = "";
        // Returns the raw reply of GALTBOX, or "" on failure.
        String cmd = "W $$GALTBOX^RECALL()";
        try {
            alt = Recall.evaConnector.executeCommand(Recall.uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return alt;
    }
}
