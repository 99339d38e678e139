package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.Color;
import java.awt.Dimension;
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
 * Form panel for the operation section of a cancer-registry report. It collects date, intention,
 * residual status, OPS codes and surgeons, and writes them under ^KRMDATA("KRM", patientID, lfdnr,
 * "OP").
 */
public class ReportDataForm extends JPanel {

    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();
    private ArrayList<JLabel> dimensionLabelsList = new ArrayList<>();
    private String systID;
    private String verlaufID;
    private final JPanel plOperation = new JPanel(new GridBagLayout());
    private final JComboBox cbIntentionOp = new JComboBox();
    private final JComboBox cbLocalResidualstatus = new JComboBox();
    private final JComboBox cbGesResidualstatus = new JComboBox();

    private final JButton addOpsButton = new JButton("Hinzufügen", 
            Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeOpsButton = new JButton("Löschen", 
            Icons.getSmallImageIcon("actions", "edit-delete"));
    
    private final JButton addSurgeonButton = new JButton("Hinzufügen", 
                Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeSurgeonButton = new JButton("Löschen", 
                Icons.getSmallImageIcon("actions", "edit-delete"));

    private final OpsTableModel opsTableModel = new OpsTableModel();
    private final JTable tabOps = new JTable();

    private final SurgeonTableModel surgeonTableModel = new SurgeonTableModel();
    private final JTable tabSurgeon = new JTable();

    private final JLabel lbDateOp = new JLabel("Datum der OP: ");
    private final JLabel lbIntentionOp = new JLabel("Intention: ");
    private final JLabel lbLocalResidualstatus = new JLabel("Lokale Beurteilung Residualstatus: ");
    private final JLabel lbGesResidualstatus = new JLabel("Gesamtbeurteilung Residualstatus: ");
    private final DateField dfDateOp;
    private String opID;
    private JScrollPane opsScrollPane;
    /**
     * Must always equal the number of rows in opsTableModel. saveOperation loops over this count
     * rather than the table, so add and remove must change the two together.
     */
    private int countOps = 0;
    /**
     * Same rule as countOps, for surgeonTableModel rows.
     */
    private int countSurgeon = 0;
    private String tumorID = "";
    private final WeitereKlassifikationTableModel weitereKlassifikationTableModel = new WeitereKlassifikationTableModel();
    private int countWeitereKlassifikationen = 0;
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final HashMap<String, String> existingValues;
    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;
    private Long patientID;

    private void fillPlOperation() {
        int row = 0;
        ComboBoxUtility.getInstance().fillComboBox(cbLocalResidualstatus, getResidualstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbGesResidualstatus, getResidualstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbIntentionOp, getIntention());
        opsScrollPane = new JScrollPane(tabOps);
        opsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        opsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // Column widths come from the current font's width of fixed sample strings, so the tables
        // scale with the font. The first column fits about 8 characters plus padding and the
        // others about 24.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnFourthWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");

        tabOps.setModel(opsTableModel);

        tabOps.getTableHeader().setReorderingAllowed(false);
        tabOps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabOps.setDefaultRenderer(Object.class, new OpsTableCellRenderer());
        tabOps.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabOps.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabOps.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        // Rows are one and a half times the default height, e.g. 16 px becomes 24 px, with the
        // fraction truncated.
        tabOps.setRowHeight((int) (tabOps.getRowHeight() * 1.5));
        tabOps.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabOps.setSelectionForeground(Color.WHITE);

        JPanel buttonOpsPanel = new JPanel(new GridBagLayout());
        buttonOpsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addOpsButton.addActionListener((e) -> {
            String newEntry = OpsDialog.getInstance(evaClient, patientID, tumorID).showDialog("", "");
            addOps(true, newEntry);
        });

        removeOpsButton.addActionListener((e) -> {
            int selectedRow = tabOps.getSelectedRow();

            // No selection gives -1, so the click does nothing and the count is left unchanged.
            if (selectedRow < 0) {

                return;
            }

            removeOps(selectedRow);
            sidebar.revalidateCancerRegistryDataFormFields();
            revalidate();

            // The button is disabled once the last row is gone.
            if (countOps == 0) {
                removeOpsButton.setEnabled(false);
            }

        });

        buttonOpsPanel.add(addOpsButton, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonOpsPanel.add(removeOpsButton, Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // The OPS table only sizes three columns, so only three widths are summed. The surgeon
        // table below adds the fourth.
        int width = columnFirstWidth + columnSecondWidth + columnThirdWidth;

        Misc.setComponentSize(opsScrollPane, new Dimension(width, 150));

        JScrollPane surgeonScrollPane = new JScrollPane(tabSurgeon);
        surgeonScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        surgeonScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabSurgeon.setModel(surgeonTableModel);

        tabSurgeon.getTableHeader().setReorderingAllowed(false);
        tabSurgeon.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSurgeon.setDefaultRenderer(Object.class, new SurgeonTableCellRenderer());
        tabSurgeon.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabSurgeon.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabSurgeon.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        tabSurgeon.getColumnModel().getColumn(3).setPreferredWidth(columnFourthWidth);
        tabSurgeon.setRowHeight((int) (tabSurgeon.getRowHeight() * 1.5));
        tabSurgeon.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabSurgeon.setSelectionForeground(Color.WHITE);
        tabSurgeon.setPreferredScrollableViewportSize(null);

        width = columnFirstWidth + columnSecondWidth + columnThirdWidth + columnFourthWidth;

        JPanel buttonSurgeonPanel = new JPanel(new GridBagLayout());
        buttonSurgeonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addSurgeonButton.addActionListener((e) -> {
        String newEntry = SurgeonDialog.getInstance(evaClient).showDialog("", "");
                    addSurgeon(true, newEntry);
                });

                removeSurgeonButton.addActionListener((e) -> {
                    int selectedRow = tabSurgeon.getSelectedRow();

                    if (selectedRow < 0) {

                        return;
                    }

                    removeSurgeon(selectedRow);

                    if (countSurgeon == 0) {
                        removeSurgeonButton.setEnabled(false);
                    }

                });
                // Pre-incremented from 0, so the surgeon buttons sit in rows 1 and 2 of their own
                // panel.
                buttonSurgeonPanel.add(addSurgeonButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
                buttonSurgeonPanel.add(removeSurgeonButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
                Misc.setComponentSize(surgeonScrollPane, new Dimension(width, 150));

                // If the tables were filled before layout, the first row is selected so that
                // Löschen works at once.
                if (tabOps.getRowCount() > 0) {
                    tabOps.setRowSelectionInterval(0, 0);
                }

                if (tabSurgeon.getRowCount() > 0) {
                    tabSurgeon.setRowSelectionInterval(0, 0);
                }
                

        // The row counter was used by the surgeon button panel and is reset here for the main
        // grid.
        row = 0;
        plOperation.add(lbDateOp, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(dfDateOp, Misc.createGBC(1, row, 2, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plOperation.add(lbIntentionOp, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbIntentionOp, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plOperation.add(lbLocalResidualstatus, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbLocalResidualstatus, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plOperation.add(lbGesResidualstatus, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbGesResidualstatus, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plOperation.add(new JLabel("    "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(new JLabel("<html><b>OPS-Schlüssel<span style='color:red'> *</span></b></html>"), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(buttonOpsPanel, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(opsScrollPane, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plOperation.add(new JLabel("<html><b>Operateur</b></html>"), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(buttonSurgeonPanel, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(surgeonScrollPane, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Date and intention are the required fields. Their labels are listed so the mandatory
        // check and the label sizing can find them.
        obligatedLabelsList.addAll(Arrays.asList(lbIntentionOp, lbDateOp));
        dimensionLabelsList.addAll(Arrays.asList(lbIntentionOp, lbDateOp));
        validateButtonsOperation();
        revalidate();
        repaint();

    }

    /**
     * Takes the stored OP record ID from a string shaped like "...ID:<id>$&...". For example,
     * "A$&ID:abc$&B" gives "abc". The "$&" separator must follow the ID, or substring is given -1
     * and throws. With no stored ID, a new random UUID is made, so every call on an unsaved record
     * gives a different ID.
     */
    private void getOpID() {
        String values = existingValues.get("OP");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            opID = tmp;
        }
        else {
            opID = UUID.randomUUID().toString();
        }

    }

    /**
     * Same parsing as getOpID, using the "SYST" entry.
     */
    private void getSystID() {
        String values = existingValues.get("SYST");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            systID = tmp;

        }
        else {
            systID = UUID.randomUUID().toString();
        }

    }

    /**
     * Same parsing as getOpID, using the "Verlauf" entry.
     */
    private void getVerlaufID() {
        String values = existingValues.get("Verlauf");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            verlaufID = tmp;

        }
        else {
            verlaufID = UUID.randomUUID().toString();
        }

    }

    /**
     * Writes the whole operation node for one report number. Returns false only when a database
     * write fails. An empty date counts as "nothing to save" and returns true.
     */
    public boolean saveOperation(String lfdnr) {
        // The ID is resolved first because it is written into the node further down.
        getOpID();
        Globals opGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP"});

        String allInserted = checkObligatedFieldsOperation();
        Global missingFields = new Global(new String[]{"missing fields"});
        // The flag is "X" when the mandatory check reports missing fields, and empty otherwise.
        // The list itself is stored next to it.
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        opGlobal.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        opGlobal.addGlobal(missingFieldsList);

        // With no date nothing is written at all, not even the missing-fields flags. The existing
        // node is not deleted either.
        if (dfDateOp.getDate() == null || dfDateOp.getDate().isEmpty()) {

            String message = "Es gibt keine Daten für Operation.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.FINEST, message);
            return true;
        }

        Global id = new Global(new String[]{"ID"});
        id.setValue(opID);
        opGlobal.addGlobal(id);

        if (dfDateOp.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfDateOp.getDateObdsFromGerman());
            opGlobal.addGlobal(datum);
        }

        Global locResStatus = new Global(new String[]{"Lokaler Residualstatus"});
        // Combo entries look like "<code>: <text>", and only the code before ": " is stored. For
        // example, "A: text" stores "A". An entry with a colon but no following space makes
        // indexOf return -1, and substring then throws. Entries without a colon are not stored.
        tmp = cbLocalResidualstatus.getSelectedItem().toString();

        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            locResStatus.setValue(tmp);
            opGlobal.addGlobal(locResStatus);
        }

        Global gesResStatus = new Global(new String[]{"Gesamtbeurteilung Residualstatus"});
        tmp = cbGesResidualstatus.getSelectedItem().toString();

        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            gesResStatus.setValue(tmp);
            opGlobal.addGlobal(gesResStatus);
        }

        Global intention = new Global(new String[]{"Intention"});
        tmp = cbIntentionOp.getSelectedItem().toString();

        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            intention.setValue(tmp);
            opGlobal.addGlobal(intention);
        }

        // The entire OP subtree, including old OPS and Operateur children, is deleted before the
        // new values are written. This way, removed rows do not survive. The children must
        // therefore be written after this step, never before.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), opGlobal);
        }
        catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        // Each OPS row goes under a 1-based subscript, so rows 0..n-1 are stored as 1..n. A
        // failure stops the loop and returns false. Rows already written stay, and the parent node
        // has already been replaced.
        if (countOps > 0) {
            for (int i = 0; i < countOps; i++) {
                Globals opsGlobal = new Globals("KRMDATA",
                        new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP", "OPS", String.valueOf(i + 1)});
                // Converts the view row index to the model index, in case the table order differs
                // from the model.
                int selectedRowModel = tabOps.convertRowIndexToModel(i);
                OpsModel model = (OpsModel) tabOps.getModel().getValueAt(selectedRowModel, 0);
                Global icdcode = new Global(new String[]{"OPS-Schluessel"});
                tmp = model.getOps();
                icdcode.setValue(tmp);
                opsGlobal.addGlobal(icdcode);
                Global versionGlobal = new Global(new String[]{"Version"});
                versionGlobal.setValue(model.getVersion());
                opsGlobal.addGlobal(versionGlobal);

                try {
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), opsGlobal);
                }
                catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }

            }
        }
        // Surgeons use the same 1-based layout and the same partial-failure behaviour as the OPS
        // rows above.
        if (countSurgeon > 0) {
                for (int i = 0; i < countSurgeon; i++) {
                    Globals surgeonGlobal = new Globals("KRMDATA",
                            new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP", "Operateur", String.valueOf(i + 1)});
                    int selectedRowModel = tabSurgeon.convertRowIndexToModel(i);
                    SurgeonModel model = (SurgeonModel) tabSurgeon.getModel().getValueAt(selectedRowModel, 0);
                    Global icdcode = new Global(new String[]{"Name"});
                    icdcode.setValue(model.getName());
                    surgeonGlobal.addGlobal(icdcode);
                    Global versionGlobal = new Global(new String[]{"Vorname"});
                    versionGlobal.setValue(model.getFirstname());
                    surgeonGlobal.addGlobal(versionGlobal);
                    Global mainGlobal = new Global(new String[]{"Hauptoperateur"});
                    mainGlobal.setValue(model.getMainSurgeon());
                    surgeonGlobal.addGlobal(mainGlobal);

                    try {
                        evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), surgeonGlobal);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                        Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                        return false;
                    }

                }
            }

        return true;
    }

    private void removeWeitereKlassifikation(int selectedRow) {
        // The counter is decremented before the row is removed so that it keeps matching the model
        // row count.
        countWeitereKlassifikationen--;
        weitereKlassifikationTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removeOps(int selectedRow) {
        // Keeps countOps equal to the OPS row count that saveOperation relies on.
        countOps--;
        opsTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removeSurgeon(int selectedRow) {
            // Keeps countSurgeon equal to the surgeon row count that saveOperation relies on.
            countSurgeon--;
            surgeonTableModel.removeRow(selectedRow);
            revalidate();
            repaint();
        }
}
