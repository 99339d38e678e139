/*
 * Lists the files of one directory in a sortable, single-selection table and drives the image
 * preview. changeDir clears the FileTableModel and starts a FileTableUpdateWorker that fills it in
 * the background. Selection changes and model UPDATE events both go through showImage, which
 * starts a GetImageWorker for the selected file. Both kinds of worker report to the parentListener
 * supplied by the owner, and starting a new worker cancels a still-running one of the same kind. A
 * right-click popup deletes the selected file from disk after a confirmation dialog.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Eine Tabelle für die Anzeige von Dateien zum Importieren von Bildern.
 * Dient weiterhin zur Steuerung der Anzeige von Vorschaubildern.
 * 
 */
public class ImportFileTable extends JTable {
	private final Logger logger;
	private final EVAClient evaClient;
	
	/**
	 * Call when the table is discarded, so that a directory scan that is still running is
	 * cancelled with interruption.
	 */
	public void dispose() {
		if (fileTableUpdateWorker != null && fileTableUpdateWorker.isDone() ==  false) {
			fileTableUpdateWorker.cancel(true);
			fileTableUpdateWorker = null;
		}
	}
	
	public void changeDir(File dir) {
		// Choosing the current directory again does nothing. A null dir never matches, so it
		// always clears the model and starts a new worker.
		if (dir != null && currentDir != null && currentDir.equals(dir) == true) {
			return;
		}
		// The old scan is cancelled with interruption before the model is cleared, so the old
		// worker is stopped before the new listing starts.
		if (fileTableUpdateWorker != null && fileTableUpdateWorker.isDone() ==  false) {
			fileTableUpdateWorker.cancel(true);
			fileTableUpdateWorker = null;
		}
		// The remembered row refers to the previous listing, so it is reset.
		lastSelectedRow = -1;
		tableModel.clear();
		currentDir = dir;
		fileTableUpdateWorker = new FileTableUpdateWorker(currentDir, logger, this);  
		// The listener is registered before execute() so that no property change from the worker
		// is missed.
		fileTableUpdateWorker.addPropertyChangeListener(parentListener);
		fileTableUpdateWorker.execute();
	}
	
	public FileTableModel getFileTableModel() {
		return tableModel;
	}
	
	public void deleteSelectedFile() {
		// Uses the view index, which is converted to a model index because the row sorter reorders
		// rows. The file is deleted on disk only. A failed delete is just logged, and this method
		// does not remove the row.
		int selectedRowView = this.getSelectedRow();
		if (selectedRowView > -1 && tableModel.getRowCount() > 0) {
			int selectedRowModel = this.convertRowIndexToModel(selectedRowView);
			FileTableRowObject ftro = tableModel.get(selectedRowModel);
			if (ftro != null && ftro.file != null) {
				boolean result = ftro.file.delete();
				if (result == false) {
					this.logger.log(Level.WARNING, "Die Datei konnte nicht gelöscht werden: " + ftro.file.getAbsolutePath());
				}
			}
		}
	}
	
	public void setLastSelectedRow(int row) {
		this.lastSelectedRow = row;
	}
	
	/**
	 * Restores a selection only when nothing is selected. Example: lastSelectedRow 5 with 3 rows
	 * gives row 2, the last one. A single row is always chosen as row 0.
	 */
	public void selectLastSeletedRow() {
		int rowCount = getRowCount();
		int newSelectedRow = -1;
		if (getSelectedRow() == -1 && lastSelectedRow > -1 && rowCount > 0) {
			if (rowCount == 1) {
				newSelectedRow = 0;
			}
			else {
				newSelectedRow = lastSelectedRow < rowCount ? lastSelectedRow : rowCount - 1;
			}
			// The selection handler ignores adjusting events. Resetting the flag afterwards
			// delivers one final event, so the preview is loaded once.
			getSelectionModel().setValueIsAdjusting(true);
			setRowSelectionInterval(newSelectedRow, newSelectedRow);
			scrollRectToVisible(getCellRect(newSelectedRow, 0, true));
			getSelectionModel().setValueIsAdjusting(false);
		}
		else if (getSelectedRow() == -1 && rowCount == 1 && lastSelectedRow == -1) {
			newSelectedRow = 0;
		}
		// Applies the chosen row, including the single-row case from the branch above.
		if (newSelectedRow > -1 && newSelectedRow < rowCount) {
			getSelectionModel().setValueIsAdjusting(true);
			setRowSelectionInterval(newSelectedRow, newSelectedRow);
			scrollRectToVisible(getCellRect(newSelectedRow, 0, true));
			getSelectionModel().setValueIsAdjusting(false);
		}
	}
	
