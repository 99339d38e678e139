/*
 * Compares the patient data that arrives with an eArztbrief, a map keyed by field numbers 11 to
 * 19, with the master record loaded from the EVA server, and lets the user copy chosen fields into
 * that record. The static patientsDiffer is a quick check that returns true at the first differing
 * field. showDialog fills two label columns, marks differing pairs red and enables their
 * checkboxes. The modal dialog then blocks until exit stores a result code and hides it. On apply,
 * exit packs the selected values into a MUMPS command for the server; the loaded EVAPatient, the
 * labels and returnValue are the state showDialog and exit share.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that is built once in the constructor and can be shown again through showDialog,
 * which resets all labels and checkboxes before each use.
 */
public class PatientAbgleichDialog extends JDialog implements FocusListener {
    
    /**
     * Only stores the connection data and builds the widgets; no patient is loaded until
     * showDialog is called.
     */
    public PatientAbgleichDialog(EVAClientInterface evaClient, String uci, String title, String subTitle) {
        this.evaClient = evaClient;
        this.uci = uci;
        this.title = title;
        this.subTitle = subTitle;
        initComponents();
    }

    /**
     * Returns true as soon as one non-empty incoming field differs from the stored patient after
     * trimming. It returns false when every present field matches, when the map holds none of the
     * keys, or when loading the patient throws any of the three caught exceptions.
     */
    public static boolean patientsDiffer(EVAClientInterface evaClient, String uci, long patientID, Map<Integer, String> metaInfo) {
        try {
            EVAPatient evaPatient = evaClient.getEVAConnector().getEVAPatient(uci, patientID);
            // Key 13 is compared with the surname; the "$&" sequence is removed because exit uses
            // it as the field separator.
            String name = metaInfo.get(13);
            if (name != null) {
                name = name.trim().replace("$&", "");
                if (!name.isEmpty()) {
                    if (!name.equals(evaPatient.getNachname().trim())) {
                        return true;
                    }
                }
            }
            String vorname = metaInfo.get(12);
            if (vorname != null) {
                vorname = vorname.trim().replace("$&", "");
                if (!vorname.isEmpty()) {
                    if (!vorname.equals(evaPatient.getVorname().trim())) {
                        return true;
                    }
                }
            }
            String gebDat = metaInfo.get(14);
            if (gebDat != null) {
                gebDat = gebDat.trim().replace("$&", "");
                // Only 8-character values are compared. They are reordered from year-month-day
                // into the dd.MM.yyyy form, so "19800315" becomes "15.03.1980" before it is
                // compared with the stored date string.
                if (gebDat.length() == 8) {
                    gebDat = gebDat.substring(6, 8) + "." + gebDat.substring(4, 6) + "." + gebDat.substring(0, 4);
                    if (!gebDat.equals(evaPatient.getGeburtsdatumAsString().trim())) {
                        return true;
                    }
                }
            }
            String geschlecht = metaInfo.get(15);
            // The raw code, e.g. "W", is compared with the stored code here, unlike showDialog,
            // which compares the German words.
            if (geschlecht != null) {
                geschlecht = geschlecht.trim().replace("$&", "");
                if (!geschlecht.isEmpty()) {
                    if (!geschlecht.equals(evaPatient.getGeschlecht().trim())) {
                        return true;
                    }
                }
            }
            // The insurance number is trimmed but "$&" is not removed from it, which matches how
            // showDialog fills its label.
            String versNummer = metaInfo.get(11);
            if (versNummer != null) {
                if (!versNummer.trim().isEmpty()) {
                    if (!versNummer.trim().equals(evaPatient.getVersichertenNummer().trim())) {
                        return true;
                    }
                }
            }
            String strasse = metaInfo.get(16);
            String nummer = metaInfo.get(17);
            // Street is only compared when both key 16 and key 17 are present; they are joined
            // with a space, so "Hauptstr." and "5" give "Hauptstr. 5".
            if ((strasse != null) && (nummer != null)) {
                String strasseNr = (strasse + " " + nummer).trim();
                strasseNr = strasseNr.replace("$&", "");
                if (!strasseNr.isEmpty()) {
                    if (!strasseNr.equals(evaPatient.getStrasse().trim())) {
                        return true;
                    }
                }
            }
            String plz = metaInfo.get(18);
            String ort = metaInfo.get(19);
            // Postcode and town are likewise joined only when both exist and are compared with the
            // single stored town field, e.g. "10115 Berlin".
            if ((plz != null) && (ort != null)) {
                String plzOrt = (plz + " " + ort).trim();
                plzOrt = plzOrt.replace("$&", "");
                if (!plzOrt.isEmpty()) {
                    if (!plzOrt.equals(evaPatient.getOrt().trim())) {
                        return true;
                    }
                }
            }
        } catch (PatientNotExistentException | RemoteException | MumpsExecuteException ex) {
        }
        return false;
    }
    
