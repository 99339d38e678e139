package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MioDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Class to build the XML-RPC-calls to communicate with ImpfDocNE and send them to the XML-RPC-Server of ImpfDocNE
 */
public class ImpfdocCommunicator {

	/**
	 * Wait time sent as the i4 parameter of each Impfdoc.event call. The Impfdoc.event action
	 * overwrites it from a digits-only argument. A session loop reads it once, when it builds its
	 * event request, so later changes only reach the next loop.
	 */
	private static int maxWaitMillis = 1000;
	/**
	 * Set to true just before the session polling loop starts and back to false at each of the
	 * loop's three exits. A second session start that sees true returns an empty list and leaves
	 * event handling to the loop already running.
	 */
	private static boolean pollingThreadActive;
	/**
	 * Set only after an AppClosed event has followed an empty event. It is reset to false when a
	 * new polling loop starts. While it is true, each loop pass asks for the status to decide
	 * whether polling may end.
	 */
	private static boolean appClosed;
	/**
	 * Controls whether the patient-status flow asks the user to start the client. It becomes false
	 * when the user declines, and becomes true again when a session starts or a patient status is
	 * read successfully.
	 */
	private static boolean warningEnabled = true;
	
	/**
	 * Marker that doInBackground puts in place of a real result when the connection was refused.
	 * done() compares against it with equals to show the start notice or prompt and run the client
	 * start command.
	 */
	private static final String START_CLIENT = "Starte Impfdoc";


