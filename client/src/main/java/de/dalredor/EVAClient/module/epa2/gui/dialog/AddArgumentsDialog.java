/*
 * Shows a modal dialog for picking terms for an ArgumentList from the code names that Mapping2
 * returns for one document property. getInstance keeps one dialog per ArgumentList in a static
 * map. On each call it resets the dialog from the list's current items via initValues and moves it
 * inside the main frame. Typing in the search field rebuilds the visible model from the sorted
 * values, while selectedValues keeps the chosen terms across filters. The isSelecting flag stops
 * the selection listener from rewriting that list during changes the code makes itself, and Ok or
 * a double click writes the choice back and disposes the dialog.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.gui.component.ArgumentList;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Ein {@link JDialog}-Fenster, in dem einem {@link ArgumentList}-Element Begriffe hinzugefügt werden können.
 */
public class AddArgumentsDialog extends JDialog {

    /**
     * Erzeugt eine Instanz des {@link AddArgumentsDialog}-Fensters für ein {@link ArgumentList}-Element.
     *
     * @param evaClient the {@link EVAClientInterface}
     * @param menuLocation Der Ort, an dem der Dialog angezeigt werden soll.
     * @param argumentList das {@link ArgumentList}-Element, für welches diese {@link AddArgumentsDialog}-Instanz erzeugt wird.
     */
    public static AddArgumentsDialog getInstance(EVAClientInterface evaClient, Point menuLocation, ArgumentList argumentList, Mapping2.EPADocumentProperty epaDocumentProperty) {
        AddArgumentsDialog addArgumentsDialog;
        // A dialog is reused for the same ArgumentList, so the term list is loaded and sorted only
        // once per list; only the search text, selection and position are reset here.
        if (instances.containsKey(argumentList)) {
            addArgumentsDialog = instances.get(argumentList);
            addArgumentsDialog.initValues();
            addArgumentsDialog.setLocation(menuLocation);
            // The default button is set back to Ok on reuse because setMoveDefaultButton lets it
            // follow the focus while the dialog is open.
            addArgumentsDialog.getRootPane().setDefaultButton(addArgumentsDialog.btOk);
        } else {
            /* Erzeugung der Instanz */
            addArgumentsDialog = new AddArgumentsDialog(evaClient, argumentList, epaDocumentProperty);
            /* Selektion aus den vorhandenen Begriffen übernehmen */
            addArgumentsDialog.initValues();
            /* Position setzen */
            addArgumentsDialog.setLocation(menuLocation);
            /* In HashMap eintragen */
            instances.put(argumentList, addArgumentsDialog);
        }
        /* Korrektur der Position, wenn der Dialog nicht in den sichtbaren Bereich passt */
        if (addArgumentsDialog.getLocation().x + addArgumentsDialog.getWidth() > evaClient.getMainFrame().getWidth())
            addArgumentsDialog.setLocation(evaClient.getMainFrame().getWidth() - addArgumentsDialog.getWidth(), addArgumentsDialog.getLocation().y);
        // The clamp compares against the main frame's width and height. Example: with a frame
        // width of 1000, a dialog width of 320 and x = 800, the right edge 1120 is too far, so x
        // becomes 680. The vertical case also leaves a margin of 9 scaled by the font size factor.
        if (addArgumentsDialog.getLocation().y + addArgumentsDialog.getHeight() > evaClient.getMainFrame().getHeight())
            addArgumentsDialog.setLocation(addArgumentsDialog.getLocation().x, evaClient.getMainFrame().getHeight() - addArgumentsDialog.getHeight() - ((int) (9.f * evaClient.getFontSizeFactor())));
        return addArgumentsDialog;
    }

    /* Die laufenden Instanzen des Fensters */
    private static final HashMap<ArgumentList, AddArgumentsDialog> instances = new HashMap<>();

