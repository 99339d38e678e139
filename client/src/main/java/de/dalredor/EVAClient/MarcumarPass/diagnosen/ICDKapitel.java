/*
 * Builds the top-level popup, with one menu item for each "&"-separated piece returned by a
 * parameterless MUMPS query. Choosing a chapter opens an ICDGruppe popup for it at the same text
 * field and position, and that popup leads deeper. The lower levels come back here with a
 * right-click.
 */
package de.dalredor.EVAClient.MarcumarPass.diagnosen;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

public final class ICDKapitel extends ICD {
    
    private Vector<String> icdKapitel;
    
    public ICDKapitel(EVAConnector evaConnector, JTextField tfDiagnose, String uci, int xPosition, int yPosition) {
        super(evaConnector, tfDiagnose, uci, xPosition, yPosition);
        erstellePopup();
    }
    
    private Vector<String> holeICDKapitel() {
        Vector<String> kapitel = new Vector<String>();
        
        try {
            // The query takes no arguments, so the list does not depend on any earlier selection.
            String anweisung = "W $$ICDKAP^MPASSP()";
            String ergebnis = holeConnector().executeCommand(holeUCI(), anweisung);
            
            // Skipping an empty reply keeps the list empty instead of holding one blank entry, so
            // the no-data item is shown.
            if (!ergebnis.equals("")) {
                kapitel.addAll(Arrays.asList(ergebnis.split("&")));
            }
        } catch (RemoteException ex) {
            Logger.getLogger(ICDKapitel.class.getName()).log(Level.SEVERE, ex.getMessage());
        } catch (MumpsExecuteException ex) {
            Logger.getLogger(ICDKapitel.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
        return kapitel;
    }
    
    @Override
    public final void erstellePopup() {
        icdKapitel = holeICDKapitel();
        
        if (icdKapitel.isEmpty()) {
            JMenuItem eintrag = new JMenuItem("Keine Daten gefunden");
            this.add(eintrag);
        } else {
            
            for (final String kap : icdKapitel) {
                // The chapter text is shown unchanged and is also passed unchanged as the chapter
                // argument of the group query.
                JMenuItem eintrag = new JMenuItem(kap);
                eintrag.addActionListener(new AbstractAction() {
                    
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ICDGruppe grp = new ICDGruppe(holeConnector(), holeTextFeld(), holeUCI(), holeXPosition(), holeYPosition(), kap);
                        grp.show(holeTextFeld(), holeXPosition(), holeYPosition());
                    }
                });
                this.add(eintrag);
            }
        }
    }
}
