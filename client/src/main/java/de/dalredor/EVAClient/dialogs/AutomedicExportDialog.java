/*
 * Shows a modal dialog in which the user names a document file and then either hands it to a
 * patient's chat folder or discards it. The constructor resolves the patient, either the one
 * passed in or one loaded from the client's current UCI and patient ID, builds the UI and blocks
 * until the dialog closes. generateDocumentPreview renders the first PDF page or a readable image
 * into the right-hand canvas and returns the size used for layout. exit closes the dialog and then
 * either calls the static exportFileToAutomedic or deletes the file in the background;
 * exportFileToAutomedic moves the file into a per-patient directory, shows a notice and writes a
 * case-file entry through a MUMPS call.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

import util.Misc;

/**
 * Ein Dialog, um mittels EVA ein Ausgabegerät, mit dem ein Dokument bereitgestellt werden
 * kann, das an MediTech automedic übergeben wird.
 */
public class AutomedicExportDialog extends JDialog {

  // Oberflächenkomponenten
  private final JPanel plLeft = new JPanel(new GridBagLayout());
  private final JPanel plPatient = new JPanel(new GridBagLayout());
  private final JLabel lbPatientName = new JLabel();
  private final JPanel plDocumentTitle = new JPanel(new GridBagLayout());
  /**
   * The title is limited to 100 characters by the document listener set up in initComponents, not
   * by this column count.
   */
  private final JTextField tfDocumentTitle = new JTextField(30);
  private final JPanel plInfo = new JPanel(new GridBagLayout());
  private final JLabel lbInfo = new JLabel();
  /**
   * The size given to this canvas before the preview is built is the bound that
   * generateDocumentPreview scales the image into.
   */
  private final JPanel plDocumentCanvas = new JPanel(new BorderLayout());

  private final JPanel plButtons = new JPanel(new GridBagLayout());
  private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
  private final JButton btExport = new JButton("Exportieren", Icons.getSmallImageIcon("status", "task-delegate"));

  /**
   * EVA-Client
   */
  private final EVAClientInterface evaClient;

  /**
   * Datei, die exportiert werden soll
   */
  private final Path path;

  /**
   * Patient
   */
  private EVAPatient evaPatient;

  /**
   * Erzeugt ein automedic-Exportdialogfenster.
   *
   * @param evaClient   EVA-Client
   * @param evaPatient  Patient
   * @param path        Datei, die an MediTech automedic geschickt werden soll
   * @param title       Vorschlag bzgl. des Titels des zu exportierenden Dokuments
   */
  public AutomedicExportDialog(final EVAClientInterface evaClient, final EVAPatient evaPatient, final Path path, final String title) {
    // The dialog is modal, so the setVisible(true) call below blocks and the constructor returns
    // only after the dialog has been closed.
    super(evaClient.getMainFrame(), "automedic – Dokumentenexport", true);

    // Bezüge versorgen
    this.evaClient = evaClient;
    this.evaPatient = evaPatient;
    this.path = path;

    // When a patient is passed in, the lookup is skipped; otherwise loadPatient fetches one. If
    // that yields no patient, the dialog is never built or shown and the file at path is left
    // untouched.
    if ((this.evaPatient != null) || loadPatient()) {
      // The title is set before initComponents so that the updateExportButton call at its end
      // already sees the suggested title.
      tfDocumentTitle.setText(title);
      initComponents();
      setLocationRelativeTo(evaClient.getMainFrame());
      setIconImage(Icons.getSmallImageIcon("devices", "phone").getImage());
      setVisible(true);
    }
  }

