package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Form for report data: radiotherapy entries, therapy studies, syndromes and general contact dates
 * of one patient.
 */
public class ReportDataForm extends JPanel {

    private ArrayList<JLabel> obligatedLabelsList = new ArrayList();
    private ArrayList<JLabel> dimensionLabelsList = new ArrayList();
    
    private final JComboBox cbMeldungEW = new JComboBox();
    
    private final JComboBox cbTherapieStudie = new JComboBox();
    private final JButton addStudieButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeStudieButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final JTable tabTherapyStudy = new JTable();
    private final TherapyStudyTableModel therapyStudyTableModel = new TherapyStudyTableModel();
    private int countStudie = 0;
    
    private final JButton removeSyndromButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final SyndromTableModel syndromTableModel = new SyndromTableModel();
    private int countSyndrom = 0;
    
    private final JLabel lbStellungOP = new JLabel("Stellung zur OP: ");
    private final DateField dfDateSocial;
    private final DateField dfDatePsycho;
    private final DateField dfDateStudy;
    
    // Bestrahlung ========================================
    private final JPanel plRadiotherapy = new JPanel(new GridBagLayout());
    private final JComboBox cbMeldeanlassST = new JComboBox();
    private final JComboBox cbIntention = new JComboBox();
    private final JComboBox cbStellungOP = new JComboBox();
    private final JComboBox cbEndeGrund = new JComboBox();
    private final JLabel lbEndeGrund = new JLabel("Ende Grund: ");
    private final JLabel lbMeldeanlassST = new JLabel("Meldeanlass: ");
    private final JLabel lbIntention = new JLabel("Intention: ");
    private final JButton addRadioTherapyButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeRadioTherapyButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete")); 
    private final JButton editRadioTherapyButton = new JButton("Editieren", Icons.getSmallImageIcon("actions", "document-edit"));
    private final RadioTherapyTableModel radioTherapyTableModel = new RadioTherapyTableModel();
    private final JTable tabRadioTherapy = new JTable();
    private String radioTherapyID;
    private int countRadioTherapy = 0;
    
    private final JLabel lbDiagnose = new JLabel("Diagnose: ");
    private final JLabel lbMeldebegruendung = new JLabel("Meldebegründung: ");
    private final JLabel lbMelderID = new JLabel("Meldung mit Melder-ID von: ");
    private final JLabel lbAnmerkung = new JLabel("Anmerkung: "); 
    private final JLabel lbEigeneLeistung = new JLabel("Eigene Leistung: "); 
    private final JLabel lbZertifizierung = new JLabel("Zertifizierung: ");
    private final JLabel lbMeldepflicht = new JLabel("Einwilligung nicht meldepflichtig: ");
    private final JLabel lbDiagnosedatum = new JLabel("Diagnosedatum: ");
    private final JLabel lbSeitenlokalisation = new JLabel("Seitenlokalisation: ");
    
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    
    private final HashMap<String, String> existingValues;
    protected EVAClientInterface evaClient;
    private Long patientID;
    
