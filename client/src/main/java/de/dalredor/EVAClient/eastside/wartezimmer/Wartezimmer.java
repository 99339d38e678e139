/*
 * Shows the entries of one waiting room or treatment room (isRaum) for one date in a JXTable that
 * is backed by WartezimmerTableModel. The constructor loads the metadata and the model and reads
 * one server setting. initComponents must run once afterwards: it builds the table, restores
 * column settings from user Preferences, attaches this panel as listener everywhere and registers
 * for server commands, and cleanup undoes those registrations and flushes the settings. A matching
 * update command in sendCommand makes the model reread, and tableChanged then restores the
 * selection by proto ID along with any Anlass text still being typed. Double-click, Enter and the
 * context menu run server commands to remove entries, call the patient up in the terminal or start
 * a video session, and after a successful removal they broadcast an update command.
 */
package de.dalredor.EVAClient.eastside.wartezimmer;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.wartezimmer.ViomediActioning;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerEintrag;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerMetadata;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerMonitorHelper;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerPrintDialog;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerTableModel;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerTransferHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * One instance is the listener for its own table, columns, editor, document and mouse, so every
 * registration passes this, and cleanup removes the same object again.
 */
public class Wartezimmer extends javax.swing.JPanel implements EVADirectListener, MouseListener, ListSelectionListener, TableModelListener, TableColumnModelListener, PropertyChangeListener, FocusListener, DocumentListener, CellEditorListener, ViomediActioning
{

    /**
     * Stays null until initComponents runs, and tableChanged, cleanup and the mouse and focus
     * handlers all dereference it, so none of them may run before initComponents.
     */
    private JXTable liste;
    private final WartezimmerTableModel tableModel;
    private final EVAClient evaClient;
    private final EVAConnector connector;
    private final Logger logger;
    private final String tvUCI;
    private final String wartezimmerID;
    private JScrollPane listScrollPane;
    private final WartezimmerMetadata wartezimmerMetadata;
    private final boolean isRaum;
    private JLabel anzahlLabel;
    private JLabel wartezimmerNameLabel;
    private final boolean patientClickEnabled;
    /**
     * Formats the list date as yyyyMMdd for the server commands and for the update broadcasts, and
     * sendCommand matches incoming updates against the same pattern.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Proto ID of the selected entry, or -1 when nothing is selected. valueChanged writes it and
     * tableChanged reads it, because row indices can change after a reload while the proto ID
     * stays with the entry.
     */
    private volatile long lastSelectedProtoID = -1;
    /**
     * View index of the selected column, or -1. tableChanged reselects this column and checks
     * whether it maps to the Anlass column.
     */
    private volatile int lastSelectedColumnView = -1;
    /**
     * Full text of the Anlass editor while an edit is in progress, or null otherwise. The document
     * listener fills it on every keystroke, editingStopped and editingCanceled clear it, and
     * tableChanged writes it back after a reload.
     */
    private volatile String lastTypedAnlass;
    /**
     * Model index of the Anlass column, or -1 when the model has none. In that case no custom
     * editor is installed, so anlassEditor and anlassDocument stay null.
     */
    private int anlassColumnModel = -1;
    private DefaultCellEditor anlassEditor;
    private Document anlassDocument;
    private final Preferences preferences;
    /**
     * Read once in the constructor. When false, the context menu never offers the two
     * waiting-room-monitor entries.
     */
    private final boolean isWaitingroomMonitorActive;

    /**
     * Only loads data and the model. No component is created until initComponents, and a
     * RemoteException or MumpsExecuteException from the server reads ends construction.
     */
    public Wartezimmer(final EVAClient evaClient, final String tvUCI, final String wartezimmerID, final Date date, final boolean isRaum, final String regNodePathName, final boolean patientClickEnabled) throws RemoteException, MumpsExecuteException
    {
        this.evaClient = evaClient;
        this.tvUCI = tvUCI;
        this.wartezimmerID = wartezimmerID;
        this.isRaum = isRaum;
        this.patientClickEnabled = patientClickEnabled;

        // Settings are kept per user under regNodePathName + tvUCI + "/" + RAUM or WZ + "-" + ID.
        // For example, "n/" with UCI "U" and waiting room "3" gives the node "n/U/WZ-3", so a room
        // and a waiting room that share an ID keep separate settings.
        preferences = Preferences.userRoot().node(regNodePathName + tvUCI + "/" + (isRaum ? "RAUM" : "WZ") + "-" + wartezimmerID);

        this.connector = evaClient.getEVAConnector();
        this.logger = evaClient.getLogger();
        this.wartezimmerMetadata = new WartezimmerMetadata(evaClient, connector, wartezimmerID, isRaum);

        // Each header color is applied only when the metadata supplies one, otherwise the
        // look-and-feel default stays.
        if (wartezimmerMetadata.getHeaderBackground() != null)
        {
            this.setBackground(wartezimmerMetadata.getHeaderBackground());
        }

        if (wartezimmerMetadata.getHeaderForeground() != null)
        {
            this.setForeground(wartezimmerMetadata.getHeaderForeground());
        }

        this.tableModel = new WartezimmerTableModel(evaClient, connector, wartezimmerID, wartezimmerMetadata, date, isRaum, null);
        
        // Only the exact value "X" switches the monitor entries on. Any other value, including an
        // empty one, leaves them off.
        isWaitingroomMonitorActive = connector.getValue(evaClient.getUCI(), "^WZM(\"\"V2Settings\"\",\"\"activate\"\")", true).equals("X");
    }

