/*
 * Builds the vacation screen: a toolbar, a colour legend, and a centre area that shows either a
 * month table of absences per person or a yearly calendar for one person. On construction,
 * initComponents reads the holiday list into a shared map and wires the buttons.
 * refreshCalendarTable starts a GetAbsenceDataWorker and shows the busy panel while it runs. The
 * worker's RESULT event calls createTable, which splits the data into a scrolling day table and a
 * fixed first-column table; the two share one model, one selection and one sorter. switchYearView
 * toggles the yearView flag, which decides where the toolbar buttons send their requests.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.swingworker.GetAbsenceDataWorker;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.CalendarTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.Constants;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.RowSorter.SortKey;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * This class contains all UI Components of the Urlaub panel.
 *
 */
public class VacationPanel extends JPanel implements ViewPanel
{

    private ButtonPanel controlBar;

    /**
     * The vacation and absence buttons act on calendarViewer while the year view is shown, and on
     * calendarTable otherwise.
     */
    private JideButton vacationButton;
    private JideButton absenceButton;
    private JideButton illnesButton;
    private JideButton yearViewButton;

    /**
     * Scrolling day columns of the month view. It is rebuilt on every load and stays null until
     * the first RESULT arrives.
     */
    private CalendarTable calendarTable;
    /**
     * Row-header table holding only column 0. It is also the source of the sort keys and group
     * flag that refreshCalendarTable carries into the next rebuild.
     */
    private CalendarTable dkTable;
    private JScrollPane tablePane;
    private JPanel topPanel;
    private JPanel legendPanel;

    // Datum Chooser Panel
    private ZeiterfassungDateChooserPanel dateChooserPanel;
    private JPanel busyPanel;

    // Titel der Jahresansicht
    private JLabel yearViewDKLabel;

    // SwingWorker
    private JXBusyLabel busyLabel;
    private JideButton cancelButton;
    private GetAbsenceDataWorker getAbsenceDataWorker;

    /**
     * Last row data delivered by the worker. If a RESULT value is not an Object[][], the previous
     * data is kept and reused.
     */
    private Object[][] absenceData;

    /**
     * Sort keys taken from dkTable before a reload. They are reapplied in createTable so that a
     * month change keeps the user's sorting.
     */
    private List<? extends SortKey> sortKeys;

    /**
     * When true, createTable gives column 0 a comparator on the user group rather than the natural
     * order.
     */
    private boolean sortedByGroup;

    // Jahresansicht
    private boolean yearView;
    /**
     * Created anew on each switch into the year view and removed when switching back.
     */
    private ZeiterfassungCalendarViewer calendarViewer;

    /**
     * Constructor
     */
    public VacationPanel()
    {
        // The layout must be set before initComponents, because that method adds children with
        // BorderLayout constraints.
        setLayout(new JideBorderLayout());
        initComponents();
    }

