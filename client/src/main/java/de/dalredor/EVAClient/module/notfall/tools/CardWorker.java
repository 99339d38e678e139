/*
 * Prepares a command that writes an emergency data or personal declaration document (NFD or DPE)
 * to a patient's eGK card. prepareWritingRequest sends MUMPS commands through the connector in
 * three SwingWorkers, each run under a ProgressDialog: one lists the workstation's cards, an
 * optional one verifies the practice card (SMC-B) PIN, and one lists the card terminals. Their
 * done() callbacks fill the shared fields cardsList, terminalsMap and pinStatus, and the code
 * after each showDialog call reads those fields, so it relies on done() having run by then.
 * getRequest returns the finished command, which is set only on the path that returns 0.
 */
package de.dalredor.EVAClient.module.notfall.tools;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class CardWorker {

	/**
	 * Holds the built write command; it stays null until prepareWritingRequest reaches its success
	 * branch for NFD or DPE.
	 */
	private String request;
	private EVAClientInterface evaClient;
	private EVAConnector evaConnector;
	private String uci;
	private Logger logger;
	private DocumentType documentType;
	/**
	 * Holds one String array per card from the card query, filled by the card worker's done().
	 * Field 0 is used as the card handle, 1 as the card type, 2 as the display label, 3 as the
	 * terminal key, 4 as the PIN status, 6 as the mandant, and 7 as the insurance number.
	 */
	private List<String[]> cardsList;
	/**
	 * Maps terminal field 0 to the full terminal record; only terminals whose field 2 contains the
	 * workstation id are kept.
	 */
	private Map<String, String[]> terminalsMap;
	/**
	 * Kept as a field rather than a local because the anonymous PIN worker has to assign the
	 * reply, and an inner class cannot assign a local variable.
	 */
	private String pinStatus;
	/**
	 * Maps raw PIN status codes to German display text; the three blocked codes share one text.
	 */
	private Map<String, String> pinStatusMap;
	
	public CardWorker(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger, DocumentType documentType) {
		this.evaClient = evaClient;
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.logger = logger;
		this.documentType = documentType;
	}
	
	/**
	 * Returns 0 once the request is built, or -1 on any error or cancel. Errors show a dialog
	 * first; a cancelled list or a declined PIN prompt returns without one. Each call recreates
	 * the lists and maps, so results from an earlier call never carry over.
	 */
	public int prepareWritingRequest(long patientID, String date, String time) {
		String eio=String.valueOf(evaClient.getEIO());
		cardsList = new ArrayList<String[]>();
		terminalsMap = new HashMap<String, String[]>();
		pinStatusMap = new HashMap<String, String>();
		pinStatusMap.put("VERIFIED", "Ok");
		pinStatusMap.put("VERIFIABLE", "PIN-Eingabe erforderlich");
		pinStatusMap.put("BLOCKED", "Karte ist gesperrt");
		pinStatusMap.put("NOWBLOCKED", "Karte ist gesperrt");
		pinStatusMap.put("WASBLOCKED", "Karte ist gesperrt");
		pinStatusMap.put("REJECTED", "PIN war falsch, Neueingabe");
		// Versichertennummer des Patienten ermitteln
		String kvnr;
		try {
			EVAPatient evaPatient = new EVAPatient(evaConnector, uci, patientID);
			kvnr = evaPatient.getVersichertenNummer();
		} catch (RemoteException | MumpsExecuteException ex) {
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldatenmanagement", "Abfrage der Versichertennummer", 
					"Fehler bei der Abfrage der Versichertennummer: " + ex.getMessage());
			return -1;
		}
		// verfügbare Karten am Arbeitsplatz abfragen
		SwingWorker<String, Void> cardWorker = new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				// Escaping doubles any quote in the workstation id, so the value cannot close the
				// MUMPS string literal early.
				String cmd = "W $$callGetCards^TINFDM(\"" + escapeMumps(eio) + "\")";
				return evaConnector.executeCommand(uci, cmd);
			}
			@Override
			protected void done() {
				try {
					// Fired before get(), so listeners get the event even when get() throws.
					firePropertyChange("RESULT", null, null);
					String cards = get();
					if(cards == null) {
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldatenmanagement", "Abfrage der Karten", 
								"Bei der Abfrage der Karten ist ein unerwarteter Fehler aufgetreten");
					}else if(!cards.startsWith("0>>>>")){
						String[] cardSplit = cards.split(">>");
						String message;
						if(cardSplit.length > 1) {
							message = cardSplit[1];
						} else {
							message = cardSplit[0];
						}
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
								"Fehler bei der Abfrage der Karten: " + message);
					} else {
						// Strips the five-character "0>>>>" prefix. For
						// "0>>>>h1<<SMC-B<<...>>h2<<EGK<<..." the ">>" split yields one record per
						// card, and "<<" splits each record into its fields.
						cards = cards.substring(5);
						String[] cardsSplit = cards.split(">>");
						for(String card : cardsSplit) {
							String[] cardSplit = card.split("<<");
							cardsList.add(cardSplit);
						}
					}		
				} catch (InterruptedException | ExecutionException ex) {
					EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldatenmanagement", "Abfrage der Karten", 
							"Fehler bei der Abfrage der Karten: " + ex.getMessage());
				}
			}
		};
		ProgressDialog progressDialog = new ProgressDialog(evaClient, cardWorker, evaClient.getMainFrame(), null, false, null, true, 
				"Schreibvorgang auf EGK", "Karten werden abgerufen", "Bitte warten ...");
		progressDialog.showDialog();
		// verfügbare Praxisausweise filtern
		List<String[]> smcbList = new ArrayList<String[]>();
		for(String[] card : cardsList) {
			// The length check guarantees that indexes up to 7 exist before the filters and the
			// later reads use them.
			if(card.length > 7 && card[1].equals("SMC-B")) {
				smcbList.add(card);
			}
		}
		if(smcbList.isEmpty()) {
			EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
					"Es wurden keine SMC-B Karten am Arbeitsplatz " + eio + " gefunden");
			return -1;
		} else {
			String[] selectedSmcb;
			// Skips the dialog only when there is exactly one SMC-B and its PIN is already
			// verified; otherwise the user picks from a list.
			if(smcbList.size() == 1 && smcbList.get(0)[4].equals("VERIFIED")){
				selectedSmcb = smcbList.get(0);
			} else {
				List<String> smcbDisplayList;
				int selectedValue;
				// Repeats while the chosen card still needs a PIN. A verification that answers
				// REJECTED shows the list again, now showing the updated status.
				do {
					smcbDisplayList = new ArrayList<String>();
					for(String[] smcbCard : smcbList) {
						// Status codes missing from the map are shown raw.
						String pinStatusDisplay = pinStatusMap.get(smcbCard[4]);
						smcbDisplayList.add(smcbCard[2] + " (" + (pinStatusDisplay != null ? pinStatusDisplay : smcbCard[4]) + ")");
					}
					selectedValue = EvaListDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", 
							"Bitte wählen Sie einen Praxisausweis", false, false, "Auswählen", smcbDisplayList.size(), 1, smcbDisplayList);
					if(selectedValue == -1) {
						return -1;
					}
					selectedSmcb = smcbList.get(selectedValue);
					// evtl. PIN-Tool starten	
					String mandant = selectedSmcb[6].split("\\$&")[0];
					if(mandant == null || mandant.isEmpty()) {
						EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
								"Der Mandant konnte nicht bestimmt werden");
						return -1;
					} else {
						pinStatus = selectedSmcb[4];
						if("VERIFIABLE".equals(pinStatus) || "REJECTED".equals(pinStatus)) {
							String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement", "PIN-Eingabe", 
									"Die PIN des Praxisausweises muss eingegeben werden. Wollen Sie die PIN jetzt eingeben?", "1", false, null);
							// Only the answer "2" continues to PIN entry; any other answer, null
							// included, aborts.
							if(!"2".equals(answer)) {
								return -1;
							} else {
								// Rebuilds the card record by putting "<<" after every field,
								// including the last.
								StringBuilder sbCard = new StringBuilder();
								for(String str : selectedSmcb) {
									sbCard.append(str).append("<<");
								}
								String cmd = "W $$callPINVERY^NFDM(\"" + escapeMumps(mandant) + "\",\"" + escapeMumps(eio) + "\",\"" + escapeMumps(sbCard.toString()) + "\")";
								SwingWorker<String, Void> pinWorker = new SwingWorker<String, Void>() {
									@Override
									protected String doInBackground() throws Exception
									{
										return evaConnector.executeCommand(uci, cmd);
									}
									@Override
									protected void done() {
										firePropertyChange("RESULT", null, null);
										try {
											// The PIN reply uses the same "0>>>>" success prefix
											// as the card query; on error only a dialog is shown,
											// and the check after showDialog returns -1.
											pinStatus = get();
											if(pinStatus == null) {
												EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
														"Bei der Verifikation der PIN ist ein unerwarteter Fehler aufgetreten");
											} else if(!pinStatus.startsWith("0>>>>")) {
												String[] pinStatusSplit = pinStatus.split(">>");
												String message;
												if(pinStatusSplit.length > 1) {
													message = pinStatusSplit[1];
												} else {
													message = pinStatusSplit[0];
												}
												EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
														"Fehler bei der Abfrage der Karten: " + message);
											}
										} catch (InterruptedException | ExecutionException ex) {
											EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
													"Fehler bei der Verifikation der PIN: " + ex.getMessage());
										}
									}
								};
								ProgressDialog pinDialog = new ProgressDialog(evaClient, pinWorker, evaClient.getMainFrame(), null, false, null, true, 
										"Schreibvorgang auf EGK", "PIN des Praxisausweises eingeben", "Bitte geben Sie die PIN des Praxisausweises ein. Beachten Sie dabei die Anzeige des Kartenlesers ...");
								pinDialog.showDialog();
								if(pinStatus == null || !pinStatus.startsWith("0>>>>")) {
									return -1;
								} else {
									pinStatus = pinStatus.substring(5);
									// Writes the new status back into the card record, so the loop
									// condition and the next list display use it.
									smcbList.get(selectedValue)[4] = pinStatus;
								}
							}
						}
					}
				} while("VERIFIABLE".equals(pinStatus) || "REJECTED".equals(pinStatus));
				// Ends the process for any final status other than OK or VERIFIED, such as
				// BLOCKED. The single-card shortcut never reaches this check, since its card is
				// already VERIFIED.
				if(!"OK".equals(pinStatus) && !"VERIFIED".equals(pinStatus)) {
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
							"Die PIN des Praxisausweises wurde nicht korrekt eingegeben");
					return -1;
				}
			}
			// Mandant bestimmen
			String mandant = selectedSmcb[6].split("\\$&")[0];
			if(mandant == null || mandant.isEmpty()) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
						"Der Mandant konnte nicht bestimmt werden");
				return -1;
			} else {
				// verfügbaren Kartenterminals am Arbeitsplatz abfragen
				SwingWorker<String, Void> terminalWorker = new SwingWorker<String, Void>() {
					@Override
					protected String doInBackground() throws Exception {
						String cmd = "W $$callGetCardTerminals^TINFDM(\"" + escapeMumps(mandant) + "\",\"" + escapeMumps(eio) + "\")";
						return evaConnector.executeCommand(uci, cmd);
					}
					@Override
					protected void done() {
						firePropertyChange("RESULT", null, null);
						try {
							String cterms = get();
							if(cterms == null) {
								EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldatenmanagement", 
										"Abfrage der Kartenterminals", "Bei der Abfrage der Kartenterminals ist ein unerwarteter Fehler aufgetreten");
							}else if(!cterms.startsWith("0>>>>")){
								String[] ctermsSplit = cterms.split(">>");
								String message;
								if(ctermsSplit.length > 1) {
									message = ctermsSplit[1];
								} else {
									message = ctermsSplit[0];
								}
								EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", 
										"Abfrage der Kartenterminals", "Fehler bei der Abfrage der Kartenterminals: " + message);
							} else {
								cterms = cterms.substring(5);
								String[] ctermsSplit = cterms.split(">>");
								for(String termString : ctermsSplit) {
									String[] terminal = termString.split("<<");
									// Keeps a terminal only if its field 2 contains the
									// workstation id as a substring. A later record with the same
									// field 0 replaces an earlier one.
									if(terminal.length > 2 && terminal[2].contains(eio)) {
										terminalsMap.put(terminal[0], terminal);
									}
								}
							}
						} catch (InterruptedException | ExecutionException ex) {
							EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "Notfalldatenmanagement", "Abfrage der Kartenterminals", 
									"Fehler bei der Abfrage der Kartenterminals: " + ex.getMessage());
						}
					}
				};
				ProgressDialog terminalDialog = new ProgressDialog(evaClient, terminalWorker, evaClient.getMainFrame(), null, false, null, true, 
						"Schreibvorgang auf EGK", "eGKs werden abgerufen", "Bitte warten ...");
				terminalDialog.showDialog();
				// verfügbare eGKs filtern
				List<String[]> egkList = new ArrayList<String[]>();
				for(String[] card : cardsList) {
					// An eGK qualifies only if it belongs to the chosen mandant, sits in a
					// terminal kept above, and carries the patient's insurance number read at the
					// start.
					if(card.length > 7 && card[1].equals("EGK") && card[6].split("\\$&")[0].equals(mandant) && 
							terminalsMap.get(card[3]) != null && terminalsMap.get(card[3])[2].contains(eio) && card[7].equals(kvnr)) {
						egkList.add(card);
					}
				}
				if(egkList.isEmpty()) {
					EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1, "Notfalldatenmanagement", "Abfrage der Karten", 
							"Es wurden keine eGKs des Patienten " + patientID + " zum Mandant " + mandant + " am Arbeitsplatz " + eio + " gefunden");
					return -1;
				} else {
					List<String> egkDisplayList = new ArrayList<String>();
					for(String[] egk : egkList) {
						String[] terminal = terminalsMap.get(egk[3]);						
						// Labels each card with the terminal's field 1, falling back to the raw
						// terminal key when that field is missing or empty.
						egkDisplayList.add(egk[2] + " (" + (terminal != null && terminal.length > 1 && !terminal[1].isEmpty() ? terminal[1] : egk[3]) + ")");
					}
					int selectedValue = EvaListDialog.getInstance(evaClient).showDialog(null, null, "Notfalldatenmanagement",
							"Bitte wählen Sie eine Patientenkarte", false, false, "Auswählen", egkDisplayList.size(), 1, egkDisplayList);
					if(selectedValue == -1) {
						return -1;
					} else {
						String[] selectedEgk = egkList.get(selectedValue);
						String smcbHandle = selectedSmcb[0];
						String egkHandle = selectedEgk[0];
						// Both branches build the same command and differ only in the last
						// argument. patientID is a long, so it needs no escaping.
						if(documentType == DocumentType.NFD) {
							request = "W $$callWriteDocument^TINFDM2(\"" + patientID + "\",\"" + escapeMumps(mandant) + "\",\"" + escapeMumps(eio) + "\",\"" + escapeMumps(date) + "\",\"" + escapeMumps(time) + 
									"\",\"" + escapeMumps(smcbHandle) + "\",\"" + escapeMumps(egkHandle) + "\",\"" + "NFD" + "\")";
						}
						if(documentType == DocumentType.DPE) {
							request = "W $$callWriteDocument^TINFDM2(\"" + patientID + "\",\"" + escapeMumps(mandant) + "\",\"" + escapeMumps(eio) + "\",\"" + escapeMumps(date) + "\",\"" + escapeMumps(time) + 
									"\",\"" + escapeMumps(smcbHandle) + "\",\"" + escapeMumps(egkHandle) + "\",\"" + "DPE" + "\")";
						}
						return 0;
					}
				}
			}
		}
	}
	
	public String getRequest() {
		return request;
	}
	
	/**
	 * Doubles every quote for MUMPS string literals, so a"b becomes a""b; null turns into an empty
	 * string.
	 */
	private static String escapeMumps(String value) {
		return value == null ? "" : value.replace("\"", "\"\"");
	}
	
	/**
	 * Chooses the document type that is passed as the last argument of the write command.
	 */
	public enum DocumentType {
		NFD, DPE
	}
}
