/*
 * Wraps a Practitioner resource node and reads its identifiers, language and specialty codes,
 * gender and name parts from the XML. The list getters keep repeated elements whose system or
 * value ends with a given string. They return an empty list when the repeated element cannot be
 * looked up. The name getters return an empty string when the wanted child is missing, and
 * getFullName joins their results.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Practitioner
extends Resource
{
    public static final String VALUE_LANR = "lanr";
    public static final String VALUE_FREMDSPRACHE = "74_EX_KS_Fremdsprache";
    public static final String VALUE_FACHGEBIET = "74_CS_SFHIR_BAR2_WBO";
    public static final String NODE_QUALIFICATION = "qualification";
    public static final String NODE_GENDER = "gender";
    public static final String NODE_NAME = "name";
    public static final String NODE_NAME_FAMILY = "family";
    public static final String NODE_NAME_GIVEN = "given";
    public static final String NODE_NAME_PREFIX = "prefix";
    public static final String EMPTY_LANR = "0000000";
    private final Logger logger = Logger.getAnonymousLogger();

    public Practitioner(Node resourceNode)
    {
        super(resourceNode);
    }

    /**
     * Takes the first LANR found and drops its last two characters, e.g. "123456789" becomes
     * "1234567"; with no LANR it returns EMPTY_LANR. The first value needs at least two
     * characters, otherwise substring throws.
     */
    public String getBaseLANR()
    {
        ArrayList<String> LANRList = getLANRs();
        if (LANRList.isEmpty())
        {
            return EMPTY_LANR;
        }
        return LANRList.get(0).substring(0, (LANRList.get(0).length() - 2));
    }

    /**
     * Keeps the value of every identifier whose system ends with "lanr", in document order with
     * duplicates kept; a failed identifier lookup yields an empty list.
     */
    public ArrayList<String> getLANRs()
    {
        ArrayList<String> LANRList = new ArrayList<>();
        NodeList allIdentifiers;
        try
        {
            allIdentifiers = getNamedNodes(resourceElement, "identifier");
        }
        catch (IllegalArgumentException ex)
        {
            return LANRList;
        }
        for (int i = 0; i < allIdentifiers.getLength(); i++)
        {
            if (getValueOfNamedNode(allIdentifiers.item(i), "system").endsWith(VALUE_LANR))
            {
                LANRList.add(getValueOfNamedNode(allIdentifiers.item(i), "value"));
            }
        }
        return LANRList;
    }

    /**
     * Keeps extensions whose value, as read by getValue, ends with VALUE_FREMDSPRACHE and returns
     * their codes in document order; a failed lookup of the extensions yields an empty list.
     */
    public ArrayList<String> getLanguageCodeList()
    {
        ArrayList<String> languageList = new ArrayList<>();
        NodeList allExtension;
        try
        {
            allExtension = getNamedNodes(resourceElement, "extension");
        }
        catch (IllegalArgumentException ex)
        {
            return languageList;
        }
        for (int i = 0; i < allExtension.getLength(); i++)
        {
            // The code is read from the extension's first coding element.
            if (getValue(allExtension.item(i)).endsWith(VALUE_FREMDSPRACHE))
            {
                String currentCode = getValueOfNamedNode(getSingularNamedNode(allExtension.item(i), "coding"), "code");
                languageList.add(currentCode);
            }
        }
        return languageList;
    }

    /**
     * Each qualification's first coding element is taken as its coding; only codings whose
     * system ends with VALUE_FACHGEBIET are kept.
     */
    public ArrayList<String> getSpecialtyCodeList()
    {
        ArrayList<String> specialtyList = new ArrayList<>();
        NodeList allQualifications;
        try
        {
            allQualifications = getNamedNodes(resourceElement, NODE_QUALIFICATION);
        }
        catch (IllegalArgumentException ex)
        {
            return specialtyList;
        }
        for (int i = 0; i < allQualifications.getLength(); i++)
        {
            Node currentCodingNode = getSingularNamedNode(allQualifications.item(i), "coding");
            if (getValueOfNamedNode(currentCodingNode, "system").endsWith(VALUE_FACHGEBIET))
            {
                String currentCode = getValueOfNamedNode(currentCodingNode, "code");
                specialtyList.add(currentCode);
            }
        }
        return specialtyList;
    }

    /**
     * Returns an empty string when reading the gender child throws IllegalArgumentException.
     */
    public String getGender()
    {
        try
        {
            return Resource.getValueOfNamedNode(resourceElement, NODE_GENDER);
        }
        catch (IllegalArgumentException ex)
        {
            return "";
        }
    }

    /**
     * The name element is looked up outside the try, so only a failure to read its family child is
     * turned into an empty string; getFirstName and getTitle follow the same pattern.
     */
    public String getLastName()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_NAME);
        try
        {
            return getValueOfNamedNode(nameNode, NODE_NAME_FAMILY);
        }
        catch (IllegalArgumentException ex)
        {
            return "";
        }
    }

    public String getFirstName()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_NAME);
        try
        {
            return getValueOfNamedNode(nameNode, NODE_NAME_GIVEN);
        }
        catch (IllegalArgumentException ex)
        {
            return "";
        }
    }

    public String getTitle()
    {
        Node nameNode = Resource.getSingularNamedNode(resourceElement, NODE_NAME);
        try
        {
            return getValueOfNamedNode(nameNode, NODE_NAME_PREFIX);
        }
        catch (IllegalArgumentException ex)
        {
            return "";
        }
    }

    /**
     * The format puts a space between each of the three parts whether they are empty or not, e.g.
     * title "Dr.", first "A", last "B" gives "Dr. A B", while no title gives " A B".
     */
    public String getFullName()
    {
        Resource.getSingularNamedNode(resourceElement, NODE_NAME);
        return String.format("%s %s %s", getTitle(), getFirstName(), getLastName());
    }
}
