package de.dalredor.EVAClient.dialogs;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.IconResource;
import de.dalredor.EVAClient.helpers.IconSelectDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAJavaCouplingInterface.Base64;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

import util.Misc;

/**
 * EVA-Patientenliste
 * 
 */
public class PatientenListeDialog extends JDialog
{

    /**
     * Globals.
     */
    private static Globals globals;
    /**
     * UCI.
     */
    private static String uci;
    /**
     * Client passed to showPatientenListeDefinition. It is kept static because the static check
     * methods log their failures through its logger and have no other way to reach it.
     */
    private static EVAClient evaClient;
    /**
     * EVA-Verbindung.
     */
    private static EVAConnector connector;
    /**
     * ListenIndex.
     */
    private int selectedValue = -1;
    /**
     * RückgabeWert.
     */
    private String returnValue = "";
    /**
     * Default-Button.
     */
    private JButton btDefault = null;
    /**
     * Icon-Button.
     */
    private static JButton btIcon;
    /**
     * IconSizeContextname.
     */
    private static String iconSizeContextName;
    /**
     * ImageList.
     */
    private static List<Image> iconImages;
    /**
     * Okklick erlaubt.
     */
    private static boolean okClickAllowed;
    /**
     * Logik gültig.
     */
    private static boolean logicValid;
    /**
     * FertigAngefordert.
     */
    private static boolean finishRequested;
    /**
     * NameIgnorierEnter.
     */
    private static boolean ignoreEnterInNameField;
    /**
     * DatumDialogStart.
     */
    private static Date dateDialogStart;
    /**
     * DatumLogikFehlerEnter.
     */
    private static Date dateLogicErrorEnter;
    /**
     * Maps each condition letter A to P to that row's six controls in a fixed order: type,
     * document abbreviation, search text, count, from, to. swapGroups depends on both lists using
     * the same order, because it exchanges their values position by position. The map is static
     * and its entries are overwritten for every letter on each call of
     * showPatientenListeDefinition.
     */
    private static final HashMap<String, ArrayList<JComponent>> componentMap = new HashMap<>();
    /**
     * Highlight colour for text fields and combo editors while they hold focus. The focus
     * listeners switch back to DEFAULT_BACKGROUND on focus loss, except for the abbreviation
     * field, which gets its stored colour.
     */
    private static final Color FOCUS_BACKGROUND = new Color(212, 204, 255); // Hintergrund bei Fokus
    /**
     * Taken from the look and feel once, when the class is initialised, and used as the colour
     * that focus listeners restore after a highlight.
     */
    private static final Color DEFAULT_BACKGROUND = UIManager.getColor("List.background"); // default color of list components (ComboBoxes)

    /**
     * Read-only view of one condition row, used by the OK handler's plausibility check. Each
     * getter reads the live control, so the values reflect every edit made up to the moment of the
     * check rather than the state when the view was built.
     */
    private static class PALCondition {
    	private final String condition;
    	private final ListExComboBox cbType;
    	private final ListExComboBox cbRecordSign;
    	private final ListExComboBox cbCount;
    	private final ListExComboBox cbFrom;
    	private final ListExComboBox cbTo;
    	private final JTextField tfSearchText;
    	
    	/**
    	 * The parameter order differs from the field order: search text comes fourth, between the
    	 * document and count combos. The only caller passes the row's document-abbreviation combo
    	 * as cbRecordSign.
    	 */
    	public PALCondition(String condition, ListExComboBox cbType, ListExComboBox cbRecordSign, JTextField tfSearchText, ListExComboBox cbCount, ListExComboBox cbFrom, ListExComboBox cbTo) {
    		this.condition = condition;
    		this.cbType = cbType;
    		this.cbRecordSign = cbRecordSign;
    		this.tfSearchText = tfSearchText;
    		this.cbCount = cbCount;
    		this.cbFrom = cbFrom;
    		this.cbTo = cbTo;
    	}
    	
    	/**
    	 * The condition letter A to P. It is the key of both palConditions and the per-letter
    	 * error lists in the OK handler.
    	 */
    	public String getCondition() { return condition; }
    	
    	/**
    	 * A null selection becomes an empty string, so callers can use equals and isEmpty without
    	 * a null check. The count, from and to getters below follow the same rule.
    	 */
    	public String getType() { return Optional.ofNullable(cbType.getSelectedItem()).orElse("").toString(); }
    	
    	public String getRecordSign() { return Optional.ofNullable(cbRecordSign.getSelectedItem()).orElse("").toString(); }
    	
    	public String getSearchText() { return tfSearchText.getText(); }
    	
    	public String getCount() { return Optional.ofNullable(cbCount.getSelectedItem()).orElse("").toString(); }
    	
    	public String getFrom() { return Optional.ofNullable(cbFrom.getSelectedItem()).orElse("").toString(); }
    	
    	public String getTo() { return Optional.ofNullable(cbTo.getSelectedItem()).orElse("").toString(); }
    }
    
    /**
     * Mutable holder for the controls of one condition row. letter names the row in the logic
     * expression. zRow is the first global index, Z01 to Z16, under which the row's fields F1 to
     * F6 are stored. The control fields are assigned after construction, so they are null until
     * showPatientenListeDefinition has created them.
     */
    private static class ConditionRow {
        private final String letter;
        private final String zRow;

        private ListExComboBox cbType;
        private ListExComboBox cbDoc;
        private ListExComboBox cbCount;
        private ListExComboBox cbFrom;
        private ListExComboBox cbTo;

        private JTextField tfSearch;

        ConditionRow(String letter, String zRow) {
            this.letter = letter;
            this.zRow = zRow;
        }
    }

    /**
     * Builds the choice list for date-range combos: an empty entry, today's date, day, month and
     * year offsets from plus or minus 1 to 4, the period anchors AT to JE, and four combined
     * entries such as QA-1Q. The rows are flattened in order, giving 2+8+8+8+7+4 = 37 entries.
     * Each call returns a new Vector, so the caller can append "?T" to the row list without
     * changing the list used by the header combos.
     */
    private static Vector<String> createTimeRangeChoices(String today) {
        return new Vector<>(Arrays.stream(new String[][] {
                    {"", today},
                    {"-1T", "+1T", "-2T", "+2T", "-3T", "+3T", "-4T", "+4T"},
                    {"-1M", "+1M", "-2M", "+2M", "-3M", "+3M", "-4M", "+4M"},
                    {"-1J", "+1J", "-2J", "+2J", "-3J", "+3J", "-4J", "+4J"},
                    {"AT", "MA", "ME", "QA", "QE", "JA", "JE"},
                    {"QA-1Q", "QE-1Q", "JA-1J", "JE-1J"}})
                .flatMap(Arrays::stream)
                .collect(Collectors.toList()));
    }

    /**
     * Count operators offered in every row: an empty entry (no count condition), >0 to >4, <0, and
     * =1 to =4, eleven entries in all. The combos that use this list are editable, so other
     * operators such as =0 or <1 can still be typed.
     */
    private static Vector<String> createCountChoices() {
        Vector<String> choices = new Vector<>();
        choices.add("");
        choices.add(">0");
        choices.add(">1");
        choices.add(">2");
        choices.add(">3");
        choices.add(">4");
        choices.add("<0");
        choices.add("=1");
        choices.add("=2");
        choices.add("=3");
        choices.add("=4");
        return choices;
    }

    /**
     * Document-abbreviation choices, in this order: an empty entry, each single-index DIKTAT node
     * whose index has at most three characters, and then, if akzList is not empty, the label
     * "AKZ-Liste:" followed by the AKZ entries. Example: indices "AB", "ABCD" and "X" give "",
     * "AB", "X". A null tree skips the first part.
     */
    private static Vector<String> createDocAbbreviationChoices(Globals globalsDik, List<String> akzList) {
        Vector<String> choicesDocAbbreviation = new Vector<>();
        choicesDocAbbreviation.add("");
        if (globalsDik!=null) {
            for (Global g : globalsDik.getGlobals()) {
                String[] indices = g.getIndizes();
                // Only single-index nodes count; nodes with deeper index paths in the same tree
                // are skipped.
                if (indices.length==1) {
                    String index = indices[0];
                    if (index.length()>3) {
                        continue;
                    }
                    choicesDocAbbreviation.add(index);
                }
            }
        }
        // The "AKZ-Liste:" label is added as an ordinary item, so it can be selected like any
        // other choice.
        if (!akzList.isEmpty()) {
            choicesDocAbbreviation.add("AKZ-Liste:");
            choicesDocAbbreviation.addAll(akzList);
        }
        return choicesDocAbbreviation;
    }

    /**
     * Type choices in a fixed order: an empty entry, the first index of each two-level TGQ node,
     * the constant "F", single-index TG nodes, single-index TGKLAMM nodes, and finally
     * single-index PALIGL nodes sorted case-insensitively. Only the PALIGL block is sorted; the
     * other blocks keep the order returned by getGlobals. A null tree argument skips its block.
     */
    private static Vector<String> createTypeChoices(Globals globalsTgq,
                                                    Globals globalsTg,
                                                    Globals globalsKlamm,
                                                    Globals globalsPali) {
        Vector<String> choicesType = new Vector<>();
        choicesType.add("");
        if (globalsTgq!=null) {
            for (Global g : globalsTgq.getGlobals()) {
                // One entry is added per two-level node, so a first index that has several
                // second-level indices appears once for each of them.
                if (g.getIndizes().length==2) {
                    choicesType.add(g.getIndizes()[0]);
                }
            }
        }
        choicesType.add("F");
        if (globalsTg!=null) {
            for (Global g : globalsTg.getGlobals()) {
                if (g.getIndizes().length==1) {
                    choicesType.add(g.getIndizes()[0]);
                }
            }
        }
        if (globalsKlamm!=null) {
            for (Global g : globalsKlamm.getGlobals()) {
                if (g.getIndizes().length==1) {
                    choicesType.add(g.getIndizes()[0]);
                }
            }
        }
        if (globalsPali!=null) {
            globalsPali.getGlobals().stream()
                    .filter(global -> global.getIndizes().length==1)
                    .map(global -> global.getIndizes()[0])
                    .sorted((a, b) -> a.compareToIgnoreCase(b))
                    .forEach(choicesType::add);
        }
        return choicesType;
    }

    /**
     * Creates an editable combo with the shared renderer and border. Editability is switched on
     * before the stored value is selected. A non-editable JComboBox ignores setSelectedItem for a
     * value not in its list, so this order lets free values such as a fixed date appear.
     */
    private static ListExComboBox createEditableCombo(Vector<String> choices,
                                                      CommonExComboBoxRenderer renderer,
                                                      Border border,
                                                      String selected) {
        ListExComboBox cb  = new ListExComboBox(choices);
        cb.setEditable(true);
        cb.setBorder(border);
        cb.setRenderer(renderer);
        cb.setSelectedItem(selected);
        return cb;
    }

