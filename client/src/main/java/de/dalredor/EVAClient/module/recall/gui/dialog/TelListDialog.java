/*
 * Shows a telephone list table in a dialog above a right-aligned row of print and cancel buttons.
 * The constructor stores the client, its printer and the parent, then calls initComponents, which
 * builds the layout, binds keys to closing and shows the dialog. Clicks from both buttons go
 * through actionPerformed: cancel disposes the dialog, and print calls drucken. drucken creates a
 * RecallPrintDialogSetting on first use, gives it a new RecallTelPrintTable and shows it.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.swing.JideButton;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.RecallTelPrintTable;
import de.dalredor.EVAClient.module.recall.table.TelListTable;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class TelListDialog extends JDialog implements ActionListener {

    /**
     * Static, so they are shared by all instances; each new dialog overwrites them in
     * initComponents.
     */
    public static JPanel mainPanel, buttonPanel;
    EVAClientInterface evaClient;
    private JideButton printButton, abbrechenButton;
    TelListTable telList;
    private final J2Printer14 printer;
    private RecallPrintDialogSetting printDialog;
    RecallTelPrintTable einRecallPrintTable;
    private final Component parent;

    /**
     * printer and parent are final and must be set here. initComponents runs last because it shows
     * the dialog, and parent is only needed there to place the window.
     */
    public TelListDialog(EVAClientInterface evaClient, Component parent) {
        this.evaClient = evaClient;
        printer = evaClient.getJ2Printer14();
        this.parent = parent;
        setTitle("TelefonListe");

        initComponents();
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBackground(Color.WHITE);
        // The mnemonics make Alt+D print and Alt+A cancel, matching a letter in each label.
        printButton = createJideButton("Drucken", Icons.getImageIcon("16", "actions", "document-print"));
        printButton.setFont(Constants.FONT_14);
        printButton.setMnemonic(KeyEvent.VK_D);
        printButton.setForeground(Constants.EBACKGROUND2);
        abbrechenButton = createJideButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        abbrechenButton.setFont(Constants.FONT_14);
        abbrechenButton.setMnemonic(KeyEvent.VK_A);
        abbrechenButton.setForeground(Constants.EBACKGROUND2);
        buttonPanel.add(printButton);
        buttonPanel.add(abbrechenButton);
        telList = new TelListTable();
        // The table's scroll pane sits in the centre, so it gets all the space the button row at
        // PAGE_END leaves when the dialog is resized.
        mainPanel.add(telList.scroll, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        add(mainPanel);
        // The size is set before pack, so pack sizes the window to hold 900 by 450 of content plus
        // its frame.
        mainPanel.setPreferredSize(new Dimension(900, 450));
        // The client's icons are used only when it has some; otherwise the window keeps its
        // default icon.
        if(evaClient.getIconImages() != null) setIconImages(evaClient.getIconImages());
        
        JRootPane root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW lets Escape work even while the table or a button has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // F9 is bound to the same "ESCAPE" action, so F9 also closes the dialog.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ESCAPE");
        setModal(true);
        pack();
        // This follows pack because centring on the parent needs the window's final size.
        setLocationRelativeTo(parent);
        setResizable(true);
        // Closing the window by its frame button disposes it, just as Escape, F9 and Abbrechen do.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The dialog is modal, so this call blocks until it is closed, and the constructor returns
        // only after that.
        setVisible(true);
    }

    private JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        // Insets are top, left, bottom, right: 8 above and below, 3 on the left and 7 on the
        // right.
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.RIGHT);
        // Every button reports to this dialog, and actionPerformed tells them apart by source.
        button.addActionListener(this);

        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events from any other source are ignored.
        if (e.getSource().equals(printButton))
            drucken();
        else if (e.getSource().equals(abbrechenButton))
            dispose();
    }

    private void drucken() {
        // The print settings dialog is built once and reused on later clicks. Only its print panel
        // is replaced with a fresh table each time.
        if (printDialog == null) {
            printDialog = new RecallPrintDialogSetting(evaClient, Recall.patient, einRecallPrintTable, printer);
        }
        // Each click builds a new table, so the print panel always shows freshly built content
        // rather than a previous print's table.
        RecallTelPrintTable printPanel = new RecallTelPrintTable();
        printDialog.setPrintPanel(printPanel);
        printDialog.setVisible(true);

    }

}
