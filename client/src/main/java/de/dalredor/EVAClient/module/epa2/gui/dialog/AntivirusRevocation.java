/*
 * Records that an earlier workstation protection confirmation for the given EIO is revoked,
 * following the same steps as the confirmation dialog but without a window of its own. A name is
 * taken from the dictation entry for the client's documentation abbreviation when it has two words
 * and the user accepts it. Otherwise the user is prompted until a two-word name is entered. The
 * entry is appended with type "revocation" to the same ^PRM list that confirmations use, and
 * cancelling any prompt returns without writing anything.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class AntivirusRevocation {

    /**
     * eio is inserted unquoted as a subscript, just as the dialog inserts getEIO(). Database
     * failures are reported to the user and are not thrown to the caller.
     */
    public static void revokeAntivirusConfirmation(EVAClient evaClient, String eio) {
        String name = "";
        String documentationAbbreviation = "";
        // Name herausfinden und vom Benutzer bestätigen lassen
        if (evaClient.getDokumentationsKuerzel() != null && !evaClient.getDokumentationsKuerzel().trim().isEmpty()) {
            documentationAbbreviation = evaClient.getDokumentationsKuerzel().trim();
            try {
                // A failed lookup is only logged, so name stays empty and the manual prompt below
                // takes over.
                name = evaClient.getEVAConnector()
                        .executeCommand(evaClient.getUCI(),
                                "W $G(^KZ(\"DIKTAT\",\"" + MumpsHelper.escapeQuotationMarks(documentationAbbreviation) + "\"))")
                        .trim();
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING,
                        "Name vom Dokumentationskürzel " + evaClient.getDokumentationsKuerzel() + " konnte nicht ermittelt werden", ex);
            }
        }
        // "Anna Muster" leads to the yes/no question, while a single word such as "Anna" goes
        // straight to the prompt.
        if (name.matches("((\\p{L})|([\\.,-]))+ ((\\p{L})|([\\.,-]))+.*")) {
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Wer revidiert den ausreichenden Schutz?", "Name von Dokumentationskürzel", "Sind Sie " + name + "?", "2", true, "");
            // Answer "1" discards the looked-up name, "0" returns with nothing stored, and any
            // other answer keeps the name.
            if (choice.equals("1")) {
                name = "";
            } else if (choice.equals("0")) {
                return;
            }
        } else {
            name = "";
        }
        // Name vom Benutzer besorgen, falls keine Vorgaben oder Korrektur nötig
        while (name.isEmpty()) {
            // Cancel (null) or a blank entry ends the method. A one-word name shows an error and
            // clears name so the loop asks again.
            name = JOptionPane.showInputDialog(null, "Bitte eigenen Namen angeben (Vor- und Nachname):",
                    "Wer revidiert den ausreichenden Schutz?", JOptionPane.INFORMATION_MESSAGE);
            if (name != null) {
                if (!(name = name.trim()).isEmpty()) {
                    if (!name.matches("((\\p{L})|([\\.,-]))+ ((\\p{L})|([\\.,-]))+.*")) {
                        EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                                1, "Falsche Eingabe",
                                "Vor- und Nachnamen angeben",
                                "<html>Bitte geben Sie <b>Ihren Vor- und Nachnamen</b> an.</html>");
                        name = "";
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        try {
            // The next index is the highest existing subscript under eio plus one. A revocation is
            // therefore added after earlier confirmations instead of replacing them, and the first
            // entry for an EIO gets 1.
            String index = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $O(^PRM(\"EPA\",\"antivirus confirmation\"," + eio + ",\"\"),-1)+1");
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "S ^PRM(\"EPA\",\"antivirus confirmation\"," + eio + "," + index + ",\"date\")=$$H^DATJUTIL()," +
                            "^PRM(\"EPA\",\"antivirus confirmation\"," + eio + "," + index + ",\"name\")=\"" + MumpsHelper.escapeQuotationMarks(name) +
                            "\",^PRM(\"EPA\",\"antivirus confirmation\"," + eio + "," + index + ",\"type\")=\"revocation\"");
            // The abbreviation field is only written when an abbreviation was configured.
            if (!documentationAbbreviation.isEmpty()) {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        "S ^PRM(\"EPA\",\"antivirus confirmation\"," + eio + "," + index + ",\"documentation abbreviation\")=\"" + MumpsHelper.escapeQuotationMarks(documentationAbbreviation) + "\"");
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            // Unlike the dialog, a save failure is logged as SEVERE and the user is asked to
            // restart and try again.
            evaClient.getLogger().log(Level.SEVERE, "Die Bestätigung des ausreichenden Arbeitzplatzschutzes konnte nicht revidiert werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2,
                    "Datenbankfehler", "Arbeitsplatzschutzbestätigung konnte nicht revidiert werden",
                    "<html>Aufgrund eines Datenbankfehlers konnte die Arbeitsplatzschutzbestätigung nicht revidiert werden.<br>" +
                            "Bitte starten Sie EVA neu und versuchen es erneut.</html>");
        }
    }
}
