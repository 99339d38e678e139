/*
 * Builds a modal print-setup dialog for a table of medical data and turns the user's choices into
 * a configured J2TablePrinter. The choices cover printer, copies, colour, duplex, resolution,
 * paper, pages per sheet, scaling, orientation, font, grid, striping, margins, the printed columns
 * and a date range. After construction, showDialog copies the given model into a fresh JXTable,
 * restores saved column order and preferences, computes the print area with setPrintData and
 * blocks on the modal dialog until print or cancel hides it. UI changes flow through
 * itemStateChanged and propertyChange into the shared J2Printer14 and its
 * PrintRequestAttributeSet, with boolean flags stopping programmatic updates from re-entering the
 * handlers. Most choices persist in a Preferences node through small get-or-set helpers.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import com.jidesoft.swing.CheckBoxList;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;
import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;

import de.dalredor.CommonHelpers.swing.JTableRowHeaders;
import de.dalredor.EVAClient.EVAClientGUIPlugin;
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
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.print.PrintService;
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
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The dialog listens to its own checkboxes, combo boxes and radio buttons through
 * itemStateChanged, and to its two date choosers through propertyChange, so one handler per event
 * kind dispatches on the event source.
 */
public class PrintTableSettingsDialog extends JDialog implements ItemListener, PropertyChangeListener {

