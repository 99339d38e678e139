/*
 * Opens the serial port named in the plugin parameters, forwards each received chunk of bytes to
 * the backend as a MUMPS command, and blocks its thread until interrupted. init stores the client,
 * connector and port name. runInBackground does the work and retries opening the port every 10
 * seconds. interrupt and waitUntilStopped let another thread stop it. The volatile fields
 * isStopped and currentThread carry the state between the worker thread and the stopping thread.
 */
package de.dalredor.EVAClient.module.bcscan;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.EVAClientWorkerPlugin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker plugin that listens on the serial port named by the plugin parameters and passes each
 * received chunk of bytes to the EVA backend. isStopped starts true and is true again after every
 * exit of runInBackground.
 */
public class BcScanWorker implements EVAClientWorkerPlugin {

	public static final String BC_SCAN_WORKER_PLUGIN_ID = "BcScanWorker";

	private EVAClientInterface evaClient;
	private EVAConnector evaConnector;
	private Logger logger;

	public String getID() {
		return BC_SCAN_WORKER_PLUGIN_ID;
	}

	public String getPluginName() {
		return BC_SCAN_WORKER_PLUGIN_ID;
	}

	public void interrupt() {
		logger.log(Level.FINE, getPluginName() + " wird heruntergefahren");
		currentThread.interrupt();
	}

	/**
	 * Polls every 100 ms, so a timeout of 1000 checks about ten times. An interrupt of the waiting
	 * thread is passed on through interrupt(), and the wait goes on.
	 */
	public boolean waitUntilStopped(long timeout) {
		long startTime = System.currentTimeMillis();
		while (!isStopped && System.currentTimeMillis() - startTime < timeout) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				interrupt();
			}
		}
		logger.log(Level.INFO, getPluginName() + " wurde " + (isStopped ? "" : "nicht ") + "herunter gefahren");
		return isStopped;
	}

	public boolean runOnlyOneInstance() {
		return false;
	}

	/**
	 * Volatile so that waitUntilStopped, running on another thread, sees the worker's updates.
	 */
	private volatile boolean isStopped = true;
	private volatile Thread currentThread;

	// Name of the serial port, taken from the plugin parameters
	private String port = "";

	@Override
	public void init(EVAClientInterface evaClient, EVAConnector evaConnector, Logger logger, String parameters) throws Exception {
		this.evaClient = evaClient;
		this.logger = logger;
		this.evaConnector = evaClient.getEVAConnector();

		// interrupt() targets this thread until runInBackground takes over the thread that parks.
		currentThread = Thread.currentThread();

		if (parameters!=null) {
			port = parameters;
		}
	}

	@Override
	public void runInBackground() throws Exception {
		logger.log(Level.INFO, getPluginName() + " wurde gestartet");
		// Overrides the thread recorded by init, so interrupt() reaches the thread that parks
		// below.
		currentThread = Thread.currentThread();
		isStopped = false;
		System.setProperty("fazecast.jSerialComm.appid", "EVAClient");
		SerialPort comPort;

		// An unknown port name ends the run at once, with isStopped set back to true.
		try {
			comPort = SerialPort.getCommPort(port);
		} catch (SerialPortInvalidPortException e) {
			logger.log(Level.WARNING, "Die serielle Schnittstelle '" + port + "' ist nicht vorhanden", e);
			isStopped = true;
			return;
		}
		// Repeats until the port opens; an interrupt during the 10-second wait ends the run.
		while (true) {
			logger.log(Level.FINER, "Die serielle Schnittstelle '" + comPort.getDescriptivePortName() + "' wird geöffnet");
			if (comPort.openPort()){
				final ExecutorService sender = Executors.newSingleThreadExecutor();
				comPort.addDataListener(new SerialPortDataListener() {
					@Override
					public int getListeningEvents() {
						return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
					}
					@Override
					public void serialEvent(SerialPortEvent event)
					{
						// Events are handed to a single sender thread, so the remote call does not
						// block the serial listener and chunks reach the backend in the order
						// in which they were received.
						sender.execute(() -> {
              try {
                byte[] newData = event.getReceivedData();
                logger.log(Level.FINE, "Datenempfang auf '" + event.getSerialPort().getDescriptivePortName() + "': " + newData.length + " Byte");
                // Without a direct EVA connection the chunk is dropped unsent.
                if (evaConnector.getEVADirect() != null) {
                  // Base64 lets any byte, quotes included, sit inside the command's quoted string
                  // literal.
                  String command = "N BS,INFO S BS=" + evaClient.getEIO() + ",INFO=$$BAS64DEC^UTIL1(\"" + Base64.getEncoder().encodeToString(newData) + "\") D SET^BCSCANHG";
                  evaConnector.executeCommand(evaClient.getUCI(), command);
                }
              } catch (RemoteException | MumpsExecuteException ex) {
                // A failed call is only logged; later chunks are still sent.
                logger.log(Level.WARNING, getPluginName(), ex);
              }
            });
					}
				});
				logger.log(Level.INFO, "Der Datenempfang auf der seriellen Schnittstelle '" + comPort.getDescriptivePortName() + "' ist bereit");
				// Blocks until interrupt(); meanwhile the listener keeps forwarding data.
				LockSupport.park();
				// Stops new events before closing the port. shutdown then lets chunks already
				// queued still be sent, without waiting for them.
				comPort.removeDataListener();
				comPort.closePort();
				sender.shutdown();
				// Leaves the interrupt flag set so the caller of runInBackground can see the
				// interruption.
				currentThread.interrupt();
				isStopped = true;
				return;
			} else {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					currentThread.interrupt();
					isStopped = true;
					return;
				}
			}
		}
	}
}
