/*
 * Keeps static caches filled from the PRM global through the EVA connector: code mappings per ePA
 * document property, classification schemes per object type, authors, legal authenticators, and
 * archive document types and senders. initialize must run first, because every loader dereferences
 * evaClient and loadArchiveMappings uses the maps it creates. The code loaders must run before
 * lookups: getCodeName, getCode and getCodeByDisplayName iterate mappingCodes.get(...) directly.
 * Authors also need the code mapping to resolve role and specialty names. getCodeNames builds the
 * display strings that getCodeByDisplayName turns back into codes. All state is shared static
 * fields with no locking.
 */
package de.dalredor.EVAClient.module.epa2.mapping;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.LegalAuthenticator;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocType;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocTypeMap;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Sender;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.SenderMap;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Methoden zum Verarbeiten der Daten
 */
public class Mapping2 {

    /**
     * Client used for the connector, UCI and logger by every loader. It stays null until
     * initialize runs, and isInitialized only tests this field.
     */
    private static EVAClientInterface evaClient;

    /**
     * Codes per document property, taken from the DocumentEntry mapping. Whether this map is empty
     * is what makes loadCodeMapping load or skip.
     */
    private static final HashMap<EPADocumentProperty, ArrayList<Mapping2Code>> mappingCodes = new HashMap<>();
    /**
     * Display name to code per property. When two codes share a display name, the one added later
     * replaces the earlier one.
     */
    private static final HashMap<EPADocumentProperty, HashMap<String, Mapping2Code>> mappingCodeNames = new HashMap<>();
    /**
     * Code system, without its urn:oid:/urn:uuid: prefix, mapped to its property. A system used
     * under several properties keeps the last property in enum order.
     */
    private static final HashMap<String, EPADocumentProperty> mappingCodeSystems = new HashMap<>();

    /**
     * Per object type, classification scheme id mapped to the code type stored as the global's
     * value.
     */
    private static final HashMap<ObjectType, HashMap<String, String>> mappingDocumentEntryDataContainers = new HashMap<>();

    /**
     * Authors keyed by the first index of the PRM("EPA","Author") globals.
     */
    private static final HashMap<String, Author> authorMap = new HashMap<>();

    private static DocTypeMap archiveDocumentTypes;
    /**
     * Subset of archiveDocumentTypes that is neither deleted nor killed, rebuilt by
     * loadArchiveMappings.
     */
    private static final ArrayList<DocType> usableArchiveDocumentTypes = new ArrayList<>();
    private static SenderMap archiveSenders;

    /**
     * Legal authenticators keyed by AKZ, the first index under PRM("AZ").
     */
    private static final HashMap<String, LegalAuthenticator> legalAuthenticators = new HashMap<>();

    /**
     * Initialisiert das ePA-Mapping
     *
     * @param evaClient
     */
    public static void initialize(EVAClientInterface evaClient) {
        // The archive maps are only constructed here; they stay empty until loadArchiveMappings
        // reloads them.
        Mapping2.evaClient = evaClient;
        Mapping2.archiveDocumentTypes = new DocTypeMap(evaClient.getEVAConnector(), evaClient.getUCI());
        Mapping2.archiveSenders = new SenderMap(evaClient.getEVAConnector(), evaClient.getUCI());
    }

