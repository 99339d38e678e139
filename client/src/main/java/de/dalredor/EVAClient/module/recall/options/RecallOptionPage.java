/*
 * Builds a scrollable options page with one tab that holds a day-count spinner and five check
 * boxes for the recall list, loads their stored values and writes them back. saveSettings stores
 * each box as the same "True"/"False" strings that initParams compares against, so saving and then
 * reloading restores the same state. The day count and the first box are stored together as one
 * value.
 */
package de.dalredor.EVAClient.module.recall.options;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Allgemeine Parameter der Recall-Liste: Zeitraum und Umfang der Liste, Sortierung nach
 * Fälligkeitsdatum, automatisches Löschen erledigter Einträge, Ausblenden nicht wahrgenommener
 * Termine und Einträge aus der WV. Die Werte stehen als "True"/"False" in ^RECALL("EINST").
 */
@SuppressWarnings("serial")
public class RecallOptionPage extends OptionPage {

    private JSpinner tageSpinner;
    private JCheckBox alleBox, fallBox, delBox, terBox, altBox;

    public RecallOptionPage(String name, Icon icon) {
        super(name, icon);
        // Must run after initComponents, because initParams writes into the spinner and boxes that
        // createOptionPage creates; in the reverse order those fields would still be null.
        initComponents();
        initParams();
    }

    private void initComponents() {
        final JScrollPane scrollPane = new JScrollPane(createOptionPage(this));
        add(scrollPane, BorderLayout.CENTER);
    }

    private JideTabbedPane createOptionPage(final AbstractDialogPage page) {
        JPanel panel = new JPanel(new MigLayout());

        JLabel tageLabel = new JLabel("Recall-Liste: fällig in den nächsten Tagen");
        tageLabel.setForeground(Constants.EBACKGROUND2);
        tageLabel.setFont(Constants.FONT_14);
        // Starts at 30 and allows 0 to 3650 in steps of 1; the start value stays when the stored
        // day count is not a plain digit string.
        tageSpinner = new JSpinner(new SpinnerNumberModel(30, 0, 3650, 1));
        alleBox = createCheckBox("Alle Einträge aller Patienten anzeigen");
        fallBox = createCheckBox("Liste nach Fälligkeitsdatum sortieren");
        delBox = createCheckBox("Erledigte Einträge automatisch löschen");
        terBox = createCheckBox("Nicht wahrgenommene Termine ausblenden");
        altBox = createCheckBox("Einträge aus der WV übernehmen");

        panel.add(tageLabel);
        // MigLayout puts the label and the spinner in one row, and "wrap" ends that row; each box
        // spans both columns on a row of its own.
        panel.add(tageSpinner, "wrap");
        panel.add(alleBox, "span 2, wrap");
        panel.add(fallBox, "span 2, wrap");
        panel.add(delBox, "span 2, wrap");
        panel.add(terBox, "span 2, wrap");
        panel.add(altBox, "span 2, wrap");

        JideTabbedPane tabbedPane = new JideTabbedPane(JTabbedPane.TOP);
        tabbedPane.setOpaque(true);
        tabbedPane.addTab("Allgemein", panel);
        tabbedPane.setBoldActiveTab(true);
        return tabbedPane;
    }

    private JCheckBox createCheckBox(String text) {
        JCheckBox box = new JCheckBox(text);
        box.setFont(Constants.FONT_14);
        return box;
    }

    /**
     * Liest die gespeicherten Werte; GETEIN liefert "Tage$?True|False".
     */
    @Override
    public void initParams() {
        // The regex splits on the literal two-character separator "$?", so "45$?True" gives {"45",
        // "True"}: the spinner shows 45 and the first box is checked.
        String[] einstData = DBHandler.getETData().split("\\$\\?");
        if (einstData[0].matches("\\d+")) {
            tageSpinner.setValue(Integer.valueOf(einstData[0]));
        }
        // A missing second part, or any value other than exactly "True" (such as "true"), leaves
        // the box unchecked; the boxes below follow the same rule.
        alleBox.setSelected(einstData.length > 1 && einstData[1].equals("True"));
        fallBox.setSelected(DBHandler.getFLData().equals("True"));
        delBox.setSelected(DBHandler.getDelBoxValue().equals("True"));
        terBox.setSelected(DBHandler.getterBoxValue().equals("True"));
        altBox.setSelected(DBHandler.getaltRecallBoxValue().equals("True"));
    }

    @Override
    public void saveSettings() {
        // The spinner value prints as plain digits, so the day count and the flag are stored as
        // the pair that initParams splits again.
        DBHandler.saveEinDaten(tageSpinner.getValue().toString(), alleBox.isSelected() ? "True" : "False");
        DBHandler.saveFallDaten(fallBox.isSelected() ? "True" : "False");
        DBHandler.saveDelBoxValue(delBox.isSelected() ? "True" : "False");
        DBHandler.saveterBoxValue(terBox.isSelected() ? "True" : "False");
        DBHandler.savealtRecallBoxValue(altBox.isSelected() ? "True" : "False");
    }
}
