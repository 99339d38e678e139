/*
 * Shows a modal dialog for choosing a printer and a number of copies, then prints or previews a
 * PrintPanel through a J2Printer14 supplied by the caller. The constructor builds the controls and
 * then resets that printer's headers, footers and options. Choosing a printer in the combo box
 * changes the shared printer at once. setPrintPanel must be called before Print or Preview,
 * because setPrintData wraps that panel for printing. Printing runs setPrintData, applies the copy
 * count, picks a job name from the printer name, prints, and sets copies back to one.
 */
package de.dalredor.EVAClient.module.mpss.dialogs;

import com.wildcrest.j2printerworks.J2PanelPrinter;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.mpss.gui.PrintPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PrintDialog extends JDialog implements ItemListener, ActionListener {

	private final JPanel mainPanel = new JPanel();
	private JPanel printerPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();

	private JLabel printerNameLabel;
	private ExtendedPopupComboBox<String> printerComboBox;
	private JLabel copiesLabel;
	private JSpinner copiesSpinner;

	private JButton printButton;
	private JButton cancelButton;
	private JButton previewButton;

	private final EVAClientInterface evaClient;
	private final J2Printer14 printer;
	private final MpssIndexDialog mpssIndexDialog;
	/**
	 * Stays null until setPrintPanel is called; setPrintData wraps whatever is stored here at the
	 * moment of printing or previewing.
	 */
	private PrintPanel printPanel;
	private final EVAPatient patient;

	public PrintDialog(final EVAClientInterface evaClient, EVAPatient patient, final J2Printer14 printer, final MpssIndexDialog mpssIndexDialog) {
		this.evaClient = evaClient;
		this.printer = printer;
		this.patient = patient;
		this.mpssIndexDialog = mpssIndexDialog;
		initComponents();
		initPrinter();
	}

	public void setPrintPanel(final PrintPanel printablePanel) {
		this.printPanel = printablePanel;
	}

	private void initComponents() {
		printerPanel = new JPanel(new MigLayout());
		final CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();
		printerComboBox = new ExtendedPopupComboBox<String>(this.printer.getAllPrinterNames());
		printerComboBox.setRenderer(commonComboBoxRenderer);
		// If no name is found, the combo box keeps its default selection.
		final String printerName = Misc.getJ2Printer14Name(evaClient, null, this.printer);
		if (printerName != null) {
			printerComboBox.setSelectedItem(printerName);
		}
		// The listener is added after the preselection, so that setting the initial printer does
		// not run itemStateChanged and clear the printer job.
		printerComboBox.addItemListener(this);
		printerComboBox.setPrototypeDisplayValue("Microsoft XPS Document Writer");
		printerNameLabel = new JLabel("Name:");
		printerNameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		printerNameLabel.setLabelFor(printerComboBox);
		// The range is 1 to 9, starting from the printer's current copy count; SpinnerNumberModel
		// throws IllegalArgumentException if that count falls outside the range.
		copiesSpinner = new JSpinner(new SpinnerNumberModel(this.printer.getCopies(), 1, 9, 1));
		copiesLabel = new JLabel("Exemplare:");
		copiesLabel.setDisplayedMnemonic(KeyEvent.VK_X);
		copiesLabel.setLabelFor(copiesSpinner);
		buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
		printButton = new JButton("Drucken", Icons.getImageIcon("16", "devices", "printer"));
		printButton.setMnemonic(KeyEvent.VK_M);
		printButton.addActionListener(this);
		previewButton = new JButton(new AbstractActions.AbstractPrintPreviewAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Builds the header, footers and page content first, so the preview shows the
				// current date box value and patient data.
				setPrintData();
				PrintDialog.this.printer.showPrintPreviewDialog(PrintDialog.this);
			}

		});
		cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_A);
		cancelButton.addActionListener(this);
		cancelButton.setToolTipText("ESC");
		//enter key => printButton
		final String enterPushed = "EnterPushed";
		// Enter is bound for the whole window, so it triggers Print even when focus is on the
		// spinner or the combo box.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		rootPane.getActionMap().put(enterPushed, new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				printButton.doClick();
			}
		});
		//escape key => cancelButton
		final String escapePushed = "Escape";
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				escapePushed);
		// Escape is bound both for the focused window and for the focused root pane, so it reaches
		// Cancel in either focus state.
		this.getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		this.getRootPane().getActionMap().put(escapePushed, new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				cancelButton.doClick();
			}
		});
		rootPane.setDefaultButton(printButton);

		printerPanel.add(printerNameLabel);
		printerPanel.add(printerComboBox, "span 3, wrap");
		printerPanel.add(copiesLabel);
		printerPanel.add(copiesSpinner, "wrap");

		buttonPanel.add(printButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(previewButton);

		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(printerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		add(mainPanel);

		Icons.setContainerSizeVariant(this);
		SwingUtilities.updateComponentTreeUI(this);
		setModal(true);
		setResizable(false);
		setTitle("Drucken");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Because closing does nothing by default, the window close button only hides the dialog
		// through cancel(); it does not dispose it.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(final WindowEvent e) {
				if (isVisible()) {
					cancel();
				}
			}
		});

		if (this.evaClient.getIconImages() != null) {
			setIconImages(this.evaClient.getIconImages());
		}

		pack();
		setLocationRelativeTo(mpssIndexDialog);
		mainPanel.requestFocusInWindow();
	}

	private void cancel() {
		printerPanel = null;
		this.setVisible(false);
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one; only the second is handled.
		if (e.getStateChange() == ItemEvent.SELECTED && e.getSource().equals(printerComboBox)) {
			final String selctedPrinter = (String) printerComboBox.getSelectedItem();
			// When the printer name changes, the stored printer job is cleared so that the printer
			// does not keep using the job for the previous printer.
			if (!this.printer.getPrinter().equals(selctedPrinter)) {
				this.printer.setPrinterJob(null);
			}
			this.printer.setPrinter(selctedPrinter);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Printing runs synchronously on the event thread before the dialog is disposed.
		if (e.getSource().equals(printButton)) {
			printMPSSIndexPanel();
			dispose();
		}
		else if (e.getSource().equals(cancelButton)) {
			dispose();
		}
	}

	private void printMPSSIndexPanel() {
		setPrintData();
		this.printer.setCopies((Integer) copiesSpinner.getModel().getValue());
		// The job name depends on the printer name. For example, "EVA Mail" becomes "eva mail" and
		// matches this pattern. A name containing "eva" and later "fax", in any case, takes the
		// fax branch. Any other name gives "MPSS - " followed by the patient ID.
		if (this.printer.getPrinter().toLowerCase().matches(".*eva.*mail.*")) {
			this.printer.setJobName("eva-" + evaClient.getEvaRandomID() + "-" + evaClient.getPatientID() + "-MPSS");
		}
		else if (this.printer.getPrinter().matches("(?i).*eva.*fax.*")) {
			// The client ID is Base64-encoded from its UTF-8 bytes, so "abc" becomes "YWJj" in the
			// job name.
			this.printer.setJobName("evafax-" + new String(Base64.getEncoder().encode(evaClient.getEVAConnector().getClientID().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
					+ "-" + evaClient.getEIO() + "-" + evaClient.getUCI() + "-" + evaClient.getPatientID());
		}
		else {
			this.printer.setJobName("MPSS - " + patient.getPatientID());
		}
		this.printer.print();

		// The printer object outlives this dialog, so copies are set back to one for its next
		// user.
		this.printer.setCopies(1);
	}

	private void setPrintData() {
		//UCI - patient ID - name *date of birth
		String patientString = patient.getUCI() + " - " + patient.getPatientID() + " - " + evaClient.getPatientName();
		String praxisString = "";
		// If reading the birth date throws, the patient line has no birth date and the practice
		// line stays empty. If only the command fails, the birth date is kept. Both exceptions are
		// swallowed, so printing goes on either way.
		try {
			patientString += " *" + patient.getGeburtsdatumAsString();
			// The MUMPS command writes three ^PRM nodes joined by ", ". $G gives an empty value
			// for any node that is undefined. The command runs in the patient's UCI.
			final String cmd = "w $G(^PRM(3))_\", \"_$G(^PRM(5))_\", \"_$G(^PRM(7))";
			praxisString = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
		}
		catch (MumpsExecuteException | RemoteException e) {
		}
		StringBuilder labelHtml = new StringBuilder("<html>");
		labelHtml.append(praxisString);
		labelHtml.append("<br>");
		// The report date comes from the owning dialog's date box, in dd.MM.yyyy format.
		labelHtml.append("Das Mainzer Stadienmodell der Schmerz-Chronifizierung (MPSS) vom ").append(
				(new SimpleDateFormat("dd.MM.yyyy")).format(mpssIndexDialog.dateBox.getDate()));
		labelHtml.append("<br>");
		labelHtml.append(patientString);
		labelHtml.append("</html>");
		final JLabel headerLabel = new JLabel();
		headerLabel.setFont(this.getFont().deriveFont(12f));
		headerLabel.setText(labelHtml.toString());
		// This bold label is created with no text, so the right footer area prints empty.
		JLabel rightFooterLabel = new JLabel();
		rightFooterLabel.setFont(this.getFont().deriveFont(Font.BOLD, 12f));

		// The panel is wrapped for printing and centred on the page both horizontally and
		// vertically.
		final J2PanelPrinter compPrinter = new J2PanelPrinter(printPanel);
		compPrinter.setHorizontalAlignment(SwingConstants.CENTER);
		compPrinter.setVerticalAlignment(SwingConstants.CENTER);

		this.printer.setPageable(compPrinter);
		this.printer.setLeftHeader(headerLabel);
		this.printer.setLeftFooter("|||dd.MM.yyyy|||  |||HH:mm 'Uhr'|||");
		this.printer.setRightFooter(rightFooterLabel);
		this.printer.setOrientation(PageFormat.PORTRAIT);
	}

	private void initPrinter() {
		// The J2Printer14 comes from the caller and may hold headers and footers from earlier use,
		// so they are cleared before this dialog sets its own.
		this.printer.clearHeaders();
		this.printer.clearFooters();
		this.printer.setParentFrame(evaClient.getMainFrame());
		this.printer.setHeaderStyle(1);
		this.printer.setFooterStyle(1);
		this.printer.setPrintDialogUsed(false);
		// The preview scale follows the client's font size factor; a factor of 1.0 gives a scale
		// of 1.16.
		this.printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
	}
}
