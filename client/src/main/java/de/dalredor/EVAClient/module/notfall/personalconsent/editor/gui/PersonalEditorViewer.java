/*
 * Shows a patient's personal declarations as five tabbed sub-forms and keeps them in the M backend
 * as one Base64-encoded XML document split into chunks. The constructor builds the tabs and an
 * empty MGlobal, then load() fetches the stored record's key, decodes and parses its XML into
 * mGlobal, and lets four of the panels fill themselves from it. save() joins every panel's XML
 * fragment under one root element and records the patient number. storeInM then replaces the old
 * record, carries its history over and writes the new chunks. checkConstraints() gathers pass/fail
 * flags from four panels and reports them.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.notfall.personalconsent.editor.PersonalEditor;
import de.dalredor.EVAClient.module.notfall.personalconsent.editor.helper.PersonalGlobal;
import de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAClient.module.notfall.tools.NotfallZeit;
import de.dalredor.EVAClient.module.notfall.tools.PersonalConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.XMLStructure;
import de.dalredor.EVAClient.module.notfall.tools.ui.ConstraintChecker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The client, logger and scaling fields are static, so the most recently constructed viewer sets
 * them for all instances.
 */
public final class PersonalEditorViewer extends JPanel {
    /**
     * Hauptregister, auf dem die Eingabemöglichkeiten sind.
     *
     */
    private JTabbedPane tbTabs;

    /**
     * Wird für die Skalierung verwendet.
     *
     */
    public static float skalierung;
    private static final long serialVersionUID = 1L;
    /**
     * Erlaubt den Zugriff auf Methoden des EVAClients.
     *
     */
    private static EVAClientInterface evaClient;
    /**
     * Für die Ausgabe in der Logdatei.
     *
     */
    private static Logger logger;
    /**
     * Eine UCI-Nummer wird nur einmal benötigt.
     *
     */
    private final String uci;
    /**
     * Taken from the client rather than from the constructor argument; every M command in this
     * class goes through it.
     */
    private final EVAConnector evaConnector;
    /**
     * Set only in save() and read by storeInM as part of the record key, so storeInM expects
     * save() to have run first.
     */
    private String lastUpdate;
    private String lastTime;
    /**
     * Wird benötigt, um verschiedene Daten sichern zu können, die für den
     * Vorgang wichtig sind.
     *
     */
    private PersonalGlobal personalGlobal;
    /**
     * Stellt die einzelnen Panels zum Eingeben der Daten zur Verfügung.
     *
     */
    private PersonalConsentInsured dpeVersicherter;
    private PersonalConsentAgreement dpeVersicherterEinwilligung;
    private PersonalConsentOrganDonation dpeOrganspende;
    private PersonalConsentProvisionMandate dpeVorsorge;
    private PersonalConsentLivingWill dpePatientenverfügung;
    /**
     * Holds the loaded record's patient number, date, time and parsed content; a non-empty date
     * tells storeInM that an existing record must be replaced.
     */
    private MGlobal mGlobal;

    public PersonalEditorViewer(final PersonalEditor personalEditor, final EVAClientInterface client, final EVAConnector connector) {
        evaClient = client;
        logger = evaClient.getLogger();
        evaConnector = evaClient.getEVAConnector();
        uci = evaClient.getUCI();
        initComponents();
        initComponents2();
        // Created after the panels but before load(), because loadFromM writes the record key into
        // this object.
        mGlobal = new MGlobal();
        load();
    }

