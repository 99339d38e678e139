/*
 * Shows the faxes of one status category in a sortable, read-only table and lets the user open,
 * resend, query or delete them. Protocol entries passed to aktualisiereDaten or
 * aktualisiereFaxjobs are merged into the rows map, which is keyed by EvaFax ID; full fax records
 * are fetched with Mumps commands on faxUCI when needed. aktualisiereTabelle then rebuilds the
 * table model from rows with the highest ID first, leaves out every ID held in geloeschteFaxe, and
 * restores the selection saved by speichereAuswahl. The user actions collect the selected IDs and
 * then submit a Request, call Helpers.sendeFaxErneut or open a dialog. Most of the work runs on
 * the Swing event dispatch thread, and methods called from elsewhere switch there first.
 */
package de.dalredor.EVAClient.module.evafax.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.evafax.EvaFaxPanel;
import de.dalredor.EVAClient.module.evafax.evabox.Request;
import de.dalredor.EVAClient.module.evafax.evabox.RequestHandler;
import de.dalredor.EVAClient.module.evafax.helpers.DateStringComparator;
import de.dalredor.EVAClient.module.evafax.helpers.Helpers;
import de.dalredor.EVAClient.module.evafax.object.FaxCreationMethod;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * One panel per fax category. It is built with the category, the Mumps node that holds that
 * category's faxes, an icon for the renderer and the buttons this panel may enable.
 */
public class FaxPanel extends JPanel {
    /**
     * Read once when the class loads. Every Mumps command and global access in this class uses it
     * as its namespace.
     */
    private static final String faxUCI = EvaFaxPanel.getFaxUCI();
    /**
     * Buttons that only make sense while the list holds at least one fax. aktualisiereButtons adds
     * them whenever rows is not empty.
     */
    private static final ArrayList<EvaFaxPanel.Button> faxlisteNotwendig = new ArrayList<>();
    /**
     * Buttons that need a selection. This list also decides which entries the right-click menu
     * offers.
     */
    private static final ArrayList<EvaFaxPanel.Button> faxauswahlNotwendig = new ArrayList<>();
    /**
     * Static, so it is shared by all panels. aktualisiereDaten copies its entries into the rows of
     * the panel whose node is DEFEKT.
     */
    private static final ArrayList<String[]> failedFaxes = new ArrayList<>();
    /**
     * Ten column headings, assigned in the static block at the end. Row arrays carry two more
     * fields (PATIENTENNUMMER and SENDEZEIT) than the table has columns.
     */
    private static final String[] titles;
    /**
     * Reference to this panel, handed to EvaFaxPanel.aktualisiereFaxanzahl when the row count
     * changes.
     */
    private final FaxPanel instance;
    /**
     * Maps each EvaFax ID to its twelve-field row, indexed by Spalte. The same map is given to the
     * cell renderer, and aktualisiereTabelle builds the model from it.
     */
    private final HashMap<String, String[]> rows = new HashMap<>();
    /**
     * Uses the same pattern as the comparator on column 1, so the formatted dates can be parsed
     * back and sorted by time.
     */
    private final SimpleDateFormat datumsformat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final JTable table = new JTable();
    /**
     * Read-only model with the ten titles and no rows at the start.
     */
    private final DefaultTableModel tableModel = Helpers.getReadOnlyTableModel(titles, 0);
    private final TableCellRenderer myTableCellRenderer;
    private final Helpers.FaxStatus faxkategorie;
    private final ArrayList<EvaFaxPanel.Button> buttons;
    private final String mumpsKnoten;
    private final boolean warnungSichtbar = false;
    /**
     * IDs removed from this panel that the server may still report. They stay out of the table
     * until removeDeletedFaxes drops them. The list is synchronized because getGeloeschteFaxe
     * hands it to other code; by the Collections.synchronizedList contract, iterating over it
     * still needs a lock on the list.
     */
    private final List<String> geloeschteFaxe = Collections.synchronizedList(new LinkedList<>());
    /**
     * The selection is saved as IDs rather than row indices, because inserting and removing model
     * rows shifts the indices. aktualisiereTabelle selects rows again by these IDs.
     */
    private final ArrayList<String> ausgewaehlteFaxe = new ArrayList<>();
    private Logger logger = null;
    private EVAClientInterface evaClient = null;
    private JScrollPane scrollPane;

    /**
     * The node name given here is compared with the node Mumps reports for a fax, and it is used
     * to read fax records in aktualisiereDaten.
     */
    public FaxPanel(Helpers.FaxStatus faxkategorie, String mumpsKnoten, ImageIcon icon, EvaFaxPanel.Button... buttons) {
        this.faxkategorie = faxkategorie;
        this.mumpsKnoten = mumpsKnoten;
        // The varargs array is copied into a list. Only these buttons are ever enabled or offered
        // in the popup menu for this panel.
        this.buttons = new ArrayList<>(Arrays.asList(buttons));
        instance = this;

        // Created before initComponents because that method installs it as the table's default
        // renderer. It receives the live rows map, not a snapshot.
        myTableCellRenderer = new MyTableCellRenderer(rows, icon);

        initComponents();
    }

