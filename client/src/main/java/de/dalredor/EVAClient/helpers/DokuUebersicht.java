/*
 * Shows a dialog listing each version folder found under the HANDBUCH directory, with the
 * Release-Notes, Einspielanleitung and Zwischenupdate PDFs it contains and a drop-down of any
 * additional-info PDFs. init scans the directory once, sorts the versions newest first and builds
 * one combo box per version that has such files. The table model, the cell editor and the combo
 * renderer all share that sorted list and the combo-box map, so a row index, its version and its
 * combo box stay aligned. Clicking or pressing space on a PDF cell goes through click, which asks
 * the model for the file and passes it to EVAClientHelper.showFile, while choosing a combo entry
 * opens that file directly.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class DokuUebersicht extends JDialog {

    /**
     * Builds and shows the dialog in one step. init must run before setLocationRelativeTo, because
     * its pack call fixes the size used for centring. On Windows the dialog is modal, so
     * setVisible(true) blocks this constructor until the dialog is closed; on other systems it
     * returns at once.
     */
    public DokuUebersicht(Component parent, Logger logger, String pathToEvaext) {
        this.pathToHandbuch = pathToEvaext + "/PROG/HANDBUCH";
        this.logger = logger;
        init();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Shared by the renderer and the model; its height plus 5 also sets the row height.
     */
    private static final ImageIcon iconMissing = Icons.getImageIcon("22", "actions", "dialog-cancel");
    private static final ImageIcon iconPDF = Icons.getImageIcon("22", "mimetypes", "application-pdf");
    private JXTable table;
    private final String pathToHandbuch;
    private final Logger logger;
    private DokuTableModel tableModel;
    private JScrollPane tableScrollPane;
    /**
     * Keyed by version number. Only versions with at least one additional-info file get an entry,
     * so a lookup can return null.
     */
    private HashMap<Integer, JComboBox> additionalInfoComboBoxes;
    /**
     * Holds the display text for each additional-info file, which is the file name without its
     * 'V<version>_Zusatzinfo_' prefix, e.g. V12_Zusatzinfo_Patch.pdf is shown as Patch.pdf.
     */
    private HashMap<File, String> additionalInfoComboBoxesText;
    /**
     * Versions newest first; table row i shows sortierteVersionen.get(i).
     */
    private ArrayList<Integer> sortierteVersionen;

    private void init() {
        File handbuch = new File(pathToHandbuch);
        LinkedList<Integer> versionen = new LinkedList<>();
        // A missing or non-directory HANDBUCH folder leaves the list empty, so the table shows no
        // rows.
        if (handbuch.exists() && handbuch.isDirectory()) {
            File[] fileList = handbuch.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    if (f.isDirectory()) {
                        String fileName = f.getName();
                        if (fileName.startsWith("V")) {
                            try {
                                // Only directories named 'V' followed by an integer count, e.g.
                                // V12 gives 12; a name like 'Vorlagen' fails to parse and is
                                // skipped.
                                int version = Integer.parseInt(fileName.substring(1));
                                versionen.add(version);
                            } catch (NumberFormatException ignore) {
                                // kein Versionsverzeichnis, wird uebersprungen
                            }

                        }
                    }
                }
            }
        }

        // Descending order puts the newest version in the first row.
        Collections.sort(versionen, Collections.reverseOrder());

        additionalInfoComboBoxes = new HashMap<>();
        additionalInfoComboBoxesText = new HashMap<>();

        sortierteVersionen = new ArrayList<>(versionen);

        for (Integer version : sortierteVersionen) {
            // Lists the plain files in that version's folder whose names start with
            // 'V<version>_Zusatzinfo_'.
            File[] fileList = new File(pathToHandbuch + "/V" + version).
                    listFiles(new AdditionalInfoFileFilter(version));
            // A version without such files gets no combo box, and the model then shows the missing
            // icon in its cell.
            if (fileList != null && fileList.length >= 1) {
                JComboBox additionalInfoComboBox = new JComboBox();
                for (File file : fileList) {
                    additionalInfoComboBox.addItem(file);
                    additionalInfoComboBoxesText.put(file,
                            file.getName().replaceFirst("V" + version + "_Zusatzinfo_", ""));
                } //for
                additionalInfoComboBox.setRenderer(new ComboBoxRenderer());
                // Fires when the user picks an entry; the chosen file is opened only if it still
                // exists, and no title is passed to showFile.
                additionalInfoComboBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JComboBox cb = (JComboBox) e.getSource();
                        Object obj = cb.getSelectedItem();
                        if (obj != null) {
                            File pdfFile = (File) obj;
                            if (pdfFile.exists()) {
                                EVAClientHelper.showFile(pdfFile.getAbsolutePath(), null, logger);
                            }
                        }
                    }
                });
                additionalInfoComboBoxes.put(version, additionalInfoComboBox);
            } //if
        } //for

        setTitle("EVA - Übersicht der Versions-Dokumente");
        getContentPane().setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        // A JPanel's default layout is a FlowLayout, so this cast holds; trailing alignment puts
        // the close button at the right in left-to-right locales.
        FlowLayout flowLayout = (FlowLayout) panel.getLayout();
        flowLayout.setAlignment(FlowLayout.TRAILING);
        getContentPane().add(panel, BorderLayout.SOUTH);

        JButton btnSchliessen = new JButton("Schließen");
        btnSchliessen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        btnSchliessen.setMnemonic(KeyEvent.VK_C);
        panel.add(btnSchliessen);

        table = new JXTable();
        // Sorting stays off because the cell editor maps the view row straight into
        // sortierteVersionen; with sorted rows it would pick another version's combo box.
        table.setSortable(false);
        tableScrollPane = new JScrollPane(table);
        Misc.patchFocusTraversalKeys(table);
        getContentPane().add(tableScrollPane, BorderLayout.CENTER);

        setIconImage(Icons.getImageIcon("16", "actions", "document-open-recent").getImage());
        // Modal only when the OS name contains WINDOWS.
        setModal(System.getProperty("os.name").toUpperCase().contains("WINDOWS"));
        setMinimumSize(new Dimension(400, 200));


        tableModel = new DokuTableModel(pathToHandbuch, sortierteVersionen, additionalInfoComboBoxes);
        table.setModel(tableModel);
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
        // Column 4 holds the additional-info combo boxes. The renderer draws a hint or a missing
        // icon, and the editor swaps in the real combo box when the cell is edited.
        table.getColumnModel().getColumn(4).setCellEditor(new ComboBoxTableCellEditor());
        table.getColumnModel().getColumn(4).setCellRenderer(new TableRenderer());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        // The mouse and key listeners below find the target cell through getSelectedRow and
        // getSelectedColumn.
        table.setRowSelectionAllowed(false);
        table.addMouseListener(new TableMouseListener());
        table.addKeyListener(new TableKeyListener());
        table.setRowHeight(iconMissing.getIconHeight() + 5);
        table.setHighlighters(HighlighterFactory.createAlternateStriping());
        table.packAll();

        // Caps the viewport's preferred height at 200 pixels, so a long version list scrolls
        // instead of making the dialog taller; the width comes from packAll.
        tableScrollPane.setPreferredSize(
                new Dimension(tableScrollPane.getPreferredSize().width,
                        Math.min(200, tableScrollPane.getPreferredSize().height)));

        Action exitAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        };
        // Escape closes the dialog whenever it has focus, the same as the Schließen button.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", exitAction);
        pack();
    }

    /**
     * Shows each additional-info file by its shortened name from additionalInfoComboBoxesText
     * instead of File.toString.
     */
    private class ComboBoxRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null && value instanceof File) {
                File file = (File) value;
                setText(additionalInfoComboBoxesText.get(file));
            } //if
            return this;
        }
    }

    /**
     * Renders column 4. A combo box value means at least one additional-info file exists, while
     * any other value (the JLabel from the model) shows only the missing icon with no text.
     */
    private class TableRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof JComboBox) {
                setText("Hier für eine Auswahl der Dokumente klicken");
                setIcon(iconPDF);
            } else {
                setText("");
                setIcon(iconMissing);
            } //if
            return this;
        }
    }

    /**
     * Hands the table the shared combo box of that version as the editor component, so the
     * selection and its action listener live in that combo box.
     */
    private class ComboBoxTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        private JComboBox comboBox;

        @Override
        public Object getCellEditorValue() {
            if (comboBox != null) {
                return comboBox.getSelectedItem();
            } else {
                return null;
            }
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // row is a view index and equals the model index only because sorting is off;
            // getCellEditorValue then returns the selected File.
            Integer version = sortierteVersionen.get(row);
            if (version != null) {
                comboBox = additionalInfoComboBoxes.get(version);
            } else {
                comboBox = null;
            } //if
            return comboBox;
        }
    }

    /**
     * Accepts existing non-directory files whose name starts with the prefix built in the
     * constructor; the field holds that whole prefix, not the bare number.
     */
    private class AdditionalInfoFileFilter implements FileFilter {

        private final String version;

        public AdditionalInfoFileFilter(int version) {
            this.version = "V" + version + "_Zusatzinfo_";
        }

        public boolean accept(File file) {
            if (file == null) {
                return false;
            }
            if (!file.exists()) {
                return false;
            }
            if (file.isDirectory()) {
                return false;
            }
            if (file.getName().startsWith(version)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Any click opens the PDF behind the currently selected cell; nothing happens while no row is
     * selected.
     */
    private class TableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            int selCol = table.getSelectedColumn();
            int modelCol = table.convertColumnIndexToModel(selCol);
            int selRow = table.getSelectedRow();
            if (selRow < 0) {
                return;
            }
            int modelRow = table.convertRowIndexToModel(selRow);

            click(modelRow, modelCol);
        } //mouseClicked
    }

    private class TableKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Space opens the PDF of the selected cell in the same way as a mouse click.
            if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                int selCol = table.getSelectedColumn();
                int modelCol = table.convertColumnIndexToModel(selCol);
                int selRow =  table.getSelectedRow();
                if (selRow < 0) {
                    return;
                }
                int modelRow = table.convertRowIndexToModel(selRow);

                click(modelRow, modelCol);
            }
        }
    }

    /**
     * Opens a file only when the model finds one, because columns 0 and 4 and missing PDFs give
     * null. Example: the row for version 12 in column 1 opens HANDBUCH/V12/V12_Release.pdf with
     * the title 'Release-Notes V12'.
     */
    private void click(int rowIndex, int columnIndex) {
        File pdfFile = tableModel.getPDF(rowIndex, columnIndex);
        if (pdfFile != null) {
            EVAClientHelper.showFile(pdfFile.getAbsolutePath(), tableModel.getColumnName(columnIndex) + " V" + tableModel.getVersion(rowIndex), logger);
        }
    }

    /**
     * Static, so it holds no reference to the dialog; it reads the same version list and combo-box
     * map objects that init built.
     */
    private static class DokuTableModel extends AbstractTableModel {

        private final List<Integer> versionen;
        private final HashMap<Integer, JComboBox> additionalInfoComboBoxes;
        private final String pathToHandbuch;

        public DokuTableModel(String pathToHandbuch,
                List<Integer> versionen, HashMap<Integer, JComboBox> additionalInfoComboBoxes) {
            this.pathToHandbuch = pathToHandbuch;
            this.versionen = versionen;
            this.additionalInfoComboBoxes = additionalInfoComboBoxes;
        }

        /**
         * Only column 4 is editable, so only the combo-box cells enter edit mode.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex == 4) {
                return true;
            } else {
                return false;
            } //if
        }

        @Override
        public int getRowCount() {
            return versionen.size();
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        private Integer getVersion(int rowIndex) {
            return versionen.get(rowIndex);
        }

        /**
         * Builds a fixed file name for the column and checks the disk on every call. getValueAt
         * calls it for each icon cell it serves, so the icons reflect the folder contents at
         * render time.
         */
        private File getPDF(int rowIndex, int columnIndex) {
            Integer version = getVersion(rowIndex);
            switch (columnIndex) {
                case 0:
                { // version
                    return null;
                }
                case 1:
                { // Release-Notes
                    File pdfFile = new File(pathToHandbuch + "/V" + version + "/V" + version + "_Release.pdf");
                    if (pdfFile.exists()) {
                        return pdfFile;
                    } else {
                        return null;
                    } //if
                }
                case 2:
                { // CN
                    File pdfFile = new File(pathToHandbuch + "/V" + version + "/V" + version + "_Einsp.pdf");
                    if (pdfFile.exists()) {
                        return pdfFile;
                    } else {
                        return null;
                    } //if
                }
                case 3:
                { // ZN
                    File pdfFile = new File(pathToHandbuch + "/V" + version + "/V" + version + "_Zwischenupdate.pdf");
                    if (pdfFile.exists()) {
                        return pdfFile;
                    } else {
                        return null;
                    } //if
                }
                case 4:
                    return null;
                default:
                    return null;
            } //switch
        }

        /**
         * Column 0 gives 'V' plus the number, e.g. 'V12'. Columns 1 to 3 give the PDF icon or the
         * missing icon. Column 4 gives the shared combo box, or a new JLabel with the missing
         * icon, and TableRenderer tells these apart by type.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final Integer version = versionen.get(rowIndex);
            switch (columnIndex) {
                case 0:
                { // version
                    return "V" + version;
                }
                case 1:
                case 2:
                case 3:
                { // Release-Notes (1), CN (2), ZN (3)
                    if (getPDF(rowIndex, columnIndex) != null) {
                        return iconPDF;
                    } else {
                        return iconMissing;
                    } //if
                }
                case 4:
                { // Zusatzinfos
                    if (additionalInfoComboBoxes.get(version) != null) {
                        return additionalInfoComboBoxes.get(version);
                    } else {
                        return new JLabel(iconMissing);
                    }
                }
                default:
                    return "Unbekannt";
            } //switch
        }

        @Override
        @SuppressWarnings("PMD.ShortMethodName")
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                { // version
                    return "Version";
                }
                case 1:
                { // Release-Notes
                    return "Release-Notes";
                }
                case 2:
                { // CN
                    return "Einspielanleitung";
                }
                case 3:
                { // ZN
                    return "Zwischenupdate";
                }
                case 4:
                { // Zusatzinfos
                    return "Zusatzinformationen";
                }
                default:
                    return "Unbekannt";
            } //switch
        }

        /**
         * ImageIcon for columns 1 to 3 lets the table's default icon renderer draw the model's
         * icons; column 4 uses the renderer set in init.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                { // version
                    return String.class;
                }
                case 1:
                case 2:
                case 3:
                { // Release-Notes (1), CN (2), ZN (3)
                    return ImageIcon.class;
                }
                case 4:
                { // Zusatzinfos
                    return JComponent.class;
                }
                default:
                    return String.class;
            } //switch
        }
    }
}
