/*
 * Builds a popup of the subgroups of one chapter and group, queried with both values and split on
 * "&". Only entries with exactly one " # " separator become items; the others are dropped
 * silently. A reply with no usable entries therefore yields an empty popup rather than the no-data
 * item. Clicking an item opens an ICDTexte popup for the subgroup key. Releasing the right button
 * opens ICDGruppe for the same chapter to step back.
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

public final class ICDSubGruppe extends ICD {

	private Vector<String> icdSubGruppen = new Vector<String>();
	private String kapitel = "";
	private String gruppe = "";

	public ICDSubGruppe(EVAConnector evaConnector, JTextField tfDiagnose, String uci, int xPosition, int yPosition,
			String kapitel, String gruppe) {
		super(evaConnector, tfDiagnose, uci, xPosition, yPosition);
		this.kapitel = kapitel;
		this.gruppe = gruppe;
		// kapitel and gruppe are assigned before this call because the query built in
		// holeICDDiagnosen reads them.
		erstellePopup();
	}

	private Vector<String> holeICDDiagnosen() {
		Vector<String> subGruppen = new Vector<String>();

		try {
			// Both values are embedded in double quotes as string arguments of the MUMPS function.
			String anweisung = "W $$ICDSGRP^MPASSP(\"" + kapitel + "\",\"" + gruppe + "\")";
			String ergebnis = holeConnector().executeCommand(holeUCI(), anweisung);
			if (!ergebnis.equals("")) {
				subGruppen.addAll(Arrays.asList(ergebnis.split("&")));
			}
		} catch (RemoteException ex) {
			Logger.getLogger(ICDKapitel.class.getName()).log(Level.SEVERE, ex.getMessage());
		} catch (MumpsExecuteException ex) {
			Logger.getLogger(ICDKapitel.class.getName()).log(Level.SEVERE, ex.getMessage());
		}
		return subGruppen;
	}

	@Override
	public final void erstellePopup() {
		icdSubGruppen = holeICDDiagnosen();

		if (icdSubGruppen.isEmpty()) {
			JMenuItem eintrag = new JMenuItem("Keine Daten gefunden");
			this.add(eintrag);
		} else {
			for (String sGruppe : icdSubGruppen) {
				// For example "S # T" splits into two parts and is kept with key "S"; "S # T # U",
				// or a piece without " # ", is skipped.
				if (sGruppe.split(" # ").length == 2) {
					// Nur Einträge der Form "Schlüssel # Text"
					final String subGruppe = sGruppe.split(" # ")[0];
					// The display name, such as "S  |  T", is also handed to ICDTexte as the label
					// it uses when no diagnoses exist.
					final String eintragsName = sGruppe.replaceFirst("#", " | ");
					JMenuItem eintrag = new JMenuItem(eintragsName);
					eintrag.addActionListener(new AbstractAction() {

						@Override
						public void actionPerformed(ActionEvent e) {
							ICDTexte icdTexte = new ICDTexte(holeConnector(), holeTextFeld(), holeUCI(),
									holeXPosition(), holeYPosition(), kapitel, gruppe, subGruppe, eintragsName);
							icdTexte.show(holeTextFeld(), holeXPosition(), holeYPosition());
						}
					});
					eintrag.addMouseListener(new MouseListener() {

						@Override
						public void mouseClicked(MouseEvent e) {
						}

						@Override
						public void mousePressed(MouseEvent e) {
						}

						@Override
						public void mouseReleased(MouseEvent e) {
							if (e.getButton() == MouseEvent.BUTTON3) {
								ICDGruppe grp = new ICDGruppe(holeConnector(), holeTextFeld(), holeUCI(),
										holeXPosition(), holeYPosition(), kapitel);
								grp.show(holeTextFeld(), holeXPosition(), holeYPosition());
							}
						}

						@Override
						public void mouseEntered(MouseEvent e) {
						}

						@Override
						public void mouseExited(MouseEvent e) {
						}
					});
					this.add(eintrag);

				}

			}
		}
	}
}
