/*
 * Holds one patient's waiting-room data as held in memory and derives from it the M global
 * reference of the node where the entry is stored. Most fields are fixed at construction; only
 * override and anlass can be changed afterwards, for instance when the list is edited. getReferenz
 * combines the room kind, the room id, the arrival day and second, and the patient into the node
 * address that other code reads. For that reason kommZeit must be non-null for any entry whose
 * reference is built.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One patient in a waiting room or room. Stored in ^WZM(typ,id,yyyyMMdd,arrival second,patient)
 * with the value "protoID^override^Anlass^aus Wartezimmer^Terminplan^Kürzel^Viomedi-ID" (typ "WZ"
 * or "RAUM"). A transient entry exists only in the list model, not yet on the server.
 */
public class WartezimmerEintrag
{

    private final long protoID;
    private final long patientID;
    private final String patientenname;
    private final String wartezimmer;
    /**
     * raum selects the first subscript of the reference: "RAUM" if true, otherwise "WZ".
     */
    private final boolean raum;
    private final Date kommZeit;
    /**
     * override and anlass are the only mutable fields; changing them does not change the reference
     * built from the other fields.
     */
    private boolean override;
    private String anlass;
    private final String ausWartezimmer;
    private final String terminPlan;
    private final String kuerzel;
    private final boolean isTransient;

    public WartezimmerEintrag(long protoID, long patientID, String patientenname, String wartezimmer, boolean raum, Date kommZeit, boolean override, String anlass, String ausWartezimmer, String terminPlan, String kuerzel, boolean isTransient)
    {
        this.protoID = protoID;
        this.patientID = patientID;
        this.patientenname = patientenname;
        this.wartezimmer = wartezimmer;
        this.raum = raum;
        this.kommZeit = kommZeit;
        this.override = override;
        this.anlass = anlass;
        this.ausWartezimmer = ausWartezimmer;
        this.terminPlan = terminPlan;
        this.kuerzel = kuerzel;
        this.isTransient = isTransient;
    }

    /**
     * The M reference of the stored node, e.g. ^WZM("WZ","1",20250102,32400,1).
     */
    public String getReferenz()
    {
        // The room id is quoted with its quotation marks escaped, while the day and the second are
        // inserted as unquoted numbers. The second is derived from kommZeit through MumpsHelper's
        // $H conversion. A new SimpleDateFormat is created on each call because that class is not
        // thread-safe.
        return "^WZM(\"" + (raum ? "RAUM" : "WZ") + "\",\"" + MumpsHelper.escapeQuotationMarks(wartezimmer) + "\"," + new SimpleDateFormat("yyyyMMdd").format(kommZeit) + "," + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(kommZeit)) + "," + patientID + ")";
    }

    public long getProtoID()
    {
        return protoID;
    }

    public long getPatientID()
    {
        return patientID;
    }

    public String getPatientenname()
    {
        return patientenname;
    }

    public String getWartezimmer()
    {
        return wartezimmer;
    }

    public boolean isRaum()
    {
        return raum;
    }

    public Date getKommZeit()
    {
        return kommZeit;
    }

    public boolean isOverride()
    {
        return override;
    }

    public void setOverride(boolean override)
    {
        this.override = override;
    }

    public String getAnlass()
    {
        return anlass;
    }

    public void setAnlass(String anlass)
    {
        this.anlass = anlass;
    }

    public String getAusWartezimmer()
    {
        return ausWartezimmer;
    }

    public String getTerminPlan()
    {
        return terminPlan;
    }

    public String getKuerzel()
    {
        return kuerzel;
    }

    public boolean isTransient()
    {
        return isTransient;
    }
}
