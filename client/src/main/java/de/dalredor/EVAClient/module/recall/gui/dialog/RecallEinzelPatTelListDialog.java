/*
 * Popup menu listing a patient's main, mobile and other phone numbers, where choosing an entry
 * asks the client to dial that number. One constructor loads the numbers for the client's current
 * patient through the EVA connector, the other takes them as arguments, and both then build the
 * items in initComponents. Missing numbers are skipped, and if all three are missing the menu
 * shows a single placeholder entry instead.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class RecallEinzelPatTelListDialog extends JPopupMenu {
    /**
     * Used for the patient lookup and by each menu item to dial.
     */
    private final EVAClient evaClient;
    private String pnr = "";
    private String telefonNummer = "";
    private String mobilNummer = "";
    private String sonstigeNummer = "";

    public RecallEinzelPatTelListDialog(final EVAClient evaClient) {
        super();
        this.evaClient = evaClient;
        EVAConnector evaConnector = evaClient.getEVAConnector();
        // The lookup runs only with a connector, non-empty UCI and TmUCI and a positive patient
        // ID; otherwise the numbers stay empty and the menu shows the placeholder.
        if (evaConnector != null && !evaClient.getUCI().isEmpty() && !evaClient.getTmUCI().isEmpty() && evaClient.getPatientID() > 0) {
            pnr = String.valueOf(evaClient.getPatientID());
            try {
                EVAPatient evaPatient = evaConnector.getEVAPatient(evaClient.getUCI(), evaClient.getPatientID());
                telefonNummer = evaPatient.getTelefonnummer();
                mobilNummer = evaPatient.getMobiltelefonNummer();
                sonstigeNummer = evaPatient.getSonstigeTelefonNummer();
            } catch (RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Zugriff auf die Patientendatenbank", ex);
            } catch (MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Zugriff auf die Patientendatenbank", ex);
            } catch (PatientNotExistentException ex) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Zugriff auf die Patientendatenbank", ex);
            }
        }
        initComponents();
    }

    /**
     * Takes the numbers directly without any lookup; null arguments are accepted and treated as
     * missing numbers.
     */
    public RecallEinzelPatTelListDialog(EVAClient evaClient, String pnr, String telefonNummer, String mobilNummer, String sonstigeTelefonnummer) {
        super();
        this.evaClient = evaClient;
        this.pnr = pnr;
        this.telefonNummer = telefonNummer;
        this.mobilNummer = mobilNummer;
        this.sonstigeNummer = sonstigeTelefonnummer;
        initComponents();
    }

    private void initComponents() {
        // Null becomes empty and whitespace is trimmed, so a number made only of spaces counts as
        // missing.
        if (telefonNummer == null) {
            telefonNummer = "";
        }
        this.telefonNummer = telefonNummer.trim();
        if (mobilNummer == null) {
            mobilNummer = "";
        }
        this.mobilNummer = mobilNummer.trim();
        if (sonstigeNummer == null) {
            sonstigeNummer = "";
        }
        this.sonstigeNummer = sonstigeNummer.trim();

        // The concatenation is empty only when all three numbers are empty, so a single non-empty
        // mobile number is enough to skip the placeholder.
        if ((telefonNummer + sonstigeNummer + mobilNummer).isEmpty()) {
            JMenuItem item = new JMenuItem("Keine Kontaktdaten vorhanden", Icons.getImageIcon("16", "status", "image-missing"));
            this.add(item);
        } else {
            // Items appear in a fixed order of main, mobile, other; each listener reads the
            // trimmed field when clicked and passes true as dial's second argument.
            if (!telefonNummer.isEmpty()) {
                JMenuItem item = new JMenuItem(telefonNummer, Icons.getImageIcon("16", "actions", "go-home"));
                item.setToolTipText("Hauptnummer");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        evaClient.dial(telefonNummer, true);
                    }
                });
                this.add(item);
            }
            if (!mobilNummer.isEmpty()) {
                JMenuItem item = new JMenuItem(mobilNummer, Icons.getImageIcon("16", "devices", "phone"));
                item.setToolTipText("Mobiltelefon");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        evaClient.dial(mobilNummer, true);
                    }
                });
                this.add(item);
            }
            if (!sonstigeNummer.isEmpty()) {
                JMenuItem item = new JMenuItem(sonstigeNummer, Icons.getImageIcon("16", "apps", "internet-telephony"));
                item.setToolTipText("Sonstiges Telefon");
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        evaClient.dial(sonstigeNummer, true);
                    }
                });
                this.add(item);
            }
        }

    }
}
