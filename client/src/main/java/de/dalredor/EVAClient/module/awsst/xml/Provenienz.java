/*
 * Turns one provenance element into four mapping entries: the cause, the recorded date, the site's
 * BSNR and the practitioner's AKZ, stored under "Provenienz", the element id, and a field name.
 * The cause, date and practitioner are required. The BSNR is looked up only when the agent acts on
 * behalf of a site. If the practitioner has no AKZ mapping but is a known Mitarbeiter, a dialog
 * asks the user to pick an existing AKZ or to define a new one. A new AKZ is only queued as a
 * database command during extraction, so extractXML must run before saveElement.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

import org.apache.commons.text.StringEscapeUtils;

public class Provenienz extends XMLExtractor {

	/**
	 * Stays null unless the user chose to create a new AKZ in the dialog; saveElement runs it and
	 * otherwise does nothing.
	 */
	private String setupAKZCommand;

	@Override
	protected Result extractXML() {
		String cause = valueOf("target");
		String date = valueOf("recorded");
		// Accepts either agent child name; extractID keeps only the id part of a reference such as
		// "Practitioner/abc".
		String practitioner = extractID("agent/*[name()='who' or name()='whoReference']");
		String onBehalfOf = extractID("agent/onBehalfOf");
		// Checks run in this order, so when several fields are missing only the first one is
		// reported.
		if (cause.isEmpty()) {
			return new Result("Der Grund der Provenienz ist nicht vorhanden");
		} else if (date.isEmpty()) {
			return new Result("Das Datum der Provenienz ist nicht vorhanden");
		} else if (practitioner.isEmpty()) {
			return new Result("Der Behandelnde der Provenienz ist nicht vorhanden");
		}

		// Betriebsstätte ermitteln
		String bsnr = "";
		// Without onBehalfOf the BSNR stays empty; that empty value still prefills the dialog and
		// is stored under "BSNR".
		if (!onBehalfOf.isEmpty()) {
			bsnr = mapping.getOrDefault("", new String[]{"Betriebsstaette", onBehalfOf, "BSNR"});
			if (bsnr.isEmpty()) {
				return new Result("Betriebsstätte konnte nicht zugeordnet werden: " + StringEscapeUtils.escapeHtml4(onBehalfOf));
			}
		}

		// Behandelnden ermitteln
		// (je nachdem, ob Behandelnder oder Mitarbeiter vorliegt)
		String akz = mapping.getOrDefault("", new String[]{"Behandelnder", practitioner, "AKZ"});
		// An empty lookup means the id is not mapped as a Behandelnder, so the Mitarbeiter path
		// tries to produce one; its successful result carries the AKZ as its payload.
		if (akz.isEmpty()) {
			Result akzResult = convertMitarbeiterToBehandelnder(practitioner, bsnr);
			if (!akzResult.isSuccess()) {
				return akzResult;
			}
			akz = akzResult.getResult().toString();
		}

		// Each value is keyed by this element's id, so extractors of two different provenance
		// elements do not overwrite each other.
		mapping.put(cause, new String[]{"Provenienz", id, "cause"});
		mapping.put(date, new String[]{"Provenienz", id, "date"});
		mapping.put(bsnr, new String[]{"Provenienz", id, "BSNR"});
		mapping.put(akz, new String[]{"Provenienz", id, "AKZ"});

		return new Result();
	}

	@Override
	public Result saveElement() throws MumpsExecuteException, RemoteException {
		// Any exception from the database call propagates, and the base class save turns it into a
		// database error result.
		if (setupAKZCommand != null) {
			evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), setupAKZCommand);
		}
		return new Result();
	}

	// ---------------------------------------------------------

	// Fragt per Dialog ein AKZ für den Mitarbeiter ab (vorhandenes oder neu anzulegendes)
	private Result convertMitarbeiterToBehandelnder(String mitarbeiterID, String bsnr) {
		// A failing result with an empty title and this message goes back through extractXML and
		// is recorded by extract.
		if (mapping.getOrDefault("", new String[]{"Mitarbeiter", mitarbeiterID}).isEmpty()) {
			return new Result("", "Behandelnder ist kein Mitarbeiter");
		} else {
			Result dbResult;
			// Short-circuit order: BSNRs are only loaded if the AKZs loaded, and dbResult holds
			// whichever load failed.
			if (!(dbResult = loadAKZs()).isSuccess() || !(dbResult = loadBSNRs()).isSuccess()) {
				return dbResult;
			}

			Name mitarbeiterName = Name.parse(mapping.getOrDefault("", new String[]{"Mitarbeiter", mitarbeiterID, "name"}));
			// parse returns null when the stored name does not split into exactly five fields.
			if (mitarbeiterName == null) {
				return new Result(
						"Name konnte nicht geladen werden",
						"Der Name des Mitarbeiters \"" + StringEscapeUtils.escapeHtml4(mitarbeiterID) + "\" konnte nicht geladen werden"
				);
			} else {
				// Daten vorbelegen (werden bei erneuter Abfrage wieder angezeigt)
				String documentationAbbreviation = mapping.getOrDefault("", new String[]{"Mitarbeiter", mitarbeiterID, "documentation abbreviation"});
				// These hold the last answers, so after a failed check the dialog opens again with
				// what the user entered.
				String presentAKZ = notPresent;
				String newAKZ = "";
				String lanr = "";
				String codes = "";

				String dialog;
				do {
					// The spec string defines five fields in the order the answer is split below.
					// The BSNR and existing-AKZ choices start with the current value and are
					// followed by the loaded lists, joined with the same separator. The new AKZ
					// allows one or two of the regexAKZ characters, the LANR exactly nine digits,
					// and the codes a comma list of two- or three-digit numbers.
					dialog = MultiInputDialog.getInstance(evaClient).showDialog(
							importDialog, null,
							"AWSST-Import",
							"Behandler ergänzen",
							"Bitte ergänzen Sie folgenden Behandler:<br><br>" +
									Misc.generateHTMLTable(
											"Name", mitarbeiterName.getFullName(),
											"Dokumentationskürzel", documentationAbbreviation
									) + "<br>Wenn Sie ein bereits vorhandenes AKZ auswählen, sind keine weiteren Angaben erforderlich." +
									"<br>Die FA/SP-Codes (zwei- oder dreistellig) können kommagetrennt angegeben werden.",
							"M='BSNR'," +
									"T='CO'," +
									"V='" + bsnr + (bsnrs.isEmpty() ? "" : "\u001F" + String.join("\u001F", bsnrs)) + "'," +
									"N='Vorhandenes AKZ nutzen'," +
									"T='CO'," +
									"V='" + MultiInputDialog.escapeValue(presentAKZ + (akzs.isEmpty() ? "" : "\u001F" + String.join("\u001F", akzs))) + "'," +
									"N='Neues AKZ anlegen'," +
									"R='" + "[" + regexAKZ + "]" + "{1,2}'," +
									"V='" + MultiInputDialog.escapeValue(newAKZ) + "'," +
									"N='LANR'," +
									"R='\\d{9}'," +
									"V='" + lanr + "'," +
									"N='FA/SP-Codes'," +
									"R='\\d{2,3}?(\\s*,\\s*\\d{2,3})*'," +
									"V='" + codes + "'");

					// An empty answer means the dialog was cancelled, and the whole extraction
					// returns CANCELLED.
					if (dialog.isEmpty()) {
						return CANCELLED;
					}

					// The limit -1 keeps trailing empty fields, so an empty codes field still
					// yields index 4.
					String[] splitted = dialog.split("\u001F", -1);
					bsnr = splitted[0];
					presentAKZ = splitted[1];
					newAKZ = splitted[2];
					lanr = splitted[3];
					codes = splitted[4];

					// Exactly one AKZ source must be given. "(nicht vorhanden)" with an empty new
					// AKZ fails, and so does a selected AKZ together with a typed one.
					if (presentAKZ.equals(notPresent) && newAKZ.isEmpty() || !presentAKZ.equals(notPresent) && !newAKZ.isEmpty()) {
						EvaOkDialog.getInstance(evaClient)
								.showDialog(
										importDialog, null, 1,
										"AWSST-Import", "Behandler ergänzen",
										"<html>Bitte geben Sie <b>entweder</b> ein vorhandenes AKZ an <b>oder</b> legen Sie ein neues AKZ an.</html>"
								);
					} else if (presentAKZ.equals(notPresent) && (newAKZ.isEmpty() || lanr.isEmpty() || codes.isBlank())) {
						// Creating a new AKZ additionally needs a LANR and at least one code, or
						// the loop repeats.
						EvaOkDialog.getInstance(evaClient)
								.showDialog(
										importDialog, null, 1,
										"AWSST-Import", "Behandler ergänzen",
										"<html>Wenn Sie ein neues AKZ anlegen, dann geben Sie bitte<ul>" +
												"<li>das AKZ,</li>" +
												"<li>die LANR und</li>" +
												"<li>die FA/SP-Codes</li>" +
												"</ul>an.</html>"
								);
					} else {
						// Only a valid combination leaves the loop.
						break;
					}
				} while (true);

				if (presentAKZ.equals(notPresent)) {
					// Codes such as "12 , 345" become "12", separator, "345" before being passed
					// to the database call.
					setupAKZCommand = MumpsHelper.buildMumpsCall(
							"D saveBehandelnder^AWSSTImport",
							new Object[]{mitarbeiterName, codes.replaceAll("\\s*,\\s*", "\u001F"), newAKZ, documentationAbbreviation, bsnr, lanr}
					);
				}

				// The chosen AKZ is stored under "Behandelnder", so the lookup in extractXML finds
				// it and the same practitioner is not asked about again.
				String akz = !presentAKZ.equals(notPresent) ? presentAKZ : newAKZ;
				mapping.put(akz, new String[]{"Behandelnder", mitarbeiterID, "AKZ"});

				return new Result(akz);
			}
		}
	}

}
