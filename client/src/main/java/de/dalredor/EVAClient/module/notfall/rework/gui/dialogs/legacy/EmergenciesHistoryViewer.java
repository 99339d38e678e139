/*
 * Shows a read-only, application-modal table of status history entries, each with a localized
 * date, time, status text and status icon. initComponents builds the GroupLayout form with an
 * empty model, and initComponents2 replaces that model with four columns and adds key handling.
 * The constructor does not make the dialog visible. Rows come in through setTextToContent, where
 * each string of the form status^YYYY-MM-DD^HH:MM:SS is split, parsed and appended.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Dialog;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.table.DefaultTableModel;

public class EmergenciesHistoryViewer extends JDialog {

    private javax.swing.JButton bOK;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable tHistory;
    private static final long serialVersionUID = 1L;

    private final EVAClientInterface evaClient;

    /**
     * Both init steps must run in this order, because initComponents2 uses the components that
     * initComponents creates.
     */
    public EmergenciesHistoryViewer(EVAClientInterface client) {
        evaClient = client;

        initComponents();
        initComponents2();
    }

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        tHistory = new javax.swing.JTable();
        bOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Historie");
        setFocusable(false);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        tHistory.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // The table is disabled, so its rows can't be selected or edited; it only displays.
        tHistory.setEnabled(false);
        tHistory.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(tHistory);

        bOK.setText("OK");
        bOK.setFocusCycleRoot(true);
        bOK.setFocusTraversalPolicyProvider(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 796, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(bOK))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 558, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bOK)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }


    /**
     * Makes the dialog itself focusable and the OK button unfocusable, so key presses reach the
     * dialog's key listener.
     */
    private void initComponents2() {
        this.setLocationRelativeTo(this.evaClient.getMainFrame());
        this.setFocusable(true);
        this.setResizable(false);

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);

                // Escape or F9 closes and disposes the dialog.
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    keyEvent.consume();
                    dispose();
                }
            }
        });

        this.setIconImage(Icons.getImageIcon("16", "medical", "Case history").getImage());

        this.bOK.setFocusable(false);
        // OK only hides the dialog, while Escape and F9 dispose it.
        this.bOK.addActionListener(evt -> setVisible(false));
        this.bOK.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok"));

        // Column 3 has an empty header and holds the status icon.
        DefaultTableModel model = new DefaultTableModel(new Object[][]{}, new String[]{"Datum", "Zeitpunkt", "Status", ""}) {

            @Override
            public Class getColumnClass(int column) {
                // The class of the first row's value sets each column's class, so JTable draws the
                // ImageIcon column as a picture and the others as text.
                return getValueAt(0, column).getClass();
            }
        };
        tHistory.setModel(model);
        // Doubles the default row height.
        tHistory.setRowHeight(tHistory.getRowHeight() * 2);

    }


    /**
     * Only strings that split into exactly three parts become rows; other lines are skipped. One
     * history array is reused for every row, because addRow copies its values into the model.
     */
    private void generateTableContent(ArrayList<String> data) {
        DefaultTableModel tModel = (DefaultTableModel) tHistory.getModel();  // Zugriff auf Tabellenmodell

        int size = data.size();
        Object[] history = new Object[tHistory.getColumnCount()];
        for (int index = 0; index < size; index++) {
            // The caret is escaped because split takes a regular expression, in which ^ is an
            // anchor.
            String[] token = data.get(index).split("\\^");
            if (token.length == 3) {
                // Dates use FormatStyle.LONG and times FormatStyle.MEDIUM in the default locale. A
                // part that does not parse throws, which ends the loop, but rows added before it
                // stay.
                history[0] = getDate(token[1]).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
                history[1] = getTime(token[2]).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
                history[2] = token[0];
                history[3] = getImage(token[0]);
                tModel.addRow(history);  // Tabellen content hinzufügen
            }
        }
    }


    /**
     * Maps the four known status words to a category;name icon pair. Any other status, including
     * differences in case, gets the documentation icon.
     */
    private ImageIcon getImage(String token) {
        String type;
        switch (token) {
            case "erstellt":
                type = "actions;document-new";
                break;
            case "bearbeitet":
                type = "actions;document-edit";
                break;
            case "signiert":
                type = "medical;Protection";
                break;
            case "geschrieben":
                type = "places;server-database";
                break;
            default:
                type = "actions;documentation";
                break;
        }

        String[] typeArray = type.split(";");
        return Icons.getImageIcon("16", typeArray[0], typeArray[1]);
    }


    /**
     * Expects year-month-day as numbers, e.g. "2024-1-9" gives the ninth of January. Non-numbers
     * throw NumberFormatException, fewer than three parts throw ArrayIndexOutOfBoundsException and
     * impossible dates throw DateTimeException.
     */
    private LocalDate getDate(String item) {
        String[] tokens = item.split("-");
        int year = Integer.parseInt(tokens[0]);
        int month = Integer.parseInt(tokens[1]);
        int days = Integer.parseInt(tokens[2]);
        return LocalDate.of(year, month, days);
    }


    /**
     * Expects hours:minutes:seconds on a 24-hour clock, e.g. "14:30:05". Missing parts or values
     * out of range throw just as getDate does.
     */
    private LocalTime getTime(String item) {
        String[] tokens = item.split(":");
        int hours = Integer.parseInt(tokens[0]);
        int minutes = Integer.parseInt(tokens[1]);
        int seconds = Integer.parseInt(tokens[2]);
        return LocalTime.of(hours, minutes, seconds);
    }


    /**
     * Appends to any rows already in the table rather than replacing them.
     */
    public void setTextToContent(ArrayList<String> historyInformation) {
        generateTableContent(historyInformation);
    }
}