    /**
     * Initializes all UI components.
     */
    private void initComponents()
    {
        // The busy panel must exist before any load starts, since refreshCalendarTable adds it and
        // the worker listener shows it.
        initBusyPanel();

        // Feiertage einlesen, nur 1 mal!
        String holidayString = DBHandler.executeCommandInCurrentUCI("W $$getAllHolidays^Zeiterfassung()");

        // Each line of the reply holds one holiday, with a date and a name separated by "$&". For
        // example, "A$&B" stores key A with value B.
        for (String date : holidayString.split("\n"))
        {
            // split takes a regex, so the dollar sign and ampersand are escaped to match the
            // literal two-character separator.
            String[] dateNameSplit = date.split("\\$\\&");

            // Lines without a separator, such as an empty trailing line, are skipped. Any parts
            // after the second are ignored.
            if (dateNameSplit.length > 1)
            {
                String dateString = dateNameSplit[0];
                String holidayName = dateNameSplit[1];
                Zeiterfassung.getFeiertageMap().put(dateString, holidayName);
            }
        }

        // ----------------- Obere Menueleiste ------------------------------------------------------------------------
        topPanel = new JPanel(new JideBorderLayout());
        // This empty scroll pane only holds the centre slot until createTable replaces it with the
        // real tables.
        tablePane = new JScrollPane();
        add(tablePane, BorderLayout.CENTER);

        // DatumChooserPanel initialisieren
        dateChooserPanel = new ZeiterfassungDateChooserPanel(false);
        // Any property change from the date chooser reloads the month table, but not while the
        // year overview is showing.
        dateChooserPanel.addPropertyChangeListener(e -> {
            if (!yearView)
            {
                refreshCalendarTable();
            }
        });

        controlBar = new ButtonPanel(SwingConstants.LEFT);
        controlBar.setBackground(Color.WHITE);
        // The bar's height scales with the UI factor, so a factor of 1.5 gives 45 pixels.
        // getWidth() is still 0 during construction.
        controlBar.setPreferredSize(new Dimension(getWidth(), (int) (30 * Zeiterfassung.skalierung)));

        vacationButton = new JideButton("Urlaub beantragen", Icons.getImageIcon("16", "actions", "view-calendar-workweek"));
        // If the year view is shown but its viewer is missing, nothing happens: the else branch
        // runs only when yearView is false.
        vacationButton.addActionListener(e -> {

            if (yearView && calendarViewer != null)
            {
                calendarViewer.requestVacation();
            }
            else if (calendarTable != null)
            {
                calendarTable.requestVacation();
            }
        });

        absenceButton = new JideButton("Abwesenheit beantragen", Icons.getImageIcon("16", "actions", "user-group-delete"));
        absenceButton.addActionListener(e -> {

            if (yearView && calendarViewer != null)
            {
                calendarViewer.requestAbsence();
            }
            else if (calendarTable != null)
            {
                calendarTable.requestAbsence();
            }
        });

        yearViewButton = new JideButton("Jahresübersicht " + Zeiterfassung.dkZerf, Icons.getImageIcon("16", "actions", "view-calendar"));
        yearViewButton.addActionListener(e -> {

            String dk = Zeiterfassung.dkZerf;
            // The year passed to the yearly calendar comes from the date chooser. The person's
            // code is always the current user's dkZerf here.
            switchYearView(dk, Integer.parseInt(dateChooserPanel.getYear()));

        });

        controlBar.addButton(vacationButton);
        controlBar.addButton(absenceButton);

        // Optionen nur für Administratoren
        if (Zeiterfassung.isAdmin)
        {
            // Administrators see "eintragen" labels and get an extra illness button. The action
            // listeners are the same as for other users.
            vacationButton.setText("Urlaub eintragen");
            absenceButton.setText("Abwesenheit eintragen");
            illnesButton = new JideButton("Krankheit eintragen", Icons.getImageIcon("16", "medical", "Inpatient male"));

            // The illness action only ever goes to the month table, even while the year overview
            // is visible.
            illnesButton.addActionListener(e -> {
                if (calendarTable != null)
                {
                    calendarTable.enterIllness();
                }
            });

            controlBar.addButton(illnesButton);
        }

        controlBar.addButton(yearViewButton);

        // ------------------------------------------------------------------------------------------------------------

        // ----------------- Legende ----------------------------------------------------------------------------------
        JLabel weekdayAbsenceLabel = new JLabel("Außerhalb der Kernarbeitszeit",
                Icons.getColorImageIcon(16, Constants.WEEKDAY_ABSENCE_COLOR.hashCode()), SwingConstants.LEFT);
        // Each swatch icon gets the colour's hashCode, which for java.awt.Color is its packed ARGB
        // value.
        JLabel vacationRequestColorLabel = new JLabel("Urlaubsantrag",
                Icons.getColorImageIcon(16, Constants.VACATION_REQUEST_COLOR.hashCode()), SwingConstants.LEFT);
        JLabel vacationColorLabel = new JLabel("Urlaub", Icons.getColorImageIcon(16, Constants.VACATION_COLOR.hashCode()),
                SwingConstants.LEFT);
        JLabel absenceRequestColorLabel = new JLabel("Abwesenheitsantrag",
                Icons.getColorImageIcon(16, Constants.ABSENCE_REQUEST_COLOR.hashCode()), SwingConstants.LEFT);
        JLabel absenceColorLabel = new JLabel("Abwesenheit",
                Icons.getColorImageIcon(16, Constants.ABSENCE_COLOR.hashCode()), SwingConstants.LEFT);
        JLabel illnessColorLabel = new JLabel("Krankheit",
                Icons.getColorImageIcon(16, Constants.ILLNESS_COLOR.hashCode()), SwingConstants.LEFT);
        JLabel saturdayColorLabel = new JLabel("Samstag",
                Icons.getColorImageIcon(16, Constants.SATURDAY_COLOR.hashCode()), SwingConstants.LEFT);
        JLabel sundayColorLabel = new JLabel("Sonntag", Icons.getColorImageIcon(16, Constants.SUNDAY_COLOR.hashCode()),
                SwingConstants.LEFT);
        JLabel holidayColorLabel = new JLabel("Feiertag",
                Icons.getColorImageIcon(16, Constants.HOLIDAY_COLOR.hashCode()), SwingConstants.LEFT);
        JLabel todayColorLabel = new JLabel("Heute");
        // The "today" entry has no swatch. It uses a 2-pixel line border with a 3-pixel inner
        // margin, matching how today is marked in the calendars.
        todayColorLabel.setBorder(BorderFactory.createLineBorder(Constants.TODAY_COLOR, 2));
        Border border = todayColorLabel.getBorder();
        Border margin = new EmptyBorder(3, 3, 3, 3);
        todayColorLabel.setBorder(new CompoundBorder(border, margin));

        // The legend is placed at the bottom, with a 50-pixel horizontal gap between entries.
        legendPanel = new JPanel(new MigLayout("gapx 50px"));
        legendPanel.add(todayColorLabel);
        legendPanel.add(weekdayAbsenceLabel);
        legendPanel.add(vacationRequestColorLabel);
        legendPanel.add(vacationColorLabel);
        legendPanel.add(absenceRequestColorLabel);
        legendPanel.add(absenceColorLabel);
        legendPanel.add(illnessColorLabel);
        legendPanel.add(saturdayColorLabel);
        legendPanel.add(sundayColorLabel);
        legendPanel.add(holidayColorLabel);

        // ------------------------------------------------------------------------------------------------------------

        // ----------------- Jahr Titel -------------------------------------------------------------------------------
        yearViewDKLabel = new JLabel();
        yearViewDKLabel.setBackground(Constants.GREEN_TITLE_COLOR);
        yearViewDKLabel.setForeground(Color.WHITE);
        yearViewDKLabel.setFont(yearViewDKLabel.getFont().deriveFont(Font.BOLD));
        yearViewDKLabel.setHorizontalAlignment(JLabel.CENTER);
        yearViewDKLabel.setOpaque(true);
        // ------------------------------------------------------------------------------------------------------------

        if (yearView)
        {
            // yearView is still false during construction, so this branch does not run from the
            // constructor; switchYearView does the same work at runtime.
            yearViewButton.setText("Monatsansicht");
            topPanel.remove(dateChooserPanel.getTitlePanel());
            yearViewDKLabel.setText("Jahresübersicht " + "MW");
            topPanel.add(yearViewDKLabel, BorderLayout.NORTH);

            remove(tablePane);
        }
        else
        {
            // This is the month layout: the date chooser title goes on top of the toolbar. remove
            // is harmless when the component is absent.
            yearViewButton.setText("Jahresübersicht " + Zeiterfassung.dkZerf);

            if (calendarViewer != null)
            {
                remove(calendarViewer);
            }

            topPanel.remove(yearViewDKLabel);
            topPanel.add(dateChooserPanel.getTitlePanel(), BorderLayout.NORTH);
        }

        topPanel.add(controlBar, BorderLayout.SOUTH);

        // Menueleiste und Legende
        add(topPanel, BorderLayout.NORTH);
        add(legendPanel, BorderLayout.SOUTH);

    }

