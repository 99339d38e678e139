/*
 * Imports one employee by asking the user for a documentation abbreviation, then saves name and
 * abbreviation through a MUMPS routine. The list of known abbreviations is static and shared by
 * all instances. It is loaded from the database on first use and extended with each new
 * abbreviation chosen in this run. A dialog repeats until the input is valid, and cancelling it
 * makes extractXML return null instead of a Result. The chosen abbreviation and name are stored in
 * mapping under this employee's id.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Level;

public class Mitarbeiter extends XMLExtractor {

    /**
     * Shared cache of abbreviations that lives as long as the class, so every later instance sees
     * entries loaded or added earlier.
     */
    private static final LinkedList<String> documentationAbbreviations = new LinkedList<>();

    /**
     * Set by extractXML and sent by saveElement.
     */
    private String documentationAbbreviation;

    @Override
    protected Result extractXML() {
        // If the list cannot be loaded, the error Result is returned before any dialog is shown.
        Result documentationAbbreviationResult = getDocumentationAbbreviations(evaClient);
        if (!documentationAbbreviationResult.isSuccess()) {
            return documentationAbbreviationResult;
        }
        extractName();
        String newDokkue, presentDokkue;
        do {
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import", "Mitarbeiter ergänzen",
                    "Bitte ergänzen Sie folgenden Mitarbeiter:<br><br>" + Misc.generateHTMLTable("Titel", name.getTitle(), "Vorname", name.getFirstName(), "Zusatz", name.getAffix(), "Vorsatz", name.getPrefix(), "Nachname", name.getLastName()),
                    "N='Dokumentationskürzel anlegen',R='(?i)[\\$\\<\\>\\#\\*&\\!\\{\\|\\}~\\[\\]%\\=''`_\\^\\/\\\\\"€µA-ZÄÖÜß0-9]{1,20}',N='Vorhandenes Dok.-Kürzel nutzen',T='CO',V='" + notPresent + (!documentationAbbreviations.isEmpty() ? "\u001f" + MultiInputDialog.escapeValue(String.join("\u001f", documentationAbbreviations)) : "") + "'");
            // An empty answer ends extraction with null rather than a Result, so callers have to
            // check for null.
            if (dialog.isEmpty()) {
                return null;
            }
            String[] splitted = dialog.split("\u001f", -1);
            newDokkue = splitted[0];
            presentDokkue = splitted[1].equals(notPresent) ? "" : splitted[1];
            // Input is valid when exactly one field is filled, or when both hold the same value.
            // For example, "AB" with nothing chosen passes, while "AB" with "CD" chosen shows the
            // error and asks again.
            if (newDokkue.isEmpty() && presentDokkue.isEmpty() || !newDokkue.isEmpty() && !presentDokkue.isEmpty() && !newDokkue.equals(presentDokkue)) {
                EvaOkDialog.getInstance(evaClient).showDialog(importDialog, null, 2, "AWSST-Import", "Ungültige Eingabe", "<html>Geben Sie entweder ein <b>neues</b> oder ein <b>bereits vorhandenes Dokumentationskürzel</b> an.</html>");
            } else {
                break;
            }
        } while (true);
        // A typed abbreviation takes precedence; when both fields are filled they are equal by
        // now.
        documentationAbbreviation = !newDokkue.isEmpty() ? newDokkue : presentDokkue;
        if (documentationAbbreviations.contains(documentationAbbreviation)) {
            askForOverride();
        } else {
            // Adding the new abbreviation here lists it in the dialog for later employees and
            // sends it to askForOverride if it is chosen again.
            documentationAbbreviations.add(documentationAbbreviation);
        }
        // Both entries are keyed by this employee's id, separating abbreviation and name by the
        // last key part.
        mapping.put(documentationAbbreviation, new String[]{"Mitarbeiter", id, "documentation abbreviation"});
        mapping.put(name, new String[]{"Mitarbeiter", id, "name"});
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        evaClient.getEVAConnector().executeCommand(
                evaClient.getUCI(),
                MumpsHelper.buildMumpsCall("D saveMitarbeiter^AWSSTImport",
                        name, documentationAbbreviation));
        return new Result();
    }

    /**
     * Prüft, ob die Liste der Dokumentationskürzel nicht geladen wurde und tut dies gegebenenfalls
     *
     * @param myEVAClient EVA-Client-Instanz
     * @return Result mit den Dokumentationskürzeln oder ein Fehler-Result, wenn sie nicht abgerufen werden konnten
     */
    public static Result getDocumentationAbbreviations(EVAClientInterface myEVAClient) {
        // Once the list holds entries, no database query is made. An empty database answer leaves
        // it empty, so the next call queries again.
        if (!documentationAbbreviations.isEmpty()) {
            return new Result(documentationAbbreviations);
        }
        try {
            String abbreviationsString = myEVAClient.getEVAConnector().executeCommand(myEVAClient.getUCI(),
                    "N it S it=\"\" F  S it=$O(^KZ(\"DIKTAT\",it)) Q:it=\"\"  W it,$C(31)");
            if (!abbreviationsString.isEmpty()) {
                documentationAbbreviations.addAll(Arrays.asList(abbreviationsString.split("\u001f")));
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            // The list is only filled after the call returns, so on failure it stays empty and a
            // later call tries again.
            myEVAClient.getLogger().log(Level.SEVERE, "Dokumentationskürzel konnten nicht abgerufen werden", ex);
            return new Result("Datenbankfehler", "Die Dokumentationskürzel konnten nicht abgerufen werden");
        }
        return new Result(documentationAbbreviations);
    }

}
