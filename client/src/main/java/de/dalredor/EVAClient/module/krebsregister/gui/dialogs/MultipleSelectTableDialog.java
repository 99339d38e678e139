/*
 * Shows a modal table in which the user ticks rows with check boxes in column 0, and returns
 * copies of the ticked rows. build sets up the table, its column widths, the buttons and the key
 * bindings, then sizes the dialog to fit the screen. It shows the dialog and blocks until the
 * dialog closes. SelectAction fills the shared selectedData list and closes the dialog only when
 * no more than limit rows are ticked. Cancel, Escape and the window close leave the list empty.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.dialogs;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class MultipleSelectTableDialog extends JDialog {
	private final EVAClientInterface evaClient;
    private JButton yesButton;
    private final int limit;
    /**
     * Filled only by SelectAction with one full copy of each ticked row, and returned by build. It
     * is cleared again when too many rows are ticked.
     */
    private final ArrayList<Object[]> selectedData = new ArrayList<Object[]>();
    private MultipleSelectTableModel tableModel;
    private SortableTable table;
    /**
     * Taken from columnNames in build and used to size the per-column width array.
     */
    private int columnCount = 0;
    /**
     * A null value means the default green is used. The colour is read during build, so it must be
     * set before build is called.
     */
    private Color selectionColor = null; 

    public MultipleSelectTableDialog(EVAClientInterface evaClient, int limit) {
        super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
        this.limit = limit;   
    }

    /**
     * The dialog is modal (see the constructor), so the setVisible call at the end blocks until
     * the dialog is closed. Only after that does build return the collected rows.
     */
    public ArrayList<Object[]> build(String title, String[] columnNames, Object[][] data) {
        this.columnCount = columnNames.length;

        this.setTitle(title);
        List<Image> imageList = evaClient.getIconImages();
		if (imageList != null)
			this.setIconImages(imageList);
         
        this.setLayout(new BorderLayout());
        tableModel = new MultipleSelectTableModel();
        // Column 0 of every data row should hold a Boolean, because the model renders it as a
        // check box and the handlers compare it with true and false.
        tableModel.setDataVector(data, columnNames);
		table = new MySortableTable(tableModel);
        JScrollPane tableScrollPane = new JScrollPane(table);
        add(tableScrollPane, BorderLayout.CENTER);
        table.setRowHeight(table.getRowHeight() *2 );
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (selectionColor != null)
        	table.setSelectionBackground(selectionColor);
        else
            table.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        table.setSelectionForeground(Color.WHITE);
        table.setBackground(Color.WHITE);
        table.getColumnModel().getColumn(0).setHeaderRenderer(new TableHeaderRenderer(table, 0, Color.WHITE));
        
		int[] maxColumnWidth = new int[columnCount];
		for (int i = 0; i < maxColumnWidth.length; i++)
			maxColumnWidth[i] = 0;
		// Measures the widest toString of each column in the dialog font. Every cell is converted,
		// so cells are expected to be non-null.
		for (Object[] row : data) {
			int currentColumnIndex = 0;
			for (Object column : row) {
				int currentStringWidth = getFontMetrics(getFont()).stringWidth(column.toString());
				if (maxColumnWidth[currentColumnIndex] < currentStringWidth)
					maxColumnWidth[currentColumnIndex] = currentStringWidth;
				currentColumnIndex++;
			}
		}
		int accumulatedWidth= 0;
		for (int i = 0; i < maxColumnWidth.length; i++) {
			// Adds the width of four '@' characters as padding, then scales by the client font
			// factor. Example: a widest cell of 120 px with 40 px padding and a factor of 1.25
			// gives a preferred width of 200.
			maxColumnWidth[i] += getFontMetrics(getFont()).stringWidth("@@@@");
			maxColumnWidth[i] = (int)(maxColumnWidth[i] * evaClient.getFontSizeFactor());
			table.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);
			accumulatedWidth += maxColumnWidth[i];
		}
		
		// Only the width is derived from the columns; the height keeps the scroll pane's own
		// preferred height.
		tableScrollPane.setPreferredSize(new Dimension(accumulatedWidth, tableScrollPane.getPreferredSize().height));

        JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        add(buttonsContainer, BorderLayout.SOUTH);
        yesButton = new JButton(new SelectAction());
        buttonsContainer.add(yesButton);
        JButton noButton = new JButton(new CancelAction());
        buttonsContainer.add(noButton);
        
        // The accept button follows the highlighted row, not the check boxes. It is enabled
        // whenever any row is highlighted.
        table.getSelectionModel().addListSelectionListener(e -> {
            if(table.getSelectedRow() > -1)
                yesButton.setEnabled(true);
            else
                yesButton.setEnabled(false);
        });
        
        /* Bind ESC  key to action close dialog. */
        String keyClose = "CLOSE";
        // Escape is bound in both input maps so that it closes the dialog wherever the focus is
        // inside the window.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        getRootPane().getActionMap().put(keyClose, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
            	setVisible(false);
            	dispose();
            }
        });
        /* When pressing enter -> submit dialog */
        getRootPane().setDefaultButton(yesButton);
        
        // Enter clicks the accept button directly and is consumed. Space toggles the check box of
        // the highlighted row, and does nothing when no row is highlighted.
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent event) {
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_ENTER: {
                        yesButton.doClick();
                        event.consume();
                        break;
                    }
                    case KeyEvent.VK_SPACE: {
                        final int selectedRowOfTable = table.getSelectedRow();
                        if (selectedRowOfTable < 0)
                            break;
                        // The view row is converted to the model row because sorting can reorder
                        // the rows the user sees.
                        final int selectedRowOfTableModel = table.convertRowIndexToModel(selectedRowOfTable);
                        if (tableModel.getValueAt(selectedRowOfTableModel, 0).equals(false))
                            tableModel.setValueAt(true, selectedRowOfTableModel, 0);
                        else
                            tableModel.setValueAt(false, selectedRowOfTableModel, 0);

                        event.consume();
                        break;
                    }
                }
            }
        });
        
        // The first pack gives real component sizes, which the size limit below compares against.
        pack();

        /* If dialog is wider or taller than the application, resize the scroll pane */
        final int screenWidth = evaClient.getMainFrame().getExtendedState() == JFrame.MAXIMIZED_BOTH ? evaClient.getMainFrame().getWidth() : Toolkit.getDefaultToolkit().getScreenSize().width;
        final int screenHeight = evaClient.getMainFrame().getExtendedState() == JFrame.MAXIMIZED_BOTH ? evaClient.getMainFrame().getHeight() : Toolkit.getDefaultToolkit().getScreenSize().height;
        final int preferredMaxWidth = (int)(screenWidth*0.6);
        final int preferredMaxHeight = (int)(screenHeight*0.8);
        int w = tableScrollPane.getWidth();
        int h = tableScrollPane.getHeight();
        // Shrinks the scroll pane by the amount the dialog overflows. Example: a dialog 1300 px
        // wide with a 1280 px pane and a 1152 limit gives a pane width of 1132.
        if (this.getWidth() > preferredMaxWidth) {
            w -= this.getWidth() - preferredMaxWidth;
        }
        if (this.getHeight() > preferredMaxHeight) {
            h -= this.getHeight() - preferredMaxHeight;
        }
        if (w != tableScrollPane.getWidth() || h != tableScrollPane.getHeight()) {
            tableScrollPane.setPreferredSize(new Dimension(w,h));
            // The dialog is laid out and packed again so that it takes the reduced pane size.
            tableScrollPane.getParent().revalidate();
            pack();
        }
        
        // Highlighting row 0 fires the listener above and so enables the accept button. With no
        // rows, the button stays disabled.
        if (table.getModel().getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
            table.requestFocusInWindow();
        }
        
        this.setLocationRelativeTo(evaClient.getMainFrame());
        this.setResizable(false);
        this.setVisible(true);
        
        return selectedData;
    }

    public void setSelectionColor(Color c) {
    	this.selectionColor = c;
    }
    
    /**
     * Starts disabled and is enabled by the selection listener in build.
     */
    private class SelectAction extends AbstractAction {
    	private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
    	
        public SelectAction() {
            putValue(NAME, "Auswahl übernehmen");
            setEnabled(false);
            putValue(ACTION_COMMAND_KEY, "2");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Übernimmt die aktuelle Auswahl in der Tabelle");
            putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
        }

		public void actionPerformed(ActionEvent event) {
			// Walks every row and copies all columns of each row whose column 0 value equals true
			// into selectedData.
			for (int row = 0; row < tableModel.getRowCount(); row++) {
				final int selectedRow = table.convertRowIndexToModel(row);
				Object[] columnData = new Object[tableModel.getColumnCount()];
				if (tableModel.getValueAt(selectedRow, 0).equals(true)) {
					for (int col = 0; col < tableModel.getColumnCount(); col++) {
						columnData[col] = tableModel.getValueAt(selectedRow, col);
					}
					selectedData.add(columnData);
				}
			}
			
			// Example: with limit 3 and 5 ticked rows, the message asks the user to untick 2. The
			// list is then cleared and the dialog stays open.
			if (selectedData.size() > limit) {
				final int difference = selectedData.size() - limit;
				EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, JOptionPane.INFORMATION_MESSAGE, "Notfalldatenmanagement", "Zu viele Einträge ausgewählt", "<html>Sie haben <b>" + selectedData.size() +
						"</b> Einträge ausgewählt, dürfen aber maximal <b>" + (limit == 1 ? "einen</b> Eintrag":  limit + "</b> Einträge")+ " übernehmen.<br>" +
						"Bitte wählen Sie mindestens <b>" + (difference == 1 ? "einen</b> Eintrag" : difference + "</b> Einträge") + " wieder ab.</html>");
				/* Flush selection */
				selectedData.clear();
				return;
			}

			// Reached only when the number of ticked rows is within the limit, so build returns
			// them.
			setVisible(false);
			dispose();
		}
    }
    
    private class CancelAction extends AbstractAction {
    	private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

    	public CancelAction() {
            putValue(NAME, "Abbrechen");
            putValue(ACTION_COMMAND_KEY, "1");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Schließt den Auswahldialog");
            putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
        }

        public void actionPerformed(ActionEvent e) {
        	setVisible(false);
        	dispose();
        }
    }
    
    private class MySortableTable extends SortableTable {
		
    	public MySortableTable(MultipleSelectTableModel tableModel) {
			super(tableModel);
			// Column 0 holds the check boxes and is excluded from sorting.
			getSortableTableModel().setColumnSortable(0, false);
		}		
	}
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private class MultipleSelectTableModel extends DefaultContextSensitiveTableModel {

		// Column 0 gets the check-box editor context; the other columns use the default one.
		public EditorContext getEditorContextAt(int row, int col) {
			if (col == 0)
				return BooleanCheckBoxCellEditor.CONTEXT;
			return super.getEditorContextAt(row, col);
		}

		public Class getColumnClass(int columnIndex) {
	        if (columnIndex == 0) {
	            return Boolean.class;
	        }
	        else {
	            return String.class;
	        }
	    }
		
        // Only the check-box column can be edited; the data columns are read-only.
        public  boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }
    }
}
