/*
 * Launches the application in a separate JVM started from the bundled runtime under jre/evaclient.
 * main builds a Starter, whose settings are the memory limit, the splash logo and disabling
 * Direct3D. It runs readConfig and writeConfig and then calls start. start builds the java command
 * line from the operating system, the runtime version read from the runtime's release file, and
 * those settings, then starts the process without waiting for it. Outside a .jar, main also sends
 * all log levels to the console.
 */
package de.dalredor.EVAClient;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.helpers.ConsoleFormatter;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * Diese Klasse dient dem Start des EVA Arbeitsplatzes. Die Applikation wird in einer eigenen JVM gestartet.<br>
 * Wird sie direkt in der IDE gestartet, so wird zusätzlich auf der Konsole geloggt.<br>
 * <br>
 * 
 */
public class Starter extends ConfigurableObject
{
	/**
	 * 256 MB, used both as the holder's initial value and as the setting's default.
	 */
	private final int defaultMaxMemory = 256;
	
	private final ByReference<Integer> maxMemory = new ByReference<>(defaultMaxMemory);
	private final ByReference<Boolean> showSplash = new ByReference<>(true);
	private final ByReference<Boolean> disableD3D = new ByReference<>(false);
	
	private Logger logger;
	
	/**
	 * Konstruktor
	 * 
	 * @param identifier
	 * @param logger
	 * @throws ConfigurableObjectException
	 */
	public Starter(final String identifier, final Logger logger) throws ConfigurableObjectException
	{
		super(identifier);
		
		this.logger = logger;
		
		// Each setting gets a key, a label, its holder and a default, plus a keyboard mnemonic for
		// its control.
		addSetting("MaxMemory", "Max. Memory (MBytes)", maxMemory, defaultMaxMemory, 128, 1024)
				.setMnemonicKeyCode(KeyEvent.VK_M);
		addSetting("ShowSplash", "Startlogo anzeigen", showSplash, true).setMnemonicKeyCode(KeyEvent.VK_S);
		addSetting("DisableD3D", "Direct3D deaktiviert", disableD3D, false).setMnemonicKeyCode(KeyEvent.VK_D);
	}
	
