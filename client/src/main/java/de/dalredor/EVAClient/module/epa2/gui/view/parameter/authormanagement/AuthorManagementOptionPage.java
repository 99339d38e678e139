/*
 * Swing form for creating, changing and deleting the author records held in the EVA back end:
 * personal data, a documentation abbreviation, institutions, roles, specialties and contact
 * entries. initPageComponents builds every component and listener once, and picking an entry in
 * the author box runs loadValues, which either fills the form from the Mapping2 author map or
 * clears it for "Neu". Contact entries are split across shared state: the contact box shows them
 * as "ID: address" text, while their data sits in selectedAuthor's telecommunication map under the
 * same ID. saveSettings turns the lists into "$&"-separated strings, calls saveAuthor^EPA, reloads
 * the mapping and refills the author box.
 */
package de.dalredor.EVAClient.module.epa2.gui.view.parameter.authormanagement;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.gui.component.ArgumentsPanel;
import de.dalredor.EVAClient.module.epa2.gui.dialog.AddArgumentsDialog;
import de.dalredor.EVAClient.module.epa2.gui.dialog.InstitutionArgumentsDialog;
import de.dalredor.EVAClient.module.epa2.gui.view.parameter.OptionPage;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Option page for managing the authors of the electronic patient record.
 */
public class AuthorManagementOptionPage extends OptionPage {

    /**
     * Panel for the selection of roles for the author.
     */
    private ArgumentsPanel authorRoleArgumentsPanel;

    /**
     * Panel for the selection of specializations for the author.
     */
    private ArgumentsPanel authorSpecialtyArgumentsPanel;

    /**
     * Panel for the selection of the institutions of the author.
     */
    private ArgumentsPanel authorInstitutionArgumentsPanel;

    /**
     * ComboBox to select an author.
     */
    private ListExComboBox authorComboBox;

    /**
     * ComboBox for selecting the documentation abbreviation.
     */
    private ListExComboBox dkComboBox;

    /**
     * ComboBox to select the author type.
     */
    private ListExComboBox authorTypeComboBox;

    /**
     * Combo box for selecting electronic ways of communication.
     */
    private ListExComboBox authorTelecommunicationComboBox;

    /**
     * Text box to enter the last name of the author.
     */
    private JTextField lastNameTextField;

    /**
     * Text box to enter the first name of the author.
     */
    private JTextField firstNameTextField;

    /**
     * Text box to enter additional first name of the author.
     */
    private JTextField additionalFirstNameTextField;

    /**
     * Text box to enter additional name of the author.
     */
    private JTextField nameAffixTextField;

    /**
     * Text box to enter the title of the author.
     */
    private JTextField titleTextField;

    /**
     * Text box to enter the LANR or KVNR of the author.
     */
    private JTextField lanrTextField;

    /**
     * Button to create or save an author.
     */
    private JButton creationButton;

    /**
     * Button to delete an author.
     */
    private JButton deleteButton;

    /**
     * Button for adding an electronic way of communication.
     */
    private JButton addTelecommunicationButton;

    /**
     * Button for editing an electronic way of communication.
     */
    private JButton editTelecommunicationButton;

    /**
     * Button for deleting an electronic way of communication.
     */
    private JButton deleteTelecommunicationButton;

    /**
     * Panel for arranging the selection panel and the input fields.
     */
    private JPanel mainPanel;

    /**
     * Panel containing the input fields and components.
     */
    private JPanel authorPropertiesPanel;

    /**
     * Panel to select an author.
     */
    private JPanel authorChooserPanel;

    /**
     * Panel containing the buttons (create and delete).
     */
    private JPanel buttonPanel;

    /**
     * Label of the LANR/KVNR field, changing with the author type.
     */
    private JLabel lanrKvnrLabel;

    /**
     * The selected author.
     */
    private Author selectedAuthor;

    /**
     * Creates an instance of this class.
     *
     * @param evaClient the client
     * @param name the name of the option page
     * @param icon the symbol for the option page
     */
    public AuthorManagementOptionPage(EVAClientInterface evaClient, String name, Icon icon) {
        super(evaClient, name, icon);
        initPageComponents();
    }

