package de.dalredor.EVAClient.module.statistik.gui.dialog;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.gui.table.CreatedStatisticsTable;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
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

/**
 * Schnittstelle für diverse Aktionen mit zur Verfügung stehenden Statistiken. Um eine Statistik anzuzeigen,
 * eine neue zu erstellen oder die Statistik zu löschen, muss hier ausgewählt werden, welche Statistik
 * innerhalb des momentanen {@link #timePeriod Zeitraums} verwendet werden soll. Doppelklick oder Mausklick mit
 * folgendem Klick auf einen Button führen die Auswahl durch.
 */
public class StatisticChooserDialog extends JDialog
		implements ActionListener
{

	/** Label zum erklären, wofür der Dialog verwendet werden kann */
	private JLabel descriptionLabel;
	/** Typ der Statistik (i.B. LS, MEST, HEST oder SALTER) zum Erzeugen fallspezifischer Felder */
	private final String type;
	/** Zeitraum der Statistik */
	private final String timePeriod;
	/** Tabelle, in der die erstellten Statistiken aufgelistet sind */
	private CreatedStatisticsTable createdStatisticsTable;
	/** Scrollpane für die {@link #createdStatisticsTable} */
	private JScrollPane scrollPane;
	/** Namen der Spalten (hängen von Typ und Zeitraum der Statistik ab) */
	private String[] columnNames;
	/** Enthält alle verfügbaren Buttons */
	private JPanel buttonPanel;
	/** Löst die Ausgabe der gewählten Statistik aus */
	private JButton showButton;
	/** Löscht die gewählte Statistik */
	private JButton deleteButton;
	/** Erstellt eine neue Statistik desgleichen Typs und Zeitraums */
	private JButton createButton;
	/** Tabellenmodell für die {@link #createdStatisticsTable} */
	private DefaultTableModel tablemodel;

	/** Standardkonstruktor, ruft die {@link #initComponents(Frame, List)} auf. */
	public StatisticChooserDialog(Frame owner, List<Image> images, String type, String timePeriod)
	{
		// The fields must be set before initComponents, which uses them for the columns, the
		// description and the title. It then blocks in setVisible until the modal dialog closes.
		this.type = type;
		this.timePeriod = timePeriod;
		initComponents(owner, images);
	}

	/**
	 * Initialisiert alle Komponenten und fügt sie hinzu. Setzt Komponenteneigenschaften und
	 * Listener für die Komponenten. Erstellt Tastaturkürzel.
	 */
	private void initComponents(Frame owner, List<Image> images)
	{
		// Initalisiere Tabellenspalten
		columnNames = new String[]
		{ "Nummer", timePeriod, "Erstelldatum" };
		// For this type the third column shows the correction run instead of the creation date.
		if (type.equals("Heilmittel-Statistik"))
		{
			columnNames = new String[]
			{ "Nummer", timePeriod, "Korrekturlauf" };
		}

		JPanel descriptionPanel = new JPanel();

		descriptionLabel = new JLabel();
		descriptionLabel.setFont(Constants.FONT_18);
		descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		descriptionLabel.setBackground(Constants.GREEN_TITLE_COLOR);
		descriptionLabel.setForeground(Color.WHITE);

		// Setze Beschreibung  
		setDescription("Für folgende " + timePeriod
				+ "e wurden bereits Statistiken erstellt:");

		// The default text appends "e" to the time period, so "Monat" becomes "Monate" and
		// "Quartal" becomes "Quartale". "Zeitraum" has an irregular plural, so its text is
		// replaced here.
		if (timePeriod.equals("Zeitraum"))
		{
			setDescription("Für folgende Zeiträume wurden bereits Statistiken erstellt:");
		}

		// The model starts with no rows. Cells are never editable, so a double click selects a row
		// instead of starting an edit.
		tablemodel = new DefaultTableModel(columnNames, 0)
		{
			// verhindere editierbare Felder
			@Override
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		};

		// füge Beschreibung, Tabelle und Buttons dem Dialog hinzu
		descriptionPanel.add(descriptionLabel);
		descriptionPanel.setBackground(Constants.GREEN_TITLE_COLOR);
		createdStatisticsTable = new CreatedStatisticsTable(tablemodel, type, timePeriod, this);

		scrollPane = new JScrollPane(createdStatisticsTable);
		scrollPane.setBackground(Constants.GREEN_TITLE_COLOR);
		buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setBackground(Color.WHITE);
		showButton = new JideButton("Statistik ausgeben", Constants.USE_ICON);
		showButton.addActionListener(this);
		showButton.setMnemonic(KeyEvent.VK_U);
		deleteButton = new JideButton("Statistik löschen", Constants.DELETE_ICON);
		deleteButton.addActionListener(this);
		deleteButton.setMnemonic(KeyEvent.VK_L);
		createButton = new JideButton("Neue Statistik erstellen",
				Constants.STATISTIK_ERSTELLEN_ICON_SMALL);
		createButton.addActionListener(this);
		createButton.setMnemonic(KeyEvent.VK_N);
		buttonPanel.add(showButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(createButton);

		this.setLayout(new JideBorderLayout());
		this.add(descriptionPanel, "North");
		this.add(scrollPane, "Center");
		this.add(buttonPanel, "South");

		// A double click on a selected row shows that statistic and closes the dialog; single
		// clicks only select. The check fires on the second press of a click series.
		createdStatisticsTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent mouseEvent)
			{
				int selectedRow = createdStatisticsTable.getSelectedRow();
				if (mouseEvent.getClickCount() == 2 && selectedRow != -1)
				{
					createdStatisticsTable.showSelectedStatistic();
					dispose();
				}
			}
		});

		this.setTitle(type);
		// Sizes scale with Statistik.skalierung; for example, 600 becomes 900 at factor 1.5.
		this.setSize(new Dimension((int) (600 * Statistik.skalierung),
				(int) (600 * Statistik.skalierung)));
		this.setMinimumSize(new Dimension((int) (200 * Statistik.skalierung),
				(int) (200 * Statistik.skalierung)));
		this.setLocationRelativeTo(owner);
		this.setIconImages(images);

		JRootPane root = getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		root.getActionMap().put("ESCAPE", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		// F9 is bound to the Escape action, so it only closes the dialog.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ESCAPE");

		// Modality is set before setVisible, so the constructor returns only after the dialog has
		// been closed.
		this.setModal(true);
		this.getContentPane().setBackground(Color.WHITE);
		this.setVisible(true);
	}

	/**
	 * Handles the three buttons, told apart by event source.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == showButton)
		{
			// Without a selected row the dialog stays open and nothing is shown.
			if (createdStatisticsTable.getSelectedRows().length > 0)
			{
				createdStatisticsTable.showSelectedStatistic();
				this.dispose();
			}

		} else if (e.getSource() == deleteButton)
		{
			// The selection is not checked here, and the dialog stays open after deleting.
			createdStatisticsTable.deleteSelectedStatistic();

		} else if (e.getSource() == createButton)
		{
			// This dialog is closed before the creation dialog opens, so the two modal dialogs
			// never overlap.
			this.dispose();
			new CreateStatisticDialog(type, Statistik.evaClient.getUCI(),
					Statistik.evaClient.getMainFrame(),
					Statistik.evaClient.getIconImages(), timePeriod);
		}
	}

	/** Textangabe, um Setzen der Beschreibung zu vereinfachen */
	public void setDescription(String text)
	{
		descriptionLabel.setText(text);
	}
}