	/**
	 * The model is set before the listeners, sorter and renderer that rely on it. changeDir runs
	 * last, once the table is fully configured.
	 */
	public ImportFileTable(Component parent, PropertyChangeListener parentListener, EVAClient evaClient, File currenDir) {
		super();
		this.parent = parent;
		this.parentListener = parentListener;
		this.evaClient = evaClient;
		deleteFileAction = new DeleteFilesAction();
		logger = evaClient.getLogger();
		tableModel = new FileTableModel();
		setModel(tableModel);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableModelListener = new FileTableModelListener();
		tableModel.addTableModelListener(tableModelListener);
		tableSelectionHandler = new FileTableSelectionHandler();
		getSelectionModel().addListSelectionListener(tableSelectionHandler);
		// The auto-created sorter sorts ascending by column 0, and ties are broken by columns 1 to
		// 4 in turn.
		setAutoCreateRowSorter(true);
		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(2, SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(3, SortOrder.ASCENDING));
		sortKeys.add(new RowSorter.SortKey(4, SortOrder.ASCENDING));
		this.getRowSorter().setSortKeys(sortKeys);
		tableCellRenderer = new FileTableCellRenderer();
		setDefaultRenderer(Object.class, tableCellRenderer);
		this.getTableHeader().setReorderingAllowed(false);
		this.getTableHeader().setResizingAllowed(true);
		this.getColumnModel().getColumn(0).setPreferredWidth(140);
		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setShowGrid(false);
		setColumnSelectionAllowed(false);
		setFillsViewportHeight(true);
		Misc.patchFocusTraversalKeys(this);
		// Removes the Look-and-Feel bindings for Ctrl+C, Left and Right, so these keys no longer
		// trigger the table's copy or cell navigation.
		InputMap map = SwingUtilities.getUIInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
		
		changeDir(currenDir);
		
		addMouseListener(new FileTableMouseListener());
		
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				setBorder(ImportImageDialog.LINE_BORDER_NIMBUS_FOCUS_2);
			}

