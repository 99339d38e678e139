package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Panel holding the performance-status radio buttons (ECOG or Karnofsky), the cbMeldebegruendung
 * and cbZertifizierung combo boxes, and the TNM value lists chosen per diagnosis.
 */
public class ReportDataForm extends JPanel {

    // <editor-fold defaultstate="collapsed" desc="Variablen">
    private String tnmTyp = "";

    /**
     * Each field holds the text after its key in the TNM config. Only the value "long" changes
     * what the fill methods return.
     */
    private String tnmTValues = "";
    private String tnmNValues = "";
    private String tnmMValues = "";

    private String versionSideEffects;

    private final JPanel plLeistungszustand = new JPanel(new GridBagLayout());
    private final JPanel plSystem = new JPanel(new GridBagLayout());

    private final ButtonGroup bgLeistungszustand = new ButtonGroup();

    private final JRadioButton ecog0 = new JRadioButton("0 - Normale, uneingeschränkte Aktivität, wie vor der Erkrankung");
    private final JRadioButton ecog1 = new JRadioButton("1 - Einschränkung bei körperlicher Anstrengung, gehfähig, leichte körperliche Arbeit möglich");
    private final JRadioButton ecog2 = new JRadioButton("2 - Gehfähig, Selbstversorgung möglich, aber nicht arbeitsfähig, kann mehr als 50% der Wachzeit aufstehen");
    private final JRadioButton ecog3 = new JRadioButton("3 - Nur begrenzte Selbstversorgung möglich; 50% oder mehr der Wachzeit an Bett oder Stuhl gebunden ");
    private final JRadioButton ecog4 = new JRadioButton("4 - Völlig pflegebedürftig, keinerlei Selbstversorgung möglich, völlig an Bett oder Stuhl gebunden");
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
    private final JRadioButton unknown = new JRadioButton("U - Unbekannt");
    private final JLabel lbClassification = new JLabel("Klasiifikation: ");

    private final JRadioButton ecog = new JRadioButton("ECOG");
    private final ExtendedPopupComboBox cbMeldebegruendung = new ExtendedPopupComboBox();

    private final JComboBox cbZertifizierung = new JComboBox();

    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    protected EVAClientInterface evaClient;

    private Map<String, List<String>> mapTNMTValues = new HashMap<>();
    private Map<String, List<String>> mapTNMNValues = new HashMap<>();
    private Map<String, List<String>> mapTNMMValues = new HashMap<>();

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Tools">
    private String lowerToUpperFirst(String message) {
        // Needs a non-empty message; an empty one throws StringIndexOutOfBoundsException. For
        // example, "abc" becomes "Abc".
        char newChar = message.charAt(0);
        newChar = Character.toUpperCase(newChar);
        message = message.replaceFirst(String.valueOf(message.charAt(0)), String.valueOf(newChar));
        return message;
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Laden der Konfiguration">
    private void loadConfigZertifizierung() {
        String values = "";
        try {
            // On a remote or MUMPS failure the error is logged and values stays "", so the current
            // selection is left unchanged.
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Meldung\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("Zertifizierung:")) {
                // A config section runs from its key up to the next "##", or to the end of the
                // reply, and the key is then stripped. "Zertifizierung:X##Typ:Y" gives "X".
                String tmp = values.substring(values.indexOf("Zertifizierung:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("Zertifizierung:", "");
                cbZertifizierung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillZertifizierung(), tmp));
            }
        }
    }

