package de.dalredor.EVAClient.eastside.erezept;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

    private final EVAClient evaClient;
    private String uci;
    private final Logger logger;
    private float skalierung;
    private JLabel titleLabel;
    private NavigationSortableTable sortableTable;
    private ERezeptTableModel tableModel;
    private Action showRezeptAction;
    private Action displayHtmlAction;
    private JButton displayButton;
    private boolean rowsResized;
    private JComboBox<String> typeComboBox;
    private JComboBox<Arzteintrag> lanrComboBox;
    private JComboBox<Betriebsstaette> bsnrComboBox;
    private String lanr;
    private Map<String, List<Arzteintrag>> lanrMap;
    private int bsnrIndex;
    private String qualifikation;
    private int selectedTableRow;
    private ERezept selectedPrescription;

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof ERezeptWorker && "DONE".equals(evt.getPropertyName())) {
            List<ERezept> documentList = (List<ERezept>) evt.getNewValue();
            tableModel.clear(false);
            tableModel.addAll(documentList, true);
            // Same one-time row sizing as in the worker's done().
            if (!rowsResized && tableModel.getRowCount() > 0) {
                rowsResized = true;
                TableUtils.autoResizeAllRows(sortableTable);
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (sortableTable != null) {
            selectedTableRow = sortableTable.getSelectedRow();
            // Remember the selection on focus loss, so a later reload can try to restore it.
            selectedPrescription = tableModel.getRezeptAt(selectedTableRow);
        }

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        startERezeptWorker(uci, -1);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Combo boxes report a DESELECTED event before every SELECTED one, so reacting only to
        // SELECTED gives a single reload per change.
        if ((e.getSource().equals(lanrComboBox) || e.getSource().equals(bsnrComboBox) || e
                .getSource().equals(typeComboBox)) && e.getStateChange() == ItemEvent.SELECTED) {
            Betriebsstaette betriebsstaette = (Betriebsstaette) bsnrComboBox.getSelectedItem();

            if (e.getSource().equals(bsnrComboBox)) {
                // Detach this panel while the doctor list is rebuilt, because removeAllItems,
                // addItem and setSelectedItem fire item events that would re-enter this method and
                // start extra workers; it is reattached once the list is complete.
                lanrComboBox.removeItemListener(this);

                lanrComboBox.removeAllItems();
                if (lanrMap == null) {
                    lanrMap = new HashMap<>();
                }
                if (betriebsstaette != null) {
                    // The doctor list for this uci is replaced on every station change; a missing
                    // station leaves only the blank entry.
                    lanrMap.put(uci, betriebsstaette.getArzteintraege());
                } else {
                    lanrMap.put(uci, new ArrayList<>());
                }

                // The blank entry goes first, and an empty combo box selects its first added item,
                // so it stays selected unless a stored doctor matches below.
                lanrComboBox.addItem(new Arzteintrag(0, "", "", "", ""));
                for (Arzteintrag eintrag : lanrMap.get(uci)) {
                    lanrComboBox.addItem(eintrag);
                    // lanr and qualifikation must never be null here; they are set to empty
                    // strings when no doctor is selected.
                    if (lanr.equals(eintrag.getArztlanr()) && qualifikation.equals(eintrag.getArztquali())) {
                        lanrComboBox.setSelectedItem(eintrag);
                    }
                }
                // The size scales with skalierung, e.g. 1.5 gives 450 by 45 pixels.
                lanrComboBox.setMaximumSize(new Dimension((int) (300 * skalierung), (int) (30 * skalierung)));

                lanrComboBox.addItemListener(this);
                lanrComboBox.validate();
            }

            if (e.getSource().equals(typeComboBox)) {
                String type = (String) typeComboBox.getSelectedItem();
                // Sent and deleted prescriptions are shown as HTML; every other list uses the
                // prescription view.
                if (type != null
                        && (type.equals("gesendete eRezepte") || type.equals("gelöschte eRezepte"))) {
                    displayButton.setAction(displayHtmlAction);
                } else {
                    displayButton.setAction(showRezeptAction);
                }
            }

            if (betriebsstaette != null) {
                bsnrIndex = betriebsstaette.getIndex();
            }
            // Read the doctor after a possible rebuild, so lanr and qualifikation match what the
            // rebuilt list now shows.
            Arzteintrag arzteintrag = (Arzteintrag) lanrComboBox.getSelectedItem();
            if (arzteintrag != null) {
                lanr = arzteintrag.getArztlanr();
                qualifikation = arzteintrag.getArztquali();
            } else {
                lanr = "";
                qualifikation = "";
            }

            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            startERezeptWorker(uci, -1);
        }
    }

    private class Betriebsstaette {

        private int index;
        private String name;
        private String bsnr;
        private List<Arzteintrag> arzteintraege;
        private boolean displayed;

        public Betriebsstaette(int index, String name, String bsnr, List<Arzteintrag> arzteintraege,
                boolean displayed) {
            this.index = index;
            this.name = name;
            this.bsnr = bsnr;
            this.arzteintraege = arzteintraege;
            this.displayed = displayed;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public String getBsnr() {
            return bsnr;
        }

        public List<Arzteintrag> getArzteintraege() {
            return arzteintraege;
        }

        public boolean isDisplayed() {
            return displayed;
        }

        public void setDisplayed(boolean displayed) {
            this.displayed = displayed;
        }

        @Override
        public String toString() {
            // This text is the label shown in the station combo box.
            return bsnr + " " + name;
        }
    }
    private class ERezeptWorker extends SwingWorker<List<ERezept>, Void> {

        private String type;

        @Override
        protected void done() {
            try {
                List<ERezept> eRezepte = get();

                // Capture the prescription under the old row before the model is cleared, so the
                // selection can be matched by database index after the reload.
                selectedPrescription = tableModel.getRezeptAt(selectedTableRow);
                tableModel.clear(false);
                tableModel.addAll(eRezepte, true);
                // Row heights are auto-sized once, on the first non-empty load, so later reloads
                // keep any heights the user changed.
                if (!rowsResized && tableModel.getRowCount() > 0) {
                    rowsResized = true;
                    TableUtils.autoResizeAllRows(sortableTable);
                }

                // Restore the previous selection after reloading new prescriptions
                if (sortableTable != null && type.equals("new")
                        && selectedTableRow > -1 && selectedTableRow < sortableTable.getRowCount()) {
                    List<ERezept> prescriptions = tableModel.geteRezeptList();
                    if (prescriptions != null && !prescriptions.isEmpty()) {
                        if (selectedPrescription != null) {
                            for (ERezept prescription : prescriptions) {
                                if (prescription != null
                                        && selectedPrescription.getDbIndex() == prescription.getDbIndex()) {
                                    selectedPrescription = prescription;
                                    selectedTableRow = prescriptions.indexOf(prescription);
                                    break;
                                }
                            }
                        } else {
                            // With no prescription remembered, the first row is selected instead.
                            selectedTableRow = 0;
                            selectedPrescription = tableModel.getRezeptAt(0);
                        }
                        sortableTable.setRowSelectionInterval(selectedTableRow, selectedTableRow);
                    }
                }
            } catch (InterruptedException | CancellationException ex) {
                //ignore
            } catch (ExecutionException ex) {
                // The table keeps its previous rows when loading fails.
                logger.log(Level.WARNING,
                        "Die Liste der eRezepte konnte nicht vom Server bezogen werden.");
            }
        }

        // Parses an ISO date ("yyyy-MM-ddTHH:mm:ss..."); returns null if the date part is invalid
        private Calendar convertToCalendar(String isoDate) {
            Calendar calendar;
            // An input without a "T" returns null; a null input throws.
            final String[] isoDateSplit = isoDate.split("T");
            if (isoDateSplit.length > 1) {
                final String[] dateSplit = isoDateSplit[0].split("-");
                final String[] timeSplit = isoDateSplit[1].split(":");

                if (dateSplit.length > 2 && dateSplit[0].matches("\\d{4}")
                        && dateSplit[1].matches("\\d{2}") && dateSplit[2].matches("\\d{2}")) {
                    int year = Integer.parseInt(dateSplit[0]);
                    int month = Integer.parseInt(dateSplit[1]);
                    int day = Integer.parseInt(dateSplit[2]);

                    if (timeSplit.length > 2 && timeSplit[0].matches("\\d{2}")
                            && timeSplit[1].matches("\\d{2}") && timeSplit[2].length() > 1
                            && timeSplit[2].substring(0, 2).matches("\\d{2}")) {
                        int hour = Integer.parseInt(timeSplit[0]);
                        int minute = Integer.parseInt(timeSplit[1]);
                        int second = Integer.parseInt(timeSplit[2].substring(0, 2));
                        // Calendar months are zero-based, so month 03 becomes index 2. Only the
                        // first two characters of the seconds are used, which drops fractions and
                        // any zone suffix.
                        calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
                    } else {
                        // A malformed time part still yields the date, at midnight.
                        calendar = new GregorianCalendar(year, month - 1, day);
                    }
                } else {
                    calendar = null;
                }
            } else {
                calendar = null;
            }
            return calendar;
        }
    }
}
