package de.dalredor.EVAClient.helpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Die Lock-Datei dieses EVA Arbeitsplatzes (lock/EVAClient-&lt;id&gt;.lck) und die Prüfung, ob ein anderes
 * Programm eine Lock-Datei im Verzeichnis "lock" aktiv hält.
 */
public final class EVAClientLockHelper
{
	private static final File lockDir = new File("lock");
	private static final File lockFile = new File(lockDir, "EVAClient-" + UUID.randomUUID().toString().substring(0, 8) + ".lck");
	private static RandomAccessFile lockRandomAccessFile;
	private static FileLock lock;

	private EVAClientLockHelper()
	{
	}

	/**
	 * @return die Lock-Datei dieses Arbeitsplatzes
	 */
	public static File getLockFile()
	{
		return lockFile;
	}

	/**
	 * Legt die Lock-Datei dieses Arbeitsplatzes an und hält sie gesperrt, bis {@link #deleteLock(Logger)}.
	 */
	public static synchronized boolean createLock(final Logger logger)
	{
		if (!lockDir.isDirectory() && !lockDir.mkdirs())
		{
			logger.log(Level.WARNING, "Das Lock-Verzeichnis " + lockDir.getAbsolutePath() + " kann nicht angelegt werden");
			return false;
		}
		try
		{
			lockRandomAccessFile = new RandomAccessFile(lockFile, "rw");
			lock = lockRandomAccessFile.getChannel().tryLock();
			return lock != null;
		}
		catch (final IOException e)
		{
			logger.log(Level.WARNING, "Die Lock-Datei " + lockFile.getAbsolutePath() + " kann nicht angelegt werden", e);
			return false;
		}
	}

	public static synchronized void deleteLock(final Logger logger)
	{
		if (lockRandomAccessFile != null)
		{
			try
			{
				lockRandomAccessFile.close();
			}
			catch (final IOException e)
			{
				logger.log(Level.WARNING, "Fehler beim Schließen der Lock-Datei", e);
			}
			lockRandomAccessFile = null;
			lock = null;
			if (!lockFile.delete())
			{
				lockFile.deleteOnExit();
			}
		}
	}

	/**
	 * @param prefix Anfang des Dateinamens, z.B. "evaarchiv-"
	 * @return <code>true</code>, wenn eine Lock-Datei lock/&lt;prefix&gt;*.lck von einem anderen Prozess gesperrt ist
	 */
	public static boolean existsActiveLock(final Logger logger, final String prefix)
	{
		final File[] files = lockDir.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".lck"));
		if (files == null)
		{
			return false;
		}
		for (final File file : files)
		{
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel())
			{
				final FileLock testLock = channel.tryLock();
				if (testLock == null)
				{
					return true;
				}
				testLock.release();
			}
			catch (final OverlappingFileLockException e)
			{
				// von diesem Prozess gesperrt
				return true;
			}
			catch (final IOException e)
			{
				logger.log(Level.FINE, "Lock-Datei " + file + " nicht prüfbar", e);
			}
		}
		return false;
	}
}
