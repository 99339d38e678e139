/*
 * Maps between MIME types and file extensions for a fixed set of document formats. A static
 * initializer first fills the MIME-to-extensions table. It then inverts that table into an
 * extension-to-MIME table and a sorted list of every known extension, so all three stay
 * consistent. The lookup methods only read these tables.
 */
package de.dalredor.EVAClient.module.epa2.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MIMEType {
    /**
     * Keys are lowercase MIME types. The first extension in each list is the one
     * getFileExtensionOfMIMEType returns.
     */
    private static final HashMap<String, ArrayList<String>> fileExtensions = new HashMap<>();
    private static final HashMap<String, String> mimeTypes = new HashMap<>();
    private static final ArrayList<String> allowedFileExtensions;

    static {
        fileExtensions.put("application/pdf", new ArrayList<>(Arrays.asList("pdf")));
        fileExtensions.put("image/jpeg", new ArrayList<>(Arrays.asList("jpeg", "jpg", "jpe")));
        fileExtensions.put("image/tiff", new ArrayList<>(Arrays.asList("tif", "tiff")));
        fileExtensions.put("text/plain", new ArrayList<>(Arrays.asList("txt")));
        fileExtensions.put("text/rtf", new ArrayList<>(Arrays.asList("rtf")));
        fileExtensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new ArrayList<>(Arrays.asList("docx")));
        fileExtensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new ArrayList<>(Arrays.asList("xlsx", "xltx")));
        fileExtensions.put("application/vnd.oasis.opendocument.text", new ArrayList<>(Arrays.asList("odt")));
        fileExtensions.put("application/vnd.oasis.opendocument.spreadsheet", new ArrayList<>(Arrays.asList("ods")));
        fileExtensions.put("application/xml", new ArrayList<>(Arrays.asList("xml")));
        fileExtensions.put("application/hl7-v3", new ArrayList<>(Arrays.asList("hl7")));

        // No extension is listed under two MIME types, so the inverted map loses nothing. A
        // repeated extension would keep whichever entry HashMap iteration reaches last.
        for (Map.Entry<String, ArrayList<String>> entry : fileExtensions.entrySet()) {
            for (String fileExtension : entry.getValue()) {
                mimeTypes.put(fileExtension, entry.getKey());
            }
        }

        allowedFileExtensions = new ArrayList<>(mimeTypes.keySet());
        Collections.sort(allowedFileExtensions);
    }

    public static String getMIMETypeOfFileExtension(String fileExtension) {
        // The input is lowercased, so "JPG" yields "image/jpeg". An unknown extension gives null
        // from the map, while null input gives an empty string.
        return (fileExtension != null) ? mimeTypes.get(fileExtension.toLowerCase()) : "";
    }

    public static String getFileExtensionOfMIMEType(String mimeType) {
        // Returns the first listed extension with a leading dot, e.g. "image/jpeg" gives ".jpeg".
        // Unknown or null MIME types give an empty string.
        return (mimeType != null && fileExtensions.containsKey(mimeType.toLowerCase())) ? "." + fileExtensions.get(mimeType.toLowerCase()).get(0) : "";
    }

    public static ArrayList<String> getAllowedFileExtensions() {
        // Returns the shared sorted list itself, not a copy.
        return allowedFileExtensions;
    }
}
