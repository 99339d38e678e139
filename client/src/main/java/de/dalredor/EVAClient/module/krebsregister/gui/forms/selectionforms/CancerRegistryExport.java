/*
 * Exports selected cancer registry reports by staging them in the server global ^K200 under a
 * fresh ID with a KRM prefix, having a server routine write XML files, and validating each file on
 * the client against an XSD. send and check follow the same path: fillCommandList stages the
 * entries, exportData returns file names joined by "##", validateData checks them, and killK200
 * clears the staged subtree in a finally block. Only send runs the queued setSentDate commands,
 * and only when every file is valid; it then opens the export folder in Windows Explorer.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.krebsregister.utility.XMLValidation;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.xml.sax.SAXParseException;

final class CancerRegistryExport
{
     /**
      * Supplies the server connector, the UCI passed with every command, and the client path that
      * the server's /evaext tree is mapped to.
      */
     private final EVAClientInterface evaClient;
    
    CancerRegistryExport(EVAClientInterface evaClient)
    {
        this.evaClient = evaClient;
    }

    /**
     * resend only changes the wording of the success message. The sent-date commands are executed
     * only after every file has validated, so entries from a failed export are never marked as
     * sent.
     */
    void send(List<Entry> entries, boolean resend)
    {
        List<String> commandList = new ArrayList<>();
        String krmID = fillCommandList(entries, commandList);

        try
        {
            String cmd = "W $$createBaseDir^OBDSXML()";
            // The server-side export directory is both the target for the XML routine and the
            // source of the folder later opened on the client.
            String path = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);

            String filenames = exportData(krmID, path);

            // The export routine returns an error text instead of file names when it fails, so
            // this substring, or a null result from a failed call, is the failure signal.
            if (filenames == null || filenames.contains("konnte nicht angelegt werden"))
            {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Krebregistermeldungen konnten nicht exportiert werden", "", filenames == null ? "" : filenames);
            }
            else
            {
                boolean validData = validateData(filenames, false);

                if (validData)
                {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Krebregistermeldungen valide", "",
                                                        "<html>Die Krebsregistermeldungen wurden " + (resend ? "erneut " : "") + "exportiert. <br>"
                                                        + "Die Datei(en) finden Sie unter: " + filenames.trim().replace("##", " <br> ") + "</html>");
                    // Each command marks one staged report as sent with the user's documentation
                    // code. The commands run in the order the entries were given.
                    for (String entry : commandList)
                    {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), entry);
                    }
                    String pathTmp = evaClient.getPathToEvaextEio();

                    // The server path is rebased onto the client path by keeping what follows
                    // "evaext". For example, "/evaext/OBDS/out/" keeps "/OBDS/out/" and appends it
                    // to the client root.
                    pathTmp = pathTmp + path.substring(path.indexOf("evaext") + 6);

                    // explorer.exe is a Windows program and is given backslash separators, so
                    // every forward slash is converted.
                    pathTmp = pathTmp.replace("/", "\\");
                    Runtime.getRuntime().exec("explorer.exe \"" + pathTmp + "\"");
                }
            }

        }
        catch (IOException | MumpsExecuteException ex)
        {
            // Server and process failures are only logged. The user sees no dialog for them.
            Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // Removes this run's ^K200 subtree so the next export starts from a new ID. It also
            // runs when an exception is thrown earlier.
            killK200(krmID);
        }
    }

    /**
     * Runs the same export but passes true for deleteAfterCheck, so the files are removed whether
     * or not they are valid. No setSentDate command is executed, so the reports stay unsent.
     */
    void check(List<Entry> entries)
    {
        List<String> commandList = new ArrayList<>();
        String krmID = fillCommandList(entries, commandList);

        try
        {
            String cmd = "W $$createBaseDir^OBDSXML()";
            String path = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);

            String filenames = exportData(krmID, path);

            if (filenames == null || filenames.contains("konnte nicht angelegt werden"))
            {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Krebregistermeldungen konnten nicht exportiert werden", "", filenames == null ? "" : filenames);
            }
            else
            {
                boolean validData = validateData(filenames, true);

                if (validData)
                {
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, "Krebregistermeldungen valide", "",
                                                        "<html>Die Krebsregistermeldungen können exportiert werden.</html>");
                }
            }
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            killK200(krmID);
        }
    }

    /**
     * Fetches a new numeric ID from GETID^UTIL2, prefixes it with "KRM" and sets one empty node
     * per entry, keyed by sender, patient and report. For example, ID "123" and entry ("A1", 42,
     * "M7") give S ^K200("KRM123","A1",42,"M7")="". The caller's commandList is extended with one
     * setSentDate command per entry. Duplicate entries overwrite the same node but still add two
     * commands. If a call fails midway, the loop stops, but the ID is still returned, so the
     * caller's killK200 removes the nodes already set.
     */
    private String fillCommandList(List<Entry> entries, List<String> commandList)
    {
        String ID = "";

        try
        {
            String command = "W $$GETID^UTIL2()";
            ID = "KRM" + evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command).trim();

            for (Entry entry : entries)
            {
                String K200cmd = "S ^K200(\"" + ID + "\",\"" + entry.absenderID + "\"," + entry.patientenID + ",\"" + entry.meldungID + "\")=\"\"";
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), K200cmd);

                commandList.add("D setSentDate^KRMDATA(" + entry.patientenID + ",\"" + entry.meldungID + "\",\"" + evaClient.getDokumentationsKuerzel() + "\")");
            }
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ID;
    }

    /**
     * Returns the server output unchanged, either "##"-separated file names or an error text.
     * Returns null if the call throws.
     */
    private String exportData(String krmID, String path)
    {
        String filenames = null;
        
        try
        {
            String cmd = "W $$XML^OBDSXML(\"" + krmID + "\",\"" + path + "\")";
            filenames = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.SEVERE, null, ex);
        }
        return filenames;
    }


    /**
     * Validates every exported file against the oBDS schema on the client. If any file fails, it
     * shows one dialog listing the errors per file, returns false and deletes all the files. If
     * all pass, it returns true and deletes the files only when deleteAfterCheck is set.
     */
    private boolean validateData(String filenamesInput, boolean deleteAfterCheck)
    {
        String filenames = filenamesInput;
        boolean returnValue = false;
        boolean deleteFiles = deleteAfterCheck;
        
        // The raw server text is split before trimming, so each piece is used exactly as
        // delivered.
        String[] filenameArray = filenames.split("##");

        filenames = filenames.trim();
        filenames = filenames.replace("##", " <br> ");

        String xsdPath = "/evaext/PROG/OBDS/xsd/oBDS_v3.0.5.xsd";

        // The client path is quoted as a replacement, so "$" or "\" in that path stay as they are.
        String fullPathToXsdFile = xsdPath.replaceFirst("/evaext", Matcher.quoteReplacement(evaClient.getPathToEvaextEio()));

        Map<String, List<SAXParseException>> exceptionsMap = new HashMap<>();
        
        boolean result = true;
        
        for (String filename : filenameArray)
        {
            // Only the first "/evaext" is replaced. For example, "/evaext/OBDS/a.xml" becomes the
            // client root followed by "/OBDS/a.xml".
            String fullPathToXmlFile = filename.replaceFirst("/evaext", Matcher.quoteReplacement(evaClient.getPathToEvaextEio()));

            List<SAXParseException> exceptions = XMLValidation.validateXMLSchema(fullPathToXsdFile, fullPathToXmlFile);
            
            if (!exceptions.isEmpty())
            {
                exceptionsMap.put(filename, exceptions);
            }

            // All files are validated even after one fails, so the dialog can report every faulty
            // file. The result stays true only if no file produced an exception.
            result &= exceptions.isEmpty();
        }

        if (result)
        {
            returnValue = true;
        }
        else
        {
            String messages = "<html>";
 
            // The entries come from a HashMap, so the files appear in the dialog in no fixed
            // order.
            for (Map.Entry<String, List<SAXParseException>> entry : exceptionsMap.entrySet())
            {
                messages += entry.getKey() + ": <br>";
                String tmpMessage = "";
                
                for (SAXParseException exception : entry.getValue())
                {
                    // The exception prefix, the systemId label, the host prefix and the file name
                    // are stripped, leaving mainly the location and the message.
                    String exceptionText = exception.toString();
                    exceptionText = exceptionText.replace("org.xml.sax.SAXParseException; ", "");
                    exceptionText = exceptionText.replace("systemId: ", "");
                    exceptionText = exceptionText.replace("file:////linuxeva", "");
                    exceptionText = exceptionText.replace(entry.getKey() + "; ", "");
                    String pattern = "cvc-pattern-valid: ";
                    String type = "cvc-type.3.1.3: ";

                    // The text is cut to what follows the schema rule code. For example,
                    // "...cvc-pattern-valid: Value 'x' is not facet-valid" becomes "Value 'x' is
                    // not facet-valid".
                    if (exceptionText.contains(pattern))
                    {
                        int index = exceptionText.indexOf(pattern);

                        exceptionText = exceptionText.substring(index + pattern.length());
                    }

                    if (exceptionText.contains(type))
                    {
                        int index = exceptionText.indexOf(type);

                        exceptionText = exceptionText.substring(index + type.length());
                    }
                    tmpMessage += exceptionText + "<br>";
                }
                messages += tmpMessage;
            }
            messages += "</html>";
            
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 2, "Krebregistermeldungen",
                                                "XML-Validierung ist fehlgeschlagen.", messages);
            returnValue = false;
            // Invalid files are deleted even during send, so they do not stay in the export
            // folder.
            deleteFiles = true;
        }

        if (deleteFiles)
        {
            for (String filename : filenameArray)
            {
                String fullPathToXmlFile = filename.replaceFirst("/evaext", Matcher.quoteReplacement(evaClient.getPathToEvaextEio()));

                File file = new File(fullPathToXmlFile);

                // File.delete reports failure by returning false rather than by throwing, so a
                // file that cannot be deleted is only logged as a warning.
                if (file.delete())
                {
                    Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.FINEST, "Deleted file {0}", fullPathToXmlFile);
                } 
                else
                {
                    Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.WARNING, "Failed to delete file {0}", fullPathToXmlFile);
                }
            }
        }

        return returnValue;
    }

    /**
     * The M K command removes the node and every subscript below it, which clears all entries
     * staged under this ID. The command's output is discarded.
     */
    private void killK200(String krmID)
    {
        try
        {
            String cmd = "K ^K200(\"" + krmID + "\")";
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd).trim();
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            Logger.getLogger(CancerRegistryExport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Holds the key of one report to export. The sender and report IDs are trimmed, and a null
     * value for either throws a NullPointerException. patientenID goes into the M subscript
     * unquoted, as its decimal text.
     */
    static final class Entry
    {
        private final String absenderID;
        private final Long patientenID;
        private final String meldungID;

        Entry(String absenderID, Long patientenID, String meldungID)
        {
            this.absenderID = absenderID.trim();
            this.patientenID = patientenID;
            this.meldungID = meldungID.trim();
        }
    }
}
