/*
 * Runs a modal dialog for editing weekly dosage schemes: one table row per scheme, holding a name,
 * seven day values, a unit and a hidden ID of the form "patient;number". Schemes are read from and
 * written to the database through EVAConnector commands. Rows whose ID begins with "0" belong to
 * patient 0 and appear only while the cross-patient box is checked. The flags tableChanged,
 * isSaved and loadFailed, together with snapshots taken after each load, decide whether closing or
 * applying asks to save first. Applying a scheme copies the selected row into returnValues and
 * hands it to the parent's verwendeSchema.
 */
package de.dalredor.EVAClient.MarcumarPass.schemamanager;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.MarcumarPass.MarcumarPass;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Handles every button and popup item itself through actionPerformed. The keyboard shortcuts click
 * those buttons, so each action runs through the same dispatch.
 */
public class SchemeManager extends JDialog implements ActionListener, KeyListener {

	private final MarcumarPass parent;
	private final EVAConnector evaConnector;
	private final String uci;
	/**
	 * Scale factor multiplied into the preferred sizes of the dialog, the search field and the
	 * table pane.
	 */
	private final float skalierung;
	private final List<Image> images;

	/**
	 * Patient whose schemes are loaded and saved. Unchecking the cross-patient box resets it to
	 * the parent's current patient.
	 */
	private long patientID;

	private final JPanel pSearchPanel = new JPanel();
	private final JPanel pTopPanel = new JPanel();
	private final JPanel pButtonPanelMain = new JPanel();
	private final JPanel pButtonPanelTop = new JPanel();
	private final JPanel pButtonPanelBottom = new JPanel();
	private final JPanel pCheckBoxPanel = new JPanel();

	private final JButton bAdd = new JButton("Neu", Icons.getImageIcon("16",
			"emblems", "emblem-new"));
	private final JButton bRemove = new JButton("Löschen", Icons.getImageIcon(
			"16", "actions", "edit-delete"));
	private final JButton bUse = new JButton("Anwenden", Icons.getImageIcon(
			"16", "actions", "dialog-ok"));
	private final JButton bSave = new JButton("Speichern", Icons.getImageIcon(
			"16", "actions", "document-save"));
	private final JButton bSaveAndClose = new JButton("Speichern und Schließen",
			Icons.getImageIcon("16", "actions", "document-save"));
	private final JButton bCancel = new JButton("Abbrechen", Icons.getImageIcon(
			"16", "actions", "dialog-cancel"));

	private final JLabel lSearch = new JLabel("Suche: ");
	private final JTextField tfSearch = new JTextField("");

	/**
	 * One model holds all ten columns, including the ID in column 9, even though the view shows
	 * only nine.
	 */
	private DefaultTableModel tableModel;
	private SchemeTable tSchemeTable;
	/**
	 * Sorts and filters the view. Code that takes a selected view row must convert it with
	 * convertRowIndexToModel before reading the model.
	 */
	private TableRowSorter<TableModel> rowSorter;
	private JScrollPane spSchemaPane;

	/**
	 * One combo box serves as the editor for the unit column and also normalises units in
	 * newEmptyScheme, addNewFilledScheme and loadFromDB. Those calls therefore change the editor's
	 * current selection too.
	 */
	private final ListExComboBox cbUnit = new ListExComboBox(new String[] {
			"Tabletten", "ml", "mg" });
	private final JCheckBox chPatientFocus = new JCheckBox(
			"Patientenübergreifend");

	private JPopupMenu popupMenu;
	private final JMenuItem useItem = new JMenuItem("Anwenden");
	private final JMenuItem newItem = new JMenuItem("Neues Schema");
	private final JMenuItem deleteItem = new JMenuItem("Löschen");

	/**
	 * Holds all ten model values of the row chosen in applySchema, hidden ID included, for
	 * parent.verwendeSchema.
	 */
	private final Object[] returnValues = new Object[10];
	private Date timeStamp;
	private JLabel lDate = new JLabel();
	/**
	 * Maps a scheme ID such as "123;4" to its creation-date text. The selection listener shows
	 * that text and saveInDB stores it.
	 */
	private HashMap<String, String> schemaMap = new HashMap();
	/**
	 * Maps a scheme name to its ID and is filled alongside schemaMap.
	 */
	private final HashMap<String, String> nameIDMap = new HashMap();

	/**
	 * Set by the model listener on any cell or row change. Together with isSaved and the snapshots
	 * it triggers the save prompt.
	 */
	private boolean tableChanged;
	private boolean isSaved;
	/**
	 * Once set by a failed read in loadFromDB, saveInDB refuses to write.
	 */
	private boolean loadFailed;
	/**
	 * Hold the "$D" results from loadFromDB for the two globals. "0" means the node is undefined.
	 */
	private String isEmptyMPASSWM = "";
	private String isEmptyMPASS = "";
	/**
	 * Result of the last checkIfSchemeIsUsed call. Callers read it right after the call.
	 */
	public boolean isSchemaUsed;

	private final Color patientenUebergreifend = new Color(51, 204, 255);
	private final Logger tagebuch;

