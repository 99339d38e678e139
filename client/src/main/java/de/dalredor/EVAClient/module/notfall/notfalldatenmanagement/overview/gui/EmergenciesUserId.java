/*
 * Shows a modal dialog that lists card holders parsed from one delimited string and lets the user
 * pick one by double-click, Enter or the choose button. Escape clears the choice. The constructor
 * builds the layout, fills the table, then wires the listeners and shows the dialog. Because the
 * dialog is modal, setVisible(true) blocks until it is disposed, so the caller reads getUserId
 * only after the constructor returns. userId keeps the name column of the chosen row, or the empty
 * string if nothing was picked.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.Misc;

public class EmergenciesUserId extends javax.swing.JDialog {
    private javax.swing.JButton bChoose;
    private javax.swing.JScrollPane spScroller;
    private javax.swing.JTable tUserId;

    private static final long serialVersionUID = 1L;
    private static Logger logger;
    private final JComponent parent;

    /**
     * The order matters: addUserIds needs the table created by initComponents, and initComponents2
     * shows the dialog at its end, so it must run last.
     */
    public EmergenciesUserId(JComponent component, Logger evaLogger, final String possibleUserIds) {
        logger = evaLogger;
        parent = component;
        initComponents();
        addUserIds(possibleUserIds);
        initComponents2();
    }

    private void initComponents() {

        spScroller = new javax.swing.JScrollPane();
        tUserId = new javax.swing.JTable();
        bChoose = new javax.swing.JButton();
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Welche Karteninhaber?");
        tUserId.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {

            }, new String[] {
                    "Nr", "Karteninhaber"
                }) {
            // Both columns are read-only, so a double-click selects a row instead of starting a
            // cell edit.
            boolean[] canEdit = new boolean[] {
                false, false
            };
            
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        spScroller.setViewportView(tUserId);
        bChoose.setText("Auswählen");
        
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(spScroller, javax.swing.GroupLayout.DEFAULT_SIZE, 718, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(bChoose))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(spScroller, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(bChoose))
        );
        
        getAccessibleContext().setAccessibleName("Welche Karteninhaber?");
        
        pack();
    }

    private void addUserIds(String possibleUserids) {
        int i = 0;
        // Entries are separated by the literal "$&". For "A$&B" the loop builds "1^A" and "2^B",
        // which split into the rows [1, A] and [2, B]. The table keeps only its two columns, so
        // the name column holds only the text up to any "^" inside an entry.
        String[] possibleIds = possibleUserids.split("\\$\\&");
        for(String possibleId : possibleIds) {
            addUserId(String.format("%s^%s", ++i, possibleId).split("\\^"));
        }
    }

    private void addUserId(Object[] possibleUserId) {
        DefaultTableModel model = (DefaultTableModel) tUserId.getModel();
        model.addRow(possibleUserId);
    }

    private void initComponents2() {

        setModal(true);
        setModalityType(ModalityType.APPLICATION_MODAL);
        setIconImage(Icons.getImageIcon("16", "medical", "Calculator").getImage());
        
        // Doubles the current row height so each entry gets a taller row.
        tUserId.setRowHeight(tUserId.getRowHeight() * 2);
        tUserId.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tUserId.setSelectionBackground(EVAClient.abasoftRot);
        tUserId.setSelectionForeground(Color.WHITE);

        // Removes the border the default renderer draws around the focused cell, so a selected row
        // shows only the selection colours.
        tUserId.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                label.setBorder(null);
                return label;
            }
        });
        
        tUserId.addMouseListener(new MouseAdapter() {
            // Double-clicks are detected by hand. The first click sets this flag, and a timer
            // clears it after 500 ms. A second click inside that window counts as a double-click.
            boolean isAlreadyClickedOnce = false;
            
            DefaultTableModel model = (DefaultTableModel) tUserId.getModel();
            
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if(isAlreadyClickedOnce) {
                    // Doppelter MouseClick wurde erkannt
                    isAlreadyClickedOnce = false;
                    // rowAtPoint returns -1 when the click lands below the last row.
                    int zeile = tUserId.rowAtPoint(mouseEvent.getPoint());
                    
                    // Klick ausserhalb der Zeilen
                    if(zeile == -1) {
                        return;
                    }
                    
                    // Column 1 holds the card holder name; column 0 is only the running number.
                    setUserId(model.getValueAt(zeile, 1));
                    EmergenciesUserId.this.dispose();
                } else {
                    isAlreadyClickedOnce = true;
                    // The timer is a daemon, so a pending reset does not keep the JVM alive.
                    // Cancelling it inside run ends its thread once the flag is cleared.
                    Timer timer = new Timer("doubleclicked",true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isAlreadyClickedOnce = false;
                            timer.cancel();
                        }
                    }, 500);
                }
            }
        });
        
        tUserId.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                switch(keyEvent.getKeyCode()) {
                case KeyEvent.VK_ENTER: {
                    DefaultTableModel model = (DefaultTableModel) tUserId.getModel();
                    int zeile = tUserId.getSelectedRow();
                    
                    // Enter with no selected row does nothing and leaves the dialog open.
                    if(zeile == -1) {
                        break;
                    }
                    
                    setUserId(model.getValueAt(zeile, 1));
                    EmergenciesUserId.this.dispose();
                } break;
                case KeyEvent.VK_ESCAPE:
                    // Escape stores the empty string, the same value a caller sees when nothing
                    // was chosen.
                    setUserId("");
                    dispose();
                break;
                }
            }
        });
        // The button cannot take focus, so keyboard focus stays on the table where the Enter and
        // Escape listener is registered.
        bChoose.setFocusable(false);
        bChoose.addActionListener(e -> {
            DefaultTableModel model = (DefaultTableModel) tUserId.getModel();
            int selectedIndex = tUserId.getSelectedRow();
            
            // With no row selected the button does nothing and the dialog stays open.
            if(selectedIndex < 0) {
                return;
            }
            
            setUserId(model.getValueAt(selectedIndex, 1));
            dispose();
        });
        
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent focusEvent) {
                // Focus that reaches the dialog is passed on to the table, so the key bindings
                // work at once.
                setFocus();
            }
        });

        // Without a parent component, the window system chooses where the dialog appears.
        if(parent == null)
            setLocationByPlatform(true);
        else
            setLocationRelativeTo(parent);

        Misc.addEscapeKeyListener(this, false);
        setVisible(true);
    }

    private void setFocus() {
        tUserId.requestFocus();
    }

    /** Returns the value of userId */
    public String getUserId() {
        return userId;
    }

    /**
     * The cast succeeds because every table value comes from String.split.
     */
    private void setUserId(final Object record) {
        userId = (String) record;
    }

    /**
     * It starts as the empty string, so closing the window without a choice returns the empty
     * string.
     */
    private String userId = "";
}
