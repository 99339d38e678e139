/*
 * Wraps the recall sidebar in a JIDE collapsible pane that slides out to the west and starts
 * collapsed. The constructor builds an opaque content panel holding a RecallSidebar and styles the
 * pane in the sidebar colours. It also registers a listener that swaps the title and icon on each
 * state change: expanded shows the plain icon with the collapse prompt, and collapsed shows the
 * icon turned 90 degrees with the expand prompt. rotateIcon gives a separate 270-degree turn of
 * any icon.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class RecallSidePanel extends CollapsiblePane {

    private final EVAClientInterface evaClient;
    private final Logger logger;
    private RecallSidebar sidebar;

    public RecallSidePanel(EVAClientInterface evaClient, EVAConnector evaConnector) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        setSlidingDirection(SwingConstants.WEST);
        setFont(Constants.FONT_20);
        setForeground(Color.WHITE);
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(true);
        // An initial delay of zero lets the slide animation start without waiting.
        setInitDelay(0);
        contentPanel.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        contentPanel.setLayout(new JideBorderLayout());
        // The sidebar gets the same client and connector, and its constructor fills the static
        // button fields that RecallSidebar's actionPerformed compares against.
        sidebar = new RecallSidebar(evaClient, evaConnector);
        contentPanel.add(sidebar, JideBorderLayout.CENTER);
        setContentPane(contentPanel);
        setIconTextGap(10);
        addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanded(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste einklappen");
                setIcon(Constants.SIDEBAR_ICON);

            }

            @Override
            public void paneCollapsed(CollapsiblePaneEvent cpe) {
                setTitle("Seitenleiste ausklappen");
                setIcon(IconsFactory.createRotatedImage(RecallSidePanel.this, Constants.SIDEBAR_ICON, 90.0));
            }
        });
        try {
            // Collapsing is the last constructor step and runs after the listener is attached; a
            // veto is only logged, and construction still completes.
            setCollapsed(true);
        } catch (PropertyVetoException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
    
    public Icon rotateIcon(Icon icon) {
        // Turns the icon by 270 degrees, the opposite quarter turn to the 90 degrees used for the
        // collapsed title icon.
        return IconsFactory.createRotatedImage(this, icon, 270.0);
    }

}
