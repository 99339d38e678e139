/*
 * Reads and writes invoice templates, BG forms, print settings and invoice data on the MUMPS
 * server for the invoice module. Every method is static: it builds a MUMPS command string, sends
 * it through evaClient.getEVAConnector().executeCommand together with evaClient.getUCI(), and then
 * either parses the text reply into client objects (DocumentElement, ImageElement, maps, Swing
 * models) or only stores data. Replies are split into records by LINESPLITCHAR and into fields by
 * SPLITCHAR, though some replies use ";;" or "$&" instead. Connector errors are caught where the
 * command is sent, logged through the client's logger, and turned into an empty, default, null,
 * false or -1 result. There is no instance state. copyBGHead chains the others: getTemplateNames
 * finds a free head, saveBGHead stores its data, and copyTemplate reads with getTextFromServer and
 * getImagesFromServer, then writes with saveAsFixedBlock, saveDocumentElement and
 * saveImageElement.
 */
package de.dalredor.EVAClient.module.rechnung.util;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.OldBGInvoice;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

/**
 * Diese Klasse vereinigt alle Methoden, welche den Server-Client-Austausch
 * handln.
 *
 */
public class InvoiceMumpsHelper {

    /**
     * Separates the fields inside one record of a server reply. For example, a record of three
     * fields becomes a String[] of length 3 after line.split(SPLITCHAR), and the parsers below
     * pick fields by their position.
     */
    private static final String SPLITCHAR = "\u001f";
    /**
     * Separates the records of a multi-record reply. The parsers split the whole reply by this
     * first and then split each record by SPLITCHAR, so the two separators must stay distinct.
     */
    private static final String LINESPLITCHAR = "\u001e";
    /**
     * Die Zahl des ersten Kopfes, welcher für Datensätze der
     * Rechnungsvorlagerverwendet werden darf.
     */
    public static final int FIRSTFREEHEAD = 4;

