/*
 * Lets the user copy toolbar buttons stored under ^PRM("SYML2") from one EVA workstation to one or
 * more others. Construction asks the server for the workstations that have a DEFAULT button set
 * and fills a combo box with them. It then starts a background worker that turns the chosen source
 * workstation's button records into Swing buttons for a dual list. The user moves buttons to the
 * right-hand list and enters target workstations by hand or through a chooser, whose result is
 * written as compact text such as 300-302;305. Saving parses that text back into numbers and, for
 * each target, either appends each queued button under new IDs or overwrites a matching one by
 * copying server-side subtrees. Changing the source or closing the dialog first offers to save
 * buttons still queued.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.terminal.WorkspaceChooserDialog;
import de.dalredor.EVAClient.terminal.symbolleiste.MyJButton;
import de.dalredor.EVAClient.terminal.symbolleiste.MyJToggleButton;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;

import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Klasse um ausgewählte Buttons an einem anderen Arbeitsplatz einzufügen
 */
public class ButtonPasteFromDialog extends JDialog {

    // Titel des Dialogs
    private final String title = "Kopiere Buttons zu anderem Arbeitsplatz";
    // Referenz auf EVAClient
    private final EVAClient evaClient;
    // Verbindung zur Datenbank
    private final EVAConnector connector;
    // Logger
    private final Logger logger;
    // Bestimmt ob Backup für Aktualisierung schon erstellt wurde
    private boolean backupCreated = false;
    // Bestimmt ausgewählten Arbeitsplatz
    private String lastSelectedEio = "";
    // TreeMap der verfügbaren Arbeitsplätze
    private final Map<String, String> eioMap = new TreeMap<>();
    // Buttons des Dialogs
    private JButton applyButton;
    /**
     * Opens the workstation chooser. The typed target text field is what save() actually parses,
     * however it was filled.
     */
    private JButton workspaceChooser;
    // Arbeitsplätze
    private JComboBox eioComboBox;
    // Doppelliste für das Auswählen mehrerer Elemente
    private final DualList buttonDualList = new DualList(new DualListModel(null));
    // Thread der die erstellten Buttons aus der DB bekommt
    private GetButtonsThread getButtonsThread;
    // Rahmen unter den Titlen
    private final Border titleBorder = new PartialEtchedBorder(1, 1);
    //Liste von vom Dialog gesendeten Arbeitsplätzen
    private ArrayList<Tuple<Integer, String>> choosenWorkspaces = null;
    // Bestimmt welche Arbeitsplätze ausgewählt wurden
    private JTextField choosenWorkspaceLabel;
    
    /**
     * Erzeugt Dialog zum Kopieren von ausgewählten Buttons an einen anderen
     * Arbeitsplatz
     *
     * @param evaClient - Referenz auf {@link EVAClient} Objekt
     */
    public ButtonPasteFromDialog(EVAClient evaClient) {
        this.evaClient = evaClient;
        // connector may be null. initComponents and showDialog both test it before any server
        // call.
        this.connector = evaClient.getEVAConnector();
        this.logger = evaClient.getLogger();
        // Dialogkomponenten erstellen
        initComponents();
    }

