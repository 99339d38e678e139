/*
 * Shows the current patient's stored medication plan consents in a table and runs six actions on
 * the selected row. The constructor takes the shared repository singleton and builds the layout.
 * init reads overview tokens from the repository, splits each on the literal "$&", and wraps each
 * six-field token in one model object. That object fills all three columns, and the renderer picks
 * which field each column shows. Every action finds its consent by the selected row's last action
 * date and time. Export stays enabled only while the selected row's validity reads "ja".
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
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.MediPlanConsentsHistoryViewer;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.CenterPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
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

public class MediPlanConsentSelectionPanel extends JPanel {
  /**
   * Kept to give the patient ID, dialogs and plugin start to the actions.
   */
  private final EVAClientInterface evaClient;
  private final Sidebar sidebar;
  /**
   * Shared layout cursor: init moves gridy, gridwidth and gridx in place as it adds the heading,
   * then the button panel, then the table.
   */
  private final GridBagConstraints mainGridBagConstraints;
  private JTable mediPlanConsentSelectionTable;
  /**
   * Kept so WriteAction can hand it to the new panel it renders.
   */
  private final JideButton sidebarButton;
  private JideButton showButton;
  private JideButton writeButton;
  private JideButton updateButton;
  private JideButton deleteButton;
  private JideButton exportButton;
  private JideButton showHistoryButton;
  /**
   * Singleton shared with other forms, so any state the actions set on it outlives this panel.
   */
  private final MediPlanConsentRepository repository;

  public MediPlanConsentSelectionPanel(EVAClientInterface evaClient, Sidebar sidebar, JideButton sidebarButton) {
    this.evaClient = evaClient;
    this.sidebar = sidebar;
    this.sidebarButton = sidebarButton;

    this.repository = MediPlanConsentRepository.getInstance();

    setLayout(new GridBagLayout());
    mainGridBagConstraints = new GridBagConstraints();
    mainGridBagConstraints.gridx = 0;
    mainGridBagConstraints.gridy = 0;
    // The heading added first spans both columns, the button panel and the table; init narrows
    // this to 1 right after.
    mainGridBagConstraints.gridwidth = 2;
    mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
    mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

    init();
  }

  private void init() {
    // The sidebar's cancel button is switched to the close action whenever this panel is built.
    sidebar.switchCancelButtonAction(CenterPanel.CLOSE_ACTION);
    // Six rows, one per action button, stacked in the order they are added below.
    JPanel buttonPanel = new JPanel(new GridLayout(6, 1));
    JLabel heading = new JLabel("Einwilligung");
    heading.setFont(FontProvider.getInstance().getFont20());
    add(heading, mainGridBagConstraints);
    mainGridBagConstraints.gridwidth = 1;
    mainGridBagConstraints.gridy++;
    showButton = createButton(new ShowMediPlanConsentAction());
    showButton.setHorizontalAlignment(SwingConstants.LEFT);
    showHistoryButton = createButton(new ShowHistoryAction());
    showHistoryButton.setHorizontalAlignment(SwingConstants.LEFT);
    writeButton = createButton(new WriteAction());
    writeButton.setHorizontalAlignment(SwingConstants.LEFT);
    updateButton = createButton(new UpdateAction());
    updateButton.setHorizontalAlignment(SwingConstants.LEFT);
    deleteButton = createButton(new DeleteAction());
    deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
    exportButton = createButton(new ExportAction());
    exportButton.setHorizontalAlignment(SwingConstants.LEFT);
    buttonPanel.add(showButton);
    buttonPanel.add(updateButton);
    buttonPanel.add(deleteButton);
    buttonPanel.add(writeButton);
    buttonPanel.add(showHistoryButton);
    buttonPanel.add(exportButton);

    mediPlanConsentSelectionTable = new JTable();
    JScrollPane tableScrollPane = new JScrollPane(mediPlanConsentSelectionTable);
    MediPlanConsentSelectionTableModel tableModel = new MediPlanConsentSelectionTableModel();
    // Preferred widths are measured in pixels from sample text in the panel's current font, so the
    // columns scale with the font size.
    int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
    int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" bearbeitet am @@.@@.@@@@ um @@:@@:@@ ");
    int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" Ist Valide ");
    mediPlanConsentSelectionTable.setModel(tableModel);
    mediPlanConsentSelectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mediPlanConsentSelectionTable.setDefaultRenderer(Object.class, new MediPlanConsentSelectionTableCellRenderer());
    mediPlanConsentSelectionTable.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
    mediPlanConsentSelectionTable.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
    mediPlanConsentSelectionTable.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
    // Doubles the default height, for example 16 pixels becomes 32, giving each entry more room.
    mediPlanConsentSelectionTable.setRowHeight(mediPlanConsentSelectionTable.getRowHeight() * 2);
    mediPlanConsentSelectionTable.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
    mediPlanConsentSelectionTable.setSelectionForeground(Color.WHITE);
    // Width is the sum of the first two measured column widths; the height keeps the scroll pane's
    // own preferred height.
    tableScrollPane.setPreferredSize(new Dimension(columnFirstWidth + columnSecondWidth, tableScrollPane.getPreferredSize().height));

    // Each token holds one consent's fields joined by "$&"; an empty array means no consents are
    // stored.
    String[] tokens = repository.getMediPlanConsentOverviewTokens();

    // Must run after all six buttons are created, because it dereferences each button field. With
    // no tokens every action is disabled, since each one needs a selected row.
    toggleButtons(true);
    if (tokens.length == 0) {
      toggleButtons(false);
    }

    for (String token : tokens) {
      String[] entry = token.split("\\$\\&");
      // A token that does not split into exactly six fields is skipped, because the model reads
      // indexes up to 5.
      if (entry.length == 6) {
        MediPlanConsentSelectionModel model = new MediPlanConsentSelectionModel(entry);
        // The same model fills every column so the renderer can reach all fields from any cell.
        tableModel.addRow(new Object[]{model, model, model});
      }
    }

    // export is only possible for valid consents
    mediPlanConsentSelectionTable.getSelectionModel().addListSelectionListener(e -> {
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      // The index is -1 when the selection is cleared, for example after the selected row is
      // deleted, and the listener then leaves the button as it was.
      if (selectedRow < 0) {
        return;
      }
      // Maps the view index to the model index so lookups stay correct if the view is sorted or
      // filtered; the same mapping is used in every action.
      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) mediPlanConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
      if (model.getValidity().equals("ja")) {
        exportButton.setEnabled(true);
      } else {
        exportButton.setEnabled(false);
      }
    });

    if (mediPlanConsentSelectionTable.getRowCount() > 0) {
      // The first row is selected after the listener above is attached, so this selection fires
      // it. The export button then follows the validity of the first row.
      mediPlanConsentSelectionTable.setRowSelectionInterval(0, 0);
    }

    add(buttonPanel, mainGridBagConstraints);
    mainGridBagConstraints.gridx++;
    add(tableScrollPane, mainGridBagConstraints);

    // Deferred to the event queue so the focus request runs after the current event, once the
    // panel has been added by its caller.
    SwingUtilities.invokeLater(() -> mediPlanConsentSelectionTable.requestFocusInWindow());
  }

  /**
   * Gives every action button the same toolbox look; setOpaque makes its background paint.
   */
  private JideButton createButton(AbstractAction action) {
    JideButton result = new JideButton(action);

    result.setButtonStyle(ButtonStyle.TOOLBOX_STYLE);
    result.setOpaque(true);

    return result;
  }

  /**
   * Enables or disables all six buttons together; used for the empty table at start and after the
   * last row is deleted.
   */
  private void toggleButtons(boolean enable) {
    showButton.setEnabled(enable);
    writeButton.setEnabled(enable);
    updateButton.setEnabled(enable);
    deleteButton.setEnabled(enable);
    exportButton.setEnabled(enable);
    showHistoryButton.setEnabled(enable);
  }

  /**
   * Column headers come from this model, and returning false from isCellEditable makes every cell
   * read-only, so a double click never opens an editor over the model objects.
   */
  private class MediPlanConsentSelectionTableModel extends DefaultTableModel {
    public MediPlanConsentSelectionTableModel() {
      super(new Object[][]{}, new String[]{"Erstellt / Eingelesen", "Letzte Aktion", "Ist valide"});
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }
  }

  /**
   * Builds a fresh label for each cell, with stripes on alternate rows and the table's selection
   * colours on the selected row.
   */
  private class MediPlanConsentSelectionTableCellRenderer extends DefaultTableCellRenderer {
    private final Color stripedColor = new Color(242, 242, 242);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Any cell value that is not a consent model renders as an empty label.
      if (value == null || !(value instanceof MediPlanConsentSelectionModel)) {
        return new JLabel();
      }

      MediPlanConsentSelectionModel mediPlanConsentSelectionValue = (MediPlanConsentSelectionModel) value;
      JLabel label = new JLabel();

      // Chooses the field by model column so the text stays right if the user drags columns into
      // another order.
      switch (table.convertColumnIndexToModel(column)) {
        case 0:
          label.setText("  " + mediPlanConsentSelectionValue.getCreatedAtString());
          break;
        case 1:
          label.setText("  " + mediPlanConsentSelectionValue.getLastActionString());
          break;
        case 2:
          label.setText("  " + mediPlanConsentSelectionValue.getValidity());
          break;
      }

      label.setOpaque(true);
      // Even rows are white and odd rows light grey: row 0 white, row 1 grey, row 2 white.
      label.setBackground(row % 2 == 0 ? Color.WHITE : stripedColor);

      // Selection overrides the stripe, matching the colours set on the table in init.
      if (isSelected) {
        label.setBackground(ColorProvider.GREEN_TITLE_COLOR);
        label.setForeground(Color.WHITE);
      }

      return label;
    }
  }

  /**
   * Opens the selected consent as HTML built from its stored data with the consent stylesheet.
   */
  private class ShowMediPlanConsentAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-preview");

    public ShowMediPlanConsentAction() {
      putValue(Action.NAME, "Anzeigen (M)");
      setEnabled(true);
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
      putValue(Action.SHORT_DESCRIPTION, "Einwilligung anzeigen");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      if (selectedRow < 0) {
        return;
      }
      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) mediPlanConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
      String date = model.getLastActionDate();
      String time = model.getLastActionTime();
      // Colons are replaced because Windows file names may not contain them: a time of 10:15:30
      // becomes 10-15-30 in the file name.
      String timeDash = time.replaceAll(":", "-");
      String htmlFileName = evaClient.getPatientID() + "_" + date + "_" + timeDash;
      String encodedXml = repository.read(date, time);
      // Returns null on success and an error text otherwise; the text is shown in the dialog
      // below.
      String errorMessage = HTMLService.openHtmlFile(evaClient, encodedXml, htmlFileName, "stylesheet_emp_einwilligung", "eMP");
      if (errorMessage == null) {    // on success return
        return;
      }
      // show the error message
      EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "eMP", "Fehler", errorMessage);
    }
  }

  /**
   * Loads the selected consent's stored data and opens it in the data form for editing.
   */
  private class UpdateAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

    public UpdateAction() {
      putValue(Action.NAME, "Editieren");
      setEnabled(true);
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
      putValue(Action.SHORT_DESCRIPTION, "Einwilligung editieren");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      if (selectedRow < 0) {
        return;
      }
      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) mediPlanConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);

      // These three calls act on the shared repository singleton before the form opens, so the
      // values are already in place when the form uses the repository.
      repository.setOldDate(model.getLastActionDate());
      repository.setOldTime(model.getLastActionTime());
      repository.setCreate(false);

      String encodedXmlString = repository.read(model.getLastActionDate(), model.getLastActionTime());

      // An empty read result is treated as failure: after the error dialog the selection panel is
      // shown again instead of the form.
      if (encodedXmlString.isEmpty()) {
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "eMP", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder starten Sie das eMP neu.");
        sidebar.showMediPlanConsentSelection();
        return;
      }

      String xmlString = XMLService.decodeXml(encodedXmlString);
      sidebar.showMediPlanConsentData(xmlString);
    }
  }

  /**
   * Writes the selected consent to the health card after a confirmation dialog.
   */
  private class WriteAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-export");

    public WriteAction() {
      putValue(Action.NAME, "Auf eGK schreiben (W)");
      setEnabled(true);
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
      putValue(Action.SHORT_DESCRIPTION, "Daten der Einwilligung auf eGK schreiben");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      if (selectedRow < 0) {
        return;
      }
      String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "Einwilligung auf die eGK schreiben", "Möchten Sie die Einwilligung wirklich auf die eGK schreiben?", "1", false, null);
      // Continues only when the dialog returns "2"; any other answer leaves everything unchanged.
      if (!answer.equals("2")) {
        return;
      }

      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      MediPlanConsentSelectionTableModel tableModel = (MediPlanConsentSelectionTableModel) mediPlanConsentSelectionTable.getModel();
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) tableModel.getValueAt(selectedRowModel, 0);

      CardCommunicator cardCommunicator = CardCommunicator.getInstance();
      // The sidebar is registered on the shared communicator before the write so the communicator
      // has it during the write.
      cardCommunicator.registerSidebar(sidebar);
      cardCommunicator.writeMediPlanConsentData(model.getLastActionDate(), model.getLastActionTime());

      // show consent selection panel again
      sidebar.getMainPanel().delegateRenderPanel(new MediPlanConsentSelectionPanel(evaClient, sidebar, sidebarButton), sidebarButton);
    }
  }

  /**
   * Deletes the selected consent from the repository and from the table after confirmation.
   */
  private class DeleteAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

    public DeleteAction() {
      putValue(Action.NAME, "Löschen");
      setEnabled(true);
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
      putValue(Action.SHORT_DESCRIPTION, "Einwilligung löschen");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      if (selectedRow < 0) {
        return;
      }
      // The model index is taken before the modal dialog, and the same index is used for both the
      // repository delete and the table removal.
      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eMP", "Einwilligung löschen", "Möchten Sie die Einwilligung wirklich löschen?", "1", false, null);
      if (!answer.equals("2")) {
        return;
      }
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) mediPlanConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
      repository.delete(model.getLastActionDate(), model.getLastActionTime());
      ((MediPlanConsentSelectionTableModel) mediPlanConsentSelectionTable.getModel()).removeRow(selectedRowModel);

      // Once the last row is gone no row can be selected, so every action is disabled as at start.
      if (mediPlanConsentSelectionTable.getRowCount() == 0) {
        toggleButtons(false);
      }
    }
  }

  /**
   * Opens a dialog listing the history lines the repository returns for the selected consent.
   */
  private class ShowHistoryAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("medical", "Case history");

    public ShowHistoryAction() {
      putValue(Action.NAME, "Historie");
      setEnabled(true);
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
      putValue(Action.SHORT_DESCRIPTION, "Historie der persönlichen Erklärung anzeigen");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      if (selectedRow < 0) {
        return;
      }
      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) mediPlanConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);

      ArrayList<String> history = repository.getHistory(model.getLastActionDate(), model.getLastActionTime());
      MediPlanConsentsHistoryViewer historyDialog = new MediPlanConsentsHistoryViewer(evaClient);
      historyDialog.setTextToContent(history);
      historyDialog.setVisible(true);
    }
  }

  /**
   * Writes the selected consent's decoded XML to a temporary file and starts the upload plugin
   * with that file.
   */
  private class ExportAction extends AbstractAction {
    private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-open-remote");

    public ExportAction() {
      putValue(Action.NAME, "Zu ePA exportieren");
      setEnabled(true);
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
      putValue(Action.SHORT_DESCRIPTION, "Zu ePA exportieren");
      putValue(Action.SMALL_ICON, icon);
      putValue(Action.LARGE_ICON_KEY, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The license check comes first, so without the license nothing is read or written.
      if (!Lizenzverwaltung.isLicenseActive(evaClient, Lizenzverwaltung.License.EPA)) {
        return;
      }
      int selectedRow = mediPlanConsentSelectionTable.getSelectedRow();
      if (selectedRow < 0) {
        return;
      }
      int selectedRowModel = mediPlanConsentSelectionTable.convertRowIndexToModel(selectedRow);
      MediPlanConsentSelectionModel model = (MediPlanConsentSelectionModel) mediPlanConsentSelectionTable.getModel().getValueAt(selectedRowModel, 0);
      repository.setOldDate(model.getLastActionDate());
      String encodedMediPlanConsentData = repository.read(model.getLastActionDate(), model.getLastActionTime());
      if (encodedMediPlanConsentData.isEmpty()) {
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "eMP", "Fehler", "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut oder starten Sie das eMP neu.");
        return;
      }
      // The stored value is Base64 text; its decoded bytes are read as ISO-8859-15, and the file
      // below is written in the same charset so the bytes come out unchanged.
      String mediPlanConsentData = new String(Base64.getDecoder().decode(encodedMediPlanConsentData.getBytes()), Charset.forName("ISO-8859-15"));
      Path path;

      try {
        // Each export gets a new temporary directory prefixed "ePA_". For patient 123 and time
        // 10:15:30 the file name is DPE123_, then the date, then _10-15-30.xml.
        path = Files.createTempDirectory("ePA_").resolve("DPE" + evaClient.getPatientID() + "_" + model.getLastActionDate() + "_" + model.getLastActionTime().replace(":", "-") + ".xml");
      } catch (IOException ex) {
        // A failure here is logged and shown, and the action stops before any file is written.
        TILog.getInstance().writeToLog("SEVERE", "Temporäres Verzeichnis konnte nicht angelegt werden", ex.getMessage(), false);
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "eMP", "Dateifehler: Temporäres Verzeichnis konnte nicht angelegt werden", "<html>Aufgrund eines Fehlers des Dateisystems konnte kein temporäres Vezeichnis<br>für die XML-Datei die persönliche Erklärungen angelegt werden.<br><br>Bitte starten Sie EVA oder Ihren Computer neu.</html>");
        return;
      }
      // try-with-resources closes the writer even when write throws, so the file handle is
      // released before the plugin starts.
      try (BufferedWriter bw = Files.newBufferedWriter(path, Charset.forName("ISO-8859-15"))) {
        bw.write(mediPlanConsentData);
      } catch (IOException ex) {
        TILog.getInstance().writeToLog("SEVERE", "Einwilligung konnte nicht in Datei geschrieben werden: " + path.toAbsolutePath(), ex.getMessage(), false);
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "eMP", "Dateifehler: Persönliche-Erklärung-Datei konnte nicht erzeugt werden", "<html>Aufgrund eines Fehlers des Dateisystems konnten die Einwilligung<br>nicht in eine Datei geschrieben werden.<br><br>Bitte starten Sie EVA oder Ihren Computer neu.</html>");
        return;
      }
      // Runs only after both file steps have succeeded; the plugin gets the path of the file
      // written above.
      evaClient.startPlugin(EPA.generateUploadDocumentPluginStartString(path, "eMP", null), false);
    }
  }

  /**
   * Gives named access to the six fields of one split overview token.
   */
  private class MediPlanConsentSelectionModel {
    private final String[] token;

    public MediPlanConsentSelectionModel(String[] token) {
      this.token = token;
    }

    public String getCreatedAtString() {
      // Shown unchanged in the first column.
      return token[4];
    }

    public String getLastActionDate() {
      // Key used, with the time at index 1, by every repository call in this panel.
      return token[0];
    }

    public String getLastActionTime() {
      return token[1];
    }

    public String getLastActionString() {
      // Joins the action text at index 3, the date converted from ISO 8601 to the date chooser
      // format, and the time, giving "<action> am <date> um <time>".
      return token[3] + " am " + DateUtility.getInstance().convertISO8601FormatToDateChooserFormat(token[0]) + " um " + token[1];
    }

    public String getValidity() {
      String validityString;
      // "0" maps to "nein", "1" to "ja", and any other value to "unbekannt"; only "ja" enables
      // export in the selection listener.
      switch(token[5]) {
        case "0":
          validityString = "nein";
          break;
        case "1":
          validityString = "ja";
          break;
        default:
          validityString = "unbekannt";
      }
      return validityString;
    }
  }
}
