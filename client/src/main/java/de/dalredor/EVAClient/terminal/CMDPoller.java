package de.dalredor.EVAClient.terminal;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.EVAClientLockHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Poller-Thread, liest Befehle aus vorgegebenen Dateien.
 */
public class CMDPoller extends Thread {
	private final int xjwait;
	private String evacmdtxtfile;
	private String evacmdgdtfile;
	private final VTeva vtEVA;
	private final Logger logger;

	/**
	 * Konstruktor
	 * 
	 * @param xjwait
	 *            Wartezeit bis Befehle gelesen werden sollen
	 * @param evacmdtxtfile
	 *            File, aus dem simple Befehle gelesen werden sollen
	 * @param evacmdgdtfile
	 *            File, aus dem ein Gdt gelesen werden soll, hinter
	 *            der Feldkennung 3000 wird die Patientennummer gelesen
	 * @param evaClient
	 *            EVAClient
	 */
	public CMDPoller(int xjwait, String evacmdtxtfile, String evacmdgdtfile,
			EVAClient evaClient) {
		this.xjwait = xjwait;
		this.evacmdtxtfile = evacmdtxtfile;
		this.evacmdgdtfile = evacmdgdtfile;
		this.logger = evaClient.getLogger();

		vtEVA = evaClient.getTerminalPanel().getTerminalFrame();
	}

	@Override
	public void run() {
		// Default names are relative, so they resolve against the working directory.
		if (evacmdtxtfile == null || evacmdtxtfile.isEmpty()) {
			evacmdtxtfile = "eva.cmd";
		}
		if (evacmdgdtfile == null || evacmdgdtfile.isEmpty()) {
			evacmdgdtfile = "pat.gdt";
		}

		File ft1 = new File(evacmdtxtfile);
		File ft2 = new File(evacmdgdtfile);
		// 0. Pruefe auf weitere laufende EVA-Clients im lock-Verzeichnis ...
		File lockDir = new File("lock");
		try {
			// 0a. Vor Scan weitere EVA-Clients 20s Warten
			Thread.sleep(20 * 1000);
			logger.log(Level.INFO,"Starte CMD-Poller ... ");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Waits in 20 s steps while any EVAClient-*.lck other than this client's own lock exists.
		// Having no lock directory ends the wait at once. An interrupt also stops the polling loop
		// below.
		while (!Thread.currentThread().isInterrupted()) {
			if (lockDir.isDirectory()) {
				boolean brstay = false;
				for (File f : lockDir.listFiles()) {
					if (!f.getName().startsWith("EVAClient-")
							|| !f.getName().endsWith(".lck")) {
						continue;
					}
					if (!f.equals(EVAClientLockHelper.getLockFile())) {
						brstay = true;
						break;
					}
				}
				if (!brstay) {
					break;
				}
				logger.log(Level.FINE, "Es läuft bereits ein EVA Client, Aussetzen für 20s");
				
				try {
					Thread.sleep(20 * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				break;
			}
		}
		// Each pass sleeps xjwait milliseconds, then checks both files.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// 1. warte xjwait bis zum nächsten Loop
				Thread.sleep(xjwait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}

			// evacmdtxt Datei, Einlesen und Befehl abschicken
			if (ft1.canRead() && vtEVA != null
					&& vtEVA.isEnableEVATelnetCodes()
					&& vtEVA.isMakroRecorderOn() == false) {
				logger.log(Level.INFO, "Lese Datei " + ft1.getAbsolutePath());
				// 11. Datei auslesen bis Steuerzeichen gefunden wird
				byte evacmdbytes[] = new byte[256];
				try (BufferedInputStream ceinp = new BufferedInputStream(new FileInputStream(ft1))) {
					if (ceinp.available() > 0) {
						int geleseneBytes = ceinp.read(evacmdbytes);
						int escfound = 0;
						int okbytes = geleseneBytes;
						int ilesebyte = 0;
						for (ilesebyte = 0; (ilesebyte < geleseneBytes)
								&& (escfound == 0); ilesebyte++) {
							// 127 Steuerzeichen del lassen wir durch
							if ((evacmdbytes[ilesebyte] < ' ')
									&& (evacmdbytes[ilesebyte] > 0)) {
								// soll Ascii-Code kleiner Leerzeichen sein
								okbytes = ilesebyte;
								escfound = 1;
							}
						}
						// The text is written only if the B0;0 code was accepted. It is decoded
						// with the platform default charset.
						if (vtEVA.sendEVATerminalCode("B0;0")) {
							// sende die gelesenen Zeichen ohne
							// Steuerzeichen, ende mit carriageReturn
							vtEVA.write(new String(evacmdbytes, 0, okbytes)
									+ "\r");
						}
					}
				} catch (IOException ioe) {
					logger.log(Level.WARNING,"Error reading CMD-File: "
							+ ioe);
				} finally {
					
					// 12. Datei loeschen
					if (!ft1.delete()){
						//Delete on exit wenn geht nicht,
						//dann Stream noch geoeffnet
						ft1.deleteOnExit();
					}
					
				}
			}

			// evacmdgdt Datei, Einlesen muss als gdt-File sein
			if (ft2.canRead() && vtEVA != null
					&& vtEVA.isEnableEVATelnetCodes()
					&& vtEVA.isMakroRecorderOn() == false) {
				logger.log(Level.INFO, "Lese Datei " + ft2.getAbsolutePath());
				try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(ft2));) {
					int myChar;
					// GDT line layout: 3 digits total length, 4 digits field ID, then content.
					StringBuffer gdtLine = new StringBuffer();
					while((myChar = bis.read()) != -1 ) {
						// CR and LF each end a line. The empty line between them only resets the
						// buffer.
						if(myChar == 13 || myChar == 10) {
							// Line break, so process with gdt line
							if((gdtLine.length() >= 7) && gdtLine.toString().substring(3,7).equals("3000")) {
								// we have found a Gdt line 3000
								int characters;
								try {
									// The length field includes CR LF, which the buffer lacks.
									// Example: "014300012345" plus CR LF gives 14-2=12, so content
									// is chars 7..11, "12345".
									characters = Integer.parseInt(gdtLine.toString().substring(0, 3))-2;
								} catch(NumberFormatException e) {
									logger.log(Level.WARNING,"Invalid GDT-File!", e);
									// Scanning stops at the first 3000 line, whether or not it is
									// valid.
									break;
								}
								if(characters >= 7 && gdtLine.length() >= characters) {
									String patid = gdtLine.toString().substring(7, characters).trim();
									if (vtEVA.sendEVATerminalCode("B0;0")) {
										vtEVA.write(patid + "\r");
									}
								} else {
									logger.log(Level.WARNING,"Invalid GDT-File!");
								}
								break;
							}
							gdtLine.setLength(0);
						} else {
							// Each byte becomes one char (code 0..255).
							gdtLine.append((char)myChar);
						}
					}
				} catch (IOException ioe) {
					logger.log(Level.WARNING,"Error reading CMD-File: "
							+ ioe);
				} finally {
					
					// 12. Datei loeschen
					if (!ft2.delete()){
						//Delete on exit wenn geht nicht,
						//dann Stream noch geoeffnet
						ft2.deleteOnExit();
					}
					
				}
			}
		}

	}

}
