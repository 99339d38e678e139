/*
 * Settings panel for invoice letter heads. The upper part loads, edits, saves and copies the
 * fifteen text values of the head chosen in a combo box. The lower part switches the graphical BG
 * module and picks the head preselected in the print menu. Head lists and values are read and
 * written through InvoiceMumpsHelper, and changes in the lower part are stored as soon as they are
 * made. updatePanel rebuilds both combo models and restores their selections, and it sets
 * systemInput for that time so the combo listeners ignore the selection changes it causes.
 */
package de.dalredor.EVAClient.module.rechnung.view;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class BGSettings extends javax.swing.JPanel implements ViewPanel {

    private final EVAClientInterface evaClient;

    private JPanel controllPanel, headPanel, generalPanel;
    /**
     * Fields ending in 1 fill the R1 column and those ending in 2 fill the R2 column of the
     * account rows, while abs1 to abs5 hold the five labelled address lines. getHeadInformation
     * and updateSettings both use the order abs1-abs5, then the R1 fields, then the R2 fields.
     */
    private JTextField abs1, abs2, abs3, abs4, abs5, ik1, iban1, bic1, kontoInh1, bank1,
            ik2, iban2, bic2, kontoInh2, bank2, newHeadName;

    private JComboBox bgHeads, defaultPrintHead;
    private JButton saveHead, copyHead;
    private JCheckBox switchBGModul;

    private final int smallGap;
    private final int mediumGap;
    private final int bigGap;

    /**
     * True only while updatePanel swaps models and selections. The bgHeads and defaultPrintHead
     * listeners return early while it is set, so a rebuild neither reloads the fields twice nor
     * writes a new default print head.
     */
    private boolean systemInput = false;

    public BGSettings(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        // Base gaps of 5, 8 and 16 pixels are scaled by the font size factor and truncated to int;
        // for example, a factor of 1.5 gives 7, 12 and 24.
        smallGap = (int) (5 * evaClient.getFontSizeFactor());
        mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        bigGap = (int) (16 * evaClient.getFontSizeFactor());
        initComponents();
    }

    private void initComponents() {
        controllPanel = new JPanel(new GridBagLayout());
        // The head panel is set up before the general panel, and the two fill grid rows 0 and 2
        // with a separator in row 1.
        setupHeadPanel();
        setupGeneralPanel();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        controllPanel.add(headPanel, Misc.createGBC(0, 0, -1,
                new Insets(mediumGap, 0, smallGap, mediumGap)));
        controllPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1,
                new Insets(bigGap, 0, bigGap, 0)));
        controllPanel.add(generalPanel, Misc.createGBC(0, 2, -1,
                new Insets(mediumGap, 0, smallGap, mediumGap)));
        add(controllPanel, gbc);

    }

    private void setupHeadPanel() {
        headPanel = new JPanel(new GridBagLayout());
        JLabel abs1Label = new JLabel("vollständiger Name: ");
        JLabel abs2Label = new JLabel("Facharztbezeichnung: ");
        JLabel abs3Label = new JLabel("PLZ und Ort: ");
        JLabel abs4Label = new JLabel("Straße und Hausnummer: ");
        JLabel abs5Label = new JLabel("Telefonnummer: ");
        JLabel ik1Label = new JLabel("IK-Nummer: ");
        JLabel iban1Label = new JLabel("IBAN: ");
        JLabel bic1Label = new JLabel("BIC: ");
        JLabel kontoInh1Label = new JLabel("Kontoinhaber: ");
        JLabel bank1Label = new JLabel("Name der Bank: ");
        JLabel bgHeadChooser = new JLabel("Kopfdaten laden: ");
        JLabel newHeadNameLabel = new JLabel("Diesen Kopf kopieren als: ");
        JLabel r1 = new JLabel("R1: ");
        JLabel r2 = new JLabel("R2: ");

        setupHeadTextFields();

        // With addOldHeads true, the first element is "Kopf 1" with id 1, and DefaultComboBoxModel
        // selects the first element it is given.
        bgHeads = new JComboBox<>(createModel(true));
        bgHeads.setRenderer(new MyComboBoxRenderer());
        // Each user pick replaces all fifteen field values with the stored values of the chosen
        // head, and any unsaved edits are lost.
        bgHeads.addActionListener((ActionEvent e) -> {
            if (systemInput) {
                return;
            }
            JComboBox combo = (JComboBox) e.getSource();
            updateSettings((int) ((Tuple) combo.getSelectedItem()).getX());
        });

        // Fills the fields for the initial selection; the listener only reacts to later changes,
        // so without this call the fields would start empty.
        updateSettings((int) ((Tuple) bgHeads.getSelectedItem()).getX());

        saveHead = new JButton("Kopf speichern");
        saveHead.addActionListener((ActionEvent e) -> {
            // Stores the current field texts under the selected head's id and leaves the combo and
            // the fields unchanged.
            InvoiceMumpsHelper.saveBGHead(evaClient, (int) ((Tuple) bgHeads.getSelectedItem()).getX(), getHeadInformation());
        });

        newHeadName = new JTextField();
        newHeadName.setPreferredSize(new Dimension(200, 30));
        copyHead = new JButton("kopieren");
        copyHead.addActionListener((ActionEvent e) -> {
            copySelectedHead();
        });

        // row is advanced only after the last cell of a line, so each label shares a grid row with
        // its field or fields.
        int row = 0;
        headPanel.add(bgHeadChooser, Misc.createGBC(0, row, -1));
        headPanel.add(bgHeads, Misc.createGBC(1, row, -1));
        headPanel.add(saveHead, Misc.createGBC(2, row++, -1));
        headPanel.add(new JSeparator(), Misc.createGBC(0, row++, -4, 1, new Insets(mediumGap, 0, smallGap, mediumGap)));
        headPanel.add(abs1Label, Misc.createGBC(0, row, -1));
        headPanel.add(abs1, Misc.createGBC(1, row++, -1));
        headPanel.add(abs2Label, Misc.createGBC(0, row, -1));
        headPanel.add(abs2, Misc.createGBC(1, row++, -1));
        headPanel.add(abs3Label, Misc.createGBC(0, row, -1));
        headPanel.add(abs3, Misc.createGBC(1, row++, -1));
        headPanel.add(abs4Label, Misc.createGBC(0, row, -1));
        headPanel.add(abs4, Misc.createGBC(1, row++, -1));
        headPanel.add(abs5Label, Misc.createGBC(0, row, -1));
        headPanel.add(abs5, Misc.createGBC(1, row++, -1));
        headPanel.add(new JSeparator(), Misc.createGBC(0, row++, -4, 1, new Insets(mediumGap, 0, smallGap, mediumGap)));
        // Column headers over the R1 fields in column 1 and the R2 fields in column 2.
        headPanel.add(r1, Misc.createGBC(1, row, -1));
        headPanel.add(r2, Misc.createGBC(2, row++, -1));
        headPanel.add(ik1Label, Misc.createGBC(0, row, -1));
        headPanel.add(ik1, Misc.createGBC(1, row, -1));
        headPanel.add(ik2, Misc.createGBC(2, row++, -1));
        headPanel.add(iban1Label, Misc.createGBC(0, row, -1));
        headPanel.add(iban1, Misc.createGBC(1, row, -1));
        headPanel.add(iban2, Misc.createGBC(2, row++, -1));
        headPanel.add(bic1Label, Misc.createGBC(0, row, -1));
        headPanel.add(bic1, Misc.createGBC(1, row, -1));
        headPanel.add(bic2, Misc.createGBC(2, row++, -1));
        headPanel.add(kontoInh1Label, Misc.createGBC(0, row, -1));
        headPanel.add(kontoInh1, Misc.createGBC(1, row, -1));
        headPanel.add(kontoInh2, Misc.createGBC(2, row++, -1));
        headPanel.add(bank1Label, Misc.createGBC(0, row, -1));
        headPanel.add(bank1, Misc.createGBC(1, row, -1));
        headPanel.add(bank2, Misc.createGBC(2, row++, -1));
        headPanel.add(new JSeparator(), Misc.createGBC(0, row++, -4, 1, new Insets(mediumGap, 0, smallGap, mediumGap)));
        headPanel.add(newHeadNameLabel, Misc.createGBC(0, row, -1));
        headPanel.add(newHeadName, Misc.createGBC(1, row, -1));
        headPanel.add(copyHead, Misc.createGBC(2, row++, -1));
    }

    /**
     * Copies the selected head under a new name, using the values now in the fields rather than
     * the stored ones. The name is trimmed first, so "  Praxis  " becomes "Praxis". A name that is
     * empty after trimming, longer than 99 characters or already used stops the copy with a
     * dialog.
     */
    private void copySelectedHead() {
        String name = newHeadName.getText().trim();
        if (name.isEmpty() || name.length() > 99) {
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2,
                    "Kopf kopieren", "Keine gültige Eingabe",
                    "<html>Bitte geben Sie einen Namen für den neuen Kopf ein (maximal 99 Zeichen).</html>");
            return;
        }
        // Uses the same query as createModel, so the name is checked only against the listed
        // templates and not against the fixed entries "Kopf 1" to "Kopf 3". containsValue compares
        // with equals, so the check is case-sensitive.
        TreeMap<Integer, String> headNames = InvoiceMumpsHelper.getTemplateNames("R1", evaClient, "main", false);
        if (headNames.containsValue(name)) {
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2,
                    "Kopf kopieren", "Name bereits vergeben",
                    "<html>Es existiert bereits ein Kopf mit diesem Namen.<br>Bitte geben Sie einen anderen Namen ein.</html>");
            return;
        }
        int sourceHead = (int) ((Tuple) bgHeads.getSelectedItem()).getX();
        int newHead = InvoiceMumpsHelper.copyBGHead(evaClient, sourceHead, name, getHeadInformation());
        newHeadName.setText("");
        // updatePanel first reselects the previously chosen head. Because systemInput is false
        // again afterwards, the selectHead call on the next line reaches the bgHeads listener,
        // which loads the new head's stored values into the fields.
        updatePanel();
        selectHead(bgHeads, newHead);
        EvaOkDialog.getInstance(evaClient).showDialog(this, null, 0,
                    "Kopf kopiert", "BG-Einstellungen",
                    "<html>Der Kopf wurde als \"" + name + "\" angelegt.<br>Das Aussehen des Kopfes können Sie im BG-Editor anpassen.</html>");
    }

    /**
     * Indices 0-4 are the address lines, 5-9 are the R1 account fields and 10-14 are the R2
     * account fields. This is the same order in which updateSettings reads a stored head.
     */
    private String[] getHeadInformation() {
        return new String[]{abs1.getText(), abs2.getText(), abs3.getText(), abs4.getText(), abs5.getText(),
                            ik1.getText(), iban1.getText(), bic1.getText(), kontoInh1.getText(), bank1.getText(),
                            ik2.getText(), iban2.getText(), bic2.getText(), kontoInh2.getText(), bank2.getText()};
    }

    /**
     * Builds a model of (id, name) tuples. With addOldHeads true, it holds ids 1, 2 and 3 followed
     * by the R1 templates. With false, it holds id -1 ("kein Kopf") followed by the templates. The
     * templates come in ascending key order because they are read from a TreeMap. For example,
     * templates {7: "Praxis"} give ids [1, 2, 3, 7] or [-1, 7].
     */
    private ComboBoxModel createModel(boolean addOldHeads) {
        TreeMap<Integer, String> templateNames = InvoiceMumpsHelper.getTemplateNames("R1", evaClient, "main", false);
        Tuple<Integer, String> item;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (addOldHeads) {
            model.addElement(new Tuple<>(1, "Kopf 1"));
            model.addElement(new Tuple<>(2, "Kopf 2"));
            model.addElement(new Tuple<>(3, "Kopf 3"));
        } else {
            model.addElement(new Tuple<>(-1, "kein Kopf"));
        }
        for (int key : templateNames.keySet()) {
            item = new Tuple<>(key, templateNames.get(key));
            model.addElement(item);
        }
        return model;
    }

    private void setupGeneralPanel() {
        generalPanel = new JPanel(new GridBagLayout());

        switchBGModul = new JCheckBox();
        // The box starts with the stored state, and each click stores the new state at once. There
        // is no systemInput check because updatePanel never touches this box.
        switchBGModul.setSelected(InvoiceMumpsHelper.getBGModule(evaClient));
        switchBGModul.addActionListener((ActionEvent event) -> {
            JCheckBox cb = (JCheckBox) event.getSource();
            InvoiceMumpsHelper.setBGModule(evaClient, cb.isSelected());
        });

        defaultPrintHead = new JComboBox<>(createModel(false));
        defaultPrintHead.setRenderer(new MyComboBoxRenderer());
        // The stored default is selected before the listener is added, so this first selection is
        // not written back. If the stored id is not in the list, "kein Kopf" stays selected.
        selectHead(defaultPrintHead, InvoiceMumpsHelper.getDefaultPrintHead(evaClient));
        defaultPrintHead.addActionListener((ActionEvent event) -> {
            if (systemInput) {
                return;
            }
            Object item = ((JComboBox)event.getSource()).getSelectedItem();
            // A null selection is stored as -1, the same id as "kein Kopf".
            InvoiceMumpsHelper.setDefaultPrintHead(evaClient, (item == null) ? -1 : (int)((Tuple)item).getX());
        });

        JLabel switchBGModulLabel = new JLabel("graphisches BG-Modul aktivieren");
        JLabel defaultPrintHeadLabel = new JLabel("im Druckmenü vorbelegter Kopf");
        JLabel generalSettingsLabel = new JLabel("Allgemeine Einstellungen");

        int row = 0;
        generalPanel.add(generalSettingsLabel, Misc.createGBC(0, row++, -1));
        generalPanel.add(new JSeparator(), Misc.createGBC(0, row++, -4, 1, new Insets(mediumGap, 0, smallGap, mediumGap)));
        generalPanel.add(switchBGModulLabel, Misc.createGBC(0, row, -1));
        generalPanel.add(switchBGModul, Misc.createGBC(1, row++, -1));
        generalPanel.add(defaultPrintHeadLabel, Misc.createGBC(0, row, -1));
        generalPanel.add(defaultPrintHead, Misc.createGBC(1, row++, -1));
    }

    private void setupHeadTextFields() {
        abs1 = new JTextField();
        abs1.setPreferredSize(new Dimension(200, 30));
        abs2 = new JTextField();
        abs2.setPreferredSize(new Dimension(200, 30));
        abs3 = new JTextField();
        abs3.setPreferredSize(new Dimension(200, 30));
        abs4 = new JTextField();
        abs4.setPreferredSize(new Dimension(200, 30));
        abs5 = new JTextField();
        abs5.setPreferredSize(new Dimension(200, 30));
        ik1 = new JTextField();
        ik1.setPreferredSize(new Dimension(200, 30));
        iban1 = new JTextField();
        iban1.setPreferredSize(new Dimension(200, 30));
        bic1 = new JTextField();
        bic1.setPreferredSize(new Dimension(200, 30));
        kontoInh1 = new JTextField();
        kontoInh1.setPreferredSize(new Dimension(200, 30));
        bank1 = new JTextField();
        bank1.setPreferredSize(new Dimension(200, 30));
        ik2 = new JTextField();
        ik2.setPreferredSize(new Dimension(200, 30));
        iban2 = new JTextField();
        iban2.setPreferredSize(new Dimension(200, 30));
        bic2 = new JTextField();
        bic2.setPreferredSize(new Dimension(200, 30));
        kontoInh2 = new JTextField();
        kontoInh2.setPreferredSize(new Dimension(200, 30));
        bank2 = new JTextField();
        bank2.setPreferredSize(new Dimension(200, 30));
    }

    /**
     * Reads one stored head and copies its values into the fields in getHeadInformation order,
     * then calls revalidate so the layout is redone for the new texts.
     */
    private void updateSettings(int head) {
        String[] settings = InvoiceMumpsHelper.getBGHeadInformation(evaClient, head);
        // Any result that does not hold exactly 15 values only logs a warning and leaves all
        // fields as they were.
        if (settings.length != 15) {
            evaClient.getLogger().log(Level.WARNING, "Einstellungen konnten nicht aktualisiert werden");
            return;
        }
        abs1.setText(settings[0]);
        abs2.setText(settings[1]);
        abs3.setText(settings[2]);
        abs4.setText(settings[3]);
        abs5.setText(settings[4]);
        ik1.setText(settings[5]);
        iban1.setText(settings[6]);
        bic1.setText(settings[7]);
        kontoInh1.setText(settings[8]);
        bank1.setText(settings[9]);
        ik2.setText(settings[10]);
        iban2.setText(settings[11]);
        bic2.setText(settings[12]);
        kontoInh2.setText(settings[13]);
        bank2.setText(settings[14]);
        revalidate();
    }

    /**
     * Reads both selected ids before the models are replaced, because setModel changes the
     * selection. If a previous id is missing from the new model, selectHead changes nothing and
     * the first entry stays selected; for example, a removed head 7 falls back to "Kopf 1". The
     * selectHead calls fire the combo listeners, which return early while systemInput is true.
     * Afterwards the fields are reloaded directly for whatever head ends up selected.
     */
    public void updatePanel() {
        systemInput = true;
        int selectedHead = (bgHeads.getSelectedItem() == null) ? -1 : (int)((Tuple)bgHeads.getSelectedItem()).getX();
        int printHead = (defaultPrintHead == null || defaultPrintHead.getSelectedItem() == null) ? -1 : (int)((Tuple)defaultPrintHead.getSelectedItem()).getX();
        bgHeads.setModel(createModel(true));
        selectHead(bgHeads, selectedHead);
        if (defaultPrintHead != null) {
            defaultPrintHead.setModel(createModel(false));
            selectHead(defaultPrintHead, printHead);
        }
        if (bgHeads.getSelectedItem() != null) {
            updateSettings((int) ((Tuple) bgHeads.getSelectedItem()).getX());
        }
        systemInput = false;
    }

    /**
     * Selects the first item whose tuple id equals head, using a linear scan. If nothing matches,
     * the current selection is kept.
     */
    private void selectHead(JComboBox combo, int head) {
        Object o;
        for (int i = 0; i < combo.getItemCount(); i++) {
            o = combo.getItemAt(i);
            if (o instanceof Tuple && ((int)((Tuple)o).getX()) == head) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Shows each tuple's second value, the head name, instead of its toString. Every item placed
     * in both models by createModel is a Tuple with a String as its second value.
     */
    private class MyComboBoxRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            this.setText((String) ((Tuple) value).getY());
            return this;
        }
    }

}