    private void initComponents() {
        // EvaFaxPanel.getInstance() must already be set up before any FaxPanel is constructed, or
        // these calls fail.
        logger = EvaFaxPanel.getLogger();
        evaClient = EvaFaxPanel.getInstance().getEvaClient();
        // Tabelle ====================================================================================================
        scrollPane = new JScrollPane(table);

        table.setModel(tableModel);
        table.setDefaultRenderer(Object.class, myTableCellRenderer);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setRowHeight(30);
        table.getTableHeader().setReorderingAllowed(false);
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tableModel);
        // Column 0 holds numeric IDs as strings, so the IDs are compared as integers: "9" sorts
        // before "10", while a string comparison would put it after. A non-numeric ID makes
        // Integer.parseInt throw while sorting.
        sorter.setComparator(0, (o1, o2) -> {
            Integer int1 = Integer.parseInt((String) o1);
            Integer int2 = Integer.parseInt((String) o2);
            return int1.compareTo(int2);
        });
        // Column 1 holds creation dates formatted by datumsformat, so the comparator pattern must
        // stay the same as that format.
        sorter.setComparator(1, new DateStringComparator("dd.MM.yyyy HH:mm"));
        table.setRowSorter(sorter);
        // Every selection change re-evaluates the enabled buttons. aktualisiereButtons also pulls
        // the focus back to the table.
        table.getSelectionModel().addListSelectionListener(e -> aktualisiereButtons());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens all selected faxes, not only the one under the cursor.
                if (e.getClickCount() == 2 && table.getSelectedRowCount() > 0) {
                    oeffneDateienExtern();
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    // Rechtsklick führt bei mehreren ausgewählten Faxen zum Öffnen eines Menüs.
                    // Sollte das Fax, auf dem man einen Rechtsklick getätigt hat, noch nicht als
                    // ausgewählt gelten, wird nur das eine angeklickte Fax ausgewählt.
                    // Falls noch kein anderes Fax ausgewählt wurde, wird das angeklickte Fax für das Menü ausgewählt.
                    int rowAtCursor = table.rowAtPoint(e.getPoint());
                    if (table.getSelectedRowCount() == 0) {
                        if (rowAtCursor != -1) {
                            table.getSelectionModel().setSelectionInterval(rowAtCursor, rowAtCursor);
                        }
                    } else {
                        if (rowAtCursor == -1) {
                            return;
                        } else if (!table.getSelectionModel().isSelectedIndex(rowAtCursor)) {
                            table.clearSelection();
                            table.getSelectionModel().setSelectionInterval(rowAtCursor, rowAtCursor);
                        }
                    }

                    // The selection adjustment above may have left nothing selected, for example
                    // after a right-click on empty space with no prior selection. In that case no
                    // menu is shown.
                    if (table.getSelectedRowCount() > 0) {
                        JPopupMenu popupMenu = new JPopupMenu();
                        JLabel label = new JLabel();
                        if (table.getSelectedRowCount() == 1) {
                            // For a single selection the label shows the fax ID taken from model
                            // column 0 (for example "EvaFax 42"); otherwise it shows the number of
                            // selected faxes.
                            label.setText("    EvaFax " + tableModel.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 0).toString());
                        } else {
                            label.setText("    " + table.getSelectedRowCount() + " Faxe ausgewählt");
                        }
                        label.setSize(label.getWidth(), 20);
                        JLabel label2 = new JLabel(" ");
                        // An empty 7-point label that only adds a small gap between the heading
                        // and the actions.
                        label2.setFont(new Font(label2.getFont().getFamily(), Font.PLAIN, 7));

                        popupMenu.add(label);
                        popupMenu.add(label2);

                        // Menu entries follow the order of this panel's buttons and are limited to
                        // those that also appear in faxauswahlNotwendig.
                        for (final EvaFaxPanel.Button button : buttons) {
                            if (faxauswahlNotwendig.contains(button)) {
                                JMenuItem item = new JMenuItem();

                                // faxauswahlNotwendig holds exactly these four buttons, so every
                                // item that reaches popupMenu.add has text, an icon and an action.
                                switch (button) {
                                    case ANZEIGEN:
                                        item.setText("Anzeigen");
                                        item.setIcon(Icons.getImageIcon("16", "devices", "video-display"));
                                        item.addActionListener(event -> oeffneDateienExtern());
                                        break;
                                    case FAX_ERNEUT_SENDEN:
                                        item.setText("Erneut senden");
                                        item.setIcon(Icons.getImageIcon("16", "actions", "mail-reply-sender"));
                                        item.addActionListener(event -> sendeFaxeErneut());
                                        break;
                                    case STATUS_ABFRAGEN:
                                        item.setText("Status abfragen");
                                        item.setIcon(Icons.getImageIcon("16", "actions", "view-refresh"));
                                        item.addActionListener(event -> frageStatusAb());
                                        break;
                                    case FAX_LÖSCHEN:
                                        item.setText("Löschen");
                                        item.setIcon(Icons.getImageIcon("16", "actions", "edit-delete"));
                                        // false requests a normal deletion, which asks for
                                        // confirmation when five or more faxes are selected.
                                        item.addActionListener(event -> loescheFaxe(false));
                                        break;
                                }

                                popupMenu.add(item);
                            }
                        }

                        popupMenu.show(table, e.getX(), e.getY());
                    }
                }
            }
        });

        // Ist noch kein Fax ausgewählt, wählt eine Pfeiltaste das oberste (runter/rechts)
        // bzw. das unterste Fax (hoch/links) aus.
        KeyAdapter tableKeyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Any key pressed while rows exist but nothing is selected is consumed, not only
                // the arrow keys. Because it is consumed, the table's own key bindings do not also
                // act on that press.
                if (table.getRowCount() > 0 && table.getSelectedRowCount() == 0) {
                    int keyChar = e.getKeyCode();
                    // The codes 40 and 39 are KeyEvent.VK_DOWN and VK_RIGHT; 38 and 37 are VK_UP
                    // and VK_LEFT.
                    if (keyChar == 40 || keyChar == 39) {
                        table.getSelectionModel().setSelectionInterval(0, 0);
                    } else if (keyChar == 38 || keyChar == 37) {
                        table.getSelectionModel().setSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
                    }

                    e.consume();
                }
            }
        };
        table.addKeyListener(tableKeyAdapter); // Wenn die Tabelle den Fokus hat
        scrollPane.addKeyListener(tableKeyAdapter); // Wenn die ScrollPane den Fokus hat

        scrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint returns -1 for a click in the viewport below the last row, so
                // clicking empty space clears the selection.
                if (table.rowAtPoint(scrollPane.getMousePosition()) == -1) {
                    table.getSelectionModel().clearSelection();
                }
            }
        });

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(new LineBorder(new Color(146, 151, 161), 1));

        // The function-key listener is attached to both the scroll pane and the table, so the
        // shortcuts work whichever of them has the focus.
        scrollPane.addKeyListener(EvaFaxPanel.getInstance().getFTastenListener());
        table.addKeyListener(EvaFaxPanel.getInstance().getFTastenListener());

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        addComponentListener(new ComponentAdapter() {
            // Ändert beim ersten Starten die Spaltenbreiten der anfänglich leeren Tabelle anhand der FaxTabellen-Größe
            @Override
            public void componentResized(ComponentEvent e) {
                // The listener removes itself at the first non-zero width. The widths are
                // therefore set only once, and later resizes leave column widths to the table's
                // auto-resize.
                if (getWidth() > 0) {
                    removeComponentListener(this);
                    int tableWidth = table.getWidth();
                    // Percentages of the table width, one per column, in the order of titles. They
                    // sum to 100.
                    double[] columnWidths = {6.4, 8.8, 7.6, 12.4, 10, 7, 4.8, 12.4, 11.6, 19};
                    int[] absoluteColumnWidths = new int[columnWidths.length];
                    int totalColumnWidths = 0;

                    // Only the first nine widths are computed and truncated to int. For a width of
                    // 999 these give 63, 87, 75, 123, 99, 69, 47, 123 and 115, which sum to 801.
                    for (int i = 0; i < absoluteColumnWidths.length - 1; i++) {
                        totalColumnWidths += absoluteColumnWidths[i] = (int) ((columnWidths[i] * tableWidth) / 100.0);
                    }
                    // The last column takes whatever remains, so the truncation loss lands there.
                    // For a width of 999 it gets 198 instead of about 190, and the columns always
                    // add up to the full table width.
                    absoluteColumnWidths[9] = tableWidth - totalColumnWidths;

                    TableColumnModel columnModel = table.getColumnModel();
                    for (int i = 0; i < absoluteColumnWidths.length; i++) {
                        columnModel.getColumn(i).setPreferredWidth(absoluteColumnWidths[i]);
                    }
                }
            }
        });
    }

    public JTable getTable() {
        return table;
    }

    /**
     * Runs later on the event dispatch thread. Each selected row is handled on its own, so one
     * failure shows a dialog and the loop moves on to the next fax.
     */
    public void oeffneDateienExtern() {
        SwingUtilities.invokeLater(() -> {
            for (int row : table.getSelectedRows()) {
                String evaFaxID = tableModel.getValueAt(table.convertRowIndexToModel(row), 0).toString();
                // Asks Mumps which node holds the fax now, because it may have moved since the
                // table was loaded. The node found here, not this panel's node, is used to read
                // the file data below.
                String knoten = EvaFaxPanel.executeCommand(faxUCI, "W $$GETFAXKNOTEN^EVAFAXE({0})", evaFaxID);
                if (knoten == null || knoten.isEmpty()) {
                    OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Dateipfad konnte nicht ermittelt werden", "Der Dateipfad zur Faxdatei konnte nicht ermittelt werden", "Die Datei kann nicht geöffnet werden.");
                } else {
                    // When the fax has moved, the user is told the new category and the file is
                    // still opened. A node name other than the three listed is shown as
                    // "[unbekannt]".
                    if (!knoten.equals(mumpsKnoten)) {
                        String kategorie = "[unbekannt]";
                        switch (knoten) {
                            case "SENDING":
                                kategorie = "Sendend";
                                break;
                            case "SENT":
                                kategorie = "Versandt";
                                break;
                            case "DEFEKT":
                                kategorie = "Fehlgeschlagen";
                                break;
                        }
                        OkDialog.getInstance(evaClient).showDialog(null, null, 0, "Faxstatus hat sich geändert", "Das Fax wurde nach \"" + kategorie + "\" verschoben", "Die Datei wird dennoch geöffnet.");
                    }

                    String faxordner = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX FAXORDNER\"))");
                    String erstellung = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"ERSTELLUNG\"))", knoten, evaFaxID);
                    String dateiname = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"DATEI\"))", knoten, evaFaxID);
                    String dateipfad;
                    try {
                        // The path is the client's external EIO path with "EVAEXT" replaced by
                        // "evaext", then the fax folder, a date folder derived from the ERSTELLUNG
                        // epoch milliseconds, and the file name. An empty or non-numeric
                        // ERSTELLUNG throws NumberFormatException here.
                        dateipfad = evaClient.getPathToEvaextEio().replace("EVAEXT", "evaext") + File.separator + faxordner + File.separator + Helpers.getDatumspfad(new Date(Long.parseLong(erstellung))) + File.separator + dateiname;
                    } catch (NumberFormatException ex) {
                        OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Dateipfad konnte nicht ermittelt werden", "Der Dateipfad zur Faxdatei konnte nicht ermittelt werden", "Die Datei kann nicht geöffnet werden.");
                        continue;
                    }
                    File datei = new File(dateipfad);

                    try {
                        // Desktop.open hands the file to the operating system's default
                        // application. A failure is logged at FINE level and reported with the
                        // full path.
                        Desktop.getDesktop().open(datei);
                    } catch (IOException ex) {
                        evaClient.getLogger().log(Level.FINE, "Dateizugriff auf \"" + dateipfad + "\" fehlgeschlagen", ex);
                        OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Datei kann nicht geöffnet werden", "Die Datei " + dateiname + " kann nicht geöffnet werden", "Möglicherweise hat EVA keinen Zugriff auf die Datei \"" + dateipfad + "\".");
                    }
                }
            }
        });
    }

    public void sendeFaxeErneut() {
        // Computed before the thread check. Off the event dispatch thread, isEventDispatchThread()
        // is false, so the dialog is short-circuited and the flag stays false in this call. The
        // call made through invokeAndWait asks the question once and does the deletion itself. An
        // answer of "2" means the resent faxes are removed.
        boolean deleteFailedFaxes = SwingUtilities.isEventDispatchThread() && EvaFaxPanel.getInstance().getAktivesFaxPanel().getName().equals("Fehlgeschlagen") && "2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "EVA-Fax", "Erneut gesendete Faxe aus \"Fehlgeschlagen\" entfernen", "<html>Möchten Sie die erneut gesendeten Faxe aus der Liste<br>der fehlgeschlagenen Faxe entfernen?</html>", "2", true, ""));

        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                // The nested call does all the work, and this call returns without deleting
                // anything.
                SwingUtilities.invokeAndWait(this::sendeFaxeErneut);
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden", ex);
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "GUI-Fehler", "Faxe konnten nicht erneut gesendet werden", "<html>Aufgrund eines außergewöhnlichen Fehlers konnten die Faxe<br>nicht erneut gesendet werden. Bitte versuchen Sie es erneut.</html>");
            }
            return;
        } else {
            int[] selectedRows = table.getSelectedRows();
            int selectedRowsCount = selectedRows.length;

            if (selectedRowsCount == 1) {
                String evaFaxID = tableModel.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 0).toString();
                if (rows.containsKey(evaFaxID)) {
                    String[] faxdaten = rows.get(evaFaxID);
                    String patientennummer = faxdaten[Spalte.PATIENTENNUMMER];
                    // Reverses the display mapping in aktualisiereDaten, which shows patient
                    // number "0" as "-".
                    if (patientennummer.equals("-")) {
                        patientennummer = "0";
                    }
                    String faxordner = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX(\"EINSTELLUNGEN\",\"FAX FAXORDNER\"))");
                    // An empty folder setting falls back to "EVAFAX".
                    if (faxordner.isEmpty()) {
                        faxordner = "EVAFAX";
                    }
                    String faxMumpsKnoten = EvaFaxPanel.executeCommand(faxUCI, "W $$GETFAXKNOTEN^EVAFAXE({0})", evaFaxID);
                    // If no node is found, the fax no longer exists in any category. The method
                    // then returns before any deletion.
                    if (faxMumpsKnoten == null || faxMumpsKnoten.isEmpty()) {
                        OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Fax kann nicht erneut versandt werden", "Das Fax konnte nicht gefunden werden", "Bitte drucken Sie es über den EvaFax-Drucker erneut.");
                        return;
                    }
                    String erstellung = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"ERSTELLUNG\"))", faxMumpsKnoten, evaFaxID);
                    Date erstellungsdatum;
                    try {
                        // An empty or non-numeric ERSTELLUNG value cannot give the date folder, so
                        // the resend is abandoned.
                        erstellungsdatum = new Date(Long.parseLong(erstellung));
                    } catch (NumberFormatException ex) {
                        OkDialog.getInstance(evaClient).showDialog(null, null, 1, "Fax kann nicht erneut versandt werden", "Es fehlt eine notwendige Faxinformationen", "Der Dateipfad zur PDF-Datei kann nicht rekonstruiert werden.");
                        return;
                    }
                    String bemerkung = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"BEMERKUNG\"))", faxMumpsKnoten, evaFaxID);
                    String empfänger = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"EMPFAENGER\"))", faxMumpsKnoten, evaFaxID);
                    String faxnummer = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"FAXNUMMER\"))", faxMumpsKnoten, evaFaxID);
                    String datei = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX({0},{1},\"DATEI\"))", faxMumpsKnoten, evaFaxID);
                    String dateipfad = evaClient.getPathToEvaextEio() + "/" + faxordner + "/" + Helpers.getDatumspfad(erstellungsdatum) + "/" + datei;
                    // The new ID comes from the counter on the client's own UCI, not on faxUCI.
                    String neueFaxID = EvaFaxPanel.executeCommand(EvaFaxPanel.getInstance().getEvaClient().getUCI(), "W $$GETFAXCOUNTER^EVAFAXE");

                    EvaFaxAuftrag evaFaxAuftrag = new EvaFaxAuftrag(evaClient, neueFaxID, evaClient.getUCI(), patientennummer, empfänger, faxnummer, dateipfad, bemerkung);
                    // Opens the fax job dialog with the stored recipient, number, file and remark.
                    // If the user does not send the fax, the method returns and the failed entry
                    // is not deleted.
                    evaFaxAuftrag.enableDialog();

                    if (!evaFaxAuftrag.isFaxSent()) {
                        return;
                    }
                } else {
                    // Sollte im Normalfall nicht vorkommen
                    logger.log(Level.SEVERE, "Das Fax " + evaFaxID + " befindet sich nicht in den Faxdaten und kann daher nicht erneut versandt werden");
                    OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Das Fax ist nicht bekannt", "Die Faxdaten konnten nicht gefunden werden", "Das Fax kann nicht erneut verschickt werden.");
                }
            } else {
                // Several faxes are resent without a dialog for each one. Only the answer "2"
                // proceeds.
                String antwort = JnaDialog.getInstance(evaClient).showDialog(null, null, "Faxe erneut versenden", "Die Faxe werden automatisch erzeugt und versendet", "Möchten Sie die " + selectedRowsCount + " ausgewählten Faxe nun erneut versenden?", "1", true, null);
                if (!antwort.equals("2")) {
                    return;
                }

                for (int selectedRow : selectedRows) {
                    // Passing true selects the single-fax creation method of this category, such
                    // as FAILED_RESEND_FAX.
                    Helpers.sendeFaxErneut(tableModel.getValueAt(table.convertRowIndexToModel(selectedRow), 0).toString(), getFaxCreationMethod(true));
                }

                // The fax service is notified once, after every resend has been queued.
                RequestHandler.getInstance().addRequest(new Request(Request.RequestType.NOTIFY_EVA_FAX_SERVICE));
            }
        }

        if (deleteFailedFaxes) {
            // Deletes the selection of the active panel with DEL_DEFEKT_FAXES. Because resendFaxes
            // is true, no confirmation is shown.
            EvaFaxPanel.getInstance().getAktivesFaxPanel().loescheFaxe(true);
        }
    }

    public void frageStatusAb() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this::frageStatusAb);
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden", ex);
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "GUI-Fehler", "Status der Faxe konnte nicht abgefragt werden", "<html>Aufgrund eines außergewöhnlichen Fehlers konnten die Status der Faxe<br>nicht abgefragt werden. Bitte versuchen Sie es erneut.</html>");
            }
        } else {
            int[] selectedRows = table.getSelectedRows();
            String[] selectedEvaFaxIDs = new String[selectedRows.length];
            for (int i = 0; i < selectedEvaFaxIDs.length; i++) {
                // View indices are converted to model indices because the row sorter may reorder
                // rows.
                selectedEvaFaxIDs[i] = tableModel.getValueAt(table.convertRowIndexToModel(selectedRows[i]), 0).toString();
            }

            // Asks the server for the job status of only the selected IDs. The answer is expected
            // back through aktualisiereFaxjobs.
            Request request = new Request(Request.RequestType.GET_FAXJOBS, selectedEvaFaxIDs);
            request.submit();
        }
    }

    public void loescheFaxe(boolean resendFaxes) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() -> loescheFaxe(resendFaxes));
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden", ex);
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "GUI-Fehler", "Faxe können nicht gelöscht werden", "<html>Aufgrund eines außergewöhnlichen Fehlers konnten die Faxe<br>nicht gelöscht werden. Bitte versuchen Sie es erneut.</html>");
            }
        } else {
            int[] selectedRows = table.getSelectedRows();

            // Confirmation is only asked for five or more faxes, and never when the deletion
            // follows a resend.
            if (selectedRows.length >= 5) {
                if (!resendFaxes) {
                    String antwort = JnaDialog.getInstance(evaClient).showDialog(null, null, "Löschung bestätigen", "Es werden " + selectedRows.length + " Faxe gelöscht", "Möchten Sie alle ausgewählten Faxe löschen?", "1", true, null);
                    if (!antwort.equals("2")) {
                        return;
                    }
                }
            }

            String[] selectedEvaFaxIDs = new String[selectedRows.length];
            for (int i = 0; i < selectedEvaFaxIDs.length; i++) {
                String evaFaxID = tableModel.getValueAt(table.convertRowIndexToModel(selectedRows[i]), 0).toString();
                selectedEvaFaxIDs[i] = evaFaxID;
                // Each ID leaves rows and enters geloeschteFaxe before the request is submitted.
                // The table therefore hides the fax at once, even if a refresh arrives before the
                // server has deleted it.
                rows.remove(evaFaxID);
                geloeschteFaxe.add(evaFaxID);
            }

            // Deletion after a resend uses DEL_DEFEKT_FAXES; a plain deletion uses DEL_FAXJOBS.
            Request request = new Request(resendFaxes ? Request.RequestType.DEL_DEFEKT_FAXES : Request.RequestType.DEL_FAXJOBS, selectedEvaFaxIDs);
            request.submit();

            // Clearing the saved selection keeps aktualisiereTabelle from selecting rows again by
            // ID.
            ausgewaehlteFaxe.clear();
            aktualisiereTabelle();
        }
    }

    public void sendeAlleFaxeErneut() {
        // Only changes the wording of the dialogs between singular and plural.
        boolean singleFax = table.getRowCount() == 1;
        String antwort = JnaDialog.getInstance(evaClient).showDialog(null, null, (singleFax ? "Fax" : "Faxe") + " erneut versenden", "Jedes Fax wird automatisch erzeugt und versendet", "Möchten Sie " + (singleFax ? "das Fax wirklich" : "wirklich alle Faxe") + " erneut versenden?", "1", true, null);
        if (!antwort.equals("2")) {
            return;
        }

        // A mutable holder is needed so the lambda below can read the choice. A boolean that is
        // assigned in a branch is not effectively final.
        AtomicBoolean deleteFaxes = new AtomicBoolean();
        if (faxkategorie == Helpers.FaxStatus.FEHLGESCHLAGEN) {
            antwort = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "EVA-Fax", "Erneut " + (singleFax ? "gesendetes Fax" : "gesendete Faxe") + " aus \"Fehlgeschlagen\" entfernen", "<html>Möchten Sie " + (singleFax ? "das erneut gesendete Fax" : "die erneut gesendeten Faxe") + " aus der Liste<br>der fehlgeschlagenen Faxe entfernen?</html>", "2", true, "");
            // "2" means resend and remove, "1" means resend and keep, and any other answer cancels
            // the whole action.
            if (antwort.equals("2")) {
                deleteFaxes.set(true);
            } else if (!antwort.equals("1")) {
                return;
            }
        }

        Runnable runnable = () -> {
            HashSet<String> alreadySentFaxes = new HashSet<>();

            // Only the failed category builds the set of faxes already in transfer, so it does not
            // send again a file that is still queued to the same number.
            if (faxkategorie == Helpers.FaxStatus.FEHLGESCHLAGEN) {
                try {
                    // Fax-ID, Faxdaten
                    HashMap<String, FaxData> sendingFaxData = new HashMap<>();
                    // Alle Einträge von NEU und SENDING zusammensuchen
                    ArrayList<Global> sendingFaxes = new ArrayList<>(evaClient.getEVAConnector().getGlobals(faxUCI, "EVAFAX", 2, new String[]{"NEU"}).getGlobals());
                    sendingFaxes.addAll(evaClient.getEVAConnector().getGlobals(faxUCI, "EVAFAX", 2, new String[]{"SENDING"}).getGlobals());
                    for (Global global : sendingFaxes) {
                        String[] indices = global.getIndizes();
                        // Einträge ohne zweite Index-Ebene überspringen
                        if (indices.length != 2) {
                            continue;
                        }

                        // EvaFax-ID aus Index holen und ggf. ein neues Objekt für diese ID erstellen
                        FaxData faxData = sendingFaxData.getOrDefault(indices[0], new FaxData(indices[0]));

                        // Wert einlesen und ggf. setzen
                        switch (indices[1]) {
                            case "FAXNUMMER":
                                faxData.setFaxNumber(global.getValue());
                                break;
                            case "HASH":
                                faxData.setHash(global.getValue());
                                break;
                            case "PFAD":
                                faxData.setFilePath(global.getValue());
                                break;
                            case "DATEI":
                                faxData.setFileName(global.getValue());
                                break;
                        }

                        sendingFaxData.put(indices[0], faxData);
                    }

                    // Durch alle Faxe im Transfer durchgehen und (fehlende) Hashwerte berechnen
                    sendingFaxData.entrySet().forEach(faxDataEntry -> {
                        String evaFaxID = faxDataEntry.getKey();
                        FaxData faxData = faxDataEntry.getValue();

                        // Um doppelte Faxe zu den festgelegten Faxnummern zu vermeiden
                        if (!faxData.getFaxNumber().isEmpty()) {
                            // Vorhandenen Hash verwenden, statt ihn neu zu berechnen
                            if (!faxData.getHash().isEmpty()) {
                                alreadySentFaxes.add(faxData.getFaxNumber() + ";" + faxData.getHash());
                            } else if (!faxData.getFilePath().isEmpty() && !faxData.getFileName().isEmpty()) {
                                // PFAD and DATEI are joined with no separator added between them.
                                Path path = Paths.get(faxData.getFilePath() + faxData.getFileName()).toAbsolutePath();
                                if (Files.exists(path)) {
                                    try {
                                        // Es fehlt noch der MD5-Hash, deshalb wird er nun berechnet
                                        String hash = Helpers.getMD5Checksum(path);
                                        // Hash im aktuellen Knoten des Faxes ablegen
                                        EvaFaxPanel.executeCommand(faxUCI, "S category=$$GETFAXKNOTEN^EVAFAXE(" + evaFaxID + ") S:category'=\"\" ^EVAFAX(category," + evaFaxID + ",\"HASH\")=\"" + hash + "\"");

                                        alreadySentFaxes.add(faxData.getFaxNumber() + ";" + hash);
                                    } catch (NoSuchAlgorithmException | IOException ex) {
                                        logger.log(Level.WARNING, "MD5-Summe konnte nicht berechnet werden: " + path, ex);
                                    }
                                } else {
                                    logger.warning("Datei für EVA-Fax " + evaFaxID + " existiert nicht mehr: " + path);
                                }
                            } else {
                                logger.warning("Bei EVA-Fax " + evaFaxID + " fehlen Dateiangaben");
                            }
                        } else {
                            logger.warning("Zu EVA-Fax " + evaFaxID + " ist keine Faxnummer abgelegt");
                        }
                    });
                } catch (MumpsExecuteException | RemoteException ex) {
                    logger.log(Level.WARNING, "Abruf der Faxe im Transfer fehlgeschlagen", ex);
                }
            }

            // Durch alle Faxe durchgehen; doppelte Faxe zu gleichen Faxnummern vermeiden
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                String evaFaxID = tableModel.getValueAt(table.convertRowIndexToModel(row), 0).toString();

                // Table rows of this category are read from the DEFEKT node.
                String hash = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX(\"DEFEKT\"," + evaFaxID + ",\"HASH\"))");
                // Fehlt der Hashwert, wird er nachträglich errechnet und abgelegt.
                if (hash == null || hash.isEmpty()) {
                    // Mumps concatenates PFAD and DATEI in one command, and
                    // MumpsHelper.stringEVA2Java converts the result before it becomes a Path.
                    String filePath = EvaFaxPanel.executeCommand(faxUCI, "W $G(^EVAFAX(\"DEFEKT\"," + evaFaxID + ",\"PFAD\"))_$G(^EVAFAX(\"DEFEKT\"," + evaFaxID + ",\"DATEI\"))");
                    if (filePath != null) {
                        Path path = Paths.get(MumpsHelper.stringEVA2Java(filePath));

                        try {
                            hash = Helpers.getMD5Checksum(path);
                            EvaFaxPanel.executeCommand(faxUCI, "S ^EVAFAX(\"DEFEKT\"," + evaFaxID + ",\"HASH\")=\"" + hash + "\"");
                        } catch (NoSuchAlgorithmException | IOException ex) {
                            logger.log(Level.WARNING, "Berechnung der MD5-Summe fehlgeschlagen: " + path.toAbsolutePath(), ex);
                        }
                    } else {
                        logger.warning("Dateipfad von Fax " + evaFaxID + " konnte nicht abgerufen werden");
                    }
                }

                // The fax number comes from the table's FAXNUMMER column and the hash from the
                // node, so they form the same key shape as the entries in alreadySentFaxes.
                String faxData = tableModel.getValueAt(table.convertRowIndexToModel(row), Spalte.FAXNUMMER) + ";" + hash;

                // A row without a hash is always resent. Otherwise HashSet.add returns false for a
                // key it already holds. For two rows both with number 123 and hash abc, the first
                // add returns true and that fax is sent; the second returns false and is skipped.
                if (hash == null || hash.isEmpty() || alreadySentFaxes.add(faxData)) {
                    Helpers.sendeFaxErneut(evaFaxID, getFaxCreationMethod(false));
                }
            }

            // The fax service is notified once, after the whole loop.
            RequestHandler.getInstance().addRequest(new Request(Request.RequestType.NOTIFY_EVA_FAX_SERVICE));

            if (deleteFaxes.get()) {
                // Passing true skips the confirmation and deletes every row with DEL_DEFEKT_FAXES.
                loescheAlleFaxe(true);
            }
        };

        // The runnable reads the table and model, so it runs on the event dispatch thread, either
        // directly or through invokeAndWait.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden", ex);
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "GUI-Fehler", "Alle Faxe konnten nicht erneut gesendet werden", "<html>Aufgrund eines außergewöhnlichen Fehlers konnten alle Faxe<br>nicht erneut gesendet werden. Bitte versuchen Sie es erneut.</html>");
            }
        }
    }

    public void frageAlleStatusAb() {
        // Submitted without IDs, so the status of the whole table is requested rather than of a
        // selection.
        Request request = new Request(Request.RequestType.GET_TABELLE);
        request.submit();
    }

    public void loescheAlleFaxe(boolean resendFaxes) {
        // A deletion that follows a resend skips the confirmation. Otherwise only the answer "2"
        // proceeds.
        if (!resendFaxes) {
            String antwort = JnaDialog.getInstance(evaClient).showDialog(null, null, "Alle Faxe werden gelöscht", "Dieser Vorgang kann nicht rückgängig gemacht werden", "Möchten Sie alle Faxe löschen?", "1", true, null);
            if (!antwort.equals("2")) {
                return;
            }
        }

        Runnable runnable = () -> {
            // Takes every row currently in the model. As in loescheFaxe, the IDs are hidden
            // locally before the request is submitted.
            String[] evaFaxIDs = new String[tableModel.getRowCount()];
            for (int row = 0; row < evaFaxIDs.length; row++) {
                String evaFaxID = tableModel.getValueAt(table.convertRowIndexToModel(row), 0).toString();
                evaFaxIDs[row] = evaFaxID;
                rows.remove(evaFaxID);
                geloeschteFaxe.add(evaFaxID);
            }

            Request request = new Request(resendFaxes ? Request.RequestType.DEL_DEFEKT_FAXES : Request.RequestType.DEL_FAXJOBS, evaFaxIDs);
            request.submit();

            ausgewaehlteFaxe.clear();
            aktualisiereTabelle();
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden", ex);
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "GUI-Fehler", "Faxe können nicht gelöscht werden", "<html>Aufgrund eines außergewöhnlichen Fehlers konnten die Faxe<br>nicht gelöscht werden. Bitte versuchen Sie es erneut.</html>");
            }
        }
    }

    public void aktualisiereDaten(ArrayList<String[]> daten) {
        // Aufruf außerhalb des EDT wird dorthin umgeleitet
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                // The nested call on the event dispatch thread does the work. If invokeAndWait
                // fails, the exception is logged and execution continues here on the calling
                // thread, as the log message warns.
                SwingUtilities.invokeAndWait(() -> aktualisiereDaten(daten));
                return;
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden -> Daten sind eventuell veraltet", ex);
            }
        }

        ArrayList<String> alleEvaFaxIDs = new ArrayList<>();
        // Collects the IDs that Mumps no longer returns, as globals under the DEFEKT_DELETED
        // subscript. They are written in one setGlobals call after the loop.
        Globals untraceableFaxes = new Globals("EVAFAX", new String[]{"DEFEKT_DELETED"});

        for (String[] faxdaten : daten) {
            // Bereits abgerufene Faxe nicht laden
            if (faxdaten[Protokoll.STATUS].equals("OK")) {
                // The protocol status "OK" overwrites the job status with "D" before
                // classification, so werteAuftragsstatusAus sorts such an entry by "D" whatever
                // status the server sent.
                faxdaten[Protokoll.AUFTRAGSSTATUS] = "D";
            }

            // Entries of other categories are ignored here. They also stay out of alleEvaFaxIDs,
            // so a known fax that has moved to another category is pruned below.
            if (Helpers.werteAuftragsstatusAus(faxdaten[Protokoll.AUFTRAGSSTATUS]) == faxkategorie) {
                String evaFaxID = faxdaten[Protokoll.EVAFAXID];
                // A fax already in rows only has its attempt count and status refreshed, without
                // another Mumps lookup.
                if (rows.containsKey(evaFaxID)) {
                    String[] rowData = rows.get(faxdaten[Protokoll.EVAFAXID]);
                    rowData[Spalte.VERSUCHE] = faxdaten[Protokoll.VERSUCHE]; // Versuche
                    rowData[Spalte.STATUS] = faxdaten[Protokoll.STATUS]; // Status
                } else {
                    String faxString = EvaFaxPanel.executeCommand(faxUCI, "W $$GETFAX^EVAFAXE({0},{1})", mumpsKnoten, evaFaxID);
                    if (faxString == null || faxString.isEmpty()) {
                        // An empty record means the fax is gone from this node. It is hidden
                        // through geloeschteFaxe, and it is reported once unless EvaFaxPanel
                        // already lists it as a deleted failed fax. That check holds the shared
                        // list's lock.
                        if (!geloeschteFaxe.contains(evaFaxID)) {
                            geloeschteFaxe.add(evaFaxID);
                            synchronized (EvaFaxPanel.getDeletedFailedFaxes()) {
                                if (!EvaFaxPanel.getDeletedFailedFaxes().contains(evaFaxID)) {
                                    Global global = new Global(new String[]{evaFaxID});
                                    global.setValue("");
                                    untraceableFaxes.addGlobal(global);
                                }
                            }
                        }
                    } else {
                        // The negative limit keeps trailing empty fields, so a record whose last
                        // fields are empty still splits into all twelve parts.
                        String[] neueFaxdaten = faxString.split("\\$&", -2); // Faxdaten einlesen
                        // Anything other than exactly twelve fields is rejected. The log message
                        // puts extra fields down to "$&" appearing inside the remark or recipient
                        // text.
                        if (neueFaxdaten.length == 12) {
                            Helpers.fülleLeereEinträge(neueFaxdaten, "-"); // Leere Inhalte durch einen Bindestrich ersetzen
                            if (neueFaxdaten[Spalte.PATIENTENNUMMER].equals("0")) {
                                // A patient number of "0" is shown as "-", the same placeholder
                                // that fülleLeereEinträge puts in empty fields.
                                neueFaxdaten[Spalte.PATIENTENNUMMER] = "-";
                            }
                            // Erstellungsdatum und Sendezeit in ein lesbares Format formatieren
                            neueFaxdaten[Spalte.ERSTELLUNG] = datumsformat.format(new Date(Long.parseLong(neueFaxdaten[Spalte.ERSTELLUNG])));
                            neueFaxdaten[Spalte.SENDEZEIT] = datumsformat.format(new Date(Long.parseLong(neueFaxdaten[Spalte.SENDEZEIT])));
                            neueFaxdaten[Spalte.VERSUCHE] = faxdaten[Protokoll.VERSUCHE]; // Versuchsanzahl
                            neueFaxdaten[Spalte.STATUS] = faxdaten[Protokoll.STATUS]; // Status
                            rows.put(neueFaxdaten[Spalte.EVAFAXID], neueFaxdaten);
                        } else {
                            logger.log(Level.WARNING, "EVA-Fax: Bemerkung oder Empfänger enthält Zeichensequenz \"$&\" und kann daher nicht korrekt ausgewertet werden");
                        }
                    }
                }
                // Every ID of this category is recorded, even one whose record could not be
                // loaded, so the pruning below keeps only IDs from this call.
                alleEvaFaxIDs.add(evaFaxID);
            }
        }

        // Ergänzt die Hashmap um die fehlgeschlagenen Faxe
        if (mumpsKnoten.equals("DEFEKT")) {
            for (String[] failedFax : failedFaxes) {
                rows.put(failedFax[Spalte.EVAFAXID], failedFax);
            }
        }

        // Logs the unreachable IDs, for example "Faxe konnten nicht abgerufen werden: 17, 23",
        // then writes them to Mumps. A write failure is only logged.
        if (!untraceableFaxes.getGlobals().isEmpty()) {
            evaClient.getLogger().fine((untraceableFaxes.getGlobals().size() == 1 ? "Fax konnte" : "Faxe konnten") + " nicht abgerufen werden: " + untraceableFaxes.getGlobals().stream().map(global -> global.getIndizes()[0]).collect(Collectors.joining(", ")));
            try {
                evaClient.getEVAConnector().setGlobals(faxUCI, untraceableFaxes);
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Unbekannte Fax-IDs konnten nicht abgelegt werden", ex);
            }
        }

        // Iterates over a copy of the keys, because removing from rows while iterating its key set
        // directly would throw ConcurrentModificationException. Any key not reported for this
        // category in this call is dropped, including entries just added from failedFaxes.
        ArrayList<String> keys = new ArrayList<>(rows.keySet());
        for (String evaFaxID : keys) {
            if (!alleEvaFaxIDs.contains(evaFaxID)) {
                rows.remove(evaFaxID);
            }
        }

        // The selection is saved by ID before the model is rebuilt, so the same faxes can be
        // selected again afterwards.
        speichereAuswahl();
        aktualisiereTabelle();
    }

    /**
     * Only updates faxes this panel already shows and never loads new ones. This method does not
     * switch threads itself, but aktualisiereTabelle does.
     */
    public void aktualisiereFaxjobs(ArrayList<String[]> daten) {
        for (String[] neueFaxdaten : daten) {
            String evaFaxID = neueFaxdaten[Protokoll.EVAFAXID];
            // A fax is dropped when it now belongs to another category, when it is unknown here,
            // or when it was deleted locally. Otherwise its status and attempt count are updated
            // in place.
            if (Helpers.werteAuftragsstatusAus(neueFaxdaten[Protokoll.AUFTRAGSSTATUS]) != faxkategorie || !rows.containsKey(evaFaxID) || geloeschteFaxe.contains(evaFaxID)) {
                rows.remove(evaFaxID);
            } else {
                String[] alteFaxdaten = rows.get(evaFaxID);
                alteFaxdaten[Spalte.STATUS] = neueFaxdaten[Protokoll.STATUS]; // Status
                alteFaxdaten[Spalte.VERSUCHE] = neueFaxdaten[Protokoll.VERSUCHE]; // Anzahl an Versuchen
            }
        }

        speichereAuswahl();
        aktualisiereTabelle();
    }

    public void aktualisiereButtons() {
        // ALLE_STATUS_ABFRAGEN is always a candidate, even for an empty list. It is still enabled
        // only if this panel allows it.
        ArrayList<EvaFaxPanel.Button> aktiveButtons = new ArrayList<>();
        aktiveButtons.add(EvaFaxPanel.Button.ALLE_STATUS_ABFRAGEN);

        if (rows.size() > 0) {
            aktiveButtons.addAll(faxlisteNotwendig);
        }

        if (table.getSelectedRow() != -1) {
            aktiveButtons.addAll(faxauswahlNotwendig);
        }

        // Entfernt alle Buttons, die nicht zugelassen sind
        for (int i = 0; i < aktiveButtons.size(); i++) {
            if (!buttons.contains(aktiveButtons.get(i))) {
                // Decrementing i after the removal makes the loop look at the element that moved
                // into the freed slot. For [A, X, Y] with X and Y not allowed, X is removed at
                // index 1, i returns to 1, and Y is checked next.
                aktiveButtons.remove(i--);
            }
        }

        // EvaFaxPanel receives the complete list of buttons to enable for this panel.
        EvaFaxPanel.getInstance().aktiviereButtons(aktiveButtons);

        // The focus returns to the table so that the arrow-key and function-key listeners receive
        // key presses.
        table.requestFocusInWindow();
    }

    /**
     * Ends the local hiding of these IDs. If the server still reports them, later updates show
     * them again.
     */
    public void removeDeletedFaxes(String[] evaFaxIDs) {
        for (String evaFaxID : evaFaxIDs) {
            geloeschteFaxe.remove(evaFaxID);
        }
    }

    public boolean hasSelectedFax() {
        return table.getSelectedRow() != -1;
    }

    public String getMumpsKnoten() {
        return mumpsKnoten;
    }

    public ArrayList<EvaFaxPanel.Button> getButtons() {
        return buttons;
    }

    /**
     * Returns the synchronized list itself, so changes made by the caller affect this panel's
     * filtering directly.
     */
    public List<String> getGeloeschteFaxe() {
        return geloeschteFaxe;
    }

    private void speichereAuswahl() {
        int[] selection = table.getSelectedRows();
        ausgewaehlteFaxe.clear();
        for (int row = 0; row < selection.length; row++) {
            // View rows are converted to model rows, so the IDs are correct while the table is
            // sorted.
            ausgewaehlteFaxe.add(tableModel.getValueAt(table.convertRowIndexToModel(selection[row]), 0).toString());
        }
    }

    /**
     * Falls through to run on the current thread if invokeAndWait fails, in the same way as
     * aktualisiereDaten.
     */
    private void aktualisiereTabelle() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this::aktualisiereTabelle);
                return;
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.WARNING, "Thread konnte nicht angehalten werden", ex);
            }
        }

        // Works on the map returned by Helpers.copyHashMap rather than iterating rows directly.
        HashMap<String, String[]> _rows = Helpers.copyHashMap(rows);
        ArrayList<Integer> keys = new ArrayList<>();
        for (String key : _rows.keySet()) {
            if (!geloeschteFaxe.contains(key)) {
                // The IDs are parsed as integers so they sort numerically. A non-numeric key
                // throws NumberFormatException here.
                keys.add(Integer.parseInt(key));
            }
        }
        Collections.sort(keys);
        // Sorting ascending and then reversing gives a descending order. The keys "9", "10" and
        // "2" become 10, 9, 2, so the newest fax is at the top of the model.
        Collections.reverse(keys);

        for (int row = 0; row < keys.size(); row++) {
            String key = String.valueOf(keys.get(row));

            // Walks the sorted keys by position. If the model row there has the same ID, its cells
            // are overwritten; if it has a different ID, the new row is inserted before it; past
            // the end, the row is appended.
            if (row < tableModel.getRowCount()) {
                if (tableModel.getValueAt(table.convertRowIndexToModel(row), 0).toString().equals(key)) {
                    String[] rowData = _rows.get(key);
                    for (int col = 0; col < tableModel.getColumnCount(); col++) {
                        // Only the first getColumnCount() fields are written. PATIENTENNUMMER and
                        // SENDEZEIT stay in rows only.
                        tableModel.setValueAt(rowData[col], row, col);
                    }
                } else if (!geloeschteFaxe.contains(key)) { // Gelöschte Faxe überspringen
                    tableModel.insertRow(row, _rows.get(key));
                }
            } else if (!geloeschteFaxe.contains(key)) { // Gelöschte Faxe überspringen
                tableModel.addRow(_rows.get(key));
            }
        }

        // Überzählige Zeilen entfernen
        while (true) {
            int tableRows = tableModel.getRowCount();
            if (tableRows <= keys.size()) {
                break;
            }

            tableModel.removeRow(tableRows - 1);
        }

        // Reports the visible count, which excludes locally deleted IDs, so it can differ from
        // rows.size().
        EvaFaxPanel.getInstance().aktualisiereFaxanzahl(instance, keys.size());

        // Selects again every row whose ID was saved in ausgewaehlteFaxe and clears the selection
        // on all other rows, so the user's selection follows the fax IDs rather than row
        // positions.
        for (int row = 0; row < table.getRowCount(); row++) {
            String evaFaxID = tableModel.getValueAt(table.convertRowIndexToModel(row), 0).toString();
            if (ausgewaehlteFaxe.contains(evaFaxID)) {
                table.getSelectionModel().addSelectionInterval(row, row);
            } else {
                table.getSelectionModel().removeSelectionInterval(row, row);
            }
        }

        // Runs last so the enabled buttons match the restored selection and the new row count.
        aktualisiereButtons();
    }

    /**
     * true means only the selected faxes are resent and false means the whole list. Categories
     * other than the three listed return null.
     */
    private FaxCreationMethod getFaxCreationMethod(boolean resendOnlyChosenFaxes) {
        switch (faxkategorie) {
            case AUSGEHEND:
                return (resendOnlyChosenFaxes ? FaxCreationMethod.SENDING_RESEND_FAX : FaxCreationMethod.SENDING_RESEND_ALL_FAXES);
            case ERFOLGREICH:
                return (resendOnlyChosenFaxes ? FaxCreationMethod.SENT_RESEND_FAX : FaxCreationMethod.SENT_RESEND_ALL_FAXES);
            case FEHLGESCHLAGEN:
                return (resendOnlyChosenFaxes ? FaxCreationMethod.FAILED_RESEND_FAX : FaxCreationMethod.FAILED_RESEND_ALL_FAXES);
            default:
                return null;
        }
    }

    /**
     * Field positions in the twelve-field fax record that GETFAX^EVAFAXE returns. This is also the
     * layout of the values in rows. Indices 0 to 9 are the table columns, in the order of titles.
     */
    public static class Spalte {
        public static final int EVAFAXID = 0;
        public static final int ERSTELLUNG = 1;
        public static final int VERSUCHE = 2;
        public static final int EMPFAENGER = 3;
        public static final int FAXNUMMER = 4;
        public static final int STANDORT = 5;
        public static final int UCI = 6;
        public static final int PATIENTENNAME = 7;
        public static final int BEMERKUNG = 8;
        public static final int STATUS = 9;
        public static final int PATIENTENNUMMER = 10;
        public static final int SENDEZEIT = 11;
    }

    /**
     * Field positions in the protocol entries passed to aktualisiereDaten and aktualisiereFaxjobs.
     */
    public static class Protokoll {
        public static final int EVAFAXID = 0;
        public static final int VERSUCHE = 1;
        public static final int AUFTRAGSSTATUS = 2;
        public static final int STATUS = 3;
    }

    /**
     * Holds the fields of one fax in transfer while sendeAlleFaxeErneut collects them subscript by
     * subscript.
     */
    private static class FaxData {
        private final String evaFaxID;
        /**
         * All fields start as empty strings, so the isEmpty checks in sendeAlleFaxeErneut work for
         * fields that no global supplied.
         */
        private String faxNumber = "";
        private String hash = "";
        private String filePath = "";
        private String fileName = "";

        public FaxData(String evaFaxID) {
            this.evaFaxID = evaFaxID;
        }

        public String getEvaFaxID() {
            return evaFaxID;
        }

        public String getFaxNumber() {
            return faxNumber;
        }

        public void setFaxNumber(String faxNumber) {
            this.faxNumber = faxNumber;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    static {
        // Runs when the class loads, before any panel is constructed. The instance field
        // tableModel reads titles, so titles must be set here first.
        faxlisteNotwendig.add(EvaFaxPanel.Button.ALLE_ERNEUT_SENDEN);
        faxlisteNotwendig.add(EvaFaxPanel.Button.ALLE_FAXE_LÖSCHEN);
        faxauswahlNotwendig.add(EvaFaxPanel.Button.ANZEIGEN);
        faxauswahlNotwendig.add(EvaFaxPanel.Button.FAX_ERNEUT_SENDEN);
        faxauswahlNotwendig.add(EvaFaxPanel.Button.FAX_LÖSCHEN);
        faxauswahlNotwendig.add(EvaFaxPanel.Button.STATUS_ABFRAGEN);

        titles = new String[]{"Faxjobnummer", "Fax erstellt", "Sendungsversuch", "Empfänger", "Faxnummer", "Standort", "UCI", "Patientenname", "Bemerkung", "Status"};
    }
}
