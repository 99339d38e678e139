/*
 * Holds one lab-report row in public fields (strings default to empty, pnr to -1 as unset);
 * equality and hashing use only the dates, pnr, name and vorname, so rows that differ just in epa,
 * flags or bsnr count as equal.
 */
package de.dalredor.EVAClient.module.laborpdf;

import java.util.Date;
import java.util.Objects;

public class LaborPdfElement {
    public Date datum;
    public Date geburtsdatum;
    public long pnr = -1;
    public String name = "";
    public String vorname = "";
    public String epa = "";
    public String stigmatisierend = "";
    public String genom = "";
    public String patientenentscheidung = "";
    public String bsnr = "";

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Requires the exact same class, so a subclass instance is never equal.
        if (!(other.getClass().equals(this.getClass()))) {
            return false;
        }

        LaborPdfElement e = (LaborPdfElement) other;

        // This side's name and vorname must not be null; the dates may be.
        return Objects.equals(this.datum, e.datum) && Objects.equals(this.geburtsdatum, e.geburtsdatum) && this.pnr == e.pnr &&
                this.name.equals(e.name) && this.vorname.equals(e.vorname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.datum, this.geburtsdatum, this.pnr, this.name, this.vorname);
    }
}
