package de.dalredor.EVAClient.module.massmail;

import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * GUI-Plugin des Massenversands. Links die Sidebar zum Wechseln zwischen Übersicht und Einstellungen, daneben der
 * gewählte Bereich – standardmäßig die Übersicht. Die Übersicht zeigt die aktiven Versandaktionen und darunter die
 * Historie; diese lässt sich nach Titel filtern und auf einen Zeitraum (Standard: die letzten zwei Wochen)
 * einschränken.
 */
public class MassMailPlugin implements EVAClientGUIPlugin {
	private static final Color FINISHED_COLOR = new Color(0x00, 0x99, 0x33);
	private static final Color CANCELED_COLOR = new Color(0xCC, 0x00, 0x00);
	private static final Color RUNNING_COLOR = new Color(0x00, 0x66, 0xCC);
	private static final Color PAUSED_COLOR = new Color(0xFF, 0x7D, 0x00);

	/** Formatiert Empfängerzahlen nach deutscher Konvention mit Tausendertrennzeichen (z.B. 1.234). */
	private static final NumberFormat COUNT_FORMAT = NumberFormat.getIntegerInstance(Locale.GERMANY);

	/** Anteil der Plugin-Breite, den die Auftragskacheln erhalten. */
	private static final float TILE_WIDTH_FRACTION = 0.66f;
	/** Obergrenze für die Kachelbreite in Pixeln bei Standard-Schriftgröße (wird mit dem Faktor skaliert). */
	private static final int TILE_MAX_WIDTH = 880;

	private static final String[] BUTTON_LABELS = { "Anzeigen", "Patientenliste", "Pausieren", "Fortsetzen",
			"Abbrechen", "Fehlerliste" };

	private EVAClientInterface evaClient;
	private MassMailManager manager;
	private Logger logger;
	private String title;
	private float fontSizeFactor = 1.0f;

	// Die beiden Bereiche werden nur zum Wechseln ein- und ausgehängt; die Sidebar bleibt stets sichtbar.
	private JPanel panel;
	private JScrollPane scrollPane;
	private MassMailSettingsPanel settingsPanel;
	private MassMailSidebarPanel sidebarPanel;

	private JPanel activeJobsPanel;
	private JPanel historyJobsPanel;
	private JTextField tfHistoryFilter;
	private Dimension buttonSize;
	private int activeTilesWidth;
	private int historyTilesWidth;
	/**
	 * Kept in a field so that cleanup removes the same instance that createGUI registered; writing
	 * this::rebuild again would create a new object that the manager would not recognise.
	 */
	private final Runnable jobsListener = this::rebuild;
	/**
	 * The timer walks this list every 250 ms while rebuild clears and refills it. Copy-on-write
	 * iteration works on a snapshot, so clearing during forEach does not throw
	 * ConcurrentModificationException.
	 */
	private final List<Runnable> tickUpdaters = new CopyOnWriteArrayList<>();
	private Timer tickTimer;

	/**
	 * Umfang eines Historien-Blocks. Gebaut wird zunächst nur dieser Block, weitere kommen beim Scrollen ans Ende der
	 * Liste hinzu (siehe rebuildHistory).
	 */
	private static final int HISTORY_PAGE_SIZE = 15;

	private static final DateTimeFormatter RANGE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	/** Zeitraum der Historie – Standard: die letzten zwei Wochen bis heute. */
	private LocalDate historyFrom = LocalDate.now().minusDays(14);
	private LocalDate historyTo = LocalDate.now();
	private JLabel lbHistoryRange;

	/** Wie viele Historien-Kacheln die Liste derzeit einblendet; das Scrollen am Ende erhöht den Wert. */
	private int historyVisibleLimit = HISTORY_PAGE_SIZE;
	/** Wie viele Aufträge den Historien-Filter insgesamt passieren (sichtbar sind aber nur die ersten). */
	private int historyMatchCount;

	/**
	 *****************************************************************************************
	 *
	 * @see de.dalredor.EVAClient.EVAClientGUIPlugin#init(de.dalredor.EVAClient.EVAClientInterface,
	 *      de.dalredor.EVAJavaCouplingInterface.EVAConnector, java.util.logging.Logger, java.lang.String)
	 ****************************************************************************************
	 */
	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
			throws Exception {
		this.evaClient = evaClient;
		this.logger = logger;
		this.manager = ((EVAClient) evaClient).getMassMailManager();
		this.fontSizeFactor = evaClient.getFontSizeFactor();
		Recall.skalierung = evaClient.getFontSizeFactor();
		this.title = evaClient.getTitleString(isPatientRelated(), getPluginName());
	}

	@Override
	public String getID() {
		return "MASSMAIL";
	}

	@Override
	public String getPluginName() {
		return "Massenversand";
	}

