/*
 * Modal dialog that lets the user pick one of the detected webcams, watch its live picture, grab a
 * still frame and pass it on for saving. Opening the dialog fills the source combo box, and
 * selecting an entry builds a WebcamPanel for that camera and starts it on a SwingWorker, which
 * enables the capture button once the stream runs. The capture button copies the current frame
 * into the image field and the preview panel, and the save button hands that field to
 * PhotoPanel.saveImage. The inner listeners and actions share the webcam, webcamPanel and image
 * fields, and exit releases the camera and preview before disposing the dialog.
 */
package de.dalredor.EVAClient.eastside.patientphoto;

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

public class AquirePatientPhotoDialog extends JDialog {

    /**
     * Because initComponents makes the dialog modal, setVisible(true) blocks until it is disposed,
     * so the constructor returns only after the user has closed it; the components must exist
     * before getWebcamList touches the buttons and combo box.
     */
    public AquirePatientPhotoDialog(EVAClient evaClient) {
        this.evaClient = evaClient;
        initComponents();
        getWebcamList();
        setVisible(true);
    }

    private static final ImageIcon noImageLoaded = Icons.getImageIcon("64", "status", "image-missing");
    private final EVAClient evaClient;
    private Dimension viewSize;
    private Dimension size;
    private List<Webcam> webcamList;
    /**
     * The camera behind the live panel; the item listener closes and replaces it on each new
     * selection, and exit closes it.
     */
    private Webcam webcam;
    private WebcamPanel webcamPanel;
    private Action cancelAction;
    private JLabel sourceLabel;
    private JComboBox sourceComboBox;
    private JPanel buttonPanel1;
    private JPanel buttonPanel2;
    private JButton aquireButton;
    private JButton saveButton;
    private JButton closeButton;
    private JPanel livePanel;
    private ImagePanel imagePanel;
    private SourceComboBoxItemListener sourceComboBoxItemListener;
    private JLabel noLiveLabel;
    /**
     * Last captured frame, set only by the capture action and read by the save action.
     */
    private BufferedImage image;

    private void initComponents() {
        // viewSize is the capture resolution asked of the camera, while size is the on-screen size
        // scaled by the font factor, e.g. a factor of 1.5 gives 480 x 360; FILL draw mode
        // stretches the 320 x 240 frame to that area.
        viewSize = new Dimension(320, 240);
        size = new Dimension((int) (320 * evaClient.getFontSizeFactor()), (int) (240 * evaClient.getFontSizeFactor()));

        cancelAction = new CancelAction();
        sourceComboBoxItemListener = new SourceComboBoxItemListener();
        sourceComboBox = new JComboBox();
        sourceLabel = new JLabel("Quelle: ");
        sourceLabel.setDisplayedMnemonic(KeyEvent.VK_Q);
        sourceLabel.setLabelFor(sourceComboBox);
        sourceLabel.setIcon(Icons.getSmallImageIcon("devices", "camera-web"));
        sourceComboBox.setToolTipText("Verfügbare Bild-Quellen");
        sourceComboBox.setMaximumRowCount(3);

        aquireButton = new JButton(new AquireAction());
        // Capture and save stay disabled until a stream has started and a frame has been taken.
        aquireButton.setEnabled(false);
        saveButton = new JButton(new SavePhotoAction());
        saveButton.setEnabled(false);
        closeButton = new JButton(new CancelAction());

        buttonPanel1 = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel1.add(sourceLabel, "wrap");
        buttonPanel1.add(sourceComboBox);

        buttonPanel2 = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel2.add(aquireButton, "sg,gap push");
        buttonPanel2.add(saveButton, "sg");
        buttonPanel2.add(closeButton, "sg");

        // The placeholder icon fills the live area until a camera is selected, when the item
        // listener removes it.
        noLiveLabel = new JLabel(noImageLoaded);

        livePanel = new JPanel(new BorderLayout());
        livePanel.setPreferredSize(size);
        livePanel.setBorder(BorderFactory.createEtchedBorder());
        livePanel.add(noLiveLabel, BorderLayout.CENTER);

        imagePanel = new ImagePanel(evaClient, size, Icons.getImageIcon("64", "apps", "system-users"));
        imagePanel.setMinimumSize(size);
        imagePanel.setPreferredSize(size);
        imagePanel.setBorder(BorderFactory.createEtchedBorder());

        this.setIconImages(evaClient.getIconImages());
        this.setLayout(new MigLayout());
        this.add(livePanel, "align center, wrap");
        this.add(buttonPanel1, "align center, wrap");
        this.add(imagePanel, "align center, wrap");
        this.add(buttonPanel2, "growx");

        this.setModal(true);
        this.setResizable(false);
        this.setTitle("Patientenfoto aufnehmen");
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.pack();

        this.addWindowListener(new CloseWindowAction());
        // Escape runs the same cancel action as the close button, so it also goes through exit and
        // releases the camera.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        setLocationRelativeTo(evaClient.getTerminalPanel());
    }

