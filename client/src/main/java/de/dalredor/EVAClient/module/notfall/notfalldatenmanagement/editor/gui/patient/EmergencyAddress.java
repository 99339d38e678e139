/*
 * Address input panel with six text fields in a six-row label/field grid. load fills the fields
 * from MGlobal, or the setters fill them one at a time, and save, checkConstraints and hasContent
 * read them. save and hasContent judge completeness differently. save needs street, house number,
 * postal code and location, while hasContent is true as soon as any one of the six fields holds
 * text.
 */
package de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.gui.patient;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.tools.EmergencyConstraintKey;
import de.dalredor.EVAClient.module.notfall.tools.MGlobal;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Klasse EmergencyAddress
 * Element des NFD (Notfalldatensatzes), Eingabemaske für eine Adresse
 */
public final class EmergencyAddress extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JTextField tfStreet = new JTextField();
    private final JTextField tfHouseNumber = new JTextField();
    private final JTextField tfAddressAdditional = new JTextField();
    private final JTextField tfPostalCode = new JTextField();
    private final JTextField tfLocation = new JTextField();
    private final JTextField tfResidenceCountryCode = new JTextField();

    public EmergencyAddress(EVAClientInterface evaClient, EVAConnector evaConnector) {
        super(new GridLayout(6, 2, 18, 6));
        add(new JLabel("Straße"));
        add(tfStreet);
        add(new JLabel("Hausnummer"));
        add(tfHouseNumber);
        add(new JLabel("Anschriftenzusatz"));
        add(tfAddressAdditional);
        add(new JLabel("Postleitzahl"));
        add(tfPostalCode);
        add(new JLabel("Ort"));
        add(tfLocation);
        add(new JLabel("Wohnsitzländercode"));
        add(tfResidenceCountryCode);
    }

    /**
     * Das Element Adresse; leer, wenn Straße, Hausnummer, Postleitzahl oder Ort fehlen.
     * Anschriftenzusatz und Wohnsitzländercode werden nur geschrieben, wenn sie befüllt sind.
     */
    public String save() {
        StringBuilder xmlTag = new StringBuilder();
        // A missing mandatory field discards the whole address, even when the other fields are
        // filled. Only isEmpty is tested, so spaces count as content.
        if (!tfStreet.getText().isEmpty() && !tfHouseNumber.getText().isEmpty() && !tfPostalCode.getText().isEmpty()
                && !tfLocation.getText().isEmpty()) {
            // Unlike the diagnosis elements, these tags carry no ns2 prefix. The children are
            // written as postal code, location, street and house number, then the optional ones,
            // which is not the order of the input grid.
            xmlTag.append("<Adresse>");
            xmlTag.append("<Postleitzahl>").append(StringEscapeUtils.escapeXml10(tfPostalCode.getText())).append("</Postleitzahl>");
            xmlTag.append("<Ort>").append(StringEscapeUtils.escapeXml10(tfLocation.getText())).append("</Ort>");
            xmlTag.append("<Strasse>").append(StringEscapeUtils.escapeXml10(tfStreet.getText())).append("</Strasse>");
            xmlTag.append("<Hausnummer>").append(StringEscapeUtils.escapeXml10(tfHouseNumber.getText())).append("</Hausnummer>");
            if (!tfAddressAdditional.getText().isEmpty()) {
                xmlTag.append("<Anschriftenzusatz>").append(StringEscapeUtils.escapeXml10(tfAddressAdditional.getText())).append("</Anschriftenzusatz>");
            }
            if (!tfResidenceCountryCode.getText().isEmpty()) {
                xmlTag.append("<Wohnsitzlaendercode>").append(StringEscapeUtils.escapeXml10(tfResidenceCountryCode.getText())).append("</Wohnsitzlaendercode>");
            }
            xmlTag.append("</Adresse>");
        }
        return xmlTag.toString();
    }

    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        // The limits are street 46, house number 9, addition 40, postal code 10, location 40 and
        // country code 3 characters. Each entry is true when the text fits.
        constraintsCollector.put(context + EmergencyConstraintKey.STRASSE.value(), tfStreet.getText().length() <= 46);
        constraintsCollector.put(context + EmergencyConstraintKey.HNUMMER.value(), tfHouseNumber.getText().length() <= 9);
        constraintsCollector.put(context + EmergencyConstraintKey.ZUSATZ.value(), tfAddressAdditional.getText().length() <= 40);
        constraintsCollector.put(context + EmergencyConstraintKey.PLZ.value(), tfPostalCode.getText().length() <= 10);
        constraintsCollector.put(context + EmergencyConstraintKey.ORT.value(), tfLocation.getText().length() <= 40);
        constraintsCollector.put(context + EmergencyConstraintKey.WOHN.value(), tfResidenceCountryCode.getText().length() <= 3);
    }

    /**
     * @param key Schluesselpraefix, z.B. "VE","ADRESSE"
     */
    public void load(MGlobal mGlobal, String key) {
        if (mGlobal != null) {
            // With key "VE","ADRESSE", the street is read from "VE","ADRESSE","STRASSE". The
            // addition and the country code are stored under the short names AZUSATZ and LC.
            tfStreet.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "STRASSE")));
            tfHouseNumber.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "HNUMMER")));
            tfAddressAdditional.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "AZUSATZ")));
            tfPostalCode.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "PLZ")));
            tfLocation.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "ORT")));
            tfResidenceCountryCode.setText(mGlobal.restore(MessageFormat.format("{0},\"{1}\"", key, "LC")));
        }
    }

    /**
     * True if any field has text. An address holding only a street therefore has content, while
     * save still returns an empty string for it.
     */
    public boolean hasContent() {
        return !(tfStreet.getText().isEmpty() && tfHouseNumber.getText().isEmpty() && tfAddressAdditional.getText().isEmpty()
                && tfPostalCode.getText().isEmpty() && tfLocation.getText().isEmpty() && tfResidenceCountryCode.getText().isEmpty());
    }

    /**
     * The setters write straight into the fields, so save, checkConstraints and hasContent see
     * these values next.
     */
    public void setStreet(String street) {
        tfStreet.setText(street);
    }

    public void setHouseNumber(String houseNumber) {
        tfHouseNumber.setText(houseNumber);
    }

    public void setAddressAdditional(String addressAdditional) {
        tfAddressAdditional.setText(addressAdditional);
    }

    public void setPostalCode(String postalCode) {
        tfPostalCode.setText(postalCode);
    }

    public void setLocation(String location) {
        tfLocation.setText(location);
    }

    public void setResidenceCountryCode(String residenceCountryCode) {
        tfResidenceCountryCode.setText(residenceCountryCode);
    }
}
