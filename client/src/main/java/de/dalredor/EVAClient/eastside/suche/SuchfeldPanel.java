package de.dalredor.EVAClient.eastside.suche;

import com.jidesoft.pane.OutlookTabbedPane;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.eastside.StandardEastSidePane;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Suchfeld der Seitenleiste: durchsucht die Fallakte des Patienten im Terminal ("k f #Text"); die
 * Schaltfläche daneben öffnet die Sucheinstellungen (verborgene Kategorien, ^EVASUCH1).
 */
public class SuchfeldPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** alle offenen Suchfelder, damit setzeVerborgenListe und update alle erreichen */
	private static final List<SuchfeldPanel> PANELS = new CopyOnWriteArrayList<>();
	private static volatile List<String> verborgenListe = new ArrayList<>();

	private final EVAClient evaClient;
	private final StandardEastSidePane eastSidePane;
	private final OutlookTabbedPane outlookTabbedPane;
	private final JTextField suchfeld = new JTextField();
	private final JButton einstellungen = new JButton(Icons.getImageIcon("16", "actions", "document-properties"));

	public SuchfeldPanel(EVAClient evaClient, StandardEastSidePane eastSidePane, OutlookTabbedPane outlookTabbedPane) {
		super(new BorderLayout(2, 0));
		this.evaClient = evaClient;
		this.eastSidePane = eastSidePane;
		this.outlookTabbedPane = outlookTabbedPane;
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		einstellungen.setToolTipText("Sucheinstellungen");
		einstellungen.addActionListener(e -> new SucheinstellungenDialog(this, evaClient).setVisible(true));
		suchfeld.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					suche();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					suchfeld.setText("");
					evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
				}
			}
		});
		add(suchfeld, BorderLayout.CENTER);
		add(einstellungen, BorderLayout.EAST);
		aktualisiere();
		PANELS.add(this);
	}

	/** Startet die Suche in der Fallakte und gibt den Fokus an das Terminal. */
	private void suche() {
		String text = suchfeld.getText().trim();
		if (text.isEmpty()) {
			return;
		}
		// die Treffer zeigt das Terminal, die Reiter der Seitenleiste klappen zu
		outlookTabbedPane.setSelectedIndex(-1);
		evaClient.getSwExecutorService().submit(new FallaktenThread(evaClient, text));
		evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
	}

	private void aktualisiere() {
		List<String> verborgen = verborgenListe;
		suchfeld.setToolTipText("<html>Fallakte durchsuchen (Eingabetaste)"
				+ (verborgen.isEmpty() ? "" : "<br>Nicht durchsucht: " + String.join(", ", verborgen)) + "</html>");
	}

	/** Die in den Sucheinstellungen abgewählten Kategorien (Kürzel). */
	public static void setzeVerborgenListe(List<String> liste) {
		verborgenListe = new ArrayList<>(liste);
	}

	/** Aktualisiert alle Suchfelder nach geänderten Einstellungen. */
	public static void update() {
		for (SuchfeldPanel panel : PANELS) {
			SwingUtilities.invokeLater(() -> {
				panel.aktualisiere();
				panel.eastSidePane.revalidate();
			});
		}
	}

	public void cleanup() {
		suchfeld.setText("");
	}
}