    /**
     * Loads the absence data in the background and rebuilds the {@link CalendarTable} afterwards.
     */
    public void refreshCalendarTable()
    {

        // Sort keys and group sorting carry over from the last built table, the year comes from
        // the date chooser. The first load uses the current year and no keys.
        sortKeys = new ArrayList<>();
        String year = Year.now().toString();

        // dkTable is set only after a first successful load, so it tells whether sort state and
        // chooser year can be taken over.
        if (dkTable != null)
        {
            sortKeys = dkTable.getRowSorter().getSortKeys();
            sortedByGroup = dkTable.isSortedByGroup();
            year = dateChooserPanel.getChoosenYear();
        }

        // The current table is taken out while loading; a cancelled load puts it back in the
        // default branch below.
        remove(tablePane);

        add(busyPanel, BorderLayout.CENTER);

        getAbsenceDataWorker = new GetAbsenceDataWorker(year);

        // This listener receives every property change of the worker and keeps the busy panel and
        // button states in step with it.
        getAbsenceDataWorker.addPropertyChangeListener(e -> {
            String propertyName = e.getPropertyName();
            Object newValue = e.getNewValue();

            switch (propertyName)
            {
                // While loading, the year-view button and the date chooser buttons are disabled so
                // the view cannot change under the worker.
                case "PROGRESS":
                    busyLabel.setText("Die Urlaubsdaten werden geladen...");
                    busyPanel.setVisible(true);
                    busyLabel.setBusy(true);
                    yearViewButton.setEnabled(false);
                    // Ansichten sperren
                    dateChooserPanel.setButtonsEnabled(false);
                    break;

                // createTable adds the new scroll pane to the centre, so the repaint and
                // revalidate afterwards show it in place of the busy panel.
                case "RESULT":
                    // Ergebnis der Kalkulation eintragen
                    busyPanel.setVisible(false);
                    busyLabel.setBusy(false);

                    // A RESULT of another type leaves absenceData unchanged, so createTable
                    // rebuilds from the previous data.
                    if (newValue instanceof Object[][])
                    {
                        absenceData = (Object[][]) newValue;
                    }

                    // Jahrestabelle erstellen
                    createTable();
                    repaint();
                    revalidate();

                    // Ansichten wieder frei schalten
                    dateChooserPanel.setButtonsEnabled(true);
                    yearViewButton.setEnabled(true);
                    break;

                // Any other property name lands here, such as the state changes SwingWorker fires
                // itself. The controls are unlocked in this branch.
                default:

                    busyPanel.setVisible(false);
                    busyLabel.setBusy(false);
                    dateChooserPanel.setButtonsEnabled(true);
                    yearViewButton.setEnabled(true);

                    // Only a cancelled worker restores the old table pane, because no RESULT will
                    // arrive to rebuild it.
                    if (((GetAbsenceDataWorker) e.getSource()).isCancelled())
                    {
                        add(tablePane, BorderLayout.CENTER);
                        revalidate();
                        repaint();
                    }

                    break;
            }

        });

        // The worker runs in the background; everything visible happens in the listener above.
        getAbsenceDataWorker.execute();
    }

