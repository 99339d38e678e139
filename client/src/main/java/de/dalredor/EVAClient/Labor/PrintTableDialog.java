package de.dalredor.EVAClient.Labor;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;
import com.wildcrest.j2printerworks.PrintingEventHandler;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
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

/**
 * Prints the lab table and shows the printing progress. The print job name depends on the selected printer.
 * 
 */
public class PrintTableDialog {

    /**
     * the lab plugin
     */
    private final Labor laborPlugin;

    /**
     * EVA interface
     */
    private final EVAClientInterface evaClient;

    /**
     * the printer
     */
    private final J2Printer14 printer;

    /*** dateformat of this class*/
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");

    /**
     * {@link Preferences} for all e-Arztbrief print requests
     */
    private final Preferences eArztbriefPrintPreferences = Preferences.userRoot().node("");

    /**
     * the default printer name
     */
    private String printerName;

    /**
     * printer handler
     */
    private PrintingEventHandler printingEventHandler;

    /**
     * default page format if printer was used
     */
    private PageFormat defaultPageFormat;

    /**
     * default attributes if printer was used
     */
    private PrintRequestAttributeSet defaultAttributeSet;

    /**
     * the print worker performing the printing
     */
    private PrintWorker printWorker;

    /**
     * number of sheets
     */
    private int numSheets = 1;

    /**
     * simple progress bar showing the work progress
     */
    private JProgressBar progressBarSheet;

    /**
     * wrapping option pane
     */
    private JOptionPane optionPane;

    /**
     * button panel
     */
    private JPanel buttonPane;

    /**
     * the wrapping dialog
     */
    private JDialog dialog;

    /**
     * button action to cancel printing
     */
    private Action cancelAction;

    /**
     * button to cancel printing
     */
    private JButton cancelButton;

    /**
     * Standard constructor.
     *
     * @param evaClient
     *            EVA interface
     * @param laborPlugin
     *            EVA main plugin
     */
    public PrintTableDialog(EVAClientInterface evaClient, Labor laborPlugin) {
        this.evaClient = evaClient;
        this.laborPlugin = laborPlugin;
        printer = evaClient.getJ2Printer14();

        // abort initialization in print mode if no printer is available
        if (laborPlugin.isPrintMode() && printer.getAllPrinterNames().length == 0) {
            JOptionPane.showMessageDialog(laborPlugin.getPanel(), "Es stehen keine Drucker zur Verfügung.", laborPlugin.getPluginName(),
                    JOptionPane.ERROR_MESSAGE, null);
            return;
        }

        // initialize
        initComponents();
    }

