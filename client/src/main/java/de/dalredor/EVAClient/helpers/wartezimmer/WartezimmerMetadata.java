/*
 * Reads the definition of one waiting room or room from a single ^-delimited server value when the
 * object is created, and keeps the parsed parts immutable. Pieces that are missing or unusable
 * fall back to defaults: null colours, no to-do list and a capacity of 0.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;

/**
 * Name, header colours, to-do flag and capacity of a waiting room or room, read from
 * ^TMPRM("WZ"|"RAUM",id)="Name^Hintergrund^Vordergrund^ToDo(X)^Max" (colours as EVA colours RRGGBB).
 */
public class WartezimmerMetadata
{

    private final String id;
    private final String name;
    private final Color headerBackground;
    private final Color headerForeground;
    private final boolean toDoList;
    private final int maxAnzahl;

    public WartezimmerMetadata(EVAClient evaClient, EVAConnector connector, String id, boolean isRaum) throws RemoteException, MumpsExecuteException
    {
        this.id = id;
        // A null id skips the server call. Splitting "" then yields [""], so only the name (empty)
        // is set and every other field takes its default. The limit -1 keeps trailing empty
        // pieces.
        final String[] teile = (id == null ? "" : connector.executeCommand(evaClient.getTvUCI(), "W $G(^TMPRM(\"" + (isRaum ? "RAUM" : "WZ") + "\",\"" + MumpsHelper.escapeQuotationMarks(id) + "\"))")).split("\\^", -1);
        name = teile[0];
        headerBackground = teile.length > 1 ? MumpsHelper.getMumpsColor(teile[1], evaClient.getLogger()) : null;
        headerForeground = teile.length > 2 ? MumpsHelper.getMumpsColor(teile[2], evaClient.getLogger()) : null;
        // The to-do flag is set only when the piece is exactly "X".
        toDoList = teile.length > 3 && teile[3].equals("X");
        int max = 0;
        // The capacity is parsed only when the trimmed piece consists of digits. Anything else,
        // including an empty piece, leaves it at 0.
        if (teile.length > 4 && teile[4].trim().matches("\\d+"))
        {
            max = Integer.parseInt(teile[4].trim());
        }
        maxAnzahl = max;
    }

    public Color getHeaderBackground()
    {
        return headerBackground;
    }

    public Color getHeaderForeground()
    {
        return headerForeground;
    }

    public boolean isToDoList()
    {
        return toDoList;
    }

    /**
     * Capacity of a room, 0 when none is set.
     */
    public int getMaxAnzahl()
    {
        return maxAnzahl;
    }

    /**
     * The name, or the id when the list has none.
     */
    @Override
    public String toString()
    {
        // If both the name and the id are missing, this returns the text "null".
        return name.isEmpty() ? String.valueOf(id) : name;
    }
}