    /**
     * The ArgumentList that Ok or a double click overwrites; it is also the key under which this
     * dialog is cached.
     */
    private final EVAClientInterface evaClient;
    private final ArgumentList argumentList;
    private final Mapping2.EPADocumentProperty epaDocumentProperty;
    private final JTextField tfSearch = new JTextField();
    private final DefaultListModel<String> lmResults = new DefaultListModel<>();
    private final JPanel plResults = new JPanel(new BorderLayout());
    private final JList<String> jlResults = new JList<>(lmResults);
    private final ListSelectionModel lsmResults = jlResults.getSelectionModel();
    private final JScrollPane spResults = new JScrollPane(plResults);
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Ok", Icons.getSmallImageIcon("actions", "dialog-ok"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    /**
     * All selectable terms in sorted order, filled once in initComponents and never changed
     * afterwards.
     */
    private final ArrayList<String> values = new ArrayList<>();
    /**
     * Lowercase copy of values with the same indices, so the search can match case-insensitively
     * without lowercasing every term on each keystroke.
     */
    private final ArrayList<String> normalizedValues = new ArrayList<>();
    /**
     * The terms chosen so far, independent of the current filter, kept in the order they were
     * added; Ok writes them into the ArgumentList in this order.
     */
    private final ArrayList<String> selectedValues = new ArrayList<>();
    /**
     * Same as values.size(); set when the values are loaded.
     */
    private int valuesCount;
    /**
     * True while code changes the list selection, so that the selection listener leaves
     * selectedValues untouched.
     */
    private boolean isSelecting;

    public AddArgumentsDialog(EVAClientInterface evaClient, ArgumentList argumentList, Mapping2.EPADocumentProperty epaDocumentProperty) {
        super(evaClient.getMainFrame(), "Begriffe hinzufügen", true);
        this.evaClient = evaClient;
        this.argumentList = argumentList;
        this.epaDocumentProperty = epaDocumentProperty;
        initComponents();
    }

