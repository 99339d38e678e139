/*
 * Modal dialog that shows a live webcam preview, captures a still frame and hands it on for saving
 * together with the calendar string. The constructor builds the UI, fills the source list and then
 * shows the dialog, which blocks because it is modal. Choosing a camera in the combo box builds a
 * fresh preview panel and starts it on a background worker, which enables the capture button only
 * once the preview is running. Capturing stores the frame in a shared field that the save action
 * reads, so save stays disabled until a frame exists. Closing by button, Escape or window frame
 * all run the same cleanup of preview, camera and image panel.
 */
package de.dalredor.EVAClient.module.terminverwaltung.calendarphoto;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings( {"MagicConstant", "MagicNumber", "ProhibitedExceptionCaught", "NonBooleanMethodNameMayNotStartWithQuestion", "ThrowCaughtLocally"} )
public class AquireCalendarPhotoDialog extends JDialog
{
  public AquireCalendarPhotoDialog( EVAClient evaClient, String calendar )
  {
    this.evaClient = evaClient;
    this.calendar = calendar;
    initComponents();

    // Must run after initComponents, because it touches the buttons and combo box created there.
    getWebcamList();
    setVisible( true );
  }

  // -- Fields ----------------------------------------------------------------------------------------------

  @SuppressWarnings( "PublicStaticCollectionField" )
  private static final ImageIcon noImageLoaded = Icons.getImageIcon( "64", "status", "image-missing" );
  private final EVAClient evaClient;
  private final String calendar;
  // Resolution requested from the camera, fixed at 320x240.
  private Dimension viewSize;
  // On-screen size of both panels: 320x240 scaled by the client's font factor, so a factor of 1.5
  // gives 480x360 with fractions truncated.
  private Dimension size;
  private List<Webcam> webcamList;
  // Currently selected camera; it stays null until a selection event arrives, and exit checks for
  // that.
  private Webcam webcam;
  private WebcamPanel webcamPanel;
  private Action cancelAction;
  private JLabel sourceLabel;
  private JComboBox<Object> sourceComboBox;
  private JPanel buttonPanel1;
  private JPanel buttonPanel2;
  private JButton aquireButton;
  private JButton saveButton;
  private JButton closeButton;
  private JPanel livePanel;
  private ImagePanel imagePanel;
  private SourceComboBoxItemListener sourceComboBoxItemListener;
  private JLabel noLiveLabel;
  // Last captured frame, written by AquireAction and read by SavePhotoAction.
  private BufferedImage image;

  // -- Metods  ----------------------------------------------------------------------------------------------

