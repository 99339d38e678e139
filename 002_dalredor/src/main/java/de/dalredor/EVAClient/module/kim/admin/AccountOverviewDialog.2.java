package de.dalredor.EVAClient.module.kim.admin;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;

public class AccountOverviewDialog extends javax.swing.JDialog {

    /**
     * Static state shared by all callers. It holds the accounts from the latest call to
     * readAccountInformation, sorted by index.
     */
    private static java.util.List<Account> listAccounts;
    private static int lastAccountIndex;

    /**
     * Loads every account below ^PRM("TI","KIM","account") into listAccounts. It returns
     * "SUCCESS", or "ERROR&&" followed by a message when the connector fails.
     */
    public static String readAccountInformation() {
        try {
            Globals accountGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 5, new String[]{"TI", "KIM",
                "account"});

            // The shared list is replaced at the start of each read. An exception thrown midway
            // leaves it only partly filled.
            listAccounts = new java.util.ArrayList<Account>();
            for (java.util.Map.Entry<String,GlobalMap> entry : accountGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                // A non-numeric subscript throws NumberFormatException. This method does not catch
                // that exception, so it reaches the caller.
                int index = Integer.parseInt(idString);
                Account account = new Account(index);

                GlobalMap mapAccount = accountGlobals.getGlobalMap().get(idString);

                GlobalMap testVorhanden;
                String value;

                // A field counts as missing when either the node or its value is absent. Both
                // cases take the default: an empty string for most fields, "unknown" for state,
                // and a fixed manufacturer name for konnektorManu.
                testVorhanden = mapAccount.get("cardHandle");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setCardHandle(value);

                testVorhanden = mapAccount.get("clientSystemId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setClientSystemId(value);

                testVorhanden = mapAccount.get("mandantId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setMandantId(value);

                testVorhanden = mapAccount.get("state");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "unknown";
                account.setState(value);

                testVorhanden = mapAccount.get("userId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setUserId(value);

                testVorhanden = mapAccount.get("username");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setUsername(value);

                testVorhanden = mapAccount.get("workplaceId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setWorkplaceId(value);

                testVorhanden = mapAccount.get("telematikId");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setTelematikId(value);

                testVorhanden = mapAccount.get("konnektorSerial");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setKonnektorSerial(value);

                testVorhanden = mapAccount.get("konnektorManu");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "Secunet";
                account.setKonnektorManufacturer(value);

                testVorhanden = mapAccount.get("iccsn");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setIccsn(value);

                // Active is read before validTo because the expiry branch below overrides it with
                // false. Reversing the two blocks would let a stale "true" survive an expired
                // period.
                boolean active;
                testVorhanden = mapAccount.get("active");
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    value = testVorhanden.getValue().getValue();
                    // Only the exact lowercase string "true" activates the account. Any other
                    // stored value counts as inactive.
                    active = "true".equals(value);
                }
                else
                    active = false;
                account.setActive(active);

                Calendar validFrom;
                testVorhanden = mapAccount.get("validFrom");
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    value = testVorhanden.getValue().getValue();

                    // The stored form is a date, optionally followed by "T" and a time. Parts
                    // after a second "T" are ignored. An empty value gives one empty part and ends
                    // as null below.
                    String[] valueSplit = value.split("T");
                    String validFromDate;
                    String validFromTime;
                    if (valueSplit.length < 1) {
                        validFromDate = "";
                        validFromTime = "";
                    }
                    else if (valueSplit.length == 1) {
                        validFromDate = valueSplit[0];
                        validFromTime = "";
                    }
                    else {
                        validFromDate = valueSplit[0];
                        validFromTime = valueSplit[1];
                    }

                    if ((validFromDate == null) || (validFromDate.isEmpty()))
                        validFrom = null;
                    else {
                        String[] dateSplit = validFromDate.split("-");
                        if (dateSplit.length != 3)
                            validFrom = null;
                        else {
                            // Only exactly four, two and two digits are accepted. Any other shape,
                            // such as a one-digit month, leaves the date null.
                            if ((dateSplit[0].matches("\\d{4}")) && (dateSplit[1].matches("\\d{2}")) && (dateSplit[2].matches("\\d{2}"))) {
                                // Calendar months are zero-based, so a stored month "03" becomes
                                // 2. The calendar is lenient by default, so out-of-range values
                                // such as month "13" or day "32" roll over into the following
                                // period instead of failing.
                                validFrom = new GregorianCalendar(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]) - 1, Integer.parseInt(dateSplit[2]));

                                // The time is applied only when it is exactly HH:mm:ss. "08:30:15"
                                // adds 8 hours, 30 minutes and 15 seconds to local midnight. A
                                // suffix such as fractional seconds or a zone marker fails the
                                // match, and the value stays at midnight.
                                if ((validFromTime != null) && (validFromTime.matches("\\d{2}:\\d{2}:\\d{2}"))) {
                                    String[] timeSplit = validFromTime.split(":");

                                    validFrom.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                                    validFrom.add(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                                    validFrom.add(Calendar.SECOND, Integer.parseInt(timeSplit[2]));
                                }
                            }
                            else
                                validFrom = null;
                        }
                    }
                }
                else
                    validFrom = null;
                account.setValidFrom(validFrom);

                Calendar validTo;
                testVorhanden = mapAccount.get("validTo");
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    value = testVorhanden.getValue().getValue();

                    String[] valueSplit = value.split("T");
                    String validToDate;
                    String validToTime;
                    if (valueSplit.length < 1) {
                        validToDate = "";
                        validToTime = "";
                    }
                    else if (valueSplit.length == 1) {
                        validToDate = valueSplit[0];
                        validToTime = "";
                    }
                    else {
                        validToDate = valueSplit[0];
                        validToTime = valueSplit[1];
                    }

                    if ((validToDate == null) || (validToDate.isEmpty()))
                        validTo = null;
                    else {
                        String[] dateSplit = validToDate.split("-");
                        if (dateSplit.length != 3)
                            validTo = null;
                        else {
                            if ((dateSplit[0].matches("\\d{4}")) && (dateSplit[1].matches("\\d{2}")) && (dateSplit[2].matches("\\d{2}"))) {
                                validTo = new GregorianCalendar(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]) - 1, Integer.parseInt(dateSplit[2]));

                                if ((validToTime != null) && (validToTime.matches("\\d{2}:\\d{2}:\\d{2}"))) {
                                    String[] timeSplit = validToTime.split(":");

                                    validTo.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
                                    validTo.add(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
                                    validTo.add(Calendar.SECOND, Integer.parseInt(timeSplit[2]));
                                }
                                // An expired absence period is switched off and cleared in the database
                                Calendar calNow = new GregorianCalendar();
                                // A validTo that lies before the current moment ends the absence
                                // period on every read. The account is marked inactive and validTo
                                // is dropped in memory. The database entries active, validTo and
                                // validFrom are overwritten at once, so even a read-only call
                                // writes here. A date-only validTo counts from midnight, so it
                                // expires as soon as that day begins.
                                if (validTo.compareTo(calNow) < 0) {
                                    validTo = null;
                                    account.setActive(false);

                                    // The three writes are separate commands. If a later one
                                    // fails, the earlier ones stay applied, and the exception ends
                                    // the whole read with an error string.
                                    KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"active\")=\"false\"");
                                    KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"validTo\")=\"\"");
                                    KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index + ",\"validFrom\")=\"\"");
                                }
                            }
                            else
                                validTo = null;
                        }
                    }
                }
                else
                    validTo = null;
                account.setValidTo(validTo);

                testVorhanden = mapAccount.get("message");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setMessage(value);

                testVorhanden = mapAccount.get("localityName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setLocalityName(value);

                testVorhanden = mapAccount.get("organization");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setOrganization(value);

                testVorhanden = mapAccount.get("otherName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setOtherName(value);

                testVorhanden = mapAccount.get("postalCode");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setPostalCode(value);

                testVorhanden = mapAccount.get("stateOrProvinceName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setStateOrProvinceName(value);

                testVorhanden = mapAccount.get("streetAddress");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setStreetAddress(value);

                testVorhanden = mapAccount.get("subject");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setSubject(value);

                testVorhanden = mapAccount.get("title");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setTitle(value);

                testVorhanden = mapAccount.get("commonName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setCommonName(value);

                testVorhanden = mapAccount.get("displayName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setDisplayName(value);

                testVorhanden = mapAccount.get("givenName");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setGivenName(value);

                testVorhanden = mapAccount.get("surname");
                if (testVorhanden!= null && testVorhanden.getValue() != null)
                    value = testVorhanden.getValue().getValue();
                else
                    value = "";
                account.setSurname(value);

                // Keep the list sorted by account index
                int position = listAccounts.size();
                // The scan walks back from the end. Entries that already arrive in ascending index
                // order are appended without moving anything. An equal index is placed after the
                // existing one.
                while ((position > 0) && (listAccounts.get(position - 1).getIndex() > index))
                    position --;
                listAccounts.add(position, account);
            }

            // The list is sorted, so the last element holds the highest index. If nothing was
            // read, lastAccountIndex keeps its previous value.
            int size = listAccounts.size();
            if (size > 0)
                lastAccountIndex = listAccounts.get(size - 1).getIndex();

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen der Benutzerkontendaten: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * Builds a map from subscript index to Specialization. Entries without a code are skipped. A
     * missing level becomes 0, a missing displayName falls back to the code, and a missing
     * codeSystem becomes empty.
     */
    public static java.util.Map<Integer,Specialization> readPracticeSetting() {
        java.util.Map<Integer,Specialization> mapSpecialization = new java.util.HashMap<Integer,Specialization>();
        int index = 1;
        try {
            Globals practiceGlobals = KIM.evaConnector.getGlobals(KIM.uci, "PRM", 7, new String[]{"EPA", "mapping",
                "DocumentEntry", "practiceSettingCode"});

            for (java.util.Map.Entry<String,GlobalMap> entry : practiceGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String idString = entry.getKey();
                index = Integer.parseInt(idString);

                GlobalMap mapPractice = practiceGlobals.getGlobalMap().get(idString);

                GlobalMap testVorhanden;

                testVorhanden = mapPractice.get("code");
                if (testVorhanden!= null && testVorhanden.getValue() != null) {
                    String code = testVorhanden.getValue().getValue();
                    String level;
                    testVorhanden = mapPractice.get("level");
                    if (testVorhanden!= null && testVorhanden.getValue() != null)
                        level = testVorhanden.getValue().getValue();
                    else
                        level = "0";
                    String displayName;
                    testVorhanden = mapPractice.get("displayName");
                    if (testVorhanden!= null && testVorhanden.getValue() != null)
                        displayName = testVorhanden.getValue().getValue();
                    else
                        displayName = code;
                    String codeSystem;
                    testVorhanden = mapPractice.get("codeSystem");
                    if (testVorhanden!= null && testVorhanden.getValue() != null)
                        codeSystem = testVorhanden.getValue().getValue();
                    else
                        codeSystem = "";

                    // A non-numeric level throws NumberFormatException here, and the catch below
                    // handles it like a connector failure.
                    mapSpecialization.put(index, new Specialization(Integer.parseInt(level), code, codeSystem, displayName));
                }
            }
        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            String message = "Fehler beim Lesen der Spezialisierungen: " + ex.getMessage();
            // The log call passes no message. The text exists only in the returned entry.
            KIM.logger.log(Level.SEVERE, null, ex);

            // On failure, the entries collected so far are kept and the error text is added under
            // key 0 as the display name. A real entry with index 0 is overwritten by it.
            mapSpecialization.put(0, new Specialization(0, "", "", message));
        }
        return mapSpecialization;
    }

    /**
     * Writes the connection fields and the state for one account. Absence fields, directory fields
     * and the password are written by insertOOO, insertVZD and insertPassword.
     */
    public static String insertNewAccount(Account account) {
        Globals newAccount = new Globals("PRM", new String[]{"TI", "KIM", "account", String.valueOf(account.getIndex())});

        Global cardHandle = new Global(new String[]{"cardHandle"});
        cardHandle.setValue(account.getCardHandle());
        newAccount.addGlobal(cardHandle);
        Global clientSystemId = new Global(new String[]{"clientSystemId"});
        clientSystemId.setValue(account.getClientSystemId());
        newAccount.addGlobal(clientSystemId);
        Global mandantId = new Global(new String[]{"mandantId"});
        mandantId.setValue(account.getMandantId());
        newAccount.addGlobal(mandantId);
        Global userId = new Global(new String[]{"userId"});
        userId.setValue(account.getUserId());
        newAccount.addGlobal(userId);
        Global workplaceId = new Global(new String[]{"workplaceId"});
        workplaceId.setValue(account.getWorkplaceId());
        newAccount.addGlobal(workplaceId);
        Global username = new Global(new String[]{"username"});
        username.setValue(account.getUsername());
        newAccount.addGlobal(username);
        Global telematikId = new Global(new String[]{"telematikId"});
        telematikId.setValue(account.getTelematikId());
        newAccount.addGlobal(telematikId);
        Global konnektorSerial = new Global(new String[]{"konnektorSerial"});
        konnektorSerial.setValue(account.getKonnektorSerial());
        newAccount.addGlobal(konnektorSerial);
        Global konnektorManu = new Global(new String[]{"konnektorManu"});
        konnektorManu.setValue(account.getKonnektorManufacturer());
        newAccount.addGlobal(konnektorManu);

        String iccsnValue = account.getIccsn();
        // An empty or null iccsn is left out of the write entirely instead of being stored as an
        // empty string.
        if ((iccsnValue != null) && (!iccsnValue.isEmpty())) {
            Global iccsn = new Global(new String[]{"iccsn"});
            iccsn.setValue(account.getIccsn());
            newAccount.addGlobal(iccsn);
        }

        Global state = new Global(new String[]{"state"});
        state.setValue(account.getState());
        newAccount.addGlobal(state);

        try {
            KIM.evaConnector.setGlobals(KIM.uci, newAccount);

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben des Benutzerkontos in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * The password goes through prepare before it is placed inside the quoted command. It is
     * encoded on the database side by PASSENC^UTIL1.
     */
    public static String insertPassword(int index, char[] password) {
        try {
            KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"account\"," + index +
                    ",\"password\")=$$PASSENC^UTIL1(\"" + prepare(new String(password)) + "\")");

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben des Passworts: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * On success the raw command output is returned. Callers can tell an error from a password
     * only by the "ERROR&&" prefix. $G reads a missing password node as an empty string before
     * PASSDEC^UTIL1 is applied.
     */
    public static String readPassword(int index) {
        try {
            return KIM.evaConnector.executeCommand(KIM.uci, "W $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KIM\",\"account\"," + index +
                    ",\"password\")))");
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen des Passworts: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + message;
        }
    }

    /**
     * The validTo parameter comes before validFrom. Both strings are stored as given. They must
     * follow the date, optional "T", HH:mm:ss form parsed in readAccountInformation, or they read
     * back as null.
     */
    public static String insertOOO(int index, boolean active, String strValidTo, String strValidFrom, String message) {
        Globals accountGlobals = new Globals("PRM", new String[]{"TI", "KIM", "account", String.valueOf(index)});

        Global activeGlobal = new Global(new String[]{"active"});
        // Boolean.toString yields "true" or "false", which matches the exact comparison used when
        // reading.
        activeGlobal.setValue(Boolean.toString(active));
        accountGlobals.addGlobal(activeGlobal);

        Global validFromGlobal = new Global(new String[]{"validFrom"});
        validFromGlobal.setValue(strValidFrom);
        accountGlobals.addGlobal(validFromGlobal);

        Global validToGlobal = new Global(new String[]{"validTo"});
        validToGlobal.setValue(strValidTo);
        accountGlobals.addGlobal(validToGlobal);

        Global messageGlobal = new Global(new String[]{"message"});
        messageGlobal.setValue(message);
        accountGlobals.addGlobal(messageGlobal);

        try {
            KIM.evaConnector.setGlobals(KIM.uci, accountGlobals);

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String returnString = "Fehler beim Schreiben der Abwesenheitsnotiz in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, null, ex);
            return "ERROR&&" + returnString;
        }
    }

    /**
     * Writes the directory fields only. commonName, displayName, givenName, surname and the other
     * fields read in readAccountInformation are not written here.
     */
    public static String insertVZD(Account account) {
        Globals accountGlobals = new Globals("PRM", new String[]{"TI", "KIM", "account", String.valueOf(account.getIndex())});

        Global localityName = new Global(new String[]{"localityName"});
        localityName.setValue(account.getLocalityName());
        accountGlobals.addGlobal(localityName);

        Global organization = new Global(new String[]{"organization"});
        organization.setValue(account.getOrganization());
        accountGlobals.addGlobal(organization);

        Global otherName = new Global(new String[]{"otherName"});
        otherName.setValue(account.getOtherName());
        accountGlobals.addGlobal(otherName);

        Global postalCode = new Global(new String[]{"postalCode"});
        postalCode.setValue(account.getPostalCode());
        accountGlobals.addGlobal(postalCode);

        Global stateOrProvinceName = new Global(new String[]{"stateOrProvinceName"});
        stateOrProvinceName.setValue(account.getStateOrProvinceName());
        accountGlobals.addGlobal(stateOrProvinceName);

        Global streetAddress = new Global(new String[]{"streetAddress"});
        streetAddress.setValue(account.getStreetAddress());
        accountGlobals.addGlobal(streetAddress);

        Global subject = new Global(new String[]{"subject"});
        subject.setValue(account.getSubject());
        accountGlobals.addGlobal(subject);

        Global title = new Global(new String[]{"title"});
        title.setValue(account.getTitle());
        accountGlobals.addGlobal(title);

        try {
            KIM.evaConnector.setGlobals(KIM.uci, accountGlobals);

            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der VZD-Einträge in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }

}
