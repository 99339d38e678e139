package de.dalredor.EVAClient.eastside.erezept;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.ui.EHBAAuswahlDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;
    private final Logger logger;

    
    private NavigationSortableTable sortableTable;
    private ERezeptTableModel tableModel;
    private JComboBox<String> typeComboBox;

    private String bsnr;

    private Map<String, List<Betriebsstaette>> bsnrMap;

    /**
     * The index forms the parameter key "BS" + index. The displayed flag follows the checkbox on
     * each save.
     */
    private class Betriebsstaette {

        private int index;
        private String name;
        private String bsnr;
        private List<Arzteintrag> arzteintraege;
        private boolean displayed;

        public Betriebsstaette(int index, String name, String bsnr, List<Arzteintrag> arzteintraege, boolean displayed) {
            this.index = index;
            this.name = name;
            this.bsnr = bsnr;
            this.arzteintraege = arzteintraege;
            this.displayed = displayed;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }

        public String getBsnr() {
            return this.bsnr;
        }

        public List<Arzteintrag> getArzteintraege() {
            return this.arzteintraege;
        }

        public boolean isDisplayed() {
            return displayed;
        }

        public void setDisplayed(boolean displayed) {
            this.displayed = displayed;
        }

        @Override
        public String toString() {
            return this.bsnr + " " + this.name;
        }

    }

    private class GlobalSettingsDialog extends JDialog {

        // Controls accessible by inner classes
        private JCheckBox chbCreateInBackground;
        private JCheckBox chbSignInBackground;
        private JCheckBox chbSendInBackground;
        private JCheckBox chbSendInBackgroundTerminal;
        private JCheckBox chbDeleteInBackground;
        private JCheckBox chbNurMitEinlesetag;
        private JCheckBox chbStoreQC;
        private JComboBox cmbFormDefault;
        private JComboBox cmbQrDefault;
        private JCheckBox chbPrp;
        private JCheckBox chbRpg;
        private JCheckBox chbUseKonnektorDNS;
        private JCheckBox[] bsnrCheckBoxes;
        private JComboBox cmbOpenssl;
        private JCheckBox chbZuweisungKIM;
        private JCheckBox chbEnableDiGA;
        private JCheckBox chbWorkflow169;
        private JCheckBox chbSendKimInBackground;
        private String openssl;
        
        private class SaveAction extends AbstractAction {
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

            public SaveAction() {
                putValue(NAME, "Speichern");
                putValue(MNEMONIC_KEY, KeyEvent.VK_S);
                putValue(SHORT_DESCRIPTION, "Daten speichern"); // Tooltip
                putValue(SMALL_ICON, icon);
                putValue(LARGE_ICON_KEY, icon);

            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Every setting is a subscript under ^PRM("ERP","user"). Checkboxes are stored as
                // "X" or "", and readers such as the signing code compare with "X".
                Globals prmGlobals = new Globals("PRM", new String[]{
                    "ERP",
                    "user"});
                Global createInBackground = new Global(new String[]{
                    "createInBackground"});
                createInBackground.setValue(chbCreateInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(createInBackground);
                Global signInBackground = new Global(new String[]{
                    "signInBackground"});
                signInBackground.setValue(chbSignInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(signInBackground);
                Global sendInBackground = new Global(new String[]{
                    "sendInBackground"});
                sendInBackground.setValue(chbSendInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(sendInBackground);
                Global sendInBackgroundTerminal = new Global(new String[]{
                    "sendInBackgroundTerminal"
                });
                sendInBackgroundTerminal.setValue(chbSendInBackgroundTerminal.isSelected() ? "X" : "");
                prmGlobals.addGlobal(sendInBackgroundTerminal);
                Global storeQC = new Global(new String[]{
                    "storeQC"});
                storeQC.setValue(chbStoreQC.isSelected() ? "X" : "");
                prmGlobals.addGlobal(storeQC);
                Global deleteInBackground = new Global(new String[]{
                    "deleteInBackground"});
                deleteInBackground.setValue(chbDeleteInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(deleteInBackground);
                Global nurMitEinlesetag = new Global(new String[]{
                    "nurMitEinlesetag"});
                nurMitEinlesetag.setValue(chbNurMitEinlesetag.isSelected() ? "X" : "");
                prmGlobals.addGlobal(nurMitEinlesetag);
                Global formDefault = new Global(new String[]{
                    "formDefault"});
                formDefault.setValue((String) cmbFormDefault.getSelectedItem());
                prmGlobals.addGlobal(formDefault);
                Global qrDefault = new Global(new String[]{
                    "qrDefault"});
                qrDefault.setValue((String) cmbQrDefault.getSelectedItem());
                prmGlobals.addGlobal(qrDefault);
                Global erpPrp = new Global(new String[]{
                    "enablePRP"});
                erpPrp.setValue(chbPrp.isSelected() ? "X" : "");
                prmGlobals.addGlobal(erpPrp);
                Global erpRpg = new Global(new String[]{
                    "enableRPG"});
                erpRpg.setValue(chbRpg.isSelected() ? "X" : "");
                prmGlobals.addGlobal(erpRpg);
                Global useKonnektorDNS = new Global(new String[]{
                    "useKonnektorDNS"});
                useKonnektorDNS.setValue(chbUseKonnektorDNS.isSelected() ? "X" : "");
                prmGlobals.addGlobal(useKonnektorDNS);
                // With no selection, the previously loaded openssl value is written back, so
                // saving does not blank it.
                Object opensslChoice = cmbOpenssl.getSelectedItem();
                Global opensslGlobal = new Global(new String[]{
                    "openssl"});
                if (opensslChoice != null) {
                    String opensslString = (String) opensslChoice;
                    opensslGlobal.setValue(opensslString);
                } else {
                    opensslGlobal.setValue(openssl);
                }
                prmGlobals.addGlobal(opensslGlobal);
                Global zuweisungKIM = new Global(new String[]{
                    "zuweisungKIM"});
                zuweisungKIM.setValue(chbZuweisungKIM.isSelected() ? "X" : "");
                prmGlobals.addGlobal(zuweisungKIM);
                Global enableDiGA = new Global(new String[]{
                    "enableDiGA"});
                enableDiGA.setValue(chbEnableDiGA.isSelected() ? "X" : "");
                prmGlobals.addGlobal(enableDiGA);
                Global workflow169 = new Global(new String[]{
                    "workflow169"});
                workflow169.setValue(chbWorkflow169.isSelected() ? "X" : "");
                prmGlobals.addGlobal(workflow169);
                Global sendKimInBackground = new Global(new String[]{"sendKimInBackground"});
                sendKimInBackground.setValue(chbSendKimInBackground.isSelected() ? "X" : "");
                prmGlobals.addGlobal(sendKimInBackground);
                // The checkboxes are indexed by position in bsnrMap.get(uci), so the array must
                // follow that list's order and be at least as long. The stored key uses the
                // Betriebsstaette index, not the position.
                int i = 0;
                for (Betriebsstaette betriebsstaette : bsnrMap.get(uci)) {
                    JCheckBox chb = bsnrCheckBoxes[i];
                    Global useBsnr = new Global(new String[]{
                        "BS" + betriebsstaette.getIndex()});
                    useBsnr.setValue(chb.isSelected() ? "X" : "");
                    prmGlobals.addGlobal(useBsnr);
                    betriebsstaette.setDisplayed(chb.isSelected());
                    i++;
                }
                try {
                    // All parameters are written with this one request instead of separately.
                    connector.setGlobals(uci, prmGlobals);
                    // The dialog closes only after a successful write. On failure it stays open
                    // and a warning is logged.
                    dispose();
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING,
                            "Fehler beim Schreiben der Parameter: " + ex.getMessage());
                }
            }
        }

    }    
    
    /**
     * Retrieve the user parameters for electronic prescriptions.
     *
     * @param connector The EVAConnector instance
     * @param uci The calling UCI
     * @param logger The logger for read errors
     * @return A map with the user parameters if exists, otherwise an empty map
     */
    public Map<String, String> readGlobalSettings(EVAConnector connector, String uci, Logger logger) {
        // On a read failure the map stays empty. Keys without a value map to "".
        Map<String, String> mapReturn = new HashMap<>();
        try {
            Globals prmGlobals = connector.getGlobals(uci, "PRM", 3, new String[]{"ERP", "user"});
            for (Map.Entry<String, GlobalMap> entry : prmGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String key = entry.getKey();
                GlobalMap testVorhanden = prmGlobals.getGlobalMap().get(key);
                if (testVorhanden == null || testVorhanden.getValue() == null) {
                    mapReturn.put(key, "");
                } else {
                    mapReturn.put(key, testVorhanden.getValue().getValue());
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING,
                    "Fehler beim Abrufen der Einstellungen: " + ex.getMessage());
        }
        return mapReturn;
    }

    /**
     * Signing only works while the type combo box is at index 0.
     */
    private class SignAction extends AbstractAction {

        public SignAction() {
            putValue(SHORT_DESCRIPTION, "ausgewählte eRezepte signieren"); // Tooltip
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-sign"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-sign"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (typeComboBox.getSelectedIndex() != 0) {
                return;
            }
            int[] tableRows = sortableTable.getSelectedRows();
            // Falls keine Zeile gewählt ist, sollen alle Zeilen signiert werden
            if (tableRows.length <= 0) {
                int rowCount = sortableTable.getModel().getRowCount();
                if (rowCount <= 0) {
                    return;
                }
                // With nothing selected, every row is selected in the table, so the visible
                // selection changes.
                sortableTable.addRowSelectionInterval(0, rowCount - 1);
                tableRows = sortableTable.getSelectedRows();
                if (tableRows.length <= 0) {
                    return;
                }
            }
            List<ERezept> prescriptions = new ArrayList<>();
            int[] modelRows = new int[tableRows.length];
            for (int i = 0; i < tableRows.length; i++) {
                // View rows are mapped through the sorting wrappers to indexes of tableModel,
                // because the table can be sorted.
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(sortableTable.getModel(), tableRows[i]);
                prescriptions.add(tableModel.getRezeptAt(modelRows[i]));
            }
            if (prescriptions.isEmpty()) {
                return;
            }
            // The terminal form is left before signing starts.
            closeForm();
            signPrescriptions(prescriptions);
        }    }

    private void closeForm() {
        try {
            // Sends escape sequences to the terminal to leave the open form
            evaClient.getTerminalPanel().getTerminalFrame().write("\u001bOy\u001bOy");
        } catch (IOException ex) {
            logger.log(Level.WARNING,
                    "Fehler beim Schreiben ins Terminal: " + ex.getMessage());
        }
    }
    
    /**
     * Returns null when the run is aborted or fails, an empty list when nothing is left to sign,
     * and otherwise the list of prescriptions signed in the foreground. Prescriptions handed to
     * background signing are not in that list.
     */
    private List<ERezept> signPrescriptions(List<ERezept> prescriptions) {
        String subtitle = "eRezepte signieren";
        String separator = ";;";
        List<ERezept> prescriptionsToBeCreated = new ArrayList<>();
        List<ERezept> signedPrescriptions = new ArrayList<>();
        List<ERezept> unsignedPrescriptions = new ArrayList<>();
        // Erst wird geschaut ob alle Rezepte versandbereit sind und dann kommt der HBA-Auswahl-Dialog
        String smcbData = null;
        // The cutoff is now minus 5 days, at the same time of day (on the 10th at 14:00 it is the
        // 5th at 14:00). Prescriptions with valid creation data since then go straight to signing.
        // All others must be created first, which needs SMC-B data.
        Calendar earliestCreationDate = new GregorianCalendar();
        earliestCreationDate.add(Calendar.DATE, -5);
        for (ERezept eRezept : prescriptions) {
            String versandweg = eRezept.getVersand();
            String formularArt = eRezept.getFormularArt();
            String flowTypeUserChoice = getFlowType(formularArt, versandweg);
            // With no flow type, the user is asked. Answer "2" aborts the whole run with null. Any
            // other answer, including the default "1", only skips this prescription.
            if (flowTypeUserChoice == null || flowTypeUserChoice.isEmpty()) {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        null,
                        null,
                        "eRezept",
                        subtitle,
                        "<html>Beim eRezept von Patient " + eRezept.getPatientName()
                        + " sind keine Versandeinstellungen hinterlegt.<br>"
                        + "Dieses E-Rezept wird nicht signiert.<br>"
                        + "Wollen Sie das Signieren unterbrechen?</html>",
                        "1",
                        false,
                        null);
                if ("2".equals(answer)) {
                    return null;
                }
            } else {
                if (hasValidCreationData(eRezept, earliestCreationDate)) {
                    unsignedPrescriptions.add(eRezept);
                } else {
                    prescriptionsToBeCreated.add(eRezept);
                }
            }
        }
        String smcbWorkplace = null;
        String cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
        try {
            smcbWorkplace = connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING,
                    "Der Parameter zum Arbeitsplatz für das eRezept konnte nicht gelesen werden.");
        }
        // Without a configured workplace, the EIO number is used as the SMC-B workplace.
        if (smcbWorkplace == null || smcbWorkplace.trim().isEmpty()) {
            smcbWorkplace = String.valueOf(evaClient.getEIO());
        }
        // The SMC-B query runs only when something has to be created. Every failure leaves
        // smcbData empty, which later skips creation but still lets the already valid
        // prescriptions be signed.
        if (!prescriptionsToBeCreated.isEmpty()) {
            smcbData = getSmcb(bsnr, smcbWorkplace, subtitle, separator);
            if (smcbData == null) {
                String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist null.";
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                smcbData = "";
            } else if (smcbData.isEmpty()) {
                String message = "Fehler bei der Abfrage der Authentisierungsdaten: Die Rückgabe ist leer.";
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, message);
                smcbData = "";
            } else if (smcbData.startsWith("-1000>>")) {
                smcbData = "";
            } else if (!smcbData.startsWith("0>>>>")) {
                logger.log(Level.WARNING,
                        "Fehler bei der Abfrage der SMC-B-Daten: " + smcbData);
                smcbData = "";
            } else if (smcbData.length() <= 5) {
                logger.log(Level.WARNING,
                        "Fehler bei der Abfrage der SMC-B-Daten: " + smcbData);
                smcbData = "";
            } else {
                smcbData = smcbData.substring(5);
            }
        }
        String hbaWorkplace = null;
        String mandant = null;
        boolean noMandantFilter = false;
        try {
            // The workplace parameter is read again for the HBA side, independently of the SMC-B
            // workplace read above.
            cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
            hbaWorkplace = connector.executeCommand(uci, cmd);
            cmd = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"NO_MANDANT_FILTER\"))";
            // Nur bei "X" true, sonst false
            noMandantFilter = connector.executeCommand(uci, cmd).equals("X");
            if (hbaWorkplace != null && !hbaWorkplace.trim().isEmpty()) {
                // The BSNR and workplace are placed inside quotes in the command string, so a
                // quote in either value changes the command.
                cmd = "W $$getMandantId^FORPROU(\"" + bsnr + "\",\"" + hbaWorkplace + "\")";
                mandant = connector.executeCommand(uci, cmd);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING,
                    "Fehler bei einer Datenbankabfrage: " + ex.getMessage(), ex);
        }
        // Without a configured workplace, the EIO number becomes the workplace and the mandant is
        // chosen through selectMandant instead of getMandantId.
        if (hbaWorkplace == null || hbaWorkplace.trim().isEmpty()) {
            hbaWorkplace = String.valueOf(evaClient.getEIO());
            mandant = EHBAAuswahlDialog.selectMandant(evaClient, connector, uci, logger, hbaWorkplace);
        }
        // If no mandant is found, no dialog is shown and the method ends with null at the bottom.
        if (mandant != null && !mandant.isEmpty()) {
            EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, connector, uci, logger, evaClient.getMainPanel(), unsignedPrescriptions.size(), KIM.getComfortSignatures(mandant, noMandantFilter), KIM.comfortSignatureRefreshLock);
            String cards;
            if (noMandantFilter) {
                // With the no-mandant-filter parameter set, cards are listed for an empty mandant,
                // but the dialog itself still receives the real mandant.
                cards = auswahlDialog.getCardString("", hbaWorkplace);
            } else {
                cards = auswahlDialog.getCardString(mandant, hbaWorkplace);
            }
            auswahlDialog.showDialog(mandant, hbaWorkplace, cards);
            String choice = auswahlDialog.getChoice();
            // A null or "-" choice aborts with a message. An empty choice aborts silently.
            if (choice == null) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.");
                return null;
            } else if (choice.equals("-")) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
                return null;
            } else if (choice.isEmpty()) {
                return null;
            } else {
                // The limit of 4 keeps any further '&' inside the fourth field, so "a&b&c&d&e"
                // gives the card "d&e". Fewer than four fields aborts the run.
                String[] choiceSplit = choice.split("&", 4);
                if (choiceSplit.length < 4) {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "eRezept", subtitle, "Die Signatur wird abgebrochen, da die Karteninformationen unvollständig sind.");
                    return null;
                } else {
                    String hbaCard = choiceSplit[3];
                    // Creation happens only after a card has been chosen, so cancelling the HBA
                    // selection creates nothing. Created prescriptions join the ones to be signed.
                    if (!prescriptionsToBeCreated.isEmpty()
                            && smcbData != null && !smcbData.isEmpty()) {
                        List<ERezept> createdPrescriptions = createPrescriptions(prescriptionsToBeCreated, smcbWorkplace, smcbData, separator);
                        for (ERezept rezept : createdPrescriptions) {
                            unsignedPrescriptions.add(rezept);
                        }
                    }
                    if (unsignedPrescriptions.isEmpty()) {
                        return Collections.EMPTY_LIST;
                    } else {
                        // Arzteintrag des ersten eRezepts in der Liste unsignedPrescriptions
                        ERezept eRezept = unsignedPrescriptions.get(0);
                        // The first prescription's doctor entry is the reference that the card's
                        // entry is compared against.
                        Arzteintrag rezeptEintrag = eRezept.getArzteintrag();
                        if (rezeptEintrag == null) {
                            logger.log(Level.WARNING, "eRezept: Beim ausgewählten eRezept ist kein Arzteintrag hinterlegt");
                            return null;
                        } else {
                            Arzteintrag checkedEntry = checkArzteintrag(hbaCard, unsignedPrescriptions);
                            if (checkedEntry == null) {
                                return null;
                            } else {
                                String newLanr = checkedEntry.getArztlanr();
                                String newQuali = checkedEntry.getArztquali();
                                String newName = checkedEntry.getArztname();
                                String newFach = checkedEntry.getArztfach();
                                String rezeptLanr = rezeptEintrag.getArztlanr();
                                String rezeptQuali = rezeptEintrag.getArztquali();
                                String rezeptName = rezeptEintrag.getArztname();
                                // Entries are replaced when the card's LANR differs (only when it
                                // is exactly 9 digits), or when the qualification or name differs.
                                // A null on either side ignores that field.
                                if ((newLanr != null && newLanr.matches("\\d{9}") && rezeptLanr != null && !newLanr.equals(rezeptLanr))
                                        || (newQuali != null && rezeptQuali != null && !newQuali.equals(rezeptQuali))
                                        || (newName != null && rezeptName != null && !newName.equals(rezeptName))) {
                                    List<ERezept> prescriptionsWithReplacedLanr = replaceArzteintrag(unsignedPrescriptions, newLanr, newQuali, newName, newFach);
                                    for (ERezept rezept : prescriptionsWithReplacedLanr) {
                                        if (signedPrescriptions.contains(rezept)) {
                                            signedPrescriptions.remove(rezept);
                                            unsignedPrescriptions.add(rezept);
                                        }
                                    }
                                }
                                if (!unsignedPrescriptions.isEmpty()) {
                                    boolean signInBackground = false;
                                    try {
                                        // The background flag is read from the database on every
                                        // run. A failed read means signing in the foreground.
                                        String backgroundParameter = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"signInBackground\"))");
                                        signInBackground = "X".equals(backgroundParameter);
                                    } catch (RemoteException | MumpsExecuteException ex) {
                                        logger.log(Level.WARNING,
                                                "eRezept: Parameter für Signatur im Hintergrund konnte nicht gelesen werden.");
                                    }
                                    // Background results are not added, so the returned list does
                                    // not contain these prescriptions.
                                    if (signInBackground) {
                                        signPrescriptionsBackground(unsignedPrescriptions, choice);
                                    } else {
                                        List<ERezept> newlySignedPrescriptions = signPrescriptions(unsignedPrescriptions, choice);
                                        for (ERezept rezept : newlySignedPrescriptions) {
                                            signedPrescriptions.add(rezept);
                                        }
                                    }
                                }
                                return signedPrescriptions;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    

}
