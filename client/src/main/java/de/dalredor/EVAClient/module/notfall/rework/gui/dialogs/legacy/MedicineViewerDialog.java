/*
 * Lets the user pick one medication of the current patient and returns its fields to the caller.
 * The constructor builds a read-only table, sends a command with the patient ID through the
 * connector, and splits the raw answer into entries at control bytes. It then reorders each
 * entry's fields, keeps only the newest entry per PZN, sizes the columns and shows itself modally.
 * As a result, the constructor returns only after the dialog has closed, and the caller then reads
 * getSelected. Clicking a row or pressing Space on it stores that row's seven model values and
 * disposes the dialog; Escape disposes it without storing anything.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy;

import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAClient.module.statistik.util.DateStringComparator;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.Layouting;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

/** Dialog for selecting medicines of the current patient for import
 */
public class MedicineViewerDialog extends JDialog implements Layouting {
    // Class Variables
    private final Logger evaLogger;
    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final String uci;
    private final JComponent parent;
    /**
     * Stays null until a row is chosen by mouse click or Space.
     */
    private ArrayList<String> result;

    /**
     * Maps each PZN to the newest date seen for it; it is rebuilt on each load and drives the
     * de-duplication in loadMedicinesOfPatient.
     */
    private Map<String, String> pznDateMap;

    // Gui components
    private JTable tbMedicines;
    private JScrollPane spMedicines;

    /**
     * Spawns a dialog to select medicines for import.
     * @param parent JComponent: Container that want to receive the data.
     * @param evaClient Reference to EVAClientInterface.
     */
    public MedicineViewerDialog(JComponent parent, EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        evaLogger = evaClient.getLogger();
        evaConnector = evaClient.getEVAConnector();
        uci = evaClient.getUCI();
        this.parent = parent;

        initComponents();
        // Must follow initComponents because it fills the table created there. It ends with
        // setVisible(true) on this modal dialog, so the constructor blocks until the dialog
        // closes.
        loadMedicinesOfPatient();
    }

    /** Converts a date string from format dd.mm.yyyy to format yyyy-mm-dd
     * @param input String: Format dd.mm.yyyy
     * @return String: Format yyyy-mm-dd, empty if the input is not a three-part date */
    private String toParseable(String input) {
        // The dot is escaped because split takes a regex; "dd.mm.yyyy" gives three parts, which
        // are emitted in reverse order joined by '-'.
        String[] parsedInput = input.split("\\.");
        if (parsedInput.length == 3)
            // return format : yyyy-mm-dd
            return String.format("%s-%s-%s", parsedInput[2], parsedInput[1], parsedInput[0]);
        return "";
    }

    private void initComponents() {
        setModal(true);
        // APPLICATION_MODAL blocks input to all other windows of the application while the dialog
        // is open.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setIconImage(Icons.getImageIcon("16", "medical", "Capsules").getImage());
        setTitle("Medikamentenübernahme für " + evaClient.getPatientName());
        setLayout(new BorderLayout());
        tbMedicines = new JXTable();
        // Seven model columns; the unnamed fifth column is later removed from the view but keeps
        // its values in the model.
        tbMedicines.setModel(new DefaultTableModel( new Object[][] { },
                new String[] { "Datum", "Name", "PZN", "Dosierung", "", "Dosiereinheit", "Darreichungsform" }
        ) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        tbMedicines.setRowHeight(tbMedicines.getRowHeight() * 2);
        tbMedicines.setAutoResizeMode(256);
        tbMedicines.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Renderer for the date column: it paints selected cells green and reformats LocalDate
        // values as dd.MM.yyyy, while String values are shown unchanged.
        tbMedicines.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            DateTimeFormatter GermanDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {

                JLabel label = (JLabel) super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
                if (isSelected)
                    label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
                if (value instanceof LocalDate) {
                    value = GermanDateFormatter.format(LocalDate.parse(String.valueOf(value)));
                    label.setText((String) value);
                }
                return label;
            }
        });