  private void initComponents()
  {
    viewSize = new Dimension( 320, 240 );
    size = new Dimension( (int)( 320 * evaClient.getFontSizeFactor() ), (int)( 240 * evaClient.getFontSizeFactor() ) );
    // Actions
    cancelAction = new CancelAction();
    sourceComboBoxItemListener = new SourceComboBoxItemListener();

    sourceComboBox = new JComboBox<>();
    sourceLabel = new JLabel( "Quelle: " );
    sourceLabel.setDisplayedMnemonic( KeyEvent.VK_Q );
    sourceLabel.setLabelFor( sourceComboBox );
    sourceLabel.setIcon( Icons.getSmallImageIcon( "devices", "camera-web" ) );
    sourceComboBox.setToolTipText( "Verfügbare Bild-Quellen" );
    sourceComboBox.setMaximumRowCount( 3 );

    aquireButton = new JButton( new AquireAction() );
    aquireButton.setEnabled( false );
    saveButton = new JButton( new SavePhotoAction() );
    saveButton.setEnabled( false );
    closeButton = new JButton( new CancelAction() );

    buttonPanel1 = new JPanel( new MigLayout( "nogrid,fillx" ) );
    buttonPanel1.add( sourceLabel, "wrap" );
    buttonPanel1.add( sourceComboBox );

    buttonPanel2 = new JPanel( new MigLayout( "nogrid,fillx" ) );
    buttonPanel2.add( aquireButton, "sg,gap push" );
    buttonPanel2.add( saveButton, "sg" );
    buttonPanel2.add( closeButton, "sg" );

    // Placeholder shown in the live area until the first camera is selected.
    noLiveLabel = new JLabel( noImageLoaded );
    livePanel = new JPanel( new BorderLayout() );
    livePanel.setPreferredSize( size );
    livePanel.setBorder( BorderFactory.createEtchedBorder() );
    livePanel.add( noLiveLabel, BorderLayout.CENTER );

    imagePanel = new ImagePanel( evaClient, size, Icons.getImageIcon( "64", "apps", "system-users" ) );
    imagePanel.setMinimumSize( size );
    imagePanel.setPreferredSize( size );
    imagePanel.setBorder( BorderFactory.createEtchedBorder() );

    setIconImages( evaClient.getIconImages() );
    setLayout( new MigLayout() );
    add( livePanel, "align center, wrap" );
    add( buttonPanel1, "align center, wrap" );
    add( imagePanel, "align center, wrap" );
    add( buttonPanel2, "growx" );
    setModal( true );
    setResizable( false );
    setTitle( "Foto aufnehmen" );
    setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    pack();

    // Handles closing from the window frame, which does not pass through CancelAction.
    addWindowListener( new CloseWindowAction() );

    // Bind <esc> to cancel action that closes the dialog.
    this.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW )
       .put( KeyStroke.getKeyStroke( "ESCAPE" ), "ESC" );
    // Escape uses the cancelAction field, while the close button got its own CancelAction
    // instance; both end in exit.
    this.getRootPane().getActionMap().put( "ESC", cancelAction );

    setLocationRelativeTo(evaClient.getTerminalPanel());
  }

  // Stops the preview before closing its camera, then releases the image panel; the null checks
  // cover closing before any camera was ever chosen.
  private void exit()
  {
    if (webcamPanel != null)
    {
      webcamPanel.stop();
    }
    if (webcam != null)
    {
      webcam.close();
    }
    if (imagePanel != null)
    {
      imagePanel.cleanup();
    }
    dispose();
  }

