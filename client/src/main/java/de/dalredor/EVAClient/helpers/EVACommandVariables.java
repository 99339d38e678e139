/*
 * Expands placeholders in a command string: %AKZ% becomes a doctor code picked in a dialog, and
 * the %DATUM% and %UHRZEIT% forms become a picked date and time, all matched case-insensitively.
 * Each dialog opens only when its placeholder is present, in the order code, date, time, and
 * cancelling any of them returns null. The picked date and time are combined into one Date, and
 * every date and time form is formatted from it.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.AkzDialog;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.dialogs.EVATimeChooserDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Has only a static method and keeps no state between calls.
 */
public class EVACommandVariables
{
    /**
     * Abfrage der Variablen im Kommando. Sind korrespondierende Variablennamen im Kommando vorhanden, wird ein Dialog zur Auswahl geöffnet.
     * 
     * @param evaClient
     *            EVAClient-Instanz
     * @param command
     *            Kommando, in dem die Variablenauflösung stattfinden soll
     * @param replacementTranslation
     *            Sollen Umlaute/Sonderzeichen transferiert werden
     * @return Evaluiertes Kommando oder null, wenn die Evaluierung abgebrochen wurde
     */
    public static String replaceVariables(EVAClient evaClient, Component component, String command,
            boolean replacementTranslation)
    {
        // Stays empty when no %AKZ% is present; replacing that placeholder then has nothing to
        // match anyway.
        String arztkennzeichen = "";
        Date date;
        try
        {
            // Parsing "0" with pattern "H" gives midnight of the epoch day in the default time
            // zone, a base with a zero time of day.
            date = new SimpleDateFormat("H").parse("0");
        }
        catch (ParseException impossibleException)
        {
            KIM.logger.log(Level.SEVERE, "Ein Datum ohne Sommer-/Winterzeit konnte nicht abgerufen werden", impossibleException);
            return null;
        }
        // Carriage returns become ';' only for the checks below, because '.' in matches does not
        // cross line terminators; the final replacement still works on the original command.
        String escapedCommand = command.replace("\r", ";");

        // Abfrage %AKZ%:
        if (escapedCommand.toLowerCase().matches(".*%akz%.*"))
        {
            String preselectedAKZ = null;
            // The preselection is looked up only when a documentation code is set; if the lookup
            // fails, the dialog opens without one.
            if (evaClient.getDokumentationsKuerzel() != null && !evaClient.getDokumentationsKuerzel().isEmpty())
            {
                try
                {
                    // $G returns the value of the node or an empty string when it is undefined;
                    // quotation marks in the code are escaped before they are embedded in the
                    // MUMPS command.
                    preselectedAKZ = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                            "W $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel())
                                    + "\",\"AKZ\"))");
                }
                catch (MumpsExecuteException | RemoteException ex)
                {
                    KIM.logger.log(Level.WARNING, "Arztkennzeichen konnte nicht abgerufen werden", ex);
                }
            }
            arztkennzeichen = new AkzDialog(evaClient).showDialog(component, evaClient.getUCI(), preselectedAKZ,
                    "EVA-Button: Arztkennzeichen auswählen:");
            if (arztkennzeichen == null) return null; // cancel command
            if (replacementTranslation) arztkennzeichen = MumpsHelper.stringJava2EVA(arztkennzeichen);
        }

        // Abfrage %DATUM%:
        if (escapedCommand.toLowerCase().matches(".*%datum(-(8|10|kurz|lang))?%.*"))
        {
            EVADateChooserDialog evaDateChooserDialog = EVADateChooserDialog.getInstance(evaClient);
            Point dialogLocation;
            // A showing component places the dialog just below it, shifted left by 5 pixels times
            // the font factor (7 pixels at 1.5). getLocationOnScreen needs a showing component, so
            // otherwise the mouse position is used.
            if (component.isShowing())
            {
                dialogLocation = new Point(
                        component.getLocationOnScreen().x - (int) (5.0f * evaClient.getFontSizeFactor()),
                        component.getLocationOnScreen().y + component.getHeight());
            }
            else
            {
                dialogLocation = MouseInfo.getPointerInfo().getLocation();
            }
            String horolog = evaDateChooserDialog.showDialog(dialogLocation, false);
            // Only a "days,seconds" horolog such as "66000,0" is accepted; any other result counts
            // as a cancel.
            if (!horolog.matches("\\d+,\\d+")) return null; // cancel command
            date = MumpsHelper.getCalendarFromHorolog(horolog).getTime();
        }

        // Abfrage %UHRZEIT%:
        if (escapedCommand.toLowerCase().matches(".*%uhrzeit(-(5|8|kurz|lang))?%.*"))
        {
            EVATimeChooserDialog evaTimeChooserDialog = EVATimeChooserDialog.getInstance(evaClient);
            Point dialogLocation;
            if (component.isShowing())
            {
                dialogLocation = new Point(
                        component.getLocationOnScreen().x - (int) (5.0f * evaClient.getFontSizeFactor()),
                        component.getLocationOnScreen().y + component.getHeight());
            }
            else
            {
                dialogLocation = MouseInfo.getPointerInfo().getLocation();
            }
            String horolog = evaTimeChooserDialog.showDialog(null, dialogLocation);
            if (horolog.isEmpty()) return null; // cancel command
            // Adds the picked time to the date. For example, midnight plus 8 h 15 min 0 s adds
            // 29,700,000 ms and gives 08:15.
            date.setTime(date.getTime() + TimeUnit.HOURS.toMillis(evaTimeChooserDialog.getHours())
                    + TimeUnit.MINUTES.toMillis(evaTimeChooserDialog.getMinutes())
                    + TimeUnit.SECONDS.toMillis(evaTimeChooserDialog.getSeconds()));
        }
        // %DATUM%, -8 and -kurz give dd.MM.yy, while -10 and -lang give dd.MM.yyyy; %UHRZEIT%, -5
        // and -kurz give HH:mm, while -8 and -lang give HH:mm:ss, so 08:15 turns %uhrzeit-lang%
        // into "08:15:00".
        return command
                .replaceAll("(?i)%akz%", arztkennzeichen)
                .replaceAll("(?i)%datum(-(8|kurz))?%", new SimpleDateFormat("dd.MM.yy").format(date))
                .replaceAll("(?i)%datum-(10|lang)%", new SimpleDateFormat("dd.MM.yyyy").format(date))
                .replaceAll("(?i)%uhrzeit(-(5|kurz))?%", new SimpleDateFormat("HH:mm").format(date))
                .replaceAll("(?i)%uhrzeit-(8|lang)%", new SimpleDateFormat("HH:mm:ss").format(date));
    }
}
