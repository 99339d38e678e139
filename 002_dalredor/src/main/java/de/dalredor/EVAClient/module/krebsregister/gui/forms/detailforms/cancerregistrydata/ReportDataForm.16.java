package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel for cancer registry report data. Holds the performance-status (ECOG/Karnofsky) and
 * health insurance sections and the code lists for therapy, status and end-of-therapy fields.
 */
public class ReportDataForm extends JPanel {

    /**
     * The gaps are read once when the form is created and shared by all insets in the layout.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private Dimension formTextfieldDimension;         //size for form textfields

    //LEISTUNGSZUSTAND
    private final JPanel plSystem = new JPanel(new GridBagLayout()); //panel for rediobuttons

    /**
     * Holds only the ECOG and Karnofsky selector buttons, so selecting one system deselects the
     * other.
     */
    private final ButtonGroup bgClassification = new ButtonGroup(); //group for selecting a specific system

    //buttons for ECOG
    private final JRadioButton ecog0 = new JRadioButton("0 - Normale, uneingeschränkte Aktivität, wie vor der Erkrankung");
    private final JRadioButton ecog1 = new JRadioButton("1 - Einschränkung bei körperlicher Anstrengung, gehfähig, leichte körperliche Arbeit möglich");
    private final JRadioButton ecog2 = new JRadioButton("2 - Gehfähig, Selbstversorgung möglich, aber nicht arbeitsfähig, kann mehr als 50% der Wachzeit aufstehen");
    private final JRadioButton ecog3 = new JRadioButton("3 - Nur begrenzte Selbstversorgung möglich; 50% oder mehr der Wachzeit an Bett oder Stuhl gebunden ");
    private final JRadioButton ecog4 = new JRadioButton("4 - Völlig pflegebedürftig, keinerlei Selbstversorgung möglich, völlig an Bett oder Stuhl gebunden");

    //buttons for Karnofsky
    private final JRadioButton karnofsky100 = new JRadioButton("100% - Normalzustand, keine Beschwerden, keine manifeste Erkrankung");
    private final JRadioButton karnofsky90 = new JRadioButton("90% - Normale Leistungsfähigkeit, minimale Krankheitssymptome");
    private final JRadioButton karnofsky80 = new JRadioButton("80% - Normale Leistungsfähigkeit mit Anstrengung, geringe Krankheitssymptome");
    private final JRadioButton karnofsky70 = new JRadioButton("70% - Eingeschränkte Leistungsfähigkeit, arbeitsunfähig, kann sich selbst versorgen");
    private final JRadioButton karnofsky60 = new JRadioButton("60% - Eingeschränkte Leistungsfähigkeit, benötigt gelegentlich fremde Hilfe");
    private final JRadioButton karnofsky50 = new JRadioButton("50% - Eingeschränkte Leistungsfähigkeit, braucht krankenpflegerische und ärztliche Betreuung, nicht dauernd bettlägerig");
    private final JRadioButton karnofsky40 = new JRadioButton("40% - Bettlägerig, spezielle Pflege erforderlich");
    private final JRadioButton karnofsky30 = new JRadioButton("30% - Schwer krank, Krankenhauspflege notwendig");
    private final JRadioButton karnofsky20 = new JRadioButton("20% - Schwer krank, Krankenhauspflege und supportive Maßnahmen erforderlich");
    private final JRadioButton karnofsky10 = new JRadioButton("10% - Moribund, Krankheit schreitet schnell fort");

    //unknown status for both classification standards
    private final JRadioButton unknown = new JRadioButton("U - Unbekannt");

    //selectbuttons for ecog or karnofsky table
    private final JRadioButton ecog = new JRadioButton("ECOG");
    private final JRadioButton karnofsky = new JRadioButton("Karnofsky");

