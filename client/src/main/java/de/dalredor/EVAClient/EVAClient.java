/*
 * Starts the workstation window: main sets up logging, a lock and the look and feel, then start
 * connects the EVAConnector, builds the frame on the EDT, connects the terminal and starts the
 * poller, telephony, worker plugins and a periodic message check. The centre area is a CardLayout
 * that switches between the terminal, the head GUI plugin and a logo. GUI plugins live in
 * activePlugins with the newest first, and that head drives the card, title, menus and bottom
 * panel. Worker plugins each run on their own daemon thread and are tracked in workerPlugins.
 * Patient and session state is written from any thread, while every GUI change is queued to the
 * EDT.
 */
package de.dalredor.EVAClient;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.connection.ConnectionException;
import de.dalredor.EVAClient.connection.ConnectorListener;
import de.dalredor.EVAClient.connection.TerminalConnector;
import de.dalredor.EVAClient.dialogs.InfoDialog;
import de.dalredor.EVAClient.eastside.StandardEastSidePane;
import de.dalredor.EVAClient.helpers.AlertPopup;
import de.dalredor.EVAClient.helpers.DemoMenu;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.EVAClientLockHelper;
import de.dalredor.EVAClient.helpers.EventDispatchThreadWatcher;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.LogfileFormatter;
import de.dalredor.EVAClient.helpers.LoggerExceptionHandler;
import de.dalredor.EVAClient.helpers.LogoPanel;
import de.dalredor.EVAClient.helpers.SplashScreenHelper;
import de.dalredor.EVAClient.helpers.Version;
import de.dalredor.EVAClient.module.TAPI.TAPIDemoFrame;
import de.dalredor.EVAClient.module.massmail.MassMailManager;
import de.dalredor.EVAClient.tapi.core.TAPICallManager;
import de.dalredor.EVAClient.tapi.nat.NativeWrapper;
import de.dalredor.EVAClient.terminal.CMDPoller;
import de.dalredor.EVAClient.terminal.PatientTimerPanel;
import de.dalredor.EVAClient.terminal.TerminalPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Hauptfenster des EVA Arbeitsplatzes: Terminal zum Server, Seitenleiste, Statuszeile und die Plugins, die
 * es über ihre ID startet. Wird von {@link Starter} in einer eigenen JVM gestartet.<br>
 * Programmparameter: --nosplash, --demo (Demo-Modus mit Demo-Menü), --answerback=&lt;Wert&gt;,
 * --remoteuser=&lt;0|1&gt; (an die SSH-Verbindung), --uci=&lt;UCI&gt;.
 */
public class EVAClient implements EVAClientInterface, ConnectorListener, EVADirectListener
{
	public static final Color abasoftRot = new Color(190, 20, 30);
	public static final Color abasoftBlau = new Color(0, 80, 150);

	private static final Logger staticLogger = Logger.getLogger("EVAClient");

	/**
	 * Keys of the cards in mainPanel. The logo and plugin cards are added in the constructor; the
	 * terminal card is added only in createFrame, which is why showTerminal falls back to the logo
	 * while terminalPanel is null.
	 */
	private static final String CARD_TERMINAL = "TERMINAL";
	private static final String CARD_PLUGIN = "PLUGIN";
	private static final String CARD_LOGO = "LOGO";

	/**
	 * Skalierung des Terminals: "SIZE" passt die Schrift der Fenstergröße an, "FONT" nutzt die feste
	 * Schriftgröße.
	 */
	public ByReference<String> scale = new ByReference<>("SIZE");

	/**
	 * Einstellungen der Seitenleiste; TerminalPanel meldet seine Einstellungen hier an.
	 */
	public ConfigurableObject eastSideSettings;

	private final Logger logger;
	private final boolean demoMode;
	/**
	 * True when the class is not loaded from a path ending in ".jar", for example a classes
	 * directory. main uses the same test to decide on console logging.
	 */
	private final boolean startFromIde = !EVAClient.class.getProtectionDomain().getCodeSource().getLocation().toString()
			.toLowerCase().endsWith(".jar");

	/**
	 * This order is the order of readConfig in the constructor, of writeConfig in shutdown and of
	 * the tabs in showSettingsDialog.
	 */
	private final LinkedList<ConfigurableObject> allSettings = new LinkedList<>();
	private final ConfigurableObject guiSettings;
	private final ConfigurableObject connectionSettings;
	private final ConfigurableObject terminalSettings;
	private final ConfigurableObject tapiSettings;

	/**
	 * These holders are bound to settings through addSetting. The defaults written here are
	 * replaced by readConfig in the constructor, so their values are meaningful only after
	 * construction.
	 */
	private final ByReference<Float> fontSizeFactor = new ByReference<>(1.0f);
	private final ByReference<String> serverIP = new ByReference<>("127.0.0.1");
	private final ByReference<String> connectString = new ByReference<>("");
	private final ByReference<Integer> fontSize = new ByReference<>(14);
	private final ByReference<Integer> columns = new ByReference<>(80);
	private final ByReference<Integer> lines = new ByReference<>(25);
	private final ByReference<Boolean> antiAliasing = new ByReference<>(true);
	private final ByReference<Boolean> headremarkrow = new ByReference<>(false);
	private final ByReference<Boolean> telephoneEnabled = new ByReference<>(false);
	private final ByReference<Long> telephoneLine = new ByReference<>(0L);

	/**
	 * Both pools use daemon threads so they cannot keep the JVM alive. The scheduled pool runs the
	 * message check, and both are stopped with shutdownNow in shutdown.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2, daemonThreads("EVAClient-Scheduler"));
	private final ExecutorService swExecutorService = Executors.newCachedThreadPool(daemonThreads("EVAClient-Worker"));

	private final JPanel mainPanel = new JPanel(new CardLayout());
	private final JPanel logoCard = new JPanel(new BorderLayout());
	private final JPanel pluginCard = new JPanel(new BorderLayout());
	private final JPanel bottomArea = new JPanel(new BorderLayout());
	private final JPanel statusBar = new JPanel(new BorderLayout());
	private final JPanel rightStatusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
	private final JLabel statusLabel = new JLabel(" ");
	private final JLabel patientLabel = new JLabel(" ");
	private final JLabel messageLabel = new JLabel();
	private JFrame mainFrame;
	private JMenu[] currentMenus;
	private JPanel currentBottomPanel;

	private final LinkedList<EVAClientGUIPlugin> activePlugins = new LinkedList<>();
	/**
	 * Guarded by synchronizing on the list itself. startWorker uses it to refuse duplicates, each
	 * worker thread removes itself, and shutdown stops the workers in it.
	 */
	private final List<EVAClientWorkerPlugin> workerPlugins = new LinkedList<>();
	/**
	 * Guarded by synchronizing on the list. Notification always works on a copy from
	 * getEVADirectListeners.
	 */
	private final List<EVADirectListener> evaDirectListeners = new LinkedList<>();

	private final String evaRandomID;
	private EVAConnector evaConnector;
	private TerminalConnector terminalConnector;
	private TerminalPanel terminalPanel;
	private TAPICallManager tapiCallManager;
	private TAPIDemoFrame tapiDemoFrame;
	private JMenu demoMenu;
	private MassMailManager massMailManager;
	private PatientTimerPanel patientTimerPanel;
	private CMDPoller cmdPoller;
	/**
	 * Set when a plugin is started with hideBeforeShow; finishPlugin shows the frame again and
	 * clears the flag.
	 */
	private boolean hiddenForPlugin;

	/**
	 * Filled from the server in start. It stays 0 when the connection fails, and it appears in the
	 * title and in the message-count command.
	 */
	private int eio;
	private String uci = "EVA";
	private String tmUCI = "";
	private String tvUCI = "";
	private String zerfUCI = "";
	private String dokumentationsKuerzel = "";
	private String dkZerf = "";
	/**
	 * Volatile because setPatientID may be called off the EDT, while the ID and name are read in
	 * invokeLater lambdas, in title building and in setTimeTrackerStatus on swExecutorService.
	 */
	private volatile long patientID;
	private volatile String patientName = "";
	private String pathToEvaext = "";
	private String pathToEvaextEio = "";

	private final Font plainMonospacedFont;
	private final Font boldMonospacedFont;