    /**
     * Returns "0" when cancelled or when the update failed, "2" after a successful apply, and "2"
     * without showing anything if the patient cannot be loaded. The call blocks in setVisible
     * until exit hides the dialog.
     */
    public String showDialog(Component parent, long patientID, Map<Integer, String> metaInfo) {
        String message = "<html>Die zum eArztbrief mitgelieferten Patientendaten stimmen bei den mit <b><font color=#DC143C>rot</font></b> gekennzeichneten<br>"
                + "Daten <b>nicht</b> mit den im System hinterlegten Patientenstammdaten überein.<br>"
                + "Sie können durch Aktivieren der Kontrollkästchen die entsprechenden Patientenstammdaten<br>"
                + "mit den zum eArztbrief mitgelieferten Patientendaten aktualisieren.<br>"
                + "<br>"
                + "Hinweis: Wurde im laufenden Quartal keine Versichertenkarte eingelesen bzw. kein<br>"
                + "Ersatzverfahren durchgeführt, dann wird automatisch ein Abrechnungsschein (KR) angelegt.</html>";
        // Reset before the dialog is shown, so closing the window without an action yields "0"
        // rather than the previous run's value.
        returnValue = "0";
        applyAction.setEnabled(true);
        // Cancel starts as the default button; focusGained moves the default to whichever button
        // gets focus, and Enter follows it.
        setDefaultButton(cancelButton);
        titleLabel.setText(title);
        subTitleLabel.setText(subTitle);
        messageLabel.setText(message);
        // Every checkbox starts disabled and unselected; below, only the rows found to differ are
        // enabled again.
        checkAllCheckBox.setSelected(false);
        checkAllCheckBox.setEnabled(false);
        for (JCheckBox checkBox : checkBoxList) {
            checkBox.setSelected(false);
            checkBox.setEnabled(false);
        }
        // Clears both columns and resets the colour, because a previous showing may have left text
        // and red marks.
        for (JLabel label : new JLabel[] {eAbrPatientNameLabel, eAbrPatientVornameLabel, eAbrPatientGebDatLabel, eAbrPatientGeschlechtLabel, eAbrPatientVersichertennummerLabel, eAbrPatientStrasseNrLabel, eAbrPatientPlzOrtLabel,
                evaPatientNameLabel, evaPatientVornameLabel, evaPatientGebDatLabel, evaPatientGeschlechtLabel, evaPatientVersichertennummerLabel, evaPatientStrasseNrLabel, evaPatientPlzOrtLabel}) {
            label.setText("");
            label.setForeground(blue);
        }
        try {
            evaPatient = evaClient.getEVAConnector().getEVAPatient(uci, patientID);
            evaPatientLabel.setText(KIM.uci + " PNR " + evaPatient.getPatientID());
            evaPatientNameLabel.setText(evaPatient.getNachname().trim());
            evaPatientVornameLabel.setText(evaPatient.getVorname().trim());
            evaPatientGebDatLabel.setText(evaPatient.getGeburtsdatumAsString().trim());
            // Turns the stored code into the same German word used for the incoming column, so
            // both columns are compared as words. An unknown code becomes "", which the comparison
            // below skips.
            switch(evaPatient.getGeschlecht()) {
                case "M":
                    evaPatientGeschlechtLabel.setText("männlich");
                    break;
                case "W":
                    evaPatientGeschlechtLabel.setText("weiblich");
                    break;
                case "U":
                    evaPatientGeschlechtLabel.setText("unbekannt");
                    break;
                case "X":
                    evaPatientGeschlechtLabel.setText("unbestimmt");
                    break;
                case "D":
                    evaPatientGeschlechtLabel.setText("divers");
                    break;
                default:
                    evaPatientGeschlechtLabel.setText("");
            }
            evaPatientVersichertennummerLabel.setText(evaPatient.getVersichertenNummer().trim());
            evaPatientStrasseNrLabel.setText(evaPatient.getStrasse().trim());
            evaPatientPlzOrtLabel.setText(evaPatient.getOrt().trim());
        } catch (RemoteException | MumpsExecuteException | PatientNotExistentException ex) {
            // On failure the error is logged and shown in an OkDialog, and the method returns
            // before the dialog becomes visible.
            evaClient.getLogger().log(Level.WARNING, "Verbindungsfehler zum EVA Server", ex);
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, title, subTitle, "<html>Fehler beim Aufruf des Dialogs für die Archivierung:<BR>" + ex.getMessage() + ".</html>");
            return "2";
        }
        
