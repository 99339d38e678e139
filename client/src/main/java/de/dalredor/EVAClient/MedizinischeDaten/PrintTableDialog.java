/*
 * Prints the medical data table for a patient and shows a modal progress dialog with a cancel
 * button while a background PrintWorker runs the job. Construction builds the event handler,
 * progress bar and dialog once. showDialog saves the shared printer's attribute set, name and page
 * format, sets date and page footers, lets PrintTableSettingsDialog build the table job from the
 * model and column order, counts sheets and picks a job name from the printer name. Here
 * printingDone only unregisters and clears the pageable; resetPrinter restores the saved values,
 * clears headers and footers and sets one page per sheet.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;
import com.wildcrest.j2printerworks.PrintingEventHandler;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.print.PrintWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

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

	public PrintTableDialog(final EVAClientInterface evaClient, EVAClientGUIPlugin plugin) {
		this.evaClient = evaClient;
		this.plugin = plugin;
		printer = evaClient.getJ2Printer14();

		// With no printer names only an error message appears and the handler, progress bar and
		// dialog are not built.
		if (printer.getAllPrinterNames().length == 0) {
			JOptionPane.showMessageDialog(plugin.getPanel(), "Es stehen keine Drucker zur Verfügung." , plugin.getPluginName(), JOptionPane.ERROR_MESSAGE, null);

			return;
		}

		initComponents();
	}

	public void showDialog(EVAPatient patient, MedizinischeDatenTableModel medizinischeDatenTableModel, Map<String, Integer> tableColumnOrderingCurrent) {
		// Snapshots printer state for resetPrinter and registers the handler before the settings
		// dialog changes anything.
		initPrinter();

		final PrintTableSettingsDialog printTableSettingsDialog = PrintTableSettingsDialog.getInstance(evaClient, plugin, printer);

		final J2TablePrinter tablePrinter = printTableSettingsDialog.showDialog(patient, medizinischeDatenTableModel, tableColumnOrderingCurrent, plugin);

		// On a null result nothing is printed and the handler registered by initPrinter stays on
		// the printer until resetPrinter removes it.
		if (tablePrinter != null) {
			// Pages divided by pages per sheet, rounded up: 7 pages at 2 per sheet give 7 / 2 = 3
			// plus 1 for the remainder, so 4 sheets.
			numSheets = tablePrinter.getNumberOfPages() / printer.getNup() + (tablePrinter.getNumberOfPages() % printer.getNup() > 0 ? 1 : 0);

			// Druck an einen EVA-Mail-Drucker
			if (printer.getPrinter().toLowerCase().matches(".*eva.*mail.*")) {
				// Mail is tested first on the lowercased name, so it wins over fax when a name
				// matches both.
				printer.setJobName("eva-" + evaClient.getEvaRandomID() + "-" + evaClient.getPatientID() + "-" + plugin.getPluginName());
				// Druck an einen EVA-Fax-Drucker
			} else if (printer.getPrinter().matches("(?i).*eva.*fax.*")) {
				// The (?i) flag makes this test case-insensitive; the client ID is Base64-encoded
				// from its UTF-8 bytes.
				printer.setJobName("evafax-" + new String(Base64.getEncoder().encode((evaClient.getEVAConnector().getClientID()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + "-" + evaClient.getEIO() + "-" + evaClient.getUCI() + "-" + evaClient.getPatientID());
				// ganz normaler Druck
			} else {
				printer.setJobName(plugin.getPluginName() + " - " + patient.getPatientID());
			}

			// The worker prints in the background while the modal dialog blocks this call until it
			// is closed.
			printWorker = new PrintWorker(printer, dialog, evaClient.getLogger());
			printWorker.execute();
			dialog.setVisible(true);
		}
	}

	/**
	 * Restores the printer name, page format and attribute set saved by the last initPrinter, so
	 * it is only meaningful after showDialog has run; it also removes this handler.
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

	private final EVAClientInterface evaClient;
	private final EVAClientGUIPlugin plugin;
	private final J2Printer14 printer;
	private String printerName;
	private PageFormat defaultPageFormat;
	private PrintRequestAttributeSet defaultAttributeSet;
	private PrintingEventHandler printingEventHandler;

    /**
     * Set per job in showDialog and used as divisor in pageDone: page 2 of 4 sheets gives 2 * 100
     * / 4 = 50 percent.
     */
    private int numSheets = 1;

	private JProgressBar progressBarSheet;
	private JOptionPane optionPane;
	private JDialog dialog;
	private JPanel buttonPane;
	private Action cancelAction;
	private JButton cancelButton;

	private PrintWorker printWorker;

	private void initPrinter() {
		printer.clearHeaders();
		printer.clearFooters();
		// Copied into a new set so later changes to the printer's attribute set leave the saved
		// defaults as they were.
		defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());
		printerName = printer.getPrinter();
		defaultPageFormat = printer.getPageFormat();
		printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
		printer.setNumberOfPageImageBuffers(1);
		printer.setParentFrame(evaClient.getMainFrame());
		printer.setHeaderStyle(1);
		printer.setFooterStyle(1);
		printer.setLeftFooter("|||dd.MM.yyyy|||  |||HH:mm 'Uhr'|||");
		printer.setRightFooter("Seite ### von @@@ ");
		printer.setPrintDialogUsed(false);

		printer.addPropertyChangeListener(printingEventHandler);
	}

	private void initComponents() {
		printingEventHandler = new PrintingEventHandler() {

			@Override
			public void printingStart() {
				progressBarSheet.setString("1 / " + numSheets);
			}

			@Override
			public void printingDone() {
				// Only unregisters and drops the job; the saved printer settings come back only
				// through resetPrinter.
				printer.removePropertyChangeListener(printingEventHandler);
				printer.clearPageable();
			}

			@Override
			public void pageDone(int pageNumber) {
				int progress = pageNumber * 100 / numSheets;
				progressBarSheet.setValue(progress);
				progressBarSheet.setString(pageNumber + " / " + numSheets);
			}
		};

		progressBarSheet = new JProgressBar();
		progressBarSheet.setStringPainted(true);

		cancelAction = new AbstractActions.AbstractCancelAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Setting the option pane value closes the dialog; a running worker is cancelled
				// with interruption and cleared, so a repeated cancel does nothing more.
				optionPane.setValue(JOptionPane.CANCEL_OPTION);

				if (printWorker != null && !printWorker.isDone()) {
					printWorker.cancel(true);
					printWorker = null;
				}
			}
		};

		cancelButton = new JButton(cancelAction);

		buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPane.add(cancelButton, "sg,gap push");

		final String msg1 = "Bitte warten Sie, bis die Tabelle gedruckt wurde";
		Object[] array = {msg1, progressBarSheet};
		// The button panel replaces the standard option buttons, leaving cancel as the only
		// choice.
		Object[] options = {buttonPane};

		optionPane = new JOptionPane(array);

		optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
		optionPane.setOptions(options);
		optionPane.setInitialValue(options[0]);

		dialog = optionPane.createDialog(plugin.getPanel(), plugin.getPluginName() + " - Tabelle drucken");

		dialog.setIconImages(evaClient.getIconImages());
		// Escape anywhere in the window fires the cancel action, and as default button cancel also
		// answers Enter.
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		dialog.getRootPane().getActionMap().put("ESC", cancelAction);
		dialog.getRootPane().setDefaultButton(cancelButton);

		dialog.pack();
	}
}
