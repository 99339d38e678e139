/*
 * Enumerates the message services, each with a header name, a characteristic, a version, a display
 * colour and a numeric id. From these it builds semicolon-separated header values of the form
 * "name;kind;version" for delivery, MDN, acknowledgement, trigger and status. The two resolve
 * methods map a header string or an id back to a constant, with Undefiniert as the fallback.
 * Several constants override toString to give a display name that differs from both the constant
 * name and the header name.
 */
package de.dalredor.EVAClient.kvconnect.data.enums;

public enum Service {

    /**
     * Fallback returned by both resolve methods; id -1 keeps it apart from the ids 0 to 10 of the
     * other services.
     */
    Undefiniert("Undefiniert", "", "", 0, -1) {
        @Override
        public String toString() { return "Nicht unterstützt"; }
    },
    eNachricht("eNachricht", "Lieferung", "V2.0", 0xDFBA49, 0),
    OneClick("1ClickAbrechnung", "Lieferung", "V2.0", 0x4C87B9, 1) {
        @Override
        public String toString() { return "1-Click-Abrechnung"; }
    },
    eArztbrief("Arztbrief", "VHitG-Versand", "V1.0", 0xD05454, 2),
    DaleUV("DALE-UV", "Einsendung", "V1.0", 0xA349A4, 3) {
        @Override
        public String toString() { return "DALE-UV"; }
    },
    /**
     * eDMP, eHKS and FEK share colour 0x408080, so colour alone does not tell them apart.
     */
    eDMP("eDMP", "Einsendung", "V1.0", 0x408080, 4),
    eHKS("abD-eHKS", "Einsendung", "V1.0", 0x408080, 5) {
        @Override
        public String toString() { return "eHKS"; }
    },
    FEK("abD-FEK", "Einsendung", "V1.0", 0x408080, 6) {
        @Override
        public String toString() { return "FEK"; }
    },
    LDTBefund("LDT-Befund", "Lieferung", "V1.0", 0xFF9999, 7) {
        @Override
        public String toString() { return "LDT-Befund"; }
    },
    eTerminservice("eTS", "Lieferung", "V2.0", 0xE3A7DE, 8) {
        @Override
        public String toString() { return "eTerminservice"; }
    },
    QSPB("QSPB", "Lieferung", "V2.0", 0xCCCCFF, 9) {
        @Override
        public String toString() { return "QSPB"; }
    },
    KVCFN("KVCFN", "Fehlernachricht", "V1.0", 0xFF0000, 10) {
        @Override
        public String toString() { return "KVC-Fehlernachricht"; }
    };

    private final String srvcname;
    private final String characteristic;
    private final String version;
    private final int colorValue;
    private final int id;

    private Service(String srvc, String chr, String ver, int c, int idNumber) {
        srvcname = srvc;
        characteristic = chr;
        version = ver;
        colorValue = c;
        id = idNumber;
    }

    public int getIdentifier() {
        return id;
    }
    
    public String getServiceHeaderName() {
        return srvcname;
    }

    public String getCharacteristic() {
        // A null falls back to empty text so getValueForHeader still yields both separators.
        if (characteristic == null)
            return "";
        return characteristic;
    }

    public int getColorValue() {
        return colorValue;
    }

    public String getVersion() {
        if (version == null)
            return "V1.0";
        return version;
    }

    /**
     * For eArztbrief this gives "Arztbrief;VHitG-Versand;V1.0".
     */
    public String getValueForHeader() {
        return getServiceHeaderName() + ";" + getCharacteristic() + ";" + getVersion();
    }

    public String getValueForMDN() {
        // Only QSPB uses "Empfangsbestaetigung_RM"; every other service takes the default, e.g.
        // eNachricht gives "eNachricht;Eingangsbestaetigung;V2.0".
        switch (this) {
            case QSPB:
                return getServiceHeaderName() + ";Empfangsbestaetigung_RM;" + getVersion();
            default:
                return getServiceHeaderName() + ";Eingangsbestaetigung;" + getVersion();
        }
    }

    public String getSubjectForMDN() {
        // Services without a case here get an empty subject.
        switch (this) {
            case QSPB:
                return "Empfangsbestaetigung";
            case eArztbrief:
                return "Arztbrief-Eingangsbestaetigung";
            case eNachricht:
                return "eNachricht-Eingangsbestaetigung";
            case LDTBefund:
                return "LDT-Laborbefund-Eingangsbestaetigung";
            default:
                return "";
        }
    }

    public String getValueForAcknowledgement() {
        // OneClick gives "1ClickAbrechnung;Rueckmeldung;V2.0" and QSPB has its own wording; all
        // others use "Quittung" as the middle part.
        switch (this) {
            case QSPB:
                return getServiceHeaderName() + ";Empfangsbestaetigung;" + getVersion();
            case OneClick:
                return getServiceHeaderName() + ";Rueckmeldung;" + getVersion();
            default:
                return getServiceHeaderName() + ";Quittung;" + getVersion();
        }
    }

    public String getValueForTrigger() {
        return getServiceHeaderName() + ";Trigger;" + getVersion();
    }

    public String getValueForStatus() {
        return getServiceHeaderName() + ";Status;" + getVersion();
    }
    
    public static Service resolve (String header) {
    	// Only the part before the first ";" is compared, exactly and case-sensitively, against
    	// the header name rather than toString. So "DALE-UV;Einsendung;V1.0" resolves to DaleUV,
    	// while "1-Click-Abrechnung" does not match OneClick; a null header throws
    	// NullPointerException.
    	String[] tmp = header.split(";");
    	
    	if (tmp.length > 0)
    		for (Service s : Service.values())
    			if (s.getServiceHeaderName().equals(tmp[0]))
    				return s;
    	
    	return Service.Undefiniert;
    }
    
    public static Service resolve (int id) {
    	// Linear scan by id; an id with no constant, such as 11, returns Undefiniert.
    	for (Service s : Service.values())
    		if (s.getIdentifier() == id)
    			return s;
    	
    	return Service.Undefiniert;
    }
}
