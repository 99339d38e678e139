/*
 * Maps the kind prefix of a documentation file name to a constant that carries a German display
 * label, with UNKW for anything unrecognised. resolveFilename finds the text after the first
 * "_<digit>_" segment, takes everything before it and passes its first "_" token to resolve.
 */
package de.dalredor.EVAClient.module.kim.data.enums;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DMP
{
    // <art>_<quartal>_<durchlaufnummer>_Dokumentation. zip
    // z.B.: BK_1_00024703_Dokumentation.zip
    UNKW("Unbekannte Dokumentationsart"),
    DM1("Diabetes mellitus Typ 1"),
    DM1neu("Diabetes mellitus Typ 1 (neu)"),
    DM2("Diabetes mellitus Typ 2"),
    DM2neu("Diabetes mellitus Typ 2 (neu)"),
    KHK("Koronare Herzkrankheit"),
    KHKneu("Koronare Herzkrankheit (neu)"),
    BK("Brustkrebs"),
    AB("Asthma bronchiale"),
    ABneu("Asthma bronchiale (neu)"),
    COPD("COPD"),
    COPDneu("COPD (neu)"),
    FEK("Früherkennungs-Koloskopie"),
    DIA("QS Dialyse"),
    ZZ("QS Zervix-Zyto"),
    eHKS("Hautkrebs-Screening"),
    QSMG("QS Vereinbarung Molekulargenetik"),
    QSHGV("QS Vereinbarung Hörgeräteversorgung"),
    QSHGVK("QS Vereinbarung Hörgerätevereinbarung Kinder"),
    BERST("Berichtersteller"),
    QSHLT("QS Holmiumlaser-Therapie"),
    QSKE("QS Kapselendoskopie"),
    HI("Herzinsuffizienz"),
    DE("Depression"),
    CR("Rückenschmerz"),
    OST("Osteoporose"),
    RA("Rheumatoide Arthritis");

    private final String label;

    DMP(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Compares against each constant's name ignoring case, since no constant overrides toString.
     * For example, "bk" and "dm1NEU" both resolve, while null or an unknown kind gives UNKW.
     */
    public static DMP resolve(String art)
    {
        for (DMP pb : DMP.values())
            if (pb.toString().equalsIgnoreCase(art))
                return pb;
        return UNKW;
    }

    /**
     * The lookbehind needs an underscore, one digit and an underscore. The lookahead needs a dot,
     * "zi" and any number of "p", matched without regard to case. The greedy body runs up to the
     * last such suffix.
     */
    private static final Pattern REGEX = Pattern.compile("(?<=(_\\d_)).*(?=\\.zip*)", Pattern.CASE_INSENSITIVE);

    public static DMP resolveFilename(String filename)
    {
        Matcher m = REGEX.matcher(filename);
        boolean b = m.find();
        if (b)
        {
            
            // The kind is the first "_"-separated token before the match. For example,
            // "BK_1_00024703_Dokumentation.zip" gives "BK_1_", then BK. Names without a
            // single-digit segment or a .zip suffix give UNKW.
            String[] param = filename.substring(0, m.start()).split("_");
            
            if (param.length>0)
            {
                // A name that starts with the underscore segment, such as "_1_x.zip", yields an
                // empty first token and so UNKW.
                return resolve(param[0]);
            }
        }
        return UNKW;
    }

}
