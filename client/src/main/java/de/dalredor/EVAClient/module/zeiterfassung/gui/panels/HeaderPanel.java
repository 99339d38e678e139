/*
 * Shows the time-tracking summary of one Dokukürzel in three bordered blocks (user, current day,
 * vacation) and lets the user create, change or remove a separate Zeiterfassung password. The
 * constructor creates bold value labels, fills them once through refreshValues, reads the stored
 * password and lays out the blocks; refreshValues can be called again later to reload every value.
 * All data comes from MUMPS commands run through DBHandler, some in the current UCI and some in
 * the Zerf UCI, each keyed by the Dokukürzel copied from Zeiterfassung.dkZerf. The button's
 * listener keeps zerfPasswort in step with what it writes and switches the button text between
 * create and change.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.panels;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;

import static de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung.dkZerf;
import static de.dalredor.EVAClient.module.zeiterfassung.util.Helpers.getMinutesInHoursAndMinutes;
import static de.dalredor.EVAClient.module.zeiterfassung.util.Helpers.getTimeString;
import static de.dalredor.EVAClient.module.zeiterfassung.util.Helpers.isPartTimeWorker;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.escapeQuotationMarks;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.getHorolog;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.getHorologDay;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeaderPanel extends JPanel{
    private EVAClientInterface evaclient;
    private JLabel dkLabel;
    private JLabel nameLabel;
    private JLabel arbeitszeitLabel;
    private JLabel dateLabel;
    private JLabel istLabel;
    private JLabel sollLabel;
    private JLabel saldoLabel;
    private JLabel vacationLabel;
    private JLabel remainingVacationLabel;
    private JLabel absenceLabel;
    private JLabel illnessLabel;
    private JButton changePasswordButton;

    /**
     * Set once in initComponents from dkZerf; every query and write in this panel uses it, so a
     * later change of dkZerf does not reach an existing panel.
     */
    private String dk;
    /**
     * Value read for the stored password, empty when none is stored; its emptiness chooses between
     * the create and the change/remove dialog. The listener updates it after each write, so the
     * next click needs no database read.
     */
    private String zerfPasswort;

    public HeaderPanel(EVAClientInterface evaclient) {
        this.evaclient = evaclient;
        initComponents();
    }

    private void initComponents() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBackground(Color.WHITE);

        // Must come before refreshValues, which uses dk in every query.
        dk = dkZerf;
        // The labels start empty and must exist before refreshValues runs, because it only sets
        // their text.
        dkLabel = createValueLabel("");
        nameLabel = createValueLabel("");
        arbeitszeitLabel = createValueLabel("");
        dateLabel = createValueLabel("");
        sollLabel = createValueLabel("");
        istLabel = createValueLabel("");
        saldoLabel = createValueLabel("");
        vacationLabel = createValueLabel("");
        remainingVacationLabel = createValueLabel("");
        absenceLabel = createValueLabel("");
        illnessLabel = createValueLabel("");
        refreshValues();

        // $G yields an empty string for an unset node, and the isEmpty checks below treat an empty
        // result as no password stored.
        zerfPasswort = DBHandler.executeCommandInZerfUCI("W $$PASSDEC^UTIL1($G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + escapeQuotationMarks(dk) + "\",\"passwortZeiterfassung\")))");

        changePasswordButton = new JButton("Passwort ändern");
        if(zerfPasswort.isEmpty()) {
            changePasswordButton.setText("Passwort anlegen");
        }
        changePasswordButton.addActionListener(e -> {
            String title = "Passwort ändern";
            String dialogText = "<html>Bitte geben Sie ihr aktuelles Passwort und zwei mal ein neues Passwort ein</html>";
            // Four fields in this order: current password, option to remove it, new password, new
            // password repeated; the indices used below follow this order, with index 1 holding
            // the option as "1" or "0".
            String fields = "M='Aktuelles Passwort',T='P',N='Aktuelles Passwort entfernen',T='CH',N='Neues Passwort',T='P',N='Neues Passwort wiederholen',T='P'";
            // Checked on each click, so the dialog follows the current zerfPasswort rather than
            // the state at construction.
            if(zerfPasswort.isEmpty()) {
                title = "Passwort anlegen";
                dialogText = "<html>Bitte geben Sie ein neues Passwort für die Zeiterfassung ein</html>";
                fields = "M='Passwort',T='P',M='Passwort wiederholen',T='P'";
            }
            String passwords =MultiInputDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, "Zeiterfassung",title,dialogText,fields);

            // All field values come back in one string separated by character 31. String.split
            // drops trailing empty parts, so a blank entry yields [""] and "pw", "0", "", ""
            // yields just [pw, 0]; this is why the lengths are checked below.
            String[] passwordsSplit = passwords.split(Character.toString((char) 31));
            // Create path: runs only when nothing is stored and the dialog returned something,
            // meaning more than one part or a non-empty first part.
            if(zerfPasswort.isEmpty() && (passwordsSplit.length>1 || !passwordsSplit[0].isEmpty())) {
                // The two entries are compared untrimmed, but the stored value is trimmed: "abc "
                // twice stores "abc".
                if(passwordsSplit.length>1 && passwordsSplit[0].equals(passwordsSplit[1])) {
                    // Quotes are escaped so the password can sit inside the MUMPS string literal
                    // passed to $$PASSENC^UTIL1.
                    DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + escapeQuotationMarks(dk) + "\",\"passwortZeiterfassung\")=$$PASSENC^UTIL1(\""+escapeQuotationMarks(passwordsSplit[0].trim())+"\")");
                    EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0,"Zeiterfassung", "Passwort", "Das Passwort wurde gespeichert.");
                    changePasswordButton.setText("Passwort ändern");
                    // Keeps the in-memory value current so the next click opens the change dialog.
                    zerfPasswort = passwordsSplit[0];
                }
                else {
                    EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 2,"Zeiterfassung", "Passwort", "Die eingegebenen Passwörter stimmen nicht überein.");
                }

            }
            else if(!passwordsSplit[0].isEmpty()) {
                // Change/remove path. A wrong current password only shows this message, because
                // both branches below also require a trimmed match.
                if(!passwordsSplit[0].trim().equals(zerfPasswort.trim())) {
                    EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 2,"Zeiterfassung", "", "Das eingegebene aktuelle Passwort ist falsch.");
                }
                // Removal needs the option set and the correct current password, and is confirmed
                // in a Ja/Nein dialog first.
                if((passwordsSplit[1].equals("1") && passwordsSplit[0].trim().equals(zerfPasswort.trim()))) {
                    String answer = EvaJnaDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null,"Zeiterfassung", "Passwort entfernen","<html>Wenn bei Ihrem Dokumentationskürzel kein Passwort hinterlegt ist, benötigen Sie ein separates Passwort für die Zeiterfassung<br>Möchten Sie das aktuelle Passwort für die Zeiterfassung wirklich entfernen?</html>", "0", false, "");
                    // Only the answer "2" kills the node and switches the button back to create;
                    // any other answer leaves the password in place.
                    if(answer.equals("2")) {
                        DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + escapeQuotationMarks(dk) + "\",\"passwortZeiterfassung\")");
                        changePasswordButton.setText("Passwort anlegen");
                        zerfPasswort = "";
                    }
                }
                else if(passwordsSplit[0].trim().equals(zerfPasswort.trim()) && passwordsSplit[1].equals("0")) {
                    // New password and repetition are indices 2 and 3; if both were left blank,
                    // split removes them, the length is 2 and the mismatch message appears.
                    if(passwordsSplit.length>3 && passwordsSplit[2].equals(passwordsSplit[3])) {
                        DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"user\",\"" + escapeQuotationMarks(dk) + "\",\"passwortZeiterfassung\")=$$PASSENC^UTIL1(\""+escapeQuotationMarks(passwordsSplit[2].trim())+"\")");
                        EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 0,"Zeiterfassung", "Passwort", "Das Passwort wurde geändert.");
                        // Holds the untrimmed entry, which still matches later because every
                        // comparison trims both sides.
                        zerfPasswort = passwordsSplit[2];
                    }
                    else {
                        EvaOkDialog.getInstance(Zeiterfassung.evaClient).showDialog(Zeiterfassung.evaClient.getMainFrame(), null, 2,"Zeiterfassung", "Passwort", "Die eingegebenen neuen Passwörter stimmen nicht überein.");
                    }
                }
            }
        });

        // Each block is a MigLayout form in which "wrap" ends a label/value row, giving two
        // columns.
        JPanel userPanel = new JPanel(new MigLayout());
        userPanel.setBackground(Color.WHITE);
        JPanel dayPanel = new JPanel(new MigLayout());
        dayPanel.setBackground(Color.WHITE);
        JPanel vacationPanel = new JPanel(new MigLayout());
        vacationPanel.setBackground(Color.WHITE);

        userPanel.add(new JLabel("Dokukürzel: "));
        userPanel.add(dkLabel, "wrap");
        userPanel.add(new JLabel("Name: "));
        userPanel.add(nameLabel, "wrap");
        userPanel.add(new JLabel("Arbeitszeit Profil: "));
        userPanel.add(arbeitszeitLabel,"wrap");
        userPanel.add(changePasswordButton);
        userPanel.setBorder(BorderFactory.createTitledBorder("Benutzer"));

        dayPanel.add(new JLabel("Datum: "));
        dayPanel.add(dateLabel, "wrap");
        dayPanel.add(new JLabel("Soll Arbeitszeit: "));
        dayPanel.add(sollLabel, "wrap");
        dayPanel.add(new JLabel("Ist Arbeitszeit: "));
        dayPanel.add(istLabel, "wrap");
        dayPanel.add(new JLabel("Saldo: "));
        dayPanel.add(saldoLabel, "wrap");
        dayPanel.setBorder(BorderFactory.createTitledBorder("Aktueller Tag"));

        vacationPanel.setBorder(BorderFactory.createTitledBorder("Urlaub"));
        vacationPanel.add(new JLabel("Urlaub gesamt: "));
        vacationPanel.add(vacationLabel, "wrap");
        vacationPanel.add(new JLabel("Urlaub unverplant: "));
        vacationPanel.add(remainingVacationLabel, "wrap");
        vacationPanel.add(new JLabel("Abwesenheit: "));
        vacationPanel.add(absenceLabel,"wrap");
        vacationPanel.add(new JLabel("Krankheit: "));
        vacationPanel.add(illnessLabel,"wrap");

        add(userPanel);
        add(dayPanel);
        add(vacationPanel);
        setBorder(BorderFactory.createRaisedSoftBevelBorder());
    }

    private JLabel createValueLabel(String value) {
        JLabel label = new JLabel(value);
        label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize()));
        return label;
    }

    /**
     * Re-reads every value for dk and rewrites all labels, then revalidates and repaints. Unset
     * nodes come back empty through $G and show only the unit, except saldo, which falls back to
     * 00:00.
     */
    public void refreshValues() {
        // The German weekday name is the subscript under the profile in the soll query, so it must
        // equal the day names stored there.
        String weekday = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE", java.util.Locale.GERMAN));
        String initialValues = "";
        String name = "";
        String arbeitszeitProfile = "";
        String soll = "";
        String ist = "";
        String saldo = "";
        String totalVacationDays = "";
        String remainingVacationDays = "";
        String absenceDays ="";
        String illnessDays ="";

        int currentYear = LocalDate.now().getYear();

        // The result is split at "$&" and only its second part is used, as the ist value.
        initialValues = DBHandler.executeCommandInCurrentUCI("W $$getInitialValues^Stechuhr(\""+escapeQuotationMarks(dk)+"\")");
        name = DBHandler.executeCommandInCurrentUCI("W $G(^KZ(\"DIKTAT\",\"" + escapeQuotationMarks(dk) + "\"))").trim();
        // The profile recorded on today's stechuhr entry, keyed by the horolog day number of now;
        // when it is unset, the user's default profile from the parameters is used.
        arbeitszeitProfile = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"stechuhr\",\""+escapeQuotationMarks(dk)+"\","+getHorologDay(getHorolog(Calendar.getInstance()))+",\"worktimeProfile\"))").trim();
        if(arbeitszeitProfile.isEmpty()) {
            arbeitszeitProfile = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"user\",\"" + escapeQuotationMarks(dk) + "\",\"arbeitszeitProfile\"))").trim();
        }
        if(!(arbeitszeitProfile == null || arbeitszeitProfile.isEmpty())) {
            // The profile's worktime for today's weekday, converted by
            // getMinutesInHoursAndMinutes. Without a profile or a value for that weekday, soll
            // stays empty and the label reads " Stunden".
            soll = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"parameter\",\"profiles\",\""+escapeQuotationMarks(arbeitszeitProfile)+"\",\"" + weekday + "\",\"worktime\"))").trim();
            if(!soll.isEmpty()) {
                soll = getMinutesInHoursAndMinutes(Long.parseLong(soll));
            }
        }


        // The second part of initialValues must exist and be numeric; otherwise this line throws
        // and no label is updated.
        ist = getTimeString(Long.parseLong(initialValues.split("\\$\\&")[1]), false);

        // This node has no date subscript; an unset node is shown as 00:00.
        saldo = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"stechuhr\",\""+escapeQuotationMarks(dk)+"\",\"saldo\"))").trim();
        if(!saldo.isEmpty()) {
            saldo = getTimeString(Long.parseLong(saldo), false);
        }
        else {
            saldo = "00:00";
        }

        // Vacation figures come from routines in the current UCI, and absence and illness counts
        // from per-year nodes in the Zerf UCI, all for currentYear.
        totalVacationDays = DBHandler.executeCommandInCurrentUCI("W $$getTotalVacationDaysOfYear^Zeiterfassung(\""+escapeQuotationMarks(dk)+"\","+currentYear+")").trim();

        remainingVacationDays = DBHandler.executeCommandInCurrentUCI("W $$getRemainingVacationDays^Zeiterfassung(\""+escapeQuotationMarks(dk)+"\")").trim();

        absenceDays = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\""+escapeQuotationMarks(dk)+"\","+currentYear+",\"absenceDays\"))").trim();

        illnessDays = DBHandler.executeCommandInZerfUCI("W $G(^ZEITERFASSUNG(\"absence\",\""+escapeQuotationMarks(dk)+"\","+currentYear+",\"illnessDays\"))").trim();

        dkLabel.setText(dk);
        nameLabel.setText(name);
        arbeitszeitLabel.setText(arbeitszeitProfile);
        // The time of this refresh. With no locale given, the weekday here uses the default
        // locale, unlike the German one above.
        dateLabel.setText(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy HH:mm").format(LocalDateTime.now()) + " Uhr");
        sollLabel.setText(soll + " Stunden");
        istLabel.setText(ist + " Stunden");
        saldoLabel.setText(saldo + " Stunden");
        vacationLabel.setText(totalVacationDays + " Tage");
        remainingVacationLabel.setText(remainingVacationDays + " Tage");
        absenceLabel.setText(absenceDays + " Tage");
        illnessLabel.setText(illnessDays + " Tage");

        // Part-time workers see vacation in hours, which replaces the day texts set above. The
        // total is days times hours per vacation day: 30 days at 6.5 gives "195.0 Stunden". Both
        // values must parse as numbers, so totalVacationDays cannot be empty here.
        if(isPartTimeWorker(dk)) {
            double hoursPerVacationDay = Double.parseDouble(DBHandler.executeCommandInCurrentUCI("W $$getHoursPerVacationDay^ZeiterfassungAbsence(\"" + escapeQuotationMarks(dk) + "\")").trim());
            vacationLabel.setText(hoursPerVacationDay*Double.parseDouble(totalVacationDays) + " Stunden");

            double remainingVacationHours = Double.parseDouble(DBHandler.executeCommandInCurrentUCI("W $$getRemainingVacationHours^Zeiterfassung(\""+escapeQuotationMarks(dk)+"\")").trim());
            remainingVacationLabel.setText(remainingVacationHours+" Stunden");
        }

        // The label texts change width after the panel is shown, so the layout is recomputed.
        revalidate();
        repaint();
    }


}
