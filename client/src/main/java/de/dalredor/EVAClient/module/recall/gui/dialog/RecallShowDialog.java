/*
 * Shows a read-only, modal summary of the recall entry selected in AllPatientsTable.table. The
 * constructor stores the client and calls init. init reads the selected row's cells by fixed
 * column index, pairs each with a caption label, lays the pairs out, binds Escape and F9 to close,
 * and makes the dialog visible. Since the dialog is modal and shown inside init, the constructor
 * returns only after the dialog is closed. Nothing is written back; closing just disposes the
 * window.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class RecallShowDialog extends JDialog {

    private JPanel mainPanel;
    private JLabel mainLabel, mainLabel1, mainLabel2, mainLabel3, mainLabel4, mainLabel5, mainLabel6, mainLabel7, mainLabel8, mainLabel9, mainLabel10, mainLabel11;
    private JLabel pnr, pname, geb, recallart, lastDate, bisDate, konktversuch, status, bemr, nextTermin, kmethode;
    /**
     * Supplies the window icons and the main frame the dialog is centred on.
     */
    private final EVAClientInterface evaClient;

    public RecallShowDialog(EVAClientInterface evaclient) {
        this.evaClient = evaclient;
        this.setTitle("Eintrag Information");
        // init also shows the modal dialog, so this call blocks until it is closed.
        init();

    }

    public void init() {
        // With 22 components and 13 rows, GridLayout computes the columns as (22 + 13 - 1) / 13 =
        // 2. Each caption therefore sits left of its value across 11 rows, and the last two rows
        // stay empty.
        mainPanel = new JPanel(new GridLayout(13, 1));
        mainPanel.setBackground(Color.WHITE);
        // A row must be selected, and every cell read must be non-null because toString is called
        // on it. The row is a view index, and JTable.getValueAt also takes view rows and columns.
        // Sorting is therefore followed, but moving columns changes which value is read.
        int selectedRow = AllPatientsTable.table.getSelectedRow();

        mainLabel = createLabel(" PatientenID: ");
        pnr = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 2).toString());

        mainLabel1 = createLabel(" Patientenname: ");
        pname = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 3).toString());

        mainLabel2 = createLabel(" Geburtsdatum: ");
        geb = createLabel(AllPatientsTable.table.getValueAt(AllPatientsTable.table.getSelectedRow(), 4).toString());

        mainLabel3 = createLabel(" Recallart: ");
        recallart = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 5).toString());
        // Column 9 holds the last contact and column 6 the due date.
        String lastDateTable = AllPatientsTable.table.getValueAt(selectedRow, 9).toString();
        String bisDateTable = AllPatientsTable.table.getValueAt(selectedRow, 6).toString();
        
        mainLabel4 = createLabel(" Fälligkeit: ");
        bisDate = createLabel(bisDateTable);
        mainLabel7 = createLabel(" Letzte Kontaktaufnahme: ");

    
        lastDate = createLabel(lastDateTable);
        mainLabel8 = createLabel(" Kontaktversuche: ");
        konktversuch = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 10).toString());

        mainLabel9 = createLabel(" Status: ");
       status = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 11).toString());

        mainLabel5 = createLabel(" Bemerkung: ");
        bemr = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 7).toString());

        mainLabel11 = createLabel(" Nächster Termin: ");
        nextTermin = createLabel(AllPatientsTable.table.getValueAt(selectedRow, 8).toString());

        mainLabel10 = createLabel(" Kontaktmethode: ");
        // Column 12 holds either an empty string or one of the contact icons from Constants.
        // Comparing it with each icon through equals picks the caption. An icon that matches none
        // leaves the label empty.
        Object iconIntable = AllPatientsTable.table.getValueAt(selectedRow, 12);
        mainLabel6 = createLabel("");
        if (!iconIntable.equals("")) {
            if (iconIntable.equals(Constants.PHONE_ICON)) {
                mainLabel6.setIcon(Constants.PHONE_ICON);
                mainLabel6.setText("Anrufen");
            } else if (iconIntable.equals(Constants.SMS_ICON)) {
                mainLabel6.setIcon(Constants.SMS_ICON);
                mainLabel6.setText("SMS");
            } else if (iconIntable.equals(Constants.EMAIL_ICON)) {
                mainLabel6.setIcon(Constants.EMAIL_ICON);
                mainLabel6.setText("E-Mail");
            }
        } else {
            mainLabel6.setText("Keine Kontaktmethode ausgewählt ");
        }

        // The add order alone sets the grid position, pairing caption and value row by row.
        // Bemerkung and Nächster Termin therefore appear before Letzte Kontaktaufnahme, unlike the
        // creation order above.
        mainPanel.add(mainLabel);
        mainPanel.add(pnr);
        mainPanel.add(mainLabel1);
        mainPanel.add(pname);
        mainPanel.add(mainLabel2);
        mainPanel.add(geb);
        mainPanel.add(mainLabel3);
        mainPanel.add(recallart);
        mainPanel.add(mainLabel4);
        mainPanel.add(bisDate);
        mainPanel.add(mainLabel5);
        mainPanel.add(bemr);
        mainPanel.add(mainLabel11);
        mainPanel.add(nextTermin);
        mainPanel.add(mainLabel7);
        mainPanel.add(lastDate);
        mainPanel.add(mainLabel8);
        mainPanel.add(konktversuch);
        mainPanel.add(mainLabel9);
        mainPanel.add(status);
        mainPanel.add(mainLabel10);
        mainPanel.add(mainLabel6);

        add(mainPanel);
        
        // The icons are set only when the client provides them.
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        JRootPane root = getRootPane();
        
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");

            root.getActionMap().put("ESCAPE", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                    
                }
            });
        // F9 is mapped to the same "ESCAPE" action name, so it also just closes the dialog.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ESCAPE");

        // Modality is set before setVisible, so setVisible blocks. pack comes before
        // setLocationRelativeTo, so centring uses the final size.
        setModal(true);
        pack();
        this.setResizable(false);
        setLocationRelativeTo(evaClient.getMainFrame());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Gives every caption and value the same black, 14-point style from Constants.
     */
    private JLabel createLabel(String name) {
        JLabel label = new JLabel(name);
        label.setForeground(Color.BLACK);
        label.setFont(Constants.FONT_14);
        return label;
    }
}
