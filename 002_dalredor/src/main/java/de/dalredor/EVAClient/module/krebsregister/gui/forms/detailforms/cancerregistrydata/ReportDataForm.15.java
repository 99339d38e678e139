package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel holding the clinical (c) and pathological (p) TNM report controls. Each value exists
 * twice, as a text field for the "short" layout and as a combo box for the list layout. Which one
 * is written depends on tnmTyp.
 */
public class ReportDataForm extends JPanel {

    /**
     * Empty means not yet loaded. The fill methods load it on first use.
     */
    private String tnmTyp = "";

    /**
     * cTNM text fields, written by fillExistingValuescTNM when tnmTyp is "short". The constructor
     * argument only sets the preferred width in columns; it does not limit the input length.
     */
    private final JTextField tfcT = new JTextField(2);
    private final JTextField tfcN = new JTextField(2);
    private final JTextField tfcM = new JTextField(2);
    private final JTextField tfcMSymbol = new JTextField(2);
    private final JTextField tfcYSymbol = new JTextField(2);
    private final JTextField tfcRSymbol = new JTextField(2);
    private final JTextField tfcASymbol = new JTextField(2);
    private final JTextField tfcStadium = new JTextField(3);
    private final JTextField tfcSerumtumormarker = new JTextField(2);
    private final JTextField tfcPerineuralinvasion = new JTextField(3);
    private final JTextField tfcLymphgefaessinvasion = new JTextField(2);
    private final JTextField tfcVeneninvasion = new JTextField(2);
    private final JTextField tfcCpuPraefixT = new JTextField(2);
    private final JTextField tfcCpuPraefixN = new JTextField(2);
    private final JTextField tfcCpuPraefixM = new JTextField(2);
    private final JTextField tfcTNMVersion = new JTextField(2);
    private final JComboBox cbcUiccStadium = new JComboBox();
    private DateField dfctnmDatum;

    /**
     * pTNM text fields, written by fillExistingValuespTNM when tnmTyp is "short".
     */
    private final JTextField tfpT = new JTextField(2);
    private final JTextField tfpN = new JTextField(2);
    private final JTextField tfpM = new JTextField(2);
    private final JTextField tfpMSymbol = new JTextField(2);
    private final JTextField tfpYSymbol = new JTextField(2);
    private final JTextField tfpRSymbol = new JTextField(2);
    private final JTextField tfpASymbol = new JTextField(2);
    private final JTextField tfpStadium = new JTextField(3);
    private final JTextField tfpSerumtumormarker = new JTextField(2);
    private final JTextField tfpPerineuralinvasion = new JTextField(3);
    private final JTextField tfpLymphgefaessinvasion = new JTextField(2);
    private final JTextField tfpVeneninvasion = new JTextField(2);
    private final JTextField tfpCpuPraefixT = new JTextField(2);
    private final JTextField tfpCpuPraefixN = new JTextField(2);
    private final JTextField tfpCpuPraefixM = new JTextField(2);
    private final JTextField tfpTNMVersion = new JTextField(2);
    private final JComboBox cbpUiccStadium = new JComboBox();

    /**
     * List-layout controls. The cbp* boxes belong to pTNM and the cbc* boxes to cTNM.
     * cbpT/cbpN/cbpM and cbcT/cbcN/cbcM are the ones whose items depend on the diagnosis.
     */
    private JComboBox cbpSerumtumormarker = new JComboBox();
    private JComboBox cbpPerineuralinvasion = new JComboBox();
    private JComboBox cbpLymphgefaessinvasion = new JComboBox();
    private JComboBox cbpVeneninvasion = new JComboBox();
    private JComboBox cbpVersionTNM = new JComboBox();
    private JComboBox cbpCpuPraefixT = new JComboBox();
    private JComboBox cbpCpuPraefixN = new JComboBox();
    private JComboBox cbpCpuPraefixM = new JComboBox();
    private JComboBox cbpT = new JComboBox();
    private JComboBox cbpN = new JComboBox();
    private JComboBox cbpM = new JComboBox();
    private JComboBox cbpSymbol = new JComboBox();
    private JComboBox cbcSerumtumormarker = new JComboBox();
    private JComboBox cbcPerineuralinvasion = new JComboBox();
    private JComboBox cbcLymphgefaessinvasion = new JComboBox();
    private JComboBox cbcVeneninvasion = new JComboBox();
    private JComboBox cbcVersionTNM = new JComboBox();
    private JComboBox cbcCpuPraefixT = new JComboBox();
    private JComboBox cbcCpuPraefixN = new JComboBox();
    private JComboBox cbcCpuPraefixM = new JComboBox();
    private JComboBox cbcT = new JComboBox();
    private JComboBox cbcN = new JComboBox();
    private JComboBox cbcM = new JComboBox();
    private JComboBox cbcSymbol = new JComboBox();
    /**
     * Shared by both fill methods for the a symbol in the list layout. There is no separate pTNM
     * check box.
     */
    private JCheckBox chkcSymbolA = new JCheckBox();

