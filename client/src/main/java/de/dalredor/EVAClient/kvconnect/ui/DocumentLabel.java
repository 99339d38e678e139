/*
 * Label that stands for one attached document, shown by file name, and opens, edits, saves or
 * verifies it through mouse actions. A left double-click opens the file directly, while the
 * platform popup trigger builds a fresh context menu each time, with entries chosen from the file
 * extension and the operating system. Both paths first ask the main panel whether opening
 * documents is allowed, and both write the document's bytes to a temporary file before handing it
 * to a viewer, an editor or the desktop. Hovering switches the background between two stripe
 * colours.
 */
package de.dalredor.EVAClient.kvconnect.ui;

import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.ShowURLDialog;
import de.dalredor.EVAClient.kvconnect.KVConnect;
import de.dalredor.EVAClient.kvconnect.data.AbstractBean;
import de.dalredor.EVAClient.kvconnect.data.fields.Colors;
import de.dalredor.EVAClient.kvconnect.data.misc.PluginUtilities;
import de.dalredor.EVAClient.kvconnect.secure.SignUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/* DocumentLabel
 * extends JLabel
 */
public class DocumentLabel extends JLabel implements MouseListener
{
  /**
   * Shared by all labels: a 10-pixel orange bar on the left plus inner padding of 2 and 6 pixels.
   */
  private static final Border border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 10, 0, 0, Colors.metronicLightOrange), BorderFactory.createEmptyBorder(2, 6, 2, 6));
  private final AbstractBean.Document document;

  public DocumentLabel(AbstractBean.Document document)
  {
    this.document = document;
    initComponents();
    addMouseListener(this);
  }

  private void initComponents()
  {
    setBorder(border);
    setForeground(Color.DARK_GRAY);
    setOpaque(true);
    setBackground(Colors.nimbusSimpleStriping);
    // The file name is also the label text, which the save dialog below reuses as the suggested
    // file name.
    setText(document.getFileName());
  }

  // For right click on mouse
  private JPopupMenu createPopupMenu()
  {
    //Create a popup menu
    JPopupMenu pmenu = new JPopupMenu();
    // The first entry is a disabled heading, which is why the component at index 0 is switched
    // off.
    pmenu.add("Aktionen für dieses Dokument");
    pmenu.getComponent(0).setEnabled(false);
    pmenu.addSeparator();

    // At most one open entry is added, checked in this order: a PDF on Linux goes to the PDF
    // viewer; xml, idx, auf and ldt files go to the URL dialog; the other listed types need a
    // desktop with open support. For example report.PDF on Windows is lower-cased, misses the
    // first two tests and, with open support, gets the third entry. Files matching none get only
    // Save as.
    if(System.getProperty("os.name").toLowerCase().contains("linux") && document.getFileName().toLowerCase().endsWith(".pdf"))
      pmenu.add(new JMenuItem(new AbstractActions.AbstractOpenAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          try
          {
      	    EVAClientHelper.showPDFFile(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), document.getReferringBean().getSenderString(), KVConnect.logger);
          }
          catch(IOException ioe)
          {
	        KVConnect.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
          }
        }
      }));
    else if(document.getFileName().toLowerCase().matches(".+\\.(xml|idx|auf|ldt)$"))
      pmenu.add(new JMenuItem(new AbstractActions.AbstractOpenAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          try
          {
            File tempFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
 
            // Holding Shift while choosing the entry opens the file in the system editor when
            // editing is supported; otherwise it is shown in the URL dialog titled with the file
            // name and message subject.
            if(KVConnect.editIsSupported && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0)
              KVConnect.desktop.edit(tempFile);
            else
              new ShowURLDialog(DocumentLabel.this, KVConnect.logger, document.getFileName() + " - " + document.getReferringBean().getSubject(), tempFile.toURI().toURL(), "EVA", KVConnect.evaClient.getIconImages());
          }
          catch(IOException ioe)
          {
            KVConnect.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
          }
        }
      }));
    else if(KVConnect.desktop != null && KVConnect.openIsSupported && document.getFileName().toLowerCase().matches(".+\\.(pdf|jp[e]?g|png|tif[f]?|htm[l]?|eml|msg|txt|doc[x]?|rtf)$"))
      pmenu.add(new JMenuItem(new AbstractActions.AbstractOpenAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          try
          {
            // Within this entry PDFs still go to the PDF viewer and only the other types go to the
            // desktop.
            if(document.getFileName().toLowerCase().endsWith(".pdf"))
        	  EVAClientHelper.showPDFFile(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), document.getReferringBean().getSenderString(), KVConnect.logger);
            else
              KVConnect.desktop.open(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()));
          }
          catch(IOException ioe)
          {
            KVConnect.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
          }
        }
      }));

    pmenu.add(new JMenuItem(new AbstractActions.AbstractSaveAsAction()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        final JFileChooser fc = new JFileChooser(System.getProperty("user.home"));
        fc.setSelectedFile(new File(getText()));

        int option = fc.showSaveDialog(KVConnect.mainPanel);

        // The chosen path is written on the client's executor rather than the event thread, and a
        // failed write is only logged.
        if(option == JFileChooser.APPROVE_OPTION)
          KVConnect.evaClient.getSwExecutorService().execute(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                PluginUtilities.replaceFileData(fc.getSelectedFile().getAbsolutePath(), document.getData(), false);
              }
              catch(IOException ioe)
              {
                KVConnect.logger.log(Level.WARNING, "Die Datei konnte nicht gespeichert werden: " + ioe.getLocalizedMessage());
              }
            }
          });
      }
    }));

    // Verification is offered only when the document carries a positive signed timestamp.
    if(SignUtilities.getSignedTimestamp(document) > 0)
    {
      pmenu.addSeparator();
      pmenu.add(new JMenuItem(new VerifySignatureAction(document)));
    }

    return pmenu;
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    // Double-click follows a different order than the menu: after the Linux PDF case, desktop
    // types are tried before the xml group, so a PDF off Linux goes straight to the desktop, and a
    // file matching nothing does nothing.
    if(SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2) && KVConnect.mainPanel.isDocumentOpenAllowed())
      try
      {
        if(System.getProperty("os.name").toLowerCase().contains("linux") && document.getFileName().toLowerCase().endsWith(".pdf"))
      	  EVAClientHelper.showPDFFile(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), document.getReferringBean().getSenderString(), KVConnect.logger);
          else if(KVConnect.openIsSupported && document.getFileName().toLowerCase().matches(".+\\.(pdf|jp[e]?g|png|tif[f]?|htm[l]?|eml|msg|txt|doc[x]?|rtf)$"))
          KVConnect.desktop.open(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()));
        else if(document.getFileName().toLowerCase().matches(".+\\.(xml|idx|auf|ldt)$"))
        {
          File tempFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());

          if(KVConnect.editIsSupported && e.isShiftDown())
            KVConnect.desktop.edit(tempFile);
          else
            new ShowURLDialog(this, KVConnect.logger, document.getFileName() + " - " + document.getReferringBean().getSubject(), tempFile.toURI().toURL(), "EVA", KVConnect.evaClient.getIconImages());
        }
      }
      catch(IOException ioe)
      {
        KVConnect.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
      }
  }

  @Override
  public void mousePressed(MouseEvent ev)
  {
    // The popup trigger is checked on both press and release because platforms differ on which
    // event carries it.
    if(ev.isPopupTrigger() && KVConnect.mainPanel.isDocumentOpenAllowed())
      createPopupMenu().show(this, ev.getX(), ev.getY());
  }

  @Override
  public void mouseReleased(MouseEvent ev)
  {
    if(ev.isPopupTrigger() && KVConnect.mainPanel.isDocumentOpenAllowed())
      createPopupMenu().show(this, ev.getX(), ev.getY());
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
    setBackground(Colors.nimbusRolloverRow);
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
    setBackground(Colors.nimbusSimpleStriping);
  }

}
