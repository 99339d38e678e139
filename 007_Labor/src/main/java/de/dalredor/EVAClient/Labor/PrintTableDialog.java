/*
 * Prints a patient's laboratory data table through the client's shared J2Printer14 and shows a
 * modal progress dialog with a cancel button while a PrintWorker runs. The constructor builds the
 * dialog and the printing listener once. showDialog then records the printer's defaults via
 * initPrinter, gets a J2TablePrinter from the settings dialog, picks a job name and runs the
 * worker while the modal dialog blocks. In e-Arztbrief mode, a target directory is read from
 * preferences under a per-client key, and the resulting PDF path or an empty value is written back
 * under the same key. resetPrinter restores the defaults recorded by initPrinter, so it needs
 * showDialog to have run first.
 */
package de.dalredor.EVAClient.Labor;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;
import com.wildcrest.j2printerworks.PrintingEventHandler;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.print.PrintWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class PrintTableDialog {
    private final Labor laborPlugin;
    private final EVAClientInterface evaClient;
    private final J2Printer14 printer;
    /**
     * Day, month and year joined by underscores, so the result contains no slashes and can be used
     * in both job names and the PDF file name.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
    private final Preferences eArztbriefPrintPreferences = Preferences.userRoot().node("");
    private String printerName;
    private PrintingEventHandler printingEventHandler;
    private PageFormat defaultPageFormat;
    private PrintRequestAttributeSet defaultAttributeSet;
    private PrintWorker printWorker;
    /**
     * Physical sheet count set in showDialog and used as the divisor for progress; it starts at 1.
     */
    private int numSheets = 1;
    // dialog for printer worker task
    private JProgressBar progressBarSheet;
    private JOptionPane optionPane;
    private JDialog dialog;
    private JPanel buttonPane;
    private Action cancelAction;
    private JButton cancelButton;

    /**
     * In print mode with no installed printers, only an error message is shown and initComponents
     * is skipped, so the dialog, progress bar and listener fields stay null.
     */
    public PrintTableDialog(EVAClientInterface evaClient, Labor laborPlugin) {
        this.evaClient = evaClient;
        this.laborPlugin = laborPlugin;

        this.printer = evaClient.getJ2Printer14();
        if (laborPlugin.isPrintMode() && (printer.getAllPrinterNames().length == 0)) {
            JOptionPane.showMessageDialog(laborPlugin.getPanel(), "Es stehen keine Drucker zur Verfügung.", laborPlugin.getPluginName(), JOptionPane.ERROR_MESSAGE, null);
        } else {
            initComponents();
        }
    }

    public void showDialog(EVAPatient patient, TreeMap<String, List<String>> standardeinteilungen, LabordatenModel tableModel, String standardeinteilung, Date dateFrom, Date dateTo, boolean eAbrPrintMode, boolean epaUpload) {
        // Runs before the settings dialog so that the recorded defaults are the printer state
        // before this print job changes it.
        initPrinter();

        final PrintTableSettingsDialog printTableSettingsDialog;
        // Outside print mode and without ePA upload, the shared settings dialog instance is
        // reused; otherwise a fresh one is built for this call.
        if (!laborPlugin.isPrintMode() && !epaUpload) {
            printTableSettingsDialog = PrintTableSettingsDialog.getInstance(evaClient, printer);
        } else {
            printTableSettingsDialog = new PrintTableSettingsDialog(evaClient, printer);
        }
        // A null result skips printing; in e-Arztbrief mode an empty value is then stored under
        // the key.
        J2TablePrinter tablePrinter = printTableSettingsDialog.showDialog(laborPlugin, patient, tableModel, standardeinteilungen, standardeinteilung, dateFrom, dateTo, eAbrPrintMode, epaUpload);

        // check table printer
        final String eArztbriefPrintRegistryKey = "printjob_" + evaClient.getEvaRandomID();
        if (tablePrinter != null) {
            // Ceiling division of pages by pages per sheet: 7 pages at 2-up give 3 + 1 = 4 sheets,
            // while 6 pages give exactly 3.
            numSheets = tablePrinter.getNumberOfPages() / printer.getNup() + (tablePrinter.getNumberOfPages() % printer.getNup() > 0 ? 1 : 0);
            // The first matching branch chooses the job name; if none match, the plugin name plus
            // the patient ID is used.
            if (printer.getPrinter().toLowerCase().matches("")) {
                printer.setJobName("" + evaClient.getEvaRandomID() + "-" + patient.getPatientID() + "-Labordaten_" + dateFormat.format(printTableSettingsDialog.getFromDate()) + "-" + dateFormat.format(printTableSettingsDialog.getToDate()));
            } else if (printer.getPrinter().toLowerCase().matches("")) {
                printer.setJobName("" + evaClient.getEvaRandomID() + "-" + patient.getPatientID() + "-Labordaten_" + dateFormat.format(printTableSettingsDialog.getFromDate()) + "-" + dateFormat.format(printTableSettingsDialog.getToDate()) + (printer.getOrientation() == PageFormat.LANDSCAPE ? "" : ""));
            } else if (printer.getPrinter().matches("")) {
                // The client ID is Base64-encoded from its UTF-8 bytes and turned back into a
                // String for the job name.
                printer.setJobName("evafax-" + new String(Base64.getEncoder().encode(evaClient.getEVAConnector().getClientID().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + "-" + evaClient.getEIO() + "-" + patient.getUCI() + "-" + patient.getPatientID());
            } else {
                printer.setJobName(laborPlugin.getPluginName() + " - " + patient.getPatientID());
            }

            String eArztbriefFilePath = "";
            if (eAbrPrintMode) {
                String filePath = eArztbriefPrintPreferences.get(eArztbriefPrintRegistryKey, "");
                // An empty entry means no directory was supplied; the entry is cleared and nothing
                // is printed.
                if (filePath.isEmpty()) {
                    evaClient.getLogger().severe("Der Labordatenanhang konnte nicht gedruckt werden, da kein Dateipfad übergeben wurde");
                    eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, "");
                    return;
                }
                try {
                    // The file Labordaten_<from>-<to>.pdf is resolved inside the supplied
                    // directory; the assignment in the argument keeps its absolute path for the
                    // result stored later.
                    final Path path = Paths.get(filePath).resolve("Labordaten_" + dateFormat.format(printTableSettingsDialog.getFromDate()) + "-" + dateFormat.format(printTableSettingsDialog.getToDate()) + ".pdf");
                    printWorker = new PrintWorker(printer, dialog, evaClient.getLogger(), eArztbriefFilePath = path.toAbsolutePath().toString());
                } catch (InvalidPathException ex) {
                    evaClient.getLogger().log(Level.SEVERE, "Der übergebene Pfad für den Labordatenanhang ist invalide: " + filePath, ex);
                    eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, "" + filePath + "<br><br>Bitte versuchen Sie es erneut.");
                    return;
                }
            } else {
                printWorker = new PrintWorker(printer, dialog, evaClient.getLogger());
            }
            // The worker starts before the dialog opens; setVisible then blocks this thread until
            // the modal dialog closes, so the code after it runs only once printing has finished
            // or been cancelled.
            printWorker.execute();
            dialog.setVisible(true); // modal dialog

            // Released only after the modal dialog has returned, when the worker no longer needs
            // it.
            tablePrinter.dispose();

            if (eAbrPrintMode) {
                String returnValue = "";
                // the cancel action resets printWorker to null
                if (printWorker != null && printWorker.isDone()) {
                    // A finished worker yields the PDF path; a cancelled or discarded worker
                    // leaves the empty value.
                    returnValue = eArztbriefFilePath;
                } else if (printWorker != null && printWorker.isCancelled()) {
                    returnValue = "";
                }
                eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, returnValue);
            }
        } else {
            if (eAbrPrintMode) {
                eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, "");
            }
        }

        // The settings dialog's original preferences are copied back to the stored print
        // preferences on the executor, off the calling thread.
        if (eAbrPrintMode || epaUpload) {
            // save new print preferences
            evaClient.getSwExecutorService().submit(() -> {
                printTableSettingsDialog.getOriginalPreferences().entrySet().stream().forEach((entry) -> PrintTableSettingsDialog.USER_PREFS_PRINT.put(entry.getKey(), entry.getValue()));
            });

            // set printer name
            final String lastPrinter = PrintTableSettingsDialog.USER_PREFS_PRINT.get("printer_name", "");
            // The last stored printer is used only if it is still installed; otherwise printerName
            // keeps the value recorded by initPrinter for resetPrinter.
            if (!lastPrinter.isEmpty() && Arrays.asList(printer.getAllPrinterNames()).contains(lastPrinter)) {
                printerName = lastPrinter;
            }
        }

        // In print mode, the plugin is closed once the print run is over.
        if (laborPlugin.isPrintMode()) {
            evaClient.closeActivePlugin();
        }
    }

    /**
     * Undoes initPrinter and the settings dialog's changes: detaches the listener, drops the
     * pageable and restores the recorded attributes, printer, page format and 1-up layout.
     */
    public void resetPrinter() {
        printer.removePropertyChangeListener(printingEventHandler);
        printer.clearPageable();
        printer.setPrintRequestAttributeSet(defaultAttributeSet);
        printer.setPrinter(printerName);
        printer.setPageFormat(defaultPageFormat);
        printer.clearHeaders();
        printer.clearFooters();
        printer.setNup(1);
    }

    private void initPrinter() {
        printer.clearHeaders();
        printer.clearFooters();

        // set defaults
        defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());
        printerName = printer.getPrinter();
        defaultPageFormat = printer.getPageFormat();
        printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
        printer.setNumberOfPageImageBuffers(1);
        printer.setParentFrame(evaClient.getMainFrame());

        // header settings
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        printer.setLeftFooter("");
        printer.setRightFooter("Seite ### von @@@ ");

        // misc
        printer.setPrintDialogUsed(false);
        // This listener is removed again by printingDone or resetPrinter.
        printer.addPropertyChangeListener(printingEventHandler);
    }

    private void initComponents() {
        // status bars
        printingEventHandler = new PrintingEventHandler() {
            @Override
            public void printingStart() {
                // Shows the first sheet against the total computed in showDialog before any page
                // completes.
                progressBarSheet.setString("1 / " + numSheets);
            }

            @Override
            public void printingDone() {
                // Detaches itself and clears the pageable once printing ends, so the next job
                // starts without this listener or the old table.
                printer.removePropertyChangeListener(printingEventHandler);
                printer.clearPageable();
            }

            @Override
            public void pageDone(int pageNumber) {
                // Integer percentage of sheets done: page 3 of 4 sheets gives 75.
                final int progress = pageNumber * 100 / numSheets;
                progressBarSheet.setValue(progress);
                progressBarSheet.setString(pageNumber + " / " + numSheets);
            }
        };
        progressBarSheet = new JProgressBar();
        progressBarSheet.setStringPainted(true);
        cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Setting a value on the option pane closes the dialog created from it, which lets
                // the blocked showDialog continue.
                optionPane.setValue(JOptionPane.CANCEL_OPTION);

                if ((printWorker != null) && !printWorker.isDone()) {
                    // The running worker is cancelled with interruption; nulling it makes
                    // showDialog store an empty value.
                    printWorker.cancel(true);
                    printWorker = null;
                }
            }
        };
        cancelButton = new JButton(cancelAction);
        buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPane.add(cancelButton, "sg,gap push");

        String msg1 = "Bitte warten Sie, bis die Labordaten gedruckt wurden";
        Object[] array = {msg1, progressBarSheet};
        Object[] options = {buttonPane};

        optionPane = new JOptionPane(array);
        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
        optionPane.setOptions(options);
        optionPane.setInitialValue(options[0]);
        dialog = optionPane.createDialog(laborPlugin.getPanel(), laborPlugin.getPluginName() + " - Tabelle drucken");
        dialog.setIconImages(evaClient.getIconImages());
        // Escape is bound to the cancel action, and the cancel button is the default button, so
        // Enter also cancels.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "");
        dialog.getRootPane().getActionMap().put("", cancelAction);
        dialog.getRootPane().setDefaultButton(cancelButton);
        dialog.pack();
    }
}
