/*
 * Panel with three tabs, each holding a phone, fax and e-mail field for one communication entry.
 * The three arrays are parallel: index i of each array belongs to tab i+1. save emits one element
 * per tab that has a phone number, checkConstraints adds length checks per tab, and load fills the
 * tabs from MGlobal keys numbered 1 to 3.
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Klasse EmergencyCommunicationsTab
 * Element des NFD (Notfalldatensatzes), ein Reiter je Kommunikation (Telefon, Fax, E-Mail).
 */
public final class EmergencyCommunicationsTab extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Sets the number of tabs, the array sizes and every loop bound. load reads keys numbered from
     * 1 up to this count.
     */
    private static final int NUMBER_OF_COMMUNICATIONS = 3;
    private final JTextField[] tfPhone = new JTextField[NUMBER_OF_COMMUNICATIONS];
    private final JTextField[] tfFax = new JTextField[NUMBER_OF_COMMUNICATIONS];
    private final JTextField[] tfEmail = new JTextField[NUMBER_OF_COMMUNICATIONS];

    public EmergencyCommunicationsTab(EVAClientInterface evaClient, EVAConnector evaConnector) {
        super(new GridLayout(1, 1));
        JTabbedPane tabbedPane = new JTabbedPane();
        for (int i = 0; i < NUMBER_OF_COMMUNICATIONS; i++) {
            tfPhone[i] = new JTextField();
            tfFax[i] = new JTextField();
            tfEmail[i] = new JTextField();
            JPanel panel = new JPanel(new GridLayout(3, 2, 18, 6));
            panel.add(new JLabel("Telefonnummer"));
            panel.add(tfPhone[i]);
            panel.add(new JLabel("Faxnummer"));
            panel.add(tfFax[i]);
            panel.add(new JLabel("E-Mail-Adresse"));
            panel.add(tfEmail[i]);
            tabbedPane.add("Kommunikation " + (i + 1), panel);
        }
        add(tabbedPane);
    }

    /**
     * Je Kommunikation mit Telefonnummer ein Element openingTag mit den Kommunikationsdaten.
     *
     * @param openingTag z.B. &lt;ns2:NFD_BK_Kommunikation&gt;
     */
    public String save(String openingTag) {
        // The closing tag is made by turning the first "<" into "</", so
        // "<ns2:NFD_BK_Kommunikation>" gives "</ns2:NFD_BK_Kommunikation>".
        String closingTag = openingTag.replaceFirst("<", "</");
        StringBuilder xmlTag = new StringBuilder();
        for (int i = 0; i < NUMBER_OF_COMMUNICATIONS; i++) {
            // A tab without a phone number is skipped, and any fax or e-mail typed there is
            // dropped with it.
            if (!tfPhone[i].getText().isEmpty()) {
                xmlTag.append(openingTag).append("<Kommunikationsdaten>");
                xmlTag.append("<Telefonnummer>").append(StringEscapeUtils.escapeXml10(tfPhone[i].getText())).append("</Telefonnummer>");
                if (!tfFax[i].getText().isEmpty()) {
                    xmlTag.append("<Faxnummer>").append(StringEscapeUtils.escapeXml10(tfFax[i].getText())).append("</Faxnummer>");
                }
                if (!tfEmail[i].getText().isEmpty()) {
                    xmlTag.append("<E-Mail>").append(StringEscapeUtils.escapeXml10(tfEmail[i].getText())).append("</E-Mail>");
                }
                xmlTag.append("</Kommunikationsdaten>").append(closingTag);
            }
        }
        return xmlTag.toString();
    }

    public void checkConstraints(HashMap<String, Boolean> constraintsCollector, String context) {
        for (int i = 0; i < NUMBER_OF_COMMUNICATIONS; i++) {
            // Tabs are numbered from 1 in the keys. The limits are 25 characters for phone and fax
            // and 40 for e-mail.
            String prefix = context + EmergencyConstraintKey.COMM.value() + "_" + (i + 1);
            constraintsCollector.put(prefix + EmergencyConstraintKey.TELEFON.value(), tfPhone[i].getText().length() <= 25);
            constraintsCollector.put(prefix + EmergencyConstraintKey.FAX.value(), tfFax[i].getText().length() <= 25);
            constraintsCollector.put(prefix + EmergencyConstraintKey.EMAIL.value(), tfEmail[i].getText().length() <= 40);
        }
    }

    /**
     * @param key Schluesselpraefix, z.B. "BK","KOM"; die Kommunikation n steht unter key,n,"FON"
     */
    public void load(MGlobal mGlobal, String key) {
        if (mGlobal != null) {
            for (int i = 0; i < NUMBER_OF_COMMUNICATIONS; i++) {
                // Entry n uses key,n,"FON", so the second tab reads "BK","KOM",2,"FON".
                // MessageFormat writes the number without quotes.
                tfPhone[i].setText(mGlobal.restore(MessageFormat.format("{0},{1},\"{2}\"", key, i + 1, "FON")));
                tfFax[i].setText(mGlobal.restore(MessageFormat.format("{0},{1},\"{2}\"", key, i + 1, "FAX")));
                tfEmail[i].setText(mGlobal.restore(MessageFormat.format("{0},{1},\"{2}\"", key, i + 1, "MAIL")));
            }
        }
    }
}
