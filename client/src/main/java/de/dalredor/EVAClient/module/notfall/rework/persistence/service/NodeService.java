/*
 * Reorders the children of registered DataTransferObject nodes into fixed tag orders. Nodes are
 * collected into one static list shared by every caller. Each sortAll method walks that list and
 * rebuilds every node's children from one of four lookup tables keyed by the node's XML tag:
 * emergency data, personal consent, medication-plan consent and medication plan. The list lives
 * until clearNodesToSortList runs, so nodes registered earlier are sorted again by any later
 * sortAll call. Sorting touches only direct children, so each level that needs ordering must be
 * registered itself.
 */
package de.dalredor.EVAClient.module.notfall.rework.persistence.service;

import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;

import java.util.ArrayList;
import java.util.List;

public class NodeService {

    /**
     * Shared by all four sort passes; its entries stay until clearNodesToSortList replaces the
     * list.
     */
    private static ArrayList<DataTransferObject> nodesToSort = new ArrayList<>();

    public static void addNodeToSort(DataTransferObject dtoNode) {
        // Duplicates are rejected through contains, so a node registered twice is still sorted
        // once per pass; what counts as a duplicate follows DataTransferObject's equals.
        if (!nodesToSort.contains(dtoNode)) {
            nodesToSort.add(dtoNode);
        }
    }

    public static void clearNodesToSortList() {
        // Replaces the list with a fresh one instead of clearing the old one in place.
        nodesToSort = new ArrayList<>();
    }

    /**
     * Gives the child tag order for an emergency-data parent tag, or null for any tag not listed;
     * "Versicherter" and "Adresse" have the same orders here as in the personal-consent table.
     */
    private static String[] getEmergencyDataLocalSorting(String parentNodeName) {
        switch (parentNodeName) {
            case "ns2:NFD_Befunddaten":
                return (new String[]{"ns2:Besondere_Hinweise", "ns2:Allergien_Unvertraeglichkeiten", "ns2:Diagnosen"});
            case "Versicherter":
                return (new String[]{"Versicherten_ID", "Geburtsdatum", "Vorname", "Nachname", "Vorsatzwort", "Namenszusatz", "Titel", "Geschlecht"});
            case "ns2:NFD_Behandelnder_Arzt_Institution":
                return (new String[]{"ns2:NFD_BAI_Arzt_Nachname", "ns2:NFD_BAI_Arzt_Vorname", "ns2:NFD_BAI_Institution_Bezeichnung", "ns2:NFD_BAI_Arzt_Bezeichnung", "ns2:NFD_BAI_Adresse", "ns2:NFD_BAI_Kommunikation"});
            case "Adresse":
                return (new String[]{"Postleitzahl", "Ort", "Strasse", "Hausnummer", "Anschriftenzusatz", "Wohnsitzlaendercode"});
            case "ns2:Notfalldaten":
                return (new String[]{"ns2:NFD_Versicherter", "ns2:NFD_Versicherter_Einwilligung", "ns2:NFD_Befunddaten", "ns2:NFD_Medikationseintrag", "ns2:NFD_Freiwillige_Zusatzinformationen"});
            case "ns2:NFD_Versicherter":
                return (new String[]{"Versicherter", "ns2:NFD_Behandelnder_Arzt_Institution", "ns2:NFD_Benachrichtigungskontakt", "ns2:NFD_Versicherter_Kommunikation"});
            case "ns2:NFD_Versicherter_Einwilligung":
                return (new String[]{"ns2:NFD_VE_Arzt_Nachname", "ns2:NFD_VE_Arzt_Vorname", "ns2:NFD_VE_Adresse"});
            case "ns2:Implantate":
                return (new String[]{"ns2:Datum_Implantation", "ns2:Implantate", "ns2:Typenbezeichnung", "ns2:diagnostiziert_indiziert"});
            case "ns2:Schwangerschaft":
                return (new String[]{"ns2:Entbindungstermin_Errechnet", "ns2:Schwangerschaft", "ns2:diagnostiziert_indiziert"});
            case "ns2:Weglaufgefaehrdung":
                return (new String[]{"ns2:Weglaufgefaehrdung", "ns2:Weglaufgefaehrdung_Erlaeuterung", "ns2:diagnostiziert_indiziert"});
            case "ns2:Besondere_Hinweise":
                return (new String[]{"ns2:Schwangerschaft", "ns2:Implantate", "ns2:Kommunikationsstoerungen", "ns2:Weglaufgefaehrdung", "ns2:Sonstige_Hinweise"});
            case "ns2:NFD_Benachrichtigungskontakt":
                return (new String[]{"ns2:NFD_BK_Bezeichnung", "ns2:NFD_BK_Nachname", "ns2:NFD_BK_Vorname", "ns2:NFD_BK_Kommunikation"});
        }
        return null;
    }

