/*
 * Shows the patient's stored eMP records in a read-only three-column table beside a column of
 * action buttons, and runs each action on the selected row. The constructor fixes the shared
 * layout constraints and calls init, which builds the buttons, fills the table from the
 * repository's overview tokens and selects the first row. Every action turns the selected view row
 * into a model row and reads that row's MediPlanDataSelectionModel from column 0. Its last-action
 * date and time then serve as the record key for the repositories, the card communicator, the HTML
 * viewer or the ePA export. Write and create actions rebuild the whole panel afterwards so the
 * table reloads, while delete removes the row in place.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms;

import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Lizenzverwaltung;
import de.dalredor.EVAClient.module.epa2.EPA;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardCommunicator;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.EmergenciesHistoryViewer;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.CenterPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.validation.ErrorList;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.notfall.rework.utility.HTMLService;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * A panel which shows all eMP records stored in the EVA-Client 
 * database.
 */
public class MediPlanDataSelectionPanel extends JPanel {
	
	private final EVAClientInterface evaClient;
	private final MediPlanDataRepository repository;
	private final MediPlanConsentRepository repositoryConsent;
	/**
	 * Sidebar that hosts this panel; actions use it to switch views and to render a fresh copy of
	 * this panel after the stored data changes.
	 */
	private final Sidebar sidebar;
	/**
	 * Shared GridBag constraints that init mutates step by step: the heading takes row 0 across
	 * two columns, then the button panel and the table sit side by side in the next row.
	 */
	private final GridBagConstraints mainGridBagConstraints;
	/**
	 * Passed on unchanged to each rebuilt panel and to delegateRenderPanel, so a refreshed panel
	 * stays tied to the same sidebar entry.
	 */
	private final JideButton sidebarButton;
	
	private JideButton showButton;
	private JideButton writeButton;
	private JideButton updateButton;
	private JideButton deleteButton;
	private JideButton exportButton;
	private JideButton showHistoryButton;
	/**
	 * Holds one row per valid overview token; every cell of a row holds the same
	 * MediPlanDataSelectionModel, and the renderer chooses the text shown.
	 */
	private JTable mediPlanDataSelectionTable;
	private JideButton createMediPlanButton;
	private JideButton writeVertreterButton;
	
	public MediPlanDataSelectionPanel(EVAClientInterface evaClient, 
									 Sidebar sidebar,
									 JideButton sidebarButton) {
		this.evaClient = evaClient;
		this.sidebar = sidebar;
		this.sidebarButton = sidebarButton;
		this.repository = MediPlanDataRepository.getInstance();
		this.repositoryConsent = MediPlanConsentRepository.getInstance();
		
		// The constraints start at grid position (0,0) with a width of two columns so the heading
		// can span the button column and the table column.
		setLayout(new GridBagLayout());
		
		mainGridBagConstraints = new GridBagConstraints();
		mainGridBagConstraints.gridx = 0;
		mainGridBagConstraints.gridy = 0;
		mainGridBagConstraints.gridwidth = 2;
		mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	
		// init must run last because it reads and advances mainGridBagConstraints and uses the
		// repository fields set above.
		init();
		
	}
	
	/* Initialization */
	
