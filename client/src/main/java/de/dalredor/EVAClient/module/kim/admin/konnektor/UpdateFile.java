/*
 * Holds one file name under the JSON key "fileName". The value is stored as given, null included,
 * with no check on its path or format.
 */
package de.dalredor.EVAClient.module.kim.admin.konnektor;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Datei eines Konnektor-Updates (Element von UpdateInformationMgmt).
 */
public class UpdateFile
{
    public static final String FILE_NAME = "fileName";

    private String fileName;

    @JsonProperty(FILE_NAME)
    public String getFileName()
    {
        return fileName;
    }

    @JsonProperty(FILE_NAME)
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
