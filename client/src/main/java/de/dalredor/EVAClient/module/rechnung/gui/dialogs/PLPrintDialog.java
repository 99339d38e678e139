/*
 * Lets the user pick a template, head entries and an invoice for the current patient, then prints
 * that invoice with the chosen template. init loads the three lists from the server once and
 * builds the layout, and showDialog must be called afterwards to display the dialog modally. On
 * print, setupSelectedTemplate reloads the template's main-page and follow-page elements into the
 * shared list fields. setupFixedBlocks then appends the heading and invoice blocks and sets
 * fixedBlocksLoaded. Only when that flag is true are the lists passed to a PostScriptWriter, after
 * which PSPrinter.printPDF is called.
 */
package de.dalredor.EVAClient.module.rechnung.gui.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.PostScriptWriter;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAClient.module.rechnung.util.PSPrinter;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import util.Misc;

public class PLPrintDialog extends JDialog implements ListSelectionListener {

    private final EVAClientInterface evaClient;
    private JPanel mainPanel;
    private JList templateList;
    private JList headList;
    private JList invoiceList;
    private DefaultListModel templateModel;
    private DefaultListModel headModel;
    private DefaultListModel invoiceModel;
    private JScrollPane templateScrollPane;
    private JScrollPane headScrollPane;
    private JScrollPane invoiceScrollPane;
    /**
     * These four lists are replaced on every print by setupSelectedTemplate and then extended by
     * setupFixedBlocks; they stay null until the first print.
     */
    private ArrayList<ImageElement> allImageElements;
    private ArrayList<TextPaneElement> allTextFields;
    private ArrayList<ImageElement> followImage;
    private ArrayList<TextPaneElement> followText;
    /**
     * The number and date of the selected invoice are taken from the invoice Tuple's Y and X when
     * printing.
     */
    private String rechnungsNummer;
    private String rechnungsDatum;
    /**
     * The flag is true only after setupFixedBlocks has added all its blocks without an exception,
     * and the print handler checks it before writing.
     */
    private boolean fixedBlocksLoaded;

