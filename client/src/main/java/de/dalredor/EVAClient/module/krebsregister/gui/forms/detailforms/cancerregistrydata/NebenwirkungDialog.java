/*
 * Lets the user pick one side effect from a table filled with data read through the EVA
 * connector's getGlobals for "KRMPRM" and "MedDRA", and returns the choice as text. A single
 * shared dialog is built once through getInstance. Its constructor lays out the components and
 * loads the data, and showDialog reopens it modally, blocking until a button or a window close
 * calls exit, which stores or clears the result and disposes the window. Typing in the search
 * field rebuilds the table from the loaded list through filterNebenwirkungen. The full list and
 * the current matches are kept as separate fields.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.NebenwirkungModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.NebenwirkungMultiLineTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.NebenwirkungTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.Grad;
import de.dalredor.EVAClient.module.krebsregister.utility.Nebenwirkung;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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

/**
 * Dialog for selecting a side effect ('Nebenwirkung')
 *
 */
public class NebenwirkungDialog extends JDialog implements WindowListener {

    /**
     * Client whose connector, UCI and main frame are used for loading the data and placing the
     * dialog; it is fixed by the first getInstance call.
     */
    private final EVAClientInterface evaClient;

    // <editor-fold defaultstate="collapsed" desc="Variables declaration">
    /**
     * 2 States
     *
     */
    enum ActionEnum {

        /**
         * Passed to exit: SAVE stores the selected row as the result, and CANCEL leaves an empty
         * result.
         */
        SAVE, CANCEL
    };

    private final JLabel lbGrad = new JLabel("Grad: ");
    private final JLabel lbNebenwirkung = new JLabel("Nebenwirkung: ");
    private final JLabel lbVersion = new JLabel("Version: ");
    private final JComboBox cbGrad = new JComboBox();
    private final JComboBox cbVersion = new JComboBox();

    private final JTextField tfSearchfield = new JTextField(80);
    private final JButton searchButton = new JButton("Suchen", Icons.getSmallImageIcon("actions", "document-preview"));

    /**
     * Preferred width of each of the three table columns: twice the pixel width of a 31-character
     * sample string in the dialog's font. The table area is three of these wide, and each row
     * model gets a value derived from it.
     */
    private int column2Width = 2 * getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
    private int maxRows = 0;

    private final JTable tabNebenwirkungen = new JTable();
    private final NebenwirkungTableModel nebenwirkungTableModel = new NebenwirkungTableModel();

    private final JPanel plSideEffects = new JPanel(new GridBagLayout());
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Private class var.">
    private String returnValue = "";
    /**
     * Every side effect read by loadNebenwirkungen. Searching never changes this list, so clearing
     * the search can bring back all rows.
     */
    private final List<Nebenwirkung> listNebenwirkungen = new ArrayList<>();
    /**
     * Entries that matched the last filter text; it is cleared and refilled on each
     * filterNebenwirkungen call and then copied into the table model.
     */
    private final List<Nebenwirkung> listFilteredNebenwirkungen = new ArrayList<>();
    /**
     * Single shared dialog. Data is loaded when it is created, and again on opening while the list is empty.
     */
    private static volatile NebenwirkungDialog instance;
    // </editor-fold>

    private NebenwirkungDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;

        setTitle("Nebenwirkung");

