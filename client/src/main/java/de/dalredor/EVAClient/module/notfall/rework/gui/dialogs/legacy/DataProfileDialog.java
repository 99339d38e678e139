/*
 * Shows a modal dialog in which the user creates or edits an NFDM data profile. A profile has a
 * consent block (doctor name, practice address, country code) and an entered-by block (type, name,
 * profession, town). The constructor builds and fills the form, then blocks in setVisible until
 * the dialog closes, so the caller reads getDataProfile afterwards. Key bindings and the Save
 * button lead to save, which checks the required fields and asks about differing towns. It then
 * sends all values as one MUMPS command and stores the returned ID. The dataProfile field is the
 * shared state: it starts as the given profile, is replaced by the saved one on success and is
 * restored after a failed save.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.prompt.PromptSupport;

public class DataProfileDialog
        extends JDialog {

    /**
     * Labels and text fields of the consent block, placed in rows 0 to 10 of the grid by
     * initComponents.
     */
    private final JLabel lbAgreement = new JLabel("<html><b>Element \"Einwilligung\"</b></html>");
    private final JLabel lbAgreementDoctor = new JLabel("Arzt");
    private final JLabel lbAgreementDoctorFirstName = new JLabel("Vorname:");
    private final JTextField tfAgreementDoctorFirstName = new JTextField();
    private final JLabel lbAgreementDoctorLastName = new JLabel("Nachname:");
    private final JTextField tfAgreementDoctorLastName = new JTextField();
    private final JLabel lbAgreementLocation = new JLabel("Praxisadresse");
    private final JLabel lbAgreementStreet = new JLabel("Straße:");
    private final JTextField tfAgreementStreet = new JTextField();
    private final JLabel lbAgreementHouseNumber = new JLabel("Hausnummer:");
    private final JTextField tfAgreementHouseNumber = new JTextField();
    private final JLabel lbAgreementAddressSupplement = new JLabel("Anschriftenzusatz:");
    private final JTextField tfAgreementAddressSupplement = new JTextField();
    private final JLabel lbAgreementZip = new JLabel("Postleitzahl:");
    private final JTextField tfAgreementZip = new JTextField();
    private final JLabel lbAgreementTown = new JLabel("Ort:");
    private final JTextField tfAgreementTown = new JTextField();
    private final JLabel lbAgreementHomeNationalCode = new JLabel("Wohnsitzländercode:");
    /**
     * The country code field starts as "DE", so a new profile only needs it changed for other
     * countries.
     */
    private final JTextField tfAgreementHomeNationalCode = new JTextField("DE");

    private final JLabel lbRecord = new JLabel("<html><b>Element \"Eingetragen von\"</b></html>");
    private final JLabel lbRecordType = new JLabel("Art:");
    /**
     * Raw combo box holding the strings "Arzt" and "Institution"; its selection changes the length
     * limits of the name and profession fields.
     */
    private final JComboBox cbRecordType = new JComboBox();
    private final JLabel lbRecordName = new JLabel("Name:");
    private final JTextField tfRecordName = new JTextField();
    private final JLabel lbRecordProfession = new JLabel("Fachrichtung:");
    private final JTextField tfRecordProfession = new JTextField();
    private final JLabel lbRecordTown = new JLabel("Ort:");
    private final JTextField tfRecordTown = new JTextField();

    private final JPanel plButtons = new JPanel();
    private final JButton btSave = new JButton("Speichern", Icons.getSmallImageIcon("actions", "document-save"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Every field save treats as required; the address supplement is the only text field left out.
     * The array order decides which empty field gets focus first after a failed check, so it
     * follows the on-screen order.
     */
    private final JTextField[] mandatoryTextFields = {
            tfAgreementDoctorFirstName,
            tfAgreementDoctorLastName,
            tfAgreementStreet,
            tfAgreementHouseNumber,
            tfAgreementZip,
            tfAgreementTown,
            tfAgreementHomeNationalCode,

            tfRecordName,
            tfRecordProfession,
            tfRecordTown,
    };

    private final EVAClientInterface evaClient;
    /**
     * Null when a new profile is being created; save replaces it with the stored profile, and
     * getDataProfile hands it back to the caller.
     */
    private NFDMDataProfile dataProfile;

    public DataProfileDialog(JDialog parent, EVAClientInterface evaClient, NFDMDataProfile dataProfile) {
        // The title and, further down, the icon depend on whether an existing profile was passed
        // in.
        super(parent, "Profil " + (dataProfile != null ? "anpassen" : "erstellen"), true);

        this.evaClient = evaClient;
        this.dataProfile = dataProfile;

        initComponents();

        setIconImage((dataProfile != null
                ? Icons.getSmallImageIcon("actions", "user-properties")
                : Icons.getSmallImageIcon("actions", "list-add-user")).getImage());
        setLocationRelativeTo(parent);
        // The dialog is modal, so this call does not return until the dialog is disposed, whether
        // by Save or by Cancel.
        setVisible(true);
    }

    private void initComponents() {
        // set layout
        setLayout(new GridBagLayout());

        // initialize components
        tfAgreementDoctorFirstName.setPreferredSize(new Dimension(
                (int) (300 * evaClient.getFontSizeFactor()),
                tfAgreementDoctorFirstName.getPreferredSize().height));

        // All gaps scale with the font size factor and are truncated to int; with factor 1.5 the
        // gaps become 7, 12, 33, 22 and 30 pixels.
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int largeGap = (int) (22 * evaClient.getFontSizeFactor());
        int categoryGap = (int) (15 * evaClient.getFontSizeFactor());
        int paragraphGap = (int) (20 * evaClient.getFontSizeFactor());

        Insets insetsLeft = new Insets(0, mediumGap, smallGap, smallGap);
        Insets insetsRight = new Insets(0, 0, smallGap, mediumGap);

        // layout components
        add(lbAgreement, createLeftAlignedGBC(1, 0, 1,
                new Insets(mediumGap, smallGap, categoryGap, mediumGap)));

        // Section headings sit in column 1 above the text fields, while field labels use column 0.
        add(lbAgreementDoctor, createLeftAlignedGBC(1, 1, 1,
                new Insets(0, smallGap, categoryGap, mediumGap)));
        add(lbAgreementDoctorFirstName, createLeftAlignedGBC(0, 2, 1, insetsLeft));
        add(tfAgreementDoctorFirstName, Misc.createGBC(1, 2, -1, insetsRight));
        add(lbAgreementDoctorLastName, createLeftAlignedGBC(0, 3, 1,
                new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfAgreementDoctorLastName, Misc.createGBC(1, 3, -1,
                new Insets(0, 0, categoryGap, mediumGap)));

        add(lbAgreementLocation, createLeftAlignedGBC(1, 4, 1,
                new Insets(0, smallGap, categoryGap, mediumGap)));
        add(lbAgreementStreet, createLeftAlignedGBC(0, 5, 1, insetsLeft));
        add(tfAgreementStreet, Misc.createGBC(1, 5, -1, insetsRight));
        add(lbAgreementHouseNumber, createLeftAlignedGBC(0, 6, 1, insetsLeft));
        add(tfAgreementHouseNumber, Misc.createGBC(1, 6, -1, insetsRight));
        add(lbAgreementAddressSupplement, createLeftAlignedGBC(0, 7, 1, insetsLeft));
        add(tfAgreementAddressSupplement, Misc.createGBC(1, 7, -1, insetsRight));
        add(lbAgreementZip, createLeftAlignedGBC(0, 8, 1, insetsLeft));
        add(tfAgreementZip, Misc.createGBC(1, 8, -1, insetsRight));
        add(lbAgreementTown, createLeftAlignedGBC(0, 9, 1, insetsLeft));
        add(tfAgreementTown, Misc.createGBC(1, 9, -1, insetsRight));
        add(lbAgreementHomeNationalCode, createLeftAlignedGBC(0, 10, 1,
                new Insets(0, mediumGap, paragraphGap, smallGap)));
        add(tfAgreementHomeNationalCode, Misc.createGBC(1, 10, -1,
                new Insets(0, 0, paragraphGap, mediumGap)));

        add(lbRecord, createLeftAlignedGBC(1, 11, 1,
                new Insets(0, mediumGap, categoryGap, mediumGap)));
        add(lbRecordType, createLeftAlignedGBC(0, 12, 1, insetsLeft));
        add(cbRecordType, Misc.createGBC(1, 12, -1, insetsRight));
        add(lbRecordName, createLeftAlignedGBC(0, 13, 1, insetsLeft));
        add(tfRecordName, Misc.createGBC(1, 13, -1, insetsRight));
        add(lbRecordProfession, createLeftAlignedGBC(0, 14, 1, insetsLeft));
        add(tfRecordProfession, Misc.createGBC(1, 14, -1, insetsRight));
        add(lbRecordTown, createLeftAlignedGBC(0, 15, 1,
                new Insets(0, mediumGap, largeGap, smallGap)));
        add(tfRecordTown, Misc.createGBC(1, 15, -1,
                new Insets(0, 0, largeGap, mediumGap)));

        plButtons.setLayout(new GridBagLayout());
        // An empty panel takes column 0 of the button row, ahead of the Save and Cancel buttons in
        // columns 1 and 2.
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, GridBagConstraints.RELATIVE));
        plButtons.add(btSave, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));

        add(plButtons, Misc.createGBC(0, 16, -2,
                new Insets(0, mediumGap, mediumGap, mediumGap)));

        pack();
        // Packing first and then using the packed size as the minimum keeps the dialog from being
        // shrunk below the size its layout needs.
        setMinimumSize(getSize());

        // collect the interactive components for focus handling
        JComponent[] interactiveComponents = (JComponent[]) ((List) util.Misc.getAllJComponentsRecursively(this)
                .stream()
                .filter(component -> component instanceof JTextField || component instanceof JComboBox
                        || component instanceof JButton)
                .collect(Collectors.toList())).toArray(new JComponent[0]);

        util.Misc.unifyComponentSize(new JComponent[] {btSave, btCancel});

        util.Misc.addEscapeKeyListener(this, false);
        util.Misc.addArrowKeyListener(new JComponent[] {btSave, btCancel});
        util.Misc.setMoveDefaultButton(this, btSave, interactiveComponents);
        util.Misc.setFocusOrder(this, interactiveComponents);

        // initialize and add action listeners
        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        final String enterPushed = "EnterPushed";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        getRootPane().getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter saves when Save or the last field, the record town, has focus, closes on
                // Cancel, and otherwise moves focus forward like Tab.
                if (btSave.isFocusOwner() || tfRecordTown.isFocusOwner()) {
                    save();
                } else if (btCancel.isFocusOwner()) {
                    dispose();
                } else {
                    // The focus change is queued with invokeLater so it runs after the current key
                    // event has been handled.
                    SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                }
            }
        });

        final String shiftEnterPushed = "ShiftEnterPushed";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
                        shiftEnterPushed);
        getRootPane().getActionMap().put(shiftEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });

        final String ctrlEnterPushed = "CtrlEnterPushed";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK),
                        ctrlEnterPushed);
        // Ctrl+Enter saves from any field without walking through the form first.
        getRootPane().getActionMap().put(ctrlEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });

        btSave.addActionListener(e -> save());
        btCancel.addActionListener(e -> dispose());

        // set remaining object values
        btSave.setMnemonic('s');
        btCancel.setMnemonic('c');

        tfAgreementDoctorFirstName.addKeyListener(new MaxLengthKeyAdapter(45));
        tfAgreementDoctorFirstName.setToolTipText("Maximal 45 Zeichen");
        tfAgreementDoctorLastName.addKeyListener(new MaxLengthKeyAdapter(45));
        tfAgreementDoctorLastName.setToolTipText("Maximal 45 Zeichen");
        tfAgreementStreet.addKeyListener(new MaxLengthKeyAdapter(46));
        tfAgreementStreet.setToolTipText("Maximal 46 Zeichen");
        tfAgreementHouseNumber.addKeyListener(new MaxLengthKeyAdapter(9));
        tfAgreementHouseNumber.setToolTipText("Maximal 9 Zeichen");
        tfAgreementAddressSupplement.addKeyListener(new MaxLengthKeyAdapter(40));
        tfAgreementAddressSupplement.setToolTipText("Maximal 40 Zeichen");
        tfAgreementZip.addKeyListener(new MaxLengthKeyAdapter(10));
        tfAgreementZip.setToolTipText("Maximal 10 Zeichen");
        tfAgreementTown.addKeyListener(new MaxLengthKeyAdapter(40));
        tfAgreementTown.setToolTipText("Maximal 40 Zeichen");
        tfAgreementHomeNationalCode.addKeyListener(new MaxLengthKeyAdapter(3));
        tfAgreementHomeNationalCode.setToolTipText("Maximal 3 Zeichen");
        int recordNameMaxLength;
        // The combo box has no items yet, so the selection is null here and the limits start at 45
        // for the name and 35 for the profession. The item listener below changes them later.
        if (cbRecordType.getSelectedItem() != null && cbRecordType.getSelectedItem().equals("Institution")) {
            recordNameMaxLength = 75;
        } else {
            recordNameMaxLength = 45;
        }
        // Kept as a variable so the item listener can change the limit of this same adapter
        // instead of adding a new one.
        KeyAdapter recordNameKeyAdapter = new MaxLengthKeyAdapter(recordNameMaxLength);
        tfRecordName.addKeyListener(recordNameKeyAdapter);
        tfRecordName.setToolTipText("Maximal " + recordNameMaxLength + " Zeichen");
        int recordProfessionMaxLength;
        if (cbRecordType.getSelectedItem() != null && cbRecordType.getSelectedItem().equals("Institution")) {
            recordProfessionMaxLength = 40;
        } else {
            recordProfessionMaxLength = 35;
        }
        KeyAdapter recordProfessionKeyAdapter = new MaxLengthKeyAdapter(recordProfessionMaxLength);
        tfRecordProfession.addKeyListener(recordProfessionKeyAdapter);
        tfRecordProfession.setToolTipText("Maximal " + recordProfessionMaxLength + " Zeichen");
        tfRecordTown.addKeyListener(new MaxLengthKeyAdapter(40));
        tfRecordTown.setToolTipText("Maximal 40 Zeichen");

        cbRecordType.addItem("Arzt");
        cbRecordType.addItem("Institution");
        // Switching to "Arzt" restores the prompt and lowers the limits to 45 and 35. It also cuts
        // existing text to fit, so a 60-character institution name keeps its first 45 characters.
        // Switching to "Institution" only raises the limits to 75 and 40 and removes the prompt,
        // so no text needs cutting.
        cbRecordType.addItemListener(e -> {
            if (cbRecordType.getSelectedItem() != null) {
                if (cbRecordType.getSelectedItem().toString().equals("Arzt")) {
                    PromptSupport.setPrompt("Dr.  [Vorname]  [Nachname]", tfRecordName);

                    ((MaxLengthKeyAdapter) recordNameKeyAdapter).setMaxLength(45);
                    if (tfRecordName.getText().length() > 45) {
                        tfRecordName.setText(tfRecordName.getText().substring(0, 45));
                    }
                    tfRecordName.setToolTipText("Maximal 45 Zeichen");

                    ((MaxLengthKeyAdapter) recordProfessionKeyAdapter).setMaxLength(35);
                    if (tfRecordProfession.getText().length() > 35) {
                        tfRecordProfession.setText(tfRecordProfession.getText().substring(0, 35));
                    }
                    tfRecordProfession.setToolTipText("Maximal 35 Zeichen");
                } else {
                    PromptSupport.setPrompt(null, tfRecordName);

                    ((MaxLengthKeyAdapter) recordNameKeyAdapter).setMaxLength(75);
                    tfRecordName.setToolTipText("Maximal 75 Zeichen");

                    ((MaxLengthKeyAdapter) recordProfessionKeyAdapter).setMaxLength(40);
                    tfRecordProfession.setToolTipText("Maximal 40 Zeichen");
                }
            }
        });

        // Adding the first item selects "Arzt" before the listener is registered, so the listener
        // never ran for it; the prompt for that default is set here by hand.
        PromptSupport.setPrompt("Dr.  [Vorname]  [Nachname]", tfRecordName);

        btSave.setToolTipText("Datenprofil speichern");
        btCancel.setToolTipText("Abbrechen");

        if (dataProfile != null) {
            tfAgreementDoctorFirstName.setText(dataProfile.getAgreement().getDoctorFirstName());
            tfAgreementDoctorLastName.setText(dataProfile.getAgreement().getDoctorLastName());
            tfAgreementStreet.setText(dataProfile.getAgreement().getStreet());
            tfAgreementHouseNumber.setText(dataProfile.getAgreement().getHouseNumber());
            tfAgreementAddressSupplement.setText(dataProfile.getAgreement().getAddressSupplement());
            tfAgreementZip.setText(dataProfile.getAgreement().getZip());
            tfAgreementTown.setText(dataProfile.getAgreement().getTown());
            tfAgreementHomeNationalCode.setText(dataProfile.getAgreement().getHomeNationalCode());
            // An empty stored type keeps the default "Arzt". A non-empty type that matches an item
            // fires the item listener, which adjusts the limits before the fields below are
            // filled.
            if (!dataProfile.getRecord().getType().isEmpty()) {
                cbRecordType.setSelectedItem(dataProfile.getRecord().getType());
            }
            tfRecordName.setText(dataProfile.getRecord().getName());
            tfRecordProfession.setText(dataProfile.getRecord().getProfession());
            tfRecordTown.setText(dataProfile.getRecord().getTown());

            // An existing profile puts focus on Save, so a single Enter stores it unchanged; a new
            // profile starts in the first field.
            btSave.requestFocusInWindow();
        } else {
            tfAgreementDoctorFirstName.requestFocusInWindow();
        }

        getRootPane().setDefaultButton(btSave);
    }

    /**
     * Wraps Misc.createGBC and anchors the cell at the start of the line, which keeps labels and
     * headings left-aligned in their cells.
     */
    private GridBagConstraints createLeftAlignedGBC(int gridX, int gridY, int gridWidth, Insets insets) {
        GridBagConstraints gbc = Misc.createGBC(gridX, gridY, gridWidth, insets);
        gbc.anchor = GridBagConstraints.LINE_START;
        return gbc;
    }

    /**
     * Validates the input, saves it through the database command and closes the dialog. The method
     * returns without closing when required data is missing, when the town mismatch is not
     * confirmed or when the database command fails.
     */
    private void save() {
        // Values are trimmed before checking, so input made only of spaces counts as empty.
        String agreementDoctorFirstName = tfAgreementDoctorFirstName.getText().trim();
        String agreementDoctorLastName = tfAgreementDoctorLastName.getText().trim();
        // Street names are normalised, for example "Hauptstrasse" becomes "Hauptstraße" and
        // "Hauptstrasse 5a" keeps the number unchanged.
        String agreementStreet = tfAgreementStreet.getText().trim()
                .replace("Strasse", "Straße")
                .replace("strasse", "straße");
        String agreementHouseNumber = tfAgreementHouseNumber.getText().trim();
        String agreementAddressSupplement = tfAgreementAddressSupplement.getText().trim();
        String agreementZip = tfAgreementZip.getText().trim();
        String agreementTown = tfAgreementTown.getText().trim();
        String agreementHomeNationalCode = tfAgreementHomeNationalCode.getText().trim();
        String recordType = cbRecordType.getSelectedItem().toString();
        String recordName = tfRecordName.getText().trim();
        String recordProfession = tfRecordProfession.getText().trim();
        String recordTown = tfRecordTown.getText().trim();

        if (agreementDoctorFirstName.isEmpty() || agreementDoctorLastName.isEmpty() || agreementStreet.isEmpty()
                || agreementHouseNumber.isEmpty() || agreementZip.isEmpty() || agreementTown.isEmpty()
                || agreementHomeNationalCode.isEmpty() || recordName.isEmpty() || recordProfession.isEmpty()
                || recordTown.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    "Daten unvollständig", "Nicht alle Pflichtfelder sind befüllt",
                    "<html>Wenn Sie mit einem Datenprofil arbeiten möchten, müssen Sie alle Felder<br>" +
                            "bis auf den Anschriftenzusatz der Praxisadresse ausfüllen.</html>");

            // After the message, the first blank field in the mandatoryTextFields order is cleared
            // of leftover spaces, gets focus and ends the save. Every value checked above comes
            // from a field in that array, so one of them is found.
            for (JTextField textField : mandatoryTextFields) {
                if (textField.getText().trim().isEmpty()) {
                    textField.setText("");
                    textField.requestFocusInWindow();
                    return;
                }
            }
        }

        // The comparison is exact and case-sensitive, so "Bonn" and "bonn" also bring up the
        // question.
        if (!agreementTown.equals(recordTown)) {
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Daten abweichend",
                    "Zwei verschiedene Orte angegeben",
                    "<html>Der Ort der Praxisadresse entspricht nicht dem Ort der Behandlung.<br>" +
                            "Möchten Sie dennoch fortfahren?</html>",
                    "1", true, "");

            // Only the answer "2" goes on with saving; any other answer returns with focus on the
            // record town field.
            if (!choice.equals("2")) {
                tfRecordTown.requestFocusInWindow();
                return;
            }
        }

        // Kept so the dialog can fall back to the old profile if the database command fails.
        NFDMDataProfile previousDataProfile = dataProfile;
        // A new profile is sent with the ID "-1"; an edited one keeps its ID.
        dataProfile = new NFDMDataProfile(dataProfile != null ? dataProfile.getID() : "-1",
                new NFDMDataProfile.Agreement(agreementDoctorFirstName, agreementDoctorLastName, agreementStreet,
                        agreementHouseNumber, agreementAddressSupplement, agreementZip, agreementTown,
                        agreementHomeNationalCode),
                new NFDMDataProfile.Record(recordType, recordName, recordProfession, recordTown));

        // Thirteen values in fixed order: the ID, the eight consent values, then the four
        // entered-by values.
        String[] dataProfileData = new String[]{dataProfile.getID(), dataProfile.getAgreement().getDoctorFirstName(),
                dataProfile.getAgreement().getDoctorLastName(), dataProfile.getAgreement().getStreet(),
                dataProfile.getAgreement().getHouseNumber(), dataProfile.getAgreement().getAddressSupplement(),
                dataProfile.getAgreement().getZip(), dataProfile.getAgreement().getTown(),
                dataProfile.getAgreement().getHomeNationalCode(), dataProfile.getRecord().getType(),
                dataProfile.getRecord().getName(), dataProfile.getRecord().getProfession(),
                dataProfile.getRecord().getTown()};
        // Each value passes through MumpsHelper.escapeQuotationMarks before it is placed between
        // the quotes of the command string.
        for (int i = 0; i < dataProfileData.length; i++) {
            dataProfileData[i] = MumpsHelper.escapeQuotationMarks(dataProfileData[i]);
        }
        try {
            // The values are joined into one MUMPS string with character code 31 between them, for
            // example "-1"_$C(31)_"A"_$C(31)_"B". The output the command writes back becomes the
            // profile's ID.
            dataProfile.setID(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "W $$setDataProfile^TIVER05(\"" + String.join("\"_$C(31)_\"", dataProfileData) + "\")"));
        } catch (MumpsExecuteException | RemoteException ex) {
            // The logged ID is still the one sent, which is "-1" for a new profile.
            evaClient.getLogger().log(Level.WARNING,
                    "NFDM-Datenprofil " + dataProfile.getID() + " konnte nicht gespeichert werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    "Datenbankfehler", "Speichern des NFDM-Datenprofils fehlgeschlagen",
                    "<html>Das NFDM-Datenprofil konnte aufgrund eines Datenbankfehlers nicht gespeichert werden.<br>" +
                            "Bitte versuchen Sie es in wenigen Minuten erneut.<html>");
            // The dialog stays open after a failed save and keeps the profile it had before.
            dataProfile = previousDataProfile;
            return;
        }

        // Closing happens only after a successful command, which lets the blocked constructor
        // return with the saved profile in place.
        dispose();
    }

    /**
     * Returns the saved profile after a successful save. After cancel, or when a save failed and
     * the dialog was then closed, it returns the profile that was passed in, which may be null.
     */
    public NFDMDataProfile getDataProfile() {
        return dataProfile;
    }
}
