package de.dalredor.EVAClient.helpers;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for opening cash registers via a serial connection.
 */
public class OpenKasse
{
	/**
	 *
	 * Static method to open a cash register by sending an escape sequence (ESC A) to the serial port.
	 *
	 * @param deviceName Devicename of the serial COM-port
	 * @param logger Logger instance for logging information like error messages.
	 * @throws gnu.io.NoSuchPortException
	 * @throws gnu.io.PortInUseException
	 */
	public static void open8005(String deviceName, Logger logger) throws NoSuchPortException, PortInUseException
	{
		// Only COM names are upper-cased; other device names are passed on unchanged.
		if(deviceName.toUpperCase().startsWith("COM"))
		{
			// pretty print the device name only if it's a COM port
			deviceName = deviceName.toUpperCase();
		}

		logger.log(Level.FINE, "Öffne Kasse an Schnittstelle " + deviceName + " mit Open8005");

		CommPortIdentifier commPortIdentifier = CommPortIdentifier.getPortIdentifier(deviceName);
		// Any port that is not serial is reported as NoSuchPortException.
		if(commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
		{
			// Waits up to 2000 ms for another owner to release the port before PortInUseException
			// propagates.
			SerialPort serialPort = (SerialPort)commPortIdentifier.open(OpenKasse.class.getName(), 2000);

			try
			{
				// 9600 baud, 8 data bits, 1 stop bit, no parity.
				serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				serialPort.getOutputStream().write(27);				// write escape character: 0x1b
				serialPort.getOutputStream().write("A".getBytes());	// write letter A
			}
			catch(UnsupportedCommOperationException e)
			{
				logger.log(Level.WARNING, "Error setting parameters for serial communication", e);
			}
			catch(IOException e)
			{
				logger.log(Level.WARNING, "Error writing data to serial port", e);
			}
			finally
			{
				// Closing in finally releases the port even when setup or writing failed; those
				// errors are only logged, never thrown.
				serialPort.close();
			}
		}
		else
		{
			throw new NoSuchPortException();
		}
	}

	/**
	 *
	 * Static method to open a cash register.<br>
	 * In contrast to the open8005 method there is no escape sequence used to trigger the opening process.<br>
	 * The open signal is created by toggling the DTR and RTS lines of the serial COM-port.
	 *
	 * @param deviceName Devicename of the serial COM-port
	 * @param timeoutInSeconds Number of seconds to keep the open signal
	 * @param logger Logger instance for logging information like error messages.
	 * @throws gnu.io.NoSuchPortException
	 * @throws gnu.io.PortInUseException
	 */
	public static void open8006(String deviceName, int timeoutInSeconds, Logger logger) throws NoSuchPortException, PortInUseException
	{
		if(deviceName.toUpperCase().startsWith("COM"))
		{
			// pretty print the device name only if it's a COM port
			deviceName = deviceName.toUpperCase();
		}

		logger.log(Level.FINE, "Öffne Kasse an Schnittstelle " + deviceName + " mit Open8006");

		CommPortIdentifier commPortIdentifier = CommPortIdentifier.getPortIdentifier(deviceName);
		if(commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
		{
			SerialPort serialPort = (SerialPort)commPortIdentifier.open(OpenKasse.class.getName(), 2000);

			// DTR high with RTS low forms the open signal; the end of the method reverses both
			// lines.
			serialPort.setDTR(true);
			serialPort.setRTS(false);

			// Blocks the calling thread for about timeoutInSeconds seconds; zero or a negative
			// value skips the wait. An interrupt ends the wait early and stays flagged on the thread.
			for(int i = timeoutInSeconds; i > 0; i--)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}

			serialPort.setDTR(false);
			serialPort.setRTS(true);
			serialPort.close();
		}
		else
		{
			throw new NoSuchPortException();
		}
	}
}
