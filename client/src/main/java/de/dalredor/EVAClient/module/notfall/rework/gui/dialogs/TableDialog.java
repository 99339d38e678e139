/*
 * A modal single-selection table picker owned by the main frame. build fills a read-only table
 * from the given rows, wires the buttons, Escape and Enter, and preselects a row. It then calls
 * setVisible, which blocks until an action disposes the dialog. Afterwards it returns
 * selectedData: a copy of the chosen row's cells, or null if the dialog was cancelled, escaped or
 * closed. The four-argument overload only stores the entry to preselect before delegating.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs;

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
import javax.swing.Action;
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

/**
 * Universeller Tabellendialog. Liefert die Daten der ausgewählten Zeile zurück.
 */

public class TableDialog extends JDialog {

    private final EVAClientInterface evaClient;

    /**
     * Stays null unless SelectAction runs, so null is the "nothing chosen" result of build.
     */
    private Object[] selectedData = null;
    /**
     * Taken from the number of column names; it sets the length of the array copied out of the
     * selected row.
     */
    private int columnCount = 0;
    private JTable table;

    /**
     * Set only by the four-argument build and matched element by element against the data rows.
     */
    private Object[] preselectedEntry;

    private JButton yesButton;
    /**
     * null means the default green selection background is used.
     */
    private Color selectionColor = null;

    public TableDialog(EVAClientInterface evaClient) {
        // Modal with the main frame as owner, so setVisible(true) at the end of build blocks until
        // the dialog is disposed.
        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
    }

    public Object[] build(String title, String[] columnNames, Object[][] data, Object[] preselectedEntry) {
        this.preselectedEntry = preselectedEntry;
        return build(title, columnNames, data);
    }

    public Object[] build(String title, String[] columnNames, Object[][] data) {
        columnCount = columnNames.length;
        setTitle(title);
        List<Image> imageList = evaClient.getIconImages();

        if (imageList != null) {
            setIconImages(imageList);
        }

        setLayout(new BorderLayout());
        table = new JTable(new TableModel(columnNames, data));
        JScrollPane tableScrollPane = new JScrollPane(table);
        add(tableScrollPane, BorderLayout.CENTER);
        // Doubles the look-and-feel's default row height; for example, 16 px becomes 32 px.
        table.setRowHeight(table.getRowHeight() * 2);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (selectionColor != null) {
            table.setSelectionBackground(selectionColor);
        } else {
            table.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        }
        table.setSelectionForeground(Color.WHITE);
        // Runs after the model is set so the column widths fit the actual cell contents.
        TableUtils.autoResizeAllColumns(table);

        JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        add(buttonsContainer, BorderLayout.SOUTH);
        yesButton = new JButton(new SelectAction());
        buttonsContainer.add(yesButton);
        JButton noButton = new JButton(new CancelAction());
        buttonsContainer.add(noButton);

        // Keeps the select button in step with the selection; SelectAction starts disabled, so an
        // empty table leaves it disabled.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (table.getSelectedRow() > -1) {
                yesButton.setEnabled(true);
            } else {
                yesButton.setEnabled(false);
            }
        });

        final String keyClose = "CLOSE";
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        // Escape is bound both while the window is focused and while the root pane itself has
        // focus, so it closes the dialog either way without setting selectedData.
        this.rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keyClose);
        this.getRootPane().getActionMap().put(keyClose, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        // Enter in components that don't consume it triggers the select button.
        this.getRootPane().setDefaultButton(yesButton);

        // The table handles Enter itself, so this listener clicks the select button and consumes
        // the event so the table's own Enter handling does not also run.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER){
                    yesButton.doClick();
                    event.consume();
                }
            }
        });

        // The dialog is packed before the selection is set, so packing does not depend on which
        // row is selected.
        this.pack();

        // Example: rows [A,1] and [B,2] with preselectedEntry [B,2] select row 1; with no match,
        // or with no entry, row 0 is selected. An empty table gets no selection.
        if (table.getModel().getRowCount() > 0) {
            // select the preselected entry if present, otherwise the first row
            boolean preselected = false;
            if (preselectedEntry != null) {
                for (int i = 0; i < data.length; i++) {
                    // Arrays.equals compares the arrays' length and each element with equals, so
                    // the entry must match every cell of a row.
                    if (Arrays.equals(data[i], preselectedEntry)) {
                        table.setRowSelectionInterval(i, i);
                        preselected = true;
                        // Ends the loop after the first match, so among duplicate rows the first
                        // one wins.
                        i = data.length;
                    }
                }
            }
            if (!preselected) {
                table.setRowSelectionInterval(0, 0);
            }
        }

        // Gives focus to the table so arrow keys and Enter act on it as soon as the dialog shows.
        table.requestFocusInWindow();
        setLocationRelativeTo(evaClient.getMainFrame());
        setResizable(false);
        setVisible(true);
        // Reached only after the dialog is disposed, because setVisible blocked.
        return selectedData;
    }

    public void setSelectionColor(Color color) {
        this.selectionColor = color;
    }

    private class CancelAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            putValue(NAME, "Abbrechen");
            putValue(ACTION_COMMAND_KEY, Integer.toString(1));
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Schließt den Auswahldialog");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            setVisible(false);
            dispose();
        }
    }

    private class SelectAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SelectAction() {
            putValue(NAME, "Auswahl übernehmen");
            setEnabled(false);

            putValue(ACTION_COMMAND_KEY, Integer.toString(2));
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Übernimmt die aktuelle Auswahl in der Tabelle");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            int selectedRow = table.getSelectedRow();
            // With no selection the dialog stays open and selectedData is left unchanged.
            if (selectedRow < 0) {
                return;
            }

            // Maps the view row to the model row, so the copy reads the right data even if the
            // view order differs from the model.
            int selectedRowModel = table.convertRowIndexToModel(selectedRow);

            // get row data to identifikator object
            selectedData = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                selectedData[i] = table.getModel().getValueAt(selectedRowModel, i);
            }

            setVisible(false);
            dispose();
        }
    }

    private class TableModel extends DefaultTableModel {

        public TableModel(String[] columnNames, Object[][] data) {
            super(data, columnNames);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell is read-only, so clicks select rows instead of starting an edit.
            return false;
        }
    }
}