    /**
     * Erstellt Dialogkomponenten
     */
    private void initComponents() {
        // Prüfen, ob Verbindung zum EVA-Server aufgebaut wurde
        if (connector == null || connector.getEVADirect() == null) {
            // Without a server connection nothing is built and every component field stays null.
            // showDialog reports the missing connection and returns before it could use them.
            return;
        }
        // The MUMPS command walks the SYML2 subscripts after 299 and stops at the first one that
        // is not at least three digits. For each one with a DEFAULT node it writes the number, a
        // space, the name from DEVVT and the separator $&. Splitting on that separator gives
        // entries like "301 Name" plus a trailing empty piece.
        try {
            // Arbeitsplätze in Map speichern
            String[] eioArray = connector.executeCommand(evaClient.getUCI(), //
                    "s x=299 f  s x=$O(^PRM(\"SYML2\",x)) Q:x'?3.N  w:$D(^PRM(\"SYML2\",x,\"DEFAULT\")) x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),\"$&\"") //
                    .split("\\$&");
            for (String arbeitsplatz : eioArray) {
                // Skips the empty trailing piece and any entry without a space, since the number
                // is taken as the text before the first space.
                if (arbeitsplatz == null || arbeitsplatz.length() <= 0 || arbeitsplatz.indexOf(' ') == -1) {
                    continue;
                }
                String eioString = arbeitsplatz.substring(0, arbeitsplatz.indexOf(' '));
                if (eioString.equals(String.valueOf(evaClient.getEIO()))) {
                }
                // The name is everything after the first space and may be empty. For "305 Desk 2"
                // the key is "305" and the name is "Desk 2".
                String name = arbeitsplatz.length() >= arbeitsplatz.indexOf(' ') + 1 ? arbeitsplatz.substring(arbeitsplatz.indexOf(' ') + 1) : "";
                // TreeMap keys are Strings, so the combo box lists the workstations in
                // lexicographic order of their numbers.
                eioMap.put(eioString, name);

            }
        } catch (RemoteException | MumpsExecuteException e) {
            // After a server error the map may stay empty. Construction then ends below, and
            // showDialog reports that no workstations were found.
            logger.log(Level.WARNING, "Fehler beim Erstellen der Liste der EVA Arbeitsplätze", e);
        }
        if (eioMap.isEmpty()) {
            // With no workstations the dialog gets no components. showDialog checks eioMap and
            // does not make it visible.
            return;
        }
        // Modell für Combobox erstellen
        DefaultComboBoxModel eioModel = new DefaultComboBoxModel(eioMap.keySet().toArray());
        // Combobox für Arbeitsplatzauswahl erstellen
        eioComboBox = new JComboBox(eioModel);
        for (int i = 0; i < eioComboBox.getItemCount(); i++) {
            // Preselects the first item whose text starts with the client's own workstation
            // number. If none matches, DefaultComboBoxModel keeps its first item selected, so
            // getSelectedItem below is not null.
            if (eioComboBox.getItemAt(i).toString().startsWith(Integer.toString(evaClient.getEIO()))) {
                eioComboBox.setSelectedIndex(i);
                break;
            }
        }
        // Aktuellen Arbeitsplatz merken
        lastSelectedEio = eioComboBox.getSelectedItem().toString();
        // Shows each key padded to five characters, followed by its name padded to twenty.
        // Unselected popup rows get alternating colours from the inherited comboBoxRowColors by
        // index. Index -1, the closed combo's display area, keeps its normal background.
        eioComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    //Text welcher angezeigt werden soll in der ComboBox
                    setText(String.format("%-5s%-20s", value, eioMap.get((String) value)));
                    if (index > -1 && !isSelected) {
                        setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
                    }
                }
                return this;
            }
        });
        // Thread starten, um die Buttons des aktuellen Arbeitsplatzes auszulesen
        getButtonsThread = new GetButtonsThread(lastSelectedEio);
        // Initial load for the preselected source. The worker fills the dual list later, in done()
        // on the event thread.
        getButtonsThread.execute();

        // ActionListener für Arbeitsplatzauswahl
        eioComboBox.addActionListener(new ActionListener() {
            // On each source change the listener first offers to save buttons still queued in the
            // right-hand list, where answer "2" means yes. If that save fails, the selection
            // returns to the client's own workstation and the handler stops. Otherwise the running
            // worker is cancelled, the list is emptied and a new worker loads the new source.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Auswahl merken
                Object eio = eioComboBox.getSelectedItem();
                // Only String items are handled; every key taken from eioMap is a String.
                if (eio == null || !(eio instanceof String)) {
                    return;
                }
                // Prüfen, ob Buttons ausgewählt wurden und lastSelectedEio schon gesetzt wurde
                if (buttonDualList.getSelectedIndices().length > 0 && !lastSelectedEio.isEmpty()) {
                    // Abfragen, ob ausgewählte Buttons kopiert werden sollen
                    String answer = JnaDialog.getInstance(evaClient).showDialog(ButtonPasteFromDialog.this, null, "Symbolleiste", title, "<html>Die Liste der zu kopierenden Buttons ist nicht leer. Sollen<br>die Buttons vor dem Wechsel des Arbeitsplatzes kopiert werden?</html>", "2", false, null);
                    // Prüfen, ob Ja ausgewählt wurde und ein Fehler beim speichern der Buttons aufgetreten ist
                    if (answer.equals("2") && !save()) {
                        // Arbeitsplatz bei ComboBox zurücksetzen
                        for (int i = 0; i < eioComboBox.getItemCount(); i++) {
                            // Resets to the client's own workstation with the same prefix match as
                            // the initial preselection, not to the source that was shown before.
                            if (eioComboBox.getItemAt(i).toString().startsWith(Integer.toString(evaClient.getEIO()))) {
                                eioComboBox.setSelectedIndex(i);
                                break;
                            }
                        }
                        return;
                    }
                }
                // Prüfen, ob der alte GetButtonsThread noch Buttons sammelt
                if (getButtonsThread != null && !getButtonsThread.isDone()) {
                    // cancel(true) interrupts the worker, which ends its pause early or makes its
                    // isCancelled checks return null. The old worker's done() still runs and logs
                    // the CancellationException.
                    getButtonsThread.cancel(true);
                    getButtonsThread = null;
                }
                // Buttons des alten Arbeitsplatzes verwerfen, bis die des neuen geladen sind
                buttonDualList.clearSelection();
                // A model built from null shows no buttons until the new worker's done() replaces
                // it.
                buttonDualList.setModel(new DualListModel(null));
                // Arbeitsplatz speichern
                lastSelectedEio = (String) eio;
                // Neuer GetButtonsThread zum Laden der Buttons des aktuellen Arbeitsplatzes
                getButtonsThread = new GetButtonsThread(lastSelectedEio);
                getButtonsThread.execute();
            }
        });
        // Combobox nicht editierbar
        eioComboBox.setEditable(false);
        // Breite der Combobox über einen Prototyp-Wert festlegen
        eioComboBox.setPrototypeDisplayValue("@@@@@@@@@@@@@@@@@@@");
        // Max. Anzahl sichtbarer Arbeitsplätze
        eioComboBox.setMaximumRowCount(20);
        
        workspaceChooser = new JButton(Icons.getSmallImageIcon("actions", "edit-find"));
        workspaceChooser.setToolTipText("Arbeitsplätze auswählen");
        // The chooser receives this dialog and opens at its current position.
        // sendChoosenWorkspaces is the public entry that takes a list of chosen workstations into
        // the text field.
        workspaceChooser.addActionListener(e -> {
            WorkspaceChooserDialog WCD = new WorkspaceChooserDialog(evaClient, this);
            WCD.showDialog(getLocation());

        });

        // Label für Combobox
        JLabel eioLabel = new JLabel("Kopieren von EVA Arbeitsplatz: ");
        eioLabel.setIcon(Icons.getSmallImageIcon("actions", "edit-copy"));
        eioLabel.setLabelFor(eioComboBox);

        JLabel workspaceLabel = new JLabel("Senden an EVA Arbeitsplatz: ");
        workspaceLabel.setIcon(Icons.getSmallImageIcon("actions", "edit-paste"));
        workspaceLabel.setLabelFor(workspaceChooser);

        choosenWorkspaceLabel = new JTextField("");
        // The field stays editable, so target numbers can also be typed in. save() checks the text
        // with its regex no matter what filled it.
        choosenWorkspaceLabel.setEditable(true);

        // Gaps grow with the font size factor and are truncated to whole pixels. With a factor of
        // 1.5, smallGap is 7 and mediumGap and rowGap are 12.
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int rowGap = (int) (8 * evaClient.getFontSizeFactor());
        int row = 0;

        // Panel für Combobox und Label
        JPanel eioPanel = new JPanel(new GridBagLayout());
        // Layout des Dialogs
        setLayout(new GridBagLayout());
        // Titel für Combobox
        GridBagConstraints gbc = Misc.createGBC(0, 0, 1, new Insets(smallGap, 0, 0, smallGap));
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        eioPanel.add(eioLabel, gbc);
        // Combobox hinzufügen
        eioPanel.add(eioComboBox, Misc.createGBC(1, 0, -1, new Insets(0, 0, smallGap, smallGap)));
        // Eingabefeld hinzufügen
        eioPanel.add(workspaceLabel, Misc.createGBC(0, 1, 1, new Insets(0, 0, smallGap, smallGap)));
        eioPanel.add(choosenWorkspaceLabel, Misc.createGBC(1, 1, -1, new Insets(0, 0, smallGap, smallGap)));
        eioPanel.add(workspaceChooser, Misc.createGBC(2, 1, 1, new Insets(0, 0, smallGap, smallGap)));
        // Überschriften der Listen erstellen
        buttonDualList.getOriginalListPane().setBorder(new JideTitledBorder(titleBorder, "Buttons:"));
        // done() later replaces the left title with one that names the loaded workstation.
        buttonDualList.getSelectedListPane().setBorder(new JideTitledBorder(titleBorder, "Zu kopierende Buttons:"));
        // Auswahl mehrerer Buttons erlauben
        buttonDualList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Buttons sollen von der linken Liste in die rechte einzeln und alle kopiert werden können
        buttonDualList.setButtonVisible("moveAllRight", true);
        // Anzahl sichtbarer Zeilen
        buttonDualList.setVisibleRowCount(24);
        // Renderer um die Buttons auf der Liste anzuzeigen
        buttonDualList.setCellRenderer(new DefaultListCellRenderer() {
            // Even rows are white and odd rows use this highlighter background, giving striped
            // rows.
            final Color background = new HighlighterFactory.UIColorHighlighter().getBackground();
            final Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
            final Border selectedBorder = BorderFactory.createLineBorder(new Color(57, 105, 138), 1);

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
                // Each list entry is a real Swing button. It is wrapped in a new panel on every
                // call so it can carry the stripe colour and a border. Both the empty border and
                // the selection line border are one pixel wide, so rows keep their size when
                // selected.
                if (value != null && value instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) value;
                    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                    if (!isSelected) {
                        // Leerer Rand um die Buttons herum
                        panel.setBorder(emptyBorder);
                        // JPanel in einem alternierenden Muster einfärben
                        if (index % 2 == 0) {
                            panel.setBackground(Color.WHITE);
                        } else {
                            panel.setBackground(background);
                        }
                    } else {
                        // Rahmen erzeugen wenn Button ausgewählt
                        panel.setBorder(selectedBorder);
                    }
                    // Button zum Panel hinzufügen
                    panel.add(button);
                    // Tooltip von Button auch für Panel übernehmen
                    panel.setToolTipText(button.getToolTipText());
                    return panel;
                }
                // Values that are not buttons keep the default label rendering.
                return this;
            }
        });

        // Erstellen OK Knopf
        JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
            // Hides the dialog only when save() returns true, so after a failure it stays open for
            // correction.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ausgewählte Buttons in die DB hinzufügen
                if (save()) {
                    // Dialog schließen
                    setVisible(false);
                }
            }
        });

        // Erstellen Übernehmen Knopf
        applyButton = new JButton(new AbstractActions.AbstractApplyAction() {
            // Apply saves but leaves the dialog open. The selection listener added in done()
            // enables this button only while the right-hand list is not empty.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ausgewählte Buttons in die DB hinzufügen
                save();
            }
        });

        // Erstellen Abbrechen Knopf
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Prüfen, ob Dialog geschlossen werden kann
                if (cancel()) {
                    // cancel() may itself save. A false result keeps the dialog open.
                    setVisible(false);
                }
            }
        };
        JButton cancelButton = new JButton(cancelAction);

        final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        // Knöpfe an Leiste anhängen
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setAlignment(SwingConstants.RIGHT);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        // ButtonPanel places buttons by role: OK and Apply share the affirmative group and Cancel
        // sits in the cancel group.
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(applyButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        // Rand um Leiste anzeigen
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1), EMPTY_BORDER_5);
        buttonPanel.setBorder(border);

        // Panel mit ComboBox zum Dialog hinzufügen
        add(eioPanel, Misc.createGBC(0, row++, -1, new Insets(mediumGap, mediumGap, smallGap, mediumGap)));
        // Nur eine horizontale Linie
        add(new JSeparator(), Misc.createGBC(0, row++, -2, new Insets(0, smallGap, rowGap, smallGap)));
        // Listen für Buttons zum Dialog hinzufügen
        add(buttonDualList, Misc.createGBC(0, row++, -1, -1, new Insets(0, smallGap, rowGap, mediumGap)));
        // Leiste mit Buttons zum Dialog hinzufügen
        add(buttonPanel, Misc.createGBC(0, row++, -1, new Insets(0, smallGap, rowGap, mediumGap)));

        // Leeren Rand um den ganzen Dialog
        rootPane.setBorder(EMPTY_BORDER_5);
        // ActionListener für cancelAction
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // Escape runs the same cancelAction as the Cancel button, including its save prompt.
        rootPane.getActionMap().put("ESC", cancelAction);

        // Titel setzen
        setTitle(title);
        setIconImages(evaClient.getIconImages());

        // WindowAdapter um auf Schließen des Fensters zu reagieren
        addWindowListener(new WindowAdapter() {
            // Closing through the window frame also runs the save prompt. Its return value is not
            // used here.
            @Override
            public void windowClosing(WindowEvent ev) {
                // Prüfen, ob Dialog geschlossen werden darf
                cancel();
            }
        });
    }

    /**
     * Zeigt den Dialog an.
     *
     * @param location - Position des Dialogs, oder null
     */
    public void showDialog(Point location) {
        // Prüfen, ob Verbindung zum EVA-Server aufgebaut wurde
        if (connector == null || connector.getEVADirect() == null) {
            // Checked first because initComponents built nothing without a connection.
            OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Symbolleiste", title, "Es besteht keine Verbindung zum EVA Server.");
            return;
        }
        // A failed or declined password check returns here without showing the dialog.
        if (!SymbolleistePasteFromDialog.checkPassword(evaClient, "Buttons")) {
            return;
        }
        setResizable(true);
        // The dialog is modal, so setVisible(true) below blocks the caller until it is hidden.
        setModal(true);
        pack();
        // Set after pack. A packed size below 640x480 is enlarged to this minimum, and the user
        // cannot shrink the dialog further.
        setMinimumSize(new Dimension(640, 480));
        if (location != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Shifts the given Point in place so the dialog stays on screen. Example with a
            // 1920x1080 screen and a 640x480 dialog: x 1800 becomes 1280, and y 900 becomes 560,
            // which leaves 40 pixels free at the bottom.
            if (location.x + getWidth() > screenSize.width) {
                location.x = location.x - ((location.x + getWidth()) - screenSize.width);
            }
            if (location.y + getHeight() > screenSize.height - 40) {
                location.y = location.y - ((location.y + getHeight()) - screenSize.height + 40);
            }
            setLocation(location);
        } else {
            setLocationRelativeTo(evaClient.getMainFrame());
        }

        // Checked after positioning. With no workstations the message appears at the given
        // location and the dialog stays hidden.
        if (eioMap.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(null, location, 0, "Symbolleiste", title, "Keine Arbeitsplätze gefunden.");
            return;
        }
        setVisible(true);
    }

    /**
     * Schließt den Dialog, wenn alle Buttons kopiert wurden oder Änderungen
     * verworfen wurden. Bei Fehlern nicht schließen.
     *
     * @return true - Dialog wird geschlossen, false - Änderungen nicht
     * gespeichert
     */
    private boolean cancel() {
        // Wenn Buttons noch nicht kopiert wurden, dann wird gefragt, ob Änderungen verworfen werden sollen
        if (buttonDualList.getSelectedIndices().length > 0 && !lastSelectedEio.isEmpty()) {
            // Asks only when buttons are queued and a source is set. The prompt's default is "1",
            // and only answer "2" runs save(). Any other answer closes without copying, and a
            // failed save keeps the dialog open.
            String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Symbolleiste", title, "<html>Die Liste der zu kopierenden Buttons ist nicht leer. Sollen<br>die Buttons vor dem Schließen des Dialogs kopiert werden?</html>", "1", false, null);
            // Prüfen, ob Ja ausgewählt wurde und ein Fehler beim speichern der Buttons aufgetreten ist
            if (answer.equals("2") && !save()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Speichert die ausgewählten Buttons in der Datenbank
     *
     * @return true - Buttons wurden erfolgreich gespeichert, false -
     * Verbindungsfehler, ungültiger Arbeitsplatz
     */
    private boolean save() {
        // Copies every button in the right-hand list from lastSelectedEio to each target parsed
        // from the text field. Returns false on a validation or server error. Each return path
        // resets the wait cursor.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        boolean skip = false;
        // Rejects a near-empty target field when the chooser was never used. If the chooser was
        // used, the regex below still rejects an empty field.
        if (choosenWorkspaces == null && choosenWorkspaceLabel.getText().length() < 2) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Kein Arbeitsplatz ausgewählt", "Buttons konnten nicht gespeichert werden", "Bitte wählen Sie ein Arbeitsplatz aus, auf dem die Button gespeichert werden können.");
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
        // Accepts only three-digit numbers from 300 to 999, joined by ; or - with optional spaces
        // around the separators, e.g. "300; 302 - 304; 306". Anything else stops the save before
        // any server call.
        if (!choosenWorkspaceLabel.getText().matches("[3-9][0-9][0-9](\\s*(;|-)\\s*[3-9][0-9][0-9])*")) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 0, "Arbeitsplatzeingabe nicht lesbar", "Buttons konnten nicht gespeichert werden", "<html>Buttons konnten nicht gespeichert werden, da die manuelle Eingabe der Arbeitsplätze nicht gelesen werden konnte. <br><br>Arbeitsplatznummern fangen bei 300 an, müssen durch ein <B>;</B> getrennt werden und aufeinanderfolgende Arbeitsplatznummern können durch ein <B>-</B> verkürzt werden. <br>Bsp.: 300; 302 - 304; 306</html>");
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
        // For "300; 302 - 304" this yields 300, 302, 303 and 304.
        ArrayList<Integer> allWorkspaces = deserializeChoosenWorkspaces();

        try {
            // Without a source workstation there is nothing to copy from. Returns false without a
            // message.
            if (lastSelectedEio.isEmpty()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return false;
            }
            for (int workspaceNumber : allWorkspaces) {
                // Prüfen ob es sich um den gleichen Arbeitsplatz handelt
                if (Integer.toString(workspaceNumber).equals(lastSelectedEio)) {
                    // A target equal to the source is reported and skipped; the remaining targets
                    // are still processed.
                    OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Kopieren fehlgeschlagen!", "Gleiche Arbeitsplatznummer!", "Das Kopieren der Buttons an Arbeitsplatz: " + lastSelectedEio + " ist fehlgeschlagen, da Sender und Empfänger identisch sind.");
                    continue;
                }
                // The next free ID is the highest subscript under the target's DEFAULT node plus
                // one. With buttons 1 to 7 present it is 8. For an empty set $O returns "", which
                // MUMPS turns into 1. A non-numeric reply throws NumberFormatException, which the
                // catch below handles.
                int newID = Integer.parseInt(connector.executeCommand(evaClient.getUCI(), "w $O(^PRM(\"SYML2\"," + workspaceNumber + ",\"DEFAULT\",\"\"),-1)+1"));
                // The right-hand list's entries are the buttons built by GetButtonsThread for the
                // current source.
                for (Object o : buttonDualList.getSelectedValues()) {
                    // Stays -1 for entries that are neither button type. Both append paths below
                    // require an ID above 0.
                    int copyFromButtonID = -1;
                    String buttonName = "";
                    if (o instanceof MyJButton) {
                        MyJButton myJButton = (MyJButton) o;
                        copyFromButtonID = myJButton.getPrimaryButtonID();
                        buttonName = myJButton.getText();
                    } else if (o instanceof MyJToggleButton myJToggleButton) {
                        copyFromButtonID = myJToggleButton.getPrimaryButtonID();
                        buttonName = myJToggleButton.getText();
                        buttonName = buttonName.substring(buttonName.indexOf(">") + 1).split("<")[0].trim();
                    }
                    //Iconpfad um Buttons mit Icon zu identifizieren
                    String iconPath = getButtonsThread.getIconPath(copyFromButtonID);
                    // Prüfen ob Button existiert
                    int buttonID = checkIfButtonExists(Integer.toString(workspaceNumber), buttonName, iconPath);
                    // Button überschreiben
                    if (buttonID > 0) {
                        // skip here means overwriting was confirmed. The question is asked for
                        // existing buttons until the user answers "2" once. After that, every
                        // later match in this save, across all targets, is overwritten without
                        // asking. Any other answer appends the button as a new entry instead.
                        if (!skip) {
                            String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, "Button überschreiben", title, "Sollen die Buttons überschrieben werden?", "2", false, null);
                            if (answer.equals("2")) {
                                skip = true;
                            }
                        }
                        if (skip) {
                            // Kills both the target's DEFAULT entry and its entry directly under
                            // the workstation node, then merges the source's two matching subtrees
                            // into them. No subnodes of the old button remain.
                            connector.executeCommand(evaClient.getUCI(), "K ^PRM(\"SYML2\"," + workspaceNumber + ",\"DEFAULT\"," + Integer.toString(buttonID) + ") M ^PRM(\"SYML2\"," + workspaceNumber + ",\"DEFAULT\"," + buttonID + ")=^PRM(\"SYML2\"," + lastSelectedEio + ",\"DEFAULT\"," + copyFromButtonID + ") K ^PRM(\"SYML2\"," + workspaceNumber + "," + Integer.toString(buttonID) + ") M ^PRM(\"SYML2\"," + workspaceNumber + "," + buttonID + ")=^PRM(\"SYML2\"," + lastSelectedEio + "," + copyFromButtonID + ")");
                            logger.log(Level.FINER, "Button wurde erfolgreich überschrieben");
                        } else {
                            //Kopiere Button nur wenn es noch existiert
                            if (copyFromButtonID > 0) {
                                // The toolbar backup is made at most once per dialog instance,
                                // just before the first append. backupCreated is never reset.
                                if (!backupCreated) {
                                    evaClient.getTerminalPanel().getSymbolleiste().createBackup();
                                    backupCreated = true;
                                }
                                // Copies the source's DEFAULT subtree and its workstation-level
                                // subtree through the local K1 into the target under newID. newID
                                // then advances, so several buttons get consecutive IDs, e.g. 8,
                                // 9, 10.
                                connector.executeCommand(evaClient.getUCI(), "N K1 M K1=^PRM(\"SYML2\"," + lastSelectedEio + ",\"DEFAULT\"," + copyFromButtonID + "),^PRM(\"SYML2\"," + workspaceNumber + ",\"DEFAULT\"," + newID + ")=K1 K K1 M K1=^PRM(\"SYML2\"," + lastSelectedEio + "," + copyFromButtonID + "),^PRM(\"SYML2\"," + workspaceNumber + "," + newID + ")=K1");
                                newID++;
                                logger.log(Level.FINER, "Button wurde erfolgreich an Symbolleiste angehängt");
                            }
                        }
                        //Kopiere Button nur wenn es noch existiert
                    } else if (copyFromButtonID > 0) {
                        // Same append as above, for buttons that have no match on the target.
                        if (!backupCreated) {
                            evaClient.getTerminalPanel().getSymbolleiste().createBackup();
                            backupCreated = true;
                        }
                        // Button anhängen
                        connector.executeCommand(evaClient.getUCI(), "N K1 M K1=^PRM(\"SYML2\"," + lastSelectedEio + ",\"DEFAULT\"," + copyFromButtonID + "),^PRM(\"SYML2\"," + workspaceNumber + ",\"DEFAULT\"," + newID + ")=K1 K K1 M K1=^PRM(\"SYML2\"," + lastSelectedEio + "," + copyFromButtonID + "),^PRM(\"SYML2\"," + workspaceNumber + "," + newID + ")=K1");
                        newID++;
                        logger.log(Level.FINER, "Button wurde erfolgreich an Symbolleiste angehängt");
                    }
                }
            }
            // Auswahlen der Listen löschen
            buttonDualList.clearSelection();
            // Clears the queued list and the left list's selection, so the next Apply does not
            // copy the same buttons again.
            buttonDualList.getOriginalList().clearSelection();
            // Symbolleiste des aktuellen Arbeitsplatzes aktualisieren
            evaClient.getTerminalPanel().evabuttonset2();
        } catch (RemoteException | MumpsExecuteException | NumberFormatException e) {
            // An error stops the remaining targets. Buttons already copied stay on the server.
            logger.log(Level.WARNING, "Fehler beim Kopieren von Buttons", e);
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Kopieren fehlgeschlagen!", "Buttons konnten nicht gespeichert werden", "Fehler beim Kopieren von Buttons: " + e.getMessage());
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    /**
     * Bekommt ausgewählte Arbeitsplätze aus dem {@link WorkspaceChooserDialog}
     *
     * @param selectedValues - {@link ArrayList} von {@link Tuple} mit
     * ausgewählten Arbeitsplätzen
     */
    public void sendChoosenWorkspaces(ArrayList<Tuple<Integer, String>> selectedValues) {
        // Stores the list and sorts it in place by workstation number, then writes it into the
        // text field. Runs of consecutive numbers become "from-to" and gaps become ";". For 300,
        // 301, 302, 305 the text grows from "300" to "300-", 302 is kept as previous, and the gap
        // appends "302;305", giving "300-302;305".
        this.choosenWorkspaces = selectedValues;
        Collections.sort(selectedValues, new Comparator<Tuple<Integer, String>>() {
                                                                                         @Override
                                                                                         public int compare(Tuple<Integer, String> o1, Tuple<Integer, String> o2) {
                                                                                             return (o1.getX().compareTo(o2.getX()));
                                                                                         }
                                                                                     });
        String selectedWorkspaces = "";
        int previosWorkplace = 200;
        // True while a run has been opened with "-" and its last number is still pending. The
        // initial previosWorkplace is replaced by the first element.
        boolean skip = false;
        boolean first = true;
        for (Tuple<Integer, String> i : selectedValues) {
            if (first) {
                // Erfasse den ersten Arbeitsplatz
                selectedWorkspaces += String.valueOf(i.getX());
                previosWorkplace = i.getX();
                first = false;
            } else if (i.getX() - previosWorkplace > 1) {
                // A gap closes an open run by writing its last number before the separator.
                if (skip) {
                    selectedWorkspaces += previosWorkplace;
                }
                selectedWorkspaces += ";" + String.valueOf(i.getX());
                skip = false;
            } else if (!skip) {
                // The second number of a run writes only the dash. The run's end is written when
                // it closes.
                skip = true;
                selectedWorkspaces += "-";
            } else {
                // Further numbers inside a run only advance previosWorkplace.
                previosWorkplace = i.getX();
                continue;
            }
            previosWorkplace = i.getX();
        }
        // A run still open at the end is closed with the last number, so 300, 301 becomes
        // "300-301". An empty list leaves the field empty.
        if (skip) {
            // Prüfen ob der Bereich zu ende ist, Sonst den letzten hinzufügen
            selectedWorkspaces += String.valueOf(selectedValues.get(selectedValues.size() - 1).getX());
        }
        // Limits the field's maximum width to half the dialog's current width.
        choosenWorkspaceLabel.setMaximumSize(new Dimension(getWidth() / 2, 20));
        choosenWorkspaceLabel.setText(selectedWorkspaces);

    }

    /**
     * Prüft, ob ein Button schon existiert und gibt bei Bedarf die ID von dem
     * Button zurück
     * 
     * @param workspaceNumber Arbeitsplatznummer, auf welchem der Button
     *        untersucht wird
     * @param buttonName Buttonname, wird benötigt um die ID auf dem
     *        Zielarbeitsplatz zu suchen
     * @param iconPath Iconpfad, wird für Buttons benötigt, die nur als Icon
     *        angezeigt werden
     * @return -1, wenn der Button noch nicht existiert
     */
    private int checkIfButtonExists(String workspaceNumber, String buttonName, String iconPath) {
        // Reads the target's DEFAULT subtree three levels deep and scans its buttons in map order.
        // Buttons with VIEW=ICON match by ICON path, and all others by BEZ label; ICONTEXT buttons
        // also match by label, since only "ICON" sets showIcon here. Returns the first matching
        // ID, or -1 when nothing matches or the server call fails.
        try {
            Globals syml2 = connector.getGlobals(evaClient.getUCI(), "PRM", 3, new String[]{"SYML2", workspaceNumber, "DEFAULT"});
            for (Map.Entry<String, GlobalMap> entry1 : syml2.getGlobalMap().getGlobalMap().entrySet()) {
                int buttonID;
                try {
                    // IDs below 1 are only logged and still compared. Non-numeric keys are
                    // skipped.
                    buttonID = Integer.parseInt(entry1.getKey());
                    if (buttonID < 1) {
                        logger.log(Level.WARNING, "Ungültige Button-ID " + buttonID);
                    }
                } catch (NumberFormatException e) {
                    logger.log(Level.WARNING, "Fehler beim Parsen der Button-ID", e);
                    continue;
                }
                String bezeichnung = "";
                String icon = "";
                boolean showIcon = false;
                GlobalMap buttonMap = entry1.getValue();
                for (Map.Entry<String, GlobalMap> entry2 : buttonMap.getGlobalMap().entrySet()) {
                    GlobalMap value = entry2.getValue();
                    // Nodes without a value of their own are ignored.
                    if (value == null || value.getValue() == null) {
                        continue;
                    }
                    String key = entry2.getKey();
                    if (key.equals("BEZ")) {
                        bezeichnung = value.getValue().getValue();
                    } else if (key.equals("VIEW")) {
                        if (value.getValue().getValue().equals("ICON")) {
                            showIcon = true;
                        }
                    } else if (key.equals("ICON")) {
                        icon = value.getValue().getValue();
                    }
                }
                if (showIcon) {
                    // When iconPath is null the comparison is false, so no icon-only button
                    // matches.
                    if (icon.equals(iconPath)) {
                        return buttonID;
                    }
                } else {
                    if (bezeichnung.equals(buttonName)) {
                        return buttonID;
                    }
                }
            }
            return -1;
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Fehler bei der Datenbankverbindung", ex);
        }
        return -1;
    }
    
    /**
     * Liest die im Eingabefeld eingetragenen Arbeitsplätze und Bereiche aus
     * 
     * @return Liste der ausgewählten Arbeitsplatznummern
     */
    private ArrayList<Integer> deserializeChoosenWorkspaces() {
        // Relies on save() having checked the text with its regex, so each ;-piece is either one
        // three-digit number or a from-to range. Single numbers are added once. Range bounds may
        // come in either order, so "304 - 302" also yields 302, 303 and 304.
        String[] workspaces = choosenWorkspaceLabel.getText().split(";");
        ArrayList<Integer> choosenWorkspaces = new ArrayList<Integer>();
        for (String workspace : workspaces) {
            // A trimmed length of 3 marks a single number; any longer piece is handled as a range.
            if(workspace.trim().length() == 3) {
                if(!choosenWorkspaces.contains(Integer.valueOf(workspace.trim()))) {
                    choosenWorkspaces.add(Integer.valueOf(workspace.trim()));
                }
                continue;
            }
            // Bereich "von - bis", Leerzeichen um das "-" sind erlaubt
            int lowerBoundry = Integer.parseInt(workspace.trim().split("\\s*-\\s*")[0]) < Integer.parseInt(workspace.trim().split("\\s*-\\s*")[1]) ? Integer.parseInt(workspace.trim().split("\\s*-\\s*")[0]) : Integer.parseInt(workspace.trim().split("\\s*-\\s*")[1]);
            int upperBoundry = lowerBoundry == Integer.parseInt(workspace.trim().split("\\s*-\\s*")[0]) ? Integer.parseInt(workspace.trim().split("\\s*-\\s*")[1]) : Integer.parseInt(workspace.trim().split("\\s*-\\s*")[0]);
            // Range members are appended without the duplicate check used for single numbers.
            for(int i = lowerBoundry; i <= upperBoundry; i++) {
                choosenWorkspaces.add(i);
            }
        }
        return choosenWorkspaces;
    }

    /**
     * Eigenes Modell welches für das DualList Element verwendet wird
     */
    private class DualListModel extends AbstractDualListModel {

        /**
         * Buttons in ascending ID order, or null for the empty placeholder model.
         */
        private final AbstractButton[] buttonArray;

        /**
         * Erzeugt neues Modell indem die Buttons in ein Array gespeichert
         * werden um diese später einzeln auslesen zu können
         *
         * @param buttonMap - TreeMap mit allen Buttons die Angezeigt werden
         * sollen
         */
        public DualListModel(TreeMap<Integer, AbstractButton> buttonMap) {
            // Iterating the TreeMap copies the buttons in ascending key order, so list index i
            // holds the i-th smallest ID.
            if (buttonMap != null) {
                buttonArray = new AbstractButton[buttonMap.size()];
                int i = 0;
                for (Map.Entry<Integer, AbstractButton> e : buttonMap.entrySet()) {
                    buttonArray[i++] = e.getValue();
                }

            } else {
                buttonArray = null;
            }
        }

        @Override
        public int getSize() {
            return buttonArray == null ? 0 : buttonArray.length;
        }

        @Override
        public Object getElementAt(int index) {
            // Indexes past the end yield null instead of an exception.
            if (buttonArray == null || index > buttonArray.length - 1) {
                return null;
            }
            return buttonArray[index];
        }
    }

    /**
     * SwingWorker zum asynchronen Erstellen der Symbolleistenbuttons aus den
     * DB-Einträgen
     */
    private class GetButtonsThread extends SwingWorker<TreeMap<Integer, AbstractButton>, Void> {

        /**
         * Icon path per button ID, filled while loading and read by save() through getIconPath.
         * The value is null when a button has no ICON node.
         */
        private final Map<Integer, String> iconPathMap = new HashMap<Integer, String>();
        private final String eio;

        public GetButtonsThread(String eio) {
            this.eio = eio;
        }

        /**
         * Builds one Swing button per numeric ID under the source's DEFAULT node from its label,
         * colours, flags, view mode, icon and tooltip. Returns the buttons keyed and sorted by ID.
         * A source change during the 200 ms pause cancels this worker before any server call.
         * isCancelled is checked per button and per attribute, so a replaced worker stops early.
         */
        @Override
        protected TreeMap<Integer, AbstractButton> doInBackground() throws Exception {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                // An interrupt during the pause is treated as cancellation.
                cancel(true);
                return null;
            }
            TreeMap<Integer, AbstractButton> buttons = new TreeMap<>();
            Globals syml2 = connector.getGlobals(evaClient.getUCI(), "PRM", 3, new String[]{"SYML2", eio, "DEFAULT"});
            for (Map.Entry<String, GlobalMap> entry1 : syml2.getGlobalMap().getGlobalMap().entrySet()) {
                if (isCancelled()) {
                    return null;
                }
                int buttonID;
                try {
                    buttonID = Integer.parseInt(entry1.getKey());
                    if (buttonID < 1) {
                        logger.log(Level.WARNING, "Ungültige Button-ID " + buttonID);
                    }
                } catch (NumberFormatException e) {
                    logger.log(Level.WARNING, "Fehler beim Parsen der Button-ID", e);
                    continue;
                }
                String bezeichnung = "";
                String unescapedBefehl = null;
                Color fgColor = null;
                Color bgColor = null;
                boolean evaBefehl = false;
                boolean menuButton = false;
                String icon = null;
                boolean showIcon = false;
                boolean showText = true;
                String toolTipText = null;
                GlobalMap buttonMap = entry1.getValue();
                for (Map.Entry<String, GlobalMap> entry2 : buttonMap.getGlobalMap().entrySet()) {
                    if (isCancelled()) {
                        return null;
                    }
                    GlobalMap value = entry2.getValue();
                    if (value == null || value.getValue() == null) {
                        continue;
                    }
                    String key = entry2.getKey();
                    if (key.equals("BEZ")) {
                        bezeichnung = value.getValue().getValue();
                    } else if (key.equals("FGCOLOR")) {
                        try {
                            // FGCOLOR and BGCOLOR hold a decimal RGB integer. An unparsable value
                            // is logged and the colour stays null.
                            fgColor = new Color(Integer.parseInt(value.getValue().getValue()));
                        } catch (NumberFormatException e) {
                            logger.log(Level.WARNING, "Fehler beim Parsen der FGColor von Button ID " + buttonID, e);
                        }
                    } else if (key.equals("BGCOLOR")) {
                        try {
                            bgColor = new Color(Integer.parseInt(value.getValue().getValue()));
                        } catch (NumberFormatException e) {
                            logger.log(Level.WARNING, "Fehler beim Parsen der BGColor von Button ID " + buttonID, e);
                        }
                    } else if (key.equals("EVAB")) {
                        // Flags become true only for the exact value "X".
                        if (value.getValue().getValue().equals("X")) {
                            evaBefehl = true;
                        }
                    } else if (key.equals("MENUBUTTON")) {
                        if (value.getValue().getValue().equals("X")) {
                            menuButton = true;
                        }
                    } else if (key.equals("VIEW")) {
                        // ICON shows only the icon and ICONTEXT shows both; any other value keeps
                        // text only.
                        if (value.getValue().getValue().equals("ICON")) {
                            showIcon = true;
                            showText = false;
                        } else if (value.getValue().getValue().equals("ICONTEXT")) {
                            showIcon = true;
                            showText = true;
                        }
                    } else if (key.equals("ICON")) {
                        icon = value.getValue().getValue();
                    } else if (key.equals("TOOLTIP")) {
                        toolTipText = value.getValue().getValue();
                    }

                }
                // Wenn nur Bild angezeigt wird, den Text in toolTipText schreiben,
                // damit er beim Überfahren der Maus angezeigt wird
                if (toolTipText == null && showIcon && !showText && !bezeichnung.isEmpty()) {
                    toolTipText = bezeichnung;
                }
                // Stored under the same ID as the button, so save() can look the path up for a
                // queued button.
                iconPathMap.put(buttonID, icon);
                // Passes null as the command, since unescapedBefehl is never assigned while
                // loading.
                AbstractButton button = evaClient.getTerminalPanel().createSymbolleistenButton(buttonID, 0, bezeichnung, fgColor, bgColor, unescapedBefehl, evaBefehl, menuButton, icon, showIcon, showText, true, toolTipText);
                // Button in TreeMap einfügen
                buttons.put(buttonID, button);
            }
            if (isCancelled()) {
                return null;
            }
            return buttons;
        }

        /**
         * Runs on the event thread after success, failure or cancellation. get() returns the map
         * or throws, and after any exception the list gets an empty model. Each new model gets its
         * own selection listener that ties the Apply button to the queued list. The left title
         * then names the loaded workstation.
         */
        @Override
        protected void done() {
            TreeMap<Integer, AbstractButton> buttons = null;
            try {
                buttons = get();
            } catch (InterruptedException | CancellationException | ExecutionException e) {
                logger.log(Level.WARNING, "Laden der Buttonliste fehlgeschlagen", e);
            }
            // Buttons in Modell speichern
            buttonDualList.setModel(new DualListModel(buttons));
            // ListSelectionListener um die Buttons auszulesen, welche kopiert werden sollen 
            buttonDualList.getModel().addListSelectionListener((ListSelectionEvent jspin) -> {
                // Kopieren Button aktivieren, wenn zu kopierende Buttons ausgewählt wurden
                applyButton.setEnabled(buttonDualList.getSelectedIndices().length > 0);
            });
            // Überschriften der Listen erstellen
            buttonDualList.getOriginalListPane().setBorder(new JideTitledBorder(titleBorder, "Buttons von Arbeitsplatz " + eio + ":"));
        }

        /**
         * Returns null for IDs this worker did not load, including the -1 of unrecognised entries.
         */
        public String getIconPath(int key) {
            return iconPathMap.get(key);
        }
    }
}
