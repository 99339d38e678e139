/*
 * Manages "author institutions" for the electronic patient record: each is a practice name stored
 * as a node under the MUMPS global ^PRM("EPA","AuthorInstitution") with its Telematik-ID as the
 * value, and the names are shown in the results list that the superclass provides. The new button
 * either reads the plugged SMC-B cards and the chosen card's certificate, each in a background
 * worker behind a ProgressDialog, or asks for a foreign practice by hand; both paths end in
 * saveInstitution. The delete button refuses while any author in Mapping2's author map still
 * refers to the name, and otherwise deletes the node and removes the name from the local models.
 * Callers must go through getInstance because the constructor is private.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.gui.component.ArgumentList;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.kim.admin.AccountOverviewDialog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Dialog to view and enter arguments.
 *
 */
public class InstitutionArgumentsDialog extends AddArgumentsDialog {

    /**
     * One dialog per ArgumentList, shared statically; the shown code adds entries but never
     * removes them, so a dialog lives as long as the class once it has been opened.
     */
    private static final HashMap<ArgumentList, InstitutionArgumentsDialog> instances = new HashMap<>();

    /**
     * Returns the instance of this dialog for the given argument list
     *
     * @param evaClient
     * @param location location of the dialog
     * @param argumentList
     * @param epaDocumentProperty
     * @return the argument dialog
     */
    public static InstitutionArgumentsDialog getInstance(EVAClientInterface evaClient, Point location, ArgumentList argumentList, Mapping2.EPADocumentProperty epaDocumentProperty) {
        InstitutionArgumentsDialog institutionArgumentsDialog;
        // A cached dialog is reused, but initValues still runs again so it shows the current
        // values of its list instead of those from its last opening.
        if (instances.containsKey(argumentList)) {
            institutionArgumentsDialog = instances.get(argumentList);
            institutionArgumentsDialog.initValues();
            institutionArgumentsDialog.setLocation(location);
        } else {
            institutionArgumentsDialog = new InstitutionArgumentsDialog(evaClient, argumentList, epaDocumentProperty);
            institutionArgumentsDialog.initValues();
            institutionArgumentsDialog.setLocation(location);
            instances.put(argumentList, institutionArgumentsDialog);
        }
        // Keeps the right edge inside the main frame's width, e.g. frame width 1000, dialog width
        // 300, x 800: 1100 > 1000, so x becomes 700 and y stays as it was.
        if (institutionArgumentsDialog.getLocation().x + institutionArgumentsDialog.getWidth() > evaClient.getMainFrame().getWidth()) {
            institutionArgumentsDialog.setLocation(evaClient.getMainFrame().getWidth() - institutionArgumentsDialog.getWidth(), institutionArgumentsDialog.getLocation().y);
        }
        // Same for the bottom edge, with an extra margin of 9 scaled by the font size factor, e.g.
        // factor 1.5 gives (int) 13.5 = 13 pixels.
        if (institutionArgumentsDialog.getLocation().y + institutionArgumentsDialog.getHeight() > evaClient.getMainFrame().getHeight()) {
            institutionArgumentsDialog.setLocation(institutionArgumentsDialog.getLocation().x, evaClient.getMainFrame().getHeight() - institutionArgumentsDialog.getHeight() - (int) (9 * evaClient.getFontSizeFactor()));
        }
        return institutionArgumentsDialog;
    }

    private final EVAClientInterface evaClient;

    /**
     * The panel holding both buttons is placed at the south edge of the results panel by
     * initComponents.
     */
    private JPanel buttonPanel;
    private JButton newInstitutionButton;
    private JButton deleteInstitutionButton;