	/**
	 * Startroutine
	 * 
	 * @param args Optionale Kommandozeilenparameter, um diverse EVA-Optionen zu verwenden.
	 */
	public static void main(final String[] args)
	{
		// Stays null when run from a .jar, so the Starter then gets a null logger.
		Logger logger = null;
		
		if (!Starter.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase()
				.endsWith(".jar"))
		{
			// better debugging on console
			logger = Logger.getLogger("EVAClientStarter");
			// Stops records from also reaching the root logger's handlers, which would otherwise
			// print each message to the console a second time.
			logger.setUseParentHandlers(false);
			
			ConsoleHandler consoleHandler = null;
			for (final Handler handler : logger.getHandlers())
			{
				if (handler instanceof ConsoleHandler)
				{
					consoleHandler = (ConsoleHandler)handler;
				}
			}
			
			// A handler already attached is reused; only a newly created handler gets the
			// ConsoleFormatter.
			if (consoleHandler == null)
			{
				consoleHandler = new ConsoleHandler();
				consoleHandler.setFormatter(new ConsoleFormatter());
			}
			
			// Both handler and logger are set to ALL, because a record passes only if both levels
			// let it through.
			consoleHandler.setLevel(Level.ALL);
			logger.addHandler(consoleHandler);

			logger.setLevel(Level.ALL);
		}
		
		try
		{
			final Starter starter = new Starter("Starter", logger);
			// These run before start, which reads maxMemory, showSplash and disableD3D when it
			// builds the command line.
			starter.readConfig();
			starter.writeConfig();
			// With hideSplash false, only the ShowSplash setting decides whether a splash is
			// shown.
			starter.start(args, false);
		}
		catch (ConfigurableObjectException | IOException e1)
		{
			// A null parent shows the dialog without an owning frame.
			JOptionPane.showMessageDialog(null,
					"Fehler beim Start des EVA Arbeitsplatz V2: " + e1.getMessage(),
					"Fehler beim Start des EVA Arbeitsplatz V2", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		}
	}
	
	/**
	 * @return <code>true</code>, wenn das Splash-Logo beim Start gezeigt werden soll
	 */
	public boolean isShowSplash()
	{
		return showSplash.value;
	}
	
	/**
	 * Startet die externe JVM, um die Applikation zu starten
	 * 
	 * @param args kommandozeilenparameter
	 * @param hideSplash Wenn <code>true</code>, wird kein Splashlogo angezeigt und EVA die Option --nosplash mitgegeben
	 * @throws IOException
	 */
	public void start(final String[] args, final boolean hideSplash) throws IOException
	{
		// Both flags come from os.name; on any other system neither is set and no library path is
		// passed.
		final boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("windows");
		final boolean isLinux = System.getProperty("os.name", "").toLowerCase().contains("linux");
		// Any version not starting with "1.8" counts as newer, including the "17" fallback used
		// when the release file can't be read.
		final boolean isJava17 = !getJavaVersionFromReleaseFile().startsWith("1.8");
		
		final LinkedList<String> parameters = new LinkedList<>();
		// javaw on Windows starts the JVM without a console window.
		final String pathToJava = "jre" + File.separator + "evaclient" + File.separator + "bin" + File.separator
				+ "java" + (isWindows ? "w" : "");
		parameters.add(pathToJava);
		
		if (showSplash.value && !hideSplash)
		{
			// customlogo.png is looked up relative to this process's working directory.
			if (new File("customlogo.png").exists())
			{
				parameters.add("-splash:customlogo.png");
			}
			else
			{
				parameters.add("-splash:logo.png");
			}
		}
		
		parameters.add("-Dfile.encoding=UTF-8");
		
		if (isWindows)
		{
			parameters.add("-Djava.library.path=evaclient_dll/win32");
			
			if (disableD3D.value)
			{
				parameters.add("-Dsun.java2d.d3d=false");
			}
		}
		else if (isLinux)
		{
			// The 64-bit library directory needs both a newer runtime and OS_ARCH "x86_64" in the
			// release file; a 1.8 runtime always gets linux32.
			if (isJava17 && osArchX64FromReleaseFile())
			{
				parameters.add("-Djava.library.path=evaclient_dll/linux64");
			}
			else
			{
				parameters.add("-Djava.library.path=evaclient_dll/linux32");
			}
		}
		
		if (isJava17)
		{
			// These flags open internal desktop packages to class-path code, which newer runtimes
			// would otherwise block; they are left out for 1.8.
			parameters.add("--add-exports=java.desktop/sun.awt.shell=ALL-UNNAMED");
			if (isWindows)
			{
				parameters.add("--add-exports=java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
			}
		}
		
		parameters.add("-Xms16m");
		// For example, a maxMemory of 512 gives "-Xmx512m".
		parameters.add("-Xmx" + maxMemory.value + "m");
		parameters.add("-cp");
		// File.pathSeparator is ';' on Windows and ':' elsewhere.
		parameters.add("evaclient.jar" + File.pathSeparator + "evaclient_lib/SecSigner.jar");
		// Every argument after the main class goes to the application rather than to the JVM.
		parameters.add("de.dalredor.EVAClient.EVAClient");
		
		// Adds --nosplash only if the caller has not already passed it, so it never appears twice.
		if (hideSplash)
		{
			boolean argsContainNoSplash = false;
			
			for (final String arg : args)
			{
				if (arg.equals("--nosplash"))
				{
					argsContainNoSplash = true;
					break;
				}
			}
			
			// EVA die Option mitgeben, falls sie nicht schon übergeben wurde
			if (!argsContainNoSplash)
			{
				parameters.add("--nosplash");
			}
		}
		
		// The caller's arguments follow unchanged, after any added --nosplash.
		parameters.addAll(Arrays.asList(args));
		
		ProcessBuilder pb = new ProcessBuilder(parameters.toArray(new String[0]));
		
		// The child starts in the same working directory, so the relative jar, library and logo
		// paths resolve the same way there.
		final File workingDirectory = new File(System.getProperty("user.dir", ""));
		pb.directory(workingDirectory);
		
		final Map<String, String> env = pb.environment();
		// environment() starts as a copy of this process's environment; JAVA_HOME is set only for
		// the child, pointing at the bundled runtime.
		if (env != null)
		{
			env.put("JAVA_HOME",
					workingDirectory.getAbsolutePath() + File.separator + "jre" + File.separator + "evaclient");
		}
		// The Process is neither kept nor waited on, so main returns right after launching.
		pb.start();
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.dalredor.EVAClient.configuration.ConfigurableObject#isSingleton()
	 */
	@Override
	public boolean isSingleton()
	{
		return true;
	}
	
	/**
	 * Takes the first line starting with JAVA_VERSION= and strips its quotes: JAVA_VERSION="1.8"
	 * yields 1.8. A missing line, a missing file or a read error leaves an empty string, which is
	 * replaced by "17".
	 */
	private static String getJavaVersionFromReleaseFile()
	{
		String javaVersion = "";
		final Path path = Paths.get(System.getProperty("user.dir", ""), "jre", "evaclient", "release");
		
		try (Stream<String> stream = Files.lines(path))
		{
			javaVersion = stream.filter(s -> s.startsWith("JAVA_VERSION="))
					.findFirst()
					.orElse("JAVA_VERSION=")
					.substring("JAVA_VERSION=".length())
					.replaceAll("\"", "");
		}
		catch (final IOException | RuntimeException e)
		{
			Logger.getLogger("EVAClient")
					.log(Level.WARNING, "Die Java-Version konnte nicht ermittelt werden",
							e.getLocalizedMessage());
			
		}
		
		if (javaVersion.trim().isEmpty())
		{
			javaVersion = "17";
			Logger.getLogger("EVAClient").log(Level.WARNING,
					"Die Java-Version konnte nicht ermittelt werden, Fallback auf Version 17");
		}
		
		return javaVersion;
	}
	
	private static boolean osArchX64FromReleaseFile()
	{
		boolean osArchX64 = false;
		final Path path = Paths.get(System.getProperty("user.dir", ""), "jre", "evaclient", "release");
		
		try (Stream<String> stream = Files.lines(path))
		{
			// Only an exact line OS_ARCH="x86_64", quotes included, counts; a read error leaves
			// false, which selects linux32.
			osArchX64 = stream.filter(s -> s.equals("OS_ARCH=\"x86_64\"")).count() > 0;
		}
		catch (final IOException | RuntimeException e)
		{
			Logger.getLogger("EVAClient")
					.log(Level.WARNING, "Die OS-Architektur konnte nicht ermittelt werden",
							e.getLocalizedMessage());
			
		}
		return osArchX64;
	}
}
