/*
 * Shows a modal, reused dialog that collects printer, paper, margin, font, row and date-range
 * settings for a lab value table, and turns them into a J2TablePrinter attached to the shared
 * J2Printer14. showDialog builds a fresh JXTable over the given LabordatenModel and restores
 * stored choices from the USER_PREFS_PRINT preference node. It then blocks while the dialog is
 * visible, saves the margins and returns the table printer, or null after cancel. Control changes
 * arrive in itemStateChanged or propertyChange, which update the printer and call setPrintData to
 * rebuild the visible rows, columns, fonts and page header. Several volatile flags stop listeners
 * from reacting while the code changes controls itself, so the order in which they are set and
 * cleared matters, and the ePA and eArztbrief modes lock most controls to fixed values.
 */
package de.dalredor.EVAClient.Labor;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.utils.DateUtils;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;
import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;

import de.dalredor.CommonHelpers.swing.JTableRowHeaders;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.print.PrintUtil;
import de.dalredor.EVAClient.helpers.print.ResolutionComboBoxRenderer;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Einstellungsdialog zum drucken der Daten auf eine Tabelle
 */
public class PrintTableSettingsDialog extends JDialog implements ItemListener, PropertyChangeListener {

    /**
     * Single shared dialog; volatile so the double-checked locking in getInstance only ever hands
     * out a fully constructed object.
     */
    private static volatile PrintTableSettingsDialog instance = null;
    private static final String USER_PREFS_PRINT_PATH = "/de/dalredor/EVAClient/Labor/print";


    /**
     * Creates the dialog on the first call only; later calls return the existing instance and
     * ignore their arguments, so the evaClient and printer from the first call stay in use. The
     * local copy limits the common path to one read of the volatile field.
     */
    public static PrintTableSettingsDialog getInstance(EVAClientInterface evaClient, J2Printer14 printer) {
        PrintTableSettingsDialog localInstance = PrintTableSettingsDialog.instance;
        if (localInstance == null) {
            synchronized (PrintTableSettingsDialog.class) {
                localInstance = PrintTableSettingsDialog.instance;
                if (localInstance == null) {
                    PrintTableSettingsDialog.instance = localInstance = new PrintTableSettingsDialog(evaClient, printer);
                }
            }
        }
        return localInstance;
    }

    /**
     * Building the controls fires change events; dontSetPrintData stays true for all of
     * initComponents, so setPrintData, which needs the table and table printer that showDialog
     * creates, returns early instead of running.
     */
    public PrintTableSettingsDialog(EVAClientInterface evaClient, J2Printer14 printer) {
        this.evaClient = evaClient;
        this.printer = printer;
        this.dontSetPrintData = true;
        this.initComponents();
        this.dontSetPrintData = false;
    }

