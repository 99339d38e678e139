/*
 * Lists the search parameters a caller can set, each mapped to the name it carries in the
 * request's query string.
 */
package de.dalredor.EVAClient.module.kollegensuche;

public enum Query
{
    /**
     * When this parameter is set, createSearchUrl sends it alone and leaves out every other
     * parameter.
     */
    BSNR_LANR ("bsnrLanr"),
    LATITUDE ("latitude"),
    LONGITUDE ("longitude"),
    PLZ ("plz"),
    DISTANZ ("distanz"),
    ORT ("ort"),
    FAMILY ("family"),
    ARZTGRP ("arztgruppe"),
    FACHGEBIET ("fachgebiet"),
    ZUSATZBEZEICHNUNG ("zusatzbezeichnung"),
    FREMDSPRACHE ("fremdsprache");

    private final String value;

    public String value()
    {
        return value;
    }

    Query(String value)
    {
        this.value = value;
    }
}
