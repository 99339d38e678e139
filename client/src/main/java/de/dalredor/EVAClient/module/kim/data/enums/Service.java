/*
 * Lists the KIM service types the client knows, each with a header name, a characteristic, a
 * version, a colour value and a numeric id. From these it builds the semicolon-separated header
 * values for messages, MDNs, acknowledgements and triggers. The two resolve methods map an
 * incoming header string or a stored id back to a constant, falling back to Undefiniert. Most
 * constants override toString with a display label, while name() and valueOf keep the Java
 * identifier.
 */
package de.dalredor.EVAClient.module.kim.data.enums;

public enum Service
{
    /**
     * Fallback returned by both resolve methods; its empty name, characteristic and version make
     * getValueForHeader(true) return ";;".
     */
    Undefiniert("Undefiniert", "", "", 0x000000, -1)
    {
        public String toString()
        {
            return "Nicht unterstützt";
        }
    },
    /**
     * Constants without a toString override, such as eNachricht, eArztbrief and eDMP, display
     * their Java name.
     */
    eNachricht("eNachricht", "Lieferung", "V2.1", 0xDFBA49, 0),
    OneClick("1ClickAbrechnung", "Lieferung", "V2.0", 0x4C87B9, 1)
    {
        public String toString()
        {
            return "1ClickAbrechnung";
        }
    },
    eArztbrief("Arztbrief", "VHitG-Versand", "V1.2", 0xD05454, 2), DaleUV("DALE-UV", "Einsendung", "V1.0", 0xA349A4, 3)
    {
        public String toString()
        {
            return "DALE-UV";
        }
    },
    /**
     * eDMP and eHKS share a colour value. No constant uses id 6, so resolve(6) gives Undefiniert.
     */
    eDMP("eDMP", "Einsendung", "V1.0", 0x408080, 4), eHKS("eHKS", "Einsendung", "V1.0", 0x408080, 5)
    {
        public String toString()
        {
            return "eHKS";
        }
    },
    LDTBefund("LDT-Befund", "Lieferung", "V1.0", 0xFF9999, 7)
    {
        public String toString()
        {
            return "LDT-Befund";
        }
    },
    eTerminservice("eTS", "Lieferung", "V2.0", 0xE3A7DE, 8)
    {
        public String toString()
        {
            return "eTerminservice";
        }
    },
    QSPB("QSPB", "Lieferung", "V2.0", 0xCCCCFF, 9)
    {
        public String toString()
        {
            return "QSPB";
        }
    }, KIMFN("KIMFN", "Fehlernachricht", "V1.0", 0xFF0000, 10)
    {
        public String toString()
        {
            return "KIM-Fehlernachricht";
        }
    },
    /**
     * AbwesenheitsNotiz and Default share the header name "KIM-Mail", as the two eRezept constants
     * share "eRezept"; only the characteristic tells them apart in resolve.
     */
    AbwesenheitsNotiz("KIM-Mail", "Abwesend", "V1.0", 0xFF6666, 11)
    {
        public String toString()
        {
            return "Abwesenheitsnotiz";
        }
    },
    eAU("eAU", "Lieferung", "V1.0", 0xFF7666, 12)
    {
        public String toString()
        {
            return "eAU-Lieferung";
        }
    },
    eRezeptZuweisung("eRezept", "Zuweisung", "V1.0", 0xff00ff, 13)
    {
        public String toString()
        {
            return "eRezept-Zuweisung";
        }
    },
    eRezeptKommunikation("eRezept", "Kommunikation", "V1.0", 0xff77FF, 14)
    {
        public String toString()
        {
            return "eRezept-Kommunikation";
        }
    },
    Default("KIM-Mail", "Default", "V1.0", 0xFF6666, 15)
    {
        public String toString()
        {
            return "KIM-Mail";
        }
    },
    eEBAnfrage("eEB", "Anfrage", "V1.1", 0xffAA00, 16)
    {
        public String toString()
        {
            return "eEB-Anfrage";
        }
    },
    eEBBescheinigung("eEB", "Bescheinigung", "V1.1", 0xffAA00, 17)
    {
        public String toString()
        {
            return "eEB-Bescheinigung";
        }
    },
    eEBFehler("eEB", "Fehler", "V1.1", 0xffAA00, 18)
    {
        public String toString()
        {
            return "eEB-Fehler";
        }
    },
    HDRG("1ClickHybridDRG", "Lieferung", "V1.0", 0x4C87FF, 19)
    {
        public String toString()
        {
            return "1ClickHybridDRG";
        }
    };

    private final String srvcname;
    private final String characteristic;
    private final String version;
    private final int colorValue;
    private final int id;

