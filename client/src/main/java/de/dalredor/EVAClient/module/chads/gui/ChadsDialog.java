/*
 * Shows a modal Swing dialog for recording a CHA₂DS₂-VASc score for the patient the client has
 * open. It has one yes/no row per trait, a running sum and a dropdown of saved documentations
 * loaded through ChadsRepository. The constructor configures the repository, then initComponents
 * builds the north panel (which loads and selects documentations), the trait grid and the button
 * row, in that order. Selection state is shared through documentationIndex, selectedIndex,
 * currentEntity and the selection char array. The New, Save and Delete actions change that state
 * and then call populateDocumentations, setSelection, updateButtons and updateTraits to refresh
 * the dropdown and rebuild the grid, while boolean flags keep the dropdown listener from
 * re-entering when the code itself changes the selection.
 */
package de.dalredor.EVAClient.module.chads.gui;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.chads.CHADS;
import de.dalredor.EVAClient.module.chads.persistence.ChadsEntity;
import de.dalredor.EVAClient.module.chads.persistence.ChadsRepository;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import util.Misc;

/**
 * Dialog window; everything is built in the constructor, and the modal setVisible call there
 * blocks until the dialog is closed through exit.
 */
public class ChadsDialog extends JDialog {

    private JPanel container;

    private JPanel northPanel;

    private JPanel mainPanel;

    private JPanel southPanel;

    private JButton deleteButton;

    private JButton cancelButton;

    private JButton saveButton;

    private JButton newButton;

    private JButton settingsButton;

    /**
     * Maps each trait's two-button group to that trait's score; validateAndEvaluateInput sums over
     * it, and buildMainPanel replaces it on every rebuild.
     */
    private HashMap<ButtonGroup, Integer> buttonGroups;

    /**
     * Sum of the scores of every trait answered "Ja", recomputed from scratch by each
     * validateAndEvaluateInput call.
     */
    private int score = 0;

    /**
     * True only when every button group has a selection; passed to the repository on save.
     */
    private boolean validationSuccessful = false;

    private ChadsRepository repository;

    /**
     * Documentation shown in the grid; buildMainPanel reads its trait values, and Save and Delete
     * use its index and creation date.
     */
    private ChadsEntity currentEntity = new ChadsEntity();

    private ListExComboBox documentationSelectionBox = new ListExComboBox();

    /**
     * Documentations read for the current patient, kept in sorted order so that they match the
     * dropdown's item order.
     */
    private ArrayList<ChadsEntity> documentations;

    /**
     * Set while a New, Save, Cancel or Delete action runs, so that the dropdown listener leaves
     * the grid and buttons to the action.
     */
    private boolean buttonTriggered = false;

    /**
     * Buttons of the age rows, kept so the birthday-based preselection after the trait loop can
     * reach both age rows at once.
     */
    private JRadioButton radioAge75yes;

    private JRadioButton radioAge75no;

    private JRadioButton radioAge65yes;

    private JRadioButton radioAge65no;

    private EVAConnector connector;

    /**
     * Dropdown position chosen by the user; used by setSelection only on the dropdown path.
     */
    private int selectedIndex = 0;

    /**
     * One more than the highest documentation index read, recomputed by populateDocumentations.
     */
    private int indexForNewDocumentation = 0;

    /**
     * True between pressing New and saving or cancelling; it disables the dropdown, New and Delete
     * and makes setSelection do nothing.
     */
    private boolean newDocumentation = false;

    /**
     * False while buildMainPanel fills in the buttons, so their validation listeners skip work
     * until the grid is complete.
     */
    private boolean buildFinished = false;

    /**
     * Set once the south panel exists; until then buildMainPanel cannot register arrow-key
     * navigation because the south buttons are still null.
     */
    private boolean buildComplete = false;

    /**
     * Answer per trait, indexed by the ChadsEntity constants: '1' yes, '0' no, ' ' unanswered;
     * written by the radio button listeners and passed to repository create and update.
     */
    private char[] selection = new char[8];

    /**
     * Repository index of the documentation to select when setSelection runs outside the dropdown
     * path; 0 means none chosen.
     */
    private int documentationIndex = 0;

    /**
     * True while setSelection itself changes the dropdown, so that the listener does not call
     * setSelection again.
     */
    private boolean settingSelection = false;

    /**
     * True while the dropdown listener runs; it makes setSelection take the dropdown path.
     */
    private boolean dropdownTriggerd = false;

    /**
     * When true, the dropdown listener returns at once; set around every programmatic change to
     * the dropdown's items or selection.
     */
    private boolean blockDocumentationSelectionBoxItemListener = false;

    private int fontSizeFactor = 1;

    private ArrayList<Trait> traits;