    private void initComponents() {
        /* Verhalten des Fensters */
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        /* Design */
        spResults.setPreferredSize(new Dimension((int) (300.f * evaClient.getFontSizeFactor()), (int) (300.f * evaClient.getFontSizeFactor())));
        spResults.getVerticalScrollBar().setUnitIncrement(16);
        plResults.setOpaque(true);
        plResults.setBackground(Color.WHITE);
        plResults.add(jlResults, BorderLayout.CENTER);
        int smallGap = (int) (5.f * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8.f * evaClient.getFontSizeFactor());
        int largeGap = (int) (22.f * evaClient.getFontSizeFactor());
        plButtons.setLayout(new GridBagLayout());
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
        plButtons.add(btOk, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));
        /* Layout */
        setLayout(new GridBagLayout());
        add(tfSearch, Misc.createGBC(0, 0, -1, new Insets(mediumGap, mediumGap, 0, mediumGap)));
        GridBagConstraints gbc = Misc.createGBC(0, 1, -1, new Insets(0, mediumGap, largeGap, mediumGap));
        gbc.weighty = 1.f;
        gbc.fill = GridBagConstraints.BOTH;
        add(spResults, gbc);
        gbc = Misc.createGBC(0, 2, -1, new Insets(0, mediumGap, mediumGap, mediumGap));
        add(plButtons, gbc);
        pack();
        /* Schaltflächen auf gleiche Größe bringen */
        util.Misc.unifyComponentSize(new JComponent[] {btOk, btCancel});
        /* Mindestgröße für das Fenster setzen */
        setMinimumSize(getSize());
        /* Reihenfolge für Tastatur-Navigation neu setzen */
        JComponent[] components = {tfSearch, btOk, btCancel};
        util.Misc.setFocusOrder(this, components);
        /* Pfeiltasten zur Navigation zwischen den Komponenten */
        util.Misc.addArrowKeyListener(components);
        /* Default-Schaltfläche folgt dem Fokus */
        util.Misc.setMoveDefaultButton(this, btOk, components);
        /* Escape zum Abbruch des Dialogs */
        util.Misc.addEscapeKeyListener(this, true);
        /* Die Hauptsuche baut eine Liste auf, die die bestehende Selektion reflektiert */
        tfSearch.getDocument().addDocumentListener(new DocumentListener() {
            // Each kind of document change runs the same full rebuild of the result list.
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            public void removeUpdate(DocumentEvent e) {
                search();
            }

            public void changedUpdate(DocumentEvent e) {
                search();
            }

            private void search() {
                // The search text is trimmed and lowercased, so " AB " matches every term whose
                // lowercase form contains "ab", for example "Cabinet".
                String normalizedSearchValue = tfSearch.getText().trim().toLowerCase();
                lmResults.clear();
                isSelecting = true;
                // A non-empty search keeps only the matching terms, in sorted order. An empty
                // search shows all terms again.
                if (!normalizedSearchValue.isEmpty()) {
                    for (int i = 0; i < valuesCount; i++) {
                        if (normalizedValues.get(i).contains(normalizedSearchValue)) {
                            lmResults.addElement(values.get(i));
                        }
                    }
                } else {
                    values.forEach(lmResults::addElement);
                    selectedValues.forEach(selectedValue1 -> {
                        int index1 = values.indexOf(selectedValue1);
                        lsmResults.addSelectionInterval(index1, index1);
                    });
                }
                // Selected terms that survive the filter are selected again by their position in
                // the filtered model; terms filtered out stay in selectedValues but are not shown.
                for (String selectedValue : selectedValues) {
                    int index = lmResults.indexOf(selectedValue);
                    if (index != -1) {
                        lsmResults.addSelectionInterval(index, index);
                    }
                }
                // The flag is cleared only after the whole rebuild, so none of the selection
                // events above reach selectedValues.
                isSelecting = false;
                if (!lmResults.isEmpty()) {
                    // After each search the list scrolls back to its first hit.
                    jlResults.ensureIndexIsVisible(0);
                }
            }
        });
        /* Die Liste der Treffer ist aus dem Suchfeld mit den Pfeiltasten vertikal zu navigieren */
        tfSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The list never keeps the focus, so the arrow keys are read in the search field.
                // With nothing selected, getSelectedIndex is -1 and Down selects index 0.
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    int indexToSelect = jlResults.getSelectedIndex() + 1;
                    if (indexToSelect < lmResults.size()) {
                        // setSelectedIndex replaces the whole selection. Through the selection
                        // listener, every other visible term is then dropped from selectedValues,
                        // while terms hidden by the filter stay.
                        jlResults.setSelectedIndex(indexToSelect);
                        jlResults.ensureIndexIsVisible(indexToSelect);
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    int indexToSelect = jlResults.getSelectedIndex() - 1;
                    if (!lmResults.isEmpty()) {
                        if (indexToSelect >= 0) {
                            jlResults.setSelectedIndex(indexToSelect);
                            jlResults.ensureIndexIsVisible(indexToSelect);
                        } else {
                            // Pressing Up on the first entry, or with nothing selected (index -1
                            // gives -2), clears the selection of entry 0 and leaves the focus in
                            // the search field.
                            lsmResults.removeSelectionInterval(0, 0);
                            tfSearch.requestFocusInWindow();
                        }
                    }
                }
            }
        });
        /* Ist die Liste im Fokus, so wird dieser sofort auf die Hauptsuche übertragen */
        jlResults.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focus handed to the list goes straight back to the search field, so typed keys
                // always reach the search.
                tfSearch.requestFocusInWindow();
            }
        });
        /* Doppelklick auf einen Eintrag übernimmt nur diesen Eintrag und schließt den Dialog */
        jlResults.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = jlResults.locationToIndex(e.getPoint());
                // locationToIndex gives -1 when there is no entry to map the click to; only a
                // double click on an entry counts.
                if (e.getClickCount() >= 2 && index != -1) {
                    selectedValues.clear();
                    selectedValues.add(lmResults.elementAt(index));
                    // A double click replaces the ArgumentList's content with just that one term,
                    // ignoring any other selection.
                    argumentList.removeAllItems();
                    argumentList.addItems(lmResults.elementAt(index));
                    dispose();
                }
            }
        });
        /* Listener für die Selektion */
        lsmResults.addListSelectionListener(e -> {
            // The listener syncs only the terms in the current model. Example: selectedValues is
            // [A, B], the filter shows only B, and the user deselects it; selectedValues becomes
            // [A].
            if (!isSelecting) {
                ArrayList<Integer> selectedIndices = new ArrayList<>(IntStream.of(jlResults.getSelectedIndices()).boxed().collect(Collectors.toList()));
                int modelSize = lmResults.getSize();
                for (int i = 0; i < modelSize; i++) {
                    String value = lmResults.elementAt(i);
                    if (selectedIndices.contains(i)) {
                        // The contains check stops a term from being added twice when several
                        // selection events report it.
                        if (!selectedValues.contains(value)) {
                            selectedValues.add(value);
                        }
                    } else {
                        selectedValues.remove(value);
                    }
                }
            }
        });
        /* Mnemonics der Schaltflächen */
        btOk.setMnemonic('o');
        btCancel.setMnemonic('c');
        /* Die Ok-Schaltfläche übernimmt die Selektion in die Argumentliste */
        btOk.addActionListener(e -> {
            // The ArgumentList's old items are removed first, so after Ok it holds exactly
            // selectedValues.
            argumentList.removeAllItems();
            argumentList.addItems(selectedValues.toArray(new String[selectedValues.size()]));
            dispose();
        });
        /* Strg+A auf der Ok-Schaltfläche wählt alle Treffer aus */
        btOk.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A) {
                    // The selection interval spans every entry in the model. Because isSelecting
                    // is false here, the listener copies all visible terms into selectedValues.
                    lsmResults.addSelectionInterval(0, lmResults.size() - 1);
                }
            }
        });
        /* Schaltfläche Abbrechen schließt das Dialogfenster */
        btCancel.addActionListener(e -> dispose());
        /* Setup der Liste der Treffer */
        lsmResults.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        /* Suchfeld den Fokus geben */
        tfSearch.requestFocusInWindow();
        // The code names are filtered: the exact name "obsolet" and any name starting with "???"
        // are left out.
        ArrayList<String> mappingValues = new ArrayList<>(Mapping2.getCodeNames(epaDocumentProperty).stream().filter(e -> !e.equals("obsolet") && !e.startsWith("???")).collect(Collectors.toList()));
        values.addAll(mappingValues);
        // Terms not starting with "?" come first, in case-insensitive order, followed by the "?"
        // terms. Example: [?x, beta, Alpha] sorts to [Alpha, beta, ?x].
        Collections.sort(values, (a, b) -> {
            if (!a.startsWith("?")) {
                if (!b.startsWith("?")) {
                    return a.compareToIgnoreCase(b);
                } else {
                    return -1;
                }
            } else {
                if (!b.startsWith("?")) {
                    return 1;
                } else {
                    if (a.matches("\\d+:.*") && b.matches("\\d+:.*")) {
                        String[] splittedA = a.split(":", 2);
                        String[] splittedB = b.split(":", 2);
                        int matchResult = Integer.parseInt(splittedA[0]) - Integer.parseInt(splittedB[0]);
                        if (matchResult != 0) {
                            return matchResult;
                        } else {
                            return splittedA[1].compareTo(splittedB[1]);
                        }
                    } else {
                        return a.compareToIgnoreCase(b);
                    }
                }
            }
        });
        // valuesCount is assigned here and bounds the search loop over normalizedValues.
        normalizedValues.ensureCapacity(valuesCount = values.size());
        values.forEach(value -> {
            normalizedValues.add(value.toLowerCase());
            // The model starts with every term shown, matching an empty search field.
            lmResults.addElement(value);
        });
    }

    public JPanel getPlResults() {
        return plResults;
    }

    public DefaultListModel<String> getLmResults() {
        return lmResults;
    }

    public JList<String> getJlResults() {
        return jlResults;
    }

    public ArgumentList getArgumentList() {
        return argumentList;
    }

    /**
     * Returns the live list, so any change made by a caller alters what Ok will write.
     */
    public ArrayList<String> getSelectedValues() {
        return selectedValues;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void initValues() {
        // If the field held text, clearing it fires the search listener, which rebuilds the model
        // with every term while the old selectedValues are still in place.
        tfSearch.setText("");
        // The old choice is dropped before the selection is cleared, so the events from
        // clearSelection have nothing left to remove.
        selectedValues.clear();
        lsmResults.clearSelection();
        // The choice starts from the ArgumentList's current items. Each one is selected at its
        // index in values, which matches the model because the search field is now empty.
        selectedValues.addAll(argumentList.getItems());
        selectedValues.forEach(selectedValue -> {
            int selectedIndex = values.indexOf(selectedValue);
            // isSelecting is set before each addSelectionInterval so the listener does not change
            // selectedValues while it is being walked.
            isSelecting = true;
            lsmResults.addSelectionInterval(selectedIndex, selectedIndex);
        });
        isSelecting = false;
        tfSearch.requestFocusInWindow();
    }
}
