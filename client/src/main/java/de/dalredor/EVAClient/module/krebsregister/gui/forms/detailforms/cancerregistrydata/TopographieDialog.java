/*
 * Presents a modal, searchable picker of topography codes loaded from the server globals and
 * returns the chosen entry as a string. One shared dialog is built through getInstance; building
 * the UI also loads the entries into listTopographieen, and each showDialog call reloads only
 * while that list is still empty. Each edit of the search text refilters into
 * listFilteredTopographieen and rebuilds the table rows from it, and Enter or the search button
 * does the same. Saving writes the selected row's model into returnValue, while cancelling or
 * windowClosing empties it. Both then dispose the dialog, which ends the blocking setVisible call
 * so showDialog can return the value.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TopographieModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TopographieMultiLineTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TopographieTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.Topographie;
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
import javax.swing.JOptionPane;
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

import static de.dalredor.EVAClient.module.epa2.util.Misc.fitsToFilter;
import static de.dalredor.EVAClient.module.epa2.util.Misc.normalizeText;

public class TopographieDialog extends JDialog implements java.awt.event.WindowListener {

    private final EVAClientInterface evaClient;

    /**
     * SAVE makes exit store the selected row; CANCEL makes it reset the result to empty.
     */
    enum ActionEnum {

        SAVE, CANCEL
    }
    private final JLabel lbGrad = new JLabel("Grad: ");
    private final JLabel lbTopographie = new JLabel("Topographie: ");
    private final JLabel lbVersion = new JLabel("Version: ");
    private final JComboBox cbGrad = new JComboBox();
    private final JComboBox cbVersion = new JComboBox();
    private final JTextField tfSearchfield = new JTextField(80);
    private final JButton searchButton = new JButton("Suchen", Icons.getSmallImageIcon("actions", "document-preview"));
    /**
     * Preferred width of the code column: twice the pixel width of the sample text in the dialog's
     * font, so it grows with the font size.
     */
    private int column1Width = 2 * getFontMetrics(getFont()).stringWidth(" xxxxxxx ");
    /**
     * Preferred width of the name column, measured the same way; filterTopographieen also derives
     * each row model's width from it.
     */
    private int column2Width = 2 * getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
    private int maxRows = 0;
    private final JTable tabTopographieen = new JTable();
    private final TopographieTableModel topographieTableModel = new TopographieTableModel();
    private final JPanel plTopographie = new JPanel(new GridBagLayout());
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Result of the last showDialog call; the empty string means no entry was chosen, and
     * showDialog resets it before each display.
     */
    private String returnValue = "";
    /**
     * All loaded entries; it is replaced only after a successful fetch in loadTopographieen.
     */
    private final List<Topographie> listTopographieen = new ArrayList<>();
    /**
     * Entries matching the current search text; rebuilt on every filter call and the sole source
     * of the table rows.
     */
    private final List<Topographie> listFilteredTopographieen = new ArrayList<>();
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference
     * before the dialog is fully constructed.
     */
    private static volatile TopographieDialog instance;

    /**
     * Private so the only instance comes from getInstance; initComponents also performs the first
     * load.
     */
    private TopographieDialog(EVAClientInterface evaClient) {
        super(evaClient.getMainFrame());
        this.evaClient = evaClient;
        setTitle("Topographie");
        initComponents();
    }

    /**
     * Filtering with empty text shows every loaded entry; with nothing loaded it returns early and
     * leaves the table as it was.
     */
    private void fillTab() {
        if (listTopographieen.size() <= 0) {
            return;
        }
        filterTopographieen("");
        revalidate();
        repaint();
    }

    /**
     * This runs from initComponents, and again from showDialog while nothing is loaded. Every child key under the
     * Topographie subscript becomes a code. Entries without a Label value are skipped, and the
     * Synonym subtree is flattened in numeric order. If getGlobals throws, the list is left
     * untouched, the error is logged and the user is told.
     */
    private void loadTopographieen() {
        // Without a connector or direct access nothing is loaded and the list stays empty, so
        // showDialog tries again on its next call.
        if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
            Globals globals;

            try {
                globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMPRM", 4, new String[]{"Topographie"});
                listTopographieen.clear();
                
                // Each top-level key is used as the code, and its subtree supplies the Label and
                // Synonym children read below.
                for(Map.Entry<String, GlobalMap> entry: globals.getGlobalMap().getGlobalMap().entrySet()) {
                    String key = entry.getKey();
                    GlobalMap map = entry.getValue();
                    
                    if(map.get("Label").getValue() != null) {
                        Topographie topographie = new Topographie();
                        
                        topographie.setCode(key);
                        topographie.setName(map.get("Label").getValue().getValue());
                        
                        List<String> synonymeList = new ArrayList<>();
                        
                        // Synonym groups are visited in the map's iteration order and each group's
                        // values are appended in numeric order, giving one flat list per entry.
                        for(Map.Entry<String, GlobalMap> synonymEntry: map.get("Synonym").getGlobalMap().entrySet()) {
                            GlobalMap mapGrad = synonymEntry.getValue();
                            List<Global> globalsList = mapGrad.getAllGlobalsNumericallyOrdered();

                            for(Global glo: globalsList) {
                                synonymeList.add(glo.getValue());
                            }
                        }
                                                
                        topographie.setSynonymList(synonymeList);
                        listTopographieen.add(topographie);
                    }
                }
            } catch (RemoteException ex) {
                Logger.getLogger(TopographieDialog.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "Topographien konnten nicht geladen werden.", "Topographie", JOptionPane.ERROR_MESSAGE);
            } catch (MumpsExecuteException ex) {
                Logger.getLogger(TopographieDialog.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "Topographien konnten nicht geladen werden.", "Topographie", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The first call creates the dialog with the given client; later calls return that same
     * instance and ignore their argument.
     */
    public static TopographieDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized(TopographieDialog.class) {
                if(instance == null) {
                    instance = new TopographieDialog(evaClient);
                }
            }            
        }
        
        return instance;
    }

    /**
     * Because the dialog is modal, setVisible(true) blocks until exit disposes it; the result is
     * then the model's topography text joined to its code by "$&", or the empty string.
     */
    public String showDialog(String values, String trenner) {
        returnValue = "";
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        // When the field held text, clearing it fires the document listener, which drops the
        // selection and repopulates the table; fillTab below covers the case where it was already
        // empty.
        tfSearchfield.setText("");
        if (listTopographieen.isEmpty()) {
            loadTopographieen();
        }
        fillTab();
        requestFocusInWindow();
        setVisible(true);

        return returnValue;
    }

    /**
     * Disposing hides the modal dialog so the waiting showDialog call can return returnValue; the
     * shared instance keeps its loaded list for the next display.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }
        dispose();
    }

    @Override
    public void windowClosing(java.awt.event.WindowEvent e) {
        exit(ActionEnum.CANCEL);
    }

    /**
     * With no row selected returnValue keeps the empty string set by showDialog; both cells of a
     * row hold the same TopographieModel, so column 0 is enough.
     */
    private void save() {
        TopographieModel model;
        int row = tabTopographieen.getSelectedRow();

        if (row > -1) {
            model = (TopographieModel) tabTopographieen.getModel().getValueAt(row, 0);
            returnValue = model.getTopographie() + "$&" + model.getCode();
        }
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());

        // Grid row counter; it is advanced with ++row before use, so the first row placed is row
        // 1.
        int row = 0;

        // Suchfeld

        PromptSupport.setPrompt("Suchbegriff eingeben", tfSearchfield);
        tfSearchfield.getDocument()
                .addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        // Each edit rebuilds the rows, so an old selection index would point at a
                        // different entry; clearing it keeps save from returning the wrong one.
                        if (tabTopographieen.getSelectedRow() > -1) {
                            tabTopographieen.clearSelection();
                        }

                        if (tfSearchfield.getText() == null || tfSearchfield.getText().isEmpty()) {
                            fillTab();
                        } else {
                            filterTopographieen(tfSearchfield.getText());
                        }
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        if (tabTopographieen.getSelectedRow() > -1) {
                            tabTopographieen.clearSelection();
                        }

                        if (tfSearchfield.getText() == null || tfSearchfield.getText().isEmpty()) {
                            fillTab();
                        } else {
                            filterTopographieen(tfSearchfield.getText());
                        }
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        if (tabTopographieen.getSelectedRow() > -1) {
                            tabTopographieen.clearSelection();
                        }

                        if (tfSearchfield.getText() == null || tfSearchfield.getText().isEmpty()) {
                            fillTab();
                        } else {
                            filterTopographieen(tfSearchfield.getText());
                        }
                    }
                });

        // Empty text rebuilds the full table only when the row count differs from the loaded list;
        // for example, with 120 entries loaded and 120 rows shown nothing is redone.
        searchButton.addActionListener((ActionEvent e) -> {
            if (!tfSearchfield.getText().isEmpty()) {
                filterTopographieen(tfSearchfield.getText());
            } else if (tabTopographieen.getRowCount() != listTopographieen.size()) {
                fillTab();
            }
        });

        plTopographie.add(lbTopographie, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTopographie.add(tfSearchfield, Misc.createGBC(2, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // One renderer instance serves both columns; a separate instance is set as the default for
        // any other Object cells.
        TopographieMultiLineTableCellRenderer renderer = new TopographieMultiLineTableCellRenderer();

        tabTopographieen.setModel(topographieTableModel);
        tabTopographieen.getTableHeader().setReorderingAllowed(false);
        tabTopographieen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabTopographieen.setDefaultRenderer(Object.class, new TopographieMultiLineTableCellRenderer());
        tabTopographieen.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabTopographieen.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabTopographieen.getColumnModel().getColumn(0).setCellRenderer(renderer);
        tabTopographieen.getColumnModel().getColumn(1).setCellRenderer(renderer);
        // Rows are made 1.5 times the default height to leave room for the multi-line cells.
        tabTopographieen.setRowHeight((int)(tabTopographieen.getRowHeight() * 1.5));
        tabTopographieen.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabTopographieen.setSelectionForeground(Color.WHITE);
        tabTopographieen.setPreferredScrollableViewportSize(null);

        int width = column1Width + column2Width;

        // Loading here, before the fillTab at the end of this method, lets the first display
        // already show rows.
        loadTopographieen();

        tfSearchfield.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Enter is handled on key release and routed through the search button so both
                // paths filter the same way.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    searchButton.doClick();
                }
            }
        });

        JScrollPane sideEffectsScrollPane = new JScrollPane(tabTopographieen);
        sideEffectsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        sideEffectsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // The viewport width is the sum of both column widths, with a fixed height of 300 pixels.
        Misc.setComponentSize(sideEffectsScrollPane, new Dimension(width, 300));

        // An empty label serves as a spacer row between the search field and the table.
        plTopographie.add(new JLabel("         "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTopographie.add(sideEffectsScrollPane, Misc.createGBC(2, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        centerPanel.add(plTopographie, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        saveButton.addActionListener((ActionEvent e) -> {
            exit(ActionEnum.SAVE);
        });
        cancelButton.addActionListener((ActionEvent e) -> {
            exit(ActionEnum.CANCEL);
        });
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        fillTab();
    }

    private void filterTopographieen(String text) {
        listFilteredTopographieen.clear();

        // Empty text copies every entry; otherwise each entry's code, name and synonym list,
        // rendered by List.toString as e.g. "[a, b]", are checked against the normalized search
        // text.
        if (text.isEmpty()) {
            listFilteredTopographieen.addAll(listTopographieen);
        } else {
            for (Topographie entry : listTopographieen) {
                boolean topographieFits = false;

                if (fitsToFilter(normalizeText(text), entry.getCode(), entry.getName(), entry.getSynonymList().toString())) {
                    topographieFits = true;
                }

                if (topographieFits) {
                    listFilteredTopographieen.add(entry);
                }
            }
        }

        int countAdded = 0;

        // Old rows are removed first so that the table mirrors exactly the filtered list.
        removeAllEntries();

        for (Topographie entry : listFilteredTopographieen) {
            // The same model fills both cells; its width is half of column2Width minus 10, so a
            // 400-pixel column gives 190.
            TopographieModel model = new TopographieModel(new String[]{entry.getCode(), entry.getName(), entry.getSynonymList().toString(), null}, (column2Width / 2) - 10);
            topographieTableModel.addRow(new Object[]{model, model});
            countAdded++;
        }

        revalidate();
        repaint();
    }

    private void removeAllEntries() {
        // Removing from the last row down keeps the remaining indices valid; removing upward would
        // skip rows as later ones shift up.
        for (int row = tabTopographieen.getRowCount() - 1; row >= 0; row--) {
            topographieTableModel.removeRow(row);
        }

        revalidate();
        repaint();
    }

    /**
     * These window events need no handling; of the WindowListener methods only windowClosing acts.
     */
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
