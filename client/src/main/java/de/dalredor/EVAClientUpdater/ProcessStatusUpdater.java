/*
 * Lets only one updater process run at a time by holding an exclusive lock on a lock file in the
 * working directory. initAndStart takes the lock and throws if another process holds it. stop
 * releases the lock, closes its channel and deletes the file. The held lock handle is the shared
 * state: once set, later checks succeed without locking again.
 */
package de.dalredor.EVAClientUpdater;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessStatusUpdater {
	public ProcessStatusUpdater(Logger logger) {
		this.logger = logger;
	}

	private boolean hasLock() {
		if (lockHandle != null) {
			return true;
		}
		
		if (lockFile.isDirectory()) {
			logger.log(Level.SEVERE, lockFile.getAbsolutePath() + " is a directory, locking mechanism not working!");
			return false;
		}
		
		RandomAccessFile file = null;
		try {
			// The file stays open while the lock is held, because closing its channel would
			// release the lock.
			file = new RandomAccessFile(lockFile, "rws");
			FileLock lock = file.getChannel().tryLock();
			// A null result means another process holds the lock, so the file is closed again
			// here.
			if (lock == null) {
				file.close();
				return false;
			}
			lockHandle = lock;
			return true;
		} catch (IOException exc) {
			logger.log(Level.SEVERE, "Error acquiring lock on " + lockFile.getAbsolutePath(), exc);
			if (file != null) {
				try {
					file.close();
				} catch (IOException closeExc) {
					logger.log(Level.WARNING, "Error closing lock file", closeExc);
				}
			}
			return false;
		}
	}
	
	private void releaseLock() {
		if (lockHandle != null) {
			try {
				lockHandle.release();
				lockHandle.channel().close();
				if (lockFile.exists() && lockFile.isFile()) {
					if (!lockFile.delete()) {
						// If deletion fails now, it is retried when the JVM exits.
						lockFile.deleteOnExit();
					}
				}
			} catch (IOException exc) {
				logger.log(Level.SEVERE, "Error releasing lock", exc);
			}
			// The handle is cleared even after an error, so the next hasLock call tries to lock
			// afresh.
			lockHandle = null;
		}
	}
	
	public void initAndStart() throws ProcessUpdaterException {
		if (!hasLock()) {
			throw new ProcessUpdaterException("Process already running");
		}		
	}

	public void stop() {
		releaseLock();
	}

	
	private static final File lockFile = new File("EVAClientUpdater.lck");
	private final Logger logger;
	private FileLock lockHandle;
}