    public PLPrintDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        init();

    }

    /**
     * Because the dialog is modal, setVisible blocks the caller until the dialog is closed.
     */
    public void showDialog() {
        this.setTitle("BG-Rechnung drucken");
        this.setModal(true);
        this.pack();
        this.setLocationRelativeTo(this.evaClient.getMainFrame());
        this.setVisible(true);
    }

    private void init() {

        if (evaClient.getIconImages() != null) {
            this.setIconImages(evaClient.getIconImages());
        }

        // Gaps scale with the client font size factor and are truncated by the cast; for example,
        // a factor of 1.25 gives 6 for the 5-pixel gap and 10 for the 8-pixel gaps.
        final int smallGap = (int) (5 * evaClient.getFontSizeFactor());

        final int mediumGap = (int) (8 * evaClient.getFontSizeFactor());

        final int rowGap = (int) (8 * evaClient.getFontSizeFactor());

        Border blackline = BorderFactory.createLineBorder(Color.black);

        this.mainPanel = new JPanel(new GridBagLayout());

        this.templateList = new JList<>();
        this.templateModel = new DefaultListModel<>();
        // The TreeMap keys are iterated in ascending order, so entries appear sorted by template
        // number. Each entry becomes a Tuple of that number and its name, and the renderer shows
        // only the name.
        TreeMap<Integer, String> templateNames = InvoiceMumpsHelper.getTemplateNames("template", evaClient, "main", false); // get all names of templates from server
        for (int key : templateNames.keySet()) {
            Tuple item = new Tuple<>(key, templateNames.get(key));
            templateModel.addElement(item);
        }
        templateList.setModel(templateModel);
        templateList.setCellRenderer(new MyListCellRenderer());
        templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        templateList.addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                System.out.println("todo");
            }
        });

        // Three visible rows set the preferred height of each scroll pane, and longer lists
        // scroll.
        templateList.setVisibleRowCount(3);
        this.templateScrollPane = new JScrollPane(templateList);

        // The scroll pane gets a black line border while its list has focus and an empty border
        // once focus leaves, showing which of the three lists is active.
        templateList.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                templateScrollPane.setBorder(blackline);
            }

            @Override
            public void focusLost(FocusEvent e) {
                templateScrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
        });

        TreeMap<Integer, String> headNames = InvoiceMumpsHelper.getTemplateNames("head", evaClient, "main", false); //get all head templates from server
        this.headList = new JList<>();
        this.headModel = new DefaultListModel<>();
        for (int key : headNames.keySet()) {
            Tuple item = new Tuple<>(key, headNames.get(key));
            headModel.addElement(item);
        }

        headList.setModel(headModel);
        headList.setCellRenderer(new MyListCellRenderer());
        // Unlike the template and invoice lists, the head list allows several entries to be
        // selected at once.
        headList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        headList.addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                System.out.println("todo");
            }
        });

        headList.setVisibleRowCount(3);
        this.headScrollPane = new JScrollPane(headList);

        headList.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                headScrollPane.setBorder(blackline);
            }

            @Override
            public void focusLost(FocusEvent e) {
                headScrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
        });

        this.invoiceList = new JList<>();
        // The invoice model comes ready-made from the helper. The print handler casts each entry
        // to a Tuple whose X is the invoice date and whose Y is the invoice number, both as
        // Strings.
        this.invoiceModel = InvoiceMumpsHelper.getInvoiceName(evaClient);
        invoiceList.setModel(invoiceModel);
        invoiceList.setCellRenderer(new MyListCellRenderer());
        invoiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        invoiceList.addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                System.out.println("todo");
            }
        });

        invoiceList.setVisibleRowCount(3);
        this.invoiceScrollPane = new JScrollPane(invoiceList);

        invoiceList.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                invoiceScrollPane.setBorder(blackline);
            }

            @Override
            public void focusLost(FocusEvent e) {
                invoiceScrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
        });

        JButton printbt = new JButton("Druck");
        printbt.addActionListener((ActionEvent e) -> {
            // Prints nothing until an entry is selected in both the invoice and template lists.
            // setupSelectedTemplate must run first, because setupFixedBlocks edits the lists it
            // creates.
            if (invoiceList.getSelectedValue() == null || templateList.getSelectedValue() == null) {
                return;
            }
            rechnungsDatum = (String) ((Tuple) (invoiceList.getSelectedValue())).getX();
            rechnungsNummer = (String) ((Tuple) (invoiceList.getSelectedValue())).getY();
            setupSelectedTemplate((int) ((Tuple) (templateList.getSelectedValue())).getX());
            setupFixedBlocks((int) ((Tuple) (templateList.getSelectedValue())).getX(), rechnungsDatum, rechnungsNummer);
            if (!fixedBlocksLoaded) {
                return;
            }
                    
            // The writer receives the main and follow text and image lists, the invoice date and
            // number, the template number and the current patient ID. PSPrinter is called only
            // after this constructor has returned.
            new PostScriptWriter(evaClient, allTextFields, followText, allImageElements, followImage, rechnungsDatum, rechnungsNummer, 1, (int) ((Tuple) (templateList.getSelectedValue())).getX(), (int) evaClient.getPatientID(), false);
            PSPrinter.printPDF(evaClient);

        });

        JLabel templateLabel = new JLabel("Template:");
        JLabel headLabel = new JLabel("Kopf:");
        JLabel invoiceLabel = new JLabel("Rechnung:");
        // The layout has three columns, with labels in row 0, the matching lists in row 1 and the
        // print button under the invoice list in row 2; only the last column gets a right inset.
        mainPanel.add(templateLabel, Misc.createGBC(0, 0, -1, new Insets(smallGap, smallGap, 0, 0)));
        mainPanel.add(headLabel, Misc.createGBC(1, 0, -1, new Insets(smallGap, smallGap, 0, 0)));
        mainPanel.add(invoiceLabel, Misc.createGBC(2, 0, -1, new Insets(smallGap, smallGap, 0, smallGap)));

        mainPanel.add(templateScrollPane, Misc.createGBC(0, 1, -1, new Insets(smallGap, smallGap, 0, 0)));
        mainPanel.add(headScrollPane, Misc.createGBC(1, 1, -1, new Insets(smallGap, smallGap, 0, 0)));
        mainPanel.add(invoiceScrollPane, Misc.createGBC(2, 1, -1, new Insets(smallGap, smallGap, 0, smallGap)));
        mainPanel.add(printbt, Misc.createGBC(2, 2, -1, new Insets(smallGap, smallGap, smallGap, smallGap)));

        add(mainPanel);
    }

    /**
     * Fetches the template's text and image elements for the main page and the follow page
     * separately. Null text elements are skipped, and each remaining one is wrapped in a
     * TextPaneElement with factor 1.0; the image lists are stored as the helper returns them.
     */
    private void setupSelectedTemplate(int templateIndex) {
        this.allTextFields = new ArrayList<>();
        ArrayList<DocumentElement> allDocumentElements = InvoiceMumpsHelper.getTextFromServer(evaClient, templateIndex, "main", "template");
        this.allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, "main", "template");

        for (DocumentElement de1 : allDocumentElements) {
            if (de1 != null) {
                allTextFields.add(new TextPaneElement(de1, 1.0));
            }
        }

        this.followText = new ArrayList<>();
        ArrayList<DocumentElement> followDocuments = InvoiceMumpsHelper.getTextFromServer(evaClient, templateIndex, "follow", "template");
        this.followImage = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, "follow", "template");

        for (DocumentElement de1 : followDocuments) {
            if (de1 != null) {
                followText.add(new TextPaneElement(de1, 1.0));
            }
        }


    }


