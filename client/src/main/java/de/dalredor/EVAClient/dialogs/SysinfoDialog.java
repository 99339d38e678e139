/*
 * Modal dialog with three tabs: operating system and disk data, Java runtime properties and
 * memory, and user directories, all read once when it is built. The constructor itself lays out,
 * packs, positions and shows the dialog, so it returns only after the dialog is closed through OK,
 * Escape or the window button, each of which disposes it. longBytesToString is a static helper
 * that turns a byte count into a one-decimal figure with a binary unit and a comma separator.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Die Klasse SysinfoDialog stellt einen Dialog mit Informationen zum System zur Verfügung.
 *
 */
@SuppressWarnings("serial")
public class SysinfoDialog extends JDialog {
	
	/**
	 * Used only to centre the dialog over it.
	 */
	private final Component parentComponent;
	private final String progName;
	private Box osBox;
	private Box javaBox;
	private Box userBox;
	private JButton okButton;
	/**
	 * Reused for every row: each text line gets a fresh JLabel assigned here before it is added.
	 */
	private JLabel label;
	private JTabbedPane infoPane;
	private Box buttonBox;
	private Action exitAction;

	/**
	 * Dialog-Konstruktor, setzt den Programmnamen und behält die Parent-Component im
	 * Sinne der Modalität im Speicher.
	 *
	 * @param parent
	 *          die Parent-Component
	 * @param progName
	 *          der Name des Programms
	 */
	public SysinfoDialog(Component parent, String progName, EVAClient evaclient) {
		parentComponent = parent;
		this.progName = progName;
		initComponents(evaclient);
	}

	/**
	 * Laufzeitumgebung für Prozessor- und Speicherangaben.
	 */
	private final transient Runtime runtime = Runtime.getRuntime();

	/**
	 * Initialisiert die Komponenten des Dialogs.
	 * 
	 */
	private void initComponents(EVAClient evaclient) {
		// Bound to Escape further down and disposes the dialog just as OK does.
		exitAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		};
		infoPane = new JTabbedPane();
		osBox = new Box(BoxLayout.PAGE_AXIS);
		osBox.setBorder(BorderFactory.createTitledBorder("System"));
		label = new JLabel();
		label.setText(System.getProperty("os.name"));
		osBox.add(label);
		label = new JLabel();
		label.setText("Version: " + System.getProperty("os.version"));
		osBox.add(label);
		label = new JLabel();
		label.setText("Architektur: " + System.getProperty("os.arch"));
		osBox.add(label);
		label = new JLabel();
		label.setText("Verfügbare Prozessoren: " + runtime.availableProcessors());
		osBox.add(label);
		// One line per filesystem root; bytes are divided by GB and shown with three decimals, so
		// 53687091200 free bytes give 50.000, with the decimal separator of the default locale.
		for (File f : File.listRoots()) {
			label = new JLabel();
			label.setText("Verfügbarer Speicher auf " + f.getAbsolutePath() + ": "
					+ new DecimalFormat("0.000").format(1.0 * f.getFreeSpace() / GB) + " GB von "
					+ new DecimalFormat("0.000").format(1.0 * f.getTotalSpace() / GB) + " GB");
			osBox.add(label);
		}
		javaBox = new Box(BoxLayout.PAGE_AXIS);
		javaBox.setBorder(BorderFactory.createTitledBorder("Java"));
		label = new JLabel();
		label.setText("Version: " + System.getProperty("java.version"));
		javaBox.add(label);
		label = new JLabel();
		label.setText("Vendor: " + System.getProperty("java.vendor"));
		javaBox.add(label);
		label = new JLabel();
		label.setText("Installations-Verzeichnis: " + System.getProperty("java.home"));
		javaBox.add(label);
		label = new JLabel();
		label.setText("Temporäres-Verzeichnis: " + System.getProperty("java.io.tmpdir"));
		javaBox.add(label);
		// A snapshot taken once; the figures do not update while the dialog is open.
		long freeMem = runtime.freeMemory();
		long totalMem = runtime.totalMemory();
		long maxMem = runtime.maxMemory();
		String msg = "Freier Speicher: " + longBytesToString(freeMem) +
				" Gesamter Speicher: " + longBytesToString(totalMem) +
				" Maximaler Speicher: " + longBytesToString(maxMem);
		label = new JLabel();
		label.setText("Speicher: " + msg);
		javaBox.add(label);
		userBox = new Box(BoxLayout.PAGE_AXIS);
		userBox.setBorder(BorderFactory.createTitledBorder("Benutzer"));
		label = new JLabel();
		label.setText("Name: " + System.getProperty("user.name"));
		userBox.add(label);
		label = new JLabel();
		label.setText("Benutzer-Verzeichnis: " + System.getProperty("user.home"));
		userBox.add(label);
		label = new JLabel();
		label.setText("Arbeits-Verzeichnis: " + System.getProperty("user.dir"));
		userBox.add(label);
		infoPane.add("System", osBox);
		infoPane.add("Java-Umgebung", javaBox);
		infoPane.add("Benutzereinstellungen", userBox);
		okButton = new JButton("OK");
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		buttonBox = new Box(BoxLayout.LINE_AXIS);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalGlue());
		// Icons are set only when the client provides them.
		if (evaclient.getIconImages() != null)
			setIconImages(evaclient.getIconImages());
		setTitle(progName + " - System-Informationen");
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		add(infoPane, BorderLayout.CENTER);
		add(buttonBox, BorderLayout.PAGE_END);
		// Enter triggers OK as the default button.
		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", exitAction);
		// pack runs before setLocationRelativeTo so the centring uses the final size.
		pack();
		setLocationRelativeTo(parentComponent);
		// The dialog is modal, so this call blocks and the constructor returns only after the
		// dialog is closed.
		setVisible(true);
	}

	// One kibibyte is equal to 1024 bytes;
	// one mebibyte, to 1024^2 bytes;
	// one gibibyte, to 1024^3 bytes...
	final static long GB = 1024L * 1024L * 1024L;
	final static long MB = 1024L * 1024L;
	final static long KB = 1024L;

	/**
	 * Formatiere ein Byte-String um den Speicher benutzbarer zu machen.
	 * 
	 * @param bytes
	 *          Speichergröße als Bytes
	 * @return lesbarer Wert mit GiB/MiB/KiB/B Angabe
	 */
	public static String longBytesToString(long bytes) {
		if (bytes < KB) {
			return bytes + " B";
		} else if (bytes < MB) {
			// Math.round of the float gives an int count of tenths, and dividing by 10f turns it
			// back into one decimal place.
			return (Math.round(((float) bytes / KB) * 10) / 10f + " KiB").replace(".", ",");
		} else if (bytes < GB) {
			return (Math.round(((float) bytes / MB) * 10) / 10f + " MiB").replace(".", ",");
		} else {
			return (Math.round(((float) bytes / GB) * 10) / 10f + " GiB").replace(".", ",");
		}
	}
}
