package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import util.Misc;

/**
 * Ein Dialog, mit dem ein Zeitpunkt ausgewählt werden kann. Dies kann
 * über drei Spinner passieren, zusätzlich gibt es Tastenkombinationen.
 * Diese sind als {@link KeyEvent}-Abfrage realisiert und bewirken ein direktes
 * increment/decrement.
 */
@SuppressWarnings("serial")
public class EVATimeChooserDialog extends JDialog implements KeyListener {

	/**
	 * Singleton-Instanz des Uhrzeit-Dialogs
	 */
	private static EVATimeChooserDialog evaTimeChooserDialog;

	/**
	 * Instanz des EVAClients. Wird als Elternfenster, für die Positionierung des Dialogs
	 * und für den Schriftgrößenfaktor benötigt.
	 */
	private final EVAClientInterface evaClient;

	/**
	 * Gibt die Instanz des TimeChoosers zurück, oder erstellt sie, wenn sie nicht vorhanden ist.
	 * Bei einer vorhandenen Instanz wird das Ergebnis zurückgesetzt und der Ok-Button fokussiert.
	 * @param evaClient Instanz des EVAClients, da wir diese für den Dialog sowie {@link EVAClientInterface#getMainFrame()}
	 *                  brauchen.
	 * @return Instanz des TimeChoosers
	 */
	public static synchronized EVATimeChooserDialog getInstance(EVAClientInterface evaClient) {
		// The dialog is reused, so the evaClient passed here only matters on the first call.
		// Clearing result stops an earlier accepted value from being returned if this showing is
		// closed without confirming.
		if (evaTimeChooserDialog != null) {
			evaTimeChooserDialog.result.set(false);
			evaTimeChooserDialog.btOk.requestFocusInWindow();
			return evaTimeChooserDialog;
		}
		else return evaTimeChooserDialog = new EVATimeChooserDialog(evaClient);
	}

	/**
	 * Formatiert Zeitpunkte nach dem Muster {@code HH}, für Stunden nach 24-Stunden-Uhr.
	 */
	private final SimpleDateFormat sdfHours = new SimpleDateFormat("HH");

	/**
	 * Formatiert Zeitpunkte nach dem Muster {@code mm}, für Minuten nach 24-Stunden-Uhr.
	 */
	private final SimpleDateFormat sdfMinutes = new SimpleDateFormat("mm");

	/**
	 * Formatiert Zeitpunkte nach dem Muster {@code ss}, für Sekunden nach 24-Stunden-Uhr.
	 */
	private final SimpleDateFormat sdfSeconds = new SimpleDateFormat("ss");

	/**
	 * Spinner-Model, das zwischen minimal 0, maximal 23
	 * stepsize 1 und initialwert 0 konfiguriert wurde.
	 */
	private final SpinnerModel spinMdHours = new SpinnerNumberModel(0, 0, 23, 1);

	/**
	 * Spinner-Model, das zwischen minimal 0, maximal 59
	 * stepsize 1 und initialwert 0 konfiguriert wurde.
	 */
	private final SpinnerModel spinMdMinutes = new SpinnerNumberModel(0, 0, 59, 1);

	/**
	 * Spinner-Model, das zwischen minimal 0, maximal 59
	 * stepsize 1 und initialwert 0 konfiguriert wurde.
	 */
	private final SpinnerModel spinMdSeconds = new SpinnerNumberModel(0, 0, 59, 1);

	/**
	 * Label, das anzeigt, dass im darunterliegenden
	 * Spinner die Stunden eingestellt werden können.
	 */
	private final JLabel lbHours = new JLabel("Stunde");

	/**
	 * Spinner zur Auswahl der Stunde.
	 */
	private final JSpinner spinHours = new JSpinner(spinMdHours);

	/**
	 * Label, das einen Doppelpunkt darstellt, um die Uhrzeit trennen zu können.
	 */
	private final JLabel lbColon1 = new JLabel("<html><b>:</b></html>");

	/**
	 * Label, das anzeigt, dass im darunterliegenden
	 * Spinner die Minuten eingestellt werden können.
	 */
	private final JLabel lbMinutes = new JLabel("Minute");

	/**
	 * Spinner zur Auswahl der Minute.
	 */
	private final JSpinner spinMinutes = new JSpinner(spinMdMinutes);