    /**
     * Erstellt {@link VacationPanel#calendarTable} und {@link VacationPanel#dkTable} aus den geladenen Abwesenheitsdaten.
     */
    private void createTable()
    {
        // ---------------- Header einlesen ---------------------------------------------------------------------------

        String[] columnNames = new String[0];
        // The chooser supplies the header texts. Index 0 is the name column and indices 1 and up
        // are the days of the chosen month.
        String[] daysOfMonth = dateChooserPanel.getDaysOfMonth();
        // The shared map is replaced, not cleared, and stores each column index with the full,
        // untrimmed header text.
        Zeiterfassung.dayOfMonthMap = new HashMap<>();

        for (int i = 0; i < daysOfMonth.length; i++)
        {
            String date = daysOfMonth[i];
            Zeiterfassung.dayOfMonthMap.put(i, date);

            // Day headers lose their last four characters, so a 10-character entry keeps its first
            // 6. The column 0 header stays whole.
            if (i > 0)
            {
                date = date.substring(0, date.length() - 4);
            }

            columnNames = ArrayUtils.add(columnNames, date);
        }
        // ------------------------------------------------------------------------------------------------------------

        TableModel tableModel = new DefaultTableModel(absenceData, columnNames);

        // The same model backs both tables, so they always show the same rows.
        calendarTable = new CalendarTable(tableModel, dateChooserPanel.getYear(), sortedByGroup);
        tablePane = new JScrollPane(calendarTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Auto-creation is turned off so that the column moves below survive, for example when the
        // model is set again.
        calendarTable.setAutoCreateColumnsFromModel(false);

        // When calendarTable's model or selection model is replaced, the same object is pushed to
        // dkTable. Otherwise the two tables' rows would drift apart.
        calendarTable.addPropertyChangeListener(e -> {

            if ("selectionModel".equals(e.getPropertyName()))
            {
                dkTable.setSelectionModel(calendarTable.getSelectionModel());
            }

            if ("model".equals(e.getPropertyName()))
            {
                dkTable.setModel(calendarTable.getModel());
            }

        });

        // Seperate Dokumentationskuerzel Tabelle, welche Synchron mit der Urlaubstabelle laueft
        dkTable = new CalendarTable(tableModel, dateChooserPanel.getYear(), sortedByGroup);
        // dkTable also gets auto-creation off, so it keeps only the single column moved into it
        // below.
        dkTable.setAutoCreateColumnsFromModel(false);

        dkTable.setModel(tableModel);
        // Both tables share one selection model, so selecting a row in either table highlights it
        // in both.
        dkTable.setSelectionModel(calendarTable.getSelectionModel());
        dkTable.setFocusable(false);

        // Columns are removed from the last index down to 0 until dkTable has no columns left.
        int numCols = dkTable.getColumnCount();

        // Alle Spalten der DokumentationsKuerzelTabelle entfernen
        while (dkTable.getColumnCount() > 0)
        {
            TableColumn tableColumn = dkTable.getColumnModel().getColumn(numCols - 1);
            dkTable.getColumnModel().removeColumn(tableColumn);
            numCols--;
        }

        // Erste Spalte der Urlaubstabelle in die Dokumentationskuerzeltabelle hineinkopieren
        for (int i = 0; i < 1; i++)
        {
            // Column 0 is moved, not copied: it leaves calendarTable and becomes dkTable's only
            // column. The loop body runs once.
            TableColumnModel colModel = calendarTable.getColumnModel();
            TableColumn column = colModel.getColumn(0);
            colModel.removeColumn(column);
            dkTable.getColumnModel().addColumn(column);
        }

        // Both tables use dkTable's sorter, so sorting by the name column reorders the day
        // columns' rows in the same way.
        calendarTable.setRowSorter(dkTable.getRowSorter());

        // Because the selection model is shared, only dkTable remaps the selection after a sort;
        // calendarTable leaves it alone.
        dkTable.setUpdateSelectionOnSort(true);
        calendarTable.setUpdateSelectionOnSort(false);
        // The row header viewport is sized to the one-column table's width.
        dkTable.setPreferredScrollableViewportSize(dkTable.getPreferredSize());

        // dkTable becomes the row header and its header fills the top-left corner, so the name
        // column stays fixed during horizontal scrolling.
        tablePane.setRowHeaderView(dkTable);
        tablePane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, dkTable.getTableHeader());
        // When the row header viewport scrolls by itself, the main vertical scrollbar follows to
        // the same y position, so rows stay aligned.
        tablePane.getRowHeader().addChangeListener(e -> {
            JViewport viewport = (JViewport) e.getSource();
            tablePane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
        });

        add(tablePane, BorderLayout.CENTER);

        // Sortierung nach Benutzergruppe
        if (sortedByGroup)
        {
            ((TableRowSorter) dkTable.getRowSorter()).setComparator(0, (dk1, dk2) -> {
                // With group sorting, column 0 values are treated as EVADokumentationskuerzel and
                // ordered by their user group string, not by the code.
                String dokuKuerzel1 = ((EVADokumentationskuerzel) dk1).getBenutzergruppe();
                String dokuKuerzel2 = ((EVADokumentationskuerzel) dk2).getBenutzergruppe();
                return dokuKuerzel1.compareTo(dokuKuerzel2);
            });
        }

        // This restores the keys saved in refreshCalendarTable. On the first load the list is
        // empty.
        dkTable.getRowSorter().setSortKeys(sortKeys);

        // Erste Sortierung nach DokumentationsKuerzel
        if (sortKeys.isEmpty())
        {
            // With no saved keys, the first toggle sorts column 0 in ascending order.
            dkTable.getRowSorter().toggleSortOrder(0);
        }

        revalidate();
        repaint();
    }

