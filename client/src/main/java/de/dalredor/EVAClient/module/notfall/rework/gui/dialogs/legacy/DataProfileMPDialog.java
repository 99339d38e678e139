/*
 * Shows a modal dialog for creating or editing an eMP data profile made of a doctor's name and a
 * practice address, then stores it through a MUMPS call. The constructor builds the form, fills it
 * from an existing profile if one is passed, and blocks in setVisible until the dialog is
 * disposed. save() checks the input, builds a new MediPlanDataProfile and sends its ID plus seven
 * values to the server. The returned ID becomes the profile's ID. Callers read the result with
 * getDataProfile() once the constructor returns, and cancelling leaves the profile that was passed
 * in.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.notfall.tools.MediPlanDataProfile;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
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

public class DataProfileMPDialog extends JDialog {
    /**
     * Section heading above the doctor block; its HTML holds an empty bold element.
     */
    private final JLabel lbAgreement = new JLabel("<html><b></b></html>");
    private final JLabel lbAgreementDoctor = new JLabel("Arzt");
    private final JLabel lbAgreementDoctorFirstName = new JLabel("Vorname:");
    private final JTextField tfAgreementDoctorFirstName = new JTextField();
    private final JLabel lbAgreementDoctorLanr = new JLabel("LANR:");
    private final JTextField tfAgreementDoctorLanr = new JTextField();
    private final JLabel lbAgreementDoctorLastName = new JLabel("Nachname:");
    private final JTextField tfAgreementDoctorLastName = new JTextField();
    private final JLabel lbAgreementLocation = new JLabel("Praxis");
    private final JLabel lbAgreementBsnr = new JLabel("BSNR:");
    private final JTextField tfAgreementBsnr = new JTextField();
    private final JLabel lbAgreementStreet = new JLabel("Straße:");
    private final JTextField tfAgreementStreet = new JTextField();
    private final JLabel lbAgreementHouseNumber = new JLabel("Hausnummer:");
    private final JTextField tfAgreementHouseNumber = new JTextField();
    private final JLabel lbAgreementZip = new JLabel("Postleitzahl:");
    private final JTextField tfAgreementZip = new JTextField();
    private final JLabel lbAgreementTown = new JLabel("Ort:");
    private final JTextField tfAgreementTown = new JTextField();
    private final JLabel lbAgreementHomeNationalCode = new JLabel("Wohnsitzländercode:");
    /**
     * Starts with "D", so a new profile has a country code already filled in.
     */
    private final JTextField tfAgreementHomeNationalCode = new JTextField("D");
    private final JPanel plButtons = new JPanel();
    private final JButton btSave = new JButton("Speichern", Icons.getSmallImageIcon("actions", "document-save"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Order matters: save() scans this array from the start and focuses the first field whose
     * trimmed text is empty.
     */
    private final JTextField[] mandatoryTextFields = {
            tfAgreementDoctorFirstName,
            tfAgreementDoctorLastName,
            tfAgreementDoctorLanr, tfAgreementBsnr,
            tfAgreementStreet,
            tfAgreementHouseNumber,
            tfAgreementZip,
            tfAgreementTown,
            tfAgreementHomeNationalCode
    };

    private final EVAClientInterface evaClient;
    /**
     * Not final because save() replaces it on success and puts the previous value back when the
     * server call fails.
     */
    private MediPlanDataProfile dataProfile;

    /**
     * The title is "Profil anpassen" for an existing profile and "Profil erstellen" for null. The
     * dialog is modal and setVisible(true) is the last step, so the constructor does not return
     * until the dialog is disposed.
     */
    public DataProfileMPDialog(JDialog parent, EVAClientInterface evaClient, MediPlanDataProfile dataProfile) {
        super(parent, "Profil " + (dataProfile != null ? "anpassen" : "erstellen"), true);
        this.evaClient = evaClient;
        this.dataProfile = dataProfile;
        initComponents();

        setIconImage((dataProfile != null ? Icons.getSmallImageIcon("actions", "user-properties")
                : Icons.getSmallImageIcon("actions", "list-add-user")).getImage()
        );

        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        tfAgreementDoctorFirstName.setPreferredSize(new Dimension(
                (int) (300 * evaClient.getFontSizeFactor()), tfAgreementDoctorFirstName.getPreferredSize().height
        ));

        // All gaps scale with the client font factor; at a factor of 1.5, smallGap becomes 7 (cast
        // truncates 7.5), mediumGap 12 and categoryGap 22.
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int largeGap = (int) (22 * evaClient.getFontSizeFactor());
        int categoryGap = (int) (15 * evaClient.getFontSizeFactor());
        int paragraphGap = (int) (20 * evaClient.getFontSizeFactor());

        // Labels in column 0 get left padding and fields in column 1 get right padding, so the two
        // columns sit against each other with only the small gap between them.
        Insets insetsLeft = new Insets(0, mediumGap, smallGap, smallGap);
        Insets insetsRight = new Insets(0, 0, smallGap, mediumGap);

        // Headings sit in column 1, above the text fields rather than above the labels.
        add(lbAgreement, createLeftAlignedGBC(1, 0, 1, new Insets(mediumGap, smallGap, categoryGap, mediumGap)));

        add(lbAgreementDoctor, createLeftAlignedGBC(1, 1, 1, new Insets(0, smallGap, categoryGap, mediumGap)));

        add(lbAgreementDoctorFirstName, createLeftAlignedGBC(0, 2, 1, insetsLeft));
        add(tfAgreementDoctorFirstName, Misc.createGBC(1, 2, -1, insetsRight));

        // The last row of the doctor block uses categoryGap as its bottom inset to separate it
        // from the practice heading.
        add(lbAgreementDoctorLastName, createLeftAlignedGBC(0, 3, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfAgreementDoctorLastName, Misc.createGBC(1, 3, -1, new Insets(0, 0, categoryGap, mediumGap)));

        // LANR and BSNR get no row: the eMP profile stores only the ID and the seven values sent
        // in save(), so an entry there would be lost.

        add(lbAgreementLocation, createLeftAlignedGBC(1, 4, 1, new Insets(0, smallGap, categoryGap, mediumGap)));

        add(lbAgreementStreet, createLeftAlignedGBC(0, 5, 1, insetsLeft));
        add(tfAgreementStreet, Misc.createGBC(1, 5, -1, insetsRight));

        add(lbAgreementHouseNumber, createLeftAlignedGBC(0, 6, 1, insetsLeft));
        add(tfAgreementHouseNumber, Misc.createGBC(1, 6, -1, insetsRight));

        add(lbAgreementZip, createLeftAlignedGBC(0, 8, 1, insetsLeft));
        add(tfAgreementZip, Misc.createGBC(1, 8, -1, insetsRight));

        add(lbAgreementTown, createLeftAlignedGBC(0, 9, 1, insetsLeft));
        add(tfAgreementTown, Misc.createGBC(1, 9, -1, insetsRight));

        add(lbAgreementHomeNationalCode, createLeftAlignedGBC(0, 10, 1, new Insets(0, mediumGap, paragraphGap, smallGap)));
        add(tfAgreementHomeNationalCode, Misc.createGBC(1, 10, -1, new Insets(0, 0, paragraphGap, mediumGap)));

        plButtons.setLayout(new GridBagLayout());
        // An empty panel takes the first cell of the button row, ahead of Save and Cancel.
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
        plButtons.add(btSave, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));
        // Rows 7 and 11 to 15 hold no components; GridBagLayout gives empty rows no height, so the
        // buttons follow the country row directly.
        add(plButtons, Misc.createGBC(0, 16, -2, new Insets(0, mediumGap, mediumGap, mediumGap)));

        // The packed size becomes the minimum, so the user can enlarge the dialog but not shrink
        // it until fields are cut off.
        pack();
        setMinimumSize(getSize());

        // Collects every text field, combo box and button in the dialog; this list drives focus
        // order and default-button movement.
        JComponent[] interactiveComponents = util.Misc.getAllJComponentsRecursively(this).stream()
                .filter(component -> (component instanceof JTextField)
                        || (component instanceof JComboBox)
                        || (component instanceof JButton)
                ).collect(Collectors.toList()).toArray(new JComponent[0]);
        util.Misc.unifyComponentSize(new JComponent[]{btSave, btCancel});
        util.Misc.addEscapeKeyListener(this, false);
        util.Misc.addArrowKeyListener(new JComponent[]{btSave, btCancel});
        util.Misc.setMoveDefaultButton(this, btSave, interactiveComponents);
        util.Misc.unifyComponentSize(new JComponent[]{btCancel});
        util.Misc.addEscapeKeyListener(this, false);
        util.Misc.addArrowKeyListener(new JComponent[]{btCancel});
        util.Misc.setMoveDefaultButton(this, btCancel, interactiveComponents);
        util.Misc.setFocusOrder(this, interactiveComponents);

        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // Enter is bound on the root pane for the whole window, so it fires whichever child has
        // focus.
        String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Enter saves on the Save button or on the town field, and closes on Cancel.
                // Anywhere else it moves focus forward, so the user can fill the form by pressing
                // Enter after each field.
                if (btSave.isFocusOwner() || tfAgreementTown.isFocusOwner()) {
                    save();
                } else if (btCancel.isFocusOwner()) {
                    dispose();
                } else {
                    // Focus moves through invokeLater, so the change happens after the current key
                    // event has been fully dispatched.
                    SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                }
            }
        });

        // Shift+Enter steps focus backwards, matching Enter's forward step.
        String shiftEnterPushed = "ShiftEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });

        // Ctrl+Enter saves from any field without moving to the Save button first.
        String ctrlEnterPushed = "CtrlEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), ctrlEnterPushed);
        rootPane.getActionMap().put(ctrlEnterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });

        btSave.addActionListener(e -> save());

        btCancel.addActionListener(e -> dispose());

        btSave.setMnemonic('s');
        btCancel.setMnemonic('c');

        // Each key adapter caps its field at the length named in the tooltip next to it; the
        // country field, for example, takes at most 3 characters.
        tfAgreementDoctorFirstName.addKeyListener(new MaxLengthKeyAdapter(45));
        tfAgreementDoctorFirstName.setToolTipText("Maximal 45 Zeichen");

        tfAgreementDoctorLastName.addKeyListener(new MaxLengthKeyAdapter(45));
        tfAgreementDoctorLastName.setToolTipText("Maximal 45 Zeichen");

        tfAgreementStreet.addKeyListener(new MaxLengthKeyAdapter(46));
        tfAgreementStreet.setToolTipText("Maximal 46 Zeichen");

        tfAgreementHouseNumber.addKeyListener(new MaxLengthKeyAdapter(9));
        tfAgreementHouseNumber.setToolTipText("Maximal 9 Zeichen");

        tfAgreementZip.addKeyListener(new MaxLengthKeyAdapter(10));
        tfAgreementZip.setToolTipText("Maximal 10 Zeichen");

        tfAgreementTown.addKeyListener(new MaxLengthKeyAdapter(40));
        tfAgreementTown.setToolTipText("Maximal 40 Zeichen");

        tfAgreementHomeNationalCode.addKeyListener(new MaxLengthKeyAdapter(3));
        tfAgreementHomeNationalCode.setToolTipText("Maximal 3 Zeichen");

        btSave.setToolTipText("Profil speichern");
        btCancel.setToolTipText("Abbrechen");

        // In edit mode the seven stored values fill the form and focus goes to Save, so Enter
        // confirms at once. In create mode focus starts in the first name field.
        if (dataProfile != null) {
            tfAgreementDoctorFirstName.setText(dataProfile.getAgreement().getDoctorFirstName());
            tfAgreementDoctorLastName.setText(dataProfile.getAgreement().getDoctorLastName());
            tfAgreementStreet.setText(dataProfile.getAgreement().getStreet());
            tfAgreementHouseNumber.setText(dataProfile.getAgreement().getHouseNumber());
            tfAgreementZip.setText(dataProfile.getAgreement().getZip());
            tfAgreementTown.setText(dataProfile.getAgreement().getTown());
            tfAgreementHomeNationalCode.setText(dataProfile.getAgreement().getHomeNationalCode());
            btSave.requestFocusInWindow();
        } else {
            tfAgreementDoctorFirstName.requestFocusInWindow();
        }

        rootPane.setDefaultButton(btSave);
    }

    /**
     * Wraps Misc.createGBC and anchors the cell at LINE_START, so labels and headings sit at the
     * leading edge instead of the position createGBC gives.
     */
    private GridBagConstraints createLeftAlignedGBC(int gridX, int gridY, int gridWidth, Insets insets) {
        GridBagConstraints gbc = Misc.createGBC(gridX, gridY, gridWidth, insets);

        gbc.anchor = GridBagConstraints.LINE_START;

        return gbc;
    }

    /**
     * Validates, builds and stores the profile. The dialog closes only after the server call
     * succeeds; on missing input or a failed call it stays open.
     */
    private void save() {
        String agreementDoctorFirstName = tfAgreementDoctorFirstName.getText().trim();
        String agreementDoctorLastName = tfAgreementDoctorLastName.getText().trim();
        // Spellings are normalised before the empty check, so "Hauptstrasse" is saved as
        // "Hauptstraße".
        String agreementStreet = tfAgreementStreet.getText().trim().replace("Strasse", "Straße").replace("strasse", "straße");
        String agreementHouseNumber = tfAgreementHouseNumber.getText().trim();
        String agreementZip = tfAgreementZip.getText().trim();
        String agreementTown = tfAgreementTown.getText().trim();
        String agreementHomeNationalCode = tfAgreementHomeNationalCode.getText().trim();

        String agreementDoctorLANR = tfAgreementDoctorLanr.getText().trim();
        String agreementBSNR = tfAgreementBsnr.getText().trim();

        // Only the seven values that save() sends are required here.
        if (agreementDoctorFirstName.isEmpty()
                || agreementDoctorLastName.isEmpty()
                || agreementStreet.isEmpty()
                || agreementHouseNumber.isEmpty()
                || agreementZip.isEmpty()
                || agreementTown.isEmpty()
                || agreementHomeNationalCode.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    "Daten unvollständig", "Nicht alle Pflichtfelder sind befüllt",
                    "<html>Wenn Sie mit einem Datenprofil arbeiten möchten, müssen Sie alle Felder<br>"
                            + "bis auf den Anschriftenzusatz der Praxisadresse ausfüllen.</html>");

            // Clearing the field removes any whitespace-only text. The return inside the loop is
            // what stops the save after the warning.
            for (JTextField textField : mandatoryTextFields) {
                if (textField.getText().trim().isEmpty()) {
                    textField.setText("");
                    textField.requestFocusInWindow();
                    return;
                }
            }
        }

        MediPlanDataProfile previousDataProfile = dataProfile;
        // A new profile is sent with ID "-1"; an edited one keeps its ID.
        dataProfile = new MediPlanDataProfile(
                dataProfile != null ? dataProfile.getID() : "-1",
                new MediPlanDataProfile.AgreementMediPlan(
                        agreementDoctorFirstName,
                        agreementDoctorLastName,
                        agreementStreet,
                        agreementHouseNumber,
                        agreementZip,
                        agreementTown,
                        agreementHomeNationalCode
                )
        );
        // The order of these values is the order the server routine receives them.
        String[] dataProfileData = new String[]{
                dataProfile.getID(),
                dataProfile.getAgreement().getDoctorFirstName(),
                dataProfile.getAgreement().getDoctorLastName(),
                dataProfile.getAgreement().getStreet(),
                dataProfile.getAgreement().getHouseNumber(),
                dataProfile.getAgreement().getZip(),
                dataProfile.getAgreement().getTown(),
                dataProfile.getAgreement().getHomeNationalCode(),
        };

        // Each value passes through escapeQuotationMarks before it is placed inside a quoted MUMPS
        // literal.
        for (int i = 0; i < dataProfileData.length; i++) {
            dataProfileData[i] = MumpsHelper.escapeQuotationMarks(dataProfileData[i]);
        }

        try {
            // Values are joined with the MUMPS concatenation _$C(31)_, so the routine receives one
            // string with character 31 between fields, e.g. "-1"_$C(31)_"Anna"_$C(31)_... up to
            // the country code.
            String cmd = "W $$setDataProfile^TIVER08(\"" + String.join("\"_$C(31)_\"", dataProfileData) + "\")";

            // The server's output of the W command becomes the profile ID, which replaces "-1" for
            // a new profile.
            dataProfile.setID(evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(), cmd
            ));
        } catch (MumpsExecuteException | RemoteException ex) {
            // The log uses the ID of the unsaved new object, which is "-1" for a profile that did
            // not exist yet.
            evaClient.getLogger().log(Level.WARNING,
                    "eMP-Datenprofil " + dataProfile.getID() + " konnte nicht gespeichert werden", ex);

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    "Datenbankfehler", "Speichern des eMP-Datenprofils fehlgeschlagen",
                    "<html>Das eMP-Datenprofil konnte aufgrund eines Datenbankfehlers nicht gespeichert " +
                            "werden.<br>" +
                            "Bitte versuchen Sie es in wenigen Minuten erneut.<html>");
            // The previous profile is restored so getDataProfile() does not return data that was
            // never stored. The dialog stays open for another try.
            dataProfile = previousDataProfile;
            return;
        }

        // Disposing ends the modal loop, and the constructor then returns to the caller.
        dispose();
    }

    /**
     * Returns the saved profile after a successful save. After Cancel or a closed dialog it
     * returns whatever was passed to the constructor, which may be null.
     */
    public MediPlanDataProfile getDataProfile() {
        return dataProfile;
    }
}
