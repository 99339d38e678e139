/*
 * Shows a full-panel analog clock that drifts across a gradient background, using server time when
 * it can be fetched. init must run before createGUI: it builds the clock, its face and frame
 * paints and two labels, and reads whether leaving needs Ctrl+U. createGUI sizes the clock,
 * installs the close listeners and starts a worker that fetches a time each second off the event
 * thread. On the event thread, process sets hands and labels, steps the clock one pixel toward a
 * random target and renews the gradient at each target. close and cleanup cancel the worker.
 */
package de.dalredor.EVAClient.module.uhr;

import com.jidesoft.gauge.Clock;
import com.jidesoft.gauge.DialConicalPaint;
import com.jidesoft.gauge.DialFrame;
import com.jidesoft.gauge.DialLabel;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class Uhr extends JPanel implements EVAClientGUIPlugin
{

	private int hour;
	private int minute;
	private int second;
	private int paneWidth;
	private int paneHeight;
	/**
	 * Base edge length in pixels; createGUI scales it by the font-size factor and caps it at pane
	 * size minus 20, and it also offsets the clock position.
	 */
	private int clockSize = 250;
	/**
	 * The clock's top-left is placed at (xM - clockSize, yM - clockSize), so xM/yM and the targets
	 * refer to its bottom-right corner.
	 */
	private int targetX;
	private int targetY;
	private int xM;
	private int yM;

	private Random random;

	private EVAClientInterface evaClient;
	private EVAConnector connector;
	private Logger logger;
	private boolean onlyCtrlU;
	private String title;

	private GregorianCalendar heute;

	/**
	 * Written by the worker thread in doInBackground and read on the event thread in process.
	 */
	private volatile boolean isLocalTime = true;
	private GetServerTimeWorker gstw;

	private SimpleDateFormat sdf;

	private Clock clock;
	private DialLabel upperLabel;
	private DialLabel lowerLabel;

	private GradientPaint gradient;
	private Color abasoftRot;

	private String message;

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters)
			throws Exception
	{
		this.evaClient = evaClient;
		this.connector = connector;
		this.logger = logger;

		// The parameters become the status bar text, wrapped in bold HTML; null stays null.
		this.message = parameters;
		if (this.message != null)
		{
			this.message = "<html><b>" + this.message + "</b></html>";
		}

		title = this.evaClient.getTitleString(isPatientRelated(), getPluginName());

		// When this node exists for the current UCI, only Ctrl+U closes the plugin and mouse
		// clicks are ignored.
		onlyCtrlU = this.connector.existsNode(this.evaClient.getUCI(), "^PRM(\"UHRG\")");
		if (onlyCtrlU)
		{
			this.logger.finer("Ausgang aus Uhr nur mit STRG+U m\u00f6glich");
		}
		else
		{
			this.logger.finer("Ausgang aus Uhr mit beliebiger Eingabe");
		}

		heute = new GregorianCalendar();
		sdf = new SimpleDateFormat("EEE, d. MMM yyyy");

		abasoftRot = evaClient.getAbasoftRot();

		random = new Random(System.nanoTime());
		gstw = new GetServerTimeWorker();

		clock = new Clock();

		clock.setOpaque(true);
		// A fully transparent background lets the gradient show around the round dial.
		clock.setBackground(new Color(0, 0, 0, 0));
		clock.setResizeFonts(true);
		clock.setShadowVisible(true);

		upperLabel = new DialLabel(clock, 0.55, 90, evaClient.getUCI());
		upperLabel.setColor(Color.DARK_GRAY);

		lowerLabel = new DialLabel(clock, 0.40, -90, sdf.format(heute.getTime()));
		lowerLabel.setColor(Color.DARK_GRAY);

		Color w = new Color(250, 250, 250);
		Color lg = new Color(175, 175, 180);
		Color g = new Color(170, 170, 175);
		Color dg = new Color(140, 140, 145);
		// The angles and colors arrays pair by index and hold 16 entries each; the frame arrays
		// below hold 10 each.
		float[] angles = { 15f, 30f, 45f, 75f, 105f, 120f, 135f, 165f, 190f, 210f, 230f, 255f, 280f, 300f, 320f, 345f };
		Color[] colors = new Color[] { lg, w, lg, dg, lg, w, lg, dg, lg, w, lg, dg, lg, w, lg, dg };
		clock.setFacePaint(new DialConicalPaint(clock, angles, colors));

		Color b = Color.BLACK;
		Color wh = Color.WHITE;
		float[] angles2 = { 0f, 45f, 75f, 90f, 115f, 135f, 170f, 210f, 270f, 330f };
		Color[] colors2 = new Color[] { b, g, b, wh, b, g, b, g, b, g };
		DialFrame dialFrame = new DialFrame();
		dialFrame.setFill(new DialConicalPaint(clock, angles2, colors2));
		clock.setFrame(dialFrame);

		clock.addDrawable(upperLabel);
		clock.addDrawable(lowerLabel);

		// The hands move only through setValue in process; the clock is added and shown on its
		// first update.
		clock.setRunning(false);
		clock.setVisible(false);

	}

	@Override
	public void createGUI() throws Exception
	{

		// A null layout lets process place the clock with setLocation.
		setLayout(null);

		setPreferredSize(evaClient.getMainPanel().getSize());
		setBackground(Color.BLACK);

		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(final KeyEvent e)
			{
				if (!onlyCtrlU)
				{
					evaClient.closeActivePlugin();
				}
				else
				{
					if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_U)
					{
						evaClient.closeActivePlugin();
					}
				}
			}
		});

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(final MouseEvent e)
			{
				if (!onlyCtrlU)
				{
					evaClient.closeActivePlugin();
				}
			}
		});

		paneWidth = evaClient.getMainPanel().getWidth();
		paneHeight = evaClient.getMainPanel().getHeight();

		// The compound assignment truncates to int: factor 1.2 gives 300, and on a pane 280 wide
		// the cap below cuts it to 260.
		clockSize *= evaClient.getFontSizeFactor();

		if (clockSize >= paneWidth - 20)
		{
			clockSize = paneWidth - 20;
		}
		if (clockSize >= paneHeight - 20)
		{
			clockSize = paneHeight - 20;
		}
		clock.setSize(clockSize, clockSize);

		upperLabel.setFont(upperLabel.getFont().deriveFont(Font.PLAIN, upperLabel.getFont().getSize2D() * 1.6f));
		lowerLabel.setFont(lowerLabel.getFont().deriveFont(Font.PLAIN, lowerLabel.getFont().getSize2D() * 1.3f));

		// Starting at the target makes the first process call pick a new target and build the
		// first gradient at once.
		generateNewTarget();
		xM = targetX;
		yM = targetY;

		// Starts the worker only after the sizes above are set, since process reads them.
		gstw.execute();
	}

	@Override
	public void postShow()
	{
	}

	@Override
	public String getID() {
		return "Uhr";
	}

	@Override
	public String getPluginName() {
		return "Uhr";
	}

	@Override
	public boolean close(final boolean autosave) {
		// Cancels without interrupting; the loop ends at its next isCancelled check, while cleanup
		// also interrupts a running worker.
		gstw.cancel(false);
		return true;
	}

	@Override
	public void save() {
	}

	@Override
	public JPanel getPanel() {
		return this;
	}

	@Override
	public JMenu[] getMenu() {
		return null;
	}

	@Override
	public JPanel getBottomPanel() {
		return new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	}

	@Override
	public boolean isPatientRelated() {
		return false;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void cleanup()
	{
		if (gstw != null && !gstw.isDone())
		{
			gstw.cancel(true);
		}
	}

	@Override
	public boolean isDialog()
	{
		return false;
	}

	@Override
	public JDialog getDialog()
	{
		return null;
	}

	private class GetServerTimeWorker extends SwingWorker<Void, Date>
	{
		@Override
		protected Void doInBackground() throws Exception
		{
			while (!isCancelled())
			{
				// Local time is the default; a failed server call logs a warning and keeps it,
				// with isLocalTime still true.
				Date date = new Date();
				isLocalTime = true;
				if (connector.getEVADirect() != null)
				{
					try
					{
						date = connector.getServerTime();
						isLocalTime = false;
					}
					catch (final RemoteException | MumpsExecuteException e1)
					{
						logger.log(Level.WARNING, "Fehler beim Beziehen der Server-Zeit", e1);
					}
				}
				publish(date);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupt during the sleep cancels the worker, so the loop ends.
					cancel(true);
				}
			}

			return null;
		}

		@Override
		protected void process(final List<Date> dateList)
		{
			// Several published dates can arrive in one call; only the newest is shown.
			Date date = dateList.get(dateList.size() - 1);

			if (date != null)
			{
				if (!isCancelled())
				{
					// The panel size is reread on each tick so a resize is followed.
					paneWidth = getWidth();
					paneHeight = getHeight();

					if (paneWidth > 0 && paneHeight > 0)
					{

						heute.setTime(date);
						hour = heute.get(GregorianCalendar.HOUR);
						minute = heute.get(GregorianCalendar.MINUTE);
						second = heute.get(GregorianCalendar.SECOND);

						// The hands use 60 steps per turn and HOUR runs 0 to 11; at 3:30 the hour
						// value is 15 + 30 * 5 / 60 = 17.5, halfway between 3 and 4.
						clock.setValue("seconds", second);
						clock.setValue("minutes", minute);
						// Stundenzeiger auf der 60er-Skala des Zifferblatts
						clock.setValue("hours", Double.valueOf((hour * 5.0) + ((minute * 5.0) / 60.0)));

						upperLabel.setLabel((isLocalTime) ? "Clientzeit" : evaClient.getUCI());
						lowerLabel.setLabel(sdf.format(Long.valueOf(date.getTime())));

						// A new target is drawn when the old one is reached or lies outside a
						// shrunken pane; each one brings a new cyclic gradient from the red at the
						// top-left to a random point.
						if ((xM == targetX && yM == targetY) || (targetX > paneWidth || targetY > paneHeight))
						{
							generateNewTarget();
							gradient = new GradientPaint(0, 0, abasoftRot, paneWidth * random.nextFloat(), paneHeight
									* random.nextFloat(), Color.BLACK, true);
							repaint();
						}

						// Pulls the position back inside the pane after it shrinks.
						if (xM > paneWidth)
						{
							xM = paneWidth;
						}
						if (yM > paneHeight)
						{
							yM = paneHeight;
						}

						// Each tick moves at most one pixel per axis, so the clock goes diagonally
						// until one coordinate matches, then straight.
						if (xM > targetX)
						{
							xM--;
						}
						else
						{
							if (xM < targetX)
							{
								xM++;
							}
						}
						if (yM > targetY)
						{
							yM--;
						}
						else
						{
							if (yM < targetY)
							{
								yM++;
							}
						}

						// With targets in [clockSize, pane size) the top-left stays at or above
						// zero and the whole clock stays inside the pane.
						clock.setLocation(xM - clockSize, yM - clockSize);

						// Runs once: the first update adds and shows the clock and sets the status
						// bar message.
						if (!clock.isVisible())
						{
							add(clock);
							clock.setVisible(true);
							evaClient.setStatusbarText(message);
						}
					}
				}
			}
		}
	}

	@Override
	public void paintComponent(final Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D) g;

		g2d.setPaint(gradient);
		// Covers the whole panel with the current gradient behind the clock.
		g2d.fillRect(0, 0, getWidth(), getHeight());

	}

	private void generateNewTarget()
	{
		// A pane of zero size leaves the previous target unchanged.
		if (paneWidth > 0 && paneHeight > 0)
		{

			// Each axis is redrawn until it is at least clockSize, so targets lie in [clockSize,
			// pane size). An axis where the pane is not larger than clockSize uses the pane size.
			if (paneWidth > clockSize)
			{
				do
				{
					// nextInt gives 0 to paneWidth - 1; with pane 800 and clockSize 250, draws
					// below 250 are retried until one of 250 to 799 comes up.
					targetX = random.nextInt(paneWidth);
				}
				while (targetX < clockSize);
			}
			else
			{
				// For example a pane 200 wide with clockSize 250 gives targetX 200, putting the
				// clock's left edge at -50.
				targetX = paneWidth;
			}
			if (paneHeight > clockSize)
			{
				do
				{
					targetY = random.nextInt(paneHeight);
				}
				while (targetY < clockSize);
			}
			else
			{
				targetY = paneHeight;
			}
		}
	}
}