    /**
     * Arguments in order: header name, characteristic, version, colour value, id.
     */
    Service(String srvc, String chr, String ver, int c, int idNumber)
    {
        this.srvcname = srvc;
        this.characteristic = chr;
        this.version = ver;
        this.colorValue = c;
        this.id = idNumber;
    }

    public int getIdentifier()
    {
        return this.id;
    }

    public String getServiceHeaderName()
    {
        return srvcname;
    }

    /**
     * Returns "" in place of a null characteristic, so resolve can compare without a null check.
     */
    public String getCharacteristic()
    {
        if (this.characteristic == null)
            return "";
        return this.characteristic;
    }

    public int getColorValue()
    {
        return this.colorValue;
    }

    /**
     * "V1.0" stands in for a null version.
     */
    public String getVersion()
    {
        if (this.version == null)
            return "V1.0";
        return this.version;
    }

    /**
     * For example, eNachricht gives "eNachricht;Lieferung;V2.1" with the version and
     * "eNachricht;Lieferung;" without it, keeping the trailing semicolon.
     */
    public String getValueForHeader(boolean withVersion)
    {
        return this.getServiceHeaderName() + ";" + this.getCharacteristic() + ";" + (withVersion ? getVersion() : "");
    }

    /**
     * QSPB gives "QSPB;Empfangsbestaetigung_RM;V2.0"; every other service uses
     * "Eingangsbestaetigung", e.g. "Arztbrief;Eingangsbestaetigung;V1.2".
     */
    public String getValueForMDN(boolean withVersion)
    {
        String s;
        switch (this)
        {
        case QSPB:
            s = this.getServiceHeaderName() + ";Empfangsbestaetigung_RM;" + (withVersion ? getVersion() : "");
            break;
        default:
            s = this.getServiceHeaderName() + ";Eingangsbestaetigung;" + (withVersion ? getVersion() : "");
            break;
        }
        return s;
    }

    /**
     * OneClick gives "1ClickAbrechnung;Rueckmeldung;V2.0" and QSPB gives
     * "QSPB;Datenflussprotokoll;V2.0". Other services use "Quittung", e.g.
     * "DALE-UV;Quittung;V1.0".
     */
    public String getValueForAcknowledgement(boolean withVersion)
    {
        String s;
        switch (this)
        {
        case QSPB:
            s = this.getServiceHeaderName() + ";Datenflussprotokoll;" + (withVersion ? getVersion() : "");
            break;
        case OneClick:
        case HDRG:
            s = this.getServiceHeaderName() + ";Rueckmeldung;" + (withVersion ? getVersion() : "");
            break;
        default:
            s = this.getServiceHeaderName() + ";Quittung;" + (withVersion ? getVersion() : "");
            break;
        }
        return s;
    }

    /**
     * Only four services have a subject; all others get an empty string.
     */
    public String getSubjectForMDN()
    {
        String s;
        switch (this)
        {
        case QSPB:
            s = "Empfangsbestaetigung";
            break;
        case eArztbrief:
            s = "Arztbrief-Eingangsbestaetigung";
            break;
        case eNachricht:
            s = "eNachricht-Eingangsbestaetigung";
            break;
        case LDTBefund:
            s = "LDT-Laborbefund-Eingangsbestaetigung";
            break;
        default:
            s = "";
            break;
        }
        return s;
    }

    public String getValueForTrigger(boolean withVersion)
    {
        return this.getServiceHeaderName() + ";Trigger;" + (withVersion ? getVersion() : "");
    }

    /**
     * First looks for an exact match on both name and characteristic. Failing that, the first
     * constant in declaration order with the same name wins. For example, "eEB;Bescheinigung;V1.1"
     * gives eEBBescheinigung, while "eEB;Unbekannt" gives eEBAnfrage. Likewise "KIM-Mail;X" gives
     * AbwesenheitsNotiz, which is declared before Default.
     */
    public static Service resolve(String header)
    {
        if (header == null || header.isEmpty())
            return Undefiniert;
        String[] tmp = header.split(";");
        if (tmp.length > 1)
        {
            for (Service s : Service.values())
            {
                if (s.getServiceHeaderName().equals(tmp[0]) && s.getCharacteristic().equals(tmp[1]))
                {
                    return s;
                }
            }
        }
        // A header without a semicolon, such as "eAU", has one token and is matched by name only.
        if (tmp.length > 0)
        {
            for (Service s : Service.values())
            {
                if (s.getServiceHeaderName().equals(tmp[0]))
                {
                    return s;
                }
            }
        }
        return Undefiniert;
    }

    /**
     * Linear search over the ids; an id that no constant carries gives Undefiniert, as does -1,
     * which is Undefiniert's own id.
     */
    public static Service resolve(int id)
    {
        for (Service s : Service.values())
        {
            if (s.getIdentifier() == id)
            {
                return s;
            }
        }
        return Undefiniert;
    }
}
