/*
 * Shows thirteen statistics flags from the general parameters as checkboxes and writes them back.
 * createPrmMap reads GetAllgemeinePRM^RLV2, whose reply is "KEY$?VALUE" pairs joined by "$SPLIT?",
 * and initComponents ticks each checkbox whose key holds "J". saveSettings sends every flag as J
 * or N in the same format to SpeichereAllgemeinePRM^RLV2. initComponents has to run before
 * saveSettings; until then saving does nothing.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Erzeugt einen Eintrag im ChooserPanel um Einstellungen zur Statistik vornehmen zu können.
 *
 */
@SuppressWarnings("serial")
public class StatistikOptionPage extends OptionPage {

    // Variablen
    //--------------------------------------------------------------------------
    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;

    // GUI-Komponenten
    //--------------------------------------------------------------------------
    // Panels
    private JPanel mainPanel;
    private JPanel centerPanel;

    // Checkboxen
    private JCheckBox rlspwCB;
    private JCheckBox rlsqcCB;
    private JCheckBox rlsqqCB;
    private JCheckBox rlseiosCB;
    private JCheckBox rlsfiltCB;
    private JCheckBox rlsfiltdokuCB;
    private JCheckBox rlsgnueCB;
    private JCheckBox rlsordzCB;
    private JCheckBox rlsordzaCB;
    private JCheckBox rlsordzgCB;
    private JCheckBox rlspunkteCB;
    private JCheckBox rlsstandoCB;
    private JCheckBox rls40xxxCB;

    // Maps
    //--------------------------------------------------------------------------
    private Map<String, String> prmMap;

    /**
     * Konstruktor
     */
    public StatistikOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    /**
     * Fuellt das ChooserPanel.
     */
    @Override
    public void initComponents() {
        super.initComponents();

        // Fenster
        //----------------------------------------------------------------------
        mainPanel = new JPanel(new BorderLayout());
        // Each checkbox is added with "wrap", so they stand one per row in creation order, which
        // differs from the field order.
        centerPanel = new JPanel(new MigLayout("gap 10"));

        // Checkboxen
        //----------------------------------------------------------------------
        prmMap = createPrmMap();

        // A missing key or any value other than "J" leaves a box unticked, so a failed server read
        // shows every box clear.
        rlspwCB = new JCheckBox("RL-Statistik mit Passwortschutz", (prmMap.get("RLSPW") != null) ? prmMap.get("RLSPW").equals("J") : false);
        rlsqcCB = new JCheckBox("RL-Statistik Doku, Anzeige QC statt PNR", (prmMap.get("RLSQC") != null) ? prmMap.get("RLSQC").equals("J") : false);
        rlsfiltCB = new JCheckBox("RL-Statistik Doku, Anzeige aller Ziffern", (prmMap.get("RLSFILT") != null) ? prmMap.get("RLSFILT").equals("J") : false);
        rlsfiltdokuCB = new JCheckBox("RL-Statistik Doku, nur RL-Ziffern", (prmMap.get("RLSFILTDOKU") != null) ? prmMap.get("RLSFILTDOKU").equals("J") : false);
        rlsordzCB = new JCheckBox("RL-Statistik Überweiser-Umsatz mit Ordination", (prmMap.get("RLSORDZ") != null) ? prmMap.get("RLSORDZ").equals("J") : false);
        rlsqqCB = new JCheckBox("RL-Statistik Überweiser-Umsatz, nur RL-Ziffern", (prmMap.get("RLSQQ") != null) ? prmMap.get("RLSQQ").equals("J") : false);
        rlsgnueCB = new JCheckBox("RL-Statistik Geräte/Behandler, nur Überweisungen", (prmMap.get("RLSGNUE") != null) ? prmMap.get("RLSGNUE").equals("J") : false);
        rlsordzgCB = new JCheckBox("RL-Statistik Geräte mit Ordination", (prmMap.get("RLSORDZG") != null) ? prmMap.get("RLSORDZG").equals("J") : false);
        rlsordzaCB = new JCheckBox("RL-Statistik Behandler mit Ordination", (prmMap.get("RLSORDZA") != null) ? prmMap.get("RLSORDZA").equals("J") : false);
        rlsstandoCB = new JCheckBox("RL-Statistik getrennt nach Standort", (prmMap.get("RLSSTANDO") != null) ? prmMap.get("RLSSTANDO").equals("J") : false);
        rlseiosCB = new JCheckBox("Standort nur anhand Bildschirmnummer", (prmMap.get("RLSEIOS") != null) ? prmMap.get("RLSEIOS").equals("J") : false);
        rlspunkteCB = new JCheckBox("RL-Statistik Leistungen in Punkten", (prmMap.get("RLSPUNKTE") != null) ? prmMap.get("RLSPUNKTE").equals("J") : false);
        rls40xxxCB = new JCheckBox("RL-Statistik Geräte mit Sachkosten", (prmMap.get("RLS40XXX") != null) ? prmMap.get("RLS40XXX").equals("J") : false);

        // Checkboxen dem Panel hinzufuegen
        centerPanel.add(rlspwCB, "wrap");
        centerPanel.add(rlsqcCB, "wrap");
        centerPanel.add(rlsfiltCB, "wrap");
        centerPanel.add(rlsfiltdokuCB, "wrap");
        centerPanel.add(rlsordzCB, "wrap");
        centerPanel.add(rlsqqCB, "wrap");
        centerPanel.add(rlsgnueCB, "wrap");
        centerPanel.add(rlsordzgCB, "wrap");
        centerPanel.add(rlsordzaCB, "wrap");
        centerPanel.add(rlsstandoCB, "wrap");
        centerPanel.add(rlseiosCB, "wrap");
        centerPanel.add(rlspunkteCB, "wrap");
        centerPanel.add(rls40xxxCB, "wrap");

        // Alle Panels hinzufuegen
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        add(mainPanel);
    }

