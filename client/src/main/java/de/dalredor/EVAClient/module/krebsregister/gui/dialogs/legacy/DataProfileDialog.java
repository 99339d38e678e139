/*
 * Shows a modal Swing form in which a user creates or edits a cancer-registry data profile and
 * stores it through MUMPS calls on the EVA back end. The constructor saves the client and the
 * profile, builds the form in initComponents and then blocks in setVisible until the dialog is
 * disposed. initComponents loads the registry list and the record-sign list into two combo boxes.
 * It lays the fields out row by row, binds the keys, and in edit mode copies the stored record
 * into the fields. Combo selections write the parsed code, sign and group into plain text fields,
 * and save reads its values from those fields. save checks the fields, builds a new
 * KRMDataProfile, and sends it as one $C(31)-joined string; callers then read the result with
 * getDataProfile.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.KRMDataProfile;
import de.dalredor.EVAClient.module.krebsregister.utility.RadioButtonUtility;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.prompt.PromptSupport;

import util.Misc;

/**
 * Dialog zum Anlegen oder Bearbeiten eines KRM-Datenprofils
 */
@SuppressWarnings("unchecked")
public class DataProfileDialog extends JDialog {

    private final JLabel lbRecordDoctor = new JLabel("Arzt");
    private final JLabel lbTypeDoctor = new JLabel("Typ:");
    private final JLabel lbRecordName = new JLabel("Name:");
    private final JTextField tfRecordName = new JTextField();
    private final JLabel lbRecordLanr = new JLabel("LANR:");
    private final JTextField tfRecordLanr = new JTextField();
    private final JLabel lbRecordIknr = new JLabel("Institutskennzeichen:");
    private final JTextField tfRecordIknr = new JTextField();
    private final JLabel lbRecordCancerRegistry = new JLabel("Krebsregister");
    private final JLabel lbRecordCancerRegistryName = new JLabel("zuständige Stelle:");
    /**
     * Items look like "name [code]", built by fillKR, with one leading initial item when the list
     * is loaded.
     */
    private final JComboBox cbRecordCancerRegistryName = new JComboBox();
    /**
     * Never added to the layout and hidden; holds the registry code parsed from the combo
     * selection, and save reads the registry from here.
     */
    private final JTextField tfRecordCancerRegistryName = new JTextField();
    private final JLabel lbRecordMelderId = new JLabel("Melder-ID:");
    private final JTextField tfRecordMelderId = new JTextField();
    private final JLabel lbRecordSign = new JLabel("Dokukürzel:");
    /**
     * Items look like "sign [group]" or "sign [-]", built by fillRecordSign.
     */
    private final JComboBox cbRecordSign = new JComboBox();
    /**
     * Not added to the layout; holds the sign text parsed from cbRecordSign, which save reads.
     */
    private final JTextField tfRecordSign = new JTextField();
    private final JLabel lbRecordSignGroup = new JLabel("Benutzergruppe:");
    private final JTextField tfRecordSignGroup = new JTextField();
    private final JLabel lbRecordOffice = new JLabel("Praxis / Krankenhaus");
    private final JLabel lbRecordOfficeName = new JLabel("Name:");
    private final JTextField tfRecordOfficeName = new JTextField();
    private final JLabel lbRecordBsnr = new JLabel("BSNR:");
    private final JTextField tfRecordBsnr = new JTextField();
    private final JLabel lbRecordAbsenderId = new JLabel("Absender-ID:");
    private final JTextField tfRecordAbsenderId = new JTextField();
    private final JLabel lbRecordStreet = new JLabel("Straße:");
    private final JTextField tfRecordStreet = new JTextField();
    private final JLabel lbRecordZip = new JLabel("Postleitzahl:");
    private final JTextField tfRecordZip = new JTextField();
    private final JLabel lbRecordCity = new JLabel("Ort:");
    private final JTextField tfRecordCity = new JTextField();
    private final JLabel lbRecordBank = new JLabel("Bankverbindung");
    private final JLabel lbRecordBankAccountOwner = new JLabel("Kontoinhaber: ");
    private final JTextField tfRecordBankAccountOwner = new JTextField();
    private final JLabel lbRecordBankName = new JLabel("Bank:");
    private final JTextField tfRecordBankName = new JTextField();
    private final JLabel lbRecordBankIban = new JLabel("IBAN:");
    private final JTextField tfRecordBankIban = new JTextField();
    private final JLabel lbRecordBankBic = new JLabel("BIC:");
    private final JTextField tfRecordBankBic = new JTextField();

