package de.dalredor.EVAClient.helpers;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Hilfsklasse zum Ausfuehren eines Callable im EDT.<br/>
 * Wenn es bereits im EDT ist, wird der Code direkt ausgefuehrt.<br/>
 * Das Ergebnis wird entweder zurueckgegeben oder es wird eine Exception geworfen
 *
 * @param <V>
 *            Typ des RetVals des Callbacks
 */
public class AbasoftEDTRunner<V>
	{
	/**
	 * Never reset, so a runner whose callable has thrown once rethrows that same exception on
	 * every later call of run().
	 */
	private final Callable<V> callable;
	private V				  retVal;
	private Exception		  exception = null;

	/**
	 * Erstellt einen EDT-Runner
	 * 
	 * @param callable
	 *            Callback, der im EDT ausgefuehrt wird
	 */
	public AbasoftEDTRunner(final Callable<V> callable)
		{
		this.callable = callable;
		}

	/**
	 * Methode zum echten Ausfuehren des Callables
	 */
	private void realRun()
		{
		try
			{
			this.retVal = callable.call();
			}
		catch (final Exception e)
			{
			this.exception = e;
			}
		}

	/**
	 * Methode um den Code im EDT auszufuehren
	 * 
	 * @return Ergibt den Return-Wert des Callback
	 * @throws Exception
	 *             Wirft die Exception, wenn beim ausfuehren eine Fehler passiert
	 * @throws InvocationTargetException
	 *             Ergibt die Exception, wenn das warten auf das Ergebnis des EDT Threads unsauber endet
	 * @throws InterruptedException
	 *             Ergibt die Exception, wenn das warten auf das Ergebnis des EDT Threads unsauber endet
	 */
	public V run() throws InterruptedException, InvocationTargetException, Exception
		{
		// On the EDT the callable runs inline, because invokeAndWait throws an Error when called
		// from the EDT itself.
		if (SwingUtilities.isEventDispatchThread())
			{
			realRun();
			}
		else
			{
			SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
						{
						realRun();
						}
				});
			}
		// Read on the calling thread after invokeAndWait has returned. Errors are not caught in
		// realRun and reach the caller wrapped in InvocationTargetException.
		if (exception != null)
			{
			throw exception;
			}
		return retVal;
		}
	}
