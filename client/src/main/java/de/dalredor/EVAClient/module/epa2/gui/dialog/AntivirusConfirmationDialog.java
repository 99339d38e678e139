/*
 * Shows a modal dialog in which the user confirms that the workstation is adequately protected
 * against malware, and records that confirmation. The constructor builds the components and then
 * shows the dialog, which blocks until it is disposed, so callers read isAgreed afterwards. The
 * Continue button stays disabled until the agreement checkbox is ticked. Pressing it resolves a
 * first and last name, taken from the dictation entry for the client's documentation abbreviation
 * or else from a prompt, and then appends a dated record under the client's EIO in the ^PRM
 * global. Cancel closes the dialog with the flag unset, and backing out of a name prompt leaves
 * the dialog open.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AntivirusConfirmationDialog extends JDialog {

    private final EVAClientInterface evaClient;
    private final JLabel lbText = new JLabel();
    private final JCheckBox chkAgreement = new JCheckBox();
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Fortfahren", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    /**
     * Set to true once a valid name has been obtained, just before the record is written, and
     * never reset. It stays false if the user cancels.
     */
    private boolean agreed;

    public AntivirusConfirmationDialog(EVAClientInterface evaClient) {
        super(evaClient.getMainFrame(), "Ausreichenden Arbeitsplatzschutz bestätigen", true);
        this.evaClient = evaClient;

        // Konfiguration der Komponenten und Layout
        initComponents();

        setIconImage(Icons.getSmallImageIcon("status", "security-medium").getImage());
        setLocationRelativeTo(evaClient.getMainFrame());
        setResizable(false);

        // The dialog is modal, so this call blocks until dispose() runs and the constructor
        // returns only after the user has answered.
        setVisible(true);
    }

    private void initComponents() {

        // Konfiguration der Textlabels und des CheckBox-Textes
        lbText.setText(
                "<html>" + "<font color='red'><b>Schadsoftware</b></font> wie Viren und Würmer kann eine"
                        + " <font color='red'><b>Praxis im Handumdrehen lahmlegen</b></font> sowie<br>"
                        + "<b>kritische Patientendaten abgreifen</b>. Infizierte Geräte können diese Schadsoftware oft unbe-<br>"
                        + "merkt an andere Geräte weitergeben, sodass sie <b>selbst Benutzer ohne böse Absicht verbreiten</b><br>"
                        + "können. Aus diesem Grund empfehlen wir die <b>Nutzung der ePA nur dann</b>, wenn der Arbeitsplatz<br>"
                        + "durch ein <font color='green'><b>geeignetes Virenschutzprogramm</b></font> geschützt wird.<br><br>"
                        + "Bitte beachten Sie, dass <font color='red'><b>Beispielsoft keine Verantwortung</b></font> für heruntergeladene Schadsoftware aus<br>"
                        + "der ePA übernimmt.</html>");
        chkAgreement.setText("<html><u>D</u>ieser Arbeitsplatz ist <b>ausreichend geschützt</b>.</html>");

        // Kofiguration des Button-Paniels
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int largeGap = (int) (22 * evaClient.getFontSizeFactor());

        plButtons.setLayout(new GridBagLayout());
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, -1));
        plButtons.add(btOk, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btCancel, Misc.createGBC(2, 0, 1));

        // Anordnen der Komponenten auf dem Dialog
        setLayout(new GridBagLayout());

        add(lbText, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap + smallGap, mediumGap)));
        add(chkAgreement, Misc.createGBC(0, 1, 1, new Insets(0, mediumGap, largeGap, mediumGap)));
        add(plButtons, Misc.createGBC(0, 2, -1, new Insets(0, mediumGap, mediumGap,
                mediumGap)));

        pack();

        // Anpassung an neue Komponenten
        util.Misc.unifyComponentSize(new JComponent[]{btOk, btCancel});
        JComponent[] components = new JComponent[]{chkAgreement, btOk, btCancel};

        // Event- bzw. Input- und ActionMap
        util.Misc.addArrowKeyListener(components);
        util.Misc.setMoveDefaultButton(this, btOk, components);
        util.Misc.addEscapeKeyListener(this, false);

        // Mnemonic
        chkAgreement.setMnemonic('d');
        btOk.setMnemonic('o');
        btCancel.setMnemonic('c');

        // Eventhandler
        chkAgreement.addItemListener(e -> {
            // Continue is usable only while the box is ticked, and unticking the box disables it
            // again.
            btOk.setEnabled(chkAgreement.isSelected());
            // ENTER triggert nur wenn Checkbox ausgewählt
            rootPane.setDefaultButton(chkAgreement.isSelected() ? btOk : btCancel);
        });

        btOk.addActionListener(e -> {
            try {
                // Both stay empty unless an abbreviation is configured. An empty name forces the
                // manual prompt below, and an empty abbreviation suppresses the extra field in the
                // stored record.
                String name = "";
                String documentationAbbreviation = "";
                // Name herausfinden und vom Benutzer bestätigen lassen
                if (evaClient.getDokumentationsKuerzel() != null && !evaClient.getDokumentationsKuerzel().trim()
                        .isEmpty()) {
                    documentationAbbreviation = evaClient.getDokumentationsKuerzel().trim();
                    try {
                        // $G yields the stored name, or an empty string when the abbreviation has
                        // no entry, and the quotes are escaped so the abbreviation cannot end the
                        // string literal. A failed lookup is only logged and leaves name empty,
                        // which falls through to the manual prompt.
                        name = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                                "W $G(^KZ(\"DIKTAT\",\""
                                        + MumpsHelper.escapeQuotationMarks(documentationAbbreviation)
                                        + "\"))").trim();
                    } catch (MumpsExecuteException | RemoteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Name des Dokumentationskürzels \""
                                + evaClient.getDokumentationsKuerzel() + "\" konnte nicht ermittelt werden", ex);
                    }
                }
                // The pattern needs two runs of letters, dots, commas or hyphens separated by one
                // space, and allows anything after them. "Anna Muster" and "Dr. Anna Muster" pass,
                // "Anna" does not. A looked-up name that does not match leads to the manual prompt.
                if (name.matches("((\\p{L})|([\\.,-]))+ ((\\p{L})|([\\.,-]))+.*")) {
                    // The user confirms the looked-up name. Answer "1" clears it so the manual
                    // prompt runs, "0" aborts and leaves the dialog open, and any other answer
                    // keeps the name.
                    String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
                            "Wer bestätigt den ausrechenden Schutz?", "Name von Dokumentationskürzel", "Sind Sie "
                                    + name + "?", "2", true, "");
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
                    name = JOptionPane.showInputDialog(evaClient.getMainFrame(),
                            "Bitte eigenen Namen angeben (Vor- und Nachname):",
                            "Wer bestätigt den ausreichenden Schutz?", JOptionPane.INFORMATION_MESSAGE);
                    if (name != null) {
                        if (!(name = name.trim()).isEmpty()) {
                            if (!name.matches("((\\p{L})|([\\.,-]))+ ((\\p{L})|([\\.,-]))+.*")) {
                                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                                        "Falsche Eingabe", "Vor- und Nachnamen angeben",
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
                // The flag is set before the save, so it stays true even when storing the record
                // fails below. The error text then tells the user they will be asked again at the
                // next start.
                agreed = true;
                // Speichern der Bestätigung in der MDB (incl. Zeit und Namen)
                String index = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                        "W $O(^PRM(\"EPA\",\"antivirus confirmation\"," + evaClient.getEIO() + ",\"\"),-1)+1");
                // index is one more than the highest existing subscript under this EIO, found by
                // $O in direction -1. The first entry gets 1, and after entries 1 to 3 the next
                // one is 4, so earlier records are kept. Date, name and type "confirmation" are
                // set in a single SET command.
                evaClient.getEVAConnector().executeCommand(
                        evaClient.getUCI(),
                        "S ^PRM(\"EPA\",\"antivirus confirmation\"," + evaClient.getEIO() + "," + index
                                + ",\"date\")=$$H^DATJUTIL(),"
                                + "^PRM(\"EPA\",\"antivirus confirmation\"," + evaClient.getEIO() + "," + index
                                + ",\"name\")=\"" + MumpsHelper.escapeQuotationMarks(name)
                                + "\",^PRM(\"EPA\",\"antivirus confirmation\"," + evaClient.getEIO() + "," + index
                                + ",\"type\")=\"confirmation\"");
                // The abbreviation is written by a separate command only when one was configured,
                // so a failure here occurs after the main record already exists.
                if (!documentationAbbreviation.isEmpty()) {
                    evaClient.getEVAConnector().executeCommand(
                            evaClient.getUCI(),
                            "S ^PRM(\"EPA\",\"antivirus confirmation\"," + evaClient.getEIO() + "," + index
                                    + ",\"documentation abbreviation\")=\""
                                    + MumpsHelper.escapeQuotationMarks(documentationAbbreviation) + "\"");
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING,
                        "Vorliegen eines Virenschutzprogramms konnte nicht gespeichert werden", ex);
                EvaOkDialog.getInstance(evaClient)
                        .showDialog(null, null, 1, "Datenbankfehler",
                                "Arbeitsplatzschutzbestätigung konnte nicht gespeichert werden",
                                "<html>" + "Aufgrund eines Datenbankfehlers konnte die Arbeitsplatzschutzbestätigung nicht gespeichert werden.<br>" + "Sie werden daher bei erneutem Programmstart nochmals gefragt, ob Ihr Arbeitsplatz ausreichend<br>"
                                        + "geschützt sei. Bitte bestätigen Sie dies dann einfach und fahren fort." + "</html>");
            }
            // Reached after a successful save or after a save failure, but not after any of the
            // early returns above.
            dispose();
        });

        // Cancel closes the dialog without touching agreed, so isAgreed stays false.
        btCancel.addActionListener(e -> dispose());

        // Defaultbutton mit deaktiviertem Weiterbutton
        btOk.setEnabled(false);
        rootPane.setDefaultButton(btCancel);
        btCancel.requestFocusInWindow();
    }

    /**
     * Only meaningful once the constructor has returned, because the modal dialog has been closed
     * by then.
     */
    public boolean isAgreed() {
        return agreed;
    }
}
