/*
 * Shows a modal form for creating or editing an NFDMDataProfile. The form has two sections: a
 * doctor's name and practice address for the "Einwilligung" element, and a type, name, profession
 * and town for the "Eingetragen von" element. The constructor builds the layout, fills the fields
 * from an existing profile if one is given, and then shows the dialog. Because the dialog is
 * modal, the constructor returns only after the dialog is closed. save() checks the input, builds
 * a new profile, and sends its fields as one MUMPS call to $$setDataProfile^TIVER05. It stores the
 * ID the server returns and then disposes the dialog, so callers read the result through
 * getDataProfile().
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.notfall.tools.NFDMDataProfile;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.prompt.PromptSupport;

/**
 * Each instance is meant to be used once: it is shown from inside its own constructor and closes
 * itself after a successful save or a cancel.
 */
public class DataProfileDialog extends JDialog {
    private final JLabel lbAgreement = new JLabel("<html><b>Element \"Einwilligung\"</b></html>"), lbAgreementDoctor = new JLabel("Arzt");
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
    private final JTextField tfAgreementHomeNationalCode = new JTextField("DE");

    private final JLabel lbRecord = new JLabel("<html><b>Element \"Eingetragen von\"</b></html>");
    private final JLabel lbRecordType = new JLabel("Art:");
    private final JComboBox cbRecordType = new JComboBox<>();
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
     * save() checks these fields in this order, and the first blank one gets focus, so the order
     * sets which field the user is sent to. The address supplement and the record type combo box
     * are not in this list.
     */
    private final JTextField[] mandatoryTextFields = {
            tfAgreementDoctorFirstName, tfAgreementDoctorLastName, tfAgreementStreet, tfAgreementHouseNumber,
            tfAgreementZip, tfAgreementTown, tfAgreementHomeNationalCode,
            tfRecordName, tfRecordProfession, tfRecordTown
    };

    private final EVAClientInterface evaClient;
    /**
     * This is null while creating a new profile. A successful save() replaces it with a newly
     * built profile, and a failed save restores the previous value.
     */
    private NFDMDataProfile dataProfile;

