/*
 * Imports one encounter entry and assigns it a text group before it is saved. extractXML reads the
 * encounter type and content text from the special-information extension. It resolves the patient,
 * the practitioner and the documentation abbreviation through the shared mapping, so those lookups
 * only find values if the Patient, BehandelnderFunktion and Behandelnder entries were extracted
 * earlier. The text group comes from a rule stored per encounter type, or else from a dialog that
 * may create a new group in the database. saveElement passes the fields set by extractXML to
 * saveBegegnung, so it must run after a successful extractXML.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class Begegnung extends XMLExtractor {

    private String text;
    private String pnr;
    private String practitioner;
    private String date;
    private String documentationAbbreviation;
    private String textGroup;

    @Override
    protected Result extractXML() {
        // The path is kept in a variable because it is also added to additionalXML further down.
        String xPathToEncounterType = "extension[ends-with(@url,'KBV_EX_AW_Begegnung_Spezielle_Begegnungsinformationen')]/extension[@url='typ']";
        String encounterType = valueOf(xPathToEncounterType);
        if (encounterType.isEmpty()) {
            encounterType = notPresent; //dem Dialog soll eine eventuelles NPP mitgegeben werden
        }

        String patient = extractID("subject");
        // An empty result means no Patient mapping exists for the subject id, and extraction stops
        // with the unknownPatientID result.
        pnr = mapping.getOrDefault("", new String[]{"Patient", patient});
        if (pnr.isEmpty()) {
            return unknownPatientID(patient);
        }

        text = valueOf("extension[ends-with(@url,'KBV_EX_AW_Begegnung_Spezielle_Begegnungsinformationen')]/extension[@url='inhalt']");

        String practitionerFunction = extractID("participant/individual");
        // The practitioner is resolved in two steps: the participant references a
        // BehandelnderFunktion, whose mapping entry, written by BehandelnderFunktion.extractXML,
        // names the Behandelnder id. The result is empty if that entry is missing.
        practitioner = mapping.getOrDefault("", new String[]{"BehandelnderFunktion", practitionerFunction, "Behandelnder"});

        // The key uses encounterType, so entries without a type all share one rule stored under
        // notPresent. A rule is written only when the checkbox below is ticked, and later
        // encounters of the same type then skip the dialog.
        String presentTextGroup = mapping.getOrDefault("", new String[]{"metadata", "mapping", "Begegnung", "type", encounterType, "text group"});
        if (presentTextGroup.isEmpty()) {
            // loadTextGroups fills textGroups, which supplies the combo box options and the
            // contains check for new names.
            Result textGroupResult = loadTextGroups();
            if (!textGroupResult.isSuccess()) {
                return textGroupResult;
            }
            String newTextGroup, generalStorage;
            // The dialog repeats until the choice is valid. It is left only by break, by returning
            // CANCELLED, or by returning the database-error Result.
            while (true) {
                // The combo value starts with the separator, so its first option is empty and is
                // followed by the existing groups. A new name must be one letter followed by up to
                // four letters or digits.
                String dialog = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import", "Textgruppe zuweisen",
                        "Bitte weisen Sie folgendem Fallakteneintrag eine Textgruppe zu:<br><br>" + Misc.generateHTMLTable("PNR", pnr, "Typ", encounterType, "Text", text),
                        "N='Textgruppe',T='CO',V='\u001f" + textGroups.stream().map(MultiInputDialog::escapeValue).collect(Collectors.joining("\u001f")) + "',"
                        + "N='Neue Textgruppe anlegen',R='(?i)[a-z][a-z0-9]{0,4}',N='Typ immer unter TG ablegen',T='CH'"
                );
                if (dialog.isEmpty()) {
                    return CANCELLED;
                }
                // The answer fields arrive in dialog order: existing group, new group, checkbox.
                String[] splitted = dialog.split("\u001f");
                presentTextGroup = splitted[0];
                newTextGroup = splitted[1].toUpperCase();
                generalStorage = splitted[2];

                // Exactly one of the two group fields must be filled. If both are empty, the
                // dialog is shown again with no message.
                if (presentTextGroup.isEmpty() && newTextGroup.isEmpty()) {
                    continue;
                }
                if (!presentTextGroup.isEmpty() && !newTextGroup.isEmpty()) {
                    EvaOkDialog.getInstance(evaClient).showDialog(importDialog, null, 1, "AWSST-Import",
                            "Ungültige Eingabe", "<html>Geben Sie bitte eine vorhandene <b>oder</b> eine neue Textgruppe an.</html>");
                    continue;
                }
                // Names are uppercased first, so typing "ab1" becomes "AB1". If that name is
                // already in textGroups, it counts as picking the existing group and nothing is
                // created.
                if (!newTextGroup.isEmpty() && !textGroups.contains(newTextGroup)) {
                    dialog = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import",
                            "Textgruppe anlegen", "Bitte geben Sie die Bezeichnug für die Textgruppe <b>" + newTextGroup + "</b> an",
                            "M='Bezeichnung',R='^(?!\\s)(?=\\S)([\\s\\S]{0,60})(?<=\\S)(?<!\\s)$'"
                    );
                    // Cancelling the description dialog goes back to the selection dialog rather
                    // than aborting the import.
                    if (dialog.isEmpty()) {
                        continue;
                    }
                    try {
                        // The new group gets sequence number textGroups.size() + 1. For example,
                        // with 7 loaded groups the new one gets 8. A database failure is logged
                        // and returned as a failed Result.
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^PRM(\"TG\",\"" + newTextGroup + "\")=\"" + MumpsHelper.escapeQuotationMarks(dialog) + "\","
                                + "^PRM(\"TG\",\"" + newTextGroup + "\",1)=" + (textGroups.size() + 1));
                    } catch (MumpsExecuteException | RemoteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, "Textgruppe \"" + newTextGroup + "\" konnte nicht angelegt ", ex);
                        return new Result("Aufgrund eines Datenbankfehlers konnte die Textgruppe \"" + newTextGroup + "\" nicht angelegt werden");
                    }
                }
                break;
            }
            // At this point exactly one of the two fields is non-empty, and a new group takes
            // precedence.
            textGroup = !newTextGroup.isEmpty() ? newTextGroup : presentTextGroup;
            // Only the value "1" stores the rule for the encounter type.
            if (generalStorage.equals("1")) { //Einträge dieses Typs sollen immer in dieser Textgruppe gespeichert werden
                mapping.put(textGroup, new String[]{"metadata", "mapping", "Begegnung", "type", encounterType, "text group"});
            }
        } else {
            textGroup = presentTextGroup;
        }
        additionalXML.add(xPathToEncounterType);
        additionalXML.add("status");
        additionalXML.add("class");

        date = valueOf("period/start");

        mapping.put(pnr, new String[]{"Begegnung", id, "PNR"});
        mapping.put(date, new String[]{"Begegnung", id, "date"});
        mapping.put(practitioner, new String[]{"Begegnung", id, "practitioner"});

        // The value is empty unless the Behandelnder for this practitioner was extracted before
        // and stored an abbreviation.
        documentationAbbreviation = mapping.getOrDefault("", new String[]{"Behandelnder", practitioner, "documentation abbreviation"});

        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // Every argument is a field filled by extractXML. The call order is text, pnr, date,
        // documentation abbreviation, text group.
        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D saveBegegnung^AWSSTImport", text, pnr, date, documentationAbbreviation, textGroup));

        return new Result();
    }
}
