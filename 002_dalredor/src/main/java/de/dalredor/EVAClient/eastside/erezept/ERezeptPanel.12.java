package de.dalredor.EVAClient.eastside.erezept;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.HbaEntryEditor;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.HbaEntry;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {

	private final EVAClient evaClient;
	private EVAConnector connector;
	private String uci;
	private final Logger logger;
	private Map<String, List<Arzteintrag>> lanrMap;
	private Map<String, String> mapQualifikation;

	/**
	 * Checks the physician data of the prescriptions against the data stored for the ICCSN of the
	 * eHBA. It returns the entry of the first prescription when the data agree or cannot be
	 * checked, and a new entry when the user picks one of the card's LANRs. It returns null for an
	 * empty list, on cancel and on server errors.
	 */
	private Arzteintrag checkArzteintrag(String card, List<ERezept> erezepte) {
		if (erezepte == null || erezepte.isEmpty()) {
			return null;
		}
		Arzteintrag eintragRezept = erezepte.get(0).getArzteintrag();

		// The card fields are separated by "<<". Field 2 is the holder name and field 8 the ICCSN,
		// so at least nine fields are needed. With eight fields the LANRs cannot be checked and
		// the prescription entry is accepted unchanged.
		String[] cardSplit = card.split("<<");
		if (cardSplit.length <= 8) {
			String message = "Es können keine LANRs überprüft werden, da die Karteninformationen unvollständig sind.";
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "eRezepte signieren",
				message);
			return eintragRezept;
		}
		String cardHolderName = cardSplit[2];
		String iccsn = cardSplit[8];
		if (iccsn == null || iccsn.isEmpty()) {
			String message = "Es können keine LANRs überprüft werden, da die ICCSN des eHBA nicht übermittelt wurde.";
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "eRezepte signieren",
				message);
			return eintragRezept;
		}

		try {
			// The ICCSN is placed inside a quoted MUMPS string literal, so quotation marks must be
			// escaped first. $G yields an empty string for a node that is not set.
			String iccsnEscaped = MumpsHelper.escapeQuotationMarks(iccsn);
			// die beim eHBA hinterlegten Daten für die ICCSN werden ausgelesen:
			String cardLanr = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANR\"))");
			String cardLanr2 = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANR2\"))");
			String cardLanr3 = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANR3\"))");
			String cardQuali = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"LANRQUAL\"))");
			String cardFach = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"ARZTFACH\"))");
			String cardAkzString = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"akzList\"))");
			String cardValidity = connector.executeCommand(uci, "W $G(^HBACARD(\"" + iccsnEscaped + "\",\"validity\"))");

			List<String> cardLanrList = new ArrayList<>();
				// Only nine-digit values count as a LANR, so a card holds at most three. Empty or
				// differently formatted nodes are dropped.
				if (cardLanr != null && cardLanr.matches("\\d{9}")) {
					cardLanrList.add(cardLanr);
				}
				if (cardLanr2 != null && cardLanr2.matches("\\d{9}")) {
					cardLanrList.add(cardLanr2);
				}
				if (cardLanr3 != null && cardLanr3.matches("\\d{9}")) {
					cardLanrList.add(cardLanr3);
				}
				// The akz list is hyphen-separated and empty pieces are dropped, so "A--B" gives
				// [A, B].
				String[] akzArray = cardAkzString.split("-");
				List<String> akzList = new ArrayList<>();
				for (String akz : akzArray) {
					if (akz != null && !akz.isEmpty()) {
						akzList.add(akz);
					}
				}

				// If no LANR is stored, the user assigns one in the HBA editor. The editor is
				// prefilled with the LANR, qualification and field of the first prescription. The
				// candidates are the valid nine-digit LANRs listed for this uci. Closing the
				// editor without a selection cancels the check.
				if (cardLanrList.isEmpty()) {
					List<String> lanrListRezept = new ArrayList<>();
					lanrListRezept.add(eintragRezept.getArztlanr());
					List<String> possibleLANR = new ArrayList<>();
					if (lanrMap.get(uci) != null) {
						for (Arzteintrag eintrag : lanrMap.get(uci)) {
							String la = eintrag.getArztlanr();
							if (la != null && la.matches("\\d{9}")) {
								possibleLANR.add(la);
							}
						}
					}
					HbaEntryEditor hbaEntryEditor = new HbaEntryEditor(evaClient, uci, logger,
						uci + " - HBA-Zuordnung bearbeiten");
					String contextString = "Beim eHBA mit der Seriennummer " + iccsn + " ist keine LANR hinterlegt.";
					hbaEntryEditor.showComponents(contextString, possibleLANR, new HbaEntry(cardHolderName,
						lanrListRezept, akzList, cardValidity, iccsn, eintragRezept.getArztquali(), eintragRezept.getArztfach()));
					HbaEntry selectedEntry = hbaEntryEditor.getSelectedHbaEntry();
					if (selectedEntry == null) {
						return null;
					}
					cardLanrList = selectedEntry.getLanrList();
					cardQuali = selectedEntry.getQualifikation();
					cardFach = selectedEntry.getFachbezeichnung();
				}
				// The editor may also return an empty LANR list, which cancels as well.
				if (cardLanrList == null || cardLanrList.isEmpty()) {
					String message = "<html>Die LANR kann nicht überprüft werden, da keine gültige LANR des eHBA " +
						"eingetragen ist.<br>Sie können eine LANR bei dem HBA hinterlegen mit dem Befehl ==>HBA</html>";
					EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
						null, 1, "eRezept",
						"eRezepte signieren", message);
					return null;
				}

			// Without a stored qualification nothing can be compared, so the prescription data are
			// accepted as they are.
			if (cardLanrList.isEmpty() || cardQuali == null) {
				return eintragRezept;
			}
			boolean cardDataAgree = true; // wird false, wenn die LANR vom eHBA bei einem Rezept nicht vorkommt,
														// die Qualifikation oder der Name nicht stimmt

			// Daten des Rezepts, die nicht mit den gespeicherten Daten vom HBA übereinstimmen:
			String rezeptLanr = null;
			String rezeptQuali = null;
			String rezeptName = null;
			// A prescription disagrees if its LANR is not among the card LANRs or its
			// qualification differs. Entries that are null are skipped. The rezept* values keep
			// the last prescription that differed; they are only used for the message.
			for (ERezept erezept : erezepte) {
				Arzteintrag arzteintrag = erezept.getArzteintrag();
				if (arzteintrag != null &&
						(!cardLanrList.contains(arzteintrag.getArztlanr()) || !cardQuali.equals(arzteintrag.getArztquali()))) {
					cardDataAgree = false;
					rezeptLanr = arzteintrag.getArztlanr();
					rezeptQuali = arzteintrag.getArztquali();
					rezeptName = arzteintrag.getArztname();
				}
				else if (arzteintrag != null && cardQuali.equals("1") && !cardHolderName.equals(arzteintrag.getArztname())) {
					rezeptLanr = arzteintrag.getArztlanr();
					rezeptQuali = arzteintrag.getArztquali();
					rezeptName = arzteintrag.getArztname();
					// bei Qualifikation 1 wird überprüft, ob der Vor- und Nachname auf dem Rezept mit den Daten der Karte übereinstimmt
					if (rezeptName != null) {
						String[] cardHolderNameArray = cardHolderName.split(" ");
						if (cardHolderNameArray.length > 0 &&
								(!rezeptName.contains(cardHolderNameArray[0]) ||
								 !rezeptName.contains(cardHolderNameArray[cardHolderNameArray.length-1]))) {
							cardDataAgree = false;
						}
					}
				}
			}

			// Blank text is shown instead of "null" in the message.
			if (rezeptLanr == null) {
				rezeptLanr = "";
			}
			if (rezeptQuali == null) {
				rezeptQuali = "";
			}
			if (rezeptName == null) {
				rezeptName = "";
			}
			if (cardDataAgree) {
				return eintragRezept;
			}
			else { // die Daten vom HBA stimmen nicht mit denen des Rezepts überein
				// Qualification codes are turned into display text. Unknown codes show as blank
				// text.
				String cardQualifikation = mapQualifikation.get(cardQuali);
				if (cardQualifikation == null) {
					cardQualifikation = "";
				}
				String rezeptQualifikation = mapQualifikation.get(rezeptQuali);
				if (rezeptQualifikation == null) {
					rezeptQualifikation = "";
				}
				StringBuilder sbLanr = new StringBuilder();
				for (String la : cardLanrList) {
					if (!sbLanr.isEmpty()) {
						sbLanr.append(", ");
					}
					sbLanr.append(la);
				}
				String message = "<html>Die beim ausgewählten eHBA hinterlegten Daten<br>"
					+ sbLanr.toString() + " " + cardHolderName + ", " + cardQualifikation + "<br>"
					+ "stimmen nicht überein mit den Daten in den Rezepten<br>" + rezeptLanr + " "
					+ rezeptName + ", " + rezeptQualifikation + "<br>Wie wollen Sie vorgehen?";

				// Choice 0 cancels, and choice i (i ≥ 1) stands for cardLanrList.get(i - 1). The
				// order of this list must match cardLanrList.
				List<String> listChoices = new ArrayList<>();
				listChoices.add("Signatur abbrechen");
				for (String la : cardLanrList) {
					listChoices.add("Daten auf den Rezepten ersetzen durch " + la + " " + cardHolderName
							+ " und mit dem ausgewählten eHBA signieren");
				}

				int selectedValue = EvaListDialog.getInstance(evaClient).showDialog(null,
					null, "LANR überprüfen", message, false, false, "Auswählen", listChoices.size(),
					1, listChoices);
				// A negative result, such as a closed dialog, cancels just like choice 0.
				if (selectedValue <= 0) {
					return null;
				}
				cardLanr = cardLanrList.get(selectedValue - 1);
				// The new entry keeps the index of the first prescription's entry. It takes the
				// holder name, field and qualification from the card.
				return new Arzteintrag(eintragRezept.getIndex(), cardHolderName, cardLanr, cardFach, cardQuali);
			}

		} catch (RemoteException | MumpsExecuteException ex) {
			String message = "Fehler beim Überprüfen der LANR: " + ex.getMessage();
			logger.log(Level.WARNING, message);
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "LANR überprüfen",
				message);
			return null;
		}
	}

	/**
	 * Ersetzt den Arzteintrag zu einem ERezept.
	 * 
	 * @param erezepte ERezept Dokumente, deren Arzteintrag ersetzt werden soll
	 * @param lanr neue LANR
	 * @param qual neue Qualifikation
	 * @param name neuer Arztname
	 * @param fach neue Fachbezeichnung
	 * @return Liste der ERezept Dokumente, deren Arzteintrag ersetzt wurde
	 */
	private List<ERezept> replaceArzteintrag(List<ERezept> erezepte, String lanr, String qual, String name,
			String fach) {
		// Replaces the physician entry on the server for all given prescriptions. The reply
		// "0>>>>" is followed by comma-separated 1-based positions into erezepte; "0>>>>1,3"
		// updates the first and third. Positions that are not numeric or are larger than the list
		// are ignored. Any other reply is shown as an error, and the result list then stays empty.
		List<ERezept> replacedERezepte = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        for (ERezept erezept : erezepte) {
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(String.valueOf(erezept.getDbIndex()));
        }

		String logMessage = "eRezept: Ersetze Arzteintrag durch " + lanr + ", " + qual + ", "
				+ name + ", " + fach;
		logger.log(Level.FINE, logMessage);
        try {
            String positions = connector.executeCommand(uci, "W $$replaceArzteintrag^FORPROU(\""
					+ sbIndices.toString() + "\",\"" + MumpsHelper.escapeQuotationMarks(lanr)  + "\",\""
					+ MumpsHelper.escapeQuotationMarks(qual) + "\",\"" + MumpsHelper.escapeQuotationMarks(name)
					+ "\",\"" + MumpsHelper.escapeQuotationMarks(fach) + "\")");
            if (positions == null) {
                String message = "Fehler beim Vergleichen oder Ersetzen der LANR: Die Antwort ist null.";
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
					null, 1, "eRezept", "LANR ersetzen",
					"<html>Beim Überprüfen von LANRs ist ein Fehler aufgetreten:<br><br>"
						+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            } else if (positions.isEmpty()) {
                String message = "Fehler beim Vergleichen oder Ersetzen der LANR: Die Antwort ist leer.";
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
					null, 1, "eRezept", "LANR ersetzen",
					"<html>Beim Ersetzen von LANRs ist ein Fehler aufgetreten:<br><br>"
						+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            } else if (!positions.startsWith("0>>>>")) {
                String[] positionsSplit = positions.split(">>");
                // The error text is the second ">>" field, or the whole reply if it has no ">>".
                String message = positionsSplit.length < 2 ? positionsSplit[0] : positionsSplit[1];
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
					null, 1, "eRezept", "LANR ersetzen",
					"<html>Beim Ersetzen von LANRs ist ein Fehler aufgetreten:<br><br>"
						+ PluginUtilities.formatWithTextWith(message, "<br>", 60) + "</html>");
            } else {
                // Strips the five-character success prefix "0>>>>".
                positions = positions.substring(5);
                String[] positionsSplit = positions.split(",");
                for (String position : positionsSplit) {
                    if (position.matches("\\d+")) {
                        int pos = Integer.parseInt(position);
                        if (pos <= erezepte.size()) {
                            ERezept erezept = erezepte.get(pos - 1);
                            if (erezept != null) {
								erezept.setLanr(lanr);
								erezept.setArzteintrag(new Arzteintrag(0, name, lanr, fach, qual));
                                replacedERezepte.add(erezept);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Ersetzen der LANR: " + ex.getMessage();
			logger.log(Level.WARNING, message);
            logger.log(Level.WARNING, message);
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(),
				null, 1, "eRezept", "LANR ersetzen", message);
        }
		return replacedERezepte;
	}

	/**
	 * Signiert die ERezepte Dokumente mit dem übergebenen eHBA.
	 * 
	 * @param card Kartendaten des eHBA
	 * @param erezepte Liste der ERezept Dokumente
	 * @return Liste der signierten ERezept Dokumente
	 * @throws IOException bei Kommunikationsfehlern oder einer fehlerhaften Antwort der Signaturfunktion
	 * @throws MumpsExecuteException bei durch SERVER erzeugten Fehlern
	 */
	private List<ERezept> signPrescriptionsSingle(String card, List<ERezept> erezepte)
			throws IOException, MumpsExecuteException {
		// Indices are sent in batches. A batch is sent as soon as the list exceeds 1700
		// characters, before the next index is appended. The results of all batches are combined.
		// An empty input returns the immutable empty list without calling the server, so callers
		// must not add to it.
		List<ERezept> signedERezepte = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        String result;
        for (ERezept erezept : erezepte) {
            if (sbIndices.length() > 1700) {
                String cmd = "W $$callSignErp1^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\""
						+ sbIndices.toString() + "\")";
                result = connector.executeCommand(uci, cmd);
                List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte);
                signedERezepte.addAll(newlySignedERezepte);
                sbIndices = new StringBuilder();
            }
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(erezept.getDbIndex());
        }
        if (sbIndices.length() == 0) {
            return Collections.EMPTY_LIST;
        }
        String cmd = "W $$callSignErp1^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(card) + "\",\""
				+ sbIndices.toString() + "\")";
        result = connector.executeCommand(uci, cmd);
        List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte);
        signedERezepte.addAll(newlySignedERezepte);
		return signedERezepte;
	}

	/**
	 * Signiert die ERezepte Dokumente mit einer Komfortsignatur.
	 * 
	 * @param comfortSignatureUUID UUID der Komfortsignatur als String
	 * @param erezepte Liste der ERezept Dokumente
	 * @return Liste der signierten ERezept Dokumente
	 * @throws IOException bei Kommunikationsfehlern oder einer fehlerhaften Antwort der Signaturfunktion
	 * @throws MumpsExecuteException bei durch SERVER erzeugten Fehlern oder fehlenden Daten zur Komfortsignatur
	 */
	private List<ERezept> signWithComfortSignature(String comfortSignatureUUID, List<ERezept> erezepte)
			throws IOException, MumpsExecuteException {
		List<ERezept> signedERezepte = new ArrayList<>();
        StringBuilder sbIndices = new StringBuilder();
        String result;
		// The mandant, client system, workplace and card are read from ^TICOMSIG under the UUID.
		// If any of them is missing or empty, the method throws before any signing command is
		// sent.
		String mandant = connector.executeCommand(uci, "W $G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"MANDANT\"))");
		if (mandant == null || mandant.isEmpty()) {
			throw new MumpsExecuteException("Der Mandant zur Komfortsignatur " + comfortSignatureUUID
					+ " wurde nicht gefunden");
		}
		String clientSystem = connector.executeCommand(uci, "W $G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CLISYSTM\"))");
		if (clientSystem == null || clientSystem.isEmpty()) {
			throw new MumpsExecuteException("Das Clientsystem zur Komfortsignatur " + comfortSignatureUUID
					+ " wurde nicht gefunden");
		}
		String workplaceId = connector.executeCommand(uci, "W $G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"WPLACEID\"))");
		if (workplaceId == null || workplaceId.isEmpty()) {
			throw new MumpsExecuteException("Der Arbeitsplatz zur Komfortsignatur " + comfortSignatureUUID
					+ " wurde nicht gefunden");
		}
		String card = connector.executeCommand(uci, "W $$UTF2E^TICURL1($G(^TICOMSIG(\""
			+ MumpsHelper.escapeQuotationMarks(comfortSignatureUUID) + "\",\"CARD\")))");
		if (card == null || card.isEmpty()) {
			throw new MumpsExecuteException("Die Kartendaten zur Komfortsignatur " + comfortSignatureUUID
					+ " wurden nicht gefunden");
		}
        // The batching rule is the same as for single signature: send once the index list exceeds
        // 1700 characters. An empty input returns the immutable empty list.
        for (ERezept erezept : erezepte) {
            if (sbIndices.length() > 1700) {
                String cmd = "W $$callSignErp2^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(mandant) + "\",\""
						+ MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
						+ MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\""
						+ MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices + "\")";
                result = connector.executeCommand(uci, cmd);
                List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte);
                signedERezepte.addAll(newlySignedERezepte);
                sbIndices = new StringBuilder();
            }
            if (sbIndices.length() > 0) {
                sbIndices.append(",");
            }
            sbIndices.append(erezept.getDbIndex());
        }
        if (sbIndices.length() == 0) {
            return Collections.EMPTY_LIST;
        }
		String cmd = "W $$callSignErp2^FORPROU(\"" + MumpsHelper.escapeQuotationMarks(mandant) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(clientSystem) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(workplaceId) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(card) + "\",\"" + sbIndices + "\")";
		result = connector.executeCommand(uci, cmd);
		List<ERezept> newlySignedERezepte = processSigningResult(result, erezepte);
		signedERezepte.addAll(newlySignedERezepte);
		return signedERezepte;
	}

	/**
	 * Wertet das Ergebnis der Callouts callSignErp1 und callSignErp2 aus.
	 * 
	 * @param result Ergebnis, welches vom Callout zurückgegeben wird
	 * @param erezepte Liste der ERezept Dokumente
	 * @return Liste der erfolgreich signierten ERezept Dokumente
	 * @throws IOException wenn die Antwort null, leer oder eine Fehlermeldung ist
	 */
	private List<ERezept> processSigningResult(String result, List<ERezept> erezepte) throws IOException {
		// A result starting with "0>>>>" carries the signed 1-based positions into erezepte;
		// non-numeric positions and positions past the list end are skipped. Anything else is
		// thrown as an IOException, using the second ">>" field as the message if there is one.
		List<ERezept> signedERezepte = new ArrayList<>();
		if (result == null) {
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist null.");
		} else if (result.isEmpty()) {
			throw new IOException("Unerwarteter Fehler: Die Antwort der Signaturfunktion ist leer.");
		} else if (!result.startsWith("0>>>>")) {
			String[] resultSplit = result.split(">>");
			String message = resultSplit.length > 1 ? resultSplit[1] : resultSplit[0];
			throw new IOException(message);
		} else {
			String signedPositions = result.substring(5);
			String[] positionsSplit = signedPositions.split(",");
			for (String posString : positionsSplit) {
				if (posString.matches("\\d+")) {
					int pos = Integer.parseInt(posString);
					if (pos <= erezepte.size()) {
						ERezept erezept = erezepte.get(pos - 1);
						if (erezept != null) {
							signedERezepte.add(erezept);
						}
					}
				}
			}
		}
		return signedERezepte;
	}

	/**
	 * Signiert die übergebenen Dokumente im Hintergrund entsprechend der Auswahl.
	 * 
	 * @param erezepte ERezept Dokumente, die signiert werden sollen
	 * @param choice Auswahl der Signaturart und des eHBA, durch &amp; getrennt
	 */
	private void signPrescriptionsBackground(List<ERezept> erezepte, String choice) {
		// null and "-" abort with a message. An empty choice aborts silently.
		if (choice == null) {
			String message = "Die Signatur wird abgebrochen, da die Antwort der HBA-Auswahl null ist.";
			EvaOkDialog.getInstance(evaClient).showDialog(null, null,
				1, "eRezept", "eRezepte signieren", message);
			return;
		} else if (choice.equals("-")) {
			String message = "Die Signatur wird abgebrochen, da kein eHBA gefunden wurde.";
			EvaOkDialog.getInstance(evaClient).showDialog(null, null,
				1, "eRezept", "eRezepte signieren", message);
			return;
		} else if (choice.isEmpty()) {
			return;
		}

		// The choice is split into at most four parts, so the card data in the fourth part may
		// itself contain '&'. "einzel&a&b&X&Y" gives card "X&Y". "einzel" needs four parts, while
		// "komfort" needs two and uses the second as the user ID.
		String[] choiceSplit = choice.split("&", 4);
		if (choiceSplit[0].equals("einzel") && choiceSplit.length >= 4) {
			String card = choiceSplit[3];
			StringBuilder sbIndices = new StringBuilder();
			long dbIndex;
			for (ERezept erezept : erezepte) {
				dbIndex = erezept.getDbIndex();
				// Only positive database indices are sent.
				if (dbIndex <= 0) {
					continue; // ERezept-Dokument liegt nicht in der Datenbank
				}
				if (sbIndices.length() > 0) {
					sbIndices.append(",");
				}
				sbIndices.append(dbIndex);
				// Unlike signPrescriptionsSingle, the length is checked after appending, so a
				// batch is sent including the index that pushed it past 1700.
				if (sbIndices.length() > 1700) {
					signSingleBackground(card, sbIndices.toString());
					sbIndices = new StringBuilder();
				}
			}
			if (sbIndices.length() > 0) {
					signSingleBackground(card, sbIndices.toString());
			}
		} else if (choiceSplit[0].equals("komfort") && choiceSplit.length >= 2) {
			String userID = choiceSplit[1];
			StringBuilder sbIndices = new StringBuilder();
			long dbIndex;
			for (ERezept erezept : erezepte) {
				dbIndex = erezept.getDbIndex();
				if (dbIndex <= 0) {
					continue; // ERezept-Dokument liegt nicht in der Datenbank
				}
				if (sbIndices.length() > 0) {
					sbIndices.append(",");
				}
				sbIndices.append(dbIndex);
				if (sbIndices.length() > 1700) {
					signComfortBackground(userID, sbIndices.toString());
					sbIndices = new StringBuilder();
				}
			}
			if (sbIndices.length() > 0) {
				signComfortBackground(userID, sbIndices.toString());
			}
		} else {
			String message = "Die Auswahl des Signaturtyps oder des eHBAs ist ungültig.";
			EvaOkDialog.getInstance(evaClient).showDialog(null, null,
				1, "eRezept", "eRezepte signieren", message);
		}
	}

}
