package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Form panel that writes a report's cTNM, pTNM and Leistungszustand data for one patient to the
 * KRMDATA global. Each section is stored under the subscripts "KRM", patientID, lfdnr and then the
 * section name.
 */
public class ReportDataForm extends JPanel {

    /**
     * An empty string means the TNM layout has not been loaded yet. savecTNM and savepTNM call
     * loadConfigTNM lazily while it stays empty.
     */
    private String tnmTyp = "";

    private Long patientID;

// <editor-fold desc="Leistungszustand"
    private final ButtonGroup bgLeistungszustand = new ButtonGroup();

    private final ButtonGroup bgClassification = new ButtonGroup();

    // </editor-fold>
// <editor-fold desc="TNM"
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
    private String ctnmID;

    private final JTextField tfpASymbol = new JTextField(2);

    private final JComboBox cbpUiccStadium = new JComboBox();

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

    private JCheckBox chkpSymbolA = new JCheckBox();

    private final DateField dfptnmDatum;
    private String ptnmID;
//</editor-fold>

    protected EVAClientInterface evaClient;

    /**
     * Writes the pTNM section from the combo-box form. Returns false only when the database write
     * fails.
     */
    private boolean savepTNMlong(final String lfdnr) {
        // Without a pTNM date nothing is written and the call counts as success. The stored pTNM
        // node is not killed in that case, so earlier data stays in place.
        if (dfptnmDatum.getDate() == null) {
            return true;
        }
        // ptnmID is read right after this call and becomes the ID node.
        getpTNMID();

        // Subscripts here must match those passed to killGlobal below, or the delete and the write
        // would hit different nodes.
        Globals tnmGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "pTNM"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(ptnmID);
        tnmGlobal.addGlobal(id);

        if (dfptnmDatum.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfptnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }

        Global aGlobal = new Global(new String[]{"aSymbol"});
        // Stored as "X" when the box is checked and as an empty string otherwise.
        aGlobal.setValue(chkpSymbolA.isSelected() ? "X" : "");
        tnmGlobal.addGlobal(aGlobal);

        // Every combo box must have a selected item here, since toString is called on it directly.
        // An item containing "..." counts as no choice, so its node is left out of the write.
        String tmp = cbpT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global tTextGlobal = new Global(new String[]{"tText"});
            tTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(tTextGlobal);
        }

