/*
 * Shows a modal dialog for choosing a printer and copy count, then prints or previews a
 * Barthel-Index panel. The constructor builds the widgets and resets the shared J2Printer14
 * settings. Both the print and preview actions first call setPrintData, which wraps the panel set
 * by setPrintPanel and adds the header and footers. Printing then sets copies and a job name
 * chosen from the printer name. Picking a printer in the combo box writes the choice straight to
 * the printer object.
 */
package de.dalredor.EVAClient.BarthelIndex;

import com.wildcrest.j2printerworks.J2PanelPrinter;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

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
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JComboBox;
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
    private JComboBox<String> printerComboBox;
    private JLabel copiesLabel;
    private JSpinner copiesSpinner;
    private JButton printButton;
    private JButton cancelButton;
    private JButton previewButton;
    /**
     * Supplies the patient ID, the server connector, the main frame, the icons and the font size
     * factor used below.
     */
    private final EVAClientInterface evaClient;
    /**
     * The printer object that the combo box, spinner, preview and print all read from and write
     * to.
     */
    private final J2Printer14 printer;
    private final BarthelIndexDialog barthelIndexPanel;
    /**
     * Stays null until setPrintPanel is called, so that call has to come before preview or print,
     * because setPrintData wraps this panel.
     */
    private PrintPanel printPanel;
    private final EVAPatient patient;
    private final CheckBoxesPanel cbPanel;

    public PrintDialog(EVAClientInterface eVA_Client, EVAPatient p, J2Printer14 pri,
            CheckBoxesPanel checkBoxesPanel, BarthelIndexDialog barthelIndexPanel) {
        this.evaClient = eVA_Client;
        this.printer = pri;
        this.patient = p;
        this.barthelIndexPanel = barthelIndexPanel;
        this.cbPanel = checkBoxesPanel;

        // initComponents reads printer.getCopies() and the printer names before initPrinter runs,
        // so the spinner starts from whatever copy count the printer already holds.
        initComponents();
        initPrinter();
    }

    public void setPrintPanel(PrintPanel ppanel) {
        this.printPanel = ppanel;
    }

    private void initComponents() {
        this.printerPanel = new JPanel(new MigLayout());
        CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();

        this.printerComboBox = new JComboBox<>(printer.getAllPrinterNames());
        printerComboBox.setRenderer(commonComboBoxRenderer);
        // The combo box is preselected with the printer's current name only when this lookup
        // returns a non-null name; otherwise the box shows its default item.
        String printerName = Misc.getJ2Printer14Name(evaClient, barthelIndexPanel, printer);
        if (printerName != null) {
            printerComboBox.setSelectedItem(printer.getPrinter());
        }
        this.printerComboBox.addItemListener(this);
        // The prototype string sets the combo box width, so long printer names don't make the
        // dialog grow.
        this.printerComboBox.setPrototypeDisplayValue("Microsoft XPS Document Writer");

        this.printerNameLabel = new JLabel("Name:");
        this.printerNameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        this.printerNameLabel.setLabelFor(printerComboBox);

        // The range is 1 to 9; SpinnerNumberModel throws IllegalArgumentException if
        // printer.getCopies() is outside it. After each print, printBarthelIndexPanel sets copies
        // back to 1, so the next dialog starts at 1.
        this.copiesSpinner = new JSpinner(new SpinnerNumberModel(
                printer.getCopies(), //init value
                1, //min
                9, //max
                1) //step
        );
        this.copiesLabel = new JLabel("Exemplare:");
        this.copiesLabel.setDisplayedMnemonic(KeyEvent.VK_X);
        this.copiesLabel.setLabelFor(copiesSpinner);

        this.buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
        this.printButton = new JButton("Drucken", Icons.getImageIcon("16", "devices", "printer"));
        this.printButton.setMnemonic(KeyEvent.VK_M);
        this.printButton.addActionListener(this);
        this.previewButton = new JButton(new AbstractActions.AbstractPrintPreviewAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Preview needs the same page setup as printing, so it builds the header, footers
                // and pageable first.
                setPrintData();
                printer.showPrintPreviewDialog(PrintDialog.this);
            }
        });
        this.cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        this.cancelButton.setMnemonic(KeyEvent.VK_A);
        this.cancelButton.addActionListener(this);
        this.cancelButton.setToolTipText("ESC");

        String enterPushed = "EnterPushed";
        // Enter clicks the print button from anywhere in the window, just as the default button
        // set below does.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                enterPushed);
        rootPane.getActionMap().put(enterPushed,
                new javax.swing.AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        printButton.doClick();
                    }
                });
        //Escape schließt das Fenster
        String escapePushed = "Escape";
        // Escape is bound in both input maps so it works whether focus is in the window or on the
        // root pane itself; it clicks cancel, which disposes the dialog.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                escapePushed);
        getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                escapePushed);
        getRootPane().getActionMap().put(escapePushed,
                new javax.swing.AbstractAction() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        cancelButton.doClick();
                    }
                });
        rootPane.setDefaultButton(printButton);

        this.printerPanel.add(printerNameLabel);
        this.printerPanel.add(printerComboBox, "span 3, wrap");
        this.printerPanel.add(copiesLabel);
        this.printerPanel.add(copiesSpinner, "wrap");

        this.buttonPanel.add(printButton);
        this.buttonPanel.add(cancelButton);
        this.buttonPanel.add(previewButton);

        this.mainPanel.setLayout(new BorderLayout());
        this.mainPanel.add(printerPanel, BorderLayout.CENTER);
        this.mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        this.add(mainPanel);
        Icons.setContainerSizeVariant(this);
        SwingUtilities.updateComponentTreeUI(this);

        this.setModal(true);
        this.setResizable(false);
        this.setTitle("Drucken");
        // The window's close button does not close the dialog by itself; the listener below hides
        // it through cancel instead, and only while the dialog is visible.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Guards against a closing event arriving after the dialog is already hidden.
                if (isVisible()) {
                    cancel();
                }
            }
        });
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        this.pack();
        this.setLocationRelativeTo(barthelIndexPanel);
        mainPanel.requestFocusInWindow();
    }

    /*
	 * Hides the dialog
     */
    private void cancel() {
        printerPanel = null;
        this.setVisible(false);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

        //nur neu ausgewählte Einträge behandeln
        if (!(e.getStateChange() == ItemEvent.SELECTED)) {
            return;
        }

        if (e.getSource().equals(printerComboBox)) {
            String selctedPrinter = (String) printerComboBox.getSelectedItem();
            //Wenn sich das Ziel des Drucks ändert, wird der PrinterJob entfernt
            if (!(printer.getPrinter().equals(selctedPrinter))) {
                printer.setPrinterJob(null);
            }
            printer.setPrinter(selctedPrinter);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both buttons end in dispose; print runs the whole print first, on the event thread.
        if (e.getSource().equals(printButton)) {
            printBarthelIndexPanel();
            this.dispose();
        } else if (e.getSource().equals(cancelButton)) {
            this.dispose();
        }
    }

    /**
     * Sendet den Barthel-Index an den Drucker
     */
    private void printBarthelIndexPanel() {
        setPrintData();
        // The spinner value is only copied to the printer here, so preview never sees the chosen
        // copy count.
        printer.setCopies((Integer) copiesSpinner.getModel().getValue());
        // The mail check runs before the fax check, so a name such as "EVA Mail Fax" gets the mail
        // job name. Both matches ignore case, one through toLowerCase and one through (?i).
        if (printer.getPrinter().toLowerCase().matches(".*eva.*mail.*")) {
            printer.setJobName("eva-"
                    + evaClient.getEvaRandomID()
                    + "-"
                    + evaClient.getPatientID()
                    + "-Barthel-Index");
        } //Namensschema für den EVA-Fax-Druckdienst
        else if (printer.getPrinter().matches("(?i).*eva.*fax.*")) {
            // The client ID is Base64-encoded from its UTF-8 bytes, so characters such as spaces
            // or dashes can't break the dash-separated name; for example "ab" becomes "YWI=".
            printer.setJobName("evafax"
                    + "-"
                    + new String(Base64.getEncoder().encode(evaClient.getEVAConnector().getClientID().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
                    + "-"
                    + evaClient.getEIO()
                    + "-"
                    + evaClient.getUCI()
                    + "-"
                    + evaClient.getPatientID());
        } else {
            // Used for every other printer, for example "Barthel-Index - 4711" for patient ID
            // 4711.
            printer.setJobName(
                    "Barthel-Index" //Jobname
                    + " - "
                    + patient.getPatientID()
            );
        }
        printer.print();
        // Resets the shared printer so a later dialog or caller doesn't inherit this job's copy
        // count.
        printer.setCopies(1);
    }

    private void setPrintData() {
        String patientString = patient.getUCI() + " - "
                + patient.getPatientID() + " - "
                + evaClient.getPatientName();
        String praxisString = "";
        try {
            // If reading the birth date throws, the += is never applied, so patientString keeps no
            // birth date and the server command is skipped as well.
            patientString += " *" + patient.getGeburtsdatumAsString();
            //muss auf dem Server aufgerufen werden
            final String cmd = "w $G(^PRM(3))_\", \"_$G(^PRM(5))_\", \"_$G(^PRM(7))";
            // Runs a MUMPS write command under the patient's UCI and uses its output as the first
            // header line. On either caught exception praxisString stays empty and the header
            // starts with a blank line.
            praxisString = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
        } //Ignorier nur den Fehler
        catch (MumpsExecuteException | RemoteException e) {
        }
        StringBuilder labelHtml = new StringBuilder("<html>");
        labelHtml.append(praxisString);
        labelHtml.append("<br>");
        // The date comes from label46 of the Barthel-Index dialog, so it shows whatever that label
        // displays at print time.
        labelHtml.append("BarthelIndex vom ").append(barthelIndexPanel.label46.getText());
        labelHtml.append("<br>");
        labelHtml.append(patientString);
        labelHtml.append("</html>");
        JLabel headerLabel = new JLabel();
        // Label HTML lets the three header parts sit on separate lines inside one header
        // component.
        headerLabel.setFont(this.getFont().deriveFont(12f));
        headerLabel.setText(labelHtml.toString());

        JLabel rightFooterLabel = new JLabel();
        rightFooterLabel.setFont(this.getFont().deriveFont(Font.BOLD, 12f));
        // The total score is read from label13 of the check box panel when setPrintData runs, not
        // when the dialog opens.
        rightFooterLabel.setText("Gesamtpunktzahl:  " + cbPanel.label13.getText());

        //Gedruckt wird eine JComponent, hier das PrintPanel
        J2PanelPrinter compPrinter = new J2PanelPrinter(printPanel);
        //Mittig auf eine Seite horizontal
        compPrinter.setHorizontalAlignment(SwingConstants.CENTER);
        //Mittig auf eine Seite vertikal
        compPrinter.setVerticalAlignment(SwingConstants.CENTER);
        // A new J2PanelPrinter is made on each call, so preview and print each use the current
        // panel contents.
        printer.setPageable(compPrinter);

        printer.setLeftHeader(headerLabel);
        // The pattern places the print date and time, with 'Uhr' as a quoted literal, in the left
        // footer.
        printer.setLeftFooter("|||dd.MM.yyyy|||  |||HH:mm 'Uhr'|||");
        printer.setRightFooter(rightFooterLabel);
        printer.setOrientation(PageFormat.PORTRAIT);
    }

    private void initPrinter() {
        // Removes headers and footers that an earlier use of this printer object left behind, so
        // only those set in setPrintData appear.
        printer.clearHeaders();
        printer.clearFooters();

        printer.setParentFrame(evaClient.getMainFrame());
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        // The dialog itself chooses the printer and copies, so the printer is told not to use a
        // print dialog.
        printer.setPrintDialogUsed(false);
        // Follows the client's font scaling, for example a factor of 1.0 gives a preview scale of
        // 1.16.
        printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
    }

}
