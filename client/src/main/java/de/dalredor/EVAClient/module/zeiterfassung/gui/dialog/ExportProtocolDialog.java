/*
 * Shows a modal dialog where the user picks a date range and, for admins, one or more users by
 * their code, then writes the matching rows of a log table to a PDF file and opens it. The
 * constructor builds every component, showDialog displays the dialog, and the export button calls
 * exportToPDF, which reads the date boxes and the user box only at that moment. A date listener
 * keeps the start date no later than the end date. The dk field is filled only for non-admins, so
 * only their PDFs get user and period header text.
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
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.gui.table.LogTable;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyDateChooserComboBox;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.HeadlessException;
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
 * Modal export dialog for the time-tracking log; all inputs live in the fields below and are read
 * when exporting.
 */
public class ExportProtocolDialog extends JDialog {

    private EVAClientInterface evaClient;
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JButton exportButton;
    private JButton cancelButton;
    private LogTable logTable;
    private DateExComboBox fromDateComboBox;
    private DateExComboBox toDateComboBox;
    /**
     * Created only when Zeiterfassung.isAdmin is set, so it stays null for other users and is
     * touched only in admin branches.
     */
    private MultiSelectListExComboBox dkComboBox;
    /**
     * Assigned only in the non-admin branch of initComponents; for admins it stays null and the
     * PDF header stays empty.
     */
    private String dk;

    /**
     * Erstellt einen neuen ExportProtocolDialog.
     *
     * @param evaClient Zugriff auf das EVAClientInterface
     * @param logTable die Logtabelle
     */
    public ExportProtocolDialog(EVAClientInterface evaClient, LogTable logTable) {
        this.evaClient = evaClient;
        this.logTable = logTable;
        initComponents();
    }

