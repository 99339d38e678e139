package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helferklasse um die vorhandenen Textgruppen auszulesen.
 */
public class TextGroupHelper
{

    /**
     * Liest alle vorhandenen Textgruppen aus @PRM im Feld TG aus.
     * 
     * @param uci Der UCI in dem die Textgruppen ausgelesen werden sollen.
     * @param connector Der aktuelle Connector.
     * @return Ein String Array mit allen vorhandenen Textgruppen.
     */
    public static String[] getAllTextGroups(String uci, EVAConnector connector)
    {
        Logger logger = connector.getLogger();
        Globals gatheredTextgroupData = null;
        ArrayList<String> textgroupList = new ArrayList<String>();
        try
        {
            // Reads the PRM global restricted to subscript "TG". Only the keys of the returned map
            // are used, as group names.
            gatheredTextgroupData = connector.getGlobals(uci, "PRM", 1, new String[] {"TG"});
        }
        catch (RemoteException | MumpsExecuteException e)
        {
            // After a remote or MUMPS error the method logs and returns an empty array, never
            // null.
            logger.log(Level.SEVERE, "Error reading PRM global", e);
        }
        if (gatheredTextgroupData != null)
        {
            // Group order follows the iteration order of the returned map.
            for (Map.Entry<String, GlobalMap> entry : gatheredTextgroupData.getGlobalMap().getGlobalMap().entrySet())
            {
                textgroupList.add(entry.getKey());
            }
        }
        String[] textgroups = new String[textgroupList.size()];
        for (int i = 0; i < textgroupList.size(); i++)
            textgroups[i] = textgroupList.get(i);
        return textgroups;
    }
}