    /**
     * Displays the lab table settings dialog and starts the printing process if the user accepts.
     *
     * @param patient
     *            the patient whose values should be printed
     * @param standardeinteilungen
     *            the standard einteilungen
     * @param tableModel
     *            the table model of the lab plugin
     * @param standardeinteilung
     *            the selected standard einteilung
     * @param dateFrom
     *            the selected earliest printing date
     * @param dateTo
     *            the selected latest printing date
     * @param eAbrPrintMode
     *            true = the table is printed as attachment of an e-Arztbrief
     * @param epaUpload
     *            true = an ePA upload is requested
     */
    public void showDialog(
            EVAPatient patient,
            TreeMap<String, List<String>> standardeinteilungen,
            LabordatenModel tableModel,
            String standardeinteilung,
            Date dateFrom,
            Date dateTo,
            boolean eAbrPrintMode,
            boolean epaUpload) {
        // initialize printer
        if (!initPrinter())
            return;
        PrintTableSettingsDialog printTableSettingsDialog;
        // reuse the shared settings dialog unless in print mode or on ePA upload
        if (!laborPlugin.isPrintMode() && !epaUpload) {
            printTableSettingsDialog = PrintTableSettingsDialog.getInstance(evaClient, printer);
        } else {
            printTableSettingsDialog = new PrintTableSettingsDialog(evaClient, printer);
        }
        // show table selection dialog and get new printer
        J2TablePrinter tablePrinter = printTableSettingsDialog
                .showDialog(laborPlugin, patient, tableModel, standardeinteilungen, standardeinteilung, dateFrom, dateTo, eAbrPrintMode,
                        epaUpload);
        // e-Arztbrief preference key of the current print request
        String eArztbriefPrintRegistryKey = "printjob_" + evaClient.getEvaRandomID();
        // if new printer is not null start the printing process
        if (tablePrinter != null) {
            numSheets = tablePrinter.getNumberOfPages() / printer.getNup() + (tablePrinter.getNumberOfPages() % printer.getNup() > 0 ? 1 : 0);
            if (printer.getPrinter().toLowerCase().matches("")) {
                printer.setJobName(evaClient.getEvaRandomID() + "-" + patient.getPatientID() + "-Labordaten_" + dateFormat
                        .format(printTableSettingsDialog.getFromDate()) + "-" + dateFormat.format(printTableSettingsDialog.getToDate()));
            } else if (printer.getPrinter().toLowerCase().matches("")) {
                printer.setJobName(evaClient.getEvaRandomID() + "-" + patient.getPatientID() + "-Labordaten_" + dateFormat
                        .format(printTableSettingsDialog.getFromDate()) + "-" + dateFormat.format(printTableSettingsDialog.getToDate()) + (
                        printer.getOrientation() == PageFormat.LANDSCAPE ? "" : ""));
            } else if (printer.getPrinter().matches("")) {
                printer.setJobName("evafax-" + new String(
                        Base64.getEncoder().encode(evaClient.getEVAConnector().getClientID().getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8) + "-" + evaClient.getEIO() + "-" + patient.getUCI() + "-" + patient.getPatientID());
            } else {
                printer.setJobName(laborPlugin.getPluginName() + " - " + patient.getPatientID());
            }

            // setup print job
            String eArztbriefFilePath = "";
            if (eAbrPrintMode) {
                // get file path
                String filePath = eArztbriefPrintPreferences.get(eArztbriefPrintRegistryKey, "");
                if (filePath.isEmpty()) {
                    evaClient.getLogger().severe("Der Labordatenanhang konnte nicht gedruckt werden, da kein Dateipfad übergeben wurde");
                    // store result
                    eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, "");
                    return;
                }
                // Check if path and filename is valid
                try {
                    Path path = Paths.get(filePath).resolve(
                            "Labordaten_" + dateFormat.format(printTableSettingsDialog.getFromDate()) + "-" + dateFormat
                                    .format(printTableSettingsDialog.getToDate()) + ".pdf");
                    printWorker = new PrintWorker(printer, dialog, evaClient.getLogger(), eArztbriefFilePath = path.toAbsolutePath()
                            .toString());
                } catch (InvalidPathException ex) {
                    evaClient.getLogger().log(Level.SEVERE, "Der übergebene Pfad für den Labordatenanhang ist invalide: " + filePath, ex);
                    eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey,
                            "" + filePath + "<br><br>Bitte versuchen Sie es erneut.");
                    return;
                }
            } else {
                printWorker = new PrintWorker(printer, dialog, evaClient.getLogger());
            }
            // execute printing worker thread and show progress dialog
            printWorker.execute();
            dialog.setVisible(true);
            // release the table printer
            tablePrinter.dispose();

            if (eAbrPrintMode) {
                // store the file path, or an empty value if the user cancelled printing
                String returnValue = "";

                // the cancel action drops the worker
                if (printWorker == null) {
                    returnValue = "";
                } else if (printWorker.isDone()) {
                    returnValue = eArztbriefFilePath;
                } else if (printWorker.isCancelled()) {
                    returnValue = "";
                }
                eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, returnValue);
            }
        } else if (eAbrPrintMode) {
            eArztbriefPrintPreferences.put(eArztbriefPrintRegistryKey, "");
        }

        // restore the user's print settings
        if (eAbrPrintMode || epaUpload) {
            // store printer settings async
            evaClient.getSwExecutorService().submit(() -> {

                // write back the original user prefs of this print session
                printTableSettingsDialog.getOriginalPreferences().entrySet().stream()
                        .forEach(entry -> PrintTableSettingsDialog.USER_PREFS_PRINT.put(entry.getKey(), entry.getValue()));
            });

            // use last printer name if it is still available
            String lastPrinter = PrintTableSettingsDialog.USER_PREFS_PRINT.get("printer_name", "");
            if (!lastPrinter.isEmpty() && Arrays.asList(printer.getAllPrinterNames()).contains(lastPrinter)) {
                printerName = lastPrinter;
            }

        }

        // if table printing is done, close the lab plugin
        if (laborPlugin.isPrintMode()) {
            evaClient.closeActivePlugin();
        }
    }

    /**
     * Resets the printer to the default settings.
     */
    public void resetPrinter() {
        if (printerName == null)
            return;

        // remove progress listener
        printer.removePropertyChangeListener(printingEventHandler);
        // reset printer properties
        printer.clearPageable();
        printer.setPrintRequestAttributeSet(defaultAttributeSet);
        printer.setPrinter(printerName);
        printer.setPageFormat(defaultPageFormat);
        // reset headers and footer properties
        printer.clearHeaders();
        printer.clearFooters();
        // reset n-up parameters
        printer.setNup(1);

    }

    /**
     * Initializes the printer and stores the default settings.
     *
     * @return true = printer was initialized successfully, false = error while initializing printer
     */
    private boolean initPrinter() {
        printer.clearHeaders();
        printer.clearFooters();
        defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());
        printerName = Misc.getJ2Printer14Name(evaClient, null, printer);
        // abort if cancel button was pressed
        if (printerName == null)
            return false;
        defaultPageFormat = printer.getPageFormat();

        // set basic printer properties
        printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
        printer.setNumberOfPageImageBuffers(1);
        printer.setParentFrame(evaClient.getMainFrame());
        // Header
        printer.setHeaderStyle(1);

        // Footer
        printer.setFooterStyle(1);
        printer.setLeftFooter("");
        printer.setRightFooter("Seite ### von @@@ ");

        printer.setPrintDialogUsed(false);

        // add property change listener for progress bar
        printer.addPropertyChangeListener(printingEventHandler);

        return true;
    }

    /**
     * Initializes the GUI components.
     */
    private void initComponents() {
        // initialize printer handler
        printingEventHandler = new PrintingEventHandler() {

            @Override
            public void printingStart() {
                progressBarSheet.setString("1" + " / " + numSheets);
            }

            @Override
            public void printingDone() {
                // remove printer handler from printer after the work is done
                printer.removePropertyChangeListener(printingEventHandler);
                // release all previous buffered pages
                printer.clearPageable();
            }

            @Override
            public void pageDone(int pageNumber) {
                // update progress bar
                int progress = pageNumber * 100 / numSheets;
                progressBarSheet.setValue(progress);
                progressBarSheet.setString(pageNumber + " / " + numSheets);
            }
        };

        // initialize basic components
        progressBarSheet = new JProgressBar();
        progressBarSheet.setStringPainted(true);

        // initialize cancel button to stop printing
        cancelAction = new AbstractActions.AbstractCancelAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                optionPane.setValue(JOptionPane.CANCEL_OPTION);
                if (printWorker != null && !printWorker.isDone()) {
                    printWorker.cancel(true);
                    printWorker = null;
                }
            }
        };
        cancelButton = new JButton(cancelAction);

        // initialize button panel
        buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPane.add(cancelButton, "sg,gap push");

        // initialize components to a dialog
        String msg1 = "Bitte warten Sie, bis die Labordaten gedruckt wurden";
        Object[] array = { msg1, progressBarSheet };
        Object[] options = { buttonPane };

        // create option pane
        optionPane = new JOptionPane(array);
        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
        optionPane.setOptions(options);
        optionPane.setInitialValue(options[0]);

        // create dialog
        dialog = optionPane.createDialog(laborPlugin.getPanel(), laborPlugin.getPluginName() + " - Tabelle drucken");
        dialog.setIconImages(evaClient.getIconImages());
        // Bind escape to closing action
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "");
        dialog.getRootPane().getActionMap().put("", cancelAction);
        dialog.getRootPane().setDefaultButton(cancelButton);
        dialog.pack();
    }

}
