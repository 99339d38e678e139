/*
 * Wraps the navigation Sidebar in a collapsible pane that slides toward the west and uses the
 * sidebar background color. A listener sets the title and icon to match the state: "einklappen"
 * with the plain icon when expanded, "ausklappen" with the icon turned 90 degrees when collapsed.
 * The pane starts out collapsed.
 */
package de.dalredor.EVAClient.module.statistik.gui.panels;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.statistik.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Left side panel of the main frame of the statistics
 * module. This panel includes the navigation Sidebar.
 *
 */
public class WestSidePanel extends CollapsiblePane {

    private final EVAClientInterface evaClient;
    private final Logger logger;
    private Sidebar sidebar;

    public WestSidePanel(EVAClientInterface evaClient, EVAConnector evaConnector) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();

        setSlidingDirection(SwingConstants.WEST);

        setFont(Constants.FONT_20);
        setForeground(Color.WHITE);
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);

        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(true);

        // Sets the init delay to zero.
        setInitDelay(0);
        contentPanel.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        contentPanel.setLayout(new JideBorderLayout());

        // The Sidebar gets the same client and connector, so its navigation works against the same
        // back end as the rest of the module.
        sidebar = new Sidebar(evaClient, evaConnector);

        contentPanel.add(sidebar, BorderLayout.CENTER);
        setContentPane(contentPanel);
        setIconTextGap(10);

        // The listener is added before setCollapsed is called below, so the collapse at
        // construction can already reach it and apply the collapsed title and icon.
        addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(Constants.SIDEBAR_ICON);
            }

            @Override
            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                // The collapsed icon is created again on every collapse, by rotating the sidebar
                // icon 90 degrees against this component.
                setIcon(IconsFactory.createRotatedImage(WestSidePanel.this, Constants.SIDEBAR_ICON, 90.0));
            }
        });

        // setCollapsed declares PropertyVetoException. A veto is only logged, and construction
        // goes on with the pane in whatever state it was left.
        try {
            setCollapsed(true);
        } catch (PropertyVetoException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Rotates by 270 degrees, a quarter turn in the opposite direction to the 90 degrees used for
     * the collapsed icon, and returns a new icon on each call.
     */
    public Icon rotateIcon(Icon icon) {
        return IconsFactory.createRotatedImage(this, icon, 270.0);
    }
}
