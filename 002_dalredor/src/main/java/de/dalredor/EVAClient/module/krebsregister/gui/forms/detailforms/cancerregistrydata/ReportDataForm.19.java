package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This panel lays out the detail inputs of the malignant melanoma and Darm modules. The two fill
 * methods place label and input pairs in two GridBagLayout columns, labels at x 0 and inputs at x
 * 1.
 */
public class ReportDataForm extends JPanel {

    private final JPanel plModulMalignesMelanom = new JPanel(new GridBagLayout());
    private final JTextField tfSicherheitsabstandPrimaertumor = new JTextField(20);
    private final JTextField tfTumordicke = new JTextField(20);
    private final JTextField tfLDH = new JTextField(20);

    private final JComboBox cbUlzeration = new JComboBox<>();

    private final JPanel plModulDarm = new JPanel(new GridBagLayout());

    private final JComboBox cbRASMutation = new JComboBox<>();
    private final JComboBox cbASA = new JComboBox<>();
    private final JComboBox cbGradRektumAnastomoseninsuffizienz = new JComboBox<>();
    private final JComboBox cbRektumAnzeichnungStomaposition = new JComboBox<>();
    private final JComboBox cbArtEingriff = new JComboBox<>();
    private final JComboBox cbRektumQualitaetTME = new JComboBox<>();
    private final JTextField tfRektumAbstandAnokutanlinie = new JTextField(20);
    private final JTextField tfRektumAbstandAboralerResektionsrand = new JTextField(20);
    private final JTextField tfRektumAbstandCircResektionsebene = new JTextField(20);
    private final JTextField tfRektumMRTDuennschichtAngabemesorektaleFaszie = new JTextField(20);

    private final JLabel lbRektumAbstandAnokutanlinie = new JLabel("Rektum Abstand Anokutanlinie");
    private final JLabel lbRektumAbstandAboralerResektionsrand = new JLabel("Rektum Abstand aboraler Resektionsrand");
    private final JLabel lbRektumAbstandCircResektionsebene = new JLabel("Rektum Abstand circ Resektionsebene");
    private final JLabel lbRektumQualitaetTME = new JLabel("Rektum Qualität TME");
    private final JLabel lbRektumMRTDuennschichtAngabemesorektaleFaszie = new JLabel("Rektum MRT Dünnschicht Angabe mesorektale Faszie");
    private final JLabel lbArtEingriff = new JLabel("Modalität der Eingriffsdurchführung");
    private final JLabel lbRektumAnzeichnungStomaposition = new JLabel("Präoperative Anzeichnung der Stomaposition");
    private final JLabel lbGradRektumAnastomoseninsuffizienz = new JLabel("Grad Rektum Anastomoseninsuffizienz");
    private final JLabel lbASA = new JLabel("ASA");
    private final JLabel lbRASMutation = new JLabel("RAS Mutation");

    /**
     * These gaps are read once, when the form is constructed, and are shared by every Insets built
     * below.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    /**
     * Can be "Diagnose", "OP" or "Verlauf".
     */
    private final String reportingType;

