/*
 * Builds a modal dialog where the user picks a printer and a copy count, then prints or previews
 * the recall phone list through a J2Printer14 handed in by the caller. The constructor builds the
 * widgets first and then clears the printer's headers and footers. Print and preview both call
 * setPrintData, which fetches a header line from the server, sets the static table as the
 * pageable, and sets orientation, header and footers. Print then copies the spinner value onto the
 * printer and prints. Picking a printer in the combo box changes that shared printer right away,
 * before any print.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.recall.table.RecallTelPrintTable;
import de.dalredor.EVAClient.module.recall.table.TelListTable;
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
import java.awt.print.PrinterJob;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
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

/**
 * Modal printer settings dialog for the recall phone list. Print, preview, cancel and Enter/Escape
 * are all handled here.
 */
public class RecallPrintDialogSetting extends JDialog implements ItemListener, ActionListener {

    private final JPanel mainPanel = new JPanel();
    private JPanel printerPanel;
    private JPanel buttonPanel = new JPanel();
    private JLabel printerNameLabel;
    private ExtendedPopupComboBox printerComboBox;
    private JLabel copiesLabel;
    private JSpinner copiesSpinner;
    private JButton printButton;
    private JButton cancelButton;
    private JButton previewButton;
    private final EVAClientInterface evaClient;
    /**
     * Belongs to the caller. Every setting made here, such as printer name, copies, headers and
     * pageable, stays on this object after the dialog closes.
     */
    private final J2Printer14 printer;
    private final EVAPatient patient;
    private RecallTelPrintTable recallTelPrintTable;

    /**
     * Order matters here. initComponents reads the printer's names and copy count to fill the
     * widgets, and only then does initPrinter clear headers and footers and set the styles.
     */
    public RecallPrintDialogSetting(EVAClientInterface evaClient, EVAPatient patient, RecallTelPrintTable recallTelPrintTable, J2Printer14 printer) {
        this.evaClient = evaClient;
        this.printer = printer;
        this.patient = patient;
        this.recallTelPrintTable = recallTelPrintTable;
        initComponents();
        initPrinter();
    }

    public void setPrintPanel(RecallTelPrintTable patpanel) {
        this.recallTelPrintTable = patpanel;
    }

