/*
 * Builds the last popup level, which lists the diagnoses of one subgroup; choosing one writes a
 * formatted key and text into the shared text field. holeICDTexte runs the query and records
 * failures in ladeFehler, and erstellePopup checks that flag right after the call, leaving the
 * popup without items on failure. Entries of the form "K # N # T" whose key starts with the
 * subgroup key become items. An empty reply instead yields one item that writes the trigger label,
 * so the subgroup itself can be chosen. Releasing the right button over an item returns to the
 * ICDSubGruppe popup.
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
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public final class ICDTexte extends ICD {

	private Vector<String> icdDiagnoseDaten = new Vector<String>();
	private String kapitel;
	private String gruppe;
	private String subGruppe;
	private String triggerName;
	/**
	 * Reset at the start of each holeICDTexte call and set only when the query throws.
	 */
	private boolean ladeFehler;

	public ICDTexte(EVAConnector evaConnector, JTextField tfDiagnose, String uci, int xPosition, int yPosition,
			String kapitel, String gruppe, String subGruppe, String triggerName) {
		super(evaConnector, tfDiagnose, uci, xPosition, yPosition);
		this.kapitel = kapitel;
		this.gruppe = gruppe;
		this.subGruppe = subGruppe;
		this.triggerName = triggerName;
		erstellePopup();
	}

	/**
	 * Splits on " # " and builds the key from the parts: "K # T" gives "K", and "K # 1 # T" gives
	 * "K.1" with the middle part trimmed. Any other part count, or an empty string, gives null.
	 */
	public final String holeICDSchluessel(String diagnose) {
		final String[] diagnoseParts = diagnose.split(" # ");

		if (!diagnose.equals("") && !(diagnoseParts.length == 0)) {
			if (diagnoseParts.length == 2) {
				return diagnoseParts[0];
			} else if (diagnoseParts.length == 3) {
				return diagnoseParts[0] + "." + diagnoseParts[1].trim();
			}
		}
		return null;
	}

	/**
	 * Uses the same split as holeICDSchluessel and returns the last part, which is T in both
	 * examples, or null otherwise.
	 */
	public final String holeICDDiagnoseZK(String diagnose) {
		final String[] diagnoseParts = diagnose.split(" # ");
		if (!diagnose.equals("") && !(diagnoseParts.length == 0)) {
			if (diagnoseParts.length == 2) {
				return diagnoseParts[1];
			} else if (diagnoseParts.length == 3) {
				return diagnoseParts[2];
			}
		}
		return null;
	}

	public final Vector<String> holeICDTexte() {

		Vector<String> diagnosen = new Vector<String>();
		ladeFehler = false;

		try {
			String anweisung = "W $$ICDTXT^MPASSP(\"" + kapitel + "\",\"" + gruppe + "\",\"" + subGruppe + "\")";
			String ergebnis = holeConnector().executeCommand(holeUCI(), anweisung);

			if (!ergebnis.equals("")) {
				diagnosen.addAll(Arrays.asList(ergebnis.split("&")));

			}
		} catch (RemoteException ex) {
			Logger.getLogger(ICDTexte.class.getName()).log(Level.SEVERE, null, ex);
			ladeFehler = true;
		} catch (MumpsExecuteException ex) {
			Logger.getLogger(ICDTexte.class.getName()).log(Level.SEVERE, null, ex);
			ladeFehler = true;
		}
		return diagnosen;
	}

	private String holeEintragsName(String basis) {
		// Puts single spaces around the bar, as in "K.1 | T", unlike the double-spaced text
		// written into the field.
		return holeICDSchluessel(basis) + " | " + holeICDDiagnoseZK(basis);
	}

	@Override
	public final void erstellePopup() {
		icdDiagnoseDaten = holeICDTexte();
		// On a failed load no items are added, so the popup opens empty rather than offering the
		// trigger entry.
		if (ladeFehler) {
			return;
		}

		if (icdDiagnoseDaten.isEmpty()) {
			JMenuItem eintrag = new JMenuItem(triggerName);
			eintrag.addActionListener(new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The text is written directly when the field is empty or already holds it;
					// otherwise the user must confirm, and only YES overwrites.
					if (holeTextFeld().getText().equals(triggerName) || holeTextFeld().getText().equals("")) {
						holeTextFeld().setText(triggerName);
					} else {
						int antwort = JOptionPane.showConfirmDialog(null,
								"Es steht bereits eine Diagnose im Feld.", "Speichern der Diagnose?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

						if (antwort == JOptionPane.YES_OPTION) {
							holeTextFeld().setText(triggerName);
						}
					}

				}
			});
			this.add(eintrag);
		} else {
			for (final String diagnose : icdDiagnoseDaten) {
				String[] diagnoseFeld = diagnose.split(" # ");
				if (diagnoseFeld.length == 3) {
					// Drops diagnoses whose key does not begin with the subgroup key; for example,
					// subgroup "K" keeps "K1 # 2 # T".
					if (diagnoseFeld[0].startsWith(subGruppe)) {
						final String eintragsName = holeEintragsName(diagnose);
						JMenuItem eintrag = new JMenuItem(eintragsName);
						eintrag.addActionListener(new AbstractAction() {

							@Override
							public void actionPerformed(ActionEvent e) {
								// Only the exact modifier value 16 writes the diagnosis; any other
								// value leaves the field unchanged.
								if (e.getModifiers() == 16) {
									// Linksklick
									String neueDiagnose = holeICDSchluessel(diagnose) + "  |  "
											+ holeICDDiagnoseZK(diagnose);
									if (holeTextFeld().getText().equals(neueDiagnose)
											|| holeTextFeld().getText().equals("")) {
										holeTextFeld().setText(neueDiagnose);
									} else {
										int antwort = JOptionPane.showConfirmDialog(null,
												"Es steht bereits eine Diagnose im Feld.",
												"Speichern der Diagnose?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

										if (antwort == JOptionPane.YES_OPTION) {
											holeTextFeld().setText(neueDiagnose);
										}
									}
								} else if (e.getModifiers() == 18) {
								}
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
									ICDSubGruppe sGruppe = new ICDSubGruppe(holeConnector(), holeTextFeld(),
											holeUCI(), holeXPosition(), holeYPosition(), kapitel, gruppe);
									sGruppe.show(holeTextFeld(), holeXPosition(), holeYPosition());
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
}
