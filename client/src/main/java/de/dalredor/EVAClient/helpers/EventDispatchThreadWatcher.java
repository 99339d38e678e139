package de.dalredor.EVAClient.helpers;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Ein Thread um heraus zu finden ob der EventDispatchThread zu lange blockiert ist. Dies
 * kommt zustande wenn:
 * 1. Zulange rechenoperationen durchgeführt werden um eine GUI komponente
 *    auf zu bauen oder etwas anderes zurück zu geben
 * 2. Wenn eine Netzwerkoperation zu lange braucht (ein MUMPS/HTTP/RMI fehler)
 */
public class EventDispatchThreadWatcher extends Thread {

   /**
    * Der EventDispatchThread.
    */
   private volatile Thread eventThread = null;

   /**
    * Die Einstellung wie lange der EventDispatchThread nicht reagieren darf. 
    */
   private long maximumTimeoutInMilliseconds;

   /**
    * Wann wurde zu letzt eine Antwort vom EventDispatchThread empfangen. 
    */
   protected volatile long lastTimeEventDispatchThreadWasFree = 0;

   /**
    * Der Logger [EVA-Logger]
    */
   private final Logger logger;

   /**
    * Erzeugt einen neuen EventDispatchThreadWatcher
    *
    * @param maximumTimeoutInMilliseconds Nehme an bei Überschreitung dieser Zeit das nichterreichbarkeit des EventDispatchThreads
    * @param logger
    * @throws InterruptedException
    * @throws InvocationTargetException
    */
   public EventDispatchThreadWatcher(long maximumTimeoutInMilliseconds, Logger logger) throws InterruptedException, InvocationTargetException {
      // eventThread stays null until the queued runnable below has run on the event dispatch
      // thread.
      this.maximumTimeoutInMilliseconds = maximumTimeoutInMilliseconds;
      this.logger = logger;

      final Runnable runnable = new Runnable() {
         @Override
         public void run() {
            // This runs on the event dispatch thread, so currentThread() is that thread.
            eventThread = currentThread();
         }
      };
      SwingUtilities.invokeLater(runnable);
   }

   @Override
   public void run() {
      // Erst mal warten, da der EventDispatchThread evtl. noch nicht ermittelt wurde
      logger.log(Level.FINER, "EventDispatchThread-Watcher wurde gestartet ("+maximumTimeoutInMilliseconds+" ms)");
      try {
         sleep(maximumTimeoutInMilliseconds);
      } catch (InterruptedException e1) {
         // sleep clears the interrupt flag. Setting it again keeps the main loop from starting.
         interrupt();
      }

      while (!this.isInterrupted()) {
         // The watcher polls every 100 ms until the event dispatch thread is known.
         if (eventThread == null) {
            // In dem fall sag Schön bescheid
            logger.log(Level.FINER, "EDT unbekannt!");
            try {
               sleep(100);
               // In 100 ms nochmal schauen
               continue;
            } catch (InterruptedException e) {
               interrupt();
               continue;
            }
         }
         // The timeout is read again each round, so a value of 0 or less set through the setter
         // ends the watcher after the current round.
         if (maximumTimeoutInMilliseconds > 0) {
            try {
               // Die aktuelle Zeit
               final long now = System.currentTimeMillis();
               // GoOn the event dispatch thread and ask if it is alive
               final Runnable runnable = new Runnable() {
                  @Override
                  public void run() {
                     // Runs on the event dispatch thread; it only runs once that thread is free to
                     // take queued work.
                     lastTimeEventDispatchThreadWasFree = System.currentTimeMillis();
                  }
               };
               // Example: with a 5000 ms timeout and the probe queued at time t, the check at
               // about t+5000 warns if the probe has not written a time of t or later.
               SwingUtilities.invokeLater(runnable);
               // Warten
               sleep(maximumTimeoutInMilliseconds);
               // Prüfen, ob der EventDispatchThread seitdem reagiert hat
               if (lastTimeEventDispatchThreadWasFree < now) {
                  // This exception is never thrown. It only carries the stack of the event
                  // dispatch thread into the log.
                  Exception ex = new Exception("Diese Exception enthält den Stacktrace des EventDispatchThreads!");
                  ex.setStackTrace(eventThread.getStackTrace());
                  logger.log(Level.WARNING, "EventDispatchThread hat binnen " + maximumTimeoutInMilliseconds + " ms nicht reagiert!", ex);
               }

            } catch (InterruptedException e) {
               // Sets the interrupt flag again so the loop condition ends the watcher.
               interrupt();
            }
         } else {
            break;
         }
      }
      logger.log(Level.FINER, "Der EventDispatchThread-Watcher wurde angehalten");
   }

   /**
    * Get the maximum hanging time.
    *
    * @return the maximumTimeoutInMilliseconds
    */
   public long getMaximumTimeoutInMilliseconds() {
      return maximumTimeoutInMilliseconds;
   }

   /**
    * Set how long at max the EventDispatchThread should answer
    *
    * @param maximumTimeoutInMilliseconds the maximumTimeoutInMilliseconds to set
    */
   public void setMaximumTimeoutInMilliseconds(long maximumTimeoutInMilliseconds) {
      logger.log(Level.FINER, "EventDispatchThread-Watcher wurde auf " + maximumTimeoutInMilliseconds + " ms gesetzt!");
      // A sleep already running keeps the old value; the new one applies from the next round.
      this.maximumTimeoutInMilliseconds = maximumTimeoutInMilliseconds;
   }
}