    //KOSTENTRÄGER
    private final JPanel plHealthInsurance = new JPanel(new GridBagLayout());
    //texts
    private final JLabel lbVersicherungsart = new JLabel("Versicherungsart:          ");
    private final JLabel lbIknr = new JLabel("IK-Nummer: ");
    private final JLabel lbKrankenkasse = new JLabel("Krankenkasse: ");
    private final JLabel lbVersichertennummer = new JLabel("Versichertennummer: ");
    private final JLabel lbErsatzkode = new JLabel("Ersatzkode: ");
    //combobox
    private final JComboBox cbVersicherungsart = new JComboBox();
    private final ExtendedPopupComboBox cbErsatzkode = new ExtendedPopupComboBox();
    /**
     * Shown only while the insurance type is "sonstige", matching the required marks set by the
     * type listener.
     */
    private final JLabel lbHinweis = new JLabel("<html>Hinweis: Bei Versicherungsart <b>"
+ "sonstige</b> muss entweder <b>"
                                                        + "Ersatzkode</b> <br/> oder <b>Krankenkasse und Versichertenummer</b> angegeben werden."
+ "</html>");
    //textfields
    private final JTextField tfIknr = new JTextField();
    private final JTextField tfKrankenkasse = new JTextField();
    private final JTextField tfVersichertennummer = new JTextField();

    /**
     * Sets the insurance type from the IK number prefix. Text of 3 or fewer characters leaves the
     * type and the fields unchanged. A "16" or "950" prefix selects index 2, and a "10" prefix
     * selects index 1 unless checkIk reports otherwise. Both lock the type combo and disable the
     * insured-number and health-insurance fields. Any other prefix selects index 3 and enables
     * those fields. The indices follow the order of the list from fillKasse().
     */
    private void setKasse() {
        String tmp = tfIknr.getText();
        // checkIk is called before the length check, so it also runs on empty or short text.
        boolean isSonstigerKostentraeger = checkIk(tmp);

        // With length > 3, both the two-character and three-character prefixes below are in range.
        // For example, "9501" matches "950" and "10xy" matches "10".
        if (!tmp.isEmpty() && tmp.length() > 3) {
            if ("16".equals(tmp.substring(0, 2)) || "950".equals(tmp.substring(0, 3))) {
                // setSelectedIndex fires the combo's action listener, so the label and field
                // states are reapplied for the type selected here.
                cbVersicherungsart.setSelectedIndex(2);
                cbVersicherungsart.setEnabled(false);

                tfVersichertennummer.setEnabled(false);
                tfKrankenkasse.setEnabled(false);
            } else if (("10".equals(tmp.substring(0, 2))) && !isSonstigerKostentraeger) {
                cbVersicherungsart.setSelectedIndex(1);
                cbVersicherungsart.setEnabled(false);

                tfVersichertennummer.setEnabled(false);
                tfKrankenkasse.setEnabled(false);
            } else {
                cbVersicherungsart.setSelectedIndex(3);

                tfVersichertennummer.setEnabled(true);
                tfKrankenkasse.setEnabled(true);
            }
        }
    }

