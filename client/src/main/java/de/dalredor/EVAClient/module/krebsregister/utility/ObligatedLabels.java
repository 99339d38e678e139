package de.dalredor.EVAClient.module.krebsregister.utility;

import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Klasse um die Labels der Pflichtfelder entsprechend zu kennzeichnen
 */
public class ObligatedLabels {

    //Als Singleton
    private static ObligatedLabels instance;

    /**
     * Privater Konstruktor
     */
    private ObligatedLabels() {
    }

    /**
     * Singleton Zugriff
     */
    public static ObligatedLabels getInstance() {
        if (instance == null) {
            instance = new ObligatedLabels();
        }
        return instance;
    }

    /**
     * Methode um die Labels entsprechend des Pflichtfeld Status zu markieren. 
     * Übergebene Labels erhalten einen roten Stern; ein vorhandener 
     * Doppelpunkt wird hinter den Stern verschoben.
     * 
     * @param labels Liste der Labels, welche als Pflichtfeld markiert werden sollen
     */
    public void makeObligatedLabels(ArrayList<JLabel> labels) {
        // Only the first colon is removed, wherever it stands, and a colon is placed after the
        // star. For example, "Datum: von" becomes "Datum von * :" inside HTML. A label without a
        // colon just gets the star appended.
        for (JLabel label : labels) {
            String tmp = label.getText();
            String tmp2 = tmp;

            // Der Doppelpunkt muss HINTER dem Asterisk stehen!
            if (tmp.contains(":")) {
                tmp = tmp.replaceFirst(":", "");
                tmp2 = "<html>" + tmp + " <span style='color:red'><b>*</b></span> :</html>";
            } else {
                tmp2 = "<html>" + tmp + " <span style='color:red'><b>*</b></span></html>";
            }
            label.setText(tmp2);
        }
    }
}
