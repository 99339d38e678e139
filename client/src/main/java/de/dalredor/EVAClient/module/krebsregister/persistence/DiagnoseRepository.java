/*
 * Reads a patient's diagnoses and tumor details through the registered EVA client and prepares ICD
 * codes for the cancer-registry forms. fillDiagnose parses the routine's "##"/"$&" text into
 * DiagnoseInfo objects and keeps only C and D codes, using trimICD and the localisation helper.
 * getDiagnosedatum then picks a date from such a list. getDiagnosedatumGenauigkeit looks up a
 * tumor's index and reads one value from the KRMDATA global, falling back to "E".
 * registerEvaClient must be called before fillDiagnose or getDiagnosedatumGenauigkeit.
 */
package de.dalredor.EVAClient.module.krebsregister.persistence;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.CancerDataPanel;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiagnoseRepository {

    private static DiagnoseRepository instance;
    private EVAClientInterface evaClient = null;

    private DiagnoseRepository() {
    }

    public static DiagnoseRepository getInstance() {
        if (instance == null) {
            instance = new DiagnoseRepository();
        }
        return instance;
    }

    public void registerEvaClient(EVAClientInterface evaClient) {
        if (this.evaClient == null) {
            this.evaClient = evaClient;
        }
    }

    /**
     * @return Liefert das Diagnosedatum der letzten Diagnose, deren ICD mit der übergebenen Diagnose beginnt
     */
    public String getDiagnosedatum(List<DiagnoseInfo> diagnoseList, String diagnose) {
        // The loop does not stop at the first match, so the last entry whose ICD starts with
        // diagnose wins. For entries C50.1 then C50.9 and diagnose "C50", the date of C50.9 is
        // returned. With no match the result is "".
        String datum = "";
        for (DiagnoseInfo info : diagnoseList) {
            if (info.getIcd().startsWith(diagnose)) {
                datum = info.getDate();
            }
        }
        return datum;
    }

    /**
     * @return Diagnosedatumsgenauigkeit zur übergebenen TumorID, sonst "E"
     */
    public String getDiagnosedatumGenauigkeit(Long patientID, String tumorID) {
        try {
            // Anführungszeichen im Mumps-Stringliteral verdoppeln
            String escapedTumorID = String.valueOf(tumorID).replace("\"", "\"\"");
            String tumorIndex = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), "W $$getIndexForCancerID^KRMDATA(" + patientID + ",\"" + escapedTumorID + "\")").trim();
            // Reads the subtree Tumor, patientID, tumorIndex of the KRMDATA global and takes the
            // value under "Diagnosedatum Genauigkeit".
            Globals tumor = this.evaClient.getEVAConnector().getGlobals(this.evaClient.getUCI(), "KRMDATA", 1, new String[]{"Tumor", String.valueOf(patientID), tumorIndex});
            String accuracy = tumor.getValueFromSubindizes(new String[]{"Diagnosedatum Genauigkeit"});
            return accuracy != null && !accuracy.isEmpty() ? accuracy : "E";
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(DiagnoseRepository.class.getName()).log(Level.SEVERE, null, ex);
            return "E";
        }
    }

    /**
     * Removes trailing characters until the last one is a digit: "C50.9L" gives "C50.9" and "C50"
     * stays the same. The input must contain a digit; otherwise the text shrinks to empty and
     * charAt throws StringIndexOutOfBoundsException. Null or empty input gives "".
     */
    public String trimICD(String icdcode) {
        if (icdcode != null && !icdcode.isEmpty()) {
            String tmp = icdcode;
            Boolean flag = true;
            while (flag) {
                if (Character.isDigit(tmp.charAt(tmp.length() - 1))) {
                    flag = false;
                } else {
                    tmp = tmp.substring(0, tmp.length() - 1);
                }
            }
            return tmp;
        }
        return "";
    }

    /**
     * Skips the first character (the ICD chapter letter) and returns the first L, R or B after it;
     * other letters are passed over. "C50.9L" gives "L"; a code with none of these gives "".
     */
    private String getLokalisationICD(String icdcode) {
        if (icdcode != null && !icdcode.isEmpty()) {
            String tmp = icdcode.substring(1);
            for (int i = 0; i < tmp.length(); i++) {
                if (Character.isLetter(tmp.charAt(i))) {
                    if (tmp.charAt(i) == 'L' || tmp.charAt(i) == 'R' || tmp.charAt(i) == 'B') {
                        return String.valueOf(tmp.charAt(i));
                    }
                }
            }
        } else {
            return "";
        }
        return "";
    }

    /**
     * @return Liefert alle C- und D-Diagnosen des Patienten
     */
    public List<DiagnoseInfo> fillDiagnose(Long patientID) {
        EVAConnector evaConnector = this.evaClient.getEVAConnector();
        List<DiagnoseInfo> diagnoseList = new ArrayList<>();
        String command = "W $$getDiagnosesOf^KRMDATA("+patientID+")";
        String tmp = "";
        try {
            tmp = evaConnector.executeCommand(this.evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(CancerDataPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        // If the call failed, tmp is still "" and an empty list is returned.
        if (!tmp.isEmpty()) {
            // Records are separated by "##" and fields by "$&": 0 date, 1 type, 2 collector, 3
            // ICD, 4 a flag where "2" means optional. Each record needs at least five fields.
            String[] array = tmp.split("##");
            List<String> dList = new ArrayList<>();
            dList.add(ComboBoxUtility.getInstance().getInitialString());
            for (String element : array) {
                String[] d = element.split("\\$&");
                if (d[3].startsWith("C") || d[3].startsWith("D")) {
                    DiagnoseInfo diagnoseInfo = new DiagnoseInfo();
                    diagnoseInfo.setCollector(d[2]);
                    diagnoseInfo.setDate(d[0]);
                    String localisation = this.getLokalisationICD(d[3]);
                    diagnoseInfo.setLocalisation(localisation);
                    diagnoseInfo.setType(d[1]);
                    if("2".equals(d[4])) {
                        diagnoseInfo.setOptional(true);
                    } else {
                        diagnoseInfo.setOptional(false);
                    }
                    String icdcode = this.trimICD(d[3]);
                    if(diagnoseInfo.isOptional()) {
                        // Optional diagnoses get a trailing "*", so "C50.9" becomes "C50.9*" and
                        // sorts apart from the required code.
                        icdcode += "*";
                    }
                    diagnoseInfo.setIcd(icdcode);
                    // Duplicates, as judged by DiagnoseInfo's equals, are added only once.
                    if (!diagnoseList.contains(diagnoseInfo)){
                        diagnoseList.add(diagnoseInfo);
                    }
                    if (!dList.contains(icdcode)) {
                        dList.add(icdcode);
                    }
                }
            }
        }
        return diagnoseList;
    }

}
