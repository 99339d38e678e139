/*
 * Shows a modal table of status changes, where each row has a localized date, a time, the status
 * word and an icon chosen from that status. The constructor builds the controls and then replaces
 * the placeholder table model. Callers pass raw entries of the form "status^yyyy-MM-dd^HH:mm:ss"
 * to setTextToContent, which parses each one and appends it as a row. The dialog is modal, so
 * setVisible(true) blocks the caller, and rows have to be added before the dialog is shown.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

public class MediPlanConsentsHistoryViewer extends javax.swing.JDialog {
    private static final long serialVersionUID = 1L;

    // Class Variables
    private final EVAClientInterface evaClient;

    /**
     * Creates the history viewer dialog
     * @param client Reference to EVAClientInterface
     */
    public MediPlanConsentsHistoryViewer(EVAClientInterface client) {
        evaClient = client;
        // initComponents must run first, because initComponents2 configures bOK and tHistory,
        // which only exist after it.
        initComponents();
        initComponents2();
    }

    // Setup the GUI Controls
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        tHistory = new javax.swing.JTable();
        bOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Historie");

        // Placeholder model with four empty rows and no columns; initComponents2 replaces it with
        // the real four-column model.
        tHistory.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                        { },
                        { },
                        { },
                        { }
                },
                new String [] {

                }
        ));
        jScrollPane1.setViewportView(tHistory);

        bOK.setText("OK");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The table fills all spare width and the OK button sits right-aligned below it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(bOK)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(bOK)
                                        .addContainerGap())
        );

        pack();
    }

    private void initComponents2() {
        setModal(true);
        // pack() has already run in initComponents, so the dialog has its real size when it is
        // positioned relative to the main frame.
        setLocationRelativeTo(evaClient.getMainFrame());
        setFocusable(true);
        setResizable(false);

        // Escape or F9 closes the dialog; the same handler is added to the table because key
        // events go to the focused component.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    keyEvent.consume();
                    dispose();
                }
            }
        });

        setIconImage(Icons.getImageIcon("16", "medical", "Case history").getImage());

        bOK.setFocusable(false);
        // OK only hides the dialog, whereas the window close button disposes it through
        // DISPOSE_ON_CLOSE.
        bOK.addActionListener(actionEvent -> setVisible(false));
        bOK.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok"));

        // The fourth, unnamed column holds the status icon built by getImage.
        DefaultTableModel model = new DefaultTableModel(new Object[][] {
        }, new String[] {
                // columns
                "Datum", "Zeitpunkt", "Status", ""
        }) {

            boolean[] canEdit = new boolean[] {
                    // columns can't be edited
                    false, false, false, false
            };

            // The column class comes from the value in row 0, so column 3 (ImageIcon) is drawn as
            // an icon rather than as text; this needs at least one row whenever the table asks for
            // a class.
            @Override
            public Class getColumnClass(int column) {
                return getValueAt(0, column).getClass();
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return canEdit[column];
            }
        };
        tHistory.setModel(model);

        tHistory.setRowHeight(tHistory.getRowHeight() * 2);

        tHistory.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    keyEvent.consume();
                    dispose();
                }
            }
        });
    }

    /**
     * Entries that do not split into exactly three '^'-separated tokens are skipped. The history
     * array is reused because addRow copies its values into a new row vector.
     */
    private void generateTableContent(ArrayList<String> data) {
        DefaultTableModel tModel = (DefaultTableModel) tHistory.getModel();
        int size = data.size();
        Object[] history = new Object[tHistory.getColumnCount()];
        for (int index = 0; index < size; index++) {
            String[] token = data.get(index).split("\\^");
            if (token.length == 3) {
                // Date and time are formatted in the default locale, with LONG style for the date
                // and MEDIUM style for the time.
                history[0] = getDate(token[1]).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
                history[1] = getTime(token[2]).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
                history[2] = token[0];
                history[3] = getImage(token[0]);
                tModel.addRow(history);
            }
        }
    }

    /**
     * Each case yields a "category;name" pair that is split at ';' for the icon lookup; any
     * unknown status falls back to the documentation icon.
     */
    private ImageIcon getImage(String token) {
        String type;
        switch (token) {
            case "erstellt" : {
                type = "actions;document-new";
                break;
            }
            case "bearbeitet" : {
                type = "actions;document-edit";
                break;
            }
            case "geschrieben" : {
                type = "places;server-database";
                break;
            }
            default : {
                type = "actions;documentation";
                break;
            }
        }
        return Icons.getImageIcon("16", type.split(";")[0], type.split(";")[1]);
    }

    /**
     * Expects year-month-day separated by '-'. Non-numeric parts throw NumberFormatException,
     * fewer than three parts throw ArrayIndexOutOfBoundsException, and out-of-range values throw
     * DateTimeException.
     */
    private LocalDate getDate(String item) {
        String[] tokens = item.split("-");
        int year = Integer.parseInt(tokens[0]);
        int month = Integer.parseInt(tokens[1]);
        int days = Integer.parseInt(tokens[2]);
        return LocalDate.of(year, month, days);
    }

    /**
     * Same parsing scheme as getDate, using ':' for hours, minutes and seconds; the same
     * exceptions apply.
     */
    private LocalTime getTime(String item) {
        String[] tokens = item.split(":");
        int hours = Integer.parseInt(tokens[0]);
        int minutes = Integer.parseInt(tokens[1]);
        int seconds = Integer.parseInt(tokens[2]);
        return LocalTime.of(hours, minutes, seconds);
    }

    /**
     * Appends rows without clearing the existing ones, so calling it twice shows every entry
     * twice.
     */
    public void setTextToContent(ArrayList<String> historyInformation) {
        generateTableContent(historyInformation);
    }

    // Declaration of variables
    private javax.swing.JButton bOK;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable tHistory;
    // End of declaration
}
