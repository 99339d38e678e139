/*
 * Shows one ring with the combined progress of the active mass-mail jobs that involve this
 * workplace, and hides itself while there are none. The caller passes job collections to refresh,
 * which sums the counts and sets the visibility. The constructor only builds the ring and leaves
 * the panel hidden. A click loads the configured passwords from the server, asks for one if any
 * exist, and then starts the MASSMAIL plugin.
 */
package de.dalredor.EVAClient.module.massmail;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.zeiterfassung.stechuhr.gui.CircleProgressBar;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Zeigt den Fortschritt laufender Massenversände als Ring an. Ein Klick öffnet (ggf. nach Passwortabfrage)
 * das Massenversand-Modul.
 */
public class MassMailStatusPanel extends JPanel
{
	private static final Color		RING_COLOR		= new Color(0, 120, 215);	// Windows-Blau
	private static final Color		RING_TRACK_COLOR	= new Color(200, 200, 200);
	@SuppressWarnings("unused")
	private final EVAClient			evaClient;
	/** zur Abfrage, ob es einen aktuellen (Teil-)Versand gibt (Filter auf die eigene Workplace-Nummer). */
	private final MassMailManager	manager;
	private final CircleProgressBar	progressRing	= new CircleProgressBar();

	MassMailStatusPanel(EVAClient evaClient, MassMailManager manager)
	{
		super(new BorderLayout());
		this.evaClient = evaClient;
		this.manager = manager;
		// The same scaled size is set as preferred, minimum and maximum size, so the layout keeps
		// the ring square at its base size of 22.
		int ringSize = Icons.getScaledSizeInt(22);
		progressRing.setPreferredSize(new Dimension(ringSize, ringSize));
		progressRing.setMinimumSize(new Dimension(ringSize, ringSize));
		progressRing.setMaximumSize(new Dimension(ringSize, ringSize));
		progressRing.setCenterIcon(Icons.getUnscaledImageIcon("16", "actions", "mail-reply-list"));
		progressRing.setProgressBarColor(RING_COLOR);
		progressRing.setProgressBarSecondColor(RING_TRACK_COLOR);
		// The ring's button area takes the panel's background colour, so it blends into the
		// surrounding bar.
		progressRing.setButtonColor(getBackground());
		progressRing.setToolTipText("Massenversand aktiv – Klick für Details");
		progressRing.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		progressRing.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mousePressed(MouseEvent e)
			{
				ArrayList<String> passwords = new ArrayList<>();
				try
				{
					// Of the globals the connector returns for this query, only entries with
					// exactly one index are kept, and that index becomes a password; the
					// one-element arrays are flattened into the list.
					passwords.addAll(evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KZ", 1, new String[] { "WELVEDOR_MASSMAIL" })
							.getGlobals()
							.stream()
							.map(Global::getIndizes)
							.filter(a -> a.length == 1)
							.flatMap(Arrays::stream)
							.collect(Collectors.toList()));
				}
				catch (MumpsExecuteException | RemoteException ex)
				{
					// On failure the module is not opened, because the password cannot be checked.
					evaClient.getLogger().log(Level.WARNING, "EVA-Mail-Massenversand: Passwörter konnten nicht abgerufen werden", ex);
					return;
				}
				// With no password configured, the module opens at once without a prompt.
				if (!passwords.isEmpty())
				{
					boolean passwordCorrect = false;
					// There are up to three attempts. An empty entry ends the loop early, and
					// because passwordCorrect stays false the module is then not opened, the same
					// as after three wrong entries. The assignment inside the condition runs only
					// for a non-empty entry.
					for (int i = 0; i < 3; i++)
					{
						String password = MultiInputDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
								"EVA-Mail: Massenversand",
								"Passwort eingeben",
								"Bitte geben Sie das Passwort für den EVA-Mail-Massenversand ein:",
								"N='Passwort',T='P'");
						if (password.isEmpty() || (passwordCorrect = passwords.contains(password)))
						{
							break;
						}
					}
					if (!passwordCorrect)
					{
						return;
					}
				}
				evaClient.startPlugin("MASSMAIL", false);
			}

		});
		setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		add(progressRing, BorderLayout.CENTER);
		// The panel stays hidden until refresh finds a matching active job.
		setVisible(false);
	}

	/**
	 * Only jobs that are active and involve this workplace count, and sent and failed mails both
	 * count as processed. Example: jobs of 100 and 50 mails, with 30 sent plus 5 errors and 10
	 * sent, give the ring 45 of 150.
	 */
	void refresh(Collection<MassMailJob> jobs)
	{
		int totalSum = 0;
		int processedSum = 0;
		boolean anyActive = false;
		for (MassMailJob job : jobs)
		{
			if (job.isActive() && manager.isWorkplaceInvolved(job))
			{
				anyActive = true;
				totalSum += job.getTotalCount();
				processedSum += job.getSentCount() + job.getErrorCount();
			}
		}
		// A maximum of at least 1 keeps the ring's maximum from being 0 when no matching job has
		// any mails.
		progressRing.setMaximum(Math.max(totalSum, 1));
		progressRing.setValue(processedSum);
		setVisible(anyActive);
		if (anyActive)
		{
			repaint();
		}
	}
}
