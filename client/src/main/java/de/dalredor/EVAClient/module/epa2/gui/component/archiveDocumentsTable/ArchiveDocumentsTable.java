/*
 * Read-only Swing table for archive documents: columns cannot be reordered, one renderer draws
 * every cell, and row height is 40 pixels scaled by the client's font-size factor.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable;

import de.dalredor.EVAClient.EVAClientInterface;

import javax.swing.JTable;

public class ArchiveDocumentsTable extends JTable {

    public ArchiveDocumentsTable(EVAClientInterface evaClient, ArchiveDocumentsTableModel model) {
        setModel(model);
        getTableHeader().setReorderingAllowed(false);
        setDefaultRenderer(Object.class, new ArchiveDocumentsTableCellRenderer(model));
        setRowHeight((int) (40 * evaClient.getFontSizeFactor()));
    }

}