    public static void sortAllEmergencyDataNodes() {
        for (DataTransferObject nodeToSort : nodesToSort) {
            sortEmergencyDataNodeLevel(nodeToSort);
        }
    }

    /**
     * Children are copied before removeAllChildren so they can be re-added from the copy. Each
     * name in the order pulls in every child with that tag, keeping their previous relative order,
     * and children with unlisted tags are left out. Example: under Adresse, children Ort, Strasse,
     * Postleitzahl, Foo come back as Postleitzahl, Ort, Strasse.
     */
    private static void sortEmergencyDataNodeLevel(DataTransferObject parentNode) {
        List<DataTransferObject> childNodes = new ArrayList<>(parentNode.getAllChildren());
        parentNode.removeAllChildren();
        // The table result is iterated without a null check, so every registered node's tag must
        // appear in getEmergencyDataLocalSorting when this pass runs.
        for (String nodeNames : getEmergencyDataLocalSorting(parentNode.getXmlTagName())) {
            for (DataTransferObject node : childNodes) {
                if (nodeNames.equals(node.getXmlTagName())) {
                    parentNode.addChild(node);
                }
            }
        }

    }

    /**
     * Same role as the emergency-data table, but for the personal-declaration document, with null
     * for any tag not listed.
     */
    private static String[] getPersonalConsentLocalSorting(String parentNodeName) {
        switch (parentNodeName) {
            case "ns2:Persoenliche_Erklaerungen":
                return (new String[]{"ns2:DPE_Versicherter", "ns2:DPE_Versicherter_Einwilligung", "ns2:DPE_Gewebe_Organspendeerklaerung", "ns2:DPE_Vorsorgevollmacht", "ns2:DPE_Patientenverfuegung"});
            case "Versicherter":
                return (new String[]{"Versicherten_ID", "Geburtsdatum", "Vorname", "Nachname", "Vorsatzwort", "Namenszusatz", "Titel", "Geschlecht"});
            case "ns2:DPE_Versicherter_Einwilligung":
                return (new String[]{"ns2:DPE_VE_Arzt_Nachname", "ns2:DPE_VE_Arzt_Vorname", "ns2:DPE_VE_Ablageort"});
            case "ns2:DPE_Gewebe_Organspendeerklaerung":
                return (new String[]{"ns2:DPE_GO_Ablageort", "ns2:DPE_GO_Beschreibung"});
            case "ns2:DPE_Vorsorgevollmacht":
                return (new String[]{"ns2:DPE_VV_Ablageort", "ns2:DPE_VV_Beschreibung", "ns2:DPE_VV_Bevollmaechtigter"});
            case "ns2:DPE_VV_Bevollmaechtigter":
                return (new String[]{"ns2:DPE_VV_E-Mail", "ns2:DPE_VV_Faxnummer", "ns2:DPE_VV_Name_Bevollmaechtigter", "ns2:DPE_VV_Vorname_Bevollmaechtigter", "ns2:DPE_VV_Telefon_Bevollmaechtigter", "ns2:DPE_VV_Adresse_Bevollmaechtigter"});
            case "ns2:DPE_Patientenverfuegung":
                return (new String[]{"ns2:DPE_PV_Ablageort", "ns2:DPE_PV_Beschreibung"});
            case "Adresse":
                return (new String[]{"Postleitzahl", "Ort", "Strasse", "Hausnummer", "Anschriftenzusatz", "Wohnsitzlaendercode"});
        }
        return null;
    }