    /**
     * Fills the four radiotherapy combo boxes, sets up the radiotherapy table and its buttons, and
     * lays them out in plRadiotherapy.
     */
    private void fillPlRadiotherapy() {
        int row = 0;
        
        // Aktualisiere die ComboBoxen
        ComboBoxUtility.getInstance().fillComboBox(cbIntention, getIntentionST());
        ComboBoxUtility.getInstance().fillComboBox(cbStellungOP, getStellungOP());
        ComboBoxUtility.getInstance().fillComboBox(cbMeldeanlassST, getMeldeanlassST());
        ComboBoxUtility.getInstance().fillComboBox(cbEndeGrund, getEndeGrund());
        
        // Widths are measured from placeholder text in the panel's current font, so they scale
        // with the font size.
        int column1Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int column2Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxx-xx-xx ");
        int column3Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxx ");

        JScrollPane radioTherapyScrollPane = new JScrollPane(tabRadioTherapy);
        radioTherapyScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        radioTherapyScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabRadioTherapy.setModel(radioTherapyTableModel);

        tabRadioTherapy.getTableHeader().setReorderingAllowed(false);
        tabRadioTherapy.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabRadioTherapy.setDefaultRenderer(Object.class, new RadioTherapyTableCellRenderer());

        // The model must have at least 19 columns, otherwise getColumn throws. Column 0 gets the
        // short width, columns 1 and 2 the date width, and all others the wide width.
        tabRadioTherapy.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabRadioTherapy.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabRadioTherapy.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabRadioTherapy.getColumnModel().getColumn(3).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(4).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(5).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(6).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(7).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(8).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(9).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(10).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(11).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(12).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(13).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(14).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(15).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(16).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(17).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(18).setPreferredWidth(column3Width);

        // Example: a default row height of 16 gives 24.
        tabRadioTherapy.setRowHeight((int) (tabRadioTherapy.getRowHeight() * 1.5));
        tabRadioTherapy.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabRadioTherapy.setSelectionForeground(Color.WHITE);
        tabRadioTherapy.setPreferredScrollableViewportSize(null);

        // Preferred width of the scroll pane. Example with widths 60, 80 and 110 px: 60 + 2·80 +
        // 17·110 = 2090 px.
        int width = column1Width
                + 2 * column2Width
                + 17 * column3Width;

        JPanel buttonRadioTherapyPanel = new JPanel(new GridBagLayout());
        buttonRadioTherapyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Listeners are added on every call, so this method must run only once per form, or each
        // click would act several times.
        editRadioTherapyButton.addActionListener(ae -> {
            editRadioTherapy();
        });
        addRadioTherapyButton.addActionListener(ae -> {
            String newEntry = BestrahlungDialog.getInstance(evaClient).showDialog("", "");
            addRadioTherapy(true, newEntry);
        });
        removeRadioTherapyButton.addActionListener(ae -> {
            int selectedRow = tabRadioTherapy.getSelectedRow();
            // A negative index means no row is selected, so there is nothing to remove.
            if (selectedRow < 0) {
                return;
            }
            removeRadioTherapy(selectedRow);
            // Once the last radiotherapy entry is gone, the delete button is disabled.
            if (countRadioTherapy == 0) {
                removeRadioTherapyButton.setEnabled(false);
            }
        });

        buttonRadioTherapyPanel.add(addRadioTherapyButton, util.Misc.createGBC(0, ++row, GridBagConstraints.RELATIVE,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonRadioTherapyPanel.add(editRadioTherapyButton, util.Misc.createGBC(0, ++row, GridBagConstraints.RELATIVE,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonRadioTherapyPanel.add(removeRadioTherapyButton, (util.Misc.createGBC(0, ++row, GridBagConstraints.RELATIVE,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap))));

        util.Misc.setComponentSize(radioTherapyScrollPane, new Dimension(width, 150));
        // Preselects the first row so that edit and delete have a target without a click.
        if (tabRadioTherapy.getRowCount() > 0) {
            tabRadioTherapy.setRowSelectionInterval(0, 0);
        }

        
        // ComboBoxen mit ihren Labels anordnen
        JPanel plCombobox = new JPanel(new GridBagLayout());
        
        row = 0;
        // Each label sits in column 0 and its combo box in column 1 of the same row.
        plCombobox.add(lbMeldeanlassST, 
                util.Misc.createGBC(0, 0, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbMeldeanlassST, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(largeGap, 0, zeroGap, mediumGap)));
        plCombobox.add(lbIntention, util.Misc.createGBC(
                0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbIntention, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plCombobox.add(lbStellungOP, util.Misc.createGBC(
                0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbStellungOP, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plCombobox.add(lbEndeGrund, util.Misc.createGBC(
                0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbEndeGrund, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        
        row = 0;
        // The combo box panel spans three columns above the table; the blank label adds vertical
        // space before the heading.
        plRadiotherapy.add(plCombobox, util.Misc.createGBC(0, row++, 3, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(new JLabel("     "), util.Misc.createGBC(0, row++, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(new JLabel("<html><b>Bestrahlung</b></html>"), util.Misc.createGBC(0, row++, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        // The button panel and the scroll pane share one row, with the buttons on the left.
        plRadiotherapy.add(buttonRadioTherapyPanel, util.Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(radioTherapyScrollPane, util.Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        
        // Both lists are appended to on every call, so repeated calls add the labels again.
        obligatedLabelsList.addAll(Arrays.asList(lbMeldeanlassST,
                lbIntention, lbStellungOP));
        dimensionLabelsList.addAll(Arrays.asList(lbDiagnose, lbMeldebegruendung,
                lbMelderID, lbAnmerkung, lbEigeneLeistung, lbZertifizierung,
                lbMeldepflicht, lbDiagnosedatum,
                lbSeitenlokalisation));
        validateButtonsRadiotherapy();
        revalidate();
        repaint();
    }
    
    private void getRadioTherapyID() {
        String values = existingValues.get("ST");
        if (values == null || values.isEmpty()
                || !values.contains("ID:")) {
            radioTherapyID = UUID.randomUUID().toString();
        } else {
            // Takes the text after the first "ID:" up to the next "$&". Example: "A$&ID:abc$&B"
            // gives "abc". Without "ID:" in the "ST" value, a fresh random UUID is used.
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            radioTherapyID = tmp;
        }
    }
  
    public boolean saveModulGeneral(String lfdnr) {
        // Subscripts are "KRM", patient ID, lfdnr and "ModuleAllgemein"; the kill below uses the
        // same path, so the two must be kept in step.
        Globals generalGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModuleAllgemein"});
        
        // Only dates that are set are written, converted from the German format; an empty date
        // field leaves its subscript absent.
        if (dfDateSocial.getDate() != null) {
            Global socialDate = new Global(new String[]{"Sozialdienstkontakt"});
            socialDate.setValue(dfDateSocial.getDateObdsFromGerman());
            generalGlobal.addGlobal(socialDate);
        }
        if (dfDatePsycho.getDate() != null) {
            Global psychoDate = new Global(new String[]{"Psychoonkologiekontakt"});
            psychoDate.setValue(dfDatePsycho.getDateObdsFromGerman());
            generalGlobal.addGlobal(psychoDate);
        }
        if (dfDateStudy.getDate() != null) {
            Global studyDate = new Global(new String[]{"Studienteilnahme"});
            studyDate.setValue(dfDateStudy.getDateObdsFromGerman());
            generalGlobal.addGlobal(studyDate);
        }
        
        // The stored node is deleted before writing, so a date cleared in the form does not
        // survive from an earlier save. If the delete succeeds and the write fails, the node stays
        // deleted and false is returned.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModuleAllgemein"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), generalGlobal);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    private void validateButtonsDKKR() {
        // Studien Button
        String tmp = cbTherapieStudie.getSelectedItem().toString();
        if (tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
        }
        if ("J".equals(tmp)) {
            addStudieButton.setEnabled(true);
        } else {
            addStudieButton.setEnabled(false);
        }
        // Studien Löschen
        if (countStudie > 0) {
            removeStudieButton.setEnabled(true);
        } else {
            removeStudieButton.setEnabled(false);
        }
        // Syndrom Löschen
        if (countSyndrom > 0) {
            removeSyndromButton.setEnabled(true);
        } else {
            removeSyndromButton.setEnabled(false);
        }
    }
    
    private String[] getAustauschDKKR() {
        // Index 0 is the utility's initial entry; the bracketed number is the code of each choice.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "Patientin/Patient/Eltern/Sorgeberechtige wurde/n informiert und hat/haben widersprochen [1]";
        array[2] = "Patientin/Patient/Eltern/Sorgeberechtige wurde/n informiert und hat/haben nicht widersprochen [2]";
        array[3] = "Die Informierung unterblieb [9]";
        return array;
    }
    
    private String[] getMeldungDKKR() {
        // Index 0 is the utility's initial entry; the number in brackets at the end of each text
        // is its code.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "EW liegt von/vom Sorgeberechtigten vor [1]";
        array[2] = "EW wurde verweigert [2]";
        array[3] = "EW wird bald nachgereicht [3]";
        array[4] = "EW liegt vom Patienten selbst vor [5]";
        return array;
    }
    
    private void addStudie(boolean resetFocus, String values) {
        if (values != null && !values.isEmpty()) {
            countStudie++;
            // The trailing space keeps the last field present even when it is empty, because
            // String.split drops trailing empty strings. Example with countStudie 1 and values
            // "A$&B$&": "1||A$&B$& " becomes "1$&A$&B$& " and splits into "1", "A", "B", " ",
            // which is four fields.
            String tmp = countStudie + "||" + values + " ";
            // Any "||" inside values also becomes a field separator, so values may separate their
            // fields with either "||" or "$&".
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");
            // A row is added only when the counter and the values make exactly four fields; the
            // same model object fills all three columns.
            if (entry.length == 4) {
                TherapyStudyModel model;
                model = new TherapyStudyModel(entry);
                therapyStudyTableModel.addRow(new Object[]{model, model, model});
            }
        }
        // Focus goes back to cbMeldungEW only when the caller asks for it.
        if (resetFocus) {
            cbMeldungEW.requestFocusInWindow();
        }
        validateButtonsDKKR();
        revalidate();
        repaint();
    }
    
    private void removeStudie(Integer number) {
        // Decremented together with the row removal so that validateButtonsDKKR sees the current
        // number of studies.
        countStudie--;
        therapyStudyTableModel.removeRow(number);
        revalidate();
        repaint();
    }
    
    private void addSyndrom(boolean resetFocus, String value) {
        if (value != null && !value.isEmpty()) {
            countSyndrom++;
            // Same scheme as addStudie, with three fields. Example with countSyndrom 2 and value
            // "X$&": "2$&X$& " splits into "2", "X", " ".
            String tmp = countSyndrom + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");
            if (entry.length == 3) {
                SyndromModel model;
                model = new SyndromModel(entry);
                syndromTableModel.addRow(new Object[]{model, model});
            }
        }
        if (resetFocus) {
            cbMeldungEW.requestFocusInWindow();
        }
        validateButtonsDKKR();
    }
    
    private void removeSyndrom(Integer number) {
        // Kept equal to the syndrome table's row count, which validateButtonsDKKR relies on.
        countSyndrom--;
        syndromTableModel.removeRow(number);
        revalidate();
        repaint();
    }
     
    private void removeAllStudies() {
        addStudieButton.setEnabled(false);
        int count = tabTherapyStudy.getRowCount();
        if (count > 0) {
            // Removes from the last row to the first so that the indices of the rows still to be
            // removed do not shift.
            for (int i = count - 1; i >= 0; i--) {
                removeStudie(i);
            }
        }
    }

}
