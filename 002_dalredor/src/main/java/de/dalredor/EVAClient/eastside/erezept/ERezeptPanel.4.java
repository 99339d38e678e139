package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private final EVAClient evaClient;
    // für die Kommunikation mit dem EVA-Server
    private EVAConnector connector;
    private String uci;
    private final Logger logger;

    /**
     * eRezepte, die zur Signatur vorgemerkt sind
     * Schlüssel = Arzteintrag
     * Wert = Liste von dbIndex
     */
    private Map<Arzteintrag, List<Long>> mapPrescriptionsToBeSigned;

    /**
     * This dialog edits the dispatch settings of one or more selected eRezepte. Details,
     * navigation and signing are offered only when exactly one is selected.
     */
    private class SettingsDialog extends JDialog {
        private JComboBox<String> cmbDispatch;
        private JComboBox<String> cmbPrinter;
        private JTextField txfRecipient;
        private Map<Integer, String> mapDispatch;

        private List<ERezept> selectedPrescriptions;
        private List<ERezept> allPrescriptions;
        private ERezept eRezept;
        private JTextField txfPatientId;
        private JTextField txfPatientName;
        private JTextField txfPzn;
        private JTextField txfMedikament;
        private JTextField txfFormularWert;
        private JTextField txfQuantity;
        private JTextField txfAutIdem;
        private JTextField txfDosierung;
        private JTextField txfHinweis;
        private JTextField txfArzt;
        private JTextField txfVerantwortlicher;
        private JTextField txfEingelesen;
        private JTextField txfMediplanResult;
        private JTextField txfCreator;
        private JTextField txfBetreuer;
        private JTextField txfCreated;
        private JTextField txfSigned;
        private JTextField txfActivated;
        private JTextField txfAborted;
        private JTextField txfErpError;
        private JCheckBox chbSignature;
        /**
         * Position of eRezept within allPrescriptions, or -1 if it is not contained there.
         */
        private int listIndex;
        private SaveSelectedAction saveSelectedAction;
        private SignSelectedAction signSelectedAction;
        private ActivateSelectedAction activateSelectedAction;
        private Arzteintrag arzteintrag;
        // dbIndex der zur Signatur vorgemerkten eRezepte
        private List<Long> toBeSigned;
        /**
         * A zero-based combo box index, so stored Versand value minus 1. It stays 0 unless a
         * single common Versand value is found.
         */
        private int selectedDispatchIndex;

        private class CancelAction extends AbstractAction {

            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                this.putValue(NAME, "Schließen");
                this.putValue(MNEMONIC_KEY, KeyEvent.VK_C); // Taste C
                this.putValue(SHORT_DESCRIPTION, "Dialog schließen");
                this.putValue(Action.SMALL_ICON, icon);
                this.putValue(Action.LARGE_ICON_KEY, icon);
            }

            public void actionPerformed(ActionEvent e) {
                SettingsDialog.this.dispose();
            }
        } // Ende SettingsDialog.CancelAction()

        /**
         * Builds the dialog for the selected eRezepte, fills it from eRezept and shows it. It
         * returns without showing anything if nothing is selected or the printer list cannot be
         * read.
         */
        public void showComponents() {
            // With nothing selected, the dialog is neither built nor shown.
            if (selectedPrescriptions.isEmpty()) {
                return;
            } // if kein eRezept ausgewählt

            int numberOfPrescriptions = selectedPrescriptions.size();
            String title;
            if (numberOfPrescriptions == 1) {
                title = "Einstellungen zum ausgewählten eRezept";
            } else {
                title = "Einstellungen zu den ausgewählten eRezepten";
            }

            setTitle(title);

            // This is read once before the components are built. Both enable checks of the KIM
            // button use this value.
            boolean zuweisungKimActive = readZuweisungKim();

            // indexOf returns -1 if eRezept is not in allPrescriptions.
            listIndex = allPrescriptions.indexOf(eRezept);
            String type = eRezept.getType();

            // This collects the distinct numeric Versand values of the selection. Null or
            // non-numeric values are ignored, so an empty list means none of them had a usable
            // value.
            List<String> dispatchSettings = new ArrayList<>();
            for (ERezept rezept : selectedPrescriptions) {
                String versand = rezept.getVersand();
                if (versand != null && versand.matches("^\\d+$")) {
                    if (!dispatchSettings.contains(versand)) {
                        dispatchSettings.add(versand);
                    }
                }
            } // foreach

            String separator = ";;";

            // The combo box index is the key minus 1 (see the preselection below), and the
            // listeners test index 1 for QR-code printing and 2 for KIM. So the keys must reach
            // the combo box in the order 1, 2, 3. HashMap's contract does not promise that order.
            mapDispatch = new HashMap<>();
            mapDispatch.put(1, "Senden ohne QR-Code-Druck");
            mapDispatch.put(2, "Senden mit QR-Code-Druck");
            mapDispatch.put(3, "Zuweisung KIM");

            // verfügbare Drucker:
            String printers;
            // If the printer query fails, the method returns before any component is built, so the
            // dialog is never shown.
            try {
                printers = connector.executeCommand(uci, "W $$getPrinters^FORPROU()"); // Rückgabeformat: kanal1$&...;;kanal2$&...;; etc.
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, ex.getMessage());

                return;
            } // try-catch

            // String.split drops trailing empty strings, so the closing ";;" adds no empty printer
            // entry.
            String[] printersSplit = printers.split(separator);

            // Oberfläche für den Dialog
            String labeltext;
            if (numberOfPrescriptions == 1) {
                labeltext = "Einstellungen zum ausgewählten eRezept bearbeiten";
            } else {
                labeltext = "Einstellungen zu allen " + numberOfPrescriptions + " ausgewählten eRezepten bearbeiten";
            }

            JLabel lblPatientId = new JLabel("Patientennummer:");
            txfPatientId = new JTextField(30);
            txfPatientId.setEditable(false);

            JLabel lblPatientName = new JLabel("Patient:");
            txfPatientName = new JTextField(30);
            txfPatientName.setEditable(false);

            JLabel lblAnzahl = new JLabel(labeltext);

            JLabel lblFormular = new JLabel("Formular:");
            txfFormularWert = new JTextField(4);
            txfFormularWert.setEditable(false);

            JLabel lblPzn = new JLabel("PZN:");
            txfPzn = new JTextField(40);
            txfPzn.setEditable(false);

            JLabel lblMedikament = new JLabel("Name des Medikaments:");
            txfMedikament = new JTextField(40);
            txfMedikament.setEditable(false);
            lblMedikament.setLabelFor(txfMedikament);

            JLabel lblQuantity = new JLabel("Anzahl der Packungen:");
            txfQuantity = new JTextField(5);
            txfQuantity.setEditable(false);
            lblQuantity.setLabelFor(txfQuantity);

            JLabel lblAutIdem = new JLabel("aut idem:");
            txfAutIdem = new JTextField(2);
            txfAutIdem.setEditable(false);
            lblAutIdem.setLabelFor(txfAutIdem);

            JLabel lblDosierung = new JLabel("Dosierung:");
            txfDosierung = new JTextField(40);
            txfDosierung.setEditable(false);
            lblDosierung.setLabelFor(txfDosierung);

            JLabel lblHinweis = new JLabel("Abgabehinweis:");
            txfHinweis = new JTextField(40);
            txfHinweis.setEditable(false);
            lblHinweis.setLabelFor(txfHinweis);

            JLabel lblArzt = new JLabel("Ausstellender Arzt:");
            txfArzt = new JTextField(40);
            txfArzt.setEditable(false);
            lblArzt.setLabelFor(txfArzt);

            JLabel lblAusbilder = new JLabel("Verantwortlicher Arzt:");
            txfVerantwortlicher = new JTextField(40);
            txfVerantwortlicher.setEditable(false);
            lblAusbilder.setLabelFor(txfVerantwortlicher);

            JLabel lblEGK = new JLabel("eGK eingelesen im Quartal:");
            txfEingelesen = new JTextField();
            txfEingelesen.setEditable(false);

            JLabel lblMediplan = new JLabel("Medikament ist auf freigegebenem Medikationsplan:");
            txfMediplanResult = new JTextField();
            txfMediplanResult.setEditable(false);

            JLabel lblCreator = new JLabel("Verordnung erstellt von:");
            txfCreator = new JTextField(10);
            txfCreator.setEditable(false);

            JLabel lblBetreuer = new JLabel("Betreuer:");
            txfBetreuer = new JTextField(10);
            txfBetreuer.setEditable(false);

            // für Anzeige von Fehlermeldungen
            JLabel lblErpError = new JLabel("Fehlermeldung:");
            txfErpError = new JTextField(40);
            txfErpError.setEditable(false);

            chbSignature = new JCheckBox();
            // This count is taken once. It sets the initial checkbox text and the initial enabled
            // state of sign and send. Later changes are handled in the checkbox listener.
            int numberToBeSigned = toBeSigned.size();
            // Marking for signature is possible only for a single eRezept whose type is "new".
            // Otherwise the checkbox is shown disabled.
            if ("new".equals(type) && numberOfPrescriptions == 1) {
                if (numberToBeSigned == 1) {
                    chbSignature.setText("für Signatur vormerken (1 eRezept zur Signatur vorgemerkt)");
                } else if (numberToBeSigned == 0) {
                    chbSignature.setText("für Signatur vormerken (keine eRezepte zur Signatur vorgemerkt)");
                } else {
                    chbSignature.setText("für Signatur vormerken (" + numberToBeSigned + " eRezepte zur Signatur vorgemerkt)");
                }
                // The listener runs only on user interaction, and by then signSelectedAction and
                // activateSelectedAction have been assigned further down.
                chbSignature.addItemListener(e -> {
                    // eRezept wird zur Signatur vorgemerkt bzw. wieder aus der Liste der vorgemerkten entfernt
                    long dbIndex = eRezept.getDbIndex();
                    if (chbSignature.isSelected() && !toBeSigned.contains(dbIndex)) {
                        toBeSigned.add(dbIndex);
                        // Storing the list back guarantees the map has an entry for arzteintrag
                        // even if there was none before. It is the same list object that this
                        // dialog keeps editing.
                        mapPrescriptionsToBeSigned.put(arzteintrag, toBeSigned);
                    } else if (!chbSignature.isSelected() && toBeSigned.contains(dbIndex)) {
                        // dbIndex is a primitive long, so it is boxed to Long and remove(Object)
                        // deletes that value; it is never taken as a list position.
                        toBeSigned.remove(dbIndex);
                        mapPrescriptionsToBeSigned.put(arzteintrag, toBeSigned);
                    } // if chbSignature.isSelected()

                    // Sign and send are enabled exactly when at least one eRezept is marked,
                    // whoever marked it.
                    int numToBeSigned = toBeSigned.size();
                    if (numToBeSigned == 0) {
                        chbSignature.setText("für Signatur vormerken (keine eRezepte zur Signatur vorgemerkt)");
                        signSelectedAction.setEnabled(false);
                        activateSelectedAction.setEnabled(false);
                    } else if (numToBeSigned == 1) {
                        chbSignature.setText("für Signatur vormerken (1 eRezept zur Signatur vorgemerkt)");
                        signSelectedAction.setEnabled(true);
                        activateSelectedAction.setEnabled(true);
                    } else {
                        chbSignature.setText("für Signatur vormerken (" + numToBeSigned + " eRezepte zur Signatur vorgemerkt)");
                        signSelectedAction.setEnabled(true);
                        activateSelectedAction.setEnabled(true);
                    } // if numToBeSigned == 0; else...
                });
            } else {
                chbSignature.setText("für Signatur vormerken");
                chbSignature.setEnabled(false);
            } // if "new".equals(type) && numberOfPrescriptions == 1; else

            cmbDispatch = new JComboBox<>();
            JLabel lblOptionen = new JLabel("Optionen:");
            lblOptionen.setDisplayedMnemonic(KeyEvent.VK_V);
            lblOptionen.setLabelFor(cmbDispatch);

            for (Integer i : mapDispatch.keySet()) {
                cmbDispatch.addItem(mapDispatch.get(i));
            } // foreach

            JLabel lblPrinter = new JLabel("Drucker:");
            cmbPrinter = new JComboBox<>();
            lblPrinter.setLabelFor(cmbPrinter);

            // The empty first entry means no printer has been chosen. Index 0 is what the red
            // warning checks for.
            cmbPrinter.addItem("");

            for (String printer : printersSplit) {
                // The channel is the text before the first "$&". A segment without "$&" is added
                // whole.
                String[] printerSplit = printer.split("\\$&");
                String channel = printerSplit[0];
                cmbPrinter.addItem(channel);
            } // foreach


            // Feld zur Auswahl eines Empfängers für KIM
            JLabel lblRecipient = new JLabel("KIM-Adresse Empfänger:");
            txfRecipient = new JTextField(40);
            lblRecipient.setLabelFor(txfRecipient);

            // Preselection happens only when every selected eRezept with a numeric Versand value
            // agrees on one value. Example: values "2", "2" give index 1, "Senden mit
            // QR-Code-Druck". Values "2", "3" leave the combo box at index 0.
            if (dispatchSettings != null && dispatchSettings.size() == 1) {
                String dispatchString = dispatchSettings.get(0);
                if (dispatchString != null && dispatchString.matches("^\\d+$")) {
                    // nur, wenn der Index nicht größer als die Anzahl der Einträge ist
                    int dispatch = Integer.parseInt(dispatchString);
                    if (dispatch > 0 && dispatch <= cmbDispatch.getItemCount()) {
                        cmbDispatch.setSelectedIndex(dispatch - 1); // Versandwerte beginnen bei 1, der Combobox-Index bei 0
                        selectedDispatchIndex = dispatch - 1;
                    }
                }
            } // if dispatchSettings.size() == 1

            JLabel lblCreated = new JLabel("erstellt:");
            txfCreated = new JTextField(15);
            txfCreated.setEditable(false);

            JLabel lblSigned = new JLabel("signiert:");
            txfSigned = new JTextField(15);
            txfSigned.setEditable(false);

            JLabel lblActivated = new JLabel("gesendet:");
            txfActivated = new JTextField(15);
            txfActivated.setEditable(false);

            JLabel lblAborted = new JLabel("gelöscht:");
            txfAborted = new JTextField(15);
            txfAborted.setEditable(false);

            // Buttons im Dialogfenster
            Action kimAddressAction = new KimAddressAction();
            JButton kimAddressButton = new JButton(kimAddressAction);

            // Drucker nur auswählbar, wenn „Senden mit QR-Code-Druck“ ausgewählt ist
            cmbPrinter.setEnabled(selectedDispatchIndex == 1);
            if (selectedDispatchIndex == 1 && cmbPrinter.getSelectedIndex() == 0) {
                lblPrinter.setForeground(Color.RED);
            } else {
                lblPrinter.setForeground(Color.BLACK);
            }
            txfRecipient.setEnabled(false);
            // The KIM address button needs both the KIM assignment setting and index 2, "Zuweisung
            // KIM". The setting is read once per dialog.
            kimAddressAction.setEnabled(zuweisungKimActive && selectedDispatchIndex == 2);

            cmbDispatch.addItemListener(e -> {
                int selectedOption = cmbDispatch.getSelectedIndex();
                // Drucker nur auswählbar, wenn „Senden mit QR-Code-Druck“ ausgewählt ist
                cmbPrinter.setEnabled(selectedOption == 1);
                if (selectedOption == 1 && cmbPrinter.getSelectedIndex() == 0) {
                    lblPrinter.setForeground(Color.RED);
                } else {
                    lblPrinter.setForeground(Color.BLACK);
                }
                kimAddressAction.setEnabled(zuweisungKimActive && selectedOption == 2);
            }); // itemListener für die Versandoptionen

            cmbPrinter.addItemListener(e -> {
                int selectedOption = cmbPrinter.getSelectedIndex();
                // This tests selectedDispatchIndex, which is set only by the preselection below.
                // Neither combo box listener updates it, so the red warning here follows the
                // preselected dispatch option, not the one currently shown.
                if (selectedDispatchIndex == 1 && selectedOption == 0) {
                    lblPrinter.setForeground(Color.RED);
                } else {
                    lblPrinter.setForeground(Color.BLACK);
                }
            });

            // Button zum Schließen des Dialogs
            Action cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            // Enter on the focused button runs that button's own action, just like a click.
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);

            // Button zum Speichern von Änderungen
            saveSelectedAction = new SaveSelectedAction();
            JButton saveButton = new JButton(saveSelectedAction);
            saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            saveButton.getActionMap().put("ENTER", saveSelectedAction);

            // Button zum Signieren
            signSelectedAction = new SignSelectedAction();
            signSelectedAction.setEnabled(numberToBeSigned > 0);
            JButton signButton = new JButton(signSelectedAction);
            signButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            signButton.getActionMap().put("ENTER", signSelectedAction);

            // Button zum Senden
            activateSelectedAction = new ActivateSelectedAction();
            activateSelectedAction.setEnabled(numberToBeSigned > 0);
            JButton activateButton = new JButton(activateSelectedAction);
            activateButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            activateButton.getActionMap().put("ENTER", activateSelectedAction);

            // Button für das Rezept
            ShowRezeptAction showRezeptAction = new ShowRezeptAction();
            JButton showRezeptButton = new JButton(showRezeptAction);
            showRezeptButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            showRezeptButton.getActionMap().put("ENTER", showRezeptAction);

            //Button für die Fallakte
            FallakteAction fallakteAction = new FallakteAction();
            JButton fallakteButton = new JButton(fallakteAction);
            fallakteButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            fallakteButton.getActionMap().put("ENTER", fallakteAction);

            // Button für den Medikationplan
            MediplanAction mediplanAction = new MediplanAction();
            JButton mediplanButton = new JButton(mediplanAction);
            mediplanButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            mediplanButton.getActionMap().put("ENTER", mediplanAction);

            // Button zum Anzeigen des Rezepts
            Action displayHtmlAction = new DisplayHtmlAction();
            JButton btnDisplay = new JButton(displayHtmlAction);
            btnDisplay.setText("Anzeigen");
            btnDisplay.setMnemonic(KeyEvent.VK_A); // Taste A
            btnDisplay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnDisplay.getActionMap().put("ENTER", displayHtmlAction);

            // Button zum Öffnen des Dialogs für die erweiterten Eigenschaften (Dateien)
            JButton btnExtendedProperties = new JButton("Dateien");
            btnExtendedProperties.addActionListener(e -> {
                // eRezept is read at click time, not when the button is created.
                ExtendedPropertiesDialog dialog = new ExtendedPropertiesDialog(eRezept);
                dialog.showComponents();
            }); // actionListener Button erweiterte Eigenschaften
            btnExtendedProperties.setIcon(Icons.getSmallImageIcon("actions", "document-properties"));
            btnExtendedProperties.setMnemonic(KeyEvent.VK_D); // Taste D
            btnExtendedProperties.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnExtendedProperties.getActionMap().put("ENTER", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Enter is forwarded to the first registered action listener, the lambda
                    // above. Registering another listener before it would change what Enter does.
                    btnExtendedProperties.getActionListeners()[0].actionPerformed(e);
                }
            });

            // Buttons für vorheriges/nächstes eRezept
            Action nextAction = new SwitchPrescriptionAction(false);
            Action previousAction = new SwitchPrescriptionAction(true);

            JButton btnNext = new JButton(nextAction);
            btnNext.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnNext.getActionMap().put("ENTER", nextAction);
            JButton btnPrevious = new JButton(previousAction);
            btnPrevious.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            btnPrevious.getActionMap().put("ENTER", previousAction);

            // Panels erstellen, dem diese Komponenten hinzugefügt werden
            // PatientFormPanel in eigenes Panel, um sie auf der linken Seite voll ausdehnen zu können
            JPanel formPanel = new JPanel(new MigLayout());
            JPanel patientFormPanel = new JPanel(new MigLayout());

            // Patient and prescription details are shown only for a single eRezept. With several,
            // only the count label and the shared dispatch options appear.
            if (numberOfPrescriptions == 1) {
                patientFormPanel.add(lblPatientId);
                patientFormPanel.add(txfPatientId, "span, grow, wrap");

                patientFormPanel.add(lblPatientName);
                patientFormPanel.add(txfPatientName, "span, grow, wrap");

                patientFormPanel.add(lblCreator);
                patientFormPanel.add(txfCreator);
                patientFormPanel.add(lblBetreuer);
                patientFormPanel.add(txfBetreuer, "wrap");

                patientFormPanel.add(lblCreated);
                patientFormPanel.add(txfCreated);
                patientFormPanel.add(lblSigned);
                patientFormPanel.add(txfSigned, "wrap");
                patientFormPanel.add(lblActivated);
                patientFormPanel.add(txfActivated);
                patientFormPanel.add(lblAborted);
                patientFormPanel.add(txfAborted, "wrap");

                formPanel.add(lblPzn);
                formPanel.add(txfPzn, "span, grow, wrap");

                formPanel.add(lblMedikament);
                formPanel.add(txfMedikament, "span, grow, wrap");

                formPanel.add(lblDosierung);
                formPanel.add(txfDosierung, "span, grow, wrap");

                formPanel.add(lblHinweis);
                formPanel.add(txfHinweis, "span, grow, wrap");

                // The explicit cells are "column row". Rows 0 to 3 are taken by the PZN,
                // medication, dosage and note lines above, so inserting or removing one of those
                // rows means renumbering rows 4 and 5.
                formPanel.add(lblQuantity, "cell 0 4");
                formPanel.add(txfQuantity, "cell 1 4");
                formPanel.add(lblAutIdem, "cell 2 4");
                formPanel.add(txfAutIdem, "cell 3 4");
                formPanel.add(lblFormular, "cell 4 4");
                formPanel.add(txfFormularWert, "cell 5 4, wrap");

                formPanel.add(lblEGK, "cell 0 5");
                formPanel.add(txfEingelesen, "cell 1 5");

                // The label spans columns 2 to 5, so its field must sit in column 6.
                formPanel.add(lblMediplan, "cell 2 5, spanx 4");
                formPanel.add(txfMediplanResult, "cell 6 5, wrap");

                formPanel.add(lblArzt);
                formPanel.add(txfArzt, "span, grow, wrap");

                formPanel.add(lblAusbilder);
                formPanel.add(txfVerantwortlicher, "span, grow, wrap");

                formPanel.add(lblErpError);
                formPanel.add(txfErpError, "span, grow, wrap");

                formPanel.add(chbSignature, "span, grow");
            } else {
                patientFormPanel.add(lblAnzahl, "wrap");
            } // if numberOfPrescriptions == 1; else

            patientFormPanel.add(lblOptionen);
            patientFormPanel.add(cmbDispatch);
            patientFormPanel.add(lblPrinter);
            patientFormPanel.add(cmbPrinter, "wrap");
            // KIM-Adresse nur bei einem einzelnen eRezept
            if (numberOfPrescriptions == 1) {
                patientFormPanel.add(lblRecipient);
                patientFormPanel.add(txfRecipient, "span, grow, wrap");
                patientFormPanel.add(kimAddressButton, "wrap");
            } // if numberOfPrescriptions == 1

            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Escape anywhere in the window closes the dialog through the same action as the close
            // button.
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", cancelAction);

            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setAlignment(SwingConstants.RIGHT); // rechtsbündig
            buttonPanel.setSizeConstraint(1);

            ButtonPanel patientButtonPanel = new ButtonPanel();
            patientButtonPanel.setAlignment(SwingConstants.LEFT); // linksbündig
            patientButtonPanel.setSizeConstraint(1);

            if (numberOfPrescriptions == 1) {
                if ("new".equals(type)) {
                    patientButtonPanel.add(showRezeptButton);
                }
                patientButtonPanel.add(fallakteButton);
                patientButtonPanel.add(mediplanButton);
                buttonPanel.add(btnExtendedProperties);
                buttonPanel.add(btnPrevious);
                buttonPanel.add(btnNext);
                buttonPanel.add(btnDisplay);
                if ("new".equals(type)) {
                    buttonPanel.add(signButton);
                    buttonPanel.add(activateButton);
                }
            } // if numberOfPrescriptions == 1

            buttonPanel.add(saveButton, ButtonPanel.AFFIRMATIVE_BUTTON);
            buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            JPanel patientPanel = new JPanel(new BorderLayout());
            patientPanel.add(patientFormPanel, BorderLayout.CENTER);
            patientPanel.add(patientButtonPanel, BorderLayout.SOUTH);

            // JDialog.add forwards to the content pane, whose default layout is BorderLayout, so
            // these region constraints apply there.
            add(patientPanel, BorderLayout.WEST);
            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            // This must run after all text fields exist, because it fills them.
            showPrescriptionData(eRezept);

            pack();
            setLocationRelativeTo(evaClient.getMainFrame());
            // The packed size becomes the minimum, so the dialog cannot be shrunk below what the
            // layout needs.
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            setVisible(true);
        } // Ende SettingsDialog.showComponents()

    } // Ende private class SettingsDialog extends JDialog

}
