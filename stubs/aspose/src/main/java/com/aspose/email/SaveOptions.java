// Stand-in for Aspose.Email's SaveOptions: only the MHTML format is used.
package com.aspose.email;

public class SaveOptions {
    private static final SaveOptions MHTML = new SaveOptions();

    public static SaveOptions getDefaultMhtml() {
        return MHTML;
    }
}
