/*
 * Shows a modal dialog that prints a BG invoice for the current patient, either to a printer or as
 * a PDF. The constructor runs init, which checks through InvoiceMumpsHelper that a BG address
 * exists and that there is an open invoice or an earlier printed one. If either check fails, it
 * shows a message and closes the plugin instead of building the UI. Otherwise there are two tabs:
 * a new-invoice tab with a type list and a template list, and a PrintOldPanel tab for invoices
 * already printed. The buttons are enabled only when the selected tab has a complete selection.
 * startPrint takes the selections on the event thread and runs printObject in a SwingWorker, which
 * loads the template, replaces its head and invoice blocks, builds a PostScriptWriter, converts to
 * PDF, prints it or hands it off, and then records billing and print information.
 */
package de.dalredor.EVAClient.module.rechnung.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.rechnung.gui.components.PrintOldPanel;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.OldBGInvoice;
import de.dalredor.EVAClient.module.rechnung.object.PostScriptWriter;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.print.PrintService;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

import util.Misc;

public class BGPrintDialog extends JDialog implements ListSelectionListener {

    private final EVAClientInterface evaClient;
    private JPanel mainPanel;
    private JPanel settingsPanel;
    private PrintOldPanel oldInvoicePanel;
    private JList rFormulaList;
    private JList headList;
    private JScrollPane rFormulaScrollPane;
    private JScrollPane headScrollPane;
    private JButton printbt;
    private JButton printPDFbt;
    /**
     * Pair of patient ID and name, set only when the server's list of open BG invoices contains
     * the current patient; null means the new-invoice tab is disabled and cannot print.
     */
    private Tuple<Integer, String> openInvoicePatient;
    /**
     * Main-page and follow-page element lists; setupSelectedTemplate creates them anew for each
     * print job on the worker thread, and setupFixedBlocks then prunes and extends them.
     */
    private ArrayList<ImageElement> allImageElements;
    private ArrayList<TextPaneElement> allTextFields;
    private ArrayList<ImageElement> followImage;
    private ArrayList<TextPaneElement> followText;
    private JTabbedPane tabpane;
    /**
     * Number and date of the invoice being printed, set in printObject, either from the server for
     * a new invoice or from the chosen old invoice; the number is also passed to the PDF
     * conversion.
     */
    private String rechnungsNummer;
    private String rechnungsDatum;

    /**
     * Ob eine Aktion (Drucken/PDF-Erzeugen), in der sich der Dialog nicht
     * schliessen lässt, gerade läuft.
     */
    private boolean printing = false;

    /**
     * Ob der Dialog angezeigt werden darf. Kann durch Errorhandling angepasst
     * werden.
     */
    private boolean canPrint = true;

    /**
     *
     * Konstruktor
     *
     * @param evaClient
     */
    public BGPrintDialog(EVAClientInterface evaClient) {
        // The superclass has no owner, so placement relative to the main frame happens later in
        // showDialog.
        super();
        this.evaClient = evaClient;
        // init builds the UI and calls showDialog, but it never makes the dialog visible; the
        // caller's setVisible(true) does that, filtered by canPrint.
        init();
    }

    /**
     * Zeigt den Dialog an oder verbirgt ihn; das Anzeigen wird unterbunden,
     * wenn nicht gedruckt werden kann.
     *
     * @param printable
     */
    @Override
    public void setVisible(boolean printable) {
        // After doNotOpen has set canPrint to false, a request to show the dialog is ignored, so
        // an aborted dialog never appears while the plugin closes; hiding is always allowed.
        if (printable && !canPrint) {
            return;
        }
        super.setVisible(printable);
    }

