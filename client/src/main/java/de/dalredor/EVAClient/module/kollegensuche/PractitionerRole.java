/*
 * Wraps a PractitionerRole resource node together with the Practitioner, Organization and Location
 * it references; each may be null when the Bundle did not contain it. The constructor checks each
 * given resource against the reference stored in the role and rejects mismatches. The static
 * reference getters let Kollegensuche find those resources before a role exists. getTelecomList
 * reads the role's telecom entries, filtered by a Contact kind.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PractitionerRole
extends Resource
{
    /**
     * Public and possibly null, so callers must check before use.
     */
    public final Practitioner practitioner;
    public final Organization organization;
    public final Location location;
    private boolean practitionerAvailable = false;
    private boolean organizationAvailable = false;
    private boolean locationAvailable = false;
    /**
     * Set once a telecom lookup throws IllegalArgumentException; from then on getTelecomList
     * returns an empty list without reading the XML again.
     */
    private boolean telecomUnavailable = false;
    private final Logger logger = Logger.getAnonymousLogger();

    public static final String NODE_REFERENCE = "reference";
    public static final String NODE_PRACTITIONER = "practitioner";
    public static final String NODE_ORGANIZATION = "organization";
    public static final String NODE_LOCATION = "location";
    public static final String NODE_TELECOM = "telecom";
    public static final String NODE_TELECOM_SYSTEM = "system";
    public static final String NODE_TELECOM_VALUE = "value";

    /**
     * Fields are assigned before the checks. A mismatch throws IllegalArgumentException out of the
     * constructor, so no role with a wrong link is built.
     */
    public PractitionerRole(Node resourceNode, Practitioner practitioner,
                            Organization organization, Location location)
    {
        super(resourceNode);
        this.practitioner = practitioner;
        this.organization = organization;
        this.location = location;
        setPractitioner(practitioner);
        setOrganization(organization);
        setLocation(location);
    }

    /**
     * A null practitioner only records that none is available. Otherwise the role's practitioner
     * reference must end with the practitioner's ID, e.g. reference "Practitioner/7" passes with
     * ID "7" and throws with ID "8".
     */
    private void setPractitioner(Practitioner practitioner)
    {
        practitionerAvailable = (practitioner != null);
        if (practitionerAvailable)
        {
            if (!getPractitionerURL(resourceElement).endsWith(practitioner.getID()))
            {
                String errorMessage = String.format("The PractitionerRole with the ID '%s' has " +
                        "no Practitioner with the ID '%s'", getID(), practitioner.getID());
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    /**
     * Same rule as setPractitioner, applied to the organization reference.
     */
    private void setOrganization(Organization organization)
    {
        organizationAvailable = (organization != null);
        if (organizationAvailable)
        {
            if (!getOrganizationURL(resourceElement).endsWith(organization.getID()))
            {
                String errorMessage = String.format("The PractitionerRole with the ID '%s' has " +
                        "no Organization with the ID '%s'", getID(), organization.getID());
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    /**
     * Same rule as setPractitioner, applied to the location reference.
     */
    private void setLocation(Location location)
    {
        locationAvailable = (location != null);
        if (locationAvailable)
        {
            if (!getLocationURL(resourceElement).endsWith(location.getID()))
            {
                String errorMessage = String.format("The PractitionerRole with the ID '%s' has " +
                        "no Location with the ID '%s'", getID(), location.getID());
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    /**
     * Static so it can read a raw node before any role object exists; it returns the text of the
     * practitioner element's reference child.
     */
    public static String getPractitionerURL(Node resourceNode)
    {
        return getValueOfNamedNode(getSingularNamedNode(resourceNode, NODE_PRACTITIONER), NODE_REFERENCE);
    }

    public static String getOrganizationURL(Node resourceNode)
    {
        return getValueOfNamedNode(getSingularNamedNode(resourceNode, NODE_ORGANIZATION), NODE_REFERENCE);
    }

    public static String getLocationURL(Node resourceNode)
    {
        return getValueOfNamedNode(getSingularNamedNode(resourceNode, NODE_LOCATION), NODE_REFERENCE);
    }

    /**
     * Keeps the value of each telecom whose system ends with contact.value(), e.g. Contact.EMAIL
     * matches "email". If a lookup throws partway, the values collected so far are returned, and
     * later calls return empty lists.
     */
    public ArrayList<String> getTelecomList(Contact contact)
    {
        ArrayList<String> telecomList = new ArrayList<String>();
        if (telecomUnavailable)
        {
            return telecomList;
        }
        try
        {
            NodeList allTelecom = getNamedNodes(resourceElement, NODE_TELECOM);
            for (int i = 0; i < allTelecom.getLength(); i++)
            {
                if (getValueOfNamedNode(allTelecom.item(i), NODE_TELECOM_SYSTEM).endsWith(contact.value()))
                {
                    telecomList.add(getValueOfNamedNode(allTelecom.item(i), NODE_TELECOM_VALUE));
                }
            }
        }
        catch (IllegalArgumentException ex)
        {
            telecomUnavailable = true;
        }
        return telecomList;
    }
}
