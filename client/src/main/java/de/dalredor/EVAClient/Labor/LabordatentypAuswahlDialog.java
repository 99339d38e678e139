/*
 * Lets the user pick one lab type from a list narrowed by the text typed above it. The constructor
 * wires the list, buttons, filter field and Escape key once, and each showDialog call installs a
 * fresh LabordatentypListModel over the given types. Every closing path calls dispose, which ends
 * the blocking setVisible call. Cancelling paths clear the selection beforehand.
 */
package de.dalredor.EVAClient.Labor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

/**
 * Modal picker for a lab type with a prefix filter. OK, Enter or a double click closes it keeping
 * the selection; Abbrechen and Escape clear the selection first, so showDialog returns null.
 */
public class LabordatentypAuswahlDialog extends javax.swing.JDialog {
    
    /**
     * Only a left-button double click closes the dialog. The selection is left as it is, so the
     * clicked type is returned.
     */
    private class ListMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                dispose();
            }
        }
    }
    /**
     * Attached to the list alone, so Enter closes the dialog only while the list has focus, not
     * while typing in the filter field.
     */
    private class ListKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                dispose();
            }
        }
    }
    /**
     * Holds the full list and a filtered view; list indexes refer to the filtered view.
     */
    private static class LabordatentypListModel extends javax.swing.AbstractListModel {
        /**
         * Kept as passed and never changed here; each filter call scans it from the start, so
         * narrowing and widening both work.
         */
        private final List<LaborDatentyp> labordatenTypen;
        
        /**
         * Replaced by a new list on each filter call rather than edited in place.
         */
        private List<LaborDatentyp> filteredLabordatenTypen;
        
        public LabordatentypListModel(List<LaborDatentyp> labordatenTypen) {
            this.labordatenTypen = labordatenTypen;
            // Starts as a full copy, so the dialog first shows every type in the given order.
            filteredLabordatenTypen = new LinkedList<>(this.labordatenTypen);
        }
        
        @Override
        public int getSize() {
            return filteredLabordatenTypen.size();
        }
        
        @Override
        public Object getElementAt(int index) {
            return filteredLabordatenTypen.get(index);
        }
        
        /**
         * Case-insensitive prefix match on the short or long name; an empty filter keeps all. Both
         * names must be non-null.
         */
        public void filter(String filter) {
            String filterLowered = filter.toLowerCase();
            // Taken before the list is replaced, because the removal event below needs the old row
            // count.
            int alteAnzahl = filteredLabordatenTypen.size();
            filteredLabordatenTypen = new LinkedList<>();
            
            for (LaborDatentyp labordatentyp : labordatenTypen) {
                // Keeps the order of the full list; "hb" matches both "Hb" and a long name
                // starting with "Hämo…" only if it begins with "hb".
                if (labordatentyp.getBezeichnung().toLowerCase().startsWith(filterLowered)
                    || labordatentyp.getLangBezeichnung().toLowerCase().startsWith(filterLowered)) {
                    filteredLabordatenTypen.add(labordatentyp);
                }
            }
            // Notifies over the whole new range, since rows may have vanished; the old rows are
            // reported removed first, so the list drops a selection that referred to them.
            if (alteAnzahl > 0) {
                fireIntervalRemoved(this, 0, alteAnzahl - 1);
            }
            fireContentsChanged(this, 0, filteredLabordatenTypen.size());
        }
    }
    /**
     * Set by showDialog; the model wraps this same list.
     */
    private List<LaborDatentyp> labordatenTypen;
    private javax.swing.JTextField textField;
    private org.jdesktop.swingx.JXList listLabordatenTypen;
    
    /**
     * Null until showDialog creates it, and the filter field's listener calls it on every change.
     */
    private LabordatentypListModel listModel;
    
    public LabordatentypAuswahlDialog() {
        getContentPane().setLayout(new java.awt.BorderLayout(0, 0));
        
        listLabordatenTypen = new org.jdesktop.swingx.JXList();
        // Single selection, so showDialog reads one index and returns at most one type.
        listLabordatenTypen.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        listLabordatenTypen.setHighlighters(org.jdesktop.swingx.decorator.HighlighterFactory.createAlternateStriping());
        // With pack in showDialog, this sizes the list to about ten rows.
        listLabordatenTypen.setVisibleRowCount(10);
        listLabordatenTypen.addKeyListener(new ListKeyListener());
        listLabordatenTypen.addMouseListener(new ListMouseListener());
        getContentPane().add(new JScrollPane(listLabordatenTypen), java.awt.BorderLayout.CENTER);
        
        javax.swing.JPanel panel = new javax.swing.JPanel();
        getContentPane().add(panel, java.awt.BorderLayout.SOUTH);
        
        javax.swing.JButton btnOk = new javax.swing.JButton("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                dispose();
            }
        });
        btnOk.setMnemonic(java.awt.event.KeyEvent.VK_O);
        panel.add(btnOk);
        
        javax.swing.JButton btnAbbrechen = new javax.swing.JButton("Abbrechen");
        btnAbbrechen.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                listLabordatenTypen.clearSelection();
                dispose();
            }
        });
        // Alt+C triggers Abbrechen, which clears the selection before closing.
        btnAbbrechen.setMnemonic(java.awt.event.KeyEvent.VK_C);
        panel.add(btnAbbrechen);
        
        javax.swing.JPanel panel_1 = new javax.swing.JPanel(new java.awt.BorderLayout(0, 0));
        getContentPane().add(panel_1, java.awt.BorderLayout.NORTH);
        
        textField = new javax.swing.JTextField();
        // Every text change refilters at once.
        textField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                listModel.filter(textField.getText());
            }
            
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                listModel.filter(textField.getText());
            }
            
            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                listModel.filter(textField.getText());
            }
        });
        javax.swing.JLabel lblFilter = new javax.swing.JLabel("Filter:");
        lblFilter.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lblFilter.setDisplayedMnemonic(java.awt.event.KeyEvent.VK_F);
        // Alt+F moves focus to the filter field through this label.
        lblFilter.setLabelFor(textField);
        panel_1.add(lblFilter, java.awt.BorderLayout.WEST);
        panel_1.add(textField);
        
        // ESC als Abbrechen
        this.rootPane.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape cancels whether the list
        // or the filter field has focus.
        this.rootPane.getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                listLabordatenTypen.clearSelection();
                dispose();
            }
        });
    }
    
    /**
     * Each call makes a new model showing all given types. Text left in the filter field from an
     * earlier call does not narrow that model until the text changes again.
     */
    public LaborDatentyp showDialog(Component parent, String title, List<LaborDatentyp> labordatenTypen) {
        this.labordatenTypen = labordatenTypen;
        this.listModel = new LabordatentypListModel(this.labordatenTypen);
        listLabordatenTypen.setModel(listModel);
        
        setTitle(title + " - Neue Untersuchung");
        
        // Packed after the model is set, so the preferred size reflects the ten visible rows and
        // the current title.
        this.pack();
        this.setLocationRelativeTo(parent);
        // Modal is set before setVisible, so that call blocks until dispose and the selection is
        // read afterwards.
        this.setModal(true);
        this.setVisible(true);
        
        // The selected index belongs to the filtered view, so the element is read from listModel.
        if (listLabordatenTypen.getSelectedIndex() >= 0) {
            return (LaborDatentyp) listModel.getElementAt(listLabordatenTypen.getSelectedIndex());
        }
        return null;
    }
}
