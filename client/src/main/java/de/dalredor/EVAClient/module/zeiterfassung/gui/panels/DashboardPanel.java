/*
 * Shows the time-tracking entries in a table under a control bar with buttons to enter a new time
 * and to export, and loads the table in the background through a GetTimesDataWorker.
 * showTimesTable replaces the scroll pane with a busy panel and disables both buttons while the
 * worker reports progress. On a result it installs the new table, keeps the row-header expansion
 * state and re-enables the buttons. Opening the view starts a load, a newly entered time starts
 * another, and closing the view or the cancel button stops an unfinished one. Outside admin mode
 * the table scrolls to the bottom after loading, and new times are entered with
 * Zeiterfassung.dkZerf.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.EditTimeDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.dialog.ExportTimesDialog;
import de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker.GetTimesDataWorker;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimesTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.time.LocalTime;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;

public class DashboardPanel extends JPanel implements ViewPanel
{
  /**
   * Dient zur Darstellung der Daten der Zeiterfassungen
   */
  private TimesTable timesTable;

  /**
   * Panel zur Anzeige des {@link #timesTable}
   */
  private JideScrollPane                      tableScrollPane;

  /**
   * Anzeigepanel für das {#busyLabel} welches beim laden gezeigt wird.
   */
  private JPanel                              busyPanel;

  /**
   * {@link JXBusyLabel} welches in {@link #busyPanel} gezeigt wird.
   */
  private JXBusyLabel                         busyLabel;

  /**
   * Button um den {@link #getTimesDataWorker} zu canceln
   */
  private JideButton                          cancelButton;

  /**
   * {@link GetTimesDataWorker} zum Abrufen der Zeiterfassungsdaten.
   */
  private GetTimesDataWorker                  getTimesDataWorker;

  /**
   * {@link ButtonPanel} der Controlbar. Beinhaltet alle Funktionsbuttons davon.
   */
  private ButtonPanel                         controlBar;

  /**
   * {@link JideButton} zum öffnen eines {@link EditTimeDialog} um eine neue Zeit
   * einzugeben, eintragen
   */
  private JideButton                          enterTimeButton;

  /**
   * {@link JideButton} zum exportieren der Zeiten
   */
  private JideButton                          exportButton;

  /**
   * {@link JideButton} um alle Filter der Tabelle zu entfernen
   */
  private JideButton                          removeFilterButton;

  /**
   * Initialisiert das {@link DashboardPanel}
   */
  public DashboardPanel()
  {
    initComponents();
  }

  /**
   * Initialisiert das Panel
   */
  private void initComponents()
  {
    setLayout(new JideBorderLayout());

    initBusyPanel();

    controlBar = new ButtonPanel(SwingConstants.LEFT);
    controlBar.setBackground(Color.WHITE);
    // The bar height scales with Zeiterfassung.skalierung; for example, a factor of 1.5 gives 30 *
    // 1.5 = 45 pixels.
    controlBar.setPreferredSize(new Dimension(getWidth(), (int)(Zeiterfassung.skalierung * 30.0F)));

    enterTimeButton = createControlBarButton("Zeit eintragen", Icons.getImageIcon("16", "actions", "document-edit"),
        KeyEvent.VK_Z);
    enterTimeButton.addActionListener((e) -> 
    {
    	// Admins pass an empty dk string, and all other users pass Zeiterfassung.dkZerf.
    	String  dk = "";
    	if(!Zeiterfassung.isAdmin) {
    		dk = Zeiterfassung.dkZerf;
    	}
    	
    	// The dialog gets the whole day, from 00:00 up to LocalTime.MAX, as its allowed range.
    	LocalTime minTime = LocalTime.MIN;
    	LocalTime maxTime = LocalTime.MAX;
    	
    	LocalTime newTime = new EditTimeDialog(Zeiterfassung.evaClient, timesTable).showDialog(null, null, minTime, maxTime, dk, "");
    
    	// The table is reloaded only when the dialog returns a non-null time; a null return leaves
    	// the current table as it is.
    	if(newTime != null) {
    		showTimesTable();
    	}
    });
    exportButton = createControlBarButton("Zeiten exportieren", Icons.getImageIcon("16", "actions", "document-export"),
        KeyEvent.VK_E);
    // Both dialogs receive the current timesTable, which is still null until the first load has
    // delivered a result.
    exportButton.addActionListener((e) -> new ExportTimesDialog(Zeiterfassung.evaClient, timesTable).showDialog());

    controlBar.addButton(enterTimeButton);
    controlBar.addButton(exportButton);

    removeFilterButton = createControlBarButton("Alle Filter entfernen", Constants.FILTER_ICON, KeyEvent.VK_F);

    tableScrollPane = new JideScrollPane();
    add(controlBar, BorderLayout.NORTH);
    // The empty scroll pane fills the center until the first load swaps in a table.
    add(tableScrollPane, BorderLayout.CENTER);
  }

  /**
   * Initialisiert das {#busyPanel} und {@link #cancelButton}
   */
  private void initBusyPanel()
  {
    busyLabel = new JXBusyLabel();
    busyLabel.setName("busyLabel");
    busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
    busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
    busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
    busyLabel.setFont(Constants.FONT_20);

    cancelButton = new JideButton("Abbrechen", Constants.CANCEL_ICON);
    cancelButton.addActionListener((e) ->
    {
      if (getTimesDataWorker != null && !getTimesDataWorker.isDone()) {
        getTimesDataWorker.cancel(true);
      }
    });
    cancelButton.setMnemonic(KeyEvent.VK_A);

    busyPanel = new JPanel(new MigLayout("alignx center, aligny center"));
    busyPanel.add(busyLabel, "wrap");
    busyPanel.add(cancelButton, "alignx center");

    // Adding the busy panel here gives the panel a center child from construction on;
    // showTimesTable adds it again for each load.
    add(busyPanel, BorderLayout.CENTER);
  }

  /**
   * Erzeugt eine neue Tabelle und setzt diese in {@link #tableScrollPane} ein
   */
  public void showTimesTable()
  {
    // The old scroll pane is taken out so the busy panel takes the center while data loads.
    remove(tableScrollPane);
    add(busyPanel, BorderLayout.CENTER);

    // A new worker is created on each call because a SwingWorker executes only once. Cancelling
    // and viewPanelClosed act on this latest worker.
    getTimesDataWorker = new GetTimesDataWorker();
    getTimesDataWorker.addPropertyChangeListener((e) ->
    {
      String propertyName = e.getPropertyName();

      Object newValue = e.getNewValue();

      switch (propertyName) {
      case "PROGRESS":
        busyLabel.setText("Die Zeiterfassungsdaten werden geladen...");
        busyPanel.setVisible(true);
        busyLabel.setBusy(true);
        // Entering and exporting are blocked during a load, since both dialogs are handed
        // timesTable, which is about to be replaced.
        enterTimeButton.setEnabled(false);
        exportButton.setEnabled(false);
        break;
      case "RESULT":
        busyPanel.setVisible(false);
        busyLabel.setBusy(false);

        if (newValue instanceof TimesTable) {
          // The expansion state is read before timesTable is overwritten and applied to the new
          // table, so expanded or collapsed row groups stay as they were across reloads.
          Map<String, Boolean> expansionStateMap = null;
          if (timesTable != null) {
            expansionStateMap = timesTable.getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel()
                .getExpansionState();
          }

          timesTable = (TimesTable) newValue;

          if (timesTable != null) {
            tableScrollPane = new JideScrollPane(timesTable);
            add(tableScrollPane, BorderLayout.CENTER);

            if (expansionStateMap != null) {
              timesTable.getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel()
                  .setExpansionState(expansionStateMap);
            }
            revalidate();
            repaint();
            
            // invokeLater defers the scroll until after the revalidation has laid out the new
            // table, so the scrollbar maximum reflects the new content height.
            if(!Zeiterfassung.isAdmin) {
	        	  // Autoscroll nach unten wenn kein Adminmodus
	        	    SwingUtilities.invokeLater(() -> {
	        	        JScrollBar vertical = tableScrollPane.getVerticalScrollBar();
	        	        vertical.setValue(vertical.getMaximum());
	        	    });
          }
          }
        }

        // The buttons are re-enabled on every result, even one that is not a TimesTable.
        enterTimeButton.setEnabled(true);
        exportButton.setEnabled(true);

        break;
      default:
        // Other properties, such as SwingWorker's state events, also restore the buttons. The old
        // scroll pane is re-added only after a cancel.
        busyPanel.setVisible(false);
        busyLabel.setBusy(false);
        enterTimeButton.setEnabled(true);
        exportButton.setEnabled(true);
        if (((GetTimesDataWorker) e.getSource()).isCancelled()) {
          add(tableScrollPane, BorderLayout.CENTER);
          revalidate();
          repaint();
        }
        break;
      }
    });

    getTimesDataWorker.execute();
  }

  /**
   * Erzeugt einen {@link JideButton} mit untergeben Eigenschaften
   * 
   * @param name
   *          Der Name des Buttons
   * @param icon
   *          Das Icon des Buttons
   * @param mNemonic
   *          Das Mnemonic des Buttons
   * @return {@link JideButton} Der erzeugte Button
   */
  private JideButton createControlBarButton(final String name, final Icon icon, final int mNemonic)
  {
    JideButton button = new JideButton(name, icon);
    button.setMnemonic(mNemonic);

    return button;
  }

  @Override
  public void viewPanelOpened()
  {
    showTimesTable();

  }

  @Override
  public void viewPanelClosed()
  {
    // Leaving the view cancels an unfinished load with interruption, using the same check as the
    // cancel button.
    if (getTimesDataWorker != null && !getTimesDataWorker.isDone()) {
      getTimesDataWorker.cancel(true);
    }
  }

}