        initComponents();
    }

    private void fillTab() {
        // With nothing loaded, the table is left as it is. Otherwise an empty filter copies every
        // loaded entry into the table.
        if (listNebenwirkungen.size() <= 0) {
            return;
        }

        filterNebenwirkungen("");

        revalidate();
        repaint();
    }

    private void loadNebenwirkungen() {
        // Without a connector or direct access nothing is read and the list stays as it was, so
        // showDialog tries again while the list is empty.
        if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
            try {
                Globals globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMPRM", 4, new String[]{"MedDRA"});

                // Cleared only after getGlobals has returned, so a failed call keeps the earlier
                // list. A failure inside the loop leaves the entries added so far.
                listNebenwirkungen.clear();

                for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet()) {
                    String key = entry.getKey();
                    GlobalMap map = entry.getValue();

                    // Each top-level key is taken as the MedDRA code. Only nodes with a Definition
                    // value become entries, and these are read as also holding Nebenwirkung, Grad
                    // and Synonym subnodes.
                    if (map.get("Definition").getValue() != null) {
                        Nebenwirkung nebenwirkung = new Nebenwirkung();
                        nebenwirkung.setMedDRACode(key);
                        nebenwirkung.setDefinition(map.get("Definition").getValue().getValue());
                        nebenwirkung.setName(map.get("Nebenwirkung").getValue().getValue());

                        List<Grad> gradList = new ArrayList<>();
                        for (Map.Entry<String, GlobalMap> gradEntry : map.get("Grad").getGlobalMap().entrySet()) {
                            GlobalMap mapGrad = gradEntry.getValue();

                            String name = "";
                            // Joins the values under one grade in numeric order with "; ", so
                            // values "a" and "b" give "a; b". A grade whose joined text is just
                            // "-" is left out of the list.
                            for (Global glo : mapGrad.getAllGlobalsNumericallyOrdered()) {
                                name += (name.isEmpty() ? "" : "; ") + glo.getValue();
                            }
                            if (!"-".equals(name)) {
                                Grad grad = new Grad();
                                grad.setGrad(gradEntry.getKey());
                                grad.setName(name);

                                gradList.add(grad);
                            }
                        }
                        nebenwirkung.setGradList(gradList);

                        List<String> synonymeList = new ArrayList<>();
                        for (Map.Entry<String, GlobalMap> synonymEntry : map.get("Synonym").getGlobalMap().entrySet()) {
                            GlobalMap mapGrad = synonymEntry.getValue();

                            // Synonym values from every synonym subnode go into one flat list, so
                            // the grouping by subnode is lost.
                            for (Global glo : mapGrad.getAllGlobalsNumericallyOrdered()) {
                                synonymeList.add(glo.getValue());
                            }
                        }
                        nebenwirkung.setSynonymList(synonymeList);

                        listNebenwirkungen.add(nebenwirkung);
                    }
                }
            } catch (RemoteException ex) {
                // Errors are only logged; the dialog still opens with whatever the list holds.
                Logger.getLogger(NebenwirkungDialog.class.getName()).log(Level.SEVERE, null, ex);
            } catch (MumpsExecuteException ex) {
                Logger.getLogger(NebenwirkungDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Only the client passed on the first call is kept; later arguments are ignored. The
     * side-effect list is read here (and again on opening while it is empty), so later calls show the same data.
     */
    public static NebenwirkungDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (NebenwirkungDialog.class) { // prevent accessing multiple instances before instance is created by another thread
                if (instance == null) { // other thread might have initialized before synchronize block started
                    instance = new NebenwirkungDialog(evaClient);
                }
            }
        }

        return instance;
    }

    /**
     * Resets the result first, so a cancel or a save without a selection returns an empty string.
     * Because the dialog is modal, setVisible blocks until exit disposes it, and only then is
     * returnValue read.
     */
    public String showDialog(String values, String trenner) {
        returnValue = "";

        this.setModal(true);
        this.setResizable(false);

        // Packs before centering, so the final size is known when the dialog is placed over the
        // main frame.
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());

        // A list left empty by a failed read at creation is read again on opening.
        if (listNebenwirkungen.isEmpty()) {
            loadNebenwirkungen();
        }

        // Clearing a non-empty search fires removeUpdate, which already refills the table. The
        // fillTab call below covers the case where the text was already empty.
        tfSearchfield.setText("");

        fillTab();

        requestFocusInWindow();

        this.setVisible(true);

        return returnValue;
    }

    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }

        // dispose hides the modal dialog, which releases the waiting showDialog call. The same
        // instance is shown again on the next showDialog.
        dispose();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Closing the window counts as a cancel and gives an empty result.
        exit(ActionEnum.CANCEL);
    }

    private void save() {
        // With no row selected, the result stays as showDialog reset it: an empty string.
        int row = tabNebenwirkungen.getSelectedRow();
        if (row > -1) {
            // All three columns hold the same model object, so column 0 is enough. For a model
            // whose getNebenwirkung gives "X" and whose getMedDRACode gives "123", the result is
            // "X$&123".
            NebenwirkungModel model = (NebenwirkungModel) tabNebenwirkungen.getModel().getValueAt(row, 0);

            returnValue = model.getNebenwirkung() + "$&" + model.getMedDRACode();
        }
    }

    private void initComponents() {
        this.mainPanel = new JPanel(new BorderLayout());
        this.centerPanel = new JPanel(new GridBagLayout());

        int row = 0;

        PromptSupport.setPrompt("Suchbegriff eingeben", tfSearchfield);

        tfSearchfield.getDocument().addDocumentListener(new DocumentListener() {
            // Give the user direct feedback of the userinput into the search field
            @Override
            public void insertUpdate(DocumentEvent e) {
                // The selection is cleared before the rows are rebuilt, so no stale row index
                // stays selected. Non-empty text filters the list; empty text falls back to
                // fillTab, which shows every loaded entry.
                if (tabNebenwirkungen.getSelectedRow() > -1) {
                    tabNebenwirkungen.clearSelection();
                }

                if (tfSearchfield.getText() != null && !tfSearchfield.getText().isEmpty()) {
                    filterNebenwirkungen(tfSearchfield.getText());
                } else {
                    fillTab();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Same handling as insertUpdate, here after characters are deleted.
                if (tabNebenwirkungen.getSelectedRow() > -1) {
                    tabNebenwirkungen.clearSelection();
                }

                if (tfSearchfield.getText() != null && !tfSearchfield.getText().isEmpty()) {
                    filterNebenwirkungen(tfSearchfield.getText());
                } else {
                    fillTab();
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Same handling for attribute change notifications.
                if (tabNebenwirkungen.getSelectedRow() > -1) {
                    tabNebenwirkungen.clearSelection();
                }

                if (tfSearchfield.getText() != null && !tfSearchfield.getText().isEmpty()) {
                    filterNebenwirkungen(tfSearchfield.getText());
                } else {
                    fillTab();
                }
            }
        });

        searchButton.addActionListener((e)
                -> {
            // Pressing Enter in the search field also lands here. With empty text, the full table
            // is rebuilt only when the row count differs from the loaded list.
            if (!tfSearchfield.getText().isEmpty()) {
                filterNebenwirkungen(tfSearchfield.getText());
            } else {
                if (tabNebenwirkungen.getRowCount() != listNebenwirkungen.size()) {
                    fillTab();
                }
            }
        });

        // add search elements
        plSideEffects.add(lbNebenwirkung, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(tfSearchfield, Misc.createGBC(2, row, -1,
                new Insets(zeroGap, 0, zeroGap, mediumGap)));

        NebenwirkungMultiLineTableCellRenderer renderer = new NebenwirkungMultiLineTableCellRenderer();

        // The model is set before the column model is touched, because the columns 0 to 2
        // addressed below are created from this table model.
        tabNebenwirkungen.setModel(nebenwirkungTableModel);
        tabNebenwirkungen.getTableHeader().setReorderingAllowed(false);
        tabNebenwirkungen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabNebenwirkungen.setDefaultRenderer(Object.class, new NebenwirkungMultiLineTableCellRenderer());
        tabNebenwirkungen.getColumnModel().getColumn(0).setPreferredWidth(column2Width);
        tabNebenwirkungen.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabNebenwirkungen.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabNebenwirkungen.getColumnModel().getColumn(0).setCellRenderer(renderer);
        tabNebenwirkungen.getColumnModel().getColumn(1).setCellRenderer(renderer);
        tabNebenwirkungen.getColumnModel().getColumn(2).setCellRenderer(renderer);
        // Rows become 1.5 times the default height, so 16 pixels become 24, which gives the
        // multi-line renderer more room.
        tabNebenwirkungen.setRowHeight((int) (tabNebenwirkungen.getRowHeight() * 1.5));
        tabNebenwirkungen.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabNebenwirkungen.setSelectionForeground(Color.WHITE);
        // With no preferred viewport size, the scroll pane's size comes from the explicit
        // Misc.setComponentSize call below.
        tabNebenwirkungen.setPreferredScrollableViewportSize(null);

        // Total table width covering the three equal columns.
        int width = 3 * column2Width;

        // load the side effects for the table
        loadNebenwirkungen();

        tfSearchfield.addKeyListener(
                new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Enter runs the same search as the button, reacting when the key is released.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    searchButton.doClick();
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }
        }
        );

        JScrollPane sideEffectsScrollPane = new JScrollPane(tabNebenwirkungen);
        // Scrolls 16 pixels per wheel or arrow step in both directions.
        sideEffectsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        sideEffectsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // force to full width
        Misc.setComponentSize(sideEffectsScrollPane, new Dimension(width, 300));

        // An empty label fills column 0, so the table lines up under the search field to the right
        // of the Nebenwirkung label.
        plSideEffects.add(new JLabel("         "), Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(sideEffectsScrollPane, Misc.createGBC(2, ++row, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // add table panel
        centerPanel.add(plSideEffects, Misc.createGBC(0, 0, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        saveButton.addActionListener((ActionEvent e)
                -> {
            exit(ActionEnum.SAVE);
        });

        cancelButton.addActionListener((ActionEvent e)
                -> {
            exit(ActionEnum.CANCEL);
        });

        // add horizontal line
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // add buttons to button panel and button panel to center panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);

        // Fills the table with the data loaded above, so the first showDialog already finds rows.
        fillTab();
    }

    /**
     * Rebuilds the table from scratch for the given text. Empty text copies every loaded entry.
     * Otherwise the text is normalized, and an entry is kept when fitsToFilter accepts it against
     * its code, definition, name and the toString form of its synonym list, such as "[a, b]". The
     * table is then emptied and one row is added per kept entry.
     */
    private void filterNebenwirkungen(String text) {
        listFilteredNebenwirkungen.clear();

        if (text.isEmpty()) {
            listFilteredNebenwirkungen.addAll(listNebenwirkungen);
        } else {
            for (Nebenwirkung entry : listNebenwirkungen) {
                boolean nebenwirkungFits = false;

                if (de.dalredor.EVAClient.module.epa2.util.Misc.fitsToFilter(de.dalredor.EVAClient.module.epa2.util.Misc.normalizeText(text),
                        entry.getMedDRACode(), entry.getDefinition(), entry.getName(), entry.getSynonymList().toString())) {
                    nebenwirkungFits = true;
                }

                if (nebenwirkungFits) {
                    listFilteredNebenwirkungen.add(entry);
                }
            }
        }

        int countAdded = 0;

        removeAllEntries();

        for (Nebenwirkung entry : listFilteredNebenwirkungen) {
            // Each row model carries the code, name, definition and synonym text, plus
            // column2Width / 2 - 10 as its second argument.
            NebenwirkungModel model = new NebenwirkungModel(new String[]{entry.getMedDRACode(), entry.getName(), entry.getDefinition(), entry.getSynonymList().toString()}, column2Width / 2 - 10);


                // The same model fills all three cells of the row.
                nebenwirkungTableModel.addRow(new Object[]{model,model,model});
                countAdded++;
            
        }

        revalidate();
        repaint();
    }

    private void removeAllEntries() {
        // clear render content
        for (int row = this.tabNebenwirkungen.getRowCount() - 1; row >= 0; row--) {
            // Rows are removed from the last one down to 0, so removing a row does not shift the
            // indexes still to be visited.
            this.nebenwirkungTableModel.removeRow(row);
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
