/*
 * Shows a modal, fixed reference table of the placeholder variables available in the editor, each
 * with a short description, plus a cancel button. The constructor stores the client, takes its
 * icon images and calls initComponents. initComponents builds the layout and ends by packing and
 * showing the window. Because the dialog is modal, the constructor does not return until the
 * window is closed. The cancel button and the Escape key both lead to exit, which disposes the
 * window.
 */
package de.dalredor.EVAClient.module.rechnung.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import util.Misc;

public class InfoDialog extends JDialog {

    private JPanel mainPanel;
    private JLabel description;
    private JLabel description2;
    /**
     * Icon images are read from the client once in the constructor and applied to the window just
     * before it is shown.
     */
    private final List<Image> V2Icons;
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    private final EVAClientInterface evaClient;

    /**
     * Building and showing both happen here, so creating an instance is enough to display the
     * dialog.
     */
    public InfoDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.V2Icons = evaClient.getIconImages();
        initComponents();

    }

    private void exit() {
        this.dispose();
    }

    private void initComponents() {
        // The gap in pixels is scaled by the client font size factor and truncated by the int
        // cast; for example, a factor of 1.3 gives 10.4, stored as 10.
        final int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        this.mainPanel = new JPanel(new GridBagLayout());
        
        this.description = new JLabel("Tabelle aller nutzbarer Variablen, mit kurzer Beschreibung,");
        this.description2 = new JLabel("für die Art von Daten für die sie benutzt werden:");
        this.btCancel.addActionListener(e -> exit());
        
        String[] columns = {"Name der Variable", "Beschreibung"};
        // The rows are fixed in code, and each pairs one placeholder token with its meaning as
        // shown in the table; adding a variable means adding a row here.
        Object[][] data = {
            {"$DATUM$", "aktuelles Datum"},
            {"$PVORNAME$", "Patienten Vorname"},
            {"$PNACHNAME$", "Patienten Nachname"},
            {"$RNUMMER$", "Rechnungsnummer"},
            {"$RDATUM$", "Rechnungsdatum"},
            {"$ABS1$", "Vollständiger Name"},
            {"$ABS2$", "Facharztbezeichnung"},
            {"$ABS3$", "PLZ und Ort"},
            {"$ABS4$", "Straße und Hausnummer"},
            {"$ABS5$", "Telefonnummer"},
            {"$IK1$", "IK-Nummer der Praxis"},
            {"$IBAN1$", "IBAN der Praxis"},
            {"$BIC1$", "BIC der Praxis"},
            {"$KONTOINH1$", "Kontoinhaber der Praxis"},
            {"$BANK1$", "Bankname der Praxis"},
            {"$IK2$", "IK-Nummer des Krankenhaus/Ambulanz"},
            {"$IBAN2$", "IBAN des Krankenhaus/Ambulanz"},
            {"$BIC2$", "BIC des Krankenhaus/Ambulanz"},
            {"$BANK2$", "Bankname des Krankenhaus/Ambulanz"}
        };

        JTable table = new JTable(data, columns);
        Insets insMetaPanel = new Insets(mediumGap, mediumGap, mediumGap, mediumGap);
        this.mainPanel.add(description, Misc.createGBC(0, 0, -1, new Insets(mediumGap, mediumGap, 0, mediumGap)));
        this.mainPanel.add(description2, Misc.createGBC(0, 1, -1, new Insets(0, mediumGap, mediumGap, mediumGap)));
        this.mainPanel.add(new JScrollPane(table), Misc.createGBC(0, 2, -1, insMetaPanel));
        // The button has its own constraints with no fill and a centered anchor, so it keeps its
        // preferred size instead of stretching.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;

        this.mainPanel.add(btCancel, constraints);

        setLayout(new GridBagLayout());
        add(mainPanel, Misc.createGBC(0, 0, -1, insMetaPanel)); //$NON-NLS-1$

        setTitle("BG-Editor Variablen");
        setMinimumSize(new Dimension(580, 400));
        JRootPane root = this.getRootPane();
        // The binding is on the root pane for the whole focused window, so Escape closes the
        // dialog whichever child has focus, including the table.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                InfoDialog.this.exit();
            }
        });
        // Modality must be set before setVisible, which then blocks until exit disposes the
        // dialog.
        this.setModal(true);
        setIconImages(V2Icons);
        pack();
        setVisible(true);
    }
}
