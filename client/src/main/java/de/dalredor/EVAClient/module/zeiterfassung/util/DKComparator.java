/*
 * Orders EVADokumentationskuerzel entries so that the entry whose kuerzel equals the one given to
 * the constructor comes first, and the rest follow in kuerzel order.
 */
package de.dalredor.EVAClient.module.zeiterfassung.util;

import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;

import java.util.Comparator;

public class DKComparator implements Comparator<EVADokumentationskuerzel>{

    private final String currentDK;
    
    public DKComparator(String currentDK){
        this.currentDK = currentDK;
    }
    
    @Override
    public int compare(EVADokumentationskuerzel dk1, EVADokumentationskuerzel dk2) {
        
        // positioniere aktuelles DK immer vorne
        if (dk1.getKuerzel().equals(currentDK) && !dk2.getKuerzel().equals(currentDK)) return -1;
        if (!dk1.getKuerzel().equals(currentDK) && dk2.getKuerzel().equals(currentDK)) return 1;
        
        // Reached when both or neither match currentDK; the order is then plain String.compareTo,
        // so "AB" sorts before "AC" and upper case before lower case.
        return dk1.getKuerzel().compareTo(dk2.getKuerzel());
        
    }
    
}