	@Override
	public void createGUI() throws Exception {
		// Must run before rebuild, because createButton and createButtonFiller copy buttonSize
		// into every tile.
		buttonSize = calculateButtonSize();

		activeJobsPanel = createJobsPanel();
		historyJobsPanel = createJobsPanel();

		// Die Historie zeigt die neuesten Aufträge zuerst – älteres lässt sich über den Zeitraum-Button holen.
		// Der Filter wirkt nur auf die Historie, nicht auf den aktiven Versand.
		tfHistoryFilter = new JTextField(15);
		tfHistoryFilter.setToolTipText("Historie nach dem Titel filtern");
		// Filterwort geändert – zurück zum ersten Block
		tfHistoryFilter.getDocument().addDocumentListener(
				(DocumentAdapter) e -> {
					// A changed filter starts again from the first block, otherwise the previous
					// page count would stay.
					historyVisibleLimit = HISTORY_PAGE_SIZE;
					rebuildHistory();
				});

		// Je Bereich eine Überschrift über der Kachelliste, beide zentriert; der abschließende Glue hält die
		// Reihen oben
		JPanel centeredColumn = new JPanel();
		centeredColumn.setLayout(new BoxLayout(centeredColumn, BoxLayout.Y_AXIS));
		centeredColumn.setBorder(BorderFactory
				.createEmptyBorder(size(10), size(10), size(10), size(10)));
		centeredColumn.add(new CenteredRow(createSectionHeader("Aktiver Versand", null)));
		centeredColumn.add(activeJobsPanel);
		// createFilterPanel reads the preferred height of tfHistoryFilter, so the field has to
		// exist before this call.
		centeredColumn.add(new CenteredRow(createSectionHeader("Historie", createFilterPanel())));
		centeredColumn.add(historyJobsPanel);
		centeredColumn.add(Box.createVerticalGlue());

		scrollPane = new JScrollPane(centeredColumn);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(size(16));
		// Am Ende der Liste den nächsten Historien-Block nachladen
		scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> extendHistoryOnScroll());

		panel = new JPanel(new JideBorderLayout());
		sidebarPanel = new MassMailSidebarPanel(this, fontSizeFactor, logger);
		panel.add(sidebarPanel, BorderLayout.WEST);
		panel.add(scrollPane, BorderLayout.CENTER);

		// Fills the view from the current job list. The listener registered next and
		// requestRefresh then keep it up to date.
		rebuild();
		manager.addJobsListener(jobsListener);
		// Fast polling is only on while the plugin is open; cleanup switches it off again.
		manager.setFastPolling(true);
		manager.requestRefresh();