	// Singleton (lazy, double-checked locking)
	private static volatile PrintTableSettingsDialog instance = null;
	/**
	 * Lazily creates one shared dialog; the inner null check under the class lock keeps two
	 * threads from both constructing it. Once an instance exists, later calls return it unchanged
	 * and ignore their arguments, so per-call data must go through showDialog.
	 */
	public static PrintTableSettingsDialog getInstance(EVAClientInterface evaClientArg, EVAClientGUIPlugin pluginArg, J2Printer14 printerArg) {
		if (null == instance) {
			synchronized(PrintTableSettingsDialog.class) {
				if (null == instance) {
					instance = new PrintTableSettingsDialog(evaClientArg, pluginArg, printerArg);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Absolute node under the user root that holds every setting the get-or-set helpers below read
	 * and write.
	 */
	private static final Preferences USER_PREFS_PRINT = Preferences.userRoot().node ("/de/dalredor/EVAClient/MedizinischeDaten/print");
	private static final String USER_PREFS_PRINT_PATH = "/de/dalredor/EVAClient/MedizinischeDaten/print";
	
	/* Alle Koordinatenangaben sind in Millimeter (mm) */
	private static final String[] margins = {"Benutzerdefiniert", "Minimal", "Schmal", "Normal", "Breit"};
	/**
	 * Parallel to margins by index: entry 0 is null because the custom choice has no preset, and
	 * entries 1 to 4 hold left, right, top and bottom values in millimetres, which setMargins
	 * copies into the spinners.
	 */
	private List<List<Integer>> marginsValuesList;
	/**
	 * Tooltips matched to margins by position; the marginsComboBox renderer compares each item
	 * with margins[i] and shows marginsToolTips[i].
	 */
	private static final String[] marginsToolTips = {null, "Die kleinstmöglichen Ränder", "10 mm", "15 mm", "20 mm"};
	private static final String quarterStr = "Letzte 3 Monate";
	private static final String yearStr = "Letzte 12 Monate";
	private static final String monthStr = "Letzte 30 Tage";
	private static final String weekStr = "Letzte 7 Tage";
	private static final String quarterStrD = "Dieses Quartal";
	private static final String yearStrD = "Dieses Jahr";
	private static final String monthStrD = "Diesen Monat";
	private static final String weekStrD = "Diese Woche";
	/**
	 * Used by dateRangeQuickSelect when no preference exists yet, so a first run preselects the
	 * last three months.
	 */
	private static final String defaultDateRangeQuickSelect = quarterStr;
	/**
	 * Order matters only for display; itemStateChanged switches on the string value, and
	 * "Benutzerdefiniert" is the entry that leaves the date choosers untouched.
	 */
	private static final String[] dateQuickSelectStrings = {"Alles", "Benutzerdefiniert", "Heute", weekStr, monthStr, quarterStr, yearStr, weekStrD, monthStrD, quarterStrD, yearStrD};
	/**
	 * Pages-per-sheet choices offered in numUpComboBox; the selected value becomes pagesPerSheet
	 * and the printer's N-up setting.
	 */
	private static final Integer[] numUps = {1, 2, 4, 6, 9, 16};
	private static final String defaultScaleMode = "Keine Skalierung";
	/**
	 * setPrintData selects page rules by index in this array, so reordering it changes which
	 * scaling each label produces.
	 */
	private static final String[] scaleModes = {defaultScaleMode, "Alle Spalten auf eine Seite", "Alle Zeilen auf eine Seite", "Alles auf eine Seite"};
	private static final String[] tableHeaderTitle = {"Datum"};
	private static final int defaultFontSize = 10;
	private static final Integer[] fontSizes = {8, 9, 10, 11, 12, 13, 14};
	/**
	 * Mirrors the printer's N-up value and is the divisor in the print action's sheet count, so it
	 * must stay at least 1.
	 */
	private int pagesPerSheet;
	/**
	 * Cached copy of the preference; printerChanged reads it to decide whether the printer's
	 * default paper size wins over the previous choice.
	 */
	private boolean useAlwaysDefaultPageFormat;
	/**
	 * While true, setPrintData returns "" at once, so listener-driven refreshes do nothing while
	 * the dialog is being set up.
	 */
	private volatile boolean dontSetPrintData;
	/**
	 * mediaChanged returns immediately while this is false; printerChanged clears it while it
	 * empties and refills mediaComboBox, whose item events would otherwise apply half-built paper
	 * settings.
	 */
	private volatile boolean handleMediaEvents;
	/**
	 * Gates the four margin spinner listeners. It is cleared whenever code sets spinner values
	 * itself, so those changes neither switch the margin preset to custom nor recurse into the
	 * margin handlers.
	 */
	private volatile boolean handleMarginSpinnerEvents;
	/**
	 * When false, spinner changes still reach the printer but do not force marginsComboBox back to
	 * index 0 (custom); it is cleared while a preset is being applied.
	 */
	private volatile boolean handleMarginComboBoxEvents;
	/**
	 * Set around the quick-select code's own setCalendar calls so propertyChange does not flip the
	 * combo box to "Benutzerdefiniert" for changes it did not come from the user.
	 */
	private volatile boolean isEventFromDateQuickSelectComboBox;
	/**
	 * True until the first showDialog has shown the dialog; only then is the saved date-range
	 * quick selection applied, so later calls keep the range chosen in the previous session.
	 */
	private volatile boolean isInit = true;

	/**
	 * Text lines for the printed page header, rebuilt on each showDialog; praxisString falls back
	 * to an empty string when the server command fails.
	 */
	private String patientString, praxisString;
	private EVAClientGUIPlugin plugin;
	private final EVAClientInterface evaClient;
	private final J2Printer14 printer;
	private J2TablePrinter tablePrinter;
	private JXTable table;
	private MedizinischeDatenTableModel tableModel;
	/**
	 * Obtained from the printer in printerChanged and null before its first call; itemStateChanged
	 * edits it directly, so printer attribute changes must happen after showDialog has run
	 * printerChanged.
	 */
	private PrintRequestAttributeSet attributeSet;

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
	
	private JPanel pageOptionsPanel;
	private JPanel marginsPanel;
	private JLabel marginsLabel;
	private JComboBox<String> marginsComboBox;
	private JLabel mediaLabel;
	private JComboBox<String> mediaComboBox;
	private JCheckBox useAlwaysDefaultPageFormatCheckBox;
	private SpinnerNumberModel leftMarginSpinnerModel, rightMarginSpinnerModel, topMarginSpinnerModel, bottomMarginSpinnerModel;
	private JSpinner leftMarginSpinner, rightMarginSpinner, topMarginSpinner, bottomMarginSpinner;
	private JFormattedTextField leftMarginTextField, rightMarginTextField, topMarginTextField, bottomMarginTextField;
	private JLabel leftMarginLabel, rightMarginLabel, topMarginLabel, bottomMarginLabel;
	private JLabel numUpLabel;
	private JComboBox<Integer> numUpComboBox;
	private JLabel scaleLabel;
	private JComboBox<String> scaleComboBox;
	private JLabel pageOrientationLabel;
	private ButtonGroup pageOrientationButtonGroup;
	private JRadioButton pageOrientationPortraitButton, pageOrientationLandscapeButton;
	private Action pageSetupAction, printPreviewAction, printAction, cancelAction;

	private JPanel buttonPanel;
	private JButton printPreviewButton;
	private JButton printButton;
	private JButton cancelButton;

	private JPanel dateRangePanel;
	private JLabel dateFromLabel;
	private JLabel dateToLabel;
	private JComboBox<String> dateRangeQuickSelectComboBox;
	private JDateChooser dateFromChooser, dateToChooser;
	/**
	 * Bounds for both date choosers: placeholders of "now" during construction, then replaced in
	 * showDialog by the start of the first and the end of the last data day.
	 */
	private Date minSelectableDate, maxSelectableDate;

	private JPanel dataTypesPanel;
	private JLabel dataTypesLabel;
	private JScrollPane dataTypesListScrollPane;
	private DefaultListModel<String> dataTypesListModel;
	private CheckBoxList dataTypesList;
	/**
	 * Holds the table's columns in view order at showDialog time, index-aligned with
	 * dataTypesListModel, so setPrintData can map checked titles back to columns.
	 */
	private List<TableColumnExt> columnExtList;
	private DateFormat dateFormat;
	private JCheckBox printGridCheckBox;
	private JCheckBox printAlternateStripingCheckBox;
	private JLabel fontSizeLabel;
	private JComboBox<Integer> fontSizeComboBox;
	private JLabel infoLabel;
	
	/**
	 * Constructor
	 */
	public PrintTableSettingsDialog(EVAClientInterface evaClientArg, EVAClientGUIPlugin pluginArg, J2Printer14 printerArg) {
		// Field order is part of the contract: the printer must be stored before initComponents,
		// which reads its orientation, copies and printer names.
		super();
		evaClient = evaClientArg;
		plugin = pluginArg;
		printer = printerArg;
		// Kept true while the components are built, so any listener that reaches setPrintData
		// returns early.
		dontSetPrintData = true;

		initComponents();
		dontSetPrintData = false;
	}

	/**
	 * Showing the PrintTableSettingsDialog
	 * 
	 * @param patient patient
	 * @param tableModel tableModel
	 * @param tableColumnOrderingCurrent tableColumnOrderingCurrent
	 */
	public J2TablePrinter showDialog(final EVAPatient patient, final MedizinischeDatenTableModel tableModel, final Map<String, Integer> tableColumnOrderingCurrent, final EVAClientGUIPlugin pluginArg) {
		// The plugin may differ between calls on the shared instance, so it is refreshed before
		// the title and messages use it.
		plugin = pluginArg;
		// The base text uses only fields read without a checked exception; the birth date and
		// practice line are appended inside the try so a server failure leaves a usable header.
		patientString = patient.getUCI() + " - " + patient.getPatientID() + " - " + evaClient.getPatientName();
		praxisString = "";
		try {
			patientString += " *" + patient.getGeburtsdatumAsString();
			// A command sent to the connector for the patient's UCI, whose printed output becomes
			// the practice line of the page header.
			final String cmd = "w $G(^PRM(3))_\", \"_$G(^PRM(5))_\", \"_$G(^PRM(7))";
			praxisString = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
		} catch (MumpsExecuteException | RemoteException e) {
			praxisString = "";
		}

		// Suppresses setPrintData while orientation, printer, margins, table and dates are reset;
		// the refresh runs once at the end.
		dontSetPrintData = true;
		// Restores the saved orientation; setting the radio buttons fires orientationChanged,
		// which finds the printer already in that orientation, so no margins are swapped.
		printer.setOrientation(pageOrientation(null));
		pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
		pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
		calculateMarginBorders();
		// setSelectedItem fires an item event only when the selection really changes, which runs
		// printerChanged through itemStateChanged; otherwise printerChanged is called directly so
		// printer capabilities are always refreshed.
		if(!Objects.equals((String)printerComboBox.getSelectedItem(), printer.getPrinter())) {
			printerComboBox.setSelectedItem(printer.getPrinter());
		} else {			
			printerChanged();
		}
		// Spinner events stay off while saved margins are restored, so the spinner listeners
		// neither reset the preset nor recurse into the margin handlers.
		handleMarginSpinnerEvents = false;
		// margin returns -1 when nothing was saved. A saved value switches the preset to custom
		// (index 0, for which setMargins does nothing) and loads the spinner; either way
		// leftMarginChanged pushes the spinner value, clamped to the printable range, into the
		// printer.
		final int leftMargin = margin("left_margin", null);
		if(leftMargin > -1) {
			marginsComboBox.setSelectedIndex(0);
			leftMarginSpinnerModel.setValue(leftMargin);
		}
		leftMarginChanged();
		final int rightMargin = margin("right_margin", null);
		if(rightMargin > -1) {
			marginsComboBox.setSelectedIndex(0);
			rightMarginSpinnerModel.setValue(rightMargin);
		}
		rightMarginChanged();
		final int topMargin = margin("top_margin", null);
		if(topMargin > -1) {
			marginsComboBox.setSelectedIndex(0);
			topMarginSpinnerModel.setValue(topMargin);
		}
		topMarginChanged();
		final int bottomMargin = margin("bottom_margin", null);
		if(bottomMargin > -1) {
			marginsComboBox.setSelectedIndex(0);
			bottomMarginSpinnerModel.setValue(bottomMargin);
		}
		bottomMarginChanged();
		handleMarginSpinnerEvents = true;
		// A new JXTable is built on every call, so column moves and visibility changes made for
		// printing do not touch the table shown elsewhere.
		this.tableModel = tableModel;
		final MedizinischeDatenTableCellRenderer tableCellRenderer = new MedizinischeDatenTableCellRenderer();
		table = new JXTable(tableModel);
		table.setRowSorter(null); // no sorting for printing
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDefaultRenderer(Double.class, tableCellRenderer);
		table.setDefaultRenderer(String.class, tableCellRenderer);
		
		// Restores the caller's column layout. Each entry maps a field name to a target view
		// index. The model column with that field name is found and converted to its view index,
		// and the column is moved only when it exists and the target lies inside 0..columnCount-1.
		// For example {"X": 2} moves column X from view 5 to view 2.
		for (final Map.Entry<String, Integer> e : tableColumnOrderingCurrent.entrySet()) {
			int columNumber = -1;
			for (int i = 0; i < table.getColumnCount(); i++) {
				if(((MedizinischeDatenTableModel) table.getModel()).getColumnDatenTyp(i).getFeldName().equals(e.getKey())) {
					columNumber = table.convertColumnIndexToView(i);
					break;
				}
			}
			if((columNumber > -1) && (e.getValue() > -1) && (e.getValue() != columNumber) && (e.getValue() < table.getColumnCount())) {				
				table.moveColumn(columNumber, e.getValue());
			}
		}
		
		// Rebuilds the column checklist in current view order, keeping columnExtList and the list
		// model index-aligned; the selection listener's setPrintData call is still suppressed
		// here.
		dataTypesListModel.clear();
		columnExtList.clear();
		for (int i = 0; i < table.getColumnCount(); i++) {
			final TableColumnExt column = table.getColumnExt(i);
			columnExtList.add(column);
			dataTypesListModel.addElement(column.getHeaderValue().toString());
		}
		dataTypesList.selectAll();

		// The J2TablePrinter wraps the new table and becomes the printer's pageable. It is rebuilt
		// on each call because cancel disposes the previous one.
		tablePrinter = new J2TablePrinter(table);
		tablePrinter.setHorizontalPageRule(5);
		tablePrinter.setVerticalPageRule(5);
		tablePrinter.setHorizontalAlignment(-1);
		tablePrinter.setRowHeaderPrinting(2);
		tablePrinter.setColumnHeaderPrinting(2);
		tablePrinter.setOutsideLines(true);
		printer.setPageable(tablePrinter);
		// Reads the printer's current N-up value back into the UI; the resulting combo event
		// writes the same value to the printer.
		pagesPerSheet = printer.getNup();
		numUpComboBox.setSelectedItem(pagesPerSheet);
		// The model data is a sorted map keyed by day number. Its first and last keys become the
		// selectable range, from 00:00:00 of the first day to 23:59:59 of the last, 86399 seconds
		// being one second short of a day. firstKey and lastKey throw on an empty map, so the
		// model must hold at least one row.
		minSelectableDate = MumpsHelper.getCalendarFromHorolog(tableModel.getData().firstKey().toString()+",00000").getTime(); // 00:00:00
		maxSelectableDate = MumpsHelper.getCalendarFromHorolog(tableModel.getData().lastKey().toString()+",86399").getTime();  // 23:59:59
		dateFromChooser.setMinSelectableDate(minSelectableDate);
		dateFromChooser.setMaxSelectableDate(maxSelectableDate);
		dateToChooser.setMinSelectableDate(minSelectableDate);
		dateToChooser.setMaxSelectableDate(maxSelectableDate);
		// initComponents left the quick-select combo at index -1, so this first selection always
		// fires itemStateChanged, which sets both date choosers and saves the choice.
		if(isInit) {
			dateRangeQuickSelectComboBox.setSelectedItem(dateRangeQuickSelect(null));
		}
		dontSetPrintData = false;
		// Computes columns, rows, fonts and header once before showing, so the first preview or
		// print uses current settings.
		setPrintData();
		setTitle(" " + plugin.getTitle() + " - Drucken - ");
		// The dialog is modal, so this call blocks until the print action, cancel, ESC or the
		// window close button hides it.
		setVisible(true);
		isInit = false;
		// Saves the margins in millimetres after the dialog closes, by print or cancel alike, so
		// the next showDialog restores them as custom margins.
		margin("left_margin", leftMarginSpinnerModel.getNumber().intValue());
		margin("right_margin", rightMarginSpinnerModel.getNumber().intValue());
		margin("top_margin", topMarginSpinnerModel.getNumber().intValue());
		margin("bottom_margin", bottomMarginSpinnerModel.getNumber().intValue());
        // Cancel disposes the table printer and nulls the field, so the caller gets null after a
        // cancel and the configured printer after the print action.
        return tablePrinter;				
	}

	private void initComponents() {
		// Runs once from the constructor: orientation and other stored preferences are read before
		// the widgets that display them are created.
		printer.setOrientation(pageOrientation(null));
		useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormat(null);
		// Five entries, one for each label in margins, in the same order.
		marginsValuesList = new ArrayList<>(5);
		marginsValuesList.add(null);
		marginsValuesList.add(Arrays.asList(new Integer[]{0,  0,  0,  0}));	
		marginsValuesList.add(Arrays.asList(new Integer[]{10, 10, 10, 10}));	
		marginsValuesList.add(Arrays.asList(new Integer[]{15, 15, 15, 15}));	
		marginsValuesList.add(Arrays.asList(new Integer[]{20, 20, 20, 20}));	
		final CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();
		dateFormat = DateFormat.getDateInstance(); // default locale
		// Initial N-up comes from the printer; showDialog reads it again because the shared
		// printer may change between calls.
		pagesPerSheet = printer.getNup();
		minSelectableDate = new Date();
		maxSelectableDate = minSelectableDate;
		final Border lowerDechedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		// After the printer's own page-setup dialog, orientation buttons and margin spinners are
		// resynced from the printer, and mediaChanged re-clamps the margins to the possibly new
		// paper size.
		pageSetupAction = new AbstractActions.AbstractPageSetupAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				printer.showPageSetupDialog();
				pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
				pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
				updateMarginsUI();
				mediaChanged();
			}
		};
		printPreviewAction = new AbstractActions.AbstractPrintPreviewAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A non-null message means no column is selected; the preview opens at page 1 only
				// when setPrintData succeeded.
				final String msg = setPrintData();
				if(msg == null) {
					printer.setPrintPreviewPageNumber(1);
					printer.showPrintPreviewDialog(PrintTableSettingsDialog.this);
				} else {
					new OkDialog(evaClient).showDialog(PrintTableSettingsDialog.this, null, 0, plugin.getPluginName(), "Ausdruck", msg);
				}
			}
		};
		printAction = new AbstractActions.AbstractPrintAction() {
			{
				putValue(SHORT_DESCRIPTION, "Startet den Ausdruck");
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				final String msg = setPrintData();
				if(msg == null) {
					// Sheets = pages / pagesPerSheet, rounded up. For example 7 pages at 2 per
					// sheet give 3 + 1 = 4 sheets; with 3 copies that is 12, more than 10, so the
					// user must confirm.
					final int numSheets = (tablePrinter.getNumberOfPages() / pagesPerSheet + (((tablePrinter.getNumberOfPages() % pagesPerSheet) > 0) ? 1 : 0));
					if(numSheets * printer.getCopies() > 10) {
						if(JOptionPane.showConfirmDialog(
								PrintTableSettingsDialog.this,
								"Es werden "+(numSheets * printer.getCopies())+" Seiten gedruckt.\nMöchten Sie den Druck ausführen?",
								"Hinweis", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
								null) != JOptionPane.YES_OPTION) {
							return;
						}						
					}
					// Printing happens outside this class: hiding the dialog releases the blocked
					// showDialog call, which returns the configured tablePrinter.
					setVisible(false);
				} else {
					new OkDialog(evaClient).showDialog(PrintTableSettingsDialog.this, null, 0, plugin.getPluginName(), "Ausdruck", msg);
				}
			}
		};
		cancelAction = new AbstractActions.AbstractCancelAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};