	/**
	 * Process the DCS-call with function name and parameters
	 * @param evaClient
	 * @param dcs
	 * @param logger
	 */
	public static void processImpfdocRequest(final EVAClientInterface evaClient, String dcs, final Logger logger) {
		// Field layout: index 2 is the action, 3 the uci, 4 the port, 5 the test-mode flag and 6
		// the action-specific payload. Indices 0 and 1 are not read here. String.split drops
		// trailing empty fields, so "a;b;c;d;e;" has only five fields.
		String[] splitted = dcs.split(";");

		// jedes Mal mindestens 6 Argumente 
		if(splitted.length <= 5) {
			// Fewer than six fields means indices 2 to 5 cannot all be read, so nothing is sent
			// and no thread is started.
			logger.log(Level.WARNING, "Aufruf von ImpfDocNE: Es müssen mehr als 5 Argumente übergeben werden");
			return;
		}
		
		//Timeout 20s
		final int timeout = 20 * 1000; 

		// in allen Befehlen steht der Funktionsname an der gleichen Stelle
		final String aktion = splitted[2];
		// Passed unchanged as the first argument of every executeCommand and getEVAPatient call
		// made on behalf of this request.
		final String uci = splitted[3];
		
		// jedes Mal eine Portnummer, Standard 12661
		final String portString = splitted[4];
		final int port;
		// Only an all-digit field is parsed. An empty or non-numeric field such as "x1" falls back
		// to port 12661.
		if (portString.matches("\\d+")) {
			port = Integer.parseInt(portString);
		} else { 
			port = 12661;
		}
		
		final String testmodeString = splitted[5];
		// Only the exact string "1" turns test mode on, so "true" or " 1" leave it off. In test
		// mode, SitzungEnde events without an MIO document and AuftragRezept events are written
		// out through writeToFile^IDOCNE.
		final boolean testmode = "1".equals(testmodeString);
		
		// A String switch compares with equals. Any other action is only logged at INFO level.
		switch (aktion) {
		case "Impfdoc.clientStart":
			if(splitted.length > 6) {
				// The payload is a program plus its arguments joined by "&&". Runtime.exec
				// receives them as an argument array, so no shell parses them: "prog&&-a&&b" runs
				// prog with the arguments -a and b.
				String command = splitted[6];
				String separator = "&&";
				String[] execArray = command.split(separator);
				try {
					Runtime.getRuntime().exec(execArray);
				} catch (IOException ex) {
					// The separators are shown as spaces in the log so the failing command line
					// reads as typed.
					logger.log(Level.WARNING, "Fehler beim Aufruf des ImpfDocNE-Client: " + command.replaceAll(separator, " "));
				}
			}
			break;
		case "Impfdoc.requestSitzungStarten":
			if(splitted.length <= 6) {
				logger.log(Level.WARNING, "Aufruf Impfdoc.requestSitzungStarten: nicht genügend Argumente übergeben");
				return;
			}
			String params = splitted[6];
			// The regex escapes "$", so the literal two-character sequence "$&" separates the
			// values. "12$&B$&L$&K$&0$&1" gives six values: patient number, bsnr, lanr,
			// documentation code, yellow-fever flag and the optional ePA flag.
			String[] paramsSplit = params.split("\\$&");
			
			// The five fixed values are required. Only the sixth, the ePA flag, may be missing.
			if(paramsSplit.length < 5) {
				logger.log(Level.WARNING, "Aufruf Impfdoc.requestSitzungStarten: nicht genügend Parameter übergeben");
				return;
			}
			// pnr, bsnr, lanr, dokukuerzel, gelbfieber
			final String evaPatientId = paramsSplit[0];
			// The number must be all digits, because it goes into the M call and done() later
			// parses it with Long.parseLong when the ePA flag is set.
			if(evaPatientId == null || !evaPatientId.matches("\\d+")) {
				logger.log(Level.WARNING, "Aufruf Impfdoc.requestSitzungStarten: Patientennummer wurde nicht übergeben");
				return;
			}
			final String bsnr = paramsSplit[1];
			final String lanr = paramsSplit[2];
			final String ekd = paramsSplit[3];
			final String gelbfieber = paramsSplit[4];
			final boolean epaActive;
			// Only "1" at index 5 makes done() open the MioDialog after the session has finished.
			if (paramsSplit.length > 5) {
				epaActive = "1".equals(paramsSplit[5]);
			} else { 
				epaActive = false;
			}
			
			// doInBackground runs off the event dispatch thread and does all network and database
			// work, including the long polling loop. done() runs on the event dispatch thread and
			// only shows dialogs and hands the collected commands to the M routine setBefehle.
			SwingWorker<List<String>, Void> sessionWorker = new SwingWorker<List<String>, Void>() {
				@Override
				public List<String> doInBackground() {
					String xmlrpc;
					try {
						// The M function returns the full methodCall XML, prefixed with "0>>>>" on
						// success. substring(5) removes exactly those five characters, and any
						// other prefix is treated as an error text.
						xmlrpc = evaClient.getEVAConnector().executeCommand(uci, "W $$getXmlRpcSitzungStarten^IDOCNE(\"" + evaPatientId + "\",\"" + bsnr + "\",\"" + lanr + "\",\"" + ekd + "\",\"" + gelbfieber + "\")");
						if(xmlrpc.startsWith("0>>>>")) {
							xmlrpc = xmlrpc.substring(5);
						} else {
							logger.log(Level.SEVERE, "Fehler beim Aufbauen der XML-Struktur: " + xmlrpc);
							// The immutable empty list is safe here, because done() returns as
							// soon as it sees an empty list and never modifies it.
							return Collections.EMPTY_LIST;											
						}
					} catch (RemoteException | MumpsExecuteException ex) {
						logger.log(Level.SEVERE, "Fehler bei einem Datenbankbefehl: " + ex.getMessage());
						return Collections.EMPTY_LIST;
					}

					// request never returns null. An IOException comes back as "-1>>" plus the
					// exception message, which is why the next checks look for connection-failure
					// wording inside the text.
					String data = request(port, timeout, xmlrpc, aktion, logger);

					// An empty string means either a response without a header/body separator or a
					// successful call without a data member. Both end the worker without commands.
					if(data == null || data.isEmpty()) {
						logger.log(Level.SEVERE, "Kein Ergebnis bei der Anfrage an den ImpfDocNE-Client auf dem Arbeitsplatz " + evaClient.getEIO());
						return Collections.EMPTY_LIST;						
					}

					List<String> listBefehle = new ArrayList<>();
					if(data.contains("Failed to connect to") || data.contains("Connection refused")) {					
						// der ImpfDocNE-Client läuft noch nicht
						listBefehle.add(START_CLIENT);
						return listBefehle;
					}
					// For "0>>>>x", split gives ["0", "", "x"]. Any other code, such as "-3>>...",
					// stops here.
					String[] dataSplit = data.split(">>");
					if(!"0".equals(dataSplit[0])) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.requestSitzungStarten Fehler: " + data);
						return Collections.EMPTY_LIST;
					}

					// Rückgabeformat: 0>>>> gefolgt von den Daten mit maskiertem XML
					String xmlData = data.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

					String patientenStatus = parsePatientenStatus(xmlData, logger);
					
					// The running loop keeps consuming events, so a second session start within
					// the same process does not open a parallel loop.
					if (pollingThreadActive) {
						return Collections.EMPTY_LIST;
					}

					// jetzt starten wir die Abfrage der Ereignisse des aktuellen Patienten
					pollingThreadActive = true;
					warningEnabled = true;
					appClosed = false;
					// Built once per loop, so every event request in this loop carries the
					// maxWaitMillis value current at this moment.
					String xmlRpcEvent = getXmlRpc("Impfdoc.event", "<param><value><i4>" + maxWaitMillis + "</i4></value></param>");
					boolean emptyEventReceived = false;
					logger.log(Level.FINER, "ImpfDocNE: Polling startet");
					// AppClosed wird erst nach einem vorherigen leeren Ereignis ausgewertet
					while(true) {
						String eventResult = request(port, timeout, xmlRpcEvent, "Impfdoc.event", logger);

						// Only I/O errors and server faults give "-1>>". Codes "-2>>" to "-4>>"
						// match none of the branches below, so polling simply continues.
						if(eventResult.startsWith("-1>>")) {
							logger.log(Level.WARNING, "ImpfDocNE: Polling wird beendet, der Client ist nicht erreichbar");
							pollingThreadActive = false;
							return listBefehle;
						}

						// The first empty answer arms the AppClosed branch. Later empty answers
						// match no branch and only lead to the one-second sleep.
						if(eventResult.isEmpty() && !emptyEventReceived) {
							emptyEventReceived = true;
						} else if(eventResult.contains("&lt;SitzungEnde")) {
							logger.log(Level.FINER, "ImpfDocNE meldet: Ende der Patientensitzung");

							String eventXml = eventResult.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
							// The list is replaced, not appended to. As soon as it is non-empty,
							// the loop breaks at the end of this pass, so at most one batch of
							// commands is returned.
							listBefehle = parseSitzungEnde(eventXml, evaClient, uci, logger);
							// Checked on the unescaped XML. When it is true, the document is
							// stored through insertMioImpfen instead of the test-mode file dump.
							boolean hasMIOImpfenDocument = eventXml.contains("MIOImpfenDocument");
							if (hasMIOImpfenDocument) {
								// das MIOImpfenDocument wird nur mit EVA-Befehlen gespeichert
								if (!listBefehle.isEmpty()) {
									// der erste Befehl muss ein Patientenwechsel ("P " + Patientennummer) sein, sonst ist keine Patientennummer vorhanden
									String befehlPatient = listBefehle.get(0);
									if (befehlPatient.startsWith("P ")) {
										// parseSitzungEnde puts "P " plus the EVA patient number
										// first. For "P 123", split("P") gives ["", " 123"], and
										// trim leaves "123", which is handed on as idocPatientId.
										final String idocPatientId = befehlPatient.split("P")[1].trim();
										if (!idocPatientId.isEmpty()) {
											insertMioImpfen(evaClient, uci, logger, eventXml, idocPatientId);
										} else {
											logger.log(Level.WARNING, "Rückgabe von ImpfDocNE: Ein MIOImpfenDocument wurde erhalten aber keine Patientennummer");						
										}
									} else {
										logger.log(Level.WARNING, "Rückgabe von ImpfDocNE: Ein MIOImpfenDocument wurde erhalten aber kein Wechsel zu einem Patient");						
									}
								} else {
									logger.log(Level.WARNING, "Rückgabe von ImpfDocNE: Ein MIOImpfenDocument wurde erhalten aber keine EVA-Befehle");						
								}
							}

							// writeToFile^IDOCNE gets the key "sitzungEnde" and the whole
							// unescaped XML. Quotes are doubled through escapeQuotationMarks,
							// because the XML sits inside an M string literal.
							if (testmode && !hasMIOImpfenDocument) {
								try {
									String cmd = "D writeToFile^IDOCNE(\"sitzungEnde\",\"" + MumpsHelper.escapeQuotationMarks(eventXml) + "\")";
									evaClient.getEVAConnector().executeCommand(uci, cmd);
								} catch (RemoteException | MumpsExecuteException ex) {
									logger.log(Level.WARNING, "ImpfDocNE Fehler: " + ex.getMessage());
								}
							}
						} else if(eventResult.contains("&lt;PatientenStatus")) {
							logger.log(Level.FINER, "ImpfDocNE überträgt Patienten-Status");
							String eventXml = eventResult.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
							// Parsed the same way as the initial status. Only a "0>>>>" result is
							// stored; an error such as "-2>>..." is dropped silently.
							patientenStatus = parsePatientenStatus(eventXml, logger);
							if(patientenStatus.startsWith("0>>>>")) {
								patientenStatus = patientenStatus.replaceAll("0>>>>", "");
								// After the ";;" split, index 0 is the client's patient number and
								// index 1 the traffic-light value. Both go to setAmpel^IDOCNE
								// together with the random id and EIO of this workstation.
								String[] patientenStatusSplit = patientenStatus.split(";;");
								final String idocPatientId = patientenStatusSplit[0];
								final String impfAmpel = patientenStatusSplit[1];
								String cmd = "D setAmpel^IDOCNE(\"" + evaClient.getEvaRandomID() + "\",\"" + evaClient.getEIO() + "\",\"" + MumpsHelper.escapeQuotationMarks(idocPatientId) + "\",\"" + MumpsHelper.escapeQuotationMarks(impfAmpel) + "\")";
								try {
									evaClient.getEVAConnector().executeCommand(uci, cmd);
								} catch (RemoteException | MumpsExecuteException ex) {
									logger.log(Level.SEVERE, "Fehler beim Ausführen eines M-Befehls: " + ex.getMessage());
								}
							}
						} else if(eventResult.contains("&gt;AuftragRezept")) {
							logger.log(Level.FINER, "ImpfDocNE überträgt Rezeptdaten");
							String eventXml = eventResult.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

							// The raw recipe XML is written before parsing, so it is kept even
							// when parseAuftragRezept returns nothing.
							if (testmode) {
								try {
									String cmd = "D writeToFile^IDOCNE(\"auftragRezept\",\"" + MumpsHelper.escapeQuotationMarks(eventXml) + "\")";
									evaClient.getEVAConnector().executeCommand(uci, cmd);
								} catch (RemoteException | MumpsExecuteException ex) {
									logger.log(Level.WARNING, "ImpfDocNE Fehler: " + ex.getMessage());
								}
							}

							listBefehle = parseAuftragRezept(eventXml, evaClient, uci, logger);
						} else if(emptyEventReceived && eventResult.contains("&gt;AppClosed")) {
							logger.log(Level.FINER, "ImpfDocNE meldet: Fenster wurde geschlossen");
							appClosed = true;
						}
						
						if (appClosed) {
							// Once the window has closed, every pass sends Impfdoc.status. Polling
							// ends only when the escaped reply contains both an event queue size
							// of 0 and HatSitzungsdaten 0, so pending events are still fetched
							// first.
							final String xmlRpcStatus = getXmlRpc("Impfdoc.status", "");
							final String statusResult = request(port, timeout, xmlRpcStatus, "Impfdoc.status", logger);
							if (statusResult.contains("&lt;EventQueueGroesse&gt;0&lt;/EventQueueGroesse&gt;")
								&&
								statusResult.contains("&lt;HatSitzungsdaten&gt;0&lt;/HatSitzungsdaten&gt;")) {
								logger.log(Level.FINER, "ImpfDocNE: Polling wird beendet");
								pollingThreadActive = false;
								return listBefehle;
							}
						}						

						// An empty list means no commands yet. A non-empty list from a SitzungEnde
						// or AuftragRezept event ends the loop through the break below.
						if(listBefehle.isEmpty()) {
							// noch keine Befehle: eine Sekunde bis zur nächsten Abfrage warten
							try {
								// If the sleep is interrupted, the exception is only logged.
								// Thread.sleep clears the interrupt flag when it throws, so the
								// loop carries on as before.
								Thread.sleep(1000);
							} catch (InterruptedException ex) {
								logger.log(Level.WARNING, ex.getMessage());
							}
						} else {
							// das letzte Ereignis enthält jetzt Befehle, hier wird nun abgebrochen
							break;
						}
					} 
					logger.log(Level.FINER, "ImpfDocNE: Polling wird beendet, " + listBefehle.size() + " Befehle werden in EVA ausgeführt");
					pollingThreadActive = false;
					return listBefehle;
				}


				@Override
				protected void done() {
					try {
						// get() returns the list from doInBackground. An exception thrown there
						// arrives here wrapped in ExecutionException and is only logged.
						final List<String> listBefehle = get();
						if(listBefehle == null || listBefehle.isEmpty()) {
							return;
						}

						// The list comes from new ArrayList in doInBackground, so remove(0) is
						// allowed. The immutable empty lists never get this far.
						if(listBefehle.get(0).equals(START_CLIENT)) {
							// ImpfDocNE-Client läuft nicht: Hinweis anzeigen und Client starten
							listBefehle.remove(0);
							String separator = "&&";
							// The notice is shown first, then the start command runs, so the user
							// must open the session again once the client is up.
							EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "EVA Arbeitsplatz V2", "ImpfDocNE", "Der ImpfDocNE-Client wird gerade gestartet. Bitte rufen Sie ImpfDocNE erneut in einigen Sekunden auf.");
							// The M function returns the start command with its arguments joined
							// by the given "&&", which is then split into the argument array for
							// Runtime.exec.
							String cmd = "W $$getClientStartCommand^IDOCNE(\"" + evaClient.getEIO() + "\",\"" + separator + "\")";
							try {
								String command = evaClient.getEVAConnector().executeCommandWithoutStringTranslation(uci, cmd);
								String[] execArray = command.split(separator);
								logger.log(Level.FINER, "ImpfDocNE-Aufruf: " + command.replaceAll(separator, " "));
								Runtime.getRuntime().exec(execArray);
							} catch (RemoteException | MumpsExecuteException ex) {
								logger.log(Level.SEVERE, "Fehler bei der Ausführung eines Datenbankbefehls: " + ex.getMessage());
							} catch (IOException ex) {
								logger.log(Level.SEVERE, "Fehler bei der Ausführung eines Kommandozeilenbefehls: " + ex.getMessage());
							}
						}
						
						// Runs after the optional client start and before the commands are stored,
						// so the dialog also opens when the client had to be started.
						if (epaActive) {
							long patientId = Long.parseLong(evaPatientId);
							String category = "Impfen";
							String description = "Impfpasseinträge in die elektronische Patientenakte hochladen";
							MioDialog mioDialog = new MioDialog(evaClient, uci, logger, category, description, patientId);
							mioDialog.showComponents();
						}

						if(!listBefehle.isEmpty()) {
							// Commands are joined with ";;": ["P 12", "ICD x"] becomes "P 12;;ICD
							// x". Quotes are doubled for the M string literal, and the result goes
							// to setBefehle^IDOCNE together with the random id of this client.
							StringBuilder sbBefehle = new StringBuilder(listBefehle.get(0));
							for (int i = 1; i < listBefehle.size(); i++) {
								sbBefehle.append(";;").append(listBefehle.get(i));
							}
							try {
								String cmd = "D setBefehle^IDOCNE(\"" + evaClient.getEvaRandomID() + "\",\"" + MumpsHelper.escapeQuotationMarks(sbBefehle.toString()) + "\")";
								evaClient.getEVAConnector().executeCommand(uci, cmd);
							} catch(RemoteException | MumpsExecuteException ex) {
								logger.log(Level.WARNING, ex.getMessage());
							}
						}
					} catch (InterruptedException | ExecutionException ex) {
						logger.log(Level.WARNING, ex.getMessage());						
					}
				}
			};
			sessionWorker.execute();
			break;
		case "Impfdoc.requestPatientenStatus":
			if(splitted.length <= 6) {
				logger.log(Level.WARNING, "Aufruf Impfdoc.requestPatientenStatus: nicht genügend Argumente übergeben");
				return;
			}
			// Reuses the params and paramsSplit variables declared in the session case, since all
			// cases of a switch share one scope.
			params = splitted[6];
			paramsSplit = params.split("\\$&");

