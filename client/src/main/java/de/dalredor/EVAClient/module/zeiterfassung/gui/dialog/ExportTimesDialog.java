/*
 * A modal dialog that writes the rows of the shared TimesTable that fall within a chosen date
 * range into a PDF, then opens the file in the desktop's default program. Admins first pick one or
 * more entries from a list fetched by a MUMPS command. The constructor builds the controls, and
 * showDialog displays them. The export button calls exportToPDF, which asks for a file, expands
 * every table row, writes a header, footer and table, adds a saldo line if one entry applies,
 * restores the expansion state and closes the dialog. The dk field decides whether the header text
 * and the saldo appear: the combo box listener sets it, or Zeiterfassung.dkZerf does for
 * non-admins.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.dialog;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.MultiSelectListExComboBox;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.TimesTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.Helpers;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyDateChooserComboBox;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog to export the time tables to a PDF
 *
 */
public class ExportTimesDialog extends JDialog {
	
	private EVAClientInterface evaClient;
	private JPanel mainPanel;
	private JPanel centerPanel;
	private JPanel buttonPanel;
	private JButton exportTimesButton;
	private JButton cancelButton;
	private TimesTable timesTable;
	private DateExComboBox fromDateComboBox, toDateComboBox;
	private MultiSelectListExComboBox dkComboBox;
	/**
	 * Holds the single selected entry as "code (name)" for admins, or Zeiterfassung.dkZerf for
	 * others; null or empty suppresses the header text and the saldo.
	 */
	private String dk;
	/**
	 * Raw output lines of the list command, each expected as "code$&name".
	 */
	private String[] allDKs;

	public ExportTimesDialog(EVAClientInterface evaClient, TimesTable timesTable) {
		this.evaClient = evaClient;
		this.timesTable = timesTable;
		
		initComponents();
	}
	
