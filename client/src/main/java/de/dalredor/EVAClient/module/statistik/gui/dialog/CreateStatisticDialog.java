/*
 * Builds a modal dialog where the user picks a period and creates a statistic for it, and lists
 * the statistics already created for that type and period kind. The timePeriod string ("Tag",
 * "Monat", "Quartal", "Jahr" or "Zeitraum") decides which chooser controls are built, and
 * getDateString later turns the same controls into the period key for DataSourceHandler,
 * CreateStatisticWorker and the display call. The create button runs createStatistic, which may
 * ask before overwriting, starts the worker and reacts to its property events by toggling the busy
 * label and cancel button and then reloading the table. Showing a statistic, by button or by
 * double-click, hands off to the table and closes the dialog.
 */
package de.dalredor.EVAClient.module.statistik.gui.dialog;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.MonthChooserPanel;
import com.jidesoft.combobox.MonthExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.swing.JideButton;
import com.toedter.calendar.JYearChooser;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.panels.MainPanel;
import de.dalredor.EVAClient.module.statistik.gui.swingworker.CreateStatisticWorker;
import de.dalredor.EVAClient.module.statistik.gui.table.CreatedStatisticsTable;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAClient.module.statistik.util.DataSourceHandler;
import de.dalredor.EVAClient.module.statistik.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXBusyLabel;

public class CreateStatisticDialog extends JDialog implements ActionListener
{

	private final String type;
	private final String timePeriod;

	private JLabel dateChooserLabel;
	private JLabel tableLabel;

	private JideButton createButton;
	private JideButton cancelButton;

	private JButton showButton;
	private JButton deleteButton;

	private JPanel centerPanel;
	private JPanel northPanel;
	private JPanel buttonPanel;
	private JPanel createPanel;
	private DefaultTableModel tablemodel;

	private JScrollPane scrollPane;
	private CreatedStatisticsTable table;
	private String[] columnNames;

	private DateExComboBox dateComboBox1;
	private DateExComboBox dateComboBox2;
	private JYearChooser yearChooser;
	private MonthExComboBox monthCombobox;
	private ListExComboBox quarterChooser;

	private JXBusyLabel busyLabel;

	private final String uci;

	/**
	 * Holds the most recently started worker; it stays null until the first run starts and is not
	 * replaced when the user declines an overwrite, so the running check and cancel always refer
	 * to the last started run.
	 */
	private CreateStatisticWorker createWorker;

	/**
	 * Does not return until the dialog is closed, because initComponents ends by making the modal
	 * dialog visible.
	 */
	public CreateStatisticDialog(String type, String uci, Frame owner, List<Image> images, String timePeriod)
	{
		this.type = type;
		this.uci = uci;
		this.timePeriod = timePeriod;
		initComponents(owner, images);
	}

