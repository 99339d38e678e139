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
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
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
    private JComboBox<Arzteintrag> lanrComboBox;
    private String bsnr;

    /**
     * Action zum Signieren und Versenden der ausgewählten eRezepte.
     */
    private class ActivateAction extends AbstractAction {

        public ActivateAction() {
            putValue(SHORT_DESCRIPTION, "ausgewählte eRezepte signieren und senden");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "mail-send"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "mail-send"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // nur wenn der erste Typ in der ComboBox ausgewählt ist
            if (typeComboBox.getSelectedIndex() != 0) {
                return;
            }

            String subtitle = "eRezepte signieren und senden";

            // selektierte Zeilen des sortableTable holen
            int[] tableRows = sortableTable.getSelectedRows();
            // With no selection, every row is selected and the user must confirm. After a cancel,
            // the rows stay selected.
            if (tableRows.length <= 0) {
                // keine selektiert: prüfen, ob Tabelle leer ist
                int rowCount = sortableTable.getModel().getRowCount();
                if (rowCount <= 0) {
                    // ...ja --> abbrechen
                    return;
                }

                // nein: Abfrage, ob alle signiert werden sollen
                sortableTable.addRowSelectionInterval(0, rowCount - 1);
                tableRows = sortableTable.getSelectedRows();
                // If selecting all rows still yields nothing, the action stops without asking.
                if (tableRows.length <= 0) {
                    return;
                }
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        "eRezept",
                        subtitle,
                        "Wollen Sie alle " + tableRows.length + " eRezepte signieren und senden?",
                        "2",
                        false,
                        null
                );
                // Only the answer "2" continues. Null or any other answer cancels.
                if (answer == null || !"2".equals(answer)) {
                    return;
                }
            }

            // indizierte Zeilen der ERezeptTableModel holen
            int[] modelRows = new int[tableRows.length];
            List<ERezept> prescriptions = new ArrayList<>();
            List<ERezept> prescriptionsWithoutPrinter = new ArrayList<>();

            // Modellzeilen ermitteln und eRezepte sammeln
            for (int i = 0; i < tableRows.length; i++) {
                // Selected rows are view indices of the sortable table, so they are mapped back to
                // model rows before the eRezept is read.
                modelRows[i] = TableModelWrapperUtils.getActualRowAt(
                        sortableTable.getModel(),
                        tableRows[i]);
                prescriptions.add(tableModel.getRezeptAt(modelRows[i]));
            }

            // Fenster des eRezept-Moduls schließen
            closeForm();

            // eRezepte ermitteln, bei denen ein QR-Code gedruckt werden soll,
            // aber kein Drucker eingestellt ist
            for (ERezept eRezept : prescriptions) {
                // Only prescriptions with dispatch option "2" need a printer. A null printer and a
                // blank printer are treated the same.
                if ("2".equals(eRezept.getVersand())
                        && (eRezept.getPrinter() == null || eRezept.getPrinter().isBlank())) {
                    prescriptionsWithoutPrinter.add(eRezept);
                }
            }
            if (!prescriptionsWithoutPrinter.isEmpty()) {
                StringBuilder sbMessage = new StringBuilder();
                int size = prescriptionsWithoutPrinter.size();
                if (size == 1) {
                    sbMessage.append("<html>Es ist 1 eRezept ausgewählt, bei dem ");
                } else {
                    sbMessage.append("<html>Es sind ").append(size).append(" eRezepte ausgewählt, bei denen ");
                }
                sbMessage.append("ein QR-Code gedruckt werden soll, aber kein Drucker eingestellt ist.<br>"
                        + "Jetzt einstellen?</html>");
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(
                        evaClient.getMainFrame(),
                        null,
                        "eRezept",
                        subtitle,
                        sbMessage.toString(),
                        "2",
                        false,
                        null
                );
                // Only answer "2" opens the settings dialog. Activation below runs with the same
                // list whatever the answer was.
                if ("2".equals(answer)) {
                    SettingsDialog dialog = new SettingsDialog(
                            prescriptionsWithoutPrinter,
                            (Arzteintrag) lanrComboBox.getSelectedItem());
                    dialog.showComponents();
                }
            }

            // eRezepte signieren und senden
            activatePrescriptions(prescriptions);
        }
    }

    /**
     * Methode zum Erstellen, Signieren und Senden von eRezepten.
     *
     * @param prescriptions Liste der eRezepte, die signiert und versendet werden sollen
     *
     * @return Liste der versendeten eRezepte, oder null bei Abbruch
     */
    private List<ERezept> activatePrescriptions(List<ERezept> prescriptions) {
        String subtitle = "eRezepte signieren und senden";
        String cmd;
        String backgroundParam = null;
        boolean nurMitEinlesetag = false;
        try {
            // Only the value "X" turns on the insurance-card-read check. If the read fails, the
            // check stays off.
            String parameter = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"nurMitEinlesetag\"))");
            nurMitEinlesetag = "X".equals(parameter);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "eRezept: Parameter konnte nicht gelesen werden.");
        }

        List<ERezept> selectedPrescriptions = new ArrayList<>();
        List<ERezept> prescriptionsToBeCreated = new ArrayList<>();
        List<ERezept> signedPrescriptions = new ArrayList<>();
        List<ERezept> unsignedPrescriptions = new ArrayList<>();
        List<ERezept> activatedPrescriptions = new ArrayList<>();
        String choice = null;
        String separator = ";;";
        // The creation cutoff is five calendar days before now and keeps the current time of day.
        // It is passed to hasValidCreationData.
        Calendar earliestCreationDate = new GregorianCalendar();
        earliestCreationDate.add(Calendar.DATE, -5);
        int prescriptionsWithoutDispatchSettings = 0;
        int prescriptionsWithoutKimRecipient = 0;
        int prescriptionsWithoutEinlesetag = 0;

        // selektierte eRezepte prüfen und nach anstehendem Bearbeitungsschritt einsortieren
        for (ERezept eRezept : prescriptions) {
            if (eRezept == null) {
                continue;
            }

            String versandoption = eRezept.getVersand();
            String formularArt = eRezept.getFormularArt();
            String flowTypeUserChoice = getFlowType(formularArt, versandoption);
            String einlesetag = eRezept.getEinlesetag();

            // The checks run in a fixed order and each skips the prescription, so a skipped
            // prescription is counted under its first failing check only.
            if (flowTypeUserChoice == null || flowTypeUserChoice.isEmpty()) {
                // wenn keine Versandoption gesetzt: Fehlermeldung im Anschluss und ohne diese weiter
                prescriptionsWithoutDispatchSettings++;

                continue;
            }
            // Dispatch option "3" also needs a recipient. Without one, the prescription is counted
            // and skipped.
            if ("3".equals(versandoption)) {
                // wenn direkte Zuweisung zu einer Apotheke gewünscht...
                String recipient = eRezept.getRecipient();
                if (recipient == null || recipient.isEmpty()) {
                    // ...aber keine Empfängeradresse eingestellt: Fehlermeldung im Anschluss und ohne diese weiter
                    prescriptionsWithoutKimRecipient++;

                    continue;
                }
            }

            if (nurMitEinlesetag && (einlesetag == null || einlesetag.isEmpty())) {
                prescriptionsWithoutEinlesetag++;

                continue;
            }
            // From here on, each accepted prescription goes into exactly one of three lists: to be
            // created, unsigned, or signed.
            selectedPrescriptions.add(eRezept);

            // Erstellungsdaten vorhanden?
            Calendar signedCalendar = eRezept.getSigned();
            // Missing or outdated creation data sends the prescription to creation, whatever its
            // signature date is.
            if (!hasValidCreationData(eRezept, earliestCreationDate)) {
                // ...nein: erstellen
                prescriptionsToBeCreated.add(eRezept);
                continue;
            }

            // Signaturdatum vorhanden?
            if (signedCalendar == null) {
                // ...nein: signieren
                unsignedPrescriptions.add(eRezept);
            } else {
                // ...ja: nur senden
                signedPrescriptions.add(eRezept);
            }
        }

        // Anstehende Nachrichten aufgrund fehlender Einstellungen ausgeben
        if (prescriptionsWithoutDispatchSettings > 0) {
            // The three notices come after the loop, one per category, so they appear even when
            // other prescriptions are still processed.
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "eRezept",
                    subtitle,
                    "<html>Bei " + (prescriptionsWithoutDispatchSettings == 1
                            ? "1 E-Rezept" : prescriptionsWithoutDispatchSettings + " E-Rezepten")
                    + " sind keine Versandeinstellungen hinterlegt.<br>"
                    + "Diese E-Rezepte werden nicht gesendet.</html>"
            );
        }
        if (prescriptionsWithoutKimRecipient > 0) {
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "eRezept",
                    subtitle,
                    "<html>Bei " + (prescriptionsWithoutKimRecipient == 1
                            ? "1 E-Rezept" : prescriptionsWithoutKimRecipient + " E-Rezepten")
                    + " mit direkter Zuweisung an eine Apotheke ist keine<br>"
                    + "KIM-Adresse der empfangenden Apotheke hinterlegt. Diese E-Rezepte werden nicht gesendet.</html>"
            );
        }
        if (prescriptionsWithoutEinlesetag > 0) {
            EvaOkDialog.getInstance(evaClient).showDialog(
                    null,
                    null,
                    0,
                    "eRezept",
                    subtitle,
                    "<html>Bei " + (prescriptionsWithoutEinlesetag == 1
                            ? "1 E-Rezept" : prescriptionsWithoutEinlesetag + " E-Rezepten")
                    + " wurde die Versichertenkarte noch nicht eingelesen.<br>"
                    + "Diese E-Rezepte werden nicht gesendet.</html>"
            );
        }

        // Abbruch, wenn nichts zu tun ist
        if (selectedPrescriptions.isEmpty()) {
            // This also returns null when every prescription failed a check, not only on cancel.
            return null;
        }

        String smcbWorkplace = null;
        String hbaWorkplace = null;
        cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
        String hbaMandant = null;
        try {
            smcbWorkplace = connector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Der Parameter zum Arbeitsplatz für das eRezept konnte nicht gelesen werden.");
        }
        // A blank or unreadable workplace parameter falls back to the client's EIO value.
        if (smcbWorkplace == null || smcbWorkplace.trim().isEmpty()) {
            smcbWorkplace = String.valueOf(evaClient.getEIO());
        }
        String smcbData = getSmcb(bsnr, smcbWorkplace, subtitle, separator);
        if (smcbData == null) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: "
                    + "Die Rückgabe ist null.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);
            smcbData = "";
        } else if (smcbData.isEmpty()) {
            String message = "Fehler bei der Abfrage der Authentisierungsdaten: "
                    + "Die Rückgabe ist leer.";
            EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                    1, "eRezept", subtitle, message);
            smcbData = "";
        } else if (smcbData.startsWith("-1000>>")) { // Fehlermeldung
            smcbData = "";
        } else if (!smcbData.startsWith("0>>>>")) {
            smcbData = "";
        } else if (smcbData.length() <= 5) {
            smcbData = "";
        } else {
            smcbData = smcbData.substring(5);
        }
        // Der HBA wird abgefragt, wenn eRezepte signiert oder neu angelegt werden müssen
        String hbaCard;
        // A card is needed only for creating or signing. If everything is already signed, hbaCard
        // is empty and choice stays null.
        if (prescriptionsToBeCreated.isEmpty() && unsignedPrescriptions.isEmpty()) {
            hbaCard = "";
        } else {
            boolean noMandantFilter = false;
            try {
                cmd = "w $G(^PRM(\"ERP\",\"user\",\"workplaceId\"))";
                hbaWorkplace = connector.executeCommand(uci, cmd);
                cmd = "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"SIGNATUR\",\"HBA\",\"NO_MANDANT_FILTER\"))";
                // "X" turns off the mandant filter. A failed read keeps the filter on.
                noMandantFilter = connector.executeCommand(uci, cmd).equals("X");
                if (hbaWorkplace != null && !hbaWorkplace.trim().isEmpty()) {
                    cmd = "W $$getMandantId^FORPROU(\"" + bsnr + "\",\"" + hbaWorkplace + "\")";
                    hbaMandant = connector.executeCommand(uci, cmd);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING,
                        "Der Parameter zum Arbeitsplatz für die HBA-Signatur konnte nicht gelesen werden.");
            }
            // Without a workplace parameter, the EIO value is used and the user picks the mandant.
            if (hbaWorkplace == null || hbaWorkplace.trim().isEmpty()) {
                hbaWorkplace = String.valueOf(evaClient.getEIO());
                hbaMandant = EHBAAuswahlDialog.selectMandant(evaClient, connector, uci, logger, hbaWorkplace);
            }
            // A missing mandant ends the run without a message. This includes a mandant lookup
            // that failed above.
            if (hbaMandant == null || hbaMandant.isEmpty()) {
                return null;
            }
            EHBAAuswahlDialog auswahlDialog = new EHBAAuswahlDialog(evaClient, connector, uci, logger,
                    evaClient.getMainPanel(), unsignedPrescriptions.size(),
                    KIM.getComfortSignatures(hbaMandant, noMandantFilter), KIM.comfortSignatureRefreshLock);
            String cards;
            if (noMandantFilter) {
                cards = auswahlDialog.getCardString("", hbaWorkplace);
            } else {
                cards = auswahlDialog.getCardString(hbaMandant, hbaWorkplace);
            }
            auswahlDialog.showDialog(hbaMandant, hbaWorkplace, cards);
            choice = auswahlDialog.getChoice();
            // When no card is chosen, the run goes on with an empty card, but signing below is
            // then skipped because it needs a choice.
            if (choice == null) {
                // keine Karte ausgewählt
                hbaCard = "";
            } else {
                // "-" means no card was found, and an empty choice means the dialog was cancelled.
                // Both end the run.
                if (choice.equals("-")) {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                            1, "eRezept", subtitle,
                            "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.");
                    return null;
                } else if (choice.isEmpty()) {
                    return null;
                } else {
                    // The limit of 4 keeps any further "&" inside the fourth field. For example,
                    // "a&b&c&d&e" gives the card value "d&e".
                    String[] choiceSplit = choice.split("&", 4);
                    if (choiceSplit.length < 4) {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                1, "eRezept", subtitle,
                                "Die Signatur wird abgebrochen, da die Karteninformationen " + "unvollständig sind.");
                        return null;
                    }
                    hbaCard = choiceSplit[3];

                    // HBA prüfen
                    if (!selectedPrescriptions.isEmpty()) {
                        // Only the first selected prescription's doctor entry is compared with the
                        // chosen card.
                        ERezept eRezept = selectedPrescriptions.get(0);
                        Arzteintrag rezeptEintrag = eRezept.getArzteintrag();
                        if (rezeptEintrag == null) {
                            logger.log(Level.WARNING, "eRezept: Beim ausgewählten eRezept ist kein Arzteintrag hinterlegt");
                            return null;
                        } else {
                            Arzteintrag checkedEntry = checkArzteintrag(hbaCard, selectedPrescriptions);
                            if (checkedEntry == null) {
                                return null;
                            }
                            String newLanr = checkedEntry.getArztlanr();
                            String newQuali = checkedEntry.getArztquali();
                            String newName = checkedEntry.getArztname();
                            String newFach = checkedEntry.getArztfach();

                            String rezeptLanr = rezeptEintrag.getArztlanr();
                            String rezeptQuali = rezeptEintrag.getArztquali();
                            String rezeptName = rezeptEintrag.getArztname();
                            // Any difference replaces the entry. The LANR counts only if the
                            // card's value has exactly nine digits. Quali and name count only when
                            // both sides are non-null.
                            if ((newLanr != null && newLanr.matches("\\d{9}") && rezeptLanr != null && !newLanr.
                                    equals(rezeptLanr))
                                    || (newQuali != null && rezeptQuali != null && !newQuali.equals(rezeptQuali))
                                    || (newName != null && rezeptName != null && !newName.equals(rezeptName))
                            ) {
                                List<ERezept> prescriptionsWithReplacedLanr
                                        = replaceArzteintrag(selectedPrescriptions, newLanr, newQuali, newName, newFach);
                                // Replaced prescriptions that were already signed move back to
                                // unsigned, so they are signed again with the new doctor data.
                                for (ERezept rezept : prescriptionsWithReplacedLanr) {
                                    if (signedPrescriptions.contains(rezept)) {
                                        signedPrescriptions.remove(rezept);
                                        unsignedPrescriptions.add(rezept);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Versenden im Hintergrund?
        try {
            // Only "X" selects background sending. A failed read means foreground sending.
            backgroundParam = connector.executeCommand(uci, "W $G(^PRM(\"ERP\",\"user\",\"sendInBackground\"))");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Fehler beim Lesen des Parameters für das Versenden im Hintergrund.");
        }

        if ("X".equals(backgroundParam)) {
            // Versenden im Hintergrund
            if (!selectedPrescriptions.isEmpty() && smcbData != null && !smcbData.isEmpty()) {
                // Background mode takes all selected prescriptions at once. The card may be empty
                // here if none was chosen.
                createSignActivateBackground(selectedPrescriptions, smcbWorkplace, smcbData, hbaCard, separator);
            }
        } else {
            // Versenden im Vordergrund
            // Rezepte erzeugen
            if (!prescriptionsToBeCreated.isEmpty() && smcbData != null && !smcbData.isEmpty()) {
                // Foreground order is create, then sign, then send. Newly created prescriptions
                // join the unsigned list and newly signed ones join the signed list, so one run
                // can take a prescription through all three steps.
                List<ERezept> createdPrescriptions
                        = createPrescriptions(prescriptionsToBeCreated, smcbWorkplace, smcbData, separator);
                for (ERezept rezept : createdPrescriptions) {
                    unsignedPrescriptions.add(rezept);
                }
            }

            // eRezepte signieren
            if (!unsignedPrescriptions.isEmpty() && choice != null) {
                List<ERezept> newlySignedPrescriptions = signPrescriptions(unsignedPrescriptions, choice);
                for (ERezept rezept : newlySignedPrescriptions) {
                    signedPrescriptions.add(rezept);
                }
            }

            // eRezepte versenden
            if (!signedPrescriptions.isEmpty() && smcbData != null && !smcbData.isEmpty()) {
                activatedPrescriptions = activatePrescriptions(signedPrescriptions, smcbWorkplace, smcbData, separator);
            }
        }

        // Background mode and runs that send nothing return an empty list, not null.
        return activatedPrescriptions;
    }

}