			if(paramsSplit.length < 5) {
				logger.log(Level.WARNING, "Aufruf Impfdoc.requestPatientenStatus: nicht genügend Parameter übergeben");
				return;
			}
			// pnr, bsnr, lanr, dokukuerzel, gelbfieber
			final String paramEvaPatientId = paramsSplit[0];
			if(paramEvaPatientId == null || !paramEvaPatientId.matches("\\d+")) {
				logger.log(Level.WARNING, "Aufruf Impfdoc.requestPatientenStatus: Patientennummer wurde nicht übergeben");
				return;
			}
			final String paramBsnr = paramsSplit[1];
			final String paramLanr = paramsSplit[2];
			final String paramEkd = paramsSplit[3];
			final String paramGelbfieber = paramsSplit[4];
			
			// Returns either "" or START_CLIENT. Storing the traffic-light value happens in the
			// background, so done() only has to handle the client-start prompt.
			SwingWorker<String, Void> patientStatusWorker = new SwingWorker<String, Void>() {
				@Override
				public String doInBackground() {
					// An empty or single-space documentation code stops the call before any
					// database or socket access.
					if(paramEkd.isEmpty()) {
						logger.log(Level.WARNING, "ImpfDocNE: Aufruf nicht möglich, da kein Dokukürzel gesetzt ist");
						return "";						
					}
					if(paramEkd.equals(" ")) {
						logger.log(Level.WARNING, "ImpfDocNE: Aufruf nicht möglich, da das Dokukürzel aus einem Leerzeichen besteht");
						return "";						
					}
					String xmlrpc;
					try {
						xmlrpc = evaClient.getEVAConnector().executeCommand(uci, "W $$getXmlRpcPatientenStatus^IDOCNE(\"" + paramEvaPatientId + "\",\"" + paramBsnr + "\",\"" + paramLanr + "\",\"" + paramEkd + "\",\"" + paramGelbfieber + "\")");
						if(xmlrpc.startsWith("0>>>>")) {
							xmlrpc = xmlrpc.substring(5);
						} else {
							logger.log(Level.SEVERE, "Fehler beim Aufbauen der XML-Struktur: " + xmlrpc);
							return "";											
						}
					} catch (RemoteException | MumpsExecuteException ex) {
						logger.log(Level.SEVERE, "Fehler bei einem Datenbankbefehl: " + ex.getMessage());
						return "";
					}

					String data = request(port, timeout, xmlrpc, aktion, logger);

					if(data == null || data.isEmpty()) {
						logger.log(Level.SEVERE, "Kein Ergebnis bei der Anfrage an den ImpfDocNE-Client auf dem Arbeitsplatz " + evaClient.getEIO());
						return "";						
					}

					// Returns the marker instead of showing a dialog here, because dialogs must be
					// opened from done() on the event dispatch thread.
					if(data.contains("Failed to connect to") || data.contains("Connection refused")) {					
						// der ImpfDocNE-Client läuft noch nicht
						return START_CLIENT;
					}
					String[] dataSplit = data.split(">>");
					if(!"0".equals(dataSplit[0])) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.requestPatientenStatus Fehler: " + data);
						return "";
					}

					// Rückgabeformat: 0>>>>xml
					String xmlData = data.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

					String patientenStatus = parsePatientenStatus(xmlData, logger);
					// A successful read re-enables the start prompt, so a later connection failure
					// will ask the user again.
					if(patientenStatus.startsWith("0>>>>")) {
						warningEnabled = true;
						patientenStatus = patientenStatus.replaceAll("0>>>>", "");
						String[] patientenStatusSplit = patientenStatus.split(";;");
						final String idocPatientId = patientenStatusSplit[0];
						final String impfAmpel = patientenStatusSplit[1];
						String cmd = "D setAmpel^IDOCNE(\"" + evaClient.getEvaRandomID() + "\",\"" + evaClient.getEIO() + "\",\"" + MumpsHelper.escapeQuotationMarks(idocPatientId) + "\",\"" + MumpsHelper.escapeQuotationMarks(impfAmpel) + "\")";
						try {
							evaClient.getEVAConnector().executeCommand(uci, cmd);
						} catch (RemoteException | MumpsExecuteException ex) {
							logger.log(Level.SEVERE, "Fehler beim Ausführen eines M-Befehls: " + ex.getMessage());
						}
					}
					return "";
				}


