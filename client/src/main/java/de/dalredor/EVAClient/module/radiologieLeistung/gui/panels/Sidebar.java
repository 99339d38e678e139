/*
 * Builds the left-hand navigation as a column of collapsible sections on a dark background, with a
 * logo label at the top. The radiology section holds rlButton and krlButton, and below it a
 * "Parameter" button opens the parameter dialog once an optional password has been checked. The
 * buttons and panes are held in static fields, so other panels can reach them (RLPanel clicks
 * rlButton to reload). Each new Sidebar overwrites these fields.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.panels;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.radiologieLeistung.gui.dialogs.RLParameterDialog;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Sidebar-Panel für das Vordefinieren und Abrechnen von Radiologie-Leistungen
 */
public class Sidebar extends CollapsiblePanes {

    private final EVAClientInterface evaClient;
    private final Logger logger;
    //UCI
    private final String uci;
    //Buttons
    public static JideButton rlButton;
    public static JideButton krlButton;
    public static JideButton einstellungenButton;
    public static CollapsiblePane radiologieLeistung;
    public static CollapsiblePane rlStatistikCollapsiblePane;

    public Sidebar(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        uci = this.evaClient.getUCI();
        init();
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder());
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        //Logo
        JLabel label = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), 0);
        label.setOpaque(true);
        label.setBackground(Color.WHITE);
        add(label);
        //Radiologie-Leistungsverwaltung 
        radiologieLeistung = createOuterCollapsiblePane("Radiologie Leistungen", Constants.RADIOLOGIE_ICON_BIG);
        rlButton = createJideButton("Leistungen vordefinieren/ abrechnen", Constants.OK_ICON, KeyEvent.VK_V);
        krlButton = createJideButton("Abgerechnete Leistungen korrigieren", Constants.EDIT_ICON, KeyEvent.VK_A);
        radiologieLeistung.add(rlButton);
        radiologieLeistung.add(krlButton);
        //Radiologie-Statistik
        rlStatistikCollapsiblePane = createOuterCollapsiblePane("Radiologie-Statistik", Constants.LS_ICON_BIG);
        rlStatistikCollapsiblePane.add(new JideButton("In Entwicklung"));
        //Radiologie-Einstellungen
        einstellungenButton = createJideMenuButton("Parameter", Constants.SETTINGS_ICON_BIG, KeyEvent.VK_P);
        einstellungenButton.addActionListener(e -> {
            try {
                // The password is read from the server each time the button is clicked. An empty
                // value skips the prompt, and a non-empty one must be confirmed in the dialog or
                // the handler returns without opening the parameters.
                String password = evaClient.getEVAConnector().getPassword(uci, "^RLPRM(\"\"ALLG\"\",\"\"PASS\"\")");
                if (!password.isEmpty() && !new PasswordDialog(evaClient).showDialog(evaClient.getMainFrame(), null, password.toCharArray(), "Radiologieleistung Parameter", "Passwort eingeben", "Bitte geben Sie das korrekte Passwort für die Parameter ein")) {
                    return;
                }
                RLParameterDialog.showOptionsDialog(evaClient.getMainFrame(), evaClient.getIconImages(), 0);
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.SEVERE, null, ex);
            }

        });
        add(radiologieLeistung);
        add(einstellungenButton);
        // The expansion is added after the last component, and the gap is set to 0 so the sections
        // sit directly against each other.
        addExpansion();
        setGap(0);
    }

    private CollapsiblePane createOuterCollapsiblePane(String name, Icon icon) {
        CollapsiblePane pane = new CollapsiblePane(name);
        pane.setName(name);
        pane.setIcon(icon);
        pane.setForeground(Color.WHITE);
        pane.setFont(Constants.FONT_16);
        pane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        pane.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel labelPanel = new JPanel();
        labelPanel.setOpaque(true);
        // Ten grid rows give each section room for up to ten equally sized entries.
        labelPanel.setLayout(new GridLayout(10, 1, 1, 0));
        labelPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        labelPanel.setBackground(Constants.SIDEBAR_PANEL_COLOR);
        pane.setContentPane(labelPanel);
        try {
            // Each section starts collapsed; a veto of the collapse is only logged, and the pane
            // stays open.
            pane.setCollapsed(true);
        } catch (PropertyVetoException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        pane.setEmphasized(true);
        // The title turns green while a section expands and goes back to the sidebar colour while
        // it collapses.
        pane.addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanding(CollapsiblePaneEvent cpe) {
                pane.setBackground(Constants.GREEN_TITLE_COLOR);
            }

            @Override
            public void paneCollapsing(CollapsiblePaneEvent cpe) {
                pane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
            }
        });
        return pane;
    }

    /**
     * Menu-level buttons are centred and use the larger 16-point font, while the entries inside a
     * section are left-aligned at 14 points.
     */
    private JideButton createJideMenuButton(String name, Icon icon, int mNemonic) {
        JideButton button = new JideButton(name, icon);
        button.setForeground(Color.WHITE);
        button.setFont(Constants.FONT_16);
        button.setMnemonic(mNemonic);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.addActionListener(e -> {
            button.setForeground(Constants.GREEN_TITLE_COLOR);
            button.setForeground(Color.WHITE);
        });
        return button;
    }

    private JideButton createJideButton(String name, Icon icon, int mNemonic) {
        JideButton button = new JideButton(name, icon);
        button.setForeground(Color.WHITE);
        button.setMnemonic(mNemonic);
        button.setFont(Constants.FONT_14);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        return button;
    }

}
