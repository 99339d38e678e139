/*
 * Shows the recipients of one mass-mail job in a modal table that can be filtered by search text
 * and switched to an error-only view. Recipients arrive in blocks through addRecipients while
 * loading runs, and loadingFinished ends the loading hint in the footer. The table model, the
 * filter, the renderers and the tooltip all read the shared recipients list, and the
 * TableRowSorter only filters, never sorts. Patient photos are fetched lazily on the client's
 * executor service and cached on the Swing thread. Server commands check for errors and build an
 * error patient list through a text module, whose number can then be typed into the terminal.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.AbstractTerminActions;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import util.Misc;

/**
 * Patientenliste zu einem {@link MassMailJob}: alle ausgewählten Patienten mit Foto, Geburtsdatum,
 * Versicherung und Status (ausstehend / gesendet / Fehler). Fehler lassen sich gezielt einsehen,
 * per Doppelklick direkt öffnen und als Patientenliste (PAL) für die manuelle Nacharbeit
 * exportieren.
 */
class MassMailPatientListDialog extends JDialog {

	/**
	 * German integer format groups thousands with dots, so 12345 shows as "12.345" in the footer.
	 */
	private static final NumberFormat COUNT_FORMAT = NumberFormat.getIntegerInstance(Locale.GERMANY);
	private static final DateTimeFormatter BIRTH_DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final Color SENT_COLOR = new Color(0, 153, 51);
	private static final Color ERROR_COLOR = new Color(204, 0, 0);
	/**
	 * Error rows alternate between these two reds by view-row parity, so the stripes stay visible
	 * inside runs of failed rows.
	 */
	private static final Color ERROR_BACKGROUND = new Color(255, 228, 228);
	private static final Color ERROR_BACKGROUND_ALTERNATE = new Color(248, 209, 209);

	private final EVAClient evaClient;
	private final MassMailJob job;
	/**
	 * Copied once in the constructor; size() scales pixel values by this copy.
	 */
	private final float fontSizeFactor;

	/**
	 * Indices are model rows. The list is only appended to, in load order, and is read by the
	 * model, the filter, the renderers and the tooltip.
	 */
	private final List<MassMailRecipient> recipients = new ArrayList<>();
	private final RecipientTableModel model = new RecipientTableModel();
	/**
	 * Used only for row filtering, because the constructor makes every column unsortable.
	 */
	private final TableRowSorter<RecipientTableModel> sorter = new TableRowSorter<>(model);
	private final JTextField tfSearch = new JTextField(15);
	private final JCheckBox cbErrorsOnly = new JCheckBox("Nur Fehler anzeigen");
	private final JLabel lbCount = new JLabel();
	private final JTable table;
	/**
	 * Written only inside invokeLater, on the Swing thread where the renderers read it; keyed by
	 * patient number.
	 */
	private final Map<String, ImageIcon> photoCache = new HashMap<>();
	/**
	 * Holds every patient number whose load was started, so each photo is requested at most once,
	 * even if that load fails.
	 */
	private final Set<String> photoRequested = new HashSet<>();

	/**
	 * Stays true until loadingFinished; while true, updateCount appends the loading hint.
	 */
	private boolean loading = true;
	/**
	 * Null means loading ended normally or is still running; otherwise the text is shown in red in
	 * the footer.
	 */
	private String loadErrorText;

