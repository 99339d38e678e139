/*
 * Wraps a Location resource node and reads its coordinates as the text of the position element's
 * longitude and latitude children.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import org.w3c.dom.Node;

public class Location
extends Resource
{
    public static final String NODE_POSITION = "position";
    public static final String NODE_POSITION_LONGITUDE = "longitude";
    public static final String NODE_POSITION_LATITUDE = "latitude";

    public Location(Node resourceNode)
    {
        super(resourceNode);
    }

    /**
     * Returns the raw text; no conversion to a number happens here.
     */
    public String getLongitude()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_POSITION);
        return getValueOfNamedNode(nameNode, NODE_POSITION_LONGITUDE);
    }

    public String getLatitude()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_POSITION);
        return getValueOfNamedNode(nameNode, NODE_POSITION_LATITUDE);
    }
}
