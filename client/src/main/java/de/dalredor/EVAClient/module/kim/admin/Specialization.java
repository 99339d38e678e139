/*
 * Mutable holder for one specialization entry: its level, its code, the code system that code
 * belongs to, and the text shown to users. Values are stored exactly as given, with no validation
 * or null checks in any constructor or setter.
 */
package de.dalredor.EVAClient.module.kim.admin;

/**
 * Fachrichtung (Spezialisierung) einer Praxis für den VZD-Eintrag: Ebene, Code, Codesystem und Anzeigename.
 */
public class Specialization
{
    /**
     * The level is a plain int, and this class puts no range on it.
     */
    private int level;
    private String code;
    private String codeSystem;
    private String displayName;

    public Specialization(int level, String code, String codeSystem, String displayName)
    {
        this.level = level;
        this.code = code;
        this.codeSystem = codeSystem;
        this.displayName = displayName;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getCodeSystem()
    {
        return codeSystem;
    }

    public void setCodeSystem(String codeSystem)
    {
        this.codeSystem = codeSystem;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }
}