	private void initComponents(Frame owner, List<Image> images)
	{
		dateChooserLabel = new JLabel();
		dateChooserLabel.setFont(Constants.FONT_18);
		dateChooserLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Heights scale with Statistik.skalierung, e.g. a factor of 1.5 gives 75 pixels here.
		dateChooserLabel.setPreferredSize(new Dimension(this.getHeight(), (int) (Statistik.skalierung * 50)));
		dateChooserLabel.setBackground(Constants.GREEN_TITLE_COLOR);
		dateChooserLabel.setForeground(Color.WHITE);

		// Appending "e" forms the plural of the period name, so "Tag" becomes "Tage" and "Quartal"
		// becomes "Quartale"; the "Zeitraum" case replaces this text further down.
		tableLabel = new JLabel("F\u00fcr folgende " + timePeriod + "e wurden bereits Statistiken erstellt:");
		tableLabel.setFont(Constants.FONT_18);
		tableLabel.setHorizontalAlignment(SwingConstants.CENTER);
		tableLabel.setPreferredSize(new Dimension(this.getHeight(), (int) (Statistik.skalierung * 50)));
		tableLabel.setBackground(Constants.GREEN_TITLE_COLOR);
		tableLabel.setForeground(Color.WHITE);

		createButton = new JideButton("Erstellen", Constants.STATISTIK_ERSTELLEN_ICON_BIG);
		createButton.setMnemonic(KeyEvent.VK_E);
		createButton.setFont(Constants.FONT_16);
		createButton.setPreferredSize(new Dimension(this.getWidth(), (int) (Statistik.skalierung * 50)));
		createButton.setBackground(Color.WHITE);
		createButton.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, Color.BLACK));
		createButton.addActionListener(this);

		buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setBackground(Color.WHITE);

		showButton = new JideButton("Statistik ausgeben", Constants.USE_ICON);
		showButton.setMnemonic(KeyEvent.VK_U);
		showButton.addActionListener(this);

		deleteButton = new JideButton("Statistik l\u00f6schen", Constants.DELETE_ICON);
		deleteButton.setMnemonic(KeyEvent.VK_L);
		deleteButton.addActionListener(this);

		buttonPanel.add(showButton);
		buttonPanel.add(deleteButton);

		centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBackground(Constants.GREEN_TITLE_COLOR);

		northPanel = new JPanel(new BorderLayout());
		northPanel.setBackground(Constants.GREEN_TITLE_COLOR);

		// The middle column is headed with the period kind itself.
		columnNames = new String[]{"Nummer", timePeriod, "Erstelldatum"};
		// Cells are read-only, so rows change only through the table's own load and fill methods.
		tablemodel = new DefaultTableModel(columnNames, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		table = new CreatedStatisticsTable(tablemodel, type, timePeriod, this);
		// A double-click with a selected row shows that statistic and closes the dialog, just like
		// the show button.
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent mouseEvent)
			{
				int selectedRow = table.getSelectedRow();
				if (mouseEvent.getClickCount() == 2 && selectedRow != -1)
				{
					table.showSelectedStatistic();
					dispose();
				}
			}
		});
		scrollPane = new JScrollPane(table);

		yearChooser = new JYearChooser();
		yearChooser.setFont(Constants.FONT_16);
		yearChooser.setHorizontalAlignment(SwingConstants.CENTER);
		// Years are limited to the range from 2000 to the current year.
		yearChooser.setMaximum(LocalDate.now().getYear());
		yearChooser.setPreferredSize(new Dimension(this.getWidth(), (int) (Statistik.skalierung * 50)));
		yearChooser.setMinimum(2000);

		northPanel.add(dateChooserLabel, BorderLayout.NORTH);

		busyLabel = new JXBusyLabel();
		busyLabel.setName("busyLabel");
		busyLabel.setText("Die Statistik wird erstellt...");
		busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
		busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
		busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		busyLabel.setFont(Constants.FONT_16);
		busyLabel.setPreferredSize(new Dimension(this.getWidth(), (int) (50 * Statistik.skalierung)));
		busyLabel.setVisible(false);

		cancelButton = new JideButton("Abbrechen", Constants.CANCEL_ICON);
		cancelButton.addActionListener(this);
		cancelButton.setVisible(false);
		cancelButton.setMnemonic(KeyEvent.VK_A);

		// An unknown timePeriod adds no chooser at all, and getDateString then returns an empty
		// string.
		switch (timePeriod)
		{
			case "Tag":
				dateComboBox1 = createDateChooseCombobox();
				northPanel.add(dateComboBox1, BorderLayout.CENTER);
				dateChooserLabel.setText("W\u00e4hlen Sie den Tag aus, f\u00fcr den Sie eine Statistik erstellen m\u00f6chten: ");
				break;

			case "Monat":
				monthCombobox = createMonthComboBox();
				northPanel.add(monthCombobox, BorderLayout.CENTER);
				dateChooserLabel.setText("W\u00e4hlen Sie den Monat aus, f\u00fcr den Sie eine Statistik erstellen m\u00f6chten: ");
				break;

			case "Quartal":
				dateChooserLabel.setText("W\u00e4hlen Sie das Quartal aus, f\u00fcr das Sie eine Statistik erstellen m\u00f6chten");

				JPanel quarterChooserPanel = new JPanel(new GridLayout(1, 2));
				quarterChooser = createQuarterChooser();

				// Im laufenden Jahr nur die bereits begonnenen Quartale anbieten
				yearChooser.addPropertyChangeListener(evt ->
				{
					// For the current year only the quarters begun so far are listed and the
					// current one is selected, e.g. the second quarter gives Q1 and Q2 with index
					// 1 selected; any other year lists all four.
					if (yearChooser.getYear() == LocalDate.now().getYear())
					{
						int currentQuarter = LocalDate.now().get(IsoFields.QUARTER_OF_YEAR);
						quarterChooser.removeAllItems();
						addItemsToQuarterChooser(currentQuarter);
						quarterChooser.setSelectedIndex(currentQuarter - 1);
					}
					else
					{
						quarterChooser.removeAllItems();
						addItemsToQuarterChooser(4);
					}
				});

				quarterChooserPanel.add(quarterChooser);
				quarterChooserPanel.add(yearChooser);

				northPanel.add(quarterChooserPanel, BorderLayout.CENTER);
				break;
			case "Jahr":
				northPanel.add(yearChooser, BorderLayout.CENTER);
				dateChooserLabel.setText("W\u00e4hlen Sie das Jahr aus, f\u00fcr das Sie eine Statistik erstellen m\u00f6chten: ");
				break;
			case "Zeitraum":
				dateComboBox1 = createDateChooseCombobox();
				dateComboBox2 = createDateChooseCombobox();

				// If the end date moves before the start date, the start date is pulled to the end
				// date, e.g. start on the 10th and end changed to the 5th moves the start to the
				// 5th; the start's maximum then becomes the end date, so the start cannot pass it.
				dateComboBox2.addItemListener((e) ->
				{
					if (dateComboBox2.getCalendar().before(dateComboBox1.getCalendar()))
					{
						dateComboBox1.setCalendar(dateComboBox2.getCalendar());
					}
					dateComboBox1.getDateModel().setMaxDate(dateComboBox2.getCalendar());
				});

				JPanel dateChooserPanel = new JPanel(new GridLayout(2, 2));
				dateChooserPanel.setBackground(Color.WHITE);

				JLabel von = new JLabel("Von");
				von.setHorizontalAlignment(SwingConstants.CENTER);
				von.setFont(Constants.FONT_16);
				dateChooserPanel.add(von);

				JLabel bis = new JLabel("Bis");
				bis.setHorizontalAlignment(SwingConstants.CENTER);
				bis.setFont(Constants.FONT_16);
				dateChooserPanel.add(bis);

				dateChooserPanel.add(dateComboBox1);
				dateChooserPanel.add(dateComboBox2);
				northPanel.add(dateChooserPanel, BorderLayout.CENTER);
				dateChooserLabel.setText("W\u00e4hlen Sie den Zeitraum aus, f\u00fcr den Sie eine Statistik erstellen m\u00f6chten: ");
				tableLabel.setText("F\u00fcr folgende Zeitr\u00e4ume wurden bereits Statistiken erstellt:");

				break;
		}

		// The busy label and the cancel button start hidden and appear only while the worker
		// reports progress.
		createPanel = new JPanel(new BorderLayout());
		createPanel.setBackground(Color.WHITE);
		createPanel.add(createButton, BorderLayout.NORTH);
		createPanel.add(busyLabel, BorderLayout.CENTER);
		createPanel.add(cancelButton, BorderLayout.SOUTH);

		northPanel.add(createPanel, BorderLayout.SOUTH);
		centerPanel.add(tableLabel, BorderLayout.NORTH);
		centerPanel.add(scrollPane, BorderLayout.CENTER);

		setLayout(new BorderLayout());

		add(northPanel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		setTitle("Statistik erstellen");
		// Width and height are both 600 times the scaling factor, e.g. 900 by 900 at a factor of
		// 1.5.
		setSize(new Dimension((int) (600 * Statistik.skalierung), (int) (600 * Statistik.skalierung)));
		setMinimumSize(new Dimension((int) (200 * Statistik.skalierung), (int) (200 * Statistik.skalierung)));
		setLocationRelativeTo(owner);
		setIconImages(images);
		getContentPane().setBackground(Color.WHITE);

		JRootPane root = this.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		// F9 is mapped to the same action key as Escape, so it closes the dialog as well.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ESCAPE");

		setModal(true);
		setVisible(true);
	}

	/**
	 * Each call builds an independent day chooser that opens on today and offers dates from the
	 * first day of 2000 up to now; the maximum is taken from the calendar before that same
	 * calendar is moved back to the minimum.
	 */
	private DateExComboBox createDateChooseCombobox()
	{
		DefaultDateModel model = new DefaultDateModel();
		Calendar calendar = Calendar.getInstance();
		model.setMaxDate(calendar);
		calendar.set(Calendar.YEAR, 2000);
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
		model.setMinDate(calendar);

		// The popup shows a today button and hides the none button, so the popup offers no way to
		// clear the date.
		DateExComboBox dateExComboBox = new DateExComboBox(model)
		{
			@Override
			protected DateChooserPanel createDateChooserPanel()
			{
				DateChooserPanel dateChooser = new DateChooserPanel(getDateModel(), isShowNoneButton());
				dateChooser.setBackground(Color.WHITE);
				dateChooser.getTitlePanel().setBackground(new Color(210, 230, 255));
				dateChooser.getTitlePanel().setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
				dateChooser.setShowTodayButton(true);
				dateChooser.setShowNoneButton(false);
				return dateChooser;
			}
		};

		Calendar currentDate = Calendar.getInstance();
		dateExComboBox.setCalendar(currentDate);
		dateExComboBox.setOpaque(true);
		dateExComboBox.setFormat(new SimpleDateFormat("dd. MMMM yyyy"));
		dateExComboBox.setLocale(Locale.getDefault());
		dateExComboBox.setPreferredSize(new Dimension(this.getWidth(), (int) (Statistik.skalierung * 50)));
		return dateExComboBox;
	}

	/**
	 * The range from the start of 2000 to now is applied through the popup's MonthChooserPanel,
	 * whose date model it is given; the combo box itself is built without that model.
	 */
	private MonthExComboBox createMonthComboBox()
	{
		DefaultDateModel model = new DefaultDateModel();
		Calendar calendar = Calendar.getInstance();
		model.setMaxDate(calendar);
		calendar.set(Calendar.YEAR, 2000);
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
		model.setMinDate(calendar);

		MonthExComboBox monthExComboBox = new MonthExComboBox()
		{
			public PopupPanel createPopupComponent()
			{
				MonthChooserPanel mcp = new MonthChooserPanel();
				mcp.setDateModel(model);
				mcp.setShowNoneButton(false);
				mcp.setBackground(Color.WHITE);
				mcp.setShowThisMonthButton(true);
				return mcp;
			}
		};

		Calendar currentDate = Calendar.getInstance();
		monthExComboBox.setCalendar(currentDate);
		monthExComboBox.setFormat(new SimpleDateFormat("MMMM yyyy"));
		monthExComboBox.setLocale(Locale.getDefault());
		monthExComboBox.setPreferredSize(new Dimension(this.getWidth(), (int) (Statistik.skalierung * 50)));
		return monthExComboBox;
	}

	/**
	 * Returns an empty combo box; the year chooser's listener fills it through
	 * addItemsToQuarterChooser.
	 */
	private ListExComboBox createQuarterChooser()
	{
		ListExComboBox quarterComboBox = new ListExComboBox();
		quarterComboBox.setOpaque(true);
		quarterComboBox.setFont(Constants.FONT_16);
		quarterComboBox.setRenderer(new CommonComboBoxRenderer());
		quarterComboBox.setBackground(Constants.GREY_COLOR);
		quarterComboBox.setPreferredSize(new Dimension(this.getWidth(), (int) (Statistik.skalierung * 50)));

		return quarterComboBox;
	}

	/**
	 * Appends labels Q1 to Qn for n quarters, e.g. 3 gives Q1, Q2, Q3; zero adds nothing.
	 */
	private void addItemsToQuarterChooser(int numOfQuarters)
	{
		for (int i = 0; i < numOfQuarters; i++)
		{
			quarterChooser.addItem("Q" + (i + 1));
		}
	}

	/**
	 * Called from the create button; a worker is only kept in createWorker once it has actually
	 * been started.
	 */
	public void createStatistic()
	{
		// Ignores the request while an earlier run is unfinished, so at most one creation runs at
		// a time.
		if (createWorker != null && !createWorker.isDone())
		{
			return;
		}
		// The existence check and the worker use the period key read at this moment, while the
		// result handler reads getDateString again when the result arrives, so it sees whatever
		// the controls show at that time.
		boolean alreadyExist = DataSourceHandler.doesStatisticAlreadyExist(type, timePeriod, getDateString());

		CreateStatisticWorker worker = new CreateStatisticWorker(type, timePeriod, getDateString());
		worker.addPropertyChangeListener(e ->
		{
			String propertyName = e.getPropertyName();
			Object newValue = e.getNewValue();

			// "PROGRESS" turns on the busy animation and exposes the cancel button.
			if (propertyName.equals("PROGRESS"))
			{
				busyLabel.setVisible(true);
				busyLabel.setBusy(true);
				cancelButton.setVisible(true);
			}
			else if (propertyName.equals("RESULT"))
			{
				busyLabel.setVisible(false);
				busyLabel.setBusy(false);
				cancelButton.setVisible(false);

				String create = (String) newValue;
				// Only the result "11" reloads the table and offers to display the new statistic;
				// any other result shows the no-data message and removes the statistic entry for
				// this period.
				if (create.equals("11"))
				{
					table.clearTable();
					table.loadStatistics(type, timePeriod);
					table.fillTableWithStatistics();

					String show = JnaDialog.getInstance(Statistik.evaClient).showDialog(this, this.getLocation(), type, "Statistik erstellt", "Die Statistik wurde erfolgreich erstellt. M\u00f6chten Sie diese direkt ausgeben?", "", true, null);
					// Only the answer "2" displays the statistic and closes the dialog; any other
					// answer leaves the dialog open.
					if (show.equals("2"))
					{
						String dateString = getDateString();
						if (type.equals("Zeitprofile"))
						{
							// For "Zeitprofile" the key is rebuilt as "Q" plus the two-digit year
							// plus the quarter digit, e.g. year 2000 with "Q3" gives "Q003"; this
							// relies on the quarter controls, which are only built for the
							// "Quartal" period.
							dateString = "Q" + String.valueOf(yearChooser.getYear()).substring(2) + quarterChooser.getSelectedItem().toString().substring(1, 2);
						}
						// The title joins type, period kind and the key formatted for display by
						// Misc.
						String titleText = type + " " + timePeriod + ": " + Misc.getFormattedDateforView(type, dateString, timePeriod);
						MainPanel.getCenterPanel().showStatistic(type, titleText, timePeriod, new String[]{dateString});
						this.dispose();
					}
				}
				else
				{
					// The message is shown over the main frame rather than over this dialog.
					EvaOkDialog.getInstance(Statistik.evaClient).showDialog(Statistik.evaClient.getMainFrame(), Statistik.evaClient.getMainFrame().getLocation(), 0, "Statistik erstellen",
							"Keine Daten", "Der ausgew\u00e4hlte Zeitraum enth\u00e4lt keine Daten. Es wurde keine Statistik erstellt");
					DataSourceHandler.killStatisticFromGlobal(type, timePeriod, getDateString());
				}
			}
			else
			{
				busyLabel.setVisible(false);
				busyLabel.setBusy(false);
				cancelButton.setVisible(false);
			}
		});

		if (alreadyExist)
		{
			String exists = JnaDialog.getInstance(Statistik.evaClient).showDialog(this, this.getLocation(), type, "Statistik erstellen", "Die Statistik f\u00fcr diesen Zeitraum wurde bereits erstellt. M\u00f6chten Sie diese \u00fcberschreiben?", "", true, null);
			// Only the answer "2" starts the worker; "1" or any other answer leaves the existing
			// statistic alone and createWorker unchanged.
			switch (exists)
			{
				case "1":
					break;
				case "2":
					createWorker = worker;
					createWorker.execute();
					break;
			}
		}
		else
		{
			createWorker = worker;
			createWorker.execute();
		}

	}

	/**
	 * Builds the period key from the active chooser: "Tag" gives yyyyMMdd, "Monat" gives yyyyMM,
	 * "Quartal" the year followed by the quarter digit, and "Jahr" the four-digit year.
	 */
	private String getDateString()
	{
		String formattedDate = "";
		SimpleDateFormat sdf;
		switch (timePeriod)
		{
			case "Tag":
				sdf = new SimpleDateFormat("yyyyMMdd");
				formattedDate = sdf.format(dateComboBox1.getDate());
				break;

			case "Monat":
				sdf = new SimpleDateFormat("yyyyMM");
				formattedDate = sdf.format(monthCombobox.getDate());
				break;

			case "Quartal":
				// The digit after "Q" is appended to the year, e.g. 2000 with "Q3" gives "20003".
				formattedDate = yearChooser.getYear() + quarterChooser.getSelectedItem().toString().substring(1, 2);
				break;
			case "Jahr":
				formattedDate = String.valueOf(yearChooser.getYear());
				break;
			// Two yyyyMMdd dates are joined without a separator, e.g. 1 February to 3 March 2000
			// gives "2000020120000303".
			case "Zeitraum":
				sdf = new SimpleDateFormat("yyyyMMdd");
				formattedDate = sdf.format(dateComboBox1.getDate()) + sdf.format(dateComboBox2.getDate());
				// This type uses dd.MM.yyyy with a dash instead, so the same range gives
				// "01.02.2000-03.03.2000".
				if (type.equals("Heilmittel-Verordnungsstatistik"))
				{
					sdf = new SimpleDateFormat("dd.MM.yyyy");
					formattedDate = sdf.format(dateComboBox1.getDate()) + "-" + sdf.format(dateComboBox2.getDate());
				}
				break;
		}
		return formattedDate;
	}

	/**
	 * Tells the buttons apart by comparing the event source with each button field.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == createButton)
		{
			createStatistic();
		}
		else if (e.getSource() == showButton)
		{
			// Does nothing unless at least one row is selected; otherwise it shows the selection
			// and closes the dialog.
			if (table.getSelectedRows().length > 0)
			{
				table.showSelectedStatistic();
				this.dispose();
			}
		}
		else if (e.getSource() == deleteButton)
		{
			// Deletion, including any handling of an empty selection, is left to the table.
			table.deleteSelectedStatistic();
		}
		else if (e.getSource() == cancelButton)
		{
			// Acts only on a running worker; cancel(true) allows the running task to be
			// interrupted, and the table is then reloaded to match what is stored.
			if (createWorker != null && !createWorker.isDone())
			{
				createWorker.cancel(true);
				table.clearTable();
				table.loadStatistics(type, timePeriod);
				table.fillTableWithStatistics();
			}
		}
	}
}