    /**
     * Builds the performance-status section. ECOG is selected by default, and switching between
     * ECOG and Karnofsky rebuilds the score list.
     */
    private void fillPlLeistungszustand() {

        //für jeden jButton den aktualisierungsbefehl setzen
        //für ecog
        ecog0.setActionCommand("0");
        // Action commands hold the bare score apart from the display text: 0 to 4 for ECOG, 10 to
        // 100 for Karnofsky and U for unknown.
        ecog1.setActionCommand("1");
        ecog2.setActionCommand("2");
        ecog3.setActionCommand("3");
        ecog4.setActionCommand("4");
        unknown.setActionCommand("U");

        //für Karnofsky
        karnofsky10.setActionCommand("10");
        karnofsky20.setActionCommand("20");
        karnofsky30.setActionCommand("30");
        karnofsky40.setActionCommand("40");
        karnofsky50.setActionCommand("50");
        karnofsky60.setActionCommand("60");
        karnofsky70.setActionCommand("70");
        karnofsky80.setActionCommand("80");
        karnofsky90.setActionCommand("90");
        karnofsky100.setActionCommand("100");

        //für unknown Button
        unknown.setActionCommand("U");

        //Radiobuttons
        ecog.setActionCommand("ECOG");
        karnofsky.setActionCommand("Karnofsky");

        //Ecog und Karnofsky Button in ButtonGroup zusamenfügen
        bgClassification.add(ecog);
        bgClassification.add(karnofsky);

        //default Auswahl
        ecog.setSelected(true);

        // The selector buttons go into the first row of plSystem, with ECOG in column 0 and
        // Karnofsky in column 1.
        plSystem.add(ecog, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plSystem.add(karnofsky, Misc.createGBC(1, 0, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        this.repaintPlLeistungszustand();

        //bei auswahl eines anderen systems wird der leistungszustand neu aufgebaut
        ecog.addActionListener((ActionEvent e) -> {
            // Each selector rebuilds the score list, so only the scale of the selected system is
            // shown.
            repaintPlLeistungszustand();
        });

        karnofsky.addActionListener((ActionEvent e) -> {
            repaintPlLeistungszustand();
        });

        repaintPlLeistungszustand();

    }

    private void fillPlHealthInsurance() {
        ComboBoxUtility.getInstance().fillComboBox(cbVersicherungsart, fillKasse());
        ComboBoxUtility.getInstance().fillComboBox(cbErsatzkode, fillOtherCodes());

        tfIknr.setText(getIKNR());
        tfVersichertennummer.setText(getVersichertennummer());
        tfKrankenkasse.setText(getKrankenkasse());

        cbErsatzkode.setMinimumSize(ReportDataForm.this.formTextfieldDimension);
        cbErsatzkode.setPreferredSize(ReportDataForm.this.formTextfieldDimension);

        // row advances once per label/field pair, so each pair gets its own grid row. The first
        // label uses 0 directly, which equals row at that point.
        int row = 0;
        this.plHealthInsurance.add(lbVersicherungsart, Misc.createGBC(0, 0,
                1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(cbVersicherungsart, Misc.createGBC(1, row,
                -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbIknr, Misc.createGBC(0, ++row,
                1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(tfIknr, Misc.createGBC(1, row,
                -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbKrankenkasse, Misc.createGBC(0, ++row,
                1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(tfKrankenkasse, Misc.createGBC(1, row,
                -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbVersichertennummer, Misc.createGBC(0, ++row,
                1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(tfVersichertennummer, Misc.createGBC(1, row,
                -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbErsatzkode, Misc.createGBC(0, ++row,
                1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(cbErsatzkode, Misc.createGBC(1, row,
                -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbHinweis, Misc.createGBC(0, ++row,
                2, new Insets(mediumGap, mediumGap, mediumGap, mediumGap)));
        // The hint starts hidden and is shown only while "sonstige" is selected.
        this.lbHinweis.setVisible(false);

        // Keeps the form's required fields in step with the selected insurance type.
        cbVersicherungsart.addActionListener((ActionEvent e) -> {
            String tmp = cbVersicherungsart.getSelectedItem().toString();

            if (tmp != null) {
                // "sonstige" enables the substitute code and marks substitute code, health
                // insurance and insured number as required with a red asterisk. It also shows the
                // hint that explains which of them must be given.
                if ("sonstige".equals(tmp)) {
                    cbErsatzkode.setEnabled(true);

                    this.lbErsatzkode.setText("<html>Ersatzkode<span style='color:red'><b>*</b></span> :</html>");
                    this.lbKrankenkasse.setText("<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>");

                    tfKrankenkasse.setEditable(true);
                    tfKrankenkasse.setEnabled(true);

                    this.lbVersichertennummer.setText("<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>");

                    tfVersichertennummer.setEditable(true);
                    tfVersichertennummer.setEnabled(true);

                    this.lbHinweis.setVisible(true);
                } else {
                    // Any other type resets the substitute code to its first entry and disables
                    // it. The substitute-code label is restored to plain text.
                    cbErsatzkode.setSelectedIndex(0);
                    cbErsatzkode.setEnabled(false);

                    this.lbErsatzkode.setText("Ersatzkode: ");

                    this.lbHinweis.setVisible(false);

                    if ("GKV".equals(tmp)) {
                        // For GKV, only fields that are still empty are marked required and
                        // enabled. Filled fields keep their current enabled state.
                        if (tfKrankenkasse.getText().isEmpty()) {
                            this.lbKrankenkasse.setText("<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>");

                            tfKrankenkasse.setEditable(true);
                            tfKrankenkasse.setEnabled(true);
                        }

                        if (tfVersichertennummer.getText().isEmpty()) {
                            this.lbVersichertennummer.setText("<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>");

                            tfVersichertennummer.setEditable(true);
                            tfVersichertennummer.setEnabled(true);
                        }
                    }

                    if ("PKV".equals(tmp)) {
                        // For PKV, the IK number is marked required and enabled only while it is
                        // empty. The insured-number label is restored to plain text.
                        if (tfIknr.getText().isEmpty()) {
                            this.lbIknr.setText("<html>IK-Nummer<span style='color:red'><b>*</b></span> :</html>");

                            tfIknr.setEditable(true);
                            tfIknr.setEnabled(true);
                        }

                        this.lbVersichertennummer.setText("Versichertennummer: ");
                    }
                }
            }
        });

        // The IK field starts disabled. Only the PKV branch of the type listener enables it again,
        // and only while it is empty.
        tfIknr.setEnabled(false);
        // setKasse must run after the type listener is registered, so that the automatic selection
        // updates the labels, fields and hint.
        setKasse();
    }

    /**
     * Each code list starts with the common initial entry from ComboBoxUtility, followed by
     * entries in the form "code: text". Index 0 is therefore always that initial entry.
     */
    private String[] getIntentionSyst() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: kurativ", "P: palliativ", "S: Sonstiges", "X: fehlende Angabe"
        };
    }

    private String[] getKindOfTherapy() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "CH: Chemotherapie", "HO: Hormontherapie", "IM: Immun-/Antikörpertherapie",
            "ZS: zielgerichtete Substanzen", "CI: Chemo- + Immun-/Antikörpertherapie",
            "CZ: Chemotherapie + zielgerichtete Substanzen",
            "CIZ: Chemo- + Immun-/Antikörpertherapie + zielgerichtete Substanzen",
            "IZ: Immun-/Antikörpertherapie + zielgerichtete Substanzen",
            "SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)",
            "AS: Active Surveillance", "WS: Wait and see", "WW: Watchful Waiting", "SO: Sonstiges"
        };
    }

    private String[] getEndeGrundSyst() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "E: Reguläres Ende", "R: reguläres Ende mit Dosisreduktion", "W: reguläres Ende mit Substanzwechsel",
            "A: Abbruch wegen Nebenwirkungen", "P: Abbruch wegen Progress",
            "S: Abbruch aus sonstigen Gründen", "V: Patient verweigert weitere Therapie",
            "T: Patient verstorben", "U: unbekannt"
        };
    }

    private String[] getMeldeanlassV() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "Statusänderung", "Statusmeldung"
        };
    }

    private String[] getFernmetastasenTumorstatus() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: keine Fernmetastasen nachweisbar", "T: Fernmetastasen Residuen", "P: Fernmetastasen Progress",
            "N: Fernmetastasen No Change", "R: neu aufgetretene Fernmetastase(n) bzw. Metastasenrezidiv",
            "F: fraglicher Befund", "U: unbekannt", "X: fehlende Angabe"
        };
    }

    private String[] getGesamtbeurteilungV() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "V: Vollremission (complete remission, CR)", "T: Teilremission (partial remission, PR)",
            "K: keine Änderung (no change, NC)", "P: Progression", "D: divergentes Geschehen",
            "B: klinische Besserung des Zustandes, Kriterien für Teilremission jedoch nicht erfüllt (minimal response, MR",
            "R: Vollremission mit residualen Auffälligkeiten (CRr)", "Y: Rezidiv",
            "U: Beurteilung unmöglich", "X: fehlende Angaben"
        };
    }

    private String[] getLokTumorstatus() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: kein Tumor nachweisbar", "T: Tumorreste (Residualtumor)", "P: Tumorreste (Residualtumor) Progress",
            "N: Tumorreste (Residualtumor) No Change", "R: Lokalrezidiv",
            "F: fraglicher Befund", "U: unbekannt", "X: fehlende Angabe"
        };
    }

    private String[] getLymphknotenTumorstatus() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: kein Lymphknotenbefall nachweisbar", "T: bekannter Lymphknotenbefall Residuen", "P: bekannter Lymphknotenbefall Progress",
            "N: bekannter Lymphknotenbefall No Change", "R: neu aufgetretenes Lymphknotenrezidiv",
            "F: fraglicher Befund", "U: unbekannt", "X: fehlende Angabe"
        };
    }

}
