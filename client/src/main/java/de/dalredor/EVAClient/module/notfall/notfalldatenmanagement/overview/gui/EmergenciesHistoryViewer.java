/*
 * Shows a read-only change history as a table with date, time, status text and a status icon. The
 * constructor lays out the dialog and swaps the empty placeholder model for a four-column one.
 * Rows are added only through setTextToContent(), which parses each line as
 * status^year-month-day^hour:minute:second. Escape or F9 disposes the dialog, while OK only hides
 * it. The dialog is application modal and is not shown here, so it has to be filled before
 * setVisible(true) is called.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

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
import javax.swing.ListSelectionModel;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Ein einfacher Dialog zur Anzeige der Aenderungshistorie
 */
public class EmergenciesHistoryViewer extends JDialog {
    private JButton bOK;
    private JScrollPane jScrollPane1;
    private JTable tHistory;
    private static final long serialVersionUID = 1L;
    private final EVAClientInterface evaClient;

    public EmergenciesHistoryViewer(EVAClientInterface client)
    {
        evaClient = client;
        initComponents();
        initComponents2();
    } // KONSTRUKTOR

    private void initComponents()
    {
        jScrollPane1 = new JScrollPane();
        tHistory = new JTable();
        bOK = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Historie");
        // The dialog is not focusable while it is built; initComponents2() turns focus back on so
        // the dialog can receive key events.
        setFocusable(false);
        setLocationByPlatform(true);
        // Application modality blocks input to every other window of the client while the history
        // is open.
        setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);

        tHistory.setModel(new DefaultTableModel(
        new Object[][]{

        },
        new String[]
        {

        }
        ));
        // A disabled table ignores clicks and selection, so the history is view only.
        tHistory.setEnabled(false);
        tHistory.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(tHistory);


        bOK.setText("OK");
        bOK.setFocusCycleRoot(true);
        bOK.setFocusTraversalPolicyProvider(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 796, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(bOK)));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 558, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bOK)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    } // END

    private void initComponents2()
    {
        // Centres the dialog over the client's main panel.
        setLocationRelativeTo(evaClient.getMainPanel());
        setFocusable(true);
        setResizable(false);

        // The listener sits on the dialog itself, which is why the dialog is made focusable just
        // above.
        addKeyListener(
        new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent keyEvent)
            {
                super.keyPressed(keyEvent);
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE || keyEvent.getKeyCode() == KeyEvent.VK_F9)
                {
                    keyEvent.consume();
                    dispose();
                }
            }
        });

        setIconImage(Icons.getImageIcon("16", "medical", "Case history").getImage());

        bOK.setFocusable(false);
        // OK only hides the dialog, unlike Escape and F9, which dispose it.
        bOK.addActionListener(actionEvent -> setVisible(false)); // LAMBDA EXPRESSION

        bOK.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok")); // NOI18N

        // Tabelle fuer die Historie
        DefaultTableModel model = new DefaultTableModel(
        new Object[][]
        {
        },
        new String[]
        {
            "Datum", // NOI18N
            "Zeitpunkt", // 1
            "Status", // 2
            "" // 3
        }
        )
        {

            // The class is read from the value in row 0, so the table uses its icon renderer for
            // column 3 and a text renderer for the other columns.
            @Override
            public Class getColumnClass(int column)
            {
                return getValueAt(0, column).getClass();
            }
        };
        tHistory.setModel(
            model
        );

        tHistory.setRowHeight(
            tHistory.getRowHeight() * 2
        );
    }

    private void generateTableContent(ArrayList<String> data)
    {
        DefaultTableModel tModel = (DefaultTableModel) tHistory.getModel();
        int size = data.size();
        Object[] history = new Object[tHistory.getColumnCount()];
        for (int index = 0; index < size; index++)
        {
            String[] token = data.get(index).split("\\^");
            // Lines that do not split into exactly three fields are skipped without notice. For
            // "signiert^Y-M-D^h:m:s" the row becomes the date in long style, the time in medium
            // style (both in the default locale), the word "signiert" and the icon mapped to that
            // word.
            if(token.length == 3)
            {
                history[0] = getDate(token[1]).format(
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                );
                history[1] = getTime(token[2]).format(
                    DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)
                );
                history[2] = token[0];
                history[3] = getImage(token[0]);
                tModel.addRow(history);
            }
        }
    }

    /**
     * Methode: getImage()
     * -------------------
     * Wertet den uebergebenen String aus und liefert einsprechend ein Image zurueck
     *
     * @param token   Der String, nach dessen Inhalt die passende ImageIcon zurueck gegeben wird
     *
     * @return image  Das entsprechende ImageIcon
     */
    private ImageIcon getImage(String token)
    {
        String[] typeArray;
        String type;
        // Maps the known status words to an icon given as category;name, which is split at the
        // semicolon below; any other word gets the documentation icon.
        switch (token)
        {
            case "erstellt":
                type = "actions;document-new"; // NOI18N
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

        typeArray = type.split(";");
        return Icons.getImageIcon("16", typeArray[0], typeArray[1]);
    }

    private LocalDate getDate(String item)
    {
        // Expects three numeric parts in year-month-day order. Non-numeric parts throw
        // NumberFormatException, fewer than three parts throw ArrayIndexOutOfBoundsException, and
        // an impossible date throws DateTimeException.
        String[] tokens = item.split("-");
        int year = Integer.parseInt(tokens[0]);
        int month = Integer.parseInt(tokens[1]);
        int days = Integer.parseInt(tokens[2]);
        return LocalDate.of(year, month, days);
    }

    private LocalTime getTime(String item)
    {
        // Uses the same scheme for hour:minute:second; all three parts are required, so a time
        // without seconds fails.
        String[] tokens = item.split(":");
        int hours = Integer.parseInt(tokens[0]);
        int minutes = Integer.parseInt(tokens[1]);
        int seconds = Integer.parseInt(tokens[2]);
        return LocalTime.of(hours, minutes, seconds);
    }

    public void setTextToContent(ArrayList<String> historyInformation)
    {
        // Appends to the existing rows without clearing them, so calling this twice shows the same
        // lines twice.
        generateTableContent(historyInformation);
    }
}
