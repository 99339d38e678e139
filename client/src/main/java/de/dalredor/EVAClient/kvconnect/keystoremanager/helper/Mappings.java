/*
 * Static helpers for the keystore manager. They map a German type label to a CertificateExtension
 * and build the formatter for Date.toString-style timestamps. They also swap the month token of a
 * space-separated date string between a number and an English three-letter name.
 */
package de.dalredor.EVAClient.kvconnect.keystoremanager.helper;

import de.dalredor.EVAClient.kvconnect.keystoremanager.data.enums.CertificateExtension;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

@SuppressWarnings("ClassWithoutLogger")
public final class Mappings 
{
    /**
     * "Schlüsselpaar" gives KEYPAIR and "Zertifikatskette" gives CERT. Any other label gives
     * DEFAULT, for which export and import do nothing.
     */
    public static CertificateExtension typeToExtension(final String certType) 
    {
        switch(certType)
        {
            case "Schlüsselpaar" -> {
                return CertificateExtension.KEYPAIR;
            }
            case "Zertifikatskette" -> {
                return CertificateExtension.CERT;
            }
            default -> {
                return CertificateExtension.DEFAULT;
            }
        } 
    }
    
    public static DateTimeFormatter getKeyStoreFormatter() 
    {
        // Locale.US makes day and month abbreviations parse in English, whatever the default
        // locale.
        return DateTimeFormatter.ofPattern("E LLL dd HH:mm:ss z y", Locale.US);
    }

    /**
     * Replaces the second space-separated token, a month number, with its name: "a 3 b" becomes "a
     * Mar b". The input needs at least two tokens. A number outside 1 to 12, or one with a leading
     * zero such as "03", becomes an empty token.
     */
    public static String mapToMonthName(final String incoming) 
    {
            StringBuilder outgoing = new StringBuilder();
            final String[] tokens = incoming.split(" ");
            String input = tokens[1];
            String retVal;
            retVal = switch (input) {
                case "1" -> "Jan";
                case "2" -> "Feb";
                case "3" -> "Mar";
                case "4" -> "Apr";
                case "5" -> "May";
                case "6" -> "Jun";
                case "7" -> "Jul";
                case "8" -> "Aug";
                case "9" -> "Sep";
                case "10" -> "Oct";
                case "11" -> "Nov";
                case "12" -> "Dec";
                default -> "";
            };
            for (int i=0; i<tokens.length; i++) {
                    if (i == 1) outgoing.append(retVal).append(" ");
                    else outgoing.append(tokens[i]).append(" ");
            }       
            // Each token was followed by a space, so the last character is dropped.
            return outgoing.toString().substring(0, outgoing.length() - 1);
    }

    /**
     * Does the reverse of mapToMonthName: "a Mar b" becomes "a 3 b", with no leading zero. An
     * unknown name becomes an empty token.
     */
    public static String mapToMonthNumber(final String incoming) 
    {
            StringBuilder outgoing = new StringBuilder();
            final String[] tokens = incoming.split(" ");
            String input = tokens[1];
            String retVal;
            retVal = switch (input) {
                case "Jan" -> "1";
                case "Feb" -> "2";
                case "Mar" -> "3";
                case "Apr" -> "4";
                case "May" -> "5";
                case "Jun" -> "6";
                case "Jul" -> "7";
                case "Aug" -> "8";
                case "Sep" -> "9";
                case "Oct" -> "10";
                case "Nov" -> "11";
                case "Dec" -> "12";
                default -> "";
            };
            for (int i=0; i<tokens.length; i++) {
                    if (i == 1) outgoing.append(retVal).append(" ");
                    else outgoing.append(tokens[i]).append(" ");
            }       
            return outgoing.toString().substring(0, outgoing.length() - 1);
    }
}
