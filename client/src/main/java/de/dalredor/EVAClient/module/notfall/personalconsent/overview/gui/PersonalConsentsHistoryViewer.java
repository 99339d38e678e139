/*
 * Shows the history of one personal-consent record as a modal, read-only table of date, time,
 * status and status icon. The constructor lays out the components, then initComponents2 swaps in
 * the real four-column model and the close handling. Callers pass the raw lines to
 * setTextToContent, which parses each "status^date^time" line into a row. They then call
 * setVisible, which blocks until the dialog is closed.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.overview.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class PersonalConsentsHistoryViewer extends JDialog
{
    private JButton bOK;
    private JScrollPane jScrollPane1;
    private JTable tHistory;
    private static final long serialVersionUID = 1L;
    private EVAClientInterface evaClient;
    
    /**
     * Creates new form PersonalConsentsHistoryViewer
     */
    public PersonalConsentsHistoryViewer(EVAClientInterface client)
    {
        this.evaClient = client;
        initComponents();
        // initComponents must run first, since the second step configures the table and button it
        // creates and centres the dialog using the size pack gave it.
        initComponents2();
    }

    private void initComponents()
    {
        jScrollPane1 = new JScrollPane();
        tHistory = new JTable();
        bOK = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Historie");
        setPreferredSize(new Dimension(796, 602));

        // Placeholder model; initComponents2 replaces it.
        tHistory.setModel(new DefaultTableModel(new Object[][] { {}, {}, {}, {} }, new String[] {}));
        jScrollPane1.setViewportView(tHistory);

        bOK.setText("OK");

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400,
                        Short.MAX_VALUE)
                .addGroup(
                        GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(bOK)
                                .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(bOK).addContainerGap()));

        pack();
    }

    private void initComponents2()
    {
        // Application-modal, so setVisible(true) blocks the caller until the dialog is hidden or
        // disposed.
        setModal(true);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setLocationRelativeTo(this.evaClient.getMainPanel());
        setFocusable(true);
        setResizable(false);

        // Escape or F9 disposes the dialog. The same handling is added to the table so the keys
        // also work while it has focus.
        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent keyEvent)
            {
                super.keyPressed(keyEvent);
                if(keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    keyEvent.consume();
                    dispose();
                }
            }
        });

        setIconImage(Icons.getImageIcon("16", "medical", "Case history").getImage());

        bOK.setFocusable(false);
        // OK only hides the dialog, whereas Escape and F9 dispose it.
        bOK.addActionListener(actionEvent -> setVisible(false));
        bOK.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok"));

        final DefaultTableModel model = new DefaultTableModel(new Object[][] {  },
            new String[] { "Datum", "Zeitpunkt", "Status", "" }) {
                // All false, so no cell can be edited.
                boolean[] canEdit = new boolean[] { false, false, false, false };
                @Override
                public Class getColumnClass(int column) {
                    // Column classes come from the first row, so the fourth column holds an
                    // ImageIcon and is drawn as an image, the others as text.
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
                if(keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9) {
                    keyEvent.consume();
                    dispose();
                }
            }
        });
    }

    private void generateTableContent(ArrayList<String> data)
    {
        final DefaultTableModel tModel = (DefaultTableModel) tHistory.getModel();
        final int size = data.size();

        // One array is refilled for every row. addRow converts it into a new Vector, so earlier
        // rows keep their values.
        final Object[] history = new Object[tHistory.getColumnCount()];

        for(int index = 0; index < size; index++) {
            final String[] token = data.get(index).split("\\^");
            // Lines that do not split into exactly three parts are skipped. Token 0 is the status,
            // 1 the date and 2 the time.
            if(token.length == 3) {
                // Formatted with localized LONG date and MEDIUM time styles for the default
                // locale.
                history[0] = getDate(token[1]).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
                history[1] = getTime(token[2]).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
                history[2] = token[0];
                history[3] = getImage(token[0]);
                tModel.addRow(history);
            }
        }
    }

    private ImageIcon getImage(String token)
    {
        String type;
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
        // Each type string holds folder and icon name separated by ";". For example,
        // "places;server-database" gives folder places and name server-database, and unknown
        // statuses get actions/documentation.
        return Icons.getImageIcon("16", type.split(";")[0], type.split(";")[1]);
    }

    private LocalDate getDate(String item)
    {
        // Expects year-month-day with dashes. Fewer than three parts or non-numeric parts throw,
        // as does an impossible date passed to LocalDate.of.
        String[] tokens = item.split("-");
        final int year = Integer.parseInt(tokens[0]);
        final int month = Integer.parseInt(tokens[1]);
        final int days = Integer.parseInt(tokens[2]);

        return LocalDate.of(year, month, days);
    }

    private LocalTime getTime(String item)
    {
        // Expects hours:minutes:seconds the same way. LocalTime.of rejects out-of-range values,
        // such as hour 24.
        String[] tokens = item.split(":");
        final int hours = Integer.parseInt(tokens[0]);
        final int minutes = Integer.parseInt(tokens[1]);
        final int seconds = Integer.parseInt(tokens[2]);

        return LocalTime.of(hours, minutes, seconds);
    }
    
    /**
     * Appends to any existing rows, so a second call adds the history again.
     */
    public void setTextToContent(ArrayList<String> historyInformation)
    {
        generateTableContent(historyInformation);
    }
}
