/*
 * Shows a modal dialog where the user ticks which search categories stay visible, and saves the
 * unticked ones on the server as blocked. On construction one server command fetches the
 * categories, which are parsed into checkbox items that all start ticked. A second command then
 * returns the blocked codes, and matching items are unticked. Clicking a row toggles its item. Ok
 * gathers the unticked codes, hands them to SuchfeldPanel, sends them to the server and closes the
 * dialog. Server failures are only logged, leaving the list empty or fully ticked.
 */
package de.dalredor.EVAClient.eastside.suche;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class SucheinstellungenDialog extends JDialog implements ActionListener {

    /**
     * Raw reply of the category command; it stays null when the call throws.
     */
    private String kategorien = null;
    private EVAClient evaClient = null;
    private DefaultListModel<CheckboxListItem> kategorienModel = new DefaultListModel<CheckboxListItem>();
    /**
     * Fields of the split category reply; from index 2 on they come in label and code pairs.
     */
    private String[] kats = null;

    /**
     * Creates new form SucheinstellungenDialog
     */
    public SucheinstellungenDialog(JComponent parent, EVAClient evaClient) {
        // Must be set before the two setup calls, which use the client for server commands, the
        // logger and icons.
        this.evaClient = evaClient;
        this.initComponents();
        this.otherComponents();
        this.setLocationRelativeTo(parent);
        this.setTitle("Sucheinstellungen");
        // The dialog is modal, so this call blocks until it is disposed; the constructor returns
        // only after Ok or closing.
        this.setVisible(true);
    }

    /**
     * Creates the components of the form and arranges them in the layout.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        kategorienJList = new JList<>();
        jLabel1 = new JLabel();
        ok = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);

        // Overridden by multi-interval selection in otherComponents; the list's own selection
        // never drives the checkbox state.
        kategorienJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        kategorienJList.setVisibleRowCount(2);
        jScrollPane1.setViewportView(kategorienJList);

        jLabel1.setText("Sichtbare Kategorien:");

        ok.setText("Ok");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(ok, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 214, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(ok, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }

    /**
     * Needs initComponents to have run first, since it wires the button and list created there.
     */
    private void otherComponents() {
        this.ok.addActionListener(this);
        try {

            this.kategorien = this.evaClient.getEVAConnector()
                                        .executeCommand(this.evaClient.getUCI(), "W $$GETKATS^EVASUCH1()");

        } catch (NullPointerException ex) {

            // kategorien stays null here, so the warning branch below runs and the list stays
            // empty.
            this.evaClient.getLogger().log(Level.SEVERE, "UCI ist null", ex);

        } catch (RemoteException | MumpsExecuteException ex) {

            this.evaClient.getLogger().log(Level.SEVERE, "Keine Verbindung zur Datenbank", ex);

        }

        if (this.kategorien == null || this.kategorien.isEmpty()) {
            this.evaClient.getLogger().log(Level.WARNING, "Es konnten keine Kategorien gefunden werden");
        } else {
            // The first two characters are dropped and the rest is split on the two-character
            // separator. For example, a split result of six fields gives two items, (field 2,
            // field 3) and (field 4, field 5); fields 0 and 1 are skipped.
            this.kats = this.kategorien.substring(2).split("\\$\\&");
            // The bound length minus 1 keeps i + 1 in range, so an odd trailing field is ignored.
            for (int i = 2; i < (this.kats.length - 1); i += 2) {
                this.kategorienModel.addElement(new CheckboxListItem(this.kats[i], this.kats[i + 1]));
            }
        }
        // Must follow the model filling because the renderer reads each item's own ticked flag.
        this.kategorienJList.setCellRenderer(new CheckboxListRenderer());
        this.kategorienJList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.kategorienJList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                JList<CheckboxListItem> list = (JList<CheckboxListItem>) event.getSource();
                // Get index of item clicked
                int index = list.locationToIndex(event.getPoint());
                // locationToIndex yields -1 when the list has no rows, so there is no item to
                // toggle.
                if (index < 0) {
                    return;
                }
                // The item is changed in place in the shared model, so actionPerformed later sees
                // the toggled flag.
                CheckboxListItem item = list.getModel().getElementAt(index);
                // Toggle selected state
                item.setSelected(!item.isSelected());
                // Repaint cell
                list.repaint(list.getCellBounds(index, index));
            }

        });
        this.kategorienJList.setModel(this.kategorienModel);
        this.setIconImages(this.evaClient.getIconImages());
        // Runs after the model is set, because it unticks items already in the model.
        this.setzeSelection();
        this.pack();
    }

    /**
     * Asks the server for blocked codes, splits them the same way as the category reply, and
     * unticks each item whose code is among them. Items not listed keep the ticked state set by
     * their constructor. A failed call leaves every item ticked.
     */
    public void setzeSelection() {
        String mReturn = null;
        try {
            mReturn = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), "W $$GETBLOCK^EVASUCH1()");
        } catch (NullPointerException | RemoteException | MumpsExecuteException ex) {
            this.evaClient.getLogger().log(Level.WARNING, "Keine Verbindung zur Datenbank", ex);
        }
        if (mReturn != null && !mReturn.isEmpty()) {
            String[] geblockteKuerzel = mReturn.substring(2).split("\\$\\&");
            for (int i = 0; i < this.kategorienModel.size(); i++) {
                CheckboxListItem item = this.kategorienModel.elementAt(i);
                for (String geblockt : geblockteKuerzel) {
                    // break stops at the first match, so duplicate codes in the reply have no
                    // further effect.
                    if (item.kuerzel.equals(geblockt)) {
                        this.kategorienModel.elementAt(i).setSelected(false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every unticked item's code goes into the block list, in model order.
        ArrayList<String> blockList = new ArrayList<>();
        String block = "";
        for (int i = 0; i < this.kategorienModel.size(); i++) {
            CheckboxListItem item = this.kategorienModel.elementAt(i);
            if (!item.isSelected) {
                blockList.add(item.kuerzel);
            }
        }
        for (String s : blockList) {
            // Codes are joined with no separator: unticked codes "AB" and "CD" give the string
            // "ABCD".
            block += s;
        }
        // The panel gets the list before the server call, so a failing call still changes what the
        // panel hides.
        SuchfeldPanel.setzeVerborgenListe(blockList);
        try {
            this.evaClient.getEVAConnector()
                       .executeCommand(this.evaClient.getUCI(), "D SETBLOCK^EVASUCH1(\"" + block + "\")");
        } catch (NullPointerException | RemoteException | MumpsExecuteException ex) {
            this.evaClient.getLogger().log(Level.WARNING, "Keine Verbindung zur Datenbank", ex);
        }
        // Runs even when saving failed, after the new hidden list has been set.
        SuchfeldPanel.update();
        this.dispose();
    }

    /**
     * One category row: a label shown as text, a code used for blocking, and a ticked flag toggled
     * by clicks.
     */
    class CheckboxListItem {

        private String label;
        private String kuerzel;
        private boolean isSelected = false;

        public CheckboxListItem(String label, String kuerzel) {
            this.label = label;
            this.kuerzel = kuerzel;
            // New items start ticked, so every category is visible unless the blocked reply names
            // it.
            this.isSelected = true;
        }

        public boolean isSelected() {
            return this.isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * A single checkbox is reused to paint every row of the list.
     */
    class CheckboxListRenderer extends JCheckBox implements ListCellRenderer<CheckboxListItem> {

        @Override
        public Component getListCellRendererComponent(JList<? extends CheckboxListItem> list,
                                                      CheckboxListItem value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            this.setEnabled(list.isEnabled());
            // The tick comes from the item's flag and not from the list's selection argument, so
            // highlighting rows does not change it.
            this.setSelected(value.isSelected());
            this.setFont(list.getFont());
            this.setBackground(list.getBackground());
            this.setForeground(list.getForeground());
            this.setText(value.toString());
            // Returning the same instance is enough because the list only paints it and never
            // keeps it per row.
            return this;
        }
    }

    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JList<CheckboxListItem> kategorienJList;
    private JButton ok;
}
