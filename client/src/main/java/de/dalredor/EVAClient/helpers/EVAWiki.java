/*
 * Opens the wiki in the default browser with a login token in the URL. open first reads this
 * machine's public IP address from the wiki's WhatIsMyIP endpoint, then hashes that address with
 * the current day into a SHA-256 hex token, then builds and opens the URL. The chain stops with
 * false at the first step that yields null. Error dialogs are queued on the Swing event thread and
 * can be suppressed by the flag. The fallback dialog that shows the link is not suppressed.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Diese Klasse ermöglicht den Zugriff auf das EVA-Wiki.
 *
 */

public class EVAWiki {
   private static final String rootURL = "https://wiki.example";

   /**
    * The token contains only the day and not the time, so a token generated at any moment of the
    * same day from the same address is identical.
    */
   private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

   /**
    * Lookup table indexed by a 4-bit value (0 to 15) in convertBytesToHex, giving uppercase hex
    * digits.
    */
   private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

   /**
    * Öffnet das EVA-Wiki im Standardbrowser.
    *
    * @param evaClient Ein EVAClient, welches auf das EVA-Wiki zugreift
    * @param page      Versucht, die Website direkt aufzurufen (ohne dass der Benutzer
    *                  selbstständig auf "Weiter" klicken muss)
    * @param suppressWarnings True: Es werden keine Dialoge angezeigt (außer kein Standardbrowser gefunden)
    *
    * @return true, wenn die Wiki-Seite geöffnet werden konnte
    */
   public static boolean open(EVAClientInterface evaClient, String page, boolean suppressWarnings) {
      evaClient.getLogger().log(Level.FINER, "Öffne EVA-Wiki ...");

      // A null here covers both a failed lookup after all attempts and an empty response body. The
      // empty case returns false without any dialog.
      final String remoteIPAddress = getMyRemoteIPAddress(evaClient, suppressWarnings);
      if (remoteIPAddress == null) {
         return false;
      }

      final String loginToken = generateLoginToken(evaClient, remoteIPAddress, suppressWarnings);
      if (loginToken == null) {
         return false;
      }

      // openWebsite reports no outcome, so open returns true even when the browser could not be
      // started and only the manual-link dialog appears.
      openWebsite(evaClient, loginToken, page);

      return true;
   }

   /**
    * Öffnet das EVA-Wiki im Standardbrowser.
    *
    * @param evaClient Ein EVAClient, welches auf das EVA-Wiki zugreift
    */
   public static boolean open(EVAClientInterface evaClient) {
      // A null page sends the user to the wiki root, and warnings are shown.
      return open(evaClient, null, false);
   }

