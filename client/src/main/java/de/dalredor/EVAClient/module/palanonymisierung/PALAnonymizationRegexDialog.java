/*
 * Shows and edits the named regular expressions of one PAL anonymization profile, with every
 * change made on the server through MUMPS calls over the EVA connector. showDialog loads the
 * profile's expressions, parses them and builds the dialog. Every later add, edit, delete or
 * import sends its server call first and only then changes the table model. The table model is the
 * one list that the buttons, the selection helpers and the renderer all read. The case-insensitive
 * flag has no column value of its own: it lives as a leading "(?i)" in the regex column. Window
 * sizes and the last test text are kept in a shared Preferences node.
 */
package de.dalredor.EVAClient.module.palanonymisierung;

import com.jidesoft.grid.JideCellEditorAdapter;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.SortableTable;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.commons.text.StringEscapeUtils;
import org.jdesktop.swingx.prompt.PromptSupport;

public class PALAnonymizationRegexDialog extends JDialog
{
    /**
     * Lädt die regulären Ausdrücke des Anonymisierungsprofils und zeigt den Dialog an
     * <p>
     * @param evaClient            EVA-Client
     * @param anonymizationProfile Name des Anonymisierungsprofils
     */
    public static void showDialog(final EVAClient evaClient, final String anonymizationProfile)
    {
        // The wait cursor is reset in both the success and the error branch before any dialog
        // appears, so it is never left on while the user works.
        evaClient.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // Holds the parsed entries in server order; initComponents sorts this list by name before
        // filling the table.
        final LinkedList<RegularExpression> regexList = new LinkedList<>();
        try
        {
            // The server returns every expression of the profile in one string, so a single call
            // loads all rows.
            final String data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$getRegex^PALAnonymization", anonymizationProfile));
            // An empty answer means the profile has no expressions yet, and the dialog opens with
            // an empty table instead of parsing a record with no fields.
            if(!data.isEmpty())
            {
                for(final String pair : data.split("\u001e")) // Aufteilen in Name-RegEx-Paare
                {
                    final String[] splitted = pair.split("\u001f", 3);
                    regexList.add(new RegularExpression(splitted[0], splitted[1], splitted[2]));
                }
            }
            
            // The cursor is reset before the dialog is built, because the constructor calls
            // setVisible(true) and the dialog stays up for the user's work.
            evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());
            
            // The instance is not stored; the constructor shows the window itself, and the
            // listeners registered there keep it working.
            new PALAnonymizationRegexDialog(evaClient, anonymizationProfile, regexList);
        }
        catch(MumpsExecuteException | RemoteException ex)
        {
            // On a failed load no dialog is built; the user only gets the error message, and the
            // cause is logged at SEVERE level.
            evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());
            evaClient.getLogger().log(Level.SEVERE, "Reguläre Ausdrücke von Profil konnten nicht geladen werden: "
                    + anonymizationProfile, ex);
            
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenkbankfehler",
                    "Reguläre Ausdrücke konnten nicht geladen werden", "Bitte versuchen Sie es später erneut.");
        }
    }
    
    /**
     * One Preferences node serves both windows. It holds "size" for the main dialog, plus
     * "regex_test_size" and "regex_test_text" for the test window.
     */
    private final static Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/PALAnonymizationRegExDialog");
    
    private final EVAClient evaClient;
    /**
     * Sent with every server call so that edits, deletes and imports apply to this profile. A
     * blank value also selects the "new profile" titles.
     */
    private final String anonymizationProfile;
    
    /**
     * Column 2 holds no data (null or empty). The renderer shows it as a checkbox derived from a
     * "(?i)" prefix in column 1. Column 3 holds the normalized, comma-joined text group list.
     */
    private final DefaultTableModel tbmRegexProfiles = new DefaultTableModel(new String[]{"Name", "Regulärer Ausdruck", "G/K ignorieren",
            "TG ausschließen"}, 0);
    /**
     * SortableTable may show rows in a different order than the model, so every model access from
     * a view row goes through getActualRowAt and convertRowIndexToModel.
     */
    private final SortableTable tbRegexProfiles = new SortableTable(tbmRegexProfiles);
    private final JScrollPane scrTbRegexProfiles = new JScrollPane(tbRegexProfiles);
    
    // Buttonleiste
    private final JPanel plButtonSidebar = new JPanel();
    
    /**
     * The five buttons are gathered into one array in initComponents; that array's order (add,
     * edit, delete, test, import) defines arrow-key focus movement.
     */
    private final JButton btAdd = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton btEdit = new JButton("Bearbeiten", Icons.getSmallImageIcon("actions", "document-edit"));
    private final JButton btDelete = new JButton("Löschen", Icons.getSmallImageIcon("actions", "list-remove"));
    private final JButton btTest = new JButton("Testen", Icons.getSmallImageIcon("actions", "arrow-right"));
    private final JButton btImport = new JButton("Importieren", Icons.getSmallImageIcon("status", "task-delegate"));
    
    /**
     * Builds the window from already loaded entries and shows it at once, so any setup has to
     * happen before setVisible at the end.
     */
    private PALAnonymizationRegexDialog(final EVAClient evaClient, final String anonymizationProfile,
            final LinkedList<RegularExpression> regexList)
    {
        this.evaClient = evaClient;
        this.anonymizationProfile = anonymizationProfile;
        
        // All components and listeners must exist before pack and setVisible, so initComponents
        // runs first.
        initComponents(regexList);
        
        // Einstellungen für das Fenster
        if(!anonymizationProfile.trim().isEmpty())
        {
            // A blank profile name means the profile is not named yet, so a generic title is used
            // instead of showing empty quotes.
            setTitle("Reguläre Ausdrücke von PAL-Anonymisierungsprofil \"" + anonymizationProfile + "\"");
        }
        else
        {
            setTitle("Reguläre Ausdrücke des neuen PAL-Anonymisierungsprofils");
        }
        setIconImage(Icons.getSmallImageIcon("actions", "view-list-text").getImage());
        setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
        setVisible(true);
    }
    
    // Bildschirmelemente mit Inhalt, Einstellungen und Listener erzeugen
    @SuppressWarnings("LeakingThisInConstructor")
    private void initComponents(final LinkedList<RegularExpression> regexList)
    {
        // Builds the layout, restores the saved size, registers the key bindings, button listeners
        // and table listeners, and fills the table from the loaded list.
        setLayout(new GridBagLayout());
        
        // Größe des Dialogfensters ermitteln
        Dimension preferredSize = null;
        // A stored size looks like "800;600". Anything else, including the default empty string,
        // leaves preferredSize null, and the packed size is kept.
        final String size = preferences.get("size", "");
        // The pattern ensures both parts are digits, so parseInt below cannot fail on format. A
        // very long digit run could still overflow int.
        if(size.matches("\\d+;\\d+")) // xxx;xxx
        {
            final String[] splitted = size.split(";");
            preferredSize = new Dimension(Integer.parseInt(splitted[0]), Integer.parseInt(splitted[1]));
        }
        
        // Komponenten mit Inhalt und Einstellungen
        scrTbRegexProfiles.setMinimumSize(new Dimension((int)(500 * evaClient.getFontSizeFactor()),
                (int)(350 * evaClient.getFontSizeFactor())));
        
        // All gaps scale with the client's font size factor. With a factor of 1.5, the gaps become
        // 12, 18 and 33 pixels.
        final int mediumGap = (int)(8 * evaClient.getFontSizeFactor());
        final int defaultGap = (int)(12 * evaClient.getFontSizeFactor());
        final int largeGap = (int)(22 * evaClient.getFontSizeFactor());
        
        // Vertical glue at both ends centres the button column vertically when the window is
        // taller than the buttons need.
        plButtonSidebar.setLayout(new BoxLayout(plButtonSidebar, BoxLayout.Y_AXIS));
        plButtonSidebar.add(Box.createVerticalGlue());
        plButtonSidebar.add(Box.createVerticalStrut(mediumGap));
        plButtonSidebar.add(btAdd);
        plButtonSidebar.add(Box.createVerticalStrut(defaultGap));
        plButtonSidebar.add(btEdit);
        plButtonSidebar.add(Box.createVerticalStrut(defaultGap));
        plButtonSidebar.add(btDelete);
        plButtonSidebar.add(Box.createVerticalStrut(defaultGap));
        plButtonSidebar.add(btTest);
        // The doubled large gap visually separates Import from the four buttons that edit this
        // profile's own list.
        plButtonSidebar.add(Box.createVerticalStrut(largeGap * 2));
        plButtonSidebar.add(btImport);
        plButtonSidebar.add(Box.createVerticalStrut(mediumGap));
        plButtonSidebar.add(Box.createVerticalGlue());
        
        // Komponenten hinzufügen
        add(scrTbRegexProfiles, Misc.createGBC(0, 0, -1, -1,
                new Insets(mediumGap, mediumGap, mediumGap, mediumGap)));
        add(plButtonSidebar, Misc.createGBC(1, 0, 1, -1, new Insets(mediumGap, 0, mediumGap, mediumGap)));
        
        // This array also drives the default-button handling, equal sizing and the arrow-key focus
        // actions below, so its order matters.
        final JButton[] buttons = new JButton[]{btAdd, btEdit, btDelete, btTest, btImport};
        for(final JButton button : buttons)
        {
            button.setHorizontalAlignment(SwingConstants.LEFT);
            // Doubling the icon-text gap and aligning left keeps icons and labels lined up once
            // unifyComponentSize gives all buttons the same width.
            button.setIconTextGap(button.getIconTextGap() * 2);
        }
        
        // Einstellungen des Fensters
        pack();
        // The packed size becomes the minimum, so the user cannot shrink the window below what the
        // layout needs. The saved size is applied only after this.
        setMinimumSize(getSize());
        if(preferredSize != null) // Fenstergröße wiederherstellen, falls vorhanden
        {
            setSize(preferredSize);
        }
        
        util.Misc.addEscapeKeyListener(this, false);
        util.Misc.setMoveDefaultButton(this, null, buttons);
        util.Misc.unifyComponentSize(buttons);
        
        // Listener
        addWindowListener(new WindowAdapter() // Größe des Fensters merken
        {
            @Override
            public void windowClosing(final WindowEvent e)
            {
                // Only windowClosing saves the size, so closing the window records it in the
                // "size" key for the next opening.
                preferences.put("size", getWidth() + ";" + getHeight());
            }
        });
        
        // Backspace, Delete and F5 all map to the same action key, so each of them runs
        // deleteRegex while the window has focus.
        final String deletePushed = "deletePushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                deletePushed);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                deletePushed);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                deletePushed);
        rootPane.getActionMap().put(deletePushed, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                deleteRegex();
                // Test is enabled again only while the table has rows, because testRegex has
                // nothing to apply to an empty list.
                btTest.setEnabled(tbmRegexProfiles.getRowCount() > 0); // Es gibt mindestens eine RegExp
            }
        });
        
        // The list is only used for indexOf, to find the focused button's position in the array.
        final ArrayList<JButton> buttonList = new ArrayList<>(Arrays.asList(buttons));
        
        final String focusPreviousButton = "focusPreviousButton";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                focusPreviousButton);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                focusPreviousButton);
        // Up and Left move focus to the previous enabled button, wrapping around. Components with
        // their own focused-key bindings, such as the table, handle these keys first.
        rootPane.getActionMap().put(focusPreviousButton, new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Nothing happens unless one of the five buttons currently holds focus.
                JButton focusedButton = null;
                for(final JButton button : buttons)
                {
                    if(button.isFocusOwner())
                    {
                        focusedButton = button;
                        break;
                    }
                }
                
                if(focusedButton != null)
                {
                    // Worked example with 5 buttons and focus on btAdd (index 0): i=0 gives
                    // (0+10-1-0)%5=4, which is btImport. If that button is disabled, i=1 gives 3,
                    // which is btTest. Adding length*2 keeps the left operand non-negative, so %
                    // never yields a negative index.
                    for(int i = 0; i < buttons.length; i++)
                    {
                        // -1 und (x * 2 - 1) (über Zahlengrenzen hinweg)
                        final JButton button = buttons[(buttonList.indexOf(focusedButton) + buttons.length * 2 - 1 - i)
                                % buttons.length];
                        
                        if(button.isEnabled())
                        {
                            button.requestFocusInWindow();
                            break;
                        }
                    }
                }
            }
        });
        
        final String focusNextButton = "focusNextButton";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                focusNextButton);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                focusNextButton);
        // Down and Right move focus to the next enabled button. The lookup mirrors the
        // previous-button action.
        rootPane.getActionMap().put(focusNextButton, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JButton focusedButton = null;
                for(final JButton button : buttons)
                {
                    if(button.isFocusOwner())
                    {
                        focusedButton = button;
                        break;
                    }
                }
                
                if(focusedButton != null)
                {
                    for(int i = 0; i < buttons.length; i++)
                    {
                        // From btImport (index 4), i=0 gives (4+1)%5=0, which is btAdd. Disabled
                        // buttons are skipped by increasing i, and at most five positions are
                        // tried.
                        final JButton button = buttons[(buttonList.indexOf(focusedButton) + 1 + i) % buttons.length];
                        
                        if(button.isEnabled())
                        {
                            button.requestFocusInWindow();
                            break;
                        }
                    }
                }
            }
        });
        
        // Tastenkürzel für Buttons
        btAdd.setMnemonic('h');
        btEdit.setMnemonic('b');
        btDelete.setMnemonic('l');
        btTest.setMnemonic('t');
        btImport.setMnemonic('i');
        
        // Mnemonics use the underlined letter of each German label, for example 'h' for
        // "Hinzufügen".
        btAdd.addActionListener(e ->
        {
            editRegex(true); // Neue RegExp hinzufügen
            btTest.setEnabled(tbmRegexProfiles.getRowCount() > 0); // Es gibt mindestens eine RegExp
        });
        btEdit.addActionListener(e -> { editRegex(false); }); // Bestehende RegExp(s) bearbeiten
        btDelete.addActionListener(e ->
        {
            deleteRegex(); // Bestehende RegExp(s) löschen
            btTest.setEnabled(tbmRegexProfiles.getRowCount() > 0); // Es gibt mindestens eine RegExp
        });
        btTest.addActionListener(e -> { testRegex(); }); // Alle RegExps gegen einen Beispieltext testen
        btImport.addActionListener(e -> { importRegex(); }); // Vorhandene RegExps in Anonymisierungsprofil importieren
        
        // Edit and Delete start disabled, because nothing is selected yet. The selection listener
        // below enables them.
        btEdit.setEnabled(false); // Kann erst angeklickt werden, wenn ein Name ausgewählt ist
        btDelete.setEnabled(false); // Kann erst angeklickt werden, wenn ein Name ausgewählt ist
        
        // Uses RegularExpression.compareTo, so rows are inserted in case-sensitive name order.
        Collections.sort(regexList);
        regexList.forEach(entry ->
        {
            // Column 2 is left null; the renderer derives the checkbox from the regex text.
            tbmRegexProfiles.addRow(new String[]{entry.getName(), entry.getRegex(), null, entry.getTextGroups()});
        });
        
        // Row height grows by 1.5 times the font size factor. With a base of 16 and a factor of 1,
        // rows become 24 pixels high.
        tbRegexProfiles.setRowHeight((int)(tbRegexProfiles.getRowHeight() * 1.5 * evaClient.getFontSizeFactor()));
        tbRegexProfiles.getTableHeader().setReorderingAllowed(false); // Keine Spaltenumsortierungen
        // Sorts the view by name. Because of this, view and model row indices can differ, which
        // the helper methods account for.
        tbRegexProfiles.sortColumn(0); // Sortieren nach Name
        tbRegexProfiles.setDefaultCellRenderer(new MyCellRenderer(tbRegexProfiles));
        
        // Returning false from editingStarting blocks inline cell editing. All changes go through
        // editRegex, so the server call is never bypassed.
        tbRegexProfiles.addCellEditorListener(new JideCellEditorAdapter()
        {
            @Override
            public boolean editingStarting(ChangeEvent e)
            {
                return false;
            }
        });
        
        // Edit and Delete stay enabled only while at least one row is selected. Delete handles
        // several rows; Edit uses only the first selected one.
        tbRegexProfiles.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                final boolean rowSelected = tbRegexProfiles.getSelectedRow() != -1;
                
                btEdit.setEnabled(rowSelected);
                btDelete.setEnabled(rowSelected);
            }
        });
        
        // A double-click on a row opens the editor for the current selection. A double-click
        // outside any row (rowAtPoint gives -1) does nothing.
        tbRegexProfiles.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if(e.getClickCount() >= 2) // Doppelklick
                {
                    final int row = tbRegexProfiles.rowAtPoint(e.getPoint());
                    if(row != -1)
                    {
                        editRegex(false);
                    }
                }
            }
        });
        
        // Spaltenbreiten automatisch festlegen, damit alles gut aussieht
        final TableColumnModel columnModel = tbRegexProfiles.getColumnModel();
        // Each column gets the widest of its header and its rendered cells, plus one pixel, with a
        // floor of 100 pixels.
        for(int column = 0; column < tbRegexProfiles.getColumnCount(); column++)
        {
            // Kopf- und alle -zellenbreiten ermitteln
            double width = tbRegexProfiles.getTableHeader().getHeaderRect(column).getWidth();
            for(int row = 0; row < tbRegexProfiles.getRowCount(); row++)
            {
                final TableCellRenderer renderer = tbRegexProfiles.getCellRenderer(row, column);
                final Component comp = tbRegexProfiles.prepareRenderer(renderer, row, column);
                // The width comes from the renderer's preferred size, so it accounts for the HTML
                // monospace rendering of the regex column.
                width = Math.max(comp.getPreferredSize().width + 1, width);
            }
            
            columnModel.getColumn(column).setPreferredWidth(Math.max((int)width, 100)); // Spaltenbreite setzen
        }
        
        // Tooltips
        tbRegexProfiles.getColumnModel().getColumn(2).setHeaderRenderer(new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column)
            {
                final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The header renderer copies the header's colours, because a plain
                // DefaultTableCellRenderer would not match the custom header colours set in
                // MyCellRenderer. Its only purpose is the tooltip spelling out the abbreviated
                // column name.
                component.setForeground(table.getTableHeader().getForeground());
                component.setBackground(table.getTableHeader().getBackground());
                
                if(component instanceof JLabel)
                {
                    ((JLabel)component).setToolTipText("Groß-/Kleinschreibung ignorieren");
                }
                
                return component;
            }
        });
        tbRegexProfiles.getColumnModel().getColumn(3).setHeaderRenderer(new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column)
            {
                final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Same as the column 2 header renderer, with the tooltip spelling out the text
                // group column name.
                component.setForeground(table.getTableHeader().getForeground());
                component.setBackground(table.getTableHeader().getBackground());
                
                if(component instanceof JLabel)
                {
                    ((JLabel)component).setToolTipText("Textgruppen ausschließen");
                }
                
                return component;
            }
        });
        
        // Sonstiges Zeug
        btTest.setEnabled(!regexList.isEmpty()); // Es gibt mindestens eine RegExp
        btTest.setToolTipText("Alle regulären Ausdrücke dieses Profils gegen einen Text testen");
        btImport.setToolTipText("Reguläre Ausdrücke aus anderen Profilen importieren");
        
        // With an empty table the Add button gets focus, so Enter or Space starts adding at once;
        // otherwise the table gets focus for keyboard navigation.
        if(tbmRegexProfiles.getRowCount() == 0) // Noch keine RegExp vorhanden?
        {
            btAdd.requestFocusInWindow(); // Button-Fokus
        }
        else
        {
            tbRegexProfiles.requestFocusInWindow(); // Tabellen-Fokus
        }
    }
    
    /**
     * Bearbeitungsfenster für den regulären Ausdruck öffnen
     * <p>
     * @param newProfile Handelt es sich um ein neues Profil
     */
    private void editRegex(final boolean newProfile)
    {
        // Handles both adding (newProfile true) and editing the first selected row. The dialog is
        // reopened until the regex compiles and the name is unique, then the server is updated,
        // and finally the old table row is replaced.
        tbRegexProfiles.requestFocusInWindow();
        
        // Defaults for a new entry: empty fields with the case-insensitive box checked, because
        // originalIgnoreMatchCase starts as true.
        String originalName = "";
        String originalRegex = "";
        String originalTextGroups = "";
        boolean originalIgnoreMatchCase = true;
        
        // Collects all current names for the uniqueness check. When editing, the entry's own name
        // is removed from it below.
        final ArrayList<String> names = new ArrayList<>(tbmRegexProfiles.getRowCount());
        for(int row = 0; row < tbmRegexProfiles.getRowCount(); row++)
        {
            names.add(tbmRegexProfiles.getValueAt(row, 0).toString());
        }
        
        if(!newProfile) // Bearbeiten?
        {
            // Only the first selected row is edited, even when several are selected.
            final ArrayList<String[]> rows = getSelectedRows();
            if(rows.isEmpty()) // Kein Profil gewählt?
            {
                return;
            }
            
            originalName = rows.get(0)[0];
            originalRegex = rows.get(0)[1];
            // Case-insensitivity is read from the stored text, so "(?i)abc" sets the checkbox and
            // "abc" clears it.
            originalIgnoreMatchCase = originalRegex.startsWith("(?i)"); // RegEx ignoriert Groß-Kleinschreibung
            originalTextGroups = rows.get(0)[3];
            
            // Removing its own name lets an edit keep the same name without failing the duplicate
            // check.
            names.remove(originalName);
        }
        
        String name = originalName;
        // For "(?i)abc" the field shows "abc", because substring(4) drops exactly the four prefix
        // characters. A new entry starts with an empty field.
        String regex = !newProfile && originalIgnoreMatchCase ? originalRegex.substring(4) : originalRegex;
        String textGroups = originalTextGroups;
        boolean ignoreMatchCase = originalIgnoreMatchCase;
        boolean errorRegex = false;
        boolean errorName = false;
        // Each round keeps the user's last input, so after an error the dialog reopens prefilled
        // with what was typed.
        do
        {
            // The name pattern accepts 1 to 254 characters. The name may not start with "Alle
            // importieren", the first option of the import dialog, and may not end in a control
            // character, whitespace or semicolon. Text groups must be 1–5 character alphanumeric
            // tokens starting with a letter, separated by comma, semicolon, hyphen or space.
            final String dialog = MultiInputDialog.getInstance(evaClient).showDialog(this, null, "PAL-Anonymisierung",
                    "Regulären Ausdruck bearbeiten",
                    "Definieren Sie einen regulären Ausdruck, um die Anonymisierung von<br>Patientendaten zu verfeinern.<br><br>"
                            + "Falls Sie Textgruppen ausschließen möchten, trennen Sie diese mit<br>Kommas voneinander.",
                    "M='Name',V='" + MultiInputDialog.escapeValue(name) + "',R='(?!Alle importieren).{0,253}"
                            + "[^\\x00-\\x1f\\s;]',F='" + !errorRegex + "',M='Regulärer Ausdruck',V='"
                            + MultiInputDialog.escapeValue(regex) + "',F='" + errorRegex + "',N='<html>Groß-/Kleinschreibung "
                            + "ignorieren: <tt>(?i)…</tt></html>',T='CH',V='" + ignoreMatchCase + "',N='Textgruppen ausschließen',"
                                    + "V='" + MultiInputDialog.escapeValue(textGroups) + "',R='(?i)[A-Z][A-Z0-9]{0,4}([,;\\- ]\\s*"
                                            + "[A-Z][A-Z0-9]{0,4})*'");
            
            // An empty result means the input dialog was cancelled, so nothing is saved.
            if(dialog.isEmpty())
            {
                return;
            }
            
            final String[] splitted = dialog.split("\u001f", 4);
            name = splitted[0];
            regex = splitted[1];
            ignoreMatchCase = splitted[2].equals("1");
            // The text groups are normalized right away, so both the server and the table get the
            // canonical form, for example "AB, CD".
            textGroups = normalizeTextGroups(splitted[3]);
            
            errorRegex = false;
            try // Prüfen, ob sich der RegEx compilen lässt
            {
                // Compiles without the (?i) prefix, which is added only after the loop. Adding
                // that prefix cannot make a valid pattern invalid.
                Pattern.compile(regex);
            }
            catch(PatternSyntaxException ex)
            {
                evaClient.getLogger().log(Level.FINE, "Regulärer Ausdruck konnte nicht kompiliert werden: " + regex, ex);
                
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1, "RegEx-Fehler",
                        "Kompilation fehlgeschlagen", "<html>Der reguläre Ausdruck konnte nicht kompiliert werden."
                                + "<br><br><table>"
                                + "<tr><td>Regulärer Ausdruck:</td><td>&nbsp;<tt>" + StringEscapeUtils.escapeHtml4(regex)
                                + "</tt></td></tr>"
                                + "<tr><td>Fehlermeldung:</td><td>&nbsp;" + StringEscapeUtils.escapeHtml4(ex.getMessage())
                                + "</td></tr>"
                                + "</table></html>");
                errorRegex = true;
                continue;
            }
            
            errorName = false; // Prüfen, ob der Name bereits vergeben ist (außer bei diesem RegEx)
            // Checked only after the regex compiles. Both a bad regex (via continue) and a
            // duplicate name repeat the loop.
            if(names.contains(name))
            {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                        "RegEx-Name bereits vergeben", "RegEx-Namen dürfen nicht doppelt vorkommen",
                        "Bitte wählen Sie einen einzigartigen Name für den regulären Ausdruck.");
                errorName = true;
            }
        }
        while(errorRegex || errorName);
        
        // The prefix is added only if it is missing, so typing "(?i)x" with the box checked does
        // not double it. If the box is unchecked, a prefix typed by the user stays in place.
        if(ignoreMatchCase && !regex.startsWith("(?i)")) // (?i) am Anfang ergänzen, falls gewünscht
        {
            regex = "(?i)" + regex;
        }
        
        try
        {
            // The server call receives the old name (empty when adding) and the new name, so one
            // call covers create, rename and change.
            final String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall(
                    "W $$editRegex^PALAnonymization", anonymizationProfile, originalName, name, regex, textGroups));
            // The server answers "0" when it refuses the change. The message shown then names the
            // active PAL CSV export service. The table stays unchanged.
            if(result.equals("0"))
            {
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1, "PAL-Anonymisierung",
                        "Bearbeiten des regulären Ausdrucks fehlgeschlagen", "<html>Der PAL-CSV-Export-Dienst ist gerade aktiv."
                                + "<br>Bitte versuchen Sie es später erneut.</html>");
                return;
            }
        }
        catch(MumpsExecuteException | RemoteException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, "Das RegEx-Profil konnte nicht gespeichert werden: " + name, ex);
            
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Datenbankfehler",
                    "RegEx-Profil konnte nicht gespeichert werden", "<html>Bitte richten Sie die Datenbankverbindung und <b>"
                            + "überprüfen</b>,<br>wenn diese wieder steht, <b>das bearbeitete RegEx-Profil!</b>");
            return;
        }
        
        // For a new entry originalName is empty and no row matches it, so only the add below has
        // an effect. For a rename, the row under the old name disappears.
        deleteRows(new ArrayList<>(Arrays.asList(originalName))); // Alten Eintrag löschen (falls es ihn gab)
        // Geänderten oder neuen Eintrag hinzufügen
        tbmRegexProfiles.addRow(new Object[]{name, regex, "", textGroups});
        
        // Hinzugefügten oder geänderten Eintrag auswählen
        if(!setSelectedRows(new ArrayList<>(Arrays.asList(name))))
        {
            // Button-Fokus
            (newProfile ? btAdd : btEdit).requestFocusInWindow();
        }
    }
    
    /**
     * Reguläre(n) Ausdruck(e) löschen
     */
    private void deleteRegex()
    {
        // Every selected row is deleted after a single confirmation. Focus is then placed
        // according to how many rows remain.
        final ArrayList<String[]> rows = getSelectedRows();
        if(rows.isEmpty()) // Kein Eintrag gewählt?
        {
            return;
        }
        
        String choice;
        // One row gets a question naming it; several rows get an HTML list of escaped names.
        if(rows.size() == 1) // Einzelner Eintrag?
        {
            choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "PAL-Anonymisierung",
                    "Regulären Ausdruck löschen", "<html>Möchten Sie den regulären Ausdruck <b>"
                            + StringEscapeUtils.escapeHtml4(rows.get(0)[0])
                            + "</b> wirklich löschen?<br><br>Sollte er in keinem anderen Anonymisierungsprofil verwendet werden,"
                            + "<br>kann er auch nicht mehr importiert werden.</html>", "1", true, "");
        }
        else // Mehrere Einträge gewählt?
        {
            choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "PAL-Anonymisierung",
                    "Regulären Ausdruck löschen",
                    "<html>Möchten Sie die regulären Ausdrücke wirklich löschen?<br><ul><li>"
                            + String.join("</li><li>", rows.stream().map(row -> StringEscapeUtils.escapeHtml4(row[0]))
                                    .collect(Collectors.toList())) + "</li></ul><br>Sollten sie in keinem anderen Anonymisierungs"
                                            + "profil verwendet werden,<br>können sie auch nicht mehr importiert werden.</html>",
                    "1", true, "");
        }
        
        // Only the answer "2" from the yes/no dialog goes ahead with the deletion. Any other
        // answer just moves focus as below.
        if(choice.equals("2"))
        {
            try
            {
                // Rows are deleted one server call at a time, and each table row is removed only
                // after its own call succeeds.
                for(final String[] row : rows)
                {
                    final String result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper
                            .buildMumpsCall("W $$editRegex^PALAnonymization", anonymizationProfile, row[0]));
                    // A "0" answer stops the loop. Rows deleted earlier in the same loop stay
                    // deleted on the server and in the table.
                    if(result.equals("0"))
                    {
                        EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                                "PAL-Anonymisierung", "Löschen " + (rows.size() == 1 ? "des regulären Ausdrucks" :
                                        "der regulären Ausdrücke") + " fehlgeschlagen", "<html>Der PAL-CSV-Export-Dienst ist "
                                                + "gerade aktiv.<br>Bitte versuchen Sie es später erneut.</html>");
                        // Leaves the loop so that no further server calls are made while the
                        // server refuses changes.
                        break;
                    }
                    
                    deleteRows(new ArrayList<>(Arrays.asList(row[0])));
                }
            }
            catch(MumpsExecuteException | RemoteException ex)
            {
                // On an exception, rows already deleted before it stay removed, and the message
                // wording depends on how many rows were selected.
                final String message = (rows.size() == 1 ? "Regulärer Ausdruck konnte" : "Reguläre Ausdrücke konnten") +
                        " nicht gelöscht werden";
                evaClient.getLogger().log(Level.WARNING, message, ex);
                
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Datenbankfehler", message,
                        "Bitte versuchen Sie es später erneut.");
            }
        }
        
        // Button-Fokus
        if(tbmRegexProfiles.getRowCount() > 1) // Mehr als eine RegExp vorhanden?
        {
            // With two or more rows left, focus goes to the table and the default button is
            // cleared so Enter does not trigger a button. Otherwise Add gets focus.
            tbRegexProfiles.requestFocusInWindow();
            rootPane.setDefaultButton(null);
        }
        else // Höchstens eine RegExp vorhanden
        {
            btAdd.requestFocusInWindow();
        }
    }
    
    /**
     * Regulärer Ausdruck gegen einen frei eingebbaren Beispieltext testen
     */
    private void testRegex()
    {
        // RegEx-Pattern ermitteln
        final Pattern patterns[] = new Pattern[tbmRegexProfiles.getRowCount()];
        // Compiles column 1 as stored, including any "(?i)" prefix, so the test uses the same case
        // handling as the saved expressions.
        for(int row = 0; row < tbmRegexProfiles.getRowCount(); row++)
        {
            try
            {
                // Any compile failure aborts the test with a log entry, and no test window is
                // shown.
                patterns[row] = Pattern.compile(tbmRegexProfiles.getValueAt(row, 1).toString());
            }
            catch(PatternSyntaxException ex) // Sollte hier nie vorkommen
            {
                evaClient.getLogger().log(Level.SEVERE, "Pattern konnte nicht kompiliert werden: "
                        + tbmRegexProfiles.getValueAt(row, 0).toString() + ": " + tbmRegexProfiles.getValueAt(row, 1).toString(),
                        ex);
                return;
            }
        }
        
        // Fenster zur Eingabe
        final JDialog dialog = new JDialog(this, true);
        
        // Komponenten
        final JLabel lbInput = new JLabel("Eingabe Pseudo-Fallakteneintrag:");
        // The input area is watched by a background task, and the output area always shows the
        // anonymized version of the input.
        final JTextArea taInput = new JTextArea();
        final JLabel lbOutput = new JLabel("Anonymisierter Pseudo-Fallakteneintrag:");
        final JTextArea taOutput = new JTextArea();
        
        dialog.setLayout(new GridBagLayout());
        
        // Gaps scale with the font size factor, as in the main dialog.
        final int smallGap = (int)(5 * evaClient.getFontSizeFactor());
        final int mediumGap = (int)(8 * evaClient.getFontSizeFactor());
        final int largeGap = (int)(22 * evaClient.getFontSizeFactor());
        
        dialog.add(lbInput, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, smallGap, mediumGap)));
        dialog.add(new JScrollPane(taInput), Misc.createGBC(0, 1, -1, -1,
                new Insets(0, mediumGap, largeGap, mediumGap)));
        dialog.add(lbOutput, Misc.createGBC(0, 2, 1, new Insets(0, mediumGap, smallGap, mediumGap)));
        dialog.add(new JScrollPane(taOutput), Misc.createGBC(0, 3, -1, -1,
                new Insets(0, mediumGap, mediumGap, mediumGap)));
        
        // Größe des Dialogfensters ermitteln
        Dimension preferredSize = null;
        // Same "width;height" format and parsing as the main dialog's "size" key, under its own
        // key.
        final String size = preferences.get("regex_test_size", "");
        if(size.matches("\\d+;\\d+")) // xxx;xxx
        {
            final String[] splitted = size.split(";");
            preferredSize = new Dimension(Integer.parseInt(splitted[0]), Integer.parseInt(splitted[1]));
        }
        else
        {
            // Without a saved size, 6 rows by 100 columns give pack a usable starting size. The
            // output area copies these values so both areas match.
            taInput.setRows(6);
            taInput.setColumns(100);
            
            taOutput.setRows(taInput.getRows());
            taOutput.setColumns(taInput.getColumns());
        }
        
        // Einstellungen des Fensters
        dialog.pack();
        // The minimum is a third of the parent dialog's width and half its height, not the packed
        // size.
        dialog.setMinimumSize(new Dimension(getWidth() / 3, getHeight() / 2));
        if(preferredSize != null) // Fenstergröße wiederherstellen, falls vorhanden
        {
            dialog.setSize(preferredSize);
        }
        
        util.Misc.addEscapeKeyListener(dialog, false);
        
        // Listener
        final AtomicReference<String> lastText = new AtomicReference<>("");
        // Polls the input every 20 ms and recomputes the output only when the text has changed
        // since the last pass.
        final Future future = evaClient.getSwExecutorService().submit(new Thread()
        {
            @Override
            public void run()
            {
                // The loop ends when the task is interrupted (future.cancel(true) on close) or
                // when the shared executor is shut down.
                while(!Thread.currentThread().isInterrupted() && !evaClient.getSwExecutorService().isShutdown())
                {
                    final String text = taInput.getText();
                    // lastText starts as "", so an empty input is never processed, and unchanged
                    // text only causes a short sleep.
                    if(text == null || text.equals(lastText.get()))
                    {
                        util.Misc.sleep(20);
                    }
                    else
                    {
                        // The -1 limit keeps trailing empty lines, so "a\n" splits into "a" and
                        // "", and the output keeps the final newline.
                        final String[] lines = text.split("\n", -1);
                        for(int i = 0; i < lines.length; i++)
                        {
                            for(Pattern pattern : patterns)
                            {
                                // Patterns run in table model order, and each works on the
                                // previous one's output. With "Max" on "Max Muster" the result is
                                // "* Muster". Every match becomes a single "*", whatever its
                                // length.
                                lines[i] = pattern.matcher(lines[i]).replaceAll("*"); // Alle findbaren Treffer ersetzen
                            }
                        }
                        
                        taOutput.setText(String.join("\n", lines));
                        // Recorded after the output is written, so the next pass skips this text.
                        lastText.set(text);
                    }
                }
            }
        });
        
        dialog.addWindowListener(new WindowAdapter() // Größe des Fensters und eingegebenen Text merken
        {
            @Override
            public void windowClosing(final WindowEvent e)
            {
                // Cancelling with interruption sets the flag that the polling loop checks, so the
                // background task stops with the window.
                future.cancel(true);
                
                preferences.put("regex_test_size", dialog.getWidth() + ";" + dialog.getHeight());
                // Only the first 1000 characters of the input are stored, which bounds the size of
                // the preference value.
                preferences.put("regex_test_text", taInput.getText().length() > 1000 ? taInput.getText().substring(0, 1000) :
                        taInput.getText()); // 1.000 Zeichen reichen
            }
        });
        
        taOutput.setEditable(false);
        // Restoring the last text also triggers the first recomputation, because it differs from
        // the initial "" in lastText.
        taInput.setText(preferences.get("regex_test_text", ""));
        PromptSupport.setPrompt("Geben Sie einen Text ein ...", taInput);
        // Places the caret at the end of the restored text so the user can keep typing.
        taInput.setCaretPosition(taInput.getText().length());
        
        if(!anonymizationProfile.trim().isEmpty())
        {
            dialog.setTitle("Reguläre Ausdrücke von PAL-Anonymisierungsprofil \"" + anonymizationProfile + "\" testen");
        }
        else
        {
            dialog.setTitle("Reguläre Ausdrücke des neuen PAL-Anonymisierungsprofils testen");
        }
        
        dialog.setIconImage(Icons.getSmallImageIcon("actions", "arrow-right").getImage());
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    /**
     * Reguläre Ausdrücke von anderen Anonymisierungsprofilen übernehmen
     */
    private void importRegex()
    {
        // Offers expressions that exist on the server but are not yet in this profile, lets the
        // user pick some, links each to the profile with a direct global set, and adds each one to
        // the table.
        List<Global> globals;
        try
        {
            // Reads two levels below ^PALI("ANONYM","regex"). Each Global's indices start at the
            // expression's name, and an optional second index "TG" holds the excluded text groups.
            globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PALI", 2, new String[]{"ANONYM", "regex"})
                    .getGlobals();
        }
        catch(MumpsExecuteException | RemoteException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, "Reguläre Ausdrücke konnten nicht abgerufen werden", ex);
            
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Datenbankfehler",
                    "Abruf der regulären Ausdrücke fehlgeschlagen", "Bitte versuchen Sie es später erneut");
            return;
        }
        
        // An empty result means no expressions are defined anywhere, so there is nothing to
        // import.
        if(globals.isEmpty())
        {
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.OK_OPTION, "Reguläre Ausdrücke importieren",
                    "Keine regulären Ausdrücke vorhanden", "Definieren Sie zunächst reguläre Ausdrücke, um sie importieren zu "
                            + "können.");
            return;
        }
        
        // Names already in this profile's table are left out of the import choices.
        final ArrayList<String> tableProfiles = new ArrayList<>(tbmRegexProfiles.getRowCount());
        for(int row = 0; row < tbmRegexProfiles.getRowCount(); row++)
        {
            tableProfiles.add(tbmRegexProfiles.getValueAt(row, 0).toString());
        }
        
        final HashMap<String, RegularExpression> regexMap = new HashMap<>(); // Name -> RegularExpression
        // Erste und zweite Ebene unterhalb von "regex" zusammensuchen
        for(final Global global : globals)
        {
            // For example, the indices ["Phone"] carry the regex and ["Phone","TG"] carry its text
            // groups. Both fill the same map entry.
            final String[] indices = global.getIndizes();
            
            if(!tableProfiles.contains(indices[0])) // Profil noch nicht diesem Anonymisierungsprofil zugefügt?
            {
                // One entry per name is created on first sight, so the regex node and the TG node
                // can arrive in any order.
                final RegularExpression regex = regexMap.computeIfAbsent(indices[0], key -> new RegularExpression());
                
                // Any second-level index other than "TG" is ignored.
                if(indices.length == 1)
                {
                    regex.setName(indices[0]);
                    regex.setRegex(global.getValue());
                }
                else if(indices.length == 2 && indices[1].equals("TG"))
                {
                    regex.setTextGroups(global.getValue());
                }
            }
        }
        
        if(regexMap.isEmpty())
        {
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.OK_OPTION, "Reguläre Ausdrücke importieren",
                    "Keine anderen regulären Ausdrücke vorhanden", "Dieses Anonymisierungsprofil nutzt bereits alle definierten "
                            + "regulären Ausdrücke.");
            return;
        }
        
        // Taken from the map's key set, so the order is not defined until the sort in the
        // selection branch.
        final ArrayList<String> regexList = new ArrayList<>(regexMap.keySet());
        final LinkedList<String> importList = new LinkedList<>();
        // A single candidate gets a yes/no question, and only the answer "2" imports it.
        if(regexList.size() == 1) // Genau ein Profil importieren?
        {
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Regulären Ausdruck importieren",
                    "Importierbarer regulärer Ausdruck vorhanden", "<html>Möchten Sie den regulären Ausdruck <b>"
                            + StringEscapeUtils.escapeHtml4(regexList.get(0)) + "</b> importieren?</html>", "1", true, "");
            if(!choice.equals("2"))
            {
                return;
            }
            
            importList.addAll(regexList);
        }
        else
        {
            final String[] options = new String[]{"Alle importieren", "Auswahl treffen"};
            // The "Alle importieren" option text is the one the name pattern in editRegex keeps
            // names from starting with.
            final Object choice = JOptionPane.showInputDialog(this, "<html>Sie können " + regexList.size() + " reguläre "
                    + "Ausdrücke importieren.<br>Wie möchten Sie fortfahren?<br>&nbsp;</html>", "Reguläre Ausdrücke importieren",
                    JOptionPane.QUESTION_MESSAGE, Icons.getSmallImageIcon("status", "task-delegate"), options,
                    Integer.valueOf(2));
            if(choice == null)
            {
                return;
            }
            
            if(choice.equals(options[0])) // Alle importieren?
            {
                importList.addAll(regexList);
            }
            else // Auswahl treffen
            {
                // The list is sorted before the dialog spec is built, because the i-th field of
                // the reply is mapped back to regexList.get(i).
                Collections.sort(regexList);
                
                final StringBuilder sb = new StringBuilder("");
                // Each name becomes one checkbox entry, for example "N='A',T='CH',N='B',T='CH',".
                regexList.forEach(name -> sb.append("N='").append(MultiInputDialog.escapeValue(name)).append("',T='CH',"));
                // Removes the trailing comma after the last entry. regexList has at least two
                // names here, so the builder is never empty.
                sb.deleteCharAt(sb.length() - 1); // Letztes Komma nicht benötigt
                
                final String dialog = MultiInputDialog.getInstance(evaClient).showDialog(this, null, "PAL-Anonymisierung",
                        "Reguläre Ausdrücke importieren", "Importieren Sie reguläre Ausdrücke von anderen "
                                + "Anonymisierungsprofilen", sb.toString());
                if(dialog.isEmpty())
                {
                    return;
                }
                
                // The reply holds one field per checkbox. A field of "1" marks that position's
                // name for import.
                final String[] splitted = dialog.split("\u001f");
                for(int i = 0; i < splitted.length; i++)
                {
                    if(splitted[i].equals("1"))
                    {
                        importList.add(regexList.get(i));
                    }
                }
            }
        }
        
        // Tracks the names already imported, so that after a failure exactly those are selected.
        final ArrayList<String> importedProfiles = new ArrayList<>(importList.size());
        try
        {
            for(final String name : importList)
            {
                // Links the expression by setting an empty node under the profile. Quotation marks
                // in both names are escaped for the MUMPS string literal.
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^PALI(\"ANONYM\",\"profile\",\""
                        + MumpsHelper.escapeQuotationMarks(anonymizationProfile) + "\",\"regex\",\""
                        + MumpsHelper.escapeQuotationMarks(name) + "\")=\"\"");
                
                // Regex and text groups come from the global data collected above. Column 2 stays
                // null, as for loaded rows.
                tbmRegexProfiles.addRow(new String[]{name, regexMap.get(name).getRegex(), null, regexMap.get(name)
                        .getTextGroups()});
                
                importedProfiles.add(name);
            }
            
            // Profile auswählen
            setSelectedRows(importList);
        }
        catch(MumpsExecuteException | RemoteException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, "Import der regulären Ausdrücke fehlgeschlagen", ex);
            
            // After a failure only the rows imported so far are selected, so the user can see
            // which names arrived.
            setSelectedRows(importedProfiles); // Profile auswählen
            
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Datenkbankfehler",
                    "Reguläre Ausdrücke konnten nicht importiert werden", "<html>Bitte richten Sie die Datenbankverbindung und "
                            + "<b>prüfen, welche<br>regulären Ausdrücke fehlen!</b></html>");
        }
        
        // Button-Fokus
        tbRegexProfiles.requestFocusInWindow();
    }
    
    /**
     * Liste mit den gewählten Einträgen zurückgeben
     * <p>
     * @return Ausgewählte Profile
     */
    private ArrayList<String[]> getSelectedRows()
    {
        // Returns one array per selected row in the shape {name, regex, null, textGroups}, read
        // from the model so the view's sorting cannot change the values.
        final ArrayList<String[]> list = new ArrayList<>(tbRegexProfiles.getSelectedRowCount());
        for(final int row : tbRegexProfiles.getSelectedRows())
        {
            // Wird benötigt, da SortableTable die Zeilen mischt, egal wie die Tabelle sortiert ist :/
            final int modelRow = tbRegexProfiles.convertRowIndexToModel(tbRegexProfiles.getActualRowAt(row));
            // Column 2 is returned as null because the case-insensitive state is already part of
            // the regex text.
            list.add(new String[]{tbmRegexProfiles.getValueAt(modelRow, 0).toString(), tbmRegexProfiles.getValueAt(modelRow, 1)
                    .toString(), null, tbmRegexProfiles.getValueAt(modelRow, 3).toString()});
        }
        
        return list;
    }
    
    /**
     * Neu verändertes / hinzugefügtes Profil auswählen
     * <p>
     * @param  rows Reguläre Ausdrücke
     * @return      Profil ausgewählt oder nicht
     */
    private boolean setSelectedRows(final List<String> rows)
    {
        // Replaces the current selection with every view row whose name is in the list. The result
        // is false when no name matched.
        boolean rowsSelected = false;
        
        tbRegexProfiles.clearSelection();
        for(int row = 0; row < tbRegexProfiles.getRowCount(); row++)
        {
            // Names are compared with the view value in column 0. Selection indices are view
            // indices, so no conversion to the model is needed here.
            if(rows.contains(tbRegexProfiles.getValueAt(row, 0).toString()))
            {
                tbRegexProfiles.getSelectionModel().addSelectionInterval(row, row);
                rowsSelected = true;
            }
        }
        
        return rowsSelected;
    }
    
    /**
     * Löscht alle Zeilen, deren Name in der Liste enthalten ist
     * <p>
     * @param rows Reguläre Ausdrücke
     */
    private void deleteRows(final List<String> rows)
    {
        for(int row = 0; row < tbRegexProfiles.getRowCount(); row++)
        {
            // The match uses the view value, while the removal converts that view row to the model
            // index.
            if(rows.contains(tbRegexProfiles.getValueAt(row, 0).toString()))
            {
                // Wird benötigt, da SortableTable die Zeilen mischt, egal wie die Tabelle sortiert ist :/
                tbmRegexProfiles.removeRow(tbRegexProfiles.convertRowIndexToModel(tbRegexProfiles.getActualRowAt(row)));
            }
        }
    }
    
    /**
     * Gibt die übergebenen Textgruppen in Großbuchstaben, ohne Duplikate und alphabetisch geordnet zurück
     * <p>
     * @param  textGroups TG-String
     * @return            Aufbereiteter TG-String
     */
    private String normalizeTextGroups(final String textGroups)
    {
        // Splits on comma, semicolon, hyphen or space, trims, drops empties, upper-cases, removes
        // duplicates and sorts. For example "ab; cd-ab x1" becomes "AB, CD, X1", and an empty
        // input gives "".
        return String.join(", ", Arrays.stream(textGroups.split("[,;\\- ]")).map(String::trim).filter(textGroup -> !textGroup.isEmpty())
                .map(String::toUpperCase).distinct().sorted().collect(Collectors.toList()));
    }
    
    /**
     * Klasse für die Datenkapselung einer Zeile der Tabelle
     */
    private static class RegularExpression implements Comparable<RegularExpression>
    {
        /**
         * All three fields default to "", so an entry built from only a TG node still returns
         * strings and never null.
         */
        private String name = "";
        private String regex = "";
        private String textGroups = "";
        
        /**
         * Erzeugt eine Instanz der Klasse im Speicher
         * <p>
         * @param name        Name des regulären Ausdrucks
         * @param regex       Regulärer Ausdruck
         * @param textGroups  Ausgeschlossene Textgruppen
         */
        public RegularExpression(final String name, final String regex, final String textGroups)
        {
            // Used when parsing the server's answer in showDialog. The no-argument constructor and
            // the setters are used by importRegex.
            this.name = name;
            this.regex = regex;
            this.textGroups = textGroups;
        }
        
        /**
         * Erzeugt eine Instanz der Klasse im Speicher
         */
        public RegularExpression()
        {
        }
        
        /**
         * Name des regulären Ausdrucks
         */
        public String getName()
        {
            return name;
        }
        
        /**
         * Name des regulären Ausdrucks setzen
         */
        public void setName(final String name)
        {
            this.name = name;
        }
        
        /**
         * Regulärer Ausdruck
         */
        public String getRegex()
        {
            return regex;
        }
        
        /**
         * Regulärer Ausdruck setzen
         */
        public void setRegex(final String regex)
        {
            this.regex = regex;
        }
        
        /**
         * Ausgeschlossene Textgruppen
         */
        public String getTextGroups()
        {
            return textGroups;
        }
        
        /**
         * Ausgeschlossene Textgruppen setzen
         */
        public void setTextGroups(final String textGroups)
        {
            this.textGroups = textGroups;
        }
        
        /**
         * Vergleicht zwei reguläre Ausdrücke anhand ihres Namens
         * <p>
         * @param  other
         *                   Zu prüfendes Objekt
         * @return           >0, wenn Name von other kleiner ist; 0, wenn
         *                   gleich; <0, wenn Name von other größer ist
         */
        @Override
        public int compareTo(RegularExpression other)
        {
            // String.compareTo is case-sensitive, so "B" sorts before "a".
            return name.compareTo(other.getName());
        }
    }
    
    /**
     * Renderer für die Tabellenfelder
     */
    private class MyCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Rows alternate white and this light grey; selected rows use the blue-grey background
         * with black text.
         */
        private final Color colorAlternating = new Color(242, 242, 242);
        private final Color colorSelectionForeground = Color.BLACK;
        private final Color colorSelectionBackground = new Color(207, 219, 230);
        
        public MyCellRenderer(final JideTable table)
        {
            // The header colours set here are the ones the two header tooltip renderers copy.
            tbRegexProfiles.getTableHeader().setOpaque(false);
            tbRegexProfiles.getTableHeader().setForeground(Color.WHITE);
            tbRegexProfiles.getTableHeader().setBackground(new Color(0x004867));
            table.setSelectionForeground(colorSelectionForeground);
        }
        
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column)
        {
            // Converts the view row so that column 2 reads the regex of the row actually
            // displayed.
            final int modelRow = tbRegexProfiles.getActualRowAt(row); // Zeile für den Zugriff auf das Tabellenmodell
            final int modelColumn = column;
            
            switch(modelColumn)
            {
                case 1: // Regulärer Ausdruck
                    // Hides the leading "(?i)", which column 2 shows as a checkbox instead. The
                    // text is HTML-escaped, and spaces become &nbsp; so that runs of spaces stay
                    // visible in HTML rendering.
                    final JLabel label = new JLabel("<html><tt>" + StringEscapeUtils.escapeHtml4(value.toString()
                                    .replaceFirst("^\\(\\?i\\)", "")).replace(" ", "&nbsp;") + "</tt></html>");
                    label.setOpaque(true);
                    label.setBackground(isSelected ? colorSelectionBackground : row % 2 == 0 ? Color.WHITE : colorAlternating);
                    // The tooltip repeats the HTML text, so long expressions can be read in full
                    // when the column is narrow.
                    label.setToolTipText(label.getText());
                    
                    return label;
                case 2: // G/K ignorieren
                    // A new checkbox is built for every cell. It only shows the state and is never
                    // edited, because inline editing is blocked.
                    final JCheckBox checkBox = new JCheckBox();
                    checkBox.setHorizontalAlignment(SwingConstants.CENTER);
                    checkBox.setOpaque(true);
                    checkBox.setBackground(isSelected ? colorSelectionBackground : row % 2 == 0 ? Color.WHITE : colorAlternating);
                    
                    // Checked when the row's regex starts with "(?i)". A null regex leaves the box
                    // unchecked.
                    final Object regexValue = tbmRegexProfiles.getValueAt(modelRow, 1); // Regulärer Ausdruck der Zeile
                    if(regexValue != null)
                    {
                        checkBox.setSelected(regexValue.toString().startsWith("(?i)"));
                    }
                    
                    return checkBox;
                default:
                    // hasFocus is passed as false, so no focus border is drawn on a single cell.
                    final Component component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                    component.setBackground(isSelected ? colorSelectionBackground : row % 2 == 0 ? Color.WHITE : colorAlternating);
                    if(component instanceof JLabel)
                    {
                        // The renderer component is reused for every cell, so the tooltip is set
                        // or cleared on every call.
                        if(!value.toString().trim().isEmpty())
                        {
                            // Tooltips für ausgeschlossene Textgruppen
                            if(modelColumn == 3)
                            {
                                // Splits on ", ", the separator produced by normalizeTextGroups.
                                // "AB, CD" gives a two-item HTML list, and "AB" gives a
                                // single-line tooltip.
                                final String[] splitted = value.toString().split(", ");
                                if(splitted.length == 1)
                                {
                                    ((JLabel)component).setToolTipText("<html>Ausgeschlossene Textgruppe: " + splitted[0]);
                                }
                                else
                                {
                                    ((JLabel)component).setToolTipText("<html>Ausgeschlossene Textgruppen:<ul><li>"
                                            + String.join("</li><li>", splitted) + "</li></ul></html>");
                                }
                            }
                            else
                            {
                                ((JLabel)component).setToolTipText(value.toString());
                            }
                        }
                        else
                        {
                            ((JLabel)component).setToolTipText(null); // Sonst wird noch der letzte Tooltip rumgeschleift
                        }
                    }
                    
                    return component;
            }
        }
    }
}
