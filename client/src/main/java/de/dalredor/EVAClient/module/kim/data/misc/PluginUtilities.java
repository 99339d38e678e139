package de.dalredor.EVAClient.module.kim.data.misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * 
 * Die Utility-Klasse für Funktionen, die mehrere Klassen benötigen und die jeweils eine eigene 
 * Ausprägung bekäme, wenn man sie mehrfach definierte. 
 *
 */
public class PluginUtilities {
    
    /**
     * Ersetzt den Inhalt einer Datei. Ist die alte Datei nicht auf irgendeine Weise vorhanden, wird eine neue Datei 
     * mit dem neuen Inhalt erzeugt.
     *  
     * @param fileName Der Dateiname, und - wenn gewünscht - der Pfad
     * @param newData  Die neuen Daten
     * @param keepBackup Die alte Datei als <code>.bck</code> behalten
     * 
     * @return Erfolg oder Misserfolg
     * 
     * @throws IOException Ein-/Ausgabefehler
     */
    public static boolean replaceFileData(String fileName, byte[] newData, boolean keepBackup) throws IOException {
      
      // Null or empty data throws instead of returning false, so an existing file is never
      // replaced by an empty one.
      if (newData == null || newData.length < 1) throw new IOException("Keine Daten vorhanden");
      
      File destination = new File(fileName).getAbsoluteFile();
      destination.getParentFile().mkdirs();
      
      // The temporary file goes in the destination's own directory so the final rename stays
      // within one directory. It is fully written before the old file is touched, so a failed
      // write leaves the destination unchanged.
      File temporaryFile = File.createTempFile("~kvc", null, destination.getParentFile());
      try {
      try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temporaryFile))) {
        bos.write(newData);
      }
      if (!temporaryFile.isFile()) return false;
      
      if (keepBackup) {
        File oldFile = new File(destination.getPath().concat(".bck"));
        // A failed rename or delete returns false and leaves the destination in place.
        if (destination.exists() && !destination.renameTo(oldFile)) return false;
      } else {
        if (destination.exists() && !destination.delete()) return false;
      }
      
      return temporaryFile.renameTo(destination);    
      } finally {
        temporaryFile.delete();
      }
    }
    
    /**
     * Ersetzt alle Spaces des gegebenen Strings mit <code>newLine</code>, falls da 
     * sonst <code>len</code> Zeichen überschritten würden.
     * 
     * @param s Der String
     * @param newLine der Ersatz Default: \n
     * @param len hier wird Zeile umgebrochen (min. 2)
     * 
     * @return der veränderte String
     */
    public static String formatWithTextWith(String s, String newLine, int len) {
      
      if (newLine == null || newLine.isEmpty()) newLine = "\n";
      if (len < 2) len = 2;
      
      // returnDelims is true, so each space arrives as its own one-character token and counts
      // toward the line width.
      StringTokenizer st = new StringTokenizer(s, " ", true);
      int wordLen, currentLineLen = 0;
      String out = "";
      while (st.hasMoreTokens()) {
        String word = st.nextToken();
        wordLen = word.length();
        if (currentLineLen + wordLen <= len || currentLineLen == 0) {
          out += word;
          currentLineLen += wordLen;
        } else {
          // A token that would overflow starts a new line. An overflowing space is replaced by
          // newLine, while a word moves to the next line unbroken, even if it is longer than len.
          // Example with len 4: "ab cd" becomes "ab \ncd".
          boolean firstIsToken = word.charAt(0) == ' '; 
          out += newLine + (firstIsToken ? "" : word); 
          currentLineLen = firstIsToken ? 0 : wordLen;
        }
      }
      return out;
    }
     
  }