	/**
	 * Row snapshots (name, days, unit) taken after loading. beforeClosing and beforeUsing compare
	 * against them, so a change that is undone does not prompt.
	 */
	private List<List<String>> oldPatientData = new ArrayList<List<String>>();
	private List<List<String>> oldZeroData = new ArrayList<List<String>>();

	public SchemeManager(final MarcumarPass parent,
			final EVAConnector evaConnector, final String uci,
			final float skalierung, final List<Image> images,
			final long patientID, final Logger tagebuch) {
		this.parent = parent;
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.skalierung = skalierung;
		this.images = images;
		this.patientID = patientID;
		this.tagebuch = tagebuch;

		this.setTitle("Schema-Manager");
		// With skalierung 1.0 the width is 900 * 1.0 * 0.7 = 630. pack() below then recomputes the
		// size from preferred sizes, within the 700 x 650 minimum.
		this.setSize(new Dimension((int) (900 * skalierung * 0.7), 800));
		this.setMinimumSize(new Dimension(700, 650));
		this.setLocationRelativeTo(parent);

		initComponents();
		setIconImages(images);

		tableChanged = false;
		isSaved = false;

		// Both the window close button and Escape, which clicks bCancel, lead to beforeClosing. It
		// disposes the dialog or keeps it open after asking.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent windowEvent) {
				beforeClosing();
			}
		});

		final JRootPane root = getRootPane();
		final int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
		root.getInputMap(condition).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				bCancel.doClick();

			}
		});

		setModal(true);

	    tSchemeTable.requestFocus();
		pack();
		tSchemeTable.requestFocusInWindow();

		// Reads the hidden ID from model column 9 of the selected row and shows its creation date
		// from schemaMap. The label clears when nothing is selected.
		tSchemeTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				@Override
				public void valueChanged(final ListSelectionEvent event) {
					if (tSchemeTable.getSelectedRow() > -1) {
						final int selectedRowIndex = tSchemeTable
								.convertRowIndexToModel(tSchemeTable
										.getSelectedRow());
						final String schemeID = tSchemeTable.getModel().getValueAt(selectedRowIndex, 9).toString();
						lDate.setText("Erstellt am: "
								+ schemaMap.get(schemeID));
						lDate.setFont(lDate.getFont()
								.deriveFont(Font.BOLD, lDate.getFont().getSize()));
					} else
						lDate.setText("");

				}
			});

		// Loading happens before the model listener below is attached, so the initial rows do not
		// set tableChanged.
		loadFromDB(this.patientID);
		if (tSchemeTable.getRowCount() > 0) {
			tSchemeTable.changeSelection(0, 0, false, false); // Initiale
																// Markierung der
																// ersten Zeile
		}

		tSchemeTable.getModel().addTableModelListener(
				new TableModelListener() {
					@Override
					public void tableChanged(final TableModelEvent e) {
						SchemeManager.this.tableChanged = true;
						SchemeManager.this.isSaved = false;
						// After the first edit the close button no longer hides the window by
						// itself. The window listener's beforeClosing decides instead.
						SchemeManager.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					}
				});

		// Snapshot of the loaded patient rows, compared later to tell real changes from edits that
		// were undone.
		oldPatientData = getPatientData();

	}

	private void initComponents() {
		initTable();

		pSearchPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		lSearch.setLabelFor(tfSearch);
		tfSearch.setPreferredSize(new Dimension((int) (120 * skalierung),
				(int) (26 * skalierung)));
		searchFunction();

		pSearchPanel.add(lSearch);
		pSearchPanel.add(tfSearch);

		pTopPanel.setLayout(new BorderLayout());
		pTopPanel.add(lDate, BorderLayout.WEST);
		pTopPanel.add(pSearchPanel, BorderLayout.EAST);

		this.add(pTopPanel, BorderLayout.NORTH);

		spSchemaPane = new JScrollPane(tSchemeTable);
		spSchemaPane.setPreferredSize
				(new Dimension((int)(500 * skalierung * 0.7), 300));
		this.add(spSchemaPane, BorderLayout.CENTER);

		cbUnit.setSelectedItem("Tabletten");
		cbUnit.setRenderer(new CommonComboBoxRenderer());
		cbUnit.setBackground(new Color(210, 230, 255));

		pButtonPanelTop.setLayout(new FlowLayout());
		pButtonPanelTop.add(bAdd);
		pButtonPanelTop.add(bRemove);

		pButtonPanelBottom.setLayout(new FlowLayout());
		pButtonPanelBottom.add(bUse);
		pButtonPanelBottom.add(bSave);
		pButtonPanelBottom.add(bSaveAndClose);
		pButtonPanelBottom.add(bCancel);

		bAdd.addActionListener(this);
		bRemove.addActionListener(this);
		bUse.addActionListener(this);
		bSave.addActionListener(this);
		bSaveAndClose.addActionListener(this);
		bCancel.addActionListener(this);

		bSave.setToolTipText("Strg + S");
		bSave.setMnemonic(KeyEvent.VK_S);
		bSaveAndClose.setToolTipText("F9");
		bSaveAndClose.setMnemonic(KeyEvent.VK_P);
		bCancel.setToolTipText("Esc");
		bCancel.setMnemonic(KeyEvent.VK_B);
		bRemove.setToolTipText("Entf");
		bRemove.setMnemonic(KeyEvent.VK_L);
		bAdd.setToolTipText("Tastaturkombination: Strg+N");
		bAdd.setMnemonic(KeyEvent.VK_N);
		bUse.setToolTipText("Tastaturkombination: Strg+U");
		bUse.setMnemonic(KeyEvent.VK_A);

		chPatientFocus.setBackground(patientenUebergreifend);
		chPatientFocus.setOpaque(true);
		chPatientFocus.setMnemonic(KeyEvent.VK_T);
		chPatientFocus.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Checking the box appends patient 0's schemes to the table, so both sets show
				// together. The zero snapshot is taken after that load, so loading alone does not
				// count as a change in beforeClosing.
				if (chPatientFocus.isSelected()) {
					tableChanged = false;
					loadFromDB(0);
					tSchemeTable.setIsPatientZero(true);
					oldZeroData = getZeroData();
				} else {
					// Walks from the last row to the first, so removing a row does not shift rows
					// that are still to be checked. For example, with 5 rows, i = 5 checks model
					// row 4 first.
					for (int i = tableModel.getRowCount(); i > 0; i--) {
						if (tSchemeTable.getModel().getValueAt(i - 1, 9).toString().startsWith("0")) {
							// Zeile von 0 loeschen
							tableModel.removeRow(i - 1);
						}
					}

					tSchemeTable.setIsPatientZero(false);
					patientID = parent.getPatientID();

					// Removing the zero rows fires model events that set tableChanged. The flag is
					// reset here when the remaining patient rows still match the snapshot.
					if (oldPatientData.equals(getPatientData())) {
						tableChanged = false;
					}

				}
			}
		});

		pCheckBoxPanel.add(chPatientFocus);

		pButtonPanelMain.setLayout(new BoxLayout(pButtonPanelMain,
				BoxLayout.Y_AXIS));
		pButtonPanelMain.add(pButtonPanelTop);
		pButtonPanelMain.add(pButtonPanelBottom);
		pButtonPanelMain.add(pCheckBoxPanel);
		this.add(pButtonPanelMain, BorderLayout.SOUTH);
	}

	private void initTable() {
		final String[] columnNames = { "Name", "Montag", "Dienstag",
				"Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag",
				"Einheit", "ID" };
		final String[][] data = {};
		// Only the name column is locked. Names are set through the new-scheme dialog, while day
		// values and the unit are edited in place.
		tableModel = new DefaultTableModel(data, columnNames) {
			@Override
			public boolean isCellEditable(final int row, final int column) {
				if (column == 0) {
					return false;
				}
				return true;
			}
		};

		tSchemeTable = new SchemeTable(tableModel);

		final TableColumnModel tcm = tSchemeTable.getColumnModel();
		// Removes the ID only from the view, so view columns run 0 to 8 while the model keeps the
		// ID at index 9. getColumnCount on the table therefore returns 9.
		tcm.removeColumn(tcm.getColumn(9));

		createKeybindings(tSchemeTable);

		// View column 8 is the unit. The shared cbUnit restricts it to the three listed units.
		tSchemeTable.getColumnModel().getColumn(8)
				.setCellEditor(new DefaultCellEditor(cbUnit));
		rowSorter = new TableRowSorter<TableModel>(tSchemeTable.getModel());
		tSchemeTable.setRowSorter(rowSorter);

		popupMenu = initPopupMenu();
		tSchemeTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent mouseEvent) {
				final JTable table = (JTable) mouseEvent.getSource();
				final Point point = mouseEvent.getPoint();
				final int selectedRow = tSchemeTable.getSelectedRow();
				final int col = table.columnAtPoint(point);

				// columnAtPoint gives a view column, so 0 is the name. A double-click there
				// applies the selected scheme.
				if (col == 0) {
					if (mouseEvent.getClickCount() == 2
							&& selectedRow != -1) {
						applySchema();
					}
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					final JTable source = (JTable) e.getSource();
					final int row = source.rowAtPoint(e.getPoint());
					final int column = source.columnAtPoint(e.getPoint());

					// Right-clicking an unselected row selects it first, so the popup actions work
					// on the row under the pointer.
					if (!source.isRowSelected(row)) {
						source.changeSelection(row, column, false, false);
					}

					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

	}

	/**
	 * The popup items share the button listener. actionPerformed treats useItem, newItem and
	 * deleteItem like bUse, bAdd and bRemove.
	 */
	private JPopupMenu initPopupMenu() {
		final JPopupMenu pm = new JPopupMenu();
		pm.add(useItem);
		pm.add(newItem);
		pm.add(deleteItem);

		useItem.addActionListener(this);
		newItem.addActionListener(this);
		deleteItem.addActionListener(this);

		return pm;
	}

	/**
	 * Collects every row whose ID does not begin with "0". Because the table view has nine
	 * columns, each list holds the name, seven days and unit but not the ID.
	 */
	private List<List<String>> getPatientData() {
		final List<List<String>> newPatientData = new ArrayList<List<String>>();

		for (int row = 0; row < tSchemeTable.getRowCount(); row++) {
			if (!tableModel.getValueAt(row, 9).toString().startsWith("0")) {
				final List<String> rowList = new ArrayList<String>();
				for (int col = 0; col < tSchemeTable.getColumnCount(); col++) {
					rowList.add(tableModel.getValueAt(row, col).toString());
				}
				newPatientData.add(rowList);
			}
		}
		return newPatientData;
	}

	/**
	 * Mirror of getPatientData that keeps only rows whose ID begins with "0", meaning patient 0's
	 * schemes.
	 */
	private List<List<String>> getZeroData() {
		final List<List<String>> newZeroData = new ArrayList<List<String>>();

		for (int row = 0; row < tSchemeTable.getRowCount(); row++) {
			if (tableModel.getValueAt(row, 9).toString().startsWith("0")) {
				final List<String> rowList = new ArrayList<String>();
				for (int col = 0; col < tSchemeTable.getColumnCount(); col++) {
					rowList.add(tableModel.getValueAt(row, col).toString());
				}
				newZeroData.add(rowList);
			}
		}
		return newZeroData;
	}

	private void searchFunction() {
		tfSearch.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(final DocumentEvent e) {
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				final String text = tfSearch.getText();

				// Blank or whitespace-only search removes the filter; any other valid text is matched
				// case-insensitively as a regular expression.
				if (text.trim().length() == 0) {
					rowSorter.setRowFilter(null);
				} else {
					try {
						rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + text));
					} catch (final PatternSyntaxException ex) {
						// An incomplete expression keeps the current filter.
					}
				}
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				// Same rule as insertUpdate, applied when characters are deleted. Emptying the
				// field shows all rows again.
				final String text = tfSearch.getText();

				if (text.trim().length() == 0) {
					rowSorter.setRowFilter(null);
				} else {
					try {
						rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + text));
					} catch (final PatternSyntaxException ex) {
						// An incomplete expression keeps the current filter.
					}
				}
			}
		});
	}

	/**
	 * Accepts digits with an optional part after a dot: "2" and "1.5" pass, while "1,5", ".5" and
	 * "-1" fail.
	 */
	private boolean isNumeric(final String strNum) {
		return strNum.matches("\\d+(\\.\\d+)?");
	}

	/**
	 * Asks before deleting. Only the reply "2" removes the model row matching the selected view
	 * row. Any other reply leaves the table as it is.
	 */
	public void removeRow() {
		if (!tSchemeTable.getSelectionModel().isSelectionEmpty()) {
			if (tSchemeTable.getRowCount() > 0) {
				final int convert = tSchemeTable
						.convertRowIndexToModel(tSchemeTable.getSelectedRow());
				final String schemaName = tSchemeTable.getModel().getValueAt(convert, 0).toString();
				final String title = "Schema-Manager";
				final String okButton = "Löschen eines Schemas";
				final String message = "Möchten Sie " + schemaName + " wirklich löschen?";
				final String result = JnaDialog.getInstance(MarcumarPass.evaClient).showDialog(this, this.getLocation(), title, okButton, message, "", false, null);
				if ("2".equals(result)) {
					if (tSchemeTable.getSelectedRow() > -1) {
						tableModel.removeRow(convert);
					}
				}
			}
		}
	}
	
	/**
	 * Explains why saving was refused: an incomplete cell, or an active search that would hide
	 * rows from the save loop.
	 */
	private String saveImpossibleDialog() {
		final String title = "Speichern";
		final String description = "Sie können erst speichern, wenn alle Felder grün sind und die Suchleiste leer ist.";
		final String result = OkDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), 1, "Schema-Manager", title, description);
		return result;
	}
	
	private String noNameEnteredDialog() {
		final String title = "Neues Schema";
		final String description = "Es wurde kein Name eingebeben. Das Schema wurde nicht erstellt.";
		final String result = OkDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), 0, "Schema-Manager", title, description);
		return result;
	}
	
	private String nameIsUsedDialog(final String name) {
		final String title = "Neues Schema";
		final String description = "Der Name " + name + " ist bereits vergeben. Bitte wählen Sie einen anderen Namen.";
		final String result = OkDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), 0, "Schema-Manager", title, description);
		return result;
	}

	/**
	 * Returns the text typed into the input dialog. actionPerformed treats null as nothing to do
	 * and an empty string as a missing name.
	 */
	private String newSchemeDialog() {
		final InputDialog dialog = new InputDialog(MarcumarPass.evaClient);
		dialog.setLocationRelativeTo(this);
		dialog.getInputField().addKeyListener(
			new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent e) {
					// Strips semicolons whenever the comma key goes down or up, because ";"
					// separates fields in the stored scheme format and a name containing one would
					// split wrongly.
					if (e.getKeyCode() == KeyEvent.VK_COMMA) {
								dialog.getInputField().setText(
								dialog.getInputField().getText().replaceAll(
										";", ""));
						e.consume();
					}

				}
				@Override
				public void keyReleased(final KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_COMMA) {
								dialog.getInputField().setText(
								dialog.getInputField().getText().replaceAll(
										";", ""));
						e.consume();
					}
				}
			});
		
		// remove the O key binding and the "OkPushed" action from the dialog
		dialog.getRootPane().getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
		dialog.getRootPane().getActionMap().remove("OkPushed");
		
		final String title = "Neues Schema";
		final String description = "Bitte geben Sie einen Namen für das neue Schema ein.";
		final String result = dialog.showDialog
				(this, this.getLocation(), 0, "Schema-Manager", title, description);
		return result;
	}

	/**
	 * Builds a new row without adding it. It also records the creation date and the name-to-ID
	 * link, even if the caller later rejects the row.
	 */
	public Object[] newEmptyScheme(final String name) {

		timeStamp = new Date();
		final String stringDateFormat = "dd.MM.yyyy HH:mm:ss"; // 24h Format
		final SimpleDateFormat dateFormat = new SimpleDateFormat(stringDateFormat);
		final String date = dateFormat.format(timeStamp);

		// With the cross-patient box checked, the new scheme gets an ID beginning with "0;" and is
		// saved under patient 0.
		long pid = patientID;
		if (chPatientFocus.isSelected()) {
			pid = 0;
		}

		// Number starts at the row count plus 2, e.g. 3 rows for patient 123 give "123;5", and is
		// raised until no known ID uses it.
		int number = tableModel.getRowCount() + 2;
		while (schemaMap.containsKey(pid + ";" + number)) {
			number++;
		}
		final String id = pid + ";" + number;

		// Einheit als Tabletten
		cbUnit.setSelectedItem("Tabletten");

		// The seven day cells start empty, so isComplete fails until each day holds a number, "X"
		// or "-".
		final Object[] schema = { name, "", "", "", "", "", "", "",  cbUnit
				.getSelectedItem(), id };
		
		schemaMap.put(id, date);
		nameIDMap.put(name, id);

		return schema;
	}

	/**
	 * Adds a prefilled scheme for the current patient, opening the dialog first if it is not yet
	 * visible.
	 */
	public void addNewFilledScheme(final String name, final String mon,
			final String tue, final String wed, final String thur,
			final String fri, final String sat, final String sun,
			final String unit) {

		timeStamp = new Date();
		final String stringDateFormat = "dd.MM.yyyy HH:mm:ss"; // 24h Format
		final SimpleDateFormat dateFormat = new SimpleDateFormat(stringDateFormat);
		final String date = dateFormat.format(timeStamp);

		// The number is the table's visible row count plus 2: three visible rows for patient 42
		// give "42;5". Unlike newEmptyScheme, no loop skips IDs already in schemaMap, and the
		// cross-patient box is ignored.
		final String id = patientID + ";" + (tSchemeTable.getRowCount() + 2);

		// Routing the unit through cbUnit means a unit outside the three list entries leaves the
		// combo box's previous selection in the row.
		cbUnit.setSelectedItem(unit);

		final Object[] schema = { name, mon, tue, wed, thur, fri, sat, sun, cbUnit
				.getSelectedItem(), id };
        
		schemaMap.put(id, date);
		nameIDMap.put(name, id);

		// The maps above are written before the name is checked, so a rejected name still leaves
		// its entries in schemaMap and nameIDMap.
		if (name != null) {
			if (!name.isEmpty()) {
				checkIfSchemeIsUsed(name);
				if (!isSchemaUsed) {
					addRowToTable(schema);
					if (!isVisible()) {
						// The dialog is modal, so this call returns only after the dialog closes.
						setVisible(true);
					}
				} else {
					nameIsUsedDialog(name);
				}
			} else {
				noNameEnteredDialog();
			}
		}

	}

	/**
	 * Adds a row only if it has a name that is not already in the table. Rows with a null name are
	 * dropped silently.
	 */
	public void addRowToTable(final Object[] rowData) {
		if (rowData[0] != null) {
			checkIfSchemeIsUsed(rowData[0].toString());
			if (!isSchemaUsed) {
				tableModel.addRow(rowData);
			}
		}
	}

	private void beforeClosing() {
		// Prompts only when something changed, nothing was saved since, and the rows differ from a
		// snapshot. Reply "2" saves and closes only on success, "1" discards and closes, and any
		// other reply keeps the dialog open.
		if (tableChanged && !isSaved &&
			(!oldPatientData.equals(getPatientData()) || 
			 !oldZeroData.equals(getZeroData()))) {
			
			final String title = "Beenden";
			final String message = "Es wurden Änderungen vorgenommen. Möchten Sie die Änderungen speichern ?";
			final String result = 
				JnaDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), "Schema-Manager", title, message, "", true, null);
			
			if (result.equals("2")) {			
				// Both isComplete and the save loop work on the filtered view's row count, so an
				// active search would leave rows unchecked or unsaved.
				if (isComplete() && tfSearch.getText().isEmpty()) {
					saveInDB();
					if (isSaved) {
						this.dispose();
					}
				} else {
					saveImpossibleDialog();
				}
			} else if (result.equals("1")) {
				this.dispose();
			}
		} else {
			this.dispose();
		}
	}

	/**
	 * Same prompt as beforeClosing, but after saving or discarding it passes returnValues, filled
	 * by applySchema, to the parent and closes.
	 */
	private void beforeUsing() {
		if (tableChanged && !isSaved &&
			(!oldPatientData.equals(getPatientData()) || 
			 !oldZeroData.equals(getZeroData()))) {
		
			final String title = "Schema anwenden";
			final String message = "Es wurden Änderungen vorgenommen. Möchten Sie die Änderungen speichern?";
			final String result = JnaDialog.getInstance(MarcumarPass.evaClient).showDialog
					(this, this.getLocation(), "Schema-Manager", title, message, "", true, null);
					
			if (result.equals("2")) {
				if (isComplete() && tfSearch.getText().isEmpty()) {
					saveInDB();
					if (isSaved) {
						parent.verwendeSchema(returnValues);
						this.dispose();
					}
				} else {
					saveImpossibleDialog();
				}
			} else if (result.equals("1")) {				
				// When the user discards changes, the scheme is applied only if every visible row
				// is complete. The unchanged case below applies without this check.
				if (isComplete()) {
					parent.verwendeSchema(returnValues);
					this.dispose();
				} else {
					final String title2 = "Anwenden";
					final String description = "Sie können das Schema erst anwenden, wenn alle Felder grün sind und alle Schemata benannt wurden.";
					OkDialog.getInstance(MarcumarPass.evaClient).showDialog
					(this, this.getLocation(), 1, "Schema-Manager", title2, description);
				}
			}
		} else {
			parent.verwendeSchema(returnValues);
			this.dispose();
		}
	}

	/**
	 * Binds the shortcuts to the table. Each key clicks its button, so the action goes through
	 * actionPerformed like a mouse click.
	 */
	private void createKeybindings(final JTable table) {
		// This condition keeps the shortcuts working while a cell editor inside the table has
		// focus.
		final int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		final InputMap inputMap = table.getInputMap(condition);
		final ActionMap actionMap = table.getActionMap();

		// remove row with DEL
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DELETE");
		actionMap.put("DELETE", new AbstractAction() {
		 	@Override
			public void actionPerformed(final ActionEvent e) {
				removeRow();
			}
		});

		// save data with Ctrl+S
		String key = "Strg + S";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.CTRL_DOWN_MASK), key);
		actionMap.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				bSave.doClick();

			}
		});

		// save and close with F9
		key = "F9";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
		actionMap.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				bSaveAndClose.doClick();

			}
		});

		// create new scheme with Ctrl+N
		key = "Strg + N";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				InputEvent.CTRL_DOWN_MASK), key);
		actionMap.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				bAdd.doClick();

			}
		});

		// use scheme with Ctrl+U
		key = "Strg + U";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_U,
				InputEvent.CTRL_DOWN_MASK), key);
		actionMap.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				bUse.doClick();

			}
		});

		// open popup menu and select with F6
		key = "F6";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), key);
		actionMap.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// With no rows the menu opens at the pane's corner. Otherwise y = row height *
				// (selected row + 1) puts it under the selected row: a height of 16 and row 2 give
				// y = 48.
				if (tSchemeTable.getRowCount() == 0) {
					popupMenu.show(spSchemaPane, 0, 0);
				} else {
					final int selectedRow = tSchemeTable.getSelectedRow();
					final int yPosition = tSchemeTable.getRowHeight()
							* (selectedRow + 1);
					popupMenu.show(tSchemeTable, 0, yPosition);
				}
			}
		});

		// navigate with enter key
		table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),
				"selectNextColumnCell");
		// Commits or ends a cell edit when focus leaves the table, for example on clicking Save,
		// so the typed value reaches the model before isComplete reads it.
		table.putClientProperty("terminateEditOnFocusLost", true);

	}

	/**
	 * Adds a "0" for each empty name and each invalid day cell, and a "1" for each valid day. The
	 * result is true only when no "0" appears, so an empty table counts as complete.
	 */
	private boolean isComplete() {
		String s = "";
		for (int row = 0; row < tSchemeTable.getRowCount(); row++) {
			final int conv = tSchemeTable.convertRowIndexToModel(row);
			if (tSchemeTable.getModel().getValueAt(conv, 0).equals("")) {
				s += "0";
			}

			for (int col = 1; col <= 7; col++) {
				final Object value = tSchemeTable.getModel().getValueAt(conv, col);
				// A day passes if numeric, "x" or "X", or "-". For example "0.5" and "x" pass,
				// while "" and "1/2" fail.
				if ((!isNumeric(value.toString()))
						&& !("X").equals(value.toString().toUpperCase())
						&& !("-").equals(value.toString())) {
					s += "0";
				} else {
					s += "1";
				}
			}
		}
		if (!s.contains("0")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the name exactly and case-sensitively against every model row, including patient 0
	 * rows. An empty name never counts as used.
	 */
	public void checkIfSchemeIsUsed(final String newName) { // <--- check if
															// schemename is
															// used
		final String[] nameArray = new String[tableModel.getRowCount()];
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			// While patientID is 0 the array keeps only nulls, so no name counts as used.
			if (patientID != 0) {
				nameArray[row] = tSchemeTable.getModel().getValueAt(row, 0).toString();
			}
		}

		if (!newName.isEmpty() && Arrays.asList(nameArray).contains(newName)) {
			isSchemaUsed = true;
		} else {
			isSchemaUsed = false;
		}

	}

	/**
	 * Does nothing without a selection. Otherwise it copies model columns 0 to 9 of the selected
	 * row, including the hidden ID, and continues in beforeUsing.
	 */
	public void applySchema() {
		if (!tSchemeTable.getSelectionModel().isSelectionEmpty()) {
			final int selectedRow = tSchemeTable
					.convertRowIndexToModel(tSchemeTable.getSelectedRow());
			for (int col = 0; col <= 9; col++) {
				final Object value = tSchemeTable.getModel().getValueAt(selectedRow, col);
				returnValues[col] = value;
			}
			beforeUsing();
		}
	}

	/**
	 * The patientID parameter shadows the field and is used for both the queries and the built
	 * IDs, which lets the checkbox load patient 0 without changing the field.
	 */
	public void loadFromDB(final long patientID) {
		String loadInstruction = "";
		// "$D" reports whether a global node is defined, with "0" for undefined. The two results
		// choose between the older single-record format and the scheme list.
		final String checkInstructionMPASSWM = "W $D(^MPASSWM(" + patientID + "))";
		final String checkInstructionMPASS = "W $D(^MPASS(" + patientID
				+ ",1))";

		try {
			isEmptyMPASSWM = evaConnector.executeCommand(uci,
					checkInstructionMPASSWM);
			isEmptyMPASS = evaConnector.executeCommand(uci,
					checkInstructionMPASS);
		} catch (RemoteException | MumpsExecuteException ex) {
			tagebuch.log(Level.SEVERE, "", ex);
			loadFailed = true;
		}

		// No scheme list exists but an older record does, so that one record becomes a single row
		// with ID "patient;2".
		if (isEmptyMPASSWM.equals("0") && !isEmptyMPASS.equals("0")) {
			final Object[] newestSchema = new Object[10];
			loadInstruction = "W $G(^MPASS(" + patientID + ",1))";
			try {
				final String dosiswerte = evaConnector.executeCommand(uci,
						loadInstruction);

				// A RuntimeException is outside the catch clause below, so it propagates out of
				// loadFromDB instead of setting loadFailed.
				if (!dosiswerte.contains("$?")) {
					throw new RuntimeException(
							"Laden des Datensatzes fehlgeschlagen. \n"
									+ "Der Datensatz muss zuerst konvertiert werden. \n"
									+ "Um den Marcumar Pass zu verwenden, muss die EVA Version 227 eingespielt sein.");
				}

				// Fields are split on "$?". Field 0 is the name, fields 3 to 9 become Monday to
				// Sunday (i + 2), and field 11 is the unit. For example, field 3 fills Monday.
				final String[] komplettArray = dosiswerte.split("\\$\\?");

				newestSchema[0] = komplettArray[0]; // Name

				for (int i = 1; i < 8; i++) {
					newestSchema[i] = komplettArray[i + 2];
				}

				cbUnit.setSelectedItem(komplettArray[11]); // Einheit
				newestSchema[8] = cbUnit.getSelectedItem();
				newestSchema[9] = patientID + ";2";

				// The old format carries no creation date, so the current time is recorded
				// instead.
				timeStamp = new Date();
				final String stringDateFormat = "dd.MM.yyyy HH:mm:ss"; // 24h
																						// Format
				final SimpleDateFormat dateFormat = new SimpleDateFormat(
						stringDateFormat);
				final String date = dateFormat.format(timeStamp);
				newestSchema[0].toString();

				schemaMap.put(newestSchema[9].toString(), date);

			} catch (RemoteException | MumpsExecuteException ex) {
				tagebuch.log(Level.SEVERE, "", ex);
				loadFailed = true;
			}

			// If the read failed before the name was set, newestSchema[0] is still null and
			// addRowToTable skips the row.
			addRowToTable(newestSchema);

		} else if (!isEmptyMPASSWM.equals("0")) {
			// The routine returns rows separated by "!" with fields separated by ";": the scheme
			// number, the name, the seven days, the unit, then the creation date.
			loadInstruction = "W $$LDSCHM^MPASSP(" + patientID + ")";
			try {
				final String loadedString = evaConnector.executeCommand(uci,
						loadInstruction);
				final String[] rowArray = loadedString.split("\\!"); // informationsrow
																	// by row

				String[] colArray = new String[11];
				for (int row = 0; row <= rowArray.length - 1; row++) {
					colArray = rowArray[row].split("\\;"); // informationsrow
															// values[]

					final Object[] newestSchema = new Object[10];
					// The ID joins the patient and the scheme number, so row "4;Std;..." for
					// patient 123 gets ID "123;4". Field 10 is stored as its creation date.
					schemaMap.put(patientID + ";" + colArray[0], colArray[10]);
					nameIDMap.put(colArray[1], patientID + ";" + colArray[0]);

					newestSchema[0] = colArray[1]; // Name
					newestSchema[9] = patientID + ";" + colArray[0]; // ID aus patientID
																// und Schemanummer
					for (int col = 1; col < colArray.length - 2; col++) {
						// With 11 fields the loop runs col 1 to 8, copying the seven days and the
						// unit from fields 2 to 9.
						newestSchema[col] = colArray[col + 1]; // Every value in
																// array
					}
					addRowToTable(newestSchema);
				}
			} catch (RemoteException | MumpsExecuteException ex) {
				tagebuch.log(Level.SEVERE, "", ex);
				loadFailed = true;
			}
		}
		// One dialog after both branches reports any failed read. loadFailed then stays set, and
		// saveInDB relies on it.
		if (loadFailed) {
			OkDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), 1, "Schema-Manager", "Laden",
						"Die Schemata konnten nicht geladen werden.");
		}
	}

	public void saveInDB() {
		// Saving first deletes every stored scheme of the patient, and of patient 0 in the
		// cross-patient view, then writes the table again row by row. After a failed load the
		// table lacks stored schemes, so nothing is deleted or written.
		if (loadFailed) {
			isSaved = false;
			OkDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), 1, "Schema-Manager", "Speichern",
						"Die Schemata konnten nicht geladen werden und werden daher nicht gespeichert.");
			return;
		}
		// The field patientID is used here, so unchecking the cross-patient box (which resets it)
		// decides which patient's schemes are deleted.
		String delInstruction = "D DELSCHM^MPASSP(" + patientID + ")";
		boolean saved = true;
		final String delZeroInstruction = "D DELSCHM^MPASSP(0)";
		try {
			evaConnector.executeCommand(uci, delInstruction);
			if (chPatientFocus.isSelected()) {
				evaConnector.executeCommand(uci, delZeroInstruction);
			}
		} catch (RemoteException | MumpsExecuteException ex) {
			tagebuch.log(Level.SEVERE, "", ex);
		}

		StringBuilder valueString = new StringBuilder("");
		StringBuilder valueZeroString = new StringBuilder("");

		// Each row is sent on its own: columns 0 to 8 joined with ";", followed by the row's
		// creation date from schemaMap. This gives "name;Mon;...;Sun;unit;date". Rows whose ID
		// begins with "0" go into the patient 0 string.
		for (int row = 0; row < tSchemeTable.getRowCount(); row++) {
			for (int col = 0; col <= 8; col++) {
				if (!tSchemeTable.getModel().getValueAt(row, 9).toString()
						.startsWith("0")) {
					valueString.append(tSchemeTable.getModel().getValueAt(row, col)
							+ ";");
					if (col == 8) {
						valueString.append(schemaMap.get(tSchemeTable
								.getModel().getValueAt(row, 9)));
					}
				} else {
					valueZeroString.append(tSchemeTable.getModel().getValueAt(
							row, col)
							+ ";");
					if (col == 8) {
						valueZeroString.append(schemaMap.get(tSchemeTable
								.getModel().getValueAt(row, 9)));
					}
				}
			}
			// Anführungszeichen im MUMPS-String verdoppeln
			final String saveInstruction = "W $$SVSCHM^MPASSP(" + patientID
					+ ",\"" + valueString.toString().replace("\"", "\"\"") + "\")";
			final String saveZeroInstruction = "W $$SVSCHM^MPASSP(0,\""
					+ valueZeroString.toString().replace("\"", "\"\"") + "\")";

			// A failure on any row marks the whole save as failed, but the remaining rows are
			// still attempted.
			try {
				evaConnector.executeCommand(uci, saveInstruction);
				if (chPatientFocus.isSelected()) {
					evaConnector.executeCommand(uci, saveZeroInstruction);
				}
			} catch (RemoteException | MumpsExecuteException ex) {
				tagebuch.log(Level.SEVERE, "", ex);
				saved = false;
			}

			// Both builders are cleared after each row, so each call carries only that row's
			// fields.
			valueString.setLength(0);
			valueZeroString.setLength(0);

		}
		// isSaved tells Save and Close, beforeClosing and beforeUsing whether they may dispose the
		// dialog.
		isSaved = saved;
		if (!saved) {
			OkDialog.getInstance(MarcumarPass.evaClient).showDialog
				(this, this.getLocation(), 1, "Schema-Manager", "Speichern",
						"Die Schemata konnten nicht vollständig gespeichert werden.");
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// For a new scheme, a null name ends quietly, an empty name shows a notice, and a
		// duplicate name shows a conflict notice. Otherwise a blank row is added.
		if (e.getSource() == bAdd || e.getSource() == newItem) {
			final String name = newSchemeDialog();

			if (name != null) {
				if (!name.isEmpty()) {
					checkIfSchemeIsUsed(name);
					if (!isSchemaUsed) {
						addRowToTable(newEmptyScheme(name));
					} else {
						nameIsUsedDialog(name);
					}
				} else {
					noNameEnteredDialog();
				}
			}

		} else if (e.getSource() == bRemove || e.getSource() == deleteItem) {
			removeRow();
		} else if (e.getSource() == bUse || e.getSource() == useItem) {
			applySchema();
		} else if (e.getSource() == bSave) {
			// Plain Save keeps the dialog open whether the write succeeds or fails. Only Save and
			// Close disposes, and only after a successful save.
			if (isComplete() && tfSearch.getText().isEmpty()) {
				saveInDB();
			} else {
				saveImpossibleDialog();
			}
		} else if (e.getSource() == bSaveAndClose) {
			if (isComplete() && tfSearch.getText().isEmpty()) {
				saveInDB();
				if (isSaved) {
					this.dispose();
				}
			} else {
				saveImpossibleDialog();
			}
		} else if (e.getSource() == bCancel) {
			beforeClosing();
		}
	}

	/**
	 * Key events need no handling here. The shortcuts are bound through input maps in
	 * createKeybindings.
	 */
	@Override
	public void keyTyped(final KeyEvent e) {
	}

	@Override
	public void keyPressed(final KeyEvent e) {
	}

	@Override
	public void keyReleased(final KeyEvent e) {

	}
}
