package de.dalredor.EVAClient.module.krebsregister.utility;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Repräsentiert eine weitere Klassifikation, z. B. "Österreichisches Tumorstadiensystem"
 * <p>
 * Besitzt unter Anderem eine Liste von Stadien.
 * </p>
 */
public class FurtherClassification {

    /**
     * Meldeanlass für diese weitere Klassifikation.
     */
    private String meldeanlass;
    /**
     * Zugewiesene ICD-Codes
     */
    private ArrayList<String> icdCodes = new ArrayList<>();
    /**
     * z. B. "Österreichisches Tumorstadiensystem"
     */
    private String classification;
    private ArrayList<ClassificationStadium> stadiumList = new ArrayList<>();

    /**
     * Instanziert eine weitere Klassifikation.
     */
    public FurtherClassification() {
    }

    /**
     * Instanzierung mit Parametern.
     *
     * @param meldeanlass
     * @param icdCodes
     * @param classification
     * @param stadiumList
     */
    public FurtherClassification(String meldeanlass, ArrayList<String> icdCodes, String classification, ArrayList<ClassificationStadium> stadiumList) {
        this.meldeanlass = meldeanlass;
        // The lists are stored by reference, not copied, so later changes by the caller show up
        // here.
        this.icdCodes = icdCodes;
        this.classification = classification;
        this.stadiumList = stadiumList;
    }

    /**
     * Prüft, ob die übergebene Diagnose zu dieser Klassifikation passt.
     *
     * @param diagnose
     * @return wenn das ICD ungleich leer UND vorhanden, dann wird es true, sonst wird es false
     */
    public boolean matches(String diagnose) {
        // Matching is by substring, so code "C49" matches "C49.2" and also any multi-diagnosis
        // string that contains it. Empty codes are skipped, because every string contains the
        // empty string.
        if (diagnose == null || diagnose.isEmpty()) {
            return false;
        } else {
            for (String icdCode : icdCodes) {
                if (!icdCode.isEmpty() && diagnose.contains(icdCode)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Getter von meldeanlass
     *
     * @return
     */
    public String getMeldeanlass() {
        return meldeanlass;
    }

    /**
     * Setter von meldeanlass
     *
     * @param meldeanlass
     */
    public void setMeldeanlass(String meldeanlass) {
        this.meldeanlass = meldeanlass;
    }

    /**
     * Getter von der Liste der ICD-Codes
     *
     * @return
     */
    public ArrayList<String> getIcdCodes() {
        return icdCodes;
    }

    /**
     * Setter von der Liste der ICD-Codes
     *
     * @param icdCodes
     */
    public void setIcdCodes(ArrayList<String> icdCodes) {
        this.icdCodes = icdCodes;
    }

    /**
     * Getter von der Klassifikation
     * <p>
     * Der beschreibende Name, z. B. "Österreichisches Tumorstadiensystem"
     * </p>
     *
     * @return
     */
    public String getClassification() {
        return classification;
    }

    /**
     * Setter für die Klassifikation
     *
     * @param classification
     */
    public void setClassification(String classification) {
        this.classification = classification;
    }

    /**
     * Getter für die Liste der Stadien.
     *
     * @return
     */
    public ArrayList<ClassificationStadium> getStadiumList() {
        return stadiumList;
    }

    /**
     * Setter für die Liste von Stadien.
     *
     * @param stadiumList
     */
    public void setStadiumList(ArrayList<ClassificationStadium> stadiumList) {
        this.stadiumList = stadiumList;
    }

    @Override
    public int hashCode() {
        // meldeanlass is left out of both hashCode and equals, so objects differing only in it are
        // equal. Lists compare element by element in order.
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.icdCodes);
        hash = 71 * hash + Objects.hashCode(this.classification);
        hash = 71 * hash + Objects.hashCode(this.stadiumList);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FurtherClassification other = (FurtherClassification) obj;
        if (!Objects.equals(this.icdCodes, other.icdCodes)) {
            return false;
        }
        if (!Objects.equals(this.classification, other.classification)) {
            return false;
        }
        return Objects.equals(this.stadiumList, other.stadiumList);
    }

    @Override
    public String toString() {
        return "FurtherClassification{"
                + "meldeanlass=" + meldeanlass
                + ", icdCodes=" + icdCodes
                + ", classification=" + classification
                + ", stadiumList=" + stadiumList
                + '}';
    }
}