	/**
	 * Legt die Einstellungen und die Oberflächen-Container an; {@link #start(String, String, SplashScreenHelper)}
	 * verbindet und zeigt das Fenster.
	 */
	EVAClient(final Logger logger, final boolean demoMode) throws ConfigurableObjectException
	{
		this.logger = logger;
		this.demoMode = demoMode;

		// Eight random bytes become the session ID used in mail print job names.
		final byte[] random = new byte[8];
		new SecureRandom().nextBytes(random);
		final StringBuilder id = new StringBuilder();
		for (final byte b : random)
		{
			// Each byte maps to a value from 10 to 99, so every byte adds exactly two digits and
			// the ID has 16 digits. For example, byte -1 gives 255 % 90 + 10 = 85.
			id.append((b & 0xFF) % 90 + 10);
		}
		evaRandomID = id.toString();

		// An empty identifier is shown as the tab "allgemein" in the settings dialog. The factor
		// is limited to 0.8 to 3.0.
		guiSettings = new SingletonConfigurableObject("");
		guiSettings.addSetting("GUIFontSizeFactor", "Schriftgröße (Faktor)", fontSizeFactor, 1.0f, 0.8f, 3.0f)
				.setMnemonicKeyCode(KeyEvent.VK_G);

		connectionSettings = new SingletonConfigurableObject("connection");
		connectionSettings.addSetting("ServerIP", "Server-Adresse", serverIP, "127.0.0.1").setMnemonicKeyCode(KeyEvent.VK_A);
		connectionSettings.addSetting("ConnectString", "Terminal-Verbindung (ssh://… oder telnet://…, leer: telnet://Server-Adresse)",
				connectString, "").setMnemonicKeyCode(KeyEvent.VK_V);
		// These settings get fresh holders that are not kept in fields. Their values are reachable
		// only through connectionSettings, which is handed to TerminalConnector.getConnector.
		connectionSettings.addSetting("SSH-PubkeyAuthentication", "SSH: Anmeldung mit Schlüssel", new ByReference<>(false), false);
		connectionSettings.addSetting("SSH-Compression", "SSH: Komprimierung", new ByReference<>(true), true);
		connectionSettings.addSetting("ServerAliveInterval", "SSH: Keep-Alive-Intervall (s, 0 aus)", new ByReference<>(0), 0, 0, 3600);
		connectionSettings.addSetting("Answerback", "Answerback", new ByReference<>(""), "");
		connectionSettings.addSetting("SSH-RemoteHostUser", "SSH: Benutzer und Rechner übermitteln", new ByReference<>(false), false);

		terminalSettings = new SingletonConfigurableObject("terminal");
		terminalSettings.addSetting("Scale", "Skalierung (SIZE: an Fenstergröße, FONT: feste Schriftgröße)", scale, "SIZE");
		// Minimum and maximum follow the default. For example, Columns defaults to 80 within 80 to
		// 300, and Lines to 25 within 24 to 100.
		terminalSettings.addSetting("FontSize", "Schriftgröße", fontSize, 14, 6, 72).setMnemonicKeyCode(KeyEvent.VK_S);
		terminalSettings.addSetting("Columns", "Spalten", columns, 80, 80, 300).setMnemonicKeyCode(KeyEvent.VK_P);
		terminalSettings.addSetting("Lines", "Zeilen", lines, 25, 24, 100).setMnemonicKeyCode(KeyEvent.VK_Z);
		terminalSettings.addSetting("AntiAliasing", "Kantenglättung", antiAliasing, true).setMnemonicKeyCode(KeyEvent.VK_K);
		terminalSettings.addSetting("Headremarkrow", "Bemerkungszeile im Patientenkopf", headremarkrow, false);
		terminalSettings.addSetting("headremarkcolor", "Farbe der Bemerkungszeile", new ByReference<>("1"), "1");

		// No settings are added here, so showSettingsDialog shows a tab for it only once settings
		// have been added to it elsewhere.
		eastSideSettings = new SingletonConfigurableObject("eastside");

		tapiSettings = new SingletonConfigurableObject("tapi");
		tapiSettings.addSetting("Enabled", "Telefonie aktiviert", telephoneEnabled, false).setMnemonicKeyCode(KeyEvent.VK_T);
		tapiSettings.addSetting("Line", "Leitung (permanente ID)", telephoneLine, 0L);
		tapiSettings.addSetting("CountryCode", "Landesvorwahl", new ByReference<>("49"), "49");
		tapiSettings.addSetting("AreaCode", "Ortsvorwahl", new ByReference<>(""), "");
		tapiSettings.addSetting("DialPrefix", "Amtsholung", new ByReference<>(""), "");
		tapiSettings.addSetting("DialPrefixIncomingCall", "Präfix eingehender Anrufe", new ByReference<>(""), "");
		tapiSettings.addSetting("PrfxMode", "Präfix-Modus", new ByReference<>(false), false);
		tapiSettings.addSetting("MyPhoneNumber", "Nur Anrufe an diese Nummer", new ByReference<>(""), "");

		allSettings.addAll(Arrays.asList(guiSettings, connectionSettings, terminalSettings, eastSideSettings, tapiSettings));
		for (final ConfigurableObject settings : allSettings)
		{
			settings.readConfig();
		}
		// Set only after readConfig, so icons loaded from now on use the stored factor rather than
		// the default 1.0.
		Icons.setFontSizeFactor(fontSizeFactor.value);

		// The size is rounded from 12 points, so a factor of 1.25 gives 15 and a factor of 0.8
		// gives 10 (9.6 rounded).
		plainMonospacedFont = new Font(Font.MONOSPACED, Font.PLAIN, Math.round(12 * fontSizeFactor.value));
		boldMonospacedFont = plainMonospacedFont.deriveFont(Font.BOLD);

		// Both cards exist before start, so showLogo works even if createFrame never runs.
		logoCard.add(new LogoPanel(), BorderLayout.CENTER);
		mainPanel.add(logoCard, CARD_LOGO);
		mainPanel.add(pluginCard, CARD_PLUGIN);
	}