        // Incoming values are trimmed and stripped of "$&" the same way patientsDiffer does it, so
        // both methods see the same strings.
        if (metaInfo.get(13) != null) {
            eAbrPatientNameLabel.setText(metaInfo.get(13).trim().replace("$&", ""));
        }
        if (metaInfo.get(12) != null) {
            eAbrPatientVornameLabel.setText(metaInfo.get(12).trim().replace("$&", ""));
        }
        if (metaInfo.get(14) != null) {
            String dateString = metaInfo.get(14).trim().replace("$&", "");
            // A birth date is only shown when it has exactly 8 characters, reordered into
            // dd.MM.yyyy. Any other length leaves the label empty, so that row is never flagged.
            if (dateString.length() == 8) {
                eAbrPatientGebDatLabel.setText(dateString.substring(6, 8) + "." + dateString.substring(4, 6) + "." + dateString.substring(0, 4));
            }
        }
        if (metaInfo.get(15) != null) {
            switch(metaInfo.get(15).trim().replace("$&", "")) {
                case "M":
                    eAbrPatientGeschlechtLabel.setText("männlich");
                    break;
                case "W":
                    eAbrPatientGeschlechtLabel.setText("weiblich");
                    break;
                case "U":
                    eAbrPatientGeschlechtLabel.setText("unbekannt");
                    break;
                case "X":
                    eAbrPatientGeschlechtLabel.setText("unbestimmt");
                    break;
                case "D":
                    eAbrPatientGeschlechtLabel.setText("divers");
                    break;
                default:
                    eAbrPatientGeschlechtLabel.setText("");
            }
        }
        if (metaInfo.get(11) != null) {
            eAbrPatientVersichertennummerLabel.setText(metaInfo.get(11).trim());
        }
        // Key 17 is appended only when key 16 is present; the trim afterwards removes the space
        // left by a trailing blank number.
        String eAbrPatientStrasseNr = "";
        if (metaInfo.get(16) != null) {
            eAbrPatientStrasseNr = metaInfo.get(16).trim();
            if (metaInfo.get(17) != null) {
                eAbrPatientStrasseNr = eAbrPatientStrasseNr + " " + metaInfo.get(17);
            }
        }
        eAbrPatientStrasseNrLabel.setText(eAbrPatientStrasseNr.trim().replace("$&", ""));

        // Here the town is appended even without a postcode: a null postcode and "Berlin" give "
        // Berlin", which the trim turns into "Berlin".
        String eAbrPatientPlzOrt = "";
        if (metaInfo.get(18) != null) {
            eAbrPatientPlzOrt = metaInfo.get(18).trim();
        }
        if (metaInfo.get(19) != null) {
            eAbrPatientPlzOrt = eAbrPatientPlzOrt + " " + metaInfo.get(19);
        }
        eAbrPatientPlzOrtLabel.setText(eAbrPatientPlzOrt.trim().replace("$&", ""));
        
