/*
 * Shows one patient's laboratory values as an editable table and charts the value history of a
 * selected row, and it can save edits, file entries in a text group, print and start an ePA
 * upload. The caller must run init before createGUI. init loads the parameters, patient data,
 * datatypes, values and standard groupings and fills the LabordatenModel. createGUI builds the
 * toolbar, menus, table and chart area, and the rest of the setup runs when the panel is first
 * shown. laborDaten and laborDatenOrig are filled from the same server values, and hasChanged and
 * doSave compare them to find edits. close decides whether to save, and save then writes the data
 * and sends the queued commands.
 */
package de.dalredor.EVAClient.Labor;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import de.dalredor.CommonHelpers.swing.JTableRowHeaders;
import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.Labor.LaborDatentyp.Geschlecht;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.augenmedizin.helpers.MyXYDifferenceRenderer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class Labor extends JPanel implements EVAClientGUIPlugin, ListSelectionListener, TableColumnModelListener, ActionListener, FocusListener, MouseListener {

	/**
	 * Values by date and column ID. The table model receives this map. hasChanged and doSave
	 * compare it against laborDatenOrig, so any edit that should be saved must end up here.
	 */
	private final TreeMap<Date, TreeMap<String, String>> laborDaten = new TreeMap<>(); // Date / spalte / val
	/**
	 * A separate snapshot of the values as they were loaded. getLaborDaten builds its own TreeMap
	 * instances for it, so changes in laborDaten leave it untouched.
	 */
	private final TreeMap<Date, TreeMap<String, String>> laborDatenOrig = new TreeMap<>();
	/**
	 * Holds the second "$&" field of each stored value. doSave writes it back after the value, or
	 * an empty string if none is recorded.
	 */
	private final TreeMap<Date, TreeMap<String, String>> laborDatenAbweichung = new TreeMap<>();
	private final TreeMap<Date, TreeMap<String, String>> laborDatenAbweichungOrig = new TreeMap<>();
	/**
	 * Holds the third "$&" field of each stored value. When a date has no entry for a column,
	 * updateChart and getDatenForTextgruppe fall back to the datatype's own Normwert.
	 */
	private final TreeMap<Date, TreeMap<String, String>> laborDatenNormwert = new TreeMap<>();

	/**
	 * Keyed by the column ID, which is the second subscript of the LABOR data globals and the key
	 * used in the inner maps above.
	 */
	private final TreeMap<String, LaborDatentyp> laborDatenTypen = new TreeMap<>(); // spalte ID / Labordatentyp

	/**
	 * Maps each grouping name read from LABTBN to its datatype IDs, in global order. The default
	 * "Vorhandene Untersuchungen" is not a key here and shows every used datatype instead.
	 */
	private final TreeMap<String, List<String>> standardeinteilungen = new TreeMap<>(); // Standardeinteilung /
																						// Labordatentyp IDs

	private String standardeinteilung = "Vorhandene Untersuchungen";

	/**
	 * The same text serves as the screen subtitle and as the fresh subtitle that printChart adds
	 * to its copy.
	 */
	private final String subTitleText = "Diese Grafik dient nicht zur Befundung/Diagnostik.";
	/**
	 * One title object is added to every screen chart, and updateChart rescales its font each
	 * time.
	 */
	private final TextTitle subTitle = new TextTitle(subTitleText);

	private EVAClientInterface evaClient;

	private EVAConnector connector;

	private Logger logger;

	private JSplitPane splitPane;
	private JXTable table;
	private LabordatenModel tableModel;

	private JFreeChart chart;
	private ChartPanel labordatenChartPanel;
	private JPanel graphPanel;
	private JPanel radioButtonPanel;
	private JRadioButton oneMonthRadioButton;
	private JRadioButton threeMonthsRadioButton;
	private JRadioButton sixMonthsRadioButton;
	private JRadioButton twelveMonthsRadioButton;
	private JRadioButton allRadioButton;

	private EVAPatient patient;

	private CardLayout cardLayout;
	private JPanel bottomPanel;

	private LaborSettings settings;

	private JMenu laborMenu;
	private JMenu hinzufuegenMenu;
	private JMenu untersuchungenMenu;

	/**
	 * Set to true only in close, when the user agrees to save or autosave is requested. save
	 * writes nothing while it is false.
	 */
	private boolean saveDaten = false;
	/**
	 * Becomes true at the end of the first componentShown. close and save do nothing until then,
	 * because the table and settings are not fully set up.
	 */
	private boolean startComplete = false;
	private JMenuItem addDatatypeMenuItem;
	private JMenuItem addDatasetMenuItem;
	private JMenuItem druckenMenuItem;
	private JToolBar toolBar;
	private JButton addDatatypeButton;
	private JButton addDatasetButton;

	/**
	 * Commands added with setNextDoppelpfeilBefehl, kept in insertion order. save sends them one
	 * by one after writing the lab data.
	 */
	private final LinkedList<String> doppelpfeilBefehle = new LinkedList<>();

	private long patientID;
	private String uci;
	private String title;

	/**
	 * Read from the ZIFABLAG parameter. It is true only when that parameter is "j".
	 */
	private boolean ziffernAblage = true;

	private String textGruppe;

	/**
	 * Read from CTRLOFRA. When true, saveDatenInTextgruppe asks for confirmation before writing
	 * more than 30 entries.
	 */
	private boolean sicherheitsabfrage = true;

	private Action printAction;

	private PrintTableDialog printTableDialog;

	private String parameters;

	private boolean eAbrPrintMode;

	private boolean epaPrintMode;

	private transient PrintChartDialog printChartDialog;

	/**
	 * Set after the first text-group entry is written successfully. saveDatenInTextgruppe then
	 * runs the XKO command and sends terminal code "X".
	 */
	private Boolean isSavedInTG = false;

	/**
	 * Matches a range such as "3.5-5.0" or "3.5 - 5.0". Both sides may be empty, so a lone "-"
	 * also matches, and updateChart therefore tests for "-" before it tests this pattern.
	 */
	private final Pattern fromToPattern = Pattern.compile("[0-9]*\\.?[0-9]*[ ]*-[ ]*[ 0-9]*\\.?[0-9]*");
	/**
	 * Matches a lower limit such as ">10". updateChart then sets the lower bound to 10 and the
	 * upper bound to 9999999.0.
	 */
	private final Pattern greaterThanPattern = Pattern.compile(">[ ]*[0-9]+\\.?[0-9]*");
	/**
	 * Matches an upper limit such as "<5". updateChart then sets the lower bound to 0 and the
	 * upper bound to 5.
	 */
	private final Pattern lessThanPattern = Pattern.compile("<[ ]*[0-9]+\\.?[0-9]*");
	/**
	 * Matches a single number such as "7". updateChart then sets both bounds to 7.
	 */
	private final Pattern equalsPattern = Pattern.compile("[0-9]+\\.?[0-9]*");

	/**
	 * Read from the EDIT parameter. Only "n" turns it off, and createGUI applies it with
	 * table.setEditable.
	 */
	private boolean valuesEditable = true;

	private JTextField searchTextField;
	/**
	 * Null means every used datatype is shown. Otherwise it is the ID list of the chosen grouping,
	 * which find uses as the base before filtering by the search text.
	 */
	private List<String> selectedStandardeinteilung;

	/**
	 * Taken from the third and fourth init parameters in yyyyMMdd form. The automatic eAbr and ePA
	 * print runs in componentShown use them.
	 */
	private Date preselectedDateFrom;
	private Date preselectedDateTo;

	/**
	 * The ePA status is replaced by getPatientData. Only "entitled" enables the ePA upload menu
	 * item, and "noRecordFound" selects the "Keine ePA vorhanden" tooltip.
	 */
	private String patientEpaStatus = "noRecordFound";
	private String patientPreferenceBlockUpload = "false";
	private String patientPreferenceLaboratoryResults = "yes";

	public JXTable getTable() {
		return table;
	}

	/**
	 * Queues a command for save. Commands are sent in the order they were added, and only when the
	 * data is actually saved.
	 */
	public void setNextDoppelpfeilBefehl(String befehl) {
		doppelpfeilBefehle.add(befehl);
	}

	/**
	 * Reads the plugin flags from the PRM node of LABORPRM. Each value is trimmed and lower-cased
	 * before the check. A missing ZIFABLAG or CTRLOFRA turns its flag off, and a missing EDIT
	 * leaves editing on.
	 */
	private void getSettings() throws RemoteException, MumpsExecuteException {
		Globals prmGlobals = connector.getGlobals(uci, "LABORPRM", 2, new String[] { "PRM" });
		String value = prmGlobals.getValueFromSubindizes("ZIFABLAG");
		if ((value != null) && value.trim().toLowerCase().equals("j")) {
			ziffernAblage = true;
		} else {
			ziffernAblage = false;
		}

		value = prmGlobals.getValueFromSubindizes("CTRLOFRA");
		if ((value != null) && value.trim().toLowerCase().equals("j")) {
			sicherheitsabfrage = true;
		} else {
			sicherheitsabfrage = false;
		}

		value = prmGlobals.getValueFromSubindizes("TG");
		// A blank or missing TG value leaves textGruppe null, which hides every text-group menu
		// item and makes getDatenForTextgruppe return an empty map.
		if ((value != null) && !value.trim().isEmpty()) {
			textGruppe = value.trim();
		} else {
			textGruppe = null;
		}

		value = prmGlobals.getValueFromSubindizes("EDIT");
		if ((value != null) && value.trim().toLowerCase().equals("n")) {
			valuesEditable = false;
		} else {
			valuesEditable = true;
		}

	}

	/**
	 * Rebuilds standardeinteilungen from LABTBN. Only nodes with exactly two subscripts and a
	 * non-empty first subscript count. A first subscript that Integer.valueOf can parse is
	 * skipped, so ("Leber","1")="GOT" adds GOT to "Leber", while ("12","1") is ignored.
	 */
	private void getStandardeinteilungen() throws RemoteException, MumpsExecuteException {
		standardeinteilungen.clear();

		// Standardeinteilungen
		Globals globals = connector.getGlobals(uci, "LABTBN", 2, new String[] {});
		for (Global g : globals.getGlobals()) {
			if ((g.getIndizes().length == 2) && !g.getIndizes()[0].isEmpty()) {
				try {
					// Einträge, die Zahlen sind, werden ignoriert
					Integer.valueOf(g.getIndizes()[0]);
				} catch (NumberFormatException e) {
					// Keine Zahl --> Gültige Standardeinteilung
					if (!standardeinteilungen.containsKey(g.getIndizes()[0])) {
						// The list is created the first time a name appears, so later nodes with
						// the same name append to it in global order.
						standardeinteilungen.put(g.getIndizes()[0], new LinkedList<>());
					}
					List<String> datenTypen = standardeinteilungen.get(g.getIndizes()[0]);
					datenTypen.add(g.getValue());
				}
			}
		}
	}

	/**
	 * Loads the patient, the ePA status and the ePA preferences. For a patient that is not a
	 * Hauptkarte, the preferences are read under the Hauptkarte ID that getHauptkarte returns.
	 */
	private void getPatientData() throws RemoteException, PatientNotExistentException, MumpsExecuteException {
		patient = connector.getEVAPatient(this.uci, this.patientID);
		patientEpaStatus = connector.executeCommand(this.uci, "W $$getEpaStatus^EPA3Util(" + this.patientID + ","
				+ this.evaClient.getEIO() + ")");
		String epaPatient = this.patient.isHauptkarte() ? String.valueOf(this.patientID) : this.patient.getHauptkarte();

		// If the ID is blank, both preference fields keep their default values "false" and "yes".
		if (!epaPatient.isBlank()) {
			this.patientPreferenceBlockUpload =
					this.connector.getValue(this.uci, "^EPA3(\"\"patient\"\",\"\""+ epaPatient + "\"\",\"\"preferences\"\",\"\"patientPreferenceBlockUpload\"\")",
							false);
			// When useDefault is "true", the practice-wide default for lab-result uploads replaces
			// the patient's own setting.
			if (Objects.equals(this.connector.getValue(this.uci, "^EPA3(\"\"patient\"\",\"\""+ epaPatient + "\"\",\"\"preferences\"\",\"\"useDefault\"\")", false), "true")) {
				this.patientPreferenceLaboratoryResults = this.connector
						.getValue(this.uci, "^PRM(\"\"EPA3\"\",\"\"settings\"\",\"\"defaultPatientPreferences\"\",\"\"upload\"\",\"\"patientPreferenceLaboratoryResults\"\")", false);
			} else {
				this.patientPreferenceLaboratoryResults = this.connector
						.getValue(this.uci, "^EPA3(\"\"patient\"\",\"\""+ epaPatient + "\"\",\"\"preferences\"\",\"\"patientPreferenceLaboratoryResults\"\")", false);
			}
		}
	}

	/**
	 * Rebuilds the value maps from the LABOR globals of this patient. The subscripts are (date as
	 * yyMMdd, column ID), and the value has the form value$&Abweichung$&Normwert. A date enters
	 * the maps only once one of its values is non-blank, and today's date is always added, with
	 * empty maps if it has no values.
	 */
	private void getLaborDaten() throws RemoteException, MumpsExecuteException {
		laborDaten.clear();
		laborDatenOrig.clear();

		SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");

		long before = System.currentTimeMillis();
		Globals globals = connector.getGlobals(this.uci, "LABOR", 2, new String[] { Long.toString(this.patientID) });
		logger.finest(
				"Bezug der Labordaten für Patient " + this.patientID + " benötigte " + (System.currentTimeMillis() - before) + " ms");

		before = System.currentTimeMillis();
		for (Global g : globals.getGlobals()) {
			String[] indizes = g.getIndizes();
			// Nodes with only a date subscript carry no column and are skipped.
			if (indizes.length > 1) {
				try {
					// Datum extrahieren
					Date datum = sf.parse(indizes[0]);

					TreeMap<String, String> dataForDate;
					TreeMap<String, String> abweichungForDate;
					TreeMap<String, String> normwertForDate;

					// All three maps for a date are created together, so the Abweichung and
					// Normwert lookups further down find a map for every date that laborDaten
					// holds.
					if (!laborDaten.containsKey(datum)) {
						dataForDate = new TreeMap<>();
						abweichungForDate = new TreeMap<>();
						normwertForDate = new TreeMap<>();
					} else {
						dataForDate = laborDaten.get(datum);
						abweichungForDate = laborDatenAbweichung.get(datum);
						normwertForDate = laborDatenNormwert.get(datum);
					}

					// The regex "\\$&" splits on the literal text "$&". For example,
					// "5.2$&H$&3.5-5.0" gives the value 5.2, the Abweichung H and the Normwert
					// 3.5-5.0.
					String[] values = g.getValue().split("\\$&");
					// A blank first field stores nothing. Such an entry neither creates its date
					// nor records an Abweichung or Normwert.
					if ((values.length >= 1) && (values[0] != null) && !values[0].trim().isEmpty()) {
						dataForDate.put(indizes[1], values[0]);
						if (!laborDaten.containsKey(datum)) {
							laborDaten.put(datum, dataForDate);
							laborDatenAbweichung.put(datum, abweichungForDate);
							laborDatenNormwert.put(datum, normwertForDate);
						}
						if (values.length >= 2) {
							abweichungForDate.put(indizes[1], values[1]);
							if (values.length >= 3) {
								normwertForDate.put(indizes[1], values[2]);
							}
						}
					}

					// Save the original data separately
					TreeMap<String, String> dataForDateOrig;
					TreeMap<String, String> abweichungForDateOrig;

					if (!laborDatenOrig.containsKey(datum)) {
						dataForDateOrig = new TreeMap<>();
						abweichungForDateOrig = new TreeMap<>();
					} else {
						dataForDateOrig = laborDatenOrig.get(datum);
						abweichungForDateOrig = laborDatenAbweichungOrig.get(datum);
					}

					// The same stored value is parsed again into new map instances, so the
					// snapshot stays independent of later edits to laborDaten.
					String[] origValues = g.getValue().split("\\$&");
					if ((origValues.length >= 1) && (origValues[0] != null) && !origValues[0].trim().isEmpty()) {
						dataForDateOrig.put(indizes[1], origValues[0]);
						if (!laborDatenOrig.containsKey(datum)) {
							laborDatenOrig.put(datum, dataForDateOrig);
							laborDatenAbweichungOrig.put(datum, abweichungForDateOrig);
						}
						if (origValues.length >= 2) {
							abweichungForDateOrig.put(indizes[1], origValues[1]);
						}
					}

				} catch (ParseException e) {
					// An unparsable date subscript is logged and only that node is skipped.
					logger.log(Level.SEVERE, "Error parsing date from String \"indizes[0]\"", e);
				}
			}

		}
		// add todays date also to the list of fetched data
		try {
			// The Horolog value has the form "days,seconds", and only the day part is kept for the
			// date conversion.
			String mumpsDate = connector.getHorolog(uci);
			mumpsDate = mumpsDate.substring(0, mumpsDate.indexOf(","));
			Date myDate = MumpsHelper.getCalendarFromHorolog(mumpsDate).getTime();
			// Today's column gets an empty map in all five maps, including the Orig ones.
			// hasChanged therefore reports it only after a value has been typed into it.
			if (!laborDaten.containsKey(myDate)) {
				TreeMap<String, String> dataForDate;
				TreeMap<String, String> abweichungForDate, dataForDateOrig, abweichungForDateOrig;
				TreeMap<String, String> normwertForDate;
				dataForDate = new TreeMap<>();
				abweichungForDate = new TreeMap<>();
				dataForDateOrig = new TreeMap<>();
				abweichungForDateOrig = new TreeMap<>();
				normwertForDate = new TreeMap<>();
				laborDaten.put(myDate, dataForDate);
				laborDatenAbweichung.put(myDate, abweichungForDate);
				laborDatenNormwert.put(myDate, normwertForDate);
				laborDatenOrig.put(myDate, dataForDateOrig);
				laborDatenAbweichungOrig.put(myDate, abweichungForDateOrig);
			}
		} catch (NumberFormatException e) {
			logger.log(Level.SEVERE, "Fehler beim Auslesen des aktuellen Datums", e);
		}

		logger.finest("Auswertung der Labordaten des Patienten " + this.patientID + " benötigte "
				+ (System.currentTimeMillis() - before) + " ms");
	}

	/**
	 * Liest alle Labordatentypen mit ihren Untersuchungsinformationen aus der Config
	 */
	private void getLaborDatentypen() throws RemoteException, MumpsExecuteException {
		// read general laboratory datatype configuration
		laborDatenTypen.clear();

		// Builds one LaborDatentyp for each column listed under BEZ and fills in the other
		// attributes from the LBEZ, DIM, NORM, RFA and QC subtrees. A column that has no BEZ node
		// is never created.
		long before = System.currentTimeMillis();
		TreeMap<String, Globals> globals = new TreeMap<>();

		// Each parameter subtree is fetched with its own call and looked up later by column ID.
		String[] indizes = new String[] { "BEZ", "LBEZ", "DIM", "NORM", "RFA", "QC" };

		for (String index : indizes) {
			Globals temp = connector.getGlobals(uci, "LABORPRM", 1, new String[] { index });
			globals.put(index, temp);
		}

		logger.finest("Bezug der Labordatentypen benötigte " + (System.currentTimeMillis() - before) + " ms");

		before = System.currentTimeMillis();

		// A fallback sort key that counts down. With two types that lack a valid RFA, the first
		// gets Integer.MAX_VALUE and the second MAX_VALUE-1, so both sort after all valid RFAs,
		// with the second placed before the first.
		int nextRFA = Integer.MAX_VALUE;

		for (Global g : globals.get("BEZ").getGlobals()) {
			if (g.getIndizes().length > 0) {
				// Spalte
				String spalte = g.getIndizes()[0];
				LaborDatentyp ldt = new LaborDatentyp(spalte);
				String rfa = "";
				// Bezeichnung
				ldt.setBezeichnung(g.getValue());
				ldt.setLangBezeichnung(globals.get("LBEZ").getValueFromSubindizes(spalte));
				// Dimension
				ldt.setDimension(globals.get("DIM").getValueFromSubindizes(spalte));
				// QC-Code
				ldt.setQc(globals.get("QC").getValueFromSubindizes(spalte));
				// RFA
				rfa = globals.get("RFA").getValueFromSubindizes(spalte);
				try {
					// Integer.parseInt throws NumberFormatException on a missing value (null) as
					// well, so types without an RFA also get the fallback key.
					ldt.setRfa(Integer.parseInt(rfa));
				} catch (NumberFormatException e) {
					ldt.setRfa(nextRFA--);
					logger.log(Level.INFO,
							"Fehler beim Auslesen des RFA (" + rfa + ") zu Labordatentyp " + spalte + " ("
									+ ldt.getBezeichnung() + " / " + ldt.getLangBezeichnung()
									+ ") - Untersuchung wird ganz hinten angehängt!");
				}
				// Normwerte
				ldt.setNormwerte(globals.get("NORM").getValueFromSubindizes(spalte));

				laborDatenTypen.put(spalte, ldt);
			}
		}

		logger.finest("Auswertung der Labordatentypen benötigte " + (System.currentTimeMillis() - before) + " ms");

	}

	/**
	 * Sortiert die LD-Typen nach dem RFA
	 */
	private void sortLabordatenTypen(LinkedList<LaborDatentyp> labordatentypen) {
		// Sorts the list in place by ascending RFA. Types that share an RFA keep their input
		// order, so RFAs 5, 2, 5 become 2 followed by the two 5s in their original order.
		LinkedList<LaborDatentyp> sortedLabordatenTypen = new LinkedList<>();

		TreeMap<Integer, List<LaborDatentyp>> sortList = new TreeMap<>();
		for (LaborDatentyp lt : labordatentypen) {
			sortList.computeIfAbsent(lt.getRfa(), k -> new LinkedList<>()).add(lt);
		}
		for (Entry<Integer, List<LaborDatentyp>> e : sortList.entrySet()) {
			sortedLabordatenTypen.addAll(e.getValue());
		}

		// in labordatentypen zurückschreiben
		labordatentypen.clear();
		for (LaborDatentyp lt : sortedLabordatenTypen) {
			labordatentypen.add(lt);
		}
	}

	/**
	 * The loading order is required. The parameters and settings come first, then the datatypes
	 * and values, and only then the model. The parameters are space-separated: grouping name, mode
	 * (EABR or EPA, any case), date from and date to in yyyyMMdd form.
	 */
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
			throws RemoteException, MumpsExecuteException, PatientNotExistentException {

		this.evaClient = evaClient;
		this.connector = connector;
		this.logger = logger;
		this.parameters = parameters;
		this.title = this.evaClient.getTitleString(this.isPatientRelated(), this.getPluginName());
		try {
			// If reading the settings fails, the error is only logged and startup continues.
			settings = new LaborSettings("Labor");
			settings.readConfig();
		} catch (ConfigurableObjectException e) {
			this.logger.log(Level.SEVERE, "Fehler beim Lesen der Labor-Einstellungen: " + e.getMessage(), e);
		}

		this.patientID = this.evaClient.getPatientID();
		this.uci = this.evaClient.getUCI();

		getSettings();
		getPatientData();
		getLaborDatentypen();
		getLaborDaten();
		getStandardeinteilungen();

		// Selektierte Standardeinteilung und Modus ermitteln
		if ((this.parameters != null) && !this.parameters.isBlank()) {
			String[] parameter = this.parameters.trim().split(" ");

			// Standardeinteilung
			if ((parameter.length > 0) && (standardeinteilungen.containsKey(parameter[0]))) {
				standardeinteilung = parameter[0];
				selectedStandardeinteilung = standardeinteilungen.get(standardeinteilung);
			}

			// Modus ermitteln
			if (parameter.length > 1) {
				switch (parameter[1].toUpperCase()) {
				case "EABR":
					this.eAbrPrintMode = true;
					break;
				case "EPA":
					this.epaPrintMode = true;
					break;
				default:
					break;
				}
			}

			// Wenn vorhanden, Daten für Dokument herausfischen
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// A parse error in the from-date also stops the to-date from being read, because
				// both are inside one try block.
				if (parameter.length > 2) {
					this.preselectedDateFrom = sdf.parse(parameter[2]);
				}
				if (parameter.length > 3) {
					this.preselectedDateTo = sdf.parse(parameter[3]);
				}
			} catch (ParseException e) {
				this.logger.log(Level.WARNING, "Datum als Parameter hat ungültiges Format", e);
			}
		}

		// The model receives the live maps, so the table and the save logic work on the same data.
		tableModel = new LabordatenModel(this.logger, this.patient);
		// Labordaten auf Model setzen
		tableModel.fillWithData(laborDaten, laborDatenTypen, laborDatenAbweichung, laborDatenNormwert);

	}

	/**
	 * Builds the toolbar, the menus, the table and the chart area. It needs the model and
	 * groupings from init. The data-dependent setup waits in a componentShown listener until the
	 * panel is first displayed.
	 */
	public void createGUI() {
		// Aktionen fuer die Standardeinteilungen
		List<Action> standardeinteilungenActions = new ArrayList<>();
		// The default grouping. It clears selectedStandardeinteilung, so find starts from all used
		// datatypes.
		Action action = new AbstractAction("Vorhandene Untersuchungen") {
			@Override
			public void actionPerformed(ActionEvent e) {
				standardeinteilung = e.getActionCommand();
				selectedStandardeinteilung = null;
				find();
				// Each action drives both a toolbar radio button and a menu item, and these sit in
				// separate ButtonGroups. Clearing SELECTED_KEY on the other actions keeps both
				// controls showing the same choice.
				for (Action a : standardeinteilungenActions) {
					if (!a.getValue(Action.NAME).equals(e.getActionCommand())) {
						a.putValue(Action.SELECTED_KEY, Boolean.FALSE);
					}
				}
			}

		};
		standardeinteilungenActions.add(action);
		// One action per grouping, in the alphabetical key order of the TreeMap.
		for (String key : standardeinteilungen.keySet()) {
			action = new AbstractAction(key) {

				@Override
				public void actionPerformed(ActionEvent e) {
					standardeinteilung = e.getActionCommand();
					selectedStandardeinteilung = standardeinteilungen.get(standardeinteilung);
					find();
					for (Action a : standardeinteilungenActions) {
						if (!a.getValue(Action.NAME).equals(standardeinteilung)) {
							a.putValue(Action.SELECTED_KEY, Boolean.FALSE);
						}
					}
				}
			};
			standardeinteilungenActions.add(action);
		}

		// Aktion fuer Drucken-Entry (Menue + Kontextmenue)
		printAction = new AbstractActions.AbstractPrintAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				printTable(false, null, null);
			}
		};

		laborMenu = new JMenu("Labor");
		laborMenu.setMnemonic(KeyEvent.VK_L);

		druckenMenuItem = new JMenuItem(printAction);
		laborMenu.add(druckenMenuItem);

		hinzufuegenMenu = new JMenu("Hinzufügen");
		hinzufuegenMenu.setMnemonic(KeyEvent.VK_I);

		addDatatypeMenuItem = new JMenuItem("Untersuchung (Zeile)");
		addDatatypeMenuItem.setMnemonic(KeyEvent.VK_U);
		addDatatypeMenuItem.addActionListener(this);
		hinzufuegenMenu.add(addDatatypeMenuItem);

		addDatasetMenuItem = new JMenuItem("Datum (Spalte)");
		addDatasetMenuItem.setMnemonic(KeyEvent.VK_D);
		addDatasetMenuItem.addActionListener(this);
		hinzufuegenMenu.add(addDatasetMenuItem);

		untersuchungenMenu = new JMenu("Untersuchungen");
		untersuchungenMenu.setMnemonic(KeyEvent.VK_U);

		toolBar = new JToolBar();
		toolBar.setFloatable(false);

		addDatatypeButton = new JButton(
				"Neue Untersuchung (Zeile)", Icons.getSmallImageIcon("actions", "list-add"));
		addDatatypeButton.setMnemonic(KeyEvent.VK_N);
		addDatatypeButton.addActionListener(this);
		toolBar.add(addDatatypeButton);

		addDatasetButton = new JButton("Neues Datum (Spalte)", Icons.getSmallImageIcon("actions", "list-add"));
		addDatasetButton.setMnemonic(KeyEvent.VK_D);
		addDatasetButton.addActionListener(this);
		toolBar.add(addDatasetButton);

		toolBar.addSeparator();
		this.searchTextField = new JTextField();
		// The width scales with the client font factor, for example 150 pixels at a factor of 1.5.
		searchTextField.setPreferredSize(new Dimension((int) (100 * evaClient.getFontSizeFactor()),
				searchTextField.getPreferredSize().height));

		final JLabel searchLabel = new JLabel("Suche: ");
		searchLabel.setLabelFor(searchTextField);
		searchLabel.setDisplayedMnemonic(KeyEvent.VK_F);
		// Each edit of the search text runs find again.
		searchTextField.getDocument().addDocumentListener(new SearchDocumentListener());
		toolBar.add(searchLabel);
		toolBar.add(searchTextField);

		toolBar.addSeparator();

		// The toolbar buttons and the menu items need separate groups, because they are distinct
		// components that share the same actions.
		ButtonGroup buttonGroup1 = new ButtonGroup();
		ButtonGroup buttonGroup2 = new ButtonGroup();

		for (Action a : standardeinteilungenActions) {
			// Selects the grouping that init chose from the parameters, or the default one.
			if (a.getValue(Action.NAME).equals(standardeinteilung)) {
				a.putValue(Action.SELECTED_KEY, Boolean.TRUE);
			}

			JRadioButton radioButton = new JRadioButton(a);
			buttonGroup1.add(radioButton);

			JRadioButtonMenuItem radioButtonMenuItem = new JRadioButtonMenuItem(a);
			buttonGroup2.add(radioButtonMenuItem);

			toolBar.add(radioButton);
			untersuchungenMenu.add(radioButtonMenuItem);

			JPanel sepPanel = new JPanel();
			sepPanel.setSize(20, 1);
			toolBar.add(sepPanel);

		}

		toolBar.addSeparator();

		table = new JXTable(tableModel);
		table.setDefaultRenderer(String.class,
				new LaborTableCellRenderer(new Font("Monospaced", Font.BOLD, table.getFont().getSize()), false));
		// Fixed column order and no row sorter keep view indices equal to model indices.
		// getDateForColumn and getUsedDatatype are called with view indices taken from the
		// selection.
		table.getTableHeader().setReorderingAllowed(false);
		table.setHighlighters(HighlighterFactory.createAlternateStriping());
		table.setRowSorter(null);
		table.setHorizontalScrollEnabled(true);
		table.setColumnControlVisible(true);
		table.setColumnSelectionAllowed(false);
		table.setAutoCreateColumnsFromModel(true);
		table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		// Sets each column's preferred width to 80 pixels times the font factor. packAll runs
		// later in componentShown.
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).setPreferredWidth((int) (80 * evaClient.getFontSizeFactor()));
		}

		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		// This enables row and column selection together, so single cells can be selected.
		// updateChart reads both selection models.
		table.setCellSelectionEnabled(true);
		table.setShowGrid(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Row selection changes reach valueChanged, and column selection changes reach
		// columnSelectionChanged. Both redraw the chart.
		table.getSelectionModel().addListSelectionListener(this);
		table.getColumnModel().addColumnModelListener(this);
		table.addMouseListener(this);
		table.setEditable(valuesEditable);

		JScrollPane scrollPane = new JScrollPane(table);
		String[] title = { "Untersuchung", "Einheit", "Normwert" };
		// Adds the fixed row header columns Untersuchung, Einheit and Normwert next to the
		// scrolling date columns.
		new JTableRowHeaders(table, tableModel, scrollPane, true, true, title, 3);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		splitPane.setTopComponent(scrollPane);

		// The lower card shows either the "Hinweis" label or the "Chart" panel, which updateChart
		// creates on first use.
		cardLayout = new CardLayout();
		bottomPanel = new JPanel(cardLayout);
		JLabel label = new JLabel("Selektieren Sie eine Zeile, um den Verlauf grafisch darzustellen.");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		bottomPanel.add(label, "Hinweis");

		splitPane.setBottomComponent(bottomPanel);

		radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// zeitspanne waehlen
		ButtonGroup group = new ButtonGroup();
		oneMonthRadioButton = new JRadioButton("1 Monat");
		group.add(oneMonthRadioButton);
		oneMonthRadioButton.addActionListener(this);
		oneMonthRadioButton.setMnemonic(KeyEvent.VK_1);
		threeMonthsRadioButton = new JRadioButton("3 Monate");
		group.add(threeMonthsRadioButton);
		threeMonthsRadioButton.addActionListener(this);
		threeMonthsRadioButton.setMnemonic(KeyEvent.VK_3);
		sixMonthsRadioButton = new JRadioButton("6 Monate");
		group.add(sixMonthsRadioButton);
		sixMonthsRadioButton.addActionListener(this);
		sixMonthsRadioButton.setMnemonic(KeyEvent.VK_6);
		twelveMonthsRadioButton = new JRadioButton("12 Monate");
		group.add(twelveMonthsRadioButton);
		twelveMonthsRadioButton.addActionListener(this);
		twelveMonthsRadioButton.setMnemonic(KeyEvent.VK_2);
		allRadioButton = new JRadioButton("Alles");
		group.add(allRadioButton);
		allRadioButton.addActionListener(this);
		allRadioButton.setMnemonic(KeyEvent.VK_A);

		radioButtonPanel.add(oneMonthRadioButton);
		radioButtonPanel.add(threeMonthsRadioButton);
		radioButtonPanel.add(sixMonthsRadioButton);
		radioButtonPanel.add(twelveMonthsRadioButton);
		radioButtonPanel.add(allRadioButton);

		// select radio button for saved graph range
		if (settings.getGraphRangeInDays() <= 31) {
			oneMonthRadioButton.setSelected(true);
		} else if (settings.getGraphRangeInDays() <= 92) {
			threeMonthsRadioButton.setSelected(true);
		} else if (settings.getGraphRangeInDays() <= 183) {
			sixMonthsRadioButton.setSelected(true);
		} else if (settings.getGraphRangeInDays() <= 365) {
			twelveMonthsRadioButton.setSelected(true);
		} else {
			allRadioButton.setSelected(true);
		}

		Icons.setContainerSizeVariant(toolBar);
		SwingUtilities.updateComponentTreeUI(toolBar);
		Icons.setContainerSizeVariant(radioButtonPanel);
		SwingUtilities.updateComponentTreeUI(radioButtonPanel);

		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);
		add(new JSeparator(), BorderLayout.SOUTH);

		// Runs on every show. The settings-dependent layout, the row set, model registration,
		// focus handling and the automatic print runs wait for this event. startComplete is set
		// here.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {
				// restore last divider position
				try {
					// The stored value is the ratio written by close. An invalid stored value is
					// ignored and the default divider position remains.
					splitPane.setDividerLocation(settings.getSplitPanePosition());
				} catch (IllegalArgumentException e2) {
					// ignore invalid divider location
				}
				// select datatypes to show
				if (standardeinteilung.equals("Vorhandene Untersuchungen")) {
					tableModel.showAllUsedDatatypes();
				} else {
					tableModel.showDatatypes(standardeinteilungen.get(standardeinteilung));
				}
				printAction.setEnabled(true);

				tableModel.register(Labor.this);

				// set column width
				table.packAll();

				addFocusListener(Labor.this);
				startComplete = true;
				// In eAbr mode the print dialog opens at once with the dates from the parameters.
				// In ePA mode without a from-date, the newest date that holds data is used as both
				// from and to.
				if (eAbrPrintMode) {
					printTable(false, preselectedDateFrom, preselectedDateTo);
				} else if (epaPrintMode) {
					if (preselectedDateFrom == null) {
						for (Date date : tableModel.getData().descendingKeySet()) {
							if ((tableModel.getData().get(date) != null) && !tableModel.getData().get(date).isEmpty()) {
								preselectedDateFrom = date;
								break;
							}
						}
					}
					printTable(true, preselectedDateFrom, preselectedDateFrom);
				}
			}
		});
	}

	/**
	 * Restores the default cursor of the main frame. In eAbr mode a wait cursor stays on this
	 * panel while the automatic print runs.
	 */
	@Override
	public void postShow() {
		evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());
		if (eAbrPrintMode) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Prints from a fresh model built from the same maps, limited to the datatypes the table model
	 * currently reports as used. For a normal print, a column selection overrides the given dates:
	 * the last selected column sets dateFrom and the first sets dateTo. The dialog is created once
	 * and reused.
	 */
	private void printTable(boolean epaUpload, Date dateFrom, Date dateTo) {
		LabordatenModel model = new LabordatenModel(logger, patient);
		// Labordaten auf Model setzen
		model.fillWithData(laborDaten, laborDatenTypen, laborDatenAbweichung, laborDatenNormwert);
		model.showDatatypes(Arrays.asList(tableModel.getUsedDatatypes()));
		if (!epaUpload && !eAbrPrintMode) {
			int[] selectedColumns = table.getSelectedColumns();
			if (selectedColumns.length > 0) {
				dateFrom = tableModel.getDateForColumn(selectedColumns[selectedColumns.length - 1]);
				dateTo = tableModel.getDateForColumn(selectedColumns[0]);
			}
		}
		if (printTableDialog == null) {
			printTableDialog = new PrintTableDialog(evaClient, this);
		}
		printTableDialog.showDialog(patient, standardeinteilungen, model, standardeinteilung, dateFrom, dateTo,
				eAbrPrintMode, epaUpload);
	}

	public String getID() {
		return "Labor";
	}

	/**
	 * Returns false only when the user cancels or closes the question dialog. A "No" answer closes
	 * without setting saveDaten. The split position is stored even when nothing has changed.
	 */
	public boolean close(boolean autosave) {
		if (startComplete) {
			// Stops an open cell editor first, so the value being typed is committed and counted
			// by hasChanged.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}

			if (hasChanged()) {
				int answer;
				if (autosave) {
					answer = JOptionPane.YES_OPTION;
				} else {
					answer = JOptionPane.showConfirmDialog(evaClient.getMainFrame(),
							"Es wurden Daten verändert bzw. hinzugefügt, möchten Sie diese speichern?",
							"Änderungen der Daten speichern?", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
				}
				if (answer == JOptionPane.YES_OPTION) {
					saveDaten = true;
				} else if ((answer == JOptionPane.CANCEL_OPTION) || (answer == JOptionPane.CLOSED_OPTION)) {
					// Abbruch in jedem Fall ohne saveDaten-Wert zu ändern
					return false;
				}
			}

			// save splitpane position
			try {
				// The divider position is stored as a share of the pane height. For example, a
				// divider at 300 in a 600-pixel pane is saved as 0.5.
				settings.setSplitPanePosition(1.0 * splitPane.getDividerLocation() / splitPane.getHeight());
				settings.writeConfig();
			} catch (ConfigurableObjectException e) {
				logger.log(Level.SEVERE, "Fehler beim Speichern der Labor-Einstellungen: " + e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * Writes the lab data, then the queued commands. A failing command shows a message and the
	 * loop continues. Terminal code "X" is sent once whenever the queue is not empty, whether or
	 * not the commands succeeded.
	 */
	public void save() {
		if (startComplete) {
			if (saveDaten) {
				try {
					doSave();
				} catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.SEVERE, "Fehler beim Speichern der Labordaten", e);
				}

				for (String befehl : doppelpfeilBefehle) {
					try {
						connector.setXBJ(uci, evaClient.getEvaRandomID(), "X", befehl);
					} catch (RemoteException | MumpsExecuteException e) {
						JOptionPane.showMessageDialog(this, "Fehler beim Abrechnen des QC-Codes, bitte manuell nachtragen.");
						logger.log(Level.SEVERE, "Fehler beim Abrechnen des QC-Codes", e);
					}
				}
				if (!doppelpfeilBefehle.isEmpty()) {
					evaClient.sendEVATerminalCode("X");
				}
			}
		}
	}

	/**
	 * Builds text-group lines by date. With no tag, it covers the selected rows crossed with the
	 * selected columns. With a tag, it covers every used datatype on that one day. Only non-blank
	 * values produce a line.
	 */
	private Map<Date, List<String>> getDatenForTextgruppe(Date tag) {
		TreeMap<Date, List<String>> retVal = new TreeMap<>();
		if ((textGruppe != null) && !textGruppe.trim().isEmpty()) {

			int[] selectedColumns = table.getSelectedColumns();
			int[] selectedRows = table.getSelectedRows();

			ArrayList<String> dataType;
			ArrayList<Date> dates;

			if (tag == null) {

				// selektierte daten ablegen
				dataType = new ArrayList<>(selectedRows.length);
				dates = new ArrayList<>(selectedColumns.length);

				// set of data types
				for (int row : selectedRows) {
					String dt = tableModel.getUsedDatatype(row);
					dataType.add(dt);
				}
				// set of dates
				for (int column : selectedColumns) {
					dates.add(tableModel.getDateForColumn(column));
				}
			} else {
				// A single day includes every datatype the model reports as used, regardless of
				// the selection.
				dataType = new ArrayList<>(laborDatenTypen.size());
				dates = new ArrayList<>(1);
				// set of all data types
				for (String dt : tableModel.getUsedDatatypes()) {
					dataType.add(dt);
				}
				dates.add(tag);
			}
			ArrayList<String> dataTypeBezeichnung = new ArrayList<>(dataType.size());
			ArrayList<String> dataTypeDimension = new ArrayList<>(dataType.size());
			ArrayList<String> dataTypeNormwert = new ArrayList<>(dataType.size());
			for (String dt : dataType) {
				dataTypeBezeichnung.add(laborDatenTypen.get(dt).getBezeichnung());
				dataTypeDimension.add(laborDatenTypen.get(dt).getDimension());

				// A sex value starting with "w" (any case) selects the female Normwert. Anything
				// else, or a read error, selects the male one.
				Geschlecht geschlecht = Geschlecht.Maennlich;
				try {
					if (patient.getGeschlecht().toLowerCase().startsWith("w")) {
						geschlecht = Geschlecht.Weiblich;
					}
				} catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.WARNING, "Fehler beim Auslesen des Geschlechts", e);
				}

				dataTypeNormwert.add(laborDatenTypen.get(dt).getNormwert(geschlecht));
			}

			// Eintraege fuer TG zusammenstellen
			for (Date date : dates) {
				for (int i = 0; i < dataType.size(); i++) {
					String dt = dataType.get(i);
					String dtb = dataTypeBezeichnung.get(i);
					String dtd = dataTypeDimension.get(i);
					String dtn = dataTypeNormwert.get(i);

					String data = laborDaten.get(date).get(dt);
					if (data != null) {
						data = data.trim();
					}

					if ((data != null) && !data.isEmpty()) {
						// Eintraege schreiben
						String text = String.format("  %-10s:%11s %-7s       NORM : %s", dtb, data,
								dtd != null ? dtd : "", dtn != null ? dtn : "");

						// retVal is a TreeMap, so the entries come out in ascending date order.
						if (!retVal.containsKey(date)) {
							retVal.put(date, new LinkedList<>());
						}
						retVal.get(date).add(text);
					}
				}
			}

		}
		return retVal;
	}

	/**
	 * Writes only values that are new or differ from the Orig maps. A date with no Orig map at all
	 * is written completely. Values are stored as value + "$&" + Abweichung, followed by "$&" +
	 * Normwert when one is known, and a blank value is written as null.
	 */
	private void doSave() throws RemoteException, MumpsExecuteException {
		SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");

		String patIdStr = Long.toString(this.patientID);
		// Holds the changed value nodes under the patient's LABOR subtree, with the subscripts
		// (yyMMdd date, column ID).
		Globals globalsForSave = new Globals("LABOR", new String[] { patIdStr });
		globalsForSave.ensureCapacity(laborDaten.size());

		// Collects every datatype that still has a non-blank value on any date. A TreeSet drops
		// duplicates and orders them by LaborDatentyp's own comparison.
		TreeSet<LaborDatentyp> benutzteLabordatenTypen = new TreeSet<>();

		// Flags fuer die Erstellung der Labor-PDFs
		Globals globalsLaborPDFtoDo = new Globals("LaborPDFtoDo", new String[] {});

		for (Entry<Date, TreeMap<String, String>> e : laborDaten.entrySet()) {
			Date date = e.getKey();
			boolean saveAllSubglobals = false;
			boolean hasData = false;
			List<Date> hasChanged = new LinkedList<>();
			TreeMap<String, String> orig = laborDatenOrig.get(date);
			if (orig == null) {
				saveAllSubglobals = true;
			}
			for (Entry<String, String> valueEntry : e.getValue().entrySet()) {
				String key = valueEntry.getKey();
				String value = valueEntry.getValue();

				// benutzte datentypen merken
				if ((key != null) && (value != null) && !key.trim().isEmpty() && !value.trim().isEmpty()) {
					LaborDatentyp ldt = laborDatenTypen.get(key);
					if (ldt != null) {
						benutzteLabordatenTypen.add(ldt);
					}
				}

				// nur neue oder geaenderte Werte speichern
				String origValue = orig != null ? orig.get(key) : null;
				// Every date in laborDaten is expected to have a map in laborDatenAbweichung and
				// laborDatenNormwert. getLaborDaten creates them for loaded dates and for today,
				// and the new-column dialog adds the Normwert map.
				String abweichung = laborDatenAbweichung.get(date).get(key);
				abweichung = (abweichung != null ? abweichung : "");
				String normwert = laborDatenNormwert.get(date).get(key);
				// A value that was edited to blank is written with a null value, and its date is
				// still marked as changed.
				if (saveAllSubglobals || ((origValue == null) || !origValue.equals(value))) {
					if ((value != null) && !value.trim().isEmpty()) {
						globalsForSave.addGlobal(new String[] { sf.format(date), key })
								.setValue(value + "$&" + abweichung + (normwert != null ? "$&" + normwert : ""));
					} else {
						globalsForSave.addGlobal(new String[] { sf.format(date), key }).setValue(null);
					}
					hasChanged.add(date);
				}

				// hasData records whether any value of this date is non-blank. It decides whether
				// the PDF flag is set or cleared.
				if ((value != null) && !value.trim().isEmpty()) {
					hasData = true;
				}
			}

			// pruefen, ob hasChanged das aktuelle datum enthaelt, dann FLAG neu anlegen
			if (!hasChanged.isEmpty() && hasChanged.contains(date)) {
				try {
					// Uses the Horolog day number with a minus sign as the subscript. A later date
					// has a larger day number and so gets a smaller subscript.
					String negativeMumpsDate = "-" + Integer.valueOf((MumpsHelper.getHorolog(date).split(",")[0]));
					// Labor-PDF nur erstellen, wenn Daten vorhanden sind UND die Daten juenger als
					// 90 Tage sind
					if (hasData && (date.getTime() > (System.currentTimeMillis() - (90L * 86400000L)))) {
						globalsLaborPDFtoDo.addGlobal(new String[] { negativeMumpsDate, patIdStr }).setValue("");
					} else {
						globalsLaborPDFtoDo.addGlobal(new String[] { negativeMumpsDate, patIdStr }).setValue(null);
					}
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e1) {
					// If the date cannot be converted, no PDF flag is written for that date. The
					// value nodes collected earlier are still saved.
					continue;
				}
			}
		}

		// Benutzte Untersuchungen ablegen
		Globals globalsLABTBEIN = new Globals("LABTBEIN", new String[] { patIdStr });
		// The used datatypes are numbered from 1 in TreeSet order.
		int i = 1;
		for (LaborDatentyp ldt : benutzteLabordatenTypen) {
			globalsLABTBEIN.addGlobal(new String[] { Integer.toString(i++) }).setValue(ldt.getId());
		}

		// Globals schreiben
		connector.setGlobals(this.uci, globalsForSave);
		// The old list is killed before the new one is written, so a shorter list leaves no stale
		// numbered nodes behind.
		connector.killGlobal(this.uci, "^LABTBEIN", new String[] { patIdStr });
		connector.setGlobals(this.uci, globalsLABTBEIN);
		// Sets the PDF flags and notifies the listeners only when getIndizes is non-null.
		if (globalsLaborPDFtoDo.getIndizes() != null) {
			connector.setGlobals(this.uci, globalsLaborPDFtoDo);
			connector.sendCommandToListener("EVAClient.*", "EVACLIENT LABORPDF " + this.uci + " LABOR " + patIdStr + " ");
		}

	}

	/**
	 * Returns true as soon as a date has no snapshot, or one of its column values is missing from
	 * the snapshot or differs from it. Today's empty column from getLaborDaten does not count
	 * until a value is entered.
	 */
	private boolean hasChanged() {
		for (Entry<Date, TreeMap<String, String>> e : laborDaten.entrySet()) {
			TreeMap<String, String> orig = laborDatenOrig.get(e.getKey());
			if (orig == null) {
				return true;
			}
			for (Entry<String, String> valueEntry : e.getValue().entrySet()) {
				String origValue = orig.get(valueEntry.getKey());
				if (origValue == null) {
					return true;
				}
				if (!origValue.equals(valueEntry.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	public JPanel getPanel() {
		return this;
	}

	/**
	 * Returns the plugin's three menus in menu-bar order: Labor, Hinzufügen, Untersuchungen.
	 */
	public JMenu[] getMenu() {
		return new JMenu[] { laborMenu, hinzufuegenMenu, untersuchungenMenu };
	}

	/**
	 * Redraws only once the selection has settled, and only for the table's own row selection
	 * model.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource().equals(table.getSelectionModel()) && !e.getValueIsAdjusting()) {
			updateChart();
		}
	}

	/**
	 * Erzeugt aus den Patienten / Daten einen Chart
	 */
	public void updateChart() {

		// Draws the chart only when exactly one row is selected. With more rows it shows the hint
		// card, and with no selection it shows the hint card once a chart panel exists. The row's
		// values become bars, and the norm limits for each date form the upper and lower series of
		// a second dataset.
		int rowIndexStart = table.getSelectedRow();
		int rowIndexEnd = table.getSelectionModel().getMaxSelectionIndex();
		int colIndexStart = table.getSelectedColumn();
		int colIndexEnd = table.getColumnModel().getSelectionModel().getMaxSelectionIndex();

		if ((rowIndexStart >= 0) && (rowIndexEnd >= 0) && (colIndexStart >= 0) && (colIndexEnd >= 0)) {

			TimeSeriesCollection collection = new TimeSeriesCollection();
			TimeSeriesCollection normwerteCollection = new TimeSeriesCollection();

			if (rowIndexStart == rowIndexEnd) {
				boolean multipeCellsSelected = false;

				// row
				int r = rowIndexStart;

				// datatype of the row
				String id = tableModel.getUsedDatatype(r);

				if (id != null) {
					LaborDatentyp ldt = laborDatenTypen.get(id);

					if (ldt != null) {

						String bezeichnung = ldt.getBezeichnung();
						String langeBezeichnung = ldt.getLangBezeichnung();
						String datensatzBezeichnung;

						if ((langeBezeichnung != null) && !langeBezeichnung.trim().isEmpty()) {
							datensatzBezeichnung = langeBezeichnung;
						} else {
							datensatzBezeichnung = bezeichnung;
						}

						// The long name is used for the series and the title when one is set,
						// otherwise the short name.
						TimeSeries timeSeries = new TimeSeries(datensatzBezeichnung);
						collection.addSeries(timeSeries);

						TimeSeries normwerteUpperSeries = new TimeSeries("Normwert-Obergrenze");
						TimeSeries normwerteLowerSeries = new TimeSeries("Normwert-Untergrenze");
						normwerteCollection.addSeries(normwerteUpperSeries);
						normwerteCollection.addSeries(normwerteLowerSeries);

						// select all selected columns
						int realColIndexStart = colIndexStart;
						int realColIndexEnd = colIndexEnd;

						boolean hasSelectedCell = false;

						// If the selection covers only one column, the loop widens to every table
						// column and marks the range limit as active. For example, clicking one
						// cell charts the whole row within the graph range.
						if (realColIndexStart == realColIndexEnd) {
							// Check which range is selected
							multipeCellsSelected = true;

							realColIndexStart = 0;
							realColIndexEnd = table.getColumnCount() - 1;

							// hasSelectedCell records whether the clicked cell in row r is
							// actually selected. It lets the widened loop plot every column.
							for (int c = colIndexStart; c <= colIndexEnd; c++) {
								if (table.isCellSelected(r, c)) {
									hasSelectedCell = true;
									break;
								}
							}
						}

						Date firstDate = null;

						// Variables to store last value for later addition
						Double lastNormwertUntergrenze = null;
						Double lastNormwertObergrenze = null;
						Date lastDate = null;
						boolean firstRun = true;

						for (int c = realColIndexStart; c <= realColIndexEnd; c++) {
							// By Java precedence this reads (range widened && hasSelectedCell) ||
							// cell selected. In the widened case every column is plotted, and
							// otherwise only the selected cells of row r are.
							if (((colIndexStart != realColIndexStart) || (colIndexEnd != realColIndexEnd))
									&& hasSelectedCell || table.isCellSelected(r, c)) {
								Date datum = tableModel.getDateForColumn(c);

								// check for grahp range
								if (multipeCellsSelected) {
									// The first plotted column sets firstDate. The loop stops at
									// the first later column whose date lies more than
									// getGraphRangeInDays days before firstDate. With "Alles"
									// (Integer.MAX_VALUE) it never stops.
									if (firstDate == null) {
										firstDate = datum;
									} else {
										long difference = (firstDate.getTime() - datum.getTime())
												/ (1000 * 60 * 60 * 24);
										if (difference > settings.getGraphRangeInDays()) {
											break;
										}
									}
								}

								// A comma is treated as the decimal point, so "5,2" becomes 5.2. A
								// non-numeric text leaves value null, and the column adds no bar.
								String valueS = laborDaten.get(datum).get(tableModel.getUsedDatatype(r));
								Double value = null;
								if (valueS != null) {
									try {
										value = Double.valueOf(valueS.trim().replace(',', '.'));
									} catch (NumberFormatException ignore) {
										logger.log(Level.FINE, "Fehler beim Parsen des Laborwerts " + valueS);
									}
								}

								// Infinite bounds remain when no norm text is present or none of
								// the patterns below matches.
								Double normwertObergrenze = Double.POSITIVE_INFINITY;
								Double normwertUntergrenze = Double.NEGATIVE_INFINITY;
								String normwerteS = laborDatenNormwert.get(datum)
										.get(tableModel.getUsedDatatype(r));

								// The norm stored with the value for that date takes precedence.
								// Only when it is empty does the datatype's norm for the patient's
								// sex apply.
								if ((normwerteS == null) || normwerteS.isEmpty()) {
									Geschlecht geschlecht = Geschlecht.Maennlich;
									try {
										if (patient.getGeschlecht().toLowerCase().startsWith("w")) {
											geschlecht = Geschlecht.Weiblich;
										}
									} catch (RemoteException | MumpsExecuteException e) {
										logger.log(Level.WARNING, "Fehler beim Auslesen des Geschlechts", e);
									}
									normwerteS = laborDatenTypen.get(tableModel.getUsedDatatype(r))
											.getNormwert(geschlecht);
								}

								if ((normwerteS != null) && !normwerteS.isEmpty()) {
									normwerteS = normwerteS.trim().replace(',', '.');

									try {
										// A lone "-" would match fromToPattern with both sides
										// empty, so it is filtered out here and the bounds stay
										// infinite.
										if (normwerteS.equals("-")) {
											logger.log(Level.FINE, "Fehler beim Parsen des Normwerts " + normwerteS
													+ " (Unbekanntes Format)");
										} else if (fromToPattern.matcher(normwerteS).matches()) {
											// 1-2
											Double value1 = 0d, value2 = 0d;
											// An empty side counts as 0. The larger number becomes
											// the upper bound, so "5.0-3.5" and "3.5-5.0" give the
											// same band.
											String[] values = normwerteS.split("-");
											if (values.length > 0) {
												String val = values[0].trim();
												if (!val.isEmpty()) {
													value1 = Double.valueOf(val);
												}
											}
											if (values.length > 1) {
												String val = values[1].trim();
												if (!val.isEmpty()) {
													value2 = Double.valueOf(val);
												}
											}

											if (value1 > value2) {
												normwertObergrenze = value1;
												normwertUntergrenze = value2;
											} else {
												normwertObergrenze = value2;
												normwertUntergrenze = value1;
											}
										} else if (greaterThanPattern.matcher(normwerteS).matches()) {
											// >1
											normwertObergrenze = 9999999.0;
											// The text after ">" is the lower bound, and the upper
											// bound is the fixed 9999999.0 set just above.
											normwertUntergrenze = Double.valueOf(normwerteS.substring(1).trim());
										} else if (lessThanPattern.matcher(normwerteS).matches()) {
											// <1
											normwertUntergrenze = 0d;
											// The text after "<" is the upper bound, and the lower
											// bound was set to 0 just above.
											normwertObergrenze = Double.valueOf(normwerteS.substring(1).trim());
										} else if (equalsPattern.matcher(normwerteS).matches()) {
											// 1
											normwertUntergrenze = Double.valueOf(normwerteS);
											// A single number gives a band of zero width at that
											// value.
											normwertObergrenze = normwertUntergrenze;
										} else {
											logger.log(Level.FINE, "Fehler beim Parsen des Normwerts " + normwerteS
													+ " (Unbekanntes Format)");
										}
									} catch (NumberFormatException e) {
										// Covers texts that match a pattern but are still not a
										// valid double, such as "1.2.3".
										logger.log(Level.WARNING, "Fehler beim Parsen des Normwerts " + normwerteS);
									}
								}

								// Norm points are added only where a numeric value is plotted, so
								// the band follows the bars.
								if (value != null && datum != null) {
									timeSeries.add(new TimeSeriesDataItem(new Day(datum), value));
									// The first plotted value also adds a band point 2 days after
									// its date. This widens the band past that bar on the date
									// axis.
									if (firstRun) {
										firstRun = false;
										normwerteUpperSeries.add(new TimeSeriesDataItem(
												new Day(new Date(datum.getTime() + 2 * 86400000L)),
												normwertObergrenze));
										normwerteLowerSeries.add(new TimeSeriesDataItem(
												new Day(new Date(datum.getTime() + 2 * 86400000L)),
												normwertUntergrenze));
									}
									normwerteUpperSeries.add(new TimeSeriesDataItem(new Day(datum),
											normwertObergrenze));
									normwerteLowerSeries.add(new TimeSeriesDataItem(new Day(datum),
											normwertUntergrenze));

									// Save last value to repeat after this loop
									lastDate = datum;
									// These values are kept so the band can be extended once more
									// after the loop.
									lastNormwertObergrenze = normwertObergrenze;
									lastNormwertUntergrenze = normwertUntergrenze;
								}
							}
						}

						// Add last value again
						if (((lastNormwertObergrenze != null) && (lastNormwertUntergrenze != null)) && (lastDate != null)) {
							// Adds a band point 1 day before the last plotted date, so the band
							// also reaches past that bar.
							normwerteUpperSeries.add(new TimeSeriesDataItem(
									new Day(new Date(lastDate.getTime() - 1 * 86400000L)),
									lastNormwertObergrenze));
							normwerteLowerSeries.add(new TimeSeriesDataItem(
									new Day(new Date(lastDate.getTime() - 1 * 86400000L)),
									lastNormwertUntergrenze));
						}

						// patient name
						String name = "";
						try {
							name = patient.getNachname() + ", " + patient.getVorname();
						} catch (RemoteException | MumpsExecuteException e) {
							logger.log(Level.WARNING, "Fehler beim Auslesen des Patienten-Namens");
						}

						// The chart uses a date axis, a legend off, tooltips on and no URLs. The
						// title combines the series name with the patient name.
						chart = ChartFactory.createXYBarChart(
								"Verlauf der " + datensatzBezeichnung + "-Werte für Patient " + name, null,
								true, null, collection, PlotOrientation.VERTICAL, false, true, false);
						chart.addSubtitle(subTitle);

						XYPlot plot = chart.getXYPlot();
						// The date axis is inverted, so the bars run in the opposite order to the
						// default axis direction.
						plot.getDomainAxis().setInverted(true);
						chart.getTitle()
								.setFont(chart.getTitle().getFont().deriveFont(14 * evaClient.getFontSizeFactor()));
						subTitle.setFont(
								subTitle.getFont().deriveFont(12 * evaClient.getFontSizeFactor()));
						plot.getDomainAxis()
								.setTickLabelFont(plot.getDomainAxis().getTickLabelFont().deriveFont(12 * evaClient.getFontSizeFactor()));
						plot.getRangeAxis()
								.setTickLabelFont(plot.getRangeAxis().getTickLabelFont().deriveFont(12 * evaClient.getFontSizeFactor()));

						// The bars are blue, without shadow, and use the standard painter.
						// Tooltips show the date as dd-MM-yyyy and the value with two decimals.
						XYBarRenderer renderer = new MyXYBarRenderer(0);
						renderer.setShadowVisible(false);
						renderer.setSeriesPaint(0, Color.blue);
						renderer.setBarPainter(new StandardXYBarPainter());
						renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})",
								new SimpleDateFormat("dd-MM-yyyy"), new DecimalFormat("0.00")));
						plot.setRenderer(renderer);

						Color green = new Color(0, 192, 0);
						// The norm series of dataset 1 are drawn in green. With foreground alpha
						// 0.5 and reverse rendering order, the band and the bars show through each
						// other.
						XYItemRenderer renderer2 = new MyXYDifferenceRenderer(green, green, false);
						renderer2.setSeriesPaint(0, green);
						renderer2.setSeriesPaint(1, green);
						plot.setDataset(1, normwerteCollection);
						plot.setRenderer(1, renderer2);
						plot.setForegroundAlpha(.5f);
						plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
						plot.setDomainPannable(true);
						plot.setRangePannable(true);
						// The range axis does not force zero into view. The date axis gets a fixed
						// minimum span, which the next statement replaces with the selected range
						// in days unless "Alles" is chosen. For example, three months gives 92 ×
						// 86400000 ms.
						plot.setRangeZeroBaselineVisible(true);

						((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);
						((DateAxis) plot.getDomainAxis()).setDateFormatOverride(new SimpleDateFormat("dd.MM.yyyy"));
						((DateAxis) plot.getDomainAxis()).setAutoRangeMinimumSize(2678400000D);

						// minimum range according to selected graph range
						if (settings.getGraphRangeInDays() < Integer.MAX_VALUE) {
							((DateAxis) plot.getDomainAxis()).setAutoRangeMinimumSize(86400000D * settings.getGraphRangeInDays());
						}

						// The chart panel and its container are built once. Later calls only swap
						// the chart, so the range radio buttons stay attached below it.
						if (labordatenChartPanel != null) {
							labordatenChartPanel.setChart(chart);
						} else {
							// Routes the chart panel's print command to printChart instead of
							// ChartPanel's default print job.
							labordatenChartPanel = new ChartPanel(chart) {
								@Override
								public void createChartPrintJob() {
									printChart();
								}
							};
							labordatenChartPanel.setMouseWheelEnabled(true);
							labordatenChartPanel.setMouseZoomable(true);
							labordatenChartPanel.setMaximumDrawHeight(Integer.MAX_VALUE);
							labordatenChartPanel.setMaximumDrawWidth(Integer.MAX_VALUE);
							labordatenChartPanel.setMinimumDrawHeight(5);
							labordatenChartPanel.setMinimumDrawWidth(5);
							graphPanel = new JPanel(new BorderLayout());
							graphPanel.add(labordatenChartPanel, BorderLayout.CENTER);
							graphPanel.add(radioButtonPanel, BorderLayout.SOUTH);
							bottomPanel.add(graphPanel, "Chart");
						}
						// The chart card is shown only after a chart has been drawn for a single
						// valid row. Missing datatypes are only logged, and the current card
						// stays.
						cardLayout.show(bottomPanel, "Chart");

					} else {
						logger.log(Level.WARNING, "Der Labordatentyp von " + id + " fehlt");
					}
				} else {
					logger.log(Level.WARNING, "Der Labordatentyp in Zeile " + r + " fehlt");
				}
			} else {
				cardLayout.show(bottomPanel, "Hinweis");
			}
		} else {
			if (labordatenChartPanel != null) {
				cardLayout.show(bottomPanel, "Hinweis");
			}
		}
	}

	/**
	 * Prints a clone of the chart last drawn by updateChart, so updateChart must have drawn one.
	 * The copy uses fixed font sizes (14 and 12) rather than the screen's font factor, and it gets
	 * its own new subtitle in place of the shared subTitle.
	 */
	public void printChart() {
		if (printChartDialog == null) {
			printChartDialog = new PrintChartDialog(evaClient, this);
		}
		try {
			JFreeChart printChart = (JFreeChart) chart.clone();
			printChart.getTitle().setFont(printChart.getTitle().getFont().deriveFont(14f));
			printChart.removeSubtitle(subTitle);
			printChart.addSubtitle(new TextTitle(subTitleText));
			printChart.getXYPlot().getDomainAxis().setTickLabelFont(printChart.getXYPlot().getDomainAxis().getTickLabelFont().deriveFont(12f));
			printChart.getXYPlot().getRangeAxis().setTickLabelFont(printChart.getXYPlot().getRangeAxis().getTickLabelFont().deriveFont(12f));
			printChartDialog.showDialog(patient, new ChartPanel(printChart, false));
		} catch (CloneNotSupportedException e) {
			logger.log(Level.WARNING, "Fehler beim Ausdruck des Laborchart", e);
		}
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {

	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {

	}

	/**
	 * A change of column selection alone, for example dragging across dates in the same row, also
	 * redraws the chart once it has settled.
	 */
	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			updateChart();
		}
	}

	public JPanel getBottomPanel() {
		return null;
	}

	public String getPluginName() {
		return "Labor";
	}

	/**
	 * A range button stores its day count in the settings, which close writes out, and redraws the
	 * chart. The add-row command offers, sorted by RFA, only the datatypes not yet in the table.
	 * The add-column command asks for a date.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source.equals(oneMonthRadioButton)) {
			settings.setGraphRangeInDays(31);
			updateChart();
		} else if (source.equals(threeMonthsRadioButton)) {
			settings.setGraphRangeInDays(92);
			updateChart();
		} else if (source.equals(sixMonthsRadioButton)) {
			settings.setGraphRangeInDays(183);
			updateChart();
		} else if (source.equals(twelveMonthsRadioButton)) {
			settings.setGraphRangeInDays(365);
			updateChart();
		} else if (source.equals(allRadioButton)) {
			settings.setGraphRangeInDays(Integer.MAX_VALUE);
			updateChart();
		} else if (source.equals(addDatatypeMenuItem) || source.equals(addDatatypeButton)) {

			// List of all used data types
			LinkedList<String> usedDatatypes = new LinkedList<>();
			if (tableModel.getUsedDatatypes() != null) {
				for (String dt : tableModel.getUsedDatatypes()) {
					usedDatatypes.add(dt);
				}
			}

			LinkedList<LaborDatentyp> labordatentypen = new LinkedList<>();

			for (Entry<String, LaborDatentyp> entry : laborDatenTypen.entrySet()) {
				// Datatypes already in the table are left out, so the same row cannot be added
				// twice.
				if (!usedDatatypes.contains(entry.getKey())) {
					labordatentypen.add(entry.getValue());
				}
			}

			// Show selection dialog
			if (!labordatentypen.isEmpty()) {
				sortLabordatenTypen(labordatentypen);
				LaborDatentyp selection = new LabordatentypAuswahlDialog().showDialog(this, getPluginName(),
						labordatentypen);
				if (selection != null) {
					tableModel.addDatatype(selection.getId());
				}
			} else {
				JOptionPane.showMessageDialog(this, "Es sind noch keine Labordatentypen im System eingetragen",
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		} else if (source.equals(addDatasetMenuItem) || source.equals(addDatasetButton)) {

			// If the server time cannot be read, the local clock is used as today.
			Date today = new Date(System.currentTimeMillis());
			try {
				today = connector.getServerTime();
			} catch (RemoteException | MumpsExecuteException e1) {
				logger.log(Level.WARNING, "Benutze lokale Uhrzeit, da Serverzeit nicht empfangen werden konnte", e1);
			} catch (NumberFormatException e1) {
				logger.log(Level.WARNING, "Benutze lokale Uhrzeit, da Serverzeit nicht ausgelesen werden konnte", e1);
			}

			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(today);

			final JDateChooser dateChooser = new JDateChooser(new JSpinnerDateEditor());
			// The selectable dates end at today, so no column can be added for a future day.
			dateChooser.setSelectableDateRange(new Date(-4070908800000L), today);
			dateChooser.getJCalendar().setTodayButtonVisible(true);
			dateChooser.getJCalendar().setWeekOfYearVisible(true);
			dateChooser.setLocale(Locale.GERMAN);
			dateChooser.getJCalendar().setDecorationBackgroundVisible(false);
			dateChooser.getJCalendar().setFont(dateChooser.getJCalendar().getFont());
			dateChooser.getCalendarButton().setMnemonic(KeyEvent.VK_D);
			dateChooser.setDate(today);
			JLabel dateLabel = new JLabel("Datum: ");
			dateLabel.setDisplayedMnemonic(KeyEvent.VK_A);
			dateLabel.setLabelFor(dateChooser);
			final JButton okButton = new JButton("OK");
			okButton.setMnemonic(KeyEvent.VK_O);
			final JButton cancelButton = new JButton("Abbrechen");
			cancelButton.setMnemonic(KeyEvent.VK_C);
			JPanel contentPane = new JPanel(new MigLayout());
			contentPane.add(dateLabel, "split 2");
			contentPane.add(dateChooser, "wrap 10");
			contentPane.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
			contentPane.add(okButton, "sg, gap push");
			contentPane.add(cancelButton, "sg");

			Object[] msg = { "Bitte wählen Sie ein Datum für die neue Spalte aus: " };
			Object[] options = { contentPane };

			JOptionPane optionPane = new JOptionPane(msg);
			optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));
			optionPane.setOptions(options);
			JDialog dateDialog = optionPane.createDialog(this, getPluginName() + " - Neues Datum (Spalte)");
			dateDialog.setIconImages(evaClient.getIconImages());
			dateDialog.getRootPane().setDefaultButton(okButton);

			ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource().equals(okButton)) {
						Date selectedDate = dateChooser.getDate();
						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(selectedDate);

						// Not the same day?
						if ((cal1.get(Calendar.ERA) != cal2.get(Calendar.ERA))
								|| (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR))
								|| (cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR))) {
							// The empty Normwert map lets the later lookups
							// laborDatenNormwert.get(date).get(...) in updateChart and doSave find
							// a map for the new date.
							laborDatenNormwert.put(selectedDate, new TreeMap<>());
							tableModel.addDate(selectedDate);
						}
						dateChooser.cleanup();
						dateDialog.dispose();
					} else if (e.getSource().equals(cancelButton)) {
						dateChooser.cleanup();
						dateDialog.dispose();
					}
				}
			};
			okButton.addActionListener(al);
			cancelButton.addActionListener(al);
			dateDialog.setVisible(true);
			// the dialog is modal; release the date chooser and the window however it was closed
			dateChooser.cleanup();
			dateDialog.dispose();
		}
	}

	/**
	 * Passes focus on to the table, so keyboard input works as soon as the panel is activated.
	 */
	public void focusGained(FocusEvent e) {
		table.requestFocus();
	}

	public void focusLost(FocusEvent e) {
	}

	public boolean isPatientRelated() {
		return true;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Resets the printer only if the print dialog was ever created.
	 */
	public void cleanup() {
		if (printTableDialog != null) {
			printTableDialog.resetPrinter();
		}
	}

	public boolean isDialog() {
		return false;
	}

	public JDialog getDialog() {
		return null;
	}

	public boolean isZiffernAblage() {
		return ziffernAblage;
	}

	public void setZiffernAblage(boolean ziffernAblage) {
		this.ziffernAblage = ziffernAblage;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * The right-click menu always has the print entry. A text group adds a "selected data" entry.
	 * If the click lands on a date column, it also adds entries for filing and ePA-uploading that
	 * whole day.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// Kontextmenue nur bei rechter Maustaste
		if (e.getSource().equals(table) && SwingUtilities.isRightMouseButton(e)) {
			JPopupMenu menu = new JPopupMenu();

			if ((textGruppe != null) && !textGruppe.isEmpty()) {
				int column = table.columnAtPoint(e.getPoint());
				if (column >= 0) {
					Date date = tableModel.getDateForColumn(column);
					if (date != null) {
						String dateString = new SimpleDateFormat("dd.MM.yyyy").format(date);
						JMenuItem writeDayToTG = new JMenuItem(
								"Alle Daten des " + dateString + " in Textgruppe " + textGruppe + " ablegen");
						writeDayToTG.addActionListener(actionEvent -> saveDatenInTextgruppe(date));
						menu.add(writeDayToTG);

						JMenuItem uploadIntoEPA =
								new JMenuItem("Alle Daten des " + dateString + " in die ePA hochladen");

						// The reasons for disabling are checked in order: ePA status, then a
						// general upload block, then a refusal for lab results. The tooltip shows
						// the first reason that applies.
						if (!Objects.equals(patientEpaStatus, "entitled")) {
							uploadIntoEPA.setEnabled(false);
							uploadIntoEPA.setToolTipText("<html><b>" + (Objects.equals(patientEpaStatus, "noRecordFound")
								? "Keine ePA vorhanden"
								: "Kein Zugriff auf die ePA")
								+ "</b></html>");
						} else if (Objects.equals(patientPreferenceBlockUpload, "true")) {
							uploadIntoEPA.setEnabled(false);
							uploadIntoEPA.setToolTipText(
									"<html><b>Der Patient wünscht generell keinen Upload von Dokumenten in seine ePA</b></html>");
						} else if (Objects.equals(patientPreferenceLaboratoryResults, "no")) {
							uploadIntoEPA.setEnabled(false);
							uploadIntoEPA.setToolTipText(
									"<html><b>Der Patient wünscht keinen Upload von Laborbefunden in seine ePA</b></html>");
						}

						uploadIntoEPA.addActionListener(actionEvent -> printTable(true, date, date));
						menu.add(uploadIntoEPA);
					}
				}
				JMenuItem writeDayToTG = new JMenuItem("Selektierte Daten in Textgruppe " + textGruppe + " ablegen");
				writeDayToTG.addActionListener(actionEvent -> saveDatenInTextgruppe(null));
				menu.add(writeDayToTG);
			}

			// The separator appears only when text-group entries precede the print entry.
			if (menu.getComponentCount() > 0) {
				menu.add(new JSeparator());
			}
			menu.add(new JMenuItem(printAction));
			menu.show(table, e.getX(), e.getY());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Writes every line from getDatenForTextgruppe as its own text-group entry. A failed entry is
	 * logged and the loop continues. With the safety question on, 31 entries trigger a
	 * confirmation while 30 do not, and any answer other than yes writes nothing.
	 */
	private void saveDatenInTextgruppe(Date tag) {
		Map<Date, List<String>> daten = getDatenForTextgruppe(tag);
		int counter = 0;

		for (List<String> x : daten.values()) {
			counter += x.size();
		}

		if (sicherheitsabfrage && (counter > 30)) {
			int answer = JOptionPane.showConfirmDialog(this,
					"Es werden " + counter + " Textgruppeinträge angelegt, sind Sie sicher?", "Vorsicht",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}

		for (Entry<Date, List<String>> entry : daten.entrySet()) {
			for (String eintrag : entry.getValue()) {
				try {
					connector.addTGEntry(uci, patientID, textGruppe, entry.getKey(), eintrag,
							evaClient.getDokumentationsKuerzel());
                    isSavedInTG = true;
                } catch (RemoteException | MumpsExecuteException e) {
					logger.log(Level.WARNING, "Fehler bei der Ablage der Labordaten (" + eintrag + " zum "
							+ new SimpleDateFormat("dd.MM.yyyy").format(entry.getKey()) + ") in Textgruppe "
							+ textGruppe, e);
				}
			}
		}
		logger.log(Level.INFO, "Es wurden Einträge in die Fallakte abgelegt.");
		// After a successful entry, the XKO node for this client session is set through a command
		// and terminal code "X" is sent.
		if (isSavedInTG) {
			try {
				String anweisung = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_"
						+ evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
				this.connector.executeCommand(evaClient.getUCI(), anweisung);
				evaClient.sendEVATerminalCode("X");
			} catch (RemoteException ex) {
				this.logger.log(Level.WARNING, ex.getMessage());
			} catch (MumpsExecuteException ex) {
				logger.log(Level.WARNING, ex.getMessage());
			}
		}

	}

	/**
	 * True when the init parameters selected an eAbr or ePA mode. In that case componentShown
	 * opens the print dialog automatically.
	 */
	public boolean isPrintMode() {
		return eAbrPrintMode || epaPrintMode;
	}
	
	/**
	 * First restores the rows of the current grouping, then keeps only those whose long name
	 * contains the search text, ignoring case. An empty search text keeps every row, and a row
	 * without a long name matches only an empty search.
	 */
	private void find() {
		
		if (selectedStandardeinteilung == null) {
			tableModel.showAllUsedDatatypes();
		} else {
			tableModel.showDatatypes(selectedStandardeinteilung);
		}
		
		HashMap<String, String> mappedValues = new HashMap<>();
		
		// Resolve visible table rows to lang bezeichnung
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			for (Entry<String, LaborDatentyp> entry : laborDatenTypen.entrySet()) {
				if (tableModel.getUsedDatatype(i).equals(entry.getKey())) {
					mappedValues.put(entry.getKey(), entry.getValue().getLangBezeichnung());
				}
			}
		}
		
		ArrayList<String> matchedRows = new ArrayList<>();
		String searchString = searchTextField.getText().toLowerCase();
		
		// Get the rows that contain the search string
		for (Entry<String, String> entry : mappedValues.entrySet()) {
			String matchedValue = entry.getValue() != null ? entry.getValue().toLowerCase() : "";
			if (matchedValue.contains(searchString)) {
				matchedRows.add(entry.getKey());
			}
		}		
		tableModel.showDatatypes(matchedRows);
			
	}
	
	/**
	 * Inserts, removals and attribute changes in the search field all rerun find.
	 */
	class SearchDocumentListener implements DocumentListener {
		public void insertUpdate(DocumentEvent e) {
			find();
		}

		public void removeUpdate(DocumentEvent e) {
			find();
		}

		public void changedUpdate(DocumentEvent e) {
			find();
		}
	}
	
}
