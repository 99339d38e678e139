package de.dalredor.EVAClient.MedizinischeDaten;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import de.dalredor.CommonHelpers.swing.JTableRowHeaders;
import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.ConfigurableObjectInterface;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Panel that shows the measurement table for one patient, with one row per day and one column per
 * measurement field. It also keeps the user's column order in ^PRM("MEDDAT","SORT",feldname) and
 * the column widths in the "MedizinischeDatenTabelle" configuration.
 */
public class DateneingabeDialog extends JPanel
							 implements ConfigurableObjectInterface,
							 			ListSelectionListener,
							 			ActionListener,
							 			FocusListener,
							 			TableColumnModelListener {
  // ========================================================================
  // Member variables
  // ========================================================================
  
  private JXTable dataTable;						// the table...
  private transient List<DatumTyp> datenTypen;
  private BorderLayout borderLayout;
  private transient EVAConnector connector;
  private String uci;
  // the ordering of the columns as loaded from the database/changed by the user:
  private Map<String, Integer> tableColumnOrderingCurrent;
  // buttons:
  private JButton addButton,
  				  removeButton;
  private transient ConfigurableObject config;
  private transient Logger logger;
  private transient EVAClientInterface evaClient;
  private transient EVAPatient patient;
  private boolean angefangeneWoche;
  private EVAClientGUIPlugin plugin;
  // the printing dialog:
  private transient PrintTableDialog printTableDialog;

  // ========================================================================
  // Constructors
  // ========================================================================

  /**
   *	Creates a new Table with the Dateneingaben
   */
	public DateneingabeDialog(
			  EVAClientGUIPlugin plugin,
			  EVAClientInterface evaClient,
			  Logger logger,
			  EVAConnector evaConnector,
			  String uci,
			  List<DatumTyp> datenTypen,
			  EVAPatient patient,
			  TreeMap<Integer, HashMap<String, String>> data,
			  TreeMap<Integer, HashMap<String, String>> originalData,
			  boolean angefangeneWoche
			) throws RemoteException, MumpsExecuteException, PatientNotExistentException {
	  this.patient = patient;
	  this.plugin = plugin;
	  this.angefangeneWoche = angefangeneWoche;
	  this.logger = logger;
	  this.evaClient = evaClient;
	  try {
		// If this fails, config stays null. setColumnWidths checks for that.
		this.config = new SingletonConfigurableObject("MedizinischeDatenTabelle");
	  } catch (ConfigurableObjectException e) {
		this.logger.log(Level.SEVERE, "Fehler bei der Konfigurationsverwaltung", e);
	  }
	  // initialize member variables
	  this.connector = evaConnector;
	  this.uci = uci;
	  this.borderLayout = new BorderLayout();
	  this.setLayout(this.borderLayout);
	  this.datenTypen = datenTypen;
	  
	  // initialize the table and it's model
	  MedizinischeDatenTableModel model = new MedizinischeDatenTableModel(this.evaClient, this.connector, this.logger, this.uci, this.evaClient.getDokumentationsKuerzel() , this.datenTypen, this.patient, data, originalData, this.angefangeneWoche);
	  // make the datatable:
	  this.dataTable = new JXTable(model);
	  this.dataTable.setHighlighters(HighlighterFactory.createAlternateStriping());
	  //Don't sort the table when clicking on column names:
	  dataTable.setRowSorter(null);
	  this.dataTable.setColumnControlVisible(true);
	  this.dataTable.setColumnSelectionAllowed(false);
	  this.dataTable.setAutoCreateColumnsFromModel(true);
	  // Columns keep their stored widths instead of being squeezed to the viewport, and the table
	  // scrolls horizontally.
	  this.dataTable.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
	  // The column selection model drives the help text in the status bar, even though column
	  // selection is not shown.
	  this.dataTable.getColumnModel().getSelectionModel().addListSelectionListener(this);
	  this.dataTable.setShowGrid(true);
	  this.dataTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	  MedizinischeDatenTableCellRenderer dataTableCellRenderer = new MedizinischeDatenTableCellRenderer();
	  this.dataTable.setDefaultRenderer(Double.class, dataTableCellRenderer);
	  this.dataTable.setDefaultRenderer(Integer.class, dataTableCellRenderer);
	  this.dataTable.setDefaultRenderer(String.class, dataTableCellRenderer);
	  // pressing tab should be the same as pressing return
	  // get the inputmap of the JTable
	  InputMap im = this.dataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	  // retrieve two keystrokes: TAB & RETURN
	  KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
	  // Enter is bound to Tab's action, so Enter moves to the next cell instead of the next row.
	  KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
	  // get the function of the keystrokes:
	  Object tabFunktion = im.get(tab);
	  // set the function of the enter-key to the function of the tab key:
	  im.put(enter,tabFunktion); // the return key functions just like the tab key
	  // add the Table to a scrollpane so we can see it:
	  JScrollPane scrollPane = new JScrollPane(this.dataTable);
	  // add a row header at the leftmost column:
	  String[] title = {"Datum"};
	  new JTableRowHeaders(this.dataTable, model, scrollPane, true, true, title, 1);
	  // add the scrollpane to this panel:
	  this.add(scrollPane,BorderLayout.CENTER);
	  
	  // the buttonbar
	  JToolBar buttonBar = new JToolBar(JToolBar.HORIZONTAL);
	  buttonBar.setFloatable(false);
	  this.addButton = new JButton("Hinzufügen", Icons.getImageIcon("16", "actions", "list-add"));
	  addButton.setMnemonic('I');
	  this.addButton.addActionListener(this);
	  this.removeButton = new JButton("Löschen", Icons.getImageIcon("16", "actions", "list-remove"));
	  removeButton.setMnemonic('L');
	  this.removeButton.addActionListener(this);
	  // add the buttons
	  buttonBar.add(addButton);
	  buttonBar.addSeparator();
	  buttonBar.add(removeButton);
	  // add the buttonbar to the panel
	  this.add(buttonBar,BorderLayout.NORTH);
	  
	  // add editors for some columns to keep the input correct
	  this.setCorrectEditors();
	  
	  // read the order of the table columns
	  Set<String> feldNameSet = new HashSet<String>();
	  for (int i = 0; i < this.dataTable.getColumnCount(); i++) {
		  // Before any reordering, view index i equals model index i, so this collects all field
		  // names of the model.
		  String feldName = ((MedizinischeDatenTableModel) this.dataTable.getModel()).getColumnDatenTyp(i).getFeldName();
		  feldNameSet.add(feldName);
	  }
	  // The column model listener is added only at the end of the constructor. This keeps the
	  // moves made by applyTableColumnOrdering during setup out of this map.
	  this.tableColumnOrderingCurrent = new TreeMap<String, Integer>();
	  // the ordering is saved separated by measurement in ^PRM("MEDDAT", "SORT", feldname)
	  Globals globals = connector.getGlobals(uci, "PRM", 1, new String[]{"MEDDAT", "SORT"});
	  // copy the values into a map:
	  for (Global g : globals.getGlobals()) {
		  // note: There can only be one index: We're only interested in something like
		  // "^PRM("MEDDAT","SORT","PULS")=4" for each measurement
		  if (g.getIndizes().length == 1) {
			  // set a default column index
			  int value = -1;
			  // Fields stored in the database but not shown in this table keep -1, so
			  // applyTableColumnOrdering ignores them.
			  if (feldNameSet.contains(g.getIndizes()[0])) {
				  try {
					// A non-numeric stored position is logged and left at -1 instead of aborting
					// the dialog.
					value = Integer.parseInt(g.getValue());
				} catch (NumberFormatException e) {
					logger.log(Level.WARNING, "Fehler beim Lesen der Spaltenreihenfolge (" + g.getIndizes()[0] + ")", e);
				}
			  }
			  // Stored positions are view indices from a previous save, e.g. "PULS"=4 moves the
			  // PULS column to view position 4 if the table has at least 5 columns.
			  this.tableColumnOrderingCurrent.put(g.getIndizes()[0], value);
		  }
	  }
	  // change the order of the columns
	  applyTableColumnOrdering(this.dataTable);
	  // read configuration
	  try {
		if (this.config != null) {
			readConfig();
		}
		// read the setting "width" from the config
		this.setColumnWidths();
	} catch (ConfigurableObjectException e) {
		this.logger.log(Level.SEVERE, "Fehler beim Lesen der Konfiguration", e);
	}
	  
	  // add a focus listener so if the panel gets the focus, the table gets the focus
	  this.addFocusListener(this);
	  // select the last row of the table
	  int rowCount = dataTable.getRowCount();
	  // An empty table gets no row selection.
	  if (rowCount > 0) {
		  this.dataTable.setRowSelectionInterval(rowCount - 1, rowCount - 1);
	  }
	  // select the first column of the table
	  if (dataTable.getColumnCount() > 0) {
		  // Together with the last-row selection, this fires valueChanged, so the first column's
		  // help text appears in the status bar at once.
		  this.dataTable.setColumnSelectionInterval(0, 0);
	  }
	  // make sure the last row is visible:
	  dataTable.scrollRectToVisible(dataTable.getCellRect(dataTable.getRowCount()-1, 0, true));
	  // add the table column listener
	  this.dataTable.getColumnModel().addColumnModelListener(this);
	}


  // ========================================================================
  // private and protected functions
  // ========================================================================

  /**
   * Reads the previously stored width of the columns from the configuration
   */
  public void setColumnWidths() {
	if (this.config != null) {
		for (int i = 0; i < this.dataTable.getColumnCount(); i++) {
		  MedizinischeDatenTableModel tableModel = (MedizinischeDatenTableModel) dataTable.getModel();
		  DatumTyp dt = tableModel.getColumnDatenTyp(this.dataTable.convertColumnIndexToModel(i));
		  String feldname = dt.getFeldName();
		  ConfigurableObject.ConfigurableObjectSetting setting = this.config.getSetting("WIDTH" + feldname);
		  if (setting != null) {
			  // The setting holds an Integer, as created in readConfig. The default -1, and any
			  // value of 0 or less, means no saved width, and the table's own width stays.
			  int width = (Integer)setting.getRef().value;
			  if (width > 0) {
				this.dataTable.getColumnModel().getColumn(i).setPreferredWidth(width);
			  }
		  }
		}
	}
  }
  
  /**
   * Sorts a map by its values.
   */
  private <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
	  SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
	    new Comparator<Map.Entry<K,V>>() {
	        @Override public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {
	            int res = e1.getValue().compareTo(e2.getValue());
	            // A TreeSet treats compare()==0 as a duplicate and drops it. Returning 1 for equal
	            // values keeps every field, even when two fields share a stored position. The set
	            // then never finds an element as equal, so it is only fit for iteration, not for
	            // contains or remove.
	            return res != 0 ? res : 1; // Special fix to preserve items with equal values
	        }
	    }
	  );
	  sortedEntries.addAll(map.entrySet());
	  return sortedEntries;
  }
  
  /**
   * Installs some table cell editors to keep the input correct.
   */
  private void setCorrectEditors() {
	  for (int i = 0; i < this.dataTable.getColumnCount(); i++) {
	      TableColumn tc = this.dataTable.getColumn(dataTable.getColumnName(i));
	      String feldname = "";
	      DatumTyp datumTyp = ((MedizinischeDatenTableModel) this.dataTable.getModel()).getColumnDatenTyp(i);
	      // A column without a DatumTyp keeps feldname "" and falls into the default branch.
	      if (datumTyp != null) {
	    	  feldname = datumTyp.getFeldName();
	      }
	      
	      switch (feldname) {
	        case "GEWI": // Gewicht
	          tc.setCellEditor(new NumberCellEditor(0.0, 300.0));
	          break;
	        case "GROE": // Größe
	          tc.setCellEditor(new NumberCellEditor(0.0, 250.0));
	          break;
	        case "KUMF":
	          tc.setCellEditor(new NumberCellEditor(0.0, 100.0));
	          break;
	        case "WACH":
	          tc.setCellEditor(new NumberCellEditor(0.0, 20.0));
	          break;
	        case "FEV1": // FEV1
	          tc.setCellEditor(new NumberCellEditor(0.0, 9.9));
	          break;
	        case "RR":
	          // RR and RR2 share the same bounds.
	          tc.setCellEditor(new BlutdruckCellEditor(50, 300, 30, 180));
	          break;
	        case "RR2":
	          tc.setCellEditor(new BlutdruckCellEditor(50, 300, 30, 180));
	          break;
	        case "PULS": // Puls
	          tc.setCellEditor(new IntegerCellEditor(20, 300));
	          break;
	        case "SSL":
	          tc.setCellEditor(new NumberCellEditor(0.0, 100.0));
	          break;
	        case "BPD":
	          tc.setCellEditor(new NumberCellEditor(10.0, 120.0));
	          break;
	        case "ATD":
	          tc.setCellEditor(new NumberCellEditor(10.0, 130.0));
	          break;
	        case "ERY":
	          tc.setCellEditor(new NumberCellEditor(3.0, 25.0));
	          break;
	        case "PF": // Peak Flow
	          tc.setCellEditor(new NumberCellEditor(40.0, 999.0));
	          break;
	        default:
	          // A null column editor makes JTable use its default editor for the column class.
	          tc.setCellEditor(null);
	          break;
	      }
	  }
  }
  
  // ========================================================================
  // public methods
  // ========================================================================

  public void settingsChanged(SettingsPane dialog) {
	  // fireTableStructureChanged with autoCreateColumnsFromModel rebuilds all columns in model
	  // order. That drops the editors and the user's moves, so both are reapplied below. The
	  // listener is off meanwhile, so these rebuild moves are not recorded as user moves in
	  // tableColumnOrderingCurrent.
	  this.dataTable.getColumnModel().removeColumnModelListener(this);
	  // update the table model:
	  ((MedizinischeDatenTableModel) this.dataTable.getModel()).fireTableStructureChanged();
	  // update the table cell editors:
	  this.setCorrectEditors();
	  // update the ordering of the table columns:
	  this.applyTableColumnOrdering(this.dataTable);
	  // Re-registered only after the ordering is applied, matching the constructor, which also
	  // adds it last.
	  this.dataTable.getColumnModel().addColumnModelListener(this);
  }
	// ========================================================================
	// ListSelectionListener Methods
	// ========================================================================
  /**
   * Shows the help text of the selected column in the status bar
   */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource().equals(this.dataTable.getColumnModel().getSelectionModel())) {
			int selectedColumnView = this.dataTable.getSelectedColumn();
			int selectedColumnModel = this.dataTable.convertColumnIndexToModel(selectedColumnView);
			DatumTyp dt = ((MedizinischeDatenTableModel) this.dataTable.getModel()).getColumnDatenTyp(selectedColumnModel);
			if (dt != null) {
				this.evaClient.setStatusbarText(dt.getHilfetext());
			} else {
				this.evaClient.setStatusbarText("");
			}
		}
	}

	/**
	 * Get the complete changes data
	 */
	public TreeMap<Integer, HashMap<String, String>> getData() {
		// Returns the model's current data, including unsaved edits, in the same day-keyed form
		// that was passed to the constructor.
		return ((MedizinischeDatenTableModel) this.dataTable.getModel()).getData();
	}
	
	public void columnMarginChanged(ChangeEvent e) {
		// nothing to do here for now...
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
		// nothing to do here for now...
	}

	public void columnAdded(TableColumnModelEvent e) {}

	public void columnRemoved(TableColumnModelEvent e) {}
	
	/**
	 * This method is called when a table column is moved to another position in the
	 * table.
	 */
	public void columnMoved(TableColumnModelEvent e) {
		// find the columns involved
		int viewFromIndex = e.getFromIndex();
		int viewToIndex = e.getToIndex();
		// DefaultTableColumnModel also fires columnMoved with equal indices while a header is
		// dragged. Those events change nothing and are ignored.
		if (viewFromIndex != viewToIndex) {
			this.setTableColumnOrderingCurrent(viewFromIndex, viewToIndex);	
		}
	}
	
	/**
	 * Print the table
	 */
	public void printTable() {
		// The print dialog is created on first use and reused afterwards. It gets the live
		// ordering map, so later column moves show up in the next print.
		if (this.printTableDialog == null) {
			this.printTableDialog = new PrintTableDialog(evaClient, this.plugin);
		}
		this.printTableDialog.showDialog(this.patient, (MedizinischeDatenTableModel) this.dataTable.getModel(), this.tableColumnOrderingCurrent);
	}
	
	/**
	 * Updates the map ^PRM("MEDDAT","SORT",feldname) according to the new position of the table
	 * columns (in the GUI)
	 */
	private void setTableColumnOrderingCurrent(int viewFromIndex, int viewToIndex) {
		// columnMoved arrives after the move. The column now at viewToIndex is the moved one, and
		// the one at viewFromIndex is the column that took its place. Only these two entries are
		// updated. This describes the new layout fully when neighbours swap; columns in between
		// keep their previous stored values.
		int modelFromIndex = this.dataTable.convertColumnIndexToModel(viewFromIndex);
		int modelToIndex = this.dataTable.convertColumnIndexToModel(viewToIndex);
		// find the feldnames for the two column indexes
		String feldNameFrom = ((MedizinischeDatenTableModel) this.dataTable.getModel()).getColumnDatenTyp(modelFromIndex).getFeldName();
		String feldNameTo = ((MedizinischeDatenTableModel) this.dataTable.getModel()).getColumnDatenTyp(modelToIndex).getFeldName();
		// update the map
		this.tableColumnOrderingCurrent.put(feldNameFrom, viewFromIndex);
		this.tableColumnOrderingCurrent.put(feldNameTo, viewToIndex);
	}
	
	/**
	 * Moves the columns of the JTable so they are still next to each other
	 * in the order defined by ^PRM("MEDDAT","SORT",feldname)
	 */
	public void applyTableColumnOrdering(JTable table) {
		// Entries are applied in ascending target position. Fields with equal values are all kept
		// by the comparator, and the later one ends up at that position.
		for (Map.Entry<String, Integer> e : entriesSortedByValues(this.tableColumnOrderingCurrent)) {
			int columnNumber = -1;
			for (int i = 0; i < table.getColumnCount(); i++) {
			  if (((MedizinischeDatenTableModel) table.getModel()).getColumnDatenTyp(i).getFeldName().equals(e.getKey())) {
				columnNumber = table.convertColumnIndexToView(i);
				break;
			  }
			}
			// if the new position is different than the old position in the viewmodel, move
			// the table column
			if ((columnNumber > -1) && (e.getValue() > -1) && (e.getValue() != columnNumber) && (e.getValue() < table.getColumnCount())) {
				// Moves are skipped for fields that have no column, for the -1 "no position"
				// marker and for positions beyond the current column count. A stale stored
				// position therefore never throws.
				table.getColumnModel().moveColumn(columnNumber, e.getValue());
			}
		}
	}
	
	public void saveTableColumOrdering() throws RemoteException, MumpsExecuteException {
		// if there are no columns, there is nothing to save...
		if (this.dataTable.getColumnCount() < 1) {
			// With no columns nothing is killed, so the stored order stays as it was.
			return;
		}
		this.logger.log(Level.FINE, "Speichere Spaltenreihenfolge...");
		// loop through all columns of the model
		Globals globals = new Globals("PRM", new String[]{"MEDDAT", "SORT"});
		// The loop runs over model indices but stores each field's view position. The whole SORT
		// subtree is killed before the new globals are written, so fields without a column in this
		// table lose their stored position.
		for (int i = 0; i < this.dataTable.getColumnCount(); i++) {
			// get the DatumTyp pecified by the columns index in the model
			DatumTyp dt = ((MedizinischeDatenTableModel) this.dataTable.getModel()).getColumnDatenTyp(i);
			// make slightly easier to work with
			String feldName = dt.getFeldName();
			// find the position of the column the user wants to see
			int columnModelView = this.dataTable.convertColumnIndexToView(i);
			// set a database global
			Global g = globals.addGlobal(new String[]{feldName});
			g.setValue(String.valueOf(columnModelView));
		}
		// remove old data
		connector.killGlobal(this.uci, "^PRM", new String[]{"MEDDAT", "SORT"});
		// write the new globals to the database
		connector.setGlobals(this.uci, globals);
		if (this.printTableDialog != null) {
			// Called only after the new order is written, and only if printing was used before.
			this.printTableDialog.resetPrinter();
		}
	}
	
	// ========================================================================
	// ActionListener methods
	// ========================================================================
	
	public void actionPerformed(ActionEvent e) {
		// Hinzufügen button
		if (e.getSource().equals(this.addButton)) {
			// show a little dialog to give the user the chance to choose a date
			// to add data to:
			// - the server's date (or the local date if it can't be read) is used as initial value
			// - that date also is the upper limit
			// - the lower limit is a fixed date
			Date today = new Date();
			try {
				// A failed server call leaves the local date both as the initial value and as the
				// upper limit of the date chooser.
				today = this.connector.getServerTime();
			} catch (RemoteException | MumpsExecuteException | NumberFormatException e1) {
				this.logger.log(Level.WARNING, "Benutze lokale Uhrzeit, da Serverzeit nicht emittelt werden konnte", e1);
			}
	        JDateChooser dateChooser = new JDateChooser(new JSpinnerDateEditor());
	        dateChooser.setSelectableDateRange(new Date(-4070908800000L), today);
	        dateChooser.getJCalendar().setTodayButtonVisible(true);
	        dateChooser.getJCalendar().setWeekOfYearVisible(true);
	        dateChooser.setLocale(Locale.GERMAN);
	        dateChooser.getJCalendar().setDecorationBackgroundVisible(false);
	        dateChooser.getJCalendar().setFont(dateChooser.getJCalendar().getFont());
	        dateChooser.getCalendarButton().setMnemonic('D');
	        dateChooser.setDate(today);
	        // a label to describe the date chooser:
	        JLabel dateLabel = new JLabel("Datum: ");
	        dateLabel.setDisplayedMnemonic('a');
	        dateLabel.setLabelFor(dateChooser);
	        // two buttons, OK and Cancel
	        final JButton okButton = new JButton("OK");
	        okButton.setMnemonic('O');
	        final JButton cancelButton = new JButton("Abbrechen");
	        cancelButton.setMnemonic('C');

	        // the panel we use to display the text and the components
	        JPanel contentPane = new JPanel(new MigLayout());
	        // add the label and the datechooser (in one row)
	        contentPane.add(dateLabel, "split 2");
	        contentPane.add(dateChooser, "wrap 10");
	        // a horizontal line to separate the buttons from the widgets above:
	        contentPane.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
	        contentPane.add(okButton, "sg, gap push");
	        contentPane.add(cancelButton, "sg");

	        // some objects to put in an option pane:
	        Object[] msg = {
	          "Bitte wählen Sie ein Datum für den neuen Datensatz: "
	        };
	        
	        Object[] options = {
	          contentPane
	        };

	        // create the option pane, set the icon to something sensible
	        // and display the window
	        JOptionPane optionPane = new JOptionPane(msg);
	        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));
	        // The content panel replaces the option pane's own buttons. The OK and Abbrechen
	        // listeners must therefore dispose the dialog themselves, or it stays open.
	        optionPane.setOptions(options);
	        final JDialog dateDialog = optionPane.createDialog(this, this.plugin.getPluginName() + " - Datensatz hinzufügen");
	        // set the icons
	        dateDialog.setIconImages(this.evaClient.getIconImages());
	        // set the OK button as default button so when you hit enter, it gets pressed
	        dateDialog.getRootPane().setDefaultButton(okButton);
	        // a global action listener for all buttons on the optionpane
	        ActionListener al = new ActionListener() {
	          public void actionPerformed(ActionEvent e) {
	            // wrap everything in a try-catch block:
	            try {
	              Date selectedDate = null;
	              if (e.getSource().equals(okButton)) {
	                // A horolog string has the form "days,seconds". Only the day count is passed
	                // to the model, e.g. "66000,43200" gives 66000, so the time of day is dropped.
	                selectedDate = dateChooser.getDate();
	                // add a column to the model with the supplied date;
	                // the date is converted to horolog and only the day part is used
	                String horolog = MumpsHelper.getHorolog(selectedDate);
	                ((MedizinischeDatenTableModel) dataTable.getModel()).addColumn(Integer.parseInt(horolog.substring(0, horolog.indexOf(','))));
	                // close and dispose the date chooser and the window
	                dateChooser.cleanup();
	                dateDialog.dispose();
	              }
	              // Abbrechen button
	              else if (e.getSource().equals(cancelButton)) {
	                // simply close and dispose the window
	                dateChooser.cleanup();
	                dateDialog.dispose();
	              }
	            } catch (NumberFormatException e1) {
					// On a parse failure dispose is not reached, so the date dialog stays open.
					logger.log(Level.SEVERE, "NumberFormatException", e1);
				}
	          }
	        };
	        // add the AL to the buttons
	        okButton.addActionListener(al);
	        cancelButton.addActionListener(al);
	        // show the dialog...
	        dateDialog.setVisible(true);
	        // the dialog is modal; release the date chooser and the window however it was closed
	        dateChooser.cleanup();
	        dateDialog.dispose();
		}
		// Löschen button
		else if (e.getSource().equals(this.removeButton)) {
			// Single selection mode makes this exactly one day's row.
			if (this.dataTable.getSelectedRow() != -1) {
			  // show a question to the user
				String answer = JnaDialog.getInstance(this.evaClient).showDialog(
						this.evaClient.getMainFrame(),
			    null,
			    "Datensatz löschen",
			    null,
			    "<html>Alle Daten des ausgewählten Tages löschen?</b><br></html>",
			    "2",
			    false,
			    null);
			  // Only answer "2" deletes. "1" and any other answer keep the data.
			  switch (answer) {
		        case "1":
		          break;
		        // getSelectedRow is a view index. Handing it to the model is valid only because
		        // the row sorter was removed in the constructor, so view and model rows match.
		        case "2":
		          // remove the selected row from the table
		          ((MedizinischeDatenTableModel) this.dataTable.getModel()).deleteRow(this.dataTable.getSelectedRow());
		          break;
		        default:
		          break;
			  }
			}
		}
	}
	
	// ========================================================================
	// ConfigurableObject methods
	// ========================================================================
	

	public Preferences getPrefs() {
		return this.config.getPrefs();
	}
	
	public String getIdentifier() {
		return this.config.getIdentifier();
	}
	
	public void deleteConfig() throws ConfigurableObjectException {
		this.config.deleteConfig();
	}
	
	public void readConfig() throws ConfigurableObjectException {
		// create all available columns in the config
		for (DatumTyp dt : this.datenTypen) {
			String settingName = "WIDTH" + dt.getFeldName();
			ConfigurableObject.ConfigurableObjectSetting setting = this.config.getSetting(settingName);
			if (setting == null) {
				// Every field gets a setting with -1 before config.readConfig(), so stored widths
				// have a target and unknown fields fall back to "no width".
				ByReference<Integer> ref = new ByReference<Integer>(-1);
				this.config.addSetting(settingName, "Width for " + dt.getFeldName(), ref, Integer.valueOf(-1));
			}
		}
		this.config.readConfig();
	}
	
	public void writeConfig() throws ConfigurableObjectException {
		for (int i = 0; i < this.dataTable.getColumnCount(); i++) {
		  MedizinischeDatenTableModel tableModel = (MedizinischeDatenTableModel) dataTable.getModel();
		  DatumTyp dt = tableModel.getColumnDatenTyp(this.dataTable.convertColumnIndexToModel(i));
		  String feldname = dt.getFeldName();
		  // The actual current width is stored, not the preferred width, so a column resized by
		  // the user is kept as shown.
		  int columnWidth = this.dataTable.getColumnModel().getColumn(i).getWidth();
		  String settingName = "WIDTH" + feldname;
		  ConfigurableObject.ConfigurableObjectSetting setting = this.config.getSetting(settingName);
		  setting.getRef().value = columnWidth;
		}
		this.config.writeConfig();
	}
	
	public boolean isSingleton() {
		return this.config.isSingleton();
	}
	
	// ========================================================================
	// FocusListener Methods
	// ========================================================================
	
	/**
	 * Request the focus if the dataTable if something gets the focus
	 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
	 */
	public void focusGained(FocusEvent e) {
		// Forwards focus from the panel to the table, so keyboard input reaches the cells.
		this.dataTable.requestFocus();
	}
	
	/**
	 * Nothing to do if something loses the focus
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	public void focusLost(FocusEvent e) {	
	}

	public JTable getDataTable() {
		return this.dataTable;
	}

}
