package de.dalredor.EVAClient.helpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verwaltet eine Lock-Datei im Verzeichnis "lock".
 */
public class LockFile {
   private final Logger logger;
   private RandomAccessFile lockRandomAccessFile;
   private FileLock lock;

   private final File lockFile;
   /**
    * Relative path, resolved against the process working directory.
    */
   private final File lockDir = new File("lock");
   
   
   public LockFile(String fileName, Logger logger){
      // The fileName "main" gives "lock/EVAClient-main.lck".
      this.lockFile = new File(lockDir.getPath()+"/EVAClient-"+fileName+".lck");
      this.logger = logger;
   }
   /**
    * Die Lock-Datei erzeugen.
    *
    * @return Lock-File
    */
   public FileLock createLock() {
      // Returns null if "lock" exists as a file or cannot be created.
      if (lockDir.exists()) {
         if (!lockDir.isDirectory()) {
            // Kein Verzeichnis
            logger.log(Level.WARNING, lockDir.getAbsolutePath() + " exists but is no directory");
            return null;
         }
      } else {
         if (!lockDir.mkdirs()) {
            // Fehler beim Anlegen
            logger.log(Level.WARNING, "Error creating lock-directory " + lockDir.getAbsolutePath());
            return null;
         }
      }

      // A lock is attempted unless this instance already holds a valid one. A file left behind
      // without a holder is locked again; null is returned if another program holds the lock.
      if (lock == null || !lock.isValid()) {
         try {
            // Mode "rws" creates the file if it is missing.
            lockRandomAccessFile = new RandomAccessFile(lockFile, "rws");
            // tryLock returns null instead of waiting when another program holds the lock.
            lock = lockRandomAccessFile.getChannel().tryLock();
         } catch (IOException | OverlappingFileLockException ex) {
            logger.log(Level.WARNING, "Error creating lock", ex);
            lock = null;
         }
         if (lock == null && lockRandomAccessFile != null) {
            // Not locked: close the file so that deleteLock leaves it alone.
            try {
               lockRandomAccessFile.close();
            } catch (IOException ex) {
               logger.log(Level.WARNING, "Error closing lockfile", ex);
            }
            lockRandomAccessFile = null;
         }
      }
      return lock;
   }

   /**
    * Löscht die Lock-Datei.
    *
    */
   public void deleteLock() {
      // Acts only if this instance opened the file.
      if (lockFile != null && lockRandomAccessFile != null) {
         try {
            // Closing the file releases the lock. It must happen before deleting, or deletion can
            // fail on systems that keep open files.
            lockRandomAccessFile.close();
         } catch (IOException ex) {
            logger.log(Level.WARNING, "Error closing lockfile", ex);
         }
         if (!lockFile.delete()) {
            // If immediate deletion fails, the file is removed when the JVM exits.
            lockFile.deleteOnExit();
         }
      }
   }      
   
}
