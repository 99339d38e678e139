/*
 * Writes one log entry into the backend by running LOG^TILOG with level, a fixed source, topic,
 * category and message as quoted string arguments. Failures are reported only through the static
 * Logger, which setLogger must supply before the first failing call.
 */
package de.dalredor.EVAClient.module.notfall.tools;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TILogEva {
  private static EVAClientInterface evaClient;
  
  private static Logger LOGGER ;
  
  private TILogEva() {
  
  }
  

  public static void setLogger(Logger logger) {
    LOGGER = logger;
  }

  
  public static void logInEvaLogger(EVAClientInterface evaClient, String level, String message, String category) {
    final EVAConnector evaConnector = evaClient.getEVAConnector();
    final String topic = "ABASOFT <" + evaClient.getUCI() + ">";
    final String source = "TIClient-Service";
    // Every argument except the fixed source goes through escapeMumps, so embedded quotes cannot
    // end a string literal early.
    final String command = String.format("D LOG^TILOG(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\")",
      escapeMumps(level), source, escapeMumps(topic), escapeMumps(category), escapeMumps(message));
    
    try {
      String answer = evaConnector.executeCommand(evaClient.getUCI(), command);
      // Any non-empty answer counts as an error; its text is not logged.
      if ( !answer.isEmpty() ) {
        //Log Fehler aus
        LOGGER.log(Level.SEVERE, "Bei der Ausführung eines MUMPS-Befehls ist ein Fehler aufgetreten.");
      }
    } catch (MumpsExecuteException|RemoteException ex) {
      LOGGER.log(Level.SEVERE, "Bei der Ausführung eines MUMPS-Befehls ist ein unvorhergesehener Fehler aufgetreten.");
    }
  }

  // Anführungszeichen werden in MUMPS-Stringliteralen verdoppelt
  private static String escapeMumps(String value) {
    // He said "hi" becomes He said ""hi""; null stays null, and String.format then renders it as
    // the text null.
    return value == null ? null : value.replace("\"", "\"\"");
  }
}