				@Override
				protected void done() {
					try {
						String result = get();
						if(result == null || result.isEmpty()) {
							return;
						}
						// An answer of "2" starts the client. Any other answer sets warningEnabled
						// to false, so later failed status calls stay silent until a status is
						// read or a session starts.
						if (result.equals(START_CLIENT) && warningEnabled) {
							// ImpfDocNE-Client läuft nicht: nachfragen, ob er gestartet werden soll
							String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, "EVA Arbeitsplatz V2", "ImpfDocNE", "Der ImpfDocNE-Client ist auf diesem Arbeitsplatz nicht gestartet. Wollen Sie ihn jetzt starten?", "2", false, null);
							if(!"2".equals(answer)) {
								// das Starten wurde abgelehnt, keine weitere Warnung
								warningEnabled = false;
							} else { 
								// Client starten
								String separator = "&&";
								String cmd = "W $$getClientStartCommand^IDOCNE(\"" + evaClient.getEIO() + "\",\"" + separator + "\")";
								try {
									String command = evaClient.getEVAConnector().executeCommandWithoutStringTranslation(uci, cmd);
									String[] execArray = command.split(separator);
									Runtime.getRuntime().exec(execArray);
								} catch (RemoteException | MumpsExecuteException ex) {
									logger.log(Level.SEVERE, "Fehler bei der Ausführung eines Datenbankbefehls: " + ex.getMessage());
								} catch (IOException ex) {
									logger.log(Level.SEVERE, "Fehler bei der Ausführung eines Kommandozeilenbefehls: " + ex.getMessage());
								}
							}
						}
					} catch (InterruptedException | ExecutionException ex) {
						logger.log(Level.WARNING, ex.getMessage());						
					}
				}
			};
			patientStatusWorker.execute();
			break;
		case "Impfdoc.event":
			// A one-shot fetch on a plain thread, separate from the session polling loop. It has
			// no MIO, test-mode or recipe handling.
			Thread eventResultThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A valid argument changes maxWaitMillis for every later event request,
					// including the next session loop. An invalid one keeps the previous value.
					if(splitted.length > 6 && splitted[6].matches("\\d+")) {
						maxWaitMillis = Integer.parseInt(splitted[6]);
					} else {
						logger.log(Level.WARNING, "ImpfDocNE Aufruf Impfdoc.event: Parameter maxWaitMillis wurde nicht korrekt übergeben");
					}
					String xmlrpc = getXmlRpc("Impfdoc.event", "<param><value><i4>" + maxWaitMillis + "</i4></value></param>");
					String data = request(port, timeout, xmlrpc, "Impfdoc.event", logger);

					// Errors split into exactly two parts: "-1>>refused" gives ["-1", "refused"].
					// An empty answer gives [""], which fails the "0" test below and is logged as
					// an error.
					String[] dataSplit = data.split(">>");
					if(dataSplit.length == 2) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.event Fehler: " + dataSplit[1]);
						return;
					}
					if(!"0".equals(dataSplit[0])) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.event Fehler: " + data);
						return;
					}
					// The session end is forwarded directly. String.join(";;", ...) builds the
					// same format as done() in the session worker.
					if(data.contains("&lt;SitzungEnde")) {
						String xmlData = data.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
						List<String> listBefehle = parseSitzungEnde(xmlData, evaClient, uci, logger);
						if(!listBefehle.isEmpty()) {
							try {
								String cmd = "D setBefehle^IDOCNE(\"" + evaClient.getEvaRandomID() + "\",\"" + MumpsHelper.escapeQuotationMarks(String.join(";;", listBefehle)) + "\")";
								evaClient.getEVAConnector().executeCommand(uci, cmd);
							} catch(RemoteException | MumpsExecuteException ex) {
								logger.log(Level.WARNING, ex.getMessage());
							}
						}
					}					
				}
			});
			eventResultThread.start();
			break;
		case "Impfdoc.windowToFront":
			Thread windowToFrontThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String xmlrpc = getXmlRpc("Impfdoc.windowToFront", "");
					String data = request(port, timeout, xmlrpc, "Impfdoc.windowToFront", logger);

					String[] dataSplit = data.split(">>");
					// Only a two-part error reply is logged. A successful answer is not inspected.
					if(dataSplit.length == 2) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.windowToFront Fehler: " + dataSplit[1]);
						return;
					}
				}
			});
			windowToFrontThread.start();
			break;
		case "Impfdoc.exit":			
			Thread exitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// 0 oder 1
					String forced;
					if(splitted.length > 6) {
						// Anything other than "1" is sent as 0, so the server only ever receives
						// the i4 values 0 or 1.
						forced = splitted[6].equals("1") ? "1" : "0";
					} else {
						forced = "0";
						logger.log(Level.WARNING, "ImpfDocNE Aufruf Impfdoc.exit: Parameter forced wurde nicht korrekt übergeben");
					}
					String xmlrpc = getXmlRpc("Impfdoc.exit", "<param><value><i4>" + forced + "</i4></value></param>");
					String data = request(port, timeout, xmlrpc, "Impfdoc.exit", logger);

					String[] dataSplit = data.split(">>");
					if(dataSplit.length == 2) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.exit Fehler: " + dataSplit[1]);
						return;
					}
				}
			});
			exitThread.start();
			break;
		case "Impfdoc.status":
			Thread statusThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String xmlrpc = getXmlRpc("Impfdoc.status", "");
					String data = request(port, timeout, xmlrpc, "Impfdoc.status", logger);

					String[] dataSplit = data.split(">>");
					// The status is only checked for a "0" code. The unescaped XML is not passed
					// on anywhere.
					if(!"0".equals(dataSplit[0])) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.status Fehler: " + data);
						return;
					}

					String xmlData = data.replaceAll("0>>>>", "").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
				}
			});
			statusThread.start();
			break;
		case "Impfdoc.sessionClose":			
			Thread sessionCloseThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String xmlrpc = getXmlRpc("Impfdoc.sessionClose", "");
					String data = request(port, timeout, xmlrpc, "Impfdoc.sessionClose", logger);

					String[] dataSplit = data.split(">>");
					// As with windowToFront, only two-part error replies are logged.
					if(dataSplit.length == 2) {
						logger.log(Level.WARNING, "ImpfDocNE Impfdoc.sessionClose Fehler: " + dataSplit[1]);
						return;
					}
				}
			});
			sessionCloseThread.start();
			break;
		default:
			logger.log(Level.INFO, "Aufruf von ImpfDocNE: Unbekannte Aktion");
			break;
		}

	}

	/**
	 * Writes the event XML into a file under the client's view of the evaext directory, then
	 * passes the server's path to the same file to insertMioImpfen^IMPFEPA. Both prefixes must
	 * lead to the same directory for the M routine to find the file. Each failure is logged and
	 * ends the method without an exception.
	 */
	public static void insertMioImpfen(final EVAClientInterface evaClient, final String uci, final Logger logger, String eventXml,
			final String idocPatientId) {
		
		Calendar today = new GregorianCalendar();
		int year = today.get(Calendar.YEAR);
		// .get() beginnt bei Monat 0
		int month = today.get(Calendar.MONTH) + 1;
		int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
		int hour = today.get(Calendar.HOUR_OF_DAY);
		int minute = today.get(Calendar.MINUTE);
		int second = today.get(Calendar.SECOND);
		
		// Patientennummer_yyyyMMdd_HHmmss.xml
		String filename = idocPatientId + "_" + String.format("%4d%02d%02d_%02d%02d%02d.xml", year, month, dayOfMonth, hour, minute, second);
		
		String evaextOnServer;
		try {
			evaextOnServer = evaClient.getEVAConnector().getPathToEvaextOnServer();
		} catch (RemoteException ex) {
			// Without the server path, the M call could not locate the file, so nothing is
			// written.
			logger.log(Level.WARNING, "Pfad von evaext auf dem Server konnte nicht bestimmt werden");
			return;
		}
		String pathOnServer = evaextOnServer + "/TEMP/IMPFDOCNE/" + filename;
		String pathFromClient = evaClient.getPathToEvaextEio() + "/TEMP/IMPFDOCNE/" + filename;

		// FileOutputStream creates or overwrites the file. The TEMP/IMPFDOCNE directory must
		// already exist, otherwise an IOException ends the method before the M call.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pathFromClient))) {
			bos.write(eventXml.getBytes());
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Fehler beim Schreiben der MIO-Dokumente: " + ex.getMessage());
			return;
		}
		// XML-Datei geschrieben, jetzt den Aufruf machen:
		// 1. Pfad der XML-Datei auf dem Server, 2. Patientennummer
		String cmd = "W $$insertMioImpfen^IMPFEPA(\"" + pathOnServer + "\",\"" + idocPatientId + "\")";
		String result = null;
		try {
			result = evaClient.getEVAConnector().executeCommand(uci, cmd);
		} catch (RemoteException | MumpsExecuteException ex) {
			logger.log(Level.WARNING, "Fehler beim Aufrufen einer M-Routine: " + ex.getMessage());
		}
		// result stays null only when executeCommand threw. Otherwise the text after the first
		// ">>" is logged, so "-1>>missing" logs "missing".
		if (result == null) {
			logger.log(Level.WARNING, "Fehler beim Schreiben der Dokumente für die EPA: Die Antwort ist null");
		} else if (!result.startsWith("0>>>>")) {
			String[] resultSplit = result.split(">>");
			String message = "Fehler beim Schreiben der Dokumente für die EPA: " + (resultSplit.length > 1 ? resultSplit[1] : result);
			logger.log(Level.WARNING, message);
		}
	}
	
	
	/**
	 * Send the XMLRPC-call as request to a socket of the XMLRPC-Server of ImpfDocNE
	 * @param port
	 * @param xmlrpc
	 * @param methodName
	 * @return response as String
	 */
	public static String request(int port, int timeout, String xmlrpc, String methodName, Logger logger) {
		// Always the local machine; only the port varies. The 4096-byte buffer only limits how
		// much is read per call, not the size of the response.
		String host = "127.0.0.1";  
		byte[] buffer = new byte[4096]; 

		// try-with-resources closes the output stream, input stream and socket in reverse order,
		// even when reading times out.
		try (Socket socket = new Socket(host, port);
				BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
				BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream())) { 
			// ohne Timeout kann das Lesen blockieren, wenn der Server nicht antwortet; mit dem Timeout wird eine Ausnahme ausgelöst
			socket.setSoTimeout(timeout);
			// Erstelle HTTP POST Request-Body
			StringBuilder sbRequest = new StringBuilder("POST /xmlrpc/").append(methodName).append(" HTTP/1.1\r\n");
			// A minimal HTTP/1.1 POST: request line with /xmlrpc/ plus the method name, then Host,
			// Content-Type and Content-Length headers, a blank line and the body.
			sbRequest.append("Host: localhost:").append(port).append("\r\n");
			sbRequest.append("Content-Type: text/xml\r\n");
			// Content-Length is counted with the same default-charset getBytes used for the write
			// below, so the header and the bytes sent agree.
			sbRequest.append("Content-Length: ").append(xmlrpc.getBytes().length).append("\r\n");
			sbRequest.append("\r\n");
			sbRequest.append(xmlrpc);

			out.write(sbRequest.toString().getBytes());
			out.flush();

			StringBuilder sbResponse = new StringBuilder();

			// Lese die Antwort
			int bytesRead;
			// Reads until read returns -1, that is, until the server closes the connection. If no
			// data arrives within the timeout, the resulting SocketTimeoutException becomes the
			// "-1>>" result.
			while ((bytesRead = in.read(buffer)) != -1) {
				sbResponse.append(new String(buffer, 0, bytesRead));
			}

			// die Antwort besteht aus HTTP-Kopfzeilen, einer Leerzeile und den XML-Daten
			String [] responseSplit = sbResponse.toString().split("\r\n\r\n");
			String xmlResponse;
			if(responseSplit.length > 1) {
				xmlResponse = responseSplit[1];
			} else {
				return "";
			}

			return processResponse(xmlResponse, methodName, logger);
		} catch(IOException ex) {
			logger.log(Level.WARNING, "ImpfDocNE Fehler bei der Anfrage an Port " + port + ": " + ex.getMessage());
			return "-1>>" + ex.getMessage();
		}
	}

	/**
	 * Checks the body in a fixed order: fault members first ("-1>>"), then a missing or unreadable
	 * success member ("-2>>"), success other than "1" ("-3>>"), no data member (""), and
	 * unreadable data ("-4>>"). Otherwise it returns "0>>>>" plus the text of the first value
	 * element after <name>data</name>. A value wrapped in <string> keeps those tags.
	 */
	public static String processResponse(String xmlResponse, String methodName, Logger logger) {
		StringBuilder sbFault = new StringBuilder();
		if(xmlResponse.contains("<name>faultCode</name>")) {
			// The search continues from the faultCode name, so the first <i4> after it is taken as
			// the code.
			String faultCode = xmlResponse.substring(xmlResponse.indexOf("<name>faultCode</name>"));
			int beginIndex = faultCode.indexOf("<i4>");
			int endIndex = faultCode.indexOf("</i4>");
			if(beginIndex >= 0 && endIndex >= 0 && beginIndex <= endIndex) {
				sbFault.append("ImpfDocNE ").append(methodName).append(": Code ");
				// 4 is the length of "<i4>". For "<i4>-5</i4>", the code text becomes "-5".
				sbFault.append(faultCode.substring(beginIndex+4, endIndex));
			}
		}

		if(xmlResponse.contains("<name>faultString</name>")) {
			String faultString = xmlResponse.substring(xmlResponse.indexOf("<name>faultString</name>"));
			int beginIndex = faultString.indexOf("<value>");
			int endIndex = faultString.indexOf("</value>");
			if(beginIndex >= 0 && endIndex >= 0 && beginIndex <= endIndex) {
				if(sbFault.length() > 0) {
					// 7 is the length of "<value>". When both members are present, code and text
					// are joined, as in "... Code 3 text".
					sbFault.append(" ").append(faultString.substring(beginIndex+7, endIndex));
				} else {
					sbFault.append("ImpfDocNE ").append(methodName).append(": ");
					sbFault.append(faultString.substring(beginIndex+7, endIndex));
				}
			}
		}

		if(sbFault.length() > 0) {
			// XML-RPC-Fehler vom Server
			String message = sbFault.toString();
			logger.log(Level.SEVERE, message);
			return "-1>>" + message;
		}

		// A reply without a success member cannot be judged, and it is reported with the same "-2"
		// code as an unreadable one.
		if(!xmlResponse.contains("<name>success</name>")) {
			String message = "ImpfDocNE " + methodName + ": Der Erfolg des Aufrufs konnte nicht festgestellt werden";
			logger.log(Level.WARNING, message);
			return "-2>>" + message;
		}

		String success = xmlResponse.substring(xmlResponse.indexOf("<name>success</name>"));
		int beginIndex = success.indexOf("<i4>");
		int endIndex = success.indexOf("</i4>");
		// ohne lesbaren i4-Wert kann der Erfolg nicht bestimmt werden
		if(beginIndex > endIndex || beginIndex < 0 || endIndex < 0) {
			String message = "ImpfDocNE " + methodName + ": Der Erfolg des Aufrufs konnte nicht gelesen werden";
			logger.log(Level.WARNING, message);
			return "-2>>" + message;
		}

		success = success.substring(beginIndex+4, endIndex);
		// Only exactly "1" counts as success, so "0", "true" or " 1" all lead to "-3>>".
		if(!"1".equals(success)) {
			String message;
			if(!xmlResponse.contains("<name>errormsg</name>")) {
				message = "ImpfDocNE " + methodName + ": Der Aufruf war nicht erfolgreich";
			} else {
				String errormsg = xmlResponse.substring(xmlResponse.indexOf("<name>errormsg</name>"));
				beginIndex = errormsg.indexOf("<value>");
				endIndex = errormsg.indexOf("</value>");
				if(beginIndex <= endIndex && beginIndex >= 0 && endIndex >= 0) {
					message = "ImpfDocNE " + methodName + ": Der Aufruf war nicht erfolgreich: " + errormsg.substring(beginIndex+7, endIndex);
				} else {
					message = "ImpfDocNE " + methodName + ": Der Aufruf war nicht erfolgreich";
				}
			}
			logger.log(Level.WARNING, message);
			return "-3>>" + message;
		}

		// Success without data returns "", the same value request gives for a missing body, so
		// callers cannot tell the two apart.
		if(!xmlResponse.contains("<name>data</name>")) {
			// der Aufruf war erfolgreich, es gibt keine Daten
			return "";
		}

		// erfolgreich, daten beginnen
		String data = xmlResponse.substring(xmlResponse.indexOf("<name>data</name>"));
		beginIndex = data.indexOf("<value>");
		endIndex = data.indexOf("</value>");
		if(beginIndex <= endIndex && beginIndex >= 0 && endIndex >= 0) {
			data = data.substring(beginIndex+7, endIndex);
		} else {
			String message = "ImpfDocNE " + methodName + ": Die Daten konnten nicht aus der Antwort extrahiert werden";
			logger.log(Level.WARNING, message);
			return "-4>>" + message;
		}

		// The data keeps its escaping, so callers still search for "&lt;" and unescape it
		// themselves.
		return "0>>>>" + data;
	}

	/**
	 * params is inserted unchanged. Callers pass either "" or one <param> element, for example
	 * "<param><value><i4>1000</i4></value></param>" for Impfdoc.event.
	 */
	public static String getXmlRpc(String methodName, String params) {
		StringBuilder xmlRpc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall>");
		xmlRpc.append("<methodName>").append(methodName).append("</methodName>");
		xmlRpc.append("<params>").append(params).append("</params></methodCall>");
		return xmlRpc.toString();
	}

	/**
	 * Reads the ends of sessions and builds the EVA commands for the vaccinations contained in them
	 * @param xml
	 * @param evaClient
	 * @param uci
	 * @param logger
	 * @return list of EVA commands
	 */
	public static List<String> parseSitzungEnde(String xml, EVAClientInterface evaClient, String uci, Logger logger) {
		// For each SitzungEnde block it reads the patient number (FK3000) and date (FK5000), maps
		// the number to an EVA patient, and emits "P nr". Each ImpfLeistung then adds an optional
		// SCHEIN command, a Q/QP/QZV service command and an ICD command, and writes a case-file
		// entry directly through M. A block with a missing number, bad date or unmapped patient is
		// skipped without commands.
		EVAConnector evaConnector = evaClient.getEVAConnector();
		int beginIndex, endIndex; 
		try {//<SitzungEnde FK3000="Patientennummer" FK5000="TT.MM.JJJJ">
			beginIndex = xml.indexOf("<SitzungEnde");
			// es kann mehrere Sitzungen geben
			endIndex = xml.lastIndexOf("</SitzungEnde>");
			// The range runs from the first opening tag to the last closing tag, and splitting on
			// "<SitzungEnde " gives an empty element 0 followed by one element per session. A
			// missing tag makes substring throw, which the catch below turns into an empty list.
			String[] arraySitzungEnde = xml.substring(beginIndex, endIndex).split("<SitzungEnde ");
			if(arraySitzungEnde.length <= 1) {
				String message = "ImpfDocNE: Die übermittelte Information zu Sitzung Ende ist unvollständig";
				logger.log(Level.WARNING, message);
				return Collections.EMPTY_LIST;
			}

			List<String> listBefehle = new ArrayList<>();
			
			// das erste Element ist leer, deswegen wird hier ab 1 bis zum letzten Element gelesen
			for (int i = 1; i < arraySitzungEnde.length; i++) {

				String sitzungEnde = arraySitzungEnde[i];

				String idocPatientId;
				if(sitzungEnde.contains("FK3000=\"")) {
					beginIndex = sitzungEnde.indexOf("FK3000=\"") + 8;
					// 8 is the length of FK3000=". The value runs up to the next quote.
					endIndex = sitzungEnde.indexOf("\"", beginIndex+1);
					if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
						idocPatientId = sitzungEnde.substring(beginIndex, endIndex);
					} else {
						idocPatientId = "";
					}
				} else {
					idocPatientId = "";
				}
				if(idocPatientId == null || idocPatientId.isEmpty()) {
					logger.log(Level.WARNING, "ImpfDocNE: Der übertragene Datensatz enthält keine Patientennummer");
					continue;
				}

				String datum;
				if(sitzungEnde.contains("FK5000=\"")) {
					beginIndex = sitzungEnde.indexOf("FK5000=\"") + 8;
					endIndex = sitzungEnde.indexOf("\"", beginIndex+1);
					if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
						datum = sitzungEnde.substring(beginIndex, endIndex);
					} else {
						datum = "";
					}
				} else {
					datum = "";
				}
				// "." in the regex matches any character, so the check is two digits, one
				// character, two digits, one character and four digits, as in dd.mm.yyyy.
				if(datum == null || !datum.matches("\\d{2}.\\d{2}.\\d{4}")) {
					logger.log(Level.WARNING, "ImpfDocNE: Der übertragene Datensatz enthält kein gültiges Datum: " + datum);
					continue;
				}

				String evaPatientId;
				try {
					// idocPatientId ist die Patientennummer aus ImpfDocNE
					String cmd = "W $$getEvaPnr^IDOCNE(\"" + MumpsHelper.escapeQuotationMarks(idocPatientId) + "\")";
					// getEvaPnr^IDOCNE maps the client's patient number to an EVA number. A result
					// that is not all digits skips the whole session.
					evaPatientId = evaConnector.executeCommand(uci, cmd);
				} catch (RemoteException | MumpsExecuteException ex) {
					logger.log(Level.SEVERE, ex.getMessage());
					continue;
				}
				if(!evaPatientId.matches("\\d+")) {
					logger.log(Level.WARNING, "ImpfDocNE: EVA-Patientennummer konnte nicht bestimmt werden: " + evaPatientId);
					continue;
				}

				String hzvgo;
				try {
					// The result is split on ";;" below to find fee schedules. On a database error
					// it stays empty, and no service can then become QZV.
					hzvgo = evaConnector.executeCommand(uci, "W $$HZVGO^HZV(" + evaPatientId + ",$$CONV^DATJUTIL($H,1))");
				} catch (RemoteException | MumpsExecuteException ex) {
					hzvgo = "";
					logger.log(Level.WARNING, "ImpfDocNE: Fehler beim Datenbankzugriff: " + ex.getMessage());
				}

				// The patient switch is added before any service, even when the session turns out
				// to contain no ImpfLeistungen.
				listBefehle.add("P " + evaPatientId);
				// von dd.mm.yyyy auf dd.mm.yy kürzen
				datum = datum.substring(0, 6) + datum.substring(8, 10);

				String gebuehrenOrdnung;
				String diagnose;
				String sicherheit;
				String diagnoseText;			
				String leistungsZiffer;
				String sachkosten;
				String impfstoffName;
				String charge;
				String beschreibung;
				String nummerInSerie;

				if(sitzungEnde.contains("<ImpfLeistungen>") && sitzungEnde.contains("</ImpfLeistungen>")) {
					beginIndex = sitzungEnde.indexOf("<ImpfLeistungen>") + 16;
					endIndex = sitzungEnde.lastIndexOf("</ImpfLeistungen>");
					// The split marker ends with a space, so it matches each "<ImpfLeistung ..."
					// but not the "<ImpfLeistungen>" container tag. Element 0 is the text before
					// the first service.
					String[] impfLeistungen = sitzungEnde.substring(beginIndex, endIndex).split("<ImpfLeistung ");
					if(impfLeistungen.length <= 1) {
						logger.log(Level.WARNING, "ImpfDocNE: Die übermittelte Information zu den Impfleistungen ist unvollständig");				
					} else {
						for (int j = 1; j < impfLeistungen.length; j++) {
							String impfLeistung = impfLeistungen[j];

							// Attribute values (FK4121, FK6001, FK6003, FK5001) are read between
							// quotes. Element values such as FK6006, Sachkosten, ImpfstoffName,
							// Charge, Beschreibung and NummerInSerie are read up to the next "<".
							// Anything absent becomes "".
							if(impfLeistung.contains("FK4121=\"")) {
								beginIndex = impfLeistung.indexOf("FK4121=\"") + 8;
								endIndex = impfLeistung.indexOf("\"", beginIndex+1);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									gebuehrenOrdnung = impfLeistung.substring(beginIndex, endIndex);
								} else {
									gebuehrenOrdnung = "";
								}
							} else {
								gebuehrenOrdnung = "";
							}

							if(impfLeistung.contains("FK6001=\"")) {
								beginIndex = impfLeistung.indexOf("FK6001=\"") + 8;
								endIndex = impfLeistung.indexOf("\"", beginIndex+1);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									diagnose = impfLeistung.substring(beginIndex, endIndex);
								} else {
									diagnose = "";
								}
							} else {
								diagnose = "";
							}

							if(impfLeistung.contains("FK6003=\"")) {
								beginIndex = impfLeistung.indexOf("FK6003=\"") + 8;
								endIndex = impfLeistung.indexOf("\"", beginIndex+1);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									sicherheit = impfLeistung.substring(beginIndex, endIndex);
								} else {
									sicherheit = "";
								}
							} else {
								sicherheit = "";
							}

							if(impfLeistung.contains("<FK6006>")) {
								beginIndex = impfLeistung.indexOf("<FK6006>") + 8;
								endIndex = impfLeistung.indexOf("<", beginIndex);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									diagnoseText = impfLeistung.substring(beginIndex, endIndex);
								} else {
									diagnoseText = "";
								}
							} else {
								diagnoseText = "";
							}

							if(impfLeistung.contains("FK5001=\"")) {
								beginIndex = impfLeistung.indexOf("FK5001=\"") + 8; 
								endIndex = impfLeistung.indexOf("\"", beginIndex+1);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									leistungsZiffer = impfLeistung.substring(beginIndex, endIndex);
								} else {
									leistungsZiffer = "";
								}
							} else {
								leistungsZiffer = "";
							}

							if(impfLeistung.contains("<Sachkosten>")) {
								beginIndex = impfLeistung.indexOf("<Sachkosten>") + 12;
								endIndex = impfLeistung.indexOf("<", beginIndex);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									sachkosten = impfLeistung.substring(beginIndex, endIndex);
								} else {
									sachkosten = "";
								}
							} else {
								sachkosten = "";
							}

							if(impfLeistung.contains("<ImpfstoffName>")) {
								beginIndex = impfLeistung.indexOf("<ImpfstoffName>") + 15;
								endIndex = impfLeistung.indexOf("<", beginIndex);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									impfstoffName = impfLeistung.substring(beginIndex, endIndex);
								} else {
									impfstoffName = "";
								}
							} else {
								impfstoffName = "";
							}

							if(impfLeistung.contains("<Charge>")) {
								beginIndex = impfLeistung.indexOf("<Charge>") + 8;
								endIndex = impfLeistung.indexOf("<", beginIndex);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									charge = impfLeistung.substring(beginIndex, endIndex);
								} else {
									charge = "";
								}
							} else {
								charge = "";
							}

							if(impfLeistung.contains("<Beschreibung>")) {
								beginIndex = impfLeistung.indexOf("<Beschreibung>") + 14;
								endIndex = impfLeistung.indexOf("<", beginIndex);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									beschreibung = impfLeistung.substring(beginIndex, endIndex);
								} else {
									beschreibung = "";
								}
							} else {
								beschreibung = "";
							}

							if(impfLeistung.contains("<NummerInSerie>")) {
								beginIndex = impfLeistung.indexOf("<NummerInSerie>") + 15;
								endIndex = impfLeistung.indexOf("<", beginIndex);
								if(beginIndex > -1 && endIndex > -1 && endIndex >= beginIndex) {
									nummerInSerie = impfLeistung.substring(beginIndex, endIndex);
								} else {
									nummerInSerie = "";
								}
							} else {
								nummerInSerie = "";
							}						

							String cmd;
							// Without a service number no billing command is added, but the ICD
							// command and the case-file entry below are still produced.
							if (leistungsZiffer == null || leistungsZiffer.isEmpty()) {
								// ohne EBM-Ziffer kann nicht abgerechnet werden
								
							} else {
								// Fee schedule "3" gives QP, anything else Q. A hit in any of the
								// patient's fee schedules turns the result into QZV, even when it
								// started as QP.
								String qArt = gebuehrenOrdnung != null && gebuehrenOrdnung.equals("3") ? "QP" : "Q";

								// ist die Leistungsziffer in einer der HZV-Gebührenordnungen des Patienten enthalten, wird sie als QZV abgerechnet
								if(hzvgo != null && !hzvgo.isEmpty()) {
									try {
										String[] hzvgoArray = hzvgo.split(";;");
										for(String go : hzvgoArray) {
											if(go != null && !go.isEmpty()) {
												// In M, $D returns 0 for an undefined node, so any
												// other answer means the service number exists under
												// that fee schedule.
												cmd = "W $D(^GO(\"" + go + "\",\"" + MumpsHelper.escapeQuotationMarks(leistungsZiffer) + "\"))";
												String zifferExists = evaConnector.executeCommand(uci, cmd);
												if(zifferExists != null && !zifferExists.equals("0")) {
													qArt = "QZV";
												}
											}
										}
									} catch (RemoteException | MumpsExecuteException ex) {
										logger.log(Level.WARNING, "ImpfDocNE: Fehler beim Datenbankzugriff: " + ex.getMessage());
									}
								}

								String sachkostenFormatiert;
								if(sachkosten != null && sachkosten.matches("\\d+")) {
									// sachkosten ist in Cent, und muss auf 2 Nachkommastellen umgerechnet werden
									double sachkostenEuro = Integer.parseInt(sachkosten) / 100.d;
									sachkostenFormatiert = String.format("%.2f", sachkostenEuro).replace(",", ".");
								} else {
									sachkostenFormatiert = sachkosten;
								}

								// fehlt der passende Schein, wird er vor der Leistung eingelegt
								EVAPatient evaPatient;
								try {
									evaPatient = evaConnector.getEVAPatient(uci, Long.parseLong(evaPatientId));
									// The list of forms is wrapped in commas so only whole codes
									// match: "KR,ZB" becomes ",KR,ZB,", which contains ",KR," but
									// not a partial code. A missing form's SCHEIN command is added
									// before the service it belongs to.
									if(qArt != null && qArt.equals("Q") && !("," + evaPatient.getScheine(0L) + ",").contains(",KR,")) {
										// Krankenschein einfügen
										listBefehle.add("SCHEIN KR");
									} else if(qArt != null && qArt.equals("QZV") && !("," + evaPatient.getScheine(0L) + ",").contains(",ZB,")) {
										// Schein ZB einfügen
										listBefehle.add("SCHEIN ZB");
									} else if(qArt != null && qArt.equals("QP") && !("," + evaPatient.getScheine(0L) + ",").contains(",PR,")) {
										// Privatschein einfügen
										listBefehle.add("SCHEIN PR");
									}
								} catch (PatientNotExistentException | RemoteException | MumpsExecuteException | NumberFormatException ex) {
									logger.log(Level.WARNING, "ImpfDocNE: Fehler bei der Bestimmung des Patienten: " + ex.getMessage());
								}

								// Parts are joined with "-", so "-" inside the batch or vaccine
								// name is replaced by 'ª'. Example: Q, date dd.mm.yy, number
								// "88000", batch "A-1", series "2", costs "1234", vaccine "V-X"
								// gives "Q dd.mm.yy-88000-:Charge:AªB1-:2-+VªX 12.34".
								String befehlQ = qArt + " " + datum + "-" + leistungsZiffer
										// bei Ziffern 88... wird die Charge mit angegeben
										+ ((charge != null && leistungsZiffer.startsWith("88")) ? "-:Charge:" + charge.replace('-', 'ª') : "")
										+ ((nummerInSerie != null && nummerInSerie.matches("\\d+")) ? "-:" + nummerInSerie : "")
										+ ((sachkosten != null && sachkosten.matches("\\d+")) ? "-+" + impfstoffName.replace('-', 'ª') + " " + sachkostenFormatiert : "");

								listBefehle.add(befehlQ);
							}

							if(diagnose != null && !diagnose.isEmpty()) {
								// The certainty code is appended directly: diagnosis "A00" with
								// certainty "G" gives "ICD dd.mm.yy-A00G".
								String befehlICD = "ICD " + datum + "-" + diagnose + (sicherheit != null ? sicherheit : "");
								listBefehle.add(befehlICD);
							}

							try {
								// The case-file entry goes straight into the database, while the
								// other commands are only collected and stored later through
								// setBefehle. It is written once per service, even when no billing
								// command was built.
								cmd = "D setFallaktenEintrag^IDOCNE(\"" + evaPatientId + "\",\"" + datum + "\",\"" + MumpsHelper.escapeQuotationMarks(beschreibung) + "\",\"" + MumpsHelper.escapeQuotationMarks(impfstoffName) + "\",\"" +
										MumpsHelper.escapeQuotationMarks(charge) + "\",\"" + MumpsHelper.escapeQuotationMarks(nummerInSerie) + "\",\"" +
										evaClient.getDokumentationsKuerzel() + "\")";
								evaConnector.executeCommand(uci, cmd);
							} catch (RemoteException | MumpsExecuteException ex) {
								logger.log(Level.SEVERE, ex.getMessage());
							}
						}
					}
				} else {
					logger.log(Level.INFO, "ImpfDocNE: Der übertragene Datensatz enthält keine Impfleistungen");					
				}
			}
			return listBefehle;
		} catch(IndexOutOfBoundsException ex) {
			logger.log(Level.SEVERE, ex.getMessage());
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Reads the patient status from the XML data
	 * @param xml
	 * @param logger
	 * @return 0>>>>Patientennummer;;Impfampel;;HatAnamnese;;HatGueltigenImpfplan;;HatImpfungenEmpfohlen;;HatImpfungenBaldEmpfohlen;;NaechsterTermin   oder  negativer Code>>Fehlermeldung
	 */
	public static String parsePatientenStatus(String xml, Logger logger) {
		// Reads the first FK3000 attribute and the first occurrence of each status element, each
		// element value running up to the next "<". It returns "0>>>>" plus seven fields joined by
		// ";;". A missing patient number gives "-2>>", a missing traffic light "-3>>", and
		// malformed text "-1>>". Missing optional elements become empty fields.
		try {
			int beginIndex = xml.indexOf("FK3000=\"");
			if(beginIndex <= -1) {
				String message = "ImpfDocNE: Der übertragene Datensatz enthält keine Patientennummer";
				logger.log(Level.WARNING, message);
				return "-2>>" + message;
			}
			beginIndex += 8;

			// The closing quote is searched from one past the value start, as in parseSitzungEnde.
			// A missing quote gives -1 and makes substring throw, which the catch turns into
			// "-1>>".
			int endIndex = xml.indexOf("\"", beginIndex+1);
			String idocPatientId = xml.substring(beginIndex, endIndex);

			beginIndex = xml.indexOf("ImpfAmpel>");
			if(beginIndex <= -1) {
				String message = "ImpfDocNE: Der übertragene Datensatz enthält keine Impfampel";
				logger.log(Level.WARNING, message);
				return "-3>>" + message;
			}
			// 10 is the length of "ImpfAmpel>". indexOf finds the opening tag first, so
			// "<ImpfAmpel>2</ImpfAmpel>" yields "2".
			beginIndex += 10;

			int endIndex1 = xml.indexOf("<", beginIndex);
			String impfAmpel = xml.substring(beginIndex, endIndex1);
			logger.log(Level.FINER, "ImpfDocNE: Patient " + idocPatientId + " hat ImpfAmpel " + impfAmpel);

			beginIndex = xml.indexOf("HatAnamnese>");
			String hatAnamnese;
			if (beginIndex > -1) {
				beginIndex += 12;
				endIndex1 = xml.indexOf("<", beginIndex);
				hatAnamnese = xml.substring(beginIndex, endIndex1);
			} else {
				hatAnamnese = "";
			}

			beginIndex = xml.indexOf("HatGueltigenImpfplan>");
			String hatGueltigenImpfplan;
			if (beginIndex > -1) {
				beginIndex += 21;
				endIndex1 = xml.indexOf("<", beginIndex);
				hatGueltigenImpfplan = xml.substring(beginIndex, endIndex1);
			} else {
				hatGueltigenImpfplan = "";
			}

			beginIndex = xml.indexOf("HatImpfungenEmpfohlen>");
			String hatImpfungenEmpfohlen;
			if (beginIndex > -1) {
				beginIndex += 22;
				endIndex1 = xml.indexOf("<", beginIndex);
				hatImpfungenEmpfohlen = xml.substring(beginIndex, endIndex1);
			} else {
				hatImpfungenEmpfohlen = "";
			}

			beginIndex = xml.indexOf("HatImpfungenBaldEmpfohlen>");
			String hatImpfungenBaldEmpfohlen;
			if (beginIndex > -1) {
				beginIndex += 26;
				endIndex1 = xml.indexOf("<", beginIndex);
				hatImpfungenBaldEmpfohlen = xml.substring(beginIndex, endIndex1);
			} else {
				hatImpfungenBaldEmpfohlen = "";
			}

			beginIndex = xml.indexOf("NaechsterTermin>");
			String naechsterTermin;
			if (beginIndex > -1) {
				beginIndex += 16;
				endIndex1 = xml.indexOf("<", beginIndex);
				naechsterTermin = xml.substring(beginIndex, endIndex1);
			} else {
				naechsterTermin = "";
			}

			// Example: "0>>>>123;;2;;1;;0;;1;;0;;" when NaechsterTermin is absent. Callers split
			// on ";;" and use only the first two fields.
			return "0>>>>" + idocPatientId + ";;" + impfAmpel + ";;" + hatAnamnese + ";;" + hatGueltigenImpfplan + ";;" + hatImpfungenEmpfohlen + ";;" + hatImpfungenBaldEmpfohlen + ";;" + naechsterTermin;

		} catch(IndexOutOfBoundsException ex) {
			logger.log(Level.SEVERE, ex.getMessage());
			return "-1>>" + ex.getMessage();
		}
	}

	/**
	 * Reads the prescription data and builds the EVA commands for them
	 * @param xml
	 * @param evaClient 
	 * @param uci
	 * @param logger
	 * @return list of EVA commands
	 */
	public static List<String> parseAuftragRezept(String xml, EVAClientInterface evaClient, String uci, Logger logger) {
		// For each RezeptDaten block it emits "P nr" unless the block is marked SSB="-1". It then
		// joins all packages with both PZN and quantity into one IMPFDOCRP command. The command
		// type depends on fee schedule FK4121 and on two ^PRM settings. Unlike SitzungEnde, the
		// patient number here is an element (<FK3000>), not an attribute.
		try {
			// <RezeptDaten SSB="-1">...</RezeptDaten>
			if(!xml.contains("<RezeptDaten")) {
				String message = "ImpfDocNE: Der übertragene Datensatz enthält keine Rezeptdaten";
				logger.log(Level.WARNING, message);
				return Collections.EMPTY_LIST;
			}
			int beginIndex = xml.indexOf("<RezeptDaten");
			// es kann mehrere Rezepte geben
			int endIndex = xml.lastIndexOf("</RezeptDaten>");
			String[] arrayRezeptDaten = xml.substring(beginIndex, endIndex).split("<RezeptDaten ");
			if(arrayRezeptDaten.length <= 1) {
				String message = "ImpfDocNE: Die übermittelte Information zu den Rezeptdaten ist unvollständig";
				logger.log(Level.WARNING, message);
				return Collections.EMPTY_LIST;
			}
			
			String sprechStattRP = "";
			String sprechStattPRP = "";
			try {
				// $G returns "" for an undefined node. A non-blank value turns SSB recipes of that
				// fee schedule into SPRECH commands. On a database error both settings stay "".
				String cmd = "W $G(^PRM(\"IMPFDOCNE\",\"SSB_SPRECH_STATT_RP\"))";
				sprechStattRP = evaClient.getEVAConnector().executeCommand(uci, cmd);
				cmd = "W $G(^PRM(\"IMPFDOCNE\",\"SSB_SPRECH_STATT_PRP\"))";
				sprechStattPRP = evaClient.getEVAConnector().executeCommand(uci, cmd);
			} catch(RemoteException | MumpsExecuteException ex) {
				logger.log(Level.SEVERE, ex.getMessage());
			}

			List<String> listBefehle = new ArrayList<>();
			// das erste Element ist leer, deswegen wird ab 1 gelesen
			for (int i = 1; i < arrayRezeptDaten.length; i++) {
				
				String rezeptDaten = arrayRezeptDaten[i];
				
				beginIndex = rezeptDaten.indexOf("SSB=\"");
				boolean sprechStundenBedarf;
				if(beginIndex > -1) {
					beginIndex += 5;
					endIndex = rezeptDaten.indexOf("\"", beginIndex);
					String ssb = rezeptDaten.substring(beginIndex, endIndex);
					// Only the exact value "-1" marks a recipe as practice supply.
					sprechStundenBedarf = "-1".equals(ssb);
				} else {
					sprechStundenBedarf = false;
				}

				if(!sprechStundenBedarf) {
					// <FK3000>Patientennummer</FK3000>
					beginIndex = rezeptDaten.indexOf("<FK3000>");
					if(beginIndex <= -1) {
						logger.log(Level.WARNING, "ImpfDocNE: Die Rezeptdaten Nummer " + i + " enthalten keine Patientennummer");
						// continue drops the whole recipe, including its packages, not only the
						// patient switch.
						continue;
					}
					beginIndex += 8;

					endIndex = rezeptDaten.indexOf("<", beginIndex);
					String idocPatientId = rezeptDaten.substring(beginIndex, endIndex);
					if(idocPatientId == null || !idocPatientId.matches("\\d+")) {
						logger.log(Level.WARNING, "ImpfDocNE: Die ImpfDocNE-Patientennummer aus Rezept Nummer " + i + " konnte nicht bestimmt werden: " + idocPatientId);
						continue;
					}

					String evaPatientId;
					try {
						// idocPatientId ist die Patientennummer aus ImpfDocNE
						String cmd = "W $$getEvaPnr^IDOCNE(\"" + idocPatientId + "\")";
						evaPatientId = evaClient.getEVAConnector().executeCommand(uci, cmd);
					} catch (RemoteException | MumpsExecuteException ex) {
						logger.log(Level.SEVERE, ex.getMessage());
						continue;
					}
					if(evaPatientId == null || !evaPatientId.matches("\\d+")) {
						logger.log(Level.WARNING, "ImpfDocNE: Die EVA-Patientennummer aus Rezept Nummer " + i + " konnte nicht bestimmt werden");
						continue;
					}

					listBefehle.add("P " + evaPatientId);
				}

				// <FK4121>1</FK4121>
				beginIndex = rezeptDaten.indexOf("<FK4121>");
				if(beginIndex > -1) {
					beginIndex += 8;

					endIndex = rezeptDaten.indexOf("<", beginIndex);
					String gebOrdnung = rezeptDaten.substring(beginIndex, endIndex);

					// <Packung FK0915="PZN" FK0970="Menge" Inhalt="...">
					//	 <Rezeptinfo></Rezeptinfo>
					// </Packung>

					beginIndex = rezeptDaten.indexOf("<Packung");
					// es kann mehrere Packungen geben
					endIndex = rezeptDaten.lastIndexOf("</Packung>");
					// Split on "<Packung" without a trailing space. Element 0 is the text before
					// the first package.
					String[] arrayPackungen = rezeptDaten.substring(beginIndex, endIndex).split("<Packung");
					if(arrayPackungen.length <= 1) {
						logger.log(Level.WARNING, "ImpfDocNE: Die übermittelte Information zu den Packungen in Rezept Nummer " + i + " ist unvollständig");
						continue;
					}

					String pzn;
					String menge;
					String inhalt;
					String rezeptInfo;

					StringBuilder sbPZNs = new StringBuilder();

					// das erste Element ist leer, deswegen wird hier ab 1 bis zum letzten Element gelesen
					for (int j = 1; j < arrayPackungen.length; j++) {
						String packung = arrayPackungen[j];

						beginIndex = packung.indexOf("FK0915=\"");
						if(beginIndex > -1) {
							beginIndex += 8;
							endIndex = packung.indexOf("\"", beginIndex);
							pzn = packung.substring(beginIndex, endIndex);
						} else {
							pzn = "";
						}

						beginIndex = packung.indexOf("FK0970=\"");
						if(beginIndex > -1) {
							beginIndex += 8;
							endIndex = packung.indexOf("\"", beginIndex);
							menge = packung.substring(beginIndex, endIndex);
						} else {
							menge = "";
						}

						beginIndex = packung.indexOf("Inhalt=\"");
						if(beginIndex > -1) {
							beginIndex += 8;
							endIndex = packung.indexOf("\"", beginIndex);
							inhalt = packung.substring(beginIndex, endIndex);
						} else {
							inhalt = "";
						}

						beginIndex = packung.indexOf("<Rezeptinfo>");
						if(beginIndex > -1) {
							beginIndex += 12;
							endIndex = packung.indexOf("<", beginIndex);
							rezeptInfo = packung.substring(beginIndex, endIndex);
						} else {
							rezeptInfo = "";
						}

						if(pzn != null && !pzn.isEmpty() && menge != null && !menge.isEmpty()) {
							if(sbPZNs.length() > 0) {
								sbPZNs.append(",");
							}
							// Each package becomes quantity, "X", PZN, and packages are separated
							// by commas: quantities 2 and 1 with PZNs "111" and "222" give
							// "2X111,1X222". Packages missing either value are left out.
							sbPZNs.append(menge).append("X").append(pzn);
						}
					}

					// alle PZNs eines Rezepts in einem Befehl übergeben, als Sprechstundenbedarf oder als RP/PRP
					if(sbPZNs != null && sbPZNs.length() > 0) {
						String befehlRezept;
						// Fee schedule "3" chooses between SPRECH and PRP, anything else between
						// SPRECH and RP. SPRECH needs both the SSB mark and a non-blank setting.
						// An SSB recipe has no P command of its own, so it follows whichever
						// patient the last P command in the list selected, if any.
						if(gebOrdnung != null && gebOrdnung.equals("3")) {
							if (sprechStundenBedarf && sprechStattPRP != null && !sprechStattPRP.isBlank()) {
								befehlRezept = "IMPFDOCRP SPRECH " + sbPZNs.toString();
							} else {
								befehlRezept = "IMPFDOCRP PRP " + sbPZNs.toString();
							}
						} else {
							if (sprechStundenBedarf && sprechStattRP != null && !sprechStattRP.isBlank()) {
								befehlRezept = "IMPFDOCRP SPRECH " + sbPZNs.toString();
							} else {
								befehlRezept = "IMPFDOCRP RP " + sbPZNs.toString();
							}
						}
						listBefehle.add(befehlRezept);
					} else {
						logger.log(Level.INFO, "ImpfDocNE: Die PZNs konnten nicht aus den Rezeptdaten extrahiert werden");						
					}
				} else {
					logger.log(Level.WARNING, "ImpfDocNE: Die Rezeptdaten Nummer " + i + " enthalten keine Gebührenordnung");					
				}
			}
			return listBefehle;
		} catch(IndexOutOfBoundsException ex) {
			// As in parseSitzungEnde, an index error discards the commands of every recipe already
			// processed.
			logger.log(Level.SEVERE, ex.getMessage());
			return Collections.EMPTY_LIST;
		}
	}




}