    /**
     * Initializes all components of the page.
     */
    private void initPageComponents() {
        setLayout(new BorderLayout());
        mainPanel = new JPanel(new BorderLayout());
        authorPropertiesPanel = new JPanel(new GridBagLayout());
        authorChooserPanel = new JPanel();
        // Starts as an empty author, so contacts added for a new author before any selection have
        // a map to go into.
        selectedAuthor = new Author();
        authorComboBox = new ListExComboBox();
        authorComboBox.setRenderer(new CommonComboBoxRenderer());
        authorComboBox.setBackground(new Color(210, 230, 255));
        // The box is filled before its item listener is registered further down, so this first
        // fill does not run loadValues.
        fillAuthorComboBox();
        authorChooserPanel.add(new JLabel("Autor"));
        authorChooserPanel.add(authorComboBox);
        dkComboBox = createDKComboBox();
        dkComboBox.setRenderer(new CommonComboBoxRenderer());
        dkComboBox.setBackground(new Color(210, 230, 255));
        // These three labels are matched as literal strings in changeAuthorType and
        // updateCreationButton, so renaming one means changing it in all three places.
        authorTypeComboBox = new ListExComboBox(new String[]{"Leistungserbringer", "Versicherter", "Gerät"});
        authorTypeComboBox.setSelectedItem("Leistungserbringer");
        authorTypeComboBox.setRenderer(new CommonComboBoxRenderer());
        authorTypeComboBox.setBackground(new Color(210, 230, 255));
        authorTelecommunicationComboBox = new ListExComboBox();
        authorTelecommunicationComboBox.setRenderer(new CommonComboBoxRenderer());
        authorTelecommunicationComboBox.setBackground(new Color(210, 230, 255));
        // Only the last and first name fields get this listener because they are the only text
        // fields that updateCreationButton checks.
        javax.swing.event.DocumentListener creationListener = (DocumentAdapter) e -> {
            updateCreationButton();
        };
        lastNameTextField = new JTextField();
        lastNameTextField.getDocument().addDocumentListener(creationListener);
        firstNameTextField = new JTextField();
        firstNameTextField.getDocument().addDocumentListener(creationListener);
        additionalFirstNameTextField = new JTextField();
        nameAffixTextField = new JTextField();
        titleTextField = new JTextField();
        lanrTextField = new JTextField();
        // The button of this panel opens InstitutionArgumentsDialog, which writes the chosen
        // institutions straight into the panel's argument list that saveSettings later reads.
        authorInstitutionArgumentsPanel = new ArgumentsPanel(evaClient,
                "<html>Institutionen des Autors <span color='red'><b>*</b></span> :</html>",
                () -> {
                    InstitutionArgumentsDialog.getInstance(evaClient,
                            authorInstitutionArgumentsPanel.getAddArgumentsDialogLocation(),
                            authorInstitutionArgumentsPanel.getArgumentList(),
                            Mapping2.EPADocumentProperty.AUTHOR_INSTITUTION).setVisible(true);
                });
        authorInstitutionArgumentsPanel.getArgumentList().setBackgroundColor(Color.WHITE);
        authorInstitutionArgumentsPanel.getArgumentList().setItemBackgroundColor(Constants.colorItemBackground);
        // Adding or removing an institution rechecks the create button, because authors other than
        // devices need at least one institution.
        authorInstitutionArgumentsPanel.getArgumentList().getContentPanel().addPropertyChangeListener(e -> {
            updateCreationButton();
        });
        authorRoleArgumentsPanel = new ArgumentsPanel(evaClient,
                "<html>Rollen des Autors <span color='red'><b>*</b></span> :</html>",
                () -> {
                    AddArgumentsDialog.getInstance(evaClient,
                            authorRoleArgumentsPanel.getAddArgumentsDialogLocation(),
                            authorRoleArgumentsPanel.getArgumentList(),
                            Mapping2.EPADocumentProperty.AUTHOR_ROLE).setVisible(true);
                });
        authorRoleArgumentsPanel.getArgumentList().setBackgroundColor(Color.WHITE);
        authorRoleArgumentsPanel.getArgumentList().setItemBackgroundColor(Constants.colorItemBackground);
        // Roles are required in the same way as institutions, so changes to this list also recheck
        // the create button.
        authorRoleArgumentsPanel.getArgumentList().getContentPanel().addPropertyChangeListener(e -> {
            updateCreationButton();
        });
        authorSpecialtyArgumentsPanel = new ArgumentsPanel(evaClient,
                "Fachliche Spezialisierungen des Autors:",
                () -> {
                    AddArgumentsDialog.getInstance(evaClient,
                            authorSpecialtyArgumentsPanel.getAddArgumentsDialogLocation(),
                            authorSpecialtyArgumentsPanel.getArgumentList(),
                            Mapping2.EPADocumentProperty.AUTHOR_SPECIALTY).setVisible(true);
                });
        // Specialties are optional, so unlike the two panels above this list gets no listener that
        // rechecks the create button.
        authorSpecialtyArgumentsPanel.getArgumentList().setBackgroundColor(Color.WHITE);
        authorSpecialtyArgumentsPanel.getArgumentList().setItemBackgroundColor(Constants.colorItemBackground);
        addTelecommunicationButton = new JButton(Icons.getSmallImageIcon("actions", "list-add"));
        addTelecommunicationButton.addActionListener(e -> {
            // A null result from the dialog leaves the list and the maps unchanged.
            Author.AuthorTelecommunication telecommunication = new TelecommunicationDialog(evaClient, null).showDialog();

            if (telecommunication != null) {
                // the new ID is one above the highest ID in use
                int newID = 1;
                // Scans every listed entry instead of counting them, so gaps left by removals are
                // not reused: entries "1: …" and "3: …" give newID 4.
                for (int i = 0; i < authorTelecommunicationComboBox.getItemCount(); i++) {
                    // Every entry must begin with a number before its first colon; any other text
                    // here makes parseInt throw NumberFormatException.
                    int id = Integer.parseInt(authorTelecommunicationComboBox.getItemAt(i).toString().split(":")[0]);
                    if (id >= newID) {
                        newID = id + 1;
                    }
                }
                // For an existing author the map entry is fetched again by the ID before the
                // colon, for example "12" from "12: Müller". For "Neu" the contact goes into the
                // fresh author that loadValues set.
                if (!authorComboBox.getSelectedItem().toString().equals("Neu")) {
                    String authorID = authorComboBox.getSelectedItem().toString().split(":")[0].trim();
                    selectedAuthor = Mapping2.getAuthorMap().get(authorID);
                }
                selectedAuthor.getAuthorTelecommunications().put(String.valueOf(newID), telecommunication);
                // The list shows the e-mail address if there is one, otherwise the subscriber
                // number. A contact with neither is put into the map but not listed, so
                // saveSettings, which walks only the listed entries, never sends it.
                if (telecommunication.getEMailAddress() != null) {
                    authorTelecommunicationComboBox.addItem(newID + ": " + telecommunication.getEMailAddress().getTelecommunicationAddress());
                } else if (telecommunication.getPhoneNumber() != null) {
                    authorTelecommunicationComboBox.addItem(newID + ": " + telecommunication.getPhoneNumber().getSubscriberNumber());
                }
            }
        });
        editTelecommunicationButton = new JButton(Icons.getSmallImageIcon("actions", "document-edit"));
        editTelecommunicationButton.setEnabled(false);
        editTelecommunicationButton.addActionListener(e -> {
            // Does nothing while the contact box has no selection or an empty one.
            if (authorTelecommunicationComboBox.getSelectedItem() != null && !authorTelecommunicationComboBox.getSelectedItem().toString().isEmpty()) {
                String id = authorTelecommunicationComboBox.getSelectedItem().toString().split(":")[0].trim();
                // Editing works only for existing authors. With "Neu" selected the click has no
                // effect.
                if (!authorComboBox.getSelectedItem().toString().equals("Neu")) {
                    String authorID = authorComboBox.getSelectedItem().toString().split(":")[0].trim();
                    selectedAuthor = Mapping2.getAuthorMap().get(authorID);
                    Author.AuthorTelecommunication telecommunication = new TelecommunicationDialog(evaClient, selectedAuthor.getAuthorTelecommunications().get(id)).showDialog();
                    if (telecommunication != null) {
                        // Only the map entry is replaced under the same ID. The text shown in the
                        // contact box keeps the address it had before the edit.
                        selectedAuthor.getAuthorTelecommunications().put(id, telecommunication);
                    }
                }
            }
        });
        deleteTelecommunicationButton = new JButton(Icons.getSmallImageIcon("actions", "edit-delete"));
        deleteTelecommunicationButton.setEnabled(false);
        deleteTelecommunicationButton.addActionListener(e -> {
            // The default answer passed is "1", and only a return of "2" removes the entry.
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                    "Elektronische Patientenakte", "Autorenverwaltung",
                    "Möchten Sie die Kontaktdaten wirklich entfernen?",
                    "1",
                    false, "");
            if (choice.equals("2")) {
                // Removes only the list entry, not the map entry. Because saveSettings builds the
                // contact string from the listed entries, the removed contact is left out of the
                // next save.
                authorTelecommunicationComboBox.removeItem(authorTelecommunicationComboBox.getSelectedItem());
            }
        });
        // Reacting only to SELECTED skips the paired DESELECTED event, which would read a
        // selection that is just being replaced.
        authorTelecommunicationComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                editTelecommunicationButton.setEnabled(authorTelecommunicationComboBox.getSelectedItem() != null && !authorTelecommunicationComboBox.getSelectedItem().toString().isEmpty());
                deleteTelecommunicationButton.setEnabled(authorTelecommunicationComboBox.getSelectedItem() != null && !authorTelecommunicationComboBox.getSelectedItem().toString().isEmpty());
            }
        });
        // Gaps scale with the font factor and are truncated by the int cast; a factor of 1.5 gives
        // 1, 7 and 12 pixels.
        int smallestGap = (int) (1 * evaClient.getFontSizeFactor());
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        Insets defaultInsets = new Insets(smallestGap, 0, mediumGap, smallGap);
        int row = 0;
        // Column 0 holds right-aligned labels, column 1 the input components, and column 2
        // (columns 2 to 4 in the contact row) the buttons; row moves down once per finished row.
        GridBagConstraints gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("Dokumentationskürzel:"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(dkComboBox, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("<html>Autor Typ <span color='red'><b>*</b></span> :</html>"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(authorTypeComboBox, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("<html>Nachname <span color='red'><b>*</b></span> :</html>"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(lastNameTextField, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("<html>Vorname <span color='red'><b>*</b></span> :</html>"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(firstNameTextField, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("Weiterer Vorname:"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(additionalFirstNameTextField, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("Namenszusatz:"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(nameAffixTextField, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("Titel:"), gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(titleTextField, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        lanrKvnrLabel = new JLabel("LANR:");
        authorPropertiesPanel.add(lanrKvnrLabel, gbc);
        gbc = Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(lanrTextField, gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.FIRST_LINE_END;
        authorPropertiesPanel.add(authorInstitutionArgumentsPanel.getLabel(), gbc);
        // The three argument lists are the only rows with weighty 1.0, so they share all extra
        // vertical space and fill their cells.
        gbc = Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, smallGap));
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        authorPropertiesPanel.add(authorInstitutionArgumentsPanel.getArgumentList(), gbc);
        gbc = Misc.createGBC(2, row++, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        authorPropertiesPanel.add(authorInstitutionArgumentsPanel.getButton(), gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.FIRST_LINE_END;
        authorPropertiesPanel.add(authorRoleArgumentsPanel.getLabel(), gbc);
        gbc = Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, smallGap));
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        authorPropertiesPanel.add(authorRoleArgumentsPanel.getArgumentList(), gbc);
        gbc = Misc.createGBC(2, row++, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        authorPropertiesPanel.add(authorRoleArgumentsPanel.getButton(), gbc);
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.FIRST_LINE_END;
        authorPropertiesPanel.add(authorSpecialtyArgumentsPanel.getLabel(), gbc);
        gbc = Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, smallGap));
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        authorPropertiesPanel.add(authorSpecialtyArgumentsPanel.getArgumentList(), gbc);
        gbc = Misc.createGBC(2, row++, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        authorPropertiesPanel.add(authorSpecialtyArgumentsPanel.getButton(), gbc);
        // The contact row puts its add, edit and delete buttons into columns 2, 3 and 4.
        gbc = Misc.createGBC(0, row, 1, defaultInsets);
        gbc.anchor = GridBagConstraints.LINE_END;
        authorPropertiesPanel.add(new JLabel("Kontaktdaten:"), gbc);
        gbc = Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets);
        authorPropertiesPanel.add(authorTelecommunicationComboBox, gbc);
        gbc = Misc.createGBC(2, row, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        authorPropertiesPanel.add(addTelecommunicationButton, gbc);
        gbc = Misc.createGBC(3, row, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        authorPropertiesPanel.add(editTelecommunicationButton, gbc);
        gbc = Misc.createGBC(4, row++, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        authorPropertiesPanel.add(deleteTelecommunicationButton, gbc);
        buttonPanel = new JPanel();
        creationButton = new JButton("Erstellen", Icons.getSmallImageIcon("medical", "Add patient"));
        // Stays disabled until updateCreationButton finds the required fields filled.
        creationButton.setEnabled(false);
        // The same button creates or saves; loadValues switches its text and icon, and
        // saveSettings tells the two cases apart by the selected author entry.
        creationButton.addActionListener(e -> {
            saveSettings();
        });
        deleteButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
        deleteButton.addActionListener(e -> {
            // Confirmation naming the author from the current text fields; only a return of "2"
            // deletes.
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                    "EPA", "Autorenverwaltung",
                    "Möchten Sie den Autor " + (firstNameTextField.getText() + " " + lastNameTextField.getText()).trim() + " wirklich löschen?",
                    "1",
                    false, "");
            if (choice.equals("2")) {
                // The ID is the text before the first colon of the selected entry, so this expects
                // an existing author rather than "Neu"; the button is only added to the panel for
                // existing authors.
                String authorID = authorComboBox.getSelectedItem().toString().split(":")[0].trim();
                try {
                    // Kills the author's node under ^PRM("EPA","Author"), with the ID inserted
                    // directly into the command text.
                    evaClient.getEVAConnector().executeCommand(
                            evaClient.getUCI(),
                            "K ^PRM(\"EPA\",\"Author\"," + authorID + ")");
                    // The mapping is reloaded before the box is rebuilt, so the deleted author no
                    // longer appears among the names.
                    Mapping2.reloadAuthorMapping();
                    authorComboBox.removeAllItems();
                    authorComboBox.addItem("Neu");
                    for (String authorName : Mapping2.getAuthorNames()) {
                        authorComboBox.addItem(authorName);
                    }
                    revalidate();
                    repaint();
                } catch (RemoteException | MumpsExecuteException ex) {
                    // On failure the error is only logged; the box and the mapping are left as
                    // they were.
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        });
        // The delete button is not added here; loadValues adds it when an existing author is
        // selected and removes it for "Neu".
        buttonPanel.add(creationButton);
        // Only SELECTED runs loadValues, so each change of author loads the form once instead of
        // also on the DESELECTED event.
        authorComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                loadValues();
            }
        });
        // No state check here, so this runs for both the DESELECTED and SELECTED events of one
        // change; both calls only set states from the current selection, so the repeat has no
        // further effect.
        authorTypeComboBox.addItemListener(e -> {
            changeAuthorType();
            updateCreationButton();
        });
        mainPanel.add(authorChooserPanel, BorderLayout.NORTH);
        mainPanel.add(authorPropertiesPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Populates the ComboBox for selecting the author.
     */
    private void fillAuthorComboBox() {
        // "Neu" is always the first entry and marks a new author in loadValues, saveSettings and
        // the contact buttons; author names from Mapping2 follow in the order it returns them.
        authorComboBox.removeAllItems();
        authorComboBox.addItem("Neu");
        for (String authorName : Mapping2.getAuthorNames()) {
            authorComboBox.addItem(authorName);
        }
    }

    @Override
    public void saveSettings() {
        // The same required-field rules that enable the button also block saves made by calling
        // this method directly.
        if (!creationButton.isEnabled()) {
            return;
        }
        // Items are joined with "$&" and the last two characters are cut: institutions "A" and "B"
        // give "A$&B$&", then "A$&B". An empty list stays "".
        String institutionString = "";
        for (String institution : authorInstitutionArgumentsPanel.getArgumentList().getItems()) {
            institutionString += institution + "$&";
        }
        // The check is "more than two", so a single empty item, which yields just "$&", is left as
        // it is.
        if (institutionString.length() > 2) {
            institutionString = institutionString.substring(0, institutionString.length() - 2);
        }
        String roleString = "";
        for (String role : authorRoleArgumentsPanel.getArgumentList().getItems()) {
            // Roles are stored as code and code system, looked up by the display name shown in the
            // list; a role "X" with code "1" in system "S" becomes "1;S".
            Code roleCode = Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.AUTHOR_ROLE, role);
            roleString += roleCode.getCode() + ";" + roleCode.getCodeSystem() + "$&";
        }
        if (roleString.length() > 2) {
            roleString = roleString.substring(0, roleString.length() - 2);
        }
        String specialtyString = "";
        for (String specialty : authorSpecialtyArgumentsPanel.getArgumentList().getItems()) {
            // Specialties are converted the same way as roles, through their own code mapping.
            Code specialtyCode = Mapping2.getCodeByDisplayName(Mapping2.EPADocumentProperty.AUTHOR_SPECIALTY, specialty);
            specialtyString += specialtyCode.getCode() + ";" + specialtyCode.getCodeSystem() + "$&";
        }
        if (specialtyString.length() > 2) {
            specialtyString = specialtyString.substring(0, specialtyString.length() - 2);
        }
        // An empty authorID stands for a new author and also chooses "erstellt" instead of
        // "gespeichert" in the success message.
        String authorID = "";
        if (!authorComboBox.getSelectedItem().toString().equals("Neu")) {
            authorID = authorComboBox.getSelectedItem().toString().split(":")[0].trim();
            // For an existing author, selectedAuthor is taken from the map again, so the contacts
            // below are read from the mapping's author under that ID.
            selectedAuthor = Mapping2.getAuthorMap().get(authorID);
        }
        String telecommunicationsString = "";

        // Only the entries listed in the contact box are saved, each looked up in the author's map
        // by its ID.
        for (int i = 0; i < authorTelecommunicationComboBox.getItemCount(); i++) {
            String item = authorTelecommunicationComboBox.getItemAt(i).toString();
            String[] itemSplit = item.split(":");
            // The key is the text before the first colon; entries are written as "ID: …", so no
            // trim is needed.
            Author.AuthorTelecommunication atc = selectedAuthor.getAuthorTelecommunications().get(itemSplit[0]);

            // An e-mail contact is written as "E-Mail;" plus its toString text, a phone contact as
            // "PhoneNumber;" plus its toString text, each ended by "$&".
            if (atc.getEMailAddress() != null) {
                telecommunicationsString += "E-Mail;" + atc.getEMailAddress().toString() + "$&";
            } else if (atc.getPhoneNumber() != null) {
                Author.AuthorTelecommunication.PhoneNumber phoneNumber = atc.getPhoneNumber();
                telecommunicationsString += "PhoneNumber;" + phoneNumber.toString() + "$&";
            }
        }
        if (telecommunicationsString.length() > 2) {
            telecommunicationsString = telecommunicationsString.substring(0, telecommunicationsString.length() - 2);
        }
        try {
            // The array order is the order in which the values reach saveAuthor^EPA. The
            // abbreviation is passed as the full displayed text, for example "AB (Text)".
            evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall(
                            "D saveAuthor^EPA",
                            new Object[]{
                                authorID,
                                dkComboBox.getSelectedItem(),
                                authorTypeComboBox.getSelectedItem(),
                                lastNameTextField.getText(),
                                firstNameTextField.getText(),
                                additionalFirstNameTextField.getText(),
                                nameAffixTextField.getText(),
                                titleTextField.getText(),
                                lanrTextField.getText(),
                                institutionString,
                                roleString,
                                specialtyString,
                                telecommunicationsString
                            }
                    ));
            // The mapping is reloaded before the box is refilled, so a new or renamed author shows
            // up with its current name.
            Mapping2.reloadAuthorMapping();
            // The names are HTML-escaped because the message is rendered as HTML.
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Elektronische Patientenakte", "Autorenverwaltung",
                    "<html>Der Autor <b>"
                    + StringEscapeUtils.escapeHtml4(firstNameTextField.getText() + " " + lastNameTextField.getText()).trim()
                    + "</b> wurde "
                    + (authorID.isEmpty() ? "erstellt" : "gespeichert") + ".</html>");
            // The author box is rebuilt from the reloaded names, starting again with "Neu".
            fillAuthorComboBox();
        } catch (RemoteException | MumpsExecuteException ex) {
            // On failure the log entry includes the author ID, and an error dialog is shown;
            // nothing is reloaded.
            evaClient.getLogger().log(Level.SEVERE, "Autor konnte nicht gespeichert werden: " + authorID, ex);
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Elektronische Patientenakte", "Datenkbankfehler", "<html>Aufgrund eines Datenbankfehlers konnte der Autor nicht gespeichert werden.<br>Bitte versuchen Sie es später erneut.</html>");
        }
    }

    /**
     * Changes the settings of the author properties according to the author type.
     */
    private void changeAuthorType() {
        // A switch on a String throws NullPointerException if no type is selected; a value
        // matching none of the three cases changes nothing.
        switch ((String) authorTypeComboBox.getSelectedItem()) {
            case "Leistungserbringer":
                // A care provider is identified by LANR, so the label reads LANR and every field
                // and panel is enabled.
                lanrKvnrLabel.setText("LANR:");
                additionalFirstNameTextField.setEnabled(true);
                nameAffixTextField.setEnabled(true);
                titleTextField.setEnabled(true);
                lanrTextField.setEnabled(true);
                authorInstitutionArgumentsPanel.setEnabled(true);
                authorRoleArgumentsPanel.setEnabled(true);
                authorSpecialtyArgumentsPanel.setEnabled(true);
                revalidate();
                repaint();
                break;

            case "Versicherter":
                // An insured person is identified by KVNR; only the label differs from the
                // care-provider case.
                lanrKvnrLabel.setText("KVNR:");
                additionalFirstNameTextField.setEnabled(true);
                nameAffixTextField.setEnabled(true);
                titleTextField.setEnabled(true);
                lanrTextField.setEnabled(true);
                authorInstitutionArgumentsPanel.setEnabled(true);
                authorRoleArgumentsPanel.setEnabled(true);
                authorSpecialtyArgumentsPanel.setEnabled(true);
                revalidate();
                repaint();
                break;

            case "Gerät":
                // For a device the optional name fields, the number field and the institution and
                // specialty panels are disabled. The label keeps the text set for the previous
                // type.
                additionalFirstNameTextField.setEnabled(false);
                nameAffixTextField.setEnabled(false);
                titleTextField.setEnabled(false);
                lanrTextField.setEnabled(false);
                authorInstitutionArgumentsPanel.setEnabled(false);
                authorSpecialtyArgumentsPanel.setEnabled(false);
                revalidate();
                repaint();
                break;
        }
    }

    /**
     * Loads the properties of the selected author.
     */
    private void loadValues() {
        // Every field is cleared first, so nothing from the previous author remains when switching
        // to another author or to "Neu".
        dkComboBox.setSelectedItem("");
        authorTypeComboBox.setSelectedItem("");
        lastNameTextField.setText("");
        firstNameTextField.setText("");
        additionalFirstNameTextField.setText("");
        nameAffixTextField.setText("");
        titleTextField.setText("");
        lanrTextField.setText("");
        authorInstitutionArgumentsPanel.getArgumentList().removeAllItems();
        authorRoleArgumentsPanel.getArgumentList().removeAllItems();
        authorSpecialtyArgumentsPanel.getArgumentList().removeAllItems();
        authorTelecommunicationComboBox.removeAllItems();

        // Only an existing author entry fills the form; "Neu" leads to the else branch.
        if (!authorComboBox.getSelectedItem().toString().equals("Neu")) {
            // The ID is the text before the first colon, for example "12" from "12: Müller".
            String authorID = authorComboBox.getSelectedItem().toString().split(":")[0].trim();
            selectedAuthor = Mapping2.getAuthorMap().get(authorID);
            // Missing values become "", the empty first entry of the abbreviation box.
            dkComboBox.setSelectedItem(selectedAuthor.getDokukuerzel() != null ? selectedAuthor.getDokukuerzel() : "");
            Author.AuthorPerson authorPerson = selectedAuthor.getAuthorPerson();
            // Setting the type fires the type box listener, which adapts the fields and rechecks
            // the create button.
            authorTypeComboBox.setSelectedItem(authorPerson.getAuthorType() != null ? authorPerson.getAuthorType().getValue() : "");
            lastNameTextField.setText(authorPerson.getLastName());
            firstNameTextField.setText(authorPerson.getFirstName());
            additionalFirstNameTextField.setText(authorPerson.getAdditionalFirstName());
            nameAffixTextField.setText(authorPerson.getNameAffix());
            titleTextField.setText(authorPerson.getTitle());
            lanrTextField.setText(authorPerson.getLANROrInsurantID());

            // Only institution names reach the list, and saveSettings later sends these names as
            // they stand.
            for (String institutionID : selectedAuthor.getAuthorInstitutions().keySet()) {
                Author.AuthorInstitution authorInstitution = selectedAuthor.getAuthorInstitutions().get(institutionID);
                authorInstitutionArgumentsPanel.getArgumentList().addItems(authorInstitution.getName());
            }
            for (String roleID : selectedAuthor.getAuthorRoles().keySet()) {
                Author.AuthorRole role = selectedAuthor.getAuthorRoles().get(roleID);
                // Roles and specialties are listed by display name; saveSettings turns them back
                // into codes through Mapping2.
                authorRoleArgumentsPanel.getArgumentList().addItems(role.getDisplayName());
            }
            for (String specialtyID : selectedAuthor.getAuthorSpecialities().keySet()) {
                Author.AuthorSpecialty speciality = selectedAuthor.getAuthorSpecialities().get(specialtyID);
                authorSpecialtyArgumentsPanel.getArgumentList().addItems(speciality.getDisplayName());
            }
            // Contacts are listed under their existing map keys, which keeps list IDs and map keys
            // in step for the edit, delete and save steps.
            for (String telecommunicationID : selectedAuthor.getAuthorTelecommunications().keySet()) {
                Author.AuthorTelecommunication telecommunication = selectedAuthor.getAuthorTelecommunications().get(telecommunicationID);
                if (telecommunication.getEMailAddress() != null) {
                    authorTelecommunicationComboBox.addItem(telecommunicationID + ": " + telecommunication.getEMailAddress().getTelecommunicationAddress());
                } else if (telecommunication.getPhoneNumber() != null) {
                    authorTelecommunicationComboBox.addItem(telecommunicationID + ": " + telecommunication.getPhoneNumber().getSubscriberNumber());
                }
            }

            // Swing removes a component before adding it again, so selecting several existing
            // authors in a row never adds the delete button twice.
            buttonPanel.add(deleteButton);
            creationButton.setText("Speichern");
            creationButton.setIcon(Icons.getSmallImageIcon("actions", "document-save"));
        } else {
            // A fresh author gives new contacts an empty map, so nothing from the previous author
            // carries over.
            selectedAuthor = new Author();
            buttonPanel.remove(deleteButton);
            creationButton.setText("Erstellen");
            creationButton.setIcon(Icons.getSmallImageIcon("medical", "Add patient"));
        }
        // After the refill, the contact buttons are enabled only if the box now shows a non-empty
        // selection.
        editTelecommunicationButton.setEnabled(authorTelecommunicationComboBox.getSelectedItem() != null && !authorTelecommunicationComboBox.getSelectedItem().toString().isEmpty());
        deleteTelecommunicationButton.setEnabled(authorTelecommunicationComboBox.getSelectedItem() != null && !authorTelecommunicationComboBox.getSelectedItem().toString().isEmpty());
        revalidate();
        repaint();
    }

    /**
     * Returns a combobox with all documentation abbreviations.
     *
     * @return the combobox with the documentation abbreviations
     */
    private ListExComboBox createDKComboBox() {
        // The empty first item means no abbreviation and is what loadValues selects when an author
        // has none.
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.addItem("");
        try {
            // Reads the entries of global KZ with "DIKTAT" as first subscript, at level 2 by the
            // arguments passed.
            List<Global> globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KZ", 2, new String[]{"DIKTAT"}).getGlobals();
            for (Global global : globals) {
                String[] indices = global.getIndizes();
                String kuerzel = indices[0];
                String bezeichnung = global.getValue();
                // Each entry is shown as its first index followed by its value in brackets, for
                // example "AB (Text)"; this full text is what saveSettings sends.
                comboBox.addItem(kuerzel + " (" + bezeichnung + ")");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // On failure the error is only logged, and the box keeps just its empty item.
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;
    }

    /**
     * Checks whether the creation/saving button needs to be activated or deactivated.
     */
    public void updateCreationButton() {
        // Devices need only last and first name. All other types also need at least one
        // institution and one role, matching the red asterisks on the labels. A field that holds
        // only spaces counts as filled.
        if (authorTypeComboBox.getSelectedItem().toString().equals("Gerät")) {
            creationButton.setEnabled(!lastNameTextField.getText().isEmpty() && !firstNameTextField.getText().isEmpty());
        } else {
            creationButton.setEnabled(!lastNameTextField.getText().isEmpty() && !firstNameTextField.getText().isEmpty() && !authorInstitutionArgumentsPanel.getArgumentList().getItems().isEmpty() && !authorRoleArgumentsPanel.getArgumentList().getItems().isEmpty());
        }
    }
}