        // A row is flagged only when the incoming value is non-empty and differs from the stored
        // text. An empty incoming value never turns a row red or offers an overwrite.
        if (!eAbrPatientNameLabel.getText().isEmpty()) {
            if (!eAbrPatientNameLabel.getText().equals(evaPatientNameLabel.getText())) {
                eAbrPatientNameLabel.setForeground(red);
                evaPatientNameLabel.setForeground(red);
                nameCheckBox.setEnabled(true);
            }
        }
        if (!eAbrPatientVornameLabel.getText().isEmpty()) {
            if (!eAbrPatientVornameLabel.getText().equals(evaPatientVornameLabel.getText())) {
                eAbrPatientVornameLabel.setForeground(red);
                evaPatientVornameLabel.setForeground(red);
                vornameCheckBox.setEnabled(true);
            }
        }
        if (!eAbrPatientGebDatLabel.getText().isEmpty()) {
            if (!eAbrPatientGebDatLabel.getText().equals(evaPatientGebDatLabel.getText())) {
                eAbrPatientGebDatLabel.setForeground(red);
                evaPatientGebDatLabel.setForeground(red);
                gebDatCheckBox.setEnabled(true);
            }
        }
        if (!eAbrPatientGeschlechtLabel.getText().isEmpty()) {
            if (!eAbrPatientGeschlechtLabel.getText().equals(evaPatientGeschlechtLabel.getText())) {
                eAbrPatientGeschlechtLabel.setForeground(red);
                evaPatientGeschlechtLabel.setForeground(red);
                geschlechtCheckBox.setEnabled(true);
            }
        }
        if (!eAbrPatientVersichertennummerLabel.getText().isEmpty()) {
            if (!eAbrPatientVersichertennummerLabel.getText().equals(evaPatientVersichertennummerLabel.getText())) {
                eAbrPatientVersichertennummerLabel.setForeground(red);
                evaPatientVersichertennummerLabel.setForeground(red);
                versichertennummerCheckbox.setEnabled(true);
            }
        }
        if (!eAbrPatientStrasseNrLabel.getText().isEmpty()) {
            if (!eAbrPatientStrasseNrLabel.getText().equals(evaPatientStrasseNrLabel.getText())) {
                eAbrPatientStrasseNrLabel.setForeground(red);
                evaPatientStrasseNrLabel.setForeground(red);
                strasseNrCheckBox.setEnabled(true);
            }
        }
        if (!eAbrPatientPlzOrtLabel.getText().isEmpty()) {
            if (!eAbrPatientPlzOrtLabel.getText().equals(evaPatientPlzOrtLabel.getText())) {
                eAbrPatientPlzOrtLabel.setForeground(red);
                evaPatientPlzOrtLabel.setForeground(red);
                plzOrtCheckBox.setEnabled(true);
            }
        }
        // "Alle auswählen" becomes usable only if at least one row differs.
        for (JCheckBox checkBox : checkBoxList) {
            if (checkBox.isEnabled()) {
                checkAllCheckBox.setEnabled(true);
                break;
            }
        }
        
        // Packed again because the new label texts change the preferred sizes.
        pack();
        setLocationRelativeTo((parent != null ? parent : evaClient.getMainFrame()));
        requestFocusInWindow();
        // The dialog is modal, so this call returns only after exit has hidden it, and returnValue
        // then holds its code.
        setVisible(true);
        
