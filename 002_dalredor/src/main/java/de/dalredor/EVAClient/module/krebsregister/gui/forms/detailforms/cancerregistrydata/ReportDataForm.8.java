package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class ReportDataForm extends JPanel {

//-- Swing --
    private final JComboBox cbMeldungEW = new JComboBox();                  // Meldungsdaten - Einwilligung
    private final JComboBox cbMeldungAustausch = new JComboBox();           // Meldungsdaten - Datenaustausch
    private final JComboBox cbTherapieStudie = new JComboBox();             // Meldungsdaten - Therapiestudie
    private final JButton addSideEffectsButton = 
                new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeSideEffectsButton = 
                new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final ButtonGroup bgSideEffectSchwGrad = new ButtonGroup();     // Optionbuttons
    private final JLabel lbSchweregrad = new JLabel("Schweregrad: ");
    private final JLabel lbNebenwirkungen = new JLabel("<html><b>Nebenwirkungen</html>");     
    private final JTable tabSideEffects = new JTable();                     // Tabelle
    /**
     * These counters drive the enabled state of the matching remove buttons.
     */
    private int countSideEffects = 0;
    private final JPanel plDistantMetastases = new JPanel(new GridBagLayout());
    private final JButton addDistantMetastasesButton =
            new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeDistantMetastasesButton =
            new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));             
    private final DistantMetastasesTableModel distantMetastasesTableModel = new DistantMetastasesTableModel();
    private final JTable tabDistantMetastases = new JTable();
    private int countDistantMetastases = 0;
    private final JPanel plPredictions = new JPanel(new GridBagLayout());
    private final JButton addPredictionsButton =
            new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removePredictionsButton =
            new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));             
    private final PredictionsTableModel predictionsTableModel = new PredictionsTableModel();
    private final JTable tabPredictions = new JTable();
    private int countPredictions = 0;
    private final JPanel plGenetic = new JPanel(new GridBagLayout());
    private final JButton addGeneticButton =
            new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeGeneticButton =
            new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));             
    private final GeneticTableModel geneticTableModel = new GeneticTableModel();
    private final JTable tabGenetic = new JTable();
    private int countGenetic = 0;
