/*
 * Prints the file name that PostScriptWriter last completed. It converts the file to a PDF and
 * sends that PDF to the default printer, or returns true after conversion when there is no default
 * printer.
 */
package de.dalredor.EVAClient.module.rechnung.util;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.object.PostScriptWriter;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.logging.Level;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Druckt die zuletzt vom PostScriptWriter geschriebene Rechnung: Umwandlung in ein PDF auf dem
 * Server, dann Druck auf den Standarddrucker; ohne Drucker wird das PDF geöffnet.
 */
public class PSPrinter {

    private PSPrinter() {
    }

    public static boolean printPDF(EVAClientInterface evaClient) {
        String fileName = PostScriptWriter.getLastFileName();
        // Null means no invoice file has been completed in this process.
        if (fileName == null) {
            return false;
        }
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        // The flag passed on is true exactly when no default printer exists.
        PDDocument pdf = InvoiceUtils.convertEPS2PDF(evaClient, fileName, printService == null);
        if (pdf == null) {
            return false;
        }
        // try-with-resources closes the document on every return, including the no-printer case.
        try (PDDocument document = pdf) {
            if (printService == null) {
                return true;
            }
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintService(printService);
            printerJob.setJobName("Rechnung " + fileName);
            printerJob.setPageable(new PDFPageable(document));
            printerJob.print();
            return true;
        } catch (IOException | PrinterException e) {
            evaClient.getLogger().log(Level.SEVERE, "Druckfehler!", e);
            return false;
        }
    }
}