    /**
     * Only Einwilligung has an order. It is used both by the consent pass and by the
     * medication-plan pass.
     */
    private static String[] getMediPlanConsentLocalSorting(String parentNodeName) {
        switch (parentNodeName) {
            case "Einwilligung":
                return (new String[]{"Version", "Einwilligungsdatum", "Nachname", "Vorname", "Postleitzahl","Ort", "Strasse", "Hausnummer", "Wohnsitzlaendercode"});
        }
        return null;
    }

    private static String[] getMediPlanLocalSorting(String parentNodeName) {
        switch (parentNodeName) {
            case "MP":
                return (new String[]{"Versicherten_ID", "Geburtsdatum", "Vorname", "Nachname", "Vorsatzwort", "Namenszusatz", "Titel", "Geschlecht", "Allergien", "Mediplan_Nr", "Mediplan_erstellt", "Mediplan_geaendert", "Mediplan_gedruckt", "stempel"});
        }
        return null;
    }

    /**
     * Each sortAll method applies its own table to every registered node, so the list should hold
     * only nodes whose tags appear in the matching table.
     */
    public static void sortAllPersonalConsentNodes() {
        for (DataTransferObject nodeToSort : nodesToSort) {
            sortPersonalConsentNodeLevel(nodeToSort);
        }
    }

    public static void sortAllMediPlanConsentNodes() {
        for (DataTransferObject nodeToSort : nodesToSort) {
            sortMediPlanConsentNodeLevel(nodeToSort);
        }
    }

    public static void sortAllMediPlanDataNodes() {
        for (DataTransferObject nodeToSort : nodesToSort) {
            sortMediPlanNodeLevel(nodeToSort);
        }
    }

    private static void sortPersonalConsentNodeLevel(DataTransferObject parentNode) {
        List<DataTransferObject> childNodes = new ArrayList<>(parentNode.getAllChildren());
        parentNode.removeAllChildren();
        // As in the emergency pass, this loop needs every registered node's tag to appear in
        // getPersonalConsentLocalSorting.
        for (String nodeNames : getPersonalConsentLocalSorting(parentNode.getXmlTagName())) {
            for (DataTransferObject node : childNodes) {
                if (nodeNames.equals(node.getXmlTagName())) {
                    parentNode.addChild(node);
                }
            }
        }
    }

    private static void sortMediPlanConsentNodeLevel(DataTransferObject parentNode) {
        List<DataTransferObject> childNodes = new ArrayList<>(parentNode.getAllChildren());
        parentNode.removeAllChildren();
        String xmlTag = parentNode.getXmlTagName();
        String[] sortOrder = getMediPlanConsentLocalSorting(xmlTag);
        // Here an unlisted tag is tolerated, but the parent then keeps no children at all because
        // they were removed beforehand.
        if (sortOrder != null) {
            for (String nodeNames : sortOrder) {
                for (DataTransferObject node : childNodes) {
                    if (nodeNames.equals(node.getXmlTagName())) {
                        parentNode.addChild(node);
                    }
                }
            }
        }
    }

    private static void sortMediPlanNodeLevel(DataTransferObject parentNode) {
        List<DataTransferObject> childNodes = new ArrayList<>(parentNode.getAllChildren());
        parentNode.removeAllChildren();
        String[] sortOrder = null;
        String xmlTag = parentNode.getXmlTagName();

        // Accepts both MP and Einwilligung parents and picks the medication-plan or the consent
        // table by tag; any other tag leaves the parent with no children.
        if ("MP".equals(xmlTag)) {
            sortOrder = getMediPlanLocalSorting(xmlTag);
        } else if ("Einwilligung".equals(xmlTag)) {
            sortOrder = getMediPlanConsentLocalSorting(xmlTag);
        }

        if (sortOrder != null) {
            for (String nodeNames : sortOrder) {
                for (DataTransferObject node : childNodes) {
                    node.getXmlTagName();
                    if (nodeNames.equals(node.getXmlTagName())) {
                        parentNode.addChild(node);
                    }
                }
            }
        }
    }

}
