/*
 * Wraps an Organization resource node and reads its address parts and BSNR identifiers from the
 * XML. Each address getter looks up the address element afresh and returns the text of one of its
 * children.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Organization
extends Resource
{
    public static final String VALUE_BSNR = "bsnr";
    public static final String NODE_ADDRESS = "address";
    public static final String NODE_ADDRESS_STREET = "line";
    public static final String NODE_ADDRESS_CITY = "city";
    public static final String NODE_ADDRESS_POSTALCODE = "postalCode";

    public Organization(Node resourceNode)
    {
        super(resourceNode);
    }

    public String getPostalCode()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_ADDRESS);
        return getValueOfNamedNode(nameNode, NODE_ADDRESS_POSTALCODE);
    }

    public String getCity()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_ADDRESS);
        return getValueOfNamedNode(nameNode, NODE_ADDRESS_CITY);
    }

    public String getStreet()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_ADDRESS);
        return getValueOfNamedNode(nameNode, NODE_ADDRESS_STREET);
    }

    /**
     * Collects the value of every identifier whose system ends with "bsnr", in document order,
     * duplicates included. If looking up the identifiers throws IllegalArgumentException, an empty
     * list is returned instead.
     */
    public ArrayList<String> getBSNR()
    {
        ArrayList<String> BSNRList = new ArrayList<>();
        NodeList allIdentifiers;
        try
        {
            allIdentifiers = getNamedNodes(resourceElement, "identifier");
        }
        catch (IllegalArgumentException ex)
        {
            return BSNRList;
        }
        for (int i = 0; i < allIdentifiers.getLength(); i++)
        {
            if (getValueOfNamedNode(allIdentifiers.item(i), "system").endsWith(VALUE_BSNR))
            {
                BSNRList.add(getValueOfNamedNode(allIdentifiers.item(i), "value"));
            }
        }
        return BSNRList;
    }
}