    private void initComponents() {
        printerPanel = new JPanel(new MigLayout());

        CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();
        // The combo lists every name the printer reports. The name from Misc.getJ2Printer14Name is
        // preselected only when it is not null.
        printerComboBox = new ExtendedPopupComboBox(printer.getAllPrinterNames());
        printerComboBox.setRenderer(commonComboBoxRenderer);
        String printerName = Misc.getJ2Printer14Name(evaClient, null, printer);
        if (printerName != null) {
            printerComboBox.setSelectedItem(printerName);
        }
        // The listener is added after the preselection, so setting the initial name does not reach
        // itemStateChanged.
        printerComboBox.addItemListener(this);
        printerNameLabel = new JLabel("Name:");
        printerNameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        printerNameLabel.setLabelFor(printerComboBox);

        // The copies range is 1 to 9, starting at the printer's current count. SpinnerNumberModel
        // throws IllegalArgumentException if that count lies outside the range.
        copiesSpinner = new JSpinner(new SpinnerNumberModel(printer.getCopies(), 1, 9, 1));
        copiesLabel = new JLabel("Exemplare:");
        copiesLabel.setDisplayedMnemonic(KeyEvent.VK_X);
        copiesLabel.setLabelFor(copiesSpinner);

        buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
        printButton = new JButton("Drucken", Icons.getImageIcon("16", "devices", "printer"));
        printButton.setMnemonic(KeyEvent.VK_K);
        printButton.addActionListener(this);
        // Preview runs setPrintData first, so it shows the same header, table and footers as a
        // print. The spinner's copy count is applied only on the print path, through
        // printerChanged.
        previewButton = new JButton(new AbstractActions.AbstractPrintPreviewAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setPrintData();
                printer.showPrintPreviewDialog(RecallPrintDialogSetting.this);
            }
        });
        cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_A);
        cancelButton.addActionListener(this);
        cancelButton.setToolTipText("ESC");

        String enterPushed = "EnterPushed";
        // Enter anywhere in the window acts as a click on Print, same as the default button.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                printButton.doClick();
            }
        });

        String escapePushed = "Escape";
        // Escape is bound both when the root pane has focus and anywhere in the window, so it
        // reaches Cancel either way.
        this.getRootPane().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        this.getRootPane().getActionMap().put(escapePushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                cancelButton.doClick();
            }
        });
        rootPane.setDefaultButton(printButton);
        
        printerPanel.add(printerNameLabel);
        printerPanel.add(printerComboBox, "span 3,wrap");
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
        // The title-bar close button does not dispose directly. The window listener disposes
        // the dialog through cancel() instead.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Works with DO_NOTHING_ON_CLOSE set above. Closing from the title bar runs cancel() only
        // while the dialog is still visible.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (isVisible()) {
                    cancel();
                }
            }
        });

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }

        // pack runs before setLocationRelativeTo, so the centering uses the dialog's final size.
        pack();
        setLocationRelativeTo(TelListTable.listTable);
        mainPanel.requestFocusInWindow();
    }

    private void cancel() {
        printerPanel = null;

        dispose();
    }

    /**
     * Only SELECTED events from the combo box do anything, and the DESELECTED event for the
     * previous item is ignored. If the new name differs from the printer's current one, the
     * printer job is set to null before the name changes, so a job for the old printer is not
     * kept. If the names match, only setPrinter runs.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getSource().equals(printerComboBox)) {
                String selctedPrinter = (String) printerComboBox.getSelectedItem();
                if (!printer.getPrinter().equals(selctedPrinter)) {
                    printer.setPrinterJob(null);
                }
                printer.setPrinter(selctedPrinter);
            }
        }
    }

    private void printerChanged() {
        PrinterJob job = printer.getPrinterJob();
        PrintService printService = job.getPrintService();
        // The spinner model was built from int arguments, so its value is an Integer and the cast
        // holds. For example, picking 3 in the spinner calls setCopies(3).
        printer.setCopies(((Integer) copiesSpinner.getModel().getValue()).intValue());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Print runs synchronously and the dialog is disposed only after print() returns.
        if (e.getSource().equals(printButton)) {
            printRecallEinzelPanel();
            dispose();
        } else if (e.getSource().equals(cancelButton)) {
            dispose();
        }
    }

    /**
     * Steps run in order: header, pageable and footers first, then the copy count, then print. The
     * target printer is whichever name the combo listener last set.
     */
    private void printRecallEinzelPanel() {
        setPrintData();
        printerChanged();
        printer.print();
    }

    /**
     * Called before both preview and print, so the header is fetched from the server again each
     * time. If the command fails, the error is logged and the header stays an empty HTML label.
     */
    private void setPrintData() {

        String cmd;
        // Starts empty so the header still builds when the server call throws.
        String praxisString = "";

        // Writes three server globals joined by ", ", each defaulting to empty through $G.
        cmd = "w $G(^PRM(3))_\", \"_$G(^PRM(5))_\", \"_$G(^PRM(7))";
        try {
            // The command runs in the patient's UCI through the client's connector. Its written
            // output becomes the header text.
            praxisString = evaClient.getEVAConnector().executeCommand(patient.getUCI(), cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(RecallPrintDialogSetting.class.getName()).log(Level.SEVERE, null, ex);
        }

        // If the server returns "A, B, C", the header text is "<html>A, B, C<br></html>". After a
        // failure it is "<html><br></html>".
        StringBuilder labelHtml = new StringBuilder("<html>");
        labelHtml.append(praxisString);
        labelHtml.append("<br>");
        labelHtml.append("</html>");
        JLabel headerLabel = new JLabel();
        // Header and right footer both take the dialog's font at 12 points. The header is plain
        // and the footer is bold.
        headerLabel.setFont(getFont().deriveFont(Font.PLAIN, 12.0F));
        headerLabel.setText(labelHtml.toString());

        // The right footer label gets only a font, so it prints with no text.
        JLabel rightFooterLabel = new JLabel();
        rightFooterLabel.setFont(getFont().deriveFont(Font.BOLD, 12.0F));

        // The printed table is the static RecallTelPrintTable.listTable, not the
        // recallTelPrintTable field.
        final J2TablePrinter compPrinter = new J2TablePrinter(RecallTelPrintTable.listTable);
        compPrinter.setHorizontalAlignment(SwingConstants.CENTER);

        // The J2TablePrinter becomes the pageable, so both print and preview render the table. Its
        // content is centered horizontally.
        printer.setPageable(compPrinter);

        // Landscape is set again on every print or preview, so it replaces any orientation the
        // printer had.
        printer.setOrientation(PageFormat.LANDSCAPE);
        printer.setLeftHeader(headerLabel);
        printer.setLeftFooter("|||dd.MM.yyyy|||  |||HH:mm 'Uhr'|||");
        printer.setRightFooter(rightFooterLabel);
    }

    /**
     * Runs after initComponents. It clears any headers and footers already on the passed-in
     * printer so that setPrintData starts fresh.
     */
    private void initPrinter() {
        // Runs on the caller's printer before any print, so headers and footers from an earlier
        // use do not carry over into setPrintData.
        printer.clearHeaders();
        printer.clearFooters();
        // The client's main frame is the printer's parent frame.
        printer.setParentFrame(evaClient.getMainFrame());
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        printer.setPrintDialogUsed(false);
    }
}
