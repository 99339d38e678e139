/*
 * Read-only Swing table for access-protocol rows: columns cannot be reordered, one renderer draws
 * every cell, and row height is 40 pixels scaled by the client's font-size factor.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable;

import de.dalredor.EVAClient.EVAClientInterface;

import javax.swing.JTable;

public class AccessProtocolTable extends JTable {

    public AccessProtocolTable(EVAClientInterface evaClient, AccessProtocolTableModel model) {
        setModel(model);
        getTableHeader().setReorderingAllowed(false);
        setDefaultRenderer(Object.class, new AccessProtocolTableCellRenderer(model));
        setRowHeight((int) (40 * evaClient.getFontSizeFactor()));
    }

}