    /**
     * This method is called whenever a new view panel is opened.
     */
    @Override
    public void viewPanelOpened()
    {
        // Opening the view reloads the month data; an open year view is left as it is.
        if (!yearView)
        {
            refreshCalendarTable();
        }
    }

    /**
     * Initialisiert {@link #busyPanel} mit MigLayout
     *
     */
    private void initBusyPanel()
    {
        busyLabel = new JXBusyLabel();
        busyLabel.setName("busyLabel");
        // The busy animation uses a darkened blue highlight over a brightened light-blue base.
        busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
        busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
        busyLabel.setHorizontalAlignment(JLabel.CENTER);
        busyLabel.setFont(Constants.FONT_20);

        cancelButton = new JideButton("Abbrechen", Constants.CANCEL_ICON);
        // Cancelling interrupts a running worker. Its listener's default branch then puts the
        // previous table back.
        cancelButton.addActionListener(e -> {
            if (getAbsenceDataWorker != null && !getAbsenceDataWorker.isDone())
            {
                getAbsenceDataWorker.cancel(true);
            }
        });

        cancelButton.setMnemonic(KeyEvent.VK_A); // Abbrechen

        busyPanel = new JPanel(new MigLayout("alignx center, aligny center"));
        busyPanel.add(busyLabel, "wrap");
        busyPanel.add(cancelButton, "alignx center");

        // The panel starts in the centre slot. refreshCalendarTable adds it there again for each
        // load.
        add(busyPanel, BorderLayout.CENTER);
    }

