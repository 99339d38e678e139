/*
 * Immutable pair of a short name and a name. Both are fixed by the constructor, which accepts any
 * values, null included.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

/**
 * Eine Textgruppe aus ^PRM("TG",kurzname)=name.
 */
public class Textgroup {

    private final String shortName;
    private final String name;

    public Textgroup(String shortName, String name) {
        this.shortName = shortName;
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getName() {
        return name;
    }
}