    private final JPanel plButtons = new JPanel();
    private final JButton btSave = new JButton("Speichern", Icons.getSmallImageIcon("actions", "document-save"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    /**
     * Holds the two type radio buttons, whose action commands "Arzt" and "KH" drive validateType
     * and the type-specific checks in save.
     */
    private final ButtonGroup bgTypeDoctor = new ButtonGroup();

    /**
     * The order decides which empty field gets focus after a failed save; the account owner is not
     * in this list.
     */
    private final JTextField[] mandatoryTextFields = new JTextField[]{tfRecordName, tfRecordLanr, tfRecordIknr, tfRecordMelderId, tfRecordCancerRegistryName, tfRecordBsnr, tfRecordAbsenderId, tfRecordStreet, tfRecordZip, tfRecordCity, tfRecordBankName, tfRecordBankIban, tfRecordBankBic, tfRecordOfficeName};

    private final EVAClientInterface evaClient;
    /**
     * Null in create mode until save runs; save replaces it with a new instance.
     */
    private KRMDataProfile dataProfile;
    /**
     * Raw "code;name" entries from the back end, kept so getIndexRegistryName can map a stored
     * code to a combo index; null when no list was loaded.
     */
    private String[] arrayKR;
    /**
     * Raw "sign;group" entries, used the same way by getIndexRecordSign.
     */
    private String[] arrayRecordSign;

    /**
     * Konstruktor
     *
     * @param parent      Übergeordneter Dialog
     * @param evaClient   Interface der EVA-Client Anwendung
     * @param dataProfile KRM-Datenprofil, muss für das Anlegen eines neuen Datenprofils null sein
     */
    public DataProfileDialog(JDialog parent, EVAClientInterface evaClient, KRMDataProfile dataProfile) {
        // The title ends in "anpassen" when a profile is passed and in "erstellen" when it is
        // null.
        super(parent, "Profil " + (dataProfile != null ? "anpassen" : "erstellen"), true);
        this.evaClient = evaClient;
        this.dataProfile = dataProfile;
        // Must run before the profile is read or shown, because it fills every field and in edit
        // mode copies the record into them.
        initComponents();
        setIconImage((dataProfile != null ? Icons.getSmallImageIcon("actions", "user-properties") : Icons.getSmallImageIcon("actions", "list-add-user")).getImage());
        setLocationRelativeTo(parent);
        // The dialog is modal, so this call returns only after dispose; the caller can then read
        // getDataProfile.
        setVisible(true);
    }

    /**
     * Initialisiert alle Komponenten
     */
    private void initComponents() {
        setLayout(new GridBagLayout());
        // Each row below is taken with ++row, so the first form row is 3 and the button panel
        // lands on the last row.
        int row = 2;
        // Sets the name field to 300 pixels wide scaled by the font factor, e.g. a factor of 1.5
        // gives 450.
        tfRecordName.setPreferredSize(new Dimension((int) (300 * evaClient.getFontSizeFactor()), tfRecordName.getPreferredSize().height));
        // Constraints
        final int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        final int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        final int largeGap = (int) (22 * evaClient.getFontSizeFactor());
        final int categoryGap = (int) (15 * evaClient.getFontSizeFactor());
        final Insets insetsLeft = new Insets(0, mediumGap, smallGap, smallGap);
        final Insets insetsRight = new Insets(0, 0, smallGap, mediumGap);

        // The field only carries the parsed code for save.
        tfRecordCancerRegistryName.setVisible(false);

        // Both lists are filled before the combo listeners are attached further down, so the first
        // item, which is selected while items are added, does not yet trigger any parsing.
        fillKR();
        fillRecordSign();

        // Components
        add(lbRecordDoctor, createLeftAlignedGBC(1, row, 1, new Insets(0, smallGap, categoryGap, mediumGap)));

        JPanel buttonTypePanel = new JPanel(new GridBagLayout());
        final JRadioButton rbDoctor = new JRadioButton("Praxis");
        final JRadioButton rbHospital = new JRadioButton("Krankenhaus");
        bgTypeDoctor.add(rbDoctor);
        bgTypeDoctor.add(rbHospital);
        // These action commands, not the button labels, are what validateType and save compare
        // against.
        rbDoctor.setActionCommand("Arzt");
        rbHospital.setActionCommand("KH");
        buttonTypePanel.add(rbDoctor, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTypePanel.add(rbHospital, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, mediumGap)));
        rbDoctor.addActionListener(e -> validateType());
        rbHospital.addActionListener(e -> validateType());

        // A type is selected from the start, so bgTypeDoctor.getSelection() is not null when save
        // reads it; validateType then enables LANR and disables the Institutskennzeichen field.
        setSelectedRadioButton("Arzt", bgTypeDoctor.getElements());
        validateType();
        add(lbTypeDoctor, Misc.createGBC(0, ++row, 1, insetsLeft));
        add(buttonTypePanel, Misc.createGBC(1, row, 3, insetsRight));
        add(lbRecordName, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordName, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordLanr, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfRecordLanr, Misc.createGBC(1, row, -1, new Insets(0, 0, categoryGap, mediumGap)));
        add(lbRecordIknr, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfRecordIknr, Misc.createGBC(1, row, -1, new Insets(0, 0, categoryGap, mediumGap)));
        add(lbRecordCancerRegistry, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(lbRecordCancerRegistryName, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(cbRecordCancerRegistryName, Misc.createGBC(1, row, -1, new Insets(0, 0, categoryGap, mediumGap)));
        add(lbRecordMelderId, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfRecordMelderId, Misc.createGBC(1, row, -1, new Insets(0, 0, categoryGap, mediumGap)));
        add(lbRecordSign, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(cbRecordSign, Misc.createGBC(1, row, -1, new Insets(0, 0, categoryGap, mediumGap)));
        add(lbRecordSignGroup, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfRecordSignGroup, Misc.createGBC(1, row, -1, new Insets(0, 0, categoryGap, mediumGap)));
        // The group is only shown; its value comes from the sign combo listener or from the stored
        // record.
        tfRecordSignGroup.setEditable(false);
        tfRecordSignGroup.setEnabled(false);

        add(lbRecordOffice, createLeftAlignedGBC(1, ++row, 1, new Insets(0, smallGap, categoryGap, mediumGap)));
        add(lbRecordOfficeName, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordOfficeName, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordStreet, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordStreet, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordZip, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordZip, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordCity, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordCity, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordBsnr, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordBsnr, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordAbsenderId, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordAbsenderId, Misc.createGBC(1, row, -1, insetsRight));

        add(lbRecordBank, createLeftAlignedGBC(1, ++row, 1, new Insets(0, mediumGap, categoryGap, mediumGap)));
        add(lbRecordBankAccountOwner, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordBankAccountOwner, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordBankName, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordBankName, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordBankIban, createLeftAlignedGBC(0, ++row, 1, insetsLeft));
        add(tfRecordBankIban, Misc.createGBC(1, row, -1, insetsRight));
        add(lbRecordBankBic, createLeftAlignedGBC(0, ++row, 1, new Insets(0, mediumGap, largeGap, smallGap)));
        add(tfRecordBankBic, Misc.createGBC(1, row, -1, new Insets(0, 0, largeGap, mediumGap)));

        // Panel mit Buttons
        plButtons.setLayout(new GridBagLayout());
        // An empty panel takes column 0 of the button panel, ahead of the two buttons.
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
        plButtons.add(btSave, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));
        add(plButtons, Misc.createGBC(0, ++row, -2, new Insets(0, mediumGap, mediumGap, mediumGap)));

        // pack sizes the dialog to its layout, and that packed size then becomes the smallest size
        // the user can resize to.
        pack();
        setMinimumSize(getSize());

        // Events
        JComponent[] interactiveComponents =
                Misc.getAllJComponentsRecursively(this).stream()
                        .filter(component -> component instanceof JTextField || component instanceof JComboBox || component instanceof JButton)
                        .collect(Collectors.toList()).toArray(new JComponent[0]);
        Misc.unifyComponentSize(new JComponent[]{btSave, btCancel});
        Misc.addEscapeKeyListener(this, false);
        Misc.addArrowKeyListener(new JComponent[]{btSave, btCancel});
        Misc.setMoveDefaultButton(this, btSave, interactiveComponents);
        Misc.setFocusOrder(this, interactiveComponents);

        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        final String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter saves on the Save button and on the BIC field, the last field of the form;
                // on Cancel it closes, and anywhere else it acts like Tab.
                if (btSave.isFocusOwner() || tfRecordBankBic.isFocusOwner()) {
                    save();
                } else if (btCancel.isFocusOwner()) {
                    dispose();
                } else {
                    // The focus move is queued with invokeLater, so it runs after the current key
                    // event has been handled.
                    SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                }
            }
        });

        final String shiftEnterPushed = "ShiftEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shift+Enter steps focus backwards, likewise queued with invokeLater.
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });

        final String ctrlEnterPushed = "CtrlEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), ctrlEnterPushed);
        rootPane.getActionMap().put(ctrlEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ctrl+Enter saves from any field, without the focus checks of plain Enter.
                save();
            }
        });

        btSave.addActionListener(e -> save());
        btCancel.addActionListener(e -> dispose());

        // Mnemonic keys s and c for Save and Cancel.
        btSave.setMnemonic('s');
        btCancel.setMnemonic('c');

        // Each MaxLengthKeyAdapter gets the limit that the matching tooltip states.
        tfRecordName.addKeyListener(new MaxLengthKeyAdapter(255));
        tfRecordName.setToolTipText("Maximal 255 Zeichen");
        tfRecordOfficeName.addKeyListener(new MaxLengthKeyAdapter(255));
        tfRecordOfficeName.setToolTipText("Maximal 255 Zeichen");
        tfRecordStreet.addKeyListener(new MaxLengthKeyAdapter(46));
        tfRecordStreet.setToolTipText("Maximal 46 Zeichen");
        tfRecordZip.addKeyListener(new MaxLengthKeyAdapter(5));
        tfRecordZip.setToolTipText("Maximal 5 Zeichen");
        tfRecordCity.addKeyListener(new MaxLengthKeyAdapter(255));
        tfRecordCity.setToolTipText("Maximal 255 Zeichen");

        cbRecordCancerRegistryName.addActionListener((e) -> {

            // Items containing "..." are skipped; any other item has the text between its first
            // "[" and first "]" copied as the code, e.g. "Nord [07]" gives "07".
            String tmp = cbRecordCancerRegistryName.getSelectedItem().toString();
            if (tmp != null && !tmp.contains("...")) {
                tmp = tmp.substring(tmp.indexOf("[") + 1, tmp.indexOf("]"));
                tfRecordCancerRegistryName.setText(tmp);
            }
        });

        cbRecordSign.addActionListener((e) -> {

            String recordSign = cbRecordSign.getSelectedItem().toString();
            if (recordSign != null && !recordSign.contains("...")) {
                // The bracket part is the group, where "-" means none: "ABC [Onko]" sets the group
                // to "Onko", and "XY [-]" clears it.
                String tmp = recordSign.substring(recordSign.indexOf("[") + 1, recordSign.indexOf("]"));
                if (!"-".equals(tmp)) {
                    tfRecordSignGroup.setText(tmp);
                } else {
                    tfRecordSignGroup.setText("");
                }

                // indexOf("[") - 1 drops the space before the bracket, so "ABC [Onko]" yields the
                // sign "ABC".
                tmp = recordSign.substring(0, recordSign.indexOf("[") - 1);
                tfRecordSign.setText(tmp);
            }
        });

        tfRecordLanr.addKeyListener(new MaxLengthKeyAdapter(9));
        tfRecordLanr.setToolTipText("Maximal 9 Zeichen");
        tfRecordIknr.addKeyListener(new MaxLengthKeyAdapter(9));
        tfRecordIknr.setToolTipText("Maximal 9 Zeichen");
        tfRecordMelderId.addKeyListener(new MaxLengthKeyAdapter(50));
        tfRecordMelderId.setToolTipText("Maximal 50 Zeichen");
        tfRecordBsnr.addKeyListener(new MaxLengthKeyAdapter(9));
        tfRecordBsnr.setToolTipText("Maximal 9 Zeichen");
        tfRecordAbsenderId.addKeyListener(new MaxLengthKeyAdapter(50));
        tfRecordAbsenderId.setToolTipText("Maximal 50 Zeichen");
        tfRecordBankAccountOwner.addKeyListener(new MaxLengthKeyAdapter(255));
        tfRecordBankAccountOwner.setToolTipText("Maximal 255 Zeichen");
        tfRecordBankName.addKeyListener(new MaxLengthKeyAdapter(255));
        tfRecordBankName.setToolTipText("Maximal 255 Zeichen");
        tfRecordBankIban.addKeyListener(new MaxLengthKeyAdapter(34));
        tfRecordBankIban.setToolTipText("Maximal 34 Zeichen");
        tfRecordBankBic.addKeyListener(new MaxLengthKeyAdapter(11));
        tfRecordBankBic.setToolTipText("Maximal 11 Zeichen");

        PromptSupport.setPrompt("Dr.  [Vorname]  [Nachname]", tfRecordName);

        btSave.setToolTipText("Datenprofil speichern");
        btCancel.setToolTipText("Abbrechen");

        if (dataProfile != null) {    // Datenprofil wird bearbeitet
            // A stored profile with a non-empty Institutskennzeichen is treated as a hospital, and
            // any other as a practice.
            if (!dataProfile.getRecord().getIknr().isEmpty()) {
                // KH
                setSelectedRadioButton("KH", bgTypeDoctor.getElements());
            } else {
                // Arzt
                setSelectedRadioButton("Arzt", bgTypeDoctor.getElements());
            }
            // Called directly so that the enabled states of LANR and Institutskennzeichen match
            // the restored type.
            validateType();
            tfRecordName.setText(dataProfile.getRecord().getName());
            // The code goes into the hidden field first because getIndexRegistryName reads it from
            // there. Selecting the index then fires the combo listener, which writes that entry's
            // code back. With an empty stored code the index is 1, so the first registry's code
            // replaces the empty value.
            tfRecordCancerRegistryName.setText(dataProfile.getRecord().getKrebsregister());
            int indexRegistryName = getIndexRegistryName();
            if (indexRegistryName >= 0) {
                cbRecordCancerRegistryName.setSelectedIndex(indexRegistryName);
            }
            tfRecordLanr.setText(dataProfile.getRecord().getLanr());
            tfRecordIknr.setText(dataProfile.getRecord().getIknr());
            tfRecordMelderId.setText(dataProfile.getRecord().getMelderID());
            tfRecordBsnr.setText(dataProfile.getRecord().getBsnr());
            tfRecordAbsenderId.setText(dataProfile.getRecord().getAbsenderID());
            tfRecordOfficeName.setText(dataProfile.getRecord().getOfficeName());
            tfRecordStreet.setText(dataProfile.getRecord().getStreet());
            tfRecordZip.setText(dataProfile.getRecord().getZip());
            tfRecordCity.setText(dataProfile.getRecord().getCity());
            tfRecordBankAccountOwner.setText(dataProfile.getRecord().getAccountOwner());
            tfRecordBankName.setText(dataProfile.getRecord().getBank());
            tfRecordBankBic.setText(dataProfile.getRecord().getBic());
            tfRecordBankIban.setText(dataProfile.getRecord().getIban());
            // Group and sign are restored before the combo is selected; a successful selection
            // fires the listener, which sets both again from the list entry.
            tfRecordSignGroup.setText(dataProfile.getRecord().getRecordSignGroup());
            tfRecordSign.setText(dataProfile.getRecord().getRecordSign());
            int indexRecordSign = getIndexRecordSign();
            // -1 means no sign is stored or it is not in the list, and the combo stays on its
            // first item.
            if (indexRecordSign >= 0) {
                cbRecordSign.setSelectedIndex(indexRecordSign);
            }
            // In edit mode focus starts on Save, so Enter saves right away; a new profile starts
            // at the name field.
            btSave.requestFocusInWindow();
        } else {
            tfRecordName.requestFocusInWindow();
        }
        // Save is the default button when the dialog opens; the Enter binding above decides per
        // focused component what Enter does.
        rootPane.setDefaultButton(btSave);
    }

    /**
     * Same constraints as Misc.createGBC, but anchored at LINE_START, so labels and headings align
     * to the left edge of their cell.
     */
    private GridBagConstraints createLeftAlignedGBC(int gridx, int gridy, int gridwidth, Insets insets) {
        GridBagConstraints gbc = Misc.createGBC(gridx, gridy, gridwidth, insets);
        gbc.anchor = GridBagConstraints.LINE_START;
        return gbc;
    }

    /**
     * Prüft die Eingaben und speichert die Änderungen in der Datenbank, wenn alle Daten korrekt sind.
     * Schließt den Dialog danach; bei einem Datenbankfehler erfolgt vorher eine Fehlermeldung.
     */
    private void save() {

        String recordOfficeName = tfRecordOfficeName.getText().trim();
        String recordName = tfRecordName.getText().trim();
        // Street spellings are changed, e.g. "Hauptstrasse 5" becomes "Hauptstraße 5", and
        // "Strasse 5" becomes "Straße 5".
        String recordStreet = tfRecordStreet.getText().trim().replace("Strasse", "Straße").replace("strasse", "straße");
        String recordZip = tfRecordZip.getText().trim();
        String recordCity = tfRecordCity.getText().trim();
        String recordCancerRegistry = tfRecordCancerRegistryName.getText().trim();
        String recordLanr = tfRecordLanr.getText().trim();
        String recordIknr = tfRecordIknr.getText().trim();
        String recordMelderId = tfRecordMelderId.getText().trim();
        String recordBsnr = tfRecordBsnr.getText().trim();
        String recordAbsenderId = tfRecordAbsenderId.getText().trim();
        String recordAccountOwner = tfRecordBankAccountOwner.getText().trim();
        String recordBank = tfRecordBankName.getText().trim();
        String recordIban = tfRecordBankIban.getText().trim();
        String recordBic = tfRecordBankBic.getText().trim();
        // The KV number and KV name are always sent as empty strings; this dialog has no fields
        // for them.
        String recordKVNr = "";
        String recordKVName = "";
        String recordSign = tfRecordSign.getText().trim();
        String recordSignGroup = tfRecordSignGroup.getText().trim();

        // The general checks apply to both types. A practice also needs LANR and BSNR, and a
        // hospital needs the Institutskennzeichen. Registry, sign and group are not checked.
        if (recordName.isEmpty() || recordStreet.isEmpty() || recordZip.isEmpty() || recordCity.isEmpty() ||
                recordBic.isEmpty() || recordMelderId.isEmpty() || recordName.isEmpty() || recordAbsenderId.isEmpty() ||
                recordAccountOwner.isEmpty() || recordBank.isEmpty() || recordIban.isEmpty() || recordOfficeName.isEmpty() ||
                ("Arzt".equals(bgTypeDoctor.getSelection().getActionCommand()) && (recordLanr.isEmpty() || recordBsnr.isEmpty())) ||
                ("KH".equals(bgTypeDoctor.getSelection().getActionCommand()) && recordIknr.isEmpty())) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Daten unvollständig",
                    "Nicht alle Pflichtfelder sind befüllt", "<html>Bitte füllen Sie alle Felderaus.</html>");
            // Focus goes to the first empty enabled field in mandatoryTextFields order. setText("")
            // clears input that was only whitespace.
            for (JTextField textField : mandatoryTextFields) {
                // Disabled fields are skipped, so the LANR or Institutskennzeichen field of the
                // type that is not selected never gets focus.
                if (textField.isEnabled() && textField.getText().trim().isEmpty()) {
                    textField.setText("");
                    textField.requestFocusInWindow();
                    return;
                }
            }
            // Reached when the only empty field checked above is not in mandatoryTextFields, e.g.
            // the account owner; the dialog then stays open without moving focus.
            return;
        }

        // A new profile keeps the existing ID in edit mode and uses "-1" in create mode; the ID
        // the back end returns replaces it below.
        dataProfile = new KRMDataProfile(
                dataProfile != null ? dataProfile.getID() : "-1",
                new KRMDataProfile.Record(recordOfficeName, recordName, recordStreet, recordZip, recordCity, recordBank, recordAccountOwner,
                        recordIban, recordBic, recordLanr, recordBsnr, recordIknr, recordCancerRegistry, recordMelderId, recordAbsenderId, recordKVNr, recordKVName,
                        recordSign, recordSignGroup)
        );

        // These 20 values are in the order the MUMPS call receives them. Unlike the Record
        // constructor, sign and group come before KV number and KV name here.
        String[] dataProfileData = new String[]{
                dataProfile.getID(), dataProfile.getRecord().getOfficeName(), dataProfile.getRecord().getName(), dataProfile.getRecord().getStreet(),
                dataProfile.getRecord().getZip(), dataProfile.getRecord().getCity(), dataProfile.getRecord().getBank(), dataProfile.getRecord().getAccountOwner(),
                dataProfile.getRecord().getIban(), dataProfile.getRecord().getBic(), dataProfile.getRecord().getLanr(), dataProfile.getRecord().getBsnr(),
                dataProfile.getRecord().getIknr(), dataProfile.getRecord().getKrebsregister(), dataProfile.getRecord().getMelderID(), dataProfile.getRecord().getAbsenderID(),
                dataProfile.getRecord().getRecordSign(), dataProfile.getRecord().getRecordSignGroup(), dataProfile.getRecord().getKvnr(), dataProfile.getRecord().getKvname()
        };
        for (int i = 0; i < dataProfileData.length; i++) {
            // Every value ends up inside a quoted MUMPS string literal, so its quotation marks are
            // escaped first.
            dataProfileData[i] = MumpsHelper.escapeQuotationMarks(dataProfileData[i]);
        }

        try {
            // The values are joined into one MUMPS string expression with $C(31) between them; the
            // values A and B give W $$setDataProfile^KRMDATA("A"_$C(31)_"B").
            String cmd = "W $$setDataProfile^KRMDATA(\"" + String.join("\"_$C(31)_\"", dataProfileData) + "\")";
            // The output written by the command becomes the profile's ID.
            dataProfile.setID(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd));
        } catch (MumpsExecuteException | RemoteException ex) {
            // On failure the error is logged and shown, and dataProfile keeps the profile built
            // above with its earlier or "-1" ID.
            evaClient.getLogger().log(Level.WARNING, "KRM-Datenprofil " + dataProfile.getID() + " konnte nicht gespeichert werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Datenbankfehler", "Speichern des KRM-Datenprofils fehlgeschlagen",
                    "<html>Das KRM-Datenprofil konnte aufgrund eines Datenbankfehlers nicht gespeichert werden.<br>Bitte versuchen Sie es in wenigen Minuten erneut.<html>"
            );
        }

        // Runs after both success and failure, so the caller gets the built profile either way.
        dispose();
    }

    /**
     * Liefert das Datenprofil zurück
     *
     * @return Datenprofil
     * @see KRMDataProfile
     */
    public KRMDataProfile getDataProfile() {
        // Returns null after a cancelled create. After a cancelled edit it returns the profile
        // passed to the constructor, and after a save the newly built one.
        return dataProfile;
    }

    /**
     * Füllt die Auswahl der Dokukürzel mit den Einträgen aus der Datenbank.
     */
    private void fillRecordSign() {
        // Expects "sign;group" entries separated by "##", e.g. "ABC;Onko##XY" becomes the items
        // "ABC [Onko]" and "XY [-]".
        String tmpList, cmd = "W $$getRecordSigns^KRMDATA()";
        String[] tmpArray;
        String tmp;

        tmpList = "";
        try {
            tmpList = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);

            // A null or empty response leaves the combo empty and arrayRecordSign null, so
            // getIndexRecordSign then returns -1.
            if (tmpList != null && !tmpList.isEmpty()) {
                cbRecordSign.addItem(ComboBoxUtility.getInstance().getInitialString());
                arrayRecordSign = tmpList.split("##");
                for (String s : arrayRecordSign) {
                    tmpArray = s.split(";");
                    // Any entry that does not split into exactly two parts gets "[-]". "XY;"
                    // splits into one part because split drops trailing empty strings, and "A;B;C"
                    // becomes "A [-]".
                    tmp = tmpArray.length == 2 ? tmpArray[0] + " [" + tmpArray[1] + "]" : tmpArray[0] + " [-]";
                    cbRecordSign.addItem(tmp);
                }
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            // Errors are only logged, and the combo keeps whatever items were added before the
            // failure.
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Füllt die Auswahl der Krebsregister mit den Einträgen aus der Datenbank.
     */
    private void fillKR() {
        // Expects "code;name" entries separated by "##", and each becomes "name [code]", e.g.
        // "07;Nord" becomes "Nord [07]".
        String tmpList, cmd = "W $$getKrebsregister^KRMDATA()";
        String[] tmp;
        tmpList = "";
        try {
            tmpList = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);

            // A null or empty response leaves the combo empty and arrayKR null, which makes
            // getIndexRegistryName return -1.
            if (tmpList != null && !tmpList.isEmpty()) {
                cbRecordCancerRegistryName.addItem(ComboBoxUtility.getInstance().getInitialString());
                arrayKR = tmpList.split("##");
                for (String entry : arrayKR) {
                    tmp = entry.split(";");
                    cbRecordCancerRegistryName.addItem(tmp[1] + " [" + tmp[0] + "]");
                }
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Entries in arrayKR sit one position lower in the combo, because the combo's first item is
     * added before them. Hence the +1 below. When the field is empty, the result is 1, the first
     * registry entry. When nothing matches or no list is loaded, the result is -1.
     */
    private int getIndexRegistryName() {
        String value = tfRecordCancerRegistryName.getText();
        int index = 0;
        if (arrayKR == null) {
            return -1;
        }
        if (value != null && !value.isEmpty()) {
            index = -1;
            for (int i = 0; i < arrayKR.length; i++) {
                // This is an exact match on the code part of the raw "code;name" entry, and the
                // first hit wins.
                if (arrayKR[i].split(";")[0].equals(value)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return -1;
            }
        }

        // With arrayKR {"01;Nord", "07;Sued"} and the value "07", the loop stops at i = 1, and the
        // method returns 2.
        return index + 1;
    }

    /**
     * Aktiviert LANR bzw. Institutskennzeichen je nach gewähltem Typ.
     */
    private void validateType() {
        // With no type selected, both identifiers are disabled; an action command other than
        // "Arzt" or "KH" leaves both states as they are.
        if (bgTypeDoctor.getSelection() == null) {
            tfRecordLanr.setEnabled(false);
            tfRecordIknr.setEnabled(false);
            return;
        }
        String type = bgTypeDoctor.getSelection().getActionCommand();
        if ("Arzt".equals(type)) {
            tfRecordLanr.setEnabled(true);
            tfRecordIknr.setEnabled(false);
        } else if ("KH".equals(type)) {
            tfRecordLanr.setEnabled(false);
            tfRecordIknr.setEnabled(true);
        }
    }

    /**
     * Liefert den Index des Dokukürzels in der Auswahl oder -1, wenn keines gesetzt ist oder es nicht in der Auswahl steht.
     */
    private int getIndexRecordSign() {
        // Unlike getIndexRegistryName, an empty value gives -1 here, so no sign entry is selected.
        String value = tfRecordSign.getText(); // Dokukuerzel
        int index = -1;
        if (value != null && !value.isEmpty() && arrayRecordSign != null) {
            for (int i = 0; i < arrayRecordSign.length; i++) {
                // This is an exact match on the sign part of the raw "sign;group" entry, and the
                // first hit wins.
                if (arrayRecordSign[i].split(";")[0].equals(value)) {
                    index = i;
                    break;
                }
            }
        } else {
            return -1;
        }

        // With arrayRecordSign {"ABC;Onko", "XY"} and the value "XY", the match is at 1, and the
        // method returns 2 to skip the initial item.
        return index < 0 ? -1 : index + 1;
    }

    /**
     * Wählt in den übergebenen Buttons denjenigen aus, der zum angegebenen Wert passt.
     *
     * @param radioButtonName Der Wert des Buttons, der ausgewählt werden soll
     * @param radioButtons    Die Elemente der ButtonGroup
     */
    private void setSelectedRadioButton(String radioButtonName, Enumeration<AbstractButton> radioButtons) {
        // This dialog passes "Arzt" or "KH", the action commands of its two radio buttons.
        RadioButtonUtility.getInstance().setSelectedRadioButton(radioButtonName, radioButtons);
    }
}