    /**
     * Schaltet zwischen der Monatsansicht und der Jahresansicht um.
     *
     * @param dk
     * @param year
     */
    public void switchYearView(String dk, int year)
    {
        // The flag is flipped first, so the branch below describes the view being switched to.
        yearView = !yearView;

        if (yearView)
        {
            yearViewButton.setText("Monatsansicht");
            topPanel.remove(dateChooserPanel.getTitlePanel());
            yearViewDKLabel.setText("Jahresübersicht " + dk);
            topPanel.add(yearViewDKLabel, BorderLayout.NORTH);
            remove(tablePane);

            // A new year viewer is built for the given code and year each time the year view is
            // entered.
            calendarViewer = new ZeiterfassungCalendarViewer(dk, year);
            add(calendarViewer, BorderLayout.CENTER);
        }
        else
        {
            yearViewButton.setText("Jahresübersicht " + dk);
            remove(calendarViewer);
            topPanel.remove(yearViewDKLabel);
            topPanel.add(dateChooserPanel.getTitlePanel(), BorderLayout.NORTH);

            // Going back to the month view reloads the table instead of reusing the removed one.
            refreshCalendarTable();
        }

        // The components were added and removed directly, so layout and painting are triggered
        // here.
        revalidate();
        repaint();
    }

    /**
     * This method is called whenever this view panel is switched
     */
    @Override
    public void viewPanelClosed()
    {
        // Leaving the view stops a load that is still running, so its events don't change a hidden
        // panel.
        if (getAbsenceDataWorker != null && !getAbsenceDataWorker.isDone())
        {
            getAbsenceDataWorker.cancel(true);
        }
    }
}
