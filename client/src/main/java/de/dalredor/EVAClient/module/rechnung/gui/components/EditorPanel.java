/*
 * Provides an interactive invoice template editor: a layered page pane of 595 by 842 page units
 * sits next to a table that lists every text field and image with a visibility checkbox. The page
 * shows editable text panes, painted images and gray static background text. Templates are loaded
 * through InvoiceMumpsHelper into allTextFields, allImageElements and allStaticTextFields, and
 * createComponentsTable mirrors the first two into tableList, with text rows first and image rows
 * after them under negative indices. The current selection lives in selectedPoint (text index) or
 * selectedImage (image index); clicks on panes, on the image area or on table rows set it, and the
 * move box, the setPos/setWidth/setHeight setters and deleteObject act on it. Positions are kept
 * in page units and converted to pixels with scaleFactor, which resizePanel recomputes from the
 * pane height, and saveAll and saveSelected write the state back to the server.
 */
package de.dalredor.EVAClient.module.rechnung.gui.components;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.privatliquidation.utilities.ImageUtilities;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.TextElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceUtils;
import de.dalredor.EVAClient.module.rechnung.view.BGPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowStateListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import util.Misc;

/**
 * Diese Klasse beinhaltet die Vorschau.
 * 
 */
public class EditorPanel extends JPanel implements ImageUtilities {
  private final EVAClientInterface evaClient;
  /**
   * Images of the page; the image at position i appears in tableList with index -1 - i and at
   * table row i + allTextFields.size().
   */
  private ArrayList<ImageElement> allImageElements;
  /**
   * Editable text fields; their list positions are the non-negative indices stored in tableList
   * and in selectedPoint.
   */
  private ArrayList<TextPaneElement> allTextFields;
  /**
   * Read-only texts of the example backgrounds (-2 and -3); they are never added as components but
   * painted in gray by paintChildren, and they get no table rows.
   */
  private ArrayList<TextPaneElement> allStaticTextFields;

  /**
   * Mirrors the move box bounds; mouseDragged shifts it by each drag delta.
   */
  private Rectangle movePoint;
  /**
   * 22 by 22 icon placed next to the selected element; a press on it is the only way to start a
   * drag in mouseDragged.
   */
  private JLabel moveBox;

  /**
   * Last measured panel size, set by resizePanel and initially 0; panelHeight minus 4 pixels also
   * sizes the component list.
   */
  private int panelHeight;
  private int panelWidth;

  /**
   * Index into allTextFields of the selected text field, or -1; the handlers reset selectedImage
   * to -1 whenever they set this.
   */
  private int selectedPoint = -1;
  /**
   * Index into allImageElements of the selected image, or -1.
   */
  private int selectedImage = -1;
  /**
   * Decides whether every server load and save uses the page name "main" or "follow".
   */
  private boolean isMainPage;

  private boolean snapping = true;
  private boolean moveboxPressed = false;
  private boolean isEdited = false;
  /**
   * Set while setShowAll changes the table selection, so that the selection listener ignores those
   * changes.
   */
  private boolean systemInput = false;

  private JTable componentsList;
  private JLayeredPane drawingPane;

  private JTextPane selectedPane = null;
  private final StyleContext context = new StyleContext();
  /**
   * Shared style whose alignment is overwritten when a text pane is pressed, and which is set to
   * right alignment for bgBlock2 elements.
   */
  private final Style mainStyle = context.addStyle("test", null);

  private final BGPanel bgPanel;

  private Point mousePoint;

  private double scaleFactor;

  private WindowStateListener wsl;
  private MouseAdapter textFieldMouseAdapter;

  /**
   * Assigned only for template indices of -1 and above; other indices leave the previous values in
   * place, which are null at first.
   */
  private DocumentElement heading;
  private DocumentElement invoiceBlock;

  /**
   * One entry per table row: ((index, label), visible). An index of 0 or more is an allTextFields
   * position; a negative index is image -1 - index. Text rows come first, so image i sits at row i
   * + allTextFields.size().
   */
  private List<Tuple<Tuple<Integer, String>, Boolean>> tableList;
  private JScrollPane cmpListScrollPane;

  private final Dimension scrollDim = new Dimension(200, 842);
  /**
   * Page size in page units and the height of the background head area; the dashed line and the
   * drag bound in background mode use the share BGHEADMAXHEIGHT / EPSHEIGHT of the pane height.
   */
  private final int EPSWIDTH = 595, EPSHEIGHT = 842, BGHEADMAXHEIGHT = 128;
  /**
   * Pixel distance below which snapComponent aligns an edge.
   */
  private final int snappingRange = 4;

  /**
   * Erzeugt ein neues Objekt der EditorPanel-Klasse (Vorschau).
   * 
   * @param evaClient
   *          EVAClientInterface, damit auf die Server-Verbindung zugegriffen werden kann.
   */
  public EditorPanel(EVAClientInterface evaClient, BGPanel bgPanel) {
    this.evaClient = evaClient;
    this.bgPanel = bgPanel;
    isMainPage = true;
    // Starts in background example mode (-2), which shows the static R1 example texts and loads
    // the R1 images.
    initComponents(-2);
    // Recomputes the scaling whenever the panel is resized; drawingPane gets its own listener in
    // setupPagePanel.
    addComponentListener(new FrameSizeListener());
  }

  /**
   * Initialisiert und erzeugt die erforderlichen Komponenten und fügt diese in die Vorschau ein.
   * 
   * @param index
   *          Index der ausgewählten Vorlage auf dem Server.
   */
  private void initComponents(final int index) {
    movePoint = new Rectangle();
    moveBox = new JLabel();
    moveBox.setIcon(Icons.getImageIcon("22", "actions", "transform-move"));
    // scaleFactor is reset to 1, so text panes created during setup are at page size until the
    // next resizePanel call.
    scaleFactor = 1;

    // drawingPane must exist before setupSelectedTemplate adds text panes to it; the index passed
    // here is captured by the drag listener to limit dragging in background modes.
    setupPagePanel(index);

    // The lists are reset before setupSelectedTemplate fills them; for indices below -3 they stay
    // empty because that method returns early.
    allImageElements = new ArrayList<>();
    allStaticTextFields = new ArrayList<>();
    // der Drawing-Bereich hat immer eine feste Größe (PostScript-Seite)
    drawingPane.setPreferredSize(new Dimension(EPSWIDTH, EPSHEIGHT));

    setupSelectedTemplate(index);

    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;

    // Page in grid column 0, component list in column 1.
    add(drawingPane, Misc.createGBC(0, 0, -1));

    cmpListScrollPane = new JScrollPane(componentsList);
    // The list height follows panelHeight minus 4 pixels, which gives a negative height while
    // panelHeight is still 0.
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

  }

  /**
   * Zeichnet einen mehrzeiligen Text; jede Zeile wird unterhalb der vorherigen gezeichnet.
   * 
   * @param g
   *          Graphics
   * @param text
   *          String
   * @param x
   *          Startwert für x
   * @param y
   *          Startwert für y
   */
  private void drawString(Graphics g, String text, int x, int y) {
    // The baseline moves down by the font height before each line is drawn, so with y = 100 and a
    // 14-pixel font two lines land at 114 and 128.
    for (String line : text.split("\n"))
      g.drawString(line, x, y += g.getFontMetrics().getHeight());
  }

  /**
   * Stellt die Oberfläche der Vorschau zur Verfügung.
   * 
   * @param index
   *          Index der ausgewählten Vorlage auf dem Server.
   */
  private void setupPagePanel(final int index) {
    // Anonymous layered pane: paintComponent draws the white page and the images beneath the child
    // text panes, and paintChildren draws static text, the head line and selection frames above
    // them.
    drawingPane = new JLayeredPane() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D graphics2D = (Graphics2D) g;
        graphics2D.setColor(Color.WHITE);
        // The whole pane is filled white after the default painting, so the images drawn next sit
        // on a blank page.
        graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Painting can happen before initComponents has created the image list.
        if (allImageElements == null)
          return;

        // An image is drawn only if the visibility flag of its table row, at i +
        // allTextFields.size(), is set; this relies on tableList listing all text rows before the
        // image rows.
        for (int i = 0; i < allImageElements.size(); i++) {
          if (allImageElements.get(i) != null && allImageElements.get(i).getLocalImage() != null
              && tableList.get(i + allTextFields.size()).getY())
            graphics2D.drawImage(allImageElements.get(i).getLocalImage(), allImageElements.get(i).getLocalPoint().x,
                allImageElements.get(i).getLocalPoint().y, allImageElements.get(i).getLocalImage().getWidth(),
                allImageElements.get(i).getLocalImage().getHeight(), null);
        }
      }