    /**
     * Stops the live panel before closing its camera, then frees the preview image; each step is
     * guarded because these objects may not exist yet, e.g. when no camera was found.
     */
    private void exit() {
        if (webcamPanel != null) {
            webcamPanel.stop();
        }
        if (webcam != null) {
            webcam.close();
        }
        if (imagePanel != null) {
            imagePanel.cleanup();
        }
        this.dispose();
    }

    private class CloseWindowAction extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // Closing through the title bar runs the same exit path as the close button, so the
            // camera is released here too.
            exit();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // Runs after dispose and hands focus back to the terminal frame the dialog was centred
            // on.
            if (evaClient != null && evaClient.getTerminalPanel() != null){
                evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
            }
        }
    }

    private void getWebcamList() {
        // Both buttons are disabled while the camera list is rebuilt, so nothing captures from or
        // saves for a camera that is about to be replaced.
        aquireButton.setEnabled(false);
        saveButton.setEnabled(false);

        // The listener is detached while the items are rebuilt, so clearing and refilling the box
        // does not open or close any camera.
        sourceComboBox.removeItemListener(sourceComboBoxItemListener);
        sourceComboBox.removeAllItems();
        webcamList = Webcam.getWebcams();
        for (Webcam wc : webcamList) {
            sourceComboBox.addItem(wc);
        }
        // With no camera the box holds only a text entry and no listener is attached, so the
        // listener's cast to Webcam is never applied to that string.
        if (webcamList.size() < 1) {
            sourceComboBox.addItem("Keine Bildquelle verfügbar");
        } else if (!webcamList.isEmpty()) {
            sourceComboBox.addItemListener(sourceComboBoxItemListener);
            // Reset first so that selecting index 0 fires a SELECTED event
            sourceComboBox.setSelectedIndex(-1);
            sourceComboBox.setSelectedIndex(0);
        }
    }

    private class GetWebcamPanelThread extends SwingWorker<Void, Void> {

        public GetWebcamPanelThread() {
        }

        @Override
        protected Void doInBackground() throws Exception {
            // start opens the camera and begins streaming on the worker thread; done then runs on
            // the event dispatch thread to update the button.
            webcamPanel.start();
            return null;
        }

        @Override
        protected void done() {
            // Capture is enabled only if the stream actually started, so a camera that failed to
            // open leaves the button off.
            if (webcamPanel.isStarted()) {
                aquireButton.setEnabled(true);
            }
        }
    }

    private class SourceComboBoxItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // only the latter rebuilds the preview.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            livePanel.remove(noLiveLabel);
            if (webcamPanel != null) {
                // The previous panel is stopped, its camera closed and the panel removed, and a
                // fresh panel is built for the newly selected camera.
                webcamPanel.stop();
                webcam.close();
                livePanel.remove(webcamPanel);
            }
            webcam = (Webcam) sourceComboBox.getSelectedItem();
            // The capture resolution is changed only on a camera that is still closed.
            if (!webcam.isOpen()) {
                webcam.setViewSize(viewSize);
            }
            // The false argument leaves the panel unstarted, so start can run later on the worker
            // thread.
            webcamPanel = new WebcamPanel(webcam, size, false);
            webcamPanel.setFPSDisplayed(false);
            webcamPanel.setDrawMode(WebcamPanel.DrawMode.FILL);
            livePanel.add(webcamPanel, BorderLayout.CENTER);
            // validate lays out the newly added panel so it takes the place of the placeholder or
            // the previous panel on screen.
            livePanel.validate();
            new GetWebcamPanelThread().execute();
        }
    }

    private class AquireAction extends AbstractAction {

        public AquireAction() {
            putValue("Name", "Fotografieren");
            putValue("MnemonicKey", KeyEvent.VK_F);
            putValue("SmallIcon", Icons.getSmallImageIcon("actions", "insert-image"));
            putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "insert-image"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A null frame keeps the save button disabled, so the save action only runs once a
            // non-null frame has been captured.
            image = webcam.getImage();
            imagePanel.updateImage(null, null, image, 0L);
            saveButton.setEnabled(image != null);
        }
    }

    private class SavePhotoAction extends AbstractAction {

        public SavePhotoAction() {
            putValue("Name", "Speichern");
            putValue("MnemonicKey", KeyEvent.VK_S);
            putValue("SmallIcon", Icons.getSmallImageIcon("actions", "document-save"));
            putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "document-save"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Saves the last captured frame with this dialog as the parent window.
            PhotoPanel.saveImage(AquirePatientPhotoDialog.this, evaClient, image);
        }
    }

    private class CancelAction extends AbstractActions.AbstractCloseAction {

        public CancelAction() {
            putValue(Action.LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "dialog-close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }
    }
}
