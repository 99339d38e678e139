package de.dalredor.EVAClient.helpers;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java's exception handler framework will call the methods of this class to log uncaught exceptions.
 */
public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Static, so every instance logs to the same logger; constructing with a logger replaces it
	 * for all existing instances too.
	 */
	private static Logger logger = Logger.getAnonymousLogger();

	/**
	 * Constructor to use a given logger for exception logging.
	 *
	 * @param logger Logger to use.
	 */
	public LoggerExceptionHandler(Logger logger)
	{
		LoggerExceptionHandler.setLogger(logger);
	}

	/**
	 * Creates LoggerExceptionHandler object without explictly providing a logger.
	 */
	public LoggerExceptionHandler()
	{
		// This default constructor will be used
		// if Java was told to use this class for error handling,
		// but without supplying a custom logger.
	}

	/**
	 * Setter for the logger to use for exception logging.
	 *
	 * @param logger Logger to use.
	 */
	private static void setLogger(Logger logger)
	{
		LoggerExceptionHandler.logger = logger;
	}

	/**
	 * Log the given Throwable to the logger. There are no exceptions that will be thrown by this method.
	 *
	 * @param t Throwable to log
	 */
	public void handle(Throwable t)
	{
		// Catching Throwable means this handler never throws back into the thread that already
		// failed.
		try
		{
			logger.log(Level.SEVERE, "Uncaught Exception", t);
		}
		catch(Throwable e)
		{
			// If the logging process itself somehow fails, we should not proceed.
			// Calling System.out or System.err may also cause trouble if everything's on fire.
			// Thus, we'll just give up and do nothing at all.
		}
	}

	/**
	 * Configures Java to use this class for exception handling.
	 *
	 * In more detail, this method will set the Java runtime system property
	 * "sun.awt.exception.handler" to the name of this class.
	 */
	public static void registerExceptionHandler()
	{
		// The AWT event thread creates the named class through its public no-argument constructor
		// and calls its public handle(Throwable), so both must keep that form.
		System.setProperty("sun.awt.exception.handler", LoggerExceptionHandler.class.getName());
	}

	/**
	 * uncaughtException-method of UncaughtExceptionHandler.
	 *
	 * If uncaught exceptions are routed to this class, uncaughtException will
	 * be called with the affected thread as first and the exception object as
	 * the second parameter.
	 *
	 * The first parameter will be discarded as we just print the causing
	 * exception to the error logger.
	 *
	 * @param t Offending thread (discarded)
	 * @param e Exception to print to error logger
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		handle(e);
	}
}
