/*
 * A singleton modal dialog for choosing a morphology entry from a searchable two-column table. On
 * first creation it builds its layout and reads every entry (code, label and synonyms) from the
 * KRMPRM global into a cached list. The search field and search button filter that cache into the
 * table, matching on code, name and synonym text. showDialog blocks until Save or Cancel disposes
 * the dialog, then returns the chosen entry's text and code, or an empty string.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.MorphologieModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.MorphologieMultiLineTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.MorphologieTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.Morphologie;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.prompt.PromptSupport;

import util.Misc;

public class MorphologieDialog extends JDialog implements WindowListener {

    /**
     * Supplies the owner frame, the connector used to read the global, and the UCI passed with
     * that read.
     */
    private final EVAClientInterface evaClient;

    /**
     * Tells exit whether to read the selected row into returnValue or to clear it.
     */
    enum ActionEnum {

        SAVE, CANCEL
    };

    private final JLabel lbGrad = new JLabel("Grad: ");
    private final JLabel lbMorphologie = new JLabel("Morphologie: ");
    private final JLabel lbVersion = new JLabel("Version: ");
    private final JComboBox cbGrad = new JComboBox();
    private final JComboBox cbVersion = new JComboBox();
    private final JTextField tfSearchfield = new JTextField(80);
    private final JButton searchButton = new JButton("Suchen", Icons.getSmallImageIcon("actions", "document-preview"));
    /**
     * Column widths are twice the width of a padded run of x characters in the dialog font, so
     * they scale with the font instead of being fixed pixel counts.
     */
    private int column1Width = 2 * getFontMetrics(getFont()).stringWidth(" xxxxxxx ");
    private int column2Width = 2 * getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
    private int maxRows = 0;
    private final JTable tabMorphologieen = new JTable();
    private final MorphologieTableModel morphologieTableModel = new MorphologieTableModel();
    private final JPanel plMorphologie = new JPanel(new GridBagLayout());
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Result handed back by showDialog. It is reset to empty at the start of each call, so a
     * cancelled call never returns an earlier selection.
     */
    private String returnValue = "";


    /**
     * Full cache of entries read from the global; it is only reloaded while empty.
     */
    private final List<Morphologie> listMorphologieen = new ArrayList<Morphologie>();
    /**
     * Scratch list holding the entries that match the current search text; it is rebuilt on every
     * filter call.
     */
    private final List<Morphologie> listFilteredMorphologieen = new ArrayList<>();
    /**
     * Volatile so that the double-checked locking in getInstance never sees a half-built dialog
     * from another thread.
     */
    private static volatile MorphologieDialog instance;


    private MorphologieDialog(EVAClientInterface evaClient) {
        super(evaClient.getMainFrame());
        this.evaClient = evaClient;
        setTitle("Morphologie");
        initComponents();
    }


    /**
     * Shows the whole cache. With an empty cache it returns early and leaves the table rows as
     * they were.
     */
    private void fillTab() {
        if (listMorphologieen.size() <= 0) {
            return;
        }
        filterMorphologieen("");
        revalidate();
        repaint();
    }


    /**
     * Runs from the constructor, and again from showDialog while nothing is loaded. Without a
     * connector or direct access it returns and leaves the list empty, and the table then stays
     * empty.
     */
    private void loadMorphologieen() {
        if (evaClient.getEVAConnector() == null || evaClient.getEVAConnector().getEVADirect() == null) {
            return;
        }
        try {
            // 1. Level: Morphologiecode
            Globals globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMPRM", 4, new String[]{"Morphologie"});
            // The clear comes after getGlobals returns, so a failed read leaves the previous cache
            // intact.
            listMorphologieen.clear();
            for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet()) {
                String key = entry.getKey();
                GlobalMap map = entry.getValue();
                // Entries whose Label node has no value are skipped, so they never appear in the
                // table.
                if (map.get("Label").getValue() != null) {
                    Morphologie morphologie = new Morphologie();
                    morphologie.setCode(key);
                    morphologie.setName(map.get("Label").getValue().getValue());
                    // Synonyme
                    List<String> synonymeList = new ArrayList<>();
                    // Each child of the Synonym node contributes all of its values in numeric
                    // order, and the children are appended one after another into a single flat
                    // list.
                    for (Map.Entry<String, GlobalMap> synonymEntry : map.get("Synonym").getGlobalMap().entrySet()) {
                        GlobalMap mapGrad = synonymEntry.getValue();
                        List<Global> globalsList = mapGrad.getAllGlobalsNumericallyOrdered();
                        for (Global glo : globalsList) {
                            synonymeList.add(glo.getValue());
                        }
                    }
                    morphologie.setSynonymList(synonymeList);

                    listMorphologieen.add(morphologie);
                }
            }

        } catch (RemoteException ex) {
            Logger.getLogger(MorphologieDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MumpsExecuteException ex) {
            Logger.getLogger(MorphologieDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Only the first call's evaClient is used. Later calls return the same dialog and ignore their
     * argument.
     */
    public static MorphologieDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (MorphologieDialog.class) {
                if (instance == null) {
                    instance = new MorphologieDialog(evaClient);
                }
            }
        }
        return instance;
    }


    /**
     * @param values
     *            unused
     * @param trenner
     *            unused
     * @return the selected morphologie and its code joined by "$&",
     *         or an empty string if nothing was saved
     */
    public String showDialog(String values, String trenner) {
        // The dialog is only disposed between uses, never discarded, so each call resets the
        // result and the search text before showing it again.
        returnValue = "";
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        // Clearing a non-empty search field fires the document listener, which refills the table
        // with every entry before the explicit fillTab below runs.
        tfSearchfield.setText("");
        // Retries the load when the earlier read found no connector or failed, so a later call can
        // still fill the table.
        if (listMorphologieen.isEmpty()) {
            loadMorphologieen();
        }
        fillTab();
        requestFocusInWindow();
        // Because the dialog is modal, this call blocks until exit disposes it. Only then is
        // returnValue read and returned.
        setVisible(true);
        return returnValue;
    }


    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }
        // Disposing hides the dialog and ends the blocking setVisible call in showDialog.
        dispose();
    }


    /**
     * Handles a closing event the same way as Cancel, clearing the result and disposing.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        exit(ActionEnum.CANCEL);
    }


    private void save() {
        // With no selected row (-1), returnValue stays empty as set by showDialog, so saving
        // without a selection behaves like cancelling.
        int row = tabMorphologieen.getSelectedRow();
        if (row > -1) {
            // Both columns hold the same MorphologieModel object, so reading column 0 yields the
            // whole entry. For example, a morphology "A" with code "B" gives "A$&B".
            MorphologieModel model = (MorphologieModel) tabMorphologieen.getModel().getValueAt(row, 0);
            returnValue = model.getMorphologie() + "$&" + model.getCode();
        }
    }


    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        // Morphologie suchen
        int row = 0;
        PromptSupport.setPrompt("Suchbegriff eingeben", tfSearchfield);
        // The three handlers behave identically. Each edit first clears the selection, because the
        // filter rebuilds the rows and an old row index would point at a different entry. Text
        // that is not empty is filtered, and empty text restores the full list.
        tfSearchfield.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (tabMorphologieen.getSelectedRow() > -1) {
                    tabMorphologieen.clearSelection();
                }
                if (tfSearchfield.getText() != null && !tfSearchfield.getText().isEmpty()) {
                    filterMorphologieen(tfSearchfield.getText());
                } else {
                    fillTab();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (tabMorphologieen.getSelectedRow() > -1) {
                    tabMorphologieen.clearSelection();
                }
                if (tfSearchfield.getText() != null && !tfSearchfield.getText().isEmpty()) {
                    filterMorphologieen(tfSearchfield.getText());
                } else {
                    fillTab();
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                if (tabMorphologieen.getSelectedRow() > -1) {
                    tabMorphologieen.clearSelection();
                }
                if (tfSearchfield.getText() != null && !tfSearchfield.getText().isEmpty()) {
                    filterMorphologieen(tfSearchfield.getText());
                } else {
                    fillTab();
                }
            }
        });
        // With an empty field the table is rebuilt only when its row count differs from the cache
        // size, which avoids rebuilding a table that already shows everything.
        searchButton.addActionListener(e -> {
            if (!tfSearchfield.getText().isEmpty()) {
                filterMorphologieen(tfSearchfield.getText());
            } else {
                if (tabMorphologieen.getRowCount() != listMorphologieen.size()) {
                    fillTab();
                }
            }
        });
        // The pre-increment puts the search row at grid row 1, then the spacer label at row 2 and
        // the table at row 3.
        plMorphologie.add(lbMorphologie, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plMorphologie.add(tfSearchfield, Misc.createGBC(2, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        MorphologieMultiLineTableCellRenderer renderer = new MorphologieMultiLineTableCellRenderer();
        tabMorphologieen.setModel(morphologieTableModel);
        tabMorphologieen.getTableHeader().setReorderingAllowed(false);
        // Single selection matches save, which reads exactly one selected row.
        tabMorphologieen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabMorphologieen.setDefaultRenderer(Object.class, new MorphologieMultiLineTableCellRenderer());
        tabMorphologieen.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabMorphologieen.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabMorphologieen.getColumnModel().getColumn(0).setCellRenderer(renderer);
        tabMorphologieen.getColumnModel().getColumn(1).setCellRenderer(renderer);
        // Rows are made half again as tall as the default, so 16 pixels becomes 24. The cast
        // truncates any fraction.
        tabMorphologieen.setRowHeight((int) (tabMorphologieen.getRowHeight() * 1.5));
        tabMorphologieen.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabMorphologieen.setSelectionForeground(Color.WHITE);
        tabMorphologieen.setPreferredScrollableViewportSize(null);
        int width = column1Width + column2Width;
        // Morphologieen aus Datenbank laden
        loadMorphologieen();
        // Enter im Suchfeld startet die Suche
        tfSearchfield.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter in the search field runs the same logic as clicking the search button.
                    searchButton.doClick();
                }
            }
            @Override
            public void keyTyped(KeyEvent e) {
            }
        });
        JScrollPane tableScrollPane = new JScrollPane(tabMorphologieen);
        tableScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        tableScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // The scroll pane is as wide as both columns together and 300 pixels high, so long lists
        // scroll inside it.
        Misc.setComponentSize(tableScrollPane, new Dimension(width, 300));
        plMorphologie.add(new JLabel("         "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plMorphologie.add(tableScrollPane, Misc.createGBC(2, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        centerPanel.add(plMorphologie, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Buttons
        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Button Panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        // Fills the table from whatever the load above produced. With an empty cache the table
        // stays empty.
        fillTab();
    }


    /**
     * Rebuilds the table from scratch for the given text. Empty text copies the whole cache.
     * Otherwise each entry is kept when the normalized text fits its code, its name or the
     * bracketed string form of its synonym list, such as "[a, b]".
     */
    private void filterMorphologieen(String text) {
        listFilteredMorphologieen.clear();
        if (text.isEmpty()) {
            listFilteredMorphologieen.addAll(listMorphologieen);
        } else {
            for (Morphologie entry : listMorphologieen) {
                boolean morphologieFits = false;
                if (de.dalredor.EVAClient.module.epa2.util.Misc.fitsToFilter(de.dalredor.EVAClient.module.epa2.util.Misc.normalizeText(text),
                        entry.getCode(), entry.getName(), entry.getSynonymList().toString())) {
                    morphologieFits = true;
                }
                if (morphologieFits) {
                    listFilteredMorphologieen.add(entry);
                }
            }
        }
        // Filter anwenden
        int countAdded = 0;
        // Liste leeren
        removeAllEntries();
        for (Morphologie entry : listFilteredMorphologieen) {
            // The second constructor argument is half the second column width minus 10. For
            // example, a column2Width of 400 passes 190.
            MorphologieModel model = new MorphologieModel(new String[]{entry.getCode(), entry.getName(), entry.getSynonymList().toString(), null}, (column2Width / 2) - 10);
            // The same model object fills both cells of the row, and the shared renderer draws
            // each column from it.
            morphologieTableModel.addRow(new Object[]{model, model});
            countAdded++;
        }
        revalidate();
        repaint();
    }


    private void removeAllEntries() {
        // Removal runs from the last row down, so deleting a row never shifts the index of a row
        // that is still to be removed.
        for (int row = tabMorphologieen.getRowCount() - 1; row >= 0; row--) {
            morphologieTableModel.removeRow(row);
        }
        revalidate();
        repaint();
    }


    @Override
    public void windowOpened(WindowEvent e) {
    }
    @Override
    public void windowClosed(WindowEvent e) {
    }
    @Override
    public void windowIconified(WindowEvent e) {
    }
    @Override
    public void windowDeiconified(WindowEvent e) {
    }
    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

}
