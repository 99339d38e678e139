/*
 * Shows the files of one directory in a sorted, single-selection table and lets the user preview
 * or delete them. Calling changeDir cancels any running FileTableUpdateWorker, clears the model
 * and starts a new worker for the directory and this table. Selection changes and model UPDATE
 * events both lead to showImage, which starts a GetImageWorker on the client's executor. Both
 * kinds of worker report to the parent's PropertyChangeListener. The delete action in the popup
 * menu is enabled only while showImage has a non-null file.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Misc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;

public class ImportFileTable extends JXTable {

    private final Logger logger;

    private final EVAClient evaClient;

    /**
     * Cancels the unfinished update worker with interruption; the image worker is left running.
     */
    public void dispose() {
    	if (fileTableUpdateWorker != null && !fileTableUpdateWorker.isDone() ) {
    		fileTableUpdateWorker.cancel(true);
    		fileTableUpdateWorker = null;
    	}
    }

    public void changeDir(File dir) {
    	// The early return needs both values to be non-null, so a null directory always leads to a
    	// reset and a new worker.
    	if ((dir != null) && (currentDir != null) && currentDir.equals(dir)) {
    		return; // Verzeichnis hat sich nicht geändert
    	}

    	if (fileTableUpdateWorker != null && !fileTableUpdateWorker.isDone()) {
    		fileTableUpdateWorker.cancel(true);
    		fileTableUpdateWorker = null;
    	}
        // Resetting lastSelectedRow before clearing keeps selectLastSeletedRow from restoring a
        // row index that belonged to the previous directory; with -1 it selects row 0 only when
        // exactly one row exists.
        lastSelectedRow = -1;
    	tableModel.clear();
    	this.currentDir = dir;
        fileTableUpdateWorker = new FileTableUpdateWorker(currentDir, logger, this);
        // The listener is added before execute so the parent also receives the worker's first
        // state change.
        fileTableUpdateWorker.addPropertyChangeListener(parentListener);
        fileTableUpdateWorker.execute();

    }

    public FileTableModel getFileTableModel() {
        return tableModel;
    }

    /**
     * The selected row is a view index and must be converted because the row sorter can reorder
     * rows. Only the file on disk is deleted; the row stays in the model here, and a failed delete
     * is only logged.
     */
    public void deleteSelectedFile() {
        int selectedRowView = getSelectedRow();
        if ((selectedRowView > -1) && (tableModel.getRowCount() > 0)){
        	int selectedRowModel = convertRowIndexToModel(selectedRowView);
        	FileTableRowObject ftro = tableModel.get(selectedRowModel);
        	if (ftro != null) {
        		if (ftro.file != null) {
        			boolean result = ftro.file.delete();
        			if (!result) {
        				logger.log(Level.WARNING, "Die Datei konnte nicht gelöscht werden: "+ftro.file.getAbsolutePath());
        			}
        		}
        	}
        }
    }

    public void setLastSelectedRow(int row) {
    	// Stores a view row index; -1 means no earlier selection to restore.
    	lastSelectedRow = row;
    }

    /**
     * Restores a selection after the rows have changed. If the last selected row no longer exists,
     * the last remaining row is chosen. Example: with 5 rows, row 4 selected, and that file deleted,
     * rowCount is 4, so row 3 is selected.
     */
    public void selectLastSeletedRow() {
    	int newSelectedRow = -1;
    	int rowCount = this.getRowCount();
    	if ((this.getSelectedRow() == -1) && (lastSelectedRow > -1) && (rowCount > 0)){
    		// Zuletzt gewählte Zeile wieder auswählen, ggf. die Zeile davor
    		if (rowCount == 1) {
    			newSelectedRow = 0;
    		} else {
    			newSelectedRow = (lastSelectedRow < rowCount) ? lastSelectedRow : (rowCount - 1);
    		}
    		// Wrapping the change in setValueIsAdjusting keeps FileTableSelectionHandler from
    		// reacting to intermediate events; setting it back to false fires one final event that
    		// loads the preview.
    		this.getSelectionModel().setValueIsAdjusting(true);
    		this.setRowSelectionInterval(newSelectedRow, newSelectedRow);
    		this.scrollRectToVisible(this.getCellRect(newSelectedRow, 0, true));
    		this.getSelectionModel().setValueIsAdjusting(false);
    	} else if ((this.getSelectedRow() == -1) && (rowCount == 1) && (lastSelectedRow == -1)){
    		newSelectedRow = 0;
    	}
    	// Guards setRowSelectionInterval against an index outside the current row count.
    	if ((newSelectedRow > -1) && (newSelectedRow < rowCount)) {
    		this.getSelectionModel().setValueIsAdjusting(true);
    		this.setRowSelectionInterval(newSelectedRow, newSelectedRow);
    		this.scrollRectToVisible(this.getCellRect(newSelectedRow, 0, true));
    		this.getSelectionModel().setValueIsAdjusting(false);
    	}
    }

    public ImportFileTable(Component parent, PropertyChangeListener parentListener, EVAClient evaClient, File currenDir) {
    	this.parent = parent;
    	this.parentListener = parentListener;
    	this.evaClient = evaClient;
    	deleteFileAction = new DeleteFilesAction();

    	// The logger must be assigned before changeDir below, which hands it to the update worker.
    	logger = evaClient.getLogger();
        tableModel = new FileTableModel();
        setModel(tableModel);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableModelListener = new FileTableModelListener();
        tableModel.addTableModelListener(tableModelListener);

        tableSelectionHandler = new FileTableSelectionHandler();
        getSelectionModel().addListSelectionListener(tableSelectionHandler);
        // The row sorter exists only after this call, so it must come before getRowSorter below.
        setAutoCreateRowSorter(true);

        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
        // Sorting is ascending by model columns 0 to 4, with column 0 as the primary key and the
        // later columns breaking ties.
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
        sortKeys.add(new RowSorter.SortKey(2, SortOrder.ASCENDING));
        sortKeys.add(new RowSorter.SortKey(3, SortOrder.ASCENDING));
        sortKeys.add(new RowSorter.SortKey(4, SortOrder.ASCENDING));
        getRowSorter().setSortKeys(sortKeys);

        tableCellRenderer = new FileTableCellRenderer();
        // The row height is the font's line height plus 5 pixels.
        setRowHeight(getFontMetrics(getFont()).getHeight()+5);
        setDefaultRenderer(Object.class, tableCellRenderer);
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setResizingAllowed(true);
        getColumnModel().getColumn(0).setPreferredWidth(140);
        setAutoResizeMode(JXTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setShowGrid(false);
        setColumnSelectionAllowed(false);
        setFillsViewportHeight(true);
        Misc.patchFocusTraversalKeys(this);
        // Strg+C und Cursor links/rechts aus der InputMap der Tabelle entfernen
        InputMap map = SwingUtilities.getUIInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke keyCtrC = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        map.remove(keyCtrC);
        final KeyStroke keyArrLef = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        map.remove(keyArrLef);
        final KeyStroke keyArrRig = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        map.remove(keyArrRig);

        // The directory is loaded only after the model, listeners and sorter are set up, so the
        // first results already reach the renderer and the listeners.
        changeDir(currenDir);
        addMouseListener(new FileTableMouseListener());
        addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Swaps the border between a focus line and an empty border so that focus is
				// visible.
				setBorder(ImportImageDialog.LINE_BORDER_NIMBUS_FOCUS_2);
			}

			@Override
			public void focusLost(FocusEvent e) {
				setBorder(ImportImageDialog.EMPTY_BORDER_2);
			}
		});
    }
    /**
     * View index of the last selected row, restored by selectLastSeletedRow.
     */
    private int lastSelectedRow = -1;
    private FileTableUpdateWorker fileTableUpdateWorker;
    private File currentDir;
    private FileTableModel tableModel;
    private FileTableModelListener tableModelListener;
    private FileTableCellRenderer tableCellRenderer;
    private FileTableSelectionHandler tableSelectionHandler;
    /**
     * Most recently started preview worker; showImage cancels it when it is still unfinished.
     */
    private GetImageWorker getImageWorker;
    private PropertyChangeListener parentListener;
    private DeleteFilesAction deleteFileAction;
    private Component parent;
    /**
     * Opens a menu with a disabled title item, a separator and the delete action. The clicked row
     * is not selected here, so deleting acts on the current selection.
     */
    private void showFilePopup(MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem title = new JMenuItem("Ordner - Dateiaktionen");
        title.setEnabled(false);
        popupMenu.add(title);
        popupMenu.add(new JSeparator());
        popupMenu.add(deleteFileAction);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    private class DeleteFilesAction  extends   AbstractActions.AbstractDeleteFilesAction{

        public DeleteFilesAction() {
                // Starts disabled until showImage receives a non-null file.
                setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // Deletes only when the confirmation dialog returns the string "2"; any other result
            // leaves the file untouched.
            if ("2".equals(EvaJnaDialog.getInstance(evaClient).showDialog(parent, null, "EVA Arbeitsplatz V2", "Löschen einer Datei bestätigen", "Möchten Sie die ausgewählte Datei löschen?", "1", false, null ))){
                deleteSelectedFile();
            }
        }
    }

    private void showImage(File file) {
    	// Whether delete is enabled follows whether a file is being previewed, so it stays enabled
    	// while a row is selected.
    	deleteFileAction.setEnabled(file != null);
    	if (getImageWorker != null && !getImageWorker.isDone()){
	        // cancel(false) marks the old worker as cancelled without interrupting it.
	        getImageWorker.cancel(false);
	        getImageWorker = null;
    	}
        // A worker is created even for a null file, so the parent also receives events when the
        // preview is cleared.
        getImageWorker = new GetImageWorker(file, logger);
        getImageWorker.addPropertyChangeListener(parentListener);
        try{
        	evaClient.getSwExecutorService().execute(getImageWorker);
        } catch (RejectedExecutionException e) {
            evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
        }
   }

    private class FileTableModelListener implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent e) {
            // Only UPDATE events re-trigger the preview; inserts and deletes are ignored here.
            if (e.getType() == TableModelEvent.UPDATE) {
                int selectedRowView = getSelectedRow();
                if ((selectedRowView > -1) && (tableModel.getRowCount() > 0)){
                	int selectedRowModel = convertRowIndexToModel(selectedRowView);
                	FileTableRowObject ftro = tableModel.get(selectedRowModel);
                	if (ftro != null) {
                		showImage(ftro.file);
                	} else {
                		showImage(null);
                	}
                } else {
            		showImage(null);
                }
            }
        }
    };

    private class FileTableSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
        	// Adjusting events are skipped, so a drag or a programmatic change wrapped in
        	// setValueIsAdjusting loads the image only once, at the end.
        	if (e.getValueIsAdjusting() == true) {
        		// Auswahl noch nicht abgeschlossen, kein Bild anzeigen
        		return;
        	}
            int selectedRowView = getSelectedRow();
            if ((selectedRowView > -1) && (tableModel.getRowCount() > 0)){
            	// Row objects are read through the model index, the same way as in
            	// deleteSelectedFile.
            	int selectedRowModel = convertRowIndexToModel(selectedRowView);
            	FileTableRowObject ftro = tableModel.get(selectedRowModel);
            	if (ftro != null) {
            		showImage(ftro.file);
            	} else {
            		showImage(null);
            	}
            } else {
        		showImage(null);
            }
        }
    }


    private static class FileTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                    Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Cells are formatted by model column, so the format stays correct if view columns
            // move. Column 0 and 1 hold strings, column 2 an Integer, column 3 a byte count, and
            // column 4 a time in epoch milliseconds.
            modelCol = table.convertColumnIndexToModel(column);
            text = "";
            if (value == null) {
                text = "";
            } else if ((modelCol == 0) || (modelCol == 1)) {
                text = (String)value;
            } else if (modelCol == 2) {
                text = ((Integer)value).toString();
            } else if (modelCol == 3) {
                text = longBytesToString((Long)value);
            } else if (modelCol == 4) {
            	// The shared Date and the formatters are reused for every cell. This works because
            	// Swing paints on its event thread, although DateFormat is not thread-safe.
            	date.setTime((Long)value);
            	text = dateFormatShort.format(date)+" "+timeFormatShort.format(date);
            } else {
                text = "Mist, ein Programmierfehler!";
            }
        	// Replacing the border hides the focus border the superclass sets on the focused cell.
        	setBorder(ImportImageDialog.EMPTY_BORDER_2);
            // The numeric columns 2 and 3 are right-aligned and all other columns are
            // left-aligned.
            if ((modelCol == 2) || (modelCol == 3)){
            	setHorizontalAlignment(JLabel.RIGHT);
            } else {
                setHorizontalAlignment(JLabel.LEFT);
            }
            setText(text);
            return this;
        }
        private Date date = new Date();
        private DateFormat dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
        private DateFormat timeFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);

        private String text;
        private int modelCol;
    }


    private class FileTableMouseListener extends MouseAdapter {

        @Override
    	public void mousePressed(MouseEvent e) {
    		// Both press and release are checked because platforms differ in which of them is the
    		// popup trigger.
    		maybeShowPopup( e);
    	}
        @Override
    	public void mouseReleased(MouseEvent e) {
    		maybeShowPopup( e);
    	}
    	private void maybeShowPopup(MouseEvent e) {
        	if ( !e.isPopupTrigger()) return;
            // The menu appears only over an existing row, not over the empty area below the rows.
            if (ImportFileTable.this.rowAtPoint(e.getPoint()) > -1){
                showFilePopup(e);
            }
    	}
    };



    /**
     * Values are rounded to one decimal place and the decimal point is replaced by a comma.
     * Example: 1536 / 1024f = 1.5, then ×10 = 15, round to 15, then /10 = 1.5, giving "1,5 KiB".
     * Whole values keep ",0" because float toString always has a fraction. At a boundary, 1048575
     * bytes rounds to 10240/10, giving "1024,0 KiB" rather than MiB. Values below 1024, including
     * negative ones, are returned unchanged with " B".
     */
    public static String longBytesToString(long bytes) {
        // In KiB, MiB oder GiB direkt mit 1 Stelle hinter dem Komma umrechnen
    	// Eingabe kann max. 9,223,372,036,854,775,807 B sein (Java long)
        if (bytes < 1024l) { // 1024 Byte = 1 kiB
            return bytes+" B";
        } if (bytes < 1048576l) { // 1024*1024 Byte = 1 MiB
            return ((Math.round (bytes / 1024f *10)/10f)+" KiB").replace(".", ",");
        } if (bytes < 1073741824l) { // 1024*1024*1024 Byte = 1 GiB
            return ((Math.round (bytes / 1048576f *10)/10f)+" MiB").replace(".", ",");  // 1,048,576=1024*1024
        } else {
            return ((Math.round (bytes / 1073741824f *10)/10f)+" GiB").replace(".", ",");  // 1,073,741,824=1024*1024*1024
        }
    }
}
