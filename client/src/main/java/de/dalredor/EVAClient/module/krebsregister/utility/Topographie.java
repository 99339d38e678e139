/*
 * Mutable holder for one catalog entry with a code, a name and synonyms. Code and name start as
 * null.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Eintrag des Topographie-Katalogs (^KRMPRM("Topographie",code)): Code, Bezeichnung und Synonyme.
 */
public class Topographie {

    private String code;
    private String name;
    /**
     * Starts as an empty list. The getter hands out this same object, so additions through it
     * change the entry. The setter replaces it with whatever it is given, null included.
     */
    private List<String> synonymList = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSynonymList() {
        return synonymList;
    }

    public void setSynonymList(List<String> synonymList) {
        this.synonymList = synonymList;
    }
}
