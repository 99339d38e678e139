/*
 * Imports a practitioner and lets the user choose the practice site (BSNR), AKZ and documentation
 * abbreviation, each either existing or newly entered. extractXML gathers the name, LANR, address
 * and specialty codes, then loads the known abbreviations, BSNRs and AKZs to fill the dialog's
 * combo boxes. A new BSNR triggers a second dialog for the site details, and a new abbreviation
 * creates a staff entry. Both commands are only built here and are run in saveElement before
 * saveBehandelnder. The AKZ and abbreviation are stored in the mapping under this id, where
 * Begegnung reads the abbreviation.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Node;

public class Behandelnder extends XMLExtractor {
    private String lanr;
    private String street;
    private String postalCode;
    private String city;
    private ArrayList<String> fachgruppenCodesAWSST;
    private String bsnr;
    private String akz;
    private String documentationAbbreviation;
    private String setupBSNRCommand;
    private String setupDocumentationAbbreviationCommand;

    @Override
    protected Result extractXML() {
        extractName();

        // The cast relies on this Result carrying a LinkedList of abbreviations.
        Result mitarbeiterResult = Mitarbeiter.getDocumentationAbbreviations(evaClient);
        if (!mitarbeiterResult.isSuccess()) {
            return mitarbeiterResult;
        }
        LinkedList<String> documentationAbbreviations = (LinkedList<String>) mitarbeiterResult.getResult();

        // loadBSNRs fills bsnrs, which is used for the combo box and for deciding whether a new
        // BSNR needs creating.
        Result bsnrResult = loadBSNRs();
        if (!bsnrResult.isSuccess()) {
            return bsnrResult;
        }

        // The LANR identifier must have type code LANR and a system ending in KBV_NS_Base_ANR.
        lanr = valueOf(node.selectSingleNode("./identifier[./type/coding/code[@value='LANR'] and ./system[ends-with(@value, 'KBV_NS_Base_ANR')]]/value"));

        street = valueOf(node.selectSingleNode("./address/line"));
        city = valueOf(node.selectSingleNode("./address/city"));
        postalCode = valueOf(node.selectSingleNode("./address/postalCode"));

        // This selects each code element that sits beside a system ending in the specialty-group
        // code system. Sorting gives a stable order: codes "03" and "01" appear as "01, 03" in the
        // dialog and in the saved string.
        List<Node> fachgruppenCodeNodes = node.selectNodes("./qualification//system[ends-with(@value, 'KBV_CS_SFHIR_BAR2_ARZTNRFACHGRUPPE')]/../code[@value]");
        fachgruppenCodesAWSST = fachgruppenCodeNodes.stream()
                .map(n -> n.valueOf("@value"))
                .sorted()
                .collect(Collectors.toCollection(ArrayList<String>::new));

        bsnr = "";
        akz = notPresent;
        documentationAbbreviation = "";
        // loadAKZs fills akzs. It reuses the mitarbeiterResult variable for its status.
        mitarbeiterResult = loadAKZs();
        if (!mitarbeiterResult.isSuccess()) {
            return mitarbeiterResult;
        }
        // These values are passed back as the V defaults, so a repeated dialog keeps the user's
        // last input. The "present" fields start as notPresent.
        String presentBSNR = notPresent;
        String newBSNR = "";
        String presentAKZ = notPresent;
        String newAKZ = "";
        String presentDocumentationAbbreviation = notPresent;
        String newDocumentationAbbreviation = "";

        while (true) {
            // Each existing-value combo lists the current choice first, then the known values. A
            // new BSNR must have nine digits, a new AKZ one or two special characters, and a new
            // abbreviation up to 20 letters, digits or special characters, ignoring case.
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import", "AKZ festlegen",
                    "Bitte legen Sie die Betriebsstätte, das AKZ und das Dokumentationskürzel<br>für folgenden Behandler fest:<br><br>"
                    + Misc.generateHTMLTable("Titel", name.getTitle(), "Vorname", name.getFirstName(), "Zusatz", name.getAffix(),
                            "Vorsatz", name.getPrefix(), "Nachname", name.getLastName(), "Adresse", street + ", " + postalCode + " " + city, "LANR", lanr,
                            "FA/SP-Codes", String.join(", ", fachgruppenCodesAWSST)),
                    "N='Vorhandene BS angeben',T='CO',V='" + presentBSNR + (!bsnrs.isEmpty() ? "\u001f" + String.join("\u001f", bsnrs) : "")
                    + "',N='Neue BS anlegen',R='\\d{9}',V='" + newBSNR
                    + "',N='Vorhandenes AKZ nutzen',T='CO',V='" + MultiInputDialog.escapeValue(presentAKZ) + (!akzs.isEmpty() ? "\u001f" + MultiInputDialog.escapeValue(String.join("\u001f", akzs)) : "")
                    + "',N='Neues AKZ anlegen',R='[\\$\\<\\>\\#\\*&\\!\\{\\|\\}~\\[\\]%\\=''`_\\^\\/\\\\\"€µ]{1,2}',V='"
                    + MultiInputDialog.escapeValue(newAKZ)
                    + "',N='Vorhandenes Dok.-Kürzel nutzen',T='CO',V='" + MultiInputDialog.escapeValue(presentDocumentationAbbreviation)
                    + (!documentationAbbreviations.isEmpty() ? "\u001f" + MultiInputDialog.escapeValue(String.join("\u001f", documentationAbbreviations)) : "")
                    + "',N='Dokumentationskürzel anlegen',R='(?i)[\\$\\<\\>\\#\\*&\\!\\{\\|\\}~\\[\\]%\\=''`_\\^\\/\\\\\"€µA-ZÄÖÜß0-9]{1,20}',V='" + MultiInputDialog.escapeValue(newDocumentationAbbreviation) + "'"
            );
            if (dialog.isEmpty()) {
                return CANCELLED;
            }
            // A limit of -1 keeps trailing empty fields, so all six answers are present even when
            // the last fields are blank.
            String[] splitted = dialog.split("\u001f", -1);
            presentBSNR = splitted[0];
            newBSNR = splitted[1];
            presentAKZ = splitted[2];
            newAKZ = splitted[3];
            presentDocumentationAbbreviation = splitted[4];
            newDocumentationAbbreviation = splitted[5];
            // The same rule applies to BSNR, AKZ and abbreviation. Input is invalid if neither
            // value is given, or if both are given and differ. Entering 123456789 in both BSNR
            // fields is accepted.
            if ((presentBSNR.equals(notPresent) && newBSNR.isEmpty())
                    || (!presentBSNR.equals(notPresent) && !newBSNR.isEmpty() && !newBSNR.equals(presentBSNR))) {
                EvaOkDialog.getInstance(evaClient).showDialog(importDialog, null, 1, "AWSST-Import",
                        "Ungültige Eingabe", "<html>Geben Sie entweder eine <b>neue</b> oder eine <b>bereits vorhandene Betriebsstätte</b> an.</html>");
            } else if ((presentAKZ.equals(notPresent) && newAKZ.isEmpty())
                    || (!presentAKZ.equals(notPresent) && !newAKZ.isEmpty() && !newAKZ.equals(presentAKZ))) {
                EvaOkDialog.getInstance(evaClient).showDialog(importDialog, null, 1, "AWSST-Import",
                        "Ungültige Eingabe", "<html>Geben Sie entweder ein <b>neues</b> oder ein <b>bereits vorhandenes AKZ</b> an.</html>");
            } else {
                // akz is set before the abbreviation check. If that check fails, the loop repeats
                // and akz is assigned again.
                akz = !newAKZ.isEmpty() ? newAKZ : presentAKZ;
                if ((presentDocumentationAbbreviation.equals(notPresent) && newDocumentationAbbreviation.isEmpty())
                        || (!presentDocumentationAbbreviation.equals(notPresent) && !newDocumentationAbbreviation.isEmpty() && !newDocumentationAbbreviation.equals(presentDocumentationAbbreviation))) {
                    EvaOkDialog.getInstance(evaClient).showDialog(importDialog, null, 1, "AWSST-Import",
                            "Ungültige Eingabe", "<html>Geben Sie entweder ein <b>neues</b> oder ein <b>bereits vorhandenes Dokumentationskürzel</b> an.</html>");
                } else {
                    break;
                }
            }
        }
        documentationAbbreviation = !newDocumentationAbbreviation.isEmpty() ? newDocumentationAbbreviation : presentDocumentationAbbreviation;

        // Only a new BSNR that is not among bsnrs asks for site details, with the BSNR field
        // prefilled from the first dialog.
        if (!newBSNR.isEmpty() && !bsnrs.contains(newBSNR)) {
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(importDialog, null, "AWSST-Import",
                    "Betriebsstätte anlegen",
                    "Bitte legen Sie die Betriebsstätte für folgenden Behandler an:<br><br>"
                    + Misc.generateHTMLTable("Titel", name.getTitle(), "Vorname", name.getFirstName(), "Zusatz", name.getAffix(), "Vorsatz", name.getPrefix(),
                            "Nachname", name.getLastName(), "Adresse", street + ", " + postalCode + " " + city, "LANR", lanr, "FA/SP-Codes", String.join(", ", fachgruppenCodesAWSST)),
                    "M='BSNR',R='\\d{9}',V='" + newBSNR
                    + "',M='Praxisname',M='Straße + Hausnr.',M='PLZ',R='\\d{4,5}',M='Ort',N='Telefonnummer',N='Faxnummer',N='E-Mail-Adresse'"
            );
            if (dialog.isEmpty()) {
                return CANCELLED;
            }
            // The fields come in dialog order: BSNR, practice name, street, postal code, city,
            // phone, fax, email. This matches the argument order Betriebsstaette uses for
            // saveBetriebsstaette.
            String[] splitted = dialog.split("\u001f", -1);
            // The command is only prepared here, so nothing is written if the import stops before
            // saveElement.
            setupBSNRCommand = MumpsHelper.buildMumpsCall("D saveBetriebsstaette^AWSSTImport", (Object[]) splitted);
        }
        bsnr = !newBSNR.isEmpty() ? newBSNR : presentBSNR;

        // A staff entry is prepared only for an abbreviation that is not in the loaded list.
        if (!newDocumentationAbbreviation.isEmpty() && !documentationAbbreviations.contains(newDocumentationAbbreviation)) {
            setupDocumentationAbbreviationCommand = MumpsHelper.buildMumpsCall("D saveMitarbeiter^AWSSTImport", name, newDocumentationAbbreviation);
        }

        mapping.put(akz, new String[]{"Behandelnder", id, "AKZ"});
        mapping.put(akz, new String[]{"Behandelnder AKZ", id, "AKZ"});
        // Begegnung reads this entry to find the abbreviation for its practitioner.
        mapping.put(documentationAbbreviation, new String[]{"Behandelnder", id, "documentation abbreviation"});

        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // The commands are null unless a new site or abbreviation was entered. They run before
        // saveBehandelnder, which receives that BSNR and abbreviation.
        if (setupBSNRCommand != null) {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), setupBSNRCommand);
        }
        if (setupDocumentationAbbreviationCommand != null) {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), setupDocumentationAbbreviationCommand);
        }
        // The specialty codes are joined with the same separator character the dialogs use.
        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D saveBehandelnder^AWSSTImport", name, String.join("\u001f", fachgruppenCodesAWSST), akz, documentationAbbreviation, bsnr, lanr));

        return new Result();
    }
}