	private void init() {
		
		// Points the sidebar's cancel button at the close action while this overview is shown.
		sidebar.switchCancelButtonAction(CenterPanel.CLOSE_ACTION);
		
		// Seven rows, one for each button added to this panel below.
		JPanel buttonPanel = new JPanel(new GridLayout(7, 1));

		JLabel heading = new JLabel("eMP");
		heading.setFont(FontProvider.getInstance().getFont20());

		add(heading, mainGridBagConstraints);
		
		// After the heading the constraints drop to one column and move to the next row, so the
		// buttons and the table share that row.
		mainGridBagConstraints.gridwidth = 1;
		mainGridBagConstraints.gridy++;

		showButton = createButton(new ShowMediPlanDataDocumentAction());
		showButton.setHorizontalAlignment(SwingConstants.LEFT);
		showHistoryButton = createButton(new ShowHistoryAction());
		showHistoryButton.setHorizontalAlignment(SwingConstants.LEFT);
		writeButton = createButton(new WriteAction());
		writeButton.setHorizontalAlignment(SwingConstants.LEFT);
		writeVertreterButton = createButton(new WriteVertreterAction());
		writeVertreterButton.setHorizontalAlignment(SwingConstants.LEFT);
		updateButton = createButton(new UpdateAction());
		updateButton.setHorizontalAlignment(SwingConstants.LEFT);
		deleteButton = createButton(new DeleteAction());
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
		exportButton = createButton(new ExportAction());
		exportButton.setHorizontalAlignment(SwingConstants.LEFT);
		createMediPlanButton = createButton(new CreateMediplanAction());
		createMediPlanButton.setHorizontalAlignment(SwingConstants.LEFT);

		buttonPanel.add(showButton);
		buttonPanel.add(updateButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(writeButton);
		buttonPanel.add(writeVertreterButton);
		buttonPanel.add(createMediPlanButton);
		buttonPanel.add(showHistoryButton);
		
		mediPlanDataSelectionTable = new JTable();
		JScrollPane tableScrollPane = new JScrollPane(mediPlanDataSelectionTable);
		MediPlanDataSelectionTableModel tableModel = new MediPlanDataSelectionTableModel();

		// Widths are measured in this panel's current font from sample texts shaped like the cell
		// contents, so a full "bearbeitet am … um …" entry or the validity text fits without
		// cutting off.
		int columnFirstWidth = this.getFontMetrics(this.getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
		int columnSecondWidth = this.getFontMetrics(this.getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
		int columnThirdWidth = this.getFontMetrics(this.getFont()).stringWidth(" Ist Valide ");
		
		mediPlanDataSelectionTable.setModel(tableModel);
		mediPlanDataSelectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mediPlanDataSelectionTable.setDefaultRenderer(Object.class, new MediPlanDataSelectionTableCellRenderer());
		mediPlanDataSelectionTable.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
		mediPlanDataSelectionTable.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
		mediPlanDataSelectionTable.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
		// Doubled height gives each row extra vertical room around its text.
		mediPlanDataSelectionTable.setRowHeight(mediPlanDataSelectionTable.getRowHeight() * 2);
		mediPlanDataSelectionTable.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
		mediPlanDataSelectionTable.setSelectionForeground(Color.WHITE);
		// Only the first two column widths set the scroll pane's preferred width; its height stays
		// at the scroll pane's own preferred height.
		tableScrollPane.setPreferredSize(new Dimension(columnFirstWidth + columnSecondWidth, tableScrollPane.getPreferredSize().height));
		
		// Each overview token is one stored record with its fields joined by "$&".
		String[] mediPlanDataOverviewTokens = repository.getMediPlanDataOverviewTokens();

		// Buttons are enabled first and then all disabled if the repository returned no tokens at
		// all; this decision uses the raw token count, before any token is filtered out below.
		toggleButtons(true);

		if(mediPlanDataOverviewTokens.length == 0) 
			toggleButtons(false);

		//Insert Repository Data Into Table
		for (String token : mediPlanDataOverviewTokens) {

			// The regex matches the literal two-character separator "$&". String.split drops
			// trailing empty strings, so "a$&b$&c$&d$&e$&" yields only five entries.
			String[] entry = token.split("\\$\\&");

			// Only tokens with exactly six fields become rows; any other token is skipped without
			// notice.
			if (entry.length == 6) {
				MediPlanDataSelectionModel model;
				
				model = new MediPlanDataSelectionModel(entry);
				// The same model object fills all three columns; the renderer asks the model
				// column index which getter to show, so reordering columns keeps each cell's text
				// correct.
				tableModel.addRow(new Object[]{ model, model, model });
			}
		}

		// Update buttons on selection change
		mediPlanDataSelectionTable.getSelectionModel().addListSelectionListener(e -> {
			
			// Runs on every selection change, including the first-row selection made below because
			// the listener is registered before it.
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			// getSelectedRow is -1 when the selection is empty, for example while a deleted row is
			// being removed; nothing is changed then.
			if (selectedRow < 0)
				return;
			
			// Converts the view index to the model index, as every action below does before
			// reading a row.
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);

			MediPlanDataSelectionModel selectedModel = (MediPlanDataSelectionModel) mediPlanDataSelectionTable.getModel().getValueAt(selectedRow, 0);
			ArrayList<String> history = repository.getHistory(selectedModel.getLastActionDate(), selectedModel.getLastActionTime());
			String historyEntry = history.get(history.size() - 1);
			String historyHead = historyEntry.split("\\^")[0];

			// On a valid selection the write, substitute-write, export and create buttons are
			// turned on and the edit button is turned off.
			writeButton.setEnabled(true);
			writeVertreterButton.setEnabled(true);
			exportButton.setEnabled(true);
			createMediPlanButton.setEnabled(true);
			updateButton.setEnabled(false);
		});

		// Select first Row
		if(mediPlanDataSelectionTable.getRowCount() > 0)
			mediPlanDataSelectionTable.setRowSelectionInterval(0, 0);
				
		add(buttonPanel, mainGridBagConstraints);
		mainGridBagConstraints.gridx++;
		add(tableScrollPane, mainGridBagConstraints);

		// Deferred to the event queue so the focus request runs after this panel has been added
		// and laid out; before that requestFocusInWindow can fail.
		SwingUtilities.invokeLater(() -> mediPlanDataSelectionTable.requestFocusInWindow());
		
	}
	
	/* Utility */

	private JideButton createButton(AbstractAction action) {
		
		// The JideButton takes its text, icon, tooltip, mnemonic and enabled state from the
		// action.
		JideButton button = new JideButton(action);
		button.setButtonStyle(ButtonStyle.TOOLBOX_STYLE);
		button.setOpaque(true);
		
		return button;
		
	}
		
	/**
	 * Switches all action buttons together by the given flag, except the edit button, which this
	 * method sets disabled for both true and false.
	 */
	private void toggleButtons(boolean enable) {
		
		showButton.setEnabled(enable);
		writeButton.setEnabled(enable);
		writeVertreterButton.setEnabled(enable);
		updateButton.setEnabled(false);
		deleteButton.setEnabled(enable);
		exportButton.setEnabled(enable);
		createMediPlanButton.setEnabled(enable);
		showHistoryButton.setEnabled(enable);
		
	}

	/* Models */
	
	private class MediPlanDataSelectionTableModel extends DefaultTableModel {

		/**
		 * Empty data and three column headers; rows are added later in init.
		 */
		public MediPlanDataSelectionTableModel() {
			super(new Object[][] {},
				new String[] { "Erstellt / Eingelesen", "Letzte Aktion", "Ist valide" });
		}

		/**
		 * No cell can be edited, so a double-click never opens a cell editor on the model objects.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}
	
	/**
	 * Wraps one split overview token. Fields used: 0 last-action date in ISO 8601 form, 1
	 * last-action time, 3 text of the last action, 4 creation text, 5 validity flag.
	 */
	private class MediPlanDataSelectionModel {
		
		/**
		 * Must hold at least six entries; init only builds models from tokens of exactly six
		 * fields.
		 */
		private final String[] token;
		
		public MediPlanDataSelectionModel(String[] token) {
			this.token = token;
		}

		public String getCreatedAtString() {
			
			return token[4];
		}

		public String getLastActionDate() {
			return token[0];
		}

		public String getLastActionTime() {
			return token[1];
		}

		public String getLastActionString() {
			
			// Builds the last-action text, for example token[3] "bearbeitet" and token[1]
			// "10:15:30" give "bearbeitet am <converted date> um 10:15:30".
			return token[3] + " am " + DateUtility.getInstance().convertISO8601FormatToDateChooserFormat(token[0]) + " um " + token[1];
		}

		public String getValidity() {
			
			String validityString;
			
			// Maps the validity flag to German text: "1" gives "ja", "0" gives "nein", and any
			// other value gives "unbekannt".
			switch(token[5]) {
				case "0":
					validityString = "nein";
					break;
				case "1":
					validityString = "ja";
					break;
				default:
					validityString = "unbekannt";
					break;
			}
			
			return validityString;
		}
		
	}
	
	
	/* Cell-Renderer */
	
	private class MediPlanDataSelectionTableCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Light grey used for every odd view row to stripe the table.
		 */
		private final Color stripedColor = new Color(242, 242, 242);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			// Any cell value that is not a MediPlanDataSelectionModel, null included, is drawn as
			// an empty label.
			if(value == null || !(value instanceof MediPlanDataSelectionModel))
				return new JLabel();

			MediPlanDataSelectionModel mediPlanDataSelectionModel = (MediPlanDataSelectionModel) value;
			
			JLabel label = new JLabel();
			
			// Chooses the text by the model column so it follows moved columns; the two leading
			// spaces indent the text from the cell edge.
			switch (table.convertColumnIndexToModel(column)) {
				case 0 -> label.setText("  " + mediPlanDataSelectionModel.getCreatedAtString());
				case 1 -> label.setText("  " + mediPlanDataSelectionModel.getLastActionString());
				case 2 -> label.setText("  " + mediPlanDataSelectionModel.getValidity());
			}
			
			label.setOpaque(true);
			// Stripes depend on the view row index: rows 0, 2, 4 are white, rows 1, 3, 5 grey.
			label.setBackground(0 == (row % 2) ? Color.WHITE : stripedColor);
			
			// Selection colours override the stripe and match the table's own selection colours
			// set in init.
			if(isSelected) {
				label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
				label.setForeground(Color.WHITE);
			}
			
			return label;
		}
	}
	
	/* Actions */
	
	private class ShowMediPlanDataDocumentAction extends AbstractAction {

		private final ImageIcon icon;
		
		public ShowMediPlanDataDocumentAction() {

			this.icon = Icons.getSmallImageIcon("actions", "document-preview");
			
			putValue(NAME, "Anzeigen (M)");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(SHORT_DESCRIPTION, "eMP-Daten anzeigen");
			putValue(SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			// The view index must be mapped to the model index before reading the model, or a
			// sorted table would act on the wrong record.
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);
			
			MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) mediPlanDataSelectionTable.getModel().getValueAt(selectedRow, 0);

			// Point repository at the selected record
			repository.setOldDate(model.getLastActionDate());
			repository.setOldTime(model.getLastActionTime());

			// read returns the record last set by setOldDate and setOldTime, so those two calls
			// must come first.
			String base64xmlFromDatabase = repository.read();
			// Colons are replaced by dashes, which keeps the file name free of a character Windows
			// does not allow in file names; "10:15:30" becomes "10-15-30".
			String timeDash = model.getLastActionTime().replaceAll(":", "-");
			String htmlFileName = evaClient.getPatientID() + "_" + model.getLastActionDate() + "_" + timeDash;

			// openHtmlFile returns null when it succeeds; otherwise it returns the message text
			// shown below.
			String errorMessage = HTMLService.openHtmlFile(evaClient, base64xmlFromDatabase, htmlFileName, "stylesheet_emp", "eMP");

			if(errorMessage == null)
				return;
			
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Fehler", errorMessage);
			
		}
		
	}
	