        tbMedicines.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tbMedicines.setSelectionForeground(Color.WHITE);

        tbMedicines.setAutoCreateRowSorter(true);
        // The custom sorter replaces the automatically created one so that column 0 is compared
        // using the dd.MM.yyyy pattern instead of as plain text. setSortsOnUpdates keeps the order
        // correct when rows are added.
        TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(tbMedicines.getModel());
        rowSorter.setComparator(0, new DateStringComparator("dd.MM.yyyy"));
        rowSorter.setSortsOnUpdates(true);
        tbMedicines.setRowSorter(rowSorter);

        // Removing the border keeps every cell flat, including the focused one.
        tbMedicines.setDefaultRenderer(Object.class, new DefaultTableRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected,
                    boolean cellHasFocus, int row, int column) {

                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
                        cellHasFocus, row, column);
                label.setBorder(null);

                return label;
            }
        });

        tbMedicines.addMouseListener(new MouseAdapter() {
            final DefaultTableModel tableModelMedication = (DefaultTableModel) tbMedicines.getModel();

            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (tbMedicines.rowAtPoint(mouseEvent.getPoint()) >= 0) {
                    // The hit row is a view index in a sorted table, so it must be converted
                    // before reading the model.
                    int selectedIndex = tbMedicines.convertRowIndexToModel(tbMedicines.rowAtPoint(mouseEvent.getPoint()));
                    ArrayList<String> retVal = new ArrayList<>();
                    // Reads all model columns, including the hidden one at index 4. The cast holds
                    // because every value that loadMedicinesOfPatient adds is a String, and the
                    // "00.00.0000" placeholder date is turned back into "".
                    for (int column = 0; column < tableModelMedication.getColumnCount(); column++) {
                        String value = (String)tableModelMedication.getValueAt(selectedIndex, column);
                        if (value.equals("00.00.0000"))
                            retVal.add("");
                        else
                            retVal.add((String)tableModelMedication.getValueAt(selectedIndex, column));
                    }
                    result = retVal;
                    dispose();
                }
            }

        });

        // Selecting the row under the pointer gives a hover highlight, so the row that a click
        // will take is already marked.
        tbMedicines.addMouseMotionListener( new MouseAdapter() {

            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                if (tbMedicines.getRowCount() > 0) {
                    int selectedIndex = tbMedicines.rowAtPoint(mouseEvent.getPoint());
                    if (selectedIndex >= 0) {
                        tbMedicines.clearSelection();
                        tbMedicines.setRowSelectionInterval(selectedIndex, selectedIndex);
                    }
                }
            }
        });

        // Space takes the selected row exactly like a mouse click, using the same model conversion
        // and placeholder handling.
        tbMedicines.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                int selectedIndex = tbMedicines.getSelectedRow();
                if (selectedIndex < 0)
                    return;
                selectedIndex = tbMedicines.convertRowIndexToModel(selectedIndex);
                if (selectedIndex < 0)
                    return;
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.VK_SPACE -> {
                        DefaultTableModel tableModelMedication = (DefaultTableModel) tbMedicines.getModel();
                        if (selectedIndex < 0)
                            break;
                        ArrayList<String> retVal = new ArrayList<>();
                        for (int column = 0; column < tableModelMedication.getColumnCount(); column++) {
                            String value = (String) tableModelMedication.getValueAt(selectedIndex, column);
                            if (value.equals("00.00.0000"))
                                retVal.add("");
                            else
                                retVal.add((String) tableModelMedication.getValueAt(selectedIndex, column));
                        }
                        result = retVal;
                        dispose();
                    }
                }
            }
        });

        // Close the window when the Escape is pressed
        JRootPane root = this.getRootPane();
        // The root-pane binding with WHEN_IN_FOCUSED_WINDOW fires whichever child has focus. It
        // disposes without setting result, so getSelected returns null.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Passes focus on to the table so that Space works as soon as the dialog is focused.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent focusEvent) {
                setFocus();
            }
        });

        spMedicines = new JScrollPane(tbMedicines);
        spMedicines.setFocusable(false);
        add(spMedicines, BorderLayout.CENTER);

        pack();
    }

    private void setFocus() {
        tbMedicines.requestFocus();
    }

    private String getMedicine() {
        String command = String.format("W $$getMedicationsOfPatient^NFDM(%d)", evaClient.getPatientID());
        try {
            String answer = evaConnector.executeCommand(uci, command);
            // An empty answer and a remote or command failure both give "", which makes
            // parseMedicineEntries return no entries and leaves the table empty.
            if (answer.length() > 0)
                return answer;
        } catch (RemoteException | MumpsExecuteException ex) {
            TILog.getInstance().writeToLog("SEVERE", "Bei der Verarbeitung einer Datenbankabfrage ist ein " +
                "unvorhergehener Fehler aufgetreten", ex.getMessage(), false);
        }
        return "";
    }

    /** Getter for the selected entry in the dialog
     * @return ArrayList<String>: Datum, Name, PZN, Dosierung, hidden column, Dosiereinheit, Darreichungsform; null if nothing was selected */
    public ArrayList<String> getSelected() {
        return result;
    }

    /**
     * Splits the answer into entries: byte 0x1E ends a field and byte 0x04 ends an entry. For
     * example, the bytes A,0x1E,B,0x1E,0x04 give [[A, B]], and bytes after the last 0x04 are
     * dropped.
     */
    private ArrayList<ArrayList<String>> parseMedicineEntries() {
        ArrayList<ArrayList<String>> parsedEntries = new ArrayList<>();
        // ISO-8859-1 maps each char to one byte and back, so the separators appear as single bytes
        // and other bytes decode to their original characters.
        byte[] baMedicines = getMedicine().getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder medicineToken = new StringBuilder();
        ArrayList<String> token = new ArrayList<>();
        for (Byte part: baMedicines) {
            if (null != part) {
                switch (part) {
                    // 0x1E
                    case 30 -> {
                        token.add(medicineToken.toString());
                        medicineToken = new StringBuilder();
                    }
                    // 0x04
                    case 4 -> {
                        // A copy is stored, and the next entry starts with a fresh list.
                        parsedEntries.add((ArrayList<String>)token.clone());
                        token = new ArrayList<>();
                    }
                    default -> {
                        medicineToken.append(new String(new byte[] { part }, StandardCharsets.ISO_8859_1));
                    }
                }
            }
        }
        return parsedEntries;
    }

    /**
     * Input order is name, PZN, date, dosage, hidden field, unit, form; output order starts with
     * the date. For example, [Ibu, 123, "", "", x] becomes [00.00.0000, Ibu, 123, " - - - ", x,
     * "", ""]. Fewer than five fields throws IndexOutOfBoundsException.
     */
    private ArrayList<String> reorderEntries(ArrayList<String> data) {
        ArrayList<String> reordered = new ArrayList<>();
        String date = data.get(2).trim();
        if (date.isEmpty())
            date = "00.00.0000";
        reordered.add(date);
        reordered.add(data.get(0));
        reordered.add(data.get(1));
        reordered.add((data.get(3).length() == 0) ? " - - - ": data.get(3));
        reordered.add(data.get(4));
        reordered.add(data.size() > 5 ? data.get(5) : "");
        reordered.add(data.size() > 6 ? data.get(6) : "");
        return reordered;
    }

    private void loadMedicinesOfPatient() {
        ArrayList<ArrayList<String>> data = parseMedicineEntries();
        DefaultTableModel tableModelMedical = (DefaultTableModel) tbMedicines.getModel();

        pznDateMap = new HashMap<>();

        HashMap<String, Object[]> finalMap = new HashMap<>();

        for (ArrayList<String> medicalEntry: data) {
            ArrayList<String> reorderedEntry = reorderEntries(medicalEntry);

            Object[] reorderedEntryArray = reorderedEntry.toArray();

            String date = reorderedEntryArray[0].toString();
            String pzn = reorderedEntryArray[2].toString();

            // The first entry for a PZN is stored. A later entry replaces it only when its date
            // compares strictly greater, so on equal dates the first entry is kept.
            if (!pznDateMap.containsKey(pzn)) {
                pznDateMap.put(pzn, date);
                finalMap.put(pzn, reorderedEntryArray);
            } else {
                String dateInMap = pznDateMap.get(pzn);

                DateStringComparator comparator = new DateStringComparator("dd.MM.yyyy");

                if (comparator.compare(date, dateInMap) > 0) {
                    pznDateMap.put(pzn, date);
                    finalMap.put(pzn, reorderedEntryArray);
                }
            }
        }

        // HashMap order is unspecified, so rows arrive unordered; the sort toggled below puts them
        // in order.
        for (String pzn: finalMap.keySet()) {
            tableModelMedical.addRow(finalMap.get(pzn));
        }

        // removeColumn only hides the column in the view, and the model still holds index 4, which
        // the selection handlers return.
        tbMedicines.removeColumn(tbMedicines.getColumn(""));

        /*
         * Calc the width of the required columns
         */
        int maxColumnWidth[] = new int[tbMedicines.getColumnCount()];
        // Six headings match the six visible columns left after the unnamed column is removed.
        String[] headings = new String[] { "Datum", "Name", "PZN", "Dosierung", "Dosiereinheit", "Darreichungsform" };

        // Calculate initial part of the width of the columns
        for (int i = 0; i < maxColumnWidth.length; i++) {
            maxColumnWidth[i] = getFontMetrics(getFont()).stringWidth(headings[i]);
        }

        // Calculate content width of each item
        for (int row = 0; row < tableModelMedical.getRowCount(); row++) {
            for (int column = 0; column < tbMedicines.getColumnCount(); column++) {
                // The loop uses view indices; model and view row counts match because no filter is
                // set.
                int currentStringWidth = getFontMetrics(getFont()).stringWidth(tbMedicines.getValueAt(row, column).toString());
                if (maxColumnWidth[column] < currentStringWidth)
                    maxColumnWidth[column] = currentStringWidth;
            }
        }

        // Resize content width of each item by a factor (scaling factor of UI)
        int accumulatedWidth = 0;
        for (int i = 0; i < maxColumnWidth.length; i++) {
            // Each width gets the width of "@@@@" as padding and is then scaled. For example, a
            // 120 px widest text with 40 px padding and factor 1.25 gives (120+40)*1.25 = 200.
            maxColumnWidth[i] += getFontMetrics(getFont()).stringWidth("@@@@");
            maxColumnWidth[i] = (int)(maxColumnWidth[i] * evaClient.getFontSizeFactor());
            tbMedicines.getColumnModel().getColumn(i).setPreferredWidth(maxColumnWidth[i]);
            accumulatedWidth += maxColumnWidth[i];
        }

        // The dialog is made as wide as the sum of the scaled column widths, while its height is
        // kept.
        setPreferredSize( new Dimension(accumulatedWidth, getPreferredSize().height));

        // Init select sorting
        tbMedicines.getRowSorter().toggleSortOrder(0);
        // On a fresh sorter the first toggle sorts ascending and the second descending, so the
        // newest dates appear first.
        tbMedicines.getRowSorter().toggleSortOrder(0);

        // Init searchable
        TableSearchable tableSearchable = new TableSearchable(tbMedicines);
        // Type-to-search covers the view columns Datum, Name, PZN and Dosierung.
        tableSearchable.setSearchColumnIndices(new int[] {0, 1, 2, 3});

        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        // Because the dialog is modal, this call blocks until a selection or Escape disposes it.
        setVisible(true);
    }
}