    /**
     * Verdoppelt Anführungszeichen, damit der Wert innerhalb eines
     * MUMPS-Stringliterals steht.
     */
    private static String escapeQuotes(Object value) {
        // String.valueOf turns a null argument into the text "null" rather than failing. Doubling
        // each quote keeps the value inside one MUMPS string literal: the input a"b becomes a""b,
        // which the server reads back as a"b. Every string argument below is passed through this
        // before it is wrapped in quotes; numeric arguments are concatenated raw.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Lädt alle Templatenamen des jeweiligen Vorlagentyp und der jeweiligen Seite
     *
     * @param type Vorlagentyp
     * @param evaClient EVA-Client
     * @param page Hauptseite ("main") oder Folgeseite ("follow")
     * @param addNewPage ob der Eintrag "neue Seite" (Index -1) ergänzt wird
     * @return Vorlagennamen nach Index
     */
    public static TreeMap<Integer, String> getTemplateNames(String type, EVAClientInterface evaClient, String page, boolean addNewPage) {
        // A TreeMap keeps the entries ordered by index, so the optional -1 entry always comes
        // before any server template.
        TreeMap<Integer, String> templateNames = new TreeMap<>();
        if (addNewPage) {
            templateNames.put(-1, "neue Seite");
        }
        try {
            // type and page are sent as quoted strings. An empty reply returns at once, so the map
            // then holds only the -1 entry when addNewPage is set, and is empty otherwise.
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceTemplateNames^BGInvoice(\"" + escapeQuotes(type) + "\",\"" + escapeQuotes(page) + "\")");
            if (text.isEmpty()) {
                return templateNames;
            }
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                // Only records with exactly three fields are used: field 1 becomes the key and
                // field 2 the name, while field 0 is ignored. For example, a record of fields x,
                // 3, Standard puts 3 -> "Standard". A later record with the same index replaces
                // the earlier name.
                if (lineElements.length == 3) {
                    templateNames.put(Integer.valueOf(lineElements[1]), lineElements.length == 3 ? lineElements[2] : "");
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // Entries added before the failure stay in the returned map.
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        }
        return templateNames;
    }

    /**
     * Lade alle textlichen Elemente der Seite page aus der Vorlage des Typs
     * type mit dem Index index.
     *
     * @param evaClient EVA-Client
     * @param index Vorlagenindex
     * @param page Hauptseite ("main") oder Folgeseite ("follow")
     * @param type Vorlagentyp
     * @return Eine Liste an allen Textelementen.
     */
    public static ArrayList<DocumentElement> getTextFromServer(EVAClientInterface evaClient, int index, String page, String type) {
        ArrayList<DocumentElement> allDocumentElements = new ArrayList<>();

        // A negative index, such as the -1 "neue Seite" entry from getTemplateNames, needs no
        // server call. The list then holds one DocumentElement built from the type alone.
        if (index < 0) {
            allDocumentElements.add(new DocumentElement(type));
            return allDocumentElements;
        }
        try {
            // The template index is sent as a bare number, between the quoted type and the quoted
            // page.
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceTemplateData^BGInvoice(\"" + escapeQuotes(type) + "\"," + index + ",\"" + escapeQuotes(page) + "\")");
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                // Records with a single field, such as the one empty record that an empty reply
                // splits into, are skipped. Fields 4 and 5 give the position, fields 2 and 3 are
                // the two size values, and field 7 is the stored string that FontReader turns back
                // into a DocumentElement.
                if (lineElements.length > 1) {
                    FontReader fr = new FontReader(new Point(Integer.parseInt(lineElements[4]), Integer.parseInt(lineElements[5])), Integer.parseInt(lineElements[2]), Integer.parseInt(lineElements[3]), type, lineElements[7]);
                    DocumentElement de = fr.readString();
                    // An element that FontReader cannot read is logged and left out, and the
                    // following records are still processed.
                    if (de == null) {
                        evaClient.getLogger().log(Level.WARNING, "Textelement der Vorlage {0} konnte nicht gelesen werden", index);
                    } else {
                        // The alignment in field 6 is applied only when it is numeric; otherwise
                        // the element keeps the alignment it was given by FontReader.
                        if (InvoiceUtils.isNumeric(lineElements[6])) {
                            de.setAlign(Integer.parseInt(lineElements[6]));
                        }
                        allDocumentElements.add(de);
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // The list is returned with whatever elements were read before the failure.
            Logger.getLogger(InvoiceMumpsHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return allDocumentElements;
    }

    /**
     * Builds the letterhead block for a template page. Only the font style comes from the server;
     * the position (71,128), the size 241x128 and the placeholder texts are fixed and match
     * getEmptyHeading. A negative index returns the Arial default without a server call.
     */
    public static DocumentElement getHeadingFromServer(EVAClientInterface evaClient, int index, String page) {
        if (index < 0) {
            return getEmptyHeading();
        }
        try {
            // This read uses no $G, so when the fontstyle node is undefined the command fails and
            // lands in the catch branch. That branch treats the failure as "no font stored" and
            // logs it only at FINE.
            String font = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W ^PRM(\"BG\",\"invoice\",\"template\"," + index + ",\"" + escapeQuotes(page) + "\",\"heading\",\"fontstyle\")");
            // isBlank also treats a reply of only whitespace as "no font", so Arial is used.
            if (font.isBlank()) {
                font = "Arial";
            }
            // The first text is 8 pt and the address text below it is 12 pt, and both use the font
            // that was read.
            DocumentElement briefkopf = new DocumentElement(new Point(71, 128), 241, 128, "Briefkopf", new TextElement("$BRIEFKOPF$\n\n\n\nMax Mustermann, Teststr. 1, 12345 Testingen \n", 8, font, false, false, true, false));
            briefkopf.addTextElement(new TextElement("Test Testus \nMusterstr. 2 \n23456 Musterhausen", 12, font, false, false, false, false));
            return briefkopf;
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.FINE, "Kein Fontstyle für diesen Briefkopf hinterlegt");
            return getEmptyHeading();
        }
    }

    /**
     * Builds the invoice block from a single-record reply of exactly seven fields: 1 and 2 are the
     * width and height, 3 and 4 are x and y, 5 is the font style, and 6 is the text size; field 0
     * is unused. For example, fields _,450,300,71,450,Arial,12 give a 450x300 block at (71,450) in
     * Arial 12. Any other field count, a negative index, or an error returns getEmptyInvoice.
     */
    public static DocumentElement getInvoiceBlockFromServer(EVAClientInterface evaClient, int index, String page) {
        if (index < 0) {
            return getEmptyInvoice();
        }
        try {
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceTemplateBlock^BGInvoice(" + index + ",\"" + escapeQuotes(page) + "\")");
            String[] lineElements = text.split(SPLITCHAR);
            if (lineElements.length == 7) {
                return new DocumentElement(new Point(Integer.parseInt(lineElements[3]), Integer.parseInt(lineElements[4])), Integer.parseInt(lineElements[1]), Integer.parseInt(lineElements[2]), "invoice", new TextElement("$RECHNUNGSBLOCK$", Integer.parseInt(lineElements[6]), lineElements[5], false, false, false, false));
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        }
        return getEmptyInvoice();
    }

    /**
     * Loads the images of a template page. Unlike the text loader, it has no negative-index
     * shortcut, so the index is always sent to the server.
     */
    public static ArrayList<ImageElement> getImagesFromServer(EVAClientInterface evaClient, int index, String page, String type) {
        ArrayList<ImageElement> allImageElements = new ArrayList<>();
        try {
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceTemplateImage^BGInvoice(\"" + escapeQuotes(type) + "\"," + index + ",\"" + escapeQuotes(page) + "\")");
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                if (lineElements.length > 1) {
                    // Field 2 is the file name, which is fetched from the "vorlagen" folder under
                    // the server's evaext path and decoded into a BufferedImage.
                    BufferedImage bi = CustomIconHelper.convertByteArrayToBufferedImage(evaClient.getEVAConnector().getSmallFileFromServer(evaClient.getEVAConnector().getPathToEvaextOnServer() + "/vorlagen/" + lineElements[2]));
                    // Fields 4 and 5 give the position and field 3 the scaling factor, parsed as a
                    // double. The file name is kept on the element so that saveImageElement can
                    // upload the image under the same name.
                    allImageElements.add(new ImageElement(new Point(Integer.parseInt(lineElements[4]), Integer.parseInt(lineElements[5])), bi, lineElements[2], type, Double.parseDouble(lineElements[3])));
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "Bild ist beschädigt oder existiert nicht");
        }
        return allImageElements;
    }

    /**
     * Finds the next free text-element number of a template's main page. $O with direction -1,
     * starting from "", yields the highest subscript under the textElement node, and the method
     * returns that value plus one. For example, with subscripts 1, 2 and 5 it returns 6; with
     * none, or on an error, it returns 1.
     */
    public static int getLastElementID(EVAClientInterface evaClient, String type, int templateIndex) {
        int lastElementID = 0;
        try {
            String s = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $O(^PRM(\"BG\",\"invoice\",\"" + escapeQuotes(type) + "\"," + templateIndex + ",\"main\",\"textElement\",\"\"),-1)");
            if (s == null || s.equals("")) {
                lastElementID = 0;
            } else {
                lastElementID = Integer.parseInt(s);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        }
        return lastElementID + 1;
    }

    /**
     * Removes the whole subtree of the given template number under the template type, including
     * every page, element and image entry stored below it.
     */
    public static void killTemplate(EVAClientInterface evaClient, int templateNumber, String templateType) {
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K ^PRM(\"BG\",\"invoice\",\"" + escapeQuotes(templateType) + "\"," + templateNumber + ")");
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K ^PRM(\"BG\",\"invoice\",\"" + escapeQuotes(templateType) + "\"," + templateNumber + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "löschen des Datenbankeintrag ist fehlgeschlagen", ex);
        }
    }

    /**
     * Stores one text element of a template page. The page name comes from isMainPage. FontWriter
     * serializes the styled document built from de into one string, which is sent last, after the
     * alignment, x, y, width and height. The element's own type is not sent; the type argument
     * decides where the element is stored, and saveAtIndex gives its number.
     */
    public static void saveDocumentElement(EVAClientInterface evaClient, DocumentElement de, String type, String textType, int templateNumber, int saveAtIndex, String name, boolean isMainPage) {
        String page = "main";
        if (!isMainPage) {
            page = "follow";
        }
        try {
            FontWriter fw = new FontWriter(CustomStyledDocument.getStyledDocumentFromDE(de));
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveInvoiceTemplate^BGInvoice(\"" + escapeQuotes(type) + "\"," + templateNumber + ",\"" + escapeQuotes(page) + "\",\"" + escapeQuotes(name) + "\"," + saveAtIndex + ",\"" + escapeQuotes(textType) + "\"," + de.getAlign() + "," + de.getPoint().x + "," + de.getPoint().y + "," + de.getWidth() + "," + de.getHeight() + ",\"" + escapeQuotes(fw.printFont()) + "\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "speichern der Textelemente ist fehlgeschlagen", ex);
        }
    }

    /**
     * Stores one template image in two steps. The image bytes are uploaded first, and the template
     * entry is written only afterwards.
     */
    public static void saveImageElement(EVAClientInterface evaClient, ImageElement ie, int templateNumber, int saveAtIndex, String name, boolean isMainPage) {
        String page = "main";
        if (!isMainPage) {
            page = "follow";
        }
        try {
            String pathToImageFile = InvoiceUtils.getPathToImageFile(evaClient.getEVAConnector(), ie.getImageName());
            // The original image, rather than a scaled one, is encoded in the file type taken from
            // its name and written to the path given by InvoiceUtils. If this upload throws, the
            // catch skips the metadata command, so no entry is written for a file that was never
            // uploaded. RemoteException is a subclass of IOException, so the catch also covers
            // remote failures.
            evaClient.getEVAConnector().putSmallFileToServer(pathToImageFile, CustomIconHelper.convertBufferedImageToByteArray(ie.getOriginalImage(), InvoiceUtils.getFileType(ie.getImageName())), true);
            // The text type is always "DEFAULT". The position, file name and scaling factor are
            // stored so that getImagesFromServer can rebuild the element and fetch the file again.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveInvoiceTemplateImages^BGInvoice(\"" + escapeQuotes(ie.getType()) + "\"," + templateNumber + ",\"" + escapeQuotes(page) + "\",\"" + escapeQuotes(name) + "\"," + saveAtIndex + ",\"DEFAULT\"," + ie.getPoint().x + "," + ie.getPoint().y + ",\"" + escapeQuotes(ie.getImageName()) + "\"," + ie.getScaling() + ")");
        } catch (IOException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Speichern der Bilddatei fehlgeschlagen", ex);
        }
    }

    /**
     * Returns a new placeholder letterhead on each call, so callers may change it freely. It uses
     * the same layout as getHeadingFromServer, with Arial fixed.
     */
    public static DocumentElement getEmptyHeading() {
        DocumentElement briefkopf = new DocumentElement(new Point(71, 128), 241, 128, "Briefkopf", new TextElement("$BRIEFKOPF$\n\n\n\nMax Mustermann, Teststr. 1, 12345 Testingen \n", 8, "Arial", false, false, true, false));
        briefkopf.addTextElement(new TextElement("Test Testus \nMusterstr. 2 \n23456 Musterhausen", 12, "Arial", false, false, false, false));
        return briefkopf;
    }

    /**
     * Returns a new placeholder invoice block at (71,450), 450x300, with two Arial 12 texts. Its
     * first text starts with the same $RECHNUNGSBLOCK$ marker as the block built from the server.
     */
    public static DocumentElement getEmptyInvoice() {
        DocumentElement rechnungsBlock = new DocumentElement(new Point(71, 450), 450, 300, "invoice", new TextElement("$RECHNUNGSBLOCK$\n\n\n\nTBD Beispsiel Rechnungsblock \n", 12, "Arial", false, false, false, false));
        rechnungsBlock.addTextElement(new TextElement("noch mehr beispiele", 12, "Arial", false, false, false, false));
        return rechnungsBlock;
    }

    /**
     * Stores the fixed blocks of a template: only the elements of type "Briefkopf" and "invoice"
     * write anything, and any other type passes through the loop without a command. One command is
     * sent for each TextElement, in list order.
     */
    public static void saveAsFixedBlock(EVAClientInterface evaClient, DocumentElement de, int templateNumber, boolean isMainPage) {
        String page = "main";
        if (!isMainPage) {
            page = "follow";
        }
        for (TextElement te : de.getTextElement()) {
            try {
                if (de.getType().equals("Briefkopf")) {
                    // For the letterhead, only the template number and the font style are sent;
                    // this command takes no page argument.
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveInvoiceTemplateHeading^BGInvoice(" + templateNumber + ",\"" + escapeQuotes(te.getFontStyle()) + "\")");
                } else if (de.getType().equals("invoice")) {
                    // For the invoice block, the position, size, font style, text size and page
                    // are sent. These are the values that getInvoiceBlockFromServer later reads
                    // back as fields 1 to 6.
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveInvoiceTemplateBlock^BGInvoice(" + templateNumber + "," + de.getPoint().x + "," + de.getPoint().y + "," + de.getWidth() + "," + de.getHeight() + ",\"" + escapeQuotes(te.getFontStyle()) + "\"," + te.getTextSize() + ",\"" + escapeQuotes(page) + "\")");
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                // A failure is logged for that text element only, and the loop goes on with the
                // next one.
                evaClient.getLogger().log(Level.WARNING, "Speichern ", ex);
            }

        }
    }

    /**
     * Removes the whole template subtree with a single kill command; the template number is sent
     * as a bare number.
     */
    public static void deleteTemplate(EVAClientInterface evaClient, int id, String type) {
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K ^PRM(\"BG\",\"invoice\",\"" + escapeQuotes(type) + "\"," + id + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Vorlage konnte nicht gelöscht werden ", ex);
        }
    }

    /**
     * Lays out an invoice as rows of DocumentElements, all anchored to the template's invoice
     * block. The block's x coordinate and width are reused, and the text size of its first
     * TextElement serves both as the font size and as the row height h. The title row sits at the
     * block's y and the "line" element at y+h, and the data rows are created at y+2h. For example,
     * with h=12 and the block at (71,450), the title is at 450, the line at 462 and the data rows
     * at 474.
     */
    public static ArrayList<DocumentElement> getInvoiceFromServer(EVAClientInterface evaClient, long patientID, int index, String invoiceDate, String invoiceNR, String page, boolean newInvoice) {
        ArrayList<DocumentElement> allDocumentElements = new ArrayList<>();
        DocumentElement invoiceBlock = getInvoiceBlockFromServer(evaClient, index, page);
        int textHeight = invoiceBlock.getTextElementAt(0).getTextSize();
        try {
            String data;
            // When newInvoice is set, the data is fetched without an invoice number through
            // getInvoiceDataOld; otherwise the invoice number is added and getInvoiceData is
            // called.
            if (newInvoice) {
                data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getInvoiceDataOld^BGInvoice", patientID, invoiceDate));
            } else {
                data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getInvoiceData^BGInvoice", patientID, invoiceDate, invoiceNR));
            }
            int posY = invoiceBlock.getPoint().y;
            DocumentElement de = new DocumentElement(new Point(invoiceBlock.getPoint().x, posY), invoiceBlock.getWidth(), textHeight, "titel", new TextElement());
            // Column captions for the title row; each of them uses the block's font and text size.
            de.addTextElement(new TextElement("Rechnungsdatum", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Datum", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Ziffer", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Faktor", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Gebühr", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Text", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Begründung", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("b. Kosten", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Sachkostencode", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("gestrichen", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Sachkosten", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Scheinnr.", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Schein", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            de.addTextElement(new TextElement("Gebührenordnung", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
            allDocumentElements.add(de);
            posY += textHeight;
            allDocumentElements.add(new DocumentElement(new Point(invoiceBlock.getPoint().x, posY), invoiceBlock.getWidth(), textHeight, "line", new TextElement()));
            posY += textHeight;
            for (String line : data.split(LINESPLITCHAR)) {
                de = new DocumentElement(new Point(invoiceBlock.getPoint().x, posY), invoiceBlock.getWidth(), textHeight, "inv", new TextElement());
                // Each record is one invoice line whose columns are separated by ";;", not by
                // SPLITCHAR.
                String[] lineElements = line.split(";;");
                for (String text : lineElements) {
                    de.addTextElement(new TextElement(text, textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
                }
                if (lineElements.length < 10) {
                    // Records with at most one field are skipped, including the single empty
                    // record that an empty reply splits into.
                    if (lineElements.length <= 1) {
                        continue;
                    }
                    // Rows with two to nine columns are padded with empty TextElements until the
                    // element holds ten text elements. Rows with ten or more columns are kept as
                    // they are.
                    while (de.getTextElement().size() < 10) {
                        de.addTextElement(new TextElement("", textHeight, invoiceBlock.getTextElementAt(0).getFontStyle(), false, false, false, false));
                    }
                }
                allDocumentElements.add(de);
            }
            // The title and line elements always make up two entries, so a size above 2 means that
            // at least one data row was read. Without data rows the method returns null, while a
            // connector failure returns the empty list instead; callers must handle both results.
            if (allDocumentElements.size() > 2) {
                return allDocumentElements;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Datenbankzugriff nicht möglich!", ex);
            return allDocumentElements;
        }
        return null;
    }

    /**
     * Builds a combo-box model of the current patient's invoices. Each record must contain at
     * least two ";;"-separated parts, and the first two become a Tuple. An empty reply gives an
     * empty model.
     */
    public static DefaultComboBoxModel getInvoiceNames(EVAClientInterface evaClient) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        try {
            String data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceNumber^BGInvoice(" + evaClient.getPatientID() + ")");
            if (data.isEmpty()) {
                return model;
            }
            for (String line : data.split(LINESPLITCHAR)) {
                model.addElement(new Tuple(line.split(";;")[0], line.split(";;")[1]));
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Datenbankzugriff nicht möglich!", ex);
        }
        return model;
    }

    /**
     * Sends the same query and parses it the same way as getInvoiceNames, but fills a list model
     * for a JList instead of a combo-box model.
     */
    public static DefaultListModel getInvoiceName(EVAClientInterface evaClient) {
        DefaultListModel model = new DefaultListModel();
        try {
            String data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceNumber^BGInvoice(" + evaClient.getPatientID() + ")");
            if (data.isEmpty()) {
                return model;
            }
            for (String line : data.split(LINESPLITCHAR)) {
                model.addElement(new Tuple(line.split(";;")[0], line.split(";;")[1]));
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Datenbankzugriff nicht möglich!", ex);
        }
        return model;
    }

    /**
     * Has three outcomes. For a follow page or a negative index it returns a DocumentElement from
     * the no-argument constructor. For the main page it returns the BG block when the reply has
     * exactly seven fields, with the same field layout as getInvoiceBlockFromServer. For any other
     * reply, or on an error, it returns null.
     */
    public static DocumentElement getBGBlockFromServer(EVAClientInterface evaClient, int templateIndex, boolean isMainPage) {
        if (isMainPage && templateIndex >= 0) {
            try {
                String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getInvoiceBGBlock^BGInvoice(" + templateIndex + ")");
                String[] lineElements = text.split(SPLITCHAR);
                if (lineElements.length == 7) {
                    return new DocumentElement(new Point(Integer.parseInt(lineElements[3]), Integer.parseInt(lineElements[4])), Integer.parseInt(lineElements[1]), Integer.parseInt(lineElements[2]), "invoice", new TextElement("$BGBLOCK$", Integer.parseInt(lineElements[6]), lineElements[5], false, false, false, false));
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "BGBlock konnte nicht geladen werden", ex);
            }
            return null;
        }
        return new DocumentElement();
    }

    /**
     * Stores the layout of a BG form. rType is sent as a bare number and page as a quoted string.
     * For each element, its position, its size, and the font style and text size of its first
     * TextElement are sent.
     */
    public static void saveBGFormular(EVAClientInterface evaClient, String page, int rType, ArrayList<TextPaneElement> allTextFields) {

        for (TextPaneElement tp : allTextFields) {
            String type;
            switch (tp.getDe().getType()) {
                case "heading":
                    type = "heading";
                    break;
                case "invoiceBlock":
                    type = "invoiceBlock";
                    break;
                case "bgBlock":
                    type = "bgBlock";
                    break;
                case "bgFoot":
                    type = "bgFoot";
                    break;
                default:
                    // continue inside the switch goes on with the enclosing for loop, so elements
                    // of any type other than the four listed are never saved.
                    continue;
            }
            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveBGTemplate^BGInvoice(\"" + escapeQuotes(type) + "\"," + rType + ",\"" + escapeQuotes(page) + "\"," + tp.getDe().getPoint().x + "," + tp.getDe().getPoint().y + "," + tp.getDe().getWidth() + "," + tp.getDe().getHeight() + ",\"" + escapeQuotes(tp.getDe().getTextElementAt(0).getFontStyle()) + "\"," + tp.getDe().getTextElementAt(0).getTextSize() + ")");
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "speichern des " + type + " fehlgeschlagen.", ex);
            }
        }
    }

    public static ArrayList<DocumentElement> getExampleBGBlock(EVAClientInterface evaClient, String page, int rType, int head) {
        ArrayList<DocumentElement> list = new ArrayList<>();
        // A null page returns null rather than an empty list.
        if (page == null) {
            return null;
        }
        try {
            String data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getBGTemplate^BGInvoice(" + rType + ",\"" + escapeQuotes(page) + "\"," + head + ")");
            if (data.isEmpty()) {
                evaClient.getEVAConnector().getLogger().log(Level.WARNING, "R{0}-Formular konnte nicht geladen werden", rType);
                // With no stored form, the example text is built in Arial 12 instead.
                return InvoiceUtils.getBGExampleText(12, "Arial", page);
            }
            String[] lines = data.split(LINESPLITCHAR);
            // Only record 1 is read, which is the invoiceBlock record in getBGBlock's order, so
            // the reply must hold at least two records. Its font (field 4) and text size (field 5)
            // decide how the example text is set.
            String[] elem = lines[1].split(SPLITCHAR);
            if (elem.length != 6) {
                // Both format branches leave the list empty; they differ only in the log level
                // used.
                evaClient.getEVAConnector().getLogger().log(Level.WARNING, "R{0}-Formular hat das falsche Format", rType);
            } else if (InvoiceUtils.isNumeric(elem[0]) && InvoiceUtils.isNumeric(elem[1]) && InvoiceUtils.isNumeric(elem[2]) && InvoiceUtils.isNumeric(elem[3]) && InvoiceUtils.isNumeric(elem[5])) {
                list = InvoiceUtils.getBGExampleText(Integer.parseInt(elem[5]), elem[4], page);
            } else {
                evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "R{0}-Formular hat das falsche Format", rType);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Datenbankzugriff nicht möglich!", ex);
        }

        return list;
    }

    /**
     * Builds the elements of a BG form from a reply whose first four records are fixed blocks, in
     * the order heading, invoiceBlock, bgBlock and bgFoot. Each of these records has six fields: 0
     * and 1 are the position, 2 and 3 the size, 4 the font and 5 the text size. The text comes
     * from InvoiceUtils.getExampleTextBGForm(i).
     */
    public static ArrayList<DocumentElement> getBGBlock(EVAClientInterface evaClient, String page, int rType, int head) {
        ArrayList<DocumentElement> list = new ArrayList<>();
        if (page == null) {
            return null;
        }
        try {
            String data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getBGTemplate^BGInvoice(" + rType + ",\"" + escapeQuotes(page) + "\"," + head + ")");
            if (data.isEmpty()) {
                evaClient.getEVAConnector().getLogger().log(Level.WARNING, "R{0}-Formular konnte nicht geladen werden", rType);
                // With no stored form, the default R form for the page is returned, and no head
                // elements are added.
                return InvoiceUtils.createRFormula(page);
            }
            String[] lines = data.split(LINESPLITCHAR);
            for (int i = 0; i < 4; i++) {
                String[] elements = lines[i].split(SPLITCHAR);
                String type = "";
                switch (i) {
                    case 0:
                        type = "heading";
                        break;
                    case 1:
                        type = "invoiceBlock";
                        break;
                    case 2:
                        type = "bgBlock";
                        break;
                    case 3:
                        type = "bgFoot";
                        break;
                }
                // The first malformed fixed record replaces the whole list with the default R form
                // and stops this loop. Records from index 4 onward are still appended to that list
                // afterwards.
                if (elements.length != 6) {
                    list = InvoiceUtils.createRFormula(page);
                    evaClient.getEVAConnector().getLogger().log(Level.FINE, "R-Formular erstellt");
                    break;
                }
                if (InvoiceUtils.isNumeric(elements[0]) && InvoiceUtils.isNumeric(elements[1]) && InvoiceUtils.isNumeric(elements[2]) && InvoiceUtils.isNumeric(elements[3]) && InvoiceUtils.isNumeric(elements[5])) {
                    list.add(new DocumentElement(new Point(Integer.parseInt(elements[0]), Integer.parseInt(elements[1])), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), type, new TextElement(InvoiceUtils.getExampleTextBGForm(i), Integer.parseInt(elements[5]), elements[4], false, false, false, false)));
                } else {
                    list = InvoiceUtils.createRFormula(page);
                    evaClient.getEVAConnector().getLogger().log(Level.WARNING, "R{0}-Formular hat das falsche Format", rType);
                    break;
                }
            }
            // Records from index 4 onward are text elements of the head and use a layout that
            // differs from the fixed blocks: fields 1 and 2 are the size, 3 and 4 the position, 5
            // the alignment and 6 the FontReader string, while field 0 is unused. They get the
            // type "head".
            for (int i = 4; i < lines.length; i++) {
                String[] elements = lines[i].split(SPLITCHAR);
                FontReader fr = new FontReader(new Point(Integer.parseInt(elements[3]), Integer.parseInt(elements[4])), Integer.parseInt(elements[1]), Integer.parseInt(elements[2]), "head", elements[6]);
                DocumentElement de = fr.readString();
                if (de == null) {
                    evaClient.getLogger().log(Level.WARNING, "Textelement des Kopfes {0} konnte nicht gelesen werden", head);
                } else {
                    if (InvoiceUtils.isNumeric(elements[5])) {
                        de.setAlign(Integer.parseInt(elements[5]));
                    }
                    list.add(de);
                }
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Datenbankzugriff nicht möglich!", ex);
        }
        return list;
    }

    public static String[] getBGBlockInformationFill(EVAClientInterface evaClient, int patID, int rType, int head, String invoiceDate, String invoiceNr) {
        String data;
        try {
            // MumpsHelper.buildMumpsCall assembles the call from the function name and its
            // arguments, in the order rType, head, patient, date, number.
            data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("W $$getBGBlock^BGInvoice", rType, head, patID, invoiceDate, invoiceNr));
            if (data.isEmpty()) {
                return null;
            }
            // split without a limit drops trailing empty fields, so the length of the array can be
            // smaller than the number of fields the server sent. Callers get null on an empty
            // reply or an error.
            return data.split(SPLITCHAR);
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getEVAConnector().getLogger().log(Level.WARNING, "Konnte Daten zum BGBlock nicht laden.", ex);
            return null;
        }
    }

    /**
     * Lädt die Namen aller offenen BG-Rechnungen.
     *
     * @param evaClient
     * @return Namen nach Index oder null, wenn keine vorhanden sind.
     */
    public static TreeMap<Integer, String> getOpenBGInvoiceNames(EVAClientInterface evaClient) {
        TreeMap<Integer, String> templateNames = new TreeMap<>();
        try {
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getOpenBGInvoiceNames^BGInvoice()");

            // An empty reply returns null, while a connector failure returns an empty map, so
            // callers see two different results for "nothing found".
            if (text.isEmpty()) {
                return null;
            }
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                // Records need exactly two fields: the numeric key in field 0 and the name in
                // field 1. A repeated key keeps the later name.
                if (lineElements.length == 2) {
                    templateNames.put(Integer.valueOf(lineElements[0]), lineElements[1]);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        }
        return templateNames;
    }

    /**
     * Lädt die alten BG-Rechnungen. Rechnungen, deren Datum nicht gelesen
     * werden kann, werden ohne Datum geliefert.
     *
     * @param evaClient
     * @param patientId
     * @return Eine Liste der alten Rechnungen oder null, wenn keine vorhanden
     * sind.
     */
    public static ArrayList<OldBGInvoice> getOldBGInvoices(EVAClientInterface evaClient, long patientId) {
        ArrayList<OldBGInvoice> templateNames = new ArrayList<>();
        try {
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getOldBGInvoices^BGInvoice(" + patientId + ")");

            // As with the open invoices, an empty reply gives null and a connector failure gives
            // an empty list.
            if (text.isEmpty()) {
                return null;
            }
            DateTimeFormatter dateTimeformatter = DateTimeFormatter.ofPattern("yyMMdd");
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                if (lineElements.length == 2) {
                    LocalDate date = null;

                    try {
                        // The pattern yy reads two-digit years with the base year 2000, which
                        // gives 2000 to 2099. For example, 850312 parses as 2085-03-12 and is then
                        // moved to 1985-03-12, while 240101 stays 2024-01-01.
                        date = LocalDate.parse(lineElements[0], dateTimeformatter);
                        // zweistellige Jahre nach 2079 gehören ins vorige Jahrhundert
                        if (date.isAfter(LocalDate.of(2079, 12, 31))) {
                            date = date.minusYears(100);
                        }
                    } catch (DateTimeParseException ex) {
                        evaClient.getLogger().warning("BG: Rechnungsdatum der Rechnung '" 
                                + lineElements[1] + "' konnte nicht geparsed werden: '" 
                                + lineElements[0] + "' -> Rechnung wird ohne Datum angeboten");
                    }

                    // The invoice is added even when its date could not be parsed; the raw date
                    // text in field 0 is kept next to the parsed date, which is then null.
                    templateNames.add(new OldBGInvoice(lineElements[1], lineElements[0], date));
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        }
        return templateNames;
    }

    /**
     * Speichert ab, welche Köpfe (Briefkopfvorlagen) für die Druck der
     * Rechnungen verwendet werden sollen
     *
     * @param evaClient
     * @param patID
     * @param invoiceNr
     * @param rType
     * @param head
     */
    public static void saveBGPrintInfo(EVAClientInterface evaClient, int patID, String invoiceNr, int rType, int head) {
        try {
            // The patient ID, rType and head are sent as bare numbers and the invoice number as a
            // quoted string. Failures are logged only at FINE, and the user is not told.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveBGPrintInfo^BGInvoice(" + patID + ",\"" + escapeQuotes(invoiceNr) + "\"," + rType + "," + head + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.FINE, "Druckeinstellungen der Rechnung konnten nicht gespeichert werden", ex);
        }
    }

    /**
     * Gibt alle BGdruckeinstellungen zurück als TreeMap das die Daten innerhalb
     * eines Tubels hält und die Schlüssel die RechnungsNummer ist
     *
     * @param evaClient
     * @param patID
     * @return
     */
    public static TreeMap<String, Tuple<Integer, Integer>> getBGPrintInfo(EVAClientInterface evaClient, int patID) {
        TreeMap<String, Tuple<Integer, Integer>> printInfo = new TreeMap<>();
        try {
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getBGPrintInfo^BGInvoice(" + patID + ")");
            // An empty reply splits into one record with one field, which fails the three-field
            // check, so the result is an empty map.
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                // Both values must be numeric before Integer.valueOf is called. The invoice number
                // in field 0 is the key, so a repeated number keeps the last record.
                if (lineElements.length == 3 && InvoiceUtils.isNumeric(lineElements[1]) && InvoiceUtils.isNumeric(lineElements[2])) {
                    printInfo.put(lineElements[0], new Tuple<>(Integer.valueOf(lineElements[1]), Integer.valueOf(lineElements[2])));
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.FINE, "Druckeinstellungen der Rechnungen konnten nicht geladen werden", ex);
        }
        return printInfo;
    }

    public static Tuple<String, String> getInvoiceInfo(EVAClientInterface evaClient, long patID) {
        String invoiceNumber = "";
        String invoiceDate = "";
        try {
            // $G returns an empty string for a patient without an entry, and the method then
            // returns null instead of a Tuple.
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^BQN(" + patID + "))");
            if (text.isEmpty()) {
                return null;
            }
            // The stored value holds the number and the date separated by "$&"; the dollar sign is
            // escaped because split takes a regular expression. For example, R123$&240101 gives
            // ("R123", "240101"). A connector failure returns a Tuple of two empty strings.
            invoiceNumber = text.split("\\$&")[0];
            invoiceDate = text.split("\\$&")[1];
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Datenbankeintrag konnte nicht gefunden werden", ex);
        }
        return new Tuple<>(invoiceNumber, invoiceDate);
    }

    /**
     * Rechnet die Ziffern des Patienten mit der angegebenen Summe über die
     * MUMPS-Prozedur bgZiffernAbrechnen ab.
     *
     * @param evaClient
     * @param patID
     * @param sum
     */
    public static void bgBilling(EVAClientInterface evaClient, Integer patID, double sum) {
        try {
            // %.2f uses the default locale, which can produce a decimal comma. Replacing it with a
            // dot gives a number MUMPS can read: 1234.5 is formatted as "1234,50" and sent as
            // 1234.50.
            String formattedSum = String.format("%.2f", sum).replace(',', '.');
            // The client's documentation abbreviation is passed as the third, quoted argument.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D bgZiffernAbrechnen^BGInvoice(" + patID + "," + formattedSum + ",\"" + escapeQuotes(evaClient.getDokumentationsKuerzel()) + "\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Ziffern konnten nicht abgerechnet werden", ex);
        }
    }

    /**
     * Returns the raw reply, or an empty string on a failure.
     */
    public static String getBGOldHead(EVAClientInterface evaClient, int rTyp, int kopfNR) {
        String output = "";
        try {
            output = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getOldBGHead^BGInvoice(" + rTyp + "," + kopfNR + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Alter BG-Kopf konnte nicht geladen werden", ex);
        }
        return output;
    }

    public static void saveBGHead(EVAClientInterface evaClient, int kopf, String[] headInformation) {
        // Shows the success or error dialog by default; copyBGHead calls the four-argument form
        // with false so that no dialog appears.
        saveBGHead(evaClient, kopf, headInformation, true);
    }

    public static void saveBGHead(EVAClientInterface evaClient, int kopf, String[] headInformation, boolean showFeedback) {
        try {
            // Head 1 is addressed by an empty string and every other head by its number. So kopf=1
            // starts the call as saveBGHead^BGInvoice("","..., and kopf=4 starts it as
            // saveBGHead^BGInvoice(4,"...; getBGHeadInformation uses the same rule.
            String kopfNr = kopf == 1 ? "\"\",\"" : kopf + ",\"";
            // headInformation must hold at least 15 entries. Entries 0 to 12 and entry 14 are
            // sent, each quoted and escaped.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D saveBGHead^BGInvoice(" + kopfNr + escapeQuotes(headInformation[0]) + "\",\"" + escapeQuotes(headInformation[1]) + "\",\"" + escapeQuotes(headInformation[2]) + "\",\"" + escapeQuotes(headInformation[3]) + "\",\"" + escapeQuotes(headInformation[4]) + "\",\"" + escapeQuotes(headInformation[5]) + "\",\"" + escapeQuotes(headInformation[6]) + "\",\"" + escapeQuotes(headInformation[7]) + "\",\"" + escapeQuotes(headInformation[8]) + "\",\"" + escapeQuotes(headInformation[9]) + "\",\"" + escapeQuotes(headInformation[10]) + "\",\"" + escapeQuotes(headInformation[11]) + "\",\"" + escapeQuotes(headInformation[12]) + "\",\"" + escapeQuotes(headInformation[14]) + "\")");
            // The dialog is shown only after the command has returned without an exception.
            if (showFeedback) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Einstellungen gespeichert", "BG-Einstellungen", "<html>Die Einstellungen wurden erfolgreich gespeichert.</html>");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            if (showFeedback) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Fehler beim speichern", "BG-Einstellungen", "<html>Ein Fehler ist beim speichern der Einstellungen entstanden!</html>");
            }
            evaClient.getLogger().log(Level.WARNING, "BG-Kopf konnte nicht gepseichert werden", ex);
        }
    }

    public static String[] getBGHeadInformation(EVAClientInterface evaClient, int kopfNR) {
        String output = "";
        try {
            // Head 1 is requested with an empty string argument, matching how saveBGHead stores
            // it.
            if (kopfNR == 1) {
                output = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getBGHeadInformation^BGInvoice(\"\")");
            } else {
                output = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getBGHeadInformation^BGInvoice(" + kopfNR + ")");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Alter BG-Kopf konnte nicht geladen werden", ex);
        }
        // The limit -1 keeps trailing empty fields, so the array length matches the number of
        // fields the server sent even when the last values are blank. copyBGHead relies on this
        // when it requires exactly 15 entries. After a failure, output is "" and the result is an
        // array with one empty string rather than null.
        return output.split(SPLITCHAR, -1);
    }

    /**
     * TextElemente mit den Zeilen der Kostenträgeradresse des Patienten.
     *
     * Zuerst eine Leerzeile mit 8pt, danach die ersten vier Adresszeilen in
     * Arial 12pt.
     *
     * @param evaClient
     * @param patID
     * @return die Adresselemente oder null, wenn keine BG-Kasse hinterlegt ist
     * oder die Adresse nicht geladen werden konnte.
     *
     */
    public static ArrayList<TextElement> getBGAdress(EVAClientInterface evaClient, int patID) {
        String bgAdresse;
        try {
            // MUMPS expression for the patient's insurer index, read from ^SD with a subscript
            // made by joining the patient ID and ".1444". $G gives "" when the node is undefined.
            String kkIndex = "$G(^SD(" + patID + "_\".1444\"))";
            // $S returns an empty string when there is no insurer index; otherwise it reads that
            // insurer's ^KK node through $G, so a missing node also yields an empty string.
            bgAdresse = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $S(" + kkIndex + "=\"\":\"\",1:$G(^KK(" + kkIndex + ")))");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "BG-Adresse konnte nicht geladen werden", ex);
            return null;
        }
        String[] adressLines = bgAdresse.split("\\$&");
        // Fewer than four "$&"-separated parts, including an empty reply, is treated as no
        // insurer, and null is returned. Only the first four parts are used, and any further parts
        // are ignored.
        if (adressLines.length < 4) {
            evaClient.getLogger().log(Level.FINE, "Keine BG-Kasse für Patient {0} hinterlegt", patID);
            return null;
        }
        ArrayList<TextElement> bgAdressList = new ArrayList<>();
        bgAdressList.add(new TextElement("\n\n\n\n\n", 8, "Arial", false, false, true, false));
        bgAdressList.add(new TextElement(adressLines[0] + "\n" + adressLines[1] + "\n" + adressLines[2] + "\n" + adressLines[3], 12, "Arial", false, false, false, false));
        return bgAdressList;
    }

    /**
     * Returns true only when the reply is exactly "S"; any other reply, or a failure, gives false.
     */
    public static boolean isStationed(EVAClientInterface evaClient) {
        String stationed;
        try {
            stationed = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$isStationed^BGInvoice(" + evaClient.getPatientID() + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Konnte Dateneintrag in den Stammdaten nicht finden", ex);
            return false;
        }

        return stationed.equals("S");
    }

    public static void setBGModule(EVAClientInterface evaClient, boolean isActive) {
        try {
            // Activation sets the flag node to an empty string and deactivation kills it;
            // getBGModule then tests whether the node exists.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), isActive ? "S ^PRM(\"BG\",\"invoice\",\"BG_NEU\")=\"\"" : "K ^PRM(\"BG\",\"invoice\",\"BG_NEU\")");
            evaClient.getLogger().log(Level.INFO, isActive ? "Neues BG-Modul aktiviert" : "Neues BG-Modul deaktiviert");
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, isActive ? "Das BGModul konnte nicht aktiviert werden." : "Das BGModul konnte nicht deaktiviert werden.", ex);
        }
    }

    /**
     * Gibt zurück, ob dass neue BG-Modul aktiv ist.
     *
     * @param evaClient
     * @return
     */
    public static boolean getBGModule(EVAClientInterface evaClient) {
        try {
            String data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $D(^PRM(\"BG\",\"invoice\",\"BG_NEU\"))");
            // $D returns 1 for a node with data and no subnodes, and 0 for an undefined node. Any
            // other value, such as 11 when subnodes exist, is logged as SEVERE and read as
            // inactive.
            if (data.equals("1")) {
                return true;
            } else if (data.equals("0")) {
                return false;
            } else {
                evaClient.getLogger().log(Level.SEVERE, "BG_NEU ist falsch gesetzt");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "BG_NEU konnte nicht ausgelesen werden");
        }

        return false;
    }

    public static int getDefaultPrintHead(EVAClientInterface evaClient) {
        String data;
        try {
            // $G yields "" when no default head is stored; that reply is not numeric and gives -1.
            // This matches setDefaultPrintHead, where a negative head kills the node, so setting
            // -1 and then reading returns -1.
            data = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"BG\",\"invoice\",\"DRUCKKOPF\"))").trim();
            if (!InvoiceUtils.isNumeric(data)) {
                return -1;
            } else {
                return Integer.parseInt(data);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Standardkopf für den Druck konnte nicht geladen werden", ex);
            return -1;
        }

    }

    /**
     * Speichert den Index des BG-Kopfes ab, welcher automatisch für neue
     * BG-Rechnungen verwendet wird. Ein negativer Index löscht den Eintrag.
     *
     * @param evaClient
     * @param head
     */
    public static void setDefaultPrintHead(EVAClientInterface evaClient, int head) {
        try {
            // A negative head kills the node; any other value is stored as a bare number.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), head < 0 ? "K ^PRM(\"BG\",\"invoice\",\"DRUCKKOPF\")" : "S ^PRM(\"BG\",\"invoice\",\"DRUCKKOPF\")=" + head);
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Standardkopf für den Druck konnte nicht gespeichert werden", ex);
        }
    }

    /**
     * Copies a BG head with its R1 and R2 templates to a new head number and returns that number.
     * Only the template numbers of R1 main pages are used to find the next free number.
     */
    public static int copyBGHead(EVAClientInterface evaClient, int sourceHead, String name, String[] headInformation) {
        // false keeps the "neue Seite" entry out of the map, so it holds only server template
        // numbers.
        TreeMap<Integer, String> heads = getTemplateNames("R1", evaClient, "main", false);
        // For example, with R1 templates {1, 2, 7} the new head is 8; with {1, 2} it is max(4, 3)
        // = 4, and with no templates it is FIRSTFREEHEAD.
        int targetHead = heads.isEmpty() ? FIRSTFREEHEAD : Math.max(FIRSTFREEHEAD, heads.lastKey() + 1);
        // The head data is saved only when it has exactly 15 entries, which is the length
        // getBGHeadInformation returns for a full head. The templates are copied either way.
        if (headInformation != null && headInformation.length == 15) {
            saveBGHead(evaClient, targetHead, headInformation, false);
        } else {
            evaClient.getLogger().log(Level.WARNING, "Kopfdaten konnten nicht kopiert werden, unerwartetes Format");
        }
        for(String type : new String[]{"R1", "R2"}) {
        // If nothing was copied for a type, a default head is stored as element 1 of the main
        // page, so the new head always has at least one text element for both R1 and R2.
        if(!copyTemplate(evaClient, type, sourceHead, targetHead, name)) {
                saveDocumentElement(evaClient, getDefaultBGHead(), type, "DEFAULT", targetHead, 1, name, true); 
            }
            
        }
        return targetHead;
    }
    
    /**
     * Copies the main and then the follow page of one template type from sourceHead to targetHead.
     * It returns true when at least one ordinary text element or image was passed to a save
     * method; fixed blocks alone do not count. Since the save methods log their failures instead
     * of throwing, true means that a save was attempted, not that it succeeded.
     */
    public static boolean copyTemplate(EVAClientInterface evaClient, String type, int sourceHead, int targetHead, String name) {
        boolean copiedSomething = false;
        for (boolean isMainPage : new boolean[]{true, false}) {
        String page = isMainPage ? "main" : "follow";
        int elementIndex = 0;
        for(DocumentElement de : getTextFromServer(evaClient, sourceHead, page, type)) {
            if(de == null || de.getTextElement().isEmpty()) {
                continue;
            }
            // Letterhead and invoice blocks are stored through saveAsFixedBlock and do not use an
            // element number.
            if(de.getType().equals("Briefkopf") || de.getType().equals("invoice")) {
                saveAsFixedBlock(evaClient, de, targetHead, isMainPage);
                continue;
            }
            // Ordinary elements are numbered again from 1 on each page, in read order, so gaps in
            // the source numbering are not carried over.
            ++elementIndex;
            saveDocumentElement(evaClient, de, type, "DEFAULT", targetHead, elementIndex, name, isMainPage);
            copiedSomething = true;
        }
        
        ArrayList<ImageElement> images = getImagesFromServer(evaClient, sourceHead, page, type);
        for(int i = 0; i<images.size(); i++) {
            if(images.get(i) == null) {
                continue;
            }
            // Images keep their position in the loaded list as their number (i+1), so a skipped
            // null entry leaves a gap in the numbering.
            saveImageElement(evaClient, images.get(i), targetHead, i+1, name, isMainPage);
            copiedSomething = true;
        }
        }
        return copiedSomething;
    }

    /**
     * Returns a new default head with a 10 pt Arial address text and an 8 pt line for bank data,
     * both made of $...$ placeholders, at (71,28) with size 453x100. copyBGHead stores it under R1
     * and R2 alike, because the type argument of saveDocumentElement decides where it is stored.
     */
    public static DocumentElement getDefaultBGHead() {
        DocumentElement head = new DocumentElement(new Point(71, 28), 453, 100, "R1", new TextElement("$ABS1$\n$ABS2$\n$ABS4$\n$ABS3$\nTel.: $ABS5$", 10, "Arial", false, false, false, false));
        head.addTextElement(new TextElement("IK: $IK1$   IBAN: $IBAN1$   BIC: $BIC1$\n$KONTOINH1$   $BANK1$", 8, "Arial", false, false, false, false));
        return head;
    }
}
