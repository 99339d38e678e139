package de.dalredor.EVAClient.kvconnect.data.misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class provides some utilities needed for plugin management.
 *
 */
public class PluginUtilities {


    /**
     * Replaces contents of the specified <code>location</code> with the provided data. 
     * <p>
     * Creates all parental directories to the <code>location</code> if they do not exist. 
     * If <code>keepBackup</code> is set to {@code true}, then previous content is backed up alongside 
     * the <code>location</code> with an additional <code>.bck</code> suffix.
     *
     * @param location Location to replace data on 
     * 
     * @param data Data to replace
     * 
     * @param keepBackup Whether to keep previous content or not
     *
     * @return {@code true} if operation was performed successfully. {@code false} otherwise.
     * @throws IOException if no data is given or the temporary file cannot be written
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    static public boolean replaceFileData(String location, byte[] data, boolean keepBackup) throws IOException {
        if (data == null || data.length < 1)
            throw new IOException("Keine Daten vorhanden");
    	
        File file = new File(location).getAbsoluteFile();
        // The result of mkdirs is ignored. If the directory cannot be created, createTempFile
        // throws.
        file.getParentFile().mkdirs();

        // The temp file is created in the target's directory so the final rename stays on one
        // filesystem. The old content is touched only after the new data has been fully written.
        File tmp = File.createTempFile("~kvc", null, file.getParentFile());
        try {

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(tmp));
            bos.write(data);
        } finally {
            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e) {
                    throw e;
                }
        }

        if (!tmp.isFile())
            return false;

        // With keepBackup the current file must be renamed to "<location>.bck", so an absent
        // target returns false. Between moving the old file away and the final rename, nothing
        // exists at location.
        if (keepBackup) {
            if (!file.renameTo(new File(file.getPath().concat(".bck"))))
                return false;
        } else if (file.exists() && !file.delete()) {
            return false;
        }

        return tmp.renameTo(file);
        } finally {
            tmp.delete();
        }
    }
}