		// Laufende Aufträge aktualisieren alle 250 ms ihren Status und ihre Zeitangaben
		tickTimer = new Timer(250, e -> tickUpdaters.forEach(Runnable::run));
		// On every tick the updaters of the tiles from the last rebuild run.
		tickTimer.start();
	}

	/**
	 * Baut je Bereich ein vertikales BoxLayout. Nach links ausgerichtet – zentriert wird die einzelne Kachel darin.
	 */
	private JPanel createJobsPanel() {
		JPanel jobsPanel = new JPanel();
		jobsPanel.setLayout(new BoxLayout(jobsPanel, BoxLayout.Y_AXIS));
		jobsPanel.setOpaque(false);
		jobsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		return jobsPanel;
	}

	/**
	 * Filterfeld der Historie samt Zeitraum-Button; der Kalender-Button öffnet eine Eingabe der beiden Datumsfelder
	 * über den MultiInputDialog.
	 */
	private JPanel createFilterPanel() {
		lbHistoryRange = new JLabel();
		updateHistoryRangeLabel();

		JButton btHistoryRange = new JButton(Icons.getImageIcon("16", "actions", "view-calendar"));
		btHistoryRange.setToolTipText("Zeitraum der Historie wählen");
		btHistoryRange.addActionListener(e -> chooseHistoryRange());
		// Auf die Höhe des Eingabefelds bringen
		btHistoryRange.setPreferredSize(
				new Dimension(btHistoryRange.getPreferredSize().width, tfHistoryFilter.getPreferredSize().height));

		JPanel plFilter = new JPanel(new FlowLayout(FlowLayout.RIGHT, size(5), 0));
		plFilter.setOpaque(false);
		plFilter.add(new JLabel(Icons.getImageIcon("16", "actions", "edit-find")));
		plFilter.add(tfHistoryFilter);
		plFilter.add(Box.createHorizontalStrut(size(10)));
		plFilter.add(btHistoryRange);
		plFilter.add(lbHistoryRange);
		return plFilter;
	}

	/** "Zeitraum: Heute" bzw. "Zeitraum: 29.01.2026 – 05.02.2026". */
	private void updateHistoryRangeLabel() {
		// "Heute" is decided against the current date on each call, so the label follows the day
		// the label is built.
		String strFrom = historyFrom.equals(LocalDate.now()) ? "Heute" : RANGE_FORMAT.format(historyFrom);
		String strTo = historyTo.equals(LocalDate.now()) ? "Heute" : RANGE_FORMAT.format(historyTo);
		if (historyFrom.equals(historyTo)) {
			lbHistoryRange.setText("Zeitraum: " + strFrom);
		} else {
			lbHistoryRange.setText("Zeitraum: " + strFrom + " \u2013 " + strTo);
		}
	}

	/** Eingabe des Zeitraums der Historie; ohne beide Datumsangaben bleibt der bisherige Zeitraum. */
	private void chooseHistoryRange() {
		String result = MultiInputDialog.getInstance(evaClient).showDialog(panel, null, "Massenversand",
				"Zeitraum der Historie",
				"Angezeigt werden Versandaktionen, die im gewählten Zeitraum beendet wurden:",
				"M='Von',T='D',V='" + RANGE_FORMAT.format(historyFrom) + "',M='Bis',T='D',V='"
						+ RANGE_FORMAT.format(historyTo) + "'");
		// With limit -1 trailing empty fields are kept. For example "01.02.2026" followed by the
		// separator and nothing gives two values, the second one empty, instead of a single value.
		String values[] = result.split("\u001f", -1);
		if (values.length < 2 || values[0].isEmpty() || values[1].isEmpty()) {
			// Ohne Eingabe bzw. bei leeren Feldern bleibt der bisherige Zeitraum
			return;
		}
		try {
			LocalDate from = LocalDate.parse(values[0], RANGE_FORMAT);
			LocalDate to = LocalDate.parse(values[1], RANGE_FORMAT);
			// A reversed input is swapped, so historyFrom is never after historyTo. For example
			// Von 10.02. and Bis 01.02. become 01.02. to 10.02.
			historyFrom = from.isAfter(to) ? to : from;
			historyTo = from.isAfter(to) ? from : to;
		} catch (DateTimeParseException ex) {
			logger.warning("Massenversand: Zeitraum nicht lesbar: " + result.replace('\u001f', ';'));
			return;
		}
		updateHistoryRangeLabel();
		// Neuer Zeitraum – zurück zum ersten Block, sonst bleibt eine gewachsene Liste bestehen
		historyVisibleLimit = HISTORY_PAGE_SIZE;
		rebuildHistory();
	}

	/** Nähert sich die Ansicht dem Listenende, wird der nächste Block eingeblendet. Sind bereits alle gefundenen
	 * Aufträge sichtbar, passiert nichts. */
	private void extendHistoryOnScroll() {
		// Once every match is visible, scrolling no longer triggers a rebuild.
		if (historyMatchCount <= historyVisibleLimit) {
			return;
		}
		JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
		// Loads the next block when the visible area ends within 80 scaled pixels of the maximum,
		// before the very bottom is reached.
		if (scrollBar.getValue() + scrollBar.getVisibleAmount() >= scrollBar.getMaximum() - size(80)) {
			historyVisibleLimit += HISTORY_PAGE_SIZE;
			rebuildHistory();
		}
	}

	/** Maximale Button-Größe über alle auftretenden Beschriftungen, damit Reihen bündig bleiben. */
	private Dimension calculateButtonSize() {
		Dimension size = new Dimension();
		for (String label : BUTTON_LABELS) {
			// Every label is measured with the same 16-pixel icon, so the widest label decides the
			// width of all buttons.
			Dimension prototype = new JButton(label, Icons.getImageIcon("16", "actions", "document-preview"))
					.getPreferredSize();
			size.width = Math.max(size.width, prototype.width);
			size.height = Math.max(size.height, prototype.height);
		}
		// Extra horizontal room on top of the widest preferred width.
		size.width += size(8);
		return size;
	}

	// Menüpunkte der Sidebar

	/**
	 * Zeigt die Übersicht. Im Einstellungen-Bereich erst nach bestätigtem Speichern – sonst zurück auf den
	 * bisherigen Bereich.
	 */
	void showOverview() {
		// If saving does not happen, the settings stay in view and the sidebar selection is set
		// back to match them.
		if (isSettingsVisible() && !settingsPanel.saveSettings(false)) {
			sidebarPanel.selectSettingsButton();
			return;
		}
		switchCenter(scrollPane);
		// Each change to the overview starts at the top of the list.
		scrollPane.getVerticalScrollBar().setValue(0);
		manager.requestRefresh();
	}

	/**
	 * Zeigt die Einstellungen. Das Panel bleibt nach dem ersten Öffnen erhalten, reloadet aber seine Werte jedes Mal.
	 */
	void showSettings() {
		if (settingsPanel == null) {
			settingsPanel = new MassMailSettingsPanel(evaClient, logger, fontSizeFactor);
		}
		switchCenter(settingsPanel);
		// Values are reloaded every time the settings are shown, including when the panel is
		// already in the center.
		settingsPanel.reload();
	}

	private boolean isSettingsVisible() {
		return settingsPanel != null
				&& ((JideBorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER)
						== settingsPanel;
	}

	private void switchCenter(JComponent view) {
		Component current = ((JideBorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (current == view) {
			return;
		}
		if (current != null) {
			panel.remove(current);
		}
		panel.add(view, BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	@Override
	public boolean close(boolean autosave) {
		// Beim Schließen werden die Einstellungen ohne Nachfrage gespeichert
		saveSettingsQuietly();
		return true;
	}

	@Override
	public void cleanup() {
		// Unregistering comes first, so that no rebuild reaches a plugin that has been closed.
		manager.removeJobsListener(jobsListener);
		manager.setFastPolling(false);
		if (tickTimer != null) {
			tickTimer.stop();
		}
	}

	/**
	 * Speichert die Einstellungen ohne Nachfrage, sofern sie gerade angezeigt werden.
	 */
	@Override
	public void save() {
		saveSettingsQuietly();
	}

	private void saveSettingsQuietly() {
		if (isSettingsVisible()) {
			settingsPanel.saveSettings(true);
		}
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public JMenu[] getMenu() {
		return null;
	}

	@Override
	public JPanel getBottomPanel() {
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		JButton btClose = new JButton("Schließen", Icons.getImageIcon("16", "actions", "application-exit"));
		btClose.setMnemonic('C');
		btClose.addActionListener(e -> {
			if (close(false)) {
				evaClient.closeActivePlugin();
			}
		});
		bottomPanel.add(btClose);
		return bottomPanel;
	}

	@Override
	public boolean isPatientRelated() {
		return false;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isDialog() {
		return false;
	}

	@Override
	public JDialog getDialog() {
		return null;
	}

	@Override
	public void postShow() {
		// nicht benötigt
	}

	/** Baut die Übersicht neu auf (auch als Listener der Auftragsliste). */
	private void rebuild() {
		// Guards calls that arrive before createGUI has built both panels.
		if (activeJobsPanel == null || historyJobsPanel == null) {
			return;
		}
		List<MassMailJob> activeJobs = new ArrayList<>();
		for (MassMailJob job : manager.getJobs()) {
			if (job.isActive()) {
				activeJobs.add(job);
			}
		}
		// Sorted by the numeric value of the job ID, so "10" comes after "9" and not before it as
		// it would in string order.
		activeJobs.sort(Comparator.comparing(job -> MassMailManager.parseInt(job.getJobID())));
		// Updaters of the old tiles are dropped before new ones are created. Only active tiles
		// register updaters, so history tiles are never ticked.
		tickUpdaters.clear();
		// Breite der Kachel beider Bereiche ergibt sich aus dem größeren
		activeTilesWidth = fillJobsPanel(activeJobsPanel, activeJobs, true,
				"Derzeit läuft kein Massenversand.");
		rebuildHistory();
	}

	/** Baut die Historie anhand Zeitraum und Filterfeld neu (neueste zuerst). */
	private void rebuildHistory() {
		// The filter and the title text are both lowercased with the same locale, which makes the
		// match case-insensitive.
		String filter = tfHistoryFilter.getText().trim().toLowerCase(Locale.GERMANY);
		// 00:00:00.000 Lokalzeit bis 00:00:00.000 des Folgetags
		long fromMillis = historyFrom.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long toMillis = historyTo.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		List<MassMailJob> historyJobs = new ArrayList<>();
		for (MassMailJob job : manager.getJobs()) {
			if (job.getStatus() != MassMailJob.Status.FINISHED && job.getStatus() != MassMailJob.Status.CANCELED) {
				continue;
			}
			long endMillis = horologToMillis(job.getEndTimeHorolog());
			// The range is half-open, from midnight of historyFrom up to but not including
			// midnight after historyTo. With Bis = 05.02., a job ending at 23:59 on 05.02. is
			// shown and one ending at 00:00 on 06.02. is not. An end time that yields 0 is never
			// excluded by the range.
			if (endMillis != 0 && (endMillis < fromMillis || endMillis >= toMillis)) {
				continue;
			}
			// Filter auf den Titel samt Auftragsnummer
			if (!filter.isEmpty() && !buildTitleText(job, false).toLowerCase(Locale.GERMANY).contains(filter)) {
				continue;
			}
			historyJobs.add(job);
		}
		// Neueste zuerst
		historyJobs.sort(Comparator.comparingLong(
				(MassMailJob job) -> horologToMillis(job.getEndTimeHorolog())).reversed());
		historyMatchCount = historyJobs.size();
		// The limit can exceed the number of matches, so it is capped at the list size. For
		// example, with limit 30 and 18 matches, 18 are shown.
		List<MassMailJob> visibleJobs =
				historyJobs.subList(0, Math.min(historyVisibleLimit, historyJobs.size()));
		// Breite der Kachel beider Bereiche ergibt sich aus dem größeren
		historyTilesWidth = fillJobsPanel(historyJobsPanel, visibleJobs, false,
				filter.isEmpty()
					? "Keine abgeschlossenen Versandaktionen im gewählten Zeitraum."
					: "Kein Titel im gewählten Zeitraum enthält \"" + tfHistoryFilter.getText().trim() + "\".");
		// The hint row is appended after fillJobsPanel has already revalidated, so layout has to
		// be renewed here once more.
		if (historyMatchCount > visibleJobs.size()) {
			historyJobsPanel.add(new CenteredRow(createEmptyLabel("\u2026 "
					+ COUNT_FORMAT.format(historyMatchCount - visibleJobs.size())
					+ " weitere (zum Nachladen scrollen)")));
			// Hinweiszeile nachträglich eingefügt – Layout erneuern
			historyJobsPanel.revalidate();
		}
	}

	/**
	 * Trägt die Aufträge ein (leere Hinweiszeile falls keine) und bringt die Kacheln auf gemeinsame Höhe. Liefert die
	 * Breite der breitesten Kachel inkl. zentrierendem Rand (0 ohne Aufträge).
	 */
	private int fillJobsPanel(JPanel jobsPanel, List<MassMailJob> jobs, boolean active, String emptyText) {
		jobsPanel.removeAll();
		int tileWidth = 0;
		if (jobs.isEmpty()) {
			jobsPanel.add(new CenteredRow(createEmptyLabel(emptyText)));
		} else {
			// Alle Auftragskacheln gleich hoch machen (die höchste Kachel gibt den Ton an)
			List<JPanel> tiles = new ArrayList<>();
			int tileHeight = 0;
			for (MassMailJob job : jobs) {
				JPanel tile = createJobPanel(job, active);
				tiles.add(tile);
				tileHeight = Math.max(tileHeight, tile.getPreferredSize().height);
				tileWidth = Math.max(tileWidth, tile.getPreferredSize().width);
			}
			// Only the height is unified. Each tile keeps its own preferred width, and CenteredRow
			// widens all rows to the same width.
			for (JPanel tile : tiles) {
				tile.setPreferredSize(new Dimension(tile.getPreferredSize().width, tileHeight));
				jobsPanel.add(new CenteredRow(tile));
			}
		}
		jobsPanel.revalidate();
		jobsPanel.repaint();
		// Adds a scaled margin of 32 to the widest tile. An empty section returns 0 so that it
		// does not widen the tiles of the other section.
		return (tileWidth == 0) ? 0 : tileWidth + size(32);
	}

	/**
	 * Mittelt seinen Inhalt horizontal in etwa zwei Dritteln der Plugin-Breite (höchstens TILE_MAX_WIDTH, mindestens
	 * so breit wie die breiteste Kachel).
	 */
	private class CenteredRow extends JPanel {
		private final JComponent content;

		CenteredRow(JComponent content) {
			// No layout manager is used, because doLayout places the single child itself.
			super((java.awt.LayoutManager) null);
			this.content = content;
			setOpaque(false);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			add(content);
		}

		@Override
		public Dimension getPreferredSize() {
			// A preferred width of 0 keeps rows from forcing a horizontal scroll bar. The vertical
			// BoxLayout stretches the row up to its maximum width.
			return new Dimension(0, content.getPreferredSize().height);
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, content.getPreferredSize().height);
		}

		@Override
		public void doLayout() {
			// Example at factor 1.0 and a row 1200 wide: 1200 × 0.66 = 792, which is below the cap
			// of 880, so the width is 792 unless a tile section needs more.
			int width = Math.min(Math.round(getWidth() * TILE_WIDTH_FRACTION), MassMailPlugin.this.size(TILE_MAX_WIDTH));
			// Breiteste Kachel beider Bereiche: Die Kacheln bleiben über alle Spalten bündig untereinander
			width = Math.max(width, Math.max(activeTilesWidth, historyTilesWidth));
			// The content's minimum width wins over the fraction, but the result is never wider
			// than the row itself.
			width = Math.min(getWidth(), Math.max(width, content.getMinimumSize().width));
			// Centred horizontally. For example, a row 1200 wide with content 792 wide gives x =
			// 204.
			content.setBounds((getWidth() - width) / 2, 0, width, getHeight());
		}
	}

	private JPanel createSectionHeader(String text, JComponent trailing) {
		JLabel lbHeader = new JLabel(text);
		lbHeader.setFont(lbHeader.getFont().deriveFont(Font.BOLD, lbHeader.getFont().getSize() * 1.4f));

		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		header.setBorder(BorderFactory.createEmptyBorder(size(5), 0, size(8), 0));
		header.add(lbHeader, BorderLayout.WEST);
		if (trailing != null) {
			header.add(trailing, BorderLayout.EAST);
		}
		return header;
	}

	private JLabel createEmptyLabel(String text) {
		JLabel label = new JLabel(text);
		label.setForeground(Color.GRAY);
		label.setBorder(BorderFactory.createEmptyBorder(0, size(5), size(10), 0));
		return label;
	}

	private JPanel createJobPanel(MassMailJob job, boolean active) {
		JPanel jobPanel = new JPanel(new GridBagLayout());
		jobPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 0, size(10), 0),
				BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.DARK_GRAY, 1, true),
					BorderFactory.createEmptyBorder(size(8), size(10), size(8), size(10)))));

		// Titel und Herkunft des Auftrags, jeweils mit vollem Text als Tooltip
		JLabel lbTitle = new JLabel(buildTitleText(job, true));
		lbTitle.setToolTipText(lbTitle.getText());
		lbTitle.setMinimumSize(new Dimension(size(40), lbTitle.getPreferredSize().height));
		JLabel lbOrigin = new JLabel(job.getOriginIdent(), SwingConstants.RIGHT);
		lbOrigin.setToolTipText(lbOrigin.getText());
		lbOrigin.setMinimumSize(new Dimension(size(40), lbOrigin.getPreferredSize().height));

		// Fortschritt: gesendete und fehlgeschlagene Mails zusammen
		JProgressBar progressBar = new JProgressBar(0, Math.max(job.getTotalCount(), 1));
		// Failed mails count as processed, so the bar reaches its end even when some sends fail.
		progressBar.setValue(job.getSentCount() + job.getErrorCount());
		JLabel lbSentStatus = new JLabel(buildSentStatusHtml(job));
		lbSentStatus.setToolTipText(buildStatusTooltip(job));
		JLabel lbTimes = new JLabel(buildTimesText(job, active));
		// Mindestgröße = aktuelle Vorzugsgröße, damit beide Angaben nicht abgeschnitten werden
		lbSentStatus.setMinimumSize(lbSentStatus.getPreferredSize());
		lbTimes.setMinimumSize(lbTimes.getPreferredSize());

		if (active) {
			// Status und Zeitangaben laufender Aufträge nur bei Änderung ersetzen
			tickUpdaters.add(() -> {
				String statusHtml = buildSentStatusHtml(job);
				// The text is only set when it changes, so the label is not laid out again every
				// 250 ms.
				if (!statusHtml.equals(lbSentStatus.getText())) {
					lbSentStatus.setText(statusHtml);
				}
				String timesHtml = buildTimesText(job, true);
				if (!timesHtml.equals(lbTimes.getText())) {
					lbTimes.setText(timesHtml);
				}
			});
		}

		GridBagConstraints gbc = new GridBagConstraints();

		// Reihe 1: Titel links, Herkunft rechts
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, size(6), size(20));
		jobPanel.add(lbTitle, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, size(6), size(20));
		jobPanel.add(lbOrigin, gbc);

		// Reihe 2: Fortschrittsbalken
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, size(6), size(20));
		jobPanel.add(progressBar, gbc);

		// Reihe 3: Start/Ende links, daneben Anzahl und Status rechtsbündig
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		jobPanel.add(lbTimes, gbc);

		lbSentStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.FIRST_LINE_END;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, size(20));
		jobPanel.add(lbSentStatus, gbc);

		// Rechte Spalte über alle drei Reihen: Buttons
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridheight = 3;
		gbc.anchor = GridBagConstraints.FIRST_LINE_END;
		jobPanel.add(createButtonsPanel(job, active), gbc);

		return jobPanel;
	}

	/**
	 * Buttons in zwei Spalten; fehlende Buttons werden durch Platzhalter ersetzt, damit das Raster gleich bleibt.
	 */
	private JPanel createButtonsPanel(MassMailJob job, boolean active) {
		// Zero rows means rows are added as needed. Every branch below adds exactly two cells, so
		// each tile ends up with a 2×2 grid.
		JPanel plButtons = new JPanel(new GridLayout(0, 2, size(5), size(5)));
		plButtons.setOpaque(false);

		JButton btShow = createButton("Anzeigen", "actions", "document-preview");
		btShow.addActionListener(e -> manager.showJob(job));
		plButtons.add(btShow);

		JButton btPatientList = createButton("Patientenliste", "actions", "view-list-details");
		btPatientList.addActionListener(e -> manager.showPatientList(job));
		plButtons.add(btPatientList);

		if (active) {
			// The pause button toggles between pausing and resuming. It is only enabled while the
			// job is running or paused.
			boolean paused = job.getStatus() == MassMailJob.Status.PAUSED;
			JButton btPause = createButton(paused ? "Fortsetzen" : "Pausieren", "actions",
					paused ? "media-playback-start" : "media-playback-pause");
			btPause.setEnabled(paused || job.getStatus() == MassMailJob.Status.RUNNING);
			btPause.addActionListener(e -> manager.togglePause(job));
			plButtons.add(btPause);

			JButton btCancel = createButton("Abbrechen", "actions", "process-stop");
			btCancel.addActionListener(e -> manager.stopJob(job));
			plButtons.add(btCancel);
		} else if (job.getErrorCount() > 0) {
			JButton btErrorList = createButton("Fehlerliste", "status", "dialog-error");
			btErrorList.addActionListener(e -> manager.showErrorList(job));
			plButtons.add(btErrorList);
			plButtons.add(createButtonFiller());
		} else {
			plButtons.add(createButtonFiller());
			plButtons.add(createButtonFiller());
		}

		return plButtons;
	}

	private JButton createButton(String text, String iconContext, String iconName) {
		JButton button = new JButton(text, Icons.getImageIcon("16", iconContext, iconName));
		button.setPreferredSize(new Dimension(buttonSize));
		button.setMinimumSize(new Dimension(buttonSize));
		return button;
	}

	/** Hält das Raster der Buttonreihe auch in Reihen ohne Button bündig. */
	private JComponent createButtonFiller() {
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		filler.setPreferredSize(new Dimension(buttonSize));
		filler.setMinimumSize(new Dimension(buttonSize));
		return filler;
	}

	private String buildTitleText(MassMailJob job, boolean displayAsHtml) {
		if (displayAsHtml) {
			return "<html><nobr><b>"
					+ StringEscapeUtils.escapeHtml4(job.getDescription().isEmpty() ? "Massenversand" : job.getDescription())
					+ "</b>&nbsp;&nbsp;<span style='color:gray'>#" + job.getJobID() + "</span></nobr></html>";
		} else {
			// The plain form without HTML is what the history filter matches, so searching for "#"
			// plus a job ID finds that job.
			return (job.getDescription().isEmpty() ? "Massenversand" : job.getDescription()) + "  #" + job.getJobID();
		}
	}

	/**
	 * Anzahl gesendeter Mails im Verhältnis zur Gesamtzahl, darunter der farbige Status.
	 */
	private String buildSentStatusHtml(MassMailJob job) {
		return "<html><table>"
				+ "<tr><td style='text-align:right'>Gesendet: "
					+ COUNT_FORMAT.format(job.getSentCount()) + " / " + COUNT_FORMAT.format(job.getTotalCount())
					+ "</td></tr>"
				+ "<tr><td style='text-align:right'><span style='color:" + buildStatusColor(job) + "'>"
					+ buildStatusText(job) + "</span></td></tr>"
				+ "</table></html>";
	}

	/**
	 * Der Status aus Benutzersicht. Ein abgeschlossener Auftrag, bei dem jede Mail fehlschlug, gilt als
	 * fehlgeschlagen; bei laufenden Aufträgen wird ein Warten auf das Provider-Limit angezeigt.
	 */
	private String buildStatusText(MassMailJob job) {
		if (job.getStatus() == MassMailJob.Status.FINISHED) {
			// This is checked before counting errors, so a finished job in which every mail failed
			// reads as failed and not as "sent with n errors".
			if (job.getErrorCount() == job.getTotalCount()) {
				return "Senden fehlgeschlagen";
			}
			return switch (job.getErrorCount()) {
				case 0 -> "Vollständig gesendet";
				case 1 -> "Mit 1 Fehler gesendet";
				default -> "Mit " + job.getErrorCount() + " Fehlern gesendet";
			};
		}
		if (job.getStatus() == MassMailJob.Status.RUNNING) {
			// Vom Provider gedrosselt: verbleibende Wartezeit, auf volle Sekunden aufgerundet
			long throttleSeconds = (job.getThrottleUntilMillis() - System.currentTimeMillis() + 999) / 1000;
			if (throttleSeconds > 0) {
				// From one minute on the time is shown as minutes and seconds. For example, 125 s
				// becomes "2:05 min".
				String remaining = throttleSeconds < 60
						? throttleSeconds + " s"
						: (throttleSeconds / 60) + ":" + String.format("%02d", throttleSeconds % 60) + " min";
				return "Wartet wegen Provider-Limit (noch " + remaining + ")";
			}
			// Zurückgestellt bis zum angegebenen Zeitpunkt
			if (job.isDeferred()) {
				String resumeAt = new SimpleDateFormat("dd.MM. HH:mm")
						.format(new Date(MassMailJob.horologToMillis(job.getResumeAfterHorolog())));
				return "Wartet auf Provider-Limit (weiter ab " + resumeAt + ")";
			}
		}
		return job.getStatus().getDisplayName();
	}

	/** "Gestartet bzw. fortgesetzt am ... von ..." – der zuletzt vorgenommene Zustandswechsel. */
	private String buildStatusTooltip(MassMailJob job) {
		long statusMillis = horologToMillis(job.getStatusTimeHorolog());
		// A null tooltip leaves the label without one.
		if (statusMillis == 0) {
			return null;
		}
		String action;
		switch (job.getStatus()) {
			case PREPARE:
			case READY:
				action = "Bestätigt";
				break;
			case RUNNING:
				action = "Gestartet bzw. fortgesetzt";
				break;
			case PAUSED:
				action = "Pausiert";
				break;
			case CANCELED:
				action = "Abgebrochen";
				break;
			case FINISHED:
				action = "Abgeschlossen";
				break;
			default:
				return null;
		}
		return action + " am "
				+ new SimpleDateFormat("dd.MM.yyyy 'um' HH:mm 'Uhr'").format(new Date(statusMillis))
				+ (job.getStatusIdent().isEmpty() ? "" : " von " + job.getStatusIdent());
	}

	private String buildStatusColor(MassMailJob job) {
		// Ein abgeschlossener Auftrag, bei dem nichts ankam, wird wie ein abgebrochener dargestellt
		if (job.getStatus() == MassMailJob.Status.FINISHED && job.getErrorCount() == job.getTotalCount()) {
			// getRGB puts alpha in the top byte, and for these opaque colours it prints as "ff".
			// substring(2) drops that byte. For example, FINISHED_COLOR gives "ff009933", which
			// becomes "#009933".
			return "#" + Integer.toHexString(CANCELED_COLOR.getRGB()).substring(2);
		}
		Color color = switch (job.getStatus()) {
			case RUNNING -> RUNNING_COLOR;
			case PAUSED -> PAUSED_COLOR;
			case CANCELED -> CANCELED_COLOR;
			case FINISHED -> FINISHED_COLOR;
			default -> Color.GRAY;
		};
		return "#" + Integer.toHexString(color.getRGB()).substring(2);
	}

	/**
	 * Bei abgeschlossenen Aufträgen: Start und Ende mit Datum und Uhrzeit sowie die Gesamtdauer. Bei aktiven Aufträgen:
	 * Start relativ zur Gegenwart, Ende geschätzt als größter Wert aus der Hochrechnung der bisherigen
	 * Sendegeschwindigkeit, der geschätzten Restlaufzeit laut Provider-Limit und der Wartezeit bis zur Fortsetzung.
	 */
	private String buildTimesText(MassMailJob job, boolean active) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		long startMillis = horologToMillis(job.getStartTimeHorolog());
		long now = System.currentTimeMillis();

		if (active) {
			String startText = "\u2013";
			if (startMillis > 0) {
				// The difference is clamped at 0, so a start time in the future shows "gerade
				// eben".
				long minutesAgo = Math.max(now - startMillis, 0) / 60_000;
				startText = timeFormat.format(new Date(startMillis)) + " ("
						+ (minutesAgo < 1 ? "gerade eben" : "vor " + formatMinutes(minutesAgo)) + ")";
			}

			String endText = "\u2013";
			// Projection example: 10 minutes after start, 200 of 1000 mails processed. 600000 /
			// 200 = 3000 ms per mail, times the 800 still open, is 2400000 ms, which is 40 min.
			int processed = job.getSentCount() + job.getErrorCount();
			boolean pending = false;
			if (job.getStatus() == MassMailJob.Status.PAUSED) {
				endText = "pausiert";
			} else if (job.getTotalCount() > processed) {
				// Hochrechnung aus der bisherigen Sendegeschwindigkeit
				long observedMillis = (startMillis > 0 && processed > 0)
						? (now - startMillis) / processed * (job.getTotalCount() - processed)
						: 0;
				// The seconds are widened to long before multiplying, so large values do not
				// overflow int.
				long limitMillis = job.getEstimatedRemainingSeconds() * 1000L;
				// Es zählt der größte Wert aus Hochrechnung, Provider-Limit und Wartezeit bis zur Fortsetzung
				long resumeMillis = horologToMillis(job.getResumeAfterHorolog());
				long remainingMillis = Math.max(Math.max(observedMillis, limitMillis),
						(resumeMillis > now) ? resumeMillis - now : 0);
				if (remainingMillis > 0) {
					// The 720-minute threshold equals twelve hours. From that point the end time
					// also shows the date.
					long remainingMinutes = remainingMillis / 60_000;
					// Ab zwölf Stunden Restlaufzeit mit Datum
					SimpleDateFormat endFormat = (remainingMinutes >= 720) ? new SimpleDateFormat("dd.MM. HH:mm") : timeFormat;
					endText = endFormat.format(new Date(now + remainingMillis)) + " (noch "
							+ (remainingMinutes < 1 ? "unter 1 min" : formatMinutes(remainingMinutes)) + ")";
					pending = true;
				}
			}
			return "<html><table><tr><td>Start:&nbsp;</td><td>" + startText + "</td></tr>"
					+ "<tr><td>Ende:&nbsp;" + (pending ? "ca.&nbsp;" : "") + "</td><td>" + endText + "</td></tr>"
					+ "</table></html>";
		}

		long endMillis = horologToMillis(job.getEndTimeHorolog());
		String startText = (startMillis > 0) ? dateTimeFormat.format(new Date(startMillis)) : "\u2013";
		String endText = (endMillis > 0) ? dateTimeFormat.format(new Date(endMillis)) : "\u2013";
		// A duration is only added when both times are present and the end lies after the start.
		if (startMillis > 0 && endMillis > startMillis) {
			endText += " (Dauer: " + formatMinutes((endMillis - startMillis) / 60_000) + ")";
		}
		return "<html><table><tr><td>Start:&nbsp;</td><td>" + startText + "</td></tr>"
				+ "<tr><td>Ende:&nbsp;</td><td>" + endText + "</td></tr></table></html>";
	}

	/** Eine Minutenangabe als Minuten bzw. Stunden:Minuten. */
	private static String formatMinutes(long minutes) {
		// For example, 45 gives "45 min" and 135 gives "2:15 h".
		return (minutes < 60) ? minutes + " min" : (minutes / 60) + ":" + String.format("%02d", minutes % 60) + " h";
	}

	/** Delegat auf die Zeitumrechnung des Datenmodells (siehe MassMailJob.horologToMillis). */
	private static long horologToMillis(String horolog) {
		return MassMailJob.horologToMillis(horolog);
	}

	// Skalierung mit dem evaClient-Schriftgrößenfaktor (Standard = 1.0)
	private int size(int px) {
		// Rounded to the nearest pixel. For example, factor 1.25 turns 10 into 13, since 12.5
		// rounds up.
		return Math.round(px * fontSizeFactor);
	}
}
