/*
 * Lets the user tick rows of a table in a modal dialog and returns the ticked rows. The caller
 * passes column names and row data whose first column holds Boolean values, which are shown as
 * checkboxes. build() sizes the columns from the cell texts, caps the dialog to part of the screen
 * or of the maximized main frame, and blocks in setVisible(true). The select action copies every
 * ticked row into selectedData; when more than limit rows are ticked it refuses and clears the
 * list. build() returns that list once the dialog closes, and Cancel or Escape close without
 * filling it, so the caller then gets an empty list.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.SortableTable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.recall.table.TableHeaderRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class MultipleSelectTableDialog extends JDialog{

	private final EVAClientInterface evaClient;
	
	private JButton yesButton; 
	/**
	 * Maximum number of rows that may be ticked at once; it is checked only when the select button
	 * is pressed.
	 */
	private final int limit;
	private MultipleSelectTableModel tableModel;
	private SortableTable table;
	/**
	 * Result list returned by build(). Each entry is a copy of every column of a ticked row,
	 * including the Boolean in column 0.
	 */
	private final ArrayList<Object[]> selectedData = new ArrayList<>();
	private int columnCount = 0;
	/**
	 * Null means the default green. It must be set through setSelectionColor before build() to
	 * have any effect.
	 */
	private Color selectionColor = null;
	
	public MultipleSelectTableDialog(EVAClientInterface evaClient, int limit){
		super(evaClient.getMainFrame(), true);
		
		this.evaClient = evaClient;
		this.limit = limit;
	}
	
	/**
	 * Column 0 of data must hold Boolean values, because the model types that column as Boolean
	 * and both the space key and the select action compare it with true or false. The method
	 * returns only after the dialog has closed.
	 */
	public ArrayList<Object[]> build(String title, String[] columnNames, Object[][] data){
		columnCount = columnNames.length;
		setTitle(title);
		
		List<Image> imageList = evaClient.getIconImages();
        if ( imageList != null ) {
            setIconImages(imageList);
        }
		
		setLayout(new BorderLayout());
		
		tableModel = new MultipleSelectTableModel();
		tableModel.setDataVector(data, columnNames);
		
		table = new MySortableTable(tableModel);
		JScrollPane tableScrollPane = new JScrollPane(table);
		add(tableScrollPane, BorderLayout.CENTER);
		table.setRowHeight(table.getRowHeight() * 2);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (selectionColor != null)
			table.setSelectionBackground(selectionColor);
		else {
			table.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
		}
		table.setSelectionForeground(Color.WHITE);
		table.setBackground(Color.WHITE);
		
		table.getColumnModel().getColumn(0).setHeaderRenderer(new TableHeaderRenderer(table, 0, Color.WHITE));
				
		int[] maxColumnWidth = new int[columnCount];
		
		for (int i = 0; i < maxColumnWidth.length; i++){
			maxColumnWidth[i] = 0;
		}
		
		// Finds the widest cell text per column in pixels with the dialog's font. Boolean cells in
		// column 0 are measured by their text true or false.
		for (Object[] row : data){
			int currentColumnIndex = 0;
			for (Object column : row){
				int currentStringWidth = getFontMetrics(getFont()).stringWidth(column.toString());
				if (maxColumnWidth[currentColumnIndex] < currentStringWidth){
					maxColumnWidth[currentColumnIndex] = currentStringWidth;
				}
				currentColumnIndex++;
			}
		}
		
		int accumulatedWidth = 0;
		for (int i = 0; i < maxColumnWidth.length; i++){
			// Pads every column by the width of four @ characters, then scales by the font size
			// factor; the compound assignment truncates to int. For example, 100 px of text with
			// 40 px of padding and a factor of 1.5 gives 210.
			maxColumnWidth[i] += getFontMetrics(getFont()).stringWidth("@@@@");	
			maxColumnWidth[i] *= evaClient.getFontSizeFactor();
			table.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);
			accumulatedWidth += maxColumnWidth[i];
		}
		
		// The scroll pane asks for exactly the summed column widths and keeps its default
		// preferred height.
		tableScrollPane.setPreferredSize(new Dimension(accumulatedWidth, tableScrollPane.getPreferredSize().height));
		
		JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		add(buttonsContainer, BorderLayout.SOUTH);
		
			yesButton = new JButton(new SelectAction());
			buttonsContainer.add(yesButton);
			
			JButton noButton = new JButton(new CancelAction());
			buttonsContainer.add(noButton);
			
			// Select is enabled only while some table row is highlighted, regardless of which
			// checkboxes are ticked; SelectAction therefore starts out disabled.
			table.getSelectionModel().addListSelectionListener(e -> {		
				if (table.getSelectedRow() > -1){
					yesButton.setEnabled(true);
				} else {
					yesButton.setEnabled(false);
				}
			});
		
		String keyClose = "CLOSE";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        getRootPane().getActionMap().put(keyClose, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
                setVisible(false);
				dispose();
			}
        });
		
        // The table's key listener below also catches Enter. It clicks select and consumes the
        // event before the table's own binding would move the highlight to the next row.
        getRootPane().setDefaultButton(yesButton);
        table.addKeyListener(new KeyAdapter() {
        	@Override
        	public void keyPressed(KeyEvent event) {
        		switch (event.getKeyCode()) {
        		case KeyEvent.VK_ENTER: yesButton.doClick();
        								event.consume(); 
        								break;
        			// Space toggles the checkbox of the highlighted row. The view row is mapped to
        			// its model row first, because sorting can reorder the rows; nothing happens
        			// when no row is highlighted.
        			case KeyEvent.VK_SPACE: int selectedRowOfTable = table.getSelectedRow();
        									if (selectedRowOfTable < 0)
        										break;
        									int selectedRowOfTableModel = table.convertRowIndexToModel(selectedRowOfTable);
        									if (tableModel.getValueAt(selectedRowOfTableModel, 0).equals(false))
        										tableModel.setValueAt(true, selectedRowOfTableModel, 0);
        									else
        										tableModel.setValueAt(false, selectedRowOfTableModel, 0);
        									event.consume();
        									break;
        			default:
        				break;
        		}
        	}
		});
        
        pack();
        
        // Uses the main frame's size when the frame is maximized, otherwise the full screen size,
        // as the area the dialog must fit into.
        int screenWidth = evaClient.getMainFrame().getExtendedState() == JFrame.MAXIMIZED_BOTH ? evaClient.getMainFrame().getWidth() : Toolkit.getDefaultToolkit().getScreenSize().width;
        int screenHeight = evaClient.getMainFrame().getExtendedState() == JFrame.MAXIMIZED_BOTH ? evaClient.getMainFrame().getHeight() : Toolkit.getDefaultToolkit().getScreenSize().height;
        // For example, on a 1920x1080 screen the dialog may be at most 1152 wide and 864 high.
        int preferredMaxWidth = (int) (screenWidth * 0.6);
        int preferredMaxHeight = (int) (screenHeight * 0.8);
        int width = tableScrollPane.getWidth();
        int height = tableScrollPane.getHeight();
        // Any overflow of the packed dialog is taken off the scroll pane alone. A dialog 1400 wide
        // against a 1152 cap shrinks the table area by 248, and the table scrolls instead.
        if (getWidth() > preferredMaxWidth) {
        	width -= (getWidth() - preferredMaxWidth);
        }
        if (getHeight() > preferredMaxHeight) {
        	height -= (getHeight() - preferredMaxHeight);
        }
        // Re-packs only when a cap was applied; the scroll pane sizes compared here are the real
        // ones from the first pack().
        if ((width != tableScrollPane.getWidth()) || (height != tableScrollPane.getHeight())) {
        	tableScrollPane.setPreferredSize(new Dimension(width, height));
        	tableScrollPane.getParent().revalidate();
            pack();
        }
        
        // Highlighting the first row fires the selection listener, which enables select. Giving
        // the table focus lets Enter and space work at once.
        if (table.getModel().getRowCount() > 0) {
        	table.setRowSelectionInterval(0, 0);
        	table.requestFocusInWindow();
        }
		
		setLocationRelativeTo(evaClient.getMainFrame());
		setResizable(false);
		setVisible(true);
		
		// Reached only after the dialog is closed, since setVisible(true) blocks on a modal
		// dialog.
		return selectedData;
	}
	
	public void setSelectionColor(Color color) {
		this.selectionColor = color;
	}
	
	private class MySortableTable extends SortableTable {

        public MySortableTable(final MultipleSelectTableModel tableModel_) {
            super(tableModel_);
            // Column 0 holds the checkboxes and cannot be sorted.
            getSortableTableModel().setColumnSortable(0, false);
        }

    }
	
	private class SelectAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply"); //$NON-NLS-1$
        public SelectAction() {
            super();
            putValue( Action.NAME, "Auswahl übernehmen"); //$NON-NLS-1$
            setEnabled(false);
            putValue( Action.ACTION_COMMAND_KEY, "2"); //$NON-NLS-1$
            putValue( Action.MNEMONIC_KEY, KeyEvent.VK_S );
            putValue( Action.SHORT_DESCRIPTION, "Übernimmt die aktuelle Auswahl in der Tabelle");
            putValue( Action.SMALL_ICON, icon );
            putValue( Action.LARGE_ICON_KEY, icon );
        }
        @Override
        public void actionPerformed( ActionEvent event ) {
        	
        	// Walks the rows in view order and maps each to its model row, so the result follows
        	// the table's current sort order.
        	for (int row = 0; row < tableModel.getRowCount(); row++){
        		final int selectedRow = table.convertRowIndexToModel(row);
        		final Object[] columnData = new Object[tableModel.getColumnCount()];
        		if (tableModel.getValueAt(selectedRow, 0).equals(true)){
        			for (int col = 0; col <  tableModel.getColumnCount(); col++){
        				columnData[col] = tableModel.getValueAt(selectedRow, col);
        			}
        			selectedData.add(columnData); 			
        		}
        	}
        	
        	// Example: with a limit of 2 and 5 ticked rows, the message asks the user to untick 3.
        	// The list is then cleared and the dialog stays open, so the next press rebuilds the
        	// list from scratch.
        	if (selectedData.size() > limit){
        		final int difference = selectedData.size() - limit;
        		
        		EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), 
                		null, 
                		1, 
                		"Notfalldatenmanagement", 
                		"Zu viele Einträge ausgewählt", 
                		"<html>Sie haben <b>" + selectedData.size() + "</b> Einträge ausgewählt, "
    					+ "dürfen aber maximal <b>" + (limit == 1 ? "einen</b> Eintrag" : limit + "</b> Einträge") 
    					+ " übernehmen.<br>Bitte wählen Sie mindestens <b>" + (difference == 1 ? "einen</b> Eintrag" : difference + "</b> Einträge") 
    					+ " wieder ab.</html>");             	
        		
        		selectedData.clear();
        		return;
        	}
        	
            setVisible(false);
            dispose();
        }
    }
 
	/**
	 * Closes without touching selectedData, so build() returns an empty list.
	 */
	private class CancelAction extends AbstractAction {
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel"); //$NON-NLS-1$
        public CancelAction() {
            super();
            putValue( Action.NAME, "Abbrechen"); //$NON-NLS-1$
            putValue( Action.ACTION_COMMAND_KEY, "1"); //$NON-NLS-1$
            putValue( Action.MNEMONIC_KEY, KeyEvent.VK_C );
            putValue( Action.SHORT_DESCRIPTION, "Schließt den Auswahldialog");
            putValue( Action.SMALL_ICON, icon );
            putValue( Action.LARGE_ICON_KEY, icon );
        }
        @Override
        public void actionPerformed( ActionEvent event ) {
            setVisible(false);
            dispose();
        }
    }
	
	/**
	 * Column 0 is the only editable column and is edited with a checkbox; every other column is
	 * typed as String.
	 */
	private class MultipleSelectTableModel extends DefaultContextSensitiveTableModel {
		@Override
		public EditorContext getEditorContextAt(int row, int col) {
        	if (col == 0) {
        		return BooleanCheckBoxCellEditor.CONTEXT;
        	}
        	else {
        		return super.getEditorContextAt(row, col);
            }
        }
		
		@Override
		public Class getColumnClass(int columnIndex) {
			if (columnIndex == 0) {
				return Boolean.class;
			}
			else {
				return String.class;
			}
        }
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
        }
	}
	
}
