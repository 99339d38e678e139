/*
 * Saves the selected editor content as a named invoice header in the ^PRM("BG","invoice",type)
 * global, through EditorPanel.saveSelected. It uses M commands sent via the client's connector.
 * There are three save paths, chosen by two mutually clearing checkboxes. Override kills the
 * chosen header's main node and rewrites it from text element 1. Follow appends a text element to
 * the highest-numbered header. With neither box set, a new header is created under the next free
 * number after a duplicate-name check. Existing names are loaded once at build time for the list
 * and that check. The highest numbers are queried fresh at each save.
 */
package de.dalredor.EVAClient.module.rechnung.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.rechnung.gui.components.EditorPanel;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import util.Misc;

public class SaveHeaderDialog extends JDialog implements ListSelectionListener {

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JButton saveButton, cancelButton;
    private JLabel nameLabel, templateChooserLabel, overrideLabel, followLabel;
    private JCheckBox overrideCheckBox, followCheckBox;
    private JTextField nameTextField;
    private JList list;
    private DefaultListModel model;
    private JScrollPane listScrollPane;
    private final EVAClientInterface evaClient;
    private final EditorPanel editorPanel;
    /**
     * Third subscript of every ^PRM node this dialog reads, kills or writes, and the type passed
     * to saveSelected.
     */
    private final String headType;

    public SaveHeaderDialog(final EVAClientInterface evaClient, final EditorPanel editorPanel, final int currentTemplateNumber) {
        this.evaClient = evaClient;
        this.editorPanel = editorPanel;
        // Maps -3 and -2 to the two special header types; every other number uses the ordinary
        // "head" type.
        switch (currentTemplateNumber) {
            case -3:
                headType = "R2";
                break;
            case -2:
                headType = "R1";
                break;
            default:
                headType = "head";
        }
        initComponents();
    }

    private void initComponents() {
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        mainPanel = new JPanel(new GridBagLayout());
        centerPanel = new JPanel(new GridBagLayout());
        buttonPanel = new JPanel();

        followLabel = new JLabel("zu bestehenden Kopf hinzufügen: ");
        followCheckBox = new JCheckBox();
        // Selecting follow clears override and enables the list. Deselecting it leaves the list's
        // enabled state unchanged.
        followCheckBox.addActionListener((ActionEvent event) -> {
            JCheckBox checkBox = (JCheckBox) event.getSource();
            if (checkBox.isSelected()) {
                overrideCheckBox.setSelected(false);
                listScrollPane.getHorizontalScrollBar().setEnabled(checkBox.isSelected());
                listScrollPane.getVerticalScrollBar().setEnabled(checkBox.isSelected());
                listScrollPane.getViewport().getView().setEnabled(checkBox.isSelected());
            }
        });
        // Loaded once here. Entries saved while the dialog is open are not in these maps or in the
        // list.
        final TreeMap<Integer, String> templateMainNames = InvoiceMumpsHelper.getTemplateNames(headType, evaClient, "main", false);
        final TreeMap<Integer, String> templateFollowNames = InvoiceMumpsHelper.getTemplateNames(headType, evaClient, "follow", false);

        saveButton = new JButton("Speichern", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        saveButton.addActionListener(e -> {
            // Unlike the template dialog, the name length is not limited here; only an empty name
            // is rejected.
            if (nameTextField.getText() == null || nameTextField.getText().equals("")) {
                OkDialog.getInstance(evaClient).showDialog(null, null, 2,
                        "Kopf speichern", "Keine gültige Eingabe", "Bitte geben Sie einen Namen für Ihren Kopf ein.");
                return;
            }
            // Override returns before the number lookup below, so the follow and new-header paths
            // run only when override is off.
            if (overrideCheckBox.isSelected()) {
                if (list.getSelectedValuesList().isEmpty()) {
                    OkDialog.getInstance(evaClient).showDialog(null, null, 2,
                            "Kopf speichern", "Keine gültige Eingabe", "Es wurde kein Kopf zum Überschreiben ausgewählt.");
                    return;
                } else {
                    for (Object o : list.getSelectedValuesList()) {
                        try {
                            // The existing "main" node of the chosen head is killed first, so
                            // saveSelected refills it from text element 1. A failed kill is
                            // logged and stops the save.
                            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),"K ^PRM(\"BG\",\"invoice\",\"" + headType + "\"," + ((Tuple<Integer, String>) o).getX() + ",\"main\")");
                        } catch (RemoteException | MumpsExecuteException ex) {
                            Logger.getLogger(EditorPanel.class.getName()).log(Level.SEVERE, null, ex);
                            return;
                        }
                        // Rewrites the killed main node starting at text element 1, under the same
                        // header number the user picked.
                        editorPanel.saveSelected(headType, ((Tuple<Integer, String>) o).getX(), 1, nameTextField.getText());
                    }
                    // The dialog closes only after every selected header was rewritten; a failed
                    // kill returns earlier and leaves it open.
                    dispose();
                    return;
                }
            }

            int lastTemplateID = 0;
            String s = "";

            try {
                // $O with direction -1 starting from "" returns the highest existing head number
                // for this type. An empty result leaves lastTemplateID at 0; a failed command stops the save.
                s = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),"W $O(^PRM(\"BG\",\"invoice\",\"" + headType + "\",\"\"),-1)");
            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(SaveHeaderDialog.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // A reply that is not an integer would make parseInt throw NumberFormatException out
            // of the listener, and the save would not happen.
            if (s != null && !s.equals("")) {
                lastTemplateID = Integer.parseInt(s);
            }

            // Follow appends to the highest-numbered header, not to the list selection. For
            // example, with header 5 holding text elements up to 3, the content is saved as
            // element 4 of header 5. If no header exists, the number stays 0 and the element
            // number becomes 1.
            if (followCheckBox.isSelected()) {
                int lastTextElement = 0;
                try {
                    s = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),"W $O(^PRM(\"BG\",\"invoice\",\"" + headType + "\"," + lastTemplateID + ",\"main\",\"textElement\",\"\"),-1)");
                } catch (RemoteException | MumpsExecuteException ex) {
                    Logger.getLogger(SaveHeaderDialog.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
                if (s != null && !s.equals("")) {
                    lastTextElement = Integer.parseInt(s);
                }
                editorPanel.saveSelected(headType, lastTemplateID, lastTextElement + 1, nameTextField.getText());
            } else {
                // The comparison is exact and case-sensitive against the main-page names loaded
                // when the dialog was built.
                for (final int key : templateMainNames.keySet()) {
                    if (templateMainNames.get(key).equals(nameTextField.getText())) {
                        OkDialog.getInstance(evaClient).showDialog(null, null, 2,
                                "Kopf speichern", "Keine gültige Eingabe", "Es existiert bereits ein Kopf mit diesem Namen. Bitte geben Sie ein anderen Namen ein.");
                        return;
                    }
                }
                // A new header gets the next number after the highest existing one, e.g. 5 gives
                // 6; with no headers it becomes 1. Its content starts at text element 1.
                editorPanel.saveSelected(headType, lastTemplateID + 1, 1, nameTextField.getText());
            }
            dispose();
        });
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.addActionListener(e -> {
            dispose();
        });
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        nameLabel = new JLabel("Name: ");
        templateChooserLabel = new JLabel("Vorlage überschreiben: ");
        overrideLabel = new JLabel("Überschreiben existierender Vorlagen: ");

