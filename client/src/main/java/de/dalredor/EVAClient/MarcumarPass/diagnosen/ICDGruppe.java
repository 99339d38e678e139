/*
 * Builds a popup listing the groups of one chapter, fetched by running a MUMPS command through the
 * connector and splitting its reply on "&". The constructor stores the chapter before it fills the
 * menu, so the query in erstellePopup sees the right chapter. Left-clicking a group opens an
 * ICDSubGruppe popup for that chapter and group at the same text field and position. Releasing the
 * right button over an item instead opens a fresh ICDKapitel popup, stepping back one level. A
 * failed or empty query leaves a single "Keine Daten gefunden" item.
 */
package de.dalredor.EVAClient.MarcumarPass.diagnosen;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

public final class ICDGruppe extends ICD {

    Vector<String> icdGruppen = new Vector<String>();
    String kapitel = "";

    public ICDGruppe(EVAConnector evaConnector, JTextField tfDiagnose, String uci, int xPosition, int yPosition, String kapitel) {
        super(evaConnector, tfDiagnose, uci, xPosition, yPosition);
        this.kapitel = kapitel;
        erstellePopup();
    }

    public final String holeKapitel() {
        return kapitel;
    }

    @Override
    public final void erstellePopup() {
        icdGruppen = holeICDGruppen();

        if (icdGruppen.isEmpty()) {
            JMenuItem eintrag = new JMenuItem("Keine Daten gefunden");
            this.add(eintrag);
        } else {
            for (final String gruppe : icdGruppen) {
                // Only the first "#" is replaced, so "K # T" is shown as "K  |  T" and keeps the
                // surrounding spaces.
                String eintragsName = gruppe.replaceFirst("#", " | ");

                JMenuItem eintrag = new JMenuItem(eintragsName);
                eintrag.addMouseListener(new MouseListener() {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // Only a right-button release triggers the step back; the other mouse
                        // handlers are empty.
                        if (e.getButton() == MouseEvent.BUTTON3) {
                            ICDKapitel icdKapitel = new ICDKapitel(holeConnector(), holeTextFeld(), holeUCI(), holeXPosition(), holeYPosition());
                            icdKapitel.show(holeTextFeld(), holeXPosition(), holeYPosition());
                        }
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                    }
                });
                eintrag.addActionListener(new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // gruppe is the raw entry with its "#" still in place, and it is passed
                        // unchanged into the next query.
                        ICDSubGruppe subGruppe = new ICDSubGruppe(holeConnector(), holeTextFeld(), holeUCI(), holeXPosition(), holeYPosition(), kapitel, gruppe);
                        subGruppe.show(holeTextFeld(), holeXPosition(), holeYPosition());
                    }
                });
                this.add(eintrag);
            }
        }
    }

    private Vector<String> holeICDGruppen() {
        Vector<String> gruppen = new Vector<String>();

        try {
            String anweisung = "W $$ICDGRP^MPASSP(\"" + kapitel + "\")";
            String ergebnis = holeConnector().executeCommand(holeUCI(), anweisung);
            // An empty reply is skipped because splitting "" would yield one blank entry; split
            // also drops empty pieces after a final "&".
            if (!ergebnis.equals("")) {
                gruppen.addAll(Arrays.asList(ergebnis.split("&")));
            }
        } catch (RemoteException ex) {
            // Errors are only logged, so the empty list then produces the no-data item.
            Logger.getLogger(ICDKapitel.class.getName()).log(Level.SEVERE, ex.getMessage());
        } catch (MumpsExecuteException ex) {
            Logger.getLogger(ICDKapitel.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
        return gruppen;
    }
}
