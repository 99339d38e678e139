/*
 * Builds a read-only Swing header panel that summarizes one patient: name, sex, address, birth
 * date with age, phone numbers, case cards, caretakers, referring doctor, billing status, insurer
 * and the latest entries. Each constructor loads an EVAPatient for a patient ID and then calls
 * initComponents once; no other member refills the labels. initComponents reads two "terminal"
 * settings, builds fonts and icons, fills the value labels from EVAPatient getters and from MUMPS
 * commands sent through the client's connector, asks the server for a background color, and lays
 * four etched sub-panels side by side with an optional remark row below. The label factories read
 * fontPlainUndln, fontBold and guilabelcolor, so those must be set before any label is created.
 */
package de.dalredor.EVAClient.module;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class EvaPatientenKopf extends JPanel {
    /**
     * Source of the connector, UCI, settings, fonts and logger used throughout initComponents.
     */
    private final EVAClientInterface evaClient;
    /**
     * Patient record that every value label is filled from; it is created in the constructor
     * before initComponents runs.
     */
    private final EVAPatient evaPatient;
    /**
     * Patient ID as text, shown as the patient number and spliced into the MUMPS commands sent to
     * the server.
     */
    private final String patientIDString;

    // <editor-fold desc="GUI-Variablen">
    private JPanel centerPanel;
    private JPanel bottomPanel;
    private JPanel panel1;
    private JPanel panel2;
    private JPanel panel3;
    private JPanel panel4;
    private JLabel patientLabel;
    private JLabel adresseLabel;
    private JLabel gDatumLabel;
    private JLabel telefonIconLabel;
    private JLabel patNrLabel;
    private JLabel fallLabel;
    private JLabel markierungLabel;
    private JLabel uebArztLabel;
    private JLabel scheinLabel;
    private JLabel zusatzLabel;
    private JLabel statusLabel;
    private JLabel kasseLabel;
    private JLabel gebOrdnungLabel;
    private JLabel karteLabel;
    private JLabel ordGLabel;
    private JLabel lEinLabel;
    private JLabel hinweisLabel;
    private JLabel patientWertLabel;
    private JLabel geschlechtWertLabel;
    private JLabel strasseWertLabel;
    private JLabel ortWertLabel;
    private JLabel gDatumWertLabel;
    private JLabel telefonNummerWertLabel;
    private JLabel patNrWertLabel;
    private JLabel betreuerWertLabel;
    private JLabel betreuer2WertLabel;
    private JLabel betreuer3WertLabel;
    private JLabel fallWertLabel;
    private JLabel markierungWertLabel;
    private JLabel uebArztWertLabel;
    private JLabel zusatzWertLabel;
    private JLabel statusWertLabel;
    private JLabel kasseWertLabel;
    private JLabel hzvWertLabel;
    private JLabel gebOrdnungWertLabel;
    private JLabel impfDocLabel;
    private JLabel caveLabel;
    private JLabel formularLabel;
    private JLabel scheinWertLabel;
    private JLabel karteWertLabel;
    private JLabel ordGWertLabel;
    private JLabel lEinWertLabel;
    private JLabel hinweisWertLabel;
    private JLabel verstorbenWertLabel;
    /**
     * Fallback header background: white scaled by 0.85, 0.85 and 0.82 gives (216, 216, 209); a
     * valid RGB reply from the server replaces it.
     */
    private Color guibackgroundcolor = new Color(Math.max((int) (Color.white.getRed() * .85), 0),
                                                 Math.max((int) (Color.white.getGreen() * .85), 0),
                                                 Math.max((int) (Color.white.getBlue() * .82), 0));
    /**
     * Text color of the caption labels: blue (0, 0, 255) scaled by 0.85, 0.85 and 0.5 gives (0, 0,
     * 127).
     */
    private final Color guilabelcolor;
    private Icon phoneIcon;
    private Icon maleIcon;
    private Icon femaleIcon;
    private Font fontPlainUndln;
    private Font fontBold;
    /**
     * Single character placed in verstorbenWertLabel when the patient has a death date.
     */
    private final char[] outlinedLatinCross = new char[]{0x271F};

    /**
     * Color table indexed by the headremarkcolor setting to color the remark text.
     */
    private final Color[] color;
    /**
     * Index into color for the remark text; stays 1 when the setting is missing or is not an
     * integer.
     */
    private int headremarkrowcolor = 1;
    /**
     * Whether the bottom remark row is built; true unless the "Headremarkrow" setting says
     * otherwise.
     */
    private boolean headremarkrowshow = true;
    // </editor-fold>

    public EvaPatientenKopf(EVAClientInterface evaClient) {
        // Uses the client's current patient ID; color and guilabelcolor must be set before
        // initComponents because the label factories and the remark row read them.
        this.evaClient = evaClient;
        this.color = MumpsHelper.getMumpsColorArray();
        this.guilabelcolor = new Color(Math.max((int) (Color.blue.getRed() * .85), 0),
                                       Math.max((int) (Color.blue.getGreen() * .85), 0),
                                       Math.max((int) (Color.blue.getBlue() * .5), 0));
        evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), evaClient.getPatientID());
        patientIDString = "" + evaClient.getPatientID();

        initComponents();

    }

    /**
     * Same as the other constructor but for a given patient ID, so a header can be built for a
     * patient other than the client's current one.
     */
    public EvaPatientenKopf(EVAClientInterface evaClient, Long patientID) {
        this.evaClient = evaClient;
        this.color = MumpsHelper.getMumpsColorArray();
        this.guilabelcolor = new Color(Math.max((int) (Color.blue.getRed() * .85), 0),
                                       Math.max((int) (Color.blue.getGreen() * .85), 0),
                                       Math.max((int) (Color.blue.getBlue() * .5), 0));
        evaPatient = new EVAPatient(evaClient.getEVAConnector(), evaClient.getUCI(), patientID);
        patientIDString = "" + patientID;

        initComponents();

    }

    // <editor-fold defaultstate="collapsed" desc="Initialisieren">
    private void initComponents() {
        // The remark color is read only when the row is shown; a parse failure keeps the default
        // index 1.
        ConfigurableObject.ConfigurableObjectSetting headremarkrowshowSetting = evaClient.getSettings("terminal").getSetting("Headremarkrow");
        if (headremarkrowshowSetting != null)
            headremarkrowshow = (Boolean) headremarkrowshowSetting.getRef().value;
        if (headremarkrowshow) {
            ConfigurableObject.ConfigurableObjectSetting headremarkrowcolorSetting = evaClient.getSettings("terminal").getSetting("headremarkcolor");
            if (headremarkrowcolorSetting != null) {
                try {
                    headremarkrowcolor = Integer.parseInt((String) headremarkrowcolorSetting.getRef().value);
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
        }

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.BLACK, 1, true));
        Map<TextAttribute, Object> attributes = new Hashtable<>();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        // Both fonts are 13 points times the client's size factor, truncated; for example a factor
        // of 1.5 gives 19 points.
        fontPlainUndln = new Font("Dialog", Font.PLAIN, (int) (13 * evaClient.getFontSizeFactor())).deriveFont(attributes);
        fontBold = new Font("Dialog", Font.BOLD, (int) (13 * evaClient.getFontSizeFactor()));

        String iconSize;
        // Icon set size follows the bold font size: 13 points gives "16", 26 gives "22", 40 gives
        // "32", and 48 or more gives "48".
        int fontSize = fontBold.getSize();
        // <editor-fold defaultstate="collapsed" desc="IconSize">
        if (fontBold.getSize() < 22)
            iconSize = "16";
        else if (fontSize > 21 && fontSize < 32)
            iconSize = "22";
        else if (fontSize > 31 && fontSize < 48)
            iconSize = "32";
        else
            iconSize = "48";
        // </editor-fold>

        phoneIcon = Icons.getImageIcon(iconSize, "actions", "call-start");
        maleIcon = Icons.getImageIcon(iconSize, "medical", "Male symbol");
        femaleIcon = Icons.getImageIcon(iconSize, "medical", "Female symbol");

        // <editor-fold defaultstate="collapsed" desc="Panel init">
        centerPanel = new JPanel(new MigLayout("fill"));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        bottomPanel = new JPanel(new MigLayout());
        bottomPanel.setBorder(BorderFactory.createEtchedBorder());

        // All four columns share the same look; their backgrounds are set later only if the server
        // returns a usable color.
        panel1 = createSubPanel();
        panel2 = createSubPanel();
        panel3 = createSubPanel();
        panel4 = createSubPanel();
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="Label instanziieren">
        patientLabel = createbezeichnerLabel("Patient");
        adresseLabel = createbezeichnerLabel("Adresse");
        gDatumLabel = createbezeichnerLabel("G.-Datum");
        telefonIconLabel = new JLabel(phoneIcon);
        patNrLabel = createbezeichnerLabel("Pat.-Nr.");
        fallLabel = createbezeichnerLabel("Fall");
        markierungLabel = createbezeichnerLabel("Markierung");
        uebArztLabel = createbezeichnerLabel("Üb.-Arzt");
        scheinLabel = createbezeichnerLabel("Schein");
        zusatzLabel = createbezeichnerLabel("Zusatz");
        statusLabel = createbezeichnerLabel("Status");
        kasseLabel = createbezeichnerLabel("Kasse");
        gebOrdnungLabel = createbezeichnerLabel("Geb.-Ordnung");
        karteLabel = createbezeichnerLabel("Karte");
        ordGLabel = createbezeichnerLabel("Ord.G.");
        lEinLabel = createbezeichnerLabel("L.Ein.");
        hinweisLabel = createbezeichnerLabel("Hinweis");
        // The remark caption sits alone in the bottom row, so it is aligned left.
        hinweisLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="Werte-Label instanziieren">
        patientWertLabel = createWertLabel();
        // The sex label is created without the bold font because it usually shows an icon; for U,
        // X and D it gets monoFont below.
        geschlechtWertLabel = new JLabel("");
        strasseWertLabel = createWertLabel();
        ortWertLabel = createWertLabel();
        gDatumWertLabel = createWertLabel();
        telefonNummerWertLabel = createWertLabel();
        patNrWertLabel = createWertLabel();
        betreuerWertLabel = createWertLabel();
        betreuer2WertLabel = createWertLabel();
        betreuer3WertLabel = createWertLabel();
        fallWertLabel = createWertLabel();
        markierungWertLabel = createWertLabel();
        uebArztWertLabel = createWertLabel();
        scheinWertLabel = createWertLabel();
        zusatzWertLabel = createWertLabel();
        statusWertLabel = createWertLabel();
        hzvWertLabel = createWertLabel();
        kasseWertLabel = createWertLabel();
        gebOrdnungWertLabel = createWertLabel();
        impfDocLabel = new JLabel("");
        // The circle is the font size plus 2 pixels square, for example 14 pixels for a 12-point
        // font; its fill color comes from setImpfDocAmpelText.
        impfDocLabel.setIcon(new CircleIcon(impfDocLabel.getFont().getSize() + 2));
        caveLabel = createWertLabel();
        formularLabel = createWertLabel();
        karteWertLabel = createWertLabel();
        ordGWertLabel = createWertLabel();
        lEinWertLabel = createWertLabel();
        hinweisWertLabel = createWertLabel();
        verstorbenWertLabel = createWertLabel();
        // </editor-fold>

        Font monoFont = evaClient.getPlainMonospacedFont().deriveFont(Font.BOLD, getFont().getSize2D() + 2);
        try {
            // Title, name suffix, prefix and surname are joined with spaces, then runs of two or
            // more spaces are collapsed and the ends trimmed, so empty parts leave no gaps; for
            // example empty title and suffix, prefix "von" and surname "Berg" give "von Berg, "
            // followed by the first name.
            patientWertLabel.setText((evaPatient.getTitel() + " " + evaPatient.getNamensZusatz() + " " + evaPatient.getNamensVorsatz() + " " + evaPatient.getNachname()).replaceAll(" {2,}", " ").trim() + ", " + evaPatient.getVorname());
            String geschlecht = evaPatient.getGeschlecht();
            // <editor-fold defaultstate="collapsed" desc="Geschlecht-Icons">
            switch (geschlecht) {
                case "M" -> {
                    geschlechtWertLabel.setIcon(maleIcon);
                    geschlechtWertLabel.setToolTipText("Geschlecht männlich");
                }
                case "W" -> {
                    geschlechtWertLabel.setIcon(femaleIcon);
                    geschlechtWertLabel.setToolTipText("Geschlecht weiblich");
                }
                case "U", "X", "D" -> {
                    geschlechtWertLabel.setText(geschlecht);
                    geschlechtWertLabel.setFont(monoFont);
                    switch (geschlecht) {
                        case "U" -> geschlechtWertLabel.setToolTipText("Geschlecht unbekannt");
                        case "X" -> geschlechtWertLabel.setToolTipText("Geschlecht unbestimmt");
                        case "D" -> geschlechtWertLabel.setToolTipText("Geschlecht divers");
                    }
                }
            }
            // </editor-fold>
            geschlechtWertLabel.setHorizontalAlignment(SwingConstants.CENTER);
            if (evaPatient.getVerstorbenAm() != null) {
                verstorbenWertLabel.setText(String.valueOf(outlinedLatinCross));
                verstorbenWertLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // The marker is enlarged by 20 points over the label's bold font, and the death
                // date appears only in the tooltip as dd.MM.yyyy.
                verstorbenWertLabel.setFont(verstorbenWertLabel.getFont().deriveFont(verstorbenWertLabel.getFont().getSize2D() + 20));
                verstorbenWertLabel.setToolTipText("Verstorben am " + evaPatient.getVerstorbenAm().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            }
            strasseWertLabel.setText(evaPatient.getStrasse());
            ortWertLabel.setText(evaPatient.getOrt());
            if (evaPatient.getGeburtsdatum() != null) {
                // Age in whole years from the birth date converted in the system time zone up to
                // today; a birthday not yet reached this year counts one year less than the
                // difference of the year numbers.
                LocalDate gDate = evaPatient.getGeburtsdatum().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                int age = Period.between(gDate, LocalDate.now()).getYears();
                gDatumWertLabel.setText(evaPatient.getGeburtsdatumAsString() + " (" + age + " J)");
            }

            String telefonString = evaPatient.getTelefonnummer();
            // Mobile and other numbers are appended with ", " only when non-empty, so the landline
            // is always first, even if empty.
            if (!evaPatient.getMobiltelefonNummer().isEmpty()) telefonString = telefonString + ", " + evaPatient.getMobiltelefonNummer();
            if (!evaPatient.getSonstigeTelefonNummer().isEmpty()) telefonString = telefonString + ", " + evaPatient.getSonstigeTelefonNummer();
            telefonNummerWertLabel.setText(telefonString);
            patNrWertLabel.setText(patientIDString);
            // <editor-fold defaultstate="collapsed" desc="Fall">
            patNrWertLabel.setForeground(Color.BLUE);
            if (evaPatient.isHauptkarte()) {
                // A main card lists at most its first three secondary cards, joined by ", "; with
                // "a,b,c,d" the text is "a, b, c,…". A secondary card shows its main card instead.
                String[] nebenKarten = evaPatient.getNebenkarten().split(",");
                String txt = "";
                for (int i = 0; i < Math.min(nebenKarten.length, 3); i++) {
                    txt = txt + ((!txt.isEmpty()) ? ", " : "") + nebenKarten[i];
                }
                if (nebenKarten.length > 3)
                    txt = txt + ",…";
                fallWertLabel.setText(txt);
            } else {
                fallWertLabel.setText(evaPatient.getHauptkarte());
            }
            // </editor-fold>
            markierungWertLabel.setText(evaPatient.getMarkierung());
            markierungWertLabel.setForeground(Color.MAGENTA);

            if (evaClient.getEVAConnector() != null) {
                // <editor-fold defaultstate="collapsed" desc="Üb.-Arzt">
                EVAUeberweisenderArzt arzt;
                // If the "HARZT" parameter node exists the row is relabeled "Hausarzt" and the
                // patient's family doctor is looked up; otherwise the MUMPS command writes the
                // patient's stored "UA" value and that output is used as the doctor ID. With no
                // doctor found the value label stays empty.
                if (evaClient.getEVAConnector().existsNode(evaClient.getUCI(), "^PRM(\"KOPF\",\"HARZT\")")) {
                    uebArztLabel.setText("Hausarzt");
                    arzt = evaPatient.getDoctorByID(evaPatient.getHausarzt());
                } else {
                    String cmd = "N PNR S PNR=\"" + patientIDString + "\" W $G(^SQ($E(TAJ,1,4)_($E(TA,3,4)-1\\3+1),PNR,\"UA\"))";
                    arzt = evaPatient.getDoctorByID(evaClient.getEVAConnector().executeCommandWithoutStringTranslation(evaClient.getUCI(), cmd));
                }
                String arztString = "";
                if (arzt != null) {
                    arztString = arzt.getNachname() + " " + arzt.getVorname();
                    uebArztWertLabel.setText(arztString);
                }
                // </editor-fold>
            }

            scheinWertLabel.setText(evaPatient.getScheine());
            // The server's literal text "fehlt" is highlighted in red; the same check is made for
            // Karte and Ord.G. below.
            if (scheinWertLabel.getText().equals("fehlt")) {
                scheinWertLabel.setForeground(Color.RED);
            }
            zusatzWertLabel.setText("");
            statusWertLabel.setText(evaPatient.getStatus());
            gebOrdnungWertLabel.setText(evaPatient.getGO());
            // The IVSTAT reply is shown as is and also decides, further down, whether hzvWertLabel
            // is placed and which background parameter is sent.
            String cmd = "W $$IVSTAT^XKOPFJ(\"" + patientIDString + "\")";
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
            hzvWertLabel.setText(text);

            // Prefix checks run in order, so "H+V F+b…" turns blue before the broader "H+V" test
            // in the red branch; text matching neither branch keeps the default color.
            if (text.startsWith("H+V F+b") || text.startsWith("H+ F+b") || text.startsWith("H+b") || text.startsWith("F+b")) {
                hzvWertLabel.setForeground(Color.BLUE);
            } else if (text.startsWith("H+V F+ ") || text.startsWith("H+ F+ ") || text.startsWith("H+V") || text.startsWith("H+ ") || text.startsWith("F+ ")) {
                hzvWertLabel.setForeground(Color.RED);
            }
            kasseWertLabel.setText(evaPatient.getKasse());
            // Only the first two characters of the vaccination status pick the color that the
            // circle icon is painted with.
            setImpfDocAmpelText(impfDocLabel, evaPatient.getImpfdoc());
            // Shows only "C" when any cave text exists, not the text itself.
            caveLabel.setText(!evaPatient.getCave().isEmpty() ? "C" : "");
            caveLabel.setForeground(Color.RED);
            formularLabel.setText("");
            formularLabel.setForeground(Color.BLUE);
            karteWertLabel.setText(evaPatient.getLET());
            if (karteWertLabel.getText().equals("fehlt")) {
                karteWertLabel.setForeground(Color.RED);
            }
            ordGWertLabel.setText(evaPatient.getOrdination());
            if (ordGWertLabel.getText().equals("fehlt")) {
                ordGWertLabel.setForeground(Color.RED);
            }
            lEinWertLabel.setText(evaPatient.getLastEntry());
            if (headremarkrowshow) {
                // Wrapping in html lets the label render markup in the remark and wrap it.
                hinweisWertLabel.setText("<html>" + evaPatient.getHinweis() + "</html>");
                hinweisWertLabel.setForeground(color[headremarkrowcolor]);
            }

            // <editor-fold defaultstate="collapsed" desc="Patientenkopf-Hintergrundfarbe">
            int param = 0;
            // Background parameter: 0 by default, 1 when the Schein text starts with "P", 2 when a
            // non-empty IVSTAT text exists; the Schein test wins if both hold.
            if (scheinWertLabel.getText().startsWith("P")) {
                param = 1;
            } else if (!hzvWertLabel.getText().isBlank()) {
                param = 2;
            }
            String cmd1 = "W $$GetKopfFarbe^XKOPFJ(" + param + ")";
            String[] rgb = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd1).split("\\,");

            // The reply must split into exactly three comma-separated parts; if parsing fails the
            // earlier default color is still applied, and with any other part count all panels
            // keep their Swing default background.
            if (rgb.length == 3) {
                try {
                    guibackgroundcolor = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
                } catch (RuntimeException e) {
                    //ignore
                }
                panel1.setBackground(guibackgroundcolor);
                panel2.setBackground(guibackgroundcolor);
                panel3.setBackground(guibackgroundcolor);
                panel4.setBackground(guibackgroundcolor);
                centerPanel.setBackground(guibackgroundcolor);
                bottomPanel.setBackground(guibackgroundcolor);
            }
            // </editor-fold>

            String betreuerkuerzel = evaPatient.getBetreuer();
            if (betreuerkuerzel.isEmpty()) {
                // Three spaces keep an empty caretaker badge as wide as a three-letter one in the
                // monospaced font, so the three badges stay aligned.
                betreuerkuerzel = "   ";
            }
            betreuerWertLabel.setText(betreuerkuerzel);
            betreuerWertLabel.setHorizontalAlignment(SwingConstants.CENTER);
            betreuerWertLabel.setFont(monoFont);
            betreuerWertLabel.setOpaque(true);
            betreuerWertLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
            // Index 0 is the text color and 1 the background; without a caretaker color the badge
            // takes the header background, but only when that background was applied.
            Color[] betreuerFarbe = evaPatient.getBetreuerFarbe();
            if (betreuerFarbe != null) {
                betreuerWertLabel.setBackground(betreuerFarbe[1]);
                betreuerWertLabel.setForeground(betreuerFarbe[0]);
            } else if (rgb.length == 3) {
                betreuerWertLabel.setBackground(guibackgroundcolor);
            }

            betreuerkuerzel = evaPatient.getBetreuer2();
            if (betreuerkuerzel.isEmpty()) {
                betreuerkuerzel = "   ";
            }
            betreuer2WertLabel.setText(betreuerkuerzel);
            betreuer2WertLabel.setHorizontalAlignment(SwingConstants.CENTER);
            betreuer2WertLabel.setFont(monoFont);
            betreuer2WertLabel.setOpaque(true);
            betreuer2WertLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
            betreuerFarbe = evaPatient.getBetreuer2Farbe();
            if (betreuerFarbe != null) {
                betreuer2WertLabel.setBackground(betreuerFarbe[1]);
                betreuer2WertLabel.setForeground(betreuerFarbe[0]);
            } else if (rgb.length == 3) {
                betreuer2WertLabel.setBackground(guibackgroundcolor);
            }

            betreuerkuerzel = evaPatient.getBetreuer3();
            if (betreuerkuerzel.isEmpty()) {
                betreuerkuerzel = "   ";
            }
            betreuer3WertLabel.setText(betreuerkuerzel);
            betreuer3WertLabel.setHorizontalAlignment(SwingConstants.CENTER);
            betreuer3WertLabel.setFont(monoFont);
            betreuer3WertLabel.setOpaque(true);
            betreuer3WertLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
            betreuerFarbe = evaPatient.getBetreuer3Farbe();
            if (betreuerFarbe != null) {
                betreuer3WertLabel.setBackground(betreuerFarbe[1]);
                betreuer3WertLabel.setForeground(betreuerFarbe[0]);
            } else if (rgb.length == 3) {
                betreuer3WertLabel.setBackground(guibackgroundcolor);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            // On a server error the remaining labels stay as created and the panel is still
            // assembled below, so a partly filled header is shown rather than none.
            evaClient.getLogger().log(Level.SEVERE, "EVA-Patientenkopfdaten konnten nicht geladen werden", ex);
        }

        // <editor-fold defaultstate="collapsed" desc="Zusammenbauen">
        panel1.add(patientLabel, "cell 0 0");
        // Several components in the same MigLayout cell flow in one line; "gap push" moves the
        // death marker and the phone icon to the right end.
        panel1.add(patientWertLabel, "cell 1 0, span");
        panel1.add(verstorbenWertLabel, "cell 1 0, gap push");
        panel1.add(geschlechtWertLabel, "cell 1 0, gap para");
        panel1.add(adresseLabel, "cell 0 1");
        panel1.add(strasseWertLabel, "cell 1 1, span");
        panel1.add(ortWertLabel, "cell 1 2, span");
        panel1.add(gDatumLabel, "cell 0 3");
        panel1.add(gDatumWertLabel, "cell 1 3");
        panel1.add(telefonIconLabel, "cell 2 3, gap push");
        panel1.add(telefonNummerWertLabel, "cell 2 3, gap para");
        panel2.add(patNrLabel, "cell 0 0");
        panel2.add(patNrWertLabel, "cell 1 0");
        // The three caretaker badges share the patient number's cell and are pushed right,
        // separated by paragraph gaps.
        panel2.add(betreuerWertLabel, "cell 1 0, gap push");
        panel2.add(betreuer2WertLabel, "cell 1 0, gap para");
        panel2.add(betreuer3WertLabel, "cell 1 0, gap para");
        panel2.add(fallLabel, "cell 0 1");
        panel2.add(fallWertLabel, "cell 1 1");
        panel2.add(markierungLabel, "cell 0 2");
        panel2.add(markierungWertLabel, "cell 1 2, span 2");
        panel2.add(uebArztLabel, "cell 0 3");
        panel2.add(uebArztWertLabel, "cell 1 3, span 2");

        panel3.add(scheinLabel, "cell 0 0");
        panel3.add(scheinWertLabel, "cell 1 0, span 3");
        panel3.add(zusatzLabel, "cell 0 1");
        panel3.add(zusatzWertLabel, "cell 1 1, span 3");
        panel3.add(statusLabel, "cell 0 2");
        panel3.add(statusWertLabel, "cell 1 2");
        panel3.add(gebOrdnungLabel, "cell 2 2");
        panel3.add(gebOrdnungWertLabel, "cell 3 2");
        panel3.add(kasseLabel, "cell 0 3");
        // When an IVSTAT text exists it shares the Kasse row's cell and is placed before the
        // insurer name.
        if (!hzvWertLabel.getText().isBlank()) {
            panel3.add(hzvWertLabel, "cell 1 3, span 3");
        }
        panel3.add(kasseWertLabel, "cell 1 3, span 3");

        panel4.add(impfDocLabel, "cell 0 0");
        panel4.add(caveLabel, "cell 0 0, gap para");
        panel4.add(karteLabel, "cell 0 1");
        panel4.add(karteWertLabel, "cell 1 1");
        panel4.add(ordGLabel, "cell 0 2");
        panel4.add(ordGWertLabel, "cell 1 2");
        panel4.add(lEinLabel, "cell 0 3");
        panel4.add(lEinWertLabel, "cell 1 3, span 2");

        centerPanel.add(panel1, "grow");
        centerPanel.add(panel2, "grow");
        centerPanel.add(panel3, "grow");
        centerPanel.add(panel4, "grow");
        // The remark row and its panel are added only when enabled; otherwise the labels are
        // filled but never shown.
        if (headremarkrowshow) {
            bottomPanel.add(hinweisLabel);
            bottomPanel.add(hinweisWertLabel, "gap para");
        }

        add(centerPanel, BorderLayout.CENTER);
        if (headremarkrowshow) add(bottomPanel, BorderLayout.SOUTH);
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="JLabel erstellen">
    private JLabel createbezeichnerLabel(String text) {
        // Caption label: underlined plain font in guilabelcolor; this reads fields set in
        // initComponents and the constructor, so it must be called after both.
        JLabel bLabel = new JLabel(text);
        bLabel.setFont(fontPlainUndln);
        bLabel.setForeground(guilabelcolor);
        return bLabel;
    }

    private JLabel createWertLabel() {
        // Value label: bold font, default color; callers change the color per field.
        JLabel wLabel = new JLabel();
        wLabel.setFont(fontBold);
        return wLabel;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Subpanel erstellen">
    private JPanel createSubPanel() {
        // Opaque so that a background set later is actually painted.
        JPanel subPanel = new JPanel(new MigLayout("fill"));
        subPanel.setOpaque(true);
        subPanel.setBorder(BorderFactory.createEtchedBorder());
        return subPanel;
    }

    // </editor-fold>
    private void setImpfDocAmpelText(JLabel label, String value) {
        // Values shorter than two characters leave the color unchanged; unknown two-letter
        // prefixes give gray.
        if (value.length() > 1) {
            switch (value.substring(0, 2)) {
                case "Ke" -> label.setForeground(Color.WHITE);
                case "Ro" -> label.setForeground(Color.RED);
                case "Gr" -> label.setForeground(Color.GREEN);
                case "Ge" -> label.setForeground(Color.YELLOW);
                case "Wi" -> label.setForeground(Color.MAGENTA);
                case "Ve" -> label.setForeground(Color.BLACK);
                case "Un" -> label.setForeground(Color.LIGHT_GRAY);
                default -> label.setForeground(Color.GRAY);
            }
        }
    }

    /**
     * Square filled circle used as the vaccination status light; its side length is fixed at
     * construction.
     */
    private class CircleIcon implements Icon {
        private final int size;

        public CircleIcon(int aSize) {
            this.size = aSize;
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Fills with the Graphics' current color, which in Swing starts as the label's
            // foreground, so the status color becomes the fill, then draws a black outline over
            // it.
            g.fillOval(x, y, size, size);
            g.setColor(Color.black);
            g.drawOval(x, y, size, size);
            g.dispose();
        }
    }
}