  /**
   * Erzeugt die Oberfläche.
   */
  private void initComponents() {
    // Layout setzen
    setLayout(new GridBagLayout());

    // Inhalte setzen
    lbPatientName.setText(evaPatient.getPatientID() + " – " + evaPatient.getFullName());
    lbPatientName.setToolTipText(lbPatientName.getText());
    lbInfo.setText("<html>Die Datei wird durch den Export MediTech Vitalyze zur Verfügung gestellt<br>" +
                   "und kann so beispielsweise per Chat an den Patienten gesendet werden.</html>");

    // The canvas gets its bounds before the preview is generated, because generateDocumentPreview
    // reads getWidth and getHeight as the limits; with a font factor of 1.5 these are 450 by 636
    // pixels.
    plDocumentCanvas.setSize(new Dimension((int)(300 * evaClient.getFontSizeFactor()), (int)(424 * evaClient.getFontSizeFactor())));
    // The canvas is then resized to the dimension that the preview method returns.
    Misc.setComponentSize(plDocumentCanvas, generateDocumentPreview());

    // Konstante Größen ermitteln
    final int SPACESMALL = (int) ( 8 * evaClient.getFontSizeFactor());
    final int SPACEBIG = (int) (22 * evaClient.getFontSizeFactor());

    // Bereich "Patient" erzeugen
    createTitledBorder(plPatient, "Patient");
    plPatient.setLayout(new GridBagLayout());
    plPatient.add(lbPatientName, Misc.createGBC(0, 0, -1, new Insets(SPACESMALL, SPACESMALL, SPACESMALL, SPACESMALL)));

    // Bereich "Dokumententitel" erzeugen
    createTitledBorder(plDocumentTitle, "Dokumententitel");
    plDocumentTitle.add(tfDocumentTitle, Misc.createGBC(0, 1, -1, new Insets(SPACESMALL, SPACESMALL, SPACESMALL, SPACESMALL)));
    plDocumentTitle.add(new JPanel(), Misc.createGBC(0, 2, 1, -1));

    // Bereich "Hinweis" erzeugen
    createTitledBorder(plInfo, "Hinweis");
    plInfo.add(lbInfo, Misc.createGBC(0, 0, -1, new Insets(SPACESMALL, SPACESMALL, SPACESMALL, SPACESMALL)));

    // Linke Spalte befüllen
    plLeft.add(plPatient, Misc.createGBC(0, 0, -1, new Insets(0, 0, SPACEBIG, 0)));
    // The gap below the title is twice the normal big spacing, which separates it from the hint
    // block.
    plLeft.add(plDocumentTitle, Misc.createGBC(0, 1, -1, new Insets(0, 0, SPACEBIG * 2, 0)));
    plLeft.add(plInfo, Misc.createGBC(0, 2, -1));
    plLeft.add(new JPanel(), Misc.createGBC(0, 3, -1, -1));

    // Hauptbereich befüllen
    GridBagConstraints gbc = Misc.createGBC(0, 0, -1, 1, new Insets(SPACESMALL, SPACESMALL, SPACEBIG, SPACEBIG));
    gbc.anchor = GridBagConstraints.PAGE_START;
    add(plLeft, gbc);
    add(plDocumentCanvas, Misc.createGBC(1, 0, -1, -1, new Insets(SPACESMALL, 0, SPACEBIG, SPACESMALL)));

    // Buttons befüllen
    plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
    plButtons.add(btCancel, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, SPACESMALL)));
    plButtons.add(btExport, Misc.createGBC(2, 0, 1));
    plButtons.add(new JPanel(), Misc.createGBC(3, 0, -1));
    add(plButtons, Misc.createGBC(0, 2, -2, new Insets(0, SPACESMALL, SPACESMALL, SPACESMALL)));

    // Dialog setzen
    pack();
    setResizable(false);

    // Größen der Komponenten anpassen
    Misc.getAllJComponentsRecursively(this).forEach(component -> Misc.setComponentSize(component, component.getSize()));

    // Horizontale Pfeiltasten für zwischen Buttons wechseln aktivieren
    Misc.addArrowKeyListener(new JComponent[] { btCancel, btExport });

    // Escape für "Abbrechen" aktivieren
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWindow");
    rootPane.getActionMap().put("closeWindow", new AbstractAction() {

      @Override
      public void actionPerformed(final ActionEvent e) {
        exit(false);
      }

    });

    // Default-Button anpassen
    Misc.setMoveDefaultButton(this, btExport, new JComponent[] { btCancel });

    // Listeners setzen
    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(final WindowEvent e) {
        exit(false);
      }

    });
    btCancel.addActionListener(e -> exit(false));
    // Export can only be triggered while the button is enabled, which updateExportButton allows
    // only for a non-blank title.
    btExport.addActionListener(e -> exit(true));

    // The change is deferred with invokeLater because Swing does not allow a document to be
    // modified while its own listener is being notified. Pasting 120 characters leaves the first
    // 100 and moves a caret at 120 to 100. The setText call fires the listener again, but then
    // only the button state is updated.
    tfDocumentTitle.getDocument().addDocumentListener((DocumentAdapter) e -> SwingUtilities.invokeLater(() -> {
      // Zu langen Text abschneiden
      final String text = tfDocumentTitle.getText();

      if (text.length() > 100) {
        final int caret = tfDocumentTitle.getCaretPosition();

        tfDocumentTitle.setText(text.substring(0, 100));
        tfDocumentTitle.setCaretPosition(Math.min(caret, 100));
      }

      // Export-Button-Zustand anpassen
      updateExportButton();
    }));

    // Export-Button anpassen
    updateExportButton();

    // Tooltips, Mnemonics und Fokus setzen
    tfDocumentTitle.setToolTipText("Titel des zu exportierenden Dokuments (max. 100 Zeichen)");
    btCancel.setToolTipText("Dokumentenexport in automedic abbrechen");
    btCancel.setMnemonic('C');
    btExport.setMnemonic('E');
    tfDocumentTitle.requestFocusInWindow();
  }

  /**
   * Passt den "Exportieren"-Button an.
   */
  private void updateExportButton() {
    // isBlank treats a title of only whitespace as missing; exit trims the title before exporting
    // it.
    if (tfDocumentTitle.getText().isBlank()) {
      btExport.setEnabled(false);
      btExport.setToolTipText("Kein Dokumententitel vergeben");
    } else {
      btExport.setEnabled(true);
      btExport.setToolTipText("Dokument in automedic exportieren");
    }
  }

  /**
   * Erzeugt eine Vorschau des Dokuments und gibt die einzusetzende Größe der Fläche zurück.
   *
   * @return Größe der Fläche
   */
  private Dimension generateDocumentPreview() {
    // image stays null for files that are not previewable and on errors, which selects the
    // icon-and-text branch further down.
    Image image = null;
    ImageIcon icon = null;
    String text = "";
    // A file without an extension yields an empty string, which matches neither the PDF check nor
    // any ImageIO suffix.
    final String fileExtension = FilenameUtils.getExtension(path.toString()).toLowerCase(Locale.ROOT);

    try {
      // The extension is compared in lower case, so "pdf" in any case takes the PDF branch.
      if (fileExtension.equals("pdf")) {
        try (final PDDocument pdDocument = Loader.loadPDF(path.toFile())) {
          final PDFRenderer pdfRenderer = new PDFRenderer(pdDocument);

          // Only page index 0 is rendered, at scale 2 relative to 72 DPI, so an A4 page of 595×842
          // points becomes about 1190×1684 pixels.
          image = pdfRenderer.renderImage(0, 2f, ImageType.RGB, RenderDestination.VIEW);
        }
      } else if (ArrayUtils.contains(ImageIO.getReaderFileSuffixes(), fileExtension)) {
        // ImageIO.read returns null when no installed reader can decode the file; image then stays
        // null and the text branch runs with an empty text and no icon.
        image = ImageIO.read(path.toFile());
      } else {
        text = "Dokument ausgewählt";
        icon = Icons.getLargeImageIcon("actions", "dialog-ok-apply");
      }
    } catch (final IOException ex) {
      // A failure to read the file does not stop the dialog: it is logged, and a warning icon with
      // a message takes the place of the preview.
      evaClient.getLogger().log(Level.WARNING, "Dateivorschau konnte nicht erzeugt werden: " + path, ex);

      text = "Dokument kann nicht angezeigt werden";
      icon = Icons.getLargeImageIcon("status", "task-attention");
    }

    synchronized (plDocumentCanvas) {
      // Das zu setzende Panel vorbereiten
      final JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc;

      if (image != null) {
        // The image is scaled to fit first the width and then the height, keeping its aspect
        // ratio. For a 300×424 canvas and a 1190×1684 image, the width step gives 300×424.5, the
        // height step gives 299.6×424, and after subtracting 2 the image is scaled to 297×422.
        double width = image.getWidth(null);
        double height = image.getHeight(null);
        final double widthHeightRelation = width / height;

        if (width > plDocumentCanvas.getWidth()) {
          width = plDocumentCanvas.getWidth();
          height = width / widthHeightRelation;
        }

        if (height > plDocumentCanvas.getHeight()) {
          height = plDocumentCanvas.getHeight();
          width = widthHeightRelation * height;
        }

        // The 2 pixels are room for the one-pixel black line border on each side; the returned
        // dimension adds them back, so the example returns 299×424.
        width -= 2;
        height -= 2;
        image = image.getScaledInstance((int)width, (int)height, Image.SCALE_SMOOTH);

        final JLabel imageLabel = new JLabel(new ImageIcon(image));

        imageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        gbc = Misc.createGBC(0, 0, 1);
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(imageLabel, gbc);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 8));

        // The canvas contents are replaced in a later event-queue task, after the returned size
        // has already been applied to the canvas.
        SwingUtilities.invokeLater(() -> {
          plDocumentCanvas.removeAll();
          plDocumentCanvas.add(panel, BorderLayout.CENTER);
          plDocumentCanvas.revalidate();
          plDocumentCanvas.repaint();
        });

        return new Dimension((int)width + 2, (int)height + 2);
      } else {
        gbc = Misc.createGBC(0, 0, 1, new Insets(0, 0, (int)(8 * evaClient.getFontSizeFactor()), 0));
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(new JLabel(icon), gbc);
        gbc = Misc.createGBC(0, 1, 1);
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(new JLabel("<html><big>" + text + "</big></html>"), gbc);

        SwingUtilities.invokeLater(() -> {
          plDocumentCanvas.removeAll();
          plDocumentCanvas.add(panel, BorderLayout.CENTER);
          plDocumentCanvas.revalidate();
          plDocumentCanvas.repaint();
        });

        return new Dimension(1, 0);
      }
    }
  }

  /**
   * Schließt den Dialog.
   *
   * @param export True, wenn exportiert werden soll
   */
  private void exit(final boolean export) {
    // The dialog is disposed before the file work starts. The export then runs synchronously in
    // the calling listener's thread, while deletion is submitted to the client's executor.
    dispose();

    if (export) {
      // The patient ID comes from the patient that the constructor resolved, and surrounding
      // whitespace is removed from the title.
      exportFileToAutomedic(evaClient, path, evaPatient.getPatientID(), tfDocumentTitle.getText().trim());
    } else {
      evaPatient = null;
      evaClient.getSwExecutorService().submit(() -> {
        try {
          // deleteIfExists does nothing for a file that is already gone. If the deletion fails,
          // deleteOnExit still removes the file when the JVM exits normally.
          Files.deleteIfExists(path);
        } catch (final IOException ex) {
          evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht gelöscht werden: " + path, ex);
          path.toFile().deleteOnExit();
        }
      });
    }
  }

  /**
   * Erzeugt eine Titledborder mit dem angegebenen Text.
   *
   * @param panel   Panel, auf das die Bordüre gesetzt werden soll
   * @param title   Bordürentitel
   */
  private void createTitledBorder(final JPanel panel, final String title) {
    panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), title, TitledBorder.LEADING, TitledBorder.TOP));
  }

  /**
   * Lädt den Patienten und gibt zurück, ob der Export fortgesetzt werden kann.
   *
   * @return True, wenn der Ausgabevorgang fortgesetzt werden kann
   */
  private boolean loadPatient() {
    try {
      // The lookup uses the client's currently called patient, not an ID supplied by the caller.
      evaPatient = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID());

      // If the connector returns null, export stops without any message; only
      // PatientNotExistentException shows the hint dialog.
      return evaPatient != null;
    } catch (final PatientNotExistentException ex) {
      evaClient.getLogger().log(Level.SEVERE, "Patient/in konnte nicht geladen werden: " + evaClient.getUCI() + " / " + evaClient.getPatientID(), ex);

      SwingUtilities.invokeLater(
        () -> EvaOkDialog.getInstance(evaClient)
                           .showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "automedic – Dokumentenexport", "Kein Patient aufgerufen",
                                       "<html>Bitte rufen Sie in EVA einen Patienten auf, bevor Sie<br>" +
                                       "ein Dokument mit dem automedic-Drucker drucken.</html>"));

      return false;
    }
  }

  /**
   * Exportiert eine Datei an MediTech automedic.
   *
   * @param evaClient EVA-Client
   * @param path      Pfad zur Datei, die übergeben werden soll
   * @param patientID Patientennummer
   * @param title     Dokumententitel
   */
  public static void exportFileToAutomedic(final EVAClientInterface evaClient, final Path path, final long patientID, final String title) {
    // Prüfen, ob ein Patient aufgerufen ist.
    if (patientID <= 0) {
      SwingUtilities.invokeLater(
        () -> EvaOkDialog.getInstance(evaClient)
                           .showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "automedic – Dokumentenexport", "Kein Patient aufgerufen",
                                       "<html>Bitte rufen Sie in EVA einen Patienten auf, bevor Sie<br>" +
                                       "ein Dokument mit dem automedic-Drucker drucken.</html>"));

      return;
    }

    // Ziel bestimmen
    final Path targetFile =
      Paths.get(evaClient.getPathToEvaextEio(), "MediTech/UCI", evaClient.getUCI(), "App/Chat",
                Long.toString(patientID / 1000), Long.toString(patientID),
                "random-" + Math.round(Math.random() * 100000) +
                "_" + evaClient.getDokumentationsKuerzel().trim() +
                "_" + Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)) +
                "." +  FilenameUtils.getExtension(path.toString()));

    // Ziel bereitstellen
    String fullname;

    try {
      // The patient is loaded again only to get the name for the success message; if the lookup
      // fails, the file is not moved. A 60-character name is cut to 50 characters plus an
      // ellipsis.
      fullname = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), patientID).getFullName();

      if (fullname.length() > 50) {
        fullname = fullname.substring(0, 50) + "…";
      }

      // createDirectories also creates every missing parent, for example the per-thousand
      // directory and the patient directory on a first export.
      if (!Files.exists(targetFile.getParent())) {
        Files.createDirectories(targetFile.getParent());
      }

      // Without copy options, Files.move fails with an IOException if the target already exists;
      // that case is handled by the IOException branch below.
      Files.move(path, targetFile);
    } catch (final PatientNotExistentException ex) {
      // In both error branches the file stays at its original path, and no message or case-file
      // entry is produced.
      evaClient.getLogger().log(Level.SEVERE, "App-Druck: Patient existiert nicht: " + evaClient.getUCI() + " / " + patientID, ex);

      SwingUtilities.invokeLater(
        () -> EvaOkDialog.getInstance(evaClient)
                           .showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Fehler: automedic", "Datei konnte nicht bereitgestellt werden",
                                       "<html>Die mit dem Ausgabegerät <b>APP</b> erzeugte Datei konnte nicht bereitgestellt werden:<br><br>" +
                                       "<b>" + title + "</b><br><br>" +
                                       "Fehlermeldung: Patient existiert nicht: " + evaClient.getUCI() + "/" + patientID + "</html>"));

      return;
    } catch (final IOException ex) {
      evaClient.getLogger().log(Level.SEVERE, "Verzeichnis konnte nicht angelegt / Datei nicht verschoben werden: " + path + " -> " + targetFile, ex);

      SwingUtilities.invokeLater(
        () -> EvaOkDialog.getInstance(evaClient)
                           .showDialog(evaClient.getMainFrame(), null, JOptionPane.WARNING_MESSAGE, "Fehler: automedic", "Datei konnte nicht bereitgestellt werden",
                                       "<html>Die mit dem Ausgabegerät <b>APP</b> erzeugte Datei konnte nicht bereitgestellt werden:<br><br>" +
                                       "<b>" + title + "</b><br><br>" +
                                       "Fehlermeldung: " + ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage() + "</html>"));

      return;
    }

    // Meldung anzeigen
    final String msg = "<html><h2>automedic</h2>" +
      "<font size=\"+1\">" + "Das Dokument bzgl. <b>" + fullname + "</b><br>wurde in automedic exportiert.</font></html>";

    // The success notice is shown only after the file has been moved.
    evaClient.informBySlider(msg, Icons.getImageIcon("32", "devices", "phone"), 10, null);

    // Fallakteneintrag erzeugen.
    try {
      // The case-file entry is written after the move and receives the patient ID, today's date,
      // the untrimmed documentation abbreviation, the type CHAT, a text naming the title and true.
      // If this call fails, the failure is only logged and the export still counts as done.
      evaClient.getEVAConnector()
                 .executeCommand(evaClient.getUCI(),
                                 MumpsHelper.buildMumpsCall("D saveEntry^SCHLSAVE",
                                                            new Object[] { patientID, LocalDate.now(), evaClient.getDokumentationsKuerzel(), "CHAT",
                                                                           "Dokument an Patient gesendet: " + title, true }));
    } catch (final MumpsExecuteException | RemoteException ex) {
      evaClient.getLogger()
                 .log(Level.WARNING, "Fallakteneintrag für den automedic-Datei-Export konnte nicht erzeugt werden: " + evaClient.getUCI() + " / Pat. " + patientID + ": " + title,
                      ex);
    }
  }

}