//-- other --
    private final int zeroGap = de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    protected EVAClientInterface evaClient;    

    /**
     * Erzeugt Panel: Formular "Fernmetastasen"
     */    
    private void fillPlDistantMetastases() {
        int line = 0;  
        // Column widths come from sample strings in the panel's font, so they scale with the font
        // size. The date pattern sizes the date column.
        int width1 = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int width2 = getFontMetrics(getFont()).stringWidth(" xx.xx.xxxx ");
        int width3 = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        JScrollPane scrollPane = new JScrollPane(tabDistantMetastases);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        tabDistantMetastases.setModel(distantMetastasesTableModel);
        // Reordering is disabled because the widths and renderer are set by column index and rely
        // on the view order matching the model.
        tabDistantMetastases.getTableHeader().setReorderingAllowed(false);
        // Single selection matches the remove button, which deletes only getSelectedRow().
        tabDistantMetastases.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabDistantMetastases.setDefaultRenderer(Object.class, new DistantMetastasesTableCellRenderer());
        tabDistantMetastases.getColumnModel().getColumn(0).setPreferredWidth(width1);
        tabDistantMetastases.getColumnModel().getColumn(1).setPreferredWidth(width2);
        tabDistantMetastases.getColumnModel().getColumn(3).setPreferredWidth(width3);
        // The cast truncates: a base height of 16 gives 24, and 17 gives 25.
        tabDistantMetastases.setRowHeight((int)(tabDistantMetastases.getRowHeight()*1.5));
        tabDistantMetastases.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabDistantMetastases.setSelectionForeground(Color.WHITE);
        tabDistantMetastases.setPreferredScrollableViewportSize(null);
        // This sums columns 0, 1 and 3 only. Column 2 gets no preferred width and is not counted.
        int width = width1 + width2 + width3;
//
        final JPanel plButtonsDistantMetastases = new JPanel(new GridBagLayout());
        plButtonsDistantMetastases.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // This adds a listener on every call, so the fill method must run only once per form, or
        // each click would open the dialog several times.
        addDistantMetastasesButton.addActionListener(e -> {
            String value = FernmetastasenDialog.getInstance(evaClient).showDialog("","");
            addDistantMetastases(value);
        });  
        removeDistantMetastasesButton.addActionListener(e -> {
            int row = tabDistantMetastases.getSelectedRow();  
            // A row of -1 means nothing is selected, so the click does nothing.
            if (row < 0) {
                return;
            }
            removeDistantMetastases(row);  
            // The remove button is disabled when the last row is removed and is enabled again by
            // validateButtonsDistantMetastases.
            if (countDistantMetastases == 0) {
                removeDistantMetastasesButton.setEnabled(false);
            }
        });        
        // The two buttons take rows 1 and 2 of their own panel. The same counter then goes on in
        // the outer panel, where GridBagLayout gives the unused rows 1 and 2 no height.
        plButtonsDistantMetastases.add(addDistantMetastasesButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        plButtonsDistantMetastases.add(removeDistantMetastasesButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        util.Misc.setComponentSize(scrollPane, new Dimension(width, 150));        
        // Only called with rows present, because setRowSelectionInterval(0, 0) throws on an empty
        // table.
        if (tabDistantMetastases.getRowCount() > 0) {
            tabDistantMetastases.setRowSelectionInterval(0, 0);
        }
//
        plDistantMetastases.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plDistantMetastases.add(new JLabel("<html><b>Fernmetastasen</b></html>"), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plDistantMetastases.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plDistantMetastases.add(plButtonsDistantMetastases, 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));        
        // The table shares the button panel's row, one column to the right, so the buttons sit
        // beside it.
        plDistantMetastases.add(scrollPane, 
                util.Misc.createGBC(1,line,-1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Sets the remove button's initial state from the current entry count.
        validateButtonsDistantMetastases();
        revalidate();
        repaint();
    }
    
    /**
     * Erzeugt Panel: Formular "Frühere Tumorerkrankungen"
     */    
    private void fillPlPredictions() {
        int line = 0;  
        // Same sizing as the distant metastases table: columns 0, 1 and 3, summed into width.
        int width1 = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int width2 = getFontMetrics(getFont()).stringWidth(" xx.xx.xxxx ");
        int width3 = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        JScrollPane scrollPane = new JScrollPane(tabPredictions);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        tabPredictions.setModel(predictionsTableModel);
        tabPredictions.getTableHeader().setReorderingAllowed(false);
        tabPredictions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabPredictions.setDefaultRenderer(Object.class, new PredictionsTableCellRenderer());
        tabPredictions.getColumnModel().getColumn(0).setPreferredWidth(width1);
        tabPredictions.getColumnModel().getColumn(1).setPreferredWidth(width2);
        tabPredictions.getColumnModel().getColumn(3).setPreferredWidth(width3);
        tabPredictions.setRowHeight((int)(tabPredictions.getRowHeight()*1.5));
        tabPredictions.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabPredictions.setSelectionForeground(Color.WHITE);
        tabPredictions.setPreferredScrollableViewportSize(null);
        int width = width1 + width2 + width3;
//
        final JPanel plButtonsPredictions = new JPanel(new GridBagLayout());
        plButtonsPredictions.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        addPredictionsButton.addActionListener(e -> {
            String value = PredictionsDialog.getInstance(evaClient).showDialog("","");
            addPredictions(value);
        });  
        // Same remove rule as for distant metastases: no selection means no action, and an empty
        // table disables the button.
        removePredictionsButton.addActionListener(e -> {
            int row = tabPredictions.getSelectedRow();  
            if (row < 0) {
                return;
            }
            removePredictions(row);  
            if (countPredictions == 0) {
                removePredictionsButton.setEnabled(false);
            }
        });        
        plButtonsPredictions.add(addPredictionsButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        plButtonsPredictions.add(removePredictionsButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        util.Misc.setComponentSize(scrollPane, new Dimension(width, 150));        
        if (tabPredictions.getRowCount() > 0) {
            tabPredictions.setRowSelectionInterval(0, 0);
        }
//
        plPredictions.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(new JLabel("<html><b>Frühere Tumorerkrankungen</b></html>"), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(plButtonsPredictions, 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));        
        plPredictions.add(scrollPane, 
                util.Misc.createGBC(1,line,-1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        validateButtonsPredictions();

        revalidate();
        repaint();
    }
    
    /**
     * Erzeugt Panel: Formular "Genetik"
     */    
    private void fillPlGenetic() {
        int line = 0;  
        int width1 = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int width2 = getFontMetrics(getFont()).stringWidth(" xx.xx.xxxx ");
        int width3 = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        JScrollPane scrollPane = new JScrollPane(tabGenetic);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        tabGenetic.setModel(geneticTableModel);
        tabGenetic.getTableHeader().setReorderingAllowed(false);
        tabGenetic.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabGenetic.setDefaultRenderer(Object.class, new GeneticTableCellRenderer());
        tabGenetic.getColumnModel().getColumn(0).setPreferredWidth(width1);
        tabGenetic.getColumnModel().getColumn(1).setPreferredWidth(width2);
        // Here columns 2 to 5 all take the wide sample width, so the total below is width1 +
        // width2 + 4 × width3.
        tabGenetic.getColumnModel().getColumn(2).setPreferredWidth(width3);
        tabGenetic.getColumnModel().getColumn(3).setPreferredWidth(width3);
        tabGenetic.getColumnModel().getColumn(4).setPreferredWidth(width3);
        tabGenetic.getColumnModel().getColumn(5).setPreferredWidth(width3);
        tabGenetic.setRowHeight((int)(tabGenetic.getRowHeight()*1.5));
        tabGenetic.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabGenetic.setSelectionForeground(Color.WHITE);
        tabGenetic.setPreferredScrollableViewportSize(null);
        // Unlike the other two tables, every sized column is counted here.
        int width = width1 + width2 + 4*width3;
//
        final JPanel plButtonsGenetic = new JPanel(new GridBagLayout());
        plButtonsGenetic.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        addGeneticButton.addActionListener(e -> {
            String value = GenetikDialog.getInstance(evaClient).showDialog("","");
            addGenetic(value);
        });  
        // Same remove rule as for distant metastases: no selection means no action, and an empty
        // table disables the button.
        removeGeneticButton.addActionListener(e -> {
            int row = tabGenetic.getSelectedRow();  
            if (row < 0) {
                return;
            }
            removeGenetic(row);  
            if (countGenetic == 0) {
                removeGeneticButton.setEnabled(false);
            }
        });        
        plButtonsGenetic.add(addGeneticButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        plButtonsGenetic.add(removeGeneticButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        util.Misc.setComponentSize(scrollPane, new Dimension(width, 150));        
        if (tabGenetic.getRowCount() > 0) {
            tabGenetic.setRowSelectionInterval(0, 0);
        }
//
        plGenetic.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(new JLabel("<html><b>Genetische Variante</b></html>"), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(plButtonsGenetic, 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));        
        plGenetic.add(scrollPane, 
                util.Misc.createGBC(1,line,-1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        validateButtonsGenetic();
        revalidate();
        repaint();
    }
    
    /**
     * Überprüft, ob Daten in der anelegten Komponente vorhanden sind
     * Button Löschen grau darstellen, wenn keine vorhanden sind
     */
    private void validateButtonsSideEffect() {
        // Überprüft, ob Daten in der anelegten Komponente vorhanden sind
        if (countSideEffects > 0) {
            // Enabled only while at least one side effect exists.
            removeSideEffectsButton.setEnabled(true);
        } else {
            removeSideEffectsButton.setEnabled(false);
        }
    }
    
    /**
     * Überprüft, ob Art der Dokumentation Schweregrad ist 
     * Wenn ja, werden angelegte Nebenwirkungen gelöscht.
     */
    private void validateKindOfSideEffect() 
    {
        if (bgSideEffectSchwGrad.getSelection() != null)
        {
            // Bei Schweregrad-Dokumentation keine Nebenwirkungen
            if ("1".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()) ||
                "2".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()) ||
                "K".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()) ||
                "U".equals(bgSideEffectSchwGrad.getSelection().getActionCommand())) 
            {
                addSideEffectsButton.setEnabled(false);
                removeSideEffectsButton.setEnabled(false);
                // The red star moves to whichever of the two labels is currently required.
                lbSchweregrad.setText("<html>Schweregrad <span style='color:red'><b>*</b></span> :</html>");
                lbNebenwirkungen.setText("<html><b>Nebenwirkungen</html>");
                if (countSideEffects > 0)
                {
                    String details = "Die Art der Dokumentation wurde auf Schweregrad geändert. \r\n "
                               + "Es werden alle Einträge zu den Nebenwirkungen gelöscht.";
                    // The dialog is shown before the removal, so the user sees the message while
                    // the entries are still listed.
                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1, "ST", "", details);
                    removeAllSideEffect();
                }
            }
            else 
            {
                addSideEffectsButton.setEnabled(true);
                lbSchweregrad.setText("Schweregrad: ");
                lbNebenwirkungen.setText("<html><b>Nebenwirkungen  <span style='color:red'><b>*</b></span></html>");  
                // The remove button is enabled here from the table's row count, not from
                // countSideEffects.
                if (tabSideEffects.getRowCount() > 0)
                {
                   removeSideEffectsButton.setEnabled(true); 
                }
            }
        }
        else 
        {
            // With no option chosen nothing may be added. The remove button keeps whatever state
            // it had.
            addSideEffectsButton.setEnabled(false);
        }
    }       
    /**
     * Bestehende Eintäge Meldungsdaten anzeigen
     * @param values        Daten Meldungsdaten
     */
    private void fillExistingValuesDKKR(String values) {
        int pos, end;
        String[] tmpVal;
        String tmp;
        // A null or empty string leaves every combo box and list unchanged, and skips the
        // revalidate and repaint.
        if (values != null && !values.isEmpty()) {
//-- Einwilligung --       
            if (values.contains("Einwilligung:")) {
                pos = values.indexOf("Einwilligung:");
                tmp = values.substring(pos);
                // Each field must be closed by "$&", the last one included; without it end is -1
                // and substring throws StringIndexOutOfBoundsException.
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                // Only the cut-out segment is touched, so removing the key cannot affect the other
                // fields in values.
                tmp = tmp.replace("Einwilligung:","");
                cbMeldungEW.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldungDKKR(), tmp.trim()));  
            }
//-- Datenaustausch DKKR --  
            if (values.contains("Datenaustausch DKKR:")) {
                pos = values.indexOf("Datenaustausch DKKR:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Datenaustausch DKKR:","");
                cbMeldungAustausch.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getAustauschDKKR(), tmp.trim()));  
            }
//-- Therapiestudiepatient --  
            if (values.contains("Therapiestudiepatient:")) {
                pos = values.indexOf("Therapiestudiepatient:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Therapiestudiepatient:","");
                cbTherapieStudie.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim()));  
            }
//-- Therapiestudie --  
            if (values.contains("Therapiestudie:")) {
                // The colon keeps this key apart from "Therapiestudiepatient:", which contains
                // "Therapiestudie" followed by "p", so the checks do not match each other's field.
                pos = values.indexOf("Therapiestudie:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Therapiestudie:","");
                // The caret is escaped because split takes a regex and a bare "^" is an anchor.
                // "A^B" gives two entries and "A^" gives one, since trailing empties are dropped.
                // An empty field still gives one empty entry, so addStudie is called once with "".
                tmpVal = tmp.split("\\^");
                for (String tmpVal1 : tmpVal) {
                    addStudie(false, tmpVal1);
                }
            }
//-- Syndrom --  
            if (values.contains("Syndrom:")) {
                pos = values.indexOf("Syndrom:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Syndrom:","");
                // Same split rule as the study list: an empty field still calls addSyndrom once
                // with an empty string.
                tmpVal = tmp.split("\\^");
                for (String tmpVal1 : tmpVal) {
                    addSyndrom(false, tmpVal1);
                }
            }     
            revalidate();
            repaint();
        } 
    }    
}
