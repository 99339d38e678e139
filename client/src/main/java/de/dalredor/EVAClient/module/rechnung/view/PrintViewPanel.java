package de.dalredor.EVAClient.module.rechnung.view;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.privatliquidation.utilities.ImageUtilities;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.BGPrintDialog;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import util.Misc;

/**
 * Preview panel for an invoice template. It lays out the page preview (drawingPane) next to the
 * template, header and invoice choosers, and rescales every element whenever this panel or the
 * preview is resized.
 */
public class PrintViewPanel extends JPanel implements ViewPanel, ImageUtilities {
    /**
     * Interface to the EVAServer Client
     */
    private final EVAClientInterface evaClient;

    /**
     * Main panel to show the previewrenderings of document elements
     */
    private JLayeredPane drawingPane;

    /**
     * Panel for additional functions of the modul
     */
    final private JPanel controllPanel;

    /**
     * standard widht of a rendered doucment
     */
    final private int EPSWIDTH = 595;
    /**
     * standard height of a rendered document
     */
    final private int EPSHEIGHT = 842;
    /**
     * current height of this panel
     */
    private int panelHeight;
    /**
     * current widht of this panel
     */
    private int panelWidth;
    /**
     * scaling factor for the preview rendering of the document elements
     */
    private double scaleFactor;
    /**
     * List of all currently active image elements
     */
    private ArrayList<ImageElement> allImageElements;
    /**
     * list of all currently active text elements
     */
    private ArrayList<TextPaneElement> allTextFields;

    /**
     * Template image elements used at following pages
     */
    private ArrayList<ImageElement> followImage;
    /**
     * Template text elements used at following pages
     */
    private ArrayList<TextPaneElement> followText;

    /**
     * Dropdown box to choose the template
     */
    private JComboBox templateNameChooser;

    /**
     * Dropdown box to select the header to use
     */
    private JComboBox headChooser;

    /**
     * Dropdown box to select the invoicenames to use
     */
    private JComboBox invoiceChooser;

    /**
     * Button to see the main page
     */
    private JToggleButton mainPageBt;
    /**
     * Button to see the follow page
     */
    private JToggleButton followPageBt;

    /**
     * Creates a new instance of the {@link PrintViewPanel}.
     *
     * @param evaClient the client used by this module
     */
    public PrintViewPanel(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        // The control panel is built before initComponents, because initComponents adds it to this
        // panel. updateTemplate reuses the same instance, so the choosers keep their selection
        // across rebuilds.
        controllPanel = setupControllPanel();
        initComponents(0);
        addComponentListener(new FrameSizeListener());
    }

    /**
     * Sets up the initial components and layout.
     */
    private void initComponents(int templateIndex) {
        // Elements are created at scale 1 (one pixel per point). They only get their on-screen
        // size on the next resize event.
        scaleFactor = 1;
        // setup every panel
        setupPagePanel();
        // 595 x 842 is A4 in points (1/72 inch). The preview starts at that size until a resize
        // replaces it.
        drawingPane.setPreferredSize(new Dimension(EPSWIDTH, EPSHEIGHT));
        // This must run before setupFixedBlocks, because it creates the text and image lists that
        // setupFixedBlocks filters and appends to.
        setupSelectedTemplate(templateIndex);
        // add the fixed heading and invoice blocks
        setupFixedBlocks(templateIndex);
        // The follow page shows its own elements in place of the main page's, which then wait in
        // followText and followImage, so showHeader still gives both pages the header.
        if (followPageBt.isSelected()) {
            ArrayList<TextPaneElement> mainText = allTextFields;
            allTextFields = followText;
            followText = mainText;
            ArrayList<ImageElement> mainImages = allImageElements;
            allImageElements = followImage;
            followImage = mainImages;
            drawingPane.removeAll();
            for (TextPaneElement tp : allTextFields) {
                tp.getTextPane().setEditable(false);
                drawingPane.add(tp.getTextPane(), 1);
            }
        }
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        // add every pane to this panel
        add(drawingPane, Misc.createGBC(0, 0, -1));
        add(controllPanel, Misc.createGBC(1, 0, -1));
    }

