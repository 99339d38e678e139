/*
 * Singleton helper for connector communication that holds the first registered client. It maps
 * card PIN status codes to German display text, and shows error and warning dialogs. It also turns
 * a MUMPS cURL result string into a Response by reading a result file and its companion log file
 * under the client's evaext EIO directory. registerEvaClient must run before parseResponse or
 * either dialog method, since they dereference the stored client.
 */
package de.dalredor.EVAClient.module.notfall.rework.communication.operations;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommunicationOperationService {
  private static CommunicationOperationService instance;
  private EVAClientInterface evaClient = null;

  private CommunicationOperationService() {
  }

  public static CommunicationOperationService getInstance() {
    if (instance == null) {
      instance = new CommunicationOperationService();
    }
    return instance;
  }

  /**
   * Takes effect only while no client is stored, so later registrations are ignored and the
   * instance stays bound to the first client.
   */
  public void registerEvaClient(EVAClientInterface evaClient) {
    if (this.evaClient == null) {
      this.evaClient = evaClient;
    }
  }

  /**
   * pinStatus must be non-null, because a switch on a null String throws NullPointerException;
   * BLOCKED, WASBLOCKED and NOWBLOCKED share one text, and any unlisted status gives "unbekannt".
   */
  public String getPinStatusText(String pinStatus) {
    switch (pinStatus) {
      case "VERIFIED":
        return "OK";
      case "VERIFIABLE":
        return "PIN-Eingabe erforderlich";
      case "ERROR":
        return "Fehler";
      case "BLOCKED":
        return "Karte ist gesperrt";
      case "WASBLOCKED":
        return "Karte ist gesperrt";
      case "NOWBLOCKED":
        return "Karte ist gesperrt";
      case "REJECTED":
        return "PIN war falsch";
      default:
        return "unbekannt";
    }
  }

  /**
   * Logs every failure as SEVERE and returns null. Example: "0>>>>/evaext/a/result_b.xml" has
   * result code "0", reads the body from getPathToEvaextEio() + "/a/result_b.xml" and the status
   * line from getPathToEvaextEio() + "/a/b.log".
   */
  public Response parseResponse(String mumpsResponseString) {
    String resultCode = mumpsResponseString.split(">>>>")[0];
    if (!resultCode.equals("0")) {
      // A failing result like "7>>text" is logged with code "7" and message "text"; without a
      // second part only a generic entry is written.
      String[] resultStrings = mumpsResponseString.split(">>");
      if (resultStrings.length > 1) {
        TILog.getInstance().writeToLog("SEVERE", "Rückgabe des falschen Codes (" +
            resultStrings[0] + ") aus MUMPS beim Durchführen eines cURL-Requests. Fehler: " +
            resultStrings[1], null, true);
      } else {
        TILog.getInstance().writeToLog("SEVERE", "Fehler bei der Durchführung eines cURL-Requests", null, true);
      }
      return null;
    }

    String pathToResponseFile = mumpsResponseString.split(">>>>")[1];
    // The "/evaext" part is dropped because the client's own EIO path is prepended instead.
    pathToResponseFile = pathToResponseFile.replace("/evaext", "");
    File responseFile = new File(evaClient.getPathToEvaextEio() + pathToResponseFile);
    InputStream responseInputStream = null;
    try {
      responseInputStream = new FileInputStream(responseFile);
    } catch (FileNotFoundException e) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Antwort-Datei nach der Ausführung eines cURL-Requests", e.getMessage(), true);
    }
    if (responseInputStream == null) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Antwort-Datei nach der Ausführung eines cURL-Requests", null, true);
      return null;
    }

    StringBuilder responseStringBuilder = new StringBuilder();
    // Lines are rejoined with "\n", so a non-empty body ends with a newline; on a read error the
    // text read so far is kept.
    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseInputStream))) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        responseStringBuilder.append(line).append("\n");
      }
    } catch (IOException ex) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Auslesen der Antwort vom Konnektor nach einem cURL-Request", ex.getMessage(), true);
    }
    String responseBody = responseStringBuilder.toString();

    // Replaces "result_" and every "xml", e.g. "/a/result_b.xml" becomes "/a/b.log".
    String pathToLogFile = pathToResponseFile.replace("result_", "").replace("xml", "log");
    File logFile = new File(evaClient.getPathToEvaextEio() + pathToLogFile);
    InputStream logInputStream = null;
    try {
      logInputStream = new FileInputStream(logFile);
    } catch (FileNotFoundException e) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Log-Datei nach der Ausführung eines cURL-Requests", e.getMessage(), true);
    }
    if (logInputStream == null) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Log-Datei nach der Ausführung eines cURL-Requests", null, true);
      return null;
    }
    StringBuilder logStringBuilder = new StringBuilder();
    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logInputStream))) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // Only the first line containing "< HTTP" is kept; "< HTTP/1.1 200 OK" becomes "HTTP/1.1
        // 200 OK" below, and without such a line the code string is empty.
        if (line.contains("< HTTP")) {
          logStringBuilder.append(line);
          break;
        }
      }
    } catch (IOException ex) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim Auslesen der Antwort vom Konnektor nach einem cURL-Request", ex.getMessage(), true);
    }
    String logString = logStringBuilder.toString();
    logString = logString.replace("< ", "");

    Response response = new Response();
    response.setCodeString(logString);
    response.setBody(responseBody);
    return response;
  }

  public void showErrorDialog(String plugin, String text) {
    // Differs from showWarnDialog only in the dialog title.
    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, plugin, "Fehler", text);
  }

  public void showWarnDialog(String plugin, String text) {
    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, plugin, "Warnung", text);
  }
}
