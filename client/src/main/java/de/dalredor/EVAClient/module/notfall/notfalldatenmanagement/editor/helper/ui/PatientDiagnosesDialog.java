/*
 * Shows a modal dialog that lists the current patient's diagnoses and lets the user pick one. The
 * constructor builds the table first. It then fetches all diagnoses as one delimited string by
 * running an M command through the connector, parses that string into four-field rows, fills the
 * table and shows the dialog. Because the dialog is application-modal, the constructor returns
 * only after the dialog is disposed. A mouse click or the space key copies the chosen row into
 * result and closes the dialog, so callers read getSelectedDiagnose once construction has
 * finished.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.helper.ui;

import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.statistik.util.DateStringComparator;
import de.dalredor.EVAClient.module.terminverwaltung.viomedi.helpers.Layouting;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

public class PatientDiagnosesDialog extends JDialog implements Layouting {
    private final Logger evaLogger;
    private final JComponent parent;
    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final String uci;
    private JScrollPane spDiagnosis;
    private JTable tbDiagnosis;
    /**
     * Holds the chosen row's values in model column order (date, type, ICD code, remark); it is
     * replaced only when a row is picked.
     */
    private ArrayList<String> result;

    public PatientDiagnosesDialog(JComponent parent, EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.evaLogger = evaClient.getLogger();
        this.uci = evaClient.getUCI();
        this.parent = parent;

        // Starts empty so a dialog closed without a pick yields an empty list rather than null.
        result = new ArrayList<String>();

        // The table must exist before the data steps run, because insertPatientDiagnoseData writes
        // into the model created here.
        initComponents();

        String patientDiagnosesData = getPatientDiagnosesData();
        ArrayList<ArrayList<String>> preparedPatientDiagnosesData = preparePatientDiagnosesData(patientDiagnosesData);
        // This call packs and shows the modal dialog, so it blocks until the user picks a row or
        // the window is closed.
        insertPatientDiagnoseData(preparedPatientDiagnosesData);

    }

    private String toParseable(String input) {
        String[] tokens = input.split("\\.");
        if (tokens.length == 3) return String.format("%s-%s-%s", tokens[2], tokens[1], tokens[0]);
        return "";
    }

    private void initComponents() {
        setModal(true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(Icons.getImageIcon("16", "medical", "Stethoscope").getImage());
        setTitle("Diagnoseübernahme für " + evaClient.getPatientName());
        setModalityType(ModalityType.APPLICATION_MODAL);
        // This position is provisional: insertPatientDiagnoseData recentres the dialog on the main
        // frame before showing it.
        setLocation(parent.getLocation().x / 2, parent.getLocation().y);
        setLayout(new BorderLayout());

        tbDiagnosis = new JXTable() {
            //widens each column to fit its rendered content
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component component = super.prepareRenderer(renderer, row, column);
                int rendererWidth = component.getPreferredSize().width;
                TableColumn tableColumn = getColumnModel().getColumn(column);
                // Width only grows here: each rendered cell can widen its column to its preferred
                // width plus spacing but never narrow it.
                tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width,
                        tableColumn.getPreferredWidth()));
                return component;
            }
        };
        tbDiagnosis.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                        "Datum", "Typ", "ICD-Code", "Bemerkung"
                }
        ) {
            // All four columns are read-only, so a click never starts an edit; the array length
            // must match the column count.
            boolean[] canEdit = new boolean[]{
                    false, false, false, false
            };
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        tbDiagnosis.setRowHeight(tbDiagnosis.getRowHeight() * 2);
        tbDiagnosis.setAutoResizeMode(256);
        TableUtils.autoResizeAllColumns(tbDiagnosis);
        tbDiagnosis.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tbDiagnosis.setSelectionBackground(EVAClient.abasoftRot);
        tbDiagnosis.setSelectionForeground(Color.WHITE);

        tbDiagnosis.setAutoCreateRowSorter(true);

        // Replaces the sorter created just above so that column 0 sorts by calendar date with the
        // dd.MM.yyyy pattern; as plain text, 05.03.2020 would sort before 12.01.2019.
        TableRowSorter<TableModel> rowSorter = new TableRowSorter<TableModel>(tbDiagnosis.getModel());
        rowSorter.setComparator(0, new DateStringComparator("dd.MM.yyyy"));
        tbDiagnosis.setRowSorter(rowSorter);


        tbDiagnosis.setDefaultRenderer(Object.class, new DefaultTableRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);
                // Clears whatever border the renderer set, such as the outline around the focused
                // cell, so every cell is drawn alike.
                label.setBorder(null);
                return label;
            }
        });
        tbDiagnosis.addMouseListener(new MouseAdapter() {
            // Captured once when the listener is created, so the model must already be set above
            // and must not be replaced later.
            final DefaultTableModel tableModelDiagnosis = (DefaultTableModel) tbDiagnosis.getModel();

            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (tbDiagnosis.rowAtPoint(mouseEvent.getPoint()) >= 0) {
                    // rowAtPoint gives a view index; converting it to the model index is needed
                    // because the initial descending date sort reorders rows.
                    int selectedIndex = tbDiagnosis.convertRowIndexToModel(tbDiagnosis.rowAtPoint(mouseEvent.getPoint()));
                    ArrayList<String> retVal = new ArrayList<String>();
                    for (int column = 0; column < tableModelDiagnosis.getColumnCount(); column++) {
                        String value = (String) tableModelDiagnosis.getValueAt(selectedIndex, column);
                        // The missing-date placeholder is handed back as an empty string; any
                        // other cell is copied unchanged.
                        if (value.equals("00.00.0000")) {
                            retVal.add("");
                        } else {
                            retVal.add((String) tableModelDiagnosis.getValueAt(selectedIndex, column));
                        }
                    }
                    result = retVal;
                    // Disposing ends the modal wait in the constructor, after which
                    // getSelectedDiagnose returns this row.
                    dispose();
                }
            }
        });
        tbDiagnosis.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                // Hovering selects the row under the pointer, so a following space key acts on the
                // row last pointed at.
                int selectedIndex = tbDiagnosis.rowAtPoint(mouseEvent.getPoint());
                if (selectedIndex >= 0) {
                    tbDiagnosis.clearSelection();
                    tbDiagnosis.setRowSelectionInterval(selectedIndex, selectedIndex);
                }
            }
        });
        tbDiagnosis.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                // Both keys act only while some row is selected; that selection is converted to a
                // model index just as in the click handler.
                if (tbDiagnosis.getSelectedRow() >= 0) {
                    int selectedIndex = tbDiagnosis.convertRowIndexToModel(tbDiagnosis.getSelectedRow());
                    switch (keyEvent.getKeyCode()) {
                        // Space picks the selected row exactly like a mouse click and yields the
                        // same four values.
                        case KeyEvent.VK_SPACE:
                            DefaultTableModel tableModelDiagnosis = (DefaultTableModel) tbDiagnosis.getModel();
                            if (selectedIndex < 0) return;
                            ArrayList<String> retVal = new ArrayList<String>();
                            for (int column = 0; column < tableModelDiagnosis.getColumnCount(); column++) {
                                String value = (String) tableModelDiagnosis.getValueAt(selectedIndex, column);
                                if (value.equals("00.00.0000")) {
                                    retVal.add("");
                                } else {
                                    retVal.add((String) tableModelDiagnosis.getValueAt(selectedIndex, column));
                                }
                            }
                            result = retVal;
                            dispose();
                            break;
                        case KeyEvent.VK_ESCAPE:
                            // Escape closes without assigning result, so the caller gets the empty
                            // list.
                            dispose();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent focusEvent) {
                // Forwarding focus to the table lets key presses reach its key listener as soon as
                // the dialog becomes active.
                setFocus();
            }
        });
        spDiagnosis = new JScrollPane(tbDiagnosis);
        // Keeping the scroll pane out of the focus cycle lets focus land on the table itself.
        spDiagnosis.setFocusable(false);
        add(spDiagnosis, BorderLayout.CENTER);
    }

    private String getPatientDiagnosesData() {
        // Passes the numeric patient ID to the M function; the answer is one string of records in
        // the format parsed by preparePatientDiagnosesData.
        final String command = String.format("W $$getDiagnosesOf^TIVER05(%d)", evaClient.getPatientID());
        final String answer;
        try {
            // Runs in the namespace given by uci; both caught failure kinds are logged and fall
            // through to an empty string, which parses to no rows.
            answer = evaConnector.executeCommand(uci, command);
            if (answer.length() <= 0) return "";
            return answer;
        } catch (RemoteException ex) {
            evaLogger.log(Level.SEVERE, "Bei einem M-Befehl ist ein unvorhergesehener Fehler aufgetreten.");
        } catch (MumpsExecuteException ex) {
            evaLogger.log(Level.SEVERE, "Bei einem M-Befehl ist ein unvorhergesehener Fehler aufgetreten.");
        }

        return "";
    }

    private ArrayList<ArrayList<String>> preparePatientDiagnosesData(String rawData) {

        ArrayList<ArrayList<String>> diagnoses = new ArrayList<ArrayList<String>>();

        /* Datum $& Typ $& Bemerkung $& ICD10-Kode ## */

        String[] eachDiagnose = rawData.split("##");

        // Example: the record "05.03.2020 $& D $& note $& J45.0 " becomes [05.03.2020, D, J45.0,
        // note]. Records without exactly four fields are skipped, and this includes the single
        // empty piece produced by an empty answer.
        for (String rawDiagnose : eachDiagnose) {
            ArrayList<String> diagnoseItems = new ArrayList<String>();

            String[] diagnose = rawDiagnose.split("\\$\\&");

            if (diagnose.length == 4) {
                String date = diagnose[0].trim();
                // 00.00.0000 marks a missing date and is returned as an empty value on selection
                if (date.equals("01.01.1841")) date = "00.00.0000";

                diagnoseItems.add(date);
                diagnoseItems.add(diagnose[1].trim());
                // ICD code and remark swap places here so that the list matches the table columns
                // Datum, Typ, ICD-Code, Bemerkung.
                diagnoseItems.add(diagnose[3].trim());
                diagnoseItems.add(diagnose[2].trim());
                diagnoses.add((ArrayList<String>) diagnoseItems.clone());
            }
        }

        return diagnoses;
    }

    /**
     * Fills the model, sizes the columns, applies the initial sort and search, and then packs and
     * shows the dialog; it must be the last constructor step, because setVisible blocks for a
     * modal dialog.
     */
    private void insertPatientDiagnoseData(ArrayList<ArrayList<String>> data) {
        DefaultTableModel tableModelDiagnosis = (DefaultTableModel) tbDiagnosis.getModel();

        for (ArrayList<String> diagnose : data) {
            tableModelDiagnosis.addRow(diagnose.toArray());
        }

        for (int column = 0; column < tbDiagnosis.getColumnCount(); column++) {
            TableColumn tableColumn = tbDiagnosis.getColumnModel().getColumn(column);
            // Each column starts at its minimum width and grows to the widest rendered cell plus
            // 20 pixels of padding and the spacing, stopping early at the max width. Example:
            // cells 80, 120 and 95 wide with spacing 1 give 141.
            int preferredWidth = tableColumn.getMinWidth();
            int maxWidth = tableColumn.getMaxWidth();

            for (int row = 0; row < tbDiagnosis.getRowCount(); row++) {
                TableCellRenderer cellRenderer = tbDiagnosis.getCellRenderer(row, column);
                // Calling prepareRenderer also triggers the widening override from initComponents;
                // the width set after this loop then replaces whatever that override stored.
                Component component = tbDiagnosis.prepareRenderer(cellRenderer, row, column);
                int width = component.getPreferredSize().width + 20 + tbDiagnosis.getIntercellSpacing().width;
                preferredWidth = Math.max(preferredWidth, width);

                if (preferredWidth >= maxWidth) {
                    preferredWidth = maxWidth;
                    break;
                }
            }
            tableColumn.setPreferredWidth(preferredWidth);
        }
        // toggling twice sorts the date column in descending order
        tbDiagnosis.getRowSorter().toggleSortOrder(0);
        tbDiagnosis.getRowSorter().toggleSortOrder(0);

        // Enables type-to-search across all four columns, ignoring case.
        TableSearchable tableSearchable = new TableSearchable(tbDiagnosis);
        tableSearchable.setCaseSensitive(false);
        tableSearchable.setSearchColumnIndices(new int[]{0, 1, 2, 3});

        // The size scales with the font factor: a factor of 1.25 gives 1000 by 750 pixels.
        setPreferredSize(new Dimension((int) (800 * evaClient.getFontSizeFactor()), (int) (600 * evaClient.getFontSizeFactor())));

        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        // For this modal dialog the call returns only after dispose, which is what lets the
        // constructor finish with a selection already made.
        setVisible(true);
    }

    private void setFocus() {
        tbDiagnosis.requestFocus();
    }

    /**
     * Returns the picked row's four values with the placeholder date turned into an empty string,
     * or an empty list if nothing was picked; call it after the constructor returns.
     */
    public ArrayList<String> getSelectedDiagnose() {
        return result;
    }
}
