/*
 * Builds a modal dialog that saves the current editor content as a template, either under a new
 * name or over existing templates chosen from a list. The constructor stores the client, the
 * editor and the follow-page flag, then initComponents loads the main-page and follow-page
 * template names for the document type and builds the list, checkboxes and buttons. The save
 * action checks the input and then calls editorPanel.saveAll, either once for each selected
 * template number or once with a new number. After construction, showDialog must be called to size
 * and display the dialog, which stays open until save, cancel or Escape disposes it.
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

/**
 * This dialog is used to save a template under a chosen name.
 * <p>
 * It implements the dialog that opens when the save button is pressed
 *
 */
public class SaveTemplateDialog extends JDialog implements ListSelectionListener {

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JButton saveButton;
    private JButton cancelButton;
    private JLabel nameLabel;
    private JLabel templateChooserLabel;
    private JLabel overrideLabel;
    private JLabel followLabel;
    private JCheckBox overrideCheckBox;
    private JCheckBox followCheckBox;
    private JTextField nameTextField;
    /**
     * Fixed at construction: it sets the read-only follow checkbox and, when true, forces
     * overwrite mode with multiple selection.
     */
    private final boolean isFollowPage;

    private JList list;
    /**
     * Holds Tuple items whose X is a main template number and whose Y is the "Hauptseite: …;
     * Folgeseite: …" text that MyListCellRenderer splits at the semicolon.
     */
    private DefaultListModel model;
    private JScrollPane listScrollPane;

    private final EVAClientInterface evaClient;
    private final EditorPanel editorPanel;

    /**
     * creates a new {@link SaveTemplateDialog}
     *
     * @param evaClient a reference to the {@link EVAClientInterface}
     * @param editorPanel the {@link EditorPanel} currently in use
     * @param currentTemplateNumber this param tells the number of the current template and therefore the type of document
     * @param isFollowPage this param tells if the current page is a follow page
     */
    public SaveTemplateDialog(EVAClientInterface evaClient, EditorPanel editorPanel, int currentTemplateNumber, boolean isFollowPage) {
        super();
        this.evaClient = evaClient;
        this.editorPanel = editorPanel;
        this.isFollowPage = isFollowPage;
        initComponents(currentTemplateNumber);
    }

