/*
 * Shared static lookup maps and date formatters. Both maps start empty, and nothing here fills
 * them.
 */
package de.dalredor.EVAClient.module.awsst.util;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class Constants
{

    public static final HashMap<String,String> tag2profile = new HashMap<>();
    public static final HashMap<String,String> profile2tag = new HashMap<>();
    /**
     * 2018-03-01 14:05:09 formats as "20180301_140509".
     */
    public static final DateTimeFormatter dtfReport = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * 2018-03-01 14:05 formats as "01.03.2018 14:05 Uhr".
     */
    public static final DateTimeFormatter dtfGermanDateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm 'Uhr'");

}