private void setupFixedBlocks(int index, String invoiceDate, String invoiceNr) {

        // The flag is cleared first, so an exception anywhere below leaves it false and printing
        // is skipped.
        fixedBlocksLoaded = false;
        try {
            //remove previously fixed blocks if there were any
            allTextFields.removeIf(e -> (e.getDe().getType().equals("invoice") || e.getDe().getType().equals("head")));
            allImageElements.removeIf(e -> (e.getType().equals("invoice") || e.getType().equals("head")));
            followText.removeIf(e -> (e.getDe().getType().equals("invoice") || e.getDe().getType().equals("head")));
            followImage.removeIf(e -> (e.getType().equals("invoice") || e.getType().equals("head")));

            DocumentElement heading = InvoiceMumpsHelper.getHeadingFromServer(evaClient, index, "main"); //get document element of header

            //setup bg
            ArrayList<TextElement> buildArrayList = new ArrayList<>();
            // A spacer of five line breaks at size 8 comes first and pushes the server text
            // further down inside the heading block.
            buildArrayList.add(new TextElement("\n\n\n\n\n", 8, "Arial", false, false, true, false));
            // The command receives the patient ID, invoice date and invoice number as arguments,
            // and its reply is one string of fields.
            String reply = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W ^BQR", new Object[]{evaClient.getPatientID(), invoiceDate, invoiceNr}));

            //split data from server at field separators
            if (reply.split("\u001f").length < 16) {
                // Fewer than 16 fields means that indices 12 to 15 are not all present, so a reply
                // of 15 fields ends here with the placeholder text. String.split drops trailing
                // empty strings, so a reply whose last fields are empty also lands here.
                buildArrayList.add(new TextElement("Konnte nicht BG laden", 12, "Arial", false, false, false, false));
            } else {                
                // With 16 or more fields, fields 12, 13, 14 and 15 become four lines of one
                // 12-point text element, and any later fields are ignored.
                buildArrayList.add(new TextElement(reply.split("\u001f")[12] + "\n" + reply.split("\u001f")[13] + "\n" + reply.split("\u001f")[14] + "\n" + reply.split("\u001f")[15], 12, "Arial", false, false, false, false));
            }

            // The heading's text elements from the server are replaced by the spacer and these
            // lines.
            heading.setTextElement(buildArrayList);
            //end bg
            
            DocumentElement invoiceMain = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, index, "main");
            DocumentElement invoiceFollow = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, index, "follow");
           
            // The heading and the main invoice block are appended after the template's own
            // elements and made read-only through their text panes. The follow invoice block is
            // added to the follow page without that change.
            allTextFields.add(new TextPaneElement(heading, 1.0));
            allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);
            allTextFields.add(new TextPaneElement(invoiceMain, 1.0));
            allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);
            followText.add(new TextPaneElement(invoiceFollow, 1.0));
            fixedBlocksLoaded = true;
            

        } catch (RemoteException | MumpsExecuteException ex) {
            // On failure the error is only logged. The lists keep whatever state they reached,
            // possibly with the fixed blocks already removed, and the print handler stops
            // without printing.
            evaClient.getEVAConnector().getLogger().log(Level.SEVERE, "Datenbankzugriff nicht möglich!", ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Renders each list entry by casting it to Tuple and showing its Y as a String, so all three
     * models must hold Tuples with a String in Y. The superclass call still applies selection
     * colours and the focus border before the text is replaced.
     */
    private class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String labelText = (String) ((Tuple) value).getY();
     
            setText(labelText);
            
            return this;
        }
    }

}
