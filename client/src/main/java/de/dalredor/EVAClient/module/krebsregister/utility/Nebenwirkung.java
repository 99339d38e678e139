/*
 * Mutable holder for one side-effect catalog entry: a code, a name, a definition, a list of
 * severity grades and a list of synonyms. The three strings start as null until set. Both lists
 * start empty, so callers can fill them directly.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Eintrag des Nebenwirkungskatalogs (^KRMPRM("MedDRA",code)): MedDRA-Code, Bezeichnung,
 * Definition, Schweregrade und Synonyme.
 */
public class Nebenwirkung {

    private String medDRACode;
    private String name;
    private String definition;
    /**
     * The getter returns this same list object, not a copy, so grades added to it belong to the
     * entry. The setter swaps in the caller's list as it is.
     */
    private List<Grad> gradList = new ArrayList<>();
    /**
     * Handled like the grade list: it starts empty, is shared through the getter and is replaced
     * whole by the setter.
     */
    private List<String> synonymList = new ArrayList<>();

    public String getMedDRACode() {
        return medDRACode;
    }

    public void setMedDRACode(String medDRACode) {
        this.medDRACode = medDRACode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public List<Grad> getGradList() {
        return gradList;
    }

    public void setGradList(List<Grad> gradList) {
        this.gradList = gradList;
    }

    public List<String> getSynonymList() {
        return synonymList;
    }

    public void setSynonymList(List<String> synonymList) {
        this.synonymList = synonymList;
    }
}
