/*
 * Plugs the personal-declaration editor into the EVA client as a patient-related panel plugin. The
 * host calls init first, which stores the client in a static field, derives the window title and
 * copies the font size factor. Then createGUI builds the PersonalEditorViewer from that client and
 * its connector. Saving and the menu's content check are both handed on to that viewer.
 */
package de.dalredor.EVAClient.module.notfall.personalconsent.editor;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.personalconsent.editor.gui.PersonalEditorViewer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * PersonalConsents Editor EVAClient-Module
 */
public final class PersonalEditor implements EVAClientGUIPlugin {

    /**
     * Static, so every instance and any code reading PersonalEditor.evaClient shares the client
     * passed to the most recent init.
     */
    public static EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private Logger logger;
    private PersonalEditorViewer editorPanel;
    private String uci;
    private String title;
    /**
     * Font size factor copied from the client in init; being static, the value from the last init
     * applies everywhere.
     */
    public static float skalierung;


    @Override
    public String getID() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getPluginName() {
        return "Editor für Persönliche Erklärungen";
    }

    @Override
    public boolean close(boolean autosave) {
        return true;
    }


    @Override
    public void cleanup() {

    }

    @Override
    public void save() {
        // editorPanel stays null until createGUI has run, so a save before that does nothing.
        if(editorPanel != null) {
            editorPanel.save();
        }
    }

    @Override
    public JPanel getPanel() {
        return editorPanel;
    }

    @Override
    public JMenu[] getMenu() {
        JMenu[] menu = new JMenu[1];
        JMenu mPersonalConsentsEditor = new JMenu("Persönliche Erklärungen");
        JMenuItem miCheckConstraints = new JMenuItem("Inhaltsprüfung");
        mPersonalConsentsEditor.add(miCheckConstraints);
        miCheckConstraints.addActionListener(actionEvent -> {
            // The check runs on a new thread rather than on the event thread that delivered the
            // click, so the menu action returns at once.
            new Thread(() -> editorPanel.checkConstraints()).start();
        });
        menu[0] = mPersonalConsentsEditor;
        return menu;
    }

    @Override
    public JPanel getBottomPanel() {

        return null;
    }

    @Override
    public void createGUI() throws Exception {

        // Depends on init having set evaClient and evaConnector; if it is called before init, the
        // viewer receives null for both.
        editorPanel = new PersonalEditorViewer(this, evaClient, evaConnector);
    }

    @Override
    public boolean isPatientRelated() {
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    @Override
    public void postShow() {

    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
        PersonalEditor.evaClient = evaClient;
        title = PersonalEditor.evaClient.getTitleString(isPatientRelated(), getPluginName());
        uci = PersonalEditor.evaClient.getUCI();
        // The connector is fetched from the client, and this is the one later handed to the viewer
        // in createGUI.
        this.evaConnector = PersonalEditor.evaClient.getEVAConnector();
        skalierung = PersonalEditor.evaClient.getFontSizeFactor();
    }
}
