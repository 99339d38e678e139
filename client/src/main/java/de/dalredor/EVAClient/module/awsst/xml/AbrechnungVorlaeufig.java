/*
 * Reads a preliminary billing element from XML into its billing items, resolves the patient number
 * and the provider's AKZ through the shared mapping, and stores those values under the element id.
 * saveElement later sends each item to the database through a MUMPS routine. extractXML must run
 * first, because it fills items, pnr and akz, which saveElement reads. Each item is parsed by the
 * inner Abrechnungsziffer, which sets an error text instead of throwing. Items with an error are
 * left out of items and their text goes into errors, so one bad item does not stop the others.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Node;

public class AbrechnungVorlaeufig extends XMLExtractor {
    /**
     * Holds only the items that parsed without error, in document order; saveElement sends them in
     * this order.
     */
    private final ArrayList<Abrechnungsziffer> items = new ArrayList<>();
    private String pnr;
    /**
     * AKZ of the element's provider. It stays empty when the element names no provider, and it is
     * the fallback for items whose encounter yields no AKZ.
     */
    private String akz = ""; //NOT NULL
    private String status;
    private String patient;
    private String created;

    @Override
    protected Result extractXML() {
        status = valueOf("status");
        patient = extractID("patient");
        created = valueOf("created");
        // Items are parsed before the patient is checked, so item errors are recorded even when
        // the element is then rejected for an unknown patient.
        node.selectNodes("./item").forEach(nodeItem -> {
            Abrechnungsziffer ziffer = new Abrechnungsziffer(nodeItem);
            if (ziffer.getError().isEmpty()) {
                items.add(new Abrechnungsziffer(nodeItem));
            } else {
                errors.add(ziffer.getError());
            }
        });
        // An empty PNR means the patient id is unknown, and the whole element is rejected.
        pnr = mapping.getOrDefault("", "Patient", patient);
        if (pnr.isEmpty()) {
            return unknownPatientID(patient);
        }
        String practitionerRole = extractID("provider");
        // The provider is optional, but once given it must resolve from role to practitioner to
        // AKZ. The error names the practitioner if that step worked, otherwise the role id.
        if (!practitionerRole.isEmpty()) {
            String practitioner = mapping.getOrDefault("", "BehandelnderFunktion", practitionerRole, "Behandelnder");
            akz = mapping.getOrDefault("", "Behandelnder", practitioner, "AKZ");
            if (akz.isEmpty()) {
                return unknownPractitionerID(practitioner.isEmpty() ? practitionerRole : practitioner);
            }
        }

        // akz is stored as empty when no provider was given.
        mapping.put(status, "AbrechnungVorlaeufig", id, "status");
        mapping.put(pnr, "AbrechnungVorlaeufig", id, "PNR");
        mapping.put(created, "AbrechnungVorlaeufig", id, "created");
        mapping.put(akz, "AbrechnungVorlaeufig", id, "AKZ");
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        Result ergebnis = new Result();
        for (Abrechnungsziffer ziffer : items) {
            String zifferAKZ = !ziffer.getAKZ().isEmpty() ? ziffer.getAKZ() : akz; //NOT NULL
            // If neither AKZ is set, this item is not saved and the element is reported as not
            // saved; the later items are still saved.
            if (zifferAKZ.isEmpty()) {
                ergebnis = new Result("Die Ziffer konnte keinem AKZ zugeordnet werden: " + StringEscapeUtils.escapeHtml4(ziffer.getZiffer()));
                continue;
            }
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D saveAbrechnungVorlaeufigZiffer^AWSSTImport", new Object[]{
                    id, pnr, ziffer.getGebuehrenordnung(), ziffer.getZiffer(), ziffer.getMenge(), ziffer.getPreis(), ziffer.getDatum(), zifferAKZ,
                    Arrays.stream(new String[][]{
                            {"art_der_Untersuchung", ziffer.getArtDerUntersuchung()},
                            {"name_des_Arztes", ziffer.getNameDesArztes()},
                            {"kontrast_Arzneimittel_Menge", ziffer.getKontrastArzneimittelMenge()},
                            {"kontrast_Arzneimittel_Einheit", ziffer.getKontrastArzneimittelEinheit()},
                            {"ist_abrechnungsrelevant", ziffer.isAbrechnungsrelevant() ? "1" : "0"}})
                            .map(array -> array[0] + '\u001f' + array[1]).collect(Collectors.joining("\u001e"))
            }));
        }
        // ergebnis holds the message for the last item without an AKZ, if there was one. Items
        // before and after that item were still sent.
        return ergebnis;
    }

    /**
     * Parses one item node. The constructor stops at the first problem and leaves its message in
     * error, so the fields after that point keep their defaults; read them only when getError() is
     * empty.
     */
    private class Abrechnungsziffer {
        private String artDerUntersuchung = "";
        private String nameDesArztes = "";
        private String kontrastArzneimittelMenge = "";
        private String kontrastArzneimittelEinheit = "";
        private String gebuehrenordnung;
        private String ziffer;
        private String datum;
        private String akz = ""; //NOT NULL
        private boolean abrechnungsrelevant;
        private int menge;
        private double preis;
        private String error = "";

        public Abrechnungsziffer(Node node) {
            // The optional justification extension supplies the examination type, doctor name, and
            // contrast agent amount and unit. Absent parts leave these fields empty.
            Node nodeAbrechnungsbegruendung = node.selectSingleNode("./extension[ends-with(@url,'Abrechnung_spezielle_Abrechnungsbegruendung')]");
            if (nodeAbrechnungsbegruendung != null) {
                artDerUntersuchung = valueOf(nodeAbrechnungsbegruendung, "extension[@url='art_der_Untersuchung']");
                nameDesArztes = valueOf(nodeAbrechnungsbegruendung, "extension[@url='name_des_Arztes']");
                Node nodeKontrastArzneimittel = nodeAbrechnungsbegruendung.selectSingleNode("./extension[@url='kontrast_Arzneimittel']/valueQuantity");
                if (nodeKontrastArzneimittel != null) {
                    kontrastArzneimittelMenge = valueOf(nodeKontrastArzneimittel, "value");
                    kontrastArzneimittelEinheit = valueOf(nodeKontrastArzneimittel, "unit");
                }
            }
            // Boolean.parseBoolean gives true only for the text true in any letter case, so a
            // missing extension means the item is not billing relevant.
            abrechnungsrelevant = Boolean.parseBoolean(valueOf(node, "extension[ends-with(@url,'istAbrechnungsrelevant')]"));
            // Selects the coding element whose system child carries a value attribute.
            Node nodeGebuehrenordnung = node.selectSingleNode("./productOrService/coding/system[@value]/..");
            if (nodeGebuehrenordnung != null) {
                // Splits the system value at the first KBV_NS_. For example, a value ending in
                // KBV_NS_Base_EBM yields Base_EBM and thus EBM. Without the marker the array has
                // length 1, gebuehrenordnung stays null, and the check below reports it.
                String[] splitted = nodeGebuehrenordnung.selectSingleNode("system").valueOf("@value").split("KBV_NS_", 2);
                if (splitted.length == 2) {
                    gebuehrenordnung = switch (splitted[1]) {
                        case "Base_EBM" -> "EBM";
                        case "E-GO" -> "EGO";
                        case "HZV_Selektiv" -> "HZV";
                        case "UV_GOAE" -> "UV_GOAE";
                        // Both spellings map to the same schedule.
                        case "UV-GOAE" -> "UV_GOAE";
                        default -> "";
                    };
                    if (gebuehrenordnung.isEmpty()) {
                        error = "Die Gebührenordnung konnte nicht ermittelt werden: " + StringEscapeUtils.escapeHtml4(splitted[1]);
                        return;
                    }
                    ziffer = valueOf(nodeGebuehrenordnung, "code");
                    if (ziffer.isEmpty()) {
                        error = "Die Leistung enthält keine Abrechnungsziffer";
                        return;
                    }
                }
            }
            if (gebuehrenordnung == null) {
                error = "Die Gebührenordnung konnte nicht ermittelt werden";
                return;
            }
            String mengeString = valueOf(node, "quantity/value");
            // Only plain digits are accepted: 3 becomes 3, while 2.5 or -1 is an error. A missing
            // quantity counts as 1.
            if (mengeString.matches("\\d+")) {
                menge = Integer.parseInt(mengeString);
            } else if (!mengeString.isEmpty()) {
                error = "Die Anzahl der Ziffer liegt nicht als Zahl vor: " + StringEscapeUtils.escapeHtml4(mengeString);
                return;
            } else {
                menge = 1;
            }
            String preisString = valueOf(node, "unitPrice/value");
            // The price must be digits with an optional decimal part, e.g. 12.50. An empty or
            // negative price is an error, since unlike quantity it has no default.
            if (preisString.matches("\\d+(\\.\\d+)?")) {
                preis = Double.parseDouble(preisString);
                String waehrung = valueOf(node, "unitPrice/currency");
                // The currency is compared without regard to case, so eur and EUR both pass.
                if (!waehrung.equalsIgnoreCase("eur")) {
                    error = "Die Währung der Ziffer wird nicht unterstützt: " + StringEscapeUtils.escapeHtml4(waehrung);
                    return;
                }
                String encounter = extractID(node, "encounter");
                datum = mapping.getOrDefault("", "Begegnung", encounter, "date");
                // A missing date sets the error, but the AKZ lookup below still runs.
                if (datum.isEmpty()) {
                    error = "Die Begegnung enthält kein Datum: " + StringEscapeUtils.escapeHtml4(encounter);
                }
                // The AKZ comes from the encounter's practitioner. When it is empty, saveElement
                // uses the element's provider AKZ instead.
                akz = mapping.getOrDefault("", "Behandelnder", mapping.getOrDefault("", "Begegnung", encounter, "practitioner"), "AKZ");
            } else {
                error = "Der Preis der Ziffer liegt nicht als Zahl vor: " + StringEscapeUtils.escapeHtml4(preisString);
            }
        }

        public String getArtDerUntersuchung() {
            return artDerUntersuchung;
        }

        public String getNameDesArztes() {
            return nameDesArztes;
        }

        public String getKontrastArzneimittelMenge() {
            return kontrastArzneimittelMenge;
        }

        public String getKontrastArzneimittelEinheit() {
            return kontrastArzneimittelEinheit;
        }

        public String getGebuehrenordnung() {
            return gebuehrenordnung;
        }

        public String getZiffer() {
            return ziffer;
        }

        public String getDatum() {
            return datum;
        }

        public boolean isAbrechnungsrelevant() {
            return abrechnungsrelevant;
        }

        public int getMenge() {
            return menge;
        }

        public double getPreis() {
            return preis;
        }

        public String getError() {
            return error;
        }

        public String getAKZ() {
            return akz;
        }
    }
}
