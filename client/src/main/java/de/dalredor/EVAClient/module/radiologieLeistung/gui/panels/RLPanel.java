/*
 * Shows a table of radiology entries in one of two modes, "RL" or "KRL", in the lower half of a
 * vertical split pane, with a detail mask in the upper half. showTable starts a GetDataWorker for
 * a quarter and shows a busy display with a cancel button while it runs. When the worker reports
 * its result, the returned RLVAuswahlTabelle is put in place of the busy display. A double click
 * on a row builds an RLMaske from that row's cells and shows it in the upper pane. In "RL" mode,
 * buttons and a popup menu edit or delete the selected entry, and a delete reloads the table by
 * clicking the Sidebar's shared rlButton.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.panels;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSplitPane;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs.LeistungVordefinierenDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.swingworker.GetDataWorker;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.table.RLVAuswahlTabelle;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Panel mit dem Tabellen-Teil der Oberfläche
 */
public class RLPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final Logger logger;
    private JideSplitPane mainSplitPane;
    private ButtonPanel controlBar;
    private JideButton neueLeistungButton;
    private JideButton leistungBearbeitenButton;
    private JideButton leistungLöschenButton;
    private JideButton removeFilterButton;
    /**
     * Detail mask for the row last double-clicked; it is rebuilt on each double click and placed
     * at split-pane index 0.
     */
    private RLMaske rlMaskePanel;
    /**
     * Null until the first worker result arrives, so every method that reads it checks for null
     * first.
     */
    private RLVAuswahlTabelle auswahlTabelle;
    private Map<String, String> scheinMap;
    private Map<String, String> scheinArztMap;
    private JPanel busyPanel;
    private JXBusyLabel busyLabel;
    private JideButton cancelButton;
    /**
     * Holds the most recent worker so the cancel button can reach it; each showTable call replaces
     * it.
     */
    private GetDataWorker getDataWorker;
    /**
     * Mode string: "RL" adds the edit and delete buttons and the popup menu, "KRL" only changes
     * the titles, and any other value gets neither.
     */
    private final String typ;
    private JScrollPane tablePane;
    private CollapsiblePane tablePanel;
    private JPopupMenu popupMenu;
    private JMenuItem korrekturItem, löschenItem;

    public RLPanel(EVAClientInterface evaClient, String typ) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.typ = typ;
        initComponents();
    }

    private void initComponents() {
        setLayout(new JideBorderLayout());
        tablePanel = new CollapsiblePane("Vordefinierte Leistungen");
        // The busy panel is built here, before tablePane, so the pane first shows the busy display
        // rather than an empty table area.
        initBusyPanel();
        tablePane = new JideScrollPane();
        //mainSplitPane
        mainSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        JPanel defaultPanel = new JPanel();
        defaultPanel.setBackground(Constants.GREEN_TITLE_COLOR);
        // A green placeholder holds split-pane slot 0 until a double click replaces it with an
        // RLMaske.
        mainSplitPane.add(defaultPanel);
        //ControlBar
        controlBar = new ButtonPanel(2, 0);
        controlBar.setLayout(new GridLayout(1, 9));
        controlBar.setBackground(Color.WHITE);
        // The height scales with the module factor; for example, a skalierung of 1.5 gives 30 *
        // 1.5 = 45 pixels.
        controlBar.setPreferredSize(new Dimension(getWidth(), (int) (30 * RadiologieLeistung.skalierung)));
        //NeueLeistungButton in der controlBar
        neueLeistungButton = createControlBarButton("Neue Leistung vordefinieren", Constants.COLLAPSED_ICON, KeyEvent.VK_N);
        // Empty patient, date and index strings with true open the dialog for a new entry, whereas
        // leistungBearbeiten passes row values and false.
        neueLeistungButton.addActionListener(e -> new LeistungVordefinierenDialog(evaClient, "", "", "", true).showDialog());
        //LeistungBearbeitenButton in der conrolBar
        leistungBearbeitenButton = createControlBarButton("Vordefinierte Leistung korrigieren", Constants.EDIT_ICON, KeyEvent.VK_K);
        leistungBearbeitenButton.addActionListener(e -> leistungBearbeiten());
        //LeistungLöschen in der controlBar
        leistungLöschenButton = createControlBarButton("Vordefinierte Leistung löschen", Constants.DELETE_ICON_SMALL, KeyEvent.VK_L);
        leistungLöschenButton.addActionListener(e -> leistungLöschen());
        //Button zum Filten entfernen
        removeFilterButton = createControlBarButton("Alle Filter entfernen", Constants.FILTER_ICON, KeyEvent.VK_F);
        removeFilterButton.setBackground(Constants.GREEN_TITLE_COLOR);
        removeFilterButton.setForeground(Color.WHITE);
        removeFilterButton.setToolTipText("Entfernt alle aktiven Filter in der Tabelle");
        // The filter button is not added at startup; showFilterButon adds it. A click clears every
        // column filter, refreshes the filterable model so all rows return, and then removes the
        // button again.
        removeFilterButton.addActionListener(e -> {
            ((AutoFilterTableHeader) auswahlTabelle.getTableHeader()).clearFilters();
            ((AutoFilterTableHeader) auswahlTabelle.getTableHeader()).getFilterableTableModel().refresh();
            revalidate();
            repaint();
            controlBar.remove(removeFilterButton);
        });
        //Hinzufügen der Buttons für die vordefinierte Leistungen
        if (typ.equals("RL")) {
            controlBar.add(neueLeistungButton);
            controlBar.add(leistungBearbeitenButton);
            controlBar.add(leistungLöschenButton);
        }
        if (typ.equals("KRL")) {
            tablePanel.setTitle("Abgerechnete Leistungen");
        }
        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(controlBar, BorderLayout.NORTH);
        tablePanel.add(tablePane, BorderLayout.CENTER);
        mainSplitPane.add(tablePanel);
        add(mainSplitPane, BorderLayout.CENTER);
    }

    //eigenschaften der auswahltabelle
    private void initTableProperties() {
        // Single selection matters because the edit, delete and double-click handlers all act on
        // getSelectedRow alone.
        auswahlTabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ListSelectionModel selectionModel = auswahlTabelle.getSelectionModel();
        //single selection
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        //Doppelklick öffnet die Maske zur ausgewählten Zeile
        auswahlTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // The check fires on the press of the second click, so a single click only selects
                // the row.
                if (mouseEvent.getClickCount() == 2) {
                    if (auswahlTabelle.getSelectedRow() > -1) {
                        // These cells are read by view row and view column, so they follow the
                        // table's current sorting and column order.
                        String patientID = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 0).toString();
                        String abteilung = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 3).toString();
                        String rnr = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 4).toString().trim();
                        String datum = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 5).toString();
                        // Only the text before the first "(" is kept and trimmed, so a cell like
                        // "ABC (text)" yields "ABC", and a cell without "(" is passed whole.
                        String gruppe = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 8).toString().split("\\(")[0].trim();
                        // Column 10 is read from the model at the converted model row, so the
                        // correct index is found even when the view is sorted or filtered.
                        String index = auswahlTabelle.getModel().getValueAt(auswahlTabelle.convertRowIndexToModel(auswahlTabelle.getSelectedRow()), 10).toString();
                        // The column 6 and column 9 cells may be null, in which case an empty
                        // string is passed on, whereas a null in the other columns would throw.
                        String schein = ((auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 6) != null) ? auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 6).toString() : "");
                        String leistung = "";
                        if (auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 9) != null) {
                            leistung = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 9).toString().split("\\(")[0].trim();
                        }
                        rlMaskePanel = new RLMaske(evaClient, patientID, typ, datum, abteilung, rnr, gruppe, leistung, index, schein);
                        // Replacing pane 0 swaps out the placeholder or the previous mask;
                        // revalidate and repaint make the change visible at once.
                        mainSplitPane.setPaneAt(rlMaskePanel, 0);
                        revalidate();
                        repaint();
                    }
                }
            }
        });
        //Erzeugen des Popup-Menüs für die Tabelle
        if (typ.equals("RL")) {
            popupMenu = initPopupMenu();
            auswahlTabelle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        JTable source = (JTable) e.getSource();
                        int row = source.rowAtPoint(e.getPoint());
                        int column = source.columnAtPoint(e.getPoint());
                        // A right click on an unselected row first selects that row, so the
                        // popup's edit and delete act on the row under the mouse rather than the
                        // old selection.
                        if (!source.isRowSelected(row)) {
                            source.changeSelection(row, column, false, false);
                        }
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
        }
    }

    //Bussyanzeige!
    private void initBusyPanel() {
        //BusyLabel
        busyLabel = new JXBusyLabel();
        busyLabel.setName("busyLabel");
        // The busy painter colours are fixed RGB values, with the highlight darkened and the base
        // brightened.
        busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
        busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
        busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        busyLabel.setFont(Constants.FONT_20);
        //Abbrechen-Button
        cancelButton = new JideButton("Abbrechen", Constants.CANCEL_ICON);
        cancelButton.addActionListener(e -> {
            // Cancelling is only attempted while a worker exists and has not finished; true lets a
            // running worker be interrupted.
            if (getDataWorker != null && !getDataWorker.isDone()) {
                getDataWorker.cancel(true);
            }
        });
        cancelButton.setMnemonic(KeyEvent.VK_A);
        //BusyPanel
        busyPanel = new JPanel(new MigLayout("alignx center, aligny center"));
        busyPanel.add(busyLabel, "wrap");
        busyPanel.add(cancelButton, "alignx center");
        tablePanel.add(busyPanel, BorderLayout.CENTER);
    }

    /**
     * Loads the table for the given quarter in the background; the current table is removed first,
     * so until a result arrives only the busy display is shown.
     */
    public void showTable(String quarter) {
        //entferne die Tabelle (TablePane) und füge den Busy-Panel ein
        tablePanel.remove(tablePane);
        tablePanel.add(busyPanel, BorderLayout.CENTER);
        getDataWorker = new GetDataWorker(typ, quarter);
        // The listener runs for every property the worker fires: "PROGRESS" shows the busy display
        // with mode-specific text, "RESULT" hides it and installs the table, and any other name
        // just hides it.
        getDataWorker.addPropertyChangeListener((PropertyChangeEvent e) -> {
            String propertyName = e.getPropertyName();
            Object newValue = e.getNewValue();
            switch (propertyName) {
                case "PROGRESS":
                    //Wenn noch nicht fertig ist
                    //Setze den Text des BussyLabels
                    if (typ.equals("RL")) {
                        busyLabel.setText("Die vorderfinierten Radiologieleistungen werden geladen...");
                    } else if (typ.equals("KRL")) {
                        busyLabel.setText("Die abgerechneten Radiologieleistungen werden geladen...");
                    }
                    //Mache Sichtbar
                    busyPanel.setVisible(true);                           
                    busyLabel.setBusy(true);
                    break;
                case "RESULT":
                    //busyPanel unsichtbar machen
                    busyPanel.setVisible(false);
                    busyLabel.setBusy(false);
                    //Tabelle anzeigen, wenn Ergebnis vom Typ Auswahlabelle
                    if (newValue instanceof RLVAuswahlTabelle) {
                        auswahlTabelle = (RLVAuswahlTabelle) newValue;
                        if (auswahlTabelle != null) {
                            // A fresh scroll pane wraps the new table, and initTableProperties
                            // attaches the selection mode, double-click handler and popup listener
                            // to that new table instance.
                            tablePane = new JideScrollPane(auswahlTabelle);
                            tablePanel.add(tablePane, BorderLayout.CENTER);
                            initTableProperties();
                            revalidate();
                            repaint();
                        }
                    }
                    break;
                default:
                    //Mache dies nicht sichtbar
                    busyPanel.setVisible(false);
                    busyLabel.setBusy(false);
                    break;
            }
        });
        getDataWorker.execute();
    }

    private JideButton createControlBarButton(String name, Icon icon, int mNemonic) {
        JideButton button = new JideButton(name, icon);
        button.setMnemonic(mNemonic);
        button.setButtonStyle(JideButton.TOOLBOX_STYLE);
        // The button is opaque so that a background set afterwards, as on the filter button, is
        // actually painted.
        button.setOpaque(true);
        return button;
    }

    //Den Focus auf Tabelle setzen
    public void changeFocusToTable() {
        if (auswahlTabelle != null) {
            auswahlTabelle.requestFocus();
        }
    }

    //Leistung löschen
    private void leistungLöschen() {
        // Nothing happens without a loaded table and a selected row. Only a dialog answer of "2"
        // goes on to delete.
        if (auswahlTabelle != null && auswahlTabelle.getSelectedRowCount() > 0) {
            String antwort = EvaJnaDialog.getInstance(evaClient).showDialog(this, null, "Radiologie Leistungen", "Vordefinierte Leistung löschen", "Möchten Sie die ausgewählte vordefinierte Leistung wirklich löschen?", "1", false, null);
            if (antwort.equals("2")) {
                String patientID = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 0).toString();
                String datum = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 5).toString();
                //index ohne model=Index der dargestellten Tabelle
                String index = auswahlTabelle.getModel().getValueAt(auswahlTabelle.convertRowIndexToModel(auswahlTabelle.getSelectedRow()), 10).toString();
                try {
                    // Two commands run in order on the same UCI: the first sets EKD to the
                    // quote-escaped documentation code, and then LeistungLoeschen^RLV2 runs with
                    // that value already in place.
                    String command = "S EKD=\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\"";
                    this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                    // The date is quoted and escaped, whereas the patient ID and the index go in
                    // unquoted, for example D
                    // LeistungLoeschen^RLV2(<patientID>,"<datum>",<index>).
                    command = "D LeistungLoeschen^RLV2(" + patientID + ",\"" + MumpsHelper.escapeQuotationMarks(datum) + "\"," + index + ")";
                    this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.SEVERE, null, ex);
                    EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), getLocation(), 2, "Radiologie Leistungen", "Löschen fehlgeschlagen", "Die vordefinierte Leistung konnte nicht gelöscht werden.");
                }
                // The reload runs whether the delete succeeded or failed, so the table always
                // shows the server's current state afterwards.
                refreshTable();
            }
        }
    }

    //Leistung bearbeiten
    private void leistungBearbeiten() {
        if (auswahlTabelle != null && auswahlTabelle.getSelectedRowCount() > 0) {
            String patientID = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 0).toString();
            String datum = auswahlTabelle.getValueAt(auswahlTabelle.getSelectedRow(), 5).toString();
            //index ohne model=Index der dargestellten Tabelle
            String index = auswahlTabelle.getModel().getValueAt(auswahlTabelle.convertRowIndexToModel(auswahlTabelle.getSelectedRow()), 10).toString();
            // Opens the same dialog as a new entry, but filled from the selected row and with
            // false in place of true.
            new LeistungVordefinierenDialog(evaClient, patientID, datum, index, false).showDialog();
        }
    }

    /**
     * Reloads by firing the action listeners of the Sidebar's static rlButton, as a user click
     * would, so a Sidebar must already have been built. Focus then returns to the table.
     */
    public void refreshTable() {
        Sidebar.rlButton.doClick();
        changeFocusToTable();
    }

    //Erstellt das Popup-Menü
    private JPopupMenu initPopupMenu() {
        // The popup menu items call the same two methods as the control-bar buttons, so both paths
        // share one set of checks.
        JPopupMenu pm = new JPopupMenu();
        //Erzeuge die "RadiologieLeistung korrigieren"-Item
        korrekturItem = new JMenuItem("Vordefinierte Leistung korrigieren", Constants.EDIT_ICON);
        //Erzeuge "Leistung löschen"-Item
        löschenItem = new JMenuItem("Vordefinierte Leistung löschen", Constants.DELETE_ICON_SMALL);
        //Items in das Menü einfügen
        pm.add(korrekturItem);
        pm.add(löschenItem);
        //Actions
        korrekturItem.addActionListener(e -> leistungBearbeiten());
        löschenItem.addActionListener(e -> leistungLöschen());
        //Rückgabe des Menüs
        return pm;
    }

    public void showFilterButon() {
        // Adding the button again is left to the ButtonPanel; revalidate and repaint are needed
        // because the component tree changed.
        controlBar.add(removeFilterButton);
        revalidate();
        repaint();
    }

    public void hideFilterButon() {
        controlBar.remove(removeFilterButton);
        revalidate();
        repaint();
    }

}