    /**
     * The tab pane fills the panel with a preferred size of 1253 by 902 and stretches without
     * limit in both directions.
     */
    private void initComponents() {
        tbTabs = new JTabbedPane();
        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 1253, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(tbTabs, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 1253, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 902, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(tbTabs, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 902, Short.MAX_VALUE))
        );
    }

    /**
     * Tab order follows the order of the add calls; PersonalGlobal is built here so it exists
     * before storeInM uses it.
     */
    private void initComponents2() {
        dpeVersicherter = new PersonalConsentInsured(evaClient, evaConnector);
        dpeVersicherterEinwilligung = new PersonalConsentAgreement(evaClient, evaConnector);
        dpeOrganspende = new PersonalConsentOrganDonation(evaClient, evaConnector);
        dpeVorsorge = new PersonalConsentProvisionMandate(evaClient, evaConnector);
        dpePatientenverfügung = new PersonalConsentLivingWill(evaClient, evaConnector);
        tbTabs.add("Versicherter", dpeVersicherter);
        tbTabs.add("Versicherter Einwilligung", dpeVersicherterEinwilligung);
        tbTabs.add("Gewebe- und Organspendeerklärung", dpeOrganspende);
        tbTabs.add("Vorsorgevollmacht", dpeVorsorge);
        tbTabs.add("Patientenverfügung", dpePatientenverfügung);
        this.personalGlobal = new PersonalGlobal(evaClient, evaConnector);
    }

    /**
     * Lädt die Informationen für die einzelnen Teilformulare in der DPE.
     *
     */
    void load() {
        final String eio = String.valueOf(evaClient.getEIO());
        // Returns the stored record key as patient number, date and time joined by carets, or an
        // empty string when there is none.
        final String retVal = Database.loadDPEInformation(evaConnector, logger, uci, eio);
        this.loadFromM(retVal);
        // The "Versicherter" panel is not filled from mGlobal here, only the other four.
        if (this.mGlobal != null) {
            dpeVersicherterEinwilligung.load(this.mGlobal);
            dpeOrganspende.load(this.mGlobal);
            dpeVorsorge.load(this.mGlobal);
            dpePatientenverfügung.load(this.mGlobal);
        }
        // Runs after loading whether or not a record was found.
        Database.killDPEInformation(evaConnector, logger, uci, eio);
    }

    /**
     * Stellt die Überprüfung zur Verfügung.
     *
     */
    public void checkConstraints() {
        // Each of the four checked panels records its results under the key it is given; the
        // "Versicherter" panel is not checked.
        final HashMap<String, Boolean> constraintsCollector = new HashMap<>();
        dpeVersicherterEinwilligung.checkConstraints(constraintsCollector, PersonalConstraintKey.AGREE.value());
        dpeOrganspende.checkConstraints(constraintsCollector, PersonalConstraintKey.ORGAN.value());
        dpePatientenverfügung.checkConstraints(constraintsCollector, PersonalConstraintKey.WILL.value());
        dpeVorsorge.checkConstraints(constraintsCollector, PersonalConstraintKey.MANDATE.value());
        this.showCheckResults(constraintsCollector);
    }

    /**
     * Wertet die einzelnen Ergebnisse des Prüfvorgangs aus.
     *
     */
    private void showCheckResults(final HashMap<String, Boolean> constraintsCollector) {
        // A single false value is enough: for example {AGREE=true, ORGAN=false} opens the detail
        // dialog, while an empty or all-true map shows the success message.
        boolean negativeFound = false;
        for (final String key : constraintsCollector.keySet()) {
            if (!constraintsCollector.get(key)) {
                negativeFound = true;
                break;
            }
        }
        if (negativeFound) {
            // Creating the dialog is deferred to the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                final ConstraintChecker constraintChecker = new ConstraintChecker(this, constraintsCollector);
                constraintChecker.setVisible(true);
            });
        } else {
            JOptionPane.showMessageDialog(this, "Die Bedingungen sind alle erfüllt.", "Prüfungsergebnis", JOptionPane.INFORMATION_MESSAGE,
                    Icons.getSmallImageIcon("actions", "flag-green"));
        }
    }

    /**
     * Lädt die Informationen der persönlichen Erklärungen aus M.
     *
     * @param data Die gesamten Daten für die persönlichen Erklärungen.
     *
     */
    void loadFromM(final String data) {
        // With no stored record, mGlobal stays as constructed and the panels load default content.
        if (data.isEmpty()) {
            return;
        }
        // The key needs at least three caret-separated fields; fewer would throw
        // ArrayIndexOutOfBoundsException.
        final String[] args = data.split("\\^");
        final String patientennummer = args[0];
        final String date = args[1];
        final String time = args[2];
        // The number of stored chunks is read first so that getBase64DPE can join exactly that
        // many.
        final int limit = de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database.getLimitDPE(evaConnector, uci, logger, patientennummer, date, time);
        final StringBuilder base64Input = de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database.getBase64DPE(evaConnector, uci, logger, patientennummer, date, time, limit);
        // An empty result leaves mGlobal untouched, as for a missing record.
        if (base64Input.length() != 0) {
            // ISO-8859-15 matches the charset that storeInM uses when encoding, so characters such
            // as umlauts survive the round trip.
            final byte[] xmlBytes = Base64.getDecoder().decode(base64Input.toString().getBytes(Charset.forName("ISO-8859-15")));
            final String xmlString = new String(xmlBytes, Charset.forName("ISO-8859-15"));
            final XMLStructure xmlStructure = new XMLStructure(evaClient, logger);
            final String xmlInput = xmlStructure.purifyXML(xmlString);
            // The key is set before parsing so the MGlobal returned by XMLStructure still carries
            // it for storeInM.
            this.mGlobal.setPatientNumber(patientennummer);
            this.mGlobal.setDatum(date);
            this.mGlobal.setZeit(time);
            xmlStructure.setMGlobal(this.mGlobal);
            xmlStructure.parseDPEDocument(xmlInput);
            // The parsed instance replaces the field; load() checks it for null before using it.
            this.mGlobal = xmlStructure.getMGlobal();
        }
    }

    /**
     * Stellt die Speich-Funktion für die einzelnen Teile des Formulars zur
     * Verfügung.
     *
     */
    public void save() {
        logger.log(Level.INFO, "PersonalEditorPanel save");
        final StringBuilder xmlTag = new StringBuilder();
        xmlTag.append("<?xml version='1.0' encoding='ISO-8859-15'?>");
        // One timestamp is taken for the whole save and copied into PersonalGlobal, whose setState
        // and addHistoryEntry calls in storeInM then address the new record.
        lastUpdate = NotfallZeit.getLastUpdateDate();
        lastTime = NotfallZeit.getLastUpdateTime();
        PersonalGlobal.setDatumString(lastUpdate);
        PersonalGlobal.setTimeString(lastTime);
        // The root element declares the default and ns2 namespaces used by the fragments the
        // panels return.
        xmlTag.append(MessageFormat.format("<ns2:DPE_Document DPE_Version=\"{0}\" xmlns=\"{1}\" xmlns:ns2=\"{2}\">", "1.0.0", "http://ws.gematik.de/fa/nfds/common/NFDM_Common/v1.1", "http://ws.gematik.de/fa/nfds/DPE_Document/v1.1"));
        xmlTag.append(MessageFormat.format("<ns2:Persoenliche_Erklaerungen ID_DPE=\"1.2.276.0.76.7.9\" DPE_letzte_Aktualisierung_date=\"{0}\" DPE_letzte_Aktualisierung_time=\"{1}\">", lastUpdate, lastTime));
        // The order of these calls fixes the order of the sections inside
        // Persoenliche_Erklaerungen.
        xmlTag.append(dpeVersicherter.save());
        xmlTag.append(dpeVersicherterEinwilligung.save());
        xmlTag.append(dpeOrganspende.save());
        xmlTag.append(dpeVorsorge.save());
        xmlTag.append(dpePatientenverfügung.save());
        xmlTag.append("</ns2:Persoenliche_Erklaerungen>").append("</ns2:DPE_Document>");
        // The patient number is stored before the record is written.
        this.rescuePatientNumber(dpeVersicherter.rescuePatientNumber());
        this.storeInM(xmlTag.toString());
    }

    /**
     * Die Daten werden in M gespeichert.
     *
     * @param xmlStructure Der XML-Tag, der an M übergeben
     * werden muss.
     *
     */
    void storeInM(final String xmlStructure) {
        final byte[] xmlBytes = xmlStructure.getBytes(Charset.forName("ISO-8859-15"));
        final String base64XML = Base64.getEncoder().encodeToString(xmlBytes);
        // The encoded text is cut into pieces; their count becomes the number of StoreData calls.
        final String[] splittedBase64XML = de.dalredor.EVAClient.module.notfall.tools.Database.splitter(base64XML);
        final int limit = splittedBase64XML.length;
        final String patientNumber = dpeVersicherter.rescuePatientNumber();
        final StringBuilder rowContent = new StringBuilder();
        // Uses the new date and time set in save(), because PersonalGlobal reads its static
        // values.
        this.personalGlobal.setState(1);
        // A loaded record is identified by the patient number from the "Versicherter" panel and
        // the old date and time, joined as "pnr^date^time".
        if (this.mGlobal != null && !this.mGlobal.getDatum().isEmpty()) {
            final String oldDate = this.mGlobal.getDatum();
            final String oldTime = this.mGlobal.getZeit();
            rowContent.append(patientNumber).append("^").append(oldDate).append("^").append(oldTime);
            // The old record's history lines are copied to the new record before "bearbeitet" is
            // added, so history carries over across edits.
            final ArrayList<String> history = de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database.getHistory(evaConnector, logger, uci, this.mGlobal.getPatientNumber(), this.mGlobal.getDatum(), this.mGlobal.getZeit());
            history.forEach((line) -> {
                this.personalGlobal.addHistoryEntry(line);
            });
            this.personalGlobal.addHistoryEntry("bearbeitet");
            // The old data set and its HTML file are removed under the old key before the new
            // chunks are written.
            de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database.deleteDS(evaConnector, uci, logger, rowContent.toString());
            de.dalredor.EVAClient.module.notfall.personalconsent.overview.helper.Database.deleteHTMLFile(evaClient, rowContent.toString());
        } else {
            // A record with no prior date is treated as new and receives only "erstellt".
            this.personalGlobal.addHistoryEntry("erstellt");
        }
        try {
            for (int index = 0; index < limit; index++) {
                // Chunk numbers start at 1: three chunks give calls with 1, 2 and 3. The time is
                // converted to M format, as PersonalGlobal does.
                final String anweisung = MessageFormat.format("D StoreData^TIVER06(\"{0}\",\"{1}\",\"{2}\",\"{3}\",{4})", escapeM(patientNumber), lastUpdate, NotfallZeit.convertToMumps(lastTime), splittedBase64XML[index], index + 1);
                final String ergebnis = evaConnector.executeCommand(uci, anweisung);
                // A non-empty reply is not treated as an error; only exceptions are.
                if (ergebnis.isEmpty()) {
                    logger.log(Level.FINE, MessageFormat.format("{0} Portion des Datensatzes übertragen", index + 1));
                }
            }
            logger.log(Level.FINEST, "Der Datensatz wurde gespeichert");
        } catch (final MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Es ist ein Fehler bei der Ausführung eines M-Befehls aufgetreten", ex);
            JOptionPane.showMessageDialog(this, "Die persönlichen Erklärungen konnten nicht gespeichert werden.", "Fehler beim Speichern", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sichert die neu erstellte Patientennummer.
     *
     * @param patientNumber Die neu erstellte Patientennummer aus
     * dpeVersicherter.rescuePatientNumber()
     *
     */
    private void rescuePatientNumber(final String patientNumber) {
        logger.log(Level.FINEST, "Aufruf: rescuePatientNumber");
        // For example, EIO 42 and patient number A"1 give S ^NFDMP(42)="A""1".
        final String anweisung = String.format("S ^NFDMP(%d)=\"%s\"", evaClient.getEIO(), escapeM(patientNumber));
        try {
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (ergebnis.equals("")) {
                logger.log(Level.FINEST, "Die aktuelle Patientennummer wurde gesichert.");
            }
        } catch (final MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Fehlerhafter Aufruf eines M-Befehls", ex);
        }
    }

    /**
     * Bereitet einen Wert für die Verwendung in einem M-Stringliteral vor.
     *
     * @param value Der Wert.
     * @return Der Wert mit verdoppelten Anführungszeichen.
     */
    private static String escapeM(final String value) {
        // String.valueOf turns null into "null"; ab"c becomes ab""c, which is how M writes a quote
        // inside a string literal.
        return String.valueOf(value).replace("\"", "\"\"");
    }
}
