/*
 * Builds the sidebar of the vaccination-certificate module as a column of JIDE collapsible panes:
 * a logo, an expanded group of four certificate actions, and two buttons that open the parameter
 * and vaccine-batch windows. Each certificate action reads the selection in both the vaccination
 * table and the recovery table of InaMainPanel, maps it to a model row, and acts on the matching
 * list entry, so one click can act on two entries. The entry's statusZert drives every decision: 0
 * means incomplete data, any value below 3 means no certificate, 3 means a certificate exists, and
 * 4 means it exists and was billed.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;
import de.dalredor.EVAClient.module.impfnachweis.backend.CertificateHandler;
import de.dalredor.EVAClient.module.impfnachweis.data.Recovery;
import de.dalredor.EVAClient.module.impfnachweis.data.Vaccination;
import de.dalredor.EVAClient.module.impfnachweis.util.Constants;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class InaSidebar extends CollapsiblePanes {
	/**
	 * Taken from Impfnachweis.evaClient when the sidebar is constructed, so that client must
	 * already be set.
	 */
	private Logger logger = Impfnachweis.evaClient.getLogger();
	/**
	 * These four buttons are static, so each new sidebar replaces them, and the static getters
	 * return the buttons of the most recently built sidebar, or null before any sidebar exists.
	 */
	private static JideButton btnAnfrage;
	private static JideButton btnZertAnzeigen;
	private static JideButton btnWelveDor;
	private static JideButton btnAbrechnung;
	private JideButton btnEinstellungen;
	private JideButton btnImpfchargen;

	public InaSidebar() {
		this.setBorder(BorderFactory.createEmptyBorder());
		this.setBackground(Constants.SIDEBAR_BACKGROUND_COLOR);
		init();
	}

	public void init() {
		JLabel label = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), JLabel.CENTER);
		label.setOpaque(true);
		label.setBackground(Color.WHITE);
		add(label);
		
		// This group starts expanded; its content panel is filled with the four certificate
		// buttons further down.
		CollapsiblePane listZertifikate = createOuterCollapsiblePane("Impfzertifikate", Constants.SMALL_PAT_ICON);
		
		btnAnfrage = createJideButton("Zertifikat beantragen", Constants.CERTIFICATE_SEAL, KeyEvent.VK_Z);
		// Passing true makes applyForCertificate request again even when a certificate already
		// exists, and forwards true to the editors' requestCertificate.
		btnAnfrage.addActionListener(e -> applyForCertificate(true));

		btnZertAnzeigen = createJideButton("Zertifikat auf Bildschirm anzeigen", Constants.CERTIFICATE, KeyEvent.VK_M);
		btnZertAnzeigen.addActionListener(e -> {
			var handler = new CertificateHandler();
			
			// The view row is converted to a model row because the lists are indexed by model
			// position; with sorting, view row 0 can be model row 5.
			int tableRowIndex = InaMainPanel.getVaccinationTable().getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = InaMainPanel.getVaccinationTable().convertRowIndexToModel(tableRowIndex);
				if (modelRowIndex > -1) {
					Vaccination vaccination = InaMainPanel.getListVaccinations().get(modelRowIndex);
					// Only status 3 or 4 has a stored certificate; for lower values the user gets
					// a notice instead.
					if (vaccination.getStatusZert() > 2) {
						handler.generateCertificateFromDB("vacc", vaccination.getPnr(), vaccination.getIndex(), true);
					} else {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Kein Zertifikat vorhanden", "F\u00FCr diesen Eintrag ist noch kein Zertifikat hinterlegt.");
					}
				}
			}
			// The recovery table is checked independently of the vaccination table, so a selection
			// in both shows two certificates or two notices.
			tableRowIndex = InaMainPanel.getRecoveryTable().getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = InaMainPanel.getRecoveryTable().convertRowIndexToModel(tableRowIndex);
				if (modelRowIndex > -1) {
					Recovery recovery = InaMainPanel.getListRecoveries().get(modelRowIndex);
					if (recovery.getStatusZert() > 2) {
						handler.generateCertificateFromDB("recov", recovery.getPnr(), recovery.getIndex(), true);
					} else {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Kein Zertifikat vorhanden", "F\u00FCr diesen Eintrag ist noch kein Zertifikat hinterlegt.");
					}
				}
			}
		});

		btnWelveDor = createJideButton("Zertifikat per EVA-Mail versenden", Icons.getImageIcon("16", "actions", "mail-mark-unread"), KeyEvent.VK_S);
		btnWelveDor.addActionListener(e -> {
			var handler = new CertificateHandler();
			// Records that applyForCertificate already ran for the vaccination; that call also
			// handles the selected recovery, so the recovery branch must not request a second
			// time.
			boolean requested = false;
			
			int tableRowIndex = InaMainPanel.getVaccinationTable().getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = InaMainPanel.getVaccinationTable().convertRowIndexToModel(tableRowIndex);
				if (modelRowIndex > -1) {
					Vaccination vaccination = InaMainPanel.getListVaccinations().get(modelRowIndex);
					if (vaccination.getStatusZert() < 3) {
						// If the request returns "1", the entry's status becomes 3, so the check
						// just below passes and the new certificate is mailed in the same click;
						// for example, status 1 becomes 3 and a file is generated.
						applyForCertificate(false);
						requested = true;
					}
					if (vaccination.getStatusZert() > 2) {
						File certificateFile = handler.generateCertificateFromDB("vacc", vaccination.getPnr(), vaccination.getIndex(), false);
						// A null file means no certificate could be generated, and then no mail is
						// opened.
						if (certificateFile != null) {
							InaMainPanel.openWelveDor("Corona-Impfzertifikat", certificateFile);
						}
					}
				}
			}
			tableRowIndex = InaMainPanel.getRecoveryTable().getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = InaMainPanel.getRecoveryTable().convertRowIndexToModel(tableRowIndex);
				if (modelRowIndex > -1) {
					Recovery recovery = InaMainPanel.getListRecoveries().get(modelRowIndex);
					// Skipped when the vaccination branch already called applyForCertificate,
					// which has set this entry's status to 3 on success.
					if (recovery.getStatusZert() < 3 && !requested) {
						applyForCertificate(false);
					}
					if (recovery.getStatusZert() > 2) {
						File certificateFile = handler.generateCertificateFromDB("recov", recovery.getPnr(), recovery.getIndex(), false);
						if (certificateFile != null) {
							InaMainPanel.openWelveDor("Corona-Genesenenzertifikat", certificateFile);
						}
					}
				}
			}
		});

		btnAbrechnung = createJideButton("Abrechnung Zertifikatserstellung", Constants.BOOK_OF_RECORD, KeyEvent.VK_A);
		btnAbrechnung.addActionListener(e -> {
			int tableRowIndex = InaMainPanel.getVaccinationTable().getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = InaMainPanel.getVaccinationTable().convertRowIndexToModel(tableRowIndex);
				if (modelRowIndex > -1) {
					Vaccination vaccination = InaMainPanel.getListVaccinations().get(modelRowIndex);
					// Only status 3 can be billed; status 4 means the fee was already recorded,
					// and anything lower means there is no certificate to bill.
					if (vaccination.getStatusZert() == 3) {
						var dialog = new ZertAbrechnungDialog();
						dialog.showComponents(vaccination);
					} else if (vaccination.getStatusZert() == 4) {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Abrechnung Zertifikatserstellung", "Die Leistungsziffer f\u00FCr die Erstellung des Zertifikats wurde bereits abgelegt.");
					} else {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Kein Zertifikat vorhanden", "F\u00FCr diesen Eintrag wurde noch kein Zertifikat erstellt.");
					}
				}
			}
			tableRowIndex = InaMainPanel.getRecoveryTable().getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = InaMainPanel.getRecoveryTable().convertRowIndexToModel(tableRowIndex);
				if (modelRowIndex > -1) {
					Recovery recovery = InaMainPanel.getListRecoveries().get(modelRowIndex);
					if (recovery.getStatusZert() == 3) {
						var dialog = new ZertAbrechnungDialog();
						dialog.showComponents(recovery);
					} else if (recovery.getStatusZert() == 4) {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Abrechnung Zertifikatserstellung", "Die Leistungsziffer f\u00FCr die Erstellung des Zertifikats wurde bereits abgelegt.");
					} else {
						EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Kein Zertifikat vorhanden", "F\u00FCr diesen Eintrag wurde noch kein Zertifikat erstellt.");
					}
				}
			}
		});
		
		listZertifikate.add(btnAnfrage);
		listZertifikate.add(btnZertAnzeigen);
		listZertifikate.add(btnWelveDor);
		listZertifikate.add(btnAbrechnung);

		// Menu buttons use the larger 16-point font and sit directly in the pane column instead of
		// inside the group.
		btnEinstellungen = createJideMenuButton("Parameter", Constants.SETTINGS_ICON_BIG, KeyEvent.VK_P);
		btnImpfchargen = createJideMenuButton("Impfchargen", Constants.VIEW_CALENDAR_LIST, KeyEvent.VK_I);

		add(listZertifikate);
		add(btnEinstellungen);
		add(btnImpfchargen);

		// Each click constructs a new window object; the sidebar keeps no reference to it.
		btnEinstellungen.addActionListener(e -> new ParameterDialog());

		btnImpfchargen.addActionListener(e -> new Impfchargenverwaltung(InaMainPanel.getListImpfchargen()));

		// Adds the filler after the last pane so the panes stay packed at the top; it has to come
		// after all add calls, and setGap(0) removes the space between them.
		addExpansion();
		setGap(0);
	}

	/**
	 * The name serves as both the title and the component name; the content panel holds the
	 * buttons the caller adds later.
	 */
	private CollapsiblePane createOuterCollapsiblePane(String name, Icon icon) {
		CollapsiblePane pane = new CollapsiblePane(name);
		pane.setName(name);
		pane.setIcon(icon);
		pane.setForeground(Color.WHITE);
		pane.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));

		pane.setBackground(Constants.SIDEBAR_BACKGROUND_COLOR);
		JPanel labelPanel = new JPanel();
		labelPanel.setOpaque(true);
		// Ten rows in one column give each button a fixed row height; the four certificate buttons
		// fill the top four rows.
		labelPanel.setLayout(new GridLayout(10, 1, 1, 0));
		// The padding scales with Impfnachweis.skalierung and is truncated to int; at 1.5 it is 12
		// pixels top and bottom and 15 at the sides.
		labelPanel.setBorder(BorderFactory.createEmptyBorder(	(int) (8 * Impfnachweis.skalierung),
																(int) (10 * Impfnachweis.skalierung),
																(int) (8 * Impfnachweis.skalierung),
																(int) (10 * Impfnachweis.skalierung)));
		labelPanel.setBackground(Constants.SIDEBAR_PANEL_COLOR);
		pane.setContentPane(labelPanel);

		// A listener that vetoes the change throws here; the error is logged and the pane is left
		// as it was.
		try {
			pane.setCollapsed(false);
		} catch (PropertyVetoException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		pane.setEmphasized(true);
		// Swaps the header background when the pane opens or closes, so an expanded group stands
		// out from the sidebar.
		pane.addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
			
			@Override
			public void paneExpanding(CollapsiblePaneEvent cpe) {
				pane.setBackground(Constants.EBACKGROUND2);
			}

			@Override
			public void paneCollapsing(CollapsiblePaneEvent cpe) {
				pane.setBackground(Constants.SIDEBAR_BACKGROUND_COLOR);
			}
		});
		return pane;
	}

	private JideButton createJideMenuButton(String name, Icon icon, int mNemonic) {
		JideButton button = new JideButton(name, icon);
		button.setForeground(Color.WHITE);
		button.setFont(Constants.Fonts.FONT_16.getScaledFont(Impfnachweis.skalierung));
		button.setMnemonic(mNemonic);
		// The margins scale the same way; at 1.25 the values 8, 3, 8, 7 become 10, 3, 10, 8 after
		// truncation.
		button.setMargin(new Insets((int) (8 * Impfnachweis.skalierung), (int) (3 * Impfnachweis.skalierung), (int) (8 * Impfnachweis.skalierung), (int) (7 * Impfnachweis.skalierung)));
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.addActionListener(e -> {
			button.setForeground(Constants.EBACKGROUND2);
			button.setForeground(Color.WHITE);
		});
		return button;
	}

	/**
	 * Unlike menu buttons, these use the 14-point font and get no extra listener; callers attach
	 * their own actions.
	 */
	private JideButton createJideButton(String name, Icon icon, int mNemonic) {
		JideButton button = new JideButton(name, icon);
		button.setForeground(Color.WHITE);
		button.setMnemonic(mNemonic);
		button.setFont(Constants.Fonts.FONT_14.getScaledFont(Impfnachweis.skalierung));
		button.setMargin(new Insets((int) (8 * Impfnachweis.skalierung), (int) (3 * Impfnachweis.skalierung), (int) (8 * Impfnachweis.skalierung), (int) (7 * Impfnachweis.skalierung)));
		button.setHorizontalAlignment(SwingConstants.LEFT);
		return button;
	}

	/**
	 * Handles the selected vaccination first and then the selected recovery, so both get a request
	 * in one call; the dialog-based editors send each request.
	 */
	private void applyForCertificate(boolean openCertificate) {
		int tableRowIndex = InaMainPanel.getVaccinationTable().getSelectedRow();
		if (tableRowIndex > -1) {
			int modelRowIndex = InaMainPanel.getVaccinationTable().convertRowIndexToModel(tableRowIndex);
			if (modelRowIndex > -1) {
				Vaccination vaccination = InaMainPanel.getListVaccinations().get(modelRowIndex);
				// A status of 0 means the entry is not complete enough for a certificate, so the
				// user gets a notice instead of a request. Without openCertificate, an entry that
				// already has a certificate is not requested again.
				if (!openCertificate && vaccination.getStatusZert() > 2) {
					// Zertifikat bereits vorhanden
				} else if (vaccination.getStatusZert() > 0) { // Impfung eingetragen
					String success = SimpleVaccinationEntryEditor.requestCertificate(vaccination, openCertificate);
					// Only a result of "1" counts as success; status 4 is kept so an entry that
					// was already billed is not reset to 3 by a repeated request.
					if ("1".equals(success) && vaccination.getStatusZert() < 4) {
						// Zertifikat angefordert, aber noch nicht abgerechnet
						vaccination.setStatusZert(3);
				    }
				} else {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Daten unvollst\u00e4ndig", "Es liegen nicht alle n\u00f6tigen Daten f\u00fcr die Zertifikatserstellung vor.");
				}
			}
		}
		// The recovery branch applies the same rules as the vaccination branch above it, using
		// RecoveryEntryEditor instead.
		tableRowIndex = InaMainPanel.getRecoveryTable().getSelectedRow();
		if (tableRowIndex > -1) {
			int modelRowIndex = InaMainPanel.getRecoveryTable().convertRowIndexToModel(tableRowIndex);
			if (modelRowIndex > -1) {
				Recovery recovery = InaMainPanel.getListRecoveries().get(modelRowIndex);
				if (!openCertificate && recovery.getStatusZert() > 2) {
					// Zertifikat bereits vorhanden
				} else if (recovery.getStatusZert() > 0) { // Genesung eingetragen
					String success = RecoveryEntryEditor.requestCertificate(recovery, openCertificate);
					if ("1".equals(success) && recovery.getStatusZert() < 4) {
						// Zertifikat angefordert, aber noch nicht abgerechnet
						recovery.setStatusZert(3);
				    }
				} else {
					EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(null, null, 0, "Impfnachweis", "Daten unvollst\u00e4ndig", "Es liegen nicht alle n\u00f6tigen Daten f\u00fcr die Zertifikatserstellung vor.");
				}
			}
		}
	}

	/**
	 * These getters let other classes reach the shared certificate buttons; they return null until
	 * a sidebar has run init.
	 */
	public static JideButton getBtnAnfrage() {
	    return btnAnfrage;
	}

	public static JideButton getBtnZertAnzeigen() {
	    return btnZertAnzeigen;
	}

	public static JideButton getBtnWelveDor() {
	    return btnWelveDor;
	}

	public static JideButton getBtnAbrechnung() {
	    return btnAbrechnung;
	}
}