		// Items are the names the printer reports; the selection is set before any listener is
		// attached, so it fires no printer change here.
		printerComboBox = new JComboBox<> (printer.getAllPrinterNames());
		printerComboBox.setRenderer(commonComboBoxRenderer);
		printerComboBox.setSelectedItem(printer.getPrinter());
		// max Breite:
		printerComboBox.setPrototypeDisplayValue("Microsoft XPS Document Writer");
		printerNameLabel = new JLabel("Name:");
		printerNameLabel.setDisplayedMnemonic('N');
		printerNameLabel.setLabelFor(printerComboBox);
		printerStatusLabelName = new JLabel("Status:");
		printerStatusLabel = new JLabel();
		// Copies start from the printer's value and are limited to 1..9. Each change is written to
		// the printer at once, and collation is offered only for more than one copy.
		copiesSpinner = new JSpinner(new SpinnerNumberModel(printer.getCopies(), 1, 9, 1));
		copiesSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				printer.setCopies((Integer)copiesSpinner.getModel().getValue());
				collateCheckBox.setEnabled(printer.getCopies() > 1);
			}
		});
		copiesLabel = new JLabel("Exemplare:");
		copiesLabel.setDisplayedMnemonic('X');
		copiesLabel.setLabelFor(copiesSpinner);
		collateCheckBox = new JCheckBox("Sortieren", printer.getCollate());
		collateCheckBox.setMnemonic('O');
		// Overrides the printer's collate setting passed to the constructor, so the box starts
		// checked.
		collateCheckBox.setSelected(true);
		duplexCheckBox = new JCheckBox("Beidseitig drucken (duplex)");
		duplexCheckBox.setMnemonic('D');
		chromaticityCheckBox = new JCheckBox("Farbig drucken");
		chromaticityCheckBox.setMnemonic('F');
		resolutionComboBox = new JComboBox<> ();
		resolutionComboBox.setRenderer(new ResolutionComboBoxRenderer());
		resolutionLabel = new JLabel("Druckauflösung:");
		resolutionLabel.setLabelFor(resolutionComboBox);
		dpiLabel = new JLabel("DPI");

		
		resolutionPanel = new JPanel(new MigLayout("nogrid, fillx"));
		resolutionPanel.add(resolutionComboBox);
		resolutionPanel.add(dpiLabel);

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
		mediaComboBox = new JComboBox<> ();
		mediaComboBox.setRenderer(commonComboBoxRenderer);
		mediaLabel = new JLabel("Papierformat:");
		mediaLabel.setDisplayedMnemonic('P');
		mediaLabel.setLabelFor(mediaComboBox);
		useAlwaysDefaultPageFormatCheckBox = new JCheckBox("Immer Drucker‐Standard‐Papierformat verwenden", useAlwaysDefaultPageFormat);
		useAlwaysDefaultPageFormatCheckBox.setMnemonic('K');
		numUpComboBox = new JComboBox<> (numUps);
		numUpComboBox.setRenderer(commonComboBoxRenderer);
		numUpComboBox.setSelectedItem(pagesPerSheet);
		numUpLabel = new JLabel("Seiten pro Blatt:");
		numUpLabel.setLabelFor(numUpComboBox);
		scaleComboBox = new JComboBox<> (scaleModes);
		scaleComboBox.setRenderer(commonComboBoxRenderer);
		scaleComboBox.setSelectedItem(scaleMode(null));
		scaleLabel = new JLabel("Skalierung:");
		scaleLabel.setDisplayedMnemonic('L');
		scaleLabel.setLabelFor(scaleComboBox);
		pageOrientationLabel = new JLabel("Ausrichtung:");
		pageOrientationPortraitButton = new JRadioButton("Hochformat");
		pageOrientationPortraitButton.setMnemonic('H');
		pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
		pageOrientationLandscapeButton = new JRadioButton("Querformat");
		pageOrientationLandscapeButton.setMnemonic('Q');
		pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);
		pageOrientationButtonGroup = new ButtonGroup();
		pageOrientationButtonGroup.add(pageOrientationPortraitButton);
		pageOrientationButtonGroup.add(pageOrientationLandscapeButton);
		fontSizeComboBox = new JComboBox<> (fontSizes);
		fontSizeComboBox.setRenderer(commonComboBoxRenderer);
		fontSizeComboBox.setSelectedItem(fontSize(null));
		fontSizeLabel = new JLabel("Schriftgröße:");
		fontSizeLabel.setDisplayedMnemonic('G');
		fontSizeLabel.setLabelFor(fontSizeComboBox);
		printGridCheckBox = new JCheckBox("Gitternetzlinien drucken");
		printGridCheckBox.setMnemonic('Z');
		printGridCheckBox.setSelected(printGrid(null));
		printAlternateStripingCheckBox = new JCheckBox("Schattierung bei jeder zweiten Tabellenzeile drucken");
		printAlternateStripingCheckBox.setMnemonic('W');
		printAlternateStripingCheckBox.setSelected(printAlternateStriping(null));
		marginsComboBox = new JComboBox<> (margins);
		// Index 2 is the 10 mm preset; no listener is attached yet, so the printer margins stay as
		// they are until printerChanged applies the preset.
		marginsComboBox.setSelectedIndex(2);
		marginsComboBox.setRenderer(new CommonComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// Sets the tooltip of the label matching the value; a value matching no label
				// keeps whatever tooltip the renderer already had.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value != null) {
					if(value.equals(margins[0])) {
						this.setToolTipText(marginsToolTips[0]);
					} else if(value.equals(margins[1])) {
						this.setToolTipText(marginsToolTips[1]);
					} else if(value.equals(margins[2])) {
						this.setToolTipText(marginsToolTips[2]);
					} else if(value.equals(margins[3])) {
						this.setToolTipText(marginsToolTips[3]);
					} else if(value.equals(margins[4])) {
						this.setToolTipText(marginsToolTips[4]);
					}
				}
				return this;
			}
		});
		marginsLabel = new JLabel("Seitenränder (mm):");
		marginsLabel.setDisplayedMnemonic('E');
		marginsLabel.setLabelFor(marginsComboBox);

		// Each spinner follows the same pattern: a ChangeListener that, when spinner events are
		// enabled, switches the preset to custom (if preset events are enabled) and applies the
		// margin to the printer, plus a focus-lost hook that commits typed text. The 99 mm maximum
		// is replaced by calculateMarginBorders once a printer is known.
		leftMarginSpinnerModel = new SpinnerNumberModel();
		leftMarginSpinnerModel.setStepSize(1);
		leftMarginSpinnerModel.setMaximum(99);
		leftMarginSpinnerModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(handleMarginSpinnerEvents) {
					// Cleared while handling so that clamping inside leftMarginChanged, which sets
					// the spinner value again, does not re-enter this listener.
					handleMarginSpinnerEvents = false;
					if(handleMarginComboBoxEvents) {
						marginsComboBox.setSelectedIndex(0);
					}
					leftMarginChanged();
					handleMarginSpinnerEvents = true;
				}
			}
		});
		leftMarginSpinner = new JSpinner(leftMarginSpinnerModel);
		leftMarginTextField = ((JSpinner.DefaultEditor) leftMarginSpinner.getEditor()).getTextField();
		// Commits the text typed into the spinner editor when focus leaves it, so a typed value
		// takes effect even if the user never presses Enter.
		leftMarginTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				commitMarginEdit(leftMarginSpinnerModel, leftMarginTextField);
			}
		});
		leftMarginLabel = new JLabel("Links:");
		leftMarginLabel.setLabelFor(leftMarginSpinner);
		rightMarginSpinnerModel = new SpinnerNumberModel();
		rightMarginSpinnerModel.setStepSize(1);
		rightMarginSpinnerModel.setMaximum(99);
		rightMarginSpinnerModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(handleMarginSpinnerEvents) {
					handleMarginSpinnerEvents = false;
					if(handleMarginComboBoxEvents) {
						marginsComboBox.setSelectedIndex(0);
					}
					rightMarginChanged();
					handleMarginSpinnerEvents = true;
				}
			}
		});
		rightMarginSpinner = new JSpinner(rightMarginSpinnerModel);
		rightMarginTextField = ((JSpinner.DefaultEditor) rightMarginSpinner.getEditor()).getTextField();
		rightMarginTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				// Besides committing the text, this field also re-applies the right margin to the
				// printer directly, regardless of the spinner-event flag.
				commitMarginEdit(rightMarginSpinnerModel, rightMarginTextField);
				rightMarginChanged();
			}
		});
		rightMarginLabel = new JLabel("Rechts:");
		rightMarginLabel.setLabelFor(rightMarginSpinner);
		topMarginSpinnerModel = new SpinnerNumberModel();
		topMarginSpinnerModel.setStepSize(1);
		topMarginSpinnerModel.setMaximum(99);
		topMarginSpinnerModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(handleMarginSpinnerEvents) {
					handleMarginSpinnerEvents = false;
					if(handleMarginComboBoxEvents) {
						marginsComboBox.setSelectedIndex(0);
					}
					topMarginChanged();
					handleMarginSpinnerEvents = true;
				}
			}
		});
		topMarginSpinner = new JSpinner(topMarginSpinnerModel);
		topMarginTextField = ((JSpinner.DefaultEditor) topMarginSpinner.getEditor()).getTextField();
		topMarginTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				commitMarginEdit(topMarginSpinnerModel, topMarginTextField);
			}
		});
		topMarginLabel = new JLabel("Oben:");
		topMarginLabel.setLabelFor(topMarginSpinner);
		bottomMarginSpinnerModel = new SpinnerNumberModel();
		bottomMarginSpinnerModel.setStepSize(1);
		bottomMarginSpinnerModel.setMaximum(99);
		bottomMarginSpinnerModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(handleMarginSpinnerEvents) {
					handleMarginSpinnerEvents = false;
					if(handleMarginComboBoxEvents) {
						marginsComboBox.setSelectedIndex(0);
					}
					bottomMarginChanged();
					handleMarginSpinnerEvents = true;
				}
			}
		});
		bottomMarginSpinner = new JSpinner(bottomMarginSpinnerModel);
		bottomMarginTextField = ((JSpinner.DefaultEditor) bottomMarginSpinner.getEditor()).getTextField();
		bottomMarginTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				commitMarginEdit(bottomMarginSpinnerModel, bottomMarginTextField);
			}
		});
		bottomMarginLabel = new JLabel("Unten:");
		bottomMarginLabel.setLabelFor(bottomMarginSpinner);
		
		marginsPanel = new JPanel(new MigLayout());
		marginsPanel.add(leftMarginLabel);
		marginsPanel.add(leftMarginSpinner, "");
		marginsPanel.add(rightMarginLabel, "gap 10");
		marginsPanel.add(rightMarginSpinner, "wrap");
		marginsPanel.add(topMarginLabel, "");
		marginsPanel.add(topMarginSpinner);
		marginsPanel.add(bottomMarginLabel, "gap 10");
		marginsPanel.add(bottomMarginSpinner, "wrap");
		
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
		columnExtList = new ArrayList<>();
		dataTypesListModel = new DefaultListModel<>();
		// The checkbox selection model, not the ordinary list selection, decides which columns are
		// printed; setPrintData reads it through getCheckBoxListSelectedValues.
		dataTypesList = new CheckBoxList(dataTypesListModel);
		dataTypesList.setCellRenderer(new CommonListCellRenderer());
		dataTypesList.setClickInCheckBoxOnly(false);
		dataTypesList.setVisibleRowCount(12);
		dataTypesList.getCheckBoxListSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		dataTypesList.getCheckBoxListSelectionModel().addListSelectionListener( new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Waits for the final event of a selection gesture so the print area is recomputed
				// once per change.
				if (! e.getValueIsAdjusting()) {
					setPrintData();
				}
			}
		});		
		dataTypesListScrollPane = new JScrollPane(dataTypesList);
		dataTypesLabel = new JLabel("Datentypen:");
		dataTypesLabel.setDisplayedMnemonic('Y');
		dataTypesLabel.setLabelFor(dataTypesList);
		dataTypesLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		dataTypesPanel = new JPanel(new BorderLayout());
		dataTypesPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Druckbereich Datentypen (Spalten)"));
		dataTypesPanel.add(dataTypesLabel, BorderLayout.NORTH);
		dataTypesPanel.add(dataTypesListScrollPane, BorderLayout.CENTER);
		dateFromLabel = new JLabel("von");
		dateFromLabel.setDisplayedMnemonic('V');
		// Both date choosers share the same setup: spinner editor, week numbers, German locale, a
		// calendar button mnemonic and a today button.
		dateFromChooser = new JDateChooser(new JSpinnerDateEditor());
		dateFromChooser.getJCalendar().setWeekOfYearVisible(true);
		dateFromChooser.setLocale(Locale.GERMAN);
		dateFromChooser.getCalendarButton().setMnemonic('V');
		dateFromChooser.getJCalendar().setDecorationBackgroundVisible(false);
		dateFromChooser.getJCalendar().setFont(dateFromChooser.getJCalendar().getFont());
		dateFromChooser.setDate(minSelectableDate);
		dateFromChooser.getJCalendar().setTodayButtonVisible(true);
		Misc.patchJDateChooserESC(dateFromChooser);
		dateFromLabel.setLabelFor(dateFromChooser);
		dateToLabel = new JLabel("bis");
		dateToLabel.setDisplayedMnemonic('B');
		dateToChooser = new JDateChooser(new JSpinnerDateEditor());
		dateToChooser.getJCalendar().setWeekOfYearVisible(true);
		dateToChooser.setLocale(Locale.GERMAN);
		dateToChooser.getCalendarButton().setMnemonic('B');
		dateToChooser.getJCalendar().setDecorationBackgroundVisible(false);
		dateToChooser.getJCalendar().setFont(dateToChooser.getJCalendar().getFont());
		dateToChooser.setDate(maxSelectableDate);
		dateToChooser.getJCalendar().setTodayButtonVisible(true);
		Misc.patchJDateChooserESC(dateToChooser);
		dateToLabel.setLabelFor(dateToChooser);
		dateRangeQuickSelectComboBox = new JComboBox<> (dateQuickSelectStrings);
		dateRangeQuickSelectComboBox.setRenderer(commonComboBoxRenderer);
		dateRangeQuickSelectComboBox.setMaximumRowCount(11);
		dateRangeQuickSelectComboBox.setToolTipText("Schnellauswahl für Datumsbereiche (Alt+A)");
		// Starting at index -1 guarantees that the first programmatic selection in showDialog
		// counts as a change and fires the quick-select handler.
		dateRangeQuickSelectComboBox.setSelectedIndex(-1);
		dateRangePanel = new JPanel(new MigLayout("", "[]10[]", ""));
		dateRangePanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Druckbereich Datum (Zeilen)"));
		dateRangePanel.add(new JLabel(""));
		dateRangePanel.add(dateRangeQuickSelectComboBox, "wrap");
		dateRangePanel.add(dateFromLabel);
		dateRangePanel.add(dateFromChooser, "wrap");
		dateRangePanel.add(dateToLabel);
		dateRangePanel.add(dateToChooser, "wrap");
		printPreviewButton = new JButton(printPreviewAction);
		printButton = new JButton(printAction);
		cancelButton = new JButton(cancelAction);
		buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
		buttonPanel.add(printPreviewButton);
		buttonPanel.add(printButton, "sg, gap push");
		buttonPanel.add(cancelButton, "sg");		
		infoLabel = new JLabel();

		// Grid layout: printer and column list on the first row, page options spanning two rows
		// beside the date range, then the info message and buttons across the width.
		setLayout(new MigLayout());
		add(printerPanel, "grow");
		add(dataTypesPanel, "grow, wrap");
		add(pageOptionsPanel, "grow, spany 2");
		add(dateRangePanel, "grow, wrap");
		add(infoLabel, "grow, wrap");
		add(buttonPanel, "grow, spanx 2");

		// Listeners are attached only after all initial values are set, so the setup above
		// triggers none of the handlers; the first printerChanged call happens in showDialog.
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
		useAlwaysDefaultPageFormatCheckBox.addItemListener(this);
		pageOrientationPortraitButton.addItemListener(this);
		pageOrientationLandscapeButton.addItemListener(this);
		dateRangeQuickSelectComboBox.addItemListener(this);
		
		Icons.setContainerSizeVariant(this);
		SwingUtilities.updateComponentTreeUI(this);
		setModal(true);
		setResizable(false);
		setIconImages(evaClient.getIconImages());
		setTitle(" " + plugin.getTitle() + " - Drucken - ");
		// Alt+A anywhere in the window focuses the date quick-select combo and opens its popup.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW). put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_MASK), "dateRangeQuickSelectComboBox");
		rootPane.getActionMap() .put("dateRangeQuickSelectComboBox", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dateRangeQuickSelectComboBox.requestFocus();
				dateRangeQuickSelectComboBox.showPopup();
			} 
		});
		// ESC cancels and F12 opens page setup while the dialog has focus; Enter triggers
		// printButton as the default button.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW). put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap() .put("ESC", cancelAction);
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW). put(KeyStroke.getKeyStroke("F12"), "F12");
		rootPane.getActionMap() .put("F12", pageSetupAction);
		rootPane.setDefaultButton(printButton);
		// Closing the window runs cancel, which disposes the table printer, instead of only hiding
		// the dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if(isVisible()) {
					cancel();
				}
			}
		});
		// Sizes the non-resizable dialog from its contents and centres it on the plugin's panel.
		pack();
		setLocationRelativeTo(plugin.getPanel());
	}

	// aufgerufen via ESC, Abbrechen-Button oder windowListener
	private void cancel() {
		// Requires a table printer created by showDialog. Disposing and nulling it makes
		// showDialog return null, which tells the caller that nothing is to be printed.
		tablePrinter.dispose();	
		tablePrinter = null;
		setVisible(false);
	}
	
	/**
	 * Returns null on success and a message when no column is selected. Returns "" while
	 * suppressed during setup, so callers treat "" as not ready.
	 */
	private String setPrintData() {
		if(dontSetPrintData) {
			return "";
		}
		infoLabel.setForeground(Color.RED.darker());
		infoLabel.setFont(getFont().deriveFont(getFont().getSize2D() + 1f));
		// All columns are made visible first, so hiding starts from the full set each time instead
		// of accumulating from earlier calls.
		for (final TableColumnExt columnExt : columnExtList) {
			columnExt.setVisible(true);
		}
		final List<TableColumnExt> columnExtHiddenList = new ArrayList<>();
		final List<Object> selectedDatatypes = Arrays.asList(dataTypesList.getCheckBoxListSelectedValues());
		for (final TableColumnExt columnExt : columnExtList) {
			if (! selectedDatatypes.contains(columnExt.getTitle())) {
				columnExtHiddenList.add(columnExt);
			}
		}
		// When every column would be hidden, the message is shown and the method stops with all
		// columns visible and the previous print area still set.
		if(columnExtHiddenList.size() == columnExtList.size()) {
			String msg = "<html>Es sind keine Druckdaten vorhanden.<br>Bitte selektieren Sie mindestens eine Untersuchung.</html>";
			infoLabel.setText(msg);
			return msg;
		}
		for (final TableColumnExt columnExt : columnExtHiddenList) {
			columnExt.setVisible(false);
		}
		// Adding the local UTC offset shifts the instant so that integer division by 86,400,000 ms
		// per day counts local days. For example 00:00 on the first day of 1970 in a UTC+1 zone is
		// -3,600,000 ms; adding 3,600,000 gives 0, day 0, plus 47117 gives day number 47117.
		long dateInMilliSec = dateFromChooser.getDate().getTime() + TimeZone.getDefault().getOffset(dateFromChooser.getDate().getTime());
		// lokale Zeit in ms / ms pro Tag + Tage zwischen MUMPS-Epoche ($H) und Unix-Epoche -> $H-Tag
		final int fromHorolog = (int) ((dateInMilliSec / 86400000) + 47117);
		dateInMilliSec = dateToChooser.getDate().getTime() + TimeZone.getDefault().getOffset(dateToChooser.getDate().getTime());
		final int toHorolog = (int) ((dateInMilliSec / 86400000) + 47117); // siehe oben
		final int startColumnIndex = 0;
    	int startRowIndex = 0;
		int numberOfPrintColumns = tableModel.getColumnCount();
		int numberOfPrintRows = tableModel.getRowCount();
		// Assumes the keys iterate in ascending day order, matching table row order. For keys
		// 100..109 (10 rows) with from = 103 and to = 107, three leading rows are skipped
		// (startRowIndex 3) and two trailing rows drop off, leaving 5 rows to print.
		for (final Integer horolog : tableModel.getData().keySet()) {
			if(horolog < fromHorolog) {
				startRowIndex++;
				numberOfPrintRows--;
			}
			if(horolog > toHorolog) {
				numberOfPrintRows--;
			}
		}
		
		// 8 bis 14 pt
		float fontSize;
		try {
			// The combo only holds Integers, so the string round-trip yields that size as a float;
			// the default of 10 pt is used only if parsing fails.
			fontSize = Float.parseFloat(String.valueOf(((Integer)fontSizeComboBox.getSelectedItem()).intValue()));
		} catch (final NumberFormatException ignore) {
			fontSize = defaultFontSize;
		}
		final boolean showGrid = printGridCheckBox.isSelected();
		final boolean showAlternateStriping = printAlternateStripingCheckBox.isSelected();

		table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.PLAIN, fontSize));
		// The row height is the font's line height plus 2 pixels, so rows track the chosen font
		// size; packAll below then sizes columns to the new font.
		table.setFont(table.getFont().deriveFont(Font.PLAIN, fontSize));
		// FontHeight + 2px
		table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 2); 
		table.setShowGrid(showGrid);
		// Tabellenzeilen abwechselnd färben
		table.setHighlighters(new Highlighter[]{
				(showAlternateStriping ? 
						HighlighterFactory.createAlternateStriping() : 
						HighlighterFactory.createAlternateStriping(table.getRowCount()))
		});
		
		// externe ScrollPane
		final JScrollPane scrollPane = new JScrollPane(table);
		// Zeilenköpfe
		new JTableRowHeaders(table, tableModel, scrollPane, showGrid, showAlternateStriping, tableHeaderTitle, 1);
		table.packAll();
		// für tablePrinter
		final JFrame frame = new JFrame();
	    frame.setLayout(new BorderLayout(0, 0));
		frame.add(scrollPane, BorderLayout.CENTER);
		frame.pack();
		frame.dispose();

		// Indices follow scaleModes: 1 (all columns on one page) sets the horizontal rule to 0, 2
		// (all rows on one page) sets the vertical rule to 0, 3 sets both, and any other index
		// keeps both at 5 as in showDialog.
		switch(scaleComboBox.getSelectedIndex()) {
			case 1:
				tablePrinter.setHorizontalPageRule(0);
				tablePrinter.setVerticalPageRule(5);
				break;
			case 2:
				tablePrinter.setHorizontalPageRule(5);
				tablePrinter.setVerticalPageRule(0);
				break;
			case 3:
				tablePrinter.setHorizontalPageRule(0);
				tablePrinter.setVerticalPageRule(0);
				break;
			default: // Keine Skalierung
				tablePrinter.setHorizontalPageRule(5);
				tablePrinter.setVerticalPageRule(5);							
				break;
		}		
		
		// Three header lines as HTML: the practice line, the plugin name with the from and to
		// dates in the default locale's format, and the patient line.
		final StringBuilder labelHtml = new StringBuilder("<html>");
		labelHtml.append(praxisString);
		labelHtml.append("<br>");
		labelHtml.append(plugin.getPluginName()+	" " + dateFormat.format(dateFromChooser.getDate()) + " - " + dateFormat.format(dateToChooser.getDate()));
		labelHtml.append("<br>");
		labelHtml.append(patientString);
		labelHtml.append("</html>");
		final JLabel headerLabel = new JLabel();
		headerLabel.setFont(getFont().deriveFont(fontSize));
		headerLabel.setText(labelHtml.toString());
		
        tablePrinter.setOutsideLines(showGrid);
        tablePrinter.setLeftHeader(headerLabel);
        tablePrinter.setFooterFont(table.getFont());
        // Columns start at 0 and cover the model's column count; hidden columns are left out
        // through their visibility, while rows are limited to the computed date window.
        tablePrinter.setPrintArea(startColumnIndex, startRowIndex, numberOfPrintColumns, numberOfPrintRows);
		infoLabel.setText(null);
		return null;
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		final Object source = e.getSource();
		// Checkboxes are handled for both SELECTED and DESELECTED events, since unchecking is a
		// real change; combos and radio buttons are handled further down only on SELECTED, because
		// a selection change also fires DESELECTED for the old item.
		if (source.equals(collateCheckBox)) {
			// Each print attribute category is removed before the new value is added, so the set
			// holds one value per category.
			attributeSet.remove(SheetCollate.class);
			attributeSet.add(collateCheckBox.isSelected() ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
			printer.setCollate(collateCheckBox.isSelected());
		} else if (source.equals(duplexCheckBox)) {
			attributeSet.remove(Sides.class);
			attributeSet.add(duplexCheckBox.isSelected() ? Sides.DUPLEX : Sides.ONE_SIDED);
		} else if (source.equals(chromaticityCheckBox)) {
			attributeSet.remove(Chromaticity.class);
			attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR: Chromaticity.MONOCHROME);
			// Monochrome page images are the inverse of the colour box, and the choice is saved so
			// printerChanged can restore it for colour printers.
			printer.setPageImagesMonochrome(! chromaticityCheckBox.isSelected());
			processBooleanPreferences("chromatic_print", false, chromaticityCheckBox.isSelected());
		} else if (source.equals(useAlwaysDefaultPageFormatCheckBox)) {
			useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormatCheckBox.isSelected();
			// Saves the choice, then rebuilds the printer state so the paper selection follows the
			// new rule right away.
			useAlwaysDefaultPageFormat(useAlwaysDefaultPageFormat);
			printerChanged();
		} else if (source.equals(printAlternateStripingCheckBox)) {
			printAlternateStriping(printAlternateStripingCheckBox.isSelected());
		} else if (source.equals(printGridCheckBox)) {
			printGrid(printGridCheckBox.isSelected());
		}
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (source.equals(printerComboBox)) {
				final String selctedPrinter = (String) printerComboBox.getSelectedItem();
				// When a different printer is chosen, the printer job is reset before the new name
				// is set; the same name keeps the existing job.
				if(!printer.getPrinter().equals(selctedPrinter)) {
					printer.setPrinterJob(null);
				}
				printer.setPrinter(selctedPrinter);
				printerChanged();
			} else if (source.equals(resolutionComboBox)) {
				// Each combo item is an int pair of horizontal and vertical DPI, as filled in by
				// printerChanged.
				final int[] resolution = (int[]) resolutionComboBox.getSelectedItem();
				attributeSet.remove(PrinterResolution.class);
				attributeSet.add(new PrinterResolution(resolution[0], resolution[1], PrinterResolution.DPI));
			} else if (source.equals(scaleComboBox)) {
				scaleMode((String)scaleComboBox.getSelectedItem());
			} else if (source.equals(fontSizeComboBox)) {
				fontSize((Integer)fontSizeComboBox.getSelectedItem());
			} else if (source.equals(mediaComboBox)) {
				mediaChanged();
			} else if (source.equals(marginsComboBox)) {
				// Applying a preset sets all four spinners. With preset events off, their
				// listeners still push values to the printer but do not switch the combo back to
				// custom.
				handleMarginComboBoxEvents = false;
				setMargins();
				handleMarginComboBoxEvents = true;
			} else if (source.equals(numUpComboBox)) {
				pagesPerSheet = (Integer)numUpComboBox.getSelectedItem();
				printer.setNup(pagesPerSheet);				
			} else if (source.equals(pageOrientationPortraitButton) || source.equals(pageOrientationLandscapeButton)) {
				// Both radio buttons reach here, but only the newly selected one fires SELECTED,
				// so orientationChanged runs once per switch.
				orientationChanged();
			} else if (source.equals(dateRangeQuickSelectComboBox)) {
				String selectedItem = (String)dateRangeQuickSelectComboBox.getSelectedItem();
				// Both ends start at the current time in the CET zone. Only "Alles" moves the
				// upper end; the other cases move the lower end back and keep today as the end.
				Calendar calLow = new GregorianCalendar(TimeZone.getTimeZone("CET"));
				Calendar calHigh = new GregorianCalendar(TimeZone.getTimeZone("CET"));
				switch(selectedItem) {
					case "Benutzerdefiniert":
						// Custom selections, including the one set by propertyChange, leave the
						// dates alone and are not stored as the preference.
						return;
					case "Alles":
						calLow.setTime(minSelectableDate);
						calHigh.setTime(maxSelectableDate);
						break;
					case "Heute":
						// (time = now)
						break;
					case weekStr:
						calLow.add(Calendar.DAY_OF_MONTH, -7);
						break;
					case monthStr:
						calLow.add(Calendar.MONTH, -1);
						break;
					case quarterStr:
						calLow.add(Calendar.MONTH, -3);
						break;
					case yearStr:
						calLow.add(Calendar.MONTH, -12);
						break;
					case weekStrD:
						calLow.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
						break;
					case monthStrD:
						calLow.set(Calendar.DAY_OF_MONTH, 1);
						break;
					// Moves to the first day of the current quarter: for May (month index 4), 4 /
					// 3 + 1 = 2, so the month becomes (2 - 1) * 3 = 3, April, day 1.
					case quarterStrD:
						int quartal = (calLow.get(Calendar.MONTH) / 3) + 1;
						calLow.set(Calendar.MONTH, (quartal-1)*3);
						calLow.set(Calendar.DAY_OF_MONTH, 1);
						break;
					case yearStrD:
						calLow.set(Calendar.DAY_OF_YEAR, 1);
						break;
				}
				// Stores the selection as a preference and then sets both dates with the flag
				// raised, so propertyChange skips its custom switch and refresh; setPrintData then
				// runs once for both dates.
				dateRangeQuickSelect(selectedItem); // Speichern
				isEventFromDateQuickSelectComboBox = true;
				dateFromChooser.setCalendar(calLow);
				dateToChooser.setCalendar(calHigh);
				isEventFromDateQuickSelectComboBox = false;
				setPrintData();
			}
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the choosers' "date" property matters. The other chooser's bounds are narrowed and
		// its date pushed when needed, so from never lies after to. For example moving from past
		// to also moves to onto the same date.
		if (evt.getPropertyName().equals("date")) {
			Calendar fromCalendar = dateFromChooser.getCalendar();
			Calendar toCalendar = dateToChooser.getCalendar();
			Date fromDate = new Date(dateFromChooser.getDate().getTime());
			Date toDate = new Date(dateToChooser.getDate().getTime());
			if(evt.getSource().equals(dateFromChooser)) {
				dateToChooser.setMinSelectableDate(fromDate);
				if(fromCalendar.after(toCalendar)) {
					dateToChooser.setCalendar(fromCalendar);
				}
			} else if(evt.getSource().equals(dateToChooser)) {
				dateFromChooser.setMaxSelectableDate(toDate);
				if(toCalendar.before(fromCalendar)) {
					dateFromChooser.setCalendar(toCalendar);						
				}
			}
			// A user edit marks the range as custom (which the quick-select handler ignores) and
			// recomputes the printed rows.
			if(! isEventFromDateQuickSelectComboBox) {
				dateRangeQuickSelectComboBox.setSelectedItem("Benutzerdefiniert");
				setPrintData();
			}
		}
	}
	
	/**
	 * All three guard flags are cleared first, because refilling the media and resolution combos
	 * and changing checkboxes would otherwise run the media, margin and preset handlers on
	 * half-updated state.
	 */
	private void printerChanged() {
		handleMediaEvents = false;
		handleMarginSpinnerEvents = false;
		handleMarginComboBoxEvents = false;
		final PrintService printService = printer.getPrinterJob().getPrintService();
		final PrintServiceAttributeSet supportedAttributes = printService.getAttributes();
		// Colour support comes from the service's own attribute set; resolution and duplex support
		// come from the list of supported attribute categories, compared by class name.
		Boolean colorIsSupported = supportedAttributes.containsValue(ColorSupported.SUPPORTED);
		Boolean resolutionIsSupported = Boolean.FALSE;
		Boolean sidesIsSupported = Boolean.FALSE;
		final Class<?>[] supportedAttributeCategories = printService.getSupportedAttributeCategories();
    	for(final Class<?> supportedAttributCategorie : supportedAttributeCategories) {
    		if(supportedAttributCategorie.getName().equals(PrinterResolution.class.getName())) {
    			resolutionIsSupported = Boolean.TRUE;
    		} else if(supportedAttributCategorie.getName().equals(Sides.class.getName())) {
    			sidesIsSupported = Boolean.TRUE;
    		}
    	}
		// The previous request set is emptied before the printer's set is fetched, so stale
		// colour, duplex and resolution values from the old printer are dropped.
		if(attributeSet != null) {
			attributeSet.clear();
		}
		attributeSet = printer.getPrintRequestAttributeSet();



		// The previous paper choice is read before the combo is emptied. The printer's default
		// size wins only when "always use default" is on and the new printer offers it; otherwise
		// the old choice is kept if offered, else the A4 label is used.
		final String oldMediaSize = (String)mediaComboBox.getSelectedItem();
		String defaultMediaSize = "A4 (ISO/DIN & JIS)";
		Object o = printService.getDefaultAttributeValue(Media.class);
		if (o instanceof MediaSizeName) {
			defaultMediaSize = PrintUtil.mediaSizeNameMap.getOrDefault(o.toString(), "A4 (ISO/DIN & JIS)");
		}
		final List<String> mediaSizes = Arrays.asList(printer.getMediaSizes());

		mediaComboBox.removeAllItems();
		for (final String media : mediaSizes) {
			mediaComboBox.addItem(media);
		}		
		mediaComboBox.setEnabled(mediaComboBox.getModel().getSize() > 0);
		if(useAlwaysDefaultPageFormat && mediaSizes.contains(defaultMediaSize)) {
			mediaComboBox.setSelectedItem(defaultMediaSize);
		} else if(mediaSizes.contains(oldMediaSize)) {
			mediaComboBox.setSelectedItem(oldMediaSize);
		} else {
			mediaComboBox.setSelectedItem("A4 (ISO/DIN & JIS)");			
		}



		chromaticityCheckBox.setEnabled(colorIsSupported);
		// The listener is detached while the box is set, so restoring the saved colour choice does
		// not write it back or edit the attribute set; on a printer without colour the box is
		// unchecked and disabled.
		chromaticityCheckBox.removeItemListener(this);
		chromaticityCheckBox.setSelected(colorIsSupported && processBooleanPreferences("chromatic_print", false, null));
		chromaticityCheckBox.addItemListener(this);
		if(colorIsSupported) {
			attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
		}
		if(sidesIsSupported) {
			attributeSet.add(duplexCheckBox.isSelected() ? Sides.DUPLEX : Sides.ONE_SIDED);
		}
		duplexCheckBox.setEnabled(sidesIsSupported);
		// The resolution combo is refilled with its listener detached, so filling it adds no
		// attribute. The listener is re-attached only when the printer supports resolutions, so
		// the combo stays empty and disabled otherwise.
		resolutionComboBox.removeItemListener(this);
		resolutionComboBox.removeAllItems();
		if(resolutionIsSupported) {
			final PrinterResolution printerResolution = (PrinterResolution)printService.getDefaultAttributeValue(PrinterResolution.class);
			// Falls back to 600 x 600 DPI when the service reports no default. The matching item
			// is selected because it is the same array instance just added to the combo.
			int[] defaultResolutionDPI = {600,600};
			if (printerResolution != null) {
				defaultResolutionDPI = printerResolution.getResolution(PrinterResolution.DPI);				
			}
			// alle verfügbaren Auflösungen
			final PrinterResolution[] printerResolutions = (PrinterResolution[])printService.getSupportedAttributeValues(PrinterResolution.class, null, null);
			for (PrinterResolution resolution : printerResolutions) {
				final int[] resolutionDPI = resolution.getResolution(PrinterResolution.DPI);
				resolutionComboBox.addItem(resolutionDPI);
				if (defaultResolutionDPI[0] == resolutionDPI[0] && defaultResolutionDPI[1] == resolutionDPI[1]) {
					resolutionComboBox.setSelectedItem(resolutionDPI);
				} 
			}
			resolutionComboBox.addItemListener(this);
		}
		resolutionLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);
		resolutionComboBox.setEnabled(resolutionComboBox.getModel().getSize() > 0);
		dpiLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);
		// Printing and page setup are enabled only while the service reports that it accepts jobs;
		// the status label shows the same.
		final PrinterIsAcceptingJobs printerIsAcceptingJobs = printService.getAttribute(PrinterIsAcceptingJobs.class);
		if(printerIsAcceptingJobs.equals(PrinterIsAcceptingJobs.ACCEPTING_JOBS)) {
			printerStatusLabel.setText("bereit");
			pageSetupAction.setEnabled(true);
			printAction.setEnabled(true);
		} else {
			printerStatusLabel.setText("nicht bereit");
			pageSetupAction.setEnabled(false);
			printAction.setEnabled(false);
		}
		// Copies, collation and colour are reapplied to the printer because a printer change may
		// have reset them; colour stays off when the box is disabled.
		printer.setCopies((Integer)copiesSpinner.getModel().getValue());
		collateCheckBox.setEnabled(printer.getCopies() > 1);
		printer.setCollate(collateCheckBox.isSelected());
		printer.setPageImagesMonochrome(!(chromaticityCheckBox.isEnabled() && chromaticityCheckBox.isSelected()));
		// Spinner events are on while the current preset is applied, so the spinner listeners push
		// the preset into the printer. Preset events stay off so the combo keeps its preset.
		// mediaChanged then re-clamps margins to the chosen paper and turns spinner events back
		// on.
		handleMarginSpinnerEvents = true;		
		setMargins();
		handleMarginSpinnerEvents = false;
		handleMediaEvents = true;		
		mediaChanged();
		handleMarginComboBoxEvents = true;
	}
	
	private void setMargins() {
		// Does nothing for the custom choice (index 0) or no selection (-1); presets 1 to 4 load
		// left, right, top and bottom into the spinners.
		if(marginsComboBox.getSelectedIndex() > 0) {
			final List<Integer> marginValues = marginsValuesList.get(marginsComboBox.getSelectedIndex());
			if(marginValues != null) {
				leftMarginSpinnerModel.setValue(marginValues.get(0));
				rightMarginSpinnerModel.setValue(marginValues.get(1));
				topMarginSpinnerModel.setValue(marginValues.get(2));
				bottomMarginSpinnerModel.setValue(marginValues.get(3));
			}
		}		
	}
	
	private void commitMarginEdit(final SpinnerNumberModel spinnerNumberModel, final JFormattedTextField textField) {
		try {
			// Non-numeric text is ignored and the spinner keeps its value; a valid number goes
			// through the model, which fires the change listener.
			spinnerNumberModel.setValue(Integer.valueOf(textField.getText()));
		} catch (final NumberFormatException ignore) {}
	}
	
	private void orientationChanged() {
		// The old orientation and margins are captured before the switch so the margins can be
		// rotated with the page.
		final int oldOrientation = printer.getOrientation();
		final double oldLeftMargin = printer.getLeftMargin();
		final double oldRightMargin = printer.getRightMargin();
		final double oldTopMargin = printer.getTopMargin();
		final double oldBottomMargin = printer.getBottomMargin();
		if(pageOrientationPortraitButton.isSelected()) {
			printer.setOrientation(PageFormat.PORTRAIT);
		} else {
			printer.setOrientation(PageFormat.LANDSCAPE);
		}
		final int newOrientation = printer.getOrientation();
		// Using the left, right, top, bottom argument order seen in mediaChanged, portrait to
		// landscape moves old bottom to left, top to right, left to top and right to bottom;
		// landscape to portrait applies the reverse mapping. An unchanged orientation keeps the
		// margins as they are.
		if((oldOrientation == PageFormat.PORTRAIT) && (newOrientation == PageFormat.LANDSCAPE)) {
			printer.setMargins(oldBottomMargin, oldTopMargin, oldLeftMargin, oldRightMargin);
		} else if((oldOrientation == PageFormat.LANDSCAPE) && (newOrientation == PageFormat.PORTRAIT)) {
			printer.setMargins(oldTopMargin, oldBottomMargin, oldRightMargin, oldLeftMargin);
		}
		// Saves the orientation and shows the printer's margins, converted from inches to
		// millimetres, in the spinners.
		pageOrientation(newOrientation);
		updateMarginsUI();
	}
	
	private void calculateMarginBorders() {
		final int orientation = printer.getOrientation();
	    // im not quite sure if these are negative or not
	    final double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0); // in 1/72s
	    final double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0); // in 1/72s
	    final double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
	    final double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
	    final int halfPageWidthMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
		final int halfPageHeightMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
	    final int leftMinimumMarginMM = (int) Math.round(leftMinimumMargin * 25.4 / 72.0);
	    final int rightMinimumMarginMM = (int) Math.round(rightMinimumMargin * 25.4 / 72.0);
	    final int topMinimumMarginMM = (int) Math.round(topMinimumMargin * 25.4 / 72.0);
	    final int bottomMinimumMarginMM = (int) Math.round(bottomMinimumMargin * 25.4 / 72.0);
	    leftMarginSpinnerModel.setMinimum(leftMinimumMarginMM);
	    leftMarginSpinnerModel.setMaximum(halfPageWidthMM);
	    // Only values below the new minimum are raised here; values above the new maximum are left
	    // in the spinner as they are.
	    if(leftMarginSpinnerModel.getNumber().intValue() < leftMinimumMarginMM)
	    	leftMarginSpinnerModel.setValue(leftMinimumMarginMM);
	    rightMarginSpinnerModel.setMinimum(rightMinimumMarginMM);
	    rightMarginSpinnerModel.setMaximum(halfPageWidthMM);
	    if(rightMarginSpinnerModel.getNumber().intValue() < rightMinimumMarginMM)
	    	rightMarginSpinnerModel.setValue(rightMinimumMarginMM);
	    topMarginSpinnerModel.setMinimum(topMinimumMarginMM);
	    topMarginSpinnerModel.setMaximum(halfPageHeightMM);
	    if(topMarginSpinnerModel.getNumber().intValue() < topMinimumMarginMM)
	    	topMarginSpinnerModel.setValue(topMinimumMarginMM);
	    bottomMarginSpinnerModel.setMinimum(bottomMinimumMarginMM);
	    bottomMarginSpinnerModel.setMaximum(halfPageHeightMM);
	    if(bottomMarginSpinnerModel.getNumber().intValue() < bottomMinimumMarginMM)
	    	bottomMarginSpinnerModel.setValue(bottomMinimumMarginMM);
	}
	
	private void mediaChanged() {
		// Skipped while printerChanged is refilling the paper combo; spinner events are off for
		// the whole method so refreshing the spinners does not feed back into the margin handlers.
		if(! handleMediaEvents) {
			return;
		}
		handleMarginSpinnerEvents = false;
		final String media = (String)mediaComboBox.getSelectedItem();
		// Applies the chosen paper, then writes the resulting width and height back as the paper
		// size and sets the media again.
		printer.setMediaSize(media);
		final double paperWidth = printer.getPaperWidth();
		final double paperHeight = printer.getPaperHeight();
		printer.setPaperSize(paperWidth, paperHeight);
		printer.setMediaSize(media);
		final int orientation = printer.getOrientation();
	    final double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
	    final double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
	    final double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
	    final double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
	    // Here margins are in inches: points / 72 gives inches, and half the printable extent
	    // minus one inch is the upper bound. For 595 points with no minimums, 595 / 72 / 2 - 1 ≈
	    // 3.13 in, so a 4 in margin is cut to 3.13 in.
	    final double halfPageWidth = (paperWidth - leftMinimumMargin - rightMinimumMargin) / 72 / 2 - 1;
		final double halfPageHeight = (paperHeight - topMinimumMargin - bottomMinimumMargin) / 72 / 2 - 1;
	    final double oldleftMargin = printer.getLeftMargin();
	    final double oldrightMargin = printer.getRightMargin();
	    final double oldtopMargin = printer.getTopMargin();
	    final double oldbottomMargin = printer.getBottomMargin();
	    final double newleftMargin = (oldleftMargin < halfPageWidth ? oldleftMargin : halfPageWidth);
	    final double newrightMargin = (oldrightMargin < halfPageWidth ? oldrightMargin : halfPageWidth);
	    final double newtopMargin = (oldtopMargin < halfPageHeight ? oldtopMargin : halfPageHeight);
	    final double newbottomMargin = (oldbottomMargin < halfPageHeight ? oldbottomMargin : halfPageHeight);
	    // Each margin is also raised to at least the printer's minimum, converted from points to
	    // inches, before the spinner bounds are recomputed and the spinners refreshed from the
	    // printer.
	    printer.setMargins(Math.max(newleftMargin, leftMinimumMargin / 72), Math.max(newrightMargin, rightMinimumMargin / 72), Math.max(newtopMargin, topMinimumMargin / 72), Math.max(newbottomMargin, bottomMinimumMargin / 72));
	    calculateMarginBorders();
	    updateMarginsUI();		
		handleMarginSpinnerEvents = true;
	}
	
	private void leftMarginChanged() {
		final int orientation = printer.getOrientation();
	    final double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
	    final double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
	    // The spinner is clamped to the printer's minimum in millimetres and to half the printable
	    // width minus 1 mm. The value is then converted from mm to inches and raised to the
	    // minimum. For example 20 mm gives 20 / 25.4 ≈ 0.79 in, while an 18-point minimum gives
	    // 0.25 in and 6 mm on the spinner.
	    final int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
	    keepMarginInRange(leftMarginSpinnerModel, (int) Math.round(leftMinimumMargin * 25.4 / 72.0), halfPageMM);
	    final double margin = Math.max(leftMarginSpinnerModel.getNumber().intValue() / 25.4, leftMinimumMargin / 72);
	    printer.setLeftMargin(Math.max(margin, 0));
	}
	
	private void rightMarginChanged() {
		final int orientation = printer.getOrientation();
	    final double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
	    final double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
	    // Same rule as the left margin: the range comes from the printable width, and the value is
	    // sent to the printer in inches.
	    final int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
	    keepMarginInRange(rightMarginSpinnerModel, (int) Math.round(rightMinimumMargin * 25.4 / 72.0), halfPageMM);
	    final double margin = Math.max(rightMarginSpinnerModel.getNumber().intValue() / 25.4, rightMinimumMargin / 72);
	    printer.setRightMargin(Math.max(margin, 0));
	}
	
	private void topMarginChanged() {
		final int orientation = printer.getOrientation();
	    final double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
	    final double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
	    // The vertical counterpart of the left and right margin handlers, using paper height and
	    // the top and bottom minimums.
	    final int halfPageMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
	    keepMarginInRange(topMarginSpinnerModel, (int) Math.round(topMinimumMargin * 25.4 / 72.0), halfPageMM);
	    final double margin = Math.max(topMarginSpinnerModel.getNumber().intValue() / 25.4, topMinimumMargin / 72);
	    printer.setTopMargin(Math.max(margin, 0));
	}
	
	private void bottomMarginChanged() {
		final int orientation = printer.getOrientation();
	    final double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
	    final double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
	    // Like topMarginChanged, but for the bottom margin; both use the same half-height limit.
	    final int halfPageMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72.0 / 2.0) - 1;
	    keepMarginInRange(bottomMarginSpinnerModel, (int) Math.round(bottomMinimumMargin * 25.4 / 72.0), halfPageMM);
	    final double margin = Math.max(bottomMarginSpinnerModel.getNumber().intValue() / 25.4, bottomMinimumMargin / 72);
	    printer.setBottomMargin(Math.max(margin, 0));
	}

	/**
	 * Setting a clamped value fires the spinner's listener again. The callers run with spinner
	 * events off, or from a listener that has just cleared them, so this does not loop.
	 */
	private void keepMarginInRange(final SpinnerNumberModel spinnerNumberModel, final int min, final int max) {
		final int num = spinnerNumberModel.getNumber().intValue();
		if(num < min) {
			spinnerNumberModel.setValue(min);
		} else if(num > max) {
			spinnerNumberModel.setValue(max);
		}
	}
	
	private void updateMarginsUI() {
	    // Printer margins are in inches; multiplying by 25.4 and rounding gives whole millimetres,
	    // for example 0.59 in × 25.4 = 14.99, shown as 15.
	    leftMarginSpinnerModel.setValue((int) Math.round(printer.getLeftMargin() * 25.4));
	    rightMarginSpinnerModel.setValue((int) Math.round(printer.getRightMargin() * 25.4));
	    topMarginSpinnerModel.setValue((int) Math.round(printer.getTopMargin() * 25.4));
	    bottomMarginSpinnerModel.setValue((int) Math.round(printer.getBottomMargin() * 25.4));
	}
	
	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static boolean useAlwaysDefaultPageFormat(final Boolean newValue) {
		// A missing key or one stored as empty text is first written with the default, then read
		// back, so the node always ends up holding an explicit value.
		final String key = "use_always_default_page_format";
		final Boolean defaultValue = false;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putBoolean(key, defaultValue);
			}
			return USER_PREFS_PRINT.getBoolean(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putBoolean(key, newValue);
			return newValue;
		}
	}

	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static boolean printGrid(final Boolean newValue) {
		// Defaults to no grid; setPrintData reads the checkbox, not this preference, so the saved
		// value only decides the initial checkbox state.
		final String key = "print_grid";
		final Boolean defaultValue = false;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putBoolean(key, defaultValue);
			}
			return USER_PREFS_PRINT.getBoolean(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putBoolean(key, newValue);
			return newValue;
		}
	}

	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static boolean printAlternateStriping(final Boolean newValue) {
		final String key = "print_alternate_striping";
		// Striping is on by default, unlike the grid.
		final Boolean defaultValue = true;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putBoolean(key, defaultValue);
			}
			return USER_PREFS_PRINT.getBoolean(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putBoolean(key, newValue);
			return newValue;
		}
	}
	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static int pageOrientation(final Integer newValue) {
		final String key = "page_orientation";
		// Defaults to landscape. The value is stored as the PageFormat orientation constant and
		// passed straight to printer.setOrientation.
		final int defaultValue = PageFormat.LANDSCAPE;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putInt(key, defaultValue);
			}
			return USER_PREFS_PRINT.getInt(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putInt(key, newValue);			
			return newValue;
		}
	}

	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param key key
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static int margin(final String key, final Integer newValue) {
		// -1 marks a margin that was never saved; showDialog then keeps the current preset instead
		// of switching to custom margins.
		final int defaultValue = -1;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putInt(key, defaultValue);
			}
			return USER_PREFS_PRINT.getInt(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putInt(key, newValue);			
			return newValue;
		}
	}

	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static int fontSize(final Integer newValue) {
		final String key = "font_size";
		// Defaults to 10 pt. A saved size not among fontSizes would not match any combo item when
		// selected.
		final int defaultValue = defaultFontSize;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putInt(key, defaultValue);
			}
			return USER_PREFS_PRINT.getInt(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putInt(key, newValue);			
			return newValue;
		}
	}

	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static String scaleMode(final String newValue) {
		final String key = "scale_mode";
		// Stores the label text, not its index, so the saved value must equal one of the
		// scaleModes strings for the combo to select it.
		final String defaultValue = defaultScaleMode;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.put(key, defaultValue);
			}
			return USER_PREFS_PRINT.get(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.put(key, newValue);			
			return newValue;
		}
	}
	
	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static String dateRangeQuickSelect(final String newValue) {
		final String key = "date_range_quick_select";
		// Defaults to the last three months; only itemStateChanged writes it, and custom ranges
		// are never stored.
		final String defaultValue = defaultDateRangeQuickSelect;
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.put(key, defaultValue);
			}
			return USER_PREFS_PRINT.get(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.put(key, newValue);			
			return newValue;
		}
	}	
	
	/**
	 * makes the preference entry persistent<br>
	 * or returns the persistent value
	 * <br>if its preference entry was deleted recreates it
	 * 
	 * @param key key
	 * @param defaultValue defaultValue
	 * @param newValue newValue
	 * @return persistent value
	 */
	private static boolean processBooleanPreferences(final String key, final Boolean defaultValue, final Boolean newValue) {
		// A general form of the boolean helpers above with the key and default passed in; used for
		// the colour-printing choice.
		if(newValue == null) { // GET
			String value = USER_PREFS_PRINT.get(key, "");
			if(value.isEmpty()) {
				USER_PREFS_PRINT.putBoolean(key, defaultValue);
			}
			return USER_PREFS_PRINT.getBoolean(key, defaultValue);
		} else { // SET
			USER_PREFS_PRINT.putBoolean(key, newValue);
			return newValue;
		}
	}
}