// -- Inner Classes  ----------------------------------------------------------------------------------------------

  private class CloseWindowAction extends WindowAdapter
  {
    @Override public void windowClosing( WindowEvent e )
    {
      exit();
    }

    /**
     * Runs after dispose, so focus goes back to the terminal frame once the dialog is gone.
     */
    @Override public void windowClosed( WindowEvent e )
    {
      if (evaClient != null && evaClient.getTerminalPanel() != null)
      {
        //Jetzt noch den Focus wiederherstellen
        evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
      }
    }
  }

  // Refills the source list and triggers the first camera selection; both buttons are disabled
  // first because any earlier preview or frame no longer applies.
  private void getWebcamList()
  {
    aquireButton.setEnabled( false );
    saveButton.setEnabled( false );

    // Detached while the list is rebuilt so that clearing and adding items fire no selection
    // events into the listener.
    sourceComboBox.removeItemListener( sourceComboBoxItemListener );
    sourceComboBox.removeAllItems();
    webcamList = Webcam.getWebcams();
    for (Webcam wc : webcamList)
    {
      sourceComboBox.addItem( wc );
    }
    // With no cameras a text item is added and the listener stays detached, so the cast to Webcam
    // in the listener never sees the text.
    if (webcamList.size() < 1)
    {
      // Keine Bildquellen verfügbar
      sourceComboBox.addItem( "Keine Bildquelle verfügbar" );
    }
    else if (!webcamList.isEmpty())
    {
      sourceComboBox.addItemListener( sourceComboBoxItemListener );
      // Adding the first item to an empty combo box already selects it, so selecting index 0
      // directly would fire nothing; clearing to -1 first forces a SELECTED event for camera 0.
      sourceComboBox.setSelectedIndex( -1 );
      sourceComboBox.setSelectedIndex( 0 );
    }
  }

  // Starts the preview off the event thread, because starting a WebcamPanel opens the camera and
  // can block.
  private class GetWebcamPanelThread extends SwingWorker<Void, Void>
  {
    public GetWebcamPanelThread()
    {
    }

    @SuppressWarnings( "AnonymousInnerClassMayBeStatic" )
    @Override protected Void doInBackground() throws Exception
    {
      webcamPanel.start();
      return null;
    }

    /**
     * Runs on the event thread; get() is never called, so a failed start shows only as the capture
     * button staying disabled.
     */
    @Override protected void done()
    {
      if (webcamPanel.isStarted())
      {
        aquireButton.setEnabled( true );
      }
    }
  }

  private class SourceComboBoxItemListener implements ItemListener
  {

    @Override public void itemStateChanged( ItemEvent e )
    {
      // Each change fires DESELECTED for the old item as well as SELECTED for the new one; only
      // the latter is handled.
      if (e.getStateChange() != ItemEvent.SELECTED)
      {
        return;
      }

      // Removing the placeholder again on later selections does nothing once it is gone.
      livePanel.remove( noLiveLabel );

      if (webcamPanel != null)
      {
        // The old panel is stopped, its camera closed, and replaced; a new panel is built for
        // every selection.
        webcamPanel.stop();
        webcam.close();
        livePanel.remove( webcamPanel );
      }

      webcam = (Webcam)sourceComboBox.getSelectedItem();
      if (!webcam.isOpen())
      {
        // The resolution is set only while the camera is closed, since a camera that is still open
        // keeps its current one.
        webcam.setViewSize( viewSize );
      }
      // The false argument keeps the panel from starting here, so the blocking start happens in
      // GetWebcamPanelThread.
      webcamPanel = new WebcamPanel( webcam, size, false );
      webcamPanel.setFPSDisplayed( false );
      webcamPanel.setDrawMode( WebcamPanel.DrawMode.FILL );
      livePanel.add( webcamPanel, BorderLayout.CENTER );
      // Re-lays out the live area so the new panel appears without a repack.
      livePanel.validate();

      new GetWebcamPanelThread().execute();

    }
  }

  private class AquireAction extends AbstractAction
  {
    public AquireAction()
    {
      super();
      this.putValue( Action.NAME, "Fotografieren" );
      this.putValue( Action.MNEMONIC_KEY, KeyEvent.VK_F );
      this.putValue( Action.SMALL_ICON, Icons.getSmallImageIcon( "actions", "insert-image" ) );
      this.putValue( Action.LARGE_ICON_KEY, Icons.getSmallImageIcon( "actions", "insert-image" ) );
    }

    @SuppressWarnings( "AnonymousInnerClassMayBeStatic" )
    @Override public void actionPerformed( ActionEvent e )
    {
      // Grabs the camera's current frame; save is enabled only when a frame came back, and a null
      // frame disables it again.
      image = webcam.getImage();
      imagePanel.updateImage( null, null, image, 0L );
      saveButton.setEnabled( (image != null) );
    }
  }

  private class SavePhotoAction extends AbstractAction
  {
    public SavePhotoAction()
    {
      super();
      this.putValue( Action.NAME, "Speichern" );
      this.putValue( Action.MNEMONIC_KEY, KeyEvent.VK_S );
      this.putValue( Action.SMALL_ICON, Icons.getSmallImageIcon( "actions", "document-save" ) );
      this.putValue( Action.LARGE_ICON_KEY, Icons.getSmallImageIcon( "actions", "document-save" ) );
    }

    @SuppressWarnings( "AnonymousInnerClassMayBeStatic" )
    @Override public void actionPerformed( ActionEvent e )
    {
      // Passes the dialog as parent together with the client, the captured frame and the calendar
      // string.
      PhotoPanel.saveImage( AquireCalendarPhotoDialog.this, evaClient, image, calendar );
    }
  }

  private class CancelAction extends AbstractActions.AbstractCloseAction
  {
    public CancelAction()
    {
      super();
      this.putValue( Action.LARGE_ICON_KEY, Icons.getSmallImageIcon( "actions", "dialog-close" ) );
    }

    @Override public void actionPerformed( ActionEvent e )
    {
      // Also reached through Escape, since this class backs both the close button and that key
      // binding.
      exit();
    }
  }
}
