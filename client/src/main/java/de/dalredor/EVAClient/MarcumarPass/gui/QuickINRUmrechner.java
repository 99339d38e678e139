/*
 * Converts between a Quick prothrombin value in percent and an INR value in a small
 * application-modal window. The constructor builds the fields, prefills them from the calling
 * MarcumarPass, then packs and shows the dialog, so it returns only after the window is closed.
 * Each button reads one field and writes the estimate into the other, with ISI 1.0 and Alpha 2.14
 * fixed in actionPerformed. Empty input is reported through aufrufer.meldung instead, and every
 * pixel size is multiplied by skalierung.
 */
package de.dalredor.EVAClient.MarcumarPass.gui;

import de.dalredor.EVAClient.MarcumarPass.MarcumarPass;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuickINRUmrechner extends JDialog implements ActionListener, MouseListener {

	private final JLabel lQuick = new JLabel();
	private final JTextField tfQuick = new JTextField();
	private final JLabel lINR = new JLabel();
	private final JTextField tfINR = new JTextField();
	private final JButton bUmrechnenQuick = new JButton();
	private final JButton bUmrechnenINR = new JButton();
	private final JPanel pQuick = new JPanel();
	private final JPanel pINR = new JPanel();
	private final JPanel pWerte = new JPanel();
	private final JPanel pAktionen = new JPanel();
	private MarcumarPass aufrufer;
	private final Logger tagebuch;
	private List<Image> images;
	/**
	 * Scale factor for every size below; 1.5 turns the 200 by 40 fields and buttons into 300 by
	 * 60.
	 */
	private float skalierung;
	
	public QuickINRUmrechner(String titel, Logger tagebuch, float skalierung, MarcumarPass aufrufer, List<Image> images) {
		// A null owner with APPLICATION_MODAL blocks input to every other window of the
		// application while this one is open.
		super(null, titel, Dialog.ModalityType.APPLICATION_MODAL);
		super.setResizable(false);
		// Anwendungs-Tagebuch
		this.tagebuch = tagebuch;
		this.tagebuch.log(Level.INFO,"Der QUICK-INR-UMRECHNER wurde gestartet.");
		this.aufrufer = aufrufer;
		this.skalierung = skalierung;
		this.images = images;
		baueOberflaeche();
		abschließen();
	}
	
	private void baueOberflaeche() {
		// Quick-Prothrombinwert-Feld
		lQuick.setText("QUICK");
		lQuick.setHorizontalAlignment(JLabel.CENTER);
		tfQuick.setPreferredSize(new java.awt.Dimension((int)(200.0f*skalierung), (int)(40.0f*skalierung)));
		tfQuick.setHorizontalAlignment(JTextField.CENTER);
		tfQuick.setText(aufrufer.getQUICK());
		// INR-Wert-Feld
		lINR.setText("INR");
		lINR.setHorizontalAlignment(JLabel.CENTER);
		tfINR.setPreferredSize(new java.awt.Dimension((int)(200.0f*skalierung), (int)(40.0f*skalierung)));
		tfINR.setHorizontalAlignment(JTextField.CENTER);
		tfINR.setText(aufrufer.getINR());
		// Quick-Prothrombinwert-Panel
		pQuick.setLayout(new GridLayout(2,1));
		pQuick.add(lQuick);
		pQuick.add(tfQuick);
		// INR-Wert-Panel
		pINR.setLayout(new GridLayout(2,1));
		pINR.add(lINR);
		pINR.add(tfINR);
		// Werte-Panel
		pWerte.setLayout(new FlowLayout(FlowLayout.CENTER));
		pWerte.add(pQuick);
		pWerte.add(pINR);
		// Button UmrechnenQuick
		bUmrechnenQuick.setText("Schätze Quick-Wert");
		// Button UmrechnenINR
		bUmrechnenINR.setText("Schätze INR-Wert");
		bUmrechnenQuick.setPreferredSize(new java.awt.Dimension((int)(200.0f*skalierung), (int)(40.0f*skalierung)));
		bUmrechnenINR.setPreferredSize(new java.awt.Dimension((int)(200.0f*skalierung), (int)(40.0f*skalierung)));
		bUmrechnenQuick.addActionListener(this);
		bUmrechnenINR.addActionListener(this);
		tfQuick.addMouseListener(this);
		tfINR.addMouseListener(this);
		pAktionen.setLayout(new FlowLayout(FlowLayout.CENTER));
		pAktionen.add(bUmrechnenQuick);
		pAktionen.add(bUmrechnenINR);
		getContentPane().add(pWerte, BorderLayout.CENTER);
		getContentPane().add(pAktionen, BorderLayout.SOUTH);
	}
	
	/**
	 * setVisible(true) on the modal dialog blocks here until the dialog is disposed.
	 */
	private void abschließen() {
		setIconImages(images);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Preferred and minimum size are the same scaled value; skalierung 1.5 gives 750 by 262,
		// because the cast truncates 262.5.
		setPreferredSize(new java.awt.Dimension((int)(500.0f*skalierung), (int)(175.0f*skalierung)));
		setMinimumSize(new java.awt.Dimension((int)(500.0f*skalierung), (int)(175.0f*skalierung)));
		pack();
		setVisible(true);
	}

	// *******  Berechnung des INR-Wertes durch Umrechnung des  **********
	// *******             Prothrombinwertes nach Quick         **********
	// Gleichung:  QUICK = 1 / (1 + Alpha * (INR^(1/ISI) - 1))
	//         INR = 1 + ((1 / QUICK - 1) / Alpha)
	private void schaetzeINR(double dISI, double dAlpha) {
		double berechneterINR = 0;
		// Einlesen des Quick-Wertes 
		double dQUICK = Double.parseDouble(tfQuick.getText()) / 100;
		// Zero would divide by zero below, so it is rejected with a message and the INR field is
		// left unchanged.
		if (dQUICK == 0) { aufrufer.meldung("Der Quick-Wert darf nicht 0 sein."); return; }
		// Rückrechnen des Quick-Wertes nach der Quick-Gleichung		
		berechneterINR = 1 + ((1 / dQUICK - 1) / dAlpha);
		// INR-Rechnung mit zwei Nachkommastellen
		tfINR.setText(String.format("%.2f",berechneterINR).replace(",", "."));		
	}
	
	// *******  Berechnung des  Prothrombinwertes nach Quick  ***********
	// *******     durch Umrechnung des International Ratio   ***********
	// Gleichung:  QUICK = 1 / (1 + Alpha * (INR^(1/ISI) - 1))
	//         INR = 1 + ((1 / QUICK - 1) / Alpha)
	private void schaetzeQUICK (double dISI, double dAlpha) {
		double dINR = 0;
		double berechneterQuick = 0;
		// Einlesen des INR-Wertes
		dINR = Double.parseDouble(tfINR.getText());
		// ISI-/Alpha-Werte splitten für die Rechnung mit der Quick-Gleichung
		double dExpINR = (1.0 / dISI);
		// Aktuelle -Quick-- Berechnungsmöglichkeit
		berechneterQuick = (1.0 / (1.0 + dAlpha * (Math.pow(dINR, dExpINR) - 1)));
		// Zuweisung des Quick-Wertes in den entsprechenden Text-Container
		tfQuick.setText(String.format("%.2f",berechneterQuick*100).replace(",", "."));		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// ********* Schaetzung des Prothrombinwertes nach Quick bzw. des INR-Wertes *********
		// Dieses Programm wandelt zwischen den den Quick- und den INR-Angaben um.
		if (e.getSource().equals(bUmrechnenQuick)) { 
			// Empty fields are caught before parsing and reported, but text made only of spaces
			// still reaches parseDouble.
			if (tfINR.getText().isEmpty()) aufrufer.meldung("Das INR-Feld des Schätzers ist leer.");
			else schaetzeQUICK(1.0,2.14);
		} else if (e.getSource().equals(bUmrechnenINR)) {
			if (tfQuick.getText().isEmpty()) aufrufer.meldung("Das Quick-Feld des Schätzers ist leer.");
			else schaetzeINR(1.0,2.14);
		} else {
			// Any other action source is only logged as a warning and changes nothing.
			tagebuch.log(Level.WARNING,String.format("Der Trigger %s wurde noch nicht gesondert definiert.", e.getSource()));
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Left clicks on either field pass silently, while right or middle clicks on them, or
		// clicks from any other source, are logged as a warning.
		if ((e.getSource().equals(tfQuick) && e.getButton() == MouseEvent.BUTTON1) ||
				(e.getSource().equals(tfINR) && e.getButton()== MouseEvent.BUTTON1)) {
			// Linksklick auf ein Eingabefeld: nichts zu tun
		} else {tagebuch.log(Level.WARNING,String.format("Der Trigger %s wurde noch nicht gesondert definiert.", e.getSource()));}
	}

	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}	
}