	private void initComponents() {
		if (evaClient.getIconImages() != null) {
			this.setIconImages(evaClient.getIconImages());
		}
		mainPanel =  new JPanel(new BorderLayout());
		centerPanel = new JPanel(new MigLayout("fillx"));
		buttonPanel = new JPanel();
		
		//Create MultiSelectEx ComboBox
		dkComboBox = new MultiSelectListExComboBox();
		
		if(Zeiterfassung.isAdmin) {
			String dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
			// With user groups active, the admin groups are passed to the same routine as a quoted
			// string argument.
			if(Zeiterfassung.userGroupsActive) {
				dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
			}
			String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
					
			// Each output line becomes one list entry.
			allDKs = dkString.split("\n");
			dkComboBox = new MultiSelectListExComboBox();
			
			for(String dkAndName : allDKs) {
				// Missing parts become empty, so "ABC$&Name" is shown as "ABC (Name)" and a line
				// without the separator as "ABC ()".
				String dkNameSplit[] = dkAndName.split("\\$\\&");
				String dk = dkNameSplit.length > 0 ? dkNameSplit[0].trim():"";
				String dkName = dkNameSplit.length > 1 ? dkNameSplit[1].trim():"";
				
				// exportToPDF matches table rows against this exact text, so the table's
				// Dokukürzel column must hold the same form for a row to be exported.
				dkComboBox.addItem(dk+ " ("+dkName+")");
			}
			
			dkComboBox.setToolTipText("Für Mehrfachauswahl \"STRG\" gedrückt halten");
			
			// dk is set only when exactly one entry is selected. Otherwise it is cleared, so the
			// header text and the saldo lookup are left out.
			dkComboBox.addActionListener((e) -> {
				if(dkComboBox.getSelectedObjects().length == 1) {
					dk = dkComboBox.getSelectedObjects()[0].toString();
				} else {
					dk = null;
				}
			});
			centerPanel.add(new JLabel("Dokumentationskürzel: "));
			centerPanel.add(dkComboBox, "wrap,growx");
		} else {
			// Non-admins get no chooser and are always exported under their own code.
			dk = Zeiterfassung.dkZerf;
		}
		
		centerPanel.add(new JLabel("Zeitraum: "), "wrap");
		fromDateComboBox = new MyDateChooserComboBox("");
		// Neither picker accepts a date after today.
		fromDateComboBox.getDateModel().setMaxDate(Calendar.getInstance());
		toDateComboBox = new MyDateChooserComboBox("");
		toDateComboBox.getDateModel().setMaxDate(Calendar.getInstance());
		// Keeps from <= to: if "from" is the 10th and "to" is changed to the 5th, "from" moves to
		// the 5th and cannot be set past it afterwards.
		toDateComboBox.addItemListener((e) -> {
			if(toDateComboBox.getCalendar().before(fromDateComboBox.getCalendar())) {
				fromDateComboBox.setCalendar(toDateComboBox.getCalendar());
			}
			fromDateComboBox.getDateModel().setMaxDate(toDateComboBox.getCalendar());
		});
		centerPanel.add(new JLabel("Von: "));
		centerPanel.add(fromDateComboBox, "wrap,growx");
		centerPanel.add(new JLabel("Bis: "));
		centerPanel.add(toDateComboBox, "wrap,growx");
		
		exportTimesButton = new JButton("Exportieren", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
		// exportToPDF closes the dialog only after the user approves a file; cancelling the
		// chooser leaves this dialog open.
		exportTimesButton.addActionListener((e) -> {
			exportToPDF();
		});
		
		cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		cancelButton.addActionListener((e) -> {
			dispose();
		});
		
		buttonPanel.add(exportTimesButton);
		buttonPanel.add(cancelButton);
		
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		setContentPane(mainPanel);
		
		// Escape anywhere in the window closes the dialog, just like the cancel button.
		JRootPane root = getRootPane();

		//Register "escape" for dispose
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		"ESCAPE");

		root.getActionMap().put("ESCAPE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}
	
	/**
	 * Because the dialog is modal, setVisible blocks the caller until the dialog is disposed.
	 */
	public void showDialog() {
		this.setTitle("Zeiten exportieren");
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setModal(true);
		this.setPreferredSize(new Dimension(500, 300));
		pack();
		this.setLocationRelativeTo(evaClient.getMainFrame());
		this.setVisible(true);
	}
	
	private void exportToPDF() {
		String lastDirectory = System.getProperty("user.home");
		final JFileChooser chooser = new JFileChooser() {
			@Override
			protected JDialog createDialog(java.awt.Component parent) throws java.awt.HeadlessException {
				JDialog dialog = super.createDialog(parent);
				dialog.setTitle("Zeiten als PDF exportieren");
				return dialog;
			}
		};
		// Starts in the Desktop folder below the user's home directory.
		chooser.setCurrentDirectory(new File(lastDirectory + "/Desktop"));
		FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("PDF-Dateien", "pdf");
		chooser.setFileFilter(pdfFilter);
		int result = chooser.showDialog(Zeiterfassung.evaClient.getMainFrame(), "Speichern");
		if (result == JFileChooser.APPROVE_OPTION) {
			// Save expansion state before export
			Map<String, Boolean> expansionStateMap = timesTable.getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel()
					.getExpansionState();
			// Stays null until the stream is opened, so the finally block only closes a stream
			// that actually exists.
			FileOutputStream pdfOut = null;
			try {
				String filepath = chooser.getSelectedFile().getAbsolutePath();
				// The check is case-sensitive: "bericht" becomes "bericht.pdf", but "x.PDF"
				// becomes "x.PDF.pdf".
				if (!filepath.endsWith(".pdf")) {
					filepath += ".pdf";
				}

				// Each Calendar is converted in its own time zone, so the LocalDate matches the
				// day shown in the picker.
				LocalDate fromDate = LocalDateTime
						.ofInstant(fromDateComboBox.getCalendar().toInstant(),
								fromDateComboBox.getCalendar().getTimeZone().toZoneId())
						.toLocalDate();
				LocalDate toDate = LocalDateTime
						.ofInstant(toDateComboBox.getCalendar().toInstant(), toDateComboBox.getCalendar().getTimeZone().toZoneId())
						.toLocalDate();

				// Create document
				Document document = new Document(PageSize.A4, 10, 10, 50, 50);
				final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

				// Write document
				pdfOut = new FileOutputStream(filepath);
				// The writer must be attached to the document before document.open for any content
				// to reach the file.
				PdfWriter writer = PdfWriter.getInstance(document, pdfOut);
				writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);

				// Set header
				String headerString = "";
				// A header is always set, but its text stays empty when no single entry applies.
				if(!(dk == null || dk.isEmpty())) {
					headerString = "Benutzer: "+dk + "\nZeitraum: "+fromDate.format(formatter)+" - "+toDate.format(formatter);
				}
				// false means no page number is added to the header.
				HeaderFooter header = new HeaderFooter(
						new Phrase(headerString, new Font(FontFactory.getFont("Helvetica", 10, Font.BOLD, Color.BLACK))),
						false);
				header.setAlignment(HeaderFooter.ALIGN_LEFT);
				header.setBorder(Rectangle.BOTTOM);
				document.setHeader(header);

				// Set footer
				LocalDateTime timeStamp = LocalDateTime.now();
				DateTimeFormatter timeStampFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
				// true appends the page number after "Seite ", so the footer ends with "Seite 3"
				// on the third page.
				HeaderFooter footer = new HeaderFooter(new Phrase(
						"Erstelldatum: " + timeStamp.format(timeStampFormatter) + "\n\nSeite ",
						new Font(FontFactory.getFont("Helvetica", 10, Font.NORMAL, Color.BLACK))), true);
				footer.setBorder(Rectangle.NO_BORDER);
				footer.setAlignment(HeaderFooter.ALIGN_RIGHT);
				document.setFooter(footer);

				// Header and footer are set before open so they appear from the first page on.
				document.open();
				
				// Write table
				PdfPTable pdfTable = new PdfPTable(timesTable.getModel().getColumnCount() - 2);
				// The first row is repeated as the header on every page.
				pdfTable.setHeaderRows(1);
				pdfTable.setWidthPercentage((float) 100.0);

				// Expand table before writing in PDF
				timesTable.expandAll();

				// Admins see all columns except 1 and 2, others start at column 2
				int startColum = 2;
				if(Zeiterfassung.isAdmin)startColum = 0; 
				// Write header cells
				for (int i = startColum; i < timesTable.getColumnCount(); i++) {
					if(Zeiterfassung.isAdmin && (i == 1 || i == 2)) continue;
					PdfPCell cell = new PdfPCell(new Phrase(
							timesTable.getColumnName(i).replaceAll("<[^>]*>", ""),
							new Font(FontFactory.getFont("Helvetica", 10, Font.BOLD, Color.BLACK))));
					cell.setBackgroundColor(Color.LIGHT_GRAY);
					pdfTable.addCell(cell);
				}

				// Selections are turned into strings so they can be compared with the Dokukürzel
				// cell text.
				List<String> selectedDKList = new ArrayList<String>();
				for(Object d : dkComboBox.getSelectedObjects()) {
					selectedDKList.add(d.toString());
				}
				
				// Write tables cells
				for (int row = 0; row < timesTable.getRowCount(); row++) {
					if(Zeiterfassung.isAdmin) {
						// Admin rows whose Dokukürzel is not selected are skipped, so an admin
						// with nothing selected gets only the header row.
						String dkInTable = timesTable.getValueAt(row, timesTable.getAggregateTableModel().findColumn("Dokukürzel")).toString().trim();
						if(!selectedDKList.contains(dkInTable)) {
							continue;
						}
					}
					// The date is read from the model through convertRowIndexToModel because view
					// and model order can differ; the range is inclusive at both ends.
					LocalDate dateInTable = (LocalDate) timesTable.getModel().getValueAt(timesTable.convertRowIndexToModel(row),
							timesTable.getAggregateTableModel().findColumn("Tag"));
					if (!dateInTable.isBefore(fromDate) && !dateInTable.isAfter(toDate)) {
						for (int column = startColum; column < timesTable.getColumnCount(); column++) {
							if(Zeiterfassung.isAdmin && (column == 1 || column == 2)) continue;
							Object value = timesTable.getValueAt(row, column);
							// Empty cells still get a PDF cell so that every row keeps the table's
							// column count.
							if (value == null) {
								value = "";
							}
							// HTML markup used for display is stripped, so
							// "<html><b>8:00</b></html>" becomes "8:00".
							PdfPCell cell = new PdfPCell(new Phrase(value.toString().replaceAll("<[^>]*>", ""),
									new Font(FontFactory.getFont("Helvetica", 10, Font.NORMAL, Color.BLACK))));
							pdfTable.addCell(cell);
						}
					}
				}

				document.add(pdfTable);

				if (!(dk == null || dk.isEmpty())){
					// Insert total saldo (has to be calculated from Database)
					String saldo = DBHandler.executeCommandInZerfUCI(
							"W $G(^ZEITERFASSUNG(\"stechuhr\",\"" + MumpsHelper.escapeQuotationMarks(dk.split("\\(")[0].trim()) + "\",\"saldo\"))")
							.trim();
	
					// An empty database result is shown as "00:00"; otherwise the number is
					// formatted by Helpers.getTimeString.
					if (!saldo.isEmpty()) {
						saldo = Helpers.getTimeString(Long.parseLong(saldo), false);
					} else {
						saldo = "00:00";
					}
	
					Paragraph summary = new Paragraph();
					summary.add(new Chunk("Gesamtsaldo: " + saldo + " Stunden",
							new Font(FontFactory.getFont("Helvetica", 10, Font.BOLD, Color.BLACK))));
					document.add(summary);
				}

				// Closing finishes the PDF, so the file is complete before the default program
				// opens it.
				document.close();

				// open the document in default program
				Desktop dt = Desktop.getDesktop();
				dt.open(new File(filepath));
			} catch (FileNotFoundException ex) {
				Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
				JOptionPane.showMessageDialog(this, "Die Datei konnte nicht gespeichert werden:\n" + ex.getMessage(),
						"Zeiten exportieren", JOptionPane.ERROR_MESSAGE);
			} catch (IOException | DocumentException ex) {
				Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
			} finally {
				// The stream is closed whether or not the export succeeded.
				if (pdfOut != null) {
					try {
						pdfOut.close();
					} catch (IOException closeEx) {
						Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, closeEx);
					}
				}
			}
			// The expansion state is restored after any approved export, including a failed one,
			// and the dialog is then closed.
			timesTable.getAggregateTableModel().getPivotDataModel().getRowHeaderTableModel().setExpansionState(expansionStateMap);
			dispose();
		}
	}
}