        return returnValue;
    }
    
    /**
     * Creates the actions first, because createButtonPanel builds the buttons from them, and then
     * binds the keyboard shortcuts to the root pane.
     */
    private void initComponents() {
        enterAction = new EnterAction();
        applyAction = new ApplyAction();
        cancelAction = new CancelAction();

        add(createBannerPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        String enterPushed = "EnterPushed";
        // Enter is routed to EnterAction, which runs the action command of the current default
        // button instead of always applying.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, enterAction);
        // Escape bricht den Dialog ab.
        String escapePushed = "EscapePushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);
        // Via <Shift>+<3> ebenfalls abbrechen.
        String abbrechenPushed = "CancelPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
        rootPane.getActionMap().put(abbrechenPushed, cancelAction);

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        setTitle(KIM.uci + " - eArztbrief archivieren");
        // Closing the window only hides it, so the same instance can be shown again; returnValue
        // keeps the "0" set by showDialog.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setResizable(false);
        // Modality is what makes setVisible(true) in showDialog wait for the user.
        setModal(true);
        pack();
    }
    
    private final static ImageIcon questionIcon = Icons.getImageIcon("48", "status", "dialog-question");
    private final EVAClientInterface evaClient;
    private final String uci;
    /**
     * Plain variant of the JIDE banner title font, used for the banner, the message and the column
     * headers.
     */
    private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
    /**
     * Result code handed back by showDialog: "0" cancel or failed update, "2" applied.
     */
    private String returnValue;
    private String title = "";
    private String subTitle = "";
    private JLabel titleLabel;
    private JLabel subTitleLabel;
    private JLabel messageLabel;
    private JButton applyButton;
    private JButton cancelButton;
    private Action enterAction;
    private Action applyAction;
    private Action cancelAction;
    private JLabel evaPatientLabel;
    private JLabel evaPatientNameLabel;
    private JLabel evaPatientVornameLabel;
    private JLabel evaPatientGebDatLabel;
    private JLabel evaPatientGeschlechtLabel;
    private JLabel evaPatientVersichertennummerLabel;
    private JLabel evaPatientStrasseNrLabel;
    private JLabel evaPatientPlzOrtLabel;
    private JLabel eAbrPatientLabel;
    private JLabel eAbrPatientNameLabel;
    private JLabel eAbrPatientVornameLabel;
    private JLabel eAbrPatientGebDatLabel;
    private JLabel eAbrPatientGeschlechtLabel;
    private JLabel eAbrPatientVersichertennummerLabel;
    private JLabel eAbrPatientStrasseNrLabel;
    private JLabel eAbrPatientPlzOrtLabel;
    private JCheckBox checkAllCheckBox;
    private JCheckBox nameCheckBox;
    private JCheckBox vornameCheckBox;
    private JCheckBox gebDatCheckBox;
    private JCheckBox geschlechtCheckBox;
    private JCheckBox versichertennummerCheckbox;
    private JCheckBox strasseNrCheckBox;
    private JCheckBox plzOrtCheckBox;
    /**
     * All seven field checkboxes in row order, used for bulk enable, reset and select-all.
     */
    private List<JCheckBox> checkBoxList;
    /**
     * Set by each showDialog and read by exit, which needs the patient number for the update
     * command.
     */
    private EVAPatient evaPatient;
    private final Color blue = Color.BLUE.darker();
    private final Color red = Color.RED.darker();
    
    /**
     * A null code does nothing and leaves the dialog open. "0" just stores the code and hides the
     * dialog. "2" first sends the selected fields to the server when the patient number is
     * positive.
     */
    private void exit(String returnValue) {
        if (returnValue == null) {
            return;
        }
        if (returnValue.equals("2")) {
            // Eventuell Patientendaten abgleichen
            if (evaPatient.getPatientID() > 0L) {
                // sd01 is a "$&"-separated record in a fixed order: surname, first name, an empty
                // slot, street, postcode and town, birth date. Unselected fields stay empty. With
                // only the first name "Anna" selected it is "$&Anna$&$&$&$&".
                String sd01 = "";
                if (nameCheckBox.isSelected()) {
                    if (!eAbrPatientNameLabel.getText().isEmpty()) {
                        sd01 = sd01.concat(eAbrPatientNameLabel.getText());
                    }
                }
                sd01 = sd01.concat("$&");
                if (vornameCheckBox.isSelected()) {
                    if (!eAbrPatientVornameLabel.getText().isEmpty()) {
                        sd01 = sd01.concat(eAbrPatientVornameLabel.getText());
                    }
                }
                sd01 = sd01.concat("$&");
                sd01 = sd01.concat("$&");
                if (strasseNrCheckBox.isSelected()) {
                    if (!eAbrPatientStrasseNrLabel.getText().isEmpty()) {
                        sd01 = sd01.concat(eAbrPatientStrasseNrLabel.getText());
                    }
                }
                sd01 = sd01.concat("$&");
                if (plzOrtCheckBox.isSelected()) {
                    if (!eAbrPatientPlzOrtLabel.getText().isEmpty()) {
                        sd01 = sd01.concat(eAbrPatientPlzOrtLabel.getText());
                    }
                }
                sd01 = sd01.concat("$&");
                if (gebDatCheckBox.isSelected()) {
                    // Only a full dd.MM.yyyy value of 10 characters is sent.
                    if (eAbrPatientGebDatLabel.getText().length() == 10) {
                        sd01 = sd01.concat(eAbrPatientGebDatLabel.getText());
                    }
                }
                String sd06 = "";
                if (geschlechtCheckBox.isSelected()) {
                    if (!eAbrPatientGeschlechtLabel.getText().isEmpty()) {
                        // The code is the upper-cased first letter of the shown text: "männlich"
                        // gives "M", "weiblich" "W", "unbekannt" "U", "divers" "D"; only
                        // "unbestimmt" gives "X".
                        sd06 = eAbrPatientGeschlechtLabel.getText().equals("unbestimmt") ? "X" : eAbrPatientGeschlechtLabel.getText().substring(0, 1).toUpperCase();
                    }
                }
                // The insurance number is sent as a separate argument, not inside sd01.
                String sd133 = "";
                if (versichertennummerCheckbox.isSelected()) {
                    if (!eAbrPatientVersichertennummerLabel.getText().isEmpty()) {
                        sd133 = eAbrPatientVersichertennummerLabel.getText();
                    }
                }
                // sd01 always holds the separators at this point, so the command is sent on every
                // apply that reaches this check.
                if (!sd01.isEmpty() || !sd06.isEmpty() || !sd133.isEmpty()) {
                    try {
                        long pnr = evaPatient.getPatientID();
                        // sd01 is Base64-encoded from its Latin-1 bytes, so its text can go into
                        // the MUMPS string literal without quote escaping; only sd06 and sd133
                        // need quote doubling.
                        sd01 = Base64.getEncoder().encodeToString(sd01.getBytes(Charset.forName("ISO-8859-1")));
                        // Anführungszeichen im MUMPS-String verdoppeln
                        String cmd = "D PATABGL^KVCONNER(\"" + pnr + "\",\"" + sd01 + "\",\"" + sd06.replace("\"", "\"\"") + "\",\"" + sd133.replace("\"", "\"\"") + "\")";
                        evaClient.getEVAConnector().executeCommandWithoutStringTranslation(uci, cmd);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.WARNING, "Verbindungsfehler zum EVA Server", ex);
                        // Long messages are cut: a message longer than 30 characters shows its
                        // first 31 characters, e.g. 31 of a 50-character text. The code is then
                        // downgraded to "0".
                        OkDialog.getInstance(evaClient).showDialog(this, null, 2, title, subTitle, "<html>Fehler beim Abgleich der Patientendaten:<BR>" + (ex.getMessage().length() > 30 ? ex.getMessage().substring(0, 31) : ex.getMessage()) + ".</html>");
                        returnValue = "0";
                    }
                }
            }
        }
        // Stores the possibly downgraded code for showDialog and hides the window, which releases
        // the blocked setVisible call there.
        this.returnValue = returnValue;
        setVisible(false);
    }

    /**
     * Builds the title area: the question icon left, title and subtitle centred, and a 48-pixel
     * placeholder right that balances the icon column.
     */
    private JComponent createBannerPanel() {
        titleLabel = new JLabel("", JLabel.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);
        subTitleLabel = new JLabel("", JLabel.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);
        JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The gradient is painted after super.paintComponent, so it covers the panel
                // background; the labels are children and are painted over it.
                JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
            }
        };
        JLabel iconLabel = new JLabel(questionIcon);
        JLabel dummyLabel = new JLabel();
        dummyLabel.setPreferredSize(new Dimension(48, 48));

        bannerPanel.add(iconLabel, "span 1 2");
        bannerPanel.add(titleLabel, "align center");
        bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
        bannerPanel.add(subTitleLabel, "align center");
        return bannerPanel;
    }
    
    private JComponent createContentPanel() {
        messageLabel = new JLabel();
        messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        messageLabel.setOpaque(true);
        messageLabel.setBackground(new Color(0xf5, 0xf5, 0xf5));
        messageLabel.setFont(font);
        eAbrPatientLabel = new JLabel("eArztbrief");
        eAbrPatientNameLabel = new JLabel("");
        eAbrPatientVornameLabel = new JLabel("");
        eAbrPatientGebDatLabel = new JLabel("");
        eAbrPatientGeschlechtLabel = new JLabel("");
        eAbrPatientVersichertennummerLabel = new JLabel("");
        eAbrPatientStrasseNrLabel = new JLabel("");
        eAbrPatientPlzOrtLabel = new JLabel("");
        // Data labels use the default label font one point larger; the FontMetrics measure sample
        // strings for fixed column widths.
        Font labelFont = eAbrPatientNameLabel.getFont().deriveFont(eAbrPatientNameLabel.getFont().getStyle(), eAbrPatientNameLabel.getFont().getSize2D() + 1f);
        FontMetrics fm = eAbrPatientNameLabel.getFontMetrics(labelFont);
        // Fixed widths from sample texts such as "00.00.0000 " keep the columns from shifting when
        // the values are short or empty.
        eAbrPatientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000 "), eAbrPatientGebDatLabel.getPreferredSize().height));
        eAbrPatientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbekannt "), eAbrPatientGeschlechtLabel.getPreferredSize().height));
        eAbrPatientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000 "), eAbrPatientVersichertennummerLabel.getPreferredSize().height));
        eAbrPatientLabel.setFont(font);
        eAbrPatientNameLabel.setFont(labelFont);
        eAbrPatientVornameLabel.setFont(labelFont);
        eAbrPatientGebDatLabel.setFont(labelFont);
        eAbrPatientGeschlechtLabel.setFont(labelFont);
        eAbrPatientVersichertennummerLabel.setFont(labelFont);
        eAbrPatientStrasseNrLabel.setFont(labelFont);
        eAbrPatientPlzOrtLabel.setFont(labelFont);
        eAbrPatientNameLabel.setForeground(blue);
        eAbrPatientVornameLabel.setForeground(blue);
        eAbrPatientGebDatLabel.setForeground(blue);
        eAbrPatientGeschlechtLabel.setForeground(blue);
        eAbrPatientVersichertennummerLabel.setForeground(blue);
        eAbrPatientStrasseNrLabel.setForeground(blue);
        eAbrPatientPlzOrtLabel.setForeground(blue);
        evaPatientLabel = new JLabel("");
        evaPatientNameLabel = new JLabel("");
        evaPatientVornameLabel = new JLabel("");
        evaPatientGebDatLabel = new JLabel("");
        evaPatientGeschlechtLabel = new JLabel("");
        evaPatientVersichertennummerLabel = new JLabel("");
        evaPatientStrasseNrLabel = new JLabel("");
        evaPatientPlzOrtLabel = new JLabel("");
        // The stored column takes its heights from the incoming column's labels, so the two
        // columns line up row by row.
        evaPatientGebDatLabel.setPreferredSize(new Dimension(fm.stringWidth("00.00.0000 "), eAbrPatientGebDatLabel.getPreferredSize().height));
        evaPatientGeschlechtLabel.setPreferredSize(new Dimension(fm.stringWidth("unbekannt "), eAbrPatientGeschlechtLabel.getPreferredSize().height));
        evaPatientVersichertennummerLabel.setPreferredSize(new Dimension(fm.stringWidth("X000000000 "), eAbrPatientVersichertennummerLabel.getPreferredSize().height));
        evaPatientLabel.setFont(font);
        evaPatientNameLabel.setFont(labelFont);
        evaPatientVornameLabel.setFont(labelFont);
        evaPatientGebDatLabel.setFont(labelFont);
        evaPatientGeschlechtLabel.setFont(labelFont);
        evaPatientVersichertennummerLabel.setFont(labelFont);
        evaPatientStrasseNrLabel.setFont(labelFont);
        evaPatientPlzOrtLabel.setFont(labelFont);
        evaPatientNameLabel.setForeground(blue);
        evaPatientVornameLabel.setForeground(blue);
        evaPatientGebDatLabel.setForeground(blue);
        evaPatientGeschlechtLabel.setForeground(blue);
        evaPatientVersichertennummerLabel.setForeground(blue);
        evaPatientStrasseNrLabel.setForeground(blue);
        evaPatientPlzOrtLabel.setForeground(blue);
        checkBoxList = new ArrayList<>();
        checkAllCheckBox = new JCheckBox("Alle auswählen");
        checkAllCheckBox.setEnabled(false);
        checkAllCheckBox.setMnemonic(KeyEvent.VK_A);
        checkAllCheckBox.putClientProperty("JComponent.sizeVariant", "large");
        // Select-all only changes enabled boxes, so rows without a difference can never be
        // selected by it.
        checkAllCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                for (JCheckBox checkBox : checkBoxList) {
                    if (checkBox.isEnabled()) {
                        checkBox.setSelected(checkAllCheckBox.isSelected());
                    }
                }
            }
        });
        nameCheckBox = new JCheckBox("Name:");
        nameCheckBox.setMnemonic(KeyEvent.VK_N);
        checkBoxList.add(nameCheckBox);
        vornameCheckBox = new JCheckBox("Vorname:");
        vornameCheckBox.setMnemonic(KeyEvent.VK_V);
        checkBoxList.add(vornameCheckBox);
        gebDatCheckBox = new JCheckBox("Geb. am:");
        gebDatCheckBox.setMnemonic(KeyEvent.VK_B);
        checkBoxList.add(gebDatCheckBox);
        geschlechtCheckBox = new JCheckBox("Geschlecht:");
        geschlechtCheckBox.setMnemonic(KeyEvent.VK_G);
        checkBoxList.add(geschlechtCheckBox);
        versichertennummerCheckbox = new JCheckBox("Versicherten-Nr.:");
        versichertennummerCheckbox.setMnemonic(KeyEvent.VK_R);
        checkBoxList.add(versichertennummerCheckbox);
        strasseNrCheckBox = new JCheckBox("Strasse:");
        strasseNrCheckBox.setMnemonic(KeyEvent.VK_S);
        checkBoxList.add(strasseNrCheckBox);
        plzOrtCheckBox = new JCheckBox("PLZ Ort:");
        plzOrtCheckBox.setMnemonic(KeyEvent.VK_P);
        checkBoxList.add(plzOrtCheckBox);
        for (JCheckBox checkBox : checkBoxList) {
            checkBox.putClientProperty("JComponent.sizeVariant", "large");
            checkBox.setEnabled(false);
            // Each box shares one listener that enables Apply only while at least one field box is
            // selected.
            checkBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean atLeastOneCheckBoxIsSelected = false;
                    for (JCheckBox checkBox : checkBoxList) {
                        if (checkBox.isSelected()) {
                            atLeastOneCheckBoxIsSelected = true;
                            break;
                        }
                    }
                    applyButton.setEnabled(atLeastOneCheckBoxIsSelected);
                }
            });
        }
        // A three-column MigLayout grid: checkbox, incoming value, stored value, with the header
        // row first.
        JPanel checkBoxPanel = new JPanel(new MigLayout());
        checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
        checkBoxPanel.setBackground(new Color(0xf5, 0xf5, 0xf5));
        checkBoxPanel.add(checkAllCheckBox);
        checkBoxPanel.add(eAbrPatientLabel, "gap para");
        checkBoxPanel.add(evaPatientLabel, "gap para, wrap para");
        checkBoxPanel.add(nameCheckBox, "gap para");
        checkBoxPanel.add(eAbrPatientNameLabel, "gap para");
        checkBoxPanel.add(evaPatientNameLabel, "gap para, wrap");
        checkBoxPanel.add(vornameCheckBox, "gap para");
        checkBoxPanel.add(eAbrPatientVornameLabel, "gap para");
        checkBoxPanel.add(evaPatientVornameLabel, "gap para, wrap");
        checkBoxPanel.add(gebDatCheckBox, "gap para");
        checkBoxPanel.add(eAbrPatientGebDatLabel, "gap para");
        checkBoxPanel.add(evaPatientGebDatLabel, "gap para, wrap");
        checkBoxPanel.add(geschlechtCheckBox, "gap para");
        checkBoxPanel.add(eAbrPatientGeschlechtLabel, "gap para");
        checkBoxPanel.add(evaPatientGeschlechtLabel, "gap para, wrap");
        checkBoxPanel.add(versichertennummerCheckbox, "gap para");
        checkBoxPanel.add(eAbrPatientVersichertennummerLabel, "gap para");
        checkBoxPanel.add(evaPatientVersichertennummerLabel, "gap para, wrap");
        checkBoxPanel.add(strasseNrCheckBox, "gap para");
        checkBoxPanel.add(eAbrPatientStrasseNrLabel, "gap para");
        checkBoxPanel.add(evaPatientStrasseNrLabel, "gap para, wrap");
        checkBoxPanel.add(plzOrtCheckBox, "gap para");
        checkBoxPanel.add(eAbrPatientPlzOrtLabel, "gap para");
        checkBoxPanel.add(evaPatientPlzOrtLabel, "gap para, wrap");

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(messageLabel, BorderLayout.CENTER);
        contentPanel.add(checkBoxPanel, BorderLayout.SOUTH);
        return contentPanel;
    }

    /**
     * Both buttons register this dialog as focus listener, so focusing one of them makes it the
     * default button for Enter.
     */
    private ButtonPanel createButtonPanel() {
        applyButton = new JButton(applyAction);
        applyButton.addFocusListener(this);
        applyButton.setEnabled(false);
        cancelButton = new JButton(cancelAction);
        cancelButton.addFocusListener(this);

        ButtonPanel buttonPanel = new ButtonPanel();
        // The JIDE order string places the affirmative button before the cancel button.
        buttonPanel.setButtonOrder("AOC");
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(applyButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");

        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));

        buttonPanel.setBorder(border);
        return buttonPanel;
    }

    /**
     * Marks the button as root-pane default and moves focus to it; the focus change calls
     * focusGained, which sets it again.
     */
    private void setDefaultButton(JButton defaultButton) {
        rootPane.setDefaultButton(defaultButton);
        defaultButton.setSelected(true);
        defaultButton.requestFocusInWindow();
    }

    private class EnterAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs exit with the default button's action command, "2" for Apply or "0" for Cancel,
            // as set in the action constructors.
            exit(rootPane.getDefaultButton().getActionCommand());
        }
    }

    private class ApplyAction extends AbstractAction {

        public ApplyAction() {
            putValue(Action.NAME, "Anwenden");
            // The action command "2" is what EnterAction passes to exit when Apply is the default
            // button.
            putValue(Action.ACTION_COMMAND_KEY, "2");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit("2");
        }
    }

    private class CancelAction extends AbstractAction {

        public CancelAction() {
            putValue(Action.NAME, "Abbrechen");
            // The action command "0" makes exit only store the code and hide the dialog.
            putValue(Action.ACTION_COMMAND_KEY, "0");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit("0");
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Only the Apply and Cancel buttons register this listener, so the event source is always
        // a JButton.
        setDefaultButton((JButton) e.getSource());
    }
}