    private InstitutionArgumentsDialog(EVAClientInterface evaClient, ArgumentList argumentList, Mapping2.EPADocumentProperty epaDocumentProperty) {
        super(evaClient, argumentList, epaDocumentProperty);
        this.evaClient = evaClient;
        initComponents();
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        newInstitutionButton = new JButton(Icons.getSmallImageIcon("actions", "tab-new"));
        deleteInstitutionButton = new JButton(Icons.getSmallImageIcon("actions", "edit-delete"));
        newInstitutionButton.addActionListener((ActionEvent e) -> {
            // Determine author's institution
            final String[] options = {"Eigene Praxis", "Fremdpraxis"};
            // showInputDialog returns null when the user closes the dialog, so neither equals
            // check below matches and nothing happens.
            final Object choice = JOptionPane.showInputDialog(InstitutionArgumentsDialog.this,
                    "<html>M\u00f6chten Sie Ihre eigene Praxis als Institution anlegen<br>(greift auf Ihre SMC-B zu) oder m\u00f6chten Sie eine<br>fremde Praxis anlegen?<br>&nbsp;</html>", "Institution anlegen",
                    JOptionPane.QUESTION_MESSAGE, Icons.getLargeImageIcon("medical", "Hospital"), options, 0);
            if (options[0].equals(choice)) {
                determineInstitution();
            } else if (options[1].equals(choice)) {
                String name = "";
                String telematikID = "";
                // Asks again until the name is not already in the results list; on a retry the
                // previously typed name is filled in through the V value so the user only has to
                // change it.
                while (true) {
                    final String dialog = MultiInputDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, "Elektronische Patientenakte",
                            "Institution anlegen", "Bitte geben Sie den Namen der fremden Praxis und, falls bekannt,<br>deren Telematik-ID an",
                            "M='Praxisname',V='"
                            + MultiInputDialog.escapeValue(name)
                            + "',F,N='Telematik-ID'");
                    // An empty reply from the MultiInputDialog means the user canceled, so nothing
                    // is saved.
                    if (dialog.isEmpty()) {
                        // Canceled.
                        return;
                    } else {
                        // The two fields come back joined by the unit separator character; with
                        // limit 2 anything after the first separator stays in the Telematik-ID
                        // part.
                        final String[] splitted = dialog.split("\u001f", 2);
                        name = splitted[0];
                        telematikID = splitted[1];
                        // Uniqueness is an exact, case-sensitive match against the names currently
                        // in the list model.
                        if (getLmResults().contains(name)) {
                            EvaOkDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, 1, "Elektronische Patientenakte", "Praxis bereits vorhanden",
                                    "Bitte geben Sie einen einzigartigen Praxisnamen an.");
                        } else {
                            break;
                        }
                    }
                }
                // The Telematik-ID is stored exactly as typed, which may be empty.
                saveInstitution(name, telematikID);
            }
        });
        deleteInstitutionButton.addActionListener((ActionEvent e) -> {
            // The button is only enabled while exactly one entry is selected, so this is the one
            // selected name.
            final String institutionName = getJlResults().getSelectedValue();
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, "EPA",
                    "Institutionen Verwaltung", "M\u00f6chten Sie die Institution \"" + institutionName + "\" wirklich entfernen?",
                    "1", false, "");
            // Only the answer "2" leads to deletion; the default offered is "1", and any other
            // answer leaves the institution in place.
            if (choice.equals("2")) {
                deleteInstitution(institutionName);
            }
        });
        // Stays disabled until the selection listener below sees exactly one selected entry.
        deleteInstitutionButton.setEnabled(false);
        getJlResults().addListSelectionListener((ListSelectionEvent e) -> {
            deleteInstitutionButton.setEnabled(getJlResults().getSelectedValuesList().size() == 1);
        });
        buttonPanel.add(newInstitutionButton);
        buttonPanel.add(deleteInstitutionButton);
        buttonPanel.setBackground(Color.WHITE);
        getPlResults().add(buttonPanel, BorderLayout.SOUTH);
    }

    private void deleteInstitution(String institutionName) {
        // The inverted map turns each author back into its key, so the message can show "key: full
        // name"; an author with no key there is labelled "?".
        final Map<Author, String> invertedAuthorsMap = MapUtils.invertMap(Mapping2.getAuthorMap());
        // Collects every author having at least one institution whose name equals the one to be
        // deleted.
        final ArrayList<String> authorsWithInstitution = Mapping2.getAuthorMap().values().stream().filter(author -> {
            return author.getAuthorInstitutions().values().stream().anyMatch((institution) -> {
                return institutionName.equals(institution.getName());
            });
        }).map(author -> {
            return invertedAuthorsMap.getOrDefault(author, "?") + ": " + author.getAuthorPerson().getFullName();
        }).collect(Collectors.toCollection(ArrayList::new));
        // Deletion is blocked while any author still uses the institution; one message names the
        // single author, the other lists them all.
        if (!authorsWithInstitution.isEmpty()) {
            if (authorsWithInstitution.size() == 1) {
                EvaOkDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, 1, "Elektronische Patientenakte", "Autor mit dieser Institution vorhanden",
                        "<html>Der Autor <b>" + StringEscapeUtils.escapeHtml4(authorsWithInstitution.get(0)) + "</b> ist der Institution <b>" + StringEscapeUtils.escapeHtml4(institutionName) + "</b> zugerodnet.<br>"
                        + "Bitte löschen Sie zunächst die Autorenzuordnung, bevor Sie die Institution löschen.</html>");
            } else {
                EvaOkDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, 1, "Elektronische Patientenakte", "Mehrere Autoren mit dieser Institution vorhanden",
                        "<html>Folgende Autoren sind der Institution <b>" + StringEscapeUtils.escapeHtml4(institutionName) + "</b> zugeordnet:"
                        + "<br><ul>" + authorsWithInstitution.stream().map(StringEscapeUtils::escapeHtml4).collect(Collectors.joining("</li><li>", "<li>", "</li>")) + "</ul><br>"
                        + "Bitte löschen Sie zunächst die Autorenzuordnungen, bevor Sie die Institution löschen.</html>");
            }
            return;
        }
        try {
            // Quotation marks in the name are escaped because it is embedded in a MUMPS string
            // literal; the local models are only changed after this command succeeds, so a failure
            // leaves the list untouched.
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "K ^PRM(\"EPA\",\"AuthorInstitution\",\"" + MumpsHelper.escapeQuotationMarks(institutionName) + "\")");
            getLmResults().removeElement(institutionName);
            getArgumentList().removeItems(institutionName);
            getValues().remove(institutionName);
            // The deleted name may have been among the selected values, so the selection is
            // cleared as a whole.
            getSelectedValues().clear();
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Institution konnte nicht gelöscht werden: " + institutionName, ex);
            EvaOkDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, 2, "Elektronische Patientenakte", "Datenkbankfehler",
                    "<html>Aufgrund eines Datenbankfehlers konnte die Institution <b>" + StringEscapeUtils.escapeHtml4(institutionName) + "</b> nicht gelöscht werden.<br>"
                    + "Bitte versuchen Sie es später erneut.</html>");
        }
    }

    /**
     * Two steps, each behind its own progress dialog: first the SMC-B card handles, then the
     * Telematik-ID from the chosen card's certificate; any cancel or failure stops before anything
     * is saved.
     */
    private void determineInstitution() {
        ProgressDialog dialog = new ProgressDialog(evaClient, new GetSMCBWorker(), InstitutionArgumentsDialog.this, null, false, null, true,
                "Elektronische Patientenakte", "Ermittle SMC-Bs", "Bitte warten Sie einen Moment ...");
        // A null result means the progress dialog was canceled; otherwise it is the Result the
        // worker sent.
        Result result = (Result) dialog.showDialog();
        if (result == null) {
            // Canceled
            return;
        }
        if (!result.isSuccess()) {
            result.showErrorMessage(evaClient, InstitutionArgumentsDialog.this);
            return;
        }
        // Keys serve as institution names and values as card handles, as used below.
        final HashMap<String, String> cardHandles = (HashMap) result.getResult();
        if (cardHandles.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, 1, "Elektronische Patientenakte",
                    "Keine SMC-B gesteckt",
                    "<html>Um Ihre Praxis als \"Institution\" in der ePA anlegen zu können,<br>"
                    + "muss Ihre SMC-B (Praxisausweis) gesteckt sein.<br><br>"
                    + "Bitte stecken Sie Ihre SMC-B und versuchen es erneut.</html>");
            return;
        }
        final String institutionName;
        // With one card there is nothing to choose, so its name is used directly.
        if (cardHandles.size() == 1) {
            institutionName = cardHandles.keySet().iterator().next();
        } else {
            final ArrayList<String> institutionNames = new ArrayList<>(cardHandles.keySet());
            // Sorting fixes the order shown in the list dialog, and the returned index refers to
            // this sorted list; a negative index means cancel.
            Collections.sort(institutionNames);
            final int choice = EvaListDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null,
                    "SMC-B auswählen", "Bitte wählen Sie Ihre SMC-B aus:",
                    false, false, "Ok", institutionNames.size(), 0, institutionNames);
            if (choice < 0) {
                // Canceled
                return;
            }
            institutionName = institutionNames.get(choice);
        }
        // The existing-name check uses Mapping2's institution names, not the list model;
        // continuing overwrites the stored Telematik-ID, and only answer "2" continues.
        if (Mapping2.getAuthorInstitutionNames().contains(institutionName)) {
            final String choice = EvaJnaDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null,
                    "Elektronische Patientenakte", "Institution bereits vorhanden",
                    "<html>Die Institution <b>" + StringEscapeUtils.escapeHtml4(institutionName) + "</b> wurde bereits angelegt.<br>Möchten Sie sie überschreiben?</html>",
                    "1", true, "");
            if (!choice.equals("2")) {
                // Canceled
                return;
            }
        }
        // Looks up the handle of the card whose name was picked, so the certificate is read from
        // that card.
        final String cardHandle = cardHandles.get(institutionName);
        dialog = new ProgressDialog(evaClient, new GetTelematikIDWorker(cardHandle), InstitutionArgumentsDialog.this, null, false, null, true,
                "Elektronische Patientenakte", "Ermittle Telematik-ID", "Bitte warten Sie einen Moment ...");
        result = (Result) dialog.showDialog();
        if (result == null) {
            // Canceled
            return;
        }
        if (!result.isSuccess()) {
            result.showErrorMessage(evaClient, InstitutionArgumentsDialog.this);
            return;
        }
        // On success the worker's result is the bare Telematik-ID with its prefix already removed.
        final String telematikID = (String) result.getResult();
        saveInstitution(institutionName, telematikID);
    }

    /**
     * Writes or overwrites the node, with the Telematik-ID as its value; the name is added to the
     * list model only if absent, so an overwrite adds no duplicate entry, and on a database error
     * the list stays as it was.
     */
    private void saveInstitution(String name, String telematikID) {
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "S ^PRM(\"EPA\",\"AuthorInstitution\",\"" + MumpsHelper.escapeQuotationMarks(name) + "\")=\"" + MumpsHelper.escapeQuotationMarks(telematikID) + "\"");
            if (!getLmResults().contains(name)) {
                getLmResults().addElement(name);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Institution konnte nicht angelegt werden: " + name + " (Telematik-ID: " + telematikID + ")", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(InstitutionArgumentsDialog.this, null, 2, "Elektronische Patientenakte", "Datenbankfehler",
                    "<html>Aufgrund eines Datenbankfehlers konnte die Institution nicht angelegt werden.<br>"
                    + "Bitte versuchen Sie es später erneut.</html>");
        }
    }

    /**
     * Hands its outcome over through a "RESULT" property change rather than through its return
     * value, which is always null.
     */
    private class GetSMCBWorker extends SwingWorker {

        @Override
        protected Void doInBackground() throws Exception {
            firePropertyChange("PROGRESS", null, 1);
            // Sends whatever getCardHandles returns; determineInstitution treats it as a Result
            // holding a map from name to card handle.
            firePropertyChange("RESULT", null, TIUtils.getCardHandles(Constants.CardType.SMCB));
            return null;
        }
    }

    private class GetTelematikIDWorker extends SwingWorker {

        /**
         * Handle of the card chosen in determineInstitution; its certificate is read in the
         * background.
         */
        private final String cardHandle;

        public GetTelematikIDWorker(String cardHandle) {
            this.cardHandle = cardHandle;
        }

        @Override
        protected Void doInBackground() throws Exception {
            firePropertyChange("PROGRESS", null, 1);

            // Get Telematik-ID from SMC-B certificate
            final Result result = TIUtils.readCardCertificate(cardHandle);
            // A failed certificate read is passed on unchanged so its own error message is shown.
            if (!result.isSuccess()) {
                firePropertyChange("RESULT", null, result);
                return null;
            }
            // The returned string carries a prefix: "ID&&" is followed by the ID, so substring(4)
            // turns "ID&&abc" into "abc"; "ERROR&&" is seven characters and is followed by the
            // error text.
            final String certificateString = AccountOverviewDialog.getTelematikId((String) result.getResult(), true, evaClient.getLogger());
            if (certificateString.startsWith("ID&&")) {
                firePropertyChange("RESULT", null, new Result(certificateString.substring(4)));
            } else if (certificateString.startsWith("ERROR&&")) {
                firePropertyChange("RESULT", null, new Result("Telematik-ID konnte nicht ermittelt werden", certificateString.substring(7)));
            } else {
                evaClient.getLogger().severe("Telematik-ID konnte nicht ermittelt werden: " + certificateString);
                firePropertyChange("RESULT", null, new Result("Telematik-ID konnte nicht ermittelt werden", "Die Telematik-ID konnte nicht aus dem SMC-B-Kartenzertifikat extrahiert werden:<br><br>"
                        + "<tt>" + StringEscapeUtils.escapeHtml4(certificateString.length() <= 100 ? certificateString : certificateString.substring(0, 100)) + "</tt>"));
            }
            return null;
        }
    }
}
