/*
 * Shows a modal, read-only table with single-row selection and returns the values of the chosen
 * row, or null when the dialog is cancelled or closed. The four-argument build stores an entry to
 * preselect and then delegates to the three-argument build. That build assembles the table, the
 * buttons and the key bindings, highlights the preselected or the first row, and blocks while the
 * dialog is shown. SelectAction copies the model values of the highlighted row into selectedData
 * before the dialog closes.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.dialogs;

import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

@Deprecated
public class TableDialog extends JDialog {
	private final EVAClientInterface evaClient;
    private JButton yesButton;
    /**
     * Stays null unless SelectAction runs, so cancel, Escape and the window close make build
     * return null.
     */
    private Object[] selectedData = null;
    private JTable table;
    private int columnCount = 0;
    private Color selectionColor = null; 
    /**
     * Kept in a field, so a value set by one build call still applies to later calls on the same
     * instance.
     */
    private Object[] preselectedEntry;

    public TableDialog(EVAClientInterface evaClient) {
        super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
    }
	
    /**Preselect an array of Object
     * @param title Title of the dialog
     * @param columnNames Names of all columns
     * @param data	Data to display
     * @param preselectedEntry	Entry to be preselected in the table
     * @return	The objects of the row-array that was selected by user
     */
	public Object[] build(String title, String[] columnNames, Object[][] data, Object[] preselectedEntry) {
        this.preselectedEntry = preselectedEntry;
        return build(title, columnNames, data);
    }
    
    /**
     * The dialog is modal, so the setVisible call at the end blocks until an action closes it.
     * Only then is selectedData returned.
     */
    public Object[] build(String title, String[] columnNames, Object[][] data) {
        this.columnCount = columnNames.length;

        this.setTitle(title);
        List<Image> imageList = evaClient.getIconImages();
		if (imageList != null)
			this.setIconImages(imageList);
         
        this.setLayout(new BorderLayout());
		// The model reports no editable cells, so double-clicking never opens an editor.
		table = new JTable(new TableModel(columnNames, data));
        JScrollPane tableScrollPane = new JScrollPane(table);
        add(tableScrollPane, BorderLayout.CENTER);
        table.setRowHeight(table.getRowHeight() *2 );
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (selectionColor != null)
        	table.setSelectionBackground(selectionColor);
        else
            table.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        table.setSelectionForeground(Color.WHITE);
                
        // Sizes every column to its content before pack computes the dialog size.
        TableUtils.autoResizeAllColumns(table);
        
        JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        add(buttonsContainer, BorderLayout.SOUTH);
        yesButton = new JButton(new SelectAction());
        buttonsContainer.add(yesButton);
        JButton noButton = new JButton(new CancelAction());
        buttonsContainer.add(noButton);
        
        // The accept button is enabled only while a row is highlighted. It starts disabled, and
        // the initial highlight below enables it.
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
        
        /* 
         * A JTable has its own handling of ENTER: It registers a KeyPressed event
         * that consumes the ENTER event before the Dialog handles it by clicking the
         * default button. 
         * Thus, ENTER on the table clicks the default button directly.
         * */
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode()==KeyEvent.VK_ENTER) {
                    yesButton.doClick();
                    event.consume();
                }
            }
        });
        
        pack();

        // Searches data for a row equal element by element to preselectedEntry, and the labelled
        // break skips the fallback to row 0. The table has no sorter, so a data index is also the
        // view index. Example: a match at index 3 highlights view row 3.
        l1:
        if (table.getModel().getRowCount() > 0) {
            if (preselectedEntry != null) {
                for (int i = 0; i < data.length; i++) {
                    if (Arrays.equals(data[i], preselectedEntry)) {
                        table.setRowSelectionInterval(i, i);
                        break l1;
                    }
                }
            }
            // Reached when there is no preselected entry or no row matches it.
            table.setRowSelectionInterval(0, 0);
        }
        
        // Focus goes to the table so that Enter and the arrow keys act on it at once.
        table.requestFocusInWindow();
        this.setLocationRelativeTo(evaClient.getMainFrame());
        this.setResizable(false);
        this.setVisible(true);
        
        return selectedData;
    }

    public void setSelectionColor(Color c) {
    	this.selectionColor = c;
    }
    
    @SuppressWarnings("serial")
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
			// Returns without closing the dialog when no row is highlighted.
			int selectedRow = table.getSelectedRow();
			if (selectedRow < 0)
				return;
			int selectedRowModel = table.convertRowIndexToModel(selectedRow);
			// Copies columnCount values from the model row, converted from the view index, into a
			// new array.
			selectedData = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				selectedData[i] = table.getModel().getValueAt(selectedRowModel, i);
			}
			setVisible(false);
			dispose();
		}
    }
    
    @SuppressWarnings("serial")
	private class CancelAction extends AbstractAction {
    	/**
    	 * The cancel action closes the dialog without setting selectedData, so build returns null.
    	 */
    	private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

    	public CancelAction() {
            putValue(NAME, "Abbrechen");
            putValue(ACTION_COMMAND_KEY, "1");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Schließt den Auswahldialog");
            putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
        }

        public void actionPerformed(ActionEvent e) {
        	setVisible(false);
        	dispose();
        }
    }
    
	@SuppressWarnings("serial")
	private class TableModel extends DefaultTableModel {
		
		public TableModel(String[] columnNames, Object[][] data) {
			super(data, columnNames);
		}

		@Override 
		public boolean isCellEditable(int row, int column) {
			// Every cell is read-only, so the table is used only for selection.
			return false;
		}
	}
}