    /**
     * Lade das Codemapping und die Zuordnung der Klassifikationen
     *
     * @return Wahrheitswert, ob das Laden erfolgreich war
     */
    public static boolean loadCodeMapping() {
        if (mappingCodes.isEmpty()) {
            // Only the code-system index is reset here. mappingCodeNames and the classification
            // map are only added to, not cleared, at the start of a load.
            mappingCodeSystems.clear();
            Arrays.stream(EPADocumentProperty.values()).forEach(epaDocumentProperty -> mappingCodes.put(epaDocumentProperty, new ArrayList<Mapping2Code>()));
            evaClient.getLogger().finer("Lade Codemapping...");
            long start = System.currentTimeMillis();
            // Temporary grouping: entry type, then code id, then the code object. Several globals
            // with the same pair fill in fields of one Mapping2Code.
            HashMap<String, HashMap<String, Mapping2Code>> documentEntryTypeMap = new HashMap<>();
            // Description parts per code. They are only joined after all globals are read, so
            // parts may arrive in any order.
            HashMap<Mapping2Code, HashMap<String, String>> mappingCodeDescriptionMap = new HashMap<>();
            try {
                // Each global's indices below the given subscripts are read as entry type, code
                // id, value type and an optional description part index.
                List<Global> globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 4, new String[]{"EPA", "mapping", "DocumentEntry"}).getGlobals();
                for (Global global : globals) {
                    String[] indices = global.getIndizes();
                    String value = global.getValue();
                    // Globals with fewer than three indices are logged and skipped. Empty values
                    // are skipped before any map entry is created, so an id that has only empty
                    // values creates no code.
                    if (indices.length >= 3) {
                        if (value.isEmpty()) {
                            continue;
                        }
                        String documentEntryType = indices[0];
                        String id = indices[1];
                        String valueType = indices[2];
                        HashMap<String, Mapping2Code> mappingCodeMap = documentEntryTypeMap.computeIfAbsent(documentEntryType, k -> new HashMap<>());
                        Mapping2Code mappingCode = mappingCodeMap.computeIfAbsent(id, k -> new Mapping2Code());
                        // Only purely numeric ids set the order, e.g. id "12" gives order 12.
                        // Other ids keep whatever order the new code has.
                        if (id.matches("\\d+")) {
                            mappingCode.setOrder(Integer.parseInt(id));
                        }
                        switch (valueType) {
                            case "code":
                                mappingCode.setCode(value);
                                break;
                            case "codeSystem":
                                // The prefix is stripped so the value matches the lookups, which
                                // strip it the same way. For example, "urn:oid:1.2.3" is stored as
                                // "1.2.3".
                                mappingCode.setCodeSystem(value.replaceFirst("^urn:(oid|uuid):", ""));
                                break;
                            case "displayName":
                                mappingCode.setDisplayName(value);
                                break;
                            case "level":
                                // A non-numeric level is logged and the code's level is left
                                // unchanged.
                                if (value.matches("\\d+")) {
                                    mappingCode.setLevel(Integer.parseInt(value));
                                } else {
                                    evaClient.getLogger().log(Level.WARNING, "Code-Level im DocumentEntry-Mapping nicht numerisch: " + value);
                                }
                                break;
                            case "type":
                                // Single-letter type codes. An unknown letter is logged and leaves
                                // the type unchanged.
                                switch (value) {
                                    case "A":
                                        mappingCode.setType(Mapping2Code.Type.ABSTRACT);
                                        break;
                                    case "L":
                                        mappingCode.setType(Mapping2Code.Type.LEAF);
                                        break;
                                    case "S":
                                        mappingCode.setType(Mapping2Code.Type.SPECIALIZABLE);
                                        break;
                                    case "D":
                                        mappingCode.setType(Mapping2Code.Type.DEPRECATED);
                                        break;
                                    default:
                                        evaClient.getLogger().log(Level.WARNING, "Unbekannter Code-Typ: " + value);
                                }
                                break;
                            case "description":
                                // A fourth index numbers the parts of a long description. Without
                                // it the value is stored as part "0", and a later part "0" for the
                                // same code replaces the earlier one.
                                String descriptionIndex = indices.length == 4 ? indices[3] : "0";
                                if (mappingCodeDescriptionMap.containsKey(mappingCode)) {
                                    mappingCodeDescriptionMap.get(mappingCode).put(descriptionIndex, value);
                                } else {
                                    HashMap<String, String> descriptionMap = new HashMap<>();
                                    descriptionMap.put(descriptionIndex, value);
                                    mappingCodeDescriptionMap.put(mappingCode, descriptionMap);
                                }
                                break;
                            case "deprecated":
                                // Only the value "1" marks a code deprecated. No value resets the
                                // flag.
                                if (value.equals("1")) {
                                    mappingCode.setDeprecated(true);
                                }
                        }
                    } else {
                        evaClient.getLogger().log(Level.WARNING, "Unbekannte Globalstruktur: " + Arrays.toString(indices));
                    }
                }
                for (Map.Entry<Mapping2Code, HashMap<String, String>> mappingCodeDescriptionEntry : mappingCodeDescriptionMap.entrySet()) {
                    HashMap<String, String> descriptionMap = mappingCodeDescriptionEntry.getValue();
                    ArrayList<String> descriptionMapKeys = new ArrayList<>(descriptionMap.keySet());
                    // Parts are joined in numeric order of their index: keys "0", "1", "2", "10"
                    // are appended in that order.
                    Collections.sort(descriptionMapKeys, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
                    StringBuilder descriptionBuilder = new StringBuilder();
                    for (String descriptionMapKey : descriptionMapKeys) {
                        descriptionBuilder.append(descriptionMap.get(descriptionMapKey));
                    }
                    mappingCodeDescriptionEntry.getKey().setDescription(descriptionBuilder.toString());
                }
                // Grouped codes go to the property whose value equals the entry type. Entry types
                // that match no property are dropped. MIME_TYPE's empty value can only match an
                // empty entry type.
                for (String documentEntryType : documentEntryTypeMap.keySet()) {
                    for (EPADocumentProperty epaDocumentProperty : EPADocumentProperty.values()) {
                        if (epaDocumentProperty.getValue().equals(documentEntryType)) {
                            mappingCodes.get(epaDocumentProperty).addAll(documentEntryTypeMap.get(documentEntryType).values());
                        }
                    }
                }

                // Builds the name and code-system indexes from the codes just attached. Codes with
                // an empty display name or code system are left out of the respective index.
                for (EPADocumentProperty epaDocumentProperty : EPADocumentProperty.values()) {
                    HashMap<String, Mapping2Code> namesMap = mappingCodeNames.get(epaDocumentProperty);
                    if (namesMap == null) {
                        mappingCodeNames.put(epaDocumentProperty, namesMap = new HashMap<>());
                    }
                    ArrayList<Mapping2Code> mappingCodeValues = mappingCodes.get(epaDocumentProperty);
                    if (mappingCodeValues != null) {
                        for (Mapping2Code mappingCode : mappingCodeValues) {
                            if (!mappingCode.getDisplayName().isEmpty()) {
                                namesMap.put(mappingCode.getDisplayName(), mappingCode);
                            }
                            if (!mappingCode.getCodeSystem().isEmpty()) {
                                mappingCodeSystems.put(mappingCode.getCodeSystem(), epaDocumentProperty);
                            }
                        }
                    }
                }

                // Classification globals carry two indices, object type name and scheme id, and
                // the value is the code type.
                List<Global> classificationGlobals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 2, new String[]{"EPA", "mapping", "Classification"}).getGlobals();
                for (Global global : classificationGlobals) {
                    String[] indices = global.getIndizes();
                    if (indices.length == 2) {
                        String typeName = indices[0];
                        String uuid = indices[1];
                        String codeType = global.getValue();
                        ObjectType type;
                        switch (typeName) {
                            case "DocumentEntry":
                                type = ObjectType.DOCUMENT_ENTRY;
                                break;
                            case "SubmissionSet":
                                type = ObjectType.SUBMISSION_SET;
                                break;
                            case "Folder":
                                type = ObjectType.FOLDER;
                                break;
                            case "Association":
                                type = ObjectType.ASSOCIATION;
                                break;
                            default:
                                evaClient.getLogger().warning("ePA-Objekttyp konnte nicht zugeordnet werden: " + typeName);
                                // This continue applies to the enclosing for loop, so an unknown
                                // object type skips the global without touching the map.
                                continue;
                        }
                        mappingDocumentEntryDataContainers.computeIfAbsent(type, k -> new HashMap<>()).put(uuid, codeType);
                    } else {
                        evaClient.getLogger().log(Level.WARNING, "Unbekannte Globalstruktur: " + Arrays.toString(indices));
                    }
                }
                long duration = System.currentTimeMillis() - start;
                evaClient.getLogger().fine("Codemapping in " + duration + " ms geladen");
            } catch (MumpsExecuteException | RemoteException ex) {
                // Emptying mappingCodes makes the next call attempt a full load again.
                // mappingCodeSystems and the classification map are not cleared here.
                evaClient.getLogger().log(Level.SEVERE, "Code-Mapping konnte nicht geladen werden", ex);
                mappingCodes.clear();
                mappingCodeNames.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Lade das Autorenmapping
     *
     * @return Wahrheitswert, ob das Laden erfolgreich war
     */
    public static boolean loadAuthorMapping() {
        // Loads only into an empty map. reloadAuthorMapping clears the map to force a new load.
        if (authorMap.isEmpty()) {
            evaClient.getLogger().finer("Lade Autorenmapping...");
            long start = System.currentTimeMillis();
            // Telematik ID per institution name, kept only for this load, so each name is queried
            // from the server once.
            HashMap<String, String> authorInstitutionsTelematikIDMap = new HashMap<>();
            try {
                // Author globals: the first index is the author id, the second the field group,
                // and deeper indices the entry id and sub-field.
                List<Global> globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 5, new String[]{"EPA", "Author"}).getGlobals();
                Author author;
                for (Global global : globals) {
                    String[] indices = global.getIndizes();
                    // Globals with only the author id are skipped silently.
                    if (indices.length > 1) {
                        String authorId = indices[0];
                        author = authorMap.get(authorId);
                        if (author == null) {
                            // The first global for an id creates the author with an empty person.
                            // Later globals for that id fill in its fields.
                            author = new Author(new Author.AuthorPerson());
                            authorMap.put(authorId, author);
                        }
                        String secondIndex = indices[1];
                        String thirdIndex = "";
                        if (indices.length > 2) {
                            thirdIndex = indices[2];
                        }
                        // Second-index groups that are not listed below leave the author
                        // unchanged.
                        switch (secondIndex) {
                            case "DokKue":
                                author.setDokukuerzel(global.getValue());
                                break;
                            case "AuthorPerson": {
                                switch (thirdIndex) {
                                    case "FirstName":
                                        author.getAuthorPerson().setFirstName(global.getValue());
                                        break;
                                    case "AdditionalFirstName":
                                        author.getAuthorPerson().setAdditionalFirstName(global.getValue());
                                        break;
                                    case "LastName":
                                        author.getAuthorPerson().setLastName(global.getValue());
                                        break;
                                    case "NameAffix":
                                        author.getAuthorPerson().setNameAffix(global.getValue());
                                        break;
                                    case "Title":
                                        author.getAuthorPerson().setTitle(global.getValue());
                                        break;
                                    case "LANR":
                                        author.getAuthorPerson().setLANROrInsurantID(global.getValue());
                                        break;
                                    case "AuthorType":
                                        // Only these three texts set an author type. Any other
                                        // value leaves the type as it was.
                                        switch (global.getValue()) {
                                            case "Leistungserbringer":
                                                author.getAuthorPerson().setAuthorType(Author.AuthorPerson.AuthorType.LEISTUNGSERBRINGER);
                                                break;
                                            case "Versicherter":
                                                author.getAuthorPerson().setAuthorType(Author.AuthorPerson.AuthorType.VERSICHERTER);
                                                break;
                                            case "Gerät":
                                                author.getAuthorPerson().setAuthorType(Author.AuthorPerson.AuthorType.GERAET);
                                                break;
                                        }
                                        break;
                                }
                                break;
                            }
                            case "AuthorInstitution": {
                                // The third index is the institution id and the global's value is
                                // the institution name.
                                String authorInstitutionID = indices[2];
                                // The first global seen for an institution id wins. Later ones for
                                // the same id are ignored.
                                if (!author.getAuthorInstitutions().containsKey(authorInstitutionID)) {
                                    if (!authorInstitutionsTelematikIDMap.containsKey(global.getValue())) {
                                        // Anführungszeichen im MUMPS-String verdoppeln
                                        authorInstitutionsTelematikIDMap.put(global.getValue(), evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^PRM(\"EPA\",\"AuthorInstitution\",\"" + global.getValue().replace("\"", "\"\"") + "\"))"));
                                    }
                                    Author.AuthorInstitution authorInstitution = new Author.AuthorInstitution(authorInstitutionID, global.getValue(), authorInstitutionsTelematikIDMap.get(global.getValue()));
                                    author.getAuthorInstitutions().put(authorInstitutionID, authorInstitution);
                                }
                                break;
                            }
                            case "AuthorRole": {
                                String authorRoleID = indices[2];
                                Author.AuthorRole role = author.getAuthorRoles().get(authorRoleID);
                                // A role is assembled from two globals, Code and CodeSystem, so it
                                // is created the first time either one is seen.
                                if (role == null) {
                                    role = new Author.AuthorRole(new Code("", "", ""));
                                }
                                switch (indices[3]) {
                                    case "Code":
                                        role.getCode().setCode(global.getValue());
                                        break;
                                    case "CodeSystem":
                                        role.getCode().setCodeSystem(global.getValue());
                                        // The name is looked up with the code set at this moment,
                                        // so it is only found if the Code global was handled
                                        // before this one. This requires mappingCodes to be loaded
                                        // already.
                                        role.setDisplayName(getCodeName(Mapping2.EPADocumentProperty.AUTHOR_ROLE, role.getCode()));
                                        break;
                                }
                                // Storing the role on every pass also stores one that was just
                                // created.
                                author.getAuthorRoles().put(authorRoleID, role);
                                break;
                            }
                            case "AuthorSpecialty": {
                                String authorSpecialtyID = indices[2];
                                Author.AuthorSpecialty authorSpecialty = author.getAuthorSpecialities().get(authorSpecialtyID);
                                if (authorSpecialty == null) {
                                    authorSpecialty = new Author.AuthorSpecialty(new Code("", "", ""));
                                }
                                switch (indices[3]) {
                                    case "Code":
                                        authorSpecialty.getCode().setCode(global.getValue());
                                        break;
                                    case "CodeSystem":
                                        authorSpecialty.getCode().setCodeSystem(global.getValue());
                                        // Same ordering and loading requirement as for author
                                        // roles: the code must already be set and the code mapping
                                        // loaded.
                                        authorSpecialty.setDisplayName(getCodeName(Mapping2.EPADocumentProperty.AUTHOR_SPECIALTY, authorSpecialty.getCode()));
                                        break;
                                }
                                author.getAuthorSpecialities().put(authorSpecialtyID, authorSpecialty);
                                break;
                            }
                            case "AuthorTelecommunication": {
                                String authorTelecommunicationID = indices[2];
                                Author.AuthorTelecommunication authorTelecommunication = author.getAuthorTelecommunications().get(authorTelecommunicationID);
                                if (authorTelecommunication == null) {
                                    authorTelecommunication = new Author.AuthorTelecommunication();
                                }
                                switch (indices[3]) {
                                    case "E-Mail":
                                        authorTelecommunication.setEMailAddress(new Author.AuthorTelecommunication.EMailAddress(global.getValue()));
                                        break;
                                    case "Phone":
                                        // The phone number is built up field by field from
                                        // separate globals under the same telecommunication id.
                                        Author.AuthorTelecommunication.PhoneNumber phoneNumber = authorTelecommunication.getPhoneNumber();
                                        if (phoneNumber == null) {
                                            phoneNumber = new Author.AuthorTelecommunication.PhoneNumber();
                                        }
                                        switch (indices[4]) {
                                            case "PhoneNumberType":
                                                phoneNumber.setPhoneNumberType(global.getValue());
                                                break;
                                            case "TelecommunicationAddressType":
                                                phoneNumber.setTelecommunicationAddressType(global.getValue());
                                                break;
                                            case "CountryCode":
                                                phoneNumber.setCountryCode(global.getValue());
                                                break;
                                            case "AreaCode":
                                                phoneNumber.setAreaCode(global.getValue());
                                                break;
                                            case "SubscriberNumber":
                                                phoneNumber.setSubscriberNumber(global.getValue());
                                                break;
                                            case "Extension":
                                                phoneNumber.setExtension(global.getValue());
                                                break;
                                        }
                                        authorTelecommunication.setPhoneNumber(phoneNumber);
                                        break;
                                }
                                author.getAuthorTelecommunications().put(authorTelecommunicationID, authorTelecommunication);
                                break;
                            }
                        }
                        authorMap.put(authorId, author);
                    }
                }
                long duration = System.currentTimeMillis() - start;
                evaClient.getLogger().fine("Autorenmapping in " + duration + " ms geladen");
            } catch (RemoteException | MumpsExecuteException ex) {
                // Clearing the map discards partly built authors, so the next call loads again
                // from scratch.
                evaClient.getLogger().log(Level.SEVERE, "Autorenmapping konnte nicht geladen werden", ex);
                authorMap.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Lade das Autorenmapping neu
     *
     * @return Wahrheitswert, ob das Neuladen erfolgreich war
     */
    public static boolean reloadAuthorMapping() {
        // Clearing the cache makes loadAuthorMapping pass its empty-map guard and read the globals
        // again.
        authorMap.clear();
        return loadAuthorMapping();
    }

    /**
     * Lade das Mapping für juristische Autorisierer
     *
     * @return Wahrheitswert, ob das Laden erfolgreich war
     */
    public static boolean loadLegalAuthenticatorMapping() {
        // Once any AKZ is cached the server is not queried again. There is no reload method for
        // this cache.
        if (!legalAuthenticators.isEmpty()) {
            return true;
        }
        List<Global> globals;
        try {
            // Each AZ global's first index is the AKZ. An optional second index names a field of
            // that AKZ.
            globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 2, new String[]{"AZ"}).getGlobals();
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "AKZs konnten nicht abgerufen werden", ex);
            return false;
        }
        LegalAuthenticator auth;
        for (Global global : globals) {
            String[] indices = global.getIndizes();
            String akz = indices[0];
            auth = legalAuthenticators.computeIfAbsent(akz, k -> new LegalAuthenticator(akz));
            // A node with only the AKZ index holds the display name. With two indices, TIT, VNA
            // and NNA set prefix, first name and last name. All other nodes only ensure that the
            // AKZ entry exists.
            if (indices.length == 1) {
                auth.setAKZDisplayName(global.getValue());
            } else if (indices.length == 2) {
                switch (indices[1]) {
                    case "TIT":
                        auth.setPrefix(global.getValue());
                        break;
                    case "VNA":
                        auth.setFirstName(global.getValue());
                        break;
                    case "NNA":
                        auth.setLastName(global.getValue());
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Lade das Mapping für Dokumentarten und Absender des Archivs
     *
     * @return Wahrheitswert, ob das Laden erfolgreich war
     */
    public static boolean loadArchiveMappings() {
        // Reloads when any one of the three caches is empty, and then reloads both archive maps,
        // not just the empty one.
        if (archiveDocumentTypes.getMap().isEmpty() || usableArchiveDocumentTypes.isEmpty() || archiveSenders.getMap().isEmpty()) {
            try {
                archiveDocumentTypes.reload(true, true);
                usableArchiveDocumentTypes.clear();
                // Rebuilds the usable list from the freshly loaded document types, dropping those
                // flagged deleted or killed.
                usableArchiveDocumentTypes.addAll(archiveDocumentTypes.getMap().values().stream().filter(archiveDocumentType -> !archiveDocumentType.isDeleted() && !archiveDocumentType.isKilled()).collect(Collectors.toList()));
                archiveSenders.reload(true, true);
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Archiv-Dokumentarten und -Absender konnten nicht geladen werden", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Lade alle Namen der Codes (z.B. Eventcodes, Autoren) zu einem EPADocumentProperty
     *
     * @param epaDocumentProperty Art des Mapping-Wertes
     * @return Liste von Namen (Strings)
     */
    public static Collection<String> getCodeNames(EPADocumentProperty epaDocumentProperty) {
        // Author and institution names come from the author cache, not from mappingCodes.
        switch (epaDocumentProperty) {
            case AUTHOR_INSTITUTION:
                return getAuthorInstitutionNames();
            case AUTHOR:
                return getAuthorNames();
            // Groups codes by display name, deprecated ones included. A unique name is returned
            // as-is. Names shared by several codes get an HTML entry per code that shows the code
            // in italics. Order follows HashMap iteration and is not sorted.
            default:
                HashMap<String, LinkedList<Mapping2Code>> codesMap = new HashMap<>();
                // A property that has no codes loaded yields an empty list instead of failing.
                ArrayList<Mapping2Code> codesList = mappingCodes.getOrDefault(epaDocumentProperty, new ArrayList<>());
                codesList.forEach(code -> codesMap.computeIfAbsent(code.getDisplayName(), k -> new LinkedList<>()).add(code));
                ArrayList<String> displayNames = new ArrayList<>(codesList.size());
                codesMap.values().forEach(codes -> {
                    if (codes.size() == 1) {
                        displayNames.add(codes.getFirst().getDisplayName());
                    } else {
                        // The common prefix of the codes is cut back to its last colon. Example:
                        // codes "1.2:A" and "1.2:B" named "X" give prefix "1.2:" and entries
                        // "<html>X <i>A</i></html>" and "<html>X <i>B</i></html>". Without a colon
                        // the whole common prefix is removed, e.g. "AB1" and "AB2" show "1" and
                        // "2".
                        String prefix = StringUtils.getCommonPrefix(codes.stream().map(Mapping2Code::getCode).collect(Collectors.toList()).toArray(new String[codes.size()]));
                        int lastColonIndex = prefix.lastIndexOf(":");
                        if (lastColonIndex != -1) {
                            prefix = prefix.substring(0, lastColonIndex + 1);
                        }
                        for (Mapping2Code code : codes) {
                            // Name and code are HTML-escaped, and getCodeByDisplayName unescapes
                            // both when parsing this string back.
                            displayNames.add("<html>" + StringEscapeUtils.escapeHtml4(code.getDisplayName()) + " <i>" + StringEscapeUtils.escapeHtml4(!prefix.isEmpty() ? code.getCode().substring(prefix.length()) : code.getCode()) + "</i></html>");
                        }
                    }
                });
                return displayNames;
        }
    }

    /**
     * Lade Name des Codes anhand eines Codes
     *
     * @param epaDocumentProperty Art des Mapping-Wertes
     * @param code                Code
     * @return Name des Codes
     */
    public static String getCodeName(EPADocumentProperty epaDocumentProperty, Code code) {
        String displayName = "";
        // The prefix is stripped as at load time so stored systems can match. A null code system
        // stays null and matches no code, so the result is then "".
        String codeSystem = code.getCodeSystem() != null ? code.getCodeSystem().replaceFirst("^urn:(oid|uuid):", "") : null;
        // The first match in list order wins, and "" is returned when nothing matches.
        // mappingCodes must already be loaded for this property.
        for (Mapping2Code mappingCode : mappingCodes.get(epaDocumentProperty)) {
            if (mappingCode.getCode().equals(code.getCode()) && mappingCode.getCodeSystem().equals(codeSystem)) {
                displayName = mappingCode.getDisplayName();
                break;
            }
        }
        return displayName;
    }

    /**
     * Lade Code anhand eines codeSystem und eines code
     *
     * @param epaDocumentProperty Art des Mapping-Wertes
     * @param codeSystem          Code-System
     * @param code                Code im Code-System
     * @return Code
     */
    public static Code getCode(EPADocumentProperty epaDocumentProperty, String codeSystem, String code) {
        // A null code system means any system matches, so the first code with an equal code value
        // is returned.
        if (codeSystem != null) {
            codeSystem = codeSystem.replaceFirst("^urn:(oid|uuid):", "");
        }
        for (Mapping2Code mappingCode : mappingCodes.get(epaDocumentProperty)) {
            if ((codeSystem == null || mappingCode.getCodeSystem().equals(codeSystem)) && mappingCode.getCode().equals(code)) {
                return mappingCode.toCode();
            }
        }
        return null;
    }

    /**
     * Lade das displayName anhand eines Codes
     *
     * @param epaDocumentProperty Art des Mapping-Wertes
     * @param code                Code
     * @return Anzuzeigendes Element
     */
    public static String getCodeDisplayName(EPADocumentProperty epaDocumentProperty, Code code) {
        // Asks getCode only when the code has content and a non-null system; otherwise, or without
        // a match, returns "".
        if (Misc.hasContent(code.getCode()) && code.getCodeSystem() != null) {
            Code originalCode = getCode(epaDocumentProperty, code.getCodeSystem(), code.getCode());
            if (originalCode != null) {
                return originalCode.getDisplayName();
            }
        }
        return "";
    }

    /**
     * Lade Mapping-Werte zu einem EPADocumentProperty
     *
     * @param epaDocumentProperty Art des Mapping-Wertes
     * @return Mapping-Code zum EPADocumentProperty
     */
    public static ArrayList<Mapping2Code> getMappingCodes(EPADocumentProperty epaDocumentProperty) {
        if (mappingCodes.containsKey(epaDocumentProperty)) {
            // Deprecated codes are filtered out and a new list is built on each call, so callers
            // may change it without affecting the cache.
            return mappingCodes.get(epaDocumentProperty).stream().filter(code -> !code.isDeprecated()).collect(Collectors.toCollection(ArrayList::new));
        }
        return new ArrayList<>();
    }

    /**
     * Sucht den Code zu einem Anzeigenamen; bevorzugt nicht veraltete Codes
     *
     * @param epaDocumentProperty Art des Mapping-Wertes
     * @param displayName         Anzeigename, ggf. im HTML-Format mit Code-Suffix
     * @return Code oder null
     */
    public static Code getCodeByDisplayName(EPADocumentProperty epaDocumentProperty, String displayName) {
        String suffix = "";
        // Parses the HTML form produced by getCodeNames. Six is the length of "<html>", so the
        // name runs from there to " <i>", and the suffix runs up to "</i>". Example: "<html>X
        // <i>B</i></html>" gives name "X" and suffix "B".
        if (displayName.startsWith("<html>") && displayName.contains(" <i>")) {
            suffix = displayName.split(" <i>", 2)[1];
            suffix = StringEscapeUtils.unescapeHtml4(suffix.substring(0, suffix.indexOf("</i>")));
            displayName = StringEscapeUtils.unescapeHtml4(displayName.substring(6, displayName.indexOf(" <i>")));
        }
        Code deprecatedCode = null;
        String prefix = "";
        // The prefix is recomputed the same way as in getCodeNames, over all codes with this name,
        // deprecated ones included. In the example above it is "1.2:", so the code sought is
        // "1.2:B".
        if (!suffix.isEmpty()) {
            String name = displayName;
            prefix = StringUtils.getCommonPrefix(mappingCodes.get(epaDocumentProperty).stream().filter(c -> c.getDisplayName().equals(name)).map(Mapping2Code::getCode).toArray(String[]::new));
            int lastColonIndex = prefix.lastIndexOf(":");
            if (lastColonIndex != -1) {
                prefix = prefix.substring(0, lastColonIndex + 1);
            }
        }
        for (Mapping2Code mappingCode : mappingCodes.get(epaDocumentProperty)) {
            // getCodeNames removed the shared prefix from the code shown, so the same prefix is
            // rebuilt here and prepended to the suffix.
            if (mappingCode.getDisplayName().equals(displayName) && (suffix.isEmpty() || mappingCode.getCode().equals(prefix + suffix))) {
                // A non-deprecated match is returned at once. The first deprecated match is kept
                // and returned only if no other match follows. With no match the method returns
                // null.
                if (!mappingCode.isDeprecated()) {
                    return mappingCode.toCode();
                } else if (deprecatedCode == null) {
                    deprecatedCode = mappingCode.toCode();
                }
            }
        }
        return deprecatedCode;
    }

    /**
     * Gibt zu einem Code-System ein passendes EPADocumentProperty zurück
     *
     * @param codeSystem Code-System, zu dem EPADocumentProperty gewünscht ist
     * @return EPADocumentProperty
     */
    public static EPADocumentProperty getEPADocumentProperty(String codeSystem) {
        // The argument must be given without the urn prefix, because the keys are stored stripped.
        // Unknown systems yield null.
        return mappingCodeSystems.get(codeSystem);
    }

    /**
     * Searches every object type for the classification scheme and returns its code type, or "" if
     * none has it. If several types share the scheme, the result depends on HashMap iteration
     * order.
     */
    public static String getDocumentEntryDataContainer(String classificationScheme) {
        for (HashMap<String, String> subMap : mappingDocumentEntryDataContainers.values()) {
            if (subMap.containsKey(classificationScheme)) {
                return subMap.get(classificationScheme);
            }
        }
        return "";
    }

    /**
     * Liefert das Klassifikationsschema zu einem Code-Typ eines Objekttyps
     *
     * @param objectType Objekttyp
     * @param codeType   Code-Typ
     * @return Klassifikationsschema oder leerer String
     */
    public static String getClassification(ObjectType objectType, String codeType) {
        if (mappingDocumentEntryDataContainers.containsKey(objectType)) {
            // The map is inverted on each call to look a scheme up by code type. If several
            // schemes share one code type, the inverted map keeps only one of them.
            return (String) MapUtils.invertMap(mappingDocumentEntryDataContainers.get(objectType)).getOrDefault(codeType, "");
        }
        return "";
    }

    /**
     * Liefert die aus dem Cache ausgelesenen Autoren
     *
     * @return die Autorenliste
     */
    public static HashMap<String, Author> getAuthorMap() {
        // Returns the cache itself, so changes made by callers change the cached authors.
        return authorMap;
    }

    /**
     * Liefert die Autorennamen mit IDs
     *
     * @return Autorennamen mit IDs
     */
    public static Set<String> getAuthorNames() {
        // A TreeSet sorts the "id: first last" strings lexicographically, so id "10" sorts before
        // id "2".
        Set<String> authorNames = new TreeSet<>();
        for (String authorID : authorMap.keySet()) {
            Author.AuthorPerson authorPerson = authorMap.get(authorID).getAuthorPerson();
            authorNames.add(authorID + ": " + authorPerson.getFirstName() + " " + authorPerson.getLastName());
        }
        return authorNames;
    }

    /**
     * Liefert die fachlichen Namen der Institutionen der Autoren
     *
     * @return fachlichen Namen der Institutionen der Autoren
     */
    public static ArrayList<String> getAuthorInstitutionNames() {
        // Names from all authors' institutions, skipping those without content and removing
        // duplicates. Order follows HashMap iteration.
        return authorMap.values().stream()
                .flatMap(author -> author.getAuthorInstitutions().values().stream())
                .map(Author.AuthorInstitution::getName)
                .filter(Misc::hasContent)
                .distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Liefert alle im Cache vorhandenen AKZs (juristische Autorisierer)
     *
     * @return AKZs (juristische Autorisierer)
     */
    public static HashMap<String, LegalAuthenticator> getLegalAuthenticators() {
        // Returns the cache itself, filled by loadLegalAuthenticatorMapping.
        return legalAuthenticators;
    }

    /**
     * Liefert eine beim Archiv registrierte Dokumentenart
     *
     * @param documentTypeID ID der Dokumentart
     * @return Dokumentenart
     */
    public static DocType getArchiveDocumentType(int documentTypeID) {
        // Looks the id up in the document types loaded by loadArchiveMappings, so before that load
        // nothing is found.
        return archiveDocumentTypes.getMap().get(documentTypeID);
    }

    /**
     * Liefert einen beim Archiv registrierten Absender
     *
     * @param senderID ID des Absenders
     * @return Absender
     */
    public static Sender getArchiveSender(int senderID) {
        return archiveSenders.getMap().get(senderID);
    }

    /**
     * Returns the live list that loadArchiveMappings clears and refills.
     */
    public static ArrayList<DocType> getUsableArchiveDocumentTypes() {
        return usableArchiveDocumentTypes;
    }

    /**
     * True after initialize was called with a non-null client.
     */
    public static boolean isInitialized() {
        return evaClient != null;
    }

    /**
     * Liste der Codes
     */
    public enum EPADocumentProperty {
        /**
         * Each value is the entry-type index that loadCodeMapping compares against to assign
         * DocumentEntry mapping codes to this property.
         */
        AUTHOR_ROLE("authorRole"),
        AUTHOR_SPECIALTY("authorSpecialty"),
        CLASS_CODE("classCode"),
        CONFIDENTIALITY_CODE("confidentialityCode"),
        CONTENT_TYPE_CODE("contentTypeCode"),
        EVENT_CODE("eventCode"),
        FORMAT_CODE("formatCode"),
        HEALTHCARE_FACILITY_TYPE_CODE("healthcareFacilityTypeCode"),
        PRACTICE_SETTING_CODE("practiceSettingCode"),
        LANGUAGE_CODE("languageCode"),
        /**
         * With an empty value this property only receives codes from an entry type that is itself
         * empty.
         */
        MIME_TYPE(""),
        TYPE_CODE("typeCode"),
        /**
         * getCodeNames answers these two properties from the author cache instead of from
         * mappingCodes.
         */
        AUTHOR_INSTITUTION("authorInstitution"),
        AUTHOR("author"),
        FOLDER_CODE_LIST("codeList");

        private final String value;

        EPADocumentProperty(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Object types named by the first index of the Classification mapping globals.
     */
    public enum ObjectType {
        DOCUMENT_ENTRY, SUBMISSION_SET, FOLDER, ASSOCIATION
    }
}