    /**
     * Allgemeine Initialisierung des Dialogs.
     */
    private void init() {
        final Border blackline;
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        // Checked before any component is created; returning here leaves tabpane, the lists and
        // the buttons null, which is why updatePrintActive tests tabpane for null.
        if (InvoiceMumpsHelper.getBGAdress(evaClient, (int) evaClient.getPatientID()) == null) {
            doNotOpen("Keine BG-Kasse hinterlegt", "<html>Für diesen Patienten ist keine BG-Kasse hinterlegt.<br>"
                    + "Bitte tragen Sie diese ein und starten Sie den BG-Rechnungsdruck erneut.</html>");
            return;
        }
        // Gap scaled by the client font factor and truncated, e.g. factor 1.5 gives (int) 7.5 = 7
        // pixels.
        int smallGap = (int) (5f * evaClient.getFontSizeFactor());
        blackline = BorderFactory.createLineBorder(Color.black);
        mainPanel = new JPanel(new GridBagLayout());
        settingsPanel = new JPanel(new GridBagLayout());
        tabpane = new JTabbedPane();
        DefaultListModel headModel = new DefaultListModel();

        // Keys of this map are patient IDs; only an entry for the current patient counts as an
        // open invoice here.
        TreeMap<Integer, String> openPatientNames = InvoiceMumpsHelper.getOpenBGInvoiceNames(evaClient);
        final int currentPatientID = (int) evaClient.getPatientID();
        if (openPatientNames != null) {
            if (openPatientNames.containsKey(currentPatientID)) {
                openInvoicePatient = new Tuple<>(currentPatientID, openPatientNames.get(currentPatientID));
            }
        }
        ArrayList<OldBGInvoice> oldInvoices = InvoiceMumpsHelper.getOldBGInvoices(evaClient, currentPatientID);
        // The dialog is only useful when at least one tab has something to print: an open invoice
        // for the new tab or earlier invoices for the old tab.
        if (openInvoicePatient == null
            && (oldInvoices == null || oldInvoices.isEmpty())) {
            doNotOpen("Keine Rechnung vorhanden", "<html>Für diesen Patienten liegt keine offene BG-Rechnung vor<br>"
                    + "und es wurde bisher auch keine gedruckt.<br>"
                    + "Bitte bereiten Sie die BG-Liquidation zuerst vor (BLM).</html>");
            return;
        }
        rFormulaList = new JList<>();
        DefaultListModel rFormulaModel = new DefaultListModel();
        // Entry keys are negative type codes; printObject later stores -2 (R1) as type 1 and any
        // other key as type 2.
        rFormulaModel.addElement(new Tuple<>(-2, "R1"));
        rFormulaModel.addElement(new Tuple<>(-3, "R2"));
        rFormulaList.setModel(rFormulaModel);
        rFormulaList.setCellRenderer(new MyListCellRenderer());
        rFormulaList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Without an open invoice the type list stays disabled, matching the disabled new-invoice
        // tab.
        rFormulaList.setEnabled(openInvoicePatient != null);
        rFormulaList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                // The template list becomes usable only once a type is chosen; intermediate
                // adjusting events are skipped so the buttons are updated once per final
                // selection.
                headList.setEnabled(((JList) e.getSource()).getSelectedIndices().length != 0);
                updatePrintActive();
            }
        });
        rFormulaList.setVisibleRowCount(7);
        rFormulaScrollPane = new JScrollPane(rFormulaList);
        // Shows a black border around the scroll pane only while its list has keyboard focus, as a
        // focus indicator.
        rFormulaList.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                rFormulaScrollPane.setBorder(blackline);
            }

            @Override
            public void focusLost(FocusEvent e) {
                rFormulaScrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
        });

        // Template names are always requested for type "R1", whatever type is later chosen; the
        // map keys are the template indices passed on to printObject, and the TreeMap yields them
        // in ascending key order.
        TreeMap<Integer, String> headNames = InvoiceMumpsHelper.getTemplateNames("R1", evaClient, "main", false);
        headList = new JList<>();
        for (int key : headNames.keySet()) {
            headModel.addElement(new Tuple<>(key, headNames.get(key)));
        }
        headList.setModel(headModel);
        headList.setCellRenderer(new MyListCellRenderer());
        headList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Starts disabled and is enabled by the type list's selection listener.
        headList.setEnabled(false);
        headList.setVisibleRowCount(7);
        headScrollPane = new JScrollPane(headList);
        headList.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                headScrollPane.setBorder(blackline);
            }

            @Override
            public void focusLost(FocusEvent e) {
                headScrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
        });
        headList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updatePrintActive();
            }
        });
        printbt = new JButton("Druck");
        printbt.setEnabled(false);
        // The system print dialog chooses the printer; cancelling it, or ending with no print
        // service, leaves the dialog unchanged with no print started.
        printbt.addActionListener(e -> {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            if (!printerJob.printDialog()) {
                return;
            }
            PrintService printService = printerJob.getPrintService();
            if (printService == null) {
                return;
            }
            startPrint(printService);
        });
        printPDFbt = new JButton("PDF Druck");
        printPDFbt.setEnabled(false);
        // A null print service is the signal for PDF mode throughout startPrint, printObject and
        // handlePrint.
        printPDFbt.addActionListener(e -> startPrint(null));

        JLabel headLabel = new JLabel("Rechnungstyp");
        JLabel invoiceLabel = new JLabel("Vorlage");
        settingsPanel.add(headLabel, Misc.createGBC(0, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));
        settingsPanel.add(invoiceLabel, Misc.createGBC(1, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));
        settingsPanel.add(rFormulaScrollPane, Misc.createGBC(0, 1, -1, new Insets(smallGap, smallGap, 0, smallGap)));
        settingsPanel.add(headScrollPane, Misc.createGBC(1, 1, -1, new Insets(smallGap, smallGap, 0, smallGap)));
        //Reiter über das Panel zum Drucken alter Rechnungen hinzufügen:
        oldInvoicePanel = new PrintOldPanel(evaClient, this, oldInvoices);
        tabpane.addTab("neue Rechnung", settingsPanel);
        tabpane.addTab("alte Rechnung", oldInvoicePanel);
        // With no open invoice the new-invoice tab is disabled with an explanatory tooltip, and
        // the old-invoice tab is preselected.
        if (openInvoicePatient == null) {
            tabpane.setEnabledAt(0, false);
            tabpane.setToolTipTextAt(0, "Für diesen Patienten liegt keine offene BG-Rechnung vor");
            tabpane.setSelectedIndex(1);
        }
        // Switching tabs must re-evaluate the buttons, because each tab has its own selection
        // requirements.
        tabpane.addChangeListener(e -> updatePrintActive());
        mainPanel.add(tabpane, Misc.createGBC(0, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(printPDFbt, Misc.createGBC(0, 0, -1, new Insets(smallGap, smallGap, smallGap, smallGap)));
        buttonPanel.add(printbt, Misc.createGBC(1, 0, -1, new Insets(smallGap, smallGap, smallGap, smallGap)));
        mainPanel.add(buttonPanel, Misc.createGBC(0, 1, -1, new Insets(0, 0, 0, 0)));
        add(mainPanel);
        // Closing the window closes the whole plugin rather than just hiding the dialog.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                evaClient.closeActivePlugin();
            }
        });
        JRootPane root = getRootPane();
        InputMap map = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        // Escape closes the plugin, except while a print or PDF job is running, so the worker is
        // not cut off from its dialog.
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (printing) {
                    return;
                }
                evaClient.closeActivePlugin();
            }
        });
        // Runs only after both lists and the old panel exist; temp-file cleanup runs on its own
        // thread so that scanning the temp directory does not delay the UI.
        presetSelection();
        new Thread(this::deleteTempFiles).start();
        showDialog();
    }

    /**
     * Recherchiert (Server-)seitig nach der Vorausgewählten Variante, welche
     * bei den Dialogen alter Rechnungen und neuer Rechnungen durch Mumps
     * bestimmt werden.
     */
    private void presetSelection() {
        // The server's default template key is applied to both tabs, so both start with the same
        // template selected.
        int defaultHead = InvoiceMumpsHelper.getDefaultPrintHead(evaClient);
        if (openInvoicePatient != null) {
            if (rFormulaList.getModel().getSize() > 0) {
                rFormulaList.setSelectedIndex(0);
                // Selecting the first type fires the listener that enables headList, and then the
                // default template is selected by key.
                selectEntry(headList, defaultHead);
            }
        }
        oldInvoicePanel.presetSelection(defaultHead);
        updatePrintActive();
    }

    /**
     * Selects the first entry whose Tuple key equals the given key, by linear search; non-Tuple
     * entries are skipped, and with no match the current selection is left unchanged.
     */
    public static void selectEntry(JList list, int key) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            Object o = list.getModel().getElementAt(i);
            if (o instanceof Tuple) {
                if (((Integer) ((Tuple) o).getX()) == key) {
                    list.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Aktiviert die Druck-Buttons nur, wenn im aktuellen Reiter alle nötigen
     * Auswahlen getroffen sind.
     *
     */
    private void updatePrintActive() {
        // tabpane is null when init stopped early through doNotOpen, and then there are no buttons
        // to update.
        if (tabpane == null) {
            return;
        }
        // Index 1 is the old-invoice tab, which needs an invoice, a template and a type selected
        // in PrintOldPanel.
        if (tabpane.getSelectedIndex() == 1) {
            setPrintActive(oldInvoicePanel != null && oldInvoicePanel.getOpenInvoice().getSelectedValue() != null && oldInvoicePanel.getHeadList().getSelectedValue() != null && oldInvoicePanel.getrFormulaList().getSelectedValue() != null);
            return;
        }
        setPrintActive(openInvoicePatient != null && headList.getSelectedValue() != null && rFormulaList.getSelectedValue() != null);
    }

    private void startPrint(PrintService printService) {
        final Tuple<Integer, String> head;
        final Tuple<Integer, String> rType;
        final Tuple<Integer, String> patient;
        final OldBGInvoice selectedOldInvoice;
        // Tab index 0 is the new-invoice tab; the mode is captured now, so a tab switch during
        // printing does not change it.
        final boolean newInvoice = tabpane.getSelectedIndex() == 0;
        OldBGInvoice oldInvoice = null;
        if (newInvoice) {
            // Repeats the enabling conditions, so a stale button click without a complete
            // selection does nothing.
            if (openInvoicePatient == null || headList.getSelectedValue() == null || rFormulaList.getSelectedValue() == null) {
                return;
            }
            head = (Tuple) headList.getSelectedValue();
            rType = (Tuple) rFormulaList.getSelectedValue();
            patient = openInvoicePatient;
        } else {
            if (oldInvoicePanel.getOpenInvoice().getSelectedValue() == null || oldInvoicePanel.getHeadList().getSelectedValue() == null || oldInvoicePanel.getrFormulaList().getSelectedValue() == null) {
                return;
            }
            head = (Tuple) oldInvoicePanel.getHeadList().getSelectedValue();
            rType = (Tuple) oldInvoicePanel.getrFormulaList().getSelectedValue();
            oldInvoice = (OldBGInvoice) oldInvoicePanel.getOpenInvoice().getSelectedValue();
            // An old invoice belongs to the client's current patient, so the ID and name are taken
            // from the client instead of the open-invoice map.
            patient = new Tuple<>((int) evaClient.getPatientID(), evaClient.getPatientName());
        }
        // Final copy so that the anonymous worker can capture the invoice chosen in either branch.
        selectedOldInvoice = oldInvoice;
        // Blocks Escape, disables both buttons and shows the wait cursor until done() restores
        // them.
        printing = true;
        setPrintActive(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() {
                // Runs off the event thread, so printObject reports its errors through
                // showErrorDialog, which hands them to the event thread.
                return printObject(patient, printService, head, rType, newInvoice, selectedOldInvoice);
            }

            @Override
            protected void done() {
                // done() runs on the event thread, so the flag, the cursor and the buttons are
                // reset there.
                printing = false;
                setCursor(Cursor.getDefaultCursor());
                boolean printed = false;
                try {
                    // If the worker fails unexpectedly, the error is logged and printed stays
                    // false, which leaves the dialog open for a retry.
                    printed = get();
                } catch (InterruptedException | ExecutionException ex) {
                    evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Unerwarteter Fehler beim Drucken!", ex);
                }
                // Dialog auf EDT geschlossen worden?
                if (!isDisplayable()) {
                    return;
                }
                // A failed print re-enables the buttons from the current selections; a successful
                // one closes the plugin.
                updatePrintActive();
                if (printed) {
                    evaClient.closeActivePlugin();
                }
            }
        }.execute();
    }

    /**
     * Erstellt eine neue oder alte Rechnung aus der gewählten Vorlage, druckt
     * sie bzw. erzeugt das PDF und speichert nach erfolgreichem Druck die
     * Druckinformationen.
     *
     * @param patient Das Patientenobjekt, für das gedruckt werden soll
     * @param printService Der Drucker; null für PDF-Druck
     * @param head Die Rechnungsheadvariante
     * @param rtype Die Rechnungsart
     * @param newInvoice Ob es sich um eine neue Rechnung handelt
     * @param oldInvoice Welcher Datenbankeintrag ausgewählt wurde
     */
    private boolean printObject(Tuple<Integer, String> patient, PrintService printService, Tuple<Integer, String> head, Tuple<Integer, String> rtype, boolean newInvoice, OldBGInvoice oldInvoice) {
        try {
            if (newInvoice) {
                // For a new invoice the server returns the number in X and the date in Y.
                Tuple<String, String> rechnungsInfo = InvoiceMumpsHelper.getInvoiceInfo(evaClient, patient.getX());
                rechnungsDatum = rechnungsInfo.getY();
                rechnungsNummer = rechnungsInfo.getX();
            } else {
                rechnungsDatum = oldInvoice.getMumpsDate();
                rechnungsNummer = oldInvoice.getInvoiceNr();
            }

            // The template is always loaded as type "R1" with the chosen template key; the chosen
            // type key only goes to the PostScriptWriter and saveBGPrintInfo.
            setupSelectedTemplate("R1", head.getX());
            // A false result means no BG address was found; setupFixedBlocks has already shown the
            // message.
            if (!setupFixedBlocks(head.getX(), patient.getX())) {
                return false;
            }
            // Builds the invoice output from the prepared text and image lists together with date,
            // number, template key, type key and patient ID; success is checked through
            // isInvoiceCreatedSuccessfully.
            PostScriptWriter psw = new PostScriptWriter(evaClient, allTextFields, followText, allImageElements, allImageElements, rechnungsDatum, rechnungsNummer, head.getX(), rtype.getX(), patient.getX(), newInvoice);
            if (!psw.isInvoiceCreatedSuccessfully()) {
                evaClient.getEVAConnector().getLogger().log(Level.WARNING, "Rechnung kann nicht gedruckt werden.");
                showErrorDialog("Druck nicht erfolgreich",
                        "Falsches oder altes Rechnungsformat",
                        "<html>Der Druck war nicht erfolgreich, da es sich um ein veraltetes oder falsches Rechnungsformat handelt.<br>"
                        + "Bitte nutzen Sie den alten BG-Rechnungsdruck um diese Rechnung zu drucken.</html>");
                return false;
            }
            // A missing print service means PDF mode, so the PDF is produced rather than sent to a
            // printer.
            if (!handlePrint(printService, printService == null)) {
                return false;
            }
            // Billing is booked only for new invoices, with the sum computed by the writer, and
            // only after output succeeded; reprints of old invoices book nothing.
            if (newInvoice) {
                InvoiceMumpsHelper.bgBilling(evaClient, patient.getX(), psw.getSum());
            }
            // The print record maps type key -2 to 1 and any other key to 2, e.g. R2 (-3) is
            // stored as 2.
            InvoiceMumpsHelper.saveBGPrintInfo(evaClient, patient.getX(), rechnungsNummer, rtype.getX() == -2 ? 1 : 2, head.getX());
            return true;
        } catch (Exception ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Unerwarteter Fehler beim Drucken!", ex);
            return false;
        }
    }

    /**
     * Öffnet einen EvaOkDialog mit den übergebenen Parametern.
     * Verwendet diesen Dialog als Elternelement.
     *
     * @param title
     * @param subTitle
     * @param message
     */
    private void showErrorDialog(String title, String subTitle, String message) {
        // Called from the worker thread, so the dialog is shown later on the event thread, with
        // this dialog as its parent.
        SwingUtilities.invokeLater(() -> EvaOkDialog.getInstance(evaClient).showDialog(this, null,
                2, title,
                subTitle, message));
    }

    /**
     * Lädt Texte und Bilder der gewählten Vorlage für die Haupt- und die
     * Folgeseite.
     *
     * @param type Der Vorlagentyp, z. B. "R1"
     * @param templateIndex Der Templatelisteneintrag, welcher geladen werden
     * soll.
     */
    public void setupSelectedTemplate(String type, int templateIndex) {
        // Each non-null element from the server is wrapped at scale 1.0; null entries are skipped.
        allTextFields = new ArrayList<>();
        ArrayList<DocumentElement> allDocumentElements = InvoiceMumpsHelper.getTextFromServer(evaClient, templateIndex, "main", type);
        allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, "main", type);
        for (DocumentElement de1 : allDocumentElements) {
            if (de1 != null) {
                allTextFields.add(new TextPaneElement(de1, 1.0));
            }
        }
        // The follow page takes its texts from the same main-page document elements, while its
        // images are loaded from the "follow" section.
        followText = new ArrayList<>();
        followImage = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, "follow", type);
        for (DocumentElement de1 : allDocumentElements) {
            if (de1 != null) {
                followText.add(new TextPaneElement(de1, 1.0));
            }
        }
    }

    /**
     * Ersetzt Kopf- und Rechnungsblöcke der Vorlage durch die BG-Adresse des
     * Patienten und die Rechnungsblöcke vom Server.
     *
     * @param index Der listeneintrag der Rechnungsheadvariante
     * @param patID Der PatientenID für welche das zu ladende dokument ist.
     * @return false, wenn keine BG-Kasse hinterlegt ist
     */
    private boolean setupFixedBlocks(int index, int patID) {
        // Template elements of type "invoice" or "head" are removed from all four lists, because
        // they are replaced below by the patient's BG address and the server's invoice blocks.
        allTextFields.removeIf(e -> {
            return e.getDe().getType().equals("invoice") || e.getDe().getType().equals("head");
        });
        allImageElements.removeIf(e -> {
            return e.getType().equals("invoice") || e.getType().equals("head");
        });
        followText.removeIf(e -> {
            return e.getDe().getType().equals("invoice") || e.getDe().getType().equals("head");
        });
        followImage.removeIf(e -> {
            return e.getType().equals("invoice") || e.getType().equals("head");
        });
        // The address is read again at print time, because it may have been removed since the
        // dialog opened.
        DocumentElement heading = InvoiceMumpsHelper.getEmptyHeading();
        ArrayList<TextElement> te = InvoiceMumpsHelper.getBGAdress(evaClient, patID);
        if (te == null) {
            showErrorDialog("Druck nicht erfolgreich",
                    "Keine BG-Kasse hinterlegt",
                    "<html>Der Druck war nicht erfolgreich, da keine BG-Kasse für diesen Patienten hinterlegt ist.<br>"
                    + "Bitte tragen Sie diese ein und drucken Sie die Rechnung erneut.</html>");
            return false;
        }
        heading.setTextElement(te);
        DocumentElement invoiceMain = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, index, "main");
        DocumentElement invoiceFollow = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, index, "follow");
        // The heading and the main invoice block go at the end of the main-page list as read-only
        // panes.
        allTextFields.add(new TextPaneElement(heading, 1.0));
        allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);

        allTextFields.add(new TextPaneElement(invoiceMain, 1.0));
        allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);
        // The follow page gets only the follow invoice block and no address heading.
        followText.add(new TextPaneElement(invoiceFollow, 1.0));
        return true;
    }

    /**
     * Es wird zunächst eine PDF aus dem PostScript-Artefakt erzeugt. Danach wird
     * diese entweder geöffnet oder an den Drucker gesendet.
     *
     * @param printService Der Drucker, an den gedruckt werden soll
     * @param openPdf Ob das PDF geöffnet statt gedruckt werden soll
     */
    private boolean handlePrint(PrintService printService, boolean openPdf) {
        // A null result is reported as a name clash with a document already in use, and the print
        // is treated as failed.
        PDDocument pdf = InvoiceUtils.convertEPS2PDF(evaClient, rechnungsNummer, openPdf);
        if (pdf == null) {
            showErrorDialog("PDF konnte nicht erstellt werden!",
                    "BG-Rechnungsdruck",
                    "<html>PDF konnte nicht erstellt werden:<br>"
                    + "Es ist bereits ein Dokument mit dem selben Namen in Verwendung<br>"
                    + "Bitte schließen Sie dieses erst und drucken Sie das Dokument im Anschluss erneut aus.</html>");
            return false;
        }
        // In PDF mode nothing more happens here; the open flag was already passed to the
        // conversion.
        if (openPdf) {
            return true;
        }
        // Printer mode sends the PDF to the service chosen in the print dialog.
        return printPDF(printService, pdf);
    }

    /**
     * Sendet das gegebene PDF-Dokument an den PrintService
     *
     * @param printService der Drucker
     * @param pdDocument das pdf
     * @return Ob das Drucken erfolgreich war
     */
    private boolean printPDF(PrintService printService, PDDocument pdDocument) {
        // Try-with-resources closes the PDF after printing or on error, so each document is
        // printed once and then released.
        try (PDDocument document = pdDocument) {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintService(printService);
            // A new printer job is created here; the job from the button's print dialog only
            // supplied the service.
            printerJob.setPageable(new PDFPageable(pdDocument));
            printerJob.print();
            return true;
        } catch (IOException | PrinterException e) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Druckfehler!", e);
            return false;
        }
    }

    /***************************************************************************
     * Wird nicht unterstützt.
     * @param e 
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Throws on every call; the lists in this dialog use their own lambda listeners.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /***************************************************************************
     * Löscht temporäre Dateien aus dem Temp-Verzeichnis, welche älter als 24h sind.
     */
    private void deleteTempFiles() {
        // Scans the JVM temp directory, not a folder of its own, so only the listed name prefixes
        // are affected.
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
        LinkedList<Path> filesToDelete = new LinkedList<>();
        // Ab welcher Dateizeit eine Datei gelöscht werden darf
        long nowMillis = Calendar.getInstance().getTime().getTime();
        long oneDayMillis = TimeUnit.DAYS.toMillis(1);

        // Temporäre Dateien zum Löschen auswählen
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tempDir)) {
            for (Path path : directoryStream) {
                // Each loop checks for interruption, so the cleanup thread can be stopped between
                // entries.
                if (Thread.interrupted()) {
                    return;
                }
                String fileName = path.getFileName().toString();
                // Dateien mit passendem Namen & >24h alt?
                if (fileName.startsWith("eva_export_")
                        || fileName.startsWith("evaarchiv_export_")
                        || fileName.startsWith("evaarchiv_autoexport_")
                        || fileName.startsWith("eva_mail_attachment_")) {
                    try {
                        BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
                        // Age is measured from creation time, e.g. a file created 25 hours ago
                        // gives 90,000,000 ms, more than the 86,400,000 ms in a day, and is
                        // deleted.
                        if (nowMillis - attr.creationTime().toMillis() > oneDayMillis) {
                            filesToDelete.add(path);
                        }
                    } catch (IOException ex) {
                        // An entry whose attributes cannot be read is skipped and logged at a low
                        // level, so the scan continues.
                        evaClient.getLogger().log(Level.FINER, "Dateiattribute konnten nicht ausgelesen werden: " + path.toAbsolutePath(), ex);
                    }
                }
            }
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "Temp-Verzeichnis konnte nicht ausgewertet werden", ex);
            return;
        }
        // Temporäre Dateien löschen
        for (Path path : filesToDelete) {
            if (Thread.interrupted()) {
                return;
            }
            // Matching directories are deleted with their contents; failures are only logged.
            if (Files.isDirectory(path)) {
                try {
                    FileUtils.deleteDirectory(path.toFile());
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.FINE, "Temporäres Verzeichnis konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
                }
            } else {
                try {
                    Files.delete(path);
                } catch (IOException ex) {
                    evaClient.getLogger().log(Level.FINE, "Temporäre Datei konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
                }
            }
        }
    }

    /**
     * Setzt Titel, Modalität, Größe und Position des Dialogs.
     */
    public void showDialog() {
        String patientName = evaClient.getPatientName();
        // The patient name is added to the title only when it is present and not blank.
        if (patientName != null && !patientName.isBlank()) {
            setTitle("BG-Rechnung drucken - " + patientName);
        } else {
            setTitle("BG-Rechnung drucken");
        }
        // Modal, so the dialog blocks input to other windows while it is shown.
        setModal(true);
        pack();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The packed size becomes the minimum size, limited to the usable screen area, e.g. a
        // packed width of 900 on an 800-pixel screen gives 800.
        setMinimumSize(new Dimension(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height)));
        setLocationRelativeTo(evaClient.getMainFrame());
    }

    /**
     * Marks the dialog as unprintable, shows the message over the main frame and closes the plugin
     * later on the event thread, so init can return first.
     */
    private void doNotOpen(String subTitle, String message) {
        canPrint = false;
        EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2,
                "Druck nicht möglich",
                subTitle,
                message);
        SwingUtilities.invokeLater(evaClient::closeActivePlugin);
    }

    /**
     * Shows only the name part (Y) of each entry; it assumes every list value is a Tuple.
     */
    private class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(((Tuple<Integer, String>) value).getY());
            return this;
        }
    }

    /**
     * Aktiviert oder deaktiviert die Druck-Buttons.
     * @param b 
     */
    public void setPrintActive(boolean b) {
        // Both buttons share one state, because PDF and printer output need the same selections.
        printPDFbt.setEnabled(b);
        printbt.setEnabled(b);
    }
}