    /**
     * Radio buttons in grid order, No then Yes per trait, used to build the arrow-key navigation
     * chain.
     */
    private ArrayList<JRadioButton> radioButtonList = new ArrayList<>();

    // Anzeige des CHADS2-VASc-Score
    private JLabel currentScoreLabel = new JLabel();

    // Uebergebener Index vom Aufrufer
    private int passedIndex;

    /**
     * Date token from the call parameters; buildNorthPanel uses it once to preselect a
     * documentation created on that date.
     */
    private String dateUserInput = null;

    /**
     * Becomes true only after the modal setVisible call returns, so it stays false while the
     * dialog is open.
     */
    private boolean initComplete = false;

    /**
     * Konstruktor des Dialogs
     */
    public ChadsDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters) {
        // Modal to the client's main frame.
        super(evaClient.getMainFrame(), true);

        // Wenn Parameter (zB. Index) mitgeschickt werden, diese parsen
        String[] parametersArray = null;
        // Spaces and commas both split the parameters: a single token is taken as a date, and with
        // two or more tokens the second is parsed as a documentation index. For example "x 12"
        // gives passedIndex 12, while "x abc" gives 0.
        if (parameters.length() != 0) {
            parametersArray = parameters.replace(" ", ",").split(",");
        }
        if (parametersArray != null) {
            if (parametersArray.length > 1) {
                try {
                    passedIndex = Integer.parseInt(parametersArray[1]);
                } catch (NumberFormatException e) {
                    passedIndex = 0;
                }
            }
            if (parametersArray.length == 1) {
                dateUserInput = parametersArray[0];
            }
        }

        setTitle("CHA₂DS₂-VASc");

        // The window icons are taken from the client when it provides any.
        List<Image> imageList = CHADS.evaClient.getIconImages();
        if (imageList != null) {
            setIconImages(imageList);
        }
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Closing through the window frame goes through exit so the client is told the plugin
        // closed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        // Das Fontsizefactor Property einlesen
        fontSizeFactor = (int) CHADS.evaClient.getFontSizeFactor();
        // The repository has to know connector, patient and UCI before initComponents, because
        // building the north panel already reads documentations from it.
        this.connector = connector;
        repository = ChadsRepository.getInstance();
        repository.registerConnector(connector);
        repository.setPatientID(CHADS.evaClient.getPatientID());
        repository.setUci(CHADS.evaClient.getUCI());
        traits = StringProvider.provideTraits();

        initComponents();

        pack();
        setLocationRelativeTo(CHADS.evaClient.getMainFrame());
        setModal(true);
        setResizable(true);

        // The packed size becomes the minimum, so the grid is never shrunk below its initial
        // layout.
        setMinimumSize(new Dimension(getWidth(), getHeight()));

        // Runs after pack, once the buttons exist and have their preferred sizes.
        Misc.unifyComponentSize(new JComponent[]{newButton, saveButton, cancelButton, deleteButton});
        Misc.setMoveDefaultButton(this, saveButton, new JComponent[]{newButton, cancelButton, deleteButton});

        setVisible(true);
        initComplete = true;
    }

    /**
     * Initiales Aufbauen der GUI
     */
    private void initComponents() {

        // The three panels are built in north, main, south order: the north panel loads the
        // documentations and currentEntity that the grid and the button states depend on.
        container = new JPanel(new BorderLayout());

        northPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
        northPanel.setLayout(boxLayout);

        mainPanel = new JPanel();

        southPanel = new JPanel(new FlowLayout());

        buildNorthPanel();
        buildMainPanel();
        buildSouthPanel();

        container.add(northPanel, BorderLayout.NORTH);
        container.add(mainPanel, BorderLayout.CENTER);
        container.add(southPanel, BorderLayout.SOUTH);

        // A compound of two 5-pixel empty borders gives a 10-pixel margin around all content.
        Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        container.setBorder(border);

        add(container);

    }

    /**
     * Button klickbar bzw. nicht klickbar machen
     */
    private void updateButtons() {

        // New and Delete are only usable outside a new documentation; the following checks then
        // override this for an empty list and for new-documentation mode.
        deleteButton.setEnabled(!newDocumentation);

        newButton.setEnabled(!newDocumentation);

        // Dropdown muss waehrend der Neudokumentation disabled sein
        documentationSelectionBox.setEnabled(!newDocumentation);

        // Falls keine Dokumentationen vorhanden sind, muessen alle anderen Buttons
        // disabled werden
        if (documentations.isEmpty()) {
            deleteButton.setEnabled(false);
            saveButton.setEnabled(false);
        }

        // Speichern muss waehrend einer Neudokumentation aktiv sein
        if (newDocumentation) {
            // Enabling Save here also covers an empty list, which lets the first documentation be
            // saved.
            saveButton.setEnabled(true);
        }

        // Falls keine Dokumentationen vorhanden sind, muss das Dropdown inaktiv sein
        if (documentations.isEmpty() && !newDocumentation) {
            documentationSelectionBox.setEnabled(false);
        }

    }

    /**
     * Befuellt die Risikofelder
     */
    private void updateTraits() {

        // The grid is thrown away and rebuilt from currentEntity instead of being updated in
        // place; BorderLayout places the new panel added without a constraint in the centre, and
        // validate lays the dialog out again.
        container.remove(mainPanel);

        mainPanel = new JPanel();
        buildMainPanel();

        container.add(mainPanel);

        validate();

    }

    /**
     * Setzt die Auswahl des Dropdowns
     */
    private void setSelection() {
        // While a new documentation is being entered, the dropdown and currentEntity are left as
        // they are.
        if (newDocumentation) {
            return;
        }
        if (!dropdownTriggerd) {
            // Outside the dropdown path with both indices at 0, the first dropdown item becomes
            // current without touching the dropdown.
            if ((documentationIndex == 0) && (selectedIndex == 0)
                    && (documentationSelectionBox.getItemCount() > 0)) {
                currentEntity = (ChadsEntity) documentationSelectionBox.getItemAt(selectedIndex);
                return;
            }
            // Otherwise the entity with repository index documentationIndex becomes current, and
            // the dropdown is moved to the same entity with its listener blocked; if no entity
            // matches, both stay as they were.
            for (ChadsEntity documentation : documentations) {
                if (documentation.getIndex() == documentationIndex) {
                    currentEntity = documentation;
                    break;
                }
            }
            for (int i = 0; i < documentationSelectionBox.getItemCount(); i++) {
                ChadsEntity entity = (ChadsEntity) documentationSelectionBox.getItemAt(i);
                if (entity.getIndex() == documentationIndex) {
                    settingSelection = true;
                    blockDocumentationSelectionBoxItemListener = true;
                    documentationSelectionBox.setSelectedIndex(i);
                    blockDocumentationSelectionBoxItemListener = false;
                    settingSelection = false;
                    break;
                }
            }
            return;
        }
        // darf nicht in den Listener, weil ansonsten ein Endlosfehler ausgeloest wird
        blockDocumentationSelectionBoxItemListener = true;
        settingSelection = true;
        documentationSelectionBox.setSelectedIndex(selectedIndex);
        settingSelection = false;
        currentEntity = (ChadsEntity) documentationSelectionBox.getItemAt(selectedIndex);
        blockDocumentationSelectionBoxItemListener = false;
        // Turns the dropdown back on in case updateButtons disabled it during the same listener
        // call.
        if (!documentationSelectionBox.isEnabled()) {
            documentationSelectionBox.setEnabled(true);
        }
    }

    /**
     * Befüllt das Dropdown sortiert
     */
    private void populateDocumentations() {

        // Index fuer die neue Dokumentation ermitteln
        indexForNewDocumentation = 0;

        documentations =
                repository.read(CHADS.evaClient.getUCI(), CHADS.evaClient.getPatientID());
        Collections.sort(documentations);

        // Removing and adding items fires selection events; blocking the listener keeps those from
        // rebuilding the grid halfway through the refill.
        blockDocumentationSelectionBoxItemListener = true;

        documentationSelectionBox.removeAllItems();

        for (ChadsEntity entity : documentations) {
            if (indexForNewDocumentation < entity.getIndex()) {
                indexForNewDocumentation = entity.getIndex();
            }
            documentationSelectionBox.addItem(entity);
        }

        indexForNewDocumentation++;

        blockDocumentationSelectionBoxItemListener = false;

    }

    /**
     * Baut das oberste Panel
     */
    private void buildNorthPanel() {

        // Documentations must be loaded first, because both ways of preselecting and the choice of
        // currentEntity below depend on them.
        populateDocumentations();

        // Direkten Aufruf mit Datum aus EVA im richtigen Patientenkontext machen
        if (!initComplete && dateUserInput != null) {
            try {
                String convertedDate = DateFormatter.convertFromUserInputDateToDatabaseFormat(dateUserInput);
                ArrayList<ChadsEntity> foundEntitiesByDateCreation = new ArrayList<>();
                for (ChadsEntity documentation : documentations) {
                    if (convertedDate.equals(documentation.getDateCreation())) {
                        foundEntitiesByDateCreation.add(documentation);
                    }
                }
                ChadsEntity latestChangedEntity = null;
                for (ChadsEntity foundEntityByDateCreation : foundEntitiesByDateCreation) {
                    if (latestChangedEntity == null) {
                        latestChangedEntity = foundEntityByDateCreation;
                    }
                    if (DateFormatter.getDateTimestamp(foundEntityByDateCreation.getDateLatest())
                            >= DateFormatter.getDateTimestamp(latestChangedEntity
                            .getDateLatest())) {
                        latestChangedEntity = foundEntityByDateCreation;
                    }
                }
                if (latestChangedEntity != null) {
                    documentationIndex = latestChangedEntity.getIndex();
                    setSelection();
                }
            } catch (Exception e) {
                CHADS.logger.log(Level.INFO,
                        "Der Anwender hat das Modul \"CHADS\" mit einem Datum im falschen Format"
                                + " aufgerufen");
            }
        }

        // Aufruf mit Index vom Aufrufer macht?
        if (passedIndex > 0) {
            documentationIndex = passedIndex;
            setSelection();
        }

        JLabel labelDocumentationSelection = new JLabel("Dokumentationen: ");

        // With nothing preselected, the first sorted documentation is shown.
        if (!documentations.isEmpty() && (documentationIndex == 0)) {
            currentEntity = documentations.get(0);
        }

        if (documentations.isEmpty() && !newDocumentation) {
            documentationSelectionBox.setEnabled(false);
        }

        // The dropdown listener ignores programmatic changes while the block flag is set. For a
        // user change it records the new position (ignoring -1 for no selection), refreshes the
        // buttons and rebuilds the grid, sets currentEntity to the selected item unless an action
        // is running, and then runs setSelection on the dropdown path unless setSelection started
        // this event.
        documentationSelectionBox.addItemListener(event -> {
            if (blockDocumentationSelectionBoxItemListener) {
                return;
            }
            dropdownTriggerd = true;
            int newSelectedIndex = documentationSelectionBox.getSelectedIndex();
            if (newSelectedIndex > -1) {
                selectedIndex = newSelectedIndex;
            }
            if (!buttonTriggered) {
                updateButtons();
                updateTraits();
                newDocumentation = false;
                currentEntity = (ChadsEntity) documentationSelectionBox.getSelectedItem();
            }
            if (!settingSelection) {
                setSelection();
            }
            dropdownTriggerd = false;
        });
        documentationSelectionBox.setBackground(Color.WHITE);

        // Um keine zu breite ComboBox zu erhalten
        documentationSelectionBox.setPrototypeDisplayValue(
                "00.00.0000 (zuletzt ge\u00e4ndert: 00.00.0000)");
        documentationSelectionBox.setMaximumSize(documentationSelectionBox.getPreferredSize());

        labelDocumentationSelection.setLabelFor(documentationSelectionBox);
        labelDocumentationSelection.setDisplayedMnemonic('D');

        northPanel.add(labelDocumentationSelection);
        northPanel.add(documentationSelectionBox);
        northPanel.add(Box.createHorizontalGlue());

        settingsButton = new JButton(new SettingsAction());

        northPanel.add(settingsButton);

    }

    /**
     * Toolbar action that opens ChadsSettingsDialog; it does not reread anything in this dialog
     * afterwards.
     */
    private class SettingsAction extends AbstractAction {

        private final ImageIcon icon =
                Icons.getSmallImageIcon("categories", "applications-system");

        public SettingsAction() {
            putValue(Action.NAME, "Einstellungen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.SHORT_DESCRIPTION, "Globale Einstellungen f\u00fcr alle Formulare "
                    + "vornehmen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ChadsSettingsDialog chadsSettingsDialog = new ChadsSettingsDialog();
            chadsSettingsDialog.setVisible(true);
        }

    }

    /**
     * Baut das Center-Panel
     */
    private void buildMainPanel() {

        // Cleared so the age preselection after the loop only acts when both age rows were built
        // in this pass.
        radioAge75yes = null;
        radioAge75no = null;
        radioAge65yes = null;
        radioAge65no = null;

        radioButtonList = new ArrayList<>();

        // Listeners fire while buttons are preselected below; this keeps their validation calls
        // off until the grid is finished.
        buildFinished = false;

        EVAPatient evaPatient =
                new EVAPatient(connector, CHADS.evaClient.getUCI(),
                        CHADS.evaClient.getPatientID());
        Date birthday = null;
        try {
            birthday = evaPatient.getGeburtsdatum();
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error getting patient's birthday", e);
        }
        // Age stays -1 when the birthday cannot be read, which turns off every age- and
        // gender-based preselection. The age counts completed years, so a birthday one day short
        // of the 75th anniversary gives 74.
        int age = -1;
        if (birthday != null) {
            LocalDate today = LocalDate.now();
            LocalDate birthdayLocalDate = Instant.ofEpochMilli(birthday.getTime())
                    .atZone(ZoneId.systemDefault()).toLocalDate();
            Period period = Period.between(birthdayLocalDate, today);
            age = period.getYears();
        }
        String gender = null;
        try {
            gender = evaPatient.getGeschlecht();
        } catch (RemoteException | MumpsExecuteException e) {
            CHADS.logger.log(Level.SEVERE, "Error getting patient's gender", e);
        }

        JPanel gridContainer = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        gridContainer.setLayout(gridLayout);

        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // Kopfzeile einfuegen
        for (String tableHeading : StringProvider.provideTableHeadings()) {
            JLabel label = new JLabel(StringProvider.parseBold(tableHeading));
            gridContainer.add(label, gridBagConstraints);
            gridBagConstraints.gridx++;
        }

        // Fuellt die Felder in der Tabelle der Dokumentation
        int traitIterator = 0;
        // A new map each build, so old button groups from a discarded grid never count towards the
        // score.
        buttonGroups = new HashMap<>();

        for (Trait trait : traits) {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;
            JLabel titleGermanLabel = new JLabel(trait.getTitleGerman());
            gridContainer.add(titleGermanLabel, gridBagConstraints);
            gridBagConstraints.gridx++;
            JLabel titleEnglishLabel = new JLabel(trait.getTitleEnglish());
            gridContainer.add(titleEnglishLabel, gridBagConstraints);
            gridBagConstraints.gridx++;
            JLabel scoreLabel = new JLabel(String.valueOf(trait.getScore()));
            gridContainer.add(scoreLabel, gridBagConstraints);
            gridBagConstraints.gridx++;

            // The No button is added to the group before the Yes button; validateAndEvaluateInput
            // depends on this order to find Yes at position 1.
            ButtonGroup buttonGroup = new ButtonGroup();

            JRadioButton radioButtonNo = new JRadioButton("Nein");
            radioButtonNo.addItemListener(event -> {
                if (buildFinished) {
                    validationSuccessful = validateAndEvaluateInput();
                }
            });
            buttonGroup.add(radioButtonNo);
            gridContainer.add(radioButtonNo, gridBagConstraints);
            radioButtonList.add(radioButtonNo);

            gridBagConstraints.gridx++;
            JRadioButton radioButtonYes = new JRadioButton("Ja");
            radioButtonYes.addItemListener(event -> {
                if (buildFinished) {
                    validationSuccessful = validateAndEvaluateInput();
                }
            });
            buttonGroup.add(radioButtonYes);
            gridContainer.add(radioButtonYes, gridBagConstraints);
            radioButtonList.add(radioButtonYes);

            gridBagConstraints.gridx++;

            // Buttongruppen mit Scores in Map ablegen, Buttongruppe ist Key
            buttonGroups.put(buttonGroup, trait.getScore());

            // hier folgt die Fuellung abhaengig vom currentEntity
            char traitValue;

            // Each case reads the stored answer for its trait, resets that selection slot to
            // unanswered, and adds listeners that write '1' or '0' to the slot when Yes or No
            // becomes selected.
            switch (traitIterator) {
                case 0:
                    traitValue = currentEntity.getCongestiveHeartFailure();
                    selection[ChadsEntity.CONGESTIVE_HEART_FAILURE] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.CONGESTIVE_HEART_FAILURE] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.CONGESTIVE_HEART_FAILURE] = '0';
                        }
                    });
                    break;
                case 1:
                    traitValue = currentEntity.getHypertension();
                    selection[ChadsEntity.HYPERTENSION] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.HYPERTENSION] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.HYPERTENSION] = '0';
                        }
                    });
                    break;
                case 2:
                    traitValue = currentEntity.getAge75();
                    selection[ChadsEntity.AGE75] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.AGE75] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.AGE75] = '0';
                        }
                    });
                    // Wichtig fuer Interaktion der beiden Altersfragen
                    // 75 Jahre oder 65 - 74 Jahre verbergen sich hier
                    radioAge75yes = radioButtonYes;
                    radioAge75no = radioButtonNo;
                    break;
                case 3:
                    traitValue = currentEntity.getDiabetesMellitus();
                    selection[ChadsEntity.DIABETES_MELLITUS] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.DIABETES_MELLITUS] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.DIABETES_MELLITUS] = '0';
                        }
                    });
                    break;
                case 4:
                    traitValue = currentEntity.getPreviousStroke();
                    selection[ChadsEntity.PREVIOUS_STROKE] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.PREVIOUS_STROKE] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.PREVIOUS_STROKE] = '0';
                        }
                    });
                    break;
                case 5:
                    traitValue = currentEntity.getVascularDisease();
                    selection[ChadsEntity.VASCULAR_DISEASE] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.VASCULAR_DISEASE] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.VASCULAR_DISEASE] = '0';
                        }
                    });
                    break;
                case 6:
                    traitValue = currentEntity.getAge65();
                    selection[ChadsEntity.AGE65] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.AGE65] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.AGE65] = '0';
                        }
                    });
                    // Wichtig fuer Interaktion der beiden Altersfragen
                    // 75 Jahre oder 65 - 74 Jahre verbergen sich hier
                    radioAge65yes = radioButtonYes;
                    radioAge65no = radioButtonNo;
                    break;
                case 7:
                    traitValue = currentEntity.getFemale();
                    selection[ChadsEntity.FEMALE] = ' ';
                    radioButtonYes.addItemListener(event -> {
                        if (radioButtonYes.isSelected()) {
                            selection[ChadsEntity.FEMALE] = '1';
                        }
                    });
                    radioButtonNo.addItemListener(event -> {
                        if (radioButtonNo.isSelected()) {
                            selection[ChadsEntity.FEMALE] = '0';
                        }
                    });
                    // With known gender and age, No is preselected and replaced by Yes only for
                    // gender "W" at age 65 or over; for gender "M" or "W" the row is also locked.
                    // The stored value is applied afterwards by the next switch.
                    if ((gender != null) && (age > -1)) {
                        if (gender.equals("M") || gender.equals("W")) {
                            radioButtonNo.setEnabled(false);
                            radioButtonYes.setEnabled(false);
                        }

                        // zunaechst "Nein" auswaehlen
                        radioButtonNo.setSelected(true);
                        selection[ChadsEntity.FEMALE] = '0';

                        if ((age >= 65) && gender.equals("W")) {
                            radioButtonNo.setSelected(false);
                            radioButtonYes.setSelected(true);
                            selection[ChadsEntity.FEMALE] = '1';
                        }
                    }
                    break;
                default:
                    traitValue = ' ';
                    break;
            }

            // Applies the stored answer: '0' selects No, '1' selects Yes, and blank or any other
            // value selects neither. The slot listeners added above fire on these changes, so
            // selection follows the stored value.
            switch (traitValue) {
                case ' ':
                    radioButtonNo.setSelected(false);
                    radioButtonYes.setSelected(false);
                    break;
                case '0':
                    radioButtonNo.setSelected(true);
                    radioButtonYes.setSelected(false);
                    break;
                case '1':
                    radioButtonNo.setSelected(false);
                    radioButtonYes.setSelected(true);
                    break;
                default:
                    radioButtonNo.setSelected(false);
                    radioButtonYes.setSelected(false);
                    break;
            }

            // Wenn es keine Dokumentationen gibt und keine Neue gewuenscht wurde, alle Felder
            // disablen
            if (documentations.isEmpty() && !newDocumentation) {
                radioButtonNo.setEnabled(false);
                radioButtonYes.setEnabled(false);
            }

            traitIterator++;
        }

        // Muss nach der Schleife stehen, damit die Buttons zu diesem
        // Zeitpunkt schon existieren
        if (((radioAge75yes != null) && (radioAge65yes != null)) && (age > -1)
                && (selection[ChadsEntity.AGE75] == ' ') && (selection[ChadsEntity.AGE65] == ' ')) {

            radioAge75yes.setEnabled(false);
            radioAge75no.setEnabled(false);
            radioAge65yes.setEnabled(false);
            radioAge65no.setEnabled(false);

            radioAge65no.setSelected(true);
            radioAge75no.setSelected(true);
            if ((age >= 65) && (age < 75)) {
                radioAge65yes.setSelected(true);
                radioAge65no.setSelected(false);
            }
            if (age >= 75) {
                radioAge75yes.setSelected(true);
                radioAge75no.setSelected(false);
            }
        }

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The separator spans all five grid columns.
        gridBagConstraints.gridwidth = 5;
        gridContainer.add(new JSeparator(), gridBagConstraints);

        gridBagConstraints.gridy++;
        JLabel sumLabel = new JLabel(StringProvider.parseBold("Summe"));
        gridContainer.add(sumLabel, gridBagConstraints);

        // Column 2 is the score column, so the sum sits under the trait scores; validation runs
        // first so score holds the total when the label is created.
        gridBagConstraints.gridx = 2;
        // Das Feld des Scores muss veraendert werden, wenn die ButtonGroups sich veraendern
        validationSuccessful = validateAndEvaluateInput();
        currentScoreLabel = new JLabel(String.valueOf(score));
        gridContainer.add(currentScoreLabel, gridBagConstraints);

        mainPanel.add(gridContainer);

        // Erst die Listener des Arrowkeys zulassen, wenn alle RadioButtons erstellt wurden
        if (buildComplete) {
            setArrowKeyListeners();
        }
        buildFinished = true;
    }

    /**
     * Southpanel bauen
     */
    private void buildSouthPanel() {

        newButton = new JButton(new NewAction());
        southPanel.add(newButton);

        saveButton = new JButton(new SaveAction());
        southPanel.add(saveButton);

        cancelButton = new JButton(new CancelAction());
        southPanel.add(cancelButton);

        deleteButton = new JButton(new DeleteAction());
        southPanel.add(deleteButton);

        // falls keine Dokumentationen vorhanden sind, disable
        if (documentations.isEmpty()) {
            deleteButton.setEnabled(false);
            saveButton.setEnabled(false);
        }

        // Keybinding fuer Speichern
        String key = "SAVE";
        // F9 anywhere in the window presses Save; going through doClick means a disabled button
        // ignores the key.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
        rootPane.getActionMap().put(key, new AbstractAction() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            saveButton.doClick();
                                        }
                                    }
        );

        // Keybinding fuer Escape
        String key1 = "CLOSE";
        // Escape calls exit directly, with no confirmation, even during a new documentation.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
                0), key1);
        getRootPane().getActionMap().put(key1, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        exit();
                    }
                }
        );

        // KeyBinding fuer loeschen
        String key2 = "DELETE";
        // F5 presses Delete, which still asks for confirmation.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), key2);
        getRootPane().getActionMap().put(key2, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deleteButton.doClick();
                    }
                }
        );

        setArrowKeyListeners();

        buildComplete = true;
    }

    private void setArrowKeyListeners() {
        // Ordered chain for arrow-key navigation: dropdown and settings button, the radio buttons
        // in grid order, then the four south buttons. Twenty-two slots hold exactly these with
        // eight traits of two buttons each.
        JComponent[] components = new JComponent[22];

        components[0] = documentationSelectionBox;
        components[1] = settingsButton;
        int i = 2;
        for (JRadioButton radioButton : radioButtonList) {
            components[i] = radioButton;
            i++;
        }
        components[i] = newButton;
        i++;
        components[i] = saveButton;
        i++;
        components[i] = cancelButton;
        i++;
        components[i] = deleteButton;

        Misc.addArrowKeyListener(components);
    }

    /**
     * Teilt mit, ob alles ausgefuellt wurde
     * und ermittelt den Score
     */
    private boolean validateAndEvaluateInput() {
        boolean complete = true;
        score = 0;
        for (Map.Entry entry : buttonGroups.entrySet()) {
            ButtonGroup buttonGroup = (ButtonGroup) entry.getKey();
            ButtonModel buttonModel = buttonGroup.getSelection();
            if ((buttonModel == null) || !buttonModel.isSelected()) {
                complete = false;
            }
            // Score berechnen
            int i = 0;
            Enumeration<AbstractButton> radioButtons = buttonGroup.getElements();
            while (radioButtons.hasMoreElements()) {
                AbstractButton radioButton = radioButtons.nextElement();
                if (radioButton.isSelected() && (i == 1)) {
                    score += (int) entry.getValue();
                }
                i++;
            }
        }
        currentScoreLabel.setText(String.valueOf(score));
        repository.setScore(score);
        return complete;
    }

    /**
     * exit Funktion des Dialoges
     */
    private void exit() {
        // The client is told first that the plugin closed, then the dialog is disposed.
        CHADS.evaClient.closeActivePlugin();
        dispose();
    }

    private class NewAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-new");

        public NewAction() {
            putValue(Action.NAME, "Neu");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
            putValue(Action.SHORT_DESCRIPTION, "Neue Dokumentation erstellen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Asks the user for the creation date of the new documentation.
            EVADateChooserDialog dialog =
                    EVADateChooserDialog.getInstance(CHADS.evaClient);
            String selectedDateString = dialog.showDialog(null, false);
            // "-1" is the chooser's answer for cancel; nothing changes in that case.
            if (selectedDateString.equals("-1")) {
                // exit: Der Anwender hat im DatePanel auf Abbrechen geklickt
                return;
            }
            buttonTriggered = true;
            // The chooser returns a horolog string, which is turned into the creation date of a
            // fresh blank entity.
            Calendar selectedDate = MumpsHelper.getCalendarFromHorolog(selectedDateString);
            currentEntity = new ChadsEntity();
            currentEntity.setDateCreation(DateFormatter.formatDate(selectedDate));
            // The flag is set before the refresh so that setSelection leaves the new entity
            // current, updateButtons locks dropdown, New and Delete, and the grid is rebuilt from
            // the blank entity.
            newDocumentation = true;
            populateDocumentations();
            setSelection();
            updateButtons();
            updateTraits();
        }
    }

    private class SaveAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {
            putValue(Action.NAME, "Speichern");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "\u00c4nderung speichern / neue Dokumentation "
                    + "speichern");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Validation runs again so both score and completeness match the buttons as they are
            // now.
            buttonTriggered = true;
            validationSuccessful = validateAndEvaluateInput();
            if (validationSuccessful) {
                currentScoreLabel.setText(String.valueOf(score));
                if (newDocumentation) {
                    // Neue Dokumentation
                    buttonTriggered = false;
                    // create returns the index of the stored documentation, which setSelection
                    // then uses to select it in the refreshed dropdown.
                    documentationIndex =
                            repository.create(selection, currentEntity.getDateCreation(),
                                    validationSuccessful);
                    newDocumentation = false;
                    populateDocumentations();
                    setSelection();
                    updateButtons();
                    updateTraits();
                } else {
                    // Bearbeiten
                    documentationIndex =
                            repository.update(selection, currentEntity.getIndex(), currentEntity
                                    .getDateCreation(), validationSuccessful);
                    populateDocumentations();
                    setSelection();
                    updateButtons();
                    updateTraits();
                }
            } else {
                // Incomplete input is saved only after confirmation; the code treats the answer
                // "2" as going ahead and returns without saving otherwise.
                String answer = JnaDialog.getInstance(CHADS.evaClient).showDialog(ChadsDialog.this,
                        null, "CHA\u2082DS\u2082-VASc", null,
                        "Sie haben nicht alle Felder ausgef\u00fcllt. M\u00f6chten Sie trotzdem "
                                + "speichern?",
                        "2", false, null);
                if (!answer.equals("2")) {
                    return;
                }
                if (newDocumentation) {
                    // Neue Dokumentation
                    buttonTriggered = false;
                    documentationIndex =
                            repository.create(selection, currentEntity.getDateCreation(),
                                    validationSuccessful);
                    newDocumentation = false;
                    populateDocumentations();
                    setSelection();
                    updateButtons();
                    updateTraits();
                } else {
                    // Bearbeiten
                    documentationIndex =
                            repository.update(selection, currentEntity.getIndex(), currentEntity
                                    .getDateCreation(), validationSuccessful);
                    populateDocumentations();
                    setSelection();
                    updateButtons();
                    updateTraits();
                }
            }
            // Each path that saves ends by closing the dialog.
            newDocumentation = false;
            buttonTriggered = false;
            exit();
        }
    }

    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            putValue(Action.NAME, "Abbrechen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, "Erstellen der neuen Dokumentation abbrechen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Outside a new documentation Cancel closes the dialog; inside one it asks first, and
            // on the answer "2" leaves new mode and rebuilds the grid for the previously selected
            // documentation.
            if (!newDocumentation) {
                exit();
            } else {
                buttonTriggered = true;
                String answer = JnaDialog.getInstance(CHADS.evaClient).showDialog(ChadsDialog.this,
                        null, "CH2ADS2-VASc", null, "M\u00f6chten Sie den Vorgang abbrechen?",
                        "2", false, null);
                if (answer.equals("2")) {
                    newDocumentation = false;
                    setSelection();
                    updateButtons();
                    updateTraits();
                    buttonTriggered = false;
                }
            }
        }
    }

    private class DeleteAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

        public DeleteAction() {
            putValue(Action.NAME, "L\u00f6schen");
            setEnabled(true);
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            putValue(Action.SHORT_DESCRIPTION, "Ausgew\u00e4hlte Dokumentation l\u00f6schen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Asks before deleting; only the answer "2" deletes currentEntity's documentation.
            String answer = JnaDialog.getInstance(CHADS.evaClient).showDialog(ChadsDialog.this,
                    null, "CH2ADS2-VASc", null,
                    "M\u00f6chten Sie die Dokumentation wirklich l\u00f6schen?", "1", false, null);
            buttonTriggered = true;
            if (answer.equals("2")) {
                repository.delete(CHADS.evaClient.getPatientID(), currentEntity.getIndex(),
                        CHADS.evaClient.getUCI());
                newDocumentation = false;
                // Both indices are reset and currentEntity is set to a blank entity, so
                // setSelection makes the first remaining documentation current, or keeps the blank
                // entity when none remain.
                populateDocumentations();
                selectedIndex = 0;
                documentationIndex = 0;
                currentEntity = new ChadsEntity();
                setSelection();
                updateButtons();
                updateTraits();
            }
            // Reset whether or not the deletion went ahead, so the dropdown listener works
            // normally again.
            buttonTriggered = false;
        }
    }

}