    /**
     * Sets up the place where the preview of a document element is shown
     *
     */
    private void setupPagePanel() {
        // create the pane where the elements are shown
        drawingPane = new JLayeredPane() {
            protected void paintComponent(Graphics g) {
                // first paint default itself
                super.paintComponent(g);
                // now paint all image elements
                Graphics2D graphics2D = ((Graphics2D) g);
                // The white fill comes after super.paintComponent and before the images, so it
                // becomes the page background. The text panes are child components, so they are
                // painted after this method and stay visible.
                graphics2D.setColor(Color.WHITE);
                graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
                // Paint can happen before any template has been loaded.
                if (allImageElements == null) {
                    return;
                }
                for (int i = 0; i < allImageElements.size(); i++) {
                    if (allImageElements.get(i) != null) {
                        graphics2D.drawImage(allImageElements.get(i).getLocalImage(), allImageElements.get(i).getLocalPoint().x, allImageElements.get(i).getLocalPoint().y, allImageElements.get(i).getLocalImage().getWidth(), allImageElements.get(i).getLocalImage().getHeight(), null);
                    }
                }
            }
        };
        // The listener on the preview matters as well as the one on this panel. resizePanel reads
        // the preview's actual height, which only changes after layout, so the second event
        // computes the final scale.
        drawingPane.addComponentListener(new FrameSizeListener());

    }