	/**
	 * Startroutine
	 */
	public static void main(final String[] args)
	{
		final long startTime = System.currentTimeMillis();
		final List<String> arguments = Arrays.asList(args);
		String answerback = null;
		String remoteuser = null;
		String argUCI = null;
		// Only these three prefixes are read; if one is repeated, the last occurrence wins. Flags
		// such as --demo and --nosplash are checked through the arguments list instead.
		for (final String arg : args)
		{
			if (arg.startsWith("--answerback="))
			{
				answerback = arg.substring("--answerback=".length());
			}
			else if (arg.startsWith("--remoteuser="))
			{
				remoteuser = arg.substring("--remoteuser=".length());
			}
			else if (arg.startsWith("--uci="))
			{
				argUCI = arg.substring("--uci=".length());
			}
		}

		// The static logger is configured once here and passed into the instance, so static and
		// instance logging share the same handlers.
		final Logger logger = staticLogger;
		logger.setLevel(Level.INFO);
		try
		{
			new File("log").mkdirs();
			// The file rotates over up to five generations of about 5,000,000 bytes each, and %g
			// takes 0 to 4. Because append is false, each start begins a fresh rotation.
			final FileHandler fileHandler = new FileHandler("log/EVAClient.%g.log", 5_000_000, 5, false);
			fileHandler.setFormatter(new LogfileFormatter());
			fileHandler.setEncoding("UTF-8");
			logger.addHandler(fileHandler);
		}
		catch (final IOException e)
		{
			logger.log(Level.WARNING, "Die Logdatei kann nicht angelegt werden", e);
		}
		// This is the same jar test as startFromIde: outside a jar, records also go to the console
		// at every level the logger lets through.
		if (!EVAClient.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(".jar"))
		{
			final ConsoleHandler consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.ALL);
			logger.addHandler(consoleHandler);
		}
		// Stops records from also reaching the root logger's handlers, so nothing is printed
		// twice.
		logger.setUseParentHandlers(false);
		LoggerExceptionHandler.registerExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new LoggerExceptionHandler(logger));
		logger.log(Level.INFO, "Start " + getProductName() + " " + Version.getVersion() + " " + arguments);

		final SplashScreenHelper splash = new SplashScreenHelper(logger, !arguments.contains("--nosplash"), startTime);
		splash.setMessage(5, "Einstellungen werden gelesen");
		// Every failure path below deletes the lock before exiting, and shutdown deletes it too.
		EVAClientLockHelper.createLock(logger);

		try
		{
			final EVAClient evaClient = new EVAClient(logger, arguments.contains("--demo"));
			// The UCI from --uci is applied before start, so the server lookups in start already
			// use it. An empty value keeps the default.
			if (argUCI != null && !argUCI.isEmpty())
			{
				evaClient.uci = argUCI;
			}
			// This runs after the constructor because the font factor comes from the stored
			// settings.
			setLookAndFeel(logger, evaClient.getFontSizeFactor());
			evaClient.start(answerback, remoteuser, splash);
		}
		catch (final Exception e)
		{
			// This catches anything thrown by the constructor or by start, including a failure
			// inside createFrame passed on by invokeAndWait, and then exits with status 1.
			logger.log(Level.SEVERE, "Fehler beim Start", e);
			splash.dispose();
			JOptionPane.showMessageDialog(null, "Fehler beim Start des " + getProductName() + ": " + e.getMessage(),
					getProductName(), JOptionPane.ERROR_MESSAGE);
			EVAClientLockHelper.deleteLock(logger);
			System.exit(1);
		}
	}

	private static void setLookAndFeel(final Logger logger, final float fontSizeFactor)
	{
		try
		{
			// Nimbus is chosen only when the JDK ships the Windows look-and-feel class; otherwise
			// the default look and feel stays.
			for (final LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				// jide-oss bricht unter Nimbus ab, wenn das JDK kein Windows-Look&Feel mitbringt (z. B. Linux): dort bleibt Metal
				if ("Nimbus".equals(info.getName()) && ClassLoader.getSystemResource("com/sun/java/swing/plaf/windows/WindowsLookAndFeel.class") != null)
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
			final UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
			final Font font = uiDefaults.getFont("defaultFont");
			// With a factor of 1.0 nothing changes. A 12-point default font with a factor of 1.5
			// becomes 18 points.
			if (font != null && fontSizeFactor != 1.0f)
			{
				uiDefaults.put("defaultFont", font.deriveFont(font.getSize2D() * fontSizeFactor));
			}
		}
		catch (final Exception e)
		{
			logger.log(Level.WARNING, "Fehler beim Setzen des Look&Feel", e);
		}
	}

	/**
	 * Verbindet mit dem Server, baut das Hauptfenster, verbindet das Terminal und startet die Dienste.
	 */
	void start(final String answerback, final String remoteuser, final SplashScreenHelper splash) throws Exception
	{
		// The order matters: server connection, then frame, then terminal, then services, and the
		// window is shown last.
		splash.setMessage(20, "Verbindung zum Server " + serverIP.value);
		evaConnector = new EVAConnector(logger);
		try
		{
			// A failure here is only reported and start carries on. eio then stays 0 and both
			// evaext paths stay empty.
			evaConnector.connect(serverIP.value);
			evaConnector.registerEVADirectListener(this);
			eio = evaConnector.getMyEIO(null, null);
			pathToEvaext = evaConnector.getPathToEvaextOnServer();
			pathToEvaextEio = evaConnector.getMyEvaext(uci, eio);
		}
		catch (RemoteException | MumpsExecuteException | RuntimeException e)
		{
			logger.log(Level.SEVERE, "Keine Verbindung zum Server " + serverIP.value, e);
			JOptionPane.showMessageDialog(null, "Keine Verbindung zum Server " + serverIP.value + ":\n" + e.getMessage(),
					getProductName(), JOptionPane.WARNING_MESSAGE);
		}
		// tmUCI is still empty unless setSessionInfo has run, so all three UCIs default to the
		// session UCI.
		if (tmUCI.isEmpty())
		{
			tmUCI = uci;
			tvUCI = uci;
			zerfUCI = uci;
		}

		splash.setMessage(50, "Hauptfenster wird aufgebaut");
		// invokeAndWait makes the frame and terminalPanel exist before connectTerminal uses them
		// on this thread.
		SwingUtilities.invokeAndWait(this::createFrame);

		splash.setMessage(70, "Terminal wird verbunden");
		connectTerminal(answerback, remoteuser);

		splash.setMessage(85, "Dienste werden gestartet");
		// A daemon thread, so it does not keep the JVM alive. shutdown interrupts it.
		cmdPoller = new CMDPoller(1000, null, null, this);
		cmdPoller.setDaemon(true);
		cmdPoller.start();
		startTelephony();
		startWorkerPlugins();
		// The first run comes after 5 seconds, then each run starts 60 seconds after the previous
		// one ends. Exceptions are caught because one escaping the task would cancel all later
		// runs of scheduleWithFixedDelay.
		scheduledExecutorService.scheduleWithFixedDelay(() -> {
			try
			{
				updateMessageStatus();
			}
			catch (RemoteException | MumpsExecuteException e)
			{
				logger.log(Level.FINE, "Nachrichtenstatus nicht lesbar", e);
			}
		}, 5, 60, TimeUnit.SECONDS);
		try
		{
			new EventDispatchThreadWatcher(30_000, logger).start();
		}
		catch (final Exception e)
		{
			logger.log(Level.WARNING, "EDT-Überwachung nicht gestartet", e);
		}
		// massMailManager was created in createFrame, which has already run, so it is not null
		// here.
		massMailManager.onSessionStarted();

		splash.setMessage(100, "Fertig");
		splash.dispose();
		// The frame is made visible on the EDT only after the splash is gone, and the terminal
		// card is selected at the same time.
		SwingUtilities.invokeLater(() -> {
			mainFrame.setVisible(true);
			showTerminal();
		});
	}

	private void createFrame()
	{
		mainFrame = new JFrame(getTitleString(true, ""));
		mainFrame.setIconImages(getIconImages());
		// DO_NOTHING_ON_CLOSE routes the close button through shutdown, which can leave the window
		// open if a plugin refuses to close.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				shutdown();
			}
		});

		// These two must exist before assembleRightStatusPanel below, which adds them only when
		// they are not null.
		massMailManager = new MassMailManager(this);
		patientTimerPanel = new PatientTimerPanel(this);
		patientTimerPanel.setVisible(false);
		statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		patientLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		messageLabel.setIcon(Icons.getImageIcon("16", "actions", "mail-message-new"));
		messageLabel.setVisible(false);
		// A click on the message icon opens the plugin "MESS" in the main window.
		messageLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final java.awt.event.MouseEvent e)
			{
				startPlugin("MESS", false);
			}
		});
		final JPanel leftStatusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftStatusPanel.add(patientLabel);
		leftStatusPanel.add(statusLabel);
		statusBar.add(leftStatusPanel, BorderLayout.CENTER);
		statusBar.add(rightStatusPanel, BorderLayout.EAST);
		statusBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		// Starts without the call tray; startTelephony rebuilds the panel with the tray once the
		// line is open.
		assembleRightStatusPanel(false);

		final JPanel content = new JPanel(new BorderLayout());
		content.add(mainPanel, BorderLayout.CENTER);
		final JPanel south = new JPanel(new BorderLayout());
		south.add(bottomArea, BorderLayout.CENTER);
		south.add(statusBar, BorderLayout.SOUTH);
		content.add(south, BorderLayout.SOUTH);
		mainFrame.setContentPane(content);

		// The terminal card is added only here, after the content pane is set.
		terminalPanel = new TerminalPanel(this);
		mainPanel.add(terminalPanel, CARD_TERMINAL);
		// TerminalPanel.init braucht die RootPane, also das Fenster
		terminalPanel.init(fontSize.value, columns.value, lines.value, "SIZE".equals(scale.value), antiAliasing.value,
				headremarkrow.value);
		// Created even when telephony is off; startTelephony initialises it only when telephony is
		// enabled.
		tapiCallManager = new TAPICallManager(this);
		if (demoMode)
		{
			tapiDemoFrame = new TAPIDemoFrame(this, tapiSettings);
		}
		// The terminal's menu and buttons are the first to fill the menu bar and the bottom area.
		setMenuBar(terminalPanel.getMenu());
		setBottomPanel(terminalPanel.getButtonPanel());

		mainFrame.pack();
		// pack gives the frame a size to return to before it is maximised.
		mainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		mainFrame.setLocationRelativeTo(null);
	}

	private void connectTerminal(final String answerback, final String remoteuser)
	{
		final String connect = connectString.value.isEmpty() ? "telnet://" + serverIP.value : connectString.value;
		try
		{
			// The connection settings and both command-line values go to the connector factory.
			terminalConnector = TerminalConnector.getConnector(connect, logger, connectionSettings, answerback, remoteuser);
			terminalConnector.register(this);
			terminalConnector.connect(connect, 10_000);
			terminalConnector.setTerminalSize(columns.value, lines.value, 0, 0);
			terminalPanel.connect(terminalConnector);
		}
		catch (final ConnectionException | RuntimeException e)
		{
			// The failure is logged and shown in the status bar instead of aborting start.
			logger.log(Level.SEVERE, "Das Terminal konnte nicht verbunden werden: " + connect, e);
			setStatusbarText("Terminal nicht verbunden: " + e.getMessage());
		}
	}

	/**
	 * Telefonie über die native TAPI-Bibliothek; ohne sie bleibt die Telefonie aus.
	 */
	private void startTelephony()
	{
		// Disabled telephony returns at once, so the call tray is never added and
		// isTelephoneCallEnabled stays false.
		if (!telephoneEnabled.value)
		{
			return;
		}
		try
		{
			// setReady is reached only after the line has been opened and the listener started.
			tapiCallManager.initialize(tapiSettings, getRealServerIP());
			final NativeWrapper wrapper = tapiCallManager.initWrapperInstance();
			wrapper.lineOpen(wrapper.getLineIndexByPermanentId(telephoneLine.value));
			wrapper.startListener();
			tapiCallManager.setReady();
			// startTelephony runs on the start thread, so the status bar rebuild is queued to the
			// EDT.
			SwingUtilities.invokeLater(() -> assembleRightStatusPanel(true));
		}
		catch (final Exception | UnsatisfiedLinkError e)
		{
			logger.log(Level.WARNING, "Die Telefonie ist nicht verfügbar", e);
			// UnsatisfiedLinkError is caught as well, so a missing native library only switches
			// telephony off instead of ending start.
			tapiCallManager.releaseLock();
		}
	}

	private void startWorkerPlugins()
	{
		// Every known ID is located, but only worker plugins are started here, each with empty
		// parameters.
		for (final String id : EVAClientPluginLocator.getAllPluginIDs(logger))
		{
			final EVAClientPlugin plugin = EVAClientPluginLocator.locateID(logger, id);
			if (plugin instanceof EVAClientWorkerPlugin)
			{
				startPlugin(plugin, "", false);
			}
		}
	}

	/**
	 * Baut den rechten Teil der Statuszeile neu auf.
	 * 
	 * @param showCallTray <code>true</code>: mit der Anrufleiste der Telefonie
	 */
	public void assembleRightStatusPanel(final boolean showCallTray)
	{
		// The panel is rebuilt in a fixed order: message icon, mass-mail status, patient timer,
		// then the optional call tray.
		rightStatusPanel.removeAll();
		rightStatusPanel.add(messageLabel);
		if (massMailManager != null)
		{
			rightStatusPanel.add(massMailManager.getStatusPanel());
		}
		if (patientTimerPanel != null)
		{
			rightStatusPanel.add(patientTimerPanel);
		}
		if (showCallTray && tapiCallManager != null && tapiCallManager.getCallTray() != null)
		{
			rightStatusPanel.add(tapiCallManager.getCallTray());
		}
		rightStatusPanel.revalidate();
		rightStatusPanel.repaint();
	}

	/**
	 * Beendet den Arbeitsplatz.
	 */
	public void shutdown()
	{
		// Plugins that refuse close(true) stay in activePlugins. shutdown then returns and the
		// application keeps running.
		closeAllActivePlugins();
		if (!activePlugins.isEmpty())
		{
			return;
		}
		final List<EVAClientWorkerPlugin> workers;
		// The list is copied under the lock because worker threads remove themselves from it in
		// finally while the loop runs.
		synchronized (workerPlugins)
		{
			workers = new ArrayList<>(workerPlugins);
		}
		for (final EVAClientWorkerPlugin worker : workers)
		{
			// Workers are interrupted and waited for one after another, so the waits add up with
			// the number of workers.
			worker.interrupt();
			worker.waitUntilStopped(5000);
		}
		if (cmdPoller != null)
		{
			cmdPoller.interrupt();
		}
		if (tapiCallManager != null)
		{
			tapiCallManager.shutdown();
		}
		// Settings are written before any connection is closed. A failure is logged per object and
		// the rest are still written.
		for (final ConfigurableObject settings : allSettings)
		{
			try
			{
				settings.writeConfig();
			}
			catch (final ConfigurableObjectException e)
			{
				logger.log(Level.WARNING, "Einstellungen nicht gespeichert: " + settings.getIdentifier(), e);
			}
		}
		// The listener is unregistered first, so the disconnect does not report a lost connection
		// back into the status bar.
		if (terminalConnector != null)
		{
			terminalConnector.unregister(this);
			terminalConnector.disconnect(false);
		}
		if (evaConnector != null)
		{
			evaConnector.disconnect();
		}
		// shutdownNow also interrupts tasks that are running, for example a message check in
		// progress.
		scheduledExecutorService.shutdownNow();
		swExecutorService.shutdownNow();
		EVAClientLockHelper.deleteLock(logger);
		logger.log(Level.INFO, "Ende");
		// This ends the JVM, including daemon threads such as worker plugins that did not stop in
		// time.
		System.exit(0);
	}

	/*
	 * Plugins
	 */

	@Override
	public void startPlugin(final String pID, final boolean pNewWindow)
	{
		// "MESS a b" gives id "MESS" and parameters "a b", "MESS" alone gives empty parameters,
		// and null gives an empty id.
		final String command = pID == null ? "" : pID.trim();
		final int blank = command.indexOf(' ');
		final String id = blank < 0 ? command : command.substring(0, blank);
		final String parameters = blank < 0 ? "" : command.substring(blank + 1).trim();

		final EVAClientPlugin plugin = EVAClientPluginLocator.locateID(logger, id);
		if (plugin == null)
		{
			logger.log(Level.WARNING, "Plugin nicht gefunden: " + id);
			setStatusbarText("Plugin " + id + " nicht gefunden");
			return;
		}
		// Only GUI plugins can get their own window; a worker asked for a new window is still
		// started as a worker.
		if (pNewWindow && plugin instanceof EVAClientGUIPlugin)
		{
			startPluginInWindow((EVAClientGUIPlugin)plugin, parameters);
		}
		else
		{
			startPlugin(plugin, parameters, false);
		}
	}

	@Override
	public void startPlugin(final EVAClientPlugin plugin, final String commandString, final boolean hideBeforeShow)
	{
		// Workers skip the GUI path completely: no cursor change, and no entry in activePlugins.
		if (plugin instanceof EVAClientWorkerPlugin)
		{
			startWorker((EVAClientWorkerPlugin)plugin, commandString);
			return;
		}
		if (!(plugin instanceof EVAClientGUIPlugin))
		{
			logger.log(Level.WARNING, "Unbekannte Plugin-Art: " + plugin.getClass().getName());
			return;
		}
		final EVAClientGUIPlugin guiPlugin = (EVAClientGUIPlugin)plugin;
		// Every path below, including the error path, sets the idle cursor again.
		showWorking();
		try
		{
			guiPlugin.init(this, evaConnector, logger, commandString);
			guiPlugin.createGUI();
		}
		catch (final Exception e)
		{
			logger.log(Level.SEVERE, "Fehler beim Start des Plugins " + plugin.getPluginName(), e);
			setStatusbarText("Fehler beim Start des Plugins " + plugin.getPluginName() + ": " + e.getMessage());
			// A plugin that fails in init or createGUI is cleaned up and never added to
			// activePlugins.
			guiPlugin.cleanup();
			showIdle();
			return;
		}
		// It is added first, before anything is shown, so showPlugin, setTitle and the help menu
		// see it as the current plugin.
		activePlugins.addFirst(guiPlugin);
		if (hideBeforeShow && mainFrame != null)
		{
			hiddenForPlugin = true;
			mainFrame.setVisible(false);
		}
		// Dialog plugins are not put on a card. windowClosed fires when the dialog is disposed, so
		// the plugin stays in activePlugins until then.
		if (guiPlugin.isDialog())
		{
			final JDialog dialog = guiPlugin.getDialog();
			showIdle();
			if (dialog != null)
			{
				dialog.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosed(final WindowEvent e)
					{
						finishPlugin(guiPlugin);
					}
				});
				// A dialog's own icons are kept; only a dialog without icons gets the application
				// icons.
				if (dialog.getIconImages().isEmpty())
				{
					dialog.setIconImages(getIconImages());
				}
				dialog.setLocationRelativeTo(mainFrame);
				// ein modaler Dialog blockiert setVisible, postShow läuft daher, sobald er angezeigt wird
				SwingUtilities.invokeLater(guiPlugin::postShow);
				dialog.setVisible(true);
			}
			else
			{
				// A dialog plugin that returns no dialog is saved and cleaned up at once.
				finishPlugin(guiPlugin);
			}
		}
		else
		{
			// The panel is placed on its card before postShow, so the plugin sees its panel
			// showing.
			showPlugin();
			showIdle();
			guiPlugin.postShow();
		}
	}

	private void startPluginInWindow(final EVAClientGUIPlugin plugin, final String parameters)
	{
		// Window plugins are never added to activePlugins; their own frame drives close, save and
		// cleanup.
		try
		{
			plugin.init(this, evaConnector, logger, parameters);
			plugin.createGUI();
		}
		catch (final Exception e)
		{
			logger.log(Level.SEVERE, "Fehler beim Start des Plugins " + plugin.getPluginName(), e);
			plugin.cleanup();
			return;
		}
		// A dialog plugin is shown here without a close listener and without icons or position.
		if (plugin.isDialog())
		{
			if (plugin.getDialog() != null)
			{
				plugin.getDialog().setVisible(true);
			}
			return;
		}
		final JFrame frame = new JFrame(plugin.getTitle());
		frame.setIconImages(getIconImages());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// close(false) can veto. Only when it agrees is the plugin saved, cleaned up and its frame
		// disposed.
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				if (plugin.close(false))
				{
					plugin.save();
					plugin.cleanup();
					frame.dispose();
				}
			}
		});
		final JPanel content = new JPanel(new BorderLayout());
		content.add(plugin.getPanel(), BorderLayout.CENTER);
		if (plugin.getBottomPanel() != null)
		{
			content.add(plugin.getBottomPanel(), BorderLayout.SOUTH);
		}
		frame.setContentPane(content);
		// Only the plugin's own menus are added; the demo and help menus exist only in the main
		// window.
		if (plugin.getMenu() != null)
		{
			final JMenuBar menuBar = new JMenuBar();
			for (final JMenu menu : plugin.getMenu())
			{
				menuBar.add(menu);
			}
			frame.setJMenuBar(menuBar);
		}
		frame.pack();
		frame.setLocationRelativeTo(mainFrame);
		frame.setVisible(true);
		plugin.postShow();
	}

	private void startWorker(final EVAClientWorkerPlugin worker, final String parameters)
	{
		synchronized (workerPlugins)
		{
			// A duplicate is refused when the ID matches and either instance wants a single
			// instance. For example, a running "X" without that flag still blocks a new "X" that
			// has it.
			for (final EVAClientWorkerPlugin running : workerPlugins)
			{
				if (running.getID().equals(worker.getID()) && (running.runOnlyOneInstance() || worker.runOnlyOneInstance()))
				{
					logger.log(Level.INFO, "Plugin " + worker.getID() + " läuft bereits");
					return;
				}
			}
			workerPlugins.add(worker);
		}
		// init and runInBackground run on a thread named "Plugin-<ID>", so a slow init never
		// blocks the caller.
		final Thread thread = new Thread(() -> {
			// init und runInBackground laufen im selben Thread, den interrupt() unterbricht
			try
			{
				worker.init(this, evaConnector, logger, parameters);
				worker.runInBackground();
			}
			catch (final Exception e)
			{
				logger.log(Level.SEVERE, "Fehler im Plugin " + worker.getPluginName(), e);
			}
			finally
			{
				// The worker is removed on both normal end and failure, so the same ID can be
				// started again.
				synchronized (workerPlugins)
				{
					workerPlugins.remove(worker);
				}
			}
		}, "Plugin-" + worker.getID());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Nimmt ein geschlossenes Plugin aus der Liste, räumt es auf und zeigt das nächste bzw. das Terminal.
	 */
	private void finishPlugin(final EVAClientGUIPlugin plugin)
	{
		// This guards against a second call: closeActivePlugin disposes the dialog and calls
		// finishPlugin, and the dispose also fires windowClosed, which calls it again; the second
		// call finds the plugin gone.
		if (!activePlugins.remove(plugin))
		{
			return;
		}
		// save always runs before cleanup.
		plugin.save();
		plugin.cleanup();
		// A frame hidden by hideBeforeShow is shown again when any plugin finishes, not only the
		// one that hid it.
		if (hiddenForPlugin && mainFrame != null)
		{
			hiddenForPlugin = false;
			mainFrame.setVisible(true);
		}
		// Dialogs have no card, so when the new head is a dialog or there is none, the terminal is
		// shown.
		if (activePlugins.isEmpty() || activePlugins.getFirst().isDialog())
		{
			showTerminal();
		}
		else
		{
			showPlugin();
		}
	}

	@Override
	public void closeActivePlugin()
	{
		if (activePlugins.isEmpty())
		{
			return;
		}
		// Only the head plugin is asked. When close(false) returns false, nothing changes.
		final EVAClientGUIPlugin plugin = activePlugins.getFirst();
		if (plugin.close(false))
		{
			if (plugin.isDialog() && plugin.getDialog() != null)
			{
				plugin.getDialog().dispose();
			}
			finishPlugin(plugin);
		}
	}

	@Override
	public void closeActivePlugin(final String pluginClassName)
	{
		// A copy is iterated because finishPlugin removes entries. Every instance whose class name
		// matches exactly is asked.
		for (final EVAClientGUIPlugin plugin : new ArrayList<>(activePlugins))
		{
			if (plugin.getClass().getName().equals(pluginClassName) && plugin.close(false))
			{
				if (plugin.isDialog() && plugin.getDialog() != null)
				{
					plugin.getDialog().dispose();
				}
				finishPlugin(plugin);
			}
		}
	}

	@Override
	public void closeAllActivePlugins()
	{
		for (final EVAClientGUIPlugin plugin : new ArrayList<>(activePlugins))
		{
			// Here close gets true where the single-close paths pass false. Plugins that still
			// refuse stay and make shutdown abort.
			if (plugin.close(true))
			{
				if (plugin.isDialog() && plugin.getDialog() != null)
				{
					plugin.getDialog().dispose();
				}
				finishPlugin(plugin);
			}
		}
	}

	/*
	 * Ansichten
	 */

	@Override
	public void showLogo()
	{
		// A fresh LogoPanel replaces any panel set by showLogo(JPanel).
		logoCard.removeAll();
		logoCard.add(new LogoPanel(), BorderLayout.CENTER);
		((CardLayout)mainPanel.getLayout()).show(mainPanel, CARD_LOGO);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	@Override
	public void showLogo(final JPanel pPanel)
	{
		logoCard.removeAll();
		logoCard.add(pPanel, BorderLayout.CENTER);
		((CardLayout)mainPanel.getLayout()).show(mainPanel, CARD_LOGO);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	@Override
	public void showTerminal()
	{
		// terminalPanel is null before createFrame has run.
		if (terminalPanel == null)
		{
			showLogo();
			return;
		}
		((CardLayout)mainPanel.getLayout()).show(mainPanel, CARD_TERMINAL);
		// The terminal's menu and buttons replace whatever the last plugin had set.
		terminalPanel.restoreMenu();
		setBottomPanel(terminalPanel.getButtonPanel());
		setTitle();
		terminalPanel.getTerminalFrame().requestFocusInWindow();
	}

	@Override
	public void showPlugin()
	{
		if (activePlugins.isEmpty())
		{
			showTerminal();
			return;
		}
		final EVAClientGUIPlugin plugin = activePlugins.getFirst();
		if (plugin.getPanel() != null && !activePlugins.contains(plugin))
		{
			// the plug-in closed itself while handing out its panel (e.g. no access)
			return;
		}
		// The plugin card holds only the head plugin's panel at any time.
		pluginCard.removeAll();
		if (plugin.getPanel() != null)
		{
			// hidden until the card shows it, so that the plug-in's componentShown runs
			plugin.getPanel().setVisible(false);
			pluginCard.add(plugin.getPanel(), BorderLayout.CENTER);
		}
		((CardLayout)mainPanel.getLayout()).show(mainPanel, CARD_PLUGIN);
		if (plugin.getPanel() != null)
		{
			plugin.getPanel().setVisible(true);
		}
		// A plugin with no menus still gets the demo menu, if any, and the help menu.
		setMenuBar(plugin.getMenu());
		setBottomPanel(plugin.getBottomPanel());
		setTitle();
		mainPanel.revalidate();
		mainPanel.repaint();
		if (plugin.getPanel() != null)
		{
			plugin.getPanel().requestFocusInWindow();
		}
	}

	private void setBottomPanel(final JPanel panel)
	{
		// The bottom area holds one panel at a time; null just clears it.
		if (currentBottomPanel != null)
		{
			bottomArea.remove(currentBottomPanel);
		}
		currentBottomPanel = panel;
		if (panel != null)
		{
			bottomArea.add(panel, BorderLayout.CENTER);
		}
		bottomArea.revalidate();
		bottomArea.repaint();
	}

	/**
	 * Setzt die Menüleiste: die übergebenen Menüs, dahinter ggfs. das Demo-Menü und das Menü "Hilfe".
	 */
	public void setMenuBar(final JMenu[] menus)
	{
		currentMenus = menus;
		// Before the frame exists, only the menus are remembered.
		if (mainFrame == null)
		{
			return;
		}
		final JMenuBar menuBar = new JMenuBar();
		if (menus != null)
		{
			for (final JMenu menu : menus)
			{
				if (menu != null)
				{
					menuBar.add(menu);
				}
			}
		}
		if (demoMode)
		{
			// The demo menu is built once and reused across rebuilds. tapiDemoFrame already exists
			// because createFrame creates it before its first setMenuBar.
			if (demoMenu == null)
			{
				demoMenu = DemoMenu.getDemoMenu(this, tapiDemoFrame);
			}
			menuBar.add(demoMenu);
		}
		// The help menu is rebuilt on each call, so its close entry matches the head plugin at the
		// time the menu bar is set.
		menuBar.add(createHelpMenu());
		mainFrame.setJMenuBar(menuBar);
		mainFrame.getRootPane().revalidate();
	}

	private JMenu createHelpMenu()
	{
		final JMenu help = new JMenu("Hilfe");
		help.setMnemonic(KeyEvent.VK_H);
		final JMenuItem settings = new JMenuItem("Einstellungen …", Icons.getImageIcon("16", "categories", "preferences-system"));
		settings.setMnemonic(KeyEvent.VK_E);
		settings.addActionListener(e -> showSettingsDialog());
		help.add(settings);
		final JMenuItem info = new JMenuItem("Info …", Icons.getImageIcon("16", "status", "dialog-information"));
		info.setMnemonic(KeyEvent.VK_I);
		info.addActionListener(e -> new InfoDialog(mainFrame, logger, getProductName(), getVersion(), "", this));
		help.add(info);
		help.addSeparator();
		// The close entry exists only when the head plugin is shown in the main window rather than
		// as a dialog.
		if (!activePlugins.isEmpty() && !activePlugins.getFirst().isDialog())
		{
			// the plug-in shown in the main window is closed (it asks about unsaved changes), back to the terminal
			final JMenuItem closePlugin = new JMenuItem("Schließen: " + activePlugins.getFirst().getPluginName(),
					Icons.getImageIcon("16", "actions", "window-close"));
			closePlugin.setMnemonic(KeyEvent.VK_S);
			closePlugin.addActionListener(e -> {
				// The head is read again at click time, which can differ from the plugin named in
				// the entry.
				final EVAClientGUIPlugin plugin = activePlugins.getFirst();
				if (plugin.close(false))
				{
					finishPlugin(plugin);
				}
			});
			help.add(closePlugin);
		}
		final JMenuItem exit = new JMenuItem("Beenden", Icons.getImageIcon("16", "actions", "application-exit"));
		exit.setMnemonic(KeyEvent.VK_B);
		exit.addActionListener(e -> shutdown());
		help.add(exit);
		return help;
	}

	/**
	 * Zeigt alle sichtbaren Einstellungen zum Bearbeiten; sie gelten nach einem Neustart.
	 */
	private void showSettingsDialog()
	{
		// Edits are collected as apply actions and run only on OK, so Cancel leaves every value
		// untouched.
		final JTabbedPane tabs = new JTabbedPane();
		final List<Runnable> apply = new LinkedList<>();
		for (final ConfigurableObject settings : allSettings)
		{
			final JPanel panel = new JPanel(new GridBagLayout());
			final GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 4, 2, 4);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = 0;
			for (final ConfigurableObject.ConfigurableObjectSetting<?> setting : settings.getSettings())
			{
				if (setting.isHidden())
				{
					continue;
				}
				final JComponent editor;
				// Boolean settings get a check box; every other type is a text field whose text is
				// parsed when applied.
				if (setting.getRef().value instanceof Boolean)
				{
					final JCheckBox checkBox = new JCheckBox(setting.getLabel(), (Boolean)setting.getRef().value);
					checkBox.setMnemonic(setting.getMnemonicKeyCode());
					apply.add(() -> setValue(setting, String.valueOf(checkBox.isSelected())));
					editor = checkBox;
				}
				else
				{
					// A range is appended when a minimum exists, for example "Spalten (80 - 300)".
					final JLabel label = new JLabel(setting.getLabel() + (setting.getMin() != null ? " (" + setting.getMin() + " - "
							+ setting.getMax() + ")" : ""));
					label.setDisplayedMnemonic(setting.getMnemonicKeyCode());
					final JTextField textField = new JTextField(String.valueOf(setting.getRef().value), 20);
					label.setLabelFor(textField);
					gbc.gridx = 0;
					panel.add(label, gbc);
					apply.add(() -> setValue(setting, textField.getText()));
					editor = textField;
				}
				// Labels go in column 0 and editors in column 1. A check box carries its own text,
				// so its column 0 stays empty.
				gbc.gridx = 1;
				panel.add(editor, gbc);
				gbc.gridy++;
			}
			// Settings objects without a visible setting get no tab.
			if (gbc.gridy > 0)
			{
				tabs.addTab(settings.getIdentifier().isEmpty() ? "allgemein" : settings.getIdentifier(), new JScrollPane(panel));
			}
		}
		if (JOptionPane.showConfirmDialog(mainFrame, tabs, "Einstellungen", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			// The values are applied, then each object is written and read back, so the holders
			// show what was stored.
			apply.forEach(Runnable::run);
			for (final ConfigurableObject settings : allSettings)
			{
				try
				{
					settings.writeConfig();
					settings.readConfig();
				}
				catch (final ConfigurableObjectException e)
				{
					logger.log(Level.WARNING, "Einstellungen nicht gespeichert: " + settings.getIdentifier(), e);
				}
			}
			// The message is set only after OK; Cancel leaves the status bar as it was.
			setStatusbarText("Die Einstellungen gelten nach einem Neustart.");
		}
	}

	private static <T> void setValue(final ConfigurableObject.ConfigurableObjectSetting<T> setting, final String text)
	{
		try
		{
			setting.getRef().value = setting.parse(text);
		}
		catch (final IllegalArgumentException e)
		{
			// ungültige Eingabe: der bisherige Wert bleibt
		}
	}

	@Override
	public void showWorking()
	{
		if (mainFrame != null)
		{
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	private void showIdle()
	{
		if (mainFrame != null)
		{
			mainFrame.setCursor(Cursor.getDefaultCursor());
		}
	}

	@Override
	public void setStatusbarText(final String pText)
	{
		// A single space keeps the label's height when there is no text. invokeLater lets any
		// thread call this.
		SwingUtilities.invokeLater(() -> statusLabel.setText(pText == null || pText.isEmpty() ? " " : pText));
	}

	@Override
	public void informBySlider(final String text, final Icon icon, final int lifetime, final MouseAdapter mouseAdapter)
	{
		SwingUtilities.invokeLater(() -> new AlertPopup(this, text, icon, lifetime, mouseAdapter, true).showPopup(null, true));
	}

	@Override
	public void setTitle()
	{
		if (mainFrame == null)
		{
			return;
		}
		// The head plugin's title is used only when it is shown in the main window and has a
		// title; otherwise the standard title is used.
		if (!activePlugins.isEmpty() && !activePlugins.getFirst().isDialog() && activePlugins.getFirst().getTitle() != null)
		{
			mainFrame.setTitle(activePlugins.getFirst().getTitle());
		}
		else
		{
			mainFrame.setTitle(getTitleString(true, ""));
		}
	}

	@Override
	public String getTitleString(final boolean patientname, final String userHello)
	{
		// Builds "<product> - <uci> (<eio>)", then " - <userHello>" if it is given, then the
		// patient name, or the ID when no name is known. For example, UCI EVA, eio 12 and patient
		// 4711 without a name end in "EVA (12) - 4711".
		final StringBuilder title = new StringBuilder(getProductName());
		title.append(" - ").append(uci).append(" (").append(eio).append(")");
		if (userHello != null && !userHello.isEmpty())
		{
			title.append(" - ").append(userHello);
		}
		// A patient part appears only when requested and when the ID is positive, so 0 means no
		// patient.
		if (patientname && patientID > 0)
		{
			title.append(" - ").append(patientName.isEmpty() ? String.valueOf(patientID) : patientName);
		}
		return title.toString();
	}

	/*
	 * Patient
	 */

	@Override
	public void setPatientID(final long pRefnrPat)
	{
		// The ID and name are set on the caller's thread, which may mean a server call. GUI
		// updates are queued to the EDT and the timer check goes to swExecutorService.
		setPatientIDWithoutGuiUpdate(pRefnrPat);
		SwingUtilities.invokeLater(() -> {
			setTitle();
			patientLabel.setText(patientID > 0 ? patientName + " (" + patientID + ")" : " ");
			if (terminalPanel != null)
			{
				terminalPanel.updateStandardEastSidePane(true);
			}
		});
		swExecutorService.submit(this::setTimeTrackerStatus);
	}

	@Override
	public void setPatientIDWithoutGuiUpdate(final long pRefnrPat)
	{
		// A new ID drops the old name. The same ID keeps a name set earlier by setPatientName.
		if (pRefnrPat != patientID)
		{
			patientName = "";
		}
		patientID = pRefnrPat;
		// The name is fetched from the server only when connected and when no name is known yet.
		// On failure it stays empty and the title shows the ID.
		if (patientID > 0 && patientName.isEmpty() && evaConnector != null && evaConnector.getEVADirect() != null)
		{
			try
			{
				patientName = new EVAPatient(evaConnector, uci, patientID).getFullName();
			}
			catch (final Exception e)
			{
				logger.log(Level.FINE, "Patientenname nicht lesbar", e);
			}
		}
	}

	@Override
	public void setPatientName(final String pPatAktNummer)
	{
		// null is stored as "", so patientName is never null.
		patientName = pPatAktNummer == null ? "" : pPatAktNummer;
		SwingUtilities.invokeLater(() -> {
			setTitle();
			patientLabel.setText(patientID > 0 ? patientName + " (" + patientID + ")" : " ");
		});
	}

	/**
	 * Wechselt zum Patienten: im Terminal (Befehl "P &lt;Nummer&gt;"), wenn callEVA_OEP_Start, sonst nur hier.
	 */
	@Override
	public void switchToPatient(final String patient, final boolean callEVA_OEP_Start, final long pTerminOPID)
			throws RemoteException, MumpsExecuteException
	{
		// A different UCI is only logged; the session's own uci is still used below.
		if (patient != null && !patient.isEmpty() && !patient.equals(uci))
		{
			logger.log(Level.INFO, "Patientenwechsel in UCI " + patient + " bei Sitzung in " + uci);
		}
		// The terminal gets "P <ID>\r" only when the terminal code was sent successfully. For
		// example, ID 4711 sends "P 4711\r".
		if (callEVA_OEP_Start && isTerminalAvailable() && terminalPanel.getTerminalFrame().sendEVATerminalCode("B0;0"))
		{
			try
			{
				writeToTerminal("P " + pTerminOPID + "\r");
			}
			catch (final IOException e)
			{
				throw new RemoteException("Patientenwechsel im Terminal fehlgeschlagen", e);
			}
		}
		// The local patient is set even when the terminal was skipped, but not when writing to the
		// terminal threw.
		setPatientID(pTerminOPID);
	}

	@Override
	public long getPatientID()
	{
		return patientID;
	}

	@Override
	public String getPatientName()
	{
		return patientName;
	}

	/**
	 * Übernimmt die Angaben der Terminal-Sitzung; leere Angaben lassen den bisherigen Wert.
	 */
	public void setSessionInfo(final String pUCI, final String pDokumentationsKuerzel, final String pTmUCI, final String pTvUCI,
			final String pZerfUCI, final String pDKZerf)
	{
		// Example: ("ABC", null, "", "TM", null, "") gives uci ABC, the old Kürzel, tmUCI ABC,
		// tvUCI TM, zerfUCI ABC and dkZerf equal to the Kürzel.
		uci = pUCI == null || pUCI.isEmpty() ? uci : pUCI;
		// Only null keeps the old Kürzel; an empty string replaces it.
		dokumentationsKuerzel = pDokumentationsKuerzel == null ? dokumentationsKuerzel : pDokumentationsKuerzel;
		tmUCI = pTmUCI == null || pTmUCI.isEmpty() ? uci : pTmUCI;
		tvUCI = pTvUCI == null || pTvUCI.isEmpty() ? uci : pTvUCI;
		zerfUCI = pZerfUCI == null || pZerfUCI.isEmpty() ? uci : pZerfUCI;
		// dkZerf falls back to the Kürzel just set on the line above, so the order of these
		// assignments matters.
		dkZerf = pDKZerf == null || pDKZerf.isEmpty() ? dokumentationsKuerzel : pDKZerf;
		if (massMailManager != null)
		{
			massMailManager.onSessionStarted();
		}
		SwingUtilities.invokeLater(this::setTitle);
	}

	/*
	 * Terminal
	 */

	public TerminalPanel getTerminalPanel()
	{
		return terminalPanel;
	}

	/**
	 * @return Verbindung des Terminals oder <code>null</code>
	 */
	public TerminalConnector getTerminalConnector()
	{
		return terminalConnector;
	}

	@Override
	public boolean isTerminalAvailable()
	{
		// Available means the panel exists and the connector reports CONNECTED; a connector that
		// exists but is not connected does not count.
		return terminalPanel != null && terminalConnector != null
				&& terminalConnector.getState() == ConnectorListener.State.CONNECTED;
	}

	@Override
	public void writeToTerminal(final String pZeile) throws IOException
	{
		if (terminalConnector == null)
		{
			throw new IOException("Das Terminal ist nicht verbunden");
		}
		// Characters outside ISO-8859-1 are sent as '?' by String.getBytes.
		terminalConnector.write(pZeile.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void sendEVATerminalCode(final String command)
	{
		if (terminalPanel != null)
		{
			terminalPanel.getTerminalFrame().sendEVATerminalCode(command);
		}
	}

	/**
	 * Schickt die Befehle nacheinander als Eingabe an das Terminal.
	 */
	@Override
	public void executeInTerminal(final String command, final boolean keepTerminalFocus, final String... pOptionalParameterForLegacyEVA)
			throws RemoteException, MumpsExecuteException
	{
		if (!isTerminalAvailable())
		{
			throw new RemoteException("Das Terminal ist nicht verbunden");
		}
		// Each optional parameter is sent as a line ending in "\r", and only when the terminal
		// code was sent successfully; the others are skipped without notice.
		for (final String befehl : pOptionalParameterForLegacyEVA)
		{
			if (terminalPanel.getTerminalFrame().sendEVATerminalCode("B0;0"))
			{
				try
				{
					writeToTerminal(befehl + "\r");
				}
				catch (final IOException e)
				{
					throw new RemoteException("Fehler beim Schreiben ins Terminal", e);
				}
			}
		}
		// keepTerminalFocus brings the terminal card back after the input has been written.
		if (keepTerminalFocus)
		{
			SwingUtilities.invokeLater(this::showTerminal);
		}
	}

	@Override
	public void informAboutState(final ConnectorListener.State state)
	{
		logger.log(Level.INFO, "Terminal: " + state);
		// Every state is logged, but only lost or closed connections reach the status bar.
		if (state == ConnectorListener.State.CONNECTIONLOST || state == ConnectorListener.State.DISCONNECTED)
		{
			setStatusbarText("Die Verbindung des Terminals ist beendet");
		}
	}

	/*
	 * EVADirect
	 */

	@Override
	public void registerEVADirectListener(final EVADirectListener evaDirectListener)
	{
		synchronized (evaDirectListeners)
		{
			evaDirectListeners.add(evaDirectListener);
		}
	}

	@Override
	public void unregisterEVADirectListener(final EVADirectListener evaDirectListener)
	{
		synchronized (evaDirectListeners)
		{
			evaDirectListeners.remove(evaDirectListener);
		}
	}

	private List<EVADirectListener> getEVADirectListeners()
	{
		synchronized (evaDirectListeners)
		{
			// Callers notify from this copy outside the lock, so a listener may unregister itself
			// while being notified.
			return new ArrayList<>(evaDirectListeners);
		}
	}

	@Override
	public void showMessage(final String message)
	{
		informBySlider(message, Icons.getImageIcon("32", "actions", "mail-message-new"), 0, null);
		// The slider popup shows first, then each registered listener receives the message.
		getEVADirectListeners().forEach(l -> l.showMessage(message));
	}

	@Override
	public void informAboutShutdown()
	{
		// Listeners hear of the shutdown before it is queued on the EDT, and shutdown can still
		// stop there if a plugin refuses to close.
		getEVADirectListeners().forEach(EVADirectListener::informAboutShutdown);
		SwingUtilities.invokeLater(this::shutdown);
	}

	@Override
	public void sendCommand(final String command)
	{
		getEVADirectListeners().forEach(l -> l.sendCommand(command));
		// Broadcasts of the side pane's lists: "EVACLIENT <list> UPDATE <uci> ..." (list PAL, PATPHOTO, BRIEF, ARCHIV, TERMIN, ...)
		final StandardEastSidePane eastSidePane = terminalPanel == null ? null : terminalPanel.getEastSidePane();
		// The prefix check ignores case, and it does nothing before the terminal and its side pane
		// exist.
		if (eastSidePane != null && command.toUpperCase().startsWith("EVACLIENT "))
		{
			// substring(10) strips "EVACLIENT ", which is 10 characters long. "EVACLIENT BRIEF
			// UPDATE EVA" gives ["BRIEF", "UPDATE", "EVA"].
			final String[] params = command.substring(10).trim().split(" ");
			// PAL and PATPHOTO have their own updates; every other list name goes to the
			// showing-tab update together with all its parameters.
			if ("PAL".equals(params[0]))
			{
				eastSidePane.updatePALEDT(false, 0);
			}
			else if ("PATPHOTO".equals(params[0]))
			{
				eastSidePane.updatePhotoEDT(0);
			}
			else
			{
				eastSidePane.updateShowingTabComponentEDT(true, params, 0);
			}
		}
	}

	/**
	 * Zeigt in der Statuszeile, ob für diesen Arbeitsplatz Nachrichten (^MESS) vorliegen.
	 */
	@Override
	public void updateMessageStatus() throws RemoteException, MumpsExecuteException
	{
		if (evaConnector == null || evaConnector.getEVADirect() == null)
		{
			return;
		}
		// The server's output is trimmed and used as the count text.
		final String count = evaConnector.executeCommand(uci, "N H,N S H=\"\",N=0 F  S H=$O(^MESS(" + eio + ",H)) W:H=\"\" N Q:H=\"\"  S N=N+1").trim();
		SwingUtilities.invokeLater(() -> {
			// An empty or "0" result hides the icon; for example, "3" shows 3 with the tooltip "3
			// Nachricht(en)".
			final boolean hasMessages = !count.isEmpty() && !"0".equals(count);
			messageLabel.setText(hasMessages ? count : "");
			messageLabel.setToolTipText(hasMessages ? count + " Nachricht(en)" : null);
			messageLabel.setVisible(hasMessages);
		});
	}

	/*
	 * Telefonie
	 */

	@Override
	public void dial(final String phoneNo, final boolean onlyForDoctorFirstSlot)
	{
		if (!isTelephoneCallEnabled())
		{
			setStatusbarText("Die Telefonie ist nicht verfügbar");
			return;
		}
		try
		{
			// Only digits, +, * and # are kept, so "0761 / 123-45" dials as the dial prefix
			// followed by "076112345".
			tapiCallManager.getWrapper().makeCall(tapiCallManager.getDialPrefix() + phoneNo.replaceAll("[^0-9+*#]", ""));
		}
		catch (final Exception e)
		{
			logger.log(Level.WARNING, "Anruf nicht möglich: " + phoneNo, e);
			setStatusbarText("Anruf nicht möglich: " + e.getMessage());
		}
	}

	/**
	 * @return <code>true</code>, wenn die Telefonie bereit ist
	 */
	public boolean isTelephoneCallEnabled()
	{
		return tapiCallManager != null && tapiCallManager.isReady() && tapiCallManager.getWrapper() != null;
	}

	@Override
	public Object getTAPICallManager()
	{
		return tapiCallManager;
	}

	/**
	 * @return die eingestellte Server-Adresse
	 */
	public String getRealServerIP()
	{
		return serverIP.value;
	}

	public MassMailManager getMassMailManager()
	{
		return massMailManager;
	}

	/*
	 * Sonstiges
	 */

	@Override
	public String showDateChooserDialog(final Point point, final boolean onlyDirs, final String... filterLabelPairs)
	{
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(onlyDirs ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		// Pairs are read as (pattern, label), and a trailing unpaired entry is ignored. "*.pdf"
		// becomes "pdf"; a pattern of just "*" becomes empty and is skipped.
		for (int i = 0; i + 1 < filterLabelPairs.length; i += 2)
		{
			final String extension = filterLabelPairs[i].replaceFirst("^\\*\\.?", "");
			if (extension.isEmpty())
			{
				continue;
			}
			chooser.addChoosableFileFilter(new FileNameExtensionFilter(filterLabelPairs[i + 1], extension));
		}
		// This invisible dialog only gives the chooser a position at point, and it is disposed in
		// finally on every path.
		final JDialog parent = new JDialog(mainFrame);
		if (point != null)
		{
			parent.setLocation(point);
		}
		try
		{
			// Cancel or close returns an empty string, never null.
			return chooser.showOpenDialog(point != null ? parent : mainFrame) == JFileChooser.APPROVE_OPTION
					? chooser.getSelectedFile().getAbsolutePath() : "";
		}
		finally
		{
			parent.dispose();
		}
	}

	@Override
	public void showPDF(final File PDFFile, final String Title)
	{
		EVAClientHelper.showPDFFile(PDFFile, Title, logger);
	}

	@Override
	public J2Printer14 getJ2Printer14()
	{
		// Each call returns a new printer, so settings made by one caller do not carry over to the
		// next.
		return new J2Printer14();
	}

	@Override
	public void windowToFront(final Component window)
	{
		// A component that is not a window is resolved to its enclosing window, and a minimised
		// frame is restored before it is brought to the front.
		final Window w = window instanceof Window ? (Window)window : SwingUtilities.getWindowAncestor(window);
		if (w != null)
		{
			if (w instanceof Frame)
			{
				((Frame)w).setState(Frame.NORMAL);
			}
			w.toFront();
			w.requestFocus();
		}
	}

	@Override
	public void setTimeTrackerStatus()
	{
		// Die Behandlungszeit läuft bei geöffnetem Patienten, wenn der Server sie eingerichtet hat (^PRM("ZEIT")).
		boolean on = false;
		// The timer runs only with a positive patient ID, a live connection and the node present
		// on the server; any failure leaves it off.
		if (patientID > 0 && evaConnector != null && evaConnector.getEVADirect() != null)
		{
			try
			{
				on = evaConnector.existsNode(uci, "^PRM(\"ZEIT\")");
			}
			catch (RemoteException | MumpsExecuteException e)
			{
				logger.log(Level.FINE, "Einstellung der Behandlungszeit nicht lesbar", e);
			}
		}
		final boolean timerOn = on;
		if (patientTimerPanel != null)
		{
			SwingUtilities.invokeLater(() -> patientTimerPanel.onOff(timerOn));
		}
	}

	@Override
	public List<ConfigurableObject> getAllSettings()
	{
		// Callers get a copy of the list, but the settings objects in it are the same instances.
		return new ArrayList<>(allSettings);
	}

	@Override
	public ConfigurableObject getSettings(final String key)
	{
		// A linear search by identifier, so "" finds guiSettings and an unknown key gives null.
		for (final ConfigurableObject settings : allSettings)
		{
			if (settings.getIdentifier().equals(key))
			{
				return settings;
			}
		}
		return null;
	}

	/**
	 * Every thread this factory makes gets the same name and is a daemon.
	 */
	private static java.util.concurrent.ThreadFactory daemonThreads(final String name)
	{
		return r -> {
			final Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}

	public static String getProductName()
	{
		return "EVA Arbeitsplatz V2";
	}

	public static Logger getStaticLogger()
	{
		return staticLogger;
	}

	@Override
	public JFrame getMainFrame()
	{
		return mainFrame;
	}

	@Override
	public JPanel getMainPanel()
	{
		return mainPanel;
	}

	@Override
	public int getEIO()
	{
		return eio;
	}

	@Override
	public String getUCI()
	{
		return uci;
	}

	@Override
	public String getTmUCI()
	{
		return tmUCI;
	}

	@Override
	public String getTvUCI()
	{
		return tvUCI;
	}

	@Override
	public String getZerfUCI()
	{
		return zerfUCI;
	}

	@Override
	public String getDokumentationsKuerzel()
	{
		return dokumentationsKuerzel;
	}

	@Override
	public String getDKZerf()
	{
		return dkZerf;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public EVAConnector getEVAConnector()
	{
		return evaConnector;
	}

	@Override
	public String getEvaRandomID()
	{
		return evaRandomID;
	}

	@Override
	public List<Image> getIconImages()
	{
		final List<Image> images = new ArrayList<>();
		// Unscaled icons are used, so the window icons do not grow with the font factor.
		for (final String size : new String[] { "16", "32", "48", "64" })
		{
			images.add(Icons.getUnscaledImageIcon(size, "abasoft", "evaclient").getImage());
		}
		return images;
	}

	@Override
	public float getFontSizeFactor()
	{
		return fontSizeFactor.value;
	}

	@Override
	public ScheduledExecutorService getScheduledExecutorService()
	{
		return scheduledExecutorService;
	}

	@Override
	public ExecutorService getSwExecutorService()
	{
		return swExecutorService;
	}

	@Override
	public Font getPlainMonospacedFont()
	{
		return plainMonospacedFont;
	}

	@Override
	public Font getBoldMonospacedFont()
	{
		return boldMonospacedFont;
	}

	@Override
	public Color getAbasoftRot()
	{
		return abasoftRot;
	}

	@Override
	public String getPathToEvaextEio()
	{
		return pathToEvaextEio;
	}

	@Override
	public String getPathToEvaext()
	{
		return pathToEvaext;
	}

	@Override
	public boolean isDemoMode()
	{
		return demoMode;
	}

	@Override
	public boolean isStartFromIde()
	{
		return startFromIde;
	}

	@Override
	public String getVersion()
	{
		return Version.getVersion();
	}

	@Override
	public String getCopyright()
	{
		return "© 2011 - 2026 Musterfirma Software AG";
	}
}
