/*
 * Modal dialog that shows a table of consent-history entries, each with a status, a date and a
 * time, plus an icon for the status. The constructor first lays out the table and the OK button in
 * initComponents, then initComponents2 replaces the table model, makes the dialog modal and adds
 * closing on Escape and F9. Rows come in through setTextToContent, which hands each
 * caret-separated entry to generateTableContent. That method parses the entry with getDate and
 * getTime, picks an icon with getImage and appends the row to the model. The constructor does not
 * show the dialog.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

public class PersonalConsentsHistoryViewer extends javax.swing.JDialog {

    private javax.swing.JButton bOK;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Its starting model is replaced in initComponents2 by one with four read-only columns.
     */
    private javax.swing.JTable tHistory;

    private static final long serialVersionUID = 1L;

    /**
     * Within this class it is used only to centre the dialog on the main frame.
     */
    private final EVAClientInterface evaClient;

    /**
     * Creates new form PersonalConsentsHistoryViewer
     */
    public PersonalConsentsHistoryViewer(EVAClientInterface client) {
        // The implicit super() call creates the dialog without an owner window.
        this.evaClient = client;

        // The order matters: initComponents creates the table and the button, and initComponents2
        // then configures them.
        initComponents();
        initComponents2();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        tHistory = new javax.swing.JTable();
        bOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Historie");
        setPreferredSize(new java.awt.Dimension(796, 592));

        // A placeholder with four empty rows and no columns. initComponents2 replaces it.
        tHistory.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {},
                {},
                {},
                {}
            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(tHistory);

        bOK.setText("OK");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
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
        // Packing uses the preferred size set above, so the dialog takes 796 by 592 pixels.
        pack();
    }

    /**
     * This method is called to fill constraints and visual appearance of the screen dialog.
     */
    private void initComponents2() {
        // Einstellungen zu diesem Dialog
        setModal(true);
        // Done after pack so that the final size is used for centring.
        setLocationRelativeTo(this.evaClient.getMainFrame());
        setFocusable(true);
        setResizable(false);

        // Handles Escape and F9 only while the dialog itself has keyboard focus. The same handling
        // is added to the table below, because key events go to the focused component.
        addKeyListener(new java.awt.event.KeyAdapter() {

            @Override
            public void keyPressed(java.awt.event.KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                // Escape and F9 both dispose the dialog. Consuming the event stops any further
                // handling of the key.
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    // Event-Verarbeitung hier beenden
                    keyEvent.consume();

                    PersonalConsentsHistoryViewer.this.dispose();
                }
            }
        });

        setIconImage(Icons.getImageIcon("16", "medical", "Case history").getImage());

        // Ok-Button
        this.bOK.setFocusable(false);
        // Hiding the dialog ends a blocking modal setVisible(true) call. The dialog is not
        // disposed here.
        this.bOK.addActionListener((ActionEvent actionEvent) -> setVisible(false));
        this.bOK.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok"));

        // Tabelle
        DefaultTableModel model = new javax.swing.table.DefaultTableModel(new Object[][]{}, new String[]{ "Datum", "Zeitpunkt", "Status", ""})
        { 
            // One entry per model column, all false, so no cell can be edited.
            boolean[] canEdit = new boolean[]{ false, false, false, false }; 
            @Override 
            public Class getColumnClass(int column) { 
                // The class is taken from the value in the first row. Column 3 therefore reports
                // ImageIcon, and JTable draws the icon rather than its text.
                return getValueAt(0, column).getClass(); 
            } 
            @Override 
            public boolean isCellEditable(int row, int column) { return canEdit[column]; } 
        }; 
        // Model zuweisen
        this.tHistory.setModel(model);
        // Zeilenhoehe verdoppeln
        this.tHistory.setRowHeight(this.tHistory.getRowHeight() * 2);
        // The table normally holds focus, so it needs its own Escape/F9 listener to close the
        // dialog.
        this.tHistory.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    // Event-Verarbeitung hier beenden
                    keyEvent.consume();

                    PersonalConsentsHistoryViewer.this.dispose();
                }
            }
        });
        
    }

    /**
     * Die Historieneinträge in die Tabelle übernehmen.
     *
     * @param data Historieneinträge im Format Status^Datum^Zeit
     */
    private void generateTableContent(ArrayList<String> data) {
        DefaultTableModel tModel = (DefaultTableModel) this.tHistory.getModel();

        int size = data.size();
        String[] token;
        // Sized to the column count, which is four. One array is reused for every row because
        // addRow copies its elements into a new row.
        Object[] history = new Object[this.tHistory.getColumnCount()];
        for (int index = 0; index < size; index++) {
            // The caret is escaped because split takes a regular expression. Trailing empty parts
            // are dropped, so "status^date^" yields only two tokens.
            token = data.get(index).split("\\^");

            // Entries that do not have exactly three parts are skipped silently. For example,
            // "bearbeitet^yyyy-mm-dd^hh:mm:ss" becomes a row with the long localized date, the
            // medium time, the text "bearbeitet" and the edit icon.
            if (token.length == 3) {
                // Formatting uses the default locale. A malformed date or time throws out of this
                // method, and the rows after that entry are not added.
                history[0] = getDate(token[1]).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
                history[1] = getTime(token[2]).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
                history[2] = token[0];
                history[3] = getImage(token[0]);

                tModel.addRow(history);
            }
        }
    }

    /**
     * Das passende Icon für den jeweiligen Typ ermitteln.
     *
     * @param token Typ der Aktion
     * @return passenden Bildausschnitt
     */
    private ImageIcon getImage(String token) {
        String type;
        // For example, "geschrieben" maps to the group "places" and the name "server-database".
        // Any status not listed here, including an empty one, gets the documentation icon.
        switch (token) {
            case "erstellt":
                type = "actions;document-new";
            break;
            
            case "bearbeitet":
                type = "actions;document-edit";
            break;
            
            case "geschrieben":
                type = "places;server-database";
            break;
            
            default:
                type = "actions;documentation";
            break;
        }
        
        // The part before the semicolon is the icon group and the part after it is the icon name,
        // both loaded at size 16.
        return Icons.getImageIcon("16", type.split(";")[0], type.split(";")[1]);
    }
    
    /**
     * Liefert das gefunde Datum im Format [0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9].
     * 
     * @param item Datum des Eintrags
     * @return Informationen zum Datum
     */
    private LocalDate getDate(String item) {
        LocalDate retVal;
        String[] tokens;
        
        // The parts are taken as year, month and day, and any extra parts are ignored. A missing
        // part throws ArrayIndexOutOfBoundsException, a non-numeric part throws
        // NumberFormatException, and an out-of-range value such as month 13 throws
        // DateTimeException.
        tokens = item.split("-");
        
        int year = Integer.parseInt(tokens[0]);
        int month = Integer.parseInt(tokens[1]);
        int days = Integer.parseInt(tokens[2]);
        retVal = LocalDate.of(year, month, days);
        
        return retVal;
    }

    /**
     * Liefert die gefunde Zeit im Format [0-9][0-9]:[0-9][0-9]:[0-9][0-9].
     * 
     * @param item Zeit des Eintrags 
     * @return Informationen zur Zeit
     */
    private LocalTime getTime(String item) {
        LocalTime retVal;
        String[] tokens;
        
        // The parts are taken as hours, minutes and seconds, which LocalTime.of requires to lie in
        // 0–23 and 0–59. Parsing fails the same way as in getDate.
        tokens = item.split(":");
        
        int hours = Integer.parseInt(tokens[0]);
        int minutes = Integer.parseInt(tokens[1]);
        int seconds = Integer.parseInt(tokens[2]);
        retVal = LocalTime.of(hours, minutes, seconds);
        
        return retVal;
    }
    
    /**
     * Übernimmt die Historie in die Tabelle des Viewers.
     *
     * @param historyInformation Historie
     */
    public void setTextToContent(ArrayList<String> historyInformation) {
        // Each call appends rows and keeps the earlier ones, so passing the same list twice shows
        // every entry twice. Call it before setVisible(true), because that call blocks while the
        // modal dialog is open.
        generateTableContent(historyInformation);
    }
}
