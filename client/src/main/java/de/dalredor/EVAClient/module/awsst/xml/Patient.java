/*
 * Reads a patient element into string fields through XPath lookups, including an optional VSDM
 * block with its own gender, birth date and address. saveElement sends these values to the MUMPS
 * function savePatient, which returns the patient number. That number is stored in the shared
 * mapping under the element's profile and id, and is then used to build the server path for the
 * photo. extractXML must run before saveElement, and saveImage needs the number set by
 * saveElement. All instances share one static photo folder.
 */
package de.dalredor.EVAClient.module.awsst.xml;

import de.dalredor.EVAClient.module.awsst.object.Result;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.logging.Level;

import org.dom4j.Node;

public class Patient extends XMLExtractor {

    /**
     * Shared by all Patient instances and created lazily by the first photo that passes the format
     * check.
     */
    private static Path patientPhotoDir;

    /**
     * Filled by extractXML and passed to savePatient in a fixed order, after name, address and
     * contact.
     */
    private String igeL, citizenship, comment, insuranceType, insurantID, maidenName, gender, birthDate;
    /**
     * Stays -1 until saveElement stores the patient and receives its number.
     */
    private int pnr = -1;

    private String vsdmGender;
    private String vsdmBirthDate;
    /**
     * These three stay null when the VSDM extension is absent.
     */
    private Address vsdmAddress;

    @Override
    protected Result extractXML() {
        extractName();
        extractAddress();
        extractContact();

        igeL = valueOf("extension[ends-with(@url,'KBV_EX_AW_Patient_KostenuebernahmeIgeL')]");

        // The relative paths below are evaluated against this extension node, not the patient, so
        // values of the same name elsewhere in the patient are not picked up.
        Node nodeVSDM = node.selectSingleNode("./extension[ends-with(@url,'KBV_EX_AW_Patient_Vsdm_Zusatzinformationen')]");
        if (nodeVSDM != null) {
            vsdmGender = valueOf(nodeVSDM.selectSingleNode("./extension[@url='geschlecht']//code"));
            vsdmBirthDate = valueOf(nodeVSDM.selectSingleNode("./extension[@url='birthdate']"));
            String street = valueOf(nodeVSDM.selectSingleNode(".//extension[ends-with(@url,'iso21090-ADXP-streetName')]"));
            String houseNumber = valueOf(nodeVSDM.selectSingleNode(".//extension[ends-with(@url,'iso21090-ADXP-houseNumber')]"));
            String city = valueOf(nodeVSDM.selectSingleNode(".//city"));
            String postalCode = valueOf(nodeVSDM.selectSingleNode(".//postalCode"));
            String countryCode = valueOf(nodeVSDM.selectSingleNode(".//country"));
            // The Address constructor takes postal code before city, which differs from the order
            // in which they are read above.
            vsdmAddress = new Address(street, houseNumber, postalCode, city, countryCode);
        }
        citizenship = valueOf("extension[ends-with(@url,'patient-citizenship')]//code");

        comment = valueOf("extension[ends-with(@url,'KBV_EX_Base_Additional_Comment')]");

        // Both lookups start from the coding whose system ends with identifier-type-de-basis. The
        // type takes that coding's code, while the ID climbs system, coding, type to the
        // identifier and takes its value.
        insuranceType = valueOf("identifier/type/coding/system[ends-with(@value,'identifier-type-de-basis')]/../code");
        insurantID = valueOf("identifier/type/coding/system[ends-with(@value,'identifier-type-de-basis')]/../../../value");
        maidenName = valueOf("name/use[@value='maiden']/../family");
        gender = valueOf("gender");
        birthDate = valueOf("birthDate");

        // Registered only after all reads. The citizenship extension is both read into a field
        // above and listed here.
        additionalXML.add("extension[ends-with(@url,'KBV_EX_AW_Patient_Zusatzinformationen')]");
        additionalXML.add("extension[ends-with(@url,'patient-citizenship')]");
        additionalXML.add("maritalStatus");
        additionalXML.add("contact");
        additionalXML.add("communication");
        return new Result();
    }

    @Override
    public Result saveElement() throws MumpsExecuteException, RemoteException {
        // NumberFormatException propagates if the routine writes anything other than an integer.
        pnr = Integer.parseInt(evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(),
                    MumpsHelper.buildMumpsCall("W $$savePatient^AWSSTImport",
                            name, address, contact, igeL, citizenship, comment, insuranceType, insurantID, maidenName, gender, birthDate, vsdmGender, vsdmBirthDate, vsdmAddress)));
        // Recorded before the photo upload, so a photo error never loses the patient mapping.
        mapping.put(pnr, new String[]{profile, id});
        // The photo outcome becomes the result of the whole save. pnr is already set here, which
        // the upload path requires.
        return saveImage();
    }

    /**
     * Returns success when no photo is present; other outcomes are reported, but the patient stays
     * saved either way.
     */
    private Result saveImage() {
        // A patient without a photo content type skips the photo step entirely.
        Node nodeContentType = node.selectSingleNode("./photo/contentType");
        if (nodeContentType == null) return new Result();
        String imageType = nodeContentType.valueOf("@value");
        // matches covers the whole string, so only "image/jpeg" or "image/jpg" pass.
        if (!imageType.matches("image/jpe?g")) return new Result("Das Bildformat des Patientenfotos wird nicht unterstützt: " + imageType);
        // Only the first successful creation is kept. If it fails, the field stays null and a
        // later patient tries again.
        if (patientPhotoDir == null) {
            try {
                // Static, so it is created once per JVM; createDirectory throws if the folder
                // already exists.
                patientPhotoDir = Files.createDirectory(tempDir.resolve("PatientPhoto"));
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.WARNING, "Temporäres Verzeichnis konnte nicht angelegt werden: " + tempDir.resolve("PatientPhoto"), ex);
                return new Result("Verzeichnis für Patientenfotos konnte nicht angelegt werden -> Patientenfoto konnte nicht importiert werden");
            }
        }
        String content = node.valueOf("./photo/data/@value");
        try {
            // Throws IllegalArgumentException for invalid Base64.
            byte[] decodedContent = Base64.getDecoder().decode(content);
            // Integer division groups 1000 patients per folder. For example, pnr 12345 with UCI
            // ABC gives /opt/eva/int/abc/patfoto/12/patfoto_abc_12345.png.
            evaClient.getEVAConnector().putSmallFileToServer(
                    "/opt/eva/int/" + evaClient.getUCI().toLowerCase() + "/patfoto/" + pnr / 1000 + "/patfoto_" + evaClient.getUCI().toLowerCase() + "_" + pnr + ".png",
                    decodedContent, true);
        } catch (IllegalArgumentException ex) {
            evaClient.getLogger().log(Level.WARNING, "Base64 des Patientenfotos ist beschädigt", ex);
            return new Result("Base64 des Patientenfotos ist beschädigt -> Patientenfoto konnte nicht importiert werden");
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "Patientenfoto konnte nicht auf den Server hochgeladen werden", ex);
            return new Result("Das Patientenfoto konnte nicht auf den Server hochgeladen werden");
        }
        // Reached only after decoding and the upload both complete without an exception.
        return new Result();
    }

}
