package de.dalredor.EVAClient.module.laborpdf;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;

import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Modul LaborPDF
 */
public class LaborPdf implements EVAClientGUIPlugin, EVADirectListener {
    private EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private Logger logger;
    private LaborPdfPanel laborPdfPanel;

    /**
     * close-Methode ruft man am besten immer auf, wenn man schliessen will.
     * Die Konfiguration des Panels wird dabei immer gespeichert.
     */
    @Override
    public boolean close(boolean autosave) {
        // The panel exists only after createGUI(), so the config is saved only if the GUI was
        // built. close() always returns true.
        if (laborPdfPanel != null) {
            laborPdfPanel.saveConfig();
        }
        return true;
    }

    /**
     * Cleanup sollte nach close() laufen
     */
    @Override
    public void cleanup() {
        evaClient.unregisterEVADirectListener(this);
    }

    /**
     * Diese Methode soll auf KEINEN Fall das close() oder cleanup()
     * beinhalten.
     */
    @Override
    public void save() {
    }

    @Override
    public JPanel getPanel() {
        return laborPdfPanel;
    }

    /**
     * Das Modul hat kein eigenes Menu.
     */
    @Override
    public JMenu[] getMenu() {
        return null;
    }

    /**
     * Mit dem Bottom koennen wir schoen einen Schliessen-Button
     * verankern. Hier muss man also nicht lange nach dem Schliessen-Button
     * suchen.
     */
    @Override
    public JPanel getBottomPanel() {
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        final JButton btnSchliessen = new JButton("Schließen", Icons.getImageIcon("16", "actions", "application-exit"));
        btnSchliessen.setMnemonic(KeyEvent.VK_C);
        btnSchliessen.addActionListener(e -> {
            // close(false) always returns true, so the active plugin is always closed after the
            // config is saved.
            if (close(false)) {
                evaClient.closeActivePlugin();
            }
        });
        bottomPanel.add(btnSchliessen);

        return bottomPanel;
    }

    /**
     * GUI erstellen und die Liste anzeigen
     */
    @Override
    public void createGUI() throws Exception {
        // The panel is built here, not in init(). getPanel() returns null until createGUI() has
        // run.
        laborPdfPanel = new LaborPdfPanel(evaClient, evaConnector, logger);
        laborPdfPanel.showList();
        evaClient.registerEVADirectListener(this);
    }

    @Override
    public boolean isPatientRelated() {
        return false;
    }

    /**
     * Diesen Titel sieht man ganz oben im Fenster
     */
    @Override
    public String getTitle() {
        return evaClient.getTitleString(isPatientRelated(), "Patientenliste Laborbefunde");
    }

    /**
     * Normalerweise werden Moduln ins Hauptfenster geladen
     * Falls Ihr Modul ein Dialog-Modul sein soll, so geben sie hier true zurueck
     */
    @Override
    public boolean isDialog() {
        return false;
    }

    /**
     * Wir sind kein Dialog
     */
    @Override
    public JDialog getDialog() {
        return null;
    }

    /**
     * Nach dem Einblenden den Fokus auf die Tabelle setzen
     */
    @Override
    public void postShow() {
        // This assumes createGUI() has already run. Otherwise laborPdfPanel is null.
        laborPdfPanel.getTable().requestFocusInWindow();
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector eva, Logger logger, String xmlString) throws Exception {
        this.evaClient = evaClient;
        evaConnector = eva;
        this.logger = logger;
    }

    /**
     * Die ID des Moduls.
     * Nicht veraendern.
     */
    @Override
    public String getID() {
        return "LaborPdf";
    }

    /**
     * Name des Moduls
     */
    @Override
    public String getPluginName() {
        return "LaborPdf";
    }

    @Override
    public void showMessage(String message) {
    }

    /**
     * Wir bekommen mit, dass EVAClient beendet wird
     */
    @Override
    public void informAboutShutdown() {
    }

    @Override
    public void sendCommand(String command) {
        // The trailing space after the UCI keeps one UCI from matching another that merely starts
        // with the same characters.
        if (command.startsWith("EVACLIENT LABORPDF " + evaClient.getUCI() + " ")) {
            if (command.contains(" EPA ")) {
                // notify() must be called while holding the monitor of syncObject, or it throws
                // IllegalMonitorStateException. It wakes at most one waiting thread.
                synchronized (LaborPdfPanel.syncObject) {
                    LaborPdfPanel.syncObject.notify();
                }
            } else if (command.contains(" LABOR ")) {
                // Any other command with " LABOR " reloads the list.
                laborPdfPanel.showList();
            }
        }
    }
}