    public DataProfileDialog(final JDialog parent, final EVAClientInterface evaClient, final NFDMDataProfile dataProfile) {
        // The mode is chosen from whether a profile was passed in: "anpassen" for an existing
        // profile, "erstellen" for null. The dialog is modal to its parent.
        super(parent, "Datenprofil " + (dataProfile != null ? "anpassen" : "erstellen"), true);
        this.evaClient = evaClient;
        this.dataProfile = dataProfile;

        initComponents();

        // The icon uses the same null test as the title: "user-properties" when editing and
        // "list-add-user" when creating.
        setIconImage((dataProfile != null ? Icons.getSmallImageIcon("actions", "user-properties") : Icons.getSmallImageIcon("actions", "list-add-user")).getImage());
        setLocationRelativeTo(parent);
        // This call must come last. A modal dialog blocks here until dispose(), so nothing after
        // it would run while the dialog is open.
        setVisible(true);
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        // Components' size
        tfAgreementDoctorFirstName.setPreferredSize(new Dimension((int) (300f * evaClient.getFontSizeFactor()), tfAgreementDoctorFirstName.getPreferredSize().height));

        // The int cast truncates each gap. At a factor of 1.5: smallGap 7 (from 7.5), mediumGap
        // 12, largeGap 33, categoryGap 22 (from 22.5) and paragraphGap 30.
        final int smallGap = (int) (5f * evaClient.getFontSizeFactor()),
                mediumGap = (int) (8f * evaClient.getFontSizeFactor()),
                largeGap = (int) (22f * evaClient.getFontSizeFactor()),
                categoryGap = (int) (15f * evaClient.getFontSizeFactor()),
                paragraphGap = (int) (20f * evaClient.getFontSizeFactor());

        // These two insets are shared by ordinary label/field rows. The last row of each block
        // uses its own larger bottom inset to separate the sections.
        final Insets insetsLeft = new Insets(0, mediumGap, smallGap, smallGap), insetsRight = new Insets(0, 0, smallGap, mediumGap);

        // Add Components
        add(lbAgreement, createLeftAlignedGBC(1, 0, 1, new Insets(mediumGap, smallGap, categoryGap, mediumGap)));

        add(lbAgreementDoctor, createLeftAlignedGBC(1, 1, 1, new Insets(0, smallGap, categoryGap, mediumGap)));
        add(lbAgreementDoctorFirstName, createLeftAlignedGBC(0, 2, 1, insetsLeft));
        add(tfAgreementDoctorFirstName, Misc.createGBC(1, 2, GridBagConstraints.RELATIVE, insetsRight));
        add(lbAgreementDoctorLastName, createLeftAlignedGBC(0, 3, 1, new Insets(0, mediumGap, categoryGap, smallGap)));
        add(tfAgreementDoctorLastName, Misc.createGBC(1, 3, GridBagConstraints.RELATIVE, new Insets(0, 0, categoryGap, mediumGap)));

        add(lbAgreementLocation, createLeftAlignedGBC(1, 4, 1, new Insets(0, smallGap, categoryGap, mediumGap)));
        add(lbAgreementStreet, createLeftAlignedGBC(0, 5, 1, insetsLeft));
        add(tfAgreementStreet, Misc.createGBC(1, 5, GridBagConstraints.RELATIVE, insetsRight));
        add(lbAgreementHouseNumber, createLeftAlignedGBC(0, 6, 1, insetsLeft));
        add(tfAgreementHouseNumber, Misc.createGBC(1, 6, GridBagConstraints.RELATIVE, insetsRight));
        add(lbAgreementAddressSupplement, createLeftAlignedGBC(0, 7, 1, insetsLeft));
        add(tfAgreementAddressSupplement, Misc.createGBC(1, 7, GridBagConstraints.RELATIVE, insetsRight));
        add(lbAgreementZip, createLeftAlignedGBC(0, 8, 1, insetsLeft));
        add(tfAgreementZip, Misc.createGBC(1, 8, GridBagConstraints.RELATIVE, insetsRight));
        add(lbAgreementTown, createLeftAlignedGBC(0, 9, 1, insetsLeft));
        add(tfAgreementTown, Misc.createGBC(1, 9, GridBagConstraints.RELATIVE, insetsRight));
        add(lbAgreementHomeNationalCode, createLeftAlignedGBC(0, 10, 1, new Insets(0, mediumGap, paragraphGap, smallGap)));
        add(tfAgreementHomeNationalCode, Misc.createGBC(1, 10, GridBagConstraints.RELATIVE, new Insets(0, 0, paragraphGap, mediumGap)));

        // The bottom gap of the home national code row above (paragraphGap) separates this second
        // section from the first.
        add(lbRecord, createLeftAlignedGBC(1, 11, 1, new Insets(0, mediumGap, categoryGap, mediumGap)));
        add(lbRecordType, createLeftAlignedGBC(0, 12, 1, insetsLeft));
        add(cbRecordType, Misc.createGBC(1, 12, GridBagConstraints.RELATIVE, insetsRight));
        add(lbRecordName, createLeftAlignedGBC(0, 13, 1, insetsLeft));
        add(tfRecordName, Misc.createGBC(1, 13, GridBagConstraints.RELATIVE, insetsRight));
        add(lbRecordProfession, createLeftAlignedGBC(0, 14, 1, insetsLeft));
        add(tfRecordProfession, Misc.createGBC(1, 14, GridBagConstraints.RELATIVE, insetsRight));
        add(lbRecordTown, createLeftAlignedGBC(0, 15, 1, new Insets(0, mediumGap, largeGap, smallGap)));
        add(tfRecordTown, Misc.createGBC(1, 15, GridBagConstraints.RELATIVE, new Insets(0, 0, largeGap, mediumGap)));

        plButtons.setLayout(new GridBagLayout());
        // An empty filler panel takes column 0 of the button row, ahead of the Save and Cancel
        // buttons.
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, GridBagConstraints.RELATIVE));
        plButtons.add(btSave, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));
        add(plButtons, Misc.createGBC(0, 16, -2, new Insets(0, mediumGap, mediumGap, mediumGap)));

        // This must run after every component has been added. The minimum size is then locked to
        // the packed size, so the user can enlarge the window but not shrink it below its layout.
        pack();
        setMinimumSize(getSize());


        // Component Modifications
        final JComponent[] interactiveComponents = util.Misc
                .getAllJComponentsRecursively(this)
                .stream()
                .filter(component -> (component instanceof JTextField) || component.equals(btSave) || component.equals(btCancel))
                .collect(Collectors.toList())
                .toArray(new JComponent[0]);

        util.Misc.unifyComponentSize(new JComponent[]{btSave, btCancel});
        util.Misc.addEscapeKeyListener(this, false);
        util.Misc.addArrowKeyListener(new JComponent[] {btSave, btCancel});
        util.Misc.setFocusOrder(this, interactiveComponents);

        // Listeners
        btSave.addActionListener(e -> save());
        btCancel.addActionListener(e -> dispose());

        // The mnemonics use 's' and 'c'.
        btSave.setMnemonic('s');
        btCancel.setMnemonic('c');

        // One listener is shared by every interactive component. The source of each event tells it
        // which component the key was pressed in.
        KeyListener myKeyListener = new KeyAdapter() {
            private final ArrayList<JComponent> interactiveComponentsList = new ArrayList<>(Arrays.asList(interactiveComponents));

            @Override
            public void keyPressed(KeyEvent e) {
                Object source = e.getSource();
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter moves focus to the next entry in the list and wraps around at the end.
                    // With n components, index n-1 gives (n-1+1) % n = 0, so focus goes back to
                    // the first entry.
                    interactiveComponentsList.get((interactiveComponentsList.indexOf((JComponent) source) + 1) % interactiveComponentsList.size()).requestFocusInWindow();
                    // The event is consumed only in text fields, so Enter there just moves on
                    // instead of reaching the default button. On a button the event is left
                    // unconsumed.
                    if (source instanceof JTextField) {
                        e.consume();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_F9) {
                    // F9 saves from any interactive component. This runs the same validation as
                    // clicking Save.
                    save();
                }
            }
        };

        for (JComponent component : interactiveComponents) {
            component.addKeyListener(myKeyListener);
        }

        // The default button follows whichever button has focus, so Enter activates the button the
        // user tabbed to, including Cancel.
        FocusListener defaultButtonOnFocusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (e.getSource() instanceof JButton) {
                    rootPane.setDefaultButton((JButton) e.getSource());
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                // This cast holds because the listener is attached only to btSave and btCancel.
                // The default is cleared only if it still points at the button losing focus.
                if (((JButton) e.getSource()).equals(rootPane.getDefaultButton())) {
                    rootPane.setDefaultButton(null);
                }
            }
        };

        btSave.addFocusListener(defaultButtonOnFocusListener);
        btCancel.addFocusListener(defaultButtonOnFocusListener);

        // RecordType ComboBox
        cbRecordType.addItem("Arzt");
        cbRecordType.addItem("Institution");
        cbRecordType.addItemListener(e -> {
            if (cbRecordType.getSelectedItem() != null) {
                if (cbRecordType.getSelectedItem().toString().equals("Arzt")) {
                    // A placeholder showing the expected name format is set only for "Arzt". For
                    // "Institution" the prompt is removed.
                    PromptSupport.setPrompt("Dr.  [Vorname]  [Nachname]", tfRecordName);
                } else {
                    PromptSupport.setPrompt(null, tfRecordName);
                }
            }
        });

        // This sets the prompt for the initial "Arzt" selection, because the listener above reacts
        // only to later changes.
        PromptSupport.setPrompt("Dr.  [Vorname]  [Nachname]", tfRecordName);

        // ToolTipTexts
        btSave.setToolTipText("Datenprofil speichern");
        btCancel.setToolTipText("Abbrechen");

        // Finishing steps
        if (dataProfile != null) {
            tfAgreementDoctorFirstName.setText(dataProfile.getAgreement().getDoctorFirstName());
            tfAgreementDoctorLastName.setText(dataProfile.getAgreement().getDoctorLastName());
            tfAgreementStreet.setText(dataProfile.getAgreement().getStreet());
            tfAgreementHouseNumber.setText(dataProfile.getAgreement().getHouseNumber());
            tfAgreementAddressSupplement.setText(dataProfile.getAgreement().getAddressSupplement());
            tfAgreementZip.setText(dataProfile.getAgreement().getZip());
            tfAgreementTown.setText(dataProfile.getAgreement().getTown());
            tfAgreementHomeNationalCode.setText(dataProfile.getAgreement().getHomeNationalCode());

            // An empty stored type leaves the combo box on its default first entry, "Arzt".
            if (!dataProfile.getRecord().getType().isEmpty())
                cbRecordType.setSelectedItem(dataProfile.getRecord().getType());

            tfRecordName.setText(dataProfile.getRecord().getName());
            tfRecordProfession.setText(dataProfile.getRecord().getProfession());
            tfRecordTown.setText(dataProfile.getRecord().getTown());

            // When editing, focus starts on Save so the user can confirm unchanged data with
            // Enter. When creating, focus starts on the first input field.
            btSave.requestFocusInWindow();
        } else {
            tfAgreementDoctorFirstName.requestFocusInWindow();
        }

        // Save starts as the default button. The focus listener above may hand this role to Cancel
        // or take it away later.
        rootPane.setDefaultButton(btSave);
    }

    /**
     * This sets the anchor to LINE_START so labels and headings sit at the leading edge of their
     * cell. The other constraint values come from Misc.createGBC.
     */
    private GridBagConstraints createLeftAlignedGBC(final int gridX, final int gridY, final int gridWidth, final Insets insets) {
        final GridBagConstraints gbc = Misc.createGBC(gridX, gridY, gridWidth, insets);
        gbc.anchor = GridBagConstraints.LINE_START;
        return gbc;
    }

    private void save() {
        // Every text value is trimmed. The street value also has "Strasse"/"strasse" replaced, for
        // example "Hauptstrasse" becomes "Hauptstraße" and "Strasse des Friedens" becomes "Straße
        // des Friedens". The record type is the combo box's selected item.
        final String agreementDoctorFirstName = tfAgreementDoctorFirstName.getText().trim(),
                agreementDoctorLastName = tfAgreementDoctorLastName.getText().trim(),
                agreementStreet = tfAgreementStreet.getText().trim().replace("Strasse", "Straße").replace("strasse", "straße"),
                agreementHouseNumber = tfAgreementHouseNumber.getText().trim(),
                agreementAddressSupplement = tfAgreementAddressSupplement.getText().trim(),
                agreementZip = tfAgreementZip.getText().trim(),
                agreementTown = tfAgreementTown.getText().trim(),
                agreementHomeNationalCode = tfAgreementHomeNationalCode.getText().trim(),
                recordType = cbRecordType.getSelectedItem().toString(),
                recordName = tfRecordName.getText().trim(),
                recordProfession = tfRecordProfession.getText().trim(),
                recordTown = tfRecordTown.getText().trim();


        if (agreementDoctorFirstName.isEmpty() || agreementDoctorLastName.isEmpty() || agreementStreet.isEmpty() || agreementHouseNumber.isEmpty()
            || agreementZip.isEmpty() || agreementTown.isEmpty() || agreementHomeNationalCode.isEmpty() || recordName.isEmpty()
            || recordProfession.isEmpty() || recordTown.isEmpty()) {

            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Daten unvollständig", "Nicht alle Pflichtfelder sind befüllt",
                    "<html>Wenn Sie mit einem Datenprofil arbeiten möchten, müssen Sie alle Felder<br>bis auf den Anschriftenzusatz der Praxisadresse ausfüllen.</html>");

            // This focuses the first blank field in the order of mandatoryTextFields and resets a
            // field that holds only whitespace to "". Clearing the whitespace lets the field show
            // its prompt where it has one. The return ends save() without writing anything.
            for (JTextField textField : mandatoryTextFields) {
                if (textField.getText().trim().isEmpty()) {
                    textField.setText("");
                    textField.requestFocusInWindow();
                    return;
                }
            }
        }

        // The two towns are compared exactly after trimming, so a difference only in case, such as
        // "Berlin" and "berlin", also triggers the question.
        if (!agreementTown.equals(recordTown)) {
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Daten abweichend", "Zwei verschiedene Orte angegeben",
                    "<html>Der Ort der Praxisadresse entspricht nicht dem Ort der Behandlung.<br>Möchten Sie dennoch fortfahren?</html>", "1",
                    true, "");

            // Only the answer "2" lets the save continue. Any other answer moves focus to the
            // record town field and saves nothing.
            if (!choice.equals("2")) {
                tfRecordTown.requestFocusInWindow();
                return;
            }
        }

        // This keeps the old reference so the catch block can restore it if the database call
        // fails.
        NFDMDataProfile previousDataProfile = dataProfile;
        dataProfile = new NFDMDataProfile(
                dataProfile != null ? dataProfile.getID() : "-1",
                new NFDMDataProfile.Agreement(
                        agreementDoctorFirstName,
                        agreementDoctorLastName,
                        agreementStreet,
                        agreementHouseNumber,
                        agreementAddressSupplement,
                        agreementZip,
                        agreementTown,
                        agreementHomeNationalCode
                ),
                new NFDMDataProfile.Record(
                        recordType,
                        recordName,
                        recordProfession,
                        recordTown
                )
        );

        // The order of this array is the order of parameters the server call receives: the ID,
        // then the eight agreement values, then the four record values, 13 values in all.
        String[] dataProfileData = {
                dataProfile.getID(),
                dataProfile.getAgreement().getDoctorFirstName(), dataProfile.getAgreement().getDoctorLastName(), dataProfile.getAgreement().getStreet(), dataProfile.getAgreement().getHouseNumber(), dataProfile.getAgreement().getAddressSupplement(), dataProfile.getAgreement().getZip(), dataProfile.getAgreement().getTown(), dataProfile.getAgreement().getHomeNationalCode(),
                dataProfile.getRecord().getType(), dataProfile.getRecord().getName(), dataProfile.getRecord().getProfession(), dataProfile.getRecord().getTown()
        };

        for (int i = 0; i < dataProfileData.length; i++) {
            // Each value is placed inside a double-quoted MUMPS string literal below, so quotation
            // marks in user input must be escaped first.
            dataProfileData[i] = MumpsHelper.escapeQuotationMarks(dataProfileData[i]);
        }

        try {
            // The values are joined into one MUMPS expression with character code 31 as the
            // separator. For the values a and b the command is W
            // $$setDataProfile^TIVER05("a"_$C(31)_"b"). The written result becomes the profile's
            // ID.
            dataProfile.setID(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$setDataProfile^TIVER05(\"" + String.join("\"_$C(31)_\"", dataProfileData) + "\")"));
        } catch (MumpsExecuteException | RemoteException ex) {
            // The log message uses the ID of the newly built profile, which is the previous ID or
            // "-1", because the restore happens after this line.
            evaClient.getLogger().log(Level.WARNING, "NFDM-Datenprofil " + dataProfile.getID() + " konnte nicht gespeichert werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Datenbankfehler", "Speichern des NFDM-Datenprofils fehlgeschlagen",
                    "<html>Das NFDM-Datenprofil konnte aufgrund eines Datenbankfehlers nicht gespeichert werden.<br>Bitte versuchen Sie es in wenigen Minuten erneut.<html>");
            // The dialog stays open after a failed save and keeps the profile it had before.
            dataProfile = previousDataProfile;
            return;
        }

        // The dialog is closed only after the server call succeeds. Closing it ends the modal
        // setVisible call in the constructor.
        dispose();
    }

    /**
     * Null only if a new profile was never saved, for example after Abbrechen or Escape. Otherwise
     * it returns the profile built by the last successful save().
     */
    public NFDMDataProfile getDataProfile() {
        // If an existing profile was passed in and no save succeeded, this returns that same
        // passed-in object.
        return dataProfile;
    }
}