	/**
	 * Label, das einen Doppelpunkt darstellt, um die Uhrzeit trennen zu können.
	 */
	private final JLabel lbColon2 = new JLabel("<html><b>:</b></html>");

	/**
	 * Label, das anzeigt, dass im darunterliegenden
	 * Spinner die Sekunden eingestellt werden können.
	 */
	private final JLabel lbSeconds = new JLabel("Sekunde");

	/**
	 * Spinner zur Auswahl der Sekunde.
	 */
	private final JSpinner spinSeconds = new JSpinner(spinMdSeconds);

	/**
	 * Panel für die Buttons unterhalb des Spinners
	 */
	private final JPanel plButtons = new JPanel();

	/**
	 * Button zur Auswahl der aktuellen Uhrzeit
	 */
	private final JButton btNow = new JButton("Jetzt", Icons.getSmallImageIcon("actions", "chronometer"));

	/**
	 * Button zum Bestätigen des Dialogs. Ist auch als DefaultButton gesetzt.
	 */
	private final JButton btOk = new JButton("Ok", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));

	/**
	 * Speichert, ob das Resultat akzeptiert wurde oder nicht
	 */
	private final AtomicBoolean result = new AtomicBoolean(false);

	/**
	 * Privater Konstruktor für den Singleton
	 * @param evaClient Instanz des EVAClients
	 */
	private EVATimeChooserDialog(EVAClientInterface evaClient) {
		// The dialog is modal, so setVisible(true) in showDialog blocks until the dialog is hidden
		// again.
		super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
		this.setResizable(false);
		initComponents();
		setTitle("Uhrzeit auswählen");
		setIconImage(Icons.getSmallImageIcon("apps", "clock").getImage());
		// The window is only hidden, so the singleton stays reusable. Closing it this way leaves
		// result false, so getTime returns "" and getHours etc. return -1.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	/**
	 * Initialisiert Komponenten des Dialogs
	 */
	private void initComponents() {
		/* Formatiert die Labels */
		for (JLabel label : new JLabel[]{lbHours, lbMinutes, lbSeconds}) {
			// The field labels use a font one point smaller than the default.
			label.setFont(new Font(label.getFont().getFontName(), Font.PLAIN, label.getFont().getSize() - 1));
			label.setForeground(Color.GRAY);
		}

		/* Abstände für die Ränder, skaliert mit dem Schriftgrößenfaktor */
		int innerBorder = (int) (3 * evaClient.getFontSizeFactor());
		// The sizes scale with the font factor and are truncated. A factor of 1.5 gives 4, 12 and
		// 33 pixels.
		int outerBorder = (int) (8 * evaClient.getFontSizeFactor());
		int largeBorder = (int) (22 * evaClient.getFontSizeFactor());

		/* Initialisiert das Button-Panel*/
		plButtons.setLayout(new GridBagLayout());
		plButtons.add(btNow, Misc.createGBC(0, 0, 1));
		plButtons.add(new JPanel(), Misc.createGBC(1, 0, -1));
		plButtons.add(btOk, Misc.createGBC(2, 0, 1));

		/* Layout des Dialogs setzen */
		setLayout(new GridBagLayout());

		GridBagConstraints gbc = Misc.createGBC(0, 0, 1, new Insets(outerBorder, outerBorder, innerBorder, innerBorder));
		gbc.anchor = GridBagConstraints.CENTER;
		add(lbHours, gbc); /* Label für Stunde */
		add(spinHours, Misc.createGBC(0, 1, 1, new Insets(0, outerBorder, largeBorder, innerBorder))); /* Spinner für Stunde*/
		add(lbColon1, Misc.createGBC(1, 1, 1, new Insets(0, 0, largeBorder, innerBorder))); /* Doppelpunkt */
		gbc = Misc.createGBC(2, 0, 1, new Insets(outerBorder, 0, innerBorder, innerBorder));
		gbc.anchor = GridBagConstraints.CENTER;
		add(lbMinutes, gbc); /* Label für Minute */
		add(spinMinutes, Misc.createGBC(2, 1, 1, new Insets(0, 0, largeBorder, innerBorder))); /* Spinner für Minute */
		add(lbColon2, Misc.createGBC(3, 1, 1, new Insets(0, 0, largeBorder, innerBorder))); /* Doppelpunkt*/
		gbc = Misc.createGBC(4, 0, 1, new Insets(outerBorder, 0, innerBorder, outerBorder));
		gbc.anchor = GridBagConstraints.CENTER;
		add(lbSeconds, gbc); /* Label für Sekunde */
		add(spinSeconds, Misc.createGBC(4, 1, 1, new Insets(0, 0, largeBorder, outerBorder))); /* Spinner für Sekunde */
		add(plButtons, Misc.createGBC(0, 2, -5, new Insets(0, outerBorder, outerBorder, outerBorder))); /* Button-Panel */

		/* Setzt die Components in eine Size, damit sie gleich groß sind und die Buttons am Ende gleich groß werden */
		pack();
		Misc.unifyComponentSize(new JComponent[] {btNow, btOk});

		/* Setzt die Fokus-Order, damit Spinner zuerst fokusiert werden, und Buttons erst danach */
		/* Außerdem wird der Editor (JFormattedTextField) jedes Spinners als einzelne Komponente behandelt */
		JComponent[] components = new JComponent[] {
				(JFormattedTextField) spinHours.getEditor().getComponent(0),
				(JFormattedTextField) spinMinutes.getEditor().getComponent(0),
				(JFormattedTextField) spinSeconds.getEditor().getComponent(0),
				btNow, btOk};
		Misc.setFocusOrder(this, components);
		Misc.addArrowKeyListener(components);
		Misc.setMoveDefaultButton(this, btOk, components);
		Misc.addEscapeKeyListener(this, true);

		/* Fügt für alle Komponenten die Möglichkeit hinzu, über Keybindings die Zeiten hoch bzw. runter zählen zu lassen */
		for (JComponent component : components) component.addKeyListener(this);

		/* Gemeinsamer Listener für alle Spinner */
		FocusListener spinnerFocusFixer = new FocusAdapter() {
			// If the spinner itself gets focus, focus moves on to its text field, so typed input
			// and key bindings reach the field.
			@Override
			public void focusGained(final FocusEvent e) {
				/* Leitet den Fokus vom Spinner an dessen Editor weiter */
				((JSpinner) e.getSource()).getEditor().getComponent(0).requestFocusInWindow();
			}
		};

		/* Listener für die Spinner-Felder, damit in diesen nur Ziffern stehen bleiben */
		DocumentListener spinnerNumberLocker = new DocumentListener() {
			// Holds the last all-digit text seen per field document, used to undo a rejected edit.
			private final Map<Document, String> texts = new HashMap<>();
			@Override
			public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
			@Override
			public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
			@Override
			public void changedUpdate(DocumentEvent e) {
				// Reads the field stored under "source" in the loop below, so one listener can
				// serve all three spinner fields.
				JFormattedTextField fmTextField = (JFormattedTextField) e.getDocument().getProperty("source");
				// Empty text counts as digits-only. A rejected edit is undone later because a
				// Swing document may not be changed from inside its own listener notification.
				if (fmTextField.getText().replaceAll("\\d", "").isEmpty()) texts.put(e.getDocument(), fmTextField.getText());
				else SwingUtilities.invokeLater(() -> fmTextField.setText(texts.getOrDefault(e.getDocument(), "")));
			}
		};

		for (JSpinner spinner : new JSpinner[]{spinHours, spinMinutes, spinSeconds}) {
			// The "00" pattern shows single digits with a leading zero, e.g. 7 as 07.
			spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
			spinner.addFocusListener(spinnerFocusFixer);
			JFormattedTextField fmTextField =  (JFormattedTextField) spinner.getEditor().getComponent(0);
			Document document = fmTextField.getDocument();
			document.putProperty("source", fmTextField);
			document.addDocumentListener(spinnerNumberLocker);
		}

		/* Setzt Mnemonics für die Buttons */
		btNow.setMnemonic('j');
		btOk.setMnemonic('o');

		/* Fügt Listener für die Buttons hinzu */
		btNow.addActionListener(e -> {
			// "Now" takes the current time and accepts it at once, with no extra Ok.
			setActualTime();
			result.set(true);
			setVisible(false);
		});
		btOk.addActionListener(e -> {
			result.set(true);
			setVisible(false);
		});

		/* Setzt Tooltips zur Beschreibung der Keybindings */
		spinHours.setToolTipText("<html><table><tr><td>Stunde erhöhen:</td><td>H</td></tr>" +
				"<tr><td>Stunde verringern:</td><td>Umschalt + H</td></tr></table></html>");
		spinMinutes.setToolTipText("<html><table><tr><td>Minute erhöhen:</td><td>M</td></tr>" +
				"<tr><td>Minute verringern:</td><td>Umschalt + M</td></tr></table></html>");
		spinSeconds.setToolTipText("<html><table><tr><td>Sekunde erhöhen:</td><td>S</td></tr>" +
				"<tr><td>Sekunde verringern:</td><td>Umschalt + S</td></tr></table></html>");
	}

	/**
	 * Setzt alle Parameter zurück und zeigt diesen an. Wird null an {@code location} übergeben,
	 * wird der Dialog mittig von den Koordinaten von {@code parent} angezeigt. Ist {@code parent} ebenfalls
	 * null, wird stattdessen der EVAClient für die Position berechnet.<br>
	 * Ist {@code preselectedTime} nicht null und hat das Format {@code hh:mm} oder {@code hh:mm:ss}
	 * (einzelne Angaben dürfen leer sein), werden die angegebenen Werte vorausgewählt, sonst die aktuelle Uhrzeit.
	 * @param parent Component, um die relative Location des Dialogs zu bestimmen. null, um location zu nutzen.
	 * @param location Position auf dem Bildschirm, um die Location des Dialogs zu bestimmen. null für {@code parent}
	 * @param preselectedTime vorausgewählte Uhrzeit oder null.
	 *                        Es können Stunden, Minuten und Sekunden vorgegeben werden.
	 * @return die vom Nutzer ausgewählte Uhrzeit als String nach dem Format {@code hh:mm}.
	 */
	public String showDialog(Window parent, Point location, String preselectedTime) {
		/* Erzeugt den Dialog gemäß der übergebenen Parameter */
		if (location != null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Shifts the dialog back onto the screen. With a width of 1920, a dialog width of 300
			// and x = 1800, x becomes 1620. This changes the Point passed in by the caller.
			if (location.x + getWidth() > screenSize.width) location.x -= location.x + getWidth() - screenSize.width;
			if (location.y + getHeight() > screenSize.height) location.y -= location.y + getHeight() - screenSize.height;
			setLocation(location);
		} else if (parent != null) setLocationRelativeTo(parent);
		else setLocationRelativeTo(evaClient.getMainFrame());

		// The current time is set first, so any part that preselectedTime leaves empty keeps the
		// current value. For example, "12:" means 12 hours with the current minutes and seconds.
		setActualTime();
		result.set(false);

		/* Prüft, ob preselectedTime nicht-null ist und im richtigen Format */
		if (preselectedTime != null && preselectedTime.matches("\\d{0,2}:\\d{0,2}(:\\d{0,2})?")) {
			// The limit of 3 keeps trailing empty parts. "12:" yields ["12", ""], so time[1]
			// always exists. Without the limit the empty part would be dropped and time[1] would
			// throw.
			String[] time = preselectedTime.split(":", 3);
			if (!time[0].isEmpty()) spinMdHours.setValue(Integer.parseInt(time[0]));
			if (!time[1].isEmpty()) spinMdMinutes.setValue(Integer.parseInt(time[1]));
			if (time.length == 3 && !time[2].isEmpty()) spinMdSeconds.setValue(Integer.parseInt(time[2]));
		}
		/* Macht den Dialog sichtbar, was unser Thread pausiert und blockiert, bis der Dialog wieder geschlossen wird.
		 * Folglich müssen wir dann danach die Variable result abfragen. */
		setVisible(true);
		// Only hh:mm is returned. The seconds are still in the model and can be read with
		// getFullTime or getSeconds.
		return getTime();
	}

	/**
	 * @param parent Component, um die relative Location des Dialogs zu bestimmen. null, um location zu nutzen.
	 * @param location Position auf dem Bildschirm, um die Location des Dialogs zu bestimmen. null für {@code parent}
	 * @return die vom Nutzer ausgewählte Uhrzeit als String nach dem Format {@code hh:mm}.
	 * @see #showDialog(Window, Point, String)
	 */
	public String showDialog(Window parent, Point location) {
		return showDialog(parent, location, null);
	}

	/**
	 * @return die vom Nutzer ausgewählte Uhrzeit als String nach dem Format {@code hh:mm}.
	 * @see #showDialog(Window, Point, String)
	 */
	public String showDialog() {
		return showDialog(null, null, null);
	}

    /**
     * @return Gibt die ausgewählte Uhrzeit aus dem Dialog nach dem Format {@code hh:mm} zurück, also ohne Sekunden.
     * Ist {@code result.get()} {@code false}, also kein Ergebnis angenommen, so gib einen leeren String zurück.
     */
    public String getTime() {
		return result.get() ?
				formatNumber2Digits((Number) spinMdHours.getValue()) + ":" + formatNumber2Digits((Number) spinMdMinutes.getValue()) : "";
	}

	/**
	 * @return Gibt die ausgewählte Uhrzeit aus dem Dialog nach dem Format {@code hh:mm:ss} zurück, also mit Sekunden.
	 * Ist {@code result.get()} {@code false}, also kein Ergebnis angenommen, so gib einen leeren String zurück.
	 */
	public String getFullTime() {
        return result.get() ? getTime() + ":" + formatNumber2Digits((Number) spinMdSeconds.getValue()) : "";
    }

    /**
     * @return Stunde der eingegebenen Uhrzeit als {@code int}.
     * Wurde kein Ergebnis angenommen, gib -1 zurück.
     */
    public int getHours() {
		// The cast holds because the models are only given Integer values in this class.
		return result.get() ? (int) spinMdHours.getValue() : -1;
	}

    /**
     * @return Minute der eingegebenen Uhrzeit als {@code int}.
     * Wurde kein Ergebnis angenommen, gib -1 zurück.
     */
    public int getMinutes() {
		return result.get() ? (int) spinMdMinutes.getValue() : -1;
	}

    /**
     * @return Sekunde der eingegebenen Uhrzeit als {@code int}.
     * Wurde kein Ergebnis angenommen, gib -1 zurück.
     */
    public int getSeconds() {
		return result.get() ? (int) spinMdSeconds.getValue() : -1;
	}

	/**
	 * Setzt die {@code SpinnerModel}s auf die aktuelle Uhrzeit.
	 */
	private void setActualTime() {
		// One Date is used for all three fields, so hours, minutes and seconds come from the same
		// instant, in the default time zone.
		Date now = new Date();
		spinMdHours.setValue(Integer.parseInt(sdfHours.format(now)));
		spinMdMinutes.setValue(Integer.parseInt(sdfMinutes.format(now)));
		spinMdSeconds.setValue(Integer.parseInt(sdfSeconds.format(now)));
	}

	/* ---- KeyListener methods ---- */

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override /* Sorgt für die Implementierung der Keybindings für die Zeitänderung */
	public void keyPressed(KeyEvent e) {
		// getKeyChar reflects Shift and Caps Lock, so with Caps Lock on, a plain h decrements.
		switch (e.getKeyChar()) {
			/* Für Kleinschreibung PLUS 1, für Großschreibung PLUS N-1 MOD N (entspricht MINUS 1) */
			case 'h':
				// Wraps at the ends. 23 + 1 becomes 0, and 0 + 23 becomes 23, i.e. minus one
				// modulo 24.
				spinMdHours.setValue(((int)spinMdHours.getValue() + 1) % 24); break;
			case 'H':
				spinMdHours.setValue(((int)spinMdHours.getValue() + 23) % 24);	break;
			case 'm':
				spinMdMinutes.setValue(((int)spinMdMinutes.getValue() + 1) % 60); break;
			case 'M':
				// 0 + 59 becomes 59, i.e. minus one modulo 60.
				spinMdMinutes.setValue(((int)spinMdMinutes.getValue() + 59) % 60); break;
			case 's':
				spinMdSeconds.setValue(((int)spinMdSeconds.getValue() + 1) % 60); break;
			case 'S':
				spinMdSeconds.setValue(((int)spinMdSeconds.getValue() + 59) % 60);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	/**
	 * @param number Eine Zahl, die eine Uhr-, Minuten- oder Sekundenangabe innerhalb einer Uhrzeit darstellen kann
	 * @return {@code number} als String, entsprechend zweistellig formatiert.
	 */
	private String formatNumber2Digits(Number number) {
	    final int intValue = number.intValue();
	    // 7 becomes "07", and 12 stays "12".
	    return intValue < 10 ? "0" + intValue : Integer.toString(intValue);
    }
}
