/*
 * Builds and shows a modal window that lists third-party components. It contains a caption, a
 * scrollable ThirdPartyTable sized to fit its columns, and an OK button. Everything is assembled
 * in initComponents, called from the constructor, and that method ends with setVisible(true).
 * Because the dialog is modal, the constructor returns only after OK, Escape or the window's close
 * button has disposed it.
 */
package de.dalredor.EVAClient.dialogs.thirdparty;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ThirdPartyDialog extends JDialog {

    private final Component parentComponent;
    private final String progName;
    private JLabel thirdPartyLabel;
    /**
     * Field initializers below run before this body, so the button panel, OK button and exit
     * action already exist when initComponents uses them; the parent is kept only for positioning
     * the dialog.
     */
    public ThirdPartyDialog(Component parent, String progName, EVAClient evaclient) {
        this.parentComponent = parent;
        this.progName = progName;
        initComponents(evaclient);
    }

    private final JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
    private final JButton okButton = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok"));
    /**
     * Shared by the OK button and the Escape key binding, so both close the dialog the same way,
     * by disposing it.
     */
    private final Action exitAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    };

    private ThirdPartyTable thirdPartyTable;
    private JScrollPane tableScrollPane;


    private void initComponents(EVAClient evaclient) {
        thirdPartyLabel = new JLabel(progName + " verwendet die folgenden Bibliotheken und Komponenten von Drittanbietern:");

        thirdPartyTable = new ThirdPartyTable(progName, evaclient);

        tableScrollPane = new JScrollPane(thirdPartyTable);
        thirdPartyTable.packAll(); // set size so that all content in all cells is visible
        // Sets the viewport to the table's width after packing while keeping the height the
        // viewport already reports, which for a table comes from its preferred scrollable viewport
        // size covering all rows.
        tableScrollPane.getViewport().setPreferredSize(new Dimension(
                thirdPartyTable.getPreferredSize().width, // Jetzt sollten die Spalten breit genug sein (packAll)
                tableScrollPane.getViewport().getPreferredSize().height));

        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.addActionListener(exitAction);
        buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPanel.add(okButton, "align center");

        // Icons are applied only when the client supplies them; otherwise the window keeps its
        // default icon.
        if (evaclient.getIconImages() != null) {
            setIconImages(evaclient.getIconImages());
        }
        setTitle(this.progName + " - Hinweise zu Bibliotheken und Komponenten von Drittanbietern");
        setModal(true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        setLayout(new BorderLayout());
        add(thirdPartyLabel, BorderLayout.PAGE_START);
        add(tableScrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        // Enter triggers OK through the default button, and Escape runs the same exit action while
        // any component in the dialog has focus.
        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5)); // Platz um den Inhalt
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", exitAction);
        // pack must run before setLocationRelativeTo so that positioning uses the final size.
        pack();
        setLocationRelativeTo(parentComponent);

        okButton.requestFocusInWindow();
        // Because the dialog is modal, this call blocks until the dialog is disposed.
        setVisible(true);
    }

}