	private class ShowHistoryAction extends AbstractAction {

		private final ImageIcon icon;
		
		public ShowHistoryAction() {

			this.icon = Icons.getSmallImageIcon("medical", "Case history");
			
			putValue(NAME, "Historie");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
			putValue(SHORT_DESCRIPTION, "Historie der Notfalldaten anzeigen");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);
			MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) mediPlanDataSelectionTable.getModel().getValueAt(selectedRow, 0);
			
			// Get history
			ArrayList<String> history = repository.getHistory(model.getLastActionDate(), model.getLastActionTime());

			// Show dialog with history
			EmergenciesHistoryViewer historyDialog = new EmergenciesHistoryViewer(evaClient);
			// The viewer receives the record's full history list, keyed by the selected row's
			// last-action date and time.
			historyDialog.setTextToContent(history);

			historyDialog.setVisible(true);
			
		}
	}
	
	private class CreateMediplanAction extends AbstractAction {

		private final ImageIcon icon;
		
		public CreateMediplanAction() {
			
			this.icon = Icons.getSmallImageIcon("medical", "Medicine");
			
			putValue(NAME, "Medikationsplan erstellen (P)");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
			putValue(SHORT_DESCRIPTION, "Medikationsplan erstellen");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
				if(selectedRow < 0)
					return;
				
				// Asks for confirmation before the conversion; the selected row is read before the
				// dialog and converted to a model index only after it.
				String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "eMP-Satz in Medikationsplan umwandeln", "M\u00f6chten Sie den eMP-Satz wirklich in einen Medikationsplan umwandeln?", "1", false, null);
				
				// Only the answer "2" continues; any other answer cancels without changes.
				if(!answer.equals("2"))
					return;
				
				selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);

				MediPlanDataSelectionTableModel tableModel = (MediPlanDataSelectionTableModel) mediPlanDataSelectionTable.getModel();
				MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) tableModel.getValueAt(selectedRow, 0);
				MediPlanDataRepository mediplanDataRepository = MediPlanDataRepository.getInstance();
				// Creates the medication plan from the record keyed by the current patient and the
				// row's last-action date and time.
				mediplanDataRepository.createBMP(evaClient.getPatientID(), model.getLastActionDate(), model.getLastActionTime());
				
				// Replaces this panel with a new instance so the table is rebuilt from the
				// repository and shows the new state.
				sidebar.getMainPanel().delegateRenderPanel(new MediPlanDataSelectionPanel(evaClient, sidebar, sidebarButton), sidebarButton);
		}
	}
	
	private class WriteAction extends AbstractAction {

		private final ImageIcon icon;
		
		public WriteAction() {
			
			this.icon = Icons.getSmallImageIcon("actions", "document-export");
			
			putValue(NAME, "Auf eGK schreiben (W)");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(SHORT_DESCRIPTION, "eMP auf eGK schreiben");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {

			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			// Same confirmation as the substitute variant; only the dialog title differs between
			// the two write actions.
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "eMP-Satz auf die eGK schreiben", "M\u00f6chten Sie den eMP-Satz wirklich auf die eGK schreiben?", "1", false, null);
			
			if(!answer.equals("2"))
				return;
			
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);
			
			MediPlanDataSelectionTableModel tableModel = (MediPlanDataSelectionTableModel) mediPlanDataSelectionTable.getModel();
			MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) tableModel.getValueAt(selectedRow, 0);

			CardCommunicator cardCommunicator = CardCommunicator.getInstance();
			// The sidebar is registered on the communicator before any card write that follows.
			cardCommunicator.registerSidebar(sidebar);

			// Consent data for the record is written to the card before the plan data itself.
			cardCommunicator.writeMediPlanConsentData(model.getLastActionDate(), model.getLastActionTime());
			// The only difference from the substitute write action is this flag: true here, false
			// there.
			cardCommunicator.writeMediPlanData(model.getLastActionDate(), model.getLastActionTime(), true);

			// Rebuilds the panel after the write so the table reloads the records from the
			// repository.
			sidebar.getMainPanel().delegateRenderPanel(new MediPlanDataSelectionPanel(evaClient, sidebar, sidebarButton), sidebarButton);

		}
		
	}
	
	private class WriteVertreterAction extends AbstractAction {

		private final ImageIcon icon;
		
		public WriteVertreterAction() {
			
			this.icon = Icons.getSmallImageIcon("actions", "document-export");
			
			putValue(NAME, "Auf eGK schreiben - Vertreter (V)");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
			putValue(SHORT_DESCRIPTION, "eMP auf eGK schreiben (Vertreter)");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {

			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "eMP-Satz auf die eGK schreiben", "M\u00f6chten Sie den eMP-Satz wirklich auf die eGK schreiben?", "1", false, null);
			
			if(!answer.equals("2"))
				return;
			
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);
			
			MediPlanDataSelectionTableModel tableModel = (MediPlanDataSelectionTableModel) mediPlanDataSelectionTable.getModel();
			MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) tableModel.getValueAt(selectedRow, 0);

			CardCommunicator cardCommunicator = CardCommunicator.getInstance();
			cardCommunicator.registerSidebar(sidebar);

			cardCommunicator.writeMediPlanConsentData(model.getLastActionDate(), model.getLastActionTime());
			// Passes false where the plain write action passes true; consent is still written
			// first.
			cardCommunicator.writeMediPlanData(model.getLastActionDate(), model.getLastActionTime(), false);

			sidebar.getMainPanel().delegateRenderPanel(new MediPlanDataSelectionPanel(evaClient, sidebar, sidebarButton), sidebarButton);

		}
		
	}
	
	private class UpdateAction extends AbstractAction {

		private final ImageIcon icon;
		
		public UpdateAction() {
			
			this.icon = Icons.getSmallImageIcon("actions", "document-edit");
			
			putValue(NAME, "Editieren");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
			putValue(SHORT_DESCRIPTION, "eMP editieren");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);
			
			MediPlanDataSelectionTableModel tableModel = (MediPlanDataSelectionTableModel) mediPlanDataSelectionTable.getModel();
			
			MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) tableModel.getValueAt(selectedRow, 0);

			repository.setOldDate(model.getLastActionDate());
			repository.setOldTime(model.getLastActionTime());
			// setCreate(false) marks the following work as editing an existing record rather than
			// creating one.
			repository.setCreate(false);

			// Reads the record set by the two setOld calls above; a null result means it could not
			// be read.
			String encodedXmlString = repository.read();

			if (encodedXmlString == null) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "eMP", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen "
					+ "Sie es sp\u00e4ter erneut oder starten Sie das eMP neu.");
				
				// After the error dialog the sidebar shows the selection view again instead of an
				// empty editor.
				sidebar.showMediPlanDataSelection();
				return;
			}
			
			// The stored record is encoded; the profile panel gets the decoded XML text.
			String xmlString = XMLService.decodeXml(encodedXmlString);

			sidebar.setNewRecord(false);
			// Clears validation errors still held from an earlier form so they do not appear on
			// the edited record.
			ErrorList.clear();

			// The false argument matches setNewRecord(false) above: the profile panel opens the
			// existing record for editing.
			ProfilePanel profilePanel = new ProfilePanel(evaClient, sidebar, false);
			profilePanel.setXmlString(xmlString);
			sidebar.showProfilePanel(profilePanel);
		}
	}
	
	private class DeleteAction extends AbstractAction {

		private final ImageIcon icon;
		
		public DeleteAction() {
			
			this.icon = Icons.getSmallImageIcon("actions", "edit-delete");
			
			putValue(NAME, "L\u00f6schen");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(SHORT_DESCRIPTION, "eMP-Satz l\u00f6schen");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);

			// The row index is already converted to the model index before the dialog, and that
			// index is used after it.
			String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "eMP-Satz l\u00f6schen", "M\u00f6chten Sie den eMP-Satz wirklich l\u00f6schen?", "1", false, null);
			
			if(answer.equals("2")) {
				
				MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) mediPlanDataSelectionTable.getModel().getValueAt(selectedRow, 0);
				// Both the consent record and the plan record are deleted, consent first, using
				// the same date and time key.
				repositoryConsent.delete(model.getLastActionDate(), model.getLastActionTime());
				repository.delete(model.getLastActionDate(), model.getLastActionTime());
					
				((MediPlanDataSelectionTableModel)mediPlanDataSelectionTable.getModel()).removeRow(selectedRow);
				
				// When the last row is removed, all buttons are switched off because there is
				// nothing left to act on.
				if(mediPlanDataSelectionTable.getRowCount() == 0)
					toggleButtons(false);
			}
			
		}
	}
	
	private class ExportAction extends AbstractAction {
		
		private final ImageIcon icon;
		
		public ExportAction() {
			
			this.icon = Icons.getSmallImageIcon("actions", "document-open-remote");
			
			putValue(NAME, "Zu ePA exportieren");
			setEnabled(true);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
			putValue(SHORT_DESCRIPTION, "Zu ePA exportieren");
			putValue(SMALL_ICON, icon);

			putValue(Action.LARGE_ICON_KEY, icon);
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {

			// Without an active ePA license the action returns at once, before any selection or
			// file work.
			if(!Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA))
				return;
			
			int selectedRow = mediPlanDataSelectionTable.getSelectedRow();
			
			if(selectedRow < 0)
				return;
			
			selectedRow = mediPlanDataSelectionTable.convertRowIndexToModel(selectedRow);

			MediPlanDataSelectionModel model = (MediPlanDataSelectionModel) mediPlanDataSelectionTable.getModel().getValueAt(selectedRow, 0);

			// Point repository at the selected record
			repository.setOldDate(model.getLastActionDate());
			repository.setOldTime(model.getLastActionTime());

			// Reads the record chosen by setOldDate and setOldTime; null means it could not be
			// read and stops the export after the error dialog.
			String encodedMediPlanData = repository.read();

			if (encodedMediPlanData == null) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "eMP", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen "
					+ "Sie es sp\u00e4ter erneut oder starten Sie das eMP neu.");
				return;
			}

			// The stored record is Base64 text; its bytes are decoded as ISO-8859-15 and written
			// back with the same charset below, so the file keeps the stored encoding.
			String mediPlanData = new String(Base64.getDecoder().decode(encodedMediPlanData.getBytes()), Charset.forName("ISO-8859-15"));

			// Create path
			Path path;
			
			try {
				
				// Each export gets a new temporary directory prefixed "ePA_"; the file name
				// combines patient ID, date and the time with colons replaced by dashes.
				path = Files.createTempDirectory("ePA_")
						.resolve("Notfalldatensatz_"
								+ evaClient.getPatientID() + "_"
								+ model.getLastActionDate() + "_"
								+ model.getLastActionTime().replace(":", "-")
								+ ".xml");
				
			} catch(IOException ex) {
				
				TILog.getInstance().writeToLog("SEVERE", "Tempor\u00e4res Verzeichnis konnte nicht angelegt werden", ex.getMessage(), false);
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
						"Notfalldatenmanagement", "Dateifehler: Tempor\u00e4res Verzeichnis konnte nicht angelegt werden",
						"<html>Aufgrund eines Fehlers des Dateisystems konnte kein tempor\u00e4res Vezeichnis<br>"
								+ "f\u00fcr die XML-Datei des Notfalldatensatzes angelegt werden.<br><br>"
								+ "Bitte starten Sie EVA oder Ihren Computer neu.</html>");
				
				return;
			}
			
			// Try-with-resources closes the writer on success and on failure; a write error is
			// logged and shown, and no upload is started.
			try (BufferedWriter bw = Files.newBufferedWriter(path, Charset.forName("ISO-8859-15"))) {
				bw.write(mediPlanData);
			} catch (IOException ex) {
				
				TILog.getInstance().writeToLog("SEVERE", "Notfalldatensatz konnte nicht in Datei geschrieben werden: " + path.toAbsolutePath(), ex.getMessage(), false);
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
						"Notfalldatenmanagement", "Dateifehler: Notfalldensatz-Datei konnte nicht erzeugt werden",
						"<html>Aufgrund eines Fehlers des Dateisystems konnte der Notfalldatensatz<br>"
								+ "nicht in eine Datei geschrieben werden.<br><br>"
								+ "Bitte starten Sie EVA oder Ihren Computer neu.</html>");
				
				return;
			}
			
			// The upload plugin starts only after the XML file has been written, and receives the
			// file path and the document type "eMP".
			evaClient.startPlugin(
					EPA.generateUploadDocumentPluginStartString(path, "eMP", null)
			, false);
			
		}
	}

}