    /**
     * Initialisiert und layoutet die Komponenten des Dialogs.
     */
    private void initComponents() {
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new MigLayout("fillx"));
        buttonPanel = new JPanel();
        if (Zeiterfassung.isAdmin) {
            // Dokumentationskürzel/Namen der auswählbaren Benutzer laden
            String dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung()";
            // With user groups active, the admin groups are passed as an argument so the command
            // returns only users of those groups.
            if (Zeiterfassung.userGroupsActive) {
                dkCommand = "W $$getDKAndNameInZerf^Zeiterfassung(\"" + Zeiterfassung.getAdminGroups() + "\")";
            }
            // The reply is expected as one line per user in the form code, the separator "$&",
            // then the name.
            String dkString = DBHandler.executeCommandInCurrentUCI(dkCommand);
            dkComboBox = new MultiSelectListExComboBox();
            // Each line must contain the separator, because index 1 of the split is read; for
            // example "XY$&Name" becomes the entry "XY (Name)".
            for (String dkAndName : dkString.split("\n")) {
                // Füge "<Kürzel> (<Name>)" als Eintrag hinzu
                dkComboBox.addItem(dkAndName.split("\\$\\&")[0].trim() + " (" + dkAndName.split("\\$\\&")[1].trim() + ")");
            }
            dkComboBox.setToolTipText("Für Mehrfachauswahl \"STRG\" gedrückt halten");
            centerPanel.add(new JLabel("Dokumentationskürzel: "));
            centerPanel.add(dkComboBox, "wrap,growx");
        } else {
            dk = Zeiterfassung.dkZerf;
        }
        centerPanel.add(new JLabel("Zeitraum: "), "wrap");
        fromDateComboBox = new MyDateChooserComboBox("");
        // Today is the latest selectable date, so no future period can be chosen.
        fromDateComboBox.getDateModel().setMaxDate(Calendar.getInstance());
        toDateComboBox = new MyDateChooserComboBox("");
        toDateComboBox.getDateModel().setMaxDate(Calendar.getInstance());
        // Keeps the range ordered: choosing an end of 03.03 while the start is 10.03 moves the
        // start to 03.03, and the end also becomes the start box's upper limit.
        toDateComboBox.addItemListener((e) -> {
            // Wenn das Ende vor dem Anfang liegt, setze den Anfang auf das Ende
            if (toDateComboBox.getCalendar().before(fromDateComboBox.getCalendar())) {
                fromDateComboBox.setCalendar(toDateComboBox.getCalendar());
            }
            // Setze das maximal wählbare Datum im Anfangsdatum auf das Enddatum
            fromDateComboBox.getDateModel().setMaxDate(toDateComboBox.getCalendar());
        });
        centerPanel.add(new JLabel("Von: "));
        centerPanel.add(fromDateComboBox, "wrap,growx");
        centerPanel.add(new JLabel("Bis: "));
        centerPanel.add(toDateComboBox, "wrap,growx");
        exportButton = new JButton("Exportieren", Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
        // exportToPDF disposes this dialog itself once a file has been chosen.
        exportButton.addActionListener((e) -> {
            this.exportToPDF();
        });
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.addActionListener((e) -> {
            this.dispose();
        });
        buttonPanel.add(exportButton);
        buttonPanel.add(cancelButton);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        // ESC-Taste mit dispose()-Methode als Tastenkürzel verbinden.
        JRootPane root = this.getRootPane();
        // Binds Escape for the whole window so it closes the dialog whichever component has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExportProtocolDialog.this.dispose();
            }
        });
    }

    /**
     * Zeigt den Dialog an.
     */
    public void showDialog() {
        setTitle("Protokoll exportieren");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Because the dialog is modal, setVisible below blocks the caller until the dialog is
        // disposed.
        setModal(true);
        // The preferred size is set before pack(), so pack() sizes the dialog to 500 by 300
        // pixels.
        setPreferredSize(new Dimension(500, 300));
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        setVisible(true);
    }

    /**
     * Exportiert das Log als PDF-Dokument.
     */
    private void exportToPDF() {
        // Ordner, der beim Öffnen des Speicherfensters angezeigt wird
        String lastDirectory = System.getProperty("user.home");
        // Subclassed only to set a title on the dialog that JFileChooser creates.
        JFileChooser chooser = new JFileChooser() {
            @Override
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setTitle("Protokoll als PDF exportieren");
                return dialog;
            }

        };
        // The chooser opens in the Desktop folder under the user's home directory.
        chooser.setCurrentDirectory(new java.io.File(lastDirectory + "/Desktop"));
        FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("PDF-Dateien", "pdf");
        chooser.setFileFilter(pdfFilter);
        // The chooser is parented to the main frame rather than to this dialog, and its approve
        // button reads "Speichern".
        int result = chooser.showDialog(Zeiterfassung.evaClient.getMainFrame(), "Speichern");
        if (result == JFileChooser.APPROVE_OPTION) {
            FileOutputStream pdfOut = null;
            try {
                String filepath = chooser.getSelectedFile().getAbsolutePath();
                // The check is case-sensitive, so "log" becomes "log.pdf" and "log.PDF" becomes
                // "log.PDF.pdf".
                if (!filepath.endsWith(".pdf")) {
                    filepath += ".pdf";
                }
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
                // Converts each picked Calendar to a LocalDate in the Calendar's own time zone,
                // dropping the time of day so the filter below can use whole days.
                LocalDate fromDate = LocalDateTime.ofInstant(fromDateComboBox.getCalendar().toInstant(), fromDateComboBox.getCalendar().getTimeZone().toZoneId()).toLocalDate();
                LocalDate toDate = LocalDateTime.ofInstant(toDateComboBox.getCalendar().toInstant(), toDateComboBox.getCalendar().getTimeZone().toZoneId()).toLocalDate();
                Document document;
                document = new Document();
                // The stream is held in pdfOut so the finally block can close it whether or not
                // export succeeds.
                pdfOut = new FileOutputStream(filepath);
                PdfWriter writer = PdfWriter.getInstance(document, pdfOut);
                // Asks PDF viewers to show the outline panel when the file is opened.
                writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
                // Header beinhaltet Nutzer und Zeitraum / Footer Seitenanzahl und Erstelldatum
                String headerString = "";
                // The code is escaped before it goes into the command, and the returned name is
                // shown next to it, e.g. "Benutzer: XY (Name)".
                if (dk != null && !dk.isEmpty()) {
                    String dkName = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(dk) + "\"))");
                    headerString = "Benutzer: " + dk + " (" + dkName + ")\nZeitraum: " + fromDate.format(formatter) + " - " + toDate.format(formatter);
                }
                HeaderFooter header = new HeaderFooter(new Phrase(headerString, new Font(FontFactory.getFont("Helvetica",
                        (float) 10, Font.BOLD, Color.BLACK))), false);
                header.setAlignment(HeaderFooter.ALIGN_LEFT);
                header.setBorder(HeaderFooter.BOTTOM);
                document.setHeader(header);
                LocalDateTime creationTimeStamp = LocalDateTime.now();
                DateTimeFormatter timeStampFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
                // The true flag numbers the footer, so the current page number follows the "Seite
                // " text.
                HeaderFooter footer = new HeaderFooter(new Phrase("Erstelldatum: " + creationTimeStamp.format(timeStampFormatter)
                        + "\n\nSeite ", new Font(FontFactory.getFont("Helvetica",
                        (float) 10, Font.NORMAL, Color.BLACK))), true);
                footer.setBorder(HeaderFooter.NO_BORDER);
                footer.setAlignment(Rectangle.ALIGN_RIGHT);
                document.setFooter(footer);
                // Header and footer are registered before open(), so they already apply to the
                // first page.
                document.open();
                Paragraph paraTitel = new Paragraph(new Chunk("Protokoll",FontFactory.getFont("Helvetica", 20f, Font.BOLD)));
                paraTitel.setAlignment(Rectangle.ALIGN_CENTER);
                document.add(paraTitel);
                // One PDF column per column of the table view, in view order.
                PdfPTable pdfTable = new PdfPTable(logTable.getColumnCount());
                // The first row, the column titles, repeats at the top of each page the table
                // spans.
                pdfTable.setHeaderRows(1);
                pdfTable.setWidthPercentage(100);
                for (int i = 0; i < logTable.getColumnCount(); i++) {
                    PdfPCell cell = new PdfPCell(new Phrase(logTable.getColumnName(i),
                            new Font(FontFactory.getFont("Helvetica",
                                    (float) 10, Font.BOLD, Color.BLACK))));
                    cell.setBackgroundColor(Color.LIGHT_GRAY);
                    pdfTable.addCell(cell);
                }
                // Für Admins werden nur Zeilen ausgewählter Nutzer exportiert
                List<String> selectedDKList = new ArrayList<>();
                if (Zeiterfassung.isAdmin) {
                    // Entries are the "code (name)" strings built in initComponents; with nothing
                    // selected the list is empty and no data row passes the filter.
                    for (Object group : dkComboBox.getSelectedObjects()) {
                        selectedDKList.add(group.toString());
                    }
                }
                // Walks view rows, so the table's current sorting and filtering decide order and
                // content; model values are fetched through convertRowIndexToModel.
                for (int row = 0; row < logTable.getRowCount(); row++) {
                    if (Zeiterfassung.isAdmin) {
                        // Ist das Kürzel der aktuellen Zeile bei den ausgewählten Nutzern?
                        String dkInTable = logTable.getModel().getValueAt(logTable.convertRowIndexToModel(row), 2).toString();
                        if (!selectedDKList.contains(dkInTable)) {
                            continue;
                        }
                    }
                    // Es werden nur Zeilen aus dem ausgewählten Zeitraum exportiert (Enddatum einschließlich)
                    LocalDateTime timeStamp = (LocalDateTime) logTable.getModel().getValueAt(logTable.convertRowIndexToModel(row), 0);
                    // Keeps the half-open range from start 00:00 up to the day after the end at
                    // 00:00; for 01.03 to 05.03, 05.03 23:59 is exported and 06.03 00:00 is not.
                    if (timeStamp.isBefore(fromDate.atStartOfDay()) || !timeStamp.isBefore(toDate.plusDays(1).atStartOfDay())) {
                        continue;
                    }
                    // Nimm jeden Wert der Zeile und füge ihn zur PDF-Tabelle hinzu
                    for (int column = 0; column < logTable.getColumnCount(); column++) {
                        // Cell text uses view indexes, so it matches the column titles written
                        // above.
                        Object value = logTable.getValueAt(row, column);
                        if (value == null) {
                            value = "";
                        }
                        // Removes anything between angle brackets, so "<b>Login</b>" is written as
                        // "Login".
                        PdfPCell cell = new PdfPCell(new Phrase(value.toString().replaceAll("<[^>]*>", ""),
                                new Font(FontFactory.getFont("Helvetica",
                                        (float) 10, Font.NORMAL, Color.BLACK))));
                        pdfTable.addCell(cell);
                    }
                }
                document.add(pdfTable);
                // Closing the document finishes the PDF before it is handed to the desktop
                // application.
                document.close();
                Desktop dt = Desktop.getDesktop();
                // Opens the finished file in the system's default PDF application.
                dt.open(new File(filepath));
            } catch (FileNotFoundException ex) {
                Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "Die Datei konnte nicht gespeichert werden:\n" + ex.getMessage(),
                        "Protokoll exportieren", JOptionPane.ERROR_MESSAGE);
            } catch (IOException | DocumentException ex) {
                Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, ex);
            } finally {
                // Closing the stream here also covers the paths where document.close() was never
                // reached.
                if (pdfOut != null) {
                    try {
                        pdfOut.close();
                    } catch (IOException closeEx) {
                        Zeiterfassung.evaClient.getLogger().log(Level.SEVERE, null, closeEx);
                    }
                }
            }
            // Runs after any approved export, successful or not; if the file chooser was
            // cancelled, the dialog stays open.
            this.dispose();
        }
    }

}
