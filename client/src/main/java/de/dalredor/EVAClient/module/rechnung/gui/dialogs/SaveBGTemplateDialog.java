/*
 * Collects a name for the editor's current content and saves it through EditorPanel.saveAll,
 * either as a new entry or over an existing one picked from a list. The constructor's template
 * number selects a storage type, and the existing main-page and follow-page names for that type
 * are loaded once from InvoiceMumpsHelper. Those names fill the list and prefill the name field
 * when a row is picked. The override checkbox decides between two paths. If the override box is
 * set, the save button writes to the selected entry's key; otherwise it writes to the next free
 * key. The dialog closes only after a successful save.
 */
package de.dalredor.EVAClient.module.rechnung.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.rechnung.gui.components.EditorPanel;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.TreeMap;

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

public class SaveBGTemplateDialog extends JDialog implements ListSelectionListener {

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JButton saveButton, cancelButton;
    private JLabel nameLabel, templateChooserLabel, overrideLabel;
    private JCheckBox overrideCheckBox;
    private JTextField nameTextField;
    private JList list;
    private DefaultListModel model;
    private JScrollPane listScrollPane;
    /**
     * Storage type passed to every saveAll call and to both name lookups; set once in
     * initComponents from the constructor argument.
     */
    private String type;
    private final EVAClientInterface evaClient;
    private final EditorPanel editorPanel;

    /**
     * currentTemplateNumber only picks the storage type: -2 and -3 select the two special types,
     * any other value the ordinary one.
     */
    public SaveBGTemplateDialog(final EVAClientInterface evaClient, final EditorPanel editorPanel, final int currentTemplateNumber) {
        this.evaClient = evaClient;
        this.editorPanel = editorPanel;
        initComponents(currentTemplateNumber);
    }

