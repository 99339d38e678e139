package de.dalredor.EVAClient.Labor;

import com.wildcrest.j2printerworks.J2PanelPrinter;
import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.PrintingEventHandler;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.MedizinischeDaten.PrintChartSettingsDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.print.PrintWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;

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

import org.jfree.chart.ChartPanel;

public class PrintChartDialog
{
	/*** EVA main plugin*/
	private final EVAClientGUIPlugin plugin;
	
	/*** EVA interface*/
	private final EVAClientInterface evaClient;
	
	/*** the printer*/
	private final J2Printer14 printer;

	/*** the default printer name*/
	private String printerName;

	/*** the default page format*/
	private PageFormat defaultPageFormat;

	/*** printer handler*/
	private PrintingEventHandler printingEventHandler;

	/*** default attributes*/
	private PrintRequestAttributeSet defaultAttributeSet;

	/*** the print worker performing the printing*/
	private PrintWorker printWorker;
	
	/**
	 * Standard constructor.
	 * 
	 * @param evaClient EVA interface
	 * @param plugin EVA main plugin
	 */
	public PrintChartDialog(EVAClientInterface evaClient, EVAClientGUIPlugin plugin)
	{	
		this.evaClient = evaClient;
		this.plugin = plugin;
		printer = evaClient.getJ2Printer14();
		
		// abort initialization if no printer is available
		if(printer.getAllPrinterNames().length == 0) {
			JOptionPane.showMessageDialog(plugin.getPanel(),
					"Es stehen keine Drucker zur Verfügung.", 
					plugin.getPluginName(), 
					JOptionPane.ERROR_MESSAGE,
					null);
			return;
		}		
		// initialize
		initComponents();
	}
	
	/**
	 * Displays the lab chart settings dialog and starts the printing process if 
	 * the user accepts.
	 * 
	 * @param patient the patient whose lab chart should be printed
	 * @param chartPanel the chart panel of the lab chart
	 */
	public void showDialog(EVAPatient patient, ChartPanel chartPanel)
	{	
		// initialize printer
		if(!initPrinter()) 
			return;
		// initialize lab settings dialog
		PrintChartSettingsDialog printChartSettingsDialog = new PrintChartSettingsDialog(plugin, evaClient, printer);
		// show dialog and get new printer
		J2PanelPrinter panelPrinter = printChartSettingsDialog.showDialog(patient, chartPanel);
		// if new printer is not null start the printing process
		if(panelPrinter != null)
		{
			// set n-up to 1
			printer.setNup(1);
			printer.setJobName(plugin.getPluginName() + " - " + patient.getPatientID());
			// execute printing worker thread and show progress dialog
			printWorker = new PrintWorker(printer, dialog, evaClient.getLogger());
			printWorker.execute();
			dialog.setVisible(true);
		}
		else
		{
			printingEventHandler.printingDone();
		}
	}

	/**
	 * Initializes a printer.
	 * 
	 * @return true = printer was initialized successfully, 
	 * false = error while initializing printer
	 */
	private boolean initPrinter()
	{		
		// clear headers and footers
		printer.clearHeaders();
		printer.clearFooters();
		// backup default print attributes of the current printer
		defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());			
		// get new user preferred printer
		printerName = Misc.getJ2Printer14Name(evaClient,
				null,
				printer);
		// abort if cancel button was pressed
		if(printerName == null)
			return false;			
		// backup user default page format if set
		defaultPageFormat = printer.getPageFormat();						
		// set basic printer properties
		printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
		printer.setNumberOfPageImageBuffers(1);			
		printer.setParentFrame(evaClient.getMainFrame());
		printer.setHeaderStyle(1);	
		printer.setPrintDialogUsed(false);
		// add property change listener for progress bar
		printer.addPropertyChangeListener(printingEventHandler);			
		return true;
	}
	
	/*** number of sheets to print*/
	private int numSheets = 1;
	
	/*** simple progress bar showing the print progress*/
	private JProgressBar progressBarSheet;
	
	/*** wrapping option pane*/
	private JOptionPane optionPane;	
	
	/*** the wrapping dialog*/
	private JDialog dialog;

	/*** button panel*/
	private JPanel buttonPane;
	
	/*** button action to cancel printing*/
	private Action cancelAction;

	/*** button to cancel printing*/
	private JButton cancelButton;

	/**
	 * Initializes the GUI components.
	 */
	private void initComponents()
	{		
		// initialize printer handler
		printingEventHandler = new PrintingEventHandler()
		{	
			@Override
			public void printingStart()
			{
				progressBarSheet.setString("1" + " / " + numSheets);	
			}
			
			@Override
			public void printingDone()
			{
				printer.clearPageable();
				printer.removePropertyChangeListener(printingEventHandler);
				printer.setPrintRequestAttributeSet(defaultAttributeSet);
				printer.setPrinter(printerName);
				printer.setPageFormat(defaultPageFormat);
			}			

			@Override
			public void pageDone(int pageNumber)
			{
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
		cancelAction = new AbstractActions.AbstractCancelAction()
		{			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				optionPane.setValue(JOptionPane.CANCEL_OPTION);
				if(printWorker != null && !printWorker.isDone())
				{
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
        String msg1 = "Bitte warten Sie, bis die Grafik gedruckt wurde";
        Object[] array = {msg1, progressBarSheet};
        Object[] options = {buttonPane};		        
       
        // create option pane
        optionPane = new JOptionPane(array);
        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
        optionPane.setOptions(options);
        optionPane.setInitialValue(options[0]);
        
        // create dialog
        dialog = optionPane.createDialog(plugin.getPanel(), plugin.getPluginName() + " - Laborchart drucken");
        dialog.setIconImages(evaClient.getIconImages());  
        // Bind escape to closing action
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "");
        dialog.getRootPane().getActionMap().put("", cancelAction);
        dialog.getRootPane().setDefaultButton(cancelButton);
        dialog.pack();
	}
	
}