			@Override
			public void focusLost(FocusEvent e) {
				setBorder(ImportImageDialog.EMPTY_BORDER_2);
			}
		});
	}
	
	private int lastSelectedRow = -1;
	private FileTableUpdateWorker fileTableUpdateWorker;
	private File currentDir;
	private FileTableModel tableModel;
	private FileTableModelListener tableModelListener;
	private FileTableCellRenderer tableCellRenderer;
	private FileTableSelectionHandler tableSelectionHandler;
	private GetImageWorker getImageWorker;
	private PropertyChangeListener parentListener;
	private DeleteFilesAction deleteFileAction; 
	private Component parent;
	
	private void showFilePopup(MouseEvent e) {
		// The disabled first item acts as a header. The delete item acts on the current selection,
		// which is not necessarily the row that was clicked.
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem title = new JMenuItem("Ordner - Dateiaktionen");
        title.setEnabled(false);
        popupMenu.add(title);
        popupMenu.add(new javax.swing.JSeparator());
        popupMenu.add(deleteFileAction);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}
	
	private class DeleteFilesAction extends AbstractActions.AbstractDeleteFilesAction {
		public DeleteFilesAction() {
			// Starts disabled. showImage enables it only while a non-null file is shown.
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			String result = EvaJnaDialog.getInstance(evaClient).showDialog(parent,
					null, 
					"EVA Arbeitsplatz V2",
					"Löschen einer Datei bestätigen", 
					"Möchten Sie die ausgewählte Datei löschen?",
					"1",
					false,
					null);
			// Only the result "2" deletes the file. Any other result, including null, leaves it
			// alone.
			if ("2".equals(result) ) {
				deleteSelectedFile();
			}
		}
	}
	
	private void showImage(File file) {
		// A null file disables deletion but still starts a worker, so the owner is notified
		// through parentListener.
		deleteFileAction.setEnabled(file != null);
		if (getImageWorker != null && !getImageWorker.isDone()) {
			// The running load is cancelled without interruption, and its reference is replaced by
			// the new worker.
			getImageWorker.cancel(false);
			getImageWorker = null;
		}
		getImageWorker = new GetImageWorker(file, this.logger); 
		getImageWorker.addPropertyChangeListener(parentListener);
		getImageWorker.execute();
	}
	
	private class FileTableModelListener implements TableModelListener {
		@Override
		public void tableChanged(final TableModelEvent e) {
			// Only UPDATE events reload the preview. Inserts and deletes leave the current preview
			// alone.
			if (e.getType() == TableModelEvent.UPDATE) {
				int selectedRowView = ImportFileTable.this.getSelectedRow();
				if (selectedRowView > -1 && tableModel.getRowCount() > 0) {
					int selectedRowModel = ImportFileTable.this.convertRowIndexToModel(selectedRowView);
					FileTableRowObject ftro = tableModel.get(selectedRowModel);
					if (ftro != null) {
						showImage(ftro.file);
					}
					else {
						showImage(null);
					}
				}
				else {
					showImage(null);
				}
			}
		}
	}
	
	private class FileTableSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events so that a preview load starts only when the selection has
            // settled.
            if (e.getValueIsAdjusting()) {
                return;
            }
			int selectedRowView = ImportFileTable.this.getSelectedRow();
			if (selectedRowView > -1 && tableModel.getRowCount() > 0) {
				int selectedRowModel = ImportFileTable.this.convertRowIndexToModel(selectedRowView);
				FileTableRowObject ftro = tableModel.get(selectedRowModel);
				if (ftro != null) {
					showImage(ftro.file);
				}
				else {
					showImage(null);
				}
			}
			else {
				showImage(null);
			}
		}
	}
	
	private static class FileTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The super call sets the selection colors. Its focus border is replaced below.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Maps the view column to the model column, because the value type depends on the
			// model column: 0 and 1 are String, 2 is Integer, 3 is a byte count and 4 is epoch
			// milliseconds.
			modelCol = table.convertColumnIndexToModel(column);
			text = "";
			if (value != null) {
				if (modelCol == 0 || modelCol == 1) {
					text = (String) value;
				}
				else if (modelCol == 2) {
					text = ((Integer)value).toString();
				}
				else if (modelCol == 3) {
					text = longBytesToString((Long)value);
				} 
				else if (modelCol == 4) {
					// One Date instance is reused for every cell. Because DateFormat is not
					// thread-safe, this sharing relies on rendering happening on the event thread.
					date.setTime((Long)value);
					text = dateFormatShort.format(date) + " " + timeFormatShort.format(date);
				}
				else {
					text = "Mist, ein Programmierfehler!"; 
				}
			}
			// Replaces the focus border set by the super call, so the focused cell gets no extra
			// border.
			setBorder(ImportImageDialog.EMPTY_BORDER_2);
			// The numeric columns 2 and 3 are right-aligned.
			if (modelCol == 2 || modelCol == 3) {
				setHorizontalAlignment(SwingConstants.RIGHT);
			}
			else {
				setHorizontalAlignment(SwingConstants.LEFT);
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
            maybeShowPopup(e);
        }
        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }
        private void maybeShowPopup(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ in
            // which event carries it. It only opens over an existing row.
            if (e.isPopupTrigger() == true) {
            	if (rowAtPoint(e.getPoint()) > -1)
            		showFilePopup(e);
            }
        }
	}
	
	/**
	 * Values below 1024 are shown in bytes. Larger values are divided in float, rounded to one
	 * decimal, and use a comma as the decimal separator. Example: 1536 gives 1.5, which becomes
	 * "1,5 KiB". 1048575 rounds to 1024.0 and stays in KiB as "1024,0 KiB".
	 */
	public static String longBytesToString(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1048576) {
			return (Math.round((float)bytes / 1024f * 10f) / 10f + " KiB").replace(".", ",");
		}
		if (bytes < 1073741824) {
			return (Math.round((float)bytes / 1048576f * 10f) / 10f + " MiB").replace(".", ",");
		}
		return (Math.round((float)bytes / 1073741824f * 10f) / 10f + " GiB").replace(".", ",");
		
	}
}