    /**
     * Wires keyboard handling for all condition rows. Enter moves along type, document, search,
     * count, from and to, then on to the next row's type, or to the logic field after the last
     * row. Ctrl+U exchanges the row's contents with the next row and Ctrl+O with the previous row
     * via swapGroups, then focuses the same column in the neighbouring row, so the cursor follows
     * the moved condition. prev and next are resolved once per row and captured by the listeners.
     */
    private static void addConditionKeyListeners(List<ConditionRow> rows, JTextField tfLogic) {
        for (int it = 0; it<rows.size(); it++) {
            ConditionRow row = rows.get(it);
            ConditionRow prev = it>0 ? rows.get(it-1) : null;
            ConditionRow next = it<rows.size()-1 ? rows.get(it+1) : null;
            // Enter target for the row's to field: the next row's type combo, or tfLogic for row
            // P. For row H the code names index 8 explicitly, which is row I, the same row next
            // already points to.
            JComponent toEnterTarget = row.letter.equals("H") ? rows.get(8).cbType : next!=null ? next.cbType : tfLogic;
            row.cbType.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                        row.cbDoc.requestFocusInWindow();
                    }
                    // Ctrl+U also hides this combo's popup. For row C, the library combo's popup
                    // cancel behaviour is additionally set to the value 3.
                    if (e.getKeyCode()==KeyEvent.VK_U && e.isControlDown()) {
                        if (next!=null) {
                            swapGroups(row.letter, next.letter, tfLogic);
                            next.cbType.requestFocus(true);
                        }
                        row.cbType.setPopupVisible(false);
                        if (row.letter.equals("C")) {
                            row.cbType.setPopupCancelBehavior(3);
                        }
                    }
                    if (e.getKeyCode()==KeyEvent.VK_O && e.isControlDown()) {
                        if (prev!=null) {
                            swapGroups(row.letter, prev.letter, tfLogic);
                            prev.cbType.requestFocus(true);
                        }
                        row.cbType.setPopupVisible(false);
                    }
                }
            });
            // On an editable JComboBox, key events go to the editor component rather than the
            // combo itself. That is why these listeners are attached to
            // getEditor().getEditorComponent().
            row.cbDoc.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                        row.tfSearch.requestFocusInWindow();
                    }
                    if (e.getKeyCode()==KeyEvent.VK_U && e.isControlDown()) {
                        if (next!=null) {
                            swapGroups(row.letter, next.letter, tfLogic);
                            next.cbDoc.requestFocus(true);
                        }
                        row.cbDoc.setPopupVisible(false);
                    }
                    if (e.getKeyCode()==KeyEvent.VK_O && e.isControlDown()) {
                        if (prev!=null) {
                            swapGroups(row.letter, prev.letter, tfLogic);
                            prev.cbDoc.requestFocus(true);
                        }
                        row.cbDoc.setPopupVisible(false);
                    }
                }
            });
            // The search field is a plain JTextField, so its listener is attached directly. Here
            // the neighbour test is part of the key condition, so Ctrl+U on row P and Ctrl+O on
            // row A do nothing.
            row.tfSearch.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        row.cbCount.requestFocusInWindow();
                    }
                    if (e.getKeyCode() == KeyEvent.VK_U && e.isControlDown() && next!=null) {
                        swapGroups(row.letter, next.letter, tfLogic);
                        next.tfSearch.requestFocus(true);
                    }
                    if (e.getKeyCode() == KeyEvent.VK_O && e.isControlDown() && prev!=null) {
                        swapGroups(row.letter, prev.letter, tfLogic);
                        prev.tfSearch.requestFocus(true);
                    }
                }
            });
            row.cbCount.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                        row.cbFrom.requestFocusInWindow();
                    }
                    // In the count, from and to columns, focus is requested before swapGroups,
                    // with the letters passed as next then row. swapValues and getSwappedString
                    // treat both sides alike, so the rows end up exchanged exactly as in the other
                    // columns.
                    if (e.getKeyCode()==KeyEvent.VK_U && e.isControlDown() && next!=null) {
                        next.cbCount.requestFocus(true);
                        swapGroups(next.letter, row.letter, tfLogic);
                    }
                    if (e.getKeyCode()==KeyEvent.VK_O && e.isControlDown() && prev!=null) {
                        swapGroups(row.letter, prev.letter, tfLogic);
                        prev.cbCount.requestFocus(true);
                    }
                }
            });
            row.cbFrom.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                        row.cbTo.requestFocusInWindow();
                    }
                    if (e.getKeyCode()==KeyEvent.VK_U && e.isControlDown()) {
                        if (next!=null) {
                            next.cbFrom.requestFocus(true);
                            swapGroups(next.letter, row.letter, tfLogic);
                        } else {
                            // Without a next row, Ctrl+U keeps focus on the same field instead of
                            // swapping.
                            row.cbFrom.requestFocus(true);
                        }
                    }
                    if (e.getKeyCode()==KeyEvent.VK_O && e.isControlDown() && prev!=null) {
                        swapGroups(row.letter, prev.letter, tfLogic);
                        prev.cbFrom.requestFocus(true);
                    }
                }
            });
            row.cbTo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                        toEnterTarget.requestFocusInWindow();
                    }
                    if (e.getKeyCode()==KeyEvent.VK_U && e.isControlDown()) {
                        if (next!=null) {
                            next.cbTo.requestFocus(true);
                            swapGroups(next.letter, row.letter, tfLogic);
                        } else {
                            row.cbTo.requestFocus(true);
                        }
                    }
                    if (e.getKeyCode()==KeyEvent.VK_O && e.isControlDown() && prev!=null) {
                        swapGroups(row.letter, prev.letter, tfLogic);
                        prev.cbTo.requestFocus(true);
                    }
                }
            });
        }
    }

    /**
     * Chains two controls for keyboard navigation: releasing Enter or Tab on source moves focus to
     * target. When disableTargetTraversalKeys is true, Tab is switched off as a focus traversal
     * key on target. A Tab pressed there is then delivered to target's own key listeners, so the
     * next link of the chain can handle it instead of the focus manager.
     */
    private static void addFocusChainKeyListener(Component source, JComponent target, boolean disableTargetTraversalKeys) {
        source.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                    target.requestFocusInWindow();
                }
                if (e.getKeyCode()==KeyEvent.VK_TAB) {
                    target.requestFocusInWindow();
                    // On Tab, focus is requested twice. The second call uses the JComponent
                    // overload whose boolean argument marks the focus change as temporary.
                    target.requestFocus(true);
                    if (disableTargetTraversalKeys) target.setFocusTraversalKeysEnabled(false);
                }
            }
        });
    }

    /**
     * Enter-only variant: Tab on source keeps its normal traversal behaviour.
     */
    private static void addEnterFocusKeyListener(Component source, JComponent target) {
        source.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                    target.requestFocusInWindow();
                }
            }
        });
    }

    /**
     * Focus highlight for the non-editable type combos, which have no editor to colour. While
     * focused, the combo itself is made non-opaque and given the focus colour. On focus loss it
     * becomes opaque again with the default colour.
     */
    private static void addComboFocusHighlight(ListExComboBox cb) {
        cb.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                cb.setOpaque(false);
                cb.setBackground(FOCUS_BACKGROUND);
            }

            @Override
            public void focusLost(FocusEvent e) {
                cb.setOpaque(true);
                cb.setBackground(DEFAULT_BACKGROUND);
            }
        });
    }

    /**
     * Focus highlight for editable combos. The colour is set on the editor component, which the
     * casts require to be a JTextField; the combo body is left unchanged.
     */
    private static void addEditorFocusHighlight(ListExComboBox cb) {
        cb.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ((JTextField) cb.getEditor().getEditorComponent()).setBackground(FOCUS_BACKGROUND);
            }

            @Override
            public void focusLost(FocusEvent e) {
                ((JTextField) cb.getEditor().getEditorComponent()).setBackground(DEFAULT_BACKGROUND);
            }
        });
    }

    /**
     * Neues Dialogfenster.
     */
    public PatientenListeDialog()
    {
        // Creates an empty dialog. Title, content, listeners and size are all set by
        // showPatientenListeDefinition.
        super();
        // Eigene Icons vom Programm übergeben
        if (iconImages!=null) {
            // iconImages is filled by showPatientenListeDefinition before it constructs the
            // dialog, so the window shows the client's icons. While the field is still null, the
            // default window icons remain.
            setIconImages(iconImages);
        }
    }

    /**
     * Definition PAL anzeigen.
     * 
     * @param parentComponent Parent-Component
     * @param evaClient Client
     * @param uci UCI
     * @param patientListNumber PAL-Nummer
     * @param mejo Mejo-System-Präfix
     * @param numlock NumLock aktiv?
     * @return Rückgabecode
     */
    @SuppressWarnings("unchecked")
    public static String showPatientenListeDefinition(Component parentComponent, EVAClient evaClient, String uci, String patientListNumber, String mejo, boolean numlock)
    {
        // Ignoriere ENTER im Name-Feld initial
        ignoreEnterInNameField = true;
        // KlickErlaubt ist true
        okClickAllowed = true;
        // LogikGültig ist true
        logicValid = true;
        // FertigAngefordert wird auf false gesetzt
        finishRequested = false;
        // Datum für LogikFehler-LetzterEnter auf aktuellen Zeitpunkt setzen
        dateLogicErrorEnter = new Date();
        // Datum für Dialog-Start auf aktuellen Zeitpunkt setzen
        dateDialogStart = new Date();
        // Fehlerkennzeichen
        boolean startupFailed = false;
        // Lookup trees for the combo choices. If any load fails, startupFailed ends the method
        // with "pE" before any of them is read, so later code can use them without a null check.
        Globals globalsTg = null, globalsTgq = null, globalsKlamm = null, globalsPali = null, globalsDikt = null;
        Globals globalsAnonymization = null;
        // Read from the server before the dialog opens. The command-lock checkbox uses it to
        // decide whether to show its warning the first time the box is ticked.
        boolean cmdLockPresent = false;
        // EVAConnector bereitstellen
        PatientenListeDialog.evaClient = evaClient;
        // connector, uci and evaClient go into static fields because the static check methods
        // further down reach the server and the logger through them.
        connector = evaClient.getEVAConnector();
        // Eigene Icons vom Programm übergeben
        iconImages = evaClient.getIconImages();
        // UCI merken
        PatientenListeDialog.uci = uci;
        // Globals löschen
        globals = null;
        List<String> akzList = new ArrayList<>();
        try
        {
            // Globals besorgen
            globals = connector.getGlobals(uci, "PALI", 2, new String[] { "LI", patientListNumber });
            // Text-group trees used to fill the type choices; the TG tree also supplies the text
            // groups offered for the command lock.
            globalsTg = connector.getGlobals(uci, "PRM", 1, new String[] { "TG" });
            globalsTgq = connector.getGlobals(uci, "PRM", 2, new String[] { "TGQ" });
            globalsKlamm = connector.getGlobals(uci, "PRM", 1, new String[] { "TGKLAMM" });
            // PRM(PALIGL)
            globalsPali = connector.getGlobals(uci, "PRM", 1, new String[] { "PALIGL" });
            // KZ(DIKTAT)
            globalsDikt = connector.getGlobals(uci, "KZ", 1, new String[] { "DIKTAT" });
            // PAL-Listenstart setzen
            connector.executeCommand(uci, "S ^K1(\"" + mejo + "PLISTART\")=1");

            // PALANONYM
            globalsAnonymization = connector.getGlobals(uci, "PALI", 2, new String[] { "ANONYM", "profile" });

            // The server function's output is compared with "1". Any other reply, including an
            // empty one, counts as no active command lock.
            cmdLockPresent = Objects.equals(connector.executeCommand(uci, "W $$hasActivePatientCommandLockPALs^PALI()"), "1");

            // AKZ codes come first from the keys of the PRM AZ tree, in the map's iteration order.
            // Then each single character of the AKZCH reply that is not already in the list is
            // added. split("") breaks the reply into one-character strings, so "XYZ" contributes
            // "X", "Y" and "Z".
            connector.getGlobals(uci, "PRM", 1, new String[] {"AZ"}).getGlobalMap().getGlobalMap().entrySet()
                    .forEach(e -> {
                        akzList.add(e.getKey());
                    });
            Arrays.asList(connector.executeCommand(uci, "W $$AKZCH^QINPAKZ()").split("")).stream()
                    .filter(e -> !akzList.contains(e))
                    .forEach(akzList::add);
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            // Fehler beim Aufruf der Innenseite
            evaClient.getLogger().log(java.util.logging.Level.SEVERE, "PAL-Globals konnten nicht abgerufen werden", ex); 
            // Any load failure ends the method with "pE" before a dialog is built, so no
            // half-filled definition is ever shown.
            startupFailed = true;
        }
        
        // Fehler aufgetreten?
        if (startupFailed)
        {
            // Fehlercode liefern
            return "pE";
        }

        // Created up front because the change-password action later reuses this same dialog
        // instance to ask for the current password.
        PasswordDialog dlgPassword = new PasswordDialog(evaClient);
        try {

        	// An empty stored password means the list is unprotected. Otherwise the user must
        	// enter it, and declining the prompt returns "" without opening the definition dialog.
        	// A read failure returns "pE".
        	String password = connector.getPassword(uci, "^PALI(\"\"LI\"\"," + patientListNumber + ",\"\"PASS\"\")");
        	if (!password.isEmpty()) {

        		if (!dlgPassword.showDialog(parentComponent, parentComponent.getLocation(), password.toCharArray(),
        				"Patientenliste Definition", "Passwort eingeben",
        				"Bitte geben Sie das korrekte Passwort für diese PAL-Liste ein")) {
        			return "";
        		}

        	}
        } catch (MumpsExecuteException | RemoteException ex) {
        	evaClient.getLogger().log(Level.SEVERE, "Das Passwort der Patientenliste konnte nicht abgerufen werden", ex);
        	// Fehlercode liefern
        	return "pE";
        }
        
        // Layout-Manager erzeugen
        GridBagLayout layout = new GridBagLayout();

        // Panel erzeugen und festlegen
        JPanel plDialog = new JPanel(layout);
        // Scrollpane mit dem Panel füttern
        JScrollPane spScroll = new JScrollPane(plDialog);
        // Inkrement für ScrollBars setzen
        spScroll.getVerticalScrollBar().setUnitIncrement(10);
        spScroll.getHorizontalScrollBar().setUnitIncrement(10);

        // Dialog erzeugen
        PatientenListeDialog dlgPal = new PatientenListeDialog();

        // DialogTitel setzen
        dlgPal.setTitle("Definition Patientenliste Nr. " + patientListNumber);

        dlgPal.setLayout(new BorderLayout(0, 0));

        // RückgabeWert leeren
        dlgPal.setReturnValue("");

        // Scrollpane einfügen
        dlgPal.add(spScroll, BorderLayout.CENTER);

        // Y-Position merken
        int iY = 0;

        // Name abfragen
        addComponent(plDialog, layout, new JLabel("Name"), 0, iY, 0, 5, 0, 5);

        // Eingabezeile erstellen
        JTextField tfName = new JTextField(getGlobalString(globals, "BEZ", ""), 10);
        // The name field spans columns 1 and 2 of the seven-column grid (0 to 6) that every row of
        // the dialog uses.
        addComponentWidth2(plDialog, layout, tfName, 1, iY, 0, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Name deaktivieren
        tfName.setFocusTraversalKeysEnabled(false);

        // The help button shows the fixed help text in a plain message dialog and changes no
        // state.
        JButton btHelp = new JButton(Icons.getSmallImageIcon("categories", "system-help"));
        btHelp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String helpText = "Die Patientenliste ist ein Programm zum Suchen von Patienten. Es können bis zu 16 Bedingungen definiert werden.\n" +
                                  "Der auszuführende Befehl ist ein EVA-Befehl, der bei Linksklick auf das Symbol dieser Liste in der Hinweiszeile beim Patienten gestartet wird.\n" +
                                  "\n" +
                                  "Der Bedingungstyp ist entweder eine Textgruppe oder ein Schlüsselwort, das auf einen Wert in den Stammdaten des Patienten verweist.\n" +
                                  "Durch Anklicken des Pfeils im Bedingungstypfeld werden alle Bedingungstypen angezeigt, die ausgewählt werden können.\n" +
        						  "\n" +
        						  "Im Suchfeld wird der zu suchende Inhalt angegeben. Optional kann als zusätzlicher Filter ein Dokumentationskürzel eingegeben werden.\n" +
        						  "Wichtig: Ist das Suchfeld leer, führen beliebige Einträge zu Treffern, aber als Anzahl der Treffer wird die Zahl der gefundenen Tage gewertet.\n" +
        						  "Bei Suche nach Abrechnungsziffern ohne Angabe des Suchtextes kann so nach der Anzahl der Kontakte gesucht werden.\n" +
        						  "\n" +
        						  "Im Feld Anzahl kann die Zahl der zu findenden Treffer angegeben werden. Gültige Eingaben sind z.B. >0 >1, >2, >3, =0 =1, =2, =3, <0, <1, <2, <3.\n" +
        						  "Wird keine Angabe gemacht, gilt die Bedingung immer als erfüllt.\n" +
        						  "Die Angabe =0 ist nur dann erfüllt, wenn kein Eintrag zum Suchtext passt, aber mindestens einen Eintrag im Suchzeitraum existiert.\n" +
        						  "Die Eingabe <0 ist hingegen dann erfüllt, wenn kein Eintrag zum Suchtext passt, unabhängig davon, ob es überhaupt Einträge in dieser Textgruppe gibt.\n" +
        						  "\n" +
        						  "Die Zeitraumgrenzen können als festes Datum oder als Variable angegeben werden. Gültige Eingaben sind:\n" +
        						  "AT = Aktueller Tag\n" +
        						  "MA = Monatssanfang\n" +
        						  "ME = Monatssende\n" +
        						  "QA = Quartalsanfang\n" +
        						  "QE = Quartalsende\n" +
        						  "JA = Jahressanfang\n" +
        						  "JE = Jahresende\n" +
        						  "Zu diesen Variablen können Tage, Monate oder Jahre addiert oder subtrahiert werden.\n" +
        						  "Gültige Angaben sind z.B. +1T, -1T +2T, -2T, +1M, -1M, +1J, -1J usw.\n" +
        						  "\n" +
        						  "Im Feld 'Logik' werden die Bedingungen miteinander logisch verknüpft. Als Rechenzeichen gelten:\n" +
        						  "& = Und          ! = Oder            ' = Nicht\n" +
        						  "Ausgewertet wird strikt von links nach rechts. Es können Klammern gesetzt werden.\n" +
        						  "Eine gültige Eingabe wäre z.B. (A&B&C)!(D&E)\n" +
        						  "\n" +
        						  "Mit den Tastenkombinationen Strg+U und Strg+O können die Bedingungen zeilenweise nach unten bzw. nach oben verschoben werden.";
                JOptionPane.showMessageDialog(plDialog, helpText, "Hilfe Patientenliste", JOptionPane.PLAIN_MESSAGE);
            }
        });
        // Placed in column 6 of the first row, the rightmost column of the grid.
        addComponentRight(plDialog, layout, btHelp, 6, iY, 0, 5, 0, 5);

        // Beschreibung abfragen
        addComponentRight(plDialog, layout, new JLabel("Beschreibung"), 3, iY, 0, 5, 0, 10);
        // Eingabezeile erstellen
        JTextField tfDescription = new JTextField(getGlobalString(globals, "TEXT", ""), 10);
        addComponentWidth2(plDialog, layout, tfDescription, 4, iY, 0, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Beschreibung deaktivieren
        tfDescription.setFocusTraversalKeysEnabled(false);

        // Ausgabe abfragen
        String sAusgabe = getGlobalString(globals, "AUSGABE", "");
        // The output mode follows the first letter of AUSGABE: E, P or F. Any other stored value
        // leaves all three buttons unselected, and saving then writes an empty AUSGABE.
        JRadioButton rbErgebnis = new JRadioButton("Ergebnis", false);
        if (sAusgabe.startsWith("E"))
        {
            rbErgebnis.setSelected(true);
        }
        JRadioButton rbPatientenliste = new JRadioButton("Patientenliste", false);
        if (sAusgabe.startsWith("P"))
        {
            rbPatientenliste.setSelected(true);
        }
        JRadioButton rbFalldaten = new JRadioButton("Falldaten", false);
        if (sAusgabe.startsWith("F"))
        {
            rbFalldaten.setSelected(true);
        }
        
        // Radioboxen verbinden
        ButtonGroup bgAusgabe = new ButtonGroup();
        bgAusgabe.add(rbErgebnis);
        bgAusgabe.add(rbPatientenliste);
        bgAusgabe.add(rbFalldaten);

        iY++;
        addComponent(plDialog, layout, new JLabel("Ausgabe"), 0, iY, 0, 5, 0, 0);
        addComponent(plDialog, layout, rbErgebnis, 1, iY, 5, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Ergebnis deaktivieren
        rbErgebnis.setFocusTraversalKeysEnabled(false);
        iY++;
        addComponent(plDialog, layout, rbPatientenliste, 1, iY, 0, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Patientenliste deaktivieren
        rbPatientenliste.setFocusTraversalKeysEnabled(false);
        iY++;
        addComponent(plDialog, layout, rbFalldaten, 1, iY, 0, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Falldaten deaktivieren
        rbFalldaten.setFocusTraversalKeysEnabled(false);

        // Sortierung abfragen
        String sSortierung = getGlobalString(globals, "SORT", "");
        // The sort mode follows the first letter of SORT: N for numeric, A for alphabetical, G for
        // patient age. Saving writes back the same letters, or an empty string if none is
        // selected.
        JRadioButton rbSOrtierungNummerisch = new JRadioButton("Numerisch", false);
        if (sSortierung.startsWith("N"))
        {
            rbSOrtierungNummerisch.setSelected(true);
        }
        JRadioButton rbSortierungAlphabetisch = new JRadioButton("Alphabetisch", false);
        if (sSortierung.startsWith("A"))
        {
            rbSortierungAlphabetisch.setSelected(true);
        }
        JRadioButton rbSortierungAlter = new JRadioButton("Alter des Patienten", false);
        if (sSortierung.startsWith("G"))
        {
            rbSortierungAlter.setSelected(true);
        }
        
        // Radioboxen verbinden
        ButtonGroup bgSortierung = new ButtonGroup();
        bgSortierung.add(rbSOrtierungNummerisch);
        bgSortierung.add(rbSortierungAlphabetisch);
        bgSortierung.add(rbSortierungAlter);

        // iY steps back two rows, so the sort label and buttons share rows 1 to 3 with the output
        // buttons, in columns 2 and 3.
        iY--;
        iY--;
        addComponentRight(plDialog, layout, new JLabel("Sortierung"), 2, iY, 0, 5, 0, 10);
        addComponent(plDialog, layout, rbSOrtierungNummerisch, 3, iY, 5, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Sortierung nummerisch deaktivieren
        rbSOrtierungNummerisch.setFocusTraversalKeysEnabled(false);
        iY++;
        addComponent(plDialog, layout, rbSortierungAlphabetisch, 3, iY, 0, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Sortierung alphabetisch deaktivieren
        rbSortierungAlphabetisch.setFocusTraversalKeysEnabled(false);
        iY++;
        addComponent(plDialog, layout, rbSortierungAlter, 3, iY, 0, 0, 0, 0);
        // AutoFokus bei FocusTraversal auf Sortierung alter deaktivieren
        rbSortierungAlter.setFocusTraversalKeysEnabled(false);

        iY--;
        iY--;
        // Group and command each use a two-row cell in column 5, the group starting in row 1 and
        // the command in row 2, with labels in column 4. The last argument is this class's own
        // anchor code (4 west, 1 north, 2 south), not a GridBagConstraints constant.
        addComponentHeight2(plDialog, layout, new JLabel("Gruppe"), 4, iY, 0, 0, 7, 0, 4);
        JTextField tfGruppe = new JTextField(getGlobalString(globals, "GRUPPE", ""), 10);
        addComponentHeight2(plDialog, layout, tfGruppe, 5, iY, 0, 0, 0, 0, 1);
        // AutoFokus bei FocusTraversal auf Gruppe deaktivieren
        tfGruppe.setFocusTraversalKeysEnabled(false);
        iY++;
        addComponentHeight2(plDialog, layout, new JLabel("Auszuführender Befehl"), 4, iY, 7, 0, 0, 0, 4);
        JTextField tfBefehl = new JTextField(getGlobalString(globals, "BEFEHL", ""), 10);
        addComponentHeight2(plDialog, layout, tfBefehl, 5, iY, 0, 0, 0, 0, 2);
        // AutoFokus bei FocusTraversal auf Befehl deaktivieren
        tfBefehl.setFocusTraversalKeysEnabled(false);
        iY++;

        // Anzeige in der Fallakte abfragen
        String sPruefung = getGlobalString(globals, "PRUEF", "");
        // PRUEF selects the display mode in the case file: J when the conditions are met, N when
        // they are not. rbNein starts selected and is cleared for either letter, so it remains
        // selected for any other stored value. Saving writes J, N, or an empty string when rbNein
        // is selected.
        JRadioButton rbNein = new JRadioButton("Nein", true);
        if (sPruefung.startsWith("J"))
        {
            rbNein.setSelected(false);
        }
        if (sPruefung.startsWith("N"))
        {
            rbNein.setSelected(false);
        }
        JRadioButton rbWennBedingungenErfuellt = new JRadioButton("Wenn Bedingungen erfüllt", false);
        if (sPruefung.startsWith("J"))
        {
            rbWennBedingungenErfuellt.setSelected(true);
        }
        JRadioButton rbWennBedingungenNichtErfuellt = new JRadioButton("Wenn Bedingungen nicht erfüllt", false);
        if (sPruefung.startsWith("N"))
        {
            rbWennBedingungenNichtErfuellt.setSelected(true);
        }
        
        // Radioboxen verbinden
        ButtonGroup bgPruefung = new ButtonGroup();
        bgPruefung.add(rbNein);
        bgPruefung.add(rbWennBedingungenErfuellt);
        bgPruefung.add(rbWennBedingungenNichtErfuellt);

        iY++;
        addComponent(plDialog, layout, new JLabel("Anzeige in"), 0, iY, 6, 5, 0, 0);
        addComponentWidth2(plDialog, layout, rbNein, 1, iY, 6, 0, 0, 10);
        // AutoFokus bei FocusTraversal auf Pruefung deaktivieren
        rbNein.setFocusTraversalKeysEnabled(false);
        addComponent(plDialog, layout, new JLabel("Kürzel"), 3, iY, 6, 0, 0, 0);

        iY = iY + 1;
        addComponent(plDialog, layout, new JLabel("der Fallakte"), 0, iY, 0, 5, 0, 0);  
        addComponentWidth2(plDialog, layout, rbWennBedingungenErfuellt, 1, iY, 0, 0, 0, 10);
        // AutoFokus bei FocusTraversal auf Erfuellt deaktivieren
        rbWennBedingungenErfuellt.setFocusTraversalKeysEnabled(false);

        iY = iY + 1;
        addComponentWidth2(plDialog, layout, rbWennBedingungenNichtErfuellt, 1, iY, 0, 0, 0, 10);
        // AutoFokus bei FocusTraversal auf Nicht erfuellt deaktivieren
        rbWennBedingungenNichtErfuellt.setFocusTraversalKeysEnabled(false);

        // iY moves back one row, so the abbreviation panel starts beside the second display-mode
        // button, one row below the Kürzel label.
        iY = iY - 1;
        JTextField tfKuerzel = new JTextField(getGlobalString(globals, "KUE", ""), 6);

        // Schriftfarbe holen
        String sSchriftfarbe = getGlobalString(globals, "KUFG", "");
        // KUFG and KUHG store colours as comma-separated decimal components red, green, blue and
        // alpha, for example "0,0,0,255". parseColorValue reads each part. An empty value falls
        // back to black text on a white background.
        String sHintergrundfarbe = getGlobalString(globals, "KUHG", "");
        // Farblose Variable erstellen
        Color cSchriftfarbe = Color.BLACK;

        // Schriftfarbe existiert?
        if (sSchriftfarbe.length() > 0)
        {
            // Farbobjekt erstellen
            cSchriftfarbe = new Color(parseColorValue(sSchriftfarbe, 0), parseColorValue(sSchriftfarbe, 1), parseColorValue(sSchriftfarbe, 2), parseColorValue(sSchriftfarbe, 3));
        }
        // Schriftfarbe setzen
        tfKuerzel.setForeground(cSchriftfarbe);

        // Hintergrundfarbe holen
        Color cHintergrundfarbe = Color.WHITE;

        // Hintergrundfarbe existiert?
        if (sHintergrundfarbe.length() > 0)
        {
            // Farbobjekt erstellen
            cHintergrundfarbe = new Color(parseColorValue(sHintergrundfarbe, 0), parseColorValue(sHintergrundfarbe, 1), parseColorValue(sHintergrundfarbe, 2), parseColorValue(sHintergrundfarbe, 3));
        }
        // Hintergrundfarbe setzen
        tfKuerzel.setBackground(cHintergrundfarbe);
        
        JPanel plKuerzel = new JPanel();
        plKuerzel.setLayout(new BoxLayout(plKuerzel, BoxLayout.X_AXIS));
        // Schriftfarbe holen
        JButton btSchriftfarbe = new JButton("Schriftfarbe");
        // The chosen colour is applied to the abbreviation field only. It reaches the tree when OK
        // copies the field's current colours into KUFG and KUHG. A cancelled chooser returns null
        // and leaves the colour unchanged.
        btSchriftfarbe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Aktuelle Schriftfarbe merken
                Color cAktuell = tfKuerzel.getForeground();
                // Neue Farbe holen
                Color cNeu = JColorChooser.showDialog(plDialog, "Schriftfarbe auswählen", cAktuell);

                // Farbwahl nicht abgebrochen?
                if (cNeu != null)
                {
                    // Neue Farbe setzen
                    tfKuerzel.setForeground(cNeu);
                }
            }
        });
        // Hintergrundfarbe holen
        JButton btHintergrundfarbe = new JButton("Hintergrundfarbe");
        btHintergrundfarbe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Aktuelle Hintergrundfarbe merken
                Color cAktuell = tfKuerzel.getBackground();
                // Neue Farbe holen
                Color cNeu = JColorChooser.showDialog(plDialog, "Hintergrundfarbe auswählen", cAktuell);

                // Farbwahl nicht abgebrochen?
                if (cNeu != null)
                {
                    // Neue Farbe setzen
                    tfKuerzel.setBackground(cNeu);
                }
            }
        });

        plKuerzel.add(tfKuerzel);
        plKuerzel.add(btSchriftfarbe);
        plKuerzel.add(btHintergrundfarbe);

        addComponentHeight2TopLeft(plDialog, layout, plKuerzel, 3, iY, 0, 0, 0, 0);

        // Icon für PAL einbinden
        iY--;

        // The icon radio button enables the icon button. The current icon choice is kept in the
        // static iconSizeContextName and saved only while the radio is selected.
        JRadioButton rbIcon = new JRadioButton("Icon", false);
        addComponentNoFill(plDialog, layout, rbIcon, 4, iY, 6, 20, 0, 0);

        // ICON holds size, context and name separated by slashes: "16/ctx/name" splits into size
        // "16", context "ctx" and name "name". With fewer than three parts all three stay empty,
        // and the icon starts switched off.
        iconSizeContextName = getGlobalString(globals, "ICON", "");

        String[] splitIcon = iconSizeContextName.split("\\/");

        String iconSize = "";
        String iconContextValue = "";
        String iconNameValue = "";

        if (splitIcon.length > 2) {
            iconSize = splitIcon[0];
            iconContextValue = splitIcon[1];
            iconNameValue = splitIcon[2];
        }

        // Unterscheidung ob über Icons oder Url geladen wird
        btIcon = new JButton();
        // The radio starts selected and is cleared in the no-name branch, so it ends up selected
        // exactly when a stored icon name exists.
        rbIcon.setSelected(true);
        if (iconNameValue.length() < 1) {
            btIcon.setIcon(null);
            btIcon.setText("  ");
            rbIcon.setSelected(false);
            btIcon.setEnabled(false);
        } else if (iconContextValue.equals("customIcon")) {
            // The context value customIcon loads the icon through CustomIconHelper instead of the
            // built-in Icons set. A MalformedURLException is only logged, and the button is left
            // without an icon.
            try {
                btIcon.setIcon(CustomIconHelper.getCustomIcon(iconSize, iconNameValue));
            } catch (MalformedURLException ex) {
                evaClient.getLogger().log(Level.WARNING, "Datei konnte nicht geladen werden!");
            }
        } else {
            btIcon.setIcon(Icons.getImageIcon(iconSize, iconContextValue, iconNameValue));
        }

        // Effectively-final copies of the stored context and name, captured by the listener to
        // preselect the icon loaded when the dialog opened. Choosing a new icon does not update
        // them.
        String iconContext = iconContextValue;
        String iconName = iconNameValue;
        btIcon.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
                try {
                    // IconenListe holen
                    List<IconResource> iconResourceList = Icons.getIconResourceList();
                    // IconDialog erzeugen
                    IconSelectDialog dlgIconSelect = new IconSelectDialog(evaClient, iconResourceList);

                    // StartIcon bestimmen
                    IconResource iconResource = null;
                    // Linear search for a resource matching both the stored context and name.
                    // Without a match, iconResource stays null and is passed as null to the select
                    // dialog.
                    for (IconResource iconResTmp : iconResourceList) {
                        if (iconResTmp.getIconContext().equals(iconContext)) {
                            // innerhalb des Icon-Kontextes nach IconName suchen
                            if (iconResTmp.getIconName().equals(iconName)) {
                                iconResource = iconResTmp;
                                break;
                            }
                        }
                    }

                    // Abfragebox anzeigen
                    IconResource newIconResource = dlgIconSelect.enableDialog(btIcon, iconResource);
                    // A null result keeps the previous icon. A new selection always records size
                    // 16, whatever size the stored value had.
                    if (newIconResource != null) {
                        btIcon.setText("");
                        btIcon.setIcon(newIconResource.getIconImage());
                        // Größe, Kontext und Namen liegen fest
                        iconSizeContextName = "16/" + newIconResource.getIconContext()
                                + "/" + newIconResource.getIconName();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(PatientenListeDialog.class.getName()).log(Level.SEVERE,
                            null, ex);
                }
            }
        });

        addComponentWidth2(plDialog, layout, new JLabel(" Anzeige nur an Bildschirmen"), 5, iY, 0, 0, 0, 0);
        iY++;
        // The icon button takes the cell below the radio in column 4. It uses no fill, so it keeps
        // its natural size.
        addComponentHeight2TopLeftNoFill(plDialog, layout, btIcon, 4, iY, 0, 20, 0, 0);


        // Bildschirme für Anzeige
        JTextField taAnzeige = new JTextField(getGlobalString(globals, "ANBS", ""), 15);
        addComponentHeight2Width2TopLeft(plDialog, layout, taAnzeige, 5, iY, 0, 0, 0, 5);
        iY++;

        // Today's date in German medium format, computed once when the dialog opens and offered as
        // a fixed choice in every date combo.
        GregorianCalendar calToday = new GregorianCalendar();
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(calToday.getTime());

        CommonExComboBoxRenderer comboBoxRenderer = new CommonExComboBoxRenderer();
        // Left padding of five pixels inside the editable combos, shared by all of them.
        Border comboBoxBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);

        // The header search-period combos get their own list instance. The row from and to combos
        // get a second instance that ends with "?T".
        Vector<String> choicesTimeRange = createTimeRangeChoices(today);

        // Suchzeitraum von abfragen
        iY++;
        JLabel lbSearchPeriod = new JLabel("Suchzeitraum von - bis");
        addComponentRight(plDialog, layout, lbSearchPeriod, 4, iY, 0, 5, 0, 5);

        // TVON and TBIS hold the overall search period. Their editors later continue the Tab/Enter
        // chain from the header into row A.
        ListExComboBox cbSearchFrom = createEditableCombo(choicesTimeRange, comboBoxRenderer, comboBoxBorder, getGlobalString(globals, "TVON", ""));
        addComponent(plDialog, layout, cbSearchFrom, 5, iY, 0, 5, 0, 5);
        // Suchzeitraum bis abfragen
        ListExComboBox cbSearchTo = createEditableCombo(choicesTimeRange, comboBoxRenderer, comboBoxBorder, getGlobalString(globals, "TBIS", ""));
        addComponent(plDialog, layout, cbSearchTo, 6, iY, 0, 5, 0, 5);

        // Bedingung/Typ/Suchtext/Von/Bis abfragen
        iY++;
        addComponent(plDialog, layout, new JLabel("Bedingung"), 0, iY, 0, 5, 0, 5);
        addComponent(plDialog, layout, new JLabel(" Textgruppe/Typ"), 1, iY, 0, 5, 0, 5);
        addComponent(plDialog, layout, new JLabel(" Dokukürzel/AKZ"), 2, iY, 0, 5, 0, 5);
        addComponent(plDialog, layout, new JLabel(" Suchtext"), 3, iY, 0, 5, 0, 5);
        addComponent(plDialog, layout, new JLabel(" Anzahl"), 4, iY, 0, 5, 0, 5);
        addComponent(plDialog, layout, new JLabel(" von"), 5, iY, 0, 5, 0, 5);
        addComponent(plDialog, layout, new JLabel(" bis"), 6, iY, 0, 5, 0, 5);

        // ListenEinträge aus Datei Dik holen und füllen
        Vector<String> choicesDocAbbreviation = createDocAbbreviationChoices(globalsDikt, akzList);
        // Listeneinträge für Typ Erweitern
        Vector<String> choicesType = createTypeChoices(globalsTgq, globalsTg, globalsKlamm, globalsPali);
        Vector<String> choicesFromTo = createTimeRangeChoices(today);
        choicesFromTo.add("?T");

        // Anzahl-Listeneinträge
        Vector<String> choicesCount = createCountChoices();
        
        // Ok-Button erzeugen
        JButton btOk = new JButton("OK");

        // Builds the sixteen rows A to P. Loop index it maps to letter condLetters[it] and global
        // index Z01 to Z16, so it=0 gives A and Z01 and it=15 gives P and Z16. Each row reads its
        // values from that index with these subindices: F1 type, F6 document, F2 search text, F3
        // count, F4 from, F5 to.
        iY++;
        List<ConditionRow> rows = new ArrayList<>(16);
        String[] condLetters = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P" };
        for (int it = 0; it<condLetters.length; it++) { // Bedingungen A bis P
            String letter = condLetters[it];
            // Two-digit padding, so it=8 gives "Z09" and it=15 gives "Z16".
            String zRow = String.format("Z%02d", it+1); // Z01 bis Z16
            ConditionRow row = new ConditionRow(letter, zRow);
            // Bedingungsbuchstaben anzeigen
            addComponent(plDialog, layout, new JLabel(letter), 0, iY, 0, 25, 0, 5);
            // Typ auswählen
            row.cbType = new ListExComboBox(choicesType);
            // Every type combo except row D's gets the library's shrink-searchable list support.
            if (!letter.equals("D")) { // durchsuchbare Liste außer für Bedingung D
                new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(row.cbType));
            }
            // The type combo is not editable, so a type can only be picked from choicesType.
            row.cbType.setEditable(false);
            row.cbType.setRenderer(comboBoxRenderer);
            row.cbType.setSelectedItem(getGlobalString(globals, zRow, "F1"));
            addComponent(plDialog, layout, row.cbType, 1, iY, 0, 5, 0, 5);
            // Dokukürzel auswählen
            row.cbDoc = new ListExComboBox(choicesDocAbbreviation);
            row.cbDoc.setEditable(true);
            // The prototype value "abc" sizes the combo for three-character abbreviations, the
            // same length limit createDocAbbreviationChoices applies to the DIKTAT indices.
            row.cbDoc.setPrototypeDisplayValue("abc");
            row.cbDoc.setBorder(comboBoxBorder);
            row.cbDoc.setRenderer(comboBoxRenderer);
            row.cbDoc.setSelectedItem(getGlobalString(globals, zRow, "F6"));
            addComponent(plDialog, layout, row.cbDoc, 2, iY, 0, 5, 0, 5);
            // Suchtext abfragen
            row.tfSearch = new JTextField(getGlobalString(globals, zRow, "F2"), 20);
            addComponentHeight2TopLeft(plDialog, layout, row.tfSearch, 3, iY, 0, 5, 0, 5);
            // Anzahl auswählen
            row.cbCount = createEditableCombo(choicesCount, comboBoxRenderer, comboBoxBorder, getGlobalString(globals, zRow, "F3"));
            addComponent(plDialog, layout, row.cbCount, 4, iY, 0, 5, 0, 5);
            // Von-Wert eingeben
            row.cbFrom = createEditableCombo(choicesFromTo, comboBoxRenderer, comboBoxBorder, getGlobalString(globals, zRow, "F4"));
            addComponent(plDialog, layout, row.cbFrom, 5, iY, 0, 5, 0, 5);
            // Bis-Wert eingeben
            row.cbTo = createEditableCombo(choicesFromTo, comboBoxRenderer, comboBoxBorder, getGlobalString(globals, zRow, "F5"));
            addComponent(plDialog, layout, row.cbTo, 6, iY, 0, 5, 0, 5);

            // für das Verschieben der Zeilen merken
            ArrayList<JComponent> componentList = new ArrayList<>(6);
            // The order added here must be the same for every row, because swapGroups exchanges
            // two rows' lists element by element.
            componentList.add(row.cbType);
            componentList.add(row.cbDoc);
            componentList.add(row.tfSearch);
            componentList.add(row.cbCount);
            componentList.add(row.cbFrom);
            componentList.add(row.cbTo);
            componentMap.put(letter, componentList);
            rows.add(row);

            // Y-Merker erhöhen
            iY++;
        }

        // Abstand unter der Button-Zeile
        int iButtonY = 35;

        // Logik abfragen
        addComponent(plDialog, layout, new JLabel("Logik"), 0, iY, 0, 10, 0, 10);
        // Eingabezeile erstellen
        JTextField tfLogik = new JTextField(getGlobalString(globals, "LOGIK", ""), 30);
        // Constraints holen
        GridBagConstraints constraints = new GridBagConstraints();
        // Zeile auf horizontal ausdehnen es verändert sich
        // nur die Breite
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Start Spalte angeben
        constraints.gridx = 1;
        // Start Zeile angeben
        constraints.gridy = iY;
        // Breite in Spalten angeben
        constraints.gridwidth = 3;
        // Höhe in Zeilen angeben
        constraints.gridheight = 1;
        // Dehnen Faktor für Breite angeben
        constraints.weightx = 1.0;
        // Dehnen Faktor für Höhe angeben
        constraints.weighty = 1.0;
        // Rand um die Zelle legen
        constraints.insets = new Insets(0, 5, 0, 5);
        // Constraints übertragen
        layout.setConstraints(tfLogik, constraints);

        // Komponente hinzufügen
        plDialog.add(tfLogik);
        
        // HG-Tage
        iY++;
        // Background CSV export schedule. HGTAG takes comma-separated weekday numbers (1 is
        // Monday) and HGUHR comma-separated HH:mm times. Both are checked on the server on focus
        // loss, like the other header fields.
        addComponentRight(plDialog, layout, new JLabel("csv-Export im Hintergrund an Tagen"), 3, iY, 0, 10, 0, 10);
        JTextField tfHgtag = new JTextField(getGlobalString(globals, "HGTAG", ""), 13);
        tfHgtag.setToolTipText("Wochentage, mit Kommas getrennt (1 = Montag, 2 = Dienstag, 3 = Mittwoch, ...)");
        addComponentHeight2TopLeft(plDialog, layout, tfHgtag, 4, iY, 0, 5, 0, 5);

        addComponentRight(plDialog, layout, new JLabel("csv-Export Uhrzeit"), 5, iY, 0, 10, 0, 10);
        JTextField tfHguhr = new JTextField(getGlobalString(globals, "HGUHR", ""), 5);
        tfHguhr.setToolTipText("Uhrzeiten, mit Kommas getrennt (Format: HH:mm)");
        addComponentHeight2TopLeft(plDialog, layout, tfHguhr, 6, iY, 0, 5, 0, 5);

        // PALANONYM
        iY++;
        // Export anonymisation: ANONYM holds the on/off flag, and ANONYM/PROFIL the profile name
        // chosen in the combo next to it.
        JCheckBox chkAnonymizeExport = new JCheckBox("csv-Export anonymisieren:");
        addComponentRight(plDialog, layout, chkAnonymizeExport, 3, iY, 0, 10, 0, 10);

        LinkedList<String> anonymizationProfiles;
        // Profile names are the first index of each two-level node whose second index is "name",
        // sorted. "Standard" is then removed and inserted at the front, so it is always first,
        // even if the tree had no such profile.
        anonymizationProfiles = globalsAnonymization.getGlobals().stream()
                .map(Global::getIndizes)
                .filter((final String[] indices) -> (indices.length == 2 && indices[1].equals("name")))
                .map((final String[] indices) -> indices[0])
                .sorted()
                .collect(Collectors.toCollection(LinkedList::new));
        // Standard Profil auf erste Stelle setzen
        anonymizationProfiles.remove("Standard");
        anonymizationProfiles.add(0, "Standard");

        // Items are added only after the dialog has been packed and this combo's size fixed,
        // further down.
        JComboBox cbAnonymizationProfile = new ExtendedPopupComboBox();
        addComponentHeight2TopLeft(plDialog, layout, cbAnonymizationProfile, 4, iY, 0, 5, 0, 5);

        // Lizenz checken
        if (!Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.PAL_ANONYMISIERUNG, true)) {
            // Without an active anonymisation licence, the checkbox is disabled and cleared and
            // the profile combo is disabled.
            chkAnonymizeExport.setEnabled(false);
            chkAnonymizeExport.setSelected(false);
            cbAnonymizationProfile.setEnabled(false);
            cbAnonymizationProfile.setSelectedItem("Standard");
        }

        // iY moves down two rows for OK and Cancel, then back three rows. The password controls
        // therefore share the export-schedule row, in columns 1 and 2.
        iY += 2;

        // Mnemonic für Ok-Button einsetzen
        btOk.setMnemonic(KeyEvent.VK_O);

        // OK-Button einfügen
        addComponent(plDialog, layout, btOk, 5, iY, 0, 5, iButtonY, 5);

        // Cancel-Button erzeugen
        JButton btCancel = new JButton("Abbrechen");

        // Mnemonic für Abbrechen-Button
        btCancel.setMnemonic(KeyEvent.VK_A);

        // Cancel-Button einfügen
        addComponent(plDialog, layout, btCancel, 6, iY, 0, 5, iButtonY, 5);

        // Passwort-Zeile merken
        iY -= 3;

        // Passwort holen
        String sPass = "";
        // The password is read again to configure the password controls. A failure here also ends
        // the method with "pE", before the dialog is shown.
        try
        {
            sPass = connector.getPassword(uci, "^PALI(\"\"LI\"\"," + patientListNumber + ",\"\"PASS\"\")");
        }
        catch (MumpsExecuteException | RemoteException ex)
        {
        	evaClient.getLogger().log(Level.SEVERE, "Das Passwort der PAL " + patientListNumber + " konnte nicht abgerufen werden", ex);
        	// Fehlercode liefern
        	return "pE";
        }
    
        // Passwort-Checkbox erstellen
        JCheckBox chkPassword = new JCheckBox("PAL mit Passwort schützen");
        // Checkbox anfügen
        addComponent(plDialog, layout, chkPassword, 1, iY, 0, 5, 0, 5);
        // Passwort noch nicht vorhanden?
        chkPassword.setEnabled(sPass.isEmpty());
        // Passwort-Checkbox entsprechend setzen
        chkPassword.setSelected(!sPass.isEmpty());
        // The protection checkbox is enabled only while no password exists, and ticked when one
        // does. An existing password is therefore cleared only through the change-password action:
        // entering an empty new password unticks the box and enables it again.
        chkPassword.setMnemonic(KeyEvent.VK_P);
        // Passwort-Feld erstellen
        JPasswordField pfPassword = new JPasswordField(sPass);
        // Feld nur aktiv, wenn Checkbox selektiert
        pfPassword.setEnabled(chkPassword.isSelected() && chkPassword.isEnabled());
        // Passwortfeld anfügen
        addComponent(plDialog, layout, pfPassword, 2, iY, 0, 5, 0, 5);
        iY++;

        // Password ändern-Knopf
        JButton btChangePassword = new JButton("Passwort ändern");
        // Ändern-Knopf anfügen
        addComponent(plDialog, layout, btChangePassword, 1, iY, 0, 5, 0, 5);
        // Kein Passwort vorhanden? Ändern deaktivieren
        btChangePassword.setEnabled(!sPass.isEmpty());
        // Mnemonic setzen
        btChangePassword.setMnemonic(KeyEvent.VK_W);
        
        
        // Checkbox für Passwort anzeigen
        JCheckBox chkShowPassword = new JCheckBox("Passwort anzeigen");
        // Feld nur aktiv, wenn Checkbox selektiert
        chkShowPassword.setEnabled(chkPassword.isSelected() && chkPassword.isEnabled());
        // Anzeige-Feld anfügen
        addComponent(plDialog, layout, chkShowPassword, 2, iY, 0, 5, 0, 5);
        
        // Command lock: the checkbox controls PATCMDSPERRE, and the combo names the text group
        // stored in PATCMDSPERRETG. The combo is enabled only while the box is ticked.
        JCheckBox chkDisableCommands = new JCheckBox("Andere Befehle sperren");
        JComboBox cbDisableCommandsTextGroup = new JComboBox();
        iY++;
        // Mnemonic für Befehlssperre
        chkDisableCommands.setMnemonic('b');
        // Tooltip für Befehlssperre
        chkDisableCommands.setToolTipText("<html>Patientenbezogene Befehle werden blockiert, solange die PAL nicht ausgeführt wurde.<br>"
                + "Dazu ist jedoch die Angabe einer Textgruppe notwendig, um darin Ausnahmen begründen zu können.</html>");
        // Hinweis beim ersten Aktivieren der Befehlssperre
        boolean finalCmdLockPresent = cmdLockPresent;
        chkDisableCommands.addItemListener(new ItemListener()
        {
        	// The listener's own copy of the server flag. Once the warning has been shown it is
        	// set to true, so the warning appears at most once per dialog however often the box is
        	// toggled.
        	private boolean cmdLockPresent = finalCmdLockPresent;
        	
            public void itemStateChanged(ItemEvent e) {

            	// The warning is shown only when the box becomes selected and no list had an
            	// active command lock when the dialog opened.
            	if (chkDisableCommands.isSelected() && !cmdLockPresent) {
            		
            		EvaOkDialog.getInstance(evaClient).showDialog(dlgPal, null, JOptionPane.OK_OPTION,
            				"Bedienungshinweis",
            				"PAL-Befehlssperre ist ein Profi-Tool",
            				"<html>Die PAL-Befehlssperre ist ein Profi-Tool und nur geeignet für Praxen, die sich<br>"
            				+ "sehr gut mit PAL auskennen.<br>"
            				+ "<br><font color='red'><b>Eine fehlerhafte Konfiguration kann Ihren Praxisalltag immens stören.</b></font><br>"
            				+ "<br>Wenn Sie sich unsicher sind, ob Sie die PAL korrekt konfiguriert haben, dann<br>wenden Sie sich bitte an unsere EVA-Anwendungshotline.<br><br>"
            				+ "Weitere Informationen zur PAL-Befehlssperre finden Sie in den <b>Release Notes</b><br>der Version <b>V241</b> unter <b>2. PAL &rarr; 2.2 Befehlssperre</b>.</html>");
            		// The selection is confirmed after the modal warning, and the flag is set so
            		// later toggles pass without warning.
            		chkDisableCommands.setSelected(true);
            		cmdLockPresent = true;
            		
            	}
            }
        });
        // Befehlssperre-Checkbox entsprechend setzen
        String patientCommandsDisabledValue = getGlobalString(globals, "PATCMDSPERRE", "");
        // Only the exact value "1" ticks the box; the null test guards the equals call.
        chkDisableCommands.setSelected(patientCommandsDisabledValue != null && patientCommandsDisabledValue.equals("1"));
        // Checkbox anfügen
        addComponent(plDialog, layout, chkDisableCommands, 1, iY, 3, 5, 0, 5);
         iY++;
        JLabel lbDisableCommandsTextGroup = new JLabel("Textgruppe:");
        // With the displayed mnemonic and setLabelFor, the label's mnemonic key moves focus to the
        // text-group combo.
        lbDisableCommandsTextGroup.setDisplayedMnemonic('t');
        // Anfügen
        addComponent(plDialog, layout, lbDisableCommandsTextGroup, 1, iY, 0, 10, iButtonY, 0);
        lbDisableCommandsTextGroup.setLabelFor(cbDisableCommandsTextGroup);

        // The offered text groups are the single-index TG nodes, in getGlobals order. The stored
        // PATCMDSPERRETG is then selected.
        for (Global textGroupGlobal : globalsTg.getGlobals()) {
            if (textGroupGlobal.getIndizes().length == 1) {
                cbDisableCommandsTextGroup.addItem(textGroupGlobal.getIndizes()[0]);
            }
        }
        cbDisableCommandsTextGroup.setSelectedItem(getGlobalString(globals, "PATCMDSPERRETG", ""));
        // A second item listener keeps the text-group combo enabled only while the lock box is
        // ticked. The next statement applies the same rule to the initial state.
        chkDisableCommands.addItemListener(e -> cbDisableCommandsTextGroup.setEnabled(chkDisableCommands.isSelected()));
        cbDisableCommandsTextGroup.setEnabled(chkDisableCommands.isSelected());
        addComponent(plDialog, layout, cbDisableCommandsTextGroup, 2, iY, 0, 10, iButtonY, 0);
        // Event für Passwortschutz
        chkPassword.addItemListener(new ItemListener()
        {

            // Unticking disables the password field but keeps its content. On save, an unticked
            // box writes an empty PASS and skips setPassword.
            public void itemStateChanged(ItemEvent e)
            {
                // Passwortfeld nur aktiv, wenn Checkbox selektiert
                pfPassword.setEnabled(chkPassword.isSelected());
                // Feld nur aktiv, wenn Checkbox selektiert
                chkShowPassword.setEnabled(chkPassword.isSelected());
            }
        });

        // Event für Passwort anzeigen
        chkShowPassword.addItemListener(new ItemListener()
        {

            // An echo character of 0 shows the password as clear text. Deselecting restores '*'.
            public void itemStateChanged(ItemEvent e)
            {
                // Event-Quelle Selektiert?
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    // Anzeigen
                    pfPassword.setEchoChar((char) 0);
                }
                // Deselektiert?
                else
                {
                    // Echo-Zeichen setzen
                    pfPassword.setEchoChar('*');
                }
            }
        });

        // Row key handling is attached only now, because those listeners refer to neighbouring
        // rows and to tfLogik, which must exist first.
        addConditionKeyListeners(rows, tfLogik);

        // Soll das Logik-Feld verlassen werden?
        tfLogik.addKeyListener(new KeyAdapter() {
            // Enter moves to the export-days field only when more than 200 ms have passed since
            // the last logic error dialog closed. An Enter released right after closing that
            // dialog therefore stays in the logic field; a later Enter also marks the logic as
            // valid again.
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Zeitdifferenz zwischen LogikFehlerEnter und jetzt ermitteln
                    long lTh = new Date().getTime() - dateLogicErrorEnter.getTime();
                    // Differenz größer als 200 ms?
                    if (lTh > 200)
                    {
                        // Logik gültig setzen
                        logicValid = true;
                        // HG-Tage anspringen
                        tfHgtag.requestFocusInWindow();
                    }
                }
            }
        });

        // Enter chain after the logic field: days, then time, then the OK button.
        addEnterFocusKeyListener(tfHgtag, tfHguhr);
        addEnterFocusKeyListener(tfHguhr, btOk);

        // ENTER auf dem OK-Button
        btOk.addKeyListener(new KeyAdapter() {
            // Handled on key press. logicValid is set to true before the click, so checkLogicError
            // shows its dialog again if the logic is still wrong.
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Logik gültig setzen
                    logicValid = true;
                    // Feuere OK-Ereignis
                    btOk.doClick();
                }
            }
        });

        // ENTER auf dem Abbrechen-Button
        btCancel.addKeyListener(new KeyAdapter() {
            // Enter on Cancel clicks it, and the action handler then sets the return value "pA".
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Feuere Abbrechen-Ereignis
                    btCancel.doClick();
                }
            }
        });


        // The first Enter released within 2000 ms of the dialog's start is swallowed once; after
        // that, every Enter moves to the description. Example: Enter at 500 ms keeps focus and
        // clears the flag, and an Enter at 1500 ms then moves on. An Enter after 2500 ms clears
        // the flag and moves on at once.
        tfName.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // ENTER im Name-Feld?
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Zeitdifferenz zwischen Dialog-Start und jetzt ermitteln
                    if (ignoreEnterInNameField)
                    {
                        long lTh = new Date().getTime() - dateDialogStart.getTime();
                        // Differenz älter als zwei Sekunden?
                        if (lTh > 2000)
                        {
                            // ENTER nicht mehr ignorieren
                            ignoreEnterInNameField = false;
                        }
                    }
                    // Ignorieren entfallen?
                    if (!ignoreEnterInNameField)
                    {
                        // Beschreibung-Feld anspringen
                        tfDescription.requestFocusInWindow();
                    }
                    ignoreEnterInNameField = false;
                }
                // The name field's traversal keys were disabled when it was created, so Tab
                // arrives here as a key event and is turned into the move to the description.
                if (e.getKeyCode() == KeyEvent.VK_TAB)
                {
                    // Beschreibung-Feld anspringen
                    tfDescription.requestFocusInWindow();
                    tfDescription.requestFocus(true);
                }
            }
        });

        // Forward chain through the header controls in visual order. Targets up to
        // rbWennBedingungenNichtErfuellt already had Tab traversal disabled at creation, so false
        // is enough there. For later targets, the flag disables it the first time the chain
        // reaches them, so their own link can receive the next Tab.
        addFocusChainKeyListener(tfDescription, rbErgebnis, false);
        addFocusChainKeyListener(rbErgebnis, rbPatientenliste, false);
        addFocusChainKeyListener(rbPatientenliste, rbFalldaten, false);
        addFocusChainKeyListener(rbFalldaten, rbSOrtierungNummerisch, false);
        addFocusChainKeyListener(rbSOrtierungNummerisch, rbSortierungAlphabetisch, false);
        addFocusChainKeyListener(rbSortierungAlphabetisch, rbSortierungAlter, false);
        addFocusChainKeyListener(rbSortierungAlter, tfGruppe, false);
        addFocusChainKeyListener(tfGruppe, tfBefehl, false);
        addFocusChainKeyListener(tfBefehl, rbNein, false);
        addFocusChainKeyListener(rbNein, rbWennBedingungenErfuellt, false);
        addFocusChainKeyListener(rbWennBedingungenErfuellt, rbWennBedingungenNichtErfuellt, true);
        addFocusChainKeyListener(rbWennBedingungenNichtErfuellt, tfKuerzel, true);
        addFocusChainKeyListener(tfKuerzel, btSchriftfarbe, true);
        addFocusChainKeyListener(btSchriftfarbe, btHintergrundfarbe, true);
        addFocusChainKeyListener(btHintergrundfarbe, rbIcon, true);
        addFocusChainKeyListener(rbIcon, taAnzeige, true);
        // Both the icon radio and the icon button lead on to the screens field, so the chain
        // continues whichever of them has focus.
        addFocusChainKeyListener(btIcon, taAnzeige, true);
        addFocusChainKeyListener(taAnzeige, cbSearchFrom, true);
        // The search-period combos are editable, so their editor components are the key sources.
        // The to-combo passes Enter on to row A's type combo, linking the header chain with the
        // row chain.
        addFocusChainKeyListener(cbSearchFrom.getEditor().getEditorComponent(), cbSearchTo, true);
        addEnterFocusKeyListener(cbSearchTo.getEditor().getEditorComponent(), rows.get(0).cbType);

        // Header text fields checked on focus loss, each mapped to its global key. The key serves
        // both as the stored index and as the check name sent to the server. The LinkedHashMap
        // keeps this order for the loops.
        LinkedHashMap<JTextField, String> checkedTextFields = new LinkedHashMap<>();
        checkedTextFields.put(tfLogik, "LOGIK");
        checkedTextFields.put(tfName, "BEZ");
        checkedTextFields.put(tfDescription, "TEXT");
        checkedTextFields.put(tfHgtag, "HGTAG");
        checkedTextFields.put(tfHguhr, "HGUHR");
        checkedTextFields.put(tfBefehl, "BEFEHL");
        checkedTextFields.put(tfGruppe, "GRUPPE");
        checkedTextFields.put(taAnzeige, "ANBS");

        // Shared focus listener for every row's search field and the header text fields. On focus
        // loss it marks the logic as valid, runs the server check for whichever field sent the
        // event, and restores its background. On focus gain it applies the highlight. A row's
        // search field is checked as "such" plus the letter, under its Z index and F2: row C uses
        // "suchC", "Z03", "F2".
        FocusListener listenerEvaCheckFocus = new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Logik als gültig ansehen, da neue Eintragung
                logicValid = true;

                // Suchtextfelder prüfen
                for (ConditionRow row : rows)
                {
                    if (e.getSource().equals(row.tfSearch))
                    {
                        checkEvaTextFieldError(plDialog, row.cbType, row.tfSearch, "such" + row.letter, row.zRow, "F2");
                        // Hintergrund zurücksetzen
                        row.tfSearch.setBackground(DEFAULT_BACKGROUND);
                    }
                }

                for (Map.Entry<JTextField, String> entry : checkedTextFields.entrySet())
                {
                    if (e.getSource().equals(entry.getKey()))
                    {
                        checkEvaTextFieldError(plDialog, null, entry.getKey(), entry.getValue(), entry.getValue(), "");
                        // Hintergrund zurücksetzen
                        entry.getKey().setBackground(DEFAULT_BACKGROUND);
                    }
                }

                // After its check, the abbreviation field gets the KUHG colour read when the
                // dialog opened, or white if none was stored, instead of DEFAULT_BACKGROUND.
                if (e.getSource().equals(tfKuerzel))
                {
                    checkEvaTextFieldError(plDialog, null, tfKuerzel, "KUE", "KUE", "");
                    // Hintergrund zurücksetzen
                    Color cHintergrundfarbe1 = Color.WHITE;

                    // Hintergrundfarbe existiert?
                    if (sHintergrundfarbe.length() > 0)
                    {
                        // Farbobjekt erstellen
                        cHintergrundfarbe1 = new Color(parseColorValue(sHintergrundfarbe, 0), parseColorValue(sHintergrundfarbe, 1),
                                parseColorValue(sHintergrundfarbe, 2), parseColorValue(sHintergrundfarbe, 3));
                    }
                    // Hintergrundfarbe setzen
                    tfKuerzel.setBackground(cHintergrundfarbe1);
                }
            }

            @Override
            public void focusGained(FocusEvent e)
            {
                // Hintergrund bei Fokus hervorheben
                for (ConditionRow row : rows)
                {
                    if (e.getSource().equals(row.tfSearch))
                    {
                        row.tfSearch.setBackground(FOCUS_BACKGROUND);
                    }
                }

                for (JTextField field : checkedTextFields.keySet())
                {
                    if (e.getSource().equals(field))
                    {
                        field.setBackground(FOCUS_BACKGROUND);
                    }
                }

                if (e.getSource().equals(tfKuerzel))
                {
                    tfKuerzel.setBackground(FOCUS_BACKGROUND);
                }
            }

        };

        // Aktionsereignis für Typ-Auswahl
        ActionListener listenerResetLogic = new ActionListener()
        {

            // Selecting a type only resets logicValid. The type is sent as context in the other
            // fields' server checks.
            public void actionPerformed(ActionEvent e)
            {
                // Logik als gültig ansehen, da neue Eintragung
                logicValid = true;
            }
        };

        // Aktionsereignis für ComboBox-Prüfung
        ActionListener listenerEvaCheck = new ActionListener()
        {
            // Server check for the editable row combos and the header period combos, run on each
            // action event, that is, when an item is chosen or an edit is committed. The check
            // name is a prefix plus the row letter: von, bis, do and anz for from, to, document
            // and count. For example, row B's count is checked as "anzB" against Z02/F3, with row
            // B's type as context.
            public void actionPerformed(ActionEvent e) {
                // Logik als gültig ansehen, da neue Eintragung
                logicValid = true;

                for (ConditionRow row : rows)
                {
                    if (e.getSource().equals(row.cbFrom))
                    {
                        checkEvaComboError(plDialog, row.cbType, row.cbFrom, "von" + row.letter, row.zRow, "F4");
                    }
                    if (e.getSource().equals(row.cbTo))
                    {
                        checkEvaComboError(plDialog, row.cbType, row.cbTo, "bis" + row.letter, row.zRow, "F5");
                    }
                    if (e.getSource().equals(row.cbDoc))
                    {
                        checkEvaComboError(plDialog, row.cbType, row.cbDoc, "do" + row.letter, row.zRow, "F6");
                    }
                    if (e.getSource().equals(row.cbCount))
                    {
                        checkEvaComboError(plDialog, row.cbType, row.cbCount, "anz" + row.letter, row.zRow, "F3");
                    }
                }

                if (e.getSource().equals(cbSearchFrom))
                {
                    checkEvaComboError(plDialog, null, cbSearchFrom, "TVON", "TVON", "");
                }

                if (e.getSource().equals(cbSearchTo))
                {
                    checkEvaComboError(plDialog, null, cbSearchTo, "TBIS", "TBIS", "");
                }
            }
        };

        // Aktionsereignis für Buttons
        ActionListener listenerAction = new ActionListener()
        {
            // Condition views for all sixteen rows keyed by letter, built once when the listener
            // is created. The merge function only matters for duplicate letters, which the fixed
            // letter list does not contain.
            private final HashMap<String, PALCondition> palConditions =
                    rows.stream()
                            .map(row -> new PALCondition(row.letter, row.cbType, row.cbDoc, row.tfSearch, row.cbCount, row.cbFrom, row.cbTo))
                            .collect(Collectors.toMap(PALCondition::getCondition, x -> x, (k1, k2) -> k1, HashMap::new));
            // One handler for the icon radio, OK, Cancel and the change-password button. Each
            // branch tests the event source, so an event runs only its own branch.
            public void actionPerformed(ActionEvent e)
            {
                // Icon-Auswahl
                if (e.getSource().equals(rbIcon)) {
                    // Icon ausgewählt?
                    if (rbIcon.isSelected()) {
                        // Icon-Knopf aktivieren
                        btIcon.setEnabled(true);
                    }
                    // Unticking clears the button and the stored icon string, so saving writes an
                    // empty ICON. Ticking again only enables the button until a new icon is
                    // chosen.
                    if (!rbIcon.isSelected()) {
                        // Icon entfernen
                        btIcon.setIcon(null);
                        btIcon.setText("  ");
                        btIcon.setEnabled(false);
                        iconSizeContextName = "";
                    }
                }

                // Patientenliste speichern?
                if (okClickAllowed && e.getSource().equals(btOk))
                {
                    // Bedingungen auf Plausibilität prüfen
                    HashMap<String, ArrayList<String>> errors = new HashMap<>();
                    // An empty error list is created for each letter A to P in advance, so
                    // errors.get never returns null when a condition adds a message.
                    Arrays.stream("ABCDEFGHIJKLMNOP".split(""))
                            .forEach(letter -> errors.put(letter, new ArrayList<>()));
                    // Extra rules apply only to type "ePA-ErstbefAbr.": count must be empty, =0,
                    // =1, <1 or >0, and from and to must both be empty or mark the start and end
                    // of the same quarter. Conditions of other types add no errors here.
                    for (PALCondition palCondition : palConditions.values()) {
                        // Anzahl bei ePA-Erstbefüllung prüfen
                        if (palCondition.getType().equals("ePA-ErstbefAbr.")) {
                            if (!palCondition.getCount().isEmpty() &&
                                !palCondition.getCount().equals("=0") &&
                                !palCondition.getCount().equals("=1") &&
                                !palCondition.getCount().equals("<1") &&
                                !palCondition.getCount().equals(">0")) {
                                errors.get(palCondition.getCondition()).add("<i>Anzahl</i> muss =0, =1, >0 oder <1 entsprechen (leer entspricht =1)");
                            }
                            // Zeitraum muss ein Quartal bilden
                            if ((palCondition.getFrom().isEmpty() && palCondition.getTo().isEmpty()) ||
                                (palCondition.getFrom().matches("QA([+\\-]\\d{1,4}M)?") && palCondition.getTo().matches("QE([+\\-]\\d{1,4}M)?") &&
                                 (!palCondition.getFrom().endsWith("M") || Integer.parseInt(palCondition.getFrom().replaceAll("[^\\d]", "")) % 3==0) &&
                                 (!palCondition.getTo().endsWith("M") || Integer.parseInt(palCondition.getTo().replaceAll("[^\\d]", "")) % 3==0) &&
                                 palCondition.getFrom().substring(2).equals(palCondition.getTo().substring(2)))) {
                            } else {
                                // The accepted quarter form is QA for from and QE for to, both
                                // with the same optional month offset, which must be a multiple of
                                // three. "QA" to "QE" and "QA-3M" to "QE-3M" pass. "QA-1M" to
                                // "QE-1M" fails on 1 % 3. "QA" to "QE-3M" fails because the text
                                // after the first two characters differs.
                                errors.get(palCondition.getCondition()).add("<i>Von</i> und <i>Bis</i> müssen Anfang und Ende desselben Quartals bilden (z. B. von QA bis QE)");
                            }
                        }
                    }
                    // If any list holds a message, one warning lists the affected conditions,
                    // sorted by letter, with their type and messages as HTML. The method then
                    // returns without saving, and the dialog stays open.
                    if (errors.values().stream().anyMatch(list -> !list.isEmpty())) {
                        EvaOkDialog.getInstance(evaClient).showDialog(plDialog, null, JOptionPane.WARNING_MESSAGE,
                                "Fehler",
                                "PAL-Bedingungen sind fehlerhaft",
                                "<html>Eine oder mehrere PAL-Bedingungen sind fehlerhaft:<br><br>" +
                                errors.entrySet().stream()
                                    .filter(entry -> !entry.getValue().isEmpty())
                                        .sorted((o1, o2) -> o1.getKey().compareTo(o2.getKey()))
                                    .map(entry -> "<b>Bedingung " + entry.getKey() + " (" + palConditions.get(entry.getKey()).getType() + ")</b><ul><li>" + String.join("</li><li>", entry.getValue()) + "</li></ul>")
                                    .collect(Collectors.joining())
                               + "</html>");
                        return;
                    }

                    // wait 200ms for other events to be thrown
                    try {
                        // Pauses the calling thread for 200 ms. okClickAllowed is read again
                        // afterwards, because the field checks clear it while their error message
                        // is shown.
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                    }

                    // checkLogicError shows its error only while logicValid is still true, and it
                    // leaves the outcome in logicValid. The save condition below therefore reads
                    // the flag instead of the return value.
                    if (okClickAllowed) {

                        // Auswertungslogik prüfen
                        checkLogicError(plDialog, rows.get(0).cbType, rows.get(1).cbType,
                                rows.get(2).cbType, rows.get(3).cbType,
                                rows.get(4).cbType, rows.get(5).cbType,
                                rows.get(6).cbType, rows.get(7).cbType,
                                rows.get(8).cbType, rows.get(9).cbType,
                                rows.get(10).cbType, rows.get(11).cbType,
                                rows.get(12).cbType, rows.get(13).cbType,
                                rows.get(14).cbType, rows.get(15).cbType,
                                tfLogik);
                        // OK erlaubt und Logik gültig?
                        if (okClickAllowed && logicValid)
                        {
                            // Name übernehmen
                            String sValue = tfName.getText();
                            // Values go into the in-memory tree first. setGlobalString writes a
                            // one-level node when the second index is empty and a two-level node
                            // otherwise. The server is updated only after every field has been
                            // copied.
                            setGlobalString(globals, sValue, "BEZ", "");
                            // Beschreibung übernehmen
                            sValue = tfDescription.getText();
                            setGlobalString(globals, sValue, "TEXT", "");
                            // Gruppe übernehmen
                            sValue = tfGruppe.getText();
                            setGlobalString(globals, sValue, "GRUPPE", "");
                            // Befehl übernehmen
                            sValue = tfBefehl.getText();
                            setGlobalString(globals, sValue, "BEFEHL", "");
                            // Kürzel übernehmen
                            sValue = tfKuerzel.getText();
                            setGlobalString(globals, sValue, "KUE", "");
                            // Bildschirme für Anzeige übernehmen
                            sValue = taAnzeige.getText();
                            setGlobalString(globals, sValue, "ANBS", "");
                            // Schriftfarbe übernehmen
                            sValue = "";
                            // Colours are stored as decimal red,green,blue,alpha, so opaque black
                            // becomes "0,0,0,255", the format parseColorValue reads back when the
                            // dialog opens.
                            sValue = sValue + Integer.toString(tfKuerzel.getForeground().getRed());
                            sValue = sValue + "," + Integer.toString(tfKuerzel.getForeground().getGreen());
                            sValue = sValue + "," + Integer.toString(tfKuerzel.getForeground().getBlue());
                            sValue = sValue + "," + Integer.toString(tfKuerzel.getForeground().getAlpha());
                            setGlobalString(globals, sValue, "KUFG", "");
                            // Hintergrundfarbe übernehmen
                            sValue = "";
                            sValue = sValue + Integer.toString(tfKuerzel.getBackground().getRed());
                            sValue = sValue + "," + Integer.toString(tfKuerzel.getBackground().getGreen());
                            sValue = sValue + "," + Integer.toString(tfKuerzel.getBackground().getBlue());
                            sValue = sValue + "," + Integer.toString(tfKuerzel.getBackground().getAlpha());
                            setGlobalString(globals, sValue, "KUHG", "");
                            // Ausgabe übernehmen
                            sValue = "";
                            // Each radio group is mapped to its stored letter. If no button in the
                            // group is selected, the value stays empty.
                            if (rbErgebnis.isSelected())
                            {
                                sValue = "E";
                            }
                            if (rbPatientenliste.isSelected())
                            {
                                sValue = "P";
                            }
                            if (rbFalldaten.isSelected())
                            {
                                sValue = "F";
                            }
                            setGlobalString(globals, sValue, "AUSGABE", "");
                            // Sortierung übernehmen
                            sValue = "";
                            if (rbSOrtierungNummerisch.isSelected())
                            {
                                sValue = "N";
                            }
                            if (rbSortierungAlphabetisch.isSelected())
                            {
                                sValue = "A";
                            }
                            if (rbSortierungAlter.isSelected())
                            {
                                sValue = "G";
                            }
                            setGlobalString(globals, sValue, "SORT", "");
                            // Falldaten Prüfung übernehmen
                            sValue = "";
                            if (rbWennBedingungenErfuellt.isSelected())
                            {
                                sValue = "J";
                            }
                            if (rbWennBedingungenNichtErfuellt.isSelected())
                            {
                                sValue = "N";
                            }
                            setGlobalString(globals, sValue, "PRUEF", "");
                            // Icon übernehmen
                            sValue = "";
                            // ICON is saved only while the icon radio is ticked; otherwise an
                            // empty string is written.
                            if (rbIcon.isSelected()) {
                                sValue = iconSizeContextName;
                            }
                            setGlobalString(globals, sValue, "ICON", "");
                            // Logik übernehmen
                            setGlobalString(globals, tfLogik.getText(), "LOGIK", "");
                            // HgTage übernehmen
                            setGlobalString(globals, tfHgtag.getText(), "HGTAG", "");
                            // HgUhr übernehmen
                            setGlobalString(globals, tfHguhr.getText(), "HGUHR", "");
                            // Combo selections are cast to String. The row loop below writes each
                            // row's type, document, search text, count, from and to under its Z
                            // index with subindices F1, F6, F2, F3, F4 and F5.
                            setGlobalString(globals, (String)cbSearchFrom.getSelectedItem(), "TVON", "");
                            setGlobalString(globals, (String)cbSearchTo.getSelectedItem(), "TBIS", "");
                            // Alle Bedingungen übernehmen
                            for (ConditionRow row : rows)
                            {
                                // Typ übernehmen
                                setGlobalString(globals, (String) row.cbType.getSelectedItem(), row.zRow, "F1");
                                // Dokukürzel übernehmen
                                setGlobalString(globals, (String) row.cbDoc.getSelectedItem(), row.zRow, "F6");
                                // Gesuchter String übernehmen
                                setGlobalString(globals, row.tfSearch.getText(), row.zRow, "F2");
                                // Anzahl übernehmen
                                setGlobalString(globals, (String) row.cbCount.getSelectedItem(), row.zRow, "F3");
                                // From-Wert übernehmen
                                setGlobalString(globals, (String) row.cbFrom.getSelectedItem(), row.zRow, "F4");
                                // To-Wert übernehmen
                                setGlobalString(globals, (String) row.cbTo.getSelectedItem(), row.zRow, "F5");
                            }

                            // Passwortschutz aus?
                            if (!chkPassword.isSelected())
                            {
                                // Passwort löschen
                                setGlobalString(globals, "", "PASS", "");
                            }
                            // Befehle sperren
                            setGlobalString(globals, chkDisableCommands.isSelected() ? "1" : "0", "PATCMDSPERRE", "");
                            // A null selection in the lock combo is stored as an empty text-group
                            // name.
                            setGlobalString(globals, Optional.ofNullable(cbDisableCommandsTextGroup.getSelectedItem()).orElse("").toString(), "PATCMDSPERRETG", "");

                            // Anonymisierungsmodus
                            setGlobalString(globals, chkAnonymizeExport.isSelected() ? "1" : "0", "ANONYM", "");
                            // After this, the tree is sent with setGlobals, the password is stored
                            // if the box is ticked, the list node is stamped with the server's $H
                            // value, and setUUID is called for the list number. A RemoteException
                            // or MumpsExecuteException at any step skips the remaining steps and
                            // shows an error message.
                            setGlobalString(globals, cbAnonymizationProfile.getSelectedItem() != null ? cbAnonymizationProfile.getSelectedItem().toString() : "", "ANONYM", "PROFIL");
                            // Globals zurückschreiben
                            try
                            {
                            	// Globals speichern
                                connector.setGlobals(uci, globals);
                                // Passwort für PAL sichern
                                if (chkPassword.isSelected() && pfPassword.getPassword() != null) {
									// pfPassword.getPassword is passed as a char array, the form
									// JPasswordField returns.
									connector.setPassword(uci, "^PALI(\"\"LI\"\"," + patientListNumber + ",\"\"PASS\"\")", pfPassword.getPassword());
                                }
                                // PAL-Liste updaten
                                connector.executeCommand(uci, "S ^PALI(\"LI\",\"" + patientListNumber + "\")=$H");
                                // PAL-UUID
                                connector.executeCommand(uci, "D setUUID^PALI(" + patientListNumber + ")");
                            }
                            catch (RemoteException | MumpsExecuteException ex)
                            {
                                // Fehler protokollieren
                                evaClient.getLogger().log(java.util.logging.Level.SEVERE, "PAL " + patientListNumber + " konnte nicht gespeichert werden", ex);
                                // Dialog bleibt offen, damit erneut gespeichert oder abgebrochen werden kann
                                JOptionPane.showMessageDialog(plDialog, "PAL " + patientListNumber + " konnte nicht gespeichert werden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                                // The dialog stays open and its return value stays unset, so the
                                // user can save again or cancel.
                                return;
                            }

                            // RückgabeWert
                            String retVal = "pO";
                            // RückgabeWert setzen
                            dlgPal.setReturnValue(retVal);
                            // Dialog schließen
                            dlgPal.dispose();
                        }
                    }
                }
                // Abbrechen?
                if (e.getSource().equals(btCancel))
                {
                    // RückgabeWert
                    String retVal = "pA";
                    // RückgabeWert setzen
                    dlgPal.setReturnValue(retVal);
                    // Dialog schließen
                    dlgPal.dispose();
                }
                // Change-password flow: read the current password again, ask for it with the
                // shared PasswordDialog, then ask for a new one with PasswordInputDialog. A
                // non-empty new value goes into the field. An empty one unticks the protection box
                // and enables it again. Nothing reaches the server before OK, and afterwards the
                // button is disabled for the rest of the dialog.
                if (e.getSource().equals(btChangePassword)) {
                    
                     // A read failure is only logged; sPass then stays empty and is passed to the
                     // password dialog as the value to match.
                     String sPass = "";
                    try {
                        sPass = connector.getPassword(uci,
                                "^PALI(\"\"LI\"\"," + patientListNumber + ",\"\"PASS\"\")");
                    } catch (MumpsExecuteException | RemoteException ex) {
                        Logger.getLogger(PatientenListeDialog.class.getName()).
                                log(Level.SEVERE, null, ex);
                    }

                    // Passwort konfiguriert?
                    if (pfPassword.getPassword() != null)
                    {
                        // PasswordDialog
                        boolean retVal = dlgPassword.showDialog(plDialog, plDialog.getLocation(), sPass.toCharArray(),
                                "Patientenliste Definition", "Passwort ändern", "Um das Passwort zu ändern, geben Sie bitte zuerst das aktuelle Passwort ein");
                        if (retVal)
                        {
                            // PasswordDialog
                            PasswordInputDialog dlgPasswordNeu = new PasswordInputDialog(evaClient);

                            String retValString = dlgPasswordNeu.showDialog(plDialog, plDialog.getLocation(), "Patientenliste Definition",
                                    "Passwort ändern", "Bitte geben Sie ein neues Passwort ein.");

                            // A null result from the input dialog leaves the field, checkboxes and
                            // button unchanged.
                            if (retValString != null && !retValString.isEmpty())
                            {
                                pfPassword.setText(retValString);
                                chkShowPassword.setEnabled(true);
                                btChangePassword.setEnabled(false);
                            }
                            else if (retValString != null && retValString.isEmpty())
                            {
                                pfPassword.setText("");
                                chkPassword.setEnabled(true);
                                chkPassword.setSelected(false);
                                btChangePassword.setEnabled(false);
                            }
                        }
                    }
                }
            }
        };

        // When F9 requested completion while focus was elsewhere, OK is clicked here once it gains
        // focus. AWT delivers focus loss to the previous field first, so that field's check has
        // already run, and a failed check clears finishRequested, so no click follows.
        FocusListener listenerOkButtonFocus = new FocusListener()
        {

            @Override
            public void focusGained(FocusEvent ev)
            {
                // Fertig angefordert?
                if (finishRequested)
                {
                    // OK-Button auslösen
                    btOk.doClick();
                }
            }

            @Override
            public void focusLost(FocusEvent ev)
            {

            }
        };

        // Type combos are highlighted on the combo itself; the editable document, count, from and
        // to combos on their editor.
        for (ConditionRow row : rows) {
            addComboFocusHighlight(row.cbType);
            addEditorFocusHighlight(row.cbDoc);
            addEditorFocusHighlight(row.cbCount);
            addEditorFocusHighlight(row.cbFrom);
            addEditorFocusHighlight(row.cbTo);
        }
        addEditorFocusHighlight(cbSearchFrom);
        addEditorFocusHighlight(cbSearchTo);

        // FocusListener für OK-Button einsetzen
        btOk.addFocusListener(listenerOkButtonFocus);
        // ActionListener für Buttons einsetzen
        btOk.addActionListener(listenerAction);
        // OK and Cancel share listenerAction with the icon radio and the change-password button.
        // It is registered only after every control it refers to exists.
        btCancel.addActionListener(listenerAction);

        // ActionListener für Icon-Auswahl
        rbIcon.addActionListener(listenerAction);
        btChangePassword.addActionListener(listenerAction);
        // FocusListener + EventListener for EvaCheck verwenden
        for (ConditionRow row : rows)
        {
            // Editable row combos are checked on action events and the search field on focus loss.
            // The type combo only resets logicValid.
            row.cbFrom.addActionListener(listenerEvaCheck);
            row.cbTo.addActionListener(listenerEvaCheck);
            row.cbDoc.addActionListener(listenerEvaCheck);
            row.cbCount.addActionListener(listenerEvaCheck);
            row.tfSearch.addFocusListener(listenerEvaCheckFocus);

            // ListenerResetLogic verwenden
            row.cbType.addActionListener(listenerResetLogic);
        }

        // Header text fields use the same focus listener. Whether a field is in checkedTextFields
        // or is tfKuerzel decides which check runs.
        tfName.addFocusListener(listenerEvaCheckFocus);
        tfDescription.addFocusListener(listenerEvaCheckFocus);
        tfKuerzel.addFocusListener(listenerEvaCheckFocus);

        tfBefehl.addFocusListener(listenerEvaCheckFocus);
        tfGruppe.addFocusListener(listenerEvaCheckFocus);
        tfLogik.addFocusListener(listenerEvaCheckFocus);
        taAnzeige.addFocusListener(listenerEvaCheckFocus);

        cbSearchFrom.addActionListener(listenerEvaCheck);
        cbSearchTo.addActionListener(listenerEvaCheck);

        tfHgtag.addFocusListener(listenerEvaCheckFocus);
        tfHguhr.addFocusListener(listenerEvaCheckFocus);

        // Escape-Aktion als Action erzeugen
        AbstractAction escAction = new AbstractAction()
        {
            // Escape goes through the Cancel button, so it sets the same return value "pA".
            public void actionPerformed(ActionEvent ev)
            {
                // Feuere Cancel-Ereignis
                btCancel.doClick();
            }
        };
        // F9-Aktion als Action erzeugen
        AbstractAction f9Action = new AbstractAction()
        {
            // F9 finishes the dialog. If OK already has focus, it is clicked directly. Otherwise
            // focus is requested, and the OK focus listener clicks once focus arrives, after the
            // previous field's check.
            public void actionPerformed(ActionEvent ev)
            {
                // Fertig angefordert
                finishRequested = true;
                // Fokus?
                if (btOk.isFocusOwner())
                {
                    // Ok-Knopf simulieren
                    btOk.doClick();
                }
                // Der Ok-Button erhält nun den Fokus und FertigAngefordert wird ausgewertet
                else
                {
                    // Ok anfordern und Auswertung nach Fokuswechsel
                    btOk.requestFocus();
                }
            }
        };
        
        // Numpad 9 action, bound only when numlock is false. A Robot sends one Backspace press and
        // release, 10 ms apart, and then the action does the same as F9. Robot creation failures
        // and interruptions are ignored, and the F9 part still runs.
        AbstractAction num9Action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent ev)
            {
                try
                {
                    Robot r = new Robot();

                    r.keyPress(KeyEvent.VK_BACK_SPACE);
                    Thread.sleep(10);
                    r.keyRelease(KeyEvent.VK_BACK_SPACE);
                    Thread.sleep(10);
                    }
                    catch (AWTException | InterruptedException e1)
                    {
                    }
                // Fertig angefordert
                finishRequested = true;
                // Fokus?
                if (btOk.isFocusOwner())
                {
                    // Ok-Knopf simulieren
                    btOk.doClick();
                }
                // Der Ok-Button erhält nun den Fokus und FertigAngefordert wird ausgewertet
                else
                {
                    // Ok anfordern und Auswertung nach Fokuswechsel
                    btOk.requestFocus();
                }
            }
        };
        
        // Action for the other numpad keys when numlock is false: the same synthetic Backspace,
        // then only a system beep.
        AbstractAction beepAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent ev)
            {
                try
                {
                    Robot r = new Robot();

                    r.keyPress(KeyEvent.VK_BACK_SPACE);
                    Thread.sleep(10);
                    r.keyRelease(KeyEvent.VK_BACK_SPACE);
                    Thread.sleep(10);
                    }
                catch (AWTException | InterruptedException e1)
                {
                }
                // einfach nur ein beep
                Toolkit.getDefaultToolkit().beep();
            }
        };
        
        // EscActionKey
        String ESCActionKey = "EscapePushed";
        // Mnemonic Handler erhalten
        plDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCActionKey);
        // Escape is bound in the root pane's WHEN_IN_FOCUSED_WINDOW map, so it works whichever
        // control has focus. F9 and the numpad keys use the same map.
        ActionMap ESCactionMap = plDialog.getRootPane().getActionMap();
        ESCactionMap.put(ESCActionKey, escAction);

        // F9ActionKey
        String f9ActionKey = "F9Pushed";
        // Mnemonic Handler erhalten
        plDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), f9ActionKey);
        ActionMap f9actionMap = plDialog.getRootPane().getActionMap();
        f9actionMap.put(f9ActionKey, f9Action);
        
         // NumpadActionKeys
        if(numlock == false) {
        // The numpad bindings are added only when the caller passes numlock as false. Otherwise
        // this dialog binds no numpad keys.
        String num9ActionKey = "F9numPushed";
        // Mnemonic Handler erhalten
        plDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, 0), num9ActionKey);
        ActionMap num9actionMap = plDialog.getRootPane().getActionMap();
        num9actionMap.put(num9ActionKey, num9Action);

        // Parallel arrays with fourteen entries each: key NumpadActionKeys[r] is bound to action
        // name NumbeepActions[r], and every name maps to beepAction.
        int[] NumpadActionKeys = new int[]{KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD5,
        KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD0, KeyEvent.VK_DIVIDE, KeyEvent.VK_MULTIPLY,
        KeyEvent.VK_SUBTRACT, KeyEvent.VK_ADD, KeyEvent.VK_DECIMAL};

        String[] NumbeepActions = new String[]{"F8numPushed", "F7numPushed", "F6numPushed","F5numPushed", "F4numPushed",
                "F3numPushed", "F2numPushed", "F1numPushed","F0numPushed", "DividenumPushed", "MultiplynumPushed",
                "SubtractnumPushed", "AddnumPushed", "DecimalnumPushed"};
        // Mnemonic Handler erhalten
        for (int r = 0; r < NumpadActionKeys.length; r++)
        {
            plDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(NumpadActionKeys[r], 0), NumbeepActions[r]);
            ActionMap num9ActionMap = plDialog.getRootPane().getActionMap();
            num9ActionMap.put(NumbeepActions[r], beepAction);
        }
        }

        // Bildschirmgröße erhalten
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Sizing: the minimum size is set to 1000 x 730 and the dialog is packed. Then each
        // dimension is capped at the screen size minus 10 pixels; for example, a packed height of
        // 800 on a screen 768 pixels high becomes 758.
        Dimension screenSize = tk.getScreenSize();

        // Größe setzen
        dlgPal.setMinimumSize(new Dimension(1000, 730));
        dlgPal.pack();

        // Breite gut?
        if (dlgPal.getWidth() > screenSize.width - 10)
        {
            // Aktuelle Breite merken
            int width = screenSize.width - 10;
            // Größe setzen
            dlgPal.setSize(width, dlgPal.getHeight());
        }
        // Höhe gut?
        if (dlgPal.getHeight() > screenSize.height - 10)
        {
            // Aktuelle Höhe merken
            int height = screenSize.height - 10;
            // Größe setzen
            dlgPal.setSize(dlgPal.getWidth(), height);
        }

        // Breite für AnonymProfile setzen
        Misc.setComponentSize(cbAnonymizationProfile, cbAnonymizationProfile.getSize());

        // Profil-Liste zusammenstellen
        anonymizationProfiles.forEach(profile -> {cbAnonymizationProfile.addItem(profile); });

        // PAL-Anonymisierung?
        String palAnonymized = Optional.ofNullable(getGlobalString(globals, "ANONYM", "")).orElse("");
        // The flag and profile name are read, with null turned into an empty string. The checkbox
        // is ticked only when a profile name is stored and the flag is "1".
        String palAnonymizationProfileName = Optional.ofNullable(getGlobalString(globals, "ANONYM", "PROFIL")).orElse("");
        if (!palAnonymizationProfileName.isEmpty()) {
            cbAnonymizationProfile.setSelectedItem(palAnonymizationProfileName);
            // Checkbox-Status setzen
            if(palAnonymized.equals("1")) {
                chkAnonymizeExport.setSelected(true);
            }
        }
        // The profile combo follows the checkbox now, and through the item listener below on every
        // later change.
        cbAnonymizationProfile.setEnabled(chkAnonymizeExport.isSelected());

        // item listener, um die Aktiv-Status von anonymizationProfiles zu setzen
        chkAnonymizeExport.addItemListener(ev -> {
            cbAnonymizationProfile.setEnabled(chkAnonymizeExport.isSelected());
        });

        // Modal setzen
        dlgPal.setModal(true);
        // Zentrieren
        dlgPal.setLocationRelativeTo(parentComponent);

        // Anzeigen
        dlgPal.setVisible(true);

        // Rückgabewert liefern
        return dlgPal.getReturnValue();
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponent(Container parent, GridBagLayout layout, Component c, int x, int y,
                                    int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        // Every layout helper sets weight 1.0 in both directions, so all cells share extra space.
        // The helpers differ only in fill, anchor and span. This one fills its whole single cell
        // in both directions.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentRight(Container parent, GridBagLayout layout, Component c, int x, int y, int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        // No fill and an east anchor: the component keeps its preferred size at the right edge of
        // its cell. Labels use this to sit flush against the field to their right.
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentNoFill(Container parent, GridBagLayout layout, Component c, int x, int y,
                                          int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        // Like addComponentRight, but anchored west, so the component keeps its size at the left
        // edge of its cell.
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentWidth2(Container parent, GridBagLayout layout, Component c, int x, int y, int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = x;
        gbc.gridy = y;
        // Spans two columns from x, so x=1 covers columns 1 and 2.
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     * @param anchor Verankerung
     */
    public static void addComponentHeight2(Container parent, GridBagLayout layout, Component c, int x, int y, int insetTop, int insetLeft, int insetBottom, int insetRight, int anchor)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        // anchor is this method's own code: 1 north, 2 south, 3 east, 4 west; other values keep
        // the default centre. For 3 and 4 fill keeps its default NONE, so the component keeps its
        // width at that side. All other codes stretch it horizontally.
        if (anchor != 3 && anchor != 4)
        {
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        // The cell spans rows y and y+1.
        gbc.gridheight = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);
        if (anchor == 1)
        {
            gbc.anchor = GridBagConstraints.NORTH;
        }
        if (anchor == 2)
        {
            gbc.anchor = GridBagConstraints.SOUTH;
        }
        if (anchor == 3)
        {
            gbc.anchor = GridBagConstraints.EAST;
        }
        if (anchor == 4)
        {
            gbc.anchor = GridBagConstraints.WEST;
        }

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentHeight2TopLeft(Container parent, GridBagLayout layout, Component c, int x, int y,
                                                  int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();


        // Two rows high, filled horizontally and anchored top left. The component stays at the top
        // of the two rows with the full column width.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentHeight2Width2TopLeft(Container parent, GridBagLayout layout, Component c, int x, int y,
                                                        int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = x;
        gbc.gridy = y;
        // Covers a block two columns wide and two rows high starting at (x, y), used for the
        // screens field.
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentHeight2TopLeftNoFill(Container parent, GridBagLayout layout, Component c, int x, int y,
                                                        int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();


        // Keeps the preferred size at the top left of a two-row cell. The icon button uses this,
        // so it is not stretched.
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }


    /**
     * Komponente zum Panel hinzufügen.
     * 
     * @param parent Parent
     * @param layout Layout
     * @param c Komponente
     * @param x x-Position
     * @param y y-Position
     * @param insetTop Top-Abstand
     * @param insetLeft Left-Abstand
     * @param insetBottom Bottom-Abstand
     * @param insetRight Right-Abstand
     */
    public static void addComponentRemain(Container parent, GridBagLayout layout, Component c, int x, int y, int insetTop, int insetLeft, int insetBottom, int insetRight)
    {
        // GridBagConstraints erzeugen
        GridBagConstraints gbc = new GridBagConstraints();

        // Same constraints as addComponentNoFill: one cell, no fill, west anchor.
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);

        // Constraints übertragen
        layout.setConstraints(c, gbc);

        // Komponente zum Panel hinzufügen
        parent.add(c);
    }

    /**
     * Eingabe auf ComboBox prüfen.
     * 
     * @param parent Parent
     * @param cbType Typ
     * @param cbField Feld
     * @param sType Feldname für Fehlermeldung
     * @param sNumber Zeilennummer
     * @param sField Feldwert
     * @return Fehler erkannt?
     */
    public static boolean checkEvaComboError(Container parent, JComboBox cbType, JComboBox cbField, String sType, String sNumber, String sField)
    {
        // Fehlerkennzeichen
        boolean errorSet = false;

        // Inhaltsveränderungen prüfen?
        boolean check = false;
        // Aktiven Inhalt holen
        String sCombo = (String) cbField.getSelectedItem();
        // The same row's type is sent as context. Header fields pass null and send an empty type.
        String sType_Combo = "";
        if (cbType != null && cbType.getSelectedItem() != null) {
            sType_Combo = (String) cbType.getSelectedItem();
        }

        // Change detection: the tree holds the last accepted value, so an unchanged value causes
        // no server call and no write.
        if (!(getGlobalString(globals, sNumber, sField).equals(sCombo)))
        {
            // Aktueller Inhalt hat sich geändert
            check = true;
        }

        // Fehlertext aus EVA
        String sError = "";
        // Zurückgegebener Textinhalt
        String sReturn = "";
        String sEvent = "";
        // Auf Änderung prüfen und kein Fehler
        if (check && sError.length() <= 0 && sType.length() > 0)
        {
            // Value and type are Base64-encoded from ISO-8859-1 bytes before they go into the
            // quoted command arguments. The Base64 alphabet has no quote characters, so user text
            // cannot end an argument early. sType is inserted unencoded.
            try
            {
                Charset latin = Charset.forName("ISO-8859-1");
                sCombo = Base64.encodeToString(sCombo.getBytes(latin), false);
                sType_Combo = Base64.encodeToString(sType_Combo.getBytes(latin), false);
                // EVA-Prüfung durchführen
                String sText = connector.executeCommand(uci, "W $$CHECK^PALIUTL(\"" + sType + "\",\"" + sCombo + "\",\"" + sType_Combo + "\")");

                // The reply is Base64 as well and is decoded back to ISO-8859-1 text. If its first
                // character has code 17, the rest of the reply is an error message. Any other
                // non-empty reply is a corrected value that replaces the field and is then stored
                // like a change. An empty reply accepts the input as it is.
                byte[] b = Base64.decodeFast(sText);
                // Rückgabewert übernehmen
                sReturn = new String(b, latin);
                // Fehlertext vorhanden?
                if ((sReturn.length() > 0) && (sReturn.charAt(0) == 17))
                {
                    // Festlegen, dass Fehler aufgetreten ist.
                    sError = sReturn.substring(1);
                    // Clearing sReturn skips the replacement step. On an error, the code below
                    // disables OK while the message is shown, clears finishRequested so a pending
                    // F9 is dropped, restores the field from the tree and focuses it.
                    // okClickAllowed is switched back on when the method ends.
                    sReturn = "";
                }
                // Fehlerereignis?
                if (sError.length() > 0)
                {
                    // Fehler speichern
                    sEvent = "Eingabefehler";
                }
            }
            catch (RemoteException re)
            {
                // Fehler festlegen
                evaClient.getLogger().log(Level.SEVERE, "Prüfung der PAL fehlgeschlagen", re);
                // Transport and server failures also become an error message, so the field is
                // reverted exactly as for a rejected value.
                sError = "Fehler: rmi Exception!";
                // Fehler speichern
                sEvent = "Systemfehler";
                sReturn = "";
            }
            catch (MumpsExecuteException me)
            {
                // Fehler festlegen
                evaClient.getLogger().log(Level.SEVERE, "Prüfung der PAL fehlgeschlagen", me);
                sError = "MumpsExecute Exception!";
                // Fehler speichern
                sEvent = "Programmfehler";
                sReturn = "";
            }
        }
        // Fehlertext liegt vor?
        if (sError.length() > 0)
        {
            // Fehler wurde gefunden
            errorSet = true;

            // Kein Übertragen mehr erlaubt
            okClickAllowed = false;
            // Anforderungsende wurde nicht gestartet
            finishRequested = false;

            // Fehler anzeigen
            JOptionPane.showMessageDialog(parent, sError, sEvent, JOptionPane.ERROR_MESSAGE);
            // Anforderungsende wurde nicht gestartet
            finishRequested = false;
            // Inhalt wieder zurücksetzen
            cbField.setSelectedItem(getGlobalString(globals, sNumber, sField));
            // Fokus neu setzen
            cbField.requestFocus();
        }
        // Änderte Informationen durch EVA-Prüfung liegen vor?
        if (sReturn.length() > 0 )
        {
            // Informationen übernehmen
            cbField.setSelectedItem(sReturn);
            // Aktualisierung erfolgen
            check=true;
        }
        // Hat Änderungen und keinen Fehler?
        if (check && sError.length() ==0)
        {
            // Änderung zurückschreiben
            setGlobalString(globals, (String)cbField.getSelectedItem(), sNumber, sField);
        }
        // Übertragen ist wieder erlaubt
        okClickAllowed = true;

        // Fehlergefunden liefern
        return errorSet;
    }

    /**
     * Eingabe auf Textfeld prüfen.
     * 
     * @param parent Parent
     * @param cbType Typ
     * @param tfField Feld
     * @param sType Feldname für Fehlermeldung
     * @param sNumber Zeilennummer
     * @param sField Feldwert
     * @return Fehler erkannt?
     */
    public static boolean checkEvaTextFieldError(Container parent, JComboBox cbType, JTextField tfField, String sType, 
                                                 String sNumber, String sField)
    {
        // Fehlerkennzeichen
        boolean errorSet = false;

        // Inhaltsveränderungen prüfen?
        boolean check = false;
        // Aktiven Inhalt holen
        String sCombo = tfField.getText();
        // Same protocol as checkEvaComboError, applied to a text field. The text is compared with
        // the tree and sent with the optional row type to the server check. It is then replaced by
        // a corrected value, stored as it is, or reverted on error.
        String sType_Combo = "";
        if (cbType != null && cbType.getSelectedItem() != null) {
            sType_Combo = (String) cbType.getSelectedItem();
        }

        // Example: with BEZ stored as "Alt" and the field reading "Neu", check becomes true and
        // the server check runs with check name BEZ. If BEZ still reads "Alt", nothing is sent.
        if (!(getGlobalString(globals, sNumber, sField).equals(sCombo)))
        {
            // Aktueller Inhalt hat sich geändert
            check = true;
        }

        // Fehlertext aus EVA
        String sError = "";
        String sEvent = "";
        // Zurückgegebener Textinhalt
        String sReturn = "";
        // Auf Änderung prüfen und kein Fehler
        if (check && sError.length() <= 0 && sType.length() > 0)
        {
            try
            {
                Charset latin = Charset.forName("ISO-8859-1");
                sCombo = Base64.encodeToString(sCombo.getBytes(latin), false);
                sType_Combo = Base64.encodeToString(sType_Combo.getBytes(latin), false);
                // EVA-Prüfung durchführen
                String sText = connector.executeCommand(uci, "W $$CHECK^PALIUTL(\"" + sType + "\",\"" + sCombo + "\",\"" + sType_Combo + "\")");

                // Decoding mirrors the encoding: the Base64 reply becomes ISO-8859-1 text before
                // the marker test.
                byte[] b = Base64.decodeFast(sText);
                // Rückgabewert übernehmen
                sReturn = new String(b, latin);
                // Fehlertext vorhanden?
                if ((sReturn.length() > 0) && (sReturn.charAt(0) == 17))
                {
                    // Festlegen, dass Fehler aufgetreten ist.
                    sError = sReturn.substring(1);
                    sReturn = "";
                }
                // Fehlerereignis?
                if (sError.length() > 0)
                {
                    // Fehler speichern
                    sEvent = "Eingabefehler";
                }
            }
            catch (RemoteException re)
            {
                // Fehler festlegen
                evaClient.getLogger().log(Level.SEVERE, "Prüfung der PAL fehlgeschlagen", re);
                sError = "Fehler: rmi Exception!";
                // Fehler speichern
                sEvent = "Systemfehler";
                sReturn = "";
            }
            catch (MumpsExecuteException me)
            {
                // Fehler festlegen
                evaClient.getLogger().log(Level.SEVERE, "Prüfung der PAL fehlgeschlagen", me);
                sError = "MumpsExecute Exception!";
                // Fehler speichern
                sEvent = "Programmfehler";
                sReturn = "";
            }
        }
        // Fehlertext liegt vor?
        if (sError.length() > 0)
        {
            // Fehler wurde gefunden
            errorSet = true;

            // Kein Übertragen mehr erlaubt
            okClickAllowed = false;

            // Anforderungsende wurde noch nicht gestartet
            finishRequested = false;

            // Fehler anzeigen
            JOptionPane.showMessageDialog(parent, sError, sEvent, JOptionPane.ERROR_MESSAGE);
            // finishRequested is cleared both before and after the modal message, so it is false
            // when the field gets focus back.
            finishRequested = false;
            // Inhalt wieder zurücksetzen
            tfField.setText(getGlobalString(globals, sNumber, sField));
            // Fokus neu setzen
            tfField.requestFocus();
        }
        // Änderte Informationen durch EVA-Prüfung liegen vor?
        if (sReturn.length() > 0 )
        {
            // Informationen übernehmen
            tfField.setText(sReturn);
            // Aktualisierung erfolgen
            check=true;
        }
        // Hat Änderungen und keinen Fehler?
        if (check && sError.length() ==0)
        {
            // Änderung zurückschreiben
            setGlobalString(globals, tfField.getText(), sNumber, sField);
        }
        // Übertragen ist wieder erlaubt
        okClickAllowed = true;

        // Fehlergefunden liefern
        return errorSet;
    }

    /**
     * Logik prüfen.
     * 
     * @param parent Parent
     * @param cbA ComboBox A
     * @param cbB ComboBox B
     * @param cbC ComboBox C
     * @param cbD ComboBox D
     * @param cbE ComboBox E
     * @param cbF ComboBox F
     * @param cbG ComboBox G
     * @param cbH ComboBox H
     * @param cbI ComboBox I
     * @param cbJ ComboBox J
     * @param cbK ComboBox K
     * @param cbL ComboBox L
     * @param cbM ComboBox M
     * @param cbN ComboBox N
     * @param cbO ComboBox O
     * @param cbP ComboBox P
     * @param tfLogik Logik
     * @return Fehler erkannt?
     */
    @SuppressWarnings("rawtypes")
    public static boolean checkLogicError(Container parent, JComboBox cbA, JComboBox cbB, JComboBox cbC, JComboBox cbD,
                                          JComboBox cbE, JComboBox cbF, JComboBox cbG, JComboBox cbH,
                                          JComboBox cbI, JComboBox cbJ, JComboBox cbK, JComboBox cbL,
                                          JComboBox cbM, JComboBox cbN, JComboBox cbO, JComboBox cbP,
                                          JTextField tfLogik)
    {
        // Fehlerkennzeichen
        boolean errorSet = false;
  
        String sLogik = tfLogik.getText();

        // Fehlertext aus EVA
        String sError = "";
        // The sixteen type combos in letter order, so list index r belongs to the letter that is r
        // places after A.
        ArrayList<JComboBox> cbList = new ArrayList<JComboBox>(Arrays.asList(cbA, cbB, cbC, cbD, cbE, cbF, cbG, cbH, cbI, cbJ, cbK, cbL, cbM, cbN, cbO, cbP));
        ArrayList<String> missingCombos = new ArrayList<String>();
        // A condition counts as used only when its type is not empty; its other fields play no
        // part here.
        int enabledCombos=0;
        
        // Belegte Bedingungen zählen und in der Logik fehlende merken
        for(int r=0;r<cbList.size();r++){
            JComboBox currentCombo = cbList.get(r);
            String currentComboContent = (String)currentCombo.getSelectedItem();
            if(currentComboContent!=null && !currentComboContent.isEmpty())
            {
                enabledCombos++;
                // Index to letter: 65 is the character code of A, so r=0 gives "A" and r=15 gives
                // "P".
                String letter = Character.toString((char)(65+r));
                // The test is a plain character search in the logic text, so any occurrence of the
                // letter counts: logic "(A&B)" covers both A and B. Only the first missing letter
                // is named in the message.
                if(!sLogik.contains(letter))
                {
                    missingCombos.add(letter);
                    if(sError.isEmpty())
                    {
                        sError = "Bedingung " + letter + " fehlt in der Auswertungslogik!";
                    }
                }
            }
        }
        // Logik ist Leer und Genau ein Condition im Feld
        if(sLogik.isEmpty() && missingCombos.size()==1 && enabledCombos == 1)
        {
            // If the logic is empty and exactly one condition is used, that letter is filled in as
            // the logic and no error is raised. For example, when only C has a type, the logic
            // becomes "C".
            tfLogik.setText(missingCombos.get(0));
            sError = "";
        }

        // Fehlertext liegt vor?
        if (sError.length() > 0)
        {
            // Fehler wurde gefunden
            errorSet = true;

            // LogikFehler wurde noch nicht verarbeitet
            if (logicValid)
            {
                // Anforderungsende wurde noch nicht gestartet
                finishRequested = false;
                // Logikfehler vorhanden
                logicValid = false;
                // Fehler anzeigen
                JOptionPane.showOptionDialog(parent, sError, "Eingabefehler", JOptionPane.OK_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]
                {
                    "OK"
                }, "OK");
                // Datum für LogikFehler-LetzterEnter auf aktuellen Zeitpunkt setzen
                dateLogicErrorEnter = new Date();
            }
            // Logikfehler vorhanden
            logicValid = false;
            // Anforderungsende wurde noch nicht gestartet
            finishRequested = false;
            // Fokus neu setzen
            tfLogik.requestFocus();
        }
        // On an error, the branch above shows its dialog only if logicValid was still true. It
        // then records the time for the logic field's Enter guard, clears finishRequested and
        // focuses the logic field. A repeat check with logicValid already false only refocuses.
        // Without an error, logicValid ends true, including after the automatic fill-in.
        if (sError.length() == 0)
        {
            // Keine weiteren Fehler mehr
            logicValid = true;
        }

        // Fehlergefunden liefern
        return errorSet;
    }

    /**
     * Wert aus Globals holen.
     * 
     * @param globals Globals
     * @param sNumber1 Global-Index 1
     * @param sNumber2 Global-Index 2
     * @return Wert
     */
    public static String getGlobalString(Globals globals, String sNumber1, String sNumber2)
    {
        // Leeren String erzeugen
        String sValue = "";

        // Globals mit 1 Index?
        if ((sNumber1.length() > 0) && (sNumber2.length() == 0))
        {
            // Globals-Eintrag mit 1 Index holen
            sValue = globals.getValueFromSubindizes(new String[]
            {
                sNumber1
            });
        }
        // Globals mit 2 Indizes?
        if ((sNumber1.length() > 0) && (sNumber2.length() > 0))
        {
            // Globals-Eintrag mit 2 Indizes holen
            sValue = globals.getValueFromSubindizes(new String[]
            {
                sNumber1, sNumber2
            });
        }

        // Wert liefern
        return sValue;
    }

    /**
     * Wert in Globals setzen.
     * 
     * @param globals Globals
     * @param sString Wert
     * @param sNumber1 Global-Index 1
     * @param sNumber2 Global-Index 2
     */
    public static void setGlobalString(Globals globals, String sString, String sNumber1, String sNumber2)
    {
        // Globals mit 1 Index?
        if ((sNumber1.length() > 0) && (sNumber2.length() == 0))
        {
            // Globals-Eintrag mit 1 Index setzen
            globals.addGlobal(new String[]
            {
                sNumber1
            }).setValue(sString);
        }
        // Globals mit 2 Indizes?
        if ((sNumber1.length() > 0) && (sNumber2.length() > 0))
        {
            // Globals mit 2 Indizes setzen
            globals.addGlobal(new String[]
            {
                sNumber1, sNumber2
            }).setValue(sString);
        }
    }

    /**
     * Evakompatible Farbe parsen.
     * 
     * @param sEvaColor Farbe in Evadarstellung
     * @param pos Position
     * @return Farbwert (0 bis 255)
     */
    public static int parseColorValue(String sEvaColor, int pos)
    {
        // Wert initialisieren
        int value = 0;
        // Farbe splitten
        String[] colorSplit = sEvaColor.split(",");
        // Größer Position vorhanden?
        if (colorSplit.length > pos)
        {
            // Part pos of the comma list is cut to its first two characters when longer than
            // three, then read digit by digit, with any non-digit counted as 0. "255,128,0,255" at
            // pos 1 gives 128. "1234" becomes "12" and gives 12. "a5" gives 5. "300" gives 300,
            // clamped below. A missing position gives 0.
            String sProbe = colorSplit[pos];
            // Position länger als 3?
            if (sProbe.length() > 3)
            {
                // Erste 2 Stellen übernehmen
                sProbe = sProbe.substring(0, 2);
            }
            // Array für die Zahlentabelle
            String sKz = "0123456789";
            // Schleife über gültigen Werte der Farbe
            for (int r = 0; r < sProbe.length(); r++)
            {
                // Zeichen prüfen
                char c = sProbe.charAt(r);
                // Zeichen in Zahlentabelle gefunden lade Index in AktuellesKennzeichen
                int aktuellesKennzeichen = sKz.indexOf(c);
                // Nicht in der Tabelle deaktiviere das Zeichen
                if (aktuellesKennzeichen < 0)
                {
                    // Deaktiviere das Zeichen
                    aktuellesKennzeichen = 0;
                }
                // Gefundene Zeichen sind größer 9 passe Anzeige-Schlüssel an
                if (aktuellesKennzeichen > 9)
                {
                    aktuellesKennzeichen = 9;
                }

                // Tabellenwert und 10er-Potenz mit alten Wert verrechnen
                value = value * 10 + aktuellesKennzeichen;
            }
        }
        // Überlangen Farbwert verhindern
        if (value > 255)
        {
            // Three digits can reach 999, so the value is clamped to the colour range 0 to 255.
            value = 255;
        }
        // Farbe unter 0 verhindern
        if (value < 0)
        {
            value = 0;
        }

        // Wert liefern
        return value;
    }

    /**
     * SelectedValue liefern.
     * 
     * @return Ausgewählter Wert
     */
    public int getSelectedValue()
    {
        // Ausgewählten Wert liefern
        return selectedValue;
    }

    /**
     * SelectedValue setzen.
     * 
     * @param asvSelectedValue Ausgewählter Wert
     */
    public void setSelectedValue(int asvSelectedValue)
    {
        // Ausgewählten Wert übernehmen
        selectedValue = asvSelectedValue;
    }

    /**
     * DefaultButton liefern.
     * 
     * @return Default-Button
     */
    public JButton getDefaultButton()
    {
        // DefaultButton liefern
        return btDefault;
    }

    /**
     * DefaultButton setzen.
     * 
     * @param asvDefaultButton DefaultButton
     */
    public void setDefaultButton(JButton asvDefaultButton)
    {
        // DefaultButton übernehmen
        btDefault = asvDefaultButton;
    }

    /**
     * Rückgabewert setzen.
     * 
     * @param arvValue Wert
     */
    public void setReturnValue(String arvValue)
    {
        // Rückgabewert übernehmen
        returnValue = arvValue;
    }

    /**
     * Rückgabewert liefern.
     * 
     * @return Rückgabewert
     */
    public String getReturnValue()
    {
        // Rückgabewert liefern
        return returnValue;
    }

    /**
     * Exchanges two letters throughout the text in a single pass, so one replacement cannot
     * overwrite the other: "(A&B)!C" with A and B gives "(B&A)!C".
     */
    private static String getSwappedString(String text, char group1, char group2) {
        char[] chars = text.toCharArray();

        for (int it = 0; it<text.length(); it++) {
            if (chars[it]==group1) {
                chars[it] = group2;
            } else if (chars[it]==group2) {
                chars[it] = group1;
            }
        }

        return new String(chars);
    }

    /**
     * Exchanges the complete contents of two condition rows and renames them in the logic, so the
     * expression still refers to the same conditions. After B is moved down, the former B content
     * is in row C, and "A&B" becomes "A&C". Both letters must be keys of componentMap; the two
     * lists are walked in parallel by position.
     */
    private static void swapGroups(String group1, String group2, JTextField tfLogic) {
        ArrayList<JComponent> componentList1 = componentMap.get(group1);
        ArrayList<JComponent> componentList2 = componentMap.get(group2);
        int it = 0;
        for (JComponent comp1 : componentList1) {
            JComponent comp2 = componentList2.get(it);
            swapValues(comp1, comp2);
            it++;
        }
        // Only the first character of each group name is used, which covers the single letters A
        // to P.
        tfLogic.setText(getSwappedString(tfLogic.getText(), group1.charAt(0), group2.charAt(0)));
    }

    /**
     * Swaps the selected items of two combo boxes or the texts of two text fields. A null argument
     * or mixed control types leave both unchanged. Rows hold the same control type at each
     * position, so the pairs passed by swapGroups always match.
     */
    private static void swapValues(Object obj1, Object obj2) {
        if (obj1==null || obj2==null) {
            return;
        } else if (obj1 instanceof JComboBox && obj2 instanceof JComboBox) {
            // Both values are read before either is set, so the second assignment still uses the
            // first control's original value.
            Object value1 = ((JComboBox)obj1).getSelectedItem();
            Object value2 = ((JComboBox)obj2).getSelectedItem();
            ((JComboBox)obj1).setSelectedItem(value2);
            ((JComboBox)obj2).setSelectedItem(value1);
        } else if (obj1 instanceof JTextField && obj2 instanceof JTextField) {
            Object value1 = ((JTextField) obj1).getText();
            Object value2 = ((JTextField) obj2).getText();
            ((JTextField) obj1).setText(value2.toString());
            ((JTextField) obj2).setText(value1.toString());
        }
    }

}
