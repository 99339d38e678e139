package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Führt einen SwingWorker aus und zeigt währenddessen modal seinen Fortschritt an. Der Worker meldet
 * sich über Property-Changes: "PROGRESS" (0..100), "INDETERMINATE" (Boolean), "PUBLISH" (Text der
 * Meldung) und "RESULT" (Ergebnis). Ist der Worker fertig, schließt sich der Dialog und
 * {@link #showDialog()} liefert das gemeldete Ergebnis, sonst das Ergebnis von
 * <code>doInBackground</code>; nach Abbruch den Wert <code>returnValueOnCancel</code>.
 */
public class ProgressDialog extends JDialog implements PropertyChangeListener {

	private final EVAClientInterface evaClient;
	private final SwingWorker workerThread;
	private final Component parent;
	private final Point location;
	private final Object returnValueOnCancel;
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel messageLabel;
	private Object result;
	private boolean resultReported;
	private volatile boolean cancelled;

	public ProgressDialog(EVAClientInterface evaClient, SwingWorker workerThread, Component parent, Point location, boolean cancelAllowed,
			Object returnValueOnCancel, boolean indeterminate, String title, String subTitle, String message) {
		super(parent == null ? (evaClient == null ? null : evaClient.getMainFrame())
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		this.evaClient = evaClient;
		this.workerThread = workerThread;
		this.parent = parent;
		this.location = location;
		this.returnValueOnCancel = returnValueOnCancel;
		setModal(true);
		setTitle(title);
		if (evaClient != null && evaClient.getIconImages() != null) {
			setIconImages(evaClient.getIconImages());
		}
		progressBar.setIndeterminate(indeterminate);
		progressBar.setStringPainted(!indeterminate);
		messageLabel = new JLabel(message);
		JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		centerPanel.add(messageLabel, BorderLayout.NORTH);
		centerPanel.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(new BannerPanel(subTitle, null, BasisDialog.getTypeIcon(0)), BorderLayout.NORTH);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		if (cancelAllowed) {
			JButton cancelButton = new JButton("Abbrechen");
			cancelButton.setMnemonic(KeyEvent.VK_A);
			cancelButton.addActionListener(e -> cancel());
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.add(cancelButton);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		}
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (cancelAllowed) {
					cancel();
				}
			}
		});
	}

	private void cancel() {
		cancelled = true;
		workerThread.cancel(true);
		dispose();
	}

	/**
	 * Startet den Worker (sofern er noch nicht läuft) und wartet modal auf sein Ende.
	 * @return das Ergebnis des Workers oder <code>returnValueOnCancel</code> nach Abbruch
	 */
	public Object showDialog() {
		workerThread.addPropertyChangeListener(this);
		// windowOpened covers a worker that ended before it was listened to; any other worker's
		// end arrives as its "state" event, behind its RESULT. SwingWorker hands its events to the
		// event thread in batches every 1/30 s, so a done worker's may still be on their way.
		final boolean doneBefore = workerThread.isDone();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				if (doneBefore) {
					final Timer timer = new Timer(100, event -> dispose());
					timer.setRepeats(false);
					timer.start();
				}
			}
		});
		try {
			if (workerThread.getState() == SwingWorker.StateValue.PENDING) {
				workerThread.execute();
			}
			pack();
			setSize(Math.max(getWidth(), 400), getHeight());
			BasisDialog.placeDialog(this, parent, location, evaClient);
			// shown even when the worker is done: its RESULT may still wait in the event queue
			setVisible(true);
		} finally {
			workerThread.removePropertyChangeListener(this);
		}
		if (cancelled || workerThread.isCancelled()) {
			return returnValueOnCancel;
		}
		if (!resultReported && workerThread.isDone()) {
			try {
				return workerThread.get();
			} catch (InterruptedException | ExecutionException ex) {
				Logger logger = evaClient == null ? Logger.getLogger(ProgressDialog.class.getName()) : evaClient.getLogger();
				logger.log(Level.WARNING, "Fehler im Hintergrundprozess: " + getTitle(), ex);
				return null;
			}
		}
		return result;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		switch (evt.getPropertyName()) {
			case "PROGRESS":
				if (evt.getNewValue() instanceof Integer value) {
					progressBar.setValue(value);
				}
				break;
			case "INDETERMINATE":
				progressBar.setIndeterminate(Boolean.TRUE.equals(evt.getNewValue()));
				progressBar.setStringPainted(!progressBar.isIndeterminate());
				break;
			case "PUBLISH":
				messageLabel.setText(String.valueOf(evt.getNewValue()));
				break;
			case "RESULT":
				result = evt.getNewValue();
				resultReported = true;
				break;
			case "state":
				if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					dispose();
				}
				break;
			default:
				break;
		}
	}
}