    /**
     * Listeners are attached only after the saved widths, visibility and positions have been
     * applied. Otherwise propertyChange and columnMoved would fire during the restore and write
     * the half-restored state straight back into the preferences.
     */
    public void initComponents()
    {
        liste = new JXTable(tableModel);

        // Icon columns get a narrow preferred width that is scaled through Icons, so they stay
        // compact at any scaling.
        for (int i = 0; i < this.tableModel.getColumnCount(); i++)
        {
            if (this.tableModel.getColumnClass(i).equals(Icon.class))
            {
                this.liste.getColumnModel().getColumn(i).setPreferredWidth(Icons.getScaledSizeInt(22));
            }
        }

        this.liste.setAutoResizeMode(JXTable.AUTO_RESIZE_NEXT_COLUMN);
        this.liste.setVisibleRowCount(5);
        this.liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Users can sort the rows by clicking a header only for to-do lists. The cycle below ends
        // in UNSORTED, so a third click returns to the model order.
        this.liste.setSortable(wartezimmerMetadata.isToDoList());
        this.liste.setSortOrderCycle(new SortOrder[]
        {
            SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED
        });
        if (patientClickEnabled)
        {
            // Binds Enter to calling up the patient of the selected row, in place of the table's
            // default Enter handling. This is only done when patient clicks are enabled.
            this.liste.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "SELECTPATIENT");
            this.liste.getActionMap().put("SELECTPATIENT", new AbstractAction()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The selected view row is converted to a model row, because sorting can make
                    // the two differ.
                    int row = liste.getSelectedRow();
                    if (row >= 0)
                    {
                        row = liste.convertRowIndexToModel(row);
                        if (row >= 0)
                        {
                            final WartezimmerEintrag eintrag = tableModel.getEintrag(row);
                            if (eintrag != null)
                            {
                                switchToPatient(eintrag.getPatientID());
                            }
                        }
                    }
                }
            });
            // Ctrl+Enter switches to the patient first. A video session is then started only if
            // the entry yields a non-empty ID.
            this.liste.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "INITIATEVIOMEDISESSION");
            this.liste.getActionMap().put("INITIATEVIOMEDISESSION", new AbstractAction()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int row = liste.getSelectedRow();
                    if (row >= 0)
                    {
                        row = liste.convertRowIndexToModel(row);
                        if (row >= 0)
                        {
                            final WartezimmerEintrag eintrag = tableModel.getEintrag(row);
                            if (eintrag != null)
                            {
                                switchToPatient(eintrag.getPatientID());
                                String viomediID = getViomediID(connector, logger, tvUCI, eintrag);
                                if (!viomediID.isEmpty())
                                {
                                    initiateViomediSession(eintrag.getTerminPlan(), viomediID);
                                }
                            }
                        }
                    }
                }
            });
        }
        // Rows can be dragged, and drops insert between rows. The transfer handler that carries
        // out both is set further down.
        this.liste.setDragEnabled(true);
        this.liste.setDropMode(DropMode.INSERT_ROWS);
        // The model itself renders the four column classes it reports, so it decides colors and
        // formats per cell.
        this.liste.setDefaultRenderer(String.class, tableModel);
        this.liste.setDefaultRenderer(Icon.class, tableModel);
        this.liste.setDefaultRenderer(Long.class, tableModel);
        this.liste.setDefaultRenderer(Date.class, tableModel);
        this.liste.setColumnControlVisible(true);

        // Nothing is installed when the model lacks an Anlass column. lastTypedAnlass can then
        // never become non-null, because only the document listener set here fills it, so the uses
        // of anlassEditor in tableChanged are never reached.
        anlassColumnModel = this.tableModel.getSpaltenNummer(WartezimmerTableModel.Spalten.Anlass);
        if (anlassColumnModel > -1)
        {
            // A 2-pixel dark red line plus 2 pixels of inner padding marks the cell that is being
            // edited.
            Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED.darker(), 2), BorderFactory.createEmptyBorder(0, 2, 0, 2));
            JTextField anlassTextField = new JTextField();
            anlassTextField.setBorder(border);

            anlassDocument = anlassTextField.getDocument();
            // Attaching both listeners to the same field keeps lastTypedAnlass set for exactly as
            // long as an edit is open.
            anlassDocument.addDocumentListener(this);
            anlassEditor = new DefaultCellEditor(anlassTextField);
            anlassEditor.addCellEditorListener(this);
            this.liste.getColumnModel().getColumn(anlassColumnModel).setCellEditor(anlassEditor);
        }

        // Column references are collected while every column is still visible. Hiding columns
        // below removes them from getColumnCount, and this list is what receives property
        // listeners later, so hidden columns still report changes.
        final LinkedList<TableColumnExt> tableColumnExts = new LinkedList<TableColumnExt>();

        for (int i = 0; i < this.liste.getColumnCount(); i++)
        {
            TableColumnExt tableColumnExt = this.liste.getColumnExt(i);
            tableColumnExts.add(tableColumnExt);
        }

        for (TableColumnExt tableColumnExt : tableColumnExts)
        {
            // The key is the column identifier followed by "-preferredWidth". For example, a
            // column whose identifier prints as "X" is stored under "X-preferredWidth".
            final String preferredWidthString = getProperty("preferredWidth", tableColumnExt.getIdentifier().toString(), null);
            if (preferredWidthString != null)
            {
                try
                {
                    // A stored value that is not a number is logged, and the column keeps its
                    // default width.
                    tableColumnExt.setPreferredWidth(Integer.parseInt(preferredWidthString));
                }
                catch (NumberFormatException ex)
                {
                    logger.log(Level.INFO, "Fehler beim Laden der Tabellen-Einstellung preferredWidth", ex);
                }
            }
        }

        // Walks model columns and looks up the current view index on each pass, because hiding or
        // moving a column in an earlier pass shifts the view indices.
        for (int i = 0; i < this.tableModel.getColumnCount(); i++)
        {
            final int columnIndexView = this.liste.convertColumnIndexToView(i);
            TableColumnExt tableColumnExt = this.liste.getColumnExt(columnIndexView);

            // Without a stored setting, only the Overriden, PatientenNummer and Patientenname
            // columns are visible. Every other column starts hidden.
            String defaultValue = "false";
            if (i == this.tableModel.getSpaltenNummer(WartezimmerTableModel.Spalten.Overriden)
               || i == this.tableModel.getSpaltenNummer(WartezimmerTableModel.Spalten.PatientenNummer)
               || i == this.tableModel.getSpaltenNummer(WartezimmerTableModel.Spalten.Patientenname))
            {
                defaultValue = "true";
            }

            final String visibleString = getProperty("visible", tableColumnExt.getIdentifier().toString(), defaultValue);
            if (visibleString != null)
            {
                tableColumnExt.setVisible(Boolean.parseBoolean(visibleString));
            }

            // Positions are keyed by column name rather than identifier, as
            // "<name>-columnPosition", which is the key columnMoved writes. A stored index outside
            // the current visible column count is ignored, for example 7 when only 5 columns are
            // visible.
            final String columnPositionString = getProperty("columnPosition", this.tableModel.getColumnName(i), null);
            if (columnPositionString != null)
            {
                try
                {
                    int columnPositionInteger = Integer.parseInt(columnPositionString);
                    if (columnPositionInteger > -1 && columnPositionInteger < this.liste.getColumnCount())
                    {
                        this.liste.getColumnModel().moveColumn(columnIndexView, columnPositionInteger);
                    }
                }
                catch (RuntimeException ex)
                {
                    logger.log(Level.INFO, "Fehler beim Laden der Tabellen-Einstellung columnPosition", ex);
                }
            }
        }

        // Enabled first, then overwritten by the stored value. Because the default is "false",
        // horizontal scrolling stays off until the user turns it on.
        this.liste.setHorizontalScrollEnabled(true);
        // With a null propertyName the key is just "showHorizontalScrollBar", and propertyChange
        // saves under the same key.
        final String showScrollbar = getProperty(null, "showHorizontalScrollBar", "false");
        if (showScrollbar != null)
        {
            this.liste.setHorizontalScrollEnabled(Boolean.parseBoolean(showScrollbar));
        }

        anzahlLabel = new JLabel();
        anzahlLabel.setForeground(wartezimmerMetadata.getHeaderForeground());
        // For rooms with a capacity the label starts as "0/max", and the visible height is clamped
        // to between 3 and 10 rows. A capacity of 2 gives 3 rows, 7 gives 7, and 25 gives 10.
        if (isRaum && wartezimmerMetadata.getMaxAnzahl() > 0)
        {
            anzahlLabel.setText("0/" + wartezimmerMetadata.getMaxAnzahl());
            this.liste.setVisibleRowCount(Math.max(3, Math.min(10, wartezimmerMetadata.getMaxAnzahl())));
        }

        Misc.patchFocusTraversalKeys(liste);

        listScrollPane = new JScrollPane(liste);
        listScrollPane.setPreferredSize(new Dimension(300, 300));

        Icons.setComponentSizeVariant(listScrollPane.getHorizontalScrollBar());
        Icons.setComponentSizeVariant(listScrollPane.getVerticalScrollBar());

        this.setLayout(new BorderLayout());
        final JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        northPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        // Without an ID the header stays empty, and sendCommand then ignores every update.
        if (wartezimmerID != null)
        {
            wartezimmerNameLabel = new JLabel(wartezimmerMetadata.toString());
        }
        else
        {
            wartezimmerNameLabel = new JLabel("");
        }

        wartezimmerNameLabel.setForeground(wartezimmerMetadata.getHeaderForeground());
        northPanel.add(wartezimmerNameLabel, BorderLayout.WEST);
        northPanel.add(anzahlLabel, BorderLayout.EAST);

        northPanel.setBackground(this.getBackground());

        this.add(northPanel, BorderLayout.NORTH);
        this.add(listScrollPane, BorderLayout.CENTER);

        // The panel and the table share one handler, so a drop onto the panel outside the table
        // goes to the same model.
        final WartezimmerTransferHandler transferHandler = new WartezimmerTransferHandler(tableModel, logger);
        this.setTransferHandler(transferHandler);

        for (TableColumnExt tableColumnExt : tableColumnExts)
        {
            tableColumnExt.addPropertyChangeListener(this);
        }

        this.liste.setTransferHandler(transferHandler);
        this.liste.addPropertyChangeListener(this);
        this.liste.addFocusListener(this);
        this.liste.addMouseListener(this);
        // Escape hands keyboard focus back to the terminal frame.
        this.liste.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                }
            }
        });
        // Row and column selection both feed valueChanged, so clicking another cell in the same
        // row still updates lastSelectedColumnView.
        this.liste.getSelectionModel().addListSelectionListener(this);
        this.liste.getColumnModel().getSelectionModel().addListSelectionListener(this);
        this.liste.getColumnModel().addColumnModelListener(this);
        this.tableModel.addTableModelListener(this);
        // The model read its rows in the constructor, before this listener; the count label follows now.
        this.tableModel.fireTableDataChanged();

        // Registered last, so server commands only arrive once the table and all listeners exist.
        this.evaClient.registerEVADirectListener(this);

    }

    /**
     * Detaches what initComponents attached and then flushes the preferences, so column settings
     * changed in this session are written out. A flush failure is only logged.
     */
    public void cleanup()
    {
        this.evaClient.unregisterEVADirectListener(this);

        for (int i = 0; i < this.liste.getColumnCount(); i++)
        {
            final TableColumnExt tableColumnExt = this.liste.getColumnExt(i);
            tableColumnExt.removePropertyChangeListener(this);
        }
        this.tableModel.removeTableModelListener(this);
        this.tableModel.cleanup();
        this.liste.getSelectionModel().removeListSelectionListener(this);
        this.liste.getColumnModel().getSelectionModel().removeListSelectionListener(this);
        this.liste.getColumnModel().removeColumnModelListener(this);
        this.liste.removePropertyChangeListener(this);
        this.liste.removeFocusListener(this);
        this.liste.removeMouseListener(this);
        this.liste.setTransferHandler(null);
        this.setTransferHandler(null);

        try
        {
            this.preferences.flush();
        }
        catch (BackingStoreException ex)
        {
            logger.log(Level.WARNING, "Fehler beim Speichern der Wartezimmer-Einstellungen", ex);
        }
    }

    public boolean isRaum()
    {
        return isRaum;
    }

    /**
     * The whole field text is copied on every insert or removal, so lastTypedAnlass always holds
     * the full current input rather than the change. If reading the text fails, the previous value
     * is kept.
     */
    @Override
    public void insertUpdate(DocumentEvent e)
    {
        try
        {
            this.lastTypedAnlass = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (BadLocationException ignore)
        {
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        try
        {
            this.lastTypedAnlass = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (BadLocationException ignore)
        {
        }
    }

    /**
     * Attribute changes do not alter the text, so there is nothing to record.
     */
    @Override
    public void changedUpdate(DocumentEvent ignore)
    {
    }

    /**
     * A finished or cancelled edit clears the saved text, so the next reload does not reopen the
     * editor.
     */
    @Override
    public void editingStopped(ChangeEvent e)
    {
        this.lastTypedAnlass = null;
    }

    @Override
    public void editingCanceled(ChangeEvent ignore)
    {
        this.lastTypedAnlass = null;
    }

    /**
     * Reacts only to events from its own model that cover all columns, which include reloads, and
     * skips single-cell updates. Both selection models are marked as adjusting, so valueChanged
     * ignores the intermediate selections made here.
     */
    @Override
    public void tableChanged(TableModelEvent e)
    {
        if (e.getSource().equals(tableModel) && e.getColumn() == TableModelEvent.ALL_COLUMNS)
        {
            this.liste.getSelectionModel().setValueIsAdjusting(true);
            this.liste.getColumnModel().getSelectionModel().setValueIsAdjusting(true);
            // The document listener must be detached. Otherwise remove(0, length) below would set
            // lastTypedAnlass to "" before insertString reads it, and the restored text would be
            // empty.
            if (this.anlassDocument != null)
            {
                this.anlassDocument.removeDocumentListener(this);
            }
            // Cancel with this listener detached: editingCanceled and editingStopped would both
            // clear lastTypedAnlass, and the text could not be put back below.
            if (this.lastTypedAnlass != null)
            {
                this.anlassEditor.removeCellEditorListener(this);
                this.anlassEditor.cancelCellEditing();
                this.anlassEditor.addCellEditorListener(this);
            }
            // Restoring only happens when a row and a column were recorded and both the model and
            // the view have rows.
            if (this.lastSelectedColumnView > -1 && this.lastSelectedProtoID > -1 && this.tableModel.getRowCount() > 0 && this.liste.getRowCount() > 0)
            {
                // Rows are found again by proto ID. For example, an entry with proto ID 42 that
                // sat at model row 3 is at row 2 after an entry above it was removed, and
                // getProtoIdIndex returns that new index.
                final int rowModel = this.tableModel.getProtoIdIndex(this.lastSelectedProtoID);
                if (rowModel > -1 && rowModel < this.tableModel.getRowCount() && rowModel < this.liste.getRowCount())
                {
                    final WartezimmerEintrag we = this.tableModel.getEintrag(rowModel);

                    // The row is only selected if the entry at the found index really carries the
                    // remembered proto ID.
                    if (we != null && we.getProtoID() == this.lastSelectedProtoID)
                    {
                        final int rowView = this.liste.convertRowIndexToView(rowModel);
                        this.liste.changeSelection(rowView, this.lastSelectedColumnView, false, false);

                        // When the selection sits in the Anlass column and text was being typed,
                        // the editor is reopened and the text is put back, so a reload in the
                        // middle of typing keeps the input.
                        if (this.liste.convertColumnIndexToModel(this.lastSelectedColumnView) == this.anlassColumnModel && lastTypedAnlass != null)
                        {
                            liste.editCellAt(rowView, lastSelectedColumnView);
                            try
                            {
                                anlassDocument.remove(0, anlassDocument.getLength());
                                anlassDocument.insertString(0, lastTypedAnlass, null);
                            }
                            catch (BadLocationException ex)
                            {
                                // If the text cannot be put back, the saved text is dropped, so no
                                // later reload tries again.
                                this.lastTypedAnlass = null;
                            }
                        }
                    }
                }
                //ausgewählter Eintrag ist nicht mehr vorhanden
                else if (rowModel == -1)
                {
                    // Clearing the ID stops later reloads from searching for the entry, and focus
                    // goes back to the terminal frame. An index that exists but is out of range
                    // keeps the remembered state.
                    this.lastSelectedProtoID = -1;
                    this.lastTypedAnlass = null;
                    evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
                }
            }
            // The listener is reattached only after the editor text was replaced, so later
            // keystrokes are tracked again.
            if (this.anlassDocument != null)
            {
                this.anlassDocument.addDocumentListener(this);
            }
            // Ending the adjustment fires one final selection event, and valueChanged then records
            // the restored row and column.
            this.liste.getSelectionModel().setValueIsAdjusting(false);
            this.liste.getColumnModel().getSelectionModel().setValueIsAdjusting(false);

            // The count is taken from the model. A room with capacity 4 and 3 entries shows "3/4",
            // while a waiting room or a room without capacity shows "3".
            int count = this.tableModel.getRowCount();

            if (isRaum && wartezimmerMetadata.getMaxAnzahl() > 0)
            {
                anzahlLabel.setText(count + "/" + wartezimmerMetadata.getMaxAnzahl());
            }
            else
            {
                anzahlLabel.setText(Integer.toString(count));
            }

        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Events that are still adjusting are skipped. This includes the ones caused by
        // tableChanged, which sends a single final event once it is done.
        if (!e.getValueIsAdjusting())
        {
            // Reset first, so that no selection or a missing entry leaves -1, which tableChanged
            // treats as nothing to restore. The column is recorded in every case.
            this.lastSelectedProtoID = -1;
            final int selectedRowView = this.liste.getSelectedRow();
            if (selectedRowView > -1)
            {
                final WartezimmerEintrag we = this.tableModel.getEintrag(this.liste.convertRowIndexToModel(selectedRowView));
                if (we != null)
                {
                    this.lastSelectedProtoID = we.getProtoID();
                }
            }
            this.lastSelectedColumnView = this.liste.getSelectedColumn();
        }
    }

    @Override
    public void showMessage(String message)
    {
    }

    @Override
    public void informAboutShutdown()
    {
    }

    @Override
    public void sendCommand(final String command)
    {
        // Ignores commands for another room or waiting room, another type or another date, as well
        // as every command when there is no ID. The match ignores case and checks a prefix. For
        // waiting room "3" the command must start with "evaclient wz update 3 " followed by the
        // list date as yyyyMMdd, and the space after the ID keeps room "30" from matching.
        if (this.wartezimmerID != null)
        {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            if (command.toLowerCase().startsWith(("evaclient " + (isRaum ? "raum" : "wz") + " update " + wartezimmerID + " " + dateFormatter.format(tableModel.getDate())).toLowerCase()))
            {
                logger.log(Level.FINER, (isRaum ? "Der Raum" : "Das Wartezimmer") + " " + wartezimmerMetadata.toString() + " wird aktualisiert");
                this.tableModel.read(this);
            }
        }
    }

    /**
     * The patient number is typed into the terminal only when sending the terminal code returns
     * true. A write failure is logged, and nothing else happens.
     */
    private void switchToPatient(long patientID)
    {
        if (evaClient.getTerminalPanel().getTerminalFrame().sendEVATerminalCode("B0;0"))
        {
            try
            {
                evaClient.getTerminalPanel().getTerminalFrame().write("P " + patientID + "\r");
            }
            catch (IOException ex)
            {
                logger.log(Level.WARNING, "Fehler beim Patientenaufruf", ex);
            }
        }
    }

    /**
     * All the work runs on a SwingWorker thread, because the server lookups and starting a browser
     * can block. Exceptions thrown in doInBackground reach done() through get() and are only
     * logged.
     */
    private void initiateViomediSession(String terminPlan, String viomediID)
    {
        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                // An entry without a PIN ends the worker with an exception, and done() logs its
                // message.
                String viomediPIN = getViomediPIN(connector, logger, tvUCI, viomediID);

                if (viomediPIN.isEmpty())
                {
                    throw new RuntimeException("Zur Viomedi-ID ist keine Viomedi-PIN hinterlegt");
                }

                String viomediURI = "https://viomedi.de/videosprechstunde/" + viomediPIN;

                String call = null;

                try
                {
                    // The browser command is looked up first in the appointment plan's setting
                    // through the tmUCI connection. If that gives nothing, the workstation setting
                    // keyed by getEIO is tried in the main UCI, and server errors leave call null.
                    if (!terminPlan.isEmpty())
                    {
                        String cmd = "W $G(^TMPRM(\"viomedi\",\"" + terminPlan + "\",\"url\",\"call\"))";
                        call = MumpsHelper.stringEVA2Java(connector.executeCommand(evaClient.getTmUCI(), cmd));
                    }

                    if ((call == null) || call.isEmpty())
                    {
                        String cmd = "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO() + "," + "\"BROWSER\",\"CALL\"))";
                        call = MumpsHelper.stringEVA2Java(connector.executeCommand(evaClient.getUCI(), cmd));
                    }
                }
                catch (RemoteException | MumpsExecuteException ex)
                {
                    logger.log(Level.WARNING, "Fehler beim Auslesen der Browserparameter für diesen Arbeitsplatz", ex);
                }

                if ((call != null) && !call.isEmpty())
                {
                    try
                    {
                        // ProcessBuilder treats the whole of call as the program path and passes
                        // the URL as its single argument, without splitting call at spaces.
                        new ProcessBuilder(call, viomediURI).start();
                    }
                    catch (IOException ex)
                    {
                        // Clearing call after a failed start makes the step below fall back to the
                        // desktop's default browser.
                        call = null;
                        logger.log(Level.WARNING, "Der für diesen Arbeitsplatz konfigurierte Browser konnte nicht gestartet werden", ex);
                    }
                }

                if ((call == null) || call.isEmpty())
                {
                    // Without Desktop support there is no further fallback, and the failure only
                    // appears in the log.
                    if (!Desktop.isDesktopSupported())
                    {
                        logger.log(Level.WARNING, "Der für diesen Arbeitsplatz konfigurierte Systembrowser kann nicht automatisch gestartet werden");
                    }
                    else
                    {
                        try
                        {
                            Desktop.getDesktop().browse(new URI(viomediURI));
                        }
                        catch (IOException | URISyntaxException ex)
                        {
                            logger.log(Level.WARNING, "Der Systembrowser konnte nicht aufgerufen werden", ex);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void done()
            {
                try
                {
                    get();
                }
                catch (InterruptedException | ExecutionException ex)
                {
                    // Only the message is logged, without the stack trace.
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Reacts to a left double-click on any column except Anlass, so a double-click there edits
        // the cell instead. If Ctrl is held, a video session is also started when an ID exists.
        if (patientClickEnabled && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
        {
            int row = this.liste.rowAtPoint(e.getPoint());
            int column = this.liste.columnAtPoint(e.getPoint());
            if (row >= 0 && column >= 0)
            {
                row = this.liste.convertRowIndexToModel(row);
                column = this.liste.convertColumnIndexToModel(column);
                if (row >= 0 && column >= 0 && column != anlassColumnModel)
                {
                    final WartezimmerEintrag eintrag = tableModel.getEintrag(row);
                    if (eintrag != null)
                    {
                        switchToPatient(eintrag.getPatientID());
                        if (e.isControlDown())
                        {
                            String viomediID = getViomediID(connector, logger, tvUCI, eintrag);
                            if (!viomediID.isEmpty())
                            {
                                initiateViomediSession(eintrag.getTerminPlan(), viomediID);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        // A right-click selects the row under the mouse first, because the Remove action reads the
        // selected row. Clicking below the last row shows no menu, because everything, including
        // Print, sits inside this branch.
        if (e.getButton() == MouseEvent.BUTTON3)
        {
            int row = this.liste.rowAtPoint(e.getPoint());
            if (row >= 0)
            {
                row = this.liste.convertRowIndexToModel(row);
                final WartezimmerEintrag eintrag;
                if (row != -1)
                {
                    final int rowView = this.liste.convertRowIndexToView(row);
                    this.liste.getSelectionModel().setSelectionInterval(rowView, rowView);
                    eintrag = tableModel.getEintrag(row);
                }
                else
                {
                    eintrag = null;
                }

                // The menu is built anew on every click, so the enabled states, the room list and
                // the video ID reflect the server at the moment of the click.
                final JPopupMenu menu = new JPopupMenu();

                final JMenuItem item = new JMenuItem("Wartezimmereintrag");
                item.setEnabled(false);
                menu.add(item);
                menu.addSeparator();

                if (eintrag != null)
                {
                    JMenuItem item2 = new JMenuItem("Entfernen", Icons.getImageIcon("16", "actions", "edit-delete"));
                    item2.setMnemonic(KeyEvent.VK_E);
                    item2.addActionListener((ActionEvent ae) ->
                    {
                        int row1 = this.liste.getSelectedRow();
                        if (row1 >= 0)
                        {
                            row1 = this.liste.convertRowIndexToModel(row1);
                            if (row1 >= 0)
                            {
                                try
                                {
                                    // Removes the entry through WZLIB2 for rooms or WZLIB1 for
                                    // waiting rooms. The call passes the patient, the entry's
                                    // room, the list date as yyyyMMdd, the arrival time as horolog
                                    // seconds and the documentation abbreviation with its quotes
                                    // escaped. Only a trimmed reply of "0" counts as success, and
                                    // any other reply is raised and logged just below.
                                    String cmd = "W $$KILL^WZLIB" + (isRaum ? "2" : "1") + "(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(tableModel.getDate()) + "," + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) + ",0,1,\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")";
                                    String retVal = this.connector.executeCommand(tvUCI, cmd);
                                    if (retVal.trim().equals("0"))
                                    {
                                        // After a successful removal, listeners matching
                                        // "EVAClient.*" are told to reread this room or waiting
                                        // room for this date.
                                        this.connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (isRaum ? "RAUM" : "WZ") + " UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));

                                        if (!isRaum)
                                        {
                                            // Waiting rooms additionally broadcast a PAL update
                                            // that carries this client's UCI and random ID.
                                            this.connector.sendCommandToListener("EVAClient.*", "EVACLIENT PAL UPDATE " + evaClient.getUCI() + " " + evaClient.getEvaRandomID());
                                        }
                                    }
                                    else
                                    {
                                        throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung! Rückgabewert war " + retVal);
                                    }
                                }
                                catch (RemoteException | MumpsExecuteException ex)
                                {
                                    logger.log(Level.WARNING, "Fehler beim Löschen des Wartezimmer-Eintrags", ex);
                                }
                            }
                        }
                    });
                    // Transient entries show the item disabled. The same rule applies to every
                    // entry action below except priority removal.
                    if (eintrag.isTransient())
                    {
                        item2.setEnabled(false);
                    }
                    menu.add(item2);
                }

                if (eintrag != null)
                {
                    JMenuItem item2 = new JMenuItem("Aufrufen", Icons.getImageIcon("16", "places", "user-identity"));
                    item2.setMnemonic(KeyEvent.VK_A);
                    item2.addActionListener((ActionEvent ae) ->
                    {
                        switchToPatient(eintrag.getPatientID());
                    });
                    if (eintrag.isTransient())
                    {
                        item2.setEnabled(false);
                    }
                    menu.add(item2);
                }

                if (eintrag != null)
                {
                    JMenuItem item2 = new JMenuItem("Aufrufen & Entfernen", Icons.getImageIcon("16", "actions", "list-remove-user"));
                    item2.setMnemonic(KeyEvent.VK_U);
                    item2.addActionListener((ActionEvent ae) ->
                    {
                        try
                        {
                            // The entry is removed first, and the patient is called up only if the
                            // server reports success.
                            String cmd = "W $$KILL^WZLIB" + (isRaum ? "2" : "1") + "(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(tableModel.getDate()) + "," + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) + ",0,1,\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")";
                            String retVal = this.connector.executeCommand(tvUCI, cmd);
                            if (retVal.trim().equals("0"))
                            {
                                this.connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (isRaum ? "RAUM" : "WZ") + " UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                                switchToPatient(eintrag.getPatientID());
                            }
                            else
                            {
                                throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung. Rückgabewert war " + retVal);
                            }
                        }
                        catch (RemoteException | MumpsExecuteException ex)
                        {
                            logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", ex);
                        }
                    });
                    if (eintrag.isTransient())
                    {
                        item2.setEnabled(false);
                    }
                    menu.add(item2);
                }

                // For a room there is one item that calls the patient from the entry's origin
                // waiting room into this room. For a waiting room there is a submenu with one item
                // per room returned by getRäume, each calling from this waiting room into that
                // room.
                if (eintrag != null && isWaitingroomMonitorActive)
                {
                    if (isRaum)
                    {
                        JMenuItem item2 = new JMenuItem("Wartezimmermonitor: Aufruf", Icons.getImageIcon("16", "devices", "video-display"));
                        item2.setMnemonic(KeyEvent.VK_W);
                        item2.addActionListener((ActionEvent ae) ->
                        {
                            WartezimmerMonitorHelper.callPatient(evaClient, eintrag.getPatientID(), eintrag.getAusWartezimmer(), wartezimmerID);
                        });
                        if (eintrag.isTransient())
                        {
                            item2.setEnabled(false);
                        }
                        menu.add(item2);
                    }
                    else
                    {
                        JMenu wzmMenu = new JMenu("Wartezimmermonitor: Aufruf");
                        HashMap<String, String> räume = WartezimmerMonitorHelper.getRäume(evaClient);
                        for (String raumId : räume.keySet())
                        {
                            JMenuItem item2 = new JMenuItem(räume.get(raumId), Icons.getImageIcon("16", "devices", "video-display"));
                            item2.setMnemonic(KeyEvent.VK_W);
                            item2.addActionListener((ActionEvent ae) ->
                            {
                                WartezimmerMonitorHelper.callPatient(evaClient, eintrag.getPatientID(), wartezimmerID, raumId);
                            });
                            if (eintrag.isTransient())
                            {
                                item2.setEnabled(false);
                            }
                            wzmMenu.add(item2);
                        }
                        menu.add(wzmMenu);
                    }
                }

                // Only for waiting rooms, so the removal always uses WZLIB1 and broadcasts a WZ
                // update. The monitor call follows only after a successful removal.
                if (eintrag != null && isWaitingroomMonitorActive && !isRaum)
                {
                    JMenu wzmMenu = new JMenu("Wartezimmermonitor: Aufruf & Entfernen");
                    HashMap<String, String> räume = WartezimmerMonitorHelper.getRäume(evaClient);
                    for (String raumId : räume.keySet())
                    {
                        JMenuItem item2 = new JMenuItem(räume.get(raumId), Icons.getImageIcon("16", "devices", "video-display"));
                        item2.setMnemonic(KeyEvent.VK_W);
                        item2.addActionListener((ActionEvent ae) ->
                        {
                            try
                            {
                                String cmd = "W $$KILL^WZLIB" + (isRaum ? "2" : "1") + "(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(tableModel.getDate()) + "," + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) + ",0,1,\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")";
                                String retVal = this.connector.executeCommand(tvUCI, cmd);
                                if (retVal.trim().equals("0"))
                                {
                                    this.connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (isRaum ? "RAUM" : "WZ") + " UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                                    WartezimmerMonitorHelper.callPatient(evaClient, eintrag.getPatientID(), wartezimmerID, raumId);
                                }
                                else
                                {
                                    throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung. Rückgabewert war " + retVal);
                                }
                            }
                            catch (RemoteException | MumpsExecuteException ex)
                            {
                                logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", ex);
                            }
                        });
                        if (eintrag.isTransient())
                        {
                            item2.setEnabled(false);
                        }
                        wzmMenu.add(item2);
                    }
                    menu.add(wzmMenu);
                }

                if (eintrag != null)
                {
                    // The ID is looked up on the server while the menu is being built. The item is
                    // disabled for transient entries and for entries without an ID.
                    final JMenuItem item2 = new JMenuItem("Videosprechstunde initiieren", Icons.getImageIcon("16", "actions", "layer-visible-on"));
                    item2.setMnemonic(KeyEvent.VK_V);
                    if (eintrag.isTransient())
                    {
                        item2.setEnabled(false);
                    }
                    else
                    {
                        String viomediID = getViomediID(connector, logger, tvUCI, eintrag);
                        if (viomediID.isEmpty())
                        {
                            item2.setEnabled(false);
                        }
                        else
                        {
                            item2.addActionListener((ActionEvent ae) ->
                            {
                                switchToPatient(eintrag.getPatientID());
                                initiateViomediSession(eintrag.getTerminPlan(), viomediID);
                            });
                        }
                    }
                    menu.add(item2);
                }

                if (eintrag != null)
                {
                    // Enabled only for entries that are currently overridden. Persistent entries
                    // are reset through OVERRIDE^WZLIB1 followed by a WZ update broadcast, while
                    // transient entries are changed locally in the model without a server call.
                    JMenuItem item2 = new JMenuItem("Priorisierung entfernen", Icons.getImageIcon("16", "actions", "games-solve"));
                    item2.setMnemonic(KeyEvent.VK_P);
                    item2.addActionListener((ActionEvent ae) ->
                    {
                        if (!eintrag.isTransient())
                        {
                            try
                            {
                                String cmd = "w $$OVERRIDE^WZLIB1(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(eintrag.getKommZeit()) + "," + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) + ",0,0)";
                                String retVal = this.connector.executeCommand(tvUCI, cmd);
                                if (retVal.trim().equals("0"))
                                {
                                    this.connector.sendCommandToListener("EVAClient.*", "EVACLIENT WZ UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                                }
                                else
                                {
                                    throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung! Rückgabewert war " + retVal);
                                }
                            }
                            catch (RemoteException | MumpsExecuteException ex)
                            {
                                logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", ex);
                            }
                        }
                        else
                        {
                            eintrag.setOverride(false);
                            tableModel.setTransientEintrag(eintrag);
                        }
                    });
                    if (!eintrag.isOverride())
                    {
                        item2.setEnabled(false);
                    }
                    menu.add(item2);
                }

                // Print is offered whenever a menu appears, whatever the entry is.
                JMenuItem item2 = new JMenuItem("Drucken", Icons.getImageIcon("16", "actions", "document-print"));
                item2.setMnemonic(KeyEvent.VK_D);
                item2.addActionListener((ActionEvent ae) ->
                {
                    new WartezimmerPrintDialog(evaClient, logger, this).showDialog(liste, tableModel);
                });
                menu.addSeparator();
                menu.add(item2);

                // The menu opens at the click point, in table coordinates.
                menu.show(this.liste, e.getPoint().x, e.getPoint().y);

            }
        }
    }

    /**
     * The key is property + "-" + propertyName, or just property when propertyName is null. A null
     * value makes toString throw, and that is caught and logged like any other failure.
     */
    private void setProperty(String propertyName, String property, Object value)
    {
        final String key = property + (propertyName != null ? "-" + propertyName : "");
        try
        {
            this.preferences.put(key, value.toString());
        }
        catch (RuntimeException ex)
        {
            logger.log(Level.WARNING, "Fehler beim Speichern der Tabellen-Einstellung " + key + " -> " + value, ex);
        }
    }

    /**
     * Uses the same key scheme as setProperty and returns defaultValue both when nothing is stored
     * and when reading throws.
     */
    private String getProperty(String propertyName, String property, String defaultValue)
    {
        final String key = property + (propertyName != null ? "-" + propertyName : "");
        try
        {
            return this.preferences.get(key, defaultValue);
        }
        catch (RuntimeException ex)
        {
            logger.log(Level.WARNING, "Fehler beim Laden der Tabellen-Einstellung " + key, ex);
            return defaultValue;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Column events save visibility under "<identifier>-visible". Table events save the
        // horizontal scroll setting, and width changes from columns are saved in the step after
        // that.
        if (!evt.getSource().equals(this.liste))
        {
            if (evt.getPropertyName().equals("visible") && (evt.getSource() instanceof TableColumnExt tableColumnExt))
            {
                this.setProperty(evt.getPropertyName(), tableColumnExt.getIdentifier().toString(), evt.getNewValue());
            }
        }
        else
        {
            if (evt.getPropertyName().equals("horizontalScrollEnabled"))
            {
                this.setProperty(null, "showHorizontalScrollBar", evt.getNewValue());
            }
        }

        if (evt.getPropertyName().equals("preferredWidth") && (evt.getSource() instanceof TableColumnExt tableColumnExt))
        {
            this.setProperty(evt.getPropertyName(), tableColumnExt.getIdentifier().toString(), evt.getNewValue());
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // The header turns bold while the table has focus, which shows which list is active.
        wartezimmerNameLabel.setFont(wartezimmerNameLabel.getFont().deriveFont(Font.BOLD));
        anzahlLabel.setFont(anzahlLabel.getFont().deriveFont(Font.BOLD));
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        wartezimmerNameLabel.setFont(wartezimmerNameLabel.getFont().deriveFont(Font.PLAIN));
        anzahlLabel.setFont(anzahlLabel.getFont().deriveFont(Font.PLAIN));
        // Focus goes back to the terminal unless the selected column is Anlass. Otherwise starting
        // an edit there, which moves focus into the editor field, would pull focus away from the
        // cell.
        final int selectedColumn = this.liste.getSelectedColumn();
        if (selectedColumn > -1)
        {
            final int modelColumn = this.liste.convertColumnIndexToModel(selectedColumn);
            if (modelColumn == this.anlassColumnModel)
            {
                return;
            }
        }
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
    }

    @Override
    public void columnMarginChanged(ChangeEvent e)
    {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e)
    {
    }

    @Override
    public void columnAdded(TableColumnModelEvent e)
    {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e)
    {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e)
    {
        final int viewFromIndex = e.getFromIndex();
        final int viewToIndex = e.getToIndex();

        // Drag events whose from and to index are equal are skipped. After a real move, the
        // current view index of every model column is stored by name, and a hidden column stores
        // -1, which initComponents ignores as out of range.
        if (viewFromIndex != viewToIndex)
        {
            for (int i = 0; i < this.tableModel.getColumnCount(); i++)
            {
                setProperty("columnPosition", this.tableModel.getColumnName(i), this.liste.convertColumnIndexToView(i));
            }
        }
    }
}