    private void initComponents(int currentTemplateNumber) {
        // Icon images are applied only when the client provides them.
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        mainPanel = new JPanel(new GridBagLayout());
        centerPanel = new JPanel(new GridBagLayout());
        buttonPanel = new JPanel();

        followLabel = new JLabel("als Folgeseite: ");

        followCheckBox = new JCheckBox();
        // Disabled, so the user cannot change it and its state always equals isFollowPage.
        followCheckBox.setEnabled(false);
        followCheckBox.setSelected(isFollowPage);

        // Maps the template number to the type that is queried: -2 gives "R1", -3 gives "R2", and
        // any other number keeps "template".
        String type = "template";
        if (currentTemplateNumber == -2) {
            type = "R1";
        }
        if (currentTemplateNumber == -3) {
            type = "R2";
        }

        // Both maps are keyed by template number, and the list later looks up follow names by main
        // keys, so a main template without a follow entry is shown as "Folgeseite: null".
        final TreeMap<Integer, String> templateMainNames =  InvoiceMumpsHelper.getTemplateNames(type, evaClient, "main", false);
        final TreeMap<Integer, String> templateFollowNames = InvoiceMumpsHelper.getTemplateNames(type, evaClient, "follow", false);

        saveButton = new JButton("Speichern", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        saveButton.addActionListener(e -> {
            // On an empty name the dialog shows a message and returns without closing, so the user
            // can correct the input.
            if (nameTextField.getText() == null || nameTextField.getText().equals("")) {
                OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Vorlage speichern",
                            "Keine gültige Eingabe", "Bitte geben Sie einen Namen für Ihr Template ein.");
                return;
            }
            if (overrideCheckBox.isSelected()) {
                if (list.getSelectedValuesList().isEmpty()) {
                    OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Vorlage speichern",
                            "Keine gültige Eingabe", "Es wurde keine Vorlage zum Überschreiben ausgewählt.");
                    return;
                }

                // In single-selection mode this loop runs once; in follow-page mode each selected
                // template is overwritten with the same name and follow flag.
                for (Object o : list.getSelectedValuesList()) {
                    int mainNumber = ((Tuple<Integer, String>) o).getX();
                    editorPanel.saveAll(mainNumber, "Template", nameTextField.getText(),
                            followCheckBox.isSelected());
                }
            } else {
                // Duplicate names are rejected only when saving a main page, and only against
                // main-page names, so a follow page may reuse an existing name.
                if (!followCheckBox.isSelected()) {
                    for (int mainNumber : templateMainNames.keySet()) {
                        if (templateMainNames.get(mainNumber).equals(nameTextField.getText())) {
                            OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Vorlage speichern",
                                    "Keine gültige Eingabe", "Es existiert bereits ein Template mit diesem Namen. Bitte geben Sie ein anderen Namen ein.");
                            return;
                        }
                    }
                }
                // The new template number is the highest existing key plus one, for example keys
                // {1, 2, 5} give 6.
                editorPanel.saveAll(templateMainNames.lastKey() + 1, "Template", nameTextField.getText(),
                        followCheckBox.isSelected());
            }
            // Reached only on a completed save, because every failed check returns earlier and
            // keeps the dialog open.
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
        // The list starts disabled, and this listener enables or disables the list and its
        // scrollbars together with the checkbox.
        overrideCheckBox.addActionListener(event -> {
            JCheckBox checkBox = (JCheckBox) event.getSource();
            listScrollPane.getHorizontalScrollBar().setEnabled(checkBox.isSelected());
            listScrollPane.getVerticalScrollBar().setEnabled(checkBox.isSelected());
            listScrollPane.getViewport().getView().setEnabled(checkBox.isSelected());
        });

        list = new JList();
        model = new DefaultListModel();

        for (int templateNumber : templateMainNames.keySet()) {
            Tuple<Integer, String> item = new Tuple<>(templateNumber,
                    "Hauptseite: " + templateMainNames.get(templateNumber) + "; Folgeseite: " + templateFollowNames.get(templateNumber));
            model.addElement(item);
        }

        list.setModel(model);
        list.setCellRenderer(new MyListCellRenderer());

        // Single selection is the default; follow-page mode switches to multiple selection further
        // below.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            // Acts only once the selection has settled, so intermediate events during a drag or
            // click are ignored.
            if (e.getValueIsAdjusting() == false) {

                if (overrideCheckBox.isSelected()) {
                    if (list.getSelectedIndices().length > 0) {
                        // Copies the selected template's existing name into the text field, taken
                        // from the follow map or the main map depending on the follow flag, so
                        // overwriting keeps the name unless the user edits it.
                        if (followCheckBox.isSelected()) {
                            nameTextField.setText(templateFollowNames.get(((Tuple<Integer, String>) list.getSelectedValue()).getX()));
                        } else {
                            nameTextField.setText(templateMainNames.get(((Tuple<Integer, String>) list.getSelectedValue()).getX()));
                        }
                    }
                } else {
                    // When overwrite is off, any selection is undone and the name field is
                    // cleared, so a new-template save never reuses an old name from the list.
                    list.clearSelection();
                    nameTextField.setText("");
                }
            }
        });

        // Shows three rows before the list has to scroll.
        list.setVisibleRowCount(3);
        listScrollPane = new JScrollPane(list);
        listScrollPane.getHorizontalScrollBar().setEnabled(false);
        listScrollPane.getVerticalScrollBar().setEnabled(false);
        listScrollPane.getViewport().getView().setEnabled(false);

        // In follow-page mode overwrite is forced and locked. Calling setSelected does not fire
        // the checkbox's ActionListener, so the list and scrollbars are enabled directly here.
        if (followCheckBox.isSelected()) {
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            overrideCheckBox.setSelected(true);
            listScrollPane.getHorizontalScrollBar().setEnabled(true);
            listScrollPane.getVerticalScrollBar().setEnabled(true);
            listScrollPane.getViewport().getView().setEnabled(true);
            overrideCheckBox.setEnabled(false);
        }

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
        this.setContentPane(mainPanel);

        // close the dialog when Escape is pressed
        final JRootPane root = this.getRootPane();
        // Bound with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog whichever child component
        // has the focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * shows the dialog modally
     */
    public void showDialog() {
        this.setTitle("Vorlage speichern.");
        // Because the dialog is modal, setVisible blocks the caller until dispose is called; pack
        // runs first so the size is known when the dialog is centred on the main frame.
        this.setModal(true);
        this.pack();
        this.setLocationRelativeTo(evaClient.getMainFrame());
        this.setVisible(true);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The super call applies the selection and focus colours, and then only the text is replaced
     * with a two-line HTML label.
     */
    private class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // For example, a Y of "Hauptseite: A; Folgeseite: B" becomes "<html>Hauptseite: A<br/>
            // " followed by " Folgeseite: B", so each page name appears on its own line.
            String labelText = "<html>";

            labelText
                    += ((Tuple<Integer, String>) value).getY().split(";")[0]
                    + "<br/>   " + ((Tuple<Integer, String>) value).getY().split(";")[1];

            this.setText(labelText);

            return this;
        }
    }
}