        tmp = cbpN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global nTextGlobal = new Global(new String[]{"nText"});
            nTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(nTextGlobal);
        }

        tmp = cbpM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global mTextGlobal = new Global(new String[]{"mText"});
            mTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(mTextGlobal);
        }

        tmp = cbpUiccStadium.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global uicc = new Global(new String[]{"UICCStadium"});
            uicc.setValue(tmp);
            tnmGlobal.addGlobal(uicc);
        }

        tmp = cbpSerumtumormarker.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            // Only the code before the first colon is stored, e.g. "X:abc" becomes "X". Any real
            // choice in these four boxes must contain a colon, because indexOf returns -1
            // otherwise and substring throws.
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global serumtumormarkerGlobal = new Global(new String[]{"Serumtumormarker"});
            serumtumormarkerGlobal.setValue(tmp);
            tnmGlobal.addGlobal(serumtumormarkerGlobal);
        }

        tmp = cbpPerineuralinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global perineuralinvasionGlobal = new Global(new String[]{"Perineuralinvasion"});
            perineuralinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(perineuralinvasionGlobal);
        }

        tmp = cbpLymphgefaessinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global lymphgefaessinvasionGlobal = new Global(new String[]{"Lymphgefaessinvasion"});
            lymphgefaessinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);
        }

        tmp = cbpVeneninvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global veneninvasionGlobal = new Global(new String[]{"Veneninvasion"});
            veneninvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(veneninvasionGlobal);
        }

        tmp = cbpVersionTNM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global versionGlobal = new Global(new String[]{"Version"});
            versionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(versionGlobal);
        }

        tmp = cbpCpuPraefixT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixTGlobal = new Global(new String[]{"cpuPraefixT"});
            cpuPraefixTGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixTGlobal);
        }

        tmp = cbpCpuPraefixN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixNGlobal = new Global(new String[]{"cpuPraefixN"});
            cpuPraefixNGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixNGlobal);
        }

        tmp = cbpCpuPraefixM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixMGlobal = new Global(new String[]{"cpuPraefixM"});
            cpuPraefixMGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixMGlobal);
        }

        // The whole pTNM subtree is killed before writing. Nodes left out because of a "..."
        // placeholder then carry no stale values from an earlier save. If setGlobals fails after
        // the kill, the subtree stays deleted and false is returned.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "pTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);

            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Long-form cTNM save. It mirrors savepTNMlong, reading the cbc* boxes and writing under
     * "cTNM".
     */
    private boolean savecTNMlong(final String lfdnr) {
        if (dfctnmDatum.getDate() == null) {
            return true;
        }
        // ctnmID is read right after this call and becomes the ID node.
        getcTNMID();

        String tmp = "";

        Globals tnmGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(ctnmID);
        tnmGlobal.addGlobal(id);

        if (dfctnmDatum.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfctnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }

        Global aGlobal = new Global(new String[]{"aSymbol"});
        aGlobal.setValue(tfpASymbol.getText());
        tnmGlobal.addGlobal(aGlobal);

        // Same placeholder rule as in the pTNM save: a selected item containing "..." is not
        // written.
        tmp = cbcT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global tTextGlobal = new Global(new String[]{"tText"});
            tTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(tTextGlobal);
        }

        tmp = cbcN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global nTextGlobal = new Global(new String[]{"nText"});
            nTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(nTextGlobal);
        }

        tmp = cbcM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global mTextGlobal = new Global(new String[]{"mText"});
            mTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(mTextGlobal);
        }

        tmp = cbcUiccStadium.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global uicc = new Global(new String[]{"UICCStadium"});
            uicc.setValue(tmp);
            tnmGlobal.addGlobal(uicc);
        }

        tmp = cbcSerumtumormarker.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            // Same colon rule as in the pTNM save: the part before the first colon is stored, and
            // a missing colon throws.
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global serumtumormarkerGlobal = new Global(new String[]{"Serumtumormarker"});
            serumtumormarkerGlobal.setValue(tmp);
            tnmGlobal.addGlobal(serumtumormarkerGlobal);
        }

        tmp = cbcPerineuralinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global perineuralinvasionGlobal = new Global(new String[]{"Perineuralinvasion"});
            perineuralinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(perineuralinvasionGlobal);
        }

        tmp = cbcLymphgefaessinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global lymphgefaessinvasionGlobal = new Global(new String[]{"Lymphgefaessinvasion"});
            lymphgefaessinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);
        }

        tmp = cbcVeneninvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global veneninvasionGlobal = new Global(new String[]{"Veneninvasion"});
            veneninvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(veneninvasionGlobal);
        }

        tmp = cbcVersionTNM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global versionGlobal = new Global(new String[]{"Version"});
            versionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(versionGlobal);
        }

        tmp = cbcCpuPraefixT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixTGlobal = new Global(new String[]{"cpuPraefixT"});
            cpuPraefixTGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixTGlobal);
        }

        tmp = cbcCpuPraefixN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixNGlobal = new Global(new String[]{"cpuPraefixN"});
            cpuPraefixNGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixNGlobal);
        }

        tmp = cbcCpuPraefixM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixMGlobal = new Global(new String[]{"cpuPraefixM"});
            cpuPraefixMGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixMGlobal);
        }

        // Kill first, then write, so the stored cTNM node holds only the nodes built above.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);

            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Any tnmTyp other than "short" selects the long form. This includes a value still empty after
     * loading, which also makes the next save try loading again.
     */
    private boolean savecTNM(final String lfdnr) {
        if (tnmTyp.isEmpty()) {
            loadConfigTNM();
        }

        return "short".equals(tnmTyp) ? savecTNMshort(lfdnr) : savecTNMlong(lfdnr);
    }

    private boolean savepTNM(final String lfdnr) {
        if (tnmTyp.isEmpty()) {
            loadConfigTNM();
        }

        return "short".equals(tnmTyp) ? savepTNMshort(lfdnr) : savepTNMlong(lfdnr);
    }

    /**
     * Short-form cTNM save from plain text fields. Unlike the long form, every node is written
     * even when its text is empty, so the stored node always has the full set of keys.
     */
    private boolean savecTNMshort(final String lfdnr) {
        if (dfctnmDatum.getDate() == null) {
            return true;
        }
        // ctnmID is read right after this call and becomes the ID node.
        getcTNMID();

        String tmp = "";

        Globals tnmGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(ctnmID);
        tnmGlobal.addGlobal(id);

        if (dfctnmDatum.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfctnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }

        // In the short form, the a, r, y and m symbols are each stored as typed, with no "X"
        // mapping.
        Global aGlobal = new Global(new String[]{"aSymbol"});
        aGlobal.setValue(tfcASymbol.getText());
        tnmGlobal.addGlobal(aGlobal);

        Global rGlobal = new Global(new String[]{"rSymbol"});
        rGlobal.setValue(tfcRSymbol.getText());
        tnmGlobal.addGlobal(rGlobal);

        Global yGlobal = new Global(new String[]{"ySymbol"});
        yGlobal.setValue(tfcYSymbol.getText());
        tnmGlobal.addGlobal(yGlobal);

        Global mGlobal = new Global(new String[]{"mSymbol"});
        mGlobal.setValue(tfcMSymbol.getText());
        tnmGlobal.addGlobal(mGlobal);

        Global tTextGlobal = new Global(new String[]{"tText"});
        tTextGlobal.setValue(tfcT.getText());
        tnmGlobal.addGlobal(tTextGlobal);

        Global nTextGlobal = new Global(new String[]{"nText"});
        nTextGlobal.setValue(tfcN.getText());
        tnmGlobal.addGlobal(nTextGlobal);

        Global mTextGlobal = new Global(new String[]{"mText"});
        mTextGlobal.setValue(tfcM.getText());
        tnmGlobal.addGlobal(mTextGlobal);

        Global uicc = new Global(new String[]{"UICCStadium"});
        uicc.setValue(tfcStadium.getText());
        tnmGlobal.addGlobal(uicc);

        Global serumtumormarkerGlobal = new Global(new String[]{"Serumtumormarker"});
        serumtumormarkerGlobal.setValue(tfcSerumtumormarker.getText());
        tnmGlobal.addGlobal(serumtumormarkerGlobal);

        Global perineuralinvasionGlobal = new Global(new String[]{"Perineuralinvasion"});
        perineuralinvasionGlobal.setValue(tfcPerineuralinvasion.getText());
        tnmGlobal.addGlobal(perineuralinvasionGlobal);

        Global lymphgefaessinvasionGlobal = new Global(new String[]{"Lymphgefaessinvasion"});
        lymphgefaessinvasionGlobal.setValue(tfcLymphgefaessinvasion.getText());
        tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);

        Global veneninvasionGlobal = new Global(new String[]{"Veneninvasion"});
        veneninvasionGlobal.setValue(tfcVeneninvasion.getText());
        tnmGlobal.addGlobal(veneninvasionGlobal);

        Global versionGlobal = new Global(new String[]{"Version"});
        versionGlobal.setValue(tfcTNMVersion.getText());
        tnmGlobal.addGlobal(versionGlobal);

        Global cpuPraefixTGlobal = new Global(new String[]{"cpuPraefixT"});
        cpuPraefixTGlobal.setValue(tfcCpuPraefixT.getText());
        tnmGlobal.addGlobal(cpuPraefixTGlobal);

        Global cpuPraefixNGlobal = new Global(new String[]{"cpuPraefixN"});
        cpuPraefixNGlobal.setValue(tfcCpuPraefixN.getText());
        tnmGlobal.addGlobal(cpuPraefixNGlobal);

        Global cpuPraefixMGlobal = new Global(new String[]{"cpuPraefixM"});
        cpuPraefixMGlobal.setValue(tfcCpuPraefixM.getText());
        tnmGlobal.addGlobal(cpuPraefixMGlobal);

        try {
            // The subscripts must match the Globals root above so the kill clears exactly the node
            // rewritten next.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Writes the Leistungszustand section. There is no early return, so this node is always killed
     * and rewritten, even when nothing is selected.
     */
    private boolean saveLeistungszustand(final String lfdnr) {
        String tmp = "";

        final Globals general = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Leistungszustand"});

        // An empty result means all obligatory fields are filled. Otherwise the result is stored
        // verbatim as the missing fields list.
        final String allInserted = checkObligatedFieldsLeistungzustand();

        Global missingFields = new Global(new String[]{"missing fields"});
        // "X" flags that at least one obligatory field is missing. The flag is empty when the list
        // is empty.
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        general.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        general.addGlobal(missingFieldsList);

        // The percentage node is written only when a button is selected. After the kill, an
        // unselected state therefore leaves no stored value.
        if (bgLeistungszustand.getSelection() != null) {
            tmp = bgLeistungszustand.getSelection().getActionCommand();

            // When a Leistungszustand button is selected, a classification must be selected too,
            // since getSelection is dereferenced directly.
            if ("Karnofsky".equals(bgClassification.getSelection().getActionCommand())) {
                // Karnofsky values get a trailing "%" unless they already contain one or are "U",
                // e.g. "80" becomes "80%". Values under any other classification are stored
                // unchanged.
                if (!(tmp.contains("%") || "U".equals(tmp))) {
                    tmp = tmp + "%";
                }
            }

            Global text = new Global(new String[]{"percentage"});
            text.setValue(tmp);
            general.addGlobal(text);
        }

        // Same order as the TNM saves: delete the node, then write the rebuilt one. Errors are
        // logged and reported as false.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Leistungszustand"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), general);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }
}