   private static String getMyRemoteIPAddress(EVAClientInterface evaClient, boolean suppressGeneratedMessages) {
      // Every return of a read value and the final failed attempt restore the default cursor. An
      // earlier failed attempt keeps the wait cursor while retrying.
      evaClient.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      evaClient.getLogger().finer("Ermittle Remote-IP-Adresse...");

      // Start time is taken before the first attempt, so the logged duration includes any failed
      // attempt.
      long start = System.currentTimeMillis();

      final String fullURL = rootURL + "/tools/WhatIsMyIP.php";
      // Two attempts in total. Only the last failure logs SEVERE and may show a dialog, then the
      // loop ends and null is returned.
      for (int attempt = 1, maxAttempts = 2; attempt <= maxAttempts; ++attempt) {
         try {
            evaClient.getLogger().log(Level.FINEST, "Lese Remote-IP-Adresse ein (Versuch " + attempt + " von " + maxAttempts + ")...");

            final URL url = new URL(fullURL);
            final URLConnection urlConnection = url.openConnection();

            try (final BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
               // Only the first line of the response is used. readLine yields null for an empty
               // body, and that null becomes the method's result.
               final String remoteIPAddress = br.readLine();

               evaClient.getLogger().log(Level.FINER, "Remote-IP-Adresse eingelesen");

               long duration = System.currentTimeMillis() - start;
               evaClient.getLogger().fine("Remote-IP-Adresse in " + duration + " ms ermittelt: " + remoteIPAddress);
               evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());

               return remoteIPAddress;
            }
         }
         catch (IOException ex) {
            if (attempt == maxAttempts) {
               evaClient.getLogger().log(Level.SEVERE, "Remote-IP-Adresse konnte nicht über EVA-Wiki ermittelt werden", ex);
               evaClient.getMainFrame().setCursor(Cursor.getDefaultCursor());

               if (!suppressGeneratedMessages)
                  SwingUtilities.invokeLater(() -> EvaOkDialog.getInstance(evaClient)
                     .showDialog(null, null, 2, "EVA-Wiki: Verbindung fehlgeschlagen",
                        "Authentifizierung fehlgeschlagen", "<html>EVA konnte folgende Website nicht erreichen:<br>" +
                           "<br>" +
                           "<a>" + fullURL + "</a></html>"));

               // No return here
            }
         }
      }
      // Reached only after the final attempt failed, because every successful read returns inside
      // the loop.
      return null;
   }

   /**
    * Returns the 64-character uppercase hex form of the 32-byte SHA-256 digest, or null if SHA-256
    * is unavailable.
    */
   private static String generateLoginToken(EVAClientInterface evaClient, String remoteIPAddress, boolean suppressGeneratedMessages) {
      try {
         final MessageDigest md = MessageDigest.getInstance("SHA-256");

         // Hash input is the fixed text, three spaces, the date as dd.MM.yyyy, " / ", the IP
         // address, three spaces, and the fixed closing text. A different day or address changes
         // the whole digest.
         final String token = "<WIKI_TOKEN_PREFIX>   "
            + dateTimeFormatter.format(LocalDateTime.now()) + " / " + remoteIPAddress
            + "   <WIKI_TOKEN_SUFFIX>";

         // UTF-8 is fixed explicitly so the digest does not depend on the platform's default
         // charset.
         final byte[] hash = md.digest(token.getBytes(StandardCharsets.UTF_8));

         final String loginToken = convertBytesToHex(hash);

         evaClient.getLogger().finer("EVA-Wiki-Login-Token erzeugt");

         return loginToken;
      }
      catch (NoSuchAlgorithmException ex) {
         evaClient.getLogger().log(Level.SEVERE, "Hash-Algorithmus SHA-256 nicht verfügbar", ex);

         if (!suppressGeneratedMessages)
            SwingUtilities.invokeLater(() -> EvaOkDialog.getInstance(evaClient)
               .showDialog(null, null, 2, "EVA-Wiki: Verbindung fehlgeschlagen",
                  "Grundlegende Java-Funktion nicht verfügbar", "<html>Der Hash-Algorithmus <b><tt>SHA-256</tt></b> ist nicht verfügbar.<br>" +
                     "Bitte überprüfen Sie Ihre Java-Installation.</html>"));

         // No return here
      }
      // Reached only through the NoSuchAlgorithmException branch.
      return null;
   }

   private static void openWebsite(EVAClientInterface evaClient, String loginToken, String page) {
      // The token is hex only, so it needs no URL encoding.
      String fullURL = rootURL + "/?login_token=" + loginToken;
      if (page != null && !page.isEmpty()) {
         try {
            // URLEncoder uses form encoding, so a page "Neue Seite" is appended as "Neue+Seite"
            // and "ä" as "%C3%A4". If encoding fails, the URL keeps only the token and opens the
            // wiki root.
            fullURL += "&page=" + URLEncoder.encode(page, "utf8");
         } catch (UnsupportedEncodingException impossible) {
            // Java MUSS UTF-8 unterstützen; daher sollte eine Exception nicht auftreten
            evaClient.getLogger().log(Level.WARNING, "UTF-8 wird nicht unterstützt -> Wiki-Seite \"" + page + "\" kann nicht direkt aufgerufen werden", impossible);
         }
      }
      // A lambda may only capture an effectively final variable, and fullURL is reassigned above,
      // hence this copy.
      final String finalURL = fullURL;

      // Without Desktop support the browser is never tried, and control goes straight to the
      // manual-link dialog with its neutral title.
      if (Desktop.isDesktopSupported()) {
         try {
            evaClient.getLogger().finer("Öffne Website: " + finalURL + " ...");
            Desktop.getDesktop().browse(new URI(finalURL));
            evaClient.getLogger().finer("Website geöffnet: " + finalURL);
            evaClient.getLogger().fine("EVA-Wiki geöffnet");

            // Returning here skips the fallback dialog. A URISyntaxException or IOException falls
            // through to it instead.
            return;
         }
         catch (URISyntaxException | IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "Website konnte nicht mit dem Standardbrowser geöffnet werden: " + finalURL, ex);
         }
      }

      // Das EVA-Wiki konnte nicht automatisch geöffnet werden: Benutzer dazu veranlassen, den Link manuell zu öffnen
      SwingUtilities.invokeLater(() -> {
         String choice;

         // CAUTION:
         // No more functionality here because choice of clipboard might become "No"
         if (Desktop.isDesktopSupported()) {
            // Desktop is supported on this path, so reaching it means browse itself failed, which
            // is why the title reports an error.
            choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
               "EVA-Wiki: Fehler beim Öffnen",
               "Das EVA-Wiki konnte nicht geöffnet werden",
               "<html>Bitte fügen Sie folgenden Link selbstständig in die Adressleiste Ihres Browsers ein:" +
                  "<br><br>" +
                  "<a style='color: #0000EE'><u>" + finalURL + "</u></a>" +
                  "<br><br>Möchten Sie den Link in die Zwischenablage kopieren?" +
                  "</html>",
               "2", true, "");
         }
         else {
            choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null,
               "EVA-Wiki",
               "Link kopieren und einfügen",
               "<html>Bitte fügen Sie folgenden Link selbstständig in die Adressleiste Ihres Browsers ein:" +
                  "<br><br>" +
                  "<a style='color: #0000EE'><u>" + finalURL + "</u></a>" +
                  "<br><br>Möchten Sie den Link in die Zwischenablage kopieren?" +
                  "</html>",
               "2", true, "");
         }
         // The clipboard is filled only when the dialog returns "2", the same value passed to it
         // above.
         if (choice.equals("2")) {
            StringSelection stringSelection = new StringSelection(finalURL);
            // The selection serves as its own ClipboardOwner, which satisfies the setContents
            // signature.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
            evaClient.getLogger().fine("EVA-Wiki-Link in die Zwischenablage kopiert: " + finalURL);
         }
      });
   }

   private static String convertBytesToHex(byte[] bytes) {
      // Each byte becomes exactly two characters, so 32 digest bytes give 64.
      char[] hexChars = new char[bytes.length * 2];
      for (int j = 0; j < bytes.length; j++) {
         // Masking removes sign extension: byte -1 becomes 255 rather than -1, so both table
         // indexes stay within 0 to 15.
         int v = bytes[j] & 0xFF;
         // High nibble first. For 0x3A, v >>> 4 is 3 and v & 0x0F is 10, giving "3A"; 0xFF gives
         // "FF".
         hexChars[j * 2] = HEX_ARRAY[v >>> 4];
         hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
      }
      return new String(hexChars);
   }
}
