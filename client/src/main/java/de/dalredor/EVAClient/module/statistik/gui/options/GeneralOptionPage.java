/*
 * Shows a checkbox for whether charts are created automatically and stores that choice in the
 * shared Statistik.generalParams map under "SHOWDIAG", as "J" or "N". initParams reads the stored
 * value and must run before initComponents, because createGeneralPage calls equals on it.
 * saveSettings turns the checkbox state back into "J" or "N" and persists the whole map through
 * DataSourceHandler.
 */
package de.dalredor.EVAClient.module.statistik.gui.options;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class GeneralOptionPage extends OptionPage {

    private JLabel lStatOnStart;
    private String[] itemsStatOnStart;
    private JComboBox cbStatOnStart;

//Allgemeine Einstellungen
    private String diagrammeAusgeben;
    private JCheckBox diagrammeAusgebenCheckBox;

    public GeneralOptionPage(String title, Icon icon) {
        super(title, icon);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        JScrollPane scrollPane = new JScrollPane(createGeneralPage());
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void initParams() {
        super.initParams();

        // A missing SHOWDIAG entry falls back to "N", so diagrammeAusgeben is not null afterwards;
        // createGeneralPage depends on that.
        diagrammeAusgeben = (Statistik.generalParams.get("SHOWDIAG")!=null)? Statistik.generalParams.get("SHOWDIAG"): "N";
    }

    private JPanel createGeneralPage() {
        JPanel generalPanel = new JPanel(new MigLayout());
        lStatOnStart = new JLabel("Angezeigte Statistik beim Start: ");
        itemsStatOnStart = new String[]{"(Keine)", "Leistungs-Statistik", "Medikamenten-Statistik",
            "Heilmittel-Statistik", "Alters-Statistik", "BG-Statistik"
        };
        cbStatOnStart = new ListExComboBox(itemsStatOnStart);
        cbStatOnStart.setRenderer(new CommonComboBoxRenderer());
        cbStatOnStart.setBackground(new Color(210, 230, 255));
        cbStatOnStart.setSelectedItem("Leistungs-Statistik");
        lStatOnStart.setLabelFor(cbStatOnStart);

        // The box is ticked only when the value is exactly "J". Any other value, such as "N" or a
        // lowercase "j", shows it unticked.
        diagrammeAusgebenCheckBox = new JCheckBox("Diagramme bei der Ausgabe automatisch erstellen", diagrammeAusgeben.equals("J"));
        generalPanel.add(diagrammeAusgebenCheckBox);

        return generalPanel;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // The checkbox is null when the page was never built. In that case nothing is written and
        // the stored settings stay unchanged.
        if(diagrammeAusgebenCheckBox != null) {
            String diagrammeAusgebenSelected = diagrammeAusgebenCheckBox.isSelected()? "J" : "N";
            Statistik.generalParams.put("SHOWDIAG", diagrammeAusgebenSelected);
            // The entire generalParams map is saved under the key "LSALLG", not just SHOWDIAG, so
            // any other entries in it are written too.
            DataSourceHandler.saveParams("LSALLG", Statistik.generalParams);
        }
    }
}
