package de.dalredor.EVAClient.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream that creates a new log entry from the collected data whenever it is flushed.
 */
public class LoggerOutputStream extends ByteArrayOutputStream
{
	private final String lineSeparator;
	private final Logger logger;
	private final Level level;
	private final String prefix;

	/**
	 * Constructs an instance of the LoggerOutputStream
	 *
	 * @param newLogger Logger object to write to
	 * @param newLevel Importance level of the receiving logger
	 * @param pre Prefix to add to all log entries
	 */
	public LoggerOutputStream(Logger newLogger, Level newLevel, String pre)
	{
		this.logger = newLogger;
		this.level = newLevel;
		this.prefix = pre;
		this.lineSeparator = System.getProperty("line.separator");
	}

	/**
	 * Flushes an entry of the instance to the assigned logger.
	 *
	 * This method overrides the default one found in ByteArrayOutputStream.
	 *
	 * @throws IOException If flushing the underlying stream failed.
	 */
	@Override
	public void flush() throws IOException
	{
		IOException e = null;

		// ByteArrayOutputStream synchronizes its writes on this, so holding the same lock keeps
		// bytes from arriving between reading the buffer and resetting it.
		synchronized(this)
		{
			// Record everything that has been written so far to the stream.
			try
			{
				super.flush();
			}
			catch(IOException ex)
			{
				// Note the error and return it to the caller later on. In the mean time, the
				// log will contain whatever has been written.
				e = ex;
			}

			// Extract the written data as a new string and reset the stream.
			final String record = this.toString();
			// The text is decoded with the platform default charset and keeps its trailing line
			// separator.
			super.reset();

			// A println usually flushes its line separator on its own; skipping a lone separator
			// or nothing avoids empty log entries.
			if(record.length() == 0 || record.equals(this.lineSeparator))
			{
				// No content, do nothing.
				return;
			}

			// Write whatever has been extracted from the source stream to the logger.
			logger.logp(this.level, "", "", this.prefix + record);
		}

		// If we noted an error during stream processing, return the exception to
		// the caller now.
		if(e != null)
		{
			// The exception surfaces only after the collected text has been logged.
			throw e;
		}
	}

	/**
	 * Writes data to the instance and mirrors it to stdout or stderr depending on the prefix.
	 *
	 * @param buf Data to write to the instance
	 *
	 * @throws IOException If writing the data failed
	 */
	@Override
	public void write(byte[] buf) throws IOException
	{
		super.write(buf);
		// Only this single-array overload mirrors; bytes from the other write methods reach the
		// log only. The test ignores case, so a prefix like "STDOUT: " mirrors to System.out.
		if(this.prefix.toLowerCase().contains("stdout"))
		{
			System.out.write(buf);
		}
		else if(this.prefix.toLowerCase().contains("stderr"))
		{
			System.err.write(buf);
		}
	}
}
