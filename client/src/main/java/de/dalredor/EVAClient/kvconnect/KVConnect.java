/*
 * Connects a KV-Connect view to the EVA client. init resolves the UCI, the destination and a
 * writable base folder from plugin parameters and database globals. createGUI then builds or
 * resets the main panel and registers this object for direct commands. Nearly all state sits in
 * public static fields, so it outlives any single plugin instance. cleanup logs out, closes the
 * signer and clears uci and baseFileLocation so the next init recomputes them. The expected order
 * is init, then createGUI, getPanel and getTitle, with cleanup last; getTitle and cleanup use the
 * loginService that init creates.
 */
package de.dalredor.EVAClient.kvconnect;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.kvconnect.secure.DocumentSigner;
import de.dalredor.EVAClient.kvconnect.ui.InfoDialog;
import de.dalredor.EVAClient.kvconnect.ui.MainPanel;
import de.dalredor.EVAClient.kvconnect.ui.login.LoginService;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class KVConnect implements EVAClientGUIPlugin, EVADirectListener {

	/**
	 * audit_mode and debug_mode are read from this user-level node on every call, so a preference
	 * change takes effect without a restart.
	 */
	public static final Preferences BASE_PREFS = Preferences.userRoot()
			.node("/de/dalredor/EVAClient/KVConnect");

	public static Desktop desktop;
	public static boolean openIsSupported = false;
	public static boolean editIsSupported = false;

	public static String pluginName;

	public static Logger logger;
	public static EVAClientInterface evaClient;
	public static EVAConnector evaConnector;

	public static String uci;
	public static String baseFileLocation;

	public static MainPanel mainPanel;
	public static LoginService loginService;

	public static String destination;
	public static Boolean isAuditMode;
	public static Boolean isDebugMode;

	private static DocumentSigner documentSigner;

	static {
		// Runs once at class load. Any exception is swallowed, which leaves the flags at whatever
		// was assigned before it, false by default.
		if (Desktop.isDesktopSupported()) {
			try {
				desktop = Desktop.getDesktop();
				openIsSupported = desktop.isSupported(Desktop.Action.OPEN);
				editIsSupported = desktop.isSupported(Desktop.Action.EDIT);
			} catch (final Exception e) {
			}
		}

		pluginName = "KV-Connect";

	}

	@Override
	public void init(final EVAClientInterface inEvaClient,
			final EVAConnector inEvaConnector, final Logger inLogger,
			final String parameters) throws MumpsExecuteException,
			RemoteException, MalformedURLException {
		evaClient = inEvaClient;
		if (inEvaConnector == null) {
			throw new MumpsExecuteException(
					"Die Datenbank-Verbindung ist nicht verfügbar");
		}
		evaConnector = inEvaConnector;
		// Only the first logger is kept; later calls still log through their own inLogger.
		if (logger == null) {
			logger = inLogger;
		}

		// uci survives between init calls. If the client now reports a different UCI, an existing
		// login is ended before the new value is taken.
		if (uci == null || uci.isEmpty()) {
			uci = inEvaClient.getUCI();
		} else {
			if (!uci.equals(inEvaClient.getUCI())) {
				// UCI wurde gewechselt
				if (loginService != null && loginService.isLoggedIn()) {
					loginService.logout();
				}
				uci = inEvaClient.getUCI();
			}
		}
		// getUCI can still yield null or empty, and init refuses to continue without a UCI.
		if (uci == null || uci.isEmpty()) {
			throw new MumpsExecuteException("Es ist kein UCI gesetzt");
		}
		inLogger.log(Level.CONFIG, "KVC-Client UCI ist " + uci);

		// Parameters are split on single spaces, and the token after "server" becomes the
		// destination: "debug server host1" gives "host1". A trailing "server" throws
		// IndexOutOfBounds, which is ignored. "server  host1" with two spaces yields an empty
		// token, so the database fallback below runs.
		if (parameters != null) {
			final String[] parray = parameters.trim().split(" ");
			final List<String> paraList = Arrays.asList(parray);
			if (paraList.contains("server")) {
				try {
					final int idx = paraList.indexOf("server");
					if (idx != -1) {
						destination = paraList.get(idx + 1);
					}
				} catch (final IndexOutOfBoundsException iobe) {
				}
			}
		}
		if (destination == null || destination.isEmpty()) {
			try {
				// Used only when no destination is known, including one kept from an earlier init.
				// An empty result throws inside the try, and the catch below rewraps it with the
				// address message.
				final String cmd = "w $G(^PRM(\"EVABOX\",\"IP\"))";
				destination = evaConnector.executeCommandWithoutStringTranslation("EVA", cmd);
				if (destination.isEmpty()) {
					throw new MumpsExecuteException(
							"Der Parameter ist nicht gesetzt");
				}
			} catch (final RemoteException e) {
				throw new RemoteException(
						"Fehler beim Abfragen der IP-Adresse des KV-Connect Client",
						e);
			} catch (final MumpsExecuteException e) {
				throw new MumpsExecuteException(
						"Fehler beim Abfragen der IP-Adresse des KV-Connect Client",
						e);
			}
		}
		inLogger.log(Level.CONFIG, "KVC-Client IP ist " + destination);

		// Computed once per cleanup cycle. The format puts the second argument first: evaext "X"
		// and BASE "kvc" give "X/kvc" on Unix. Failures of either query surface as
		// RemoteException.
		if (baseFileLocation == null) {
			try {
				baseFileLocation = String.format("%2$s%1$s%3$s",
						File.separator,
						evaConnector.getMyEvaext(uci, inEvaClient.getEIO()),
						evaConnector.executeCommandWithoutStringTranslation("EVA",
						"W $G(^PRM(\"KVCONNECT\",\"BASE\"))"));
			} catch (MumpsExecuteException | RemoteException e) {
				throw new RemoteException(
						"Fehler beim Abfragen des Parameters für den KV-Connect-Basisordner",
						e);
			}
			inLogger.log(Level.CONFIG, "KVC-Basisordner ist " + new File(baseFileLocation).getAbsolutePath());
		}
		// The folder must exist and be writable. Otherwise it is reset to null so the next init
		// retries, and this init fails.
		if (baseFileLocation != null) {
			final File file = new File(baseFileLocation);
			if (!file.exists() || !file.canWrite()) {
				baseFileLocation = null;
				inLogger.log(
						Level.WARNING,
						"Kein Zugriff auf den KVC-Basisordner "
								+ file.getAbsolutePath());
				throw new RemoteException(
						"Kein Zugriff auf den KV-Connect-Basisordner "
								+ file.getAbsolutePath());
			}
		}

		// Created once with the destination current at that time, and cleanup keeps it. A later
		// destination therefore does not reach an existing LoginService.
		if (loginService == null) {
			loginService = new LoginService(evaConnector, destination);
		}
	}

	/**
	 * Created lazily with the window holding mainPanel as its parent, and cached until cleanup
	 * closes it.
	 */
	public static DocumentSigner getSigner() throws IOException {
		if (documentSigner == null) {
			documentSigner = new DocumentSigner(
					SwingUtilities.getWindowAncestor(mainPanel));
		}
		return documentSigner;
	}

	/**
	 * Compares the stored preference with the last seen value and logs only transitions. A first
	 * call reading false logs nothing, false to true logs "aktiv", and true to false logs "nicht
	 * aktiv". It relies on logger, which init sets.
	 */
	public static boolean isAuditMode() {
		final boolean auditMode = BASE_PREFS.getBoolean("audit_mode", false);
		if (!Objects.equals(auditMode, isAuditMode)) {
			if (isAuditMode != null && isAuditMode) {
				logger.log(Level.CONFIG, "***> Audit-Modus ist nicht aktiv <***");
			} else if (auditMode) {
				logger.log(Level.CONFIG, "***> Audit-Modus ist aktiv <***");
			}
			isAuditMode = auditMode;
		}
		return auditMode;
	}

	/**
	 * Same transition logic as isAuditMode, applied to debug_mode.
	 */
	public static boolean isDebugMode() {
		final boolean debugMode = BASE_PREFS.getBoolean("debug_mode", false);
		if (!Objects.equals(debugMode, isDebugMode)) {
			if (isDebugMode != null && isDebugMode) {
				logger.log(Level.CONFIG, "***> Debug-Modus ist nicht aktiv <***");
			} else if (debugMode) {
				logger.log(Level.CONFIG, "***> Debug-Modus ist aktiv <***");
			}
			isDebugMode = debugMode;
		}
		return debugMode;
	}

	/**
	 * Since && binds tighter than ||, the result is true for uci "HOT", or when KUBEZ is "ABASTU"
	 * and the ^EVA node exists. With "HOT" no database call is made. Database errors give false.
	 */
	public static boolean isAbasoft(String uci) {
		try {
			if ("HOT".equals(uci) || "ABASTU".equals(evaConnector.getKUBEZ(uci))
					&& evaConnector.existsNode(uci, "^EVA")) {
				return true;
			}
		} catch (RemoteException | MumpsExecuteException e) {
			// Bewusst ausgelassen
		}
		return false;
	}

	@Override
	public String getID() {
		return "KVConnect";
	}

	@Override
	public String getPluginName() {
		return pluginName;
	}

	/**
	 * The panel is reused across openings, with only its table view reset. The listener is
	 * registered on each call, and cleanup unregisters it.
	 */
	@Override
	public void createGUI() throws Exception {
		if (mainPanel == null) {
			mainPanel = new MainPanel();
		} else {
			mainPanel.resetTableView();
		}
		evaClient.registerEVADirectListener(this);
	}

	@Override
	public void postShow() {
	}

	@Override
	public boolean close(final boolean autosave) {
		return true;
	}

	/**
	 * Clears uci and baseFileLocation so the next init reads them again. destination, loginService
	 * and mainPanel stay set.
	 */
	@Override
	public void cleanup() {
		evaClient.unregisterEVADirectListener(this);
		loginService.logout();
		evaClient.setStatusbarText(null);
		if (documentSigner != null) {
			documentSigner.close();
			documentSigner = null;
		}
		uci = null;
		baseFileLocation = null;
	}

	@Override
	public void save() {
	}

	@Override
	public JPanel getPanel() {
		return mainPanel;
	}

	/**
	 * Info is always present. Settings and the event log appear only when a terminal is available;
	 * each sends two commands in order under the current uci.
	 */
	@Override
	public JMenu[] getMenu() {
		final LinkedList<JMenu> menu = new LinkedList<>();
		final JMenu kvconnect = new JMenu(getPluginName());
		kvconnect.setMnemonic('K');
		menu.add(kvconnect);

		final JMenuItem info = new JMenuItem("Info", Icons
				.getSmallImageIcon("status", "dialog-information"));
		info.setMnemonic('I');
		info.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				new InfoDialog(mainPanel, "EVA " + getPluginName()
						+ " Plugin");
			}
		});
		kvconnect.add(info);
		if (evaClient.isTerminalAvailable()) {
			final JMenuItem einstellungen = new JMenuItem("Einstellungen",
					Icons.getSmallImageIcon("actions", "configure-shortcuts"));
			einstellungen.setMnemonic('E');
			einstellungen.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						final LinkedList<String> befehle = new LinkedList<>();
						befehle.add("KVCONNECT PRM");
						befehle.add("KVCONNECT");
						evaClient.executeInTerminal(uci, true,
								befehle.toArray(new String[0]));
					} catch (RemoteException | MumpsExecuteException e1) {
						logger.log(Level.WARNING,
								"Fehler beim Aufrufen der Parameter", e1);
					}
				}
			});
			kvconnect.add(einstellungen);

			final JMenuItem protokoll = new JMenuItem("Ereignisprotokoll",
					Icons.getSmallImageIcon("apps",
							"utilities-log-viewer"));
			protokoll.setMnemonic('P');
			protokoll.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						final LinkedList<String> befehle = new LinkedList<>();
						befehle.add("KVCONNECT LOG");
						befehle.add("KVCONNECT");
						evaClient.executeInTerminal(uci, true,
								befehle.toArray(new String[0]));
					} catch (RemoteException | MumpsExecuteException e1) {
						logger.log(Level.WARNING,
								"Fehler beim Aufrufen des Protokolls", e1);
					}
				}
			});
			kvconnect.add(protokoll);
		}
		return menu.toArray(new JMenu[0]);
	}

	@Override
	public JPanel getBottomPanel() {
		final JPanel btmPanel = new JPanel(new FlowLayout(
				FlowLayout.CENTER, 0, 0));
		final JButton btnBack = new JButton("Schließen",
				Icons.getSmallImageIcon("actions", "application-exit"));
		btnBack.setMnemonic('C');
		btnBack.setToolTipText("Zur EVA Ansicht wechseln und aktuellen Anmeldestatus beibehalten");
		btnBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// close always returns true here, so every click closes the active plugin.
				if (close(true)) {
					evaClient.closeActivePlugin();
				}
			}
		});
		btmPanel.add(btnBack);
		return btmPanel;
	}

	@Override
	public boolean isPatientRelated() {
		return false;
	}

	/**
	 * Shows the long user name in the status bar while logged in. The title reads, for example,
	 * "AB - HOT - KV-Connect - user", and the "AB - " part is dropped when the documentation
	 * abbreviation is empty.
	 */
	@Override
	public String getTitle() {
		evaClient.setStatusbarText(loginService.isLoggedIn() ? loginService
				.getUserName(true) : null);
		final String title = evaClient.getDokumentationsKuerzel();
		return (title.isEmpty() ? "" : title + " - ") + uci + " - "
				+ getPluginName() + " - " + loginService.getUserName();
	}

	@Override
	public boolean isDialog() {
		return false;
	}

	@Override
	public JDialog getDialog() {
		return null;
	}

	public void showMessage(String message) {

	}

	public void informAboutShutdown() {

	}

	/**
	 * Matching is case-insensitive because the command is upper-cased, and it must start with
	 * "EVACLIENT KVCONNECT". "UPDATE UCI " acts only when the command also contains this client's
	 * random ID: it logs out and clears uci for the next init. Without that ID the command falls
	 * to the second branch. There the text from "UPDATE " onward goes to the table view, so
	 * "EVACLIENT KVCONNECT UPDATE X" passes "UPDATE X".
	 */
	public void sendCommand(final String command) {
		final String cmd = command.toUpperCase();
		if (!cmd.startsWith("EVACLIENT " + getID().toUpperCase())) {
			return;
		}
		if (cmd.contains("UPDATE UCI ")
				&& cmd.contains(evaClient.getEvaRandomID())) {
			if (loginService != null && loginService.isLoggedIn()) {
				loginService.logout();
				evaClient.setStatusbarText(null);
			}
			uci = null;
		} else if (cmd.contains("UPDATE ") && mainPanel != null) {
			mainPanel.updateTableView(cmd.substring(cmd
					.indexOf("UPDATE ")));
		}
	}
}