      @Override
      protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        Graphics2D graphics2D = (Graphics2D) g;
        graphics2D.setColor(Color.GRAY);
        Font font;

        // Each TextElement of a static field starts at the element's scaled point with a scaled
        // font size; for example, size 12 at scaleFactor 0.5 gives 6.
        for (TextPaneElement tpe : allStaticTextFields) {
          for (TextElement te : tpe.getDe().getTextElement()) {
            font = new Font(te.getFontStyle(), te.getStyle(), (int) (te.getTextSize() * scaleFactor));
            graphics2D.setFont(font);
            drawString(graphics2D, te.getText(), (int) (tpe.getDe().getPoint().x * scaleFactor),
                (int) (tpe.getDe().getPoint().y * scaleFactor));
          }
        }

        float[] dashingPattern = { 2f, 2f };
        Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, dashingPattern, 2f);
        graphics2D.setStroke(stroke);
        // Dashed boundary of the head area: at pane height 842 it lies at 842*128/842+1 = 129, and
        // at height 421 it lies at 64+1 = 65.
        graphics2D.drawLine(0, drawingPane.getHeight() * BGHEADMAXHEIGHT / EPSHEIGHT + 1, drawingPane.getWidth(), drawingPane
            .getHeight() * BGHEADMAXHEIGHT / EPSHEIGHT + 1);
        graphics2D.setStroke(new BasicStroke());
        graphics2D.setColor(Color.RED);
        int selectedElement;

        // Selected rows get a red frame one pixel outside their element; rows whose checkbox is
        // off are skipped.
        for (int i : componentsList.getSelectedRows()) {
          selectedElement = ((MyTableModel) componentsList.getModel()).getIndexAt(i);
          if ((Boolean) ((MyTableModel) componentsList.getModel()).getValueAt(i, 1)) {
            if (selectedElement >= 0) {
              JTextPane pane = allTextFields.get(selectedElement).getTextPane();
              graphics2D.drawRect(pane.getLocation().x - 1, pane.getLocation().y - 1, pane.getWidth() + 2, pane.getHeight() + 2);
            } else {
              // Negative indices decode to images through |index + 1|: -1 gives image 0 and -3
              // gives image 2.
              ImageElement ie = allImageElements.get(Math.abs(selectedElement + 1));
              graphics2D.drawRect(ie.getLocalPoint().x - 1, ie.getLocalPoint().y - 1, ie.getLocalImage().getWidth() + 1, ie
                  .getLocalImage().getHeight() + 1);
            }

          }
        }
      }
    };

    drawingPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent event) {
        // A press on the move box starts a drag by storing the press point; any other press clears
        // that point, so mouseDragged then does nothing.
        if (moveBox.getBounds().contains(event.getPoint())) {
          moveboxPressed = true;
          mousePoint = event.getPoint();
          return;
        }
        mousePoint = null;
        // Images are hit-tested in list order and the first one containing the point is selected;
        // images without a local image only log a warning.
        for (int i = 0; i < allImageElements.size(); i++) {
          if (allImageElements.get(i).getLocalImage() == null) {
            evaClient.getEVAConnector().getLogger().log(Level.WARNING, "angeklicktes Bild existiert nicht");
          } else if (new Rectangle(allImageElements.get(i).getLocalPoint().x, allImageElements.get(i).getLocalPoint().y, allImageElements
              .get(i).getLocalImage().getWidth(), allImageElements.get(i).getLocalImage().getHeight()).contains(event.getPoint())
          ) {
            selectedImage = i;
            // Selecting the image's row also fires the table's selection listener; the following
            // lines set the same state directly.
            componentsList.setRowSelectionInterval(i + allTextFields.size(), i + allTextFields.size());
            selectedPoint = -1;
            selectedPane = null;
            updateMoveBox(
                new Point(allImageElements.get(i).getLocalPoint().x, allImageElements.get(i).getLocalPoint().y),
                allImageElements.get(i).getLocalImage().getWidth(), allImageElements.get(i).getLocalImage().getHeight());
            bgPanel.updateControllPanel(null, 0, allImageElements.get(selectedImage));
            return;
          }
        }
      }

      @Override
      public void mouseReleased(MouseEvent event) {
        if (moveboxPressed)
          moveboxPressed = false;
        // Releasing the button ends any drag, since a null mousePoint makes mouseDragged return.
        setCursor(Cursor.getDefaultCursor());
        mousePoint = null;
      }
    });

    // Resizing the page pane itself also triggers resizePanel.
    drawingPane.addComponentListener(new FrameSizeListener());

    drawingPane.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseDragged(MouseEvent event) {
        // nur verschieben, wenn vorher die Verschiebe-Box gedrückt wurde
        if (mousePoint == null)
          return;
        isEdited = true;
        Point newPoint;
        // Deltas are measured from the previous drag event, because mousePoint is set to the
        // current point at the end; a move from (50,50) to (55,48) shifts by (5,-2).
        int diffX = event.getX() - mousePoint.x;
        int diffY = event.getY() - mousePoint.y;
        Dimension d = drawingPane.getSize();

        // In background modes (-2, -3) text fields are held within the head area; at pane height
        // 842 the bound height is 842*128/842 = 128.
        if (index == -2 || index == -3)
          d = new Dimension(drawingPane.getWidth(), drawingPane.getHeight() * BGHEADMAXHEIGHT / EPSHEIGHT);

        if (selectedPoint >= 0) {
          // Letterhead fields cannot be dragged.
          if (allTextFields.get(selectedPoint).getDe().getType().equals("Briefkopf"))
            return;

          // The new pixel position comes from InvoiceUtils.getPointWithinBoundry with the bound d;
          // it is set on the pane and, divided by scaleFactor, stored as the element's page
          // position.
          newPoint = InvoiceUtils.getPointWithinBoundry(
              allTextFields.get(selectedPoint).getTextPane().getLocation(), d,
              allTextFields.get(selectedPoint).getTextPane().getWidth(),
              allTextFields.get(selectedPoint).getTextPane().getHeight(), diffX, diffY);
          allTextFields.get(selectedPoint).getTextPane().setLocation(newPoint.x, newPoint.y);
          allTextFields.get(selectedPoint).getDe()
              .setPoint(new Point((int) (newPoint.x / scaleFactor), (int) (newPoint.y / scaleFactor)));
          bgPanel.updateControllPanel(allTextFields.get(selectedPoint),
              allTextFields.get(selectedPoint).getIndexSelectedTextElement(), null);
          updateMoveBox(allTextFields.get(selectedPoint).getTextPane().getLocation(),
              allTextFields.get(selectedPoint).getTextPane().getWidth(), allTextFields.get(selectedPoint).getTextPane()
                  .getHeight());
        } else if (selectedImage >= 0) {
          // Images use the full pane size as their bound, even in background modes.
          newPoint = InvoiceUtils.getPointWithinBoundry(
              new Point(allImageElements.get(selectedImage).getLocalPoint().x, allImageElements.get(
                  selectedImage).getLocalPoint().y), drawingPane.getSize(),
              allImageElements.get(selectedImage).getLocalImage().getWidth(), allImageElements.get(
                  selectedImage).getLocalImage()
                  .getHeight(), diffX, diffY
          );
          allImageElements.get(selectedImage).setLocalPoint(new Point(newPoint.x, newPoint.y));
          allImageElements.get(selectedImage).setPoint(new Point((int) (newPoint.x / scaleFactor),
              (int) (newPoint.y / scaleFactor)));
          bgPanel.updateControllPanel(null, 0, allImageElements.get(selectedImage));
          updateMoveBox(new Point(allImageElements.get(selectedImage).getLocalPoint().x, allImageElements
              .get(selectedImage).getLocalPoint().y), allImageElements.get(selectedImage).getLocalImage().getWidth(),
              allImageElements.get(
                  selectedImage).getLocalImage().getHeight()
          );
        }

        // movePoint follows the raw delta, whatever position the bound allowed for the element.
        movePoint.x += diffX;
        movePoint.y += diffY;

        // Snapping runs after the move and only affects text fields; it rewrites the page position
        // of the snapped pane.
        if (snapping)
          snapComponent(snappingRange);

        revalidate();
        // The current point becomes the base for the next delta.
        mousePoint = event.getPoint();
        repaint();
      }
    });
  }

  /**
   * Stellt die ausgewählte Vorlage dar.
   * 
   * @param templateIndex
   *          int, Index der ausgewählten Vorlage auf dem Server.
   */
  private void setupSelectedTemplate(int templateIndex) {
    isEdited = false;
    ArrayList<DocumentElement> allDocumentElements;
    allTextFields = new ArrayList<>();
    // Indices -1 and above load texts and images from the server under section R1, together with
    // the stored letterhead and invoice block.
    if (templateIndex >= -1) {
      allDocumentElements = InvoiceMumpsHelper.getTextFromServer(evaClient, templateIndex, (isMainPage ? "main" : "follow"),
          "R1");
      allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, (isMainPage ? "main" : "follow"),
          "R1");
      heading = InvoiceMumpsHelper.getHeadingFromServer(evaClient, templateIndex, (isMainPage ? "main" : "follow"));
      invoiceBlock = InvoiceMumpsHelper.getInvoiceBlockFromServer(evaClient, templateIndex, (isMainPage ? "main" : "follow"));
    } else if (templateIndex == -2) {
      // Example background: every text except type "head" becomes a read-only static field for
      // paintChildren; bgBlock2 elements are renamed bgBlock and right-aligned through mainStyle.
      allDocumentElements = InvoiceUtils.getBGExampleText(12, "Arial", (isMainPage ? "main" : "follow"));
      allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, (isMainPage ? "main" : "follow"),
          "R1");
      for (DocumentElement e : allDocumentElements)
        if (e != null && !e.getType().equals("head")) {
          TextPaneElement tpe = new TextPaneElement(e, scaleFactor);
          allStaticTextFields.add(tpe);
          if (e.getType().equals("bgBlock2")) {
            e.setType("bgBlock");
            StyleConstants.setAlignment(mainStyle, StyleConstants.ALIGN_RIGHT);
            tpe.getDoc().setParagraphAttributes(0, tpe.getDoc().getLength(), mainStyle, true);
          }
          tpe.getTextPane().setEditable(false);
          tpe.getTextPane().revalidate();
        }
      // The list is emptied so that no editable text fields are created from the example texts.
      allDocumentElements = new ArrayList<DocumentElement>();
    } else if (templateIndex == -3) {
      // Same as -2, except that the images are loaded for R2.
      allDocumentElements = InvoiceUtils.getBGExampleText(12, "Arial", (isMainPage ? "main" : "follow"));
      allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, templateIndex, (isMainPage ? "main" : "follow"),
          "R2");
      for (DocumentElement e : allDocumentElements)
        if (e != null && !e.getType().equals("head")) {
          TextPaneElement tpe = new TextPaneElement(e, scaleFactor);
          allStaticTextFields.add(tpe);
          if (e.getType().equals("bgBlock2")) {
            e.setType("bgBlock");
            StyleConstants.setAlignment(mainStyle, StyleConstants.ALIGN_RIGHT);
            tpe.getDoc().setParagraphAttributes(0, tpe.getDoc().getLength(), mainStyle, true);
          }
          tpe.getTextPane().setEditable(false);
          tpe.getTextPane().revalidate();
        }
      allDocumentElements = new ArrayList<DocumentElement>();
    } else {
      // Indices below -3 load nothing, which leaves allTextFields empty and keeps the previous
      // component table.
      return;
    }

    // Null entries and elements of type "head" never become text fields.
    for (DocumentElement de : allDocumentElements)
      if (de != null && !de.getType().equals("head"))
        allTextFields.add(new TextPaneElement(de, scaleFactor));

    // The table must be built after allTextFields is filled, because it numbers its rows from that
    // list.
    componentsList = createComponentsTable();

    textFieldMouseAdapter = createTextFieldMouseAdapter();

    for (int i = 0; i < allTextFields.size(); i++) {
      allTextFields.get(i).getTextPane().addMouseListener(textFieldMouseAdapter);
      allTextFields.get(i).getTextPane().revalidate();
      // Panes are added at position 1, so the move box, which updateMoveBox puts at position 0, is
      // painted over them.
      drawingPane.add(allTextFields.get(i).getTextPane(), 1);
    }

    drawingPane.revalidate();
    componentsList.revalidate();
  }

  /**
   * Aktualisiert das Template auf dem Editor.
   * 
   * @param templateIndex
   *          int, Index der ausgewählten Vorlage auf dem Server.
   */
  public void updateTemplate(int templateIndex, boolean mainPage, boolean showHeading, boolean showInvoice) {
    //in welches Template soll gespeichert werden? Haupt- oder Folgeseite?
    isMainPage = mainPage;
    // Everything is rebuilt: removeAll drops the old page and list, and initComponents reloads the
    // template into fresh lists.
    removeAll();
    initComponents(templateIndex);

    //Briefkopf und Rechnungsblock Sichtbarkeit wird beibehalten
    showBriefkopf(showHeading);
    showRechnungsblock(showInvoice);

    // The selection is cleared because its indices referred to the old lists.
    selectedPoint = -1;
    selectedPane = null;
    selectedImage = -1;
    revalidate();
  }

  /**
   * Aktualisiert das Hintergrundtemplate im Editor.
   * 
   * @param templateIndex
   *          int, Index von der Templatenummer
   * @param selectedTemplate
   *          int, Index des Templates (Hintergrund 1, 2)
   * @param mainPage
   *          boolean, Hauptseite oder Folgeseite
   */
  public void updateBGTemplate(int templateIndex, int selectedTemplate, boolean mainPage) {
    isMainPage = mainPage;
    removeAll();
    // addBGHead uses R1 when templateIndex is -2 and R2 for any other value, and loads the
    // editable head elements of selectedTemplate into the emptied text list.
    initComponents(templateIndex);

    addBGHead((templateIndex == -2 ? "R1" : "R2"), selectedTemplate);
    // addBGHead built a new table that sits in no scroll pane, so the scroll pane is replaced by
    // one that holds a fresh table.
    remove(cmpListScrollPane);
    componentsList = createComponentsTable();
    cmpListScrollPane = new JScrollPane(componentsList);
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

    selectedPoint = -1;
    selectedPane = null;
    selectedImage = -1;
    revalidate();
  }

  /**
   * Fügt das Icon an die Position hinzu, wo es ist.
   * 
   * @param point
   *          Point; Position, wo das Icon sein soll
   * @param width
   *          int; Breite der Komponente
   * @param height
   *          int; Höhe der Komponente
   */
  private void updateMoveBox(Point point, int width, int height) {
    // The box goes above the element when its top is below y = 20, and under it otherwise.
    // Horizontally it sits left of the element for 20 < x < 575, right of it for x > 575, and near
    // its middle otherwise. For example, point (100,50) gives the box (77,27), and (10,10) with
    // size 100x30 gives (61,41).
    if (point.y > 20) {
      if (point.x > 20 && point.x < 575) {
        movePoint.setBounds(point.x - (22 + 1), point.y - (22 + 1), 22, 22);
        moveBox.setBounds(point.x - (22 + 1), point.y - (22 + 1), 22, 22);
      } else if (point.x > 575) {
        movePoint.setBounds(point.x + width + 1, point.y - (22 + 1), 22, 22);
        moveBox.setBounds(point.x + width + 1, point.y - (22 + 1), 22, 22);
      } else {
        movePoint.setBounds(point.x + width / 2 + 1, point.y - (22 + 1), 22, 22);
        moveBox.setBounds(point.x + width / 2 + 1, point.y - (22 + 1), 22, 22);
      }
    } else {
      if (point.x > 20 && point.x < 575) {
        movePoint.setBounds(point.x - (22 + 1), point.y + height + 1, 22, 22);
        moveBox.setBounds(point.x - (22 + 1), point.y + height + 1, 22, 22);
      } else if (point.x > 575) {
        movePoint.setBounds(point.x + width + 1, point.y + height + 1, 22, 22);
        moveBox.setBounds(
            point.x + width + 1, point.y + height + 1, 22, 22
        );
      } else {
        movePoint.setBounds(point.x + width / 2 + 1, point.y + height + 1, 22, 22);
        moveBox.setBounds(
            point.x + width / 2 + 1, point.y + height + 1, 22, 22
        );
      }
    }
    moveBox.setVisible(true);
    moveBox.setIcon(Icons.getImageIcon("22", "actions", "transform-move"));
    // Adding the box again at position 0 brings it in front of the text panes.
    drawingPane.add(moveBox, 0);
    drawingPane.repaint();
  }

  public StyleContext getContext() {
    return context;
  }

  public Style addStyleContext(String nm) {
    return context.addStyle(nm, null);
  }

  /**
   * Fügt das Bild in die Liste der zu speichernden Bilder dazu.
   * 
   * @param selectImage
   *          ImageElement, das Bildelement, welches eingefügt werden soll
   */
  public void addImage(ImageElement selectImage) {
    // The image is uploaded first; if the upload fails, nothing changes locally.
    if (!InvoiceUtils.addImageToServer(evaClient, selectImage))
      return;
    isEdited = true;
    // Only one side is fitted: a width over 595 scales to the page width (1190 wide gives 0.5);
    // otherwise a height over 842 scales to the page height; smaller images keep 1.
    double imageScaling = 1;
    //Anpassen der Bildgröße, falls sie zu groß ist.
    if (selectImage.getOriginalImage().getWidth() > EPSWIDTH)
      imageScaling = (double) EPSWIDTH / (double) selectImage.getOriginalImage().getWidth();
    else if (selectImage.getOriginalImage().getHeight() > EPSHEIGHT)
      imageScaling = (double) EPSHEIGHT / (double) selectImage.getOriginalImage().getHeight();

    imageScaling = Math.max(0.001, imageScaling);
    // The local image here uses only the image scaling; resizePanel below multiplies in
    // scaleFactor and positions the image.
    selectImage.setLocalImage(resizeImage(selectImage.getOriginalImage(), imageScaling));
    selectImage.setScaling(imageScaling);

    allImageElements.add(selectImage);

    // The table is rebuilt so the new image gets a row; rebuilding resets every visibility flag to
    // true.
    remove(cmpListScrollPane);
    componentsList = createComponentsTable();
    cmpListScrollPane = new JScrollPane(componentsList);
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    resizePanel();
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

    revalidate();
    repaint();
  }

  /**
   * Setzt das Alignment des Textes und dementsprechend den Style-Context für den TextBlock.
   * 
   * @param alignment
   *          Text Alignment des ausgewählten Textfeldes
   */
  public void setTextAlign(int alignment, Style style) {
    // Only a selected text field takes an alignment; the style is applied with the current
    // scaleFactor.
    if (selectedPoint >= 0) {
      allTextFields.get(selectedPoint).getDe().setAlign(alignment);
      allTextFields.get(selectedPoint).setStyle(style, scaleFactor);
      isEdited = true;
    }
    revalidate();
    repaint();
  }

  public void setSnapping(boolean selected) {
    snapping = selected;
  }

  /**
   * Setzt die X-Koordinate des ausgewählten Objektes.
   * 
   * @param posX
   *          X-Koordinate, an der das ausgewählte Objekt liegen wird
   * @param isBGEditor
   *          wenn true, muss das Objekt im EPSBereich bleiben
   * 
   */
  public void setPosX(int posX, boolean isBGEditor) {
    if (selectedPoint >= 0) {
      //Wenn Sie beim Hintergrund-Editor sind, lassen Sie die Komponente nicht zu breit werden (dann ist die Komponente nicht mehr auf
      //dem A4-Papier.
      if (isBGEditor && allTextFields.get(selectedPoint).getDe().getWidth() + posX > EPSWIDTH) {
        // For example, width 200 and posX 500 pass 595, so posX becomes 395; an element wider than
        // the page is pinned to 0.
        posX = EPSWIDTH - allTextFields.get(selectedPoint).getDe().getWidth();
        if (posX < 0)
          posX = 0;
      }

      allTextFields.get(selectedPoint).getDe().setPointX(posX);

      // Pane bounds are always recomputed from page units times scaleFactor.
      allTextFields.get(selectedPoint).getTextPane().setBounds((int) (posX * scaleFactor),
          (int) (allTextFields.get(selectedPoint).getDe().getPoint().y * scaleFactor),
          (int) (allTextFields.get(selectedPoint).getDe().getWidth() * scaleFactor),
          (int) (allTextFields.get(selectedPoint).getDe().getHeight() * scaleFactor));
      isEdited = true;
    } else if (selectedImage >= 0) {
      // For images the clamp uses the width of the displayed local image.
      if (isBGEditor && allImageElements.get(selectedImage).getLocalImage().getWidth() + posX > EPSWIDTH) {
        posX = EPSWIDTH - allImageElements.get(selectedImage).getLocalImage().getWidth();
        if (posX < 0)
          posX = 0;
      }
      allImageElements.get(selectedImage).setPointX(posX);
      allImageElements.get(selectedImage).setLocalPointX((int) (posX * scaleFactor));
      isEdited = true;
    }
    repaint();
  }

  /**
   * Setzt die Y-Koordinate des ausgewählten Objektes.
   * 
   * @param posY
   *          Y-Koordinate, an der das ausgewählte Objekt liegen wird
   * @param isBGEditor
   *          wenn true, muss das Objekt im EPSBereich bleiben
   */
  public void setPosY(int posY, boolean isBGEditor) {
    if (selectedPoint >= 0) {
      isEdited = true;
      // posY is taken as the bottom edge and the height is subtracted to get the top; height 40
      // and posY 100 give a top of 60.
      posY -= allTextFields.get(selectedPoint).getDe().getHeight();

      // In the background editor a top beyond 128 is replaced by 128 minus the height: posY 200
      // with height 40 gives 160, then 88.
      if (isBGEditor && posY > BGHEADMAXHEIGHT)
        posY = BGHEADMAXHEIGHT - allTextFields.get(selectedPoint).getDe().getHeight();

      // A negative top, as when posY is smaller than the height, is raised to 0.
      if (posY < 0)
        posY = 0;

      allTextFields.get(selectedPoint).getDe().setPointY(posY);
      allTextFields.get(selectedPoint).getTextPane()
          .setBounds((int) (allTextFields.get(selectedPoint).getDe().getPoint().x * scaleFactor), (int) (posY * scaleFactor),
              (int) (allTextFields.get(selectedPoint).getDe().getWidth() * scaleFactor),
              (int) (allTextFields.get(selectedPoint).getDe().getHeight() * scaleFactor));
    } else if (selectedImage >= 0) {
      isEdited = true;
      // Images follow the same rule using the height of the displayed local image.
      posY -= allImageElements.get(selectedImage).getLocalImage().getHeight();

      if (isBGEditor && posY > BGHEADMAXHEIGHT)
        posY = BGHEADMAXHEIGHT - allImageElements.get(selectedImage).getLocalImage().getHeight();

      if (posY < 0)
        posY = 0;

      allImageElements.get(selectedImage).setPointY(posY);
      allImageElements.get(selectedImage).setLocalPointY((int) (posY * scaleFactor));
    }
    repaint();
  }

  /**
   * Setzt die Breite des ausgewählten Textfeldes.
   * 
   * @param width
   *          Breite (in Punkte) des ausgewählten Textfeldes
   */
  public void setWidth(int width) {
    if (selectedPoint >= 0) {
      isEdited = true;
      // Keeps the right edge on the page: x 400 with width 300 is cut to 195, and a negative
      // result becomes 0.
      if (allTextFields.get(selectedPoint).getDe().getPoint().x + width > EPSWIDTH) {
        width = EPSWIDTH - allTextFields.get(selectedPoint).getDe().getPoint().x;
        if (width < 0)
          width = 0;
      }

      allTextFields.get(selectedPoint).getDe().setWidth(width);

      allTextFields.get(selectedPoint).getTextPane()
          .setBounds((int) (allTextFields.get(selectedPoint).getDe().getPoint().x * scaleFactor),
              (int) (allTextFields.get(selectedPoint).getDe().getPoint().y * scaleFactor), (int) (width * scaleFactor),
              (int) (allTextFields.get(selectedPoint).getDe().getHeight() * scaleFactor));
    }
    repaint();
  }

  /**
   * Setzt die Höhe des ausgewählten Textfeldes.
   * 
   * @param height
   *          Höhe (in Punkte) des ausgewählten Textfeldes
   */
  public void setHeight(int height) {
    if (selectedPoint >= 0) {
      isEdited = true;
      // Same rule vertically: y plus height may not exceed 842.
      if (allTextFields.get(selectedPoint).getDe().getPoint().y + height > EPSHEIGHT) {
        height = EPSHEIGHT - allTextFields.get(selectedPoint).getDe().getPoint().y;
        if (height < 0)
          height = 0;
      }

      allTextFields.get(selectedPoint).getDe().setHeight(height);

      allTextFields.get(selectedPoint).getTextPane()
          .setBounds((int) (allTextFields.get(selectedPoint).getDe().getPoint().x * scaleFactor),
              (int) (allTextFields.get(selectedPoint).getDe().getPoint().y * scaleFactor),
              (int) (allTextFields.get(selectedPoint).getDe().getWidth() * scaleFactor), (int) (height * scaleFactor));
    }
    repaint();
  }

  /**
   * Erlaubt das Editieren des Textes.
   * 
   * @param selected
   *          true wenn das ausgewählte Textfeld bearbeitbar sein soll, ansonsten false
   */
  public void setEditable(boolean selected) {
    if (selectedPoint >= 0)
      allTextFields.get(selectedPoint).getTextPane().setEditable(selected);
  }

  /**
   * Markiert alle Komponenten oder nur die ausgewählte Komponente.
   * 
   * @param selected
   *          boolean
   */
  public void setShowAll(boolean selected) {
    if (allImageElements.isEmpty() && allTextFields.isEmpty())
      return;
    // sel is the table row of the current selection: the text index, or the image index offset by
    // the text count. With nothing selected it becomes allTextFields.size() - 1, or 0 when that is
    // negative.
    int sel = selectedPoint;
    if (selectedPoint < 0) {
      sel = selectedImage + allTextFields.size();
    }
    if (sel < 0)
      sel = 0;
    // The listener is muted so that these changes keep selectedPoint and selectedImage as they
    // are.
    systemInput = true;
    if (selected) {
      // selectAll marks every row, so paintChildren frames all visible elements; otherwise only
      // row sel stays selected.
      componentsList.selectAll();
      componentsList.addRowSelectionInterval(sel, sel);
    } else {
      componentsList.setRowSelectionInterval(sel, sel);
      componentsList.addRowSelectionInterval(sel, sel);
    }
    systemInput = false;
    // With no selection only the frames are repainted and no move box is placed.
    if (selectedPoint < 0 && selectedImage < 0) {
      repaint();
      return;
    }

    if (selectedPoint < 0) {
      updateMoveBox(allImageElements.get(selectedImage).getLocalPoint(), allImageElements.get(selectedImage).getLocalImage()
          .getWidth(), allImageElements.get(selectedImage).getLocalImage().getHeight());
    } else {
      selectedPane = allTextFields.get(selectedPoint).getTextPane();
      updateMoveBox(selectedPane.getLocation(), selectedPane.getWidth(), selectedPane.getHeight());

      // Letterhead fields get no visible move box, in line with the drag handler refusing to move
      // them.
      if (allTextFields.get(selectedPoint).getDe().getType().equals("Briefkopf"))
        moveBox.setVisible(false);
    }
    repaint();
  }

  /**
   * Speichert das komplette Template auf dem Server.
   * 
   * @param templateNumber
   *          int, Nummer des Templates
   * @param templateType
   *          String, Typ des Templates
   * @param name
   *          String, Name des Templates
   * @param isFollowPage
   *          boolean, werden die Folgeseiten gespeichert
   */
  public void saveAll(int templateNumber, String templateType, String name, boolean isFollowPage) {
    isEdited = false;

    // The follow-page flag decides whether the main or the follow template is written.
    isMainPage = !isFollowPage;

    // The stored template is deleted first and then rewritten completely from the current lists.
    InvoiceMumpsHelper.killTemplate(evaClient, templateNumber, templateType);
    int textElementIndex = 0;
    for (TextPaneElement tp : allTextFields) {
      if (tp.getDe() == null)
        continue;
      tp.getDe().setEdited(false);

      // Letterhead and invoice block are saved as fixed blocks; every other text field gets a
      // running number from 1 that skips them, so types Briefkopf, a, b number a as 1 and b as 2.
      if (tp.getDe().getType().equals("Briefkopf") || tp.getDe().getType().equals("invoice"))
        InvoiceMumpsHelper.saveAsFixedBlock(evaClient, tp.getDe(), templateNumber, isMainPage);
      else {
        ++textElementIndex;
        InvoiceMumpsHelper.saveDocumentElement(evaClient, tp.getDe(), tp.getDe().getType(), "DEFAULT", templateNumber,
            textElementIndex, name, isMainPage);
      }
    }

    // Images are numbered by list position plus one, so a null entry leaves a gap in the numbers.
    for (int i = 0; i < allImageElements.size(); i++)
      if (allImageElements.get(i) != null)
        InvoiceMumpsHelper.saveImageElement(evaClient, allImageElements.get(i), templateNumber, i + 1, name, isMainPage);
  }

  /**
   * Speichert die ausgewählten Textelemente auf dem Server.
   * 
   * @param type
   *          String, Sektion, wo das/die Element/e gespeichert werden soll/en
   * @param templateNumber
   *          int, Nummer des Templates
   * @param textElementNumber
   *          int, Nummer des ersten Textelements
   * @param name
   *          String, Name des Templates
   */
  public void saveSelected(String type, int templateNumber, int textElementNumber, String name) {
    isEdited = false;
    // Only selected text rows are saved, always to the main page. textElementNumber advances for
    // every selected row, so image rows leave gaps: rows text, image, text starting at 5 are saved
    // as 5 and 7.
    for (int i : componentsList.getSelectedRows()) {
      if (((MyTableModel) componentsList.getModel()).getIndexAt(i) >= 0)
        InvoiceMumpsHelper.saveDocumentElement(evaClient, allTextFields.get(
            ((MyTableModel) componentsList.getModel()).getIndexAt(i)).getDe(),
            type, "DEFAULT", templateNumber, textElementNumber, name, true
        );
      textElementNumber++;
    }
  }

  /**
   * Setzt die Schrift (Style) des ausgewählten Textfeldes, falls eine Komponente ausgewählt wurde.
   * 
   * @param style
   *          Style, der gesetzt wird
   */
  public void saveFont(Style style) {
    if (selectedPoint >= 0) {
      // The style is applied to the element and, without replacing existing attributes, to every
      // paragraph of its document.
      allTextFields.get(selectedPoint).setStyle(style, scaleFactor);
      allTextFields.get(selectedPoint).getDoc().setParagraphAttributes(0, allTextFields.get(selectedPoint).getDoc().getLength(),
          style, false);
    }
    revalidate();
    repaint();
  }

  /**
   * Passt die Komponenten der Größe des Editors an.
   * 
   */
  private void resizePanel() {
    panelHeight = super.getHeight();
    panelWidth = super.getWidth();
    // Integer division: a height smaller than the width gives 0 and a pane 0.7 times the height
    // wide (800x1000 gives 560x800). A height of at least twice the width gives width by 1.4
    // width. Anything in between keeps the previous preferred size.
    if (panelHeight / panelWidth < 1)
      drawingPane.setPreferredSize(new Dimension((int) Math.round(panelHeight * 0.7), panelHeight));
    else if (panelHeight / panelWidth > 1)
      drawingPane.setPreferredSize(new Dimension(panelWidth, (int) Math.round(panelWidth * 1.4)));

    // scaleFactor comes from the pane's current height, not from the preferred size just set;
    // height 421 gives 0.5. All pixel sizes and positions below derive from it.
    scaleFactor = drawingPane.getHeight() / 842.0;
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));

    for (TextPaneElement tp : allTextFields)
      if (tp.getDe() != null)
        tp.updateTextPane(scaleFactor, false);
    for (TextPaneElement tp : allStaticTextFields)
      if (tp.getDe() != null)
        tp.updateTextPane(scaleFactor, false);

    // Images are resized from the original by their own scaling times scaleFactor and placed from
    // their page point; images without a local image are skipped.
    for (int i = 0; i < allImageElements.size(); i++)
      if (allImageElements.get(i) != null) {
        if (allImageElements.get(i).getLocalImage() != null) {
          allImageElements.get(i).setLocalImage(
              resizeImage(
                  allImageElements.get(i).getOriginalImage(), allImageElements.get(i).getScaling() * scaleFactor
              )
          );
          allImageElements.get(i).setLocalPoint(new Point((int) (allImageElements.get(i).getPoint().x * scaleFactor),
              (int) (allImageElements.get(i).getPoint().y * scaleFactor)));
        }
      }

    revalidate();
    repaint();
  }

  /**
   * Löscht das ausgewählte Objekt auf der Vorlage.
   * 
   */
  public void deleteObject() {
    isEdited = true;
    List<Object> toBeRemoved = new ArrayList<Object>();
    List<Object> toBeRemovedTextField = new ArrayList<Object>();
    List<Object> toBeRemovedImage = new ArrayList<Object>();
    // Each selected row collects its text field or image; text panes are also taken off the page,
    // and the matching selection index is cleared.
    for (int i : componentsList.getSelectedRows()) {
      if (tableList.get(i).getX().getX() >= 0) {
        for (Component c : drawingPane.getComponents())
          if (c.equals(allTextFields.get(tableList.get(i).getX().getX()).getTextPane()))
            drawingPane.remove(c);
        toBeRemovedTextField.add(allTextFields.get(tableList.get(i).getX().getX()));
        selectedPoint = -1;
        selectedPane = null;
      } else {
        // Image rows decode with |index| - 1: -1 is image 0 and -2 is image 1.
        toBeRemovedImage.add(allImageElements.get(Math.abs(tableList.get(i).getX().getX()) - 1));
        selectedImage = -1;
      }

      toBeRemoved.add(tableList.get(i));
    }
    // Removal happens after the loop so that the row indices stay valid while iterating.
    tableList.removeAll(toBeRemoved);
    allTextFields.removeAll(toBeRemovedTextField);
    allImageElements.removeAll(toBeRemovedImage);
    // Remaining rows are renumbered to match the shorter lists while keeping labels and flags;
    // with 2 text fields left, rows 2 and 3 get -1 and -2, that is images 0 and 1.
    for (int r = 0; r < tableList.size(); r++)
      tableList.set(r, new Tuple<Tuple<Integer, String>, Boolean>(new Tuple<Integer, String>(
          r < allTextFields.size() ? r : allTextFields.size() - 1 - r, tableList.get(r).getX().getY()), tableList.get(r).getY()));
    remove(cmpListScrollPane);
    // updateCompnentsTable reuses tableList instead of rebuilding it, so the remaining flags and
    // labels survive.
    componentsList = updateCompnentsTable();
    cmpListScrollPane = new JScrollPane(componentsList);
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

    moveBox.setVisible(false);
    revalidate();
    repaint();
  }

  /**
   * Macht das Objekt an scharfe Kanten am Nachbarobjekt an.
   * 
   * @param range
   *          Reichweite, wo gesnappt wird
   */
  private void snapComponent(int range) {
    // Only text fields snap; images are never snapped.
    if (selectedPoint < 0)
      return;
    // For each other pane an x distance below the range is aligned first, and y is checked only
    // when x is not close; later panes can override earlier snaps.
    for (TextPaneElement tp : allTextFields) {
      if (tp.getTextPane().equals(allTextFields.get(selectedPoint).getTextPane()))
        continue;
      if (Math.abs(tp.getTextPane().getBounds().getX() - allTextFields.get(selectedPoint).getTextPane().getX()) < range)
        allTextFields.get(selectedPoint).getTextPane()
            .setLocation(tp.getTextPane().getX(), allTextFields.get(selectedPoint).getTextPane().getY());
      else if (Math.abs(tp.getTextPane().getBounds().getY() - allTextFields.get(selectedPoint).getTextPane().getY()) < range)
        allTextFields.get(selectedPoint).getTextPane()
            .setLocation(allTextFields.get(selectedPoint).getTextPane().getX(), tp.getTextPane().getY());
    }
    // The pane's final pixel position is written back to the element in page units.
    Point snapped = allTextFields.get(selectedPoint).getTextPane().getLocation();
    allTextFields.get(selectedPoint).getDe()
        .setPoint(new Point((int) (snapped.x / scaleFactor), (int) (snapped.y / scaleFactor)));

  }

  /**
   * Verkleinert oder vergrößert das ausgewählte Bild.
   * 
   * @param value
   *          Skalierungswert in Promille
   */
  public void changeImageScale(double value) {
    // isEdited is set even when no image is selected.
    isEdited = true;
    // value is per mille: 500 gives 0.5.
    double imageScaling = value / 1000;
    if (selectedImage < 0)
      return;
    // The empty else belongs to the inner if, so the outer else covers portrait and square
    // originals. Landscape originals (integer height/width is 0) wider than 595 and portrait ones
    // taller than 842 are first fitted to the page, then scaled by value: 1190x800 with 500 gives
    // 595/1190*0.5 = 0.25. All other images use value alone.
    if (allImageElements.get(selectedImage).getOriginalImage().getHeight() / allImageElements.get(selectedImage)
        .getOriginalImage()
        .getWidth() < 1)
      if (allImageElements.get(selectedImage).getOriginalImage().getWidth() > EPSWIDTH)
        imageScaling = (double) EPSWIDTH / (double) allImageElements.get(selectedImage).getOriginalImage().getWidth()
            * (value / 1000);
      else;
    else if (allImageElements.get(selectedImage).getOriginalImage().getHeight() > EPSHEIGHT)
      imageScaling = (double) EPSHEIGHT / (double) allImageElements.get(selectedImage).getOriginalImage().getHeight()
          * (value / 1000);

    imageScaling = Math.max(0.001, imageScaling);
    allImageElements.get(selectedImage).setLocalImage(
        resizeImage(allImageElements.get(selectedImage).getOriginalImage(), imageScaling));
    allImageElements.get(selectedImage).setScaling(imageScaling);
    // resizePanel then rebuilds the displayed image at scaling times scaleFactor, replacing the
    // image set just above.
    resizePanel();

  }

  /**
   * Liste mit den Komponenten.
   * 
   * @return Table
   */
  private JTable updateCompnentsTable() {
    // Wraps the current tableList without changing it; the model keeps and edits that same list.
    MyTableModel model = new MyTableModel(tableList);
    final JTable table = new JTable(model);
    table.getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        int column = e.getColumn();
        if (column == 1) {
          MyTableModel model = (MyTableModel) e.getSource();
          Boolean checked = (Boolean) model.getValueAt(row, column);
          if (model.getIndexAt(row) >= 0)
            allTextFields.get(model.getIndexAt(row)).getTextPane().setEnabled(checked);
        }
      }
    });

    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        // Acts only on final selection events while systemInput is not set; it derives the
        // selection from the table and then shows the element in the control panel.
        if (!event.getValueIsAdjusting()) {
          MyTableModel model = (MyTableModel) table.getModel();
          if (systemInput)
            return;
          updateComponentListSelection(model, table);
          if (selectedPoint >= 0) {
            bgPanel.updateControllPanel(allTextFields.get(selectedPoint),
                allTextFields.get(selectedPoint).getIndexSelectedTextElement(), null);
          } else if (selectedImage >= 0)
            bgPanel.updateControllPanel(null, 0, allImageElements.get(selectedImage));
        }
      }
    });
    return table;
  }

  /**
   * Erzeugt die Komponentenliste.
   */
  private JTable createComponentsTable() {
    // Rebuilds tableList from scratch, so every row starts visible.
    tableList = new ArrayList<Tuple<Tuple<Integer, String>, Boolean>>();
    String name, finish;
    Tuple<Tuple<Integer, String>, Boolean> item;

    for (int i = 0; i < allTextFields.size(); i++) {
      name = InvoiceUtils.getTypeInGerman(allTextFields.get(i).getDe().getType(), "Textblock");
      // Only rows whose name equals "Textblock" get a 1-based number; the third field reads
      // "Textblock: 3".
      finish = (name.equals("Textblock") ? ": " + String.valueOf(i + 1) : "");
      item = new Tuple<Tuple<Integer, String>, Boolean>(new Tuple<Integer, String>(i, name + finish), true);
      tableList.add(item);
    }
    for (int i = 0; i < allImageElements.size(); i++) {
      name = InvoiceUtils.getTypeInGerman(allImageElements.get(i).getType(), "Bild");
      // Image i gets index -1 - i (image 0 gives -1, image 1 gives -2) and a 1-based label number.
      item = new Tuple<Tuple<Integer, String>, Boolean>(new Tuple<Integer, String>(-1 - i, name + ": " + (i + 1)), true);
      tableList.add(item);
    }
    return updateCompnentsTable();
  }

  /**
   * Setzt die ausgewählte Komponente.
   * 
   * @param model
   *          MyTableModel, Tabelle
   * @param table
   *          JTable
   */
  private void updateComponentListSelection(MyTableModel model, final JTable table) {
    // Only the first selected row counts. No selection clears everything and removes the move box.
    if (table.getSelectedRow() < 0) {
      selectedPoint = -1;
      selectedPane = null;
      selectedImage = -1;
      drawingPane.remove(moveBox);
      repaint();
      return;
    }
    if (model.getIndexAt(table.getSelectedRow()) >= 0) {
      // A hidden text row clears the text selection but leaves selectedImage unchanged.
      if (!(Boolean) model.getValueAt(table.getSelectedRow(), 1)) {
        selectedPoint = -1;
        selectedPane = null;
        drawingPane.remove(moveBox);
        repaint();
        return;
      }
      selectedPoint = model.getIndexAt(table.getSelectedRow());
      selectedPane = allTextFields.get(selectedPoint).getTextPane();
      selectedImage = -1;
      updateMoveBox(allTextFields.get(selectedPoint).getTextPane().getLocation(), allTextFields.get(selectedPoint)
          .getTextPane()
          .getWidth(), allTextFields.get(selectedPoint).getTextPane().getHeight()
      );

      if (allTextFields.get(selectedPoint).getDe().getType().equals("Briefkopf"))
        moveBox.setVisible(false);
    } else {
      // A hidden image row clears both selections.
      if (!(Boolean) model.getValueAt(table.getSelectedRow(), 1)) {
        selectedPoint = -1;
        selectedPane = null;
        selectedImage = -1;
        drawingPane.remove(moveBox);
        repaint();
        return;
      }
      // The image index is |index| - 1.
      selectedImage = Math.abs(model.getIndexAt(table.getSelectedRow())) - 1;
      selectedPoint = -1;
      selectedPane = null;
      updateMoveBox(allImageElements.get(selectedImage).getLocalPoint(), allImageElements.get(selectedImage)
          .getLocalImage()
          .getWidth(), allImageElements.get(selectedImage).getLocalImage().getHeight()
      );
    }
  }

  /**
   * Fügt eine neue Text-Box hinzu.
   * 
   * @param element DocumentElement
   * @param type String
   * @param editable boolean
   * @param moveable boolean
   */
  public void createNewTextBox(DocumentElement element, String type, boolean editable, boolean moveable) {
    if (element == null) {
      // Without an element a default block is created: text "neuer Textblock", size 12 Arial, at
      // (10,10), 100 by 100, with the given type.
      TextElement te = new TextElement("neuer Textblock", 12, "Arial", false, false, false, false);
      allTextFields.add(new TextPaneElement(new DocumentElement(new Point(10, 10), 100, 100, type, te), scaleFactor));
    } else
      allTextFields.add(new TextPaneElement(element, scaleFactor));

    isEdited = true;
    allTextFields.get(allTextFields.size() - 1).getTextPane().setEditable(editable);
    // The pane is placed behind the move box and gets the adapter created by the last
    // setupSelectedTemplate or addBGHead call, so clicks select it.
    drawingPane.add(allTextFields.get(allTextFields.size() - 1).getTextPane(), 1);
    allTextFields.get(allTextFields.size() - 1).getTextPane().addMouseListener(textFieldMouseAdapter);
    drawingPane.revalidate();
    // A missing or empty tableList is rebuilt. Otherwise the new row is inserted at
    // allTextFields.size() - 1, after the other text rows and before the images; with 3 text
    // fields and 2 images the new field gets index 3 at row 3.
    if (tableList == null || tableList.isEmpty()) {
      remove(cmpListScrollPane);
      componentsList = createComponentsTable();
      cmpListScrollPane = new JScrollPane(componentsList);
      cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
      add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));
    } else {
      Tuple<Tuple<Integer, String>, Boolean> item = new Tuple<Tuple<Integer, String>, Boolean>(new Tuple<Integer, String>(
          allTextFields.size() - 1, "Textblock: " + allTextFields.size()), true);
      tableList.add(allTextFields.size() - 1, item);
      componentsList.revalidate();
    }

    repaint();

  }

  /**
   * Lässt einen Header sichtbar werden oder macht ihn unsichtbar.
   * 
   * @param show boolean
   * @param type String, DocumentElement Typ
   * @param page String, Hintergrundtemplate, entweder main oder follow
   */
  public void showHeader(boolean show, String type, String page, int index) {
    // Every text field and image of this type is removed before reloading, so showing the header
    // twice does not duplicate it.
    for (TextPaneElement tp : allTextFields)
      if (tp.getDe().getType().equals(type))
        drawingPane.remove(tp.getTextPane());
    allTextFields.removeIf((e) -> e.getDe().getType().equals(type));
    allImageElements.removeIf((t) -> t.getType().equals(type));

    if (show) {
      ArrayList<DocumentElement> header = InvoiceMumpsHelper.getTextFromServer(evaClient, index, page, type);
      ArrayList<ImageElement> headerImages = InvoiceMumpsHelper.getImagesFromServer(evaClient, index, page, type);
      for (DocumentElement head : header) {
        // Loaded elements are forced to the requested type so that the next call can find and
        // remove them.
        head.setType(type);
        createNewTextBox(head, type, true, true);
      }
      // Header images get table rows only through the rebuild below.
      for (ImageElement head : headerImages)
        allImageElements.add(head);
    }
    // The rebuilt table resets every visibility flag to true.
    remove(cmpListScrollPane);
    componentsList = createComponentsTable();
    cmpListScrollPane = new JScrollPane(componentsList);
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

    selectedPoint = -1;
    selectedPane = null;
    selectedImage = -1;
    drawingPane.revalidate();
    repaint();
  }

  /**
   * Lässt den Briefkopf sichtbar werden oder macht ihn unsichtbar.
   * 
   * @param show boolean
   */
  public void showBriefkopf(boolean show) {
    // Existing letterhead fields leave the page and the list before a new one is optionally added.
    for (TextPaneElement tp : allTextFields)
      if (tp.getDe().getType().equals("Briefkopf"))
        drawingPane.remove(tp.getTextPane());
    allTextFields.removeIf((e) -> e.getDe().getType().equals("Briefkopf"));

    // heading is only loaded for template indices >= -1. When it is null, a default text box of
    // type "Briefkopf" is created instead.
    if (show)
      createNewTextBox(heading, "Briefkopf", true, false);
    remove(cmpListScrollPane);
    componentsList = createComponentsTable();
    cmpListScrollPane = new JScrollPane(componentsList);
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

    // Only the text selection is cleared; selectedImage stays.
    selectedPoint = -1;
    selectedPane = null;
    drawingPane.revalidate();
    repaint();
  }

  /**
   * Lässt den Rechnungsblock sichtbar werden oder macht ihn unsichtbar.
   * 
   * @param show boolean
   */
  public void showRechnungsblock(boolean show) {
    // Existing invoice-block fields leave the page and the list before a new one is optionally
    // added.
    for (TextPaneElement tp : allTextFields)
      if (tp.getDe().getType().equals("invoice"))
        drawingPane.remove(tp.getTextPane());
    allTextFields.removeIf((e) -> (e.getDe().getType().equals("invoice")));

    // invoiceBlock follows the same rule as heading: a default text box of type "invoice" when null.
    if (show)
      createNewTextBox(invoiceBlock, "invoice", true, false);
    remove(cmpListScrollPane);
    componentsList = createComponentsTable();
    cmpListScrollPane = new JScrollPane(componentsList);
    cmpListScrollPane.setPreferredSize(new Dimension(200, panelHeight - 2 * 2));
    add(cmpListScrollPane, Misc.createGBC(1, 0, GridBagConstraints.BOTH));

    selectedPoint = -1;
    selectedPane = null;
    drawingPane.revalidate();
    repaint();
  }

  /**
   * Entfernt den WindowStateListener.
   * 
   */
  public void close() {
    evaClient.getMainFrame().removeWindowStateListener(wsl);
  }

  public void saveBGFormular(int rType, boolean isMainPage) {
    // Sends every editable text field as the background form of the main or follow page for rType;
    // images are not passed.
    InvoiceMumpsHelper.saveBGFormular(evaClient, (isMainPage ? "main" : "follow"), rType, allTextFields);
  }

  /**
   * Fügt den Hintergrundkopf hinzu.
   * 
   * @param rType String
   * @param selectedTemplate int
   */
  private void addBGHead(String rType, int selectedTemplate) {
    // The head elements of the chosen background template replace the images and are appended to
    // allTextFields, which the background modes leave empty.
    ArrayList<DocumentElement> allDocumentElements = InvoiceMumpsHelper.getTextFromServer(evaClient, selectedTemplate,
        (isMainPage ? "main" : "follow"), rType);
    allImageElements = InvoiceMumpsHelper.getImagesFromServer(evaClient, selectedTemplate, (isMainPage ? "main" : "follow"),
        rType);
    for (DocumentElement de : allDocumentElements)
      if (de != null && !de.getType().equals("head"))
        allTextFields.add(new TextPaneElement(de, scaleFactor));

    // Table and adapter are recreated so the new fields get rows and click handling;
    // updateBGTemplate then puts a fresh table into a new scroll pane.
    componentsList = createComponentsTable();

    textFieldMouseAdapter = createTextFieldMouseAdapter();

    for (int i = 0; i < allTextFields.size(); i++) {
      allTextFields.get(i).getTextPane().addMouseListener(textFieldMouseAdapter);
      allTextFields.get(i).getTextPane().revalidate();
      drawingPane.add(allTextFields.get(i).getTextPane(), 1);
    }
    drawingPane.revalidate();
    componentsList.revalidate();
  }

  /**
   * Erzeugt einen MouseAdapter für die Textfelder.
   * 
   * @return MouseAdapter
   */
  private MouseAdapter createTextFieldMouseAdapter() {
    return new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        // Finds the pressed pane by identity in allTextFields; with Ctrl its row is added to the
        // table selection, otherwise it becomes the only selected row, which also runs the
        // selection listener.
        for (int i = 0; i < allTextFields.size(); i++)
          if (event.getSource().equals(allTextFields.get(i).getTextPane())) {
            selectedPoint = i;
            if (event.isControlDown())
              componentsList.addRowSelectionInterval(i, i);
            else
              componentsList.setRowSelectionInterval(i, i);
            selectedPane = (JTextPane) event.getSource();
            // mainStyle takes the alignment of the pressed element.
            StyleConstants.setAlignment(mainStyle, allTextFields.get(selectedPoint).getDe().getAlign());
            selectedImage = -1;
            break;
          }
        updateMoveBox(selectedPane.getLocation(), selectedPane.getWidth(), selectedPane.getHeight());

        if (allTextFields.get(selectedPoint).getDe().getType().equals("Briefkopf"))
          moveBox.setVisible(false);
      }

      @Override
      public void mouseReleased(MouseEvent event) {
        // On release the control panel shows the selected text field and its selected text
        // element.
        bgPanel.updateControllPanel(allTextFields.get(selectedPoint),
            allTextFields.get(selectedPoint).getIndexSelectedTextElement(), null);
      }
    };
  }

  /**
   * Prüft, ob etwas geändert wurde.
   * 
   * @return boolean
   */
  public boolean isEdited() {
    // True if the panel flag is set or any element reports an edit; saveAll clears both.
    for (TextPaneElement tp : allTextFields)
      if (tp.getDe().isEdited())
        return true;
    return isEdited;
  }

  public void setIsEdited(boolean b) {
    isEdited = b;
  }

  /**
   * Runs resizePanel on each resize of the component it is attached to: the panel and the page
   * pane.
   */
  private class FrameSizeListener extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent e) {
      resizePanel();
    }
  }

  /**
   * TableModel für die Komponentenliste.
   * 
   *
   */
  public class MyTableModel extends DefaultTableModel {
    /**
     * Backed by the list passed in rather than DefaultTableModel's own data, so flag edits go
     * straight into EditorPanel's tableList.
     */
    private final List<Tuple<Tuple<Integer, String>, Boolean>> tableList;
    private final String[] columnNames = { "Objekt", "einblenden" };
    private final Class[] columnClass = { String.class, Boolean.class };

    public MyTableModel(List<Tuple<Tuple<Integer, String>, Boolean>> tableList) {
      this.tableList = tableList;
    }

    @Override
    public String getColumnName(int column) {
      return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return columnClass[columnIndex];
    }

    @Override
    public int getColumnCount() {
      return columnNames.length;
    }

    @Override
    public int getRowCount() {
      if (tableList == null)
        return 0;
      return tableList.size();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // Only the visibility checkbox can be edited.
      return column == 1;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      Tuple<Tuple<Integer, String>, Boolean> row = tableList.get(rowIndex);
      // Setting the flag adds a text pane to the page or removes it; image rows only repaint,
      // because paintComponent reads the flag. The selection is then recomputed, so hiding the
      // selected element deselects it.
      if (aValue instanceof Boolean && columnIndex == 1) {
        row.setY((Boolean) aValue);
        if ((Boolean) aValue) {
          if (row.getX().getX() < 0) {
            updateComponentListSelection(this, componentsList);
            repaint();
            return;
          }
          drawingPane.add(allTextFields.get(row.getX().getX()).getTextPane());
          updateComponentListSelection(this, componentsList);
        } else {
          if (row.getX().getX() < 0) {
            updateComponentListSelection(this, componentsList);
            repaint();
            return;
          }

          drawingPane.remove(allTextFields.get(row.getX().getX()).getTextPane());
          updateComponentListSelection(this, componentsList);
          repaint();
        }
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      Tuple<Tuple<Integer, String>, Boolean> row = tableList.get(rowIndex);
      if (0 == columnIndex) {
        return row.getX().getY();
      } else if (1 == columnIndex) {
        return row.getY();
      }
      return null;
    }

    /**
     * Raw encoded index: 0 or more for a text field, negative for image -1 - index.
     */
    public int getIndexAt(int rowIndex) {
      return tableList.get(rowIndex).getX().getX();
    }
  }
}
