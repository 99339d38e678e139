/*
 * Shows a table of absence days for one year and reloads it in the background when the view opens
 * or the year chooser reports a change. showAbsenceDaysTable swaps the scroll pane for a busy
 * panel with a cancel button and starts a GetAbsenceDaysWorker. That worker's listener installs
 * the new table when a result arrives and carries over the old table's row-header expansion state.
 * The cancel button and viewPanelClosed cancel the current worker only when it exists and is not
 * done.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;

import de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker.GetAbsenceDaysWorker;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.AbsenceDaysTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.time.Year;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;

public class AbsenceDaysPanel extends JPanel implements ViewPanel
{

  /**
   * Dient zur Darstellung der Daten einer Jahres Tabelle
   */
  private AbsenceDaysTable                    absenceDaysTable;

  /**
   * Panel zur Anzeige des {@link #absenceDaysTable}
   */
  private JideScrollPane                      tableScrollPane;

  /**
   * {@link GetAbsenceDaysWorker} zum Abrufen der Abwesenheitsdaten.
   */
  private GetAbsenceDaysWorker                getAbsenceDaysWorker;

  /**
   * Panel zur Auswahl des Jahres
   */
  private ZeiterfassungDateChooserPanel yearChooserPanel;

  /**
   * Anzeigepanel für das {#busyLabel} welches beim laden gezeigt wird.
   */
  private JPanel                              busyPanel;

  /**
   * {@link JXBusyLabel} welches in {@link #busyPanel} gezeigt wird.
   */
  private JXBusyLabel                         busyLabel;

  /**
   * Button um den {@link #getAbsenceDaysWorker} zu canceln
   */
  private JideButton                          cancelButton;

  /**
   * Initialisiert das Panel
   */
  public AbsenceDaysPanel()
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

    yearChooserPanel = new ZeiterfassungDateChooserPanel(true);
    // The listener takes every property change of the chooser, of any property name, and answers
    // each one with a full reload.
    yearChooserPanel.addPropertyChangeListener((e) ->
    {
      showAbsenceDaysTable();
    });

    tableScrollPane = new JideScrollPane();
    // The chooser's title panel, not the chooser itself, goes to the north, and the empty scroll
    // pane fills the center until the first load delivers a table.
    add(yearChooserPanel.getTitlePanel(), BorderLayout.NORTH);
    add(tableScrollPane, BorderLayout.CENTER);
  }

  /**
   * Erzeugt eine neue Tabelle und setzt diese in {@link #tableScrollPane} ein
   */
  public void showAbsenceDaysTable()
  {
    // The chooser's year is used for every load. The current year is only used if the chooser
    // does not exist yet.
    String year = Year.now().toString();

    if (yearChooserPanel != null) {
      year = String.valueOf(yearChooserPanel.getChoosenYear());
    }

    // The old table is detached during loading, so the busy panel alone occupies the center.
    remove(tableScrollPane);

    add(busyPanel, BorderLayout.CENTER);

    // A fresh worker is made on each call because a SwingWorker executes only once. The field then
    // points to the newest worker, which is the one the cancel button and viewPanelClosed act on.
    getAbsenceDaysWorker = new GetAbsenceDaysWorker(year);
    getAbsenceDaysWorker.addPropertyChangeListener((e) ->
    {
      String propertyName = e.getPropertyName();

      Object newValue = e.getNewValue();

      switch (propertyName) {
      case "PROGRESS":
        busyLabel.setText("Die Abwesenheitsdaten werden geladen...");
        busyPanel.setVisible(true);
        busyLabel.setBusy(true);
        break;
      case "RESULT":
        busyPanel.setVisible(false);
        busyLabel.setBusy(false);

        if (newValue instanceof AbsenceDaysTable) {
          // The expansion state is read from the old table before the field is overwritten, then
          // written into the new one, so row groups the user expanded or collapsed stay that way
          // across reloads.
          Map<String, Boolean> expansionStateMap = null;
          if (absenceDaysTable != null) {
            expansionStateMap = absenceDaysTable.getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel()
                .getExpansionState();
          }

          absenceDaysTable = (AbsenceDaysTable) newValue;

          if (absenceDaysTable != null) {
            tableScrollPane = new JideScrollPane(absenceDaysTable);
            add(tableScrollPane, BorderLayout.CENTER);

            if (expansionStateMap != null) {
              absenceDaysTable.getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel()
                  .setExpansionState(expansionStateMap);
            }

            repaint();
            revalidate();
          }
        }
        break;
      default:
        busyPanel.setVisible(false);
        busyLabel.setBusy(false);
        // Any other property, such as SwingWorker's own state events, hides the busy panel. The
        // previous scroll pane is put back only when the worker was cancelled.
        if (((GetAbsenceDaysWorker) e.getSource()).isCancelled()) {
          add(tableScrollPane, BorderLayout.CENTER);
          revalidate();
          repaint();
        }
        break;
      }
    });

    getAbsenceDaysWorker.execute();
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
      // Cancelling with true interrupts the worker's thread if it is running. A missing or
      // finished worker is left alone.
      if (getAbsenceDaysWorker != null && !getAbsenceDaysWorker.isDone()) {
        getAbsenceDaysWorker.cancel(true);
      }
    });
    cancelButton.setMnemonic(KeyEvent.VK_A);

    busyPanel = new JPanel(new MigLayout("alignx center, aligny center"));
    busyPanel.add(busyLabel, "wrap");
    busyPanel.add(cancelButton, "alignx center");

    // The busy panel is a child from construction on, and showAbsenceDaysTable adds it again for
    // each load.
    add(busyPanel, BorderLayout.CENTER);
  }

  @Override
  public void viewPanelOpened()
  {
    showAbsenceDaysTable();
  }

  @Override
  public void viewPanelClosed()
  {
    // Closing the view stops an unfinished load with the same check the cancel button uses.
    if (getAbsenceDaysWorker != null && !getAbsenceDaysWorker.isDone()) {
      getAbsenceDaysWorker.cancel(true);
    }
  }
}
