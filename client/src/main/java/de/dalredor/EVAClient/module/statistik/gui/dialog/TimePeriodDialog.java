package de.dalredor.EVAClient.module.statistik.gui.dialog;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.module.statistik.Statistik;
import de.dalredor.EVAClient.module.statistik.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Dialog, in dem der Zeitraum für das Erstellen, Ausgeben oder Vergleichen von Statistiken ausgewählt wird.
 * Der Typ wird im Konstruktor übergeben und im Titel gesetzt. Die Button-Beschriftungen entprechen den
 * zur Verfügung stehenden Zeiträumen {@code Tag}, {@code Monat}, {@code Quartal}, {@code Jahr} und {@code Zeitraum}.
 * Für einzelne Typen werden unterschiedlich viele Buttons hinzugefügt.
 */
public class TimePeriodDialog extends JDialog
		implements ActionListener
{

	/** Button, um eine Tagesstatistik auszugeben, zu erzeugen oder zu vergleichen */
	private JideButton tagesStatistik;
	/** Button, um eine Monatsstatistik auszugeben, zu erzeugen oder zu vergleichen */
	private JideButton monatsStatistik;
	/** Button, um eine Quartalsstatistik auszugeben, zu erzeugen oder zu vergleichen */
	private JideButton quartalsStatistik;
	/** Button, um eine Jahresstatistik auszugeben, zu erzeugen oder zu vergleichen */
	private JideButton jahresStatistik;
	/** Button, um eine Zeitraumstatistik auszugeben, zu erzeugen oder zu vergleichen */
	private JideButton zeitraumStatistik;
	/** Modus des Dialogs */
	private final String mode;

	/** Zeitraum-Zeile, abhängig vom Modus */
	private JLabel titleLabel;
	/** Panel, in dem nur das Label enthalten ist. */
	private JPanel titlePanel;
	/** Panel, in dem die Buttons enthalten sind. */
	private JPanel buttonPanel;

	/** Fenster zum Erzeugen einer Statistik für einen bestimmten Zeitraum */
	private CreateStatisticDialog createStatisticDialog;
	/** Fenster zum Ausgeben/Löschen/Anzeigen einer bereits erzeugten Statistik für einen bestimmten Zeitraum */
	private StatisticChooserDialog showStatisticsDialog;
	/** Typ der Statistik (i.B. LS, MEST, HEST oder SALTER) zum Erzeugen fallspezifischer Felder */
	private final String type;

	/** Standardkonstruktor. Ruft {@link #initComponents(Frame, List)} auf. */
	public TimePeriodDialog(Frame owner, List<Image> images, String type, String mode)
	{
		// The fields must be set before initComponents, which picks buttons by type and shows the
		// modal dialog. The constructor therefore returns only after the dialog closes.
		this.type = type;
		this.mode = mode;
		initComponents(owner, images);
	}

	/**
	 * Initialisiere die Komponten. Füge nur die Buttons hinzu, deren Aktionen zur gewünschten Statistik passen.
	 * Verzichtet auf variable Positionen der Buttons. Die Buttons rufen im
	 * ActionListener immer {@link #showDialog(String)} mit dem jeweiligen Zeitraum auf.
	 */
	private void initComponents(Frame owner, List<Image> images)
	{
		titlePanel = new JPanel();
		titlePanel.setBackground(Constants.GREEN_TITLE_COLOR);
		// The grid has two rows. GridLayout keeps that row count and places the two to four added
		// buttons in as many columns as needed.
		buttonPanel = new JPanel(new GridLayout(2, 2));
		buttonPanel.setBackground(Color.WHITE);

		// mode is inserted as the verb; for example, "erstellen" gives "Für welchen Zeitraum
		// möchten Sie Statistiken erstellen?". showDialog reacts to the same three verbs.
		titleLabel = new JLabel("Für welchen Zeitraum möchten Sie Statistiken " + mode + "?");
		titleLabel.setFont(Constants.FONT_20);
		titleLabel.setBackground(Constants.GREEN_TITLE_COLOR);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titlePanel.add(titleLabel);

		tagesStatistik = createTPButton("Tagesstatistik",
				Constants.CALENDAR_DAY_ICON_BIG, KeyEvent.VK_T);
		monatsStatistik = createTPButton("Monatsstatistik",
				Constants.CALENDAR_MONTH_ICON_BIG, KeyEvent.VK_M);
		quartalsStatistik = createTPButton("Quartalsstatistik",
				Constants.CALENDAR_QUARTER_ICON_BIG, KeyEvent.VK_Q);
		jahresStatistik = createTPButton("Jahresstatistik",
				Constants.CALENDAR_YEAR_ICON_BIG, KeyEvent.VK_J);
		zeitraumStatistik = createTPButton("Zeitraumstatistik",
				Constants.CALENDAR_TIMEPERIOD_ICON_BIG, KeyEvent.VK_Z);

		// This button sits alone in the SOUTH area, without the line border of the grid buttons.
		zeitraumStatistik.setBorder(null);
		// Quarter is offered for every type. Day is only offered for Leistungs-Statistik, month
		// for all but the two Heilmittel types, and year for all but Fall-Statistik.
		if (type.equals("Leistungs-Statistik"))
		{
			buttonPanel.add(tagesStatistik);
		}
		if (!(type.equals("Heilmittel-Statistik") || type.equals("Heilmittel-Verordnungsstatistik")))
		{
			buttonPanel.add(monatsStatistik);
		}
		buttonPanel.add(quartalsStatistik);
		if (!(type.equals("Fall-Statistik")))
		{
			buttonPanel.add(jahresStatistik);
		}

		this.setLayout(new BorderLayout());
		this.add(titlePanel, BorderLayout.NORTH);
		this.add(buttonPanel, BorderLayout.CENTER);
		// The free time period button is only offered for these two types.
		if (type.equals("Leistungs-Statistik")
				|| type.equals("Heilmittel-Verordnungsstatistik"))
		{
			this.add(zeitraumStatistik, BorderLayout.SOUTH);
		}

		// Builds a title such as "Leistungs-Statistik ausgeben".
		this.setTitle(type + " " + mode);
		this.setSize(new Dimension((int) (550 * Statistik.skalierung),
				(int) (300 * Statistik.skalierung)));
		this.setMinimumSize(new Dimension((int) (200 * Statistik.skalierung),
				(int) (200 * Statistik.skalierung)));
		this.getContentPane().setBackground(Color.WHITE);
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
		// Modality is set before setVisible, so the constructor blocks until the dialog is closed.
		this.setModal(true);
		this.setVisible(true);
	}

	/**
	 * Funktion, die je nach Modus einen neuen Dialog öffnet.
	 */
	private void showDialog(String timePeriod)
	{
		// This dialog closes before the next modal dialog opens, because that dialog's constructor
		// blocks. "ausgeben" and "vergleichen" both open the chooser; any other mode just closes
		// this dialog.
		this.dispose();
		switch (mode)
		{
			case "ausgeben":
				showStatisticsDialog = new StatisticChooserDialog(Statistik.evaClient.getMainFrame(),
								Statistik.evaClient.getIconImages(), type, timePeriod);
				break;

			case "erstellen":
				createStatisticDialog = new CreateStatisticDialog(type,
						Statistik.evaClient.getUCI(),
						Statistik.evaClient.getMainFrame(),
						Statistik.evaClient.getIconImages(), timePeriod);
				break;

			case "vergleichen":
				showStatisticsDialog = new StatisticChooserDialog(Statistik.evaClient.getMainFrame(),
								Statistik.evaClient.getIconImages(), type, timePeriod);
				break;

			default:
				break;
		}
	}

	/**
	 * Erzeuge einen JideButton für diesen Dialog mit Mnemonic, Rahmen, Listener und
	 * skalierter Höhe.
	 */
	private JideButton createTPButton(String buttonText, Icon icon,
			int mnemonic)
	{
		// The buttons take no keyboard focus and are triggered by click or mnemonic. Their height
		// scales: at factor 1.5, 85 becomes 127 because the cast truncates 127.5.
		JideButton button = new JideButton(buttonText, icon);
		button.setMnemonic(mnemonic);
		button.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1, true));
		button.addActionListener(this);
		button.setFocusable(false);
		button.setPreferredSize(new Dimension(this.getWidth(),
				(int) (85 * Statistik.skalierung)));
		return button;
	}

	@Override
	/**
	 * Falls einer der Buttons geklickt wird, öffne einen neuen Dialog
	 * (ruft {@link #showDialog(String)} auf)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Maps each button to the time period string passed on to the next dialog. In
		// StatisticChooserDialog that string also names a table column and goes into the
		// description.
		if (e.getSource() == tagesStatistik)
		{
			showDialog("Tag");
		} else if (e.getSource() == monatsStatistik)
		{
			showDialog("Monat");
		} else if (e.getSource() == quartalsStatistik)
		{
			showDialog("Quartal");
		} else if (e.getSource() == jahresStatistik)
		{
			showDialog("Jahr");
		} else if (e.getSource() == zeitraumStatistik)
		{
			showDialog("Zeitraum");
		}
	}

	/** Setzt einen Titel für das Label */
	public void setTitleText(String text)
	{
		titleLabel.setText(text);
	}
}
