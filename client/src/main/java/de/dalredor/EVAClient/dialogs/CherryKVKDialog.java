package de.dalredor.EVAClient.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CherryKVKDialog extends JDialog implements KeyListener, WindowListener{

	private StringBuilder sb = new StringBuilder();
	/**
	 * Counts the separators seen so far; it feeds the progress bar (range 0 to 16) and ends the
	 * read at 16.
	 */
	private int trennzeichenCounter = 0;
	private JLabel textLabel = new JLabel("Bitte schieben Sie nun die Versichertenkarte in den Schacht");
	private JProgressBar progressBar = new JProgressBar(0,16);
	private boolean readingData = false;
	/**
	 * Volatile because keyTyped writes it on the event thread while the watcher thread reads it.
	 */
	private volatile long lastInput;

	/**
	 * Bitmaske der erkannten Trennzeichen: 1 = '\u266a', 2 = Zeilenumbruch (InputSentinel)
	 */
	private int detectedMode = 0;

	private static final long serialVersionUID = 1L;


	
	
	public CherryKVKDialog(Component parent) {
		setLayout(new BorderLayout());
		add(textLabel, BorderLayout.NORTH);
		add(progressBar, BorderLayout.SOUTH);
		addKeyListener(this);
		setTitle("KVK einlesen");
		pack();
		setLocationRelativeTo(parent);
		setModal(true);
		// Closing via the window frame goes only through windowClosing, which appends the cancel
		// marker before disposing.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
	}
	
	public static String showDialog(Component parent, final Logger cherryEinlesenLogger) {
		CherryKVKDialog dialog = new CherryKVKDialog(parent);
		// The dialog is modal, so this call returns only after dispose, when the buffer is
		// complete or cancelled.
		dialog.setVisible(true);
		if(cherryEinlesenLogger != null){
			String mode = "UNBEKANNT";
			// Only one kind of separator maps to a mode; if both were seen (value 3) or none (0),
			// "UNBEKANNT" is logged.
			if(dialog.getDetectedMode() == 1) mode = "2";
			if(dialog.getDetectedMode() == 2) mode = "3";
			cherryEinlesenLogger.log(Level.FINER,
					"Cherry-Keyboard wird mit Modus " + mode + " betrieben");
		}
		return dialog.getReturnValue();
	}
	
	private String getReturnValue(){
		return sb.toString();
	}

	public void cancelOperation() {
		// "§" follows whatever was read so far, so a cancelled read ends in "§".
		sb.append("§");
		dispose();
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		lastInput = System.currentTimeMillis();
		// readingData makes sure one watcher thread is started per dialog, on the first typed
		// character.
		if(!readingData){
			readingData = true;
			textLabel.setText("Daten werden eingelesen...");
				// Thread, der die Zeit seit der letzten Eingabe vergleicht und ggf. abbricht.
					new Thread(new Runnable(){
						@Override
						public void run(){
							// The loop stops once the dialog is disposed and no longer visible.
							while(isVisible()){
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
								}
								if(System.currentTimeMillis() > getLastInput() + (2000)){
									SwingUtilities.invokeLater(new Runnable(){
										@Override
										public void run(){
											// Checked again on the event thread because a key may
											// have been typed after the watcher's check.
											if(isVisible() && System.currentTimeMillis() > getLastInput() + (2000)){
												cancelOperation();
											}
										}
									});
								}
							};
						}
					}).start();
			}
		char c = e.getKeyChar();
		if (c == '\u266a' || c == '\n') {
			if (c == '\u266a') {
				// Trennzeichen '\u266a' erkannt
				detectedMode = detectedMode | 1;
			}
			if (c == '\n') {
				// InputSentinel Detected
				detectedMode = detectedMode | 2;
			}
			// Each separator is stored as '?'; the 16th one sets the counter to 16 and triggers
			// dispose below.
			c = '?';
			progressBar.setValue(++trennzeichenCounter);
		}
		sb.append(c);
		if (trennzeichenCounter >= 16) {
			// Alle kartendaten am Client. Dialog kann sich beenden
			dispose();
		}
	}
	

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelOperation();
		}
	}
	
	public long getLastInput(){
		return lastInput;
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		sb.append("§");
		dispose();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	public int getDetectedMode() {
		return detectedMode;
	}

	
}
