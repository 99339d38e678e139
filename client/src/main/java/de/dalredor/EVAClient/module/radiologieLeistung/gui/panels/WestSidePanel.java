/*
 * A collapsible pane that slides out to the west and holds a Sidebar as its content. It starts
 * collapsed, and a listener swaps its title and icon on each expand and collapse, showing the icon
 * rotated by 90 degrees while collapsed.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.panels;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.radiologieLeistung.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * West-Seiten-Panel für das Vordefinieren und Abrechnen von Radiologie-Leistungen
 */
public class WestSidePanel extends CollapsiblePane {

    private final EVAClientInterface evaClient;
    private final Logger logger;
    private Sidebar sidebar;

    public WestSidePanel(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        initComponents();
    }

    private void initComponents() {
        // An init delay of 0 lets the pane start its slide with no wait.
        setSlidingDirection(SwingConstants.WEST);
        setFont(Constants.FONT_20);
        setForeground(Color.WHITE);
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        //ContentPanel
        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(true);
        setInitDelay(0);
        contentPanel.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        contentPanel.setLayout(new JideBorderLayout());
        //Sidebar in ContentPanel
        sidebar = new Sidebar(evaClient);
        contentPanel.add(sidebar, BorderLayout.CENTER);
        //ContentPanel in den West-Panel
        setContentPane(contentPanel);
        setIconTextGap(10);
        //Listener für das Ein- und Ausklappen
        addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(Constants.SIDEBAR_ICON);
            }

            @Override
            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                // The collapsed icon is the sidebar icon rotated by 90 degrees, while the expanded
                // state uses it unrotated.
                setIcon(IconsFactory.createRotatedImage(WestSidePanel.this, Constants.SIDEBAR_ICON, 90.0));
            }
        });
        //Einklappen
        try {
            // If the collapse is vetoed, it is logged and the pane stays expanded.
            setCollapsed(true);
        } catch (PropertyVetoException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Returns the icon rotated by 270 degrees.
     */
    public Icon rotateIcon(Icon icon) {
        return IconsFactory.createRotatedImage(this, icon, 270.0);
    }

}