    private void loadConfigTNM() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"TNM\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("Typ:")) {
                // Each key is searched for in the whole reply, so the sections may arrive in any
                // order. A key that is absent leaves its field at its previous value.
                String tmp = values.substring(values.indexOf("Typ:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("Typ:", "");
                tnmTyp = tmp;
            }
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("T-Values:")) {
                String tmp = values.substring(values.indexOf("T-Values:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("T-Values:", "");
                tnmTValues = tmp;
            }
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("N-Values:")) {
                String tmp = values.substring(values.indexOf("N-Values:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("N-Values:", "");
                tnmNValues = tmp;
            }
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("M-Values:")) {
                String tmp = values.substring(values.indexOf("M-Values:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("M-Values:", "");
                tnmMValues = tmp;
            }
        }
    }

    private void loadConfig() {
        //init
        cbMeldebegruendung.setSelectedIndex(1);
        loadConfigZertifizierung();
        loadConfigVersionSideEffects();
        loadConfigTNM();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="GUI">

    private void repaintPlLeistungszustand() {
        int row = 0;
        // The selection is cleared before rebuilding, so switching scales never carries a choice
        // from one scale over to the other.
        bgLeistungszustand.clearSelection();
        plLeistungszustand.removeAll();
        if (ecog.isSelected()) {
            bgLeistungszustand.add(ecog0);
            bgLeistungszustand.add(ecog1);
            bgLeistungszustand.add(ecog2);
            bgLeistungszustand.add(ecog3);
            bgLeistungszustand.add(ecog4);
            bgLeistungszustand.add(unknown);
            // Row 0 always holds the label and plSystem. The scale options follow one per row: the
            // first gets a top gap and unknown comes last with a bottom gap.
            plLeistungszustand.add(lbClassification, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(plSystem, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog0, util.Misc.createGBC(0, ++row, 2, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog1, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog2, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog3, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog4, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(unknown, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, mediumGap, mediumGap)));
        } else {
            // The unknown button appears under both scales, so the same object is placed in
            // whichever layout is current.
            bgLeistungszustand.add(karnofsky10);
            bgLeistungszustand.add(karnofsky20);
            bgLeistungszustand.add(karnofsky30);
            bgLeistungszustand.add(karnofsky40);
            bgLeistungszustand.add(karnofsky50);
            bgLeistungszustand.add(karnofsky60);
            bgLeistungszustand.add(karnofsky70);
            bgLeistungszustand.add(karnofsky80);
            bgLeistungszustand.add(karnofsky90);
            bgLeistungszustand.add(karnofsky100);
            bgLeistungszustand.add(unknown);
            plLeistungszustand.add(lbClassification, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(plSystem, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
            // Karnofsky options are laid out from 100% down to 10%, top to bottom.
            plLeistungszustand.add(karnofsky100, util.Misc.createGBC(0, ++row, 2, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky90, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky80, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky70, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky60, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky50, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky40, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky30, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky20, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky10, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(unknown, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, mediumGap, mediumGap)));
        }
        // revalidate is needed after removeAll and add so the layout is recomputed; repaint then
        // redraws the changed panel.
        revalidate();
        repaint();
    }

    private void loadConfigVersionSideEffects() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Nebenwirkung\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (values != null && !values.isEmpty() && values.contains("Version:")) {
            String tmp = values.substring(values.indexOf("Version:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Version:", "");
            versionSideEffects = tmp;
        } else {
            // A missing "Version:" entry, or a failed call, falls back to "4".
            versionSideEffects = "4";
        } 
    }
    
    private String[] fillNValues(String diagnosekomplett) {
        if (diagnosekomplett != null && !diagnosekomplett.isEmpty()) {
            // The first three characters of the diagnosis are the lookup key, so "C50.9" looks up
            // "C50". A non-empty diagnosis shorter than three characters throws
            // StringIndexOutOfBoundsException here.
            String diagnose = diagnosekomplett.substring(0, 3);
            // The config value "long" selects the complete N list and ignores any
            // diagnosis-specific entries.
            if (!tnmNValues.isEmpty() && "long".equals(tnmNValues)) {
                return ComboBoxUtility.getInstance().fillNValuesAll();
            } else if (mapTNMNValues.containsKey(diagnose)) {
                List<String> allValues = new ArrayList<>();
                allValues.addAll(Arrays.asList(ComboBoxUtility.getInstance().fillNValuesDefault()));
                for (String value : mapTNMNValues.get(diagnose)) {
                    if (!allValues.contains(value)) {
                        allValues.add(value);
                    }
                }
                // The list holds the defaults plus diagnosis-specific extras, with duplicates
                // dropped. Sorting uses plain String order, so entries are ordered character by
                // character, not by any staging meaning.
                Collections.sort(allValues);
                String[] array = new String[allValues.size()];
                int i = 0;
                for (String entry : allValues) {
                    array[i] = entry;
                    i++;
                }
                return array;
            } else {
                return ComboBoxUtility.getInstance().fillNValuesDefault();
            }
        }
        // A null or empty diagnosis yields an empty array, not the default list.
        return new String[]{};
    }

    private String[] fillMValues(String diagnosekomplett) {
        if (diagnosekomplett != null && !diagnosekomplett.isEmpty()) {
            String diagnose = diagnosekomplett.substring(0, 3);
            if (!tnmMValues.isEmpty() && "long".equals(tnmMValues)) {
                return ComboBoxUtility.getInstance().fillMValuesAll();
            } else if (mapTNMMValues.containsKey(diagnose)) {
                List<String> allValues = new ArrayList<>();
                allValues.addAll(Arrays.asList(ComboBoxUtility.getInstance().fillMValuesDefault()));
                for (String value : mapTNMMValues.get(diagnose)) {
                    if (!allValues.contains(value)) {
                        allValues.add(value);
                    }
                }
                Collections.sort(allValues);
                String[] array = new String[allValues.size()];
                int i = 0;
                for (String entry : allValues) {
                    array[i] = entry;
                    i++;
                }
                return array;
            } else {
                return ComboBoxUtility.getInstance().fillMValuesDefault();
            }
        }
        return new String[]{};
    }

    private String[] fillTValues(String diagnoseKomplett) {
        if (diagnoseKomplett != null && !diagnoseKomplett.isEmpty()) {
            // Unlike the N and M lists, the "long" check runs before the three-character cut. With
            // the full T list configured, a short diagnosis therefore never reaches substring.
            if (!tnmTValues.isEmpty() && "long".equals(tnmTValues)) {
                return ComboBoxUtility.getInstance().fillTValuesAll();
            }
            String diagnose = diagnoseKomplett.substring(0, 3);
            if (mapTNMTValues.containsKey(diagnose)) {
                List<String> allValues = new ArrayList<>();
                allValues.addAll(Arrays.asList(ComboBoxUtility.getInstance().fillTValuesDefault()));
                for (String value : mapTNMTValues.get(diagnose)) {
                    if (!allValues.contains(value)) {
                        allValues.add(value);
                    }
                }
                Collections.sort(allValues);
                String[] array = new String[allValues.size()];
                int i = 0;
                for (String entry : allValues) {
                    array[i] = entry;
                    i++;
                }
                return array;
            } else {
                return ComboBoxUtility.getInstance().fillTValuesDefault();
            }
        }
        return new String[]{};
    }

    private void fillTNM() {
        // The TNM config is reloaded first, so the "long" switches reflect the current server
        // settings before the per-diagnosis maps are refilled.
        loadConfigTNM();
        // Without a connector or direct access, the maps keep their previous contents.
        if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
            try {
                Globals globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMPRM", 4, new String[]{"TNM"});
                for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet()) {
                    String key = entry.getKey();
                    GlobalMap map = entry.getValue();
                    // A null key ends the whole method, so any types that come after it in the
                    // iteration are not loaded.
                    if (key == null) {
                        return;
                    }
                    fillMap(key, map);
                }

            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
    }

    /**
     * Expects typ to be "T", "N" or "M". The children of map are diagnosis keys, and each child's
     * own keys are the values allowed for that diagnosis.
     */
    private void fillMap(String typ, GlobalMap map) {
        if (typ == null || typ.isEmpty() || map == null) {
            return;
        }
        // The new map is built in full before the target is cleared, so the target is only
        // replaced once every entry has been read. An unknown typ leaves all three maps untouched.
        Map<String, List<String>> tnmMap = new HashMap<>();
        for (Map.Entry<String, GlobalMap> entry : map.getGlobalMap().entrySet()) {
            List<String> valueList = new ArrayList<>();
            for (Map.Entry<String, GlobalMap> globals : entry.getValue().getGlobalMap().entrySet()) {
                valueList.add(globals.getKey());
            }
            tnmMap.put(entry.getKey(), valueList);
        }
        switch (typ) {
            case "T":
                mapTNMTValues.clear();
                mapTNMTValues.putAll(tnmMap);
                break;
            case "N":
                mapTNMNValues.clear();
                mapTNMNValues.putAll(tnmMap);
                break;
            case "M":
                mapTNMMValues.clear();
                mapTNMMValues.putAll(tnmMap);
                break;
            default:
                break;
        }
    }

    /**
     * Restricts a text document to digit input. Removals do not pass through this filter and are
     * never blocked.
     */
    class NumberDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {

            if (string == null) {
                return;
            } else if (string.matches("\\d+")) {
                super.insertString(fb, offset, string, attr);
            }
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {

            if (text == null) {
                return;
            } else if (text.matches("\\d+")) {
                super.replace(fb, offset, length, text, attrs);
            }
        }
    }
    // </editor-fold>
}
