/*
 * Searches a FHIR directory over HTTP for PractitionerRole resources and turns the XML Bundle
 * response into PractitionerRole objects linked to their Practitioner, Organization and Location.
 * One shared instance is obtained through getInstance, and the first call must supply the
 * EVAConnector whose logger records request failures. Callers fill parameters with setParameter
 * and then call search. search builds the query URL, sends a GET with OkHttp, parses the body into
 * a DOM, rebuilds the result list and clears the parameters. getSearchResults hands out a copy of
 * that list.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Kollegensuche
{
    HashMap<String, Integer> doctorGroup;
    HashMap<String, Integer> specialties;
    HashMap<String, Integer> languages;
    HashMap<String, Integer> additionalTitles;
    /**
     * Holds one entry per Query value, created by resetSearchParameters; an empty string marks a
     * parameter as unset, and both setParameter and createSearchUrl rely on every key being
     * present.
     */
    HashMap<String, String> searchParameters;
    /**
     * Results of the last successful search; createPractitionerRoleList replaces them, and
     * getInstance clears them unless keepResults is true.
     */
    ArrayList<PractitionerRole> ergebnisse;
    /**
     * The single shared instance, built eagerly when the class loads; every getInstance overload
     * returns it.
     */
    private static final Kollegensuche kollegensuche = new Kollegensuche();
    /**
     * Set only by the first getInstance call, which must pass a connector; connectors passed on
     * later calls are ignored.
     */
    private static EVAConnector evaConnector;
    private static boolean firstInstance = true;
    /**
     * XML element names and fullUrl fragments that createPractitionerRoleList uses to sort the
     * Bundle's entries.
     */
    private static final String NODE_ENTRY = "entry";
    private static final String NODE_ENTRY_FULLURL = "fullUrl";
    private static final String VALUE_ENTRY_FULLURL_PRACTITIONERROLE = "/PractitionerRole/";
    private static final String VALUE_ENTRY_FULLURL_PRACTITIONER = "/Practitioner/";
    private static final String VALUE_ENTRY_FULLURL_ORGANIZATION = "/Organization/";
    private static final String VALUE_ENTRY_FULLURL_LOCATION = "/Location/";
    private static final String NODE_ENTRY_RESOURCE = "resource";
    private static final String NODE_BUNDLE = "Bundle";
    /** the directory's address; the setting -Dkollegensuche.url=... points the search at another one */
    public static final String BASE = System.getProperty("kollegensuche.url", "https://api.kollegensuche.kbv.de/FHIR/");

    /**
     * Private so the static instance is the only one; filling searchParameters here lets
     * setParameter accept any Query from the start.
     */
    private Kollegensuche()
    {
        super();
        resetSearchParameters();
    }

    /**
     * Each call clears the search parameters, so values set before a getInstance call are lost;
     * earlier results survive only when keepResults is true.
     */
    public static Kollegensuche getInstance(EVAConnector connector, boolean keepResults)
    {
        if (firstInstance)
        {
            evaConnector = connector;
            firstInstance = false;
        }
        kollegensuche.resetSearchParameters();
        if (!keepResults)
        {
            kollegensuche.resetResults();
        }
        return kollegensuche;
    }

    public static Kollegensuche getInstance(EVAConnector connector) { return getInstance(connector, false); }

    /**
     * Reuses the stored connector; before any connector-taking overload has run there is none, so
     * an InstantiationException is thrown instead.
     */
    public static Kollegensuche getInstance(boolean keepResults) throws InstantiationException
    {
        if (firstInstance)
        {
            String errorMessage = "The first Instance of 'Kollegensuche' needs to be with an EVAConnector";
            throw new InstantiationException(errorMessage);
        }
        else
        {
            return getInstance(evaConnector, keepResults);
        }
    }

    public static Kollegensuche getInstance() throws InstantiationException { return getInstance(false); }

    private void initializeHashMaps()
    {
    }

    private void resetResults() { ergebnisse = new ArrayList<>(); }

    /**
     * Replaces the map rather than clearing it, putting an empty string under each Query's value,
     * e.g. "plz" -> "".
     */
    private void resetSearchParameters()
    {
        searchParameters = new HashMap<>();
        for (Query query : Query.values())
        {
            searchParameters.put(query.value(), "");
        }
    }

    /**
     * A null value is stored as an empty string. Map.replace with an expected old value of "" only
     * succeeds while the slot is still empty. So the first non-empty value given to a parameter
     * sticks until the parameters are reset, and a later call with a different value leaves it
     * unchanged.
     */
    public void setParameter(Query parameter, String parameterValue)
    {
        // Only fails if the map lacks the key, which cannot happen for a Query constant because
        // resetSearchParameters puts every one of them.
        if (!searchParameters.containsKey(parameter.value()))
        {
            throw new IllegalArgumentException("You chose an invalid Key.");
        }
        if (parameterValue == null)
        {
            parameterValue = "";
        }
        boolean alreadySet = !searchParameters.replace(parameter.value(), "", parameterValue);
    }

    /**
     * The response is closed by try-with-resources on every path. A status other than 200 throws
     * before parsing. The parameters are reset only after the result list has been rebuilt, so a
     * failed search leaves them in place.
     */
    public void search()
    {
        try (Response response = searchRequest())
        {
            if (response.code() != HttpURLConnection.HTTP_OK)
            {
                throw new IllegalArgumentException(String.format("The Connection failed with the code %d", response.code()));
            }
            Document doc = getDocumentFromResponse(response);
            createPractitionerRoleList(doc);
            resetSearchParameters();
        }
    }

    /**
     * Returns a shallow copy: adding or removing elements does not change the stored results, but
     * the PractitionerRole objects themselves are shared.
     */
    public ArrayList<PractitionerRole> getSearchResults()
    {
        if (ergebnisse == null)
        {
            return new ArrayList<>();
        }
        else
        {
            return (ArrayList<PractitionerRole>) ergebnisse.clone();
        }
    }

    /**
     * Builds a fresh OkHttpClient per request and returns the Response open for search to close.
     * An IOException from execute is logged at SEVERE through the connector's logger and rethrown
     * as IllegalStateException.
     */
    private Response searchRequest()
    {
        OkHttpClient client = getOkHttpClient();
        Request request = new Request.Builder().url(createSearchUrl()).build();
        System.out.println(createSearchUrl());
        try{
            return client.newCall(request).execute();
        }catch (IOException e){
            evaConnector.getLogger().log(Level.SEVERE, null, e);
            throw new IllegalStateException("There have been Flaws with the response in searchRequests.");
        }
    }

    /**
     * Map.replace(key, "", "") changes nothing and returns true exactly when bsnrLanr is empty, so
     * it works as an emptiness test. When it is empty, every other key is appended as key=value&,
     * empty ones included, in HashMap order, and the trailing & is cut, e.g.
     * "...PractitionerRole?plz=12345&ort=&...". When it is set, only bsnrLanr is sent.
     */
    private String createSearchUrl()
    {
        String searchUrl = BASE + "PractitionerRole?";
        if (searchParameters.replace(Query.BSNR_LANR.value(), "", ""))
        {
            for (String keys : searchParameters.keySet()){
                if (!keys.equals(Query.BSNR_LANR.value())){
                    searchUrl += keys + "=" + encodeValue(searchParameters.get(keys)) + "&";
                }
            }
            return searchUrl.substring(0, (searchUrl.length() -1));
        }
        else
        {
            return searchUrl + Query.BSNR_LANR.value() + "=" +
                    encodeValue(searchParameters.get(Query.BSNR_LANR.value()));
        }
    }

    /**
     * Form-encodes with UTF-8, so a space becomes + and non-ASCII letters become percent escapes,
     * e.g. "Bad Homburg" -> "Bad+Homburg". Java always supports UTF-8, so the catch only satisfies
     * the checked exception.
     */
    private static String encodeValue(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static OkHttpClient getOkHttpClient()
    {
        try
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            return builder.build();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Any failure, from reading the body to parsing it, is printed and turned into an
     * IllegalStateException.
     */
    private Document getDocumentFromResponse(Response response)
    {
        InputStream is = response.body().byteStream();
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities are resolved
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            // normalize merges adjacent text nodes so each element's text can be read as a single
            // node.
            doc.getDocumentElement().normalize();
            return doc;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IllegalStateException("There have been Flaws with the Creation of a Document from the Response");
        }
    }

    /**
     * Runs in two passes. The first sorts each Bundle entry by the resource type in its fullUrl,
     * setting PractitionerRole nodes aside and indexing Practitioner, Organization and Location
     * objects by fullUrl. The second builds one PractitionerRole per kept node, so a role can
     * refer to resources listed after it in the Bundle.
     */
    private void createPractitionerRoleList(Document doc)
    {
        // The list is emptied first, so an entry with an unrecognised fullUrl aborts with an
        // exception and leaves no results at all.
        resetResults();
        NodeList entryList = doc.getElementsByTagName(NODE_ENTRY);
        HashMap<String, Practitioner> practitionerMap = new HashMap<>();
        HashMap<String, Organization> organizationMap = new HashMap<>();
        HashMap<String, Location> locationMap = new HashMap<>();
        ArrayList<Node> practitionerRolePreparationList = new ArrayList<>();
        for (int i = 0; i < entryList.getLength(); i++)
        {
            String entryFullUrl = Resource.getValueOfNamedNode(entryList.item(i), NODE_ENTRY_FULLURL);
            Node entryResourceNode = Resource.getSingularNamedNode(entryList.item(i), NODE_ENTRY_RESOURCE);
            if (entryFullUrl.contains(VALUE_ENTRY_FULLURL_PRACTITIONERROLE))
            {
                practitionerRolePreparationList.add(entryResourceNode);
            }
            else if (entryFullUrl.contains(VALUE_ENTRY_FULLURL_PRACTITIONER))
            {
                practitionerMap.put(entryFullUrl, new Practitioner(entryResourceNode));
            }
            else if (entryFullUrl.contains(VALUE_ENTRY_FULLURL_ORGANIZATION))
            {
                organizationMap.put(entryFullUrl, new Organization(entryResourceNode));
            }
            else if (entryFullUrl.contains(VALUE_ENTRY_FULLURL_LOCATION))
            {
                locationMap.put(entryFullUrl, new Location(entryResourceNode));
            }
            else
            {
                String errorMessage = "There has been an issue with assigning the current Entry to a proper Role";
                throw new IllegalArgumentException(errorMessage);
            }
        }
        for (Node resource : practitionerRolePreparationList)
        {
            // References are relative, so BASE is prefixed to match the fullUrl keys, e.g.
            // reference "Practitioner/7" becomes BASE + "Practitioner/7". A reference with no
            // matching entry looks up null, which PractitionerRole accepts as an unavailable
            // resource.
            String practitionerKey = BASE + PractitionerRole.getPractitionerURL(resource);
            String organizationKey = BASE + PractitionerRole.getOrganizationURL(resource);
            String locationKey = BASE + PractitionerRole.getLocationURL(resource);
            ergebnisse.add(new PractitionerRole(resource, practitionerMap.get(practitionerKey),
                    organizationMap.get(organizationKey), locationMap.get(locationKey)));
        }
    }
}