    /**
     * Erzeugt eine Map aller allgemeinen Parameter.
     *
     * @return Map mit allen allgemeinen Parametern
     */
    private Map<String, String> createPrmMap() {
        // Bestehende Werte holen und in einer Map speichern
        Map<String, String> map = new HashMap<>();

        // The reply is expected as pairs such as "RLSPW$?J$SPLIT?RLSQC$?N", which give RLSPW=J and
        // RLSQC=N.
        String command = "W $$GetAllgemeinePRM^RLV2()";
        try {
            // Befehl ausfuehren
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            // Rueckgabe splitten in Key und Value und in einer Map speichern
            String[] parameter = returnString.split("\\$SPLIT\\?");
            // An empty reply still yields one empty piece, stored as key "" with value ""; no
            // checkbox reads that key.
            for (String par : parameter) {
                String[] parameterSplit = par.split("\\$\\?");
                String key = parameterSplit[0];
                // A pair without "$?" gets an empty value, and a repeated key overwrites the
                // earlier one.
                String value = (parameterSplit.length > 1) ? parameterSplit[1] : "";
                map.put(key, value);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // On failure the error is only logged and the empty map is returned.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }

        return map;
    }

    /**
     * Speichert alle allgemeinen Parameter.
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
        // All checkboxes are created together, so testing one shows that initComponents has run;
        // before that nothing is saved.
        if (rlspwCB != null) {
            // Every flag is written, ticked as J and unticked as N, e.g.
            // "RLSPW$?J$SPLIT?RLSQC$?N...$SPLIT?RLS40XXX$?N", with no separator after the last
            // pair.
            String saveString = "RLSPW$?" + (rlspwCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSQC$?" + (rlsqcCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSFILT$?" + (rlsfiltCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSFILTDOKU$?" + (rlsfiltdokuCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSORDZ$?" + (rlsordzCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSQQ$?" + (rlsqqCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSGNUE$?" + (rlsgnueCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSORDZG$?" + (rlsordzgCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSORDZA$?" + (rlsordzaCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSSTANDO$?" + (rlsstandoCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSEIOS$?" + (rlseiosCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLSPUNKTE$?" + (rlspunkteCB.isSelected() ? "J" : "N") + "$SPLIT?";
            saveString += "RLS40XXX$?" + (rls40xxxCB.isSelected() ? "J" : "N");

            // No quote doubling is applied here; the string holds only fixed keys, J, N and
            // separators, none of which is a quotation mark.
            String command = "D SpeichereAllgemeinePRM^RLV2(\"" + saveString + "\")";

            if (!saveString.isEmpty()) {
                try {
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    // A failed save is only logged; the caller gets no sign of it.
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