    private final DateField dfptnmDatum;

    protected EVAClientInterface evaClient;

    // <editor-fold defaultstate="collapsed" desc="fillExistingValues">
    private void fillExistingValuespTNM(String values, String diagnose) {
        // Fills the pTNM controls (tfp*, cbp*, dfptnmDatum) from a "key:value$&" string. Null or
        // empty input changes nothing. Keys that are missing leave their control untouched, so
        // earlier contents stay until overwritten.
        if (values != null && !values.isEmpty()) {

            // tnmTyp decides, for every key below, whether the raw text goes into a text field or
            // is matched against a list. It is loaded only while still empty, so the first call
            // pays for loadConfigTNM and later calls reuse it.
            if (this.tnmTyp.isEmpty()) {
                this.loadConfigTNM();
            }

            String tmp;
            if (values.contains("Datum:")) {
                // Each entry is read as key, value, then the "$&" terminator. The key is found by
                // its first occurrence anywhere in the string, the segment is cut at the next
                // "$&", and the key text is removed. For "Version:8$&tText:2a$&" the tText step
                // yields "tText:2a$&", then "tText:2a", then "2a". A key with no "$&" after it
                // makes substring(0, -1) throw StringIndexOutOfBoundsException. A repeated key
                // only ever yields its first value.
                tmp = values.substring(values.indexOf("Datum:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                // replace removes every occurrence of the key inside the segment, not only the
                // leading one, so a value that itself contains the key text loses that part too.
                tmp = tmp.replace("Datum:", "");
                this.dfptnmDatum.setDate(tmp);
            }
            if (values.contains("Version:")) {
                tmp = values.substring(values.indexOf("Version:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Version:", "");
                // Only the exact value "short" selects the text field layout. Any other tnmTyp,
                // including one still empty after loading, uses the combo boxes.
                if ("short".equals(this.tnmTyp)) {
                    this.tfpTNMVersion.setText(tmp);
                } else {
                    // Only the position found in the list is carried over to the combo box. That
                    // list must therefore hold the same items in the same order as the box's
                    // model. JComboBox.setSelectedIndex accepts -1 (clear the selection) up to
                    // size-1 and throws outside that range.
                    this.cbpVersionTNM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillVersionTNM(), tmp));
                }
            }
            // The y and r symbols have no list variant and go into text fields in both layouts.
            if (values.contains("ySymbol:")) {
                tmp = values.substring(values.indexOf("ySymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("ySymbol:", "");
                this.tfpYSymbol.setText(tmp);
            }
            if (values.contains("aSymbol:")) {
                tmp = values.substring(values.indexOf("aSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("aSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpASymbol.setText(tmp);
                } else {
                    // In the list layout the a symbol is a check box, ticked only for the exact
                    // value "X". Any other value, including an empty one, unticks it.
                    this.chkcSymbolA.setSelected("X".equals(tmp));
                }
            }
            if (values.contains("rSymbol:")) {
                tmp = values.substring(values.indexOf("rSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("rSymbol:", "");
                this.tfpRSymbol.setText(tmp);
            }
            if (values.contains("mSymbol:")) {
                tmp = values.substring(values.indexOf("mSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpMSymbol.setText(tmp);
                } else {
                    this.cbpSymbol.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillSymbol(), tmp));
                }
            }
            if (values.contains("cpuPraefixT:")) {
                tmp = values.substring(values.indexOf("cpuPraefixT:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixT:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpCpuPraefixT.setText(tmp);
                } else {
                    this.cbpCpuPraefixT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixN:")) {
                tmp = values.substring(values.indexOf("cpuPraefixN:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixN:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpCpuPraefixN.setText(tmp);
                } else {
                    this.cbpCpuPraefixN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixM:")) {
                tmp = values.substring(values.indexOf("cpuPraefixM:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixM:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpCpuPraefixM.setText(tmp);
                } else {
                    this.cbpCpuPraefixM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }

            if (values.contains("tText:")) {
                tmp = values.substring(values.indexOf("tText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("tText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpT.setText(tmp);
                } else {
                    // The T, N and M choices depend on the diagnosis. The array built here from
                    // diagnose has to match the one used to fill cbpT, or the index points at a
                    // different entry.
                    String[] array = this.fillTValues(diagnose);
                    this.cbpT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(array, tmp));
                }
            }
            if (values.contains("nText:")) {
                tmp = values.substring(values.indexOf("nText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("nText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpN.setText(tmp);
                } else {
                    this.cbpN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillNValues(diagnose), tmp));
                }
            }
            if (values.contains("mText:")) {
                tmp = values.substring(values.indexOf("mText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpM.setText(tmp);
                } else {
                    this.cbpM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillMValues(diagnose), tmp));
                }
            }
            if (values.contains("Lymphgefaessinvasion:")) {
                tmp = values.substring(values.indexOf("Lymphgefaessinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Lymphgefaessinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpLymphgefaessinvasion.setText(tmp);
                } else {
                    this.cbpLymphgefaessinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getLymphgefaessinvasion(), tmp));
                }
            }
            if (values.contains("Veneninvasion:")) {
                tmp = values.substring(values.indexOf("Veneninvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Veneninvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpVeneninvasion.setText(tmp);
                } else {
                    this.cbpVeneninvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getVeneninvasion(), tmp));
                }
            }
            if (values.contains("Perineuralinvasion:")) {
                tmp = values.substring(values.indexOf("Perineuralinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Perineuralinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpPerineuralinvasion.setText(tmp);
                } else {
                    this.cbpPerineuralinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getPerineuralinvasion(), tmp));
                }
            }
            if (values.contains("Serumtumormarker:")) {
                tmp = values.substring(values.indexOf("Serumtumormarker:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Serumtumormarker:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpSerumtumormarker.setText(tmp);
                } else {
                    this.cbpSerumtumormarker.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getSerumtumormarker(), tmp));
                }
            }
            if (values.contains("UICCStadium:")) {
                tmp = values.substring(values.indexOf("UICCStadium:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("UICCStadium:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpStadium.setText(tmp);
                } else {
                    this.cbpUiccStadium.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillUICCStadium(), tmp));
                }
            }
        }
    }

    /**
     * Mirror of fillExistingValuespTNM for the cTNM controls (tfc*, cbc*, dfctnmDatum), with the
     * same key names, parsing and layout rules. Any change to the key format has to be made in
     * both methods.
     */
    private void fillExistingValuescTNM(String values, String diagnose) {
        if (values != null && !values.isEmpty()) {

            if (this.tnmTyp.isEmpty()) {
                this.loadConfigTNM();
            }

            String tmp;
            if (values.contains("Datum:")) {
                tmp = values.substring(values.indexOf("Datum:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Datum:", "");
                this.dfctnmDatum.setDate(tmp);
            }
            if (values.contains("Version:")) {
                tmp = values.substring(values.indexOf("Version:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Version:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcTNMVersion.setText(tmp);
                } else {
                    this.cbcVersionTNM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillVersionTNM(), tmp));
                }
            }
            if (values.contains("ySymbol:")) {
                tmp = values.substring(values.indexOf("ySymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("ySymbol:", "");
                this.tfcYSymbol.setText(tmp);
            }
            if (values.contains("aSymbol:")) {
                tmp = values.substring(values.indexOf("aSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("aSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcASymbol.setText(tmp);
                } else {
                    // This is the same chkcSymbolA the pTNM method writes. When both methods run,
                    // the later call decides its state.
                    this.chkcSymbolA.setSelected("X".equals(tmp));
                }
            }
            if (values.contains("rSymbol:")) {
                tmp = values.substring(values.indexOf("rSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("rSymbol:", "");
                this.tfcRSymbol.setText(tmp);
            }
            if (values.contains("mSymbol:")) {
                tmp = values.substring(values.indexOf("mSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcMSymbol.setText(tmp);
                } else {
                    this.cbcSymbol.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillSymbol(), tmp));
                }
            }
            if (values.contains("cpuPraefixT:")) {
                tmp = values.substring(values.indexOf("cpuPraefixT:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixT:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcCpuPraefixT.setText(tmp);
                } else {
                    this.cbcCpuPraefixT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixN:")) {
                tmp = values.substring(values.indexOf("cpuPraefixN:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixN:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcCpuPraefixN.setText(tmp);
                } else {
                    this.cbcCpuPraefixN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixM:")) {
                tmp = values.substring(values.indexOf("cpuPraefixM:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixM:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcCpuPraefixM.setText(tmp);
                } else {
                    this.cbcCpuPraefixM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("tText:")) {
                tmp = values.substring(values.indexOf("tText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("tText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcT.setText(tmp);
                } else {
                    // Same diagnosis dependency as for pTNM: fillTValues, fillNValues and
                    // fillMValues must get the same diagnose that was used to fill cbcT, cbcN and
                    // cbcM.
                    this.cbcT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillTValues(diagnose), tmp));
                }
            }
            if (values.contains("nText:")) {
                tmp = values.substring(values.indexOf("nText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("nText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcN.setText(tmp);
                } else {
                    this.cbcN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillNValues(diagnose), tmp));
                }
            }
            if (values.contains("mText:")) {
                tmp = values.substring(values.indexOf("mText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcM.setText(tmp);
                } else {
                    this.cbcM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillMValues(diagnose), tmp));
                }
            }
            if (values.contains("Lymphgefaessinvasion:")) {
                tmp = values.substring(values.indexOf("Lymphgefaessinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Lymphgefaessinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcLymphgefaessinvasion.setText(tmp);
                } else {
                    this.cbcLymphgefaessinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getLymphgefaessinvasion(), tmp));
                }
            }
            if (values.contains("Veneninvasion:")) {
                tmp = values.substring(values.indexOf("Veneninvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Veneninvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcVeneninvasion.setText(tmp);
                } else {
                    this.cbcVeneninvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getVeneninvasion(), tmp));
                }
            }
            if (values.contains("Perineuralinvasion:")) {
                tmp = values.substring(values.indexOf("Perineuralinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Perineuralinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcPerineuralinvasion.setText(tmp);
                } else {
                    this.cbcPerineuralinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getPerineuralinvasion(), tmp));
                }
            }
            if (values.contains("Serumtumormarker:")) {
                tmp = values.substring(values.indexOf("Serumtumormarker:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Serumtumormarker:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcSerumtumormarker.setText(tmp);
                } else {
                    this.cbcSerumtumormarker.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getSerumtumormarker(), tmp));
                }
            }
            if (values.contains("UICCStadium:")) {
                tmp = values.substring(values.indexOf("UICCStadium:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("UICCStadium:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcStadium.setText(tmp);
                } else {
                    this.cbcUiccStadium.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillUICCStadium(), tmp));
                }
            }


        }
    }
    // </editor-fold>


    private boolean checkIk(String ikNr) {
        // Asks the server whether the IK number belongs to a sonstiger Kostentraeger. Returns true
        // only when the command prints exactly "1". Invalid input, server errors and every other
        // reply give false.
        EVAConnector evaConnector = evaClient.getEVAConnector();

        // the IK number goes unquoted into a MUMPS command, so only digits are passed on
        if (ikNr == null || !ikNr.matches("\\d+")) {
            return false;
        }

        // "W" writes the result of the extrinsic function to the output that executeCommand
        // returns. ikNr is inserted as a bare numeric argument, which is why it is restricted to
        // digits above.
        String command = "W $$isSonstigerKostentraeger^KRMDATA(" + ikNr + ")";
        String tmp = "";

        // On a RemoteException or MumpsExecuteException the error is only logged. tmp stays "" and
        // the method answers false instead of propagating the failure.
        try {
            tmp = evaConnector.executeCommand(evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(OpsDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The reply is compared exactly, so "1" with surrounding whitespace or a line break counts
        // as false.
        if (!tmp.isEmpty() && "1".equals(tmp)) {
            return true;
        } else {
            return false;
        }
    }

}
