/*
 * Loads the ePA presets stored for one letter template, shows them in a modal dialog and writes
 * changed values back to the database. showDialog calls loadParams, which reads the template's EPA
 * subtree into vorlageEpaGlobalsIn, deep-copies it to vorlageEpaGlobalsOut, and fills the controls
 * from the input tree and from the Mapping code lists. OK, Cancel, Escape and the window close
 * button all route into saveParams. saveParams copies the control states into the output tree,
 * asks about code mismatches and unsaved changes, and stores the tree through the connector. The
 * ePA checkbox enables or disables every other control. Selecting a document kind pre-fills the
 * class and type boxes, while a conflicting class or type choice resets the kind box.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.combobox.CheckBoxListChooserPanel;
import com.jidesoft.combobox.CheckBoxListExComboBox;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.MultiSelectListChooserPanel;
import com.jidesoft.combobox.SortableComboBoxModel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.ComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.ComboBoxSearchable;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.KDLCode;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.MappingCode;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog zum Hinterlegen von Voreinstellungen für ePA-Dokumente
 *
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class BriefvorlageEpaVoreinstellungenDialog extends JDialog {

    // Window title, built from the UCI in initComponents and applied in showDialog.
    private String dialogTitle;
    // HTML banner text, set per template in showDialog and reused as the heading of the
    // confirmation dialogs; it is still null when the banner label is created.
    private String title;
    // Shown under the title in the banner and passed as subtitle to every message dialog this
    // class opens.
    private final String subTitle = "Voreinstellungen für die ePA";

    // Shared by all instances and loaded once; the banner shows it on the left and balances it
    // with a 48x48 spacer on the right.
    final private static ImageIcon configureIcon = Icons.getImageIcon("48", "actions", "configure");

    // All four are taken from the client in the constructor; uci is passed to every connector call
    // and also goes into the window title.
    final private EVAClientInterface evaClient;
    final private EVAConnector evaConnector;
    final private Logger logger;
    final private String uci;

    // Plain variant of the JIDE banner title font. It is applied to the banner labels, every
    // control of the content panel and the auto-title popup list, and the author renderer derives
    // its padding from its height.
    final private Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
    // Display name of the template, read in loadParams; showDialog only opens the dialog when both
    // this and the input tree are non-null.
    private String vorlagenBezeichnung;

    private JLabel titleLabel;
    private JCheckBox epaCheckBox;
    private JCheckBox isUploadIntendedPracticeCheckBox;
    private JCheckBox isAutoGenerateTitleCheckBox;
    private JRadioButton isGenomeTestYesRadioButton;
    private JRadioButton isGenomeTestNoRadioButton;
    private JRadioButton isGenomeTestPendingRadioButton;
    private JRadioButton isStigmatizingYesRadioButton;
    private JRadioButton isStigmatizingNoRadioButton;
    private JRadioButton isStigmatizingPendingRadioButton;
    private ListExComboBox authorComboBox;
    private ListExComboBox kdlCodeComboBox;
    private ListExComboBox classCodeComboBox;
    private ListExComboBox typeCodeComboBox;
    private ListExComboBox formatCodeComboBox;
    private ListExComboBox languageCodeComboBox;
    private CheckBoxListExComboBox autoGenerateTitleComboBox;
    // The popup list of the auto-title box shows this model, not the box's own combo model, so
    // drag-and-drop reordering changes only this list; saveParams takes both the order and the
    // names from it.
    private DefaultListModel autoGenerateTitleComboBoxListModel;

    private JButton okButton;
    private JButton cancelButton;
    private Action okAction;
    private Action cancelAction;

    // Presets as read from the database. The tree is left untouched so that saveParams can detect
    // edits by comparing its string form with the output tree.
    private Globals vorlageEpaGlobalsIn;
    // Deep copy of the input tree; saveParams overwrites it node by node and hands it to
    // setGlobals.
    private Globals vorlageEpaGlobalsOut;

    // Components are built once here, while data is loaded by each showDialog call.
    public BriefvorlageEpaVoreinstellungenDialog(final EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        evaConnector = evaClient.getEVAConnector();
        logger = evaClient.getLogger();
        uci = evaClient.getUCI();

        initComponents();
    }

    // Shows a wait cursor on parent while loading. A failed load leads to an error message instead
    // of opening the dialog.
    public void showDialog(final Component parent, final String vorlagenOrdner, final String vorlagenDatei) {
        if (parent != null) {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
            loadParams(vorlagenOrdner, vorlagenDatei);
        } catch (RemoteException | MumpsExecuteException ex) {
            // Clearing the tree routes any failure into the error branch below, even when the
            // failure happened after the tree had already been read.
            vorlageEpaGlobalsIn = null;
            logger.log(Level.WARNING, "Fehler beim Laden der ePA-Briefvorlagenparameter", ex);
        } finally {
            if (parent != null) {
                parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        // A template name that getValue returned as null also leads to the error message, not only
        // a failed load.
        if (vorlagenBezeichnung != null && vorlageEpaGlobalsIn != null) {
            setTitle(dialogTitle);
            title = "<html>Vorlage <b>" + vorlagenBezeichnung + "</b></html>";
            titleLabel.setText(title);
            pack();
            setLocationRelativeTo(parent != null ? parent : evaClient.getMainPanel());
            // While the ePA box is off, every other control is disabled, so focus can only
            // usefully go to the ePA box; otherwise it goes to the first option below it.
            if (!epaCheckBox.isSelected()) {
                epaCheckBox.requestFocusInWindow();
            } else {
                isUploadIntendedPracticeCheckBox.requestFocusInWindow();
            }
            // The dialog is modal, so this call blocks until saveParams hides the window.
            setVisible(true);
        } else {
            OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2,
                    dialogTitle, subTitle, "<html>Der Einstellungsdialog konnte nicht aufgerufen werden:<br>Fehler beim Laden der Voreinstellungen aus der Datenbank</html>.");
        }
    }

    // Throws MumpsExecuteException when the Mapping code lists cannot be initialised or when the
    // author list command returns a blank ID; RemoteException comes from the connector calls.
    private void loadParams(final String vorlagenOrdner, final String vorlagenDatei) throws RemoteException, MumpsExecuteException {
        if (!Mapping.initialize(evaConnector, uci)) {
            throw new MumpsExecuteException("Fehler beim Laden der ePA-Metadaten aus der Datenbank");
        }

        // Reads the template name from the template's own node; the EPA presets are read from the
        // same subscripts extended by EPA.
        vorlagenBezeichnung = evaConnector.getValue(uci, "^PRM(\"\"VORLAGEN\"\",\"\"" + vorlagenOrdner + "\"\",\"\"" + vorlagenDatei + "\"\")", true);
        vorlageEpaGlobalsIn = evaConnector.getGlobals(uci, "PRM", 3, new String[]{"VORLAGEN", vorlagenOrdner, vorlagenDatei, "EPA"});
        // The copy lets the dialog edit the output tree while the input tree keeps the stored
        // state for change detection.
        vorlageEpaGlobalsOut = vorlageEpaGlobalsIn.getDeepCopy();

        // The subtree's own value is the ePA flag. A missing value counts as false, and
        // Boolean.parseBoolean accepts only a case-insensitive true.
        epaCheckBox.setSelected(Boolean.parseBoolean(vorlageEpaGlobalsIn.getGlobalMap().getValue() != null ? vorlageEpaGlobalsIn.getGlobalMap().getValue().getValue() : "false"));

        // A missing node counts as no; only the exact string yes checks the box.
        String isUploadIntendedPractice = Optional.ofNullable(vorlageEpaGlobalsIn.getValueFromSubindizes("isUploadIntendedPractice")).orElse("no");
        isUploadIntendedPracticeCheckBox.setSelected(Objects.equals(isUploadIntendedPractice, "yes"));

        String genomeTestValue = vorlageEpaGlobalsIn.getValueFromSubindizes("isGenomeTest");
        // A missing node leaves the radio group as it is. Any value other than yes or no,
        // including an empty string, selects the pending button.
        if (genomeTestValue != null) {
            switch (genomeTestValue) {
                case "yes":
                    isGenomeTestYesRadioButton.setSelected(true);
                    break;
                case "no":
                    isGenomeTestNoRadioButton.setSelected(true);
                    break;
                default:
                    isGenomeTestPendingRadioButton.setSelected(true);
                    break;
            }
        }

        // Same mapping as for the genome status: yes, no, anything else pending, and null leaves
        // the group untouched.
        String stigmatizingValue = vorlageEpaGlobalsIn.getValueFromSubindizes("isStigmatizing");
        if (stigmatizingValue != null) {
            switch (stigmatizingValue) {
                case "yes":
                    isStigmatizingYesRadioButton.setSelected(true);
                    break;
                case "no":
                    isStigmatizingNoRadioButton.setSelected(true);
                    break;
                default:
                    isStigmatizingPendingRadioButton.setSelected(true);
                    break;
            }
        }

        // The command prints the ID of a K200 node holding the author list; a blank answer is
        // treated as failure.
        final String cmd = "W $$getAuthorList^YEXTPR02()";
        final String globalID = evaClient.getEVAConnector().executeCommand(uci, cmd);
        if (globalID.isBlank()) {
            throw new MumpsExecuteException("Fehler beim Laden der Dokukürzelliste aus der Datenbank (" + cmd + ")");
        }
        final Globals globals = evaClient.getEVAConnector().getGlobals(uci, "K200", 1, new String[]{globalID});
        // The node is deleted right after it is read, so afterwards the list exists only in the
        // fetched Globals object.
        evaConnector.killGlobal(uci, "^K200", new String[]{globalID});
        // Keys are the author codes, and each entry's own value holds the name; entries without a
        // value or without a name are skipped.
        final Set<Map.Entry<String, GlobalMap>> entrySet = globals.getGlobalMap().getGlobalMap().entrySet();
        final List<String> valueList = new ArrayList<>(entrySet.size());
        // To match the list keys, the stored code is prefixed with a caret unless it starts with a
        // question mark. For example, ABC becomes ^ABC, while a missing value becomes ?select
        // without prefix. saveParams removes the caret again before writing.
        String currentAuthor = Optional.ofNullable(vorlageEpaGlobalsIn.getValueFromSubindizes("author")).orElse("?select");
        currentAuthor = (!currentAuthor.startsWith("?") ? "^" : "") + currentAuthor;
        String selectedItem = null;
        for (final Map.Entry<String, GlobalMap> entry : entrySet) {
            if (entry.getValue().getValue() != null) {
                String name = entry.getValue().getValue().getValue();
                if (name != null) {
                    // Names are cut to 30 characters plus an ellipsis, so a 35-character name
                    // becomes 31 characters long; the closed box shortens it further in the
                    // renderer.
                    if (name.length() > 30) {
                        name = name.substring(0, 30).concat("\u2026");
                    }
                    final String dokukuerzel = entry.getKey();
                    // Eintrag besteht aus Dokukürzel und Name, getrennt durch \u001F
                    final String item = dokukuerzel + '\u001F' + name;
                    valueList.add(item);
                    // Only the first entry whose key equals the stored code is preselected; with
                    // no match, selectedItem stays null and the box starts without selection.
                    if (selectedItem == null && Objects.equals(dokukuerzel, currentAuthor)) {
                        selectedItem = item;
                    }
                }
            }
        }

        final DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>();
        comboBoxModel.addAll(valueList);
        authorComboBox.setEditable(false);
        // The searchable converts these string items with toString, so typed text is matched
        // against the whole item, code part included.
        installComboBoxSearchable(authorComboBox);
        authorComboBox.setModel(comboBoxModel);
        authorComboBox.setSelectedItem(selectedItem);
        // Renders the code/name items in three ways. The closed box shows the code without its
        // first character and the name in parentheses. The popup shows the code in bold above the
        // stored name. Entries whose code starts with a question mark show only the name.
        authorComboBox.setRenderer(new CommonExComboBoxRenderer() {

            // Half a line height of the dialog font, used as vertical padding for the
            // question-mark entries in the popup.
            int borderHeight = BriefvorlageEpaVoreinstellungenDialog.this.getContentPane().getFontMetrics(BriefvorlageEpaVoreinstellungenDialog.this.font).getHeight() / 2;
            Border focusBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true);
            Border popupBorder = BorderFactory.createEmptyBorder(borderHeight, 4, borderHeight, 4);

            // Reused for every cell; each render clears it with setLength(0) before appending.
            StringBuilder textBuilder = new StringBuilder(100);

            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof String) {
                    // Every item was built with the separator in loadParams, so the limit-2 split
                    // yields exactly code and name; a name that itself contains the separator
                    // stays whole.
                    final String[] values = ((String) value).split("\u001F", 2);
                    final String dokukuerzel = values[0];
                    String name = values[1];
                    if (name.isEmpty()) {
                        name = "-";
                    }
                    // Index below zero means the closed box itself. It mirrors focus with a light
                    // grey line border and follows the box's enabled state, so it greys out while
                    // the ePA box is off.
                    if (index < 0) {
                        if (dokukuerzel.startsWith("?")) {
                            setText(name);
                        } else {
                            textBuilder.setLength(0);
                            // Example: ^ABC with the name Labor renders as ABC (Labor); the
                            // substring drops the caret, and names longer than 26 characters are
                            // cut with an ellipsis.
                            textBuilder.append("<html>").append(dokukuerzel.substring(1)).append("&ensp;(");
                            textBuilder.append(name.length() > 26 ? name.substring(0, 26).concat("\u2026") : name).append(")</html>");
                            setText(textBuilder.toString());
                        }
                        if (authorComboBox.isFocusOwner()) {
                            setBorder(focusBorder);
                        } else {
                            setBorder(noFocusBorder);
                        }
                        setEnabled(authorComboBox.isEnabled());
                    } else if (dokukuerzel.startsWith("?")) {
                        setText(name);
                        setBorder(popupBorder);
                    } else {
                        textBuilder.setLength(0);
                        textBuilder.append("<html><b>").append(dokukuerzel.substring(1)).append("</b><br>");
                        textBuilder.append(name).append("</html>");
                        setText(textBuilder.toString());
                    }
                }
                return this;
            }
        });

        // The node's own value is the checkbox state. Each child holds a title part with a name
        // and an isEnabled flag. A template without the node yet has no parts.
        isAutoGenerateTitleCheckBox.setSelected(Boolean.parseBoolean(vorlageEpaGlobalsIn.getValueFromSubindizes("isAutoGenerateTitle")));
        // A missing isAutoGenerateTitle node is replaced by an empty GlobalMap, so the loop below
        // simply sees no entries.
        final Set<Map.Entry<String, GlobalMap>> autoGenerateTitleEntrySet = Optional.ofNullable(vorlageEpaGlobalsIn.getGlobalMap().get("isAutoGenerateTitle")).orElseGet(GlobalMap::new).getGlobalMap().entrySet();
        final List<String> allElements = new ArrayList<>(autoGenerateTitleEntrySet.size());
        final List<String> selectedElements = new ArrayList<>(autoGenerateTitleEntrySet.size());
        for (final Map.Entry<String, GlobalMap> entry : autoGenerateTitleEntrySet) {
            // Child keys are read in map order. Parts with a blank or missing name are dropped,
            // and only parts whose isEnabled parses as true are preselected.
            final String name = vorlageEpaGlobalsIn.getValueFromSubindizes("isAutoGenerateTitle", entry.getKey(), "name");
            if (name != null && !name.isBlank()) {
                allElements.add(name);
                if (Boolean.parseBoolean(vorlageEpaGlobalsIn.getValueFromSubindizes("isAutoGenerateTitle", entry.getKey(), "isEnabled"))) {
                    selectedElements.add(name);
                }
            }
        }
        // The list model feeds the popup list through setupList, and the combo model below feeds
        // the box itself; both start with the same names.
        autoGenerateTitleComboBoxListModel = new DefaultListModel<>();
        autoGenerateTitleComboBoxListModel.addAll(allElements);
        final DefaultComboBoxModel<String> autoGenerateTitleModel = new DefaultComboBoxModel<>();
        autoGenerateTitleModel.addAll(allElements);
        autoGenerateTitleComboBox.setModel(autoGenerateTitleModel);
        autoGenerateTitleComboBox.setSelectedObjects(selectedElements.toArray());
        // The prototype sizes the box for all names joined by commas: parts Datum and Autor give
        // the list string [Datum, Autor], which becomes the prototype Datum, Autor.
        autoGenerateTitleComboBox.setPrototypeDisplayValue(allElements.toString().replace("[", "").replace("]", ""));

        // The class and type lists are kept in locals because the kind listener below searches
        // them for the linked codes.
        final List<MappingCode> kdlCodes = new ArrayList<>(Mapping.getKDLCodes());

        final List<MappingCode> classCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.CLASS_CODE);
        final List<MappingCode> typeCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.TYPE_CODE);

        // Each box is preselected by its stored code: kdlCode uses a fixed subscript, and the
        // other four use the index name of their ePA property.
        initMappingCodeComboBox(kdlCodeComboBox, kdlCodes, vorlageEpaGlobalsIn.getValueFromSubindizes("kdlCode"));
        initMappingCodeComboBox(classCodeComboBox, classCodes, vorlageEpaGlobalsIn.getValueFromSubindizes(Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()));
        initMappingCodeComboBox(typeCodeComboBox, typeCodes, vorlageEpaGlobalsIn.getValueFromSubindizes(Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()));
        initMappingCodeComboBox(formatCodeComboBox, Mapping.getMappingCodes(Mapping.EPADocumentProperty.FORMAT_CODE), vorlageEpaGlobalsIn.getValueFromSubindizes(Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()));
        initMappingCodeComboBox(languageCodeComboBox, Mapping.getMappingCodes(Mapping.EPADocumentProperty.LANGUAGE_CODE), vorlageEpaGlobalsIn.getValueFromSubindizes(Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()));

        // Listeners are added only after the initial preselection, so loading stored values does
        // not trigger the automatic adjustments. Choosing a document kind selects its linked class
        // and type codes when they are set, not deprecated and found in the displayed lists.
        kdlCodeComboBox.addItemListener((final ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                final Object itemValue = e.getItem();
                if (itemValue instanceof KDLCode) {
                    KDLCode kdlCode = (KDLCode) itemValue;
                    if (kdlCode.getClassCode() != null && kdlCode.getClassCode().getCode() != null && !kdlCode.getClassCode().isDeprecated()) {
                        for (MappingCode mappingCode : classCodes) {
                            if (Objects.equals(mappingCode.getCode(), kdlCode.getClassCode().getCode())) {
                                // This fires the class listener, which finds the codes equal and
                                // therefore leaves the kind selection in place.
                                classCodeComboBox.setSelectedItem(mappingCode);
                                break;
                            }
                        }
                    }
                    if (kdlCode.getTypeCode() != null && kdlCode.getTypeCode().getCode() != null && !kdlCode.getTypeCode().isDeprecated()) {
                        for (MappingCode mappingCode : typeCodes) {
                            if (Objects.equals(mappingCode.getCode(), kdlCode.getTypeCode().getCode())) {
                                typeCodeComboBox.setSelectedItem(mappingCode);
                                break;
                            }
                        }
                    }
                }
            }
        });

        // Clearing the class, or picking one that differs from the class linked to the selected
        // kind, resets the kind box to its first entry. A kind without a linked class is left
        // alone.
        classCodeComboBox.addItemListener((final ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (e.getItem() == null || String.valueOf(e.getItem()).isBlank()) {
                    kdlCodeComboBox.setSelectedIndex(0);
                } else {
                    final Object classItemValue = e.getItem();
                    if (!(classItemValue instanceof MappingCode)) {
                        return;
                    }
                    final MappingCode mappingCode = (MappingCode) classItemValue;
                    final Object selectedKdlItem = kdlCodeComboBox.getSelectedItem();
                    if (selectedKdlItem instanceof KDLCode) {
                        final KDLCode kdlCode = (KDLCode) selectedKdlItem;
                        if (kdlCode.getClassCode() != null && !Objects.equals(mappingCode.getCode(), kdlCode.getClassCode().getCode())) {
                            kdlCodeComboBox.setSelectedIndex(0);
                        }
                    }
                }
            }
        });

        // Same rule as the class listener, applied to the type code.
        typeCodeComboBox.addItemListener((final ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (e.getItem() == null || String.valueOf(e.getItem()).isBlank()) {
                    kdlCodeComboBox.setSelectedIndex(0);
                } else {
                    final Object typeItemValue = e.getItem();
                    if (!(typeItemValue instanceof MappingCode)) {
                        return;
                    }
                    final MappingCode mappingCode = (MappingCode) typeItemValue;
                    final Object selectedKdlItem = kdlCodeComboBox.getSelectedItem();
                    if (selectedKdlItem instanceof KDLCode) {
                        final KDLCode kdlCode = (KDLCode) selectedKdlItem;
                        if (kdlCode.getTypeCode() != null && !Objects.equals(mappingCode.getCode(), kdlCode.getTypeCode().getCode())) {
                            kdlCodeComboBox.setSelectedIndex(0);
                        }
                    }
                }
            }
        });

        // Five mapping boxes plus the author and auto-title boxes make up the seven entries the
        // list is sized for.
        final List<JComboBox> mappingComboBoxes = Arrays.asList(kdlCodeComboBox, classCodeComboBox, typeCodeComboBox, formatCodeComboBox, languageCodeComboBox);
        final List<JComboBox> allComboBoxes = new ArrayList<>(7);
        allComboBoxes.addAll(Arrays.asList(authorComboBox, autoGenerateTitleComboBox));
        allComboBoxes.addAll(mappingComboBoxes);

        // All seven boxes get the same minimum size: the widest preferred width among them and the
        // auto-title box's preferred height. For example, widths 180, 240 and 210 give 240 for
        // each.
        int minimumWidth = autoGenerateTitleComboBox.getPreferredSize().width;
        for (JComboBox comboBox : allComboBoxes) {
            if (comboBox.getPreferredSize().width > minimumWidth) {
                minimumWidth = comboBox.getPreferredSize().width;
            }
        }
        final Dimension minimumSize = new Dimension(minimumWidth, autoGenerateTitleComboBox.getPreferredSize().height);
        allComboBoxes.forEach((comboBox) -> {
            comboBox.setMinimumSize(minimumSize);
        });

        // On each selection, a mapping box sets its tooltip to the selected code's description,
        // and it also gets the display-name renderer, whose tooltip width is taken from the box's
        // preferred width at this point.
        mappingComboBoxes.forEach((comboBox) -> {
            comboBox.addItemListener((final ItemEvent e) -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setMappingComboBoxToolTipText(comboBox);
                }
            });
            setMappingCodeComboBoxRenderer(comboBox);
        });
    }

    // Writes all control states into the output tree, then decides whether to close. The cancel
    // flag only changes one argument of the save prompt. The method returns early and leaves the
    // dialog open when a prompt answer is 0, when a mismatch correction was applied, or when
    // storing fails; only the other paths reach setVisible(false).
    private void saveParams(final boolean cancel) {
        // addGlobal without subscripts addresses the subtree's own value, which is the ePA flag
        // that loadParams reads back.
        vorlageEpaGlobalsOut.addGlobal().setValue(String.valueOf(epaCheckBox.isSelected()));

        // An unchecked box is written as pending; loadParams treats anything but yes as unchecked,
        // so the box comes back unchecked.
        vorlageEpaGlobalsOut.addGlobal("isUploadIntendedPractice").setValue(isUploadIntendedPracticeCheckBox.isSelected() ? "yes" : "pending");

        // With no radio button selected, no node is written, and the value copied from the input
        // tree stays.
        if (isGenomeTestYesRadioButton.isSelected()) {
            vorlageEpaGlobalsOut.addGlobal("isGenomeTest").setValue("yes");
        } else if (isGenomeTestNoRadioButton.isSelected()) {
            vorlageEpaGlobalsOut.addGlobal("isGenomeTest").setValue("no");
        } else if (isGenomeTestPendingRadioButton.isSelected()) {
            vorlageEpaGlobalsOut.addGlobal("isGenomeTest").setValue("pending");
        }

        if (isStigmatizingYesRadioButton.isSelected()) {
            vorlageEpaGlobalsOut.addGlobal("isStigmatizing").setValue("yes");
        } else if (isStigmatizingNoRadioButton.isSelected()) {
            vorlageEpaGlobalsOut.addGlobal("isStigmatizing").setValue("no");
        } else if (isStigmatizingPendingRadioButton.isSelected()) {
            vorlageEpaGlobalsOut.addGlobal("isStigmatizing").setValue("pending");
        }

        vorlageEpaGlobalsOut.addGlobal("isAutoGenerateTitle").setValue(String.valueOf(isAutoGenerateTitleCheckBox.isSelected()));
        // Each part is written under its position in the drag-ordered list model, so moving a part
        // renumbers the children. Example: list Autor, Datum with only Datum checked gives 0 as
        // Autor/false and 1 as Datum/true.
        final List<Object> selectedKeys = Arrays.asList(autoGenerateTitleComboBox.getSelectedObjects());
        for (int i = 0; i < autoGenerateTitleComboBoxListModel.getSize(); i++) {
            final Object key = autoGenerateTitleComboBoxListModel.get(i);
            vorlageEpaGlobalsOut.addGlobal("isAutoGenerateTitle", String.valueOf(i), "isEnabled").setValue(Boolean.toString(selectedKeys.contains(key)));
            vorlageEpaGlobalsOut.addGlobal("isAutoGenerateTitle", String.valueOf(i), "name").setValue(String.valueOf(key));
        }

        // The code is the part before the separator with its leading caret removed, so ^ABC plus a
        // name gives ABC. ?select is written as it is, a lone caret is kept, and no selection
        // writes an empty string.
        String author = "";
        if (authorComboBox.getSelectedItem() != null) {
            author = String.valueOf(authorComboBox.getSelectedItem()).split("\u001F", 2)[0];
            if (author.startsWith("^") && author.length() > 1) {
                author = author.substring(1);
            }
        }
        vorlageEpaGlobalsOut.addGlobal("author").setValue(author);

        // kdlCode stays null unless a KDL entry with a code is selected, and the class and type
        // checks below only run against a non-null kind.
        KDLCode kdlCode = null;
        String kdlCodeCode = "";
        if (kdlCodeComboBox.getSelectedItem() instanceof KDLCode) {
            final KDLCode kdlCodeItem = (KDLCode) kdlCodeComboBox.getSelectedItem();
            if (kdlCodeItem.getCode() != null) {
                kdlCode = kdlCodeItem;
                kdlCodeCode = kdlCode.getCode();
            }
        }
        vorlageEpaGlobalsOut.addGlobal("kdlCode").setValue(kdlCodeCode);

        String classCodeCode = "";
        if (classCodeComboBox.getSelectedItem() instanceof MappingCode) {
            final MappingCode classCodeItem = (MappingCode) classCodeComboBox.getSelectedItem();
            if (classCodeItem.getCode() != null) {
                classCodeCode = classCodeItem.getCode();
                // A class that differs from the class linked to the kind prompts the user. Answer
                // 0 aborts and keeps the dialog open. Answer 2 selects the linked class and
                // returns, so the user sees the correction before confirming again. Any other
                // answer keeps the chosen class.
                if (kdlCode != null && kdlCode.getClassCode() != null && !Objects.equals(kdlCode.getClassCode().getCode(), classCodeCode)) {
                    final String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, title, subTitle,
                            "<html> <p width=\"" + (getWidth() / 2) + "\">Die vorausgewählte Dokumentenklasse <b>" + classCodeItem.getDisplayName()
                            + "</b> entspricht nicht der bei der vorausgewählten Dokumentenart <b>" + kdlCode.getDisplayName()
                            + "</b> hinterlegten Dokumentenklasse <b>" + kdlCode.getClassCode().getDisplayName() + "</b>.<br><br>"
                            + "Soll die vorausgewählte Dokumentenklasse auf die hinterlegte Dokumentenklasse korrigiert werden?</html>",
                            "2", true, null);
                    if (Objects.equals(answer, "0")) {
                        return;
                    } else if (Objects.equals(answer, "2")) {
                        // The class listener fires here and keeps the kind because the codes now
                        // agree; nothing is saved until OK is pressed again.
                        classCodeComboBox.setSelectedItem(kdlCode.getClassCode());
                        return;
                    }
                }
            }
        }
        vorlageEpaGlobalsOut.addGlobal(Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()).setValue(classCodeCode);

        String typeCodeCode = "";
        if (typeCodeComboBox.getSelectedItem() instanceof MappingCode) {
            final MappingCode typeCodeItem = (MappingCode) typeCodeComboBox.getSelectedItem();
            if (typeCodeItem.getCode() != null) {
                typeCodeCode = typeCodeItem.getCode();
                // Same prompt and answer handling as for the class, applied to the type code.
                if (kdlCode != null && kdlCode.getTypeCode() != null && !Objects.equals(kdlCode.getTypeCode().getCode(), typeCodeCode)) {
                    final String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, title, subTitle,
                            "<html> <p width=\"" + (getWidth() / 2) + "\">Der vorausgewählte Dokumententyp <b>" + typeCodeItem.getDisplayName()
                            + "</b> entspricht nicht dem bei der vorausgewählten Dokumentenart <b>" + kdlCode.getDisplayName()
                            + "</b> hinterlegten Dokumententyp <b>" + kdlCode.getTypeCode().getDisplayName() + "</b>.<br><br>"
                            + "Soll der vorausgewählte Dokumententyp auf den hinterlegten Dokumententyp korrigiert werden?</html>",
                            "2", true, null);
                    if (Objects.equals(answer, "0")) {
                        return;
                    } else if (Objects.equals(answer, "2")) {
                        typeCodeComboBox.setSelectedItem(kdlCode.getTypeCode());
                        return;
                    }
                }
            }
        }
        vorlageEpaGlobalsOut.addGlobal(Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()).setValue(typeCodeCode);

        String formatCode = "";
        // Format and language need no cross-check; the blank entry or any other non-code selection
        // writes an empty string.
        if (formatCodeComboBox.getSelectedItem() instanceof MappingCode) {
            final MappingCode formatCodeItem = (MappingCode) formatCodeComboBox.getSelectedItem();
            formatCode = formatCodeItem.getCode();
        }
        vorlageEpaGlobalsOut.addGlobal(Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()).setValue(formatCode);

        String languageCode = "";
        if (languageCodeComboBox.getSelectedItem() instanceof MappingCode) {
            final MappingCode languageCodeItem = (MappingCode) languageCodeComboBox.getSelectedItem();
            languageCode = languageCodeItem.getCode();
        }
        vorlageEpaGlobalsOut.addGlobal(Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()).setValue(languageCode);

        // Changes are detected by comparing the string forms of the untouched input tree and the
        // filled output tree; with no difference, the dialog just closes. Answer 0 keeps the
        // dialog open, answer 2 stores the tree, and any other answer closes without storing.
        if (!Objects.equals(vorlageEpaGlobalsIn.toString(), vorlageEpaGlobalsOut.toString())) {
            final String answer = JnaDialog.getInstance(evaClient).showDialog(this, null, title, subTitle,
                    "<html>Die Einstellungen wurden geändert.<br>Sollen die Änderungen gespeichert werden?</html>",
                    cancel ? "1" : "2", true, null);
            if (Objects.equals(answer, "0")) {
                return;
            } else if (Objects.equals(answer, "2")) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    // Stores the complete output tree. On failure, the user is told and the method
                    // returns, so the dialog stays open with the entered values.
                    evaConnector.setGlobals(uci, vorlageEpaGlobalsOut);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Fehler beim Speichern der ePA-Briefvorlagenparameter", ex);
                    OkDialog.getInstance(evaClient).showDialog(this, null, 2,
                            title, subTitle, "Fehler beim Speichern der Voreinstellungen in die Datenbank");
                    return;
                } finally {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
        // Hiding the window ends the blocking setVisible call in showDialog.
        setVisible(false);
    }

    // Builds all input controls and lays them out in a MigLayout grid with the label on the left
    // and the control on the right. All combo boxes share the size group comboBox, so they get one
    // common width.
    private JComponent createContentPanel() {
        isUploadIntendedPracticeCheckBox = new JCheckBox("Dokument immer für den ePA-Upload markieren");
        isUploadIntendedPracticeCheckBox.setMnemonic('U');
        // The displayed index points at the mnemonic letter: in the upload text, index 27 falls on
        // the U of Upload.
        isUploadIntendedPracticeCheckBox.setDisplayedMnemonicIndex(27);
        isGenomeTestYesRadioButton = new JRadioButton("Ja");
        isGenomeTestNoRadioButton = new JRadioButton("Nein");
        isGenomeTestPendingRadioButton = new JRadioButton("unklar");
        // Each group allows at most one of yes, no and pending; until loadParams or the user
        // selects one, none is selected.
        final ButtonGroup isGenomeTestRadioButtonGroup = new ButtonGroup();
        isGenomeTestRadioButtonGroup.add(isGenomeTestYesRadioButton);
        isGenomeTestRadioButtonGroup.add(isGenomeTestNoRadioButton);
        isGenomeTestRadioButtonGroup.add(isGenomeTestPendingRadioButton);
        JLabel isGenomeTestLabel = new JLabel("Vorausgewählter Genom-Status");
        isGenomeTestLabel.setDisplayedMnemonic('G');
        isGenomeTestLabel.setDisplayedMnemonicIndex(16);
        // The label's mnemonic moves focus to the Yes button of its group.
        isGenomeTestLabel.setLabelFor(isGenomeTestYesRadioButton);
        isStigmatizingYesRadioButton = new JRadioButton("Ja");
        isStigmatizingNoRadioButton = new JRadioButton("Nein");
        isStigmatizingPendingRadioButton = new JRadioButton("unklar");
        final ButtonGroup isStigmatizingRadioButtonGroup = new ButtonGroup();
        isStigmatizingRadioButtonGroup.add(isStigmatizingYesRadioButton);
        isStigmatizingRadioButtonGroup.add(isStigmatizingNoRadioButton);
        isStigmatizingRadioButtonGroup.add(isStigmatizingPendingRadioButton);
        JLabel isStigmatizingLabel = new JLabel("Vorausgewählter Stigmatisierungs-Status");
        isStigmatizingLabel.setDisplayedMnemonic('S');
        isStigmatizingLabel.setDisplayedMnemonicIndex(16);
        isStigmatizingLabel.setLabelFor(isStigmatizingYesRadioButton);
        authorComboBox = new ListExComboBox();
        JLabel authorLabel = new JLabel("Standardautor des Dokuments");
        authorLabel.setDisplayedMnemonic('A');
        authorLabel.setDisplayedMnemonicIndex(8);
        authorLabel.setLabelFor(authorComboBox);
        isAutoGenerateTitleCheckBox = new JCheckBox("Titel automatisch generieren");
        isAutoGenerateTitleCheckBox.setMnemonic('T');
        isAutoGenerateTitleCheckBox.setDisplayedMnemonicIndex(0);
        // The title box is only usable while this checkbox is both enabled and checked, and the
        // ePA toggle reapplies the same rule. Checking the box also moves focus to the title box.
        isAutoGenerateTitleCheckBox.addItemListener((final ItemEvent e) -> {
            autoGenerateTitleComboBox.setEnabled(isAutoGenerateTitleCheckBox.isEnabled() && isAutoGenerateTitleCheckBox.isSelected());
            if (isAutoGenerateTitleCheckBox.isEnabled() && isAutoGenerateTitleCheckBox.isSelected()) {
                autoGenerateTitleComboBox.requestFocusInWindow();
            }
        });
        // Customises the popup chooser so that its list uses the shared list model and lets the
        // user reorder parts by drag and drop.
        autoGenerateTitleComboBox = new CheckBoxListExComboBox() {
            @Override
            protected MultiSelectListChooserPanel createListChooserPanel(final ComboBoxModel dataModel, final Class<?> clazz, final ConverterContext converterContext) {
                return new CheckBoxListChooserPanel(dataModel, clazz, converterContext, getDialogOKAction(), getDialogCancelAction()) {
                    @Override
                    protected void setupList(final JList list) {
                        super.setupList(list);
                        Icons.setContainerSizeVariant(list);
                        list.setBackground(Color.WHITE);
                        list.setFont(font);
                        // Replacing the list model here makes the popup show the drag-ordered
                        // autoGenerateTitleComboBoxListModel instead of the combo model.
                        list.setModel(autoGenerateTitleComboBoxListModel);
                        list.setDragEnabled(true);
                        list.setDropMode(DropMode.INSERT);
                        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                        // Moves one entry within the list. createTransferable records the source
                        // index, importData inserts a copy at the drop position, and exportDone
                        // then removes the original.
                        list.setTransferHandler(new TransferHandler() {
                            private int index;
                            // Set by importData, because an insert before the source shifts the
                            // original down by one position.
                            private boolean beforeIndex = false;

                            @Override
                            public int getSourceActions(final JComponent comp) {
                                return TransferHandler.MOVE;
                            }

                            @Override
                            public Transferable createTransferable(final JComponent comp) {
                                index = list.getSelectedIndex();
                                return new StringSelection(String.valueOf(list.getSelectedValue()));
                            }

                            @Override
                            public void exportDone(final JComponent comp, final Transferable trans, final int action) {
                                // Example: moving the entry at 3 to 1 inserts at 1 and pushes the
                                // original to 4, so index + 1 is removed. Moving 1 to 3 inserts at
                                // 3, and the original stays at 1.
                                if (action == TransferHandler.MOVE) {
                                    if (beforeIndex) {
                                        autoGenerateTitleComboBoxListModel.remove(index + 1);
                                    } else {
                                        autoGenerateTitleComboBoxListModel.remove(index);
                                    }
                                }
                            }

                            public boolean canImport(final TransferHandler.TransferSupport support) {
                                return support.isDataFlavorSupported(DataFlavor.stringFlavor);
                            }

                            public boolean importData(final TransferHandler.TransferSupport support) {
                                try {
                                    final JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
                                    // With DropMode.INSERT, the drop index is a position between
                                    // entries, from 0 up to the list size.
                                    autoGenerateTitleComboBoxListModel.add(dl.getIndex(), support.getTransferable().getTransferData(DataFlavor.stringFlavor));
                                    beforeIndex = dl.getIndex() < index;
                                    return true;
                                } catch (UnsupportedFlavorException | IOException e) {
                                    logger.log(Level.WARNING, "", e);
                                    return false;
                                }
                            }
                        });
                    }
                };
            }
        };
        autoGenerateTitleComboBox.setEditable(false);
        kdlCodeComboBox = new ListExComboBox();
        JLabel kdlCodeLabel = new JLabel("Vorausgewählte Dokumentenart");
        kdlCodeLabel.setDisplayedMnemonic('U');
        kdlCodeLabel.setDisplayedMnemonicIndex(18);
        kdlCodeLabel.setLabelFor(kdlCodeComboBox);
        classCodeComboBox = new ListExComboBox();
        JLabel classCodeLabel = new JLabel("Vorausgewählte Dokumentenklasse");
        classCodeLabel.setDisplayedMnemonic('K');
        classCodeLabel.setDisplayedMnemonicIndex(25);
        classCodeLabel.setLabelFor(classCodeComboBox);
        typeCodeComboBox = new ListExComboBox();
        JLabel typeCodeLabel = new JLabel("Vorausgewählter Dokumententyp");
        typeCodeLabel.setDisplayedMnemonic('Y');
        typeCodeLabel.setDisplayedMnemonicIndex(27);
        typeCodeLabel.setLabelFor(typeCodeComboBox);
        formatCodeComboBox = new ListExComboBox();
        JLabel formatCodeLabel = new JLabel("Standardformat des Dokuments");
        formatCodeLabel.setDisplayedMnemonic('F');
        formatCodeLabel.setDisplayedMnemonicIndex(8);
        formatCodeLabel.setLabelFor(formatCodeComboBox);
        languageCodeComboBox = new ListExComboBox();
        JLabel languageCodeLabel = new JLabel("Standardsprache des Dokuments");
        languageCodeLabel.setDisplayedMnemonic('N');
        languageCodeLabel.setDisplayedMnemonicIndex(3);
        languageCodeLabel.setLabelFor(languageCodeComboBox);

        // Gaps scale with the font size factor. For example, a factor of 1.5 gives 15 px vertical
        // and 22 px horizontal gaps, since the int cast drops the half, and the radio rows use 1.5
        // times that, 33.0.
        final int gapy = (int) (10 * Icons.getFontSizeFactor());
        final int gapx = (int) (15 * Icons.getFontSizeFactor());

        final JPanel contentPanel = new JPanel(new MigLayout("gapy " + gapy));
        epaCheckBox = new JCheckBox("Dokument kann in die ePA eingestellt werden");
        epaCheckBox.setMnemonic('E');
        epaCheckBox.setDisplayedMnemonicIndex(21);
        // Every change of the ePA box reruns the recursive enable toggle over the whole content
        // panel.
        epaCheckBox.addItemListener((final ItemEvent e) -> {
            toggleAllComponentsWithoutEpaCheckBox(contentPanel);
        });
        contentPanel.add(epaCheckBox, "wrap");
        contentPanel.add(isUploadIntendedPracticeCheckBox, "wrap");
        contentPanel.add(isGenomeTestLabel);
        // The radio buttons of one group share an inner panel without insets, so together they
        // form the right-hand cell of their row.
        final JPanel panel = new JPanel(new MigLayout("insets 0, gapx " + (1.5 * gapx)));
        panel.add(isGenomeTestYesRadioButton);
        panel.add(isGenomeTestNoRadioButton);
        panel.add(isGenomeTestPendingRadioButton);
        contentPanel.add(panel, "wrap");
        contentPanel.add(isStigmatizingLabel);
        final JPanel panel1 = new JPanel(new MigLayout("insets 0, gapx " + (1.5 * gapx)));
        panel1.add(isStigmatizingYesRadioButton);
        panel1.add(isStigmatizingNoRadioButton);
        panel1.add(isStigmatizingPendingRadioButton);
        contentPanel.add(panel1, "wrap");
        contentPanel.add(authorLabel);
        contentPanel.add(authorComboBox, "sgx comboBox, wrap");
        contentPanel.add(isAutoGenerateTitleCheckBox);
        contentPanel.add(autoGenerateTitleComboBox, "sgx comboBox, wrap");
        contentPanel.add(kdlCodeLabel);
        contentPanel.add(kdlCodeComboBox, "sgx comboBox, wrap");
        contentPanel.add(classCodeLabel);
        contentPanel.add(classCodeComboBox, "sgx comboBox, wrap");
        contentPanel.add(typeCodeLabel);
        contentPanel.add(typeCodeComboBox, "sgx comboBox, wrap");
        contentPanel.add(formatCodeLabel);
        contentPanel.add(formatCodeComboBox, "sgx comboBox, wrap");
        contentPanel.add(languageCodeLabel);
        contentPanel.add(languageCodeComboBox, "sgx comboBox, wrap");

        // Gives every nested JPanel the light background and sets the dialog font on every
        // non-null component that setContainerSizeVariant returns.
        final Color backgroundColor = new Color(245, 245, 245);
        final int border = (int) (10 * Icons.getFontSizeFactor());
        Icons.setContainerSizeVariant(contentPanel).forEach((component) -> {
            if (component instanceof JPanel) {
                component.setBackground(backgroundColor);
            }
            if (component != null) {
                component.setFont(font);
            }
        });
        contentPanel.setBackground(backgroundColor);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));

        // The ePA box is unchecked when created, so everything else starts disabled; when
        // loadParams checks the box, its listener enables the controls again.
        toggleAllComponentsWithoutEpaCheckBox(contentPanel);

        return contentPanel;
    }

    // Creates the actions, the layout and the window behaviour. OK calls saveParams(false), while
    // Cancel, Escape and the close button call saveParams(true); none of them hides the window
    // directly.
    private void initComponents() {
        dialogTitle = uci + " Arbeitsplatz - Briefvorlagen";
        okAction = new AbstractActions.AbstractOkAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveParams(false);
            }
        };
        cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveParams(true);
            }
        };
        // The actions must exist before createButtonPanel runs, because it wraps them in buttons.
        add(createBannerPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        final String escapePushed = "EscapePushed";
        // Escape pressed anywhere in the window triggers the same cancel action as the button.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        // Swing does not close the window itself; windowClosing passes the decision to saveParams.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        setResizable(false);
        setModal(true);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                saveParams(true);
            }
        });
    }

    // The title label starts with the null title and gets its text in showDialog. The panel paints
    // a gradient from the client's colour to a brighter shade over its full area after the normal
    // painting.
    private JComponent createBannerPanel() {
        titleLabel = new JLabel(title, SwingConstants.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);
        final JLabel subTitleLabel = new JLabel(subTitle, SwingConstants.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);
        final JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
            @Override
            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);
                JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()),
                        evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
            }
        };
        // The empty 48x48 spacer on the right mirrors the 48-pixel icon on the left, so the title
        // and subtitle in the middle column are centred in the banner.
        JLabel dummyLabel = new JLabel();
        dummyLabel.setPreferredSize(new Dimension(48, 48));
        bannerPanel.add(new JLabel(configureIcon), "span 1 2");
        bannerPanel.add(titleLabel, "align center");
        bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
        bannerPanel.add(subTitleLabel, "align center");
        return bannerPanel;
    }

    // The buttons wrap the shared actions, so the buttons, Escape and the window close run the
    // same code.
    private ButtonPanel createButtonPanel() {
        okButton = new JButton(okAction);
        cancelButton = new JButton(cancelAction);

        final ButtonPanel buttonPanel = new ButtonPanel();
        // The order AC places the affirmative OK button before Cancel.
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setAlignment(SwingConstants.CENTER);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

        final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);
        return buttonPanel;
    }

    // Fills a mapping box with a blank first entry, followed by every code that is neither
    // deprecated nor has a display name starting with ???. The codes are sorted by display name,
    // ignoring case, and the comparator returns 0 when either side is not a MappingCode. The entry
    // whose code equals preselectedCode is selected; with no match, the selection stays null, and
    // a null preselectedCode matches only an entry whose own code is null.
    protected static void initMappingCodeComboBox(final JComboBox comboBox, final List<MappingCode> mappingCodes, final String preselectedCode) {
        Object preselectedItem = null;
        final DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>();
        comboBoxModel.addElement("");
        for (MappingCode mappingCode : mappingCodes) {
            if (!mappingCode.isDeprecated() && !mappingCode.getDisplayName().startsWith("???")) {
                comboBoxModel.addElement(mappingCode);
                if (Objects.equals(mappingCode.getCode(), preselectedCode)) {
                    preselectedItem = mappingCode;
                }
            }
        }

        final SortableComboBoxModel sortableModel = new SortableComboBoxModel(comboBoxModel);
        sortableModel.setComparator(new Comparator<Object>() {

            @Override
            public int compare(final Object o1, final Object o2) {
                if (o1 instanceof MappingCode && o2 instanceof MappingCode) {
                    MappingCode mappingCode1 = (MappingCode) o1;
                    MappingCode mappingCode2 = (MappingCode) o2;
                    return mappingCode1.getDisplayName().compareToIgnoreCase(mappingCode2.getDisplayName());
                } else {
                    return 0;
                }
            }
        });
        sortableModel.sort();

        // Installs search support and the sorted model. setSelectedItem(null) leaves the box
        // without selection, and the tooltip call then clears the tooltip.
        installComboBoxSearchable(comboBox);
        comboBox.setEditable(false);
        comboBox.setModel(sortableModel);
        comboBox.setSelectedItem(preselectedItem);
        setMappingComboBoxToolTipText(comboBox);
    }

    // The tooltip shows the selected code's description as HTML wrapped to the box's current
    // preferred width; the blank entry or no selection removes the tooltip.
    protected static void setMappingComboBoxToolTipText(final JComboBox comboBox) {
        if (comboBox.getSelectedItem() instanceof MappingCode) {
            final MappingCode mappingCode = (MappingCode) comboBox.getSelectedItem();
            comboBox.setToolTipText("<html><p width=\"" + comboBox.getPreferredSize().width + "\">" + mappingCode.getDescription() + "</p></html>");
        } else {
            comboBox.setToolTipText(null);
        }
    }

    // Installs a renderer that shows display names and per-entry description tooltips. JIDE
    // ExComboBox boxes get the CommonExComboBoxRenderer variant, which also mirrors focus in the
    // closed box with a light grey border; other boxes get CommonComboBoxRenderer. The tooltip
    // width is fixed when the renderer is installed.
    protected static void setMappingCodeComboBoxRenderer(final JComboBox comboBox) {
        Border focusBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true);
        final int toolTipWidth = comboBox.getPreferredSize().width;

        if (comboBox instanceof ExComboBox) {
            final ExComboBox exComboBox = (ExComboBox) comboBox;
            exComboBox.setRenderer(new CommonExComboBoxRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof MappingCode) {
                        MappingCode mappingCode = (MappingCode) value;
                        setText(mappingCode.getDisplayName());
                        setToolTipText("<html><p width=\"" + toolTipWidth + "\">" + mappingCode.getDescription() + "</p></html>");
                        // The closed box follows the box's enabled state, so it greys out together
                        // with the ePA toggle.
                        if (index < 0) {
                            setEnabled(comboBox.isEnabled());
                            if (exComboBox.isFocusOwner()) {
                                setBorder(focusBorder);
                            } else {
                                setBorder(noFocusBorder);
                            }
                        }
                    } else {
                        // Non-code entries, such as the blank first one, keep the base renderer's
                        // text and get no tooltip.
                        setToolTipText(null);
                    }
                    return this;
                }

            });
        } else {
            comboBox.setRenderer(new CommonComboBoxRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof MappingCode) {
                        MappingCode mappingCode = (MappingCode) value;
                        setText(mappingCode.getDisplayName());
                        setToolTipText("<html><p width=\"" + toolTipWidth + "\">" + mappingCode.getDescription() + "</p></html>");
                        if (index < 0) {
                            setEnabled(comboBox.isEnabled());
                        }
                    } else {
                        setToolTipText(null);
                    }
                    return this;
                }
            });
        }
    }

    // Lets the user type to search a box. Matches may occur anywhere in an entry's text, codes are
    // matched by display name, the search popup times out after 5000 ms, and the searchable's
    // foreground is blue. The shrink support is attached by constructing it, and the object is not
    // kept.
    protected static void installComboBoxSearchable(final JComboBox comboBox) {
        final ComboBoxSearchable comboBoxSearchable = new ComboBoxSearchable(comboBox) {
            @Override
            protected String convertElementToString(final Object object) {
                if (object instanceof MappingCode) {
                    return ((MappingCode) object).getDisplayName();
                } else {
                    return object != null ? object.toString() : null;
                }
            }
        };
        comboBoxSearchable.setFromStart(false);
        comboBoxSearchable.setPopupTimeout(5000);
        comboBoxSearchable.setForeground(Color.BLUE);
        new ComboBoxShrinkSearchableSupport(comboBoxSearchable);
    }

    // Recursively enables or disables every component under container according to the ePA box,
    // skipping the box itself; panels and combo boxes are containers, so their children are
    // switched too. The auto-title box is then set by its own rule. This works because its
    // checkbox was added earlier in the panel and has already been switched: with ePA on and the
    // title checkbox unchecked, the box ends up disabled.
    private void toggleAllComponentsWithoutEpaCheckBox(final Container container) {
        for (Component component : container.getComponents()) {
            if (!Objects.equals(component, epaCheckBox)) {
                component.setEnabled(epaCheckBox.isSelected());
                if (component instanceof Container) {
                    toggleAllComponentsWithoutEpaCheckBox((Container) component);
                }
            }
            if (Objects.equals(component, autoGenerateTitleComboBox)) {
                autoGenerateTitleComboBox.setEnabled(isAutoGenerateTitleCheckBox.isEnabled() && isAutoGenerateTitleCheckBox.isSelected());
            }
        }
    }
}
