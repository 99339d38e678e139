package de.dalredor.EVAClient.module.notfall.tools;

/**
 * Konstanten für den Umgang mit Notfallakten-Datensätzen (entweder NFD oder DPE).
 *
 */
public enum EmergencyConstants {

    /**
     * Der {@code DPE} steht stellvertretend für die folgenden Attribute der Enumeration:
     * <ul>
     * <li>value:     {@code "dpe"}</li>
     * <li>title:     {@code "Datensatz Persönliche Erklärungen"}</li>
     * <li>global:    {@code "^DPEDATA(\"NFDM\",\"DPE\""}</li>
     * <li>pluginID:  {@code "PersonalConsents"}</li>
     * </ul>
     */
    DPE("dpe", "Datensatz Persönliche Erklärungen", "^DPEDATA(\"NFDM\",\"DPE\"", "PersonalConsents"),
    /**
     * Der {@code NFD} steht stellvertretend für die folgenden Attribute der Enumeration:
     * <ul>
     * <li>value:     {@code "nfd"}</li>
     * <li>title:     {@code "Notfalldatensatz"}</li>
     * <li>global:    {@code "^NFDMDATA(\"NFDM\",\"NFD\""}</li>
     * <li>pluginID:  {@code "Emergencies"}</li>
     * </ul>
     */
    NFD("nfd", "Notfalldatensatz", "^NFDMDATA(\"NFDM\",\"NFD\"", "Emergencies");

    private final String value;
    private final String title;
    private final String pluginID;
    private final String global;

    /**
     * The parameter order is value, title, global, pluginID, which differs from the field order.
     * The globals lack a closing parenthesis because callers append subscripts and ")".
     */
    EmergencyConstants(String value, String title, String global, String pluginID) {
        this.value = value;
        this.title = title;
        this.global = global;
        this.pluginID = pluginID;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String getGlobal() {
        return global;
    }

    public String getPluginID() {
        return pluginID;
    }
}