        nameTextField = new JTextField();
        nameTextField.setEditable(true);
        nameTextField.setPreferredSize(new Dimension(100, 30));

        overrideCheckBox = new JCheckBox();
        // Any toggle of override clears follow, so at most one of the two boxes is set. The list's
        // enabled state then follows override.
        overrideCheckBox.addActionListener((ActionEvent event) -> {
            JCheckBox checkBox = (JCheckBox) event.getSource();
            followCheckBox.setSelected(false);
            listScrollPane.getHorizontalScrollBar().setEnabled(checkBox.isSelected());
            listScrollPane.getVerticalScrollBar().setEnabled(checkBox.isSelected());
            listScrollPane.getViewport().getView().setEnabled(checkBox.isSelected());
        });

        list = new JList();
        model = new DefaultListModel();
        for (final int key : templateMainNames.keySet()) {
            final Tuple<Integer, String> item = new Tuple<>(key, "Hauptseite: " + templateMainNames.get(key) + "; Folgeseite: " + templateFollowNames.get(key));
            model.addElement(item);
        }
        list.setModel(model);
        list.setCellRenderer(new MyListCellRenderer());
        // Both boxes are unselected at this point, so this check runs once at build time and does
        // not follow later checkbox changes.
        if (followCheckBox.isSelected() || overrideCheckBox.isSelected()) {
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        // With either box set, picking a row copies its main-page name into the name field. With
        // neither set, the pick is undone and the field is emptied.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                if (followCheckBox.isSelected() || overrideCheckBox.isSelected()) {
                    if (list.getSelectedIndices().length > 0) {
                        nameTextField.setText(templateMainNames.get(((Tuple<Integer, String>) list.getSelectedValue()).getX()));
                    }
                } else {
                    list.clearSelection();
                    nameTextField.setText("");
                }
            }
        });
        list.setVisibleRowCount(3);
        listScrollPane = new JScrollPane(list);
        // The list starts disabled until one of the checkboxes enables it.
        listScrollPane.getHorizontalScrollBar().setEnabled(false);
        listScrollPane.getVerticalScrollBar().setEnabled(false);
        listScrollPane.getViewport().getView().setEnabled(false);

        centerPanel.add(templateChooserLabel, Misc.createGBC(0, 0, -1));
        centerPanel.add(listScrollPane, Misc.createGBC(1, 0, -1));
        centerPanel.add(overrideLabel, Misc.createGBC(0, 1, -1));
        centerPanel.add(overrideCheckBox, Misc.createGBC(1, 1, -1));
        centerPanel.add(followLabel, Misc.createGBC(0, 2, -1));
        centerPanel.add(followCheckBox, Misc.createGBC(1, 2, -1));
        centerPanel.add(nameLabel, Misc.createGBC(0, 3, -1));
        centerPanel.add(nameTextField, Misc.createGBC(1, 3, -1));

        mainPanel.add(centerPanel, Misc.createGBC(0, 0, -1));
        mainPanel.add(buttonPanel, Misc.createGBC(0, 1, -1));

        setContentPane(mainPanel);

        final JRootPane root = getRootPane();
        // Escape anywhere in the window closes the dialog without saving or killing anything.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * Modal display: the caller's thread waits here until one of the dispose paths closes the
     * dialog.
     */
    public void showDialog() {
        setTitle("Kopf speichern.");
        setModal(true);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        setVisible(true);
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Shows the main-page part of the label and, on a second line, the follow-page part.
            // The parts are split at ';', so index 1 ends at the next ';' if a name contains one.
            final String labelText = "<html>" + ((Tuple<Integer, String>) value).getY().split(";")[0] + "<br/>"
                    + "   " + ((Tuple<Integer, String>) value).getY().split(";")[1];
            setText(labelText);
            return this;
        }
    }
}
