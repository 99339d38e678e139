/*
 * Static helpers that build MUMPS command strings for the statistics module and run them through
 * the connector held by Statistik.evaClient, under the UCI it reports. They create, check, list
 * and delete statistic runs; read and write parameters and a per-EIO column layout in ^PRM; look
 * up single global values; and parse storno figures per site and per AKZ. The class keeps no state
 * of its own, and each method builds and sends only the commands it needs. Remote and MUMPS errors
 * are logged, never rethrown, and methods that return a value fall back to "0", "", false or an
 * empty or partly filled map.
 */
package de.dalredor.EVAClient.module.statistik.util;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public class DataSourceHandler {
    /**
     * Wraps s in double quotes after MumpsHelper escapes its quotation marks, so the result can be
     * pasted into a command as a string literal argument or subscript.
     */
    private static String quote(String s) {
        return "\"" + MumpsHelper.escapeQuotationMarks(s) + "\"";
    }

    /**
     * Returns what the server function CREATE^LS writes for the type letter and date. It returns
     * "0" without contacting the server when type is empty, and also returns "0" when the call
     * fails.
     */
    public static String createNewLSData(String type, String date) {
        String create = "0";
        if (type.isEmpty()) {
            return create;
        }
        // Only the first character of type is sent, so any longer type collapses to its initial
        // letter.
        String tp = type.substring(0, 1);
        String createCommand = "W $$CREATE^LS(" + quote(tp) + "," + quote(date) + ")";
        try {
            create = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), createCommand);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        return create;
    }

    /**
     * Works like createNewLSData but through CreateHmvStat^HEST. There is no empty check here, so
     * type must be non-empty or substring throws.
     */
    public static String createNewHESTData(String type, String date) {
        String tp = type.substring(0, 1);
        String createCommand = "W $$CreateHmvStat^HEST(" + quote(tp) + "," + quote(date) + ")";
        String create = "0";
        try {
            create = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), createCommand);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        return create;
    }

    /**
     * Deletes the global node holding one statistic run. The node is chosen by what, keyed by the
     * type letter and the date.
     */
    public static void killStatisticFromGlobal(String what, String type, String date) {
        // This return happens for every what, including Heilmittel-Statistik, whose command does
        // not use type at all.
        if (type.isEmpty()) {
            return;
        }
        String s;
        switch (what) {
            case "Leistungs-Statistik":
            // Both names kill the same ^LS node, so deleting one also removes the other's data for
            // the same type letter and date.
            case "Zeitprofile":
                s = "K ^LS(\"§\"," + quote(type.substring(0, 1)) + "," + quote(date) + ")";
                break;
            case "Fall-Statistik":
                s = "K ^FSNEU(\"§\"," + quote(type.substring(0, 1)) + "," + quote(date) + ")";
                break;
            case "Heilmittel-Statistik":
                // Only the date keys this node, so the type letter has no effect here.
                s = "K ^HEST(\"§\"," + quote(date) + ")";
                break;
            case "Heilmittel-Verordnungsstatistik":
                s = "K ^HMVSTAT(" + quote(type.substring(0, 1)) + "," + quote(date) + ")";
                break;
            default:
                // An unknown what leaves the command empty, and the check below then sends
                // nothing.
                s = "";
                break;
        }
        String delCommand = s;
        if (!delCommand.isEmpty()) {
            try {
                Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), delCommand);
            } catch (RemoteException | MumpsExecuteException ex) {
                Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns the trimmed output of GETSTATS^LS for what and type, or "" when the call fails.
     */
    public static String getCreatedStatistics(String what, String type) {
        String getCommand = "W $$GETSTATS^LS(" + quote(what) + "," + quote(type) + ")";
        String s = "";
        try {
            s = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), getCommand);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return s.trim();
    }

    /**
     * Builds a $D test on the node that createNew… and killStatisticFromGlobal use for the same
     * what, type and date.
     */
    public static boolean doesStatisticAlreadyExist(String what, String type, String date) {
        String s;
        switch (what) {
            case "Heilmittel-Statistik":
                s = "W $D(^HEST(\"§\"," + quote(date) + "))";
                break;
            case "Heilmittel-Verordnungsstatistik":
                s = "W $D(^HMVSTAT(" + quote(type.substring(0, 1)) + "," + quote(date) + "))";
                break;
            // Every other what, Fall-Statistik included, is checked under ^LS. In this branch and
            // the one above, an empty type throws from substring.
            default:
                s = "W $D(^LS(\"§\"," + quote(type.substring(0, 1)) + "," + quote(date) + "))";
                break;
        }
        String getCommand = s;
        try {
            String s1 = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), getCommand);
            // $D writes 0 for an undefined node and 1, 10 or 11 otherwise, so any other non-empty
            // output counts as existing. A failed call also yields false.
            if (s1.isEmpty() || s1.equals("0")) {
                return false;
            }
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Reads the parameters of type from GETPRM^LS into a key-sorted map. For SLNEU it also fills
     * in defaults for missing keys.
     */
    public static TreeMap<String, String> getParams(String type) {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        String command = "W $$GETPRM^LS(" + quote(type) + ")";
        try {
            String s = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
            // Each output line is KEY:VALUE; for example " HIGHP : 500 " becomes HIGHP→"500". Text
            // after a second colon is dropped, and lines with no colon or an empty value give one
            // part and are skipped.
            String[] params = s.trim().split("\n");
            for (String prm : params) {
                if (prm.split(":").length > 1) {
                    paramsMap.put(prm.split(":")[0].trim(), prm.split(":")[1].trim());
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        // The defaults are applied even when the server call failed, so SLNEU callers always get
        // START and the threshold and colour keys.
        if (type.equals("SLNEU")) {
            if (paramsMap.get("START") == null) {
                paramsMap.put("START", "J");
                paramsMap.put("HIGHP", "10000");
                paramsMap.put("HIGHE", "1000");
                paramsMap.put("LOWP", "10");
                paramsMap.put("LOWE", "2");
                // Colours are stored as the decimal string of their getRGB() value.
                paramsMap.put("HIGHCOL", "" + Constants.HIGH_DEFAULT_COLOR.getRGB());
                paramsMap.put("LOWCOL", "" + Constants.LOW_DEFAULT_COLOR.getRGB());
            }
            // The missing OHNE,GESAMT key is both added to the map and written to the server as an
            // empty value, so the next read finds it there.
            if (paramsMap.get("OHNE,GESAMT") == null) {
                paramsMap.put("OHNE,GESAMT", "");
                try {
                    Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), "S ^PRM(\"SLNEU\",\"OHNE\",\"GESAMT\")=\"\"");
                } catch (RemoteException | MumpsExecuteException ex) {
                    Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }
        return paramsMap;
    }

    /**
     * Writes each entry of params back to ^PRM under type, one server command per entry. A failing
     * entry is logged and the loop goes on.
     */
    public static void saveParams(String type, TreeMap params) {
        for (Object e : params.entrySet()) {
            // A TreeMap entry prints as key=value, so the key is the first part and the value the
            // second. An entry with an empty value gives one part and is saved as "".
            String[] splitParam = e.toString().split("=");
            String prm = splitParam[0];
            String[] prmSplit = prm.split(",");
            String value = "";
            if (splitParam.length > 1) {
                // double quotes so the value stays inside the MUMPS string literal
                value = splitParam[1].replace("\"", "\"\"");
            }
            String command = "";
            // A key without a comma becomes one subscript. A key like OHNE,GESAMT becomes two,
            // ^PRM(type,"OHNE","GESAMT"), matching the key getParams fills in; parts after the
            // second comma are not used.
            if (prmSplit.length < 2) {
                command = "S ^PRM(" + quote(type) + "," + quote(prm) + ")=\"" + value + "\"";
            } else if (prm.split(",").length >= 2) {
                command = "S ^PRM(" + quote(type) + "," + quote(prmSplit[0]) + "," + quote(prmSplit[1]) + ")=\"" + value + "\"";
            }
            try {
                Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
            } catch (RemoteException | MumpsExecuteException ex) {
                Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * $G writes "" for an undefined node, so an unknown go gives "", as does a failed call. The
     * output is returned untrimmed.
     */
    public static String getGOInfo(String go) {
        String command = "W $G(^GO(\"" + go.replace("\"", "\"\"") + "\"))";
        String goInfo = "";
        try {
            goInfo = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return goInfo;
    }

    public static String getZiffernBeschreibung(String go, String ziffer) {
        // Reads subnode 1 under the go and ziffer subscripts. Quotes in both values are doubled by
        // hand rather than through quote.
        String command = "W $G(^GO(\"" + go.replace("\"", "\"\"") + "\",\"" + ziffer.replace("\"", "\"\"") + "\",1))";
        String ziffernBeschreibung = "";
        try {
            ziffernBeschreibung = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return ziffernBeschreibung;
    }

    public static String getLANR(String akz) {
        akz = akz.replace("\"", "\"\"");
        // Reads the LANR node of akz under ^PRM("AZ"). The result is "" when the node is undefined
        // or the call fails.
        String command = "W $G(^PRM(\"AZ\",\"" + akz + "\",\"LANR\"))";
        String lanr = "";
        try {
            lanr = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return lanr;
    }

    public static String getBSNR(String bs) {
        String command = "W $G(^KVDTPRM(\"BSNR\",\"" + bs.replace("\"", "\"\"") + "\"))";
        String lanr = "";
        try {
            // An empty bs returns "" without contacting the server.
            if (!bs.isEmpty()) {
                lanr = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), command);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        return lanr;
    }

    public static void saveLSColumnLayout(String serialized) {
        try {
            // getEIO() is concatenated without quotes, so its string form is the subscript
            // expression itself. Save, load and clear all address this same node.
            Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), "S ^PRM(\"SLNEU\",\"SPALTENLAYOUT\"," + Statistik.evaClient.getEIO() + ")=\"" + MumpsHelper.escapeQuotationMarks(serialized) + "\"");
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.WARNING, "Spaltenlayout konnte nicht gespeichert werden", ex);
        }
    }

    public static String getLSColumnLayout() {
        try {
            // The result is trimmed, and is "" when nothing was saved, after clearLSColumnLayout,
            // or when the call fails.
            return Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), "W $G(^PRM(\"SLNEU\",\"SPALTENLAYOUT\"," + Statistik.evaClient.getEIO() + "))").trim();
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.WARNING, "Spaltenlayout konnte nicht geladen werden", ex);
        }
        return "";
    }

    public static void clearLSColumnLayout() {
        try {
            // Killing the node makes the next getLSColumnLayout return "".
            Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), "K ^PRM(\"SLNEU\",\"SPALTENLAYOUT\"," + Statistik.evaClient.getEIO() + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.WARNING, "Spaltenlayout konnte nicht zurückgesetzt werden", ex);
        }
    }

    /**
     * Parses the storno amounts per site returned by getStornoProBS^LS for tp and date. Empty
     * output or a failed call gives an empty map.
     */
    public static Map<String, Double> getStornoProBS(String tp, String date) {
        Map<String, Double> stornoMap = new HashMap<>();
        try {
            String stornoString = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getStornoProBS^LS", tp, date));
            if (stornoString.isEmpty()) {
                return stornoMap;
            }
            String[] stornoArray = stornoString.split("\u001e");
            for (String stornoEntry : stornoArray) {
                String[] stornoData = stornoEntry.split("\u001f");
                // An entry that does not have exactly two fields, such as an empty one between two
                // separators, is logged and skipped. A non-numeric amount is also logged and
                // skipped, and the loop goes on.
                if (stornoData.length == 2) {
                    try {
                        stornoMap.put(stornoData[0], Double.parseDouble(stornoData[1]));
                    } catch (NumberFormatException ex) {
                        Statistik.evaClient.getLogger().log(Level.SEVERE, "Stornodaten der Betriebsstätte '" + stornoData[0] + "' konnten nicht übernommen werden: '" + stornoData[1] + "'", ex);
                    }
                } else {
                    Statistik.evaClient.getLogger().log(Level.SEVERE,
                            "Stornodaten liegen in einem unbekannten Format vor: '" +
                                    stornoEntry.replace("\u001e", "|").replace("\u001f", ":") + "'");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, "Stornodaten der Betriebsstätten konnten nicht abgerufen werden", ex);
        }
        return stornoMap;
    }

    /**
     * Same parsing as getStornoProBS, but the server function is getStornoProAKZ^LS and the keys
     * are AKZ values.
     */
    public static Map<String, Double> getStornoProAKZ(String tp, String date) {
        Map<String, Double> stornoMap = new HashMap<>();
        try {
            String stornoString = Statistik.evaClient.getEVAConnector().executeCommand(Statistik.evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getStornoProAKZ^LS", tp, date));
            if (stornoString.isEmpty()) {
                return stornoMap;
            }
            String[] stornoArray = stornoString.split("\u001e");
            for (String stornoEntry : stornoArray) {
                String[] stornoData = stornoEntry.split("\u001f");
                if (stornoData.length == 2) {
                    try {
                        stornoMap.put(stornoData[0], Double.parseDouble(stornoData[1]));
                    } catch (NumberFormatException ex) {
                        Statistik.evaClient.getLogger().log(Level.SEVERE, "Stornodaten des AKZ '" + stornoData[0] + "' konnten nicht übernommen werden: '" + stornoData[1] + "'", ex);
                    }
                } else {
                    Statistik.evaClient.getLogger().log(Level.SEVERE,
                            "Stornodaten liegen in einem unbekannten Format vor: '" +
                                    stornoEntry.replace("\u001e", "|").replace("\u001f", ":") + "'");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Statistik.evaClient.getLogger().log(Level.SEVERE, "Stornodaten der AKZ konnten nicht abgerufen werden", ex);
        }
        return stornoMap;
    }
}
