package de.dalredor.EVAClient.helpers;

import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.SwingUtilities;

/**
 * The state only rises with incoming records. Only resetState brings it back to NORMAL.
 */
public class WarningHandler extends Handler
{

    /**
     * Possible states of the log handler
     */
    public enum LogState
    {
        /**
         * Declaration order is the severity order; publish compares ordinals.
         */
        NORMAL, WARNING, SEVERE;
    }

    /**
     * Listener for the log state
     */
    public interface WarningListener
    {

        /**
         * Access to the warning state
         * 
         * @param newState New warning state
         */
        public void warningStateChanged(LogState newState);
    }

    private final LinkedList<WarningListener> listeners = new LinkedList<WarningHandler.WarningListener>();

    private LogState currentState = LogState.NORMAL;

    /*
     * (non-Javadoc)
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     */
    @Override
    public synchronized void publish(LogRecord record)
    {
        LogState newState = LogState.NORMAL;
        // Levels are compared by intValue, so custom levels map to the nearest state below them.
        // INFO and lower stay NORMAL.
        if (record.getLevel().intValue() >= Level.SEVERE.intValue())
        {
            newState = LogState.SEVERE;
        }
        else if (record.getLevel().intValue() >= Level.WARNING.intValue())
        {
            newState = LogState.WARNING;
        }

        if (newState.ordinal() > currentState.ordinal())
        {
            // Der neue Logstatus ist höher als der aktuelle
            currentState = newState;
            // Listeners are told only when the state rises. Repeated warnings at the same level
            // notify nobody.
            informListeners(newState);
        }
    }

    /**
     * Access the listeners
     * 
     * @param newState New state for the listener
     */
    private void informListeners(final LogState newState)
    {
        // Calls are queued on the event dispatch thread. A listener may therefore run after the
        // state has changed again, but it receives the value of this change.
        synchronized (listeners)
        {
            for (final WarningListener listener : listeners)
            {
                // Listener asynchron im Event-Dispatch-Thread benachrichtigen
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.warningStateChanged(newState);
                    }
                });
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.logging.Handler#flush()
     */
    @Override
    public void flush()
    {
        // Nichts
    }

    /*
     * (non-Javadoc)
     * @see java.util.logging.Handler#close()
     */
    @Override
    public void close() throws SecurityException
    {
        // Nichts
    }

    /**
     * Returns the current warning state
     * 
     * @return Warning state
     */
    public LogState getCurrentState()
    {
        return currentState;
    }

    /**
     * Sets the waring state back to NORMAL
     */
    public synchronized void resetState()
    {
        currentState = LogState.NORMAL;
        // Always notifies, even when the state was already NORMAL.
        informListeners(LogState.NORMAL);
    }

    /**
     * Add a listener to be informed about changes of the log state
     * 
     * @param listener Listener to add
     */
    public void addListener(WarningListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener which has ben added earlier
     * 
     * @param listener Listener to remove
     */
    public void removeListener(WarningListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

}