    /**
     * Prepares the dialog for one print job and blocks until it is hidden, because initComponents
     * makes it modal. Returns the configured table printer after print, or null after cancel,
     * since cancel disposes and clears tablePrinter. The model must hold at least one date,
     * because the range comes from firstKey and lastKey of its TreeMap, which throw on an empty
     * map. Non-null dateFrom and dateTo override the range set by the stored quick selection.
     */
    public J2TablePrinter showDialog(Labor laborPlugin, EVAPatient patient, LabordatenModel tableModel,
            TreeMap<String, List<String>> standardeinteilungen, String standardeinteilung, Date dateFrom, Date dateTo,
            boolean eAbrPrintMode, boolean epaPrintMode) {
        this.laborPlugin = laborPlugin;
        this.standardeinteilungen = standardeinteilungen;
        this.eAbrPrintMode = eAbrPrintMode;
        this.epaPrintMode = epaPrintMode;
        // First form of the patient line in the printed header: identifier, patient id and full
        // name; the birth date is appended below if it can be read.
        patientString = patient.getUCI() + " - " + patient.getPatientID() + " - " + patient.getFullName();
        praxisString = "";
        // If the server call fails, praxisString stays empty and patientString may lack the birth
        // date; the dialog still opens.
        try {
            patientString = patientString + " *" + patient.getGeburtsdatumAsString();
            // Praxisangaben (Name, Ort, Telefon, Fax) ermitteln
            String cmd = "w $G(^PRM(3)),\", \",$G(^PRM(5)) w:$G(^PRM(7))'=\"\" \", Tel.: \",$G(^PRM(7)) w:$G(^PRM(7,1))'=\"\" \", Fax: \",$G(^PRM(7,1))";
            // Runs the command in the patient's context on the server; its text output becomes the
            // first header line built in setPrintData.
            praxisString = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
        } catch (MumpsExecuteException | RemoteException ignore) {
        }
        // Stays true until setDataTypes finishes, so every control change made below (printer,
        // combos, date choosers) skips the full setPrintData rebuild.
        dontSetPrintData = true;
        // Orientation comes from the stored preference, whose default 0 is PageFormat.LANDSCAPE.
        printer.setOrientation(pageOrientation(null));
        pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
        pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
        // Spinner bounds must match the current paper and orientation before the stored margins
        // are applied below.
        calculateMarginBorders();

        // Ohne installierten ePA-Drucker kann nicht in die ePA gedruckt werden
        if (epaPrintMode && !Arrays.asList(printer.getAllPrinterNames()).contains(epaPrinterName)) {
            // ePA mode cannot run without that printer; the message is deferred until the window
            // has opened so it appears over the visible modal dialog, and cancel then makes
            // showDialog return null.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    SwingUtilities.invokeLater(() -> {
                        // Removes itself first, so later showings of the reused dialog do not
                        // repeat the message.
                        PrintTableSettingsDialog.this.removeWindowListener(this);
                        OkDialog.getInstance(evaClient).showDialog(PrintTableSettingsDialog.this, null, JOptionPane.INFORMATION_MESSAGE,
                            "Elektronische Patientenakte", "ePA-Drucker nicht installiert",
                            "<html>Um Labordaten in die ePA hochladen zu können, müssen Sie den ePA-Drucker installieren:" +
                                "<br><br>" +
                                "Hilfe &rarr; Administration &rarr; Drucker installieren</html>");
                        cancel();
                    });
                }
            });
        }

        // Normal printing: printerChanged must run for the printer the J2Printer14 holds, so
        // paper, resolution, colour and status match it.
        if (!eAbrPrintMode && !epaPrintMode) {
            if (!Objects.equals(printerComboBox.getSelectedItem(), epaPrinterName)
                && !Objects.equals(printer.getPrinter(), epaPrinterName)) {
                // Changing the combo selection fires itemStateChanged, which calls printerChanged;
                // when the combo already matches, it is called directly, so the refresh happens in
                // either case.
                if (!Objects.equals(printerComboBox.getSelectedItem(), printer.getPrinter())) {
                    printerComboBox.setSelectedItem(printer.getPrinter());
                } else {
                    printerChanged();
                }
            } else {
                // ePA-Drucker ausgewählt -> letzten verwendeten Drucker wiederherstellen
                String lastPrinter = USER_PREFS_PRINT.get("printer_name", "");
                // Restores only when a name was saved and that printer is still installed;
                // otherwise the selection is left as it is.
                if (!lastPrinter.isEmpty() && Arrays.asList(printer.getAllPrinterNames()).contains(lastPrinter)) {
                    printerComboBox.setSelectedItem(lastPrinter);
                    printer.setPrinter(lastPrinter);
                    printerChanged();
                }
            }
        } else {
            // eArztbrief or ePA output: printer, copies, colour, resolution and paper are fixed
            // and their controls disabled.
            setPdfPrintMode();
        }

        // Gespeicherte Seitenränder übernehmen
        handleMarginSpinnerEvents = false;
        // margin returns -1 when nothing is stored. Only a stored value switches the preset combo
        // to 'Benutzerdefiniert' (index 0) and fills the spinner. Spinner listeners are off here,
        // so leftMarginChanged is called explicitly to clamp the value and push it to the printer.
        int leftMargin = margin("left_margin", null);
        if (leftMargin > -1) {
            // Selecting index 0 fires the combo listener, but setMargins ignores index 0, so the
            // stored custom values are kept.
            marginsComboBox.setSelectedIndex(0);
            leftMarginSpinnerModel.setValue(leftMargin);
        }
        // Runs even without a stored value, so the preset's spinner value is also clamped and sent
        // to the printer in inches.
        leftMarginChanged();
        int rightMargin = margin("right_margin", null);
        if (rightMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            rightMarginSpinnerModel.setValue(rightMargin);
        }
        rightMarginChanged();
        int topMargin = margin("top_margin", null);
        if (topMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            topMarginSpinnerModel.setValue(topMargin);
        }
        topMarginChanged();
        int bottomMargin = margin("bottom_margin", null);
        if (bottomMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            bottomMarginSpinnerModel.setValue(bottomMargin);
        }
        bottomMarginChanged();
        handleMarginSpinnerEvents = true;

        this.tableModel = tableModel;
        standardEinteilung = standardeinteilung;
        // A new table for each call; removing the row sorter makes view row indexes equal model
        // indexes, which setPrintData relies on when it maps rows to data types.
        table = new JXTable(tableModel);
        table.setRowSorter(null);
        // Columns keep the widths that packAll in setPrintData gives them instead of being fitted
        // to a viewport.
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
        // Keeps every column, including later hidden ones, because table.getColumnExt only reaches
        // visible columns; setPrintData uses this list to make all of them visible again before
        // deciding what to hide.
        columnExtList.clear();
        for (int i = 0; i < table.getColumnCount(); i++) {
            columnExtList.add(table.getColumnExt(i));
        }
        tablePrinter = new J2TablePrinter(table);
        // Page rules start at 5 in both directions, the same values the 'Keine Skalierung' case in
        // setPrintData uses.
        tablePrinter.setHorizontalPageRule(5);
        tablePrinter.setVerticalPageRule(5);
        tablePrinter.setHorizontalAlignment(-1);
        // Header printing settings for rows and columns; setPrintData later changes only the page
        // rules, outside lines, left header and footer font.
        tablePrinter.setRowHeaderPrinting(2);
        tablePrinter.setColumnHeaderPrinting(2);
        tablePrinter.setTable(table);
        // The table printer becomes the printer's pageable, so preview and print from this dialog
        // render this table.
        printer.setPageable(tablePrinter);

        // Datumsbereich
        minSelectableDate = tableModel.getData().firstKey();
        // First and last keys of the date-sorted data bound both choosers; the quick selection
        // 'Alles' uses the same bounds.
        maxSelectableDate = tableModel.getData().lastKey();
        dateFromChooser.setMinSelectableDate(minSelectableDate);
        dateFromChooser.setMaxSelectableDate(maxSelectableDate);
        dateToChooser.setMinSelectableDate(minSelectableDate);
        dateToChooser.setMaxSelectableDate(maxSelectableDate);
        // The stored quick selection is only re-applied on the first showing, and selecting it
        // fires itemStateChanged, which sets both dates. Later showings keep the range the reused
        // dialog had, unless dateFrom or dateTo override it.
        if (isInit) {
            dateRangeQuickSelectComboBox.setSelectedItem(dateRangeQuickSelect(null));
        }

        // Standardeinteilungen
        Vector<String> se = new Vector<>();
        // The first entry is a pseudo-division that setDataTypes treats as every type with data;
        // the real division names follow in key order.
        se.add("Vorhandene Untersuchungen");
        se.addAll(standardeinteilungen.keySet());
        standardeinteilungenComboBox.setModel(new DefaultComboBoxModel<>(se));
        // The selection event only records standardEinteilung here, because dontSetPrintData is
        // still true; setDataTypes below does the actual work.
        standardeinteilungenComboBox.setSelectedItem(standardeinteilung);
        if (dateFrom != null) {
            dateFromChooser.setDate(dateFrom);
        }
        if (dateTo != null) {
            dateToChooser.setDate(dateTo);
        }
        // Fills and checks the type list and clears dontSetPrintData; the following setPrintData
        // is the first full rebuild for this call.
        setDataTypes();
        String msg = setPrintData();
        // In ePA mode with valid data the print button is clicked automatically; invokeLater lets
        // that click run inside the modal loop once setVisible below has opened the dialog.
        if (msg == null && epaPrintMode) {
            SwingUtilities.invokeLater(() -> printButton.doClick());
        }
        if (eAbrPrintMode || epaPrintMode) {
            // Resets the plugin's cursor in the two PDF modes before the dialog blocks.
            laborPlugin.setCursor(Cursor.getDefaultCursor());
        }
        setTitle(" " + laborPlugin.getTitle() + " - Drucken" + (epaPrintMode ? " - ePA" : "")
            + (eAbrPrintMode ? " - eArztbrief-Anhang" : ""));
        setLocationRelativeTo(laborPlugin.getPanel());
        // Blocks until print, cancel, ESC or the window close button hides the dialog.
        setVisible(true);
        // First showing is over, so the stored quick selection is not re-applied to the reused
        // dialog.
        isInit = false;

        // Seitenränder speichern
        margin("left_margin", leftMarginSpinnerModel.getNumber().intValue());
        margin("right_margin", rightMarginSpinnerModel.getNumber().intValue());
        margin("top_margin", topMarginSpinnerModel.getNumber().intValue());
        margin("bottom_margin", bottomMarginSpinnerModel.getNumber().intValue());
        // null after cancel, because cancel clears the field.
        return tablePrinter;
    }

    /**
     * Preference node shared by all accessor methods below; its keys hold the printer name, layout
     * options and margins.
     */
    public static final Preferences USER_PREFS_PRINT = Preferences.userRoot().node("/de/dalredor/EVAClient/Labor/print");

    /**
     * Preset names; index i matches marginsValuesList entry i and marginsToolTips entry i, and
     * index 0 stands for custom values.
     */
    private static final String[] margins = {"Benutzerdefiniert", "Minimal", "Schmal", "Normal", "Breit"};
    /**
     * For each preset, margins in millimetres in the order left, right, top, bottom; index 0 is
     * null.
     */
    private List<List<Integer>> marginsValuesList;
    private static final String[] marginsToolTips = {null, "Die kleinstmöglichen Ränder", "10 mm", "15 mm", "20 mm"};

    /**
     * Quick-select labels: the 'Letzte' entries count back from now, the 'Diese/Dieses/Diesen'
     * entries start at the beginning of the current period, as itemStateChanged computes.
     */
    private static final String quarterStr = "Letzte 3 Monate";
    private static final String yearStr = "Letzte 12 Monate";
    private static final String monthStr = "Letzte 30 Tage";
    private static final String weekStr = "Letzte 7 Tage";
    private static final String quarterStrD = "Dieses Quartal";
    private static final String yearStrD = "Dieses Jahr";
    private static final String monthStrD = "Diesen Monat";
    private static final String weekStrD = "Diese Woche";
    /**
     * Used when no quick selection is stored yet.
     */
    private static final String defaultDateRangeQuickSelect = quarterStr;
    /**
     * Combo entry order; 'Heute' has no case of its own in itemStateChanged, falls to default and
     * leaves both dates at now.
     */
    private static final String[] dateRangeQuickSelectStrings = {"Alles", "Benutzerdefiniert", "Heute", weekStr, monthStr, quarterStr, yearStr, weekStrD, monthStrD, quarterStrD, yearStrD};

    /**
     * Pages-per-sheet choices; the print confirmation divides the page count by the chosen value.
     */
    private static final Integer[] numUps = {1, 2, 4, 6, 9, 16};

    private static final String defaultScaleMode = "Keine Skalierung";
    /**
     * setPrintData switches on the combo index, not the text, so this order must match its cases.
     */
    private static final String[] scaleModes = {defaultScaleMode, "Alle Spalten auf eine Seite", "Alle Zeilen auf eine Seite", "Alles auf eine Seite"};

    /**
     * Titles of the three row header columns passed to JTableRowHeaders.
     */
    private static final String[] tableHeaderTitle = {"Untersuchung", "Einheit", "Normwert"};

    private static final int defaultFontSize = 10;
    /**
     * Font size choices; defaultFontSize is both the stored default and the fallback in
     * setPrintData.
     */
    private static final Integer[] fontSizes = {8, 9, defaultFontSize, 11, 12, 13, 14};

    /**
     * Printer name that marks ePA output; outside ePA mode printerChanged refuses it.
     */
    private static final String epaPrinterName = "EVA-ePA";
    private boolean eAbrPrintMode;
    private boolean epaPrintMode;
    /**
     * Copy of the printer's N-up value, used to count sheets before printing.
     */
    private int pagesPerSheet;
    /**
     * When true, printerChanged prefers the print service's default paper size over the previous
     * selection.
     */
    private boolean useAlwaysDefaultPageFormat;
    /**
     * While true, setPrintData returns at once; set during construction, across most of showDialog
     * and inside setDataTypes.
     */
    private volatile boolean dontSetPrintData;
    /**
     * Gates mediaChanged; off while printerChanged refills the paper combo, so each addItem does
     * not reconfigure the printer.
     */
    private volatile boolean handleMediaEvents;
    /**
     * Gates the four margin spinner listeners; off whenever code sets spinner values from the
     * printer, so those values are not fed back a second time.
     */
    private volatile boolean handleMarginSpinnerEvents;
    /**
     * When false, a spinner change does not switch the preset combo to 'Benutzerdefiniert'; off
     * while a preset itself fills the spinners.
     */
    private volatile boolean handleMarginComboBoxEvents;
    /**
     * Set while a quick selection moves both date choosers, so propertyChange neither resets the
     * combo to 'Benutzerdefiniert' nor rebuilds twice.
     */
    private volatile boolean isEventFromDateQuickSelectComboBox;
    /**
     * True until the first showDialog finishes; only then is the stored quick selection applied.
     */
    private volatile boolean isInit = true;
    /**
     * Name of the selected division, or 'Vorhandene Untersuchungen' for all types that have data.
     */
    private String standardEinteilung;
    private String patientString;
    private String praxisString;

    private final EVAClientInterface evaClient;
    private Labor laborPlugin;
    /**
     * Table built in each showDialog over tableModel; it is only laid out for printing and never
     * shown in this dialog.
     */
    private JXTable table;
    private LabordatenModel tableModel;
    private TreeMap<String, List<String>> standardeinteilungen;

    /**
     * Shared printer whose orientation, margins, paper, copies and pageable this dialog
     * configures.
     */
    private final J2Printer14 printer;
    /**
     * Created in each showDialog; null after cancel.
     */
    private J2TablePrinter tablePrinter;
    /**
     * Placeholder that stores nothing: add, remove and clear do nothing, get returns null and size
     * is 0. Item events that arrive before printerChanged replaces it with the printer's own set
     * therefore change nothing.
     */
    private PrintRequestAttributeSet attributeSet = new PrintRequestAttributeSet() {
        @Override
        public boolean add(Attribute a) {
            return true;
        }

        @Override
        public boolean addAll(AttributeSet set) {
            return true;
        }

        @Override
        public Attribute get(Class<?> category) {
            return null;
        }

        @Override
        public boolean remove(Class<?> category) {
            return true;
        }

        @Override
        public boolean remove(Attribute attribute) {
            return true;
        }

        @Override
        public boolean containsKey(Class<?> category) {
            return false;
        }

        @Override
        public boolean containsValue(Attribute attribute) {
            return false;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Attribute[] toArray() {
            return new Attribute[0];
        }

        @Override
        public void clear() {

        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    /*
     *  VARIABLEN DEF
     */
    private JPanel printerPanel;
    private JLabel printerNameLabel;
    private JLabel printerStatusLabelName;
    private JLabel printerStatusLabel;
    private JComboBox<String> printerComboBox;
    private JLabel copiesLabel;
    private JSpinner copiesSpinner;
    private JCheckBox collateCheckBox;
    private JCheckBox duplexCheckBox;
    private JCheckBox chromaticityCheckBox;
    private JLabel resolutionLabel;
    private JLabel dpiLabel;
    private JComboBox<int[]> resolutionComboBox;
    private JPanel resolutionPanel;
    private JPanel marginsPanel;
    private JLabel marginsLabel;
    private JComboBox<String> marginsComboBox;
    private JLabel mediaLabel;
    private JComboBox<String> mediaComboBox;
    private JCheckBox useAlwaysDefaultPageFormatCheckBox;
    private SpinnerNumberModel leftMarginSpinnerModel;
    private SpinnerNumberModel rightMarginSpinnerModel;
    private SpinnerNumberModel topMarginSpinnerModel;
    private SpinnerNumberModel bottomMarginSpinnerModel;
    private JSpinner leftMarginSpinner;
    private JSpinner rightMarginSpinner;
    private JSpinner topMarginSpinner;
    private JSpinner bottomMarginSpinner;
    private JFormattedTextField leftMarginTextField;
    private JFormattedTextField rightMarginTextField;
    private JFormattedTextField topMarginTextField;
    private JFormattedTextField bottomMarginTextField;
    private JLabel leftMarginLabel;
    private JLabel rightMarginLabel;
    private JLabel topMarginLabel;
    private JLabel bottomMarginLabel;
    private JPanel pageOptionsPanel;
    private JLabel numUpLabel;
    private JComboBox<Integer> numUpComboBox;
    private JLabel scaleLabel;
    private JComboBox<String> scaleComboBox;
    private JLabel pageOrientationLabel;
    private ButtonGroup pageOrientationButtonGroup;
    private JRadioButton pageOrientationPortraitButton;
    private JRadioButton pageOrientationLandscapeButton;
    private Action pageSetupAction;
    private Action printPreviewAction;
    private Action printAction;
    private Action cancelAction;
    private JPanel buttonPanel;
    private JButton printPreviewButton;
    private JButton printButton;
    private JButton cancelButton;
    private JPanel dateRangePanel;
    private JComboBox<String> dateRangeQuickSelectComboBox;
    private JLabel dateFromLabel;
    private JLabel dateToLabel;
    private JDateChooser dateFromChooser;
    private JDateChooser dateToChooser;
    private Date minSelectableDate;
    private Date maxSelectableDate;
    private JPanel dataTypesPanel;
    private JLabel dataTypesLabel;
    private JScrollPane dataTypersListScrollPane;
    private JComboBox<String> standardeinteilungenComboBox;
    private DefaultListModel<String> dataTypesListModel;
    private CheckBoxList dataTypesList;
    /**
     * Default-locale date format for the range shown in the page header.
     */
    private DateFormat dateFormat;
    /**
     * All columns of the current table, including hidden ones.
     */
    private List<TableColumnExt> columnExtList;
    private JCheckBox printOnlyRowsWithDataCheckBox;
    private JCheckBox printOnlyColumnsWithDataCheckBox;
    private JCheckBox printGridCheckBox;
    private JCheckBox printAlternateStripingCheckBox;
    private JLabel fontSizeLabel;
    private JComboBox<Integer> fontSizeComboBox;
    private JLabel infoLabel;
    /**
     * Snapshot of all preference keys, taken by setPdfPrintMode before the PDF modes overwrite
     * several of them; returned by getOriginalPreferences.
     */
    private final HashMap<String, String> originalPreferences = new HashMap<>();

    /**
     * Builds every control once, for the life of the shared dialog. Initial values come from
     * preferences and the printer. The item and property listeners on this object are attached
     * near the end, after the initial selections, so setting those selections here runs no
     * settings logic.
     */
    private void initComponents() {
        // Applies the stored orientation before the radio buttons read it below.
        this.printer.setOrientation(pageOrientation(null));
        this.useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormat(null);

        // Index 0 stays null for the custom preset, so setMargins leaves the spinners alone for
        // it.
        this.marginsValuesList = new ArrayList<>(5);
        this.marginsValuesList.add(null);
        this.marginsValuesList.add(Arrays.asList(new Integer[]{0, 0, 0, 0}));
        this.marginsValuesList.add(Arrays.asList(new Integer[]{10, 10, 10, 10}));
        this.marginsValuesList.add(Arrays.asList(new Integer[]{15, 15, 15, 15}));
        this.marginsValuesList.add(Arrays.asList(new Integer[]{20, 20, 20, 20}));

        // JComboBox Renderer
        CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();

        // Init
        dateFormat = DateFormat.getDateInstance();
        // Initial N-up value from the printer; numUpComboBox starts on it.
        pagesPerSheet = printer.getNup();
        // Both bounds start at now until showDialog sets them from the data.
        minSelectableDate = new Date();
        maxSelectableDate = minSelectableDate;

        // Border
        Border lowerDechedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

        // Einstellungen Action
        pageSetupAction = new AbstractActions.AbstractPageSetupAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                printer.showPageSetupDialog();

                pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
                pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
                // Shows the margins the setup dialog left in the printer, converted to whole
                // millimetres.
                updateMarginsUI();
                // Re-applies the paper and clamps the margins; does nothing while
                // handleMediaEvents is false.
                mediaChanged();
            }
        };

        // Vorschau Action Item
        printPreviewAction = new AbstractActions.AbstractPrintPreviewAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String msg = setPrintData();
                if (msg == null) {
                    printer.setPrintPreviewPageNumber(1);
                    printer.showPrintPreviewDialog(PrintTableSettingsDialog.this);
                } else {
                    (new OkDialog(evaClient)).showDialog(PrintTableSettingsDialog.this, null, JOptionPane.ERROR_MESSAGE, laborPlugin.getPluginName(), "Ausdruck", msg);
                }
            }
        };

        // Drucken Action
        printAction = new AbstractActions.AbstractPrintAction() {
            {
                putValue(SHORT_DESCRIPTION, "Startet den Ausdruck");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // In the PDF modes printerChanged returned early and never enabled media handling,
                // so it is enabled here and the preset margins and paper are applied just before
                // printing.
                if (eAbrPrintMode || epaPrintMode) {
                    handleMediaEvents = true;
                    setMargins();
                    mediaChanged();
                    dontSetPrintData = false;
                }
                String msg = setPrintData();
                if (msg == null) {
                    if (!eAbrPrintMode && !epaPrintMode) {
                        // Sheets are pages divided by pages per sheet, rounded up: 7 pages at 2
                        // per sheet give 3 + 1 = 4 sheets; with 3 copies that is 12, above 10, so
                        // confirmation is asked.
                        int numSheets = tablePrinter.getNumberOfPages() / pagesPerSheet + ((tablePrinter.getNumberOfPages() % pagesPerSheet > 0) ? 1 : 0);
                        if ((numSheets * printer.getCopies()) > 10) {
                            if (JOptionPane.showConfirmDialog(PrintTableSettingsDialog.this, "Es werden " + (numSheets * printer.getCopies()) + " Seiten gedruckt.\nMöchten Sie den Druck ausführen?",
                                    "Hinweis",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null) != JOptionPane.YES_OPTION) {
                                // Declining keeps the dialog open with all settings.
                                return;
                            }
                        }
                    }

                    // This action only hides the dialog, which lets showDialog return tablePrinter
                    // to its caller.
                    setVisible(false);
                } else {
                    (new OkDialog(evaClient)).showDialog(PrintTableSettingsDialog.this, null, JOptionPane.ERROR_MESSAGE, laborPlugin.getPluginName(), "Ausdruck", msg);
                }
            }
        };

        // Abbrechen Action
        cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cancel();
            }
        };

        // Drucker-Name Auswahl
        printerComboBox = new JComboBox<>(printer.getAllPrinterNames());
        printerComboBox.setSelectedItem(printer.getPrinter());
        printerComboBox.setRenderer(commonComboBoxRenderer);
        // A fixed prototype string sets the combo width regardless of the printer names.
        printerComboBox.setPrototypeDisplayValue("Microsoft XPS Document Writer");

        // Drucker-Name Label
        printerNameLabel = new JLabel();
        printerNameLabel.setText("Name:");
        printerNameLabel.setDisplayedMnemonic('N');
        printerNameLabel.setLabelFor(printerComboBox);

        // Drucker-Status Label-Name
        printerStatusLabelName = new JLabel();
        printerStatusLabelName.setText("Status:");

        // Drucker-Status Label-Value
        printerStatusLabel = new JLabel();

        // Drucker-Kopien Spinner Model
        copiesSpinner = new JSpinner(new SpinnerNumberModel(printer.getCopies(), 1, 9, 1));
        copiesSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                printer.setCopies((Integer) copiesSpinner.getModel().getValue());
                // Sorting copies needs more than one copy, so the box is disabled at 1.
                collateCheckBox.setEnabled(printer.getCopies() > 1);
            }
        });

        // Drucker-Kopien Label
        copiesLabel = new JLabel();
        copiesLabel.setText("Exemplare:");
        copiesLabel.setDisplayedMnemonic('X');
        copiesLabel.setLabelFor(copiesSpinner);

        // Kopien sortieren CheckBox
        collateCheckBox = new JCheckBox("Sortieren", printer.getCollate());
        // Starts checked whatever the printer's collate value is, because setSelected overrides
        // the constructor argument.
        collateCheckBox.setSelected(true);

        // Beidseitiges Drucken (duplex) CheckBox
        duplexCheckBox = new JCheckBox();
        duplexCheckBox.setText("Beidseitig drucken (duplex)");
        duplexCheckBox.setMnemonic('D');

        // Farbige Bilder auf Drucker drucken CheckBox
        chromaticityCheckBox = new JCheckBox();
        chromaticityCheckBox.setText("Farbig drucken");
        chromaticityCheckBox.setMnemonic('F');

        // Druckauflösung ComboBox
        resolutionComboBox = new JComboBox<>();
        // Filled by printerChanged with the service's supported resolutions, each an int[] of
        // horizontal and vertical DPI.
        resolutionComboBox.setRenderer(new ResolutionComboBoxRenderer());

        // Druckauflösungs Label
        resolutionLabel = new JLabel();
        resolutionLabel.setText("Druckauflösung:");
        resolutionLabel.setLabelFor(resolutionComboBox);

        dpiLabel = new JLabel();
        dpiLabel.setText("DPI");

        resolutionPanel = new JPanel(new MigLayout("nogrid, fillx"));
        resolutionPanel.add(resolutionComboBox);
        resolutionPanel.add(dpiLabel);

        // Drucker Panel
        printerPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        printerPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Drucker"));
        printerPanel.add(printerNameLabel);
        printerPanel.add(printerComboBox, "span 3, wrap");
        printerPanel.add(printerStatusLabelName);
        printerPanel.add(printerStatusLabel, "wrap");
        printerPanel.add(copiesLabel);
        printerPanel.add(copiesSpinner);
        printerPanel.add(collateCheckBox, "wrap");
        printerPanel.add(duplexCheckBox, "span, wrap");
        printerPanel.add(chromaticityCheckBox, "span, wrap");
        printerPanel.add(resolutionLabel);
        printerPanel.add(resolutionPanel, "span 3, wrap");

        // Papierformat ComboBox
        mediaComboBox = new JComboBox<>();
        mediaComboBox.setRenderer(commonComboBoxRenderer);

        // Papierformat Label
        mediaLabel = new JLabel();
        mediaLabel.setText("Papierformat:");
        mediaLabel.setDisplayedMnemonic('P');
        mediaLabel.setLabelFor(mediaComboBox);

        // Immer Drucker-Standard-Papierformat verwenden CheckBox
        useAlwaysDefaultPageFormatCheckBox = new JCheckBox("Immer Drucker‐Standard‐Papierformat verwenden", useAlwaysDefaultPageFormat);
        useAlwaysDefaultPageFormatCheckBox.setMnemonic('K');

        // Seiten pro Blatt Einstellung
        numUpComboBox = new JComboBox<>(numUps);
        // Items are Integer, so the int N-up value is autoboxed and matched with equals.
        numUpComboBox.setSelectedItem(pagesPerSheet);
        numUpComboBox.setRenderer(commonComboBoxRenderer);

        // Seiten pro Blatt Label
        numUpLabel = new JLabel();
        numUpLabel.setText("Seiten pro Blatt:");
        numUpLabel.setLabelFor(numUpComboBox);

        // Skalierung Einstellung
        scaleComboBox = new JComboBox<>(scaleModes);
        // Restores the stored scale label; a stored text not in scaleModes leaves the first entry
        // selected.
        scaleComboBox.setSelectedItem(this.scaleMode(null));
        scaleComboBox.setRenderer(commonComboBoxRenderer);

        // Skalierung Label
        scaleLabel = new JLabel();
        scaleLabel.setText("Skalierung:");
        scaleLabel.setDisplayedMnemonic('L');
        scaleLabel.setLabelFor(scaleComboBox);

        // Ausrichtung Label
        pageOrientationLabel = new JLabel();
        pageOrientationLabel.setText("Ausrichtung:");

        // Hochformat Radio Button
        pageOrientationPortraitButton = new JRadioButton();
        pageOrientationPortraitButton.setText("Hochformat");
        pageOrientationPortraitButton.setMnemonic('H');
        pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);

        // Querformat Radio Button
        pageOrientationLandscapeButton = new JRadioButton();
        pageOrientationLandscapeButton.setText("Querformat");
        pageOrientationLandscapeButton.setMnemonic('Q');
        pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);

        // Ausrichtung Radio Button-Gruppe
        pageOrientationButtonGroup = new ButtonGroup();
        pageOrientationButtonGroup.add(pageOrientationPortraitButton);
        pageOrientationButtonGroup.add(pageOrientationLandscapeButton);

        // Schriftgröße ComboBox
        fontSizeComboBox = new JComboBox<>(fontSizes);
        fontSizeComboBox.setRenderer(commonComboBoxRenderer);
        // The stored size is autoboxed for matching; a size not in fontSizes leaves the first
        // entry selected.
        fontSizeComboBox.setSelectedItem(this.fontSize(null));

        // Schriftgröße Label
        fontSizeLabel = new JLabel();
        fontSizeLabel.setText("Schriftgröße:");
        fontSizeLabel.setDisplayedMnemonic('G');
        fontSizeLabel.setLabelFor(fontSizeComboBox);

        // Gitternetzlinien drucken CheckBox
        printGridCheckBox = new JCheckBox("Gitternetzlinien drucken");
        printGridCheckBox.setMnemonic('Z');
        printGridCheckBox.setSelected(printGrid(null));

        // Schattierung bei jeder zweiten Tabellenzeile drucken CheckBox
        printAlternateStripingCheckBox = new JCheckBox("Schattierung bei jeder zweiten Tabellenzeile drucken");
        printAlternateStripingCheckBox.setMnemonic('W');
        printAlternateStripingCheckBox.setSelected(printAlternateStriping(null));

        // Margin ComboBox
        marginsComboBox = new JComboBox<>(margins);
        // Starts on 'Schmal' (10 mm); setMargins applies it when printerChanged or a PDF-mode
        // print runs.
        marginsComboBox.setSelectedIndex(2);
        // Sets each preset's tool tip by matching the value against margins; the custom entry's
        // tool tip is null.
        marginsComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    if (value.equals(margins[0])) {
                        setToolTipText(marginsToolTips[0]);
                    } else if (value.equals(margins[1])) {
                        setToolTipText(marginsToolTips[1]);
                    } else if (value.equals(margins[2])) {
                        setToolTipText(marginsToolTips[2]);
                    } else if (value.equals(margins[3])) {
                        setToolTipText(marginsToolTips[3]);
                    } else if (value.equals(margins[4])) {
                        setToolTipText(marginsToolTips[4]);
                    }
                }

                return this;
            }
        });

        // Seitenränder Label
        marginsLabel = new JLabel();
        marginsLabel.setText("Seitenränder (mm):");
        marginsLabel.setDisplayedMnemonic('E');
        marginsLabel.setLabelFor(marginsComboBox);

        // Seitenränder Spinner Models
        leftMarginSpinnerModel = new SpinnerNumberModel();
        leftMarginSpinnerModel.setStepSize(1);
        leftMarginSpinnerModel.setMaximum(99);
        // Guarded by handleMarginSpinnerEvents and clears it while running, because
        // leftMarginChanged may set the value again when clamping and would re-enter. A user
        // change switches the preset combo to 'Benutzerdefiniert' unless a preset is being
        // applied.
        leftMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    leftMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        rightMarginSpinnerModel = new SpinnerNumberModel();
        rightMarginSpinnerModel.setStepSize(1);
        rightMarginSpinnerModel.setMaximum(99);
        // Same pattern as the left spinner, calling rightMarginChanged.
        rightMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    rightMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        topMarginSpinnerModel = new SpinnerNumberModel();
        topMarginSpinnerModel.setStepSize(1);
        topMarginSpinnerModel.setMaximum(99);
        // Same pattern as the left spinner, calling topMarginChanged.
        topMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    topMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        bottomMarginSpinnerModel = new SpinnerNumberModel();
        bottomMarginSpinnerModel.setStepSize(1);
        bottomMarginSpinnerModel.setMaximum(99);
        // Same pattern as the left spinner, calling bottomMarginChanged.
        bottomMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    bottomMarginChanged();
                    handleMarginSpinnerEvents = true;
                }
            }
        });

        // Seitenränder Spinners
        leftMarginSpinner = new JSpinner(leftMarginSpinnerModel);
        // Typed text is committed on focus loss through commitMarginEdit, whose setValue triggers
        // the change listener above.
        leftMarginTextField = ((JSpinner.DefaultEditor) leftMarginSpinner.getEditor()).getTextField();
        leftMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(leftMarginSpinnerModel, leftMarginTextField);
            }
        });
        rightMarginSpinner = new JSpinner(rightMarginSpinnerModel);
        rightMarginTextField = ((JSpinner.DefaultEditor) rightMarginSpinner.getEditor()).getTextField();
        rightMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(rightMarginSpinnerModel, rightMarginTextField);
                rightMarginChanged();
            }
        });
        topMarginSpinner = new JSpinner(topMarginSpinnerModel);
        topMarginTextField = ((JSpinner.DefaultEditor) topMarginSpinner.getEditor()).getTextField();
        topMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(topMarginSpinnerModel, topMarginTextField);
            }
        });
        bottomMarginSpinner = new JSpinner(bottomMarginSpinnerModel);
        bottomMarginTextField = ((JSpinner.DefaultEditor) bottomMarginSpinner.getEditor()).getTextField();
        bottomMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(bottomMarginSpinnerModel, bottomMarginTextField);
            }
        });

        // Seitenränder Label
        leftMarginLabel = new JLabel();
        leftMarginLabel.setText("Links:");
        leftMarginLabel.setLabelFor(leftMarginSpinner);
        rightMarginLabel = new JLabel();
        rightMarginLabel.setText("Rechts:");
        rightMarginLabel.setLabelFor(rightMarginSpinner);
        topMarginLabel = new JLabel();
        topMarginLabel.setText("Oben:");
        topMarginLabel.setLabelFor(topMarginSpinner);
        bottomMarginLabel = new JLabel();
        bottomMarginLabel.setText("Unten:");
        bottomMarginLabel.setLabelFor(bottomMarginSpinner);

        // Seitenränder Panel
        marginsPanel = new JPanel(new MigLayout());
        marginsPanel.add(leftMarginLabel);
        marginsPanel.add(leftMarginSpinner, "");
        marginsPanel.add(rightMarginLabel, "gap 10");
        marginsPanel.add(rightMarginSpinner, "wrap");
        marginsPanel.add(topMarginLabel, "");
        marginsPanel.add(topMarginSpinner);
        marginsPanel.add(bottomMarginLabel, "gap 10");
        marginsPanel.add(bottomMarginSpinner, "wrap");

        // Seitenoptionen Panel
        pageOptionsPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        pageOptionsPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Seiteneinstellungen"));
        pageOptionsPanel.add(mediaLabel, "");
        pageOptionsPanel.add(mediaComboBox, "wrap");
        pageOptionsPanel.add(useAlwaysDefaultPageFormatCheckBox, "span, wrap");
        pageOptionsPanel.add(numUpLabel);
        pageOptionsPanel.add(numUpComboBox, "wrap");
        pageOptionsPanel.add(scaleLabel);
        pageOptionsPanel.add(scaleComboBox, "wrap");
        pageOptionsPanel.add(pageOrientationLabel);
        pageOptionsPanel.add(pageOrientationPortraitButton, "split 2");
        pageOptionsPanel.add(pageOrientationLandscapeButton, "gap 20, wrap");
        pageOptionsPanel.add(fontSizeLabel);
        pageOptionsPanel.add(fontSizeComboBox, "wrap");
        pageOptionsPanel.add(printGridCheckBox, "span, wrap");
        pageOptionsPanel.add(printAlternateStripingCheckBox, "span, wrap");
        pageOptionsPanel.add(marginsLabel, "");
        pageOptionsPanel.add(marginsComboBox, "wrap");
        pageOptionsPanel.add(marginsPanel, "gap 10, span");

        // Untersuchungsliste
        columnExtList = new ArrayList<>();
        // The list holds data type keys; the renderer shows each as 'Bezeichnung
        // (LangBezeichnung)' looked up in the table model's type map.
        dataTypesListModel = new DefaultListModel<>();
        dataTypesList = new CheckBoxList(dataTypesListModel);
        dataTypesList.setCellRenderer(new CommonListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
                if (value instanceof String) {
                    // Reads the tableModel field, so the renderer follows whichever model the
                    // latest showDialog installed.
                    LaborDatentyp ldt = tableModel.getLaborDatenTypen().get((String) value);
                    setText(ldt.getBezeichnung() + " (" + ldt.getLangBezeichnung() + ")");
                }
                return this;
            }
        });
        dataTypesList.setClickInCheckBoxOnly(false); // Auch bei Textklick die Checkbox "umschalten"
        dataTypesList.setVisibleRowCount(12);
        dataTypesList.getCheckBoxListSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Each finished change of the checked items rebuilds the print data; adjusting events
        // during a drag are skipped.
        dataTypesList.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    setPrintData();
                }
            }
        });
        dataTypersListScrollPane = new JScrollPane(dataTypesList);

        standardeinteilungenComboBox = new JComboBox<>();
        standardeinteilungenComboBox.setRenderer(commonComboBoxRenderer);

        // Laborwerte Label
        dataTypesLabel = new JLabel();
        dataTypesLabel.setText("Untersuchungen:");
        dataTypesLabel.setDisplayedMnemonic('U');
        dataTypesLabel.setLabelFor(standardeinteilungenComboBox);
        dataTypesLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // Disabled for the 'Vorhandene Untersuchungen' entry, and setPrintData then behaves as if
        // it were checked.
        printOnlyRowsWithDataCheckBox = new JCheckBox("Nur Untersuchungszeilen mit Einträgen im Zeitraum drucken");
        printOnlyRowsWithDataCheckBox.setToolTipText("Es werden keine Zeilen ohne Einträge ausgegeben.");
        printOnlyRowsWithDataCheckBox.setMnemonic('R');
        printOnlyRowsWithDataCheckBox.setSelected(printOnlyRowsWithData(null));

        // Untersuchungs Panel
        dataTypesPanel = new JPanel(new BorderLayout());
        dataTypesPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Druckbereich Untersuchungen (Zeilen)"));
        JPanel sePanel = new JPanel(new BorderLayout());
        sePanel.add(dataTypesLabel, BorderLayout.NORTH);
        sePanel.add(standardeinteilungenComboBox, BorderLayout.SOUTH);
        dataTypesPanel.add(sePanel, BorderLayout.NORTH);
        dataTypesPanel.add(dataTypersListScrollPane, BorderLayout.CENTER);
        dataTypesPanel.add(printOnlyRowsWithDataCheckBox, BorderLayout.SOUTH);

        // Datumsbereich Label
        dateFromLabel = new JLabel();
        dateFromLabel.setText("von");
        dateFromLabel.setDisplayedMnemonic('V');
        // Spinner editor lets the user type or step dates; the German locale sets labels and week
        // layout.
        dateFromChooser = new JDateChooser(new JSpinnerDateEditor());
        dateFromChooser.getJCalendar().setWeekOfYearVisible(true); // Kalenderwoche
        dateFromChooser.setLocale(Locale.GERMAN);
        dateFromChooser.getCalendarButton().setMnemonic('V');
        dateFromChooser.getJCalendar().setDecorationBackgroundVisible(false);
        dateFromChooser.getJCalendar().setFont(dateFromChooser.getJCalendar().getFont());
        // Both choosers start at now; showDialog narrows them to the data range.
        dateFromChooser.setDate(minSelectableDate);
        dateFromChooser.getJCalendar().setTodayButtonVisible(true);
        Misc.patchJDateChooserESC(dateFromChooser);  // ESCAPE-Bug von JDateChooser beheben
        dateFromLabel.setLabelFor(dateFromChooser);

        // Datumsbereich Label
        dateToLabel = new JLabel();
        dateToLabel.setText("bis");
        dateToLabel.setDisplayedMnemonic('B');

        dateToChooser = new JDateChooser(new JSpinnerDateEditor());
        dateToChooser.getJCalendar().setWeekOfYearVisible(true);
        dateToChooser.setLocale(Locale.GERMAN);
        dateToChooser.getCalendarButton().setMnemonic('B');
        dateToChooser.getJCalendar().setDecorationBackgroundVisible(false);
        dateToChooser.getJCalendar().setFont(dateToChooser.getJCalendar().getFont());
        dateToChooser.setDate(maxSelectableDate);
        dateToChooser.getJCalendar().setTodayButtonVisible(true);
        Misc.patchJDateChooserESC(dateToChooser);  // ESCAPE-Bug von JDateChooser beheben
        dateToLabel.setLabelFor(dateToChooser);

        dateRangeQuickSelectComboBox = new JComboBox<>(dateRangeQuickSelectStrings);
        dateRangeQuickSelectComboBox.setRenderer(commonComboBoxRenderer);
        dateRangeQuickSelectComboBox.setMaximumRowCount(11);
        dateRangeQuickSelectComboBox.setToolTipText("Schnellauswahl für Datumsbereiche (Alt+A)");
        // No selection at first, so selecting the stored entry in the first showDialog always
        // fires an event.
        dateRangeQuickSelectComboBox.setSelectedIndex(-1);

        // Disabled, and then treated as checked, while 'Vorhandene Untersuchungen' is chosen.
        printOnlyColumnsWithDataCheckBox = new JCheckBox("Nur Datumsspalten mit Einträgen zum Tag drucken");
        printOnlyColumnsWithDataCheckBox.setToolTipText("Es werden keine Spalten ohne Einträge ausgegeben.");
        printOnlyColumnsWithDataCheckBox.setMnemonic('M');
        printOnlyColumnsWithDataCheckBox.setSelected(printOnlyColumnsWithData(null));

        dateRangePanel = new JPanel(new MigLayout());
        dateRangePanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Druckbereich Datum (Spalten)"));
        dateRangePanel.add(new JLabel(""));
        dateRangePanel.add(dateRangeQuickSelectComboBox, "wrap");
        dateRangePanel.add(dateFromLabel);
        dateRangePanel.add(dateFromChooser, "wrap");
        dateRangePanel.add(dateToLabel);
        dateRangePanel.add(dateToChooser, "wrap");
        dateRangePanel.add(printOnlyColumnsWithDataCheckBox, "span, wrap");

        // Panel Buttons
        printPreviewButton = new JButton();
        printPreviewButton.setAction(printPreviewAction);
        printButton = new JButton();
        printButton.setAction(printAction);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
        buttonPanel.add(printPreviewButton);
        // 'sg' gives print and cancel the same size; 'gap push' moves them to the right edge.
        buttonPanel.add(printButton, "sg, gap push");
        buttonPanel.add(cancelButton, "sg");

        // Info / Status-Label
        infoLabel = new JLabel();

        // Dialog Grid Layout
        setLayout(new MigLayout());
        add(printerPanel, "grow");
        add(dataTypesPanel, "grow, wrap");
        add(pageOptionsPanel, "grow, spany 2");
        add(dateRangePanel, "grow, wrap");
        add(infoLabel, "grow, wrap");
        add(buttonPanel, "grow, spanx 2");

        // Listeners
        dateFromChooser.addPropertyChangeListener(this);
        dateToChooser.addPropertyChangeListener(this);
        printerComboBox.addItemListener(this);
        collateCheckBox.addItemListener(this);
        duplexCheckBox.addItemListener(this);
        chromaticityCheckBox.addItemListener(this);
        resolutionComboBox.addItemListener(this);
        scaleComboBox.addItemListener(this);
        fontSizeComboBox.addItemListener(this);
        numUpComboBox.addItemListener(this);
        mediaComboBox.addItemListener(this);
        marginsComboBox.addItemListener(this);
        printAlternateStripingCheckBox.addItemListener(this);
        printGridCheckBox.addItemListener(this);
        printOnlyColumnsWithDataCheckBox.addItemListener(this);
        printOnlyRowsWithDataCheckBox.addItemListener(this);
        useAlwaysDefaultPageFormatCheckBox.addItemListener(this);
        pageOrientationPortraitButton.addItemListener(this);
        pageOrientationLandscapeButton.addItemListener(this);
        standardeinteilungenComboBox.addItemListener(this);
        dateRangeQuickSelectComboBox.addItemListener(this);

        Icons.setContainerSizeVariant(this);
        SwingUtilities.updateComponentTreeUI(this);

        // Dialog Eigenschaften
        setModal(true);
        setResizable(false);
        this.setIconImages(evaClient.getIconImages());

        // Alt+A focuses the quick-select combo and opens its list, as its tool tip says.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK), "dateRangeQuickSelectComboBox");
        this.getRootPane().getActionMap().put("dateRangeQuickSelectComboBox", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dateRangeQuickSelectComboBox.requestFocus();
                dateRangeQuickSelectComboBox.showPopup();
            }
        });
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        this.getRootPane().getActionMap().put("ESC", cancelAction);
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F12"), "F12");
        this.getRootPane().getActionMap().put("F12", pageSetupAction);
        this.getRootPane().setDefaultButton(printButton);

        // The window close button runs cancel instead of just hiding, so tablePrinter is released
        // and showDialog returns null.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                // Only while visible, so a close event after the dialog is already hidden does not
                // cancel again.
                if (isVisible()) {
                    cancel();
                }
            }
        });

        pack();
    }

    /**
     * Releases the table printer and clears the field before hiding, which makes showDialog return
     * null. Requires tablePrinter to be set, since dispose is called on it.
     */
    private void cancel() {
        tablePrinter.dispose();
        tablePrinter = null;
        setVisible(false);
    }

    /**
     * Switches to fixed output for ePA or eArztbrief. Current preference values are copied first,
     * because the selections below fire itemStateChanged, which stores them, and the ePA branch
     * writes 5 mm margins. In ePA mode the division, type list and date range are also locked and
     * the page layout is fixed.
     */
    private void setPdfPrintMode() {
        originalPreferences.clear();
        try {
            // A failure to read the keys is only logged; originalPreferences then stays empty.
            String[] keys = USER_PREFS_PRINT.keys();
            for (String key : keys) {
                originalPreferences.put(key, USER_PREFS_PRINT.get(key, ""));
            }
        } catch (BackingStoreException ex) {
            this.evaClient.getLogger().log(Level.WARNING, "Registry konnte nicht gesichert werden", ex);
        }
        printerNameLabel.setEnabled(false);
        if (epaPrintMode) {
            // If the printer is listed, selecting it fires itemStateChanged, which sets it on the
            // printer; printerChanged then returns early in this mode.
            printerComboBox.setSelectedItem(epaPrinterName);
        } else if (eAbrPrintMode) {
            // eArztbrief output has no real printer, so an entry with that label is added and
            // selected.
            printerComboBox.addItem("eArztbrief-Anhang");
            printerComboBox.setSelectedItem("eArztbrief-Anhang");
        }
        printerComboBox.setEnabled(false);
        printerStatusLabel.setText("Bereit");
        copiesLabel.setEnabled(false);
        copiesSpinner.setValue(1);
        copiesSpinner.setEnabled(false);
        collateCheckBox.setSelected(true);
        collateCheckBox.setEnabled(false);
        duplexCheckBox.setSelected(false);
        duplexCheckBox.setEnabled(false);
        chromaticityCheckBox.setSelected(true);
        chromaticityCheckBox.setEnabled(false);
        resolutionLabel.setEnabled(false);
        // A single fixed resolution of 400 by 400 DPI is offered.
        int[] resolution = {400, 400};
        resolutionComboBox.addItem(resolution);
        resolutionComboBox.setSelectedItem(resolution);
        resolutionComboBox.setEnabled(false);
        mediaLabel.setEnabled(false);
        // Paper is fixed to the A4 entry; mediaChanged reads this text when the print action
        // applies it.
        mediaComboBox.addItem("A4 (ISO/DIN & JIS)");
        mediaComboBox.setSelectedItem("A4 (ISO/DIN & JIS)");
        mediaComboBox.setEnabled(false);
        useAlwaysDefaultPageFormatCheckBox.setSelected(false);
        useAlwaysDefaultPageFormatCheckBox.setEnabled(false);
        // Enabled even if a real printer earlier set 'Nicht bereit'.
        printAction.setEnabled(true);

        if (epaPrintMode) {
            standardeinteilungenComboBox.setEnabled(false);
            standardeinteilungenComboBox.setSelectedItem("Vorhandene Untersuchungen");
            dataTypesList.setCheckBoxEnabled(false);
            dateRangeQuickSelectComboBox.setEnabled(false);
            dateFromChooser.setEnabled(false);
            dateToChooser.setEnabled(false);

            // These selections fire itemStateChanged, which also stores them as preferences;
            // originalPreferences keeps the earlier values.
            numUpComboBox.setSelectedItem(1);
            scaleComboBox.setSelectedItem("Alle Spalten auf eine Seite");
            pageOrientationPortraitButton.setSelected(true);
            fontSizeComboBox.setSelectedItem(11);
            printGridCheckBox.setSelected(false);
            printAlternateStripingCheckBox.setSelected(true);
            // showDialog reads these 5 mm values back right after this call and applies them to
            // the spinners.
            margin("left_margin", 5);
            margin("right_margin", 5);
            margin("top_margin", 5);
            margin("bottom_margin", 5);
        }
    }

    /**
     * Fills the check list for the current division. The pseudo entry shows every type with data
     * and disables both 'only with data' boxes; a named division shows its configured types. All
     * entries start checked. dontSetPrintData is held true so selectAll does not rebuild, and is
     * left false afterwards, which also ends the suppression begun in showDialog.
     */
    private void setDataTypes() {
        dontSetPrintData = true;
        if (standardEinteilung.equals("Vorhandene Untersuchungen")) {
            printOnlyColumnsWithDataCheckBox.setEnabled(false);
            printOnlyRowsWithDataCheckBox.setEnabled(false);
            tableModel.showAllUsedDatatypes();
        } else {
            printOnlyColumnsWithDataCheckBox.setEnabled(true);
            printOnlyRowsWithDataCheckBox.setEnabled(true);
            tableModel.showDatatypes(standardeinteilungen.get(standardEinteilung));
        }
        dataTypesListModel.clear();
        // The list is read back from the model after showDatatypes, so it holds exactly the types
        // the model reports as used.
        for (String untersuchung : tableModel.getUsedDatatypes()) {
            dataTypesListModel.addElement(untersuchung);
        }

        dataTypesList.selectAll();
        dontSetPrintData = false;
    }

    /**
     * Rebuilds the table for printing and returns null on success or an HTML message when nothing
     * would print. It resets all columns to visible, limits rows to the checked types, hides date
     * columns outside the range or without data, optionally drops rows without data, then sets
     * font, grid, striping, page rules and header. While dontSetPrintData is true it returns an
     * empty string, which callers testing for null treat as failure.
     */
    private String setPrintData() {
        if (dontSetPrintData) {
            return "";
        }
        // Messages written below appear in dark red, two points larger than the dialog font.
        infoLabel.setForeground(Color.RED.darker());
        this.infoLabel.setFont(this.infoLabel.getFont().deriveFont((float) (this.getFont().getSize() + 2)));

        // Undoes the previous call's hiding; columnExtList is used because hidden columns cannot
        // be reached through the table.
        for (TableColumnExt columnExt : columnExtList) {
            columnExt.setVisible(true);
        }

        // Print: Untersuchungen
        List<String> dataTypes = new LinkedList<>();
        // Checked entries of the list, in list order; none checked ends the rebuild with a
        // message.
        for (Object o : dataTypesList.getCheckBoxListSelectedValues()) {
            dataTypes.add((String) o);
        }
        if (dataTypes.isEmpty()) {
            String msg = "<html>Es sind keine Druckdaten vorhanden.<br>Bitte selektieren Sie mindestens eine Untersuchung.</html>";
            infoLabel.setText(msg);
            return msg;
        }
        // The model now lists only checked types, so table rows match them.
        tableModel.showDatatypes(dataTypes);

        // Print: Untersuchungs-Daten
        TreeMap<Date, TreeMap<String, String>> laborDaten = tableModel.getData();

        // Print: Datums-Spalten
        List<TableColumnExt> columnExtHiddenList = new ArrayList<>();
        // The range runs from midnight of the first chosen day to the last millisecond of the last
        // day, so each column dated on one of those days falls inside.
        Calendar calLow = this.dateFromChooser.getCalendar();
        calLow.set(Calendar.HOUR_OF_DAY, 0);
        calLow.set(Calendar.MINUTE, 0);
        calLow.set(Calendar.SECOND, 0);
        calLow.set(Calendar.MILLISECOND, 0);
        Calendar calHigh = this.dateToChooser.getCalendar();
        calHigh.set(Calendar.HOUR_OF_DAY, 23);
        calHigh.set(Calendar.MINUTE, 59);
        calHigh.set(Calendar.SECOND, 59);
        calHigh.set(Calendar.MILLISECOND, 999);
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        Calendar cal = Calendar.getInstance();
        for (TableColumnExt columnExt : columnExtList) {
            try {
                // Headers are dd.MM.yyyy strings; the parsed Date is midnight of that day and also
                // the key into laborDaten. A header that fails to parse is logged and left
                // visible.
                Date headerDate = df.parse((String) columnExt.getHeaderValue());
                cal.setTime(headerDate);
                // Compares the instant one second after the header's midnight; it lies inside
                // calLow to calHigh exactly when the header day is one of the chosen days.
                long headerDateMillis = headerDate.getTime() + 1000;
                if (headerDateMillis >= calLow.getTimeInMillis() && headerDateMillis <= calHigh.getTimeInMillis()) {
                    // Heutige Spalte ohne Daten -> nicht anzeigen
                    if (DateUtils.isToday(cal) && laborDaten.containsKey(headerDate) && laborDaten.get(headerDate).isEmpty()) {
                        columnExtHiddenList.add(columnExt);
                        continue;
                    }

                    // Alle Spalten drucken oder Spalte nicht leer? -> anzeigen
                    if ((!printOnlyColumnsWithDataCheckBox.isSelected() && printOnlyColumnsWithDataCheckBox.isEnabled())
                        || (laborDaten.containsKey(headerDate) && !laborDaten.get(headerDate).isEmpty())) {

                        // Überprüfe, ob wirklich Eintrag zum Tag Druckdaten vorhanden sind
                        if (printOnlyColumnsWithDataCheckBox.isSelected() || !printOnlyColumnsWithDataCheckBox.isEnabled()) {
                            // In 'only with data' mode a column passes only if some current row's
                            // type has a value on that day; dataForDate is non-null here, since in
                            // this mode the enclosing test could only pass through containsKey. In
                            // 'all columns' mode this check is skipped and even empty columns
                            // print.
                            TreeMap<String, String> dataForDate = laborDaten.get(headerDate);
                            boolean hasData = false;
                            for (int row = 0; row < table.getRowCount(); row++) {
                                // View row maps straight to model row because the sorter was
                                // removed; rows without a type are skipped.
                                String dataType = tableModel.getUsedDatatype(table.convertRowIndexToModel(row));
                                if (dataType != null) {
                                    if (dataForDate.get(dataType) != null) {
                                        hasData = true;
                                        break;
                                    }
                                }
                            }
                            if (!hasData) {
                                columnExtHiddenList.add(columnExt);
                            }
                        }
                    } else {
                        // No entry for that day, and only columns with data are wanted.
                        columnExtHiddenList.add(columnExt);
                    }
                } else {
                    // Outside the chosen date range.
                    columnExtHiddenList.add(columnExt);
                }
            } catch (ParseException ex) {
                this.evaClient.getLogger().log(Level.WARNING, "", ex);
            }
        }

        // keine Spalte zu drucken? -> Hinweis anzeigen
        if (columnExtHiddenList.size() == columnExtList.size()) {
            String msg = "<html>Es sind keine Druckdaten vorhanden.<br>Bitte selektieren Sie mindestens eine Datumsspalte.</html>";
            infoLabel.setText(msg);
            return msg;
        }
        // Hiding waits until here so the check above can see whether anything remains.
        for (TableColumnExt columnExt : columnExtHiddenList) {
            columnExt.setVisible(false);
        }

        // Print: Leere Zeilen ausblenden
        if (printOnlyRowsWithDataCheckBox.isSelected() || !printOnlyRowsWithDataCheckBox.isEnabled()) {
            List<String> dataTypesToShow = new LinkedList<>();
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                String usedDataType = tableModel.getUsedDatatype(table.convertRowIndexToModel(row));
                if (dataTypes.contains(usedDataType)) {
                    for (int col = 0; col < table.getColumnCount(false); col++) { // false - nur sichtbare Columns
                        if (table.getColumnExt(col).isVisible()) {
                            // Cell values are cast to String; an empty string counts as no entry.
                            if (!((String) tableModel.getValueAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(col))).isEmpty()) {
                                dataTypesToShow.add(usedDataType);
                                break;
                            }
                        }
                    }
                }
            }
            if (dataTypesToShow.isEmpty()) {
                String msg = "<html>Es sind keine Druckdaten vorhanden.<br>Bitte selektieren Sie mindestens eine Untersuchung.</html>";
                infoLabel.setText(msg);
                return msg;
            }
            tableModel.showDatatypes(dataTypesToShow);
        }

        float fontSize;
        try {
            // The selected Integer becomes a float through its text; a parse failure falls back to
            // defaultFontSize.
            fontSize = Float.parseFloat(String.valueOf(((Integer) fontSizeComboBox.getSelectedItem()).intValue()));
        } catch (NumberFormatException ignore) {
            fontSize = defaultFontSize;
        }
        // Bold monospaced font for the cell renderer and row height; header and table keep their
        // own face in plain style at the same size.
        Font tableFont = new Font("Monospaced", Font.BOLD, (int) fontSize);
        boolean showGrid = printGridCheckBox.isSelected();
        boolean showAlternateStriping = printAlternateStripingCheckBox.isSelected();
        boolean printColor = chromaticityCheckBox.isSelected();

        // Einstellungen bezogen auf die Bildschirmansicht
        table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.PLAIN, fontSize));
        table.setFont(table.getFont().deriveFont(Font.PLAIN, fontSize));
        int fontHeight = table.getFontMetrics(tableFont).getHeight();
        // Row height is the bold font's line height plus 2 pixels, e.g. 13 + 2 = 15.
        table.setRowHeight(fontHeight + 2);
        // The renderer receives the inverse of the colour option as its second argument.
        table.setDefaultRenderer(String.class, new LaborTableCellRenderer(tableFont, !printColor));
        table.setShowGrid(showGrid);
        // With striping off, the stripe length is the row count, or 1000 for an empty table, so
        // all rows fall into the first stripe and no alternation shows.
        table.setHighlighters(showAlternateStriping ? HighlighterFactory.createAlternateStriping()
            : HighlighterFactory.createAlternateStriping(table.getRowCount() > 0 ? table.getRowCount() : 1000));
        JScrollPane scrollPane = new JScrollPane(table);
        // Builds row headers for this table and scroll pane from the three titles, with the same
        // grid and striping choices.
        new JTableRowHeaders(table, tableModel, scrollPane, showGrid, showAlternateStriping, tableHeaderTitle, 3);
        // Sizes every column to its content at the new font.
        table.packAll();

        JFrame frame = new JFrame(); // Hack!!! JTable benötigt eine Parent-Komponente um selbiges JTableHeader der JScrollPane hinzuzufügen
        frame.setLayout(new BorderLayout(0, 0));
        frame.add(scrollPane, BorderLayout.CENTER);
        frame.pack(); // Hack!!!
        // Disposed right after pack; only the side effect of packing is needed.
        frame.dispose();

        // Index order follows scaleModes: 0 none, 1 all columns on one page, 2 all rows on one
        // page, 3 both; the rule is 0 in each direction that must fit on one page.
        switch (scaleComboBox.getSelectedIndex()) {
            case 1: // Alle Spalten auf eine Seite
                tablePrinter.setHorizontalPageRule(0);
                tablePrinter.setVerticalPageRule(5);
                break;
            case 2: // Alle Zeilen auf eine Seite
                tablePrinter.setHorizontalPageRule(5);
                tablePrinter.setVerticalPageRule(0);
                break;
            case 3: // Alles auf eine Seite
                tablePrinter.setHorizontalPageRule(0);
                tablePrinter.setVerticalPageRule(0);
                break;
            case 0: // Keine Skalierung
            default:
                tablePrinter.setHorizontalPageRule(5);
                tablePrinter.setVerticalPageRule(5);
                break;
        }
        // Page header in three HTML lines: practice details, plugin name with the formatted date
        // range, and the patient line.
        StringBuilder labelHtml = new StringBuilder("<html>");
        labelHtml.append(this.praxisString);
        labelHtml.append("<br>");
        labelHtml.append(this.laborPlugin.getPluginName()).append(" ").append(dateFormat.format(dateFromChooser.getDate())).append(" - ").append(dateFormat.format(dateToChooser.getDate()));
        labelHtml.append("<br>");
        labelHtml.append(patientString);
        labelHtml.append("</html>");
        JLabel headerLabel = new JLabel();
        headerLabel.setFont(table.getFont().deriveFont(fontSize));
        headerLabel.setText(labelHtml.toString());
        // Outside lines follow the grid option.
        tablePrinter.setOutsideLines(showGrid);
        tablePrinter.setLeftHeader(headerLabel);
        tablePrinter.setFooterFont(table.getFont());
        // Clears any earlier error message on success.
        infoLabel.setText(null);

        return null;
    }

    /**
     * Applies the selected print service: fills paper sizes and resolutions, sets colour and
     * duplex support, shows the ready state, applies copies, colour and the preset margins,
     * re-applies the paper and saves the printer name. Does nothing in the PDF modes. The ePA
     * printer is refused for normal printing and replaced by the last saved printer or the first
     * other one; with no other printer the dialog is cancelled.
     */
    private void printerChanged() {
        if (eAbrPrintMode || epaPrintMode) {
            return;
        }
        // Wenn ein ePA-Drucker ausgewählt wird, darf der nur für die ePA verwendet werden
        if (Objects.equals(this.printerComboBox.getSelectedItem(), epaPrinterName)) {
            // Deferred, so the replacement is selected after the current selection event has
            // finished; that new selection runs printerChanged again for the replacement printer.
            SwingUtilities.invokeLater(() -> {
                // Alle Drucker auflisten
                ArrayList<String> availablePrinters = new ArrayList<>(Arrays.asList(this.printer.getAllPrinterNames()));
                // Every other installed printer is a possible replacement.
                availablePrinters.remove(epaPrinterName);
                if (!availablePrinters.isEmpty()) {
                    OkDialog.getInstance(this.evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "EVA-Laborblatt",
                        "Drucker nicht erlaubt", "" +
                            "<html>Der ePA-Drucker darf nicht für den Laborblatt-Druck verwendet werden." +
                            "<br><br>" +
                            "Wählen Sie stattdessen mit Rechtsklick eine Spalte aus und klicken Sie auf" +
                            "<br>" +
                            "\"Alle Daten des [Datum] in die ePA hochladen\"." +
                            "</html>");

                    // Drucker-Auswahl wieder auf den ursprünglichen ändern
                    // Letzten ausgewählten Drucker suchen
                    String lastPrinter = USER_PREFS_PRINT.get("printer_name", "");
                    // Kein letzter Drucker oder nicht mehr installiert
                    if (lastPrinter.isEmpty() || !availablePrinters.contains(lastPrinter)) {
                        // Ersten verfügbaren Drucker setzen
                        this.printerComboBox.setSelectedItem(availablePrinters.get(0));
                    } else {
                        this.printerComboBox.setSelectedItem(lastPrinter);
                    }
                } else {
                    // Wenn kein Drucker installiert ist, kann man nicht drucken
                    OkDialog.getInstance(this.evaClient).showDialog(this, null, JOptionPane.INFORMATION_MESSAGE, "EVA-Laborblatt",
                        "Kein Drucker verfügbar", "" +
                            "<html>Der ePA-Drucker darf nicht für den Laborblatt-Druck verwendet werden." +
                            "<br><br>" +
                            "Wählen Sie stattdessen mit Rechtsklick eine Spalte aus und klicken Sie auf" +
                            "<br>" +
                            "\"Alle Daten des [Datum] in die ePA hochladen\"." +
                            "<br><br>" +
                            "Da Sie keinen anderen Drucker installiert haben, können Sie das Laborblatt" +
                            "<br>" +
                            "nicht drucken." +
                            "</html>");
                    // With no other printer the dialog is cancelled, so showDialog returns null.
                    this.cancel();
                }
            });
            // Nothing below may run for the ePA printer.
            return;
        }
        // All three gates are closed while combos are refilled, so the many resulting item and
        // spinner events do nothing.
        handleMediaEvents = false;
        handleMarginSpinnerEvents = false;
        handleMarginComboBoxEvents = false;
        PrintService printService = printer.getPrinterJob().getPrintService();
        PrintServiceAttributeSet supportedAttributes = printService.getAttributes();

        // Colour support is read from the service's attributes, resolution and duplex support from
        // its supported categories, compared by class name.
        Boolean colorIsSupported = supportedAttributes.containsValue(ColorSupported.SUPPORTED);
        Boolean resolutionIsSupported = false;
        Boolean sidesIsSupported = false;
        Class<?>[] supportedAttributeCategories = printService.getSupportedAttributeCategories();
        for (Class<?> supportedAttributCategorie : supportedAttributeCategories) {
            if (supportedAttributCategorie.getName().equals(PrinterResolution.class.getName())) {
                resolutionIsSupported = true;
            } else if (supportedAttributCategorie.getName().equals(Sides.class.getName())) {
                sidesIsSupported = true;

            }
        }
        // The previous set is cleared before the printer's current request set takes its place, so
        // attributes chosen for an earlier printer do not carry over.
        if (attributeSet != null) {
            attributeSet.clear();
        }
        attributeSet = printer.getPrintRequestAttributeSet();

        // Get JComboBox Details
        List<String> mediaSizes = Arrays.asList(printer.getMediaSizes());
        String oldMediaSize = (String) mediaComboBox.getSelectedItem();
        String defaultMediaSize = "A4 (ISO/DIN & JIS)";
        Object o = printService.getDefaultAttributeValue(Media.class);
        if (o instanceof MediaSizeName) {
            defaultMediaSize = PrintUtil.mediaSizeNameMap.getOrDefault(o.toString(), "A4 (ISO/DIN & JIS)");
        }

        mediaComboBox.removeAllItems();
        for (String media : mediaSizes) {
            mediaComboBox.addItem(media);
        }
        mediaComboBox.setEnabled(mediaComboBox.getModel().getSize() > 0);

        // Choose Media Size
        mediaComboBox.setEnabled(mediaComboBox.getModel().getSize() > 0);
        // Choice order: the service default when 'always default' is set and it is offered, else
        // the previous choice if still offered, else the A4 label.
        if (useAlwaysDefaultPageFormat && mediaSizes.contains(defaultMediaSize)) {
            mediaComboBox.setSelectedItem(defaultMediaSize);
        } else if (mediaSizes.contains(oldMediaSize)) {
            mediaComboBox.setSelectedItem(oldMediaSize);
        } else {
            mediaComboBox.setSelectedItem("A4 (ISO/DIN & JIS)");
        }

        chromaticityCheckBox.setEnabled(colorIsSupported);
        // The listener is removed while the stored colour choice is applied, so nothing is written
        // back; colour is only on when the printer supports it and the preference is true.
        chromaticityCheckBox.removeItemListener(this);
        chromaticityCheckBox.setSelected(colorIsSupported && processBooleanPreferences("chromatic_print", false, null));
        chromaticityCheckBox.addItemListener(this);
        if (colorIsSupported) {
            // Request attributes mirror the current check boxes, for supported features only.
            attributeSet.add((chromaticityCheckBox.isSelected()) ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
        }
        if (sidesIsSupported) {
            attributeSet.add((duplexCheckBox.isSelected() ? Sides.DUPLEX : Sides.ONE_SIDED));
        }
        duplexCheckBox.setEnabled(sidesIsSupported);

        // The listener stays off while the list is refilled; the service default resolution, or
        // 600 by 600 DPI when it reports none, is preselected when it appears among the supported
        // values.
        resolutionComboBox.removeItemListener(this);
        resolutionComboBox.removeAllItems();

        if (resolutionIsSupported) {
            // Get the default printer resolution
            PrinterResolution printerResolution = (PrinterResolution) printService.getDefaultAttributeValue(PrinterResolution.class);
            int[] defaultResolutionDPI = {600, 600};
            if (printerResolution != null) {
                defaultResolutionDPI = printerResolution.getResolution(PrinterResolution.DPI);
            }

            // Get the supported printer resolutions
            PrinterResolution[] printerResolutions = (PrinterResolution[]) printService.getSupportedAttributeValues(PrinterResolution.class, null, null);
            for (PrinterResolution resolution : printerResolutions) {
                int[] resolutionDPI = resolution.getResolution(PrinterResolution.DPI);
                resolutionComboBox.addItem(resolutionDPI);
                // Default auswählen
                if (defaultResolutionDPI[0] == resolutionDPI[0] && defaultResolutionDPI[1] == resolutionDPI[1]) {
                    resolutionComboBox.setSelectedItem(resolutionDPI);
                }
            }

            resolutionComboBox.addItemListener(this);
        }

        // Resolution controls are usable only when at least one value was listed.
        resolutionLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        resolutionComboBox.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        dpiLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);

        // Drucker bereit?
        PrinterIsAcceptingJobs printerIsAcceptingJobs = printService.getAttribute(PrinterIsAcceptingJobs.class);
        // Only a printer accepting jobs enables page setup and printing; otherwise the status
        // reads 'Nicht bereit' in dark red.
        if (printerIsAcceptingJobs.equals(PrinterIsAcceptingJobs.ACCEPTING_JOBS)) {
            printerStatusLabel.setText("Bereit");
            printerStatusLabel.setForeground(Color.BLACK);
            pageSetupAction.setEnabled(true);
            printAction.setEnabled(true);
        } else {
            printerStatusLabel.setText("Nicht bereit");
            printerStatusLabel.setForeground(Color.RED.darker());
            pageSetupAction.setEnabled(false);
            printAction.setEnabled(false);
        }

        // Kopien
        printer.setCopies((Integer) copiesSpinner.getModel().getValue());
        collateCheckBox.setEnabled(printer.getCopies() > 1);
        printer.setCollate(collateCheckBox.isSelected());

        // Farbe
        printer.setPageImagesMonochrome(!chromaticityCheckBox.isEnabled() || !chromaticityCheckBox.isSelected());
        // Spinner events are on while the preset is applied, so each spinner's listener clamps its
        // value and pushes it to the printer; handleMarginComboBoxEvents is still false, so the
        // combo stays on the preset.
        handleMarginSpinnerEvents = true;

        setMargins();

        // Spinner events off again and media on for mediaChanged, which turns spinner events back
        // on when it finishes.
        handleMarginSpinnerEvents = false;
        handleMediaEvents = true;

        // Seite
        mediaChanged();
        // From here on a manual spinner change switches the preset combo to 'Benutzerdefiniert'.
        handleMarginComboBoxEvents = true;

        // Save Drucker Settings
        USER_PREFS_PRINT.put("printer_name", printer.getPrinter());
    }

    /**
     * Copies the chosen preset's millimetre values into the four spinners; index 0, custom, leaves
     * them unchanged. Whether the printer follows depends on handleMarginSpinnerEvents at the time
     * of the call, which printerChanged turns on first.
     */
    private void setMargins() {
        if (marginsComboBox.getSelectedIndex() > 0) {
            List<Integer> marginValues = marginsValuesList.get(marginsComboBox.getSelectedIndex());
            if (marginValues != null) {
                leftMarginSpinnerModel.setValue(marginValues.get(0));
                rightMarginSpinnerModel.setValue(marginValues.get(1));
                topMarginSpinnerModel.setValue(marginValues.get(2));
                bottomMarginSpinnerModel.setValue(marginValues.get(3));
            }
        }
    }

    /**
     * Commits typed spinner text on focus loss; non-integer text is ignored and the model keeps
     * its value. SpinnerNumberModel.setValue does not enforce its bounds, so an out-of-range
     * number is clamped by keepMarginInRange when the spinner listener is active.
     */
    private void commitMarginEdit(SpinnerNumberModel spinnerNumberModel, JFormattedTextField textField) {
        try {
            spinnerNumberModel.setValue(Integer.valueOf(textField.getText()));
        } catch (NumberFormatException ignore) {
        }
    }

    /**
     * Rotates the printer's margins with the page. From portrait to landscape the new left, right,
     * top and bottom are the old bottom, top, left and right; the reverse turn undoes it. Example:
     * portrait 10, 20, 30, 40 (left, right, top, bottom) becomes landscape 40, 30, 10, 20, and
     * turning back gives 10, 20, 30, 40. The new orientation is stored and the spinners refreshed.
     */
    private void orientationChanged() {
        // Seitenränder beim wechseln umdrehen!!!
        int oldOrientation = printer.getOrientation();
        double oldLeftMargin = printer.getLeftMargin();
        double oldRightMargin = printer.getRightMargin();
        double oldTopMargin = printer.getTopMargin();
        double oldBottomMargin = printer.getBottomMargin();

        if (pageOrientationPortraitButton.isSelected()) {
            printer.setOrientation(PageFormat.PORTRAIT);
        } else { // Landscape
            printer.setOrientation(PageFormat.LANDSCAPE);
        }

        int newOrientation = printer.getOrientation();
        // umdrehen der Seitenränder
        if (oldOrientation == PageFormat.PORTRAIT && newOrientation == PageFormat.LANDSCAPE) {
            printer.setMargins(oldBottomMargin, oldTopMargin, oldLeftMargin, oldRightMargin);
        } else if (oldOrientation == PageFormat.LANDSCAPE && newOrientation == PageFormat.PORTRAIT) {
            printer.setMargins(oldTopMargin, oldBottomMargin, oldRightMargin, oldLeftMargin);
        }
        pageOrientation(newOrientation);
        // Spinner values set here reach their listeners only while handleMarginSpinnerEvents is
        // true.
        updateMarginsUI();
    }

    /**
     * Sets each spinner's minimum to the printer's minimum margin and its maximum to just under
     * half the printable length, in whole millimetres, and raises any value below the new minimum.
     * Paper sizes and minimums are in points (1/72 inch); negative minimums count as 0. Example: a
     * 595-point width with zero minimums gives 595 × 25.4 / 72 / 2 ≈ 104.95, truncated to 104,
     * minus 1 = 103 mm; a 12-point minimum rounds to 4 mm.
     */
    private void calculateMarginBorders() {
        int orientation = printer.getOrientation();

        // calculate margin
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        int halfPageWidthMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72 / 2) - 1;
        int halfPageHeightMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72 / 2) - 1;
        int leftMinimumMarginMM = (int) Math.round(leftMinimumMargin * 25.4 / 72);
        int rightMinimumMarginMM = (int) Math.round(rightMinimumMargin * 25.4 / 72);
        int topMinimumMarginMM = (int) Math.round(topMinimumMargin * 25.4 / 72);
        int bottomMinimumMarginMM = (int) Math.round(bottomMinimumMargin * 25.4 / 72);

        leftMarginSpinnerModel.setMinimum(leftMinimumMarginMM);
        leftMarginSpinnerModel.setMaximum(halfPageWidthMM);
        if (leftMarginSpinnerModel.getNumber().intValue() < leftMinimumMarginMM) {
            leftMarginSpinnerModel.setValue(leftMinimumMarginMM);
        }
        rightMarginSpinnerModel.setMinimum(rightMinimumMarginMM);
        rightMarginSpinnerModel.setMaximum(halfPageWidthMM);
        if (rightMarginSpinnerModel.getNumber().intValue() < rightMinimumMarginMM) {
            rightMarginSpinnerModel.setValue(rightMinimumMarginMM);
        }
        topMarginSpinnerModel.setMinimum(topMinimumMarginMM);
        topMarginSpinnerModel.setMaximum(halfPageHeightMM);
        if (topMarginSpinnerModel.getNumber().intValue() < topMinimumMarginMM) {
            topMarginSpinnerModel.setValue(topMinimumMarginMM);
        }
        bottomMarginSpinnerModel.setMinimum(bottomMinimumMarginMM);
        bottomMarginSpinnerModel.setMaximum(halfPageHeightMM);
        if (bottomMarginSpinnerModel.getNumber().intValue() < bottomMinimumMarginMM) {
            bottomMarginSpinnerModel.setValue(bottomMinimumMarginMM);
        }
    }

    /**
     * Applies the selected paper and keeps the margins inside it. The paper size is read back in
     * points and set explicitly, then each margin, held by the printer in inches, is capped at
     * half the printable length minus one inch and raised to the printer minimum. Spinner bounds
     * and values are then rebuilt from the printer, with spinner events off so they are not sent
     * back.
     */
    private void mediaChanged() {
        if (!handleMediaEvents) {
            return;
        }
        handleMarginSpinnerEvents = false;
        String media = (String) mediaComboBox.getSelectedItem();
        printer.setMediaSize(media);

        // Papiergröße des gewählten Formats fest setzen
        double paperWidth = printer.getPaperWidth();
        double paperHeight = printer.getPaperHeight();
        printer.setPaperSize(paperWidth, paperHeight);
        printer.setMediaSize(media);

        // calculate margin
        int orientation = printer.getOrientation();
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        // Half sizes are in inches: a 595-point width with zero minimums gives 595 / 72 / 2 − 1 ≈
        // 3.13, so a 4-inch left margin becomes 3.13.
        double halfPageWidth = ((paperWidth - leftMinimumMargin - rightMinimumMargin) / 72 / 2.0) - 1;
        double halfPageHeight = ((paperHeight - topMinimumMargin - bottomMinimumMargin) / 72 / 2.0) - 1;
        double oldLeftMargin = printer.getLeftMargin();
        double oldRightMargin = printer.getRightMargin();
        double oldTopMargin = printer.getTopMargin();
        double oldBottomMargin = printer.getBottomMargin();
        double newLeftMargin = (oldLeftMargin < halfPageWidth) ? oldLeftMargin : halfPageWidth;
        double newRightMargin = (oldRightMargin < halfPageWidth) ? oldRightMargin : halfPageWidth;
        double newTopMargin = (oldTopMargin < halfPageHeight) ? oldTopMargin : halfPageHeight;
        double newBottomMargin = (oldBottomMargin < halfPageHeight) ? oldBottomMargin : halfPageHeight;
        // Minimums in points are divided by 72 so they compare in inches.
        printer.setMargins(Math.max(newLeftMargin, leftMinimumMargin / 72),
            Math.max(newRightMargin, rightMinimumMargin / 72),
            Math.max(newTopMargin, topMinimumMargin / 72),
            Math.max(newBottomMargin, bottomMinimumMargin / 72));

        calculateMarginBorders();
        updateMarginsUI();
        handleMarginSpinnerEvents = true;
    }

    /**
     * Clamps the left spinner to its millimetre range, then converts to inches for the printer,
     * never below the printer's minimum. Example: 15 mm gives 15 / 25.4 ≈ 0.59 in; with a 12-point
     * minimum (≈ 0.17 in) 0.59 is used.
     */
    private void leftMarginChanged() {
        int orientation = printer.getOrientation();
        // calculate margin
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72 / 2) - 1;
        keepMarginInRange(leftMarginSpinnerModel, (int) Math.round(leftMinimumMargin * 25.4 / 72), halfPageMM);
        double margin = Math.max(leftMarginSpinnerModel.getNumber().intValue() / 25.4, leftMinimumMargin / 72);
        printer.setLeftMargin(Math.max(margin, 0));
    }

    /**
     * Same conversion as leftMarginChanged for the right margin, bounded by half the printable
     * width.
     */
    private void rightMarginChanged() {
        int orientation = printer.getOrientation();
        // calculate margin
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72 / 2) - 1;
        keepMarginInRange(rightMarginSpinnerModel, (int) Math.round(rightMinimumMargin * 25.4 / 72), halfPageMM);
        double margin = Math.max(rightMarginSpinnerModel.getNumber().intValue() / 25.4, rightMinimumMargin / 72);
        printer.setRightMargin(Math.max(margin, 0));
    }

    /**
     * Same conversion as leftMarginChanged for the top margin, bounded by half the printable
     * height.
     */
    private void topMarginChanged() {
        int orientation = printer.getOrientation();
        // calculate margin
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        int halfPageMM = ((int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72 / 2)) - 1;
        keepMarginInRange(topMarginSpinnerModel, (int) Math.round(topMinimumMargin * 25.4 / 72), halfPageMM);
        double margin = Math.max(topMarginSpinnerModel.getNumber().intValue() / 25.4, topMinimumMargin / 72);
        printer.setTopMargin(Math.max(margin, 0));
    }

    /**
     * Same conversion as leftMarginChanged for the bottom margin, bounded by half the printable
     * height.
     */
    private void bottomMarginChanged() {
        int orientation = printer.getOrientation();
        // calculate margin
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        int halfPageMM = ((int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72 / 2)) - 1;
        keepMarginInRange(bottomMarginSpinnerModel, (int) Math.round(bottomMinimumMargin * 25.4 / 72), halfPageMM);
        double margin = Math.max(bottomMarginSpinnerModel.getNumber().intValue() / 25.4, bottomMinimumMargin / 72);
        printer.setBottomMargin(Math.max(margin, 0));
    }

    /**
     * Moves an out-of-range value to the nearer bound: with range 4 to 103, 120 becomes 103 and 2
     * becomes 4. The setValue fires the spinner's change listener.
     */
    private void keepMarginInRange(SpinnerNumberModel spinnerNumberModel, int min, int max) {
        int num = spinnerNumberModel.getNumber().intValue();
        if (num < min) {
            spinnerNumberModel.setValue(min);
        } else if (num > max) {
            spinnerNumberModel.setValue(max);
        }
    }

    /**
     * Shows the printer's margins, held in inches, as rounded millimetres: 0.59 in × 25.4 ≈ 14.99,
     * shown as 15.
     */
    private void updateMarginsUI() {
        leftMarginSpinnerModel.setValue((int) Math.round(printer.getLeftMargin() * 25.4));
        rightMarginSpinnerModel.setValue((int) Math.round(printer.getRightMargin() * 25.4));
        topMarginSpinnerModel.setValue((int) Math.round(printer.getTopMargin() * 25.4));
        bottomMarginSpinnerModel.setValue((int) Math.round(printer.getBottomMargin() * 25.4));
    }

    /**
     * Reagiert auf Änderungen der Auswahl-Komponenten (ComboBoxen, CheckBoxen, Radio Buttons).
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // The first chain handles check boxes on both SELECTED and DESELECTED; grid and striping
        // only store the preference and take effect at the next setPrintData.
        Object source = e.getItemSelectable();

        if (source.equals(collateCheckBox)) {
            // The attribute set is the printer's request set once printerChanged has run; before
            // that it is the placeholder that ignores these calls.
            attributeSet.remove(SheetCollate.class);
            attributeSet.add((collateCheckBox.isSelected()) ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
            printer.setCollate(collateCheckBox.isSelected());
        } else if (source.equals(duplexCheckBox)) {
            attributeSet.remove(Sides.class);
            attributeSet.add((duplexCheckBox.isSelected()) ? Sides.DUPLEX : Sides.ONE_SIDED);
        } else if (source.equals(chromaticityCheckBox)) {
            attributeSet.remove(Chromaticity.class);
            attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
            printer.setPageImagesMonochrome(!chromaticityCheckBox.isSelected());
            // The colour preference is written only here; printerChanged reads it back when a
            // printer is selected.
            processBooleanPreferences("chromatic_print", false, chromaticityCheckBox.isSelected());
        } else if (source.equals(useAlwaysDefaultPageFormatCheckBox)) {
            this.useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormatCheckBox.isSelected();
            useAlwaysDefaultPageFormat(this.useAlwaysDefaultPageFormat);
            // Re-runs printerChanged so the paper choice follows the new rule at once.
            printerChanged();
        } else if (source.equals(printAlternateStripingCheckBox)) {
            this.printAlternateStriping(printAlternateStripingCheckBox.isSelected());
        } else if (source.equals(printGridCheckBox)) {
            this.printGrid(printGridCheckBox.isSelected());
        } else if (source.equals(printOnlyColumnsWithDataCheckBox)) {
            this.printOnlyColumnsWithData(printOnlyColumnsWithDataCheckBox.isSelected());
            setPrintData();
        } else if (source.equals(printOnlyRowsWithDataCheckBox)) {
            this.printOnlyRowsWithData(printOnlyRowsWithDataCheckBox.isSelected());
            setPrintData();
        }

        // The second chain reacts only to SELECTED, because combos and radio buttons also send
        // DESELECTED for the old item; this keeps each change to one run.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getSource().equals(standardeinteilungenComboBox)) {
                Object selectedItem = standardeinteilungenComboBox.getSelectedItem();
                if (selectedItem != null) {
                    // During showDialog's setup dontSetPrintData is true, so only the name is
                    // recorded and setDataTypes is left to showDialog.
                    standardEinteilung = (String) selectedItem;
                    if (!dontSetPrintData) {
                        setDataTypes();
                        setPrintData();
                    }
                }
            } else if (source.equals(printerComboBox)) {
                String selectedPrinter = (String) printerComboBox.getSelectedItem();
                // The printer job is reset only when the name actually changes.
                if (!printer.getPrinter().equals(selectedPrinter)) {
                    printer.setPrinterJob(null);
                }
                printer.setPrinter(selectedPrinter);
                printerChanged();
            } else if (source.equals(resolutionComboBox)) {
                // Set the selected resolution
                int[] resolution = (int[]) resolutionComboBox.getSelectedItem();
                // Replaces the resolution attribute with the chosen DPI pair.
                attributeSet.remove(PrinterResolution.class);
                attributeSet.add(new PrinterResolution(resolution[0], resolution[1], PrinterResolution.DPI));
            } else if (source.equals(scaleComboBox)) {
                // Scale and font size are only stored here; they take effect at the next
                // setPrintData.
                scaleMode((String) scaleComboBox.getSelectedItem());
            } else if (source.equals(fontSizeComboBox)) {
                fontSize((Integer) fontSizeComboBox.getSelectedItem());
            } else if (source.equals(mediaComboBox)) {
                mediaChanged();
            } else if (source.equals(marginsComboBox)) {
                // Combo events are off while the preset fills the spinners, so those changes do
                // not flip the combo back to 'Benutzerdefiniert'.
                handleMarginComboBoxEvents = false;
                setMargins();
                handleMarginComboBoxEvents = true;
            } else if (source.equals(numUpComboBox)) {
                pagesPerSheet = (Integer) numUpComboBox.getSelectedItem();
                printer.setNup(pagesPerSheet);
            } else if (source.equals(pageOrientationPortraitButton) || source.equals(pageOrientationLandscapeButton)) {
                // Only the newly selected button's SELECTED event gets here, so the margins are
                // rotated once per switch.
                orientationChanged();
            } else if (source.equals(dateRangeQuickSelectComboBox)) {
                String selectedItem = (String) dateRangeQuickSelectComboBox.getSelectedItem();
                // Both calendars start at the current time in the CET zone; each case except
                // 'Alles' moves only the lower bound, and 'Heute' falls to default, leaving both
                // at now.
                Calendar calLow = new GregorianCalendar(TimeZone.getTimeZone("CET"));
                Calendar calHigh = new GregorianCalendar(TimeZone.getTimeZone("CET"));
                switch (selectedItem) {
                    case "Benutzerdefiniert":
                        // Custom: dates stay as they are and the choice is not stored.
                        return;
                    case "Alles":
                        calLow.setTime(minSelectableDate);
                        calHigh.setTime(maxSelectableDate);
                        break;
                    case weekStr:
                        calLow.add(Calendar.DATE, -7);
                        break;
                    case monthStr:
                        calLow.add(Calendar.MONTH, -1);
                        break;
                    case quarterStr:
                        // The time of day is kept here; setPrintData cuts both bounds to whole
                        // days.
                        calLow.add(Calendar.MONTH, -3);
                        break;
                    case yearStr:
                        calLow.add(Calendar.MONTH, -12);
                        break;
                    case weekStrD:
                        // Moves to the Monday of the current week as this calendar defines weeks.
                        calLow.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        break;
                    case monthStrD:
                        calLow.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case quarterStrD:
                        // Month index 7 gives 7 / 3 + 1 = 3, so the lower bound moves to month
                        // index 6, day 1, the first day of the third quarter.
                        int quartal = (calLow.get(Calendar.MONTH) / 3) + 1;
                        calLow.set(Calendar.MONTH, ((quartal - 1) * 3));
                        calLow.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case yearStrD:
                        calLow.set(Calendar.DAY_OF_YEAR, 1); // Erster Tag des aktuellen Jahres
                        break;
                    default:
                        // Keine Änderungen
                        break;
                }
                // Stores the choice; it is re-applied on the first showDialog of a dialog
                // instance.
                dateRangeQuickSelect(selectedItem);
                // Stops the two date property events from switching the combo to
                // 'Benutzerdefiniert' and rebuilding each time; one rebuild follows.
                this.isEventFromDateQuickSelectComboBox = true;
                dateFromChooser.setCalendar(calLow);
                dateToChooser.setCalendar(calHigh);
                this.isEventFromDateQuickSelectComboBox = false;
                setPrintData();
            }
        }
    }

    /**
     * Keeps the two date choosers ordered: a new start date becomes the end chooser's minimum and
     * pulls the end date forward if needed, and a new end date works the other way. Moving the
     * other chooser fires this method again for it. A change not made by the quick-select combo
     * marks the range as 'Benutzerdefiniert' and rebuilds the print data.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("date")) {
            Calendar fromCalendar = dateFromChooser.getCalendar();
            Calendar toCalendar = dateToChooser.getCalendar();
            // Copies of the chosen dates serve as the new bounds.
            Date fromDate = new Date(dateFromChooser.getDate().getTime());
            Date toDate = new Date(dateToChooser.getDate().getTime());

            if (evt.getSource().equals(dateFromChooser)) {
                dateToChooser.setMinSelectableDate(fromDate);
                if (fromCalendar.after(toCalendar)) {
                    dateToChooser.setCalendar(fromCalendar);
                }
            } else if (evt.getSource().equals(dateToChooser)) {
                dateFromChooser.setMaxSelectableDate(toDate);
                if (toCalendar.before(fromCalendar)) {
                    dateFromChooser.setCalendar(toCalendar);
                }
            }

            if (!this.isEventFromDateQuickSelectComboBox) {
                // Selecting this entry fires itemStateChanged, which returns early for it, so the
                // stored quick selection is not overwritten.
                dateRangeQuickSelectComboBox.setSelectedItem("Benutzerdefiniert");
                setPrintData();
            }
        }
    }

    /**
     * Start of the chosen range, for reading after showDialog returns.
     */
    public Date getFromDate() {
        return dateFromChooser.getDate();
    }

    public Date getToDate() {
        return dateToChooser.getDate();
    }

    /**
     * Accessor pattern shared by the helpers below: with null it returns the stored value, first
     * writing the default if the key is missing; with a value it stores and returns it. Default
     * false.
     */
    private static boolean useAlwaysDefaultPageFormat(Boolean newValue) {
        String key = "use_always_default_page_format";
        Boolean defaultValue = false;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    /**
     * Same accessor pattern; default true.
     */
    private static boolean printOnlyRowsWithData(Boolean newValue) {
        String key = "print_only_rows_with_data";
        Boolean defaultValue = true;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    /**
     * Same accessor pattern; default true.
     */
    private static boolean printOnlyColumnsWithData(Boolean newValue) {
        String key = "print_only_columns_with_data";
        Boolean defaultValue = true;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    /**
     * Same accessor pattern; default false.
     */
    private static boolean printGrid(Boolean newValue) {
        String key = "print_grid";
        Boolean defaultValue = false;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    /**
     * Same accessor pattern; default true.
     */
    private static boolean printAlternateStriping(Boolean newValue) {
        String key = "print_alternate_striping";
        Boolean defaultValue = true;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    /**
     * Default 0, which is PageFormat.LANDSCAPE; orientationChanged stores each new value.
     */
    private static int pageOrientation(Integer newValue) {
        String key = "page_orientation";
        int defaultValue = 0;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putInt(key, defaultValue);
            }
            return USER_PREFS_PRINT.getInt(key, defaultValue);
        }
        USER_PREFS_PRINT.putInt(key, newValue);
        return newValue;
    }

    /**
     * Margin in millimetres under the given key; -1 means none stored, which showDialog treats as
     * keeping the preset.
     */
    private static int margin(String key, Integer newValue) {
        int defaultValue = -1;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putInt(key, defaultValue);
            }
            return USER_PREFS_PRINT.getInt(key, defaultValue);
        }
        USER_PREFS_PRINT.putInt(key, newValue);
        return newValue;
    }

    /**
     * Default defaultFontSize, which is 10.
     */
    private static int fontSize(Integer newValue) {
        String key = "font_size";
        int defaultValue = defaultFontSize;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putInt(key, defaultValue);
            }
            return USER_PREFS_PRINT.getInt(key, defaultValue);
        }
        USER_PREFS_PRINT.putInt(key, newValue);
        return newValue;
    }

    /**
     * Stores the scale label text, which the combo matches when it is built.
     */
    private static String scaleMode(String newValue) {
        String key = "scale_mode";
        String defaultValue = defaultScaleMode;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.put(key, defaultValue);
            }
            return USER_PREFS_PRINT.get(key, defaultValue);
        }
        USER_PREFS_PRINT.put(key, newValue);
        return newValue;
    }

    /**
     * Stores the quick-select label; 'Benutzerdefiniert' never reaches it.
     */
    private static String dateRangeQuickSelect(String newValue) {
        String key = "date_range_quick_select";
        String defaultValue = defaultDateRangeQuickSelect;
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.put(key, defaultValue);
            }
            return USER_PREFS_PRINT.get(key, defaultValue);
        }
        USER_PREFS_PRINT.put(key, newValue);
        return newValue;
    }

    /**
     * General form of the boolean accessors with the default passed in; used for the colour
     * option.
     */
    private static boolean processBooleanPreferences(String key, Boolean defaultValue, Boolean newValue) {
        if (newValue == null) {
            String value = USER_PREFS_PRINT.get(key, "");
            if (value.isEmpty()) {
                USER_PREFS_PRINT.putBoolean(key, defaultValue);
            }
            return USER_PREFS_PRINT.getBoolean(key, defaultValue);
        }
        USER_PREFS_PRINT.putBoolean(key, newValue);
        return newValue;
    }

    /**
     * Returns the field itself, not a copy; empty before any PDF-mode call or after a failed read.
     */
    public HashMap<String, String> getOriginalPreferences() {
        return originalPreferences;
    }

}
