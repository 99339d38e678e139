/*
 * Shows today's appointments: a red heading with the current date sits above the overview table's
 * scroll pane, both inside a shared static mainPanel. The date uses the German day.month.year
 * pattern, with two-digit day and month and a four-digit year. getSelectedPatientIds reads the
 * all-patients table model instead, collecting column 3 of every row whose column 0 holds Boolean
 * true.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.table.OverviewTable;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RecallTerminPanel extends JPanel {

    /**
     * Static, so each new instance replaces the panel that other classes see.
     */
    public static JPanel mainPanel;
    JLabel mainLabel;
    EVAClientInterface evaClient;
    OverviewTable rt ;
    
    public RecallTerminPanel() {
        setBackground(Color.WHITE);
        this.evaClient = evaClient; 
        initComponents();
    }   
    
    private void initComponents(){
        setLayout(new JideBorderLayout());
        
        mainPanel = new JPanel(new JideBorderLayout());
        mainPanel.setBackground(Color.WHITE);        
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        Date date = new Date();    
        mainLabel = new JLabel("Heutige Termine, Datum - " + df.format(date));
        mainLabel.setFont(Constants.FONT_14);
        mainLabel.setForeground(Constants.ABAROT);
        
        // The table instance is kept in rt, while the scroll pane added below is read from
        // OverviewTable's static field.
        rt = new OverviewTable();
        
        mainPanel.add(mainLabel, BorderLayout.PAGE_START);
        mainPanel.add(OverviewTable.scroll, BorderLayout.CENTER);
        
        add(mainPanel, JideBorderLayout.CENTER);
    }
    
    public List<String> getSelectedPatientIds() {

        List<String> patientId = new ArrayList<String>();

        // Returns an empty list when the model has no rows or no row is ticked.
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {

            Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);

            // The instanceof test skips null or non-Boolean cells, and equals(true) autoboxes, so
            // only TRUE matches.
            if (value instanceof Boolean && value.equals(true)) {

                // The cast throws ClassCastException if column 3 holds anything other than a
                // String or null.
                patientId.add((String) AllPatientsTable.getTableModel().getValueAt(i, 3));
        }
    }
        return patientId;
    
}
}