    /**
     * Load all predefined text and image fields of the selected document element to print in the
     * local ArrayList.
     *
     * @param templateIndex for which the preview should be renderd
     */
    private void setupSelectedTemplate(int templateIndex) {
        // reset all Elements for the next document element
        allTextFields = new ArrayList<>();
        // first the main page
        // get Data name saved to document element format
        ArrayList<DocumentElement> allDocumentElements = InvoiceMumpsHelper.getTextFromServer(evaClient, templateIndex, "main", "template");
        allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, "main", "template");
        for (DocumentElement documentElement : allDocumentElements) {
            if (documentElement != null) {
                allTextFields.add(new TextPaneElement(documentElement, scaleFactor));
            }
        }
        //now folow pages
        followText = new ArrayList<>();
        // Follow-page texts are kept in followText. initComponents places them on drawingPane
        // while the follow page button is selected.
        ArrayList<DocumentElement> followDocuments = InvoiceMumpsHelper.getTextFromServer(evaClient, templateIndex, "follow", "template");
        followImage = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, "follow", "template");
        for (DocumentElement documentElement : followDocuments) {
            if (documentElement != null) {
                followText.add(new TextPaneElement(documentElement, scaleFactor));
            }
        }
        // show all textelements on the screen
        for (TextPaneElement tp : allTextFields) {
            tp.getTextPane().setEditable(false);
            // The int argument is a position inside the default layer, not a layer number.
            drawingPane.add(tp.getTextPane(), 1);
        }
        drawingPane.revalidate();
    }

    /**
     * Resizes all elements in the drawingPane to resolution of the current panelsize.
     */
    private void resizePanel() {
        // update the height and width of the components
        panelHeight = super.getHeight();
        panelWidth = super.getWidth();
        // resize the pages to the lower dimension
        if ((double) panelHeight / panelWidth < 1) {
            // 0.70665 is 595/842, the A4 width-to-height ratio. For example, a height of 842 px
            // gives a width of 595 px.
            drawingPane.setPreferredSize(new Dimension((int) Math.round(panelHeight * 0.70665), panelHeight));
        } else if ((double) panelHeight / panelWidth > 1) {
            // 1.415126 is 842/595. For example, a width of 595 px gives a height of 842 px.
            drawingPane.setPreferredSize(new Dimension(panelWidth, (int) Math.round(panelWidth * 1.415126)));
        }
        // now calculate the scaling factor
        // use only height is good practice, because A4 is a vertical format and not horizontal
        scaleFactor = (double) drawingPane.getHeight() / (double) EPSHEIGHT;
        // scaling and position of textelements
        for (TextPaneElement tp : allTextFields) {
            if (tp.getDe() != null) {
                // scaleFactor is the preview's real height divided by 842. For example, 421 px
                // gives 0.5, and every element is rescaled by that factor.
                tp.updateTextPane(scaleFactor, false);
            }
        }
        // scaling and position of imageelements
        // all images resize in a loop
        for (int i = 0; i < allImageElements.size(); i++) {
            if (allImageElements.get(i) != null) {
                if (allImageElements.get(i).getLocalImage() != null) {
                    // The image is always scaled from its original, never from the last scaled
                    // copy, so repeated resizes do not compound loss. Its own scaling factor is
                    // multiplied in, so 0.8 at scale 0.5 yields 0.4.
                    allImageElements.get(i).setLocalImage(resizeImage(allImageElements.get(i).getOriginalImage(), allImageElements.get(i).getScaling() * scaleFactor));
                    // The position is scaled from the unscaled template point. For example, (100,
                    // 200) at scale 0.5 becomes (50, 100), truncated toward zero.
                    allImageElements.get(i).setLocalPoint(new Point((int) ((double) allImageElements.get(i).getPoint().x * scaleFactor), (int) ((double) allImageElements.get(i).getPoint().y * scaleFactor)));
                }
            }
        }
        this.revalidate();
        this.repaint();
    }

    /**
     * Throws away all components and reloads the template with the given index from the server.
     * The rebuild starts again at scale 1 until the next resize.
     */
    public void updateTemplate(int templateIndex) {
        // remove everything from this panel and build it again
        removeAll();
        initComponents(templateIndex);
        this.revalidate();
    }


    /**
     * The server key of the chosen template, or -1 while the chooser is empty.
     */
    private int selectedTemplateKey() {
        Object item = templateNameChooser.getSelectedItem();
        return item == null ? -1 : ((Tuple<Integer, String>) item).getX();
    }

    /**
     * Setup th ecomponents needed to switch between current editing document element
     *
     * @return the the contoll panel of the main program
     */
    private JPanel setupControllPanel() {
        JButton printToPDF = new JButton("pdf drucken");
        printToPDF.addActionListener(e -> {
            // open the print dialog
            BGPrintDialog pd = new BGPrintDialog(evaClient);
            pd.showDialog();
        });
        // choose the document element
        TreeMap<Integer, String> templateNames = InvoiceMumpsHelper.getTemplateNames("template", evaClient, "main", false);
        DefaultComboBoxModel<Tuple<Integer, String>> templateModel = new DefaultComboBoxModel<>();
        // TreeMap iteration puts the items in ascending key order. A chooser's position can
        // therefore differ from the key, which is held in the tuple.
        for (int key : templateNames.keySet()) {
            Tuple<Integer, String> item = new Tuple<>(key, templateNames.get(key));
            templateModel.addElement(item);
        }
        templateNameChooser = new JComboBox(templateModel);
        // use my class to display user usefull informations
        templateNameChooser.setRenderer(new MyComboBoxRenderer());
        //add an ActionListener, to execute the durring selection of another item
        templateNameChooser.addActionListener(e -> {
            // get the new selected Item
            JComboBox combo = (JComboBox) e.getSource();
            // set this as selected item
            // the item is a tuple, so the internal informationcode will be the index seen at the MUMPS server
            updateTemplate(((Tuple<Integer, String>) combo.getSelectedItem()).getX());
        });
        // get all headnames
        TreeMap<Integer, String> headNames = InvoiceMumpsHelper.getTemplateNames("head", evaClient, "main", false);
        DefaultComboBoxModel<Tuple<Integer, String>> headModel = new DefaultComboBoxModel<>();
        for (int key : headNames.keySet()) {
            Tuple<Integer, String> item = new Tuple<>(key, headNames.get(key));
            headModel.addElement(item);
        }
        headChooser = new JComboBox(headModel);
        // use my class to display user usefull informations
        headChooser.setRenderer(new MyComboBoxRenderer());
        //add an ActionListener, to execute the durring selection of another item
        headChooser.addActionListener(e -> {
            // get the new selected Item
            JComboBox combo = (JComboBox) e.getSource();
            // set this as selected item
            // the item is a tuple, so the internal informationcode will be the index seen at the server
            showHeader(true, "head", "main", ((Tuple<Integer, String>) combo.getSelectedItem()).getX());
        });
        // get all invoice names
        DefaultComboBoxModel invoiceModel = InvoiceMumpsHelper.getInvoiceNames(evaClient);
        invoiceChooser = new JComboBox(invoiceModel);
        // use my class to display user usefull informations
        invoiceChooser.setRenderer(new MyComboBoxRenderer());
        // one of both is getting selected and you can only get back to one, and the other one must be selected
        mainPageBt = new JToggleButton("Hauptseite");
        // Each toggle listener sets the other button to the opposite state. setSelected with the
        // current state fires no event, which stops the exchange after one round.
        ItemListener mainpageListener = itemEvent -> {
            // Get the state of the selection.
            int state = itemEvent.getStateChange();
            if (state == ItemEvent.SELECTED) {
                // the main page should be shown, so the follow page is deselected
                followPageBt.setSelected(false);
                // and update the preview images to this template
                updateTemplate(selectedTemplateKey());
            } else {
                // Otherwise, select the follow page
                followPageBt.setSelected(true);
                // and update the preview images to this template
                updateTemplate(selectedTemplateKey());
            }
        };
        // The button is selected before its listener is registered, so construction triggers no
        // updateTemplate while followPageBt is still null.
        mainPageBt.setSelected(true);
        mainPageBt.addItemListener(mainpageListener);
        // Register a listener for the follow page button
        followPageBt = new JToggleButton("Folgeseite");
        ItemListener followpageListener = itemEvent -> {
            // Get the state of the selection.
            int state = itemEvent.getStateChange();
            if (state == ItemEvent.SELECTED) {
                // the follow page should be shown, so the main page is deselected
                mainPageBt.setSelected(false);
                // and update the preview images to this template
                updateTemplate(selectedTemplateKey());
            } else {
                // Otherwise, select the main page
                mainPageBt.setSelected(true);
                // and update the preview images to this template
                updateTemplate(selectedTemplateKey());
            }
        };
        followPageBt.addItemListener(followpageListener);
        JPanel pane = new JPanel(new GridBagLayout());
        // first row
        pane.add(templateNameChooser, Misc.createGBC(0, 0, 1));
        pane.add(mainPageBt, Misc.createGBC(1, 0, 1));
        pane.add(printToPDF, Misc.createGBC(2, 0, 1));
        // second row
        pane.add(headChooser, Misc.createGBC(0, 1, 1));
        pane.add(followPageBt, Misc.createGBC(1, 1, 1));
        // third row
        pane.add(invoiceChooser, Misc.createGBC(0, 2, 1));
        return pane;
    }

    /**
     * Removes every text and image element whose type equals type, from both the main and the
     * follow lists. When show is true, it then loads the header with key index from the server.
     * When show is false, the elements are only removed.
     */
    public void showHeader(boolean show, String type, String page, int index) {
        // all textfields of type header should be removed
        for (TextPaneElement tp : allTextFields) {
            if (tp.getDe().getType().equals(type)) {
                // Panes are detached from drawingPane while allTextFields still holds them. Once
                // they are removed from the list, they could no longer be found here.
                drawingPane.remove(tp.getTextPane());
            }
        }
        for (int i=0;i<allTextFields.size();i++){
            if (allTextFields.get(i).getDe().getType().equals(type)) {
                allTextFields.remove(i);
                // Step back so the element that shifted into slot i is also checked.
                i--;
            }
        }
        allImageElements.removeIf(t -> t.getType().equals(type));
        followText.removeIf(e -> (e.getDe().getType().equals(type)));
        followImage.removeIf(t -> t.getType().equals(type));
        if (show) {
            ArrayList<DocumentElement> header = InvoiceMumpsHelper.getTextFromServer(evaClient, index, "main", "head");
            ArrayList<ImageElement> headerImages = InvoiceMumpsHelper.getImagesFromServer(evaClient, index, "main", "head");
            for (DocumentElement head : header) {
                if (head != null) {
                    allTextFields.add(new TextPaneElement(head, scaleFactor));
                    // The follow page gets its own TextPaneElement for each header block, because
                    // a Swing component can have only one parent.
                    followText.add(new TextPaneElement(head, scaleFactor));
                    allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);
                    drawingPane.add(allTextFields.get(allTextFields.size() - 1).getTextPane(), 1);
                }
            }
            for (ImageElement head : headerImages) {
                allImageElements.add(head);
                // The same ImageElement objects go into both lists, so a resize of one is seen by
                // the other.
                followImage.add(head);
            }
        }
        drawingPane.revalidate();
        this.repaint();
    }

    /**
     * Replaces the heading and invoice blocks of the template with key index. Both "invoice" and
     * "head" elements are cleared first, so calling it again does not stack duplicates.
     */
    private void setupFixedBlocks(int index) {
        // first all textfields of type invoice should be removed
        for (TextPaneElement tp : allTextFields) {
            // "head" is cleared here too, because the heading added below carries that type and
            // would otherwise appear twice.
            if (tp.getDe().getType().equals("invoice") || tp.getDe().getType().equals("head")) {
                drawingPane.remove(tp.getTextPane());
            }
        }
        allTextFields.removeIf(e -> (e.getDe().getType().equals("invoice") || e.getDe().getType().equals("head")));
        // and all images contained in the document
        allImageElements.removeIf(e -> (e.getType().equals("invoice") || e.getType().equals("head")));
        // remove this elements for folow page
        followText.removeIf(e -> (e.getDe().getType().equals("invoice") || e.getDe().getType().equals("head")));
        followImage.removeIf(e -> (e.getType().equals("invoice") || e.getType().equals("head")));
        // get the document element for the heading
        DocumentElement heading = InvoiceMumpsHelper.getHeadingFromServer(evaClient, index, "main");
        // get a empty heading and implement only the adressfiled like desing
        ArrayList<TextElement> buildArrayList = new ArrayList<>();
        // Five empty 8 pt lines keep the heading block at its height but leave it blank, so only
        // the address-field layout shows.
        buildArrayList.add(new TextElement("\n\n\n\n\n", 8, "Arial", false, false, true, false));
        // replace the text of the heading with the empty lines
        heading.setTextElement(buildArrayList);

        DocumentElement invoiceMain = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, index, "main");
        // The follow invoice block goes into followText, shown with the follow page.
        DocumentElement invoiceFollow = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, index, "follow");
        // at least both are added to the list of all elements so they are visible on every screen
        allTextFields.add(new TextPaneElement(heading, scaleFactor));
        allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);
        drawingPane.add(allTextFields.get(allTextFields.size() - 1).getTextPane());
        // if the user want to show the invoice, only these not edittable textfields will be shown in the overview
        allTextFields.add(new TextPaneElement(invoiceMain, scaleFactor));
        allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(false);
        drawingPane.add(allTextFields.get(allTextFields.size() - 1).getTextPane());
        // only the follow page to add
        followText.add(new TextPaneElement(invoiceFollow, scaleFactor));
    }

    /**
     * Global frame size listener to handle resize. when resizing the frame his triggers the function
     * to resize all elements to the current screen size
     */
    private class FrameSizeListener extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {
            resizePanel();
        }
    }

    /**
     * Class to have the possibility to implement own comboboxrenderer, to show customized
     * informations of a tuple
     */
    private class MyComboBoxRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object
                value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // value is the tuple inside the combobox, only its second part is shown; null for an
            // empty combobox keeps the default cell text
            if (value instanceof Tuple) {
                setText(((Tuple<Integer, String>) value).getY());
            }
            return this;
        }
    }
}