	/**
	 * errorsInitially preselects the checkbox, and the switchView call near the end of the
	 * constructor applies that view.
	 */
	MassMailPatientListDialog(EVAClient evaClient, MassMailJob job, boolean errorsInitially) {
		super(evaClient.getMainFrame(), "", true);
		this.evaClient = evaClient;
		this.job = job;
		this.fontSizeFactor = evaClient.getFontSizeFactor();
		this.cbErrorsOnly.setSelected(errorsInitially);
		// Anonymous subclass that gives each row a tooltip with the e-mail address and the error
		// text.
		this.table = new JTable(model) {
			@Override
			public String getToolTipText(MouseEvent event) {
				// rowAtPoint returns -1 below the last row, and then no tooltip is shown.
				var viewRow = rowAtPoint(event.getPoint());
				if (viewRow < 0) {
					return null;
				}
				// The view row is converted because the filter hides rows: with errors only and
				// model rows 4 and 9 visible, view row 1 is model row 9.
				var recipient = recipients.get(convertRowIndexToModel(viewRow));
				var tooltip = new StringBuilder("<html>");
				if (!recipient.emailAddress().isEmpty()) {
					tooltip.append(StringEscapeUtils.escapeHtml4(recipient.emailAddress()));
				}
				if (!recipient.error().isEmpty()) {
					tooltip.append(recipient.emailAddress().isEmpty() ? "" : "<br>")
							.append("<span style='color:red'>")
							.append(StringEscapeUtils.escapeHtml4(recipient.error()))
							.append("</span>");
				}
				// "<html>" alone is six characters, so a recipient with neither an address nor an
				// error returns null and no tooltip appears.
				return tooltip.length() > 6 ? tooltip.append("</html>").toString() : null;
			}
		};
		table.setRowSorter(sorter);
		// With every column unsortable the sorter only filters, so rows keep load order and the
		// parity striping follows screen positions.
		for (var column = 0; column < model.getColumnCount(); column++) {
			sorter.setSortable(column, false);
		}
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// At factor 1 this is 46 pixels: the 34-pixel photo box plus 6 pixels of padding above and
		// below.
		table.setRowHeight(size(46));
		table.setShowVerticalLines(false);
		table.setGridColor(new Color(225, 225, 225));
		table.getTableHeader().setReorderingAllowed(false);
		// The model returns the whole recipient for every cell, so each column needs its own
		// renderer to pick its fields.
		table.getColumnModel().getColumn(0).setCellRenderer(new PatientCellRenderer());
		table.getColumnModel().getColumn(0).setPreferredWidth(size(290));
		table.getColumnModel().getColumn(1).setCellRenderer(new BirthDateCellRenderer());
		table.getColumnModel().getColumn(1).setPreferredWidth(size(120));
		table.getColumnModel().getColumn(2).setCellRenderer(new InsuranceCellRenderer());
		table.getColumnModel().getColumn(2).setPreferredWidth(size(170));
		table.getColumnModel().getColumn(3).setCellRenderer(new StatusCellRenderer());
		table.getColumnModel().getColumn(3).setPreferredWidth(size(180));
		table.setPreferredScrollableViewportSize(new Dimension(size(780), size(430)));

		tfSearch.setToolTipText("Nach Name oder Patientennummer filtern");
		// Every edit of the search text refilters at once.
		tfSearch.getDocument().addDocumentListener((DocumentAdapter) event -> applyFilter());
		cbErrorsOnly.setMnemonic(KeyEvent.VK_F);
		// Toggling updates the title, the status column header, the filter and the footer.
		cbErrorsOnly.addActionListener(event -> switchView());

		var plSearch = new JPanel(new FlowLayout(FlowLayout.LEFT, size(5), 0));
		plSearch.add(new JLabel(Icons.getImageIcon("16", "actions", "edit-find")));
		plSearch.add(tfSearch);
		var plCheckbox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		plCheckbox.add(cbErrorsOnly);

		var btExport = new JButton("Fehlerliste als PAL exportieren", Icons.getImageIcon("16", "actions", "document-export"));
		// Enabled when the job already counts errors locally; otherwise the server is asked below.
		btExport.setEnabled(job.getErrorCount() > 0);
		if (!btExport.isEnabled()) {
			btExport.setToolTipText("Bislang sind keine Fehler aufgetreten");
			// Am Server nachprüfen, ob doch schon Fehler vorliegen.
			evaClient.getSwExecutorService().submit(() -> {
				try {
					var result = evaClient.getEVAConnector().executeCommand(job.getUCI(),
							"W $$hasAnyError^EVAMAILJ(" + job.getJobID() + ")");
					// Only the exact reply "1" enables the button. Any other reply leaves it
					// disabled, and a failed call is only logged.
					if (result.equals("1")) {
						SwingUtilities.invokeLater(() -> {
							btExport.setEnabled(true);
							btExport.setToolTipText(null);
						});
					}
				} catch (MumpsExecuteException | RemoteException ex) {
					evaClient.getLogger().log(Level.WARNING, "Massenversand: Fehlerprüfung für den PAL-Export des Jobs "
							+ job.getJobID() + " fehlgeschlagen", ex);
				}
			});
		}
		btExport.addActionListener(event -> exportErrorPal());
		var btExportInfo = new JButton(Icons.getImageIcon("16", "actions", "help-about"));
		btExportInfo.setToolTipText("Was macht der PAL-Export?");
		// The text names the same module as exportErrorPal: the last four characters of the job
		// ID, padded with zeros, so job "7" gives MAVERS0007 and job "12345" gives MAVERS2345.
		btExportInfo.addActionListener(event -> EvaOkDialog.getInstance(evaClient).showDialog(this, null,
				0, "EVA-Mail: Massenversand", "Fehler als PAL exportieren",
				"<html>Für die einfache manuelle Nachbearbeitung aller im Rahmen des Massenversands aufgetretenen"
						+ "<br>Fehler kann mit Klick auf den Button <b>\"Fehler als PAL exportieren\"</b> eine Patientenliste angelegt"
						+ "<br>werden, die alle Patienten findet, bei denen Fehler aufgetreten sind."
						+ "<br><br>Die PAL wird <b>\"MAVERS Fehler #" + job.getJobID() + "\"</b> heißen, die Patientennummern"
						+ " über den Textbaustein<br>\"MAVERS" + StringUtils.leftPad(job.getJobID()
								.substring(Math.max(job.getJobID().length() - 4, 0)), 4, "0")
						+ "\" beziehen und kann jederzeit neu angelegt oder gelöscht werden.</html>"));

		var plExport = new JPanel(new FlowLayout(FlowLayout.RIGHT, size(5), 0));
		plExport.add(btExport);
		plExport.add(btExportInfo);
		var plTop = new JPanel(new GridBagLayout());
		plTop.setBorder(BorderFactory.createEmptyBorder(size(8), size(8), size(8), size(8)));
		plTop.add(plSearch, Misc.createGBC(0, 0, 1));
		plTop.add(new JPanel(), Misc.createGBC(1, 0, -1));
		var gbc = Misc.createGBC(2, 0, 1);
		gbc.anchor = GridBagConstraints.CENTER;
		plTop.add(plCheckbox, gbc);
		plTop.add(new JPanel(), Misc.createGBC(3, 0, 1,
				new Insets(0, (int) (20 * evaClient.getFontSizeFactor()), 0, 0)));
		plTop.add(plExport, Misc.createGBC(4, 0, 1, -1));

		var btClose = new JButton("Schließen", Icons.getImageIcon("16", "actions", "application-exit"));
		btClose.setMnemonic(KeyEvent.VK_C);
		btClose.addActionListener(event -> SwingUtilities.invokeLater(this::dispose));
		var plBottom = new JPanel(new BorderLayout());
		lbCount.setBorder(BorderFactory.createEmptyBorder(0, size(10), 0, 0));
		plBottom.add(lbCount, BorderLayout.WEST);
		var plCloseButton = new JPanel(new FlowLayout(FlowLayout.RIGHT, size(8), size(6)));
		plCloseButton.add(btClose);
		plBottom.add(plCloseButton, BorderLayout.EAST);

		var scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, size(8), 0, size(8)));
		scrollPane.getViewport().setBackground(table.getBackground());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(plTop, BorderLayout.NORTH);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(plBottom, BorderLayout.SOUTH);
		// Enter closes the dialog through the default button.
		getRootPane().setDefaultButton(btClose);
		var escapeAdapter = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					SwingUtilities.invokeLater(MassMailPatientListDialog.this::dispose);
				}
			}
		};
		// Escape handling is attached to every component present at this point, so Escape closes
		// the dialog from whichever child has focus.
		Misc.getAllComponentsRecursively(this).forEach(component -> component.addKeyListener(escapeAdapter));

		// Title, header, filter and footer text are set before pack, so the layout is computed
		// with the final content.
		switchView();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		// Info-Button auf die Höhe des Export-Buttons bringen.
		Misc.setComponentSize(btExportInfo, new Dimension(btExportInfo.getWidth(), btExport.getHeight()));
		setLocationRelativeTo(evaClient.getMainFrame());
		
		// Any click first selects the row under the pointer, so the double-click and the popup
		// both act on the clicked row.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				var viewRow = table.rowAtPoint(e.getPoint());
				if (viewRow == -1) {
					return;
				}
				if (table.getSelectedRow() != viewRow) {
					table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
				}
				// JTable.getValueAt converts the view row itself, and the model returns the
				// recipient for any column, so column 0 is enough.
				var recipient = (MassMailRecipient) table.getValueAt(table.rowAtPoint(e.getPoint()), 0);
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					// The dialog is closed before the patient switch. A failed switch is only
					// logged, and the dialog stays closed.
					MassMailPatientListDialog.this.dispose();
					try {
						evaClient.switchToPatient(evaClient.getUCI(), true, Long.parseLong(recipient.pnr()));
					} catch (MumpsExecuteException | RemoteException ex) {
						evaClient.getLogger().log(Level.WARNING, "Patient " + recipient.pnr()
								+ " konnte nicht aufgerufen werden", ex);
					}
				} else if (SwingUtilities.isRightMouseButton(e)) {
					var popupMenu = new JPopupMenu();
					// The popup entry does the same as a double-click: close the dialog, then
					// switch to the patient.
					var action = new AbstractTerminActions.AbstractCallPatientAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							MassMailPatientListDialog.this.dispose();
							try {
								evaClient.switchToPatient(evaClient.getUCI(), true, Long.parseLong(recipient.pnr()));
							} catch (MumpsExecuteException | RemoteException ex) {
								evaClient.getLogger().log(Level.WARNING, "Patient " + recipient.pnr()
										+ " konnte nicht aufgerufen werden", ex);
							}
						}
					};
					action.putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "medical", "Patient-man"));
					action.putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "medical", "Patient-man"));
					popupMenu.add(new JMenuItem(action));
					popupMenu.show(table, e.getX(), e.getY());
				}
			}
		});
	}

	/** Stellt die Anzeige auf Patientenliste oder Fehlerliste um. */
	private void switchView() {
		// The title falls back to "Massenversand" plus the job ID when the job has no description.
		setTitle((errorView() ? "Fehlerliste" : "Patientenliste") + "  –  "
				+ (job.getDescription().isEmpty() ? "Massenversand " + job.getJobID() : job.getDescription()));
		// Only the header of column 3 depends on the view; the repaint makes the new header text
		// appear.
		table.getColumnModel().getColumn(3).setHeaderValue(errorView() ? "Fehlermeldung" : "Status");
		table.getTableHeader().repaint();
		applyFilter();
	}

	private boolean errorView() {
		return cbErrorsOnly.isSelected();
	}

	/**
	 * Hängt einen gerade geladenen Block von Empfängern an und aktualisiert die Anzeige.
	 */
	void addRecipients(List<MassMailRecipient> block) {
		// firstRow is the index of the first new row; with 200 loaded, a block of 50 fires rows
		// 200 to 249.
		var firstRow = recipients.size();
		recipients.addAll(block);
		model.fireTableRowsInserted(firstRow, recipients.size() - 1);
		// New rows change both the visible count and the total count.
		updateCount();
	}

	/**
	 * Meldet das Ende (oder den Abbruch) des Nachladens.
	 */
	void loadingFinished(String errorMessage) {
		// Clears the loading hint. errorMessage null marks a normal end; otherwise its text is
		// appended to the footer.
		loading = false;
		loadErrorText = errorMessage;
		updateCount();
	}

	/**
	 * Filtert die Anzeige nach Name oder Patientennummer und in der Fehleransicht auf Fehler.
	 */
	private void applyFilter() {
		// The search text is trimmed and lowercased with the German locale for a case-insensitive
		// name match.
		var filter = tfSearch.getText().trim().toLowerCase(Locale.GERMANY);
		var errorsOnly = errorView();
		// With no search text and not in error view, a null filter shows every row without
		// checking each one.
		sorter.setRowFilter(filter.isEmpty() && !errorsOnly ? null : new RowFilter<RecipientTableModel, Integer>() {
			@Override
			public boolean include(Entry<? extends RecipientTableModel, ? extends Integer> entry) {
				// The identifier is the model index into recipients.
				var recipient = recipients.get(entry.getIdentifier());
				// The error view hides every status other than "error".
				if (errorsOnly && !recipient.status().equals("error")) {
					return false;
				}
				// Names match as case-insensitive substrings and patient numbers as plain
				// substrings, so "müll" finds "Müller" and "123" finds "401234".
				return filter.isEmpty()
						|| recipient.name().toLowerCase(Locale.GERMANY).contains(filter)
						|| recipient.pnr().contains(filter);
			}
		});
		// Refiltering changes the visible count shown in the footer.
		updateCount();
	}

	/**
	 * Aktualisiert die Fußleiste mit der (ggf. gefilterten) Anzahl der Patienten bzw. Fehler.
	 */
	private void updateCount() {
		// After filtering, getRowCount is the number of visible rows.
		var visibleCount = table.getRowCount();
		// In error view the total counts the failed recipients loaded so far, not the job's own
		// error counter.
		var totalCount = errorView()
				? (int) recipients.stream().filter(recipient -> recipient.status().equals("error")).count()
				: recipients.size();
		var suffix = errorView() ? " Fehler" : " Patienten";
		// For example, with 12 errors loaded and a search matching 3, the error view shows "3 von
		// 12 Fehler"; without a search it shows "Gesamt: 12 Fehler".
		var text = visibleCount == totalCount
				? "Gesamt: " + COUNT_FORMAT.format(totalCount) + suffix
				: COUNT_FORMAT.format(visibleCount) + " von " + COUNT_FORMAT.format(totalCount) + suffix;
		// The loading hint takes precedence; the error text appears only after loading has ended.
		if (loading) {
			text += "  (wird geladen …)";
		} else if (loadErrorText != null) {
			text += "  –  " + loadErrorText;
		}
		// A fresh JLabel supplies the look-and-feel default color, which restores normal text
		// after the error color.
		lbCount.setForeground(loadErrorText != null ? ERROR_COLOR : new JLabel().getForeground());
		lbCount.setText(text);
	}

	/**
	 * Liefert das gecachte Patientenfoto oder null und stößt das Nachladen im Hintergrund an.
	 */
	private ImageIcon photoFor(MassMailRecipient recipient) {
		// Returns null until the background load has finished; the patient renderer shows initials
		// meanwhile.
		var photo = photoCache.get(recipient.pnr());
		// Set.add returns false for a number already requested, so only the first call submits a
		// load, even after a failed load.
		if (photo == null && photoRequested.add(recipient.pnr())) {
			evaClient.getSwExecutorService().submit(() -> loadPhoto(recipient.pnr()));
		}
		return photo;
	}

	/**
	 * Lädt das Patientenfoto vom Server und legt es skaliert in den Cache.
	 * Fehlt ein Foto oder lässt es sich nicht lesen, bleibt es weg (Initialen).
	 */
	private void loadPhoto(String pnr) {
		try {
			var evaConnector = evaClient.getEVAConnector();
			// Photos are grouped by patient number divided by 1000: patient 123456 is read from
			// ".../<uci>/patfoto/123/patfoto_<uci>_123456".
			var uciLower = job.getUCI().toLowerCase();
			var path = evaConnector.getPathToEvaintOnServer() + "/" + uciLower + "/patfoto/"
					+ (Long.parseLong(pnr) / 1000) + "/patfoto_" + uciLower + "_" + pnr;
			var data = evaConnector.getSmallFileFromServer(path);
			// A missing or empty file leaves the number in photoRequested, so initials stay for
			// that patient.
			if (data == null || data.length == 0) {
				return;
			}
			var image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null) {
				return;
			}
			// Two pixels smaller than the 34-pixel photo box so the image fits inside its
			// one-pixel line border; at factor 1 this is 32.
			var box = size(34) - 2;
			// Fits the photo inside the box and keeps its aspect ratio: 64×128 at box 32 gives
			// scale 0.25, so 16×32. Math.max keeps extreme ratios from rounding to zero.
			var scale = Math.min((float) box / image.getWidth(), (float) box / image.getHeight());
			var scaled = image.getScaledInstance(Math.max(Math.round(image.getWidth() * scale), 1),
					Math.max(Math.round(image.getHeight() * scale), 1), Image.SCALE_SMOOTH);
			var icon = new ImageIcon(scaled);
			// The cache is written on the Swing thread, where the renderers read it, and the
			// repaint makes them pick up the icon.
			SwingUtilities.invokeLater(() -> {
				photoCache.put(pnr, icon);
				table.repaint();
			});
		} catch (IOException | NumberFormatException ex) {
			// Ohne Foto werden die Initialen angezeigt.
		}
	}

	/**
	 * Zeilenhintergrund: abwechselnd gestreift, Fehlerzeilen rötlich (ebenfalls abwechselnd).
	 */
	private Color rowBackground(JTable table, int viewRow) {
		// The recipient is looked up through the model row so a filtered view colors the right
		// patient, while parity uses the view row so stripes alternate on screen.
		var recipient = recipients.get(table.convertRowIndexToModel(viewRow));
		if (recipient.status().equals("error")) {
			return viewRow % 2 == 0 ? ERROR_BACKGROUND : ERROR_BACKGROUND_ALTERNATE;
		}
		return stripedBackground(table, viewRow);
	}

	/**
	 * Legt nach Rückfrage eine PAL mit allen Patienten an, bei denen Fehler aufgetreten sind,
	 * und ruft sie auf Wunsch direkt auf.
	 */
	private void exportErrorPal() {
		// Same module name as in the info dialog; jobs whose IDs end in the same four characters
		// share one module.
		var textModuleID = "MAVERS" + StringUtils.leftPad(job.getJobID()
				.substring(Math.max(job.getJobID().length() - 4, 0)), 4, "0");
		var palName = "MAVERS Fehler #" + job.getJobID();
		// While the job is still active, the confirmation adds a warning that later failures are
		// not in the list.
		var activeWarning = job.isActive()
				? "<br><br><b><span style='color:red'>Achtung:</span> Der Versand läuft noch.</b> Die Liste umfasst nur die bislang"
				+ "<br>aufgetretenen Fehler; Empfänger, die erst danach fehlschlagen, fehlen darin."
				: "";
		var choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null,
				"EVA-Mail: Massenversand", "Fehler-PAL anlegen",
				"<html>Möchten Sie eine neue Patientenliste namens <b>\"" + palName + "\"</b> anlegen,"
						+ "<br>die alle Patienten umfasst, bei denen im Rahmen des Massenversands<br><b>\""
						+ StringEscapeUtils.escapeHtml4(job.getDescription()) + "\"</b> Fehler aufgetreten sind?"
						+ activeWarning + "</html>", "1", true, "");
		// Only the answer "2" proceeds; any other answer cancels before any server call.
		if (!choice.equals("2")) {
			return;
		}
		try {
			// One command returns the module's existence flag and its first line, joined by
			// character 31, which is the separator that the split below uses.
			var value = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					"W $D(^TTT(\"" + textModuleID + "\")),$C(31),$G(^TTT(\"" + textModuleID + "\",1))");
			// The limit of 2 keeps a character 31 inside the module text from splitting it
			// further.
			var array = value.split("\u001f", 2);
			// Without a separator the export is logged and stopped, with no message to the user.
			if (array.length != 2) {
				evaClient.getLogger().severe("Programmfehler: Rückgabe ≠ $D(…) $C(31) Textbaustein 1. Zeile");
				return;
			}
			// Asks only when the module exists and its first line is not "; " plus palName
			// followed by the end or a non-digit. For palName "MAVERS Fehler #12", "; MAVERS
			// Fehler #123" still asks, while "; MAVERS Fehler #12" does not.
			if (!array[0].equals("0") && !array[1].matches("; " + palName + "($|[^\\d]).*")) {
				choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null,
						"EVA-Mail-Massenversand", "PAL-Textbaustein überschreiben?",
						"<html>Der Textbaustein <b>" + textModuleID + "</b>, dessen Verwendung in der PAL geplant ist,"
								+ " existiert bereits.<br>Möchten Sie ihn überschreiben?&nbsp;&nbsp;(Empfehlung: <b>Ja</b>)</html>",
						"2", true, "");
				if (!choice.equals("2")) {
					return;
				}
			}
			// The server builds the list from the job's errors and writes the new list number,
			// which is used in the message and for the terminal.
			var palNo = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
					MumpsHelper.buildMumpsCall("W $$createErrorPal^EVAMAILJ",
							new Object[]{job.getJobID(), textModuleID, palName}));
			choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null,
					"EVA-Mail-Massenversand", "Fehler-PAL angelegt – direkt aufrufen?",
					"<html>Die Patientenliste <b>" + palName + "</b> (" + palNo + ") enthält alle Patienten,"
							+ "<br>die keine E-Mail erhalten haben oder bei denen die Nachverarbeitung"
							+ "<br>(z. B. die Aktualisierung des Mahnstatus) nicht funktioniert hat."
							+ "<br><br>Möchten Sie die PAL direkt aufrufen?</html>", "2", true, "");
			// Yes closes this dialog and the active plugin, focuses the terminal and types "PAL",
			// Enter, the number, Enter.
			if (choice.equals("2")) {
				dispose();
				evaClient.closeActivePlugin();
				evaClient.getTerminalPanel().getTerminalFrame().requestFocusInWindow();
				try {
					evaClient.getTerminalPanel().getTerminalFrame().write("PAL\r" + palNo + "\r");
				} catch (IOException ex) {
					evaClient.getLogger().log(Level.WARNING, "PAL " + palNo + " konnte nicht geöffnet werden", ex);
				}
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			evaClient.getLogger().log(Level.SEVERE,
					"Fehler-PAL zu EVA-Mail-Massenversand #" + job.getJobID() + " konnte nicht angelegt werden", ex);
			EvaOkDialog.getInstance(evaClient).showDialog(this, null,
					2, "EVA-Mail-Massenversand",
					"Anlegen der Fehler-PAL fehlgeschlagen",
					"<html>Das Anlegen der Fehler-PAL zu EVA-Mail-Massenversand #" + job.getJobID()
							+ " ist fehlgeschlagen.<br>Bitte versuchen Sie es später erneut.</html>");
		}
	}

	private static Color stripedBackground(JTable table, int row) {
		// With no alternate color from the look and feel, every row gets the table background;
		// otherwise odd rows use the alternate color.
		var alternateColor = UIManager.getColor("Table.alternateRowColor");
		var base = alternateColor == null || row % 2 == 0 ? table.getBackground() : alternateColor;
		return new Color(base.getRGB()); // als einfache Color, nicht als UIResource
	}

	/**
	 * Only "M" and "W" get a symbol, with a trailing space; any other value adds nothing before
	 * the name.
	 */
	private static String genderSymbol(String gender) {
		return switch (gender) {
			case "M" -> "♂ ";
			case "W" -> "♀ ";
			default -> "";
		};
	}


	/**
	 * Expects dd.MM.yyyy and adds the age in whole years, counted to today by Period. Text that
	 * does not parse is shown unchanged without an age.
	 */
	private static String birthDateWithAge(String birthDate) {
		try {
			var date = LocalDate.parse(birthDate, BIRTH_DATE_FORMAT);
			return birthDate + " (" + Period.between(date, LocalDate.now()).getYears() + "J)";
		} catch (DateTimeParseException ex) {
			return birthDate;
		}
	}

	/**
	 * Scales a pixel value by the font factor and rounds: factor 1.25 turns 34 into 42.5, rounded
	 * to 43.
	 */
	private int size(int px) {
		return Math.round(px * fontSizeFactor);
	}

	/**
	 * Every cell returns the whole recipient, and each column's renderer picks the fields it
	 * shows.
	 */
	private class RecipientTableModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			return recipients.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int column) {
			return switch (column) {
				case 0 -> "Patient";
				case 1 -> "Geburtsdatum";
				case 2 -> "Versicherung";
				// Column 3's header is later replaced by switchView, depending on the view.
				default -> "Status";
			};
		}

		@Override
		public Object getValueAt(int row, int column) {
			return recipients.get(row);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	/**
	 * Base for the plain-text columns: super supplies look-and-feel colors and the selection look,
	 * then unselected rows get the striped or error background.
	 */
	private abstract class RecipientCellRenderer extends DefaultTableCellRenderer {

		private final Border padding = BorderFactory.createEmptyBorder(0, MassMailPatientListDialog.this.size(6), 0,
				MassMailPatientListDialog.this.size(6));

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// super also resets the foreground, so subclasses that set a color in format override
			// it afterwards.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected) {
				setBackground(rowBackground(table, row));
			}
			format((MassMailRecipient) value, isSelected);
			// Set last to replace the focus border that super installs, so padding stays the same
			// for focused and unfocused cells.
			setBorder(padding);
			return this;
		}

		/**
		 * Setzt den Text (und ggf. Schriftfarbe) je nach Ansicht (Patientenliste/Fehlerliste).
		 */
		abstract void format(MassMailRecipient recipient, boolean isSelected);
	}

	/**
	 * A panel with the photo or initials on the left and two-line HTML text beside it. One
	 * instance paints every row, so each call sets all of its properties again.
	 */
	private class PatientCellRenderer extends JPanel implements TableCellRenderer {

		private final JLabel lbPhoto = new JLabel("", SwingConstants.CENTER);
		private final JLabel lbText = new JLabel();
		private final Border padding;
		/**
		 * Never shown; it only supplies the look-and-feel colors for the current cell.
		 */
		private final DefaultTableCellRenderer colorProbe = new DefaultTableCellRenderer();

		PatientCellRenderer() {
			super(new BorderLayout(MassMailPatientListDialog.this.size(8), 0));
			var boxSize = MassMailPatientListDialog.this.size(34);
			var gap = MassMailPatientListDialog.this.size(6);
			lbPhoto.setOpaque(true);
			lbPhoto.setBackground(Color.WHITE);
			lbPhoto.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			lbPhoto.setFont(lbPhoto.getFont().deriveFont(Font.BOLD, lbPhoto.getFont().getSize() * 1.2f));
			lbPhoto.setPreferredSize(new Dimension(boxSize, boxSize));
			padding = BorderFactory.createEmptyBorder(gap, gap, gap, gap);
			add(lbPhoto, BorderLayout.WEST);
			add(lbText, BorderLayout.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			var recipient = (MassMailRecipient) value;
			// Die L&F-Farben erfragen (selektiert/nicht), ohne sie selbst zu berechnen.
			var probe = colorProbe.getTableCellRendererComponent(table, "", isSelected, false, row, column);
			// Selected rows get the probe's selection color as a plain Color; unselected rows
			// share the other columns' background.
			setBackground(isSelected ? new Color(probe.getBackground().getRGB()) : rowBackground(table, row));
			lbText.setForeground(probe.getForeground());
			// The first render of a row starts the photo load; initials show until the icon
			// arrives and the table repaints.
			var photo = photoFor(recipient);
			lbPhoto.setIcon(photo);
			lbPhoto.setText(photo == null ? recipient.initials() : "");
			lbText.setText("<html><span style='color:gray'>Pat.-Nr. " + recipient.pnr() + "</span><br><b>"
					+ genderSymbol(recipient.gender()) + StringEscapeUtils.escapeHtml4(recipient.name()) + "</b></html>");
			setBorder(padding);
			return this;
		}
	}

	private class BirthDateCellRenderer extends RecipientCellRenderer {

		@Override
		void format(MassMailRecipient recipient, boolean isSelected) {
			// Sets only the text; colors come from the base renderer.
			setText(birthDateWithAge(recipient.birthDate()));
		}
	}

	private class InsuranceCellRenderer extends RecipientCellRenderer {

		@Override
		void format(MassMailRecipient recipient, boolean isSelected) {
			// A gray line with the insurant ID appears above the insurance name only when the ID
			// is not empty.
			setText("<html>" + (recipient.insurantID().isEmpty() ? ""
					: "<span style='color:gray'>" + StringEscapeUtils.escapeHtml4(recipient.insurantID()) + "</span><br>")
					+ StringEscapeUtils.escapeHtml4(recipient.insuranceName()) + "</html>");
		}
	}

	private class StatusCellRenderer extends RecipientCellRenderer {

		@Override
		void format(MassMailRecipient recipient, boolean isSelected) {
			// In error view the filter leaves only failed rows, and the column shows just the
			// error text in red.
			if (errorView()) {
				setText(recipient.error());
				setForegroundUnlessSelected(ERROR_COLOR, isSelected);
				return;
			}
			// "sent" and "error" get their own text and color; any other status counts as pending.
			switch (recipient.status()) {
				case "sent" -> {
					setText("Gesendet");
					setForegroundUnlessSelected(SENT_COLOR, isSelected);
				}
				case "error" -> {
					setText("Fehler: " + recipient.error());
					setForegroundUnlessSelected(ERROR_COLOR, isSelected);
				}
				default -> {
					setText("Ausstehend");
					setForegroundUnlessSelected(Color.GRAY, isSelected);
				}
			}
		}

		/**
		 * Selected rows keep the selection foreground that super has just set.
		 */
		private void setForegroundUnlessSelected(Color color, boolean isSelected) {
			if (!isSelected) {
				setForeground(color);
			}
		}
	}
}
