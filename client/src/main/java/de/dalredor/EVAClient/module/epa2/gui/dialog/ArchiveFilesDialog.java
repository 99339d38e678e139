/*
 * Shows a modal dialog that lists archive documents, each marked with a support status, and lets
 * the user pick one or several of them. The caller first runs the static generateTableEntries to
 * classify documents by file size and file extension. It then passes the resulting entries to the
 * constructor, which builds the table, places the dialog and shows it. Because the dialog is
 * application-modal, the constructor returns only after the dialog closes. The caller then reads
 * getSelectedArchiveDocuments, which is empty after cancelling or when a selected row was not
 * selectable. Typing in the search field filters the table model, and the choose button is
 * disabled while any selected row is not selectable.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.evaarchiv.ArchivHelper;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable.ArchiveDocumentsTable;
import de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable.ArchiveDocumentsTableEntry;
import de.dalredor.EVAClient.module.epa2.gui.component.archiveDocumentsTable.ArchiveDocumentsTableModel;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocumentEntry;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.prompt.PromptSupport;

import static de.dalredor.EVAClient.helpers.Misc.createGBC;
import static util.Misc.addArrowKeyListener;
import static util.Misc.addEscapeKeyListener;
import static util.Misc.getAllJComponentsRecursively;
import static util.Misc.setFocusOrder;
import static util.Misc.setMoveDefaultButton;
import static util.Misc.unifyComponentSize;

public class ArchiveFilesDialog extends JDialog {
    private final EVAClientInterface evaClient;
    /**
     * Writes at most one decimal place and drops a trailing ".0", so 5.0 prints as "5".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.#");

    /**
     * Builds one entry per document, in input order. Single-file documents over the size limit and
     * documents whose every entry has a rejected extension become UNSUPPORTED and not selectable.
     * Other oversized or partly rejected documents become selectable WARNING entries. Everything
     * else becomes a SUPPORTED entry.
     */
    public static ArrayList<ArchiveDocumentsTableEntry> generateTableEntries(ArrayList<Document> documents,
                                                                             HashMap<Integer, Long> fileSizes,
                                                                             long maxFileSize,
                                                                             boolean mebibyte,
                                                                             ArrayList<String> fileExtensionWhiteList,
                                                                             ArrayList<String> fileExtensionBlackList) {
        // The caller's limit can only be lowered to the EVA_DIRECT constant, never raised above
        // it.
        maxFileSize = Math.min(maxFileSize, Constants.EVA_DIRECT_MAX_FILE_SIZE);

        // A null list becomes an empty one. Extensions pass through the same normalizer that is
        // later applied to entry names, so both sides compare in the same form. An empty whitelist
        // allows every extension.
        final ArrayList<String> whiteList = fileExtensionWhiteList != null ? fileExtensionWhiteList.stream().map(Misc::normalizeFileExtension).collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>();
        final ArrayList<String> blackList = fileExtensionBlackList != null ? fileExtensionBlackList.stream().map(Misc::normalizeFileExtension).collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>();

        final ArrayList<ArchiveDocumentsTableEntry> tableEntries = new ArrayList<>(documents.size());

        // Rounds the limit down to one decimal place, with 0.1 as the minimum. For example,
        // 5,000,000 bytes gives "(>5 MB)", or, in mebibyte mode, 5,000,000/1,048,576*10 = 47.68,
        // floored to 47, giving "(>4.7 MiB)".
        final String tooBigText = "(>" + (mebibyte ? decimalFormat.format(Math.max(Math.floor((maxFileSize / 1048576.0 * 10)) / 10, 0.1)) + " MiB" : decimalFormat.format(Math.max(Math.floor((maxFileSize / 1000000.0 * 10)) / 10, 0.1)) + " MB") + ")";

        for (final Document document : documents) {
            // File sizes are keyed by DB index, and a document without a key skips every size
            // check.
            final boolean singleFile = document.getEntrys().size() == 1;

            // An oversized single-file document is rejected outright. A multi-entry document that
            // is too large only gets a warning further down.
            if (singleFile && fileSizes.containsKey(document.getDBIndex()) && fileSizes.get(document.getDBIndex()) > maxFileSize) {
                tableEntries.add(new ArchiveDocumentsTableEntry(document, Constants.FileStatus.UNSUPPORTED, false, "Datei zu gro\u00df " + tooBigText));
            } else {
                boolean hasSupportedFile = false;
                boolean unsupported = false;

                // An entry counts as supported when the whitelist is empty or contains its
                // extension and the blacklist does not. A document with no entries sets neither
                // flag, so it ends up SUPPORTED unless its size exceeds the limit.
                for (final DocumentEntry documentEntry : document.getEntrys()) {
                    final String fileExtension = Misc.normalizeFileExtension(documentEntry.getName());

                    if ((whiteList.isEmpty() || whiteList.contains(fileExtension)) && !blackList.contains(fileExtension))
                        hasSupportedFile = true;
                    else unsupported = true;
                }

                // A document is rejected only when no entry passes. A mix of passing and failing
                // entries leads to the format warning below.
                if (unsupported && !hasSupportedFile) {
                    // The message switches to the plural form for several entries. For a single
                    // file it appends that file's normalized extension.
                    tableEntries.add(new ArchiveDocumentsTableEntry(document, Constants.FileStatus.UNSUPPORTED, false, "Dateiformat" + (singleFile ? "" : "e") + " nicht unterst\u00fctzt" + (singleFile ? " (" + Misc.normalizeFileExtension(document.getEntrys().get(0).getName()) + ")" : "")));
                } else if (fileSizes.containsKey(document.getDBIndex()) && fileSizes.get(document.getDBIndex()) > maxFileSize) {
                    tableEntries.add(new ArchiveDocumentsTableEntry(document, Constants.FileStatus.WARNING, true, "Datei m\u00f6glicherweise zu gro\u00df " + tooBigText));
                } else if(unsupported) {
                    tableEntries.add(new ArchiveDocumentsTableEntry(document, Constants.FileStatus.WARNING, true, "Dateiformat m\u00f6glicherweise nicht unterst\u00fctzt"));
                }

                else {
                    tableEntries.add(new ArchiveDocumentsTableEntry(document, Constants.FileStatus.SUPPORTED, true, ""));
                }
            }
        }

        return tableEntries;
    }

    private final JLabel lbSearchIcon = new JLabel(Icons.getSmallImageIcon("actions", "document-preview"));
    private final JTextField tfSearch = new JTextField();

    private final ArchiveDocumentsTableModel tbmArchiveDocuments;
    private final ArchiveDocumentsTable tbArchiveDocuments;
    private final JScrollPane scrArchiveDocuments;

    private final JPanel plButtons = new JPanel(new GridBagLayout());
    private final JButton btChoose = new JButton("Ausw\u00e4hlen", Icons.getSmallImageIcon("actions", "dialog-ok"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Filled by selectFiles and read through the getter once the modal dialog has closed.
     */
    private final LinkedList<Document> selectedArchiveDocuments = new LinkedList<>();

    public ArchiveFilesDialog(final EVAClientInterface evaClient, Window parent, final ArrayList<ArchiveDocumentsTableEntry> tableEntries, boolean multiSelection) {
        // A null parent falls back to the main frame. The parameter itself is reassigned so that
        // the positioning code below sees the fallback.
        super(parent = parent != null ? parent : evaClient.getMainFrame(), ModalityType.APPLICATION_MODAL);
        this.evaClient = evaClient;

        this.tbmArchiveDocuments = new ArchiveDocumentsTableModel(tableEntries);
        tbArchiveDocuments = new ArchiveDocumentsTable(evaClient, tbmArchiveDocuments);
        tbArchiveDocuments.setSelectionMode(multiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        scrArchiveDocuments = new JScrollPane(tbArchiveDocuments);

        initComponents();
        setIconImage(Icons.getSmallImageIcon("abasoft", "evaarchiv").getImage());
        setTitle("EVA Archiv-Datei ausw\u00e4hlen");

        // The dialog is centred on the main frame. Over any other parent it opens to the parent's
        // right, and it is shifted so that its right edge stays within the main frame's right edge
        // and its top is not above the main frame's top. getWidth is only meaningful because
        // initComponents has already packed the dialog.
        if (parent.equals(evaClient.getMainFrame()))
            setLocationRelativeTo(parent);
        else {
            final Point p = new Point(parent.getX() + parent.getWidth(), parent.getY());
            p.x = Math.min(p.x, evaClient.getMainFrame().getX() + evaClient.getMainFrame().getWidth() - getWidth());
            p.y = Math.max(p.y, evaClient.getMainFrame().getY());
            setLocation(p);
        }

        // Blocks here until the dialog is disposed, because of the application-modal setting.
        setVisible(true);
    }

    private void initComponents() {
        setMinimumSize(new Dimension(300, 300));
        // The initial table area and all gaps below are scaled by the client's font size factor.
        scrArchiveDocuments.setPreferredSize(new Dimension((int) (700 * evaClient.getFontSizeFactor()), (int) (400 * evaClient.getFontSizeFactor())));

        final int smallerGap = (int) (2 * evaClient.getFontSizeFactor());
        final int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        final int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        final int largeGap = (int) (8 * evaClient.getFontSizeFactor());

        setLayout(new GridBagLayout());
        add(lbSearchIcon, createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, smallGap, smallerGap)));
        add(tfSearch, createGBC(1, 0, GridBagConstraints.RELATIVE, new Insets(mediumGap, 0, smallGap, mediumGap)));

        GridBagConstraints gbc = createGBC(0, 1, -2, new Insets(0, mediumGap, largeGap, mediumGap));
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(scrArchiveDocuments, gbc);

        plButtons.add(new JPanel(), createGBC(0, 0, GridBagConstraints.RELATIVE));
        plButtons.add(btChoose, createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, createGBC(2, 0, 1));
        add(plButtons, createGBC(0, 2, -2, new Insets(0, 0, mediumGap, mediumGap)));

        pack();

        unifyComponentSize(btChoose, btCancel);

        final JComponent[] components = {tfSearch, btChoose, btCancel};
        setFocusOrder(this, components);
        addArrowKeyListener(components);


        // Collected after layout so that the shortcut and default-button handling below reach
        // every component, including nested ones.
        JComponent[] jComponents = getAllJComponentsRecursively(this).toArray(new JComponent[0]);

        setMoveDefaultButton(this, btChoose, jComponents);
        addEscapeKeyListener(this, false);

        // Alt+U or Ctrl+F jumps to the search field from any component in the dialog.
        KeyListener myKeyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if ((e.isAltDown() && e.getKeyCode() == KeyEvent.VK_U) || (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_F))
                    tfSearch.requestFocusInWindow();
            }
        };

        for (JComponent jComponent : jComponents)
            jComponent.addKeyListener(myKeyListener);

        // Every insert or removal re-filters the model with the field's complete current text.
        tfSearch.getDocument().addDocumentListener((DocumentAdapter) (e) -> tbmArchiveDocuments.filterByText(tfSearch.getText()));
        tfSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Up or Down moves focus to the table and selects the first row if nothing is
                // selected yet, so keyboard navigation can start right away.
                if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
                    tbArchiveDocuments.requestFocusInWindow();
                    if (tbArchiveDocuments.getSelectedRow() == -1)
                        tbArchiveDocuments.getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
        // Scans every selected row and disables choosing as soon as one of them is not selectable.
        // With no rows selected, the loop does nothing and the button is enabled.
        tbArchiveDocuments.getSelectionModel().addListSelectionListener(e -> {
            for (int selectedRow : tbArchiveDocuments.getSelectedRows()) {
                final ArchiveDocumentsTableEntry tableEntry = tbmArchiveDocuments.getTableEntryOfRow(selectedRow);

                if (!tableEntry.isSelectable()) {
                    btChoose.setEnabled(false);
                    return;
                }

            }
            btChoose.setEnabled(true);
        });
        // Starts disabled until the first selection event decides its state.
        btChoose.setEnabled(false);
        tbArchiveDocuments.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the table takes the same path as the choose button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    selectFiles();
            }
        });
        tbArchiveDocuments.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A double-click opens the first selected document in EVA Archiv, passing its UCI,
                // patient number and DB index. It does not close the dialog.
                if (e.getClickCount() >= 2 && tbArchiveDocuments.getSelectedRow() != -1) {

                    final Document document = tbmArchiveDocuments.getTableEntryOfRow(tbArchiveDocuments.getSelectedRow()).getDocument();

                    ArchivHelper.startEvaArchiv(evaClient, "ARCHIVD", document.getUCI(), document.getPatNumber(), Integer.toString(document.getDBIndex()), evaClient.getDokumentationsKuerzel());
                }
            }
        });

        btChoose.setMnemonic(KeyEvent.VK_A);
        btCancel.setMnemonic(KeyEvent.VK_C);
        btChoose.addActionListener(e -> selectFiles());
        btCancel.addActionListener(e -> dispose());

        PromptSupport.setPrompt("Suchbegriff eingeben", tfSearch);
        lbSearchIcon.setToolTipText("EVA Archiv-Dokumenteninformationen durchsuchen");
        tfSearch.setToolTipText("EVA Archiv-Dokumenteninformationen durchsuchen");
    }

    /**
     * Adds the document of each selected row. If any selected row is not selectable, it clears
     * what was collected and returns, leaving the dialog open. With no rows selected, the dialog
     * closes and the result stays empty, just as after cancelling.
     */
    private void selectFiles() {
        for (int selectedRow : tbArchiveDocuments.getSelectedRows()) {
            final ArchiveDocumentsTableEntry tableEntry = tbmArchiveDocuments.getTableEntryOfRow(selectedRow);

            if (tableEntry.isSelectable())
                selectedArchiveDocuments.add(tableEntry.getDocument());
            else {
                selectedArchiveDocuments.clear();
                return;
            }

        }

        dispose();
    }

    /**
     * Returns the dialog's own list rather than a copy, so it reflects whatever selectFiles
     * stored.
     */
    public LinkedList<Document> getSelectedArchiveDocuments() {
        return selectedArchiveDocuments;
    }
}