    /**
     * Each option getter returns a new array whose first entry is the initial placeholder from
     * ComboBoxUtility. The coded entries follow the "code: text" pattern, with the code before the
     * colon.
     */
    private String[] getRezeptorstatus() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "P: Positiv",
            "N: Negativ",
            "U: Unbekannt"
        };
    }

    private String[] getGradProstata() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "1",
            "2",
            "3",
            "4",
            "5"
        };
    }

    private String[] getAnlass() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "O: Op",
            "S: Stanze",
            "U: Unbekannt"
        };
    }

    /**
     * The values are strings, not numbers: "7a" and "7b" sit between "7" and "8", and there is no
     * "1".
     */
    private String[] getErgebnis() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "7a",
            "7b",
            "8",
            "9",
            "10"
        };
    }

    private String[] getGradDarm() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "1: Grad 1 (gut)",
            "2: Grad 2 (moderat)",
            "3: Grad 3 (schlecht)",
            "P: PME durchgeführt",
            "L: Lokale Exzision durchgeführt",
            "A: Andere Operation durchgeführt",
            "U: Unbekannt"
        };
    }

    private String[] getRASMutation() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "W: Wildtyp",
            "M: Mutation",
            "U: Unbekannt"
        };
    }

    private String[] getASA() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "1: Normaler, ansonsten gesunder Patient",
            "2: Patient mit leichter Allgemeinerkrankung",
            "3: Patient mit schwerer Allgemeinerkrankung und Leistungseinschränkung",
            "4: Patient mit inaktivierender Allgemeinerkrankung, ständige Lebensbedrohung",
            "5: Moribunder Patient"
        };
    }

    private String[] getEingriff() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "E: Elektiveingriff",
            "N: Notfalleingriff",
            "U: Unbekannt"
        };
    }

    private String[] getAnzeichnung() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "D: Anzeichnung durchgeführt",
            "N: Anzeichnung nicht durchgeführt",
            "K: Kein Stoma",
            "S: Stoma angelegt, Anzeichnung nicht bekannt",
            "U: Unbekannt"
        };
    }

    private String[] getGradDarm2() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "B: Anastomoseninsuffizienz Grad B",
            "C: Anastomoseninsuffizienz Grad C",
            "K: Keine Insuffizienz oder höchstens Grad A",
            "U: Unbekannt"
        };
    }

    /**
     * This builds the malignant melanoma module. Which rows appear depends on reportingType. The
     * labels are created anew on each call, unlike the Darm labels, which are fields.
     */
    private void fillPlModulMalignesMelanom() {
        int row = 0;
        ComboBoxUtility.getInstance().fillComboBox(cbUlzeration, ComboBoxUtility.getInstance().getJNU());
        JLabel lbSicherheitsabstandPrimaertumor = new JLabel("Sicherheitsabstand Primaertumor");
        JLabel lbTumordicke = new JLabel("Tumordicke");
        JLabel lbLDH = new JLabel("LDH");
        JLabel lbUlzeration = new JLabel("Ulzeration");
        tfSicherheitsabstandPrimaertumor.setToolTipText("Minimaler Sicherheitsabstand zum Primärtumor in Millimeter");
        // The 0.1 to 99.0 mm range is given only as a tooltip hint; tfTumordicke is a plain text
        // field.
        tfTumordicke.setToolTipText("Tumordicke in mm (0.1 mm - 99.0 mm)");
        tfLDH.setToolTipText("LDH-Wert in Unit/Liter (U/l)");
        // The string literal is the receiver of equals, so a null reportingType fails both checks
        // and the melanoma panel stays empty. "Diagnose" shows all four rows, "OP" only the first
        // three, and "Verlauf" only LDH.
        if ("Diagnose".equals(reportingType) || "OP".equals(reportingType)) {
            // Only the first row gets a mediumGap top inset; later rows use zeroGap, so spacing
            // appears only above the block. Value columns use a left inset of 0 so each field sits
            // right against its label's mediumGap.
            plModulMalignesMelanom.add(lbSicherheitsabstandPrimaertumor, Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(tfSicherheitsabstandPrimaertumor, Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
            row++;
            plModulMalignesMelanom.add(lbTumordicke, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(tfTumordicke, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
            row++;
            plModulMalignesMelanom.add(lbUlzeration, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(cbUlzeration, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        }
        // The row increment sits inside this block, so LDH goes below Ulzeration at row 3 for
        // "Diagnose" but at row 1 for "Verlauf". In that case row 0 stays empty, and GridBagLayout
        // gives it no height. The top inset here is always zeroGap, even when LDH is the only row.
        if ("Diagnose".equals(reportingType) || "Verlauf".equals(reportingType)) {
            row++;
            plModulMalignesMelanom.add(lbLDH, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(tfLDH, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        }
        // This revalidates and repaints the whole form, not just the sub-panel, so components
        // added after the form is visible get laid out and drawn.
        revalidate();
        repaint();
    }

    /**
     * This builds the Darm module with ten label/input rows, one per row index from 0 to 9,
     * whatever the reportingType.
     */
    private void fillPlModulDarm() {
        int row = 0;
        ComboBoxUtility.getInstance().fillComboBox(cbRektumQualitaetTME, getGradDarm());
        ComboBoxUtility.getInstance().fillComboBox(cbArtEingriff, getEingriff());
        ComboBoxUtility.getInstance().fillComboBox(cbRektumAnzeichnungStomaposition, getAnzeichnung());
        ComboBoxUtility.getInstance().fillComboBox(cbGradRektumAnastomoseninsuffizienz, getGradDarm2());
        ComboBoxUtility.getInstance().fillComboBox(cbASA, getASA());
        ComboBoxUtility.getInstance().fillComboBox(cbRASMutation, getRASMutation());
        // The panel is cleared before rebuilding, so repeated calls do not pile up rows. The
        // labels, text fields and combo boxes are final fields, so the same instances are re-added
        // and any text typed into them stays.
        plModulDarm.removeAll();
        plModulDarm.add(lbRektumAbstandAnokutanlinie, Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumAbstandAnokutanlinie, Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumAbstandAboralerResektionsrand, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumAbstandAboralerResektionsrand, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumAbstandCircResektionsebene, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumAbstandCircResektionsebene, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumQualitaetTME, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbRektumQualitaetTME, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumMRTDuennschichtAngabemesorektaleFaszie, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumMRTDuennschichtAngabemesorektaleFaszie, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbArtEingriff, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbArtEingriff, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumAnzeichnungStomaposition, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbRektumAnzeichnungStomaposition, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbGradRektumAnastomoseninsuffizienz, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbGradRektumAnastomoseninsuffizienz, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbASA, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbASA, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRASMutation, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbRASMutation, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        revalidate();
        repaint();
    }
}
