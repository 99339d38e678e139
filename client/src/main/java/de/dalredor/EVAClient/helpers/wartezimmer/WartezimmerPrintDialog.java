/*
 * Offers a small modal dialog with a landscape option that either previews or prints a
 * waiting-room JXTable. Each button click calls getPrinter, which reconfigures the printer object
 * the client hands out with the table, orientation, header and footers, so preview and print use
 * the same settings. The header combines the room metadata's toString with the model's date.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;

import de.dalredor.EVAClient.EVAClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;

/**
 * Prints the visible columns of a waiting-room list, headed by its name and day: preview or print
 * (with the printer dialog), portrait or landscape.
 */
public class WartezimmerPrintDialog
{

    private final EVAClient evaClient;
    private final Logger logger;
    private final Component parent;

    public WartezimmerPrintDialog(EVAClient evaClient, Logger logger, Component parent)
    {
        this.evaClient = evaClient;
        this.logger = logger;
        this.parent = parent;
    }

    public void showDialog(JXTable liste, WartezimmerTableModel tableModel)
    {
        // The owner is the window that contains parent, which may be null if parent is not
        // displayed.
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Wartezimmer drucken");
        dialog.setModal(true);
        final JCheckBox querformat = new JCheckBox("Querformat");
        querformat.setMnemonic(KeyEvent.VK_Q);
        final JButton vorschau = new JButton("Vorschau");
        vorschau.setMnemonic(KeyEvent.VK_V);
        final JButton drucken = new JButton("Drucken");
        drucken.setMnemonic(KeyEvent.VK_D);
        final JButton abbrechen = new JButton("Abbrechen");
        abbrechen.setMnemonic(KeyEvent.VK_A);

        // The preview builds and configures the printer anew each time, so it follows the current
        // state of the landscape checkbox.
        vorschau.addActionListener(e -> getPrinter(liste, tableModel, querformat.isSelected()).showPrintPreviewDialog(dialog));
        drucken.addActionListener(e ->
        {
            // The dialog is disposed first, so the modal dialog is closed before print() opens the
            // printer dialog. Printing then runs on the event dispatch thread.
            dialog.dispose();
            try
            {
                getPrinter(liste, tableModel, querformat.isSelected()).print();
            }
            catch (IllegalStateException ex)
            {
                // Only IllegalStateException is caught here; it is logged and no message is shown
                // to the user.
                logger.log(Level.WARNING, "Fehler beim Drucken des Wartezimmers", ex);
            }
        });
        abbrechen.addActionListener(e -> dialog.dispose());

        final JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        knoepfe.add(vorschau);
        knoepfe.add(drucken);
        knoepfe.add(abbrechen);
        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(querformat, BorderLayout.CENTER);
        panel.add(knoepfe, BorderLayout.PAGE_END);
        dialog.add(panel);
        // Pressing Enter triggers Drucken.
        dialog.getRootPane().setDefaultButton(drucken);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private J2Printer14 getPrinter(JXTable liste, WartezimmerTableModel tableModel, boolean querformat)
    {
        // The J2Printer14 comes from the client, and every setting below is written into it on
        // each call. It is therefore reset here rather than relying on earlier settings.
        final J2Printer14 printer = evaClient.getJ2Printer14();
        printer.setParentFrame(evaClient.getMainFrame());
        // J2TablePrinter prints the JXTable as it is displayed.
        printer.setPageable(new J2TablePrinter(liste));
        printer.setOrientation(querformat ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        // The left header is the room name (or id) followed by the list's date, e.g. "Wartezimmer
        // 1 02.01.2025".
        printer.setLeftHeader(tableModel.getMetadata() + " " + new SimpleDateFormat("dd.MM.yyyy").format(tableModel.getDate()));
        // These footer strings are patterns that J2PrinterWorks fills in at print time with the
        // print date and time (left) and page numbers (right).
        printer.setLeftFooter("|||dd.MM.yyyy HH:mm|||");
        printer.setRightFooter("Seite ### von @@@");
        return printer;
    }
}
