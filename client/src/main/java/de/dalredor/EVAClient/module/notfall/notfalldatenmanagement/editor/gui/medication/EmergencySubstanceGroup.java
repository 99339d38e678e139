/*
 * Non-modal window holding a table of active substances for one medication entry, one row per
 * substance with three text columns. Rows come from load, which clears the table and reads a
 * counted list from MGlobal, or from the add button, which runs EmergencySubstanceDialog and
 * appends its result. save and checkConstraints walk the same table model by row index, and both
 * use cell to turn null and padded values into plain text.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.medication;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Klasse EmergencySubstanceGroup
 * Fenster mit den Wirkstoffen (W) eines Medikationseintrags: Wirkstoff (w), Wirkstärke Freitext (s),
 * Wirkstärke (gwe).
 */
public final class EmergencySubstanceGroup extends JDialog {

    private static final long serialVersionUID = 1L;
    private final Frame owner;
    private final EVAClientInterface evaClient;
    /**
     * The column order (substance, strength free text, strength) matches the list from
     * EmergencySubstanceDialog and the indices used with cell.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[][]{},
            new String[]{"Wirkstoff", "Wirkstärke (Freitext)", "Wirkstärke"});
    private final JTable tbSubstances = new JTable(model);

    public EmergencySubstanceGroup(Frame owner, EVAClientInterface evaClient) {
        super(owner, "Wirkstoffe", false);
        this.owner = owner;
        this.evaClient = evaClient;
        JButton bAdd = new JButton("Hinzufügen");
        JButton bRemove = new JButton("Entfernen");
        JButton bClose = new JButton("Schließen");
        bAdd.addActionListener(e -> openSubstanceDialog());
        bRemove.addActionListener(e -> {
            if (tbSubstances.getSelectedRow() >= 0) {
                // The selected view row is converted to a model index before removal. With nothing
                // selected the click is ignored.
                model.removeRow(tbSubstances.convertRowIndexToModel(tbSubstances.getSelectedRow()));
            }
        });
        // Close only hides the window, so the rows remain available for save.
        bClose.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(bAdd);
        buttons.add(bRemove);
        buttons.add(bClose);
        getContentPane().add(new JScrollPane(tbSubstances), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(520, 260);
    }

    public JTable getSubstances() {
        return tbSubstances;
    }

    public JTable getTable() {
        return tbSubstances;
    }

    public void removeAllEntries() {
        model.setRowCount(0);
    }

    /**
     * Öffnet den Dialog für einen neuen Wirkstoff und übernimmt ihn in die Tabelle.
     */
    public void openSubstanceDialog() {
        // Blocks until the modal dialog closes. A null result, from a cancel or a blank substance,
        // adds no row.
        ArrayList<String> data = new EmergencySubstanceDialog(owner, evaClient).getData();
        if (data != null) {
            model.addRow(data.toArray());
        }
    }

    private String cell(int row, int column) {
        Object value = model.getValueAt(row, column);
        // Null becomes "" and text is trimmed, so cells holding only whitespace count as empty in
        // save and measure zero in the length checks.
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Je Zeile mit Wirkstoff ein Element W; die leeren Attribute entfallen.
     */
    public String save() {
        StringBuilder xmlTag = new StringBuilder();
        for (int row = 0; row < model.getRowCount(); row++) {
            // A row without a substance is skipped entirely, even if its strengths are filled.
            if (!cell(row, 0).isEmpty()) {
                // Attribute values are delimited by apostrophes, so any apostrophe left after
                // escapeXmlText becomes &apos;. A row with a substance and free text but no
                // strength yields a W element with only w and s.
                xmlTag.append("<ns2:W w='").append(EmergencyMedicationMedicine.escapeXmlText(cell(row, 0)).replace("'", "&apos;")).append("'");
                if (!cell(row, 1).isEmpty()) {
                    xmlTag.append(" s='").append(EmergencyMedicationMedicine.escapeXmlText(cell(row, 1)).replace("'", "&apos;")).append("'");
                }
                if (!cell(row, 2).isEmpty()) {
                    xmlTag.append(" gwe='").append(EmergencyMedicationMedicine.escapeXmlText(cell(row, 2)).replace("'", "&apos;")).append("'");
                }
                xmlTag.append("/>");
            }
        }
        return xmlTag.toString();
    }

    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        for (int row = 0; row < model.getRowCount(); row++) {
            // Rows are numbered from 1, so the second row's substance check goes under context
            // plus the WIRKE value, then "_2", then the WIRK value.
            String prefix = context + EmergencyConstraintKey.WIRKE.value() + "_" + (row + 1);
            // The limits are 80 characters for the substance and 15 for each strength, measured on
            // the trimmed text.
            constraintsCollector.put(prefix + EmergencyConstraintKey.WIRK.value(), cell(row, 0).length() <= 80);
            constraintsCollector.put(prefix + EmergencyConstraintKey.WIRKSTTEXT.value(), cell(row, 1).length() <= 15);
            constraintsCollector.put(prefix + EmergencyConstraintKey.WIRKST.value(), cell(row, 2).length() <= 15);
        }
    }

    /**
     * @param key Schluesselpraefix des Medikationseintrags, z.B. "MEDICAL_ENTRY",3
     */
    public void load(MGlobal mGlobal, String key) {
        // Clears the table first, so even a null mGlobal leaves an empty table rather than the
        // previous entry's rows.
        removeAllEntries();
        if (mGlobal == null) {
            return;
        }
        String count = mGlobal.restore(MessageFormat.format("{0},\"{1}\",\"{2}\"", key, "WIRKSTOFFE", "ANZAHL"));
        // A missing or empty count means no rows. A non-numeric count makes parseInt throw
        // NumberFormatException.
        int number = count == null || count.isEmpty() ? 0 : Integer.parseInt(count);
        for (int i = 1; i <= number; i++) {
            // For example, key "MEDICAL_ENTRY",3 with i = 1 gives the prefix
            // "MEDICAL_ENTRY",3,"WIRKSTOFFE",1, and the field name is appended to it.
            String prefix = MessageFormat.format("{0},\"{1}\",{2},", key, "WIRKSTOFFE", i);
            String substance = mGlobal.restore(prefix + "\"WIRKSTOFF\"");
            String strengthText = mGlobal.restore(prefix + "\"FREITEXT_WIRKSTAERKE\"");
            String strength = mGlobal.restore(prefix + "\"WIRKSTAERKE\"");
            model.addRow(new Object[]{substance == null ? "" : substance, strengthText == null ? "" : strengthText,
                    strength == null ? "" : strength});
        }
    }
}
