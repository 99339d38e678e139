/*
 * Shows the EPA access log as a searchable table. The constructor places a search row above a
 * scrolling AccessProtocolTable and wires the text field to filter the shared table model on every
 * edit. Each time the panel is opened, viewPanelOpened runs LoadAccessProtocolEntriesWorker inside
 * a ProgressDialog. It then either fills the model or sends the sidebar back to the previous
 * panel.
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.gui.component.LeftSidebar;
import de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable.AccessProtocolTable;
import de.dalredor.EVAClient.module.epa2.gui.component.accessProtocolTable.AccessProtocolTableModel;
import de.dalredor.EVAClient.module.epa2.gui.swingworker.management.LoadAccessProtocolEntriesWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.prompt.PromptSupport;

public class AccessProtocolPanel extends JPanel implements ViewPanel {

  private final EVAClientInterface evaClient;
  /**
   * Used only to return to the previous panel when no result or a failed result comes back.
   */
  private final LeftSidebar sidebar;

  private final JLabel lbSearchIcon = new JLabel(Icons.getSmallImageIcon("actions", "document-preview"));
  private final JTextField tfSearch = new JTextField();

  /**
   * The table, the search listener and the loader all work through this one model.
   */
  private final AccessProtocolTableModel tbmAccessProtocol = new AccessProtocolTableModel();
  private final AccessProtocolTable tbAccessProtocol;
  private final JScrollPane scrEPADocumentsTable;

  public AccessProtocolPanel(final EVAClientInterface evaClient, final LeftSidebar sidebar) {
    this.evaClient = evaClient;
    this.sidebar = sidebar;

    tbAccessProtocol = new AccessProtocolTable(evaClient, tbmAccessProtocol);

    scrEPADocumentsTable = new JScrollPane(tbAccessProtocol);

    /*######################################## Layout ########################################*/

    // Sizes and Gaps
    final int smallerGap = (int) (2 * evaClient.getFontSizeFactor());
    // Gaps scale with the font size factor and are truncated to int; with factor 1.5, the values
    // 2, 8 and 22 become 3, 12 and 33 pixels.
    final int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
    final int largeGap = (int) (22 * evaClient.getFontSizeFactor());

    // Layout init
    setLayout(new GridBagLayout());

    // Add search icon and text field
    GridBagConstraints gbc = Misc.createGBC(0, 0, 1, new Insets(largeGap, 0, mediumGap, smallerGap));
    gbc.anchor = GridBagConstraints.CENTER;
    add(lbSearchIcon, gbc);
    // The field sits in column 1 beside the icon in column 0, with the same top and bottom insets
    // so both line up.
    add(tfSearch, Misc.createGBC(1, 0, GridBagConstraints.RELATIVE, new Insets(largeGap, 0, mediumGap, 0)));

    // Add table and scroll pane
    gbc = Misc.createGBC(0, 1, -2);
    // Only the table row takes extra vertical space and fills both directions, so it grows with
    // the panel.
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    add(scrEPADocumentsTable, gbc);

    PromptSupport.setPrompt("Suchbegriff eingeben", tfSearch);
    // All three callbacks refilter with the whole current text, so typing, deleting and pasting
    // each update the table at once.
    tfSearch.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        tbmAccessProtocol.filterByText(tfSearch.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        tbmAccessProtocol.filterByText(tfSearch.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        tbmAccessProtocol.filterByText(tfSearch.getText());
      }
    });
    lbSearchIcon.setToolTipText("<html>Alle Dokumenteninformationen nach dem eingegebenen Begriff durchsuchen<br>(einschlie\u00dflich nicht sichtbarer Dokumenteninformationen)</html>");
    // Icon and field share one tooltip.
    tfSearch.setToolTipText(lbSearchIcon.getToolTipText());
  }

  @Override
  public void viewPanelOpened() {
    // A new worker is made for each opening, since a SwingWorker runs only once; the dialog's
    // return value is treated as the worker's Result below.
    final ProgressDialog progressDialog = new ProgressDialog(evaClient, new LoadAccessProtocolEntriesWorker(evaClient), null, null, false, null, true, "Zugriffsprotokoll laden", "Daten abrufen", "Bitte warten Sie einen Moment.");
    final Object progressDialogResult = progressDialog.showDialog();
    // Without a result object the table is left unchanged and the previous panel is shown again.
    if (progressDialogResult == null) {
      sidebar.switchToLastPanel();
    } else {
      final LoadAccessProtocolEntriesWorker.Result result = (LoadAccessProtocolEntriesWorker.Result) progressDialogResult;
      if (result.getStatus()) {
        // set access protocol data in table
        tbmAccessProtocol.setData(result.getAccessProtocolEntries());
      } else {
        // After the error dialog the sidebar switches back, so the panel is left after a failed
        // load.
        EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Datenbankfehler", "Laden des Zugriffsprotokolls fehlgeschlagen",
                "<html>Die Eintr\u00e4ge des Zugriffsprotokolls konnten nicht von der Datenbank abgerufen werden.<br>" +
                        "Bitte versuchen Sie es sp\u00e4ter erneut.</html>"); // TODO bessere Fehlermeldung
        sidebar.switchToLastPanel();
      }
    }
  }
}
