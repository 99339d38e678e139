package de.dalredor.EVAClient.helpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Schreibt die Versionsnummer in Dateien
 */
public class VersionFileCreator
{
	/**
	 * Schreibt die vollständige Versionsnummer in die erste und die Hauptversionsnummer in die zweite angegebene Datei
	 * 
	 * @param args Pfad der Datei für die vollständige Versionsnummer, optional Pfad der Datei für die Hauptversionsnummer
	 * @throws IOException Schreibfehler
	 */
    public static void main(String[] args) throws IOException
    {
        FileWriter fw = null;
        if (args.length > 0)
        {
            try
            {
                // Overwrites an existing file, using the platform default charset. With no
                // arguments nothing is written.
                fw = new FileWriter(new File(args[0]));
                fw.write(Version.getVersion());
            }
            finally
            {
                if (fw != null)
                {
                    fw.close();
                    fw = null;
                }
            }
        }
        if (args.length > 1)
        {
            try
            {
                fw = new FileWriter(new File(args[1]));
                // Major version is the text before the first dot, e.g. "257.3.3" gives "257".
                fw.write(Version.getVersion().substring(0, (Version.getVersion().indexOf('.'))));
            }
            finally
            {
                if (fw != null)
                {
                    fw.close();
                    fw = null;
                }
            }
        }
    }
}