    private void initComponents(final int currentTemplateNumber) {
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        // Scales the 8 px gap with the client's font factor, truncating toward zero, e.g. a factor
        // of 1.5 gives 12 px.
        final int mediumGap = (int) (8.0F * evaClient.getFontSizeFactor());
        final Insets insMetaPanel = new Insets(mediumGap, mediumGap, 0, mediumGap);

        mainPanel = new JPanel(new GridBagLayout());
        centerPanel = new JPanel(new GridBagLayout());
        buttonPanel = new JPanel();

        // Defaults to "template", so any number other than -2 or -3 keeps the ordinary type.
        type = "template";
        if (currentTemplateNumber == -2) {
            type = "R1";
        }
        if (currentTemplateNumber == -3) {
            type = "R2";
        }
        // Both maps are keyed by template number and captured by the listeners below, so they stay
        // as loaded when the dialog was built. A save does not refresh them.
        final TreeMap<Integer, String> templateMainNames = InvoiceMumpsHelper.getTemplateNames(type, evaClient, "main", false);
        final TreeMap<Integer, String> templateFollowNames = InvoiceMumpsHelper.getTemplateNames(type, evaClient, "follow", false);

        saveButton = new JButton("Speichern", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        saveButton.addActionListener(e -> {
            // An empty name stops the save with a warning and leaves the dialog open for
            // correction.
            if (nameTextField.getText() == null || nameTextField.getText().equals("")) {
                OkDialog.getInstance(evaClient).showDialog(null, null, 2,
                        "Vorlage speichern", "Keine gültige Eingabe", "Bitte geben Sie einen Namen für Ihr Template ein.");
                return;
            }
            // Names of 100 characters or more are rejected; 99 characters still pass.
            if (nameTextField.getText().length() >= 100) {
                OkDialog.getInstance(evaClient).showDialog(null, null, 2,
                        "Vorlage speichern", "Zu langer Kopfname", "Bitte geben Sie einen kürzeren Namen für Ihr Template ein.");
                return;
            }
            if (overrideCheckBox.isSelected()) {
                if (list.getSelectedValuesList().isEmpty()) {
                    OkDialog.getInstance(evaClient).showDialog(null, null, 2,
                            "Vorlage speichern", "Keine gültige Eingabe", "Es wurde keine Vorlage zum Überschreiben ausgewählt.");
                    return;
                } else {
                    // The list is single-selection, so this loop runs once and overwrites the
                    // chosen template's key, taken from the Tuple's first value.
                    for (Object o : list.getSelectedValuesList()) {
                        editorPanel.saveAll((((Tuple<Integer, String>) o).getX()), type, nameTextField.getText(), false);
                    }
                }
            } else {
                // New templates get the next key after the highest existing one, e.g. keys {4, 7}
                // give 8. With no existing templates the first key is 4.
                if (templateMainNames == null || templateMainNames.isEmpty()) {
                    editorPanel.saveAll(4, type, nameTextField.getText(), false);
                } else {
                    editorPanel.saveAll(templateMainNames.lastKey() + 1, type, nameTextField.getText(), false);
                }

            }
            // Reached only after a save call; every validation failure returns earlier and keeps
            // the dialog open.
            dispose();
        });
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        nameLabel = new JLabel("Name: ");
        templateChooserLabel = new JLabel("Vorlage überschreiben: ");
        overrideLabel = new JLabel("Überschreiben existierender Vorlagen: ");

        nameTextField = new JTextField();
        nameTextField.setEditable(true);
        nameTextField.setPreferredSize(new Dimension(100, 30));

        overrideCheckBox = new JCheckBox();
        // Toggling override enables or disables the list and its scroll bars together, matching
        // the disabled state they start in.
        overrideCheckBox.addActionListener((ActionEvent event) -> {
            JCheckBox checkBox = (JCheckBox) event.getSource();
            listScrollPane.getHorizontalScrollBar().setEnabled(checkBox.isSelected());
            listScrollPane.getVerticalScrollBar().setEnabled(checkBox.isSelected());
            listScrollPane.getViewport().getView().setEnabled(checkBox.isSelected());
        });

        list = new JList();
        model = new DefaultListModel();
        for (final int key : templateMainNames.keySet()) {
            // Each row holds the template key and a combined label. The follow-page part is null
            // in the text when that key has no follow-page name.
            final Tuple<Integer, String> item = new Tuple<>(key, "Hauptseite: " + templateMainNames.get(key) + "; Folgeseite: " + templateFollowNames.get(key));
            model.addElement(item);
        }
        list.setModel(model);
        list.setCellRenderer(new MyListCellRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Acts only on the final event of a selection change. With override on, picking a row
        // copies that template's main name into the name field. With override off, any pick is
        // undone and the field is cleared.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                if (overrideCheckBox.isSelected()) {
                    if (list.getSelectedIndices().length > 0) {
                        nameTextField.setText(templateMainNames.get(((Tuple<Integer, String>) list.getSelectedValue()).getX()));
                    }
                } else {
                    list.clearSelection();
                    nameTextField.setText("");
                }
            }
        });
        list.setVisibleRowCount(7);
        listScrollPane = new JScrollPane(list);
        // The list starts disabled because the override box starts unchecked.
        listScrollPane.getHorizontalScrollBar().setEnabled(false);
        listScrollPane.getVerticalScrollBar().setEnabled(false);
        listScrollPane.getViewport().getView().setEnabled(false);

        centerPanel.add(templateChooserLabel, Misc.createGBC(0, 0, -1, insMetaPanel));
        centerPanel.add(listScrollPane, Misc.createGBC(1, 0, -1, insMetaPanel));
        centerPanel.add(overrideLabel, Misc.createGBC(0, 1, -1, insMetaPanel));
        centerPanel.add(overrideCheckBox, Misc.createGBC(1, 1, -1, insMetaPanel));
        centerPanel.add(nameLabel, Misc.createGBC(0, 2, -1, insMetaPanel));
        centerPanel.add(nameTextField, Misc.createGBC(1, 2, -1, insMetaPanel));

        mainPanel.add(centerPanel, Misc.createGBC(0, 0, -1, insMetaPanel));
        mainPanel.add(buttonPanel, Misc.createGBC(0, 1, -1, insMetaPanel));

        setContentPane(mainPanel);

        final JRootPane root = getRootPane();
        // Bound at window level so Escape closes the dialog from any focused component, without
        // saving.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * The dialog is modal, so setVisible blocks the caller until a save, cancel or Escape disposes
     * it.
     */
    public void showDialog() {
        setTitle("Vorlage speichern.");
        setModal(true);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        setVisible(true);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Shows only the text before the first ';', i.e. the main-page part of the label. The
            // "<html>" prefix lets Swing render it as HTML.
            String labelText = "<html>" + ((Tuple<Integer, String>) value).getY().split(";")[0];
            setText(labelText);
            return this;
        }
    }
}
